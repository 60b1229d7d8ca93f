/*
 * Polls a resource proxy for device lists and diagnostic events, and hands changes to listeners as
 * PollEvents through fireEvent. The constructor calls init, which loads the device grouping table,
 * the device list and the first event list. Each updateData call fetches both lists again and
 * fires type 0 when devices differ and type 1 when events differ. setPollTarget chooses the
 * device, group and date range that every later event fetch uses. All proxy calls are guarded by
 * the inherited m_Semaphore, and person names are cached by person id so each one is looked up
 * once.
 */
package vallanix.diagnostics;

import java.awt.Frame;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.tools.DbTools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.DiagnosticEventComparator;
import solmetra.types.CDevice;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.Person;
import solmetra.typesg.Room;

/**
 * Polls for diagnostic events for a list of devices or for user-defined query
 * 
 *
 */
public class DiagnosticsPoll extends Poll
{
    
    /**
     * Device list from the last fetch; updateData compares each new fetch against it and replaces
     * it only when they differ.
     */
    private LinkedList<Device> m_DeviceList;
    /**
     * Device groups, loaded on the first getGroupList call; stays null after a failed fetch, so
     * the next call tries again.
     */
    private LinkedList<DeviceGroup> m_GroupList;
    /**
     * Maps a group id to its member devices; loaded only in init and never refreshed, so group
     * membership is fixed for the life of this object.
     */
    private Hashtable<Integer,LinkedList<CDevice>> m_Groups;

    /**
     * Starts as an empty Device query, which is what the event fetch uses while no target has been
     * set.
     */
    private Device m_DeviceToPoll = new Device();
    private DeviceGroup m_GroupToPoll = null;
    /**
     * Event list from the last fetch, sorted by DiagnosticEventComparator; compareEventLists
     * compares it position by position against new fetches.
     */
    private LinkedList<DiagnosticEvent> m_DiagnosticEventList;
    
    /**
     * Both dates start at the RxTimeTools.getDateInt() value taken at construction; setPollTarget
     * replaces them.
     */
    private int m_DateFrom = RxTimeTools.getDateInt();
    private int m_DateUntil = m_DateFrom;
    
    /**
     * Person id to display name, filled by setUser and getUserName.
     */
    private Hashtable<Integer,String> m_NameCache;
    
    public DiagnosticsPoll(Frame parent, IResourceProxy proxy)
    {
        this(parent, proxy, Poll.DEFAULT_POLL_CYCLE);
    }

    public DiagnosticsPoll(Frame parent, IResourceProxy proxy, int pollCycle)
    {
        super(parent,proxy,pollCycle);
        m_DeviceList = new LinkedList<Device>();
        m_DiagnosticEventList = new LinkedList<DiagnosticEvent>();
        m_NameCache = new Hashtable<Integer,String>(); 
        // init must run after the lists and cache above are created, because it replaces the
        // device and event lists with fetched ones.
        init();
    }
    
    private void init()
    {
        m_Groups = DbTools.getGrouppedDevices();
        m_DeviceList = getDeviceListFromDB();
        m_DiagnosticEventList = getDiagnosticEventListFromDB();
    }
    

    
    @Override
    public void setUser(CUser cuser)
    {
        // The logged-in user's name is cached at once, so getUserName for that id needs no proxy
        // call.
        super.setUser(cuser);
        if ( cuser != null )
        {
            CPerson cperson = cuser.getCPerson();
            putIntoNameCache(cperson);
        }
    }
    
    private String putIntoNameCache(CPerson cperson)
    {
        // A null person gives "" and nothing is cached, so getUserName queries the proxy again on
        // every call for such an id.
        String name = "";
        if ( cperson != null )
        {
            int id = cperson.getPersonID();
            // NameOrder = 0 means first name after last name; any other non 0 value means that it's first name before last
            int nameOrder = RxSettings.getGN(51, 0);
            // For example, last name Doe and first name Jane give "Doe Jane" when the order is 0,
            // and "Jane Doe" otherwise.
            if ( nameOrder == 0 ) name = cperson.getLastName() + " " + cperson.getFirstName();
            else name = cperson.getFirstName() + " " + cperson.getLastName();  
            m_NameCache.put(id,name);
        }
        return name;
    }
    
    private String getFromNameCache(int id)
    {
        return m_NameCache.get(id);
    }    
    
    @Override
    protected void updateData()
    {
        LinkedList<Device> dlist = getDeviceListFromDB();
        // The device check comes first, so when both lists change listeners get type 0 before type
        // 1.
        boolean bListsSame = compareDeviceLists(m_DeviceList,dlist);
        if ( !bListsSame )
        {
            m_DeviceList = dlist;
            fireEvent(0);
        }
        
        LinkedList<DiagnosticEvent> elist = getDiagnosticEventListFromDB();
        bListsSame = compareEventLists(m_DiagnosticEventList, elist);
        if ( !bListsSame )
        {
            m_DiagnosticEventList = elist;
            fireEvent(1);
        }
        
    }
    
    /**
     * Lists of unequal size are different; otherwise every device in list1 needs an entry in list2
     * with the same device id and room id, and with equal IP and name per StrTools.safeEquals. A
     * null list throws inside the try and the result is false.
     */
    private synchronized boolean compareDeviceLists(LinkedList<Device> list1, LinkedList<Device> list2 )
    {
        boolean bResult = true;
        try
        {
           if ( list1.size() != list2.size())
           {
               return false;
           }
           boolean bFound = false;
           for(Iterator<Device> iterator = list1.iterator(); iterator.hasNext();) 
           {
               Device dev1 = iterator.next();
               bFound = false;
               int devID = dev1.getDeviceID();
               String ip = dev1.getIpAddress();
               int roomID = dev1.getRoomID();
               String name = dev1.getDeviceName();
               for (Device dev2 : list2)
               {
                   if(dev2.getDeviceID() == devID && dev2.getRoomID() == roomID )
                   {
                       String ip2 = dev2.getIpAddress();
                       String name2 = dev2.getDeviceName();
                       boolean ipsSame = StrTools.safeEquals(ip, ip2);
                       boolean namesSame = StrTools.safeEquals(name, name2);
                       // The inner loop does not stop at a match, so when several list2 entries
                       // share the id and room, the last of them decides bFound.
                       bFound = ipsSame && namesSame;
                   }
               }
               if ( !bFound )
               {
                   bResult = false;
                   break;
               }
           }
        }
        catch(Exception e )
        {
            bResult = false;
            e.printStackTrace();
        }
        return bResult;            
    }
    
    /**
     * Compares by position, which only works because both lists come out of the same comparator
     * sort; equal events in a different order count as a change.
     */
    private boolean compareEventLists(LinkedList<DiagnosticEvent> list1, LinkedList<DiagnosticEvent> list2)
    {
        boolean bResult = true;
        try
        {
            if ( list1.size() != list2.size() )
            {
                return false;
            }
            Iterator itr1 = list1.listIterator();
            Iterator itr2 = list2.listIterator();
            while(itr1.hasNext())
            {
                DiagnosticEvent ev1 = (DiagnosticEvent)itr1.next();
                DiagnosticEvent ev2 = (DiagnosticEvent)itr2.next();
                // Only event id and entry id are compared, so a change to any other field of an
                // event is not reported.
                if(ev2.getEventID() != ev1.getEventID() || ev2.getEntryID() != ev1.getEntryID() )
                {
                    return false;
                }
            }
            
        }
        catch(Exception e )
        {
            bResult = false;
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * The database fallback result is returned but not stored.
     */
    public LinkedList<Device> getDeviceList()
    {
        if ( m_DeviceList != null )
        {
            return m_DeviceList; 
        }
        return getDeviceListFromDB();
    }
    
    public LinkedList<DeviceGroup> getGroupList()
    {
        if ( m_GroupList == null )
        {
            try
            {
                m_Semaphore.acquire();
                m_GroupList = m_ResourceProxy.selectDeviceGroup(new DeviceGroup());
            } 
            catch (Exception ex)
            {
                RxLogWriter.writeLogMsg("RxClientResource DiagnosticsPoll: Failed to fetch DeviceGroups\n" + ex,true);
                exceptionWhilePolling(ex, this);
            } 
            finally
            {
                m_Semaphore.release();
            }           
            
        }
        return m_GroupList;
    }
     

    public LinkedList<Device> getDeviceListFromDB()
    {
        LinkedList<Device> list = null;
        try
        {
            // Every proxy call in this class goes through m_Semaphore, so only one such call runs
            // at a time among callers that share it.
            m_Semaphore.acquire();
            list = m_ResourceProxy.getDevices(new Device());
        } 
        catch (Exception ex)
        {
            RxLogWriter.writeLogMsg("RxClientResource DiagnosticsPoll: Failed to fetch Devices\n" + ex,true);
            exceptionWhilePolling(ex, this);
            // On failure the result is null, and exceptionWhilePolling gets the exception after it
            // is logged.
            return list;
        } 
        finally
        {
            m_Semaphore.release();
        }           
        return list;
    }
    
    public LinkedList<DiagnosticEvent> getDiagnosticEventList()
    {
        if ( m_DiagnosticEventList == null )
        {
            m_DiagnosticEventList = getDiagnosticEventListFromDB();
        }
        return m_DiagnosticEventList;
    }
    
    /**
     * Sets a device or a group for polling. If both are <code>null</code>, a default device query is used.
     * 
     * @param device Device to poll for
     * @param group Group to poll for
     * 
     * @return the current event list
     */
    public LinkedList<DiagnosticEvent> setPollTarget(Device device, DeviceGroup group, int dateFrom, int dateUntil)
    {
        m_DateFrom = dateFrom;
        m_DateUntil = dateUntil;
        
        m_GroupToPoll = group;
        m_DeviceToPoll = device;
        
        if ( m_GroupToPoll == null && m_DeviceToPoll == null )
            m_DeviceToPoll = new Device();
        
        m_DiagnosticEventList = getDiagnosticEventListFromDB();
        
        return m_DiagnosticEventList;
    }
    
    public String getUserName(int userID)
    {
        // Ids of zero or below give "" with no lookup.
        if ( userID <= 0 ) return "";
        String name = getFromNameCache(userID);
        if ( name == null )
        {
            CPerson cperson = getCPersonFromDB(userID);
            name = putIntoNameCache(cperson);
        }
        return name;
    }
    
    public CPerson getCPersonFromDB(int userID)
    {
        CPerson cperson = null;
        try
        {
            m_Semaphore.acquire();
            
            Person qPerson = new Person();
            qPerson.setPersonID(userID);
            
            LinkedList<Person> list = m_ResourceProxy.selectPerson(qPerson);
            if ( list != null && list.size() > 0 )
            {
                Person realPerson = list.getFirst();
                // Only the first match is used; the two extra constructor arguments are passed as
                // null.
                cperson = new CPerson(realPerson,null,null);
            }
        }
        catch(Exception ex)
        {
            // Unlike the other fetches, this one logs without the exception text and does not call
            // exceptionWhilePolling; the caller just gets null.
            RxLogWriter.writeLogMsg("RxClientResource DiagnosticsPoll: Failed to fetch User information");
        } 
        finally
        {
            m_Semaphore.release();
        }
        return cperson;
    }
    
    public LinkedList<Room> getRooms()
    {
        return retrieveRooms(new Room());
    }
    
 
    
    /**
     * Type 0 sends the device list and type 1 sends the event list; any other type sends nothing.
     */
    private synchronized void fireEvent(int type)
    {
        LinkedList list = null;
        switch (type) 
        {
            case 0:
                list = m_DeviceList;
                break;
            case 1:
                list = m_DiagnosticEventList;
                break;
            default:
                return;
        }
        firePollEvent(new PollEvent(this,type,list));
    }
    
    private LinkedList<Room> retrieveRooms(Room room)
    {
        LinkedList<Room> list = null;
        try
        {
            m_Semaphore.acquire();
            list = m_ResourceProxy.getRooms(room);
        } 
        catch (Exception ex)
        {
            RxLogWriter.writeLogMsg("RxClientResource DiagnosticsPoll: Failed to fetch Rooms\n" + ex,true);
            exceptionWhilePolling(ex, this);
            return list;
        } 
        finally
        {
            m_Semaphore.release();
        }           
        return list;
    }
    
    
    private LinkedList<DiagnosticEvent> getDiagnosticEventListFromDB()
    {
        LinkedList<DiagnosticEvent> list = null;
        
        // A group target wins over a device target. If the group id is not in the grouping table,
        // the result is an empty list, and no device query is made.
        if ( m_GroupToPoll != null && m_Groups != null)
        {
            LinkedList<CDevice> devicesToGet = m_Groups.get(m_GroupToPoll.getGroupID());
            if ( devicesToGet != null )
            {
                if ( devicesToGet.size() == 0 )
                {
                    // Empty group, don't do anything
                    list = new LinkedList<DiagnosticEvent>();
                }
                else if ( devicesToGet.size() == 1 )
                {
                    CDevice dev = devicesToGet.getFirst();
                    // A one-member group is fetched as a query by that device, with no filtering
                    // step.
                    list = getDiagnosticEventListFromDB(dev.getDevice());
                }
                else
                {
                    // When multiple devices, fetch all events and keep those of the group's devices
                    
                    list = new LinkedList<DiagnosticEvent>();
                    // A null device here means a query with no device id set, over the current
                    // date range.
                    LinkedList<DiagnosticEvent> all = getDiagnosticEventListFromDB(null);
                    
                    if ( all != null)
                    {
                        int prevDeviceId = -1;
                        boolean add = false;
                        // Filtering keeps the sorted order of the full list, so compareEventLists
                        // still sees a consistent order.
                        for(DiagnosticEvent e : all)
                        {
                            int curDevId = e.getDeviceID();
                            // Group membership is re-checked only when the device id changes
                            if ( prevDeviceId < 0 ||  prevDeviceId != curDevId)
                            {
                                add = false;
                                for(CDevice cdev : devicesToGet )
                                {
                                   if ( cdev.getDeviceID() == curDevId ) 
                                   {
                                       add = true;
                                       break;
                                   }
                                }
                                prevDeviceId = curDevId;
                            }
                            if ( add )
                            {
                                list.add(e);
                            }
                        }
                    }
                }
            }
        }
        else if ( m_DeviceToPoll != null )
        {
            list = getDiagnosticEventListFromDB(m_DeviceToPoll); 
        }
        
        // Gives an empty list when a group id is missing from the grouping table or when no target
        // is set.
        if ( list == null ) list = new LinkedList<DiagnosticEvent>();
        return list;
    }
    
    /**
     * @param dev Device to get events for. If null, simply returns whole event list for timespan
     * @return the sorted event list, never <code>null</code>
     */
    private LinkedList<DiagnosticEvent> getDiagnosticEventListFromDB(Device dev)
    {
        LinkedList<DiagnosticEvent> list = null;
        try
        {
            m_Semaphore.acquire();
            
            DiagnosticEvent query = new DiagnosticEvent();
            if ( dev != null )
                query.setDeviceID(dev.getDeviceID());
            // The date range comes from the fields set by setPollTarget, so a target change and
            // its dates take effect together.
            list = m_ResourceProxy.getDiagnosticEvents(query,m_DateFrom,m_DateUntil);
            if ( list != null )
            {
                // Sorting with DiagnosticEventComparator gives each fetch the same order, which
                // compareEventLists needs to compare by position.
                Collections.sort(list,new DiagnosticEventComparator());
            }
        } 
        catch (Exception ex)
        {
            RxLogWriter.writeLogMsg("RxClientResource DiagnosticsPoll: Failed to fetch Diagnostic Events\n" + ex,true);
            // After a failure the semaphore is still released in finally and the method returns an
            // empty list, so an error looks the same as having no events.
            exceptionWhilePolling(ex, this);
        } 
        finally
        {
            m_Semaphore.release();
        }   
        if ( list == null ) list = new LinkedList<DiagnosticEvent>();
        return list;
    }
    

    
    

 
 
}
