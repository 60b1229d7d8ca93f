/*
 * Orders Device or CDevice objects by device name using a Collator for the default locale, so the
 * order follows that locale's rules rather than raw character codes.
 */
package vallanix.tools;

import java.text.Collator;
import java.util.Comparator;

import solmetra.types.CDevice;
import solmetra.typesg.Device;

public class DeviceComparator implements Comparator{


    Collator m_Collator;

    public DeviceComparator() {
        m_Collator = Collator.getInstance();
    }

    public int compare(Object o1, Object o2) {

        // Mixed pairs or other types keep the result 0 and so compare as equal.
        int result = 0;
        if ((o1 instanceof Device) && (o2 instanceof Device)) {
            Device dev1 = (Device) o1;
            Device dev2 = (Device) o2;
            result = m_Collator.compare(dev1.getDeviceName(), dev2.getDeviceName());
        } else if ( (o1 instanceof CDevice) && (o2 instanceof  CDevice)) {
            CDevice dev1 = (CDevice) o1;
            CDevice dev2 = (CDevice) o2;
            result = m_Collator.compare(dev1.getDeviceName(), dev2.getDeviceName());

        }
        return result;
    }


}
