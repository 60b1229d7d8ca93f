/*
 * Presents a list of decoded images as table rows whose columns are chosen by the header strings
 * passed in. createColumns maps each header, by its localized label or by a fixed English name, to
 * an internal column code and a width, and stores the codes in m_ColNumbers. getValueAt and the
 * comparator use m_ColNumbers to turn a visible column index into a kind of data. The list,
 * columns, sort column and sort direction live in RxTableModel fields. setData and sortData
 * reorder the list in place with CImageComparator, and removeRow drops rows by image ID.
 */
package belsatec.ui;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ToothMask;

import solmetra.types.CPatient;

//////////////////
// Table Model for Image List
//////////////////
public class TableModelImages extends RxTableModel 
{
	/**
	 * Internal column codes stored in m_ColNumbers; they do not depend on the order of the visible
	 * columns.
	 */
	private static final int COL_Thumbnail = 1;
	private static final int COL_Exposure_Date = 2;
	private static final int COL_Updated_Date = 3;
	private static final int COL_Comment = 4;
	private static final int COL_Tooth_Sites = 5;
	private static final int COL_Evaluation = 6;
	private static final int COL_Diagnosis = 7;
	private static final int COL_Attachment_Type = 8;
	private static final int COL_Attachment_Format = 9;
	private static final int COL_Attachment_By = 10;
	
	/**
	 * Widths passed to ColumnData for each column kind; the By column reuses CW_THUMBNAIL.
	 */
	private static final int CW_THUMBNAIL = 30;
	private static final int CW_EXPOSURE_DATE = 50;
	private static final int CW_UPDATED_DATE = 50;
	private static final int CW_COMMENT = 100;
	private static final int CW_TOOTH_SITES = 10;
	private static final int CW_EVALUATION = 20;
	private static final int CW_DIAGNOSIS = 200;
	private static final int CW_ATTACHMENT_TYPE = 40;
	private static final int CW_ATTACHMENT_FORMAT = 1;
	
	/**
	 * Maps a visible column index to a column code. A header matching no known name keeps code 0,
	 * which no branch handles, so that column shows "" and sorts all rows as equal.
	 */
	private int[] m_ColNumbers;
	
	// Private to disallow the object creation without
	// column headers definition
	private TableModelImages()
	{
	}
	
	/**
	 * The list is stored as given and is not sorted here; only setData and sortData sort it.
	 */
	public TableModelImages (String[] colNames, ArrayList<CDecodedImage> listImages)
	{
	    m_listData = listImages;
	  
        createColumns (colNames);	
	}
	
	/**
	 * nRow must be a valid index into the list; a null list gives "" for every cell.
	 */
	public Object getValueAt(int nRow, int nCol)
    {
        if (m_listData == null)
            return "";
        CDecodedImage cdi = (CDecodedImage) m_listData.get(nRow);
        String value = null;
        CPatient cpatient = null;
        // Thumbnail and attachment-type cells return the whole image object rather than text.
        if (m_ColNumbers[nCol] ==  COL_Thumbnail )
        {
           return cdi;
        }
          
        if (m_ColNumbers[nCol] == COL_Exposure_Date)
        {
           value = cdi.getImageDateTime();
        }           
        else if (m_ColNumbers[nCol] == COL_Updated_Date)
        {
           value = cdi.getCImage().getUpdatedDateTime();
        } 
        else if (m_ColNumbers[nCol] == COL_Comment)
        {
           value = cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        	
        }
        else if (m_ColNumbers[nCol] == COL_Tooth_Sites)
        {
           ToothMask tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
           // The tooth mask is formatted by ToothMask.makeQuadString, using the setting read by
           // RxSettings.getGN(100, 0).
           value = tm.makeQuadString (RxSettings.getGN(100, 0)); 
        }
        else if (m_ColNumbers[nCol] == COL_Evaluation)
        {
           value = cdi.getEvaluationText();
        }
        else if (m_ColNumbers[nCol] == COL_Diagnosis)
        {
           value = cdi.getCImage().getDiagnose();
        }
        else if (m_ColNumbers[nCol] == COL_Attachment_Type)
        {
        	return cdi;
        	
        }
        else if (m_ColNumbers[nCol] == COL_Attachment_Format)
        {
        	// Adds the original type in brackets when it is present: format "PDF" with type "x"
        	// shows "PDF (x)".
        	value = cdi.getCImage().getImageInfo().getImageFormat();
        	String type = cdi.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
        	if (type != null)
        		value += " (" + type + ")";
        }
        else if (m_ColNumbers[nCol] == COL_Attachment_By)
        {
        	// Resolves the operator ID to a name through DbTools.
        	int id = cdi.getImageInfo().getOperatorID();
    		value = DbTools.getName(id);
        }
        
        // Any null field value, or an unmatched column code, becomes an empty string.
        return (value != null) ? value : "";
    } 
	
	/**
	 * Matches by image ID, not by object identity, and removes only the first match; the loop
	 * stops right after the removal, so the shifted indexes are never read. Returns false for an
	 * object that is not a CDecodedImage or for a null list.
	 */
	public boolean removeRow (Object ob)
	{
		boolean bRemoved = false;
		if (ob instanceof CDecodedImage && m_listData != null)
		{
			int nSize = m_listData.size(), n;
			int nID = ((CDecodedImage)ob).getImageID();
			for (n = 0; !bRemoved && n < nSize; n++)
			{
				CDecodedImage cdi = (CDecodedImage) m_listData.get (n);
				if (cdi.getImageID() == nID)
				{
					m_listData.remove (n);
					bRemoved = true;
				}
			}
		}
		
		return bRemoved;
	}
	
	@Override
	public void setData (AbstractList listData)
	{
		// Sorts after the base class has stored the list, using the current sort column and
		// direction.
		super.setData (listData);
		if (listData != null)
		{
		   sortData();
		}
	}
	
	/**
	 * Only sets the direction; sortData must be called to reorder the rows.
	 */
	public void setSortAsc (boolean bSortAsc)
	{
		m_bSortAsc = bSortAsc;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in the table.
	 */
	public AbstractList<CDecodedImage> getData()
	{
		return m_listData;
	}
	
	/**
	 * Headers are tested in this order. "Type" and "File Name" both map to attachment type, "File
	 * Date" maps to exposure date and "Attachment Date" maps to updated date.
	 */
	protected void createColumns (String[] colNames)
    {
        m_ColNumbers = new int[colNames.length];
        ColumnData[] colinfo = new ColumnData[colNames.length];
        
        int nWidth = 0, nAlign = 0;
        String strTitle = null;
        for (int n = 0; n < colNames.length; n++)
        {
           nAlign = JLabel.LEFT;
           strTitle = colNames[n];
           if (colNames[n].equals (ResImg.L_BROWSER_COL_THUMBNAIL))
           {
               m_ColNumbers[n] = COL_Thumbnail;
               nWidth = CW_THUMBNAIL;
           }
           else if (colNames[n].equals ("Type") || colNames[n].equals ("File Name"))
           {
               m_ColNumbers[n] = COL_Attachment_Type;
               nWidth = CW_ATTACHMENT_TYPE;
           }
           else if (colNames[n].equals ("Format"))
           {
               m_ColNumbers[n] = COL_Attachment_Format;
               nWidth = CW_ATTACHMENT_FORMAT;
           }
           else if (colNames[n].equals ("By"))
           {
               m_ColNumbers[n] = COL_Attachment_By;
               nWidth = CW_THUMBNAIL;
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_EXPOSURE_DATE) || colNames[n].equals ("File Date"))
           {
               m_ColNumbers[n] = COL_Exposure_Date;
               nWidth = CW_EXPOSURE_DATE;
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_UPDATED_DATE) || colNames[n].equals ("Attachment Date"))
           {
               m_ColNumbers[n] = COL_Updated_Date;
               nWidth = CW_UPDATED_DATE;
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_COMMENT))
           {
               m_ColNumbers[n] = COL_Comment;
               nWidth = CW_COMMENT;
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_TOOTH_SITES))
           {
               m_ColNumbers[n] = COL_Tooth_Sites;
               nWidth = CW_TOOTH_SITES;           
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_EVALUATION))
           {
               m_ColNumbers[n] = COL_Evaluation;
               nWidth = CW_EVALUATION;           
           }
           else if (colNames[n].equals (ResImg.L_BROWSER_COL_DIAGNOSIS))
           {
               m_ColNumbers[n] = COL_Diagnosis;
               nWidth = CW_DIAGNOSIS;           
           }
           // nWidth is not reset inside the loop, so an unmatched header takes the previous
           // column's width, or 0 when it is the first header.
           colinfo [n] = new ColumnData (strTitle, nWidth, nAlign);   
        }
        
        m_columns = colinfo;
    } 
	
	
	/**
	 * Sorts in place; a null or empty list is left alone.
	 */
	@Override
	public void sortData()
	{
		if (m_listData != null && m_listData.size() > 0)
        {
			CImageComparator c = new CImageComparator (m_nSortCol, m_bSortAsc);
	        Collections.sort (m_listData, c);
        }
	}
	
	
	//////////////////
	// Private comparator class
	//////////////////
	private class CImageComparator implements Comparator
    {
		/**
		 * Copies of the sort settings taken when the comparator is built, so later setSortAsc
		 * calls do not affect a sort that is already running.
		 */
		protected int m_nSortCol;
        protected boolean m_bSortAsc;
        public CImageComparator(int nSortCol, boolean bSortAsc)
        {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }
        
        public int compare (Object co1, Object co2)
        {
        	// Pairs that are not both CDecodedImage compare as equal.
        	if (co1 instanceof CDecodedImage && co2 instanceof CDecodedImage)
        	{
        		CDecodedImage cdi1 = (CDecodedImage)co1;
        		CDecodedImage cdi2 = (CDecodedImage)co2;
        		
        		int result = 0;
	            // m_nSortCol is a visible column index, translated through m_ColNumbers; the By
	            // column has no branch and compares as equal.
	            if (m_ColNumbers[m_nSortCol] == COL_Thumbnail)
	            {
	                // Orders by image type first and uses subtype only to break ties.
	                result = cdi1.getCImage().getImageType() - cdi2.getCImage().getImageType();
	                if (result == 0)
	                {
	                	result = cdi1.getCImage().getImageSubType () - cdi2.getCImage().getImageSubType();	
	                }
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Exposure_Date)
	            {
	            	// Date first, with time as the tie-breaker; both are compared as integer
	            	// differences.
	            	result = cdi1.getCImage().getImageInfo().getImageDate() - cdi2.getCImage().getImageInfo().getImageDate();
	            	if (result == 0)
		            {
	            		result = cdi1.getCImage().getImageInfo().getImageTime() - cdi2.getCImage().getImageInfo().getImageTime();
		            }
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Comment)
	            {
	            	String com1 = cdi1.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
	            	String com2 = cdi2.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
	            	result = StrTools.safeCompare (com1, com2);
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Type)
	            {
	            	String com1 = cdi1.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
	            	String com2 = cdi2.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
	            	result = StrTools.safeCompare (com1, com2);
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Format)
	            {
	            	String com1 = cdi1.getImageInfo().getImageFormat();
	            	String com2 = cdi2.getImageInfo().getImageFormat();
	            	result = StrTools.safeCompare (com1, com2);
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Diagnosis)
	            {
	            	String com1 = cdi1.getCImage().getDiagnose();
	            	String com2 = cdi2.getCImage().getDiagnose();
	            	result = StrTools.safeCompare (com1, com2);
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Evaluation)
	            {
	            	String com1 = cdi1.getEvaluationText();
	            	String com2 = cdi2.getEvaluationText();
	            	result = StrTools.safeCompare (com1, com2);
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Tooth_Sites)
	            {
	            	int mask1 = cdi1.getCImage().getImageInfo().getToothMask ();
	            	int mask2 = cdi2.getCImage().getImageInfo().getToothMask ();
	            	// Widened to long so that subtracting cannot overflow. A negative mask becomes
	            	// 0xFFFFFFFF minus its value, so -1 becomes 4294967296 and sorts after a mask
	            	// of 5; the difference is then reduced to -1, 0 or 1.
	            	long lmask1 = (long)mask1;
	            	long lmask2 = (long)mask2;
	            	if (lmask1 < 0)
	            	{
	            		lmask1 = 0xFFFFFFFFL - lmask1;
	            	}
	            	if (lmask2 < 0)
	            	{
	            		lmask2 = 0xFFFFFFFFL - lmask2;
	            	}
	            	long res = lmask1 - lmask2;
	            	if (res < 0)
	            		result = -1;
	            	if (res > 0)
	            		result = 1;
	            	if (res == 0)
	            		result = 0;
	            }
	            else if (m_ColNumbers[m_nSortCol] == COL_Updated_Date)
	            {
	            	result = cdi1.getCImage().getUpdatedDate() - cdi2.getCImage().getUpdatedDate();
	            	if (result == 0)
		            {
	            		result = cdi1.getCImage().getUpdatedTime() - cdi2.getCImage().getUpdatedTime();
		            }
	            }
	            // Descending order simply negates the ascending result.
	            if (!m_bSortAsc)
	               result = -result;
	            return result;
        	}
        	return 0;
        }
    }
}
