package torrotor.renderer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.uikit.RenderInit;

import torrotor.module.ImageController;

public class RayTracingPanel2 extends JPanel {

    private Timer m_Timer;
    private Vector4d m_COI;

    private double m_ImgPlaneWidth = 110;
    private double m_ImgPlaneHeight = 110;

    private double m_Cutter = 0.0;

    public boolean m_NeedToDrawSurface = true;
    public boolean m_NeedToTrace = true;
    boolean m_NeedToUpdateJava3D = true;
    public boolean m_DoPreview = true;
    int m_LightMode = 0;
    private double m_MaxRealSize;
    private int m_BufImgWidth;
    private int m_BufImgHeight;
    protected volatile double[] m_HitBuffer;
    private volatile double m_Tilt = 0;
    private volatile double m_Pan = -Math.PI / 2;
    private volatile double m_CameraRoll = 0;

    private double m_LightPan;
    private double m_LightTilt;

    private double m_XLimit;
    private double m_YLimit;
    private double m_ZLimit;
    public boolean m_FastRendering = false;
    private int trueWidth;
    private int trueHeight;

    private J3DPanelRT m_J3DPanel;
    private ImageController m_Controller;
    private CubeRenderer m_CubeRenderer;

    public boolean m_UseJ3DRendering = true; // or software Ray Tracing!!

    private double m_MinCut;
    private double m_MaxCut;

    private boolean m_Wheeled = false;
    private boolean m_AllowControlling = true;
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

    private class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

        private final Point m_Anchor = new Point(-1, -1);
        private boolean m_Dragged = false;
        private boolean m_Controlled = false;
        private boolean m_IsInMoveMode = true;

        @Override
        public void mousePressed(MouseEvent me) {

            if (!RayTracingPanel2.this.m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }
            // Picking runs only in Java3D mode. The software path returned above after just
            // recording the anchor.
            if (RayTracingPanel2.this.m_AllowControlling && RayTracingPanel2.this.m_CubeRenderer != null) {
                ControlledShape3D.setAdjustmentDone(false);
                Vector<ControlledShape3D> controlledShapes = RayTracingPanel2.this.m_CubeRenderer.getControlledShapes();
                // The ray is built from the offscreen canvas, and its origin and direction are
                // extracted for the intersection tests below.
                PickRay pickRay = RayTracingPanel2.this.createPickRay(RenderInit.offScreenCanvas3D, me.getX(), me.getY());
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                double[] dist = new double[1];
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0.0;
                ControlledShape3D closestGroup = null;
                boolean hitControl = false;
                // In swing mode only implants that report themselves selectable can become the
                // closest pick. `pass` is reset after each candidate so that one shape's result
                // does not carry over to the next.
                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                    boolean pass = false;
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (m_IsInMoveMode) {
                            if (controlledShapes.get(i).isSelected()) {
                                m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray);
                                if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                    controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                    hitControl = true;
                                }
                            }
                        }
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0.0) {
                            if (curDist < dMinDist) {
                                if (controlledShapes.get(i).getName().startsWith("Implant")) {
                                    if (((ControlledImplant3D) controlledShapes.get(i)).isSelectable()) {
                                        pass = true;
                                    }
                                }
                                if (pass) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                                pass = false;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        if (m_IsInMoveMode) {
                            if (controlledShapes.get(i).isSelected()) {
                                ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                // A hit axis sets dMinDist to the axis distance. A bounding box
                                // must then be nearer than the axis to replace the pick.
                                if (dist[0] >= 0.0) {
                                    dMinDist = dist[0];
                                    hitControl = true;
                                }

                                // The drag direction is overwritten by every selected shape, so
                                // the last selected shape in the list decides it.
                                m_AxisDragDirection = axis;
                            }
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0.0) {
                                if (curDist < dMinDist) {

                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                        } else {

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0.0) {
                                if (curDist < dMinDist) {
                                    dMinDist = curDist;
                                    closestGroup = controlledShapes.get(i);
                                }
                            }
                        }
                    }
                }
                // Selection only changes when no control handle was hit. Otherwise, clicking a
                // handle on the current selection could switch to a different shape behind it.
                if ((closestGroup != null) && !hitControl) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                    closestGroup.setSelected(true);
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        RayTracingPanel2.this.m_CubeRenderer.showSwingControl();
                    } else {
                        RayTracingPanel2.this.m_CubeRenderer.showAxisControl();
                    }

                } else if (!m_IsInMoveMode && closestGroup == null) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;
        }

        @Override
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;

        }

        @Override
        public void mouseReleased(MouseEvent me) {

            // Slices of selected implants are refreshed once, on release after a shape drag,
            // rather than on every drag event.
            if (RayTracingPanel2.this.m_AllowControlling && RayTracingPanel2.this.m_CubeRenderer != null && m_Controlled) {
                Vector<ControlledShape3D> controlledShapes = RayTracingPanel2.this.m_CubeRenderer.getControlledShapes();
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if (controlledShapes.get(i).isSelected()) {
                        if (controlledShapes.get(i) instanceof ControlledImplant3D) {
                            ((ControlledImplant3D) controlledShapes.get(i)).updateSlices();
                        }
                    }
                }
                m_Controlled = false;
            }
            ControlledShape3D.setAdjustmentDone(true);

            // A release ending a Shift+Ctrl shape drag skips the retrace logic. The drag already
            // requested only a Java3D update.
            if (me.isShiftDown() && me.isControlDown()) {
                return;
            }
            waitThreadsToFinish();
            if (m_LightMode != 2)
            {
                if (m_DoPreview) {
                    // A retrace is needed only if the view changed by a drag or the wheel. A
                    // simple click just refreshes Java3D at full quality.
                    if (m_Dragged || m_Wheeled) {
                        m_NeedToTrace = true;
                        m_Wheeled = false;
                    } else {
                        m_NeedToTrace = false;
                    }
                    m_NeedToUpdateJava3D = true;
                    m_FastRendering = false;
                }

            } else {
                m_NeedToTrace = false;
                return;
            }

            if (!m_Dragged) {
                if (SwingUtilities.isRightMouseButton(me))//check if rt mouse button is pushed
                {
                    // Return before dividing by a zero panel size. This covers the case where the
                    // true size has not yet been set.
                    if (trueWidth == 0 || trueHeight == 0) {
                        return;
                    }
                    // Anchor coordinates are in panel pixels, while the hit buffer has its own
                    // resolution. For a 400-pixel-wide buffer shown in an 800-pixel panel, scaleX
                    // = 0.5, and panel x 301 maps to (int)(150.5+0.5) = 151.
                    double scaleX = (double) (m_BufImgWidth) / trueWidth;
                    double scaleY = (double) (m_BufImgHeight) / trueHeight;

                    int x = (int) (scaleX * m_Anchor.x + 0.5);
                    int y = (int) (scaleY * m_Anchor.y + 0.5);
                    if (x < 0 || x >= m_BufImgWidth) {
                        return;
                    }
                    if (y < 0 || y >= m_BufImgHeight) {
                        return;
                    }

                    // Each hit-buffer pixel holds three doubles. Slot +1 is read first as the NaN
                    // marker for "no surface hit". For a 4-pixel-wide buffer, pixel (x=2, y=1)
                    // starts at 3*(1*4+2) = 18, so the test reads index 19.
                    int offs = 3 * ((y * m_BufImgWidth) + x) + 1;
                    if (offs >= 0 && offs < m_HitBuffer.length) {
                        double z = m_HitBuffer[offs];
                        // A NaN means the click missed the volume. Only shift+right-click then
                        // resets the centre of interest to the origin. A plain click leaves it
                        // unchanged but still requests a retrace.
                        if (Double.isNaN(z)) {
                            if (me.isShiftDown()) {
                                m_COI.x = 0.0;
                                m_COI.y = 0.0;
                                m_COI.z = 0.0;
                            }

                        } else {
                            // The stored triple is remapped as slot 2 to x, slot 0 to y and slot 1
                            // to z. Each axis is shifted by its limit, so the centre of interest
                            // is expressed in limit-relative coordinates.
                            m_COI.x = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 2] - m_XLimit;
                            m_COI.y = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 0] - m_YLimit;
                            m_COI.z = m_HitBuffer[3 * ((y * m_BufImgWidth) + x) + 1] - m_ZLimit;
                        }
                        m_NeedToTrace = true;
                    }
                }
            }
            if (m_DoPreview) {
                repaint(); // see you in paint method
            }

        }

        @Override
        public void mouseDragged(MouseEvent me) {
            // Shift+Ctrl dragging manipulates the selected controlled shapes instead of the
            // camera. Tracing and surface drawing are turned off, so only the Java3D view is
            // refreshed during the drag.
            if (RayTracingPanel2.this.m_CubeRenderer != null && me.isShiftDown() && me.isControlDown()) {
                // If a wheel event happened during a shape drag, this event only requests a full
                // refresh, re-anchors and clears the flag. It does not move any shape.
                if (m_Wheeled) {
                    m_FastRendering = false;
                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = true;
                    m_Timer.stop();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                    m_Wheeled = false;
                    return;
                }

                waitThreadsToFinish();
                m_Timer.stop();
                m_NeedToTrace = false;
                m_NeedToDrawSurface = false;
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;

                if (RayTracingPanel2.this.m_AllowControlling) {
                    m_Controlled = true;
                    Vector<ControlledShape3D> controlledShapes = RayTracingPanel2.this.m_CubeRenderer.getControlledShapes();
                    int dx = m_Anchor.x - me.getX();
                    // The y delta is negated, so dragging the mouse down gives a negative dy.
                    // Panel y grows downward.
                    int dy = -1 * (m_Anchor.y - me.getY());
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        for (int i = 0; i < controlledShapes.size(); i++) {
                            if (controlledShapes.get(i) != null) {
                                if (controlledShapes.get(i).isSelected()) {
                                    // The control point picked in mousePressed decides the action.
                                    // A bottom or top control point rotates using absolute mouse
                                    // coordinates. The bounding box translates by the relative
                                    // delta.
                                    if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {

                                        controlledShapes.get(i).rotateBottomControlPoint(me.getX(), me.getY());
                                    } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                        controlledShapes.get(i).rotateTopControlPoint(me.getX(), me.getY());
                                    } else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                        controlledShapes.get(i).translateCP(dx, dy);
                                    }

                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < controlledShapes.size(); i++) {
                            if (controlledShapes.get(i) != null) {
                                if (controlledShapes.get(i).isSelected()) {
                                    if (SwingUtilities.isLeftMouseButton(me)) {//translation

                                        controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                                    } else {//rotate
                                        controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                                    }
                                }
                            }
                        }
                    }
                }
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                repaint();
                return;
            }

            if (SwingUtilities.isLeftMouseButton(me) == false && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
                //Rotation
                waitThreadsToFinish();
                m_Timer.stop();
                // The casts to short keep the delta in 16-bit range. The factor 0.22 is degrees
                // per pixel, converted to radians on the next line. A 10-pixel drag rolls by 2.2
                // degrees.
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                m_CameraRoll -= Ux * (Math.PI / 180.0);

                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
            }
            m_Dragged = true;

            // Light mode 2 means a left drag steers the light direction instead of the camera.
            // Other buttons are ignored, and the image is redrawn without retracing.
            if (m_LightMode == 2) {
                m_NeedToTrace = false;
                m_NeedToDrawSurface = true;
                if (SwingUtilities.isLeftMouseButton(me) == false || SwingUtilities.isRightMouseButton(me)) {
                    return;
                }

                m_Timer.stop();
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                double Uy = (short) (m_Anchor.y - me.getY()) * 0.22;
                m_LightPan -= Ux * (Math.PI / 180.0);
                m_LightTilt += Uy * (Math.PI / 180.0);

                repaint(); // draw image_panel without recalculating
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                return;

            }

            m_NeedToTrace = true; // do update image_panel
            // A right drag without left, or a shift+left drag, moves the cutting plane. It moves
            // 0.1 units per pixel of vertical movement.
            if ((SwingUtilities.isLeftMouseButton(me) == false && SwingUtilities.isRightMouseButton(me)) || (SwingUtilities.isLeftMouseButton(me) && me.isShiftDown())) {
                if (m_LightMode != 2) {
                    m_NeedToTrace = true;
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    waitThreadsToFinish();
                    m_Timer.stop();
                    m_Cutter += 0.1 * (me.getY() - m_Anchor.y);

                    // The names are inverted relative to the comparisons. m_MinCut acts as the
                    // upper bound and m_MaxCut as the lower bound. Swapping the tests would let
                    // the cutter leave its range.
                    if (m_Cutter > m_MinCut) {
                        m_Cutter = m_MinCut;
                    }
                    if (m_Cutter < m_MaxCut) {
                        m_Cutter = m_MaxCut;
                    }

                    if (m_UseJ3DRendering && m_J3DPanel != null) {
                        //Clipping for J3D
                        if (m_Cutter >= -1.0) {
                            m_J3DPanel.setFrontClipDistance((1.0));
                        } else {
                            m_J3DPanel.setFrontClipDistance((-m_Cutter - 0.1));
                        }

                    }
                    if (m_Controller != null) {
                        m_Controller.setRendCut(m_Cutter);
                    }
                    repaint();

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            }

            // Middle drag, alt+left drag or a left+right chord translates the centre of interest
            // in the screen plane.
            if ((SwingUtilities.isMiddleMouseButton(me) || (SwingUtilities.isLeftMouseButton(me) && me.isAltDown()) || (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)))) {
                waitThreadsToFinish();
                m_Timer.stop();
                // Pan speed scales with the image plane width, so moving at high zoom shifts less.
                // For a width of 110, scale = 0.33, so a 10-pixel drag moves 3.3 units.
                double scale = 0.3 * (m_ImgPlaneWidth / 100.0);
                double Tx = m_Anchor.x - me.getX();
                double Ty = m_Anchor.y - me.getY();
                Tx *= scale;
                Ty *= scale;

                // The matrix holds the centre of interest as translation, multiplied by the pan
                // (Z) and tilt (Y) rotations. Only its rotation columns 1 and 2 are used below, as
                // the screen's horizontal and vertical axes in world space.
                Matrix4d worldToCOI = new Matrix4d();
                worldToCOI.setIdentity();
                worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);
                worldToCOI.mul(MatrixOp.rotateZ(m_Pan, null));
                worldToCOI.mul(MatrixOp.rotateY(m_Tilt, null));

                m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
                m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
                m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;

                if (m_DoPreview) {
                    m_FastRendering = true;
                }

                if (m_Controller != null) {

                    Vector3d translation = m_Controller.getRendTranslation();
                    // The renderer translation is the negated centre of interest, normalised by
                    // m_MaxRealSize.
                    translation.x = -m_COI.x / m_MaxRealSize;
                    translation.y = -m_COI.y / m_MaxRealSize;
                    translation.z = -m_COI.z / m_MaxRealSize;
                    m_Controller.setRendTranslation(translation);

                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();

            }

            // A plain left drag without Ctrl rotates the camera. Horizontal movement pans and
            // vertical movement tilts, both at 0.22 degrees per pixel.
            if (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) == false && ((!me.isControlDown()))) {
                waitThreadsToFinish();
                m_Timer.stop();
                double Ux = (short) (m_Anchor.x - me.getX()) * 0.22;
                double Uy = (short) (m_Anchor.y - me.getY()) * 0.22;
                m_Pan += Ux * (Math.PI / 180.0);
                m_Tilt -= Uy * (Math.PI / 180.0);
                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                if (m_Controller != null) {

                    m_Controller.setRendRotation(m_Pan);
                    m_Controller.setRendTilt(m_Tilt);

                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();

            }

        }

        @Override
        public void mouseMoved(MouseEvent me) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            if (m_LightMode == 2) {
                return;
            }

            m_Wheeled = true;

            waitThreadsToFinish();

            final int clicks = mwe.getWheelRotation();

            m_Timer.stop();
            if (m_DoPreview) {
                m_FastRendering = true;
            }
            m_NeedToTrace = true;

            if (clicks < 0) {
                // Zoom-in stops once the width reaches 5 or below, so the plane cannot reach zero
                // or go negative. Zoom-out has no upper limit. Only the sign of the wheel rotation
                // matters, so each event changes the size by exactly 4.
                if (m_ImgPlaneWidth > 5) {
                    m_ImgPlaneWidth -= 4.0;
                    m_ImgPlaneHeight -= 4.0;
                }
            } else if (clicks > 0) {
                m_ImgPlaneWidth += 4.0;
                m_ImgPlaneHeight += 4.0;
            }
            if (m_Controller != null) {
                final double zoom = getZoom();

                m_Controller.setRendScale(zoom);

            }

            repaint();

            // The timer is restarted after each wheel step. It presumably fires a full-quality
            // render once scrolling pauses, but its action is set elsewhere.
            m_Timer.restart();

        }

    }
}
