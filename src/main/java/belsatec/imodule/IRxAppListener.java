/*
 * Callback contract through which the application reports patient, user, module and dental-unit
 * changes to its listeners.
 */
package belsatec.imodule;

import garrerex.Unit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IRxAppListener {
	void patientChanged(CPatient patient);
	void userChanged(CUser user);
	void moduleChanged(String strCmd);
	void dentalUnitConnected(Unit unit);
}
