package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.Texture3D;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/** The ceph view's profile plane: it shows the cube's voxels at the slice it is moved to. */
public class TexturePlaneTest {

    @Test
    public void planeSamplesTheCubeAtItsSlice() {
        int n = 16;
        short[][] data = new short[n][n * n];
        // Index y * n + x = 2 * 16 + 3 = 35.
        data[4][2 * n + 3] = 4095; // z 4, y 2, x 3
        ImageInfo info = new ImageInfo();
        info.setPixelSize(500);
        CImage cimage = new CImage(info, null);
        cimage.setRawImage(new RawImage(n, n, n, data, null));
        VoxelCube cube = new VoxelCube();
        cube.setCImage(cimage);
        double mm = cube.getPixelSizeMM();

        TexturePlaneAttr attr = new TexturePlaneAttr("plane", Color.BLUE, new Vec3(), new Vec3(0, 1, 0), new Vec3(1, 0, 0));
        TexturePlane plane = new TexturePlane(attr);
        // Moves the plane to slice 4. It spans n voxels in mm along y and x.
        attr.set(new Vec3(0, 0, 4 * mm), new Vec3(0, 0, 4), new Vec3(0, n * mm, 0), new Vec3(n * mm, 0, 0));
        plane.setValues(attr);
        plane.setTexture(cube, null);

        Texture3D texture = (Texture3D) plane.getShape().getAppearance().getTexture();
        assertEquals(n, texture.getDepth());
        ImageComponent3D image = (ImageComponent3D) texture.getImage(0);
        // Raw 4095 shows as 255 in the texture, at x 3, y 2 of depth 4.
        assertEquals(255, image.getImage(4).getRaster().getSample(3, 2, 0));

        float[] texCoords = ((GeometryArray) plane.getShape().getGeometry()).getTexCoordRefFloat(0);
        // The far corner of the plane, in mm at (n, n, 4) * pixel size, samples voxel (n, n, 4).
        assertEquals(1.0f, texCoords[2 * 3], 1e-6);
        // Three coordinates per vertex, so the third vertex starts at index 6. Its depth is 4 / 16
        // = 0.25.
        assertEquals(4.0f / n, texCoords[2 * 3 + 2], 1e-6);
    }
}
