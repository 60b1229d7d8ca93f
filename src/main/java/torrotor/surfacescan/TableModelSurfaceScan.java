/*
 * Table model over the dialog's CImage list that maps header labels to logical columns. Each cell
 * yields date and time text, comment text, or one shared blank label for the preview column.
 * createColumns runs in the constructor and must precede getValueAt and isCellEditable, since both
 * index m_ColNumbers by view column. sortData orders rows by a combined date-time key only when
 * the sort column is 0. removeRow deletes the first row whose image ID matches.
 */
package torrotor.surfacescan;

import java.awt.Dimension;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import torrotor.res.ResImg3D;

import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class TableModelSurfaceScan extends RxTableModel
{
	/**
	 * Maps a view column to COL_Date, COL_Comment or COL_Image. A header matching none of the
	 * labels leaves 0, which getValueAt renders as empty text.
	 */
	private int[] m_ColNumbers;
	public final static int COL_Date     = 1;
	public final static int COL_Comment  = 2;
	public final static int COL_Image  = 3;
	private final static int CW_DATE      =  20;
	private final static int CW_COMMENT   =  60;
	private final static int CW_THUMBNAIL =  20;
	
	/**
	 * One label instance is returned for every preview cell. The dialog's renderer sets its icon
	 * per row while painting.
	 */
	private JLabel m_IconLabel;
	
	public TableModelSurfaceScan(String[] columnHeaders, LinkedList<CImage> imageList)
	{
		// Keeps the caller's list itself, so sorting or removing rows here also reorders or
		// shrinks the dialog's m_SurfaceScanList.
		m_listData = imageList;
		m_IconLabel = new ImageLabel();
		m_IconLabel.setPreferredSize(new Dimension(150,150));
		m_IconLabel.setMinimumSize(new Dimension(150,150));
		m_IconLabel.setMaximumSize(new Dimension(150,150));

		createColumns(columnHeaders);
	}
	
	private class ImageLabel extends JLabel
	{
		@Override
		public String toString()
		{
			return "";
		}
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null)
			return "";

		// Rows come from m_listData by position; a missing comment attribute or null string
		// becomes "".
		CImage cimage=(CImage) m_listData.get(nRow);
		ImageInfo ii = cimage.getImageInfo();
		String str = null;

		if (m_ColNumbers[nCol] == COL_Date)
			str = RxTimeTools.formatDate(ii.getImageDate()) + " " + RxTimeTools.formatTime(ii.getImageTime());
		else if (m_ColNumbers[nCol] == COL_Comment)
		{
			// attribute 2: comments
			ImageAttrib commentsAttrib = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
			if (commentsAttrib != null)
				str = commentsAttrib.getStringValue();
		}
		else if (m_ColNumbers[nCol] == COL_Image)
			return m_IconLabel;

		return ((str != null) ? str : "");
	}

	@Override
	protected void createColumns(String[] columnHeaders)
	{
		m_ColNumbers = new int[columnHeaders.length];

		ColumnData columns[] = new ColumnData[columnHeaders.length];

		// The widths are relative units: 20 for date, 60 for comments and 20 for preview, so
		// comments get three fifths.
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;

		for (int n = 0; n < columnHeaders.length; n++)
		{
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];
			if (columnHeaders[n].equals(ResImg3D.L_EXPOSURE_DATE))
			{
				m_ColNumbers[n] = COL_Date;
				nWidth = CW_DATE;
			}
			else if (columnHeaders[n].equals(ResImg3D.L_COMMENTS))
			{
				m_ColNumbers[n] = COL_Comment;
				nWidth = CW_COMMENT;
			}
			
			else if (columnHeaders[n].equals(ResImg.L_PREVIEW))
			{
				m_ColNumbers[n] = COL_Image;
				nWidth = CW_THUMBNAIL;
			}

			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}

		m_columns = columns;
	}

	// sort with the "date/time" col
	@Override
	public void sortData()
	{
		Comparator comparator = null;

		switch (m_nSortCol)
		{
		// Only sort column 0 has a comparator, so any other sort column leaves the order
		// unchanged.
		case 0:
			comparator = new Comparator()// create the comparator
			{
				public int compare(Object o1, Object o2)
				{
					ImageInfo i1 = ((CImage) o1).getImageInfo();
					ImageInfo i2 = ((CImage) o2).getImageInfo();

					// The date is scaled by 10^9 and the time added, so the date dominates. For
					// example, date 2 with time 5 gives 2000000005, which sorts after date 1 at
					// any time below 10^9.
					long dt1 = i1.getImageDate() * 1000000000L + i1.getImageTime();
					long dt2 = i2.getImageDate() * 1000000000L + i2.getImageTime();

					return m_bSortAsc ? Long.compare(dt1, dt2) : Long.compare(dt2, dt1);
				}
			};
			break;
		}

		// do the sort
		if (comparator != null)
		{
			Collections.sort(m_listData, comparator);
			fireTableDataChanged();
		}
	}

	// remove the current row, if exist
	@Override
	public boolean removeRow(Object ob)
	{
		boolean bRemoved = false;

		if (ob instanceof CImage && m_listData != null)
		{
			int nSize = m_listData.size();
			int nID = ((CImage) ob).getImageInfo().getImageID();
			// Removal stops at the first matching image ID, so a duplicate ID further down the
			// list stays.
			for (int n = 0; !bRemoved && n < nSize; n++)
			{
				ImageInfo ii = ((CImage) m_listData.get(n)).getImageInfo();
				if (ii.getImageID() == nID)
				{
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}

		return bRemoved;
	}

	// set the data and sort it
	@Override
	public void setData(AbstractList data)
	{
		super.setData(data);
		// New data is sorted straight away with the current sort column and direction.
		if (data != null)
			sortData();
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Only the comments column reports itself editable.
		if (m_ColNumbers[col]==COL_Comment)
			return true;
		else 
			return false;
	}
}
