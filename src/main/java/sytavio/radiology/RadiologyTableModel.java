package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JLabel;

import belsatec.res.ResBase;
import belsatec.uikit.RxTableModel;

import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

/**
 * The model for the table containing the imaging notes.
 * The model is a tree model, where lower branches are imaging notes
 * related to a certain study/stack/image and the top branches are
 * headers, denoting a study/stack/image.
 *
 */
public class RadiologyTableModel extends RxTableModel {
	
	/**
	 * Column titles double as the keys of the width map, so any title passed to createColumns
	 * needs an entry there.
	 */
	public final static String COL_TITLE_DATE        = "Date";
	public final static String COL_TITLE_APPROVED_ICON = "A";
	public final static String COL_TITLE_SITE        = "Site";
	public final static String COL_TITLE_NOTES       = "Notes";
	public final static String COL_TITLE_IMAGE_LINK  = "Image";
	public final static String COL_TITLE_COLLAPSE_BTN = "Collapse";
	
	/**
	 * The row index getColumnClass samples to pick the class of every column.
	 */
	public final static int COL_INDEX_NOTE = 0; 
	public final static int COL_INDEX_ICON = 1;
	
	/**
	 * Display options applied together by setModelProperties; showViews is not read by this model.
	 */
	public static class ModelProperties {
		public boolean showViews = false;
		public boolean showAllImages = false;
		public boolean show3dImages = false;
		public boolean showStudies = false;
	}
	
	/**
	 * Loaded once per class in the static block and shared by every model instance.
	 */
	protected static Icon m_ApprovedIcon = null;
	protected static Icon m_RequiresApprovalIcon = null;
	static {
		m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
		m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");
	}
	
	// ============================================================================================
	// Member variables
	// ============================================================================================
	private Hashtable<String,Integer> m_widthMap = new Hashtable<String,Integer>();
	private boolean m_showAllImages = false;
	private boolean m_showStudies = false;
	private boolean m_show3dImages = false;
	
	/**
	 * Never null after setSelectedImages; an empty list means nothing is selected.
	 */
	private LinkedList<ImageInfo> m_selectedImages = new LinkedList<ImageInfo>(); 
	private CStudy m_selectedStudy = null;
	
	private LinkedList<CImage> m_allImages = new LinkedList<CImage>();
	private ArrayList<CStudy> m_allStudies = new ArrayList<CStudy>();
	/**
	 * List of all imaging notes
	 */
	private ArrayList<ADentalNote> m_notes = new ArrayList<ADentalNote>();
	
	/**
	 * Hashtable with imaging note lists. The hashtable key is the
	 * imageID.
	 */
	private Hashtable<Integer,ArrayList> m_rowsPerImageId = new Hashtable<Integer,ArrayList>();
	
	/**
	 * Hashtable with imaging note lists. The hashtable key is the
	 * studyID.
	 */
	private Hashtable<Integer,ArrayList> m_rowsPerStudyId = new Hashtable<Integer,ArrayList>();
	
	
	/**
	 * Hashtable that maps the stack id-s to the image id-s.
	 * Every image can belong to only one stack
	 */
	private Hashtable<Integer,String> m_stackIdPerImageId = new Hashtable<Integer,String>();
	
	/**
	 * The header rows for all the studies, stacks and images.
	 */
	private LinkedList<NoteRow> m_headers = new LinkedList<NoteRow>();  
		
	/**
	 * Taken from the dental record at construction.
	 */
	RootDesc m_rootDesc;

	// ============================================================================================
	// Constructor(s)
	// ============================================================================================
	public RadiologyTableModel (DentalRecord dr) {

		m_rootDesc = dr.getClinicalContent();
		// Every title passed to createColumns must have an entry here; a stored width of 0 falls
		// back to "DEFAULT".
		m_widthMap.put("DEFAULT", 100);
		m_widthMap.put(COL_TITLE_NOTES, 400);	
		m_widthMap.put(COL_TITLE_COLLAPSE_BTN, 20);
		// The collapse button column sits after the notes column.
		String[] strCols ={COL_TITLE_NOTES, COL_TITLE_COLLAPSE_BTN}; //needs also collapse button 
				
		createColumns(strCols);					
	}
	
	
	// ============================================================================================
	// Implementation of / overridden methods
	// ============================================================================================	
	public void setModelProperties (ModelProperties props) {
		// The 3D and study flags are copied before collapsing and rebuilding, so the rebuild sees
		// all the new options together.
		m_showAllImages = props.showAllImages;
		m_showStudies = props.showStudies;
		m_show3dImages = props.show3dImages;
		// Collapsing must happen before updateListData, which skips collapsed rows when building
		// the visible list.
		if (m_showAllImages) {			
			collapseAllButSelected();
		}
		updateListData();
	}
	
	/**
	 * Shows or hides all the images. If setting all images
	 * visible, then collapses all nodes that are not selected.
	 * @param showAll
	 */
	public void showAllImages (boolean showAll) {
    	//when showing all images, collapse all unneeded nodes.
		//otherwise don't change the collapse state
		if ( showAll) {			
			// Collapsing runs even when the flag does not change, so a repeated call re-collapses
			// nodes the user opened.
			collapseAllButSelected();
		}

		// The visible list is rebuilt only on a real change of the flag.
		if (showAll != m_showAllImages) {
	    	m_showAllImages = showAll;
	    	updateListData();	
		}
	    	
	}
	
	public boolean isShowingAllImages () {
		return m_showAllImages;
	}
	
	/**
	 * If not null then show only the selected images
	 * and the study nodes if showStudies is true.
	 * @param list
	 */
	public void setSelectedImages (LinkedList<ImageInfo> list, CStudy selectedStudy) {
		// A null list is replaced by an empty one, so with showAllImages off no image or stack
		// rows remain visible.
		m_selectedImages = list;
		if (m_selectedImages == null) {
			m_selectedImages = new LinkedList<ImageInfo>();
		}
		m_selectedStudy = selectedStudy;
		updateListData();
	}
	
	public void refresh () {
		updateListData();
	}
	
	/**
	 * Sets the lists of CImages and studies whose notes are shown in the table
	 * @param list
	 */
	public void setImagesAndStudies (LinkedList<CImage> list, ArrayList<CStudy> studies) {
		// Null lists become empty, so regenerateRowData can iterate them without null checks.
		m_allStudies = studies;
		if (m_allStudies == null) {
			m_allStudies = new ArrayList<CStudy>();
		}
		m_allImages = list;
		if (m_allImages == null) {
			m_allImages = new LinkedList<CImage>();
		}
		// Headers and row lists are rebuilt from the current notes before the visible list is
		// refreshed.
		regenerateRowData (m_notes, m_allImages, m_allStudies);
		updateListData();
	}
	
	/**
	 * Sets the list of Dental notes, needed here to show the rows.
	 * @param data
	 * @see #setImagesAndStudies(LinkedList, ArrayList)
	 */
	public void setData(AbstractList data) {
		//only get the imaging notes
		ArrayList<ADentalNote> notes = RadiologyTools.keepOnlyImagingNotes(data);		
		// The list is sorted by image ID here, but regenerateRowData re-sorts the same list by
		// study ID in place, so m_notes ends up in study order.
		RadiologyTools.sortNotesByImageID(notes);
		m_notes = notes;		
		regenerateRowData (m_notes, m_allImages, m_allStudies);
		updateListData();
	}

	/**
	 * Rows cannot be removed through this model; the call always reports failure.
	 */
	public boolean removeRow(Object ob) { 
		return false; 
	};
	
	/**
	 * Needed by JCheckBoxes and JRadioButtons in the table cells.
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int c) {
		// Every cell returns its whole NoteRow, so the class is taken from the first row for all
		// columns.
		return getValueAt(COL_INDEX_NOTE ,c).getClass(); //represents a row in the tree table
	}
	
	protected void createColumns(String[] strActNames) {
			
		ColumnData[] actColumns = new ColumnData[strActNames.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < strActNames.length; n++) {
			    nAlign = JLabel.LEFT;
			    strTitle = strActNames[n];
			    // The lookup assumes the title is a key in m_widthMap.
			    nWidth = (m_widthMap.get(strTitle)).intValue();
			    if (nWidth == 0)
					nWidth = (m_widthMap.get("DEFAULT")).intValue();
				actColumns[n] = new ColumnData(strTitle, nWidth, nAlign);				
		}
		m_columns = actColumns;
	}

	public void sortData(){
	}
	
	// ============================================================================================
	// Methods
	// ============================================================================================	
	
	/**
	 * Generates the internal hashtables with the note rows per each study id and image id.
	 * @param allNotes
	 * @param allImages
	 * @param allStudies
	 */
	private void regenerateRowData (ArrayList<ADentalNote> allNotes, 
			LinkedList<CImage> allImages, 
			ArrayList<CStudy> allStudies) {
		
		// Any exception is logged and the method returns, which can leave the maps and headers
		// partly rebuilt.
		try {
			int imgCount = allImages != null ? allImages.size() : 0;
			int noteCount = allNotes != null ? allNotes.size() : 0;
			int studyCount = allStudies != null ? allStudies.size() : 0;
			
			RxDebug.print("--> regenerating notes, notecount = " + noteCount + 
						" ; imgCount = " + imgCount + 
						" ; studyCount = " + studyCount);
			// All three collections are cleared first, so headers and rows from a previous image
			// or study set never linger.
			m_rowsPerImageId.clear();
			m_rowsPerStudyId.clear();
			m_headers.clear();
			
			fillStackIdMap (allImages);
			
			//handle the studies
			Hashtable<Integer,ArrayList<ADentalNote>> notesPerStudy = divideNotesPerStudyID(allNotes);
			for ( CStudy study : allStudies) {				
				Study realStudy = study.getStudy();
				// A CStudy without a Study counts as ID 0 and gets no header or rows.
				int studyID = realStudy != null ? realStudy.getStudyID() : 0;
				if (studyID == 0) {
					continue; //not a real study
				}
				
				//first create the header
				String date = RxTimeTools.formatDate(realStudy.getStudyDate());
				String title = ResBase.T_STUDY + ": " + study.getCTemplate().getDescription()
						+ "  "	+ date; 
				if (study.getStudy().getStudyComment() != null) {
					title += (" " + study.getStudy().getStudyComment());
				}
				NoteRow studyHeader = NoteRow.createStudyHeader(title, studyID);				
				m_headers.add(studyHeader);
				// A study with no notes still gets a header and an empty row list, so it can still
				// be shown.
				ArrayList<ADentalNote> notesForThisStudy = notesPerStudy.get(studyID);
				ArrayList<NoteRow> rowsForThisStudy = new ArrayList<NoteRow>();				
				if (notesForThisStudy != null && notesForThisStudy.size() > 0) {	
					for (ADentalNote note : notesForThisStudy) {						
						NoteRow row = NoteRow.createRow(note);
						rowsForThisStudy.add(row);						
					}
				}				
				m_rowsPerStudyId.put(studyID, rowsForThisStudy);				
			}
						
			//now handle the notes with image id-s
			//we need to know the stacks too
			//first get the notes that are NOT associated with any study
			ArrayList<ADentalNote> notesWithoutStudies = notesPerStudy.get(0);
			Hashtable<Integer,ArrayList<ADentalNote>> notesPerImage = divideNotesPerImageID (notesWithoutStudies);	
			
			//collect the stacks that have been already added;			
			LinkedList<String> stackUIDs = new LinkedList<String>();			
			for ( CImage cimage : allImages) {			
				int imageID = cimage.getImageID();			
				ArrayList<ADentalNote> notesForImage = notesPerImage.get(imageID);
				
				//create the image header
				NoteRow imgHeader = createImgHeaderRow (cimage.getImageInfo(), notesForImage);
				m_headers.add(imgHeader);
				
				//does the image have a stack? if so create a header for the stack
				String stackUID = m_stackIdPerImageId.get(imageID);
				if (stackUID != null && !stackUIDs.contains(stackUID)) {
					//create the header for the stack
					String title = RadiologyTools.getHeaderString(cimage.getImageInfo(), true, true);
					NoteRow stackHeader = NoteRow.createStackHeader(title, imageID, stackUID);
					m_headers.add(stackHeader);
					stackUIDs.add(stackUID);
				}
				
				//now get the notes for the image
				ArrayList<NoteRow> rowsForThisImg = new ArrayList<NoteRow>();
				if (notesForImage != null && notesForImage.size() > 0) {            	
	            	for (ADentalNote note : notesForImage) {            		
	            		NoteRow row = NoteRow.createRow(note);  
	            		rowsForThisImg.add(row);
	            	}
	            }				
				// Images without notes are stored with an empty list so their headers still
				// appear.
				m_rowsPerImageId.put(imageID, rowsForThisImg);			
			}	
			
			//collapse all but selected, if showing all images
			if (m_showAllImages) {			
				collapseAllButSelected();
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyTableModel: regenerateRowData: exception: ", e);
			RxLogWriter.writeAllStackTraces();
		}
	}
	
	/**
	 * Headers not matching the current selection are collapsed; other row types, and stack and
	 * image headers without a selection match, are collapsed too.
	 */
	private void collapseAllButSelected () {
		if (m_headers == null) {
			return;
		}
		
		for (NoteRow header : m_headers) {
   			boolean collapse = true;
			int type = header.getType();
			if (type == NoteRow.TYPE_HEADER_IMAGE) {
				collapse = isSelected(header.getImageId(), null) ? false : true;
			}
			else if (type == NoteRow.TYPE_HEADER_STACK) {
				collapse = isSelected(header.getImageId(), header.getStackUID()) ? false : true;
			}
			else if (type == NoteRow.TYPE_HEADER_STUDY) {
				// A study header stays open when its ID equals that of the selected study.
				if (m_selectedStudy != null && m_selectedStudy.getStudyID() == header.getStudyId()) {
					collapse = false;
				}
				else {
					collapse = true;
				}
			}
			header.setCollapsed(collapse);
		}
	}
	
	/**
	 * Creates the internal hashtable with mapping stack id-s to the image id-s.
	 * @param allImages
	 */
	private void fillStackIdMap (AbstractList<CImage> allImages) {
		// Cleared even for a null list, so stale stack UIDs never survive a new image set.
		m_stackIdPerImageId.clear();
		if (allImages == null) {
			return;
		}
		for (CImage image : allImages) {
			//attribute 171 holds the stack UID of the image
			String uid = image.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if (uid != null) {
				m_stackIdPerImageId.put(image.getImageID(), uid);
			}
		}		
	}	
	

	/**
	 * Sorts the given list in place before grouping, as divideNotesPerID requires.
	 */
	private Hashtable<Integer,ArrayList<ADentalNote>> divideNotesPerImageID (ArrayList<ADentalNote> allNotes) {
		if (allNotes == null) {
			return new Hashtable<Integer,ArrayList<ADentalNote>>();
		}
		RadiologyTools.sortNotesByImageID(allNotes);
		return divideNotesPerID(allNotes, false);		
	}
	
	/**
	 * Sorts the given list in place by study ID before grouping.
	 */
	private Hashtable<Integer,ArrayList<ADentalNote>> divideNotesPerStudyID (ArrayList<ADentalNote> allNotes) {
		if (allNotes == null) {
			return new Hashtable<Integer,ArrayList<ADentalNote>>();
		}
		RadiologyTools.sortNotesByStudyID(allNotes);
		return divideNotesPerID(allNotes, true);
		
	}
	
	
	/**
	 * Groups consecutive notes that share an ID, so the input must already be sorted by that ID.
	 * With IDs 3, 3, 5 the result is {3: [a, b], 5: [c]}. Unsorted input splits a group, and the
	 * later part replaces the earlier one in the table.
	 */
	private Hashtable<Integer,ArrayList<ADentalNote>> divideNotesPerID (
					ArrayList<ADentalNote> notes, boolean compareStudies) {
		
		Hashtable<Integer,ArrayList<ADentalNote>> notesPerID = new Hashtable<Integer,ArrayList<ADentalNote>>();
		try {
						
			ArrayList<ADentalNote> notesForCurID = null;
			// No note ID equals -1 in this scheme, so the first note always starts a new group.
			int prevID = -1;
			for (ADentalNote note : notes) {
				
				int noteID = -1;				
				if (compareStudies) {
					noteID = note.getStudyID();
				}
				else {
					noteID = note.getImageID();
				}
								
				//store the previous list of notes
				if (prevID != noteID) {
					if (notesForCurID != null) {					
						notesPerID.put(prevID, notesForCurID);
					}
					//start new set of notes
					notesForCurID = new ArrayList<ADentalNote>();
					prevID = noteID;
				}
				
				if (notesForCurID != null) {
					notesForCurID.add(note);
				}				
			}
			
			//put in the last list of notes
			if (notesForCurID != null) {					
				notesPerID.put(prevID, notesForCurID);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("RadiologyTableModel: divideNotesPerID: ", e);
		}
		
		return notesPerID;		
	}
	
	/**
	 * Creates the image header row
	 * @param info
	 * @param notes
	 * @return
	 */
	private NoteRow createImgHeaderRow (ImageInfo info, ArrayList<ADentalNote> notes) {
		
		// 3D volumes get a header without an image link.
		boolean hasLink = !RadiologyTools.is3dVolume(info);//linked to image
		String text = null;
				
		int noteCount = 0;
		if (notes != null) {
			noteCount = notes.size();
		}
		
		if (text == null) {
			text = RadiologyTools.getHeaderString(info, hasLink, false);
		}
		return NoteRow.createImgHeader(text, hasLink, info.getImageID());
	}
	
	/**
	 * Updates the table rows list.
	 */
	private void updateListData () {
		
		try {
			ArrayList notesToShow = new ArrayList();//subset that is shown on screen now
						
			//Show row ONLY if:
			// 1. showAllImages is true
			// or 
			// 2. image is selected
			if (m_showStudies) {
				//first add all studies				
				LinkedList<Integer> studyKeys = new LinkedList<Integer>(m_rowsPerStudyId.keySet());
				// Studies are shown in ascending study ID order, independent of the order of the
				// study list.
				Collections.sort(studyKeys);
				for (Integer studyId : studyKeys) {
					//first sort out the unselected
					if (m_showAllImages == false &&
						(m_selectedStudy == null || m_selectedStudy.getStudyID() != studyId)) {
						//not selected
						continue;
					}					
					
					//get the matching header
					NoteRow header = getStudyHeader(studyId);
					if (header == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for study: " + studyId);
						continue;
					}
					
					// A study's header is shown even when all its notes are collapsed, so its
					// collapse button stays reachable.
					notesToShow.add(header); //header is added always
					ArrayList imgNotes = m_rowsPerStudyId.get(studyId);
					if (imgNotes != null) {
						for (Object o : imgNotes) {
							NoteRow row = (NoteRow)o;
							//make sure parent is set to this
							row.setParent(header);
							
							//show collapsed state, GUI needs to check if collapse button needs to be drawn							
							if (row.isCollapsed(true)) {
								continue;
							}
							notesToShow.add(row);
						}
					}
				}
			}
			
			//add all the images and stacks, if needed. if set not to show all studies a headers are
			//only drawn for the selected study. studies and images do not mix
			boolean showOnlyStudy = false;
			// With studies shown, no full listing and a selected study, image and stack rows are
			// left out entirely.
			if (m_showStudies && !m_showAllImages && m_selectedStudy != null) {
				showOnlyStudy = true;				
			}
			if (!showOnlyStudy) {
				LinkedList<Integer> imgKeys = new LinkedList<Integer>(m_rowsPerImageId.keySet());
				// Images are listed in ascending image ID order; a stack header is placed before
				// the lowest-ID visible image of that stack.
				Collections.sort(imgKeys);
				LinkedList<String> addedStackHeaders = new LinkedList<String>();
				for (Integer imgId : imgKeys) {					
					ImageInfo info = getImageInfo(imgId);
					if (info == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: IMAGEINFO IS NULL!");
						continue;
					}					
					//check if it's 3d, not shown if not needed
					if (!m_show3dImages && RadiologyTools.is3dVolume(info)) {
						continue;
					}
					
					// A stack member counts as selected when any image of the same stack is
					// selected.
					String uid = m_stackIdPerImageId.get(imgId);
					if (m_showAllImages == false &&
						isSelected(imgId, uid) == false) {
						//not selected
						continue;
					}
					
					//get the matching header
					NoteRow header = null;
					boolean addHeader = true;
					if (uid == null) {
						header = getImageHeader(imgId);
						addHeader = true;
					}
					else {
						//for stacks, add the header only once
						if (!addedStackHeaders.contains(uid)) {
							addedStackHeaders.add(uid);
							addHeader = true;
						}
						else {
							addHeader = false;
						}
						header = getStackHeader(uid);
					}
					if (header == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for image: " + imgId);
						continue;
					}
					
					if (addHeader) {					
						notesToShow.add(header);
					}
					ArrayList imgNotes = m_rowsPerImageId.get(imgId);
					if (imgNotes != null) {
						for (Object o : imgNotes) {
							NoteRow row = (NoteRow)o;
							//make sure parent is set to this
							row.setParent(header);
							
							//show collapsed state, GUI needs to check if collapse button needs to be drawn							
							if (row.isCollapsed(true)) {
								continue;
							}
							notesToShow.add(row);
						}
					}
				}
			}
			
			
			// The visible list is swapped in whole before listeners are notified, so the table
			// never sees a half-built list.
			m_listData = notesToShow;
			this.fireTableDataChanged();
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the imageinfo with the given id from the in-memory list
	 * of cimages
	 * @param imgId
	 * @return
	 */
	private ImageInfo getImageInfo (int imgId) {
		for (CImage cimage : m_allImages) {            		
    		if (cimage.getImageID() == imgId) {
    			return cimage.getImageInfo();
    		}
    	}
		return null;
	}
	
	/**
	 * True if imageID or stack UID with the same value is
	 * in the list of selected images
	 * @param imageId
	 * @param stackUID
	 * @return
	 */
	private boolean isSelected (int imageId, String stackUID) {
		// Matches either the image itself or, when a stack UID is given, any selected image that
		// belongs to the same stack.
		for (ImageInfo info : m_selectedImages) {
			if (info.getImageID() == imageId) {
				return true;
			}
			else {
				String selectedStack = m_stackIdPerImageId.get(info.getImageID());
				if (selectedStack != null && 
					stackUID != null && selectedStack.equals(stackUID)) {
					//stack match
					return true;
				}
			}
		}
		return false;		
	}
	
	/**
	 * Returns the note row at the given row index, or null
	 * if there is no such row.
	 * @param rowIndex
	 * @return
	 */
	public NoteRow getNoteRowAt (int rowIndex) {
		NoteRow note = null;
		// Out-of-range indexes and non-NoteRow entries yield null instead of throwing.
		if ( m_listData != null && rowIndex < m_listData.size() && rowIndex >= 0) {
			Object o = m_listData.get(rowIndex);
			if (o instanceof NoteRow) {
				note = (NoteRow)o;
			}			
		}
		return note;
	}
	
	/**
	 * The header with the given studyid
	 * @param studyId
	 * @return
	 */
	private NoteRow getStudyHeader (int studyId) {
		return getHeader (studyId, null, 0);
	}
	
	/**
	 * The header with the given imageID
	 * @param imgId
	 * @return
	 */
	private NoteRow getImageHeader (int imgId) {
		return getHeader (0, null, imgId);
	}	
	
	private NoteRow getStackHeader (String uid) {
		return getHeader (0, uid, 0);
	}
	
	/**
	 * The first header with the set studyId or stackUID or imageID.
	 * Set the others to 0 or null.
	 * @param studyId
	 * @param stackUID
	 * @param imgid
	 * @return
	 */
	private NoteRow getHeader (int studyId, String stackUID, int imgid) {
		for (NoteRow header : m_headers) {
			// A positive studyId takes priority; only study headers are checked then, and the
			// stack and image arguments are ignored.
			if (studyId > 0) {
				if (header.getType() == NoteRow.TYPE_HEADER_STUDY &&
					header.getStudyId() == studyId) {
					return header;
				}
				continue;
			}
			
			// A stack UID search skips headers without a UID; pass 0 for the IDs you are not
			// searching by.
			if (stackUID != null && header.getStackUID() != null) {
				if (header.getType() == NoteRow.TYPE_HEADER_STACK &&
					stackUID.equals(header.getStackUID())) {
					return header;
				}
				continue;
			}
			
			if (imgid > 0) {
				if (header.getType() == NoteRow.TYPE_HEADER_IMAGE &&
					header.getImageId() == imgid) {
					return header;
				}				
			}			
		}		
		return null;		
	}
	
	  //Returns a comparable Object of the row and column respectively.
	public Object getValueAt(int rowIndex, int columnIndex) {		
		// The same NoteRow is returned for every column of a row; the renderer chooses what to
		// draw.
		if ( rowIndex >= 0 && rowIndex < m_listData.size()) {
			
		     return getNoteRowAt (rowIndex);
		}
		else {
			return null;
		}		
		
	}	
}
