package sytavio.VBlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * Instance of this class represents
 * a visible rectangular area which has a
 * world coordinate transformation.
 * Its job is to transform those raster coordinates
 * which raster is composed to
 * parent frame into world coordinates.
 *
 */
public class PictureBox extends IPictureDisp implements VBGraphicConstants {
	private int rx;
	private int ry;
	
	public void flipGraphics() {
		BufferedImage bi1 = this.getImage();
		int w = this.getWidth();
		int h =this.getHeight();
		
		DataBuffer db1 = bi1.getRaster().getDataBuffer();
		int fp = 0;
		for(int y=0;y<h;y++) {
		// Mirrors every row in place; rows are w elements long, which assumes the buffer's row
		// length equals getWidth().
		for(int x=0;x<w/2;x++) {
				int tp = db1.getElem(fp+ x);
				db1.setElem(fp +x, db1.getElem(fp+w-x-1));
				db1.setElem(fp+w-x-1,tp);
		}
		fp += w;
	}
	}

	/**
	 * x,y is the location of the raster in the parent's frame;
	 * width,height refer to the inner raster size,
	 * that is world coordinates.
	 */
	public PictureBox(int x,int y,int w,int h) {
		// The image origin is kept at 0,0; the position in the parent frame is held separately in
		// rx, ry and applied only when painting and hit-testing.
		super(0,0,w,h);
		rx = x;
		ry = y;
		BackColor = Color.white;
	}
	
	public int getRX() {
		return rx;
	}

	public int getRY() {
		return ry;
	}
	
	public void updateScreenGraphics(Graphics2D g2) {
		int w = getWidth();
		int h = getHeight();
		g2.drawImage(getImage(),rx,ry,getWidth(),getHeight(),null);
	}
		
	public Point contains(Point p) {
		int x, y;
		// Converts a parent-frame point to local raster coordinates, returning null when it lies
		// outside the box.
		x = p.x - rx;
		y = p.y - ry;
		
		if (x < 0 || x >= this.getWidth()) return null;
		if (y < 0 || y >= this.getHeight()) return null;
		
		return new Point(x,y);
	}
}
