package torrotor.panoramic;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;

/**
 * The save-as-2D and print dialog of the 3D views: the view adds its visible panel groups, the
 * user picks the groups and the options (colour, large image, one image per group, large fonts,
 * as shown, set as default), and the images are then painted by a ViewSaver. The statics paint
 * one panel for printing and name the snapshot type of a view.
 */
public class ViewSaveDlg extends RxDialog {

	protected ViewSaver m_Saver;
	protected boolean m_ColorAllowed;
	protected boolean m_SurfaceScan;

	protected ArrayList<JCheckBox> m_GroupCBs = new ArrayList<JCheckBox>();
	protected JCheckBox m_ColorCB;
	protected JCheckBox m_LargeImageCB;
	protected JCheckBox m_SingleImageCB;
	protected JCheckBox m_LargeFontsCB;
	protected JCheckBox m_AsShownCB;
	protected JCheckBox m_SetAsDefaultCB;

	/**
	 * @param print printing rather than saving
	 * @param color whether colour images may be chosen
	 * @param surfaceScan snapshot of the surface scan view, which has renderings only
	 */
	public ViewSaveDlg(JFrame owner, boolean print, boolean color, boolean surfaceScan) {
		super(owner, print ? ResImg.L_DICOM_PRINT : ResImg3D.L_SAVE_2D, true, true);
		m_Saver = new ViewSaver(print);
		m_ColorAllowed = color;
		m_SurfaceScan = surfaceScan;
		m_ColorCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE);
		m_LargeImageCB = new JCheckBox(ResImg3D.L_LARGE_IMAGE);
		m_SingleImageCB = new JCheckBox(ResImg3D.L_SINGLE_IMAGE);
		m_LargeFontsCB = new JCheckBox(ResImg3D.L_LARGE_FONTS);
		m_AsShownCB = new JCheckBox(ResImg3D.L_PRINT_AS_SHOWN);
		m_SetAsDefaultCB = new JCheckBox(ResImg3D.L_SET_AS_DEFAULT);
	}

	public void setActionController(ActionController controller) {
		m_Saver.setActionController(controller);
	}

	public void setDataParameters(double pixelSize_mm, int dataSize) {
		m_Saver.setDataParameters(pixelSize_mm, dataSize);
	}

	public void setDefaultOptions(boolean colorImage, boolean largeImage, boolean singleImage,
			boolean largeFonts, boolean printAsShown) {
		// Colour is never preselected when colour images are not allowed.
		m_ColorCB.setSelected(colorImage && m_ColorAllowed);
		m_LargeImageCB.setSelected(largeImage);
		m_SingleImageCB.setSelected(singleImage);
		m_LargeFontsCB.setSelected(largeFonts);
		m_AsShownCB.setSelected(printAsShown);
	}

	public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean selected, boolean hasBottom,
			boolean hasRendering, boolean scaledRendering) {
		int before = m_Saver.m_Groups.size();
		m_Saver.addPanelGroup(panels, rows, selected, hasBottom, hasRendering, scaledRendering);
		// The saver may decline a group. A checkbox is added only when the group list grew, so
		// m_GroupCBs stays index-aligned with m_Saver.m_Groups, which onOK relies on.
		if (m_Saver.m_Groups.size() == before)
			return;
		// Rendering groups are type 13 whatever their module key. Otherwise panels[0] must exist,
		// since its key names the group.
		int type = hasRendering ? 13 : getPanelType(panels[0].getModuleKey());
		JCheckBox cb = new JCheckBox(getPanelLabel(type));
		cb.setSelected(selected);
		m_GroupCBs.add(cb);
	}

	/** Builds the dialog from the groups and options set so far. */
	public void setupDialog() {
		Container contentPane = getContentPane();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel groups = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groups.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_IMAGES));
		for (JCheckBox cb : m_GroupCBs)
			groups.add(cb);
		panel.add(groups);
		JPanel options = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		options.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OPTIONS));
		m_ColorCB.setEnabled(m_ColorAllowed);
		options.add(m_ColorCB);
		options.add(m_LargeImageCB);
		options.add(m_SingleImageCB);
		// a surface scan snapshot is a rendering: it has no measurements and no view scale
		if (!m_SurfaceScan) {
			options.add(m_LargeFontsCB);
			options.add(m_AsShownCB);
		}
		options.add(m_SetAsDefaultCB);
		panel.add(options);
		contentPane.add(panel);
		addOkCancelPanel();
		pack();
	}

	@Override
	protected void onOK() {
		// This relies on the one-to-one order kept by addPanelGroup.
		for (int i = 0; i < m_GroupCBs.size(); i++)
			m_Saver.m_Groups.get(i).m_Selected = m_GroupCBs.get(i).isSelected();
		// The set-as-default choice is not handed to the saver; callers read it through
		// setAsDefault().
		m_Saver.setDefaultOptions(colorImage(), largeImage(), singleImage(), largeFonts(), printAsShown());
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	public Vector<BufferedImage> getPrintableImages(ProgressMonitor pm) {
		return m_Saver.getPrintableImages(pm);
	}

	public Object[][] getPrintablePanelInfos() {
		return m_Saver.getPrintablePanelInfos();
	}

	public boolean colorImage() {
		return m_ColorCB.isSelected();
	}

	public boolean largeImage() {
		return m_LargeImageCB.isSelected();
	}

	public boolean singleImage() {
		return m_SingleImageCB.isSelected();
	}

	public boolean largeFonts() {
		return m_LargeFontsCB.isSelected();
	}

	public boolean printAsShown() {
		return m_AsShownCB.isSelected();
	}

	public boolean setAsDefault() {
		return m_SetAsDefaultCB.isSelected();
	}

	/**
	 * The snapshot type (image attribute 190) of a view's module key: explorer coronal 1, sagittal
	 * 2, axial 3; panoramic sagittal 4, axial 5, panoramic 6; implant axial 7, panoramic 8,
	 * sectional 9; TMJ axial 10, right 11, left 12; rendering 13; 0 for anything else.
	 */
	public static int getPanelType(String moduleKey) {
		// A switch on a null String throws, so null is mapped to 0 first.
		if (moduleKey == null)
			return 0;
		switch (moduleKey) {
			case "Y": return 1;
			case "X": return 2;
			case "Z": return 3;
			case "PS": return 4;
			case "PA": return 5;
			case "PP": return 6;
			case "CA": return 7;
			case "CP": return 8;
			// Both keys count as implant sectional.
			case "CC": case "C": return 9;
			case "TA": return 10;
			case "PAR": case "CR": return 11;
			case "PAL": case "CL": return 12;
			// Both keys count as rendering.
			case "R": case "S": return 13;
		}
		return 0;
	}

	protected static String getPanelLabel(int type) {
		switch (type) {
			case 1: return ResImg3D.L_CORONAL;
			case 2: case 4: return ResImg3D.L_SAGITTAL;
			case 3: case 5: case 7: case 10: return ResImg3D.L_AXIAL;
			case 6: case 8: return ResImg3D.L_PANORAMIC;
			case 9: case 11: case 12: return ResImg3D.L_CROSS_SECTION;
			case 13: return ResImg3D.L_3D;
		}
		return ResImg3D.L_IMAGE;
	}

	/**
	 * Paints one panel at (x, y) for printing: its image (the 16-bit one for a grey image) scaled by
	 * scale, doubled for the large-image option, and, unless the panel is printed as shown (whose
	 * image already holds them), its cursors, scales and accessories. Fills the empty entries of
	 * info: [0] type, [1] distance, [2] thickness, [3] to [6] orientation labels and vectors, [7]
	 * view scale and [8] incoherent-scale flag, as far as info is long.
	 */
	public static void paintPanelImage(IPrintablePanel panel, boolean shortImage, boolean colorImage,
			int x, int y, double scale, double mmUnit, Graphics2D g, boolean scaleOption, boolean wysiwygOption,
			boolean largeFonts, double pixelSize, boolean[] hideList, Object[] info) {
		double drawScale = scaleOption ? 2 * scale : scale;
		// When no mm unit is given, it is derived from the pixel size: a 0.2 mm pixel gives 5, or
		// 10 with the large-image option.
		if (mmUnit <= 0 && pixelSize > 0)
			mmUnit = (scaleOption ? 2 : 1) / pixelSize;
		BufferedImage img = shortImage ? panel.getImage16(wysiwygOption) : panel.getImage(wysiwygOption);
		// Adding 0.5 rounds the positive sizes to the nearest pixel.
		int w = (int) (img.getWidth() * drawScale + 0.5);
		int h = (int) (img.getHeight() * drawScale + 0.5);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, x, y, w, h, null);
		if (!wysiwygOption) {
			Font font = g.getFont();
			g.setFont(font.deriveFont(Font.BOLD, largeFonts ? 18f : 12f));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The static print scale is set before the cursors are painted and is left set
			// afterwards.
			SlicePanel.m_PrintScale = drawScale;
			panel.paintCursors(g, drawScale, x, y, true, colorImage, hideList);
			panel.paintScaleX(g, 0, x, y + h, w, drawScale, colorImage, mmUnit, true);
			panel.paintScaleY(g, 0, x, y, h, drawScale, colorImage, mmUnit, true);
			panel.paintAccessories(g, x, y, true, colorImage);
			// Only the font is restored; the rendering hints set here stay on g.
			g.setFont(font);
		}
		if (info == null)
			return;
		// Entries the caller already filled are kept.
		if (info.length > 0 && info[0] == null)
			info[0] = getPanelType(panel.getModuleKey());
		if (info.length > 1 && info[1] == null)
			info[1] = panel.getDistance();
		if (info.length > 2 && info[2] == null)
			info[2] = panel.getThickness();
		Object[] o = panel.getOrientationInfo();
		// Entries 3 to 6 need a length above 6 and are overwritten even if already set. o[2] and
		// o[3] scale, and may flip, the width and height vectors.
		if (info.length > 6 && o != null && o.length > 3 && o[0] instanceof CubeOrientation) {
			CubeOrientation orient = (CubeOrientation) o[0];
			Vector3d row = new Vector3d(orient.getWidthVec(o[1]));
			row.scale(((Number) o[2]).doubleValue());
			Vector3d col = new Vector3d(orient.getHeightVec(o[1]));
			col.scale(((Number) o[3]).doubleValue());
			info[3] = getAxisLabel(row);
			info[4] = getAxisLabel(col);
			info[5] = row.x + ";" + row.y + ";" + row.z;
			info[6] = col.x + ";" + col.y + ";" + col.z;
		}
		if (info.length > 7 && info[7] == null)
			info[7] = wysiwygOption ? panel.getScale() : 1.0;
		if (info.length > 8 && info[8] == null)
			info[8] = Boolean.FALSE;
	}

	/** The patient direction of a volume axis: x towards L, y towards P, z towards F. */
	protected static String getAxisLabel(Vector3d v) {
		// The largest component decides, with ties going to x and then to y: (0.3, -0.9, 0.1)
		// gives A.
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return v.x >= 0 ? "L" : "R";
		if (ay >= az)
			return v.y >= 0 ? "P" : "A";
		return v.z >= 0 ? "F" : "H";
	}
}
