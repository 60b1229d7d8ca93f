/*
 * Reads and writes JPEG images through a native library that is loaded when the class is first
 * used. readJpegImage calls the native reader and copies the static width, height and bit count
 * into m_nSize. readJpegBuffImage then turns the returned bytes into an 8-bit or 16-bit gray
 * BufferedImage. The static fields are shared by all instances, so each read and the getSize call
 * that follows it belong together.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class ImageProJ{
  static int m_nWidth = 0;
  static int m_nHeight = 0;
  static int m_nBitCount = 16;
  static {
      // Picks the 64-bit library name for a 64-bit Windows process; System.loadLibrary throws
      // UnsatisfiedLinkError if the library is not found, and the class then fails to load.
      String libName = "imageProJ";	  
      if (RxTools.is64bitWindowsProcess()) {
    	  System.out.println("Windows 64 OS");
    	  libName = "imageProJ_64";
      }
      else {
    	  System.out.println("Windows 32 OS or MAC");
      }
      System.loadLibrary(libName);  
  }  
  
  public short[]		m_nSize; //Array Order [nWidth, nHeight, nBitWidth]
  
  /**
   * Failures in jbInit are logged rather than thrown, so construction always returns an instance.
   */
  public ImageProJ() {
	  try {
		  jbInit();
	  } catch (Exception ex) {
		  RxLogWriter.writeLogMsg("ImageProJ: jbInit failed", ex);
    }  
  }
 
  public short[] readImageSize(String imageName) {	  
	  short[] size = IpGetImageSizeJ(imageName);
	  int nWidth = size[0];
	  int nHeight = size[1];
	  int nByteDepth = size[2];
	  
	  return size;  
  }
  
  
  /**
   * A bit count of 8 gives a TYPE_BYTE_GRAY image filled byte by byte; any other count gives
   * TYPE_USHORT_GRAY filled from byte pairs.
   */
  public BufferedImage readJpegBuffImage(String fileName){
	  BufferedImage buffImage = null;   	
    short[]  size = new short[3];  
    RxLogWriter.writeLogMsg("ImageProJ: Calling DLL function");
    byte []	arrImage = readJpegImage(fileName);
    int nBytes = arrImage.length;
    short nWidth = (short)m_nWidth;
    short nHeight = (short)m_nHeight;
    short biBitWidth = (short) (m_nBitCount);
    
    System.out.printf("Len: %d , Width: %d  Height: %d BitCount: %d\r\n", nBytes, nWidth, nHeight, biBitWidth);
    if(biBitWidth == 8)
    {
    	buffImage = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_BYTE_GRAY);
    	byte[] data = ImageTools.getContiguousArray8(buffImage);
      for(int i =0;i< nBytes-1; i++)
    	  data[i] = (byte) (arrImage[i] & 0xff);
    }
    else
    {
 	    buffImage = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_USHORT_GRAY);
 	    int shortVal = 0;
 	    // the native data comes as byte pairs, low byte first, so both halves are combined into one 16 bit value
 	   short[] data = ImageTools.getContiguousArray16(buffImage);
      for(int i =0, j=0; i< nBytes-2;i=i+2) {
    	  // For example, the bytes 0x34 then 0x12 become 0x1234.
    	  shortVal = (short) (arrImage[i+1] & (short)0xff) << 8;
    	  int shortValLow = arrImage[i] & (short)0xff;
    	  shortVal |= shortValLow;
    	  data[j] = (short) shortVal;
    	  j++;
      }
    }

    return buffImage;  
  }
  
  /**
   * Returns a copy of the values recorded by the last readJpegImage call, so changing the result
   * leaves m_nSize as it is.
   */
  public short[] getSize(){
    short[] size = new short[3];  
    size[0] = m_nSize[0];
    size[1] = m_nSize[1];
    size[2] = m_nSize[2];
    return size;
  }
  /**
   * Relies on m_nSize, which jbInit allocates in the constructor.
   */
  public byte[]    readJpegImage(String imageName){
    byte[]      imageArr = IpReadJpegImageJ(imageName);

    m_nSize[0] = (short)m_nWidth;
    m_nSize[1] = (short)m_nHeight;
    m_nSize[2] = (short)m_nBitCount;
  
    return imageArr;
  }  
  /**
   * Returns whatever status the native writer gives, unchanged.
   */
  public short writeJpeg8Image(String fileName, byte[] data, short[] size){
    short  nRet = 0;
    nRet = Jpeg8WriteJ(fileName, data, size);  

    return nRet;
  }
  public short writeJpeg12Image(String fileName, short[] data, short[] size){
    short  nRet = 0;  

   nRet = Jpeg12WriteJ(fileName, data, size);  

    return nRet;
  }  
  
  private native short[] IpGetImageSizeJ(String imageName);
  private native byte[] IpReadJpegImageJ(String imageName);
  private native short Jpeg8WriteJ(String fileName, byte[] data, short[] size);
  private native short Jpeg12WriteJ(String fileName, short[] data, short[] size);
  
  //________MAIN______________
   public static void main(String[] args){
	 // Reads image.jpg, writes it back as an 8-bit or 12-bit JPEG depending on the bit count, then
	 // saves it as a TIFF.
	 ImageProJ imageproj = new ImageProJ();
	 String fileName = "image.jpg"; 
	 BufferedImage buffImageT;
	 short[] size = new short[3];
	 short nRet;
	 String format;
	 
	 buffImageT = imageproj.readJpegBuffImage(fileName);
     short nWidth = (short)m_nWidth;
	 short nHeight = (short)m_nHeight;
     short biBitWidth = (short) (m_nBitCount);
	 System.out.printf(" Width: %d  Height: %d BitCount: %d\r\n", nWidth, nHeight, biBitWidth);
	 fileName = "JavaImage.jpg";
	 nRet = 0;
	 size[0] = nWidth;
	 size[1] = nHeight;
	 size[2] = biBitWidth;
	 if(size[2] == 8)
	 {
		 byte[] data = ImageTools.getContiguousArray8(buffImageT);
		 nRet = imageproj.writeJpeg8Image(fileName, data, size);  
	 }
	 else
	 {
	 	short[] data = ImageTools.getContiguousArray16(buffImageT);
		 nRet = imageproj.writeJpeg12Image(fileName, data, size);  
	 }
	 
	 format = "tif";
	 try {
		ImageTools.writeImage(buffImageT, "JavaImage.tif", format);
	} catch (Exception ex) {
		System.out.println("Error writing image");
	}
 }      
  
  /**
   * Resets the shared static fields, so creating a new instance also changes the values that other
   * instances read.
   */
  private void jbInit()throws Exception {
	  	m_nWidth = 0;
	    m_nHeight = 0;
	    m_nBitCount = 16;
	    m_nSize = new short[3];
  }
}
