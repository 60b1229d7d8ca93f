/*
 * Orders Room objects by room name with the default-locale Collator, so sorting follows locale
 * rules rather than raw character codes.
 */
package vallanix.tools;

import java.text.Collator;
import java.util.Comparator;

import solmetra.typesg.Room;

public class RoomComparator implements Comparator {
  Collator m_Collator = Collator.getInstance();
  
    public int compare (Object o1, Object o2)
    {
        int result = 0;
	    // If either object is not a Room, result stays 0 and the pair counts as equal.
	    if ((o1 instanceof Room) && (o2 instanceof Room))
	    {
	    	Room room1;
	    	Room room2;
		        room1 = (Room) o1;
		        room2 = (Room) o2;
    
		        result = m_Collator.compare(room1.getRoomName(), room2.getRoomName());
	    }
    
        return result;
    }
}
