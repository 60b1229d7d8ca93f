package sytavio.view;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipRootType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Tooth;

// Draws tooth masks, root and crown symbols, and schematic clips onto the tooth image boxes.
public class View implements VBGraphicConstants
{
    private static PictureClip m_SchematicClips;
    private static PictureClip m_ColoredMask;
    private static PictureClip m_Mask;
    private static PictureClip m_DestiantionMask;
	private static PictureClip m_DestinationRootMask;
	private static PictureClip m_DestinationRootSchematicMask;

    private static final int m_CrownTopAT;
    
    private static class XadjW
    {
    	private int x;
    	private int adj;
    	private int w;
    }

    public static class IconPos
    {
    	public int m_X;
    	public int m_Y;
    	public int m_W;
    	public int m_H;
    	public IconPos()
    		{
    		super();
    		} 
    	public IconPos(int x, int y, int w, int h)
    		{
    		super();
    		m_X = x;
    		m_Y = y;
    		m_W = w;
    		m_H = h;
    		} 

    	}    
    
    //////////////////////////////////////////////////////////////
    private void proTransparentSymbol3(ClipRootType symbol, ClipRootType rootmask, Color color, boolean transparent, Tooth t)
    {
    	ToothSiteType address = t.toothnumber(); 
    	Color oc = m_Mask.BackColor;

    	m_Mask.BackColor = Color.WHITE;
    	m_Mask.Cls();
  
    	m_DestiantionMask.BackColor = Color.WHITE;
    	m_DestiantionMask.Cls();
   
    	// Both clips are fetched for the same tooth address, so the symbol and the root mask line
    	// up pixel for pixel when each is painted at 0,0.
    	IPictureDisp rootmp = getRootClip(address, rootmask);
    	IPictureDisp symp = getRootClip(address, symbol);

    	m_Mask.PaintPicture(symp, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    	
    	m_DestiantionMask.PaintPicture(rootmp, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
  
    	BufferedImage m1 = m_Mask.getImage();
    	BufferedImage m2 = m_DestiantionMask.getImage();

    	int w = m1.getWidth();
    	int h = m1.getHeight();
    	// Both casts assume the mask images are backed by int pixels; any other raster type throws
    	// ClassCastException here. Writing into d1 changes m_Mask's image directly, with no copy.
    	int [] d1 = ((DataBufferInt)m1.getRaster().getDataBuffer()).getData();
    	int [] d2 = ((DataBufferInt)m2.getRaster().getDataBuffer()).getData();
    	int wc = 0;

    	// whiten the symbol wherever the root mask is white
    	for ( int i = 0; i < d1.length && i < d2.length; i ++)
    		{
    		if (d2[i] == 0xffffffff)
    			{
    			d1[i] = 0xffffffff;
    			wc++;
    			}
    		}

    	// This runs only after the whitening loop, so the colour pass sees the symbol already cut
    	// back to where the root mask was not white.
    	m_ColoredMask.BackColor = color;
    	m_ColoredMask.Cls();
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

    	cPaintImgRoot(m_Mask.image(), 2, t);
    }    

    private void proTransparentSymbol2(ClipRootType symbol, Color color, boolean transparent, Tooth t)
    {
    	ToothSiteType address = t.toothnumber(); 
    	
    	// create copy or crisscross of root
    	m_Mask.Cls();
    	m_Mask.PaintPicture(getRootClip(address, symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    	m_ColoredMask.BackColor = color;
    	// Stripe fills the colour layer in place of Cls, so the root is coloured with the stripe
    	// pattern rather than a solid fill.
    	m_ColoredMask.Stripe();
    	// clip it with root bitMask
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
    	
    	cPaintImgRoot(m_Mask.image(), 2, t);
    }    

    private void proTransparentSymbol(ClipRootType symbol, Color color, boolean transparent, Tooth t)
    {
    	ToothSiteType address = t.toothnumber(); 
    	
    	// create copy of root
    	m_Mask.Cls();
    	m_Mask.PaintPicture(getRootClip(address, symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    	m_ColoredMask.BackColor = color;
    	m_ColoredMask.Cls();
    	// clip it with root bitMask
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
    	
    	cPaintImgRoot(m_Mask.image(), 2, t);
    }    
 
    private void cMaskPaintRoot(ClipRootType clip, ClipCrownSchematicType
    		clipSchematic, int maskopcode, Tooth t, Tooth o) 
    { 
    	IconPos ip = new IconPos();
    	
    	ip.m_Y = getYoffsetRoot2(t);
    	ip.m_W = 50;
    	// The root width depends on whether o is primary, not t: 40 for primary and 50 otherwise.
    	// Quadrants 2 and 3 then negate it.
    	if (o.isPrimary())
    		ip.m_W = 40;
    	else
    		ip.m_W = 50;

        switch(t.quadrantNumber()) 
        { 
            case 1: 
            	// 1 top left
        	case 4:
                ip.m_X = getXforRoot2(t);
                break;

            case 2: // 2 top right, W < 0
            case 3: // 3 bottom right
            	ip.m_W = -ip.m_W;
                ip.m_X = getXforRoot2(t);
                break;

            // An unknown quadrant returns before either destination mask is cleared, so both keep
            // what the previous tooth left in them.
            default: 
            	Debug.AssertFalseVoid();
            	return;
        } 

        // Both destination masks are cleared even for an implant. For an implant nothing is
        // painted afterwards, so they stay blank.
        m_DestinationRootMask.Cls();
        if (!o.isImplant())
            m_DestinationRootMask.PaintPicture(getRootClip(t.toothnumber(), clip), ip.m_X, ip.m_Y, ip.m_W, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

        // The schematic pass takes its own coordinates, which replace the ones computed for the
        // root clip above.
        ip = getRootSchematicsCoords(t);

        m_DestinationRootSchematicMask.Cls();
        if (!o.isImplant())
        	m_DestinationRootSchematicMask.PaintPicture(createSchematicSymbol(clipSchematic, getToothBox(t.toothnumber()).getWidth(), t), ip.m_X, ip.m_Y, ip.m_W, 
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

    }

    private void cMaskPaintCrown_Square(ClipCrownSchematicType clip, int maskopcode, Tooth t) 
    { 
        int y;

        XadjW xaw = new XadjW();

        int offset;

        switch(t.quadrantNumber()) 
        { 
            case 1: // 1 top left
            case 2: // 2 top right
            	offset = 0;
                // Upper quadrants place the crown square 10 pixels below m_CrownTopAT. Lower
                // quadrants use a fixed y of 8.
                y = m_CrownTopAT;
                y = y + 10;
                break;

            case 3: // 3 bottom right
        	case 4:
        		offset = 33;
	        	y = 8;
                break;

            default: 
            	Debug.AssertFalseVoid();
            	return;
        } 

        xaw.w = 40;
        xaw.x = 0;
        switch(t.quadrantNumber()) 
        { 
            case 1: // 1 top left
            {
                xaw.x = 0;
                break;
            }
            // Right-hand quadrants pass a negative width and start X near the box's right edge.
            // Quadrant 2 starts 3 pixels inside the edge, and quadrant 3 starts 5 pixels past it.
            case 2: // 2 top right, W < 0
            {
            	xaw.w = -xaw.w;
            	xaw.x = getToothBox(t.toothnumber()).getWidth() - 3;
                break;
            }

            case 3: // 3 bottom right
            {
            	xaw.w = -xaw.w;
            	xaw.x = getToothBox(t.toothnumber()).getWidth() + 5;
                break;
            }

            case 4:
            {
                xaw.x = 0;
                break;
            }
            
            default: 
	        {
	        	Debug.AssertFalseVoid();
	        	return;
	        } 
        } 

        // Lower quadrants read clips 33 further into the schematic sheet than upper ones. For
        // example, clip 4 in quadrant 3 uses sheet index 37, and in quadrant 1 it uses index 4.
        int clipnumberSchem = clip.intValue() + offset;

        m_DestiantionMask.Cls();
        // xaw.adj is never set in this method, yet it is read as the paint X below. getKeyNumbers
        // must fill it from the quadrant, tooth and the x and w chosen above.
        getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw); 
 
        m_DestiantionMask.PaintPicture(getSchematicClip(t.toothnumber(), new ClipCrownSchematicType(clipnumberSchem)), xaw.adj, y, xaw.w, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

    }

    private void cMaskPaintCrown(ClipCrownType clip, int maskopcode, Tooth t, PictureBox p)
    { 
        IconPos ip = new IconPos();
        
    	ip.m_Y = getYoffsetCrown(t);
    	ip.m_W = 39;

        switch(t.quadrantNumber()) 
        { 
            case 1: // 1 top left
        	case 4:
                ip.m_X = getXforCrown2(t);
                break;

            case 2: // 2 top right, W < 0
            case 3: // 3 bottom right
            	ip.m_W = -ip.m_W;
            	// For right-hand quadrants X starts at the box width, and the crown offset is
            	// added to that. For example, a 48-wide box with an offset of 3 gives X = 51, and
            	// the width is -39.
            	ip.m_X = p.getWidth();
                ip.m_X = ip.m_X + getXforCrown2(t);
                break;

            default: 
            	Debug.AssertFalseVoid();
            	return;
        } 

        // This receives ip after X and the width sign are set, so it sees the mirrored values for
        // quadrants 2 and 3.
        CalcXandWcoordsFromResection(t, ip);

        m_DestiantionMask.Cls();
        m_DestiantionMask.PaintPicture(getCrownClip(t.toothnumber(), clip), ip.m_X, ip.m_Y, ip.m_W, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }

    private void pcrWhiteMaskWithSymbol_square(ClipCrownSchematicType symbol, Color
    		color, Tooth t)
    {
    	int offset;

    	switch(t.quadrantNumber()) 
        { 
            case 1: // 1 top left
            case 2: // 2 top right
        	{
            	offset = 0;
                break;
        	}
            case 3: // 3 bottom right
        	case 4:
        	{
        		offset = 33;
	        	break;
        	}

            default: 
            {
            	Debug.AssertFalseVoid();
            	return;
            }
        } 
    	
    	if (m_SchematicClips == null)
    		{
    		// The schematic sheet is loaded on the first call only and kept in the static field
    		// for every later tooth. Its 5 by 11 grid gives 55 sub-images, and offset 33 plus the
    		// symbol value must stay below that.
    		m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
    		}

    	m_Mask.BackColor = Color.black;
    	
    	m_Mask.Cls();
    	m_Mask.PaintPicture(m_SchematicClips.getSubImage(symbol.intValue() + offset), 0, 0,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);

    	// The black-background pass is painted to the tooth first. The white-background coloured
    	// pass is painted after it, and changing this order changes the result.
    	paintSquares2(m_Mask.image(), 5, t);

    	m_Mask.BackColor = Color.white;
    	m_Mask.Cls();

    	m_Mask.PaintPicture(m_SchematicClips.getSubImage(symbol.intValue() + offset), 0, 0,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    	
    	m_ColoredMask.BackColor = Color.black;
    	m_ColoredMask.Cls();
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

    	paintSquares2(m_Mask.image(), 2, t);

    }

        

    private void proOpaqueSymbol(ClipRootType symbol, Color color, Tooth t, int offsetX, int offsetY)
    {
    	
    	ToothSiteType n = t.toothnumber(); 
    	
        m_Mask.BackColor = Color.white;
        
        // The symbol is redrawn onto a freshly cleared m_Mask before each of the three paints,
        // because each pass overwrites m_Mask. The first goes to the tooth with opcode 6, and the
        // next two are colour passes with opcode 2.
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        cPaintImgRoot(m_Mask.image(), 6, t);

        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot(m_Mask.image(), 2, t);

        
        
        //Draw the symbol on the backcolor (internal cavities)
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot(m_Mask.image(), 2, t);
        
    }

    private void cPaintImgRoot(IPictureDisp clip, int maskopcode, Tooth t)
    {
    	int y = getYoffsetRoot2(t);
        int x = getXforRoot2(t);
        
        getToothBox(t.toothnumber()).PaintPicture(clip, x, y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }
    
    private void cPaintCrown2(Tooth t)
        { 
            IconPos ip = new IconPos();

    		ClipCrownType clpM = ClipCrownType.PERM_MASK_BLACK;
    		ClipCrownType clpD = ClipCrownType.PERM_DESIGN;
	
            ip.m_Y = getYoffsetCrown(t);
            ip.m_W = 39;

            ip.m_X = getXforCrown2(t);
	
            // No quadrant switch is used here, so the width stays +39 and X is never mirrored for
            // right-hand teeth.
            CalcXandWcoordsFromResection(t, ip);
	
	        // paint the crown mask first, then the crown design over it
            getToothBox(t.toothnumber()).PaintPicture(getCrownClip(t.toothnumber(), clpM), ip.m_X,ip.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
            		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
            getToothBox(t.toothnumber()).PaintPicture(getCrownClip(t.toothnumber(), clpD), ip.m_X,ip.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
            		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
	        
        } 
    private void cPaintImgRoot2(IPictureDisp clip, int maskopcode, Tooth t)
    {
    	int y = getYoffsetRoot2(t);
        int x = 0;
        
        // X is fixed at 0 and width at 48, whatever the quadrant. This is the difference from
        // cPaintImgRoot.
        getToothBox(t.toothnumber()).PaintPicture(clip, x, y, 48, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }

    /**
     * This does the same as the five-argument proOpaqueSymbol with both offsets at zero.
     */
    private void proOpaqueSymbol(ClipRootType symbol, Color color, Tooth t)
    {
    	int offsetX = 0;
    	int offsetY = 0;

    	ToothSiteType n = t.toothnumber(); 
    	
        m_Mask.BackColor = Color.white;
        
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        cPaintImgRoot(m_Mask.image(), 6, t);

        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot(m_Mask.image(), 2, t);

        
        
        //Draw the symbol on the backcolor (internal cavities)
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot(m_Mask.image(), 2, t);
        
    }

    private void proOpaqueSymbol2(ClipRootType symbol, Color color, Tooth t, int offsetX, int offsetY)
    {
    	ToothSiteType n = t.toothnumber(); 
    	
        m_Mask.BackColor = Color.white;
        
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        // The three passes match proOpaqueSymbol, but they go through cPaintImgRoot2, which uses a
        // fixed 0 X and a width of 48.
        cPaintImgRoot2(m_Mask.image(), 6, t);

        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot2(m_Mask.image(), 2, t);

        
        
        //Draw the symbol on the backcolor (internal cavities)
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

        cPaintImgRoot2(m_Mask.image(), 2, t);
        
    }


}
