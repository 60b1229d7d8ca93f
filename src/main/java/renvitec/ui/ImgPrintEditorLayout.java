/*
 * Serializable settings for one item placed on a print editor page. They cover position, size,
 * scale, crop rectangle, colors, border, font, text box arrangement and a set of option flags. All
 * state lives in package-private fields with plain getters and setters. The setters store the
 * given arrays and objects by reference, and the getters return those same references. A caller
 * that changes a returned array or rectangle therefore changes this layout as well.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class ImgPrintEditorLayout implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * These are int codes whose meaning is decided by the code that reads them; this class only
	 * stores them.
	 */
	int m_ImageType,m_HeaderPos,m_FooterPos,m_ImageSubType;
	double m_X,m_Y,m_Width,m_Height,m_Scale,m_TextBoxAlpha,m_BorderWidth,m_BorderHeight,m_BorderRadius;
	int[] m_TextBoxPos, m_TextBoxContents;
	boolean[] m_TextBoxLineBreaks;
	String[] m_CustomTexts;
	/**
	 * Font, Color and Rectangle2D.Double are all Serializable, so they are written out along with
	 * the rest of the layout.
	 */
	Font m_Font;
	Rectangle2D.Double m_CropRec;
	Color m_Background,m_Foreground,m_BorderEdge,m_BorderFill;
	/**
	 * This is the only field given a default: nine entries, all false. setOptions can replace it
	 * with an array of any length, or with null.
	 */
	boolean[] m_Options = new boolean[9];
	
	/**
	 * Apart from m_Options, every array, the font, the crop rectangle and the colors start as
	 * null, and all numbers start at 0.
	 */
	public ImgPrintEditorLayout() {}

	public int getImageType() {
		return m_ImageType;
	}

	public void setImageType(int imageType) {
		m_ImageType = imageType;
	}
	
	public int getImageSubType() {
		return m_ImageSubType;
	}

	public void setImageSubType(int imageSubType) {
		m_ImageSubType = imageSubType;
	}

	public int getHeaderPos() {
		return m_HeaderPos;
	}

	public void setHeaderPos(int headerPos) {
		m_HeaderPos = headerPos;
	}

	public int getFooterPos() {
		return m_FooterPos;
	}

	public void setFooterPos(int footerPos) {
		m_FooterPos = footerPos;
	}

	public double getX()
	{
		return m_X;
	}
	
	public void setX(double x)
	{
		m_X = x;
	}
	
	public double getY()
	{
		return m_Y;
	}
	
	public void setY(double y)
	{
		m_Y = y;
	}
	
	public double getWidth() {
		return m_Width;
	}

	public void setWidth(double width) {
		m_Width = width;
	}

	public double getHeight() {
		return m_Height;
	}

	public void setHeight(double height) {
		m_Height = height;
	}

	public double getScale() {
		return m_Scale;
	}

	public void setScale(double scale) {
		m_Scale = scale;
	}

	public double getTextBoxAlpha() {
		return m_TextBoxAlpha;
	}

	public void setTextBoxAlpha(double textBoxAlpha) {
		m_TextBoxAlpha = textBoxAlpha;
	}

	public double getBorderWidth() {
		return m_BorderWidth;
	}

	public void setBorderWidth(double borderWidth) {
		m_BorderWidth = borderWidth;
	}

	public double getBorderHeight() {
		return m_BorderHeight;
	}

	public void setBorderHeight(double borderHeight) {
		m_BorderHeight = borderHeight;
	}

	public double getBorderRadius() {
		return m_BorderRadius;
	}

	public void setBorderRadius(double borderRadius) {
		m_BorderRadius = borderRadius;
	}

	public int[] getTextBoxPos() {
		return m_TextBoxPos;
	}

	public void setTextBoxPos(int[] textBoxPos) {
		m_TextBoxPos = textBoxPos;
	}

	public int[] getTextBoxContents() {
		return m_TextBoxContents;
	}

	public void setTextBoxContents(int[] textBoxContents) {
		m_TextBoxContents = textBoxContents;
	}
	
	public boolean[] getTextBoxLineBreaks() {
		return m_TextBoxLineBreaks;
	}

	public void setTextBoxLineBreaks(boolean[] textBoxLineBreaks) {
		m_TextBoxLineBreaks = textBoxLineBreaks;
	}
	
	public String[] getCustomTexts() {
		return m_CustomTexts;
	}

	public void setCustomTexts(String[] customTexts) {
		m_CustomTexts = customTexts;
	}

	public Font getFont() {
		return m_Font;
	}

	public void setFont(Font font) {
		m_Font = font;
	}

	/**
	 * The stored rectangle is returned as it is, so editing it in place moves the crop without any
	 * setter call.
	 */
	public Rectangle2D.Double getCropRec() {
		return m_CropRec;
	}

	public void setCropRec(Rectangle2D.Double cropRec) {
		m_CropRec = cropRec;
	}
	
	public Color getBackground() {
		return m_Background;
	}

	public void setBackground(Color background) {
		m_Background = background;
	}

	public Color getForeground() {
		return m_Foreground;
	}

	public void setForeground(Color foreground) {
		m_Foreground = foreground;
	}

	public Color getBorderEdge() {
		return m_BorderEdge;
	}

	public void setBorderEdge(Color borderEdge) {
		m_BorderEdge = borderEdge;
	}

	public Color getBorderFill() {
		return m_BorderFill;
	}

	public void setBorderFill(Color borderFill) {
		m_BorderFill = borderFill;
	}

	/**
	 * Replaces the default nine-entry array, so readers cannot rely on its length afterward.
	 */
	public void setOptions(boolean[] options) {
		m_Options = options;
	}
	
	public boolean[] getOptions() {
		return m_Options;
	}
}
