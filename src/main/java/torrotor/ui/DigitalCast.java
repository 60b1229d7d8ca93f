/*
 * Dialog that, on OK, rewrites the loaded voxel volume in place as a digital cast model and then
 * refreshes the 3D view. onOK works on one short[][] slice array: it finds the slice range and an
 * x-y footprint of voxels valued 801..2999, masks and inverts everything else, grows a region from
 * a bright seed voxel, widens that region by four voxels, and keeps only the widened region,
 * lowered by 2000. Intermediate states are kept as flag bits in the top nibble of each voxel:
 * 0x1000 queued, 0x2000 failed, 0x4000 grown, 0x8000 widened. When the volume had to be rotated
 * first, the result is copied back into the cube's own image.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import sellemex.types.CImage;

public class DigitalCast extends RxDialog
{
	/**
	 * The cube supplies both the input volume and, at the end, the array the result is written
	 * into.
	 */
	private VoxelCube			m_VoxelCube;
	private ActionController	m_Controller;
	private CubeOrientation		m_Orientation;
	private AbstractUI			m_UI;

	public DigitalCast(Frame owner, VoxelCube voxelCube, ActionController controller,
		CubeOrientation orientation, AbstractUI UI)
	{
		super(owner, "Digital Cast Conversion", false, true);
		m_VoxelCube = voxelCube;
		m_Controller = controller;
		m_Orientation = orientation;
		m_UI = UI;

		JPanel panel = PanelFactory.createEmptyPanel(0);
		JLabel labelA = new JLabel(ResImg3D.loadIcon("i_digital_cast_a.png"));
		labelA.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(labelA);
		JLabel labelC = new JLabel(ResImg3D.loadIcon("i_digital_cast_c.png"));
		labelC.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(labelC);
		JLabel labelS = new JLabel(ResImg3D.loadIcon("i_digital_cast_s.png"));
		labelS.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(labelS);
		add(panel);
		setHelpText("<html>Only apply to ProMax 3D Impression Scans.<br><br>Converts an Impression " +
					"scan to a Digital Cast Model.<br><br>Before applying please adjust the volume " +
					"orientation so that the impression is level and centered." +
					"<br>&nbsp");
		addOkCancelPanel();
		pack();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	@Override
	protected void onOK()
	{
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The cube's own image is used directly only when the orientation is close to
			// identity. For a 256-voxel cube the center is (128,128,128); the orientation center
			// must lie within 10 voxels of it, and each base axis must give Vec3.angle under 0.1
			// against its unit axis.
			boolean usecurrent = false;
			int sizex = m_VoxelCube.getSizeX();
			int sizey = m_VoxelCube.getSizeY();
			int sizez = m_VoxelCube.getSizeZ();
			Vec3 center = new Vec3(sizex / 2, sizey / 2, sizez / 2);
			Vec3 ocenter = new Vec3(m_Orientation.getCenter(CubeOrientation.DIR_X));
			Vec3 baseX = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
			Vec3 baseY = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
			Vec3 baseZ = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));

			System.out.println("CENTER LEN:"+ocenter.sub(center).len());
			System.out.println("X-BASE LEN:"+baseX.angle(new Vec3(1, 0, 0)));
			System.out.println("Y-BASE LEN:"+baseY.angle(new Vec3(0, 1, 0)));
			System.out.println("Z-BASE LEN:"+baseZ.angle(new Vec3(0, 0, 1)));
			if (ocenter.sub(center).len() < 10 &&
				baseX.angle(new Vec3(1, 0, 0)) < 0.1 &&
				baseY.angle(new Vec3(0, 1, 0)) < 0.1 &&
				baseZ.angle(new Vec3(0, 0, 1)) < 0.1)
			{
				usecurrent = true;
			}
			if (!usecurrent)
				System.out.println("DigitalCast:onOK:getting rotated cube instance");
			// A rotated instance is a separate image, so its result is copied back at the end;
			// with usecurrent the cube's data is edited directly.
			CImage rotated = usecurrent ? m_VoxelCube.getCImage() : m_VoxelCube.getRotatedInstance(m_Orientation);
			short[][] data = rotated.getRawImage().getData16();

			int xs = rotated.getRawImage().getWidth();
			int ys = rotated.getRawImage().getHeight();
			int zs = rotated.getRawImage().getNumFrames();
			int minz = 0;
			int maxz = zs;
			int miny = 0;
			int maxy = ys;
			int minx = 0;
			int maxx = xs;
			// One int per (x,y) column, shared by all slices; 1 marks the outermost in-range voxel
			// found in any slice.
			int[] xymarking = new int[xs * ys];

			System.out.println("DigitalCast:onOK:finding limits");
			// For each row of each slice, the first voxel from the left and the first from the
			// right with 800 < v < 3000 are marked. minz becomes the first slice with any hit, and
			// maxz becomes the first slice after it with no hit, or stays zs.
			for (int z = 0; z < zs; z++)
			{
				boolean foundz = false;
				for (int y = 0; y < ys; y++)
				{
					// find left edge
					for (int x = 0; x < xs; x++)
					{
						short v = data[z][y * xs + x];
						if (v > 800 && v < 3000)
						{
							foundz = true;
							xymarking[y * xs + x] = 1;
							break;
						}
					}
					// find right edge
					for (int x = xs - 1; x > 0; x--)
					{
						short v = data[z][y * xs + x];
						if (v > 800 && v < 3000)
						{
							xymarking[y * xs + x] = 1;
							break;
						}
					}
				}
				if (foundz && minz == 0)
				{
					// found minz
					minz = z;
				}
				else if (!foundz && minz != 0 && maxz == zs)
				{
					// found maxz
					maxz = z;
				}
			}
			// Each row is filled between its leftmost and rightmost mark to give a solid
			// footprint; a row without marks keeps startx and stopx at 0 and gains nothing.
			for (int y = 0; y < ys; y++)
			{
				int startx = 0, stopx = 0;
				for (int x = 0; x < xs; x++)
				{
					int v = xymarking[y * xs + x];
					if (v > 0)
					{
						startx = x;
						break;
					}
				}
				for (int x = xs - 1; x > 0; x--)
				{
					int v = xymarking[y * xs + x];
					if (v > 0)
					{
						stopx = x;
						break;
					}
				}
				for (int x = startx; x < stopx; x++)
				{
					xymarking[y * xs + x] = 1;
				}
			}
			System.out.println("DigitalCast:onOK:erode limits");
			// cleanup xymarking
			for (int l = 0; l < 10; l++)
			{
				// Each pass keeps a pixel only if every in-bounds pixel of its 3x3 neighbourhood
				// is set, so each pass strips one pixel off the footprint's rim. Neighbours
				// outside the image are skipped, so the image edge itself does not erode.
				int[] cleaned = new int[xymarking.length];
				for (int y = 0; y < ys; y++)
				{
					for (int x = 0; x < xs; x++)
					{
						int count = 0;
						for (int yy = y - 1; yy <= y + 1; yy++)
						{
							if (yy < 0 || yy >= ys)
								continue;
							for (int xx = x - 1; xx <= x + 1; xx++)
							{
								if (xx < 0 || xx >= xs)
									continue;
								if (xymarking[yy * xs + xx] == 0)
									count++;
							}
						}
						if (count == 0)
							cleaned[y * xs + x] = 1;
					}
				}
				xymarking = cleaned;
			}
			// The first and last rows still holding footprint pixels set the y extent of the
			// footprint.
			int ty_min = 0, ty_max = 0;
			for (int y = 0; y < ys; y++)
			{
				boolean found = false;
				for (int x = 0; x < xs; x++)
				{
					if (xymarking[y * xs + x] == 1)
					{
						ty_min = y;
						found = true;
						break;
					}
				}
				if (found)
					break;
			}
			for (int y = ys - 1; y > 0; y--)
			{
				boolean found = false;
				for (int x = 0; x < xs; x++)
				{
					if (xymarking[y * xs + x] == 1)
					{
						ty_max = y;
						found = true;
						break;
					}
				}
				if (found)
					break;
			}
			System.out.println("MINY:" + ty_min + ":MAXY:" + ty_max);
			// The y extent is shrunk by 10 rows at each end and rows outside it are cleared; a
			// footprint on rows 40..200 keeps rows 50..190.
			ty_min += 10;
			ty_max -= 10;
			for (int y = 0; y < ys; y++)
			{
				if (y < ty_min || y > ty_max)
				{
					for (int x = 0; x < xs; x++)
					{
						xymarking[y * xs + x] = 0;
					}
					continue;
				}
			}
			System.out.println("MINZ:" + minz + ":MAXZ:" + maxz);
			// Slices before minz or after maxz - 20 are zeroed whole. Inside, voxels off the
			// footprint become 0 and the rest are clamped to 4095 and inverted, so 1000 becomes
			// 3095 and 300 becomes 3795.
			for (int z = 0; z < zs; z++)
			{
				if (z < minz || z > (maxz - 20))
				{
					Arrays.fill(data[z], (short) 0);
					continue;
				}
				for (int y = 0; y < ys; y++)
				{
					for (int x = 0; x < xs; x++)
					{
						int m = xymarking[y * xs + x];
						if (m == 0)
						{
							data[z][y * xs + x] = 0;
						}
						else
						{
							short v = data[z][y * xs + x];
							if (v > 4095)
								v = 4095;
							v = (short) (4095 - v);
							if (v < 0)
								v = 0;
							if (v > 4095)
								v = 4095;
							data[z][y * xs + x] = v;
						}
					}
				}
			}
			// find seed
			int initz = (maxz + minz) / 2;
			// The seed is searched along the middle row of the middle slice: the first x where
			// that voxel and its six face neighbours all exceed 3500 after inversion. With no such
			// x, the seed stays at the volume center.
			int inity = ys / 2;
			int initx = xs / 2;
			for (int x = 0; x < xs; x++)
			{
				boolean found = false;
				short v = data[initz][inity * xs + x];
				if (v > 3500)
				{
					v = data[initz - 1][inity * xs + x];
					if (v > 3500)
					{
						v = data[initz + 1][inity * xs + x];
						if (v > 3500)
						{
							v = data[initz][(inity - 1) * xs + x];
							if (v > 3500)
							{
								v = data[initz][(inity + 1) * xs + x];
								if (v > 3500)
								{
									v = data[initz][inity * xs + x - 1];
									if (v > 3500)
									{
										v = data[initz][inity * xs + x + 1];
										if (v > 3500)
										{
											found = true;
										}
									}
								}
							}
						}
					}
				}
				if (found)
				{
					initx = x;
					break;
				}
			}
			// region grow from x,y,z
			int zxysize = zs * ys * xs;
			// vxsize is the row stride of a slice, equal to xs.
			int vxsize = xs;
			// Each queued voxel takes three ints (z, y, x). Growth stops once the pointer passes
			// stack_size - 64, which leaves room for the 18 ints one voxel's six pushes can add.
			int stack_size = (1024 * 1024 * 80); // 320MB buffer
			int stack_size_max = stack_size - 64;
			int search_stack[] = new int[stack_size];
			// The seed is preloaded into slots 0..2, so the pointer starts past it; entries are
			// popped x, y, z, the reverse of the push order.
			int stack_ptr = 3;
			int maxiest_ptr = 3;
			long startTime = System.nanoTime();
			// The seed value is the mean of the seed voxel and its six face neighbours.
			int seed_val = (data[initz][inity * vxsize + initx] +
							data[initz][inity * vxsize + initx - 1] +
							data[initz][inity * vxsize + initx + 1] +
							data[initz][(inity - 1) * vxsize + initx] +
							data[initz][(inity + 1) * vxsize + initx] +
							data[initz - 1][inity * vxsize + initx] +
							data[initz + 1][inity * vxsize + initx]) / 7;
			System.out.println("INIT SEED VAL:" + seed_val + ":X:" + initx + ":Y:" + inity + ":Z:" + initz);

			search_stack[0] = initz;
			search_stack[1] = inity;
			search_stack[2] = initx;
			int cx, cy, cz;
			int cur_val;
			// A voxel passes when it is at least seed_val or below it by less than 300; with a
			// seed of 3800, 3600 and 4000 pass and 3400 fails.
			int m_GlobalThreshold = 300;
			int marked = 0;
			if (initx < 0 || initx >= xs || inity < 0 || inity >= ys || initz < 0 || initz >= zs)
			{
			}
			else
			{
				int c = 0;
				boolean lower = false;
				boolean pass = false;
				do
				{
					stack_ptr--;
					cx = search_stack[stack_ptr];
					stack_ptr--;
					cy = search_stack[stack_ptr];
					stack_ptr--;
					cz = search_stack[stack_ptr];
					// The mask strips flag bits so comparisons see the 12-bit value; inverted
					// values never exceed 4095.
					cur_val = data[cz][cy * vxsize + cx] & 0x0FFF;
					// hackish test for (lower < threshold)
					pass = false;
					int d = cur_val - seed_val;
					if (d < 0)
					{
						d = -d;
						if (d < m_GlobalThreshold)
						{
							pass = true;
						}
					}
					else
					{
						pass = true;
					}
					if (pass)
					{
						// set passed
						data[cz][cy * vxsize + cx] = (short) (cur_val | 0x4000);
						marked++;
						// add neighbours
						if (cz + 1 < maxz)
						{
							if ((data[cz + 1][cy * vxsize + cx] & 0xF000) == 0)
							{
								// set tested
								data[cz + 1][cy * vxsize + cx] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz + 1;
								search_stack[stack_ptr++] = cy;
								search_stack[stack_ptr++] = cx;
							}
						}
						if (cz - 1 > minz)
						{
							if ((data[cz - 1][cy * vxsize + cx] & 0xF000) == 0)
							{
								// set tested
								data[cz - 1][cy * vxsize + cx] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz - 1;
								search_stack[stack_ptr++] = cy;
								search_stack[stack_ptr++] = cx;
							}
						}
						if (cy + 1 < maxy)
						{
							if ((data[cz][(cy + 1) * vxsize + cx] & 0xF000) == 0)
							{
								// set tested
								data[cz][(cy + 1) * vxsize + cx] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz;
								search_stack[stack_ptr++] = cy + 1;
								search_stack[stack_ptr++] = cx;
							}
						}
						if (cy - 1 > miny)
						{
							if ((data[cz][(cy - 1) * vxsize + cx] & 0xF000) == 0)
							{
								// set tested
								data[cz][(cy - 1) * vxsize + cx] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz;
								search_stack[stack_ptr++] = cy - 1;
								search_stack[stack_ptr++] = cx;
							}
						}
						if (cx + 1 < maxx)
						{
							if ((data[cz][cy * vxsize + cx + 1] & 0xF000) == 0)
							{
								// set tested
								data[cz][cy * vxsize + cx + 1] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz;
								search_stack[stack_ptr++] = cy;
								search_stack[stack_ptr++] = cx + 1;
							}
						}
						if (cx - 1 > minx)
						{
							if ((data[cz][cy * vxsize + cx - 1] & 0xF000) == 0)
							{
								// set tested
								data[cz][cy * vxsize + cx - 1] |= 0x1000;
								// add to stack
								search_stack[stack_ptr++] = cz;
								search_stack[stack_ptr++] = cy;
								search_stack[stack_ptr++] = cx - 1;
							}
						}
						// maxiest_ptr records only the peak stack depth for the log line below.
						if (stack_ptr > maxiest_ptr)
							maxiest_ptr = stack_ptr;
						if (stack_ptr > stack_size_max)
						{
							System.out.println("RegionGrow:stack overflow");
							break;
						}
					}
					else
					{
						// set failed test
						data[cz][cy * vxsize + cx] |= 0x2000;
					}
					// c counts popped voxels; the loop ends when the stack empties or c reaches
					// the voxel count.
					c++;
				} while (stack_ptr > 0 && c < zxysize);
				if (c == zxysize)
				{
					System.out.println("RegionGrow:grew all voxels?");
				}
			}
			System.out.println("RegionGrow:maxiest stack:" + maxiest_ptr + ":marked:" + marked);
			marked = 0;
			// find land objects
			int minzz = minz - 3;
			if (minzz < 0)
				minzz = 0;
			int maxzz = maxz + 3;
			if (maxzz > zs)
				maxzz = zs;
			// A voxel is widened when any grown voxel lies in the 9x9x9 box around it. slabsums is
			// a ring of nine per-x counts, each over a 9x9 z-y slab, so each step adds one new
			// slab rather than recounting the box.
			int nbs = 4; // voxels
			int nbss = (nbs * 2) + 1;
			int slabsums[] = new int[nbss]; // sliding window of slab sums
			int slabsumpos = 0;
			for (int z = minzz; z < maxzz; z++)
			{
				int zzlow = z - nbs;
				int zzhig = z + nbs;
				for (int y = 0; y < ys; y++)
				{
					int yoffs = y * xs;
					int yylow = y - nbs;
					int yyhig = y + nbs;
					for (int i = 0; i < nbss; i++)
						slabsums[i] = 0;
					slabsumpos = 0;
					// add first nbs slabs
					for (int x = 0; x < nbs; x++)
					{
						int count = 0;
						for (int zz = zzlow; zz <= zzhig; zz++)
						{
							if (zz < 0 || zz >= zs)
								continue;
							for (int yy = yylow; yy <= yyhig; yy++)
							{
								if (yy < 0 || yy >= ys)
									continue;
								if ((data[zz][yy * xs + x] & 0x4000) != 0)
									count++;
							}
						}
						// Preloads slabs x = 0..3; the main loop then adds slab x + 4 each step,
						// with zero past the right edge.
						slabsums[slabsumpos] = count;
						slabsumpos++;
					}
					for (int x = 0; x < xs; x++)
					{
						int count = 0;
						int xx = x + nbs;
						if (xx < xs)
						{
							for (int zz = zzlow; zz <= zzhig; zz++)
							{
								if (zz < 0 || zz >= zs)
									continue;
								for (int yy = yylow; yy <= yyhig; yy++)
								{
									if (yy < 0 || yy >= ys)
										continue;
									if ((data[zz][yy * xs + xx] & 0x4000) != 0)
										count++;
								}
							}
						}
						// The new slab overwrites the oldest one in the ring; at x = 0 the ring
						// holds slabs 0..4, with the four unused positions still zero.
						slabsums[slabsumpos] = count;
						slabsumpos++;
						if (slabsumpos >= nbss)
							slabsumpos = 0;
						count = 0;
						for (int i = 0; i < nbss; i++)
						{
							count += slabsums[i];
						}
						if (count > 0)
						{
							// set filled
							short v = data[z][yoffs + x];
							// The 0x8000 bit is OR'd in, leaving 0x4000 intact for the counts of
							// later slices that read this one.
							data[z][yoffs + x] = (short) (v | 0x8000);
						}
					}
				}
				// A progress dot is printed for every second slice.
				if ((z % 2) == 0)
					System.out.print(".");
			}
			System.out.println("!");
			// Widened voxels keep their 12-bit value minus 2000, floored at 0, so 3800 becomes
			// 1800 and 1500 becomes 0; all other voxels in the range become 0, which also clears
			// the flag bits.
			for (int z = minzz; z < maxzz; z++)
			{
				for (int y = 0; y < ys; y++)
				{
					int yoffs = y * xs;
					for (int x = 0; x < xs; x++)
					{
						short v = data[z][yoffs + x];
						if ((v & 0x8000) != 0)
						{
							int iv = (v & 0x0FFF) - 2000;
							if (iv < 0)
								iv = 0;
							data[z][yoffs + x] = (short) iv;
						}
						else
						{
							data[z][yoffs + x] = (short) 0;
						}
					}
				}
			}

			// POINT OF NO RETURN:
			if (!usecurrent)
			{
				// Each slice is copied into the cube's own array, so the original volume is
				// replaced from here on.
				short[][] odata = m_VoxelCube.getCImage().getRawImage().getData16();
				for (int i = 0; i < odata.length; i++)
				{
					System.arraycopy(data[i], 0, odata[i], 0, data[i].length);
				}
			}
			// The view is reset now; the threshold change and the redraw are queued on the Swing
			// event thread.
			m_UI.resetView();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					RayTracingPanel rayTracingPanel = m_UI.m_Img3DModule.getRayTracingPanel();
					if (rayTracingPanel != null)
					{
						// Clearing this flag before setThreshold lets the new 1000 threshold apply
						// to the renderer afresh.
						rayTracingPanel.m_ThresholdMarked = false;
					}
					m_UI.setThreshold(1000, true);
					m_UI.m_RendererPanel.updateImage();
				}
			});
		}
		catch (Exception ex)
		{
			// Any failure is printed and shown in a message box; the cursor is restored either
			// way.
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error Generating Digital Cast", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// The dialog closes whether or not the conversion succeeded.
		dispose();
	}
}
