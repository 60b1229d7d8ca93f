/*
 * Keeps the in-memory case history notes of the selected patient and is the hub between the
 * server, the note objects and the views that draw them. A patient change reads the note rows,
 * their attributes and their sessions through the dental record proxy, builds note objects, links
 * no-longer-applies, consultation and free-text notes to the notes they refer to, and sorts them
 * by recording time. New notes are appended and marked dirty; updateDatabase lets every note write
 * itself, drops deleted ones and replays the list to the registered listeners, which clear and
 * rebuild their views. A one-minute Swing timer and every replay also re-check image approval
 * expiry and push image evaluation abbreviations to the imaging side. Perio measurements can be
 * held as provisional notes that are shown but not stored until a final commit.
 */
package sytavio.notes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.tools.DbTools;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IPlanChangeListener;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Registers itself as patient change listener in the constructor and as imaging plan change
 * listener for each loaded note that carries an imaging plan; both kinds of change end in a replay
 * of the notes to the listeners.
 */
public class DentalNotesMgr implements IPatientChangeListener, IPlanChangeListener
{


    /**
     * Read once at class load; true whenever the DEBUG_NOTES_READ system property is defined,
     * whatever its value.
     */
    private static boolean DEBUG_READ = System.getProperty("DEBUG_NOTES_READ") != null;

// the list of notes managed by the DentalNotesMgr
    private LinkedList<ADentalNote> m_Notes = new LinkedList<ADentalNote>();

    /**
     * Returns the live list itself, as getNotes does, so a caller that adds or removes elements
     * changes the manager's state without setting the dirty flag or notifying listeners.
     */
    public LinkedList<ADentalNote> getDentalNotes()
    {
        return m_Notes;
    }

// true if there are notes which have not been written to the database
    private boolean m_Dirty;

    /**
     * Static, so constructing a second manager replaces the record that every instance, including
     * the first one's timer, then works with.
     */
    private static DentalRecord m_DR;

// the internal group ID for storing groups of notes which relate to a single
// action
    private int m_NextGroup = 0;

// a DentalNote listener is a class which has to be informed about the
// availability of new notes.
    private LinkedList m_DentalNoteListeners = new LinkedList();

    /**
     * Set by connectViaProxy; readFromDatabase dereferences it whenever the manager is not
     * stand-alone, so the proxy must be connected before a patient is set.
     */
    private IDentalRecordProxy m_DentalRecordProxy;

    /**
     * Static like the record field, so each connectViaProxy call replaces it for all instances.
     */
    private static IResourceProxy m_ResourceProxy;

    /**
     * Seeded from the clock and shared by all instances; its only use here is generateFreeGroupID.
     */
    private static Random m_GroupGenerator = new Random(System.currentTimeMillis());

// true, if the application is run in stand alone mode
// (without the server)
    private boolean m_Standalone;

    private static Hashtable<Integer, String> m_Names;


    /**
     * Cleared on every setPatient call, also when the patient becomes null; only setSession gives
     * it a value.
     */
    private DentalSession m_Session;

// perio notes which are shown but not yet stored in the database
    LinkedList<ADentalNote> m_ProvisionalPerio;

    /**
     * The record must not be null, since the constructor registers with it at once; the timer
     * started here keeps running for the life of the application and calls the expiry check every
     * minute.
     */
    public DentalNotesMgr(boolean standalone, DentalRecord dr)
    {
        m_Standalone = standalone;
        m_DR = dr;
        m_DR.addPatientChangeListener(this);

        // A Swing Timer fires its listener on the event dispatch thread and repeats by default, so
        // 60000 ms means one expiry check per minute alongside the checks made by each replay.
        Timer timer = new Timer(60000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkExpiredApprovals();
            }
        });
        timer.start();

    }

    /**
     * Builds a table from image ID to evaluation abbreviation out of the active IMAGE_EVALUATION
     * notes and writes it to the record services and, when present, the imaging services. With
     * force false the per-image comparison runs only when the number of entries differs from the
     * stored table; with force true every stored entry is rewritten. Only image IDs already
     * present in the stored table are written.
     */
    public void checkImageEvaluations(boolean force)
    {
        // Stand-alone mode has no server side to hold evaluations, so there is nothing to sync.
        if (m_DR.inStandAloneMode())
        {
            return;
        }
        // The abbreviations currently known to the record services, keyed by image ID; they are
        // the baseline that the new table is compared with.
        Hashtable<Integer, String> old = m_DR.getDentalRecordServices().getAbbreviations();
        Hashtable<Integer, String> haseval = new Hashtable<Integer, String>();
        for (ADentalNote note : m_Notes)
        {
            // Notes withdrawn through no-longer-applies are skipped, so an image whose only
            // evaluation note was withdrawn has no new value and falls back to "?" below.
            if (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION && note.getNoLongerApplies() == false)
            {// ignore those
                // A note tied to a study evaluates every image of that study: each template
                // image's topmost study image gets the same abbreviation.
                if (note.getStudyID() != 0)
                {
                    // The study list is fetched again for each study-linked note and searched
                    // linearly by study ID; when no study matches, the note contributes nothing.
                    ArrayList<CStudy> studies = m_DR.getImaginServices().getStudies();
                    CStudy cstudy = null;
                    if (studies != null)
                    {
                        for (CStudy study : studies)
                        {
                            if (study.getStudy().getStudyID() == note.getStudyID())
                            {
                                cstudy = study;
                                break;
                            }
                        }
                    }
                    if (cstudy != null)
                    {
                        MenuPath mp = note.getMenuPath();
                        Iterator it = cstudy.getCTemplateImages().iterator();
                        while (it.hasNext())
                        {
                            CTemplateImage cti = (CTemplateImage) it.next();
                            CStudyImage csi = cti.getTopmostStudyImage();
                            if (csi != null && csi.getCDecodedImage() != null)
                            {
                                int imageid = csi.getCDecodedImage().getImageID();
                                // A menu path needs at least two nodes before a final menu item is
                                // resolved; a shorter path, or one whose final item cannot be
                                // found in the clinical content, is entered as "?".
                                if (mp != null && mp.size() > 1)
                                {
                                    DentalMenuItem dmi = mp.getFinalNode(m_DR.getClinicalContent());
                                    if (dmi != null)
                                    {
                                        // The abbreviation depends on the note's approval state,
                                        // so an approval change alone can change the text shown
                                        // for the image.
                                        String neval = dmi.getAbbreviation(note.getApprovalState());
                                        // Hashtable.put replaces any earlier value, so when
                                        // several notes evaluate the same image the note that
                                        // comes last in list order decides its abbreviation.
                                        haseval.put(imageid, neval);
                                    }
                                    else
                                    {
                                        haseval.put(imageid, "?");
                                    }
                                }
                                else
                                {
                                    haseval.put(imageid, "?");
                                }
                            }
                        }

                    }
                }
                else
                {
// linked directly by imageid
                    if (note.getImageID() != 0)
                    {
                        // Same resolution as in the study branch, but for the single image the
                        // note names directly; a note with neither study ID nor image ID is
                        // ignored.
                        MenuPath mp = note.getMenuPath();
                        if (mp != null && mp.size() > 1)
                        {
                            DentalMenuItem dmi = mp.getFinalNode(m_DR.getClinicalContent());
                            if (dmi != null)
                            {
                                String neval = dmi.getAbbreviation(note.getApprovalState());
                                haseval.put(note.getImageID(), neval);
                            }
                            else
                            {
                                haseval.put(note.getImageID(), "?");
                            }
                        }
                        else
                        {
                            haseval.put(note.getImageID(), "?");
                        }
                    }
                }
            }
        }
// one may be deleted
        if (old.size() != haseval.size() || force == true)
        {// check if they are identical
            // Only stored image IDs are visited. Example: stored {5:"C", 7:"X"} and new {5:"C"}
            // differ in size, so with force false entry 5 stays as it is and entry 7, having no
            // new value, is rewritten as "?".
            Iterator it = old.keySet().iterator();
            while (it.hasNext())
            {
                Integer imageid = (Integer) it.next();
                String neval = haseval.get(imageid);
                boolean replaceit = true;
                if (neval != null)
                {
                    // A matching value is left alone unless force is set, in which case it is
                    // written again unchanged.
                    if (old.get(imageid).equals(neval) && force == false)
                    {// don't replace it, it's correct
                        replaceit = false;
                    }
                }
                if (replaceit)
                {
                    // A blank new abbreviation ends the whole method at this point, so images
                    // later in the iteration are not written in this pass.
                    if (neval != null && neval.trim().length() < 1)
                    {// empty string not allowed
                        return;
                    }
                    // An image whose evaluation note no longer exists or is withdrawn is written
                    // as "?".
                    if (neval == null)
                    {
                        neval = "?";
                    }
                    // The imaging services may be absent and are then skipped, while the record
                    // services table is updated in every case.
                    if (m_DR.getDRImaginServices() != null)
                    {
                        m_DR.getDRImaginServices().setImageEvaluationAbbrevation(imageid, neval);
                    }
                    m_DR.getDentalRecordServices().updateEvaluation(imageid, neval);
                }
            }
        }
    }

    /**
     * Runs from the one-minute timer and at the start of every replayNotes call; it asks each note
     * to compare its image approval with the server date and time, and stores and replays only
     * when at least one note reports a change.
     */
    public void checkExpiredApprovals()
    {
        RxDateTime now = m_DR.getServerTime();
        boolean b = false;
        for (ADentalNote note : m_Notes)
        {// check if it has expired something
//TODO: check regarding multiple notes with the same plan
            b |= note.checkIfImageApprovalExpired(m_DR, now.m_Date, now.m_Time);
        }
        if (b == true)
        {// something was changed
            // updateDatabase replays on its own only when a note is dirty, so the unconditional
            // replay here makes the listeners see expired approvals in every case.
            updateDatabase();
            replayNotes(null);
        }
    }

    public CPatient getPatient()
    {
        return m_DR.getCPatient();
    }

    /**
     *  Get the ID of the selected patient
     */
    public int getPatientID()
    {
        // -1 stands for "no patient selected"; callers have to check for it before using the ID.
        if (m_DR.getCPatient() == null)
        {
            return -1;
        }
        return m_DR.getCPatient().getPersonID();
    }

    /**
     * Get the access reason for the current patient
     * @return the current access reason
     */
    public int getAccessReason()
    {
        if (m_DR.getCPatient() == null)
        {
            // With no patient selected the access reason is 0 instead of a value read from the
            // patient.
            return 0;
        }
        return getPatient().getAccessReason();
    }

    /**
     *  Get the current user ID
     */
    public int getUserID()
    {
        if (m_DR.getCUser() == null)
        {
            // -1 stands for "no user logged in", mirroring getPatientID.
            return -1;
        }
        return m_DR.getCUser().getUser().getPersonID();
    }

    /**
     *  Get the current user object
     */
    public CUser getUser()
    {
        return m_DR.getCUser();
    }

    public DentalSession getSession()
    {
        return m_Session;
    }

    public void setSession(DentalSession session)
    {
        m_Session = session;
    }

    /**
     *  Set the patient for the DentalNotesMgr. If the Patient is not null, the
     *  notes for the patient are read. Otherwise the notes are cleared.
     */
    public void setPatient(CPatient c)
    {
        // A session belongs to one patient, so it is dropped before any notes of the new patient
        // are read.
        m_Session = null;
        if (c != null)
        {
            // The order matters: the notes must be loaded before evaluations are pushed, forced so
            // the imaging side matches the new patient, and only then replayed to every listener.
            // readFromDatabase throws on failure, in which case the last two steps do not run.
            readFromDatabase();
            checkImageEvaluations(true);
            replayNotes(null);
        }
        else
        {
            // For a null patient only the list is emptied; listeners are not replayed here and
            // keep what they last showed until the next replay.
            m_Notes.clear();
        }
    }

    /**
     *  Are there notes which haven't been written to the database yet?
     */
    public boolean notesAreDirty()
    {
        // Set by addDentalNote and reset only by clearNotes and setNotes; updateDatabase does not
        // reset it.
        return m_Dirty;
    }

    /**
     *  Set the proxy connection which the nodeslistener needs to communicate with
     *  the server.
     */
    public void connectViaProxy(IDentalRecordProxy drp, IResourceProxy rp)
    {
        // The resource proxy is stored in a static field, so it applies to every manager instance.
        m_DentalRecordProxy = drp;
        m_ResourceProxy = rp;
    }

    /**
     *  Add a note to the list of notes. The note is "dirty" and needs to be
     *  uploaded to the database.
     */
    public void addDentalNote(ADentalNote note)
    {
        // Only stores the note and marks the manager dirty; listeners are told by addNote or
        // replaceNote, which build on this method.
        m_Notes.add(note);
        m_Dirty = true;
    }

    /**
     *  Add an initialization note
     */
    public void addInitializationNote()
    {
        // Requires a selected patient. The note resets the teeth and carries the patient's age in
        // months, an empty selection and an empty menu path.
        CPatient patient = getPatient();
        int dob = patient.getPerson().getDateOfBirth();
        System.out.println("DentalNotesMgr:addInitializationNote:dob:" + dob);
        // A date of birth of zero or less is treated as unknown and no note is created.
        if (dob > 0)
        {
            int age = RxTimeTools.getAgeInMonths(dob);

            ADentalNote note = new ADentalNote(m_DR, 0, null, NoteTypeType.NONE,
                    ActionType.RESET_TEETH, null, null, NumericInputType.NONE, age, "",
                    null, new PlainSelection(), new MenuPath(), 0, "",
                    null, false, false, false);
            // addNote shows the note in the listeners first, then updateDatabase writes it
            // straight away, so a patient opened without any notes gets one stored reset note.
            addNote(note);
            updateDatabase();
        }
    }

    /**
     *  Read all dental notes (= notes for dental procedures) for the
     *  selected patient from the database.
     */
    public void readFromDatabase()
    {
        // The list is cleared before the stand-alone check, so stand-alone mode always ends with
        // an empty list and no initialization note.
        m_Notes.clear();
        if (m_Standalone)
        {
            return;
        }
        try
        {
            // Requires a selected patient; the notes, the attributes and the sessions are all
            // queried by this person ID.
            int patientID = m_DR.getCPatient().getPerson().getPersonID();
            DentalSession xs = new DentalSession();
            xs.setPatientID(patientID);
            long t1 = 0;
            System.nanoTime();
            LinkedList<DentalNote> dental_notes = m_DentalRecordProxy.selectDentalNotes(patientID);
            LinkedList<DentalNoteAttr> dental_attrs = m_DentalRecordProxy.selectDentalNoteAttrs(patientID);

            // Groups the attribute rows by note ID. Example: rows for notes 4, 4 and 9 give {4:[a,
            // b], 9:[c]}.
            Hashtable<Integer, LinkedList<DentalNoteAttr>> attrs = new Hashtable<Integer, LinkedList<DentalNoteAttr>>();
            for (DentalNoteAttr dna : dental_attrs)
            {
                LinkedList<DentalNoteAttr> list = attrs.get(dna.getNoteID());
                if (list == null)
                {
                    list = new LinkedList<DentalNoteAttr>();
                }
                list.add(dna);
                attrs.put(dna.getNoteID(), list);
            }
            // Sessions are keyed by session ID; a note whose session is not in this table gets a
            // null session when it is built.
            LinkedList<DentalSession> slst = m_DentalRecordProxy.selectDentalSessions(xs);
            Hashtable<Integer, DentalSession> sessions = new Hashtable<Integer, DentalSession>();
            for (DentalSession ds : slst)
            {
                sessions.put(ds.getSessionID(), ds);
            }
            int nullc = 0;
            int fixed = 0;
            for (DentalNote note : dental_notes)
            {
                // Only rows with status 1 become note objects; rows with any other status are used
                // only by the inner loop below, as extra approval stamps.
                if (note.getStatus() == 1)
                {
                    int recordedBy = -1;
                    int approvedBy = -1;
                    int approvedDate = -1;
                    int approvedTime = -1;
                    recordedBy = note.getRecordedBy();
                    // The approver, date and time are taken from the row's update fields only when
                    // the row itself is APPROVED; otherwise they stay -1 and the approver name is
                    // looked up for -1.
                    if (note.getApprovalStatus() == ApprovalStatus.APPROVED.intValue())
                    {
                        approvedBy = note.getUpdatedBy();
                        approvedDate = note.getUpdatedDate();
                        approvedTime = note.getUpdatedTime();
                    }
                    String recordedName = getName(recordedBy);
                    String approvedName = getName(approvedBy);

                    LinkedList<DentalNoteAttr> alst = attrs.get(note.getNoteID());
                    // A note row without any attribute rows is skipped and only counted in nullc.
                    if (alst == null)
                    {
                        nullc++;
                    }
                    else
                    {

                        ADentalNote anote = new ADentalNote(m_DR, sessions.get((Integer) note.getSessionID()), note, alst, recordedName, approvedName, approvedDate, approvedTime, approvedBy);
                        // The plan change listener is registered once for each loaded note that
                        // carries an imaging plan.
                        if (anote.getImagingPlan() != null)
                        {
                            CImagingPlan.addPlanChangeListener(this);
                        }
                        int hits = 0;
                        // Scans every row again for approved rows of the same session that have a
                        // status other than 1, and adds one approval stamp per match. The cost
                        // grows with the square of the row count: 200 rows mean 40000 checks.
                        for (DentalNote notel : dental_notes)
                        {
                            if (notel.getSessionID() == note.getSessionID() && notel.getStatus() != 1 & notel.getApprovalStatus() == ApprovalStatus.APPROVED.intValue())
                            {
                                approvedBy = notel.getUpdatedBy();
                                approvedDate = notel.getUpdatedDate();
                                approvedTime = notel.getUpdatedTime();
                                approvedName = getName(approvedBy);
                                anote.addApprovedDateTimeByName(approvedDate, approvedTime, approvedBy, approvedName);
                                hits++;
                            }
                        }
                        m_Notes.add(anote);
                    }
                }
            }
            // Linking has to wait until all notes are loaded, because a reference may point to a
            // note that comes later in the rows.
            checkNoLongerAppliesRefs();
            // The initialization note is added and written only when no note survived loading; any
            // existing note suppresses it.
            if (m_Notes.isEmpty()) // yes,only when empty...
            {
                addInitializationNote();
            }
            // Orders the list by recording time; Collections.sort is stable, so notes with equal
            // times keep their database order.
            sortNotes();
        }
        catch (Exception e)
        {
            // On failure the list is emptied, the listeners are cleared and an
            // IllegalStateException wrapping the cause is thrown to the caller.
            System.out.println("DentalNotesMgr:readFromDatabase:" + e);
            e.printStackTrace(System.out);
            m_Notes.clear();
            // No replay follows, so the listeners drop the previous patient's notes here.
            for (Object dnl : m_DentalNoteListeners)
                ((DentalNoteListener) dnl).clearNotes();
            throw new IllegalStateException("DentalNotesMgr:readFromDatabase: notes could not be read", e);
        }

    }

    /**
     * Finds every note whose plan has the changed plan's ID and brings it up to date; the replay
     * runs later on the Swing event thread, and only when at least one note matched.
     */
    public void imagingPlanChanged(CImagingPlan plan)
    {
        boolean changed = false;

// find the plan corresponding to a note, and update it from the planchange
        for (ADentalNote note : m_Notes)
        {
            CImagingPlan noteplan = note.getImagingPlan();
            if (noteplan != null && noteplan.getPlan().getPlanID() == plan.getPlan().getPlanID())
            {
                // The note's old plan object is updated in place before the note gets the new
                // object, so anything still holding the old object also sees the new plan data.
                noteplan.setPlan(plan.getPlan());
                note.setImagingPlan(plan);
                // The used count is taken from the new plan's image count so the note's display
                // matches the plan.
                note.m_ImagingPlanUsed = plan.getImageCount();
                changed = true;
            }
        }
        if (changed)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    replayNotes(null);
                }
            });
        }
    }

    /**
     *  Handle the special notes (like "no longer applies", consultations and
     *  free texts) and link them to the notes they refer to
     */
    public void checkNoLongerAppliesRefs()
    {
        for (ADentalNote note : m_Notes)
        {// clear all connections to clear, this could be a redo operation
            // All links are cleared first, so calling this again after an update or a redo
            // rebuilds them instead of adding duplicates.
            note.clearNoLongerApplies();
            note.clearConsults();
            note.clearFreeTexts();
        }
        for (ADentalNote note : m_Notes)
        {
            if (note.getNoteType() == NoteTypeType.NO_LONGER_APPLIES)
            {
                // A reference of zero or less means no target. The target is the first note whose
                // note ID or history ID equals the reference, and it is stamped with the
                // withdrawing note's record date, time and recorder.
                int ref = note.getNoLongerAppliesRef();
                if (ref > 0)
                {
                    for (ADentalNote anote : m_Notes)
                    {
                        if (anote.getNoteID() == ref || anote.getNote().getHistoryID() == ref)
                        {
                            anote.setNoLongerApplies(true, false);
                            anote.setNoLongerAppliesDate(note.getNote().getRecordDate());
                            anote.setNoLongerAppliesTime(note.getNote().getRecordTime());
                            anote.setNoLongerAppliesBy(note.getNote().getRecordedBy());
                            anote.setNoLongerAppliesName(getName(note.getNote().getRecordedBy()));
                            break;
                        }
                    }
                }
            }
        }
        for (ADentalNote note : m_Notes)
        {
            // This pass comes after the no-longer-applies pass, so consultation and free-text
            // notes that have themselves been withdrawn are already flagged and skipped here.
            if (note.getNoteType() == NoteTypeType.CONSULTATION && note.getNoLongerApplies() == false)
            {
                int ref = note.getNoLongerAppliesRef();
                if (ref > 0)
                {
                    for (ADentalNote anote : m_Notes)
                    {
                        if (anote.getNoteID() == ref || anote.getNote().getHistoryID() == ref)
                        {
                            // Both branches set the consultation text; only a consultation
                            // recorded on a different date than its target also adds a reference
                            // to the consultation note. Example: a target from one day with a
                            // consultation the next day gets the text plus the reference.
                            if (anote.getRecordedDate() == note.getRecordedDate())
                            {// consultation was on the same date
                                // The consultation text is trimmed without a null check, so a
                                // consultation note needs input text.
                                anote.setConsult(note.getInputText().trim());
                                break;
                            }
                            else
                            {// add a reference to the consulatation, do it only once
                                anote.setConsult(note.getInputText().trim());
                                anote.addConsultRef(note);
                                break;
                            }
                        }
                    }
                }
            }
            if (note.getNoteType() == NoteTypeType.FREE_TEXT_NOTE && note.getNoLongerApplies() == false)
            {
                int ref = note.getNoLongerAppliesRef();
                if (ref > 0)
                {
                    for (ADentalNote anote : m_Notes)
                    {
                        if (anote.getNoteID() == ref || anote.getNote().getHistoryID() == ref)
                        {
                            if (anote.getRecordedDate() == note.getRecordedDate())
                            {// free text was on the same date
                                // A free text with null input is stored as an empty string;
                                // otherwise it is handled like a consultation, with a reference
                                // added only for a different date.
                                if (note.getInputText() != null)
                                {
                                    anote.setFreeText(note.getInputText().trim());
                                }
                                else
                                {
                                    anote.setFreeText("");
                                }
                                break;
                            }
                            else
                            {// add a reference to the free text, do it only once
                                if (note.getInputText() != null)
                                {
                                    anote.setFreeText(note.getInputText().trim());
                                }
                                else
                                {
                                    anote.setFreeText("");
                                }
                                anote.addFreeTextRef(note);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *  Convenience function to find out the name for a PersonID.
     */
    public static String getName(int id)
    {
        // Static and free of instance state, so it can be used before any patient is selected.
        return DbTools.getName(id);
    }

    /**
     *  Update the database. Writes any "dirty" notes to the database
     */
    public void updateDatabase()
    {
        // The elapsed time is printed in milliseconds at the end: 3500000 ns divided by 1000000
        // gives 3.
        long t1 = System.nanoTime();

        try
        {
            boolean needtoreplay = false;
            // Every note is asked to write itself, dirty or not; the dirty flag only decides
            // whether a relink and replay follow.
            for (ADentalNote note : m_Notes)
            {
                if (note.getDirty())
                {
                    needtoreplay = true;
                }
                // While a provisional perio batch exists its notes are not written; contains
                // compares with equals.
                if (m_ProvisionalPerio == null)
                {
                    note.updateDatabase(m_DR);
                }
                else
                {// provisional perio notes are not written
                    if (!m_ProvisionalPerio.contains(note))
                    {
                        note.updateDatabase(m_DR);
                    }
                }
            }
            // Removes one deleted note per pass and starts over, because removing from the list
            // inside a for-each and then continuing would throw ConcurrentModificationException;
            // the break ends the iteration first. With k deleted notes this takes k + 1 passes.
            while (true)
            {
                boolean again = false;
                for (ADentalNote note : m_Notes)
                {// check for elements deleted
                    if (note.hasBeenDeleted())
                    {
                        m_Notes.remove(note);
                        again = true;
                        break;
                    }
                }
                if (!again)
                {
                    break;
                }
            }
            // Links are rebuilt only after the deleted notes have been removed, so no deleted note
            // can become a link target.
            if (needtoreplay == true)
            {
                checkNoLongerAppliesRefs();
                replayNotes(null);
            }
        }
        catch (Exception e)
        {
            // Errors are printed and swallowed; the caller cannot tell a failed write from a
            // successful one, and the timing line is printed either way.
            System.out.println(e);
            e.printStackTrace(System.out);
        }
        long t2 = System.nanoTime() - t1;
        System.out.println("DentalNotesMgr:updateDatabase:" + t2 / 1000000);
    }

    /**
     * Builds one perio note per tooth site that has perio data. A provisional commit keeps the
     * notes in the provisional list and shows them through replaceNote without storing them; a
     * final commit replaces the provisional notes with stored ones and replays them to the case
     * history panel. The group ID in use before the call is restored at the end.
     */
    public void commitPerioMeasurements(boolean provisional)
    {
        int i = getGroupID();
        if (provisional == true)
        {
            // The first provisional commit opens a new group; later provisional commits reuse the
            // group of the first provisional note, so all revisions share one group ID.
            if (m_ProvisionalPerio == null || m_ProvisionalPerio.isEmpty())
            {
                m_ProvisionalPerio = new LinkedList<ADentalNote>();
                setGroupID(generateFreeGroupID());
            }
            else
            {
                setGroupID(m_ProvisionalPerio.getFirst().getGroup());
            }
        }
        else
        {
            if (m_ProvisionalPerio == null || m_ProvisionalPerio.isEmpty())
            {
                setGroupID(generateFreeGroupID());
            }
            else
            {
                // A final commit after provisional ones keeps their group ID, then takes the
                // provisional notes out of the main list so the fresh notes take their place.
                setGroupID(m_ProvisionalPerio.getFirst().getGroup());
                Iterator it = m_ProvisionalPerio.iterator();

                while (it.hasNext())
                {
                    ADentalNote pro = (ADentalNote) it.next();
                    m_Notes.remove(pro);
                }

            }
            // With the provisional list gone, updateDatabase writes every note again.
            m_ProvisionalPerio = null;
        }
        LinkedList<ADentalNote> toadd = new LinkedList<ADentalNote>();
        // Walks the tooth sites from FIRST through next() up to, but not including, END.
        ToothSiteType ts = ToothSiteType.FIRST;
        while (ts != ToothSiteType.END)
        {
            Perio p = m_DR.getModel().getTooth(ts).getPerio();
            if (p.hasPerioData())
            {
                MenuPath path = new MenuPath();
                // Every perio note gets the same fixed path: oral status update, then periodontic
                // discipline, then the perio update menu.
                path.addToMenuPath(MenuRoot.ORAL_STATUS_UPDATE_ID);
                path.addToMenuPath(MenuRoot.DISCIPLINE_PERIODONTIC);
                path.addToMenuPath(MenuRoot.PERIO_UPDATE_MENU_ID);
                PlainSelection selection = new PlainSelection();
                selection.add(m_DR.getModel().getTooth(ts).isPrimary(), ts, AreaType.PERIO);
                ADentalNote note = ADentalNote.createPerioNote(m_DR, selection, path, p);
                if (provisional == true)
                {// replace the provisional note for this tooth site
                    // The matching provisional note is found by the tooth site of the last entry
                    // of its selection; perio notes built here have one entry each.
                    ADentalNote remove = null;
                    for (ADentalNote pnote : m_ProvisionalPerio)
                    {// find it
                        ToothSiteType tst = null;
                        for (SelectionEntry se : pnote.getSelection())
                        {
                            tst = se.getToothSite();
                        }
                        if (ts != null && ts.intValue() == tst.intValue())
                        {
                            remove = pnote;
                            break;
                        }
                    }
                    if (remove != null)
                    {
                        m_ProvisionalPerio.remove(remove);
                    }
                    // The new note takes the place of the previous provisional note for the same
                    // site in the provisional list.
                    m_ProvisionalPerio.add(note);

                }
                toadd.add(note);
            }
            ts = (ToothSiteType) ts.next();
        }
        for (ADentalNote note : toadd)
        {
            if (provisional == false)
            {
                // A final note goes through addNote so listeners are told, while a provisional
                // note goes through replaceNote, which also drops an unsaved note with the same
                // action and selection and updates the case history panel.
                addNote(note);
            }
            else
            {
                replaceNote(note);
            }
        }

        if (provisional == false)
        {
            updateDatabase();
            // Only the case history panel is replayed here; updateDatabase may already have
            // replayed to all listeners when notes were dirty.
            replayNotes(m_DR.getCaseHistoryPanel());
        }

        setGroupID(i);
    }

    public void addDentalNoteListener(DentalNoteListener dnl)
    {
        // Null is rejected, and a listener already in the list, by equals, is not added a second
        // time, so it is never notified twice.
        if (dnl == null)
        {
            throw new IllegalArgumentException("DentalNoteObserver can't be null.");
        }
        if (!m_DentalNoteListeners.contains(dnl))
        {
            m_DentalNoteListeners.add(dnl);
        }
        else
        {
            System.out.println("DentalNotesMgr:addDentalNoteListener:" + dnl.getClass().getName() + " already a listener");
        }
    }

    public void removeDentalNoteListener(DentalNoteListener dnl)
    {
        // A listener that was never registered is ignored without an error.
        if (dnl == null)
        {
            throw new IllegalArgumentException("DentalNoteObserver can't be null.");
        }
        if (m_DentalNoteListeners.contains(dnl))
        {
            m_DentalNoteListeners.remove(dnl);
        }
    }


// An advanced method to add notes which will replace already existing notes (used for
// e.g. dental status)
    public void replaceNote(ADentalNote note)
    {
        // Looks for the first note with the same action ID and the same selection string that is
        // not yet stored, that is, whose note ID is 0; stored notes are never replaced, so the new
        // note is then added next to them.
        ADentalNote remove = null;
        Iterator i = m_Notes.iterator();
        while (i.hasNext())
        {
            ADentalNote on = (ADentalNote) i.next();
            if (on.getActionID() == note.getActionID())
            {
                if (note.getSelection().asString().equals(on.getSelection().asString()))
                {// if same selection and action type
                    if (on.getNoteID() == 0)
                    {// if not yet in database, get rid of it
                        remove = on;
                        break;
                    }
                }
            }
        }
        if (remove != null)
        {
            m_Notes.remove(remove);
        }
        // Marks the manager dirty; only the case history panel is told, and it receives null as
        // the removed note when nothing matched.
        addDentalNote(note);
        m_DR.getCaseHistoryPanel().replaceNote(note, remove);
    }

    /**
     *  Notes which are "simple" notes (not "replacing" something else) are
     *  added using this function.
     */
    public void addNote(ADentalNote note)
    {
        // Each listener gets the note followed by addedLastNote, listener by listener.
        // NO_LONGER_APPLIES notes are stored but not sent; their effect appears once the links are
        // rebuilt and the notes replayed.
        addDentalNote(note);
        Iterator i = m_DentalNoteListeners.iterator();
        while (i.hasNext())
        {
            DentalNoteListener dnl = (DentalNoteListener) i.next();
            if (note.getNoteType() != NoteTypeType.NO_LONGER_APPLIES) // no need
            {
                dnl.addNote(note);
                dnl.addedLastNote();
            }
        }
    }

    /**
     *  Clear the notes in the notes manager and with it the listeners
     */
    public void clearNotes()
    {
        // The replay of the empty list makes every listener clear itself; provisional perio notes,
        // if any, are still sent afterwards.
        m_Dirty = false;
        m_Notes.clear();
        replayNotes(null);
    }

    /**
     *  Get the list of notes
     */
    public LinkedList<ADentalNote> getNotes()
    {
        return m_Notes;
    }

    /**
     *  Set the list of notes
     */
    public void setNotes(LinkedList notes)
    {
        // Takes the given list itself, not a copy, and resets the dirty flag; the links are not
        // rebuilt before the replay, and elements are cast to ADentalNote during it.
        m_Notes = notes;
        m_Dirty = false;
        replayNotes(null);
    }

    /**
     * Draws until the value is positive, so 0 and negative numbers are never returned; about half
     * of all draws are rejected, which means about two draws on average. The result is not checked
     * against group IDs already in use.
     */
    public static int generateFreeGroupID()
    {
        int t = 0;
        while (t <= 0)
        {
            t = m_GroupGenerator.nextInt();
        }
        return t;
    }

    /**
     *  Set/get the next group ID for the notes to be stored.
     */
    public void setGroupID(int n)
    {
        m_NextGroup = n;
    }

    public int getGroupID()
    {
        return m_NextGroup;
    }

// notes recorded after this limit are not replayed
    long m_HistoryLimit = -1;

    /**
     * Compared with each note's recorded date-time during replay; a value of zero or less turns
     * the limit off.
     */
    public void setHistoryLimit(long datetime)
    {
        m_HistoryLimit = datetime;
    }

    /**
     *  "Replay" all available notes to the DentalNotesListeners, so they can
     *  rebuild themselves e.g. the Caries/DefectBar or the CaseHistory entries
     */
    public void replayNotes(DentalNoteListener lsnr)
    {

        if (m_ProvisionalPerio != null && !m_ProvisionalPerio.isEmpty())
        {
            System.out.println("DentalNotesMgr:replayNotes:provisional perio notes:" + m_ProvisionalPerio.size());
        }
        // The expiry check can itself store and call replayNotes(null), so one replay may start a
        // nested full replay before this one continues; the evaluation sync that follows is not
        // forced.
        checkExpiredApprovals(); // always check this first
        checkImageEvaluations(false); // sync menu path with actual status
        long now = System.currentTimeMillis();
        Iterator i = m_DentalNoteListeners.iterator();
        while (i.hasNext())
        {
            now = System.currentTimeMillis();
            DentalNoteListener dnl = (DentalNoteListener) i.next();
            // A given listener limits the replay to that listener; null replays to every listener.
            if (lsnr != null && lsnr != dnl)
            {
                continue;
            }
            int count = 0;
            // Each attempt clears the listener and resends every note. If the list changes during
            // the loop, the attempt waits 100 ms and starts over; after 10 failed attempts, about
            // one second of waiting, the loop goes on with what was sent so far.
            while (true)
            {
                try
                {
                    // clear the notes
                    dnl.clearNotes();

                    // send the notes
                    for (ADentalNote note : m_Notes)
                    {
                        // Notes recorded after the history limit are hidden, giving a view of the
                        // record as it was at that time.
                        if (m_HistoryLimit > 0 && note.getRecordedDateTime() > m_HistoryLimit)
                        {
                            continue;
                        }
                        // Active notes go to every listener; withdrawn notes and the
                        // NO_LONGER_APPLIES notes themselves go only to listeners that ask for
                        // them. An exception for one note is printed and the rest are still sent.
                        if (note.getNoteType() != NoteTypeType.NO_LONGER_APPLIES && note.getNoLongerApplies() == false)
                        {
                            try
                            {
                                dnl.addNote(note);
                            }
                            catch (Exception e)
                            {
                                System.out.println("DentalNotesMgr:replayNotes:addNote:" + dnl.getClass().getName());
                                e.printStackTrace(System.out);
                            }
                        }
                        else if (dnl.receivesNoLongerAppliesNotes())
                        {
                            try
                            {
                                dnl.addNote(note);
                            }
                            catch (Exception e)
                            {
                                System.out.println("DentalNotesMgr:replayNotes:addNote:" + dnl.getClass().getName());
                                e.printStackTrace(System.out);
                            }
                        }

                    }
                }
                catch (ConcurrentModificationException ex)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex1)
                    {
                    }
                    count++;
                    if (count < 10)
                    {
                        continue;
                    }
                }

// provisional perio notes, not stored in the database
                if (m_ProvisionalPerio != null && !m_ProvisionalPerio.isEmpty())
                {
                    // Provisional perio notes come after the stored ones and bypass the
                    // no-longer-applies filter; an exception here is not caught per note.
                    for (ADentalNote note : m_ProvisionalPerio)
                    {
                        if (m_HistoryLimit > 0 && note.getRecordedDateTime() > m_HistoryLimit)
                        {
                            continue;
                        }

                        dnl.addNote(note);
                    }

                }

                try
                {
                    // Tells the listener the batch is complete, so it can rebuild its view once
                    // instead of once per note.
                    dnl.addedLastNote();
                }
                catch (Exception e)
                {
                    System.out.println("DentalNotesMgr:replayNotes:addedLastNote:" + dnl.getClass().getName());
                    e.printStackTrace(System.out);
                }

                // One completed pass ends the retry loop for this listener.
                break;
            }
        }

    }

    public boolean canClose()
    {

        // When the perio buttons panel is not in its start state, a perio update is still open,
        // and it is committed before the record closes so the measurements are not lost.
        if (m_DR.getMenuPanel().getPerioButtonsPanel().m_StartButtons == false)
        {// are we in perio update mode? if so save notes now...
            m_DR.getMenuPanel().getPerioButtonsPanel().closeAndCommit();
        }

        if (m_DR.m_UnapprovedNotesWarningEnabled == true)
        {// check if there are any unapproved notes in the system

            if (m_DR.getCUser() != null)
            {
                // Counts the current user's notes that still need approval and whose imaging plan
                // is absent or open. Example: three such notes give "You have 3 Unapproved Case
                // History Notes."
                int reqs = 0;
                for (ADentalNote note : m_Notes)
                {
                    if (note.getNote().getRecordedBy() == m_DR.getCUser().getPersonID() && note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL)
                    {
                        if (note.getImagingPlan() != null)
                        {
// if there is no expiry date set, this plan is still open
                            if (note.getImagingPlan().getPlan().getExpiryDate() > 0)
                            {
//closed
                            }
                            else
                            {
                                reqs++;
                            }
                        }
                        else
                        {// no plan...
                            reqs++;
                        }
                    }
                }
                if (reqs > 0)
                {
                    String msg = "You have " + reqs + " Unapproved Case History Notes.\nAre you sure you still want to close the Patient Record?";
                    int i = JOptionPane.showConfirmDialog(m_DR.getMainPanel(), msg, "Unapproved Case Notes Found", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only an explicit No keeps the record open; closing the dialog returns
                    // CLOSED_OPTION, not NO_OPTION, and the method returns true.
                    if (i == JOptionPane.NO_OPTION) // options are "yes" and "no"
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
// used just when reading

    public void sortNotes()
    {
        // Sorts ascending by recorded date-time and returns the sign of the long difference
        // instead of casting it to int. Example: 3000000000 minus 0 returns 1, while the cast
        // would give -1294967296.
        Collections.sort(m_Notes, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                ADentalNote na = (ADentalNote) a;
                ADentalNote nb = (ADentalNote) b;
                long da = na.getRecordedDateTime();
                long db = nb.getRecordedDateTime();
                long d = da - db;
                if (d < 0)
                {
                    return -1;
                }
                if (d > 0)
                {
                    return 1;
                }
                return 0;
            }
        });
    }

}
