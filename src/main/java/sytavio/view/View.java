package sytavio.view;

import java.awt.Color;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;
import sytavio.ui.DentalRecord;

public class View implements VBGraphicConstants {
	
	private boolean ubc = false;
	private Mouth m_Model;
	private PictureBox[] m_ToothBox_ = new PictureBox[ToothSiteType.size];

	private static Color[] m_CariesColor;
	private static Color[] m_DefectColor;
	private static Color[] m_OverhangColor;
	private static Color[] m_FillingColor = new Color[FillingType.size];

    boolean         m_ToothBoxesInit = false;
    
    
	private void createToothBoxes( ToothSiteType first, ToothSiteType end,              int ws[], int x, int y, int d ) {
		// x is shifted by d (plus or minus one) before the first box, so quadrants laid out in
		// opposite directions from the same x get a one-pixel gap at the midline.
		int   j      = 0;            x +=  d;
		// The loop stops when next() reaches end, so end is exclusive and must be reachable from
		// first, or the loop never ends.
		for ( ToothSiteType i = first; i != end; i = i.next() ) {
		  	// ws must hold at least as many widths as there are sites from first up to end; the
		  	// j-th site takes ws[j]. An ArrayIndexOutOfBoundsException results otherwise.
		  	int w = ws[ (j++) ];
		  	// With d < 0 the boxes run leftwards: x is first moved left by the box width so the
		  	// box ends where the previous one began. With d > 0, x advances after placing. Each
		  	// box is 170 high.
		  	if ( d < 0 ) x -= w;
			m_ToothBox_[ i.intValue() ] = new PictureBox( x, y, w, 170 );
			if ( d > 0 ) x += w;
		}
	}


	public View (Mouth model) {
		m_Model = model;
		ubc = DentalRecord.m_ShowLargePerio;
	}
    
    private static  boolean      SHOW_ATTACHMENT;
      private static final int ATTACHMENT_BOX_OFFSET = 38;

  
          private static final int   m_PerioU = 0x2;
          private static final int   m_PerioL = 0x80;
          private static final int   m_PerioD = 0x27;
          
              private static final int   m_RecessionU =  0x3c;
              private static final int   m_RecessionL =  0x57;
              private static final int   m_RecessionD =  0x19;
      
      private static final int   m_CrownU= 0x7d;
      private static final int   m_CrownL= 0x00;
      private static final int   m_CrownD= 0x28;

      private static final ToothConstArray m_XBase;
      private static final ToothConstArray m_XBaseI;
      private static final ToothConstArray m_YBase;
      private static final ToothConstArray m_XRootI;
      private static final ToothConstArray m_XRoot;

      public static PictureClip m_CrownClips;
      public static PictureClip m_RootClips;
      
      public static PictureClip m_PrimaryCrownClips;
      public static PictureClip m_PrimaryRootClips;
      
      private static PictureClip m_IconClips;
      private static PictureClip m_SchematicClips;
      private static PictureClip m_Raster;
      
      private static PictureClip m_ColoredMask;
      private static PictureClip m_Mask;
      private static PictureClip m_DestiantionMask;
      private static PictureClip m_DestinationRootMask;
      private static PictureClip m_DestinationRootSchematicMask;
      
      private static final int m_RootTopAT;
      private static final int m_RootTopAB;
      private static final int m_CrownTopAT;
      private static final int m_CrownTopAB;
      
      private static final int m_EruptingTopAT;
      private static final int m_EruptingTopAB;
      private static final int m_ImpactedTopAT;
      private static final int m_ImpactedTopAB;


      
      private static final int m_PrimRootTopAT;
      private static final int m_PrimRootTopAB;
      private static final int m_PrimCrownTopAT;
      private static final int m_PrimCrownTopAB;

      private static final ToothMapArray m_MapLeftToRight;
      private static final ToothConstArray m_ToothToClipRow;
      private static final ToothConstArray m_ToothToClipRowIncedious;

      private static final ToothConstArray m_ToothToClipRowRoot;
      public static  int m_PerioMinY;
      public static  int m_PerioMaxY;
      
    
      /**
       * The boxes are created lazily on first access, so constructing a View allocates no boxes.
       */
      private PictureBox mToothBox(ToothSiteType i) {
          if (!m_ToothBoxesInit) createAllToothBoxes();
          return m_ToothBox_[i.intValue()];
      }
      
      
    private  void createAllToothBoxes() {
        
  	  // These are per-tooth box widths in pixels, listed from the midline outwards. The upper
  	  // quadrants share q1w and the lower ones share q4w, so each jaw is mirror-symmetric.
  	  int[] q1w={38,35,35,32,33,43,43,40};
      int[] q4w={28,28,28,32,32,45,46,44};
      // tw is built but not read here.
      int tw[][]={q1w,q1w,q4w,q4w};
        int uw = 0, lw = 0;
        for( int i = 0; i< q1w.length; i++ ) {
           uw +=q1w[ i]; lw +=q4w[ i];
        }
        // The midline is set at the wider jaw's total width, so the leftward quadrants (Q1, Q4)
        // never reach a negative x. The widths sum to 299 for q1w and 283 for q4w, so x = 299 and
        // the lower jaw is inset by 16 pixels on its left.
        int x =  Math.max( uw, lw );
      
      // create the tooth boxes of each quadrant, starting from the wider jaw's midline
  	  createToothBoxes( ToothSiteType.FIRST_Q1,ToothSiteType.END_Q1, q1w, x,   0, -1 ); // Q1
  	  createToothBoxes( ToothSiteType.FIRST_Q2,ToothSiteType.END_Q2, q1w, x,   0,  1 ); // Q2
  	  // The lower quadrants start at y = 172, just below the 170-high upper boxes, leaving a
  	  // 2-pixel gap.
  	  createToothBoxes( ToothSiteType.FIRST_Q3,ToothSiteType.END_Q3, q4w, x, 172,  1 ); // Q3
  	  createToothBoxes( ToothSiteType.FIRST_Q4,ToothSiteType.END_Q4, q4w, x, 172, -1 ); // Q4

        // shared masks are created once
      if (m_Raster == null) m_Raster =new PictureClip("raster.gif",  1, 1   );
      if (m_ColoredMask==null) m_ColoredMask            = new PictureClip(  50, 170 );
        if ( m_Mask == null )             m_Mask                  = new PictureClip(  50, 170 );
        if ( m_DestiantionMask == null )  m_DestiantionMask      = new PictureClip(  50, 170 );
      if ( m_DestinationRootMask == null )      m_DestinationRootMask = new PictureClip(  50, 170 );
      if ( m_DestinationRootSchematicMask == null )m_DestinationRootSchematicMask = new PictureClip(  50, 170 );
      
      // The flag is set only after every box and mask exists. If construction throws, the next
      // access retries it.
      m_ToothBoxesInit = true;

    }
    
    
    /**
     * Same lazy path as mToothBox; callers outside the class get the fully built box array.
     */
    public  PictureBox getToothBox(ToothSiteType i) {
        if (!m_ToothBoxesInit) createAllToothBoxes();
        return m_ToothBox_[i.intValue()];
      }
    
    /**
     * color2 selects the second colour of the two-tone crown kinds (resin bonded and metal
     * ceramic); for the other kinds it is ignored. A crown kind not listed here goes through
     * Debug.AssertFalseNull, and its result is returned as the colour.
     */
    private Color paintCrown_getcolor(Tooth t, boolean color2){

            Color fill = null ;

            // The order of the checks decides the result if isCrown reports more than one kind:
            // the first match wins.
            if ( t.isCrown(CrownKindType.RESIN_BONDED) )
                    fill = ( !color2? DRColors.yellow:DRColors.darkGreen );
            else if ( t.isCrown(CrownKindType.METAL_CERAMIC) )
                    fill = ( !color2? DRColors.LightGreen:DRColors.darkGreen );
            else if ( t.isCrown(CrownKindType.FULL_CAST) )
                    fill =  DRColors.darkGreen;
            else if ( t.isCrown(CrownKindType.CERAMIC) )
                    fill = DRColors.LightGreen;
            else if ( t.isCrown(CrownKindType.TEMPORARY) )
                    fill = DRColors.Gray;
            else if ( t.isCrown(CrownKindType.PREFABRICATED_METAL) )
                    fill = DRColors.Gray;
            else
                    fill = ( Color ) Debug.AssertFalseNull();

 	 
            return fill;
    }
    
    
    /**
	 * Paints the crown of a tooth with its crown symbols, fillings, caries,
	 * fissure sealing, defects, recurring caries and overhangs.
	 * @param t the tooth to paint
	 */
    private void ForcePaint_Tooth(Tooth t){
    	Color color;
        // *** root/crown paint

        if ( t.isNormalCrown() )
        	cPaintCrown2(t);

        color = Color.black;
        
        // Pontics get no crown symbols at all; only the fillings, caries and other layers below
        // are drawn for them.
        if ( !t.isPontic() ) {
            // Adhesive abutments all use the single PERM_ABUTMENT symbol, differing only in
            // colour. Several kinds reporting true would each repaint it, so the last matching
            // branch decides the colour.
            if ( t.isAbutmentAdhesive() ) {  
                if ( t.isCrown(CrownKindType.TEMPORARY) ) {
                    color = DRColors.Gray;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color,t );
                }
                if ( t.isCrown(CrownKindType.FULL_CAST))       { 
                    color = DRColors.darkGreen;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color,t );
                }
                if ( t.isCrown(CrownKindType.RESIN_BONDED) )         { 
                    color = DRColors.darkGreen;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color,t );
                }
                if ( t.isCrown(CrownKindType.METAL_CERAMIC) )         {
                    color = DRColors.darkGreen;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color ,t);
                }
                if ( t.isCrown(CrownKindType.CERAMIC) )                      { 
                    color = DRColors.LightGreen;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color,t );
                }
                if ( t.isCrown(CrownKindType.QUARTER)  )                     { 
                    color = DRColors.darkGreen;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_ABUTMENT, color ,t);
                }
            }
            else {
                // Non-abutment crowns are layered. Two-colour kinds paint the top and bottom
                // halves separately; veneers first draw the design in black, then blank the crown
                // white, then colour the top half.
                if ( t.isCrown(CrownKindType.QUARTER)      )         { 
                    color = DRColors.darkGreen;
                    Color color2 = Color.white;  
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TOP_HALF, color,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_BOTTOM_HALF, color2,t );
                }
                if ( t.isCrown(CrownKindType.RESIN_BONDED) )         { 
                    color = DRColors.yellow;                    
                    Color color2 = DRColors.darkGreen;  
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TOP_HALF, color,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_BOTTOM_HALF, color2,t );
                }
                if ( t.isCrown(CrownKindType.METAL_CERAMIC) )         { 
                    color = DRColors.LightGreen;                    
                    Color color2 = DRColors.darkGreen;  
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TOP_HALF, color,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_BOTTOM_HALF, color2,t );
                }
                if ( t.isCrown(CrownKindType.VENEER) )       { 
                    color = DRColors.LightGreen;
                    Color color2 = Color.black; 
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_DESIGN, color2,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, Color.white,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TOP_HALF, color,t );
                }
                if ( t.isCrown(CrownKindType.RESIN_VENEER) ) { 
                    color = DRColors.yellow;
                    Color color2 = Color.black; 
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_DESIGN, color2,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, Color.white,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TOP_HALF, color,t );
                }
                if ( t.isCrown(CrownKindType.TEMPORARY) ) {
                    color = DRColors.Gray;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                }
                if ( t.isCrown(CrownKindType.PREFABRICATED_METAL) ) { 
                    color = DRColors.Gray;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                }
                // A denture first draws the telescope outline, then fills the crown yellow. A
                // telescopic overdenture abutment also gets the bold telescope symbol in dark
                // green on top.
                if ( t.isDenture() ) { 
                    color = DRColors.yellow;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TELESCOPE, Color.black,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                    // getCrown() is dereferenced here, so a denture tooth is expected to carry a
                    // crown object.
                    if(t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.TELESCOPIC){ 
                        color = DRColors.darkGreen;
                        pcrWhiteMaskWithSymbol( ClipCrownType.permTelescopeBold, color,t );
                    }                   
                }
                
                if ( t.isCrown(CrownKindType.FULL_CAST) )        { 
                    color = DRColors.darkGreen;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                }
                if ( t.isCrown(CrownKindType.CERAMIC) )          { 
                    color = DRColors.LightGreen;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                }
                if ( t.isCrown(CrownKindType.RESIN_COMPOSITE) )          { 
                    color = DRColors.yellow;                    
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
                }
                if ( t.isCrown(CrownKindType.TELESCOPIC) )          { 
                    color = DRColors.darkGreen;
                    Color color2 = Color.white; 
                    // A telescopic crown is blanked white before the bold telescope is drawn in
                    // dark green, so it shows as an outline rather than a filled crown.
                    pcrWhiteMaskWithSymbol(  ClipCrownType.PERM_MASK_BLACK, color2,t );  
                    pcrWhiteMaskWithSymbol( ClipCrownType.permTelescopeBold, color,t );
                }
            }
        }  //if not pontic

        // fillings have transparent look
        for ( FillingType fi = FillingType.FIRST_NONE; fi != FillingType.END; fi = fi.next() ) {
            // m_FillingColor is sized to FillingType.size, but its entries are not filled here. A
            // null entry is passed on as it stands.
            color = m_FillingColor[ fi.intValue() ];
            if ( t.hasFilling( fi,AreaType.CROWN_OCCLUSAL, false ) )   pcrTransparentSymbol( ClipCrownType.PERM_OCCLUSAL     , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_BUCCAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_BUCCAL       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_MESIAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_MESIAL       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_LINGUAL, false ) )    pcrTransparentSymbol( ClipCrownType.PERM_LINGUAL      , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_DISTAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_DISTAL       , color, false ,t );
        }
        for ( FillingType fi = FillingType.FIRST_NONE; fi != FillingType.END; fi = fi.next() ) {
            color = m_FillingColor[ fi.intValue() ];
            if ( t.hasFilling( fi,AreaType.CROWN_OCCLUSAL, true ) )    pcrTransparentSymbol( ClipCrownType.PERM_SPOT_O       , color, false , t );
            if ( t.hasFilling( fi,AreaType.CROWN_BUCCAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_B       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_MESIAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_M       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_LINGUAL, true ) )     pcrTransparentSymbol( ClipCrownType.PERM_SPOT_L       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_DISTAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_D       , color, false ,t );
        }
        
        // Caries are painted after the fillings and so overlay them on the same surface.
        for ( CariesType caries = CariesType. FIRST; caries != CariesType.END; caries = caries.next() ) {
            color = m_CariesColor[ caries.intValue() ];
            // A caries type without a colour is skipped entirely, so uncoloured types are never
            // drawn.
            if ( color == null ) continue;
            if ( t.getCaries(AreaType.CROWN_OCCLUSAL) == caries )pcrTransparentSymbol( ClipCrownType.PERM_OCCLUSAL    , color, false,t );
            if ( t.getCaries(AreaType.CROWN_BUCCAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_BUCCAL      , color, false,t );
            if ( t.getCaries(AreaType.CROWN_DISTAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_DISTAL      , color, false ,t);
            if ( t.getCaries(AreaType.CROWN_LINGUAL) == caries ) pcrTransparentSymbol( ClipCrownType.PERM_LINGUAL     , color, false ,t);
            if ( t.getCaries(AreaType.CROWN_MESIAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_MESIAL      , color, false,t );
        }
        if(t.hasFissureSealing()){
            if ( t.isPrimary() )
                pcrTransparentSymbol( ClipCrownType.PRIM_FISSURE,DRColors.fissure, false,t );
            else
                pcrTransparentSymbol( ClipCrownType.PERM_FISSURE,DRColors.fissure, false,t );

        }
        // Defect colours are not null-checked, unlike caries colours.
        for ( DefectType dt = DefectType.FIRST; dt != DefectType.END; dt = dt.next() ) {
            Color c = m_DefectColor[ dt.intValue() ];
            if ( t.getDefectType(AreaType.CROWN_OCCLUSAL)  == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_O, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_BUCCAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_B, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_MESIAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_M, c, false,t  );
            if ( t.getDefectType(AreaType.CROWN_LINGUAL)   == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_L, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_DISTAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_D, c, false  ,t);
        }
        // recurring caries
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_O, m_CariesColor[ t.getRecurring( AreaType.CROWN_OCCLUSAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_B, m_CariesColor[ t.getRecurring( AreaType.CROWN_BUCCAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_M, m_CariesColor[ t.getRecurring( AreaType.CROWN_MESIAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_L, m_CariesColor[ t.getRecurring( AreaType.CROWN_LINGUAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_D, m_CariesColor[ t.getRecurring( AreaType.CROWN_DISTAL).intValue()], t  );

        // Overhangs are drawn last and opaquely. There is no occlusal overhang symbol, so only
        // four surfaces are checked.
        for ( OverhangType ot = OverhangType.FIRST; ot != OverhangType.END; ot = ot.next() ) {
            Color c = m_OverhangColor[ ot.intValue() ];
            if ( t.getOverhang(AreaType.CROWN_BUCCAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_B, c, t );
            if ( t.getOverhang(AreaType.CROWN_MESIAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_M, c, t );
            if ( t.getOverhang(AreaType.CROWN_LINGUAL)  == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_L, c, t );
            if ( t.getOverhang(AreaType.CROWN_DISTAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_D, c, t );
        }
    }

}
