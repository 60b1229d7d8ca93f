package sytavio.view;
import java.awt.Color;

import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.PictureBox;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.auxs.Debug;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AreaType;
import sytavio.enums.ClipCrownType;
import sytavio.enums.ClipIconType;
import sytavio.enums.ClipRootType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.ui.DRColors;

//------------------------------------------------------------
public class View implements VBGraphicConstants {
//------------------------------------------------------------
private Mouth          m_Model;


// -----------
//  GRAPHICS
// -----------
public static PictureClip m_CrownClips;
public static PictureClip m_RootClips;
public static PictureClip m_PrimaryCrownClips;
public static PictureClip m_PrimaryRootClips;
private static PictureClip m_IconClips;

// -----------
// temporary variables
// -----------
private static PictureClip m_ColoredMask;
private static PictureClip m_Mask;

private final static ToothConstArray m_ToothToClipRow;

private final static ToothConstArray m_ToothToClipRowIncedious;

private final static ToothConstArray m_ToothToClipRowRoot;

public static class IconPos {
 public int m_X;
 public int m_Y;
 public int m_W;
 public int m_H;

 public IconPos() {}
 public IconPos(int x, int y, int w, int h)
 { m_X = x;
   m_Y = y;
   m_W = w;
   m_H = h;
 }
} 
 
/**
 * Picks a design clip (clpD) and a mask clip (clpM) for the root, paints mask then design, and
 * returns the mask type. The first matching state wins: implant, then root tip, erupting,
 * impacted, and only then resection by jaw.
 */
private ClipRootType cPaintRoot2(PictureBox dest, Tooth t)
{  Debug.AssertFalseVoid();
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
        // Teeth 14 and 24 are tested first, so for them a lone lingual or lone buccal resection
        // never reaches the general rules below.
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
    // Primary teeth use a 40 pixel clip width, permanent teeth 50.
    int y = getYoffsetRoot2(t), w;
    if (t.isPrimary()) w = 40; else w = 50;
    int x = getXforRoot2(t);
    if (t.isImplant())
    {  w = getToothBox(t.toothnumber()).getWidth();
       x = w/2 - 20;
       proOpaqueSymbol2(clpM,DRColors.darkGreen,t,x,0);
    }
    else
    {
      // The mask goes first so the design is drawn over it; the null checks cover the unmatched
      // resection combinations above.
      if (clpM != null) dest.PaintPicture(getRootClip(t.toothnumber(), clpM) ,x ,y ,w , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 6);
      if (clpD != null) dest.PaintPicture(getRootClip(t.toothnumber(), clpD) ,x ,y ,w , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
    }
  return clpM;
}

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
 // Six horizontal lines 11 pixels apart. Upper teeth count up from base+68, so idx 5 lands at
 // base+13; lower teeth count down from the base, so idx 5 lands at base+55.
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
 // Leaves the box in the dotted style for later drawing.
 getToothBox(t.toothnumber()).DrawStyle = 8;
}

private void paintSquares2(IPictureDisp clip, int maskopcode, Tooth t) {
  XadjW xaw = new XadjW();
  int y;
  if (t.isInUpperJaw()) {  y = getYoffsetCrown_PlainQ12();
  }
  else {   y = getYoffsetCrown_PlainQ34();
  }
  // The adj that getKeyNumbers sets is replaced in every quadrant below, so it only supplies xaw.x
  // here.
  xaw.w = 47;
  getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw);
  switch (t.quadrantNumber()){
    case 1:   xaw.adj = -12;               y += 10; break;
    // Quadrants 2 and 3 pass a negative width of -48 on to PaintPicture.
    case 2:   xaw.adj = 12;                xaw.w = -48; y += 10; break;
    // With w = -48 this gives adj = 24 - 4 = 20; in quadrant 4 with w = 47 it gives adj = -23 + 3
    // = -20.
    case 3:   xaw.w = -48;                 xaw.adj = -(xaw.w/2) - 4; y += 6; break;
    case 4:   xaw.adj = -(xaw.w/2) + 3;    y += 6; break;
    default: Debug.AssertFalseVoid(); break;
  }
  getToothBox(t.toothnumber()).PaintPicture(clip, xaw.x + xaw.adj, y, xaw.w, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, maskopcode);
}

private void paintSquares(IPictureDisp clip, int maskopcode, Tooth t) {
  XadjW xaw = new XadjW();
  int y;
  if (t.isInUpperJaw()) {  y = getYoffsetCrown_PlainQ12();
  }
  else {   y = getYoffsetCrown_PlainQ34();
  }
  xaw.w = 40;
  getKeyNumbers(t.quadrantNumber(), t.toothnumber(), xaw);
  // Both jaws use the same -12 shift; only the vertical offset differs, 10 for upper and 6 for
  // lower.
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

private static class XadjW {
  private int x;
  private int adj;
  private int w;
}

/**
 * Sets r.x to half the box width and r.adj from the quadrant. Quadrants 3 and 4 read r.w, so the
 * caller must set w first. For example, width 60 and w = -48 in quadrant 3 give x = 30 and adj =
 * 54.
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
 * m_Mask and m_ColoredMask are static scratch images shared by every View, so these painters must
 * not run at the same time.
 */
private void PaintColorSymbol2(IPictureDisp clip, IconPos ip, PictureBox dest, Color c){
  m_Mask.BackColor = Color.white;
  m_Mask.Cls();
  m_Mask.PaintPicture(clip, 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  7);
  dest.PaintPicture(clip, ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  16, Integer.MAX_VALUE,  6);
}

private void PaintColorSymbol(IPictureDisp clip, IconPos ip, PictureBox dest, Color color){
  m_Mask.Cls();
  // The clip is copied into the scratch mask, combined with a solid fill of the requested colour,
  // and the result is then drawn onto dest.
  m_Mask.PaintPicture(clip, 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE);
  m_ColoredMask.BackColor = color;
  m_ColoredMask.Cls();
  m_Mask.PaintPicture(m_ColoredMask.image(), 0, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  5);
  dest.PaintPicture(m_Mask.image(), ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  16, Integer.MAX_VALUE,  2);
}

/**
 * Clip sheets are loaded on first use and kept statically for all instances. The sub-image index
 * is row * cols + clip, e.g. row 2, 16 columns, clip 5 gives 37. Primary teeth use their own sheet
 * and row table.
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
 * The schematic strip spans the full tooth box width, starting at x 0, at the quadrant's bottom
 * root offset.
 */
private IconPos getRootSchematicsCoords(Tooth t)
{ ToothSiteType n = t.toothnumber();
  IconPos ip = new IconPos();
  ip.m_Y = getYoffsetRoot_Bottom(t.quadrantNumber());
  ip.m_W = getToothBox(n).getWidth();
  ip.m_X = 0;
 return ip;
}

private void cPaintRootSchematics(Tooth t)
{
  ToothSiteType n = t.toothnumber();
  IPictureDisp box = getToothBox(n);
  int w = box.getWidth();
  int by = getYoffsetRoot_Bottom(t.quadrantNumber());
  // The highlight band is drawn first and extends past the 14 pixel box (by-6 to by+16 below, by-2
  // to by+20 above), so the box painted next sits on top of it.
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
  // White fill, then black border, then the two diagonals. The fill must come first or it would
  // cover the border and the cross.
  box.Line(0,by,  w-1,by+14, Color.white, BF);
  box.Line(0,by,  w-1,by+14,Color.black, B);
  box.Line(0,by,  w-1,by+14, Color.black, NOPOBJECT);
  box.Line(0,by+14,  w-1,by, Color.black, NOPOBJECT);
 }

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
  // Same box as the schematic but filled with the caller's colour and drawn without the cross.
  box.Line(0,by,  w-1,by+14, c, BF);
  box.Line(0,by,  w-1,by+14,Color.black, B);
}

/**
 * Permanent roots use a separate row table from permanent crowns; primary roots share the primary
 * crown row table.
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
 * One-row sheet, so the icon index is the clip value itself.
 */
private IPictureDisp getIconClip(ClipIconType clip)
{ if (m_IconClips==null)
    { m_IconClips = new PictureClip("g3001.gif", 1, 13); }
  return m_IconClips.getSubImage(clip.intValue());
}

private void cPaintImgCrown(IPictureDisp clip, int maskopcode, Tooth t)
{ IconPos ip = new IconPos();
  ip.m_Y = getYoffsetCrown(t);
  ip.m_W = 48; 
  ip.m_X = getXforCrown2(t);
  // May change the x and width set above according to resections.
  CalcXandWcoordsFromResection(t, ip);
  getToothBox(t.toothnumber()).PaintPicture(clip, ip.m_X, ip.m_Y,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  Integer.MAX_VALUE, Integer.MAX_VALUE,  maskopcode);
}

private void PaintRetPins(int q, ToothSiteType address, int retPins, PictureBox dest){
  // For any box x1 is 0 (or -1 for an odd width), so the pins start about 5 pixels from the left
  // edge.
  int w = dest.getWidth();
  int c = (w / 2);
  int x1 = c - (w /2);
  int x2 = c + (w /2);
  int y;
  switch (q) {
    case 1:
    // Upper pins sit above the crown offset; lower pins sit above the root offset.
    case 2: y = getYoffsetCrown_PlainQ12() - 4; break;
    case 3:
    case 4: y = getYoffsetRoot_PlainQ34() - 4; break;
    default: y = Debug.AssertFalseInt(); break;
  }
  // With retPins 0 the loop does not run, so w / retPins is never evaluated. For example, w 50 and
  // 3 pins give x = 5, 21 and 37.
  for (int idx = 1; idx <= retPins; idx++) {
    int x =  x1 + 5 + (w / retPins) * (idx-1);
    dest.Line(x, y, x, y+3, DRColors.darkGreen, null);
  }
}

private void pcrTransparentSymbol(ClipCrownType symbol, Color color, boolean transparent, Tooth t){
  // The transparent path tints the crown clip through the shared scratch mask; otherwise the
  // symbol is painted opaque.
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


//------------------------------------------------------------
} //end of class
//------------------------------------------------------------
