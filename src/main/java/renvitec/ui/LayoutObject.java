/*
 * Holds one item placed on a print page: either a decoded image or, when built without one, a
 * text-only box. Each item carries its position and size, text-box settings, colours, border and
 * snapping flags. The constructor takes its start values from the ImgPrintEditor held in m_PE
 * (margins, header height, DICOM mode) and, when an image is given, from the image's calibration
 * scale and pixel size. getSaveObject and setFromSaveObject copy the state into and out of an
 * ImgPrintEditorLayout, and both must keep the same order of options. equals and clone work field
 * by field using the three array helpers. checkPosition keeps the item partly on the page, then
 * snaps its edges to page, margin, header, footer and other items.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class LayoutObject 
{
    /**
     * Two null arrays count as equal and a single null counts as unequal; otherwise the lengths
     * must match and then the elements must match in order. For example, {1,2} against {1,3} fails
     * at index 1. equals uses this for the text-box positions and contents.
     */
    public boolean intArrayEquals(int[] a1, int [] a2)
    {
        if ((a1 == null) && (a2 != null))
            return false;
        if ((a1 != null) && (a2  == null))
            return false;
        if ((a1 == null) && (a2 == null))
            return true;
        if (a1.length != a2.length)
            return false;
        for (int i = 0; i < a1.length; i++)
        {
            if (a1[i] != a2[i])
                return false;
        }
        return true;
    }

    /**
     * Uses the same null and length rules as intArrayEquals, applied to boolean elements; equals
     * uses it for the text-box line breaks.
     */
    public boolean booleanArrayEquals(boolean[] a1, boolean [] a2)
    {
        if ((a1 == null) && (a2 != null))
            return false;
        if ((a1 != null) && (a2  == null))
            return false;
        if ((a1 == null) && (a2 == null))
            return true;
        if (a1.length != a2.length)
            return false;
        for (int i = 0; i < a1.length; i++)
        {
            if (a1[i] != a2[i])
                return false;
        }
        return true;
    }

   /**
    * Compares element by element with null awareness, after the same null and length rules as the
    * other helpers. equals uses it for the custom texts, so {null, "kV"} equals a separate {null,
    * "kV"} array.
    */
   public boolean objectArrayEquals(Object[] a1, Object [] a2)
    {
        if ((a1 == null) && (a2 != null))
            return false;
        if ((a1 != null) && (a2  == null))
            return false;
        if ((a1 == null) && (a2 == null))
            return true;
        if (a1.length != a2.length)
            return false;
        for (int i = 0; i < a1.length; i++)
        {
            // Skipping the block when both elements are null makes matching nulls count as equal.
            if ((a1[i] != null) || (a2[i] != null))
            {
                if ((a1[i] == null) && (a2[i] != null))
                    return false;
                // A null in a2 against a non-null in a1 falls to equals(null), which yields false
                // under the equals contract.
                if ((a1[i] != null) && (!a1[i].equals(a2[i])))
                    return false;
            }
        }
        return true;
    }


    /**
     * The image, fonts and colours are compared by reference, so two Font instances that are equal
     * but distinct make the objects unequal. Corner points, crop rectangle and custom texts are
     * compared by value. m_PE, m_ScreenImage, m_PaintedImage and m_DisplayFont are never compared,
     * so these do not affect equality.
     */
    @Override
    public boolean equals(Object o)
    {
        if ((o == null) || (!(o instanceof LayoutObject)))
            return false;
        LayoutObject lo = (LayoutObject) o;
        if (lo.m_Image != m_Image)
            return false;
        if (lo.m_X != m_X)
            return false;
        if (lo.m_Y != m_Y)
            return false;
        if (lo.m_Width != m_Width)
            return false;
        if (lo.m_Height != m_Height)
            return false;
        if (lo.m_Scale != m_Scale)
            return false;
        // Each corner point goes through the same null-aware check: both null passes, one null
        // fails, otherwise Point.equals decides.
        if ((m_TopLeft != null) || (lo.m_TopLeft != null))
        {
            if ((m_TopLeft == null) && (lo.m_TopLeft != null))
                return false;
            if ((m_TopLeft != null) && (!m_TopLeft.equals(lo.m_TopLeft)))
                return false;
        }
        if ((m_TopRight != null) || (lo.m_TopRight != null))
        {
            if ((m_TopRight == null) && (lo.m_TopRight != null))
                return false;
            if ((m_TopRight != null) && (!m_TopRight.equals(lo.m_TopRight)))
                return false;
        }
        if ((m_BottomLeft != null) || (lo.m_BottomLeft != null))
        {
            if ((m_BottomLeft == null) && (lo.m_BottomLeft != null))
                return false;
            if ((m_BottomLeft != null) && (!m_BottomLeft.equals(lo.m_BottomLeft)))
                return false;
        }
        if ((m_BottomRight != null) || (lo.m_BottomRight != null))
        {
            if ((m_BottomRight == null) && (lo.m_BottomRight != null))
                return false;
            if ((m_BottomRight != null) && (!m_BottomRight.equals(lo.m_BottomRight)))
                return false;
        }
        if (lo.m_CurResizeDir != m_CurResizeDir)
            return false;
        if (lo.m_PixelSize_mm != m_PixelSize_mm)
            return false;
        if (lo.m_SnapToEdges != m_SnapToEdges)
            return false;
        if (lo.m_SnapToObjects != m_SnapToObjects)
            return false;
        if (lo.m_ScaleWithBox != m_ScaleWithBox)
            return false;
        if (!intArrayEquals(m_TextBoxPos,lo.m_TextBoxPos))
            return false;
        if (lo.m_NotCalibrated != m_NotCalibrated)
            return false;
        if (!intArrayEquals(m_TextBoxContents, lo.m_TextBoxContents))
            return false;
        if (!booleanArrayEquals(m_TextBoxLineBreaks, lo.m_TextBoxLineBreaks))
            return false;
        if (!objectArrayEquals(m_CustomTexts, lo.m_CustomTexts))
            return false;
        if (lo.m_Font != m_Font)
            return false;
        if (lo.m_Background != m_Background)
            return false;
        if (lo.m_Foreground != m_Foreground)
            return false;
        if (lo.m_TextBoxAlpha != m_TextBoxAlpha)
            return false;
        if (lo.m_CropMode != m_CropMode)
            return false;
        if (lo.m_ExistingCrop != m_ExistingCrop)
            return false;
        // The crop rectangle is compared by value with the same null rule as the corner points.
        if ((m_CropRec != null) || (lo.m_CropRec != null))
        {
            if ((m_CropRec == null) && (lo.m_CropRec != null))
                return false;
            if ((m_CropRec != null) && (!m_CropRec.equals(lo.m_CropRec)))
                return false;
        }
        if (lo.m_ShowMeasurements != m_ShowMeasurements)
            return false;
        if (lo.m_ShowAnnotations != m_ShowAnnotations)
            return false;
        if (lo.m_BorderWidth != m_BorderWidth)
            return false;
        if (lo.m_BorderHeight != m_BorderHeight)
            return false;
        if (lo.m_BorderRadius != m_BorderRadius)
            return false;
        if (lo.m_BorderEdge != m_BorderEdge)
            return false;
        if (lo.m_BorderFill != m_BorderFill)
            return false;
        if (lo.m_ShowTextBox != m_ShowTextBox)
            return false;
        if (lo.m_Visible != m_Visible)
            return false;
        if (lo.m_Editable != m_Editable)
            return false;
        if (lo.m_PureTextBox != m_PureTextBox)
            return false;
        if (lo.m_ImageType != m_ImageType)
            return false;
        if (lo.m_ImageSubType != m_ImageSubType)
            return false;
        if (lo.m_HeaderPos != m_HeaderPos)
            return false;
        if (lo.m_FooterPos != m_FooterPos)
            return false;
        return true;
    }

    /**
     * The copy is built through the constructor with a null image, and every field is then
     * overwritten. The constructor still reads margins, the header height and the font from m_PE
     * and the settings, so m_PE must not be null. Points, arrays and the crop rectangle get fresh
     * copies, so changing the clone's geometry or text setup leaves this object unchanged. The
     * image, fonts, colours and cached screen images stay shared.
     */
    @Override
    public Object clone()
    {
        // A null image sends the constructor down the text-only branch; all defaults it sets are
        // replaced below.
        LayoutObject lo = new LayoutObject(null, m_PE);
        lo.m_Image = m_Image;
        lo.m_X = m_X;
        lo.m_Y = m_Y;
        lo.m_Width = m_Width;
        lo.m_Height = m_Height;
        lo.m_Scale = m_Scale;
        if (m_TopLeft != null)
            lo.m_TopLeft = (Point) m_TopLeft.clone();
        if (m_TopRight != null)
            lo.m_TopRight = (Point) m_TopRight.clone();
        if (m_BottomLeft != null)
            lo.m_BottomLeft = (Point) m_BottomLeft.clone();
        if (m_BottomRight != null)
            lo.m_BottomRight = (Point) m_BottomRight.clone();
        lo.m_CurResizeDir = m_CurResizeDir;
        lo.m_PixelSize_mm = m_PixelSize_mm;
        lo.m_SnapToEdges = m_SnapToEdges;
        lo.m_SnapToObjects = m_SnapToObjects;
        lo.m_ScaleWithBox = m_ScaleWithBox;
        if (m_TextBoxPos != null)
            lo.m_TextBoxPos = m_TextBoxPos.clone();
        lo.m_NotCalibrated = m_NotCalibrated;
        if (m_TextBoxContents != null)
            lo.m_TextBoxContents = m_TextBoxContents.clone();
        if (m_TextBoxLineBreaks != null)
            lo.m_TextBoxLineBreaks = m_TextBoxLineBreaks.clone();
        // The array copy is shallow, so the String elements are shared; they are immutable, so the
        // copies stay independent.
        if (m_CustomTexts != null)
            lo.m_CustomTexts = m_CustomTexts.clone();
        lo.m_Font = m_Font;
        lo.m_Background = m_Background;
        lo.m_Foreground = m_Foreground;
        lo.m_TextBoxAlpha = m_TextBoxAlpha;
        lo.m_CropMode = m_CropMode;
        lo.m_ExistingCrop = m_ExistingCrop;
        // A new Rectangle2D.Double is built from the four values so the clone owns its crop
        // rectangle.
        if (m_CropRec != null)
            lo.m_CropRec = new Rectangle2D.Double(m_CropRec.getX(), m_CropRec.getY(), m_CropRec.getWidth(), m_CropRec.getHeight());
        lo.m_ScreenImage = m_ScreenImage;
        lo.m_PaintedImage = m_PaintedImage;
        lo.m_ShowMeasurements = m_ShowMeasurements;
        lo.m_ShowAnnotations = m_ShowAnnotations;
        lo.m_BorderWidth = m_BorderWidth;
        lo.m_BorderHeight = m_BorderHeight;
        lo.m_BorderRadius = m_BorderRadius;
        lo.m_BorderEdge = m_BorderEdge;
        lo.m_BorderFill = m_BorderFill;
        lo.m_ShowTextBox = m_ShowTextBox;
        lo.m_Visible = m_Visible;
        lo.m_Editable = m_Editable;
        lo.m_PureTextBox = m_PureTextBox;
        lo.m_DisplayFont = m_DisplayFont;
        lo.m_ImageType = m_ImageType;
        lo.m_ImageSubType = m_ImageSubType;
        lo.m_HeaderPos = m_HeaderPos;
        lo.m_FooterPos = m_FooterPos;
        return lo;
    }

    /**
     * The editor that supplies page size, margins, header and footer sizes and DICOM mode. The
     * constructor and checkPosition read it, so it must not be null.
     */
    ImgPrintEditor   m_PE;
    

    /**
     * The new item starts at the left margin, just below the header band. For an image, width and
     * height are pixel size times pixel count times scale. For example, a calibration scale of 0.1
     * with 800×600 pixels gives 80×60.
     */
    public LayoutObject(CDecodedImage cdimage, ImgPrintEditor pe)
    {
        m_PE = pe;

        m_Image = cdimage;
        // The scale must be set before the image branch, because width and height are multiplied
        // by it.
        m_Scale = 1.;
        m_X = m_PE.m_LeftMargin;
        // m_Y starts below the top margin plus the header height, so a new item does not cover the
        // header.
        m_Y = m_PE.m_TopMargin + m_PE.m_HeaderHeight;
        if (cdimage != null) {
            // The calibration flag and the pixel size both come from the CImage behind the decoded
            // image.
            m_NotCalibrated = !cdimage.getCImage().isCalibrated();
            m_PixelSize_mm = cdimage.getCImage().getCalibScale();
            m_Width = m_PixelSize_mm * m_Image.getWidth() * m_Scale;
            m_Height = m_PixelSize_mm * m_Image.getHeight() * m_Scale;

            m_ImageType = cdimage.getImageType();
            m_ImageSubType = cdimage.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
            // A negative snapshot type is stored as 0; getSaveObject applies the same rule.
            if (m_ImageSubType < 0) m_ImageSubType = 0;
        }

        m_Font = RomexisLookAndFeel.getFont();
        // The font size comes from RxSettings with a default of 12, and any value below 1 falls
        // back to 12, so deriveFont never gets a size of zero or less.
        int fontSize = RxSettings.getGN(203, 12);
        if (fontSize< 1)
            fontSize = 12;
        m_Font = m_Font.deriveFont(Font.BOLD, fontSize);

        // Both image branches set up the same eight text-box entries and custom texts. DICOM mode
        // differs only in the entry positions, an opaque alpha and no background colour.
        if (cdimage != null)
        {
            if (pe.m_DICOMMode)
            {
                // The contents, line-break and custom-text arrays are all sized to eight, so index
                // i lines up across them; custom-text slots 0 and 7 stay null.
                m_TextBoxContents = new int[]{1, 3, 4, 5, 6, 0, 7, 8};
                m_TextBoxLineBreaks = new boolean[]{false, false, false, false, false, false, false, false};
                m_CustomTexts = new String[m_TextBoxContents.length];
                m_CustomTexts[1] = "kV";
                m_CustomTexts[2] = "mA";
                m_CustomTexts[3] = "s";
                m_CustomTexts[4] = "mGy\u00d7cm\u00B2";
                m_CustomTexts[5] = "Scale:";
                m_CustomTexts[6] = "%";
                // These positions are the only difference from the non-DICOM setup, together with
                // the alpha of 1.0 and the null background.
                m_TextBoxPos = new int[]{11, 11, 11, 11, 11, 5, 5, 1};
                m_TextBoxAlpha = 1.0;
                m_Background = null;
                m_Foreground = Color.WHITE;
            } else {
                m_TextBoxContents = new int[]{1, 3, 4, 5, 6, 0, 7, 8};
                m_TextBoxLineBreaks = new boolean[]{false, false, false, false, false, false, false, false};
                m_CustomTexts = new String[m_TextBoxContents.length];
                m_CustomTexts[1] = "kV";
                m_CustomTexts[2] = "mA";
                m_CustomTexts[3] = "s";
                m_CustomTexts[4] = "mGy\u00d7cm\u00B2";
                m_CustomTexts[5] = "Scale:";
                m_CustomTexts[6] = "%";
                m_TextBoxPos = new int[]{10, 10, 10, 10, 10, 4, 4, 2};
                // Text boxes over images get an alpha of 0.5 on a black background outside DICOM
                // mode.
                m_TextBoxAlpha = 0.5;
                m_Background = Color.BLACK;
                m_Foreground = Color.WHITE;
            }
        } else {
            // A text-only item gets a single entry, with all three arrays of length one.
            m_TextBoxContents = new int[]{0};
            m_TextBoxLineBreaks = new boolean[]{false};
            m_CustomTexts = new String[m_TextBoxContents.length];
            m_TextBoxPos = new int[]{10};
            m_TextBoxAlpha = 1.0;
            // In DICOM mode the text is white with no background; otherwise it is black on white.
            if (pe.m_DICOMMode)
            {
                m_Background = null;
                m_Foreground = Color.WHITE;
            } else {
                m_Background = Color.WHITE;
                m_Foreground = Color.BLACK;
            }
        }
    }

    /**
     * Copies the layout state into a new ImgPrintEditorLayout. The corner points, resize
     * direction, crop mode, calibration flag, pixel size and cached images are not included.
     * Arrays, the crop rectangle and the font are passed as they are.
     */
    public ImgPrintEditorLayout getSaveObject()
    {
        ImgPrintEditorLayout el = new ImgPrintEditorLayout();
        el.setBackground(m_Background);
        el.setBorderEdge(m_BorderEdge);
        el.setBorderFill(m_BorderFill);
        el.setBorderHeight(m_BorderHeight);
        el.setBorderRadius(m_BorderRadius);
        el.setBorderWidth(m_BorderWidth);
        el.setCropRec(m_CropRec);
        el.setCustomTexts(m_CustomTexts);
        el.setFont(m_Font);
        el.setForeground(m_Foreground);
        el.setHeight(m_Height);
        // When an image is attached, its type and snapshot subtype are read from the image itself,
        // so the saved values follow the image rather than the stored fields.
        if (m_Image != null) {
            el.setImageType(m_Image.getImageType());
            int itype = m_Image.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
            if (itype < 0) itype = 0;
            el.setImageSubType(itype);
        } else {
            el.setImageType(m_ImageType);
            el.setImageSubType(m_ImageSubType);
        }
        el.setScale(m_Scale);
        el.setTextBoxAlpha(m_TextBoxAlpha);
        el.setTextBoxContents(m_TextBoxContents);
        el.setTextBoxLineBreaks(m_TextBoxLineBreaks);
        el.setTextBoxPos(m_TextBoxPos);
        el.setWidth(m_Width);
        el.setX(m_X);
        el.setY(m_Y);
        el.setHeaderPos(m_HeaderPos);
        el.setFooterPos(m_FooterPos);
        // The options array uses indexes 0 to 8 in this order, and index 8 holds the inverse of
        // m_ScaleWithBox. setFromSaveObject reads the flags back by the same indexes, so any
        // reordering must be made in both places.
        el.setOptions(new boolean[]{m_SnapToEdges,
            m_SnapToObjects,
            m_ShowMeasurements,
            m_ShowAnnotations,
            m_ShowTextBox,
            m_Visible,
            m_Editable,
            m_PureTextBox,
            !m_ScaleWithBox});
        return el;
    }

    /**
     * Restores the fields from a saved layout. It does not touch m_Image, m_PixelSize_mm or
     * m_NotCalibrated, which come only from the constructor. getOptions must not return null.
     */
    public void setFromSaveObject(ImgPrintEditorLayout el)
    {
        m_Background = el.getBackground();
        m_BorderEdge = el.getBorderEdge();
        m_BorderFill = el.getBorderFill();
        m_BorderHeight = el.getBorderHeight();
        m_BorderRadius = el.getBorderRadius();
        m_BorderWidth = el.getBorderWidth();
        m_CropRec = el.getCropRec();
        m_CustomTexts = el.getCustomTexts();
        m_Font = el.getFont();
        m_Foreground = el.getForeground();
        m_Height = el.getHeight();
        m_ImageType = el.getImageType();
        m_ImageSubType = el.getImageSubType();
        m_Scale = el.getScale();
        m_TextBoxAlpha = el.getTextBoxAlpha();
        m_TextBoxContents = el.getTextBoxContents();
        m_TextBoxLineBreaks = el.getTextBoxLineBreaks();
        m_TextBoxPos = el.getTextBoxPos();
        m_Width = el.getWidth();
        m_X = el.getX();
        m_Y = el.getY();
        // Each flag is read only when the array is long enough, so a shorter array leaves the
        // remaining flags at their current values. For example, five entries set the first five
        // flags and leave m_Visible, m_Editable, m_PureTextBox and m_ScaleWithBox unchanged.
        if (el.getOptions().length > 0)
        {
            m_SnapToEdges = el.getOptions()[0];
        }
        if (el.getOptions().length > 1)
        {
            m_SnapToObjects = el.getOptions()[1];
        }
        if (el.getOptions().length > 2)
        {
            m_ShowMeasurements = el.getOptions()[2];
        }
        if (el.getOptions().length > 3)
        {
            m_ShowAnnotations = el.getOptions()[3];
        }
        if (el.getOptions().length > 4)
        {
            m_ShowTextBox = el.getOptions()[4];
        }
        if (el.getOptions().length > 5)
        {
            m_Visible = el.getOptions()[5];
        }
        if (el.getOptions().length > 6)
        {
            m_Editable = el.getOptions()[6];
        }
        if (el.getOptions().length > 7)
        {
            m_PureTextBox = el.getOptions()[7];
        }
        if (el.getOptions().length > 8)
        {
            // Index 8 is stored inverted by getSaveObject, so it is inverted again here.
            m_ScaleWithBox = !el.getOptions()[8];
        }
        m_FooterPos = el.getFooterPos();
        m_HeaderPos = el.getHeaderPos();
    }


    /**
     * m_Image is null for a text-only item.
     */
    CDecodedImage   m_Image;
    /**
     * m_X and m_Y are the item's top-left corner, in the same units as the editor's page width,
     * margins and header height.
     */
    double          m_X;
    double          m_Y;
    double          m_Width;
    double          m_Height;
    double          m_Scale;
    Point           m_TopLeft;
    Point           m_TopRight;
    Point           m_BottomLeft;
    Point           m_BottomRight;
    int             m_CurResizeDir;
    /**
     * Set from the image's calibration scale; the constructor multiplies it by the pixel counts to
     * get m_Width and m_Height.
     */
    double          m_PixelSize_mm;
    boolean         m_SnapToEdges = true;
    boolean         m_SnapToObjects = true;
    boolean         m_ScaleWithBox = true;
    /**
     * m_TextBoxPos, m_TextBoxContents, m_TextBoxLineBreaks and m_CustomTexts are parallel arrays
     * that the constructor sizes alike.
     */
    int[]           m_TextBoxPos;
    boolean         m_NotCalibrated = false;
    int[]           m_TextBoxContents;
    boolean[]       m_TextBoxLineBreaks;
    String[]        m_CustomTexts;
    Font            m_Font;
    Color           m_Background;
    Color           m_Foreground;
    double          m_TextBoxAlpha;
    boolean         m_CropMode;
    boolean         m_ExistingCrop;
    Rectangle2D.Double  m_CropRec;
    /**
     * Neither equals nor the save object include these two images; clone shares them.
     */
    Image           m_ScreenImage;
    Image           m_PaintedImage;
    boolean         m_ShowMeasurements = true;
    boolean         m_ShowAnnotations = true;
    /**
     * checkPosition treats the border as extending outward by m_BorderWidth on the left and right
     * and by m_BorderHeight on the top and bottom.
     */
    double          m_BorderWidth;
    double          m_BorderHeight;
    double          m_BorderRadius;
    Color           m_BorderEdge = Color.GRAY;
    Color           m_BorderFill = Color.BLACK;
    boolean         m_ShowTextBox = true;
    boolean         m_Visible = true;
    boolean         m_Editable = true;
    boolean         m_PureTextBox = false;
    Font            m_DisplayFont;
    int             m_ImageType;
    int             m_HeaderPos;
    int             m_FooterPos;
    int             m_ImageSubType;

    /**
     * First clamps the item so at least 10 units stay on the page. For example, with width 50 and
     * m_X -60, m_X+w-10 is -20, so m_X becomes -40 and 10 units stay visible. Snapping then
     * follows.
     */
    public void checkPosition(LinkedList<LayoutObject> layout)
    {
        double  w = m_Width;
        double  h = m_Height;

        if (m_X + w - 10 < 0)
            m_X = -w + 10;
        if (m_Y + h - 10 < 0)
            m_Y = -h + 10;
        if (m_X + 10 > m_PE.m_PageWidth)
            m_X = m_PE.m_PageWidth - 10;
        if (m_Y + 10 > m_PE.m_PageHeight)
            m_Y = m_PE.m_PageHeight - 10;

        // An edge within 2 units of a target is moved onto it. Later checks see the updated
        // coordinates, so a later snap in the same pass can override an earlier one.
        double  THRESH = 2.;

        // second pass snaps the outer edge of the border instead of the object itself
        for (int pass = 0; pass < 2; pass++)
        {
            // Pass 1 widens the rectangle by the border on every side and moves m_X and m_Y to the
            // outer corner. This is undone at the end of the pass. Without a border, the method
            // returns after pass 0.
            if (pass == 1)
            {
                if ((m_BorderWidth == 0.0f) && (m_BorderHeight == 0.0f))
                    return;
                m_X -= m_BorderWidth;
                m_Y -= m_BorderHeight;
                w += (2 * m_BorderWidth);
                h += (2 * m_BorderHeight);
            }
            // With both snaps off, pass 1 must undo the widening before continuing, or m_X and m_Y
            // would stay shifted by the border.
            if ((!m_SnapToEdges) && (!m_SnapToObjects))
            {
                if (pass == 1)
                {
                    m_X += m_BorderWidth;
                    m_Y += m_BorderHeight;
                    w -= (2 * m_BorderWidth);
                    h -= (2 * m_BorderHeight);
                }
                continue;
            }
            if (m_SnapToEdges)
            {
                if ((m_X >= -THRESH) && (m_X <= THRESH))
                    m_X = 0;
                if ((m_Y >= -THRESH) && (m_Y <= THRESH))
                    m_Y = 0;
                if ((m_Y >= -THRESH) && (m_Y <= THRESH))
                    m_Y = 0;
                // The right edge snaps to the page edge. For example, with page width 210, w 100
                // and m_X 111, the right edge is at 211, within 2, so m_X becomes 110.
                if ((m_X + w >= m_PE.m_PageWidth  - THRESH) && (m_X + w <= m_PE.m_PageWidth  + THRESH))
                    m_X = m_PE.m_PageWidth  - w;
                if ((m_Y + h >= m_PE.m_PageHeight - THRESH) && (m_Y + h <= m_PE.m_PageHeight + THRESH))
                    m_Y = m_PE.m_PageHeight - h;

                // Each edge snaps to its matching margin line; the right and bottom checks use
                // m_X+w and m_Y+h.
                if ((m_X >= m_PE.m_LeftMargin - THRESH) && (m_X <= m_PE.m_LeftMargin + THRESH))
                    m_X = m_PE.m_LeftMargin;
                if ((m_Y >= m_PE.m_TopMargin - THRESH) && (m_Y <= m_PE.m_TopMargin + THRESH))
                    m_Y = m_PE.m_TopMargin;
                if ((m_X + w >= m_PE.m_PageWidth - m_PE.m_RightMargin - THRESH) && (m_X + w <= m_PE.m_PageWidth - m_PE.m_RightMargin + THRESH))
                    m_X = m_PE.m_PageWidth - m_PE.m_RightMargin - w;
                if ((m_Y + h >= m_PE.m_PageHeight - m_PE.m_BottomMargin - THRESH) && (m_Y + h <= m_PE.m_PageHeight - m_PE.m_BottomMargin + THRESH))
                    m_Y = m_PE.m_PageHeight - m_PE.m_BottomMargin - h;
                // When a header is shown with non-zero height, both the top and bottom edges can
                // snap to the line below it.
                if (m_PE.m_ShowHeader && (m_PE.m_HeaderHeight > 0))
                {
                    if ((m_Y >= m_PE.m_TopMargin + m_PE.m_HeaderHeight - THRESH) && (m_Y <= m_PE.m_TopMargin + m_PE.m_HeaderHeight + THRESH))
                        m_Y = m_PE.m_TopMargin + m_PE.m_HeaderHeight;
                    if ((m_Y + h >= m_PE.m_TopMargin + m_PE.m_HeaderHeight - THRESH) && (m_Y + h <= m_PE.m_TopMargin + m_PE.m_HeaderHeight + THRESH))
                        m_Y = m_PE.m_TopMargin + m_PE.m_HeaderHeight - h;
                }
                // The footer line works the same way, measured up from the bottom margin.
                if (m_PE.m_ShowFooter && (m_PE.m_FooterHeight > 0))
                {
                    if ((m_Y >= m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight - THRESH) && (m_Y <= m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight + THRESH))
                        m_Y = m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight;
                    if ((m_Y + h >= m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight - THRESH) && (m_Y + h <= m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight + THRESH))
                        m_Y = m_PE.m_PageHeight - m_PE.m_BottomMargin - m_PE.m_FooterHeight - h;                    
                }
            }
            // Hidden items, non-editable items and this item are skipped, so they never act as
            // snap targets.
            if (m_SnapToObjects)
            {
                for (Iterator<LayoutObject> lit = layout.iterator(); lit.hasNext();)
                {
                    LayoutObject otherObject = lit.next();
                    if (!otherObject.m_Visible)
                        continue;
                    if (!otherObject.m_Editable)
                        continue;
                    if (otherObject == this)
                        continue;
                    double  otherW = otherObject.m_Width;
                    double  otherH = otherObject.m_Height;

                    // Inner pass 0 uses the other item's own rectangle and pass 1 its
                    // border-widened one. The other item's m_X and m_Y are shifted for that pass
                    // and restored at its end; the break on no border happens before any shift.
                    for (int opass = 0; opass < 2; opass++)
                    {
                        if (opass == 1)
                        {
                            if ((otherObject.m_BorderWidth == 0.0f) && (otherObject.m_BorderHeight == 0.0f))
                                break;
                            otherObject.m_X -= otherObject.m_BorderWidth;
                            otherObject.m_Y -= otherObject.m_BorderHeight;
                            otherW += (2 * otherObject.m_BorderWidth);
                            otherH += (2 * otherObject.m_BorderHeight);
                        }
                        // The left and top edges snap to the other item's left/top or right/bottom
                        // edge, which aligns them or butts them together.
                        if ((m_X >= otherObject.m_X - THRESH) && (m_X <= otherObject.m_X + THRESH))
                            m_X = otherObject.m_X;
                        if ((m_X >= otherObject.m_X + otherW - THRESH) && (m_X <= otherObject.m_X + otherW + THRESH))
                            m_X = otherObject.m_X + otherW;
                        if ((m_Y >= otherObject.m_Y - THRESH) && (m_Y <= otherObject.m_Y + THRESH))
                            m_Y = otherObject.m_Y;
                        if ((m_Y >= otherObject.m_Y + otherH - THRESH) && (m_Y <= otherObject.m_Y + otherH + THRESH))
                            m_Y = otherObject.m_Y + otherH;
                        // The right and bottom edges are moved by changing m_X and m_Y by the
                        // width or height, so the size never changes.
                        if ((m_X + w >= otherObject.m_X - THRESH) && (m_X + w <= otherObject.m_X + THRESH))
                            m_X = otherObject.m_X - w;
                        if ((m_X + w >= otherObject.m_X + otherW - THRESH) && (m_X + w <= otherObject.m_X + otherW + THRESH))
                            m_X = otherObject.m_X + otherW - w;
                        if ((m_Y + h >= otherObject.m_Y - THRESH) && (m_Y + h <= otherObject.m_Y + THRESH))
                            m_Y = otherObject.m_Y - h;
                        if ((m_Y + h >= otherObject.m_Y + otherH - THRESH) && (m_Y + h <= otherObject.m_Y + otherH + THRESH))
                            m_Y = otherObject.m_Y + otherH - h;
                        if (opass == 1)
                        {
                            otherObject.m_X += otherObject.m_BorderWidth;
                            otherObject.m_Y += otherObject.m_BorderHeight;
                            otherW -= (2 * otherObject.m_BorderWidth);
                            otherH -= (2 * otherObject.m_BorderHeight);
                        }
                    }
                }
            }
            // Undoes this item's own border shift, so m_X and m_Y again refer to the item's corner
            // rather than the border's.
            if (pass == 1)
            {
                m_X += m_BorderWidth;
                m_Y += m_BorderHeight;
                w -= (2 * m_BorderWidth);
                h -= (2 * m_BorderHeight);
            }
        }
    }
}
