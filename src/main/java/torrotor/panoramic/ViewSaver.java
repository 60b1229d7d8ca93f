package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import sellemex.tools.ImageTools;

import torrotor.ui.IPrintablePanel;

/**
 * Turns the visible panels of a 3D view into 2D images for saving or printing, with the stored
 * options and no dialog (quickshot). Panels come in groups, one group a grid of panels; with the
 * single-image option each group gives one image, otherwise each panel gives its own. Beside the
 * images it gives one info entry per image: [0] snapshot type, [1] slice distance, [2] thickness,
 * [3] to [6] row and column orientation label and vector, [7] view scale, [8] incoherent-scale flag.
 */
public class ViewSaver {

	/** One group of panels as the view shows it. */
	protected static class PanelGroup {
		IPrintablePanel[] m_Panels;
		int m_Rows;
		boolean m_Selected;
		boolean m_HasRendering;
		boolean m_ScaledRendering;
	}

	protected boolean m_Print;
	protected ActionController m_Controller;
	protected double m_PixelSize_mm = 0;
	protected int m_DataSize = 0;

	protected boolean m_ColorOption;
	public boolean m_ScaleOption;
	protected boolean m_SingleOption;
	protected boolean m_LargeFontsOption;
	protected boolean m_AsShownOption;

	/** The view scale of the printed panels (as shown), or 1. */
	public double m_Scale = 1.0;
	protected boolean m_IncoherentScale = false;

	protected ArrayList<PanelGroup> m_Groups = new ArrayList<PanelGroup>();
	protected Object[][] m_PanelInfos = new Object[0][];

	public ViewSaver(boolean print) {
		m_Print = print;
	}

	public void setActionController(ActionController controller) {
		m_Controller = controller;
	}

	/** Voxel size in mm and the volume's width in voxels (the width a scaled rendering gets). */
	public void setDataParameters(double pixelSize_mm, int dataSize) {
		m_PixelSize_mm = pixelSize_mm;
		m_DataSize = dataSize;
	}

	public void setDefaultOptions(boolean colorImage, boolean largeImage, boolean singleImage,
			boolean largeFonts, boolean printAsShown) {
		m_ColorOption = colorImage;
		m_ScaleOption = largeImage;
		m_SingleOption = singleImage;
		m_LargeFontsOption = largeFonts;
		m_AsShownOption = printAsShown;
	}

	/**
	 * @param panels the visible panels, row by row
	 * @param rows grid rows of the group
	 * @param selected whether the group is printed (preselected in the dialog)
	 * @param hasBottom the group is a panoramic strip; its panels paint their own bottom scale
	 * @param hasRendering the group is a 3D rendering: no cursors or scales
	 * @param scaledRendering the rendering is scaled to the width of the volume
	 */
	public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean selected, boolean hasBottom,
			boolean hasRendering, boolean scaledRendering) {
		// A null or empty panel list adds no group.
		if (panels == null || panels.length == 0)
			return;
		PanelGroup group = new PanelGroup();
		group.m_Panels = panels;
		// Rows are at least 1, so the column count in paintGroup never divides by zero.
		group.m_Rows = Math.max(1, rows);
		group.m_Selected = selected;
		group.m_HasRendering = hasRendering;
		group.m_ScaledRendering = scaledRendering;
		m_Groups.add(group);
	}

	public Vector<BufferedImage> getPrintableImages() {
		return getPrintableImages(null);
	}

	/** Paints the images of all selected groups; the monitor, when given, follows the groups. */
	public Vector<BufferedImage> getPrintableImages(ProgressMonitor pm) {
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		ArrayList<Object[]> infos = new ArrayList<Object[]>();
		// The incoherent-scale flag is worked out afresh on every call.
		m_IncoherentScale = false;
		boolean first = true;
		int done = 0;
		for (PanelGroup group : m_Groups) {
			if (!group.m_Selected)
				continue;
			// Single option: one image and one info entry per group. Otherwise there is one of
			// each per panel, drawn as a one-row grid.
			if (m_SingleOption) {
				Object[] info = new Object[9];
				images.add(paintGroup(group, group.m_Panels, group.m_Rows, info));
				infos.add(info);
			} else {
				for (IPrintablePanel panel : group.m_Panels) {
					Object[] info = new Object[9];
					images.add(paintGroup(group, new IPrintablePanel[] { panel }, 1, info));
					infos.add(info);
				}
			}
			// Renderings take no part in the scale check. The first other panel sets m_Scale, and
			// any later panel off by more than 1e-6 marks the scales incoherent.
			for (IPrintablePanel panel : group.m_Panels) {
				if (group.m_HasRendering)
					continue;
				double scale = m_AsShownOption ? panel.getScale() : 1.0;
				if (first)
					m_Scale = scale;
				else if (Math.abs(scale - m_Scale) > 1e-6)
					m_IncoherentScale = true;
				first = false;
			}
			if (pm != null)
				pm.setProgress(10 + (++done * 80) / m_Groups.size());
		}
		// The infos keep the order of the images, one entry per image.
		m_PanelInfos = infos.toArray(new Object[infos.size()][]);
		return images;
	}

	public Object[][] getPrintablePanelInfos() {
		return m_PanelInfos;
	}

	/** Whether the printed panels are shown at different scales, so no one pixel size fits all. */
	public boolean hasIncoherentScale() {
		return m_IncoherentScale;
	}

	/** Paints the panels as a grid of rows into one image and fills its info. */
	protected BufferedImage paintGroup(PanelGroup group, IPrintablePanel[] panels, int rows, Object[] info) {
		// Without the colour option the image is grayscale and the panels are read with
		// getImage16. Renderings are always read with getImage.
		boolean shortImage = !m_ColorOption;
		double scale = 1.0;
		// A scaled rendering is stretched so the first panel's width becomes the volume width. For
		// example, a 400 pixel image of a 800 voxel volume gives scale 2.
		if (group.m_HasRendering && group.m_ScaledRendering && m_DataSize > 0) {
			BufferedImage shown = panels[0].getImage(m_AsShownOption);
			scale = (double) m_DataSize / shown.getWidth();
		}
		// Pixels per mm, doubled for the large option; 0 when the pixel size is unknown. For
		// example, 0.25 mm gives 4, or 8 when large.
		double mmUnit = m_PixelSize_mm > 0 ? (m_ScaleOption ? 2 / m_PixelSize_mm : 1 / m_PixelSize_mm) : 0;
		// Columns round up, so 5 panels in 2 rows give 3 columns.
		int cols = (panels.length + rows - 1) / rows;
		int factor = m_ScaleOption ? 2 : 1;
		int cellW = 0, cellH = 0;
		for (IPrintablePanel panel : panels) {
			BufferedImage img = group.m_HasRendering || !shortImage ? panel.getImage(m_AsShownOption)
					: panel.getImage16(m_AsShownOption);
			// Each cell is as large as the largest panel, rounded to the nearest pixel.
			cellW = Math.max(cellW, (int) (img.getWidth() * scale * factor + 0.5));
			cellH = Math.max(cellH, (int) (img.getHeight() * scale * factor + 0.5));
		}
		BufferedImage image = shortImage ? ImageTools.createGrayscaleImage(cellW * cols, cellH * rows, 12)
				: new BufferedImage(cellW * cols, cellH * rows, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		// The black fill shows around panels smaller than their cell.
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < panels.length; i++) {
			// Panels fill the grid row by row.
			int x = (i % cols) * cellW;
			int y = (i / cols) * cellH;
			// Only the first panel's info reaches the caller; the others are filled into
			// throw-away arrays.
			Object[] panelInfo = i == 0 ? info : new Object[9];
			if (group.m_HasRendering) {
				// A rendering is stretched into its cell with bilinear interpolation. It gets no
				// distance or thickness and is never incoherent.
				panelInfo[0] = 13;
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(panels[i].getImage(m_AsShownOption), x, y, cellW, cellH, null);
				panelInfo[1] = 0.0;
				panelInfo[2] = 0.0;
				panelInfo[7] = panels[i].getScale();
				panelInfo[8] = Boolean.FALSE;
				continue;
			}
			String key = panels[i].getModuleKey();
			panelInfo[0] = ViewSaveDlg.getPanelType(key);
			// The controller's distance for the panel's module is used when both are there;
			// otherwise the panel's own distance is used.
			panelInfo[1] = m_Controller != null && key != null ? m_Controller.getDistance(key) : panels[i].getDistance();
			panelInfo[2] = panels[i].getThickness();
			ViewSaveDlg.paintPanelImage(panels[i], shortImage, !shortImage, x, y, scale, mmUnit, g, m_ScaleOption,
					m_AsShownOption, m_LargeFontsOption, m_PixelSize_mm, null, panelInfo);
			panels[i].paintOrientationLabels(g, cellW, cellH, i, cols, panels.length);
		}
		g.dispose();
		// An image of several panels is incoherent when its panels differ in scale.
		for (IPrintablePanel panel : panels)
			if (!group.m_HasRendering && m_AsShownOption && Math.abs(panel.getScale() - panels[0].getScale()) > 1e-6)
				info[8] = Boolean.TRUE;
		return image;
	}
}
