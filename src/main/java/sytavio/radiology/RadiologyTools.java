/*
 * Static helpers that turn dental notes and image metadata into display and report text.
 * getNoteString and getHeaderLinkString build a note's label and its HTML link header from the
 * note's menu path, resolved against the clinical content. keepOnlyImagingNotes and the sort
 * methods filter and order note lists. createStatementForImage chains filtering, sorting and
 * getNoteString into one plain-text line per note, and createStatementForStack repeats it over a
 * stack of images.
 */
package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import sytavio.enums.NoteTypeType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.MenuViewItem;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class RadiologyTools {
  private RadiologyTools() {
    // Do not create objects of the static tools class
  }
  
  /**
   * Joins the menu texts of every path level but the last, each followed by a space, then adds the
   * note's own text, all with tags stripped; a path of size 3 contributes indices 0 and 1. With
   * html true, bold, strikethrough and a colour chosen by the root menu id at index 0 are opened
   * in front. A note without a menu path yields an empty string.
   */
  public static String getNoteString(ADentalNote note, RootDesc clinicalContent, boolean html) {
    MenuPath path = note.getMenuPath();
    String str = "";
    if (path != null) {
      if (html) {
        if (note.isAlert() || note.getNoteType() == NoteTypeType.CONSULTATION)
          str += "<b>";
        if (note.getNoLongerApplies())
          str += "<font style=\"text-decoration:line-through\">";

        if (path.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION)
          str += "<font color=green>";
        if (path.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC)
          str += "<font color=#800080>";
        if (path.getMenuIDat(0) == MenuRoot.MAIN_DIAGNOSIS)
          str += "<font color=#FF8C00>";
        if (path.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES)
          str += "<font color=blue>";
      }
      for (int i = 0; i < path.size() - 1; i++) {
        String curstr = path.getMenuText(clinicalContent, i);
        curstr = StrTools.stripTags(curstr, html);
        str += StrTools.stripTags(curstr, html);
        str += " ";
      }
      String fs = note.asString(clinicalContent, true);
      fs = StrTools.stripTags(fs, html);
      str += fs;
    }
    return str;
  }
  
  /**
   * Returns null without clinical content. The "[i]" and "[dn]" markers, searched in every path
   * level including the last, decide whether the study or image link and the no-longer-applies
   * link are added. Image links, consult text and free text are added whenever present. The result
   * is always wrapped in html tags, so a note with nothing to show gives "<html></html>".
   */
  public static String getHeaderLinkString(ADentalNote note, RootDesc clinicalContent) {
    if (clinicalContent == null)
      return null;
    
    MenuPath path = note.getMenuPath();
    boolean hasImgLinkTag = false;
    boolean hasNoteLinkTag = false;
    if (path != null) {
      for (int i = 0; i < path.size(); i++) {
        String curstr = path.getMenuText(clinicalContent, i);
        if(curstr.indexOf("[i]") >= 0)
          hasImgLinkTag = true;
        if(curstr.indexOf("[dn]") >= 0)
          hasNoteLinkTag = true;
      }
    }
    
    String withlink = "<html>";
    if (hasImgLinkTag) {
      // A study reference wins over an image reference; only one of them is linked.
      if (note.getStudyRefString() != null)
        withlink += " " + StrTools.getLinkString(note.getStudyRefString());
      else if (note.getImageRefString() != null)
        withlink += " " + StrTools.getLinkString(note.getImageRefString());
    }
    if (hasNoteLinkTag) {
      if (note.getNoLongerAppliesRefString() != null)
        withlink += " " + StrTools.getLinkString(note.getNoLongerAppliesRefString());
    }
    if (note.getImageLinksString() != null)
      withlink += " " + note.getImageLinksString();
    
    if (note.getConsultString() != null)
      withlink += " <b>" + note.getConsultString() + "</b>";
    if (note.getFreeTextString() != null)
      withlink += " <b>" + note.getFreeTextString() + "</b>";
    
    withlink += "</html>";
    return withlink;
  }
  /**
   * With withLink, the reference text, after any "smart" prefix, is wrapped as an HTML link.
   */
  public static String getHeaderString(ImageInfo info, boolean withLink, boolean isSmartpan) {
    String text = MenuViewItem.formImageRefString(info);
    if (isSmartpan)
      text = "smart" + text;
    
    if (withLink) {
      String linkstuff = StrTools.getLinkString(text);
      text = "<html>" + linkstuff + "</html>" ;
    }
    return text;
  }
  
  public static boolean is3dVolume(ImageInfo info) {
    // image type 5 with sub type 1 is a volume study
    if ((info.getImageType() == 5)  &&
        (info.getImageSubType() == 1)) { 
      return true;
    }
    return false;
  }
  /** 
   * Returns the dental notes that are referencing the image id.
   * Returns an empty list if the image id is not found in any note.
   */
  public static ArrayList<ADentalNote> keepOnlyNotesForImage(AbstractList<ADentalNote> allNotes, int imageId) {
    return keepOnlyImagingNotes(allNotes, 0, imageId);
  }
  /* 
   * Returns a new list of all notes that are associated with an image or a study.
   */
  public static ArrayList<ADentalNote> keepOnlyImagingNotes(AbstractList<ADentalNote> allNotes)  {
    return keepOnlyImagingNotes(allNotes, 0, 0);
  }
  /** 
   * Returns all dental notes that are associated with imaging. If study or image ID is non zero,
   * only the notes of that study or image are kept.  
   */

  private static ArrayList<ADentalNote> keepOnlyImagingNotes(
      AbstractList<ADentalNote> allNotes, int wantedStudyId, int wantedImageId) {
    // Setting both ids is only logged; the loop then filters by study, since that check comes
    // first.
    if(wantedStudyId > 0 && wantedImageId > 0)
      RxLogWriter.writeLogMsg("RadiologyTools: keepOnlyImagingNotes: Internal error, wantedStudyId & wantedImageId > 0");
    
    ArrayList<ADentalNote> notes = null;
    // Filters a copy, so the caller's list is left unchanged; null input gives an empty list.
    if (allNotes != null)
      notes = new ArrayList<ADentalNote>(allNotes);
    else
      notes = new ArrayList<ADentalNote>();

    ListIterator<ADentalNote> itr = notes.listIterator();
    while (itr.hasNext()) {
      ADentalNote note = itr.next();
      // Notes tied to neither an image nor a study are dropped in every mode. With wantedImageId
      // 7, a note with image 7 stays, and one with image 0 and study 3 goes.
      if (note.getImageID() == 0 && note.getStudyID() == 0) {
        itr.remove();
        continue; //Don't add this note
      }
      if (wantedStudyId != 0) {
        if (note.getStudyID() != wantedStudyId)
          itr.remove(); //Don't add this note
        continue;
      } else if (wantedImageId != 0) {
        if (note.getImageID() != wantedImageId)
          itr.remove(); //Don't add this note
        continue;
      }
    }
    return notes;
  }

  /** Sorts the notes by image id and then by note id; notes without a note id go last.
   */
  public static void sortNotesByImageID(AbstractList<ADentalNote> notes) {
    // Sorts the caller's list in place.
    Collections.sort(notes, new Comparator() {
      public int compare(Object o1, Object o2) {
        ADentalNote note1 = (ADentalNote)o1;
        ADentalNote note2 = (ADentalNote)o2;
        // Sorts ascending by image id, then by note id, with a note id of 0 placed after its
        // image's other notes. As (image, note) pairs, (2,5), (1,9), (2,0), (2,3) sort to (1,9),
        // (2,3), (2,5), (2,0).
        int retVal =  note1.getImageID() -  note2.getImageID();
        if(retVal == 0) {
          if(note1.getNoteID() == 0)
            return 1;
          if(note2.getNoteID() == 0)
            return -1;
          //When sorting within a same image id, sort using db ids
          retVal = note1.getNoteID() - note2.getNoteID();
        }
        return retVal;
      }      });
  }
  /**
   * Uses the same ordering as sortNotesByImageID, keyed on study id.
   */
  public static void sortNotesByStudyID(AbstractList<ADentalNote> notes) {
    Collections.sort(notes, new Comparator() {
      public int compare(Object o1, Object o2) {
        ADentalNote note1 = (ADentalNote)o1;
        ADentalNote note2 = (ADentalNote)o2;
        int retVal =  note1.getStudyID() -  note2.getStudyID();
        if(retVal == 0) {
          if(note1.getNoteID() == 0)
            return 1;
          if(note2.getNoteID() == 0)
            return -1;
          //When sorting within a same study id, sort using db ids
          retVal = note1.getNoteID() - note2.getNoteID();
        }
        return retVal;
      }      });
  }
  /**
   * Concatenates each image's statement in stack order; a null stack gives an empty string.
   */
  public static String createStatementForStack(AbstractList<ADentalNote> notes, LinkedList<CImage> imgStack, RootDesc clinicalContent, String notePrefix) {
    StringBuffer buf = new StringBuffer();
    if(imgStack != null) {
      for(CImage cimage : imgStack) {
        String statement = createStatementForImage(notes, cimage.getImageID(), clinicalContent, notePrefix);
        buf.append(statement);
      }
    }
    return buf.toString();
  }
  /**
   * Builds one plain-text line per note on the image, in note id order, each with the optional
   * prefix and ending in the platform line separator; exported, retake and printed notes are
   * skipped.
   */
  public static String createStatementForImage(AbstractList<ADentalNote> notes, int imageId, RootDesc clinicalContent, String notePrefix) {
     StringBuffer buf = new StringBuffer();
     ArrayList<ADentalNote> sortedNotes = RadiologyTools.keepOnlyNotesForImage(notes, imageId);
     RadiologyTools.sortNotesByImageID(sortedNotes);
     for(ADentalNote note : sortedNotes) {
         NoteTypeType type = note.getNoteType();
         if( type != NoteTypeType.IMAGE_EXPORTED &&
             type != NoteTypeType.IMAGE_RETAKE &&
             type != NoteTypeType.IMAGE_PRINTED) {
           if(notePrefix != null)
             buf.append(notePrefix);
           String text = RadiologyTools.getNoteString(note, clinicalContent, false);
           // Removes leftover <a> and </a> tags; the patterns hold no regex metacharacters, so
           // replaceAll matches them literally.
           text = text.replaceAll("<a>", "");
           text = text.replaceAll("</a>", "");
           buf.append(text);
           String separator =  System.getProperty("line.separator");
           buf.append(separator);
         }
       }
       return buf.toString();
     }
  /**
   * Keeps list order; null input returns null, not an empty list.
   */
  public static LinkedList<CImage> createCImageList(List<ImageInfo> infos) {
    if(infos == null)
      return null;
    LinkedList<CImage> cimages = new LinkedList<CImage>();
    for(ImageInfo info : infos) 
      cimages.add(new CImage(info, null));
    
    return cimages;
  }
/**
   * Returns true if the list contains just one image or if list contains images
   * that  are from same stack.
   * Returns false if list is null or empty.
   */
  public static boolean containSingleImageOrStack(LinkedList<CImage> images) {
    // One image is enough, whatever its stack id. With more, every image needs a non-negative
    // stack id equal to the first one's: 4, 4, 4 gives true, 4, 4, 5 stops at the third with
    // false, and 4, -1 gives false.
    boolean onlyOne = false;
    if(images != null) {
      if (images.size() == 0)
        onlyOne = false;
      else if (images.size() == 1)
        onlyOne = true;
      else if (images.size() > 1) {
        boolean sameStack  = false;
        int prevStackId = -1;
        for (CImage cimage : images) {
          // attribute 171 holds the stack id
          int stackId = cimage.getIntAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
          if(stackId < 0) {
            sameStack = false;
            break; 
          }
          if(prevStackId < 0) {
            prevStackId = stackId;
            sameStack = true;
          } else if(prevStackId != stackId) {
            sameStack = false;
            break;
          } else {
            sameStack = true;
          }
        }
        onlyOne = sameStack;
      }
    }
    return onlyOne;
  }
}
