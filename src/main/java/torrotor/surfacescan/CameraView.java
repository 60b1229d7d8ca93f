package torrotor.surfacescan;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;

import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * One camera of the surface-scan view: a canvas on the given screen, its Java3D view and the
 * view platform under a movable transform group in its own branch. The main camera's canvas is
 * shown on screen; the others render off screen (snapshots of the scan from other directions).
 */
public class CameraView {

    private final PMCanvas3D m_Canvas;
    private final View m_View;
    private final BranchGroup m_RootBG;
    private final TransformGroup m_ViewPlatformTG;

    public CameraView(boolean isMainView, int screen) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // Clamps the screen index to the devices present: -1 picks screen 0, and 5 with two
        // screens picks screen 1.
        GraphicsDevice device = devices[Math.min(Math.max(screen, 0), devices.length - 1)];
        GraphicsConfiguration gc = SimpleUniverse.getPreferredConfiguration();
        // The preferred configuration is swapped for the chosen device's equal one if it has one;
        // otherwise it stays as it is.
        for (GraphicsConfiguration config : device.getConfigurations()) {
            if (config.equals(gc)) {
                gc = config;
                break;
            }
        }
        m_Canvas = new PMCanvas3D(gc, !isMainView, isMainView);
        m_View = new View();
        m_View.setPhysicalBody(new PhysicalBody());
        m_View.setPhysicalEnvironment(new PhysicalEnvironment());
        m_View.addCanvas3D(m_Canvas);
        ViewPlatform platform = new ViewPlatform();
        m_View.attachViewPlatform(platform);
        m_ViewPlatformTG = new TransformGroup();
        // Read and write must be allowed before the branch goes live, so the camera can still be
        // moved afterwards.
        m_ViewPlatformTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_ViewPlatformTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_ViewPlatformTG.addChild(platform);
        m_RootBG = new BranchGroup();
        // Lets the whole camera branch be detached from a live scene.
        m_RootBG.setCapability(BranchGroup.ALLOW_DETACH);
        m_RootBG.addChild(m_ViewPlatformTG);
    }

    public PMCanvas3D getCanvas3D() {
        return m_Canvas;
    }

    public View getView() {
        return m_View;
    }

    public BranchGroup getRootBG() {
        return m_RootBG;
    }

    public TransformGroup getViewPlatformTransformGroup() {
        return m_ViewPlatformTG;
    }
}
