package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector4f;

/**
 * The textures of a Volume as the axis renderer draws them. volEditId is the Volume edit id the
 * textures were made from; update() brings the volume up to date and tells whether its data
 * changed since.
 */
public abstract class TextureVolume {

    Volume m_Volume;
    Axis2DRenderer m_Renderer;
    /**
     * -1 before any textures are made; reset() sets it back.
     */
    int volEditId = -1;

    boolean m_XTexLoaded = false;
    boolean m_YTexLoaded = false;
    boolean m_ZTexLoaded = false;

    // One texture per slice of each axis (2D textures only).
    Texture2D[] xTextures;
    Texture2D[] yTextures;
    Texture2D[] zTextures;
    TexCoordGeneration texCoordGenX;
    TexCoordGeneration texCoordGenY;
    TexCoordGeneration texCoordGenZ;

    TextureVolume(Volume volume, Axis2DRenderer renderer) {
        m_Volume = volume;
        m_Renderer = renderer;
    }

    /** Makes the textures of one axis from the volume's current slice images. */
    abstract void loadTexture(int axis, boolean update);

    /** Forgets every texture, so the next load makes them again. */
    void reset() {
        m_XTexLoaded = false;
        m_YTexLoaded = false;
        m_ZTexLoaded = false;
        xTextures = null;
        yTextures = null;
        zTextures = null;
        volEditId = -1;
    }

    /**
     * Brings the volume's slice images up to date (thresholds, lookup tables, colour mode) and
     * returns true when their content changed since the textures were made.
     */
    boolean update() {
        int editId = m_Volume.update();
        // Same edit id: textures and loaded flags stay as they are.
        if (editId == volEditId) {
            return false;
        }
        volEditId = editId;
        // All axes become stale; each subclass reloads what it draws.
        m_XTexLoaded = false;
        m_YTexLoaded = false;
        m_ZTexLoaded = false;
        return true;
    }

    /** The slice images of an axis in the volume's current colour mode; null before any data. */
    BufferedImage[] getImages(int axis) {
        // Pseudo colour selects the RGBA images, otherwise the grey ones.
        return m_Volume.m_DoPseudo ? m_Volume.bufferedImageRGBA[axis] : m_Volume.bufferedImage[axis];
    }

    /** Number of slices of an axis. */
    int getSliceCount(int axis) {
        switch (axis) {
            case 0:
                return m_Volume.xDim;
            case 1:
                return m_Volume.yDim;
            default:
                // Any axis other than 0 or 1 counts as Z.
                return m_Volume.zDim;
        }
    }

    /** Maps the two in-plane coordinates of an axis' slices to its texture coordinates s and t. */
    TexCoordGeneration createTexCoordGen(int axis) {
        // Each axis uses the two coordinates of its slice plane; e.g. X slices take y as s and z
        // as t, each times the volume's scale.
        Vector4f s, t;
        switch (axis) {
            case 0:
                s = new Vector4f(0.0f, m_Volume.yTexGenScale, 0.0f, 0.0f);
                t = new Vector4f(0.0f, 0.0f, m_Volume.zTexGenScale, 0.0f);
                break;
            case 1:
                s = new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, 0.0f);
                t = new Vector4f(0.0f, 0.0f, m_Volume.zTexGenScale, 0.0f);
                break;
            default:
                s = new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, 0.0f);
                t = new Vector4f(0.0f, m_Volume.yTexGenScale, 0.0f, 0.0f);
                break;
        }
        // OBJECT_LINEAR: s and t are the dot products of these planes with the vertex position in
        // object coordinates.
        return new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2, s, t);
    }
}
