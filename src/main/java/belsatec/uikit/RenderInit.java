package belsatec.uikit;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

public class RenderInit {

	public static SimpleUniverse u = null;	
	public static Canvas3D offScreenCanvas3D; 
	public static Canvas3D canvas; 
	public static Canvas3D canvas_stl; 
	public static SimpleUniverse u_stl; 
	public static Canvas3D canvas_imp2D; 
	public static Canvas3D canvas_imp3D; 
	public static Canvas3D canvas_ceph; 
	
	/**
	 * An inner class, so an instance needs an enclosing RenderInit; init creates it that way.
	 */
	class CapturingCanvas3D extends Canvas3D
	{
		public boolean captureFrame = false;

		private int postSwapCount_ = 0;
		public BufferedImage capture;

		public CapturingCanvas3D(GraphicsConfiguration graphicsConfiguration, boolean offScreen)
		{
			super(graphicsConfiguration, offScreen);
		}

		@Override
		public void postSwap()
		{
			// Reads back a 512x512 RGB raster once after a buffer swap and saves it in capture.
			if (captureFrame)
			{
				System.out.println("Writing JPEG");

				GraphicsContext3D ctx = getGraphicsContext3D();

				Raster ras = new Raster(
				// Raster start location
						new Point3f(-1, -1, -1),
						// Raster type 1 (color)
						1,
						// x = 0 and y = 0
						0, 0,
						// Width in pixels
						512,
						// Height in pixels
						512,
						// The image component...
						new ImageComponent2D(
								// Image format 1 (RGB)
								1,
								// Create a new image, 512x512
								new BufferedImage(512, 512, java.awt.image.BufferedImage.TYPE_INT_RGB)),
						// No depth component
						null);

				ctx.readRaster(ras);

				capture = ras.getImage().getImage();

				// capture only one frame per request
				captureFrame = false;
				postSwapCount_++;
			}
		}
	}
	
	
	
	/**
	 * Initialize 3D engine
	 * 
	 * @param monitor monitor whose graphics device is used
	 * @return true if initialization was successful
	 */
	public boolean init(int monitor){
		try
		{		
			// Check for library - if not found throw ClassNotFound exception
			Class.forName("javax.media.j3d.Canvas3D");

			// Get the preferred graphics configuration for unsplit window
			GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
			
			// Each on-screen canvas takes the best configuration from the device of the chosen
			// monitor.
			GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			
			//canvas 3d basically contains the content which is then drawn to userframe
			canvas = new CapturingCanvas3D(config, false);
			
			//  Get the preferred graphics configuration for STL window
			GraphicsConfigTemplate3D gct3d_stl = new GraphicsConfigTemplate3D();
			
			GraphicsConfiguration config_stl = gct3d_stl.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_stl = new Canvas3D(config_stl);
			
			// Get the preferred graphics configuration for Implant 2d Window
			GraphicsConfigTemplate3D gct3d_imp2D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp2D = gct3d_imp2D.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_imp2D = new Canvas3D(config_imp2D);
			
			// Get the preferred graphics configuration for Implant 3d Window
			GraphicsConfigTemplate3D gct3d_imp3D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp3D = gct3d_imp3D.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_imp3D = new Canvas3D(config_imp3D);
			
			//get the preferred graphics configuration for cephalometry
			GraphicsConfigTemplate3D gct3d_ceph = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_ceph = gct3d_ceph.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());
			canvas_ceph = new Canvas3D(config_ceph);
			
			GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
			// The offscreen canvas uses the default screen device, not the chosen monitor, and
			// does not ask for double buffering.
			template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
			   .getDefaultScreenDevice().getBestConfiguration(template);

			offScreenCanvas3D = new Canvas3D(gc, true);
			
			
			u = new SimpleUniverse(canvas);
			
			// Create a virtual universe
			VirtualUniverse u = new VirtualUniverse();
			Map properties = u.getProperties();
			return true;
		}
		catch(Throwable t)
		{
			t.printStackTrace( System.out );
			UITools.setSystemLookAndFeel(); 
			JOptionPane.showMessageDialog(null, "Error Initializing 3D Rendering - 3D Rendering Disabled\n" + t.getMessage(), "Planmeca Romexis", JOptionPane.ERROR_MESSAGE);			
		}
		return false;
		
	}
	
	private static void print(Map map, String message) {
		  System.out.println(message);
		  Set entries = map.entrySet();
		  Iterator iterator = entries.iterator();
		  while (iterator.hasNext()) {
		   Map.Entry entry = (Map.Entry)iterator.next();
		   System.out.println(entry.getKey() + " : " + entry.getValue());
		  }
		  System.out.println();
		 } 
}
