package sytavio.view;
import java.awt.Point;
import java.awt.Polygon;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.AreaType;
import sytavio.enums.CrownPartState;
import sytavio.enums.RootPartState;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {
	private Mouth m_Model;
	private static PictureClip m_DestiantionMask;
	private static PictureClip m_DestinationRootMask;
	private static PictureClip m_DestinationRootSchematicMask;
	private static final ToothMapArray m_MapLeftToRight;

	public AreaType testClick(ToothSiteType toothno, Point p) {
		final PictureBox box = getToothBox(toothno);
		final Point np = box.contains(p);
		if (np == null) {
			return AreaType.NONE;
		}
		int X = (int) np.x;
		int Y = (int) np.y;
		final int atPerio = 1;
		final int atApex = 2;
		final int atRoot = 3;
		final int atCrown = 4;
		final int atSoft = 5;

		ToothSiteType address = m_MapLeftToRight.get(toothno);
		
		// Mirroring happens after the box-relative point is found, so every mask below is sampled
		// in the unmirrored layout; quadrants 2 and 3 share one set of masks. Example: with width
		// 60, X = 10 becomes 49.
		if (m_Model.getTooth(toothno).isQ23()) {
			X = getToothBox(toothno).getWidth() - 1 - X;	//MIRROR horizontally for quadrants 2 and 3.
		}
			
		// The masks must be painted for this tooth before any Point() lookup below, because the
		// three mask clips are static and shared by all teeth.
		paintClickMask(address, toothno);

		AreaType retval = AreaType.NONE;
		
		int iRegion;
		// Band numbers 1 to 4 map onto the local region codes; any other value trips the debug
		// assertion.
		switch (getGranualArea(address, Y))
			{
			case 1: iRegion = atPerio; break;
			case 2: iRegion = atApex; break;
			case 3: iRegion = atRoot; break;
			case 4: iRegion = atCrown; break;
			default:
				iRegion = Debug.AssertFalseInt();
				break;	
			}
		
		// With root surfaces hidden, the root surface band is treated as part of the root, so a
		// click there resolves through the root mask.
		if (iRegion == atRoot && !m_Model.showRootSurfaces(toothno)) {
			iRegion = atApex;
		}
		
		// With soft tissue shown, the crown band answers with soft tissue areas instead of crown
		// surfaces.
		if (iRegion == atCrown && m_Model.showSoftTissue(toothno) ) {
			iRegion = atSoft;
		}
		
		
		int color;
		switch (iRegion) {
			case atPerio: 
				retval = AreaType.PERIO;
				break;

			case atApex:
				// Only a normal root is split by colour; every other root state answers with the
				// whole ROOT.
				if (m_Model.getTooth(toothno).getRootPart_State() == RootPartState.NORMAL) {
						color = m_DestinationRootMask.Point(X, Y);
						// White is background, and so is any colour not listed; either way the
						// result stays NONE.
						if (color != 0xffffff) {
							if (color == DRColors.iCyan) {
								retval = AreaType.ROOT_BUCCAL;
							} else if (color == DRColors.iBlue) {
								retval = AreaType.ROOT_LINGUAL;
							} else if (color == DRColors.iRed) {
								retval = AreaType.ROOT_MESIAL;
							} else if (color == DRColors.iGreen) {
								retval = AreaType.ROOT_DISTAL;
							}	
						}
				} else {
					retval = AreaType.ROOT;
				}
				break;

			case atRoot:
				color = m_DestinationRootSchematicMask.Point(X, Y);
				if (color != 0xffffff) {
					if (color == DRColors.iBlue) {
						retval = AreaType.ROOT_SURFACE_BUCCAL;
					} else if (color == DRColors.iGreen) {
						retval = AreaType.ROOT_SURFACE_DISTAL;
					} else if (color == DRColors.iYellow) {
						retval = AreaType.ROOT_SURFACE_LINGUAL;
					} else if (color == DRColors.iRed) {
						retval = AreaType.ROOT_SURFACE_MESIAL;
					}
				}
				break;
				
			case atCrown:
				final CrownPartState cps = m_Model.getTooth(toothno).getCrownPart_State();
				// A missing or pontic crown has no surfaces to pick, so the whole crown is
				// returned.
				if (cps == CrownPartState.MISSING || cps == CrownPartState.PONTIC) {
						retval = AreaType.CROWN;
				} else {
					color = m_DestiantionMask.Point(X, Y); //color visualization
					if (color != 0xffffff) {
						if (color == DRColors.iCyan) {
							retval = AreaType.CROWN_OCCLUSAL;
						} else if (color == DRColors.iBlue) {
							retval = AreaType.CROWN_BUCCAL;
						} else if (color == DRColors.iRed) {
							retval = AreaType.CROWN_MESIAL;
						} else if (color == DRColors.iYellow) {
							retval = AreaType.CROWN_LINGUAL;
						} else if (color == DRColors.iGreen) {
							retval = AreaType.CROWN_DISTAL;
						}
					}
				}
				break;
				
			case atSoft:			
				color = m_DestiantionMask.Point(X, Y); //color visualisation
				
				Polygon pol;
				// Polygons are tested in a fixed order (buccal, lingual, mesial, distal), so where
				// they overlap the earlier one wins. The mask colour read above is used only when
				// no polygon contains the point.
				pol = getSoftTissuePolygon(m_Model.getTooth(toothno), AreaType.SOFT_TISSUE_BUCCAL);
				if (pol != null && pol.contains(X, Y)) {
					retval = AreaType.SOFT_TISSUE_BUCCAL;
					break;
				}

				pol = getSoftTissuePolygon(m_Model.getTooth(toothno), AreaType.SOFT_TISSUE_LINGUAL);
				if (pol != null && pol.contains(X, Y)) {
					retval = AreaType.SOFT_TISSUE_LINGUAL;
					break;							
				}

				pol = getSoftTissuePolygon(m_Model.getTooth(toothno), AreaType.SOFT_TISSUE_MESIAL);
				if (pol != null && pol.contains(X, Y)) {
					retval = AreaType.SOFT_TISSUE_MESIAL;
					break;							
				}

				pol = getSoftTissuePolygon(m_Model.getTooth(toothno), AreaType.SOFT_TISSUE_DISTAL);
				if (pol != null && pol.contains(X, Y)) {
					retval = AreaType.SOFT_TISSUE_DISTAL;
					break;							
				}
				if (color != 0xffffff) {
					if (color == DRColors.iBlue) {
						retval = AreaType.SOFT_TISSUE_BUCCAL;
					} else if (color == DRColors.iRed) {
						retval = AreaType.SOFT_TISSUE_MESIAL;
					} else if (color == DRColors.iYellow) {
						retval = AreaType.SOFT_TISSUE_LINGUAL;
					} else if (color == DRColors.iGreen) {
						retval = AreaType.SOFT_TISSUE_DISTAL;
					}
				}
				break;
				
			default:
				Debug.AssertFalseVoid();
				break;
		}
		
		return retval;
	}
	
	/** determine the area as a function of Y-coordinate.
	 * Granularity = levels, not surfaces.
	 * @return 1 = perio, 2 = root, 3 = root surface band, 4 = crown.
	 */
	private int getGranualArea(ToothSiteType m_tubeswithink, int Y) {

		// Quadrant number selects the vertical offsets, and the perio test decides first, so perio
		// wins over every other band.
		final int iQ = m_Model.getTooth(m_tubeswithink).quadrantNumber(); 
		
		// perio on top or bottom
	    if (perio_insideY(m_Model.getTooth(m_tubeswithink).quadrantNumber(), Y, m_Model.PerioMode())) {
	    	return 1;
	    }
	    
		if  (m_Model.getTooth(m_tubeswithink).isInUpperJaw()) {
			
			// yoffset from top to crown.
			if (Y < getYoffsetCrown_Plain(iQ)) {
				// yoffset from top to root.
				if (Y > getYoffsetRoot_Bottom(iQ)) {
					return 3;
				} else {
					return 2;
				}
			} else {
				return 4;
			}
			
		}
		else {
			// In the lower jaw the order flips. The band covers the 15 pixels below the root
			// offset, for example offset 100 gives Y 101 to 114.
			if (Y > getYoffsetRoot_Plain(iQ)) {
				
				// the root surface band is 15 pixels high.
				if (Y < getYoffsetRoot_Plain(iQ) + 15) {
					return 3;
				} else {
					return 2;
				}
			} else {
				return 4;
			}
		}		
	}
	
	/**
	 * Icon rectangle as x, y, width, height; the no-argument constructor leaves all four at zero.
	 */
	public static class IconPos{
		public int m_X;
		public int m_Y;
		public int m_W;
		public int m_H;
		public IconPos(){}
		public IconPos(int x,int y,int w,int h){
			m_X = x;
			m_Y = y;
			m_W = w;
			m_H = h;
		}
	}
	
}
