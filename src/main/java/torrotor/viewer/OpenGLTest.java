/*
 * Everything runs in StartOGLTest in a fixed order: print the global Java3D properties, build a
 * SimpleUniverse on a new Canvas3D, attach a compiled scene with a turning ColorCube, show the
 * canvas in a frame, then print the canvas properties listed in PROPERTIES.
 */
package torrotor.viewer;

import java.util.Map;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * Checks that Java3D renders on this machine: opens a window with a turning colour cube and
 * prints what the OpenGL driver reports (version, renderer, texture limits, 3D textures).
 */
public class OpenGLTest {

    /**
     * Keys looked up in the map from Canvas3D.queryProperties; a key the driver does not report
     * prints as "null".
     */
    private static final String[] PROPERTIES = {
        "native.version", "native.vendor", "native.renderer", "textureWidthMax", "textureHeightMax",
        "texture3DAvailable", "texture3DWidthMax", "texture3DDepthMax", "doubleBufferAvailable" };

    public void StartOGLTest() {
        System.out.println("Java3D: " + VirtualUniverse.getProperties().get("j3d.version")
                + " pipeline " + VirtualUniverse.getProperties().get("j3d.pipeline"));

        Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        SimpleUniverse universe = new SimpleUniverse(canvas);
        // Moves the viewer back along +Z so the cube at the origin lies inside the view.
        universe.getViewingPlatform().setNominalViewingTransform();

        BranchGroup scene = new BranchGroup();
        TransformGroup spin = new TransformGroup();
        // The interpolator rewrites this transform every frame, which Java3D only allows on a
        // live, compiled graph when this capability is set.
        spin.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        spin.addChild(new ColorCube(0.4));
        // Loop count -1 repeats forever; each turn about the Y axis takes 4000 ms.
        RotationInterpolator rotator = new RotationInterpolator(new Alpha(-1, 4000), spin);
        // The default sphere has radius 1 at the origin; the interpolator only runs while the
        // view's activation region meets it.
        rotator.setSchedulingBounds(new BoundingSphere());
        spin.addChild(rotator);
        scene.addChild(spin);
        scene.compile();
        universe.addBranchGraph(scene);

        JFrame frame = new JFrame("OpenGL test");
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(canvas);
        frame.setSize(400, 400);
        frame.setVisible(true);

        Map<?, ?> properties = canvas.queryProperties();
        for (String key : PROPERTIES) {
            System.out.println(key + ": " + properties.get(key));
        }
    }
}
