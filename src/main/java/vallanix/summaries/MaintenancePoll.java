/*
 * Keeps a cache of maintenance data for one selected device and refreshes it on each poll pass,
 * sending a PollEvent with a copied payload whenever a refreshed value differs from the cached
 * one. updateData branches on the device type. Types 2 and 4 load ergo summaries, cleaning events,
 * diagnostic events and maintenance entries; type 3 loads a configuration, imaging counts and
 * calibration events. setDeviceToPoll switches the device and empties every cache. The public
 * getters fill an empty cache on demand and hand out copies. insertEntry and updateEntry write
 * through the resource proxy and then patch the cached entries. Every proxy call runs inside the
 * inherited m_Semaphore acquire/release pair, and the compare helpers decide when fireEvent runs.
 */
package vallanix.summaries;

import java.awt.Frame;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import garrerex.DentalUnitEvent;

import vallanix.diagnostics.Poll;
import vallanix.diagnostics.PollEvent;

import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CErgoSummary;
import solmetra.types.CMaintenanceEntry;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.ErgoSummary;
import solmetra.typesg.PromaxConfiguration;

/**
 * Event type numbers sent from here are 7 (summaries), 8 (cleanings), 10 (calibrations), 11
 * (configuration), 12 (imaging counts), and 1 is also handled by fireEvent. A null cache field
 * means "not loaded yet", and both updateData and the getters rely on that.
 */
public class MaintenancePoll extends Poll
{
    //
    // Variables
    //
    private Device m_curDevice = null;
    /**
     * Diagnostic events of the current device. insertEntry and updateEntry set this to null so the
     * next getDiagnosticEvents call queries again.
     */
    private LinkedList<DiagnosticEvent> m_lstDiagnosticEvents = null;
    /**
     * Raw summaries per category as returned by the proxy, without any reset subtraction.
     * Subtraction is only ever applied to copies, so later comparisons run against the raw values.
     */
    private Hashtable<Integer, CErgoSummary> m_ergoSummaries = null;
    /**
     * Flattened copies of the reset summaries carried by maintenance entries whose reset count is
     * above zero. These are subtracted from summary copies in fireEvent(7) and in
     * getCErgoSummaries.
     */
    private LinkedList<ErgoSummary> m_lstResetSummaries = null;
    /**
     * Cleaning events found by the query that updateData builds with the
     * WC_OPERATION_STATUS_CHANGED event type.
     */
    private LinkedList<DiagnosticEvent> m_lstLatestCleanings = null;
    /**
     * Maintenance entries of the current device. insertEntry appends to this list and updateEntry
     * replaces within it, instead of reloading it.
     */
    private LinkedList<CMaintenanceEntry> m_lstEntries = null;
    /**
     * Calibration events. This is only filled for type 3 devices, and updateData never stores an
     * empty list here.
     */
    private LinkedList<DiagnosticEvent> m_latestCalibrationEvents = null;
    /**
     * Configuration of a type 3 device. Replaced only when comparePromaxConfiguration reports a
     * change.
     */
    private PromaxConfiguration m_promaxConfiguration = null;
    /**
     * Four counts in the order built by calculateImagingSums: 3D, 2D, 3D ent, ceph.
     */
    private LinkedList<Integer> m_promaxImagings = null;
    
    //
    // Methods
    //
    
    /***************************************************
     * CLASS: MaintenancePoll - CONSTRUCTOR
     **************************************************/
    public MaintenancePoll(Frame rootFrame, IResourceProxy resProxy, int nCycle)
    {
        // Nothing is loaded here. Every cache starts as null until the first updateData pass or
        // getter call.
        super(rootFrame, resProxy, nCycle);
    }
    
    /***************************************************
     * CLASS: MaintenancePoll
     ***************************************************
     * Function: updateData
     **************************************************/
    @Override
    protected void updateData()
    {
        // Any exception is logged and stops the rest of this pass. Caches already replaced earlier
        // in the pass keep their new values.
        try
        {
            // With no device, all caches are emptied and no query or event happens.
            if(m_curDevice == null)
                clearPollData();
            else
            {
                int nDeviceID = m_curDevice.getDeviceID();
                // Types 2 and 4 share the summary branch and type 3 has its own. Any other type
                // leaves the caches untouched and fires nothing.
                if(m_curDevice.getDeviceType() == 2
                        || m_curDevice.getDeviceType() == 4)
                {
                    // All four queries finish before any cache field is changed in this branch.
                    Hashtable<Integer, CErgoSummary> lstSummaries = getCErgoSummariesFromDB(nDeviceID);
                    DiagnosticEvent curEvent = new DiagnosticEvent();
                    curEvent.setDeviceID(nDeviceID);
                    // Only the cleaning query carries an event type; the diagnostic event query
                    // below filters by device ID alone.
                    curEvent.setEventType(DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED);
                    LinkedList<DiagnosticEvent> lstCleanings = getLatestCleaningEventsFromDB(curEvent);
                    
                    DiagnosticEvent curEvent2 = new DiagnosticEvent();
                    curEvent2.setDeviceID(nDeviceID);
                    LinkedList<DiagnosticEvent> lstEvents = getDiagnosticEventsFromDB(curEvent2);
                    LinkedList<CMaintenanceEntry> lstEntries = getCMaintenanceEntriesFromDB(nDeviceID);
                    
                    // A null result means the fetch failed, so the previous cache is kept rather
                    // than cleared.
                    if(lstEvents != null)
                        m_lstDiagnosticEvents = lstEvents;
                    
                    if(lstEntries != null)
                        m_lstEntries = lstEntries;
                        
                    // Derived from this pass's fetch, not from m_lstEntries. A null fetch
                    // therefore yields an empty reset list while m_lstEntries keeps its older
                    // list. This assignment must stay before the summary check, because
                    // fireEvent(7) subtracts this list.
                    m_lstResetSummaries = getAllResets(lstEntries);
                    
                    if(lstCleanings != null)
                    {
                        // compareEventLists returns true for "same". On the first pass the cache
                        // is null, the size check throws inside the helper and it returns false,
                        // so event 8 fires with the first loaded list.
                        boolean bListsSame = compareEventLists(lstCleanings, m_lstLatestCleanings);
                        if(!bListsSame)
                        {
                            m_lstLatestCleanings = lstCleanings;
                            // The field is swapped before firing because fireEvent builds its
                            // payload from the field, not from the local list.
                            fireEvent(8);
                        }
                    }
                    if(lstSummaries != null)
                    {
                        // Same sense as above: true means unchanged. A null cached table makes the
                        // helper return false, so the first successful load always fires event 7.
                        boolean bListsSame = compareSummaryTables(lstSummaries, m_ergoSummaries);
                        if(!bListsSame)
                        {
                            m_ergoSummaries = lstSummaries;
                            // The payload is the new raw table minus the reset list computed a few
                            // lines earlier.
                            fireEvent(7);
                        }
                    }
                }
                else if(m_curDevice.getDeviceType() == 3) //Promax
                {
                    PromaxConfiguration config = getPromaxConfigurationFromDB(nDeviceID);
                    boolean bChanged = false;
                    if(config != null)
                    {
                        // Unlike the list comparisons, this helper returns true for "changed". A
                        // null cached configuration counts as changed, so the first load stores it
                        // and fires 11. fireEvent has no case for 11, so listeners receive an
                        // empty list.
                        bChanged = comparePromaxConfiguration(m_promaxConfiguration, config);
                        if(bChanged)
                        {
                            m_promaxConfiguration = config;
                            fireEvent(11);
                        }
                    }
                    DiagnosticEvent curEvent = new DiagnosticEvent();
                    curEvent.setDeviceID(m_curDevice.getDeviceID());
                    LinkedList<DiagnosticEvent> lstEvents = getDiagnosticEventsFromDB(curEvent);
                    if(lstEvents != null)
                    {
                        // Counts are recomputed from the full event list on every pass.
                        // compareImagingSums reports a change when the cache is null or any of the
                        // four counts differs.
                        LinkedList<Integer> sums = calculateImagingSums(lstEvents);
                        bChanged = compareImagingSums(m_promaxImagings, sums);
                        if(bChanged)
                        {
                            m_promaxImagings = sums;
                            fireEvent(12);
                        }
                    }
                    DiagnosticEvent calibrationEvent = new DiagnosticEvent();
                    calibrationEvent.setDeviceID(nDeviceID);
                    LinkedList<DiagnosticEvent> list = getLatestCalibrationEventsFromDB(calibrationEvent);
                    if(list != null)
                    {
                        // An empty calibration list is ignored. The cache keeps the previous list
                        // and no event 10 fires.
                        if(!list.isEmpty())
                        {
                            // The cached list is passed first here. On the first pass it is null,
                            // which makes the helper return false, so the loaded list is stored
                            // and event 10 fires.
                            boolean bListsSame = compareEventLists(m_latestCalibrationEvents, list);
                            if(!bListsSame)
                            {
                                m_latestCalibrationEvents = list;
                                fireEvent(10);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("MaintenancePoll: UpdateData: ", e);
            RxLogWriter.writeStackTrace(e);
        }
    }
    
    /**
     * Synchronized on the same monitor as setDeviceToPoll, so a device switch cannot clear the
     * fields while a payload is being copied.
     */
    private synchronized void fireEvent(int nType)
    {
        // Only types 8, 1, 7, 12 and 10 produce data. Any other type, such as 11, or a null cache
        // gives an empty list, so listeners never receive null.
        LinkedList lstData = null;
        if(nType == 8)
        {
            if(m_lstLatestCleanings != null)
                lstData = new LinkedList<DiagnosticEvent>(m_lstLatestCleanings);
        }
        else if(nType == 1)
        {
            if(m_lstDiagnosticEvents != null)
                lstData = new LinkedList<DiagnosticEvent>(m_lstDiagnosticEvents);
        }
        else if(nType == 7)
        {
            if(m_ergoSummaries != null)
            {
                //summary has to be refreshed with heed to counter resets
                Hashtable<Integer, CErgoSummary> table = copyTableData(m_ergoSummaries);
                // Resets are subtracted from a copy, so m_ergoSummaries keeps the raw values that
                // the next compareSummaryTables call checks against.
                substractValues(table, m_lstResetSummaries);
                lstData = summaryTableToList(table);
            }
        }
        else if(nType == 12)
        {
            if(m_promaxImagings != null)
                lstData = new LinkedList<Integer>(m_promaxImagings);
        }
        else if(nType == 10)
        {
            if(m_latestCalibrationEvents != null)
                lstData = new LinkedList<DiagnosticEvent>(m_latestCalibrationEvents);
        }
        //if no data is available, send an empty list
        if(lstData == null)
            lstData = new LinkedList<Object>();
        // Delivery to listeners is done by firePollEvent from Poll, with this object as the
        // source.
        firePollEvent(new PollEvent(this, nType, lstData));
    }
    
    
    /***************************************************
     * CLASS: MaintenancePoll
     ***************************************************
     * Function: summaryTableToList
     **************************************************/
    protected LinkedList<CErgoSummary> summaryTableToList(Hashtable<Integer, CErgoSummary> table)
    {
        // A null table gives null, not an empty list.
        if(table == null)
            return null;
        
        LinkedList<CErgoSummary> list = new LinkedList<CErgoSummary>();
        // The list order follows Hashtable key iteration, which is unspecified, so the result is
        // not sorted by category.
        Set<Integer> set = table.keySet();
        Iterator<Integer> itr = set.iterator();
        CErgoSummary csummary = null;
        while(itr.hasNext())
        {
            int nCategory = itr.next().intValue();
            csummary = table.get(nCategory);
            list.add(csummary);
        }
        
        return list;
    }
    
    
    /***************************************************
     * CLASS: MaintenancePoll
     ***************************************************
     * Function: summaryListToTable
     **************************************************/
    protected Hashtable<Integer, CErgoSummary> summaryListToTable(LinkedList<CErgoSummary> lstSummaries)
    {
        if(lstSummaries == null)
            return null;
        
        // Keyed by getCategory(). When two summaries share a category, the later one in the list
        // replaces the earlier one. Hashtable rejects a null key with NullPointerException.
        Hashtable<Integer, CErgoSummary> table = new Hashtable<Integer, CErgoSummary>(lstSummaries.size());
        for(CErgoSummary csum: lstSummaries)
        {
            Integer category = csum.getCategory();
            table.put(category, csum);
        }
        
        return table;
    }

    
    
    /***************************************************
     * CLASS: MaintenancePoll
     ***************************************************
     * Function: setDeviceToPoll
     **************************************************/
    public synchronized void setDeviceToPoll(Device device)
    {
        try
        {
            // A change is detected when the new device is null, no device is held, or the device
            // IDs differ. For an equal ID the caches stay and the held Device object is not
            // replaced.
            boolean bChange = false;
            if(device == null)
                bChange = true;
            else if(m_curDevice == null)
                bChange = true;
            else if(device.getDeviceID() != m_curDevice.getDeviceID())
                bChange = true;
            
            if(bChange)
            {
                // The device is assigned before the caches are cleared, and both steps run under
                // the object monitor.
                m_curDevice = device;
                clearPollData();
            }
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("MaintenancePoll: Failed to set device");
            RxLogWriter.writeStackTrace(e);
        }
    }
    
    /***************************************************
     * CLASS: MaintenancePoll
     ***************************************************
     * Function: clearPollData
     **************************************************/
    private void clearPollData()
    {
        try
        {
            // After this, the next updateData pass sees every cache as null and fires an event for
            // each data kind it loads. The getters reload on demand.
            m_ergoSummaries = null;
            m_lstDiagnosticEvents = null;
            m_lstLatestCleanings = null;
            m_lstResetSummaries = null;
            m_lstEntries = null;
            m_latestCalibrationEvents = null;
            m_promaxConfiguration = null;
            m_promaxImagings = null;
       }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("MaintenancePoll: clearPollData(): ");
            RxLogWriter.writeStackTrace(e);
        }
    }
    
    /***************************************************
     * CLASS: MaintenancePoll
     * Function: compareEventLists
     **************************************************/
    private synchronized boolean compareEventLists(LinkedList<DiagnosticEvent> events1, LinkedList<DiagnosticEvent> events2)
    {
        // Order is ignored. Each event in events1 must have some event in events2 with the same
        // event ID and entry ID, and other fields of the events are not compared. Lists of
        // different size are unequal.
        boolean bResult = true;
        try
        {
            // Two null lists are equal. If exactly one is null, size() throws and the catch below
            // returns false.
            if(events1 == null && events2 == null)
            {
                bResult = true;
            }
            else if(events1.size() == events2.size())
            {
                boolean bFound = false;
                for(DiagnosticEvent ev1: events1)
                {
                    bFound = false;
                    int nEventID = ev1.getEventID();
                    int nID = ev1.getEntryID();
                    
                    for(DiagnosticEvent ev2: events2)
                    {
                        if(ev2.getEventID() == nEventID &&
                                ev2.getEntryID() == nID)
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if(!bFound)
                    {
                        bResult = false;
                        break;
                    }
                }
            }
            else
                bResult = false;
        }
        catch(Exception e)
        {
            // Every failure reads as "different", which makes callers replace the cache and fire.
            bResult = false;
        }
        
        return bResult;
    }
    
    /***************************************************
     * CLASS: MaintenancePoll
     * Function: compareSummaryTables
     **************************************************/
    private synchronized boolean compareSummaryTables(Hashtable<Integer, CErgoSummary> ergoSums1, Hashtable<Integer, CErgoSummary> ergoSums2)
    {
        // Equal only when both tables have the same size and, for every key of ergoSums1,
        // valuesEquals holds against the summary under the same key in ergoSums2. A null table
        // makes size() throw, which is caught and returns false.
        boolean bResult = true;
        try
        {
            if(ergoSums1 == null && ergoSums2 == null)
            {
                bResult = true;
            }
            if(ergoSums1.size() == ergoSums2.size())
            {
                Set<Integer> set = ergoSums1.keySet();
                Iterator<Integer> itr = set.iterator();
                CErgoSummary csummary1 = null;
                CErgoSummary csummary2 = null;
                while(itr.hasNext())
                {
                    int nCategory = itr.next().intValue();
                    csummary1 = ergoSums1.get(nCategory);
                    csummary2 = ergoSums2.get(nCategory);
                    if(!csummary1.valuesEquals(csummary2))
                    {
                        bResult = false;
                        break;
                    }
                }    
            }
            else
                bResult = false;
        }
        catch(Exception e)
        {
            bResult = false;
        }
        
        return bResult;      
    }
    
    /***********************************************************
     * Function: copyTableData
     *
     * Description: Return copy of given table
     ***********************************************************/
    private Hashtable<Integer, CErgoSummary> copyTableData(Hashtable<Integer, CErgoSummary> tableSrc)
    {
        // A new CErgoSummary is built from getErgoSummary() for each category, so substractValues
        // works on these objects rather than the cached instances. The result keeps the same keys.
        if(tableSrc == null)
            return null;
        
        Hashtable<Integer, CErgoSummary> retTable = new Hashtable<Integer, CErgoSummary>();
        Set<Integer> set = tableSrc.keySet();
        Iterator<Integer> itr = set.iterator();
        CErgoSummary csummary = null;
        CErgoSummary csummaryNew = null;
        while(itr.hasNext())
        {
            int nCategory = itr.next().intValue();
            csummary = tableSrc.get(nCategory);
            csummaryNew = new CErgoSummary(csummary.getErgoSummary());
            retTable.put(nCategory, csummaryNew);
        } 
        return retTable;
    }

    /***********************************************************
     * Function: getDiagnosticEvents
     *
     * Description: Returns a list of DiagnosticEvent objects
     **********************************************************/
    public LinkedList<DiagnosticEvent> getDiagnosticEvents()
    {
        // Not synchronized. It reads and may fill the same cache that updateData replaces.
        LinkedList<DiagnosticEvent> retList = null;
        
        if(m_curDevice != null)
        {
            int nDevID = m_curDevice.getDeviceID();
            try
            {
                // Loaded only when the cache is empty, which happens after a device switch, after
                // insertEntry or updateEntry, or before the first poll pass.
                if(m_lstDiagnosticEvents == null)
                {
                    DiagnosticEvent queryEvent = new DiagnosticEvent();
                    queryEvent.setDeviceID(nDevID);
                    
                    m_lstDiagnosticEvents = getDiagnosticEventsFromDB(queryEvent);
                }
                
                if(m_lstDiagnosticEvents != null)
                {
                    // The list is copied, so callers can change it without touching the cache; the
                    // event objects themselves are shared.
                    retList = new LinkedList<DiagnosticEvent>(m_lstDiagnosticEvents);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getDiagnosticEvents: ", e);
                e.printStackTrace();
            }
        }
        
        //if something fails return empty list
        if(retList == null)
            retList = new LinkedList<DiagnosticEvent>();
        
        return retList;  
    }

    
    /***********************************************************
     * Function: getLatestCleaningEvents
     **********************************************************/
    public LinkedList<DiagnosticEvent> getLatestCleaningEvents()
    {
        LinkedList<DiagnosticEvent> retList = null;
        
        if(m_curDevice != null)
        {
            int nDevID = m_curDevice.getDeviceID();
            try
            {
                // This query sets only the device ID. updateData's cleaning query also sets the
                // WC_OPERATION_STATUS_CHANGED event type, so the two can fill this cache from
                // different queries.
                if(m_lstLatestCleanings == null)
                {
                    DiagnosticEvent queryEvent = new DiagnosticEvent();
                    queryEvent.setDeviceID(nDevID);
                    
                    m_lstLatestCleanings = getLatestCleaningEventsFromDB(queryEvent);
                }
                
                if(m_lstLatestCleanings != null)
                {
                    retList = new LinkedList<DiagnosticEvent>(m_lstLatestCleanings);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCleaningEvents: ", e);
                e.printStackTrace();
            }
        }
        //if something fails return empty list
        if(retList == null)
            retList = new LinkedList<DiagnosticEvent>();
        
        return retList;   
    }

    /***********************************************************
     * Function: getLatestCalibrationEvents
     **********************************************************/
    public LinkedList<DiagnosticEvent> getLatestCalibrationEvents()
    {
        LinkedList<DiagnosticEvent> retList = null;
        
        if(m_curDevice != null)
        {
            // Non-type-3 devices get an empty list without any query.
            if(m_curDevice.getDeviceType() != 3)
            {
                return new LinkedList<DiagnosticEvent>();
            }
            
            int nDevID = m_curDevice.getDeviceID();
            try
            {
                if(m_latestCalibrationEvents == null)
                {
                    DiagnosticEvent queryEvent = new DiagnosticEvent();
                    queryEvent.setDeviceID(nDevID);
                    
                    m_latestCalibrationEvents = getLatestCalibrationEventsFromDB(queryEvent);
                }
                
                if(m_latestCalibrationEvents != null)
                {
                    retList = new LinkedList<DiagnosticEvent>(m_latestCalibrationEvents);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCalibrationEvents: ", e);
                e.printStackTrace();
            }
        }
        //if something fails return empty list
        if(retList == null)
            retList = new LinkedList<DiagnosticEvent>();
        
        return retList;   
    }

    /***********************************************************
     * CLASS: MaintenancePoll
     * Function: getPromaxConfiguration
     **********************************************************/
    public PromaxConfiguration getPromaxConfiguration()
    {
        PromaxConfiguration retConf = null;
        
        if(m_curDevice != null)
        {
            // Unlike the list getters, this one returns null for a device that is not type 3, when
            // no device is held, or when loading fails.
            if(m_curDevice.getDeviceType() != 3)
                return null;
            
            int nDevID = m_curDevice.getDeviceID();
            try
            {
                if(m_promaxConfiguration == null)
                    m_promaxConfiguration = getPromaxConfigurationFromDB(nDevID);
                
                if(m_promaxConfiguration != null)
                {
                    // Callers get a separate configuration object built with the copy constructor.
                    retConf = new PromaxConfiguration(m_promaxConfiguration);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCalibrationEvents: ", e);
                e.printStackTrace();
            }
        }
        //if something fails return null
        return retConf;   
    }
 
    /***********************************************************
     * CLASS: MaintenancePoll
     * Function: getImagingSums
     *
     **********************************************************/
    public LinkedList<Integer> getImagingSums()
    {
        LinkedList<DiagnosticEvent> events = null;
        
        if(m_curDevice != null)
        {
            if(m_curDevice.getDeviceType() != 3)
                return new LinkedList<Integer>();
            
            // Cached counts are returned as a copy. Otherwise they are computed from a fresh query
            // but not stored, so each call queries again until updateData fills m_promaxImagings.
            if(m_promaxImagings == null)
            {
                DiagnosticEvent queryEvent = new DiagnosticEvent();
                queryEvent.setDeviceID(m_curDevice.getDeviceID());
                events = getDiagnosticEventsFromDB(queryEvent);
            }
            else
                return new LinkedList<Integer>(m_promaxImagings);
            if(events != null)
                return calculateImagingSums(events);
        }
        //if something fails return empty list
        return new LinkedList<Integer>();   
    }
        
    /**
     * Counts events by diagnostic code over inclusive ranges: 1002–1008, 1040–1044, 1030–1035 and
     * 1050–1051. Any other code is not counted. A null list throws, so callers check for null
     * first.
     */
    private LinkedList<Integer> calculateImagingSums(LinkedList<DiagnosticEvent> events)
    {
        LinkedList<Integer> results = new LinkedList<Integer>();
        int n3dSum = 0;
        int n2dSum = 0;
        int nCephSum = 0;
        int n3dEntSum = 0;
        for(DiagnosticEvent ev: events)
        {
            if(ev.getDiagnosticCode() >= 1002
                    && ev.getDiagnosticCode() <= 1008)
            {
                n3dSum++;
            }
            else if(ev.getDiagnosticCode() >= 1040
                    && ev.getDiagnosticCode() <= 1044)
            {
                n2dSum++;
            }
            else if(ev.getDiagnosticCode() >= 1030
                    && ev.getDiagnosticCode() <= 1035)
            {
                n3dEntSum++;
            }
            else if(ev.getDiagnosticCode() >= 1050
                    && ev.getDiagnosticCode() <= 1051)
            {
                nCephSum++;
            }
        }
        // The result order is 3D, 2D, 3D ent, ceph, which differs from the test order above.
        // Example: codes 1002, 1005, 1041, 1050 and 1100 give [2, 1, 0, 1].
        results.add(Integer.valueOf(n3dSum));
        results.add(Integer.valueOf(n2dSum));
        results.add(Integer.valueOf(n3dEntSum));
        results.add(Integer.valueOf(nCephSum));

        return results;
        
    }

    
    /***********************************************************
     * Function: getCMaintenanceEntries
     **********************************************************/ 
    public LinkedList<CMaintenanceEntry> getCMaintenanceEntries()
    {
        LinkedList<CMaintenanceEntry> retList = null;
        if(m_curDevice != null)
        {
            int nDevID = m_curDevice.getDeviceID();
            try
            {
                // Loads only when the cache is empty; otherwise it serves the list that
                // insertEntry and updateEntry have patched.
                if(m_lstEntries == null)
                    m_lstEntries = getCMaintenanceEntriesFromDB(nDevID);
                    
                if(m_lstEntries != null)
                {
                    retList = new LinkedList<CMaintenanceEntry>(m_lstEntries);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getCMaintenanceEntries: ", e);
                e.printStackTrace();
            }
        }
        
        //if something fails return empty list
        if(retList == null)
            retList = new LinkedList<CMaintenanceEntry>();
        
        return retList;  
    }
     
    /***********************************************************
     * Function: getAllResets
     **********************************************************/ 
    private LinkedList<ErgoSummary> getAllResets(LinkedList<CMaintenanceEntry> lstEntries)
    {
        LinkedList<ErgoSummary> retList = null;
        
        if(lstEntries != null)
        {
            // Flattens the reset summaries of every entry with a reset count above zero, in list
            // order. Example: entries with counts 0, 1 and 2, where the second carries two
            // summaries and the third one, give three summaries.
            retList = new LinkedList<ErgoSummary>();
            for(CMaintenanceEntry entry: lstEntries)
            {
                if(entry.getResetCount() > 0)
                {
                    LinkedList<ErgoSummary> esList = entry.getResetSummaries();
                    for(ErgoSummary es: esList)
                    {
                        retList.add(new ErgoSummary(es)); //create copy
                    }
                }
            }
        }
        
        //if something went wrong return an empty list
        if(retList == null)
            retList = new LinkedList<ErgoSummary>();
        return retList;   
    }
  
    /***********************************************************
     * Function: substractValues
     **********************************************************/ 
    private void substractValues(Hashtable<Integer, CErgoSummary> valuesTable, LinkedList<ErgoSummary> resetList)
    {
        // Each reset is subtracted from the summary of its category, so several resets in one
        // category are all applied in turn.
        if(resetList == null)
            return;

        for(ErgoSummary resetES: resetList)
        {
            try
            {
                int category = resetES.getCategoryID();
                CErgoSummary origValues = valuesTable.get(category);
                // When the category is missing from the table, origValues is null. The exception
                // is swallowed, so only that reset is skipped and the remaining ones are still
                // applied.
                origValues.substractFromValues(resetES);
            }
            catch(Exception e)
            {
            }
        }
    }
 
    /***********************************************************
     * Function: getCErgoSummaries
     **********************************************************/ 
    public Hashtable<Integer, CErgoSummary> getCErgoSummaries()
    {
        // Defaults to returning values with all recorded resets subtracted.
        return getCErgoSummaries(true);
    }
 
    public Hashtable<Integer, CErgoSummary> getCErgoSummaries(boolean bSubstractResets)
    {
        Hashtable<Integer, CErgoSummary> retTable = null;
        if(m_curDevice != null)
        {
            try
            {   
                if(m_ergoSummaries != null)
                {
                    // The raw cache is never handed out or changed; only its copy is returned,
                    // with or without subtraction.
                    retTable = copyTableData(m_ergoSummaries);
                }
                else
                {
                    m_ergoSummaries = getCErgoSummariesFromDB(m_curDevice.getDeviceID());
                    if(m_ergoSummaries != null)
                        retTable = copyTableData(m_ergoSummaries);
                }
                
                if(bSubstractResets && retTable != null)
                {
                    // getCMaintenanceEntries returns a copy, so m_lstEntries becomes a new list
                    // object here. It loads from the database only when no entries are cached yet.
                    // The reset list is then rebuilt from it, replacing m_lstResetSummaries.
                    m_lstEntries = getCMaintenanceEntries(); // get entries to find resets
                    m_lstResetSummaries = getAllResets(m_lstEntries);
                    substractValues(retTable, m_lstResetSummaries);
                }
            }
            catch(Exception e)
            {
                RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getCErgoSummaries: ", e);
                e.printStackTrace();
            }
        }
        
        //if something fails return a blank table
        if(retTable == null )
            retTable = new  Hashtable<Integer, CErgoSummary>();
        
        return retTable; 
    }
      
    /***********************************************************
     * Function: insertEntry
     * Return-Type: CMaintenanceEntry
     *
     * Description: inserts entry into the db
     **********************************************************/ 
    public CMaintenanceEntry insertEntry(CMaintenanceEntry entry, int nReset) throws Exception
    {
        // nReset picks which current summaries to attach. 0 attaches none. 1 attaches every
        // category, with resets already subtracted. 2 attaches category 300, 3 attaches category
        // 100, and 4 attaches both. Other non-zero values give an empty table, so nothing is
        // attached. Example: nReset 3 with categories {100, 200, 300} keeps only 100.
        CMaintenanceEntry newEntry = null;
        Hashtable<Integer, CErgoSummary> sumTable = null;
        if(nReset != 0)
        {
            sumTable = getCErgoSummaries();
           
            if(sumTable != null && nReset != 1)
            {
                CErgoSummary summOpLight = sumTable.get(300);
                CErgoSummary summUnit = sumTable.get(100);
                
                sumTable = new Hashtable<Integer, CErgoSummary>();
                if(nReset == 4 || nReset == 2) //operation light
                    if(summOpLight != null)
                        sumTable.put(300, summOpLight);
                if(nReset == 4 || nReset == 3) //unit
                    if(summUnit != null)
                        sumTable.put(100, summUnit);
            }
        }
        LinkedList<ErgoSummary> lstSummaries = null;
        //if sums exist then create list of ergo summary entries
        if(sumTable != null && sumTable.size() > 0)
        {
           LinkedList<CErgoSummary> lst = summaryTableToList(sumTable);
           lstSummaries = new LinkedList<ErgoSummary>();
           for(CErgoSummary ces: lst)
           {
               ErgoSummary es = ces.getErgoSummary();
               lstSummaries.add(es);
           }
           // Only called when at least one summary exists. Otherwise the entry's reset summaries
           // are left as the caller set them.
           entry.setResetSummaries(lstSummaries);
        }

        
        //insert to db
        newEntry = insertEntryToDB(entry);
        
        if(newEntry == null)
        {
            RxLogWriter.writeLogMsg("MaintenancePoll: insertEntry():  Internal error: return entry is null. Throwing Exception.");
            throw new Exception("insertEntryToDB: newEntry == null");
        }
        
        //database was successfully updated: update for current device if possible
        try
        {
            // The cache is patched only when entries are already loaded for the device the new
            // entry belongs to. Otherwise a getter loads the entries later.
            if(m_curDevice != null && 
                    m_lstEntries != null &&
                    m_curDevice.getDeviceID() == newEntry.getDeviceID())
            {
            
                m_lstEntries.add(newEntry);
                // A new reset changes what must be subtracted, so the reset list is rebuilt from
                // the patched entries before event 7 is fired.
                if(newEntry.getResetCount() > 0)
                {
                    //reset -> update resets
                    m_lstResetSummaries = getAllResets(m_lstEntries);
                }
                m_lstDiagnosticEvents = null; //force reload of diagnostic events
            }
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: insertEntryToDB(): failed to update cache ", e);
            e.printStackTrace();
        }
        
        // Fired whether or not the cache was patched. If no summaries are cached, listeners get an
        // empty list.
        if(newEntry.getResetCount() > 0)
            fireEvent(7);
        
        return newEntry;
    }
 
    /***********************************************************
     * Function: updateEntry
     * Return-Type: CMaintenanceEntry
     **********************************************************/ 
    public CMaintenanceEntry updateEntry(CMaintenanceEntry oldEntry, CMaintenanceEntry newEntry) throws Exception
    {
        CMaintenanceEntry retEntry = null;

        // updateEntryToDB returns null on any failure, which the check below turns into an
        // exception.
        retEntry = updateEntryToDB(oldEntry, newEntry);

        if(retEntry == null)
        {
            RxLogWriter.writeLogMsg("MaintenancePoll: updateEntry():  Internal error: return entry is null. Throwing Exception.");
            throw new Exception("updateEntry: retEntry == null");
        }
        
        //database was successfully updated: update for current device if possible
        try
        {
            //if updated entry was for current device 
            if(m_curDevice != null && 
                    retEntry != null &&
                    m_lstEntries != null &&
                    m_curDevice.getDeviceID() == retEntry.getDeviceID())
            {
                // Removes the first cached entry with the returned entry's ID, then appends the
                // returned entry, so the updated entry moves to the end of the list. With no
                // match, it is simply appended. This path neither rebuilds the reset list nor
                // fires an event.
                for(int i = 0; i < m_lstEntries.size(); i++)
                {
                    CMaintenanceEntry entry = m_lstEntries.get(i);
                    if(entry.getEntryID() == retEntry.getEntryID())
                    {
                        m_lstEntries.remove(entry);
                        // Stopping right after the removal avoids going on with indices that have
                        // shifted.
                        break;
                    }
                }
                m_lstEntries.add(retEntry);
                m_lstDiagnosticEvents = null; //force reload of diagnostic events
                return retEntry;
            }
        }
        catch(Exception e)
        {
            RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: updateEntryToDB(): failed to update cache ", e);
            e.printStackTrace();
        }
        return retEntry;
    }

    /***********************************************************
    * Database connection methods
    * On failure these return null.
    **********************************************************/
    
    
    /***********************************************************
     * Function: getDiagnosticEventsFromDB
     * Return-Type: LinkedList<DiagnosticEvent>
     **********************************************************/
    private LinkedList<DiagnosticEvent> getDiagnosticEventsFromDB(DiagnosticEvent queryEvent)
    {
        // Each proxy call is made between m_Semaphore.acquire() and the release in finally. On
        // failure it logs, reports to exceptionWhilePolling and returns null, which callers read
        // as "keep the old value".
        LinkedList<DiagnosticEvent> retList = null;
        try
        {
            m_Semaphore.acquire();
            retList = m_ResourceProxy.getDiagnosticEvents(queryEvent);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getDiagnosticEventsFromDB(): " + e.getMessage(), true);
           exceptionWhilePolling(e, this);
        }
        finally { m_Semaphore.release(); }
        
        return retList;
    }
    
    /***********************************************************
     * Function: getLatestCleaningEventsFromDB
     * Return-Type: LinkedList<DiagnosticEvent>
     **********************************************************/
    private LinkedList<DiagnosticEvent> getLatestCleaningEventsFromDB(DiagnosticEvent queryEvent)
    {
        LinkedList<DiagnosticEvent> retList = null;
        try
        {
            m_Semaphore.acquire();
            // Returns the proxy result unchanged; callers decide whether an empty list counts.
            retList = m_ResourceProxy.getLatestCleaningEvents(queryEvent);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCleaningEventsFromDB(): " + e.getMessage(), true);
           exceptionWhilePolling(e, this);
        }
        finally { m_Semaphore.release(); }
        
        return retList;
    }
    
    /***********************************************************
     * Function: getLatestCalibrationEventsFromDB
     * Return-Type: LinkedList<DiagnosticEvent>
     **********************************************************/
    private LinkedList<DiagnosticEvent> getLatestCalibrationEventsFromDB(DiagnosticEvent queryEvent)
    {
        LinkedList<DiagnosticEvent> retList = null;
        try
        {
            m_Semaphore.acquire();
            // Only updateData and getLatestCalibrationEvents call this, and both do so for type 3
            // devices only.
            retList = m_ResourceProxy.getLatestCalibrationEvents(queryEvent);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCalibrationEventsFromDB(): " + e.getMessage(), true);
           exceptionWhilePolling(e, this);
        }
        finally { m_Semaphore.release(); }
        
        return retList;
    }
    
    /***********************************************************
     * Function: getPromaxConfigurationFromDB
     * Return-Type: PromaxConfiguration
     **********************************************************/
    private PromaxConfiguration getPromaxConfigurationFromDB(int nDeviceID)
    {
        PromaxConfiguration result = null;
        try
        {
            m_Semaphore.acquire();
            // Queried by device ID alone. A null result leaves the cached configuration as it is.
            result = m_ResourceProxy.getPromaxConfiguration(nDeviceID);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getLatestCalibrationEventsFromDB(): " + e.getMessage(), true);
           exceptionWhilePolling(e, this);
        }
        finally { m_Semaphore.release(); }
        
        return result;
    }
    
    
    
    /***********************************************************
     * Function: insertEntryToDB
     * Return-Type: CMaintenanceEntry
     **********************************************************/
    private CMaintenanceEntry insertEntryToDB(CMaintenanceEntry entry)
    {
        // Unlike the read methods, a failure here is logged but not passed to
        // exceptionWhilePolling. The return inside the catch still runs the finally release.
        CMaintenanceEntry newEntry = null;
        try
        {
            m_Semaphore.acquire();
            newEntry = m_ResourceProxy.insertMaintenanceEntry(entry);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: insertEntryToDB(): " + e.getMessage(), true);
            return newEntry;
        }
        finally { m_Semaphore.release(); }
        
        return newEntry;
    }
    
     /***********************************************************
     * Function: updateEntryToDB
     * Return-Type: CMaintenanceEntry
     **********************************************************/
    private CMaintenanceEntry updateEntryToDB(CMaintenanceEntry oldEntry, CMaintenanceEntry newEntry)
    {
        CMaintenanceEntry retEntry = null;
        try
        {
            m_Semaphore.acquire();
            // The proxy receives both the old and the new entry. A null result makes updateEntry
            // throw.
            retEntry = m_ResourceProxy.updateMaintenanceEntry(oldEntry, newEntry);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: updateEntryToDB(): " + e.getMessage(), true);
            return retEntry;
        }
        finally { m_Semaphore.release(); }
        
        return retEntry;
    }
    
    /***********************************************************
     * Function: getCMaintenanceEntriesFromDB
     * Return-Type: LinkedList<CMaintenanceEntry>
     **********************************************************/
    private LinkedList<CMaintenanceEntry> getCMaintenanceEntriesFromDB(int nDevID)
    {
        LinkedList<CMaintenanceEntry> list = null;
        try
        {
            m_Semaphore.acquire();
            // The query entry is built from the device ID inside the try, so a constructor failure
            // also ends in null.
            CMaintenanceEntry queryEntry = new CMaintenanceEntry(nDevID);
            list = m_ResourceProxy.getCMaintenanceEntries(queryEntry);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getCMaintenanceEntriesFromDB: ", e);
           exceptionWhilePolling(e, this);
        }
        finally
        {
            m_Semaphore.release();
        }
        return list;
    }
    
    /***********************************************************
     * Function: getCErgoSummariesFromDB
     * Return-Type: Hashtable<Integer, CErgoSummary>
     **********************************************************/
    private Hashtable<Integer, CErgoSummary> getCErgoSummariesFromDB(int nDevID)
    {
        Hashtable<Integer, CErgoSummary> table = null;
        try
        {
            m_Semaphore.acquire();
            
            // The table returned by the proxy becomes the raw cache in the callers, which never
            // change it in place.
            table = m_ResourceProxy.getCErgoSummary(nDevID);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: getCErgoSummariesFromDB: ", e);
           exceptionWhilePolling(e, this);
        }
        finally
        {
            m_Semaphore.release();
        }
        return table;
    }
    
    /***********************************************************
     * Function: updateUnitSerialNumber
     * Return-Type: Device
     **********************************************************/
    public Device updateUnitSerialNumber(Device device, String serNum)
    {
        // The caller's device is not changed. A copy with the new serial number is sent with the
        // old device to the proxy. That copy is returned even when the proxy call fails; failures
        // are only logged and reported to exceptionWhilePolling.
        Device retDevice = new Device(device);
        retDevice.setSerialNumber(serNum);
        
        try
        {
            m_Semaphore.acquire();
            m_ResourceProxy.updateDevice(device, retDevice);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           RxLogWriter.writeLogMsg("RxClientResource: MaintenancePoll: updateUnitSerialNumber: ", e);
           exceptionWhilePolling(e, this);
        }
        finally
        {
            m_Semaphore.release();
        }
        return retDevice;
    }
    
    /***********************************************************
     * Function: DB comparison methods
     **********************************************************/
    private boolean comparePromaxConfiguration(PromaxConfiguration config1, PromaxConfiguration config2)
    {
        // Returns true for "changed". A null on either side counts as a change, so a missing cache
        // always leads to storing the new configuration.
        if(config1 == null || config2 == null)
            return true;
        return !config1.isEqual(config2);
    }
    
    /**
     * Returns true for "changed". A null cache counts as changed. Otherwise both lists need at
     * least four elements, and indices 0–3 are compared with equals; [3, 1, 0, 2] against [3, 1,
     * 0, 2] gives false.
     */
    private boolean compareImagingSums(LinkedList<Integer> list1, LinkedList<Integer> list2)
    {
        if(list1 == null)
            return true;
        
        if(list1.get(0).equals(list2.get(0)) &&
                list1.get(1).equals(list2.get(1)) &&
                list1.get(2).equals(list2.get(2)) &&
                list1.get(3).equals(list2.get(3)))
            return false;
        else
            return true;
    }
    
    public Device getCurrentDevice()
    {
        // Returns the held Device reference itself, not a copy.
        return m_curDevice;
    }
}
