/*
 * Shows a dialog that turns the current 16-bit volume into a binary STL surface file. Two linked
 * preview panels draw maximum-intensity projections, one along the frame axis and one along the
 * row axis. Dragging a rectangle in either panel pushes a voxel crop box into the ray-tracing
 * renderer, so the 3D view previews the region live. On OK the volume is optionally halved in
 * resolution, smoothed and cropped to that box, then run through marching cubes at the renderer's
 * threshold and written by writeSTL. The renderer's crop, mode, threshold and transparency are
 * captured in the constructor and put back by onCancel, which OK also calls after an export.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import sellemex.types.CImage;
import sellemex.types.RawImage;

public class ExportSTLDlg extends RxDialog
{
	private RxTextField		m_FolderField;
	private JButton			m_ButtonBrowseFolder;
	private RxTextField		m_NameField;
	/**
	 * Static, so the last folder and file name read in onOK prefill the fields the next time any
	 * instance of the dialog is built.
	 */
	private static String	m_Folder;
	private static String	m_FileName;
	private static String	m_Path;
	private CImage			m_CImage;
	private JCheckBox		m_ApplySmoothing;
	private JCheckBox		m_ExportCropped;

	private AbstractRenderingPanel	m_Renderer;
	private JRadioButton			m_NormalRes;
	private JRadioButton			m_LowRes;
	/**
	 * Renderer state from before the dialog opened, filled only when the renderer is a
	 * RendererPanelRT; onCancel writes it back, with m_OldCrop holding min/max X, Y, Z in
	 * setCrop's argument order.
	 */
	private int[]					m_OldCrop;
	private int						m_OldMode;
	private int						m_OldThres;
	private double					m_OldTransp;

	public ExportSTLDlg(Frame owner, CImage image, AbstractRenderingPanel renderer, int oldmode, int oldthres, double oldtransp)
	{
		super(owner, ResImg3D.L_STLEXPORT, false, true);

		m_CImage = image;
		m_Renderer = renderer;
		// The state is saved only for the ray-tracing renderer because its crop is the only
		// renderer state this dialog changes while previewing.
		if(m_Renderer != null && (m_Renderer instanceof RendererPanelRT))
		{
			RayTracingPanel p = ((RendererPanelRT) m_Renderer).getRayTracingPanel();
			m_OldCrop = p.getCrop();
			m_OldMode = oldmode;
			m_OldThres = oldthres;
			m_OldTransp = oldtransp;
		}

		// Voxel size in micrometres, shown in the option labels; the low-resolution label doubles
		// it because that option halves every axis.
		int voxelsize = m_CImage.getImageInfo().getPixelSize();

		// export options
		JPanel opts1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		opts1.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_STLEXPORT_OPTIONS));
		JPanel opts11 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel opts12 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JRadioButton op1 = new JRadioButton(ResImg3D.L_STLEXPORT_NORMAL_RESOLUTION + " (" + voxelsize + " \u00b5m)");
		JRadioButton op2 = new JRadioButton(ResImg3D.L_STLEXPORT_LOW_RESOLUTION + " (" + (voxelsize * 2) + " \u00b5m)");
		JCheckBox op3 = new JCheckBox(ResImg3D.L_STLEXPORT_APPLY_SMOOTHING);
		m_ApplySmoothing = op3;
		JCheckBox op4 = new JCheckBox(ResImg3D.L_EXPORT_CROPPED);
		m_ExportCropped = op4;
		m_NormalRes = op1;
		m_LowRes = op2;
		// The ButtonGroup makes the two resolution choices exclusive, with normal resolution the
		// default; cropped export is also on by default.
		ButtonGroup bg = new ButtonGroup();
		bg.add(op2);
		bg.add(op1);
		op1.setSelected(true);
		opts11.add(op1);
		opts11.add(op2);
		opts12.add(op3);
		opts12.add(op4);
		op4.setSelected(true);
		opts1.add(opts11);
		opts1.add(Box.createHorizontalGlue());
		opts1.add(opts12);
		add(opts1);
		// crop panel
		final JPanel crop1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		crop1.setBorder(BorderFactory.createTitledBorder(ResImg3D.TIP_STLEXPORT_CROP));
		// Preview of one projection in a fixed 250 by 250 view. The crop rectangle is kept in view
		// pixels relative to the image corner, with m_Xoffset and m_Yoffset as the letterbox
		// margin. dir 0 shows X against Y and dir 1 shows X against Z, and m_Linked points at the
		// other panel so the shared X range stays in step.
		class CropPanel extends JPanel implements MouseListener, MouseMotionListener
		{
			int			m_xs		= 250;
			int			m_ys		= 250;
			int			m_Xoffset	= 0;
			int			m_Yoffset	= 0;
			int			m_dir		= 0;
			int[]		m_image;
			int			m_CropOriginY;
			int			m_CropOriginX;
			int			m_CropH;
			int			m_CropW;
			BufferedImage	m_bimage;
			public CropPanel m_Linked;

			public CropPanel(int dir)
			{
				m_dir = dir;
				setBackground(Color.BLACK);
				addMouseListener(this);
				addMouseMotionListener(this);
			}
			public void mouseClicked(MouseEvent e)
			{
			}
			public void mousePressed(MouseEvent e)
			{
				// The click is turned into image coordinates by removing the letterbox offset and
				// clamped at zero; the existing width and height are then shrunk so the rectangle
				// still ends at or before the 250-pixel edge.
				m_CropOriginX = e.getX() - m_Xoffset;
				m_CropOriginY = e.getY() - m_Yoffset;
				if(m_CropOriginX < 0)
					m_CropOriginX = 0;
				if(m_CropOriginY < 0)
					m_CropOriginY = 0;
				if(m_CropW + m_CropOriginX >= m_xs)
					m_CropW = m_xs - m_CropOriginX;
				if(m_CropH + m_CropOriginY >= m_ys)
					m_CropH = m_ys - m_CropOriginY;
				repaint();
				
				// Only the X origin and width are copied, because X is the one axis both views
				// share; the vertical axes differ (Y versus Z).
				if(m_Linked != null)
				{
					m_Linked.m_CropOriginX = m_CropOriginX;					
					m_Linked.m_CropW = m_CropW;
					m_Linked.repaint();
				}

			}
			public void mouseReleased(MouseEvent e)
			{
				// set crop region
				if(m_Renderer != null && (m_Renderer instanceof RendererPanelRT))
				{
					int xs = m_CImage.getRawImage().getWidth();
					int ys = m_CImage.getRawImage().getHeight();
					int zs = m_CImage.getRawImage().getNumFrames();
					RayTracingPanel p = ((RendererPanelRT) m_Renderer).getRayTracingPanel();
					int minX = 0;
					int maxX = xs;
					int minY = 0;
					int maxY = ys;
					int minZ = 0;
					int maxZ = zs;
					double xratio = ((double)m_xs)/xs;
					double yratio = ((double)m_ys)/ys;
					double zratio = ((double)m_xs)/zs;
					minX = (int) (m_CropOriginX / xratio);
					maxX = (int) ((m_CropOriginX + m_CropW) / xratio);

					if(m_dir == 0)
					{
						minY = (int) (m_CropOriginY / xratio);
						maxY = (int) ((m_CropOriginY + m_CropH) / xratio);
					}
					else
					{
						minY = (int) (m_Linked.m_CropOriginY / xratio);
						maxY = (int) ((m_Linked.m_CropOriginY + m_Linked.m_CropH) / xratio);
					}

					if(m_dir == 1)
					{
						minZ = (int) (m_CropOriginY / xratio);
						maxZ = (int) ((m_CropOriginY + m_CropH) / xratio);
					}
					else
					{
						minZ = (int) (m_Linked.m_CropOriginY / xratio);
						maxZ = (int) ((m_Linked.m_CropOriginY + m_Linked.m_CropH) / xratio);
					}
					System.out.println("ExportSTLDlg:set crop:minx:" + minX + ":maxx:" + maxX + ":miny:" + minY + ":maxy:" + maxY + ":minz:" + minZ + ":maxz:" + maxZ);
					// Setting m_NeedToTrace before repaint makes the renderer retrace with the new
					// box rather than reuse its last image.
					p.setCrop(minX, maxX, minY, maxY, minZ, maxZ);
					p.m_NeedToTrace = true;
					p.repaint();
				}
			}
			public void mouseEntered(MouseEvent e)
			{
			}
			public void mouseExited(MouseEvent e)
			{
			}
			public void mouseDragged(MouseEvent e)
			{
				// The size is measured from the press point, held to at least 1 and clipped to the
				// 250-pixel view, so dragging up or left of the origin leaves a 1-pixel rectangle
				// instead of a negative one.
				m_CropW = e.getX() - m_Xoffset - m_CropOriginX;
				m_CropH = e.getY() - m_Yoffset - m_CropOriginY;
				if(m_CropW < 1)
					m_CropW = 1;
				if(m_CropH < 1)
					m_CropH = 1;
				if(m_CropW + m_CropOriginX >= m_xs)
					m_CropW = m_xs - m_CropOriginX;
				if(m_CropH + m_CropOriginY >= m_ys)
					m_CropH = m_ys - m_CropOriginY;
				repaint();
				
				// Only the width is copied here; the linked panel already received the X origin on
				// mouse press.
				if(m_Linked != null)
				{
					m_Linked.m_CropW = m_CropW;
					m_Linked.repaint();
				}
			}
			public void mouseMoved(MouseEvent e)
			{
			}
			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				// get image and adjust to fit into preview area
				if(m_CImage != null)
				{
					final short[][] data = m_CImage.getRawImage().getData16();
					int xs = m_CImage.getRawImage().getWidth();
					int ys = m_CImage.getRawImage().getHeight();
					int zs = m_CImage.getRawImage().getNumFrames();

					double xratio = ((double)m_xs)/xs;
					double yratio = ((double)m_ys)/ys;
					double zratio = ((double)m_xs)/zs;


					// The projection and its grey image are built once, on the first paint, and
					// cached in m_image and m_bimage; later paints only scale and overlay them.
					if(m_image == null)
					{
						// generate projection
						if(m_dir == 0)
						{
							// Maximum-intensity projection along frames: each (x, y) keeps the
							// largest value over all z, giving an xs by ys image.
							m_image = new int[xs * ys];
							for(int z = 0; z < zs; z++)
								for(int y = 0; y < ys; y++)
									for(int x = 0; x < xs; x++)
									{
										short v = data[z][y * xs + x];
										if(v > m_image[y * xs + x])
											m_image[y * xs + x] = v;
									}
							m_CropW = m_xs;
							m_CropH = m_ys;
							// transform vertical projection to view size
							if(ys < xs){ m_Yoffset = (int) ((xs-ys)*yratio);};
							if(xs < ys){ m_Xoffset = (int) ((ys-xs)*xratio);};
							// The shorter side's margin is taken off the crop size, then halved to
							// centre it. Example: xs 500, ys 400 gives yratio 0.625, a margin of
							// 100 * 0.625 = 62, a crop height of 250 - 62 = 188 and a top offset
							// of 31.
							m_CropH -= m_Yoffset;
							m_CropW -= m_Xoffset;
							m_Yoffset/=2;
							m_Xoffset/=2;
						}
						if(m_dir == 1)
						{
							// Dir 1 projects along rows instead, keeping the maximum over y for
							// each (x, z), which gives an xs by zs image.
							m_image = new int[xs * zs];
							for(int y = 0; y < ys; y++)
								for(int z = 0; z < zs; z++)
									for(int x = 0; x < xs; x++)
									{
										short v = data[z][y * xs + x];
										if(v > m_image[z * xs + x])
											m_image[z * xs + x] = v;
									}
							m_CropW = m_xs;
							m_CropH = m_ys;
							// transform vertical projection to view size
							if(zs < xs){ m_Yoffset = (int) ((xs-zs)*yratio);};
							if(xs < zs){ m_Xoffset = (int) ((zs-xs)*zratio);};
							m_CropH -= m_Yoffset;
							m_CropW -= m_Xoffset;
							m_Yoffset/=2;
							m_Xoffset/=2;
						}
						// Contrast stretch: values up to the average map linearly onto 0..128 and
						// values above it onto 128..255. With average 1000 and max 3000, divider1
						// is 7.8125 and divider2 is 15.625, so 500 becomes 64 and 2000 becomes
						// 192; results are clamped to 0..255.
						int average = 0;
						int max = 0;
						for(int i = 0; i < m_image.length; i++)
						{
							average += m_image[i];
							if(m_image[i] > max)
								max = m_image[i];
						}
						average /= m_image.length;
						System.out.println("AVERAGE:" + average + ":MAX:" + max + ":WIDTH:" + getWidth() + ":HEIGHT:" + getHeight());
						final double divider1 = ((double)average)/128.;
						final double divider2 = ((double)(max-average))/128.;
						// The buffer is allocated to match the projection: xs by ys in the dir 0
						// view and xs by zs in the dir 1 view.
						m_bimage = new BufferedImage(xs, m_image.length / xs, BufferedImage.TYPE_BYTE_GRAY); 
						// Writing straight into the raster's byte array fills the grey image in
						// one pass, one byte per projection pixel in the same order.
						byte[] buf = ((DataBufferByte) m_bimage.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < m_image.length; i++)
						{
							int v = m_image[i];
							if(v <= average)
								v = (int) (v / divider1);
							else
							{	
							   v = (int) ((v-average) / divider2);
							   v += 128;
							}
							if(v < 0)
								v = 0;
							if(v > 255)
								v = 255;
							buf[i] = (byte) (v & 0xff);
						}
						
					}
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// The image is scaled to 250 by 250 at the offset. Four translucent rectangles
					// then darken everything outside the crop box, and faint full-length lines
					// plus a white outline mark its edges.
					g.drawImage(m_bimage,m_Xoffset,m_Yoffset,m_xs,m_ys,null);
					g.setColor(new Color(0,0,0,50));
					g.fillRect(m_Xoffset, m_Yoffset, getWidth(), m_CropOriginY - m_Yoffset);
					g.fillRect(m_Xoffset, m_CropOriginY + m_Yoffset + m_CropH, getWidth(), getHeight() - (m_CropOriginY + m_Yoffset + m_CropH));
					g.fillRect(0, m_Yoffset + m_CropOriginY, m_CropOriginX + m_Xoffset, m_CropH+1);
					g.fillRect(m_CropOriginX + m_Xoffset + m_CropW, m_Yoffset + m_CropOriginY, getWidth() - (m_CropOriginX + m_Xoffset + m_CropW), m_CropH+1);
					if(m_CropW > 0 && m_CropH > 0)
					{
						g.setColor(new Color(255,255,255,40));
						g.drawLine(m_CropOriginX+m_Xoffset, 0, m_CropOriginX+m_Xoffset, getHeight());
						g.drawLine(m_CropOriginX+m_Xoffset + m_CropW-1, 0, m_CropOriginX+m_Xoffset + m_CropW-1, getHeight());
						g.drawLine(0, m_CropOriginY+m_Yoffset, getWidth(), m_CropOriginY+m_Yoffset);
						g.drawLine(0, m_CropOriginY+m_Yoffset + m_CropH-1, getWidth(), m_CropOriginY+m_Yoffset + m_CropH-1);
					}
					g.setColor(Color.WHITE);
					g.drawRect(m_CropOriginX + m_Xoffset, m_CropOriginY + m_Yoffset, m_CropW-1, m_CropH-1);
				}
			}
			/**
			 * All three size queries return 250 by 250, so the box layout cannot resize the
			 * preview and the view-to-voxel ratios used in mouseReleased stay fixed.
			 */
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(m_xs, m_ys);
			}

			@Override
			public Dimension getMinimumSize()
			{
				return getPreferredSize();
			}

			@Override
			public Dimension getSize()
			{
				return getPreferredSize();
			}	

		}
		// The two previews are cross-linked after construction; mouseReleased reads m_Linked in
		// both directions, so both links must be set before the user can click.
		final CropPanel preview1 = new CropPanel(0);
		final CropPanel preview2 = new CropPanel(1);
		preview1.m_Linked = preview2;
		preview2.m_Linked = preview1;
		crop1.add(preview1);
		crop1.add(Box.createHorizontalStrut(8));
		crop1.add(preview2);
		add(crop1);

		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(50);
		// Prefill from the static values of the previous accepted attempt, if there was one.
		if(m_FileName != null)
			m_NameField.setText(m_FileName);

		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		if(m_Folder != null)
			m_FolderField.setText(m_Folder);

		AbstractAction action = new AbstractAction("...")
		{
			public void actionPerformed(ActionEvent e)
			{
				selectFolder();
			}
		};
		m_ButtonBrowseFolder = new JButton(action);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelF = new JLabel(ResImg3D.L_FOLDER + ": ");
		labelF.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(labelF);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);
		add(panel);
		add(PanelFactory.createFillerY());

		JPanel panel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labelN = new JLabel(ResImg3D.L_FILENAME + ": ");
		labelN.setHorizontalAlignment(JLabel.RIGHT);
		panel2.add(labelN);
		panel2.add(m_NameField);
		add(panel2);

		add(PanelFactory.createFillerY());
		JComponent[] labels = { labelF, labelN };
		LayoutTools.makeSameSize(labels, (short) 1);
		LayoutTools.makeSameSize(new JComponent[] {opts1,panel,crop1}, (short) 1);

		add(PanelFactory.createFillerY());
		setHelpText(ResImg3D.TIP_STLEXPORT);
		addOkCancelPanel();

		pack();
		setLocationRelativeTo(owner);
	}

	private void selectFolder()
	{
		// The chooser is shown under the system look and feel, and the application's look and feel
		// is restored before the result is handled.
		UITools.setSystemLookAndFeel();
		File currentDirectory = null;
		String folder = m_FolderField.getText();
		if(folder != null && folder.length() > 0)
			currentDirectory = new File(folder);

		JFileChooser folderChooser = new JFileChooser(currentDirectory);
		folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
		folderChooser.setApproveButtonText(RxText.L_OK);

		int returnVal = folderChooser.showSaveDialog(this);
		UITools.setRomexisLookAndFeel();

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = folderChooser.getSelectedFile();
			// If the selection is not an existing directory, for example a typed name, the
			// chooser's current directory is used instead.
			if(!file.exists() || !file.isDirectory())
				file = folderChooser.getCurrentDirectory();

			folder = file.getAbsolutePath();

			m_FolderField.setText(folder);
		}
	}

	@Override
	public int getHelpCode()
	{
		return 0;
	}

	@Override
	public void onOK()
	{
		// The names go into the static fields before validation, so even a rejected attempt
		// prefills the next dialog. An empty folder falls through to the choose-folder warning at
		// the end, and an empty name shows the filename-required warning; either way the dialog
		// stays open.
		m_FileName = m_NameField.getText();
		m_Folder = m_FolderField.getText();
		if(!(m_Folder == null || m_Folder.length() == 0))
			if(!(m_FileName == null || m_FileName.length() == 0))
			{
				try
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					RawImage rawImage = m_CImage.getRawImage();
					short[][] data = rawImage.getData16();
					int ow = rawImage.getWidth();
					int oh = rawImage.getHeight();
					int of = rawImage.getNumFrames();
					int now = ow;
					int noh = oh;
					int nof = of;
					// Low resolution halves each dimension by integer division, dropping an odd
					// trailing slice. Each new voxel is the mean of the 2x2x2 block starting at
					// (2lx, 2ly, 2lz); any neighbour past the last index would be replaced by
					// datao, keeping the divisor at 8. Example: ow 5 gives now 2, sampling x 0 and
					// 2.
					if(m_LowRes.isSelected())
					{
						// interpolate
						now = ow / 2;
						noh = oh / 2;
						nof = of / 2;
						System.out.println("ExportSTLDlg:onOK:Allocating Interpolated Volume:" + now + ":" + noh + ":" + nof);
						short[][] datanew = new short[nof][now * noh];
						for(int lz = 0; lz < nof; lz++)
							for(int ly = 0; ly < noh; ly++)
								for(int lx = 0; lx < now; lx++)
								{
									int x = lx * 2;
									int y = ly * 2;
									int z = lz * 2;
									int datao = data[z][y * ow + x];
									int datax = datao;
									int datax2 = datao;
									int datax3 = datao;
									int datay = datao;
									int datay2 = datao;
									int dataz = datao;
									int dataz2 = datao;
									if(x < ow - 1)
									{
										datax = data[z][y * ow + x + 1];
										if(y < oh - 1)
										{
											datax2 = data[z][(y + 1) * ow + x + 1];
											if(z < of - 1)
												datax3 = data[z + 1][(y + 1) * ow + x + 1];
										}
									}
									if(y < oh - 1)
									{
										datay = data[z][(y + 1) * ow + x];
										if(z < of - 1)
											datay2 = data[z + 1][(y + 1) * ow + x];
									}
									if(z < of - 1)
									{
										dataz = data[z + 1][y * ow + x];
										if(x < ow - 1)
											dataz2 = data[z + 1][y * ow + x + 1];
									}
									datanew[lz][ly * now + lx] = (short) ((datao + datax + datay + dataz + datax2 + datax3 + datay2 + dataz2) / 8);
								}
						// From here ow, oh and of describe the halved grid, which the smoothing
						// and cropping steps index.
						data = datanew;
						of = nof;
						ow = now;
						oh = noh;
					}
					// Each interior voxel becomes the mean of 24 samples, eight from each of
					// slices z-1, z and z+1. Voxels on the outer faces are not written and stay
					// zero in the new array. now, noh and nof equal ow, oh and of here in both
					// resolution modes.
					if(m_ApplySmoothing.isSelected())
					{
						// smoothen
						System.out.println("ExportSTLDlg:onOK:Allocating Smoothed Volume:" + now + ":" + noh + ":" + nof);
						short[][] datanew = new short[nof][now * noh];
						for(int z = 1; z < of - 1; z++)
							for(int y = 1; y < oh - 1; y++)
								for(int x = 1; x < ow - 1; x++)
								{
									int orig = data[z][y * ow + x];
									int sum = (orig + data[z][(y + 1) * ow + x] + data[z][(y + 1) * ow + x + 1] + data[z][y * ow + x + 1] + data[z][y * ow + x - 1] + data[z][(y - 1) * ow + x] + data[z][(y - 1) * ow + x + 1] + data[z][(y - 1) * ow + x - 1] + data[z + 1][y
											* ow + x] + data[z + 1][(y + 1) * ow + x] + data[z + 1][(y + 1) * ow + x + 1] + data[z + 1][y * ow + x + 1] + data[z + 1][y * ow + x - 1] + data[z + 1][(y - 1) * ow + x] + data[z + 1][(y - 1) * ow + x + 1] + data[z + 1][(y - 1) * ow
											+ x - 1] + data[z - 1][y * ow + x] + data[z - 1][(y + 1) * ow + x] + data[z - 1][(y + 1) * ow + x + 1] + data[z - 1][y * ow + x + 1] + data[z - 1][y * ow + x - 1] + data[z - 1][(y - 1) * ow + x] + data[z - 1][(y - 1) * ow
											+ x + 1] + data[z - 1][(y - 1) * ow + x - 1]) / 24;
									datanew[z][y * now + x] = (short) sum;
								}
						data = datanew;
					}
					MarchingCubes mc = new MarchingCubes(false, null);
					// The pixel size is in micrometres, as the option labels show, so dividing by
					// 1000 gives millimetres; it is doubled for low resolution to match the halved
					// grid.
					float pixelSize = m_CImage.getImageInfo().getPixelSize() / 1000f;
					if(m_LowRes.isSelected())
						pixelSize *= 2;
					
					int zmin = of;
					int zmax = 0;
					// Uses the renderer's current box as set by the preview panels. In low
					// resolution the indices are halved to fit the smaller grid; the box is then
					// copied into a new volume whose origin is the crop corner. Example: x
					// 100..300 becomes 50..150, a width of 100.
					if(m_Renderer != null && m_ExportCropped.isSelected())
					{
						RayTracingPanel p = ((RendererPanelRT) m_Renderer).getRayTracingPanel();
						int[] crop = p.getCrop();
						if(m_LowRes.isSelected())
						{
							crop[0] /= 2;
							crop[1] /= 2;
							crop[2] /= 2;
							crop[3] /= 2;
							crop[4] /= 2;
							crop[5] /= 2;
						}
						int nxs = crop[1] - crop[0];
						int nys = crop[3] - crop[2];
						int nzs = crop[5] - crop[4];
						short[][] newdata = new short[nzs][nys * nxs];
						for(int z = crop[4]; z < crop[5]; z++)
							for(int y = crop[2]; y < crop[3]; y++)
								for(int x = crop[0]; x < crop[1]; x++)
								{
									newdata[z - crop[4]][ (y - crop[2]) * nxs + (x - crop[0])] = data[z][y * ow + x];
								}
						ow = nxs;
						oh = nys;
						of = nzs;
						data = newdata;
					}
					System.out.println("ExportSTLDlg:onOK:start marching cubes");
					// The renderer's current threshold sets the surface level whenever a renderer
					// exists; 1630 is used only without one.
					int thres = 1630;
					if(m_Renderer != null)
						thres = m_Renderer.getThreshold();
					// The whole remaining grid is passed as the range 0..ow, 0..oh, 0..of, with
					// the same spacing on all three axes.
					mc.GenerateSurface(data, (short) thres, ow, oh, of, 0, ow, 0, oh, 0, of, pixelSize, pixelSize, pixelSize);
					System.out.println("ExportSTLDlg:onOK:stop marching cubes");
					Point3f[] vertices = mc.getVertices();
					int[] indices = mc.getIndices();
					// With no vertices or no indices there is no surface to write, so the dialog
					// is closed and an error is shown instead of creating a file.
					if(vertices != null && indices != null && vertices.length >= 1 && indices.length >= 1)
					{
						// .stl is appended, compared case-insensitively, only when missing; the
						// result also updates the static name used for the next prefill.
						if(!m_FileName.toLowerCase().endsWith(".stl"))
							m_FileName = m_FileName + ".stl";
						File output = new File(m_Folder + FileTools.getFileSeparator() + m_FileName);
						writeSTL(this, vertices, null, indices, output);
					}
					else
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						dispose();
						m_CImage = null;
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLEXPORT_ERROR, ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				catch(Exception ex)
				{
					// Processing failures are printed and shown, and the dialog stays open; the
					// finally block restores the cursor on every path.
					ex.printStackTrace(System.out);
					JOptionPane.showMessageDialog(this, ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
					return;
				}
				finally
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				// writeSTL reports its own errors, so this is reached after any write attempt;
				// onCancel closes the dialog and restores the renderer's pre-dialog crop, mode,
				// threshold and transparency.
				onCancel();
				return;
			}
			else
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		JOptionPane.showMessageDialog(this, ResImg.T_CHOOSE_EXPORT_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Writes binary STL: an 80-byte zero header, a 32-bit triangle count, then for each triangle a
	 * zero normal, three vertices of three floats and a 2-byte zero attribute. vertices_f is used
	 * if given, otherwise vertices_d narrowed to float. With indices, each run of three indices
	 * forms a triangle; without them, each run of three vertices does. Errors are shown to parent,
	 * not rethrown.
	 */
	public static void writeSTL(Component parent, Point3f[] vertices_f, Point3d[] vertices_d, int indices[], File output)
	{
		byte[] stlBytes = new byte[80];
		FileOutputStream fileStream = null;
		DataOutputStream dataStream = null;
		try
		{
			fileStream = new FileOutputStream(output);
			dataStream = new DataOutputStream(new BufferedOutputStream(fileStream, 1024 * 1024));

			// write header
			dataStream.write(stlBytes);

			// write triangle number
			int maxcount = indices != null ? indices.length : vertices_f != null ? vertices_f.length : vertices_d.length;
			// The count is the number of indices, or else vertices, divided by 3; a remainder is
			// left out of the header.
			int triangles = maxcount / 3;
			// Bytes go out lowest first because binary STL is little-endian and
			// DataOutputStream.writeInt is big-endian; 0x00010203 is written as 03 02 01 00. The
			// top byte is masked after the shift because >> keeps the sign bit.
			dataStream.write(triangles & 0xff);
			dataStream.write((triangles & 0xff00) >> 8);
			dataStream.write((triangles & 0xff0000) >> 16);
			dataStream.write(((triangles & 0xff000000) >> 24) & 0xff);

			// tp is reused for every double-precision vertex; its bytes are written before the
			// next vertex overwrites it.
			Point3f tp = new Point3f();
			int count = 0;
			// Being a do-while, the loop writes at least one triangle, so the input must hold at
			// least three indices or vertices; count advances by three per pass.
			do
			{
				// write normal
				dataStream.write(stlBytes, 0, 12);

				// write vertices
				for(int i = 0; i < 3; i++)
				{
					Point3f p = null;
					if(indices != null)
					{
						if(vertices_f != null)
							p = vertices_f[indices[count]];
						else
						{
							tp.x = (float) vertices_d[indices[count]].x;
							tp.y = (float) vertices_d[indices[count]].y;
							tp.z = (float) vertices_d[indices[count]].z;
							p = tp;
						}
					}
					else
					{
						if(vertices_f != null)
							p = vertices_f[count];
						else
						{
							tp.x = (float) vertices_d[count].x;
							tp.y = (float) vertices_d[count].y;
							tp.z = (float) vertices_d[count].z;
							p = tp;
						}
					}
					int bits = Float.floatToRawIntBits(p.x);
					dataStream.write(bits & 0xff);
					dataStream.write((bits & 0xff00) >> 8);
					dataStream.write((bits & 0xff0000) >> 16);
					dataStream.write(((bits & 0xff000000) >> 24) & 0xff);
					bits = Float.floatToRawIntBits(p.y);
					dataStream.write(bits & 0xff);
					dataStream.write((bits & 0xff00) >> 8);
					dataStream.write((bits & 0xff0000) >> 16);
					dataStream.write(((bits & 0xff000000) >> 24) & 0xff);
					bits = Float.floatToRawIntBits(p.z);
					dataStream.write(bits & 0xff);
					dataStream.write((bits & 0xff00) >> 8);
					dataStream.write((bits & 0xff0000) >> 16);
					dataStream.write(((bits & 0xff000000) >> 24) & 0xff);
					count++;
				}
				// short integer attribute (ignored)
				dataStream.write(stlBytes, 0, 2);
			}
			while(count < maxcount);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(parent, ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				// Closing the DataOutputStream flushes the 1 MB buffer and closes the file stream
				// beneath it.
				if(dataStream != null)
					dataStream.close();
				if(fileStream != null)
					fileStream.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
	}

	@Override
	public void onCancel()
	{
		// super.onCancel runs first, then the image reference is dropped. For the ray-tracing
		// renderer, the state captured in the constructor is restored and a retrace is requested.
		super.onCancel();
		m_CImage = null;
		if(m_Renderer != null && (m_Renderer instanceof RendererPanelRT))
		{
			RayTracingPanel p = ((RendererPanelRT) m_Renderer).getRayTracingPanel();
			int minX = m_OldCrop[0];
			int maxX = m_OldCrop[1];
			int minY = m_OldCrop[2];
			int maxY = m_OldCrop[3];
			int minZ = m_OldCrop[4];
			int maxZ = m_OldCrop[5];
			p.setCrop(minX, maxX, minY, maxY, minZ, maxZ);
			m_Renderer.setMode(m_OldMode);
			m_Renderer.setThreshold(m_OldThres,false);
			m_Renderer.setTransparency(m_OldTransp,false);
			p.m_NeedToTrace = true;
			p.repaint();
		}
	}
}
