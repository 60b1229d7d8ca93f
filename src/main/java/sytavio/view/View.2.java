package sytavio.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipRootType;
import sytavio.enums.FillingType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.RootFillingType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

public class View implements  VBGraphicConstants {
	
	private Mouth m_Model;

	private static final ToothConstArray m_XBase;
	private static final ToothConstArray m_XBaseI;
	private static final ToothConstArray m_YBase;
	private static final int m_RootTopAT;
	private static final int m_RootTopAB;
	private static final int m_CrownTopAT;
	private static final int m_CrownTopAB;
	private static final int m_PrimCrownTopAT;
	private static final int m_PrimCrownTopAB;
	
	private static Color[] m_CariesColor;
	private static Color[] m_DefectColor;
	private static Color[] m_FillingColor = new Color[FillingType.size];


	private void paintCrown(Tooth t) {
		// With soft tissue shown, a symmetric icon replaces the normal crown. A 22-pixel white
		// square is centered horizontally. For example, a box 60 wide gives xw = 19. It gets a
		// black outline one pixel outside it, then an 8-pixel background square in its center.
		if (m_Model.showSoftTissue(t.toothnumber())) {
						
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
			// Fills the whole box with the background first, so nothing from the previous paint
			// shows through.
			getToothBox(t.toothnumber()).Line(0, 0, re.width, re.height, bgcolor, BF);
			Color color = Color.white;
			int y = crown(t.quadrantNumber());
			int xw = (re.width - 22) / 2;
			int yh = 11;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 22, y+yh + 22, color, BF);
			color = Color.black;
			getToothBox(t.toothnumber()).Line(xw - 1, y+yh - 1, xw + 22 + 1, y+yh + 22 + 1,
					color, B);
			// and a bg square in the center
			xw = (re.width - 8) / 2;
			// yh = 18 centers the 8-pixel square inside the 22-pixel one: 11 + (22 - 8) / 2 = 18.
			yh = 18;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 8, y+yh + 8, bgcolor, BF);
			// and the diagonals of the outer square in the bg color, then the outline of the center square
			int xOuter = (re.width - 22) / 2;
			int yOuter = 11;
			// Both diagonals of the outer square are drawn in the background color. The center
			// outline is drawn after them so it is not cut.
			getToothBox(t.toothnumber()).Line(xOuter, y+yOuter, xOuter + 22, y+yOuter + 22,
					bgcolor, NOPOBJECT);
			getToothBox(t.toothnumber()).Line(xOuter + 22, y+yOuter, xOuter, y+yOuter + 22,
					bgcolor, NOPOBJECT);
			color = Color.black;
			getToothBox(t.toothnumber()).Line(xw, y+yh, xw + 8, y+yh + 8,
					color, B);

		}
		else if (t.isPontic()) {
			paintPonticConnectors(t);
			Color color = paintCrown_getcolor(t, false);
			Color color2 = paintCrown_getcolor(t, true);
			pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_SOLID, color, t);
			pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType.PERM_OUTLINE, color2, t);

		}
		else if (t.isAbutmentAdhesive()) {
			paintAbutmentConnectors(t);
			ForcePaint_Tooth(t);
		}
		else if (t.isAbutment()) {
			paintAbutmentConnectors(t);
			ForcePaint_Tooth(t);
		}
		else if ( ! t.isCrownMissing() ||  t.isDenture() ) {
			ForcePaint_Tooth(t);
		}

	}


	
	/**
	 * Implants, root tips, erupting and impacted teeth draw only the base root shape. Treatment
	 * and lesion symbols are drawn only in the final branch.
	 */
	private void paintRoot(Tooth t) {
		if (t.isImplant()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
		}
		else if (t.isRootTip()) {
			cPaintRoot2(mToothBox(t.toothnumber()), t);
			if (t.isDenture()) {
				// Same overdenture abutment coloring as for a regular root. Root tips reach it
				// through this branch because they skip the general root drawing.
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


			ClipRootType rootclip = cPaintRoot2(mToothBox(t.toothnumber()), t);

			Color color;
			// post first, the fillings are painted over it.
			color = DRColors.postAndCore;
			if (t.hasPostAndCore()) {
				proTransparentSymbol3(ClipRootType.PERM_POST, rootclip, color, false, t);
			}

			// now fillings
			color = DRColors.rootcanalfilling;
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

			// Temporary fillings reuse the full-canal clip shapes but are drawn opaque, so they
			// hide a full root canal filling on the same root.
			color = DRColors.temporaryfilling;
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_BUCCAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_BUCCAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_LINGUAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_LINGUAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_MESIAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_MESIAL, color, t);
			if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY, AreaType.ROOT_DISTAL))	proOpaqueSymbol(ClipRootType.PERM_FILLING_FULL_DISTAL, color, t);

			// untreated root canal.
			color = DRColors.RedPink;
			// Pulpitis and necrosis marks are skipped on resected roots. The apical lesion marks
			// below apply the same rule.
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
				// Amalgam abutments take the amalgam filling color. Resin composite abutments take
				// the RESIN_COMPOSITE_INLAY filling color.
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
			// The color arrays are indexed by the enum's intValue(), so every value returned for a
			// root surface must be below the array's length. m_FillingColor has FillingType.size
			// entries. Each surface is painted in layers: filling, then caries, recurring caries,
			// then defect, with the last layer on top.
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
	 * Repaints a tooth only when it is flagged invalid; otherwise it just copies the cached tooth
	 * image to the screen. The steps run in a fixed order: backgrounds before content, then a
	 * snapshot, selection, fade, icon, flip, non-flipped graphics and perio, and the tooth is
	 * validated last.
	 */
	public void paintItem(final Graphics g2, final ToothSiteType idx) {

		// get refrence for tooth
		Tooth t = m_Model.getTooth(idx);			
		
		/**
		 *  redraw if dirty flag
		 */
		if (t.isToothInvalidated()) {
			
			ForcePaint_Background_Crown(mToothBox(idx), t);
			paintCrown(t);
			ForcePaint_Background_Root(mToothBox(idx), t);
			paintRoot(t);
			
			// keep a copy of the tooth with crown and root
			PictureBox tb = mToothBox(idx); 
			// Snapshot of crown and root taken before the selection is drawn. It must be a
			// separate image because the box image is painted over next.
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
			// Redraws the snapshot at 30% opacity over the selection, so the tooth stays visible
			// through the selection and marquee colors. Taking the snapshot after PaintSelection
			// would blend the selection into itself.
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
				// Q2 and Q3 teeth are mirrored only after everything above is drawn. Anything
				// painted after this line, such as text, is not mirrored.
				getToothBox(idx).flipGraphics();
			}
			// Called for every quadrant, after any flip, so its output keeps its normal
			// orientation.
			paintNonFlippedGraphics(idx, mToothBox(idx), t);
			
			//  paint perio 
			perio_paint2(t);
			
			// set validate tooth flag
			t.validateTooth();

		}
		
		// Runs on every call, whether or not the tooth was repainted.
		getToothBox(idx).updateScreenGraphics((Graphics2D)g2);
		
	}

	/**
	 * Returns the tooth box bounds. The graphics and root arguments are not used.
	 */
	public Rectangle getGrayItemRec(final Graphics g2, final ToothSiteType idx, final boolean root) {
		PictureBox box = mToothBox(idx);
		m_Model.getTooth(idx);
		Rectangle re = new Rectangle ( box.getRX(), box.getRY(), box.getWidth(), box.getHeight());
		return re;
	
	}

	/**
	 * Quadrants 1 and 2 use the upper offsets and all others use the lower offsets.
	 */
	private static int getYoffsetCrown_Abutment(int q) {
		return (q <= 2 ? m_CrownTopAT - 0 : m_CrownTopAB - 15);
	}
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
	 * Returns 45 for quadrants below 3 and 0 otherwise.
	 */
	private static int offsetFromEdge(int q) {
		if (q < 3) {
			return 45;
		}
		else {
			return 0;
		}
	}
	
	
	private static int getXforCrown2(final Tooth t) {
		if ( ! t.isPrimary()) {
			return m_XBase.get(t.toothnumber());
		}
		else {
			return m_XBaseI.get(t.toothnumber());
		}
	}

	/**
	 * For permanent teeth, the upper jaw adds the per-tooth offset and the lower jaw subtracts it,
	 * so both move away from the crown top line. Primary teeth use a fixed line per jaw.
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
	 * Any quadrant outside 1 to 4 falls through to Debug.AssertFalseInt().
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
	

}
