/*
 * Keeps the viewing orientation of a voxel cube as three base vectors and a center, held by an
 * inner Orientation that rebuilds a RotationMatrix after every change. Most outer methods delegate
 * to that Orientation or map one of the three direction tokens to a cube size, an in-plane width
 * or height direction, or a base vector: a slice across DIR_X spans Y by Z, across DIR_Y spans X
 * by Z, and across DIR_Z spans X by Y. From these it builds plane, box and implant transforms,
 * corner-plus-unit-vector plane descriptions, anatomical letter labels and a CView3d snapshot. It
 * also keeps a cross position that rotations can pivot around, notifies registered slice
 * controllers of turns, and offers static helpers that draw shadowed text.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;

import sellemex.types.CView3d;
import sellemex.typesg.View3d;

/**
 * This class stores rotation about a fixed point (cube center).
 *
 */

public class CubeOrientation {

    /**
     * Direction tokens are compared by identity, so only these three objects are accepted; most
     * direction-based methods throw IllegalArgumentException for anything else, while the crop
     * offsets yield zero instead.
     */
    public static final Object DIR_X = new Object();
    public static final Object DIR_Y = new Object();
    public static final Object DIR_Z = new Object();

    /**
     * These colors are public and not final; getSecondaryColor and getPrimaryColor compare against
     * whatever they currently hold, so reassigning one changes both mappings.
     */
    public static Color AXIAL = new Color(30, 30, 255);
    public static Color SECONDARY_AXIAL = new Color(0, 0, 255, 160);
    public static Color PANORAMA = new Color(30, 255, 30);
    public static Color SECONDARY_PANORAMA = new Color(0, 255, 0, 140);
    public static Color SAGITTAL = new Color(255, 30, 30);
    public static Color SECONDARY_SAGITTAL = new Color(255, 0, 0, 140);
    public static Color TERTIARY_SAGITTAL = new Color(255, 0, 0, 100);
    /**
     * The contour colors and TERTIARY_SAGITTAL have no entry in either color mapping, so both
     * mapping methods return them unchanged.
     */
    public static Color PANORAMA_CONTOUR = new Color(255, 255, 30);
    public static Color PANORAMA_CONTOUR_TR = new Color(255, 255, 0, 140);

    /**
     * Controllers are notified in insertion order; adding the same controller twice makes it
     * receive every notification twice.
     */
    protected ArrayList<SliceController> m_SliceControllers =
            new ArrayList<SliceController>();

    //cross position
    public Vector3d m_CrossPosition = new Vector3d(0, 0, 0);

    /**
     * Source of the cube sizes; updateMatrix reads them on every orientation change, so it must be
     * set before the first rotation or translation.
     */
    private VoxelCube m_VoxelCube;
    private Orientation m_Orientation;
    /**
     * Set by cubeExplored and cleared by cubeTurned; it only records which of the two
     * notifications came last.
     */
    protected boolean m_Explored = false;
    /**
     * When true, the rotate methods also swing the center around the rotated cross position
     * instead of only turning the base vectors.
     */
    protected boolean m_RotateAroundCrossMode = false;

    public void setRotationAroundCross(boolean b) {
        m_RotateAroundCrossMode = b;
    }

    public boolean isRotationAroundCross() {
        return m_RotateAroundCrossMode;
    }

    public void addSliceController(SliceController controller) {
        m_SliceControllers.add(controller);
    }

    /**
     * The flag is set only after every controller has been notified, so a controller that calls
     * inExploredState during the callback still sees the previous value.
     */
    public void cubeExplored() {
        for (int i = 0; i < m_SliceControllers.size(); i++) {
            (m_SliceControllers.get(i)).cubeExplored();
        }
        m_Explored = true;
    }

    /**
     * As in cubeExplored, controllers run before the flag is cleared.
     */
    public void cubeTurned() {
        for (int i = 0; i < m_SliceControllers.size(); i++) {
            (m_SliceControllers.get(i)).cubeTurned();
        }
        m_Explored = false;
    }

    public boolean inExploredState() {
        return m_Explored;
    }

    /**
     * The new Orientation starts with identity base vectors and a center at the origin; it is
     * centered on the cube only after resetView or resetViewCenter.
     */
    public CubeOrientation(VoxelCube cube) {
        m_VoxelCube = cube;
        m_Orientation = new Orientation();
    }

    public void resetView() {
        m_Orientation.resetView();
    }

    /**
     * Returns the live vector, so changes a caller makes to it move the cross directly.
     */
    public Vector3d getCrossPosition() {
        return m_CrossPosition;
    }

    /**
     * The cross setters change one coordinate in place and do not rebuild the rotation matrix; the
     * cross only takes effect the next time a rotation reads it.
     */
    public void setCrossX(double x) {
        m_CrossPosition.x = x;
    }

    public void setCrossY(double y) {
        m_CrossPosition.y = y;
    }

    public void setCrossZ(double z) {
        m_CrossPosition.z = z;
    }

    /**
     * Gives the cross coordinate along the slice's width direction, matching getWidthDir: y for
     * DIR_X, x for DIR_Y and DIR_Z.
     */
    public double getCrossPntX(Object dir) {
        if (dir == DIR_X)
            return m_CrossPosition.y;
        else if (dir == DIR_Y)
            return m_CrossPosition.x;
        else if (dir == DIR_Z)
            return m_CrossPosition.x;
        throw new IllegalArgumentException();
    }

    /**
     * Gives the cross coordinate along the slice's height direction, matching getHeightDir: z for
     * DIR_X and DIR_Y, y for DIR_Z.
     */
    public double getCrossPntY(Object dir) {
        if (dir == DIR_X)
            return m_CrossPosition.z;
        else if (dir == DIR_Y)
            return m_CrossPosition.z;
        else if (dir == DIR_Z)
            return m_CrossPosition.y;
        throw new IllegalArgumentException();
    }

    public boolean resetViewCenter() {
        return m_Orientation.resetViewCenter();
    }

    public Vector3d getCenter() {
        // Returns the Orientation's live center vector; editing it in place changes the center
        // without rebuilding the rotation matrix.
        return m_Orientation.getCenter();
    }

    public Vector3d getCenter(Object dir) {
        return m_Orientation.getCenter();  //dir is actually not used
    }

    /**
     * Sizes are turned into doubles before halving, so a 512 x 512 x 301 cube gives (256, 256,
     * 150.5).
     */
    public Vec3 getUntranslatedCenter() {
        double sizex = m_VoxelCube.getSizeX();
        double sizey = m_VoxelCube.getSizeY();
        double sizez = m_VoxelCube.getSizeZ();
        return new Vec3(sizex / 2, sizey / 2, sizez / 2);
    }

    public Vector3d getBaseVec(Object dir) {
        return m_Orientation.getBaseVec(dir);
    }

    /**
     * The key is ignored; every caller gets the same shared Orientation.
     */
    public Orientation getOrientation(String moduleKey) {
        return m_Orientation;
    }

    /**
     * These are the base vectors of the identity orientation that resetView restores.
     */
    public Vector3d getUnrotatedBaseVec(Object dir) {
        if (dir == DIR_X)
            return new Vector3d(1, 0, 0);
        else if (dir == DIR_Y)
            return new Vector3d(0, 1, 0);
        else if (dir == DIR_Z)
            return new Vector3d(0, 0, 1);
        throw new IllegalArgumentException();
    }

    /**
     * Depth of the cube along the direction itself, i.e. the number of slices across it.
     */
    public int getSize(Object dir) {
        if (dir == DIR_X)
            return m_VoxelCube.getSizeX();
        else if (dir == DIR_Y)
            return m_VoxelCube.getSizeY();
        else if (dir == DIR_Z)
            return m_VoxelCube.getSizeZ();
        throw new IllegalArgumentException();
    }

    /**
     * Width direction of a slice across dir: the Y axis for DIR_X, the X axis for the other two.
     */
    public Object getWidthDir(Object dir) {
        if (dir == DIR_X)
            return DIR_Y;
        else if (dir == DIR_Y)
            return DIR_X;
        else if (dir == DIR_Z)
            return DIR_X;
        throw new IllegalArgumentException();
    }

    /**
     * Height direction of a slice across dir: Z for DIR_X and DIR_Y, Y for DIR_Z.
     */
    public Object getHeightDir(Object dir) {
        if (dir == DIR_X)
            return DIR_Z;
        else if (dir == DIR_Y)
            return DIR_Z;
        else if (dir == DIR_Z)
            return DIR_Y;
        throw new IllegalArgumentException();
    }

    /**
     * Same value as getSize(getWidthDir(dir)), written out per direction.
     */
    public int getWidth(Object dir) {
        if (dir == DIR_X)
            return m_VoxelCube.getSizeY();
        else if (dir == DIR_Y)
            return m_VoxelCube.getSizeX();
        else if (dir == DIR_Z)
            return m_VoxelCube.getSizeX();
        throw new IllegalArgumentException();
    }

    /**
     * Same value as getSize(getHeightDir(dir)).
     */
    public int getHeight(Object dir) {
        if (dir == DIR_X)
            return m_VoxelCube.getSizeZ();
        else if (dir == DIR_Y)
            return m_VoxelCube.getSizeZ();
        else if (dir == DIR_Z)
            return m_VoxelCube.getSizeY();
        throw new IllegalArgumentException();
    }

    public Vector3d getWidthVec(Object dir) {
        return m_Orientation.getWidthVec(dir);
    }

    /**
     * Equals the unrotated base vector of getWidthDir(dir), returned as Vec3.
     */
    public Vec3 getUnrotatedWidthVec(Object dir) {
        if (dir == DIR_X)
            return new Vec3(0, 1, 0);
        else if (dir == DIR_Y)
            return new Vec3(1, 0, 0);
        else if (dir == DIR_Z)
            return new Vec3(1, 0, 0);
        throw new IllegalArgumentException();
    }

    public Vector3d getHeightVec(Object dir) {
        return m_Orientation.getHeightVec(dir);
    }

    /**
     * Equals the unrotated base vector of getHeightDir(dir), returned as Vec3.
     */
    public Vec3 getUnrotatedHeightVec(Object dir) {
        if (dir == DIR_X)
            return new Vec3(0, 0, 1);
        else if (dir == DIR_Y)
            return new Vec3(0, 0, 1);
        else if (dir == DIR_Z)
            return new Vec3(0, 1, 0);
        throw new IllegalArgumentException();
    }

    /**
     * Turns the frame about the current base vector of dir, i.e. about the normal of that slice,
     * by da radians.
     */
    public void rotate(Object dir, double da) {
        m_Orientation.rotate(dir, da);
    }

    /**
     * Shifts the center within the slice plane of dir; see Orientation.translate for the sign.
     */
    public void translate(Object dir, double tx, double ty) {
        m_Orientation.translate(dir, tx, ty);
    }

    public void rotate(Vec3 axis, double da) {
        m_Orientation.rotate(axis, da);
    }

    public void translate(Vec3 widthBase, Vec3 heightBase, double tx, double ty) {
        m_Orientation.translate(widthBase, heightBase, tx, ty);
    }

    public void setRotation(Vector3d baseVecX, Vector3d baseVecY, Vector3d baseVecZ) {
        m_Orientation.setRotation(baseVecX, baseVecY, baseVecZ);
    }

    public void setTranslation(Vector3d centerVec) {
        m_Orientation.setTranslation(centerVec);
    }

    public void setOrientation(CubeOrientation orient) {
        m_Orientation.setOrientation(orient);
    }

    /**
     * Returns true in every case; the Orientation's own result, false when nothing differed, is
     * not passed on.
     */
    public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center) {
        m_Orientation.setOrientation(baseX, baseY, baseZ, center);
        return true;
    }

    public RotationMatrix getRotationMatrix() {
        return m_Orientation.getRotationMatrix();
    }

    /**
     * Both the direction and the module key are ignored; all overloads return the same matrix
     * object.
     */
    public RotationMatrix getRotationMatrix(Object dir) {
        return m_Orientation.getRotationMatrix();  //dir is actually not used
    }

    public RotationMatrix getRotationMatrix(String moduleKey) {
        return m_Orientation.getRotationMatrix();
    }

    public boolean rotationSet() {
        return m_Orientation.rotationSet();
    }

    public boolean onlyTranslated() {
        return m_Orientation.onlyTranslated();
    }

    /**
     * Returns the current rotation (the base vectors as columns) as a 4x4 matrix.
     */
    public Matrix4d getRotationInWorldTfx4x4() {
        return m_Orientation.getRotationInWorldTfx4x4();
    }

    /**
     * Returns a transform matrix in world coordinates for the plane
     * described by given direction and slice. Width of the plane is
     * equal to width of the cube, height is equal to the height of
     * the cube, the z-coordinate(of the plane's uc) is the slice (0..(d-1))
     */
    public Matrix4d getPlaneInWorldTfx(Object dir, int slice) {
        // The plane corner is reached from the center by going half the cube extent back along
        // each rotated unit vector, then forward slice voxels along the depth vector.
        Vector3d uwv = getWidthVec(dir);
        Vector3d uhv = getHeightVec(dir);
        Vector3d udv = getBaseVec(dir);
        Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
        Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
        Vec3 ud = new Vec3(udv.x, udv.y, udv.z);
        // Extents come from the unrotated cube sizes, so the plane keeps the cube's voxel
        // dimensions at any rotation.
        int w = getSize(getWidthDir(dir));
        int h = getSize(getHeightDir(dir));
        int d = getSize(dir);
        Vec3 center = new Vec3(getCenter(dir));
        // Example, identity orientation, 100 x 80 x 60 cube centered at (50, 40, 30), DIR_Z: w =
        // 100, h = 80, d = 60, so uc = (0, 0, 0); slice 10 then gives (0, 0, 10).
        Vec3 uc = center.add(uw.scale(w * (-0.5))).add(uh.scale(h * (-0.5))).add(ud.scale(d * (-0.5)));
        uc = uc.add(ud.scale(slice));
        // The depth d is passed as maxHeight, so the z of the translation is mirrored against the
        // slice count.
        return getPlaneInWorldTfx(uc, uw, uh, d);
    }

    /**
     * Returns transfer matrix for the plane described by its corner
     * and unit width and height vectors.
     */
    public Matrix4d getPlaneInWorldTfx(Vec3 corner, Vec3 unitWidth,
                                       Vec3 unitHeight, int maxHeight) {
        // The z components of both in-plane vectors are negated, turning cube coordinates into a
        // frame whose z runs the other way; the translation z is mirrored to match.
        Vector3d xvec = new Vector3d();
        xvec.x = unitWidth.x;
        xvec.y = unitWidth.y;
        xvec.z = -unitWidth.z;
        Vector3d yvec = new Vector3d();
        yvec.x = unitHeight.x;
        yvec.y = unitHeight.y;
        yvec.z = -unitHeight.z;
        Vector3d zvec = new Vector3d();
        // The third column is width × height, so for the identity DIR_Z plane the columns are
        // (1,0,0), (0,1,0), (0,0,1).
        zvec.cross(xvec, yvec);
        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();
        tfx.m00 = xvec.x;
        tfx.m10 = xvec.y;
        tfx.m20 = xvec.z;
        tfx.m01 = yvec.x;
        tfx.m11 = yvec.y;
        tfx.m21 = yvec.z;
        tfx.m02 = zvec.x;
        tfx.m12 = zvec.y;
        tfx.m22 = zvec.z;
        tfx.m03 = corner.x;
        tfx.m13 = corner.y;
        // Mirrored z: with maxHeight 60 and corner z 10 this is 60 - 10 - 1 = 49, so voxel index 0
        // maps to 59.
        tfx.m23 = maxHeight - corner.z - 1;
        return tfx;
    }

    /**
     * Returns transfer matrix for the box described by the points.
     * The points must be in the order as in rendering(described in render manager)
     */
    public Matrix4d getBoxInWorldTf(Point3d[] box) {
        // Only box[0] (corner), box[1] (end of the x edge) and box[3] (end of the y edge) are
        // read, so the array needs at least four points and those two edges must have non-zero
        // length, as each is divided by its length.
        Point3d tmp = box[0];
        Vec3 corner = new Vec3(tmp.x, tmp.y, tmp.z);
        tmp = box[1];
        Vec3 ux = new Vec3(tmp.x, tmp.y, tmp.z);
        ux = ux.sub(corner);
        double sizeX = ux.len();
        ux = ux.scale(1 / sizeX);
        tmp = box[3];
        Vec3 uy = new Vec3(tmp.x, tmp.y, tmp.z);
        uy = uy.sub(corner);
        double sizeY = uy.len();
        uy = uy.scale(1 / sizeY);
        Vector3d xvec = new Vector3d();
        xvec.x = ux.x;
        xvec.y = ux.y;
        xvec.z = -ux.z;
        Vector3d yvec = new Vector3d();
        yvec.x = uy.x;
        yvec.y = uy.y;
        yvec.z = -uy.z;
        Vector3d zvec = new Vector3d();
        // The cross order here is y × x, the reverse of getPlaneInWorldTfx, so for the same two
        // edges the third column points the opposite way.
        zvec.cross(yvec, xvec); //TODO: is this correct??
        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();
        tfx.m00 = xvec.x;
        tfx.m10 = xvec.y;
        tfx.m20 = xvec.z;
        tfx.m01 = yvec.x;
        tfx.m11 = yvec.y;
        tfx.m21 = yvec.z;
        tfx.m02 = zvec.x;
        tfx.m12 = zvec.y;
        tfx.m22 = zvec.z;
        tfx.m03 = corner.x;
        tfx.m13 = corner.y;
        // Unlike the plane transform, the z mirror here uses the full cube depth with no minus
        // one.
        tfx.m23 = m_VoxelCube.getSizeZ() - corner.z;
        return tfx;
    }

    /**
     * Builds an implant placement: translate to top, turn +z onto the top-to-bottom direction,
     * then a 90° turn about x, a spin of axisRotation about y, and a per-axis scale. Because each
     * step post-multiplies, the scale acts on the model first and the translation last. axisScales
     * needs at least three entries.
     */
    public Matrix4d getImplantInWorldTfx(
            Point3d top, Point3d bottom, double axisRotation, double[] axisScales) {
        Vector3f initOrientation = new Vector3f(0, 0, 1);
        Transform3D transform = new Transform3D();
        transform.setTranslation(new Vector3f((float) top.x, (float) top.y, (float) top.z));

        Vector3f orientation = new Vector3f(
                (float) (bottom.x - top.x),
                (float) (bottom.y - top.y),
                (float) (bottom.z - top.z));
        // The rotation turns +z onto the top-to-bottom direction. If top equals bottom, or the
        // direction is parallel to +z, the cross product is zero and the axis is degenerate; a
        // direction opposite to +z gets its half turn about x.
        float angle = orientation.angle(initOrientation);
        Vector3f axis = new Vector3f();
        axis.cross(initOrientation, orientation);
        if (axis.lengthSquared() == 0 && angle > Math.PI / 2)
            axis.set(1, 0, 0);
        AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
        transform.setRotation(rotation);

        Matrix4d implantTfx = new Matrix4d();
        // Copies the translation and the alignment rotation into a double-precision matrix that
        // the later steps multiply on the right.
        transform.get(implantTfx); //from here to rendering tf

        //turn 90 deg (to stand up)
        Matrix4d rotX90 = new Matrix4d();
        rotX90.rotX(Math.PI / 2);
        // mul(a, b) with a as the target computes a times b, so the 90° turn is applied in model
        // space before the alignment.
        implantTfx.mul(implantTfx, rotX90);

        //turn around vertical axis
        Matrix4d rotY = new Matrix4d();
        rotY.rotY(axisRotation);
        implantTfx.mul(implantTfx, rotY);

        //scale according to implant dimensions
        //here because of exchanged y-z coordinates in cube
        double xsca = axisScales[0];
        double ysca = axisScales[2];
        double zsca = axisScales[1];
        // A new Matrix4d is all zeros, so setting m33 to one is what keeps the homogeneous row;
        // without it the result would lose its translation.
        Matrix4d scale = new Matrix4d();
        scale.m00 = xsca;
        scale.m11 = ysca;
        scale.m22 = zsca;
        scale.m33 = 1;
        implantTfx.mul(implantTfx, scale);

        return implantTfx;
    }

    /**
     * Same alignment as getImplantInWorldTfx but with no stand-up turn and no scale; the spin is
     * about model z, which the alignment maps onto the top-to-bottom direction, so axisRotation
     * turns the implant about its own axis. axisScales is not read.
     */
    public Matrix4d getImplantInWorldTfx2(
            Point3d top, Point3d bottom, double axisRotation, double[] axisScales) {
        Vector3f initOrientation = new Vector3f(0, 0, 1);
        Transform3D transform = new Transform3D();
        transform.setTranslation(new Vector3f((float) top.x, (float) top.y, (float) top.z));

        Vector3f orientation = new Vector3f(
                (float) (bottom.x - top.x),
                (float) (bottom.y - top.y),
                (float) (bottom.z - top.z));
        float angle = orientation.angle(initOrientation);
        Vector3f axis = new Vector3f();
        axis.cross(initOrientation, orientation);
        if (axis.lengthSquared() == 0 && angle > Math.PI / 2)
            axis.set(1, 0, 0);
        AxisAngle4f turn = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
        transform.setRotation(turn);

        Matrix4d implantTfx = new Matrix4d();
        transform.get(implantTfx); //from here to rendering tf

        //turn around implant axis
        Matrix4d rotZ = new Matrix4d();
        rotZ.rotZ(axisRotation);
        implantTfx.mul(implantTfx, rotZ);

        return implantTfx;
    }

    /**
     * Returns array with 4 labels for given plane and orientation.
     * Labels 0 and 2 come from the height vector, labels 1 and 3 from the width vector.
     */
    public String[] getLabels(Object dir, int wDir, int hDir) {
        // wDir and hDir multiply the in-plane vectors, so -1 flips which side gets which letter.
        // For each pair the first of anterior, posterior, left, right within 45° wins; a vector
        // exactly at 45° goes to the earlier test. If none matches, the pair stays null, as for
        // the height of a DIR_X slice in the identity orientation, which points along z.
        double limitAngle = Math.PI / 4; //45 deg.
        String[] labels = new String[4];
        Vector3d wvv = getWidthVec(dir);
        Vector3d hvv = getHeightVec(dir);
        Vec3 wv = new Vec3(wvv.x, wvv.y, wvv.z).scale(wDir);
        Vec3 hv = new Vec3(hvv.x, hvv.y, hvv.z).scale(hDir);

        //top and bottom label is determined by the height vector
        if (getAnteriorAngle(hv) <= limitAngle) {
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(hv) <= limitAngle) {
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(hv) <= limitAngle) {
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(hv) <= limitAngle) {
            labels[0] = "L";
            labels[2] = "R";
        }

        //left and right label is determined by the width vector
        if (getAnteriorAngle(wv) <= limitAngle) {
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(wv) <= limitAngle) {
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(wv) <= limitAngle) {
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(wv) <= limitAngle) {
            labels[1] = "R";
            labels[3] = "L";
        }
        return labels;
    }

    /**
     * Returns array with 4 labels for given vectors.
     * Labels 0 and 2 come from the height vector, labels 1 and 3 from the width vector.
     */
    public String[] getLabels(Vec3 widthVec, Vec3 heightVec) {
        // Same rules as the direction-based overload, applied to caller-supplied vectors with no
        // sign flip.
        double limitAngle = Math.PI / 4; //45 deg.
        String[] labels = new String[4];

        if (getAnteriorAngle(heightVec) <= limitAngle) {
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(heightVec) <= limitAngle) {
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(heightVec) <= limitAngle) {
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(heightVec) <= limitAngle) {
            labels[0] = "L";
            labels[2] = "R";
        }

        if (getAnteriorAngle(widthVec) <= limitAngle) {
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(widthVec) <= limitAngle) {
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(widthVec) <= limitAngle) {
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(widthVec) <= limitAngle) {
            labels[1] = "R";
            labels[3] = "L";
        }
        return labels;
    }

    /**
     * Always returns two non-null letters: it starts from anterior, and each later candidate
     * replaces the current pair if it is within 45° or closer than the best so far. For (1, -1, 0)
     * anterior is 45°, then left at 45° replaces it, giving "L", "R"; a vector along z keeps "A",
     * "P" because every angle is 90°.
     */
    public String[] getLabels(Vec3 wv) {
        String[] labels = new String[2];
        double limitAngle = Math.PI / 4; //45 deg.

        double smallestAngle = getAnteriorAngle(wv);
        labels[0] = "A";
        labels[1] = "P";

        double angle = getPosteriorAngle(wv);
        if ((angle <= limitAngle) || (smallestAngle > angle)) {
            labels[0] = "P";
            labels[1] = "A";
            smallestAngle = angle;
        }

        angle = getLeftAngle(wv);
        if ((angle <= limitAngle) || (smallestAngle > angle)) {
            labels[0] = "L";
            labels[1] = "R";
            smallestAngle = angle;
        }

        angle = getRightAngle(wv);
        if ((angle <= limitAngle) || (smallestAngle > angle)) {
            labels[0] = "R";
            labels[1] = "L";
            smallestAngle = angle;
        }
        return labels;
    }

    /**
     * The four reference axes are anterior -y, posterior +y, right -x and left +x; the angle
     * itself comes from Vec3.angle.
     */
    public double getAnteriorAngle(Vec3 vec) {
        Vec3 anterior = new Vec3(0, -1, 0);
        double angle = vec.angle(anterior);
        return angle;
    }

    public double getPosteriorAngle(Vec3 vec) {
        Vec3 posterior = new Vec3(0, 1, 0);
        double angle = vec.angle(posterior);
        return angle;
    }

    public double getRightAngle(Vec3 vec) {
        Vec3 right = new Vec3(-1, 0, 0);
        double angle = vec.angle(right);
        return angle;
    }

    public double getLeftAngle(Vec3 vec) {
        Vec3 left = new Vec3(+1, 0, 0);
        double angle = vec.angle(left);
        return angle;
    }

    /**
     * Returns false in every case, so the crop offsets below are always taken from the
     * Orientation.
     */
    public boolean crossRotated() {
        return false;
    }

    public double getCropOffsetX(Object dir) {
        if (!crossRotated())
            return m_Orientation.getCropOffsetX(dir);
        else
            return 0;
    }

    public double getCropOffsetY(Object dir) {
        if (!crossRotated())
            return m_Orientation.getCropOffsetY(dir);
        else
            return 0;
    }

    public String toString() {
        return m_Orientation.toString();
    }

    public String dirToString(Object dir) {
        if (dir == DIR_X)
            return "DIR_X";
        else if (dir == DIR_Y)
            return "DIR_Y";
        else if (dir == DIR_Z)
            return "DIR_Z";
        throw new IllegalArgumentException();
    }

    /**
     * Color.equals compares all four RGBA components, so only exact matches of the three primary
     * colors are mapped; any other color comes back unchanged.
     */
    public Color getSecondaryColor(Color color) {
        if (color.equals(AXIAL))
            return SECONDARY_AXIAL;
        if (color.equals(PANORAMA))
            return SECONDARY_PANORAMA;
        if (color.equals(SAGITTAL))
            return SECONDARY_SAGITTAL;
        return color;
    }

    /**
     * Reverse of getSecondaryColor for the three translucent variants.
     */
    public Color getPrimaryColor(Color color) {
        if (color.equals(SECONDARY_AXIAL))
            return AXIAL;
        if (color.equals(SECONDARY_PANORAMA))
            return PANORAMA;
        if (color.equals(SECONDARY_SAGITTAL))
            return SAGITTAL;
        return color;
    }

    /**
     * One shared formatter with two fixed decimals, so 1.5 prints as "1.50"; DecimalFormat is not
     * synchronized, so concurrent painting threads share its state.
     */
    protected static DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

    /**
     * Draws a black copy one pixel down-right and the white text over it as a shadow; the font is
     * put back, but the graphics color is left white.
     */
    public static void paintScaleText(Graphics g, double scale, int x, int y) {
        String str = ResImg3D.L_SCALE + " " + m_ValueFormat.format(scale);
        Font f = g.getFont();
        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y);
        g.setFont(f);
    }

    public static void paintHUText(Graphics g, int hu, int x, int y) {
        String str = ResImg3D.L_HU + " " + hu;
        Font f = g.getFont();
        // Bold 12 point is used only for this string; the original font is restored afterwards,
        // the color is left white.
        g.setFont(f.deriveFont(Font.BOLD, 12.f));
        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y);
        g.setFont(f);
    }

    /**
     * Draws the string over a 40% opaque rounded box in color c, then restores the font, composite
     * and color. g must be a Graphics2D, since it is cast for the composite.
     */
    public static void paintOrdinalText(Graphics g, String str, int x, int y,
                                        Color c) {
        Color oldc = g.getColor();
        Font f = g.getFont();
        g.setFont(f.deriveFont(Font.BOLD));
        // The font's point size stands in for the text height when sizing the box.
        int fh = g.getFont().getSize();
        int strw = g.getFontMetrics().stringWidth(str);
        g.setColor(c);
        Composite org = ((Graphics2D) g).getComposite();
        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 0.4f));
        // The box reaches two pixels past each side of the text and from just above fh down to one
        // pixel below the baseline.
        g.fillRoundRect(x - 2, y - fh + 1, strw + 4, fh + 1, 8, 8);
        ((Graphics2D) g).setComposite(org);

        int yoff = 0; //larger fonts are shifted up by 2 pixels
        if (fh > 12)
            yoff = 2;

        g.setColor(Color.BLACK);
        g.drawString(str, x + 1, y + 1 - yoff);
        g.setColor(Color.WHITE);
        g.drawString(str, x, y - yoff);
        g.setFont(f);
        g.setColor(oldc);
    }

    public CView3d getView(AbstractUI container) {
        return m_Orientation.getView(container);
    }

    /**
     * Only the base vectors and center are read from the view; each setter rebuilds the matrix
     * only if its value differs from the current one. Slices and level, window and gamma are not
     * applied.
     */
    public void setView(CView3d cview) { //TODO: what to do with level/window values??
        View3d view = cview.getView3d();
        m_Orientation.setRotation(
                new Vector3d(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ()),
                new Vector3d(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ()),
                new Vector3d(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ()));
        m_Orientation.setTranslation(
                new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ()));
    }

    /**
     * Order is width, height, depth: DIR_X in a 100 x 80 x 60 cube gives [80, 60, 100].
     */
    public int[] getDimensions(Object dir) {
        int[] dims = new int[3];
        dims[0] = getSize(getWidthDir(dir));
        dims[1] = getSize(getHeightDir(dir));
        dims[2] = getSize(dir);
        return dims;
    }

    /**
     * For slices.
     */
    public Vec3[] getPlane(Object dir, int slice) {
        // Same corner arithmetic as getPlaneInWorldTfx, but the result stays in cube coordinates
        // with no z mirror: corner, unit width, unit height and unit depth. The vectors are new
        // Vec3 objects, so editing them does not touch the orientation.
        Vec3[] plane = new Vec3[4];
        int w = getSize(getWidthDir(dir));
        int h = getSize(getHeightDir(dir));
        int d = getSize(dir);
        Vector3d uwv = getWidthVec(dir);
        Vector3d uhv = getHeightVec(dir);
        Vector3d udv = getBaseVec(dir);
        Vec3 uw = new Vec3(uwv.x, uwv.y, uwv.z);
        Vec3 uh = new Vec3(uhv.x, uhv.y, uhv.z);
        Vec3 ud = new Vec3(udv.x, udv.y, udv.z);
        Vec3 uc = new Vec3(getCenter(dir)); //dir not actually used
        uc = uc.add(uw.scale(w * (-0.5))).add(uh.scale(h * (-0.5))).add(ud.scale(d * (-0.5)));
        uc = uc.add(ud.scale(slice));
        plane[0] = uc;
        plane[1] = uw;
        plane[2] = uh;
        plane[3] = ud;
        return plane;
    }

    /**
     * For implants.
     */
    public Vec3[] getPlane(Vec3[] pntVec, int rangeMin, int width, boolean rotate,
                           boolean mirror) {
        return m_Orientation.getPlane(pntVec, rangeMin, width, rotate, mirror);
    }

    /**
     * Inner, non-static class: it reads the outer cube sizes, cross position and cross-rotation
     * flag. Its matrix is derived from the base vectors and center, so every change to them ends
     * with updateMatrix.
     */
    public class Orientation {

        //user rotatable matrix (does not involve rotations as cursor rotation)
        //the origin is: BaseVectors: 1,0,0; 0,1,0; 0,0,1
        protected RotationMatrix m_RotMatrix;
        /**
         * Rotations change these vectors in place, while setRotation and
         * setOrientation(CubeOrientation) replace them with the caller's own objects; only the
         * four-vector setOrientation copies.
         */
        public Vector3d m_BaseX = new Vector3d(1, 0, 0);
        public Vector3d m_BaseY = new Vector3d(0, 1, 0);
        public Vector3d m_BaseZ = new Vector3d(0, 0, 1);
        public Vector3d m_Center = new Vector3d(0, 0, 0);

        public Orientation() {
            m_RotMatrix = new RotationMatrix();
        }

        /**
         * Fresh vectors are created, so references handed out earlier no longer track the
         * orientation. With a cube present both the center and the cross go to the cube middle,
         * e.g. (256, 256, 150) for 512 x 512 x 300.
         */
        public void resetView() {
            m_BaseX = new Vector3d(1, 0, 0);
            m_BaseY = new Vector3d(0, 1, 0);
            m_BaseZ = new Vector3d(0, 0, 1);
            m_Center = new Vector3d(0, 0, 0);
            if (m_VoxelCube != null) {
                double sizex = m_VoxelCube.getSizeX();
                double sizey = m_VoxelCube.getSizeY();
                double sizez = m_VoxelCube.getSizeZ();
                m_Center.set(sizex / 2, sizey / 2, sizez / 2);
                m_CrossPosition.set(sizex / 2, sizey / 2, sizez / 2);
            }
            updateMatrix();
        }

        /**
         * Unlike resetView, this keeps the base vectors and the cross. The comparison is exact per
         * component, and true is returned only when the center actually moved.
         */
        public boolean resetViewCenter() {
            boolean changed = false;
            if (m_VoxelCube != null) {
                double sizex = m_VoxelCube.getSizeX();
                double sizey = m_VoxelCube.getSizeY();
                double sizez = m_VoxelCube.getSizeZ();
                Vector3d c = new Vector3d(sizex / 2, sizey / 2, sizez / 2);
                if (!m_Center.equals(c)) {
                    changed = true;
                    m_Center = c;
                    updateMatrix();
                }
            }
            return changed;
        }

        public Vector3d getCenter() {
            return m_Center;
        }

        /**
         * Returns the live base vector, not a copy.
         */
        public Vector3d getBaseVec(Object dir) {
            if (dir == DIR_X)
                return m_BaseX;
            else if (dir == DIR_Y)
                return m_BaseY;
            else if (dir == DIR_Z)
                return m_BaseZ;
            throw new IllegalArgumentException();
        }

        public Vector3d getWidthVec(Object dir) {
            if (dir == DIR_X)
                return m_BaseY;
            else if (dir == DIR_Y)
                return m_BaseX;
            else if (dir == DIR_Z)
                return m_BaseX;
            throw new IllegalArgumentException();
        }

        public Vector3d getHeightVec(Object dir) {
            if (dir == DIR_X)
                return m_BaseZ;
            else if (dir == DIR_Y)
                return m_BaseZ;
            else if (dir == DIR_Z)
                return m_BaseY;
            throw new IllegalArgumentException();
        }

        /**
         * The axis is the current base vector of dir; the rotation matrix is built before the
         * bases are turned, so all three are rotated by the same matrix and the axis vector itself
         * stays put. In cross mode the cross is first mapped through the matrix of the previous
         * state, then the center turns around it: with pivot (0,0,0) and center (10,0,0), 90°
         * about z gives (0,10,0).
         */
        public void rotate(Object dir, double da) {
            Vector3d axis = getBaseVec(dir);
            AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
            Matrix4d newMat = new Matrix4d();
            newMat.setIdentity();
            newMat.setRotation(rotation);
            Matrix3d rmat = new Matrix3d();
            newMat.getRotationScale(rmat);
            rmat.transform(m_BaseX);
            rmat.transform(m_BaseY);
            rmat.transform(m_BaseZ);
            if (m_RotateAroundCrossMode) {
                Point3d rotCross = new Point3d(m_CrossPosition);
                // This uses the matrix from before this rotation, as updateMatrix runs only at the
                // end of the method.
                rotCross = m_RotMatrix.rotatePnt(rotCross);
                m_Center.sub(rotCross);
                rmat.transform(m_Center);
                m_Center.add(rotCross);
            }
            updateMatrix();
        }

        /**
         * The center moves opposite to the offsets: for an identity DIR_Z slice, tx 5 and ty -2
         * add (-5, 2, 0).
         */
        public void translate(Object d, double tx, double ty) {
            Object dx = getWidthDir(d);
            Object dy = getHeightDir(d);
            Vector3d tmp = new Vector3d(getBaseVec(dx));
            tmp.scale(-tx);
            m_Center.add(tmp);
            tmp = new Vector3d(getBaseVec(dy));
            tmp.scale(-ty);
            m_Center.add(tmp);
            updateMatrix();
        }

        /**
         * Same procedure as the direction-based rotate, but about a caller-given axis.
         */
        public void rotate(Vec3 axis, double da) {
            AxisAngle4d rotation = new AxisAngle4d(axis.x, axis.y, axis.z, da);
            Matrix4d newMat = new Matrix4d();
            newMat.setIdentity();
            newMat.setRotation(rotation);
            Matrix3d rmat = new Matrix3d();
            newMat.getRotationScale(rmat);
            rmat.transform(m_BaseX);
            rmat.transform(m_BaseY);
            rmat.transform(m_BaseZ);
            if (m_RotateAroundCrossMode) {
                Point3d rotCross = new Point3d(m_CrossPosition);
                rotCross = m_RotMatrix.rotatePnt(rotCross);
                m_Center.sub(rotCross);
                rmat.transform(m_Center);
                m_Center.add(rotCross);
            }
            updateMatrix();
        }

        /**
         * Moves the center by -tx along widthBase and -ty along heightBase; the vectors are used
         * at whatever length they have.
         */
        public void translate(Vec3 widthBase, Vec3 heightBase, double tx, double ty) {
            Vec3 tmp = widthBase.scale(-tx);
            m_Center.add(new Vector3d(tmp.x, tmp.y, tmp.z));
            tmp = heightBase.scale(-ty);
            m_Center.add(new Vector3d(tmp.x, tmp.y, tmp.z));
            updateMatrix();
        }

        /**
         * The matrix is rebuilt only if at least one base vector differs; the given vectors are
         * stored directly, so later edits by the caller change the orientation.
         */
        public void setRotation(Vector3d baseVecX, Vector3d baseVecY, Vector3d baseVecZ) {
            if (!((m_BaseX.equals(baseVecX)) && (m_BaseY.equals(baseVecY)) && (m_BaseZ.equals(
                    baseVecZ)))) {
                m_BaseX = baseVecX;
                m_BaseY = baseVecY;
                m_BaseZ = baseVecZ;
                updateMatrix();
            }
        }

        /**
         * Stores the caller's vector itself, with the same sharing as setRotation.
         */
        public void setTranslation(Vector3d centerVec) {
            if (!(m_Center.equals(centerVec))) {
                m_Center = centerVec;
                updateMatrix();
            }
        }

        /**
         * Takes the other orientation's live vectors, so afterwards both share the same objects
         * and an in-place rotation of one changes the other's vectors without rebuilding its
         * matrix.
         */
        public void setOrientation(CubeOrientation orient) {
            m_BaseX = orient.getBaseVec(DIR_X);
            m_BaseY = orient.getBaseVec(DIR_Y);
            m_BaseZ = orient.getBaseVec(DIR_Z);
            m_Center = orient.getCenter();
            updateMatrix();
        }

        /**
         * Copies all four vectors; returns false and leaves the matrix alone when every one
         * already matches exactly.
         */
        public boolean setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ,
                                      Vector3d center) {
            if (m_BaseX.equals(baseX) && m_BaseY.equals(baseY) && m_BaseZ.equals(baseZ) &&
                            m_Center.equals(center))
                return false;
            m_BaseX = new Vector3d(baseX);
            m_BaseY = new Vector3d(baseY);
            m_BaseZ = new Vector3d(baseZ);
            m_Center = new Vector3d(center);
            updateMatrix();
            return true;
        }

        /**
         * A new RotationMatrix is created around the cube middle (301 / 2.0 gives 150.5) each
         * time, so matrices obtained earlier from getRotationMatrix keep the old state. The center
         * is passed as a copy.
         */
        protected void updateMatrix() {
            m_RotMatrix = new RotationMatrix(new Vector3d(m_VoxelCube.getSizeX() / 2.0,
                    m_VoxelCube.getSizeY() / 2.0, m_VoxelCube.getSizeZ() / 2.0));
            m_RotMatrix.setRotation(
                    m_BaseX, m_BaseY, m_BaseZ, new Vector3d(m_Center.x, m_Center.y, m_Center.z));
        }

        public RotationMatrix getRotationMatrix() {
            return m_RotMatrix;
        }

        public boolean rotationSet() {
            return m_RotMatrix.rotationSet();
        }

        public boolean onlyTranslated() {
            return m_RotMatrix.onlyTranslated();
        }

        /**
         * Offset of the center from the cube middle along the slice's width axis, negated. Sizes
         * are halved in integer arithmetic, so 301 gives 150. Example: DIR_Z, size X 100, center x
         * 60: xoff = 50 - 60 = -10, result 10.
         */
        public double getCropOffsetX(Object dir) {
            double xoff = 0;
            if (dir == DIR_X) {
                xoff = m_VoxelCube.getSizeY() / 2 - m_Center.y;
            } else if (dir == DIR_Y) {
                xoff = m_VoxelCube.getSizeX() / 2 - m_Center.x;
            } else if (dir == DIR_Z) {
                xoff = m_VoxelCube.getSizeX() / 2 - m_Center.x;
            }
            return -xoff;
        }

        /**
         * Same as getCropOffsetX along the height axis: z for DIR_X and DIR_Y, y for DIR_Z.
         */
        public double getCropOffsetY(Object dir) {
            double yoff = 0;
            if (dir == DIR_X) {
                yoff = m_VoxelCube.getSizeZ() / 2 - m_Center.z;
            } else if (dir == DIR_Y) {
                yoff = m_VoxelCube.getSizeZ() / 2 - m_Center.z;
            } else if (dir == DIR_Z) {
                yoff = m_VoxelCube.getSizeY() / 2 - m_Center.y;
            }
            return -yoff;
        }

        public String toString() {
            return "base vectors:\n" + m_BaseX + "\n" + m_BaseY + "\n" + m_BaseZ +
                           "\n" +
                           "center:\n" + m_Center;
        }

        /**
         * Level, window and gamma come from the cube. Slice numbers are filled in only when a
         * container is given; otherwise they keep View3d's defaults.
         */
        public CView3d getView(AbstractUI container) {
            View3d view = new View3d();
            view.setViewLevel(m_VoxelCube.getLevelValue());
            view.setViewWindow(m_VoxelCube.getWindowValue());
            view.setViewGamma(m_VoxelCube.getGammaValue());
            //gamma near zero falls back to 1.0
            if (view.getViewGamma() <= 0.01)
                view.setViewGamma(1.0);

            if (container != null) {
                view.setSliceX(container.getSlice(DIR_X));
                view.setSliceY(container.getSlice(DIR_Y));
                view.setSliceZ(container.getSlice(DIR_Z));
            }

            view.setCenterX(m_Center.x);
            view.setCenterY(m_Center.y);
            view.setCenterZ(m_Center.z);

            // Stored row by base vector, matching the order setView reads them back.
            view.setBaseXX(m_BaseX.x);
            view.setBaseXY(m_BaseX.y);
            view.setBaseXZ(m_BaseX.z);
            view.setBaseYX(m_BaseY.x);
            view.setBaseYY(m_BaseY.y);
            view.setBaseYZ(m_BaseY.z);
            view.setBaseZX(m_BaseZ.x);
            view.setBaseZY(m_BaseZ.y);
            view.setBaseZZ(m_BaseZ.z);

            CView3d cview = new CView3d(view);
            return cview;
        }

        /**
         * pntVec[0] is the corner, [1] a point along the width and [2] a point along the height;
         * rotate maps them through the current matrix first, and mirror reverses the width
         * direction. Example: (0,0,0), (2,0,0), (0,3,0), width 10, rangeMin -4 give corner
         * (-5,-4,0), uw (1,0,0), uh (0,1,0), ud (0,0,1); mirrored, corner (5,-4,0) and ud
         * (0,0,-1).
         */
        public Vec3[] getPlane(Vec3[] pntVec, int rangeMin, int width, boolean rotate,
                               boolean mirror) {
            Vec3[] plane = new Vec3[4];
            Vec3[] pv = pntVec.clone();
            if (rotate) {
                pv = m_RotMatrix.rotateVecPoint(pntVec);
            }
            Vec3 corner = pv[0];
            Vec3 uw = pv[1];
            if (mirror) {
                uw = corner.sub(uw);
            } else {
                uw = uw.sub(corner);
            }
            // Both in-plane vectors are normalized, so the two input points must differ from the
            // corner.
            uw = uw.scale(1 / uw.len());
            Vec3 uh = pv[2];
            uh = uh.sub(corner);
            uh = uh.scale(1 / uh.len());
            // Centers the plane's width on the corner point and starts its height at rangeMin
            // along uh.
            corner = corner.add(uw.scale(-0.5 * width));
            corner = corner.add(uh.scale(rangeMin));
            //normal of the plane: uw x uh
            double nx = uw.y * uh.z - uw.z * uh.y;
            double ny = uw.z * uh.x - uw.x * uh.z;
            double nz = uw.x * uh.y - uw.y * uh.x;
            Vec3 ud = new Vec3(nx, ny, nz);
            ud = ud.scale(1 / ud.len());
            plane[0] = corner;
            plane[1] = uw;
            plane[2] = uh;
            plane[3] = ud;
            return plane;
        }

        /**
         * Returns the rotation described by the base vectors (as columns) as a 3x3 matrix.
         */
        public Matrix3d getRotationInWorldTfx() {
            Vector3d zvec = new Vector3d();
            zvec.cross(m_BaseX, m_BaseY); //TODO: is this correct??
            Matrix3d tfx = new Matrix3d();
            tfx.setIdentity();
            // Columns are the three base vectors as stored, so the identity orientation gives the
            // identity matrix.
            tfx.m00 = m_BaseX.x;
            tfx.m10 = m_BaseX.y;
            tfx.m20 = m_BaseX.z;
            tfx.m01 = m_BaseY.x;
            tfx.m11 = m_BaseY.y;
            tfx.m21 = m_BaseY.z;
            tfx.m02 = m_BaseZ.x;
            tfx.m12 = m_BaseZ.y;
            tfx.m22 = m_BaseZ.z;
            return tfx;
        }

        /**
         * Returns the rotation described by the base vectors (as columns) as a 4x4 matrix.
         */
        public Matrix4d getRotationInWorldTfx4x4() {
            Vector3d zvec = new Vector3d();
            zvec.cross(m_BaseX, m_BaseY); //TODO: is this correct??
            Matrix4d tfx = new Matrix4d();
            // The translation column stays zero from setIdentity; the center is not part of this
            // matrix.
            tfx.setIdentity();
            tfx.m00 = m_BaseX.x;
            tfx.m10 = m_BaseX.y;
            tfx.m20 = m_BaseX.z;
            tfx.m01 = m_BaseY.x;
            tfx.m11 = m_BaseY.y;
            tfx.m21 = m_BaseY.z;
            tfx.m02 = m_BaseZ.x;
            tfx.m12 = m_BaseZ.y;
            tfx.m22 = m_BaseZ.z;
            return tfx;
        }
    }

}
