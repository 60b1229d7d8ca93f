/*
 * Orders OverstrickableAttribute objects by condition name using the default-locale Collator, then
 * by original id. Non-negative ids come first in ascending order, and negative ids come after in
 * descending order. Here the int difference itself is returned; for example, ids 4 and 9 give 4 -
 * 9 = -5, so 4 sorts first.
 */
package sytavio.medicalhistory;

import java.text.Collator;
import java.util.Comparator;

class OverstrickableAttrComparator implements Comparator 
{

  Collator m_Collator;
  
  public OverstrickableAttrComparator()
  {
    m_Collator = Collator.getInstance();
  }
  public int compare (Object o1, Object o2)
  {    
    int res = 0;
    
    OverstrickableAttribute osAtt1 = (OverstrickableAttribute)o1;
    OverstrickableAttribute osAtt2 = (OverstrickableAttribute)o2;
    
    String cond1;
    String cond2;
    
    cond1 = osAtt1.getConditionAsString();
    cond2 = osAtt2.getConditionAsString();
    
    res = m_Collator.compare(cond1, cond2);
    
    if( res == 0 )
    { 
      int id1;
      int id2;
      
      id1= osAtt1.getOriginalId();
      id2= osAtt2.getOriginalId();

      if(id1 < 0 && id2 >= 0)
      {
        // Negative IDs should be sorted last
        res = 1;
      }
      else if(id1 >= 0 && id2 < 0)
      {
        // Negative IDs should be sorted last
        res = -1;
      }
      else if(id1 < 0 && id2 < 0)
      {
        res = id2 - id1; // Reverse the order
      }
      else
      {
        res= id1 - id2; // Ascending by ID
      }
    }

    return res;
  }
}
