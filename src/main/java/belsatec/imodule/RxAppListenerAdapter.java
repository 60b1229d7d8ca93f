/*
 * No-op implementation of IRxAppListener, so a subclass overrides only the callbacks it needs.
 */
package belsatec.imodule;

import garrerex.Unit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class RxAppListenerAdapter implements IRxAppListener {

	@Override
	public void patientChanged(CPatient patient) {
	}

	@Override
	public void userChanged(CUser user) {
	}
	
	@Override
	public void moduleChanged(String strCmd) {
	}
	
	@Override
	public void dentalUnitConnected(Unit unit)
	{
	}
}
