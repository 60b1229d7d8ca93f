package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
	{	
	
	String[] scale_strings = new String[] { "0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0" };
	
	private RxTextField m_XField;
	private RxTextField m_YField;
	private RxTextField m_WField;
	private RxTextField m_HField;
	private RxTextField m_BorderWField;
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	
	private JTextField m_MarginLeftField;
	private JTextField m_MarginRightField;
	private JTextField m_MarginTopField;
	private JTextField m_MarginBottomField;
	private JComboBox m_OrientationCombo;
	
	private IRxApplication m_App;
	private ImgOverviewPanel2 m_OverviewPopup;
	private FontSelectorPane ofont;

	private AbstractButton m_ButtonShowOverview;
	private AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrint;
	private AbstractButton m_ButtonSavePrint;
	private AbstractButton m_ButtonCrop;
	private AbstractButton m_ButtonAddTextBox;
	private AbstractButton m_ButtonAddToothgraphics;
	private AbstractButton m_ButtonAddPage;
	private AbstractButton m_ButtonNextPage;
	private AbstractButton m_ButtonPrevPage;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_ButtonShowPages;
	private AbstractButton m_ButtonSave;
	private AbstractButton m_ButtonSelect;
	private AbstractButton m_ButtonDelete;
	private AbstractButton m_ButtonZoomIn;
	private AbstractButton m_ButtonZoomOut;
	private AbstractButton m_ButtonZoomToFit;
	private AbstractButton m_ButtonClose;
	private AbstractButton m_ButtonExport;

	protected boolean m_DICOMMode;
	boolean m_SelectPosForAll = true;	
	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int m_PageNumber;
	private ImgPrintEditorDocument m_Document;

	private JPanel m_ObjectPanel;
	private JLabel m_ObjectLabel;

	TextPositionSelection m_TextPositionPane;
	JLabel m_TextPositionLabel;
	JLabel m_NotCalibratedLabel;
	JPanel m_InnerProperties;
	LayoutObject m_Selected;
	JComboBox m_ScaleCombo;
	JCheckBox snapToEdges;
	JCheckBox snapToObjects;
	JCheckBox scaleWithBox;	

	JPanel m_PagesPanel;
	ImageList m_PageThumbnails;
	JScrollPane m_PageScroll;
	protected EditorPane editorPane;
	protected EditorPane editorPane2;
	protected EditorPane editorPane3;
	
	JSlider m_AlphaSlider;
	JLabel m_AlphaLabel;
	JPanel bgcolor;
	JPanel fgcolor;

	JTable m_ContentTable;
	JCheckBox m_SetForAll;
	JCheckBox m_ShowTextBox;
	ProgressMonitor m_ProgressMonitor;
	JScrollPane m_EditorScroll;
	ContentTablePanel m_ContentPanel;
	
		
	/**
	 * Builds the whole dialog: the grouped toolbar across the top, then a middle row of page
	 * thumbnails, the scrolling editor with the overview below it, and the properties column. It
	 * ends with pack(), so every preferred and maximum size set here feeds the first window size.
	 */
	private void createGUI()
		{
		Container contentPane = getContentPane();
		JPanel toolbar = new GradientJPanel(new Color(222,228,241), false, false);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));

		toolbar.setAlignmentX(0.0f);
		toolbar.setAlignmentY(0.0f);

		AbstractAction action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowOverview(e);
			}
		};
		m_ButtonShowOverview = XRayModule.createButton(action, ResImg.loadIcon("icon_navigator.png"), ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"), ResImg.L_OVERVIEW, true, false, ResImg.L_TB_PE_BROWSER);
		// The overview and page thumbnail toggles start selected because both panels are shown at
		// startup.
		m_ButtonShowOverview.setSelected(true);

		action = new AbstractAction(){ public void actionPerformed(ActionEvent e) { ImgPrintEditor.this.onPrintSetup(); }};
		m_ButtonPrintSetup = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print_setup.png"), ResImg.loadIcon("icon_print_setup_s.png"), ResImg.loadIcon("icon_print_setup_h.png"), 
			ResImg.L_PAGE_SETUP, false, false, ResImg.L_TB_PE_PAGE_SETUP);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				// Printing runs on its own thread so the dialog stays responsive while pages
				// render. The monitor pops up at once (0 ms) with progress 1 out of 100, so it
				// shows before the first page finishes.
				try
					{
					// The UIManager progress text is global. The old value is read first and put
					// back after the print thread starts, so other progress monitors keep their
					// own text.
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_PRINTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE+"     ", 0, 100);

					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);

					Thread printThread = new Thread(new Runnable(){public void run(){

						// The current page's thumbnail is refreshed before printing, so it
						// reflects the edits made just before the click.
						updateCurrentThumbnail();
						ImgPrintEditor.this.onPrint();

						m_ProgressMonitor.close();
						}});
					
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
					}
				catch (Throwable ex)
					{
					ex.printStackTrace(System.out);
					m_ProgressMonitor.close();
					}
				}
		};
		m_ButtonPrint = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), 
			RxText.L_PRINT, false, false, ResImg.L_TB_PE_PRINT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onCrop();
			}
		};
		m_ButtonCrop = XRayModule.createButton(action, ResImg.loadIcon("icon_print_crop.png"), ResImg.loadIcon("icon_print_crop_s.png"), ResImg.loadIcon("icon_print_crop_h.png"), ResImg.TIP_ADJUST_PRINT_CROP, true, false, ResImg.L_TB_PE_ADJUST_CROP);		
		// Crop, annotation and measurement buttons start disabled until something enables them,
		// for example a selection.
		m_ButtonCrop.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowAnno();
			}
		};
		m_ButtonShowAnnotations = XRayModule.createButton(action, ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"), ResImg.TIP_SHOW_ANNOTATIONS, true, false, ResImg.L_TB_PE_SHOW_ANNOTATIONS);		
		m_ButtonShowAnnotations.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowAnno();
			}
		};
		m_ButtonShowMeasurements = XRayModule.createButton(action, ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_SHOW_MEASUREMENTS, true, false, null);		
		m_ButtonShowMeasurements.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowPages();
			}
		};
		m_ButtonShowPages = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_show_pages.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS, true, false, ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS);		
		m_ButtonShowPages.setEnabled(true);
		
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				JPopupMenu p = new JPopupMenu();
				
				AbstractAction saveDefault = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE)
					{
					public void actionPerformed(ActionEvent e)
						{
						// DICOM mode and normal mode keep separate default templates under
						// different names, so saving one never overwrites the other.
						if (m_DICOMMode)
							ImgPrintEditor.this.onSaveLayout("Default DICOM",true);
						else ImgPrintEditor.this.onSaveLayout("Default",true);
						}
					};
				AbstractAction saveNamed = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE)
					{
					public void actionPerformed(ActionEvent e)
						{
						// Null choice values give a free-text input dialog, prefilled with the
						// current date string as a suggested name. Cancel returns null and an
						// empty entry has length 0; neither saves anything.
						String[] vals = null;
						String inputs = new String(RxTimeTools.getDateString());
						
						Object input = JOptionPane.showInputDialog(ImgPrintEditor.this, ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE, ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE, JOptionPane.QUESTION_MESSAGE, null, vals, inputs);				
						if (input != null && ((String)input).length()>0)
							ImgPrintEditor.this.onSaveLayout((String)input,true);
						
						}
					};
				
				JMenuItem i = new JMenuItem(saveDefault);
				JMenuItem n = new JMenuItem(saveNamed);
				p.add(i);
				p.addSeparator();
				p.add(n);
				if (e.getSource() instanceof Component)
					p.show((Component) e.getSource(),16, 16);
				}
		};
		m_ButtonSave = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), ResImg.loadIcon("i_print_editor_save_h.png"), ResImg.TIP_PRINT_EDITOR_SAVE, false, false, ResImg.L_TB_PE_SAVE_TEMPLATE);
		m_ButtonSave.setEnabled(true);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowTemplates(false, (Component) e.getSource());
			}
		};
		m_ButtonSelect = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_select.png"), ResImg.loadIcon("i_print_editor_select_s.png"), ResImg.loadIcon("i_print_editor_select_h.png"), ResImg.TIP_PRINT_EDITOR_SELECT, false, false, ResImg.L_TB_PE_SELECT_TEMPLATE);
		m_ButtonSelect.setEnabled(true);
		
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowTemplates(true, (Component) e.getSource());
			}
		};
		m_ButtonDelete = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_delete.png"), ResImg.loadIcon("i_print_editor_delete_s.png"), ResImg.loadIcon("i_print_editor_delete_h.png"), ResImg.TIP_PRINT_EDITOR_DELETE, false, false, ResImg.L_TB_PE_DELETE_TEMPLATE);
		m_ButtonDelete.setEnabled(true);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomIn(e);
			}
		};
		m_ButtonZoomIn = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_in.png"), ResImg.loadIcon("i_zoom_in_s.png"), ResImg.loadIcon("i_zoom_in_h.png"), ResImg.L_ZOOM_IN, false, false, ResImg.L_TB_PE_ZOOM_IN);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomOut(e);
			}
		};
		m_ButtonZoomOut = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_out.png"), ResImg.loadIcon("i_zoom_out_s.png"), ResImg.loadIcon("i_zoom_out_h.png"), ResImg.L_ZOOM_OUT, false, false, ResImg.L_TB_PE_ZOOM_OUT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomToFit(e);
			}
		};
		m_ButtonZoomToFit = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_to_fit.png"), ResImg.loadIcon("i_zoom_to_fit_s.png"), ResImg.loadIcon("i_zoom_to_fit_h.png"), ResImg.L_ZOOM_TO_FIT, false, false, ResImg.L_TB_PE_ZOOM_FIT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddTextBox((Component) e.getSource());
			}
		};
		m_ButtonAddTextBox = XRayModule.createButton(action, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX, false, false, ResImg.L_TB_PE_ADD_TEXT_BOX);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddToothgraphics((Component)e.getSource());
			}
		};
		m_ButtonAddToothgraphics = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.L_ADD_MOUTH_GRAPHICS, false, false, ResImg.L_ODONTOGRAM);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddNewPage((Component) e.getSource());
			}
		};
		m_ButtonAddPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_add_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE, false, false, ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onNextPage();
			}
		};
		m_ButtonNextPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_next_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_NEXT_PAGE, false, false, ResImg.L_PRINT_EDITOR_NEXT_PAGE);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onPrevPage();
			}
		};
		m_ButtonPrevPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_prev_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_PREV_PAGE, false, false, ResImg.L_PRINT_EDITOR_PREV_PAGE);

		action = new AbstractAction()
			{
			public void actionPerformed(ActionEvent e)
				{
				// Same pattern as printing: a background thread does the export, and the shared
				// progress text is swapped only for this monitor and then restored.
				try
					{
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_EXPORTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE+"     ", 0, 100);
					Thread printThread = new Thread(new Runnable(){public void run(){
						ImgPrintEditor.this.onExport();
						m_ProgressMonitor.close();
						}});
					
					
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
					}
				catch (Throwable ex)
					{
					ex.printStackTrace(System.out);
					m_ProgressMonitor.close();
					}
				}
			};

		m_ButtonExport = XRayModule.createButton(
				action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg.T_EXPORT_IMAGES, false, false,
				ResImg.L_TB_PE_EXPORT);
										
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onSavePrint(e);
			}
		};
		m_ButtonSavePrint = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save_print.png"), ResImg.loadIcon("i_print_editor_save_print_s.png"), ResImg.loadIcon("i_print_editor_save_print_h.png"), ResImg.TIP_PRINT_EDITOR_SAVE_PRINT, false, false, ResImg.L_PRINT_EDITOR_SAVE_PRINT);

		m_ButtonClose = new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
		m_ButtonClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
				{
				ImgPrintEditor.this.onOK();
				}});
		m_ButtonClose.setAlignmentX(0.0f);
		m_ButtonClose.setAlignmentY(0.0f);

		RomexisToolBar.registerMainToolBar(toolbar, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
		//::: first pane :://
		LinkedList<AbstractButton> buts = new LinkedList<AbstractButton>();
			
		buts.add(m_ButtonPrint);
		buts.add(m_ButtonPrintSetup);			
		buts.add(m_ButtonExport);
		buts.add(m_ButtonSavePrint);										
	
		m_ButtonPrint.setEnabled(true);
		m_ButtonPrintSetup.setEnabled(true);
		m_ButtonExport.setEnabled(true);
		m_ButtonSavePrint.setEnabled(true);
		
		JPanel ftb = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G1, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S1);
		toolbar.add(ftb);
		//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));

		//::: second pane :://
		buts = new LinkedList<AbstractButton>();

		buts.add(m_ButtonShowOverview);
		buts.add(m_ButtonAddTextBox);
		// The tooth graphics button joins the toolbar only when feature 25 is licensed. Otherwise
		// it is never added to any toolbar group.
		boolean radiologyLicensed = m_App.isModuleOrFeatureLicensed(25);
		if(radiologyLicensed){
			buts.add(m_ButtonAddToothgraphics);
			m_ButtonAddToothgraphics.setEnabled(true);
		}
		buts.add(m_ButtonAddPage);
		
		m_ButtonShowOverview.setEnabled(true);
		m_ButtonAddTextBox.setEnabled(true);
		m_ButtonAddPage.setEnabled(true);
		
		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G2, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S2));

	//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));

	//::: page navigation pane :://
		buts = new LinkedList<AbstractButton>();
			
		buts.add(m_ButtonPrevPage);
		buts.add(m_ButtonNextPage);
		m_ButtonPrevPage.setEnabled(true);
		m_ButtonNextPage.setEnabled(true);

		// The page group starts labelled as page 1 of 1. Page changes are expected to update this
		// text.
		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_PRINT_EDITOR_PAGE + " 1/1", buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6));
		//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));
			
	//::: third pane :://
		buts = new LinkedList<AbstractButton>();

		buts.add(m_ButtonShowPages);
		buts.add(m_ButtonCrop);
		buts.add(m_ButtonShowAnnotations);

		m_ButtonShowPages.setSelected(true);

		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G3, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S3));
	
	//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));
	
	//::: fourth pane :://
			buts = new LinkedList<AbstractButton>();

			buts.add(m_ButtonSave);
			buts.add(m_ButtonSelect);
			buts.add(m_ButtonDelete);
			
			toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G4, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S4));

	//::: toolbar spacer
			toolbar.add(Box.createHorizontalStrut(4));
	//::: fifth pane :://
			buts = new LinkedList<AbstractButton>();

			buts.add(m_ButtonZoomIn);
			buts.add(m_ButtonZoomOut);
			buts.add(m_ButtonZoomToFit);

			m_ButtonZoomIn.setEnabled(true);
			m_ButtonZoomOut.setEnabled(true);
			m_ButtonZoomToFit.setEnabled(true);
						
			toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G5, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S5));

	//::: toolbar spacer
	toolbar.add(Box.createHorizontalGlue());

		toolbar.add(m_ButtonClose);

		
		toolbar.setBackground(LAFConstants.BACKGROUND);
		
		m_XField = new RxTextField(3,5);
		m_YField = new RxTextField(3,5);
		m_WField = new RxTextField(3,5);
		m_HField = new RxTextField(3,5);
		m_BorderWField = new RxTextField(3,5);
		m_BorderHField = new RxTextField(3,5);
		m_BorderRField = new RxTextField(3,5);
		
		// Each numeric field accepts at most 8 characters.
		m_XField.setMaxLength(8);
		m_YField.setMaxLength(8);
		m_WField.setMaxLength(8);
		m_HField.setMaxLength(8);
		m_BorderWField.setMaxLength(8);
		m_BorderHField.setMaxLength(8);
		m_BorderRField.setMaxLength(8);
		
		//:::: panel that appears when an object is selected :::::
		m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectPanel.setAlignmentX(0.5f);
		{// ### OBJECT PROPERTIES
			JPanel oi0 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			oi0.setAlignmentX(0.5f);
			oi0.setOpaque(false);
			// ##### Position and size panel
			JPanel oi1 = new JPanel();
			oi1.setAlignmentX(0.5f);
			oi1.setAlignmentY(0.0f);
			oi1.setLayout(new GridLayout(2,2,0,2));
			oi1.setOpaque(false);
			//
			JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi11.setAlignmentX(1.f); oi11.setOpaque(false); oi11.add(Box.createHorizontalGlue());oi11.add(new JLabel("X: ")); oi11.add(m_XField);  oi11.add(new IncrementPanel(m_XField, 1.0));
			JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi12.setAlignmentX(1.f);oi12.setOpaque(false); oi12.add(Box.createHorizontalGlue());oi12.add(new JLabel("Y: ")); oi12.add(m_YField);  oi12.add(new IncrementPanel(m_YField, 1.0));
			JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi13.setAlignmentX(1.f);oi13.setOpaque(false); oi13.add(Box.createHorizontalGlue());oi13.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT +": ")); oi13.add(m_WField);  oi13.add(new IncrementPanel(m_WField, 1.0));
			JPanel oi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi14.setAlignmentX(1.f);oi14.setOpaque(false);oi14.add(Box.createHorizontalGlue());oi14.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": ")); oi14.add(m_HField);  oi14.add(new IncrementPanel(m_HField, 1.0));
			oi1.add(oi11); oi1.add(oi12); oi1.add(oi13); oi1.add(oi14);
			// Both the position grid and the border grid use this size. The width is twice one
			// labelled cell and the height is two field rows plus 3. Example: cell width 90 and
			// field height 20 give 180 x 43. The extra 3 covers the 2 px vertical gap of the 2x2
			// GridLayout plus one pixel.
			Dimension whxyd = new Dimension(oi13.getPreferredSize().width*2,m_XField.getPreferredSize().height*2+3);
			oi1.setPreferredSize(whxyd);
			oi1.setMaximumSize(whxyd);
			// ##### Scale
			{
			JPanel oi2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				oi2.setAlignmentX(0.5f);oi2.setOpaque(false);oi2.add(new JLabel(RxText.L_SCALE + ": "));
			
			m_ScaleCombo = new JComboBox(scale_strings);
			// All scale entries (0.5 to 5.0 in steps of 0.5) show without scrolling, because the
			// row count equals the array length.
			m_ScaleCombo.setMaximumRowCount(scale_strings.length);
	
			// Actions and listeners are attached here, after m_ScaleCombo exists and before its
			// size is fixed. Anything they wire up can therefore reach the combo.
			addActions();
			addActionListeners();
			// The combo gets double its minimum width because it is editable and must fit typed
			// values as well as the listed ones.
			Dimension cd = m_ScaleCombo.getMinimumSize();
			cd.width*=2;
			m_ScaleCombo.setPreferredSize(cd);
			m_ScaleCombo.setMaximumSize(cd);
			m_ScaleCombo.setEditable(true);
			oi2.add(m_ScaleCombo);
			oi0.add(oi2);		
			}
			JPanel oi3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);oi3.setAlignmentX(0.5f);oi3.setOpaque(false);
			snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
			snapToEdges.setSelected(true);
			// Each snap checkbox writes its state into the selected object only. With nothing
			// selected a toggle changes just the checkbox. The next selection is expected to load
			// its own value back.
			snapToEdges.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent ae)
					{
					if (m_Selected != null)
						{
						if (snapToEdges.isSelected())
							m_Selected.m_SnapToEdges = (true);
						else m_Selected.m_SnapToEdges = (false);
						}
					}});
	        snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
	        snapToObjects.addActionListener(new ActionListener(){
	        	public void actionPerformed(ActionEvent ae){
           			if(m_Selected != null){
		            	if(snapToObjects.isSelected()){
		            		m_Selected.m_SnapToObjects = true;
		            	}else{
		            		m_Selected.m_SnapToObjects = false;
		            	}
	           		}
	        	}
	        });
	        // The listener is attached before setSelected(true). Setting selection
	        // programmatically fires no action event, so this only sets the initial checkbox
	        // state.
	        snapToObjects.setSelected(true);
	        scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
	        scaleWithBox.addActionListener(new ActionListener(){
		        public void actionPerformed(ActionEvent ae){
		        	if(m_Selected != null){
		            	if(scaleWithBox.isSelected()){
		            		m_Selected.m_ScaleWithBox = true;
		            	}else{
		            		m_Selected.m_ScaleWithBox = false;
		            	}
		           	}
		        }
		    });
		    scaleWithBox.setSelected(true);
			oi3.add(snapToEdges);
	        oi3.add(snapToObjects);
	        oi3.add(scaleWithBox);
			

			oi0.add(Box.createVerticalStrut(8));
			JLabel posSizeLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
			posSizeLabel.setAlignmentX(0.5f);			posSizeLabel.setAlignmentY(0.0f);			posSizeLabel.setHorizontalAlignment(SwingUtilities.CENTER);
			oi0.add(posSizeLabel);			
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(oi1);
			
			// ##### BORDER
			oi0.add(Box.createVerticalStrut(8));
			JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
			borderLabel.setAlignmentX(0.5f);			borderLabel.setAlignmentY(0.0f);			borderLabel.setHorizontalAlignment(SwingUtilities.CENTER);
			JPanel bi0 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			bi0.setAlignmentX(0.5f);
			bi0.setOpaque(false);
			bgcolor = new JPanel();
			bgcolor.setSize(new Dimension(40, 40));
			
			bgcolor.setBackground(Color.BLACK);			
			bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));			
			bi0.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT+" "));
			bi0.add(bgcolor);
			// Clicking a colour swatch opens a quick chooser seeded with the selected object's
			// current border colour. The result is stored on the object, mirrored on the swatch,
			// and the editor repaints.
			bgcolor.addMouseListener(new MouseAdapter()
				{
				public void mousePressed(MouseEvent me)
					{
					Color c = new QuickColorChooser(ImgPrintEditor.this, bgcolor, m_Selected.m_BorderFill, true).getColor();
					m_Selected.m_BorderFill = c;
					bgcolor.setBackground(c);
					editorPane.repaint();
					
					}
				});
			bi0.add(Box.createHorizontalStrut(4));
			fgcolor = new JPanel();
			fgcolor.setSize(new Dimension(40, 40));
			
			fgcolor.setBackground(Color.GRAY);
			fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));			
			bi0.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT + " "));
			bi0.add(fgcolor);
			fgcolor.addMouseListener(new MouseAdapter()
				{
				public void mousePressed(MouseEvent me)
					{
					Color c = new QuickColorChooser(ImgPrintEditor.this, fgcolor, m_Selected.m_BorderEdge, true).getColor();
					m_Selected.m_BorderEdge = c;
					fgcolor.setBackground(c);
					editorPane.repaint();
					}
				});

			JPanel boi1 = new JPanel();
			boi1.setAlignmentX(0.5f);
			boi1.setAlignmentY(0.0f);
			boi1.setLayout(new GridLayout(2,2,0,2));
			boi1.setOpaque(false);
			//
			JPanel boi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi11.setAlignmentX(1.f); boi11.setOpaque(false); boi11.add(Box.createHorizontalGlue());boi11.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": ")); boi11.add(m_BorderWField);  boi11.add(new IncrementPanel(m_BorderWField, 1.0));
			JPanel boi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi12.setAlignmentX(1.f); boi12.setOpaque(false); boi12.add(Box.createHorizontalGlue());boi12.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": ")); boi12.add(m_BorderHField);  boi12.add(new IncrementPanel(m_BorderHField, 1.0));
			JPanel boi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi13.setAlignmentX(1.f); boi13.setOpaque(false); boi13.add(Box.createHorizontalGlue());
			boi13.add(bi0);
			JPanel boi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi14.setAlignmentX(1.f);boi14.setOpaque(false); boi14.add(Box.createHorizontalGlue());boi14.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": ")); boi14.add(m_BorderRField);  boi14.add(new IncrementPanel(m_BorderRField, 1.0));
			boi1.add(boi11); boi1.add(boi12); boi1.add(boi13); boi1.add(boi14);
			boi1.setPreferredSize(whxyd);
			boi1.setMaximumSize(whxyd);
			// The border label takes the grids' width but keeps its own text height, so it centres
			// over the same column as the fields below it.
			Dimension borderLabelD = new Dimension(whxyd);
			borderLabelD.height = borderLabel.getPreferredSize().height;
			borderLabel.setMinimumSize(borderLabelD);
			borderLabel.setPreferredSize(borderLabelD);
			borderLabel.setMaximumSize(borderLabelD);
			
			oi0.add(borderLabel);
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(boi1);
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(oi3);

			
			m_ObjectPanel.add(Box.createHorizontalStrut(16));
			m_ObjectPanel.add(oi0);
			m_ObjectPanel.add(Box.createHorizontalStrut(32));
			m_ObjectPanel.setOpaque(false);
		}{// ### PAGE PROPERTIES

		
		m_MarginLeftField = new RxTextField(4,5);
		m_MarginRightField = new RxTextField(4,5);
		m_MarginTopField = new RxTextField(4,5);
		m_MarginBottomField = new RxTextField(4,5);
		String[] orientations = new String[] { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox(orientations);
		}
		
		
		add(toolbar);


		// The properties column is fixed to the object panel's preferred width, taken here after
		// the object panel is fully built. Moving this line earlier would size the column too
		// narrow.
		Dimension d = m_ObjectPanel.getPreferredSize();
		
		
		{// ### MIDDLE PANEL ####
		JPanel middlePane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel propertiesPane = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);{

		JPanel rightPageProperties = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);{
		m_ObjectLabel = new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
		m_ObjectLabel.setVisible(true);
		JPanel tposPane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tposPane.setAlignmentX(0.5f);
		tposPane.setOpaque(false);
		m_TextPositionPane = new TextPositionSelection();
		m_TextPositionPane.setAlignmentX(0.5f);m_TextPositionPane.setAlignmentY(0.0f);		
		tposPane.add(Box.createHorizontalGlue()); tposPane.add(m_TextPositionPane); tposPane.add(Box.createHorizontalGlue());
 		propertiesPane.add(getLabelPanel(m_ObjectLabel));
 		propertiesPane.add(Box.createVerticalStrut(4));
 		m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);m_InnerProperties.setAlignmentX(0.5f); m_InnerProperties.setOpaque(false);
 		m_NotCalibratedLabel = new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED); m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD)); m_NotCalibratedLabel.setForeground(Color.WHITE); m_NotCalibratedLabel.setVisible(false);m_NotCalibratedLabel.setAlignmentX(0.5f);m_NotCalibratedLabel.setAlignmentY(0.0f);    		 		
		JLabel ol = new JLabel(RxText.L_SCALE);ol.setAlignmentX(0.5f);ol.setAlignmentY(0.0f);
    	m_InnerProperties.add(m_NotCalibratedLabel);		
 		m_InnerProperties.add(m_ObjectPanel);
 		m_InnerProperties.add(Box.createVerticalStrut(4));

 		m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);m_TextPositionLabel.setAlignmentX(0.5f);m_TextPositionLabel.setAlignmentY(0.0f);    		

    	JLabel tbl = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
    	m_InnerProperties.add(getLabelPanel(tbl));
		m_InnerProperties.add(Box.createVerticalStrut(4));
		
		
 		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX)
			{
			public void actionPerformed(ActionEvent e)
				{
				// The show-text-box flag is written straight to the selected object and then
				// repainted, so the editor shows the change at once.
				m_Selected.m_ShowTextBox = m_ShowTextBox.isSelected();
				editorPane.repaint();
				}};
 		m_ShowTextBox = new JCheckBox(action);
 		m_ShowTextBox.setAlignmentX(0.5f);
 		m_ShowTextBox.setAlignmentY(0.0f);
 		m_ShowTextBox.setSelected(true);
 		m_InnerProperties.add(m_ShowTextBox);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		 		
 		m_InnerProperties.add(m_TextPositionLabel);
 		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(tposPane);m_InnerProperties.add(Box.createVerticalStrut(4));
 		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS)
			{
			public void actionPerformed(ActionEvent e)
				{
				// When set, a position chosen in the text position pane applies to all fields
				// rather than only the selected content row. It starts true to match the checkbox.
				m_SelectPosForAll = m_SetForAll.isSelected();
				}};
 		m_SetForAll = new JCheckBox(action);
 		m_SetForAll.setAlignmentX(0.5f);
 		m_SetForAll.setAlignmentY(0.0f);
 		m_SetForAll.setSelected(true);
 		m_InnerProperties.add(m_SetForAll);
		
		m_InnerProperties.add(Box.createVerticalStrut(4));
		JLabel tl = new JLabel(ResImg.L_PRINT_EDITOR_FONT);tl.setAlignmentX(0.5f);tl.setAlignmentY(0.0f);
		JPanel fontChoosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ofont = new FontSelectorPane(this, null, null, null);
        ofont.registerChangeListener(this);
        fontChoosePanel.setAlignmentX(0.5f);
        fontChoosePanel.add(ofont);
        fontChoosePanel.setBackground(LAFConstants.BACKGROUND);
    	fontChoosePanel.setOpaque(false);
		m_InnerProperties.add(tl  );
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(fontChoosePanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		
		JLabel al = new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);   al.setAlignmentX(0.5f);al.setAlignmentY(0.0f);

		// text box opacity slider
		JPanel transparencyPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		transparencyPanel.setOpaque(false);
		transparencyPanel.setAlignmentX(0.5f);
		// The slider runs 0..100 and maps to an alpha of 0.0..1.0 on the selected object. Example:
		// 50 becomes 0.5.
		m_AlphaSlider = new JSlider(JSlider.HORIZONTAL,0, 100, 50);			
		m_AlphaSlider.setOpaque(false);
		m_AlphaLabel = new JLabel("100%");
		transparencyPanel.add(m_AlphaSlider);
		transparencyPanel.add(Box.createHorizontalStrut(4));
		transparencyPanel.add(m_AlphaLabel);
		// The label is sized while it reads "100%", the widest text it shows. Shorter values such
		// as "5%" then do not shift the slider.
		Dimension ald = new Dimension(m_AlphaLabel.getPreferredSize());
		m_AlphaLabel.setMinimumSize(ald);
		m_AlphaLabel.setPreferredSize(ald);
		m_AlphaLabel.setMaximumSize(ald);
		// A width of 9999 lets the slider take all the space left between the 16 px side insets
		// and the percentage label.
		Dimension trd = new Dimension(9999, m_AlphaSlider.getPreferredSize().height);
		
		m_AlphaSlider.setPreferredSize(trd);
		m_AlphaSlider.setMaximumSize(trd);
		
		transparencyPanel.setPreferredSize(trd);
		transparencyPanel.setMaximumSize(trd);
		transparencyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
		
		
		
		m_AlphaSlider.addChangeListener(new ChangeListener(){
			
			public void stateChanged(ChangeEvent e){
				int val = m_AlphaSlider.getValue();
				m_AlphaLabel.setText(val + "%");
				// With no selection the label still updates, but nothing is stored or repainted.
				if(m_Selected != null){
					m_Selected.m_TextBoxAlpha = val/100.0;
					editorPane.repaint();
				}
			}
		});
		
		
		m_InnerProperties.add(al);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(transparencyPanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));

		JLabel cl = new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS); cl.setAlignmentX(0.5f); cl.setAlignmentY(0.0f);
		m_ContentPanel = new ContentTablePanel();
		m_ContentPanel.setAlignmentX(0.5f);
		m_ContentPanel.setOpaque(false);
		m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
		m_ContentTable = m_ContentPanel.getTable();		
			m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
				public void valueChanged(ListSelectionEvent e)
					{
					int row = m_ContentTable.getSelectedRow();
					// The selected row indexes m_TextBoxPos. The bounds check skips rows with no
					// stored position and a cleared selection, which gives -1.
					if (row >= 0 && row < m_Selected.m_TextBoxPos.length)
						m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[row]);
					}});
		
		m_InnerProperties.add(cl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_ContentPanel);
		m_InnerProperties.add(Box.createVerticalGlue());		
				
 		propertiesPane.add(m_InnerProperties);				
 		
 		// Item properties stay hidden until an object is selected. m_ObjectLabel above them stays
 		// visible to show what is selected.
 		m_InnerProperties.setVisible(false);

		}

			propertiesPane.setBackground(LAFConstants.BACKGROUND);
			propertiesPane.setMinimumSize(d);
			// A height of 9999 lets BoxLayout stretch the column vertically while its width stays
			// locked to the object panel.
			propertiesPane.setPreferredSize(new Dimension(d.width,9999));
			propertiesPane.setMaximumSize(new Dimension(d.width,9999));
			propertiesPane.add(Box.createVerticalGlue());
			Border inner = new RoundedBorder(10,2.0f,new Color( 90,117,188 ));
			Border outer = BorderFactory.createEmptyBorder(0,5,0,5);
			propertiesPane.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		}
		editorPane = new EditorPane();
		editorPane2 = new EditorPane();
		editorPane3 = new EditorPane();
		
		editorPane.setLayout(new BoxLayout(editorPane,BoxLayout.X_AXIS));
		editorPane.setAlignmentX(0.0f);
		editorPane.setAlignmentY(0.0f);
		editorPane.setBackground(Color.WHITE);		
		editorPane.setPreferredSize(new Dimension(500,200));
		editorPane.setMaximumSize(new Dimension(9999,9999));		
		editorPane.add(new JLabel(" "));
		editorPane.add(Box.createHorizontalGlue());

		JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_EditorScroll = new JScrollPane(editorPane);
		right.add(m_EditorScroll);
		
		// The overview sits under the editor scroll pane in the same column, so showing it takes
		// height from the editor rather than width.
		right.add(m_OverviewPopup);
		
		// Scrolling moves 10 px per arrow step and 100 px per page step in both directions.
		m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);  
		m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
		m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);  
		m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);  
				
	
		m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The pages column is as wide as the first toolbar group plus 4 px, but never under 200
		// px.
		int pw = ftb.getPreferredSize().width+4;
		if (pw < 200)
			pw = 200;
		m_PagesPanel.setMinimumSize(new Dimension(pw, 400));
		m_PagesPanel.setPreferredSize(new Dimension(pw,400));
		m_PagesPanel.setMaximumSize(new Dimension(pw,9999));
		m_PagesPanel.setOpaque(false);
		
		Border innerp = new RoundedBorder(10,2.0f,new Color( 90,117,188 ));
		Border outerp = BorderFactory.createEmptyBorder(0,2,0,5);
		m_PagesPanel.setBorder(BorderFactory.createCompoundBorder(outerp, innerp));
		m_PagesPanel.setOpaque(false);
		JPanel innerpages = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerpages.setOpaque(false);
		m_PagesPanel.add(innerpages);
		innerpages.add(getLabelPanel(new JLabel(ResImg.L_PRINT_EDITOR_PAGES)));

		m_PageThumbnails = new ImageList();
		m_PageThumbnails.setBackground(Color.DARK_GRAY);		
		// Registration with the tooltip manager is needed for the list to show per-thumbnail
		// tooltips.
		ToolTipManager.sharedInstance().registerComponent(m_PageThumbnails);
		m_PageScroll = new JScrollPane(m_PageThumbnails);
		m_PagesPanel.addComponentListener(
				new ComponentAdapter()
				{
				@Override
				public void componentShown(ComponentEvent ce)
					{
					// The thumbnail cell width depends on the panel's real width, which is known
					// only after layout. The update is therefore deferred with invokeLater both
					// when the panel is shown and once at startup. Cells are the panel width minus
					// 50. Example: a 200 px panel gives 150 x 100 cells.
					SwingUtilities.invokeLater(new Runnable(){public void run()
						{
						m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50, 100);
						m_PagesPanel.invalidate();
						m_PagesPanel.validate();
						m_PagesPanel.revalidate();
						}});
					}
				});
		SwingUtilities.invokeLater(new Runnable(){public void run()
			{
			m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50, 100);
			m_PagesPanel.invalidate();
			m_PagesPanel.validate();
			m_PagesPanel.revalidate();
			}});
		class ImageListMouseAdapter extends MouseAdapter
			{
			private ImageList m_List;
			public ImageListMouseAdapter(ImageList list)
				{
				m_List = list;
				}
			public void mousePressed(MouseEvent e)
				{
				// The popup trigger comes on press on some platforms and on release on others.
				// Both handlers route to mouseReleased so the menu appears either way.
				if (e.isPopupTrigger())
					mouseReleased(e);
				}
			public void mouseReleased(MouseEvent e)
				{
				if (e.isPopupTrigger())
					{
					final int index = m_List.locationToIndex(e.getPoint());
					// A page can be removed only when the list holds more than one page. The
					// editor therefore never ends up with no page to show or index into.
					if (index >= 0 && m_List.getModel().getSize() > 1)
						{
						JPopupMenu del = new JPopupMenu();
						// Removes the page and its layout at the same index. m_Pages and m_Layouts
						// are parallel lists, so both must always be removed together or later
						// pages get the wrong layout.
						JMenuItem delmi = new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT)
							{
							public void actionPerformed(ActionEvent ae)
								{
								int i = JOptionPane.showConfirmDialog(m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE, ResImg.L_PRINT_EDITOR_REMOVE_PAGE + " " + (index+1), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (i != JOptionPane.YES_OPTION)
									return;
								m_Pages.remove(index);
								m_Layouts.remove(index);
								// Only when the page being shown is the one removed does the view
								// move. It goes to the previous page, or stays at index 0 when the
								// first page went. Example: removing index 2 while viewing index 2
								// shows index 1. Removing index 0 while viewing it shows the page
								// that moved up into index 0.
								if (index == m_PageNumber)
									{
									if (m_PageNumber == 0)
										changePage(0);
									else changePage(m_PageNumber-1);
									}
								setThumbnails(m_Document);
								}
							});
						del.add(delmi);
						del.show(m_List, e.getX(), e.getY());
						}
					// The popup click is consumed and returns early, so a right click never also
					// changes the page through the single-click branch below.
					e.consume();
					return;
					}
				// A single click turns the clicked thumbnail's position in the image list into a
				// page index. The list order must therefore match m_Pages order.
				if (e.getClickCount() < 2)
					{
					Object image = m_List.getSelectedImage();
					m_List.clearSelection();
					if (image != null && image instanceof CDecodedImage)
						{
						((CDecodedImage)image).setSelected(true);
						int index = m_List.getCDImages().indexOf(image);
						System.out.println("ImgPrintEditor:Image List Mouse Listener:changing page:"+index);
						changePage(index);
						}
					m_List.repaint();
					}
				}
			}
		m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));
		m_PageScroll.setBorder(null);
		// Horizontal scrolling is off because the cell width follows the panel width.
		m_PageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		innerpages.add(m_PageScroll);
		
		
		middlePane.add(m_PagesPanel);
		middlePane.add(right);

		// The column order is fixed: pages on the left, the editor in the centre, properties on
		// the right.
		middlePane.add(propertiesPane);
		middlePane.setPreferredSize(new Dimension(9999,9999));
		middlePane.setMaximumSize(new Dimension(9999,9999));
		middlePane.setOpaque(false);
		add(middlePane);
		}
		contentPane.setBackground(LAFConstants.BACKGROUND);
		pack();

		}
	
	}
