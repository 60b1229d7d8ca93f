/*
 * Shows images in a Swing desktop pane, one resizable internal frame per image. Each add call
 * builds a frame through createFrame, which wraps the image in an ImageLabel and places it using a
 * left-to-right, row-by-row cursor held in the instance fields. The static helpers open a
 * top-level window around a new desktop, so callers can add images to it afterwards.
 */
package sellemex.tools;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

public class ImageDesktop extends JDesktopPane {
	/**
	 * Running number of frames created so far; it gives untitled frames the titles "Picture 1",
	 * "Picture 2" and so on.
	 */
	private int count = 0;
	/**
	 * Top-left position for the next frame; rowPos moves down by a frame's height when a row
	 * wraps, and colPos moves right by each frame's width.
	 */
	private int rowPos = 0; 
	private int colPos = 0; 
   
	public ImageDesktop() {
   }
   
   /**
    * Label that paints its icon stretched to the label's current size, so the image follows the
    * internal frame when it is resized.
    */
   private class ImageLabel extends JLabel {
		ImageIcon m_image = null;
	   
		ImageLabel(ImageIcon image) {
			super(image);
			m_image = image;
		}

	    @Override
	    protected void paintComponent(Graphics g) {
	      // super.paintComponent is not called, so the label's normal icon painting is replaced by
	      // the scaled drawImage below.
	      Graphics2D g2 = (Graphics2D)g;
	      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	      AffineTransform at = AffineTransform.getTranslateInstance(getWidth()/2, getHeight()/2); 
	      int width = getWidth();
	      int height = getHeight();
	      g2.drawImage(m_image.getImage(), 0, 0, width, height, null);
	    }
   }
   
   public void add(Image image) {
      add(createFrame(image));
   }
   
   /**
    * Any exception while building or adding the frame is caught and printed, so the caller never
    * sees it.
    */
   public void add(Image image, String title) {
	   try {
		   add(createFrame(image, title));
	   }
	   catch (Exception e) {
		   System.out.println("ImageDesktop - failed to add image");
	   }
   }
   
   public void doCardLayout() {
	   
   }
   
   private JInternalFrame createFrame(Image image, String title) {
	   JInternalFrame frame = createFrame(image);
	   frame.setTitle(title);
	   return frame;
   }
   
   /**
    * Also advances the layout cursor, so frames must be created in display order.
    */
   private JInternalFrame createFrame(Image image) {
      count++;
      JInternalFrame interFrame = new JInternalFrame("Picture " + count);
      ImageLabel label = new ImageLabel(new ImageIcon(image));
      interFrame.add("Center", label);
      interFrame.pack();
      interFrame.setVisible(true);
      // Frames are placed left to right; once the column lies past the desktop width, this
      // frame starts a new row at the left edge.
      if(colPos >= getWidth() && colPos > 0) {
    	  rowPos += interFrame.getHeight();
    	  colPos = 0;
      }
      // Before the desktop is laid out getWidth() is 0, so every frame after the first starts a
      // new row; with a width of 1200 and 300-wide frames, four fit in a row and the fifth wraps.
      interFrame.setLocation(colPos, rowPos);
      interFrame.setResizable(true);
      colPos += interFrame.getWidth();
      
      return interFrame;
   }
   
   public static void showImage(Image image, String title) {
	  ImageDesktop desktop = new ImageDesktop();
	  desktop.add(image, title);
      JFrame frame = new JFrame("Images");
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add("Center", desktop);
      frame.setSize(1200, 1000);
      frame.setVisible(true);
      frame.setResizable(true);
   }
   
   
/**
 * Removes all frames from the old desktop before opening a new window with an empty desktop.
 */
public static ImageDesktop createImageDesktop(ImageDesktop oldPics) {
	   
	  if (oldPics != null) {
		  oldPics.removeAll();
		  oldPics = null;
	  }
	  return createImageDesktop();
   }
   
   public static ImageDesktop createImageDesktop() {
	  ImageDesktop desktop = new ImageDesktop();
      JFrame frame = new JFrame("Images");
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add("Center", desktop);
      frame.setSize(1200, 1000);
      frame.setVisible(true);
      frame.setResizable(true);
      
      // getRootPane is the frame's root pane here, because the desktop has already been added to
      // the frame.
      desktop.getRootPane().getContentPane().setLayout(new CardLayout());
      return desktop;
   }
   
   /**
    * Fetches three images over HTTP with ImageIO and shows them in a 720 by 480 window; any
    * failure is silently ignored.
    */
   public static void test() {
      try {
         URL url1 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/5/5a/Hacienda_jaral_de_berrios.jpg/300px-Hacienda_jaral_de_berrios.jpg");
         URL url2 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/c/cc/Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg/300px-Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg");
         URL url3 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/b/b2/Marmolada_Sunset.jpg/300px-Marmolada_Sunset.jpg");
         ImageDesktop desktop = new ImageDesktop();
         desktop.add(ImageIO.read(url1));
         desktop.add(ImageIO.read(url2));
         desktop.add(ImageIO.read(url3));
         JFrame frame = new JFrame("Pictures");
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.add("Center", desktop);
         frame.setSize(720, 480);
         frame.setVisible(true);
      }  
      catch(Exception ex) {
         
      }
   }
}
