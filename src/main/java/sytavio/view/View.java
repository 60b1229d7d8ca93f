/*
 * Renders each tooth of a dental chart into its own off-screen PictureBox and maps mouse clicks
 * back to the tooth area under the pointer. paintItem repaints an invalidated tooth in layers:
 * crown and root backgrounds, the crown with its restorations and lesions, and the root with canal
 * fillings and apical findings. It then adds selection outlines, icons, text and the periodontal
 * panel, and finally copies the box to the screen. Clip sheets, scratch masks and color tables are
 * static and shared by every instance, so the painting helpers must run strictly one after
 * another. testClick paints colored click masks for a tooth and reads the pixel under the point to
 * decide which surface was hit.
 */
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
import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipRootType;
import sytavio.enums.RootFillingType;
import sytavio.enums.ClipIconType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.model.Perio;
import java.awt.image.DataBufferInt;
import sytavio.VBlayer.IPictureDisp;
import java.awt.Polygon;
import sytavio.auxs.GDB;
import sytavio.enums.SensitivityType;
import sytavio.auxs.Funcs;
import sytavio.enums.ApexStateType;
import sytavio.enums.MaskType;
import java.awt.Point;
import sytavio.enums.CrownPartState;
import sytavio.enums.RootPartState;

/**
 * Implements VBGraphicConstants so that the drawing modes B, BF, NOPOBJECT and NOPCOLOR passed to
 * Line can be used without a prefix.
 */
public class View implements VBGraphicConstants {
	
	/**
	 * Copied once from DentalRecord.m_ShowLargePerio in the constructor, so later changes to that
	 * flag do not reach an existing View. It selects the large perio layout with recession, roman
	 * furcation grades, and whether the attachment row is shifted.
	 */
	private boolean ubc = false;
	private Mouth m_Model;
	/**
	 * One box per tooth site, indexed by ToothSiteType.intValue(). The array is filled lazily by
	 * createAllToothBoxes, so read it only through mToothBox or getToothBox.
	 */
	private PictureBox[] m_ToothBox_ = new PictureBox[ToothSiteType.size];

	/**
	 * Color tables indexed by each enum's intValue(). A null entry means nothing is drawn: the
	 * symbol painters return early on a null color, and the caries loop skips it.
	 */
	private static Color[] m_CariesColor;
	private static Color[] m_DefectColor;
	private static Color[] m_OverhangColor;
	/**
	 * Sized from FillingType.size at class load. The static block near the end sets only the known
	 * filling types, and every other slot stays null.
	 */
	private static Color[] m_FillingColor = new Color[FillingType.size];

    /**
     * Set once createAllToothBoxes has built the boxes. Both box accessors test it before
     * indexing.
     */
    boolean         m_ToothBoxesInit = false;
    
    
	/**
	 * Lays out consecutive boxes from first up to, but not including, end, taking widths from ws
	 * in order, so ws needs an entry for every site in the range. d is both direction and a
	 * one-pixel gap: x first moves by d, then with d = -1 each box is placed left of the running x
	 * and with d = 1 right of it. From x = 299 with d = -1, a 38-wide first box lands at 298 - 38
	 * = 260. With d = 1 it lands at 300, leaving pixels 298 and 299 free at the midline. Every box
	 * is 170 pixels high.
	 */
	private void createToothBoxes( ToothSiteType first, ToothSiteType end,              int ws[], int x, int y, int d ) {
		int   j      = 0;            x +=  d;
		for ( ToothSiteType i = first; i != end; i = (ToothSiteType) i.next() ) {
		  	int w = ws[ (j++) ];
		  	if ( d < 0 ) x -= w;
			m_ToothBox_[ i.intValue() ] = new PictureBox( x, y, w, 170 );
			if ( d > 0 ) x += w;
		}
	}


	/**
	 * Only keeps the model. Boxes, masks and clip sheets are created on first use, not here.
	 */
	public View (Mouth model) {
		m_Model = model;
		ubc = DentalRecord.m_ShowLargePerio;
	}
    
	/**
	 * Static and mutable. perio_paint2 sets it just before drawing the recession panel and
	 * perio_paintText2 reads it there, so it holds the value for the tooth painted last and is
	 * shared by all View instances.
	 */
	private static boolean SHOW_ATTACHMENT=true;
      /**
       * Vertical distance from the recession row to the attachment-loss row, below it in the upper
       * jaw and above it in the lower. It is used both for the panel frames and for the numbers
       * inside them.
       */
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

      /**
       * Per-tooth pixel offsets built in a static block near the end of the class. They hold
       * horizontal crown offsets for permanent (m_XBase) and primary (m_XBaseI) teeth, vertical
       * crown offsets (m_YBase), and horizontal root offsets for primary (m_XRootI) and permanent
       * (m_XRoot) roots.
       */
      private static final ToothConstArray m_XBase;
      private static final ToothConstArray m_XBaseI;
      private static final ToothConstArray m_YBase;
      private static final ToothConstArray m_XRootI;
      private static final ToothConstArray m_XRoot;

	/**
	 * Sprite sheets loaded on first use by getCrownClip, getRootClip, getSchematicClip and
	 * getIconClip. They are static, so one load serves every View.
	 */
	public static PictureClip m_CrownClips=null;
	public static PictureClip m_RootClips=null;
      
	public static PictureClip m_PrimaryCrownClips=null;
	public static PictureClip m_PrimaryRootClips=null;
      
	private static PictureClip m_IconClips=null;
	private static PictureClip m_SchematicClips=null;
      /**
       * Pattern image that createSchematicSymbol stamps over defect triangles; it is loaded in
       * createAllToothBoxes.
       */
      private static PictureClip m_Raster;
      
      /**
       * Scratch images the size of a tooth box. m_Mask and m_ColoredMask carry the intermediate
       * results of every symbol painter, and the three destination masks hold the click map
       * sampled by testClick. None of them is per tooth, so each helper must stamp its output
       * before the next helper clears them.
       */
      private static PictureClip m_ColoredMask;
      private static PictureClip m_Mask;
      private static PictureClip m_DestiantionMask;
      private static PictureClip m_DestinationRootMask;
      private static PictureClip m_DestinationRootSchematicMask;
      
	/**
	 * Root and crown tops for the upper jaw (AT) and lower jaw (AB). offsetFromEdge gives 45 for
	 * quadrant 1 and 0 for quadrant 3, so these come to root 50/50 and crown 125/3.
	 */
	private static final int m_RootTopAT=5+offsetFromEdge(1);
	private static final int m_RootTopAB=50-offsetFromEdge(3);
	private static final int m_CrownTopAT=80+offsetFromEdge(1);
	private static final int m_CrownTopAB=3-offsetFromEdge(3);
      
	/**
	 * Root tops for erupting and impacted permanent teeth: 65 and 50 in the upper jaw, 34 and 62
	 * in the lower.
	 */
	private static final int m_EruptingTopAT=20+offsetFromEdge(1);
	private static final int m_EruptingTopAB=34-offsetFromEdge(3);
	private static final int m_ImpactedTopAT=5+offsetFromEdge(1);
	private static final int m_ImpactedTopAB=62-offsetFromEdge(3);


      
	/**
	 * Primary-tooth counterparts: roots start at 55 above and 65 below, crowns at 129 and 3.
	 */
	private static final int m_PrimRootTopAT=10+offsetFromEdge(1);
	private static final int m_PrimRootTopAB=65-offsetFromEdge(3);
	private static final int m_PrimCrownTopAT=84+offsetFromEdge(1);
	private static final int m_PrimCrownTopAB=3-offsetFromEdge(3);

      /**
       * m_MapLeftToRight lists teeth 11 to 18 in its first two rows and 41 to 48 in its last two,
       * and testClick uses it to pick the tooth whose geometry and click masks stand for the
       * clicked one. The three row tables choose the sprite-sheet row for crowns, primary teeth
       * and roots.
       */
      private static final ToothMapArray m_MapLeftToRight;
      private static final ToothConstArray m_ToothToClipRow;
      private static final ToothConstArray m_ToothToClipRowIncedious;

      private static final ToothConstArray m_ToothToClipRowRoot;
      /**
       * Bounds of the perio panel from the most recent perio_insideY call. They are rewritten on
       * every hit test, so readers see the panel of the last click.
       */
      public static  int m_PerioMinY;
      public static  int m_PerioMaxY;
      
    
      /**
       * Builds every box on the first call and then indexes by tooth site, exactly as getToothBox
       * does.
       */
      private PictureBox mToothBox(ToothSiteType i) {
          if (!m_ToothBoxesInit) createAllToothBoxes();
          return m_ToothBox_[i.intValue()];
      }
      
      
    /**
     * Sums each jaw's widths (299 for the upper row, 283 for the lower) and starts every quadrant
     * at the larger sum, so both jaws share one midline. Quadrants 1 and 4 grow leftwards and 2
     * and 3 rightwards. The lower jaw starts at y = 172, two pixels below the 170-high upper
     * boxes.
     */
    private  void createAllToothBoxes() {
        
  	  int[] q1w={38,35,35,32,33,43,43,40};
      int[] q4w={28,28,28,32,32,45,46,44};
      int tw[][]={q1w,q1w,q4w,q4w};
        int uw = 0, lw = 0;
        for( int i = 0; i< q1w.length; i++ ) {
           uw +=q1w[ i]; lw +=q4w[ i];
        }
        int x =  Math.max( uw, lw );
      
      // create the tooth boxes of each quadrant, starting from the wider jaw's midline
  	  createToothBoxes( ToothSiteType.FIRST_Q1,ToothSiteType.END_Q1, q1w, x,   0, -1 ); // Q1
  	  createToothBoxes( ToothSiteType.FIRST_Q2,ToothSiteType.END_Q2, q1w, x,   0,  1 ); // Q2
  	  createToothBoxes( ToothSiteType.FIRST_Q3,ToothSiteType.END_Q3, q4w, x, 172,  1 ); // Q3
  	  createToothBoxes( ToothSiteType.FIRST_Q4,ToothSiteType.END_Q4, q4w, x, 172, -1 ); // Q4

        // shared masks are created once
      if (m_Raster == null) m_Raster =new PictureClip("raster.gif",  1, 1   );
      // The null checks keep these static masks across View instances, while the boxes above
      // belong to this instance. Each mask is 50 by 170, matching the box height.
      if (m_ColoredMask==null) m_ColoredMask            = new PictureClip(  50, 170 );
        if ( m_Mask == null )             m_Mask                  = new PictureClip(  50, 170 );
        if ( m_DestiantionMask == null )  m_DestiantionMask      = new PictureClip(  50, 170 );
      if ( m_DestinationRootMask == null )      m_DestinationRootMask = new PictureClip(  50, 170 );
      if ( m_DestinationRootSchematicMask == null )m_DestinationRootSchematicMask = new PictureClip(  50, 170 );
      
      // Set only after everything above succeeds; if an exception escapes earlier, the flag stays
      // false and the next access rebuilds the layout.
      m_ToothBoxesInit = true;

    }
    
    
    /**
     * Public access to a tooth box, building the layout on first use. testClick, paintItem and the
     * painters all reach boxes through here or mToothBox.
     */
    public  PictureBox getToothBox(ToothSiteType i) {
        if (!m_ToothBoxesInit) createAllToothBoxes();
        return m_ToothBox_[i.intValue()];
      }
    
    /**
     * Maps the crown kind to the fill used for a pontic. Kinds are tested in order and the first
     * match wins. color2 asks for the second tone, which only resin-bonded and metal-ceramic
     * crowns have (dark green); other kinds return the same color either way. Any unlisted kind
     * goes to Debug.AssertFalseNull, whose result is cast and returned.
     */
    private Color paintCrown_getcolor(Tooth t, boolean color2){

            Color fill = null ;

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
    	// The base crown image is drawn only when isNormalCrown holds. Everything after that is
    	// stamped over it in a fixed order: crown-kind symbols, surface fillings, spot fillings,
    	// caries, fissure sealing, defects, recurring caries and overhangs, so later findings stay
    	// visible on top of earlier ones.
    	Color color;
        // *** root/crown paint

        if ( t.isNormalCrown() )
        	cPaintCrown2(t);

        color = Color.black;
        
        // The crown-kind checks below are separate ifs, not an else chain, so every kind for which
        // isCrown answers true is drawn in turn.
        if ( !t.isPontic() ) {
            // Adhesive abutments draw only the abutment outline in the kind's color. Quarter
            // crowns use dark green here, like full cast.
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
                // Two-tone kinds tint the top half in the first color and the bottom half in the
                // second. Veneers instead draw the design in black, blank the crown in white, then
                // tint only the top half.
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
                // Denture teeth get a telescope outline over a yellow crown, plus a bold
                // dark-green telescope when the overdenture abutment is telescopic.
                if ( t.isDenture() ) { 
                    color = DRColors.yellow;
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_TELESCOPE, Color.black,t );
                    pcrWhiteMaskWithSymbol( ClipCrownType.PERM_MASK_BLACK, color,t );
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
                    pcrWhiteMaskWithSymbol(  ClipCrownType.PERM_MASK_BLACK, color2,t );  
                    pcrWhiteMaskWithSymbol( ClipCrownType.permTelescopeBold, color,t );
                }
            }
        }  //if not pontic

        // fillings have transparent look
        for ( FillingType fi = FillingType.FIRST_NONE; fi != FillingType.END; fi = (FillingType) fi.next() ) {
            // Surface fillings are drawn in this loop and spot fillings in the next, over them. A
            // filling type with a null color draws nothing, because pcrTransparentSymbol is called
            // with transparent false and pcrOpaqueSymbol returns on null.
            color = m_FillingColor[ fi.intValue() ];
            if ( t.hasFilling( fi,AreaType.CROWN_OCCLUSAL, false ) )   pcrTransparentSymbol( ClipCrownType.PERM_OCCLUSAL     , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_BUCCAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_BUCCAL       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_MESIAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_MESIAL       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_LINGUAL, false ) )    pcrTransparentSymbol( ClipCrownType.PERM_LINGUAL      , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_DISTAL, false ) )     pcrTransparentSymbol( ClipCrownType.PERM_DISTAL       , color, false ,t );
        }
        for ( FillingType fi = FillingType.FIRST_NONE; fi != FillingType.END; fi = (FillingType) fi.next() ) {
            color = m_FillingColor[ fi.intValue() ];
            if ( t.hasFilling( fi,AreaType.CROWN_OCCLUSAL, true ) )    pcrTransparentSymbol( ClipCrownType.PERM_SPOT_O       , color, false , t );
            if ( t.hasFilling( fi,AreaType.CROWN_BUCCAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_B       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_MESIAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_M       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_LINGUAL, true ) )     pcrTransparentSymbol( ClipCrownType.PERM_SPOT_L       , color, false ,t );
            if ( t.hasFilling( fi,AreaType.CROWN_DISTAL, true ) )      pcrTransparentSymbol( ClipCrownType.PERM_SPOT_D       , color, false ,t );
        }
        
        // getCaries returns one caries type per surface, so each surface receives at most one
        // caries color. NONE and CARIES_SICCA have null colors and are skipped.
        for ( CariesType caries = CariesType. FIRST; caries != CariesType.END; caries = (CariesType) caries.next() ) {
            color = m_CariesColor[ caries.intValue() ];
            if ( color == null ) continue;
            if ( t.getCaries(AreaType.CROWN_OCCLUSAL) == caries )pcrTransparentSymbol( ClipCrownType.PERM_OCCLUSAL    , color, false,t );
            if ( t.getCaries(AreaType.CROWN_BUCCAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_BUCCAL      , color, false,t );
            if ( t.getCaries(AreaType.CROWN_DISTAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_DISTAL      , color, false ,t);
            if ( t.getCaries(AreaType.CROWN_LINGUAL) == caries ) pcrTransparentSymbol( ClipCrownType.PERM_LINGUAL     , color, false ,t);
            if ( t.getCaries(AreaType.CROWN_MESIAL) == caries )  pcrTransparentSymbol( ClipCrownType.PERM_MESIAL      , color, false,t );
        }
        // Primary and permanent teeth use different fissure clips because their crowns come from
        // different sheets in getCrownClip.
        if(t.hasFissureSealing()){
            if ( t.isPrimary() )
                pcrTransparentSymbol( ClipCrownType.PRIM_FISSURE,DRColors.fissure, false,t );
            else
                pcrTransparentSymbol( ClipCrownType.PERM_FISSURE,DRColors.fissure, false,t );

        }
        // Defect colors come from m_DefectColor, whose NONE entry is null, so surfaces without a
        // defect draw nothing.
        for ( DefectType dt = DefectType.FIRST; dt != DefectType.END; dt = (DefectType) dt.next() ) {
            Color c = m_DefectColor[ dt.intValue() ];
            if ( t.getDefectType(AreaType.CROWN_OCCLUSAL)  == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_O, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_BUCCAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_B, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_MESIAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_M, c, false,t  );
            if ( t.getDefectType(AreaType.CROWN_LINGUAL)   == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_L, c, false ,t );
            if ( t.getDefectType(AreaType.CROWN_DISTAL)    == dt )  pcrTransparentSymbol( ClipCrownType.PERM_DEFECT_D, c, false  ,t);
        }
        // recurring caries
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_O, m_CariesColor[ t.getRecurring( AreaType.CROWN_OCCLUSAL).intValue()], t  );    
        // getRecurring indexes straight into m_CariesColor. A surface without recurring caries
        // yields the null NONE entry, and pcrOpaqueSymbol returns without drawing.
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_B, m_CariesColor[ t.getRecurring( AreaType.CROWN_BUCCAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_M, m_CariesColor[ t.getRecurring( AreaType.CROWN_MESIAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_L, m_CariesColor[ t.getRecurring( AreaType.CROWN_LINGUAL).intValue()], t  );    
        pcrOpaqueSymbol( ClipCrownType.PERM_REC_D, m_CariesColor[ t.getRecurring( AreaType.CROWN_DISTAL).intValue()], t  );

        // Overhangs have no occlusal variant, so only four surfaces are checked.
        for ( OverhangType ot = OverhangType.FIRST; ot != OverhangType.END; ot = (OverhangType) ot.next() ) {
            Color c = m_OverhangColor[ ot.intValue() ];
            if ( t.getOverhang(AreaType.CROWN_BUCCAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_B, c, t );
            if ( t.getOverhang(AreaType.CROWN_MESIAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_M, c, t );
            if ( t.getOverhang(AreaType.CROWN_LINGUAL)  == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_L, c, t );
            if ( t.getOverhang(AreaType.CROWN_DISTAL)   == ot )  pcrOpaqueSymbol( ClipCrownType.PERM_OV_D, c, t );
        }
    }


	

	


	/**
	 * Chooses how the crown half is drawn. In soft-tissue mode a gum diagram replaces the crown.
	 * Otherwise pontics get a bar with schematic symbols, abutments get their connectors plus the
	 * normal crown, and other teeth get the normal crown. The background was already painted by
	 * ForcePaint_Background_Crown, so a tooth that draws nothing here shows only that background.
	 */
	private void paintCrown(Tooth t) {
		if (m_Model.showSoftTissue(t.toothnumber())) {
						
			// Same background choice as ForcePaint_Background_Crown: marked and illuminated,
			// marked, illuminated, marquee when merely selected, or the plain per-tooth color.
			Color bgcolor;
			// paint the background and symmetric icon
			if (t.isBackgroundSelected(AreaType.CROWN)) {
				if (t.isBackgroundMarked()) {
					if (t.isBackgroundIlluminated(AreaType.CROWN)) {
						bgcolor = getBGcolorMarkedIlluminated(t.toothnumber());
					}
					else {
						bgcolor = getBGcolorMarked(t.toothnumber());
					}
				}
				else if (t.isBackgroundIlluminated(AreaType.CROWN)) {
					bgcolor = getBGcolorIlluminated(t.toothnumber());
				}
				else {
					bgcolor = getBGcolorMarquee(t.toothnumber());
				}
			}
			else {
				bgcolor = getBackgroundColor(t.toothnumber());
			}

			
			PictureBox box = mToothBox(t.toothnumber());
			Rectangle re = new Rectangle (box.getRX(), box.getRY(), box.getWidth(), box.getHeight() );


			box.DrawWidth = 1;
			// Clears the whole box to the background before drawing the diagram.
			getToothBox(t.toothnumber()).Line(0, 0, re.width, re.height, bgcolor, BF);
			Color color = Color.white;
			// In a 38-pixel upper box the white square spans x 8 to 30 and y 136 to 158, and the
			// inner square x 15 to 23 and y 143 to 151. The two diagonals in the background color
			// then cut the ring into the four trapezoids that getSoftTissuePolygon reproduces for
			// hit tests and highlights.
			int y = crown(t.quadrantNumber());
			int xw = (re.width - 22) / 2;
			int yh = 11;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 22, y+yh + 22, color, BF);
			color = Color.black;
			// The black border lies one pixel outside the white square.
			getToothBox(t.toothnumber()).Line(xw - 1, y+yh - 1, xw + 22 + 1, y+yh + 22 + 1,
					color, B);
			// and a bg square in the center
			xw = (re.width - 8) / 2;
			yh = 18;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 8, y+yh + 8, bgcolor, BF);
			// and the diagonals of the outer square in the bg color, then the outline of the center square
			int xOuter = (re.width - 22) / 2;
			int yOuter = 11;
			getToothBox(t.toothnumber()).Line(xOuter, y+yOuter, xOuter + 22, y+yOuter + 22,
					bgcolor, NOPOBJECT);
			getToothBox(t.toothnumber()).Line(xOuter + 22, y+yOuter, xOuter, y+yOuter + 22,
					bgcolor, NOPOBJECT);
			color = Color.black;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 8, y+yh + 8,
					color, B);

		}
		else if (t.isPontic()) {
			// Connectors go first, then the solid symbol and its outline in the two tones from
			// paintCrown_getcolor.
			paintPonticConnectors(t);
			Color color = paintCrown_getcolor(t, false);
			Color color2 = paintCrown_getcolor(t, true);
			pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_SOLID, color, t);
			pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_OUTLINE, color2, t);

		}
		else if (t.isAbutmentAdhesive()) {
			// Adhesive and plain abutments are painted the same way: connector stubs, then the
			// full crown.
			paintAbutmentConnectors(t);
			ForcePaint_Tooth(t);
		}
		else if (t.isAbutment()) {
			paintAbutmentConnectors(t);
			ForcePaint_Tooth(t);
		}
		else if ( ! t.isCrownMissing() ||  t.isDenture() ) {
			// A tooth whose crown is missing stays at its background unless it carries a denture.
			ForcePaint_Tooth(t);
		}

	}


	
	/**
	 * Draws the root by state. Implants, root tips, erupting and impacted teeth get only their
	 * root image, and root tips may add a denture abutment band. A missing root draws nothing.
	 * Every other root gets the full set: post, canal fillings, pulp findings, apical lesions,
	 * denture abutment and, when root surfaces are shown, the schematic surface band.
	 */
	private void paintRoot(Tooth t) {
		if (t.isImplant()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
		}
		else if (t.isRootTip()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
			if (t.isDenture()) {
				// Only amalgam and resin-composite overdenture abutments are painted, each as a
				// band in the matching filling color.
				if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM) ||
						(t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)) {
					if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM)) {
						cPaintRootDentureAbutment(t, m_FillingColor[FillingType.AMALGAM.intValue()]);
					}
					if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)) {
						cPaintRootDentureAbutment(t, m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]);
					}
				}
			}
		}
		else if (t.isErupting()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
		}
		else if (t.isImpacted()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
		}
		else if (t.isRootMissing()) {
		}
		else {


			// The returned mask clip is reused below to clip the post to the root's current
			// outline.
			ClipRootType rootclip = cPaintRoot2(mToothBox(t.toothnumber()), t);

			Color color;
			// post first, the fillings are painted over it.
			color = DRColors.postAndCore;
			if (t.hasPostAndCore()) {
				proTransparentSymbol3(ClipRootType.PERM_POST, rootclip, color, false, t);
			}

			// now fillings
			color = DRColors.rootcanalfilling;
			// Full and half canal fillings are stamped in a single tinted pass by
			// proTransparentSymbol. Over-apex and temporary fillings use proOpaqueSymbol, which
			// first stamps a cut-out of the symbol.
			if (t.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_BUCCAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_LINGUAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_MESIAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, AreaType.ROOT_DISTAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, color, false, t);

			if (t.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_BUCCAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_BUCCAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_LINGUAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_LINGUAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_MESIAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_MESIAL, color, false, t);
			if (t.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, AreaType.ROOT_DISTAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_HALF_DISTAL, color, false, t);

			color = DRColors.rootcanalfilling;
			if (t.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_BUCCAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_BUCCAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_LINGUAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_LINGUAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_MESIAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_MESIAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, AreaType.ROOT_DISTAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_OVER_DISTAL, color, t);

			// Temporary fillings reuse the full-length canal clips in their own color.
			color = DRColors.temporaryfilling;
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_BUCCAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_LINGUAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_MESIAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_DISTAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, color, t);

			// untreated root canal.
			color = DRColors.RedPink;
			// Pulpitis fills each canal whose root is not resected in DRColors.RedPink. Necrosis
			// uses proTransparentSymbol2, which fills through the colored mask's Stripe pattern
			// instead of a solid color.
			if (t.hasPulpitis()) {
				if ( ! t.isRootResected(AreaType.ROOT_BUCCAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_DISTAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_LINGUAL))	proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_MESIAL))		proTransparentSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, color, false, t);
			}
			if (t.hasPulpNecrosis()) {
				if ( ! t.isRootResected(AreaType.ROOT_BUCCAL))	proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_BUCCAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_DISTAL))	proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_DISTAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_LINGUAL))	proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_LINGUAL, color, false, t);
				if ( ! t.isRootResected(AreaType.ROOT_MESIAL))		proTransparentSymbol2(ClipRootType.PERM_FILLING_FULL_MESIAL, color, false, t);
			}

	
			// Apical lesions.
			color = DRColors.RedPink;
			// Each lesion is skipped when its root is resected. Chronic lesions use the
			// PERM_CROWN_* clips and acute ones the PERM_ACUTE_* clips, all in the same color.
			if ((t.hasChronicApic(AreaType.ROOT_BUCCAL)) && ( ! t.isRootResected(AreaType.ROOT_BUCCAL))) {
				proOpaqueSymbol(ClipRootType.PERM_CROWN_BUCCAL, color, t);
			}
			if ((t.hasChronicApic(AreaType.ROOT_LINGUAL)) &&  ( ! t.isRootResected(AreaType.ROOT_LINGUAL))) {
				proOpaqueSymbol(ClipRootType.PERM_CROWN_LINGUAL, color, t);
			}
			if ((t.hasChronicApic(AreaType.ROOT_DISTAL)) &&  ( ! t.isRootResected(AreaType.ROOT_DISTAL))) {
				proOpaqueSymbol(ClipRootType.PERM_CROWN_DISTAL, color, t);
			}
			if ((t.hasChronicApic(AreaType.ROOT_MESIAL)) &&  ( ! t.isRootResected(AreaType.ROOT_MESIAL))) {
				proOpaqueSymbol(ClipRootType.PERM_CROWN_MESIAL, color, t);
			}

			if ((t.hasAcuteApic(AreaType.ROOT_BUCCAL)) &&  ( ! t.isRootResected(AreaType.ROOT_BUCCAL))) {
				proOpaqueSymbol(ClipRootType.PERM_ACUTE_BUCCAL, color, t);
			}
			if ((t.hasAcuteApic(AreaType.ROOT_LINGUAL)) &&  ( ! t.isRootResected(AreaType.ROOT_LINGUAL))) {
				proOpaqueSymbol(ClipRootType.PERM_ACUTE_LINGUAL, color, t);
			}
			if ((t.hasAcuteApic(AreaType.ROOT_DISTAL)) &&  ( ! t.isRootResected(AreaType.ROOT_DISTAL))) {
				proOpaqueSymbol(ClipRootType.PERM_ACUTE_DISTAL, color, t);
			}
			if ((t.hasAcuteApic(AreaType.ROOT_MESIAL)) &&  ( ! t.isRootResected(AreaType.ROOT_MESIAL))) {
				proOpaqueSymbol(ClipRootType.PERM_ACUTE_MESIAL, color, t);
			}


			// denture root prosthesis.
			if (t.isDenture()) {
				if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM) ||
						(t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)) {
					if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.AMALGAM)) {
						cPaintRootDentureAbutment(t, m_FillingColor[FillingType.AMALGAM .intValue()]);
					}
					if ((t.getCrown().getOverdentureAbutmentType() == OverdentureAbutmentType.RESIN_COMPOSITE)) {
						cPaintRootDentureAbutment(t, m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]);
					}
				}
			}


			//-------------------------------------
			// 			paint root elements
			// -------------------------------------

			if ( ! m_Model.showRootSurfaces(t.toothnumber())) {
				return;
			}

			// paint the static part
			cPaintRootSchematics(t);
			// The band is drawn once, then one colored triangle per surface for fillings, caries,
			// recurring caries and defects, in that order. A null table entry (no finding) makes
			// proWhiteMaskWithSymbol_Schematic return without drawing.
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_BUCCAL , m_FillingColor[t.getFilling(AreaType.ROOT_SURFACE_BUCCAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_MESIAL , m_FillingColor[t.getFilling(AreaType.ROOT_SURFACE_MESIAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_LINGUAL, m_FillingColor[t.getFilling(AreaType.ROOT_SURFACE_LINGUAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DISTAL , m_FillingColor[t.getFilling(AreaType.ROOT_SURFACE_DISTAL).intValue()] , t);

			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_BUCCAL , m_CariesColor[t.getCaries(AreaType.ROOT_SURFACE_BUCCAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_MESIAL , m_CariesColor[t.getCaries(AreaType.ROOT_SURFACE_MESIAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_LINGUAL, m_CariesColor[t.getCaries(AreaType.ROOT_SURFACE_LINGUAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DISTAL , m_CariesColor[t.getCaries(AreaType.ROOT_SURFACE_DISTAL).intValue()]   , t);

			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_BUCCAL , m_CariesColor[t.getRecurring(AreaType.ROOT_SURFACE_BUCCAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_MESIAL , m_CariesColor[t.getRecurring(AreaType.ROOT_SURFACE_MESIAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_LINGUAL, m_CariesColor[t.getRecurring(AreaType.ROOT_SURFACE_LINGUAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_RECURRING_DISTAL , m_CariesColor[t.getRecurring(AreaType.ROOT_SURFACE_DISTAL).intValue()]   , t);

			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_BUCCAL , m_DefectColor[t.getDefectType(AreaType.ROOT_SURFACE_BUCCAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_MESIAL , m_DefectColor[t.getDefectType(AreaType.ROOT_SURFACE_MESIAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_LINGUAL , m_DefectColor[t.getDefectType(AreaType.ROOT_SURFACE_LINGUAL).intValue()], t);
			proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType.ROOT_DEFECT_DISTAL  , m_DefectColor[t.getDefectType(AreaType.ROOT_SURFACE_DISTAL).intValue()]   , t);
			// ===========================================
		}
	}
	
	
	/**
	 * Repaints the tooth only when the model reports it invalidated, then always copies the box
	 * onto g2, which must be a Graphics2D. A valid tooth is blitted from its cached image, so a
	 * model change becomes visible only after invalidateTooth.
	 */
	public void paintItem(final Graphics g2, final ToothSiteType idx) {

		// get refrence for tooth
		Tooth t = m_Model.getTooth(idx);			
		
		/**
		 *  redraw if dirty flag
		 */
		if (t.isToothInvalidated()) {
			
			// In each half the background comes before the content. ForcePaint_Background_Root
			// also draws the grid, so paintRoot must follow it.
			ForcePaint_Background_Crown(mToothBox(idx), t);
			paintCrown(t);
			ForcePaint_Background_Root(mToothBox(idx), t);
			paintRoot(t);
			
			// keep a copy of the tooth with crown and root
			PictureBox tb = mToothBox(idx); 
			// Snapshot of the tooth before selection marks are added.
			BufferedImage bi = tb.getImage();
			BufferedImage temp = new BufferedImage(bi.getWidth() , bi.getHeight() , bi.getType());
			Graphics2D g = temp.createGraphics();
			g.drawImage(bi,  0,  0, null);
			g.dispose();			
			
			// draw additional informations on tooth (selection, marquees)
			PaintSelection(t);			
			
			/**
			 *  fade in the tooth (crown and root)
			 */
			bi = tb.getImage();
			g = bi.createGraphics();
			// Draws the snapshot back over the box at 30% opacity. Selection outlines from
			// PaintSelection therefore end up at 70% strength, softened by the unmarked tooth.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g.drawImage(temp,  0,  0, null);
			g.dispose();

			
			/**
			 *  paint tooth icon
			 */
			paintIcon2(idx, mToothBox(idx), t);
	
			
			/**
			 * handle Q2,Q3 and paint non flipped graphics
			 */
			if (t.isQ23()) {
				// flipGraphics is applied for quadrants 2 and 3 only after crown, root, selection
				// and icons are drawn. The furcation text and perio panel drawn afterwards are
				// outside it, which is why the perio code mirrors its own values and box
				// positions.
				getToothBox(idx).flipGraphics();
			}
			paintNonFlippedGraphics(idx, mToothBox(idx), t);
			
			//  paint perio 
			perio_paint2(t);
			
			// set validate tooth flag
			t.validateTooth();

		}
		
		// Runs for valid and repainted teeth alike, copying the cached box image to the screen.
		getToothBox(idx).updateScreenGraphics((Graphics2D)g2);
		
	}

	/**
	 * Returns the box bounds as reported by getRX, getRY and the box size; g2 and root do not
	 * change the result.
	 */
	public Rectangle getGrayItemRec(final Graphics g2, final ToothSiteType idx, final boolean root) {
		PictureBox box = mToothBox(idx);
		m_Model.getTooth(idx);
		return new Rectangle ( box.getRX(), box.getRY(), box.getWidth(), box.getHeight());
	
	}

	/**
	 * Crown top used for abutment connectors: 125 in quadrants 1 and 2, 3 - 15 = -12 in the lower
	 * jaw.
	 */
	private static int getYoffsetCrown_Abutment(int q) {
		return (q <= 2 ? m_CrownTopAT - 0 : m_CrownTopAB - 15);
	}
	/**
	 * Crown top for pontic symbols: 130 above, 3 below.
	 */
	private static int getYoffsetCrown_Pontic(int q) {
		return (q <= 2 ? m_CrownTopAT + 5: m_CrownTopAB - 0);
	}
	private static int getYoffsetCrown_PlainQ12 () {
		return m_CrownTopAT;
	}
	private static int getYoffsetCrown_PlainQ34 () {
		return m_CrownTopAB;
	}
	private static int getYoffsetRoot_PlainQ12 () {
		return m_RootTopAT;
	}
	private static int getYoffsetRoot_PlainQ34 () {
		return m_RootTopAB;
	}
	/**
	 * A 45-pixel shift for quadrants 1 and 2 and none for 3 and 4. It is used by the static
	 * offsets and by getyOffsetIcon.
	 */
	private static int offsetFromEdge(int q) {
		if (q < 3) {
			return 45;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Primary teeth take their horizontal crown offset from m_XBaseI, permanent teeth from
	 * m_XBase.
	 */
	private static int getXforCrown2(final Tooth t) {
		if ( ! t.isPrimary()) {
			return m_XBase.get(t.toothnumber());
		}
		else {
			return m_XBaseI.get(t.toothnumber());
		}
	}

	/**
	 * Upper permanent crowns sit at 125 plus the tooth's m_YBase entry and lower ones at 3 minus
	 * it, so a lower entry of -4 gives 7. Primary crowns ignore the table and use 129 or 3.
	 */
	private static int getYoffsetCrown(final Tooth t) {
		if ( ! t.isPrimary()) {
			if (t.isInUpperJaw()) {
				return m_CrownTopAT + m_YBase.get(t.toothnumber());
			}
			else {
				return m_CrownTopAB - m_YBase.get(t.toothnumber());
			}
		}
		else {
			if (t.isInUpperJaw()) {
				return m_PrimCrownTopAT;
			}
			else {
				return m_PrimCrownTopAB;
			}
		}
	}
	
	/**
	 * Any quadrant outside 1 to 4 goes to Debug.AssertFalseInt, whose result is returned.
	 */
	private static int getYoffsetCrown_Plain(final int quadrant) {
		switch (quadrant) {
		case 1:
		case 2:
			return getYoffsetCrown_PlainQ12();
		case 3:
		case 4:
			return getYoffsetCrown_PlainQ34();
		default:
			return Debug.AssertFalseInt();
		}
	}
	











//-----------------------------------------------------------------------------

	//internal use only
	public static class IconPos	{
		/**
		 * Mutable x, y, width and height holder that the position helpers fill and the painters
		 * read. Several callers overwrite its fields in place.
		 */
		public int m_X = 0;
		public int m_Y = 0;
		public int m_W =0;
		public int m_H =0;

		public IconPos() {

		}

		public IconPos(int x, int y, int w, int h) {
			this.m_X = x;
			this.m_Y = y;
			this.m_W = w;
			this.m_H = h;
		}
	}

	/**
	 * Vertical icon position per clip type and quadrant. An arrow sits at 77 + 45 = 122 in the
	 * upper jaw and at 40 below, the P mark at 140 or 15, the numeric label at 118 or 0, and
	 * unlisted types at 47 or 118. A bad quadrant falls through to Debug.AssertFalseInt.
	 */
	private static int getyOffsetIcon(int q, ClipIconType clip) {
		if (clip == ClipIconType.FURCATION) {
			switch (q) {
				case 1: return 38 + offsetFromEdge(q);
				case 2: return 38 + offsetFromEdge(q);
				case 3: return 72 + offsetFromEdge(q);
				case 4: return 72 + offsetFromEdge(q);
				default: Debug.AssertFalseVoid();break;
			}
		}
		else if (clip == ClipIconType.ARROW) {
			switch (q) {
				case 1: return 77 + offsetFromEdge(q);
				case 2: return 77 + offsetFromEdge(q);
				case 3: return 40 + offsetFromEdge(q);
				case 4: return 40 + offsetFromEdge(q);
				default: Debug.AssertFalseVoid();break;
			}
		}
		else if (clip == ClipIconType.P) {
			if (q<3) {
				return getYoffsetCrown_PlainQ12() + 15;
			}
			return getYoffsetCrown_PlainQ34() +12;
		}

		else if (clip == ClipIconType.NUMERIC) {
			switch (q) {
				case 1: ;
				case 2: return 118;
				case 3: ;
				case 4: return 0;
				default: Debug.AssertFalseVoid();break;
			}
		}
		else {
			switch (q) {
				case 1: return  2 + offsetFromEdge(q);
				case 2: return  2 + offsetFromEdge(q);
				case 3: return 118 + offsetFromEdge(q);
				case 4: return 118 + offsetFromEdge(q);
				default:
					Debug.AssertFalseVoid();
				break;
			}
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Tests whether y lies strictly inside the perio panel of quadrant q and records the bounds in
	 * m_PerioMinY and m_PerioMaxY. The panel is 39 pixels from perio(q) and grows 21 pixels toward
	 * the crown in perio mode. Quadrant 1 gives 2 < y < 41, or 2 < y < 62 in perio mode. Quadrant
	 * 3 in perio mode gives 107 < y < 167.
	 */
	private static boolean perio_insideY(int q, int y, boolean periomode ) {
		int miny = perio(q);
		int maxy = miny + 39;
		if ( periomode && (q==1 || q==2)) {
			maxy += 21;
		}
		if ( periomode && (q==3 || q==4)) {
			miny  -= 21;
		}
		m_PerioMinY = miny;
		m_PerioMaxY = maxy;
		return ((y>miny) && (y<maxy));
	}


	/**
	 * Start of the crown band in a box: 125 in the upper jaw, 0 in the lower. It is used by the
	 * soft-tissue diagram, the backgrounds and the polygons.
	 */
	private static  int crown (int q) {
		switch (q) {
			case 1: ;
			case 2: return 125;

			case 3: ;
			case 4: return 0;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Top of the perio panel: 2 in the upper jaw, 128 in the lower.
	 */
	private static int perio(int q) {
		switch (q) {
			case 1: ;
			case 2: return 2;

			case 3: ;
			case 4: return 128;
			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Top of the recession panel: 60 above, 87 below.
	 */
	private static int recession(int q) {
		switch (q) {
			case 1: ;
			case 2: return 60;

			case 3: ;
			case 4: return 87;

			default: break;
		}
		return Debug.AssertFalseInt();
	}


	/**
	 * Horizontal position per icon kind in a destination dest.width wide. The arrow sits at width
	 * - 12, plus and minus at center - 4, filled at width - 10, hollow at 4, text at 20, and
	 * furcation, P and numeric centered at width/2 - 8. All are 16 wide with height left at 0; an
	 * unlisted kind yields an IconPos of zeros.
	 */
	private static IconPos getIconPos(int q, ClipIconType clip, PictureBox dest) {
		IconPos pos = null;
		int x = 0;
		int y = 0;
		int w = 0;

		if (clip == ClipIconType.ARROW) {
			y = getyOffsetIcon(q, clip);
			w = 16;
			switch (q) {
				case 1: x = dest.width - 12; break;
				case 2: x = dest.width - 12; break;
				case 3: x = dest.width - 12; break;
				case 4: x = dest.width - 12; break;
				default: Debug.AssertFalseNull();
				break;
			}
		}
		else if ((clip == ClipIconType.PLUS) || (clip == ClipIconType.MINUS)) {
			w = 16;
			y = getyOffsetIcon(q, clip) ;
			x = dest.width/2 - 4;
		}
		else if (clip == ClipIconType.FILLED) {
			w = 16;
			y = getyOffsetIcon(q, clip) ;
			x = dest.width - 10;
		}

		else if (clip == ClipIconType.HOLLOW) {
			w = 16;
			y = getyOffsetIcon(q, clip) ;
			x = 4;
		}

		else if (clip == ClipIconType.TEXT) {
			w = 16;
			y = getyOffsetIcon(q, clip);
			x = 20;
		}
		else if (clip == ClipIconType.FURCATION) {
			w = 16;
			y = getyOffsetIcon(q, clip);
			x = dest.width / 2- 8;
		}
		else if (clip == ClipIconType.P) {
			switch (q) {
				case 1:
				case 2:
					w = 16;
					y = getyOffsetIcon(q, clip);
					x = dest.width / 2- 8;
					break;
				case 3:
				case 4:
					w = 16;
					y = getyOffsetIcon(q, clip);
					x = dest.width / 2- 8;
					break;
				default: Debug.AssertFalseNull();
					break;
			}
		}
		else if (clip == ClipIconType.NUMERIC) {
			y = getyOffsetIcon(q, clip) ;
			w = 16;
			x = dest.width/ 2- 8;
		}

		pos = new IconPos(x, y, w, 0);
		return pos;
	}

// ====================================================================================

	private static int getYoffsetCrown_Bottom_PATCH(int q) {
		// Lower end of the crown fracture line, 40 below the crown top: 165 above, 43 below.
		switch (q) {
			case 1: ;
			case 2: return m_CrownTopAT +40;

			case 3: ;
			case 4: return m_CrownTopAB +40;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Start of the root fracture line: 60 in the upper jaw, 50 in the lower.
	 */
	private static int getYoffsetRoot_Plain_PATCH(int q) {
		switch (q) {
			case 1: ;
			case 2: return m_RootTopAT +10;
			case 3: ;
			case 4: return m_RootTopAB ;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * End of the root fracture line: 105 in both jaws.
	 */
	private static int getYoffsetRoot_Bottom_PATCH(int q) {
		switch (q) {
			case 1: ;
			case 2: return m_RootTopAT +55;
			case 3: ;
			case 4: return m_RootTopAB +55;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Vertical root position by state, checked in order. Implants, missing teeth and root tips use
	 * the plain tops (50 in both jaws), and erupting and impacted permanent teeth their own (65/34
	 * and 50/62). Primary teeth use 80 or 70 above and 39 or 50 below, depending on eruption, and
	 * other teeth 50. A quadrant outside 1 to 4 yields 0.
	 */
	public static int getYoffsetRoot2(Tooth t) {
		if (t.isImplant() || t.isMissing() || t.isRootTip()){
			return t.isInUpperJaw() ? m_RootTopAT : m_RootTopAB;
		}
		else if (t.isErupting() && !t.isPrimary()) {
			switch (t.quadrantNumber()) {
				case 1:
				case 2: return m_EruptingTopAT;

				case 3:
				case 4: return m_EruptingTopAB;

				default:
			break;
			}
			return 0;
		}
		else if (t.isImpacted() && !t.isPrimary()) {
			switch (t.quadrantNumber()) {
				case 1:
				case 2: return m_ImpactedTopAT;

				case 3:
				case 4: return m_ImpactedTopAB;

				default:
			break;
			}
			return 0;
		}
		else if (t.isPrimary()) {
			if (t.isInUpperJaw()) {
				return t.isErupting() ? (m_EruptingTopAT+15) : (m_PrimRootTopAT+15);
			}

			return t.isErupting() ? m_EruptingTopAB+5  : (m_PrimRootTopAB-15);

		}
		else {
			switch (t.quadrantNumber()) {
				case 1:
				case 2: return m_RootTopAT;

				case 3:
				case 4: return m_RootTopAB;

				default:
			break;
			}
		}
		return 0;
	}


	/**
	 * Primary roots use m_XRootI and all others m_XRoot. Implants, missing roots and root tips are
	 * checked first, so they use m_XRoot even on primary teeth.
	 */
	public static int getXforRoot2(Tooth t) {
		ToothSiteType n = t.toothnumber();
		if (t.isImplant()) return m_XRoot.get(n);
		else if ( t.isRootMissing() || t.isRootTip() ) return m_XRoot.get(n);
		else if ( t.isPrimary()) return m_XRootI.get(n);
		else if (t.isErupting() || t.isImpacted()) {
			if ( t.isPrimary()) return m_XRootI.get(n);
			return m_XRoot.get(n);
		}
		return m_XRoot.get(n);
	}

	/**
	 * Plain root top per jaw: 50 in both.
	 */
	private static int RootTop(boolean upperJaw) {
		return  upperJaw ? getYoffsetRoot_Plain(1):getYoffsetRoot_Plain(3);
	}

	/**
	 * Root bottom per jaw: 105 above, 50 below.
	 */
	private static int RootBottom(boolean upperJaw) {
		if (upperJaw) return getYoffsetRoot_Bottom(1);
		else return getYoffsetRoot_Bottom(3);
	}

	/**
	 * Top of the pontic bar: 136 above, -1 below.
	 */
	private static int getYoffsetPontic(int q) {
		switch (q) {
			case 1: ;
			case 2: return m_CrownTopAT +11;

			case 3: ;
			case 4: return m_CrownTopAB -4;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	private static int getYoffsetRoot_Plain(int q) {
		switch (q) {
			case 1: ;
			case 2: return m_RootTopAT;

			case 3: ;
			case 4: return m_RootTopAB;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	/**
	 * Top of the root-surface band: 105 in the upper jaw, below the root, and 50 in the lower jaw,
	 * above it. getGranualArea treats the 15 rows from there as the band.
	 */
	private static int getYoffsetRoot_Bottom(int q) {
		switch (q) {
			case 1: ;
			case 2: return m_RootTopAT +55;

			case 3: ;
			case 4: return m_RootTopAB;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

	private static void CalcXandWcoordsFromResection(Tooth t, IconPos ip) {

	}



	private String CStr(int n) {
		return ""+n;
	}

	/**
	 * A five-pixel horizontal tick centered on x. paintPerioTexts draws it instead of a number
	 * whenever a mark color is given.
	 */
	private void drawPerioMark(PictureBox p, int x, int y, Color c) {
		p.Line(x-2, y, x+2, y, c, NOPOBJECT);
	}

	/**
	 * Exchanges the values of two perio locations in v, addressed by their intValue().
	 */
	private void swap( int []v, PerioLocType s1, PerioLocType s2) {
		int t;
		int index1 = s1.intValue();
		int index2 = s2.intValue();
		t = v[index1];
		v[index1] = v[index2];
		v[index2] = t;
	}

	/**
	 * Reads one value per perio location, rearranges them into the quadrant's on-screen order,
	 * then draws each at its xy entry. In delta mode a value is red if negative, green if positive
	 * and hidden at 0. With a mark color c a tick is drawn; otherwise a number, red above 4 except
	 * for recession. On the numeric pass (c == null) it also frames the active location of the
	 * active tooth.
	 */
	private void paintPerioTexts(int q, PictureBox p, Perio m, int[][] xy, PerioKindType kind, Color c, boolean recession, boolean delta)
	{
		int ayo = 0;
		int[] v;
		v = new int[8];
		// Walks the locations until next() returns null. v and each xy table need a slot for every
		// location's intValue(), eight here.
		for(PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
			int l = loc.intValue();

			if (delta) {
				if (kind == PerioKindType.POCKET_DEPTH || kind == PerioKindType.RECESSION )
					v [l] = m.getDelta( kind, loc);
			}
			else {
				// Attachment loss is derived, not stored: pocket depth plus recession when both
				// are positive, else 0. A 3 mm pocket with 2 mm recession gives 5, drawn in red.
				if (kind == PerioKindType.ATTACHEMENT_LOSS)	{
					// The attachment row is moved by ATTACHMENT_BOX_OFFSET, down in the upper jaw
					// and up in the lower, unless the large layout is on with no active location.
					if (!ubc || m_Model.getActivePerioLocation() != null) {
						ayo = (q==1 || q==2) ? ATTACHMENT_BOX_OFFSET : -ATTACHMENT_BOX_OFFSET;
					}
					int pd = m.getMeasurement(PerioKindType.POCKET_DEPTH, loc);
					int rd = m.getMeasurement(PerioKindType.RECESSION, loc);
					if (pd > 0 && rd > 0) {
						v[l] = pd + rd;
					}
					else {
						v[l] = 0;
					}
				}
				else {
					v [l] = m.getMeasurement( kind, loc);
				}
			}
		}

		// Quadrants 2 and 3 swap mesial and distal values, and quadrants 3 and 4 swap buccal and
		// lingual, so quadrant 3 gets both swaps. The xy tables are the same for every quadrant.
		if (q==(1+1) || q==(2+1) )	{
			swap(v, PerioLocType.PERIO_DB, PerioLocType.PERIO_MB);
			swap(v, PerioLocType.PERIO_D , PerioLocType.PERIO_M);
			swap(v, PerioLocType.PERIO_DL, PerioLocType.PERIO_ML);
		}
		if (q==(2+1) || q==(3+1)) {
			swap(v, PerioLocType.PERIO_DB, PerioLocType.PERIO_DL);
			swap(v, PerioLocType.PERIO_B , PerioLocType.PERIO_L);
			swap(v, PerioLocType.PERIO_MB, PerioLocType.PERIO_ML);
		}

		for(PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
			// get value
			int li = loc.intValue();
			int vl = v[li];
		
		
			if (m_Model.getActivePerioLocation()!=null && ( m_Model.getActivePerioLocation() == loc))
			{
				if ((c==null) && (m.getTooth().toothnumber() == m_Model.getActivePerioTootNo()) ) {
				
					int bx = xy[li][0];
					int by = xy[li][1] + ayo;
					int pw = p.getWidth();
					p.getHeight();
					// The frame is mirrored for quadrants 2 and 3 to match. In a 38-pixel box an x
					// of 7 becomes 38 - 7 - 1 = 30.
					if (q==(1+1) || q==(2+1)) {
						bx = pw - bx - 1;
					}
					// In the lower jaw the frame moves 13 pixels (recession) or 18 (pocket) toward
					// the row the swapped value came from: up for lingual-side locations, down for
					// buccal ones.
					if (q==(2+1) || q==(3+1)) {
						if (m.getMeasurementType() == MeasurementType.SIX_POINT) {
							if (!(loc== PerioLocType.PERIO_DB || loc==PerioLocType.PERIO_B || loc==PerioLocType.PERIO_MB) ) {
								if (recession) {
									by -= 13;
								}
								else
								{
									by -= 18;
								}
							}
							else {
								if (recession) {
									by += 13;
								}
								else {
									by += 18;
								}
							}
						}
						if (m.getMeasurementType() == MeasurementType.FOUR_POINT) {
							if (loc == PerioLocType.PERIO_B ) {
								if (recession) {
									by += 13;
								}
								else {
									by += 18;
								}
							}
							if (loc == PerioLocType.PERIO_L ) {
								if (recession) {
									by -= 13;
								}
								else {
									by -= 18;
								}
							}
						}
					}
					// Four lines forming an 8-by-11 frame around the value.
					p.Line(bx - 4, by-5, bx+3, by-5, Color.black, NOPOBJECT);
					p.Line(bx - 4, by+5, bx+3, by+5, Color.black, NOPOBJECT);
					p.Line(bx - 4, by-5, bx-4, by+5, Color.black, NOPOBJECT);
					p.Line(bx + 3, by-5, bx+3, by+5,Color.black, NOPOBJECT);
				}
			}
			
			// Delta values of zero are not printed, so only changes show.
			if (delta) { //Delta perio
				Color color = Color.black;
				if		(vl < 0)	{
					color = Color.red;
				}
				else if (vl > 0) {
					color = Color.green;

				}
				if (vl != 0) {
					paintPerioText( p, xy[li][0], xy[li][1] + ayo, Integer.toString(vl), color);
				}
			}
			else {
				// Values of zero or less are skipped.
				if (vl > 0)
				{
					if (c != null) {
						drawPerioMark(p, xy[li][0], xy[li][1], c);
					}
					else {
						Color color = Color.black;
						if ((vl > 4) && (kind != PerioKindType.RECESSION)) {
							color = Color.red;
						}
							if (ubc && m_Model.getActivePerioLocation() == null) {
								paintPerioText( p, xy[li][0], xy[li][1] + ayo, Integer.toString(vl), color);
							}
							else {

							 paintPerioText( p, xy[li][0], xy[li][1] + ayo, Integer.toString(vl), color);
							}

					}
				}
			}
		}
	}

	/**
	 * Large-panel layout with recession, pocket depth and attachment loss in three bands of one
	 * box. Each table lists eight positions as three across the top, two at mid-height and three
	 * across the bottom, with the right column fixed at w - 3. Attachment loss and attached
	 * gingiva are left out in delta mode.
	 */
	private void perio_paintText3( int q, PictureBox p, Perio m, int x, int y, int w, int h, boolean drawDeltas) {
		int[][] rxy = {
				 {x + 4 		, y + 17 }
				,{x - 1 + w/2 , y + 17 }
				,{w -3, y + 17}
	
				,{x + 4 		, y + h /2 }
				,{w -3, y + h /2}

				,{x + 4 , y + h -15 }
				,{x - 1 + w/2 , y + h -15}
				,{w -3, y + h-15}
		};
		// RECESSION VALUE
		paintPerioTexts( q, p, m, rxy, PerioKindType.RECESSION, null, true, drawDeltas);

		int[][] pdxy = {
				 {x + 4 		, y + h/2 - 10  }
				,{x + w/2 - 1  , y + h/2 - 10 }
				,{w -3, y + h/2 - 10}
	
				,{x + 4 		, y + h /2}
				,{w -3, y + h /2}

				,{x + 4 		, y + h /2 + 12}
				,{x + w/2 - 1 , y + h/2 + 12 }
				,{w - 3, y + h/2 + 12}
		};
		// POCKET_DEPTH VALUE
		paintPerioTexts( q, p, m, pdxy, PerioKindType.POCKET_DEPTH, null, false, drawDeltas);


		// ATTACHED  VALUE
		if (!drawDeltas) {

			int[][] axy = {
					 {x + 4 		, y +  8 }
					,{x - 1 + w/2 , y +  8 }
					,{w -3, y + 8}
		
					,{x + 4 		, y + h /2 }
					,{w -3, y + h /2}

					,{x + 4 , y + h -6 }
					,{x - 1 + w/2 , y + h -6}
					,{w - 3, y + h -6}
			};
			
			paintPerioTexts( q, p, m, axy, PerioKindType.ATTACHEMENT_LOSS, null, true, drawDeltas);

			// ATTACHED Gingiva VALUE
			int ag = m.getAttachedGingiva();
			// Attached gingiva is printed at the center, one pixel up in the upper jaw and three
			// down in the lower.
			if (ag > 0) {
				String ms = ""+ag;
				int offs =3;
				if ( q< 3) offs =-1;
				paintPerioText(p, x + w/2 - 1, y + h/2 + offs, ms, Color.black );
			}
		}
	}


	/**
	 * Standard-panel layout. In delta mode recession and pocket deltas share the box. Otherwise
	 * Recession selects the recession panel (recession, attachment loss when SHOW_ATTACHMENT is
	 * set, attached gingiva) or the pocket panel (pocket depths, bleeding, suppuration and plaque
	 * ticks, mobility and gingival markers).
	 */
	private void perio_paintText2( int q, PictureBox p, Perio m, int x, int y, int w, int h, boolean Recession, boolean drawDeltas) {
		if (drawDeltas )  //Delta perio
		{
			//upper and lower
			int[][] rxy = {
					 {x + 4 		, y + 5 }
					,{x - 1 + w/2 	, y + 5}
					,{w -3			, y + 5}

					,{x + 4 		, y + h /2 }
					,{w -3			, y + h /2}

					,{x + 4 	, y + h -5}
					,{x - 1 + w/2, y + h -5}
					,{w -3		, y + h-5}
			};
			// RECESSION VALUE
			paintPerioTexts( q, p, m, rxy, PerioKindType.RECESSION, null, true, drawDeltas);

			int[][] pdxy = {
					 {x + 4 		, y + 10 }
					,{x + w/2 - 1 , y + 10}
					,{w -3		  , y + 10}

					,{x + 4 		, y + h /2}
					,{w -3			, y + h /2}

					,{x + 4 	 , y + h -10}
					,{x + w/2 - 1, y + h -10}
					,{w -3		 , y + h-10}
			};
			// POCKET_DEPTH VALUE
			paintPerioTexts( q, p, m, pdxy, PerioKindType.POCKET_DEPTH, null, false, drawDeltas);
		}
		else 
		{
			if (Recession) {
				
				int[][] rxy = {
						 {x + 4 		, y + 5 }
						,{x - 1 + w/2 , y + 5 }
						,{w -3, y + 5}
			
						,{x + 4 		, y + h /2 }
						,{w -3, y + h /2}

						,{x + 4 , y + h -5 }
						,{x - 1 + w/2 , y + h -5}
						,{w - 3, y + h - 5}
				};


				// RECESSION VALUE
				paintPerioTexts( q, p, m, rxy, PerioKindType.RECESSION, null, true, drawDeltas);
			
			
				// Attachment loss reuses the recession positions. paintPerioTexts then moves it by
				// ATTACHMENT_BOX_OFFSET into the second row that perio_paint2 frames.
				if (SHOW_ATTACHMENT){
					// ATTACHED  VALUE
					paintPerioTexts( q, p, m, rxy, PerioKindType.ATTACHEMENT_LOSS, null, true, drawDeltas);
				}
				
				// ATTACHED Gingiva VALUE
				int ag = m.getAttachedGingiva();
				if (ag > 0) {
					String ms = ""+ag;
					// Attached gingiva goes 19 pixels from center, above it in the upper jaw and
					// below it in the lower.
					int yo = q < 3 ? -19 : 19;
					paintPerioText(p, x + w/2 - 1, y + h/2 + yo, ms, Color.black );
				}
			}
			else {
	
				int[][] pdxy = {
						 {x + 4 		, y + 10 }
						,{x + w/2 - 1 , y + 10 }
						,{w -3, y + 10}
	
						,{x + 4 		, y + h /2 }
						,{w -3, y + h /2}
			
						,{x + 4 , y + h -10 }
						,{x + w/2 - 1 , y + h -10}
						,{w - 3, y + h-10}
				};
				// POCKET_DEPTH VALUE
				paintPerioTexts( q, p, m, pdxy, PerioKindType.POCKET_DEPTH, null, false, drawDeltas);
	

				int[][] bxy = {
						 {x + 4 		, y + 5 }
						,{x - 1 + w/2 , y + 5 }
						,{w -3, y + 5}
	
						,{x + 4 		, y + h /2  + 7}
						,{w -3, y + h /2 + 7}
		
						,{x + 4 , y + h -5 }
						,{x - 1 + w/2 , y + h -5}
						,{w - 3, y + h-5}
				};
				// BLEEDING Mark
				paintPerioTexts( q, p, m, bxy, PerioKindType.BLEEDING, Color.red, false, drawDeltas);

				int[][] sxy = {
						 {x + 4   		, y + 3}
						,{x - 1 + w/2 	, y + 3}
						,{w -3			, y + 3}

						,{x + 4 		, y + h /2 + 5}
						,{w -3			, y + h /2 + 5}

						,{x + 4 		, y + h -3}
						,{x - 1 + w/2 	, y + h -3}
						,{w -3			, y + h -3}
				};

				// SUPPURATION mark
				paintPerioTexts( q, p, m, sxy, PerioKindType.SUPPURATION, new Color(0xFF, 0xC8, 0x1E), false, drawDeltas);

				// Plaque is marked at the middle of each side only. The corner slots hold {0,0}.
				int[][] pxy = {
						 {0, 0}
						,{x - 1 + w/2 , y + 1}
						,{0,0}

						,{x + 4       , y + h /2 - 4}
						,{w - 3		  , y + h /2 - 4}

						,{0,0}
						,{x - 1 + w/2 , y + h -1}
						,{0,0}
				};
				// PLAQUE Mark
				paintPerioTexts( q, p, m, pxy, PerioKindType.PLAQUE, Color.blue	, false, drawDeltas);
		
				// MOBILITY VALUE
				int mb = m.getMobility();
				if (mb > 0) {
					String ms= "";
					if (mb < 4)	{
						for (;mb>0; mb--) {
							ms += "I" ;
						}
					}
					else {
						ms = "0";
					}
					paintPerioText( p, x + w/2 - 1, y + h/2, ms, Color.black );
				}

				// GINGIVAL ( SUB/SUPRA )
				if (m.hasSubGingeval()) {
					// Sub-gingival is marked a quarter of the width in from the left and
					// supra-gingival a quarter in from the right. Both sit just outside the panel:
					// below it in the upper jaw, 5 pixels above it in the lower.
					IconPos ip = new IconPos();
					ip.m_X = x + w/2/2 - 2;
					ip.m_Y = q < 3 ? y + h : y - 5;
					ip.m_W = 5;
					ip.m_H = 5;
					PaintColorSymbol(getIconClip(ClipIconType.GINGIVAL), ip, p, Color.black);
				}
	
				// FillColor is set first because the same value is handed to PaintColorSymbol for
				// the supra marker, and it stays set on the box afterwards.
				p.FillColor = DRColors.newColor(0xC8, 0xC8, 0xC8);

				if (m.hasSupraGingeval()) {
					IconPos ip = new IconPos();
					ip.m_X = w - w/2/2 - 2;
					ip.m_Y = q < 3 ? y + h : y - 5;
					ip.m_W = 5;
					ip.m_H = 5;
					PaintColorSymbol(getIconClip(ClipIconType.GINGIVAL), ip, p, p.FillColor);
				}
			}
		}
	}




	
	/**
	 * Stamps a crown symbol in three passes through the shared masks. The first builds a cut-out:
	 * clip with opcode 7 and a black block over x 0 to 39 and rows 50 to 120, stamped with opcode
	 * 5. The next two stamp the clip tinted with color, with opcode 2. A null color returns at
	 * once, which is how the null table entries draw nothing.
	 */
	private void pcrOpaqueSymbol(ClipCrownType symbol, Color color, Tooth t) {

		if (color == null) {
			return;
		}

		// m_Mask.BackColor is not set here, so Cls clears to whatever background the previous
		// helper left.
		m_Mask.Cls();

		m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);

		m_Mask.Line(0, 50, 39, 120, Color.black, BF);

		cPaintImgCrown(m_Mask.image(), 5, t);
		m_Mask.Cls();


		m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		cPaintImgCrown(m_Mask.image(), 2, t);
		m_Mask.Cls();

		m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		cPaintImgCrown(m_Mask.image(), 2, t);
	}

	/**
	 * Stamps a crown clip 40 wide at the crown offsets. Quadrants 2 and 3 start from the box's
	 * right edge plus the tooth's x offset.
	 */
	private void cPaintCrownGrid(IPictureDisp clip, int maskopcode, Tooth t) {

		int x = 0;
		int y = 0;
		int w = 0;
		ToothSiteType address = t.toothnumber();
		y = getYoffsetCrown(t);

		switch (t.quadrantNumber()) {

		case 1:
		case 4:
			w = 40;

			x = getXforCrown2(t);
			break;

		case 2:
		case 3:
			// negative width mirrors the clip horizontally
			w = -40;

			x = getToothBox(address).getWidth();

			x = x + getXforCrown2(t);
			break;

		default:
			Debug.AssertFalseVoid();
		}


		getToothBox(t.toothnumber()).PaintPicture(clip, x, y, w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

	}

	/**
	 * Loads g3000.gif on first use and returns the cell numbered by the schematic type. The tooth
	 * address does not affect the result.
	 */
	private IPictureDisp getSchematicClip(ToothSiteType address, ClipCrownSchematicType clip) {

		if (m_SchematicClips == null) {
			m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}

		return m_SchematicClips.getSubImage(clip.intValue());

	}



	/**
	 * Stamps a clip across the full box width at x = 0 and the pontic crown offset (130 above, 3
	 * below).
	 */
	private void cPaintImgCrown_Pontic(IPictureDisp clip, int maskopcode, Tooth t) {

		int x = 0;
		int y = 0;
		int w = 0;

		y = getYoffsetCrown_Pontic(t.quadrantNumber());

		w = getToothBox(t.toothnumber()).getWidth();


		getToothBox(t.toothnumber()).PaintPicture(clip, x, y, w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

	}

	/**
	 * Draws a 15-pixel connector stub on each side that links to a neighbour: mesial at the right
	 * edge, distal at the left. For permanent teeth the stub spans rows 147 to 158 above and 10 to
	 * 21 below, the same rows paintPonticConnectors fills, so stub and pontic bar meet.
	 */
	private void paintAbutmentConnectors(Tooth t) {


		Color color;

		if (t.isCrown(CrownKindType.TEMPORARY)) {
			color = DRColors.Gray;
		} else if (t.isCrown(CrownKindType.CERAMIC)) {
			color = DRColors.LightGreen;
		} else {
			color = DRColors.darkGreen;
		}

		int y;
		int h;


		if (t.isPrimary()) {
			y = getYoffsetCrown_Abutment(t.quadrantNumber()) + 23;
			h = 10;
		} else {
			y = getYoffsetCrown_Abutment(t.quadrantNumber()) + 22;
			h = 11;
		}


		int iConnectorWidth = 15;

		ToothSiteType n = t.toothnumber();

		int w = getToothBox(n).getWidth();

		// connectMesial and connectDistal are asked with false; either stub can be drawn alone.
		if (t.connectMesial(false) == true) {
			getToothBox(n).Line(w - iConnectorWidth, y, w, y + h, color, BF);
		}

		if (t.connectDistal(false) == true) {
			getToothBox(n).Line(0, y, iConnectorWidth, y + h, color, BF);
		}

	}


	/**
	 * Same two-pass stamping as pcrWhiteMaskWithSymbol, but with a cell from the second row of the
	 * g3000 sheet (index cols() + symbol) spread across the full box width.
	 */
	private void pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType symbol, Color color, Tooth t) {

		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		if (m_SchematicClips == null) {
			m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}

		// The first pass starts from a black-cleared mask and the second from a white one; both
		// BackColor values stay on the shared mask afterwards.
		m_Mask.PaintPicture(m_SchematicClips.getSubImage((1 * m_SchematicClips.cols() + symbol.intValue())), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
		cPaintImgCrown_Pontic(m_Mask.image(), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();


		m_Mask.PaintPicture(m_SchematicClips.getSubImage((1 * m_SchematicClips.cols() + symbol.intValue())), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		cPaintImgCrown_Pontic(m_Mask.image(), 2, t);

	}

	/**
	 * Builds a fresh white image w wide and 15 high, split into four triangles meeting at the
	 * center: buccal along the top edge, lingual along the bottom, distal on the left and mesial
	 * on the right. For w = 40 the buccal triangle is (0,0), (39,0), (20,7).
	 */
	private IPictureDisp createSchematicSymbol(ClipCrownSchematicType symbol, int w, Tooth t) {


		IPictureDisp pict = new IPictureDisp(0, 0, w, 15);


		pict.BackColor = Color.white;
		pict.Cls();

		Polygon buccal = null;
		Polygon lingual = null;
		Polygon distal = null;
		Polygon mesial = null;

		int[] x = new int[3];
		int[] y = new int[3];

		x[0] = 0;
		y[0] = 0;
		x[1] = w - 1;
		y[1] = 0;
		x[2] = w / 2;
		y[2] = 7;

		buccal = new Polygon(x, y, 3);

		x[0] = 0;
		y[0] = 14;
		x[1] = w - 1;
		y[1] = 14;
		x[2] = w / 2;
		y[2] = 8;

		lingual = new Polygon(x, y, 3);

		x[0] = 0;
		y[0] = 1;
		x[1] = w / 2 - 1;
		y[1] = 7;
		x[2] = 0;
		y[2] = 13;

		distal = new Polygon(x, y, 3);

		x[0] = w - 1;
		y[0] = 1;
		x[1] = w / 2 - 1;
		y[1] = 7;
		x[2] = w - 1;
		y[2] = 13;
		mesial = new Polygon(x, y, 3);

		// lower jaw: buccal and lingual swap sides
		if (t.quadrantNumber() >= 3) {
			Polygon tp = lingual;
			lingual = buccal;
			buccal = tp;
		}

		// The click mask fills each triangle in its own color. testClick compares sampled pixels
		// with DRColors.iBlue, iYellow, iRed and iGreen for buccal, lingual, mesial and distal, so
		// the fills here must match those values.
		if (symbol == ClipCrownSchematicType.ROOT_CLICK_MASK) {
			pict.Polygon(buccal, Color.blue,true);
			pict.Polygon(lingual, Color.yellow,true);
			pict.Polygon(mesial, Color.red,true);
			pict.Polygon(distal, Color.green,true);

		} else {
			Polygon surface = null;
			boolean hollow = false;
			boolean recurring = false;
			boolean defect = false;

			// The symbol picks a triangle and a style flag: plain fill, hollow, recurring or
			// defect.
			if (symbol == ClipCrownSchematicType.ROOT_BUCCAL) {
				surface = buccal;
			}
			if (symbol == ClipCrownSchematicType.ROOT_MESIAL) {
				surface = mesial;
			}
			if (symbol == ClipCrownSchematicType.ROOT_LINGUAL) {
				surface = lingual;
			}
			if (symbol == ClipCrownSchematicType.ROOT_DISTAL) {
				surface = distal;
			}

			if (symbol == ClipCrownSchematicType.ROOT_HOLLOW_BUCCAL) {
				surface = buccal;
				hollow = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_HOLLOW_MESIAL) {
				surface = mesial;
				hollow = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_HOLLOW_LINGUAL) {
				surface = lingual;
				hollow = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_HOLLOW_DISTAL) {
				surface = distal;
				hollow = true;
			}

			if (symbol == ClipCrownSchematicType.ROOT_RECURRING_BUCCAL) {
				surface = buccal;
				recurring = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_RECURRING_MESIAL) {
				surface = mesial;
				recurring = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_RECURRING_LINGUAL) {
				surface = lingual;
				recurring = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_RECURRING_DISTAL) {
				surface = distal;
				recurring = true;
			}

			if (symbol == ClipCrownSchematicType.ROOT_DEFECT_BUCCAL) {
				surface = buccal;
				defect = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_DEFECT_MESIAL) {
				surface = mesial;
				defect = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_DEFECT_LINGUAL) {
				surface = lingual;
				defect = true;
			}
			if (symbol == ClipCrownSchematicType.ROOT_DEFECT_DISTAL) {
				surface = distal;
				defect = true;
			}


			// Hollow draws a 2-pixel outline and recurring puts the gingival icon near the
			// triangle's center. Defect fills black and then stamps the raster pattern; anything
			// else fills the triangle solid black.
			if (hollow == true) {
				pict.Polygon(surface, Color.black,false,2.0F);
			} else if (recurring == true) {
				Rectangle r = surface.getBounds();

				int tx = r.x+r.width/2-2;
				int ty = r.y+r.height/2-2;
				pict.PaintPicture(getIconClip(ClipIconType.GINGIVAL), tx, ty, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
			} else if (defect == true) {
				pict.Polygon(surface, Color.black,true);
				pict.PaintPicture(m_Raster, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);

				GDB.drawImage(pict.getImage(), 0, 0, 0, 0);
			} else {
				pict.Polygon(surface, Color.black,true);
			}

			GDB.drawImage(pict.getImage(), 0, 0, 0, 0);
		}

		return pict;
	}

	/**
	 * Same two-pass stamping as pcrWhiteMaskWithSymbol, with a schematic triangle built at the box
	 * width and placed by crpPrimitive_Schematic on the root-surface band. A null color returns
	 * early, so table entries for no finding draw nothing.
	 */
	private void proWhiteMaskWithSymbol_Schematic(ClipCrownSchematicType symbol, Color color, Tooth t) {

		if (color == null) {
			return;
		}


		int w = getToothBox(t.toothnumber()).getWidth();

		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		m_Mask.PaintPicture(createSchematicSymbol(symbol, w, t), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
		crpPrimitive_Schematic(m_Mask.image(), getToothBox(t.toothnumber()), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();


		m_Mask.PaintPicture(createSchematicSymbol(symbol, w, t), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		crpPrimitive_Schematic(m_Mask.image(), getToothBox(t.toothnumber()), 2, t);

	}

	/**
	 * Root counterpart of pcrWhiteMaskWithSymbol. It first stamps the clip drawn on a
	 * black-cleared mask with opcode 5, then the clip drawn on a white-cleared mask and tinted
	 * with color with opcode 2, both at the root offsets.
	 */
	private void proWhiteMaskWithSymbol(ClipRootType symbol, Color color, Tooth t) {

		ToothSiteType n = t.toothnumber();

		m_Mask.BackColor = Color.black;
		m_Mask.Cls();



		m_Mask.PaintPicture(getRootClip(n, symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
		
		cPaintImgRoot(m_Mask.image(), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();


		m_Mask.PaintPicture(getRootClip(n, symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		cPaintImgRoot(m_Mask.image(), 2, t);

	}
	
	private void proWhiteMaskWithSymbolImplant(ClipRootType symbol, Color color, Tooth t) {



		// Cancels the x that cPaintImgRoot will add and moves the clip to width/2 - 20, where
		// cPaintRoot2 draws implants. With a 43-pixel box and an x offset of 11, xoff = -11 + 21 -
		// 20 = -10, and the clip lands at 1.
		int xoff = -getXforRoot2(t);

		int w = getToothBox(t.toothnumber()).getWidth();
		xoff += w / 2 - 20;

		ToothSiteType n = t.toothnumber();

		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		m_Mask.PaintPicture(getRootClip(n, symbol), xoff, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);
		cPaintImgRoot(m_Mask.image(), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();


		m_Mask.PaintPicture(getRootClip(n, symbol), xoff, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		m_ColoredMask.BackColor = color;
		m_ColoredMask.Cls();

		m_Mask.PaintPicture(m_ColoredMask.image(), xoff, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

		cPaintImgRoot(m_Mask.image(), 2, t);
	}

	/**
	 * Only the first pass of proWhiteMaskWithSymbol: no color is applied, and m_Mask is left
	 * cleared to white.
	 */
	private void proWhiteMaskWithSymbol_FAST(ClipRootType symbol, Color color, Tooth t) {


		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		m_Mask.PaintPicture(getRootClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);

		cPaintImgRoot(m_Mask.image(), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();

	}



	/**
	 * Fills a bar across the full box width, 11 high for permanent teeth (147 to 158 above, 10 to
	 * 21 below) and 10 high for primary ones. The color is chosen like the abutment connectors:
	 * gray for temporary, light green for ceramic, dark green otherwise.
	 */
	private void paintPonticConnectors(Tooth t) {




		int w;
		int h;
		int y;

		Color color;

		ToothSiteType n = t.toothnumber();

		// When the left neighbour is an abutment it is invalidated, so its connectors are redrawn
		// on its next paint. nextLeft returns null at the end of the row.
		ToothSiteType nl = Mouth.nextLeft(n);
		if (nl != null) {
			if (m_Model.getTooth(nl).isAbutment()) {
				m_Model.getTooth(nl).invalidateTooth();
			}
		}




		if (t.isPrimary()) {
			h = 10;
			y = getYoffsetPontic(t.quadrantNumber()) + 13;
		} else {
			h = 11;
			y = getYoffsetPontic(t.quadrantNumber()) + 11;
		}

		if (t.isCrown(CrownKindType.TEMPORARY)) {
			color = DRColors.Gray;
		} else if (t.isCrown(CrownKindType.CERAMIC)) {
			color = DRColors.LightGreen;
		} else {
			color = DRColors.darkGreen;
		}

		w = getToothBox(n).getWidth();



		// The bar spans x 0 to width, joining the abutment stubs on either side.
		getToothBox(n).Line(0, y, w, y + h, color, BF);

	}

	/**
	 * Draws the markers that are drawn before the flip: retention pins, the mesial drift arrow,
	 * sensitivity signs and red fracture diagonals. Missing teeth return before any of them.
	 */
	private void paintIcon2(ToothSiteType address, PictureBox dest, Tooth t) {

		IconPos ip = new IconPos();
		String sfurcation = "";

		if (t.isMissing()) {
			return;
		}

		// Retention pins are drawn as short ticks spaced across the box by PaintRetPins.
		if (t.getRetPins() > 0) {
			PaintRetPins(t.quadrantNumber(), t.toothnumber(), t.getRetPins(), dest);
		}

		// The arrow is filled white first and then outlined with the hollow arrow in black at the
		// same position.
		if (t.isMesialDrift()) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.ARROW, dest);
			PaintColorSymbol2(getIconClip(ClipIconType.ARROW), ip, dest, Color.white);

			PaintColorSymbol(getIconClip(ClipIconType.HOLLOW_ARROW), ip, dest, Color.black);
		}

		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.PLUS)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.PLUS), ip, dest, DRColors.OtherIcon);
		}

		// Hyper sensitivity uses the plus position and is drawn after the plain plus, so a tooth
		// with both shows the red sign.
		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.HYPER)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.PLUS), ip, dest, DRColors.OtherIconRed);
		}

		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.MINUS)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.MINUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.MINUS), ip, dest, DRColors.OtherIcon);
		}



		// The root fracture runs from (0,60) to (width,105) in the upper jaw and from (0,50) to
		// (width,105) in the lower, drawn 2 pixels wide.
		if (t.hasRootFracture()) {

			dest.DrawWidth = 2;
			dest.Line(0, getYoffsetRoot_Plain_PATCH(t.quadrantNumber()), dest.getWidth(), getYoffsetRoot_Bottom_PATCH(t.quadrantNumber()), Color.red, null);
			dest.DrawWidth = 1;

		}

		// The crown fracture runs from the crown top to 40 below it: 125 to 165 above, 3 to 43
		// below.
		if (t.hasCrownFracture()) {


			dest.DrawWidth = 2;



			if (t.isInUpperJaw()) {

				dest.Line(0, getYoffsetCrown_PlainQ12(), dest.getWidth(), getYoffsetCrown_Bottom_PATCH(t.quadrantNumber()), Color.red, null);

			} else {

				dest.Line(0, getYoffsetCrown_PlainQ34(), dest.getWidth(), getYoffsetCrown_Bottom_PATCH(t.quadrantNumber()), Color.red, null);

			}

		}

		dest.DrawWidth = 1;

	}

	
	
	
	//###################################################################################
	
    
    
    //####################################################################################################
    
    private void paintNonFlippedGraphics(ToothSiteType i, PictureBox dest, Tooth t)
    {
		// Draws what is painted after the flip: the denture P mark (only outside soft-tissue mode)
		// and the furcation grade in bold red.
		IconPos ip = new IconPos();
		
        if (t.isDenture() && !m_Model.showSoftTissue(i))
        {
            ip = getIconPos(t.quadrantNumber(), ClipIconType.P, dest);
            PaintColorSymbol(getIconClip(ClipIconType.P), ip, dest, Color.black);
        }

        if (t.hasFurcation()) //Furcation_
        {
            ip = getIconPos(t.quadrantNumber(), ClipIconType.FURCATION, dest);
            int mf = t.Perio().getMaxFurcation();
            // A tooth with furcation but no positive grade returns here, which also skips the
            // DrawWidth reset at the end.
            if (mf <= 0)
                return;

            String sfurcation = null;
            // The large layout shows grades 1 to 4 as roman numerals; the other layout prints the
            // plain number.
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

            // boxY is half the text width, so CurrentX = center - boxY centers the text over the
            // white patch that runs from center - 6 to center + 5 and 12 rows down from ip.m_Y +
            // 3.
            int boxX = dest.getWidth() / 2;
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
        // Sets the small 7-point font before measuring, then centers s on (x, y) by subtracting
        // half its width and half its height.
        pctPerio.Font.name = "Small Fonts";
        pctPerio.Font.SIZE = 7;
        pctPerio.CurrentX = x - pctPerio.TextWidth(s) / 2;
        pctPerio.CurrentY = y - pctPerio.textHeight(s) / 2;
        pctPerio.ForeColor = c;
        pctPerio.print(s);
    }

    //###################################################################################

    private void cPaintCrown3(Tooth t)
    {
        // Shades the crown mask in DRColors.toothShaded through pcrTransparentSymbol.
        ToothSiteType address = t.toothnumber();
        ClipCrownType clpM = ClipCrownType.PERM_MASK_BLACK;
        int x, y, w;

        w = 39;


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
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);
        // Blacks out two blocks of the mask, x 0 to 48 over rows 50 to 120 and x 40 to 48 above
        // row 50, before the cut-out is stamped with opcode 5.
        m_Mask.Line(0, 50, 48, 120, Color.black, BF);
        m_Mask.Line(40, 0, 48, 50, Color.black, BF);

   	cPaintImgCrown(m_Mask.image(), 5, t);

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

    //###############################################################################################

    private void pcrWhiteMaskWithSymbol(ClipCrownType symbol, Color color, Tooth t)
    {
        // Two passes: the clip on a black-cleared mask stamped with opcode 5, then the clip on a
        // white-cleared mask tinted with color and stamped with opcode 2. The white BackColor
        // stays on the shared m_Mask for later helpers.
        m_Mask.BackColor = Color.black;

        // Draw symbol itself
        m_Mask.Cls();
        m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);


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


    /**
     * Both query the surfaces the model's selection holds for tooth n, through Funcs.checkMask and
     * Funcs.getBit respectively.
     */
    private boolean checkMaskActuaselection(ToothSiteType n, AreaType a)
    {
        return Funcs.checkMask(m_Model.getSelection().getSurfacesOnTooth(n), a);
    }
    private boolean getBitActualselection(ToothSiteType n, AreaType a)
    {
        return Funcs.getBit(m_Model.getSelection().getSurfacesOnTooth(n), a);
    }

    /**
     * Overlays outlines for every selected area of the tooth, all black except the root shape,
     * which uses DRColors.unProcessable. In order: abutment and pontic outlines, the jallaRoot
     * surface, selected canals, the root shape by apex state, root surfaces, crown surfaces
     * (outside soft-tissue mode), soft-tissue regions (in soft-tissue mode), and whole tooth or
     * crown.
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

        // Resetting to NONE right after drawing means the jallaRoot outline shows only on the
        // repaint that follows it being set.
        t.jallaRoot(AreaType.NONE);

        // Canals are tested here only when some ROOT_MASK bit is set. The same four canals are
        // tested again near the end with getBitActualselection.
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

        // The whole root is outlined with the mask that fits its apex state; implants go through
        // proWhiteMaskWithSymbolImplant so the outline lands on the centered implant.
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
        
        // Redraws the gum diagram of paintCrown and fills each selected trapezoid from
        // getSoftTissuePolygon in dark gray.
        if ((maskSelected & MaskType.SOFT_TISSUE_MASK.intValue()) != 0)
        {
            if (m_Model.showSoftTissue(n))
            {
                // ..highlight
                Color bgcolor;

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
                
                
                

                int y = crown(t.quadrantNumber());
                int xw = (re.width - 22) / 2;
                int yh = 11;
                getToothBox(n).Line(xw, y + yh, xw + 22, y + yh + 0x16, color, BF);
                
                int xw2 = (re.width - 8) / 2;
                int yh2 = 18;
                getToothBox(n).Line(xw2, y + yh2, xw2 + 8, y + yh2 + 8, bgcolor, BF);
                
                    getToothBox(n).Line(xw, y + yh, xw + 22, y + yh + 22, bgcolor, NOPOBJECT);
                    getToothBox(n).Line(xw + 22, y + yh, xw, y + yh + 22,  bgcolor, NOPOBJECT);


                    color = Color.black;
                getToothBox(n).Line(xw2, y + yh2, xw2 + 8, y + yh2 + 8, color, B);//Square in the center
                
                color = Color.darkGray;
                
                //drawing regions
                AreaType at = AreaType.NONE;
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
        // A whole-tooth selection outlines both the crown mask and the root mask; a crown
        // selection outlines only the crown.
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

        // Canal and root-surface outlines are skipped when the root is missing.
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
        // Returns one soft-tissue trapezoid of the diagram drawn by paintCrown. The top region is
        // buccal in the upper jaw and lingual in the lower, and the bottom region the reverse.
        // Distal is on the left and mesial on the right in every quadrant. In a 38-pixel upper box
        // the top region is (9,136), (30,136), (23,143), (16,143). Any other area returns null.
        ToothSiteType n = t.toothnumber();
        PictureBox box = mToothBox(n);
        Rectangle re = new Rectangle(box.getRX(), box.getRY(), box.getWidth(), box.getHeight());

        int y = crown(t.quadrantNumber());
        int xw = (re.width - 22) / 2;
        int yh = 11;

        int xw2 = (re.width - 8) / 2;
        int yh2 = 18;
        
        // Top trapezoid, between the upper edges of the outer and inner squares.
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
        
        // Left trapezoid, between the left edges of the two squares.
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
    
    /**
     * Background colors computed on first request and then reused by every View.
     */
    private static Color BGcolorMarked;

   
	private static Color BGcolorIlluminated;
	private static Color BGcolorMarkedIlluminated;

	static{
		// Ceramic inlays and onlays share light green, and composite, resin-composite and
		// preventive-resin fillings share yellow. Inlays and onlays share DRColors.inlay, and
		// unlisted types stay null.
		m_FillingColor[FillingType.AMALGAM.intValue()]=DRColors.amalgam;
		m_FillingColor[FillingType.TEMPORARY.intValue()]=DRColors.temporaryfilling;
		m_FillingColor[FillingType.CERAMIC_INLAY.intValue()]=DRColors.LightGreen;
		m_FillingColor[FillingType.CERAMIC_ONLAY.intValue()]=DRColors.LightGreen;
		m_FillingColor[FillingType.COMPOSITE.intValue()]=DRColors.yellow;
		m_FillingColor[FillingType.GLASIONOMER.intValue()]=DRColors.glassionomer;
		m_FillingColor[FillingType.INLAY.intValue()]=DRColors.inlay;
		m_FillingColor[FillingType.ONLAY.intValue()]=DRColors.inlay;
		m_FillingColor[FillingType.RESIN_COMPOSITE_INLAY.intValue()]=DRColors.yellow;
		m_FillingColor[FillingType.RESIN_COMPOSITE_ONLAY.intValue()]=DRColors.yellow;
		m_FillingColor[FillingType.PREVENTIVE_RESIN.intValue()]=DRColors.yellow;

		// NONE and CARIES_SICCA map to null and are never drawn. Enamel, dentin, restorable and
		// pulpal caries share DRColors.caries_red.
		m_CariesColor=new Color[CariesType.size];
		m_CariesColor[CariesType.NONE.intValue()]=null;
		m_CariesColor[CariesType.CARIES.intValue()]=DRColors.caries;
		m_CariesColor[CariesType.CARIES_INCIPIENT_1.intValue()]=DRColors.incipientcaries1;
		m_CariesColor[CariesType.CARIES_INCIPIENT_2.intValue()]=DRColors.incipientcaries2;
		m_CariesColor[CariesType.CARIES_SICCA.intValue()]=null;
		m_CariesColor[CariesType.CARIES_ARRESTED.intValue()]=DRColors.caries_pink;
		m_CariesColor[CariesType.CARIES_ENAMEL.intValue()]=DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_DENTIN.intValue()]=DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_RESTORABLE.intValue()]=DRColors.caries_red;
		m_CariesColor[CariesType.CARIES_PULPAL.intValue()]=DRColors.caries_red;

		// NONE maps to null; marginal defects are gray, prophylactic black and restorable red.
		m_DefectColor=new Color[DefectType.size];
		m_DefectColor[DefectType.NONSPECIFIC.intValue()]=DRColors.defect;
		m_DefectColor[DefectType.NONE.intValue()]=null;
		m_DefectColor[DefectType.MARGINAL.intValue()]=Color.gray;;
		m_DefectColor[DefectType.PROFYLACTIC.intValue()]=Color.black;
		m_DefectColor[DefectType.RESTORABLE.intValue()]=Color.red;

		// NONE maps to null; marginal overhangs are black and restorable ones red.
		m_OverhangColor=new Color[OverhangType.size];
		m_OverhangColor[OverhangType.NONSPECIFIC.intValue()]=DRColors.overhang;
		m_OverhangColor[OverhangType.NONE.intValue()]=null;
		m_OverhangColor[OverhangType.MARGINAL.intValue()]=Color.black;
		m_OverhangColor[OverhangType.RESTORABLE.intValue()]=Color.red;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	static{
		// Each offset table has four rows of eight values. Rows one and two match, as do rows
		// three and four, except in m_YBase, whose second row differs from the first in two
		// entries.
		int xbase[][] ={{2,3,1,2,1,2,5,4},{2,3,1,2,1,2,5,4},{0,1,-2,1,-1,2,3,3},{0,1,-2,1,-1,2,3,3}};
		m_XBase=new ToothConstArray(xbase);
		int xbasei[][]={{0,-1,1,-1,-3,2,5,4},{0,-1,1,-1,-3,2,5,4},{-4,-3,-6,-4,-4,4,3,3},{-4,-3,-6,-4,-4,4,3,3}};
		m_XBaseI=new ToothConstArray(xbasei);
		int xrooti[][]={{0,-3,-2,-4,-4,-3,0,0},{0,-3,-2,-4,-4,-3,0,0},{-5,-3,-3,-6,-3,0,0,0},{-5,-3,-3,-6,-3,0,0,0}};
		m_XRootI=new ToothConstArray(xrooti);
		int xroot[][]={{11,10,9,7,8,1,1,2},{11,10,9,7,8,1,1,2},{7,8,8,7,6,2,0,2},{7,8,8,7,6,2,0,2}};
		m_XRoot=new ToothConstArray(xroot);
		int ybase[][]={{4,6,5,2,2,1,0,2},{4,6,6,3,2,1,0,2},{-4,-4,-3,-2,-1,0,2,1},{-4,-4,-3,-2,-1,0,2,1}};
		m_YBase=new ToothConstArray(ybase);
		ToothSiteType v[][]={
		                     {ToothSiteType.TOOTH_11,ToothSiteType.TOOTH_12,ToothSiteType.TOOTH_13,ToothSiteType.TOOTH_14,ToothSiteType.TOOTH_15,ToothSiteType.TOOTH_16,ToothSiteType.TOOTH_17,ToothSiteType.TOOTH_18},
		                     {ToothSiteType.TOOTH_11,ToothSiteType.TOOTH_12,ToothSiteType.TOOTH_13,ToothSiteType.TOOTH_14,ToothSiteType.TOOTH_15,ToothSiteType.TOOTH_16,ToothSiteType.TOOTH_17,ToothSiteType.TOOTH_18},
		                     {ToothSiteType.TOOTH_41,ToothSiteType.TOOTH_42,ToothSiteType.TOOTH_43,ToothSiteType.TOOTH_44,ToothSiteType.TOOTH_45,ToothSiteType.TOOTH_46,ToothSiteType.TOOTH_47,ToothSiteType.TOOTH_48},
		                     {ToothSiteType.TOOTH_41,ToothSiteType.TOOTH_42,ToothSiteType.TOOTH_43,ToothSiteType.TOOTH_44,ToothSiteType.TOOTH_45,ToothSiteType.TOOTH_46,ToothSiteType.TOOTH_47,ToothSiteType.TOOTH_48},
		};
		m_MapLeftToRight=new ToothMapArray(v);
		// Crown sheet rows: upper teeth use rows 7 down to 0, lower teeth 8 up to 15.
		int v1[][]=
		{{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},
			{8,9,10,11,12,13,14,15},{8,9,10,11,12,13,14,15}
		};
		m_ToothToClipRow=new ToothConstArray(v1);
		// Primary sheet rows: only the first five positions have their own row (4 to 0 above, 5 to
		// 9 below), and later positions fall to row 0.
		int v2[][] =
		{{4,3,2,1,0,0,0,0,},{4,3,2,1,0,0,0,0,},
			{5,6,7,8,9,0,0,0},{5,6,7,8,9,0,0,0}
		};
		m_ToothToClipRowIncedious=new ToothConstArray(v2);
		// Root sheet rows: upper teeth use 7 down to 0, as for crowns, but lower teeth run from 15
		// down to 8, the reverse of the crown sheet.
		int v3[][]={
				{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},
				{15,14,13,12,11,10,9,8},{15,14,13,12,11,10,9,8}};
		m_ToothToClipRowRoot=new ToothConstArray(v3);
	}
	
	/**
	 * Draws the perio panel of a tooth with perio data: frame, fill and values through
	 * perio_paintText3 (large layout with recession, when ubc is on and no location is active) or
	 * perio_paintText2. When ubc is off, a location is active or edit mode is on, it adds a
	 * separate recession panel with an optional attachment row.
	 */
	private void perio_paint2(Tooth t) {
		PictureBox pb=getToothBox(t.toothnumber());

		if(!t.hasPerio())return;
		Color color;
		// The fill is white for the active tooth, light gray (240) for a tooth with data, and the
		// plain background otherwise.
		if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
			color=DRColors.newColor(255,255,255);
		}
		else {
			color=m_Model.getTooth(t.toothnumber()).Perio().containsData()
			?DRColors.newColor(240,240,240)    
					: DRColors.Background;
		}
		int w=pb.getWidth()-1;
		int y=perio(t.quadrantNumber())-0;;
		int h=39;

		// The frame is drawn black for the active tooth and light gray (200) for the others.
		if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
			pb.ForeColor=Color.black;
			pb.DrawWidth=2;
		}
		else {
			pb.ForeColor=DRColors.newColor(200,200,200);
			pb.DrawWidth=2;
		}
		boolean drawDeltas=  m_Model.isPerioDeltaMode();
		// The large layout grows the panel from 39 to 73 pixels. In the lower jaw it moves up 33,
		// spanning 95 to 168 instead of 128 to 167.
		if(m_Model.showRecession() && ubc && m_Model.getActivePerioLocation()==null) 
		{ 
			recession(t.quadrantNumber());
			int nh=34-9;
			h+=34;
			
			if(!(t.quadrantNumber()==3 || t.quadrantNumber()==4)) {} else {
				y=y-33;

			}			
			pb.Line(2,y,w-1,y+h,NOPCOLOR,B);
			pb.DrawWidth=1;
			pb.Line(3,y+1,w-4,y+h-2,color,BF);
			pb.DrawMode=9;
			perio_paintText3(t.quadrantNumber(),pb,t.Perio(),3,y-1,w-3,h-1,drawDeltas);
		}
		else {
			// The lower-jaw panel is nudged one pixel down, to 129.
			if(t.quadrantNumber()==3 || t.quadrantNumber()==4) { y++;}
			pb.Line(2,y,w-1,y+h,NOPCOLOR,B);
			pb.DrawWidth=1;
			pb.Line(3,y+1,w-4,y+h-2,color,BF);
			int qn=t.quadrantNumber();
			perio_paintText2(qn,pb,t.Perio(),3,y,w-3,h-1,false,drawDeltas);
		}
		// SHOW_ATTACHMENT is turned off while a location is being edited and on otherwise, just
		// before perio_paintText2 reads it below.
		if(!ubc || m_Model.getActivePerioLocation()!=null || m_Model.PerioEditMode()) {
			if(m_Model.getActivePerioLocation()!=null ){
				SHOW_ATTACHMENT=false;
			}
			else{
				SHOW_ATTACHMENT=true;
			}
			// The recession panel sits at 60 (upper) or 87 (lower) and is 25 high. The attachment
			// row lies 38 pixels further out: 98 to 123 above, 49 to 74 below.
			y=recession(t.quadrantNumber());
			h=25;
			if((m_Model.showRecession() || m_Model.PerioEditMode()) && 
					(t.Perio().containsRecessionData() || m_Model.PerioEditMode())  ) {
				pb.Line(2,y,w-2,y+h,DRColors.newColor(240,240,240),BF);
				int ayo=0;
				if(SHOW_ATTACHMENT){
					ayo=(t.quadrantNumber()==1 || t.quadrantNumber()==2)? ATTACHMENT_BOX_OFFSET:-ATTACHMENT_BOX_OFFSET;  // for second row
					pb.Line(2,y+ayo, w-2 ,y+h+ayo,DRColors.newColor(240,240,240),BF);
				}
				// The active tooth's recession frame is 2 pixels wide in black.
				if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
					color=Color.black;
					pb.DrawWidth=2;
					pb.DrawStyle=8;
					pb.FillColor=Color.white;
					pb.ForeColor=Color.black;
					color=Color.white;
				}
				else {
					pb.ForeColor= DRColors.newColor(230,230,230);
					pb.DrawWidth=1;
					pb.FillColor=DRColors.newColor(245,245,245);
				}
				pb.Line(2,y,w-2,y+h,NOPCOLOR,B);
				if(SHOW_ATTACHMENT){
					pb.Line(2,y+ayo,w-2,y+ayo+h,NOPCOLOR,B);
				}
				pb.DrawMode=9;
				perio_paintText2(t.quadrantNumber(),pb,t.Perio(),3,y+1,w-3,h-2,true,drawDeltas);
			}
		}
	}
	/**
	 * Prepares the masks that testClick samples: crown areas in m_DestiantionMask, root parts in
	 * m_DestinationRootMask and root surfaces in m_DestinationRootSchematicMask. All are painted
	 * for the mapped tooth i with opcode 4. It returns before touching the masks when orig is
	 * missing.
	 */
	private void paintClickMask(ToothSiteType i,ToothSiteType orig){
		if(m_Model.getTooth(orig).isMissing()) {return;};
		m_DestiantionMask.Cls();
		m_DestinationRootMask.Cls();
		cMaskPaintCrown(ClipCrownType.PERM_MASK_CLICK,4,m_Model.getTooth(i),getToothBox(i));
		cMaskPaintRoot(ClipRootType.PERM_MASK_CLICK,ClipCrownSchematicType.ROOT_CLICK_MASK,4,m_Model.getTooth(i),m_Model.getTooth(orig));
	}
	
	/**
	 * Yellow lightened by 120 per channel and clamped, giving (255, 255, 120), computed once.
	 */
	private Color getBGcolorMarked(ToothSiteType i) {
		if(BGcolorMarked==null) {
			BGcolorMarked=LighterVersion(Color.yellow,120);
		}
		return BGcolorMarked;
	}
	/**
	 * Fixed light gray (192, 192, 192).
	 */
	private Color getBGcolorIlluminated(ToothSiteType i) {
		if(BGcolorIlluminated==null) {
			BGcolorIlluminated=new Color(192,192,192);
		}
		return BGcolorIlluminated;
	}
	/**
	 * Channel-wise average of the marked and illuminated colors: (223, 223, 156).
	 */
	private Color getBGcolorMarkedIlluminated(ToothSiteType i) {
		if(BGcolorMarkedIlluminated==null) {
			Color c1=getBGcolorMarked(i);
			Color c2=getBGcolorIlluminated(i);
			BGcolorMarkedIlluminated=new Color(
					(c1.getRed()+c2.getRed())/2,
					(c1.getGreen()+c2.getGreen())/2,
					(c1.getBlue()+c2.getBlue())/2
			);
		}
		return BGcolorMarkedIlluminated;
	}
	
	/**
	 * Fills the crown part of the box with the state color. In the upper jaw that runs from the
	 * crown top (125) to the bottom edge, in the lower jaw from the top edge to row 45, since
	 * lower crowns are drawn at the top.
	 */
	private void ForcePaint_Background_Crown(PictureBox box, Tooth t) {
		int x=0;
		int y;
		ToothSiteType i=t.toothnumber();
		int w=box.getWidth()-1;
		int h=box.getHeight();
		Color color;
		if(t.isBackgroundSelected(AreaType.CROWN)) {
			if(t.isBackgroundMarked()) {
				if(t.isBackgroundIlluminated(AreaType.CROWN)) {
					color=getBGcolorMarkedIlluminated(i);
				}
				else {
					color=getBGcolorMarked(i);
				}
			}
			else {
				if(t.isBackgroundIlluminated(AreaType.CROWN)) {
					color=getBGcolorIlluminated(i);
				}
				else {
					color=getBGcolorMarquee(i);
				}
			}
		}
		else {
			color=getBackgroundColor(i);
		}
		box.ForeColor=color;
		// The lower-jaw fill stops just above the root top: 50 - 6 = 44, plus one row.
		switch(t.quadrantNumber()) {
			case 1: case 2: 
				y=getYoffsetCrown_PlainQ12();
				box.Line(x,y,x+w,h-1,color,BF);
				break;
			case 3: case 4: 
				y=getYoffsetRoot_PlainQ34()-6;
				box.Line(x,0,x+w,y+1,color,BF);
				break;
		}
	}
	/**
	 * Fills the root region with the state color (44 to 125 above, 45 to 125 below) and the perio
	 * end with the plain background (0 to 44 above, 125 to 169 below). It then restores the box's
	 * ForeColor and FillColor and draws the grid on top.
	 */
	private void ForcePaint_Background_Root(PictureBox box, Tooth t){
		int x=0;
		boolean mDrawInvolvedBackground=false;
		Color oldforecolor;
		Color oldfillcolor;
		ToothSiteType i=t.toothnumber();
		int w=box.getWidth()-1;
		RootTop(t.isInUpperJaw());
		RootBottom(t.isInUpperJaw());
		Color color=getBackgroundColor(i);
		
		if(t.isBackgroundSelected(AreaType.ROOT)) {
			if(t.isBackgroundMarked()) {
				if(t.isBackgroundIlluminated(AreaType.ROOT)) {
					color=getBGcolorMarkedIlluminated(i);
				}
				else { 
					color=getBGcolorMarked(i);
				}
			}
			else {
				if(t.isBackgroundIlluminated(AreaType.ROOT)) {
					color=getBGcolorIlluminated(i);
				}
				else {
					color=getBGcolorMarquee(i);
				}
			}
		}
		else {
			color=getBackgroundColor(i);   
		}
			
		// The box's colors are saved and restored so this background does not change the colors
		// later painters find on the box.
		oldforecolor=box.ForeColor;
		oldfillcolor=box.FillColor;
		
		box.ForeColor=color;
		box.DrawWidth=1;
		box.FillColor=color;
		if(!mDrawInvolvedBackground) {
			if(t.isInUpperJaw()) {
				box.Line(x,44,w,crown(t.quadrantNumber()),NOPCOLOR,BF);
				box.ForeColor=getBackgroundColor(i);
				box.FillColor=getBackgroundColor(i);
				box.Line(x,0,w,44,NOPCOLOR,BF);
			}
			else {
				box.Line(x,5+crown(t.quadrantNumber())+40,w,perio(t.quadrantNumber())+39+2-44,NOPCOLOR,BF);
				box.ForeColor=getBackgroundColor(i);
				box.FillColor=getBackgroundColor(i);
				box.Line(x,perio(t.quadrantNumber())+39+2-44,w,perio(t.quadrantNumber())+39+2,NOPCOLOR,BF);
			}
		}
		else
		{
			color=DRColors.newColor(200,200,150);
			box.FillColor=color;
			box.ForeColor=color;
			w--;
			if(t.isInUpperJaw()) {
				box.Line(x,perio(t.quadrantNumber())+39+10,w,crown(t.quadrantNumber()),NOPCOLOR,BF);
			}
			else {
				box.Line(x,5+crown(t.quadrantNumber())+40,w,perio(t.quadrantNumber())-10,NOPCOLOR,BF);
			}
		}	
		box.FillColor=oldfillcolor;
		box.ForeColor=oldforecolor;
		Background_Grid(t);
	}
		
	/**
	 * Subtracts pad from each channel, clamping at 0; the grid uses it to draw 15 shades darker
	 * than the background.
	 */
	private static Color DarkerVersion(Color r,int pad) {
		return new Color((r.getRed()-pad)<0?0:(r.getRed()-pad),(r.getGreen()-pad)<0?0:(r.getGreen()-pad),(r.getBlue()-pad)<0?0:(r.getBlue()-pad));
	}
	/**
	 * Adds pad to each channel, clamping at 255.
	 */
	private static Color LighterVersion(Color r,int pad) {
		return new Color((r.getRed()+pad)>255?255:(r.getRed()+pad),(r.getGreen()+pad)>255?255:(r.getGreen()+pad),(r.getBlue()+pad)>255?255:(r.getBlue()+pad));
	}
	/**
	 * Premolars get DRColors.BackgroundGray and every other tooth DRColors.Background.
	 */
	private Color getBackgroundColor(ToothSiteType address){
		Color c1=DRColors.BackgroundGray;
		Color c2=DRColors.Background;
		return  (Tooth.isPremolar(address))?c1:c2;
	}
	
	/**
	 * The tooth's background with its blue channel lowered by 50.
	 */
	private Color getBGcolorMarquee(ToothSiteType i) {
		Color rgb_;
		if(Tooth.isPremolar(i)) {
			rgb_=DRColors.BackgroundGray;
			return new Color(rgb_.getRed()-0,rgb_.getGreen(),rgb_.getBlue()-50);
		}
		else {
			rgb_=DRColors.Background;
			return new Color(rgb_.getRed()-0,rgb_.getGreen()-0,rgb_.getBlue()-50);
		}
	}
	
	


	/**
	 * Returns the area of toothno under screen point p, or NONE when p is outside the box. The
	 * point is mirrored for quadrants 2 and 3, and getGranualArea picks the vertical band. Inside
	 * a band, the surface comes from the color of the freshly painted click mask at that pixel, or
	 * for soft tissue from the trapezoid polygons first.
	 */
	public AreaType testClick(ToothSiteType toothno, Point p) {
		final PictureBox box = getToothBox(toothno);
		final Point np = box.contains(p);
		if (np == null) {
			return AreaType.NONE;
		}
		int X = np.x;
		int Y = np.y;
		final int atPerio = 1;
		final int atApex = 2;
		final int atRoot = 3;
		final int atCrown = 4;
		final int atSoft = 5;

		// Geometry and click masks come from the mapped tooth in quadrant 1 or 4 rather than from
		// toothno.
		ToothSiteType address = m_MapLeftToRight.get(toothno);
		
		if (m_Model.getTooth(toothno).isQ23()) {
			// With a 38-pixel box a local X of 5 becomes 32.
			X = getToothBox(toothno).getWidth() - 1 - X;	//MIRROR horizontally for quadrants 2 and 3.
		}
			
		// The masks are repainted on every click, which also overwrites whatever the painters left
		// in m_DestiantionMask while using it as scratch.
		paintClickMask(address, toothno);

		AreaType retval = AreaType.NONE;
		
		int iRegion;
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
		
		// When the schematic band is hidden, clicks in its rows count as root clicks.
		if (iRegion == atRoot && !m_Model.showRootSurfaces(toothno)) {
			iRegion = atApex;
		}
		
		// In soft-tissue mode the crown band is read as gum regions instead of crown surfaces.
		if (iRegion == atCrown && m_Model.showSoftTissue(toothno) ) {
			iRegion = atSoft;
		}
		
		
		int color;
		switch (iRegion) {
			case atPerio: 
				retval = AreaType.PERIO;
				break;

			case atApex:
				// Only a normal root is split into canals; any other root state selects the whole
				// root.
				if (m_Model.getTooth(toothno).getRootPart_State() == RootPartState.NORMAL) {
						color = m_DestinationRootMask.Point(X, Y);
						// A pixel equal to 0xffffff counts as no surface, and a color not listed
						// also leaves NONE.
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
				// A missing crown or pontic selects the whole crown instead of a surface.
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
				// The polygons are tested first, and the mask color is only consulted when none
				// contains the point.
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

		// Perio takes precedence: a Y inside the panel returns 1 before any jaw test, and perio
		// mode widens that panel toward the crown.
		final int iQ = m_Model.getTooth(m_tubeswithink).quadrantNumber(); 
		
		// perio on top or bottom
	    if (perio_insideY(m_Model.getTooth(m_tubeswithink).quadrantNumber(), Y, m_Model.PerioMode())) {
	    	return 1;
	    }
	    
		// Upper jaw from the top: perio, root up to 105, root-surface band 106 to 124, crown from
		// 125. Y = 110 therefore gives 3.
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
			// Lower jaw from the top: crown up to 50, band 51 to 64, and root from 65 until the
			// perio panel takes over at 129, or at 108 in perio mode.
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
     * Base x, adjustment and signed width that getKeyNumbers and the square painters fill in.
     */
    private static class XadjW
    {
    	private int x;
    	private int adj;
    	private int w;
    }

    
    //////////////////////////////////////////////////////////////
    private void proTransparentSymbol3(ClipRootType symbol, ClipRootType rootmask, Color color, boolean transparent, Tooth t)
    {
    	// Paints the post clipped to the root outline. The post symbol goes into m_Mask and the
    	// root mask clip into m_DestiantionMask. Every pixel that is opaque white in the root mask
    	// is forced white in the symbol before tinting and stamping. Both images must be backed by
    	// int pixel buffers of the same layout for the index-by-index loop to line up.
    	ToothSiteType address = t.toothnumber(); 
    	Color oc = m_Mask.BackColor;

    	m_Mask.BackColor = Color.WHITE;
    	m_Mask.Cls();
  
    	m_DestiantionMask.BackColor = Color.WHITE;
    	m_DestiantionMask.Cls();
   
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
    	int [] d1 = ((DataBufferInt)m1.getRaster().getDataBuffer()).getData();
    	int [] d2 = ((DataBufferInt)m2.getRaster().getDataBuffer()).getData();
    	int wc = 0;

    	// whiten the symbol wherever the root mask is white
    	for ( int i = 0; i < d1.length && i < d2.length; i ++)
    		{
    		// 0xffffffff is opaque white in packed ARGB.
    		if (d2[i] == 0xffffffff)
    			{
    			d1[i] = 0xffffffff;
    			wc++;
    			}
    		}

    	m_ColoredMask.BackColor = color;
    	m_ColoredMask.Cls();
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);

    	cPaintImgRoot(m_Mask.image(), 2, t);
    }    

    /**
     * Like proTransparentSymbol, but the colored mask is filled by Stripe instead of Cls, so the
     * symbol comes out striped; paintRoot uses it for pulp necrosis.
     */
    private void proTransparentSymbol2(ClipRootType symbol, Color color, boolean transparent, Tooth t)
    {
    	ToothSiteType address = t.toothnumber(); 
    	
    	// create copy or crisscross of root
    	m_Mask.Cls();
    	m_Mask.PaintPicture(getRootClip(address, symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    	m_ColoredMask.BackColor = color;
    	m_ColoredMask.Stripe();
    	// clip it with root bitMask
    	m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5);
    	
    	cPaintImgRoot(m_Mask.image(), 2, t);
    }    

    /**
     * Single tinted pass for a root symbol: clip with opcode 2 on the cleared mask, color
     * composited with opcode 5, stamped at the root offsets with opcode 2.
     */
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
 
    /**
     * Paints the root click maps for the mapped tooth t. The original tooth o decides the width
     * (40 for primary, 50 otherwise) and the implant case, for which neither map is drawn.
     * Quadrants 2 and 3 use a negative width, as cMaskPaintCrown does.
     */
    private void cMaskPaintRoot(ClipRootType clip, ClipCrownSchematicType
    		clipSchematic, int maskopcode, Tooth t, Tooth o) 
    { 
    	IconPos ip = new IconPos();
    	
    	ip.m_Y = getYoffsetRoot2(t);
    	ip.m_W = 50;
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

            default: 
            	Debug.AssertFalseVoid();
            	return;
        } 

        m_DestinationRootMask.Cls();
        if (!o.isImplant())
            m_DestinationRootMask.PaintPicture(getRootClip(t.toothnumber(), clip), ip.m_X, ip.m_Y, ip.m_W, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

        // The surface map spans the box width on the root-surface band given by
        // getRootSchematicsCoords.
        ip = getRootSchematicsCoords(t);

        m_DestinationRootSchematicMask.Cls();
        if (!o.isImplant())
        	m_DestinationRootSchematicMask.PaintPicture(createSchematicSymbol(clipSchematic, getToothBox(t.toothnumber()).getWidth(), t), ip.m_X, ip.m_Y, ip.m_W, 
        			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

    }

    /**
     * Paints a square-diagram click map from the schematic sheet. y is 135 in the upper jaw and 8
     * in the lower, and the x comes from getKeyNumbers: center - 12, center + 12, center + 20 and
     * center - 20 for quadrants 1 to 4.
     */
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

        // Lower-jaw quadrants add 33 to the cell index to reach their own cells in the sheet.
        int clipnumberSchem = clip.intValue() + offset;

        m_DestiantionMask.Cls();
        getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw); 
 
        m_DestiantionMask.PaintPicture(getSchematicClip(t.toothnumber(), new ClipCrownSchematicType(clipnumberSchem)), xaw.adj, y, xaw.w, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

    }

    /**
     * Paints the crown click map for t at the crown offsets into m_DestiantionMask. Quadrants 2
     * and 3 start at the box's right edge plus the x offset, with width -39.
     */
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
            	ip.m_X = p.getWidth();
                ip.m_X = ip.m_X + getXforCrown2(t);
                break;

            default: 
            	Debug.AssertFalseVoid();
            	return;
        } 

        CalcXandWcoordsFromResection(t, ip);

        m_DestiantionMask.Cls();
        m_DestiantionMask.PaintPicture(getCrownClip(t.toothnumber(), clip), ip.m_X, ip.m_Y, ip.m_W, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }

    /**
     * Two-pass stamping of a square-diagram cell in black, placed by paintSquares2. Lower-jaw
     * cells are 33 further into the sheet.
     */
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
    		m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
    		}

    	m_Mask.BackColor = Color.black;
    	
    	m_Mask.Cls();
    	m_Mask.PaintPicture(m_SchematicClips.getSubImage(symbol.intValue() + offset), 0, 0,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
    			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);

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

        

    /**
     * Root version of pcrOpaqueSymbol with a shift. A cut-out is stamped with opcode 6, then the
     * clip tinted with color is stamped twice with opcode 2. offsetX and offsetY move the clip
     * inside the mask.
     */
    private void proOpaqueSymbol(ClipRootType symbol, Color color, Tooth t, int offsetX, int offsetY)
    {
    	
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

    /**
     * Stamps a mask-sized image at the root position from getXforRoot2 and getYoffsetRoot2. Root
     * symbols go through here so they line up with the root drawn by cPaintRoot2.
     */
    private void cPaintImgRoot(IPictureDisp clip, int maskopcode, Tooth t)
    {
    	int y = getYoffsetRoot2(t);
        int x = getXforRoot2(t);
        
        getToothBox(t.toothnumber()).PaintPicture(clip, x, y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }
    
    /**
     * Draws the base crown at the same offsets cPaintImgCrown uses, so later crown symbols fall on
     * it.
     */
    private void cPaintCrown2(Tooth t)
        { 
            IconPos ip = new IconPos();

    		ClipCrownType clpM = ClipCrownType.PERM_MASK_BLACK;
    		ClipCrownType clpD = ClipCrownType.PERM_DESIGN;
	
            ip.m_Y = getYoffsetCrown(t);
            ip.m_W = 39;

            ip.m_X = getXforCrown2(t);
	
            CalcXandWcoordsFromResection(t, ip);
	
	        // paint the crown mask first, then the crown design over it
            getToothBox(t.toothnumber()).PaintPicture(getCrownClip(t.toothnumber(), clpM), ip.m_X,ip.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
            		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
            getToothBox(t.toothnumber()).PaintPicture(getCrownClip(t.toothnumber(), clpD), ip.m_X,ip.m_Y, Integer.MAX_VALUE, Integer.MAX_VALUE, 
            		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
	        
        } 
    /**
     * Stamps at x = 0 with width 48; proOpaqueSymbol2 supplies the centering through its offsetX.
     */
    private void cPaintImgRoot2(IPictureDisp clip, int maskopcode, Tooth t)
    {
    	int y = getYoffsetRoot2(t);
        int x = 0;
        
        getToothBox(t.toothnumber()).PaintPicture(clip, x, y, 48, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
    }

    /**
     * Same three passes as the five-argument form, with no shift.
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

    /**
     * Implant variant of proOpaqueSymbol: stamps through cPaintImgRoot2, so offsetX alone sets the
     * horizontal position.
     */
    private void proOpaqueSymbol2(ClipRootType symbol, Color color, Tooth t, int offsetX, int offsetY)
    {
    	ToothSiteType n = t.toothnumber(); 
    	
        m_Mask.BackColor = Color.white;
        
        m_Mask.Cls();
        m_Mask.PaintPicture(getRootClip(n, symbol), 0 + offsetX, 0 + offsetY, Integer.MAX_VALUE, Integer.MAX_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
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


 
/**
 * Picks the mask and design clips for the root and draws them. Implants, root tips, erupting and
 * impacted teeth have fixed pairs. Other upper teeth choose by which roots are resected, lower
 * teeth by mesial or distal resection. The mask clip is returned so paintRoot can clip the post to
 * it.
 */
private ClipRootType cPaintRoot2(PictureBox dest, Tooth t)
{
  ClipRootType clpM = (ClipRootType) null;
  ClipRootType clpD = (ClipRootType) null;
  if (t.isImplant())
  {  clpD = ClipRootType.PERM_IMPLANT;
     clpM = ClipRootType.PERM_IMPLANT;
  }
  else
  if (t.isRootTip())
  {  clpD = ClipRootType.PERM_DESIGN_ROOT_TIP;
     clpM = ClipRootType.PERM_MASK_BLACK_ROOT_TIP;
  }
  else
  if (t.isErupting())
  {  clpD = ClipRootType.PERM_ERUPTING;
     clpM = ClipRootType.PERM_ERUPTING_MASK;
  }
  else
  if (t.isImpacted())
  {  clpD = ClipRootType.PERM_IMPACTED;
     clpM = ClipRootType.PERM_IMPACTED_MASK;
  }
  else
  if (t.isInUpperJaw())
  {  if (t.isRootResected(AreaType.ROOT_MESIAL) || t.isRootResected(AreaType.ROOT_DISTAL)
                || t.isRootResected(AreaType.ROOT_LINGUAL) || t.isRootResected(AreaType.ROOT_BUCCAL))
     {
        // Teeth 14 and 24 keep whichever of buccal and lingual is left. Otherwise a lone lingual
        // resection gives the MD image, and the remaining ifs run in sequence, a later match
        // replacing an earlier one. Combinations none of them cover, such as buccal alone, leave
        // both clips null, so nothing is drawn and null is returned.
        if ((t.toothnumber()==ToothSiteType.TOOTH_14 || t.toothnumber()==ToothSiteType.TOOTH_24)
              && t.isRootResected(AreaType.ROOT_LINGUAL) && !t.isRootResected(AreaType.ROOT_BUCCAL))
        {
          clpM = ClipRootType.PERM_MASK_BLACK_BUCCAL;
          clpD =    ClipRootType.PERM_DESIGN_BUCCAL;
        }
        else
        if ((t.toothnumber()==ToothSiteType.TOOTH_14 || t.toothnumber()==ToothSiteType.TOOTH_24)
              && t.isRootResected(AreaType.ROOT_BUCCAL) && !t.isRootResected(AreaType.ROOT_LINGUAL))
        {
          clpM = ClipRootType.PERM_MASK_BLACK_LINGUAL;
          clpD =    ClipRootType.PERM_DESIGN_LINGUAL;
        }
        else
        if (t.isRootResected(AreaType.ROOT_LINGUAL) && !t.isRootResected(AreaType.ROOT_BUCCAL)
              && !t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL)
            )
        {
          clpM = ClipRootType.PERM_MASK_BLACK_MD;
          clpD =    ClipRootType.PERM_DESIGN_MD;
        }
        else
        {  if (t.isRootResected(AreaType.ROOT_MESIAL) && t.isRootResected(AreaType.ROOT_DISTAL)
                && !t.isRootResected(AreaType.ROOT_LINGUAL))
           {  clpM = ClipRootType.PERM_MASK_BLACK_LINGUAL;
              clpD =    ClipRootType.PERM_DESIGN_LINGUAL;
           }
          if (!t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL)
                    && t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_MD;
                clpD =    ClipRootType.PERM_DESIGN_MD;
             }
          if (t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL)
                    && !t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_DL;
                clpD =    ClipRootType.PERM_DESIGN_DL;
             }
          if (!t.isRootResected(AreaType.ROOT_MESIAL) && t.isRootResected(AreaType.ROOT_DISTAL)
                    && t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_MESIAL;
                clpD =    ClipRootType.PERM_DESIGN_MESIAL;
             }
          if (t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL)
                    && t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_DISTAL;
                clpD =    ClipRootType.PERM_DESIGN_DISTAL;
             }
          if (t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL)
                    && t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_DISTAL;
                clpD =    ClipRootType.PERM_DESIGN_DISTAL;
             }
          if (!t.isRootResected(AreaType.ROOT_MESIAL) && t.isRootResected(AreaType.ROOT_DISTAL)
                    && !t.isRootResected(AreaType.ROOT_LINGUAL))
             {  clpM = ClipRootType.PERM_MASK_BLACK_LM;
                clpD =    ClipRootType.PERM_DESIGN_LM;
             }
        }
     }
     else  
     {  clpM = ClipRootType.PERM_MASK_BLACK;
        clpD =    ClipRootType.PERM_DESIGN;
     }
  }
  else    // Lower Jaw
  {  if (t.isRootResected(AreaType.ROOT_MESIAL) && !t.isRootResected(AreaType.ROOT_DISTAL))
     {  clpM = ClipRootType.PERM_MASK_BLACK_DISTAL;
        // A mesial resection keeps the distal image and a distal resection the mesial one; neither
        // or both keep the full root.
        clpD =    ClipRootType.PERM_DESIGN_DISTAL;
     }
     else if (t.isRootResected(AreaType.ROOT_DISTAL) && !t.isRootResected(AreaType.ROOT_MESIAL))
     {  clpM = ClipRootType.PERM_MASK_BLACK_MESIAL;
        clpD =    ClipRootType.PERM_DESIGN_MESIAL;
     }
     else    // lower jaw, neither or both roots resected
        { clpM = ClipRootType.PERM_MASK_BLACK;
          clpD =    ClipRootType.PERM_DESIGN;
        }
    }
    // Width is 40 for primary teeth and 50 otherwise.
    int y = getYoffsetRoot2(t), w;
    if (t.isPrimary()) w = 40; else w = 50;
    int x = getXforRoot2(t);
    // Implants are centered instead, at x = width/2 - 20 (1 in a 43-pixel box), and drawn in dark
    // green through proOpaqueSymbol2.
    if (t.isImplant())
    {  w = getToothBox(t.toothnumber()).getWidth();
       x = w/2 - 20;
       proOpaqueSymbol2(clpM,DRColors.darkGreen,t,x,0);
    }
    else
    {
      if (clpM != null) dest.PaintPicture(getRootClip(t.toothnumber(), clpM) ,x ,y ,w , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
      if (clpD != null) dest.PaintPicture(getRootClip(t.toothnumber(), clpD) ,x ,y ,w , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    }
  return clpM;
}

/**
 * Stamps the image at x 0 on the root-surface band, stretched to the box width.
 */
private void crpPrimitive_Schematic(IPictureDisp clip, PictureBox dest, int maskopcode, Tooth t) {
 IconPos ip = getRootSchematicsCoords(t);
 dest.PaintPicture(clip, ip.m_X, ip.m_Y, ip.m_W , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
}

private void Background_Grid(Tooth t){
 int y[] = new int [6];
 int w = getToothBox(t.toothnumber()).getWidth();
 if (Tooth.isPremolar(t.toothnumber())) {
   getToothBox(t.toothnumber()).ForeColor = DarkerVersion(DRColors.BackgroundGray, 15);
 }
 else{
   getToothBox(t.toothnumber()).ForeColor = DarkerVersion(DRColors.Background, 15);
 }
 // Each line is recomputed from the root top of its jaw.
 for (int idx = 0; idx <= 5; idx++) {
   if (t.isInUpperJaw()) {
     y[idx] = getYoffsetRoot_PlainQ12();
   }
   else {
     y[idx] = getYoffsetRoot_PlainQ34();
   }
   switch (t.quadrantNumber()) {
     case 1:
     case 2:
       y[idx] = (y[idx] - idx*11) + 68;
       break;
     case 3:
     case 4:
       y[idx] += idx*11;
       break;
     default: Debug.AssertFalseVoid(); break;
   }
   // alternate dotted (8) and solid (0) grid lines
   if (idx %2 == 0) {
     getToothBox(t.toothnumber()).DrawStyle = 8;
   }
   else {
     getToothBox(t.toothnumber()).DrawStyle = 0;
   }
   getToothBox(t.toothnumber()).Line(0,y[idx], w,y[idx], NOPCOLOR, NOPOBJECT);
 }
 getToothBox(t.toothnumber()).DrawStyle = 8;
}

/**
 * Places a square-diagram image. Quadrant 1 goes at center - 12, quadrant 2 at center + 12 with
 * width -48, quadrant 3 at center + 20 with width -48, and quadrant 4 at center - 20 with width
 * 47. y is the crown top plus 10 in the upper jaw or plus 6 in the lower. The switch overwrites
 * the adj from getKeyNumbers, whose x is still used.
 */
private void paintSquares2(IPictureDisp clip, int maskopcode, Tooth t) {
  XadjW xaw = new XadjW();
  int y;
  if (t.isInUpperJaw()) {  y = getYoffsetCrown_PlainQ12();
  }
  else {   y = getYoffsetCrown_PlainQ34();
  }
  xaw.w = 47;
  getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw);
  switch (t.quadrantNumber()){
    case 1:   xaw.adj = -12;               y += 10; break;
    case 2:   xaw.adj = 12;                xaw.w = -48; y += 10; break;
    case 3:   xaw.w = -48;                 xaw.adj = -(xaw.w/2) - 4; y += 6; break;
    case 4:   xaw.adj = -(xaw.w/2) + 3;    y += 6; break;
    default: Debug.AssertFalseVoid(); break;
  }
  getToothBox(t.toothnumber()).PaintPicture(clip, xaw.x + xaw.adj, y, xaw.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
}

/**
 * Simpler placement: width 40 and center - 12 in both jaws, 10 or 6 below the crown top.
 */
private void paintSquares(IPictureDisp clip, int maskopcode, Tooth t) {
  XadjW xaw = new XadjW();
  int y;
  if (t.isInUpperJaw()) {  y = getYoffsetCrown_PlainQ12();
  }
  else {   y = getYoffsetCrown_PlainQ34();
  }
  xaw.w = 40;
  getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw);
  if (t.isInUpperJaw()) {
    xaw.adj = -12;
    y += 10;
  }
  else {
    xaw.adj = -12;
    y += 6;
  }
  getToothBox(t.toothnumber()).PaintPicture(clip, xaw.x + xaw.adj, y, xaw.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
}

/**
 * Sets x to half the box width and adj to x - 12, x + 12, x + |w|/2 or x - |w|/2 for quadrants 1
 * to 4. For a 38-pixel box in quadrant 3 with w = -40 that gives x = 19 and adj = 39.
 */
private void getKeyNumbers(int q, ToothSiteType t, XadjW r){
  r.x = getToothBox(t).getWidth() / 2;
  switch (q){
    case 1: r.adj = (r.x - 12);  break;
    case 2: r.adj = (r.x + 12);  break;
    case 3: r.adj = (r.x + Math.abs(r.w)/2); break;
    case 4: r.adj = (r.x -Math.abs(r.w)/2);  break;
    default: Debug.AssertFalseVoid(); break;
  }
}


/**
 * Builds the clip into m_Mask, then stamps the clip itself at ip with opcode 6.
 */
private void PaintColorSymbol2(IPictureDisp clip, IconPos ip, PictureBox dest, Color c){
  m_Mask.BackColor = Color.white;
  m_Mask.Cls();
  m_Mask.PaintPicture(clip, 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  7);
  dest.PaintPicture(clip, ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  16, Integer.MAX_VALUE,  6);
}

/**
 * Tints an icon clip with color through the shared masks and stamps the result at ip with opcode
 * 2.
 */
private void PaintColorSymbol(IPictureDisp clip, IconPos ip, PictureBox dest, Color color){
  m_Mask.Cls();
  m_Mask.PaintPicture(clip, 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE);
  m_ColoredMask.BackColor = color;
  m_ColoredMask.Cls();
  m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  5);
  dest.PaintPicture(m_Mask.image(), ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  16, Integer.MAX_VALUE,  2);
}

/**
 * Returns a crown cell: the tooth's sheet row times the sheet's cols(), plus the clip's value.
 * With 43 columns, row 7 and clip 2 give cell 303. Primary teeth use g2000.gif with
 * m_ToothToClipRowIncedious, permanent teeth g1000.gif with m_ToothToClipRow. Each sheet loads on
 * first use.
 */
private IPictureDisp getCrownClip(ToothSiteType address, ClipCrownType clip) {
  if(m_Model.getTooth(address).isPrimary())
  {  if (m_PrimaryCrownClips==null)
       { m_PrimaryCrownClips = new PictureClip("g2000.gif", 10, 43); }
     return m_PrimaryCrownClips.getSubImage(m_ToothToClipRowIncedious.get(address) * m_PrimaryCrownClips.cols() + clip.intValue());
  }
  else
  {  if (m_CrownClips==null)
       { m_CrownClips = new PictureClip("g1000.gif", 16, 43); }
     return m_CrownClips.getSubImage(m_ToothToClipRow.get(address) * m_CrownClips.cols() + clip.intValue());
  }
}

/**
 * The root-surface band across the full box: x 0, y from getYoffsetRoot_Bottom, width of the box.
 */
private IconPos getRootSchematicsCoords(Tooth t)
{ ToothSiteType n = t.toothnumber();
  IconPos ip = new IconPos();
  ip.m_Y = getYoffsetRoot_Bottom(t.quadrantNumber());
  ip.m_W = getToothBox(n).getWidth();
  ip.m_X = 0;
 return ip;
}

/**
 * Draws the empty root-surface band, a 14-pixel white strip with a black frame and both diagonals,
 * whose four triangles match createSchematicSymbol's regions. When only the root surface is
 * illuminated, a 22-pixel highlight is painted behind it first, offset per jaw.
 */
private void cPaintRootSchematics(Tooth t)
{
  ToothSiteType n = t.toothnumber();
  IPictureDisp box = getToothBox(n);
  int w = box.getWidth();
  int by = getYoffsetRoot_Bottom(t.quadrantNumber());
  if (t.isIlluminated(AreaType.ROOT_SURFACE) && !t.isIlluminated(AreaType.ROOT))
  {  Color ci = getBGcolorIlluminated(n);
     if (t.isMarked())
     {  ci = getBGcolorMarkedIlluminated(n);
    }
    if (t.quadrantNumber() ==3 || t.quadrantNumber() ==4)
    {  box.Line(0, by -6, w-1, by+16, ci, BF);
    }
    else
    {  box.Line(0, by -2, w-1, by+20, ci, BF);
    }
  }
  // Fill, frame, then the two diagonals, in that order, so the diagonals lie over the white.
  box.Line(0,by,  w-1,by+14, Color.white, BF);
  box.Line(0,by,  w-1,by+14,Color.black, B);
  box.Line(0,by,  w-1,by+14, Color.black, NOPOBJECT);
  box.Line(0,by+14,  w-1,by, Color.black, NOPOBJECT);
 }

/**
 * Same band and highlight as cPaintRootSchematics, filled in c with a frame but no diagonals.
 */
private void cPaintRootDentureAbutment(Tooth t, Color c)
{
  ToothSiteType n = t.toothnumber();
  IPictureDisp box = getToothBox(n);
  int w = box.getWidth();
  int by = getYoffsetRoot_Bottom(t.quadrantNumber());
  if (t.isIlluminated(AreaType.ROOT_SURFACE) && !t.isIlluminated(AreaType.ROOT))
  {  Color ci = getBGcolorIlluminated(n);
     if (t.isMarked())
     {  ci = getBGcolorMarkedIlluminated(n);
    }
    if (t.quadrantNumber() ==3 || t.quadrantNumber() ==4)
    {  box.Line(0, by -6, w-1, by+16, ci, BF);
    }
    else
    {  box.Line(0, by -2, w-1, by+20, ci, BF);
    }
  }
  box.Line(0,by,  w-1,by+14, c, BF);
  box.Line(0,by,  w-1,by+14,Color.black, B);
}

/**
 * Returns a root cell by the same row-times-cols() rule. Primary teeth use g2001.gif with the
 * primary row table, permanent teeth g1001.gif with m_ToothToClipRowRoot.
 */
private IPictureDisp getRootClip(ToothSiteType address, ClipRootType clip)
{ if(m_Model.getTooth(address).isPrimary())
  {  if (m_PrimaryRootClips==null)
       { m_PrimaryRootClips = new PictureClip("g2001.gif", 10, 49); }
     return m_PrimaryRootClips.getSubImage(m_ToothToClipRowIncedious.get(address) * m_PrimaryRootClips.cols() + clip.intValue());
  }
  else
  {  if (m_RootClips==null)
       { m_RootClips = new PictureClip("g1001.gif", 16, 52); }
     return m_RootClips.getSubImage(m_ToothToClipRowRoot.get(address) * m_RootClips.cols() + clip.intValue());
  }
}

/**
 * Icon cells are numbered directly by the icon type in g3001.gif, loaded on first use.
 */
private IPictureDisp getIconClip(ClipIconType clip)
{ if (m_IconClips==null)
    { m_IconClips = new PictureClip("g3001.gif", 1, 13); }
  return m_IconClips.getSubImage(clip.intValue());
}

/**
 * Stamps a mask-sized image at the crown offsets used by cPaintCrown2.
 */
private void cPaintImgCrown(IPictureDisp clip, int maskopcode, Tooth t)
{ IconPos ip = new IconPos();
  ip.m_Y = getYoffsetCrown(t);
  ip.m_W = 48; 
  ip.m_X = getXforCrown2(t);
  CalcXandWcoordsFromResection(t, ip);
  getToothBox(t.toothnumber()).PaintPicture(clip, ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  maskopcode);
}

/**
 * Spreads retention-pin ticks across the box, w / retPins apart from x = 5. With w = 40 and 3 pins
 * they fall at 5, 18 and 31, each 3 pixels tall, just above the crown top (121) or root top (46).
 */
private void PaintRetPins(int q, ToothSiteType address, int retPins, PictureBox dest){
  int w = dest.getWidth();
  int c = (w / 2);
  int x1 = c - (w /2);
  int x2 = c + (w /2);
  int y;
  switch (q) {
    case 1:
    case 2: y = getYoffsetCrown_PlainQ12() - 4; break;
    case 3:
    case 4: y = getYoffsetRoot_PlainQ34() - 4; break;
    default: y = Debug.AssertFalseInt(); break;
  }
  // retPins must be positive, as paintIcon2 ensures, since it divides the width.
  for (int idx = 1; idx <= retPins; idx++) {
    int x =  x1 + 5 + (w / retPins) * (idx-1);
    dest.Line(x, y, x, y+3, DRColors.darkGreen, null);
  }
}

/**
 * With transparent false, which every caller here passes, the work goes to pcrOpaqueSymbol and its
 * null-color check. Otherwise a single tinted pass is stamped at the crown offsets.
 */
private void pcrTransparentSymbol(ClipCrownType symbol, Color color, boolean transparent, Tooth t){
  if (transparent) {
    m_Mask.Cls();
    m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  2);
    m_ColoredMask.BackColor = color;
    m_ColoredMask.Cls();
    m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  5);
    cPaintImgCrown(m_Mask.image(), 2,t);
  }
  else
  {
    pcrOpaqueSymbol(symbol, color, t);
  }

}
}
