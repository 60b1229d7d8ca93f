package sytavio.view;

import java.awt.Color;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.ClipIconType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements VBGraphicConstants {


	private Mouth m_Model;

	private static boolean SHOW_ATTACHMENT;

	private static final ToothConstArray m_XRootI;

	private static final ToothConstArray m_XRoot;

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

	public static int m_PerioMinY;
	public static int m_PerioMaxY;

	private boolean ubc = false;

//-----------------------------------------------------------------------------

	//internal use only
	public static class IconPos	{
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
	 * Returns the icon row for a quadrant. Quadrants 1 and 2 share a row, and so do 3 and 4. Any
	 * other quadrant trips a debug assert. NUMERIC uses fixed rows with no edge offset.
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
	 * Hit test for the perio band of a quadrant. In perio mode the band is 39 px tall and extends
	 * 21 px further toward the crown. The computed limits are stored in the static fields
	 * m_PerioMinY and m_PerioMaxY as a side effect. The bounds are exclusive.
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
	 * Builds the icon rectangle for a clip type. The height is always left at 0. Clip types not
	 * listed here get the position 0,0 with a width of 0.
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
		switch (q) {
			case 1: ;
			case 2: return m_CrownTopAT +40;

			case 3: ;
			case 4: return m_CrownTopAB +40;

			default: break;
		}
		return Debug.AssertFalseInt();
	}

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
	 * Returns the top Y of the root area. Implants, missing teeth and root tips use the plain root
	 * top. Permanent teeth that are erupting or impacted use their own tops. Primary teeth are
	 * offset by 15 px, or by 5 px when erupting in the lower jaw. An unknown quadrant returns 0.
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
	 * Primary teeth take their X from m_XRootI, unless they are implants, have a missing root or
	 * are root tips. All other teeth take their X from m_XRoot.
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

	private static int RootTop(boolean upperJaw) {
		return  upperJaw ? getYoffsetRoot_Plain(1):getYoffsetRoot_Plain(3);
	}

	private static int RootBottom(boolean upperJaw) {
		if (upperJaw) return getYoffsetRoot_Bottom(1);
		else return getYoffsetRoot_Bottom(3);
	}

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

	private void drawPerioMark(PictureBox p, int x, int y, Color c) {
		p.Line(x-2, y, x+2, y, c, NOPOBJECT);
	}

	/**
	 * Swaps the values of two perio locations in v, indexed by their intValue.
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
	 * Draws one perio measurement kind at the eight positions in xy, indexed by location intValue.
	 * The row of values is reordered first so that it matches the orientation of the quadrant.
	 */
	private void paintPerioTexts(int q, PictureBox p, Perio m, int[][] xy, PerioKindType kind, Color c, boolean recession, boolean delta)
	{
		int ayo = 0;
		int[] v;
		v = new int[8];
		for(PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
			int l = loc.intValue();

			if (delta) {
				if (kind == PerioKindType.POCKET_DEPTH || kind == PerioKindType.RECESSION )
					v [l] = m.getDelta( kind, loc);
			}
			else {
				// Attachment loss is pocket depth plus recession, and it is taken only when both
				// are positive. Otherwise it is 0, and the second loop draws nothing for a value
				// of 0.
				if (kind == PerioKindType.ATTACHEMENT_LOSS)	{
					if (!ubc || m_Model.getActivePerioLocation() != null) {
						// This shifts the attachment row 38 px down in the upper jaw and 38 px up
						// in the lower jaw. ayo keeps the last value set, and it applies to every
						// site of this call.
						ayo = (q==1 || q==2) ? 38 : -38;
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

		// For quadrants 2 and 3 the distal and mesial values trade places, so the same screen slot
		// shows the matching side when the drawing is mirrored left to right. The loop above fills
		// v by location index before any swap.
		if (q==(1+1) || q==(2+1) )	{
			swap(v, PerioLocType.PERIO_DB, PerioLocType.PERIO_MB);
			swap(v, PerioLocType.PERIO_D , PerioLocType.PERIO_M);
			swap(v, PerioLocType.PERIO_DL, PerioLocType.PERIO_ML);
		}
		// For quadrants 3 and 4 the buccal and lingual rows trade places, so the outer row stays
		// on the same side of the jaw. Quadrant 3 gets both swaps.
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
					// Quadrants 2 and 3 mirror the box horizontally. For example, with a picture
					// width of 60 and a table x of 10, the box is centred at 60 - 10 - 1 = 49.
					if (q==(1+1) || q==(2+1)) {
						bx = pw - bx - 1;
					}
					// In the lower jaw the highlight box moves away from the text row by 13 px for
					// recession and by 18 px otherwise. Buccal sites move down and lingual sites
					// move up.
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
					p.Line(bx - 4, by-5, bx+3, by-5, Color.black, NOPOBJECT);
					p.Line(bx - 4, by+5, bx+3, by+5, Color.black, NOPOBJECT);
					p.Line(bx - 4, by-5, bx-4, by+5, Color.black, NOPOBJECT);
					p.Line(bx + 3, by-5, bx+3, by+5,Color.black, NOPOBJECT);
				}
			}
			
			// In delta mode, negative changes are red, positive changes are green, and zero is not
			// drawn at all.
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
				if (vl > 0)
				{
					// When a colour is given, the site gets a short tick mark instead of a number.
					// Bleeding, suppuration and plaque use this path.
					if (c != null) {
						drawPerioMark(p, xy[li][0], xy[li][1], c);
					}
					else {
						Color color = Color.black;
						// Values above 4 are drawn red, except recession, which always stays
						// black.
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
	 * Eight sites per table: three on the outer row, two in the middle row and three on the inner
	 * row. The right-hand column uses w - 3 without adding x.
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
			if (ag > 0) {
				String ms = ""+ag;
				int offs =3;
				// The attached-gingiva number sits 1 px above the centre in the upper jaw and 3 px
				// below it in the lower jaw.
				if ( q< 3) offs =-1;
				paintPerioText(p, x + w/2 - 1, y + h/2 + offs, ms, Color.black );
			}
		}
	}


	/**
	 * In delta mode, recession and pocket depth are drawn together. Otherwise Recession chooses
	 * between the recession table and the table holding pocket depth and the markers.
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
			
			
				if (SHOW_ATTACHMENT){
					// ATTACHED  VALUE
					paintPerioTexts( q, p, m, rxy, PerioKindType.ATTACHEMENT_LOSS, null, true, drawDeltas);
				}
				
				// ATTACHED Gingiva VALUE
				int ag = m.getAttachedGingiva();
				if (ag > 0) {
					String ms = ""+ag;
					// The gingiva value is placed 19 px toward the crown side of the centre.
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

				// Plaque is drawn at the four middle sites only. The corner slots are set to 0,0.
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
					// Mobility 1 to 3 is shown as that many "I" characters, and 4 or more is shown
					// as "0".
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
					IconPos ip = new IconPos();
					ip.m_X = x + w/2/2 - 2;
					// Sub- and supragingival markers go below the box in the upper jaw and 5 px
					// above it in the lower jaw.
					ip.m_Y = q < 3 ? y + h : y - 5;
					ip.m_W = 5;
					ip.m_H = 5;
					PaintColorSymbol(getIconClip(ClipIconType.GINGIVAL), ip, p, Color.black);
				}
	
				// FillColor is set before the supra marker because that marker is painted with
				// p.FillColor.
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
}
