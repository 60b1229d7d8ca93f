/*
 * A modal dialog lets the user pick a DICOM file or folder, lists the header data of the files
 * found in a table, and on confirmation inserts each chosen file's patient and image through the
 * resource and imaging proxies. A folder load runs on a background thread: loadDicomFile reads
 * each header, caches the DcmImage in m_imageTable keyed by its DcmFileInfo, and rows are
 * republished to the model on the event thread. onOK and selectFileAndCloseDlg fetch images from
 * that cache, and cleanUp empties it when the dialog closes. Images of type 5, subtype 1 are
 * recorded by image ID with their file path for getImported3dFilePaths.
 */
package telravex.dicom;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

public class DicomImportDlg extends RxDialog
{
	private static final String TITLE = ResViewer.T_SELECT_DICOM;

	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;

	private TableModelDcmFileInfo m_model;
	private RxTable m_table;
	private RxTextField m_pathField;

	// if this dialog is toggled, the selected datas are in these vars
	private DcmFileInfo m_selectedDcmInfo;
	private File m_selectedFolder;

	/**
	 * Maps each row's DcmFileInfo to the DcmImage read from the same file. DcmFileInfo keeps
	 * Object identity, so only the exact instance stored by loadDicomFile finds its image. The
	 * loader thread writes it and the event thread reads it.
	 */
	private Hashtable<DcmFileInfo, DcmImage> m_imageTable = new Hashtable<DcmFileInfo, DcmImage>();
	/**
	 * Replaced by a new table each time a folder or single file is chosen, so a reference fetched
	 * earlier keeps the old entries.
	 */
	private Hashtable<Integer,String> m_Imported3DFilePaths = new Hashtable<Integer, String>();
	private Frame m_frameOwner;

	public DicomImportDlg(Frame frameOwner, IResourceProxy resourceProxy, IImagingProxy imagingProxy)
	{
		super(frameOwner, TITLE, true, true);
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy=imagingProxy;
		m_frameOwner = frameOwner;

		// Errors while building the UI are logged and swallowed, so construction itself does not
		// fail on them.
		try
		{
			createUI();
			if (frameOwner != null)
				setLocationRelativeTo(frameOwner);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: createUI(): ", e);
		}
	}

	/**
	 * Makes the first-show logic in setVisible run once per dialog instance.
	 */
	boolean m_Once = true;
	/**
	 * Holds the newest loader started by setDcmFolder or setDcmFolderForViewer, and stays null
	 * until one starts.
	 */
	Thread m_LoadFilesThread = null;

	@Override
	public void setVisible(boolean flag)
	{

		super.setVisible(flag);
		// The first call normally comes from createUI's setVisible(false) during construction. The
		// queued task then runs after the current event and waits for any loader started in the
		// meantime. If that load cached no image, it opens the file chooser. Example: setDcmFolder
		// on a folder with three readable files, called right after construction, leaves three
		// entries, so no chooser appears.
		if (m_Once)
		{
			m_Once = false;

			SwingUtilities.invokeLater(new Runnable(){
				public void run()
				{
					if (m_LoadFilesThread != null)
					{
						try
						{
							m_LoadFilesThread.join();
						}
						catch (Exception ex)
						{
						}
					}

					// if no files loaded, show file selection dialog
					if (m_imageTable.isEmpty())
						onBrowseButton();
				}
			});
		}
	}

	@Override
	protected int getHelpCode()
	{

		return 0;
	}

	@Override
	public void onOK()
	{

		// Cleared first so that an empty selection leaves null. After the loop it holds the last
		// selected row.
		m_selectedDcmInfo = null;

		// A selection is required only when the table has rows. With an empty table, OK imports
		// nothing and closes with the approved code.
		if (m_table.getSelectedRowCount() == 0 && m_model.getRowCount() > 0)
		{
			JOptionPane.showMessageDialog(this, ResViewer.MSG_SELECT_IMAGE);
			return;
		}
		
		// Each selected file's patient is inserted, and its image is attached to that patient.
		CPatient op=null;
		for (int rowNbr : m_table.getSelectedRows())
		{
			m_selectedDcmInfo = m_model.getItemAt(rowNbr);
			// Reset on every row so that a row without a patient never inherits the previous row's
			// patient.
			op=null;
			if(m_selectedDcmInfo!=null)
			{
				CPatient patient = m_selectedDcmInfo.getCPatient();
				
				if (patient != null)
				{
					insertPatientToDB(patient);
					op=patient;
				}
			}
			
			if (m_selectedDcmInfo != null)
			{
				// This lookup works because the model holds the same DcmFileInfo instances that
				// loadDicomFile used as keys.
				DcmImage dcmImage = m_imageTable.get(m_selectedDcmInfo);
				
				System.out.println("insert:"+m_selectedDcmInfo.getFileName()+":"+dcmImage.getCDImage().getImageDateTime()+":"+dcmImage.getCDImage().getImageInfo().getImageDate());
				// The patient must be attached before insertImageToDB, which reads it back from
				// the image to fill the image's patient ID.
				dcmImage.setPatient(op);
				String fileName=m_selectedDcmInfo.getFilePath();
				if (dcmImage != null)
					insertImageToDB(dcmImage,fileName);
			}
		}
		// return approved dialog code and close dialog
		cleanUp();
		m_ReturnValue = 0;
		dispose();
	}

	@Override
	public void onCancel()
	{
		// Drops the cached images before the base class closes the dialog.
		cleanUp();
		super.onCancel();
	}

	public Hashtable<Integer, String> getImported3dFilePaths()
	{
		return m_Imported3DFilePaths;
	}
	
	private void cleanUp()
	{
		// Only the image cache is cleared. The model rows, the selected info and the imported
		// paths remain readable by callers.
		m_imageTable.clear();
	}

	public DcmFileInfo getSelectedDcmFileInfo()
	{
		return m_selectedDcmInfo;
	}

	public File getSelectedFolder()
	{
		return m_selectedFolder;
	}

	/**
	 * The model is updated through invokeLater because callers include the loader thread. Passing
	 * null clears the data.
	 */
	private void setDataToTable(final LinkedList<DcmFileInfo> data)
	{
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				m_model.setData(data);
				m_model.fireTableDataChanged();
			}
		});

	}
	
	private void setCursorToGui(final Cursor cursor)
	{
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				setCursor(cursor);
			}
		});
	}
	
	/**
	 * Reads only the header, since DcmImage is built with onlyHeader true. It then builds the row
	 * info from the image date and time and the file's name and path, and caches the DcmImage
	 * under that info. Any failure is logged and returns null with nothing cached, so the caller
	 * skips the file.
	 */
	private DcmFileInfo loadDicomFile(File file)
	{
		
		DcmFileInfo retInfo = null;

		try
		{
			boolean onlyHeader=true;
			DcmImage dcmImage = new DcmImage(onlyHeader);
			
			dcmImage.loadFile(file);
			
			CPatient cpatient=dcmImage.getPatient();
			
			ImageInfo imageInfo=dcmImage.getCDImage().getImageInfo();
			
			int date=imageInfo.getImageDate();
			int time=imageInfo.getImageTime();
			
			
			String filename = file.getName();
			String filepath = file.getPath();
			

			retInfo = new DcmFileInfo(filename,filepath,date,time, cpatient);
			m_imageTable.put(retInfo, dcmImage);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFile: exception reading file: " + file.getName());
			RxLogWriter.writeAllStackTraces();
		}
		return retInfo;
	}

	private void loadDicomFilesToTable(LinkedList<File> fileList)
	{
		LinkedList<DcmFileInfo> approvedList = new LinkedList<DcmFileInfo>();
		for (File dcmFile : fileList)
		{
			try
			{
				DcmFileInfo info = loadDicomFile(dcmFile);
				
				if (info != null)
				{
					approvedList.add(info);
					// Republishing after each file lets rows appear while loading continues; a
					// copy of the list is passed each time.
					setDataToTable(new LinkedList<DcmFileInfo>(approvedList));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFiles: exception reading file: "
						+ dcmFile.getName());
				RxLogWriter.writeAllStackTraces();
			}
		}

		// The final publish hands over approvedList itself instead of a copy, because the loop no
		// longer changes it.
		setDataToTable(approvedList);
	}
	
	
	/**
	 * Failures are only logged, so the image insert for the same row still goes ahead.
	 */
	private void insertPatientToDB(CPatient cpatient)
	{
		try
		{
			m_ResourceProxy.insertCPatient(cpatient);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: insertPatientToDB:", e);
		}
	}
	
	
	/**
	 * Pixel bytes are read from the file only when the image has neither a raw image nor a byte
	 * array and is not type 5, subtype 1. The patient ID is then copied into the image info, a
	 * zero source becomes 3, and the inserted result is merged back into cimage. Any exception is
	 * logged and shown as a database error dialog, and the caller carries on with its next row.
	 */
	private void insertImageToDB(DcmImage dcmImage,String filename)
	{
		try
		{
			
			CPatient cpatient=dcmImage.getPatient();
			CDecodedImage cdImage = dcmImage.getCDImage();
			CImage cimage = cdImage.getCImage();
			byte[] arrImage = null;
			RawImage rawImage = cimage.getRawImage();
			// Example: type 5, subtype 1 makes the middle test false, so no bytes are read and
			// arrImage stays null, because such images are linked by path below. Type 2 with no
			// raw image and no byte array has its whole file read into arrImage.
			if (rawImage == null && (cimage.getImageInfo().getImageType()!=5 || cimage.getImageInfo().getImageSubType() != 1)
					&& cimage.getArrImage() == null)
			{
				File file=new File(filename);
				arrImage = FileTools.readAsBytes(file);
				cimage.setImageArr(arrImage);
				
			}
			
			
			ImageInfo info=cimage.getImageInfo();
			info.setPatientID(cpatient.getPerson().getPersonID());
			
			if(info.getImageSource()==0)	// Looks that source is not given
			{
				info.setImageSource(3);
			}
			// 3D images refer to their local file
			if(info.getImageType() == 5 && info.getImageSubType()==1)
			{
				cimage.replaceAttribute(CImage.AT_IMAGE_PATH, filename);
			}
			// arrImage is null unless the bytes were read above.
			CImage insertedCImage =m_ImagingProxy.insertImage(cpatient, null, cimage, arrImage, 0, false);
			// Merging the insert result into cimage means the image ID read below comes from the
			// inserted image.
			cimage.updateContents(insertedCImage);
			
			
			ImageInfo imageInfo = cimage.getImageInfo();
			if(imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1)
			{
				int id=imageInfo.getImageID();
				m_Imported3DFilePaths.put(id, filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("DicomImportDlg: insertImageToDB:", e);
			JOptionPane.showMessageDialog(this, ResImg.E_DATABASE + " " + e.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Starts in the folder shown in the path field when it names an existing directory, and
	 * otherwise in the working directory. Only the first chosen item is used. A directory loads
	 * into the table, while a single file is imported at once and the dialog closes.
	 */
	private void onBrowseButton()
	{
		try
		{
			File currentDirectory = new File(".");
			String prevPath = m_pathField.getText();
			if (prevPath != null && prevPath.length() > 0)
			{
				File prevDir = new File(prevPath);
				if (prevDir.exists() && prevDir.isDirectory())
					currentDirectory = prevDir;
			}

			RxFileFilter filter1 = new RxFileFilter();
			filter1.addExtension("dcm");
			filter1.setDescription("DICOM File");

			File[] files = UITools.openFileChooser(m_frameOwner, filter1,
					currentDirectory, ResViewer.T_SELECT_FOLDER, null, true,
					true, false, false, false);

			if (files.length > 0)
			{
				File file=files[0];
				if(file.isDirectory())
				{
					this.setDcmFolder(file);
				}
				else
				{
					selectFileAndCloseDlg(file);
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: onBrowseButton: ", e);
		}
	}

	private void selectFileAndCloseDlg(File dcmFile)
	{
		// Follows onOK for one file: it resets the path table and the cache, loads the header,
		// inserts the patient and then the image, and closes with the approved code.
		File folder=dcmFile.getParentFile();
		m_selectedFolder = folder;
		m_Imported3DFilePaths=new Hashtable<Integer, String>();
		m_imageTable.clear();
		m_selectedDcmInfo = loadDicomFile(dcmFile);
		CPatient op=null;
		if (m_selectedDcmInfo != null)
		{
			CPatient patient = m_selectedDcmInfo.getCPatient();
			if (patient != null)
			{
				insertPatientToDB(patient);
				op=patient;
			}
		}
		if (m_selectedDcmInfo != null)
		{
			DcmImage dcmImage = m_imageTable.get(m_selectedDcmInfo);
			
			System.out.println("insert:"+m_selectedDcmInfo.getFileName()+":"+dcmImage.getCDImage().getImageDateTime()+":"+dcmImage.getCDImage().getImageInfo().getImageDate());
			dcmImage.setPatient(op);
			// Uses the absolute path here, whereas onOK passes the path stored when the file was
			// loaded.
			String fileName=dcmFile.getAbsolutePath();
			if (dcmImage != null)
				insertImageToDB(dcmImage,fileName);
		}
		cleanUp();
		// return approved dialog code and close dialog
		m_ReturnValue = 0;
		dispose();
		
	}
	
	/**
	 * This is like setDcmFolder except it picks the files ending with "dcm" from the given folder
	 * and its first level subfolders
	 * @param folder
	 */
	public void setDcmFolderForViewer(File folder)
	{
		try
		{
			// A missing or non-directory folder returns without changing any state.
			if (folder == null || folder.exists() == false || folder.isDirectory() == false)
				return;

			m_selectedFolder = folder;
			String filename = folder.getCanonicalPath();
			m_pathField.setText(filename);

			// The listing runs on the calling thread; only header reading runs in the background.
			final LinkedList<File> dcmFiles = findDcmImagesFromDirAndFirstLevelSubDirs(folder);

			// Cleared before the new loader starts so that rows from an earlier folder cannot
			// reach their cached images.
			m_imageTable.clear();

			setDataToTable(null); // clear the table and wait images loaded in
									// background thread
			m_Imported3DFilePaths=new Hashtable<Integer, String>();
			
			// Each call starts a new loader, and m_LoadFilesThread then refers to it, which is the
			// thread the first-show task waits for.
			m_LoadFilesThread = new Thread("LoadDicomFilesThread"){
				public void run()
				{
					try
					{
						setCursorToGui(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						loadDicomFilesToTable(dcmFiles);
					}
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("DicomImportDlg: LoadDicomFilesThread: ", e);
						e.printStackTrace();
					}
					finally
					{
						// Reset in finally so the cursor returns to default even after a failure.
						setCursorToGui(Cursor.getDefaultCursor());
					}
				}
			};

			m_LoadFilesThread.start();

		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: setDcmFolder: ", e);
		}
	}

	
	
	/**
	 * Follows the same flow as setDcmFolderForViewer, but takes its file list from
	 * FileTools.findFilesFromFolder with the ".dcm" suffix.
	 */
	public void setDcmFolder(File folder)
	{
		try
		{
			if (folder == null || folder.exists() == false || folder.isDirectory() == false)
				return;

			m_selectedFolder = folder;
			String filename = folder.getCanonicalPath();
			m_pathField.setText(filename);

			final LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm");

			m_imageTable.clear();

			setDataToTable(null); // clear the table and wait images loaded in
									// background thread
			m_Imported3DFilePaths=new Hashtable<Integer, String>();
			
			m_LoadFilesThread = new Thread("LoadDicomFilesThread"){
				public void run()
				{
					try
					{
						setCursorToGui(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						loadDicomFilesToTable(dcmFiles);
					}
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("DicomImportDlg: LoadDicomFilesThread: ", e);
						e.printStackTrace();
					}
					finally
					{
						setCursorToGui(Cursor.getDefaultCursor());
					}
				}
			};

			m_LoadFilesThread.start();

		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DicomImportDlg: setDcmFolder: ", e);
		}
	}

	
	/**
	 * Files directly in baseDir come first, then those of each immediate subdirectory in listFiles
	 * order; deeper levels are not searched. Example: base/a.dcm, base/s1/b.DCM and
	 * base/s1/s2/c.dcm yield a.dcm and b.DCM.
	 */
	private LinkedList<File> findDcmImagesFromDirAndFirstLevelSubDirs(File baseDir)
	{
		LinkedList<File> imageList=new LinkedList<File>();
		
		File[] subDirs=baseDir.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.isDirectory();
			}
		});
		
		
		File[] imagesInDir=this.listDcmImagesInGivenDir(baseDir);
		imageList.addAll(Arrays.asList(imagesInDir));
		
		for (File dir : subDirs)
		{
			imagesInDir=this.listDcmImagesInGivenDir(dir);
			imageList.addAll(Arrays.asList(imagesInDir));
		}
		
		return imageList;
	}
	
	private File[] listDcmImagesInGivenDir(File imageDir)
	{
		return imageDir.listFiles(new FileFilter(){
			public boolean accept(File pathname)
			{
				// Lowercasing makes the suffix test case-insensitive, and there is no dot in it,
				// so "a.DCM" and "scandcm" both match.
				String nameLC=pathname.getName().toLowerCase();
				return nameLC.endsWith("dcm");
			}
		});
	}
	
	
	/**
	 * Builds a read-only path field with a browse button above a multi-select table.
	 * Double-clicking a row runs onOK, as the OK button does.
	 */
	private void createUI()
	{

		JPanel browsePanel = PanelFactory.createEmptyPanel(0);

		JButton browseButton = new JButton(ResImg.L_BROWSE);
		browseButton.addActionListener(new AbstractAction(){
			public void actionPerformed(ActionEvent ae)
			{
				onBrowseButton();
			}
		});

		m_pathField = new RxTextField(37);
		m_pathField.setMaxLength(256);
		m_pathField.setEditable(false);

		browsePanel.add(m_pathField);
		browsePanel.add(Box.createHorizontalGlue());
		browsePanel.add(browseButton);

		// ****** create table

		JPanel tablePanel = PanelFactory.createEmptyPanel(1);

		String[] columnHeaders = { TableModelDcmFileInfo.TITLE_PATIENT,
				TableModelDcmFileInfo.TITLE_DATE, TableModelDcmFileInfo.TITLE_TIME,
				TableModelDcmFileInfo.TITLE_FILENAME };

		// The model starts with no data; rows arrive later through setDataToTable.
		m_model = new TableModelDcmFileInfo(columnHeaders, null);
		// table
		m_table = new RxTable(m_model);

		m_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		m_table.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A single click only selects the row, and any repeated click confirms the
				// selection.
				if (e.getClickCount() > 1)
				{
					onOK();
				}
			}
		});

		JScrollPane sp = new JScrollPane();
		sp.setAutoscrolls(true);

		// use the table background color for the viewport
		sp.getViewport().setBackground(m_table.getBackground());
		sp.getViewport().add(m_table);

		tablePanel.add(sp);

		// ****

		Container contentPane = getContentPane();
		contentPane.add(browsePanel);

		// ****

		contentPane.add(tablePanel);

		addOkCancelPanel();

		pack();

		// This hidden call is normally the first setVisible call, so it triggers the one-time
		// check in setVisible.
		setVisible(false);
	}
}
