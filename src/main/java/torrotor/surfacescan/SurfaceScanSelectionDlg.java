/*
 * Modal dialog that queries the imaging proxy for a patient's 3D images (image type 8), filters
 * them by the constructor flags, and lists them in a table of date, comment and preview. The
 * constructor builds the whole UI at once through create_GUI. That method fills m_SurfaceScanList
 * together with three per-row arrays: raw thumbnails, icons, and flags marking an icon as ready.
 * The preview renderer reads those arrays when it paints, scaling each thumbnail once and caching
 * the result. OK or a double-click stores the selected row's CImage and disposes the dialog;
 * getSelectedImage returns null unless that succeeded.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class SurfaceScanSelectionDlg extends RxDialog
{
	protected Frame						m_ParentFrame;
	protected IImagingProxy				m_ImagingProxy;
	protected CPatient					m_CPatient;

	/**
	 * Holds the images that loaded, in query order. The table model keeps this same list
	 * reference, and a row's index here is also its index into m_Thumbnails, m_Icons and
	 * m_IconInitializedArray.
	 */
	LinkedList<CImage>					m_SurfaceScanList 		= null;
	protected RxTable					m_ImageTable;
	protected JPanel					m_TablePanel;
	protected CImage					m_SelectedImage;
	/**
	 * The arrays are sized to the query count, which can exceed the number of loaded rows. A slot
	 * holds either a raw preview still waiting to be scaled or a finished icon. The matching flag
	 * turns true once that slot's icon is ready.
	 */
	protected BufferedImage[]			m_Thumbnails;
	protected ImageIcon[]				m_Icons;
	protected boolean[]					m_IconInitializedArray;
	
	/**
	 * Fallback preview for rows that have neither a decoded preview nor a recognised cad/cam icon.
	 */
	protected ImageIcon					m_ProFaceIcon = ResImg.loadIcon("icon_proface.png");
	protected boolean					m_IncludeRenderingSnapshots=true;
	protected boolean					m_IncludeImportOnly=false;
	protected ImageIcon					m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
	protected ImageIcon					m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
	protected ImageIcon					m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
	protected ImageIcon					m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
	protected ImageIcon					m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
	protected ImageIcon					m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");

	public SurfaceScanSelectionDlg(Frame frameParent, IImagingProxy imagingProxy, CPatient patient)
	{
		super(frameParent, ResImg3D.L_SELECT + " ProFace " + ResImg3D.L_IMAGE, true, true);
		m_ParentFrame = frameParent;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		create_GUI();
		pack();
	}

	/**
	 * Passing false for includeRendSnapshots drops rendering snapshots (sub type 110) from the
	 * query result.
	 */
	public SurfaceScanSelectionDlg(Frame frameParent, IImagingProxy imagingProxy, CPatient patient, boolean includeRendSnapshots)
	{
		super(frameParent, ResImg3D.L_SELECT + " ProFace " + ResImg3D.L_IMAGE, true, true);
		m_ParentFrame = frameParent;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_IncludeRenderingSnapshots=includeRendSnapshots;
		create_GUI();
		pack();
	}
	
	public SurfaceScanSelectionDlg(Frame frameParent, IImagingProxy imagingProxy, CPatient patient, boolean includeRendSnapshots, boolean includeImportOnly)
	{
		// With includeImportOnly, the title names imported STL and only sub type 111 models are
		// kept.
		super(frameParent, ResImg3D.L_SELECT + (includeImportOnly?" Imported STL ":" ProFace ") + ResImg3D.L_IMAGE, true, true);
		m_ParentFrame = frameParent;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_IncludeRenderingSnapshots=includeRendSnapshots;
		m_IncludeImportOnly=includeImportOnly;
		create_GUI();
		pack();
	}


	protected void create_GUI()
	{
		try
		{
			ImageInfo imageInfo = new ImageInfo();// the image query
			imageInfo.setPatientID(m_CPatient.getPersonID());// person query
			imageInfo.setImageType(8);// 3d type query
	
			LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imageInfo);// main seek
			// The filters run in sequence on the same result, so with both flags set, only
			// sub-type-111 entries survive.
			if (!m_IncludeRenderingSnapshots)
				imageInfos=getOnlyProFaceImages(imageInfos);
			if (m_IncludeImportOnly)
				imageInfos=getOnlyImportModels(imageInfos);
			
			// create the image (thumbnail) list
			m_SurfaceScanList = new LinkedList<CImage>();
			m_Thumbnails = new BufferedImage[imageInfos.size()];
			m_IconInitializedArray = new boolean[imageInfos.size()];
			m_Icons = new ImageIcon[imageInfos.size()];
			
			// i is the next row index. It must match the position the next loaded image takes in
			// m_SurfaceScanList, so the per-row arrays line up with the table rows.
			int i = 0;
			for (ImageInfo ii : imageInfos)
			{
				try
				{
					boolean pixels = false;// no need for pixels
					boolean thumbnail = true;// need the thumbnail
					// Only the thumbnail is requested, not full pixels, which keeps each fetch
					// small.
					CImage cimage = m_ImagingProxy.getCImage(ii, pixels, thumbnail);
					if (cimage != null)
					{
						m_SurfaceScanList.add(cimage);
						// The record is decoded only to obtain a display image; a null result
						// means no preview is stored.
						CDecodedImage cdimage=new CDecodedImage(cimage);
						cdimage.decode();
						BufferedImage previewBIm=cdimage.getDisplayImage(false);
						// attribute 1000: original STL file name
						ImageAttrib stlOrigNameAttrib = cimage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
						
						if (previewBIm!=null)
							m_Thumbnails[i] = previewBIm;
						else // no preview: pick a cad/cam icon if the type is known
						{
							// attribute 1100: cad/cam scan type
							if (cimage.getIntAttrib(CImage.AT_CADCAM_STL_TYPE)>0)
							{
								// A positive cad/cam type picks an icon directly. For example, 6
								// gives the prep icon and 1 the bite icon, while any other
								// positive value, such as 2, falls through to the restoration
								// icon.
								int cadcamType=cimage.getIntAttrib(CImage.AT_CADCAM_STL_TYPE);
								if (cadcamType==5)
									m_Icons[i] = m_CadCamPreop;
								else if (cadcamType==6)
									m_Icons[i] = m_CadCamPrep;
								else if (cadcamType==4)
									m_Icons[i] = m_CadCamOpposing;
								else if (cadcamType==3)
									m_Icons[i] = m_CadCamBuccal;
								else if (cadcamType==1)
									m_Icons[i] = m_CadCamBite;
								else
									m_Icons[i] = m_CadCamRestoration;
							
								// Marking the slot ready makes the renderer use m_Icons instead of
								// the ProFace fallback.
								m_IconInitializedArray[i]=true;
							}
							
							else if (stlOrigNameAttrib!=null)
							{
								// A null name is treated as empty, which matches no suffix, so the
								// slot stays unset.
								String cadcamOrigName = (stlOrigNameAttrib.getStringValue()!=null)?stlOrigNameAttrib.getStringValue():"";
								cadcamOrigName=cadcamOrigName.toLowerCase();
								
								// Matching is on the lowercased name. For example,
								// "Upper_Prep.STL" becomes "upper_prep.stl" and gets the prep
								// icon. The names bridge, crown and restoration match anywhere in
								// the string.
								if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl"))
									m_Icons[i] = m_CadCamPreop;
								else if(cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl"))
									m_Icons[i] = m_CadCamPrep;
								else if(cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl"))
									m_Icons[i] = m_CadCamOpposing;
								else if(cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl"))
									m_Icons[i] = m_CadCamBuccal;
								else if(cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl"))
									m_Icons[i] = m_CadCamBite;
								else if(cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl"))
									m_Icons[i] = m_CadCamBite;
								else if(cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || cadcamOrigName.contains("restoration"))
									m_Icons[i] = m_CadCamRestoration;
								
								// When no pattern matched, the icon stays null and the flag false,
								// so the renderer shows m_ProFaceIcon.
								if (m_Icons[i]!=null)
									m_IconInitializedArray[i]=true;
							}
							else m_Thumbnails[i] = null;
						}
					}

				}
				catch (Exception e)
				{
					// A single failed fetch is logged and skipped. The list size does not change,
					// so the next image reuses the same row index.
					RxLogWriter.writeLogMsg("SurfaceScanSelectionDlg:create_GUI() - Failed to get image (id="
							+ String.valueOf(ii.getImageID()) + ") - " + e.getMessage(), true);
				}

				// Set from the list size, so failed or null entries add no row and i tracks the
				// next row in m_SurfaceScanList.
				i = m_SurfaceScanList.size();
			}
		}

		catch (Throwable e)
		{
			// Any failure outside the per-image loop, such as the query itself, lands here. After
			// the error dialog, the table below is still built with whatever was loaded.
			e.printStackTrace(System.out);
			System.out.println("SurfaceScanSelectionDlg:create_GUI() - " + e);
			StackTraceElement[] stacktrace = e.getStackTrace(); 
			for (StackTraceElement ste : stacktrace)
			  System.out.println(ste);
			
			JOptionPane.showMessageDialog(m_ParentFrame, ResImg3D.MSG_FAILED_GET_IMAGES,
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}

		m_TablePanel = PanelFactory.createEmptyPanel(1);
		m_TablePanel.setCursor(null);

		// These labels must equal the constants that TableModelSurfaceScan.createColumns compares
		// against. Otherwise a column gets no logical type.
		String[] columnHeaders = new String[] { ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_COMMENTS, ResImg.L_PREVIEW };
		TableModelSurfaceScan tableModel = new TableModelSurfaceScan(columnHeaders, m_SurfaceScanList);
		m_ImageTable = new RxTable(tableModel);
		m_ImageTable.setCursor(null);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ImageTable.getBackground());
		sp.getViewport().add(m_ImageTable);
		sp.setCursor(null);
		m_TablePanel.add(sp);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);

		this.setBackground(LAFConstants.TAB_BLUE);

		// A double-click on any row acts like pressing OK.
		MouseListener mouseListener = new MouseAdapter() 
		{
		    @Override
		    public void mouseClicked(MouseEvent e) 
		    {
		        if (e.getClickCount() == 2) 
		        {
		        	onOK();
		        }
		    }
		};
		m_ImageTable.addMouseListener(mouseListener);
		
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);
	
		// Column widths are derived from the panel's preferred width after the table is added.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		// 150-pixel rows fit the 150x150 scaled thumbnails and the fixed label size used by the
		// model.
		m_ImageTable.setRowHeight(150);
		
		m_ImageTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// The value is the model's ImageLabel, whose toString is empty, so the base
				// renderer shows no text and only the icon set below is visible.
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel)
				{
					JLabel label = (JLabel) c;
					label.setToolTipText("");
					setToolTipText("");
					// A raw thumbnail is scaled on first paint. A row with no thumbnail and no
					// ready icon gets the ProFace icon. Otherwise the cached icon is used.
					if (m_Thumbnails[row] != null)
					{
						if (! m_IconInitializedArray[row])
						{
							// scale the thumbnail
							BufferedImage thumbnail = new BufferedImage(150, 150,
									BufferedImage.TYPE_3BYTE_BGR);
							Graphics2D g2d = (Graphics2D) thumbnail.getGraphics();
							g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
									RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g2d.drawImage(m_Thumbnails[row], 0, 0,
									 thumbnail.getWidth()  - 1, thumbnail.getHeight() - 1, 0, 0,
									m_Thumbnails[row].getWidth() - 1,
									m_Thumbnails[row].getHeight() - 1, null);
							g2d.dispose();

							// cache the scaled icon and drop the source image
							ImageIcon ii = new ImageIcon(thumbnail);
							m_Icons[row] = ii;
							m_IconInitializedArray[row] = true;
							// The source is released once cached. Later paints of this row then
							// take the cached-icon branch below, since the thumbnail is null and
							// the flag is true.
							m_Thumbnails[row]=null;
							label.setIcon(ii);
						}
						else 
						{
							label.setIcon(m_Icons[row]);
						}
					}
					else if (m_IconInitializedArray[row]==false)
						label.setIcon(m_ProFaceIcon);
					else if (m_Icons!=null && m_Icons[row]!=null)
						label.setIcon(m_Icons[row]);
				}

				return c;
			}
		});

		m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				if (!lse.getValueIsAdjusting())
				{
				}
			}
		});

		// The OK/Cancel panel is added last so it sits below the table.
		addOkCancelPanel();
	}
	
	/**
	 * Returns a new list without rendering snapshots (sub type 110). The argument list is emptied
	 * as a side effect.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list)
	{
		LinkedList<ImageInfo> profaceList=new LinkedList<ImageInfo>();
		
		for (ImageInfo ii:list)
		{
			// sub type 110: rendering snapshot
			if (ii.getImageSubType()!=110)
				profaceList.add(ii);
		}
		
		list.clear();
		return profaceList;
	}
	
	/**
	 * Returns a new list holding only imported models (sub type 111). The argument list is emptied
	 * as a side effect.
	 */
	private LinkedList<ImageInfo> getOnlyImportModels(LinkedList<ImageInfo> list)
	{
		LinkedList<ImageInfo> profaceList=new LinkedList<ImageInfo>();
		
		for (ImageInfo ii:list)
		{
			// sub type 111: imported STL model
			if (ii.getImageSubType()==111)
				profaceList.add(ii);
		}
		
		list.clear();
		return profaceList;
	}

	// Override the help topic if you need
	@Override
	public int getHelpCode()
	{
		return 590;
	}

	// Get the selected image and close
	@Override
	public void onOK()
	{
		// The OK button is passed only as the parent for the "please select" message.
		CImage cimage = getSelectedCImage(m_ButtonOK);
		if (cimage == null)
			return;

		m_SelectedImage = cimage;
		// Disposing the dialog returns control to whoever opened it modally; m_SelectedImage is
		// already set by then.
		dispose();
	}

	// Get the selected row and then the selected image
	private CImage getSelectedCImage(Component source)
	{
		// Get the selected row
		int nIndex = m_ImageTable.getSelectedRow();
		// getSelectedRow yields -1 when nothing is selected. The null check covers the case where
		// the query failed before the list was created.
		if (0 <= nIndex && m_SurfaceScanList != null)
		{
			CImage cimage = m_SurfaceScanList.get(nIndex);
			if (cimage != null)
				return cimage;
		}

		// No selected image
		JOptionPane.showMessageDialog(source, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null,
				JOptionPane.PLAIN_MESSAGE);
		// Returning null keeps the dialog open so the user can pick a row.
		return null;
	}

	public CImage getSelectedImage()
	{
		// Null if the dialog closed without a successful OK.
		return m_SelectedImage;
	}
}
