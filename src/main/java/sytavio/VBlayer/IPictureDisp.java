/*
 * Keeps an off-screen RGB image and draws on it: lines and boxes, polygons, text, pixel reads and
 * block copies between pictures with bitwise raster operations. Public fields such as ForeColor,
 * BackColor, DrawWidth, CurrentX and CurrentY are shared pen state that the drawing methods read,
 * so callers set them first. Line, print, PaintPicture and Point shift their coordinates by the
 * picture's origin, while Circle and the Polygon methods use raw image coordinates. Each drawing
 * method needs m_Image, which the constructor creates only for a non-empty size.
 */
package sytavio.VBlayer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import cyrerex.RomexisLookAndFeel;

public class IPictureDisp  implements VBGraphicConstants  {
	public Color BackColor = Color.white;
	public Color ForeColor = Color.black;
	public int CurrentX;
	public int CurrentY;
	public Color FillColor;
	public int DrawStyle;
	public boolean FontBold;
	public String FontName;
	public int FontSize;
	/**
	 * Graphic width
	 */
	public int DrawWidth;
	/**
	 * value between -2 .. 15, see DrawMode table
	 */
	public int DrawMode;
	
	/**
	 * Position of the picture on the screen
	 * when transformation from raster to 
	 * world coordinates has been made.
	 */
	private int originX;
	private int originY;
	
	public int width;
	public int height;
	
	protected BufferedImage m_Image;
	
	private boolean mono;
	
	
	/**
	 * Fills a w-by-h rectangle centred on x,y, with w = 2r+1 and h = 2r scaled by a, rounded, plus
	 * one; for r=5 and a=0.5 that gives 11 by 6. NOPCOLOR falls back to ForeColor.
	 */
	public void Circle(int x, int y, int r, Color c, int sa, int ea,double a) {
		Graphics g = m_Image.getGraphics();
		
		if (c == NOPCOLOR) c = ForeColor;
		int w = 2*r +1; 
		int h =  ((int)(2*r*a+0.5))+1;
		System.out.println(""+w+" "+h);
		
		g.setColor(c);
		g.fillRect(x-w/2,y-h/2,w,h);
	}
	
	public void Polygon(Polygon p, Color c, boolean fill) {
		Graphics g = m_Image.getGraphics();
		
		g.setColor(c);
		if (fill)
			g.fillPolygon(p);
		else
			g.drawPolygon(p);
	}
	
	public void Polygon(Polygon p, Color c, boolean fill, float w) {
		Graphics2D g = (Graphics2D)m_Image.getGraphics();
		
		g.setColor(c);
		if (fill)
			g.fillPolygon(p);
		else {
			// The antialiasing hint and a stroke of width w apply only to outlines; the old stroke
			// is put back after drawing.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			Stroke old = g.getStroke();
			g.setStroke(new BasicStroke(w));
			g.drawPolygon(p);
			g.setStroke(old);
		}
	}
	
	/**
	 * Draw line from x0,y0 to x1,y1.
	 * If x1 = MAX_INT, use x0 instead (likewise y1).
	 * See VBGraphicConstants for c and o
	 */
	public void Line(int x0,int y0,int x1,int y1,Color c, Object o) {
		Graphics g = m_Image.getGraphics();
		if (x1 == Integer.MAX_VALUE) x1 =x0;
		if (y1 == Integer.MAX_VALUE) y1 =y0;
		// The origin shift comes after the MAX_VALUE substitution, so an omitted end takes the
		// already shifted start value.
		x0+=getOriginX();
		x1+=getOriginX();
		y0+=getOriginY();
		y1+=getOriginY();
		
		
		if (c == NOPCOLOR) c = ForeColor;
		if (o == null || o == NOPOBJECT) {
			g.setColor(c);
			g.drawLine(x0,y0,x1,y1);
		} else if (o == B) {
			g.setColor(c);
			int w = DrawWidth;
			int w2 = w/2;
			// Draws DrawWidth nested outlines that step one pixel inward. With DrawWidth 3 and x
			// from 10 to 20, they span 9..21, 10..20 and 11..19, giving a 3-pixel border centred
			// on the given edges.
			for(int i = 0; i < w;i++) {
				g.drawRect(x0-w2,y0-w2,x1-x0+w-1,y1-y0+w-1);
				x0 ++; y0++;x1--;y1--;  
			}

		} else if (o == BF) {
			g.setColor(c);
			// Both corners are inclusive, so x from 10 to 20 fills 11 pixels; this expects x1 >=
			// x0 and y1 >= y0.
			g.fillRect(x0,y0,x1-x0+1,y1-y0+1);	
		}
	}
	
	public static class  Fontx {
		public String name;
		public int SIZE;		
	}
	
	/**
	 * The image is TYPE_INT_RGB, which the DataBuffer indexing in bitBlit relies on. With a zero
	 * size m_Image stays null until a subclass sets it, as GCell does.
	 */
	public IPictureDisp(int x,int y,int w,int h) {
		originX = x;
		originY = y;
		width=w;
		height=h;
		
		// if image has some dimensions
		if (width*height>0)
			m_Image=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);

	}
	

	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public BufferedImage getImage() {
		return m_Image;
	}
	
	public boolean isMono() {return mono;}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	/**
	 * The text methods do not read this Fontx; they set fixed 9-point fonts themselves.
	 */
	public Fontx Font=new Fontx();
	private void setFont(Graphics2D g2) {
		g2.setFont(new Font("Helvetica", java.awt.Font.PLAIN, 9));
		
	}

	private void setFont2(Graphics2D g2) {
		g2.setFont(new Font("Times New Roman", java.awt.Font.PLAIN, 9));
		
	}
	/**
	 * Measures with the same 9-point Helvetica that print uses for numbers, so widths match what
	 * print draws. The result is truncated to an int.
	 */
	public int TextWidth(String s) {
		Graphics2D g2=(Graphics2D) m_Image.getGraphics();
		setFont(g2);		
		FontRenderContext frc=g2.getFontRenderContext();			
		Font f=g2.getFont();
		Rectangle2D bounds=f.getStringBounds(s,frc);
		return (int)bounds.getWidth(); 
	}
	public int textHeight(String s) {
		Graphics2D g2=(Graphics2D) m_Image.getGraphics();
		setFont(g2);		
		FontRenderContext frc=g2.getFontRenderContext();			
		Font f=g2.getFont();
		Rectangle2D bounds=f.getStringBounds(s,frc);
		return (int)bounds.getHeight()-2; 
		
	}
	/**
	 * Print string at current position
	 * @param s
	 */
	public void print(String s) {
		Graphics2D g2 = (Graphics2D)this.m_Image.getGraphics();
		g2.setColor(ForeColor);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		// Strings starting with 'I' use Times; every other string must parse as an int. An empty
		// string throws at charAt.
		if(s.charAt(0)=='I') { 
			setFont2(g2);
			// The baseline sits 8 pixels below CurrentY, so CurrentY marks roughly the top of the
			// text.
			g2.drawString(s, CurrentX + this.getOriginX(), CurrentY + this.getOriginY()+8);		
	   }
		else {
			setFont(g2);
			int i=Integer.parseInt(s);
			// Values above 9 are drawn as their first two characters, placed separately 4 pixels
			// apart. For "15", "1" goes at x and "5" at x+4; for 11, the first "1" moves right by
			// one pixel.
			if(i>9) {
				String s1=s.substring(0,1);
				String s2=s.substring(1,2);
				if(i<20) {
					if(i==11) {
					g2.drawString(s1, CurrentX + this.getOriginX()+1, CurrentY + this.getOriginY()+8);
					g2.drawString(s2, CurrentX + this.getOriginX()+4, CurrentY + this.getOriginY()+8);
					}
					else {
						g2.drawString(s1, CurrentX + this.getOriginX(), CurrentY + this.getOriginY()+8);
						g2.drawString(s2, CurrentX + this.getOriginX()+4, CurrentY + this.getOriginY()+8);
					}
				}
				else{
			g2.drawString(s1, CurrentX + this.getOriginX(), CurrentY + this.getOriginY()+8);
			g2.drawString(s2, CurrentX + this.getOriginX()+4, CurrentY + this.getOriginY()+8);
				}
			}
			else {
				g2.drawString(s, CurrentX + this.getOriginX(), CurrentY + this.getOriginY()+8);	
			}
		}
				
	}
	
	
	
	public void PaintPicture(IPictureDisp pic, int dx,int dy,int dw,int dh,int sx,int sy,int sw,int sh,int mode) {
		// Integer.MAX_VALUE means an omitted argument. The defaults are the whole source, a
		// destination size equal to the source size, and mode 4, a plain copy.
		if (sh ==Integer.MAX_VALUE) sh = pic.getHeight();
		if (sw ==Integer.MAX_VALUE) sw = pic.getWidth();
		if (sx ==Integer.MAX_VALUE) sx = 0;
		if (sy ==Integer.MAX_VALUE) sy = 0;
		if (dw ==Integer.MAX_VALUE) dw = sw;
		if (dh ==Integer.MAX_VALUE) dh = sh;
		if (mode == Integer.MAX_VALUE) mode = 4;
		
		dx+=getOriginX();
		dy+=getOriginY();
		
		sx+=pic.getOriginX();
		sy+=pic.getOriginY();
		
		// dw and dh only limit the copied area; bitBlit does not scale.
		bitBlit(pic.getImage(),sx,sy,sw,sh,m_Image,dx,dy,dw,dh,mode,BackColor);
		
	}
	
	public void Cls() {
		Graphics g = m_Image.getGraphics();
		g.setColor(this.BackColor);
		g.fillRect(0,0,m_Image.getWidth(),getHeight());
	}
	
	public void Stripe() {
		Graphics g = m_Image.getGraphics();
		g.setColor(Color.WHITE);
		int x =m_Image.getWidth();
		int y = getHeight();
		g.fillRect(0,0,x,y);
		g.setColor(BackColor);
		// Each 4-row band gets two BackColor rows and two white rows: rows 0 and 1 are BackColor,
		// rows 2 and 3 stay white.
		for(int i = 0; i < y;i+=4) {
			g.drawLine(0,i,x,i);
			g.drawLine(0,i+1,x,i+1);
		}
	}
	public static  boolean DEBUG_GRAPHICS = false;
	
    /**
     * This function converts java bitmap (RGB) to romexis format
     */
    public static int colori(Color c) {
    	// Packs RGB and subtracts 0x1000000, giving the same int as an opaque ARGB value: white
    	// gives -1 and black gives -16777216.
    	return (c.getRed() << 16) + (c.getGreen() << 8)+c.getBlue() - 0x1000000;
    }


	
	
	/**
	 * DrawMode = Bitmap operation.
	 */
	private static void bitBlit(BufferedImage src,int sx,int sy,int sw,int sh,BufferedImage dst,int dx,int dy,int dw,int dh,int op,Color back) {
		String str="";		
		if (DEBUG_GRAPHICS) {
			str = " sx "+sx+" sy "+sy+" sw "+sw+" sh "+sh+" "+
			" dx "+dx+" dy "+dy+" dw "+dw+" dh "+dh+" "+
			" op "+op;
			System.out.println(str);
		}
		
		// Bit 8 requests a horizontal mirror after the copy; op is then reduced to its low three
		// bits.
		boolean flipx= (op & 8)!=0;
		boolean scale = false;
		int scdw = dw,scsw=sw;
		int h=dh,w=dw;
		
		// Clips against the left and top edges. For dx=-3 and w=10, w becomes 7, sx moves 3 right
		// and dx becomes 0.
		if (dx < 0) {w+=dx;sx-=dx; dx = 0;}
		if (dy < 0) {h+=dy;sy-=dy; dy = 0;}
		
		int tw = src.getWidth();
		int th = src.getHeight();
		if (sx+w>tw) w = tw-sx;
		if (sy+h>th) h = th-sy;
		
		if ((h | w)==0) return;
		
		tw  =dst.getWidth();
		th = dst.getHeight();
		// Clips again against the destination size; a width or height that ends up zero or
		// negative aborts the blit.
		if (dx+w> tw)  w = tw-dx;
		if (dy+h>th) h = th-dy;
		
		if (h<= 0) return;
		if (w<= 0) return;
		
		
		int n = h*w;
		
		int asvee = src.getWidth();
		int devee = dst.getWidth();
		
		// The buffers are indexed as row * image width + column, one element per pixel, as the
		// constructor's TYPE_INT_RGB images provide.
		DataBuffer db1 = src.getRaster().getDataBuffer();
		DataBuffer db2 = dst.getRaster().getDataBuffer();
		
		op  = op & 7; // 0..7
		int fp = 0;
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				int sp = db1.getElem((sy+y)*asvee + sx + x);
				int dp = db2.getElem(((dy+y)*devee) + dx + x);
				
				// 2 is AND, 3 is inverted source, 4 is copy, 5 is OR, 6 is inverted source OR
				// destination and 7 is XOR. Values 0 and 1 leave the destination pixel unchanged.
				switch(op) {
				case 2 : dp = sp & dp; break;
				case 3 : dp = ~sp; break;
				case 4: dp = sp;break;
				case 5: dp = sp | dp;break;
				case 6: dp = ~sp | dp ;break;
				case 7: dp = sp ^ dp;break;
				case 10: 	if (dp !=0xffffff && sp != 0xffffff) dp = 0;  else dp = 0xffffff;
														break;
				default : 
					break;
				}
				
				db2.setElem(((dy+y)*devee) + dx + x ,dp);
				
			}
		fp += w;
		}
		
		// The mirror walks the rows of the blitted rectangle at dx,dy, reversing w pixels in each
		// destination row.
		if (flipx) {
			// Starts at the top-left of the blitted rectangle and steps one destination row per
			// pass.
			fp = dy*devee + dx;
			for(int y=0;y<h;y++) {
			for(int x=0;x<w/2;x++) {
				int tp = db2.getElem(fp+ x);
				db2.setElem(fp +x,db2.getElem(fp+w-x-1));
				db2.setElem(fp+w-x-1,tp);
			}
			fp += devee;
			}
				
		}
	
    }
/**
 * Returns the pixel's 24-bit RGB value after the origin shift, or -1 when the shifted point lies
 * outside width by height.
 */
public int Point(int x, int y) {
		
		
		int width=this.getWidth();
		int height =  this.getHeight();
		
		x+=getOriginX();
		y+=getOriginY();
	
		if (x < 0 || x >= this.getWidth()) return -1;
		if (y < 0 || y >= this.getHeight()) return -1;
		
		// Masks off the alpha byte that getRGB returns.
		int rgb = 0xffffff & m_Image.getRGB(x,y);
	
		return rgb;		
	}



}
