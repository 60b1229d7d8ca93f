package obmenix;

import garrerex.Unit.UnitTypes;

/**
 * This class monitors the transfer of settings.
 */
public class SettingsTransferMonitor {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(SettingsTransferMonitor.class);

	// Maximum number of messages checked before the transfer is considered failed.
	private static final int MAX_LINE_READ_COUNT = 50;
	/**
	 * Counts every message taken while active, whether or not it matched any set; the 51st message
	 * fails the transfer.
	 */
	private int m_linesRead = 0;
	private CompactUserSettings m_userSettings;
	private CompactConfigurationSettings m_configSettings;

	public static final int TRANSFER_NOT_STARTED = 0;
	public static final int TRANSFER_ACTIVE = 1;
	public static final int TRANSFER_FAILED = 2;
	public static final int TRANSFER_SUCCESS = 3;
	/**
	 * Moves from ACTIVE only to FAILED or SUCCESS, and checkUnitMessage ignores messages once it
	 * has left ACTIVE.
	 */
	private int m_transferStatus = TRANSFER_NOT_STARTED;

	// Not necessary all those pieces of settings has been transferred but this
	// class follows up some parts of the settings to detect when all settings
	// sets are transfered.
	public static final int CUP_MISC_PARAMS = 0;
	public static final int INSTR_PARAMS = 1;
	public static final int INSTR_POSITION = 2;

	public static final int CUU_CHAIR_POS_MSG_1 = 3;
	public static final int CUU_CHAIR_POS_MSG_2 = 4;
	public static final int CUU_CHAIR_POS_MSG_3 = 5;

	public static final int CUI_CHAIR_POS = 6;
	public static final int CUI_BAMX_PARAMS_MSG_1 = 7;
	public static final int CUI_BAMX_PARAMS_MSG_2 = 8;
	public static final int OP_LIGHT_DATA = 9;
	/**
	 * Size of m_successFlags, so it must stay one above the highest flag index.
	 */
	public static final int PARAM_COUNT = 10;

	// One boolean flag for each of the transferred parameters.
	// If all are true then the transfer is successfull
	private boolean[] m_successFlags;

	/**
	 * Starts monitoring a transfer of the given settings. The unit type of the
	 * configuration settings decides which chair position parameters are
	 * followed.
	 */
	public SettingsTransferMonitor(CompactUserSettings userSettings,
			CompactConfigurationSettings confSettings, String unitName) {
		m_linesRead = 0;
		m_userSettings = userSettings;
		m_configSettings = confSettings;
		m_transferStatus = TRANSFER_ACTIVE;
		// All flags are FALSE first
		m_successFlags = new boolean[PARAM_COUNT];
		for (int i = 0; i < m_successFlags.length; i++) {
			m_successFlags[i] = false;
		}

		// Some parameters can be marked as transferred depending on the values of
		// local settings objects. If a settings object is null then its
		// parameters are not followed.
		UnitTypes unitType = UnitTypes.PLANMECA_COMPACT_UNIT;
		// A null configuration marks its flag done, so updateTransferFlags never reads
		// m_configSettings after this.
		if (m_configSettings == null) {
			m_successFlags[CUP_MISC_PARAMS] = true;
		} else {
			unitType = m_configSettings.getUnitType();
		}

		// A null user settings object marks every flag it feeds as done, so its getters are never
		// called later.
		if (m_userSettings == null) {
			m_successFlags[INSTR_PARAMS] = true;
			m_successFlags[INSTR_POSITION] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_1] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_2] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_3] = true;
			m_successFlags[CUI_CHAIR_POS] = true;
			m_successFlags[CUI_BAMX_PARAMS_MSG_1] = true;
			m_successFlags[CUI_BAMX_PARAMS_MSG_2] = true;
			m_successFlags[OP_LIGHT_DATA] = true;
		}

		// A plain compact unit never sends the CUU chair messages and a UBC unit never sends the
		// CUI ones, so the flags of the other kind start as done.
		if (unitType == UnitTypes.PLANMECA_COMPACT_UNIT) {
			m_successFlags[CUU_CHAIR_POS_MSG_1] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_2] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_3] = true;
		} else if (unitType == UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
			m_successFlags[CUI_CHAIR_POS] = true;
			m_successFlags[CUI_BAMX_PARAMS_MSG_2] = true;
			m_successFlags[CUI_BAMX_PARAMS_MSG_1] = true;
		}
	}

	public int getTransferStatus() {
		return m_transferStatus;
	}

	/**
	 * Checks a message received from the unit.
	 * This function updates the status of the transfer.
	 */
	public void checkUnitMessage(byte[] unitMessage) {
		// Once the status is final, later messages neither count nor change it.
		if (m_transferStatus != TRANSFER_ACTIVE) {
			return;
		}

		m_linesRead++;
		if (m_linesRead > MAX_LINE_READ_COUNT) {
			m_transferStatus = TRANSFER_FAILED;
			return;
		}

		updateTransferFlags(unitMessage);

		boolean transferSuccess = true;
		for (int i = 0; i < m_successFlags.length; i++) {
			if (!m_successFlags[i]) {
				transferSuccess = false;
			}
		}

		// Reached only after the last missing flag turns true; flags never go back to false.
		if (transferSuccess) {
			m_transferStatus = TRANSFER_SUCCESS;
		}
	}

	/**
	 * Updates the status of transfers based on the GET_SETTINGS message content.
	 */
	private void updateTransferFlags(byte[] unitMessage) {
		// Byte 4 picks the settings set, and byte 3 tells which unit kind sent it.
		int indexedSet = (unitMessage[4] & 0xFF);

		UnitTypes unitType = UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
		// Any other value matches neither kind, so a 0x02 set then checks only the operation light
		// and the instrument position.
		if (unitMessage[3] == (byte) 0x04) {
			unitType = UnitTypes.PLANMECA_COMPACT_UNIT_UBC;
		} else if (unitMessage[3] == (byte) 0x02) {
			unitType = UnitTypes.PLANMECA_COMPACT_UNIT;
		}
		switch (indexedSet) {
		case 0x01:
		case 0x21: {
			if (!m_successFlags[CUP_MISC_PARAMS]) {
				byte[] dataToSet = m_configSettings.getSettings().clone();
				int OFFSET_CUP_MISC_PARAMS = 73;
				// Offsets of the settings bytes that are left out of the comparison.
				final int CAR_RAM_DENTAL_UNIT_REMOTE_LOCK = 67;
				final int CAR_RAM_GARREREX_COMMUNICATION = 69;
				final int CAR_RAM_SPRAY_WATER_PRESSURE_OFFSET = 70;
				final int CAR_RAM_UNIT_CHAIR_SETUP = 51;

				final int CAR_RAM_HEADREST_INSTALLED = 55;
				final int CAR_RAM_OPER_LIGHT_INSTALLED = 54;
				final int CAR_RAM_BOWL_SAFETY_AND_DEMETRON = 64;
				final int CAR_RAM_DOOR_IMUX_SAFETY_FEATURES = 44;

				final int CAR_RAM_NUMBER_OF_SUCT_TUBES = 9;
				final int CAR_RAM_HEADREST_LEN_CUR_LIM_A_JNT_2_JAM = 61;
				final int CAR_RAM_SUCTION_AUTO_DESINF_TIME = 73;
				final int CAR_RAM_DENTIST_NUMBER = 24;

				// These are indexes into dataToSet, which starts at message offset 0 after
				// pre-processing.
				int[] ignoredBytes = { CAR_RAM_DENTAL_UNIT_REMOTE_LOCK,
						CAR_RAM_GARREREX_COMMUNICATION,
						CAR_RAM_SPRAY_WATER_PRESSURE_OFFSET, CAR_RAM_UNIT_CHAIR_SETUP,
						CAR_RAM_HEADREST_INSTALLED, CAR_RAM_OPER_LIGHT_INSTALLED,
						CAR_RAM_BOWL_SAFETY_AND_DEMETRON, CAR_RAM_DOOR_IMUX_SAFETY_FEATURES,
						CAR_RAM_NUMBER_OF_SUCT_TUBES, CAR_RAM_HEADREST_LEN_CUR_LIM_A_JNT_2_JAM,
						CAR_RAM_SUCTION_AUTO_DESINF_TIME, CAR_RAM_DENTIST_NUMBER };

				// TODO: Guess Implement those values as constants and seek proper value in
				// the setting request function
				final int SIMULATION_UNIT_TYPE_MASK = 0x0F;
				final int CAR_RAM_LONG_INSTR_AND_SIMULATION = 65;
				// Copy the simulation unit type bits from the unit so they don't cause a mismatch
				dataToSet[CAR_RAM_LONG_INSTR_AND_SIMULATION] = (byte) ((dataToSet[CAR_RAM_LONG_INSTR_AND_SIMULATION] & ~SIMULATION_UNIT_TYPE_MASK)
						| (unitMessage[OFFSET_CUP_MISC_PARAMS+65] & SIMULATION_UNIT_TYPE_MASK));

				unitMessage = GenericCompactUnit.preProcessCupMiscSet(unitMessage);
				boolean cupMiscsOk = isDataSame(dataToSet, unitMessage,
						0, ignoredBytes);
				// The override forces success but still logs a warning when the data differed.
				if (m_configSettings.isOverrideCupMiscs()) {
					if (!cupMiscsOk) {
						// TODO: At some point add also store same for the settings that caused
						// the mismatch.
						logger.warn("CUP MISCS check override");
					}
					cupMiscsOk = true;
				}

				m_successFlags[CUP_MISC_PARAMS] = cupMiscsOk;
			}
		}
			break;
		case 0x02:
		case 0x22: {
			// Selects which part of the split chair or BAMX data this message carries.
			byte msgIndex = (byte) (unitMessage[76] & 0xFF);
			// Checks the chair position or bamx params, then the operation light
			// params and the current instrument position.
			if (unitType == UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
				int flagToCheck = CUU_CHAIR_POS_MSG_1;
				if (msgIndex == 0) {
					flagToCheck = CUU_CHAIR_POS_MSG_1;
				} else if (msgIndex == 1) {
					flagToCheck = CUU_CHAIR_POS_MSG_2;
				} else if (msgIndex == 2) {
					flagToCheck = CUU_CHAIR_POS_MSG_3;
				}

				if (!m_successFlags[flagToCheck]) {
					byte[] dataToSet = m_userSettings.get_UBC_ChairPositionSettings();
					// Each UBC message carries 36 bytes, so index 2 compares settings bytes 72 to
					// 107 with message bytes 77 to 112.
					int dataToSetOffset = msgIndex * 36;
					int msgOffset = 77;
					m_successFlags[flagToCheck] = isDataSame(dataToSet, dataToSetOffset,
							unitMessage, msgOffset, 36);
				}
			} else if (unitType == UnitTypes.PLANMECA_COMPACT_UNIT) {
				if (msgIndex == 0) {
					if (!m_successFlags[CUI_CHAIR_POS]) {
						byte[] dataToSet = m_userSettings.getChairPositionSettings();
						int msgOffset = 77;
						m_successFlags[CUI_CHAIR_POS] = isDataSame(dataToSet, unitMessage,
								msgOffset);
					}
				} else {
					int flagToCheck = CUI_BAMX_PARAMS_MSG_1;
					byte[] dataToSet = null;
					if (msgIndex == 1) {
						flagToCheck = CUI_BAMX_PARAMS_MSG_1;
						dataToSet = m_userSettings.getBAMXSettings();
					} else if (msgIndex == 2) {
						flagToCheck = CUI_BAMX_PARAMS_MSG_2;
						dataToSet = m_userSettings.getBAMXSettings();
					}

					if (!m_successFlags[flagToCheck] && dataToSet != null) {
						// Index 1 compares settings bytes 0 to 29 and index 2 compares bytes 30 to
						// 59.
						int dataToSetOffset = (msgIndex - 1) * 30;
						int msgOffset = 77;
						m_successFlags[flagToCheck] = isDataSame(dataToSet, dataToSetOffset,
								unitMessage, msgOffset, 30);
					}
				}
			}

			// The operation light and instrument position are checked in every 0x02 or 0x22
			// message, whatever the unit kind.
			if (!m_successFlags[OP_LIGHT_DATA]) {
				byte[] dataToSet = m_userSettings.getOpLightSettings();
				// Offset 113 in the message.
				int opLightOffset = 4 + 109;
				m_successFlags[OP_LIGHT_DATA] = isDataSame(dataToSet, unitMessage,
						opLightOffset);
			}

			if (!m_successFlags[INSTR_POSITION]) {
				byte[] dataToSet = m_userSettings.getInstrumentPositionSettings();
				// Offset 140 in the message.
				int instrPositionDataOffset = 4 + 136;
				m_successFlags[INSTR_POSITION] = isDataSame(dataToSet, unitMessage,
						instrPositionDataOffset);
			}
		}
			break;
		case 0x03:
		case 0x23:
			if (!m_successFlags[INSTR_PARAMS]) {
				byte[] dataToSet = m_userSettings.getInstrumentSettings();
				// Offset 75 in the message.
				int instrParamsOffset = 4 + 71;
				m_successFlags[INSTR_PARAMS] = isDataSame(dataToSet, unitMessage,
						instrParamsOffset);
			}
			break;
		}
	}

	/**
	 * Compares the first part of the array to be same.
	 */
	private static boolean isDataSame(byte[] dataToSet, byte[] message,
			int messageOffset) {
		return isDataSame(dataToSet, message, messageOffset, new int[0]);
	}

	/**
	 * False on null input or when dataToSet runs past the end of the message; an ignored index
	 * only excuses a differing byte.
	 */
	private static boolean isDataSame(byte[] dataToSet, byte[] message,
			int messageOffset, int[] ignoreBytes) {
		if (dataToSet == null || message == null) {
			return false;
		}

		// Check that the data fits in the message.
		int maxCheckCount = message.length - messageOffset;
		if (dataToSet.length > maxCheckCount) {
			return false;
		}

		boolean same = true;
		int length = dataToSet.length;
		for (int i = 0; i < length; i++) {
			if (dataToSet[i] != message[messageOffset + i]) {
				boolean isIgnored = false;
				if (ignoreBytes != null) {
					for (int ignore : ignoreBytes) {
						if (ignore == i) {
							isIgnored = true;
						}
					}
				}
				if (!isIgnored) {
					same = false;
					break;
				}
			}
		}
		return same;
	}

	/**
	 * Compares dataLength bytes from both offsets; false if either array is null or too short.
	 */
	private static boolean isDataSame(byte[] dataToSet, int dataToSetOffset,
			byte[] message, int messageOffset, int dataLength) {
		if (dataToSet == null || message == null) {
			return false;
		}

		// Check that the data length fits in both arrays.
		if (message.length - messageOffset < dataLength) {
			return false;
		}

		if (dataToSet.length - dataToSetOffset < dataLength) {
			return false;
		}

		boolean same = true;
		for (int i = 0; i < dataLength; i++) {
			if (dataToSet[i + dataToSetOffset] != message[i + messageOffset]) {
				same = false;
				break;
			}
		}
		return same;
	}
}
