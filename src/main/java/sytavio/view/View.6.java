package sytavio.view;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.GDB;
import sytavio.enums.ClipCrownSchematicType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.CrownKindType;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

/**
 * Renders the tooth chart for the Mouth model by composing clip images into each tooth's
 * PictureBox. The clip and mask buffers are static, so every View instance shares them and drawing
 * calls must not interleave.
 */
public class View implements VBGraphicConstants {

	private Mouth m_Model;
	private static PictureClip m_SchematicClips;
	private static PictureClip m_Raster;
	private static PictureClip m_ColoredMask;
	private static PictureClip m_Mask;


	public static class IconPos {
		public int m_X;
		public int m_Y;

		public int m_W;
		public int m_H;

		public IconPos() {

		}

		public IconPos(int x, int y, int w, int h) {
			m_X = x;
			m_Y = y;
			m_W = w;
			m_H = h;
		}

	}
	
	/**
	 * Paints a crown symbol in three passes through the shared m_Mask buffer. Each pass clears it
	 * first, so a leftover image from a previous pass never bleeds into the next. A null color
	 * paints nothing.
	 */
	private void pcrOpaqueSymbol(ClipCrownType symbol, Color color, Tooth t) {

		if (color == null) {
			return;
		}

		m_Mask.Cls();

		m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 7);

		// Blacks out the band from y 50 to 120 before the first pass, so only the upper part of
		// the symbol is stamped with mask opcode 5.
		m_Mask.Line(0, 50, 39, 120, Color.black, BF);

		cPaintImgCrown(m_Mask.image(), 5, t);
		m_Mask.Cls();


		m_Mask.PaintPicture(getCrownClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);

		// The colored fill is rebuilt in each pass because another painter may have recolored the
		// shared m_ColoredMask in between.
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
	 * Places a 40 pixel wide crown clip in the tooth box. Quadrants 1 and 4 draw left to right
	 * from the crown offset. Quadrants 2 and 3 start at the box's right edge and use a negative
	 * width. Any other quadrant number hits the assertion and still paints with x and w left at 0.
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

			// The mirrored clip grows leftward from x, so x must start at the right edge. For a 40
			// pixel box and an offset of 0, the clip covers 40 back to 0.
			x = getToothBox(address).getWidth();

			x = x + getXforCrown2(t);
			break;

		default:
			Debug.AssertFalseVoid();
		}


		getToothBox(t.toothnumber()).PaintPicture(clip, x, y, w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);

	}

	/**
	 * Loads the schematic sheet of 5 by 11 cells on first use and keeps it for every later call.
	 * The address parameter is not used here.
	 */
	private IPictureDisp getSchematicClip(ToothSiteType address, ClipCrownSchematicType clip) {

		if (m_SchematicClips == null) {
			m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}

		return m_SchematicClips.getSubImage(clip.intValue());

	}



	/**
	 * A pontic is painted from x 0 across the full box width, with no mirroring per quadrant.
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
	 * Draws 15 pixel connector bars on the sides that join a neighbour. Mesial sits at the right
	 * edge and distal at the left. The color follows the crown kind: temporary, then ceramic, then
	 * any other kind.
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


		// Primary teeth get a bar one pixel lower and one pixel shorter. Both kinds end at the
		// same y: offset + 33.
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

		if (t.connectMesial(false) == true) {
			getToothBox(n).Line(w - iConnectorWidth, y, w, y + h, color, BF);
		}

		if (t.connectDistal(false) == true) {
			getToothBox(n).Line(0, y, iConnectorWidth, y + h, color, BF);
		}

	}


	/**
	 * Paints the pontic symbol in two steps. First, the symbol is laid over black and stamped with
	 * opcode 5 as a mask. Then it is laid over white, tinted with the color, and stamped with
	 * opcode 2.
	 */
	private void pcrWhiteMaskWithSymbol_Pontic(ClipCrownSchematicType symbol, Color color, Tooth t) {

		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		if (m_SchematicClips == null) {
			m_SchematicClips = new PictureClip("g3000.gif", 5, 11);
		}

		// The index skips one whole row of the sheet. With 5 columns, symbol value 3 selects cell
		// 8.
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
	 * Builds a 15 pixel high surface diagram for width w, made of four triangles that meet at the
	 * centre. The top and bottom triangles, buccal and lingual, stop at y 7 and y 8, so they never
	 * share a row.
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

		// The click mask gives each surface its own flat color, so a pixel's color tells which
		// surface it lies on.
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

			// Each symbol matches at most one branch. A symbol that matches none leaves surface
			// null, and the final fill would then receive null.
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


			if (hollow == true) {
				pict.Polygon(surface, Color.black,false,2.0F);
			} else if (recurring == true) {
				Rectangle r = surface.getBounds();

				// Centres the icon on the triangle's bounding box. The 2 pixel shift assumes an
				// icon about 4 pixels across.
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
	 * Works like the pontic two step mask, but the symbol is drawn fresh at the tooth's width
	 * instead of being cut from the sheet. A null color skips all drawing.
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
	
	/**
	 * Centres a 40 pixel implant clip in the tooth box. It cancels the root x offset that
	 * cPaintImgRoot applies later. For a 60 pixel box and a root x of 5, xoff = -5 + 30 - 20 = 5.
	 */
	private void proWhiteMaskWithSymbolImplant(ClipRootType symbol, Color color, Tooth t) {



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
	 * Runs only the black mask pass and stamps no colored symbol. It leaves m_Mask cleared to
	 * white for the next caller.
	 */
	private void proWhiteMaskWithSymbol_FAST(ClipRootType symbol, Color color, Tooth t) {


		m_Mask.BackColor = Color.black;
		m_Mask.Cls();

		m_Mask.PaintPicture(getRootClip(t.toothnumber(), symbol), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3);

		cPaintImgRoot(m_Mask.image(), 5, t);
		m_Mask.BackColor = Color.white;
		m_Mask.Cls();

	}



	private void paintPonticConnectors(Tooth t) {




		int w;
		int h;
		int y;

		Color color;

		ToothSiteType n = t.toothnumber();

		// Invalidates the abutment on the left so it repaints its connector next to this pontic.
		ToothSiteType nl = Mouth.nextLeft(n);
		if (nl != null) {
			if (m_Model.getTooth(nl).isAbutment()) {
				m_Model.getTooth(nl).invalidateTooth();
			}
		}




		// Primary teeth get a bar one pixel lower and one pixel shorter. Both kinds end at the
		// same y: offset + 23.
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



		getToothBox(n).Line(0, y, w, y + h, color, BF);

	}

	/**
	 * Overlays the status icons on a tooth box. Missing teeth get none. When both PLUS and HYPER
	 * are set, they share one position, so the red icon drawn last is the one that stays visible.
	 */
	private void paintIcon2(ToothSiteType address, PictureBox dest, Tooth t) {

		IconPos ip = new IconPos();
		String sfurcation = "";

		if (t.isMissing()) {
			return;
		}

		if (t.getRetPins() > 0) {
			PaintRetPins(t.quadrantNumber(), t.toothnumber(), t.getRetPins(), dest);
		}

		if (t.isMesialDrift()) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.ARROW, dest);
			// A white filled arrow goes under the black outline, so the arrow stays readable on
			// any background.
			PaintColorSymbol2(getIconClip(ClipIconType.ARROW), ip, dest, Color.white);

			PaintColorSymbol(getIconClip(ClipIconType.HOLLOW_ARROW), ip, dest, Color.black);
		}

		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.PLUS)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.PLUS), ip, dest, DRColors.OtherIcon);
		}

		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.HYPER)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.PLUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.PLUS), ip, dest, DRColors.OtherIconRed);
		}

		if (m_Model.getTooth(address).hasSensitivity(SensitivityType.MINUS)) {
			ip = getIconPos(t.quadrantNumber(), ClipIconType.MINUS, dest);
			PaintColorSymbol(getIconClip(ClipIconType.MINUS), ip, dest, DRColors.OtherIcon);
		}



		if (t.hasRootFracture()) {

			// Fracture lines are drawn 2 pixels wide. The width is reset to 1 afterwards, so later
			// drawing on dest is not thickened.
			dest.DrawWidth = 2;
			dest.Line(0, getYoffsetRoot_Plain_PATCH(t.quadrantNumber()), dest.getWidth(), getYoffsetRoot_Bottom_PATCH(t.quadrantNumber()), Color.red, null);
			dest.DrawWidth = 1;

		}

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
}
