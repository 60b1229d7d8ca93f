package beltalio;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Interface for 2D / 3D / whatever UIs.<br>
 */
public interface UIFactory extends Serializable
{
    //to generate UI
    public void createUI(UIConfiguration config, JFrame parentFrame);

    //to get a component to be embedded in the client's GUI
    public JComponent getChairUI();
    public JComponent getInstrConsoleUI();
    public JComponent getInstrParamsUI();
    public JComponent getControlPanelUI();
    public JComponent getControlPanelExtensionUI();

    /**
     * Rights are an int; this value is bit 1, and the defaults grant it.
     */
    public final static int USER_RIGHT_ENTER_SERVICE_MODE = 1; //instrument service mode requires this
    /**
     * UIs start with service mode allowed until setControlPanelUserRights changes it.
     */
    public final static int DEFAULT_USER_RIGHTS = USER_RIGHT_ENTER_SERVICE_MODE;
    public int getControlPanelUserRights();
    public void setControlPanelUserRights(int newRights);

    public void setConfiguration(UIConfiguration config);
    public UIConfiguration getConfiguration();
}
