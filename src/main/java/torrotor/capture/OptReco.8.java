package torrotor.capture;

import java.awt.image.ImageObserver;
import java.util.ArrayList;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Registers frames into a shared voxel grid of 300 x 350 x 350 cells, indexed [z][y][x]. Each
 * occupied cell is a list holding a Point4f of weights, a Point4d of weighted position sums whose
 * w is the pair count, and a Point3f normal sum.
 */
public class OptReco implements ImageObserver {

    static final double pp = 9.869604401089358;

    ArrayList[][][] local_volume;
    ArrayList[][][] volume;

    Vector3f prev_frame_normal = new Vector3f();
    Vector3f frame_normal = new Vector3f();
    /**
     * Merges local_volume into volume, and clears every local_volume cell as it goes. The first
     * call only allocates volume and copies, because there is nothing yet to register against.
     * Later calls with match set first search for a small translation and rotation that brings the
     * new cells onto the existing ones. They then move the new cells by that transform and collect
     * empty neighbour cells for averaging.
     */
    private void copyToGlobal(int pairThreshold, boolean match) {
        double minz = 0.0;
        double miny = 0.0;
        double minx = 0.0;

        ArrayList<Point3i> ave_points = new ArrayList<>();
        if (volume == null) {
            volume = new ArrayList[300][350][350];
        } else if (match) {

            ArrayList<Point3d> source_set = new ArrayList<>(1000);
            ArrayList<Point3d> dest_set = new ArrayList<>(1000);

            int cpus = Runtime.getRuntime().availableProcessors();
            Thread threads[] = new Thread[cpus];
            // Each thread gets a slab of z planes. For example, with 8 CPUs zstp is 37, so thread
            // 0 covers z 1..36 and the last thread covers 259..299 and takes the remainder.
            int zstp = 300 / cpus;

            ArrayList<Point3d> source_set_la[] = new ArrayList[cpus];
            ArrayList<Point3d> dest_set_la[] = new ArrayList[cpus];

            for (int t = 0; t < cpus; t++) {
                // Thread 0 starts at plane 1, so plane 0 never contributes pairs.
                final int startz = (t == 0) ? 1 : t * zstp;
                final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstp;
                final int th = t;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<Point3d> source_set_l = new ArrayList<>(100);
                        ArrayList<Point3d> dest_set_l = new ArrayList<>(100);
                        // Each thread owns its own lists, so no locking is needed. They are merged
                        // only after join.
                        source_set_la[th] = source_set_l;
                        dest_set_la[th] = dest_set_l;
                        int vzmaxm1 = 299;
                        int vymaxm1 = 349;
                        int vxmaxm1 = 349;
                        int vymaxm2 = 348;
                        int vxmaxm2 = 348;

                        // Pair each new cell with the existing cell at or next to the same position
                        for (int z = startz; z < stopz; z++) {
                            for (int y = 0; y < 350; y++) {
                                for (int x = 0; x < 350; x++) {
                                    ArrayList cell = local_volume[z][y][x];
                                    if (cell != null && cell.size() > 1) {
                                        ArrayList other = volume[z][y][x];
                                        if (other == null && z > 0) {
                                            other = volume[z - 1][y][x];
                                        }
                                        if (other == null && z < vzmaxm1) {
                                            other = volume[z + 1][y][x];
                                        }
                                        if (other == null && y > 0) {
                                            other = volume[z][y - 1][x];
                                        }
                                        if (other == null && y < vymaxm1) {
                                            other = volume[z][y + 1][x];
                                        }
                                        if (other == null && x > 0) {
                                            other = volume[z][y][x - 1];
                                        }
                                        if (other == null && x < vxmaxm1) {
                                            other = volume[z][y][x + 1];
                                        }
                                        if (other == null && y > 1) {
                                            other = volume[z][y - 2][x];
                                        }
                                        if (other == null && y < vymaxm2) {
                                            other = volume[z][y + 2][x];
                                        }
                                        if (other == null && x > 1) {
                                            other = volume[z][y][x - 2];
                                        }
                                        if (other == null && x < vxmaxm2) {
                                            other = volume[z][y][x + 2];
                                        }
                                        if (other != null && other.size() > 1) {

                                            Point4f neww = (Point4f) cell.get(0);
                                            Point4d newp = (Point4d) cell.get(1);
                                            Point4f oldw = (Point4f) other.get(0);
                                            Point4d oldp = (Point4d) other.get(1);
                                            // Dividing the weighted sums by the weight gives the
                                            // mean position of the cell. Source and destination
                                            // are added together, so index i in one list always
                                            // matches index i in the other.
                                            source_set_l.add(new Point3d(newp.x / neww.w, newp.y / neww.w, newp.z / neww.w));
                                            dest_set_l.add(new Point3d(oldp.x / oldw.w, oldp.y / oldw.w, oldp.z / oldw.w));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                threads[t].start();
            }
            // Lists are appended in thread order after each join, which keeps source_set and
            // dest_set aligned pair for pair.
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }
                source_set.addAll(source_set_la[t]);
                dest_set.addAll(dest_set_la[t]);
            }
            System.out.println("Point set size:" + source_set.size());

            long t1 = System.nanoTime();

            double zstep = 0.005;
            double ystep = 0.005;
            double xstep = 0.005;

            double zstart = -0.2;
            double ystart = -0.2;
            double xstart = -0.2;
            double zstop = 0.2;
            double ystop = 0.2;
            double xstop = 0.2;

            double zastep = 0.01;
            double yastep = 0.01;
            double xastep = 0.01;

            double zastart = -0.3;
            double yastart = -0.3;
            double xastart = -0.3;
            double zastop = 0.3;
            double yastop = 0.3;
            double xastop = 0.3;

            double mindists[] = new double[cpus];
            double minzs[] = new double[cpus];
            double minys[] = new double[cpus];
            double minxs[] = new double[cpus];

            double minzas[] = new double[cpus];
            double minyas[] = new double[cpus];
            double minxas[] = new double[cpus];

            final int points = source_set.size();
            // The search is subsampled to about 1000 pairs. For example, 25,000 pairs give a pstep
            // of 25 and use every 25th pair. Below 1000 pairs, every pair is used. With no pairs
            // at all, every candidate scores 0 and the first one tried is kept.
            int pp = points / 1000;
            if (pp < 1) {
                pp = 1;
            }
            final int pstep = pp;
            threads = new Thread[cpus];

            // The z translation range of -0.2..0.2 is split across threads. The x and y ranges are
            // searched in full by each thread. Each end of a slice is also the start of the next,
            // so boundary values can be scored twice.
            double zstpd = 0.4 / cpus; // From zstart to zstop

            double gmindist = 9.99999999e107;
            double gminz = 0.0;
            double gminy = 0.0;
            double gminx = 0.0;

            double gminza = 0.0;
            double gminya = 0.0;
            double gminxa = 0.0;

            for (int t = 0; t < cpus; t++) {
                final double startz = (t == 0) ? zstart : zstart + t * zstpd;
                final double stopz = (t == cpus - 1) ? zstop : zstart + (t + 1) * zstpd;
                System.out.println("Startz:" + startz + ":" + stopz + ":zstpd:" + zstpd);
                final int th = t;

                threads[t] = new Thread(new Runnable() {
                    public void run() {

                        long mms = 0;
                        // The integer division drops any trailing pairs beyond a multiple of
                        // pstep.
                        int mpoints = points / pstep;
                        Point3d[] myspoints;
                        Point3d[] mydpoints;
                        myspoints = new Point3d[mpoints];
                        mydpoints = new Point3d[mpoints];
                        int i = 0;
                        for (int j = 0; j < mpoints; j++) {
                            myspoints[j] = source_set.get(i);
                            mydpoints[j] = dest_set.get(i);
                            i += pstep;
                        }

                        double minz = 0.0;
                        double miny = 0.0;
                        double minx = 0.0;
                        double minza = 0.0;
                        double minya = 0.0;
                        double minxa = 0.0;

                        // Cos/sin lookup for angles from -0.3 to 0.3 degrees in 0.01 steps
                        int lookupw = (int) Math.round(60.0) + 1;
                        double cosses[] = new double[lookupw];
                        double sisses[] = new double[lookupw];

                        double startc = -0.3;
                        for (int i1 = 0; i1 < lookupw; i1++) {
                            // Table values are turned into radians before taking cos and sin,
                            // matching the conversion applied to the final angles.
                            double rad = (startc * Math.PI) / 180.0;
                            cosses[i1] = Math.cos(rad);
                            sisses[i1] = Math.sin(rad);
                            startc += 0.01;
                        }

                        double mindist = 0.0;
                        double mcx = 0.0;
                        double msx = 0.0;
                        double mcy = 0.0;
                        double msy = 0.0;
                        double mcz = 0.0;
                        double msz = 0.0;

                        // Three passes of translation search followed by rotation search
                        for (int its = 0; its < 3; its++) {
                            mindist = 9.99999999e107;
                            // A step of 0.005 over a span of 0.4 gives about 81 values per axis.
                            // The repeated floating-point addition may stop one step short of the
                            // upper bound.
                            for (double z = startz; z <= stopz; z += 0.005) {
                                for (double y = -0.2; y <= 0.2; y += 0.005) {
                                    for (double x = -0.2; x <= 0.2; x += 0.005) {
                                        double dist = 0.0;
                                        for (int i1 = 0; i1 < mpoints; i1++) {
                                            // Translate
                                            double nox = myspoints[i1].x + x;
                                            double noy = myspoints[i1].y + y;
                                            double noz = myspoints[i1].z + z;

                                            // The rotation is skipped only when all three best
                                            // angles are exactly zero, which is always the case in
                                            // pass 0.
                                            if (minza != 0.0 || minya != 0.0 || minxa != 0.0) {
                                                // Rotate
                                                // First:X
                                                double nofftoy = noy * mcx - noz * msx;
                                                double nofftoz = noy * msx + noz * mcx;

                                                noy = nofftoy;
                                                noz = nofftoz;
                                                // Second:Y

                                                nofftoz = noz * mcy - nox * msy;
                                                double nofftox = noz * msy + nox * mcy;
                                                noz = nofftoz;
                                                nox = nofftox;
                                                // Third:Z
                                                nofftox = nox * mcz - noy * msz;
                                                nofftoy = nox * msz + noy * mcz;
                                                noy = nofftoy;
                                                nox = nofftox;
                                            }

                                            // Squared distance to the matched point
                                            double xd = nox - mydpoints[i1].x;
                                            dist += xd * xd;
                                            double yd = noy - mydpoints[i1].y;
                                            dist += yd * yd;
                                            double zd = noz - mydpoints[i1].z;
                                            dist += zd * zd;
                                            mms++;
                                        }
                                        // A strict less-than keeps the first translation found
                                        // among equal scores.
                                        if (dist < mindist) {
                                            mindist = dist;
                                            minz = z;
                                            miny = y;
                                            minx = x;
                                        }
                                    }
                                }
                            }

                            // Try every angle combination on the best translation
                            mindist = 9.99999999e107;
                            // All 61^3, about 227,000, angle triples are scored against every
                            // sampled pair.
                            for (int lz = 0; lz < lookupw; lz++) {
                                double cz = cosses[lz];
                                double sz = sisses[lz];
                                for (int ly = 0; ly < lookupw; ly++) {
                                    double cy = cosses[ly];
                                    double sy = sisses[ly];
                                    for (int lx = 0; lx < lookupw; lx++) {
                                        double cx = cosses[lx];
                                        double sx = sisses[lx];
                                        double dist = 0.0;
                                        for (int i1 = 0; i1 < mpoints; i1++) {
                                            // Translate
                                            double nox = myspoints[i1].x + minx;
                                            double noy = myspoints[i1].y + miny;
                                            double noz = myspoints[i1].z + minz;

                                            // Rotate
                                            // First:X
                                            double nofftoy = noy * cx - noz * sx;
                                            double nofftoz = noy * sx + noz * cx;

                                            noy = nofftoy;
                                            noz = nofftoz;
                                            // Second:Y

                                            nofftoz = noz * cy - nox * sy;
                                            double nofftox = noz * sy + nox * cy;
                                            noz = nofftoz;
                                            nox = nofftox;
                                            // Third:Z
                                            nofftox = nox * cz - noy * sz;
                                            nofftoy = nox * sz + noy * cz;
                                            noy = nofftoy;
                                            nox = nofftox;

                                            // Squared distance to the matched point
                                            double xd = nox - mydpoints[i1].x;
                                            dist += xd * xd;
                                            double yd = noy - mydpoints[i1].y;
                                            dist += yd * yd;
                                            double zd = noz - mydpoints[i1].z;
                                            dist += zd * zd;
                                            mms++;
                                        }
                                        if (dist < mindist) {
                                            mindist = dist;
                                            // The index is mapped back to an angle with the same
                                            // formula that built the table.
                                            minza = -0.3 + (0.01 * lz);
                                            minya = -0.3 + (0.01 * ly);
                                            minxa = -0.3 + (0.01 * lx);
                                            // The cos and sin values are kept, so the next
                                            // translation pass can rotate without recomputing
                                            // them.
                                            msx = sx;
                                            mcx = cx;
                                            msy = sy;
                                            mcy = cy;
                                            msz = sz;
                                            mcz = cz;
                                        }
                                    }
                                }
                            }
                            System.out.println(th + ":" + its + ":MINZ:" + (float) minz + ":MINY:" + (float) miny + ":MINX:" + (float) minx);
                            System.out.println(th + ":" + its + ":MINZA:" + (float) minza + ":MINYA:" + (float) minya + ":MINXA:" + (float) minxa);
                        }
                        // Each thread writes only its own slot, and the slots are read only after
                        // join.
                        mindists[th] = mindist;
                        minzs[th] = minz;
                        minys[th] = miny;
                        minxs[th] = minx;

                        minzas[th] = minza;
                        minyas[th] = minya;
                        minxas[th] = minxa;

                        System.out.println("!");
                    }
                });

                threads[t].start();

            }
            // Keep the best result over all threads
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }

                // The thread with the lowest score wins. On equal scores, the lower thread index
                // is kept.
                if (mindists[t] < gmindist) {
                    gmindist = mindists[t];
                    gminz = minzs[t];
                    gminy = minys[t];
                    gminx = minxs[t];

                    gminza = minzas[t];
                    gminya = minyas[t];
                    gminxa = minxas[t];
                }
            }

            System.out.println("MINZ:" + (float) gminz + ":MINY:" + (float) gminy + ":MINX:" + (float) gminx);

            System.out.println("MINZA:" + (float) gminza + ":MINYA:" + (float) gminya + ":MINXA:" + (float) gminxa);
            System.out.println("MATCH TIME:" + (float) ((System.nanoTime() - t1) / 1e6));

            // Degrees into radians
            double radz = (gminza * Math.PI) / 180.0;
            double rady = (gminya * Math.PI) / 180.0;
            double radx = (gminxa * Math.PI) / 180.0;

            // Euler
            double cx = Math.cos(radx);
            double sx = Math.sin(radx);
            double cy = Math.cos(rady);
            double sy = Math.sin(rady);
            double cz = Math.cos(radz);
            double sz = Math.sin(radz);

            // Convert all points...
            for (int z = 0; z < 300; z++) {
                for (int y = 0; y < 350; y++) {
                    for (int x = 0; x < 350; x++) {

                        ArrayList cell = local_volume[z][y][x];
                        if (cell != null && cell.size() > 1) {
                            Point4f neww = (Point4f) cell.get(0);
                            Point4d newp = (Point4d) cell.get(1);
                            // The cell is converted from weighted sums to a mean position,
                            // translated, then rotated.
                            double nox = (newp.x / neww.w) + gminx;
                            double noy = (newp.y / neww.w) + gminy;
                            double noz = (newp.z / neww.w) + gminz;

                            // Rotate
                            // First:X
                            double nofftoy = noy * cx - noz * sx;
                            double nofftoz = noy * sx + noz * cx;

                            noy = nofftoy;
                            noz = nofftoz;
                            // Second:Y

                            nofftoz = noz * cy - nox * sy;
                            double nofftox = noz * sy + nox * cy;
                            noz = nofftoz;
                            nox = nofftox;
                            // Third:Z
                            nofftox = nox * cz - noy * sz;
                            nofftoy = nox * sz + noy * cz;
                            noy = nofftoy;
                            nox = nofftox;

                            // Store back as weighted sums
                            newp.x = nox * neww.w;
                            newp.y = noy * neww.w;
                            newp.z = noz * neww.w;

                        }
                    }
                }
            }

            // The moved positions no longer match their cell indices, so the grid is rebuilt from
            // them.
            regridPoints(local_volume, null);

            // Find the nearest empty cells of the global volume along the average normal
            ArrayList<Point3i> ave_points_la[] = new ArrayList[cpus];

            // The mean of the previous and current frame normals is normalized here, so each step
            // below moves about one cell.
            final Vector3d ave_normal = new Vector3d((prev_frame_normal.x + frame_normal.x) / 2.0, (prev_frame_normal.y + frame_normal.y) / 2.0, (prev_frame_normal.z + frame_normal.z) / 2.0);
            ave_normal.normalize();

            for (int t = 0; t < cpus; t++) {
                final int startz = (t == 0) ? 1 : t * zstp;
                final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstp;
                final int th = t;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<Point3i> ave_points_l = new ArrayList<>(100);
                        ave_points_la[th] = ave_points_l;
                        for (int z = startz; z < stopz; z++) {
                            for (int y = 0; y < 350; y++) {
                                for (int x = 0; x < 350; x++) {
                                    ArrayList cell = local_volume[z][y][x];
                                    if (cell != null && cell.size() > 1) {
                                        double startx = x;
                                        double starty = y;
                                        double startz = z;
                                        int neghit = -100;
                                        int poshit = -100;
                                        Point3i negpoint = null;
                                        Point3i pospoint = null;
                                        // The walk against the normal starts at the cell itself (i
                                        // = 0) and takes up to 10 positions. It stops at the first
                                        // in-grid cell that is empty in the global volume.
                                        // Positions outside the grid are skipped, not stopped at.
                                        for (int i = 0; i < 10; i++) {
                                            // The cast truncates toward zero, so a coordinate of
                                            // -0.5 maps to index 0 and passes the bounds check.
                                            int iz = (int) startz;
                                            int iy = (int) starty;
                                            int ix = (int) startx;
                                            if (iz >= 0 && iy >= 0 && ix >= 0 && iz < 300 && iy < 350 && ix < 350) {
                                                ArrayList other = volume[iz][iy][ix];
                                                if (other == null) {
                                                    negpoint = new Point3i(ix, iy, iz);
                                                    neghit = i;
                                                    break;
                                                }
                                            }
                                            startz -= ave_normal.z;
                                            starty -= ave_normal.y;
                                            startx -= ave_normal.x;
                                        }
                                        // The walk along the normal starts one step out and takes
                                        // up to 9 positions, so the cell itself is never picked
                                        // here.
                                        startx = x + ave_normal.x;
                                        starty = y + ave_normal.y;
                                        startz = z + ave_normal.z;
                                        for (int i = 1; i < 10; i++) {
                                            int iz = (int) startz;
                                            int iy = (int) starty;
                                            int ix = (int) startx;
                                            if (iz >= 0 && iy >= 0 && ix >= 0 && iz < 300 && iy < 350 && ix < 350) {
                                                ArrayList other = volume[iz][iy][ix];
                                                if (other == null) {
                                                    pospoint = new Point3i(ix, iy, iz);
                                                    poshit = i;
                                                    break;
                                                }
                                            }
                                            startz += ave_normal.z;
                                            starty += ave_normal.y;
                                            startx += ave_normal.x;
                                        }
                                        if (negpoint != null) {
                                            ave_points_l.add(negpoint);
                                            // A neghit of 0 means the source cell is itself empty
                                            // in the global volume. In that case, only the found
                                            // point is recorded, not the cell again.
                                            if (neghit != 0) {
                                                ave_points_l.add(new Point3i(x, y, z));
                                            }
                                        }
                                        if (pospoint != null) {
                                            ave_points_l.add(pospoint);
                                            if (neghit != 0) {
                                                ave_points_l.add(new Point3i(x, y, z));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        System.out.println(th + ":" + ":aves:" + ave_points_l.size());
                    }
                });
                threads[t].start();
            }
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }
                // The per-thread lists are concatenated in thread order after each join.
                ave_points.addAll(ave_points_la[t]);
                System.out.println(t + ":" + ":aves:" + ave_points.size());
            }

        }

        // This runs on every call, including the first. Every local cell is nulled at the end of
        // its iteration, so local_volume is empty on return.
        for (int z = 0; z < 300; z++) {
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    ArrayList cell = local_volume[z][y][x];
                    if (cell != null && cell.size() > 0) {
                        Point4f neww = (Point4f) cell.get(0);
                        // The cell is assumed to hold at least three entries once it is non-empty.
                        Point4d newp = (Point4d) cell.get(1);
                        Point3f newn = (Point3f) cell.get(2);
                        // Cells with fewer pairs than pairThreshold are dropped, not merged. A
                        // threshold of 0 or less disables this check.
                        if (pairThreshold > 0 && newp.w < pairThreshold) {
                            local_volume[z][y][x] = null;
                            continue;
                        }

                        ArrayList other = volume[z][y][x];
                        if (other != null && other.size() > 0) {
                            Point4f oldw = (Point4f) other.get(0);
                            Point4d oldp = (Point4d) other.get(1);
                            Point3f oldn = (Point3f) other.get(2);
                            // The existing global objects are changed in place, so the sums keep
                            // growing over frames.
                            oldw.add(neww);
                            oldp.add(newp);
                            oldn.add(newn);
                        } else {
                            // The new cell gets copies, so the global grid keeps no reference to
                            // local objects.
                            volume[z][y][x] = new ArrayList();
                            volume[z][y][x].add(new Point4f(neww));
                            volume[z][y][x].add(new Point4d(newp));
                            volume[z][y][x].add(new Point3f(newn));
                        }
                    }
                    local_volume[z][y][x] = null;
                }
            }
        }
        // This runs only when the match pass found empty cells to fill, which never happens on the
        // first call.
        if (match && ave_points.size() > 0) {

            // This average normal is not normalized, unlike the one used in the empty-cell search.
            final Vector3f ave_normal = new Vector3f((prev_frame_normal.x + frame_normal.x) / 2.0f, (prev_frame_normal.y + frame_normal.y) / 2.0f, (prev_frame_normal.z + frame_normal.z) / 2.0f);

            int c = 0;
            for (int z = 0; z < 300; z++) {
                for (int y = 0; y < 350; y++) {
                    for (int x = 0; x < 350; x++) {
                        ArrayList other = volume[z][y][x];
                        if (other != null && other.size() > 0) {
                            c++;
                        }
                    }
                }
            }
            System.out.println("Ave Point set size:" + ave_points.size() + ":ave normal:" + ave_normal + ":Orig points:" + c);
            int ret;
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);

            // Five passes run with the final flag false, and a sixth runs with it true.
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, true);
        }

    }

    // Drops cells whose pair count or weight sum is below the given thresholds
    private void removeUnlikelyPoints(int pairThreshold, int sumThreshold, ArrayList[][][] lvolume) {
        for (int z = 0; z < 300; z++) {
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    ArrayList cell = lvolume[z][y][x];
                    if (cell != null && cell.size() > 0) {
                        Point4f neww = (Point4f) cell.get(0);
                        Point4d newp = (Point4d) cell.get(1);
                        if (pairThreshold > 0 && newp.w < pairThreshold) {
                            lvolume[z][y][x] = null;
                        }
                        if (sumThreshold > 0 && neww.w < sumThreshold) {
                            lvolume[z][y][x] = null;
                        }
                    }
                }
            }
        }
    }

}
