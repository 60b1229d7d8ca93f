/*
 * Instrument variant that reads parameter values from the InstrumentConsole holding its slot
 * rather than from the unit. The constructor takes the first console whose containSlotId accepts
 * the position. If none does, it logs a warning, and later updates still relabel and rebuild the
 * rows but write no values.
 */
package beltalio.instruments;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;

public class InstrumentSovereign extends Instrument {

    private static final Logger logger = Logger.getLogger(InstrumentSovereign.class);

    InstrumentConsole m_console;

    /**
     * The superclass builds the whole UI before the console lookup, so the rows exist even when no
     * console is found.
     */
    public InstrumentSovereign(DentalUnit garrerex, int code, int position) {
        super(garrerex, code, position);


        //find the console holding this instrument slot
        InstrumentConsole[] consoles = garrerex.getInstrConsoles();
        if(consoles != null)
        for(InstrumentConsole console : consoles)
        {
            if(console.containSlotId(position))
            {
                m_console = console;
                break;
            }
        }

        if(m_console == null)
            logger.warn("InstrumentSovereing: constructor: failed to find my console! instr slot Id = " + position);


    }

    /**
     * The second argument is used as the slot id for getInstrParameterForSlot, where the base
     * class treats it as the value passed to getInstrumentParameter.
     */
    @Override
    public void parameterChanged(int code,int position) {
        if (code != m_Code) {
            //type (drill type) changed
            m_Code = code;
            m_Header.m_TypeLabel.setText(InstrumentDefinitions.getType(m_Code));
            m_Header.m_NameLabel.setText(InstrumentDefinitions.getName(m_Code));

            createSettings();

        }
        //parameter values are read from the console for this slot
        if(m_console != null)
        for (Setting setting : m_Settings) {
            Integer[] params = setting.getParameters();
            for (int i = 0; i < params.length; i++) {
                int value = m_console.getInstrParameterForSlot(position, params[i]);
                setting.setParameter(i, value);
            }
        }


    }
}
