/*
 * Maps the numeric flush-state codes reported by a compact unit to named states. A static table
 * built once from all constants turns a raw code into its constant in a single lookup.
 */
package obmenix;

import java.util.HashMap;
import java.util.Map;

/**
 * Compact Unit Flush States
 *
 */
public enum PlanmecaCompactUnitFlushStates {
	FLUSH_NONE(0),
	FLUSH_WCS_CYCLE_STARTED(0x01),
	FLUSH_WCS_WAIT_BOTTLE(0x02),
	FLUSH_WCS_SPREAD_DESINF(0x03),
	FLUSH_WCS_WAIT_FOR_CONTINUE(0x04),
	FLUSH_WCS_BOTTLE_FLUSHING(0x05),
	FLUSH_WCS_FLUSH_STARTED(0x06),
	FLUSH_WCS_UNIT_FLUSHING(0x07),
	FLUSH_WCS_PASSED_WAIT_ACK(0x08),
	FLUSH_WCS_FAILED_FLUSH_STARTED(0x09),
	FLUSH_WCS_FAILED_UNIT_FLUSHING(0x0a),
	FLUSH_WCS_FAILED_WAIT_ACK(0x0b),
	/**
	 * Codes are not contiguous. 0x0c, 0x10, 0x11 and 0x14 to 0x1E have no constant, so looking
	 * them up returns null.
	 */
	FLUSH_INSTR_FLUSH_STARTED(0x0d),
	FLUSH_INSTR_FLUSH_PROGRESSING(0x0e),
	FLUSH_INSTR_FLUSH_END_WAIT_ACK(0x0f),
	FLUSH_INSTR_CANCELLED_WAIT_ACK(0x12),
	FLUSH_INSTR_MAINTENANCE_MENU(0x13),
	FLUSH_DESINF_STCS_WAITING_HOSESANDSTART(0x1F),
	FLUSH_DESINF_STCS_FEEDING(0x20),
	FLUSH_DESINF_STCS_WAITING_DESINFTIME(0x21),
	FLUSH_DESINF_STCS_FLUSHING(0x22),
	FLUSH_DESINF_STCS_CANCELLED_WAITING(0x23),
	FLUSH_DESINF_STCS_READY_WAITING_HOSESANDTOP(0x24);		

	/**
	 * Filled in the static block after every constant is constructed. Each code is unique, so no
	 * entry overwrites another.
	 */
	private static Map<Integer, PlanmecaCompactUnitFlushStates> flushStatesByCode = new HashMap<Integer, PlanmecaCompactUnitFlushStates>();

	static {
		for (PlanmecaCompactUnitFlushStates type : values()) {
			flushStatesByCode.put(type.getCode(), type);
		}
	}

	private final int code;

	PlanmecaCompactUnitFlushStates(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static PlanmecaCompactUnitFlushStates getFlushStateByCode(int code) {
		// Returns null for any code without a matching constant.
		return flushStatesByCode.get(code);
	}	
}
