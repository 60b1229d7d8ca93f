/*
 * Presents worklist entries as Swing table rows, taking patient fields from each entry's CPatient
 * and procedure fields from the CWorklistEntry itself. The constructor keeps the list, reads the
 * patient ID display and name order settings, and calls createColumns, which turns each header
 * label into a COL_ code in m_ColNumbers. getValueAt formats one cell, removeRow deletes the first
 * entry matching on study UID and accession number, and sortData orders the list with
 * CWorklistComparator. That comparator reads the same m_ColNumbers, m_PidUsage and m_NameOrder, so
 * createColumns must run before cells are read or sorted.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class TableModelWorklist extends RxTableModel {
	private final static int COL_ID = 1;
	private final static int COL_LastName = 2;
	private final static int COL_FirstName = 3;
	private final static int COL_BirthDate = 4;
	private final static int COL_Age = 5;
	private final static int COL_Gender = 6;
	private final static int COL_Modality = 7;
	private final static int COL_Description = 8;
	private final static int COL_Provider = 9;
	private final static int COL_Accession = 10;
	
	private final static int CW_NAME_PART = 100;
	private final static int CW_ID = 60;
	private final static int CW_DATE = 20;
	private final static int CW_AGE = 10;
	private final static int CW_GENDER = 10;
	private final static int CW_MODALITY = 10;
	private final static int CW_CLINIC = 200;
	private final static int CW_CHAIR = 100;
	private final static int CW_TYPE = 20;

	/**
	 * Maps a view column index to a COL_ code; a header that matches no label keeps 0, so its
	 * cells are empty and its rows compare as equal.
	 */
	private int[] m_ColNumbers;
	/**
	 * Display variant passed to getDispID, both for the ID cells and for the ID sort.
	 */
	private int m_PidUsage;
	/**
	 * Name order handed to CPatient.getName when the referring physician's name is formatted, both
	 * for display and for sorting.
	 */
	private int m_NameOrder;

	@SuppressWarnings("unused")
	private TableModelWorklist() {
		// this constructor should never be used!
	}

	public TableModelWorklist(String[] columnHeaders, AbstractList<CWorklistEntry> cworklist) {
		super();
		// Kept by reference, so removeRow and sortData change the caller's list in place.
		m_listData = cworklist;
		// patient ID usage and name order settings
		m_PidUsage = RxSettings.getGN(52, 0);
		m_NameOrder = RxSettings.getGN(51, 0);
		createColumns(columnHeaders);
	}

	public Object getValueAt(int nRow, int nCol) {
		if(m_listData == null) {
			return "";
		}
		CWorklistEntry worklistEntry = (CWorklistEntry) m_listData.get(nRow);
		// The patient is fetched once per cell and is used only by the patient columns.
		CPatient cpatient = worklistEntry.getCPatient();
		String str = null;
		if(m_ColNumbers[nCol] == COL_ID) {
			str = cpatient.getDispID(m_PidUsage);
		} else if(m_ColNumbers[nCol] == COL_LastName) {
			str = cpatient.getLastName();
		} else if(m_ColNumbers[nCol] == COL_FirstName) {
			str = cpatient.getFirstName();
		} else if(m_ColNumbers[nCol] == COL_BirthDate) {
			str = cpatient.getBirthDate();
		} else if(m_ColNumbers[nCol] == COL_Age) {
			str = cpatient.getAge();
		} else if(m_ColNumbers[nCol] == COL_Gender) {
			// The stored gender code is turned into display text by UITools.getTextForCode, using
			// ResResource's gender code and string tables.
			str = UITools.getTextForCode(cpatient.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
		} else if(m_ColNumbers[nCol] == COL_Modality) {
			str = worklistEntry.getModality();
		} else if(m_ColNumbers[nCol] == COL_Description) {
			// The requested procedure description takes precedence, and the scheduled step
			// description is used only when it is null.
			str = worklistEntry.getRequestedProcedureDescription();
			if(str == null) {
				str = worklistEntry.getScheduledProcedureStepDescription();
			}
		} else if(m_ColNumbers[nCol] == COL_Provider) {
			str = worklistEntry.getReferringPhysiciansName();
			if(str != null) {
				// The raw referring physician name is parsed into a fresh Person and then
				// reformatted in the configured name order.
				Person person = new Person();
				StorageMsgIn.parsePersonName(str, person);
				str = CPatient.getName(person, m_NameOrder);
			}
		} else if(m_ColNumbers[nCol] == COL_Accession) {
			str = worklistEntry.getAccessionNumber();
		}
		return str != null ? str : "";
	}

	// an entry matches on both study instance UID and accession number
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;
		if(ob instanceof valroro.types.CWorklistEntry && m_listData != null) {
			CWorklistEntry wlEntry = (CWorklistEntry)ob;
			int nSize = m_listData.size();
			String studyInstanceUID = wlEntry.getStudyInstanceUID();
			// A null UID is replaced by "x" here and for every list entry below, so two entries
			// without a UID match each other when their accession numbers agree.
			if(studyInstanceUID == null) {
				studyInstanceUID = "x";
			}
			String accessionNumber = wlEntry.getAccessionNumber();
			// A null accession number gets the same substitution on both sides of the comparison,
			// so an entry with UID 1.2 and no accession number matches a list entry with UID 1.2
			// and no accession number.
			if(accessionNumber == null) {
				accessionNumber = "";
			}
			CWorklistEntry wle;
			// Only the first match is removed; the loop ends right after it, so the shifted
			// indices are never read.
			for(int n=0 ; !bRemoved && n < nSize ; ++n) {
				wle = (CWorklistEntry) m_listData.get(n);
				if(studyInstanceUID.equals(wle.getStudyInstanceUID() != null ? wle.getStudyInstanceUID() : "x") && accessionNumber.equals(wle.getAccessionNumber() != null ? wle.getAccessionNumber() : "")) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}
		return bRemoved;
	}

	protected void createColumns(String[] columnHeaders) {
		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for(int n=0 ; n < columnHeaders.length ; ++n) {
			nAlign = SwingConstants.LEFT;
			strTitle = columnHeaders[n];
			// The caller's header strings must equal these constants exactly for a column to
			// receive a code.
			if(columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
				m_ColNumbers[n] = COL_ID;
				nWidth = CW_ID;
			} else if(columnHeaders[n].equals(ResourceLabels.L_LastName)) {
				m_ColNumbers[n] = COL_LastName;
				nWidth = CW_NAME_PART;
			} else if(columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
				m_ColNumbers[n] = COL_FirstName;
				nWidth = CW_NAME_PART;
			} else if(columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
				m_ColNumbers[n] = COL_BirthDate;
				nWidth = CW_DATE;
			} else if(columnHeaders[n].equals(ResResource.L_AGE)) {
				m_ColNumbers[n] = COL_Age;
				nWidth = CW_AGE;
				// For these columns the title is set to the constant itself, which already equals
				// the given header because equals matched.
				strTitle = ResResource.L_AGE;
			} else if(columnHeaders[n].equals(ResourceLabels.L_Gender)) {
				m_ColNumbers[n] = COL_Gender;
				nWidth = CW_GENDER;
			} else if(columnHeaders[n].equals(RxText.L_MODALITY)) {
				m_ColNumbers[n] = COL_Modality;
				nWidth = CW_MODALITY;
				strTitle = RxText.L_MODALITY;
			} else if(columnHeaders[n].equals(RxText.L_DESCRIPTION)) {
				m_ColNumbers[n] = COL_Description;
				nWidth = CW_TYPE;
				strTitle = RxText.L_DESCRIPTION;
			} else if(columnHeaders[n].equals(RxText.L_ACCESSION_NUMBER)) {
				m_ColNumbers[n] = COL_Accession;
				// Accession numbers share the ID column width.
				nWidth = CW_ID;
				strTitle = RxText.L_ACCESSION_NUMBER;
			} else if(columnHeaders[n].equals(ResResource.L_PROVIDER)) {
				m_ColNumbers[n] = COL_Provider;
				nWidth = CW_CHAIR;
				strTitle = ResResource.L_PROVIDER;
			}
			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = columns;
	}

	/*****************************************************************************
	 ** Sorting
	 *****************************************************************************/

	public void sortData() {
		if(m_listData == null || m_listData.size() <= 0) {
			return;
		}
		// Collections.sort is stable, so rows with equal keys keep their previous order.
		Collections.sort(m_listData, new CWorklistComparator(m_nSortCol, m_bSortAsc));
	}

	/**
	 * Orders two worklist entries by the key of the chosen column, computing the ascending result
	 * first and negating it at the end for descending order.
	 */
	private class CWorklistComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CWorklistComparator(final int nSortCol, final boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/**
		 * Treats null as the empty string before calling compareTo, so a null value and an empty
		 * value compare as equal.
		 */
		private int strComp(String s1, String s2) {
			if(s1 == null) {
				s1 = "";
			}
			if(s2 == null) {
				s2 = "";
			}
			return s1.compareTo(s2);
		}

		public int compare(Object o1, Object o2) {
			if(o1 instanceof CWorklistEntry && o2 instanceof CWorklistEntry) {
				final CWorklistEntry worklistEntry1 = (CWorklistEntry)o1;
				final CWorklistEntry worklistEntry2 = (CWorklistEntry)o2;
				final CPatient cpatient1 = worklistEntry1.getCPatient();
				final CPatient cpatient2 = worklistEntry2.getCPatient();
				int result = 0;
				if(m_ColNumbers[m_nSortCol] == COL_ID) {
					// A null key on one side returns early, before the negation below, so entries
					// with a null key come first in both ascending and descending order.
					if(cpatient1.getDispID(m_PidUsage) == null && cpatient2.getDispID(m_PidUsage) == null) {
						return 0;
					} else if(cpatient1.getDispID(m_PidUsage) == null) {
						return -1;
					} else if(cpatient2.getDispID(m_PidUsage) == null) {
						return 1;
					}
					result = cpatient1.getDispID(m_PidUsage).compareTo(cpatient2.getDispID(m_PidUsage));
				} else if(m_ColNumbers[m_nSortCol] == COL_LastName) {
					if(cpatient1.getLastName() == null && cpatient2.getLastName() == null) {
						return 0;
					} else if(cpatient1.getLastName() == null) {
						return -1;
					} else if(cpatient2.getLastName() == null) {
						return 1;
					}
					result = cpatient1.getLastName().compareTo(cpatient2.getLastName());
				} else if(m_ColNumbers[m_nSortCol] == COL_FirstName) {
					if(cpatient1.getFirstName() == null && cpatient2.getFirstName() == null) {
						return 0;
					} else if(cpatient1.getFirstName() == null) {
						return -1;
					} else if(cpatient2.getFirstName() == null) {
						return 1;
					}
					result = cpatient1.getFirstName().compareTo(cpatient2.getFirstName());
				} else if(m_ColNumbers[m_nSortCol] == COL_BirthDate) {
					// Dates of birth are ints ordered by subtraction; for 20 against 35 the result
					// is -15, placing the first entry earlier.
					result = cpatient1.getPerson().getDateOfBirth() - cpatient2.getPerson().getDateOfBirth();
				} else if(m_ColNumbers[m_nSortCol] == COL_Age) {
					// Age sorts on date of birth, the same key as the birth date column, because
					// the displayed age text is never compared.
					result = cpatient1.getPerson().getDateOfBirth() - cpatient2.getPerson().getDateOfBirth();
				} else if(m_ColNumbers[m_nSortCol] == COL_Gender) {
					if(cpatient1.getPerson().getGender() == null && cpatient2.getPerson().getGender() == null) {
						return 0;
					} else if(cpatient1.getPerson().getGender() == null) {
						return -1;
					} else if(cpatient2.getPerson().getGender() == null) {
						return 1;
					}
					result = cpatient1.getPerson().getGender().compareTo(cpatient2.getPerson().getGender());
				} else if(m_ColNumbers[m_nSortCol] == COL_Modality) {
					if(worklistEntry1.getModality() == null && worklistEntry2.getModality() == null) {
						return 0;
					} else if(worklistEntry1.getModality() == null) {
						return -1;
					} else if(worklistEntry2.getModality() == null) {
						return 1;
					}
					// Both values are non-null at this point, so strComp acts like a plain
					// compareTo.
					result = strComp(worklistEntry1.getModality(), worklistEntry2.getModality());
				} else if(m_ColNumbers[m_nSortCol] == COL_Provider) {
					if(worklistEntry1.getReferringPhysiciansName() == null && worklistEntry2.getReferringPhysiciansName() == null) {
						return 0;
					} else if(worklistEntry1.getReferringPhysiciansName() == null) {
						return -1;
					} else if(worklistEntry2.getReferringPhysiciansName() == null) {
						return 1;
					}
					// Each name is parsed and formatted exactly as in getValueAt, so rows sort by
					// the text the provider column shows.
					Person person1 = new Person();
					StorageMsgIn.parsePersonName(worklistEntry1.getReferringPhysiciansName(), person1);
					String name1 = CPatient.getName(person1, m_NameOrder);
					Person person2 = new Person();
					StorageMsgIn.parsePersonName(worklistEntry2.getReferringPhysiciansName(), person2);
					String name2 = CPatient.getName(person2, m_NameOrder);
					result = strComp(name1, name2);
				} else if(m_ColNumbers[m_nSortCol] == COL_Description) {
					// This column sorts on getDescription(), while getValueAt shows the requested
					// procedure description or, when that is null, the scheduled step description.
					if(worklistEntry1.getDescription() == null && worklistEntry2.getDescription() == null) {
						return 0;
					} else if(worklistEntry1.getDescription() == null) {
						return -1;
					} else if(worklistEntry2.getDescription() == null) {
						return 1;
					}
					result = strComp(worklistEntry1.getDescription(), worklistEntry2.getDescription());
				} else if(m_ColNumbers[m_nSortCol] == COL_Accession) {
					if(worklistEntry1.getAccessionNumber() == null && worklistEntry2.getAccessionNumber() == null) {
						return 0;
					} else if(worklistEntry1.getAccessionNumber() == null) {
						return -1;
					} else if(worklistEntry2.getAccessionNumber() == null) {
						return 1;
					}
					result = strComp(worklistEntry1.getAccessionNumber(), worklistEntry2.getAccessionNumber());
				}
				if(!m_bSortAsc) {
					// The negation applies only to results that reach the end of the method, not
					// to the early null returns above.
					result = -result;
				}
				return result; 
			} else {
				return 0;
			}
		}
	}

}
