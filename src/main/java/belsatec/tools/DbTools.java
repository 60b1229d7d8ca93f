package belsatec.tools;

import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import belsatec.res.AdmText;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CDevice;
import solmetra.typesg.DevGroupMember;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.Person;

/**
 * Various Database access and handling tools.
 */
public class DbTools
{

//======================================================================
//  NOT FOR PUBLIC USE
//======================================================================

  private DbTools()
  { // Nothing to do here
  }

//======================================================================
//  PUBLIC METHODS
//======================================================================

  /**
   * Update or insert a local setting.
   *
   * @param baseProxy Romexis base service usable for database interaction
   * @param clocalSettings The LocalSetting, a cached LocalSettings object
   * @param key The key of the setting to be set
   * @param workstationID The ID of the workstation
   * @param newSetting The new Setting
   */
  public static void updateSetting(IBaseProxy baseProxy, CLocalSettings clocalSettings, int key, int workstationID, LocalSetting newSetting ) throws Exception
  {
    // The cached setting decides between update and insert; the clocalSettings argument is not
    // read, only the static cache.
    LocalSetting oldSetting = CLocalSettings.getSetting(key);
    newSetting.setSKey( key);
    newSetting.setClientWsID( workstationID);
    try
    {
      if (oldSetting != null)
      {
        // The update reuses the existing row's ID so the server replaces that row.
        newSetting.setSettingID( oldSetting.getSettingID());
        newSetting = baseProxy.updateLocalSetting( oldSetting, newSetting);
      }
      else
      {
        newSetting = baseProxy.insertLocalSetting( newSetting);
      }
      // The cache is refreshed only after the server call succeeds, so a failure leaves the old
      // cached value.
      CLocalSettings.replaceSetting( newSetting);
    }
    catch( Exception e)
    {
      String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
      RxLogWriter.writeLogMsg(msg, false);
      // The original exception is replaced by one carrying only its message text.
      throw new Exception( msg);
    }
  }

  /**
   * Update or insert a local setting with an integer value.
   *
   * @param baseProxy Romexis base service usable for database interaction
   * @param workstationID The ID of the workstation
   * @param key The key of the setting to be set
   * @param nVal The new integer value
   */
  public static void updateSettingN(IBaseProxy baseProxy, int workstationID, int key, int nVal ) throws Exception
  {
    LocalSetting oldSetting = CLocalSettings.getSetting(key);
    LocalSetting newSetting = new LocalSetting();
    newSetting.setSKey( key);
    newSetting.setClientWsID( workstationID);
    newSetting.setIntValue( nVal);
    try
    {
      if (oldSetting != null)
      {
        newSetting.setSettingID( oldSetting.getSettingID());
        newSetting = baseProxy.updateLocalSetting( oldSetting, newSetting);
      }
      else
      {
        newSetting = baseProxy.insertLocalSetting( newSetting);
      }
      CLocalSettings.replaceSetting( newSetting);
    }
    catch( Exception e)
    {
      String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
      RxLogWriter.writeLogMsg(msg, false);
      throw new Exception( msg);
    }
  }

  /**
   * Get and return the list of LaunchTargets for a module.
   */
  public static LinkedList<LaunchTarget> getLaunchTargets( IBaseProxy baseProxy, int moduleID)
  {
    LaunchTarget launchTarget = new LaunchTarget();
    launchTarget.setModuleID( moduleID);
    LinkedList<LaunchTarget> targets = null;
    try
    {
      targets = baseProxy.selectLaunchTargets( launchTarget);
    }
    catch( Exception e)
    {
      RxLogWriter.writeLogMsg( "Failed to get LaunchTargets from database\n" + e, false);
    }
    // Returns null when the query fails, which callers must distinguish from an empty list.
    return targets;
  }

  /**
   * Get the default launchTarget for a module.
   * @param moduleID The module ID for the launch targets list if targets is null.
   * @param targets The list of launchTargets to search through
   * @param clocalSettings
   * @param key The key, which describes which target is the default one.
   */
  public static LaunchTarget getDefaultLaunchTarget(IBaseProxy baseProxy, int moduleID, LinkedList<LaunchTarget> targets, CLocalSettings clocalSettings, int key)
  {
    if( targets == null)
    {
      targets = getLaunchTargets( baseProxy, moduleID);
      if( targets == null)
      {
        return null;
      }
    }
    // A single target is the default without consulting the setting.
    if( targets.size() == 1)
    {
      return targets.getFirst();
    }
    // A missing setting reads as -1 and yields no default.
    int id = CLocalSettings.getIntVal( key, -1);
    if( id < 0)
    {
      return null;
    }
    for( LaunchTarget target : targets)
    {
      if( target.getLtID() == id)
      {
        return target;
      }
    }
    return null;
  }

   /**
   * Update or add a GlobalSetting with a string value.
   * @param baseProxy A base service to the database
   * @param key The global setting to replace
   * @param value The new value of the global setting
   * @param parent The parent for the error dialog
   * @return true if the setting was replaced, otherwise false.
   */
   public static boolean replaceGlobalSettingS(IBaseProxy baseProxy, int key, String value, JComponent parent)
   {
     GlobalSetting gs = new GlobalSetting();
     gs.setSKey(key);
     gs.setStringValue(value);
     try
     {
       gs = baseProxy.replaceGlobalSettingValue(gs);
       RxSettings.replaceGS( gs.getSKey(), gs.getStringValue());
       return true;
     }
     catch( Exception e)
     {
       String msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
       RxLogWriter.writeLogMsg(msg, false);
       msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
       JOptionPane.showMessageDialog( parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
     }
     return false;
   }

  /**
  * Update or add a GlobalSetting.
  * @param baseProxy A base service to the database
  * @param gs The global setting to replace
  * @return true after the setting was replaced.
  */
  public static boolean replaceGlobalSetting(IBaseProxy baseProxy, GlobalSetting gs) throws Exception
  {
    gs = baseProxy.replaceGlobalSettingValue(gs);
      // Zero or negative integer values and null strings are not copied into the cache even though
      // the server was updated.
      if (gs.getIntValue()>0)
        RxSettings.replaceGN( gs.getSKey(), gs.getIntValue());
      if (gs.getStringValue()!=null)
        RxSettings.replaceGS( gs.getSKey(), gs.getStringValue());

    return true;
  }

 /**
 * Update or add a GlobalSetting with an integer value.
 * @param baseProxy A base service to the database
 * @param key The global setting to replace
 * @param value The new value of the global setting
 * @param parent The parent for the error dialog
 * @return true if the setting was replaced, otherwise false.
 */
 public static boolean replaceGlobalSettingN(IBaseProxy baseProxy, int key, int value, JComponent parent)
 {
   GlobalSetting gs = new GlobalSetting();
   gs.setSKey(key);
   gs.setIntValue(value);
   try
   {
     gs = baseProxy.replaceGlobalSettingValue(gs);
     RxSettings.replaceGN( gs.getSKey(), gs.getIntValue());
     return true;
   }
   catch( Exception e)
   {
     String msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
     RxLogWriter.writeLogMsg(msg, false);
     msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
     JOptionPane.showMessageDialog( parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
   }
   return false;
 }

  /**
   * Returns the complete DicomAE including SOPClassinformation stored for the aeID.
   * The ID is stored in the global setting defined by the key.
   * @param imagingProxy the proxy that is used to get the required data.
   * @param source the parent that should receive messages (or null for no messages).
   * @param key The key of the setting to query the ID.
   * @param msgTitle The title used for message dialogs.
   * @return The configured DicomAE with SOP Class Information.
   */
  public static CDicomAe getDicomAE(IImagingProxy imagingProxy, Component source, int key, String msgTitle)
  {
    // A null parent means messages are suppressed.
    boolean showMsgs = (source != null);
    return getDicomAE(imagingProxy, source, key, msgTitle, showMsgs);
  }

  /**
   * Returns the complete DicomAE including SOPClassinformation stored for the aeID.
   * The ID is stored in the global setting defined by the key.
   * @param imagingProxy the proxy that is used to get the required data.
   * @param source the parent that should receive messages (or null for no messages).
   * @param key The key of the setting to query the ID.
   * @param msgTitle The title used for message dialogs.
   * @param showMsgs true if the messages should be shown, otherwise no messages are generated.
   * @return The configured DicomAE with SOP Class Information.
   */
  public static CDicomAe getDicomAE(IImagingProxy imagingProxy, Component source, int key, String msgTitle, boolean showMsgs)
  {
    CDicomAe cae = null;
    // An unset key reads as -1 and is reported as not defined.
    int aeID = RxSettings.getGN( key, -1);
    if ( aeID < 0)
    {
      if( showMsgs)
      {
          JOptionPane.showMessageDialog(source, AdmText.MSG_DICOM_AE_NOT_DEFINED, msgTitle, JOptionPane.WARNING_MESSAGE);
      }
      return null;
    
    }
    DicomAe ae = new DicomAe();
    ae.setAeID( aeID);
    try 
    {
      cae = imagingProxy.selectDicomAe( ae);
      if( cae != null)
      {
        return cae;
      }      
      if( showMsgs)
      {
       JOptionPane.showMessageDialog(source, AdmText.MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP, msgTitle, JOptionPane.WARNING_MESSAGE);
      }
    }
    catch( Throwable th)
    { 
     if( showMsgs)
      {
        JOptionPane.showMessageDialog(source, AdmText.MSG_FAILED_TO_GET_DICOM_AE + "\n" + th, msgTitle, JOptionPane.WARNING_MESSAGE);
      }
    }
    return null;
  }

  private static Hashtable<Integer, String> m_DeviceNames;
  public static IResourceProxy m_ResourceProxy;
  private static Hashtable<Integer, String> m_Names;

  /**
   * Returns the name of the device with ID id.
   *
   * @param id The ID of the device.
   * @return The name of the device.
   */
  public static String getDeviceName( int id)
  {
    // Without a proxy the ID text is returned and nothing is cached.
    if ( m_ResourceProxy == null)
    { // No proxy - we don't know anything about db ids here
      return Integer.toString( id);
    }
    String name = "";
    if ( m_DeviceNames == null)
    {
      m_DeviceNames = new Hashtable<Integer, String>();
    }
    // IDs of zero or below give an empty name and are never looked up or cached.
    if ( id <= 0)
    { // We don't know anything about id 0 - that's anonymous
      return name;
    }
    if ( m_DeviceNames.get( id) != null)
    { // Device name found
      return m_DeviceNames.get( id);
    }
    LinkedList<Device> deviceList = null;
    Device qdevice = new Device();
    qdevice.setDeviceID( id);
    try
    {
      deviceList = m_ResourceProxy.getDevices( qdevice);
    }
    catch( Exception ex)
    {
      ex.printStackTrace();
    }
    // Lookups that fail or find nothing cache the ID text, so the device is not queried again for
    // the life of the class.
    if ( deviceList == null || deviceList.size() == 0)
    {
      deviceList = null;
      name += "" + id;
    }
    else
    {
      name += deviceList.getFirst().getDeviceName();
    }
    m_DeviceNames.put( id, name);
    return name;
  }


  /**
   * Returns the name of the PERSON with ID id formatted as defined in
   * the person display format global setting.
   *
   * @param id The ID of the person.
   * @return The name of the person.
   */
  public static String getName( int id)
  {
    if ( m_ResourceProxy == null)
    { // No proxy - we don't know anything about db ids here
      return Integer.toString( id);
    }
    String name = "";
    if ( m_Names == null)
    {
      m_Names = new Hashtable<Integer, String>();
    }
    if ( id <= 0)
    { // We don't know anything about id 0 - that's anonymous
      return name;
    }
    if ( m_Names.get( id) != null)
    { // Person name found
      return m_Names.get( id);
    }
    LinkedList<Person> personList = null;
    Person qperson = new Person();
    qperson.setPersonID( id);
    try
    {
      personList = m_ResourceProxy.selectPerson( qperson);
    }
    catch( Exception ex)
    {
      ex.printStackTrace();
    }
    if ( personList == null || personList.size() == 0)
    {
      personList = null;
      name += "" + id;
    }
    else
    {
      // Global setting 51 selects name order; 1 means first name first, any other value last name
      // first.
      int order = RxSettings.getGN( 51, 0);
      if ( order == 1)
      { // FIRST LAST
        name += personList.getFirst().getFirstName() + " " + personList.getFirst().getLastName();
      }
      else
      { // LAST FIRST
        name += personList.getFirst().getLastName() + " " + personList.getFirst().getFirstName();
      }
    }
    // Names are cached permanently; later changes to the setting or person are not reflected.
    m_Names.put( id, name);
    return name;
  }

  /**
   * Get device objects of type 2 with group memberships. The devices are
   * always read from the database, not from the DbTools cache.
   * @return The List of CDevices with group memberships, if any.
   */
  public static LinkedList<CDevice> getDevicesWithGroups()
  {
    LinkedList<CDevice> devices = new LinkedList<CDevice>();
    try
    {
      // Unlike the name lookups this needs m_ResourceProxy set; a null proxy throws inside the try
      // and an empty list is returned.
      LinkedList<CDevice> allDevices = m_ResourceProxy.getCDevices( new LinkedList<CDevice>());
      if (allDevices != null)
      {
        for( CDevice dev : allDevices)
        {
          if (dev.getDeviceType() == 2)
          {
            DevGroupMember query = new DevGroupMember();
            query.setDeviceID(dev.getDeviceID());
            // One membership query is made per device of type 2.
            LinkedList<DevGroupMember> grList = m_ResourceProxy.selectDevGroupMemberships(query);
            dev.setGroupMemberships(grList);
            devices.add(dev);
          }
        }
      }
    }
    catch( Exception e)
    {
      RxLogWriter.writeLogMsg( "DbTools: getDevicesWithGroups: ", e);
      e.printStackTrace();
    }
    return devices;
  }

  /**
   * Get the devices grouped by device group.
   * @return The device lists keyed by group ID.
   */
  public static Hashtable<Integer, LinkedList<CDevice>> getGrouppedDevices()
  {
    Hashtable<Integer, LinkedList<CDevice>> table = new Hashtable<Integer, LinkedList<CDevice>>();
    try
    {
      // A device belonging to several groups appears in each group's list, and groups with no
      // members get an empty list.
      LinkedList<CDevice> devices = getDevicesWithGroups();
      LinkedList<DeviceGroup> groups = m_ResourceProxy.selectDeviceGroup(new DeviceGroup());
      for( DeviceGroup group : groups)
      {
        LinkedList<CDevice> devsForGroup = new LinkedList<CDevice>();
        for( CDevice dev : devices)
        {
          if (dev.isMember(group.getGroupID()))
          {
            devsForGroup.add(dev);
          }
        }
        table.put(group.getGroupID(), devsForGroup);
      }
    }
    catch( Exception e)
    {
      RxLogWriter.writeLogMsg( "DbTools: getGrouppedDevices: ", e);
      e.printStackTrace();
    }
    return table;
  }
}
