/*
 * Builds, once at class load, static lookup tables that turn numeric codes reported by the dental
 * unit into readable texts: help messages, error messages, service-mode descriptions and
 * flush-status messages. The static block sends every entry through defineHelp, defineError,
 * defineServiceMode or defineFlush. The help and error definers reduce the raw code with
 * ERROR_CODE_MASK before storing it, and all definers except defineFlush also store an HTML copy
 * in which separators and double spaces become tags. The public getters only read these shared
 * Hashtables, take the key exactly as given, and return null for a key that was never defined.
 */
package garrerex;

import java.util.Hashtable;

import obmenix.PlanmecaCompactUnitFlushStates;

/**
 * Has no instance state; all data sits in static Hashtables filled by the static initialiser, and
 * Java finishes class initialisation before any static getter can run, so callers always see the
 * complete tables.
 */
public class PlanmecaCompactUnitDiagnosticCodes {

    // Contains diagnostic and help texts for compact unit.

    private static Hashtable<Integer,String> m_HelpTexts = new Hashtable<Integer,String>();
    /**
     * Plain error texts keyed by code & ERROR_CODE_MASK, for example 12389 (E 1.01) is stored
     * under 4197. Help and error texts live in separate tables, so key 0 can hold both "HE 0" and
     * "E 0" without one replacing the other.
     */
    private static Hashtable<Integer,String> m_ErrorTexts = new Hashtable<Integer,String>();
    /**
     * Plain service-mode texts keyed by the mode number exactly as passed, with no masking, so
     * keys such as -1, 12 and 999 are stored unchanged. Each value keeps its raw
     * "label::group##title;;details" form with the separators still in place.
     */
    private static Hashtable<Integer,String> m_ServiceModeTexts = new Hashtable<Integer,String>();
    /**
     * Flush-status texts keyed by whatever int the event enums' getCode() returns. Unlike the
     * other three kinds, flush texts get no HTML companion table, which is why getFlushStatusText
     * has no HTML flag.
     */
    private static Hashtable<Integer,String> m_FlushTexts = new Hashtable<Integer,String>();

    /**
     * HTML twin of m_HelpTexts under the same masked keys; each run of two spaces in the plain
     * text has become <BR>. defineHelp writes both tables together, so a key present in one is
     * present in the other.
     */
    private static Hashtable<Integer,String> m_HelpTextsHTML = new Hashtable<Integer,String>();
    /**
     * HTML twin of m_ErrorTexts, written by defineError with the same masked key as the plain
     * entry, so both tables hold the same set of keys.
     */
    private static Hashtable<Integer,String> m_ErrorTextsHTML = new Hashtable<Integer,String>();
    /**
     * HTML twin of m_ServiceModeTexts, where the "::", "##" and ";;" separators and double spaces
     * have been turned into bold, italic and line-break tags by defineServiceMode.
     */
    private static Hashtable<Integer,String> m_ServiceModeTextsHTML = new Hashtable<Integer,String>();

    /**
     * This bit survives ERROR_CODE_MASK, and among the codes in the static block only the
     * two-digit sub-codes E 1.xx and E 2.xx carry it. E 1.01 is 12389 = 0x3065, which masks to
     * 0x1065 = 4197, while E 10 is 8292 = 0x2064, which masks to 100. Because the bit is kept, the
     * sub-number 101 of E 1.01 cannot coincide with a one-decimal code numbered the same way.
     */
    final static int ERROR_LOW_DECIMAL = 0x1000;

    /**
     * Every help code in the static block has this bit set and no error code has it: HE 3 is 18435
     * = 0x4803, E 3.1 is 16415 = 0x401F. ERROR_CODE_MASK clears it, so HE 3 is stored under key 3.
     */
    final static int ERROR_HELP_CODE = 0x0800;
    /**
     * The priority levels fill the top three bits selected by ERROR_PRI_MASK. Codes in the static
     * block use the 0x2000, 0x4000, 0x6000 and 0x8000 levels, for example HE 54 is 34870 = 0x8836.
     * ERROR_CODE_MASK drops these bits, so the level a code arrives with never changes its key.
     */
    final static int ERROR_PRI_DEBUG = 0xE000;
    final static int ERROR_PRI_ERROR = 0xC000;
    final static int ERROR_PRO_SERV  = 0xA000;
    /**
     * E 73.1 (33499 = 0x82DB) sits at this level while E 73.3 (17117 = 0x42DD) sits at 0x4000, yet
     * they mask to the neighbouring keys 731 and 733. That is why callers must strip the level
     * before lookup rather than search per level.
     */
    final static int ERROR_PRI_PROG  = 0x8000;
    /**
     * HE 0 to HE 2, HE 36 to HE 48, HE 63 to HE 66 and HE 95 use this level (0x68xx codes); after
     * masking they share one key space with the 0x48xx help codes.
     */
    final static int ERROR_PRI_HELP  = 0x6000;
    /**
     * HE 3 to HE 35 and several later help codes are 0x48xx values at this level, and many error
     * codes such as E 16 (16544 = 0x40A0, key 160) are 0x40xx to 0x43xx values.
     */
    final static int ERROR_PRI_INSTR = 0x4000;
    /**
     * E 0 (8192 = 0x2000) and most error codes use this level, and the help codes HE 90 to HE 93
     * (0x285A to 0x285D) do as well, masking to 90 to 93.
     */
    final static int ERROR_PRI_IDLE  = 0x2000;
    /**
     * No code defined in the static block has all three top bits clear; every one is at least
     * 8192.
     */
    final static int ERROR_PRI_NONE  = 0x0000;
    /**
     * Keeps bits 0 to 9 (the number) and bit 12 (ERROR_LOW_DECIMAL) and clears bit 11
     * (ERROR_HELP_CODE) together with the priority bits, so the largest possible key is 0x13FF =
     * 5119. Worked case: 26660 = 0x6824 & 0x13FF = 0x0024 = 36, the key of HE 36.
     */
    final static int ERROR_CODE_MASK = 0x13FF;
    /**
     * The low ten bits alone allow numbers 0 to 1023; the highest number in the table, E 82.1 at
     * 9013 = 0x2335, gives 821 and fits. Under this mask E 1.01 would read 101 rather than 4197,
     * since bit 12 is dropped.
     */
    final static int ERROR_CODE_NUMBER_MASK = 0x03FF;
    /**
     * Selects exactly the bits ERROR_CODE_MASK removes: 0x13FF & 0xE000 is 0, so no priority bit
     * ever reaches a key.
     */
    final static int ERROR_PRI_MASK = 0xE000;
    final static int ERROR_PRI_MASK_SHIFT = 0x1000;

    /**
     * Runs once when the class is initialised, in the order help, errors, service modes, flush. A
     * later define call whose key matches an earlier one replaces both the plain and HTML text,
     * because Hashtable.put overwrites. If anything here throws, for example a null text or a
     * failing getCode() call, class initialisation fails with ExceptionInInitializerError and
     * later uses of the class get NoClassDefFoundError.
     */
    static
    {

        //
        // HELP CODES
        //

        defineHelp("HE 0", 26624, "HE 0: There is no Help code active");
        defineHelp("HelpSep95", 26625, "HE 1: Amalgam container is 95% full (only Metasys or D\u00fcrr).  Replace or empty the container as soon as possible, or at least before the next patient. Pressing the program key allows to continue the operation until the container is 100% (totally) full. See User's manual for details.");
        defineHelp("HelpSep100", 26626, "HE 2: Amalgam container is 100% full (only Metasys or D\u00fcrr).  Replace or empty the container immediately. The suction system cannot be used before the container is emptied or replaced. See the User's manual for details.");
        // 18435 = 0x4803 belongs to the 0x4000 level while HE 1 and HE 2 belong to 0x6000, yet the
        // keys continue 1, 2, 3, showing that one help key space spans all levels.
        defineHelp("HelpEmsSw",  18435, "HE 3: The patient chair cannot be driven down because the emergency switch is activated.  Check that the space under the seat is free and nothing is touching the plate at the bottom. The chair can be driven normally after the possible obstruction has been removed.");
        // From 18436 to 18467 the codes run in steps of one, 0x4804 to 0x4823, and mask to keys 4
        // through 35, matching the HE numbers written at the start of each text.
        defineHelp("HelpInstInSyriPlace", 18436, "HE 4: This left-hand instrument position allows only a syringe.  The leftmost position in the console is reserved for syringe only. Please replace this instrument with a syringe. Place the other instrument to one of the four right-hand places.");
        defineHelp("HelpSyriInInstPlace", 18437, "HE 5: This instrument position does not accept a syringe.  Please remove the syringe from this position and replace it with any other kind of instrument. The syringe must be placed to the left-hand place.");
        defineHelp("HelpChairIns", 18438, "HE 6: The patient chair cannot be driven when an instrument is in use.  Stop the instrument (release the foot pedal) to be able to run the chair.");
        defineHelp("HelpChairDoor", 18439, "HE 7: The patient chair up/down movement is not allowed when the cuspidor door is open. Only the manual backrest movement is allowed.  Close the cuspidor door to be able to run the chair up/down or to a pre-programmed position.");
        defineHelp("HelpChairHght", 18440, "HE 8: The seat height can not be programmed this high in automatic positions for patient safety reasons.  Please run the chair slightly down to be able to program this position into memory.");
        defineHelp("HelpScaler", 18441, "HE 9: This scaler cannot currently be used with this unit.  This scaler needs a dedicated electronics that is not installed, or the scaler electronics installed is not compatible with this scaler.");
        defineHelp("HelpConf", 18442, "HE 10: Please wait while configuring the dental instrument setup.  Please wait a few seconds for the unit to check your instrument configuration, since it has changed.");
        defineHelp("HelpLoader", 18443, "HE 11: This is not used or not in the manuals.  Software download mode is on.");
        // 18444 = 0x480C masks to key 12. The text holds one double space, so its HTML form has
        // exactly two lines, the message and the advice.
        defineHelp("HelpError", 18444, "HE 12: The unit's internal error reporting is disabled.  The unit operates normally but no errors are reported (exhibition use). Use service mode 15 to turn the error reporting back on.");
        // 18445 = 0x480D masks to key 13; the plain copy keeps the double space after the first
        // sentence, which is what defineHelp turns into the only <BR> of this entry.
        defineHelp("HelpActive", 18445, "HE 13: The instrument cannot run because of a patient security violation.  Please return the foot control pedal once to the middle position to start the instrument. Instruments do not start if the foot control pedal is already pushed to the right or left when the instrument is taken out from the holder.");
        defineHelp("HelpUnknown", 18446, "HE 14: This dental instrument is not recognized by the unit's control system (new type of instrument).  To be able to operate this new instrument the MCB software must be updated.");
        defineHelp("HelpNoKey", 18447, "HE 15: This key has no function at this moment.  Instruments: Please pick up a dental instrument before attempting to alter its settings or if the instrument is selected, this function is not allowed with this instrument.");
        defineHelp("HelpOpDimm", 18448, "HE 16: The operating light is currently dimmed on purpose.  This feature enables easier work with composite materials, minimizing the risk of operating light induced curing. This feature is triggered by picking and returning the curing light to its holder without starting it. The operating light returns to normal at the same instance any control is touched or another instrument selected. The feature can be disabled.");
        defineHelp("HelpNoSyri", 18449, "HE 17: There is no syringe connected to the instrument console.  The console syringe must be re-connected, otherwise there is an airleak from the syringe QC whenever an instrument or device that requires air pressure is used.");
        defineHelp("HelpNoInst", 18450, "HE 18: There is no instrument hose connected to this instrument place (this doriot arm).  The instrument is picked out, but there is no hose connected at this location.");
        // 18451 = 0x4813 masks to 19. The single quotes around the mode number are stored
        // literally; replaceAll treats only the two-space pattern as special, and "<BR>" contains
        // no "$" or "\\", so the replacement is inserted literally.
        defineHelp("HelpNoNurseSyri", 18451, "HE 19: There is no syringe connected to the connector located on the cuspidor.  The nurse syringe must be re-connected, otherwise there is an airleak from the nurse syringe QC whenever an instrument or device that requires air pressure is used. Install syringe or disable syringe using service mode 'n.084'.");
        defineHelp("HelpWrongNurseInst", 18452, "HE 20: The connector located on the cuspidor allows only a syringe, other instruments can not be connected to this connector.  The nurse syringe QC cannot control the currently connected instrument.");
        defineHelp("HelpSpraySet2zero", 18453, "HE 21: The flow of both the spray air and spray water are programmed to zero (no flow).  Enter the spray programming mode to set a flow other than zero.");
        // 18454 = 0x4816 masks to 22. The double space sits after "(n=A).", so the HTML copy
        // breaks there and the reminder sentence forms the second line.
        defineHelp("HelpAutoMainValvDisabled", 18454, "HE 22: The main air/water valve operation is selected to be on (n=1) or off (n=0) in the service mode 12 (air)/13 (water). The operation must be selected to be automatic (n=A).  This is just a reminder that either of the main valves is set temporarily to be either always on or off.");
        // 18455 = 0x4817 masks to 23. This text contains no double space, so its HTML copy is
        // identical to the plain one.
        defineHelp("HelpNoChipSterile", 18455, "HE 23: The automatic/manual chip blow can not be used when the sterile water function is selected.");
        defineHelp("HelpProtected", 18456, "HE 24: The selected setting can not be programmed.  The programming of the selected setting is disabled. Disable the protection using service mode 'n.000'.");
        // 18457 = 0x4819 masks to 25. The double space follows a colon here rather than a full
        // stop; the conversion does not look at punctuation, so the break lands right after the
        // colon.
        defineHelp("HelpAutopositionOutOfLimits", 18457, "HE 25: Planmeca Compact e help message:  Patient chair cannot be driven into automatic chair position.");
        // 18458 = 0x481A masks to 26. The HTML copy splits after "too low." and after "seat.",
        // leaving the rest of the advice as one line, because "automatic positions." is followed
        // by a single space.
        defineHelp("HelpSeatTooLow", 18458, "HE 26: Compact WE'S help message, should not appear in Compact i: The chair backrest cannot be driven down, the seat is too low.  Drive the seat upwards before lowering the backrest. If this help message is shown while the patient chair is attached to the unit, it means that you have forgotten to switch on the chair's automatic positions. To clear the message, put the operation mode switch on the cuspidor side of the chair base in the 'AUTO' position (switch up).");
        defineHelp("HelpBackTooLow", 18459, "HE 27: Compact WE'S help message, should not appear in Compact i: The chair seat cannot be driven down, the backrest is too low.  Drive the backrest upwards before lowering the seat. If this help message is shown while the patient chair is attached to the unit, it means that you have forgotten to switch on the chair's automatic positions. To clear the message, put the operation mode switch on the cuspidor side of the chair base in the 'AUTO' position (switch up).");
        defineHelp("HelpLifterNotOK", 18460, "HE 28: Compact WE'S help message, should not appear in Compact i: The patient chair cannot be driven up/down because the lifter cable is not connected.  Connect the lifter cable.");
        defineHelp("HelpSeatTooHigh", 18461, "HE 29: Compact WE'S help message, should not appear in Compact i: The chair backrest cannot be driven down, the seat is too high.  Drive the seat downwards before lowering the backrest. If this help message is shown while the patient chair is attached to the unit, it means that you have forgotten to switch on the chair's automatic positions. To clear the message, put the operation mode switch on the cuspidor side of the chair base in the 'AUTO' position (switch up).");
        defineHelp("HelpDesContainer", 18462, "HE 30: The unit is waiting for the container to be attached.  Attach the container (or make the long rinse cycle or use service mode 'n.101').");
        defineHelp("HelpDesContainerFlush", 18463, "HE 31: The unit's power can now be turned off.  Turn off the unit if needed. When the unit is turned back on, remove the container, fill it with water and attach it again to the unit (or make long rinse cycle or use service mode 'n.101').");
        defineHelp("HelpDesContainerAway", 18464, "HE 32: The pre-rinsing cycle is completed and the container should be removed.  Remove the container (or make long rinse cycle or use service mode 'n.101').");
        defineHelp("HelpDesOpenTap", 18465, "HE 33: The unit is waiting for the main water to be turned on.  Remove the container and open the tap (or make long rinse cycle or use service mode 'n.101').");
        defineHelp("HelpDesBend", 18466, "HE 34: No instruments were selected when starting instrument flushing or waterline cleaning(WCS) operation.  Select (remove from holder, twist doriot) at least one instrument and syringe.");
        defineHelp("HelpDesFlush", 18467, "HE 35: The instruments are locked for safety reasons.  Place instruments to the flushing holder, open tap and press the instrument spray key to perform the instrument flushing.");
        // 26660 = 0x6824 masks to 36. The codes switch back to the 0x6800 block here, but the key
        // sequence continues from 35 without a gap.
        defineHelp("HelpReturnSyringe", 26660, "HE 36: After flushing (short, long or Waterline Cleaning System): Remove the syringe from the flushing holder and return it back. If the syringe is already removed, return it back to the flushing holder. This ensures that no water will flow from the syringes after flushing.");
        defineHelp("HelpDesCycleInterrupted", 26661, "HE 37: The Waterline Cleaning System cycle has been interrupted.");
        defineHelp("HelpDesLowWaterPressure", 26662, "HE 38: Waterline cleaning system help message: Low water pressure during the final rinsing.");
        defineHelp("HelpSyringeWaterNotOpen", 26663, "HE 39: Waterline cleaning system help message: Make sure that the syringe is properly positioned in the flushing holder before the WCS procedure.  The help message will disappear after bending the syringe instrument arm and returning it back to its holder.");
        // 26664 = 0x6828 masks to 40; one double space, so two HTML lines.
        defineHelp("HelpTooManyBAMXMotors", 26664, "HE 40: Too many Bien Air MX Brushless Micromotors.  There can be only 2 Bien Air MX Brushless Micromotors");
        // 26665 = 0x6829 masks to 41. Besides the break after "start.", the double space inside
        // "Cleaning  System" also becomes <BR>, so the HTML copy breaks in the middle of that
        // phrase.
        defineHelp("HelpPlaceSucHosesToDesHolder", 26665, "HE 41: Insert suction tubes to the STCS-device, and press start.  Insert suction tubes to Suction Tube Cleaning  System (STCS) holder and press green start button (upper button).");
        // 26666 = 0x682A masks to 42. Worked conversion: "STCS  program Complete    STCS program"
        // becomes "STCS<BR>program Complete<BR><BR>STCS program", because the four spaces are
        // matched as two separate pairs from left to right.
        defineHelp("HelpReturnHosesAndCloseSucDesTop", 26666, "HE 42: STCS  program Complete    STCS program completed. Return suction tubes to unit suction arm and close STCS box cover.");
        defineHelp("HelpErrorReturnHosesAndCloseSucDesTop", 26667, "HE 43: STCS  program Cancelled    STCS program cancelled.");
        // 26668 = 0x682C masks to 44. The double spaces after "suction" and around the four-space
        // gap all become breaks, so this entry renders as several short lines.
        defineHelp("HelpStcsAgdHosesBackToUnitAndToDesHolder", 26668, "HE 44: Incorrect amount of suction  tubes detected. Place suction  tubes back to the dental unit suction holders, then place them back to the STCS holders and start the cleaning program    Incorrect suction tube amount detected. Return them to unit suction arm, place them back to STCS holders and start cleaning.");
        // 26669 = 0x682D masks to 45. The three spaces after "started." become "<BR> " since
        // replaceAll matches the first two and leaves the third, so the second sentence of the
        // repeated message starts with a space.
        defineHelp("HelpStcsWaitAgdLevel", 26669, "HE 45: In WMS system, set the system to the  Domestic Water Supply -mode and wait until WMS bottle  is filled. Then STCS cleaning program can be started.   Set WMS to Domestic Water Supply -mode and wait until WMS bottle is full. Then start STCS cleaning.");
        // 26670 = 0x682E masks to 46. "(SM83  value" breaks inside the parenthesis, and the four
        // spaces before the repeated sentence give two consecutive <BR> tags.
        defineHelp("HelpStcsHosesLockedOrConfig", 26670, "HE 46: Suction use is forbidden or  there is no suction tubes in the dental unit  configuration. (SM83  value is 0 ).    Suction use is forbidden or there are no suction tubes in dental unit configuration.");
        defineHelp("HelpStcsLowOrotolPressure", 26671, "HE 47: STCS Orotol  pressure is low.  ( In automatized STCS: Fill  Orotol container).    STCS Orotol pressure is low. (In automatised STCS: Fill Orotol container).");
        // 26672 = 0x6830 masks to 48. No help code masks to 49, so getHelpText(49, ...) returns
        // null.
        defineHelp("HelpStcsCheckAgdMode", 26672, "HE 48: Check Agd(WMS) mode, must be domestic water and bottle on  WMS must be set to Bottled water off and Bottle on -modes before starting STCS cleaning sequence.");
        // 18482 = 0x4832 masks to 50; the codes jump back to the 0x4800 block.
        defineHelp("HelpNoCupToFill", 18482, "HE 50: No glass in the glass holder. The glass sensor does not recognise the glass when pressing the glass fill key.  Place a glass to the glass holder. Or change the setting of the service mode 115.");
        defineHelp("HelpBowlTurned", 18483, "HE 51: The bowl is above the patient chair when driving the chair up.  Move the bowl to the rest position.");
        defineHelp("HelpUPHighLimit", 18484, "HE 52: The patient chair can not be driven upwards because the emergency switch of the side delivery arm is released.");
        defineHelp("HelpUPLowLimit", 18485, "HE 53: The patient chair can not be driven downwards because the emergency switch of the side delivery arm is released.");
        // 34870 = 0x8836 is at the 0x8000 level but still masks to 54, next to HE 53 from 18485 =
        // 0x4835.
        defineHelp("HelpRemoveCupToFill", 34870, "HE 54: Glass is inserted in the glass holder.  Remove the glass.");
        // 18492 = 0x483C masks to 60; no help code masks to 55 through 59.
        defineHelp("HelpAGDNormalBottleEmpty", 18492, "HE 60: Water management system (WMS): Container almost empty in domestic water supply mode.  Reduce water usage for a moment.");
        defineHelp("HelpAGDCleWatBottleEmpty", 18493, "HE 61: WMS: Container almost empty in Clean Water mode.  Reduce water use and fill up the container as soon as possible.");
        defineHelp("HelpAGDPressureSwitchOff", 18494, "HE 62: WMS: The Container switch is turned off.  Switch on the container switch.");
        // 26687 = 0x683F masks to 63, continuing the key run 60, 61, 62 from codes at the 0x4000
        // level.
        defineHelp("HelpAGDCloseTheDoor", 26687, "HE 63: Cuspidor door is open.  Close the door.");
        defineHelp("HelpAGDFillDesinfectant", 26688, "HE 64: Fill the container with disinfectant over the upper sensor.");
        defineHelp("HelpAGDFillWithWater", 26689, "HE 65: Fill the container with water over the upper sensor.");
        // 26690 = 0x6842 masks to 66. No double space, so plain and HTML copies match.
        defineHelp("HelpAGDWaitOrTurnOff", 26690, "HE 66: Wait 8 hours or switch the unit off for the night.");
        // 18502 = 0x4846 masks to 70.
        defineHelp("HelpBMMWasStopped", 18502, "HE 70: The brushless micromotor is stuck or broken.  W&H Brushless Motor does not give RPM info so it is stopped.");
        // 18512 = 0x4850 masks to 80, and 18513 gives 81.
        defineHelp("HelpHRSafetyFeature", 18512, "HE 80: HeadRest length safety feature triggered.  Check that something is not blocking the headrest.");
        defineHelp("HelpHRSafetyJoint1", 18513, "HE 81: HeadRest joint 1 safety feature triggered.  Check that something is not blocking the headrest.");
        // The name repeats the one passed just before, but only the code decides the key: 18515 =
        // 0x4853 masks to 83, and the two calls that follow give 85 and 86, so each gets its own
        // entry and nothing is overwritten.
        defineHelp("HelpHRSafetyJoint1", 18515, "HE 83: Foot control emergency switch is active.");
        defineHelp("HelpHRSafetyJoint1", 18517, "HE 85: Software update denied. Chair was moving or instrument was in use while starting software update.");
        defineHelp("HelpHRSafetyJoint1", 18518, "HE 86: Software update denied. Incorrect control panel type was detected while starting software update.");

        /*======================================================================================================================
          Unified Button Control helpmessage board 0x2800 - 0x28FF
          ======================================================================================================================*/
        defineHelp("HelpUBCNoSelKey"     ,10330,"HE 90: This key has no funtion at the moment, please press Pos Sel, Chair/Headr/Light Sel first.");
        // 10331 = 0x285B masks to 91. Inside the 0x2800 to 0x28FF board the mask clears 0x2000 and
        // 0x0800, leaving the low byte 0x5B = 91; the call before it gives 0x5A = 90.
        defineHelp("HelpUBCStopButtonPressed",10331,"HE 91: Stop(Help) button pressed.");
        // 10332 = 0x285C masks to 92.
        defineHelp("HelpUBCHelpButtonPressed",10332,"HE 92: Help(Stop) button pressed.");
        // 10333 = 0x285D masks to 93. None of these four texts has a double space, so their HTML
        // copies equal the plain ones.
        defineHelp("HelpUBCNoMotoLight", 10333,"HE 93: This key has no funtion at the moment because there is no motorized light");
        // 26719 = 0x685F masks to 95, back at the 0x6000 level.
        defineHelp("HelpSeatReachedLimitBeforeTarget", 26719, "HE 95: Could not drive into a preset position.  Legrest or cuspidor or armrest is blocking the driving.");
        // 18531 = 0x4863 masks to 99, the highest help key defined; its double spaces split the
        // text into three HTML lines.
        defineHelp("HelpDirty", 18531, "HE 99: The unit has been switched off without performing the long flushing after water has been used. The help message will disappear after the long flushing is performed.  This help message can be disabled.");


        //
        // ERROR CODES
        //

        defineError("E 0", 8192, "E 0: There is no Error present");
        // "ErrWaterShort"
        defineError("ErrWaterShort", 12389, "E 1.01: Output (Valve/Aux) short circuit on MCB.  Main water valve short circuit.");
        // "ErrAirShort"
        defineError("ErrAirShort", 12390, "E 1.02: Output (Valve/Aux) short circuit on MCB.  Main air valve short circuit.");
        // "ErrRinseShort"
        defineError("ErrRinseShort", 12391, "E 1.03: Output (Valve/Aux) short circuit on MCB.  Bowl rinse valve short circuit.");
        // "ErrCupShort"
        defineError("ErrCupShort", 12392, "E 1.04: Output (Valve/Aux) short circuit on MCB.  Cup filling valve short circuit.");
        // "ErrSFlushShort"
        defineError("ErrSFlushShort", 12393, "E 1.05: Output (Valve/Aux) short circuit on MCB.  Water flush valve short circuit.");
        // "ErrPulseShort"
        defineError("ErrPulseShort", 12394, "E 1.06: Output (Valve/Aux) short circuit on MCB.  Separator pulse valve short circuit (only with Microvac\u2019s).");
        // "ErrEjectShort"
        defineError("ErrEjectShort", 12395, "E 1.07: Output (Valve/Aux) short circuit on MCB.  Ejector valve short circuit (only if defined as an option).");
        // "ErrExt1Short"
        defineError("ErrExt1Short", 12396, "E 1.08: Output (Valve/Aux) short circuit on MCB.  Extra out 1 short circuit (High volume membrane valve)");
        // "ErrExt2Short"
        defineError("ErrExt2Short", 12397, "E 1.09: Output (Valve/Aux) short circuit on MCB.  Extra out 2 short circuit (Saliva suction membrane valve)");
        // "ErrExt3Short"
        defineError("ErrExt3Short", 12398, "E 1.10: Output (Valve/Aux) short circuit on MCB.  Extra out 3 short circuit.");
        // "ErrSepShort"
        defineError("ErrSepShort", 12399, "E 1.11: Output (Valve/Aux) short circuit on MCB.  Separator start signal/Microvac\u2019s start valve short circuit.");
        // "ErrESyrShort"
        defineError("ErrESyrShort", 12400, "E 1.12: Output (Valve/Aux) short circuit on MCB.  Assistant syringe water valve short circuit.");
        // "ErrSResetShort"
        defineError("ErrSResetShort", 12401, "E 1.13: Output (Valve/Aux) short circuit on MCB.  Separator alarm reset signal short circuit.");
        // "ErrELMPShort"
        defineError("ErrELMPShort", 12402, "E 1.14: Output (Valve/Aux) short circuit on MCB.  PLANET output (ELMP) short circuit.");
        // "ErrRSyrShort"
        defineError("ErrRSyrShort", 12403, "E 1.15: Not used or not in the manuals.");
        // "ErrWaterOpen"
        defineError("ErrWaterOpen", 12489, "E 2.01: Output (Valve/Aux) open circuit on MCB.  Incoming water valve open circuit.");
        // "ErrAirOpen"
        defineError("ErrAirOpen", 12490, "E 2.02: Output (Valve/Aux) open circuit on MCB.  Incoming air valve open circuit.");
        // "ErrRinseOpen"
        defineError("ErrRinseOpen", 12491, "E 2.03: Output (Valve/Aux) open circuit on MCB.  Bowl rinse valve open circuit.");
        // "ErrCupOpen"
        defineError("ErrCupOpen", 12492, "E 2.04: Output (Valve/Aux) open circuit on MCB.  Cup filling valve open circuit.");
        // "ErrSFlushOpen"
        defineError("ErrSFlushOpen", 12493, "E 2.05: Output (Valve/Aux) open circuit on MCB.");
        // "ErrPulseOpen"
        defineError("ErrPulseOpen", 12494, "E 2.06: Output (Valve/Aux) open circuit on MCB.  Separator pulse valve open circuit (only with Microvac\u2019s).");
        // "ErrEjectOpen"
        defineError("ErrEjectOpen", 12495, "E 2.07: Output (Valve/Aux) open circuit on MCB.");
        // "ErrExt1Open"
        defineError("ErrExt1Open", 12496, "E 2.08: Output (Valve/Aux) open circuit on MCB.");
        // "ErrExt2Open"
        defineError("ErrExt2Open", 12497, "E 2.09: Output (Valve/Aux) open circuit on MCB.");
        // "ErrExt3Open"
        defineError("ErrExt3Open", 12498, "E 2.10: Output (Valve/Aux) open circuit on MCB.");
        // "ErrSepOpen"
        defineError("ErrSepOpen", 12499, "E 2.11: Output (Valve/Aux) open circuit on MCB.  Separator start signal open circuit / Microvac valve open circuit.");
        // "ErrESyrOpen"
        defineError("ErrESyrOpen", 12500, "E 2.12: Output (Valve/Aux) open circuit on MCB.  Assistant syringe water valve open circuit.");
        // "ErrSResetOpen"
        defineError("ErrSResetOpen", 12501, "E 2.13: Output (Valve/Aux) open circuit on MCB.  Separator alarm reset signal open circuit.");
        // "ErrELMPOpen"
        defineError("ErrELMPOpen", 12502, "E 2.14: Output (Valve/Aux) open circuit on MCB.");
        // "ErrRSyrOpen"
        defineError("ErrRSyrOpen", 12503, "E 2.15: Not used or not in the manuals.");
        // "ErrDiffPress"
        defineError("ErrDiffPress", 16415, "E 3.1: General pressure problem.  Incoming air pressure compared to the water pressure is too low.");
        // "ErrAirPLow"
        defineError("ErrAirPLow", 16418, "E 3.4: General pressure problem.  Internal air pressure (after pressure regulator) is too low.");
        // "ErrAirPHigh"
        defineError("ErrAirPHigh", 16419, "E 3.5: General pressure problem.  Internal air pressure (after pressure regulator) is too high.");
        // "ErrBr1Short"
        defineError("ErrBr1Short", 8233, "E 4.1: Short circuit in the cable from the MCB to the control panel/suction holder in branch n.  Short circuit in the cable from the MCB to the control panel/suction holder in branch 1.");
        // "ErrBr2Short"
        defineError("ErrBr2Short", 8234, "E 4.2: Short circuit in the cable from the MCB to the control panel/suction holder in branch n.  Short circuit in the cable from the MCB to the control panel/suction holder in branch 2.");
        // "ErrLiteEditionCheck"
        defineError("ErrLiteEditionCheck", 8242, "E 5: General error messages.");
        // "ErrUPSVoltage"
        defineError("ErrUPSVoltage", 8262, "E 7: IPS (Instrument Power Supply) voltage failure on MCB.");
        // "ErrUPSCurrent"
        defineError("ErrUPSCurrent", 8272, "E 8: Power Supply related error messages.");
        // "ErrMainsLow"
        defineError("ErrMainsLow", 8282, "E 9: Internal operating voltage too low (or mains < 15% under nominal rating).");
        // "ErrMainsHigh"
        defineError("ErrMainsHigh", 8292, "E 10: Internal operating voltage too high (or mains >15% over nominal rating).");
        // "ErrFuseLH"
        defineError("ErrFuseLH", 8303, "E 11.1: Secondary fuse blown on MCB  OP-light fuse (F5) and/or Water heater fuse (F7) is blown on the MCB.");
        // "ErrFuseSS"
        defineError("ErrFuseSS", 8304, "E 11.2: Secondary fuse blown on MCB  Separator fuse (F6) and/or the Syringe heater fuse (F8) is blown on the MCB.");
        // "ErrFuse24V"
        defineError("ErrFuse24V", 8305, "E 11.3: Secondary fuse blown on MCB  Either of the +24V electronics fuses (F9 or F10) is blown on the MCB.");
        // "ErrMainsFreq"
        defineError("ErrMainsFreq", 8322, "E 13: Mains frequency is outside acceptable range (< 47 or >63 Hz).");
        // "ErrGround"
        defineError("ErrGround", 8332, "E 14: IPS heatsink temperature measurement sensor error.");
        // "ErrHeatSink"
        defineError("ErrHeatSink", 8342, "E 15: IPS heatsink running too hot on MCB (heatsink not attached properly to electronics box).");
        // "ErrScaler"
        defineError("ErrScaler", 16544, "E 16: Attached scaler electronics is of new type.");
        // "ErrScalerMCB"
        defineError("ErrScalerMCB", 16545, "E 16.1: Attached scaler electronics is of new type.  New type of scaler electronics is attached to MCB.");
        // "ErrScalerMUX"
        defineError("ErrScalerMUX", 16546, "E 16.2: Attached scaler electronics is of new type.  New type of scaler electronics is attached to IMUX.");
        // "ErrPanel1Type"
        defineError("ErrPanel1Type", 8383, "E 19.1: Control panel is of new type, update software on MCB.  Control panel in branch 1 is of new type.");
        // "ErrPanel2Type"
        defineError("ErrPanel2Type", 8384, "E 19.2: Control panel is of new type, update software on MCB.  Control panel in branch 2 is of new type.");
        // "ErrKeybStuck1"
        defineError("ErrKeybStuck1", 8393, "E 20.1: Control panel key is stuck during selftest.");
        // "ErrKeybStuck2"
        defineError("ErrKeybStuck2", 8394, "E 20.2: Control panel key is stuck during selftest.");
        // "ErrLCBulbBlown"
        defineError("ErrLCBulbBlown", 16614, "E 23: Polymerization (light curing) light bulb is overheated, blown, or not in the socket.");
        // "ErrLCTooHot"
        defineError("ErrLCTooHot", 8432, "E 24: Control panel related error messages.");
        // "ErrLCWrongMux"
        defineError("ErrLCWrongMux", 16634, "E 25: Satelec mini L.E.D. polymerization light requires IMUX PCB version F or later.");
        // "ErrRecogRef"
        defineError("ErrRecogRef", 16665, "E 28.1: Error in instrument hose identification system in IMUX.  Reference resistor signal out of bounds.");
        // "ErrInstRecog"
        defineError("ErrInstRecog", 16666, "E 28.2: Error in instrument hose identification system in IMUX.  Active instrument signal out of bounds.");
        // "ErrSyrRecog"
        defineError("ErrSyrRecog", 16667, "E 28.3: Error in instrument hose identification system in IMUX.  Syringe signal out of bounds.");
        // "ErrRecogRefI"
        defineError("ErrRecogRefI", 16668, "E 28.4: Error in instrument hose identification system in IMUX.  Hose ID out of bounds.");
        // "ErrSyrModif"
        defineError("ErrSyrModif", 8477, "E 28.5: Syringe signal changes during use (blinking).");
        // "ErrFiberlight"
        defineError("ErrFiberlight", 8482, "E 29: Voltage error in fibre light power supply in IMUX.");
        // "ErrInstrMuxComm"
        defineError("ErrInstrMuxComm", 16705, "E 32.1: Error in serial communication between MCB and IMUX.  IMUX is not responding. IMUX cable disconnected or failure in cable or IMUX.");
        // "ErrInstrMuxType"
        defineError("ErrInstrMuxType", 16706, "E 32.2: Error in serial communication between MCB and IMUX.  IMUX software is not compatible (IMUX is of new type), with the MCB software.");
        // "ErrInstrMuxData"
        defineError("ErrInstrMuxData", 16707, "E 32.3: Error in serial communication between MCB and IMUX.  IMUX data error (cable short circuit) (data low all the time).");
        // "ErrInstrMuxCSum"
        defineError("ErrInstrMuxCSum", 16708, "E 32.4: Error in serial communication between MCB and IMUX.  IMUX communication error (checksum or parity) (1 sec timeout).");
        // "ErrInstrMuxOld"
        defineError("ErrInstrMuxOld", 16709, "E 32.5: Error in serial communication between MCB and IMUX.  Wrong IMUX type or wrong unit type, see service mode 100 and 103.");
        // "ErrInstrV1Short"
        defineError("ErrInstrV1Short", 16715, "E 33.1: IMUX output short circuit (valve or wire short circuit).  Syringe select valve open circuit.");
        // "ErrInstrV2Short"
        defineError("ErrInstrV2Short", 16716, "E 33.2: IMUX output short circuit (valve or wire short circuit).  Instrument 1 select valve open circuit.");
        // "ErrInstrV3Short"
        defineError("ErrInstrV3Short", 16717, "E 33.3: IMUX output short circuit (valve or wire short circuit).  Instrument 2 select valve open circuit.");
        // "ErrInstrV4Short"
        defineError("ErrInstrV4Short", 16718, "E 33.4: IMUX output short circuit (valve or wire short circuit).  Instrument 3 select valve open circuit.");
        // "ErrInstrV5Short"
        defineError("ErrInstrV5Short", 16719, "E 33.5: IMUX output short circuit (valve or wire short circuit).  Instrument 4 select valve open circuit.");
        // "ErrInstrVEShort"
        defineError("ErrInstrVEShort", 16720, "E 33.6: IMUX output short circuit (valve or wire short circuit).");
        // "ErrInstrPr1Short"
        defineError("ErrInstrPr1Short", 16721, "E 33.7: IMUX output short circuit (valve or wire short circuit).  Drive/Cooling air valve open circuit.");
        // "ErrInstrPr2Short"
        defineError("ErrInstrPr2Short", 16722, "E 33.8: IMUX output short circuit (valve or wire short circuit).  Air coolant valve circuit.");
        // "ErrInstrPr3Short"
        defineError("ErrInstrPr3Short", 16723, "E 33.9: IMUX output short circuit (valve or wire short circuit).  Water coolant valve circuit.");
        // "ErrInstrPrSen"
        defineError("ErrInstrPrSen", 8532, "E 34: Not used or not in the manuals.  Cable to the pressure sensor is loose.");
        // "ErrInstrV1Open"
        defineError("ErrInstrV1Open", 8533, "E 34.1: IMUX output open-circuit (valve or wire open-circuit).  Syringe select valve open circuit.");
        // "ErrInstrV2Open"
        defineError("ErrInstrV2Open", 16726, "E 34.2: IMUX output open-circuit (valve or wire open-circuit).  Instrument 1 select valve open circuit.");
        // "ErrInstrV3Open"
        defineError("ErrInstrV3Open", 16727, "E 34.3: IMUX output open-circuit (valve or wire open-circuit).  Instrument 2 select valve open circuit.");
        // "ErrInstrV4Open"
        defineError("ErrInstrV4Open", 16728, "E 34.4: IMUX output open-circuit (valve or wire open-circuit).  Instrument 3 select valve open circuit.");
        // "ErrInstrV5Open"
        defineError("ErrInstrV5Open", 16729, "E 34.5: IMUX output open-circuit (valve or wire open-circuit).  Instrument 4 select valve open circuit.");
        // "ErrInstrVEOpen"
        defineError("ErrInstrVEOpen", 8538, "E 34.6: IMUX output open-circuit (valve or wire open-circuit).");
        // "ErrInstrPr1Open"
        defineError("ErrInstrPr1Open", 8539, "E 34.7: IMUX output open-circuit (valve or wire open-circuit).  Drive/Cooling air valve open circuit.");
        // "ErrInstrPr2Open"
        defineError("ErrInstrPr2Open", 8540, "E 34.8: IMUX output open-circuit (valve or wire open-circuit).  Air coolant valve circuit.");
        // "ErrInstrPr3Open"
        defineError("ErrInstrPr3Open", 8541, "E 34.9: IMUX output open-circuit (valve or wire open-circuit).  Water coolant valve circuit.");
        // "ErrDAirLow"
        defineError("ErrDAirLow", 8543, "E 35.1: IMUX pressure sensor offset error (signal outside range).  Drive/Cooling air pressure sensor output <0.2V.");
        // "ErrSAirLow"
        defineError("ErrSAirLow", 8544, "E 35.2: IMUX pressure sensor offset error (signal outside range).  Air coolant pressure sensor output <0.2V.");
        // "ErrSWatLow"
        defineError("ErrSWatLow", 8545, "E 35.3: IMUX pressure sensor offset error (signal outside range).  Water coolant pressure sensor output <0.2V.");
        // "ErrDiffLow"
        defineError("ErrDiffLow", 8546, "E 35.4: IMUX pressure sensor offset error (signal outside range).  Differential pressure sensor output <0.2V.");
        // "ErrDAirHigh"
        defineError("ErrDAirHigh", 8553, "E 36.1: IMUX pressure sensor error (signal voltage too high).  Drive/Cooling air pressure sensor output >5V.");
        // "ErrSAirHigh"
        defineError("ErrSAirHigh", 8554, "E 36.2: IMUX pressure sensor error (signal voltage too high).  Air coolant pressure sensor output >5V.");
        // "ErrSWatHigh"
        defineError("ErrSWatHigh", 8555, "E 36.3: IMUX pressure sensor error (signal voltage too high).  Water coolant pressure sensor output >5V.");
        // "ErrDiffHigh"
        defineError("ErrDiffHigh", 8556, "E 36.4: IMUX pressure sensor error (signal voltage too high).  Differential pressure sensor output >5V.");
        // "ErrAllSensors"
        defineError("ErrAllSensors", 8562, "E 37: Pressure sensor cable not properly attached to the IMUX.");
        // "ErrDAirClose"
        defineError("ErrDAirClose", 16764, "E 38: Instrument multiplexer related error messages.");
        // "ErrDAirTooLow"
        defineError("ErrDAirTooLow", 16774, "E 39: Drive (cooling) air valve control servo cannot maintain pressure to instrument.");
        // "ErrDAirOpenUp"
        defineError("ErrDAirOpenUp", 16784, "E 40: Instrument multiplexer related error messages.");
        // "ErrSAirClose"
        defineError("ErrSAirClose", 16794, "E 41: Instrument multiplexer related error messages.");
        // "ErrSAirTooLow"
        defineError("ErrSAirTooLow", 16804, "E 42: Air coolant (spray air) valve control servo cannot maintain pressure to instrument.");
        // "ErrSAirOpenUp"
        defineError("ErrSAirOpenUp", 16814, "E 43: Instrument multiplexer related error messages.");
        // "ErrSWatClose"
        defineError("ErrSWatClose", 16824, "E 44: Instrument multiplexer related error messages.");
        // "ErrSWatTooLow"
        defineError("ErrSWatTooLow", 16834, "E 45: Water coolant (spray water) valve control servo cannot maintain pressure to instrument.");
        // "ErrSWatOpenUp"
        defineError("ErrSWatOpenUp", 16844, "E 46: Instrument multiplexer related error messages.");
        // "ErrSuctComm"
        defineError("ErrSuctComm", 8662, "E 47: Suction tube holder is of new type. Update the MCB software.");
        // "ErrSuctOld1"
        defineError("ErrSuctOld1", 8663, "E 47.1: Suction tube holder is of new type. Update the MCB software.  Suction holder in branch 1 is of new type.");
        // "ErrSuctOld2"
        defineError("ErrSuctOld2", 8664, "E 47.2: Suction tube holder is of new type. Update the MCB software.  Suction holder in branch 2 is of new type.");
        // "ErrNoHolders"
        defineError("ErrNoHolders", 8673, "E 48.1: Number of attached suction tube holders is wrong.  No suction holders detected.");
        // "ErrSuctBad1"
        defineError("ErrSuctBad1", 8683, "E 49.1: Suction tube holder cable or electronics is faulty.  Suction holder PCB or its cable is faulty in branch 1.");
        // "ErrSuctBad2"
        defineError("ErrSuctBad2", 8684, "E 49.2: Suction tube holder cable or electronics is faulty.  Suction holder PCB or its cable is faulty in branch 2.");
        // "ErrStcsWrongJumper"
        defineError("ErrStcsWrongJumper", 8692, "E 50: Unidentified STCS jumper configuration.");
        // "ErrInstrFootComm"
        defineError("ErrInstrFootComm", 8704, "E 51.2: Cable from the foot control is loose.");
        // "ErrFootStuckDown"
        defineError("ErrFootStuckDown", 8705, "E 51.3: Foot control pedal was pressed down when dental unit was switched on.");
        // "ErrFootStuckLeftOrRight"
        defineError("ErrFootStuckLeftOrRight", 8706, "E 51.4: Foot control pedal was not at home when dental unit was switched on.");
        // "ErrFootStuckTopButton"
        defineError("ErrFootStuckTopButton", 8707, "E 51.5: Foot control chair control knob was not at home when unit was switched on.");
        // "ErrFootFC2LeftUDKnob"
        defineError("ErrFootFC2LeftUDKnob", 8708, "E 51.6: Foot control left knob is either stuck or active at power-up or after pedal use.");
        // "ErrFootFC2RightUDKnob"
        defineError("ErrFootFC2RightUDKnob", 8709, "E 51.7: Foot control right knob is either stuck or active at power-up or after pedal use.");
        // "ErrInstrFootNew"
        defineError("ErrInstrFootNew", 8712, "E 52: Foot control is of a new type. Update software on MCB.");
        // "ErrInstrFootShort"
        defineError("ErrInstrFootShort", 8722, "E 53: Foot control serial communication (data) failure.");
        // "ErrInstrFootC0"
        defineError("ErrInstrFootC0", 8732, "E 54.0: Foot control error.  Unknown error.");
        // "ErrInstrFootC1"
        defineError("ErrInstrFootC1", 8733, "E 54.1: Foot control error.  Foot control EEPROM write failure.");
        // "ErrInstrFootC2"
        defineError("ErrInstrFootC2", 8734, "E 54.2: Foot control error.  Foot control EEPROM read failure.");
        // "ErrInstrFootC3"
        defineError("ErrInstrFootC3", 8735, "E 54.3: Foot control error.  Pedal too far from the sensors, channel A.");
        // "ErrInstrFootC4"
        defineError("ErrInstrFootC4", 8736, "E 54.4: Foot control error.  Pedal too far from the sensors, channel B.");
        // "ErrInstrFootC5"
        defineError("ErrInstrFootC5", 8737, "E 54.5: Foot control error.  Sensor plate is too much tilted to either side, checksum error.");
        // "ErrInstrFootC6"
        defineError("ErrInstrFootC6", 8738, "E 54.6: Foot control error.  Sensor plate is too close to the PCB, channel A.");
        // "ErrInstrFootC7"
        defineError("ErrInstrFootC7", 8739, "E 54.7: Foot control error.  Sensor plate is too close to the PCB, channel B.");
        // "ErrInstrFootC8"
        defineError("ErrInstrFootC8", 8740, "E 54.8: Foot control error.  Foot control re-trigger error. Calibrate the foot control.");
        // "ErrLightWires"
        defineError("ErrLightWires", 8752, "E 56: OP-light is erroneously connected (bulb and push-button cross-connected).");
        // "ErrLightAC"
        defineError("ErrLightAC", 8762, "E 57: Operating light related error messages.");
        // "ErrLightBulbBroke"
        defineError("ErrLightBulbBroke", 8772, "E 58: Operating light bulb broken.");
        // "ErrSuctFail1"
        defineError("ErrSuctFail1", 8783, "E 59.1: The separator (only D\u00fcrr or Metasys) is reporting an functional error.  Metasys.");
        // "ErrSuctFail2"
        defineError("ErrSuctFail2", 8784, "E 59.2: The separator (only D\u00fcrr or Metasys) is reporting an functional error.  D\u00fcrr.");
        // "ErrSuctPwr"
        defineError("ErrSuctPwr", 8792, "E 60: The separator (only D\u00fcrr or Metasys) is not responding or the cable is faulty.");
        // "ErrSuctOver"
        defineError("ErrSuctOver", 8802, "E 61: The separator is flooded (only Microvac) with too much water.");
        // "ErrSepType"
        defineError("ErrSepType", 8812, "E 62: The newly attached separator is of unknown type. Please update the MCB software.");
        // "ErrWMSIsInstalled"
        defineError("ErrWMSIsInstalled", 8823, "E 63.1: Water Management System error.  If there is WMS installed and there should not be.");
        // "ErrWMSNotInstalled"
        defineError("ErrWMSNotInstalled", 8824, "E 63.2: Water Management System error.  If there is no WMS found and there should be one installed.");
        // "ErrChairSPot"
        defineError("ErrChairSPot", 8832, "E 64: Seat position potentiometer or its cable is faulty or disconnected.");
        // "ErrChairSeat"
        defineError("ErrChairSeat", 8843, "E 65.1: Lift motor does not run. EmeStop relay PCB/cables or position sensor/cable may be faulty.");
        // "ErrChairSDir"
        defineError("ErrChairSDir", 8852, "E 66: Lift motor or its position pot cable has a wrong connection.");
        // "ErrChairRPot"
        defineError("ErrChairRPot", 8862, "E 67: Backrest position potentiometer or its cable is faulty or disconnected.");
        // "ErrChairRest"
        defineError("ErrChairRest", 8873, "E 68.1: Backrest motor does not run. EmeStop relay PCB/ cables or position sensor/ cable may be faulty.");
        // "ErrChairRDir"
        defineError("ErrChairRDir", 8882, "E 69: Backrest motor or its position pot cable has a wrong connection.");
        // "ErrMainEPROM"
        // Software chip (EPROM or Flash-EPROM) error. Program software is corrupted!
        defineError("ErrMainEPROM", 17105, "E 72.1: Software chip (EPROM or Flash-EPROM) error.  Program (Flash-EPROM) error. Main software is corrupted. Replace Flash- EPROM.");
        // "ErrHC11_BOOTINFO_BOOT_SW_CRC_WRONG"
        // Software chip (EPROM or Flash-EPROM) error. Boot software is corrupted.
        defineError("ErrHC11_BOOTINFO_BOOT_SW_CRC_WRONG", 8914, "E 72.2: Software chip (EPROM or Flash-EPROM) error.  Program (Flash-EPROM) error. Boot software is corrupted. Replace Flash- EPROM.");
        // 8915 = 0x22D3 masks to 723, next to 721 (17105 = 0x42D1) and 722 (8914 = 0x22D2),
        // although these come from different priority levels. The text has no double space, so the
        // HTML copy equals the plain copy.
        defineError("ErrNoFlash_not_used", 8915, "E 72.3: Program (Flash-EPROM) error.");
        // "ErrHC11EEPROM"
        defineError("ErrHC11EEPROM", 33499, "E 73.1: CPU internal EEPROM error.  EEPROM error, CPU EEPROM erase/program failure, replace CPU.");
        // "ErrHC11_BOOTINFO_CONFIG_ERROR"
        defineError("ErrHC11_BOOTINFO_CONFIG_ERROR", 33500, "E 73.2: CPU internal EEPROM error.  CPU configuration register contents are wrong, replace CPU.");
        // 17117 = 0x42DD masks to 733. Its neighbours 731, 732 and 734 come from 0x82DB, 0x82DC
        // and 0x82DE, so keys for one error group can arrive from several levels.
        defineError("ErrHC11EERead_commented_not_used", 17117, "E 73.3: CPU internal EEPROM error.  CPU EEPROM checksum error.");
        // "ErrHC11_BOOTINFO_CONFIG_PROGRAMMED"
        defineError("ErrHC11_BOOTINFO_CONFIG_PROGRAMMED", 33502, "E 73.4: CPU internal EEPROM error.  CPU EEPROM checksum programmed. Replace CPU if error occurs often.");
        // 8933 = 0x22E5 masks to 741. The double space after "problem." gives the HTML copy a
        // break before "RAM error".
        defineError("ErrExtRAM_not_used", 8933, "E 74.1: CPU RAM problem.  RAM error, External RAM test failure, replace RAM.");
        // 8934 = 0x22E6 masks to 742.
        defineError("ErrHC11RAM_not_used", 8934, "E 74.2: CPU RAM problem.  CPU RAM test failure, replace CPU.");
        // "ErrHC11_BOOTINFO_WATCHDOG_RESET"
        defineError("ErrHC11_BOOTINFO_WATCHDOG_RESET", 33519, "E 75.1: Program structure error, please contact PLANMECA.  CPU error, Watchdog reset.");
        // "ErrHC11_BOOTINFO_WRONG_OPCODE"
        defineError("ErrHC11_BOOTINFO_WRONG_OPCODE", 33520, "E 75.2: Program structure error, please contact PLANMECA.  Illegal OP-code.");
        // "ErrHC11_BOOTINFO_SWI_HAPPENED"
        defineError("ErrHC11_BOOTINFO_SWI_HAPPENED", 33521, "E 75.3: Program structure error, please contact PLANMECA.  Illegal vector.");
        // "ErrHC11_BOOTINFO_SHORT_POWER_FAIL"
        defineError("ErrHC11_BOOTINFO_SHORT_POWER_FAIL", 33524, "E 75.6: Program structure error, please contact PLANMECA.  Mains voltage failure.");
        // "ErrHC11_BOOTINFO_CLOCK_MON_RESET"
        defineError("ErrHC11_BOOTINFO_CLOCK_MON_RESET", 33525, "E 75.7: Program structure error, please contact PLANMECA.  Clock monitor reset.");
        // 33538 = 0x8302 masks to 0x0302 = 770, following the scheme where a whole error number n
        // with no sub-number is stored as n times 10.
        defineError("ErrHC11SCIFAI_notused", 33538, "E 77: Error in communicating with external device reserved for future use.");

        // "ErrMuxWaterPressurized"
        defineError("ErrMuxWaterPressurized", 17174, "E 79: Error in communicating with external serial device.  IMUX water pressure cannot be released during WCS cycle.");

        // 8993 = 0x2321 masks to 801; the four E 80.x calls give 801 to 804.
        defineError("ErrNoHeadrest", 8993, "E 80.1: Headrest error.  Headrest should be installed but is not found.");
        // Key 802 (from 8994) is defined only once, so this text stays in place.
        defineError("ErrHeadrestFound", 8994, "E 80.2: Headrest error.  Headrest should be installed but is not found.");
        // 8995 = 0x2323 masks to 803.
        defineError("ErrHeadrestNearJoyDisabled", 8995, "E 80.3: Headrest error.  Headrest should not be installed but is found.");
        // 8996 = 0x2324 masks to 804.
        defineError("ErrHeadrestFarJoyDisabled", 8996, "E 80.4: Headrest error.  Headrest joystick (dentist side) stuck or cable broken.");
        // "ErrHeadrestFound"
        defineError("ErrHeadrestFound", 9002, "E 81: Headrest error.  Headrest communication error.");
        // "ErrHeadrestCommError"
        defineError("ErrHeadrestCommError", 9003, "E 81.1: Headrest error.  Headrest communication error.");
        // "ErrHeadrestWrongSWError"
        defineError("ErrHeadrestWrongSWError", 9012, "E 82: Headrest error.  Headrest has wrong software version.");
        // "ErrHeadrestWrongSWErrorFb"
        defineError("ErrHeadrestWrongSWErrorFb", 9013, "E 82.1: Headrest error.  MCB Flash has different headrest SW than it is compatible. Change MCB flash chip or upgrade the software.");


        //
        // SERVICE MODES
        //

        defineServiceMode(-1, "-1::Not in service mode##;;");
        // Stored under key 0 as is. HTML trace: "n.0: </B><I>Main control system</I><B><BR>Disable
        // programming and limit micromotor speed<BR></B>Total sum 0 - 31 (default = 0) consists
        // of:<BR>1 = Instrument programming disabled<BR>2 = ..." with each addend on its own line,
        // because the addends are separated by double spaces.
        defineServiceMode(0, "n.0::Main control system##Disable programming and limit micromotor speed;;Total sum 0 - 31 (default = 0) consists of: 1 = Instrument programming disabled  2 = Unit programming disabled  4 = Chair programming disabled  8 = Micro motor power limited to 50%  16 = Bien Air MX preset programming disabled");
        // The details "n.nn.n" have no double space, so the HTML form ends with "<BR></B>n.nn.n"
        // and no further breaks.
        defineServiceMode(1, "n.1::Main control system##Show software version on MCB;;n.nn.n");
        defineServiceMode(2, "n 2::Main control system##Show internal unregulated operating voltage;;33.0VDC (\u00b115%), 28.0 - 38.0 VDC (For more info, see technical manual.)");
        defineServiceMode(3, "n 3::Main control system##Show output current of IPS;;Instr. Power Supply output current. 0.00 (continuously: open circuit between MCB and instrument) - 7.00 A. (For more info, see technical manual.)");
        defineServiceMode(4, "n 4::Main control system##Show output voltage of IPS;;Instr. Power Supply output voltage. 00.0 - 33.0 VDC (For more info, see technical manual.)");
        // Each scaler ID after "0 =" is preceded by a double space and gets its own HTML line, but
        // "6=Newtron  5, 7 = reserved." keeps "6=Newtron" and the location note split where the
        // pairs of spaces fall.
        defineServiceMode(5, "n.5::Main control system##Show scaler electronics ID-code;;0 = no scaler electronics installed  1 = LM/Amdent  2 = EMS  3 = Satelec/ S. Newtron Led  4 = EMS No Pain  6=Newtron  5, 7 = reserved. Location of electronics (long press of S-key): --n- (IMUX) or ---n (MCB)");
        defineServiceMode(6, "n 6::Main control system##Show service door switch signal;;0 = door closed  1 = door open");
        defineServiceMode(7, "n 7::Main control system##Show mains frequency;;nn.n Hz (cycles/second). Stable within \u00b12 digits is ok. (For more info, see technical manual.)");
        defineServiceMode(8, "n 8::Main control system##Show (optional) assistant syringe hose ID;;- = no hose connected  0 = not a syringe  nn = syringe ID code");
        // No double spaces in the details, so the whole range explanation renders as one line
        // after the bold title.
        defineServiceMode(9, "n 9::Main control system##Show (optional) assistant syringe hose sense signal;;0 - 255. 0 means a short circuit, 255 an open circuit, other values a signal. Display should be stable within one digit.");
        defineServiceMode(10, "n 10::Main control system##Show MCB heatsink temperature;;nn \u00b0C (or \u00b0F). Normally under 55 \u00b0C. If over 60 \u00b0C, E15 appears. (For more info, see technical manual.)");
        defineServiceMode(11, "n.11::Main control system##Enable (optional) water heater;;0 = disabled (no heating, default). If enabling fails, check water pressure.  - = enabling in process (10 second delay)  1 = enabled (heating on)");
        // Worked HTML result: "n.12: </B><I>Main control system</I><B><BR>Set main air valve
        // operation<BR></B>0 = always off<BR>1 = always on<BR>A = automatic (default)<BR>When Unit
        // is rebooted, setting always returns to A."
        defineServiceMode(12, "n.12::Main control system##Set main air valve operation;;0 = always off  1 = always on  A = automatic (default)  When Unit is rebooted, setting always returns to A.");
        defineServiceMode(13, "n.13::Main control system##Set main water valve operation;;0 = always off  1 = always on  A = automatic (default)  When Unit is rebooted, setting always returns to A.");
        defineServiceMode(14, "n.14::Main control system##Disable automatic functions in spit position;;0 = no water to glass or bowl  1 = bowl rinse only  2 = fill cup only  3 = cup fill, bowl rinse (default)");
        // Option 1 follows option 0 after a single space, so in HTML they share a line; the double
        // spaces before "2 =" and before the last "(+HE12" give two breaks, the last parenthesis
        // ending up alone on its line.
        defineServiceMode(15, "n.15::Main control system##Disable error messages;;0 = no error messages are displayed (+HE12 at switch on) 1 = error messages will show (default)  2 = error messages relating console arm are not displayed  (+HE12 at switch on)");
        // The triple spaces in "S   U.   S" each become "<BR> ", giving "S<BR> U.<BR> S ( press
        // A-key)"; the double spaces after "preset," and "preset." add two more breaks.
        defineServiceMode(16, "n.16::Main control system##Enable factory preset mode;;Enter Set-mode. The display now shows S   U.   S ( press A-key) = perform service mode preset,  U (press B-key) = perform user mode preset.  A very long press = perform factory defaults preset. Turn off unit when prompted (and turn on again).");
        defineServiceMode(17, "n.17::Main control system##Select display units for pressures and temperature;;1 = bar (n.nn) and Celsius (default)  2 = kPa (nnn) and Celsius  3 = PSI (nn.n) and Fahrenheit  4 = PSI (nn.n) and Celsius");
        defineServiceMode(18, "n.18::Main control system##Factory test;;For factory use");
        defineServiceMode(19, "n 19::Instrument MUX##Show software version of IMUX CPU;;n.nn");
        // No double spaces; the bar explanation stays on one HTML line.
        defineServiceMode(20, "n 20::Instrument MUX##Show instrument holder and AUX-input signals;;Long bar = instrument active (on), short bar = in holder (off). Leftmost bar indicates signal at the AUX input terminal on the IMUX PCB.");
        defineServiceMode(21, "n.21::Instrument MUX##Show active instrument hose ID-code;;---- = no active instrument selected  nn = ID code (1-26, identical with last digit on quick connector label)  0 = no hose connected.");
        // Only the mode number 22 is the key; the "n 22" label at the front is stored as text and
        // becomes the part before ": </B>" in HTML.
        defineServiceMode(22, "n 22::Instrument MUX##Show active instrument hose identification signal;;Range 0 - 510. Signal is between 223-228, when no instrument selected (if outside this range, error on IMUX PCB).");
        defineServiceMode(23, "n 23::Instrument MUX##Show active instrument switch/sensor signal;;0 - 255. ---- if no instrument selected.");
        defineServiceMode(24, "n 24::Instrument MUX##Show console syringe location hose ID-code;;0 = no hose, nn = ID code");
        defineServiceMode(25, "n 25::Instrument MUX##Show console syringe location hose identification signal;;0 - 255.  0 means a short circuit, 255 an open circuit, other values a signal. Display should be stable within one digit.");
        defineServiceMode(26, "n 26::Instrument MUX##Show console syringe switch signal;;0 - 255. (At the moment no syringe uses this signal, always 255.)");
        defineServiceMode(27, "n 27::Instrument MUX##Show IMUX on/off valve signals;;long bar =valve on and well connected, short bar =off or connection open circuited (syringe vice versa). Leftmost bar indicates steripump/extra water. Set mode and more info: please refer to technical manual.");
        defineServiceMode(28, "n 28::Instrument MUX##Show IMUX other output signals;;Function similar with SM27. Mainly intended for factory use.");
        defineServiceMode(29, "n 29::Instrument MUX##Show air / water pressure difference;;(\u00b1) n.nn bar; nnn kPa; nn.n PSI. Pressure difference between air and water should be greater than 1 bar (100 kPa).");
        defineServiceMode(30, "n 30::Instrument MUX##Show active instrument drive/cooling air pressure;;n.nn bar; nnn kPa; nn.n PSI (Pressure unit setting in SM17.) (For more info, see technical manual.)");
        defineServiceMode(31, "n.31::Instrument MUX##Select the service mode navigation type;;0 = normal, 2 = accelerated (default) (1, 3: for factory use)");
        defineServiceMode(32, "n 32::Instrument MUX##Show active instrument spray air pressure;;n.nn bar; nnn kPa; nn.n PSI, pressure unit selection in SM17. Signal from spray/chip blow air line pressure sensor. (For more info, see technical manual.)");
        defineServiceMode(33, "n.33::Instrument MUX##Factory test;;For factory use");
        defineServiceMode(34, "n 34::Instrument MUX##Show active instrument spray water pressure;;n.nn bar; nnn kPa; nn.n PSI, pressure unit selection in SM17. (For more info, see technical manual.)");
        defineServiceMode(35, "n.35::Instrument MUX##Factory test;;For factory use");
        defineServiceMode(36, "n.36::Instrument MUX##Set mode of IMUX membrane operation;;0 = off when unit is idle (For more info, see technical manual.)  1 = continuously on when unit is idle (default)");
        defineServiceMode(37, "n.37::Instrument MUX##Disable turbine contamination prevention system;;0 = disabled (For more info, see technical manual.)  1 = enabled (factory default and recommended!)");
        // The "A (press A-key)" and "H (press B-key)" options are split by a double space, but the
        // pressure formats after "(2.5-2.8 bar)" follow single spaces and stay on the H line.
        defineServiceMode(38, "n 38::Instrument MUX##Show internal water or air pressure;;A (press A-key) = show internal air pressure ( should be 5,5 bar)  H (press B-key) = show internal water pressure (2.5-2.8 bar) X n.nn bar; X nnn kPa; X nn.n PSI. (For more info, see technical manual.)");
        // The double space after "(nominal voltage)," breaks the sentence mid-way in HTML, so
        // "negative values decrease" starts a new line.
        defineServiceMode(39, "n.39::Instrument##Set maximum fibre optic and Intracam bulb voltage for selected hose type;;---- = no valid hose selected  0 = factory default (nominal voltage),  negative values decrease, positive values increase max. voltage. Please refer to technical manual before adjusting this value.");
        defineServiceMode(40, "n.40::Instrument##Fine-adjust bulb voltage for selected polymerization light;;---- = no valid light selected  0 = factory default, negative values decrease, positive values increase max. voltage. Please refer to technical manual before adjusting this value.");
        defineServiceMode(41, "n.41::Instrument##Set fibre optic light turn-off delay for all instruments;;5 - 240 s.  default = 30 s.");
        defineServiceMode(42, "n.42::Instrument##Fine-adjust cooling air pressure for selected hose type;;---- = no valid hose selected  0 = factory default, negative values decrease, positive values increase cooling air pressure. Please refer to technical manual before adjusting this value.");
        defineServiceMode(43, "n.43::Instrument##Set mode of foot controlled chip-blow;;0 = as auto-chip is programmed  1 = always dry (default)  2 = no chip blow");
        defineServiceMode(44, "n.44::Instrument##Fine-adjust drive air pressure for selected hose type;;---- = no valid hose selected  0 = default, negative values decrease, positive values increase driving air pressure.");
        defineServiceMode(45, "n.45::Control panel##Show control panel type/AUX input for branch 1;;- = no panel found  0 = assistant's plus panel  1 = dentist's panel  2 = assistant's panel  3 = dentist's plus panel or touch");
        defineServiceMode(46, "n.46::Control panel##Show control panel type/AUX input for branch 2;;- = no panel found  0 = assistant's plus panel  1 = dentist's panel  2 = assistant's panel  3 = dentist's plus panel or touch");
        // The sentence "Not applicable for touch panel." lies between "##" and ";;", so in HTML it
        // becomes part of the bold title line, not of the details.
        defineServiceMode(47, "n 47::Control panel##Show control panel button code for branch 1 Not applicable for touch panel.;;n.- = row, -.n = column (for Standard and Plus Panel)");
        defineServiceMode(48, "n 48::Control panel##Show control panel button code for branch 2 Not applicable for touch panel.;;n.- = row, -.n = column (for Standard and Plus Panel)");
        defineServiceMode(49, "n.49::Control panel##Display test for old control panel (CP2) Not applicable for touch panel.;;All LEDs turn on. For CP2 display test and SW version info.");
        defineServiceMode(50, "n 50::Suction holder##Show suction holder type and status for branch 1;;n=sensor PCB type, long bar = active, short bar = in holder. From right: three hose sensors, opt. Aux, info of sensor PCB - MCB communication: 0  means no suction holder/no communication. (For more info, see technical manual.)");
        defineServiceMode(51, "n 51::Suction holder##Show suction holder type and status for branch 2;;n=sensor PCB type, long bar = active, short bar = in holder. From right: three hose sensors, opt. Aux, info of sensor PCB - MCB communication: 0  means no suction holder/no communication. (For more info, see technical manual.)");
        defineServiceMode(52, "n 52::Suction holder##Show left (high volume) suction sensor signal for branch 1;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(53, "n 53::Suction holder##Show middle (saliva) suction sensor signal for branch 1;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(54, "n 54::Suction holder##Show right (ejector) suction sensor signal for branch 1;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(55, "n 55::Suction holder##Show AUX input signal for branch 1;;0 - 255. Reserved for future use, shows always 255.");
        defineServiceMode(56, "n 56::Suction holder##Show left (high volume) suction sensor signal for branch 2;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(57, "n 57::Suction holder##Show middle (saliva) suction sensor signal for branch 2;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(58, "n 58::Suction holder##Show right (ejector) suction sensor signal for branch 2;;0 - 255. Hose in holder 120 - 255. No hose in holder 80 - 200.");
        defineServiceMode(59, "n.59::Suction holder##Show AUX input signal for branch 2;;0 - 255. Reserved for factory use only.");
        defineServiceMode(60, "n 60::Foot control##Show software version in Foot Control CPU;;n.nn");
        defineServiceMode(61, "n 61::Foot control##Show foot control switch signals;;Left to right: Jumper A, Jumper B, AUX input, Chair knob A, B, C, D  (For more info, see technical manual.)");
        // Stored under 62; the whole details text has single spaces only and renders as one line
        // starting with the plus-minus character.
        defineServiceMode(62, "n 62::Foot control##Show pedal horizontal position coordinate;;\u00b1255 (horizontal centre = 0) (if readings and/or function different, perform FC calibration, please refer to technical manual)");
        defineServiceMode(63, "n 63::Foot control##Show pedal vertical position coordinate;;\u00b1100 (vertical midway = 0) (if readings and/or function different, perform FC calibration, please refer to technical manual)");
        // The double space after "PCB!!!" gives one break; the distance values before it stay on
        // the first details line.
        defineServiceMode(64, "n 64::Foot control##Show left side sensor signal (unprocessed);;Pedal rest position: left side sensor PCB - sensor plate distance value is 3000 (far)-7000 (near). Plate must not come in contact with PCB!!!  (For more info, see technical manual.)");
        defineServiceMode(65, "n 65::Foot control##Show right side sensor signal (unprocessed);;Pedal rest position: right side sensor PCB - sensor plate distance value is 3000 (far)-7000 (near). Plate must not come in contact with PCB!!!  (For more info, see technical manual.)");
        defineServiceMode(66, "n.66::Foot control##Select foot control pedal operation mode;;0 = normal (default)  1 = instrument control with vertical movement, spray toggle to left, chip blow toggle to right  2 = reverse micromotor rotation with foot control: left for clockwise, right for reverse 3 = reverse micromotor rotation with foot control: right for clockwise, left for reverse 4 = Plus package power limitation selection with FC . (For more info refer to technical manual.)");
        defineServiceMode(67, "n.67::Foot control##Disable foot control pedal extra functions;;0 = no extra functions (Only control of instruments). For more infro refer to manual.  1 = normal (all features) (default)");
        defineServiceMode(68, "n.68::Foot control##Disable automatic chair positions (A, B, C, D) from foot control;;0 = manual control on, automatic positions off  1 = normal (all features) (default)  2 = all chair controls off in FC");
        // The spacing is irregular: "toggle  with foot control enabled 2 = momentary" becomes
        // "toggle<BR>with foot control enabled 2 = momentary", so in HTML a break falls inside the
        // description of option 1 and option 2 continues on the same line.
        defineServiceMode(69, "n.69::Foot control##Momentary spray mode / spray with foot control mode;;NOTE: The momentary spray is activated when the pedal is pressed down while driving the instrument. NOTE: For scalers the momentary spray is always with water regardless of this service mode setting.  0 = momentary spray enabled, momentary spray water off, instrument spray setting toggle with foot control enabled  1 = momentary spray enabled, momentary spray water on, instrument spray setting toggle  with foot control enabled 2 = momentary spray enabled, momentary spray water off, instrument spray setting toggle with foot control disabled  3 = momentary spray enabled, momentary spray water on, instrument spray setting toggle with foot control disabled  4 = momentary spray disabled, instrument spray setting toggle with foot control enabled (default)  5 = factory use  6 = momentary spray disabled, instrument spray setting toggle with foot control disabled  7 = factory use");
        defineServiceMode(70, "n 70::Operating light##Show OP-light button signal;;0 = button released  1 = button pressed");
        defineServiceMode(71, "n.71::Operating light##Set OP-light maximum voltage;;nn.n VAC (default 18.5 VAC for Delight). Please refer to technical manual before adjusting value.");
        defineServiceMode(72, "n.72::Operating light##Disable OP-light automatic turn off/on with chair;;0 = completely independent  1 = synchronized with chair (default)");
        defineServiceMode(73, "n.73::Operating light##Disable OP-light automatic dimming with instrument console curing lights (not curing light in suction holder);;0 = completely independent  1 = automatic dimming, light returns to initial brightness when the polymerization cycle is stopped (default)  2 = automatic dimming, light returns to initial brightness when an another instrument is selected or operating light key is used.");
        defineServiceMode(74, "n.74::Operating light##Disable OP-light dimming function from its button;;0 = dimming function disabled from OP-light push-button  1 = dimming function enabled (default)  2 = dimming function disabled from control panel button  3 = dimming function disabled");
        defineServiceMode(75, "n 75::Patient chair##Show safety switch signal;;0 = normal  1 = emergency stop plate or back rest safety switch activated");
        defineServiceMode(76, "n.76::Patient chair##Show lift mechanism position sensor signal;;0-255. Allowed range by control system: 25-240. Driving up the mechanism increases reading, down decreases. Reading stable within \u00b11 digit when not driving chair. (For more info, please refer to technical mechanism.)");
        defineServiceMode(77, "n.77::Patient chair##Show backrest mechanism position sensor signal;;0-255. Allowed range by control system: 1-240. Driving up back rest increases reading, down decreases. Reading stable within \u00b11 digit when not driving chair. (For more info, please refer to technical mechanism.)");
        defineServiceMode(78, "n.78::Patient chair##Select spit position function mode;;0 = previous position remains in memory when you drive from the spit position to an automatic position (S key indicator light ON) (default)  1 = previous position is cleared from the memory when you drive from the spit position to an automatic position (S key indicator light OFF)");
        defineServiceMode(79, "n.79::Patient chair##Lift mechanism position sensor calibration mode;;L -_ turn axle counterclockwise  L -- ok  L -\u00af turn axle clockwise");
        defineServiceMode(80, "n.80::Patient chair##Backrest mechanism position sensor calibration mode;;b -_ turn axle counterclockwise  b -- ok  b -\u00af turn axle clockwise");
        defineServiceMode(81, "n 81::Separator and suction system##Show type of installed suction system;;0 = Wet suction system or no separator system  1 = Microvac II (Planmeca) or D\u00fcrr CS1  2 = D\u00fcrr CAS1 or Combi  3 = Metasys  4 = D\u00fcrr VSA  5 =  Planmeca VSA,  6 & 7 = reserved");
        // Details become "3 - 600 seconds<BR>Cont = Continuously on<BR>Default: 3".
        defineServiceMode(82, "n.82::Separator and suction system##Set suction motor turn-off delay;;3 - 600 seconds  Cont = Continuously on  Default: 3");
        // The double space sits before the parenthesis of option 0, so "(used also with
        // independent suction system) 1 = one suction hose only" forms one HTML line; options 2
        // and 3 get their own lines.
        defineServiceMode(83, "n.83::Separator and suction system##Set number of suction hoses / disable suction system;;0 = no suction system in unit  (used also with independent suction system) 1 = one suction hose only  2 = two hoses (default)  3 = three hoses (maximum, with extra T-branch adapter)");
        defineServiceMode(84, "n.84::Separator and suction system##Set type of extra assistant instrument;;0 = no extra assistant instrument  1 = assistant's syringe  2 = water operated saliva ejector  3 = assistant's syringe and water operated saliva ejector  4 = PM Starlight LED polymerisation light  5 = assistant's syringe and PM Starlight  6 = water operated saliva ejector and PM Starlight  7 = assistant's syringe, water operated saliva ejector and PM Starlight");
        // The segment list is separated by commas and single spaces, so all eight segments render
        // on one line.
        defineServiceMode(85, "n 85::Direct I/O##Show IC36 output signals;;1st vertical segment (counting from right): WMS use, see service mode 126, 2nd: Not in use, 3rd: Saliva suction selective valve, 4th: High power suction selective valve, 5th: Intracam activated, 6th: Microvac pulse valve, 7th: Main water valve, 8th: Glass fill valve");
        defineServiceMode(86, "n 86::Direct I/O##Show IC37 output signals;;1st vertical segment (counting from right): Assistant syringe water valve, 2nd: Assistant syringe heater, 3rd: Metasys/D\u00fcrr error acknowledge signal or D\u00fcrr VSA rinse valve, 4th: Metasys/Microvac/D\u00fcrr start signal or D\u00fcrr VSA/Wet suction valve, 5th: Water flush to suction system, 6th: Ejector control, 7th: Bowl rinse control, 8th: Main air valve");
        // The details start with a space after ";;", so the HTML reads "<BR></B> 1st vertical
        // segment", keeping that leading space.
        defineServiceMode(87, "n 87::Direct I/O##Show IC29 driver signals;; 1st vertical segment (counting from right): Power source control, 2nd: Beeper control, 3rd: Boiler control, 4th: Assistant call / door open / Intracam control relay, 5th: Suction motor relay, 6th: Backrest movement reversion relay, 7th: Lift motor movement reversion relay, 8th: Instrument reverse rotation");
        defineServiceMode(88, "n 88::Direct I/O##Show IC31 driver signals;;1st vertical segment (counting from right): Scaler electronics activated, 2nd: Status LED / Run LED control, 3rd: Factory use, 4th: Factory use, 5th: Not in use, 6th: Not in use, 7th: Not in use, 8th: Not in use");
        defineServiceMode(89, "n 89::Direct I/O##Show IC14 input signals;;1st vertical segment (counting from right): Microvac overfill error, 2nd: Metasys/D\u00fcrr functional, 3rd: Metasys/D\u00fcrr separator alarm or D\u00fcrr VSA float reed relay signal, 4th: Factory use, 5th: Operation light switch, 6th: Cuspidor door switch, 7th: Metasys separator beeper, 8th: Factory use");
        defineServiceMode(90, "n 90::Direct I/O##Show IC16 input signals;;1st vertical segment (counting from right): Scaler electronics selection 1, 2nd: Scaler electronics selection 2, 3rd: Scaler electronics selection 3, 4th: Separator selection 1, 5th: Separator selection 2, 6th: Separator selection 3, 7th: WCS container recognition, 8th: Patient glass fill button");
        defineServiceMode(91, "n 91::Direct I/O##Show port A outputs (IC4);;1st vertical segment (counting from right): Not in use, 2nd: Not in use, 3rd: Backrest motor control, 4th: Lift motor control, 5th: Chair control");
        defineServiceMode(92, "n 92::Direct I/O##Show port A inputs (IC4);;1st vertical segment (counting from right): Factory use, 2nd: Emergency switch, 3rd: Factory use");
        // Two double spaces: one after "sec.)," and one inside "The use of  water", so HTML breaks
        // both after the range and in the middle of the final sentence.
        defineServiceMode(93, "n.93::Other##Adjustment of the duration of the spray water impulse;;Adjustment range is 0 - 20 (corresponds to 0.00 - 1.20 sec.),  default is 1 (corresponds to 60 ms). The use of  water impulse is explained in SM 95.");
        defineServiceMode(94, "n.94::Other##Set syringe fibre optic light voltage;;0 - 4 V, default = 3.7 V");
        defineServiceMode(95, "n.95::Other##Set spray water impulse pressure;;0 - 30 (compare to spray water settings where 0 = SH.00 and 30 =SH.30), default = 15. For more info, please refer to technical manual.");
        defineServiceMode(96, "n.96::Other##RPM display / Enable low speed function for brush micromotors (Optional Plus package);;0 = RPM disabled / low speed function disabled  1 = RPM disabled / low speed function enabled  2 = RPM enabled / low speed function disabled  3 = RPM enabled / low speed function enabled");
        defineServiceMode(97, "n.97::Other##Set suction system cleaning time;;0 sec. - 20 min in 5s time steps, default = 2 min.");
        defineServiceMode(98, "n.98::Other##Select how to freeze Intracam image from foot control;;0 = horisontal pedal movement has no effect  1 = pedal movement activates door open/nurse call relay (video printer freeze)  2 = pedal movement activates serial communication w. Dimaxis (default) (pedal to the left = toggle freeze/unfreeze image, pedal to the right = save image)  3 = pedal movement activates relay and serial communication (1 + 2).  4 - 7 are the same as 0 - 3 but the pedal operation is vertical.");
        defineServiceMode(99, "n.99::Other##Instrument hose flushing operation: disable HE 99 message;;0 = HE 99 is not displayed (default)  1 = HE 99 will show, but does not affect the unit functions  2 = HE 99 will show and the long flushing must be performed.");
        // All eleven choices, 0 to 9 and "----", are separated by double spaces, so each appears
        // on its own HTML line under the title.
        defineServiceMode(100, "n.100::Other##Select dental unit type;;0 = Prostyle Compact unit without chair  1 = Prostyle Compact unit  2 = Prostyle Compact WE's unit  3 = reserved for future use  4 = Planmeca Compact e  5 = Planmeca Compact i without chair  6 = Planmeca Compact i  7 = Planmeca Compact e with swivel position recognition  8 = Planmeca Compact i unit without chair, connected to Planmeca Chair  9 = Planmeca Simulation Unit  ---- = unit type not selected");
        defineServiceMode(101, "n.101::Other##Interrupt waterline cleaning operation;;0 = normal operation (default)  1-6 = waterline cleaning operation on.  For more info, please refer to technical manual.");
        defineServiceMode(102, "n.102::Other##Disable dry spray mode;;0 = dry spray mode enabled (default)  1 = dry spray mode disabled (Plus package signal tones)  2 = dry spray mode disabled (Normal signal tones)");
        // The three spaces after "never" give "never<BR> Third digit", and every digit value that
        // follows a double space gets its own line, making this the longest HTML entry.
        defineServiceMode(103, "n 103::Other##Show the dental unit type;;First digit shows type of Main PCB:  2 = Planmeca Compact i  Second digit shows IMUX version:  0 = no IMUX  1 = IMUX PCB version E or older  2 = IMUX PCB version F - G (1.08.x)  3 = IMUX PCB version F - G (1.09.x or 1.10.x)  4 = IMUX PCB version H or never   Third digit shows deltal unit type:  0 = Prostyle Compact  1 = Planmeca Compact e  2 = Planmeca Compact i  Fourth digit shows patient chair type:  0 = no patient chair  1 = Prostyle Compact chair without legrest or legrest up  2 = Prostyle chair with legrest down  3 = WE's lifter  4 = Planmeca Compact e chair  5 = Planmeca Compact i chair with fixed legrest or automatic legrest up  6 = Planmeca Compact i chair with 510 automatic legrest in automatic state  7 = Planmeca Compact i chair with 460 automatic legrest in automatic state  8 = Planmeca Comapact e with swivel position recognition and fixed legrest  9 = Planmeca Comapact e with swivel position recognition and automatic legrest  A = Planmeca Compact e swivelled to 90\u00b0 with automatic legrest");
        defineServiceMode(104, "n.104::Other##Instrument multiplexer additional water valve control;;0 = disabled   1 = reserved for factory use  2 = enabled (default)  A = automatic (0-2 are for IMUX PCB version G, A is for version H)");
        defineServiceMode(105, "n.105::Other##Enable/disable instrument places;;A long bar is displayed for a enabled instrument place.  A short bar is displayed for a disabled instrument place.  All instrument places are enabled by default.");
        defineServiceMode(106, "n.106::Other##Set mode of Planmeca Lumion polymerisation light;;0 = independent mode  1 = unit controlled mode (default)");
        defineServiceMode(107, "n.107::Other##Triggering level of Er45 adjustment;;1 - 17. 17 corresponds to 1,7 bar spray water pressure (17 = default). Needed for dealing with Er45 (low external water pressure).");
        // Only "0 - 15." is followed by a double space, so HTML has two details lines, the second
        // holding the whole step list from "Every step" to "975 ms".
        defineServiceMode(108, "n.108::Other##Stopping delay for instrument spray air;;0 - 15.  Every step equals to 65 ms more delay. 0 = no delay, 1= 65 ms, 2 = 130 ms, 3 = 195 ms, 4 = 260 ms (default) - 15 = 975 ms");
        // The space inside the call's parentheses has no effect; the key is 109. Each value 0, 3,
        // 28, 31 and 44 follows a double space and starts its own HTML line.
        defineServiceMode( 109, "n.109::Other##Unit type setting to enable or disable the IMUX and the door features;;0 = Compact i (nor)  3 = Compact e (Co.E) Door switch ignored  28 = Cart (CArt) No error messages but text (CArt) displayed if IMUX disconnected.  31 = Independent Cart (In.CA) Door switch ignored and no error messages but text (CArt) displayed if IMUX disconnected.  44 = no Instrument Console (noI.C)");

        // Mode numbers resume at 110 after 109 and run to 140 in this group; the group name
        // becomes the italic part of each entry.
        defineServiceMode(110, "n 110::New main control board##Show IC39 outputs;;1st vertical segment (counting from right): WMS use, 2nd: WMS use, 3rd-8th: Factory use");
        defineServiceMode(111, "n 111::New main control board##Show inputs IN3 (IC39);;1st vertical segment (counting from right): WMS use, see service mode 126, 2nd: WMS use, see service mode 126, 3rd: WMS use, see service mode 125, 4th: Bowl above patient chair, 5th: Glass recognition, 6th: WMS use, see service mode 125, 7th: Chair type input 0, 8th: Chair type input 1");
        defineServiceMode(112, "n 112::New main control board##Show inputs IN4;;For factory use");
        defineServiceMode(113, "n 113::New main control board##Show side delivery arm emergency switches signals;;- = no side delivery arm DxUy  x = downwards switch  y = upwards switch  0 = switch not activated  1 = switch activated");
        defineServiceMode(114, "n 114::New main control board##Show bowl position;;0 = bowl not in rest position  1 = bowl in rest position");
        defineServiceMode(115, "n 115::New main control board##Show glass identification signal;;0 = glass is not in holder  1 = glass is in holder");
        // Three options split by double spaces give three HTML lines.
        defineServiceMode( 116, "n.116::New main control board##Select cup filling mode;;0 = glass sensor not used  1 = glass sensor activated (default)  2 = automatic glass filling when glass in holder");
        defineServiceMode( 117, "n 117::New main control board##Show active time of drive air pulse width modulation;;For factory use");
        defineServiceMode( 118, "n 118::New main control board##Show active time of spray water pulse width modulation;;For factory use");
        defineServiceMode( 119, "n 119::New main control board##Show active time of spray air pulse width modulation;;For factory use");
        defineServiceMode( 120, "n 120::New main control board##Show active instrument power consumption;;nn W. Error in reading \u00b115%.");
        defineServiceMode( 121, "n.121::New main control board##Select the length of the automatic legrest;;0 = 510 mm (default)  1 = 460 mm 2 = 390 mm");
        defineServiceMode( 122, "n.122::New main control board##Armrest selection;;0 = armrests deselected  1 = armrests selected (default)");
        defineServiceMode( 123, "n.123::New main control board##Factory test;;For factory use, do not use");
        defineServiceMode( 124, "n.124::New main control board##Set the type of Planmeca Compact i;;0 = Normal Planmeca Compact i (default), 1 = G Compact i");
        // The three spaces after "siphon." produce "<BR> Second digit", and the double space after
        // "(full)." separates the last note; the commas between values stay inline.
        defineServiceMode( 125, "n 125::Water Management System##Show Water management system status;;First digit shows the container status: 0 = Status unknown, 1 = Pressurized, water level stable or lowering, 2 = Pressurized, container fills up slowly, water level stable or lowering, 3 = No pressure, container fills up quickly, 4 = Unknown pressure status, water level stable or lowering, 5 = No pressure, siphon.   Second digit shows the WMS status:, 0 = Status unknown, 1 = Domestic water mode, 2 = Clean water mode, 3 = Cuspidor door open, 4 = Cuspidor door just closed.  Third digit shows the water level in the container: 0 = Unknown, 1 = Below lower limit (empty), 2 = Between lower and upper limit (normal), 3 = Over upper limit (full).  Only a line in the display: the WMS is not identified.");
        defineServiceMode( 126, "n 126::Water Management System##Show Water management system inputs and outputs;;1st vertical segment (counting from right): Input, Clean water valve, 2nd: Input, Container and pump ON switch, 3rd: Input, Clean water mode switch, 4th: Not in use., 5th: Output, Clean water disable valve drive, 6th: Output, Container valve drive, 7th: Output, Pump drive, 8th: Output, Pump drive enabled");
        // The flow instructions use single spaces throughout except after the first sentence, so
        // most of the text renders as one long HTML line.
        defineServiceMode( 127, "n.127::Water Management System##Water management system water flow adjustment;;Check the water flow and adjust the flow by turning the adjustment knob located on the magnetic valve/pressure regulator assembly. The water flow can be stopped by pressing the A-key. Press the B-key briefly and let the water run for one minute. Pour the water into a glass measure. The water flow must be: Metasys typ1 and Compact, Microvac, no suction: 330 - 400 ml / min. D\u00fcrr and D\u00fcrr VSA systems: 400 - 500 ml /min.");
        defineServiceMode( 128, "n.128::Water Management System##Fake pressure sensor readings;;0 = normal  1 = fake pressure readings");
        // No double spaces in the details; the range note and the default rule render on one line.
        defineServiceMode( 129, "n.129::New main control board##Adjustment of the upper limit of pre-programmed chair positions;;Adj. range 191-212. Lift motor pot.meter signal range is 0-255. In manual op. max value is 240. The current value from lift motor pot.meter in SM 76. Default depends on chair type, SM 103, digit 4.");
        defineServiceMode( 130, "n.130::New main control board##Disable WCS;;0 = WCS in use (default)  1 = Starting of WCS disabled, safety features still active  2 = WCS totally disabled");
        defineServiceMode( 131, "n.131::New main control board##WCS: adjustment of the syring cleaning solution filling time;;30 - 180 seconds, (default = 40)");
        defineServiceMode( 132, "n.132::New main control board##Disable beeper sounds;;0 = beeper on (default)  1 = beeper disabled");
        // Options 0, 1 and 2 are split by double spaces, but "(shows E 58) 3 = Single" follows a
        // single space, so options 2 and 3 share an HTML line.
        defineServiceMode( 133, "n.133::New main control board##Operating light mode;;0 = not installed (even buttons do not work)  1 = installed (no errors from bulb burned out)  2 = installed with errors from bulb burned out (shows E 58) 3 = Single LED Operation Light(default)");
        defineServiceMode( 134, "n.134::New main control board##Motorized headrest;;0 = not installed (will show error E80.2 if it is installed)  1 = installed (will show E80.1 if it is not installed)  2 = automatic recognition of headrest (default)");
        // Options 0 to 4 each follow a double space, but "Default is 3." follows a single space
        // and ends up on the line of option 4.
        defineServiceMode( 135, "n.135::New main control board##WMS operation;;0 = disabled totally (no operation, no error messages)  1 = not installed (will show error E63.1 if it is installed)  2 = installed (will show error E63.2 if it is not installed, main water for pump / cupfill / HiVolume and Saliva suction)  3 = automatic WMS recognition(main water for pump / cupfill / HiVolume suction).  4 = automatic WMS recognition(main water for pump/ cupfill / HiVolume and Saliva suction). Default is 3.");
        defineServiceMode( 136, "n.136::New main control board##Disable motorised headrest automatic positions;;0 = enabled (default)  1 = disabled");
        defineServiceMode( 137, "n.137::New main control board##Bowl rotation safety features OR OP delivery arm safety switch operation for units without a bowl;;This service mode applies to Unit types other than 5,6 or 8, without a bowl. In this mode the OP delivery arm safety operation (when chair is driven upwards) is defined.  0 = OP delivery arm safety switch is installed, 1 = OP delivery arm safety switch is not installed (default)");
        defineServiceMode(138, "n.138::New main control board##Simulation system type;;0 = IDSS - Interactive Digital Simulation System  1 = ASW-1 - Advanced Simulation Workplace Single (Main Valves are in normal use)  2 = ASW-N - Advanced Simulation Workplace (Main Valves are not in use)");
        defineServiceMode(139, "n.139::New main control board##Duration of long instrument hose flushing;;2 - 9 minutes  2 = default");
        defineServiceMode(140, "n.140::New main control board##Suction valve closing time adjustment;;0 - 3 seconds  0 = default");
        // Keys jump from 140 to 148; 141 to 144 and 146 are defined further down, while no call
        // stores 145 or 147, so those lookups return null.
        defineServiceMode(148, "n.148::Foot control##Touch panel error message details;;0 = Hide error message details 1 = Show error messages with detailled information");
        // Every option from 0 to 11 follows a double space and gets its own HTML line; the first
        // sentence before them stays as one line.
        defineServiceMode(149, "n.149::Foot control##Foot control left-side knob down functionality;;This service mode defines which instrument function is trigged by pushing foot control left-side knob downward. The value can be programmed for instrument hoses 1-4(not for the syringe)  0 = No function  1 = Toggle the instrument spray  2 = Automatic chip blow on/off  3 = Fibre optic light on/off  4 = Power limit on/off  5 = Change the scaler's operation/working mode  6 = Quick start on/off  7 = Reverse rotation on/off  8 = Torque limit on/off for Bien-Air MX micromotor  9 = Toggle the drive mode (normal > autoreverse > auto forward= for Bien-Air MX micromotor  10 = Start short cleaning cycle for polisher  11 = Start long cleaning cycle for polisher");
        defineServiceMode(150, "n.150::Suction Tube Cleaning System##STCS fed time calibration;;25 - 255 seconds. Enter set mode. Open STCS box cover and insert suction tubes. Press green Start button in STCS box. After the suction tubes are filled and water has almost reached the STCS overfill outlet, press STCS start button to stop the feed. (Suction starts.) If 255s has been reached the water flow to the suction tubes is too small. Water flow should be adjusted using the water knob. The calibration should be done again after water flow adjustment. After this automatic calibration the fill time can be fine tuned manually by pressing A and B keys. After calibration run STCS cleaning sequence to make sure the calibration was successful. During the filling cycle make sure the water level fills all the suction tubes and the water doesn't flow over. NOTE The system cannot be calibrated when STCS cleaning process is going on.");
        defineServiceMode(151, "n.151::Suction Tube Cleaning System##STCS testing;;For factory use");
        // Only one double space exists, after "(not a continuous feed).", so the HTML copy has two
        // long details lines.
        defineServiceMode(152, "n.152::Suction Tube Cleaning System##STCS Orotol feed bleeding and Orotol calibration;;Orotol Bleeding to remove air from Orotol-line: Enter the Set -mode by pressing S-key. Select Cont -mode (Continuous Orotol Feed) using A and B keys. Press start button on the STCS Box. Let Orotol bleed until the flow is regular enough. The feed continues until Cancel -button is pressed. Orotol Feed Calibration: For 2 suction tubes the sufficient amount of Orotol is a full calibration cup and for 1 suction tube about half a calibration cup. The feed stops when the feed time, set in SM 150, is elapsed. If the amount of Orotol dispensed in this time is incorrect, adjust orotol knob to compensate, when feed is going on. In Set-mode select Calibration Mode by using A- and B keys. (The Calibration mode is the one with numbers in the display). Insert calibration cup below the STCS orotol feeding mouth piece. Press STCS Start-button. Orotol feeding starts (not a continuous feed).  Number of suction tubes is shown on the display (X -- Y). X = Feeded tubes Y = All tubes.  Press STCS cancel -button to cancel the feed.");
        defineServiceMode(153, "n.153::Instrument MUX##Instrument deselection time;;0.4s - 4s,  0.4s = default");
        defineServiceMode(154, "n.154::Instrument##PM Minetto power/RPM range;;0 = Minetto RPM range is 4000-40000 / P10-P100(default), 1 = Minetto RPM range is 2000-40000 / P5-P100");
        // Keys jump from 154 to 200; the Hashtable needs no contiguous numbers.
        defineServiceMode(200, "n 200::3-series##Boot information bits;;For factory use");
        defineServiceMode(201, "n 201::3-series##Boot software checksum;;For factory use");
        defineServiceMode(202, "n 202::3-series##Main software checksum;;For factory use");
        defineServiceMode(203, "n.203::3-series##Processor watchdog test. Restarts the dental unit with error E 75.1.;;See technical manual");
        defineServiceMode(204, "n.204::3-series##Processor reset test. Restarts the dental unit without errors.;;See technical manual");
        defineServiceMode(205, "n.205::3-series##Lifter height calibration in millimetres (mm);;Measure from floor to the center of the backrest joint and set that value to this service mode.");
        defineServiceMode(206, "n.206::3-series##Backrest angle calibration in degrees (deg);;Measure angle (or drive to 0 with spirit level) and set that angle here.");
        defineServiceMode(207, "n 207::3-series##Headrest length in millimetres (mm) in relation to calibration point and virtual origo point;;See technical manual");
        defineServiceMode(208, "n 208::3-series##Headrest height in millimetres (mm) in relation to backrest zero-level and virtual origo point;;See technical manual");
        defineServiceMode(209, "n 209::3-series##Headrest angle in degrees (deg) in relation to backrest angle and virtual origo point;;See technical manual");
        defineServiceMode(210, "n.210::3-series GARREREX##Enable GARREREX communication;;0 = classic IntraCam communication (Dimaxis) and/or Planmeca Chair control communication (default)  1 = fast bi-directional GARREREX  communication");
        // Details become one HTML line per addend, from "Value is a sum of numbers below:" through
        // "[default = 8]", because each addend follows a double space.
        defineServiceMode(211, "n.211::3-series GARREREX##GARREREX remote operation locked features;;Value is a sum of numbers below:  1 = lock going to service modes  2 = lock programming  4 = lock whole keypad usage  8 = lock all chair drive  16 = GARREREX is in read-only mode  [default = 8]");
        // "[default = 0]   NOTE:  Be very careful" becomes "[default = 0]<BR> NOTE:<BR>Be very
        // careful", since the three spaces leave one behind and the following pair becomes another
        // break.
        defineServiceMode(212, "n.212::3-series GARREREX##Dental unit locally locked features when unit is started up;;Value is a sum of numbers below:  1 = lock going to service modes  2 = lock programming  4 = lock whole keypad usage  8 = lock all chair drive  16 = lock suction hoses  32 = instrument selection  64 = lock instrument driving/operation/usage  [default = 0]   NOTE:  Be very careful when setting locally locked settings. The settings will take effect after the unit is restarted.");
        // Mode numbers jump from 212 to 220; this group covers 220 to 222 only.
        defineServiceMode(220, "n.220::Network##Set IP address;;A.b.C.d  Default: 10.0.0.1");
        defineServiceMode(221, "n.221::Network##Set subnet mask;;A.b.C.d  Default: 255.255.255.0");
        defineServiceMode(222, "n.222::Network##Enable/Disable DHCP;;0 = disabled (default)  1 = enabled");
        // The long status legend uses commas and single spaces, so it renders as one details line
        // after the title.
        defineServiceMode(300, "n 300::Headrest##Headrest communication status;;1. (leftmost) digit: Always 1, 2. digit: Output message, 3. digit: Drive state, 4. (rightmost) digit: Input mode. Output messages: 0: Power is off, 1: Power is on, slowing down (no control), 2: Power is on, responding to buttons, 3: Power is on, automatic drive. Drive states: 0: Headrest not installed, 1: Headrest stopped (emergency), 2: Headrest ready, 3: Headrest slowing down, 4: Headrest running, manual operation, 5: Headrest running, automatic operation. Input modes:, 0: Headrest input unknown, 1: Headrest not installed or open circuit, 2: Headrest short circuit, 3: Headrest input wrong CRC, 4: Headrest input unknown mode, 5: Headrest input normal mode but unknown type, 6: Headrest input in burn mode but unknown type, 7: Headrest input in burn mode, 8: Headrest input normal. 1028 is typical idle value. 1248 is typical manual drive value.");
        defineServiceMode(301, "n.301::Headrest##Headrest software major version;;Shows headrest software major version which is in use on the headrest PCB. When in Set mode, shows headrest software major version on the MCB software chip that can be upgraded to headrest PBC.");
        defineServiceMode(302, "n.302::Headrest##Headrest software minor version;;Shows headrest software minor version which is in use on the headrest PCB. When in Set mode, shows headrest software minor version on the MCB software chip that can be upgraded to headrest PBC.");
        defineServiceMode(303, "n.303::Headrest##Upgrade headrest software;;Press S key to upgrade headrest software on the headrest PCB into version that is on the MCB software chip.");
        // Details become "0 - 15<BR>Default = 6<BR>Larger value is faster".
        defineServiceMode(304, "n.304::Headrest##Headrest manual angle rotation speed;;0 - 15  Default = 6  Larger value is faster");
        defineServiceMode(305, "n.305::Headrest##Headrest manual height movement speed;;0 - 15  Default = 6  Larger value is faster");
        // No call stores 306, so getServiceModeText(306, ...) returns null; the details split into
        // three lines.
        defineServiceMode(307, "n.307::Headrest##Headrest automatic movement speed;;Min = 0, Max = 15  Default = 6  Larger value is faster");
        defineServiceMode(308, "n.308::Headrest##Headrest length current limit value;;0 - 15  Default = 10  Larger value = needs more current (force) to stop");
        // Details split into "0 - 10", "Default = 0" and the explanation.
        defineServiceMode(309, "n.309::Headrest##Headrest joint 2 closing gap stopping term value;;0 - 10  Default = 0  Larger value = stops less easy, might be needed to increase when using faster speeds");
        defineServiceMode(310, "n.310::Headrest##Headrest joint 2 (near cushion) ADC-value / upholstery;;Value is typically from 528 to 908. After pressing the S key, the joint can be driven. This service mode is used when the headrest upholstery is replaced.");
        defineServiceMode(311, "n.311::Headrest##Headrest joint 1 (near backrest) ADC-value;;Value is typically from 85 to 477. After pressing the S key, the joint can be driven.");
        defineServiceMode(312, "n.312::Headrest##Headrest length ADC-value;;Value is typically from 178 to 954. After pressing the S key, the length can be driven.");
        // Single spaces only, so the H2- note stays on the same line, unlike the next entry.
        defineServiceMode(313, "n.313::Headrest##Headrest joint 2 (near cushion) drive WITHOUT limits and potentiometer in Set mode;;In this mode the headrest joint 2 (near cushion) is driven WITHOUT limits and potentiometer in Set mode. Displays text H2- on the display in Set mode");
        // Both double spaces in "Set mode.  Displays text H1-  on the display" become breaks,
        // putting "Displays text H1-" on a line of its own.
        defineServiceMode(314, "n.314::Headrest##Headrest joint 1 (near backrest) drive WITHOUT limits and potentiometer in Set mode;;In this mode the headrest joint 1 (near cushion) is driven WITHOUT limits and potentiometer in Set mode.  Displays text H1-  on the display in Set mode");
        defineServiceMode(315, "n.315::Headrest##Headrest length calibration;;Like service modes SM n.79 and SM n.80. Shows text HL--. When potentiometer value is too far, rightmost block is up, when potentiometer value too near, rightmost block is down. When potentiometer is calibrated, the rightmost block is on the middle. Headrest length joint has to be driven first on the outer limit, then tune the potentiometer according the rightmost blocks. After pressing the S key, the length can be driven WITHOUT limits and potentiometer.");
        defineServiceMode(316, "n 316::Headrest##Headrest joystick directions and buttons;;1. block (leftmost) spare I/O, 2. block left joystick button, 3. block right joystick button, 4. block toggle from any button, 5. block joystick out, 6. block joystick in, 7. block joystick down, 8. block (rightmost) joystick up");
        defineServiceMode(317, "n 317::Headrest##Potentiometer select line test;;If the value is 0 (or +-1) and will not change when the joystick(s) are moved, the select wire is broken.");
        defineServiceMode(318, "n.318::Headrest##As service mode n.18 but only headrest endurance test;;For factory use");
        defineServiceMode(319, "n.319::Headrest##As service mode n.18 but chair and headrest endurance tests;;For factory use");
        defineServiceMode(320, "n 320::Headrest##Headrest right joystick horizontal ADC-value;;In this service mode the headrest right joystick horizontal ADC-value is shown. Value is typically \u00b110 when joystick is centered and from \u00b140 to \u00b1100 when in use. Positive direction is away from the backrest.");
        defineServiceMode(321, "n 321::Headrest##Headrest right joystick vertical ADC-value;;In this service mode the headrest right joystick vertical ADC-value is shown. Value is typically \u00b110 when joystick is centered and from \u00b140 to \u00b1100 when in use. Positive direction is up.");
        // The group text differs from the neighbouring entries ("Headrest service modes" rather
        // than "Headrest"); it is stored as given and becomes the italic group line in HTML.
        defineServiceMode(322, "n 322::Headrest service modes##Headrest left (cabinet side) joystick horizontal ADC-value;;In this service mode the headrest left (cabinet side) joystick horizontal ADC-value is shown. Value is typically \u00b110 when joystick is centered and from \u00b140 to \u00b1100 when in use. Positive direction is away from the backrest.");
        defineServiceMode(323, "n 323::Headrest##Headrest left (cabinet side) joystick vertical ADC-value;;In this service mode the headrest left (cabinet side) joystick vertical ADC-value is shown. Value is typically \u00b110 when joystick is centered and from \u00b140 to \u00b1100 when in use. Positive direction is up.");
        defineServiceMode(324, "n.324::Instrument##Instrument durability test;;For factory use");
        // Highest mode key stored.
        defineServiceMode(999, "n.999::New main control board##Main program loop speed;;For factory use");

        // Defined after 999, but insertion order does not matter for a Hashtable; lookups by 141
        // work the same.
        defineServiceMode(141, "n.141::3-series##Spray water pressure calibration;;0 - 50 (22=default, note! Is auto calibrated if instrument is selected while entering to the setting mode). Please refer to technical manual before performing any adjustments.");
        defineServiceMode(142, "n.142::3-series##Automatic Instrument Flush setting;;0 = Automatic Instrument Flush Disabled, 1 = Automatic Instrument Flush Enabled");
        // The options follow single spaces only, so in HTML the whole list from "1 =" to "10 ="
        // stays on one line.
        defineServiceMode( 143, "n.143::Foot control##Foot control button functionality;;Do not set other values than the values listed below: 1 = Operates Suction Ejector when unit is idle(default) 2 = Changes Motorized Headrest Mode when unit is idle 4 = IntraCam Freeze/Save 8 = Micro Motor Reverse 9 = Operates Suction Ejector when unit is Idle(default) + Micro Motor Reverse 10 = Changes Motorized Headrest Mode when unit is Idle + Micro Motor Reverse");
        // Same single-space layout as 143, so all six options render on one HTML line.
        defineServiceMode( 144, "n.144::Foot control##Foot control left-side knob up functionality;;0 = No functionality 1 = Suction ejectot on/off 2 = Headrest mode selection 3 = Nurse alarm / Door open 4 = USB Intracam or PC Connected camera activation 5 = Operation Light");
        // 146 is stored, while 145 and 147 are not.
        defineServiceMode( 146, "n.146::Foot control##Foot control right-side knob up functionality;;0 = No functionality 1 = Suction ejectot on/off 2 = Headrest mode selection 3 = Nurse alarm / Door open 4 = USB Intracam or PC Connected camera activation 5 = Operation Light");


        //
        // FlushTexts
        //

        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_STARTED.getCode(), "Waterline cleaning operation started");
        // Flush keys are whatever getCode() returns for each enum constant, with no masking; the
        // texts are stored only in plain form.
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode(), "Waterline cleaning operation finished");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_CONTINUE.getCode(), "Waterline cleaning operation continues");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_CANCELLED.getCode(), "Waterline cleaning operation cancelled");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FAILED.getCode(), "Waterline cleaning operation failed");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED.getCode(), "Suction line cleaning started");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode(), "Suction line cleaning finished");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_CANCELLED.getCode(), "Suction line cleaning cancelled");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED.getCode(), "Short instrument flush started");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode(), "Short instrument flush finished");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_STARTED.getCode(), "Long instrument flush started");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode(), "Long instrument flush finished");
        defineFlush(DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_CANCELLED.getCode(), "Instrument flush cancelled");

        // Codes from this second enum go into the same table; if one equals a code from the first
        // group, this later put replaces the earlier text.
        defineFlush(PlanmecaCompactUnitFlushStates.FLUSH_WCS_CYCLE_STARTED.getCode(), "Waterline cleaning operation started");
        defineFlush(PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode(), "Waterline cleaning operation failed");
        defineFlush(PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_STARTED.getCode(), "Instrument flushing operation started");
        // Last flush entry; because the static block ends here, the tables are complete once the
        // class is initialised.
        defineFlush(PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK.getCode(), "Instrument flushing operation finished");
    }

    /**
     * Stores one error text under errCode & ERROR_CODE_MASK in both the plain and HTML tables;
     * only errCode and errorText reach the tables, so the key depends on the code alone.
     * Package-private, so other classes in garrerex could add or replace entries after class load.
     */
    static void defineError(String errorName, final int errCode, final String errorText)
    {
        // Worked key: 12389 (E 1.01) is 0x3065, and 0x3065 & 0x13FF = 0x1065 = 4197. Hashtable
        // rejects null values, so a null errorText throws NullPointerException here before
        // anything is stored.
        m_ErrorTexts.put(errCode & ERROR_CODE_MASK, errorText);
        // replaceAll reads "  " as a regex of two literal spaces and scans left to right, so four
        // spaces give "<BR><BR>" and three give "<BR> ".
        String html = errorText.replaceAll("  ", "<BR>");
        // Uses the same masked key as the plain put, so the plain and HTML tables always receive
        // the same key for each call.
        m_ErrorTextsHTML.put(errCode & ERROR_CODE_MASK, html);
    }

    /**
     * Looks the code up without masking it, so the caller must pass the masked key: 4197 finds E
     * 1.01, while the raw 12389 returns null because nothing is stored under it. Also returns null
     * for any code never defined.
     */
    public static String getDiagnosticText(final int errorCode, boolean getAsHTML)
    {
        // The flag only picks the table; both tables share keys, so a code found in one is found
        // in the other.
        if (getAsHTML)
            return m_ErrorTextsHTML.get(errorCode);
        else
            return m_ErrorTexts.get(errorCode);
    }

    /**
     * Stores the text under flushCode as given; there is no mask and no HTML copy. A repeated code
     * replaces the earlier text.
     */
    static void defineFlush(final int flushCode, final String flushText)
    {
        // Hashtable.put throws NullPointerException on a null text, which during the static block
        // would abort class initialisation.
        m_FlushTexts.put(flushCode, flushText);
    }

    /**
     * The parameter is a flush code from getCode(); an unknown code gives null.
     */
    public static String getFlushStatusText(final int errorCode)
    {
        return m_FlushTexts.get(errorCode);
    }


    /**
     * Stores a help text under helpCode & ERROR_CODE_MASK in both help tables; the key depends
     * only on helpCode, so two calls with the same name but different codes create separate
     * entries.
     */
    static void defineHelp(final String helpname, final int helpCode, final String helpText)
    {
        // Worked key: 26660 = 0x6824 & 0x13FF = 0x0024 = 36, matching "HE 36"; clearing bit 11
        // (ERROR_HELP_CODE) and the priority bits is what makes the key equal the HE number.
        m_HelpTexts.put(helpCode & ERROR_CODE_MASK, helpText);

        String html = helpText.replaceAll("  ", "<BR>");
        // Written under the same key as the plain text so both help tables stay in step.
        m_HelpTextsHTML.put(helpCode & ERROR_CODE_MASK, html);
    }

    /**
     * Expects the masked key, for example 36 for HE 36, not the raw 26660; unknown keys give null.
     */
    public static String getHelpText(final int helpCode, boolean getAsHTML)
    {
        // Selects between the two help tables; the key is used unchanged for either.
        if (getAsHTML)
            return m_HelpTextsHTML.get(helpCode);
        else
            return m_HelpTexts.get(helpCode);
    }

    /**
     * Stores the raw text under the mode number, which may be negative (-1 holds the
     * not-in-service-mode text). The HTML copy is built by four replaceAll passes.
     */
    static void defineServiceMode(final int serviceModeCode, final String serviceModeText)
    {
        // The plain copy keeps the "::", "##" and ";;" separators so a caller can still split it.
        m_ServiceModeTexts.put(serviceModeCode, serviceModeText);
        // "::" is replaced first: "n.12::Main" becomes "n.12: </B><I>Main", so the label lands
        // before a closing bold tag and the group starts italic.
        String html = serviceModeText.replaceAll("::", ": </B><I>");
              // "##" closes the italic group and opens a bold title on a new line: "Main control
              // system</I><B><BR>Set main air valve operation".
              html  = html.replaceAll("##", "</I><B><BR>");
              // ";;" ends the bold title with a break, so the details follow in normal weight; for
              // mode -1 the empty title gives "<BR><BR></B>".
              html  = html.replaceAll(";;", "<BR></B>");
              // Double spaces are converted last; none of the tags inserted by the earlier passes
              // contains two spaces, so this pass only affects spacing from the original text.
              html  = html.replaceAll("  ", "<BR>");

        // The HTML copy goes under the same unmasked mode number as the plain one.
        m_ServiceModeTextsHTML.put(serviceModeCode, html);
    }

    /**
     * Takes the mode number as stored, with no masking; modes never defined, such as 145 or 306,
     * give null.
     */
    public static String getServiceModeText(final int serviceModeCode, boolean getAsHTML)
    {
        // Chooses the HTML table, whose entries carry the bold, italic and break tags built in
        // defineServiceMode, or the raw table with its separators.
        if (getAsHTML)
            return m_ServiceModeTextsHTML.get(serviceModeCode);
        else
            return m_ServiceModeTexts.get(serviceModeCode);
    }


}
