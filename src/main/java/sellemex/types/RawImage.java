/*
 * Holds a 3D grayscale volume as a stack of frames, stored as 16-bit frames (one array per frame)
 * and/or one flat 8-bit array, and loads such volumes from raw files whose byte size selects the
 * dimensions. readRawImage decodes each frame into the stack, then clips or rescales values to 12
 * bits. getMaxValue and getMinValue compute the value range lazily and cache it, and the 12-bit
 * operations refresh that cache. getAsCube pads the stack to equal edge lengths and hands frames
 * over to the new image. getFrameAsBufferedImage turns one frame into an 8- or 16-bit gray image.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public final class RawImage implements Serializable {

	/**
	 * All frames back to back, width*height bytes each, so frame n starts at n*width*height.
	 */
	private byte[] m_Data8;
	/**
	 * One row-major array of width*height values per frame; a frame may be null after deleteFrame.
	 */
	private short [][] m_Data16;
	private int m_RawPixelSize;
	private int m_Width;
	private int m_Height;
	private int m_NumFrames;
	/**
	 * Zero means the range is not yet computed, so an image whose maximum is really 0 recomputes
	 * on every call.
	 */
	private int m_MaxValue;
	private int m_MinValue;

	
	public RawImage(int width, int height, int numFrames,
			short[][] data16, byte[] data8) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data16;
		m_Data8 = data8;
	}
	
	/**
	 * Splits a flat array into frames of width*height; for a 2x2x3 volume with only 8 values,
	 * frames 0 and 1 are copied and the loop stops, leaving frame 2 null.
	 */
	public RawImage(int width, int height, int numFrames,
			short[] data16, byte[] data8) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = new short[numFrames][];
		
		int offset = 0;
		for (int i=0; i<numFrames; ++i) {
			m_Data16[i] = new short[width*height];
			System.arraycopy(data16, offset, m_Data16[i], 0, width*height);
			offset += width*height;
			if (offset >= data16.length)
				break;
		}
		m_Data8 = data8;
	}

	/**
	 * True only when width, height and frame count are all equal.
	 */
	public boolean isSymmetric() {
		if (m_Width == m_Height && m_Width == m_NumFrames) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public int getRawPixelSize() {
		return m_RawPixelSize;
	}

	public int getWidth() {
		return m_Width;
	}

	public int getHeight() {
		return m_Height;
	}
	
	public void setWidth(int width) {
		m_Width = width;
	}
	
	public void setHeight(int height) {
		m_Height = height;
	}

	public int getNumFrames() {
		return m_NumFrames;
	}

	public void setNumFrames(int frames) {
		m_NumFrames = frames;
	}
	
	public short[][] getData16() {
		return m_Data16;
	}
	
	public void setData16(short[][] data) {
		m_Data16 = data;
	}
	
	/**
	 * Drops the frame reference; out-of-range indices are ignored.
	 */
	public void deleteFrame(int nFrame) {
		
		if (m_Data16.length > nFrame) {
			m_Data16[nFrame] = null;
		}
	}
	
	/**
	 * Does nothing when the index is past the last frame or the buffer holds fewer than
	 * width*height values.
	 */
	public void getFrame16(int nFrame, short[] buffer) {
		
		int size = m_Width*m_Height;
		
		if (nFrame < m_Data16.length && buffer.length >= size) {
			System.arraycopy(m_Data16[nFrame], 0, buffer, 0, size);
		}
	}
	
	/**
	 * Allocates the frame on first write, so frames of a freshly built stack can start as null.
	 */
	public void setFrame16(int nFrame, short[] buffer) {
		
		int size = m_Width*m_Height;
		
		if (nFrame < m_Data16.length && buffer.length >= size) {
			
			if (m_Data16[nFrame] == null) {
				m_Data16[nFrame] = new short[size];
			}
			
			System.arraycopy(buffer, 0, m_Data16[nFrame], 0, size);
		}
		
	}

	private void getFrame8(int nFrame, byte[] buffer) {
		
		int size = m_Width*m_Height;
		int addr = nFrame*size;
		
		
		if (addr+size <= m_Data8.length && buffer.length >= size) {
			System.arraycopy(m_Data8, addr, buffer, 0, size);
		}
	}
	
	/**
	 * The preferred depth wins if that data exists; otherwise 8-bit data is used before 16-bit,
	 * and null is returned when neither exists.
	 */
	public BufferedImage getFrameAsBufferedImage(int nFrame, int preferredDepth) {
		
		int type = -1; 
		
		if (preferredDepth == 8 && m_Data8 != null) {
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		else if (preferredDepth == 16 && m_Data16 != null) {
			type = BufferedImage.TYPE_USHORT_GRAY;
		}
		else if (m_Data8 != null) {
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		else if (m_Data16 != null) {
			type = BufferedImage.TYPE_USHORT_GRAY;
		}
		
		if (type < 0) {
			return null;
		}
		else {
			
			// The frame is copied into the array ImageTools returns for this new image.
			BufferedImage image = new BufferedImage(m_Width, m_Height, type);	
			
			if (type == BufferedImage.TYPE_BYTE_GRAY) {
				byte[] arr8 = ImageTools.getArray8(image);
				getFrame8(nFrame, arr8);
			}
			else {
				short[] arr16 = ImageTools.getArray16(image);
				getFrame16(nFrame, arr16);
			}
			
			return image;
		}
	}
	
	/**
	 * Scans 16-bit data before 8-bit data and stores both minimum and maximum from one pass.
	 */
	public int getMaxValue() {
		
		if (m_MaxValue == 0) {
			
			if (m_Data16 != null) {
				
				int[] minMax = ImageStatistics.getMinMax16A(m_Data16);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			}
			else if (m_Data8 != null) {
				
				int[] minMax = ImageStatistics.getMinMax8(m_Data8);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			}
		}
		
		return m_MaxValue;
	}
	
	public void setMinValue(int min) {
		m_MinValue = min;
	}
	
	public void setMaxValue(int max) {
		m_MaxValue = max;
	}
	
	/**
	 * Triggers the shared scan, so the minimum is computed together with the maximum.
	 */
	public int getMinValue() {
		
		if (m_MaxValue == 0) {
			getMaxValue();
		}
		
		return m_MinValue;
	}
	
	/**
	 * Resetting the cached maximum forces a fresh scan before deciding whether clipping is needed.
	 */
	public void clipTo12() {
		
		int max;
		
		if (m_Data16 != null) {
			m_MaxValue = 0;
			max = getMaxValue();
			
			if (max > 4095) {
	
				int len = m_Data16.length;
				
				for (int n=0; n<len; ++n) {
					for (int m=0; m<m_Data16[n].length; ++m) {
						// Masking with 0xFFFF reads the short as unsigned, so a stored value of
						// 40000 (negative as a short) is compared as 40000.
						if ((((int)m_Data16[n][m]) & 0xFFFF) > 4095) {
							m_Data16[n][m] = 4095;
						}
					}
				}
				
				m_MaxValue = 4095;
			}		
		}
	}
	
	public void scaleTo12() {
		
		int max;
		short[] lut;
		if (m_Data16 != null) {
			m_MaxValue = 0;
			max = getMaxValue();
			
			if (max > 4095) {
				
				// The table is indexed by the unsigned pixel value, hence max+1 entries covering 0
				// to max.
				lut = new short[max+1];
				Lut.calc16to12Lut(lut, 0, max);

				for (int n=0; n<m_Data16.length; ++n) {
					for (int m=0; m<m_Data16[n].length; ++m) {
						m_Data16[n][m] = lut[m_Data16[n][m] & 0xFFFF];
					}
				}
				
				m_MaxValue = 4095;
			}		
		}
	}
	
	/**
	 * Returns this when all three sizes already match; otherwise the result takes frames from this
	 * image, leaving this image's frames either shared or deleted.
	 */
	public RawImage getAsCube() {
		
		int max1 = Math.max(m_Width, m_Height);
		int max2 = Math.max(m_Width, m_NumFrames);
		
		int max = Math.max(max1, max2);

		
		if ( (Math.abs(m_Width - max) < 1) &&
			 (Math.abs(m_Height - max) < 1) &&
			 (Math.abs(m_NumFrames - max) < 1)) {
			//already a cube
			return this;
		}
		else {
			
			int frameSize = m_Width*m_Height;
			int newFrameSize = max*max;
			// Offsets centre the volume; for 501x501x311, max is 501 and deltaZ is 95, so source
			// frames land at 95 to 405.
			int deltaX = (max - m_Width)/2;
			int deltaY = (max - m_Height)/2;
			int deltaZ = (max - m_NumFrames)/2;
			
			int begX = deltaX;
			
			int begY = deltaY;
			int endY = begY+m_Height;
			
			int begZ = deltaZ;
			int endZ = begZ+m_NumFrames;
			
			short[][] data16 = new short[max][];
			
			RawImage newRawImage = new RawImage(max, max, max, data16, null);
			
			// Here frames are shared with this image rather than copied.
			if (max - m_Width == 0 && max - m_Height == 0) {
				//just deal with frames
				
				System.out.println("RawImage:getAsCube:allocating "+max*max*deltaZ*2*2+" new bytes");
				
				//one shared empty frame pads both ends
				short[] empty_frame = new short[max*max];
				
				int i;
				for (i=0; i<deltaZ; ++i) {
					data16[i] = empty_frame;
				}
				
				for (; i<deltaZ + m_NumFrames; ++i) {
					data16[i] = m_Data16[i-deltaZ];
				}
				
				for (; i<max; ++i) {
					data16[i] = empty_frame;
				}
			}
			else {
				short[] frame = new short[frameSize];
				short[] newFrame = new short[newFrameSize];
				short[] emptyFrame = new short[newFrameSize];
				short[] row = new short[m_Width];
				
				int rowAddr, newRowAddr;
				
				int nFrame = 0;
				
				for (int z=0; z<max; ++z) {
					if (z < begZ || z >= endZ) {
						//add new empty frame
						data16[z] = new short[newFrameSize];
					}

					if (z >= begZ && z < endZ) {

						if (z > begZ) {
							System.arraycopy(newFrame, 0, emptyFrame, 0, newFrameSize);
						}

						getFrame16(nFrame, frame);

						rowAddr = 0;
						newRowAddr = begX + begY*max;

						//copy each source row centered into the new frame
						for (int y=begY; y<endY; ++y) {
							System.arraycopy(frame, rowAddr, row, 0, m_Width);
							System.arraycopy(row, 0, newFrame, newRowAddr, m_Width);
							rowAddr += m_Width;
							newRowAddr += max;
						}
						
						// setFrame16 copies newFrame into a fresh array, so reusing newFrame for
						// the next frame is harmless.
						newRawImage.setFrame16(z, newFrame);
						// Releases the source frame once copied, so this image keeps no frame data
						// for the copied range.
						deleteFrame(nFrame);
						++nFrame;
					}
				}
			}
			
			return newRawImage;
		}
	}
	
	/**
	 * Bounds are inclusive: minX 10 and maxX 19 give a width of 10.
	 */
	private void trim(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
		
		int frameSize = m_Width*m_Height;
		short[] frame = new short[frameSize];
		
		int newWidth = maxX - minX + 1;
		int newHeight = maxY - minY + 1;
		int newDepth = maxZ - minZ + 1;
		
		int addr;
		
		int newY = 0;
		
		int newFrameSize = newWidth*newHeight;
		int nNewFrame = 0;
		
		short[] newFrame = new short[newFrameSize];
		
		for (int n=minZ; n<=maxZ; ++n) {
			
			getFrame16(n, frame);
			newY = 0;
			
			for (int y=minY; y<=maxY; ++y) {
				addr = n*frameSize + y*m_Width + minX;
				System.arraycopy(m_Data16, addr, newFrame, newY*newWidth, newWidth);
				++newY;
			}

			addr = nNewFrame*newFrameSize;
			++nNewFrame;
			
			System.arraycopy(newFrame, 0, m_Data16, addr, newFrameSize);
		}
		
		m_Width = newWidth;
		m_Height = newHeight;
		m_NumFrames = newDepth;
	}

	/**
	 * True when every value is zero, including for a zero-length frame.
	 */
	private boolean isEmpty(short[] frame) {
		
		int size = frame.length;
		
		for (int i=0; i<size; ++i) {
			
			if (frame[i] != 0) {
				return false;
			}
		}
		
		return true;
	}
	
	public static RawImage readRawImage(String fileName) throws Exception {
		
		return readRawImage(fileName, false);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12) throws Exception {
		
		// Defaults to 501 on each axis, though readRawImage overrides these when the file size
		// matches a known layout.
		return readRawImage(fileName, clipTo12, 501, 501, 501);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12, int width, int height, int depth) throws Exception {
		
		// Clipping and scaling are exclusive here: clipTo12 true clips while reading, false
		// rescales after reading.
		return readRawImage(fileName, clipTo12, width, height, depth, !clipTo12);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12, int width, int height, int depth, boolean scaleTo12) throws Exception {
		
		File file = new File(fileName);
		FileInputStream fis = null;
		
		long filesize = file.length();
		
		
		int pixelSize = 160;
		double scalew = 1;
		
		// Each known size equals width*height*depth*2 bytes, e.g. 501*501*501*2 = 251503002; an
		// unknown size keeps the caller's dimensions.
		if (filesize != 251503002) {	//501x501x501
			if (filesize == 177365672) { //451x451x436
				width = 451;
				height = 451;
				depth = 436;
				pixelSize = 200;
			}
			
			if (filesize == 82791072) { //351x351x336
				width = 351;
				height = 351;
				depth = 336;
				pixelSize = 200;
			}
			
			if (filesize == 58982400) { //512x240x240
				width = 512;
				height = 240;
				depth = 240;
				pixelSize = 100;
				scalew = 0.33333;
			}
			
			if (filesize == 271983882) {	//521x521x501
				width = 521;
				height = 521;
				depth = 501;
				pixelSize = 100;
			}
			
			if (filesize == 434848482) {	//521x521x801
				width = 521;
				height = 521;
				depth = 801;
				pixelSize = 100;
			}
			
			if (filesize == 291663162) {	//501x501x581
				width = 501;
				height = 501;
				depth = 581;
				pixelSize = 100;
			}
			
			if (filesize == 156122622) {	//501x501x311
				width = 501;
				height = 501;
				depth = 311;
				pixelSize = 200;
			}
			
			if (filesize == 31626502) {		//251x251x251
				width = 251;
				height = 251;
				depth = 251;
				pixelSize = 320;
			}
		}
		
		fis = new FileInputStream(file);
		
		int w = width;
		int h = height;
		
		int nPixelsInFrame = w*h;
		int nBytesInFrame = 2 * nPixelsInFrame;

		int numFrames = depth;
		
		int framesRead = 0;
		short value;
		
		int byte1, byte2;
		int nBytesRead;
			
		int addrOut, addrIn, addr, rowAddr;
		int x, y;
		
		short[][] pixels = new short[numFrames][nPixelsInFrame];
		byte[] frameBuf = new byte [nBytesInFrame];
	
		addrIn = 0;
		
		// Frames fill the stack from the last index downwards, reversing the frame order of the
		// file.
		addrOut = nPixelsInFrame*(numFrames-1);
		int zOut = numFrames-1;
		int zf = zOut;
		
		try {
			do {

				nBytesRead = fis.read(frameBuf, 0, nBytesInFrame);

				if (nBytesRead != nBytesInFrame) {
					System.out.println("Done reading raw image");
					break;
				}
				
				addrIn = 0;
				addr=0;
			
				for (y=0; y<h; ++y) {
					
					// Each row is written from its last column backwards, mirroring the frame
					// horizontally.
					rowAddr = addr + w-1;
					
					//reverse byte order
					for (x=0; x<w; ++x) {
						byte2 = ((int)frameBuf[addrIn++]) & 0xFF;
						byte1 = ((int)frameBuf[addrIn++]) & 0xFF;
						// The first byte of each pair is the high byte.
						value = (short)((byte2<<8) + byte1);
						
						if (clipTo12 && (((int)value) & 0xFFFF) > 4095)
							value = 4095;
						
						pixels[zf][rowAddr--] = value;
					}
					addr += w;
				}

				// Stops after depth frames or at the first short read.
				--zf;
				
			} while(++framesRead < numFrames);
		}
		finally {
			fis.close();
		}
		
		if (framesRead < numFrames) {
			// Frames read sit at the top indices; move them to the start.
			short[][] readFrames = new short[framesRead][];
			// With depth 501 and 300 frames read, indices 201 to 500 become 0 to 299.
			System.arraycopy(pixels, numFrames - framesRead, readFrames, 0, framesRead);
			pixels = readFrames;
		}
		
		RawImage rawImage = new RawImage(w, h, framesRead, pixels, null);
		// The pixel size set from the matched file size is stored on the image.
		rawImage.m_RawPixelSize = pixelSize;
		
		if (scaleTo12) {
			rawImage.scaleTo12();
		}
		
		return rawImage;
	}
	
	/**
	 * Reads one sample file and prints any exception.
	 */
	public static void main(String[] args) {
		
		try{
			readRawImage("c:/temp/acase072.rec");

		}
		catch(Exception ex) {
			
			System.out.println(ex);
		}
	}
	
}
