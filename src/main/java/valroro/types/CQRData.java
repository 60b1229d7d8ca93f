/*
 * Bundles a list of CQREntry records with a map from String keys to lists of CQRStudyEntry records
 * into one Serializable holder that only stores and returns them.
 */
package valroro.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

//******************************************************************************
public class CQRData implements Serializable
{
  //****************************************************************************
	private ArrayList<CQREntry> 					m_QREntryList;
	private HashMap<String, ArrayList<CQRStudyEntry>>   m_QRStudyEntryMap;
	
	//****************************************************************************
  public CQRData(ArrayList<CQREntry> aQREntryList, HashMap<String, ArrayList<CQRStudyEntry>> aQRStudyEntryMap)
  {
	  // Both arguments are kept by reference, not copied, so the caller and every getter share the
	  // same list and map, and a null argument is returned as null.
	  m_QREntryList 		= aQREntryList;
	  m_QRStudyEntryMap	= aQRStudyEntryMap;
  }

  //****************************************************************************
	public ArrayList<CQREntry> getQREntryList()                 { return m_QREntryList; }
	public HashMap<String, ArrayList<CQRStudyEntry>> getQRStudyEntryMap() { return m_QRStudyEntryMap; }
}
//******************************************************************************
