/*
 * Builds a three-dimensional region mask inside a box of the voxel volume in one of two ways. One
 * grows outward from a seed voxel under intensity thresholds. The other fills outlines drawn on
 * some slices and blends signed-distance images to fill the slices between them. Both fill a short
 * grid indexed [z][y * width + x] relative to the box, derive a packed bit array with one bit per
 * box voxel, and hand the grid, the bit array and the count of set bits to the region model and
 * the ROI. The instance keeps only the voxel cube and the parameter fields; every grid and stack
 * is local to a call.
 */
package torrotor.panoramic;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;

import torrotor.implant.RotationMatrix;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * growFromSeedPoint replaces the two thresholds and the five flags from the ROI on each call, but
 * reads m_RecalcSeed and m_ReturnLikelyhoods as they are set on the object.
 */
public class RegionGrow {
    // growth params
    public int m_GlobalThreshold = 200;
    /**
     * Largest allowed step between a voxel and the voxel that queued it. It matters only when
     * m_UseLocalThreshold is on, and then only for voxels at least the global threshold but less
     * than twice it from the seed value.
     */
    public int m_LocalThreshold = 100;
    /**
     * When on, growth compares the 3x3x3 average around each voxel instead of its raw value; the
     * seed value itself is still averaged from raw data.
     */
    public boolean m_LowPassFilter = true;
    /**
     * When on, every voxel below the current seed value passes regardless of the thresholds, and
     * its likelihood gets 64000 added before clamping.
     */
    public boolean m_PassLowerVals = false;
    /**
     * When on, every voxel at or above the current seed value passes regardless of the thresholds;
     * the 64000 likelihood boost applies only when it is strictly above.
     */
    public boolean m_PassHigherVals = false;
    /**
     * When on, two majority passes over the interior voxels fill in or clear voxels by their 26
     * neighbours after growth.
     */
    public boolean m_CleanUp = false;
    public boolean m_UseLocalThreshold = false;
    /**
     * Not among the ROI filter bits. When on, the seed value follows the running mean of accepted
     * voxels, and any voxel more than twice the global threshold from the original seed value is
     * rejected.
     */
    public boolean m_RecalcSeed = false;
    /**
     * Chooses between graded values from 1 to 32000 and a flat 32000 for each accepted voxel; also
     * not read from the ROI.
     */
    public boolean m_ReturnLikelyhoods = true;
    /**
     * Source of the raw slices, read only by growFromSeedPoint.
     */
    VoxelCube m_VoxelCube;

    public RegionGrow(VoxelCube voxel_cube) {
        m_VoxelCube = voxel_cube;
    }

    /**
     * Flood-fills from the ROI's seed point within the box given by the first control point and
     * the region model's size, using an explicit stack instead of recursion. Accepted voxels get a
     * likelihood and rejected ones a -1 marker. The grid is then cleared of markers, optionally
     * smoothed, and thresholded at 8000 into the bit array. The seed's six face neighbours must
     * lie inside the cube, since the seed average reads them.
     */
    public void growFromSeedPoint(RegionModel region_model, ROI3D roi, CubeOrientation cube_orientation) {
        // Sizes are rounded to the nearest integer; the box spans this many voxels along each
        // axis.
        int xSize = (int) Math.rint(region_model.getSizeX());
        int ySize = (int) Math.rint(region_model.getSizeY());
        int zSize = (int) Math.rint(region_model.getSizeZ());

        // One bit per box voxel, rounded up to whole bytes: a 10x10x3 box has 300 voxels, and 300
        // / 8 is 37 with 4 left over, so 38 bytes.
        int arrayLen = xSize * ySize * zSize;
        int byteArrLen = arrayLen / 8;

        if (arrayLen % 8 != 0) byteArrLen++;

        // Zero-filled, so every box voxel starts as unvisited; both the markers and the
        // likelihoods live in this grid.
        short rendArr[][] = new short[zSize][ySize * xSize];
        byte blob[] = new byte[byteArrLen];

        // control points and seed point of the region
        Point3d region[] = roi.getCtrlPoints();

        Point3d seed_pnt = roi.getSeedPoint();

        // With a rotation set, the seed and the control points are passed through rot.unrotatePnt
        // to match the rotated axial stack read below; the control point array entries are
        // replaced in place.
        if (cube_orientation.rotationSet()) {
            RotationMatrix rot = cube_orientation.getRotationMatrix();
            seed_pnt = rot.unrotatePnt(seed_pnt);
            for (int j = 0; j < region.length; j++) region[j] = rot.unrotatePnt(region[j]);
        }

        // Both thresholds and five flags come from the ROI on every call, so values set on these
        // fields beforehand are replaced.
        m_GlobalThreshold = roi.getGlobalThreshold();
        m_LocalThreshold = roi.getLocalThreshold();
        int filter_opt = roi.getFilterOptions();
        // Filter options are bit flags: 1 low-pass, 2 pass lower values, 4 pass higher values, 8
        // clean-up, 16 local threshold. For example, 17 turns on only the low-pass filter and the
        // local threshold.
        m_LowPassFilter = (filter_opt & 1) == 1;
        m_PassLowerVals = (filter_opt & 2) == 2;
        m_PassHigherVals = (filter_opt & 4) == 4;
        m_CleanUp = (filter_opt & 8) == 8;
        m_UseLocalThreshold = (filter_opt & 16) == 16;
        // real voxels
        int vmaxx = m_VoxelCube.getSizeX();
        int vmaxy = m_VoxelCube.getSizeY();
        int vmaxz = m_VoxelCube.getSizeZ();
        // account for slightly-rotated cubes
        short data[][];
        // Both sources are indexed [z][y * cube width + x] below, so the rotated stack must have
        // the cube's dimensions.
        if (cube_orientation.rotationSet())
            data = m_VoxelCube.getRotatedAxialStack(cube_orientation);
        else
            data = m_VoxelCube.getData();

        int minx, miny, minz, maxx, maxy, maxz;
        // The box's low corner is the first control point truncated toward zero. The max bounds
        // are exclusive, so x runs from minx to minx + xSize - 1.
        minx = (int) region[0].x;
        miny = (int) region[0].y;
        minz = (int) region[0].z;

        maxx = minx + xSize;
        maxy = miny + ySize;
        maxz = minz + zSize;
        // Offsets that turn cube coordinates into box coordinates for datal.
        int lzoff = minz;
        int lyoff = miny;
        int lxoff = minx;
        // low-passed(averaged) voxels if needed
        short datal[][] = null;

        // Each box voxel gets the integer mean of the up to 27 cube voxels around it. Neighbours
        // outside the cube are skipped, so a voxel at a cube corner averages only 8 values.
        if (m_LowPassFilter) {
            datal = new short[zSize][ySize * xSize];
            int z;
            int zz;
            int y;
            int yy;
            int x;
            int xx;

            for (z = minz; z < maxz; z++) {
                for (y = miny; y < maxy; y++) {
                    int llyoff = (y - lyoff) * xSize;
                    for (x = minx; x < maxx; x++) {
                        // Box-relative index: cube (minx + 3, miny + 2) maps to 2 * xSize + 3.
                        int llxoff = llyoff + x - lxoff;
                        int summer = 0;
                        int counter = 0;

                        for (zz = z - 1; zz <= z + 1; zz++) {
                            if ((zz < 0) || (zz >= vmaxz)) continue;

                            for (yy = y - 1; yy <= y + 1; yy++) {
                                if ((yy < 0) || (yy >= vmaxy)) continue;
                                int yyoff = yy * vmaxx;

                                for (xx = x - 1; xx <= x + 1; xx++) {
                                    if ((xx < 0) || (xx >= vmaxx)) continue;
                                    summer += data[zz][yyoff + xx];
                                    counter++;
                                }
                            }
                        }

                        // counter is zero only when no cube voxel lies within one step of this box
                        // voxel.
                        if (counter > 0) {
                            datal[z - lzoff][llxoff] = (short) (summer / counter);
                        } else {
                            datal[z - lzoff][llxoff] = 0;
                        }
                    }
                }
            }
        }

        // the seed value comes from the clicked voxel data
        // read-do-stack::pop(x),pop(y),pop(z) for each voxel
        // check for > == < global/local ranges
        int initx = (int) seed_pnt.x;
        int inity = (int) seed_pnt.y;
        int initz = (int) seed_pnt.z;
        // Total cube voxel count; it caps the number of stack pops.
        int zxysize = vmaxz * vmaxy * vmaxx;
        int vxysize = vmaxx * vmaxy;
        int xySize = xSize * ySize;
        int vxsize = vmaxx;
        // Initial stack capacity in shorts. Coordinates are stored as shorts, so cube coordinates
        // above 32767 would not survive the round trip.
        final int stack_size = 4194304;  // 128*128*256
        final int reset_size = 64;
        // Each accepted voxel queues at most 16 neighbours of up to 4 shorts, 64 in all, which
        // equals reset_size. The stack grows once the pointer passes capacity minus that slack, so
        // one voxel's pushes never run past the array.
        int stack_size_max = stack_size - reset_size;
        short search_stack[] = new short[stack_size];
        // The seed entry is already on the stack, so the pointer starts past its 3 or 4 shorts.
        int stack_ptr = m_UseLocalThreshold ? 4 : 3;        // entries are (z,y,x,value) or (z,y,x)
        int maxiest_ptr = m_UseLocalThreshold ? 4 : 3;

        long temp_start = System.nanoTime();
        // seed value is the average of the seed voxel and its 6 neighbours,
        // recalculated as the average of all added voxels if m_RecalcSeed
        int seed_val = (data[initz][(inity) * vxsize + (initx)]
                + data[initz][(inity) * vxsize + (initx) - 1]
                + data[initz][(inity) * vxsize + (initx) + 1]
                + data[initz][(inity - 1) * vxsize + (initx)]
                + data[initz][(inity + 1) * vxsize + (initx)]
                + data[initz - 1][(inity) * vxsize + (initx)]
                + data[initz + 1][(inity) * vxsize + (initx)]) / 7;
        // Kept for the m_RecalcSeed drift check while seed_val moves. For example, seed-area
        // values 100, 104, 96, 100, 102, 98, 100 give 700 / 7 = 100.
        int orig_seed_val = seed_val;

        // init stack with z,y,x(,previous value)
        search_stack[0] = (short) initz;
        search_stack[1] = (short) inity;
        search_stack[2] = (short) initx;

        if (m_UseLocalThreshold) {
            search_stack[3] = (short) initx;        // previous value placeholder for the seed
        }

        // rendArr markers: 0 unvisited, -1 rejected or outside, -2 queued, >0 grown
        long seedsum = 0;
        // Running sum and count of accepted voxel values, used for the m_RecalcSeed mean.
        long seedsumc = 0;

        // elliptical region: mark voxels outside the ellipsoid as not allowed
        if (roi.getType() == 12) {
            // ROI type 12 is the ellipsoid case: box voxels outside the ellipsoid inscribed in the
            // box are marked -1 before growth, so no neighbour ever queues them.
            int x;
            int y;
            int z;
            // xSize / 2 is integer division done before widening, so a box 9 wide gets semi-axis
            // and centre 4.0.
            double a = xSize / 2;
            double b = ySize / 2;
            double c = zSize / 2;
            double cx = xSize / 2;
            double cy = ySize / 2;
            double cz = zSize / 2;
            double xDiv = a * a;
            double yDiv = b * b;
            double zDiv = c * c;
            double dist;

            for (z = 0; z < zSize; z++) {
                for (y = 0; y < ySize; y++) {
                    for (x = 0; x < xSize; x++) {
                        // a, b and c are reused as offsets from the centre; the squared semi-axes
                        // were saved in xDiv, yDiv and zDiv first.
                        a = x - cx;
                        b = y - cy;
                        c = z - cz;

                        // Normalised squared distance: in a 10x10x10 box, corner voxel (0,0,0)
                        // gives 1 + 1 + 1 = 3 and is excluded, while the centre gives 0.
                        dist = (a * a) / xDiv + (b * b) / yDiv + (c * c) / zDiv;
                        if (dist > 1.0) rendArr[z][x + y * xSize] = -1;
                    }
                }
            }
        }
        // if seed is inside region
        if ((initx >= minx) && (initx < maxx) && (inity >= miny) && (inity < maxy) && (initz >= minz) && (initz < maxz)) {
            // Counts stack pops, checked against the cube voxel total.
            int c = 0;
            short cur_val = 0;
            int pre_val = 0;
            int d;
            int dd;
            int ddd;
            int areax;
            int areay;
            int areaz;
            int areaoff;
            int likelyhood;
            boolean lower = false;
            boolean pass = false;
            short cx;
            short cy;
            short cz;

            // Each pass pops one entry and tests it against the thresholds. It then either records
            // it and queues its unvisited neighbours, or marks it rejected.
            do {
                // previous value is only stored when using the local threshold
                if (m_UseLocalThreshold) {
                    // Entries are popped in reverse of push order: the queuing voxel's value
                    // (local threshold only), then x, y and z.
                    stack_ptr--;
                    pre_val = (search_stack[stack_ptr]);
                }

                stack_ptr--;
                cx = (search_stack[stack_ptr]);        // x
                stack_ptr--;
                cy = (search_stack[stack_ptr]);        // y
                stack_ptr--;
                cz = (search_stack[stack_ptr]);        // z

                // The low-passed grid is box-relative while data is cube-indexed, so the two
                // branches index differently.
                cur_val = m_LowPassFilter ? datal[cz - lzoff][(cy - lyoff) * xSize + (cx - lxoff)] : data[cz][cy * vxsize + cx];
                // check thresholds
                pass = false;

                // d is signed against the current seed value and is reused later for the
                // likelihood.
                d = cur_val - seed_val;
                if (d < 0) {
                    // point is lower than the seed value
                    if (m_PassLowerVals) {
                        pass = true;
                    } else {
                        d = -d;
                        // within global threshold
                        if (d < m_GlobalThreshold) {
                            pass = true;
                        } else if (m_UseLocalThreshold) {
                            // within local threshold of the previous voxel
                            if ((dd = (cur_val - pre_val)) < 0) dd = -dd;
                            // With global 200 and local 100, and seed 500: a voxel at 850 is 350
                            // away and fails globally. If the voxel that queued it was 780, the
                            // step is 70 and 350 is under 400, so it passes.
                            if ((dd < m_LocalThreshold) && (d < m_GlobalThreshold * 2)) pass = true;
                        }
                    }
                } else {
                    // point is higher than the seed value
                    if (m_PassHigherVals) {
                        pass = true;
                    } else {
                        // within global threshold
                        if (d < m_GlobalThreshold) {
                            pass = true;
                        } else if (m_UseLocalThreshold) {
                            if ((dd = (cur_val - pre_val)) < 0) dd = -dd;
                            if ((dd < m_LocalThreshold) && (d < m_GlobalThreshold * 2)) pass = true;
                        }
                    }
                }

                // check for too much difference between cur-pnt and original-seed-pnt
                if (m_RecalcSeed && pass) {
                    // Even after the seed mean drifts, a voxel more than twice the global
                    // threshold from the original seed value is turned back.
                    if ((ddd = (cur_val - orig_seed_val)) < 0) ddd = -ddd;
                    if (ddd > (2 * m_GlobalThreshold)) {
                        pass = false;
                    }
                }

                // voxel within threshold
                if (pass) {
                    // Every accepted voxel adds to the running sum, even when the mean is not
                    // used.
                    seedsum += cur_val;
                    seedsumc++;
                    // simple seed value recalc
                    if (m_RecalcSeed) seed_val = (int) (seedsum / seedsumc);

                    // put val into region voxel array
                    areaz = cz - minz;
                    // Box-relative position of the accepted voxel.
                    areay = cy - miny;
                    areax = cx - minx;
                    areaoff = areay * xSize + areax;

                    if (m_ReturnLikelyhoods) {
                        // likelyhood is 32000 at the seed value falling to 0 at the global threshold,
                        // passed hi/low values get 64000 added, final value clamped to 1-32000
                        likelyhood = ((m_GlobalThreshold - (d < 0 ? -d : d)) * 32000) / m_GlobalThreshold;
                        // The 64000 is added whenever the flag for d's side is on, whether or not
                        // the voxel was within the threshold. After clamping, the voxel sits at
                        // 32000 while |d| is at most twice the global threshold; for example,
                        // global 200 and d -300 give -16000 + 64000, clamped to 32000.
                        if (((d > 0) && m_PassHigherVals)) likelyhood += 64000;
                        if (((d < 0) && m_PassLowerVals)) likelyhood += 64000;

                        // The clamp keeps the value in 1..32000, so an accepted voxel never reads
                        // as 0 (unvisited) or as a negative marker.
                        if (likelyhood < 1) likelyhood = 1;
                        if (likelyhood > 32000) likelyhood = 32000;
                        rendArr[areaz][areaoff] = (short) likelyhood;
                    } else {
                        // Without likelihoods every grown voxel gets the same fixed value, the top
                        // likelihood, so it lies above the region level of 8000.
                        rendArr[areaz][areaoff] = 32000;
                    }

                    // 16 of the 26 neighbours are considered: in the planes above and below, the
                    // voxel straight over or under and the three at x + 1; in its own plane, all
                    // eight. Each is marked -2 before it is pushed, so it is queued at most once,
                    // and only voxels still at 0 are taken.
                    if (cz + 1 < maxz) {
                        if ((cx + 1) < maxx) {
                            // Lower bounds here and below use strict tests, so neighbours on the
                            // box's first row, column or plane are never queued; upper tests keep
                            // indices below the exclusive max.
                            if (((cy - 1) > miny) && (rendArr[areaz + 1][areaoff - xSize + 1] == 0)) {
                                rendArr[areaz + 1][areaoff - xSize + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz + 1);
                                search_stack[stack_ptr++] = (short) (cy - 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }

                            if (((cy + 1) < maxy) && (rendArr[areaz + 1][areaoff + xSize + 1] == 0)) {
                                rendArr[areaz + 1][areaoff + xSize + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz + 1);
                                search_stack[stack_ptr++] = (short) (cy + 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }

                            if (rendArr[areaz + 1][areaoff + 1] == 0) {
                                rendArr[areaz + 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz + 1);
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        // The voxel straight above is queued whenever the plane above is inside
                        // the box.
                        if (rendArr[areaz + 1][areaoff] == 0) {
                            rendArr[areaz + 1][areaoff] = -2;
                            search_stack[stack_ptr++] = (short) (cz + 1);
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // Plane below: the same four neighbours as above, with a strict lower bound on
                    // z.
                    if (cz - 1 > minz) {
                        if ((cx + 1) < maxx) {
                            if (((cy - 1) > miny) && (rendArr[areaz - 1][areaoff - xSize + 1] == 0)) {
                                rendArr[areaz - 1][areaoff - xSize + 1] = -2;

                                search_stack[stack_ptr++] = (short) (cz - 1);
                                search_stack[stack_ptr++] = (short) (cy - 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }

                            if (((cy + 1) < maxy) && (rendArr[areaz - 1][areaoff + xSize + 1] == 0)) {
                                rendArr[areaz - 1][areaoff + xSize + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz - 1);
                                search_stack[stack_ptr++] = (short) (cy + 1);
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }

                            if (rendArr[areaz - 1][areaoff + 1] == 0) {
                                rendArr[areaz - 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = (short) (cz - 1);
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = (short) (cx + 1);
                                if (m_UseLocalThreshold) {
                                    search_stack[stack_ptr++] = cur_val;
                                }
                            }
                        }

                        if (rendArr[areaz - 1][areaoff] == 0) {
                            rendArr[areaz - 1][areaoff] = -2;
                            search_stack[stack_ptr++] = (short) (cz - 1);
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // Same-plane neighbours along y.
                    if (((cy + 1) < maxy) && (rendArr[areaz][areaoff + xSize] == 0)) {
                        rendArr[areaz][areaoff + xSize] = -2;
                        search_stack[stack_ptr++] = cz;
                        search_stack[stack_ptr++] = (short) (cy + 1);
                        search_stack[stack_ptr++] = cx;
                        if (m_UseLocalThreshold) {
                            search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    if (((cy - 1) > miny) && (rendArr[areaz][areaoff - xSize] == 0)) {
                        rendArr[areaz][areaoff - xSize] = -2;
                        search_stack[stack_ptr++] = cz;
                        search_stack[stack_ptr++] = (short) (cy - 1);
                        search_stack[stack_ptr++] = cx;
                        if (m_UseLocalThreshold) {
                            search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    // Same-plane column at x + 1.
                    if ((cx + 1) < maxx) {
                        if (((cy - 1) > miny) && (rendArr[areaz][areaoff - xSize + 1] == 0)) {
                            rendArr[areaz][areaoff - xSize + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy - 1);
                            search_stack[stack_ptr++] = (short) (cx + 1);

                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        if (((cy + 1) < maxy) && (rendArr[areaz][areaoff + xSize + 1] == 0)) {
                            rendArr[areaz][areaoff + xSize + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy + 1);
                            search_stack[stack_ptr++] = (short) (cx + 1);
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        if (rendArr[areaz][areaoff + 1] == 0) {
                            rendArr[areaz][areaoff + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = (short) (cx + 1);
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }

                    // Same-plane column at x - 1, with a strict lower bound on x.
                    if ((cx - 1) > minx) {
                        if (((cy - 1) > miny) && (rendArr[areaz][areaoff - xSize - 1] == 0)) {
                            rendArr[areaz][areaoff - xSize - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy - 1);
                            search_stack[stack_ptr++] = (short) (cx - 1);
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        if (((cy + 1) < maxy) && (rendArr[areaz][areaoff + xSize - 1] == 0)) {
                            rendArr[areaz][areaoff + xSize - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = (short) (cy + 1);
                            search_stack[stack_ptr++] = (short) (cx - 1);
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        if (rendArr[areaz][areaoff - 1] == 0) {
                            rendArr[areaz][areaoff - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = (short) (cx - 1);
                            if (m_UseLocalThreshold) {
                                search_stack[stack_ptr++] = cur_val;
                            }
                        }
                    }
                    // track the maximum stack pointer and grow the stack if required
                    if (stack_ptr > maxiest_ptr) maxiest_ptr = stack_ptr;
                    // Growth doubles the usable limit and copies the whole old array. The first
                    // time, the limit 4194240 becomes an array of 8388480 shorts with a new limit
                    // of 8388416.
                    if (stack_ptr > stack_size_max) {
                        System.out.println("RegionGrow:stack overflow:growing:" + stack_size_max + ":to:" + (stack_size_max * 2));
                        short new_stack[] = new short[stack_size_max * 2];
                        System.arraycopy(search_stack, 0, new_stack, 0, search_stack.length);
                        stack_size_max = (stack_size_max * 2) - reset_size;
                        search_stack = new_stack;
                    }
                } else {
                    // avoid redundant checking of bad voxels (data is -1 as false)
                    areaz = cz - minz;
                    // Rejected voxels become -1, which the neighbour tests skip, so a voxel is
                    // tested at most once.
                    areay = cy - miny;
                    areax = cx - minx;
                    rendArr[areaz][(areay) * xSize + (areax)] = -1;
                }
                // The loop also ends once pops reach the cube voxel total, leaving any
                // still-queued voxels at -2.
                c++;
            } while ((stack_ptr > 0) && (c < zxysize));
            if (c == zxysize) System.out.println("RegionGrow:grew all voxels?");
        }

        datal = null;    // free temp grid memory

        // convert negative markers to zeros
        int x;
        // Markers -1 and -2, including the ellipsoid exclusions, all become 0, so only accepted
        // voxels are positive.
        int y;
        int z;
        int yoff;
        int xoff;

        for (z = 0; z < zSize; z++) {
            for (y = 0; y < ySize; y++) {
                yoff = y * xSize;
                for (x = 0; x < xSize; x++) {
                    xoff = yoff + x;
                    if (rendArr[z][xoff] < 0) rendArr[z][xoff] = 0;
                }
            }
        }

        // Largest positive-neighbour count seen in the last clean-up pass; it is only printed.
        int maxposcount = 0;

        if (m_CleanUp) {
            int gposcount;
            int flipped = 0;
            // Two in-place passes over interior voxels, so edits earlier in a pass change the
            // neighbourhoods of later voxels. flipped is not reset between passes, so the second
            // report is cumulative.
            for (int bb = 0; bb < 2; bb++) {
                gposcount = 0;
                maxposcount = 0;
                for (z = 1; z < zSize - 1; z++) {
                    for (y = 1; y < ySize - 1; y++) {
                        yoff = y * xSize;
                        for (x = 1; x < xSize - 1; x++) {
                            xoff = yoff + x;
                            int v;
                            int poscount = 0;
                            int lmaxz = z + 1;
                            int lmaxy = y + 1;
                            int lmaxx = x + 1;
                            int psummer = 0;
                            // Counts the positive voxels in the 3x3x3 block, centre included, and
                            // sums their values.
                            for (int zz = z - 1; zz <= lmaxz; zz++) {
                                for (int yy = y - 1; yy <= lmaxy; yy++) {
                                    int yyoff = yy * xSize;
                                    for (int xx = x - 1; xx <= lmaxx; xx++) {
                                        v = rendArr[zz][yyoff + xx];
                                        if (v > 0) {
                                            poscount++;
                                            psummer += v;
                                        }

                                    }
                                }
                            }

                            if (poscount > maxposcount) maxposcount = poscount;
                            // After the marker clean-up no value is negative, so negcount counts
                            // zeros.
                            int negcount = 27 - poscount;
                            // 17 or more positive fills an empty centre. 17 or more zero, that is
                            // 10 or fewer positive, clears a positive centre. 11 to 16 positive
                            // leaves it unchanged.
                            if (poscount > 16) {
                                gposcount++;
                                if (rendArr[z][xoff] <= 0) {
                                    // The filled value is the mean of the positive neighbours: 20
                                    // neighbours summing 400000 give 20000, above the 8000 level.
                                    rendArr[z][xoff] = (short) (psummer / poscount);
                                    flipped++;
                                }
                            }
                            if (negcount > 16) {
                                if (rendArr[z][xoff] > 0) {
                                    rendArr[z][xoff] = 0;
                                    flipped++;
                                }
                            }
                        }
                    }
                }

                System.out.println("Cleanup flipped voxels:" + flipped + ":maxpos:" + maxposcount + ":GPOS:" + gposcount);
            }
        }

        // scan once and create bitstream volume region
        int volume = 0;
        for (z = 0; z < zSize; z++) {
            for (y = 0; y < ySize; y++) {
                yoff = y * xSize;
                for (x = 0; x < xSize; x++) {
                    xoff = yoff + x;

                    // Membership level: a value above 8000, which every voxel at the flat 32000
                    // passes.
                    if (rendArr[z][xoff] > 8000) {
                        // Bits run x fastest, then y, then z, least significant bit first. In a
                        // 10x10 plane, (3, 2, 1) is index 3 + 20 + 100 = 123, byte 15, bit 3.
                        int index = x + (y * xSize) + (z * xySize);
                        int byte_index = (index) / 8;
                        int byte_pos = (index) % 8;
                        blob[byte_index] |= 1 << (byte_pos);

                        volume++;
                    }

                    // After the bit is set, the box's last plane, row and column in the grid are
                    // overwritten with -1; the bit array keeps its bits for them.
                    if ((z == (zSize - 1)) || (y == (ySize - 1)) || (x == (xSize - 1))) rendArr[z][xoff] = -1;
                }
            }
        }

        // The volume is the number of set bits counted above.
        roi.setRegionVolume(volume);
        region_model.setRegionBlob(blob);
        region_model.setRendRegionBlob(rendArr);
    }

    /**
     * Builds the region from outlines drawn on some slices. Each outline is filled and turned into
     * a signed-distance image around 128, missing slices are blended from the nearest drawn ones,
     * and the stack is scaled into the grid, reordered for the key axis and thresholded into the
     * bit array. Each inner vector holds one slice's points in box pixel coordinates, takes its
     * slice index from the first point's z, and uses null entries to start a new subpath. Any key
     * other than "Z", "Y" or "X" leaves the reordered grid null, and the final scan throws
     * NullPointerException.
     */
    public void growFromPlanesRegion(RegionModel region_model, ROI3D roi, Point3d actual_size, CubeOrientation cube_orientation, Vector<Vector<Point3d>> slices_array, String key) {
        // actual_size is read as the grid's x, y and z extent before reordering for key.
        int xSize = (int) Math.rint(actual_size.x);
        int ySize = (int) Math.rint(actual_size.y);
        int zSize = (int) Math.rint(actual_size.z);

        // Each slice image is one box plane, so pixel (x, y) maps to grid index y * xSize + x.
        int bitmapx = xSize;
        int bitmapy = ySize;

        short rendArr[][] = new short[zSize][ySize * xSize];

        // control points of the region
        Point3d region[] = roi.getCtrlPoints();
        // Uses the rotation matrix for the given key and replaces the control point entries with
        // the results of unrotatePnt.
        RotationMatrix rot = cube_orientation.getRotationMatrix(key);
        for (int j = 0; j < region.length; j++) region[j] = rot.unrotatePnt(region[j]);

        LinkedList<BufferedImage> images = new LinkedList<BufferedImage>();
        LinkedList<Integer> zetas = new LinkedList<Integer>();

        int z;
        int y;
        int x;
        int xx;
        int yy;
        int xxx;
        int yyy;
        int count = 0;
        int distbuf[];

        HashMap<Integer, BufferedImage> image_hash = new HashMap<Integer, BufferedImage>();
        Point3d min = region[0];

        // Slices are keyed by their truncated z, so a later slice with the same z replaces the
        // earlier one in image_hash.
        for (Vector<Point3d> m_Points : slices_array) {
            zetas.add(new Integer((int) m_Points.get(0).z));
            int zeta = (int) (m_Points.get(0).z);
            zetas.add(new Integer((int) m_Points.get(0).z));
            // draw the filled outline into a gray image
            GeneralPath m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            // move forces a moveTo for the first point and after each null separator.
            boolean move = true;

            for (int j = 0; j < m_Points.size(); j++) {
                Point3d pnt = m_Points.get(j);
                if (pnt == null) {
                    move = true;
                } else {
                    float zx = (float) pnt.x;
                    float zy = (float) pnt.y;

                    if (move) m_GeneralPath.moveTo(zx, zy);
                    else m_GeneralPath.lineTo(zx, zy);

                    move = false;
                }
            }

            // Fill closes open subpaths anyway. Even-odd winding makes areas covered by an even
            // number of subpaths, such as the inside of a nested outline, count as holes.
            m_GeneralPath.closePath();
            // The new grey image starts all zero, and the fill marks the covered pixels; only zero
            // versus non-zero matters below.
            BufferedImage image = new BufferedImage(bitmapx, bitmapy, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2 = image.createGraphics(); // off-screen image, all fill ops are executed off screen
            g2.fill(m_GeneralPath);
            g2.dispose();

            images.add(image);
            image_hash.put(zeta, image);

            // getData returns the raster's backing array, so the distance values written into
            // buffer below replace the filled shape in the stored image itself.
            byte buffer[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

            // Signed distance per pixel: positive inside the outline, negative outside.
            distbuf = new int[buffer.length];
            int maxmindist = 0;
            // The search reaches 30 pixels each way. A pixel with no opposite pixel in that 61x61
            // window gets sqrt(1800), truncated to 42, so no distance exceeds 42.
            int searchn = 30;
            int initmindist = (int) Math.sqrt((searchn * searchn) * 2);
            for (yy = 0; yy < bitmapy; yy++) {
                for (xx = 0; xx < bitmapx; xx++) {
                    // inside: distance to the nearest outside pixel
                    if (((buffer[yy * bitmapx + xx]) & 255) != 0) {
                        int mindist = initmindist;
                        for (yyy = yy - searchn; yyy <= yy + searchn; yyy++) {
                            if ((yyy < 0) || (yyy >= bitmapy)) continue;
                            for (xxx = xx - searchn; xxx <= xx + searchn; xxx++) {
                                if ((xxx < 0) || (xxx >= bitmapx)) continue;
                                if (((buffer[yyy * bitmapx + xxx]) & 255) == 0) {
                                    int dist = (int) Math.sqrt((yyy - yy) * (yyy - yy) + (xxx - xx) * (xxx - xx));
                                    if (dist < mindist) mindist = dist;
                                }
                            }
                        }
                        distbuf[yy * bitmapx + xx] = mindist;
                        if (maxmindist < mindist) maxmindist = mindist;
                    }
                    // outside
                    else {
                        // Outside pixel: the same search for the nearest inside pixel, stored
                        // negated.
                        int mindist = initmindist;
                        for (yyy = yy - searchn; yyy <= yy + searchn; yyy++) {
                            if ((yyy < 0) || (yyy >= bitmapy)) continue;
                            for (xxx = xx - searchn; xxx < xx + searchn; xxx++) {
                                if ((xxx < 0) || (xxx >= bitmapx)) continue;
                                if (((buffer[yyy * bitmapx + xxx]) & 255) != 0) {
                                    int dist = (int) Math.sqrt((yyy - yy) * (yyy - yy) + (xxx - xx) * (xxx - xx));
                                    if (dist < mindist) mindist = dist;
                                }
                            }
                        }
                        distbuf[yy * bitmapx + xx] = -mindist;
                        if (maxmindist < mindist) maxmindist = mindist;
                    }
                }
            }

            // scale signed distances to 0-255 around 128
            for (int i = 0; i < buffer.length; i++) {
                int v = distbuf[i];
                // Scaled by this slice's largest distance and centred on 128. With maxmindist 42,
                // distance 21 becomes 128 + 64 = 192, 1 becomes 131 and -1 becomes 128 - 3 = 125,
                // so drawn slices keep inside pixels above 128 and outside ones below it. Every
                // stored distance is at least 1, so maxmindist is never zero.
                v = (128 * v) / maxmindist;
                v = 128 + v;
                if (v < 0) v = 0;
                if (v > 255) v = 255;
                buffer[i] = (byte) v;
            }
            count++;
        } // end of z slices loop

        // create images for all missing planes - interpolate the nearest good images before and after
        LinkedList<BufferedImage> allimages = new LinkedList<BufferedImage>();
        zetas = new LinkedList<Integer>();
        // Every z in the box gets an image: a drawn slice as it is, otherwise a blend of the
        // nearest drawn slices below and above.
        for (z = 0; z < zSize; z++) {
            BufferedImage image = image_hash.get(z);
            // use image_hash to get hashed images else get next bigger and smaller images and
            // intermediate them
            if (image == null) {
                int belowz = 0;
                BufferedImage below = null;
                for (int zz = z - 1; zz >= 0; zz--) {
                    BufferedImage b = image_hash.get(zz);
                    if (b != null) {
                        below = b;
                        belowz = zz;
                        break;
                    }
                }

                int abovez = 0;
                BufferedImage above = null;
                // The upward search runs to zSize inclusive, so a slice drawn at zSize can act as
                // the upper blend source.
                for (int zz = z + 1; zz <= zSize; zz++) {
                    BufferedImage b = image_hash.get(zz);
                    if (b != null) {
                        above = b;
                        abovez = zz;
                        break;
                    }
                }

                // no images above or below
                if ((below == null) && (above == null)) {
                    // With no drawn slice at all, nothing is added for this z and its grid plane
                    // stays 0.
                    System.out.println("No below && above image for:" + z);
                } else {
                    // if no below use above
                    if (below == null) {
                        // With drawn slices on one side only, that side is copied into every
                        // missing plane beyond it.
                        below = above;
                        belowz = abovez;
                    }
                    // if above==null default to below
                    if (above == null) {
                        above = below;
                        abovez = belowz;
                    }

                    BufferedImage newb = new BufferedImage(bitmapx, bitmapy, BufferedImage.TYPE_BYTE_GRAY);

                    byte above_buffer[] = ((DataBufferByte) above.getRaster().getDataBuffer()).getData();
                    byte below_buffer[] = ((DataBufferByte) below.getRaster().getDataBuffer()).getData();
                    byte new_buffer[] = ((DataBufferByte) newb.getRaster().getDataBuffer()).getData();

                    // Distance-weighted blend: below 2, above 6 and z 3 give dfb 1, range 4, wb 3
                    // and wa 1. The value is (av + 3 * bv) / 4, so the nearer slice counts three
                    // times.
                    int dfa = abovez - z;
                    int dfb = z - belowz;
                    int range = abovez - belowz;
                    // weights: the closer slice gets the larger weight
                    int wb = range - dfb;
                    int wa = range - wb;
                    int totw = wa + wb;

                    int av;
                    int bv;
                    int fv;

                    for (yy = 0; yy < bitmapy; yy++) {
                        for (xx = 0; xx < bitmapx; xx++) {
                            // & 255 reads the signed bytes as 0 to 255.
                            av = (above_buffer[(((yy) * bitmapx) + (xx))]) & 255;
                            // above and below are the same slice when totw is zero
                            if (totw != 0) {
                                bv = (below_buffer[(((yy) * bitmapx) + (xx))]) & 255;

                                fv = ((wa * av) + (wb * bv)) / totw;
                                new_buffer[(((yy) * bitmapx) + (xx))] = (byte) fv;
                            } else {
                                new_buffer[(((yy) * bitmapx) + (xx))] = (byte) av;
                            }
                        }
                    }

                    // Blended images are added in z order, with their z appended to zetas in step.
                    allimages.add(newb);
                    zetas.add(z);
                }
            } else {
                allimages.add(image);
                zetas.add(z);
            }
        }

        // allimages and zetas were filled in step, so the iterator pairs each image with its
        // plane.
        Iterator<BufferedImage> ite = allimages.iterator();
        for (Integer key_ : zetas) {
            BufferedImage image = ite.next();
            byte buffer[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            if ((key_ >= 0) && (key_ < zSize)) {
                for (y = 0; y < ySize; y++) {
                    int yoff = y * xSize;
                    int yoffbm = y * bitmapx;
                    for (x = 0; x < xSize; x++) {
                        int xoff = yoff + x;
                        int xoffbm = yoffbm + x;
                        // Grey level times 62: 255 becomes 15810, which still fits a short. 128
                        // becomes 7936 and 127 becomes 7874, the cut used below, so grey 128 and
                        // up counts as inside.
                        rendArr[key_][xoff] = (short) ((buffer[xoffbm]) & 255);
                        rendArr[key_][xoff] *= 2 * 31;
                    }
                }
            } else System.out.println("INVALID:" + key_);
        }

        // for keys Y and X compute the new zSize, ySize, xSize and reorder rendArr
        int nxSize = xSize;
        int nySize = ySize;
        int nzSize = zSize;

        short nrendArr[][] = null;
        // For Z the grid is used as it is.
        if (key.equals("Z")) nrendArr = rendArr;

        // For Y the new z runs over the old y and the new y over the old z, with x unchanged: new
        // [z][y * nxSize + x] takes old [y][z * xSize + x].
        if (key.equals("Y")) {
            nxSize = (int) Math.rint(actual_size.x);
            nySize = (int) Math.rint(actual_size.z);
            nzSize = (int) Math.rint(actual_size.y);
            nrendArr = new short[nzSize][nySize * nxSize];
            for (z = 0; z < nzSize; z++) {
                for (y = 0; y < nySize; y++) {
                    int nyoff = y * nxSize;
                    for (x = 0; x < nxSize; x++) {
                        int nxoff = nyoff + x;
                        int xoff = z * xSize + x;
                        nrendArr[z][nxoff] = rendArr[y][xoff];
                    }
                }
            }
        }

        // For X the new x is the old z, the new y the old x and the new z the old y: new [z][y *
        // nxSize + x] takes old [x][z * xSize + y].
        if (key.equals("X")) {
            nxSize = (int) Math.rint(actual_size.z);
            nySize = (int) Math.rint(actual_size.x);
            nzSize = (int) Math.rint(actual_size.y);
            nrendArr = new short[nzSize][nySize * nxSize];
            for (z = 0; z < nzSize; z++) {
                for (y = 0; y < nySize; y++) {
                    int nyoff = y * nxSize;
                    for (x = 0; x < nxSize; x++) {
                        int nxoff = nyoff + x;
                        int xoff = z * xSize + y;
                        nrendArr[z][nxoff] = rendArr[x][xoff];
                    }
                }
            }
        }

        // Bit array sized for the reordered grid, rounded up to whole bytes as in
        // growFromSeedPoint.
        int arrayLen = nxSize * nySize * nzSize;
        int byteArrLen = arrayLen / 8;

        if (arrayLen % 8 != 0) byteArrLen++;

        byte blob[] = new byte[byteArrLen];

        // scan once and create bitstream volume region
        short cur_val;
        int volume = 0;
        int xySize = nxSize * nySize;

        // Inside voxels set a bit in x-fastest order and are flattened to 9000; the rest keep
        // their scaled grey value, at most 7874.
        for (z = 0; z < nzSize; z++) {
            for (y = 0; y < nySize; y++) {
                int nyoff = y * nxSize;
                for (x = 0; x < nxSize; x++) {
                    int nxoff = nyoff + x;
                    cur_val = nrendArr[z][nxoff];

                    // values above 127*62 lie inside the drawn outline
                    if (cur_val > 7874) {
                        int index = x + (y * nxSize) + (z * xySize);

                        int byte_index = (index) / 8;
                        int byte_pos = (index) % 8;

                        blob[byte_index] |= 1 << (byte_pos);
                        nrendArr[z][nxoff] = 9000;
                        volume++;
                    }

                    // All six faces of the reordered grid are then set to -1, after any bit for
                    // them has been set.
                    if ((z == 0) || (z == (nzSize - 1))) nrendArr[z][nxoff] = -1;
                    if ((x == 0) || (x == (nxSize - 1))) nrendArr[z][nxoff] = -1;
                    if ((y == 0) || (y == (nySize - 1))) nrendArr[z][nxoff] = -1;
                }
            }
        }

        // The volume counts every inside voxel, including those on the faces.
        roi.setRegionVolume(volume);
        region_model.setRegionBlob(blob);
        region_model.setRendRegionBlob(nrendArr);
    }
}
