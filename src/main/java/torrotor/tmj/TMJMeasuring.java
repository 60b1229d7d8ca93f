package torrotor.tmj;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;

/**
 * The measuring of one TMJ view (AxialTMJSlicePanel, SectionalTMJPanel), as the implant
 * sections measure: in the length mode (24, a polyline when the event's mode flag is set) a
 * press starts a length and its release at the second point stores it, a polyline ends with a
 * right or double click; in the angle mode (23) the presses add the points and the release that
 * completes the angle stores it. Lengths and angles are kept per view and slice by the TMJ
 * annotation controller, reached through the action controller. Points are in slice pixels, y
 * counted from minY.
 */
class TMJMeasuring {

    /**
     * Internal mode codes for m_Mode; 0 means no measuring mode takes the mouse.
     */
    private static final int LENGTH = 3, ANGLE = 2;

    private TMJActionController m_Controller;
    private int m_Mode;
    private boolean m_PolyLength;
    private boolean m_MeasuringOn;
    private Length2D m_CurrentLength;
    private Angle2D m_CurrentAngle;
    private Vector<Length2D> m_Lengths = new Vector<Length2D>();
    private Vector<Angle2D> m_Angles = new Vector<Angle2D>();

    TMJMeasuring(TMJActionController controller) {
        m_Controller = controller;
    }

    /** True while a measuring mode takes the mouse. */
    boolean isOn() {
        return m_Mode != 0;
    }

    void actionModeChanged(ActionModeChangeEvent event) {
        int id = event.getID();
        if (id == ActionModeChangeEvent.LENGTH_MEASURING || id == ActionModeChangeEvent.ANGLE_MEASURING) {
            // Switching either measuring event off sets the mode to 0, even when the other
            // measuring tool was the active one.
            m_Mode = event.on() ? (id == ActionModeChangeEvent.LENGTH_MEASURING ? LENGTH : ANGLE) : 0;
            m_PolyLength = event.on() && event.mode();
            // A half-built length or angle is left as it is; the next press starts a new one.
            m_MeasuringOn = false;
        } else if (id == ActionModeChangeEvent.DEFAULT_STATE || id == ActionModeChangeEvent.CUBE_EDITING) {
            m_Mode = 0;
            m_MeasuringOn = false;
        }
    }

    /** Reloads the view's lengths and angles of the slice from the annotation controller. */
    void load(AnnotationChangeEvent event, String moduleKey, int slice) {
        if (!(event.getSource() instanceof AnnotationController)) return;
        AnnotationController ac = (AnnotationController) event.getSource();
        m_Lengths = ac.getLengths(moduleKey, slice);
        m_Angles = ac.getAngles(moduleKey, slice);
    }

    void press(Point pnt, boolean right, int clicks, String moduleKey, int slice, int width, int height, int minY) {
        if (m_Mode == LENGTH) {
            if (m_MeasuringOn) {
                // Only a polyline reaches this branch with further presses, because release
                // already stores a plain length at its second point. A right or double click ends
                // it without adding the click point.
                if (right || clicks > 1) {
                    m_Controller.storeLength();
                    m_MeasuringOn = false;
                } else {
                    m_CurrentLength.addPoint(pnt, 1, 1);
                }
            } else {
                // Added to m_Lengths at once so that paint shows the length while it is being
                // drawn.
                m_CurrentLength = m_Controller.newLength(moduleKey, slice, m_PolyLength);
                m_CurrentLength.setDataDimensions(width, height, minY);
                m_CurrentLength.addPoint(pnt, 1, 1);
                m_Lengths.add(m_CurrentLength);
                m_MeasuringOn = true;
            }
        } else if (m_Mode == ANGLE) {
            if (!m_MeasuringOn) {
                m_CurrentAngle = m_Controller.newAngle(moduleKey, slice);
                m_CurrentAngle.setDataDimensions(width, height, minY);
                m_Angles.add(m_CurrentAngle);
                m_MeasuringOn = true;
            }
            // This runs after the creation above, so the first press of an angle already places
            // its first point. Every later press adds one point until done() reports the angle
            // complete.
            m_CurrentAngle.addPoint(pnt, 1, 1);
        }
    }

    void drag(Point pnt) {
        if (!m_MeasuringOn) return;
        if (m_Mode == LENGTH) m_CurrentLength.replaceLastPnt(pnt, 1, 1);
        else if (m_Mode == ANGLE) m_CurrentAngle.replaceLastPnt(pnt, 1, 1);
    }

    void release() {
        if (!m_MeasuringOn) return;
        // A plain length is complete with two control points. A polyline stays open here and is
        // ended in press.
        if (m_Mode == LENGTH && !m_PolyLength && m_CurrentLength.getCtrlCnt() == 2) {
            m_Controller.storeLength();
            m_MeasuringOn = false;
        } else if (m_Mode == ANGLE && m_CurrentAngle.done()) {
            m_Controller.storeAngle();
            m_MeasuringOn = false;
        }
    }

    /** Draws the lengths and angles on g2, whose origin is the image corner. */
    void paint(Graphics2D g2, double scale) {
        // Direction 1 on both axes: the TMJ views draw their measurements unmirrored.
        for (Length2D length : m_Lengths) length.drawOnImage(g2, 1, 1, false, scale, true, false);
        for (Angle2D angle : m_Angles) angle.drawOnImage(g2, 1, 1, false, scale, true, false);
    }
}
