/*
 * A modal page-setup dialog for an image print editor, working through its public fields. The
 * caller fills those fields and calls showDialog, which builds the widgets from them. OK copies
 * the widget values back into the same fields, and Cancel only disposes. The header and footer
 * checkboxes and reset buttons act at once on the editor and the public flags, so their effect
 * stays even after Cancel. The page-size combo and the custom width and height fields keep each
 * other in step, and each detaches the other's listener while it updates.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import valroro.types.DcmConstants;

import solmetra.typesg.Device;

/**
 * Field values in, field values out: nothing is returned from showDialog, so callers read the
 * public fields after the modal dialog closes.
 */
public final class ImgPageSetupDlg extends RxDialog{
	private Frame m_Owner;
	private JTextField m_ScaleFactorField;

	private RxTextField m_MarginLeftField;
	private RxTextField m_MarginRightField;
	private RxTextField m_MarginTopField;
	private RxTextField m_MarginBottomField;
	private JComboBox m_OrientationCombo;
	private JComboBox m_FilmSizeCombo;
	private JCheckBox m_ShowSysPrintDlgCB;
	private JCheckBox m_FitToPageCB,m_ShowHeaderCB,m_ShowFooterCB,m_EditableHeaderCB,m_EditableFooterCB;
	private RxTextField m_HeaderHeightTF,m_FooterHeightTF,m_CustomPageWTF,m_CustomPageHTF,m_MagnificationTF;

	/**
	 * Public in/out state. createGUI reads these to seed the widgets, and onOK or the checkbox and
	 * reset handlers write them back.
	 */
	public boolean m_EditableHeader,m_EditableFooter,m_ShowHeader,m_ShowFooter;
	public double m_HeaderHeight,m_FooterHeight;
	public double m_MarginLeft,m_MarginRight,m_MarginTop,m_MarginBottom;
	/**
	 * m_PageSize is a combo index. Outside DICOM mode it matches the PAGE_SIZE_* constants. In
	 * DICOM mode it indexes the list from DcmConstants.getFilmSizes().
	 */
	public int m_Orientation,m_PageSize;
	public double m_CustomWidth,m_CustomHeight;
	public double m_Magnification;
	public String m_HeaderFont;
	public float m_HeaderFontSize;
	public String m_FooterFont;
	public float m_FooterFontSize;
	public int[] m_HeaderFieldsLeft,m_HeaderFieldsCenter,m_HeaderFieldsRight;
	public int[] m_FooterFieldsLeft,m_FooterFieldsCenter,m_FooterFieldsRight;
	private Device m_ClientWS;
	private CLocalSettings m_CLocalSettings;
	private IBaseProxy m_BaseProxy;
	private Component	m_Source;
	private boolean	m_DICOMMode;
	/**
	 * Kept in a field so checkSize can detach it while it changes the combo selection
	 * programmatically.
	 */
	private AbstractAction m_PageComboAction;
	public static final int PAGE_SIZE_CUSTOM 	= 0;
	public static final int PAGE_SIZE_A3 		= 1;
	public static final int PAGE_SIZE_A4 		= 2;
	public static final int PAGE_SIZE_A5 		= 3;
	public static final int PAGE_SIZE_B4_JIS 	= 4;
	public static final int PAGE_SIZE_LEGAL 	= 5;
	public static final int PAGE_SIZE_LETTER 	= 6;
	public static final int PAGE_SIZE_EXECUTIVE = 7;

	/**
	 * Page sizes in millimetres, indexed by the PAGE_SIZE_* constants. Index 0 (custom) holds 0 so
	 * it never matches a typed size. Example: index 2 gives 210 x 297 for A4.
	 */
	public static final double[] PAGE_WIDTHS = {0,297,210,148,257,215.9,215.9,184.1};
	public static final double[] PAGE_HEIGHTS= {0,420,297,210,364,355.6,279.4,266.7};
	ImgPrintEditor m_IPE;

	/**
	 * Creates new dialog
	 */
	public ImgPageSetupDlg(Frame owner, ImgPrintEditor source, Device clientWorkstation, IBaseProxy baseProxy, CLocalSettings clocalSettings, boolean DICOMmode){
		// Only stores references. No widgets exist until showDialog calls createGUI.
		super(owner, ResImg.L_PAGE_SETUP, true, true);
		m_Owner = owner;
		m_IPE = source;
		m_ClientWS = clientWorkstation;
		m_BaseProxy = baseProxy;
		m_CLocalSettings = clocalSettings;
		m_DICOMMode = DICOMmode;
	}
	//---------------------------------------------------------------------------------------------

	@Override
	protected int getHelpCode(){
		return 431;
	}
	/**
	 * Shows the dialog
	 */
	public void showDialog(){
	    // The GUI is built here rather than in the constructor, so the public fields must be set
	    // before this call.
	    createGUI();
		if(m_Source != null){
			setLocationRelativeTo(m_Source);
		}else{
			setLocationRelativeTo(m_Owner);
		}
		setVisible(true);
	}
	//---------------------------------------------------------------------------------------------
	/**
	 * Closes the dialog
	 */
	@Override
	public void onCancel(){
		// Discards only the text-field and combo edits. Changes already made by the checkbox and
		// reset handlers stay in place.
		dispose();
	}
	//---------------------------------------------------------------------------------------------
	/**
	 * Clicked on the OK button
	 */
	@Override
	public void onOK(){
		m_ShowHeader = m_ShowHeaderCB.isSelected();
		m_ShowFooter = m_ShowFooterCB.isSelected();
		// A blank field yields a null Double, and unboxing it throws NullPointerException, which
		// ends this block early. Fields read before it are updated, and later ones keep their old
		// values. Example: an empty footer height keeps the header height but leaves the footer
		// height, all margins and the custom size unchanged.
		try{
			m_HeaderHeight =  m_HeaderHeightTF.getDoubleValue();
			m_FooterHeight =  m_FooterHeightTF.getDoubleValue();
			m_MarginLeft   =  m_MarginLeftField.getDoubleValue();
			m_MarginRight  =  m_MarginRightField.getDoubleValue();
			m_MarginTop	   =  m_MarginTopField.getDoubleValue();
			m_MarginBottom =  m_MarginBottomField.getDoubleValue();
			m_CustomHeight = m_CustomPageHTF.getDoubleValue();
			m_CustomWidth = m_CustomPageWTF.getDoubleValue();
			if(m_MagnificationTF != null)
				m_Magnification = m_MagnificationTF.getDoubleValue();
		}catch(NumberFormatException ex){
		}catch(NullPointerException ex){
		}

		// Read outside the try, so page size and orientation are stored even when a numeric field
		// fails.
		m_PageSize = m_FilmSizeCombo.getSelectedIndex();
		m_Orientation = m_OrientationCombo.getSelectedIndex();
		dispose();
	}
	//---------------------------------------------------------------------------------------------

	private void createGUI(){
		final Container contentPane = getContentPane();

		m_MarginLeftField = new RxTextField(4,5)	;
		m_MarginRightField = new RxTextField(4,5);
		m_MarginTopField = new RxTextField(4,5);
		m_MarginBottomField = new RxTextField(4,5);
		m_HeaderHeightTF = new RxTextField(4,5);
		m_FooterHeightTF = new RxTextField(4,5);

		m_CustomPageWTF = new RxTextField(4,5);
		m_CustomPageHTF = new RxTextField(4,5);
		m_MagnificationTF = new RxTextField(4,5);
		m_MarginLeftField.setMaxLength(8);
		m_MarginRightField.setMaxLength(8);
		m_MarginTopField.setMaxLength(8);
		m_MarginBottomField.setMaxLength(8);
		m_HeaderHeightTF.setMaxLength(8);
		m_FooterHeightTF.setMaxLength(8);
		m_CustomPageWTF.setMaxLength(8);
		m_CustomPageHTF.setMaxLength(8);

		final String[] orientations = new String[]{ResImg.L_PRINT_PAGE_SETUP_PORTRAIT,
												   ResImg.L_PRINT_PAGE_SETUP_LANDSCAPE
												  }	;
		m_OrientationCombo = new JComboBox(orientations);

		// The same combo lists DICOM film sizes or paper sizes. The bounds check leaves the
		// combo's default selection when m_PageSize is out of range. The selection is made before
		// m_PageComboAction is attached, so it does not overwrite the stored custom width and
		// height.
		if(m_DICOMMode){
			m_FilmSizeCombo = new JComboBox(DcmConstants.getFilmSizes());
			if(m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
				m_FilmSizeCombo.setSelectedIndex(m_PageSize);
		}else{
			final LinkedList<String> pages = new LinkedList<String>();
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_CUSTOM);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A3);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A4);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A5);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_B4);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LEGAL);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LETTER);
			pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE);
			m_FilmSizeCombo = new JComboBox(pages.toArray());
			if(m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
				m_FilmSizeCombo.setSelectedIndex(m_PageSize);
		}

		// Selects the matching page size when the custom width/height is typed, otherwise "custom"
		DocumentListener customAction = new DocumentListener(){
			// Every document change, including a single typed character, runs checkSize.
			public void changedUpdate(DocumentEvent e){
				checkSize();
			}
			public void insertUpdate(DocumentEvent e){
				checkSize();
			}
			public void removeUpdate(DocumentEvent e){
				checkSize();
			}
			// Matches the typed width and height exactly against every known size. On a match it
			// selects that entry, and otherwise it selects custom (index 0). Example: typing 210
			// and then 297 selects A4 (2). While the height reads only "29", the selection is
			// custom.
			private void checkSize(){
				Double w = m_CustomPageWTF.getDoubleValue(), h = m_CustomPageHTF.getDoubleValue();
				// An unparsable or empty field only beeps and leaves the selection unchanged.
				if(w == null || h == null){
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// Film dimensions are in centimetres, so they are multiplied by 10 to compare
				// against the millimetre fields. The loop index doubles as the combo index, so
				// FILM_SIZES must follow the order of getFilmSizes().
				if(m_DICOMMode){
					// Starts at 1 to skip the custom entry.
					for(int i = 1; i < DcmConstants.FILM_SIZES.length; i++){
						if( w == DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i]) * 10 &&
						    h == DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i]) * 10){
							if(m_FilmSizeCombo.getSelectedIndex() != i){
								// The combo action is detached first. Otherwise it would try to
								// rewrite the text fields while their document is still notifying
								// this listener, which Swing rejects with IllegalStateException.
								m_FilmSizeCombo.removeActionListener(m_PageComboAction);
								m_FilmSizeCombo.setSelectedIndex(i);
								m_FilmSizeCombo.addActionListener(m_PageComboAction);
							}
							return;
						}
					}
				}else{
					for(int i = 1; i < PAGE_WIDTHS.length; i++){
						if( w == PAGE_WIDTHS[i] &&
						    h == PAGE_HEIGHTS[i]){
							if(m_FilmSizeCombo.getSelectedIndex() != i){
								m_FilmSizeCombo.removeActionListener(m_PageComboAction);
								m_FilmSizeCombo.setSelectedIndex(i);
								m_FilmSizeCombo.addActionListener(m_PageComboAction);
							}
							return;
						}
					}
				}
				// No known size matched, so the selection falls back to custom. The combo action
				// is again detached, although for index 0 it would do nothing anyway.
				if(m_FilmSizeCombo.getSelectedIndex() != 0){
					m_FilmSizeCombo.removeActionListener(m_PageComboAction);
					m_FilmSizeCombo.setSelectedIndex(0);
					m_FilmSizeCombo.addActionListener(m_PageComboAction);
				}
			}
		};

		// Runs when the user picks a combo entry. It fills the width and height fields with that
		// entry's size.
		m_PageComboAction = new AbstractAction(){
			public void actionPerformed(ActionEvent ae ){
				// Choosing custom leaves the typed width and height as they are.
				if(m_FilmSizeCombo.getSelectedIndex() > 0){
					// checkSize is detached during the update. Setting the width first would
					// otherwise run it with the old height. Example: switching from A4 to A3
					// writes width 297 while the height is still 297, which matches nothing, and
					// the combo would jump back to custom.
					m_CustomPageWTF.getDocument().removeDocumentListener(customAction);
					m_CustomPageHTF.getDocument().removeDocumentListener(customAction);
					if(m_DICOMMode){
						double w = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10;
						double h = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10;
						// Writing only when the value differs avoids needless document events.
						if(!Double.valueOf(w).equals(m_CustomPageWTF.getDoubleValue()))m_CustomPageWTF.setDoubleValue(w);
						if(!Double.valueOf(h).equals(m_CustomPageHTF.getDoubleValue()))m_CustomPageHTF.setDoubleValue(h);
					}else{
						double w = PAGE_WIDTHS[m_FilmSizeCombo.getSelectedIndex()];
						double h = PAGE_HEIGHTS[m_FilmSizeCombo.getSelectedIndex()];
						if(!Double.valueOf(w).equals(m_CustomPageWTF.getDoubleValue()))m_CustomPageWTF.setDoubleValue(w);
						if(!Double.valueOf(h).equals(m_CustomPageHTF.getDoubleValue()))m_CustomPageHTF.setDoubleValue(h);
					}
					// Reattached only after both fields hold the new size, so later typing is
					// again checked against the table.
					m_CustomPageWTF.getDocument().addDocumentListener(customAction);
					m_CustomPageHTF.getDocument().addDocumentListener(customAction);
				}
			}
		};

		// Attached only after the initial selection, so building the dialog does not touch the
		// stored custom size.
		m_FilmSizeCombo.addActionListener( m_PageComboAction );

		m_ShowHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
		m_ShowHeaderCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_HEADER);
		m_ShowHeaderCB.setSelected(m_ShowHeader);

		m_ShowFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
		m_ShowFooterCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_FOOTER);
		m_ShowFooterCB.setSelected(m_ShowFooter);

		m_EditableHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
		m_EditableHeaderCB.setSelected(m_EditableHeader);

		m_EditableFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
		m_EditableFooterCB.setSelected(m_EditableFooter);

		// Each row holds the visible and editable boxes, the height field and the reset button.
		// The reset buttons are captured by the checkbox listeners below.
		JPanel headerBox = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		final JButton resetHeader = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
		resetHeader.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_HEADER);
		headerBox.add(m_ShowHeaderCB);
		headerBox.add(Box.createHorizontalGlue());
		headerBox.add(m_EditableHeaderCB);
		headerBox.add(Box.createHorizontalGlue());
		headerBox.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
		headerBox.add(m_HeaderHeightTF);
		headerBox.add(Box.createHorizontalGlue());
		headerBox.add(resetHeader);

		JPanel footerBox = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		final JButton resetFooter = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
		resetFooter.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_FOOTER);
		footerBox.add(m_ShowFooterCB);
		footerBox.add(Box.createHorizontalGlue());
		footerBox.add(m_EditableFooterCB);
		footerBox.add(Box.createHorizontalGlue());
		footerBox.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
		footerBox.add(m_FooterHeightTF);
		footerBox.add(Box.createHorizontalGlue());
		footerBox.add(resetFooter);

		final String[] labels1 = new String[]{
			 ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN,
			 ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN,
			 ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN,
			 ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN };

		final JComponent[] fields1 = new JComponent[] {
			m_MarginTopField,
			m_MarginBottomField,
			m_MarginLeftField,
			m_MarginRightField };

		// PanelFactory pairs each label with the component at the same position, so labels1 and
		// fields1 must stay in the same order.
		final JPanel panel1 = PanelFactory.createInputPanel(labels1, fields1, null);
		panel1.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_MARGINS));

		final String[] labels2;
		final JComponent[] fields2;

		labels2 = new String[] { ResImg.L_PRINT_PAGE_SETUP_ORIENTATION,
		 						 ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE,
		 						 ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH,
		 						 ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT };

		fields2 = new JComponent[] { m_OrientationCombo,
									 m_FilmSizeCombo,
									 m_CustomPageWTF,
									 m_CustomPageHTF };



		final JPanel panel2 = PanelFactory.createInputPanel(labels2, fields2, null);
		panel2.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE));

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(panel1);
		panel.add(panel2);

		contentPane.add(headerBox);
		headerBox.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_HEADER));

		contentPane.add(footerBox);
		footerBox.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_FOOTER));

		contentPane.add(panel);
		addOkCancelPanel();
		pack();
		// Values are loaded after pack and before the document listeners are attached, so these
		// calls do not run checkSize or change the combo.
		m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
		m_FooterHeightTF.setDoubleValue(m_FooterHeight);

		m_CustomPageWTF.setDoubleValue(m_CustomWidth);
		m_CustomPageHTF.setDoubleValue(m_CustomHeight);

		// The magnification field is filled and read back in onOK even though it is not placed in
		// any panel.
		m_MagnificationTF.setDoubleValue(m_Magnification);

		m_MarginTopField.setDoubleValue(m_MarginTop);
		m_MarginBottomField.setDoubleValue(m_MarginBottom);
		m_MarginLeftField.setDoubleValue(m_MarginLeft);
		m_MarginRightField.setDoubleValue(m_MarginRight);
		m_OrientationCombo.setSelectedIndex(m_Orientation);

		// From here on, typing in either size field drives the page-size combo.
		m_CustomPageWTF.getDocument().addDocumentListener(customAction);
		m_CustomPageHTF.getDocument().addDocumentListener(customAction);

		// Toggling the box enables or disables the related header controls. It also sets
		// visibility on all three header parts of the editor and repaints it, so the preview
		// changes before OK.
		m_ShowHeaderCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				if(m_ShowHeaderCB.isSelected()){
					m_EditableHeaderCB.setEnabled(true);
					m_HeaderHeightTF.setEnabled(true);
					resetHeader.setEnabled(true);
					m_IPE.header1.m_Visible = true;
					m_IPE.header2.m_Visible = true;
					m_IPE.header3.m_Visible = true;
					m_ShowHeader = true;
				}else{
					m_EditableHeaderCB.setEnabled(false);
					m_HeaderHeightTF.setEnabled(false);
					resetHeader.setEnabled(false);
					m_IPE.header1.m_Visible = false;
					m_IPE.header2.m_Visible = false;
					m_IPE.header3.m_Visible = false;
					m_ShowHeader = false;					
				}
				m_IPE.repaint();
			}
		});

		// The footer counterpart of the header visibility handler, acting on the three footer
		// parts.
		m_ShowFooterCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				if(m_ShowFooterCB.isSelected()){
					m_EditableFooterCB.setEnabled(true);
					m_FooterHeightTF.setEnabled(true);
					resetFooter.setEnabled(true);
					m_IPE.footer1.m_Visible = true;
					m_IPE.footer2.m_Visible = true;
					m_IPE.footer3.m_Visible = true;
					m_ShowFooter = true;
				}else{
					m_EditableFooterCB.setEnabled(false);
					m_FooterHeightTF.setEnabled(false);
					resetFooter.setEnabled(false);
					m_IPE.footer1.m_Visible = false;
					m_IPE.footer2.m_Visible = false;
					m_IPE.footer3.m_Visible = false;
					m_ShowFooter = false;
				}
				m_IPE.repaint();
			}
		});

		// Editability is pushed straight to the editor's three header parts. No repaint follows,
		// since nothing visible changes.
		m_EditableHeaderCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				if(m_EditableHeaderCB.isSelected()){
					m_IPE.header1.m_Editable = true;
					m_IPE.header2.m_Editable = true;
					m_IPE.header3.m_Editable = true;
					m_EditableHeader = true;
				}else{
					m_IPE.header1.m_Editable = false;
					m_IPE.header2.m_Editable = false;
					m_IPE.header3.m_Editable = false;
					m_EditableHeader = false;
				}
			}
		});

		// The footer counterpart, setting editability on the three footer parts.
		m_EditableFooterCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				if(m_EditableFooterCB.isSelected()){
					m_IPE.footer1.m_Editable = true;
					m_IPE.footer2.m_Editable = true;
					m_IPE.footer3.m_Editable = true;
					m_EditableFooter = true;
				}else{
					m_IPE.footer1.m_Editable = false;
					m_IPE.footer2.m_Editable = false;
					m_IPE.footer3.m_Editable = false;
					m_EditableFooter = false;
				}
			}
		});

		// Restores the editor's header and then mirrors its resulting height into the public field
		// and text box, so the dialog shows the editor's value after the reset.
		resetHeader.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				// Unchecking through setSelected fires no ActionEvent, so the editable-header
				// listener above does not run for this change.
				m_EditableHeaderCB.setSelected(false);
				m_IPE.resetHeader();
				m_IPE.repaint();
				m_HeaderHeight = m_IPE.m_HeaderHeight;
				m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
			}
		});

		resetFooter.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				m_EditableFooterCB.setSelected(false);
				m_IPE.resetFooter();
				m_IPE.repaint();
				// The height is read only after resetFooter, so it reflects the editor's restored
				// value.
				m_FooterHeight = m_IPE.m_FooterHeight;
				m_FooterHeightTF.setDoubleValue(m_FooterHeight);
			}
		});

	}

}
