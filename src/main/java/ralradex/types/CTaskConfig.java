/*
 * Wraps a task's TaskConfig record and its TaskAttrib list behind typed accessors for editing task
 * settings. Name, class, type and active flag go straight to the TaskConfig, while arguments, jar
 * path, socket command, run time and run date are stored as typed attributes. An attribute edit
 * never overwrites a record: the active record of that type is marked inactive and a new one is
 * appended. Lookups return the first active match. isDirty checks the config and every attribute,
 * inactivated ones included.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.StrTools;
import ralradex.typesg.TaskAttrib;
import ralradex.typesg.TaskConfig;

public class CTaskConfig implements Serializable
{

  public final static int TYPE_RUN_ONCE = 1;
  public final static int TYPE_RUN_DAILY = 2;
  public final static int TYPE_RUN_PERIODICALLY = 3;
  public final static int TYPE_RUN_ON_SOCKET_EVENT = 4;

  /**
   * S keys carry string values and N keys carry int values, which decides whether updateStringAttr
   * or updateIntAttr stores them.
   */
  public final static int AT_S_ARGUMENTS = 1;
  public final static int AT_S_EXTERNAL_JAR_PATH = 2;
  public final static int AT_S_SOCKET_CMD = 3;

  public final static int AT_N_RUN_TIME_HHMM = 10;
  public final static int AT_N_RUN_DATE = 11;
  public final static int AT_N_RUN_PERIOD = 12;
  public final static int AT_N_RETRY_COUNT_ON_FAILURE = 13;

  /**
   * Each day is a distinct power of two, so a run date combines days with OR; WHOLE_WEEK sets all
   * seven bits, giving 127.
   */
  public final static int MONDAY = 1;
  public final static int TUESDAY = 2;
  public final static int WEDNESDAY = 4;
  public final static int THURSDAY = 8;
  public final static int FRIDAY = 16;
  public final static int SATURDAY = 32;
  public final static int SUNDAY = 64;
  public final static int WHOLE_WEEK = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY | SUNDAY;

  private LinkedList<TaskAttrib> m_attrs;
  private TaskConfig m_config;

  public CTaskConfig(TaskConfig config, LinkedList<TaskAttrib> attrs)
  {
    m_config = config;
    m_attrs = attrs;
  }

  /**
   * Copies the config and each attribute with their copy constructors and keeps a null config or
   * list as null, so changes to the copy's list leave this list alone.
   */
  public CTaskConfig copy()
  {
    TaskConfig configCopy = null;
    if (m_config != null)
    {
      configCopy = new TaskConfig(m_config);
    }
    LinkedList<TaskAttrib> attrsCopy = null;
    if (m_attrs != null)
    {
      attrsCopy = new LinkedList<TaskAttrib>();

      for (TaskAttrib attr : m_attrs)
      {
        TaskAttrib copy = new TaskAttrib(attr);
        attrsCopy.add(copy);
      }
    }

    return new CTaskConfig(configCopy, attrsCopy);
  }

  public TaskConfig getConfig()
  {
    return m_config;
  }

  /**
   * Returns the live list, inactivated records included.
   */
  public LinkedList<TaskAttrib> getAttributes()
  {
    return m_attrs;
  }

  public boolean isDirty()
  {
    if (m_config.isDirty())
    {
      return true;
    }
    if (m_attrs != null)
    {
      for (TaskAttrib attr : m_attrs)
      {
        if (attr.isDirty())
        {
          return true;
        }
      }
    }
    return false;
  }

  public boolean getIsActive()
  {
    return m_config.getIsActive() > 0;
  }

  /**
   * Stores 1 or 0 and writes only when the value changes; getIsActive treats any positive stored
   * value as active.
   */
  public void setIsActive(boolean active)
  {
    int nVal = active ? 1 : 0;
    if (nVal != m_config.getIsActive())
    {
      m_config.setIsActive(nVal);
    }
  }

  public String getArgString()
  {
    return getAttrStringVal(AT_S_ARGUMENTS);
  }

  public String[] getArgs()
  {
    String[] args = null;
    String argString = getAttrStringVal(AT_S_ARGUMENTS);
    if (argString != null)
    {
      args = StrTools.parseArgArrayFromString(argString);
    }
    return args;
  }

  public void setArgs(String args)
  {
    updateStringAttr(AT_S_ARGUMENTS, args);
  }

  public void setName(String name)
  {
    m_config.setTaskName(name);
  }

  public String getName()
  {
    return m_config.getTaskName();
  }

  public int getId()
  {
    return m_config.getTaskID();
  }

  public void setType(int type)
  {
    m_config.setTaskType(type);
  }

  public int getType()
  {
    return m_config.getTaskType();
  }

  public void setRunTimeHHMM(int hhmm)
  {
    updateIntAttr(AT_N_RUN_TIME_HHMM, hhmm);
  }

  public int getRunTimeHHMM()
  {
    return getAttrIntVal(AT_N_RUN_TIME_HHMM);
  }

  public void setRunDateEncodedInt(int encodedDate)
  {
    updateIntAttr(AT_N_RUN_DATE, encodedDate);
  }

  public int getRunDateEncodedInt()
  {
    return getAttrIntVal(AT_N_RUN_DATE);
  }

  /**
   * A missing run-date attribute reads as -1, and the check turns that into no day allowed. For
   * example, mask 5 (MONDAY|WEDNESDAY) with WEDNESDAY gives 5 & 4 = 4, so true, while FRIDAY gives
   * 0, so false.
   */
  public boolean canRunThisDay(int day)
  {
    boolean canRun = false;
    int configuredDate = getRunDateEncodedInt();
    if (configuredDate >= 0) // a value exists
    {
      canRun = (configuredDate & day) > 0;
    }
    return canRun;
  }

  /**
   * There is no missing-value check here, so a -1 mask matches every day.
   */
  public static boolean canRunThisDay(int day, int encodedDate)
  {
    boolean canRun = (encodedDate & day) > 0;
    return canRun;
  }

  public String getClassName()
  {
    return m_config.getTaskClass();
  }

  public void setClassName(String className)
  {
    m_config.setTaskClass(className);
  }

  public String getExternalJarName()
  {
    return getAttrStringVal(AT_S_EXTERNAL_JAR_PATH);
  }

  public void setExternalJarName(String name)
  {
    updateStringAttr(AT_S_EXTERNAL_JAR_PATH, name);
  }

  public String getSocketCmd()
  {
    return getAttrStringVal(AT_S_SOCKET_CMD);
  }

  public void setSocketCmd(String cmd)
  {
    updateStringAttr(AT_S_SOCKET_CMD, cmd);
  }

  public void addAttr(TaskAttrib attr)
  {
    if (m_attrs == null)
    {
      m_attrs = new LinkedList<TaskAttrib>();
    }
    m_attrs.add(attr);
  }

  /**
   * Skips records with any other status, so inactivated history never answers a lookup.
   */
  private TaskAttrib getAttr(int type)
  {
    if (m_attrs != null)
    {
      for (TaskAttrib attr : m_attrs)
      {
        if (attr.getAttrType() == type && attr.getStatus() == RxConstants.STATUS_ACTIVE)
        {
          return attr;
        }
      }
    }
    return null;
  }

  /**
   * An absent value also reads as -1, so setting -1 on a type with no active record adds nothing.
   */
  private void updateIntAttr(int type, int value)
  {
    int oldValue = getAttrIntVal(type);
    if (value != oldValue)
    {
      inactivateAttr(type);
      addAttr(newAttr(type, value));
    }
  }

  /**
   * A missing old value always counts as a change, so even a null value is then stored as a new
   * record.
   */
  private void updateStringAttr(int type, String value)
  {
    String oldValue = getAttrStringVal(type);
    if (oldValue == null || !oldValue.equals(value))
    {
      inactivateAttr(type);
      addAttr(newAttr(type, value));
    }
  }

  private void inactivateAttr(int type)
  {
    TaskAttrib attr = getAttr(type);
    if (attr != null)
    {
      attr.setStatus(RxConstants.STATUS_INACTIVE);
    }
  }

  private TaskAttrib newAttr(int key, String str)
  {
    TaskAttrib attr = new TaskAttrib();
    attr.setAttrType(key);
    attr.setStringValue(str);
    return attr;
  }

  private TaskAttrib newAttr(int key, int nVal)
  {
    TaskAttrib attr = new TaskAttrib();
    attr.setAttrType(key);
    attr.setIntValue(nVal);
    return attr;
  }

  /**
   * -1 marks a missing attribute, so a stored -1 looks the same as none.
   */
  public int getAttrIntVal(int attrType)
  {
    TaskAttrib attr = getAttr(attrType);
    int val = -1;
    if (attr != null)
    {
      val = attr.getIntValue();
    }
    return val;
  }

  public String getAttrStringVal(int attrType)
  {
    TaskAttrib attr = getAttr(attrType);
    String val = null;
    if (attr != null)
    {
      val = attr.getStringValue();
    }
    return val;
  }

}
