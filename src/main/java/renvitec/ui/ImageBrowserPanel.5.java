package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

import solmetra.types.CUser;

public class ImageBrowserPanel extends JPanel {

	Rectangle[][] imagerects = new Rectangle[5][];

	Thread scrollerthread;

	int currentcat = -1;

	int currentedit = -1;
	int currenteditcat = -1;

	int m_PopX;
	int m_PopY;
	public int m_ManPopX;
	public int m_ManPopY;

	String[] catnames = catnames1;

	boolean closeOnDoubleClick = false;
	boolean showProperties = true;
	boolean intramode = false;

	Point storedPosition = null;

	JScrollPane m_ImagePanelScroll;

	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;

	RxDialog m_PropertiesDialog;
	JLabel m_PropertiesLabel;

	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;

	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;
	

	boolean cardir = false;
	volatile boolean paintDone = true;
	int curCarouselImage = 0;
	int prevCarouselImage = 0;
	double jello = 0;

	private void doubleClickImageStack(ArrayList<Object> stack, int current, CDecodedImage cdimage) {
		if (current >= 0 && current < stack.size())
			m_ImgOverviewListener.imageDblClicked(stack.get(current));
		else
			m_ImgOverviewListener.imageDblClicked(cdimage);
	}

	public void onDoubleClick() {
		if (closeOnDoubleClick == true) {
			storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
			if (m_CarouselScrollBar != null)
				m_CarouselScrollBar.setVisible(false);
			m_ImgOverviewListener.showOverview(false);
		}

	}

	/**
	 * Creates a minimum-priority thread whose only job is to post the update back onto the event
	 * dispatch thread.
	 */
	private void setPropertiesWindow(final int sel, final int cat) {
		Thread setter = new Thread(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setPropertiesWindow(sel, cat, true);
					}
				});
			}
		});
		setter.setPriority(Thread.MIN_PRIORITY);
		setter.start();
	}

	/**
	 * Builds an HTML summary of image sel in category cat and shows it in the non-modal properties
	 * dialog. Returns silently when sel is past the end of that category's list.
	 */
	private void setPropertiesWindow(int sel, int cat, boolean threaded) {
		ArrayList<CDecodedImage>[] pics = this.getPics();
		if (sel >= pics[cat].size())
			return;

		CDecodedImage cdi = pics[cat].get(sel);

		// The person shown as capturer falls back from the operator ID to integer attribute 23,
		// then to the last updater, whenever the value is below 1.
		int capturer = cdi.getImageInfo().getOperatorID();
		if (capturer < 1) {
			capturer = cdi.getCImage().getIntAttrib(23);
			if (capturer < 1)
				capturer = cdi.getImageInfo().getUpdatedBy();
		}
		int highdate = cdi.getCImage().getUpdatedDate();
		int hightime = cdi.getCImage().getUpdatedTime();
		int upper = cdi.getCImage().getUpdatedBy();
		String tip = "<html><body><table>";

		// Indexed by the image source code; a code outside 0..8 throws
		// ArrayIndexOutOfBoundsException.
		String[] sources = { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace", "Ceph Module" };

		tip += "<tr><td>" + catnames[cat] + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + sources[cdi.getImageInfo().getImageSource()];

		tip += "</table><table>";

		tip += "<tr><th><div style=\"text-align:left\">";
		String imagedate = RxTimeTools.formatDate(cdi.getImageInfo().getImageDate());
		String imagetime = RxTimeTools.formatTime(cdi.getImageInfo().getImageTime());
		tip += ResBase.L_EXPOSURE_DATE + "<td>" + imagedate + "<td>" + imagetime + "<td>" + getPersonName(capturer);

		String updatedate = RxTimeTools.formatDate(highdate);
		String updatetime = RxTimeTools.formatTime(hightime);
		// The last-updated row is omitted when the update date is 0.
		if (highdate != 0)
			tip += "<tr><th><div style=\"text-align:left\">" + ResImg.L_BROWSER_LAST_UPDATED + "<td>" + updatedate + "<td>" + updatetime + "<td>" + getPersonName(upper);

		tip += "</table><br><table><tr>";
		tip += "<td><b>" + ResBase.L_FILE_INFO + "<td>     <td><b>" + ResBase.L_XRAY_PARAMETERS + "<td>     ";

		String[] labels1 = new String[] { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT };
		String[] values1 = new String[labels1.length];
		values1[0] = "" + cdi.getImageInfo().getPixelSize();
		if (cdi.getCImage().isThumbnail()) {
			values1[1] = "" + cdi.getImageInfo().getBitDepth();
			values1[2] = "-";
			values1[3] = "-";
		} else {
			values1[1] = "" + cdi.getBitsPerPixel();
			values1[2] = "" + cdi.getWidth();
			values1[3] = "" + cdi.getHeight();
		}
		values1[4] = "" + cdi.getImageInfo().getImageFormat();

		String[] labels2 = new String[] { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP };
		String[] values2 = ImgPropertiesDlg.getXRayParms(cdi.getCImage());

		for (int j = 0; j < 5; j++) {
			tip += "<tr><td>" + labels1[j] + "<td>" + values1[j] + "<td>" + labels2[j] + "<td>" + values2[j];
		}

		tip += "</table></body></html>";

		// Clears the tooltip and shows nothing when the selected image's rectangle lies entirely
		// above the visible viewport.
		if (imagerects != null && imagerects[cat] != null && sel < imagerects[cat].length && m_ImagePanelScroll.getViewport().getViewPosition().y > imagerects[cat][sel].y + imagerects[cat][sel].height) {
			setToolTipText(null);
			return;
		}

		// A throwaway tooltip is used only to measure the rendered height of the HTML, so the
		// popup can be placed that far plus 40 px above the view.
		JToolTip jt = new JToolTip();
		jt.setTipText(tip);
		Dimension ts = jt.getPreferredSize();

		final int yoff = -ts.height - 40;

		setToolTipText(tip);
		m_PopX = m_ImagePanelScroll.getViewport().getViewPosition().x;
		m_PopY = m_ImagePanelScroll.getViewport().getViewPosition().y + yoff;

		Point pop = new Point(m_PopX, m_PopY);
		SwingUtilities.convertPointToScreen(pop, this); 
		Point fp = m_App.getMainFrame().getLocationOnScreen();
		// If the popup would start above the main frame, it is pushed down by the overshoot plus
		// 80 px.
		if (pop.y < fp.y) {
			int diff = (fp.y - pop.y);
			m_PopY += diff + 40 + 12 + 28;
			pop.y += diff + 40 + 12 + 28;
		}

		setToolTipText(null);

		if (showProperties == true) {
			boolean firstset = false;
			// The dialog is created once and then reused. Later calls only replace the text and
			// icon, and the dialog only grows and never shrinks.
			if (m_PropertiesDialog == null) {
				firstset = true;
				m_PropertiesDialog = new RxDialog(m_App.getMainFrame(), ResBase.L_IMAGE_PROPERTIES, false, false, true) {
					@Override
					protected int getHelpCode() {
						return 520;
					}

					@Override
					public void onOK() {
						m_PopX = getLocationOnScreen().x;
						m_PopY = getLocationOnScreen().y;

						// The position is kept in m_ManPopX/m_ManPopY so a reopened dialog appears
						// where the user left it.
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;

						dispose();
					}

					@Override
					public void onCancel() {
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						// Cancel also turns off further automatic property display.
						showProperties = false;
						dispose();
					}
				};
				m_PropertiesDialog.setResizable(false);
				m_PropertiesDialog.setFocusable(false);
				m_PropertiesDialog.setFocusableWindowState(false);
				m_PropertiesLabel = new JLabel(tip);
				m_PropertiesLabel.setOpaque(false);
				m_PropertiesLabel.setForeground(Color.WHITE);
				m_PropertiesLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				m_PropertiesDialog.m_OutermostPanel.add(m_PropertiesLabel);
				ImageIcon ii = getIconImage(cdi);
				m_PropertiesLabel.setIcon(ii);
				m_PropertiesLabel.setVerticalTextPosition(SwingConstants.TOP);
				m_PropertiesLabel.setIconTextGap(8);

				m_PropertiesDialog.setSize(new Dimension(m_PropertiesLabel.getPreferredSize().width + 20, m_PropertiesLabel.getPreferredSize().height + m_PropertiesDialog.m_TitlePanel.getPreferredSize().height
						+ 2));
				// close the dialog once this panel is removed or its hierarchy changes
				addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent he) {
						if (m_PropertiesDialog != null) {
							m_ManPopX = m_PropertiesDialog.getLocation().x;
							m_ManPopY = m_PropertiesDialog.getLocation().y;

							m_PropertiesDialog.dispose();
							m_PropertiesDialog = null;
						}
						// The listener removes itself after the first hierarchy change; a new one
						// is added only when the dialog is next created.
						removeHierarchyListener(this);
					}

				});
			} else {
				m_PropertiesLabel.setText(tip);
				ImageIcon ii = getIconImage(cdi);
				m_PropertiesLabel.setIcon(ii);

				Dimension req = new Dimension(m_PropertiesLabel.getPreferredSize().width + 20, m_PropertiesLabel.getPreferredSize().height + m_PropertiesDialog.m_TitlePanel.getPreferredSize().height + 2);
				Dimension cur = m_PropertiesDialog.getSize();
				if (req.width > cur.width || req.height > cur.height)
					m_PropertiesDialog.setSize(req);
			}
			if (firstset == true) {
				// (0,0) means no stored position, so the computed popup point is used instead.
				if (m_ManPopX == 0 && m_ManPopY == 0)
					m_PropertiesDialog.setLocation(pop.x, pop.y - 40);
				else
					m_PropertiesDialog.setLocation(m_ManPopX, m_ManPopY);
			}
			if (m_PropertiesDialog.isVisible() == false)
				m_PropertiesDialog.setVisible(true);
		}
	}

	int interruptcounter = 0;
	volatile boolean interrupting = false;

	/**
	 * Ignored while a previous scroller is being interrupted, and when the current category has no
	 * image rectangles yet.
	 */
	private void startScrollerThread(int r) {
		if (imagerects[currentcat] == null) {
			return;
		}
		if (interrupting == true)
			return;
		int prevCand = curCarouselImage;
		int curCand = curCarouselImage;
		if (r > 0) {
			curCand++;
			cardir = true;
		} else {
			curCand--;
			cardir = false;
		}

		// The candidate index is clamped to the valid range, so scrolling past either end is a
		// no-op once prevCand equals curCand.
		if (curCand < 0)
			curCand = 0;

		if (curCand > imagerects[currentcat].length - 1)
			curCand = imagerects[currentcat].length - 1;

		if (prevCand == curCand)
			return;

		// A running animation is left alone for the first five steps; on the sixth step it is
		// interrupted and joined, so fast wheel input skips ahead without starting a new thread
		// for every notch.
		if (scrollerthread != null && scrollerthread.isAlive() == true) {
			interruptcounter++;
			if (interruptcounter <= 5)
				return;

			interrupting = true;
			try {
				scrollerthread.interrupt();
				scrollerthread.join();
			} catch (Throwable ex) {
			}
		}

		interruptcounter = 0;
		prevCarouselImage = prevCand;
		curCarouselImage = curCand;

		currentedit = curCarouselImage;
		currenteditcat = currentcat;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setPropertiesWindow(curCarouselImage, currentcat);

			}
		});

		// The offset starts at -0.95 when moving forward and +0.95 when moving back, and the
		// scroller thread eases it toward zero.
		if (prevCarouselImage < curCarouselImage)
			jello = -0.95;
		else
			jello = 0.95;

		// eases the carousel offset back to zero, repainting every 20 ms
		scrollerthread = new Thread(new Runnable() {
			public void run() {
				try {

					while (true) {
						// The step is 0.075 while the offset is farther than 0.1 from zero and
						// 0.025 after that. From -0.95 that gives 12 coarse steps to -0.05, then 2
						// fine steps to zero, about 14 frames of 20 ms.
						if (prevCarouselImage < curCarouselImage) {
							if (jello < -0.1)
								jello += 0.075;
							else
								jello += 0.025;
							if (jello >= 0) {
								jello = 0.0;
								repaint();
								scrollerthread = null;
								return;
							}
						} else {
							if (jello > 0.1)
								jello -= 0.075;
							else
								jello -= 0.025;
							if (jello <= 0) {
								jello = 0.0;
								repaint();
								scrollerthread = null;
								return;
							}
						}
						// A repaint is requested only after the previous paint has set paintDone
						// again, so repaint requests do not pile up faster than painting finishes.
						if (paintDone == true) {
							repaint();

							paintDone = false;
						}
						// An interrupt during sleep ends the animation early, leaving jello at its
						// last nonzero value.
						try {
							Thread.sleep(20);
						} catch (Exception ex) {
							return;
						}

					}
				} catch (Throwable e) {
					return;
				}
			}
		});
		repaint();
		scrollerthread.start();
		interrupting = false;
	}

	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
	private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

	/**
	 * Returns a 61x65 rounded-corner thumbnail icon, cached by image ID. The cache is rebuilt when
	 * the source image's hashCode differs from the value stored with it.
	 */
	private ImageIcon getIconImage(CDecodedImage cdi) {
		ImageIcon ii = m_ImageIconCache.get(cdi.getImageID());

		if (ii != null) {
			Integer hash = m_ImageIconHashCache.get(cdi.getImageID());

			// Uses the thumbnail when one exists, otherwise the display image; this must match the
			// choice below so the hash comparison refers to the same image.
			BufferedImage bib = cdi.getImageThumbnail();
			if (bib == null)
				bib = cdi.getDisplayImage(true);

			if (hash.equals(bib.hashCode()))
				return ii;
		}

		BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.translate(0, 4);
		BufferedImage bi = cdi.getImageThumbnail();
		if (bi == null)
			bi = cdi.getDisplayImage(true);

		int pw = bi.getWidth();
		int ph = bi.getHeight();
		int sxoff = 0;
		int syoff = 0;
		int sw = pw;
		int sh = ph;

		// crop the centered square of the source image
		if (pw <= ph) {
			sxoff = 0;
			sh = pw;
			syoff = (ph - pw) / 2;
		} else {
			syoff = 0;
			sw = ph;
			sxoff = (pw - ph) / 2;
		}

		// Trims a 4 px margin from each edge of the square and scales it into a 50x50 area at
		// (5,5), inside the rounded frame.
		g2.drawImage(bi, 5, 5, 5 + 50, 5 + 50, sxoff + 4, syoff + 4, sxoff + sw - 4, syoff + sh - 4, null);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(3.0f));
		g2.drawRoundRect(3, 3, 54, 54, 20, 20);

		g2.setStroke(new BasicStroke(3.0f));
		final GradientPaint gp = new GradientPaint(2f, 0f, new Color(255, 255, 255, 64), 2f, 40f, new Color(128, 128, 128, 64));
		Paint oldp = g2.getPaint();
		g2.setPaint(gp);
		g2.drawRoundRect(4, 4, 52, 52, 16, 16);
		g2.setPaint(oldp);
		g2.dispose();

		ii = new ImageIcon(image);
		m_ImageIconCache.put(new Integer(cdi.getImageID()), ii);
		m_ImageIconHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
		return ii;

	}

	/**
	 * The category index used elsewhere depends on intramode: three intra subcategories, or five
	 * modalities in this order. catnames and imagerects are indexed the same way.
	 */
	public ArrayList<CDecodedImage>[] getPics() {

		ArrayList<CDecodedImage>[] pics = null;

		if (intramode == true) {
			pics = new ArrayList[] { intraOtherImages, intraPeriapicalImages,  intraBitewingImages  };
		} else
			pics = new ArrayList[] { panImages, cbctImages, cephImages, photoImages, intraImages };

		return pics;
	}

	/**
	 * Returns "" for 0, and the numeric ID as text when no user in the list matches.
	 */
	public String getPersonName(int personid) {
		if (personid == 0)
			return "";
		for (CUser user : m_App.getUserList(false)) {
			if (user.getPersonID() == personid) {
				return user.getName();
			}
		}
		return personid + "";
	}

	@Override
	public Point getToolTipLocation(MouseEvent me) {
		Point tp = new Point(m_PopX, m_PopY);
		return tp;
	}

	Dimension largesize = null;
	private volatile boolean inSetMode = false;

	JScrollBar m_CarouselScrollBar;
	JScrollBar oldcsb;

	BufferedImage[] bfr;
	BufferedImage scrb;

}
