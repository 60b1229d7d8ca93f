package sytavio.view;
import java.awt.Color;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.ToothConstArray;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipRootType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants{
	private boolean ubc=false;
	private Mouth m_Model;
	private static boolean SHOW_ATTACHMENT=true;
   
	private static Color BGcolorMarked;
	private static Color BGcolorIlluminated;
	private static Color BGcolorMarkedIlluminated;

	private static Color m_FillingColor[]=new Color[FillingType.size];
	private static Color m_CariesColor[];
	private static Color m_DefectColor[];
	private static Color m_OverhangColor[];
	static{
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

		m_DefectColor=new Color[DefectType.size];
		m_DefectColor[DefectType.NONSPECIFIC.intValue()]=DRColors.defect;
		m_DefectColor[DefectType.NONE.intValue()]=null;
		m_DefectColor[DefectType.MARGINAL.intValue()]=Color.gray;;
		m_DefectColor[DefectType.PROFYLACTIC.intValue()]=Color.black;
		m_DefectColor[DefectType.RESTORABLE.intValue()]=Color.red;

		m_OverhangColor=new Color[OverhangType.size];
		m_OverhangColor[OverhangType.NONSPECIFIC.intValue()]=DRColors.overhang;
		m_OverhangColor[OverhangType.NONE.intValue()]=null;
		m_OverhangColor[OverhangType.MARGINAL.intValue()]=Color.black;
		m_OverhangColor[OverhangType.RESTORABLE.intValue()]=Color.red;
	}
	public static PictureClip m_CrownClips=null;
	public static PictureClip m_RootClips=null;
	public static PictureClip m_PrimaryCrownClips=null;
	public static PictureClip m_PrimaryRootClips=null;
	private static PictureClip m_IconClips=null;
	private static PictureClip m_SchematicClips=null;
	private static PictureClip m_DestiantionMask; // auxiliary mask for intermediate layers management //
	private static PictureClip m_DestinationRootMask; // auxiliary mask for intermediate layers management //
	
	
	
	private static final int m_RootTopAT=5+offsetFromEdge(1);
	private static final int m_RootTopAB=50-offsetFromEdge(3);
	
	private static final int m_CrownTopAT=80+offsetFromEdge(1);
	private static final int m_CrownTopAB=3-offsetFromEdge(3);
	
	private static final int m_EruptingTopAT=20+offsetFromEdge(1);
	private static final int m_EruptingTopAB=34-offsetFromEdge(3);
	
	private static final int m_ImpactedTopAT=5+offsetFromEdge(1);
	private static final int m_ImpactedTopAB=62-offsetFromEdge(3);
	
	private static final int m_PrimRootTopAT=10+offsetFromEdge(1);
	private static final int m_PrimRootTopAB=65-offsetFromEdge(3);
	
	private static final int m_PrimCrownTopAT=84+offsetFromEdge(1);
	private static final int m_PrimCrownTopAB=3-offsetFromEdge(3);
	
	
	
	
	private static final ToothMapArray m_MapLeftToRight;	
	private static final ToothConstArray m_XBase;	
	private static final ToothConstArray m_XBaseI;	
	private static final ToothConstArray m_YBase;	
	private static final ToothConstArray m_XRootI;	
	private static final ToothConstArray m_XRoot;
	private static final ToothConstArray m_ToothToClipRow;
	private static final ToothConstArray m_ToothToClipRowIncedious;
	private static final ToothConstArray m_ToothToClipRowRoot;
	static{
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
		int v1[][]=
		{{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},
			{8,9,10,11,12,13,14,15},{8,9,10,11,12,13,14,15}
		};
		m_ToothToClipRow=new ToothConstArray(v1);
		int v2[][] =
		{{4,3,2,1,0,0,0,0,},{4,3,2,1,0,0,0,0,},
			{5,6,7,8,9,0,0,0},{5,6,7,8,9,0,0,0}
		};
		m_ToothToClipRowIncedious=new ToothConstArray(v2);
		int v3[][]={
				{7,6,5,4,3,2,1,0},{7,6,5,4,3,2,1,0},
				{15,14,13,12,11,10,9,8},{15,14,13,12,11,10,9,8}};
		m_ToothToClipRowRoot=new ToothConstArray(v3);
	}
	
	private void perio_paint2(Tooth t) {
		PictureBox pb=getToothBox(t.toothnumber());

		if(!t.hasPerio())return;
		Color color;
		// The active perio tooth is drawn with a white fill and a black frame of width 2, and
		// every other tooth with a pale gray frame.
		if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
			color=DRColors.newColor(255,255,255);
		}
		else {
			// A tooth that has perio data but is not the active one gets a light gray box, and one
			// without data gets the plain background.
			color=m_Model.getTooth(t.toothnumber()).Perio().containsData()
			?DRColors.newColor(240,240,240)    
					: DRColors.Background;
		}
		int w=pb.getWidth()-1;
		int y=perio(t.quadrantNumber())-0;;
		int h=39;

		if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
			pb.ForeColor=Color.black;
			pb.DrawWidth=2;
		}
		else {
			pb.ForeColor=DRColors.newColor(200,200,200);
			pb.DrawWidth=2;
		}
		boolean drawDeltas=  m_Model.isPerioDeltaMode();
		// Recession is drawn inside the perio box only when ubc is set and no perio location is
		// active. In that case the box grows by 34 pixels.
		if(m_Model.showRecession() && ubc && m_Model.getActivePerioLocation()==null) 
		{ 
			recession(t.quadrantNumber());
			int nh=34-9;
			h+=34;
			
			// In quadrants 3 and 4 the taller box is moved up by 33 pixels, so it grows toward the
			// crown instead of past the bottom edge.
			if(!(t.quadrantNumber()==3 || t.quadrantNumber()==4)) {} else {
				y=y-33;

			}			
			// The outline is drawn first at width 2 and the fill is drawn at width 1 one pixel
			// inside it, so the fill leaves the frame visible.
			pb.Line(2,y,w-1,y+h,NOPCOLOR,B);
			pb.DrawWidth=1;
			pb.Line(3,y+1,w-4,y+h-2,color,BF);
			pb.DrawMode=9;
			perio_paintText3(t.quadrantNumber(),pb,t.Perio(),3,y-1,w-3,h-1,drawDeltas);
		}
		else {
			// Lower quadrants move down one pixel so the frame sits on the same line as in the
			// upper jaw.
			if(t.quadrantNumber()==3 || t.quadrantNumber()==4) { y++;}
			pb.Line(2,y,w-1,y+h,NOPCOLOR,B);
			pb.DrawWidth=1;
			pb.Line(3,y+1,w-4,y+h-2,color,BF);
			int qn=t.quadrantNumber();
			perio_paintText2(qn,pb,t.Perio(),3,y,w-3,h-1,false,drawDeltas);
		}
		// A separate recession strip is drawn when ubc is off, when a perio location is active, or
		// when in perio edit mode.
		if(!ubc || m_Model.getActivePerioLocation()!=null || m_Model.PerioEditMode()) {
			// SHOW_ATTACHMENT is static, so the value set here is shared by every View and stays
			// in place after this call ends.
			if(m_Model.getActivePerioLocation()!=null ){
				SHOW_ATTACHMENT=false;
			}
			else{
				SHOW_ATTACHMENT=true;
			}
			y=recession(t.quadrantNumber());
			h=25;
			if((m_Model.showRecession() || m_Model.PerioEditMode()) && 
					(t.Perio().containsRecessionData() || m_Model.PerioEditMode())  ) {
				pb.Line(2,y,w-2,y+h,DRColors.newColor(240,240,240),BF);
				int ayo=0;
				if(SHOW_ATTACHMENT){
					// The attachment row sits 38 pixels below the recession row in quadrants 1 and
					// 2 and 38 pixels above it in quadrants 3 and 4.
					ayo=(t.quadrantNumber()==1 || t.quadrantNumber()==2)? 38:-38;  // for second row
					pb.Line(2,y+ayo, w-2 ,y+h+ayo,DRColors.newColor(240,240,240),BF);
				}
				if(m_Model.getActivePerioTootNo()==t.toothnumber()) {
					color=Color.black;
					pb.DrawWidth=2;
					pb.DrawStyle=8;
					pb.FillColor=Color.white;
					pb.ForeColor=Color.black;
					// The color is first set to black and then to white, so only white is used
					// from here on.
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
	 * Nothing is drawn when the tooth given as orig is missing. Both masks are cleared before
	 * drawing, so nothing from an earlier tooth is left in them.
	 */
	private void paintClickMask(ToothSiteType i,ToothSiteType orig){
		if(m_Model.getTooth(orig).isMissing()) {return;};
		m_DestiantionMask.Cls();
		m_DestinationRootMask.Cls();
		cMaskPaintCrown(ClipCrownType.PERM_MASK_CLICK,4,m_Model.getTooth(i),getToothBox(i));
		cMaskPaintRoot(ClipRootType.PERM_MASK_CLICK,ClipCrownSchematicType.ROOT_CLICK_MASK,4,m_Model.getTooth(i),m_Model.getTooth(orig));
	}
	
	/**
	 * These background colors are made on first use and then cached in static fields. The tooth
	 * argument has no effect on the result.
	 */
	private Color getBGcolorMarked(ToothSiteType i) {
		if(BGcolorMarked==null) {
			BGcolorMarked=LighterVersion(Color.yellow,120);
		}
		return BGcolorMarked;
	}
	private Color getBGcolorIlluminated(ToothSiteType i) {
		if(BGcolorIlluminated==null) {
			BGcolorIlluminated=new Color(192,192,192);
		}
		return BGcolorIlluminated;
	}
	/**
	 * The marked and illuminated color is the average of the two cached colors, one channel at a
	 * time. For example, a red of 255 and a red of 192 give 223.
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
	 * Background colors are chosen in this order. If the area is selected, it is marked and
	 * illuminated, marked, illuminated, or marquee. If it is not selected, it uses the plain
	 * background by tooth type.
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
		// Upper teeth are filled from the crown offset to the bottom of the box, and lower teeth
		// from the top of the box to 6 pixels above the root offset. Quadrant numbers outside 1 to
		// 4 leave y unset and draw nothing.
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
	 * The fore and fill colors are saved here and put back at the end, so later drawing on the box
	 * is not changed by this fill.
	 */
	private void ForcePaint_Background_Root(PictureBox box, Tooth t){
		int x=0;
		// This flag is always false, so only the first branch below runs.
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
			
		oldforecolor=box.ForeColor;
		oldfillcolor=box.FillColor;
		
		box.ForeColor=color;
		box.DrawWidth=1;
		box.FillColor=color;
		if(!mDrawInvolvedBackground) {
			if(t.isInUpperJaw()) {
				// In the upper jaw the root area is filled from y 44 down to the crown, and the
				// band above it is then reset to the plain background.
				box.Line(x,44,w,crown(t.quadrantNumber()),NOPCOLOR,BF);
				box.ForeColor=getBackgroundColor(i);
				box.FillColor=getBackgroundColor(i);
				box.Line(x,0,w,44,NOPCOLOR,BF);
			}
			else {
				// In the lower jaw the area between the crown and 44 pixels above the perio bottom
				// is filled. The last 44 pixels are then reset to the plain background.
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
	 * Each channel is clamped to 0 to 255 so Color does not throw. For example, a red of 250 plus
	 * 120 stays at 255.
	 */
	private static Color DarkerVersion(Color r,int pad) {
		return new Color((r.getRed()-pad)<0?0:(r.getRed()-pad),(r.getGreen()-pad)<0?0:(r.getGreen()-pad),(r.getBlue()-pad)<0?0:(r.getBlue()-pad));
	}
	private static Color LighterVersion(Color r,int pad) {
		return new Color((r.getRed()+pad)>255?255:(r.getRed()+pad),(r.getGreen()+pad)>255?255:(r.getGreen()+pad),(r.getBlue()+pad)>255?255:(r.getBlue()+pad));
	}
	private Color getBackgroundColor(ToothSiteType address){
		Color c1=DRColors.BackgroundGray;
		Color c2=DRColors.Background;
		return  (Tooth.isPremolar(address))?c1:c2;
	}
	
	/**
	 * The marquee color takes 50 off the blue of the tooth's background color. This is not
	 * clamped, so a base blue below 50 would make Color throw.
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
	
	
}
