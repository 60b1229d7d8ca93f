/*
 * Builds an Axis2DRenderer over an 8-voxel cube holding one bright voxel. It checks the textures
 * the renderer makes from the slices, which stack the eye point selects, and that reloading the
 * volume replaces its slice images. Each test gets a fresh context, volume and renderer from
 * setUp, where update() builds the textures once the volume holds its data.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture2D;
import javax.swing.JProgressBar;
import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.Test;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.ToggleAttr;

/** The texture renderer's slice stacks, built from a small volume as CubeRenderer sets one up. */
public class Axis2DRendererTest {

    static final int N = 8;
    Context context;
    Axis2DRenderer renderer;
    Volume volume;

    @Before
    public void setUp() {
        RendererPanel.m_Progress = new JProgressBar();
        context = new Context();
        context.addAttr(new ToggleAttr("Pseudo", false));
        context.addAttr(new DoubleAttr("Transparency", 0.0));
        context.addAttr(new IntAttr("Threshold", 100));
        context.addAttr(new IntAttr("Threshold2", 4095));
        // The lookup table maps each 12-bit value to value >> 4, so the bright voxel's 1600
        // becomes texel 100.
        int[] lut = new int[4096];
        for (int i = 0; i < lut.length; i++) {
            lut[i] = i >> 4;
        }
        context.setLookupTable(lut);
        context.setColorLookupTable(new int[256]);
        volume = new Volume(context);
        short[][] data = new short[N][N * N];
        data[2][3 * N + 5] = 1600; // z 2, y 3, x 5
        volume.setRawData(data, N, N, N, 1, 0);
        renderer = new Axis2DRenderer(context, volume);
        renderer.update();
    }

    static int texel(Texture2D texture, int x, int y) {
        return ((ImageComponent2D) texture.getImage(0)).getImage().getRaster().getSample(x, y, 0);
    }

    @Test
    public void slicesBecomeTexturesThatFollowTheThreshold() {
        Texture2D[] z = renderer.m_TextureVolume.zTextures;
        assertEquals(N, z.length);
        assertEquals(128, z[0].getWidth());
        // The first z stack of the switch holds one child per slice, N in all.
        assertEquals(N, ((Group) renderer.axisSwitch.getChild(renderer.axisIndex[2][0])).numChildren());
        // Slice z is stored flipped, at N - 1 - z.
        assertEquals(100, texel(z[N - 1 - 2], 5, 3));

        ((IntAttr) context.getAttr("Threshold")).set(2000);
        // Raising the threshold from 100 to 2000 puts the 1600 voxel below it, and a second
        // update() rebuilds the textures, so its texel drops to 0.
        renderer.update();
        assertEquals(0, texel(renderer.m_TextureVolume.zTextures[N - 1 - 2], 5, 3));
    }

    @Test
    public void theStackFacingTheEyeIsShown() {
        // An eye far out on +x selects the first x stack; one far out on -z selects the second z
        // stack.
        renderer.eyePtChanged(new Point3d(10.0, 0.1, 0.1));
        assertEquals(renderer.axisIndex[0][0], renderer.axisSwitch.getWhichChild());
        renderer.eyePtChanged(new Point3d(0.1, 0.1, -10.0));
        assertEquals(renderer.axisIndex[2][1], renderer.axisSwitch.getWhichChild());
    }

    /** A new volume of the same size, loaded at factor 1, replaces the slices of the old one. */
    @Test
    public void aNewVolumeOfTheSameSizeReplacesTheOldOne() {
        short[][] next = new short[N][N * N];
        next[2][3 * N + 6] = 1600;
        // Reloading at factor 1 rewrites the slice images: at the flipped index N - 1 - 2, the old
        // voxel at x 5 now reads 0 and the new one at x 6 reads 1600 >> 4 = 100.
        volume.setRawData(next, N, N, N, 1, 0);
        assertEquals(0, volume.bufferedImage[2][N - 1 - 2].getRaster().getSample(5, 3, 0));
        assertEquals(100, volume.bufferedImage[2][N - 1 - 2].getRaster().getSample(6, 3, 0));
    }
}
