package solmetra.tools;

import java.util.Comparator;

import solmetra.typesg.DiagnosticEvent;

/**
 * Orders events by device ID, then diagnostic code, then event date, then event time, each
 * ascending.
 */
public class DiagnosticEventComparator implements Comparator<DiagnosticEvent> {

	public DiagnosticEventComparator() {
	}

	@Override
	public int compare(DiagnosticEvent src, DiagnosticEvent des) {

		DiagnosticEvent de1 = src;
		DiagnosticEvent de2 = des;

		int retVal;

		//--- Compare IDs
		//================
		retVal = de1.getDeviceID() - de2.getDeviceID(); // If id1 > id2 return positive value
		if (retVal == 0) {

			//--- Compare diagnostic codes
			//=============================
			retVal = de1.getDiagnosticCode() - de2.getDiagnosticCode();
			if (retVal == 0) {
				//--- Compare Dates
				//=============
				retVal = de1.getEventDate() - de2.getEventDate(); // If d1 > d2 return positive value
				if (retVal == 0) {
					//--- Compare Time
					//=============
					retVal = de1.getEventTime() - de2.getEventTime(); // If t1 > t2 return positive value
				}
			}
		}

		return retVal;
	}

}
