/*
 * Builds the Swing views for a Sovereign dental unit (chair view, instrument tray, one panel per
 * main-console slot and a Gui2 control panel) and keeps them updated from unit events. createUI
 * must be called before any getter or event: it records the frame and configuration, builds the
 * components, registers the inner listener and triggers the unit's update events. The instruments
 * are shared through m_instruments, keyed by slot id.
 */
package beltalio;

import java.util.Collection;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.InstrumentConsole;

import fenririo.Sovereign;

import beltalio.chair.SovereignChair;
import beltalio.controlpanel.Gui2;
import beltalio.instruments.Instrument;
import beltalio.instruments.InstrumentSovereign;
import beltalio.instruments.InstrumentTraySovereign;

public class SovereignUI extends AbstractDentalUnitUI
{
    private static final Logger logger = Logger.getLogger(SovereignUI.class);
	
    JPanel m_instrPanel;
    SovereignChair m_Chair;
    InstrumentTraySovereign m_instrTray;

	InstrumentConsole m_doctorConsole  = null;

	Gui2 gui2 = null;

    /**
     * Takes the main instrument console from the unit; every slot lookup later goes through it.
     */
    public SovereignUI(Sovereign unit)
    {
        m_GarrerexUnit = unit;

        m_doctorConsole = unit.getMainInstrConsole();
    }

    /**
     * setConfiguration and the frame must be set before createComponents, because Gui2 is built
     * from m_UIConfig and m_parentFrame. The listener is added before postUpdateEvents so that the
     * initial refresh updates the new components.
     */
    public void createUI(UIConfiguration config, JFrame parentFrame)
    {
        m_parentFrame = parentFrame;
        setConfiguration(config);

        //create vinkit & instrument tray
        createComponents();

        //capture middleware updates
        m_GarrerexUnit.addEventListener(new GarrerexListener());

        //refresh Instr.Tray & panels
        m_GarrerexUnit.postUpdateEvents();
    }

    private void createComponents()
    {
        m_InstrCount = m_doctorConsole.getSlotCount();

        m_instrPanel = createInstruments();

        m_Chair = new SovereignChair();
        m_instrTray = new InstrumentTraySovereign(m_doctorConsole);

		//instantiate gui2...
		gui2 = new Gui2(m_GarrerexUnit, m_UIConfig, m_parentFrame);
    }

    /**
     * Creates a fresh map and adds one InstrumentSovereign per slot id, in console order. It
     * returns the bordered column itself, with no extra wrapper.
     */
    @Override
	protected JPanel createInstruments()
    {
        m_instruments = new Hashtable<Integer,Instrument>();


        JPanel panelInstrParams = UITools.createEmptyPanel(BoxLayout.Y_AXIS);

        boolean addFiller = false;
        int[] ids = m_doctorConsole.getSlotIds();
        for(int i = 0; i < ids.length; i++)
        {
            // Fillers are added only from the third instrument on (index 2 and above).
            addFiller = (i > 1);

            addInstrument(panelInstrParams, ids[i], addFiller);
        }

		//asettaa laatikon viivaukset
		panelInstrParams.setBorder(BorderFactory.createEtchedBorder());
        panelInstrParams.setVisible(true);

        return panelInstrParams;
    }
    
    @Override
	protected Instrument createInstrument(DentalUnit unit, int instrCode, int slot)
    {
        return new InstrumentSovereign(unit, instrCode, slot);
    }

    public JComponent getChairUI()
    {
        return m_Chair;
    }

    public JComponent getInstrConsoleUI()
    {
        return m_instrTray;
    }

    public JComponent getInstrParamsUI()
    {
        return m_instrPanel;
    }

    /**
     * Calls launchGui on every call before returning the same Gui2. It returns null only before
     * createUI has built it.
     */
    public JComponent getControlPanelUI()
    {
		if(gui2 != null){
			gui2.launchGui();
			return(gui2);
		}
		else{
			return null;
		}
    }

    public JComponent getControlPanelExtensionUI()
    {
		return null;
    }

    /**
     * A null configuration is replaced by a default one, so getConfiguration never returns null
     * after this call.
     */
    public void setConfiguration(UIConfiguration config)
    {
        m_UIConfig = config;
        if (m_UIConfig == null) m_UIConfig = new UIConfiguration();
    }

    /**
     * Pushes each slot's current instrument code to its instrument. This assumes the slot ids
     * match those used when the map was filled.
     */
    protected void updateInstrumentParams()
    {
        if (m_instruments == null) return;
        if (m_GarrerexUnit == null) return;
        if (m_doctorConsole == null)
        {
			logger.warn("SovereignUI: updateInstrumentParams: internal error, no instr console!");
            return;
        }

        int[] slots = m_doctorConsole.getSlotIds();
        for(int i = 0; i < slots.length; i++)
        {
            int slotId  = slots[i];
            int code = m_doctorConsole.getInstrCodeForSlot(slotId);

            Instrument instr = m_instruments.get(slotId);
            instr.parameterChanged(code, slotId);
        }
    }

    private void updateSwiwels()
    {
        if (m_GarrerexUnit == null) return;

        int baseSwivel = m_GarrerexUnit.getParameter(52);
        // The raw value is scaled by 1/10, so 53 becomes 5.3.
        m_Chair.setBaseSwivelAngle(baseSwivel/10.0);

        int chairSwivel = m_GarrerexUnit.getParameter(53);
        m_Chair.setChairSwivelAngle(chairSwivel/10.0);
    }

    private void updateCuspidor()
    {
        if (m_GarrerexUnit == null) return;

        int bowl = m_GarrerexUnit.getParameter(54);
        m_Chair.setBowlAngle(bowl);
    }

    //inner class to listen to Garrerex events
    class GarrerexListener implements DentalUnitEventListener
    {
        /**
         * Dispatches by event type to chair and tray setters. Types without a case are ignored.
         */
        public void eventReceived(DentalUnitEvent dentalUnitEvent)
        {
            DentalUnitEvent.Types type = dentalUnitEvent.getType();

            switch (type)
            {
                case CHAIR_SEAT_HEIGHT:
                    m_Chair.setSeatHeight(dentalUnitEvent.getValue());
                    break;
                case CHAIR_BACKREST_ANGLE:
                    m_Chair.setBackrestAngle(dentalUnitEvent.getValue()/10.0);
                    break;
                case CHAIR_LEGREST_ANGLE:
                    m_Chair.setLegrestAngle(dentalUnitEvent.getValue()/10.0);
                    break;
                case CHAIR_HEADREST_POSITION:
                    // The event value is ignored, and the joint position is fetched from the unit.
                    m_Chair.setHeadrestPositionJJL(m_GarrerexUnit.getHeadrestJointPosition());
                    break;
                case ACTIVE_INSTR_POS_CHANGED:
                    {
                        int instrpos = dentalUnitEvent.getValue();

                        //update tray
                        m_instrTray.setActiveInstrument(instrpos);

                        //update instr settings --> show active settings, hide others
                        Collection<Instrument> curInstruments = m_instruments.values();
                        for(Instrument instr : curInstruments)
                        {
                            // Every instrument is given the same position and updates itself from
                            // it.
                            instr.setActive(instrpos);
                        }
                    }
                    break;
                case INST_PARAM_CHANGED_FOR_POSITION:
                    updateInstrumentParams();
                    break;
                case OPLIGHT_LEVEL_CHANGED:
                    m_Chair.setOperationLightLevel(dentalUnitEvent.getValue());
                    break;
                case SUCTION_CHANGED:
                    m_Chair.setSuction(dentalUnitEvent.getValue() !=0);
                    break;
                case SYRINGE_ACTIVE_CHANGED:
                    m_instrTray.setSyringe(dentalUnitEvent.getValue());
                    break;
                case WC_OPERATION_STATUS_CHANGED:
                    m_Chair.setFlushStatus(dentalUnitEvent.getValue());
                    break;
                case SWIVELS_CHANGED:
                    updateSwiwels();
                    break;
                case CUSPIDOR_STATE_CHANGED:
                    updateCuspidor();
                    break;
                case CHAIR_BACKREST_LENGTH:
                    m_Chair.setBackrestLength(dentalUnitEvent.getValue());
                    break;
            }
        }
    }
}
