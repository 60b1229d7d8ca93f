package garrerex.compactV2;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.Unit;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;
import obmenix.GenericCompactUnit;

/**
	This class manages the set up of packets according to
	CompactV2 message specification and also from CompactV2
	on receving.  It also takes Msgs and saves them in a list,
	intended to be sent to CompactV2 but, if there are none
	to send the returned Msg is empty and then there is not
	sent anything to CompactV2.
 */

public class CompactV2MsgHandler 
{
 private static final Logger logger =
  Logger.getLogger( CompactV2MsgHandler.class );

  //when true, the settings-sending chain starts with the next outgoing message
  private boolean m_startSendingSettings = false;
  private CompactUserSettings m_UserSettings;
  private CompactConfigurationSettings m_ConfSettings;
  private byte m_unitLockStateBeforeSend = B_LOCK_NONE;
  private byte[] m_currentCupMiscParams = new byte[84];
  private boolean m_sendServiceModeData = false;
  private Unit.UnitTypes m_DentalUnitType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT;

  protected static byte B_LOCK_ALL = (byte)0xFF;
  protected static byte B_LOCK_CHAIR_INSTR_SUCTION = (byte)0x74;
  protected static byte B_LOCK_NONE = (byte)0x00;
  private byte m_LockStateToSet = B_LOCK_NONE;
  private byte m_curLockState;

  public static final int MSG_LENGTH_MAX = 255;

  private static final  int UNIT_COMM_UNKNOWN = 2;
  protected int m_UnitCommOK = UNIT_COMM_UNKNOWN;
  protected int m_UnitCommErrCnt = 0;

  private int m_MessageVersionID = 0;

  private int m_KeyCode = 0;
  private int m_KeyDownTime = 0;

  private LinkedList< Msg > m_clientMsgs = new LinkedList< Msg >();

  private String m_KeyOwner;
  private Object m_KeySema4 = new Object();
  private boolean m_KeyPending;

  private SettingsSendState m_settingsSendState = new SettingsSendState();


  /**
   * Unpacks 8-byte frames into 7 data bytes each: bytes 0..6 of a frame carry the upper 7 bits of
   * each data byte, and byte 7 carries the low bits, the first data byte's bit at bit 6 down to
   * the seventh's at bit 0.
   */
  protected byte[] convertMessageFrom7BitTo8Bit(byte[] b,int n) {
    byte[] str = b;
    byte temp =0;
    byte[] tempStr = new byte[MSG_LENGTH_MAX];
    // 7 bit bytes to 7 indexes, 7 8 byte packets from MD
    int availableLength = Math.min(n, str.length);
    // Only whole 8-byte frames are decoded and a trailing partial frame is dropped; the cap of
    // 255/7 = 36 frames keeps the 36*7 = 252 output bytes inside the 255-byte buffer. Example: n =
    // 20 gives 2 frames, 14 bytes.
    int mtNumberOfDataPackets = Math.min(availableLength / 8, MSG_LENGTH_MAX / 7);
    int mtFrameLoop = 0;
    int mtByteLoop = 0;

    for (mtFrameLoop = 0; mtFrameLoop < mtNumberOfDataPackets ; mtFrameLoop++)
    {
      for (mtByteLoop = 0; mtByteLoop < 7 ; mtByteLoop++)
      {
        tempStr[(mtFrameLoop * 7) + mtByteLoop] = (byte)(str[(mtFrameLoop * 8) + mtByteLoop] << 1);
        // The arithmetic shift sign-extends a negative byte, but masking with 0x01 afterwards
        // keeps only the wanted bit, so the sign never leaks into the result.
        temp = (byte)((str[(mtFrameLoop * 8) + 7]) >> (6-mtByteLoop));
        temp = (byte)(temp & 0x01);
        tempStr[(mtFrameLoop * 7) + mtByteLoop] = (byte)(tempStr[(mtFrameLoop * 7) + mtByteLoop] | (temp));
      }
    }
    // The result is always 255 bytes long; only the first frames*7 bytes hold decoded data and the
    // rest stay zero.
    return tempStr;
  }


  // 8 bit to 7 bit, padding is not added here, has to be added in the ctrl system
  protected byte[] convertMessageFrom8BitTo7Bit(byte[] b,int n) {     // length of the stream7bit <= length of the stream8bit
    byte[] tempStr = new byte[MSG_LENGTH_MAX];



    // Rounds up to whole frames, so a partial last group reads up to 6 bytes past n from b;
    // callers pass the full 255-byte buffer, which has room for this.
    byte smLengthOfData = (byte)(((n + 6) / 7) & 0xFF); // 7bit data length
    // 7 bit bytes to 7 packets, 7 8 byte packets to MD
    byte smNumberOfDataPackets = smLengthOfData;
    byte smFrameLoop = 0;
    byte smByteLoop = 0;

    tempStr[0] = (byte)(0x80 | (smNumberOfDataPackets-1));

    for (smFrameLoop = 0; smFrameLoop < smNumberOfDataPackets ; smFrameLoop++)
    {
      for (smByteLoop = 0; smByteLoop < 7;smByteLoop++)
      {
        // Low bits enter by shifting left, so the first data byte of a frame ends up at bit 6 and
        // the seventh at bit 0, mirroring the decoder.
        tempStr[1 + (smFrameLoop * 8) + 7] = (byte)(tempStr[1 + (smFrameLoop * 8) + 7] << 1);
        tempStr[1 + (smFrameLoop * 8) + 7] = (byte)(tempStr[1 + (smFrameLoop * 8) + 7] | ((b[(smFrameLoop * 7) + smByteLoop]) & 0x01));
        // The mask clears bit 7 so every payload byte stays 7-bit; only the header byte has bit 7
        // set.
        tempStr[1 + (smFrameLoop * 8) + smByteLoop] = (byte)(((b[(smFrameLoop * 7) + smByteLoop]) >> 1) & 0x7F);
      }
    }
    return tempStr;
  }

  protected boolean checkMessage(byte[] b,int n) {  
    boolean ok = false;
    int checksum = 0;
    int length = Math.min(n, b.length);
    for (int t = 0 ; t < length ; t++) {
      // Precedence makes this (checksum + b[t]) & 0xFF, so the sum wraps modulo 256, and a message
      // is valid when all its bytes add up to 0xFF.
      checksum = checksum + b[t] & 0xFF;
    }     
    if (checksum == 0xFF) {   
      ok = true;
    }
    return ok;
  }  

  public Msg convertFrom8bitToMsg(byte[] transmitBinaryData,
                                int transmitBinaryLength)
  {
    byte[] tmp7bit = null;
    tmp7bit=convertMessageFrom8BitTo7Bit(transmitBinaryData, transmitBinaryLength);

    // Header byte plus 8 output bytes per started group of 7. Example: 92 bytes give 14 frames, so
    // 14*8 + 1 = 113.
    int transmit7BitLength = (transmitBinaryLength + 6) / 7 * 8 + 1;

    byte[] dataToSend = new byte[transmit7BitLength];

    for (int index = 0; index < transmit7BitLength; index++)
    {
      dataToSend[index] = tmp7bit[index];
    }

    return new Msg(dataToSend, transmit7BitLength);
  }


  //return nextMsgLength(byte lengthHeader) :
  //	calculate length of message
  //	assumptions:
  //		1) n = (lengthByte & 0x1f + 1)*8, if (lengthByte & 0xe0) == 0xc0
  //	(if condition 1) is not fulfilled, it's an invalid message and -1 is returned)
  public int nextMsgLength(byte inputByte) {    // n = length header byte
    // Top three bits 110 mark a length header; the low 5 bits hold frames minus 1, so 0xC3 means 4
    // frames = 32 bytes.
    if ((inputByte & 0xe0) == 0xc0)
      return ((inputByte & 0x1f) + 1) * 8;
    return -1;
  }

  public int getBinaryMsgToDevice(byte[] transmitBinaryData)
  {
    return getTxMessage(transmitBinaryData);
  }

  public void addClientMsgToCompact(Msg msg)
  {
    m_clientMsgs.add(msg);
  }

  /**
   * Writes the pending key into bytes 6 and 7 of the outgoing message, with the down time in 50 ms
   * units, then wakes any caller waiting in pressKey or releaseKey for the slot to clear.
   */
  protected void fillInKeypadCode(byte[] b) {     
    synchronized(m_KeySema4)
    {
      b[6] = (byte) m_KeyCode;
      // The cast keeps only the low 8 bits, so down times of 12800 ms or more wrap.
      b[7] = (byte) (m_KeyDownTime / 50);
      m_KeyPending = false;
      m_KeySema4.notifyAll();
    }
  }
  

  /**
   * Must be called while holding m_KeySema4. It waits at most 500 ms for the current key event to
   * be sent and reports whether it is still pending.
   */
  private boolean keyPending()
  {
    if (m_KeyPending) {
      try
      {
        m_KeySema4.wait(500);
      }
      catch (InterruptedException e) { }
    }
    return m_KeyPending;
  }

  /**
   * Only one source may own the keypad at a time. A press fails if another source owns it, or if
   * the previous event has not gone out within the wait.
   */
  boolean pressKey(String src, int key, int time)
  {
    synchronized(m_KeySema4)
    {
      if (!keyPending() && (m_KeyOwner == null || m_KeyOwner.equals(src)))
      {
        m_KeyOwner = src;
        m_KeyCode = key;
        m_KeyDownTime = time;
        m_KeyPending = true;
        return true;
      }
      return false;
    }
  }

  void releaseKey(String src)
  {
    synchronized (m_KeySema4)
    {
      if (m_KeyOwner != null && !keyPending() && m_KeyOwner.equals(src))
      {
        m_KeyOwner = null;
        m_KeyCode = 0;
        m_KeyDownTime = 0;
        // A release is queued as a pending event too, so the next message carries key code 0 to
        // the unit.
        m_KeyPending = true;
      }
    }
  }

  protected Msg getTxMessage()
  {
    byte[] Binary8BitData = new byte[MSG_LENGTH_MAX];
    int msgLength = getTxMessage(Binary8BitData);
    return convertFrom8bitToMsg(Binary8BitData, msgLength);
  }

  /**
   * Builds one outgoing 8-bit message in the buffer and returns its length; byte 0 gets the length
   * and byte 5 the checksum once the body is complete.
   */
  private int getTxMessage(byte[] Binary8BitData)
  {    
    byte[] cupMiscParams = null;
    int Binary8BitSendDataPtr = 0;
    int tempByte = 0;
    Binary8BitData[Binary8BitSendDataPtr++] = 0x00;
    Binary8BitData[Binary8BitSendDataPtr++] = 0x02;
    Binary8BitData[Binary8BitSendDataPtr++] = 0x08;
    Binary8BitData[Binary8BitSendDataPtr++] = 0x0c;

    // A fresh chain moves from IDLE to the first state on the first message after
    // sendUserSettingsToUnit is called.
    if (m_startSendingSettings)
    {
      m_startSendingSettings = false;
      m_settingsSendState = new SettingsSendState();
      m_settingsSendState.nextState();
    }

    if (m_settingsSendState.getState() != SettingsSendState.IDLE)
    {
      // Prepare for sending the next message in the user
      // settings-sending chain when previous is done
      if (m_settingsSendState.getSuccess())
      {
        m_settingsSendState.nextState();
        // UBC units skip dataset 6 and go straight to the release step.
        if (m_settingsSendState.getState() ==
            SettingsSendState.SEND_INDEXED_SET_6 &&
            m_DentalUnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC)
        {
          m_settingsSendState.nextState();
        }
      }
      // In each sending of user settings we are limited to MAX_TRY_COUNT tries.
      // After that, the decision is to give up (as if the message was sent
      // successfully).
      else if (m_settingsSendState.getTryCount() >= SettingsSendState.MAX_TRY_COUNT)
      {
        m_settingsSendState.setFinished();
      }

      if (m_settingsSendState.getState() != SettingsSendState.FINISHED)
      {
        // Each message sent in a non-finished state counts as a try, and after MAX_TRY_COUNT tries
        // without a reply the chain gives up.
        m_settingsSendState.incTryCount();

        if (m_settingsSendState.getState() == SettingsSendState.SEND_RELEASE)
        {
          // The release step restores the lock state the unit had before the chain started.
          m_LockStateToSet = m_unitLockStateBeforeSend;
        }
        else
        {
          // Temporarily disable front panel touch screen and buttons
          // while sending system settings
          m_LockStateToSet = B_LOCK_ALL;
        }

        if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_1)
        {
          m_MessageVersionID = 1;
        }
        else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_2)
        {
          m_MessageVersionID = 2;
        }
        else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_3)
        {
          m_MessageVersionID = 3;
        }
        else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_5)
        {
          m_MessageVersionID = 5;
        }
        else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_6)
        {
          m_MessageVersionID = 6;
        }
        else
        {
          // States without a dataset, such as the release step, send message version 0, which
          // carries no settings payload.
          m_MessageVersionID = 0;
        }
      }
      else
      {
        // Enable front panel touch screen and buttons
        m_LockStateToSet = m_unitLockStateBeforeSend;
        m_MessageVersionID = 0;
        // The chain ends here: the lock is restored and the handler returns to IDLE, so a new send
        // can start.
        m_settingsSendState = new SettingsSendState(); // Back to idle
      }
    }

    final byte messageVerID = (byte) (m_MessageVersionID & 0xFF);

    Binary8BitData[Binary8BitSendDataPtr++] = messageVerID; // Message version ID
    Binary8BitData[Binary8BitSendDataPtr++] = 0;
    Binary8BitData[Binary8BitSendDataPtr++] = 0;
    Binary8BitData[Binary8BitSendDataPtr++] = 0;

    // Must run before the body is appended, because it fills fixed bytes 6 and 7, which fall
    // inside the zeros written above.
    fillInKeypadCode(Binary8BitData);

    Binary8BitData[Binary8BitSendDataPtr++] = m_LockStateToSet;
    Binary8BitData[Binary8BitSendDataPtr++] = 0;
    Binary8BitData[Binary8BitSendDataPtr++] = 0;
    Binary8BitData[Binary8BitSendDataPtr++] = 0; //Sinks, not used
    Binary8BitData[Binary8BitSendDataPtr++] = 0; //GuideView, not used

    if (m_MessageVersionID==1)
    {
      logger.info("PlanLink-proxy: Sending dataset 1 to dental unit");
      if (m_sendServiceModeData)
      {
        cupMiscParams=m_ConfSettings.getSettings();       // Read the settings from the system/platform

      }
      else
      {
        cupMiscParams = m_currentCupMiscParams;
      }
      // Override the existing operating light values with the 
      // CompactUserSettings operating light values
      byte[] opLightParams = m_UserSettings.getOpLightSettings();

      // Dataset 1 carries 76 EEPROM bytes and 6 operating-light bytes, which together with the
      // 13-byte header make 95 bytes; that fits the 255-byte buffer and still encodes within the
      // 255-byte 7-bit frame limit.
      for (tempByte = 0; tempByte < 76; tempByte++)  // EEprom data
      {
        Binary8BitData[Binary8BitSendDataPtr++] = cupMiscParams[tempByte];
      }
      // Operating light
      for (tempByte = 0; tempByte < 6; tempByte++)  // Operating Light preferred values
      {
        Binary8BitData[Binary8BitSendDataPtr++] = opLightParams[tempByte];
      }
    }

    if (m_MessageVersionID==2) {
      logger.info("PlanLink-proxy: Sending dataset 2 to dental unit");
      if (m_DentalUnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) { //special set for UBC
        byte[] settings = m_UserSettings.get_UBC_ChairPositionSettings();
        for (int i = 0; i < settings.length; i++) {
          Binary8BitData[Binary8BitSendDataPtr++] = settings[i];            
        }
      } else {     
        byte[] settings = m_UserSettings.getChairPositionSettings();      //C2 and C2R
        for (int i = 0; i < settings.length; i++) {
          Binary8BitData[Binary8BitSendDataPtr++] = settings[i];
        }
      }  
    }    

    if(m_MessageVersionID==3)
    {
      logger.info("PlanLink-proxy: Sending dataset 3 to dental unit");
      byte[] settings = m_UserSettings.getInstrumentPositionSettings();
      for (int i=0; i< settings.length; i++)
      {
        Binary8BitData[Binary8BitSendDataPtr++]= settings[i];
      }
      settings = m_UserSettings.getInstrumentSettings();
      for (int i=0; i< settings.length; i++)
      {
        Binary8BitData[Binary8BitSendDataPtr++]= settings[i];
      }
    }

    if(m_MessageVersionID==4) {
      logger.info("PlanLink-proxy: Sending dataset 4 to dental unit");
    }

    if(m_MessageVersionID==5) {
      logger.info("PlanLink-proxy: Sending dataset 5 to dental unit");
      // Planmeca Sorona -specific validation 
      if (m_DentalUnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {		  
        byte[] bamxSettings = m_UserSettings.getBAMXSettings();
        for (int i =0;i<bamxSettings.length;i++){
          Binary8BitData[Binary8BitSendDataPtr++] = bamxSettings[i];
        }
      }      
    }   

    if (m_MessageVersionID==6) {
      byte[] settingsets = null;
      if (m_sendServiceModeData) {
        settingsets=m_ConfSettings.getSettings();
      } else {
        settingsets = m_currentCupMiscParams;
      }
      // Bytes 76..83 of the 84-byte parameter block go in dataset 6; a shorter block is skipped
      // and only the header is sent.
      if (settingsets.length >= 84) {
        logger.info("PlanLink-proxy: Sending dataset 6 to dental unit");   
        for (tempByte = 76; tempByte < 84; tempByte++) { 
          Binary8BitData[Binary8BitSendDataPtr++] = settingsets[tempByte];
        }
      } else {
        logger.info("PlanLink-proxy: Sending dataset 6 to dental unit : dataset too short");
      }
    }
    
    Binary8BitData[0] = (byte)(Binary8BitSendDataPtr & 0xFF);

    // Byte 5 is still 0 here, so the sum covers the rest of the message; storing 0xFF minus the
    // sum makes the whole message add up to 0xFF modulo 256, which is what checkMessage tests.
    byte tempByte0 = 0;
    for (int forLoop = 0 ; forLoop < Binary8BitSendDataPtr ; forLoop++) {
      tempByte0 += Binary8BitData[forLoop];
    }

    Binary8BitData[5] = (byte)(0xFF - tempByte0); // 5 Checksum

    return Binary8BitSendDataPtr;
  }

  private static byte parseMessageVerID(byte[] b)
  {
    // Only the low two bits of byte 4 are read, so received version IDs are 0 to 3.
    return (byte) ((b[4] & 0x03));
  }

  private void parseUnitType(byte[] b)
  {
    if (b[3] == 4) //UBC
    {
      m_DentalUnitType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC;
    }
    else if(b[3] == 2) //Planmeca Sorona
    {
      m_DentalUnitType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT;
    }
  }

  private void saveCupMiscParamsEepromData(byte[] line)
  {
    m_currentCupMiscParams = GenericCompactUnit.preProcessCupMiscSet(line);
  }

  /**
   * The lock byte is read only from dataset-1 replies longer than 150 bytes; otherwise the
   * previous value is kept.
   */
  private void parseUnitLockSettings(byte[] line)
  {
    if (line.length > 150)
    {
      m_curLockState = (byte) (line[150] & 0xff);
    }
  }


  public void handleMessage(byte[] line)
  {
    // Messages shorter than 5 bytes are ignored because the version and unit type are read from
    // bytes 3 and 4.
    if (line == null || line.length < 5)
    {
      return;
    }
    byte messageVerID = parseMessageVerID(line);
    parseUnitType(line);

    if (messageVerID == 1)
    {
      saveCupMiscParamsEepromData(line);
      parseUnitLockSettings(line);
    }

    if (m_settingsSendState.getState() != SettingsSendState.IDLE)
    {
      m_settingsSendState.setSuccess(true);
    }
  }
  //-----------------------------------------------------------------------------------------
  /**
	 sendUserSettingsToUnit is used by the GUI to send user-settings to the unit.
	 @param userSettings is a basic CompactUserSettings-object containing the user-settings to send to the unit
	 @param confSettings is an object containing configuration settings that should be sent to the unit
   */
  protected void sendUserSettingsToUnit(
    CompactUserSettings userSettings,
    CompactConfigurationSettings confSettings)
  {
    // These structs are not initialized before an autouser-connection is
    // established, and they should not be further tested when they are null.
    // Remove the possibility of being stuck in the SendingUserSettings
    // state by quiting before enabling it.
    if (userSettings == null && confSettings == null)
    {
      return;
    }
    // If this is a pure auto-user connection, do nothing
    if (userSettings == null && confSettings != null)
    {
      return;
    }
    // If already doing the settings sending chain, do nothing
    if (m_settingsSendState.getState() != SettingsSendState.IDLE)
    {
      return;
    }

    // The current lock state is saved so the release step and the end of the chain can restore it
    // after locking everything.
    m_unitLockStateBeforeSend = m_curLockState;

    m_UserSettings = userSettings;
    m_ConfSettings = confSettings;
    // When configuration settings are present, service-mode data from m_ConfSettings replaces the
    // cached parameters in datasets 1 and 6.
    m_sendServiceModeData = m_ConfSettings != null;
    m_settingsSendState = new SettingsSendState();
    m_startSendingSettings = true;
  }  

  /**
   * Chain steps run in numeric order from 2 to 7 and end at FINISHED, which nextState never goes
   * beyond; value 1 is unused.
   */
  private class SettingsSendState
  {
    protected static final int IDLE = 0;
    protected static final int SEND_INDEXED_SET_1 = 2;
    protected static final int SEND_INDEXED_SET_2 = 3;
    protected static final int SEND_INDEXED_SET_3 = 4;
    protected static final int SEND_INDEXED_SET_5 = 5;
    protected static final int SEND_INDEXED_SET_6 = 6;
    protected static final int SEND_RELEASE = 7; // remove lock
    protected static final int FINISHED = 8;

    private static final int MAX_TRY_COUNT = 5;

    private int m_state = IDLE;
    private boolean m_send_successful = false;
    private int m_tryCount = 0;

    SettingsSendState()
    {}

    protected int getState()
    {
      return m_state;
    }

    protected void setFinished()
    {
      m_state = FINISHED;
    }

    protected int nextState()
    {
      m_state++;
      if (m_state > FINISHED)
      {
        m_state = FINISHED;
      }
      // Every step change resets the try count and clears the success flag.
      m_tryCount = 0;
      m_send_successful = false;
      return m_state;
    }

    protected boolean getSuccess()
    {
      return m_send_successful;
    }

    protected void setSuccess(boolean success)
    {
      m_send_successful = success;
    }

    protected int getTryCount()
    {
      return m_tryCount;
    }

    protected void incTryCount()
    {
      m_tryCount++;
    }
  }
}
