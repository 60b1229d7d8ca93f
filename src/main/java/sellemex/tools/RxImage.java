/*
 * Base class that records a BufferedImage's width, height and the scanline stride of its raster,
 * for subclasses that index pixel data.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public abstract class RxImage {


  /** Image width */
  public int width;
  /** Image height */
  public int height;
  /** scanline stride of the encapsulated BufferedImage */
  public int scanlineStride;


  

  

  /**
   * Constructor given a BufferedImage
   */
  public RxImage(BufferedImage bufimage) {
  
      this.width = bufimage.getWidth();
      this.height = bufimage.getHeight();
      // The stride defaults to width. It is replaced only when the raster uses a
      // ComponentSampleModel, whose rows may be longer than the image width.
      this.scanlineStride = width;
      
      WritableRaster raster = bufimage.getRaster();

      SampleModel sm = raster.getSampleModel();
      if( sm instanceof ComponentSampleModel ) {

        ComponentSampleModel csm = (ComponentSampleModel)sm;
        scanlineStride = csm.getScanlineStride();
      }
  }

}
