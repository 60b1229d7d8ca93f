package sytavio.view;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Funcs;
import sytavio.enums.ApexStateType;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.MaskType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

/**
 * Paints tooth graphics: furcation and perio markings, crown and root masks,
 * selection highlights and soft tissue.
 */
public class View  implements VBGraphicConstants
{
	private Mouth m_Model;
	
	private static PictureClip m_ColoredMask;
	private static PictureClip m_Mask;
	
	
	//###################################################################################
	
    
    public static class IconPos
    {
        /**
         * Position and size of one icon inside a tooth's picture box, in the box's own pixels.
         */
        public int m_X, m_Y, m_W, m_H;

        public IconPos()
        {
        };
        public IconPos(int x, int y, int w, int h)
        {
            m_X = x;
            m_Y = y;
            m_W = w;
            m_H = h;
        };

    }
    
    //####################################################################################################
    
    private void paintNonFlippedGraphics(ToothSiteType i, PictureBox dest, Tooth t)
    {
		IconPos ip = new IconPos();
		
        // A denture tooth gets the P icon, but only when soft tissue is hidden for that site.
        if (t.isDenture() && !m_Model.showSoftTissue(i))
        {
            ip = getIconPos(t.quadrantNumber(), ClipIconType.P, dest);
            PaintColorSymbol(getIconClip(ClipIconType.P), ip, dest, Color.black);
        }

        if (t.hasFurcation()) //Furcation_
        {
            ip = getIconPos(t.quadrantNumber(), ClipIconType.FURCATION, dest);
            int mf = t.Perio().getMaxFurcation();
            // A maximum furcation of zero or less ends the method here, so the DrawWidth reset at
            // the end is skipped too.
            if (mf <= 0)
                return;

            String sfurcation = null;
            // With ubc set, grades 1 to 4 are shown as Roman numerals. Any other value leaves the
            // text null, which is then passed on to TextWidth and print.
            if (ubc)
                switch (mf)
                {
                    case 1: sfurcation = "I"; break;
                    case 2: sfurcation = "II"; break;
                    case 3: sfurcation = "III"; break;
                    case 4: sfurcation = "IV"; break;
                }
            else
                sfurcation = Integer.toString(mf);


            dest.ForeColor = Color.red;
            dest.CurrentY = ip.m_Y;

            dest.FontBold = true;

            dest.FontName = "Times new roman";
            dest.FontSize = 11;

            int boxX = dest.getWidth() / 2;
            // This holds half the text width, not a y value, so CurrentX = boxX - boxY centres the
            // text. A white box 11 wide by 12 high is cleared under it first, from 3 pixels below
            // the icon's top.
            int boxY = dest.TextWidth(sfurcation) / 2;

            dest.Line(boxX - 6, ip.m_Y + 3, boxX + 5, ip.m_Y + 3 + 0x0C, Color.white, BF);

            dest.CurrentX = boxX - boxY;
            

            dest.CurrentY = ip.m_Y + 4;

            dest.print(sfurcation);
            dest.FontBold = false;
        }

        dest.DrawWidth = 1;

    }
    
    //####################################################################################################

    private void paintPerioText(PictureBox pctPerio, int x, int y, String s, Color c)
    {
        pctPerio.Font.name = "Small Fonts";
        pctPerio.Font.SIZE = 7;
        // The text is centred on (x, y), so callers pass a centre point and not a top-left corner.
        pctPerio.CurrentX = x - pctPerio.TextWidth(s) / 2;
        pctPerio.CurrentY = y - pctPerio.textHeight(s) / 2;
        pctPerio.ForeColor = c;
        pctPerio.print(s);
    }

    //###################################################################################

    private void cPaintCrown3(Tooth t)
    {
        ToothSiteType address = t.toothnumber();
        ClipCrownType clpM = ClipCrownType.PERM_MASK_BLACK;
        int x, y, w;

        w = 39;


        // For quadrants 2 and 3 the crown x is taken from the right edge of the tooth box, and for
        // the root the width is negated, so these teeth are drawn mirrored against quadrants 1 and
        // 4.
        switch (t.quadrantNumber())
        {
            case 1:
            case 4:
                x = getXforCrown2(t);
                
                break;

            case 2:
            case 3:
                w = 39;

                
                x = getToothBox(address).getWidth();

                x += getXforCrown2(t);
                break;
        }

        y = getYoffsetCrown(t);

        pcrTransparentSymbol(clpM, DRColors.toothShaded, false, t);

        w = 39;

        switch (t.quadrantNumber())
		{
			case 1:
			case 4:
			        x = 0;
				x = getXforRoot2(t);
        			break;
			
			case 2:
			case 3:
			       w = -w;
			       x = getXforRoot2(t);
			       
        			break;
		}

		y = getYoffsetRoot2(t);

    }

    //#############################################################################################

    private void pcrWhiteSymbol(ClipCrownType symbol, Color color, Tooth t)
    {
        // Shape area for symbol
        m_Mask.Cls();
        // First pass: the crown clip is drawn into m_Mask with mode 7, two rectangles are filled
        // black, and the result goes onto the crown with mode 5. This shapes the area the symbol
        // will occupy before the symbol itself is drawn.
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);
        m_Mask.Line(0, 50, 48, 120, Color.black, BF);
        m_Mask.Line(40, 0, 48, 50, Color.black, BF);

   	// m_Mask and m_ColoredMask are static and shared, so they are cleared before every pass; a
   	// pass that skipped Cls would carry the previous tooth's image into this one.
   	cPaintImgCrown(m_Mask.image(), 5, t);

        // Draw symbol itself
        m_Mask.Cls();
        // Second pass: the clip is drawn again with mode 2, then the solid color held in
        // m_ColoredMask is drawn over it with mode 5, so only the symbol's shape takes the color.
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
 
   	cPaintImgCrown(m_Mask.image(), 2, t);
    }

    //###############################################################################################

    private void pcrWhiteMaskWithSymbol(ClipCrownType symbol, Color color, Tooth t)
    {
        // The black background must be set before Cls so the first pass of the mask starts from
        // black; the white background below sets up the second, colored pass in the same way.
        m_Mask.BackColor = Color.black;

        // Draw symbol itself
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);


   	// Modes 5 then 2 are used in the same order as in pcrWhiteSymbol. The first call blanks the
   	// area and the second puts the colored symbol into it.
   	cPaintImgCrown(m_Mask.image(), 5, t);
   	
        m_Mask.BackColor = Color.white;

        // Draw symbol itself
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

        m_ColoredMask.BackColor = color;
        m_ColoredMask.Cls();
        m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);


   	cPaintImgCrown(m_Mask.image(), 2, t);
    }


    private boolean checkMaskActuaselection(ToothSiteType n, AreaType a)
    {
        return Funcs.checkMask(m_Model.getSelection().getSurfacesOnTooth(n), a);
    }
    private boolean getBitActualselection(ToothSiteType n, AreaType a)
    {
        return Funcs.getBit(m_Model.getSelection().getSurfacesOnTooth(n), a);
    }

    /**
     * Paints the selection overlays for one tooth in a fixed order: abutment and pontic, the
     * root-surface hint, root parts, apex mask, root surfaces, crown surfaces, soft tissue, then
     * whole tooth or crown. Later layers draw over earlier ones.
     */
    private void PaintSelection(Tooth t)
    {
    	Color color = DRColors.toothShadedSelected;
        ToothSiteType n = t.toothnumber();
        int maskSelected = m_Model.getSelection().getSurfacesOnTooth(t.toothnumber());

        if (Funcs.checkMask(maskSelected, AreaType.ABUTMENT))
        {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_ABUTMENT, Color.black, t);
        }
        
        if (Funcs.checkMask(maskSelected, AreaType.PONTIC))
        {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_PONTIC, Color.black, t);
        }

        color = Color.black;

        if (m_Model.showRootSurfaces(n))
        {
            if (t.jallaRoot() == AreaType.ROOT_SURFACE_BUCCAL)
            {
                proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, Color.black, t);
            } else
                if (t.jallaRoot() == AreaType.ROOT_SURFACE_DISTAL)
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, Color.black, t);
                }
                else if (t.jallaRoot() == AreaType.ROOT_SURFACE_MESIAL)
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, Color.black, t);
                }
                else if (t.jallaRoot() == AreaType.ROOT_SURFACE_LINGUAL)
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, Color.black, t);
                }
        }

        // The root-surface hint is cleared once it has been painted, so each hint shows for one
        // paint pass only; it must stay after the branches above that read it.
        t.jallaRoot(AreaType.NONE);

        if ((maskSelected & MaskType.ROOT_MASK.intValue()) != 0)
        {
            if (Funcs.checkMask(maskSelected, AreaType.ROOT_MESIAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_MESIAL, Color.black, t);
            }
            if (Funcs.checkMask(maskSelected, AreaType.ROOT_LINGUAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_LINGUAL, Color.black, t);
            }
            if (Funcs.checkMask(maskSelected, AreaType.ROOT_BUCCAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_BUCCAL, Color.black, t);
            }
            if (Funcs.checkMask(maskSelected, AreaType.ROOT_DISTAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_DISTAL, Color.black, t);
            }
        }

        // Every apex state fills its own root mask. Missing and any state not listed fall back to
        // the plain black root mask, and an implant goes through its own painting routine.
        if (Funcs.checkMask(maskSelected, AreaType.ROOT))
        {
            color = DRColors.unProcessable;
            
            ApexStateType astate = t.getApexState();
            if (astate == ApexStateType.ROOT_TIP)
            {
                ClipRootType rootClipM = ClipRootType.PERM_MASK_BLACK_ROOT_TIP;

                proWhiteMaskWithSymbol(rootClipM, color, t);

            } else if (astate == ApexStateType.IMPACTED)
            {
                ClipRootType rootClipM = ClipRootType.PERM_IMPACTED_MASK;
                proWhiteMaskWithSymbol(rootClipM, color, t);

            } else if (astate == ApexStateType.ERUPTING)
            {
                ClipRootType rootClipM = ClipRootType.PERM_ERUPTING_MASK;

                proWhiteMaskWithSymbol(rootClipM, color, t);
            //implant
            } else if (astate == ApexStateType.IMPLANT)
            {
                ClipRootType rootClipM = ClipRootType.PERM_IMPLANT;

                proWhiteMaskWithSymbolImplant(rootClipM, color, t);
            } else if (astate == ApexStateType.MISSING)
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK, Color.black, t);
            } else
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK, Color.black, t);
            }

        }

        if (m_Model.showRootSurfaces(n))
        {
            if ((maskSelected & MaskType.ROOT_SURFACE_MASK.intValue()) != 0)
            {
                if (checkMaskActuaselection(n, AreaType.ROOT_SURFACE_BUCCAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, Color.black, t);
                }
                
                if (checkMaskActuaselection(n, AreaType.ROOT_SURFACE_DISTAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, Color.black, t);
                }
                
                if (checkMaskActuaselection(n, AreaType.ROOT_SURFACE_MESIAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, Color.black, t);
                }
                if (checkMaskActuaselection(n, AreaType.ROOT_SURFACE_LINGUAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, Color.black, t);
                }
            }
        }

        if ((maskSelected & MaskType.CROWN_MASK.intValue()) != 0)
        {
            // Crown surfaces are drawn only when soft tissue is hidden; when soft tissue is shown,
            // the soft-tissue square takes the crown's place.
            if (!m_Model.showSoftTissue(n))
            {
                if (checkMaskActuaselection(n, AreaType.CROWN_OCCLUSAL))
                {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_OCCLUSAL, Color.black, t);
                }
                
                if (checkMaskActuaselection(n, AreaType.CROWN_BUCCAL))
                {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_BUCCAL, Color.black, t);

                }
                
                if (checkMaskActuaselection(n, AreaType.CROWN_DISTAL))
                {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_DISTAL, Color.black, t);

                }
                if (checkMaskActuaselection(n, AreaType.CROWN_MESIAL))
                {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_MESIAL, Color.black, t);

                }
                
                if (checkMaskActuaselection(n, AreaType.CROWN_LINGUAL) )
                {
                    pcrWhiteMaskWithSymbol(ClipCrownType.PERM_HOLLOW_LINGUAL, Color.black, t);
                }

            }
        }
        
        if ((maskSelected & MaskType.SOFT_TISSUE_MASK.intValue()) != 0)
        {
            if (m_Model.showSoftTissue(n))
            {
                // ..highlight
                Color bgcolor;

                // The background color follows the tooth's background state: selected and marked,
                // each with or without illumination, and otherwise the plain background color.
                if (t.isBackgroundSelected(AreaType.CROWN))
                {
                    if (t.isBackgroundMarked())
                    {
                        if (t.isBackgroundIlluminated(AreaType.CROWN))
                        {
                            bgcolor = getBGcolorMarkedIlluminated(t.toothnumber());
                        }
                        else
                        {
                            bgcolor = getBGcolorMarked(t.toothnumber());
                        }
                    }
                    else
                    {
                        if (t.isBackgroundIlluminated(AreaType.CROWN))
                        {
                            bgcolor = getBGcolorIlluminated(t.toothnumber());
                        }
                        else
                        {
                            bgcolor = getBGcolorMarquee(t.toothnumber());
                        }
                    }
                }
                else
                {
                	
                	bgcolor = getBackgroundColor(t.toothnumber());
                }
                
                PictureBox box = mToothBox(t.toothnumber());
                Rectangle re = new Rectangle(box.getRX(), box.getRY(), box.getWidth(), box.getHeight());
                box.DrawWidth = 1;
                color = Color.white;
                
                
                

                // The 22 by 22 outer square and the 8 by 8 inner square are centred horizontally.
                // With a box 40 wide, xw = (40 - 22) / 2 = 9 and xw2 = (40 - 8) / 2 = 16; the
                // inner square starts 7 pixels below the outer one (18 - 11). getSoftTissuePolygon
                // uses the same numbers, so the two must change together.
                int y = crown(t.quadrantNumber());
                int xw = (re.width - 22) / 2;
                int yh = 11;
                getToothBox(n).Line(xw, y + yh, xw + 22, y + yh + 0x16, color, BF);
                
                int xw2 = (re.width - 8) / 2;
                int yh2 = 18;
                getToothBox(n).Line(xw2, y + yh2, xw2 + 8, y + yh2 + 8, bgcolor, BF);
                
                    // The two diagonals drawn in the background color split the white square into
                    // four trapezoids, one for each soft-tissue side. The filled region polygons
                    // are drawn over these lines afterwards.
                    getToothBox(n).Line(xw, y + yh, xw + 22, y + yh + 22, bgcolor, NOPOBJECT);
                    getToothBox(n).Line(xw + 22, y + yh, xw, y + yh + 22,  bgcolor, NOPOBJECT);


                    color = Color.black;
                getToothBox(n).Line(xw2, y + yh2, xw2 + 8, y + yh2 + 8, color, B);//Square in the center
                
                color = Color.darkGray;
                
                //drawing regions
                AreaType at = AreaType.NONE;
                // All selected sides are filled, so several regions can be dark at once; the
                // variable at only holds the last side handled.
                if (checkMaskActuaselection(n, AreaType.SOFT_TISSUE_BUCCAL))
                {
                    at = AreaType.SOFT_TISSUE_BUCCAL;
                    getToothBox(n).Polygon(getSoftTissuePolygon(t, at), color, true);
                }
                if (checkMaskActuaselection(n, AreaType.SOFT_TISSUE_LINGUAL))
                {
                    at = AreaType.SOFT_TISSUE_LINGUAL;
                    getToothBox(n).Polygon(getSoftTissuePolygon(t, at), color, true);
                }
                if (checkMaskActuaselection(n, AreaType.SOFT_TISSUE_MESIAL))
                {
                    at = AreaType.SOFT_TISSUE_MESIAL;
                    getToothBox(n).Polygon(getSoftTissuePolygon(t, at), color, true);
                }
                if (checkMaskActuaselection(n, AreaType.SOFT_TISSUE_DISTAL))
                {
                    at = AreaType.SOFT_TISSUE_DISTAL;
                    getToothBox(n).Polygon(getSoftTissuePolygon(t, at), color, true);
                }
            }
        }
        // A whole-tooth selection blacks out both crown and root. These checks use the TOOTH and
        // CROWN bits of the AreaType values directly, not the grouped MaskType masks used above.
        if ((maskSelected & AreaType.TOOTH.intValue()) != 0)
        {
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.black, t);
            proWhiteMaskWithSymbol(ClipRootType.PERM_MASK_BLACK, Color.black, t);
        }

        if ((maskSelected & AreaType.CROWN.intValue()) != 0)
        {
            t.getCrownState();
            pcrWhiteMaskWithSymbol(ClipCrownType.PERM_MASK_BLACK, Color.black, t);
        }

        // Root and root-surface selections are painted again here from the single-bit checks, but
        // only when the root exists; these calls come on top of the ones made earlier from the
        // grouped masks.
        if (!t.isRootMissing())
        {
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_MESIAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_MESIAL, Color.black, t);
            }
            
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_LINGUAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_LINGUAL, Color.black, t);
            }
            
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_BUCCAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_BUCCAL, Color.black, t);
            }
            
            if (getBitActualselection(t.toothnumber(), AreaType.ROOT_DISTAL))
            {
                proWhiteMaskWithSymbol(ClipRootType.PERM_SELECTED_DISTAL, Color.black, t);
            }

            if (m_Model.showRootSurfaces(n))
            {
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_MESIAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_MESIAL, Color.black, t);
                }
                
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_DISTAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_DISTAL, Color.black, t);
                }
                
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_BUCCAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL, Color.black, t);
                }
                
                if (getBitActualselection(t.toothnumber(), AreaType.ROOT_SURFACE_LINGUAL))
                {
                    proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL, Color.black, t);
                }
            }
        }
    }

    //###################################################################################################
    private Polygon getSoftTissuePolygon(Tooth t, AreaType at)
    {
        ToothSiteType n = t.toothnumber();
        PictureBox box = mToothBox(n);
        Rectangle re = new Rectangle(box.getRX(), box.getRY(), box.getWidth(), box.getHeight());

        int y = crown(t.quadrantNumber());
        int xw = (re.width - 22) / 2;
        int yh = 11;

        int xw2 = (re.width - 8) / 2;
        int yh2 = 18;
        
        // Buccal is the top edge for quadrants 1 and 2 and the bottom edge for 3 and 4, and
        // lingual is the reverse. Each trapezoid joins one edge of the 22 by 22 outer square with
        // the facing edge of the 8 by 8 inner square.
        if ((at == AreaType.SOFT_TISSUE_BUCCAL && (t.quadrantNumber() == 1 || t.quadrantNumber() == 2)) || (at == AreaType.SOFT_TISSUE_LINGUAL &&  (t.quadrantNumber() == 3 || t.quadrantNumber() == 4)) )
        {
            Polygon p = new Polygon();
            p.addPoint(xw + 1, y + yh);
            p.addPoint(xw + 0x16, y + yh);
            p.addPoint(xw2 + 8, y + yh2);
            p.addPoint(xw2+1, y + yh2);
            return p;
        }
        
        if ((at == AreaType.SOFT_TISSUE_BUCCAL && (t.quadrantNumber() == 3 || t.quadrantNumber() == 4)) || (at == AreaType.SOFT_TISSUE_LINGUAL &&  (t.quadrantNumber() == 1 || t.quadrantNumber() == 2)) )
        {
            Polygon p = new Polygon();
            p.addPoint(xw, y + yh + 22 + 1);
            p.addPoint(xw + 22, y + yh + 22 + 1);
            p.addPoint(xw2 + 8, y + yh2 + 8);
            p.addPoint(xw2 + 1, y + yh2 + 8);
            return p;
        }
        
        // Both halves of this condition cover all four quadrants, so distal is always the left
        // trapezoid whatever the quadrant; mesial below is always the right one. An area that is
        // not a soft-tissue side returns null.
        if ((at == AreaType.SOFT_TISSUE_DISTAL &&  (t.quadrantNumber() == 1 || t.quadrantNumber() == 4)) || (at == AreaType.SOFT_TISSUE_DISTAL &&  (t.quadrantNumber() == 3 || t.quadrantNumber() == 2)) )
        {
            Polygon p = new Polygon();
            p.addPoint(xw, y + yh);
            p.addPoint(xw, y + yh + 0x16 + 1);
            p.addPoint(xw2 + 1, y + yh2 + 8);
            p.addPoint(xw2 + 1, y + yh2);
            return p;
        }
        
        if ((at == AreaType.SOFT_TISSUE_MESIAL &&  (t.quadrantNumber() == 3 || t.quadrantNumber() == 2)) || (at == AreaType.SOFT_TISSUE_MESIAL &&  (t.quadrantNumber() == 1 || t.quadrantNumber() == 4)) )
        { 
            Polygon p = new Polygon();
            p.addPoint(xw + 0x16 + 1, y + yh - 1);
            p.addPoint(xw + 0x16 + 1, y + yh + 22 + 1);
            p.addPoint(xw2 + 8, y + yh2 + 8);
            p.addPoint(xw2 + 8, y + yh2);
            return p;
        }
        return null;  
    }
    
    private boolean ubc = false;
    private static Color BGcolorMarked;
}
