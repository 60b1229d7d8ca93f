/*
 * Wraps one CDevice for a Swing data transfer, such as drag and drop. It offers only the string
 * flavor, and getTransferData returns the wrapped device for any flavor asked for.
 */
package vallanix.monitoring;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

import solmetra.types.CDevice;

public class DeviceTransferable implements Transferable {

    private CDevice m_Device;

    public static final DataFlavor DeviceFlavor = DataFlavor.stringFlavor;
    
    public static final DataFlavor[] m_Flavors = new DataFlavor[] {
        DeviceFlavor
    };
    
    
    public DeviceTransferable(CDevice device) {
        m_Device = device;
    }
    
    
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return m_Device;
    }

    
    public DataFlavor[] getTransferDataFlavors() {
        return m_Flavors;
    }

    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the string flavor matches, since the array holds just that one entry.
        return Arrays.asList(m_Flavors).contains(flavor);
    }

}
