/*
 * Connects the client services interface to one DentalRecord. It selects case-history notes linked
 * to an image and derives a short evaluation abbreviation for each image. It also adds printed and
 * exported imaging notes and reports pregnancy and primary teeth. Abbreviations are cached per
 * image ID: getImageEvaluationAbbreviation and updateEvaluation fill the cache, and
 * resetAbbreviations empties it. addAttachment and setSelectedWith do nothing when no record is
 * set, while the other record-based methods read it directly.
 */
package sytavio.menus;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.LinkedList;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;

import solmetra.types.CUser;

public class DentalRecordServices implements IDentalRecordServices  {

	private DentalRecord m_DR;
	/**
	 * Cache of abbreviations keyed by image ID; as a Hashtable it rejects null values, which is
	 * why a null abbreviation is never stored.
	 */
	private Hashtable<Integer, String> m_Abbreviations = new Hashtable<>();
	
	public DentalRecordServices(DentalRecord dr) {
		
		m_DR = dr;
		
	}

	public void setDR(DentalRecord dr) {
		
		m_DR = dr;
	}

	public void resetAbbreviations() {
		
		// Swaps in a new table instead of clearing, so a table obtained earlier from
		// getAbbreviations keeps its old entries.
		m_Abbreviations = new Hashtable<>(); 
	}
	
	public Hashtable<Integer, String> getAbbreviations(){
		
		return m_Abbreviations;
	}
	
	public void updateEvaluation(int imageID, String eval) {

		// Overrides whatever was cached, and later lookups for this image return it without
		// scanning the notes.
		m_Abbreviations.put(imageID, eval);
	}
	
	public RootDesc getClinicalContent() {
		
		return m_DR.getClinicalContent();
	}
	
	public DentalRecord getDentalRecord() {
		
		return m_DR;
	}
	
	public void addAttachment() {
		
		if(m_DR != null) {
			
			m_DR.getCaseHistoryPanel().attach();
		}
		
	}
	
	public void setSelectedWith(CImage image) {
		
		if(m_DR != null) {
			
			ADentalNote note = null;
			
System.out.println("DentalRecordServices:setSelectedWith:" + image.getImageID());
		
			// The label lets the inner loop over linked image IDs end the whole search, so the
			// first note in list order whose own or linked image ID matches is selected.
			notes:
			for(ADentalNote n : m_DR.getDentalNotesMgr().getDentalNotes()) {
				
				if(n.getImageID() == image.getImageID()) {
					
					note = n;
					break;
				}
				else {
					
					for(Integer id : n.getImageLinkIds()) {
						
						if(id == image.getImageID()) {
							
							note = n;
							break notes;
						}
					}
				}
			}
			
			// With no matching note the current selection is left unchanged.
			if(note != null) {
System.out.println("DentalRecordServices:setSelectedWith:note found");				
				m_DR.getCaseHistoryPanel().selectNote(note);
			}
		}
	}
	
	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies) {
		
		// A cached hit returns at once, including a "?" cached earlier for an image with no
		// evaluation.
		String res = m_Abbreviations.get(imageID);
		
		if(res != null) {
			
			return res;
		}
	
		// After ten interrupted scans the method falls through to "?" without caching it.
		int i;	
		// retry while the note list is being modified concurrently
		for(i = 0; i < 10; i++) {
		
			try {
				
				LinkedList<ADentalNote> notes = m_DR.getDentalNotesMgr().getDentalNotes();
			
				for(ADentalNote note : notes) {
				
					if(note.getNoteType() != NoteTypeType.IMAGE_EVALUATION) continue;
				
					if(note.getNoLongerApplies()) continue;
				
					boolean found = false;
				
					// A study-level note matches only if its study is in the supplied list and
					// contains the image; with null studies it never matches.
					if(note.getStudyID() != 0) {
					
						CStudy cstudy = null;
						if(studies != null) {
					
							for(CStudy study : studies) {
							
								if(study.getStudy().getStudyID() == note.getStudyID()) {

									cstudy = study;
									break;
								}
							}
						}
					
						if(cstudy != null) {
					
							CStudyImage csi = cstudy.findImageByID(imageID);
							if(csi != null) found = true;
						}
					}
					else {
					
						// An image-level note matches only for the same image and a treatment plan
						// ID of zero.
						if(note.getImageID()== imageID) {
						
							if(note.getTreamentPlanID() == 0) {
							
								found = true;
							}
						}
					}
				
					if(found == true) {
					
						// The abbreviation comes from the last menu node on the note's path,
						// chosen by its approval state; with no node the scan goes on to the next
						// note.
						DentalMenuItem item = note.getMenuPath().getFinalNode(m_DR.getClinicalContent());
						if(item != null) {
					
							res = item.getAbbreviation(note.getApprovalState());
						
							// A blank abbreviation is returned as it is but is not cached.
							if(res != null && res.trim().length() < 1) {
							
System.out.println("DentalRecordServices:getImageEvaluationAbbreviation:bad eval string");							
								return res;
							}
							else if(res == null) {
System.out.println("DentalRecordServices:getImageEvaluationAbbreviation:null eval string");								
							}				
						
							// A null abbreviation is returned as null without being cached.
							if(res != null) m_Abbreviations.put(imageID, res);
							return res;
						}
					}
				}
			
				// No current evaluation note matched, so "?" is cached and later calls skip the
				// scan.
				res = "?";
				m_Abbreviations.put(imageID, res);
				return res;

			} catch(ConcurrentModificationException ex) {

				// Waits 100 ms before scanning the list again; an interruption is ignored.
				try{Thread.sleep(100);}catch(InterruptedException nex) {}
			}
		}
		
		return "?";
	}
	
	public void insertImagePrintedCaseHistoryNote(CImage image, CUser au) {

		// A global flag can turn printed-image notes off.
		if(!DentalRecord.m_CreatePrintoutNote) return;
		
		
		ADentalNote note = ADentalNote.createImagingNote(m_DR, 
				NoteTypeType.IMAGE_PRINTED, new MenuPath(MenuRoot.IMAGE_PRINTED_MENU_ID), image.getImageID(), MenuViewItem.formImageRefString(image) );

		// The note is saved first, and when an approving user is given it is then approved and
		// saved a second time.
		m_DR.getDentalNotesMgr().addNote(note);
		m_DR.getDentalNotesMgr().updateDatabase();
		
		if(au != null) {
			
			note.setApproved(m_DR, ApprovalStatus.APPROVED, au.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}

	public void insertImageExportedCaseHistoryNote(CImage image, CUser au) {

		// The same pattern as for printed notes, switched by its own export flag.
		if(!DentalRecord.m_CreateExportNote) return;
		
		ADentalNote note = ADentalNote.createImagingNote(m_DR, 
				NoteTypeType.IMAGE_EXPORTED, new MenuPath(MenuRoot.IMAGE_EXPORTED_MENU_ID), image.getImageID(), MenuViewItem.formImageRefString(image) );
		
		m_DR.getDentalNotesMgr().addNote(note);
		m_DR.getDentalNotesMgr().updateDatabase();
		
		if(au != null) {
			
			note.setApproved(m_DR, ApprovalStatus.APPROVED, au.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}

	public boolean isPatientPregnant() {
		
		// A record without a medical history counts as not pregnant.
		if(m_DR.getMedicalHistoryMgr() == null) return false;
		
		return m_DR.getMedicalHistoryMgr().isPregnant();
	}

	public  int getPrimaryTeethMask() {
		
		int mask = 0;

		Mouth m = m_DR.getModel();
		
		// Each primary tooth sets bit intValue - 1; for example, sites with int values 1 and 3
		// give mask 0b101 = 5, and END itself is never checked.
		for(ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next() ) {
			
			if(m.getTooth(t).isPrimary())
				  mask |= (1 <<(t.intValue() - 1));
		}
		
		return mask;
	}

}
