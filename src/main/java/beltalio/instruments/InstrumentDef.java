/*
 * Maps a parameter key to a Setting row, giving it a label, an icon file, a control kind and
 * trailing integers that include a leading key and the ids it covers. Keys without a case give
 * null. The combined keys 17 (spray) and 12 (chip blow) list both ids of their pair.
 */
package beltalio.instruments;

import garrerex.ParameterInfo;
import garrerex.Unit;

import beltalio.res.UIResource;

public class InstrumentDef {


    /**
     * Icon file names passed to Setting; some are shared, such as the speed/power icon used for
     * keys 13, 41, 58 and 59.
     */
    private static String m_reverseRotationIcon = "reverse_rotation.png";
    private static String m_quickStartIcon = "quick_start.png";
    private static String m_sprayIcon = "spray.png";
    private static String m_chipBlowIcon = "chip_blow.png";
    private static String m_fiberOpticLightIcon = "fibre_optic_light.png";
    private static String m_polymerizationIcon = "polymerization.png";
    private static String m_speedPowerLimitIcon = "speed_power_limit.png";
    private static String m_torqueLimitIcon = "torque_limit.png";
    private static String m_sterileWaterIcon = "sterile_water.png";
    private static String m_autoSpecialDriveModeIcon = "endo_autorev.png";
    private static String m_dryModeIcon = "dry_mode.png";


    /**
     * The switch unboxes paramName, so a null key throws NullPointerException. unitType and info
     * go to every Setting unchanged.
     */
    public static Setting createSetting(Integer paramName, ParameterInfo info, Unit.UnitTypes unitType) {



        switch (paramName) {

            // Cases 1 to 4 are used when Instrument finds only one half of a pair; they still lead
            // with the combined key 17 or 12, followed by the single id.
            case 1:
                return new Setting(UIResource.L_SPRAY, m_sprayIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 17, 1);
            case 2:
                return new Setting(UIResource.L_SPRAY, m_sprayIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 17, 2);
            case 3:
                return new Setting(UIResource.L_CHIP_BLOW, m_chipBlowIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 12, 3);
            case 4:
                return new Setting(UIResource.L_CHIP_BLOW, m_chipBlowIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 12, 4);
            case 6:
                return new Setting(UIResource.L_POLYMERIZATION_TIME, m_polymerizationIcon, unitType, info, Setting.SettingType.N_VALUES, 6);
            case 10:
                return new Setting(UIResource.L_DRY_MODE, m_dryModeIcon, unitType, info, Setting.SettingType.ON_OFF, 10);
            case 11:
                return new Setting(UIResource.L_STERILE_WATER, m_sterileWaterIcon, unitType, info, Setting.SettingType.ON_OFF, 11);
            case 12:
                return new Setting(UIResource.L_CHIP_BLOW, m_chipBlowIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 12, 3, 4);
            case 13:
                return new Setting(UIResource.L_SPEED_POWER_LIMIT, m_speedPowerLimitIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 13, 7);
            case 14:
                return new Setting(UIResource.L_FIBER_LIGHT, m_fiberOpticLightIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 14, 5);
            case 15:
                return new Setting(UIResource.L_REVERSE_ROTATION, m_reverseRotationIcon, unitType, info, Setting.SettingType.ON_OFF, 15);
            case 16:
                return new Setting(UIResource.L_QUICK_START, m_quickStartIcon, unitType, info, Setting.SettingType.ON_OFF, 16);
            case 17:
                return new Setting(UIResource.L_SPRAY, m_sprayIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 17, 1, 2);
            // Keys 28 and 60 both build a torque-limit row whose trailing integers start with 27.
            case 28:
                return new Setting(UIResource.L_TORQUE_LIMIT, m_torqueLimitIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 27, 28);
            case 41:
                return new Setting(UIResource.L_RPM_LIMIT, m_speedPowerLimitIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 41, 40);
            case 47:
                return new Setting(UIResource.L_SPECIAL_DRIVE_MODE, m_autoSpecialDriveModeIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 47, 46);
            case 50:
                return new Setting(UIResource.L_SPRAY, m_sprayIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 50, 48, 49);
            case 56:
                // Keys 56, 58 and 59 use literal labels; 58 and 59 share "Working Mode" but differ
                // in control kind.
                return new Setting("Heater", m_polymerizationIcon, unitType, info, Setting.SettingType.ON_OFF, 56);
            case 58:
                return new Setting("Working Mode", m_speedPowerLimitIcon, unitType, info, Setting.SettingType.N_VALUES, 58);
            case 59:
                return new Setting("Working Mode", m_speedPowerLimitIcon, unitType, info, Setting.SettingType.STR_VALUES, 59);
            case 60:
                return new Setting(UIResource.L_TORQUE_LIMIT, m_torqueLimitIcon, unitType, info, Setting.SettingType.ON_OFF_W_N_VALUES, 27, 60);




        }
        // Instrument drops a null result, so an unlisted key shows no row.
        return null;

    }
}
