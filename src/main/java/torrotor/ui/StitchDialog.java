/*
 * Lets the user gather 3D volumes, place them by dragging one slice of each on a preview panel,
 * and merge them into one new volume. Placements live in m_Offs as x, y, z voxel offsets per image
 * ID: addImage seeds them, drags and the auto snap edit them, and paintAdjust derives the bounding
 * box fields from them. onOK only wraps createCImage in the static m_StitchThread, which this
 * class never starts; createCImage reports through m_StitchReturnCode. It sorts the volumes,
 * refines each neighbouring pair's shift and tilt at half resolution via translate and rotate,
 * then blends full-resolution data into one canvas and stores it.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class StitchDialog extends RxDialog {

	/**
	 * Its model is shared with the volume selector built in initGUI, so a selected index there is
	 * also an index into m_Images; the two lists must stay in the same order.
	 */
	JComboBox m_CBox;
	/**
	 * Kept so addImage can switch to index 2 (manual) for certain param values; the combo's
	 * listener sets m_Auto and m_Tilt from the chosen index.
	 */
	JComboBox m_Mode;
	LinkedList<ImageInfo> m_Images;
	Img3DModule m_Module;

	/**
	 * Volumes chosen for stitching, in the order added until createCImage sorts them by offset.
	 * Removing a volume leaves its entries in m_Slices and m_Vis, so adding the same ID again
	 * reuses its slider position and visibility.
	 */
	ArrayList<CImage> m_CImages = new ArrayList<CImage>();

	JPanel m_Adjust, m_Sliders;

	/**
	 * When false the preview shows frames (x-y) and drags edit offsets 0 and 1; when true it shows
	 * one row cut through all frames (x-z) and drags edit offsets 0 and 2. createCImage also sorts
	 * and weights by z instead of x when it is true.
	 */
	boolean m_Side = false, m_FillBlanks = false;

	/**
	 * Per image ID: index 0 is the row used by the vertical view, index 1 the frame shown in the
	 * horizontal view; makeSliders fills them with midpoints and keeps them across rebuilds.
	 */
	Hashtable<Integer, Integer[]> m_Slices = new Hashtable<Integer, Integer[]>();
	/**
	 * Per image ID offsets of the volume's minimum corner in full-resolution voxels, [0]=x, [1]=y,
	 * [2]=z. The arrays are edited in place, so any reference taken from the table sees later
	 * changes.
	 */
	Hashtable<Integer, Double[]> m_Offs = new Hashtable<Integer, Double[]>();
	/**
	 * Visibility per image ID from the checkboxes; a missing entry counts as visible in
	 * paintAdjust.
	 */
	Hashtable<Integer, Boolean> m_Vis = new Hashtable<Integer, Boolean>();
	/**
	 * Scaled copy of each volume's last painted slice, refreshed on every paint and compared pixel
	 * by pixel by the auto snap during drags.
	 */
	Hashtable<Integer, BufferedImage> m_ScrImages = new Hashtable<Integer, BufferedImage>();

	/**
	 * m_FirstPoint anchors the offset change of the current drag; m_LastPoint only tells later
	 * drag events from the first one. mouseMoved clears both.
	 */
	Point m_LastPoint = null, m_FirstPoint = null;

	/**
	 * Offsets of the dragged volume captured at drag start, so each drag event sets an absolute
	 * offset from the anchor rather than adding up deltas.
	 */
	Double[] m_OffStorage = new Double[3];

	/**
	 * Image ID, not list index, of the volume being dragged; values below 1 mean none chosen yet,
	 * so only volumes with positive IDs can be dragged.
	 */
	int m_LastIndex = 0;
	/**
	 * Image ID of the closest other volume found by the last auto snap.
	 */
	int m_LastPreIndex = 0;

	/**
	 * Preview zoom factor set by the mouse wheel, kept within 0.3 to 1.5.
	 */
	double m_Scale = 1;

	/**
	 * Bounding box extents in voxels of all placed volumes; set by paintAdjust and updated by
	 * createCImage after each refinement round.
	 */
	double m_XS, m_YS, m_ZS;
	/**
	 * Minimum corner of that bounding box; createCImage subtracts it from every offset to get
	 * canvas positions, starting from the values left by the last paint.
	 */
	double m_MinXS, m_MinYS, m_MinZS;
	/**
	 * Millimetres per voxel, taken from the most recently added volume and then from the first
	 * listed one on each paint; createCImage stores it times 1000 in the new image info.
	 */
	double m_PixelSize;

	JLabel m_XSize = new JLabel("0"), m_YSize = new JLabel("0"),
			m_ZSize = new JLabel("0"), m_XmmSize = new JLabel("0"),
			m_YmmSize = new JLabel("0"), m_ZmmSize = new JLabel("0");

	CPatient m_CPatient;
	CUser m_CUser;
	CWorklistEntry m_WorklistEntry;
	private CImage m_SavedImage = null;

	public CImage getSavedImage() {
		return m_SavedImage;
	}

	int m_ClientWsID;

	boolean m_Auto = true;
	boolean m_Tilt = true;

	boolean m_Black = true;

	/**
	 * Result of the auto snap's pixel search, held in fields because the deferred runnable that
	 * applies it reads them later.
	 */
	int bestx = 0;
	int besty = 0;

	/**
	 * Constructor flag that picks the starting view and match mode at the end of initGUI.
	 */
	boolean m_Vertical;

	/**
	 * Selects tricubic B-spline instead of trilinear sampling when createCImage resamples rotated
	 * volumes.
	 */
	boolean m_Bicubic = false;

	private static ProgressMonitor m_ProgressMonitor;
	/**
	 * Set by onOK to a not yet started thread that runs createCImage, and cleared by the
	 * constructor and onCancel; stays null when OK is pressed with no volumes.
	 */
	public static Thread m_StitchThread;
	/**
	 * createCImage's result: 0 on success, -1 when the user declines after a failed match or
	 * building the image throws; onCancel resets it to 0.
	 */
	public static int m_StitchReturnCode;

	/**
	 * Builds the UI, then loads each ID in imagesToOpen by matching it against the images list.
	 * Unlike the add button, this path does not trim empty leading and trailing frames; volumes
	 * that fail to load, are surface scans or lack raw data are only logged.
	 */
	public StitchDialog(Img3DModule module, Frame owner,
			LinkedList<ImageInfo> images, JComboBox cbox, CPatient patient,
			CUser user, CWorklistEntry worklistentry, int clientwsid,
			LinkedList<Integer> imagesToOpen, boolean vertical) {
		super(owner, ResImg3D.L_STITCHING_TITLE, true, true);

		setHelpText(ResImg3D.MSG_STITCHING_HELP);

		m_Module = module;
		m_CBox = cbox;
		m_Images = images;

		m_CPatient = patient;
		m_CUser = user;
		m_WorklistEntry = worklistentry;
		m_ClientWsID = clientwsid;
		m_Vertical = vertical;
		// The field is static, so it is cleared here to drop any thread left by an earlier dialog.
		m_StitchThread = null;

		initGUI();
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg3D.L_STITCH_BUTTON);

		pack();

		if (imagesToOpen != null && imagesToOpen.size() > 0) {

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The outer loop follows the order of imagesToOpen, so addImage sees volumes in that
			// order, which decides its first-volume defaults and the ID-based swap.
			for (Integer imageid : imagesToOpen) {
				for (ImageInfo ii : images) {
					if (ii.getImageID() == imageid.intValue()) {
						CImage ci = m_Module.readImageDataForStitching(ii);
						if (ci == null || ci.isSurfaceScanImage()
								|| ci.getRawImage() == null) {
							System.out
									.println("StitchDialog:unable to open image from incoming list:"
											+ imageid);
						} else {
							addImage(ci);
						}
					}
				}
			}

			setCursor(Cursor.getDefaultCursor());
		}
	}

	@Override
	public void onCancel() {
		// Clears the static thread and result so nothing from this dialog is run or reported.
		m_StitchThread = null;
		m_StitchReturnCode = 0;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 511;
	}

	@Override
	public void onOK() {
		// With no volumes the dialog just hides and m_StitchThread stays null; with one volume an
		// error is shown and the dialog stays open.
		if (!m_CImages.isEmpty()) {
			if (m_CImages.size() < 2) {
				JOptionPane.showMessageDialog(
						this,
						ResImg3D.MSG_CHOOSE_ATLEAST_TWO_TO_STITCH,
						ResImg3D.MSG_UNABLE_TO_STITCH,
						JOptionPane.ERROR_MESSAGE);

				return;
			}

			// The thread is created but not started here; its result lands in the static
			// m_StitchReturnCode.
			m_StitchThread = new Thread(new Runnable() {
				public void run() {
					m_StitchReturnCode = createCImage();
				}
			});
		}
		setVisible(false);
	}

	/**
	 * Runs off the event thread. Step order matters: sorting fixes which volumes form pairs, the
	 * filter threads swap each raw image's data for a half-size copy that the pair search reads,
	 * the pair loop updates m_Offs and the bounding box, and the blend reads origdata, which holds
	 * the clamped and possibly rotated full-size data. Returns 0 on success or -1.
	 */
	private int createCImage() {

		// One worker per processor is used both for the match grid and for splitting the blend by
		// frames.
		int CPUcount = Runtime.getRuntime().availableProcessors();

		// Orders volumes by x offset, or by z offset in the vertical view, truncated to whole
		// voxels after subtracting the minimum; neighbours in this order become the pairs matched
		// below, and source attributes follow it too.
		Collections.sort(m_CImages, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				CImage i1 = (CImage) o1;
				CImage i2 = (CImage) o2;
				Double[] offs1 = m_Offs.get(i1.getImageID());
				if (m_Side) {
					int offz1 = (int) (offs1[2] - m_MinZS);
					Double[] offs2 = m_Offs.get(i2.getImageID());
					int offz2 = (int) (offs2[2] - m_MinZS);
					return offz1 - offz2;
				}
				int offx1 = (int) (offs1[0] - m_MinXS);
				Double[] offs2 = m_Offs.get(i2.getImageID());
				int offx2 = (int) (offs2[0] - m_MinXS);
				return offx1 - offx2;
			}
		});

		for (CImage im : m_CImages) {
			System.out.println("X:"
					+ m_Offs.get(new Integer(im.getImageID()))[0]);
		}

		// The first sorted volume supplies the copied image params, source attribute 8 and,
		// through botchops[0], the bottom trim used for every volume but the last.
		final CImage first = m_CImages.get(0);
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
		if (m_CUser != null) {
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setOperatorID(m_CUser.getPersonID());
		}
		imageInfo.setImageDate(RxTimeTools.getDateInt());
		imageInfo.setImageTime(RxTimeTools.getTimeInt());
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(1);

		System.out.println("CImage ImageInfo pixelsize:" + m_PixelSize);
		// Stored as an int of the pixel size times 1000, e.g. 0.2 mm becomes 200.
		imageInfo.setPixelSize((int) (m_PixelSize * 1000.0));

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();

		LinkedList<ImageParam> oldParams = first.getImageParams();

		if (oldParams != null) {
			// Each copied param gets image ID 0 so it no longer points at the first volume's
			// record.
			for (ImageParam im : oldParams) {
				ImageParam ip = new ImageParam(im);
				ip.setImageID(0);

				imageParams.add(ip);
			}
		}

		RawImage rawImage = null;
		// Canvas size in voxels, taken from the last paint and recomputed after each refinement
		// round.
		int xsize = (int) m_XS, ysize = (int) m_YS, zsize = (int) m_ZS;

		System.out.println("StitchDialog:createCImage:refine match");

		int imagecnt = m_CImages.size();

		int maxXSize = 0;
		int maxYSize = 0;
		int maxZSize = 0;

		int minXSize = 0;
		int minYSize = 0;
		int minZSize = 0;

		// The maxima size the shared half-resolution buffers below, so every smaller volume fits
		// inside them.
		for (CImage ci : m_CImages) {
			int xsl = ci.getRawImage().getWidth();
			int ysl = ci.getRawImage().getHeight();
			int zsl = ci.getRawImage().getNumFrames();

			if (minXSize == 0) {
				minXSize = xsl;
				minYSize = ysl;
				minZSize = zsl;
			} else {
				if (xsl < minXSize)
					minXSize = xsl;
				if (ysl < minYSize)
					minYSize = ysl;
				if (zsl < minZSize)
					minZSize = zsl;
			}

			if (xsl > maxXSize)
				maxXSize = xsl;
			if (ysl > maxYSize)
				maxYSize = ysl;
			if (zsl > maxZSize)
				maxZSize = zsl;
		}

		final int xSizeLarge = maxXSize;
		final int ySizeLarge = maxYSize;
		final int zSizeLarge = maxZSize;

		// Half-resolution grid size; integer division drops a trailing odd voxel, e.g. 401 frames
		// give 200.
		final int xSize = xSizeLarge / 2;
		final int ySize = ySizeLarge / 2;
		final int zSize = zSizeLarge / 2;

		// Full-size data per sorted volume, filled by the filter threads and replaced for rotated
		// volumes; the final blend reads only these arrays.
		final short[][][] origdata = new short[imagecnt][][];

		if (m_Module.m_ProgressMonitor != null) {
			m_Module.m_ProgressMonitor
					.setNote(ResImg3D.MSG_STITCHING_FILTERING
							+ " ("
							+ imagecnt
							+ " vols)...                    ");
		}

		int ringchop = 8;
		// Per volume, topchops counts empty frames at the start and botchops empty frames at the
		// end; both stay 0 for a volume with no data.
		int[] topchops = new int[m_CImages.size()];
		int[] botchops = new int[m_CImages.size()];
		// Per volume, frame and row: first and last x with data, pulled inward by 2 voxels;
		// lowcomp/highcomp at half resolution, lowcompl/highcompl at full. A high value of -1
		// marks a row with no data.
		final int[][][] lowcomp = new int[m_CImages.size()][][];
		final int[][][] highcomp = new int[m_CImages.size()][][];
		int[][][] lowcompl = new int[m_CImages.size()][][];
		int[][][] highcompl = new int[m_CImages.size()][][];
		// distmapl holds each column's distance from the slice centre normalised to 0 at the
		// centre and 1 at the farthest data column; heightmapl holds a frame index with data per
		// column. Both are full size and read only by the blend.
		final double[][] distmapl = new double[m_CImages.size()][];
		final double[][] heightmapl = new double[m_CImages.size()][];

		Thread[] threads = new Thread[m_CImages.size()];
		int tc = 0;
		for (CImage tci : m_CImages) {
			final CImage ci = tci;
			final int datpos = tc;
			// Each thread writes only slot datpos of the shared arrays, so the threads need no
			// locking.
			threads[tc] = new Thread(new Runnable() {
				@Override
				public void run() {
					// Fallback trims, used only when a volume has no nonzero frame at all.
					int botchop = 25;
					int topchop = 80;
					final short[][] curdata = ci.getRawImage().getData16();

					// Clamps voxels to 4095 in place, so the loaded volume's own array changes
					// too; the blend relies on values fitting 12 bits.
					for (int i = curdata.length; --i >= 0;) {
						for (int j = curdata[i].length; --j >= 0;) {
							int v = curdata[i][j] & 0xffff;
							if (v > 4095)
								curdata[i][j] = 4095;
						}
					}
					// Sized from the largest volume, so a smaller one leaves zero padding.
					final short[][] dsdata = new short[zSize][];
					for (int i = 0; i < zSize; i++) {
						dsdata[i] = new short[ySize * xSize];
					}

					int cxsl = ci.getRawImage().getWidth();
					int cxsml = cxsl - 1;

					int cysl = ci.getRawImage().getHeight();
					int cysml = cysl - 1;
					int czsl = ci.getRawImage().getNumFrames();
					int czsml = czsl - 1;

					// Averages each 2x2x2 block into one half-size voxel; stepping down by 2 from
					// size minus 2 covers frame pairs (4,5), (2,3), (0,1) for 6 frames, while for
					// 5 frames only (3,4) and (1,2) are used and frame 0 is skipped.
					for (int z = czsml - 1; z >= 0; z -= 2) {
						int smaz = z / 2;
						for (int y = cysml - 1; y >= 0; y -= 2) {
							int bigxy = y * cxsl;
							int bigxy1 = bigxy + cxsl;
							int bigxyh = (y / 2) * xSize;
							for (int x = cxsml - 1; x >= 0; x -= 2) {
								int v1 = (curdata[z][bigxy + x] & 0xffff);
								int v2 = (curdata[z][bigxy + x + 1] & 0xffff);
								int v3 = (curdata[z][bigxy1 + x] & 0xffff);
								int v4 = (curdata[z][bigxy1 + x + 1] & 0xffff);

								int v5 = (curdata[z + 1][bigxy + x] & 0xffff);
								int v6 = (curdata[z + 1][bigxy + x + 1] & 0xffff);
								int v7 = (curdata[z + 1][bigxy1 + x] & 0xffff);
								int v8 = (curdata[z + 1][bigxy1 + x + 1] & 0xffff);

								// A block is kept only when some voxel exceeds 1500 and none
								// reaches 3500; other blocks stay 0, so the match sees only that
								// intensity band.
								if (((v1 > 1500) || (v2 > 1500) || (v3 > 1500)
										|| (v4 > 1500) || (v5 > 1500)
										|| (v6 > 1500) || (v7 > 1500) || (v8 > 1500))
										&& ((v1 < 3500) && (v2 < 3500)
												&& (v3 < 3500) && (v4 < 3500)
												&& (v5 < 3500) && (v6 < 3500)
												&& (v7 < 3500) && (v8 < 3500))) {
									dsdata[smaz][bigxyh + (x / 2)] = (short) ((v1
											+ v2 + v3 + v4 + v5 + v6 + v7 + v8) / 8);
								}
							}
						}
					}

					// Keeps the full-size clamped data before the raw image's data is replaced
					// below.
					origdata[datpos] = curdata;

					int hxsl = cxsl / 2;
					int hysl = cysl / 2;
					int hzsl = czsl / 2;

					// The +1 leaves room for odd sizes, where z/2 or y/2 of the last index equals
					// the half size, e.g. index 4 of 5 frames maps to 2.
					lowcomp[datpos] = new int[hzsl + 1][hysl + 1];
					highcomp[datpos] = new int[hzsl + 1][hysl + 1];
					lowcompl[datpos] = new int[czsl][cysl];
					highcompl[datpos] = new int[czsl][cysl];
					distmapl[datpos] = new double[cxsl * cysl];
					heightmapl[datpos] = new double[cxsl * cysl];

					// Finds the first frame with any nonzero voxel; with frames 0 to 9 empty,
					// topchop becomes 10.
					for (int z = 0; z <= czsml; z++) {
						boolean empty = true;
						for (int x = 0; x < curdata[z].length; x++) {
							int v = (curdata[z][x] & 0xffff);
							if (v > 0) {
								empty = false;
								break;
							}
						}
						if (!empty) {
							topchops[datpos] = z;
							topchop = z;
							break;
						}
					}

					// Counts empty frames at the end: with 200 frames and the last data in frame
					// 189, botchop becomes 199 - 189 = 10.
					for (int z = czsml; z >= 0; z--) {
						boolean empty = true;
						for (int x = 0; x < curdata[z].length; x++) {
							int v = (curdata[z][x] & 0xffff);
							if (v > 0) {
								empty = false;
								break;
							}
						}
						if (!empty) {
							botchops[datpos] = czsml - z;
							botchop = czsml - z;
							break;
						}
					}

					double maxnorm = 0;
					// Every scanned row starts empty (high -1) and only rows 2 to height-2 are
					// searched, so the first two and the last stay empty; frames outside the trims
					// keep the arrays' zero defaults.
					for (int z = topchop; z <= czsml - botchop; z++)
						for (int y = 0; y <= cysml; y++) {
							int bigxy = y * cxsl;
							boolean lowx = false;

							highcomp[datpos][z / 2][y / 2] = -1;
							lowcomp[datpos][z / 2][y / 2] = cxsl / 2;
							highcompl[datpos][z][y] = -1;
							lowcompl[datpos][z][y] = cxsl;

							if (y > 1 && y < cysml) {
								for (int x = 0; x <= cxsml; x++) {
									int v = (curdata[z][bigxy + x] & 0xffff);
									if (v > 0) {
										// Volume 0 keeps the last frame with data per column and
										// the others the first, e.g. a column filled in frames 30
										// to 80 stores 80 for volume 0 and 30 otherwise; a first
										// hit in frame 0 stores 0, which a later frame then
										// overwrites.
										if (datpos == 0) {
											heightmapl[datpos][y * cxsl
													+ x] = z;
										} else {
											if (heightmapl[datpos][y
													* cxsl + x] == 0) {
												heightmapl[datpos][y * cxsl
														+ x] = z;
											}
										}

										// Example: data from x=50 to 350 gives low 52 and high
										// 348, or 26 and 174 at half resolution.
										if (!lowx) {
											int lx = x + 2;
											lowcomp[datpos][z / 2][y / 2] = lx / 2;
											lowcompl[datpos][z][y] = lx;
											lowx = true;
										}
										int hx = x - 2;
										highcomp[datpos][z / 2][y / 2] = hx / 2;
										highcompl[datpos][z][y] = hx;

										double dist;
										// Squared distance from the slice centre; it depends only
										// on x and y, so every frame writes the same value.
										dist = ((hxsl - x) * (hxsl - x) + (hysl - y)
												* (hysl - y));
										double rdist = dist;

										distmapl[datpos][y * cxsl + x] = rdist;

										if (rdist > maxnorm)
											maxnorm = rdist;

									}
								}
							}
						}
					// 1 - (max - d) / max equals d / max, e.g. d = max/4 gives 0.25; columns never
					// hit stay 0.
					int i = cxsl * cysl;
					while (--i >= 0) {
						double normdist = 1 - (maxnorm - distmapl[datpos][i])
								/ maxnorm;
						distmapl[datpos][i] = normdist;
					}
					// From here on getData16 of this volume returns the half-size array that
					// translate and rotate read.
					ci.getRawImage().setData16(dsdata);
				}
			});
			threads[tc++].start();
		}

		// Interruptions are ignored, so all filter threads finish before matching starts.
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException ex) {
			}
		}

		double psi = first.getImageInfo().getPixelSize();
		double divider = psi / 160.0;

		divider = 1.0;

		ringchop = (int) (ringchop / divider);

		// The first sorted volume's bottom trim is applied to every volume but the last in the
		// blend.
		int origbotchop = botchops[0];

		// Centre of the half-size grid; translate and rotate pivot rotations about it.
		int hxs = xSize / 2;
		int hys = ySize / 2;
		int hzs = zSize / 2;

		int pc = 0;

		// Progress starts at 10 and each search pass adds progstep, capped at 90; e.g. three
		// volumes with tilt give 70 / (4 * 7 * 2) = 1.25 per pass.
		double progress = 10;
		double progstep = 4 * 7 * (imagecnt - 1);

		if (!m_Tilt) {
			progstep = 4 * (imagecnt - 1);
		}

		progstep = 70 / progstep;

		// Each pass aligns volume i+1 to volume i, which was placed by the previous pass, so the
		// volumes are chained along the sorted order.
		for (int i = 0; i < imagecnt - 1; i++) {
			if (m_Module.m_ProgressMonitor != null) {
				String ic = (i + 1) + "/" + (imagecnt - 1);

				if (m_Tilt) {
					m_Module.m_ProgressMonitor
							.setNote(ResImg3D.MSG_STITCHING_REFINING
									+ " ("
									+ ic
									+ ")"
									+ "...");
				} else {
					m_Module.m_ProgressMonitor
							.setNote(ResImg3D.MSG_STITCHING_REFINING_TRANS
									+ " ("
									+ ic
									+ ")"
									+ "...");
				}

				m_Module.m_ProgressMonitor.setProgress((int) progress);
			}

			CImage ci = m_CImages.get(i);
			CImage ci2 = m_CImages.get(i + 1);

			Double[] offs = m_Offs.get(ci.getImageID());
			Double[] offs2 = m_Offs.get(ci2.getImageID());

			// Offsets converted to half-resolution coordinates relative to the bounding box
			// minimum, e.g. offset 100 with minimum -40 gives 50 + 20 = 70.
			double offx = offs[0] / 2f - m_MinXS / 2f;
			double offy = offs[1] / 2f - m_MinYS / 2f;
			double offz = offs[2] / 2f - m_MinZS / 2f;
			double offx2 = offs2[0] / 2f - m_MinXS / 2f;
			double offy2 = offs2[1] / 2f - m_MinYS / 2f;
			double offz2 = offs2[2] / 2f - m_MinZS / 2f;

			// Start positions kept to measure how far this pair moved, both for the check below
			// and for shifting later volumes.
			double oldoffx2 = offx2;
			double oldoffy2 = offy2;
			double oldoffz2 = offz2;
			// Captured because m_MinXS and its siblings are recomputed inside the loop while
			// offx2, offy2 and offz2 stay relative to these values.
			double baseMinXS = m_MinXS, baseMinYS = m_MinYS, baseMinZS = m_MinZS;

			double anglex = 0.0f, angley = 0.0f, anglez = 0.0f;

			short[][] curdata = ci.getRawImage().getData16();
			short[][] curdata2 = ci2.getRawImage().getData16();

			// Refinement rounds: 3 with tilt, 1 for shift only, 0 in manual mode, which leaves
			// offsets and angles untouched.
			int bigloopcnt = 1;

			if (m_Tilt)
				bigloopcnt = 3;

			if (!m_Auto)
				bigloopcnt = 0;

			boolean overlap = false;

			for (int bigloop = 0; bigloop < bigloopcnt; bigloop++) {

				System.out.println("BIGLOOP:" + bigloop);

				double dstep = 8.0f;
				double oox = 0.0f, ooy = 0.0f, ooz = 0.0f;

				int hits = 0;

				boolean rot = false;

				if ((anglez != 0 || angley != 0 || anglex != 0)) {
					rot = true;
					System.out.println("USING ROTATED for Translation");
				}

				// With tilt the first round starts at 16, above the loop limit of 8, so it skips
				// the shift search, goes to rotation and marks overlap true. Shift-only mode uses
				// steps 2, 1 and 0.5 half voxels; later rounds use 1 and 0.5.
				int startdiv = 4;
				if (bigloop > 0) {
					startdiv = 4;
				}

				if (bigloop == 0 && m_Tilt) {
					startdiv = 16;

					overlap = true;
				}

				if (bigloop == 0 && !m_Tilt) {
					startdiv = 2;
				}

				int gridsize = 3;
				int gsizeh = 1;

				// For each step size the 27 candidate shifts of -1, 0 or +1 steps per axis are
				// scored in parallel and the offset moves to the best one.
				for (int div = startdiv; div <= 8; div *= 2) {

					if (m_Module.m_ProgressMonitor != null) {
						progress += progstep;

						if (progress > 90)
							progress = 90;

						m_Module.m_ProgressMonitor.setProgress((int) progress);
					}

					System.out.println(div + "/" + 8 + ":CURRENT:offz:" + offz2
							+ ":offy:" + offy2 + ":offx:" + offx2);

					double t_dstep = 4.0 / div;

					final int[][][] es = new int[3][3][3];
					final int[][][] counts = new int[3][3][3];

					int currentthread = 0;
					// A fixed pool of CPUcount slots: before a slot is reused its previous thread
					// is joined, so at most that many run at once.
					final int maxthreads = CPUcount;

					final Thread[] threadpool = new Thread[maxthreads];

					for (int oz = -1; oz <= 1; oz++) {
						for (int oy = -1; oy <= 1; oy++) {
							for (int ox = -1; ox <= 1; ox++) {

								ooz = oz * t_dstep;
								ooy = oy * t_dstep;
								oox = ox * t_dstep;

								if (threadpool[currentthread] != null) {
									try {
										threadpool[currentthread].join();
									} catch (Throwable ex) {
									}
								}

								final int t_currentthread = currentthread;
								final int t_i = i;
								final double t_anglez = anglez;
								final double t_angley = angley;
								final double t_anglex = anglex;
								final int t_oz = oz;
								final int t_oy = oy;
								final int t_ox = ox;
								final double t_ooz = ooz;
								final double t_ooy = ooy;
								final double t_oox = oox;
								final double t_offz2 = offz2;
								final double t_offy2 = offy2;
								final double t_offx2 = offx2;

								// Each worker writes its own cell of es and counts, so the grids
								// need no locking; the t_ copies freeze loop values for the inner
								// class.
								threadpool[currentthread] = new Thread(
										new Runnable() {
											@Override
											public void run() {

												int res[] = translate(
														t_anglez,
														t_angley,
														t_anglex,
														zSize,
														ySize,
														xSize,
														hzs,
														hys,
														hxs,
														botchops[t_i],
														offx,
														offy,
														offz,
														t_offx2,
														t_offy2,
														t_offz2,
														t_ooz,
														t_ooy,
														t_oox,
														lowcomp[t_i],
														highcomp[t_i],
														lowcomp[t_i + 1],
														highcomp[t_i + 1],
														curdata,
														curdata2,
														t_dstep);
												// res[0] is the summed absolute difference and
												// res[1] the number of compared voxels.
												int se = res[0];
												int count = res[1];

												es[t_oz + 1][t_oy + 1][t_ox + 1] = se;
												counts[t_oz + 1][t_oy + 1][t_ox + 1] = count;
												threadpool[t_currentthread] = null;
											}
										});
								threadpool[currentthread].start();
								currentthread++;
								if (currentthread >= maxthreads)
									currentthread = 0;
							}
						}
					}

					// Waits for the remaining workers before the grids are read.
					for (int t = 0; t < maxthreads; t++) {
						if (threadpool[t] != null) {
							try {
								threadpool[t].join();
							} catch (Throwable ex) {
							}
						}
					}

					// Picks the lowest mean difference among cells with a positive count and sum;
					// fc lets the first valid cell replace this seed, and if no cell qualifies the
					// centre cell, meaning no move, is kept.
					double minen = ((double) es[0][0][0])
							/ ((double) counts[0][0][0]);
					int maxx = 1;
					int maxy = 1;
					int maxz = 1;
					boolean fc = true;

					for (int z = 0; z < 3; z++) {
						for (int y = 0; y < 3; y++) {
							for (int x = 0; x < 3; x++) {
								if (counts[z][y][x] > 0 && es[z][y][x] > 0) {
									// overlap exists good enough
									overlap = true;
									double dc = ((double) es[z][y][x])
											/ ((double) counts[z][y][x]);

									if (fc || dc < minen) {
										fc = false;
										minen = dc;
										maxx = x;
										maxy = y;
										maxz = z;
									}
								} else {
									System.out.print(z
											+ ":"
											+ y
											+ ":"
											+ x
											+ ":"
											+ counts[z][y][x]
											+ "-"
											+ es[z][y][x]
											+ ":");
								}
							}
						}
					}

					// Cell index 0, 1, 2 maps to a move of -1, 0, +1 steps, e.g. index 2 with step
					// 0.5 adds 0.5 half voxels.
					offx2 += ((maxx - 1) * t_dstep);
					offy2 += ((maxy - 1) * t_dstep);
					offz2 += ((maxz - 1) * t_dstep);
				}

				System.out.println("FINAL:offz:" + offz2 + ":offy:" + offy2
						+ ":offx:" + offx2 + ":HITS:" + hits);

				// bug check
				int dx = (int) ((oldoffx2 - offx2) * 2);
				int dy = (int) ((oldoffy2 - offy2) * 2);
				int dz = (int) ((oldoffz2 - offz2) * 2);

				if (m_Auto
						&& (dx == -15 || dx == 15 || dy == 15 || dy == -15
								|| dz == 15 || dz == -15 || !overlap)) {
					int sel = JOptionPane.showOptionDialog(m_Module,
							ResImg3D.MSG_TRY_ARRANGE_VOLUMES_MANUALLY,
							ResImg3D.MSG_UNABLE_TO_FIND_SOLUTION,
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE, null, new Object[] {
									ResImg3D.MSG_STITCH_ANYWAY,
									ResImg3D.L_CANCEL }, ResImg3D.L_CANCEL);

					if (sel != 0) {
						return -1; // breaking out of long "for" loop
					}
				}

				boolean converged = false;

				// Converged when a round after the first finds the pair's total move truncating to
				// zero on every axis.
				if (dx == 0 && dy == 0 && dz == 0 && (bigloop > 0)) {
					System.out
							.println("StitchDialog:createCImage:iteration converged on step:"
									+ (bigloop));
					converged = true;
				}

				// The first tilt round moves nothing, so offsets are written back only after later
				// rounds or in shift-only mode; e.g. offx2 71.5 with base minimum -40 stores 143 -
				// 40 = 103.
				if (bigloop > 0 || !m_Tilt) {
					System.out.println("Using translation:" + (bigloop + 1));
					offs2[0] = offx2 * 2 + baseMinXS;
					offs2[1] = offy2 * 2 + baseMinYS;
					offs2[2] = offz2 * 2 + baseMinZS;

					m_Offs.put(ci2.getImageID(), offs2);

				}

				// Recomputes the bounding box from all current offsets so the canvas follows the
				// refined placement; +0.5 rounds the sizes.
				double minx = 9999, miny = 9999, minz = 9999, maxx = -9999, maxy = -9999, maxz = -9999;

				for (CImage cic : m_CImages) {
					offs = m_Offs.get(cic.getImageID());

					int w = cic.getRawImage().getWidth();
					int h = cic.getRawImage().getHeight();
					int f = cic.getRawImage().getNumFrames();

					double tx = offs[0];
					double ty = offs[1];
					double tz = offs[2];

					if (tx < minx)
						minx = tx;
					if (ty < miny)
						miny = ty;
					if (tz < minz)
						minz = tz;

					tx = w + offs[0];
					ty = h + offs[1];
					tz = f + offs[2];

					if (tx > maxx)
						maxx = tx;
					if (ty > maxy)
						maxy = ty;
					if (tz > maxz)
						maxz = tz;
				}

				m_MinXS = minx;
				m_MinYS = miny;
				m_MinZS = minz;

				m_XS = maxx - minx;
				m_YS = maxy - miny;
				m_ZS = maxz - minz;

				xsize = (int) (m_XS + 0.5);
				ysize = (int) (m_YS + 0.5);
				zsize = (int) (m_ZS + 0.5);

				if (converged)
					break;

				if (!m_Tilt)
					continue;

				dstep = 8.0f;
				oox = 0.0f;
				ooy = 0.0f;
				ooz = 0.0f;

				hits = 0;

				int iterc = 0;

				startdiv = 8;
				if (bigloop > 0) {
					startdiv = 8;
				}

				int gridsizer = 3;
				int gsizehr = 1;

				int iters = gridsizer * gridsizer * gridsizer;

				int piter = iters / 100;

				int waited = 0;

				// Rotation search in degrees: step 8/div gives 1, 0.5, 0.25, 0.125 and 0.0625, so
				// one round can add at most 1.9375 degrees per axis.
				for (int div = startdiv; div <= 128; div *= 2) {

					System.out.println(div + "/" + 128
							+ ":CURRENT:anglez:" + anglez + ":angley:" + angley
							+ ":anglex:" + anglex);

					if (m_Module.m_ProgressMonitor != null) {

						progress += progstep;

						if (progress > 90)
							progress = 90;

						m_Module.m_ProgressMonitor.setProgress((int) progress);
					}

					double t_dstep = 8.0 / div;

					final int[][][] es = new int[3][3][3];
					final int[][][] counts = new int[3][3][3];

					int currentthread = 0;
					int maxthreads = CPUcount;

					// rotate

					final Thread[] threadpool = new Thread[maxthreads];

					for (int oz = -1; oz <= 1; oz++) {
						for (int oy = -1; oy <= 1; oy++) {
							for (int ox = -1; ox <= 1; ox++) {

								if (threadpool[currentthread] != null) {
									waited++;
									try {
										threadpool[currentthread].join();
									} catch (Throwable ex) {
									}
								}

								final int t_currentthread = currentthread;
								final int t_i = i;
								final double t_anglez = anglez;
								final double t_angley = angley;
								final double t_anglex = anglex;
								final int t_oz = oz;
								final int t_oy = oy;
								final int t_ox = ox;
								final double t_offz2 = offz2;
								final double t_offy2 = offy2;
								final double t_offx2 = offx2;

								threadpool[currentthread] = new Thread(
										new Runnable() {
											@Override
											public void run() {

												// rotate receives the integer cell offsets and the
												// step, and scores angles equal to the current angle
												// plus step times offset.
												int res[] = rotate(t_anglez,
														t_angley, t_anglex,
														zSize, ySize, xSize,
														hzs, hys, hxs,
														botchops[t_i], offx,
														offy, offz, t_offx2,
														t_offy2, t_offz2, t_oz,
														t_oy, t_ox,
														lowcomp[t_i],
														highcomp[t_i],
														lowcomp[t_i + 1],
														highcomp[t_i + 1],
														curdata, curdata2,
														t_dstep);

												es[t_oz + 1][t_oy + 1][t_ox + 1] = res[0];
												counts[t_oz + 1][t_oy + 1][t_ox + 1] = res[1];
												threadpool[t_currentthread] = null;
											}
										});
								threadpool[currentthread].start();
								currentthread++;
								if (currentthread >= maxthreads)
									currentthread = 0;
							}
						}
					}

					for (int t = 0; t < maxthreads; t++) {
						if (threadpool[t] != null) {
							try {
								threadpool[t].join();
							} catch (Throwable ex) {
							}
						}
					}

					double minen = ((double) es[0][0][0])
							/ ((double) counts[0][0][0]);
					maxx = 1;
					maxy = 1;
					maxz = 1;
					boolean fc = true;

					for (int z = 0; z < 3; z++) {
						for (int y = 0; y < 3; y++) {
							for (int x = 0; x < 3; x++) {
								if (counts[z][y][x] > 0 && es[z][y][x] > 0) {
									double dc = ((double) es[z][y][x])
											/ ((double) counts[z][y][x]);

									if (fc || dc < minen) {
										fc = false;
										minen = dc;
										maxx = x;
										maxy = y;
										maxz = z;
									}
								} else {
									System.out.print(z
											+ ":"
											+ y
											+ ":"
											+ x
											+ ":"
											+ counts[z][y][x]
											+ "-"
											+ es[z][y][x]
											+ ":");
								}
							}
						}
					}

					// Unlike the shift, the chosen angles accumulate across rounds and are applied
					// to the data only after all rounds.
					anglex += (maxx - 1) * t_dstep;
					angley += (maxy - 1) * t_dstep;
					anglez += (maxz - 1) * t_dstep;
				}

				System.out.println("FINAL:anglez:" + anglez + ":angley:"
						+ angley + ":anglex:" + anglex + ":HITS:" + hits
						+ ":WAITED:" + waited);

				progress += progstep;
			} // big loop ends

			// The found tilt is applied to every later volume, not only volume i+1, and the angles
			// are reset afterwards.
			if (anglez != 0 || angley != 0 || anglex != 0) {

				if (m_Module.m_ProgressMonitor != null) {
					m_Module.m_ProgressMonitor
							.setNote(ResImg3D.MSG_STITCHING_ROTATING
									+ "...");
				}

				for (int irr = i + 1; irr < m_CImages.size(); irr++) {

					System.out.println("ROTATING VOLUME:" + irr);

					CImage rci = m_CImages.get(irr);

					short[][] sdata = origdata[irr];
					short[][] ddata = new short[sdata.length][];
					for (int mij = 0; mij < sdata.length; mij++)
						ddata[mij] = new short[sdata[mij].length];

					double radz = anglez * Math.PI / 180.0;
					double rady = angley * Math.PI / 180.0;
					double radx = anglex * Math.PI / 180.0;
					double cx = Math.cos(radx);
					double sx = Math.sin(radx);
					double cy = Math.cos(rady);
					double sy = Math.sin(rady);
					double cz = Math.cos(radz);
					double sz = Math.sin(radz);

					int cxsl = rci.getRawImage().getWidth();
					int cysl = rci.getRawImage().getHeight();
					int czsl = rci.getRawImage().getNumFrames();

					int cxsml = rci.getRawImage().getWidth() - 1;
					int cysml = rci.getRawImage().getHeight() - 1;
					int czsml = rci.getRawImage().getNumFrames() - 1;

					int chxsl = cxsl / 2;
					int chysl = cysl / 2;
					int chzsl = czsl / 2;

					// Inverse mapping: each output voxel is rotated about the volume centre around
					// x, then y, then z, and the source is sampled there, so the result has no
					// holes.
					for (int z = czsl; --z >= 0;) {
						for (int y = cysl; --y >= 0;) {
							for (int x = cxsl; --x >= 0;) {
								double nox = (double) x - (double) chxsl;
								double noy = (double) y - (double) chysl;
								double noz = (double) z - (double) chzsl;

								double nofftoy = noy * cx - noz * sx;
								double nofftoz = noy * sx + noz * cx;

								noy = nofftoy;
								noz = nofftoz;

								nofftoz = noz * cy - nox * sy;
								double nofftox = (noz * sy + nox * cy);

								noz = nofftoz;
								nox = nofftox;

								nofftox = (nox * cz - noy * sz);
								nofftoy = nox * sz + noy * cz;

								noy = nofftoy;
								nox = nofftox;

								nox += chxsl;
								noy += chysl;
								noz += chzsl;

								int noxif = (int) nox;
								int noyif = (int) noy;
								int nozif = (int) noz;

								// Samples outside the volume or outside the source volume's row
								// extents stay 0; the extent check is skipped inside the bottom
								// trim of volume i and where the extent arrays have no entry.
								if ((noxif >= 0) && (nox < cxsml)
										&& noyif >= 0 && noy < cysml
										&& (nozif >= 0) && (noz < czsml)) {
									boolean rangeok = true;

									if (noz < czsml - botchops[i]) {
										if ((nozif < lowcompl[irr].length)
												&& (noyif < lowcompl[irr][nozif].length)) {
											int lowc2 = lowcompl[irr][nozif][noyif];
											int highc2 = highcompl[irr][nozif][noyif];
											if ((lowc2 >= 0) && (highc2 >= 0)
													&& (nox >= lowc2)
													&& nox <= highc2) {
												rangeok = true;
											} else
												rangeok = false;
										} else
											rangeok = true;
									}

									if (rangeok) {
										ddata[z][cxsl * y
												+ x] = (short) (int) interp(
												nox, noy, noz, czsml, cysml,
												cxsml, cxsl, sdata, m_Bicubic);

									}
								}
							}
						}
					}
					origdata[irr] = ddata;

					// With more than two volumes the half-size copy read by later pairs is
					// refreshed by averaging a 2x2 block of one frame per frame pair, so later
					// searches see the rotated data.
					if (m_CImages.size() > 2) {
						short[][] rrdata = rci.getRawImage().getData16();

						for (int z = czsml - 1; z >= 0; z -= 2) {
							for (int y = cysml - 1; y >= 0; y -= 2) {
								int bigxy = y * cxsl;
								int bigxy1 = bigxy + cxsl;
								int bigxyh = (y / 2) * xSize;
								for (int x = cxsml - 1; x >= 0; x -= 2) {
									int val = (((ddata[z][bigxy + x] & 0xffff)
											+ (ddata[z][bigxy + x + 1] & 0xffff)
											+ (ddata[z][bigxy1 + x] & 0xffff)
											+ (ddata[z][bigxy1 + x + 1] & 0xffff)) / 4);

									rrdata[z / 2][bigxyh + (x / 2)] = (short) (val & 0xffff);
								}
							}
						}

					}
				}
				anglez = 0.0f;
				angley = 0.0f;
				anglex = 0.0f;
			}

			// Half-resolution move of volume i+1 in this pass; every volume after it shifts by the
			// same amount in full voxels, e.g. offx2 going from 70 to 71.5 adds 3 to their x
			// offsets.
			double fdx = oldoffx2 - offx2;
			double fdy = oldoffy2 - offy2;
			double fdz = oldoffz2 - offz2;

			System.out.println("Volume:" + (i + 1) + ":dx:" + fdx + ":dy:"
					+ fdy + ":dz:" + fdz);

			if (m_Offs.size() > i + 1) {
				for (int ti = i + 2; ti < m_CImages.size(); ti++) {
					System.out.println("Translating Volume:" + ti);

					CImage tci = m_CImages.get(ti);
					Double[] toffs = m_Offs.get(tci.getImageID());

					toffs[0] -= fdx * 2;
					toffs[1] -= fdy * 2;
					toffs[2] -= fdz * 2;

					m_Offs.put(tci.getImageID(), toffs);
				}
			}

		}

		if (m_Module.m_ProgressMonitor != null) {
			m_Module.m_ProgressMonitor.setProgress(90);
			m_Module.m_ProgressMonitor
					.setNote(ResImg3D.MSG_STITCHING_CREATING
							+ "...");
		}

		// The canvas is made square in x and y by growing the smaller side.
		if (xsize != ysize) {
			if (ysize > xsize)
				xsize = ysize;
			else
				ysize = xsize;
		}

		System.out
				.println("StitchDialog:createCImage:allocating new image data:x:"
						+ xsize + ":y:" + ysize + ":z:" + zsize);

		// Each short packs a 4-bit weight above a 12-bit value, stored minus 0x8000; a fresh 0
		// decodes to value 0 with weight 8. Volumes are blended into it one after another.
		final short[][] data = new short[zsize][xsize * ysize];

		System.out.println("StitchDialog:createCImage:stitching");

		int i = 0;

		for (CImage ci : m_CImages) {
			final Double[] offs = m_Offs.get(ci.getImageID());

			final int xslr = ci.getRawImage().getWidth();
			final int yslr = ci.getRawImage().getHeight();
			final int zslr = ci.getRawImage().getNumFrames();

			// Canvas position of this volume's minimum corner.
			final int offx = (int) (offs[0] - m_MinXS);
			final int offy = (int) (offs[1] - m_MinYS);
			final int offz = (int) (offs[2] - m_MinZS);
			int offz2 = -1;

			// Every volume but the last drops the first sorted volume's bottom trim frames; the
			// last keeps all its frames.
			int highzc = zslr - origbotchop, zslr2 = zslr;

			// offz2 is the next volume's z offset, or the previous one's for the last volume,
			// whose frame count also replaces zslr2; only the vertical weight uses them.
			if (i < imagecnt - 1) {
				Double[] offs2 = m_Offs.get(m_CImages.get(i + 1)
						.getImageID());
				offz2 = (int) (offs2[2] - m_MinZS);
			}

			if (i == imagecnt - 1) {
				highzc = zslr;
				Double[] offs2 = m_Offs.get(m_CImages.get(i - 1)
						.getImageID());
				offz2 = (int) (offs2[2] - m_MinZS);
				zslr2 = (m_CImages.get(i - 1)
						.getRawImage().getNumFrames());
			}

			double maxdd = 0, mindd = 1;

			// Frames are split into CPUcount bands from the top down; e.g. 100 frames on 8
			// processors give bands of 12, with the last thread taking frames 0 to 15. With fewer
			// frames than processors the step is 0 and the last thread does all the work.
			int zstep = highzc / CPUcount;

			final int zslr2f = zslr2;
			final int offz2f = offz2;

			threads = new Thread[CPUcount];

			for (int cpu = 0; cpu < CPUcount; cpu++) {

				final int cpuhighzc = highzc - cpu * zstep;
				final int cpulowzc = (cpu == CPUcount - 1) ? 0 : cpuhighzc
						- zstep;

				final int ii = i;
				final int fxsize = xsize;
				final int fysize = ysize;

				threads[cpu] = new Thread(new Runnable() {
					@Override
					public void run() {
						final short[][] curdata = origdata[ii];

						// Threads of one volume write disjoint frames of the canvas, so they need
						// no locking; volumes are blended one at a time.
						for (int z = cpuhighzc; --z >= cpulowzc;) {

							int sliceZOffset = z + offz;

							for (int y = yslr; --y >= 0;) {
								int bigy = fxsize * (y + offy) + offx;
								int bigxy = bigy;
								int smally = xslr * y;
								for (int x = xslr; --x >= 0;) {
									boolean rangeok = true;
									// Above the bottom trim only voxels inside the row extents are
									// used; voxels in the trim are blended without this mask.
									if (z < zslr - botchops[ii]) {
										int lowc = lowcompl[ii][z][y];
										int highc = highcompl[ii][z][y];
										if (!(lowc >= 0 && highc >= 0 && x >= lowc && x <= highc)) {
											rangeok = false;
										}
									}

									if (rangeok) {
										int dataOffset = bigxy + x;
										// Adding 0x8000 restores the packed word, e.g. stored
										// -4096 gives 0x7000, weight 7 and value 0.
										int oidata = data[sliceZOffset][dataOffset] + 0x8000;
										int premix = (oidata & 0xf000) >> 12;
										int olddata = oidata & 0xfff;
										int newdata = curdata[z][smally
												+ x] & 0xfff;

										int newWeight = 0;
										// Vertical view weight: depends on how far this voxel lies
										// past the middle of the z overlap with the neighbouring
										// volume, using this column's height from heightmapl.
										if (m_Side) {
											int overlap = -1, overcenter = -1;
											boolean down = false;
											int hh;
											hh = (int) (heightmapl[ii][smally
													+ x]);

											// The branch depends on whether the neighbour's z
											// offset is below this volume's.
											if (offz2f
													- offz < 0) {
												overlap = offz2f
														+ hh
														+ (zslr2f - botchops[ii]) - offz;
												overcenter = offz
														+ hh + overlap / 2;
											} else {
												down = true;
												overlap = offz
														+ (hh - botchops[ii]) - offz2f;
												overcenter = offz2f + overlap / 2;
											}

											double zdist = 0.5;
											// Weight stays 0.5 up to the overlap centre, then
											// falls linearly to 0 over half the overlap; e.g.
											// overlap 40, centre 100 and voxel at 110 give 0.5 -
											// 10/20/2 = 0.25, weight 8.
											if (down) {
												int zdistt = z
														+ offz - overcenter;
												if (zdistt > 0) {
													double tt = (double) zdistt
															/ (double) (overlap / 2);
													tt /= 2.0;
													zdist -= tt;
												}
											} else {
												int zdistt = z
														+ offz - overcenter;
												if (zdistt < 0) {
													zdistt = -zdistt;
													double tt = (double) zdistt
															/ (double) (overlap / 2);
													tt /= 2.0;
													zdist -= tt;
												}
											}

											if (zdist > 0.5)
												zdist = 0.5;
											if (zdist < 0)
												zdist = 0.0;

											newWeight = (int) (zdist * 30.0 + 0.5);
										} else {
											// Horizontal view weight: a column at the slice centre
											// gets 15 and the farthest data column 0; e.g.
											// normalised distance 0.2 gives 0.4 * 30 + 0.5,
											// truncated to 12.
											double fact = 1 - distmapl[ii][smally
													+ x];

											fact /= 2;
											newWeight = (int) (fact * 30.0 + 0.5);
										}

										// Both present: weighted mean with the stored weight for
										// the old value, e.g. old 1000 at weight 5 and new 2000 at
										// weight 15 give (30000 + 5000) / 20 = 1750; the new
										// weight replaces the stored one. With both weights 0 the
										// voxel is left as it is.
										if (olddata != 0
												&& newdata != 0) {
											int div = newWeight
													+ premix;

											if (div > 0) {
												int mix = ((newWeight
														* newdata + olddata
															*premix)/div);
												if (mix > 4095)
													mix = 4095;
												data[sliceZOffset][dataOffset] = (short) ((mix | (newWeight << 12)) - 0x8000);
											}
										} else if (newdata != 0) {
											// Only one side has data: that value is written with
											// this volume's weight, so even an empty new voxel
											// replaces the stored weight.
											data[sliceZOffset][dataOffset] = (short) (((newdata) | (newWeight << 12)) - 0x8000);
										} else {
											data[sliceZOffset][dataOffset] = (short) (((olddata) | (newWeight << 12)) - 0x8000);
										}
									}
								}
							}
						}
					}
				});
				threads[cpu].start();
			}

			for (int cpu = 0; cpu < CPUcount; cpu++) {
				try {
					threads[cpu].join();
				} catch (InterruptedException ex) {
				}
			}

			System.out.println("Volume blend finished:" + i);

			i++;
		}

		pc = 0;
		// Strips the weight bits, leaving plain 12-bit values for the new raw image.
		for (int zli = 0; zli < data.length; zli++) {
			for (int li = 0; li < data[zli].length; li++) {
				short osdata = data[zli][li];
				int oidata = osdata + 0x8000;

				data[zli][li] = (short) (oidata & 0xfff);
			}
		}
		rawImage = new RawImage(xsize, ysize, zsize, data, null);

		if (m_Module.m_ProgressMonitor != null) {
			m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_INSERTING
					+ "...");
			m_Module.m_ProgressMonitor.setProgress(95);
		}

		try {
			LinkedList<ImageParam> newpars;

			CStudy cstudy = null;
			boolean returnData = false;

			// Built without encoded bytes; the raw image set next carries the pixels.
			CImage cimage = new CImage(imageInfo, (byte[]) null);

			newpars = new LinkedList<ImageParam>(); // leave out image param 107
			cimage.setRawImage(rawImage);
			for (ImageParam par : imageParams) {
				if (par.getParamNumber() != 107) {
					newpars.add(par);
				}
			}

			cimage.setImageParams(newpars);

			if (m_CUser != null) {
				cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
			}
			// Added volume worklist info
			if (m_WorklistEntry != null)
				PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);

			// Added source image info
			PMDcmTools.addWorkstationInfo(cimage);
			// first
			System.out
					.println("Adding source image 1 info:"
							+ m_CImages.get(0).getImageInfo().getImageID()
							+ ":"
							+ m_CImages.get(0).getStringParam(605));
			// The first three sorted volumes are recorded as attributes 8, 611 and 612, each with
			// its image ID and string param 605; further volumes are not recorded.
			ImageAttrib a1 = new ImageAttrib();
			a1.setAttribType(8);
			a1.setIntValue(first.getImageInfo().getImageID());
			a1.setStringValue(first.getStringParam(605));
			cimage.replaceAttribute(a1);
			// second
			if (m_CImages.size() > 1) {
				System.out
						.println("Adding source image 2 info:"
								+ m_CImages.get(1).getImageInfo().getImageID()
								+ ":"
								+ m_CImages.get(1).getStringParam(605));
				ImageAttrib a2 = new ImageAttrib();
				a2.setAttribType(611);
				a2.setIntValue(m_CImages.get(1).getImageInfo().getImageID());
				a2.setStringValue(m_CImages.get(1).getStringParam(605));
				cimage.replaceAttribute(a2);
			}
			// third
			if (m_CImages.size() > 2) {
				System.out
						.println("Adding source image 3 info:"
								+ m_CImages.get(2).getImageInfo().getImageID()
								+ ":"
								+ m_CImages.get(2).getStringParam(605));
				ImageAttrib a3 = new ImageAttrib();
				a3.setAttribType(612);
				a3.setIntValue(m_CImages.get(2).getImageInfo().getImageID());
				a3.setStringValue(m_CImages.get(2).getStringParam(605));
				cimage.replaceAttribute(a3);
			}

			String msg = null;
			// Without an imaging proxy the new image is kept only in memory and the overlay step
			// below does nothing.
			if (m_Module.m_ImagingProxy != null) {
				m_SavedImage = m_Module.m_ImagingProxy.insertImage(m_CPatient,
						cstudy, cimage, cimage.getArrImage(), m_ClientWsID,
						returnData);
			} else {
				m_SavedImage = cimage;
			}

			// The raw data is attached to the returned image, and the locals are cleared before
			// the collection request so the large arrays can be freed.
			m_SavedImage.setRawImage(rawImage);
			rawImage = null;
			cimage = null;
			Runtime.getRuntime().gc();

			// add proface offset overlay from the first volume that has one
			Iterator iter = m_CImages.iterator();
			// Takes the first overlay of the first sorted volume that has any, and stops after
			// that volume even if no new overlay is created.
			while (m_Module.m_ImagingProxy != null && iter.hasNext()) {
				CImage ci = (CImage) iter.next();
				LinkedList<Overlay> overlays = m_Module.m_ImagingProxy
						.getOverlays(ci.getImageID());
				if (overlays != null && overlays.size() > 0) {
					Overlay o = overlays.getFirst();

					Matrix4d offset = new Matrix4d();
					offset.m03 = o.getX();
					offset.m13 = o.getY();
					offset.m23 = o.getZ();

					Vector3d eulerAngles = new Vector3d();
					eulerAngles.x = o.getRotX();
					eulerAngles.y = o.getRotY();
					eulerAngles.z = o.getRotZ();

					Double[] offs = m_Offs.get(ci.getImageID());
					// Centres of the source volume and of the stitched canvas in the shared voxel
					// frame; their difference times pixel size moves the overlay, with z using the
					// opposite sign from x and y.
					int offx_mapped = (int) (offs[0] + (ci.getRawImage()
							.getWidth() / 2));
					int offy_mapped = (int) (offs[1] + (ci.getRawImage()
							.getHeight() / 2));
					int offz_mapped = (int) (offs[2] + (ci.getRawImage()
							.getNumFrames() / 2));

					int offx_stitched = (int) (m_MinXS + (m_SavedImage
							.getRawImage().getWidth() / 2));
					int offy_stitched = (int) (m_MinYS + (m_SavedImage
							.getRawImage().getHeight() / 2));
					int offz_stitched = (int) (m_MinZS + (m_SavedImage
							.getRawImage().getNumFrames() / 2));

					int offx = offx_mapped - offx_stitched;
					int offy = offy_mapped - offy_stitched;
					// e.g. source centre z 150 and canvas centre z 200 give offz 50 voxels, which
					// is 10 mm at 0.2 mm.
					int offz = offz_stitched - offz_mapped;

					double pixelsize = m_SavedImage.getPixelSize_mm();

					System.out.println("Stiched volume: minXS:" + m_MinXS
							+ ", minYS:" + m_MinYS + ", minZS:" + m_MinZS);
					System.out.println("Current volume offset:x:" + offx
							+ ":y:" + offy + ":z:" + offz);
					System.out.println("Current volume offset(mm):x:" + offx
							* pixelsize + ":y:" + offy * pixelsize + ":z:"
							+ offz * pixelsize);
					System.out.println("ProFace offset:x:" + o.getX() + ":y:"
							+ o.getY() + ":z:" + o.getZ());

					offset.m03 += (offx * pixelsize);
					offset.m13 += (offy * pixelsize);
					offset.m23 += (offz * pixelsize);

					Overlay no = CBCTCaptureDlg.createDefaultProfaceOverlay(
							m_SavedImage.getImageID(), o.getPfImageID(),
							m_CUser != null ? m_CUser.getPersonID() : 0, offset, eulerAngles);

					// A failed overlay insert is logged and does not fail the stitch.
					if (no != null) {
						try {
							m_Module.m_ImagingProxy.insertOverlay(no);
						} catch (Exception e) {
							e.printStackTrace(System.out);
							RxLogWriter
									.writeLogMsg(
											"StitchDialog:createCImage() - Failed to create ProFace overlay",
											e);
							RxLogWriter.writeAllStackTraces();
						}
					}
					break;
				}
			}

		} catch (Throwable e) {
			// Any failure while building or storing the image is shown on the event thread and
			// returns -1.
			e.printStackTrace(System.out);
			final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;

			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(StitchDialog.this, msg,
							ResImg3D.MSG_ERROR_CREATING_STITCHED_IMG,
							JOptionPane.ERROR_MESSAGE);
				}
			});

			return -1;
		}
		return 0;
	}

	/**
	 * 6 cubed: cs_kernel weights are six times the B-spline weights, so the product of three of
	 * them is divided by 216.
	 */
	final static double kernel_div = (double) 6 * 6 * 6;

	/**
	 * Catmull-Rom cubic scaled by 2: 2 at 0, 0 at ±1 and beyond ±2, e.g. 1.125 at 0.5.
	 */
	static double cr_kernel(double x) {
		if (x < -2.0)
			return 0;
		if (x < -1.0)
			return 4 + x * (8 + x * (5 + x));
		if (x < 0.0)
			return 2 + x * x * (-5 + x * -3);
		if (x < 1.0)
			return 2 + x * x * (-5 + x * 3);
		if (x < 2.0)
			return 4 + x * (-8 + x * (5 - x));
		return 0.0;
	}

	/**
	 * Cubic B-spline scaled by 6: 4 at 0, 1 at ±1, 0 from ±2 on; the four weights for any fraction
	 * sum to 6, e.g. 1, 4, 1, 0 for fraction 0.
	 */
	static double cs_kernel(double x) {
		if (x < -2.0)
			return 0;
		if (x < -1.0) {
			double t = 2.0 + x;
			return t * t * t;
		}
		if (x < 0.0)
			return 4 + x * x * (-6 + x * -3);
		if (x < 1.0)
			return 4 + x * x * (-6 + x * 3);
		if (x < 2.0) {
			double t = 2.0 - x;
			return t * t * t;
		}
		return 0.0;
	}

	/**
	 * Tricubic B-spline sample over the 4x4x4 neighbours from floor-1 to floor+2 on each axis;
	 * returns 0 unless all 64 lie inside. The size arguments are last indices, e.g. 399 for 400
	 * frames. With bicubic false it delegates to trilinear sampling.
	 */
	public static double interp(double xdd, double ydd, double zdd, int voxelsizezm1,
			int voxelsizeym1, int voxelsizexm1, int sizex, short[][] data, boolean bicubic) {
		if (!bicubic) {
			return interpBIL(xdd, ydd, zdd, sizex, data);
		}
		int oz1, oy1, ox1;
		oz1 = (int) zdd;
		double dz = zdd - oz1;

		oy1 = (int) ydd;
		double dy = ydd - oy1;

		ox1 = (int) xdd;
		double dx = xdd - ox1;

		double p_g = 0;

		if ((oz1 >= 1) && (oy1 >= 1) && (ox1 >= 1) && oz1 < voxelsizezm1 - 1
				&& oy1 < voxelsizeym1 - 1 && ox1 < voxelsizexm1 - 1) {

			// Distances to the four sample planes are fraction+1, fraction, fraction-1 and
			// fraction-2.
			double dzz = dz + 1;

			for (int l = -1; l < 3; l++) {
				int oz2 = oz1 + l;
				double k0 = cs_kernel(dzz);

				double dyy = dy + 1;
				for (int n = -1; n < 3; n++) {

					double k1 = k0 * cs_kernel(dyy);

					double dxx = dx + 1;

					int i = (oy1 + n) * sizex + ox1 - 1;
					double k2 = k1 * cs_kernel(dxx);
					p_g += k2 * data[oz2][i] / kernel_div;
					dxx -= 1;
					i++;
					k2 = k1 * cs_kernel(dxx);
					p_g += k2 * data[oz2][i] / kernel_div;
					dxx -= 1;
					i++;
					k2 = k1 * cs_kernel(dxx);
					p_g += k2 * data[oz2][i] / kernel_div;
					dxx -= 1;
					i++;
					k2 = k1 * cs_kernel(dxx);
					p_g += k2 * data[oz2][i] / kernel_div;

					dyy -= 1;
				}

				dzz -= 1;
			}
			return p_g;
		}
		return 0.0;
	}

	/**
	 * Form for square slices: the row count is taken equal to the row length.
	 */
	public static double interpBIL(double xdd, double ydd, double zdd, int sizex,
			short[][] data) {
		return interpBIL(xdd, ydd, zdd, sizex, sizex, data);
	}

	/**
	 * Trilinear sample from the eight neighbours of (x, y, z); returns 0 unless all eight lie
	 * inside. offs1 is (x, y) in a frame and offs3 is (x+1, y+1), so offs3-1 is (x, y+1) and
	 * offs1+1 is (x+1, y).
	 */
	public static double interpBIL(double xdd, double ydd, double zdd,
			int sizex, int sizey, short[][] data) {

		int noxif = (int) xdd;
		int noyif = (int) ydd;
		int nozif = (int) zdd;

		int nozic = nozif + 1;

		if (noxif >= 0 && noyif >= 0 && nozif >= 0 && noxif + 1 < sizex
				&& noyif + 1 < sizey && nozic < data.length) {

			double xd = xdd - noxif;
			double yd = ydd - noyif;
			double zd = zdd - nozif;

			int offs1 = sizex * noyif + noxif;
			int offs3 = offs1 + sizex + 1;

			double omzd = 1 - zd;
			double omyd = 1 - yd;

			return ((data[nozif][offs1] * omzd + data[nozic][offs1] * zd)
					* omyd + (data[nozif][offs3 - 1] * omzd + data[nozic][offs3 - 1]
					* zd)
					* yd)
					* (1 - xd)
					+ ((data[nozif][offs1 + 1] * omzd + data[nozic][offs1 + 1]
							* zd)
							* omyd + (data[nozif][offs3] * omzd + data[nozic][offs3]
							* zd)
							* yd) * xd;
		}
		return 0.0;
	}

	/**
	 * Scores one candidate tilt: each data voxel of the first half-size volume that falls inside
	 * the second's box at the current shift is rotated about the grid centre and compared with a
	 * trilinear sample of the second volume within its row extents. Returns the sum of absolute
	 * differences and the compared count; failed reads are caught and skipped.
	 */
	private int[] rotate(double anglez, double angley, double anglex, int zs,
			int ys, int xs, int hzs, int hys, int hxs, int botchop, double offx,
			double offy, double offz, double offx2, double offy2, double offz2,
			double oz, double oy, double ox, int[][] lowcomp, int[][] highcomp,
			int[][] lowcomp2, int[][] highcomp2, short[][] curdata,
			short[][] curdata2, double dstep) {
		// Candidate angle in degrees is the current angle plus step times cell offset, e.g. 0.25 +
		// 0.125 * -1 = 0.125.
		double radz = (dstep * oz + anglez) * Math.PI / 180.0;
		double rady = (dstep * oy + angley) * Math.PI / 180.0;
		double radx = (dstep * ox + anglex) * Math.PI / 180.0;
		double cx = Math.cos(radx);
		double sx = Math.sin(radx);
		double cy = Math.cos(rady);
		double sy = Math.sin(rady);
		double cz = Math.cos(radz);
		double sz = Math.sin(radz);

		int zsm = zs - 1;
		int ysm = ys - 1;
		int xsm = xs - 1;
		int count = 0;
		int hits = 0;
		int se = 0;

		for (int z = zs - botchop; z >= 0; z--) {
			if (z + offz >= offz2 && z + offz < offz2 + zs) {
				double offtoz = (double) z + offz - offz2;
				for (int y = ys; --y >= 0;) {
					int smally = xs * y;
					if (y + offy >= offy2 && y + offy < offy2 + ys) {
						double offtoy = (double) y + offy - offy2;
						if (z < lowcomp.length && z < highcomp.length
								&& y < lowcomp[z].length
								&& y < highcomp[z].length) {
							int lowc = lowcomp[z][y];
							int highc = highcomp[z][y];
							if (lowc >= 0 && highc >= 0) {
								for (int x = highc; x >= lowc; x--) {
									if (x + offx >= offx2
											&& x + offx < offx2 + xs) {

										double offtox = (double) x + offx
												- offx2;
										try {
											double nox = offtox - hxs;
											double noy = offtoy - hys;
											double noz = offtoz - hzs;

											// Rotation order is about x (mixing y and z), then y,
											// then z, the same order the resampling in
											// createCImage uses.
											double nofftoy = noy * cx - noz
													* sx;
											double nofftoz = noy * sx + noz * cx;

											noy = nofftoy;
											noz = nofftoz;

											nofftoz = noz * cy - nox * sy;
											double nofftox = (noz * sy + nox
													* cy);

											noz = nofftoz;
											nox = nofftox;

											nofftox = (nox * cz - noy * sz);
											nofftoy = nox * sz + noy * cz;

											noy = nofftoy;
											nox = nofftox;

											nox += hxs;
											noy += hys;
											noz += hzs;

											int noxif = (int) nox;
											int noyif = (int) noy;
											int nozif = (int) noz;

											if (nox >= 0 && nox < xsm
													&& noy >= 0 && noy < ysm
													&& noz >= 0 && noz < zsm
													&& nozif < lowcomp2.length
													&& nozif < highcomp2.length
													&& y < lowcomp2[nozif].length
													&& y < highcomp2[nozif].length) {
												int lowc2 = lowcomp2[nozif][noyif];
												int highc2 = highcomp2[nozif][noyif];
												if ((lowc2 >= 0)
														&& (highc2 >= 0)
														&& (nox >= lowc2)
														&& nox <= highc2) {
													int newdata = curdata[z][smally
															+ x] & 0xfff;
													int oldval = 0;

													int noxic = noxif + 1;
													int nozic = nozif + 1;

													double xd = nox - noxif;
													double yd = noy - noyif;
													double zd = noz - nozif;

													int xfyfzf, xfyczf, xfyfzc, xfyczc;
													int xcyfzf, xcyczf, xcyfzc, xcyczc;

													int xsnoyif = xs * noyif;
													int xsnoyic = xsnoyif + xs;

													xfyfzf = curdata2[nozif][xsnoyif
															+ noxif] & 0xffff;
													xfyfzc = curdata2[nozic][xsnoyif
															+ noxif] & 0xffff;
													xfyczf = curdata2[nozif][xsnoyic
															+ noxif] & 0xffff;
													xfyczc = curdata2[nozic][xsnoyic
															+ noxif] & 0xffff;
													xcyfzf = curdata2[nozif][xsnoyif
															+ noxic] & 0xffff;
													xcyfzc = curdata2[nozic][xsnoyif
															+ noxic] & 0xffff;
													xcyczf = curdata2[nozif][xsnoyic
															+ noxic] & 0xffff;
													xcyczc = curdata2[nozic][xsnoyic
															+ noxic] & 0xffff;

													double i1, i2, j1, j2, w1, w2;
													i1 = (xfyfzf * (1 - zd) + xfyfzc
															* zd);
													i2 = (xfyczf * (1 - zd) + xfyczc
															* zd);
													j1 = (xcyfzf * (1 - zd) + xcyfzc
															* zd);
													j2 = (xcyczf * (1 - zd) + xcyczc
															* zd);
													w1 = i1 * (1 - yd) + i2 * yd;
													w2 = j1 * (1 - yd) + j2 * yd;
													oldval = (int) (w1
															* (1 - xd) + w2
															* xd + 0.5);

													int newdata2 = oldval;

													int e = newdata2 - newdata;

													if (e < 0)
														e = -e;

													se += e;
													count++;
												}
											}
										} catch (Exception e) {
											hits++;
										}
									}
								}
							}
						}
					}
				}

			}
		}
		int res[] = { se, count };
		return res;
	}

	/**
	 * Scores one candidate shift (ooz, ooy, oox half voxels) of the second volume against the
	 * first at the current angles, returning the same sum and count as rotate; only voxels inside
	 * both volumes' row extents count.
	 */
	private int[] translate(double anglez, double angley, double anglex, int zs,
			int ys, int xs, int hzs, int hys, int hxs, int botchop, double offx,
			double offy, double offz, double offx2, double offy2, double offz2,
			double ooz, double ooy, double oox, int[][] lowcomp,
			int[][] highcomp, int[][] lowcomp2, int[][] highcomp2,
			short[][] curdata, short[][] curdata2, double dstep) {
		double radz = anglez * Math.PI / 180.0;
		double rady = angley * Math.PI / 180.0;
		double radx = anglex * Math.PI / 180.0;
		double cx = Math.cos(radx);
		double sx = Math.sin(radx);
		double cy = Math.cos(rady);
		double sy = Math.sin(rady);
		double cz = Math.cos(radz);
		double sz = Math.sin(radz);

		int zsm = zs - 1;
		int ysm = ys - 1;
		int xsm = xs - 1;
		int count = 0;
		int hits = 0;
		int se = 0;

		for (int z = zs - botchop; z >= 0; z--) {

			if (z + offz >= (offz2 + ooz) && z + offz < offz2 + ooz + zs) {
				double offtoz = (double) z + offz - offz2 - ooz;

				int smallz = (int) offtoz;

				if (offtoz >= 0 && offtoz < zs) {

					for (int y = ys; --y >= 0;) {

						if (y + offy >= offy2 + ooy
								&& y + offy < offy2 + ooy + ys) {
							double offtoy = (double) y + offy - offy2 - ooy;

							if (offtoy >= 0 && offtoy < ys) {
								int smally = xs * y;
								int smally2 = xs * (int) offtoy;

								if (z < lowcomp.length && z < highcomp.length
										&& y < lowcomp[z].length
										&& y < highcomp[z].length) {
									int lowc = lowcomp[z][y];
									int highc = highcomp[z][y];
									int z2 = (int) offtoz;
									int y2 = (int) offtoy;
									if (z2 < lowcomp2.length
											&& z2 < highcomp2.length
											&& y2 < lowcomp2[z2].length
											&& y2 < highcomp2[z2].length) {
										int lowc2 = lowcomp2[z2][y2];
										int highc2 = highcomp2[z2][y2];
										if (lowc >= 0 && highc >= 0
												&& lowc2 >= 0 && highc2 >= 0) {
											for (int x = highc; x >= lowc; x--) {
												if (x + offx >= offx2 + oox
														&& x + offx < offx2
																+ oox + xs) {

													double offtox = (double) x
															+ offx - offx2 - oox;

													if (offtox >= lowc2
															&& offtox <= highc2) {
														try {

															int newdata = curdata[z][smally
																	+ x] & 0xfff;

															// In shift-only mode coarse steps compare with the
															// nearest voxel at the truncated position; the 0.5
															// step and tilt mode go through rotation and
															// trilinear sampling, which with zero angles is a
															// plain sub-voxel sample.
															if (!m_Tilt
																	&& dstep != 0.5) {

																int newdata2 = curdata2[smallz][smally2
																		+ (int) offtox] & 0xfff;

																int e = newdata2
																		- newdata;

																if (e < 0)
																	e = -e;

																se += e;
																count++;

															} else {
																double nox = offtox
																		- hxs;
																double noy = offtoy
																		- hys;
																double noz = offtoz
																		- hzs;

																double nofftoy = noy
																		* cx
																		- noz
																		* sx;
																double nofftoz = noy
																		* sx
																		+ noz
																		* cx;

																noy = nofftoy;
																noz = nofftoz;

																nofftoz = noz
																		* cy
																		- nox
																		* sy;
																double nofftox = (noz
																		* sy + nox
																		* cy);

																noz = nofftoz;
																nox = nofftox;

																nofftox = (nox
																		* cz - noy
																		* sz);
																nofftoy = nox
																		* sz
																		+ noy
																		* cz;

																noy = nofftoy;
																nox = nofftox;

																nox += hxs;
																noy += hys;
																noz += hzs;

																int noxif = (int) nox;
																int noyif = (int) noy;
																int nozif = (int) noz;

																// Sample positions outside the second volume or
																// within its last botchop frames are skipped.
																if (nox < 0
																		|| nox >= xsm
																		|| noy < 0
																		|| noy >= ysm
																		|| noz < 0
																		|| noz >= zsm
																				- botchop) {

																} else {

																	lowc2 = lowcomp2[nozif][noyif];
																	highc2 = highcomp2[nozif][noyif];
																	if (!(lowc2 >= 0
																			&& highc2 >= 0
																			&& nox >= lowc2 && nox <= highc2)) {

																	} else {
																		int oldval = 0;

																		int noxic = noxif + 1;
																		int nozic = nozif + 1;

																		double xd = nox
																				- noxif;
																		double yd = noy
																				- noyif;
																		double zd = noz
																				- nozif;

																		int xfyfzf, xfyczf, xfyfzc, xfyczc;
																		int xcyfzf, xcyczf, xcyfzc, xcyczc;

																		int xsnoyif = xs
																				* noyif;
																		int xsnoyic = xsnoyif
																				+ xs;

																		xfyfzf = curdata2[nozif][xsnoyif
																				+ noxif] & 0xffff;
																		xfyfzc = curdata2[nozic][xsnoyif
																				+ noxif] & 0xffff;
																		xfyczf = curdata2[nozif][xsnoyic
																				+ noxif] & 0xffff;
																		xfyczc = curdata2[nozic][xsnoyic
																				+ noxif] & 0xffff;
																		xcyfzf = curdata2[nozif][xsnoyif
																				+ noxic] & 0xffff;
																		xcyfzc = curdata2[nozic][xsnoyif
																				+ noxic] & 0xffff;
																		xcyczf = curdata2[nozif][xsnoyic
																				+ noxic] & 0xffff;
																		xcyczc = curdata2[nozic][xsnoyic
																				+ noxic] & 0xffff;

																		double i1, i2, j1, j2, w1, w2;

																		i1 = (xfyfzf
																				* (1 - zd) + xfyfzc
																				* zd);
																		i2 = (xfyczf
																				* (1 - zd) + xfyczc
																				* zd);
																		j1 = (xcyfzf
																				* (1 - zd) + xcyfzc
																				* zd);
																		j2 = (xcyczf
																				* (1 - zd) + xcyczc
																				* zd);
																		w1 = i1
																				* (1 - yd)
																				+ i2
																				* yd;
																		w2 = j1
																				* (1 - yd)
																				+ j2
																				* yd;
																		oldval = (int) (w1
																				* (1 - xd) + w2
																				* xd + 0.5);

																		int newdata2 = oldval;

																		int e = newdata2
																				- newdata;
																		if (e < 0)
																			e = -e;

																		se += e;
																		count++;
																	}
																}
															}
														} catch (Exception e) {
															hits++;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		int res[] = { se, count };
		return res;
	}

	/**
	 * Builds the preview panel, volume picker, view, background and match-mode choosers, the
	 * slider area and size labels, and wires mouse handling on the preview. The final
	 * setSelectedIndex calls set m_Side, m_Auto and m_Tilt for the starting state through their
	 * listeners.
	 */
	private void initGUI() {
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Paints child components first, then draws the volume slices over them.
		final JPanel adjust = new JPanel() {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				paintAdjust(g);
			}
		};

		m_Adjust = adjust;

		adjust.setLayout(new BoxLayout(adjust, BoxLayout.Y_AXIS));

		adjust.setAlignmentX(Component.LEFT_ALIGNMENT);
		adjust.setAlignmentY(Component.TOP_ALIGNMENT);

		// The preview is 600x300, or 900x450 unless either small-mode check is true.
		Dimension d = new Dimension(600, 300);

		if (m_Module.m_App.isInSmallXMode() || m_Module.m_App.isInSmallYMode()) {

		} else {
			d = new Dimension(900, 450);
		}

		adjust.setMinimumSize(d);
		adjust.setPreferredSize(d);
		adjust.setMaximumSize(d);
		adjust.setSize(d);
		adjust.setBackground(Color.black);
		adjust.setBorder(BorderFactory.createLineBorder(Color.black, 1));

		JPanel sel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		final JButton add = new JButton(DiagResource.L_BTN_ADD);
		final JButton remove = new JButton(DiagResource.L_BTN_REMOVE);

		// Shares the model of m_CBox, so its selected index is also an index into m_Images.
		final JComboBox bo = new JComboBox(m_CBox.getModel());

		sel.add(bo);
		sel.add(Box.createHorizontalGlue());
		sel.add(add);
		sel.add(Box.createHorizontalStrut(2));
		sel.add(remove);

		p.add(sel);

		int bow = 400;
		if (m_Module.m_App.isInSmallXMode() || m_Module.m_App.isInSmallYMode()) {

		} else {
			bow = 600;
		}

		bo.setMaximumSize(new Dimension(bow,
				(int) (bo.getPreferredSize().getHeight())));
		bo.setPreferredSize(new Dimension(bow,
				(int) (bo.getPreferredSize().getHeight())));

		AbstractAction addvolume = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int ind = bo.getSelectedIndex();
				if (ind >= 0) {
					ImageInfo ii = m_Images.get(ind);
					// Only image subtype 1 is accepted, and an ID already in the list is refused.
					if (ii.getImageSubType() != 1) {
						JOptionPane
								.showMessageDialog(StitchDialog.this,
										"Only 3D Volumes Can Be Stitched",
										"Wrong Image Type",
										JOptionPane.ERROR_MESSAGE);

						return;
					}
					for (CImage cim : m_CImages) {
						if (cim.getImageID() == ii.getImageID()) {
							JOptionPane.showMessageDialog(
									StitchDialog.this,
									ResImg3D.MSG_THIS_VOLUME_ALREADY_ADDED,
									ResImg3D.MSG_VOLUME_ALREADY_ADDED,
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					CImage ci = m_Module.readImageDataForStitching(ii);
					if (ci != null) {
						RawImage ri = ci.getRawImage();
						if (ri != null) {
							short[][] data = ri.getData16();

							int frames = ri.getNumFrames();
							int minframe = 0;
							int maxframe = frames;

							// Trims frames without a positive voxel from both ends, e.g. 100
							// frames with 0-4 and 95-99 empty keep frames 5 to 94, 90 in all; the
							// kept frame arrays are reused, not copied.
							for (int i = 0; i < frames; i++) {
								boolean cancel = false;
								for (int j = 0; j < data[i].length; j++)
									if (data[i][j] > 0) {
										cancel = true;
										break;
									}
								if (cancel)
									break;
								minframe = i + 1;
							}

							for (int i = frames; --i >= 0;) {
								boolean cancel = false;
								for (int j = 0; j < data[i].length; j++)
									if (data[i][j] > 0) {
										cancel = true;
										break;
									}
								if (cancel)
									break;
								maxframe = i;
							}

							if (maxframe < frames || minframe > 0) {
								System.out
										.println("StitchDialog:AddVolume:minframe:"
												+ minframe
												+ ":maxframe:"
												+ maxframe);
								int newframes = maxframe - minframe;
								short[][] newdata = new short[newframes][];
								for (int i = 0; i < newframes; i++)
									newdata[i] = data[i + minframe];
								ri.setData16(newdata);
								ri.setNumFrames(newframes);
							}
						}
						addImage(ci);
					}
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		add.addActionListener(addvolume);

		AbstractAction removevolume = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Removes by image ID; the volume's offsets, slider and visibility entries stay in
				// their tables.
				int ind = bo.getSelectedIndex();
				if (ind >= 0) {
					ImageInfo ii = m_Images.get(ind);

					CImage toremove = null;
					for (CImage cim : m_CImages) {
						if (cim.getImageID() == ii.getImageID()) {
							toremove = cim;
							break;
						}
					}
					if (toremove != null) {
						removeImage(toremove);
					}
					return;
				}
			}
		};
		remove.addActionListener(removevolume);

		p.add(Box.createVerticalStrut(2));
		p.add(adjust);
		String sides[] = { ResImg3D.L_STITCHING_HORIZONTAL, ResImg3D.L_STITCHING_VERTICAL };
		final JComboBox sd = new JComboBox(sides);
		String colors[] = { ResImg3D.L_STITCHING_BG_BLACK, ResImg3D.L_STITCHING_BG_WHITE };
		final JComboBox bg = new JComboBox(colors);

		// Index order matters: 0 is auto with tilt, 1 auto shift only, 2 manual, as read by the
		// listener below and by addImage.
		String modes[] = { ResImg3D.L_STITCHING_MODE_AUTO_TILT, ResImg3D.L_STITCHING_MODE_AUTO,
				ResImg3D.L_STITCHING_MODE_MANUAL };
		final JComboBox mo = new JComboBox(modes);

		JPanel opt = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		opt.add(new JLabel(ResImg3D.L_STITCHING_MODE));
		opt.add(Box.createHorizontalStrut(2));
		opt.add(sd);
		opt.add(Box.createHorizontalGlue());
		opt.add(new JLabel(ResImg3D.L_STITCHING_BG));
		opt.add(Box.createHorizontalStrut(2));
		opt.add(bg);
		opt.add(Box.createHorizontalGlue());
		opt.add(new JLabel(ResImg3D.L_STITCHING_MATCH_MODE));
		opt.add(Box.createHorizontalStrut(2));
		opt.add(mo);

		p.add(Box.createVerticalStrut(2));
		p.add(opt);
		m_Sliders = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_Sliders.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_STITCHING_ADJUST_SLICES));
		m_Sliders.setVisible(false);

		p.add(Box.createVerticalStrut(2));
		p.add(m_Sliders);

		JPanel sizepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		sizepanel.add(new JLabel(ResImg3D.L_STITCHING_SIZE + ":"));
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(m_XSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel("\u00D7"));
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(m_YSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel("\u00D7"));
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(m_ZSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel(ResImg3D.L_STITCHING_VOXELS + ","));
		sizepanel.add(Box.createHorizontalStrut(4));
		sizepanel.add(m_XmmSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel("\u00D7"));
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(m_YmmSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel("\u00D7"));
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(m_ZmmSize);
		sizepanel.add(Box.createHorizontalStrut(2));
		sizepanel.add(new JLabel("mm"));

		p.add(Box.createVerticalStrut(2));
		p.add(sizepanel);

		add(p);

		// The background choice also drives getSlice's colouring and transparency.
		bg.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (bg.getSelectedIndex() == 0) {
					m_Black = true;
					adjust.setBackground(Color.black);
				}

				if (bg.getSelectedIndex() == 1) {
					m_Black = false;
					adjust.setBackground(Color.white);
				}
			}
		});

		sd.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent actionEvent) {
				// Switching the view rebuilds the sliders because their range depends on it.
				if (sd.getSelectedIndex() == 0)
					m_Side = false;
				else
					m_Side = true;
				makeSliders();
				repaint();
			}
		});

		mo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (mo.getSelectedIndex() == 0) {
					m_Auto = true;
					m_Tilt = true;
				}
				if (mo.getSelectedIndex() == 1) {
					m_Auto = true;
					m_Tilt = false;
				}

				if (mo.getSelectedIndex() == 2) {
					m_Auto = false;
					m_Tilt = false;
				}

				repaint();
			}
		});
		m_Mode = mo;

		m_Adjust.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent me) {
				// Each wheel notch multiplies by 0.9 or 1.1, e.g. 1.0 goes to 0.9, then 0.81; the
				// result is clamped to 0.3..1.5.
				if (me.getWheelRotation() > 0)
					m_Scale = m_Scale * 0.9;
				else
					m_Scale = m_Scale * 1.1;
				if (m_Scale < 0.3)
					m_Scale = 0.3;
				if (m_Scale > 1.5)
					m_Scale = 1.5;
				System.out.println("m_Scale:" + m_Scale);
				repaint();
			}
		});

		m_Adjust.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent me) {
				// Plain movement ends any drag, so the next drag starts by picking a volume again.
				m_LastPoint = null;
				m_FirstPoint = null;
				m_LastIndex = -1;
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				int minindex = 0, preminindex = 0;
				int curmin = -1, curpremin = -1;

				// The first drag event picks the volume whose screen centre is nearest the
				// pointer.
				if (m_LastIndex < 1) {
					System.out.println("MOUSE:" + me.getX() + ":" + me.getY());
					for (CImage ci : m_CImages) {
						Integer[] coords = getScreenCoords(ci);
						System.out.println("COORDS:" + ci.getImageID() + ":"
								+ coords[0] + ":" + coords[1]);
						int dist = (coords[0] - me.getX())
								* (coords[0] - me.getX());
						dist += (coords[1] - me.getY())
								* (coords[1] - me.getY());
						if (dist < curmin || curmin < 0) {
							curmin = dist;
							minindex = ci.getImageID();
						}
					}
					m_LastIndex = minindex;
					System.out.println("MININDEX:" + minindex);
				}

				// Anchors the drag with the pointer position and the volume's current offsets.
				if (m_FirstPoint == null && m_LastIndex > 0) {
					m_FirstPoint = me.getPoint();

					Double[] offs = m_Offs.get(m_LastIndex);
					m_OffStorage[0] = offs[0];
					m_OffStorage[1] = offs[1];
					m_OffStorage[2] = offs[2];
				}

				// Once a drag happens with two or more volumes, paintAdjust stops moving the
				// preview origin for that view, so the picture does not shift under the pointer.
				if (m_CImages.size() > 1) {
					if (m_Side) {
						m_NeverDraggedVertical = false;
					} else {
						m_NeverDraggedHorizontal = false;
					}
				}

				// From the second drag event on, the offset is set from the anchor by pointer
				// travel divided by the zoom; right-button drags select a volume but do not move
				// it.
				if (m_LastPoint != null && m_LastIndex > 0) {
					int dx = (int) ((me.getX() - m_FirstPoint.x) / m_Scale);
					int dy = (int) ((me.getY() - m_FirstPoint.y) / m_Scale);

					if (SwingUtilities.isRightMouseButton(me)) {
						return;
					}

					if (m_Side) {
						Double[] offs = m_Offs.get(m_LastIndex);
						offs[0] = m_OffStorage[0] + dx;
						offs[2] = m_OffStorage[2] + dy;
						m_Offs.put(m_LastIndex, offs);
					} else {
						Double[] offs = m_Offs.get(m_LastIndex);
						offs[0] = m_OffStorage[0] + dx;
						offs[1] = m_OffStorage[1] + dy;
						m_Offs.put(m_LastIndex, offs);
					}

					// Auto snap: finds the nearest other volume and, if their screen images
					// overlap, searches for the small pixel shift that best matches them.
					if (m_Auto) {
						for (CImage ci : m_CImages) {
							Integer[] coords = getScreenCoords(ci);
							int dist = (coords[0] - me.getX())
									* (coords[0] - me.getX());
							dist += (coords[1] - me.getY())
									* (coords[1] - me.getY());
							if (ci.getImageID() != m_LastIndex
									&& (curpremin < 0 || dist < curpremin)) {
								curpremin = dist;
								preminindex = ci.getImageID();
							}
						}

						m_LastPreIndex = preminindex;
						minindex = m_LastIndex;
						if (preminindex > 0 && preminindex != minindex) {
							// recognition of overlap and x-y shift happens
							// here
							CImage closest = null, current = null;
							for (CImage cim : m_CImages) {
								if (cim.getImageID() == preminindex)
									closest = cim;
								if (cim.getImageID() == minindex)
									current = cim;
							}

							Integer[] coords1 = getScreenCoords(closest);
							Integer[] coords2 = getScreenCoords(current);
							BufferedImage im1 = m_ScrImages
									.get(closest.getImageID());
							BufferedImage im2 = m_ScrImages
									.get(current.getImageID());
							int xs = im1.getWidth();
							int ys = im1.getHeight();
							Rectangle r1 = new Rectangle(coords1[0],
									coords1[1], im1.getWidth(), im1.getHeight());
							Rectangle r2 = new Rectangle(coords2[0],
									coords2[1], im2.getWidth(), im2.getHeight());

							if (r1.intersects(r2)) {
								Rectangle overlap = r1.intersection(r2);

								if (r1.width > 10 && r1.height > 10) {

									DataBuffer db1 = im1.getData()
											.getDataBuffer();
									DataBuffer db2 = im2.getData()
											.getDataBuffer();

									int[] data1 = ((DataBufferInt) db1)
											.getData();
									int[] data2 = ((DataBufferInt) db2)
											.getData();

									int data1len = data1.length;
									int data2len = data2.length;

									int offsx = coords1[0] - coords2[0];
									int offsy = coords1[1] - coords2[1];

									int curyoffs = -5;

									int curxoffs, diff, frs1, frs2, of1, of2, overlapy, overlapx, xc, yc;

									int curmindif = -1;

									bestx = 0;
									besty = 0;

									// Coarse search over shifts -4 to 5 on both axes, sampling
									// every 4th row and column (one step in the test plus 3),
									// comparing the low byte of each ARGB pixel where both are
									// nonzero.
									for (yc = 0; yc < 10; yc++) {
										curyoffs++;
										curxoffs = -5;
										for (xc = 0; xc < 10; xc++) {
											curxoffs++;
											overlapy = overlap.y - coords1[1]
													+ 5;
											overlapx = overlap.x - coords1[0]
													+ 5;
											diff = 0;
											boolean breaked;
											for (int y = overlapy
													+ overlap.height - 5; --y >= overlapy; y -= 3) {
												frs1 = y * xs;
												frs2 = (y + offsy + curyoffs)
														* xs;
												breaked = false;
												for (int x = overlapx
														+ overlap.width - 5; --x >= overlapx; x -= 3) {
													try {
														of1 = frs1 + x;
														of2 = frs2 + x + offsx
																+ curxoffs;
														if (of1 < data1len
																&& of2 < data2len) {
															int d1 = data1[of1] & 0xff;
															int d2 = data2[of2] & 0xff;

															if (d1 > 0 && d2 > 0) {
																int di = d1 - d2;
																if (di < 0)
																	di = -di;
																diff += di;
															}
														}
													} catch (Exception e) {
														System.out
																.println("breaked1");
														breaked = true;
														break;
													}
													if (breaked)
														break;
												}
											}
											if (curmindif < 0
													|| diff < curmindif) {
												curmindif = diff;
												bestx = curxoffs;
												besty = curyoffs;
											}
										}
									}

									curmindif = -1;

									// Fine search over the best shift and its neighbours on each
									// axis, using every pixel.
									curyoffs = besty - 2;
									for (yc = 0; yc < 3; yc++) {
										curyoffs++;
										curxoffs = bestx - 2;
										for (xc = 0; xc < 3; xc++) {
											curxoffs++;
											overlapy = overlap.y - coords1[1]
													+ 5;
											overlapx = overlap.x - coords1[0]
													+ 5;
											diff = 0;
											boolean breaked;
											for (int y = overlapy
													+ overlap.height - 5; --y >= overlapy;) {
												frs1 = y * xs;
												frs2 = (y + offsy + curyoffs)
														* xs;
												breaked = false;
												for (int x = overlapx
														+ overlap.width - 5; --x >= overlapx;) {
													try {
														of1 = frs1 + x;
														of2 = frs2 + x + offsx
																+ curxoffs;
														if (of1 < data1len
																&& of2 < data2len) {
															int d1 = data1[of1] & 0xff;
															int d2 = data2[of2] & 0xff;

															if (d1 > 0 && d2 > 0) {
																int di = d1 - d2;
																if (di < 0)
																	di = -di;
																diff += di;
															}
														}
													} catch (Exception e) {
														System.out
																.println("breaked2");
														breaked = true;
														break;
													}
													if (breaked)
														break;
												}
											}
											if (curmindif < 0
													|| diff < curmindif) {
												curmindif = diff;
												bestx = curxoffs;
												besty = curyoffs;
											}
										}
									}
									// Only shifts from -3 to 4 are applied, later on the event
									// thread, by subtracting them from the dragged volume's
									// offsets.
									if (besty > -4 && besty < 5 && bestx > -4
											&& bestx < 5) {
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												if (m_Side) {
													Double[] offs = m_Offs
															.get(m_LastIndex);
													offs[0] -= bestx;
													offs[2] -= besty;
													m_Offs.put(m_LastIndex,
															offs);
												} else {
													Double[] offs = m_Offs
															.get(m_LastIndex);
													offs[0] -= bestx;
													offs[1] -= besty;
													m_Offs.put(m_LastIndex,
															offs);
												}

												repaint();
											}
										});
									}

								}
							}
						}
					}
					repaint();
				}
				m_LastPoint = me.getPoint();
			}
		});
		// Sets the starting view and mode: vertical starts with tilt matching, otherwise
		// shift-only matching.
		if (m_Vertical) {
			sd.setSelectedIndex(1);
			mo.setSelectedIndex(0);
		} else {
			sd.setSelectedIndex(0);
			mo.setSelectedIndex(1);
		}
	}

	/**
	 * Set once a volume with one of the listed values of param 1000 is added; it picks the default
	 * z offsets and enables the ID-based swap.
	 */
	boolean m_FirstImageAdded = false;

	/**
	 * Computes a starting placement from the image's params and adds the volume. Params 601 and
	 * 602 divided by pixel size give the centre in voxels, so the stored corner is that minus half
	 * the size, e.g. 20 at 0.2 with width 400 gives 100 - 200 = -100. Without both params no
	 * offsets are stored and painting places the volume at 0.
	 */
	private void addImage(CImage image) {

		ImageParam ipxpos = image.getImageParam(601);
		ImageParam ipypos = image.getImageParam(602);

		ImageParam ipzpos = image.getImageParam(622);

		double zoff = -1;
		if (ipzpos != null) {
			zoff = ipzpos.getDoubleValue();
			System.out.println("StitchDialog:addImage:PTAG_3D_ZPOS:" + zoff);
		}

		m_PixelSize = image.getPixelSize_mm();

		int width = image.getRawImage().getWidth();
		int height = image.getRawImage().getHeight();
		Double offz = new Double(0);

		boolean maxvert = false;

		ImageParam ip = image.getImageParam(1000);

		// For these values x and y offsets are forced to 0 and z comes from param 622; when that
		// is missing or below 1 the first such volume gets 0 and later ones a fixed default, e.g.
		// 101 at 0.2 gives -505.
		if (ip != null && (int) (ip.getDoubleValue()) == 216) {
			if (zoff < 1) {
				if (!m_FirstImageAdded)
					zoff = 0.0;
				else
					zoff = 101.0;
			}

			if (!m_FirstImageAdded)
				offz = -(zoff / m_PixelSize);
			else
				offz = -(zoff / m_PixelSize);

			m_FirstImageAdded = true;
			maxvert = true;
		}

		if (ip != null
				&& (((int) (ip.getDoubleValue()) == 225) || ((int) (ip
						.getDoubleValue()) == 320))) {
			if (zoff < 1) {
				if (!m_FirstImageAdded)
					zoff = 0.0;
				else
					zoff = 70.0;
			}

			if (!m_FirstImageAdded)
				offz = -(zoff / m_PixelSize);
			else
				offz = -(zoff / m_PixelSize);

			m_FirstImageAdded = true;
			maxvert = true;
		}

		if (ip != null
				&& (((int) (ip.getDoubleValue()) == 226)
						|| ((int) (ip.getDoubleValue()) == 206)
						|| ((int) (ip.getDoubleValue()) == 312)
						|| ((int) (ip.getDoubleValue()) == 322)
						|| ((int) (ip.getDoubleValue()) == 324)
						|| ((int) (ip.getDoubleValue()) == 334)
						|| ((int) (ip.getDoubleValue()) == 217) || ((int) (ip
						.getDoubleValue()) == 314))) {

			// These values switch to manual matching.
			m_Auto = false;
			m_Tilt = false;

			m_Mode.setSelectedIndex(2);
		}

		if (ipxpos != null && ipypos != null) {
			System.out.println("StitchDialog:addImage:XPOS:"
					+ ipxpos.getDoubleValue() + ":YPOS:"
					+ ipypos.getDoubleValue());

			Double[] offs = new Double[3];

			int offx = (int) (((ipxpos.getDoubleValue()) / m_PixelSize) - (width / 2));
			int offy = (int) (((ipypos.getDoubleValue()) / m_PixelSize) - (height / 2));

			offs[0] = maxvert ? new Double(0) : new Double(offx);
			offs[1] = maxvert ? new Double(0) : new Double(offy);
			offs[2] = offz;

			m_Offs.put(image.getImageID(), offs);

			System.out.println("StitchDialog:addImage:xoff:" + offs[0]
					+ ":yoff:" + offs[1] + ":zoff:" + offs[2]);
		} else {
			System.out
					.println("StitchDialog:addImage:no 3D XPOS or YPOS for volume");
		}

		m_CImages.add(image);

		// When the second volume arrives and the first has the larger string param 605 read as a
		// number, their offsets are swapped; values that do not parse are printed and left alone.
		if (m_FirstImageAdded && m_CImages.size() == 2) {
			// update image order by id number once
			CImage first = m_CImages.get(0);
			String id1 = first.getStringParam(605);
			String id2 = image.getStringParam(605);
			if (id1 != null && id2 != null) {
				try {
					long rid1 = Long.parseLong(id1);
					long rid2 = Long.parseLong(id2);

					if (rid1 > rid2) {
						Double[] offs1 = m_Offs.get(first.getImageID());
						Double[] offs2 = m_Offs.get(image.getImageID());

						if ((offs1 != null) && (offs2 != null)) {
							m_Offs.put(image.getImageID(), offs1);
							m_Offs.put(first.getImageID(), offs2);
						}
						System.out
								.println("StitchDialog:addImage:switching volume positions based on rec_pc_image_id");
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
		}

		makeSliders();

		repaint();

	}

	private void removeImage(CImage image) {
		m_CImages.remove(image);

		makeSliders();

		repaint();
	}

	/**
	 * Rebuilds one checkbox and slider row per volume in list order. The range is 0 to width-1 in
	 * the vertical view and 0 to frames-1 otherwise; positions default to the middle and persist
	 * in m_Slices. With no volumes the area is hidden; pack resizes the dialog either way.
	 */
	private void makeSliders() {

		if (m_CImages.isEmpty()) {
			m_Sliders.setVisible(false);
			pack();
			return;
		}

		m_Sliders.removeAll();
		int s = m_CImages.size();
		int cnt = 1;
		for (CImage ci : m_CImages) {
			final JSlider js = new JSlider(SwingConstants.HORIZONTAL);
			js.setMinimum(0);
			if (m_Side) {
				js.setMaximum(ci.getRawImage().getWidth() - 1);
			} else {
				js.setMaximum(ci.getRawImage().getNumFrames() - 1);
			}
			Integer[] sls = m_Slices.get(ci.getImageID());
			if (sls == null) {
				sls = new Integer[2];
				sls[0] = ci.getRawImage().getWidth() / 2;
				sls[1] = ci.getRawImage().getNumFrames() / 2;
			}
			if (m_Side) {
				js.setValue(sls[0]);
			} else {
				js.setValue(sls[1]);
			}
			m_Slices.put(ci.getImageID(), sls);
			JPanel vol = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			final JCheckBox vis = new JCheckBox("Vol " + cnt);
			vis.setHorizontalTextPosition(SwingConstants.RIGHT);
			if (m_Vis.get(ci.getImageID()) == null) {
				m_Vis.put(ci.getImageID(), new Boolean(true));
				vis.setSelected(true);
			} else {
				vis.setSelected(m_Vis.get(ci.getImageID()).booleanValue());
			}

			final int imageid = ci.getImageID();

			vis.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if (vis.isSelected()) {
						m_Vis.put(imageid, new Boolean(true));
					} else {
						m_Vis.put(imageid, new Boolean(false));
					}
					repaint();
				}
			});
			vol.add(vis);
			vol.add(Box.createHorizontalStrut(2));
			vol.add(js);
			vol.add(Box.createHorizontalStrut(2));
			final JLabel val = new JLabel("" + js.getValue());
			vol.add(val);
			cnt++;
			js.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent ce) {
					int v = js.getValue();
					val.setText("" + v);
					Integer[] sls = m_Slices
							.get(new Integer(imageid));
					if (m_Side)
						sls[0] = v;
					else
						sls[1] = v;
					m_Slices.put(new Integer(imageid), sls);
					repaint();
				}
			});
			m_Sliders.add(vol);
		}
		m_Sliders.setVisible(true);
		pack();
	}

	/**
	 * Last sizes shown, so the labels are only updated when an extent changes.
	 */
	double m_OldXS = -1, m_OldYS = -1, m_OldZS = -1;
	/**
	 * Preview origin in voxels; follows the bounding box minimum until the first drag in that
	 * view.
	 */
	double m_PaintMinX, m_PaintMinY, m_PaintMinZ;

	boolean m_NeverDraggedHorizontal = true;
	boolean m_NeverDraggedVertical = true;

	/**
	 * Draws the chosen slice of every visible volume at its offset, with one scale so the tallest
	 * volume (frames in the vertical view, width otherwise) fits the panel height, times the zoom.
	 * It also stores zero offsets where none exist, caches scaled images for the snap and
	 * recomputes the bounding box fields createCImage reads.
	 */
	private void paintAdjust(Graphics g) {
		if (m_CImages == null || m_CImages.isEmpty())
			return;

		double minx = 9999, miny = 9999, minz = 9999, maxx = -9999, maxy = -9999, maxz = -9999;
		int wh = m_Adjust.getHeight() - 2;
		int f;

		if (m_Side) {
			f = m_CImages.get(0).getRawImage().getNumFrames();
		} else {
			f = m_CImages.get(0).getRawImage().getWidth();
		}
		// e.g. a panel 450 high and 400 frames give 448 / 400 = 1.12 pixels per voxel.
		double scale = (double) wh / (double) f;

		double cscale;
		for (CImage ci : m_CImages) {
			if (m_Side) {
				f = ci.getRawImage().getNumFrames();
			} else {
				f = ci.getRawImage().getWidth();
			}
			cscale = (double) wh / (double) f;
			if (cscale < scale)
				scale = cscale;
		}

		for (CImage ci : m_CImages) {
			Double[] offs = m_Offs.get(ci.getImageID());
			if (offs == null) {
				offs = new Double[3];
				offs[0] = 0.0;
				offs[1] = 0.0;
				offs[2] = 0.0;

				m_Offs.put(ci.getImageID(), offs);
			}
			int w = ci.getRawImage().getWidth();
			int h = ci.getRawImage().getHeight();
			f = ci.getRawImage().getNumFrames();

			double tx = offs[0];
			double ty = offs[1];
			double tz = offs[2];

			if (tx < minx)
				minx = tx;
			if (ty < miny)
				miny = ty;
			if (tz < minz)
				minz = tz;

			tx = w + offs[0];
			ty = h + offs[1];
			tz = f + offs[2];

			if (tx > maxx)
				maxx = tx;
			if (ty > maxy)
				maxy = ty;
			if (tz > maxz)
				maxz = tz;
		}

		if (m_Side) {
			if (m_NeverDraggedVertical) {
				m_PaintMinX = minx;
				m_PaintMinZ = minz;
			}
		} else {
			if (m_NeverDraggedHorizontal) {
				m_PaintMinX = minx;
				m_PaintMinY = miny;
			}
		}

		for (CImage ci : m_CImages) {

			if (m_Vis.get(new Integer(ci.getImageID())) != null
					&& !m_Vis.get(new Integer(ci.getImageID())).booleanValue()) {
				continue;
			}

			Integer[] sls = m_Slices.get(ci.getImageID());
			Double[] offs = m_Offs.get(ci.getImageID());
			BufferedImage bi;
			int w = ci.getRawImage().getWidth();
			int h = ci.getRawImage().getHeight();
			f = ci.getRawImage().getNumFrames();
			if (offs == null) {
				offs = new Double[3];
				offs[0] = 0.0;
				offs[1] = 0.0;
				offs[2] = 0.0;

				m_Offs.put(ci.getImageID(), offs);
			}
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			Composite oldcomposite = g2.getComposite();
			float alpha = 0.75f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite ac = AlphaComposite.getInstance(type, alpha);

			int x, y, nh, nw;
			if (m_Side) {
				bi = getSlice(ci, sls[0].intValue(), w, f);
				// Screen position is (offset - origin) * scale * zoom, rounded, e.g. offset 100,
				// origin -100, scale 1.12 and zoom 1 give 224.
				x = (int) ((offs[0] - m_PaintMinX) * scale * m_Scale + 0.5f);
				y = (int) ((offs[2] - m_PaintMinZ) * scale * m_Scale + 0.5f);
				nh = (int) (f * scale * m_Scale + 0.5f);
				nw = (int) (w * scale * m_Scale + 0.5f);
				BufferedImage scrimage = new BufferedImage(nw, nh,
						bi.getType());
				Graphics2D scrg = scrimage.createGraphics();
				scrg.drawImage(bi, 0, 0, nw, nh, null);
				scrg.dispose();
				m_ScrImages.put(ci.getImageID(), scrimage);
				g.drawImage(bi, x, y, nw, nh, null);
			} else {
				bi = getSlice(ci, sls[1].intValue(), w, h);
				x = (int) ((offs[0] - m_PaintMinX) * scale * m_Scale + 0.5f);
				y = (int) ((offs[1] - m_PaintMinY) * scale * m_Scale + 0.5f);
				nh = (int) (h * scale * m_Scale + 0.5f);
				nw = (int) (w * scale * m_Scale + 0.5f);
				BufferedImage scrimage = new BufferedImage(nw, nh,
						bi.getType());
				Graphics2D scrg = scrimage.createGraphics();
				scrg.drawImage(bi, 0, 0, nw, nh, null);
				scrg.dispose();
				m_ScrImages.put(ci.getImageID(), scrimage);
				g.drawImage(bi, x, y, nw, nh, null);
			}
			g2.setComposite(oldcomposite);

		}

		if (!m_CImages.isEmpty()) {
			m_MinXS = minx;
			m_MinYS = miny;
			m_MinZS = minz;

			m_XS = maxx - minx;
			m_YS = maxy - miny;
			m_ZS = maxz - minz;

			m_PixelSize = m_CImages.get(0).getPixelSize_mm();

			// Labels are updated later on the event thread and only on change; mm sizes are voxel
			// extents times pixel size, truncated.
			if (m_XS != m_OldXS || m_YS != m_OldYS || m_ZS != m_OldZS) {
				m_OldXS = m_XS;
				m_OldYS = m_YS;
				m_OldZS = m_ZS;

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_XSize.setText("" + (int) m_XS);
						m_YSize.setText("" + (int) m_YS);
						m_ZSize.setText("" + (int) m_ZS);
						m_XmmSize.setText("" + (int) (m_XS * m_PixelSize));
						m_YmmSize.setText("" + (int) (m_YS * m_PixelSize));
						m_ZmmSize.setText("" + (int) (m_ZS * m_PixelSize));
					}
				});
			}
		}
	}

	/**
	 * Screen position of a volume's centre, used for picking and snapping. The scale is panel
	 * height over this volume's frame count, times the zoom; a missing offset is stored as zeros.
	 */
	private Integer[] getScreenCoords(CImage ci) {
		Integer[] coords = new Integer[2];

		int wh = m_Adjust.getHeight() - 2;

		Double[] offs = m_Offs.get(ci.getImageID());

		int w = ci.getRawImage().getWidth();
		int h = ci.getRawImage().getHeight();
		int f = ci.getRawImage().getNumFrames();

		double scale = (double) wh / (double) f;

		if (offs == null) {
			offs = new Double[3];
			offs[0] = 0.0;
			offs[1] = 0.0;
			offs[2] = 0.0;

			m_Offs.put(ci.getImageID(), offs);
		}

		if (m_Side) {
			coords[0] = (int) ((offs[0] - m_PaintMinX + w / 2.0f) * scale
					* m_Scale + 0.5f);
			coords[1] = (int) ((offs[2] - m_PaintMinZ + f / 2.0f) * scale
					* m_Scale + 0.5f);
		} else {
			coords[0] = (int) ((offs[0] - m_PaintMinX + w / 2.0f) * scale
					* m_Scale + 0.5f);
			coords[1] = (int) ((offs[1] - m_PaintMinY + h / 2.0f) * scale
					* m_Scale + 0.5f);
		}

		return coords;
	}

	/**
	 * Renders one cut as an ARGB image: frame s in the horizontal view, or row s across all frames
	 * in the vertical view, averaging each voxel with the previous frame. Values are boosted by
	 * 1.4, clamped to 4095 and reduced to 8 bits; border pixels stay transparent. Exceptions are
	 * printed and the partly filled image is returned.
	 */
	private BufferedImage getSlice(CImage ci, int s, int w, int h) {

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		try {
			RawImage ri = ci.getRawImage();
			short[][] data = ri.getData16();
			WritableRaster raster = bi.getRaster();
			DataBuffer buffer = raster.getDataBuffer();
			DataBufferInt db = (DataBufferInt) buffer;
			int[] data32 = db.getData();

			int argb;

			int dw = ci.getRawImage().getWidth();
			int dh = ci.getRawImage().getHeight();
			int df = ci.getRawImage().getNumFrames();

			int ssize, size;
			int d, d8, addr;
			if (m_Side) {

				ssize = dw * dh;
				size = dw * df;
				addr = s * size;

				for (int y = df - 1; --y > 0;) {
					for (int x = dw - 1; --x > 0;) {

						d = data[y][s * dw + x] & 0xffff;

						if (y > 0) {
							d += data[y - 1][s * dw + x] & 0xffff;
							d /= 2;
						}

						d *= 1.4;

						if (d > 0xfff)
							d = 0xfff;

						// On black, grey d8 with alpha 2*d8 capped at 255, so dim voxels fade out;
						// on white the grey is inverted and alpha comes from darkness. E.g. value
						// 1000 gives 1400, d8 87 and alpha 174.
						d8 = m_Black ? (d / 16) : (255 - (d / 16));
						if (m_Black) {
							int alpha;
							alpha = d8 * 2;
							if (alpha > 255)
								alpha = 255;
							argb = 0;
							argb |= alpha;
							argb <<= 8;
							argb |= d8;
							argb <<= 8;
							argb |= d8;
							argb <<= 8;
							argb |= d8;
							data32[y * w + x] = argb;
						} else {
							int alpha;
							alpha = (255 - d8) * 2;
							if (alpha > 255)
								alpha = 255;
							argb = 0;
							argb |= alpha;
							argb <<= 8;
							argb |= d8;
							argb <<= 8;
							argb |= d8;
							argb <<= 8;
							argb |= d8;
							data32[y * w + x] = argb;
						}

					}
				}
			} else {
				size = dw * dh;
				addr = s * size;
				// A frame index past the data or too small an image leaves the slice empty.
				if (s >= data.length || data32.length < size)
					return bi;

				// The loop starts at size-2 and stops above 0, so the first and last pixels stay
				// transparent.
				for (int i = size - 1; --i > 0;) {
					d = data[s][i] & 0xffff;
					if (s > 0) {
						d += data[s - 1][i] & 0xffff;
						d /= 2;
					}

					d *= 1.4;

					if (d > 0xfff)
						d = 0xfff;

					d8 = m_Black ? (d / 16) : (255 - (d / 16));
					if (m_Black) {
						int alpha;
						alpha = d8 * 2;
						if (alpha > 255)
							alpha = 255;
						argb = 0;
						argb |= alpha;
						argb <<= 8;
						argb |= d8;
						argb <<= 8;
						argb |= d8;
						argb <<= 8;
						argb |= d8;
						data32[i] = argb;
					} else {
						int alpha;
						alpha = (255 - d8) * 2;
						if (alpha > 255)
							alpha = 255;
						argb = 0;
						argb |= alpha;
						argb <<= 8;
						argb |= d8;
						argb <<= 8;
						argb |= d8;
						argb <<= 8;
						argb |= d8;
						data32[i] = argb;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return bi;
	}

}
