package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;

/**
 * The volume as one 2D texture per slice and axis. The textures refer to the Volume's slice images
 * directly, so a refresh only tells Java3D to read the images again.
 */
public class Texture2DVolume extends TextureVolume {

    // The image components behind xTextures, yTextures and zTextures.
    private final ImageComponent2D[][] m_Components = new ImageComponent2D[3][];

    public Texture2DVolume(Volume volume, Axis2DRenderer renderer) {
        super(volume, renderer);
    }

    /**
     * With update set, textures already made for the axis in the same colour mode are refreshed in
     * place, so the slice quads that use them show the new content; otherwise new textures are made.
     */
    void loadTexture(int axis, boolean update) {
        // With no images yet, nothing is loaded and the loaded flag of the axis stays as it was.
        BufferedImage[] images = getImages(axis);
        if (images == null) {
            return;
        }
        // Only slices that have both an index and an image get a texture; e.g. 200 slices with 180
        // images give 180 textures.
        int count = Math.min(getSliceCount(axis), images.length);
        Texture2D[] textures = getTextures(axis);
        boolean rgba = m_Volume.m_DoPseudo;
        // Refresh in place only when the count and the RGBA or intensity format still match, since
        // a texture's format is fixed when it is made.
        if (update && textures != null && textures.length == count && m_Components[axis] != null
                && (count == 0 || isRGBA(textures[0]) == rgba)) {
            for (int i = 0; i < count; i++) {
                // Setting the component again makes Java3D read the slice image anew;
                // ALLOW_IMAGE_WRITE below permits this on live components.
                m_Components[axis][i].set(images[i]);
            }
        } else {
            textures = new Texture2D[count];
            m_Components[axis] = new ImageComponent2D[count];
            for (int i = 0; i < count; i++) {
                BufferedImage image = images[i];
                // By reference and y-up, so the component uses the slice image itself.
                ImageComponent2D component = new ImageComponent2D(
                        rgba ? ImageComponent.FORMAT_RGBA : ImageComponent.FORMAT_CHANNEL8, image, true, true);
                component.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
                Texture2D texture = new Texture2D(Texture.BASE_LEVEL, rgba ? Texture.RGBA : Texture.INTENSITY,
                        image.getWidth(), image.getHeight());
                texture.setImage(0, component);
                texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
                texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
                texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                textures[i] = texture;
                m_Components[axis][i] = component;
            }
        }
        switch (axis) {
            case 0:
                xTextures = textures;
                // The coordinate generation is made again on every load, also on a refresh.
                texCoordGenX = createTexCoordGen(0);
                m_XTexLoaded = true;
                break;
            case 1:
                yTextures = textures;
                texCoordGenY = createTexCoordGen(1);
                m_YTexLoaded = true;
                break;
            default:
                zTextures = textures;
                texCoordGenZ = createTexCoordGen(2);
                m_ZTexLoaded = true;
                break;
        }
    }

    /** New slice content is shown at once on the stack in view; the other axes follow when shown. */
    boolean update() {
        boolean changed = super.update();
        if (changed) {
            // update() cleared every loaded flag, but only the axis in view is reloaded here.
            loadTexture(m_Renderer.curAxis, true);
        }
        return changed;
    }

    private Texture2D[] getTextures(int axis) {
        return axis == 0 ? xTextures : axis == 1 ? yTextures : zTextures;
    }

    private static boolean isRGBA(Texture2D texture) {
        return texture.getFormat() == Texture.RGBA;
    }
}
