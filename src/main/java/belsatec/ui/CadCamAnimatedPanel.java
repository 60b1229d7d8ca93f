/*
 * Panel that paints a frame image and a cadcam image at (offset_x, offset_y). Both are scaled by
 * the panel width over 160, so they grow with the panel.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;

public class CadCamAnimatedPanel extends AnimatedPanel{
	ImageIcon pg;
    Image pg_frame;	
    Image pg_dude1;

	public CadCamAnimatedPanel(int maxframes){
		super(maxframes);
	}	
	
	public void paintComponent(Graphics g){
		
		// Enable anti-aliased text:
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Icons are loaded on the first paint and reused on every later paint.
		if (pg == null) {	
			pg = ResApp.loadIcon("module_button_frame_110.png");
			pg_frame = pg.getImage();	
			pg_dude1 = ResApp.loadIcon("cadcam_110.png").getImage();			
		}
		
		Dimension curd = getSize();
		int w=0;			
		int h=0;
		
		// A panel 320 wide gives 2.0, so an image 100 pixels wide is drawn 200 wide.
		double scalex = curd.width/160.0;		

			Image fraami = pg_frame;				
			w=(int) (scalex*fraami.getWidth(null));
			h=(int) (scalex*fraami.getHeight(null));		
																
			g.drawImage(fraami, offset_x, offset_y, w, h, null);
					if (m_HeiluFrame > 0) 
						g.drawImage(pg_dude1, offset_x, offset_y, (int) (scalex*pg_dude1.getWidth(null)), (int) (scalex*pg_dude1.getHeight(null)), null);					
				else		
					g.drawImage(pg_dude1, offset_x, offset_y, (int) (scalex*pg_dude1.getWidth(null)), (int) (scalex*pg_dude1.getHeight(null)), null);

				
		// Because the panel is set non-opaque, this superclass call paints no background over the
		// images already drawn.
		super.paintComponent(g);
	}
}
