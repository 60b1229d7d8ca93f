/*
 * Intraoral form of DidapiCaptureDlg: it fixes the device type to DIDAPI_XRAY_INTRA, so
 * getImageFormat picks 16-bit TIFF, and the base dialog handles the exposure and storage.
 */
package renvitec.capture;

import java.awt.Frame;
import java.util.LinkedList;

import branovo.DidapiWrapper;

import ralradex.types.CLocalSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.types.CWorklistEntry;

/**
 * Intraoral exposure through the X-ray unit interface, into the given study.
 */
public class DidapiCaptureIntraDlg extends DidapiCaptureDlg {

	public DidapiCaptureIntraDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			int primaryToothMask, CWorklistEntry worklistEntry, CUser user, int deviceID, CStudy study, CImagingPlan plan,
			DidapiWrapper didapi, short resolutionMode, CLocalSettings localSettings, boolean dicomfullEnabled) {
		// The study is passed on, so storeImage inserts each capture into it.
		super(owner, title, imagingProxy, patient, pregnant, worklistEntry, user, deviceID, study, plan, didapi,
				DidapiWrapper.DIDAPI_XRAY_INTRA, resolutionMode, localSettings, dicomfullEnabled);
	}

	/**
	 * Returns the dialog's own list, the same object getImages returns, not a copy.
	 */
	public LinkedList<CDecodedImage> getCapturedImages() {
		return m_Images;
	}
}
