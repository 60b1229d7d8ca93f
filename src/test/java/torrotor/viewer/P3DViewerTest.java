package torrotor.viewer;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;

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
import valroro.service.DcmImage;

/** The standalone 3D viewer's starts. */
public class P3DViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    @Test
    public void startOpensTheVolumeOfItsConfigFile() throws Exception {
        // A 32-voxel CBCT volume written by the program's own DICOM writer.
        int n = 32;
        short[][] data = new short[n][n * n];
        data[n / 2][n * n / 2] = 3000;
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
            w.write("InputImageFileName=" + volume.getPath().replace("\\", "/") + "\nWindowTitle=Volume check\n");
        }

        P3DViewer.main(new String[] { "ini=" + ini.getPath(), "-no3d" });
        Img3DModule module = waitFor("Volume check", Img3DModule.class);
        for (int i = 0; i < 600 && module.m_VoxelCube.getSizeZ() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, module.m_VoxelCube.getSizeZ());
        ((JFrame) module.getTopLevelAncestor()).dispose();
    }
}
