package renvitec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import sellemex.types.CDecodedImage;

@SuppressWarnings({ "ForLoopReplaceableByForEach", "UnusedDeclaration" })
final public class ImgPrintEditor extends RxDialog implements IImgOverviewListener,
		IFontChangeListener,
		IPrintImage

{
	private RxTextField m_XField;
	private RxTextField m_YField;
	private RxTextField m_WField;
	private RxTextField m_HField;
	private RxTextField m_BorderWField;
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int m_PageNumber;
	LayoutObject m_Selected;
	JComboBox m_ScaleCombo;
	JPanel m_PagesPanel;
	ImageList m_PageThumbnails;
	JScrollPane m_PageScroll;
	protected EditorPane editorPane;
	protected EditorPane editorPane3;
	AbstractAction posact;
	AbstractAction m_BorderAction;
	Thread updateWaiter;
	LinkedList<LayoutObject> lastlist;
	volatile boolean waitingToUpdateFlag = false;



	private void onNextPage() {
		int pageno = m_PageNumber;
		// Stays on the last page instead of wrapping around, but it still calls changePage to
		// refresh the view.
		if (pageno < m_Pages.size() - 1) pageno++;
		changePage(pageno);
	}

	private void onPrevPage() {
		int pageno = m_PageNumber;
		if (pageno > 0) pageno--;
		changePage(pageno);
	}

	private void changePage(int pageno) {
		// A pending delayed update or an unsaved layout edit is flushed into the thumbnail of the
		// page being left. This must happen before m_PageNumber changes, or the wrong page
		// thumbnail is refreshed.
		if (waitingToUpdateFlag || checkForLayoutChanges()) {
			try {
				// updateWaiter may be null when only checkForLayoutChanges() triggered this, and
				// the empty catch absorbs that.
				updateWaiter.interrupt();
			} catch (Exception ex) {

			}
			waitingToUpdateFlag = false;
			updateWaiter = null;
			updateCurrentThumbnail();
		}
		m_PageNumber = pageno;
		m_Layout = m_Layouts.get(m_PageNumber);
		// Deep clones of the new page's objects serve as the baseline that later change detection
		// compares against. Sharing references would hide edits.
		lastlist = new LinkedList<LayoutObject>();
		for (LayoutObject lo : m_Layout)
			lastlist.add((LayoutObject) lo.clone());
		m_Selected = null;
		editorPane.setSelected();
		editorPane.repaint();
		RomexisToolBar.setSubToolBarTitle(
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
				ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
		m_PageThumbnails.clearSelection();
		((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
		m_PagesPanel.invalidate();
		m_PagesPanel.revalidate();
		m_PagesPanel.validate();
		m_PagesPanel.repaint();
		m_PageThumbnails.repaint();
		scrollCurrentPageToView();
	}

	private void scrollCurrentPageToView()
	{
		// This is deferred to the event queue so the list cell bounds reflect the layout that was
		// just revalidated.
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						Rectangle pageBounds = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
						if (m_PageScroll.getVerticalScrollBar() != null) {
							Rectangle vr = m_PageScroll.getViewport().getViewRect();
							// The list scrolls only when the thumbnail is not fully visible, and
							// it brings the top of the cell to the top of the view.
							if (!vr.contains(pageBounds))
								m_PageScroll.getVerticalScrollBar().setValue(pageBounds.y);
						}
					}
				}
		);
	}

	private void removeActionListeners() {
		m_ScaleCombo.removeActionListener(posact);
		m_XField.removeActionListener(posact);
		m_YField.removeActionListener(posact);
		m_WField.removeActionListener(posact);
		m_HField.removeActionListener(posact);
		m_BorderRField.removeActionListener(m_BorderAction);
		m_BorderWField.removeActionListener(m_BorderAction);
		m_BorderHField.removeActionListener(m_BorderAction);
	}

	private void addActionListeners() {
		m_ScaleCombo.addActionListener(posact);
		m_XField.addActionListener(posact);
		m_YField.addActionListener(posact);
		m_WField.addActionListener(posact);
		m_HField.addActionListener(posact);
		m_BorderRField.addActionListener(m_BorderAction);
		m_BorderWField.addActionListener(m_BorderAction);
		m_BorderHField.addActionListener(m_BorderAction);
	}

	private void addActions() {
		posact = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_Selected != null) {
					Double scale = null;
					Double x = null;
					Double y = null;
					Double w = null;
					Double h = null;
					DecimalFormat df = new DecimalFormat("0.00");
					try {
						scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
					} catch (NumberFormatException ex) {
						// This is a fallback for locale-formatted entries that Double.parseDouble
						// rejects. If both parses fail, scale stays null and the current scale is
						// kept.
						try {
							scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
						} catch (Exception exx) {

						}
					}
					x = m_XField.getDoubleValue();
					y = m_YField.getDoubleValue();
					w = m_WField.getDoubleValue();
					h = m_HField.getDoubleValue();
					if (scale != null || x != null || y != null) {
						if (w != null) {
							// a changed width (compared at display precision) rescales the object
							double curw = m_Selected.m_Width;
							String rw = df.format(curw);
							// The current width is rounded through the same "0.00" format the
							// field shows. An unchanged field then compares equal, and only a real
							// edit takes this branch.
							Double rcurw = null;
							try {
								rcurw = df.parse(rw).doubleValue();
							} catch (ParseException ex1) {

							}
							// A width change takes precedence over a height change. The handler
							// returns after applying it, so the scale, X and Y entered in the same
							// event are ignored.
							if (rcurw != null && w.doubleValue() != rcurw.doubleValue()) {
								if (m_Selected.m_CropRec == null) {
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Width = w;
								}
								else {
									// Width is turned into a scale by dividing by the crop width
									// in millimetres (crop pixels times pixel size). For example,
									// a 500 px crop at 0.1 mm/px is 50 mm, so a 100 mm width gives
									// scale 2.0. A crop of zero width or zero pixel size would
									// divide by zero.
									double scale2 = w / (((double) m_Selected.m_CropRec.getWidth())
											* (double) m_Selected.m_PixelSize_mm);
									// Scale is clamped to the range 0.1 to 50.0. Width and height
									// are then recomputed from the clamped scale, so the shown
									// width can differ from what was typed.
									if (scale2 < 0.1)
										scale2 = 0.1;
									if (scale2 > 50.0)
										scale2 = 50.0;
									m_Selected.m_Scale = scale2;
									m_Selected.m_Width = scale2
											* ((double) m_Selected.m_CropRec.getWidth())
											* ((double) m_Selected.m_PixelSize_mm);
									m_Selected.m_Height = scale2
											* ((double) m_Selected.m_CropRec.getHeight())
											* ((double) m_Selected.m_PixelSize_mm);
								}
								// Listeners are detached before the fields are rewritten so that
								// setText and setSelectedItem do not fire posact again and recurse
								// into this handler.
								removeActionListeners();
								m_WField.setText(df.format(m_Selected.m_Width));
								m_HField.setText(df.format(m_Selected.m_Height));
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
							// The height is checked only when the width field parsed to a value,
							// because this block sits inside the w != null test.
							double curh = m_Selected.m_Height;
							String rh = df.format(curh);
							Double rcurh = null;
							try {
								rcurh = df.parse(rh).doubleValue();
							} catch (ParseException ex1) {

							}
							if (h != null && rcurh != null && h.doubleValue() != rcurh.doubleValue()) {
								if (m_Selected.m_CropRec == null) {
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Height = h;
								}
								else {
									double scale2 = h / (((double) m_Selected.m_CropRec.getHeight())
											* (double) m_Selected.m_PixelSize_mm);
									if (scale2 < 0.1)
										scale2 = 0.1;
									if (scale2 > 50.0)
										scale2 = 50.0;
									m_Selected.m_Scale = scale2;
									m_Selected.m_Width = scale2
											* ((double) m_Selected.m_CropRec.getWidth())
											* ((double) m_Selected.m_PixelSize_mm);
									m_Selected.m_Height = scale2
											* ((double) m_Selected.m_CropRec.getHeight())
											* ((double) m_Selected.m_PixelSize_mm);
								}
								removeActionListeners();
								m_WField.setDoubleValue(m_Selected.m_Width);
								m_HField.setDoubleValue(m_Selected.m_Height);
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
						}
						if (scale != null)
							m_Selected.m_Scale = scale;
						if (x != null)
							m_Selected.m_X = x;
						if (y != null)
							m_Selected.m_Y = y;
						// With a crop rectangle, size always follows scale. Without one, the scale
						// is forced back to 1.0 and the width and height are left as they are.
						if (m_Selected.m_CropRec != null) {
							m_Selected.m_Width = m_Selected.m_Scale
									* ((double) m_Selected.m_CropRec.getWidth())
									* ((double) m_Selected.m_PixelSize_mm);
							m_Selected.m_Height = m_Selected.m_Scale
									* ((double) m_Selected.m_CropRec.getHeight())
									* ((double) m_Selected.m_PixelSize_mm);
						}
						else
							m_Selected.m_Scale = 1.0;
						// The position is checked against the whole page layout after X, Y and
						// size are set, and the fields are then refreshed from the result it may
						// have adjusted.
						m_Selected.checkPosition(m_Layout);
						removeActionListeners();
						m_XField.setDoubleValue(m_Selected.m_X);
						m_YField.setDoubleValue(m_Selected.m_Y);
						m_WField.setDoubleValue(m_Selected.m_Width);
						m_HField.setDoubleValue(m_Selected.m_Height);
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
		m_BorderAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_Selected != null) {
					Double r = m_BorderRField.getDoubleValue();
					Double w = m_BorderWField.getDoubleValue();
					Double h = m_BorderHField.getDoubleValue();
					if (r != null || w != null || h != null) {
						// Negative border values are ignored, and the field is reset to the
						// previous value below.
						if (r != null && r >= 0)
							m_Selected.m_BorderRadius = r;
						if (w != null && w >= 0)
							m_Selected.m_BorderWidth = w;
						if (h != null && h >= 0)
							m_Selected.m_BorderHeight = h;
						removeActionListeners();
						m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
						m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
						m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
	}

	public static JPanel getLabelPanel(JLabel tools) {
		JPanel p = PanelFactory.createEmptyPanel(0);
		p.setAlignmentX(0.5f);
		Color dbc = new Color(90, 117, 188);
		tools.setHorizontalTextPosition(SwingConstants.CENTER);
		tools.setBackground(dbc);
		p.setBackground(dbc);
		tools.setForeground(Color.WHITE);
		tools.setFont(tools.getFont().deriveFont(Font.BOLD));
		p.add(Box.createHorizontalGlue());
		p.add(tools);
		p.add(Box.createHorizontalGlue());
		p.setPreferredSize(new Dimension(100, p.getPreferredSize().height));
		return p;
	}

	BufferedImage m_DICOMPrintBufferedImage;
	CDecodedImage m_DICOMPrintCDImage;


	// Page numbers are zero-based. This paints the requested page into the one shared buffer and
	// returns the same image object on every call, so a caller must use the result before asking
	// for another page.
	public CDecodedImage getPrintImage(int pageno) {
		System.out.println("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
		Graphics g = m_DICOMPrintBufferedImage.createGraphics();
		// m_Layout and m_PageNumber are temporarily pointed at the printed page for painting, then
		// restored to the page being edited.
		m_Layout = m_Layouts.get(pageno);
		int oldpn = m_PageNumber;
		m_PageNumber = pageno;
		// The printing flag is set only around paintInner, so editorPane3 draws in its print mode
		// just for this call.
		editorPane3.m_Printing = true;
		editorPane3.paintInner(g);
		editorPane3.m_Printing = false;
		g.dispose();
		m_PageNumber = oldpn;
		m_Layout = m_Layouts.get(m_PageNumber);
		return m_DICOMPrintCDImage;
	}

	public int getNumberOfPages() {
		return m_Layouts.size();
	}


}
