/*
 * Loads one resource bundle by its base name and exposes each label entry in it as a public static
 * final String, such as BaseLabels.L_Name. The inherited getResBundle fetches the bundle once, and
 * getResString fills each label while the class initializes. The strings are then fixed for the
 * life of the loaded class.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class BaseLabels extends RxRes
  {
  /**
   * Concatenating two literals gives a compile-time constant, "belsatec.res.BaseLabels", so it is
   * ready before any static initializer reads it.
   */
  private static final String MESSAGE_FILE= "belsatec.res."+"BaseLabels";
  
  /**
   * Private, so the class serves only as a holder of constants and cannot be instantiated from
   * outside.
   */
  private BaseLabels()
    {
    }
  
  /**
   * Static fields initialize in textual order, so this must stay above every label that reads it;
   * placed below them, resBundle would still be null when their getResString calls run.
   */
  private static final ResourceBundle resBundle = getResBundle(MESSAGE_FILE);

  /**
   * Each key passed here equals the field name, so adding a label means adding a matching key to
   * the bundle.
   */
  public static final String L_SettingID = getResString(resBundle, "L_SettingID");

  public static final String L_HistoryID = getResString(resBundle, "L_HistoryID");

  public static final String L_UpdatedBy = getResString(resBundle, "L_UpdatedBy");

  public static final String L_UpdatedDate = getResString(resBundle, "L_UpdatedDate");

  public static final String L_UpdatedTime = getResString(resBundle, "L_UpdatedTime");

  public static final String L_IntValue = getResString(resBundle, "L_IntValue");

  public static final String L_DoubleValue = getResString(resBundle, "L_DoubleValue");

  public static final String L_StringValue = getResString(resBundle, "L_StringValue");

  public static final String L_LtID = getResString(resBundle, "L_LtID");

  public static final String L_ClientWsID = getResString(resBundle, "L_ClientWsID");

  public static final String L_ModuleID = getResString(resBundle, "L_ModuleID");

  public static final String L_Name = getResString(resBundle, "L_Name");

  public static final String L_Path = getResString(resBundle, "L_Path");

  public static final String L_CommandLine = getResString(resBundle, "L_CommandLine");

  public static final String L_AttrID = getResString(resBundle, "L_AttrID");

  public static final String L_TaskID = getResString(resBundle, "L_TaskID");

  public static final String L_AttrType = getResString(resBundle, "L_AttrType");

  public static final String L_TaskType = getResString(resBundle, "L_TaskType");

  public static final String L_TaskName = getResString(resBundle, "L_TaskName");

  public static final String L_TaskClass = getResString(resBundle, "L_TaskClass");

  public static final String L_IsActive = getResString(resBundle, "L_IsActive");

  public static final String L_ResultID = getResString(resBundle, "L_ResultID");

  public static final String L_StartDate = getResString(resBundle, "L_StartDate");

  public static final String L_StartTime = getResString(resBundle, "L_StartTime");

  public static final String L_StopDate = getResString(resBundle, "L_StopDate");

  public static final String L_StopTime = getResString(resBundle, "L_StopTime");

  public static final String L_ResultCode = getResString(resBundle, "L_ResultCode");

  } // END OF: Class BaseLabels.
