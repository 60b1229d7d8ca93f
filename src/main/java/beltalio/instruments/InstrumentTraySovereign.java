/*
 * Adapts the instrument tray to a six-slot console image. The console's slot-id list turns slot
 * ids into positions, indicators follow slot order without reversal, and setSyringePos picks which
 * slot the syringe marker uses.
 */
package beltalio.instruments;

import java.awt.Graphics;

import garrerex.InstrumentConsole;

public class InstrumentTraySovereign extends InstrumentTray{

	protected int m_syringePos = 0; // this keeps index	
	InstrumentConsole m_console;
	
	public InstrumentTraySovereign(InstrumentConsole console) {
		
		super("SOV_CONSOLE_FRONT.png", 1.0);
		
		m_console = console;
	}

	/**
	 * Called from the base constructor, before m_console is set; this table has no extra syringe
	 * entry, and slots sit 16 pixels apart.
	 */
	protected void initConsole() {

		m_maxInstrCount = 6;
		m_nX = new int[m_maxInstrCount];

		final int ARROW_OFFSET = 10;
		final int BASE_OFFSET = 48;
		m_nX[0] = BASE_OFFSET;
		m_nX[1] = 64; 
		m_nX[2] = 80;
		m_nX[3] = 96;
		m_nX[4] = 112; 
		m_nX[5] = 128; 
		
		m_nY = 140;

	}
	
	public void setActiveInstrument(int slotId) {
		
		if (m_console == null) {
			return;
		}
		
		int[] slots = m_console.getSlotIds();
		
		boolean paintNew = false;
				
		// Special slot for removed active instrument
		if (slotId < 0) {
			
			m_nActive = slotId;
			paintNew = true;
			
		} else {

			// A matching id becomes its index, the last match winning; an unknown id keeps the
			// previous instrument and read-out.
			for (int i=0; i<slots.length; i++) {

				if (slots[i] == slotId) {
					paintNew = true;
					m_nActive = i;
				}
			}
		}
		
		if (paintNew) {
			m_levelType = TYPE_NONE;
			m_nLevel = 0;
		}
		
		repaint();
	}

	/**
	 * Out-of-range positions store -1, which suppresses the syringe marker; no repaint happens
	 * here.
	 */
	public void setSyringePos(int pos) {

		if (pos >= 0 && pos < m_nX.length) {
			m_syringePos = pos;
		} else {
			m_syringePos = -1;
		}
	}
	
	protected void paintAnnotations(Graphics g) {
		
		if (m_nActive >= 0 && m_nActive < m_maxInstrCount) {

			paintActive(g, m_nX[m_nActive]);
			paintPowerLevel(g);
		}

		if (m_nSyringe == 1 && m_syringePos >= 0 && m_syringePos < m_nX.length) {
			paintActive(g, m_nX[m_syringePos]);
		}
	}

}
