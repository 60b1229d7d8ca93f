/*
 * Holds one gray image with either 8-bit pixels in a byte array or wider pixels in a short array,
 * chosen by type. Every accessor branches on type, reads values as unsigned, and indexes row-major
 * as y*width+x.
 */
package sellemex.tools;

class ImagePlus{
	
	public static int GRAY8 = 1, GRAY12 = 2;
	
	byte[] pixels;
	short[] pixelss;
 	int width; 
 	int type = 1;
 	int height;
 	 	
 	/**
 	 * Allocates no pixel arrays; pixels, width and height are assigned directly by package code.
 	 */
 	public ImagePlus(int type) {
 		this.type = type;
 	}
 	
 	/**
 	 * Deep-copies only the array that matches the source type.
 	 */
 	public ImagePlus(ImagePlus src) {
 		this.type = src.getType();
 		if (src.type == GRAY8) {
 			pixels = new byte[src.pixels.length];
 			System.arraycopy(src.pixels, 0, pixels, 0, pixels.length);
 		}
 		if (src.type == GRAY12) {
 			pixelss = new short[src.pixelss.length];
 			System.arraycopy(src.pixelss, 0, pixelss, 0, pixelss.length);
 		}
 		this.width = src.width; 
 		this.height = src.height;
 	}
 	 
	public int getType() {
		return this.type;
	}
 	
 	public int getWidth () {
 		return width;
 	}
 	
 	public int getHeight () {
 		return height;
 	}
 	
 	/**
 	 * Any type other than GRAY8 reports 4095.
 	 */
 	public int getMaxVal() {
 		if (type == GRAY8)
 			return 255;
 		else
 			return 4095;
 	}
 	 	
 	public final int get(int x, int y) {
 		if (type == GRAY8)
 			return pixels[y*width + x]&255;
 		else
 			return pixelss[y*width + x]&65535;
 	}

 	/**
 	 * The value is narrowed by a cast, so 300 stored in a GRAY8 image reads back as 44.
 	 */
 	public final void set(int x, int y, int value) {
 		if (type == GRAY8)
 			pixels[y*width + x] = (byte)value;
 		else
 			pixelss[y*width + x] = (short)value;
 	}

 	public final int get(int index) {
 		if (type == GRAY8)
 			return pixels[index]&255;
 		else
 			return pixelss[index]&65535;
 	}

 	public final void set(int index, int value) {
 		if (type ==  GRAY8)
 			pixels[index] = (byte)value;
 		else
 			pixelss[index] = (short)value;
 	}
 	
	public final double getf(int x, int y) {
 		if (type ==  GRAY8)
 			return pixels[y*width + x]&255;
 		else
 			return pixelss[y*width + x]&65535;
 	}

 	/**
 	 * Adds 0.5 before truncating, so 12.6 is stored as 13; the index form below truncates without
 	 * rounding.
 	 */
 	public final void setf(int x, int y, double value) {
 		if (type ==  GRAY8)
 			pixels[y*width + x] = (byte)(value+0.5);
 		else
 			pixelss[y*width + x] = (short)(value+0.5);
 	}

 	public final double getf(int index) {
 		if (type ==  GRAY8)
 			return (double)(pixels[index]&255);
 		else
 			return (double)(pixelss[index]&65535);
 	}

 	public final void setf(int index, double value) {
 		if (type ==  GRAY8)
 			pixels[index] = (byte)value;
 		else
 			pixelss[index] = (short)value;
 	}
}
