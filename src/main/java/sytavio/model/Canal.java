/*
 * Holds one canal's resection flag, root filling type (NONE by default), acute and chronic apic
 * flags and name-keyed custom conditions, exposed through getters.
 */
package sytavio.model;

import java.util.Hashtable;

import sytavio.enums.RootFillingType;

public class Canal {

	Hashtable<String, CustomCondition>  m_CustomConditions = new Hashtable<String, CustomCondition>();
	
	boolean m_Resected;
	RootFillingType m_FillingType = RootFillingType.NONE;
	
	boolean m_AcuteApic;
	boolean m_ChronicApic;			
			
	public boolean isResected() {
		
		return m_Resected;
	}

	public RootFillingType getRootFilling() {
		
		return m_FillingType;
	}
	
	public boolean isAcuteApic() {
		
		return m_AcuteApic;
	}
	
	public boolean isChronicApic() {
		
		return m_ChronicApic;
	}
}
