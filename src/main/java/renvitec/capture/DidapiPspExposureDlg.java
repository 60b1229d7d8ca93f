package renvitec.capture;

import java.awt.Component;
import java.awt.Frame;

import branovo.DidapiWrapper;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Intraoral exposure onto a phosphor plate (PSP): the unit is armed and the plate image is stored
 * for the patient when the interface delivers it.
 */
public class DidapiPspExposureDlg extends DidapiCaptureDlg {

	public DidapiPspExposureDlg(Frame owner, Component parent, String title, IImagingProxy imagingProxy, CImagingPlan plan,
			CPatient patient, CUser user, DidapiWrapper didapi) {
		// Builds the shared DIDAPI capture dialog for the intraoral X-ray type, with the other
		// options left at zero, null or false.
		super(owner, title, imagingProxy, patient, false, null, user, 0, null, plan, didapi, DidapiWrapper.DIDAPI_XRAY_INTRA,
				(short) 0, null, false);
		// The dialog is placed over parent, which can differ from the owner frame given to the
		// superclass.
		setLocationRelativeTo(parent);
	}
}
