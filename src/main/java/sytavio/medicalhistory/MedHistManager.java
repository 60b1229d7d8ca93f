/*
 * Keeps one patient's medical history records in memory and answers the UI's questions about
 * conditions, alerts, notes, medications, review periods and single values such as the doctor
 * contact or delivery date. setPatient loads the records through the proxy, copies them into a
 * newest-first list, sets the timestamps and rebuilds the per-condition attribute cache.
 * setViewDateTime sets a date/time cutoff, and most lookups then skip records after it. Edits
 * become new records that addToSaveQueue stamps and commitSave inserts at once; each successful
 * insert is merged into the lists and caches. createMedicalHistoryPanel must run before setPatient
 * with a patient, because the update listener is called without a null check.
 */
package sytavio.medicalhistory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.notes.DentalNotesMgr;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import vallanix.tools.GlobalStatusText;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * 
 * The MedHistManager takes care of all the organizing of new data and returning information for the UI.
 * 
 */
public class MedHistManager implements IPatientChangeListener {

  /**
   * Used for the select and both insert calls; if it was never set, those calls throw inside their
   * try blocks, so loading yields an empty history and inserts report failure.
   */
  private IDentalRecordProxy m_DrProxy;
  private IResourceProxy m_ResourceProxy;

  private DentalRecord m_DR;
  private CUser m_CUser;
  private CPatient m_Patient;

  /**
   * True when the loaded history was empty or in standalone mode; canClose then allows closing
   * even while entries are queued.
   */
  private boolean m_NewPatient;
  /**
   * Each listener is cleared and refilled by updateAlerts; add allows the same listener twice, and
   * remove drops only its first occurrence.
   */
  private LinkedList<AlertConditionListener> m_AlertListeners = new LinkedList<AlertConditionListener>();
  /**
   * Set only by createMedicalHistoryPanel; setPatient, setupMedicalConditions, approve and
   * commitSave call it without checking for null.
   */
  private MedHistUpdateListener m_updateListener;

  /**
   * A CMedicalHistory can contain attributes of multiple categories.
   */
  private LinkedList<CMedicalHistory> m_AllHistory = new LinkedList<CMedicalHistory>();

  /**
   * This list is sorted (newest first)
   */
  private LinkedList<CMedicalHistory> m_AllHistorySorted = new LinkedList<CMedicalHistory>();

  /**
   * This is hashtable with conditioncode is the key and the value is a linked list of attributes. This cache is not sorted.
   */
  private Hashtable<Integer, LinkedList<MedHistAttr>> m_AttrsPerConditionCode = new Hashtable<Integer, LinkedList<MedHistAttr>>();

  /**
   * Filled lazily by getReviewPeriod, replaced by replayCaches, and cleared per condition by
   * updateDataLists when a saved record touches that condition.
   */
  private Hashtable<Integer, ReviewPeriod> m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();

  /**
   * These are the Data that is not yet saved to DB
   */
  private LinkedList<CMedicalHistory> m_saveQueue = new LinkedList<CMedicalHistory>();

  /**
   * The status string now shown, kept so that exactly this string can be removed before a new one
   * is set.
   */
  private String m_GlobalHistoryText = null;

  /**
   * Cutoff date used by isNewer while viewing history; outside history mode it equals
   * m_trueMaxDate.
   */
  private int m_curViewDate = 0;

  /**
   * Cutoff time paired with m_curViewDate; records on the cutoff date with a later time are
   * treated as newer.
   */
  private int m_curViewTime = 0;

  // this will always contain the actual timestamp of the most recent CMedicalHistory in the DB
  private int m_trueMaxDate = 0;
  /**
   * Set together with m_trueMaxDate by updateTimestamps, either from the newest loaded record or
   * from the record just inserted.
   */
  private int m_trueMaxTime = 0;

  /**
   * If true, date and time values are overriden by user -> we are in the mode of "viewing history"
   */
  private boolean m_viewHistory = false;

  /**
   * In standalone mode nothing is read from the database, the data is created empty, and
   * isPatientFemale answers true.
   */
  private boolean m_Standalone;

  public MedHistManager(DentalRecord dr, boolean standAlone) {

    m_DR = dr;
    // Registers this manager so that the dental record can report patient changes to it.
    dr.addPatientChangeListener(this);

    m_Standalone = standAlone;

  }

  public boolean isStandAlone() {
    return m_Standalone;
  }

  /**
   * Only m_DrProxy is read by the code of this class; it must be set before a non-standalone load
   * or save can succeed.
   */
  public void connectViaProxy(IDentalRecordProxy proxy, IResourceProxy rproxy) {
    m_DrProxy = proxy;
    m_ResourceProxy = rproxy;
  }

  public void setUser(CUser cuser) {
    m_CUser = cuser;
  }

  public CUser getUser() {
    return m_CUser;
  }

  public void setPatient(CPatient cpatient) {
    m_Patient = cpatient;
    // A patient change always leaves history mode before the reload, so the caches are built from
    // the full history. Entries left queued by a failed insert belong to the previous patient and
    // are dropped.
    m_viewHistory = false;
    m_saveQueue.clear();
    // Passing true removes any "viewing history" status text and shows none.
    updateGlobalStatusText(true);

    if (m_Patient != null) { // We check for null to have a safe solution created when flushing UI
      // Loading rebuilds the caches first, so the alert replay and the listener both see the new
      // patient's data.
      m_NewPatient = getPatientsMedicalHistoryFromDatabase();

      updateAlerts();
      m_updateListener.patientChanged(m_NewPatient);

    } else {
      // With no patient only the timestamps and cutoff go to zero; the loaded lists and caches are
      // left as they are.
      updateTimestamps(null);

    }
  }

  public CPatient getPatient() {
    return m_Patient;
  }

  public boolean canClose() {

    // A user with permission 1 may always close; other users may close only when no entry is
    // queued or the patient is new.
    if (m_DR.getCUser() != null && m_DR.getCUser().hasPermission(1))
      return true;

    return (isDirty() == false || isNewPatient());
  }

  public MedicalHistoryPanel createMedicalHistoryPanel(EnableListener cc) {
    // The new panel becomes the only update listener, so a second call replaces the first panel as
    // receiver of notifications.
    MedicalHistoryPanel medicalHistoryPanel = new MedicalHistoryPanel(this, cc);

    m_updateListener = medicalHistoryPanel;

    return medicalHistoryPanel;
  }

  public DentalRecord getDR() {
    return m_DR;
  }

  public DentalNotesMgr getDentalNotesMgr() {
    // Returns null when there is no dental record.
    DentalNotesMgr mgr = null;
    if (m_DR != null) {
      mgr = m_DR.getDentalNotesMgr();
    }
    return mgr;
  }

  public int getCurViewDate() {
    return m_curViewDate;
  }

  public int getCurViewTime() {
    return m_curViewTime;
  }

  public boolean isViewingHistory() {
    return m_viewHistory;
  }

  private void updateGlobalStatusText(boolean reset) {

    // The previous text is removed first so that at most one history status is shown at a time.
    if (m_GlobalHistoryText != null) {
      GlobalStatusText.removeStatus(m_GlobalHistoryText);
    }
    // AFTER REMOVE (!)
    if (!reset && isViewingHistory()) {

      int time = getCurViewTime();
      // The label and formatted cutoff date are combined; the time is appended only when it is
      // positive, so a cutoff with time 0 shows the date alone.
      m_GlobalHistoryText = ResDR.L_VIEWING_HISTORY + " " + RxTimeTools.formatDate(getCurViewDate());
      if (time > 0) {
        m_GlobalHistoryText = m_GlobalHistoryText + " " + RxTimeTools.formatTime(time);
      }

      GlobalStatusText.setStatus(m_GlobalHistoryText, -1, true);
    } else {
      m_GlobalHistoryText = null;
    }

  }

  public boolean isDirty() {
    // The queue is non-empty only when an insert failed, because every add is followed by an
    // immediate commit.
    boolean dirty = false;

    if (m_saveQueue.size() > 0)
      dirty = true;

    return dirty;
  }

  /**
   * Sets up the medical history content; in standalone mode the (empty) data is initialized as well.
   */
  public void setupMedicalConditions(LinkedList lst) {
    // The listener must already exist, or this call throws.
    m_updateListener.setUpMedicalHistoryContent(lst);
    if (m_Standalone == true) {
      // Standalone mode resets everything to empty structures; the returned new-patient flag is
      // not used here.
      getPatientsMedicalHistoryFromDatabase();
    }
  }

  public void setDateTimeToCurrent() {
    // Going back to the newest stored timestamp ends history mode; the flag is cleared before
    // replayCaches so the cache is built from every record.
    m_curViewDate = m_trueMaxDate;
    m_curViewTime = m_trueMaxTime;
    m_viewHistory = false;

    // Alerts are replayed after the cache rebuild because they read the per-condition attribute
    // lists.
    replayCaches();
    updateAlerts();
    updateGlobalStatusText(true);

    if (m_updateListener != null) {
      m_updateListener.viewDateTimeChanged();
    }

  }

  public void setViewDateTime(int date, int time) {
    // A request equal to the current cutoff changes nothing, so asking for the newest timestamp
    // outside history mode does not enter history mode.
    if (date == m_curViewDate && time == m_curViewTime) {
      // no action!
    } else {
      m_curViewDate = date;
      m_curViewTime = time;
      // The flag is set before replayCaches so records after the new cutoff are left out of the
      // rebuilt cache and of the alerts.
      m_viewHistory = true;
      replayCaches();
      updateAlerts();
      updateGlobalStatusText(false);

      if (m_updateListener != null) {
        m_updateListener.viewDateTimeChanged();
      }
    }
  }

  public boolean isPatientFemale() {
    // Defaults to true, which stays the answer in standalone mode or with no patient; a null
    // gender gives false, and only exactly "F" gives true.
    boolean isF = true;

    if (m_Standalone == false && m_Patient != null) {
      String gender = m_Patient.getPerson().getGender();
      if (gender != null) {
        isF = gender.equals("F");
      } else {
        isF = false;
      }
    }

    return isF;
  }

  public boolean isNewPatient() {
    return m_NewPatient;
  }

  public void addAlertListener(AlertConditionListener al) {
    m_AlertListeners.add(al);

  }

  public void removeAlertListener(AlertConditionListener al) {

    m_AlertListeners.remove(al);
  }

  private void updateAlerts() {

    for (AlertConditionListener acl : m_AlertListeners) {
      replayAlerts(acl);
    }
  }

  /**
   * The listener is cleared and then given the full title of every catalog item whose newest
   * type-11 attribute has the alert flag set. An exception is logged and may leave the listener
   * only partly filled.
   */
  public void replayAlerts(AlertConditionListener acl) {
    try {
      acl.clearAlertsM();

      LinkedList<MedicalHistoryItem> allItems = MedicalHistoryCategory.getItems();

      for (MedicalHistoryItem item : allItems) {
        if (item == null) {
          continue;
        }

        LinkedList<MedHistAttr> attrs = getAttrsForCondition(item.getConditionCode());
        if (attrs != null && attrs.size() > 0) {

          // getLatestInstaceOfAttribute sorts the cached attribute list in place, newest first,
          // before it picks the first type-11 entry.
          MedHistAttr latest = getLatestInstaceOfAttribute(11, attrs);
          if (latest != null && MedHistTools.isAlertOn(latest)) {
            acl.addAlertM(item.getFullTitle());
          }
        }

      }
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: replayAlerts: ", e);
    }

  }

  /**
   * Builds a tree of date nodes, then person nodes under each date, then entries from every loaded
   * record. The view cutoff is not applied here, and records without a database id are skipped.
   */
  public DefaultMutableTreeNode getHistoryForTree() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    if (m_AllHistory == null) {
      return root;
    }

    LinkedList<CMedicalHistory> sortedList = new LinkedList<CMedicalHistory>(m_AllHistory);

    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {

        int res = 0;
        CMedicalHistory cmh1 = (CMedicalHistory) o1;
        CMedicalHistory cmh2 = (CMedicalHistory) o2;

        // Sorting by date, then updater, then time keeps all entries by one person on one date
        // next to each other; the loop below depends on this to detect new groups.
        res = cmh1.getUpdatedDate() - cmh2.getUpdatedDate();
        if (res == 0) {
          res = cmh1.getUpdatedBy() - cmh2.getUpdatedBy();
          if (res == 0) {
            res = cmh1.getUpdatedTime() - cmh2.getUpdatedTime();
          }
        }
        return res;
      }

    }; // new Comparator

    Collections.sort(sortedList, comp);

    // These track the nodes that receive the next entry; because of the sort, a change of date or
    // updater always starts a new node.
    UpdateHistoryTreeNode lastDateCategory = null;
    UpdateHistoryTreeNode lastPersonCategory = null;

    // scan for data
    Iterator itr = sortedList.iterator();
    while (itr.hasNext()) {
      CMedicalHistory medHist = (CMedicalHistory) itr.next();

      if (medHist.getMhId() <= 0) {
        continue; // no database id
      }

      // The first saved record creates the first date node and person node; newPersonNode already
      // adds the record's entry under the person.
      if (lastDateCategory == null) {
        int lastDate = medHist.getUpdatedDate();
        lastDateCategory = new UpdateHistoryTreeNode(lastDate);
        root.add(lastDateCategory);

        lastPersonCategory = newPersonNode(medHist);
        lastDateCategory.add(lastPersonCategory);
      } else {

        if (medHist.getUpdatedDate() != lastDateCategory.getDate()) {
          // at least a new date constellation - create totally new category
          int newDate = medHist.getUpdatedDate();
          lastDateCategory = new UpdateHistoryTreeNode(newDate);
          root.add(lastDateCategory);
          lastPersonCategory = newPersonNode(medHist);
          lastDateCategory.add(lastPersonCategory);

        } else if (medHist.getUpdatedBy() != lastPersonCategory.getPersonId()) {
          // date is the same, but has been updated by someone new -> create new node for that persons updates
          lastPersonCategory = newPersonNode(medHist);
          lastDateCategory.add(lastPersonCategory);

        } else {
          // date & updaedby are the same -> add to current category

          UpdateHistoryTreeNode container = null;
          // A container for merging is searched category by category, and the first one found
          // wins. For example, a record with categories 5 and 3 first tries each of its condition
          // codes; only if none of them has a container is category 3 tried.
          LinkedList<Integer> categories = MedHistTools.getAllContainedAttrCategories(medHist);

          for (int category : categories) {
            // Categories 0 and 6 are never merged into an existing node.
            if (category == 0 || category == 6) {
              // We don't compose with other categories, always a new
              // node
              continue;
            } else if (category == 5) {

              LinkedList<Integer> codes = MedHistTools.getAllContainedConditions(medHist);
              Iterator codeIterator = codes.iterator();
              while (codeIterator.hasNext()) {

                int code = ((Integer) codeIterator.next()).intValue();
                container = lastPersonCategory.getContainerNodeForCondition(code);
                if (container != null) {
                  break;
                }

              }

            } else {
              container = lastPersonCategory.getContainerNodeForCategory(category);
            }

            if (container != null)
              break;

          }
          // With no container found, the entry becomes a new child of the current person node.
          UpdateHistoryTreeNode newNode = new UpdateHistoryTreeNode(medHist);
          if (container != null) {
            container.compose(newNode);
          } else {
            lastPersonCategory.add(newNode);
          }
        }
      }
    }

    return root;
  }

  private UpdateHistoryTreeNode newPersonNode(CMedicalHistory medHist) {

    int newPersonId = medHist.getUpdatedBy();
    String name = "";
    // The display name is looked up from the updater's person id.
    name = DentalNotesMgr.getName(newPersonId);

    UpdateHistoryTreeNode personCategory = new UpdateHistoryTreeNode(newPersonId, name);

    personCategory.add(new UpdateHistoryTreeNode(medHist));

    return personCategory;
  }

  public LinkedList<OverstrickableAttribute> getChiefConcerns() {
    int ccHasNoCode = 0;
    // Chief concerns are type-7 attributes whose group is 0, sorted with the shared comparator.
    LinkedList<OverstrickableAttribute> attrs = getOverstrickableAttributes(7, ccHasNoCode);
    Collections.sort(attrs, MedHistTools.getOverstrickableAttrComparator());
    return attrs;
  }

  private LinkedList<OverstrickableAttribute> getNotes(int conditionCode, boolean sort) {
    // Notes are type-7 attributes grouped under the given condition code; sorting is optional so
    // that getAllNotes can sort once at the end.
    LinkedList<OverstrickableAttribute> attrs = getOverstrickableAttributes(7, conditionCode);
    if (sort) {
      Collections.sort(attrs, MedHistTools.getOverstrickableAttrComparator());
    }
    return attrs;
  }

  public LinkedList<OverstrickableAttribute> getNotes(int conditionCode) {
    return getNotes(conditionCode, true);
  }

  public LinkedList<OverstrickableAttribute> getAllNotes() {
    LinkedList<OverstrickableAttribute> allNotes = new LinkedList<OverstrickableAttribute>();

    LinkedList<MedicalHistoryItem> itemList = MedicalHistoryCategory.getItems();
    for (MedicalHistoryItem item : itemList) {
      // Chief-concern items are skipped, so group-0 notes are not collected here.
      if (item.isChiefConcern()) {
        continue; // Don't want all the notes for the chief concern - they are represented by the items below.
      }
      int condCode = item.getConditionCode();
      LinkedList<OverstrickableAttribute> osList = getNotes(condCode, false);
      for (OverstrickableAttribute note : osList) {
        // Struck-out notes are left out of the combined list.
        if (note.isOverStricken() == true) {
          continue;
        }
        allNotes.add(note);
      }

    }
    Collections.sort(allNotes, MedHistTools.getOverstrickableAttrComparator());
    return allNotes;
  }

  /**
   * Pairs an attribute with the record that holds it, so date, time, updater and approval can be
   * read from that record later.
   */
  private class AttrWrapper {

    CMedicalHistory m_cmh;
    MedHistAttr m_attr;

    AttrWrapper(MedHistAttr attr, CMedicalHistory cmh) {
      m_attr = attr;
      m_cmh = cmh;
    }
  }

  /**
   * Collects attributes of one type and condition group from records inside the view cutoff and
   * folds each original together with its later references into one OverstrickableAttribute.
   * Errors are logged and the list built so far is returned.
   */
  private LinkedList<OverstrickableAttribute> getOverstrickableAttributes(int attrType, int conditionCode) {
    LinkedList<OverstrickableAttribute> retList = new LinkedList<OverstrickableAttribute>();
    try { 

      LinkedList<CMedicalHistory> medHistList = getCMedicalHistoriesContainingAttrsOfType(attrType);

      // here we would have quite some amount of data, we need to sort this
      LinkedList<AttrWrapper> allAttributes = new LinkedList<AttrWrapper>();
      for (CMedicalHistory cmh : medHistList) {
        LinkedList<MedHistAttr> osList = cmh.getAttributesOfType(attrType);
        if (osList != null) {
          for (MedHistAttr osAttr : osList) {
            if (osAttr.getAttrGroup() == conditionCode) {
              AttrWrapper wrapper = new AttrWrapper(osAttr, cmh);
              allAttributes.add(wrapper);
            }
          }
        }
      }

      // sort all. We want the orginals first ( they have lower DBIDs )
      Collections.sort(allAttributes, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((AttrWrapper) o1).m_attr.getAttrID() - ((AttrWrapper) o2).m_attr.getAttrID();
        }
      });

      // sort out the references, dependencies
      ListIterator itrAll = allAttributes.listIterator();

      // With this hashtable we collect all originals and related reference objects together.
      // All related AttrWrappers will be collected with the attrID of the original information.
      // The first object added will be for the original than come the object that references the original.
      Hashtable<Integer, LinkedList<AttrWrapper>> referenceCache = new Hashtable<Integer, LinkedList<AttrWrapper>>();
      while (itrAll.hasNext()) {
        AttrWrapper wrapper = (AttrWrapper) itrAll.next();
        MedHistAttr attr = wrapper.m_attr;
        int attrId = attr.getAttrID();
        int refId = attr.getAttrReference();
        // A positive reference marks an edit of an earlier attribute; it is filed under that
        // original's id. An original that was filtered out or has another group cannot be found,
        // so the reference is logged and dropped.
        if (refId > 0) {
          LinkedList<AttrWrapper> references = referenceCache.get(refId);
          if (references != null) {
            references.add(wrapper);
            referenceCache.put(refId, references);
          } else {
            RxLogWriter.writeLogMsg("MedHistManager: getOverstrickableAttributes: "
                    + "INTERNAL ERROR: cant find reference: " + refId + " for attribute ID: " + attrId);
          }

        } else {
          // An attribute without a reference starts its own group, with itself as the first
          // element.
          LinkedList<AttrWrapper> list = new LinkedList<AttrWrapper>();
          list.add(wrapper);
          referenceCache.put(attrId, list);
        }
      }

      // Hashtable key order is unspecified, so the returned list has no defined order; the note
      // and chief-concern callers sort it.
      Set<Integer> origAttrIds = referenceCache.keySet();
      for (int attrId : origAttrIds) {
        OverstrickableAttribute osAttr = null;
        LinkedList<AttrWrapper> origAndReferencesList = referenceCache.get(attrId);
        int attrCount = origAndReferencesList.size();
        if (attrCount > 0) {
          AttrWrapper origWrap = origAndReferencesList.getFirst();
          MedHistAttr orig = origWrap.m_attr;
          CMedicalHistory cmh = origWrap.m_cmh;

          osAttr = new OverstrickableAttribute(orig, cmh.getUpdatedDate(), cmh.getUpdatedTime(), cmh.getUpdatedBy());
          // The approval shown is the type-14 attribute of the record holding the original.
          MedHistAttr approval = cmh.getAttrOfType(14);
          if (approval != null) {
            osAttr.addApproval(approval);
          }

          if (attrCount > 1) {
            for (int i = 1; i < attrCount; i++) {
              AttrWrapper refWrap = origAndReferencesList.get(i);
              MedHistAttr ref = refWrap.m_attr;
              // A remove reference drops the whole entry. For example, with original 5 followed by
              // reference 9 and a remove reference 12, nothing is returned for 5; if 12 were an
              // ordinary edit, entry 5 would carry two references.
              if (MedHistTools.isRemoveAttribute(ref)) {
                osAttr = null;
                break;
              } else {
                CMedicalHistory refCmh = refWrap.m_cmh;
                osAttr.addReferenceAttribute(ref, refCmh.getUpdatedDate(), refCmh.getUpdatedTime(), refCmh.getUpdatedBy());
                MedHistAttr refApproval = refCmh.getAttrOfType(14);
                if (refApproval != null) {
                  osAttr.addApproval(refApproval);
                }
              }
            }
          }
        }
        if (osAttr != null) {
          retList.add(osAttr);
        }
      }

    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: getOverstrickableAttributes: "
              + "error while creating getOverstrickableAttributes of type: " + attrType, e);

    }
    return retList;
  }

  public LinkedList<String> getChiefConcernsAsString() {
    // Returns the text of each chief concern that is not struck out, in the sorted order of
    // getChiefConcerns.
    LinkedList<String> retList = new LinkedList<String>();

    LinkedList<OverstrickableAttribute> ccList = getChiefConcerns();
    for (OverstrickableAttribute cc : ccList) {
      if (cc.isOverStricken()) {
        continue;
      }
      retList.add(cc.getStringValue());
    }
    return retList;
  }

  public LinkedList<MedicationSummary> getMedicationHistory() {
    // Collects, for every catalog condition, the medication summaries that are not struck out.
    LinkedList<MedicationSummary> retList = new LinkedList<MedicationSummary>();

    LinkedList<MedicalHistoryItem> conditions = MedicalHistoryCategory.getItems();

    if (conditions != null) {
      for (MedicalHistoryItem cond : conditions) {
        LinkedList<MedicationSummary> condMedication = getMedication(cond.getConditionCode());

        for (MedicationSummary summary : condMedication) {
          if (summary.isOverStricken()) {
            continue;
          } else {
            retList.add(summary);
          }
        }
      }
    }

    return retList;
  }

  public LinkedList<MedicationSummary> getMedication(int conditionCode) {
    LinkedList<MedicationSummary> retList = new LinkedList<MedicationSummary>();

    try {

      // Types 8, 10 and 9 are the medication type, dose and actual entries that
      // addAttrsToMedicationEntries stores with setTypeAttr, setDoseAttr and setActualAttr.
      LinkedList<OverstrickableAttribute> medTypes = getOverstrickableAttributes(8, conditionCode);
      LinkedList<OverstrickableAttribute> medDoses = getOverstrickableAttributes(10, conditionCode);
      LinkedList<OverstrickableAttribute> medActual = getOverstrickableAttributes(9, conditionCode);

      Hashtable<Long, MedicationSummary> cache = new Hashtable<Long, MedicationSummary>();

      addAttrsToMedicationEntries(8, conditionCode, medTypes, cache);
      addAttrsToMedicationEntries(10, conditionCode, medDoses, cache);
      addAttrsToMedicationEntries(9, conditionCode, medActual, cache);
      // Summaries come out in Hashtable order, which is unspecified.
      retList.addAll(cache.values());

    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: getMedication: condition code: " + conditionCode, e);
    }
    return retList;
  }

  /**
   * Files each attribute under a summary key built from a record id and the attribute's type.
   * Attributes sharing a key fill different slots of one summary, and a later attribute of the
   * same type replaces an earlier one in that slot.
   */
  private void addAttrsToMedicationEntries(int medAttrType, int conditionCode, LinkedList<OverstrickableAttribute> attrsToAdd,
          Hashtable<Long, MedicationSummary> cache) {

    for (OverstrickableAttribute medicationAttr : attrsToAdd) {
      int mhId = medicationAttr.getOriginalMhId(); // internal value
      MedHistAttr originalAttr = medicationAttr.getOriginalAttribute();
      if (originalAttr != null) {
        // A positive int value on the original attribute replaces the record id of the original as
        // the basis of the key.
        int externalId = originalAttr.getIntValue();
        if (externalId > 0) {
          mhId = externalId;
        }
      }

      int attrTypeWithOffset = medicationAttr.getAttrType();

      // Whether type, dose and actual entries end up in one summary depends on
      // createMedicationSummaryId producing the same key for their ids and types.
      long summaryId = MedHistTools.createMedicationSummaryId(mhId, attrTypeWithOffset);
      MedicationSummary summary = cache.get(summaryId);
      if (summary == null) {
        summary = new MedicationSummary(conditionCode, summaryId);
      }

      if (medAttrType == 8) {
        summary.setTypeAttr(medicationAttr);
      } else if (medAttrType == 10) {
        summary.setDoseAttr(medicationAttr);
      } else if (medAttrType == 9) {
        summary.setActualAttr(medicationAttr);
      }

      cache.put(summaryId, summary);
    }

  }

  public boolean isConditionNeverReviewed(int condCode) {
    // A condition counts as never reviewed when the cache for the current cutoff holds no
    // attribute of any type in its group.
    boolean never = true;
    LinkedList<MedHistAttr> attrs = m_AttrsPerConditionCode.get(condCode);
    if (attrs != null && attrs.size() > 0) {
      never = false;
    }
    return never;
  }

  /**
   * Returns the cached period, or builds one from the catalog default and the newest type-13
   * attribute of the condition. If the catalog has no item for the code, the exception is logged
   * and null is returned without caching; a failure after the period was created returns it
   * uncached.
   */
  public ReviewPeriod getReviewPeriod(int conditionCode) {
    ReviewPeriod revPeriod = null;
    try {
      revPeriod = m_ReviewPeriodPerConditionCode.get(conditionCode);
      if (revPeriod != null) {
        return (revPeriod);
      }

      MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(conditionCode);
      revPeriod = MedHistTools.newReviewPeriod(conditionCode, item.getReviewPeriod());

      LinkedList<MedHistAttr> attrList = getAttrsForCondition(conditionCode);

      if (attrList == null || attrList.size() == 0) {
        // no information yet found in DB - use default period

      } else {

        // The last evaluation date is the latest date of any loaded record touching the condition,
        // read without applying the view cutoff.
        int lastUpdateDone = getLatestUpdateDate(conditionCode);
        revPeriod.setLastEvaluationDate(lastUpdateDone);

        MedHistAttr latestRevAttr = getLatestInstaceOfAttribute(13, attrList);
        if (latestRevAttr != null) {
          // A struck-out newest review attribute turns the override off; otherwise "review always"
          // takes precedence over a custom period in days.
          boolean overStricked = MedHistTools.isOverstrikeOn(latestRevAttr);
          if (overStricked) {
            revPeriod.setIsOverridden(false);
          } else {
            boolean reviewAlways = MedHistTools.isReviewAlwaysOn(latestRevAttr);
            revPeriod.setReviewAlways(reviewAlways);
            if (reviewAlways) {
              revPeriod.setIsOverridden(true);
            } else {
              boolean override = MedHistTools.isReviewOverrideOn(latestRevAttr);
              revPeriod.setIsOverridden(override);
              if (override) {
                int periodInDays = latestRevAttr.getIntValue();
                revPeriod.setOverridePeriod(periodInDays);
              }
            }
          }
        }
      }
      if (revPeriod != null) {
        m_ReviewPeriodPerConditionCode.put(conditionCode, revPeriod);
      }

    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: getReviewPeriod: error with conditioncode: " + conditionCode, e);
    }

    return (revPeriod);
  }

  public boolean hasUnreviewedConditions() {
    // Stops at the first catalog condition other than a chief concern that needs review.
    boolean has = false;

    MedicalHistoryItem cond;
    LinkedList<MedicalHistoryItem> conditions = MedicalHistoryCategory.getItems();

    if (conditions != null) {
      Iterator condIterator = conditions.iterator();

      while (condIterator.hasNext()) {
        cond = (MedicalHistoryItem) condIterator.next();
        if (cond.isChiefConcern() == true) {
          continue;
        }
        boolean isReviewRequired = isReviewRequired(cond.getConditionCode());
        if (isReviewRequired == true) {
          has = true;
          break;
        }
      }
    }
    return has;
  }

  public boolean isReviewRequired(int condCode) {
    boolean neverRevieved = isConditionNeverReviewed(condCode);
    boolean requiredNow = false;

    ReviewPeriod period = getReviewPeriod(condCode);
    if (period != null) {
      requiredNow = period.isReviewRequiredNow();
    }

    // A review is due if nothing was ever recorded or the period says it is due now; a null period
    // from an error leaves only the first test.
    return (neverRevieved || requiredNow);
  }

  /**
   * Walks the newest-first list, skipping records after the cutoff in history mode, and returns
   * the first record holding the attribute type; callers read the attribute from it again.
   */
  private CMedicalHistory getLatestInstaceOfAttrValue(int attrType) {
    CMedicalHistory value = null;

    for (CMedicalHistory cmh : m_AllHistorySorted) {
      if ((isViewingHistory() && isNewer(cmh, m_curViewDate, m_curViewTime) == true)) {
        continue;
      }
      if (cmh.getAttributeCount() > 0) {
        MedHistAttr attr = cmh.getAttrOfType(attrType);
        if (attr != null) {
          value = cmh;
          break;
        }
      }
    }
    return (value);
  }

  private MedHistAttr getLatestInstaceOfAttribute(int attrType, LinkedList<MedHistAttr> attrList) {

    boolean olderFirst = false;
    // Sorts the passed list in place, newest first, and so reorders the cached list as well.
    Collections.sort(attrList, MedHistTools.getMedHistAttrComparator(olderFirst));

    MedHistAttr value = null;

    for (MedHistAttr attribute : attrList) {
      if (attribute.getAttrType() == attrType) {
        value = attribute;
        break;
      }
    }

    return (value);
  }

  /**
   * Returns the latest date among all loaded records with attributes for the condition, or 0 if
   * there are none; every record is compared, so the list order does not matter.
   */
  private int getLatestUpdateDate(int conditionCode) {
    int date = 0;

    for (CMedicalHistory cmh : m_AllHistorySorted) {

      if (cmh.containAttributesForCondition(conditionCode) && cmh.getUpdatedDate() > date) {
        date = cmh.getUpdatedDate();
      }
    }
    return date;
  }

  private CMedicalHistory getLatestCMedicalHistory() {
    // The newest record at or before the cutoff, or null when none is left.
    CMedicalHistory latest = null;
    for (CMedicalHistory cmh : m_AllHistorySorted) {
      if (isViewingHistory() && isNewer(cmh, m_curViewDate, m_curViewTime)) {
        continue;
      }
      latest = cmh;
      break;
    }
    return latest;
  }

  public CMedicalHistory getVitalSign(int attrType) {
    // Returns the whole record, not the attribute; the caller reads the attribute itself.
    return getLatestInstaceOfAttrValue(attrType);
  }

  public String getDoctorContact() {
    // Type 6 holds the doctor contact; an empty string means no such entry exists.
    CMedicalHistory value = getLatestInstaceOfAttrValue(6);
    String contact = "";

    if (value != null) {
      MedHistAttr attr = value.getAttrOfType(6);
      if (attr != null) {
        contact = attr.getStringValue();
      }
    }
    return (contact);
  }

  public boolean isPregnant() {
    boolean isPregnant = false;

    // isPregnant is not logged in an OK-ATTR
    // there is always a CMediHistory and it contains always the LATEST information about Pregnancy
    CMedicalHistory cmh = getLatestCMedicalHistory();

    if (cmh != null) {

      // Any positive flag value counts as pregnant; the update methods copy this answer into each
      // new record.
      int intVal = cmh.getMedicalHistory().getIsPregnant();

      if (intVal > 0) {
        isPregnant = true;
      }
    }
    return (isPregnant);
  }

  public String getDeliveryDate() {
    // Type 12 holds the delivery date; a missing attribute and a null value both give an empty
    // string.
    CMedicalHistory value = getLatestInstaceOfAttrValue(12);
    String date = "";

    if (value != null) {
      MedHistAttr attr = value.getAttrOfType(12);
      if (attr != null) {
        date = attr.getStringValue();
      }
    }

    if (date == null) {
      date = "";
    }
    return (date);
  }

  public boolean hasCondition(int conditionCode) {
    // The answer comes from the newest type-11 attribute for the condition; no attributes means
    // false.
    LinkedList<MedHistAttr> attrList = getAttrsForCondition(conditionCode);
    if (attrList == null || attrList.size() == 0) {
      return false;
    }

    boolean hasIt = false;

    MedHistAttr latestAttr = getLatestInstaceOfAttribute(11, attrList);
    if (latestAttr != null) {
      hasIt = MedHistTools.isConditionOn(latestAttr);
    }

    return hasIt;
  }

  public boolean isAlertCondition(int conditionCode) {
    // Same lookup as hasCondition, but reads the alert flag of the newest type-11 attribute.
    LinkedList<MedHistAttr> attrList = getAttrsForCondition(conditionCode);
    if (attrList == null || attrList.size() == 0) {
      return false;
    }

    boolean alert = false;

    MedHistAttr latestAttr = getLatestInstaceOfAttribute(11, attrList);
    if (latestAttr != null) {
      alert = MedHistTools.isAlertOn(latestAttr);
    }

    return alert;
  }

  /**
   * Loads the medical history of the current patient and rebuilds the caches.
   * 
   * @return true if the patient has no medical history yet (or in standalone mode)
   */
  private boolean getPatientsMedicalHistoryFromDatabase() {

    // Standalone mode never queries and always reports a new patient.
    if (m_Standalone) {
      createStandAloneData();
      return true;
    }

    int patientId = 0;
    // Without a patient the query runs for id 0.
    if (m_Patient != null) {
      patientId = m_Patient.getPersonID();
    }

    MedicalHistory medHistory = new MedicalHistory();
    medHistory.setPatientID(patientId);

    try {
      // If the query fails, the list is cleared, and a null result is replaced with an empty
      // one.
      m_AllHistory = m_DrProxy.selectCMedicalHistories(medHistory);

    } catch (Exception e) {
      m_AllHistory = null;
      RxLogWriter.writeLogMsg("MedHistManager: getPatientsMedicalHistoryFromDatabase: exception while quering DB. ", e);
    }

    // make sure we don't miss this if empty LinkedList
    if (m_AllHistory == null) {
      m_AllHistory = new LinkedList<CMedicalHistory>();
    }

    // backup of the list
    m_AllHistorySorted = new LinkedList<CMedicalHistory>(m_AllHistory);

    // sort backup of the list, newest first
    Collections.sort(m_AllHistorySorted, MedHistTools.getCMedicalHistoryComparator());

    CMedicalHistory latest = null;

    if (m_AllHistorySorted.size() > 0) {
      // The head of the sorted list is the newest record and sets both the true maximum and the
      // view cutoff.
      latest = m_AllHistorySorted.getFirst();
    }

    updateTimestamps(latest);
    // setPatient cleared history mode before this runs, so the rebuilt cache holds every record.
    replayCaches();

    boolean isNewPatient = true;
    // An empty result, including one caused by a failed query, marks the patient as new.
    if (m_AllHistory.size() > 0) {
      isNewPatient = false;

    }

    return isNewPatient;
  }

  private void updateTimestamps(CMedicalHistory latest) {
    // With no record everything is zero; otherwise the cutoff follows the given record, which
    // after an insert means the new record is treated as the newest.
    if (latest == null) {
      m_trueMaxDate = 0;
      m_trueMaxTime = 0;
      m_curViewDate = 0;
      m_curViewTime = 0;
    } else {
      m_trueMaxDate = latest.getUpdatedDate();
      m_trueMaxTime = latest.getUpdatedTime();
      m_curViewDate = m_trueMaxDate;
      m_curViewTime = m_trueMaxTime;
    }
  }

  /**
   * Groups the attributes of all records by their group value, skipping records without attributes
   * and, in history mode, records after the cutoff. Attributes of every type share a group's list,
   * in the order of the source list.
   */
  private Hashtable<Integer, LinkedList<MedHistAttr>> createConditionCodeCategories(LinkedList<CMedicalHistory> listToSort) {

    // first sort the data into categories for the conditions codes (only categories by conditioncodes make sense)
    Hashtable<Integer, LinkedList<MedHistAttr>> categories = new Hashtable<Integer, LinkedList<MedHistAttr>>();

    Iterator itr = listToSort.iterator();
    while (itr.hasNext()) {
      CMedicalHistory cmh = (CMedicalHistory) itr.next();
      if (cmh.getAttributeCount() == 0) {
        continue;
      }

      if ((isViewingHistory() && isNewer(cmh, m_curViewDate, m_curViewTime) == true)) {
        continue;
      }

      LinkedList<MedHistAttr> attrList = cmh.getAttributes();
      Iterator itr2 = attrList.iterator();
      while (itr2.hasNext()) {
        MedHistAttr attr = (MedHistAttr) itr2.next();
        int conditionCode = attr.getAttrGroup();
        LinkedList<MedHistAttr> currentAttrs = categories.get(conditionCode);
        if (currentAttrs == null) {
          currentAttrs = new LinkedList<MedHistAttr>();
        }
        currentAttrs.add(attr);

        categories.put(conditionCode, currentAttrs);

      }
    }
    return categories;
  }

  private LinkedList<MedHistAttr> getAttrsForCondition(int conditionCode) {
    // Returns null when no attribute exists for the code within the cutoff.
    return m_AttrsPerConditionCode.get(conditionCode);
  }

  private LinkedList<CMedicalHistory> getCMedicalHistoriesContainingAttrsOfType(int attrType) {
    LinkedList<CMedicalHistory> retList = new LinkedList<CMedicalHistory>();

    Iterator itr = m_AllHistory.iterator();
    while (itr.hasNext()) {
      CMedicalHistory cmh = (CMedicalHistory) itr.next();
      // Records are kept only if they lie inside the cutoff and hold at least one attribute of the
      // requested type.
      if ((isViewingHistory() && isNewer(cmh, m_curViewDate, m_curViewTime) == true)
              || cmh.containAttributesOfType(attrType) == false) {
        continue;
      }
      retList.add(cmh);
    }

    return retList;

  }

  private void createStandAloneData() {

    m_AllHistory = new LinkedList<CMedicalHistory>();
    m_AllHistorySorted = new LinkedList<CMedicalHistory>();
    m_AttrsPerConditionCode = new Hashtable<Integer, LinkedList<MedHistAttr>>();
    m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();
  }

  private void replayCaches() {

    // Review periods depend on the attribute lists, so they are dropped whenever those lists are
    // rebuilt.
    m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();

    m_AttrsPerConditionCode = createConditionCodeCategories(m_AllHistory);

  }

  private boolean isNewer(CMedicalHistory medHist, int maxDate, int maxTime) {

    boolean newer = false;
    if (medHist.getUpdatedDate() > maxDate
            || (medHist.getUpdatedDate() == maxDate && medHist.getUpdatedTime() > maxTime)) {
      newer = true;
    }

    return newer;
  }

  /**
   * Creates a tool-tip to be used in UI
   * 
   * @param cmi the medical history entry
   * @return the HTML tool-tip, or null on error
   */
  public String createAttribToolTip(CMedicalHistory cmi) {
    String tip = null;
    try {
      int date = cmi.getUpdatedDate();
      int time = cmi.getUpdatedTime();
      String by = DentalNotesMgr.getName(cmi.getUpdatedBy());
      // One table row holding a fixed "Entered" label, the formatted date, the formatted time and
      // the updater's name.
      tip = "<html><body><table><tr><th><div style=\"text-align:left\">" + "Entered" + "</div><td>"
              + RxTimeTools.formatDate(date) + "<td>" + RxTimeTools.formatTime(time) + "<td>" + by + "</tr></table></html>";
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: createAttribToolTip: ", e);
    }
    return tip;
  }

  public void updateSimpleAttributeValue(int attrType, String value) {
    // Each value becomes a new one-attribute record carrying the current pregnancy flag; it is
    // queued and saved at once.
    MedHistAttr attr = MedHistTools.newAttribute(attrType);
    attr.setStringValue(value);
    CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(attr, isPregnant());
    addToSaveQueue(saveThis);
  }

  public void updateConditionState(int conditionCode, boolean hasCondition, boolean isAlert) {

    // Status bit 4 marks the condition as present and bit 2 as an alert; with both boxes unchecked
    // the attribute is saved with neither bit set.
    MedHistAttr attr = MedHistTools.newAttribute(11, conditionCode);

    if (hasCondition == true) {
      MedHistTools.updateAttrStatus(attr, 4);
    }
    if (isAlert == true) {
      MedHistTools.updateAttrStatus(attr, 2);
    }

    // We try to save still no matter how the checkboxes where - later we may check if they were different from previous
    CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(attr, isPregnant());
    addToSaveQueue(saveThis);
  }

  public void updatePregnantState(boolean newIsPregnant, String delivery) {

    // The delivery date is stored in a type-12 attribute, while the pregnancy answer goes into the
    // record's own flag.
    MedHistAttr attr = MedHistTools.newAttribute(12);

    attr.setStringValue(delivery);

    CMedicalHistory cmh = MedHistTools.newCMedicalHistory(attr, newIsPregnant);

    addToSaveQueue(cmh);

  }

  public void updateReviewPeriod(ReviewPeriod period, boolean newOverrideEnabled, boolean newReviewAlways, int newDays) {
    // For example, turning an override on with "always" off and 30 days saves one type-13
    // attribute with status 32 and value 30.
    LinkedList<MedHistAttr> attrsToSave = new LinkedList<MedHistAttr>();

    int condCode = period.getConditionCode();

    boolean oldOverride = period.getIsOverridden();
    boolean oldAlways = period.getReviewAlways();
    int oldDays = period.getOverridePeriodInDays();

    // Only the first setting that differs is recorded. An override toggle wins over an always
    // toggle, which wins over a change in days. The days change alone is saved without status
    // flags and only when positive; isReviewOverrideOn reads that as an override.
    if (oldOverride != newOverrideEnabled) {
      MedHistAttr attr = MedHistTools.newAttribute(13, condCode);

      if (newOverrideEnabled == true) {
        if (newReviewAlways) {

          MedHistTools.updateAttrStatus(attr, 8);
        } else {
          MedHistTools.updateAttrStatus(attr, 32);
          attr.setIntValue(newDays);
        }
      } else {
        MedHistTools.updateAttrStatus(attr, 1);
      }

      attrsToSave.add(attr);

    } else if (oldAlways != newReviewAlways) {

      MedHistAttr alwaysAttr = MedHistTools.newAttribute(13, condCode);
      if (newReviewAlways) {
        MedHistTools.updateAttrStatus(alwaysAttr, 8);
      } else {
        MedHistTools.updateAttrStatus(alwaysAttr, 32);
        alwaysAttr.setIntValue(newDays);
      }

      attrsToSave.add(alwaysAttr);

    } else {

      if (newDays != oldDays && newDays > 0) {
        MedHistAttr dayAttr = MedHistTools.newAttribute(13, condCode);
        dayAttr.setIntValue(newDays);
        attrsToSave.add(dayAttr);
      }
    }

    if (attrsToSave.size() > 0) { // create 1 CMI and add all items
      CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(attrsToSave, isPregnant());
      addToSaveQueue(saveThis);
    }

  }

  public void approve(LinkedList<CMedicalHistory> list, CUser userWhoApproves, int evaluationInt, String evaluationString) {
    // Without an approving user nothing is written and no listener is called.
    if (userWhoApproves == null) {
      return;

    }
    boolean dataChanged = false;

    Iterator itr = list.iterator();
    while (itr.hasNext()) {
      boolean success;
      CMedicalHistory cmh = (CMedicalHistory) itr.next();
      // CMedicalHistory never saved in db won't have a MhID

      if (cmh.getMhId() < 0) {
        RxLogWriter.writeLogMsg("MedHistManager: approve: Internal error: trying to approve unsaved MedicalHistory!");
        continue;
      }
      MedHistAttr approveAttr = MedHistTools.newAttribute(14);
      approveAttr.setMhID(cmh.getMhId());
      approveAttr.setIntValue(userWhoApproves.getPersonID());

      approveAttr.setDoubleValue(evaluationInt);
      approveAttr.setStringValue(evaluationString);

      // The approval date and time are stored in the reference and group fields, beside the
      // approver id, numeric evaluation and text evaluation.
      approveAttr.setAttrReference(RxTimeTools.getDateInt());
      approveAttr.setAttrGroup(RxTimeTools.getTimeInt());

      success = insertApprovalAttr(cmh, approveAttr);
      if (success) {
        dataChanged = true;
      }

    }
    // The listener is told once, and only if at least one approval was saved.
    if (dataChanged) {
      m_updateListener.approvalsUpdated();
    }
  }

  /**
   * Makes sure the CMI always gets correct metadata (unlessed manually changed by caller).
   * 
   * 
   * @param medhist
   */

  public void addToSaveQueue(CMedicalHistory medhist) {
    // Edits are ignored while viewing history, so nothing is queued or saved in that mode.
    if (isViewingHistory()) {
      return;
    }

    int providerId;
    MedicalHistory mh = medhist.getMedicalHistory();

    // A missing user or patient is stored as id 0.
    providerId = 0;
    if (m_CUser != null) {
      providerId = m_CUser.getPersonID();
    }
    mh.setUpdatedBy(providerId);

    int patientId = 0;
    if (m_Patient != null) {
      patientId = m_Patient.getPersonID();
    }
    mh.setPatientID(patientId);

    m_saveQueue.add(medhist);

    // saving is always done immediately
    commitSave();
  }

  /**
   * Saves all objects from the queue, the order of the objects in queue is not changed.
   */
  public void commitSave() {

    // Entries are inserted in queue order, so entries left by an earlier failure are retried
    // before the one just added.
    ListIterator itr = m_saveQueue.listIterator();

    boolean success;

    while (itr.hasNext()) {
      CMedicalHistory saveThis = (CMedicalHistory) itr.next();
      // The entry is taken out of the queue only after a successful insert, so a failed insert
      // keeps it queued for the next commit.
      success = insertCMedicalHistory(saveThis);
      if (success) {
        // The iterator's remove is used so the queue can shrink safely during the walk.
        itr.remove();

        if (saveThis.containConditionItemAttributes() == true) {
          // Only type-11 changes can switch alerts, so only those trigger an alert replay before
          // the item listener is told.
          if (saveThis.containAttributesOfType(11)) {
            updateAlerts();
          }

          m_updateListener.itemDataChanged();

        } else {
          m_updateListener.generalDataChanged();
        }
      }

    }

    // Entries whose insert failed stay in the queue, so isDirty reports them.
  }

  private boolean insertApprovalAttr(CMedicalHistory cmedhist, MedHistAttr approval) {
    boolean success = false;
    try {

      // The record id is set again here so that the attribute always points at the record passed
      // in.
      approval.setMhID(cmedhist.getMhId());

      MedHistAttr savedAttr = m_DrProxy.insertMedicalHistoryAttr(cmedhist.getMedicalHistory(), approval);

      if (savedAttr != null) {
        // The saved attribute is added to the in-memory record so approvals show without a reload.
        cmedhist.addAttribute(savedAttr);
        success = true;
      }
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: insertApprovalAttr: ", e);
    }

    return success;
  }

  private boolean insertCMedicalHistory(CMedicalHistory medhist) {

    boolean success = false;
    CMedicalHistory retValue;
    try {
      // The record returned by the proxy, not the one submitted, is what enters the lists; a null
      // result or an exception gives false.
      retValue = m_DrProxy.insertCMedicalHistory(medhist);
      if (retValue != null) {
        updateDataLists(retValue);
        success = true;
      }

    } catch (Exception e) {
      RxLogWriter.writeLogMsg("MedHistManager: insertCMedicalHistory: ", e);
    }

    return success;
  }

  private void updateDataLists(CMedicalHistory medHist) throws Exception {
    // The inserted record is treated as newest: appended to the load-order list and put at the
    // head of the newest-first list, and the timestamps move to it.
    m_AllHistory.addLast(medHist);
    m_AllHistorySorted.addFirst(medHist);

    updateTimestamps(medHist);

    // The new attributes are appended to the existing condition cache instead of rebuilding it; an
    // exception here propagates to insertCMedicalHistory, which then reports failure.
    if (medHist.getAttributeCount() > 0) {
      LinkedList<MedHistAttr> attrList = medHist.getAttributes();
      Iterator itr2 = attrList.iterator();

      while (itr2.hasNext()) {
        MedHistAttr attr = (MedHistAttr) itr2.next();
        int conditionCode = attr.getAttrGroup();
        LinkedList<MedHistAttr> currentAttrs = m_AttrsPerConditionCode.get(conditionCode);
        if (currentAttrs == null) {
          currentAttrs = new LinkedList<MedHistAttr>();
        }
        currentAttrs.add(attr);

        m_AttrsPerConditionCode.put(conditionCode, currentAttrs);
      }
    }

    // Cached review periods of every catalog condition touched by the record are evicted, so the
    // next getReviewPeriod recomputes them.
    if (medHist.containConditionItemAttributes() == true) {
      for (MedicalHistoryItem mhItem : MedicalHistoryCategory.getItems()) {

        if (mhItem != null) {
          int condCode = mhItem.getConditionCode();
          if (medHist.containAttributesForCondition(condCode) == true) {
            m_ReviewPeriodPerConditionCode.remove(condCode);
          }
        }

      }
    }

  }

}
