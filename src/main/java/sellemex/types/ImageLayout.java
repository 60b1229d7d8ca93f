/*
 * Keeps a grid arrangement as one cell count per row (ROW_LAYOUT) or per column (COLUMN_LAYOUT),
 * and grows or shrinks it one cell at a time. fromTemplate builds the starting counts from the x/y
 * positions of a template's images that have status 1. The add methods then either append a new
 * row or column holding one cell, or add a cell to the first smallest entry. removeCell takes a
 * cell away and drops a row or column once it is empty. Growth and shrinkage replace the array, so
 * callers should re-read getLayout or use the returned array after each change.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * @(#) ImageLayout.java
 */

public class ImageLayout {
	/**
	 * In addRowCell and addColumnCell, any type other than ROW_LAYOUT takes the column branch; in
	 * addCell, only COLUMN_LAYOUT raises the limit.
	 */
	public static final int ROW_LAYOUT = 1;
	public static final int COLUMN_LAYOUT = 2;
	
	/**
	 * Entry n holds the number of cells in row or column n.
	 */
	private int[] m_Layout = null;
	private int m_LayoutType = 0;

	
	public ImageLayout(int[] layout, int type) {
		m_Layout = layout;
		m_LayoutType = type;
	}
	
	public int[] getLayout() {
		return m_Layout;
	}

	public int getLayoutType() {
		
		return m_LayoutType;
	}



	/*
	 * If row layout: Assumption is that the array is filled from left to right only so it is
	 * easy to track how many images are in each row but the number of rows is not known
	 */
	public int[] addRowCell(int maxRow) {
		// Row layout: rows are added until maxRow exist, then cells fill the shortest row; e.g.
		// {2,1,1} with maxRow 3 becomes {2,2,1}, since the first of equal minima wins.
		if (m_LayoutType == ImageLayout.ROW_LAYOUT) {
			if (m_Layout.length < maxRow)
				growByOne();
			else
				incrementSmallest();
		}
		else { // columnLayout
			// Column layout: columns are topped up to maxRow cells before a new one starts; {2,2}
			// with maxRow 2 has minimum 2, so it grows to {2,2,1}. An empty array yields the
			// minimum 100, so it also grows.
			boolean getIndex = false;
			int min = getSmallestRowOrCol(getIndex);
			if (min < maxRow) {
				incrementSmallest();
			}
			else
				growByOne();
		}
		
		return m_Layout;
	}

	/**
	 * Same decision as addRowCell, with maxCol as the limit.
	 */
	public int[] addColumnCell(int maxCol) {
		if (m_LayoutType == ImageLayout.ROW_LAYOUT) {
			if (m_Layout.length < maxCol)
				growByOne();
			else
				incrementSmallest();
		}
		else { // columnLayout
			boolean getIndex = false;
			int min = getSmallestRowOrCol(getIndex);
			if (min < maxCol) {
				incrementSmallest();
			}
			else
				growByOne();
		}
		
		return m_Layout;
	}

	public int[] addCell() {
		// Fixed limit of three rows, or six columns in column layout, before new cells go to the
		// smallest existing entry.
		int max = 3;
		if (m_LayoutType == ImageLayout.COLUMN_LAYOUT)
			max = 3*2;
		if (m_Layout.length < max)
			growByOne();
		else
			incrementSmallest();
		
		return m_Layout;
	}

	public void removeCell(int rowOrColumn) {
		// Indexes past the end are ignored, and a count already at zero is left unchanged.
		if (rowOrColumn >= m_Layout.length)
			return; // Error
		if (m_Layout[rowOrColumn] > 0) {
			--m_Layout[rowOrColumn];
			if (m_Layout[rowOrColumn] == 0) { // Move the emptied cell to the end
				// Bubbles the zero to the end one swap at a time, keeping the others in order:
				// {2,0,3} becomes {2,3,0}, which removeEmpty then trims to {2,3}.
				for (int n=rowOrColumn; n<m_Layout.length-1; ++n) {
					int tmp = m_Layout[n];
					m_Layout[n] = m_Layout[n+1];
					m_Layout[n+1] = tmp;
				}
				removeEmpty();
			}
		}	
	}
	
	/*
	 * Skip trailing zeros
	 */
	private void removeEmpty() {
		int newSize = m_Layout.length;
		// Stops at index 1, so the first entry is kept even when it is zero.
		for (int n=m_Layout.length-1; n>0; --n) {
			if (m_Layout[n] != 0)
				break;
			--newSize;
		}
		if (newSize < m_Layout.length) { // Create new, smaller array and copy values there
			int[] layout = new int[newSize];
			for (int n=0; n<layout.length; ++n) {
				layout[n] = m_Layout[n];
			}
			m_Layout = layout;
		}
	}
	
	/*
	 * Copy values into an array one larger and put one cell into the new slot
	 */
	private void growByOne() {
		int[] layout = new int[m_Layout.length + 1];
		for (int n=0; n<m_Layout.length; ++n) {
			layout[n] = m_Layout[n];
		}
		layout[m_Layout.length] = 1;
		m_Layout = layout;
	}
	
	private void incrementSmallest() {
		boolean getIndex = true;
		int minIdx = getSmallestRowOrCol(getIndex);
		m_Layout[minIdx] += 1;
	}
	
	private int getSmallestRowOrCol(boolean getIndex) {
		// Starts at 100, so entries of 100 or more are never chosen; on an empty array it returns
		// 100 as the value or -1 as the index. The strict comparison picks the first of equal
		// minima.
		int minVal = 100;
		int minIdx = -1;
		for (int n=0; n<m_Layout.length; ++n) {
			if (m_Layout[n] < minVal) {
				minVal = m_Layout[n];
				minIdx = n;
			}
		}
		if (getIndex)
			return minIdx;
		return minVal;
	}
	
	
	
	// Create a tight array that only includes as few rows or columns as possible (remove empty)
	public static ImageLayout fromTemplate(CTemplate ctemplate) {

		// First pass: the largest x and y among images with status 1, each raised to at least 1,
		// set the number of rows (maxY) or columns (maxX).
		int type = ctemplate.getTemplate().getLayoutType();
		int[] layout = null;
		int maxX = 0;
		int maxY = 0;
		LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages(); 
		for (CTemplateImage ctimage : ctemplateImages) {
			TemplateImage timage = ctimage.getTemplateImage();
			if (timage.getStatus() != 1)
				continue;
			int x = timage.getX();
			int y = timage.getY();
			if (x > maxX)
				maxX = x;
			if (y > maxY)
				maxY = y;
		}
		if (maxX < 1)
			maxX = 1;
		if (maxY < 1)
			maxY = 1;
		if (type == ImageLayout.ROW_LAYOUT)
			layout = new int[maxY];
		else
			layout = new int[maxX];
		// Every row or column starts with one cell, so positions without images still take a slot.
		for (int n=0; n<layout.length; ++n)  {
			layout[n] = 1;
		}
			
		for (CTemplateImage ctimage : ctemplateImages) {
			TemplateImage timage = ctimage.getTemplateImage();
			if (timage.getStatus() != 1)
				continue;
			int x = timage.getX();
			int y = timage.getY();
			int dim, val;
			// Row layout counts columns per row, so a row's entry becomes the largest x found in
			// it; images at (1,1) and (3,4) give {1,1,1,3}.
			if (type == ImageLayout.ROW_LAYOUT) {
				dim = y-1;
				val = x;
			}
			else { // column layout
				dim = x-1;
				val = y;
			}
			// Coordinates are 1-based, and a 0 on the indexing axis would give index -1, so such
			// images are reported and skipped.
			if (dim < 0) {
				System.out.println("ImageLayout fromTemplate(), invalid input: x or y is 0");
				continue;
			}
			if (val > layout[dim])
				layout[dim] = val;
		}
		return new ImageLayout(layout, type);
	}

	/**
	 * Builds a row-layout template with two images and runs fromTemplate on it; the result is not
	 * kept.
	 */
	public static void main(String[] args) {
		Template temp = new Template();
		temp.setLayoutType(1);
		LinkedList<CTemplateImage> ctemplateImages = new LinkedList<CTemplateImage>();
		TemplateImage ti = new TemplateImage();
		ti.setImageType(3);
		ti.setX(1);
		ti.setY(1);
		CTemplateImage cti = new CTemplateImage(ti);
		ctemplateImages.add(cti);
		ti = new TemplateImage();
		ti.setImageType(3);
		ti.setX(3);
		ti.setY(4);
		cti = new CTemplateImage(ti);
		ctemplateImages.add(cti);
		
		CTemplate ctemplate = new CTemplate(temp, ctemplateImages);
		ImageLayout.fromTemplate(ctemplate);
	}

}
