/*
 * Wraps one DiagnosticEvent, optionally paired with a later off event, together with its source
 * device and a user name, and turns their codes into display strings for a table. Most string
 * getters compute their text on the first call, store it in a matching m_ field and return that
 * field afterwards; missing event or device data gives an empty string rather than null. Text for
 * codes comes from GARREREX lookups keyed by the unit type derived from the device subtype, and
 * type labels come from DiagResource, with HTML font colours added for table cells.
 */
package vallanix.diagnostics;

import garrerex.DentalUnitEvent.CleaningEventTypes;
import garrerex.DentalUnitEvent.SuctionSystemEventTypes;
import garrerex.DentalUnitEvent.Types;
import garrerex.DentalUnitEvent.WaterSystemEventTypes;
import garrerex.GARREREX;
import garrerex.Unit.UnitTypes;

import vallanix.res.DiagResource;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;

/**
 * The Class DiagnosticItem represents one diagnostic event row.
 * Is preparing the event for presenting in UI component.
 */
public class DiagnosticItem {
  
  /**
   * The event this row is built from; getEventTimeInt, getEventDateInt and isErrorOnItem read it
   * without a null check, so it must be set before those are called.
   */
  protected DiagnosticEvent m_DiagnosticEvent;
  /**
   * Optional matching event set through setOffEvent; while it is null the off-event getters return
   * "" or 0.
   */
  protected DiagnosticEvent m_OffEvent;
  /**
   * Source device; its subtype selects the unit type for the GARREREX lookups, and
   * getDentalUnitType and getDeviceSubType read it without a null check.
   */
  protected Device m_DentalUnit;

  /**
   * Lazy caches: each getter fills its field on first use, so null here means not computed yet
   * rather than missing.
   */
  protected String m_DeviceName = null;
  protected String m_IpAddress = null;
  protected int m_DeviceSubType = 0;
  protected String m_EventID = null;
  protected String m_UnitID = null;
  protected String m_EventType = null;
  protected String m_EventDate = null;
  protected String m_EventTime = null;
  protected String m_DiagnosticCode = null;
  protected String m_PersonID = null;
  protected String m_DiagnosticText = null;
  protected String m_UserName = null;

  public DiagnosticItem(DiagnosticEvent event, Device unit, String userName) {
    m_DiagnosticEvent = event;
    m_DentalUnit = unit;
    m_UserName = userName;
  }
  
  /**
   * Two items match when their unit ID, event ID and diagnostic code strings all agree, so the
   * same event read twice compares equal even with different off events or user names.
   */
  public boolean equals(DiagnosticItem otherItem) {
    if (this == otherItem) {
      return true;
    }
    if (!otherItem.getUnitID().equals(this.getUnitID())) {
      return false;
    }
    if (!otherItem.getEventID().equals(this.getEventID())) {
      return false;
    }
    if (!otherItem.getDiagnosticCode().equals(this.getDiagnosticCode())) {
      return false;
    }
    
    return true;
  }
  
  public void setOffEvent(DiagnosticEvent offEvent) {
    m_OffEvent = offEvent;
  }
  
  /**
   * True only when an off event has been attached and its type is negated; an attached off event
   * of any other type counts as not negated.
   */
  public boolean isItemNegated() {
    if (m_OffEvent == null) {
      return false;
    }
    if (m_OffEvent.getEventType() == Types.DIAGNOSTIC_CONDITION_NEGATED) {
      return true;
    }
    return false;
  }
  
  /**
   * Checks the row's own event type, unlike isItemNegated, which looks at the attached off event.
   */
  public boolean isErrorOnItem() {
    if (m_DiagnosticEvent.getEventType() == Types.DIAGNOSTIC_CONDITION_ASSERTED) {
      return true;
    }
    return false;
  }
  
  public boolean isErrorOffItem() {
    if (m_DiagnosticEvent.getEventType() == Types.DIAGNOSTIC_CONDITION_NEGATED) {
      return true;
    }
    return false;
  }

  public DiagnosticEvent getDiagnosticEvent() {
    return m_DiagnosticEvent;
  }
  
  public DiagnosticEvent getOffEvent() {
    return m_OffEvent;
  }
  
  public Device getDentalUnit() {
    return m_DentalUnit;
  }
  
  public UnitTypes getDentalUnitType() {
    return UnitTypes.getDentalUnitTypeByCode(m_DentalUnit.getDeviceSubType());
  }

  /**
   * The name is read from the device once; a null name is cached as "" so the device is not asked
   * again, while a missing device returns "" without caching.
   */
  public String getUnitName() {
    if (m_DeviceName == null) {
      if (m_DentalUnit == null) {
        return "";
      }
      m_DeviceName = m_DentalUnit.getDeviceName();
      if (m_DeviceName == null) {
        m_DeviceName = "";
      }
    }
    return m_DeviceName;
  }
  
  public String getIpAddress() {
    if (m_IpAddress == null) {
      if (m_DentalUnit == null) {
        return "";
      }
      m_IpAddress = m_DentalUnit.getIpAddress();
      // A "?" address is handled like no address and shown empty.
      if (m_IpAddress == null || m_IpAddress.equals("?")) {
        m_IpAddress = "";
      }
    }
    return m_IpAddress;
  }
  
  public int getDeviceSubType() {
    return m_DentalUnit.getDeviceSubType();
  }
  
  /**
   * The text source depends on the event type: help-code events use the help text, firmware events
   * show the progress number, mill and tool state events look up by event type and code,
   * connection, cleaning, water and suction events have no text, and every other type, such as
   * asserted or negated conditions, looks the code up with the three-argument getDiagnosticText.
   */
  public String getDiagnosticText() {
    if (m_DiagnosticText == null) {
      if (m_DiagnosticEvent == null || m_DentalUnit == null) {
        return "";
      }
      Types eventType = m_DiagnosticEvent.getEventType();
      if (eventType == Types.WC_OPERATION_STATUS_CHANGED) {
        // These early returns skip caching, so the type checks run again on every call for such
        // events.
        return "";
      }
      if (eventType == Types.WATER_SYSTEM_EVENT || eventType == Types.SUCTION_SYSTEM_EVENT) {
        return "";
      }
      if (eventType == Types.HELP_CODE_CHANGED) {
        m_DiagnosticText = GARREREX.getHelpText(UnitTypes.getDentalUnitTypeByCode(m_DentalUnit.getDeviceSubType()), m_DiagnosticEvent.getDiagnosticCode(), false);
      } else if (eventType == Types.FIRMWARE_UPGRADE_IN_PROGRESS 
          || eventType == Types.FIRMWARE_UPGRADE_FAILED 
          || eventType == Types.FIRMWARE_UPGRADE_SUCCESS) {
        int code = m_DiagnosticEvent.getDiagnosticCode();
        // A firmware event with code 40, for example, shows "Current progress 40".
        m_DiagnosticText = "Current progress "+code;
      } else if (eventType == Types.MILL_STATUS || eventType == Types.AIR_PRESSURE_STATE || eventType == Types.TANK_WATER_STATE
          || eventType == Types.TANK_SERVICE_STATE || eventType == Types.COLLET_STATE || eventType == Types.LEFT_TOOL_STATE
          || eventType == Types.RIGHT_TOOL_STATE || eventType == Types.MILLING_EVENT) { 
        m_DiagnosticText = GARREREX.getDiagnosticText(UnitTypes.getDentalUnitTypeByCode(m_DentalUnit.getDeviceSubType()), eventType, m_DiagnosticEvent.getDiagnosticCode());
      } else if (eventType == Types.CONNECTION_ESTABLISHED || eventType == Types.CONNECTION_LOST) {
        return "";
      } else {
        int errCode = m_DiagnosticEvent.getDiagnosticCode();
        m_DiagnosticText = GARREREX.getDiagnosticText(UnitTypes.getDentalUnitTypeByCode(m_DentalUnit.getDeviceSubType()), errCode, false);
      }
      // A lookup that finds nothing leaves null, which is cached as "" so the lookup is not
      // repeated.
      if (m_DiagnosticText == null) {
        m_DiagnosticText = "";
      }
    }
    return m_DiagnosticText;
  }
  
  public String getEventID() {
    if (m_EventID == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
      m_EventID = Integer.toString(m_DiagnosticEvent.getEventID());
      if (m_EventID == null) {
        m_EventID = "";
      }
    }
    return m_EventID;
  }

  public String getUnitID() {
    if (m_UnitID == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
      m_UnitID = Integer.toString(m_DiagnosticEvent.getDeviceID());
      if (m_UnitID == null) {
        m_UnitID = "";
      }
    }
    return m_UnitID;
  }
  
  /**
   * Unlike getUnitID this returns the raw number, and 0 when there is no event.
   */
  public int getDeviceID() {
    if (m_DiagnosticEvent == null) {
      return 0;
    }
    return m_DiagnosticEvent.getDeviceID();
  }
  
  /**
   * Builds a coloured HTML label: red for asserted and firmware failure, green for negated, help,
   * imaging and firmware success, blue for cleaning, water, suction, firmware progress and mill
   * states, and black for connection events.
   */
  public String getEventType() {
    Types etype = null;
    if (m_EventType == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
       etype = m_DiagnosticEvent.getEventType();
       if (etype == Types.DIAGNOSTIC_CONDITION_ASSERTED) {
         m_EventType = "<html><font color=\"red\">"+DiagResource.L_DIAGNOSTIC_CONDITION_ASSERTED;
       } else if (etype == Types.DIAGNOSTIC_CONDITION_NEGATED) {
        m_EventType = "<html><font color=\"green\">"+DiagResource.L_DIAGNOSTIC_CONDITION_NEGATED;
       } else if (etype == Types.WC_OPERATION_STATUS_CHANGED) {
        CleaningEventTypes type;
        int ecode = m_DiagnosticEvent.getDiagnosticCode();
        type = CleaningEventTypes.getCleaningEventTypeByCode(ecode);
        // A code with no matching cleaning, water or suction subtype leaves the label null, which
        // becomes "" below.
        if (type != null) {
          m_EventType = "<html><font color=\"blue\">"+DiagResource.getCleaningEventTypeString(type);
        }
       } else if (etype == Types.WATER_SYSTEM_EVENT) {
         WaterSystemEventTypes type;
         int ecode = m_DiagnosticEvent.getDiagnosticCode();
         type = WaterSystemEventTypes.getSystemEventTypeByCode(ecode);
         if (type != null) {
           m_EventType = "<html><font color=\"blue\">"+DiagResource.getWaterSystemEventTypeString(type);
         }
    
       } else if (etype == Types.SUCTION_SYSTEM_EVENT) {
           SuctionSystemEventTypes type;
           int ecode = m_DiagnosticEvent.getDiagnosticCode();
           type = SuctionSystemEventTypes.getSystemEventTypeByCode(ecode);
           if (type != null) {
             m_EventType = "<html><font color=\"blue\">"+DiagResource.getSuctionSystemEventTypeString(type);
           }
       } else if (etype == Types.HELP_CODE_CHANGED) {
          m_EventType = "<html><font color=\"green\">"+DiagResource.L_HELP_EVENT;
       } else if (etype == Types.XRAY_IMAGING_DONE) {
          m_EventType = "<html><font color=\"green\">"+DiagResource.L_IMAGING_EVENT;
       } else if (etype == Types.CONNECTION_ESTABLISHED) {
          m_EventType = "<html><font color=\"black\">"+DiagResource.L_CONNECTION_ESTABLISHED;
       } else if (etype == Types.CONNECTION_LOST) {
          m_EventType = "<html><font color=\"black\">"+DiagResource.L_CONNECTION_LOST;
       } else if (etype == Types.FIRMWARE_UPGRADE_IN_PROGRESS) {
         m_EventType = "<html><font color=\"blue\">"+DiagResource.L_FIRMWARE_UPGRADE_IN_PROGRESS;
      } else if (etype == Types.FIRMWARE_UPGRADE_SUCCESS) {
          m_EventType = "<html><font color=\"green\">"+DiagResource.L_FIRMWARE_UPGRADE_SUCCESS;
      } else if (etype == Types.FIRMWARE_UPGRADE_FAILED) {
          m_EventType = "<html><font color=\"red\">"+DiagResource.L_FIRMWARE_UPGRADE_FAILED;
      } else if (etype == Types.MILL_STATUS || etype == Types.AIR_PRESSURE_STATE || etype == Types.TANK_WATER_STATE
          || etype == Types.TANK_SERVICE_STATE || etype == Types.COLLET_STATE || etype == Types.LEFT_TOOL_STATE
          || etype == Types.RIGHT_TOOL_STATE || etype == Types.MILLING_EVENT) {
        m_EventType = GARREREX.getDiagnosticText(UnitTypes.getDentalUnitTypeByCode(m_DentalUnit.getDeviceSubType()), etype, m_DiagnosticEvent.getDiagnosticCode());
        // The looked-up text is cut at its first colon, so a text such as "Collet: open" yields
        // the label "Collet".
        if (m_EventType.contains(":")) {
          m_EventType = "<html><font color=\"blue\">" + m_EventType.substring(0, m_EventType.indexOf(":"));
        } else {
          m_EventType = "<html><font color=\"blue\">" + m_EventType;
        }
        
      }
       if (m_EventType == null) {
         m_EventType = "";
       }
    }
    return m_EventType;
  }

  /**
   * Plain-text counterpart of getEventType for the asserted, negated, cleaning, water, suction,
   * help and imaging types; every other type, including firmware, connection and mill ones, gives
   * "". Nothing is cached here.
   */
  protected String getEventTypeWithoutHTML() {
    String strType = null;
    Types etype;
    if (m_DiagnosticEvent == null) {
      return "";
    }
       etype = m_DiagnosticEvent.getEventType();
       if (etype == Types.DIAGNOSTIC_CONDITION_ASSERTED) {
         strType = DiagResource.L_DIAGNOSTIC_CONDITION_ASSERTED;
       } else if (etype == Types.DIAGNOSTIC_CONDITION_NEGATED) {
         strType = DiagResource.L_DIAGNOSTIC_CONDITION_NEGATED;
       } else if (etype == Types.WC_OPERATION_STATUS_CHANGED) {
         CleaningEventTypes type;
         int ecode = m_DiagnosticEvent.getDiagnosticCode();
         type = CleaningEventTypes.getCleaningEventTypeByCode(ecode);
         if (type != null) {
           strType = DiagResource.getCleaningEventTypeString(type);
         }
       } else if (etype == Types.WATER_SYSTEM_EVENT) {
          WaterSystemEventTypes type;
          int ecode = m_DiagnosticEvent.getDiagnosticCode();
          type = WaterSystemEventTypes.getSystemEventTypeByCode(ecode);
          if (type != null) {
            strType = DiagResource.getWaterSystemEventTypeString(type);
          }
        } else if (etype == Types.SUCTION_SYSTEM_EVENT) {
            SuctionSystemEventTypes type;
            int ecode = m_DiagnosticEvent.getDiagnosticCode();
            type = SuctionSystemEventTypes.getSystemEventTypeByCode(ecode);
            if (type != null) {
              strType = DiagResource.getSuctionSystemEventTypeString(type);
            }
       } else if (etype == Types.HELP_CODE_CHANGED) {
          strType = DiagResource.L_HELP_EVENT;
       } else if (etype == Types.XRAY_IMAGING_DONE) {
          strType = DiagResource.L_IMAGING_EVENT;
       }
       if (strType == null) {
         strType = "";
       }
    return strType;
  }
  
  public String getEventDate() {
    int date;
    if (m_EventDate == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
      date = m_DiagnosticEvent.getEventDate();
      // Only a positive date is passed to RxTimeTools.formatDate; zero or below is shown as empty.
      if (date > 0) {
        m_EventDate = RxTimeTools.formatDate(date);
      } else {
        m_EventDate = "";
      }
    }
    return m_EventDate;
  }

  /**
   * Recomputed on every call rather than cached, so a later setOffEvent is reflected.
   */
  public String getOffEventDate() {
    int date;
    if (m_OffEvent == null) {
      return "";
    }
    date = m_OffEvent.getEventDate();
    if (date > 0) {
      return RxTimeTools.formatDate(date);
    } else {
      return "";
    }
  }
  
  /**
   * Defaults to the format without seconds.
   */
  public String getEventTime() {
    boolean showSeconds = false;
    return getEventTime(showSeconds);
  }
  
  public String getOffEventTime() {
    boolean showSeconds = false;
    return getOffEventTime(showSeconds);
  }
  
  public String getEventTime(boolean showSeconds) {
    int time;
    String timeAsString;
    
    if (m_EventTime == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
      time = m_DiagnosticEvent.getEventTime();
      // A time of zero or below is shown as empty.
      if (time > 0) {
        if (showSeconds) { 
          timeAsString = RxTimeTools.formatTimeWithSecs(time);
        } else {
          timeAsString = RxTimeTools.formatTime(time);
        }
        m_EventTime = timeAsString;
      } else  {
        m_EventTime = "";
      }
    }
    return m_EventTime;
  }
  
  public String getOffEventTime(boolean showSeconds) {
    String timeAsString;
    int time;
    
    if (m_OffEvent == null) {
      return "";
    }
    time = m_OffEvent.getEventTime();
    if (time > 0) {
      if (showSeconds) { 
        timeAsString = RxTimeTools.formatTimeWithSecs(time);
      } else {
        timeAsString = RxTimeTools.formatTime(time);
      }
    } else  {
      timeAsString = "";
    }
    return timeAsString;
  }
  
  public int getEventTimeInt() {
    return m_DiagnosticEvent.getEventTime();
  }

  public int getOffEventTimeInt() {
    if (m_OffEvent != null) {
      return m_OffEvent.getEventTime();
    }
    return 0;
  }
  
  public int getEventDateInt() {
    return m_DiagnosticEvent.getEventDate();
  }
  
  public int getOffEventDateInt() {
    if (m_OffEvent != null) {
      return m_OffEvent.getEventDate();
    }
    return 0;
  }
  
  public String getDateTime(boolean showSeconds) {
    return getDateTime(showSeconds, true);
  }
  
  /**
   * toTable puts two spaces between date and time, otherwise one; with an empty date and time
   * "10:15" the table form is "  10:15".
   */
  public String getDateTime(boolean showSeconds, boolean toTable) {
    StringBuffer buf = new StringBuffer();
    buf.append(getEventDate());
    if (toTable) {
      buf.append("  ");
    } else {
      buf.append(" ");
    }
    buf.append(getEventTime(showSeconds));
    return buf.toString();
  }
  
  public String getOffEventDateTime(boolean showSeconds) {
    return getOffEventDateTime(showSeconds, true);
  }
  
  /**
   * In table mode the text is prefixed with a green HTML font tag, matching the colour of the
   * negated label.
   */
  public String getOffEventDateTime(boolean showSeconds, boolean toTable) {
    StringBuffer buf = new StringBuffer();
    if (toTable) {
      buf.append("<html><font color=\"green\">");
    }
    buf.append(getOffEventDate());
    if (toTable) {
      buf.append("  ");
    } else {
      buf.append(" ");
    }
    buf.append(getOffEventTime(showSeconds));
    return buf.toString();
  }

  /**
   * Packs the date into the upper 32 bits and the time into the lower ones; date 5 and time 7 give
   * (5 << 32) + 7 = 21474836487, so for non-negative values a larger result means a later date, or
   * the same date and a later time.
   */
  public long getEventDateTimeLong() {
    long dateTime = getEventDateInt();
    // Date: high dword in long
    dateTime <<= 32;
    // Time: low dword in the long
    dateTime += getEventTimeInt();
    return dateTime;
  }

  /**
   * Help events show "HE" and the code, so code 12 gives "HE 12"; firmware events show the bare
   * number; cleaning, water and suction events, and code 0 in the remaining types, give "" without
   * caching. Other codes are looked up for the unit type and prefixed with "E " when the event is
   * asserted.
   */
  public String getDiagnosticCode() {
    
    if (m_DiagnosticCode == null) {
      if (m_DiagnosticEvent == null) {
        return "";
      }
      Types eventType = m_DiagnosticEvent.getEventType();
      if (eventType == Types.HELP_CODE_CHANGED) {
        int iCode = m_DiagnosticEvent.getDiagnosticCode();
        m_DiagnosticCode = "HE " + Integer.toString(iCode);
      } else if (eventType == Types.WC_OPERATION_STATUS_CHANGED) {
        return "";
      } else if (eventType == Types.WATER_SYSTEM_EVENT || eventType == Types.SUCTION_SYSTEM_EVENT) { 
        return "";
      } else if (eventType == Types.FIRMWARE_UPGRADE_IN_PROGRESS 
          || eventType == Types.FIRMWARE_UPGRADE_SUCCESS 
          || eventType == Types.FIRMWARE_UPGRADE_FAILED) {  
          m_DiagnosticCode = Integer.toString(m_DiagnosticEvent.getDiagnosticCode());
      } else {
        int utype = m_DentalUnit.getDeviceSubType();
        int errCode = m_DiagnosticEvent.getDiagnosticCode();
        if (errCode == 0) {
          return "";
        }
        m_DiagnosticCode = GARREREX.getDiagnosticCode(UnitTypes.getDentalUnitTypeByCode(utype), errCode);
        if (eventType == Types.DIAGNOSTIC_CONDITION_ASSERTED) {
          m_DiagnosticCode = "E " + m_DiagnosticCode;
        }
        if (m_DiagnosticCode == null) {
          m_DiagnosticCode = "";
        }
      }
    }
    return m_DiagnosticCode;
  }

  /**
   * The raw code, or 0 without an event, with none of the per-type filtering that
   * getDiagnosticCode applies.
   */
  public int getDiagnosticCodeAsInt() {
    if (m_DiagnosticEvent == null) {
      return 0;
    }
    return m_DiagnosticEvent.getDiagnosticCode();
  }

  /**
   * A null name passed to the constructor is replaced by "" on the first read.
   */
  public String getUserName() {
    if (m_UserName == null) {
      m_UserName = "";
    }
    return m_UserName;
  }
}
