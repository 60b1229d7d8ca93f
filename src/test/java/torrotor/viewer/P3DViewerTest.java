package torrotor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanel;
import valroro.service.DcmImage;

/** The standalone 3D viewer's starts. */
public class P3DViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search that includes c itself; returns the first match, or null if there is
     * none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks every 100 ms, 600 times (about 60 s), for a showing frame whose title starts with
     * title and which contains type. The first check comes after the first sleep.
     */
    static <T> T waitFor(String title, Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && frame.getTitle().startsWith(title) && find(frame, type) != null) {
                    return find(frame, type);
                }
            }
        }
        throw new AssertionError("no " + title + " window");
    }

    static final int n = 32;

    /** Starts the viewer on a 32-voxel CBCT volume, with a bright block in its middle, named by its config file. */
    Img3DModule start(String... flags) throws Exception {
        // The volume is written by the program's own DICOM writer.
        short[][] data = new short[n][n * n];
        // The bright block is 16 voxels on each side and sits in the centre: z, rows and columns
        // all run from 8 to 23 and hold 3000. Everything else is 0.
        for (int z = 8; z < 24; z++) {
            for (int i = 8 * n; i < 24 * n; i++) {
                data[z][i] = (short) (i % n >= 8 && i % n < 24 ? 3000 : 0);
            }
        }
        ImageInfo info = new ImageInfo();
        info.setImageType(5);
        info.setImageSubType(1);
        info.setPixelSize(300);
        CImage cimage = new CImage(info, null);
        cimage.setRawImage(new RawImage(n, n, n, data, null));
        File volume = tmp.newFile("volume.dcm");
        Person person = new Person();
        person.setLastName("Volume");
        DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), false, true, null,
                volume.getPath(), null, false, false, null, null);
        File ini = tmp.newFile("viewer.ini");
        try (FileWriter w = new FileWriter(ini)) {
            // The WindowTitle written here is the title start() then waits for. The path is
            // written with forward slashes only.
            w.write("InputImageFileName=" + volume.getPath().replace("\\", "/") + "\nWindowTitle=Volume check\n");
        }

        String[] args = new String[flags.length + 1];
        // The ini argument always comes first, and the caller's flags follow it.
        args[0] = "ini=" + ini.getPath();
        System.arraycopy(flags, 0, args, 1, flags.length);
        P3DViewer.main(args);
        return waitFor("Volume check", Img3DModule.class);
    }

    @Test
    public void startOpensTheVolumeOfItsConfigFile() throws Exception {
        Img3DModule module = start("-no3d");
        // The volume loads after the window shows; wait up to 60 s for its slices.
        for (int i = 0; i < 600 && module.m_VoxelCube.getSizeZ() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, module.m_VoxelCube.getSizeZ());
        ((JFrame) module.getTopLevelAncestor()).dispose();
    }

    /** Without -new3d the 3D view is drawn by the Java3D texture renderer: the block shows bright in its middle. */
    // Java3D's off-screen render waits for ever when its renderer failed
    @Test(timeout = 120000)
    public void theTextureViewShowsTheVolume() throws Exception {
        Img3DModule module = start();
        JFrame frame = (JFrame) module.getTopLevelAncestor();
        // The size a window manager gives the maximised frame; without one the frame keeps its packed size,
        // thousands of pixels wide, too large for the 3D canvas.
        SwingUtilities.invokeAndWait(() -> frame.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
        RendererPanel panel = find(frame, RendererPanel.class);
        BufferedImage view = panel.getImage(false);
        // The centre pixel falls inside the bright block. Its blue channel gets up to 30 s to rise
        // above 100.
        for (int i = 0; i < 300 && (view.getRGB(view.getWidth() / 2, view.getHeight() / 2) & 0xff) < 100; i++) {
            Thread.sleep(100);
            view = panel.getImage(false);
        }
        assertTrue((view.getRGB(view.getWidth() / 2, view.getHeight() / 2) & 0xff) > 100);
        // The corner sees only zero-valued voxels, so it must show black.
        assertEquals(0, view.getRGB(2, 2) & 0xffffff);
        frame.dispose();
    }
}
