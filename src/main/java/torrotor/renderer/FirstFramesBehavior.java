package torrotor.renderer;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * Tells the texture renderer where the eye is once a frame has been drawn: from the first frames
 * on, when the view becomes valid, and after every later frame, so that the slice stack follows
 * the view as it turns. The wakeup is passive: it draws no frames of its own.
 */
public class FirstFramesBehavior extends Behavior {

    private final CubeRenderer m_Renderer;
    /**
     * Zero frames means the next frame. Passive means this wakeup makes no frame drawn on its own.
     */
    private final WakeupOnElapsedFrames m_Wakeup = new WakeupOnElapsedFrames(0, true);

    public FirstFramesBehavior(CubeRenderer renderer) {
        m_Renderer = renderer;
    }

    public void initialize() {
        wakeupOn(m_Wakeup);
    }

    public void processStimulus(Enumeration criteria) {
        // The ray-trace renderer has no slice stacks to turn.
        if (m_Renderer.getAxis2DRenderer() != null) {
            m_Renderer.eyePtChanged();
        }
        // Re-armed every frame so the stack keeps following the view.
        wakeupOn(m_Wakeup);
    }
}
