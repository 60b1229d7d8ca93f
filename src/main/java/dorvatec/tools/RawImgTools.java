/*
 * Static helpers for 16-bit grayscale images held as flat short arrays in row-major order, where a
 * pixel sits at index y*width+x and is read as unsigned through & 0xFFFF. The methods build, crop,
 * shift, pad, rotate, scale and resize these arrays, mostly returning a new array. The
 * level-scaling methods, lutFilterUShortImg and resizeBilinearGray instead write into arrays that
 * already exist. createImg16 and createImg8 copy an array into a new BufferedImage, and
 * getDataBuffer16 hands back a 16-bit image's backing array. The file methods store and load
 * arrays as raw little-endian 16-bit samples, and height is usually derived as length divided by
 * width.
 */
package dorvatec.tools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class RawImgTools
{
    /**
     * Direction codes that rotateToRight and rotateToLeft pass to rotate, which tests for these
     * two values.
     */
    private static final int ROTATE_RIGHT=1;
    private static final int ROTATE_LEFT=2;

    private RawImgTools() {} //inhibit instantiation


    /**
     * Returns an all-zero array of the given pixel count; the shift, pad and scale methods start
     * from it, so any pixel they don't copy into stays 0.
     */
    public static short[] createEmptyImg(int length)
    {
        short[] data = new short[length];
        for(int i=0; i<length; i++)
            data[i] = 0;
		return data;
	}

    public static short[] createImg(int width, int height, short pixVal)
	{
        int length = width*height;
        short[] data = new short[length];
        for(int i=0; i<length; i++)
            data[i] = pixVal;
		return data;
	}


    /**
     * Copies width*height samples into the backing array of a new unsigned 16-bit gray image;
     * imageData must hold at least that many values or arraycopy throws, and later writes to
     * imageData don't reach the image.
     */
    public static BufferedImage createImg16(int width, int height, short[] imageData)
    {
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);

        //get the pointer to image data array
	    WritableRaster raster = bimg.getRaster();
	    DataBuffer buffer = raster.getDataBuffer();
	    short[] arr =  ( (DataBufferUShort) buffer).getData();
        System.arraycopy(imageData, 0, arr, 0, width*height);

        return bimg;
    }


    /**
     * Works like createImg16 for 8-bit gray; bytes are copied as they are, so a stored -1 shows as
     * 255.
     */
    public static BufferedImage createImg8(int width, int height, byte[] imageData)
    {
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        WritableRaster raster = bimg.getRaster();
	    DataBuffer buffer = raster.getDataBuffer();
	    byte[] arr =  ( (DataBufferByte) buffer).getData();
        System.arraycopy(imageData, 0, arr, 0, width*height);


        return bimg;
    }


    //Create a debug image with marked rows (at powers of two) and marked odd columns
    public static short[] createDebugImg(int width, int height)
    {
        short[] data = createImg(width, height, (short)0);

        int markThisX, markThisY;
        boolean markRow;
        // Row 2 is marked first, and markThisY doubles after each marked row, so rows 2, 4, 8, 16
        // and so on are filled while rows 0 and 1 are not; markThisX of 2 makes x%2==1 pick the
        // odd columns on every other row.
        markThisX = markThisY = 2;

        for(int y=0; y<height; y++)
        {
            markRow = (y==markThisY);

            for(int x=0; x<width; x++)
            {
                if(markRow)
                {
                    // -1 is stored as 0xFFFF, the brightest unsigned 16-bit value.
                    data[y*width+x] = -1;
                }
                else if(x%markThisX==1)
                {
                    data[y*width+x] = -1;
                }
            }
            if(markRow)
                markThisY = markThisY*2;
        }
        return data;
    }


    /**
     * Fills pixels in index order with 0, 1, up to maxVal and then wraps to 0, so maxVal 3 gives
     * 0,1,2,3,0,1 and so on; the cast keeps only 16 bits of each value.
     */
    public static short[] createDebugGradientImg(int width, int height, int maxVal)
    {
        short[] data = createImg(width, height, (short)0);
        int pixVal = 0;
        for(int i=0; i<width*height; i++)
        {
            data[i] = (short)pixVal;
            pixVal++;
            if(pixVal > maxVal) pixVal=0;
        }
        return data;
    }


    //Returns a cropped copy of the image
    public static short[] cropImage16(short[] origImg, int origWidth, int origHeight, int newWidth, int newHeight, int offsetX, int offsetY) throws Exception
    {
        // All bounds are checked before any copying, so for consistent dimensions every row copy
        // below stays inside both arrays.
        if(offsetX < 0  ||  offsetY < 0)
        {
            throw new Exception("Cannot crop to negative index!");
        }

        if(offsetX + newWidth > origWidth)
        {
            throw new Exception("Crop area outside of image bounds!");
        }

        if(offsetY + newHeight > origHeight)
        {
             throw new Exception("Crop area outside of image bounds!");
        }

        int origX0, newX0;
        short[] cropped = new short[newWidth*newHeight];

        // Source row y maps to crop row y-offsetY; rows above the crop are skipped and the loop
        // stops after the last crop row, so with offsetY 10 and newHeight 5 source rows 10 to 14
        // are copied and the loop breaks at 15.
        for(int y=0; y<origHeight; y++)
        {
            int newY = y-offsetY;
            if(newY < 0)
                continue;

            if(newY >= newHeight) //this is important optimization!
                break;

            origX0 = y*origWidth;
            newX0 = newY*newWidth;

            // Each row copy starts offsetX into the source row; for example origWidth 100, offsetX
            // 20 and y 12 read from index 1220.
            System.arraycopy(origImg, origX0+offsetX, cropped, newX0, newWidth);
        }

        return cropped;
    }


    /**
     * Returns the image's own backing array, not a copy, for signed or unsigned 16-bit buffers, so
     * writes to it change the image; any other buffer type gives null.
     */
    public static short[] getDataBuffer16(BufferedImage img)
    {
        WritableRaster raster = img.getRaster();
	    DataBuffer buffer = raster.getDataBuffer();
	    short[] arr16 = null;
	    if(buffer.getDataType() == DataBuffer.TYPE_SHORT)
	    {
	        arr16 = ((DataBufferShort)buffer).getData();
	    }
	    else if(buffer.getDataType() == DataBuffer.TYPE_USHORT)
	    {
	        arr16 =  ( (DataBufferUShort) buffer).getData();
	    }

	    return arr16;
    }


    /**
     * Derives the factor from a known maximum so that max maps to 65535; max 4095 gives 16.0037,
     * which is rounded to 16. A max of 0 or less returns 0 and leaves the image unchanged.
     */
    public static int scaleImgLevels16(short[] image, int size, int max)
    {
        if(max <= 0) return 0;
        double dblScale = 65535f / (double)max;
        return scaleImgLevels16(image, size, dblScale);
    }


    /**
     * Uses the integer quotient 65535/max of the largest pixel, so max 1000 gives 65. An all-zero
     * image takes max 1 and factor 65535, which keeps zeros at zero. With autolevels false the
     * factor is 21 regardless of the maximum.
     */
    public static int scaleImgLevels16(short[] image, int size, boolean autolevels)
    {
		//Max value of image
		int max = 0;
		int i = 0;
		int scale = 1;

		while(i<size)
        {
			// Pixels are compared unsigned here, so values above 32767 also set max.
			if((image[i] & 0xFFFF) > max)
                max = image[i] & 0xFFFF;
            i++;
        }

        if(max == 0)
            max = 1;

		scale = 65535/max;
		if(!autolevels)
            scale = 21;

        return scaleImgLevels16(image, size, (double)scale);

    }


   /** scale image levels by the rounded integer factor, clamped to 16 bits */
   private static int scaleImgLevels16(short[] image, int size, double dblScale)
   {
        // Adding 0.5 and then truncating rounds a non-negative factor to the nearest integer, for
        // example 16.0037 to 16 and 2.5 to 3.
        int scale = (int)(dblScale + 0.5d);
        for(int i=0; i<size; i++)
        {
            // The product is formed in int from the unsigned pixel, so it can pass 16 bits and is
            // clamped; 5000 times 16 is 80000, which becomes 65535.
            int value = (0xFFFF & image[i]) * scale;
            if(value > 65535)
            {
                value = 65535;//0xFFFF
            }
            else if(value < 0)
            {
                value = 0;
            }

            image[i] = (short)(value & 0xFFFF);
        }

        // The caller gets back the integer factor that was applied, not the double it passed.
        return scale;
   }


    /**
     * Maps each pixel of src through lut into dest's backing array and returns dest. Both images
     * need 16-bit buffers; if the array lengths differ it prints a message and returns null with
     * dest untouched. lut must have an entry for every unsigned value present in src, up to 65536
     * entries.
     */
    public static BufferedImage lutFilterUShortImg(BufferedImage src, BufferedImage dest, short[] lut) throws Exception
    {
        short[] srcArr16 = getDataBuffer16(src);
        short[] destArr16 = getDataBuffer16(dest);

        if(srcArr16.length != destArr16.length)
        {
            System.out.println("lutFilterUShortImg: Internal Error, images different size");
            return null;
        }

        for(int i=0; i<srcArr16.length; i++)
        {
            short pixVal = srcArr16[i];
            short fromLut = lut[pixVal & 0xFFFF]; //& 0xFFFF reads the pixel as unsigned
            destArr16[i] = fromLut;
        }

        return dest;
    }


    /**
     * colsToAdd holds column indices in the output image. Those columns stay zero and the other
     * output columns take the input columns in order: width 3 with colsToAdd {1} gives width 4,
     * where output columns 0, 2 and 3 take input columns 0, 1 and 2. Indices are expected to be
     * distinct and below the new width so that the skip count matches the added columns.
     */
    public static short[] addZeroColumns(short[] dataToPad, int width, int height, int[] colsToAdd)  throws Exception
    {

        int newWidth = width+colsToAdd.length;
        int newLength = newWidth*height;
        short[]padded = createEmptyImg(newLength);

        int oldX;
        int skipped = 0;

        for(int x=0; x<newWidth; x++)
        {
            //Check if this is a padded column
            boolean skipThis=false;
            for(int i=0; i<colsToAdd.length; i++)
            {
                if(colsToAdd[i] == x)
                {
                    skipThis = true;
                    break;
                }
            }

            if(skipThis)
            {
                skipped++;
            }
            else
            {
                int newX = x;
                oldX = x-skipped;
                for(int y=0; y<height; y++)
                {
                    padded[y*newWidth+newX] = dataToPad[y*width+oldX];
                }
            }


        }

        return padded;
    }


    /**
     * Delegates with scale 1, so values are written unchanged.
     */
    public static void writeShortToFile(short[] data, String filename) throws Exception
    {
        writeShortToFile(data, filename, 1);
    }


    /**
     * Transposes the image: pixel (x,y) goes to index x*origHeight+y, so the result is origHeight
     * wide. A 3 wide, 2 high image holding 0 to 5 becomes 0,3,1,4,2,5. Any remainder of length
     * over origWidth is left zero.
     */
    public static short[] colsToRows(short[] data, int origWidth) throws Exception
    {
        short[] rotated = new short[data.length];
        int origHeight = data.length / origWidth;
        System.out.println("rotate: data dimensions w, h: " + origWidth + " , " + origHeight);

        for(int y=0; y<origHeight; y++)
        {
            for(int x=0; x<origWidth; x++)
            {
                rotated[x*origHeight+y] = data[y*origWidth+x];
            }
        }
        return rotated;
    }



    /** When colsToShift is negative shift to left */
    public static short[] shiftCols(short[] data, int width, int colsToShift) throws Exception
    {
        short[] shifted = createEmptyImg(data.length);
        int height = data.length / width;

        for(int y=0; y<height; y++)
        {
            int offsetY = (y*width);

            // A positive shift moves each row right, zeroing the first colsToShift columns and
            // dropping the last; a negative shift moves left and zeroes the end. Width 4 with
            // shift 1 turns a,b,c,d into 0,a,b,c, and shift -1 gives b,c,d,0. A shift of width or
            // more in either direction leaves all zeros.
            if(colsToShift >= 0)
            {
                for(int x=colsToShift; x<width; x++)
                {
                    shifted[offsetY+x] = data[offsetY+x-colsToShift];
                }
            }
            else
            {
                for(int x=0; x<width+colsToShift; x++)
                {
                    shifted[offsetY+x] = data[offsetY+x-colsToShift];
                }
            }
        }

        return shifted;
    }


    /** when rowsToShift is negative shift to up */
    public static short[] shiftRows(short[] data, int width, int rowsToShift) throws Exception
    {
        short[] shifted = createEmptyImg(data.length);

        // The row shift becomes one flat offset, so a single loop moves whole rows. Width 4 with
        // rowsToShift 2 gives offset 8 and shifted[8]=data[0], leaving the top two rows zero.
        // Negative values move up and zero the bottom rows, and a shift of the full height or more
        // leaves all zeros.
        int offset = rowsToShift*width;

        if(rowsToShift >= 0)
        {
            for(int pos=offset; pos < shifted.length; pos++)
            {
                shifted[pos] = data[pos-offset];
            }
        }
        else
        {
            for(int pos=0; pos < data.length+offset; pos++)
            {
                shifted[pos] = data[pos-offset];
            }
        }

        return shifted;
    }


    /** Scale image width by nearest neighbour ( size=orig.length(in)/width(in)*height(out) */
    public static short[] scaleWidth(short[] orig, int oldWidth, int newWidth)
    {
        // Null data or a non-positive width gives null. Output column x reads input column
        // (int)(x/factor), so old width 4 and new width 6 give factor 1.5 and columns 0,0,1,2,2,3.
        if(orig == null  || oldWidth <= 0  ||  newWidth <= 0)
            return null;

        int height = orig.length/oldWidth;
        double factor = (double)newWidth/oldWidth;
        short[] scaled = createEmptyImg(newWidth*height);

        int oldX;

        for(int y=0; y<height; y++)
        {
            for(int x=0; x<newWidth; x++)
            {
                oldX = (int)( (double)x / factor );
                scaled[y*newWidth+x] = orig[y*oldWidth+oldX];
            }
        }

        return scaled;
    }




    public static short[] rotateToRight(short[] data, int origWidth) throws Exception
    {
        return rotate(data, origWidth, ROTATE_RIGHT);
    }


    public static short[] rotateToLeft(short[] data, int origWidth) throws Exception
    {
        return rotate(data, origWidth, ROTATE_LEFT);
    }


    private static short[] rotate(short[] data, int origWidth, int direction) throws Exception
    {
        short[] rotated = new short[data.length];
        int origHeight = data.length / origWidth;
        System.out.println("rotate: data dimensions w, h: " + origWidth + " , " + origHeight);

        for(int y=0; y<origHeight; y++)
        {
            for(int x=0; x<origWidth; x++)
            {
                // A left turn sends (x,y) to row origWidth-1-x, column y, and a right turn sends
                // it to row x, column origHeight-1-y; both results are origHeight wide. For a 3
                // wide, 2 high image, pixel (0,0) lands at index 4 turning left and at index 1
                // turning right.
                if(direction==ROTATE_LEFT)
                {
                    int newY = origWidth-x-1;
                    int newX = y;
                    rotated[newY*origHeight+newX] = data[y*origWidth+x];
                }
                else if(direction==ROTATE_RIGHT)
                {
                    int newX = origHeight - y - 1;
                    int newY = x;
                    rotated[newY*origHeight+newX] = data[y*origWidth+x];
                }
            }
        }
        return rotated;
    }


    public static void writeShortToFile(short[] data, String filename, int scale) throws Exception
    {
        int pixels = data.length;
        short pix;
        ShortBuffer dataBuf = ShortBuffer.wrap(data);

        //Short has 2 bytes
        ByteBuffer buf = ByteBuffer.allocate(pixels*2);
        // The view writes each value into buf as two little-endian bytes while buf's own position
        // stays 0, so the whole buffer is handed to the channel write.
        ShortBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        pix = 0;
        for(int i=0; i<pixels; i++)
        {

                pix = dataBuf.get();
                // The product is cut back to 16 bits, so it wraps modulo 65536; 40000 times 2
                // stores 14464.
                if(scale > 1) pix = (short)(scale*pix);
                sb.put(pix);

        }

        FileChannel file = new FileOutputStream(filename).getChannel();
        file.write(buf);

        file.close();
    }


  /** Read a little endian *.data file to short array */
  public static short[] readFileToShortArray(String filename) throws Exception
  {
        short[] data = null;
        ByteBuffer buf = null;

        FileChannel file = new FileInputStream(filename).getChannel();

        //fileEmpty
        if(file.size() <= 0)
        {
            // An empty file returns null rather than an empty array.
            file.close();
            return null;
        }

        // The size is cast to int, so files must stay below 2 GB; an odd last byte is read but not
        // turned into a pixel.
        int pixelCount =((int)file.size()) / 2;

        buf = ByteBuffer.allocate((int)file.size());
        data = new short[pixelCount];
        ShortBuffer dataBuf = ShortBuffer.wrap(data);

        file.read(buf);

        // The read leaves the position at the end, and the short view starts at the current
        // position, so it must be reset to 0 first.
        buf.rewind();

        ShortBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        for(int i=0; i<pixelCount; i++)
        {
            dataBuf.put(sb.get());
        }

        sb = null;
        buf = null;
        dataBuf = null;

        file.close();

        //Request garbage collection of the released buffers
        System.gc();

        return data;
  }



     /**
      * The histogram length is the largest unsigned value plus 1, so a peak of 4095 gives 4096
      * bins, and bin v counts the pixels equal to v. An empty array gives a single bin holding 0.
      */
     public static int[] getHistogram(short[] data)
        {
            //Find max val
            int max = 0;

            int pixels = data.length;
            for(int i=0; i<pixels; i++)
            {
                if((data[i] & 0xFFFF) > max)
                    max = data[i] & 0xFFFF;
            }

            int[] histogram = new int[max+1];

            // create a histogram array with count of each gray level
            for( int i=0; i < pixels; i++){
                histogram[ data[i] & 0xFFFF ] ++;
            }

        return histogram;

        }


    /**
     * Walks the bins until the running count passes length/2, so for an even length it returns the
     * upper of the two middle values. For main's data {0,1,1,1,2,17,18,19} the midpoint is 4; the
     * counts run 1 and 4, then reach 5 at value 2, which is returned. An empty array gives 0.
     */
    public static int getMedianValue(short[] data)
    {
        int[] histogram = getHistogram(data);

        int midpoint = data.length / 2;

        // now find the median pixel
        int pixelcounter = 0;
        int median=0;

        for( int n=0; n < histogram.length; n++){
            if ((pixelcounter+histogram[n]) > midpoint){
                median = n;
                break;
            }
            else
            {
                pixelcounter = pixelcounter+histogram[n];
            }
        }

        return median;
    }



    /**
     * Counts down from the top bin and returns the highest value at which the pixels at or above
     * it reach (int)(length*pct); 1000 pixels with pct 0.01 give target 10. If the tail never
     * reaches the target, the loop ends at 0.
     */
    public static int getMaxByPct(short[] img, double pct)
    {
        int[] hist = getHistogram(img);
        int target = (int)((double)img.length*pct);
        int max = hist.length-1;
        int count=0;
        for(max = hist.length-1; max > 0; max--)
        {
            count+=hist[max];
            if(count >= target)
                break;
        }

        return max;
    }


    /**
     * Writes w2*h2 samples into dest row by row, each blending the four source pixels at (x,y),
     * (x+1,y), (x,y+1) and (x+1,y+1) by the fractional offsets. The ratios use w-1 and h-1, which
     * keeps x below w-1 and y below h-1 so the +1 and +w neighbours stay in the array. With w 5
     * and w2 2, x_ratio is 2 and the output columns sample source x 0 and 2.
     */
    public static void resizeBilinearGray(short[] pixels, int w, int h, short[] dest, int w2, int h2)
    {
        int a, b, c, d, x, y, index;

        float x_ratio = ((float)(w-1)) / w2;
        float y_ratio = ((float)(h-1)) / h2;
        float x_diff, y_diff;
        int offset = 0 ;

        for (int i=0; i<h2; i++) {
            for (int j=0; j<w2; j++) {
                x = (int)(x_ratio * j) ;
                y = (int)(y_ratio * i) ;
                x_diff = (x_ratio * j) - x ;
                y_diff = (y_ratio * i) - y ;
                index = y*w+x ;

                a = pixels[index] & 0xffff ;
                b = pixels[index+1] & 0xffff ;
                c = pixels[index+w] & 0xffff ;
                d = pixels[index+w+1] & 0xffff ;

                // Yb = Ab(1-w)(1-h) + Bb(w)(1-h) + Cb(h)(1-w) + Db(wh)
                int gray = (int)(a*(1-x_diff)*(1-y_diff) + b*(x_diff)*(1-y_diff) + c*(y_diff)*(1-x_diff) + d*(x_diff*y_diff));
                dest[offset++] = (short)(gray & 0xffff);
            }
        }
    }


     /**
      * Prints the median of a small sample, which the trace at getMedianValue shows is 2.
      */
     public static void main(String args[])
     {
        try
        {
        short[] data = {0, 1, 1,1,2,17,18,19};
        int median = getMedianValue(data);
        System.out.println("median = "+median);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
     }

}
