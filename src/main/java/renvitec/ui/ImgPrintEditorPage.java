/*
 * Serializable description of one print editor page. It holds a name, the list of item layouts,
 * header and footer flags and heights, the page size, margins and orientation, and a page number.
 * The public fields and the getter and setter pairs reach the same state, so either can be used.
 */
package renvitec.ui;

import java.io.Serializable;
import java.util.LinkedList;

public class ImgPrintEditorPage implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String m_Name;
	/**
	 * Holds the ImgPrintEditorLayout items placed on this page; it stays null until it is
	 * assigned.
	 */
	public LinkedList<ImgPrintEditorLayout> m_Layout;
	public boolean m_ShowHeader,m_ShowFooter,m_DICOMMode;
	/**
	 * No unit is fixed here; this class only stores whatever the caller provides.
	 */
	public double m_PageWidth,m_PageHeight,m_FooterHeight,m_HeaderHeight,m_TopMargin,m_BottomMargin,m_LeftMargin,m_RightMargin;
	/**
	 * These are int codes interpreted by the code that uses the page.
	 */
	public int m_Orientation,m_PageSize,m_PageNumber;
	
	/**
	 * A new page has a null name and layout list, false flags and zero sizes, margins and numbers.
	 */
	public ImgPrintEditorPage() {}
	
	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	/**
	 * Returns the live list, so adding or removing items changes this page directly.
	 */
	public LinkedList<ImgPrintEditorLayout> getLayout() {
		return m_Layout;
	}

	public void setLayout(LinkedList<ImgPrintEditorLayout> layout) {
		m_Layout = layout;
	}

	public boolean getShowHeader() {
		return m_ShowHeader;
	}

	public void setShowHeader(boolean showHeader) {
		m_ShowHeader = showHeader;
	}

	public boolean getShowFooter() {
		return m_ShowFooter;
	}

	public void setShowFooter(boolean showFooter) {
		m_ShowFooter = showFooter;
	}
	
	public boolean getDICOMMode() {
		return m_DICOMMode;
	}

	public void setDICOMMode(boolean DICOMMode) {
		m_DICOMMode = DICOMMode;
	}
	
	public double getPageWidth()
	{
		return m_PageWidth;
	}
	
	public void setPageWidth(double pageWidth)
	{
		m_PageWidth = pageWidth;
	}
	
	public double getPageHeight()
	{
		return m_PageHeight;
	}
	
	public void setPageHeight(double pageHeight)
	{
		m_PageHeight = pageHeight;
	}
	
	public double getFooterHeight()
	{
		return m_FooterHeight;
	}
	
	public void setFooterHeight(double footerHeight)
	{
		m_FooterHeight = footerHeight;
	}
	
	public double getHeaderHeight()
	{
		return m_HeaderHeight;
	}
	
	public void setHeaderHeight(double headerHeight)
	{
		m_HeaderHeight = headerHeight;
	}
	
	public double getTopMargin()
	{
		return m_TopMargin;
	}
	
	public void setTopMargin(double topMargin)
	{
		m_TopMargin = topMargin;
	}
	
	public double getBottomMargin()
	{
		return m_BottomMargin;
	}
	
	public void setBottomMargin(double bottomMargin)
	{
		m_BottomMargin = bottomMargin;
	}
	
	public double getLeftMargin()
	{
		return m_LeftMargin;
	}
	
	public void setLeftMargin(double leftMargin)
	{
		m_LeftMargin = leftMargin;
	}
	
	public double getRightMargin()
	{
		return m_RightMargin;
	}
	
	public void setRightMargin(double rightMargin)
	{
		m_RightMargin = rightMargin;
	}
	
	public int getOrientation() {
		return m_Orientation;
	}

	public void setOrientation(int orientation) {
		m_Orientation = orientation;
	}
	
	public int getPageSize() {
		return m_PageSize;
	}

	public void setPageSize(int pageSize) {
		m_PageSize = pageSize;
	}

	public int getPageNumber() {
		return m_PageNumber;
	}

	public void setPageNumber(int pageNumber) {
		m_PageNumber = pageNumber;
	}
	
}
