package torrotor.capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

/**
 * ImagePanel
 *
 */
public class ImagePanel extends JPanel
{
    
    /**
     * image to be displayed on JPanel
     */
    private Image img;
    
    /**
     * scale for 16 bit grayscale images
     */
    private int scale = 1;
    
    /**
     * min BV value allowed
     */
    private int min;
    
    /**
     * max BV value allowed
     */
    private int max;
    
    /**
     * Allows the user to display an image on the panel
     * @param image
     */
    public void setImage(Image image)
    {
        img = image;

        // The panel's size is fixed exactly to the image's size, so the layout cannot stretch it.
        Dimension size = new Dimension(img.getWidth(null), img.getHeight(null));

        setSize(size);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);

        repaint();
    }
    
    /**
     * Sets the buffered image in this panel and resizes it appropriately
     * @param bimg
     */
    private void setImage(BufferedImage bimg, int width, int height) {

        //resize image to fill up panel
        int cw = getWidth();
        // Leaves 15 pixels at the bottom of the panel unused by the image.
        int ch = getHeight() - 15;

        BufferedImage cur = new BufferedImage(cw, ch, bimg.getType());

        Graphics2D g2 = cur.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        double xoff = 0.0;
        double yoff = 0.0;

        double neww = (double)cw;
        double newh = (double)ch;

        // Fits the image while keeping its aspect ratio and centres it on black. For example, a
        // 400x300 panel with a 200x100 image gives ratio 2, height 200 and yoff 50.
        if((double)width * ch > (double)height * cw){
            double ratio = (double)cw / (double)width;
            newh = ratio * height;
            if(newh < ch){
                yoff = (ch - newh) / 2.0;
            }
        }else{
            double ratio = (double)ch / (double)height;
            neww = ratio * width;
            if(neww < cw){
                xoff = (cw - neww) / 2.0;
            }
        }

        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, cw, ch);
        // The source rectangle from 1,1 to width-2,height-2 leaves out the outer ring of pixels.
        g2.drawImage(
            bimg, (int)xoff, (int)yoff, (int)(neww + xoff), (int)(newh + yoff),
            1, 1, width - 2, height - 2, null
        );
        g2.dispose();

        img = cur;
        repaint();
    }
    
    /**
     * Sets the image to display on this panel, using a byte array
     * @param image
     * @param width
     * @param height
     */
    public void setImage(byte[] image, int width, int height) {

        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = bimg.getRaster();
        DataBuffer buffer = raster.getDataBuffer();
        byte[] arr = ((DataBufferByte)buffer).getData();
        // Only width*height elements are copied, so the input array must hold at least that many.
        System.arraycopy(image, 0, arr, 0, width*height);

        setImage(bimg, width, height);

    }

    /**
     * Sets the color image to display on this panel, using an integer array
     * @param image
     * @param width
     * @param height
     */
    public void setColorImage(int[] image, int width, int height) {

        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        WritableRaster raster = bimg.getRaster();
        DataBuffer buffer = raster.getDataBuffer();
        int[] arr = ((DataBufferInt)buffer).getData();
        System.arraycopy(image, 0, arr, 0, width*height);

        setImage(bimg, width, height);

    }
    
    /**
     * Sets the image to be displayed on this panel, using an unsigned short array
     * @param image
     * @param width
     * @param height
     */
    public void setImage(short[] image, int width, int height) {
        
        //copy in panel
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = bimg.getRaster();
        DataBuffer buffer = raster.getDataBuffer();
        short[] arr = ((DataBufferUShort)buffer).getData();
        System.arraycopy(image, 0, arr, 0, width*height);
        
        setImage(bimg, width, height);
        
    }
    
    /**
     * Automatically scales a given image with a max BV
     * @param image
     * @param size
     */
    public void scaleImage(short[] image, int size) {

        // Reads each short as an unsigned 16 bit value when finding the
        // maximum.
        int max = 0;

        for(int i = 0; i < size; i++){
            if((image[i] & 0xFFFF) > max){
                max = image[i] & 0xFFFF;
            }
        }

        if(max == 0){
            max = 1;
        }

        //stretch the maximum value to the 16 bit range
        scale = 65535 / max;

        for(int i = 0; i < size; i++){
            image[i] *= scale;
        }

    }
    
    /**
     * Paints the image on the screen
     */
    public @Override void paintComponent(Graphics g) {
        g.drawImage(img, 0, 0, null);
    }
    
}
