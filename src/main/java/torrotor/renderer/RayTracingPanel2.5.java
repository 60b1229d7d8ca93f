package torrotor.renderer;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class RayTracingPanel2 extends JPanel {
	private Vector4d m_EYE;
	private Vector4d m_COI;
	private Matrix4d m_ImagePlane;
	private double m_ImgPlaneWidth = 110.0d;
	private double m_Cutter = 0.0d;
	public boolean m_NeedToTrace = true;
	Vector3d m_LightH = new Vector3d(-1.0, 0.1, 0.2);
	public static double m_TraceStepLen;
	double m_TraceStepLenInVoxels;
	protected boolean[] m_AlphaImg;
    protected boolean[] m_CutImg;
    private int m_BufImgWidth;
	private int m_BufImgHeight;
    public int[] image;
    protected volatile double[] m_HitBuffer;
    public volatile short[] m_GrayBuffer;
	private volatile double m_Tilt = 0.0D;
	private volatile double m_Pan = -Math.PI / 2.0D;
	private volatile double m_CameraRoll = 0.0D;
	private double m_CurPan;
	private double m_CurTilt;
	public boolean m_FastRendering = false;
	private double m_VoxelSize;
	protected int[] m_PseudoLUT = new int[256];
    public short[] m_LUT = new short[4096];
    protected int[] m_SliceLUT = new int[4096];
    private int m_CPUcount = 1;
	private int trueWidth;
    public boolean m_UseJ3DRendering = true;
    private boolean m_ParallelProjection = true;

    int catcher = 0;
    int catcher2 = 0;
    Matrix4d m_COItoWorld;
    int[] suspects;
    boolean cubic = false;
    
    /**
     * Renders the rows of one horizontal band of the image; thread picks the band and must lie in
     * 0..m_CPUcount-1. The last band also takes the leftover rows, e.g. height 101 with 4 CPUs
     * gives bands of 25 rows and the last runs 75..101.
     */
    public void traceLines(int thread) {
		int offset = 0;

		if (m_FastRendering) {
			cubic = false;
		} else {
			cubic = false;
		}
		Matrix4d tmpMat, rotOp, rotZ, rotX, rotY;

        
        System.out.println("m_Cutter:" + m_Cutter);

		// The light direction is the fixed vector H turned by the current pan and tilt, so the
		// shading follows the view. It is updated only when a new trace is needed.
		if (m_NeedToTrace) {
			tmpMat = new Matrix4d();
			tmpMat.setIdentity();

			Vector3d H = new Vector3d(-1.0D, 0.1D, 0.2D);
			H.normalize();
			Matrix4d rotZ2 = MatrixOp.rotateZ(m_CurPan, null);
			Matrix4d rotY2 = MatrixOp.rotateY(m_CurTilt, null);
			tmpMat.mul(rotZ2, rotY2);

			double dX = tmpMat.m00 * H.x + tmpMat.m01 * H.y + tmpMat.m02 * H.z;
			double dY = tmpMat.m10 * H.x + tmpMat.m11 * H.y + tmpMat.m12 * H.z;
			double dZ = tmpMat.m20 * H.x + tmpMat.m21 * H.y + tmpMat.m22 * H.z;

			H.x = dX;
			H.y = dY;
			H.z = dZ;
			m_LightH.x = H.x;
			m_LightH.y = H.y;
			m_LightH.z = H.z;
		}

		int tValue = thread;
		double pixelW = m_ImgPlaneWidth / m_BufImgWidth;
		double pixelSize = pixelW;
        double centerX = (m_BufImgWidth / 2);
        double centerY = (m_BufImgHeight / 2);
        
		Vector4d pos4 = new Vector4d();
		Vector3d pos3 = new Vector3d();
		Vector3d ray = new Vector3d();

		tmpMat = new Matrix4d();
		tmpMat.setIdentity();

		rotX = new Matrix4d();
		rotY = new Matrix4d();
		rotZ = new Matrix4d();

        rotZ = MatrixOp.rotateZ(m_Pan, null);
		rotY = MatrixOp.rotateY(m_Tilt, null);
		rotX.rotX(m_CameraRoll);

		rotOp = new Matrix4d();
		rotOp.mul(rotZ, rotY);
		rotOp.mul(rotX);

		Matrix4d worldToCOI = new Matrix4d();
		worldToCOI.setIdentity();
		worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1.0);

		// worldToCOI first rotates, then moves to the centre of interest; its inverse is kept in
		// m_COItoWorld.
		worldToCOI.mul(rotOp);

        m_COItoWorld = new Matrix4d(worldToCOI);
        MatrixOp.invert(m_COItoWorld);
        
		if (m_UseJ3DRendering) {
			calculateCameraParams(pos3, ray, rotOp);
		}

		short gray = 0;
        short gray2 = 0;

		int i = tValue;
		int j = 0;

		double x = 0.0D;
		double y = 0.0D;
		double z = 0.0D;
        catcher = 0;
        catcher2 = 0;

		double coix = m_COI.x;
        double coiy = m_COI.y;
        double coiz = m_COI.z;
        // With parallel projection every ray points from the eye to the centre of interest, so the
        // ray is computed once. With perspective it is recomputed for each pixel.
        if (m_ParallelProjection) {
            ray.x = coix - m_EYE.x;
            ray.y = coiy - m_EYE.y;
            ray.z = coiz - m_EYE.z;
            ray.normalize();
        }

		// The pan and tilt angles are turned into degrees, wrapped to 0..359 and split into 15
		// degree sectors 0..23. For example -90 degrees becomes 270 and then sector 18.
		int panid = (int) (m_Pan * 57.29577951308232D) % 360;
		int tiltid = (int) (m_Tilt * 57.29577951308232D) % 360;

		if (panid < 0) {
			panid += 360;
		}
		if (tiltid < 0) {
			tiltid += 360;
		}
		panid /= 15;
		tiltid /= 15;

        // The trace step is one pixel of trueWidth in world units, and it is also expressed in
        // voxels.
        m_TraceStepLen = m_ImgPlaneWidth / trueWidth;
        
		m_TraceStepLenInVoxels = m_TraceStepLen / m_VoxelSize;

		
        final int susw = m_BufImgWidth;
        final int sush = m_BufImgHeight;
        // susw3 and sush3 pad the coarse grid so the two-step sampling and the reads one row or
        // column past a sample stay in range. Example: width 102 gives susw2 100, remainder 2,
        // susw3 104, then 105.
        int susw2 = susw / 4;
        susw2 *= 4;
        int susw3 = susw;
        if (susw - susw2 > 0) {
            susw3+= susw - susw2;
        }
        int sush2 = sush / 4;
        sush2 *= 4;
        int sush3 = sush;
        if (sush - sush2 > 0) {
            sush3+= sush - sush2;
        }
        susw3++;
        sush3++;

        int thread_step = m_BufImgHeight / m_CPUcount;
        
        long pre_trace_time = 0;  
        long trace_time = 0;
        
        int yoff, xoff;
        
        if ((m_FastRendering || suspects == null) && m_NeedToTrace) {
            long t1 = System.nanoTime();
            final int starth = tValue == 0 ? 0 : tValue * thread_step;
            final int stoph = tValue == m_CPUcount-1 ? sush3 : (tValue * thread_step) + thread_step;
            int sus;
            // The coarse grid is reallocated only when missing or too small, so one allocation is
            // shared by all bands and each thread writes only its own rows.
            if (suspects == null || suspects.length < sush3*susw3) {
                suspects= new int[sush3*susw3];
            }
            int istep = m_CPUcount + m_CPUcount;
            // Only even rows and columns are probed with quicktrace; the odd column between two
            // probes gets their integer average right after the second probe is stored.
            for (i = starth ; i < stoph; i += 2) {
                yoff = i * susw3;
                for (j = 0; j < susw3; j += 2) {
                    xoff = yoff + j;

                    pos4.x = m_ImagePlane.m03;
                    // The coarse pass builds the plane point from (centerX - j) and (i - centerY)
                    // with the signs negated, which gives the same offsets as the full pass below,
                    // so both grids map to the same pixels.
                    pos4.y = m_ImagePlane.m13 - ((-j + centerX) * pixelSize);
                    pos4.z = m_ImagePlane.m23 - ((i - centerY) * pixelSize);

                    x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                    y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                    z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                    pos4.x = x;
                    pos4.y = y;
                    pos4.z = z;

                    pos4.x += coix;
                    pos4.y += coiy;
                    pos4.z += coiz;

                    if (!m_ParallelProjection) {
                        ray.x = pos4.x - m_EYE.x;
                        ray.y = pos4.y - m_EYE.y;
                        ray.z = pos4.z - m_EYE.z;
                        ray.normalize();
                    }

                    pos3.x = pos4.x;
                    pos3.y = pos4.y;
                    pos3.z = pos4.z;

                    sus = quicktrace(tValue, pos3, ray);
                    suspects[xoff] = sus;
                    if (j > 1) {
                        suspects[xoff-1] = (suspects[xoff-2] + suspects[xoff])/2;
                    }
                }
            }

            // Odd rows of the coarse grid are filled as the average of the even rows above and
            // below, for every column. Stopping two rows before stoph keeps xoff + tuple inside
            // this band's rows.
            int sushistop = stoph - 2;
            int tuple = susw3 + susw3;
            for (i = starth ; i < sushistop; i += 2) {
                yoff = i * susw3;
                for(j = 0; j < susw3; j++) {
                    xoff = yoff + j;
                    suspects[xoff+susw3] = (suspects[xoff] + suspects[xoff + tuple])/2;
                }
            }
            pre_trace_time = System.nanoTime() - t1;
        }
        
        // In fast mode only every second row and column is traced here; the skipped pixels are
        // filled by the interpolation pass further down.
        int xadder = m_FastRendering ? 2 : 1;
        
        final int starth = tValue == 0 ? 0 : tValue * thread_step;
        final int stoph = tValue == m_CPUcount-1 ? m_BufImgHeight : (tValue * thread_step) + thread_step;
                    
        // clean image
        for (i = starth; i < stoph; i++) {
            for (j = 0; j < m_BufImgWidth; j++) {
                image[i * m_BufImgWidth + j] = 0;
            }
        }
        
        int traced = 0;
        long t2 = System.nanoTime();
        for (i = starth; i < stoph; i += xadder) {
            try {
                for (j = 0; j < m_BufImgWidth; j += xadder) {
                    offset = i * m_BufImgWidth + j;
                    
					pos4.x = m_ImagePlane.m03;
					pos4.y = m_ImagePlane.m13 + ((j-centerX) * pixelSize);
					pos4.z = m_ImagePlane.m23 + ((centerY -i) * pixelSize);

					x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
					y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
            		z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                    pos4.x = x + coix;
                    pos4.y = y + coiy;
                    pos4.z = z + coiz;

                    if (!m_ParallelProjection) {
						ray.x = pos4.x - m_EYE.x;
						ray.y = pos4.y - m_EYE.y;
						ray.z = pos4.z - m_EYE.z;
                        ray.normalize();
                    }
                    
					// When nothing needs tracing, the last traced gray values are reused and only
					// the lookup tables are applied again, so changing a LUT does not trigger a
					// new trace.
					if (m_NeedToTrace) {
						m_AlphaImg[offset] = false;
                            try {
                                gray = simpletrace(tValue, pos4, ray, i, j, 10);
                            }catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }                     
                        m_GrayBuffer[offset] = gray;
                        
                    } else {
                        gray = m_GrayBuffer[offset];
                    }
                    // Pixels with gray 0 stay at the cleared value 0. The cut mask picks the slice
                    // table over the LUT and pseudo-colour chain.
                    if (gray > 0) {
                        if (m_CutImg[offset]) {
                            image[offset] = m_SliceLUT[gray & 0xffff];
                        } else {
                            if (gray < 0) {
                                gray = 0;
                            } else if (gray < m_LUT.length) {
                                gray = m_LUT[gray & 0xffff];
                            } else {
                                gray = m_LUT[m_LUT.length - 1];
                            }
                            image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        long t3 = System.nanoTime();
        trace_time = t3 - t2;
        
        long inter_time = 0; 
        int inters = 0;
        int traced2 = 0;
        // interlimit is compared with a squared distance, so neighbouring hits count as close when
        // their squared distance in world units is below the voxel size.
        double interlimit = m_VoxelSize;
        if (m_FastRendering && m_NeedToTrace) {
    
        // Fill pass for fast mode. For each traced pixel at an even row and column, its right
        // neighbour, lower neighbour and diagonal neighbour are either interpolated or traced.
        for (i = starth; i < stoph; i += 2) {
            yoff = i * m_BufImgWidth;
            for (j = 0; j < m_BufImgWidth - 1; j+= 2) {
                xoff = yoff + j;
                // m_HitBuffer holds three values per pixel (x, y, z of the hit), so a pixel index
                // is multiplied by 3; xoff23 is the hit of the pixel two columns to the right.
                final int xoff13 = xoff * 3;
                final int xoff2 = xoff + 2;
                final int xoff23 = xoff13 + 3+3;
                boolean hit1ok, hit2ok, tracexone,traceyone,traceyxone, hit3ok;
                // Guards reading the hit of the pixel two columns over; rows near the end of the
                // buffer skip the whole step.
                if (xoff23+2 < m_HitBuffer.length) {
                    // A hit whose z is outside plus or minus 10000 counts as no hit. This test
                    // separates pixels that hit the volume from pixels that did not.
                    hit1ok = m_HitBuffer[xoff13+2] > -10000 && m_HitBuffer[xoff13+2] < 10000; 
                    hit2ok = m_HitBuffer[xoff23+2] > -10000 && m_HitBuffer[xoff23+2] < 10000;
                    tracexone = true;
                    // If both hits are valid and close, the in-between pixel is interpolated. If
                    // neither hit, the pixel is left empty. A mix of hit and miss marks an edge,
                    // so the pixel is traced.
                    if (hit1ok && hit2ok) {
                        double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff23+2];
                        double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff23+1];
                        double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff23+0];

                        double dist = d1*d1 + d2*d2 + d3*d3;
                        if (dist < interlimit) {
                            // inter
                            imageInterpol(xoff+1,xoff,xoff2);
                            inters++;
                            tracexone = false;
                        }
                    } else if (!hit1ok && !hit2ok) {
                        tracexone = false;
                    } else {
                        tracexone = true;
                    }

                    // x interpol?
                    if (tracexone) {
                        traced2++;
                        offset = i * m_BufImgWidth + j + 1;

                        pos4.x = m_ImagePlane.m03;
                        pos4.y = m_ImagePlane.m13 + (((j + 1) - centerX) * pixelSize);
                        pos4.z = m_ImagePlane.m23 + ((centerY - i) * pixelSize);

                        x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                        y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                        z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                        pos4.x = x + coix;
                        pos4.y = y + coiy;
                        pos4.z = z + coiz;

                        if (!m_ParallelProjection) {
                            ray.x = pos4.x - m_EYE.x;
                            ray.y = pos4.y - m_EYE.y;
                            ray.z = pos4.z - m_EYE.z;
                            ray.normalize();
                        }

						// The coarse estimate from the suspects grid is passed to simpletrace; a
						// value of 0 or less skips the trace and leaves the pixel black.
						if (suspects[i * susw3 + j + 1] > 0) {
							gray = simpletrace(tValue, pos4, ray, i, j + 1, suspects[i * susw3 + j + 1]);
                        } else {
                            gray = 0;
                        }
                        m_GrayBuffer[offset] = gray;
                        if (gray > 0) {
                            if (m_CutImg[offset]) {
                                image[offset] = m_SliceLUT[gray & 0xffff];
                            } else {
                                if (gray < 0) {
                                    gray = 0;
                                } else if (gray < m_LUT.length) {
                                    gray = m_LUT[gray & 0xffff];
                                } else {
                                    gray = m_LUT[m_LUT.length - 1];
                                }
                                image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                            }
                        }
                    }
                    // The lower and diagonal neighbours are handled only when a traced row exists
                    // two rows below inside this band, so no pixel of the next band is written.
                    if (i < stoph - 2) {
                        final int xoff3 = xoff + m_BufImgWidth + m_BufImgWidth;  // two rows down
                        final int xoff33 = xoff3 * 3; // hit buffer index
                        traceyone = true;

                        hit3ok = (m_HitBuffer[xoff33+2] > -10000) && (m_HitBuffer[xoff33+2] < 10000);

                        if (hit1ok && hit3ok) {
                            double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff33+2];
                            double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff33+1];
                            double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff33+0];
                            double dist = d1*d1 + d2*d2 + d3*d3;
                            if (dist < interlimit) {
                                //inter
                                imageInterpol(xoff+m_BufImgWidth,xoff,xoff+m_BufImgWidth+m_BufImgWidth);
                                inters++;
                                traceyone = false;
                            }
                        } else if (!hit1ok && !hit3ok) {
                            traceyone = false;
                        } else {
                            // trace
                            traceyone = true;
                        }

                        // y interpol?
                        if (traceyone) {
                            traced2++;
                            offset = i * m_BufImgWidth + j + m_BufImgWidth;

                            pos4.x = m_ImagePlane.m03;
                            pos4.y = m_ImagePlane.m13 + ((j- centerX) * pixelSize);
                            pos4.z = m_ImagePlane.m23 + (((centerY - (i + 1)) * pixelSize));

                            x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                            y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                            z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                            pos4.x = x + coix;
                            pos4.y = y + coiy;
                            pos4.z = z + coiz;

                            if (!m_ParallelProjection) {
                                ray.x = pos4.x - m_EYE.x;
                                ray.y = pos4.y - m_EYE.y;
                                ray.z = pos4.z - m_EYE.z;
                                ray.normalize();
                            }

                            if (suspects[i * susw3 + j + susw3] > 0) {
                                gray = simpletrace(tValue, pos4, ray, i + 1, j, suspects[i * susw3 + j + susw3]);
                            } else {
                                gray = 0;
                            }
                            m_GrayBuffer[offset] = gray;
                            if (gray > 0) {
                                if (m_CutImg[offset]) {
                                    image[offset] = m_SliceLUT[gray & 0xffff];
                                } else {
                                    if (gray < 0) {
                                        gray = 0;
                                    } else if (gray < m_LUT.length) {
                                        gray = m_LUT[gray & 0xffff];
                                    } else {
                                        gray = m_LUT[m_LUT.length - 1];
                                    }

                                    image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                                }
                            }

                        }

                        // xy Interpol?
                        traceyxone = true;
                        // The diagonal pixel is interpolated only when all three hits are valid
                        // and both the lower and the right hit lie close to the current one.
                        if (hit1ok && hit2ok && hit3ok) {
                            double d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff33+2];
                            double d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff33+1];
                            double d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff33+0];
                            double dist = d1*d1 + d2*d2 + d3*d3;
                            if (dist < interlimit) {
                                d1 = m_HitBuffer[xoff13+2] - m_HitBuffer[xoff23+2];
                                d2 = m_HitBuffer[xoff13+1] - m_HitBuffer[xoff23+1];
                                d3 = m_HitBuffer[xoff13+0] - m_HitBuffer[xoff23+0];
                                dist = d1*d1 + d2*d2 + d3*d3;
                                if (dist < interlimit) {                            
                                    //inter
                                    imageInterpol(xoff+m_BufImgWidth+1,xoff+1,xoff+m_BufImgWidth);
                                    inters++;
                                    traceyxone = false;
                                }
                            }
                        } else if (!hit1ok && !hit2ok && !hit3ok) {
                            traceyxone = false;
                        } else {
                            traceyxone = true;
                        }

                        if (traceyxone) {
                            traced2++;
                            offset = i * m_BufImgWidth + j + m_BufImgWidth + 1;

                            pos4.x = m_ImagePlane.m03;
                            pos4.y = m_ImagePlane.m13 + (((j+1)- centerX) * pixelSize);
                            pos4.z = m_ImagePlane.m23 + (((centerY - (i + 1)) * pixelSize));

                            x = rotOp.m00 * pos4.x + rotOp.m01 * pos4.y + rotOp.m02 * pos4.z;
                            y = rotOp.m10 * pos4.x + rotOp.m11 * pos4.y + rotOp.m12 * pos4.z;
                            z = rotOp.m20 * pos4.x + rotOp.m21 * pos4.y + rotOp.m22 * pos4.z;

                            pos4.x = x + coix;
                            pos4.y = y + coiy;
                            pos4.z = z + coiz;

                            if (!m_ParallelProjection) {
                                ray.x = pos4.x - m_EYE.x;
                                ray.y = pos4.y - m_EYE.y;
                                ray.z = pos4.z - m_EYE.z;
                                ray.normalize();
                            }

                            if (suspects[i * susw3 + j + susw3 + 1] > 0) {
                                gray = simpletrace(tValue, pos4, ray, i + 1, j + 1, 
                                    suspects[i * susw3 + j + susw3 + 1]);
                            } else {
                                gray = 0;
                            }

                            m_GrayBuffer[offset] = gray;

                            if (gray > 0) {
                                if (m_CutImg[offset]) {
                                    image[offset] = m_SliceLUT[gray & 0xffff];
                                } else {
                                    if (gray < 0) {
                                            gray = 0;
                                    } else if (gray < m_LUT.length) {
                                            gray = m_LUT[gray & 0xffff];
                                    } else {
                                            gray = m_LUT[m_LUT.length - 1];
                                    }
                                    image[offset] = m_PseudoLUT[(gray >> 4) & 0xFF];
                                }
                            }
                        }
                    }
                }
            }
        }
            inter_time = System.nanoTime() - t3;
        }
        
         if (catcher > 0) {
            System.out.println("catcher:"+catcher + ":catcher2:"+catcher2+":"+(catcher+catcher2)+"/"+((m_BufImgHeight) * (m_BufImgWidth))+":tracestep:"+m_TraceStepLen+":voxels:"+m_TraceStepLenInVoxels);
        }
    }

}
