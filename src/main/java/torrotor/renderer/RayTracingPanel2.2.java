package torrotor.renderer;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector4d;

// Sets the crop bounds, initialises the eye and image-plane positions, switches between
// perspective and parallel projection, and configures the light mode.
public class RayTracingPanel2 extends JPanel {
    private Vector4d m_EYEinit;
    private Vector4d m_EYE;
    private Vector4d m_COI;

    private Matrix4d m_ImagePlane;
    private double m_ImgPlaneWidth = 110, m_ImgPlaneHeight = 110;

    private int m_VoxelSizeX, m_VoxelSizeY, m_VoxelSizeZ;
    private int m_VoxelSizeXMin, m_VoxelSizeYMin, m_VoxelSizeZMin;
    private int m_VoxelSizeXMax, m_VoxelSizeYMax, m_VoxelSizeZMax;
    private int m_VoxelSizeXMinS, m_VoxelSizeYMinS, m_VoxelSizeZMinS;
    private int m_VoxelSizeXMaxS, m_VoxelSizeYMaxS, m_VoxelSizeZMaxS;
    private int m_VoxelSizeXMinSS, m_VoxelSizeYMinSS, m_VoxelSizeZMinSS;
    private int m_VoxelSizeXMaxSS, m_VoxelSizeYMaxSS, m_VoxelSizeZMaxSS;

    private double m_VoxelSizeXMind, m_VoxelSizeYMind, m_VoxelSizeZMind;
    private double m_VoxelSizeXMaxd, m_VoxelSizeYMaxd, m_VoxelSizeZMaxd;

    private double m_Cutter = 0;
    public boolean m_NeedToTrace = true;

    int m_LightMode = 0;

    private double m_RealSizeX, m_RealSizeY, m_RealSizeZ;
    private double m_MaxRealSize;
    private double m_CurPan, m_CurTilt;
    private double m_LightPan, m_LightTilt;
    private double m_VolumeRay_2;

    private double m_XLimit, m_YLimit, m_ZLimit;
    private double m_XLimitMin, m_YLimitMin, m_ZLimitMin;
    private double m_XLimitMax, m_YLimitMax, m_ZLimitMax;
    private double m_CenterX, m_CenterY, m_CenterZ;
    private double m_VoxelSize;

    private int m_CPUcount = 1;
    private double[][] m_MinB, m_MaxB;

    private boolean m_ThresholdMarked = false;

    private J3DPanelRT m_J3DPanel;
    private CubeRenderer m_CubeRenderer;
    public boolean m_UseJ3DRendering = true;

    private int m_CropMinX;
    private int m_CropMaxX;
    private int m_CropMinY;
    private int m_CropMaxY;
    private int m_CropMinZ;
    private int m_CropMaxZ;

    private boolean m_ParallelProjection = true;

    // Crop (ROI) Values
    public boolean setCrop(int CropMinX, int CropMaxX, int CropMinY,
            int CropMaxY, int CropMinZ, int CropMaxZ) {
        // All six bounds at -1 means "no crop" and leaves the current crop and limits untouched;
        // any other -1 is clamped to the volume like other out-of-range values.
        if ((CropMinX == -1) && (CropMaxX == -1) && (CropMinY == -1)
                && (CropMaxY == -1) && (CropMinZ == -1) && (CropMaxZ == -1)) {
            return false;
        }
        if (CropMinX < 0) {
            CropMinX = 0;
        }
        if (CropMinY < 0) {
            CropMinY = 0;
        }
        if (CropMinZ < 0) {
            CropMinZ = 0;
        }
        if (CropMaxX > m_VoxelSizeX) {
            CropMaxX = m_VoxelSizeX;
        }
        if (CropMaxY > m_VoxelSizeY) {
            CropMaxY = m_VoxelSizeY;
        }
        if (CropMaxZ > m_VoxelSizeZ) {
            CropMaxZ = m_VoxelSizeZ;
        }
        // Derived bounds are recomputed only when a stored crop value actually differs, so
        // repeating the same crop returns false and does no work.
        boolean cropchanged = false;
        if (m_CropMinX != CropMinX) {
            cropchanged = true;
        }
        if (m_CropMinY != CropMinY) {
            cropchanged = true;
        }
        if (m_CropMinZ != CropMinZ) {
            cropchanged = true;
        }
        if (m_CropMaxX != CropMaxX) {
            cropchanged = true;
        }
        if (m_CropMaxY != CropMaxY) {
            cropchanged = true;
        }
        if (m_CropMaxZ != CropMaxZ) {
            cropchanged = true;
        }

        m_CropMinX = CropMinX;
        m_CropMinY = CropMinY;
        m_CropMinZ = CropMinZ;
        m_CropMaxX = CropMaxX;
        m_CropMaxY = CropMaxY;
        m_CropMaxZ = CropMaxZ;

        if (cropchanged) {
            m_ThresholdMarked = true;
            int zstart = (m_CropMinZ > 0) ? (m_CropMinZ) : 0;
            int ystart = (m_CropMinY > 0) ? (m_CropMinY) : 0;
            int xstart = (m_CropMinX > 0) ? (m_CropMinX) : 0;
            int zsize = (m_CropMaxZ < m_VoxelSizeZ) ? (m_CropMaxZ) : m_VoxelSizeZ;
            int ysize = (m_CropMaxY < m_VoxelSizeY) ? (m_CropMaxY) : m_VoxelSizeY;
            int xsize = (m_CropMaxX < m_VoxelSizeX) ? (m_CropMaxX) : m_VoxelSizeX;

            int minx, maxx, miny, maxy, minz, maxz;
            // Only Crop Orientation
            minx = xstart;
            miny = ystart;
            minz = zstart;
            maxx = xsize;
            maxy = ysize;
            maxz = zsize;
            m_VoxelSizeXMin = (minx > 0) ? minx : 0;
            // A max equal to or beyond the voxel count becomes count - 1, e.g. X size 512 with
            // CropMaxX 512 gives 511; a smaller max is kept as given.
            m_VoxelSizeXMax = (maxx < m_VoxelSizeX) ? (maxx) : m_VoxelSizeX - 1;
            m_VoxelSizeYMin = (miny > 0) ? miny : 0;
            m_VoxelSizeYMax = (maxy < m_VoxelSizeY) ? (maxy) : m_VoxelSizeY - 1;
            m_VoxelSizeZMin = (minz > 0) ? minz : 0;
            m_VoxelSizeZMax = (maxz < m_VoxelSizeZ) ? (maxz) : m_VoxelSizeZ - 1;
            // Half and quarter index bounds for reduced-resolution grids; integer division rounds
            // down, e.g. 511 gives 255 and 127.
            m_VoxelSizeXMinS = m_VoxelSizeXMin / 2;
            m_VoxelSizeXMaxS = m_VoxelSizeXMax / 2;
            m_VoxelSizeYMinS = m_VoxelSizeYMin / 2;
            m_VoxelSizeYMaxS = m_VoxelSizeYMax / 2;
            m_VoxelSizeZMinS = m_VoxelSizeZMin / 2;
            m_VoxelSizeZMaxS = m_VoxelSizeZMax / 2;

            m_VoxelSizeXMinSS = m_VoxelSizeXMin / 4;
            m_VoxelSizeXMaxSS = m_VoxelSizeXMax / 4;
            m_VoxelSizeYMinSS = m_VoxelSizeYMin / 4;
            m_VoxelSizeYMaxSS = m_VoxelSizeYMax / 4;
            m_VoxelSizeZMinSS = m_VoxelSizeZMin / 4;
            m_VoxelSizeZMaxSS = m_VoxelSizeZMax / 4;

            // Converts voxel indices to world units centred on m_Center and clamps them to the
            // volume half-extent, e.g. index 0, centre 256, voxel size 0.2 gives -51.2 unless the
            // limit is smaller.
            m_ZLimitMin = Math.max((m_VoxelSizeZMin - m_CenterZ) * m_VoxelSize,
                -m_ZLimit);
            m_ZLimitMax = Math.min((m_VoxelSizeZMax - m_CenterZ) * m_VoxelSize,
                m_ZLimit);
            m_XLimitMin = Math.max((m_VoxelSizeXMin - m_CenterX) * m_VoxelSize,
                -m_XLimit);
            m_XLimitMax = Math.min((m_VoxelSizeXMax - m_CenterX) * m_VoxelSize,
                m_XLimit);
            m_YLimitMin = Math.max((m_VoxelSizeYMin - m_CenterY) * m_VoxelSize,
                -m_YLimit);
            m_YLimitMax = Math.min((m_VoxelSizeYMax - m_CenterY) * m_VoxelSize,
                m_YLimit);

            // Every per-CPU bounds row gets the same box; m_MinB and m_MaxB need at least
            // m_CPUcount rows of length 3 before a crop changes.
            for (int i = 0; i < m_CPUcount; i++) {
                m_MinB[i][0] = m_XLimitMin;
                m_MaxB[i][0] = m_XLimitMax;
                m_MinB[i][1] = m_YLimitMin;
                m_MaxB[i][1] = m_YLimitMax;
                m_MinB[i][2] = m_ZLimitMin;
                m_MaxB[i][2] = m_ZLimitMax;
            }

            // The centre of interest moves to the middle of the cropped box so the view centres on
            // the crop.
            m_COI.x = (m_XLimitMin + m_XLimitMax) / 2;
            m_COI.y = (m_YLimitMin + m_YLimitMax) / 2;
            m_COI.z = (m_ZLimitMin + m_ZLimitMax) / 2;

            m_VoxelSizeXMaxd = m_VoxelSizeXMax;
            m_VoxelSizeXMind = m_VoxelSizeXMin;
            m_VoxelSizeYMaxd = m_VoxelSizeYMax;
            m_VoxelSizeYMind = m_VoxelSizeYMin;
            m_VoxelSizeZMaxd = m_VoxelSizeZMax;
            m_VoxelSizeZMind = m_VoxelSizeZMin;

            return true;
        }
        return false;
    }

    /**
     * Resets the image plane to identity and the centre of interest to the origin, then reapplies
     * the projection as an initial call.
     */
    private void initPositions() {
        if (m_COI == null) {
            m_COI = new Vector4d();
        }
        if (m_EYE == null) {
            m_EYE = new Vector4d();
        }
        if (m_EYEinit == null) {
            m_EYEinit = new Vector4d();
        }
        if (m_ImagePlane == null) {
            m_ImagePlane = new Matrix4d();
        }

        m_ImagePlane.setIdentity();
        m_COI.set(0, 0, 0, 1);

        m_MaxRealSize = Math.max(m_RealSizeX, Math.max(m_RealSizeY, m_RealSizeZ));
        // The image plane is 15% wider than the largest real dimension, e.g. 100 gives 115, and is
        // square.
        m_ImgPlaneWidth = 1.15 * m_MaxRealSize;
        m_ImgPlaneHeight = m_ImgPlaneWidth;

        // Passing init forces the perspective halving even when the panel already has perspective,
        // because the width was just reset.
        showPerspective(m_CubeRenderer != null ? m_CubeRenderer.perspectiveAttr.getValue() : false, true);
    }

    public void showPerspective(boolean show) {
        showPerspective(show, false);
    }

    /**
     * The eye and image-plane positions are the same for both modes; only the plane size changes.
     * Switching to perspective halves it and switching back doubles it, so repeated calls with the
     * same mode leave the size stable.
     */
    public void showPerspective(boolean show, boolean init) {
        if (show) {
            m_EYEinit.set(600, 0, 0, 1);
            m_ImagePlane.setColumn(3, 300, 0, 0, 1);
            if (init || m_ParallelProjection) {
                m_ImgPlaneWidth /= 2;
                m_ImgPlaneHeight /= 2;
            }
        } else {
            m_EYEinit.set(600, 0, 0, 1);
            m_ImagePlane.setColumn(3, 300, 0, 0, 1);
            if (!m_ParallelProjection) {
                m_ImgPlaneWidth *= 2;
                m_ImgPlaneHeight *= 2;
            }
        }

        // A negative m_Cutter means the eye sits that far outside the volume radius; the front
        // clip is set just in front of the volume, e.g. radius 200 gives a cutter of -400 and a
        // clip distance of 399.9.
        m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
        if (m_UseJ3DRendering && m_J3DPanel != null) {
            m_J3DPanel.setProjection(!show);
            if (m_Cutter >= -1) {  //Eye inside volume
                m_J3DPanel.setFrontClipDistance(1);
            } else {
                m_J3DPanel.setFrontClipDistance(-m_Cutter - 0.1);
            }
        }

        // Updated last because the size adjustment above depends on the previous mode.
        m_ParallelProjection = !show;
    }

    public void setShowVBox(boolean show) {
        if (m_J3DPanel != null) {
            m_J3DPanel.setShowVBox(show);
        }
    }

    /**
     * The light is placed opposite the current view direction; rotate mode sets m_NeedToTrace to
     * false, while the fixed mode requests a new trace.
     */
    public void setLightMode(boolean rotate) {
        m_LightPan = m_CurPan + Math.PI;
        m_LightTilt = m_CurTilt;
        m_LightMode = rotate ? 2 : 0;
        m_NeedToTrace = !rotate;
    }

    /**
     * True for NaN and for both infinities.
     */
    private boolean isNotANumber(double n) {
        if (Double.isNaN(n)) {
            return true;
        } else if (Double.isInfinite(n)) {
            return true;
        }
        return false;
    }
}
