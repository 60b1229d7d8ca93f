/*
 * Builds one 3D texture from the volume's Z slice images and one object-linear texture coordinate
 * generation, which the slice quads of all three axes share. loadTexture ignores its axis and
 * update arguments: whenever Z images exist it rebuilds both and marks all three axes loaded.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.vecmath.Vector4f;

/**
 * The volume as one 3D texture, made of the Volume's Z slice images; every slice quad of every
 * axis samples it through the same texture coordinate generation.
 */
public class Texture3DVolume extends TextureVolume {

    private Texture3D m_Texture;
    private TexCoordGeneration m_TexGen;

    public Texture3DVolume(Volume volume, Axis2DRenderer renderer) {
        super(volume, renderer);
    }

    /** Makes the 3D texture; it serves all three axes. */
    void loadTexture(int axis, boolean update) {
        BufferedImage[] images = getImages(2);
        if (images == null) {
            return;
        }
        boolean rgba = m_Volume.m_DoPseudo;
        int width = m_Volume.xTexSize;
        int height = m_Volume.yTexSize;
        int depth = m_Volume.zTexSize;
        // A texFactor of 0 or less would map every layer to slice 0 or to a negative index, so it
        // is raised to 1.
        int factor = Math.max(m_Volume.texFactor, 1);
        // Layers take real images only up to both zDim and the number of images present.
        int slices = Math.min(m_Volume.zDim, images.length);
        ImageComponent3D component = new ImageComponent3D(
                rgba ? ImageComponent.FORMAT_RGBA : ImageComponent.FORMAT_CHANNEL8, width, height, depth, true, true);
        BufferedImage empty = null;
        // Layer k holds slice image k * texFactor, where the slice quads of that layer lie.
        for (int k = 0; k < depth; k++) {
            int slice = k * factor;
            if (slice < slices) {
                component.set(k, images[slice]);
            } else {
                // One blank image is made on first need and reused for every layer past the last
                // slice; with factor 2 and 100 slices, layer 49 takes slice 98 and layer 50 gets
                // the blank.
                if (empty == null) {
                    empty = new BufferedImage(width, height,
                            rgba ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_BYTE_GRAY);
                }
                component.set(k, empty);
            }
        }
        m_Texture = new Texture3D(Texture.BASE_LEVEL, rgba ? Texture.RGBA : Texture.INTENSITY, width, height, depth);
        m_Texture.setImage(0, component);
        m_Texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        m_Texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        m_Texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
        m_Texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
        m_Texture.setBoundaryModeR(Texture.CLAMP_TO_EDGE);
        // Maps object x, y and z linearly to s, t and r with the volume's per-axis scales and no
        // offset, so texture coordinates start at the object origin.
        m_TexGen = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_3,
                new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, 0.0f),
                new Vector4f(0.0f, m_Volume.yTexGenScale, 0.0f, 0.0f),
                new Vector4f(0.0f, 0.0f, m_Volume.zTexGenScale, 0.0f));
        m_XTexLoaded = true;
        m_YTexLoaded = true;
        m_ZTexLoaded = true;
    }

    public Texture3D getTexture() {
        return m_Texture;
    }

    public TexCoordGeneration getTexGen() {
        return m_TexGen;
    }
}
