package beltalio;

import java.util.Hashtable;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;

import garrerex.DentalUnit;

import beltalio.instruments.IExpandBtnListener;
import beltalio.instruments.Instrument;

/**
 * Base class for all dental unit UIs. Handles common tasks, same for all units.<br>
 * <br>
 */
public abstract class AbstractDentalUnitUI implements UIFactory, IExpandBtnListener
{
    protected static final int DEFAULT_INSTRUMENT_COUNT = 4;
    protected int m_InstrCount = DEFAULT_INSTRUMENT_COUNT;

    //UI instrument objects by slot id
    protected Hashtable<Integer,Instrument> m_instruments;

    //the dental unit shown by this UI
    protected DentalUnit m_GarrerexUnit;

    protected int m_userRights = DEFAULT_USER_RIGHTS;

    protected UIConfiguration m_UIConfig = new UIConfiguration();

    //parent frame of the UI
    protected JFrame m_parentFrame = null;

    /**
     * One Instrument's settings dialog should be visible at a time.<br>
     */
	public void expandBtnPressed(int code, int position, boolean toExpanded)
	{
		// Only an expand press needs other dialogs closed; collapsing one leaves the rest as they
		// are.
		if(toExpanded == false)
			return;

		// createInstruments has not run yet, so there is nothing to collapse.
		if(m_instruments==null)
			return;

		Set<Integer> ids = m_instruments.keySet();

		for(Integer id : ids)
		{
			Instrument instrument = m_instruments.get(id);
			// An instrument is skipped only if both its code and its position match the pressed one,
			// so one with the same code in another slot is closed.
			if(instrument != null && (instrument.getCode() != code ||
				instrument.getPosition() != position) )
			{
				if(instrument.isExpanded())
				{
					instrument.setSettingsVisible(false);
				}
			}
		}
	}

    /**
     * Ei täältä, toteutetaan abstraktissa alaluokassa.<br>
     */
    protected abstract JPanel createInstruments();

    //creates the instrument for the slot and adds it to the panel
    protected void addInstrument(JPanel rootPanel, int slotId, boolean addFiller)
    {
        // The code is -1 because the real instrument code per slot arrives later through
        // parameterChanged.
        Instrument instr = createInstrument(m_GarrerexUnit, -1, slotId);
        //needed for hiding/showing settings panel
        instr.addExpandBtnListener(this);

        //needed to get popup-menu aligned correctly
        instr.setAlignmentY(0);
        rootPanel.add(instr);

        if (addFiller)
        {
            rootPanel.add(UITools.createFillerX());
        }
        // Keyed by slot id, so a repeated slot id replaces the earlier map entry while both
        // components stay in the panel.
        m_instruments.put(slotId, instr);
    }

    /**
     * Subclasses override this to supply their own Instrument type; addInstrument always goes
     * through it.
     */
    protected Instrument createInstrument(DentalUnit unit, int instrCode, int slot)
    {
        return new Instrument(unit, instrCode,slot);
    }

    public UIConfiguration getConfiguration()
    {
        return m_UIConfig;
    }

    public int getControlPanelUserRights()
    {
        return m_userRights;
    }

    public void setControlPanelUserRights(int newRights)
    {
        m_userRights = newRights;
    }

}
