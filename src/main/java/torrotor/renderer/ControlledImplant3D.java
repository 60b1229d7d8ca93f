/*
 * Wraps one implant's Java 3D shape as a controllable, selectable object and reports its pose to a
 * PlanController. The constructor hands the shape, geometry transform and model properties to
 * ControlledShape3D and stores the controller and model. Selection toggles pickability and the
 * bounding-box switch, passes the change on to m_Addition and activates the implant in the
 * controller. updateControlLineShape and updateSlices both turn the bottom and top control
 * transforms into points in rendering units. The first feeds ImplantShape; the second flips z
 * against m_MaxZ and feeds the controller together with a control matrix. Both overwrite the
 * shared scratch fields m_P1, m_P2 and the control-point matrices.
 */
package torrotor.renderer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;

public class ControlledImplant3D extends ControlledShape3D {


    private PlanController m_Controller;
    private ImplantModel m_ImplantModel;
    private ImplantShape m_ImplantShape;
    private int m_ID;
    /**
     * Divisor that turns Java 3D translations back into rendering units; 1.0 leaves them
     * unchanged.
     */
    private double m_Java3DScaling = 1.0;
    /**
     * Depth used by updateSlices to flip z as (m_MaxZ - 1) - z.
     */
    private int m_MaxZ;

    /**
     * Group whose local-to-world and own transform together define the rendering frame when not
     * surface rendering.
     */
    private TransformGroup m_TfxGroup;
    /**
     * These three are allocated only when not surface rendering, the only mode that reads them; in
     * surface mode they stay null.
     */
    private Transform3D m_ObjectGroupInWorldTfx;

    private Transform3D m_RenderingInObjectGroupTfx;
    private Transform3D m_RenderingInWorldTfx;
    private Matrix4d m_WorldInRenderingMatrix;
    private Matrix4d m_ControlPointInWorld;
    private Matrix4d m_ControlPointInRendering;

    /**
     * Chooses the frame: surface rendering uses world translations directly with permuted axes,
     * otherwise points go through the inverse of m_TfxGroup's rendering-in-world transform.
     */
    private boolean m_IsSurfaceRendering = true;

    /**
     * Scratch points for the bottom (m_P1) and top (m_P2) control positions, overwritten by each
     * update.
     */
    Point3d m_P1 = new Point3d();
    Point3d m_P2 = new Point3d();

    /**
     * Blocks selecting but not deselecting; starts true for a model that is not selectable.
     */
    private boolean m_Locked = false;

    public ControlledImplant3D(	PlanController controller,
                               ImplantModel implantModel,
                               ImplantShape implantShape,
                               View view,
                               Canvas3D canvas3D,
                               TransformGroup cameraTfg,
                               TransformGroup objectTfg,
                               double java3dScaling,
                               int maxz,
                               TransformGroup tfxGroup,
                               boolean isSurfaceRendering) {
        super(view, canvas3D, cameraTfg, objectTfg, implantShape.getImplantShape3D(), implantShape.getGeometryTfx(), implantModel.getAxisScales(), implantModel.isSurfaceScan(), implantModel.getRealLength_mm());
        m_Controller = controller;
        m_ImplantModel = implantModel;
        m_ImplantShape = implantShape;

        m_ID = implantModel.getId();
        setName("Implant" + m_ID); // the name that RayTracingPanel's pick looks for

        m_Java3DScaling = java3dScaling;
        m_MaxZ = maxz;

        m_TfxGroup = tfxGroup;

        m_IsSurfaceRendering = isSurfaceRendering;
        if (!implantModel.isSurfaceScan())
            super.m_Switch.addChild(implantShape.getLineShape3D());
        m_ControlPointInWorld = new Matrix4d();
        m_ControlPointInRendering = new Matrix4d();

        if (!m_IsSurfaceRendering) {
            m_ObjectGroupInWorldTfx = new Transform3D();
            m_RenderingInObjectGroupTfx = new Transform3D();
            m_RenderingInWorldTfx = new Transform3D();
        }

        m_WorldInRenderingMatrix = new Matrix4d();
        if (!implantModel.isSelectable())
            m_Locked = true;
    }

    public int getImplantID() {
        return m_ID;
    }

    public ImplantModel getImplantModel() {
        return m_ImplantModel;
    }

    public boolean isSelectable() {
        return !m_Locked;
    }

    /**
     * A locked implant ignores selection, while deselection still goes through.
     */
    public void setSelected(boolean selected) {
        if (m_Locked && selected)
            return;
        boolean updateController = true;
        setSelected(selected, updateController);
    }

    public void setLocked(boolean lock) {
        m_Locked = lock;
    }

    /**
     * Selected shapes become unpickable and show their bounding box, and deselection reverses
     * both. The addition is updated with updateController false so only this implant activates the
     * controller; deselection never calls the controller.
     */
    public void setSelected(boolean selected, boolean updateController) {
        if (m_Locked && selected)
            return;
        m_Selected = selected;

        if (selected) {
            m_Shape.setPickable(false);
            m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            m_Shape.setPickable(true);
            m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        refresh();

        if (m_Addition != null)
            ((ControlledImplant3D) m_Addition).setSelected(selected, false);
        if (updateController) {
            if (selected)
                m_Controller.activateObject(m_ID);
        }
    }

    /**
     * Recomputes the control points in rendering units after the base class updates its control
     * transforms, then passes them to ImplantShape as (top, bottom).
     */
    protected void updateControlLineShape() {
        super.updateControlLineShape();
        // World-to-rendering is the inverse of (m_TfxGroup local-to-world times m_TfxGroup's own
        // transform); it must be built before the points, which depend on it.
        if (!m_IsSurfaceRendering) {
            m_TfxGroup.getLocalToVworld(this.m_ObjectGroupInWorldTfx);
            m_TfxGroup.getTransform(this.m_RenderingInObjectGroupTfx);
            m_RenderingInWorldTfx.mul(this.m_ObjectGroupInWorldTfx, this.m_RenderingInObjectGroupTfx);
            m_RenderingInWorldTfx.get(this.m_WorldInRenderingMatrix);
            this.m_WorldInRenderingMatrix.invert();
        }
        this.m_ControlBottomTfx.get(this.m_ControlPointInWorld);
        // Surface mode takes the world translation as it is and remaps axes: world x becomes y, y
        // becomes z, z becomes x. Example: with scaling 0.01 and m03 = 0.5 the point's y is 50.
        if (m_IsSurfaceRendering) {
            this.m_ControlPointInRendering.set(m_ControlPointInWorld);
            m_P1.y = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.z = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.x = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            // Only the translation column (m03, m13, m23) of the product is used, each divided by
            // m_Java3DScaling.
            this.m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, this.m_ControlPointInWorld);
            m_P1.x = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.y = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.z = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        }

        this.m_ControlTopTfx.get(this.m_ControlPointInWorld);
        if (m_IsSurfaceRendering) {
            this.m_ControlPointInRendering.set(m_ControlPointInWorld);
            m_P2.y = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.z = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.x = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            this.m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, this.m_ControlPointInWorld);
            m_P2.x = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.y = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.z = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        }
        m_ImplantShape.updateControlPoints(m_P2, m_P1);
    }


    // passes the current control points and orientation of this implant to the plan controller
    public void updateSlices() {
        // Skipped while the base class refresh flag is on, or while the controller has no
        // activated implant.
        if (super.m_RefreshOn) {
            return;
        }
        if (!m_Controller.implantActivated()) {
            return;
        }
        // The addition is updated first and passes through the same guards.
        if (m_Addition != null)
            ((ControlledImplant3D) m_Addition).updateSlices();

        // Calls the base class update directly, so ImplantShape's control points are not refreshed
        // here, unlike in updateControlLineShape.
        super.updateControlLineShape();

        if (!m_IsSurfaceRendering) {
            m_TfxGroup.getLocalToVworld(this.m_ObjectGroupInWorldTfx);
            m_TfxGroup.getTransform(this.m_RenderingInObjectGroupTfx);
            m_RenderingInWorldTfx.mul(this.m_ObjectGroupInWorldTfx, this.m_RenderingInObjectGroupTfx);
            m_RenderingInWorldTfx.get(this.m_WorldInRenderingMatrix);
            this.m_WorldInRenderingMatrix.invert();
        }
        this.m_ControlBottomTfx.get(this.m_ControlPointInWorld);
        // Same conversion as updateControlLineShape except that z is flipped to (m_MaxZ - 1) - z;
        // e.g. m_MaxZ 200 and z 50 give 149.
        if (m_IsSurfaceRendering) {
            this.m_ControlPointInRendering.set(m_ControlPointInWorld);
            m_P1.y = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.z = (m_MaxZ - 1) - this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.x = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            this.m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, this.m_ControlPointInWorld);
            m_P1.x = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P1.y = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P1.z = (m_MaxZ - 1) - this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        }

        this.m_ControlTopTfx.get(this.m_ControlPointInWorld);
        if (m_IsSurfaceRendering) {
            this.m_ControlPointInRendering.set(m_ControlPointInWorld);
            m_P2.y = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.z = (m_MaxZ - 1) - this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.x = this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        } else {
            this.m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, this.m_ControlPointInWorld);
            m_P2.x = this.m_ControlPointInRendering.m03 / m_Java3DScaling;
            m_P2.y = this.m_ControlPointInRendering.m13 / m_Java3DScaling;
            m_P2.z = (m_MaxZ - 1) - this.m_ControlPointInRendering.m23 / m_Java3DScaling;
        }
        // In surface mode the control matrix is the geometry's world matrix with its rows permuted
        // by the same axis remap as the points (row 0 from row 2, row 1 from row 0, row 2 from row
        // 1), translation included and bottom row identity. Otherwise it is the top control
        // transform in world coordinates, neither converted nor flipped.
        Matrix4d controlMatrix = new Matrix4d();
        if (m_IsSurfaceRendering) {
            controlMatrix.setIdentity();
            controlMatrix.m00 = this.m_GeometryInWorld.m20;
            controlMatrix.m10 = this.m_GeometryInWorld.m00;
            controlMatrix.m20 = this.m_GeometryInWorld.m10;
            controlMatrix.m01 = this.m_GeometryInWorld.m21;
            controlMatrix.m11 = this.m_GeometryInWorld.m01;
            controlMatrix.m21 = this.m_GeometryInWorld.m11;
            controlMatrix.m02 = this.m_GeometryInWorld.m22;
            controlMatrix.m12 = this.m_GeometryInWorld.m02;
            controlMatrix.m22 = this.m_GeometryInWorld.m12;
            controlMatrix.m03 = this.m_GeometryInWorld.m23;
            controlMatrix.m13 = this.m_GeometryInWorld.m03;
            controlMatrix.m23 = this.m_GeometryInWorld.m13;
        } else
            this.m_ControlTopTfx.get(controlMatrix);

        // The controller receives the top point, then the bottom point, then the matrix.
        m_Controller.setImplantCtrlPnts(m_P2, m_P1, controlMatrix);
        Matrix4d impMat = new Matrix4d();
        Matrix3d movMat = new Matrix3d();
        m_ImplantShape.getImplantTfx().get(impMat);
        m_ControlBottomTfx.get(movMat);

    }
}
