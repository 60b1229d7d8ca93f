package sytavio.medicalhistory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedHistoryEntry;
import evronia.typesg.MedicalHistory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class MedicalHistoryMgr implements IPatientChangeListener {

    /* Conditions */
    public final static int HAS_CONDITION                 = 1;
    public final static int DOESNT_HAVE_CONDITION         = 0;

    protected LinkedList<MedicalHistory> m_AllHistory            = new LinkedList<MedicalHistory>();
    private Hashtable<Integer, MedItem> m_MedItems;  // key = condition code, value = medItem
    private DentalRecord m_DR;
    private CUser m_CUser;
    private MedicalHistory m_MedicalHistory;          // visible medical history attribs as at maxd,maxt
    private Hashtable<Integer, LinkedList<MedHistAttr>> m_MedHistAttrs; // key is MedicalHistoryId
    private LinkedList<MedHistAttr> m_LastUpdate = null;  // attribs of the saved updates
    private Hashtable<Integer, Boolean> m_ReviewRequired = new Hashtable<Integer, Boolean>(); // key is condition code
    private IDentalRecordProxy m_Proxy;
    protected CPatient m_Patient;
    private boolean m_NewPatient;

    protected MedicalHistoryPanel m_HistoryPanel;
    private MedHistUpdateListener m_updateListener;

    // following relate to the what is visible based on what they need to see;
    protected int m_MaxDate;	// max updated date of until shown
    protected int m_MaxTime;	// max updated time of until shown

    // following relate to the most recent update
    protected int m_TrueMaxDate;    // value of current update
    protected int m_TrueMaxTime;

    protected boolean m_ViewingHistory; // true if we are not viewing the most recent data
    protected boolean m_PendingUpdates;

    /* resource services */
    protected IResourceProxy m_RProxy;

    protected boolean m_Standalone; // NO DB etc

    private boolean m_DontFire = false;

	private LinkedList <AlertConditionListener> m_AlertListeners = new LinkedList<AlertConditionListener>();

    /* Chief concerns are kept here and mirrored to the treatment plan panel
     */
    private LinkedList<String> m_ChiefConcerns = new LinkedList<String>();

    public DentalRecord getDR() {
        return m_DR;
    }

    /** CHIEF CONCERNS */

    public void addChiefConcern(String txt) {
        m_ChiefConcerns.add(txt);
        if (m_DR.getTreatmentPlanPanel2() != null) {
            m_DR.getTreatmentPlanPanel2().addChiefConcern(txt);
        }
    }

    public LinkedList<String> getChiefConcerns() {
        return m_ChiefConcerns;
    }

    public void clearChiefConcerns() {
        m_ChiefConcerns.clear();
        if (m_DR.getTreatmentPlanPanel2() != null) {
            m_DR.getTreatmentPlanPanel2().clearChiefConcerns();
        }
    }

    /**
     * Return a list of attribs associated with a Medical History record.
     *    This uses the map of MedicalHistoryID->MedHistAttr
     */
    public LinkedList<MedHistAttr> getMedHistAttributes(int medicalHistoryID) {
        LinkedList<MedHistAttr> attrList = null;
        if (m_MedHistAttrs != null) {
            attrList = m_MedHistAttrs.get(medicalHistoryID);
        }
        return attrList;
    }

    /** Collect the attribs of the given condition from all records
     * up to the currently viewed date/time.
     */
    public LinkedList<MedHistAttr> getMedHistAttributesFromAllHistory(int conditionCode) {
        LinkedList<MedHistAttr> retList = new LinkedList<MedHistAttr>();

        if (m_AllHistory == null) {
            return retList;
        }
        for (MedicalHistory mh : m_AllHistory) {
            // Records newer than the viewed point are left out, so historic views match what was
            // recorded at that time.
            if (isNewer(mh,m_MaxDate,m_MaxTime)) continue;

            int mhId = mh.getMhID();
            LinkedList<MedHistAttr> attrForThisHistory = getMedHistAttributes(mhId);

            // getMedHistAttributes returns null when no list is stored for an id, so the loop
            // assumes every record was loaded.
            for (MedHistAttr attr : attrForThisHistory) {
                if (attr.getAttrGroup() == conditionCode) {
                    retList.add(attr);
                }
            }
        }
        return retList;
    }

    public boolean isPatientFemale() {
        // Without a database or a patient, the patient is treated as female. A missing gender
        // counts as not female.
        if (m_Standalone || m_Patient == null) return true;
        String gender = m_Patient.getPerson().getGender();
        if (gender != null) {
            return (gender.equals("F"));
        }
        return false;
    }

	public void addAlertListener(AlertConditionListener al) {
		m_AlertListeners.add(al);
	}

	public void removeAlertListener(AlertConditionListener al) {
		m_AlertListeners.remove(al);
	}

	/**
	 * Each listener's alerts are cleared and then rebuilt from every MedItem flagged as an alert.
	 * Conditions that are missing from the category are skipped.
	 */
	private void updateAlerts() {
		for (AlertConditionListener acl : m_AlertListeners) {
			acl.clearAlertsM();
			for (MedItem mi:  m_MedItems.values()) {
				if (mi.isAlert()) {
					int cc = mi.getConditionCode();
					MedicalHistoryItem mhi = MedicalHistoryCategory.getMedicalHistoryItem(cc);
					if (mhi != null) {
						acl.addAlertM(mhi.getFullTitle());
					}
				}
			}
		}
	}

	public void replayAlerts(AlertConditionListener acl) {
		acl.clearAlertsM();
		for (MedItem mi:  m_MedItems.values()) {
			if (mi.isAlert()) {
				int cc = mi.getConditionCode();
				MedicalHistoryItem mhi = MedicalHistoryCategory.getMedicalHistoryItem(cc);
				if (mhi != null) {
					acl.addAlertM(mhi.getFullTitle());
				}
			}
		}
	}


    public MedicalHistoryMgr(boolean standalone, DentalRecord dr, int fromValue) {
        m_DR = dr;
        dr.addPatientChangeListener(this);
        m_Standalone = standalone;

        m_MaxDate = 0;
        m_MaxTime = 0;
        m_ViewingHistory = false;
        m_PendingUpdates = false;
    }

    public JPanel createMedicalHistoryPanel(EnableListener cc) {
        m_HistoryPanel = new MedicalHistoryPanel(this,cc);
        m_updateListener = m_HistoryPanel;
        return m_HistoryPanel;
   }

    /**
     * This needs to be done once before the object is used
     */
    public void setupMedicalConditions(LinkedList lst) {
       m_HistoryPanel.setUpMedicalHistoryContent(lst);
       if (m_Standalone) {
            // In standalone mode, loading waits until the item list exists, because filling
            // MedItems reads the categories.
            getPatientsMedicalHistoryFromDatabase(); // this has been delayed until the list of items is set up
       }
    }

    public void connectViaProxy(IDentalRecordProxy proxy, IResourceProxy rproxy) {
        m_Proxy = proxy;
        m_RProxy = rproxy;
    }

    public MedicalHistory getMedicalHistory() {
        return m_MedicalHistory;
    }

    public LinkedList<MedicalHistory> getAllHistory() {
        return m_AllHistory;
    }

    private void dump(String title, Iterator i) {
        System.out.println("MEDICAL HISTORY DB DUMP for " + title);
        while (i.hasNext()) {
            MedHistoryEntry me = (MedHistoryEntry)i.next();
            System.out.print(" time "     + me.getUpdatedTime());
            System.out.print(" conditionID " + me.getConditionCode());
            System.out.print(" conditionStatus " + me.getConditionStatus());
            System.out.print(" isAlert " + me.getIsAlert());
            System.out.print(" dirty " + me.isDirty());
            System.out.println();
        }
        System.out.println("*END*");
    }

    private void getPatientsMedicalHistoryFromDatabase() {
        try {
            int patid = 0;
            // In standalone mode no patient exists and the history starts empty. That leads to the
            // blank new-entry branch.
            if (!m_Standalone) patid = m_Patient.getPersonID();

            MedicalHistory medHistory = new MedicalHistory();
            medHistory.setPatientID(patid);

            if (m_Standalone) {
                m_AllHistory = new LinkedList<MedicalHistory>();
            } else {
                m_AllHistory = m_Proxy.selectMedicalHistory(medHistory);
            }

            m_NewPatient = false;
            // The newest record is taken as the viewed point only when m_MaxDate is 0. A saved
            // update resets it to 0, which is what makes a re-read jump to the latest record.
            if (m_MaxDate == 0 && m_AllHistory.size() > 0)
            {
               // allow the DB to define the current max date ONLY if NOT forced prior
               // to calling this function. This is required in order to allow
               // the user to set a different history to edit

               MedicalHistory mhf = m_AllHistory.getFirst();
               m_MaxDate =  mhf.getUpdatedDate();
               m_MaxTime =  mhf.getUpdatedTime();

               for (MedicalHistory medHist : m_AllHistory) {
                  if (isNewer(medHist,m_MaxDate,m_MaxTime)) {
                      m_MaxDate =  medHist.getUpdatedDate();
                      m_MaxTime =  medHist.getUpdatedTime();
                  }
               }
               m_TrueMaxDate = m_MaxDate;
               m_TrueMaxTime = m_MaxTime;
            }

            // the table of medItems contains those that are relevant to the
            // history for a specific date
            m_MedItems = new Hashtable<Integer, MedItem>();

            /* store the attribs using the MedicalHistoryId as the key. *
             * Each entry holds a list of attribs                       **/
            m_MedHistAttrs = new Hashtable<Integer, LinkedList<MedHistAttr>>();

            LinkedList<MedHistAttr> empty = new LinkedList<MedHistAttr>();
            // Key 0 holds the unsaved attributes of the current update. Saved records use their
            // server-assigned MhID, so 0 never collides with them; every lookup of "current"
            // attributes reads this entry.
            m_MedHistAttrs.put(0, empty); // a fake to start the list

            if (m_AllHistory.size() > 0) {
               m_MedicalHistory = null;
                // Extract conditions from the set of conditions in the database
               for (MedicalHistory mh : m_AllHistory) {
                  int mhId = mh.getMhID();
                  LinkedList<MedHistAttr> attrs = getMedHistAttrs(mhId);
                  m_MedHistAttrs.put(mhId,attrs);
               }

               // Create a table of MedItems based on the event date
               // the attributes documenting the MedItem.
               for (MedicalHistory mh : m_AllHistory) {
                  LinkedList<MedHistAttr> attrs = m_MedHistAttrs.get(mh.getMhID());
                  // this should not return a null list!
                  if (attrs != null) {

                       // find all the medical conditions first
                       for (MedHistAttr mhal : attrs) {
                          // Attribute type 11 is a condition entry for the condition in its
                          // attribute group. Status bit 4 means the patient has the condition and
                          // bit 2 means it raises an alert, so status 6 sets both.
                          if (mhal.getAttrType() == 11) {
                              MedItem prev = m_MedItems.get(mhal.getAttrGroup());
                              boolean isnewer = true;
                              // A MedItem built from a later record must not be replaced by an
                              // earlier one. Records are not assumed to arrive in date order, so
                              // an equal date is settled by the time.
                              if (prev != null && ((prev.getUpdatedDate() > mh.getUpdatedDate())
                                     || (prev.getUpdatedDate() == mh.getUpdatedDate()
                                        && prev.getUpdatedTime() > mh.getUpdatedTime()))) {
                                      isnewer = false;
                              }

                              boolean hasit = (mhal.getAttrStatus() & 4) == 4;
                              boolean isalert = (mhal.getAttrStatus() & 2) == 2;

                              /*
                               * Set review period to leaf.
                               * Only if the entry is newer than previous entries
                               * do we review any overrides
                               */
                              int review_period = 0;
						if (MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup()) != null) {
							review_period = MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup())
									.getReviewPeriod();
						}
						boolean review_always = false;
						boolean review_override = false;
						int overrides = 0;
						if (isnewer) {
							// we might now have overrides
							for (MedicalHistory mhra : m_AllHistory) {
								// Review overrides count only from records at or before the viewed
								// point (m_MaxDate, m_MaxTime). This keeps a historic view from
								// picking up later overrides.
								if (mhra.getUpdatedDate() < m_MaxDate
										|| (mhra.getUpdatedDate() == m_MaxDate && mhra.getUpdatedTime() <= m_MaxTime)) {

									LinkedList<MedHistAttr> attrsra = m_MedHistAttrs.get(mhra.getMhID());
									if (attrsra != null) {
										// find all the review period records of this condition
										for (MedHistAttr mharal : attrsra) {
											// Type 13 attributes are review-period overrides. Each
											// one toggles the override, and the last one seen sets
											// the period; status 8 marks the condition for review
											// every time.
											if (mharal.getAttrType() == 13) {
												if (mharal.getAttrGroup() == mhal.getAttrGroup()) {
													// there are overrides so calculate the current value
													overrides++;
													review_period = mharal.getIntValue();
													review_override = true;
													if (mharal.getAttrStatus() == 8) {
														review_always = true;
													}
												}
											}
										}
									}
								}
							}

							// an even number of overrides cancels out
							// and we return to the leaf values
							if (overrides > 0 && (overrides % 2) == 0) {
								if (MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup()) != null) {
									review_period = MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup())
											.getReviewPeriod();
								} else {
									review_period = 0;
								}
								review_always = false;
								review_override = false;
							}

						   MedItem mi = new MedItem(this
								   ,mhal.getAttrGroup()
								   ,hasit
								   ,isalert
								   ,mh.getUpdatedDate()
								   ,mh.getUpdatedTime()
								   ,null   // no attribute reference
								   ,review_period
								   ,review_always
								   ,review_override
						   );

                                  m_MedItems.put(new Integer(mhal.getAttrGroup()),mi); // as an object

                              }
                          }
                       }
                    }

                   // After the loop, m_MedicalHistory is the newest record of all, whatever the
                   // viewed point is.
                   m_MedicalHistory = selectNewer(mh,m_MedicalHistory);
                } // next history
               } else {
                System.out.println("no medical history in database, adding blank new entry");
                 m_NewPatient = true;
                MedicalHistory mh = new MedicalHistory();
                mh.setIsPregnant(0);
                mh.setDelivery(0);
                if (m_Patient != null) {
                    mh.setPatientID(m_Patient.getPersonID());
                }
                mh.setUpdatedDate(RxTimeTools.getDateInt()); // today
                mh.setUpdatedTime(RxTimeTools.getTimeInt());

                m_MaxDate = mh.getUpdatedDate();
                m_MaxTime = mh.getUpdatedTime();
                m_TrueMaxDate = m_MaxDate; // true maxima, as the latest entry
                m_TrueMaxTime = m_MaxTime;

                m_AllHistory.add(mh);

                m_MedicalHistory = mh;
                m_PendingUpdates = true;
                mh.setClean();
            }

            // ensure the medItems table has a MedItem for every medical condition as at Max Date/Time
            m_DontFire = true; // ensure no fire changes
            for (MedicalHistoryItem itm : MedicalHistoryCategory.getItems()){
               int cc = itm.getConditionCode(); // as integer
               if (!m_MedItems.containsKey(cc)) {
                  MedHistAttr nmha = new MedHistAttr();
                  nmha.setAttrGroup(cc);
                  nmha.setAttrType(11);
                  nmha.setClean();
                  addMedHistAttr(nmha); // will add to the table

                  MedItem nmi = new MedItem(this,cc,false,false,m_MaxDate,m_MaxTime,nmha,
                          itm.getReviewPeriod(),false,false); // use max date/time to default to current as at this date
                  m_MedItems.put(cc,nmi);
               }
            }
            m_DontFire = false;

               // apply any rules that determine if a review is required, etc
               for (MedItem mi:  m_MedItems.values()) {
                  // Condition code 0 is skipped so that no review rule is applied to it.
                  if (mi.getConditionCode() == 0) {
                      continue;
                  }
                for (MedicalHistoryItem itm : MedicalHistoryCategory.getItems()){
		    int cc = itm.getConditionCode();
                    if (mi.getConditionCode() == cc) {
                        if (itm.isChiefConcern()) {
                        }
                    }
                }

                  applyReviewRule(mi);
               }

            fireDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
            RxLogWriter.writeLogMsg("MedicalHistoryMgr: getPatientsMedicalHistoryFromDatabase(): ",e);
        }
    }

    private boolean isNewer(MedicalHistory medHist, int maxDate, int maxTime) {
        boolean newer = false;
        if (medHist.getUpdatedDate() > maxDate
                || (medHist.getUpdatedDate() == maxDate && medHist.getUpdatedTime() > maxTime)) {
            newer = true;
        }
        return newer;
    }

    private LinkedList<MedHistAttr> getMedHistAttrs(int medHistoryId) {

        LinkedList<MedHistAttr> attrs = new LinkedList<MedHistAttr>();
      try {
          MedHistAttr query = new MedHistAttr();
          query.setMhID(medHistoryId);
          // A failed read is logged and leaves the list empty, so one bad record does not stop the
          // whole load.
          attrs = m_Proxy.selectMedHistAttribs(query);

          if (attrs == null) {
              attrs = new LinkedList<MedHistAttr>(); // returns empty list rather than null
          }
          else
          {
             /* The list of attribs returned must be culled for views only.
              */

             LinkedList<MedHistAttr> nattrs = new LinkedList<MedHistAttr>();
             for (MedHistAttr mhal : attrs) {

                // Condition-related types (7–11, 13 and 1000 or more) are kept only while their
                // condition still exists in MedicalHistoryCategory. All other types are always
                // kept.
                if (    mhal.getAttrType() == 11
                     || mhal.getAttrType() == 9
                     || mhal.getAttrType() == 10
                     || mhal.getAttrType() == 8
                     || mhal.getAttrType() == 7
                     || mhal.getAttrType() == 13
                     || mhal.getAttrType() >= 1000)  {

                     MedicalHistoryItem itm = MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup());

                 /*
                  * if the condition is no longer in the current list of items we will have
                  * to drop the attrib, i.e. it is an artifact of an earlier year with
                  * different item content.
                  */
                    if (itm != null) {
                            nattrs.add(mhal);
                    }
                } else {
                   nattrs.add(mhal); // all attributes that are not condition related
                }
             }
             attrs = nattrs; // only keep what we are intended to view
          }
      } catch (Exception e) {
        RxLogWriter.writeLogMsg("MedicalHistoryMgr: getMedHistAttrs: could not read attributes for MedicalHistoryId= " + medHistoryId, e);
      }
      return attrs;
   }

   public void insertAttr(MedicalHistory medhist, MedHistAttr attr) {
       try {
           attr.setMhID(medhist.getMhID());
           MedHistAttr nat = m_Proxy.insertMedicalHistoryAttr(medhist,attr);
           LinkedList<MedHistAttr> attrs = m_MedHistAttrs.get(medhist.getMhID());
           if (attrs == null) {
               attrs = new LinkedList<MedHistAttr>();
           }
           attrs.add(nat);
           m_MedHistAttrs.put(medhist.getMhID(),attrs);
       } catch (Exception e) {
           e.printStackTrace();
        }
   }

    private void updatePatientsMedicalHistoryToDatabase() {
        int prevDate = 0;
        int prevTime = 0;
        int prevId = 0;
        boolean zeroed = false;
        try {
            int patid = m_Patient.getPersonID();
            int userid = 0;
            if (m_CUser != null) {
                userid = m_CUser.getUser().getPersonID();
            }

            m_MedicalHistory.setPatientID(patid);
            prevDate = m_MedicalHistory.getUpdatedDate();
            prevTime = m_MedicalHistory.getUpdatedTime();
            prevId = m_MedicalHistory.getMhID();
            zeroed = true;
            // Date, time and id are zeroed so that the server assigns them on insert.
            m_MedicalHistory.setUpdatedDate(0); // forces server to set

            m_MedicalHistory.setUpdatedTime(0);  // forces server to set
            m_MedicalHistory.setMhID(0); // force server to assign
            m_MedicalHistory.setUpdatedBy(userid);

            // note that we only update the latest updates ...
            m_Proxy.insertMedicalHistory(m_MedicalHistory,m_MedHistAttrs.get(0));

            m_LastUpdate = new LinkedList<MedHistAttr>();
            // The saved instances are kept so that applyReviewRule can tell a condition was just
            // recorded, and not ask for review again.
            m_LastUpdate.addAll(m_MedHistAttrs.get(0)); // this preserves the attrib instances

            m_PendingUpdates = false;
            // This reset lets the following re-read choose the newly saved record as the viewed
            // point.
            m_MaxDate = 0;  // to ensure we record changes

            getPatientsMedicalHistoryFromDatabase(); // ensure everything is updated consistently
        } catch (Exception e) {
            e.printStackTrace();
            RxLogWriter.writeLogMsg("MedicalHistoryMgr: updatePatientsMedicalHistoryToDatabase(): ",e);
            if (zeroed && m_PendingUpdates && m_MedicalHistory != null) {
                m_MedicalHistory.setUpdatedDate(prevDate);
                m_MedicalHistory.setUpdatedTime(prevTime);
                m_MedicalHistory.setMhID(prevId);
            }
        }
    }

    /**
     *
     * @param cuser: the current user making modifications.
     */
    public void setUser(CUser cuser) {
        m_CUser = cuser;
    }

    /*
     * @param cpatient : DB patient object or null if none
     */
    public void setPatient(CPatient cpatient) {
        m_Patient = cpatient;
        m_PendingUpdates = false;
        m_MaxDate = 0;
        m_LastUpdate = null;
        if (m_Patient != null) {
            // The load and the listener call happen only for a non-null patient, so m_NewPatient
            // may be stale otherwise.
            getPatientsMedicalHistoryFromDatabase();
            m_updateListener.patientChanged(m_NewPatient); // tell the listener whether we have a new patient
        }
    }

    public boolean isDirty() { // see if medical history or attr needs to be saved
        if (m_Patient == null ) {
            return false; // NP
        }
        if (m_MedicalHistory.isDirty()) {
            return true;
        }
        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll != null) {
           for (MedHistAttr mha : ll) {
            if (mha.isDirty()) {
                return true;
            }
           }
        }
        return false;
    }

    public boolean canClose() {
        // A user with permission 1 may close even with unsaved changes.
        if(m_DR.getCUser() != null && m_DR.getCUser().hasPermission(1)) {
            return true;
        }
        // A new patient's blank record does not block closing.
        return !isDirty() || isNewPatient();
    }

    public void clearReviewRequired(MedItem mi) {
        if (mi == null) return;
        m_ReviewRequired.put(mi.getConditionCode(),false);
    }

    public boolean isReviewRequired(MedItem mi) {
        if (m_ReviewRequired == null || mi == null) {
            return false;
        }
        // This unboxes the stored Boolean, so a condition code that was never put in the table
        // throws NullPointerException.
        return m_ReviewRequired.get(mi.getConditionCode());
    }

    public static boolean hasCondition(MedItem mi) {
        if (mi == null) {
            return false;
        }
        return mi.hasCondition();
    }

    public static void setCondition(MedItem mi) {
        if (mi == null) {
            return;
        }
        mi.setCondition(true);
    }

    public static void clrCondition(MedItem mi) {
       if (mi == null) {
            return;
        }
       mi.setCondition(false);
    }

    /**
     * Return whichever of the two medical histories is newer;
     * note that by default this will return always a where there is no b).
     *
     * If B is later than A then B is returned.
     */
    private static MedicalHistory selectNewer(MedicalHistory a, MedicalHistory b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            return b; // b is newer as it is not null and a is
        }

        if (a.getUpdatedDate() < b.getUpdatedDate()) {
            return b; // b is newer
        }
        if (b.getUpdatedDate() < a.getUpdatedDate()) {
            return a;
        }
        // When date and time are equal, a is returned, so the first argument wins ties.
        if (b.getUpdatedTime() <= a.getUpdatedTime()) {
            return a; // a is newer or the same cannot tell
        }

        return b;
    }

    private static MedHistoryEntry selectNewer(MedHistoryEntry a, MedHistoryEntry b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            return b; // b is newer as it is not null and a is
        }

        if (a.getUpdatedDate() < b.getUpdatedDate()) {
            return b; // b is newer
        }
        if (b.getUpdatedDate() < a.getUpdatedDate()) {
            return a;
        }
        if (b.getUpdatedTime() <= a.getUpdatedTime()) {
            return a; // a is newer or the same cannot tell
        }

        return b;
    }


    private String getReviewInWeeks(int cid) {
        MedicalHistoryItem itm = MedicalHistoryCategory.getMedicalHistoryItem(cid);
        if (itm == null) return "   -";

        boolean b = false;
        MedItem mi = getMedItem(cid);
        if (mi == null) {
           return "E"; // ERROR
        }
        int reviewPeriod = mi.getReviewPeriod(); // NB this will incorporate changes made

        // The period counts down in days from the condition's last update. The result is a text
        // week count: "now" at 0 days, "<1" for 1–3 days, "1" for 4–7 days, and days/7 rounded
        // above that. For example, 20 days remaining gives 20/7 = 2.86, shown as 3.
        if (mi.getUpdatedDate() == 0 || (m_NewPatient && isReviewRequired(mi)) || mi.isReviewAlways()) {
            return ResDR.L_REVIEW_NOW;   // brand new condition or N/P
        }

        if (reviewPeriod > 0) {
            // A negative remainder means the review is overdue, so it is clamped to 0 and shown as
            // "now".
            int i = reviewPeriod - RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), mi.getUpdatedDate());

            if (i < 0) i = 0;
            if (i > 7) {
                double d = (double)i/7.0;
                i = (int)(d+0.5);
            } else if (i <=3) {
                if (i == 0) {
                    return ResDR.L_REVIEW_NOW; // today
                } else {
                    return "  <1"; // weeks
                }
            } else {
                i = 1;
            }
            return "  " + i;
        } else {
            return "   -"; // no periodicity
        }
    }

    public MedItem getMedItem(int cid) {
        if (m_MedItems == null) {
            return null;
        }
        return m_MedItems.get(cid);
    }

    public LinkedList<MedHistAttr> getAttrs(int mhid) {
        return m_MedHistAttrs.get(mhid);
    }

    /** Get the current MedHistAttr of the given type, creating it if missing.
     */
    public MedHistAttr getMedHistAttr(int type) {
        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll == null) return null;
        for (MedHistAttr mha : ll) {
            if (mha.getAttrType() == type) {
                return mha;
            }
        }
        // if we get here, there is no such attr yet so create a clean one
        // and add it to the current updates without firing changes
        MedHistAttr mha = new MedHistAttr();
        mha.setAttrType(type);
        mha.setClean();
        m_DontFire = true;
        addMedHistAttr(mha);
        m_DontFire = false;
        return mha;
    }

    /** Return the first current attr of the type for the condition whose status is not 1 */
    public MedHistAttr getMedHistAttr(int cid, int type) {
        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll == null) {
            return null;
        }
        for (MedHistAttr mha : ll) {
            // Status 1 entries are skipped, so a condition attribute with that status is not
            // returned here.
            if (mha.getAttrType() == type && mha.getAttrGroup() == cid
                  && (mha.getAttrStatus() != 1)) {
                return mha;
            }
        }
        return null;
    }

    /** Return the first current attr matching type, reference and condition */
    public MedHistAttr getMedHistAttr(int cid, int type, int ref) {
        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll == null) {
            return null;
        }
        for (MedHistAttr mha : ll) {
            if (   mha.getAttrType() == type
                && mha.getAttrReference() == ref
                && mha.getAttrGroup() == cid) {
                    return mha;
            }
        }
        return null;
    }

    public void rmvMedHistAttr(int cid, int type, int ref) {
        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll == null) {
            return;
        }

        LinkedList<MedHistAttr> nn = new LinkedList<MedHistAttr>();
        for (MedHistAttr mha : ll) {
            if ( (mha.getAttrType() == type)
                && mha.getAttrReference() == ref
                && mha.getAttrGroup() == cid) {
                    continue;
            }
            nn.add(mha);
        }
        // The list is replaced rather than edited in place, so a caller still holding the old list
        // keeps its old contents.
        m_MedHistAttrs.put(0, nn);
        if (!m_DontFire) {
            if (type == 13) {
                fireReviewPeriodChanged();
            } else {
                fireDataChanged();
            }
        }
    }

    /*
     * Add an attribute to the current updates, replacing an equal one already there
     *
     * @param nmha new medical history attribute to be added
     */
    public void addMedHistAttr(MedHistAttr nmha) {
        // The first change after a load or save opens a new pending record dated now. It copies
        // the pregnancy and delivery values from the current record, and it moves both the viewed
        // and the true maxima to now. m_MedicalHistory and m_Patient must not be null here.
        if (!m_PendingUpdates) {  // no pending history record yet

           // create a new history record to ensure any changes are saved
            MedicalHistory mh = new MedicalHistory();
            mh.setIsPregnant(m_MedicalHistory.getIsPregnant());
            mh.setDelivery(m_MedicalHistory.getDelivery());
            mh.setPatientID(m_Patient.getPersonID());
            mh.setUpdatedDate(RxTimeTools.getDateInt()); // today
            mh.setUpdatedTime(RxTimeTools.getTimeInt());

            m_MaxDate = mh.getUpdatedDate();
            m_MaxTime = mh.getUpdatedTime();

            m_TrueMaxDate = m_MaxDate; // true maxima, as the latest entry
            m_TrueMaxTime = m_MaxTime;

            mh.setClean();

            m_AllHistory.add(mh);

            m_MedicalHistory = mh;
            m_PendingUpdates = true;
         }

        LinkedList<MedHistAttr> ll = m_MedHistAttrs.get(0);
        if (ll != null) {
            // contains and remove use MedHistAttr equality, so an equal attribute is replaced and
            // moved to the end of the list.
            if (ll.contains(nmha)) {
                System.out.println("entry already in list!removing...");
                ll.remove(nmha);
            }
         } else {
            ll = new LinkedList<MedHistAttr>();
        }
        ll.add(nmha);
        // Key 0 always holds the latest, still unsaved updates.
        m_MedHistAttrs.put(0,ll); // always the latest updates
        if (!m_DontFire) {
            if (nmha.getAttrType() == 13) {
                fireReviewPeriodChanged();
            } else {
                fireDataChanged();
            }
        }
     }

    public void cancelChanges() {
        m_PendingUpdates = false;
        // Clearing the pending flag before the re-read makes the next edit open a fresh record.
        getPatientsMedicalHistoryFromDatabase(); // re-read from database, rebuilding tables
    }

    /**
     * Applies rules to decide whether a MedItem needs review.
     *
     * @param mi  A MedItem as a target
     */
    public void applyReviewRule(MedItem mi) {

       MedicalHistoryItem itm = MedicalHistoryCategory.getMedicalHistoryItem(mi.getConditionCode());
       if (itm == null) {
           return; // DESPERATION CODE ONLY ...
       }

       int reviewPeriod = mi.getReviewPeriod();

       // The item's period is overwritten with the MedItem's current period, which may come from
       // an override, so later readers of the category see that value.
       itm.setReviewPeriod(reviewPeriod); // ENSURE AVAILABLE TO ALL

       boolean b = false;

       // A condition with no date, any condition of a new patient, and any "review always"
       // condition all need review.
       if (   (mi.getUpdatedDate() == 0)   // changed/added conditions are always of interest
           || m_NewPatient  // a new patient has no conditions, so all entries need review
           || mi.isReviewAlways() ) {
              b = true;
              /* however, a condition saved in the last update does not need
               * review even if it is marked 'review always'.
               */
              if (mi.isReviewAlways() &&  m_LastUpdate != null) {
                  LinkedList<MedHistAttr> ll = m_LastUpdate;
                  for (MedHistAttr mha : ll) {
                      if (   mha.getAttrGroup()== mi.getConditionCode()
                          && mha.getAttrType() == 11) {
                          b = false;
                      }
                  }
              }
       } else {
          if (reviewPeriod > 0) { // review periods of 0 should be ignored
              // A condition falls due once the days since its update reach its period. For
              // example, a period of 180 with an update 200 days ago needs review.
              int diff = RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), mi.getUpdatedDate());
              if (diff >= reviewPeriod) {
                 b = true;
              }
          }
          if (mi.hasNewAttr()) { // always review if attribute added or changed
              b = true;
          }
       }

       m_ReviewRequired.put(mi.getConditionCode(),b);
       m_MedItems.put(mi.getConditionCode(),mi);
    }

    public void saveChanges() {

        updatePatientsMedicalHistoryToDatabase();
    }

    /**
     * Rebuild the in-memory state as it was at a specific point in time.
     *
     * The two values maxd and maxt define the current time point being viewed.
     */
    public void revertToChanges(int maxd, int maxt) {
        m_MaxDate = maxd;
        m_MaxTime = maxt;

        // The view counts as historic whenever the requested point differs from the latest update.
        if (m_MaxDate == m_TrueMaxDate && m_MaxTime == m_TrueMaxTime) {
            m_ViewingHistory = false;
        } else {
            m_ViewingHistory = true;
        }

        // generate the data into the medItems table
        m_MedItems = new Hashtable<Integer, MedItem>(); // re-initialise
        m_MedicalHistory = null; // clear the current history record


                  // The conditions are rebuilt only from records at or before the requested point.
                  // This uses the same newest-wins and override rules as the database load.
                  for (MedicalHistory mh : m_AllHistory) {
                     if (mh.getUpdatedDate() < m_MaxDate
                            || (mh.getUpdatedDate() == m_MaxDate && mh.getUpdatedTime() <= m_MaxTime)) {

                        LinkedList<MedHistAttr> attrs = m_MedHistAttrs.get(mh.getMhID());
                        if (attrs != null) {

                             // find all the medical conditions first
                             for (MedHistAttr mhal : attrs) {
                                if (mhal.getAttrType() == 11) {
                                    MedItem prev = m_MedItems.get(mhal.getAttrGroup());
                                    boolean isnewer = true;
                                    if (prev != null && ((prev.getUpdatedDate() > mh.getUpdatedDate())
                                           || (prev.getUpdatedDate() == mh.getUpdatedDate()
                                              && prev.getUpdatedTime() > mh.getUpdatedTime()))) {
                                            isnewer = false;
                                    }

						boolean hasit = (mhal.getAttrStatus() & 4) == 4;
						boolean isalert = (mhal.getAttrStatus() & 2) == 2;

						/*
						 * Set review period to leaf. Only if the entry is newer
						 * than previous entries do we review any overrides
						 */
						int overrides = 0;
						if (isnewer) {
							int review_period = 0;
							if (MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup()) != null) {
								review_period = MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup())
										.getReviewPeriod();
							}
							boolean review_always = false;
							boolean review_override = false;
							// we might now have overrides
							for (MedicalHistory mhra : m_AllHistory) {
								if (mhra.getUpdatedDate() < m_MaxDate
										|| (mhra.getUpdatedDate() == m_MaxDate && mhra.getUpdatedTime() <= m_MaxTime)) {

									LinkedList<MedHistAttr> attrsra = m_MedHistAttrs.get(mhra.getMhID());
									if (attrsra != null) {
										// find all the review period records of this condition
										for (MedHistAttr mharal : attrsra) {
											if (mharal.getAttrType() == 13) {
												if (mharal.getAttrGroup() == mhal.getAttrGroup()) {
													// there are overrides so calculate the current value
													overrides++;
													review_period = mharal.getIntValue();
													review_override = true;
													if (mharal.getAttrStatus() == 8) {
														review_always = true;
													}
												}
											}
										}
									}
								}
							}
							// an even number of overrides cancels out
							// and we return to the leaf values
							if (overrides > 0 && (overrides % 2) == 0) {
								if (MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup()) != null) {
									review_period = MedicalHistoryCategory.getMedicalHistoryItem(mhal.getAttrGroup())
											.getReviewPeriod();
								} else {
									review_period = 0;
								}
								review_always = false;
								review_override = false;
							}

							MedItem mi = new MedItem(this, mhal.getAttrGroup(), hasit, isalert, mh.getUpdatedDate(),
									mh.getUpdatedTime(), null, // no attribute
																// reference
									review_period, review_always, review_override);
							m_MedItems.put(new Integer(mhal.getAttrGroup()), mi);
                                  }
                              }
                           }
                        }


                       // This picks the newest record that is not after the viewed point.
                       m_MedicalHistory = selectNewer(mh,m_MedicalHistory);
                    } // if = maxd and mt
              } // next history

         m_DontFire = true; // ensure no fire changes
        // ensure the medItems table has a MedItem for every medical condition as at Max Date/Time
         for (MedicalHistoryItem itm : MedicalHistoryCategory.getItems()){
             int cc = itm.getConditionCode();
             if (!m_MedItems.containsKey(cc)) {
                MedHistAttr nmha = new MedHistAttr();
                nmha.setAttrGroup(cc);
                nmha.setAttrType(11);
                nmha.setClean();
                addMedHistAttr(nmha); // will add to the table

                MedItem nmi = new MedItem(this,cc,false,false,m_MaxDate,m_MaxTime,nmha,
                        itm.getReviewPeriod(),false,false); // use max date/time to default to current as at this date
                m_MedItems.put(cc,nmi);
             }
         }
         m_DontFire = false;

         // Listeners are told only when a patient is loaded.
         if (m_Patient != null) fireDataChanged();
    }

    public boolean reviewRequired() {
        // A new patient always needs review, whatever the table holds.
        if (m_NewPatient) {
            return true;
        }
        for (Boolean b : m_ReviewRequired.values()) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    public boolean isNewPatient() {
        return m_NewPatient;
    }

    public boolean isPregnant() {
        if (m_MedicalHistory == null) return false;
        boolean ispreg = m_MedicalHistory.getIsPregnant() != 0;
        return ispreg;
    }

    public void fireDataChanged() {
        if (m_HistoryPanel != null && m_updateListener != null)  {
        }
        updateAlerts();
    }

    public void fireReviewPeriodChanged() {
     }

    public DefaultMutableTreeNode getHistoryForTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        if (m_AllHistory == null) {
            return root;
        }
        return root;
    }
}
