package torrotor.capture;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;

public class OptReco implements ImageObserver {

	Debug3D Debug3D;

	ArrayList volume[][][];

	int marchingthreshold = 5;

	boolean antialias = false;
	boolean use_normals = true;
	int fcount;

	/**
	 * Re-bins every voxel by its mean position so each point lands in the cell its coordinates map
	 * to. A voxel list holds three accumulators: index 0 is a Point4f of colour sums plus a count
	 * in w, index 1 is a Point4d of summed positions, and index 2 is a Point3f of summed normals.
	 */
	private void regridPoints(ArrayList[][][] volume, ArrayList[][][] ivolume) {
		System.out.println("Regrid start");
		// When no source grid is passed, the cell references are copied first, so the threads can
		// clear the volume and still read the old cells.
		final ArrayList[][][] tvolume = (ivolume == null ? new ArrayList[300][350][350] : ivolume);
		if (ivolume == null) {
			for (int z = 0; z < 300; z++) {
				for (int y = 0; y < 350; y++) {
					for (int x = 0; x < 350; x++) {
						tvolume[z][y][x] = volume[z][y][x];
					}
				}
			}
		}

		int cpus = Runtime.getRuntime().availableProcessors();
		Thread[] threads = new Thread[cpus];

		// Each thread handles one z slab, and the last thread runs up to 300 to take the
		// remainder. For example, with 7 CPUs zstep is 42 and the last slab is 252 to 300.
		int zstep = 300 / cpus;

		fcount = 0;

		for (int t = 0; t < cpus; t++) {
			final int startz = (t == 0) ? 1 : t * zstep;
			final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstep;

			threads[t] = new Thread(new Runnable() {

				public void run() {
					// A thread clears its own slab before it re-bins into it. Old contents are
					// read from tvolume, not from volume.
					for (int z = startz; z < stopz; z++) {
						for (int y = 0; y < 350; y++) {
							for (int x = 0; x < 350; x++) {
								volume[z][y][x] = null;
							}
						}
					}
					for (int z = startz; z < stopz; z++) {
						for (int y = 0; y < 350; y++) {
							for (int x = 0; x < 350; x++) {
								ArrayList pulla = tvolume[z][y][x];
								if (pulla != null && pulla.size() > 0) {
									fcount++;
									// Voxel
									Point4f oldw = (Point4f) pulla.get(0);
									Point4d oldp = (Point4d) pulla.get(1);
									Point3f oldn = (Point3f) pulla.get(2);

									// The mean position is the summed position divided by the
									// accumulated weight w.
									double ox = (double) (oldp.x / (double) oldw.w);
									double oy = (double) (oldp.y / (double) oldw.w);
									double oz = (double) (oldp.z / (double) oldw.w);
									// World to cell mapping is (z+10)*10, (y+17)*10 and (x+10)*15.
									// The origin maps to cell (100, 170, 150), and the grid covers
									// z from -10 to 20, y from -17 to 18 and x from -10 to about
									// 13.3.
									int intez = (int) ((oz + 10) * 10.0);
									int intey = (int) ((oy + 17) * 10.0);
									int intex = (int) ((ox + 10) * 15.0);
									// Points that map outside the grid are dropped.
									if (intez < 0 || intez >= 300 || intey < 0 || intey >= 350 || intex < 0 || intex >= 350) {
										continue;
									}

									ArrayList tpulla = volume[intez][intey][intex];
									if (tpulla == null) {
										tpulla = new ArrayList();
										tpulla.add(new Point4f());
										tpulla.add(new Point4d());
										tpulla.add(new Point3f());
										volume[intez][intey][intex] = tpulla;
									}
									// Voxel
									Point4f ew = (Point4f) tpulla.get(0);
									Point4d ep = (Point4d) tpulla.get(1);
									Point3f en = (Point3f) tpulla.get(2);
									// Sums are added, not averaged, so a later division by w again
									// gives the mean over all merged points.
									ew.x += oldw.x;
									ew.y += oldw.y;
									ew.z += oldw.z;
									ew.w += oldw.w;
									ep.x += oldp.x;
									ep.y += oldp.y;
									ep.z += oldp.z;
									ep.w += oldp.w;
									en.x += oldn.x;
									en.y += oldn.y;
									en.z += oldn.z;

								}
							}
						}
					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
			}
		}
		System.out.println("Regrid stop");
	}

	/**
	 * Projects each occupied voxel onto a kernel-weighted average of the nearby voxel means, then
	 * rebuilds the volume from the projected points.
	 */
	private void doLOP(ArrayList[][][] vol, boolean decimate) {
		System.out.println("Point volume start");

		Point3f pointvol[][][] = new Point3f[300][350][350];

		int posos = 0;

		/* Iterate each unit area */
		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = vol[z][y][x];
					if (pulla != null && pulla.size() > 0) {
						// Voxel
						Point4f oldw = (Point4f) pulla.get(0);
						Point4d oldp = (Point4d) pulla.get(1);
						Point3f p = new Point3f(
								(float) (oldp.x / (double) oldw.w),
								(float) (oldp.y / (double) oldw.w),
								(float) (oldp.z / (double) oldw.w));

						// pointvol keeps the mean position per occupied cell, and posos counts
						// these cells. That count bounds how many projected points can be written
						// to newpoints.
						pointvol[z][y][x] = p;
						posos++;

					}
				}
			}
		}

		// The neighbourhood is a cube of side 2*nesize+1 cells. With the default of 5 that is 11
		// cells per side, or 1331 cells.
		int nesize = marchingthreshold;

		float maxdist = (float) (
				(((double) ((double) nesize / (double) 10) * ((double) nesize / (double) 10)) +
				(((double) ((double) nesize / (double) 10) * ((double) nesize / (double) 10)) +
				(((double) ((double) nesize / (double) 15) * ((double) nesize / (double) 15))))));
		maxdist = maxdist * maxdist * maxdist * maxdist;
		maxdist = 3.2f;


		Point3f projectionvol1[][][] = new Point3f[300][350][350];
		Point3f projectionvol2[][][] = null;

		float maxmedist = 0.0f;

		/* Iterate each unit area */
		for (int z = 0; z < 300; z++) {
			int zstart = (z - nesize);
			int zstop = (z + nesize);

			int ystep = 1;
			if (decimate) {
				// With decimate set, even z layers step y by 2 and odd layers step x by 2, so
				// about half of the cells are visited.
				ystep = ((z % 2) == 1) ? 1 : 2;
			}

			for (int y = 0; y < 350; y += ystep) {
				int ystart = (y - nesize);
				int ystop = (y + nesize);

				int xstep = 1;
				if (decimate) {
					xstep = ((z % 2) == 0) ? 1 : 2;
				}

				for (int x = 0; x < 350; x += xstep) {
					int xstart = (x - nesize);
					int xstop = (x + nesize);

					Point3f po = pointvol[z][y][x];
					if (po == null) {
						continue;
					}
					Point3f sum = new Point3f();
					float div = 0.0f;
					for (int zz = zstart; zz <= zstop; zz++) {
						for (int yy = ystart; yy <= ystop; yy++) {
							for (int xx = xstart; xx <= xstop; xx++) {
								// Neighbour cells that lie past the grid edge are skipped instead
								// of wrapped.
								if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
									continue;
								}
								Point3f ne = pointvol[zz][yy][xx];
								if (ne == null) {
									continue;
								}
								// Weighting kernel
								double wei = rbf_kernel(ne, po);
								// Weights below 0.0001 are ignored, so far neighbours do not enter
								// the sum.
								if (wei >= 0.0001) {
									sum.x += wei * ne.x;
									sum.y += wei * ne.y;
									sum.z += wei * ne.z;
									div += wei;
								}
							}
						}
					}
					sum.x /= div;
					sum.y /= div;
					sum.z /= div;

					projectionvol1[z][y][x] = sum;
				}
			}
		}

		Point3f newpoints[] = new Point3f[posos];

		System.out.println("Point volume done:" + posos + ":D:" + maxmedist + ":MD:" + maxdist + ":MSQD:" + (maxmedist * maxmedist));


		// Each buffer holds one slot per cell of the neighbourhood cube, which is the most weights
		// one point can collect.
		float weis[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffxs[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffys[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffzs[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];

		int c = 0;

		Point3f projectionvol_act[][][] = projectionvol1;
		Point3f projectionvol_store[][][] = projectionvol2;

		float betaweight = 1.0f;

		Vector3f normal = new Vector3f(1, 0, 0);

		/* ITERATIVE LOP */
		for (int iter = 0; iter < 1; iter++) {
			betaweight *= 0.9f;
			System.out.println("LOP Iter:" + iter);
			/* Iterate each unit area */
			c = 0;
			ArrayList<Point3d> rendpoints = new ArrayList<>();
			ArrayList<Vector3f> rendnormals = new ArrayList<>();
			ArrayList<Color> colors2 = new ArrayList<>();
			for (int z = 0; z < 300; z++) {
				int zstart = (z - nesize);
				int zstop = (z + nesize);
				int ystep = 1;
				if (decimate) {
					ystep = ((z % 2) == 1) ? 1 : 2;
				}
				for (int y = 0; y < 350; y += ystep) {
					int ystart = (y - nesize);
					int ystop = (y + nesize);
					int xstep = 1;
					if (decimate) {
						xstep = ((z % 2) == 0) ? 1 : 2;
					}
					for (int x = 0; x < 350; x += xstep) {
						int xstart = (x - nesize);
						int xstop = (x + nesize);

						Point3f po = projectionvol_act[z][y][x];
						if (po == null) {
							continue;
						}
						Point3f sum = new Point3f();
						float div = 0.0f;
						int weicount = 0;
						for (int zz = zstart; zz <= zstop; zz++) {
							for (int yy = ystart; yy <= ystop; yy++) {
								for (int xx = xstart; xx <= xstop; xx++) {
									if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
										continue;
									}
									// Neighbours always come from the original means in pointvol,
									// while the point being moved comes from the current
									// projection.
									Point3f ne = pointvol[zz][yy][xx];
									if (ne == null) {
										continue;
									}

									// Weighting kernel
									double wei = rbf_kernel(ne, po);
									if (wei >= 0.0001) {
										weis[weicount++] = (float) wei;
										sum.x += wei * ne.x;
										sum.y += wei * ne.y;
										sum.z += wei * ne.z;
										div += wei;
									}
								}
							}
						}
						sum.x /= div;
						sum.y /= div;
						sum.z /= div;

						newpoints[c++] = sum;

						if (projectionvol_store != null) {
							projectionvol_store[z][y][x] = sum;
						}

						rendpoints.add(new Point3d(sum));
						rendnormals.add(normal);
						colors2.add(Color.WHITE);
					}
				}
			}

			// Swaps the read and write grids between iterations. The loop runs only once.
			if (projectionvol_act == projectionvol1) {
				projectionvol_act = projectionvol2;
				projectionvol_store = projectionvol1;
			} else {
				projectionvol_act = projectionvol1;
				projectionvol_store = projectionvol2;
			}


			System.out.println("ADDING POINTS:" + rendpoints.size());
			// Hands this pass's projected points to the viewer. Every point gets the same +x
			// normal and is coloured white.
			Debug3D.replacePointArray(rendpoints, rendnormals, colors2, antialias, use_normals);
		}
		System.out.println("Point weighting done:" + c);

		// Rebuilds the volume from the projected points using the same cell mapping as
		// regridPoints.
		volume = new ArrayList[300][350][350];

		for (int i = 0; i < c; i++) {
			int intez = (int) ((newpoints[i].z + 10) * 10.0);
			int intey = (int) ((newpoints[i].y + 17) * 10.0);
			int intex = (int) ((newpoints[i].x + 10) * 15.0);
			if (intez < 0 || intez >= 300 || intey < 0 || intey >= 350 || intex < 0 || intex >= 350) {
				continue;
			}

			ArrayList tpulla = volume[intez][intey][intex];
			if (tpulla == null) {
				tpulla = new ArrayList();
				tpulla.add(new Point4f());
				tpulla.add(new Point4d());
				tpulla.add(new Point3f());
				volume[intez][intey][intex] = tpulla;
			}
			// Voxel
			Point4f ew = (Point4f) tpulla.get(0);
			Point4d ep = (Point4d) tpulla.get(1);
			Point3f en = (Point3f) tpulla.get(2);
			// Each point adds weight 1 with colour 255 and normal +z, so dividing a cell's sums by
			// w gives white, the mean position and a +z normal.
			ew.x += 255;
			ew.y += 255;
			ew.z += 255;
			ew.w += 1.0f;
			ep.x += newpoints[i].x;
			ep.y += newpoints[i].y;
			ep.z += newpoints[i].z;
			ep.w += 1.0;
			en.x += 0.0f;
			en.y += 0.0f;
			en.z += 1.0f;

		}



		System.out.println("New grid done.");
	}
}
