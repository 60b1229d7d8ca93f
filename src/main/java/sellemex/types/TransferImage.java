/*
 * Captures a BufferedImage as plain fields and pixel arrays so it can be serialized, and
 * getAsBufferedImage rebuilds an equivalent image from them. The constructor first normalizes its
 * input: a palette image becomes a new packed-int image, and a child raster is copied to its own
 * buffer at the origin. It then records the data type, the kind of color space, the color model
 * masks and flags, and the sample model layout. getAsBufferedImage reads those same fields back,
 * so the two methods must change together.
 */
package sellemex.types;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.Hashtable;

// Note: all objects passed in the constructor are only referenced, except the pixels of a
// sub-image or palette image, which are copied first

public class TransferImage implements Serializable{

	/**
	 * Only the array matching m_nDataType is filled, with one inner array per bank; the other two
	 * stay null.
	 */
	private byte		m_bArr[][];
	private short		m_sArr[][];
	private int			m_iArr[][];
	
	private int 		m_nDataType;
	private int			m_nWidth;
	private int			m_nHeight;
	private int			m_nBanks;
	
	/**
	 * Rebuild only distinguishes RGB from everything else, so any non-RGB space comes back as
	 * gray.
	 */
	private int 		m_nColorSpaceType;
	/**
	 * Meaningful only for RGB; false makes the rebuild use the linear RGB space.
	 */
	private boolean		m_bIs_sRGB;
	
	/**
	 * When true, the four masks rebuild a DirectColorModel; otherwise they stay 0 and a
	 * ComponentColorModel is built instead.
	 */
	private boolean		m_bDirectColorModel;
	private	int			m_AlphaMask;
	private int			m_RedMask;
	private int			m_GreenMask;
	private int			m_BlueMask;
	
	private int			m_ComponentSize[];
	
	private boolean		m_bHasAlpha;
	private boolean		m_bIsAlphaPremultiplied;

	/**
	 * Copied from a ComponentSampleModel, or defaults that the constructor sets for other sample
	 * models.
	 */
	private int			m_nPixelStride;
	private int			m_nScanlineStride;
	private int			m_BandOffsets[];
	
	private int			m_BitMasks[];	
	
	/**
	 * At most one of these is true; when both are false, the rebuild takes the generic
	 * ComponentSampleModel path.
	 */
	private boolean		m_bIsPixelInterleaved;
	private boolean		m_bSinglePixelPackedSampleModel;
	
	private TransferImage(){
		m_bArr = null;
		m_sArr = null;

		m_nWidth = 0;
		m_nHeight = 0;
	}

	
	/**
	 * Holds the raster's bank arrays themselves, not copies (a sub-image or palette image is
	 * copied first), so pixel edits on either side show
	 * through in the other until this object is serialized.
	 */
	public TransferImage(BufferedImage image){
		m_bArr = null;
		m_sArr = null;
		m_nWidth = 0;
		m_nHeight = 0;
	
		// The image is replaced before its color model is read below, so the recorded model is
		// that of the expanded image, not the palette.
		if(image.getColorModel() instanceof IndexColorModel)
			image = ((IndexColorModel)image.getColorModel()).convertToIntDiscrete(image.getRaster(), false);
		WritableRaster raster = image.getRaster();
		// A child raster shares its parent's buffer, so its banks would hold the whole parent.
		// Copying into a compatible raster of this size avoids that. setRect shifts by the negated
		// minimum: with minX 5 and minY 3, source pixel (5,3) lands at (0,0).
		if(raster.getParent() != null){
			WritableRaster copy = raster.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
			copy.setRect(-raster.getMinX(), -raster.getMinY(), raster);
			raster = copy;
		}
		DataBuffer dataBuffer = raster.getDataBuffer();		
		
		// Selects which array field is filled below. For any other type the constructor returns
		// before the size is set, so width and height stay 0 and getAsBufferedImage returns null.
		m_nDataType = dataBuffer.getDataType();
		m_nBanks = dataBuffer.getNumBanks();
		
		ColorModel cm = image.getColorModel();

		// get color space
		ColorSpace cs = cm.getColorSpace();
		m_nColorSpaceType = cs.getType();
		if(m_nColorSpaceType == ColorSpace.TYPE_RGB)
			m_bIs_sRGB = cs.isCS_sRGB();
		else
			m_bIs_sRGB = false;

		// get the color model
		m_bDirectColorModel = cm instanceof DirectColorModel;
		m_ComponentSize = cm.getComponentSize();
		if(m_bDirectColorModel){
			m_AlphaMask = ((DirectColorModel)cm).getAlphaMask();
			m_RedMask = ((DirectColorModel)cm).getRedMask();
			m_GreenMask = ((DirectColorModel)cm).getGreenMask();
			m_BlueMask = ((DirectColorModel)cm).getBlueMask();
		}
		m_bHasAlpha = cm.hasAlpha();
		m_bIsAlphaPremultiplied = cm.isAlphaPremultiplied();

		// reference the image data banks
		if(m_nDataType == DataBuffer.TYPE_BYTE){
			DataBufferByte buffer = (DataBufferByte)dataBuffer;
			m_bArr = new byte[m_nBanks][];
			for(int n = 0; n < m_nBanks; n++){
				m_bArr[n] = buffer.getData(n);
			}
		} 
		else if(m_nDataType == DataBuffer.TYPE_USHORT){
			DataBufferUShort buffer = (DataBufferUShort)dataBuffer;
			m_sArr = new short[m_nBanks][];
			for(int n = 0; n < m_nBanks; n++){
				m_sArr[n] = buffer.getData(n);
			}
		} 
		else if(m_nDataType == DataBuffer.TYPE_INT){
			DataBufferInt buffer = (DataBufferInt)dataBuffer;
			m_iArr = new int[m_nBanks][];
			for(int n = 0; n < m_nBanks; n++){
				m_iArr[n] = buffer.getData(n);
			}
		} else
			return;

		// get the dimension
		m_nWidth = raster.getWidth();
		m_nHeight = raster.getHeight();

		// get the image parameters
		SampleModel sm = raster.getSampleModel();
		// Component layouts keep their offsets and both strides. The flag matters because the
		// rebuild uses createInterleavedRaster only for the interleaved kind.
		if (sm instanceof ComponentSampleModel) {
			ComponentSampleModel csm = (ComponentSampleModel) sm;
			m_BandOffsets = csm.getBandOffsets();
			m_nPixelStride = csm.getPixelStride();
			m_nScanlineStride = csm.getScanlineStride();
			m_bIsPixelInterleaved = sm instanceof PixelInterleavedSampleModel;
		}
		else if (sm instanceof SinglePixelPackedSampleModel){
			m_bSinglePixelPackedSampleModel = true;
			m_nScanlineStride = ((SinglePixelPackedSampleModel)sm).getScanlineStride();
            m_BitMasks = ((SinglePixelPackedSampleModel) sm).getBitMasks();
		}
		else{
			// Any other sample model gets a one-band layout: one sample per pixel and rows of
			// width samples.
			m_nPixelStride = 1;
			m_nScanlineStride = m_nWidth;
			int nArr[] = {0};
			m_BandOffsets = nArr;
			m_bIsPixelInterleaved = false;
		}
	}
	
	public BufferedImage getAsBufferedImage(){
		// The arrays are all null after the private constructor, or when capture stopped on an
		// unsupported data type.
		if((m_bArr == null) && (m_sArr == null) && (m_iArr == null))
			return null;

		DataBuffer dataBuffer = null;
		if(m_nDataType == DataBuffer.TYPE_BYTE){
			if(m_bArr == null)
				return null;
			// The bank size passed is the length of bank 0, and every bank is given that size.
			dataBuffer = new DataBufferByte(m_bArr, m_bArr[0].length);
		} else if((m_nDataType == DataBuffer.TYPE_USHORT) || (m_nDataType == DataBuffer.TYPE_SHORT)){
			if(m_sArr == null)
				return null;
			dataBuffer = new DataBufferUShort(m_sArr, m_sArr[0].length);
		} else if(m_nDataType == DataBuffer.TYPE_INT){
			if(m_iArr == null)
				return null;
			dataBuffer = new DataBufferInt(m_iArr, m_iArr[0].length);
		}
		if(dataBuffer == null)
			return null;
		
		ColorSpace colorSpace = null;
		if(m_nColorSpaceType == ColorSpace.TYPE_RGB){
			if(m_bIs_sRGB)
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			else
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
		}
		else
			colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		
		ColorModel cm = null;
		if(m_bDirectColorModel){
			// Packed pixel size is the sum of the component sizes: 8+8+8 gives 24 for RGB, and 32
			// with an 8-bit alpha.
			int nBits = 0;
			for(int n = 0; n < m_ComponentSize.length; n++)
				nBits += m_ComponentSize[n];
			cm = new DirectColorModel(	colorSpace,
						nBits,
						m_RedMask,
						m_GreenMask,
						m_BlueMask,
						m_AlphaMask,
						m_bIsAlphaPremultiplied,
						m_nDataType);
		} else {
			// Transparency follows alpha alone: TRANSLUCENT with alpha, OPAQUE without.
			cm = new ComponentColorModel(	colorSpace,
						m_bHasAlpha,
						m_bIsAlphaPremultiplied,
						m_bHasAlpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE,
						m_nDataType); 
		} 
		
		WritableRaster raster = null;
		// Origin (0,0) matches the capture, whose arrays start at the image's top-left pixel.
		if(m_bIsPixelInterleaved)
		    raster = Raster.createInterleavedRaster(	dataBuffer, 
		    											m_nWidth, 
		    											m_nHeight, 
		    											m_nScanlineStride, 
		    											m_nPixelStride,
		    											m_BandOffsets, 
		    											new Point(0,0));
		else if(m_bSinglePixelPackedSampleModel){
		    SinglePixelPackedSampleModel sppsm = 
		    		new SinglePixelPackedSampleModel(
		    				m_nDataType, 
		    				m_nWidth,
                            m_nHeight, 
                            m_nScanlineStride,
                            m_BitMasks);
		    raster = Raster.createWritableRaster(sppsm, dataBuffer, new Point(0,0));
      	}
		else{
            ComponentSampleModel csm = new ComponentSampleModel(
            		m_nDataType, 
            		m_nWidth,
                    m_nHeight, 
                    m_nPixelStride,
                    m_nScanlineStride, 
                    m_BandOffsets);
            raster = Raster.createWritableRaster(csm, dataBuffer, new Point(0,0));
      	}
			
		Hashtable ht = null;    
		
	    // The premultiplied flag comes from the same field the color model was built with, so the
	    // image and model agree.
	    return (new BufferedImage(cm, raster, m_bIsAlphaPremultiplied, ht));
	}
	
	/**
	 * Returns the stored arrays themselves, so a caller's writes change this object's pixels. The
	 * result is null unless the data type was byte.
	 */
	public byte[][] getByteArrays(){
		return this.m_bArr;
	}
	
	public int[] getBandOffsets(){
		return this.m_BandOffsets;
	}

	public int getPixelStride(){
		return this.m_nPixelStride;
	}

	public int getScanlineStride(){
		return this.m_nScanlineStride;
	}
	
}
