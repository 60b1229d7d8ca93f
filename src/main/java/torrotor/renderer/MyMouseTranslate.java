package torrotor.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;

/**
 * Moves the rendered object with the mouse and hands every new translation to the CubeRenderer,
 * which keeps it with the view settings. A stored translation is put back with setTranslation.
 */
public class MyMouseTranslate extends MouseTranslate {

    private final CubeRenderer m_Renderer;

    public MyMouseTranslate(CubeRenderer renderer) {
        super();
        m_Renderer = renderer;
        // The texture renderer follows the eye after each move.
        if (renderer.getAxis2DRenderer() != null) {
            setupCallback(renderer);
        }
    }

    /**
     * Called by the behavior each time a drag changes the transform. Only the translation part is
     * handed to the renderer, so rotation and scale in the transform are never stored there.
     */
    public void transformChanged(Transform3D transform) {
        Vector3d translation = new Vector3d();
        transform.get(translation);
        m_Renderer.setTranslation(translation);
    }

    /** Moves the object to the given translation, keeping its rotation and scale. */
    public void setTranslation(Vector3d translation) {
        Transform3D transform = new Transform3D();
        transformGroup.getTransform(transform);
        transform.setTranslation(translation);
        transformGroup.setTransform(transform);
    }
}
