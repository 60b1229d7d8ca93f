package renvitec.capture;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import belsatec.uikit.RxDialog;

import branovo.DidapiWrapper;

import ralradex.types.CLocalSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.types.CWorklistEntry;

/**
 * Exposure dialog around the X-ray unit interface (DIDAPI): selects the device, arms the exposure,
 * waits for the image, saves it through the interface and stores it for the patient. OK keeps the
 * captured images (return value IDOK), Cancel ends the exposure.
 */
public class DidapiCaptureDlg extends RxDialog {

	/** File of the latest captured image, kept by the caller as the workstation's last capture. */
	public static String m_LastCapture;

	protected IImagingProxy m_ImagingProxy;
	protected CPatient m_CPatient;
	protected CUser m_CUser;
	protected CStudy m_CStudy;
	protected CImagingPlan m_ImagingPlan;
	protected DidapiWrapper m_Didapi;
	protected short m_DeviceType;
	protected short m_ResolutionMode;
	protected int m_DeviceID;
	protected LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	protected JLabel m_StatusLabel = new JLabel(" ");
	private Timer m_PollTimer;

	protected DidapiCaptureDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			CWorklistEntry worklistEntry, CUser user, int deviceID, CStudy study, CImagingPlan plan, DidapiWrapper didapi,
			short deviceType, short resolutionMode, CLocalSettings localSettings, boolean dicomfullEnabled) {
		super(owner, title, true);
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_CUser = user;
		m_DeviceID = deviceID;
		m_CStudy = study;
		m_ImagingPlan = plan;
		m_Didapi = didapi;
		m_DeviceType = deviceType;
		m_ResolutionMode = resolutionMode;
		// Closing the dialog any other way reports IDCANCEL. Only onOK sets IDOK.
		m_ReturnValue = IDCANCEL;
		getContentPane().add(m_StatusLabel);
		addOkCancelPanel();
		// OK stays disabled until pollDevice has stored an image.
		m_ButtonOK.setEnabled(false);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * @return {1 when the interface writes JPEG files, else 0 for TIFF; the DIDAPI file format}
	 */
	public static int[] getImageFormat(short deviceType) {
		// The first element is always 0 here, so the interface writes TIFF. Intraoral images are
		// 16-bit, all others 8-bit.
		if (deviceType == DidapiWrapper.DIDAPI_XRAY_INTRA)
			return new int[] { 0, DidapiWrapper.DIDAPI_TIFF_16 };
		return new int[] { 0, DidapiWrapper.DIDAPI_TIFF_8 };
	}

	/**
	 * Shows msg with the interface's text for the error code ret (and extra when given).
	 */
	public static void showErrorMsg(Component parent, String msg, String extra, short ret, DidapiWrapper didapi) {
		String text = msg;
		if (extra != null)
			text += "\n" + extra;
		if (didapi != null) {
			String err = didapi.getErrorString(ret, new short[1]);
			if (err != null)
				text += "\n" + err;
		}
		// The code is appended so the user sees something even when the interface returns no text
		// for it.
		JOptionPane.showMessageDialog(parent, text + " (" + ret + ")", msg, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void setVisible(boolean visible) {
		// Arming happens before super.setVisible, because showing a modal dialog blocks until it
		// closes. A failed start leaves the timer null, so showing the dialog again retries.
		if (visible && m_PollTimer == null)
			startExposure();
		super.setVisible(visible);
	}

	/** Selects the device, sets the resolution and arms the exposure, then polls for the image. */
	protected void startExposure() {
		// Each step runs only after the previous one returned OK. The first failing code is shown,
		// no timer starts and OK stays disabled.
		short ret = m_Didapi.findAndSelectDevice(m_DeviceType);
		if (ret == DidapiWrapper.DIDAPI_OK)
			ret = m_Didapi.setResolution(m_ResolutionMode);
		if (ret == DidapiWrapper.DIDAPI_OK)
			ret = m_Didapi.initExposure();
		if (ret == DidapiWrapper.DIDAPI_OK)
			ret = m_Didapi.ExposureEnabled((short) 1);
		if (ret != DidapiWrapper.DIDAPI_OK) {
			m_StatusLabel.setText(String.valueOf(m_Didapi.getErrorString(ret, new short[1])));
			return;
		}
		m_StatusLabel.setText(getTitle());
		// A Swing Timer fires on the event thread, so pollDevice may change the label and buttons.
		// The unit is asked every 300 ms.
		m_PollTimer = new Timer(300, e -> pollDevice());
		m_PollTimer.start();
	}

	private void pollDevice() {
		short ret = m_Didapi.GetDeviceStatus(new short[1]);
		// Busy keeps the timer running. Any other code ends polling for this exposure.
		if (ret == DidapiWrapper.DIDAPI_GRAB_BUSY)
			return;
		// The timer stops before storing, so each armed exposure stores at most one image.
		m_PollTimer.stop();
		if (ret == DidapiWrapper.DIDAPI_OK) {
			try {
				CDecodedImage cdimage = storeImage();
				m_Images.add(cdimage);
				m_StatusLabel.setText(m_LastCapture);
				m_ButtonOK.setEnabled(true);
			} catch (Throwable ex) {
				ex.printStackTrace(System.out);
				m_StatusLabel.setText(String.valueOf(ex.getMessage()));
			}
		} else {
			m_StatusLabel.setText(String.valueOf(m_Didapi.getErrorString(ret, new short[1])));
		}
		// Disarming and finishing run after every outcome, whether success, error or a failed
		// store.
		m_Didapi.ExposureEnabled((short) 0);
		m_Didapi.finishExposure();
	}

	/** Saves the exposed image through the interface and inserts it for the patient. */
	protected CDecodedImage storeImage() throws Exception {
		int[] fmt = getImageFormat(m_DeviceType);
		String ext = fmt[0] == 1 ? "jpg" : "tif";
		// The temp file is kept, and its path is left in m_LastCapture.
		File file = File.createTempFile("didapi", "." + ext);
		short ret = m_Didapi.SaveImage(file.getAbsolutePath(), (short) fmt[1]);
		if (ret != DidapiWrapper.DIDAPI_OK)
			throw new Exception(m_Didapi.getErrorString(ret, new short[1]));
		// This is set only after the interface has saved the file successfully.
		m_LastCapture = file.getAbsolutePath();
		byte[] data = Files.readAllBytes(file.toPath());
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageFormat(ext);
		imageInfo.setImageType(m_DeviceType); // pan 1, ceph 2, intra 3: the same numbers as the image types
		if (m_CPatient != null)
			imageInfo.setPatientID(m_CPatient.getPersonID());
		if (m_CUser != null)
			imageInfo.setOperatorID(m_CUser.getPersonID());
		CImage cimage = new CImage(imageInfo, data);
		cimage.setImageParams(DidapiTools.getParamsFromDidapi(m_Didapi));
		// The object the server returns replaces the local one and is the one that gets decoded.
		cimage = m_ImagingProxy.insertImage(m_CPatient, m_CStudy, cimage, data, m_DeviceID, false);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.decode(true);
		return cdimage;
	}

	/** @return the images captured and stored while the dialog was open */
	public LinkedList<CDecodedImage> getImages() {
		// This is the dialog's own list, not a copy.
		return m_Images;
	}

	@Override
	protected void onOK() {
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected void onCancel() {
		// The timer is null when arming failed before it was created.
		if (m_PollTimer != null)
			m_PollTimer.stop();
		m_Didapi.ExposureEnabled((short) 0);
		m_Didapi.finishExposure();
		super.onCancel();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
