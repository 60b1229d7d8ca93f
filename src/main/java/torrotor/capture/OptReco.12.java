package torrotor.capture;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.media.j3d.Geometry;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;

import torrotor.renderer.MarchingCubes;

public class OptReco implements ImageObserver {
	Debug3D Debug3D;

	ArrayList volume[][][];

	// SETTINGS //

	int gridthreshold = 5;
	int pairthreshold = 1;
	int marchingthreshold = 5;
	boolean antialias = false;
	boolean use_normals = true;

	int removed = 0;

	volatile boolean averaging = false;

	double mininput = 9999999;
	double maxinput = 0.0;
	double aveinput = 0.0;
	double aveinputc = 0.0;

	double minoutput = 9999999;
	double maxoutput = 0.0;
	double aveoutput = 0.0;
	double aveoutputc = 0.0;

	private void start2DLabeling(int sh, int sw, int[][] syshiftimagei, int[][] sxshiftimagei, int thres,
			int holesize, boolean holefill, int keep_max) {
		// Labels in labvol are 1 for unvisited, 2 for queued on the stack and 3 or more for a
		// finished area id. Pixels whose value is zero keep label 1, so they never match an area
		// id.
		System.out.println("2D Labeling start");

		// DATA BUFFER //

		short labvol[][] = new short[sh][sw];

		// MARKER SET //

		int labc = 0;
		// Every pixel starts unvisited. labc therefore always ends as sh*sw.
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				labvol[y][x] = 1;
				labc++;
			}
		}

		System.out.println("2D Labeling:non nulls:" + labc);

		// CALCULATION //

		int areac = 3;

		int maxarea = 0;
		int maxareac = 0;

		int smaxarea = 0;
		int smaxareac = 0;

		int tmaxarea = 0;
		int tmaxareac = 0;

		int qmaxarea = 0;
		int qmaxareac = 0;

		// MAP OF PIXELS IN AREAS //

		LinkedList<Integer> good_areas = new LinkedList<Integer>();
		LinkedList<Integer> bad_areas = new LinkedList<Integer>();
		HashMap<Integer, LinkedList<Integer>> bad_area_pixels = new HashMap<Integer, LinkedList<Integer>>();

		// DEPTH SEARCH //

		short search_stacks[] = new short[2097152];
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				if (labvol[y][x] != 1) {
					continue;
				}

				int cv = syshiftimagei[y][x];

				// ZEROS ARE NOT VALUE //

				if (cv == 0) {
					// A zero in the y image means no value, so the matching x entry is cleared
					// too.
					sxshiftimagei[y][x] = 0; // set coord IMAGE X to 0
					continue;
				}

				// SEARCH LOOP //

				int stack_ptr = 2;
				search_stacks[0] = (short) y;
				search_stacks[1] = (short) x;

				labvol[y][x] = 2; // mark as ungrown

				int marked = 0;
				LinkedList<Integer> pixels = new LinkedList<Integer>();

				while (true) {
					// POP COORD OFF STACK //

					int cx = search_stacks[--stack_ptr];
					int cy = search_stacks[--stack_ptr];

					// PIXEL IS UNGROWN //

					if (labvol[cy][cx] != 2) {
						if (stack_ptr <= 0) {
							break;
						} else {
							continue;
						}
					}

					// MARK AREA //

					pixels.add(new Integer((cx << 16) | cy));

					marked++;
					labvol[cy][cx] = (short) areac;

					// GROW THE AREA //

					if (keep_max > 0) {
						cv = syshiftimagei[cy][cx];
					}

					// DOWN //

					if (cy < sh - 1) {
						int v = syshiftimagei[cy + 1][cx];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy + 1][cx] != 2 && labvol[cy + 1][cx] != areac && d < thres) {
							labvol[cy + 1][cx] = 2;
							search_stacks[stack_ptr++] = (short) (cy + 1);
							search_stacks[stack_ptr++] = (short) (cx);
						}
					}

					// UP //

					if (cy > 0) {
						int v = syshiftimagei[cy - 1][cx];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy - 1][cx] != 2 && labvol[cy - 1][cx] != areac && d < thres) {
							labvol[cy - 1][cx] = 2;
							search_stacks[stack_ptr++] = (short) (cy - 1);
							search_stacks[stack_ptr++] = (short) (cx);
						}
					}

					// RIGHT //

					if (cx < sw - 1) {
						int v = syshiftimagei[cy][cx + 1];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy][cx + 1] != 2 && labvol[cy][cx + 1] != areac && d < thres) {
							labvol[cy][cx + 1] = 2;
							search_stacks[stack_ptr++] = (short) (cy);
							search_stacks[stack_ptr++] = (short) (cx + 1);
						}
					}

					// LEFT //

					if (cx > 0) {
						int v = syshiftimagei[cy][cx - 1];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy][cx - 1] != 2 && labvol[cy][cx - 1] != areac && d < thres) {
							labvol[cy][cx - 1] = 2;
							search_stacks[stack_ptr++] = (short) (cy);
							search_stacks[stack_ptr++] = (short) (cx - 1);
						}
					}

					if (stack_ptr <= 0) {
						break;
					}
				}

				// TRACK THE LARGEST AREAS //

				if (marked > maxareac) {
					qmaxareac = tmaxareac;
					qmaxarea = tmaxarea;

					tmaxareac = smaxareac;
					tmaxarea = smaxarea;

					smaxareac = maxareac;
					smaxarea = maxarea;

					maxareac = marked;
					maxarea = areac;
				}

				// An area of exactly holesize pixels counts as bad.
				if (marked > holesize) {
					good_areas.add(new Integer(areac));
				} else {
					bad_areas.add(new Integer(areac));
					bad_area_pixels.put(areac, pixels);
				}

				areac++;
			}
		}

		System.out.println("search end");

		// All bad pixels are cleared first, so the fill below copies only from pixels that still
		// hold a value.
		if (holefill) {
			for (Integer area : bad_areas) {
				LinkedList<Integer> pixels = bad_area_pixels.get(area);
				for (Integer pix : pixels) {
					int x = pix >> 16;
					int y = pix & 65535;

					syshiftimagei[y][x] = 0;
					sxshiftimagei[y][x] = 0;
				}
			}

			// FILL BAD AREAS //

			for (Integer area : bad_areas) {
				System.out.print(".");

				LinkedList<Integer> pixels = bad_area_pixels.get(area);

				// Pixels are filled in list order. A pixel filled earlier can supply its value to
				// a later one. A pixel with no valued 3x3 neighbour stays zero.
				for (Integer pix : pixels) {
					int x = pix >> 16;
					int y = pix & 65535;

					int repx = -9999;
					int repy = -9999;

					// SEARCH ADJACENT PIXELS //

					yy: for (int yy = y - 1; yy <= y + 1; yy++) {
						for (int xx = x - 1; xx <= x + 1; xx++) {
							if (yy < 0 || yy >= sh || xx < 0 || xx >= sw) {
								continue;
							}

							if (syshiftimagei[yy][xx] != 0) {
								repx = sxshiftimagei[yy][xx];
								repy = syshiftimagei[yy][xx];
								break yy;
							}
						}
					}

					if (repy != -9999) {
						syshiftimagei[y][x] = repy;
						sxshiftimagei[y][x] = repx;
					}
				}
			}

			System.out.println("search end2");
		}

		if (keep_max > 0) {
			// A rank smaller than holesize gets -1, which never equals a label, so its pixels are
			// cleared. An unused rank keeps area id 0, which also matches no label.
			if (smaxareac < holesize) {
				smaxarea = -1;
			}
			if (tmaxareac < holesize) {
				tmaxarea = -1;
			}
			if (qmaxareac < holesize) {
				qmaxarea = -1;
			}

			for (int y = 0; y < sh; y++) {
				for (int x = 0; x < sw; x++) {
					int c = labvol[y][x];

					// keep_max values above 4 clear nothing in this pass.
					if (keep_max == 1) {
						if (c != maxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 2) {
						if (c != maxarea && c != smaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 3) {
						if (c != maxarea && c != smaxarea && c != tmaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 4) {
						if (c != maxarea && c != smaxarea && c != tmaxarea && c != qmaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					}
				}
			}

			System.out.println("search end3");
		}

		System.out.println("Labeling stop:" + areac + ":max:" + maxarea + ":maxarec:" + maxareac + ":smax:" + smaxarea
				+ ":smaxareac:" + smaxareac + ":tmax:" + tmaxarea + ":tmaxareac:" + tmaxareac);
	}

	private void addFitRadialToRend() {
		averaging = true;

		// START MARCHING CUBES //

		System.out.println("radial basis fit+cubes start");

		MarchingCubes mc = new MarchingCubes(false, null);

		// COUNT POINTS //

		int nPoints = 0;

		// The volume is indexed [z][y][x] over 300 x 350 x 350 cells.
		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla != null) {
						if (pulla.size() > 0) {
							nPoints++;
						}
					}
				}
			}
		}

		// The points array is flat with index z*350*350 + y*350 + x. Empty cells stay null.
		Point3f[] points = new Point3f[350 * 350 * 300];

		// DEBUG TOOLS //

		Point3f maxPos = new Point3f();
		Point3f minPos = new Point3f(999999, 999999, 999999);
		int c = 0;

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla != null) {
						if (pulla.size() > 0) {
							// Element 0 holds the weights, with the count in w. Element 1 holds
							// the summed position, so dividing by w gives the mean position.
							Point4f oldw = (Point4f) pulla.get(0);
							Point4d oldp = (Point4d) pulla.get(1);

							float px = (float) (oldp.x / oldw.w);
							float py = (float) (oldp.y / oldw.w);
							float pz = (float) (oldp.z / oldw.w);

							// DEBUG TOOLS //

							if (px > maxPos.x) {
								maxPos.x = px;
							}
							if (py > maxPos.y) {
								maxPos.y = py;
							}
							if (pz > maxPos.z) {
								maxPos.z = pz;
							}

							if (px < minPos.x) {
								minPos.x = px;
							}
							if (py < minPos.y) {
								minPos.y = py;
							}
							if (pz < minPos.z) {
								minPos.z = pz;
							}

							// THE POINT //

							points[z * (350 * 350) + y * 350 + x] = new Point3f(px, py, pz);
						}
					}
				}
			}
		}

		// REMOVE CONFETTI //

		for (int iteration = 0; iteration < 2; iteration++) {
			// This local value hides the field of the same name.
			int removed = 0;

			for (int z = 0; z < 300; z++) {
				int zzstart = z - 1;
				int zzstop = z + 1;
				for (int y = 0; y < 350; y++) {
					int yystart = y - 1;
					int yystop = y + 1;
					for (int x = 0; x < 350; x++) {
						if (points[z * (350 * 350) + y * 350 + x] == null) {
							continue;
						}

						int xxstart = x - 1;
						int xxstop = x + 1;

						// count occupied cells in the 3x3x3 block, the point itself included //

						int neighbours = 0;
						for (int zz = zzstart; zz <= zzstop; zz++) {
							for (int yy = yystart; yy <= yystop; yy++) {
								for (int xx = xxstart; xx <= xxstop; xx++) {
									if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
										continue;
									}

									if (points[zz * (350 * 350) + yy * 350 + xx] != null) {
										neighbours += 1;
									}
								}
							}
						}

						// The count includes the point itself, so a value below 2 means no
						// occupied neighbour. Cells removed earlier in a pass already count as
						// empty for later cells in the same pass.
						if ((neighbours) < 2) {
							points[z * (350 * 350) + y * 350 + x] = null;
							removed++;
						}
					}
				}
			}

			System.out.println("Removed:" + removed);
		}

		// COLLECT NODES AND VALUES //

		float xlow = -10f;
		float ylow = -17f;
		float zlow = -10f;

		// n is the kernel half-width. Only cells at least n from every border are evaluated, so
		// the (2n+1)^3 window never indexes outside points.
		int n = 6;

		// These resolutions, together with xlow, ylow and zlow, map a cell index to a position.
		// For example, x=150 gives -10 + 150/15 = 0.
		float xres = 0.066666666f;
		float yres = 0.1f;
		float zres = 0.1f;

		int cpus = Runtime.getRuntime().availableProcessors();
		Thread threads[] = new Thread[cpus];

		// With 8 CPUs, zstep is (300-12)/8 = 36, so thread 0 covers z 6..41. The last thread runs
		// to 294 and picks up any remainder.
		int zstep = (300 - n * 2) / cpus;
		float[] fvolume = new float[350 * 350 * 300];
		// Each thread writes only its own three slots: max, sum and count. Because of this, no
		// locking is needed. They are merged after join.
		double maxes[] = new double[cpus * 3];

		for (int t = 0; t < cpus; t++) {
			final int startz = (t == 0) ? n : n + (t * zstep);
			final int stopz = t == (cpus - 1) ? (300 - n) : n + (t + 1) * zstep;
			final int ft = t;

			threads[t] = new Thread(new Runnable() {
				public void run() {
					int progress = 0;

					double maxsum = 0;

					for (int z = startz; z < stopz; z++) {
						Point3f pos = new Point3f();
						pos.z = zlow + (z * zres);

						int fzoff = 350 * 350 * z;

						for (int y = n; y < 350 - n; y++) {
							pos.y = ylow + y * yres;
							int fzyoff = fzoff + 350 * y;

							for (int x = n; x < 350 - n; x++) {
								pos.x = xlow + x * xres;

								// kernel //

								double sum = 0.0;

								for (int k = -n; k <= n; k++) {
									int zzoff = 350 * 350 * (z + k);

									for (int j = -n; j <= n; j++) {
										int zyoff = zzoff + 350 * (y + j);

										for (int i = -n; i <= n; i++) {
											Point3f p = points[zyoff + x + i];
											if (p == null) {
												continue;
											}

											sum += rbf_kernel(p, pos);
										}
									}
								}

								// Each thread writes only its own z slices of fvolume.
								fvolume[fzyoff + x] = (float) (sum);

								// MAX LIMITS //

								if (sum > maxes[ft * 3 + 0]) {
									maxes[ft * 3 + 0] = sum;
								}

								// AVERAGE LIMITS //

								maxes[ft * 3 + 1] += sum;
								maxes[ft * 3 + 2] += 1.0;
							}
						}

						progress++;

						// UI //

						System.out.println(100.0 * progress / (double) (300 - n * 2) + "% done...");
					}
				}
			});

			threads[t].start();
		}

		double maxsum = 0;
		double avesum = 0;
		double avesumc = 0;

		for (int t = 0; t < cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
			}

			if (maxes[t * 3 + 0] > maxsum) {
				maxsum = maxes[t * 3 + 0];
			}
			avesum += maxes[t * 3 + 1];
			avesumc += maxes[t * 3 + 2];
		}
		// If no cell was evaluated, avesumc is 0 and the average becomes NaN.
		avesum /= avesumc;

		System.out.println("Maxsum:" + maxsum + ":avesum:" + avesum);

		System.out.println("Min Input:" + mininput + ":Max Input:" + maxinput + ":Ave Input:" + aveinput / aveinputc);
		System.out.println(
				"Min Output:" + minoutput + ":Max Output:" + maxoutput + ":Ave Output:" + aveoutput / aveoutputc);

		// NEW SHORT SETTINGS //

		short shortvol[][] = new short[300][350 * 350];

		// NEW SHORT LEVELS //

		float thresmult = Short.MAX_VALUE / (float) avesum;

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					float pulla = fvolume[(350 * 350 * z) + (y * 350 + x)];

					int powa = (int) (pulla * thresmult);
					if (powa > Short.MAX_VALUE) {
						powa = Short.MAX_VALUE;
					}

					// The z axis is flipped when the short volume is written.
					shortvol[299 - z][y * 350 + x] = (short) (powa);
				}
			}
		}

		// SET SHORT THRESHOLD //

		short threes = 0x03FFF;

		// GENERATE ISOSURFACE //

		mc.GenerateSurface(shortvol, threes, 350, 350, 300, 0, 350, 0, 350, 0, 300, 0.06666666666f, 0.1f, 0.1f);

		// SCALE TO NEW XYZ LIMITS //

		Point3f verts[] = mc.getVertices();
		System.out.println("Marching Vertices:" + verts.length);

		for (int i = 0; i < verts.length; i++) {
			// These offsets match xlow, ylow and zlow, so the vertices return to the same frame as
			// the input points.
			verts[i].x -= 10.0;
			verts[i].y -= 17.0;
			verts[i].z -= 10.0;
		}

		System.out.println("marching generate end");

		Geometry g = mc.getShape3D(1.0F);

		Debug3D.replaceGeometry(g, Color.CYAN);

		System.out.println("marching cubes stop");

		averaging = false;
	}

	private void addMarchingToRend() {
		averaging = true;

		// START MARCHING CUBES //

		System.out.println("marching cubes start");

		MarchingCubes mc = new MarchingCubes(false, null);

		// These are the cell sizes: 1/15, 1/10 and 1/10, the same as xres, yres and zres.
		float xlen = 10.0F / 150.0F;
		float ylen = 17.0F / 170.0F;
		float zlen = 10.0F / 100.0F;
		mc.GenerateSurface3(volume, marchingthreshold, 350, 350, 300, xlen, ylen, zlen, 15.0, 10.0, 10.0, 17.0, 10.0,
				10.0);

		System.out.println("marching generate end");

		Geometry g = mc.getShape3D(1.0F);

		Debug3D.replaceGeometry(g, Color.CYAN);

		System.out.println("marching cubes stop");

		averaging = false;
	}

	private void addPointsToRend(ArrayList volume[][][]) {
		// A null volume draws nothing. Individual null cells are skipped below.
		if (volume == null) {
			return;
		}

		// POINT LISTS //

		ArrayList<Point3d> rendpoints = new ArrayList<Point3d>();
		ArrayList<Vector3f> rendnormals = new ArrayList<Vector3f>();
		ArrayList<Color> colors2 = new ArrayList<Color>();

		float maxpulla = 0;
		int pulla_threshold = this.gridthreshold;
		int pulla_threshold2 = this.pairthreshold;

		int pulla_len_thres = pulla_threshold * 2;
		int pulla_len_trunc = 20;

		Vector3f light = new Vector3f(0.5F, 0.5F, 0.5F);
		light.normalize();

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla == null) {
						continue;
					}

					Point4f oldw = (Point4f) pulla.get(0);
					Point4d oldp = (Point4d) pulla.get(1);
					Point3f oldn = (Point3f) pulla.get(2);

					float oldwe = oldw.w;

					if (oldwe > maxpulla) {
						maxpulla = oldwe;
					}

					// AVERAGE //

					Point3d avep = new Point3d();
					avep.x = (oldp.x);
					avep.y = (oldp.y);
					avep.z = (oldp.z);
					avep.scale(1.0 / oldwe);

					Vector3f aven = new Vector3f(oldn);
					aven.normalize();

					// The colour sums divided by the weight give the mean colour, clamped to
					// 0..255.
					int r = (int) (oldw.x / oldwe);
					int g = (int) (oldw.y / oldwe);
					int b = (int) (oldw.z / oldwe);

					if (r < 0) {
						r = 0;
					}
					if (r > 255) {
						r = 255;
					}
					if (g < 0) {
						g = 0;
					}
					if (g > 255) {
						g = 255;
					}
					if (b < 0) {
						b = 0;
					}
					if (b > 255) {
						b = 255;
					}

					// grid threshold //

					if (oldwe < gridthreshold || oldp.w < pairthreshold) {
						continue;
					}

					// add to lists //

					rendpoints.add(avep);
					rendnormals.add(aven);

					// ALT COLORING //

					if (use_normals) {
						float dotster;
						// Both vectors are unit length, so dotster is the cosine. A surface facing
						// away from the light gives a negative value, which clamps to black.
						dotster = light.dot(aven);

						int red = (int) (r * dotster);
						if (red < 0) {
							red = 0;
						}
						if (red > 255) {
							red = 255;
						}

						int green = (int) (g * dotster);
						if (green < 0) {
							green = 0;
						}
						if (green > 255) {
							green = 255;
						}

						int blue = (int) (b * dotster);
						if (blue < 0) {
							blue = 0;
						}
						if (blue > 255) {
							blue = 255;
						}

						// All drawn points are half transparent, with alpha 128.
						Color aveco = new Color(red, green, blue, 128);

						colors2.add(aveco);
					} else {
						Color aveco = new Color(r, g, b, 128);
						colors2.add(aveco);
					}
				}
			}
		}

		System.out.println("MAXPULLA:" + maxpulla);

		// POINT LISTS //

		if (rendpoints.size() > 0) {
			System.out.println("ADDING POINTS:" + rendpoints.size());

			Debug3D.replacePointArray(rendpoints, rendnormals, colors2, antialias, use_normals);
		} else {
			System.out.println("NO POINTS");
		}
	}

	// KERNEL FUNCTION //
	static double cs_kernel(double x) {
		if (x < -2.0) {
			return 0.0;
		} else if (x < -1.0) {
			return 4.0 + x * (8.0 + x * (5.0 + x));
		} else if (x < 0.0) {
			return 2.0 + x * x * (-5.0 + x * -3.0);
		} else if (x < 1.0) {
			return 2.0 + x * x * (-5.0 + x * 3.0);
		}

		if (x < 2.0) {
			return 4.0 + x * (-8.0 + x * (5.0 - x));
		}
		return 0.0;
	}

	public static double interp(double xdd, int[] data) {

		// 1D Interpolate using Catmull-Rom kernel
		// No bounds checking on the lower sample

		int ox1 = (int) xdd;
		double dx = xdd - ox1;

		// The result runs from data[ox1+1] at dx=0 to data[ox1+2] at dx=1, so xdd=2.5 gives a
		// value midway between data[3] and data[4]. Past the end of data, the last sample is
		// repeated. A negative xdd truncates toward zero.
		double sample0 = data[ox1];
		ox1++;
		double sample1 = (ox1) < data.length ? data[ox1] : sample0;
		double sample2 = (++ox1) < data.length ? data[ox1] : sample1;
		double sample3 = (++ox1) < data.length ? data[ox1] : sample2;

		double d1 = 0.5 * (sample2 - sample0);
		double d2 = 0.5 * (sample3 - sample1);

		double a0 = sample1;
		double a1 = d1;
		double a2 = 3.0 * (sample2 - sample1) - 2.0 * d1 - d2;
		double a3 = d1 + d2 + 2.0 * (-sample2 + sample1);

		return a0 + (a1 * dx) + (a2 * dx * dx) + (a3 * dx * dx * dx);
	}
}
