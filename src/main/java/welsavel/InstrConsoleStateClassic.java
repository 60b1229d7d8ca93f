/*
 * Adapts the shared instrument console state to one console family. It shifts slot ids by console
 * type and translates incoming setting messages into numbered instrument parameters. It also
 * scales reported power per instrument type, and turns the difference between this state and an
 * earlier snapshot into a list of unit events. getSlotOffset must return the same offset that
 * initialize applied, because instrSettingChanged adds it to every incoming position before
 * looking up the slot. setInstrPower and the spray cases update the active-instrument fields that
 * compareAndCreateEvents later reads.
 */
package welsavel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.InstrumentDefinitions;

import fenririo.InstrConsoleState;

public class InstrConsoleStateClassic extends InstrConsoleState {
	private static final long serialVersionUID = 5519840022435325851L;

	private static final Logger logger = Logger.getLogger(InstrConsoleStateClassic.class);
	
	/**
	 * Added to the slot ids of assistant consoles (type 2) and virtual consoles (type 3), so the
	 * three console kinds use separate id ranges; for example assistant position 3 becomes slot
	 * 13.
	 */
	public static final int INSTR_POS_OFFSET_ASSISTANT = 10;
	public static final int INSTR_POS_OFFSET_VIRTUAL = 20;
	
	/**
	 * Values stored in instrument parameter 47; instrSettingChanged remaps incoming stop mode
	 * codes to these, so the incoming and stored numbering differ.
	 */
	private static final int STOP_MODE_AUTO_FWD = 3;
	private static final int STOP_MODE_AUTO_STOP = 1;
	private static final int STOP_MODE_AUTO_REVERSE = 4;
	
	public InstrConsoleStateClassic(int type) {
		super(type, null, null);
	}

	public InstrConsoleStateClassic(int type, Hashtable<Integer, Integer> unitParams,
			Hashtable<Integer, Hashtable<Integer, Integer>> instrParams) {
		super(type, unitParams, instrParams);
	}
	
	/**
	 * Returns the slot id in the console's offset range, the same id that instrSettingChanged
	 * compares offset positions against.
	 */
	@Override
	public int getActiveInstrumentSlot(){
		return m_activeInstrSlot;
	}
	
	// assistant (type 2) and virtual (type 3) consoles use offset slot ids
	@Override
	public void initialize(int slotCount, int minId, int maxId) {
		// Only the id range is shifted and slotCount is passed unchanged; for example minId 1 and
		// maxId 6 on an assistant console become 11 to 16.
		if (m_consoleType == 2)
			super.initialize(slotCount, minId + INSTR_POS_OFFSET_ASSISTANT, maxId + INSTR_POS_OFFSET_ASSISTANT);
		else if (m_consoleType == 3)
			super.initialize(slotCount, minId + INSTR_POS_OFFSET_VIRTUAL, maxId + INSTR_POS_OFFSET_VIRTUAL);
		else
			super.initialize(slotCount, minId, maxId);
	}

	/**
	 * Maps incoming setting ids to constants; the codes run from 0 to 28 without gaps, and the
	 * static table turns a raw code back into its constant.
	 */
	public enum InstrSettings {
		INSTRSETTING_NULL(0),
		INSTRSETTING_ALL(1),

		INSTRSETTING_REVERSE(2),
		INSTRSETTING_LIGHT(3),
		INSTRSETTING_AUTOCHIPBLOW(4),

		INSTRSETTING_SPRAYWATER(5),
		INSTRSETTING_SPRAYAIR(6),
		
		INSTRSETTING_MOMSPRAYWATER(7),
		INSTRSETTING_MOMSPRAYAIR(8),

		INSTRSETTING_BLOWWATER(9),
		INSTRSETTING_BLOWAIR(10),
		
		INSTRSETTING_MANBLOWWATER(11),
		INSTRSETTING_MANBLOWAIR(12),
		

		INSTRSETTING_PWRMAXLIMIT(13),
		INSTRSETTING_PWRRANGE(14),

		INSTRSETTING_RPMLIMIT(15),

		INSTRSETTING_TORQUELIMIT(16),

		INSTRSETTING_LIGHTBRIGHTNESS(17),
		INSTRSETTING_HEATER(18),
		INSTRSETTING_TORQUENCM(19),
		
		INSTRSETTING_UNITCTRL(20),
		INSTRSETTING_DURATION(21),
		INSTRSETTING_DIM(22),
		
		INSTRSETTING_SPRAYMODE(23),
		INSTRSETTING_QUICKSTART(24),	

		INSTRSETTING_AUTOFORWARDTIME(25),
		INSTRSETTING_STOPMODE(26),
		INSTRSETTING_STERILEWATER(27),
		
		INSTRSETTING_COUNT(28);
		
		private int m_code = 0;
		/**
		 * Filled once in the static block below; a code with no constant gives null from
		 * getInstrSettingByCode.
		 */
		private static HashMap<Integer, InstrSettings> m_instrSettings = new HashMap<Integer, InstrSettings>();

		static {
			for (InstrSettings type : values())
				m_instrSettings.put(type.getCode(), type);
		}

		private InstrSettings(int code) {
			m_code = code;
		}

		public int getCode() {
			return m_code;
		}

		public static InstrSettings getInstrSettingByCode(int code) {
			return m_instrSettings.get(code);
		}
	};
	
	@Override
	public void instrSettingChanged(int position, int settId, int newValue, String stringValue, String units) {
		// Incoming positions are console-relative; on an assistant console position 2 becomes slot
		// 12, matching the ids set by initialize.
		position += getSlotOffset(); // apply console slot offset
		
		InstrConsoleState.SlotState state = getSlotState(position);
		if (state == null) {
			logger.debug("instrSettingChanged : Unknown slot state : slot=" + position);
			return;
		}
		
		// Codes 1 to 28 pass, so INSTRSETTING_NULL is rejected and every accepted code has a
		// constant, which keeps the switch from receiving null; code 28 itself passes but lands in
		// the default branch.
		if (settId < InstrSettings.INSTRSETTING_ALL.getCode() || settId > InstrSettings.INSTRSETTING_COUNT.getCode()) {
			logger.debug("instrSettingChanged : Unknown setting id : sid=" + settId);
			return;
		}
		
		// On/off parameters store 1 for any positive value and 0 for zero or negative values.
		int booleanVal = newValue > 0 ? 1 : 0;

		// TODO: implement the rest
		InstrSettings sett = InstrSettings.getInstrSettingByCode(settId);
		switch (sett) {
			case INSTRSETTING_REVERSE:
				updateInstrParamValue(position, 15, booleanVal);
				break;
			case INSTRSETTING_LIGHT:
				updateInstrParamValue(position, 14, booleanVal);
				break;
			case INSTRSETTING_AUTOCHIPBLOW:
				updateInstrParamValue(position, 12, booleanVal);
				break;
			case INSTRSETTING_SPRAYWATER:
				updateInstrParamValue(position, 1, newValue);
				updateOnOffParameter(position, 1, 2,
						17);
				// Only the active slot's spray values are mirrored into the fields that
				// compareAndCreateEvents reports.
				if (position == m_activeInstrSlot)
					m_activeInstrWater = newValue;
				break;
			case INSTRSETTING_SPRAYAIR:
				updateInstrParamValue(position, 2, newValue);
				updateOnOffParameter(position, 2, 1,
						17);
				if (position == m_activeInstrSlot)
					m_activeInstrAir = newValue;
				break;
			case INSTRSETTING_BLOWWATER:
				updateInstrParamValue(position, 3, newValue);
				updateOnOffParameter(position, 3, 4,
						12);
				break;
			case INSTRSETTING_BLOWAIR:
				updateInstrParamValue(position, 4, newValue);
				updateOnOffParameter(position, 3, 4,
						12);
				break;
			case INSTRSETTING_PWRMAXLIMIT:
				// The limit goes to parameter 7 and its enable flag to 13, so a limit of 0 also
				// clears the flag; the rpm limit below follows the same pattern with 40 and 41.
				updateInstrParamValue(position, 7, newValue);
				updateInstrParamValue(position, 13, booleanVal);
				break;
			case INSTRSETTING_PWRRANGE:
				parseScalerPowerRange(position, newValue);
				break;
			case INSTRSETTING_RPMLIMIT:
				updateInstrParamValue(position, 40, newValue);
				updateInstrParamValue(position, 41, booleanVal);
				break;
			case INSTRSETTING_TORQUELIMIT:
				parseTorqueLimit(position, newValue, units);
				break;
			case INSTRSETTING_LIGHTBRIGHTNESS:
				updateInstrParamValue(position, 5, newValue);
				break;
			case INSTRSETTING_HEATER:
				updateInstrParamValue(position, 56, booleanVal);
				break;
			case INSTRSETTING_TORQUENCM:
				updateInstrParamValue(position, 60, newValue);
				break;
			case INSTRSETTING_SPRAYMODE:
				updateInstrParamValue(position, 17, booleanVal);
				break;
			case INSTRSETTING_QUICKSTART:
				updateInstrParamValue(position, 16, booleanVal);
				break;
			case INSTRSETTING_STOPMODE:
				// Incoming 2, 3 and 1 map to auto-forward, auto-stop and auto-reverse; any other
				// value leaves parameter 47 unchanged and only logs a warning.
				int nValue = -1;
				if (newValue == 2)
					nValue = STOP_MODE_AUTO_FWD;
				else if (newValue == 3)
					nValue = STOP_MODE_AUTO_STOP;
				else if (newValue == 1)
					nValue = STOP_MODE_AUTO_REVERSE;
				
				if (nValue > -1)
					updateInstrParamValue(position, 47, nValue);
				else 
					logger.warn("InstrConsoleState: Bug in stop mode setting message, invalid value: " + newValue);
				break;
			case INSTRSETTING_STERILEWATER:
				updateInstrParamValue(position, 11, newValue);
				break;
			// Settings without a case, such as the momentary spray, manual blow, duration and dim
			// ids, are only logged and change no parameter.
			default:
				logger.info("InstrConsoleState: not implemented setting parameter : " + sett.toString()
						+ " (" + sett.getCode() + ")");
		}
	}

	private void parseScalerPowerRange(int position, int nValue) {
		// instrument code 131 keeps its power range in a separate parameter
		int instrCode = getInstrCodeForSlot(position);
		if (instrCode == 131) { 
			updateInstrParamValue(position, 59, nValue); 
		} else {
			// Every instrument code other than 131 stores its range in parameter 58.
			updateInstrParamValue(position, 58, nValue); 
		}
	}
	
	/**
	 * Builds the events for one step by comparing against oldState. With all set, the active slot,
	 * suction, syringe and every slot are reported regardless of change. Camera and scan events
	 * still depend on a change or a pending request, and are always created with the flag false.
	 */
	public LinkedList<DentalUnitEvent> compareAndCreateEvents(SovereignClassic source, InstrConsoleState oldState,
			boolean all) {
		LinkedList<DentalUnitEvent> events = new LinkedList<DentalUnitEvent>();
		DentalUnitEvent e;
		// compare data and make events
		if (all || getActiveInstrumentSlot() != oldState.getActiveInstrumentSlot()) {
			logger.debug("Active instrument position changed to " + getActiveInstrumentSlot());
			e = source.newEvent(DentalUnitEvent.Types.ACTIVE_INSTR_POS_CHANGED, getActiveInstrumentSlot(), all);
			events.add(e);
		}

		int oldAir = oldState.m_activeInstrAir;
		int oldWater = oldState.m_activeInstrWater;
		int oldPower = oldState.getInstrPower();

		// Spray and power events depend on the active instrument's type. Types 8, 9, 10 and 12
		// always send air and water as 0 with the current power. A nonzero power sends the current
		// values on every call. Zero power sends the current values only when air, water or power
		// differ from oldState.
		int instrType = InstrumentDefinitions.getTypeId(m_activeInstrId);
		
		// these instrument types report no spray values
		if (instrType == 9
				|| instrType == 8
				|| instrType == 10
				|| instrType == 12) { 
			e = source.newEvent(DentalUnitEvent.Types.SPRAY_AIR_CHANGED, 0, all);
			events.add(e);
			e = source.newEvent(DentalUnitEvent.Types.SPRAY_WATER_CHANGED,	0, all);
			events.add(e);
			e = source.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL,
					getInstrPower(), all);
			events.add(e);
		} else if (getInstrPower() != 0) { // -- if power != 0 --
			e = source.newEvent(DentalUnitEvent.Types.SPRAY_AIR_CHANGED,
					m_activeInstrAir, all);
			events.add(e);
			e = source.newEvent(DentalUnitEvent.Types.SPRAY_WATER_CHANGED,
					m_activeInstrWater, all);
			events.add(e);
			e = source.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL,
					getInstrPower(), all);
			events.add(e);
		} else { // -- else --
			if (oldAir == m_activeInstrAir && oldWater == m_activeInstrWater
					&& oldPower == getInstrPower()) {
				// With nothing changed and zero power, type 13 sends no spray or power events,
				// while any other type sends all three as 0.
				if (instrType != 13) {
					if (getInstrPower() == 0) { // -- if power == 0 --
						e = source.newEvent(
								DentalUnitEvent.Types.SPRAY_AIR_CHANGED, 0, all);
						events.add(e);
						e = source.newEvent(
								DentalUnitEvent.Types.SPRAY_WATER_CHANGED, 0, all);
						events.add(e);
						e = source.newEvent(
								DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL, 0,
								all);
						events.add(e);
						// -- end if power == 0 --
					}
				}
			} else {
				e = source.newEvent(DentalUnitEvent.Types.SPRAY_AIR_CHANGED,
						m_activeInstrAir, all);
				events.add(e);
				e = source.newEvent(DentalUnitEvent.Types.SPRAY_WATER_CHANGED,
						m_activeInstrWater, all);
				events.add(e);
				e = source.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL,
						getInstrPower(), all);
				events.add(e);
			}
			// -- end if power != 0 --
		}
		
		boolean suctionOnNow = isSuctionOn(this);
		boolean suctionOnThen = isSuctionOn(oldState);

		if (all || suctionOnNow != suctionOnThen) {
			int val = suctionOnNow ? 1 : 0;
			e = source.newEvent(DentalUnitEvent.Types.SUCTION_CHANGED, val, all);
			events.add(e);
		}

		boolean syringeOnNow = isSyringeOn(this);
		boolean syringeOnThen = isSyringeOn(oldState);

		if (all || syringeOnNow != syringeOnThen) {
			int val = syringeOnNow ? 1 : 0;
			e = source.newEvent(DentalUnitEvent.Types.SYRINGE_ACTIVE_CHANGED,
					val, all);
			events.add(e);
		}

		// Each dirty slot yields one parameter-changed event keyed by its slot index, and its flag
		// is reset here, so a second call does not repeat it unless the slot changes again.
		for (int index = 0; index < m_slots.length; index++) {
			InstrConsoleState.SlotState state = m_slots[index];
			if (all || state.isDirty()) {
				logger.debug("Creating dentalunitevent for position change of "
						+ state.getSlotIndex() + " index");
				e = source.newEvent(
						DentalUnitEvent.Types.INST_PARAM_CHANGED_FOR_POSITION,
						state.getSlotIndex(), all);
				events.add(e);
				state.setDirtyFlag(false);
			}

		}
		
		if (isCameraActive() != oldState.isCameraActive()) {
			if (isCameraActive()) {
				logger.debug("Sovereign Intracam ACTIVATED");
				e = source.newEvent(
						DentalUnitEvent.Types.CAMERA_ACTIVATED, 0, false);
				events.add(e);
			} else {
				logger.debug("Sovereign Intracam INACTIVATED");
				e = source.newEvent(
						DentalUnitEvent.Types.CAMERA_DEACTIVATED, 0, false);
				events.add(e);
			}
		}

		// Freeze, save and the scan requests are raised on every call where their getters return
		// true; nothing in this method resets them.
		if (getFreezeRequest()) {
			logger.debug("Sovereign Intracam FREEZE requested");
			e = source.newEvent(
					DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, 0, false);
			events.add(e);
		}
		if (getSaveRequest()) {
			logger.debug("Sovereign Intracam SAVE requested");
			e = source.newEvent(DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, 0,
					false);
			events.add(e);
		}

		if (isPlanScanActive() != oldState.isPlanScanActive()) {
			if (isPlanScanActive()) {
				logger.debug("PlanScan ACTIVATED");
				e = source.newEvent(
						DentalUnitEvent.Types.PLANSCAN_ACTIVATED, 0, false);
				events.add(e);
			} else {
				logger.debug("PlanScan INACTIVATED");
				e = source.newEvent(
						DentalUnitEvent.Types.PLANSCAN_DEACTIVATED, 0, false);
				events.add(e);
			}
		}
		if (getScanRequest()) {
			logger.debug("PlanScan Scan requested");
			e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_TOGGLE_SCAN, 0,
					false);
			events.add(e);
		}
		if (getCreateModelRequest()) {
			logger.debug("PlanScan Create Model requested");
			e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_CREATE_MODEL, 0,
					false);
			events.add(e);
		}
		if (getStatusUpRequest()) {
			logger.debug("PlanScan Status Up requested");
			e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_STATUS_UP, 0,
					false);
			events.add(e);
		}
		if (getStatusDownRequest()) {
			logger.debug("PlanScan Status Down requested");
			e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_STATUS_DOWN, 0,
					false);
			events.add(e);
		}
		return events;
	}
	
	@Override
	protected void setInstrPower(SlotState state, int power) {
		int slotIndex = state.getSlotIndex();
		int instrCode = state.getInstrument();
		int instrType = InstrumentDefinitions.getTypeId(instrCode);

		int newPower = 0;
		int newPowerRpm = 0;
		
		// Type 1 reports rpm, scaled against 40000 rpm as 100 %: 30000 gives 75, and 1000 gives
		// 2.5, truncated to 2, while the raw rpm is kept for the rpm field.
		if (instrType == 1) {
			double max = 40000.0; // rpm taken as 100 %
			
			newPower = (int) (((double) power) / max * 100.0);
			newPowerRpm = power;
		}
		else if (instrType == 10) {
			// no power values are sent for type == 10
			newPower = 0;
			newPowerRpm = 0;
		}
		else if (instrType == 7 || instrType == 5)  {
			// Divided by ten with integer truncation, so 255 becomes 25.
			newPower = power / 10;
			newPowerRpm = 0;
		} else {
			newPower = power;
			newPowerRpm = 0;
		}
		
		state.setPower(newPower);

		// When the slot is not the active one, the active power fields are reset to 0 rather than
		// kept, and both are then written to unit parameters 42 (rpm) and 20 (percent).
		if (m_activeInstrSlot != -1 && slotIndex == m_activeInstrSlot) {
			m_activeInstrPower = newPower;
			m_activeInstrPowerRPM = newPowerRpm;
		} else {
			m_activeInstrPower = 0;
			m_activeInstrPowerRPM = 0;
		}

		updateUnitParamValue(42, m_activeInstrPowerRPM);
		updateUnitParamValue(20, m_activeInstrPower);
	}
	
	@Override
	public int getInstrParameterForSlot(int slot, int param) {
		// -1 marks not found; a missing table, a missing slot entry or a missing parameter all
		// give -1 and log a warning.
		int nValue = -1;
		
		if (m_InstrParametersPerSlot != null) {
			Hashtable<Integer, Integer> instrSlotParams = m_InstrParametersPerSlot.get(slot);
			if (instrSlotParams != null) { // may be null if the slot has no parameters yet
				Integer value = instrSlotParams.get(param);
				if (value != null)
					nValue = value.intValue();
			}
		}

		if (nValue == -1)
			logger.warn("Could not find Sovereign isntrument parameter " + param + " for position " + slot);

		return nValue;
	}

	/**
	 * Must return the same offsets that initialize added, since instrSettingChanged relies on it
	 * to map positions to slot ids; console types other than 2 and 3 use 0.
	 */
	public int getSlotOffset() {
		if (m_consoleType == 2)
			return INSTR_POS_OFFSET_ASSISTANT;
		else if (m_consoleType == 3)
			return INSTR_POS_OFFSET_VIRTUAL;
		else
			return 0;
	}
}
