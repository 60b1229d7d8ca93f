package renvitec.capture;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import branovo.DidapiWrapper;

import ralradex.types.CLocalSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.types.CWorklistEntry;

/**
 * Panoramic and cephalometric exposure through the X-ray unit interface.
 */
public class DidapiCapturePanDlg extends DidapiCaptureDlg {

	public DidapiCapturePanDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			CWorklistEntry worklistEntry, CUser user, int deviceID, CImagingPlan plan, DidapiWrapper didapi, short deviceType,
			short resolutionMode, CLocalSettings localSettings, boolean dicomfullEnabled) {
		// No study is passed, so images are stored without one. addSavedImageToStudy links them
		// later.
		super(owner, title, imagingProxy, patient, pregnant, worklistEntry, user, deviceID, null, plan, didapi, deviceType,
				resolutionMode, localSettings, dicomfullEnabled);
	}

	/**
	 * @return true when the exposure was a SmartPan stack: the unit reports layers for it
	 */
	public boolean isSmartPan() {
		int[] min = new int[1];
		int[] max = new int[1];
		// The unit is asked after the exposure. max greater than min means more than one layer. A
		// failing call gives false.
		return m_Didapi.smartPan_min_max_layers(min, max) == DidapiWrapper.DIDAPI_OK && max[0] > min[0];
	}

	/** @return the number of stored SmartPan slices */
	public int getSmartPanSlices() {
		// This counts every image stored while the dialog was open, one per exposure.
		return m_Images.size();
	}

	/** @return the stored SmartPan slices in a list of their own */
	public ArrayList<CDecodedImage> getSmartPanImages() {
		// It is a copy, so changes by the caller do not affect m_Images.
		return new ArrayList<CDecodedImage>(m_Images);
	}

	/**
	 * Puts the stored image number index into the template slot of the study.
	 * @return false when the study could not take it (the error is shown)
	 */
	public boolean addSavedImageToStudy(Frame frame, CStudy cstudy, CTemplateImage ctimage, int index) {
		try {
			// An index out of range throws here, which leads to the error message and false.
			CDecodedImage cdimage = m_Images.get(index);
			StudyImage studyImage = new StudyImage();
			studyImage.setStudyID(cstudy.getStudyID());
			studyImage.setTemplateImageID(ctimage.getTemplateImageID());
			studyImage.setImageID(cdimage.getImageID());
			if (m_CUser != null)
				studyImage.setUpdatedBy(m_CUser.getPersonID());
			studyImage = m_ImagingProxy.insertStudyImage(studyImage);
			CStudyImage cstudyImage = new CStudyImage(studyImage);
			cstudyImage.setCDecodedImage(cdimage);
			// The template slot is changed only after the server has accepted the study image.
			ctimage.addCStudyImage(cstudyImage);
			return true;
		} catch (Throwable ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(frame, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
