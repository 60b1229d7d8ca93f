/*
 * Turns a stack of short-valued slices into three stacks of 2D texture images, one stack per axis,
 * plus a 12-edge wireframe box around the volume. setRawData picks texture sizes from a quality
 * level and may average the input down in-plane into m_templateData. It then allocates the slice
 * images and calls setUpData, which fills them through updateData. Later, update() re-runs
 * updateData when the Context's thresholds, lookup tables or false-color flag change, and returns
 * editId so a caller can tell that a rebuild happened. updateData maps each voxel at or above the
 * threshold through the lookup table into grayscale bytes or ABGR pixels, written straight into
 * the images' backing arrays; two volatile flags let resetData wait for a build still in progress.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.IntAttr;
import torrotor.ui.Levels3dDlg;

public class Volume {
	
    /**
     * Source of the threshold attributes, both lookup tables, the crop box and the false-color
     * flag; every rebuild reads from it.
     */
    Context context;

    boolean tFlip = true;

    /**
     * update() compares these attributes' current values with m_Threshold and m_Threshold2 to
     * decide whether to rebuild.
     */
    IntAttr m_ThresholdAttr;
    IntAttr m_Threshold2Attr;

    String filename = null;
    /**
     * Values cached at the last rebuild; m_Threshold is the lower cutoff that the inner loops test
     * each voxel against.
     */
    int m_Threshold = 0;
    int m_Threshold2 = 0;

    /**
     * Size of m_templateData after dividing the source size by the render factor; the build loops
     * iterate over these.
     */
    int xDim = 0;
    int yDim = 0;
    int zDim = 0;

    int xMin, yMin, zMin;
    int xMax, yMax, zMax;
    /**
     * One common scale for all three axes, set in setRawData so that the longest axis spans 0..1.
     */
    double xSpace, ySpace, zSpace;
    /**
     * 128 or 256 texels per axis, chosen by the texture quality level in setRawData.
     */
    int xTexSize, yTexSize, zTexSize;
    /**
     * Equals 1/(space × texture size), which maps scaled coordinates back into 0..1 texture
     * coordinates.
     */
    protected float xTexGenScale, yTexGenScale, zTexGenScale;
    /**
     * Corners of the volume in scaled units; setRawData briefly uses maxCoord for raw extents
     * before scaling it.
     */
    Point3d minCoord = new Point3d();
    Point3d maxCoord = new Point3d();

    /**
     * Offset added to the z of every box corner in setRawData.
     */
    double zBumb = 0.0;
    double zBumb2 = 0.0;
    /**
     * Box corners; lineCoords holds these same Point3d objects, so moving a corner moves every
     * edge that uses it.
     */
    Point3d voiPts[] = new Point3d[8];
    Point3d lineCoords[] = new Point3d[24];
    LineArray lineArray;

    /**
     * Incremented by each completed updateData and set to -1 on reallocation, mode switch or new
     * data; update() returns it.
     */
    int editId = 0;
    Point3d initViewPt = new Point3d();

    // Axis index of the texture arrays below: 0 = X, 1 = Y, 2 = Z

    /**
     * BufferedImages used to render volume textures
     */
    protected BufferedImage[][] bufferedImage = new BufferedImage[3][];
    
    /**
     * References to the actual dataBuffer data for the above BufferedImages
     */
    protected byte[][][] dataBuffer = new byte[3][][];
    
    /**
     * BufferedImages used to render pseudo-colored (ARGB) volume textures
     */
    protected BufferedImage[][] bufferedImageRGBA = new BufferedImage[3][];
    
    /**
     * References to the actual dataBuffer data for the above pseudo-colored BufferedImages
     */
    protected byte[][][] dataBufferRGBA = new byte[3][][];
    
    /**
     * Refeternces to the 3D (z,y,x) short data that contains the grabbed
     * CT data.
     */
    short[][] m_templateData;

    boolean[] m_NullZs;
    boolean[] m_NullYs;
    boolean[] m_NullXs;

    /**
     * Maps a clamped voxel value to an output byte; indices are clamped to 0..length-1, and the
     * histogram needs entries in 0..255.
     */
    int[] m_LookupTable;
    /**
     * Per-value color source for calcPseudo; it must hold at least 256 entries, because indices
     * 0..255 are read.
     */
    int[] m_ColorLookupTable;
    int m_OldThreshold2 = -1;
    /**
     * ARGB pseudo color per output byte value, filled by updateLookups.
     */
    int[] m_PseudoLookup = new int[256];
    /**
     * The same colors split into R, G and B bytes, so that the RGBA loop can copy bytes without
     * shifting.
     */
    byte[][] m_PseudoLookupByte3 = new byte[256][3];
    /**
     * Gray ARGB with all four bytes equal to the index, filled by updateLookups.
     */
    int[] m_GrayLookup = new int[256];
    /**
     * Divisor that maps source and crop coordinates into template coordinates; set again by
     * setRawData and setUpData.
     */
    int m_RenderFactor = 2;

    /**
     * Both the lookup tables and the attributes are fetched again in setRawData and update, so the
     * Context must already hold them here; each attribute cast throws ClassCastException if it is
     * not an IntAttr.
     */
    public Volume(Context initContext) {

        context = initContext;

        m_ThresholdAttr = (IntAttr) context.getAttr("Threshold");
        m_Threshold2Attr = (IntAttr) context.getAttr("Threshold2");
        
        m_LookupTable = context.getLookupTable();
        m_ColorLookupTable = context.getColorLookupTable();

        // The corners must exist before lineCoords aliases them below.
        for (int i = 0; i < 8; i++)
            voiPts[i] = new Point3d();

        // Consecutive pairs form the 12 box edges: 0-1-2-3 is one face and 4-5-6-7 the opposite
        // face (x min and x max after setRawData), and entries 8..15 join the two faces.
        lineCoords[0] = voiPts[0];
        lineCoords[1] = voiPts[1];
        lineCoords[2] = voiPts[1];
        lineCoords[3] = voiPts[2];
        lineCoords[4] = voiPts[2];
        lineCoords[5] = voiPts[3];
        lineCoords[6] = voiPts[3];
        lineCoords[7] = voiPts[0];
        lineCoords[8] = voiPts[0];
        lineCoords[9] = voiPts[4];
        lineCoords[10] = voiPts[1];
        lineCoords[11] = voiPts[5];
        lineCoords[12] = voiPts[2];
        lineCoords[13] = voiPts[6];
        lineCoords[14] = voiPts[3];
        lineCoords[15] = voiPts[7];
        lineCoords[16] = voiPts[4];
        lineCoords[17] = voiPts[5];
        lineCoords[18] = voiPts[5];
        lineCoords[19] = voiPts[6];
        lineCoords[20] = voiPts[6];
        lineCoords[21] = voiPts[7];
        lineCoords[22] = voiPts[7];
        lineCoords[23] = voiPts[4];

        // 24 vertices make 12 independent line segments.
        lineArray = new LineArray(24, GeometryArray.COORDINATES);
        lineArray.setCoordinates(0, lineCoords);
        // Lets updateVoiShape rewrite the coordinates after the geometry is in use.
        lineArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
    }

    /**
     * Sizes and factor from the last allocation; the -1 values make the first setRawData always
     * allocate.
     */
    private int m_OldxTexSize = -1;
    private int m_OldyTexSize = -1;
    private int m_OldzTexSize = -1;
    private int m_OldxDim = -1;
    private int m_OldyDim = -1;
    private int m_OldzDim = -1;
    private int m_OldRendererFactor = -1;

    
    /**
     * If the original dimensions are very large, they will be resampled 
     * down to the m_TextureQuality dimension. If texFactor > 1 then the
     * source data was oversampled - and it is downsampled even more - to save
     * memory
     */
    protected int m_ZOff = 0;
    /**
     * Set only by setRawData: 2 for quality 2 with xSize over 256, otherwise 1; the builders
     * divide texel indices by it so that full-resolution data fits 256-wide textures.
     */
    public int texFactor;
    
    // m_RenderFactor: defaults to 2
    //                 -i.e. the source images are subsampled down to 1/2 by
    //                 2D averaging during prep for volume texture
    //                 Makes the texture smaller and faster to render
    
    // 128^3 CPU
    // 256^3 CPU
    public int m_TextureQuality;
    
    // the dimension of the volume texture cubic
    public int cubeDim;
    
    /**
     * Raised while data is set or rebuilt; resetData polls them. No lock is involved, so they only
     * order calls loosely across threads.
     */
    volatile boolean settingRawData = false;
    volatile boolean updatingData = false;

    /**
     * 
     * @param data short 3D data cube
     * @param xSize data size x
     * @param ySize data size y
     * @param zSize data size z
     * @param rendererFactor subsampling factor applied to the source data
     * @param textureQuality texture quality level
     */
    public void setRawData(short data[][], int xSize, int ySize, int zSize,
            int rendererFactor, int textureQuality) {
        // Cleared at the end of this method, after the box has been updated.
        settingRawData = true;
        texFactor = 1;
        m_RenderFactor = rendererFactor;
        m_TextureQuality=textureQuality;
        // Quality 2 gives 256³ texels in 512 slices per axis, quality 1 gives 256³ in 256 slices,
        // and any other value gives 128³ in 128 slices.
        switch (m_TextureQuality) {
            case 2:
                xTexSize = 256;
                yTexSize = 256;
                zTexSize = 256;
                // cut down volume texture if wider than 256
                if (xSize>256) {
                    // Data wider than 256 is kept at full resolution: the local factor is forced
                    // to 1, so the caller's array is used directly. texFactor 2 then halves
                    // indices into the 256-wide textures; for example, xSize 512 gives xDim 512
                    // mapped onto 256 texels.
                    texFactor = 2;
                    rendererFactor=1;
                } else {
                // otherwise this is enough detail
                  texFactor=1;
                }
                // always 512 per volume texture cube axis
                cubeDim=512;
                break;
            case 1:
                xTexSize = 256;
                yTexSize = 256;
                zTexSize = 256;
                texFactor = 1;
                // always 256 per volume texture cube axis
                cubeDim=256;
                break;
            default:
                xTexSize = 128;
                yTexSize = 128;
                zTexSize = 128;
                texFactor = 1;
                // always 128 per volume texture cube axis
                cubeDim=128;
                break;
        }
        // Integer division already truncates, so floor changes nothing: xSize 511 with factor 2
        // gives 255, and the odd last column is dropped.
        xDim = (int)Math.floor(xSize/rendererFactor);
        yDim = (int)Math.floor(ySize/rendererFactor);
        zDim = (int)Math.floor(zSize/rendererFactor);
        zMin = 0;
        yMin = 0;
        xMin = 0;
        xMax = xDim;
        yMax = yDim;
        zMax = zDim;

        m_NullZs = new boolean[zDim];
        m_NullYs = new boolean[yDim];
        m_NullXs = new boolean[xDim];

        // reallocate buffers if any of the sizes changed
        if (m_templateData == null || (zTexSize != m_OldzTexSize)
                || (yTexSize != m_OldyTexSize) || (xTexSize != m_OldxTexSize)
                || zDim!=m_OldzDim || yDim!=m_OldyDim || xDim!=m_OldxDim
                || rendererFactor != m_OldRendererFactor
                || (rendererFactor == 1 && m_templateData != data)) {
            
          // With factor 1 the template is the caller's array itself, not a copy, which is why a
          // different array also forces this branch; a larger factor gets a fresh [zDim][yDim ×
          // xDim] array.
          if (rendererFactor==1) {
            m_templateData = data;
          } else {
            m_templateData = new short[zDim][yDim * xDim];
          }
          // allocate the data buffers for the current sizes
          allocateImageBuffers(false);
          // Recorded so that a later call with the same sizes and factor (and, for factor 1, the
          // same array) reuses the template and images instead of reallocating.
          m_OldzDim = zDim;
          m_OldyDim = yDim;
          m_OldxDim = xDim;
          m_OldxTexSize = xTexSize;
          m_OldyTexSize = yTexSize;
          m_OldzTexSize = zTexSize;
          m_OldRendererFactor = rendererFactor;
          // setUpData sets it to -1 again, and its updateData then raises it to 0.
          editId = -1;
        }

        // Refreshes the table and thresholds so that the first build uses the Context's current
        // values.
        m_LookupTable = context.getLookupTable();
        m_ThresholdAttr = (IntAttr) context.getAttr("Threshold");
        m_Threshold = m_ThresholdAttr.getValue();
        
        m_Threshold2Attr = (IntAttr) context.getAttr("Threshold2");
        m_Threshold2 = m_Threshold2Attr.getValue();

        // Because the clear just below has zeroed both stacks, matching m_OldThreshold keeps
        // updateData from clearing them again.
        m_OldThreshold = m_Threshold;

        // clear the data buffers
        clearRenderData(true);
        
        // Failures in the build are only printed, so the box geometry below is still computed even
        // when no texture was filled.
        try {
            // Do the actual texture building
            setUpData(data, xSize, ySize, zSize, rendererFactor);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }

        // Integer extents in texture units. For example, xMax 256, yMax 256, zMax 128 and
        // texFactor 1 give max 256 and scale 1/256, so maxCoord ends as (1, 1, 0.5).
        maxCoord.x = xMax / texFactor;
        maxCoord.y = yMax / texFactor;
        maxCoord.z = zMax / texFactor;

        double max = maxCoord.x;
        if (max < maxCoord.y) {
            max = maxCoord.y;
        }
        if (max < maxCoord.z) {
            max = maxCoord.z;
        }

        // One scale keeps the box proportions. If all extents are 0, 1.0/0 gives Infinity.
        double scale = 1.0 / max;
        xSpace = scale;
        ySpace = scale;
        zSpace = scale;
        // With xTexSize 128 and a longest extent of 100: xSpace 0.01 gives 1/(0.01 × 128) =
        // 0.78125.
        xTexGenScale = (float) (1.0/(xSpace * xTexSize));
        yTexGenScale = (float) (1.0/(ySpace * yTexSize));
        zTexGenScale = (float) (1.0/(zSpace * zTexSize));

        // The minima are always 0 here, so minCoord is the origin.
        minCoord.x = xMin * xSpace;
        minCoord.y = yMin * ySpace;
        minCoord.z = zMin * zSpace;
        maxCoord.x = (xMax / texFactor) * xSpace;
        maxCoord.y = (yMax / texFactor) * ySpace;
        maxCoord.z = (zMax / texFactor) * zSpace;

        // The corner index bits choose the sides: 0-3 take x min, 4-7 x max; 0, 1, 4, 5 take y
        // min; 0, 3, 4, 7 take z min.
        voiPts[0].x = voiPts[1].x = voiPts[2].x = voiPts[3].x = minCoord.x;
        voiPts[4].x = voiPts[5].x = voiPts[6].x = voiPts[7].x = maxCoord.x;
        voiPts[0].y = voiPts[1].y = voiPts[4].y = voiPts[5].y = minCoord.y;
        voiPts[2].y = voiPts[3].y = voiPts[6].y = voiPts[7].y = maxCoord.y;
        voiPts[0].z = voiPts[3].z = voiPts[4].z = voiPts[7].z = minCoord.z + zBumb;
        voiPts[1].z = voiPts[2].z = voiPts[5].z = voiPts[6].z = maxCoord.z + zBumb;
        // Pushes the moved corners into the LineArray; it must follow the assignments above.
        updateVoiShape();
        settingRawData=false;
    }

    /**
     * Allocates the pixel pattern buffers for the current color mode.
     * These buffers are updated to display different 2D CTs 
     * @param force set true to resize regardless of sizes
     */
    private void allocateImageBuffers(boolean force) {
        
        // Requests a collection before a possible large allocation. For example, 3 axes × 512
        // slices × 256×256 bytes is 96 MiB in grayscale, and four times that in ABGR.
        System.gc(); // could be huge
       //////////////////////////////////////////////////////////////////////////
       // never create if exists unless the texture sizes change
       //////////////////////////////////////////////////////////////////////////
        if (m_DoPseudo) {
            // Only the active color mode's stack is built. A stack is rebuilt when it is missing,
            // when the width or height of slice 0 differs, or when forced; cubeDim is not
            // compared.
            if (bufferedImageRGBA[0] == null || (yTexSize != bufferedImageRGBA[0][0].getWidth()) 
                    || (zTexSize != bufferedImageRGBA[0][0].getHeight())
                    || force) {
                System.out
                        .println("Volume:allocateImageBuffers:allocating new X_AXIS RGBA buffers:"
                                + yTexSize + ":" + zTexSize);
                // X-axis slices are yTexSize wide and zTexSize tall, with cubeDim of them.
                bufferedImageRGBA[0] = new BufferedImage[cubeDim];
                dataBufferRGBA[0] = new byte[cubeDim][];
                for (int i = 0; i < cubeDim; i++) {
                    bufferedImageRGBA[0][i] = new BufferedImage(yTexSize, zTexSize,
                            BufferedImage.TYPE_4BYTE_ABGR);
                    // The kept byte array is the image's own backing store, so writes to
                    // dataBufferRGBA change the images without copying. Each pixel takes 4 bytes
                    // in A, B, G, R order.
                    dataBufferRGBA[0][i] = ((DataBufferByte) bufferedImageRGBA[0][i]
                            .getRaster().getDataBuffer()).getData();
                }
            }
        } else { 
          // Grayscale slices use one byte per pixel, so row r of a slice starts at r × width.
          if (bufferedImage[0] == null || (yTexSize != bufferedImage[0][0].getWidth()) 
                  || (zTexSize != bufferedImage[0][0].getHeight())
                  || force) {
              
            System.out.println("Volume:allocateImageBuffers:allocating new X_AXIS buffers:" + yTexSize + ":" + zTexSize);
            bufferedImage[0] = new BufferedImage[cubeDim];
            dataBuffer[0] = new byte[cubeDim][];
            for (int i = 0; i < cubeDim; i++) {
                bufferedImage[0][i] = new BufferedImage(yTexSize, zTexSize,
                        BufferedImage.TYPE_BYTE_GRAY);
                dataBuffer[0][i] = ((DataBufferByte) bufferedImage[0][i]
                        .getRaster().getDataBuffer()).getData();
            }
          }
       }
        
       //////////////////////////////////////////////////////////////////////////
       if (m_DoPseudo) {
           // Y-axis slices are xTexSize wide and zTexSize tall.
           if (bufferedImageRGBA[1] == null || (xTexSize != bufferedImageRGBA[1][0].getWidth()) 
                   || (zTexSize != bufferedImageRGBA[1][0].getHeight())
                   || force) {
               System.out
                       .println("Volume:allocateImageBuffers:allocating new Y_AXIS RGBA buffers:"
                               + xTexSize + ":" + zTexSize);
               bufferedImageRGBA[1] = new BufferedImage[cubeDim];
               dataBufferRGBA[1] = new byte[cubeDim][];
               for (int i = 0; i < cubeDim; i++) {
                   bufferedImageRGBA[1][i] = new BufferedImage(xTexSize, zTexSize,
                           BufferedImage.TYPE_4BYTE_ABGR);
                   dataBufferRGBA[1][i] = ((DataBufferByte) bufferedImageRGBA[1][i]
                           .getRaster().getDataBuffer()).getData();
               }
           }
       } else { 
        // Grayscale Y-axis slices, same size rules as the RGBA branch.
        if (bufferedImage[1] == null || (xTexSize != bufferedImage[1][0].getWidth()) 
                || (zTexSize != bufferedImage[1][0].getHeight())
                || force) {
            System.out.println("Volume:allocateImageBuffers:allocating new Y_AXIS buffers:" + xTexSize + ":" + zTexSize);
            bufferedImage[1] = new BufferedImage[cubeDim];
            dataBuffer[1] = new byte[cubeDim][];
            for (int i = 0; i < cubeDim; i++) {
                bufferedImage[1][i] = new BufferedImage(xTexSize, zTexSize,
                        BufferedImage.TYPE_BYTE_GRAY);
                dataBuffer[1][i] = ((DataBufferByte) bufferedImage[1][i]
                        .getRaster().getDataBuffer()).getData();
            }
         }
       }
        
        if (m_DoPseudo) {
            // Z-axis slices are xTexSize wide and yTexSize tall.
            if (bufferedImageRGBA[2] == null || (xTexSize != bufferedImageRGBA[2][0].getWidth()) 
                    || (yTexSize != bufferedImageRGBA[2][0].getHeight())
                    || force) {
                System.out
                        .println("Volume:allocateImageBuffers:allocating new Z_AXIS RGBA buffers:"
                                + xTexSize + ":" + yTexSize);
                bufferedImageRGBA[2] = new BufferedImage[cubeDim];
                dataBufferRGBA[2] = new byte[cubeDim][];
                for (int i = 0; i < cubeDim; i++) {
                    bufferedImageRGBA[2][i] = new BufferedImage(xTexSize, yTexSize,
                            BufferedImage.TYPE_4BYTE_ABGR);
                    dataBufferRGBA[2][i] = ((DataBufferByte) bufferedImageRGBA[2][i]
                            .getRaster().getDataBuffer()).getData();
                }
            }
        } else { 
         // Grayscale Z-axis slices, same size rules as the RGBA branch.
         if (bufferedImage[2] == null || (xTexSize != bufferedImage[2][0].getWidth()) 
                 || (yTexSize != bufferedImage[2][0].getHeight())
                 || force) {
            System.out.println("Volume:allocateImageBuffers:allocating new Z_AXIS buffers:" + xTexSize + ":" + yTexSize);
            bufferedImage[2] = new BufferedImage[cubeDim];
            dataBuffer[2] = new byte[cubeDim][];
            
            for (int i = 0; i < cubeDim; i++) {
                bufferedImage[2][i] = new BufferedImage(xTexSize, yTexSize,
                        BufferedImage.TYPE_BYTE_GRAY);
                dataBuffer[2][i] = ((DataBufferByte) bufferedImage[2][i]
                        .getRaster().getDataBuffer()).getData();
            }
         }
       }
    }

    /**
     * updates the volume texture according to current threshold and threshold2
     * 
     */
    public int update() {

        // The false-color flag is read on every call; a change switches which stack the rebuild
        // fills.
        boolean oldpseudo = m_DoPseudo;
        m_DoPseudo = context.getFalseColor();
         
        // pseudo color toggled
        if (oldpseudo != m_DoPseudo) {
            // rebuild the textures for the new color mode
            allocateImageBuffers(false);
            // clear(false) zeroes only the newly selected mode's stack; the other mode keeps its
            // old content.
            clearRenderData(false);
            if (m_DoPseudo) {
              // Uses m_ColorLookupTable as it was last fetched; the table is fetched again only in
              // the threshold or lookup branches below.
              updateLookups();
            }
            // After this rebuild editId is 0, unless a branch below rebuilds again and raises it.
            editId=-1;
            try {
                // Do the actual texture building
                updateData();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            oldpseudo = m_DoPseudo;
        }
        
        RendererPanel.m_Progress.setValue(10);
        
        // A rebuild follows when either threshold moved, or when neither moved but the Context
        // reports a lookup change.
        int curThreshold = m_ThresholdAttr.getValue();
        int curThreshold2 = m_Threshold2Attr.getValue();
        if (curThreshold == m_Threshold && curThreshold2 == m_Threshold2) {
            // The Context flag is only read here, not reset.
            if (context.m_LookupUpdated) {
                m_LookupTable = context.getLookupTable();
                m_ColorLookupTable = context.getColorLookupTable();
                updateLookups();
                try {
                    updateData();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        } else {
            // Both the tables and the derived color lookups are refreshed before the rebuild, so
            // the new cutoff and colors apply together.
            m_Threshold = curThreshold;
            m_Threshold2 = curThreshold2;
            m_LookupTable = context.getLookupTable();
            m_ColorLookupTable = context.getColorLookupTable();
            updateLookups();
            if (m_Threshold2 != m_OldThreshold2) {
                m_OldThreshold2 = m_Threshold2;
            }
            try {
                updateData();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        // The caller can compare this with the last value it saw to notice a rebuild.
        return editId;
    }

    private void updateVoiShape() {
        // lineCoords shares its Point3d objects with voiPts, so setting all 24 again carries the
        // corners' current values into the geometry.
        lineArray.setCoordinates(0, lineCoords);
    }

    public LineArray getVoiCoordinates() {
        return lineArray;
    }

    public boolean hasData() {
        // m_dataBufferz is assigned only in updateData, from the grayscale Z stack, so this stays
        // false until a rebuild has run, and also while that stack was never allocated.
        return m_templateData != null && m_dataBufferz != null;
    }

    public void resetData() {

        // Waits for a setRawData still running on another thread before dropping the template.
        if (settingRawData) {
            System.out
                    .println("Volume:resetData:still setting previous data!");
            int loopc = 0;
            long time = System.currentTimeMillis();
            while (true) {
                try {
                   Thread.sleep(50l);
                } catch (InterruptedException ex) { 
                }
                loopc++;
                // Gives up after 100 sleeps of 50 ms, about five seconds. updateData has no
                // finally, so a build that throws leaves its flag set, and this limit keeps the
                // wait bounded.
                if (!settingRawData || loopc >= 100)
                    break;
            }
            System.out
            .println("Volume:resetData:waited:" + (System.currentTimeMillis() - time) + " ms");
        }
        
        if (updatingData) {
            System.out
                    .println("Volume:resetData:still updating previous data!");
            int loopc = 0;
            long time = System.currentTimeMillis();
            while (true) {
                try {
                   Thread.sleep(50l);
                } catch (InterruptedException ex) { 
                }
                loopc++;
                if (!updatingData || loopc >= 100)
                    break;
            }
            System.out
            .println("Volume:resetData:waited:" + (System.currentTimeMillis() - time) + " ms");
        }
        
        // Forced clear, so that a flag left set by a failed or timed-out build does not block
        // later waits.
        settingRawData = false;
        updatingData = false;
        m_templateData = null;
        // -1 makes the next updateData with any threshold of 0 or more clear the stacks first.
        m_OldThreshold = -1;

    }
    
    private void updateLookups() {
        int v;
        for (int i = 0; i < 256; i++) {

            // One pseudo color per output byte value, recomputed whenever the lookups or
            // thresholds change.
            m_PseudoLookup[i] = calcPseudo(i);
            // Bits 16, 8 and 0 of the ARGB int are R, G and B.
            m_PseudoLookupByte3[i][0] = (byte) ((m_PseudoLookup[i] >> 16) & 0xff);
            m_PseudoLookupByte3[i][1] = (byte) ((m_PseudoLookup[i] >> 8) & 0xff);
            m_PseudoLookupByte3[i][2] = (byte) ((m_PseudoLookup[i] >> 0) & 0xff);

            // ARGB order
            if (i == 0) {
                v = i;
                v = v << 8;
            } else {
                v = i;
                v = v << 8;
            }
            v |= i;
            v = v << 8;
            v |= i;
            v = v << 8;
            v |= i;
            // The shifts build i<<24 | i<<16 | i<<8 | i; for example, 0x80 gives 0x80808080.
            m_GrayLookup[i] = v;
        }        
    }
    private int calcPseudo(int d) {
        // Color(int) keeps only the low 24 bits as RGB; d runs 0..255, which sets the minimum
        // table length.
        Color c = new Color(m_ColorLookupTable[d]);

        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(),
                null);

        // Keeps the table's hue and saturation but makes brightness follow the value: d 0 gives
        // black, d 255 full brightness, d 128 about 0.502.
        hsb[2] = ((float)d) / 255.0f;
        int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
        // Forces the alpha byte to fully opaque.
        int v = 0xff000000;
        if (d == 0) {
          v = v | rgb;
        } else {
          v = v | rgb;
        }
        return v;
    }

    private void setUpData(short cube[][], int xSize, int ySize, int zSize, int rendFactor) {

        // An early return leaves editId, the template and the images as they were.
        if (m_templateData == null)
            return;
        if (cube == null)
            return;

        // Marks the textures as changed and resets editId before the rebuild below raises it.
        m_TextureDataChanged = true;
        editId = -1;
        m_RenderFactor = rendFactor;

        double progress = 0.0;
        double step = 10.0/zSize;
        
        // Cube is short data [row][col] 
        int xSize10   = xSize;
        // Offset xSizeRC means R rows down and C columns right in a row-major slice of row length
        // xSize; for example, with xSize 512, xSize21 = 1025.
        int xSize11   = xSize  + 1;
        int xSize12   = xSize  + 2;
        int xSize13   = xSize  + 3;
        int xSize14   = xSize  + 4;
        int xSize20   = xSize  + xSize;
        int xSize21   = xSize  + xSize  + 1;
        int xSize22   = xSize  + xSize  + 2;
        int xSize23   = xSize  + xSize  + 3;
        int xSize24   = xSize  + xSize  + 4;
        int xSize30   = xSize  + xSize  + xSize;
        int xSize31   = xSize  + xSize  + xSize  + 1;
        int xSize32   = xSize  + xSize  + xSize  + 2;
        int xSize33   = xSize  + xSize  + xSize  + 3;
        int xSize34   = xSize  + xSize  + xSize  + 4;
        int xSize40   = xSize  + xSize  + xSize + xSize;
        int xSize41   = xSize  + xSize  + xSize + xSize + 1;
        int xSize42   = xSize  + xSize  + xSize + xSize + 2;
        int xSize43   = xSize  + xSize  + xSize + xSize + 3;
        int xSize44   = xSize  + xSize  + xSize + xSize + 4;
        int xySize = (xSize * ySize);
        int thr = m_Threshold;
        int rytrx = (yDim * xDim);
        int zDimyDim = zDim * yDim;

        
        // Downsample the source data by m_RenderFactor within each slice
        if (m_RenderFactor>1) {
            
            /*
             * For 4,9,16,25 times reduction, want to sum over n^2 and divide by n^2
             */

            for (int iz = m_ZOff, rz = 0; iz < zSize + m_ZOff && rz < zDim; iz+=rendFactor, rz++) {
                // Output slice rz reads source slice m_ZOff + rz × rendFactor, and the slices
                // between are skipped, so averaging is in-plane only. A failure in one slice is
                // printed and the next slice continues.
                try {
                    
                  progress += step;
                            
                  int izxySize = iz * xySize;
                  int rzInd = rz * rytrx;
                  // Both source and output bounds are checked, so the truncated last row or column
                  // is never read.
                  for (int iy = 0, ry = 0; iy < ySize && ry < yDim; iy+=rendFactor , ry++) {
                    int iyxSize = iy * xSize;
                    int ryInd = ry * xDim;
                    // pos is the top-left of the rendFactor×rendFactor source block for output
                    // (rx, ry). For example, factor 2, rx 10, ry 3 reads columns 20-21 of rows
                    // 6-7.
                    for (int ix = 0, rx = 0; ix < xSize && rx < xDim; ix+=rendFactor, rx++) {
                        int pos = ix + iyxSize;
                      switch (m_RenderFactor) {
                      // Shorts are summed as int, so the sum cannot wrap; integer division
                      // truncates toward zero, and the average fits back into a short.
                      case 2:
                          // add the 4-nearest neighbors, scaling to 1/4 (subsample size)
                          m_templateData[rz][ryInd + rx] = (short) ((
                                cube[iz  ][pos           ]
                              + cube[iz  ][pos         + 1]
                              + cube[iz  ][pos + xSize10  ]
                              + cube[iz  ][pos + xSize11]             
                                ) / 4);
                          break;
                      case 3:
                          // add the 9-nearest neighbors, scaling to 1/9 (subsample size)
                          m_templateData[rz][ryInd + rx] = (short)((
                                cube[iz  ][pos           ]
                              + cube[iz  ][pos         + 1]
                              + cube[iz  ][pos         + 2]
                              + cube[iz  ][pos + xSize10]
                              + cube[iz  ][pos + xSize11]             
                              + cube[iz  ][pos + xSize12]      
                              + cube[iz  ][pos + xSize20]  
                              + cube[iz  ][pos + xSize21]    
                              + cube[iz  ][pos + xSize22]
                                ) / 9);
                          break;
                      case 4:
                          // add the 16-nearest neighbors, scaling sto 1/16 (subsample size)
                          m_templateData[rz][ryInd + rx] = (short)((
                                cube[iz  ][pos           ]
                              + cube[iz  ][pos         + 1]
                              + cube[iz  ][pos         + 2]
                              + cube[iz  ][pos         + 3]
                              + cube[iz  ][pos + xSize10]
                              + cube[iz  ][pos + xSize11]
                              + cube[iz  ][pos + xSize12]            
                              + cube[iz  ][pos + xSize13]      
                              + cube[iz  ][pos + xSize20]  
                              + cube[iz  ][pos + xSize21]    
                              + cube[iz  ][pos + xSize22]
                              + cube[iz  ][pos + xSize23]
                              + cube[iz  ][pos + xSize30]
                              + cube[iz  ][pos + xSize31]
                              + cube[iz  ][pos + xSize32]
                              + cube[iz  ][pos + xSize33]
                                ) / 16);
                          break;
                      case 5:
                          // add the 25-nearest neighbors, scaling sto 1/25 (subsample size) 
                          m_templateData[rz][ryInd + rx] = (short)((
                                cube[iz  ][pos           ]
                              + cube[iz  ][pos         + 1]
                              + cube[iz  ][pos         + 2]
                              + cube[iz  ][pos         + 3]
                              + cube[iz  ][pos         + 4]
                              + cube[iz  ][pos + xSize10]
                              + cube[iz  ][pos + xSize11]
                              + cube[iz  ][pos + xSize12]            
                              + cube[iz  ][pos + xSize13]      
                              + cube[iz  ][pos + xSize14]  
                              + cube[iz  ][pos + xSize20]    
                              + cube[iz  ][pos + xSize21]
                              + cube[iz  ][pos + xSize22]
                              + cube[iz  ][pos + xSize23]
                              + cube[iz  ][pos + xSize24]
                              + cube[iz  ][pos + xSize30]
                              + cube[iz  ][pos + xSize31]
                              + cube[iz  ][pos + xSize32]            
                              + cube[iz  ][pos + xSize33]      
                              + cube[iz  ][pos + xSize34]  
                              + cube[iz  ][pos + xSize40]    
                              + cube[iz  ][pos + xSize41]
                              + cube[iz  ][pos + xSize42]
                              + cube[iz  ][pos + xSize43]
                              + cube[iz  ][pos + xSize44]
                                ) / 25);
                          break;
                      // Factors above 5 take the block's top-left sample without averaging.
                      default:
                          m_templateData[rz][ryInd + rx] = cube[iz][pos ];
                      }
                    }
                   }
                } catch (Throwable e) {
                    e.printStackTrace(System.out);
                }
            }
         }

        // Runs even when the template is the caller's own array, which is the factor-1 case with
        // nothing copied.
        updateData();
        
    }
    
    /**
     * Zero-filled scratch arrays used as copy sources; they grow when too small and never shrink.
     */
    byte[] m_ClearArrayByte = null;
    byte[] m_ClearArrayByte4 = null;

    private void clearRenderData(boolean both) {
        boolean sizechanged=false;
        // Sized from the largest texture side, so one scratch array of maxd² bytes (×4 for ABGR)
        // covers a slice on any axis.
        int maxd = yTexSize;
        if (xTexSize>maxd) maxd=xTexSize;
        if (zTexSize>maxd) maxd=zTexSize;

        // both=true clears both color modes' stacks; otherwise only the active mode's stack is
        // cleared.
        if ((m_DoPseudo || both) && (m_ClearArrayByte4==null || m_ClearArrayByte4.length < maxd * maxd * 4)) sizechanged=true;
        if ((!m_DoPseudo || both) && (m_ClearArrayByte==null || m_ClearArrayByte.length < maxd * maxd)) sizechanged=true;
        if (sizechanged) {
            if (m_DoPseudo || both) m_ClearArrayByte4 = new byte[maxd * maxd * 4];
            if (!m_DoPseudo || both) m_ClearArrayByte = new byte[maxd * maxd];
        }

        // Clears the first xDim X-axis slices, yDim Y-axis slices and zDim Z-axis slices, the
        // counts taken from the data size rather than cubeDim.
        for (int ix = xDim; --ix >= 0;) {
            if ((m_DoPseudo||both) && dataBufferRGBA[0] != null && dataBufferRGBA[0][ix] != null) {
                System.arraycopy(m_ClearArrayByte4, 0, dataBufferRGBA[0][ix],
                        0, yTexSize * zTexSize * 4);
            }
            if ((!m_DoPseudo||both) && dataBuffer[0] != null && dataBuffer[0][ix] != null) {
                System.arraycopy(m_ClearArrayByte, 0, dataBuffer[0][ix],
                        0, yTexSize * zTexSize);
            }
        }
        
        for (int ix = yDim; --ix >= 0;) {
            if ((m_DoPseudo||both) && dataBufferRGBA[1] != null && dataBufferRGBA[1][ix] != null) {
                System.arraycopy(m_ClearArrayByte4, 0, dataBufferRGBA[1][ix],
                        0, xTexSize * zTexSize * 4);
            }
            if ((!m_DoPseudo||both) && dataBuffer[1] != null && dataBuffer[1][ix] != null) {
                System.arraycopy(m_ClearArrayByte, 0, dataBuffer[1][ix],
                        0, xTexSize * zTexSize);
            }
        }
        for (int ix = zDim; --ix >= 0;) {
            if ((m_DoPseudo||both) && dataBufferRGBA[2] != null && dataBufferRGBA[2][ix] != null) {
                System.arraycopy(m_ClearArrayByte4, 0, dataBufferRGBA[2][ix],
                        0, xTexSize * yTexSize * 4);
            }
            if ((!m_DoPseudo||both) && dataBuffer[2] != null && dataBuffer[2][ix] != null) {
                System.arraycopy(m_ClearArrayByte, 0, dataBuffer[2][ix],
                        0, xTexSize * yTexSize);
            }
        }
    }

    
    // 256 entries since lookup values are from 0 to 255
    public static int[] m_RenderedHistogram = new int[256];
    /**
     * Shared by all instances; every rebuild sets it true.
     */
    public static volatile boolean m_TextureDataChanged = true;
    /**
     * Threshold of the last rebuild. Voxels below the threshold are skipped rather than written as
     * 0, so a raised threshold needs a clear first; a lowered one only adds texels.
     */
    private int m_OldThreshold = -1;

    boolean m_DoPseudo=false;
    /**
     * Working references to the current stacks' slice arrays, read by the inner loops; updateData
     * sets them before each build.
     */
    private byte[][] m_dataBufferz;
    private byte[][] m_dataBuffery;
    private byte[][] m_dataBufferx;
    private byte[][] m_dataBufferzRGBA;
    private byte[][] m_dataBufferyRGBA;
    private byte[][] m_dataBufferxRGBA;
    
    /**
     * Rebuilds the texture slices from the template data using the current
     * threshold, lookup table and crop.
     */
    private void updateData() {

        // Without a template this is a no-op and editId does not change.
        if (m_templateData == null)
            return;

        // There is no finally, so an exception below leaves this flag true until resetData forces
        // it off.
        updatingData = true;

        // get the crop
        int cminX, cminY, cminZ;
        int cmaxX, cmaxY, cmaxZ;
        int cropvals[] = context.getCrop();
        boolean docrop=false;
        // A first crop value of 0 or more enables cropping; the maxima then serve as exclusive
        // loop bounds.
        if (cropvals[0] >= 0) {
            docrop=true;
        } 
        // Crop values are in source coordinates and are divided into template coordinates; for
        // example, x 100..400 with factor 2 gives 50..200.
        cminX = cropvals[0];
        cminX = cminX/m_RenderFactor;

        cmaxX = cropvals[1];
        cmaxX = cmaxX/m_RenderFactor;

        cminY = cropvals[2];
        cminY = cminY/m_RenderFactor;

        cmaxY = cropvals[3];
        cmaxY = cmaxY/m_RenderFactor;

        cminZ = cropvals[4];
        cminZ = cminZ/m_RenderFactor;

        cmaxZ = cropvals[5];
        cmaxZ = cmaxZ/m_RenderFactor;

        // Only the maxima are clamped to the template size; the minima are used as given.
        if (cmaxX>xDim) cmaxX=xDim;
        if (cmaxY>yDim) cmaxY=yDim;
        if (cmaxZ>zDim) cmaxZ=zDim;

        int xmin,xmax,ymin,ymax,zmin,zmax;
        if (docrop) {
           xmin = cminX;
           xmax = cmaxX;
           ymin = cminY;
           ymax = cmaxY;
           zmin = cminZ;
           zmax = cmaxZ;
        } else {
           xmin = 0;
           xmax = xDim;
           ymin = 0;
           ymax = yDim;
           zmin = 0;
           zmax = zDim;
        } 

        int iy, iz;
        int izInd, iyInd;

        int th = m_Threshold;
        
        // Raising the cutoff must erase texels that no longer pass, because the loops only write
        // passing voxels.
        if (th > m_OldThreshold) {
            clearRenderData(false);
        }
        m_OldThreshold = th;

        // A new array per rebuild: anyone holding the old reference keeps stale counts.
        m_RenderedHistogram = new int[256];
        int updoops = 0;
        
        // Taken from the grayscale stacks, which may be null in pseudo mode; the grayscale loops
        // run only when not in pseudo mode.
        m_dataBufferz = dataBuffer[2];
        m_dataBuffery = dataBuffer[1];
        m_dataBufferx = dataBuffer[0];
        
        double progress = 10.0;
        // Integer division: zDim 128 gives step 1, and any zDim under 75 gives 0, so the progress
        // bar stays at 10.
        double step = zDim/75;
        
        // The RGBA path handles texFactor inside its offsets and inner loop, using 4 bytes per
        // pixel.
        if (m_DoPseudo) {
      
          m_dataBufferzRGBA = dataBufferRGBA[2];
          m_dataBufferyRGBA = dataBufferRGBA[1];
          m_dataBufferxRGBA = dataBufferRGBA[0];
          int zytex, zxtex, yxtex, izIndpiyInd;
          int yDimxDim = yDim*xDim;
          // Slices run from zmax-1 down to zmin. Template slice iz goes to texture slice
          // zDim-iz-1, flipping z: with 128 slices, iz 0 lands in 127.
          for (izInd = (zmax-1) * yDimxDim, iz = zmax; --iz >= zmin; izInd-= yDimxDim) {
              RendererPanel.m_Progress.setValue((int)progress);
              progress += step;
              int zdimiz1 = (zDim - iz - 1);
              // The texture row offsets use the z index scaled by texFactor, but the Z-stack slice
              // index stays unscaled.
              int zdimiz2 = texFactor > 1 ? (zdimiz1 / texFactor) : zdimiz1;
              // zytex is the row start in an X-axis slice (width yTexSize) and zxtex the row start
              // in a Y-axis slice, ×4 for ABGR.
              zytex = zdimiz2 * yTexSize * 4;
              zxtex = zdimiz2 * xTexSize * 4;
              for (iyInd = (ymax-1) * xDim, iy = ymax; --iy >= ymin; iyInd-= xDim) {
                  int iy2 = texFactor > 1 ? (iy / texFactor) : iy;
                  // Row start in the Z-axis slice, 4 bytes per pixel.
                  yxtex = iy2 * xTexSize * 4;
                  izIndpiyInd = izInd + iyInd;
                  innerLoopRGBARendFact(xmax, xmin, iz, iyInd, zdimiz1, iy, iy2, th, yxtex, zxtex, zytex);
              }
          }
        } else {
            System.nanoTime();
            // non pseudo color 
            if (texFactor > 1) {
                // oversampling with 2x xTexSize & yTexSize
                int zytex, zxtex, yxtex, izIndpiyInd;
                int yDimxDim = yDim*xDim;
                // The divisor 2 matches texFactor, whose only value above 1 set in setRawData is
                // 2.
                for (izInd = (zmax-1) * yDimxDim, iz = zmax; --iz >= zmin; izInd-= yDimxDim) {
                    RendererPanel.m_Progress.setValue((int)progress);
                    progress += step;
                    int zdimiz1 = (zDim - iz - 1);
                    zytex = (zdimiz1/2) * yTexSize;
                    zxtex = (zdimiz1/2) * xTexSize;
                    // Starts at ymax-2 so that row iy+1 exists for the 2×2 average; iyInd always
                    // equals iy × xDim.
                    for (iyInd = (ymax-2) * xDim, iy = ymax-1; --iy >= ymin; iyInd-= xDim) {
                      int iy2 = (iy/2);
                      yxtex = iy2 * xTexSize;
                      izIndpiyInd = izInd + iyInd;
                      innerLoopBWRendFact(xmax, xmin, iz, iyInd, zdimiz1, iy, iy2, th, yxtex, zxtex, zytex, yDimxDim);
                    }
                }
            } else {
                // normal size texture
                int zytex, zxtex, yxtex, izIndpiyInd;
                int yDimxDim = yDim*xDim;
                for (izInd = (zmax-1) * yDimxDim, iz = zmax; --iz >= zmin; izInd-= yDimxDim) {
                    RendererPanel.m_Progress.setValue((int)progress);
                    progress += step;
                    // Full-size textures: the template and texel indices are equal, one byte per
                    // pixel.
                    int zdimiz1 = (zDim - iz - 1);
                    zytex = zdimiz1 * yTexSize;
                    zxtex = zdimiz1 * xTexSize;
                    for (iyInd = (ymax-1) * xDim, iy = ymax; --iy >= ymin; iyInd-= xDim) {
                      yxtex = iy * xTexSize;
                      izIndpiyInd = izInd + iyInd;
                      innerLoopBW(xmax, xmin, iz, iyInd, zdimiz1, iy, th, yxtex, zxtex, zytex);
                    }
                }
            }
        }
        
        if (updoops > 0) {
            System.out.println("Volume:updateData:oops:" + updoops);
        } 
        // Called once the histogram has been fully counted for this rebuild.
        Levels3dDlg.updateResultHistogram();
        
        m_TextureDataChanged=true;
        // Incremented only after a completed pass, so a build that throws does not advance editId.
        editId++;
        updatingData = false;
    }

    /**
     * Fills one template row into the grayscale textures used when texFactor is 2. The Z-axis
     * texel comes from a 2×2 average and is gated by th; the X- and Y-axis texels use two-sample
     * averages along y and z, written only when that gate passes.
     */
    void innerLoopBWRendFact(int xmax,
                             int xmin,
                             int iz,
                             int yInd,
                             int zdimiz1,
                             int iy,
                             int iy2,
                             int th,
                             int yxtex,
                             int zxtex,
                             int zytex,
                             int yDimxDim
                             ) {
      int tx;
       // Starts at xmax-2, so column ix+1 stays within the row.
       for (int ix = xmax - 1; --ix >= xmin;) {
           // The 2x2 average steps one row by adding xDim, the row length of the slice, to the
           // index.
           tx = (m_templateData[iz][yInd + ix] +
                 m_templateData[iz][yInd + ix + 1] +
                 m_templateData[iz][yInd + ix + xDim] +
                 m_templateData[iz][yInd + xDim + ix + 1]
                 ) / 4;
          // Clamped so that the lookup index is always within the table.
          if (tx < 0) tx = 0;
          if (tx > m_LookupTable.length - 1) tx = m_LookupTable.length - 1;
          // Only the 2×2 average is tested against the threshold; ty and tz are not.
          if (tx >= th) {
            try {
              int ty = (m_templateData[iz][yInd + ix] + 
                       m_templateData[iz][yInd + ix + xDim])/2;
              // At the last template slice, iz+1 is past the end. The exception skips the X and Y
              // writes, but the Z write below still happens.
              int tz = (m_templateData[iz][yInd + ix] + 
                       m_templateData[iz+1][yInd + ix])/2;
              if (ty < 0) ty = 0;
              if (ty > m_LookupTable.length - 1) ty = m_LookupTable.length - 1;
              if (tz < 0) tz = 0;
              if (tz > m_LookupTable.length - 1) tz = m_LookupTable.length - 1;
              int valy = m_LookupTable[ty];
              int valz = m_LookupTable[tz];
              // Y-axis slice iy takes the z-average at column ix/2, and X-axis slice ix takes the
              // y-average at column iy2; both slice indices stay at full resolution.
              m_dataBuffery[iy][zxtex + (ix / 2)] = (byte)valz;
              m_dataBufferx[ix][zytex + iy2] = (byte)valy;
            } catch (Exception e) {
              // row/col limits truncated
            }
            int valx = m_LookupTable[tx];
            m_RenderedHistogram[valx]++;
            // Adjacent ix share texel ix/2. Because ix descends, the even one of a pair writes
            // last when both pass the threshold.
            m_dataBufferz[zdimiz1][yxtex + (ix / 2)] = (byte)valx;
         } 
      }
    }
    
    /**
     * Full-size grayscale build of one row: each passing voxel writes the same lookup byte into
     * all three stacks.
     */
    void innerLoopBW (int xmax,
                       int xmin,
                       int iz,
                       int yInd,
                       int zdimiz1,
                       int iy,
                       int th,
                       int yxtex,
                       int zxtex,
                       int zytex
                       ) {
      int t;
      int valx;
       // The pre-decrement runs ix from xmax-1 down to xmin.
       for (int ix = xmax; --ix >= xmin;) {
          t = m_templateData[iz][yInd + ix];
          if (t < 0) t = 0;
          if (t > m_LookupTable.length - 1) t = m_LookupTable.length - 1;
          if (t >= th) {
            valx = m_LookupTable[t];
            m_RenderedHistogram[valx]++;
            // Voxel (ix, iy) of output z-slice zdimiz1 lands at (ix, iy) in Z slice zdimiz1, at
            // (ix, zdimiz1) in Y slice iy and at (iy, zdimiz1) in X slice ix. This needs each size
            // to be at most its texture size, or the write throws.
            m_dataBufferz[zdimiz1][yxtex + ix] = (byte)valx;
            m_dataBuffery[iy][zxtex + ix] = (byte)valx;
            m_dataBufferx[ix][zytex + iy] = (byte)valx;
         } 
      }
    }       

    /**
     * Pseudo-color build of one row: each passing voxel writes one ABGR pixel into each of the
     * three stacks.
     */
    void innerLoopRGBARendFact (int xmax,
                                int xmin,
                                int iz,
                                int yInd,
                                int zdimiz1,
                                int iy,
                                int iy2,
                                int th,
                                int yxtex,
                                int zxtex,
                                int zytex
                                ) {
       for (int ix = xmax; --ix >= xmin;) {
          int t = m_templateData[iz][yInd + ix];
          if (t < 0) t = 0;
          if (t > m_LookupTable.length - 1) t = m_LookupTable.length - 1;
          if (t >= th) {
            // Scales the column for the half-size textures; the X-stack slice is still indexed by
            // the unscaled ix.
            int ix2 = texFactor>1?(ix/texFactor):ix;
            // b&0xff restores 0..255, which indexes both the histogram and the color bytes.
            byte b = (byte)m_LookupTable[t];
            m_RenderedHistogram[b&0xff]++;

            byte br = m_PseudoLookupByte3[b&0xff][0];
            byte bg = m_PseudoLookupByte3[b&0xff][1];
            byte bb = m_PseudoLookupByte3[b&0xff][2];

            // Alpha is the gray value itself, so darker voxels are more transparent and value 0 is
            // fully transparent.
            m_dataBufferzRGBA[zdimiz1][yxtex + (ix2 * 4)] = b; // A
            m_dataBufferzRGBA[zdimiz1][yxtex + (ix2 * 4) + 1] = bb; // B
            m_dataBufferzRGBA[zdimiz1][yxtex + (ix2 * 4) + 2] = bg; // G
            m_dataBufferzRGBA[zdimiz1][yxtex + (ix2 * 4) + 3] = br; // R

            m_dataBufferyRGBA[iy][zxtex + (ix2 * 4)] = b; // A
            m_dataBufferyRGBA[iy][zxtex + (ix2 * 4) + 1] = bb; // B
            m_dataBufferyRGBA[iy][zxtex + (ix2 * 4) + 2] = bg; // G
            m_dataBufferyRGBA[iy][zxtex + (ix2 * 4) + 3] = br; // R

            m_dataBufferxRGBA[ix][zytex + (iy2 * 4)] = b; // A
            m_dataBufferxRGBA[ix][zytex + (iy2 * 4) + 1] = bb; // B
            m_dataBufferxRGBA[ix][zytex + (iy2 * 4) + 2] = bg; // G
            m_dataBufferxRGBA[ix][zytex + (iy2 * 4) + 3] = br; // R
         } 
      }
   }

}
