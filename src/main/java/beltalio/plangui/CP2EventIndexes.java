/*
 * Enumerates event indexes, each carrying one byte code that getCode returns. The codes run from
 * 0x01 to 0x30 with gaps: 0x07 to 0x09, 0x14, 0x16, 0x21 to 0x24, 0x2B and 0x2D to 0x2F have no
 * constant. Because of these gaps, a constant's ordinal is not its code, so finding a constant for
 * a received byte has to compare codes.
 */
package beltalio.plangui;

public enum CP2EventIndexes {
	
	SW_VERSION_1((byte)0x01),
	SW_VERSION_2((byte)0x02),
	SW_VERSION_3((byte)0x03),
	SW_VERSION_4((byte)0x04),	
	SW_VERSION_5((byte)0x05),
	SW_VERSION_6((byte)0x06),
	
	INSTRUMENT_CODE((byte)0x0A),	
	IPOS_AND_AFTIME((byte)0x0B),	
	SPRAY_WATER_SETTING((byte)0x0C),	
	SPRAY_AIR_SETTING((byte)0x0D),	
	CHIP_WATER_SETTING((byte)0x0E),
	CHIP_AIR_SETTING((byte)0x0F),

	FIBER_LIGHT_SETTING((byte)0x10),
	LIGHT_CURINGTIME_OR_TORQUE_LIMIT((byte)0x11),
	POWER_LIMIT_SETTINGS((byte)0x12),
	FUNCTIONS_ON((byte)0x13),
	INSTRUMENT_POWER_LEVEL((byte)0x15),
	PROGRAM_MODE((byte)0x17),
	EGG_TIMER_1((byte)0x18),	
	EGG_TIMER_2((byte)0x19),
	EGG_TIMER_3((byte)0x1A),	
	EGG_TIMER_4((byte)0x1B),
	EGG_TIMER_5((byte)0x1C),
	EGG_TIMER_6((byte)0x1D),

	GLOBAL_FLUSH_DESINF_STATE((byte)0x1E),
	
	FLUSH_SELECTED_INSTRUMENTS((byte)0x1F),
	
	FLUSH_STATE((byte)0x20),	
	
	GUI_LANGUAGE((byte)0x25),
	DISPLAY_FEATURE_CONTROL_1((byte)0x26),
	OPLIGHT_INSTALLED((byte)0x27),
	CURRENT_USER_SETTINGS((byte)0x28),
	BOWL_FLUSH_TIME((byte)0x29),
	CUP_FILL_TIME((byte)0x2A),

	REMOTE_LOCK_STATUS((byte)0x2C),
	
	DISPLAY_FEATURE_CONTROL_2((byte)0x30)
	;
	/**
	 * Boxed Byte; every listed constant passes a non-null code, so getCode never yields null for
	 * them.
	 */
	private Byte code = null;
	
	//Constructor
	CP2EventIndexes(Byte code){
		this.code = code;
	}
	
	public Byte getCode() {
		return code;
	}
}
