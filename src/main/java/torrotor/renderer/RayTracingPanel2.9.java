package torrotor.renderer;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

public class RayTracingPanel2 extends JPanel {

    /**
     * The size of the voxel block to trace
     */
    public static int m_VoxelTraceCount = 6;

    protected short m_Data[][];
    short m_InterpData[][];

    /**
     * The threshold value to find the volume surfaces
     */
    public int m_Threshold = 1250;

    /**
     * Upper voxel bound in X direction
     */
    private int m_VoxelSizeXm1;

    /**
     * Upper voxel bound in Y direction
     */
    private int m_VoxelSizeYm1;

    /**
     * Upper voxel bound in Z direction
     */
    private int m_VoxelSizeZm1;

    private int m_VoxelSizeXMin, m_VoxelSizeYMin, m_VoxelSizeZMin, m_VoxelSizeXMax, m_VoxelSizeYMax, m_VoxelSizeZMax;
    private double m_VoxelSizeXMind, m_VoxelSizeYMind, m_VoxelSizeZMind, m_VoxelSizeXMaxd, m_VoxelSizeYMaxd,
            m_VoxelSizeZMaxd;

    public int m_RendMode = 2;

    /**
     * Width of the buffered image in pixels
     */
    private int m_BufImgWidth;

    /**
     * The hit point in the volume for every rendered pixel
     */
    protected volatile double[] m_HitBuffer;
    protected volatile double[] m_DepthBuffer;

    private double m_VolumeRay_2;

    private int m_Sizex;

    private double m_XLimit, m_YLimit, m_ZLimit;

    private double m_CenterX, m_CenterY, m_CenterZ;
    private double m_ScaleX, m_ScaleY, m_ScaleZ;

    /**
     * Fast rendering: rays advance with larger steps
     */
    public boolean m_FastRendering = false;

    private Vector3d[] m_T0;
    private double[] m_tfPosX, m_tfPosY, m_tfPosZ;

    Vector3d[] m_NormalBuf;

    int catcher = 0;

    Matrix4d m_COItoWorld;

    /**
     * Calculates the color moving the ray through the 3d array
     */
    private short trace(int thread, Vector3d posOrig, Vector3d ray, int i, int j, Matrix4d eyeToWorld, int minsteps) {
        if (minsteps < 0) {
            catcher++;
            return 0;
        }

        Vector3d t0 = m_T0[thread];
        double steps = 0;
        double posox = posOrig.x, posoy = posOrig.y, posoz = posOrig.z;

        // Each pixel owns three consecutive slots of the hit buffer and one slot of the depth and
        // normal buffers, at offset / 3.
        int offset = ((i) * m_BufImgWidth + j) * 3;

        double rayx = ray.x;
        double rayy = ray.y;
        double rayz = ray.z;

        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double Xd = posox * m_ScaleX + m_CenterX;
        double Yd = posoy * m_ScaleY + m_CenterY;
        double Zd = posoz * m_ScaleZ + m_CenterZ;

        // The start point is moved minsteps - 1 samples along the ray, so the search begins just
        // before the region the caller wants skipped. With minsteps 0 it starts one sample behind
        // the origin.
        Xd += (minsteps - 1) * rayx;
        Yd += (minsteps - 1) * rayy;
        Zd += (minsteps - 1) * rayz;

        double tmpValue = 0;

        // These multiples of the ray in 21-bit fixed point are computed here but not read later in
        // this method.
        int rayx9i = (int) (rayx * 6 * (1 << 21));
        int rayy9i = (int) (rayy * 6 * (1 << 21));
        int rayz9i = (int) (rayz * 6 * (1 << 21));

        int rayx4i = (int) (rayx * 4 * (1 << 21));
        int rayy4i = (int) (rayy * 4 * (1 << 21));
        int rayz4i = (int) (rayz * 4 * (1 << 21));

        int rayx3i = (int) (rayx * 3 * (1 << 21));
        int rayy3i = (int) (rayy * 3 * (1 << 21));
        int rayz3i = (int) (rayz * 3 * (1 << 21));

        // Fixed point with 21 fractional bits
        int rayxi = (int) (rayx * (1 << 21));
        int rayyi = (int) (rayy * (1 << 21));
        int rayzi = (int) (rayz * (1 << 21));


        // Positions are kept in fixed point with 21 fractional bits, so the integer voxel index is
        // a plain shift right by 21. For example, 5.5 becomes 11534336, and shifting right by 21
        // gives 5. Coordinates must stay below 1024 so that the value fits in a signed int.
        int xdi = (int) (Xd * (1 << 21));
        int ydi = (int) (Yd * (1 << 21));
        int zdi = (int) (Zd * (1 << 21));

        int X = xdi >> 21;
        int Y = ydi >> 21;
        int Z = zdi >> 21;


        double curthres = m_Threshold;


        int jump0;
        X = xdi >> 21;
        Y = ydi >> 21;
        Z = zdi >> 21;
        while (true) { // Coarse search through the pre-filtered volume
            jump0 = Y * m_Sizex + X;


            // The coarse test reads the pre-filtered volume first and only interpolates the full
            // data when that test passes. The strict bounds keep the neighbour reads inside the
            // array.
            if (Z > 0 && Z < m_VoxelSizeZm1 && Y > 0 && Y < m_VoxelSizeYm1 && X > 0 && X < m_VoxelSizeXm1 &&
                    m_InterpData[Z][jump0] > m_Threshold) {

                Xd = xdi / (double) (1 << 21);
                Yd = ydi / (double) (1 << 21);
                Zd = zdi / (double) (1 << 21);

                double entry = interpB(Xd, Yd, Zd, m_Data);
                // The refined crossing needs the value one sample earlier. tmpValue holds it when
                // the previous step also passed the coarse test; otherwise it is -1 and has to be
                // fetched again.
                if (entry > curthres) {
                    // Step back one sample
                    double Xdm = Xd - rayx;
                    double Ydm = Yd - rayy;
                    double Zdm = Zd - rayz;
                    if (tmpValue < 0) {
                        tmpValue = interpB(thread, Xdm, Ydm, Zdm, m_Data);
                    }


                    // t is the fraction of one step from the previous sample to the threshold
                    // crossing, so the hit point lies between those two samples.
                    double t = lini(thread, curthres, tmpValue, entry, Xdm, Ydm, Zdm, rayx, rayy, rayz);
                    Xd = Xdm + t * ray.x;
                    Yd = Ydm + t * ray.y;
                    Zd = Zdm + t * ray.z;
                    // The bounds are one voxel tighter than the coarse test, because the central
                    // differences below read one voxel either side. A hit outside these bounds
                    // renders as 0.
                    if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 &&
                            Yd < m_VoxelSizeYm1 - 1 && Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {
                        // The hit buffer stores the axes in the order Y, Z, X at offsets 0, 1, 2,
                        // scaled back to unscaled volume units.
                        m_HitBuffer[offset + 2] = (double) Xd / m_ScaleX;
                        m_HitBuffer[offset + 0] = (double) Yd / m_ScaleY;
                        m_HitBuffer[offset + 1] = (double) Zd / m_ScaleZ;

                        // Depth is m_VolumeRay_2 minus the projection of the hit point, measured
                        // from the limits, onto the first row of m_COItoWorld.
                        m_DepthBuffer[offset / 3] = m_VolumeRay_2 -
                                (m_COItoWorld.m00 * (m_HitBuffer[offset + 2] - m_XLimit) +
                                        m_COItoWorld.m01 * (m_HitBuffer[offset + 0] - m_YLimit) +
                                        m_COItoWorld.m02 * (m_HitBuffer[offset + 1] - m_ZLimit));

                        double gx = 0, gy = 0, gz = 0;
                        if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 && Yd < m_VoxelSizeYm1 - 1 &&
                                Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {
                            // Central differences are taken as minus minus plus, so the gradient
                            // points from dense toward empty material.
                            gx = interpB(Xd - 1, Yd, Zd, m_Data) - interpB(Xd + 1, Yd, Zd, m_Data);
                            gy = interpB(Xd, Yd - 1, Zd, m_Data) - interpB(Xd, Yd + 1, Zd, m_Data);
                            gz = interpB(Xd, Yd, Zd - 1, m_Data) - interpB(Xd, Yd, Zd + 1, m_Data);
                        }
                        m_NormalBuf[offset / 3].x = gx;
                        m_NormalBuf[offset / 3].y = gy;
                        m_NormalBuf[offset / 3].z = gz;
                        // The squared gradient length is kept before normalizing, because it is
                        // the weight of the first sample in the average below.
                        double puiju = m_NormalBuf[offset / 3].lengthSquared();
                        puiju /= 1.0;
                        //Normalize
                        m_NormalBuf[offset / 3].normalize();

                        // Mode 5 only fills the hit, depth and normal buffers and returns full
                        // intensity.
                        if (m_RendMode == 5) {
                            return 4095;
                        }

                        // Gradient-weighted average along the ray
                        double su = 0;
                        double we = 1.0;
                        Vector3d po = new Vector3d();
                        tmpValue = interp(Xd, Yd, Zd);
                        su = tmpValue * puiju;
                        we = puiju;

                        // The loop adds at most 3 * m_VoxelTraceCount samples past the surface,
                        // each weighted by its squared gradient length. It stops early at the
                        // volume border. If every gradient is zero, we is 0 and the division
                        // yields NaN, which the cast turns into 0.
                        for (int p = 0; p < m_VoxelTraceCount * 3; p++) {

                            Xd += rayx;
                            Yd += rayy;
                            Zd += rayz;

                            if (Xd > 0 && Xd < m_VoxelSizeXm1 - 1 && Yd > 0 &&
                                    Yd < m_VoxelSizeYm1 - 1 && Zd > 0 && Zd < m_VoxelSizeZm1 - 1) {

                                gx = interpB(Xd - 1, Yd, Zd, m_Data) - interpB(Xd + 1, Yd, Zd, m_Data);
                                gy = interpB(Xd, Yd - 1, Zd, m_Data) - interpB(Xd, Yd + 1, Zd, m_Data);
                                gz = interpB(Xd, Yd, Zd - 1, m_Data) - interpB(Xd, Yd, Zd + 1, m_Data);

                                po.x = gx;
                                po.y = gy;
                                po.z = gz;
                                puiju = po.lengthSquared();
                                puiju /= 1.0;
                                double enTmp = interpB(Xd, Yd, Zd, m_Data);
                                enTmp *= puiju;
                                su += enTmp;
                                we += puiju;

                            } else {
                                break;
                            }
                        }

                        return (short) (su / we);
                    } else {
                        return 0;
                    }
                }
                tmpValue = entry;
            }
            // This reset happens on every step that does not return, so tmpValue is never a valid
            // previous sample when the next step begins. The refine step therefore always falls
            // back to interpolating the previous sample again.
            tmpValue = -1;

            // The axes are advanced and checked one at a time. A ray leaves as soon as any axis
            // crosses its bound in the direction it travels.
            xdi += rayxi;
            X = xdi >> 21;
            if (negxi) {
                if (X <= m_VoxelSizeXMin) {
                    return 0;
                }
            } else {
                if (X >= m_VoxelSizeXMax) {
                    return 0;
                }
            }


            ydi += rayyi;
            Y = ydi >> 21;
            if (negyi) {
                if (Y <= m_VoxelSizeYMin) {
                    return 0;
                }
            } else {
                if (Y >= m_VoxelSizeYMax) {
                    return 0;
                }
            }


            zdi += rayzi;
            Z = zdi >> 21;
            if (negzi) {
                if (Z <= m_VoxelSizeZMin) {
                    return 0;
                }
            } else {
                if (Z >= m_VoxelSizeZMax) {
                    return 0;
                }
            }
        }
    }


    /**
     * This moves the per-thread trace position along the ray to the threshold crossing. It returns
     * 1 when the position is refined, 2 when an edge exists and tok is 2 (the position is then
     * left unchanged), and 0 when no edge is found. A tok of 1 searches for a falling edge; any
     * other value searches for a rising edge.
     */
    private int edgeFinder2(int tok, double rayx, double rayy, double rayz, int curthres, int thread, double steps) {
        boolean ok = true;
        double lowValue = 0;
        double highValue = 0;
        boolean findedge = false;

        double tfPosX = m_tfPosX[thread];
        double tfPosY = m_tfPosY[thread];
        double tfPosZ = m_tfPosZ[thread];

        double tmpValue = interp(tfPosX, tfPosY, tfPosZ);


        // A negative value from interp means outside the data, so no edge search is done.
        if (tmpValue >= 0) {
            if (tok == 1) {
                if (tmpValue < curthres) {
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        preTmpValue = tmpValue;
                        // Leaving the bounds is treated like a negative sample, so the edge is
                        // pinned to the last sample that was inside.
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            tmpValue = -1;
                        } else {
                            tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        }
                        if (tmpValue < 0) {
                            if (preTmpValue > 0) {
                                findedge = true;
                                highValue = preTmpValue;
                                lowValue = preTmpValue;
                            } else { //We are completely inside the image
                                findedge = false;
                                ok = false;
                            }
                            break;
                        }

                        c++;
                    } while (
                            tmpValue < curthres && c < (8) && c < steps);
                    if (ok && !findedge) {
                        highValue = tmpValue;
                        lowValue = preTmpValue;
                        findedge = true;
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                    }
                } else {
                    //Go to the dark to find the edge ...
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            break;
                        }
                        tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        c++;
                    } while (
                            tmpValue > curthres && c < (16));
                    if (tmpValue < curthres) {
                        highValue = preTmpValue;
                        lowValue = tmpValue;
                        findedge = true;
                    }
                }
            } else {
                if (tmpValue > curthres) {
                    double preTmpValue;
                    int c = 0;
                    do {
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            tmpValue = -1;
                        } else {
                            tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        }
                        if (tmpValue < 0) {
                            if (preTmpValue > 0) { //We are inside of the image
                                lowValue = preTmpValue;
                                highValue = preTmpValue;
                                findedge = true;
                            } else { //We are completely inside the image
                                findedge = false;
                                ok = false;
                            }
                            break;
                        }
                        c++;
                    } while (
                            tmpValue > curthres && c < (8) && c < steps);

                    if (ok && !findedge) {
                        lowValue = tmpValue;
                        highValue = preTmpValue;
                        findedge = true;
                    }
                } else {
                    //Go to the white to find the edge ...
                    int c = 0;
                    double preTmpValue;
                    do {
                        tfPosX += rayx;
                        tfPosY += rayy;
                        tfPosZ += rayz;
                        preTmpValue = tmpValue;
                        if (tfPosX < m_VoxelSizeXMin || tfPosX > m_VoxelSizeXMax || tfPosY < m_VoxelSizeYMin || tfPosY >
                                m_VoxelSizeYMax || tfPosZ < m_VoxelSizeZMin || tfPosZ > m_VoxelSizeZMax) {
                            break;
                        }
                        tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                        c++;
                    } while (
                            tmpValue < curthres && c < (16));
                    if (tmpValue > curthres) {
                        highValue = tmpValue;
                        lowValue = preTmpValue;
                        tfPosX -= rayx;
                        tfPosY -= rayy;
                        tfPosZ -= rayz;
                        findedge = true;
                    }
                }
            }
        }
        if (ok && findedge) {
            // edge found
            if (tok == 2) {
                return 2;
            }
            double stepm = 1;
            // Linear interpolation
            double opx = tfPosX;
            double opy = tfPosY;
            double opz = tfPosZ;
            double t = 0.0;
            double x1 = 0;
            double x2 = +stepm;
            double diff2;
            // Up to three regula falsi iterations run between x1 and x2, measured in ray steps
            // from the edge sample. Each one keeps the bracket that still contains the threshold.
            // A span below 0.1 stops refinement early.
            for (int r = 0; r < 3; r++) {
                if (highValue - lowValue < 0.1) {
                    break;
                }
                double diff1 = curthres - lowValue;
                if (tok == 1) {
                    t = x1 + (x2 - x1) * (diff1 / (lowValue - highValue));
                } else {
                    t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));
                }
                tfPosX = (opx + t * rayx);
                tfPosY = (opy + t * rayy);
                tfPosZ = (opz + t * rayz);
                tmpValue = interp(tfPosX, tfPosY, tfPosZ);
                diff2 = tmpValue - curthres;
                if ((diff2 <= 0 && diff1 > 0) || (diff2 > 0 && diff1 <= 0)) {
                    x1 = t;
                    lowValue = tmpValue;
                } else {
                    x2 = t;
                    highValue = tmpValue;
                }
            }
            // The final position is interpolated between the last bracket ends. If the span has
            // collapsed, the last probed point is kept.
            if (highValue - lowValue > 0.1) {
                t = x1 + (x2 - x1) * ((curthres - lowValue) / (highValue - lowValue));
                tfPosX = (opx + t * rayx);
                tfPosY = (opy + t * rayy);
                tfPosZ = (opz + t * rayz);
            }

            m_tfPosX[thread] = (tfPosX);
            m_tfPosY[thread] = (tfPosY);
            m_tfPosZ[thread] = (tfPosZ);
            return 1;
        }
        return 0;
    }


    /**
     * Maximum intensity projection: this returns the largest sample from the start value up to the
     * volume exit. Fast mode doubles the step.
     */
    private short mip(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, double tmpValue) {
        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double maxvd = tmpValue;
        do {
            if (m_FastRendering) {
                Xd += rayx * 2.0;
                Yd += rayy * 2.0;
                Zd += rayz * 2.0;
            } else {
                Xd += rayx;
                Yd += rayy;
                Zd += rayz;
            }
            if (negxi) {
                if (Xd < m_VoxelSizeXMin) {
                    return (short) maxvd;
                }
            } else {
                if (Xd > m_VoxelSizeXMax) {
                    return (short) maxvd;
                }
            }
            if (negyi) {
                if (Yd < m_VoxelSizeYMin) {
                    return (short) maxvd;
                }
            } else if (Yd > m_VoxelSizeYMax) {
                return (short) maxvd;
            }

            if (negzi) {
                if (Zd < m_VoxelSizeZMin) {
                    return (short) maxvd;
                }
            } else if (Zd > m_VoxelSizeZMax) {
                return (short) maxvd;
            }
            tmpValue = interp(Xd, Yd, Zd);
            if (tmpValue > maxvd) {
                maxvd = tmpValue;
            }
        } while (true);
    }


    private short xray(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, int offset) {

        boolean negxi = rayx < 0;
        boolean negyi = rayy < 0;
        boolean negzi = rayz < 0;

        double maxvd = 0;
        double count = 0;
        double tmp = 0;
        double weight = 1;
        double preTmp = 0;

        double curthres = m_Threshold;

        double weightloss = 1;
        // For the listed trace counts, weightloss is 0.8 raised to count / 3 + 1. For example, 6
        // gives 0.8^3 = 0.4096. Count 28 disables loss. Any other count keeps 1.
        if (m_VoxelTraceCount == 0) {
            weightloss = 0.8;
        }
        if (m_VoxelTraceCount == 3) {
            weightloss = 0.64;
        }
        if (m_VoxelTraceCount == 6) {
            weightloss = 0.4096;
        }
        if (m_VoxelTraceCount == 9) {
            weightloss = 0.262144;
        }
        if (m_VoxelTraceCount == 12) {
            weightloss = 0.16777216;
        }
        if (m_VoxelTraceCount == 15) {
            weightloss = 0.1073741824;
        }
        if (m_VoxelTraceCount == 18) {
            weightloss = 0.068719476736;
        }
        if (m_VoxelTraceCount == 21) {
            weightloss = 0.04398046511104;
        }
        if (m_VoxelTraceCount == 24) {
            weightloss = 0.0281474976710656;
        }
        if (m_VoxelTraceCount == 27) {
            weightloss = 0.018014398509481985;
        }
        if (m_VoxelTraceCount == 28) {
            weightloss = 0;
        }

        // The weight comes from how far a sample is above the threshold, relative to the 4095
        // ceiling. It is clamped to 1 so the division never reaches zero.
        double maxtw = 4095 - m_Threshold;
        if (maxtw < 1) {
            maxtw = 1;
        }

        boolean surf = false;

        double rayx2 = rayx * 2;
        double rayy2 = rayy * 2;
        double rayz2 = rayz * 2;
        // The double-step mode is used only for deep traces in fast rendering under mode 1. It
        // also doubles the weight loss to keep the opacity per distance.
        boolean faster = m_VoxelTraceCount >= 15 && m_FastRendering && m_RendMode == 1;
        int tracecount = 0;
        do {
            preTmp = maxvd;
            tmp = interp(Xd, Yd, Zd);
            // Negative samples are ignored for the first 10 steps, so rays that start outside the
            // data can still enter it. If no sample has passed the threshold yet, count is 0 and
            // the result of the cast is 0.
            if (tmp < 0 && tracecount > 10) {
                return (short) (maxvd / count);
            }

            tracecount++;
            double td = tmp - m_Threshold;
            if (td > 0) {
                double tw = td / maxtw;
                // The weight is doubled, so a sample halfway between the threshold and the ceiling
                // gets a tw of 1.
                tw += tw;
                double wtw = weight * tw;
                maxvd += tmp * wtw;
                count += (wtw);
                if (faster) {
                    weight -= weightloss * tw * 2;
                } else {
                    weight -= weightloss * tw;
                }
            }

            // When the weight is used up, the hit point defaults to the stopping position unless a
            // surface was already recorded.
            if (weight <= 0.01) {// Stop ray tracing
                if (!surf) {
                    m_HitBuffer[offset + 2] = (double) Xd / m_ScaleX;
                    m_HitBuffer[offset + 0] = (double) Yd / m_ScaleY;
                    m_HitBuffer[offset + 1] = (double) Zd / m_ScaleZ;
                }
                return (short) (maxvd / count);
            } else {

                // The surface is taken the first time the accumulated sum exceeds the threshold.
                // Its hit point and normal are written only once per ray.
                if (surf == false && maxvd > curthres) {
                    double tfPosX = Xd;
                    double tfPosY = Yd;
                    double tfPosZ = Zd;
                    m_HitBuffer[offset + 2] = (double) tfPosX / m_ScaleX;
                    m_HitBuffer[offset + 0] = (double) tfPosY / m_ScaleY;
                    m_HitBuffer[offset + 1] = (double) tfPosZ / m_ScaleZ;


                    // Normals from a 7-tap derivative filter
                    double weights[] = {0.1086, -0.3167, 0.8964, 0, -0.8964, 0.3167, -0.1086};
                    int xwp = 0;
                    double gx = 0;
                    for (double xx = tfPosX - 3; xx <= tfPosX + 3; xx++) {
                        if (xx < 1 || xx >= m_VoxelSizeXm1 || xx == tfPosX) {
                            xwp++;
                            continue;
                        }

                        gx += weights[xwp] * interpB(xx, tfPosY, tfPosZ, m_Data);
                        xwp++;
                    }

                    int ywp = 0;
                    double gy = 0;
                    for (double yy = tfPosY - 3; yy <= tfPosY + 3; yy++) {
                        if (yy < 1 || yy >= m_VoxelSizeYm1 || yy == tfPosY) {
                            ywp++;
                            continue;
                        }

                        gy += weights[ywp] * interpB(tfPosX, yy, tfPosZ, m_Data);
                        ywp++;
                    }

                    int zwp = 0;
                    double gz = 0;
                    for (double zz = tfPosZ - 3; zz <= tfPosZ + 3; zz++) {
                        if (zz < 1 || zz >= m_VoxelSizeZm1 || zz == tfPosZ) {
                            zwp++;
                            continue;
                        }

                        gz += weights[zwp] * interpB(tfPosX, tfPosY, zz, m_Data);
                        zwp++;
                    }

                    m_NormalBuf[offset / 3].x = gx;
                    m_NormalBuf[offset / 3].y = gy;
                    m_NormalBuf[offset / 3].z = gz;
                    //Normalize
                    m_NormalBuf[offset / 3].normalize();


                    surf = true;
                }
            }

            if (faster) {
                Xd += rayx2;
                Yd += rayy2;
                Zd += rayz2;
            } else {
                Xd += rayx;
                Yd += rayy;
                Zd += rayz;
            }

            if (negxi) {
                if (Xd < m_VoxelSizeXMind) {
                    return (short) (maxvd / count);
                }
            } else {
                if (Xd > m_VoxelSizeXMaxd) {
                    return (short) (maxvd / count);
                }
            }
            if (negyi) {
                if (Yd < m_VoxelSizeYMind) {
                    return (short) (maxvd / count);
                }
            } else if (Yd > m_VoxelSizeYMaxd) {
                return (short) (maxvd / count);
            }
            if (negzi) {
                if (Zd < m_VoxelSizeZMind) {
                    return (short) (maxvd / count);
                }
            } else if (Zd > m_VoxelSizeZMaxd) {
                return (short) (maxvd / count);
            }


        } while (true);
    }

}
