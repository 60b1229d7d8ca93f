/*
 * Holds one immutable event reported by a dental unit: its type, the source unit and source name,
 * an integer value, status text, an update flag, and the moment it was built, packed into two
 * integers. Every constructor chains to the six-argument one, and that one takes a single Calendar
 * snapshot and encodes it through getDateInt and getTimeInt. The nested enums each pair a constant
 * with a numeric code. Each enum fills a static HashMap from code to constant when the class is
 * initialised, so a code received from a device can be turned back into a constant, and an unknown
 * code gives null.
 */
package garrerex;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The data container for the {@link DentalUnitEventListener} class.
 * Contains the information about an event.
 *
 */
public class DentalUnitEvent {

    /**
     * Event kind; toString dereferences it, so an event built with a null type throws
     * NullPointerException when printed.
     */
    private final Types m_Type;
    /** The Source Unit that created the event. */
    private final Unit m_Source;
    /**
     * Date packed as year*10000 + month*100 + day, so the last two decimal digits are the day and
     * the two before them are the month.
     */
    private final int m_WhenDate;
    /**
     * Time of day packed as HHMMSSFFF; for example 14:05:07.250 becomes 14*10000000 + 5*100000 +
     * 7*1000 + 250 = 140507250. The largest value, 235959999, still fits in an int.
     */
    private final int m_WhenTime;
    private final boolean m_IsUpdate;
    /**
     * Raw integer passed in by the caller with no range check; its meaning depends on the event
     * type.
     */
    private final int m_Value;
    /**
     * Empty string when the four-argument constructor is used.
     */
    private final String m_Text;
    /**
     * Empty string unless the six-argument constructor is used.
     */
    private final String m_sourceName;
    
    
    /**
     * Decimal shifts for the date: the month and the day get two digits each, and the year takes
     * the digits above them.
     */
    private static final int YEAR_SCALE = 10000;
    private static final int MONTH_SCALE = 100;
    /**
     * Decimal shifts for the time: 10^7 for hours leaves two digits for minutes, two for seconds
     * and three for milliseconds.
     */
    private static final int HOUR_SCALE = 10000000;
    private static final int MINUTE_SCALE = 100000;
    private static final int SECOND_SCALE = 1000;

    /**
     * This enum identifies all the events along with their codes.
     *
     */
    public static enum Types {        
        /**
         * Codes are not contiguous (for example 26 and 35 to 37 are unused), so
         * getDentalUnitEventTypeByCode returns null for them.
         */
        NOTHING                                     (0),
        DISPLAY_DATA_CHANGED                        (1),
        INDICATORS_CHANGED                          (2),
        CHAIR_SEAT_HEIGHT                           (3),
        CHAIR_BACKREST_ANGLE                        (4),
        @Deprecated
        ACTIVE_INSTRUMENT_CHANGED                   (5),
        @Deprecated
        INST_PARAM_CHANGED	                        (6),
        HELP_CODE_CHANGED	                        (7),
        DIAGNOSTIC_CONDITION_ASSERTED	            (8),
        DIAGNOSTIC_CONDITION_NEGATED	            (9),
        INSTRUMENT_POWER_LEVEL	                    (10),
        OPLIGHT_LEVEL_CHANGED	                    (11),
        SYRINGE_ACTIVE_CHANGED   	                (12),
        CONNECTION_LOST	                            (13),
        CHAIR_HEADREST_POSITION   	                (14),
        KEY_PRESSED 	                            (15),
        KEY_RELEASED                                (16),
        CONNECTION_ESTABLISHED                      (17),
        IMAGE_SAVE_REQUEST                          (18),
        IMAGE_FREEZE_TOGGLE_REQUEST                 (19),
        CAMERA_ACTIVATED                            (20),
        CAMERA_DEACTIVATED                          (21),
        CHAIR_LEGREST_ANGLE                         (22),
        SERVICE_MODE_CHANGED                        (23),
        CHAIR_MOTORLIGHT_POSITION                   (24),
        SUCTION_CHANGED                             (25),
        WC_OPERATION_STATUS_CHANGED                 (27),
        FIRMWARE_VERSION_CHANGED                    (28),
        DEBUG_MESSAGE_CHANGED                       (29),
        ACTIVE_INSTR_POS_CHANGED                    (30),
        INST_PARAM_CHANGED_FOR_POSITION             (31),
        SWIVELS_CHANGED                             (32),
        CUSPIDOR_STATE_CHANGED                      (33),
        CHAIR_BACKREST_LENGTH                       (34),
        DISPLAY_FEATURE_CONTROL_1                   (38),	
        CURRENT_USER_SETTINGS                       (39),	
        ENTER_IMAGE_VIEW_MODE_REQUEST               (40),	
        EXIT_IMAGE_VIEW_MODE_REQUEST                (41),	
        NEXT_IMAGE_REQUEST                          (42),	
        PREVIOUS_IMAGE_REQUEST                      (43),	
        IMAGE_ZOOM_IN_REQUEST                       (44),
        IMAGE_ZOOM_OUT_REQUEST                      (45),
        DISPLAY_FEATURE_CONTROL_2                   (48),
        OPLIGHT_INSTALLED                           (54),	
        PLANSCAN_ACTIVATED                          (63),
        /**
         * Listed out of numeric order; lookups go through the code map, so the position of a
         * constant in this list has no effect.
         */
        PLANSCAN_DEACTIVATED                        (1063),
        PROGRAM_MODE                                (64),
        CUP_FILL_TIME_CHANGED                       (73),
        BOWL_FLUSH_TIME_CHANGED                     (74),
        WC_SELECTED_INSTRUMENT_CHANGED              (75),
        SETTINGS_TRANSFER_SUCCESS                   (119),
        SETTINGS_TRANSFER_STARTED                   (120),
        SETTINGS_TRANSFER_FAILED                    (121),
        SPRAY_WATER_CHANGED                         (122),
        SPRAY_AIR_CHANGED                           (123),
        CHIP_AIR_CHANGED                            (124),
        CHIP_WATER_CHANGED                          (125),
        FIBER_LIGHT_CHANGED                         (126),
        LIGHT_CURINGTIME_OR_TORQUE_LIMIT_CHANGED    (127),
        POWER_LIMIT_CHANGED                         (128),
        FUNCTIONS_ON_CHANGED                        (129),
        SPRAY_WATER_SETTING_CHANGED                 (130),
        SPRAY_AIR_SETTING_CHANGED                   (131),
        CHIP_AIR_SETTING_CHANGED                    (132),
        CHIP_WATER_SETTING_CHANGED                  (133),
        GUI_LANGUAGE_CHANGED                        (144),
        REMOTE_LOCK                                 (149),
        XRAY_IMAGING_DONE                           (150),
        
        PLANSCAN_TOGGLE_SCAN                        (400),
        PLANSCAN_CREATE_MODEL                       (401),
        PLANSCAN_STATUS_UP                          (402),
        PLANSCAN_STATUS_DOWN                        (403),
        
        SUCTION_SYSTEM_EVENT                        (450),
        WATER_SYSTEM_EVENT                          (451),
        FIRMWARE_UPGRADE_IN_PROGRESS                (500),
        FIRMWARE_UPGRADE_FAILED                     (501),
        FIRMWARE_UPGRADE_SUCCESS                    (502),
        FIRMWARE_UPGRADE_STATUS_SUB_DEVICE          (503),
        MILL_STATUS                                 (601),
        AIR_PRESSURE_STATE                          (602),
        TANK_WATER_STATE                            (603),
        TANK_SERVICE_STATE                          (604),
        COLLET_STATE                                (605),
        LEFT_TOOL_STATE                             (606),
        RIGHT_TOOL_STATE                            (607),
        MILLING_EVENT                               (608),
        
        DEVICE_ID_CHANGED                           (700),
        DEVICE_OPERATION_CHANGED                    (701),
        /**
         * Codes 1107 and 1108 are also used by CalibrationEventTypes, but each enum has its own
         * map, so the two do not collide.
         */
        EGG_TIMER_1                                 (1107),
        EGG_TIMER_2                                 (1108),
        EGG_TIMER_3                                 (1109),
        EGG_TIMER_4                                 (1110),
        EGG_TIMER_5                                 (1111),
        EGG_TIMER_6                                 (1112),
        FLUSH_STATE_CHANGED                         (2073),
        WC_STATE_FOR_GUI_CHANGED                    (3000);
        
        private final int code;
        /**
         * Enum static fields are initialised after the constants and before the static block that
         * follows, so both maps exist when the loop fills them. A constructor could not write to
         * them.
         */
        private static Map<Integer,Types> dentalUnitEventTypesByCode = new HashMap<Integer, Types>();
        private static Map<String,Types> dentalUnitEventTypesByString = new HashMap<String, Types>();
        
        private Types(int code) { this.code = code; }  
        
        static{
            // A duplicate code would overwrite the earlier entry; the codes in this enum are
            // distinct, so each code has exactly one constant.
            for(Types type : Types.values()){
            	dentalUnitEventTypesByCode.put(type.getCode(), type);
            	// toString is not overridden, so this key is the constant's name, such as
            	// "KEY_PRESSED".
            	dentalUnitEventTypesByString.put(type.toString(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
    
        /**
         * Looks up this constant's own code and returns the name of the constant found; because
         * the codes are unique, that is this constant's name.
         */
        public String getString(){
        	return getDentalUnitEventTypeByCode(this.code).toString(); 
        }
        
        /**
         * Returns null for any code not listed above, such as 26, so callers must check before
         * dereferencing.
         */
        public static Types getDentalUnitEventTypeByCode(int code){
        	return dentalUnitEventTypesByCode.get(code); 
        }
        
        /**
         * The key is the exact, case-sensitive constant name, not the numeric code as text, so
         * "15" returns null while "KEY_PRESSED" returns that constant.
         */
        public static Types getDentalUnitEventTypeByCodeString(String code){
        	return dentalUnitEventTypesByString.get(code);
        }
    }
    
    /**
     * Cleaning codes form their own number space, separate from Types, and would typically arrive
     * as an event value; an unlisted code maps to null.
     */
    public static enum CleaningEventTypes{
		FLUSH_NOT_IN_PROGRESS (0),
		/**
		 * Declared out of numeric order; lookups use the map, so the order of this list does not
		 * matter.
		 */
		FLUSH_INSTR_FLUSH_STARTED (13),
		FLUSH_INSTR_FLUSH_FINISHED (15),
		FLUSH_INSTR_FLUSH_FAILED (114),
		FLUSH_INSTR_FLUSH_SHORT_STARTED (16),
		FLUSH_INSTR_FLUSH_LONG_STARTED (17),
		FLUSH_INSTR_FLUSH_CANCELLED (18),
		FLUSH_INSTR_FLUSH_SHORT_FINISHED (110),
		FLUSH_INSTR_FLUSH_LONG_FINISHED (111),
		FLUSH_INSTR_FLUSH_LONG_FAILED (112),
		FLUSH_INSTR_FLUSH_SHORT_FAILED (113),
		FLUSH_AUTO_STARTED (115),
		FLUSH_AUTO_FAILED (116),
		FLUSH_AUTO_FINISHED (117),
		FLUSH_WCS_STARTED (1),
		FLUSH_WCS_FINISHED (8),
		FLUSH_WCS_FAILED (9),
		FLUSH_WCS_CONTINUE (260),
		FLUSH_WCS_CANCELLED (261),
		FLUSH_SUCTION_DESINF_CANCELLED (262),
		FLUSH_SUCTION_DESINF_CONTINUE (263),
		FLUSH_DUWL_STARTED (102),
		FLUSH_DUWL_FAILED (103),
		FLUSH_DUWL_FINISHED (104),
		FLUSH_SUCTION_DESINF_STARTED (99),
		FLUSH_SUCTION_DESINF_FINISHED (100),
		FLUSH_SUCTION_DESINF_FAILED (101),
		WATERLINE_CLEANING_STARTED(300),
		WATERLINE_CLEANING_FAILED(301),
		WATERLINE_CLEANING_FINISHED(302),
		WATERLINE_CLEANING_CANCELLED(303),
		WATERLINE_CLEANING_CONTINUE(304),
		EXTENSIVE_FLUSH_STARTED(310),
		EXTENSIVE_FLUSH_FAILED(311),
		EXTENSIVE_FLUSH_FINISHED(312),
		EXTENSIVE_FLUSH_CANCELLED(313),
		EXTENSIVE_FLUSH_CONTINUE(314);
    	
        private final int code;
        private static Map<Integer,CleaningEventTypes> cleaningEventTypesByCode = new HashMap<Integer, CleaningEventTypes>();
         
        private CleaningEventTypes(int code) { this.code = code; }  
        
        static{
            for(CleaningEventTypes type : CleaningEventTypes.values()){
            	cleaningEventTypesByCode.put(type.getCode(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
        
        public static CleaningEventTypes getCleaningEventTypeByCode(int code){
        	return cleaningEventTypesByCode.get(code); 
        }
    }
    
    /**
     * Tank status codes from 0 to 5; a value outside this set resolves to null.
     */
    public static enum SuctionSystemEventTypes{
		STATUS_UNKNOWN (0),
		OROTOL_TANK_ERROR (1),
		OROTOL_TANK_OK_FULL (2),
		OROTOL_TANK_OK_HALF_FULL (3),
		OROTOL_TANK_OK_LOW (4),
		OROTOL_TANK_OK_ERROR (5);
    	
        private final int code;
        private static Map<Integer,SuctionSystemEventTypes> suctionSystemEventTypes = new HashMap<Integer, SuctionSystemEventTypes>();
         
        private SuctionSystemEventTypes(int code) { this.code = code; }  
        
        static{
            for(SuctionSystemEventTypes type : SuctionSystemEventTypes.values()){
            	suctionSystemEventTypes.put(type.getCode(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
        
        public static SuctionSystemEventTypes getSystemEventTypeByCode(int code){
        	return suctionSystemEventTypes.get(code); 
        }
    }
    
    /**
     * Codes 1 to 5 describe the first tank and 11 to 15 repeat the same states for the second; a
     * code of 6 to 10 resolves to null.
     */
    public static enum WaterSystemEventTypes{
		STATUS_UNKNOWN (0),
		WATER_TANK_ERROR (1),
		WATER_TANK_OK_FULL (2),
		WATER_TANK_OK_HALF_FULL (3),
		WATER_TANK_OK_LOW (4),
		WATER_TANK_OK_ERROR (5),
		PLANCLEAR_TANK_ERROR (11),
		PLANCLEAR_TANK_OK_FULL (12),
		PLANCLEAR_TANK_OK_HALF_FULL (13),
		PLANCLEAR_TANK_OK_LOW (14),
		PLANCLEAR_TANK_OK_ERROR (15);
    	
        private final int code;
        private static Map<Integer,WaterSystemEventTypes> waterSystemEventTypes = new HashMap<Integer, WaterSystemEventTypes>();
         
        private WaterSystemEventTypes(int code) { this.code = code; }  
        
        static{
            for(WaterSystemEventTypes type : WaterSystemEventTypes.values()){
            	waterSystemEventTypes.put(type.getCode(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
        
        public static WaterSystemEventTypes getSystemEventTypeByCode(int code){
        	return waterSystemEventTypes.get(code); 
        }
    }
    
    /**
     * Codes start at 1100 and have their own map, separate from the overlapping codes in Types.
     */
    public static enum CalibrationEventTypes{
		BEAM_CHECK_3D   (1100),
		FLAT_FIELD_3D   (1101),
		GEOMETRY_3D		(1102),
		QA_3D			(1103),
		PANORAMIC_BEAM_CHECK(1104),
		PANORAMIC_FLAT_FIELD(1105),
		CEPH_BEAM_CHECK (1106),
		CEPH_FLAT_FIELD (1107),
		PROFACE         (1108);
    	
        private final int code;
        private static Map<Integer,CalibrationEventTypes> calibrationEventTypesByCode = new HashMap<Integer, CalibrationEventTypes>();
         
        private CalibrationEventTypes(int code) { this.code = code; }  
        
        static{
            for(CalibrationEventTypes type : CalibrationEventTypes.values()){
            	calibrationEventTypesByCode.put(type.getCode(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
        
        public static CalibrationEventTypes getCalibrationEventTypeByCode(int code){
        	return calibrationEventTypesByCode.get(code); 
        }
    }
    
    /**
     * Codes 1 to 5 are the start of each restoration kind and 6 to 10 are the finish of the same
     * kinds, in the same order.
     */
    public static enum MillingEventTypes{        
        STATUS_UNKNOWN            (0),
        CROWN_MILLING_STARTED       (1),
        INLAY_MILLING_STARTED       (2),
        ONLAY_MILLING_STARTED       (3),
        VENEER_MILLING_STARTED       (4),
        PONTIC_MILLING_STARTED       (5),
        CROWN_MILLING_FINISHED       (6),
        INLAY_MILLING_FINISHED       (7),
        ONLAY_MILLING_FINISHED       (8),
        VENEER_MILLING_FINISHED       (9),
        PONTIC_MILLING_FINISHED      (10);
        
        private final int code;
        private static Map<Integer,MillingEventTypes> m_MillingEventTypes = new HashMap<Integer, MillingEventTypes>();
         
        private MillingEventTypes(int code) { this.code = code; }  
        
        static{
            for(MillingEventTypes type : MillingEventTypes.values()){
            	m_MillingEventTypes.put(type.getCode(), type);
            }
        }
        
        public int getCode() { 
        	return code; 
        }
        
        public static MillingEventTypes getMillingEventTypeByCode( int code){
        	return m_MillingEventTypes.get(code); 
        }
    }

    /**
     * Creates a new DentalUnitEvent.
     * @param source The Source Unit that created the event.
     * @param type The type of event.
     * @param value The value of the event
     * @param isUpdate An optional flag to identify if it is an update.
     */
    public DentalUnitEvent(Unit source, DentalUnitEvent.Types type, int value, boolean isUpdate) {
        // Delegates with an empty status text.
        this(source, type, value, "", isUpdate);        
    }
    
    public DentalUnitEvent(Unit source, DentalUnitEvent.Types type, int value, String statusText, boolean isUpdate){
        // Passes an empty source name; in the six-argument constructor the source name comes
        // before the status text, so the argument order matters.
        this(source, type, value, "", statusText, isUpdate);
    }
    
    public DentalUnitEvent(Unit source, DentalUnitEvent.Types type, int value, String sourceName, String statusText, boolean isUpdate){
       m_Type = type;
       m_Source = source;  
       // One snapshot feeds both the date and the time, so the two agree even if the event is
       // built exactly at midnight.
       Calendar now = Calendar.getInstance();     
       m_WhenDate = getDateInt(now);
       m_WhenTime = getTimeInt(now);       
       m_IsUpdate = isUpdate;
       m_Value = value;
       m_Text = statusText;
       m_sourceName = sourceName;
    }
	    
    public int getWhenDate(){  return m_WhenDate;  }
    public Unit getSource(){    return m_Source;     }
    public String getSourceName(){     return m_sourceName;     }	
    public int getWhenTime(){   return m_WhenTime;   }
    public DentalUnitEvent.Types getType(){ return m_Type; }
    public int getValue(){    return m_Value;     }
    public String getStatusText(){    return m_Text;      }
    public boolean isUpdateEvent(){ return m_IsUpdate;  }
    
    /**
     * Calendar.MONTH is zero-based, hence the +1; for example the ninth day of the fourth month
     * ends in ...0409.
     */
    private static int getDateInt(Calendar rightNow)    
    {        
		return rightNow.get(Calendar.YEAR)*YEAR_SCALE + 
			   (rightNow.get(Calendar.MONTH)+1)*MONTH_SCALE +
			   rightNow.get(Calendar.DAY_OF_MONTH);    
    }
    
    
    /**
     * Converts the supplied Calendar time into an integer format
     * @param rightNow The Calendar to convert.
     * @return The integer format in HHMMSSFFF format.
     */
    public static int getTimeInt(Calendar rightNow)
    {           
        // Calendar.HOUR runs from 0 to 11, so 12 is added in the afternoon: 3 PM has HOUR 3 and
        // gives 15, and noon has HOUR 0 with PM and gives 12.
        int pm = 0; 
        // is the time in the PM ?
        if ( rightNow.get(Calendar.AM_PM) == Calendar.PM)	    
        	pm = 12;
        return ( (rightNow.get(Calendar.HOUR) + pm) * HOUR_SCALE ) +
        	   (rightNow.get(Calendar.MINUTE) * MINUTE_SCALE) +
        	   (rightNow.get(Calendar.SECOND) * SECOND_SCALE) +
        	   rightNow.get(Calendar.MILLISECOND);       
    }
    
    
    /**
     * Used for helping to work with TimeInt in HHMMSSFFF format. Adds the seconds to the given
     * Calendar and returns its new TimeInt
     * @param rightNow The Calendar to change.
     * @param seconds to ad
     * @return New TimeInt
     */
     public static int addSecondsToTime(Calendar rightNow, int seconds)
    {             
        // Changes the caller's Calendar itself. The addition carries into minutes, hours and days,
        // but only the time is returned, so the value wraps at midnight: 23:59:50 plus 20 seconds
        // gives 10000 (00:00:10.000).
        rightNow.add(Calendar.SECOND, seconds);
        return getTimeInt ( rightNow );        
    }
    
    @Override
    public String toString()
    {
		  // The result is the default Object text (class name and hash) with the type name
		  // appended directly, without a separator.
		  StringBuilder sb = new StringBuilder();
		  sb.append(super.toString());
		  sb.append(m_Type.toString());
		  return sb.toString();
    }
    
}
