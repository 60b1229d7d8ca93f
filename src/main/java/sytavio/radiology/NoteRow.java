/*
 * Models one row of the radiology notes table: either a header for an image, study, group or
 * stack, or a row that carries one note. Rows are built only through the static factories, which
 * fill the ids a row needs and leave the rest at 0 or null. A row can be linked to a parent
 * header. isCollapsed with checkParent true then reads the collapsed state from the top of that
 * chain.
 */
package sytavio.radiology;

import sytavio.notes.ADentalNote;

public class NoteRow {
    /**
     * Type codes kept in m_type and read back through getType. TYPE_HEADER_GROUP is reachable only
     * through createHeader.
     */
    public static int TYPE_NOTE = 0;
    public static int TYPE_HEADER_IMAGE = 1;
    public static int TYPE_HEADER_STUDY = 2;
    public static int TYPE_HEADER_GROUP = 3;
    public static int TYPE_HEADER_STACK = 4;
    
    ADentalNote m_note;
    boolean m_isHeader = false;
    boolean m_hasLink = false;
    int m_type = TYPE_NOTE;
    int m_imgId = 0;
    int m_studyId = 0;
    int m_view3dID = 0;
    String m_text = null;
    String m_stackUID = null;
    boolean m_isCollapsed = false;
    NoteRow m_parent = null;
    
    private NoteRow(final ADentalNote note, final boolean header, final int type, final String text, final boolean hasLink, final int imgId, final int studyId, final int viewID, final String stackUID) {
        m_note = note;
        m_isHeader = header;
        m_type = type;
        m_text = text;
        m_hasLink = hasLink;
        m_imgId = imgId;
        m_studyId = studyId;
        m_view3dID =  viewID;
        m_stackUID = stackUID;
    }
    
    /**
     * Stack headers always report a link. The renderer uses the image id to fetch the header
     * thumbnail.
     */
    public static NoteRow createStackHeader(final String headerText, final int imgIdForThumbnail, final String stackUID) {
        return createHeader(TYPE_HEADER_STACK, headerText, true, imgIdForThumbnail, 0, stackUID);
    }

    public static NoteRow createImgHeader(final String headerText, final boolean hasLink, final int imageId) {
        return createHeader(TYPE_HEADER_IMAGE, headerText, hasLink, imageId, 0, null);
    }

    public static NoteRow createStudyHeader(final String headerText, final int studyId) {
        return createHeader(TYPE_HEADER_STUDY, headerText, true, 0, studyId, null);
    }
    
    public static NoteRow createHeader(final int headerType, final String headerText, final boolean hasLink, final int imageId, final int studyId, final String stackUID) {
        return new NoteRow(null, true, headerType, headerText, hasLink, imageId, studyId, 0, stackUID);
    }
    
    /**
     * A null note gives a row with every id 0 and no link. Otherwise the link flag needs a
     * positive 3D view id: 7 gives a link, 0 does not.
     */
    public static NoteRow createRow(final ADentalNote note) {
        int imgId = 0;
        int studyId = 0;
        int viewID = 0;
        if(note != null) {
            imgId = note.getImageID();
            studyId = note.getStudyID();
            viewID = note.getView3dID();
        }
        boolean hasLink = viewID > 0;
        return new NoteRow(note, false, TYPE_NOTE, null, hasLink, imgId, studyId, viewID, null);
    }
    
    public boolean isHeader() {
        return m_isHeader;
    }
    
    public boolean hasLink() {
        return m_hasLink;
    }

    public int getType() {
        return m_type;
    }

    public int getImageId() {
        return m_imgId;
    }

    public int getStudyId() {
        return m_studyId;
    }

    public int getView3dId() {
        return m_view3dID;
    }
    
    public void setParent(final NoteRow parent) {
        m_parent = parent;
    }
    
    public void setCollapsed(final boolean collapse) {
        m_isCollapsed = collapse;
    }
    
    /**
     * With checkParent true, a row that has a parent ignores its own flag and returns the root's.
     * For example, an uncollapsed note under a collapsed header returns true.
     */
    public boolean isCollapsed(final boolean checkParent) {
        if(checkParent) {
            if(m_parent != null) {
                return m_parent.isCollapsed(checkParent);
            }
        }
        return m_isCollapsed;
    }
    
    public ADentalNote getNote() {
        return m_note;
    }

    public String getText() {
        return m_text;
    }
    
    public String getStackUID() {
        return m_stackUID;
    }

}
