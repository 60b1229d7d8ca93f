package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

/**
 * Imports one image file (a picture or a DICOM file) for a patient: shows it, lets the user set
 * its type and teeth, and on OK stores it on the imaging server. getImage gives the image read
 * from the file (null when the file could not be read), after OK the stored one.
 */
public class ImageParamDlg extends RxDialog
{
	private static final int[] TYPES = { 1, 2, 3, 4 };

	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final int m_WorkstationID;
	private final LinkedList<ImageParam> m_ImageParams;
	private byte[] m_FileData;
	private CDecodedImage m_Image;
	private int m_ImageType;
	private boolean m_IsPhoto;
	private boolean m_SaveStatus;
	private ToothRangePanel m_ToothRangePanel;

	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int workstationID, boolean auto, boolean isPhoto)
	{
		this(owner, title, file, isDicom, imagingProxy, cpatient, cuser, workstationID, auto, isPhoto, -1, null, -1.0,
				null, false, null, -2);
	}

	/**
	 * @param defType image type to start with (-1: by the file, a photo for isPhoto)
	 * @param resolution pixel size in micrometres (not positive: unknown)
	 * @param initialOrientation rotation of the image (negative: none)
	 */
	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int workstationID, boolean auto, boolean isPhoto, int defType,
			String scannerID, double resolution, CWorklistEntry worklistEntry, boolean twain,
			LinkedList<ImageParam> finalImageParams, int initialOrientation)
	{
		super(owner, title, true);
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_WorkstationID = workstationID;
		m_ImageParams = finalImageParams;
		m_IsPhoto = isPhoto;

		readFile(file, isDicom);
		m_ImageType = (defType > 0) ? defType : (isPhoto ? 4 : 3);
		if (m_Image != null)
		{
			ImageInfo info = m_Image.getCImage().getImageInfo();
			if (defType <= 0 && !isPhoto && info.getImageType() > 0)
				m_ImageType = info.getImageType();
			if (resolution > 0.0)
				info.setPixelSize((int)Math.round(resolution));
			if (initialOrientation >= 0)
				info.setRotationAngle(initialOrientation);
		}
		createUI();
	}

	private void readFile(File file, boolean isDicom)
	{
		try
		{
			m_FileData = Files.readAllBytes(file.toPath());
			if (isDicom)
			{
				DcmImage dcm = new DcmImage();
				dcm.loadImage(m_FileData);
				m_Image = dcm.getCDImage();
				RawImage volume = m_Image.getCImage().getRawImage();
				if (volume != null) // a volume is shown by its middle frame, as the DICOMDIR import does
					m_Image.setImage(volume.getFrameAsBufferedImage((volume.getNumFrames() + 1) / 2, 16));
			}
			else
			{
				BufferedImage bi = ImageIO.read(file);
				if (bi != null)
				{
					ImageInfo info = new ImageInfo();
					info.setImageFormat(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
					m_Image = new CDecodedImage(new CImage(info, m_FileData));
					m_Image.setImage(bi);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("ImageParamDlg:readFile:" + file + ":" + ex);
			m_Image = null;
		}
	}

	private void createUI()
	{
		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JLabel preview = new JLabel();
		if (m_Image != null && m_Image.getImage() != null)
		{
			BufferedImage bi = m_Image.getImage();
			double scale = Math.min(1.0, 300.0 / Math.max(bi.getWidth(), bi.getHeight()));
			preview.setIcon(new ImageIcon(bi.getScaledInstance(Math.max(1, (int)(bi.getWidth() * scale)),
					Math.max(1, (int)(bi.getHeight() * scale)), Image.SCALE_SMOOTH)));
		}
		content.add(preview, BorderLayout.CENTER);

		String[] labels = { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO };
		JRadioButton[] buttons = new JRadioButton[TYPES.length];
		ButtonGroup group = new ButtonGroup();
		for (int n = 0; n < TYPES.length; n++)
		{
			final int type = TYPES[n];
			buttons[n] = new JRadioButton(new AbstractAction(labels[n])
			{
				public void actionPerformed(ActionEvent e)
				{
					m_ImageType = type;
				}
			});
			buttons[n].setSelected(type == m_ImageType);
			group.add(buttons[n]);
		}
		content.add(PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, buttons), BorderLayout.EAST);

		int mask = (m_Image != null) ? m_Image.getCImage().getImageInfo().getToothMask() : 0;
		m_ToothRangePanel = new ToothRangePanel(mask);
		content.add(m_ToothRangePanel, BorderLayout.SOUTH);

		getContentPane().add(content, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
	}

	public CDecodedImage getImage()
	{
		return m_Image;
	}

	/** true when the image was stored on the server */
	public boolean getSaveStatus()
	{
		return m_SaveStatus;
	}

	/**
	 * Stores the image with the chosen type and teeth for the patient.
	 */
	@Override
	public void onOK()
	{
		m_ReturnValue = IDOK;
		m_SaveStatus = false;
		if (m_Image != null)
		{
			CImage cimage = m_Image.getCImage();
			ImageInfo info = cimage.getImageInfo();
			info.setImageType(m_ImageType);
			if (m_IsPhoto)
				info.setImageSubType(10);
			info.setToothMask(m_ToothRangePanel.getToothMask());
			info.setImageDate(RxTimeTools.getDateInt());
			info.setImageTime(RxTimeTools.getTimeInt());
			if (m_CUser != null)
				info.setOperatorID(m_CUser.getPersonID());
			if (m_ImageParams != null)
				cimage.setImageParams(m_ImageParams);
			try
			{
				CImage stored = m_ImagingProxy.insertImage(m_CPatient, null, cimage, m_FileData, m_WorkstationID, false);
				if (stored != null)
				{
					CDecodedImage cdimage = new CDecodedImage(stored);
					cdimage.setImage(m_Image.getImage());
					m_Image = cdimage;
				}
				m_SaveStatus = true;
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(getOwner(), RxText.T_ERR_DB + "\n" + ex.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
