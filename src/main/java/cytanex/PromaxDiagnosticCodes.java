/*
 * Maps numeric diagnostic codes to fixed English messages held in two static tables. One table
 * holds fault codes and the other holds informational codes that report which kind of image was
 * taken. A static initializer fills both tables once, when the class is first initialized, through
 * two small registration helpers; after that the tables are only read. Callers use the single
 * public lookup, which picks the table by the code's numeric range. No instance or setup call is
 * needed, and unknown codes come back as null, not as an exception.
 */
package cytanex;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Class for getting diagnostic texts based on diagnostic codes returned for PMU
 */
public class PromaxDiagnosticCodes
{
    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(PromaxDiagnosticCodes.class);

    /**
     * Fault texts, keyed by codes up to 999; the lookup never consults this table for larger
     * codes. This field initializer must stay textually above the static block, because Java runs
     * static initializers in source order and the block would otherwise find the field still null.
     */
    private static Hashtable<Integer,String> m_ErrorTexts = new Hashtable<Integer,String>();
    /**
     * Informational texts, keyed by codes of 1000 and above. A code under 1000 stored here could
     * never be returned, because the lookup sends such codes to the fault table.
     */
    private static Hashtable<Integer,String> m_InfoTexts = new Hashtable<Integer,String>();

    /**
     * Private so that no instance is made; every member is static and is used through the class.
     */
    private PromaxDiagnosticCodes()
    {
    }

    /**
     * Registers one fault text. It is only called from the static block, so every entry exists
     * before the first lookup can run.
     */
    private static void defineError(int _code, String _text)
    {
        // Hashtable.put replaces any text already stored under the same code, so when a code is
        // registered twice the later call wins. A null text would make put throw
        // NullPointerException, which would abort class initialization.
        m_ErrorTexts.put(new Integer(_code), _text);
    }

    /**
     * Registers one informational text. The code has to be above 999 for getDiagnosticText to
     * reach it, and every shown call uses a code from 1001 to 1111.
     */
    private static void defineInfoText(int _code, String _text)
    {
        // The same replacement rule as for faults applies here: a repeated code keeps the last
        // text.
        m_InfoTexts.put(new Integer(_code), _text);
    }

    /**
     * Runs once, when the class is initialized and after both table fields exist. The JVM performs
     * class initialization under its own lock, so lookups from any thread afterwards see the
     * complete tables. Codes are not registered in numeric order; the order only matters when a
     * code appears twice, since the later text replaces the earlier one.
     */
    static
    {
        // Nearby codes tend to share a subject, as the texts show. For example, 201-208 are
        // overheated MCM modules, 210-221 are open circuits, 230-241 are overcurrents and 801-808
        // are missing MCM modules.
        defineError(105, "Emergency stop button pressed.");
        defineError(149, "Height movement stopped. Patient support uppward movement is denied.");
        defineError(150, "Height movement stopped. Patient support downward movement is denied.");
        defineError(835, "Movement prevented due to missing jumper J8 on patient position control PCB or broken patient positioning cable.");
        defineError(279, "Timeout in receptor rotation motor mechanism.");
        defineError(280, "Timeout  in  Cu- filter  motor  mechanism.");
        defineError(277, "Timeout in X-collimator motor mechanism.");
        defineError(278, "Timeout in Y-collimator motor mechanism.");
        defineError(273, "Timeout in temple rest motor mechanism.");
        defineError(927, "PathFinder out of memory.");
        defineError(928, "PathFinder cannot solve trajectory.");
        defineError(623, "ProMax unable to communicate with PC.");
        defineError(175, "PC program selection in conflict with selected ProMax program.");
        defineError(175, "PC program selection in conflict with selected ProMax program.");
        defineError(122, "Cassette not removed since last exposure.");
        defineError(121, "Cassette is missing.");
        defineError(813, "RTC not found.");
        defineError(101, "Exposure switch released before end of exposure.");
        defineError(162, "Temperature of lift-motor too high.");
        defineError(142, "Height movement stopped due to interference with an external object.");
        defineError(141, "Movement stopped due to the column emergency stop switch activation.");
        defineError(143, "Height movement not possible because the STOP switch is activated.");
        defineError(144, "The down-key is stuck in the patient positioning control panel.");
        defineError(148, "Column is too high for vertical movement. Please adjust the height lower and try again.");
        defineError(102, "Exposure switch continuously depressed or cable short circuited.");
        defineError(151, "Line voltage dropped too low during exposure. Please, drop mA settings and try again.");
        defineError(152, "Line voltage is too low.");
        defineError(161, "Temperature of tubehead too high.");
        defineError(163, "Temperature of the power supply heatsink too high.");
        defineError(176, "Safety area limit violation. Change layer thickness, position or angle.");
        defineError(177, "One or more image layers will not be exposed with these settings.");
        defineError(178, "Imaging impossible with selected settings. Change position.");
        // The y-target limits quoted here (51-91 mm) and in code 193 (68-72 mm) are message
        // wording only; nothing in this class checks either range.
        defineError(191, "Y-target out of allowed imagingarea. Please adjust y-target between limits 51-91mm.");
        defineError(179, "Enter cassette number for Admark.");
        defineError(301, "Filament voltage missing completely.");
        defineError(302, "Filament voltage too low during preheat.");
        defineError(303, "Filament voltage too high during preheat.");
        defineError(311, "Tube voltage missing completely.");
        defineError(312, "Tube voltage too low.");
        defineError(313, "Tube voltage too high.");
        defineError(321, "Tube current missing completely.");
        defineError(322, "Tube current too low.");
        defineError(323, "Tube current too high.");
        defineError(332, "Severe arcing across x-ray tube.");
        defineError(334, "Severe arcing at tube head anode end.");
        defineError(336, "Severe arcing at tube head cathode end.");
        defineError(342, "Exposure pulsing fault.");
        defineError(611, "Error in communication with RTC.");
        defineError(612, "Error in communication with tube.");
        defineError(401, "Tube head KVPOS offset failure, short-circuited.");
        defineError(402, "Tube head KVPOS offset failure, out of bounds.");
        defineError(403, "Tube head offset KVNEG failure, short-circuited.");
        defineError(404, "Tube head KVNEG offset failure, out of bounds.");
        defineError(405, "Tube head MAPOS offset failure, short-circuited.");
        defineError(406, "Tube head MAPOS offset failure, out of bounds.");
        defineError(407, "Tube head MANEG offset failure, short-circuited.");
        defineError(408, "Tube head MANEG offset failure, out of bounds.");
        defineError(409, "Tube head filament offset failure, out of bounds.");
        defineError(411, "Tube head kV-feedback imbalance.");
        defineError(412, "Tube head mA-feedback imbalance.");
        defineError(413, "Tube head grounding error.");
        defineError(414, "Tube head temperature measurement error (signal out of bounds).");
        defineError(415, "Tube head electronics supply voltage error.");
        defineError(416, "Tube head not calibrated.");
        defineError(417, "Tube head type not supported.");
        defineError(705, "Tubehead filament calibration failure (discontinuous tube current).");
        defineError(706, "Tubehead filament calibration failure (mA too low).");
        defineError(251, "Directional error at shoulder motor.");
        defineError(252, "Directional error at elbow motor");
        defineError(255, "Directional error at C-arm rotation motor");
        defineError(834, "Too old type of Dimax.");
        defineError(615, "Error in communication with Dimax-PAN.");
        defineError(616, "Error in communication with Dimax-CEPH.");
        defineError(171, "Pan Dimax not installed properly.");
        defineError(172, "Ceph Dimax not installed properly.");
        defineError(801, "Missing MCM module 1 for shoulder motor.");
        defineError(802, "Missing MCM module 2 for elbow motor.");
        defineError(803, "Missing MCM module 3 for templerest/digiceph scan.");
        defineError(804, "Missing MCM module 4 for C-arm rotation motor.");
        defineError(805, "Missing MCM module 5 for cassette motor / X&Y collimation.");
        defineError(806, "Missing MCM module 6 for tube head rotation.");
        defineError(807, "Missing MCM module 7 for Cu-filter motor.");
        defineError(808, "Missing MCM module 8 for tubehead lift function.");
        defineError(817, "Missing internal parts, DIN not found.");
        defineError(819, "Missing internal parts, Ceph CA not found.");
        defineError(210, "Open circuit in 0 - lift motor."); 
        defineError(211, "Open circuit in 1 - shoulder motor.");
        defineError(212, "Open circuit in 2 - elbow motor.");
        defineError(213, "Open circuit in 3 - temple restmotor.");
        defineError(214, "Open circuit in 4 - digiceph scan motor.");
        defineError(215, "Open circuit in 5 - C-arm rotation motor.");
        defineError(216, "Open circuit in 6 - receptor pan motor.");
        defineError(217, "Open circuit in 7 - X-collimator motor.");
        defineError(218, "Open circuit in 8 - Y-collimator motor.");
        defineError(219, "Open circuit in 9 - tube head rotation motor.");
        defineError(220, "Open circuit in 10 - Cu-filter motor.");
        defineError(221, "Open circuit in 11 - tubehead rotation motor.");
        defineError(341, "kV-signal (exposure time) too short/long.");
        defineError(270, "Timeout in lift motor mechanism.");
        defineError(284, "Timeout in patient support vertical movement mechanism.");
        defineError(274, "Timeout in Dimax Ceph scan mechanism");
        defineError(276, "Timeout in pan receptor motor mechanism");
        defineError(283, "Timeout in radiation shield mechanism");
        defineError(290, "Rotating tube head in wrong position.");
        defineError(620, "Error in PLANET \u2013 EXT data link");
        defineError(906, "Checksum error in PAN AEC EEPROM.");
        defineError(907, "Checksum error in CEPH AEC EEPROM.");
        defineError(180, "PAN - Exposure control not possible.");
        defineError(115, "PAN - Exposure control is receiving too much radiation.");
        defineError(116, "PAN - Exposure control is receiving too little radiation.");
        defineError(125, "CEPH - Exposure control is receiving too much radiation.");
        defineError(126, "CEPH - Exposure control is receiving too little radiation.");
        defineError(127, "CEPH-AEC exposure too long");
        defineError(915, "RTC RAM error");
        defineError(905, "Checksum error in tubehead EEPROM.");
        defineError(815, "Missing  internal  parts, TUBE  not  found.");
        defineError(904, "Checksum  error  in  RTC- EEPROM.");
        defineError(230, "Overcurrent detected in lift motor.");
        defineError(231, "Overcurrent detected in shoulder motor.");
        defineError(232, "Overcurrent detected in elbow motor.");
        defineError(233, "Overcurrent detected in temple rest/digiceph motor.");
        defineError(235, "Overcurrent detected in C-arm rotation motor.");
        defineError(236, "Overcurrent detected in receptor pan  / X&Y collimation motor.");
        defineError(237, "Overcurrent detected in X-collimator motor.");
        defineError(238, "Overcurrent detected in Y-collimator motor.");
        defineError(239, "Overcurrent detected in tube head rotation motor.");
        defineError(240, "Overcurrent detected in Cu-filter motor.");
        defineError(241, "Overcurrent detected in tubehead rotation motor.");
        defineError(201, "Shoulder motor - MCM-module oveheated.");
        defineError(202, "Elbow motor - MCM-module oveheated.");
        defineError(203, "Templerest/ digiceph scan MCM-module oveheated.");
        defineError(204, "MCM-module oveheated C-arm rotation motor.");
        defineError(205, "MCM-module oveheated receptor pan / X&Y collimation.");
        defineError(206, "MCM-module oveheated receptor rotation.");
        defineError(207, "MCM-module oveheated for receptor lift / X&Y collimation.");
        defineError(208, "Tubehead rotation function - MCM-module oveheated.");
        defineError(165, "Temperature of the tubehead too high for these exposure parameters.");
        defineError(166, "Maximum tubehead energy exceeded. Lower exposure parameters.");
        defineError(317, "Tube voltage overshooted suddenly without arching.");
        defineError(325, "Tube current overshooted suddenly without arching.");
        defineError(181, "Exposure interrupted by the workstation.");
        defineError(182, "Timeout in image data transmission.");
        defineError(183, "Attached sensor will not be suitable for selected program.");
        defineError(184, "Move 3D or Pan sensor aside.");
        defineError(185, "3D sensor not installed properly.");
        defineError(186, "No IP address defined for the 3D sensor.");
        defineError(188, "Attached sensor will not be suitable for selected volume size.");
        defineError(187, "Exposure interrupted by the reconstruction PC due to data transmission fault");
        defineError(628, "Error in communication with 3D sensor.");
        defineError(501, "+385 DC bus voltage too low.");
        defineError(629, "Ethernet cable is disconnected or it is broken.");
        defineError(630, "Error in GUI - ProMax communication.");
        defineError(710, "Primary y-collimator opening is too big.Adjust the lower blade up or the upper blade downward.");
        defineError(711, "3D Primary x-collimator opening is too wide.Adjust the left blade right or the right blade left.");
        defineError(189, "Exposure interrupted from GUI.");
        defineError(193, "Y-target out of allowed imaging area. Please adjust y-target between limits 68-72mm.");
        defineError(195, "Caution! Impression scan program must not be used in patient imaging!");
        defineError(196, "Remove all 3D / panoramic patient supports.");

        // Informational codes start here. Every one is above 999, which is what routes it to this
        // table in getDiagnosticText; for example, 1041 yields "Panoramic image taken." and 1111
        // yields the generic x-ray message.
        defineInfoText(1111,"Xray image taken.");
        defineInfoText(1001,"3D image taken.");
        defineInfoText(1002,"3D tooth image taken.");
        defineInfoText(1003,"3D teeth image taken.");
        defineInfoText(1004,"3D jaw image taken.");
        defineInfoText(1005,"3D face image taken.");
        defineInfoText(1006,"3D skull image taken.");
        defineInfoText(1007,"3D double scan image taken.");
        defineInfoText(1008,"3D triple scan image taken.");
        defineInfoText(1010,"3D model impression image taken.");
        defineInfoText(1011,"3D model plaster cast image taken.");
        defineInfoText(1020,"Proface image taken.");
        defineInfoText(1030,"3D nose image taken.");
        defineInfoText(1031,"3D sinus image taken.");
        defineInfoText(1032,"3D middle ear image taken.");
        defineInfoText(1033,"3D temporal bone image taken.");
        defineInfoText(1034,"3D vertebrae image taken.");
        defineInfoText(1035,"3D airways image taken.");
        defineInfoText(1040,"2D sinus image taken.");
        defineInfoText(1041,"Panoramic image taken.");
        defineInfoText(1042,"TMJ image taken.");
        defineInfoText(1043,"Tomography image taken.");
        defineInfoText(1044,"Cross-sections image taken.");
        defineInfoText(1050,"Ceph image taken.");
        defineInfoText(1051,"Proceph image taken.");
        defineInfoText(1100,"3D beam check calibration image taken.");
        defineInfoText(1101,"3D flat field calibration image taken.");
        defineInfoText(1102,"3D geometry calibration image taken.");
        defineInfoText(1103,"3D qa calibration image taken.");
        defineInfoText(1104,"Panoramic beam check calibration image taken.");
        defineInfoText(1105,"Panoramic flat field calibration image taken.");
        defineInfoText(1106,"Ceph beam check calibration image taken.");
        defineInfoText(1107,"Ceph flat field calibration image taken.");
        defineInfoText(1108,"Proface calibration image taken.");
    }


    /**
     * Returns the text for a diagnostic code. Code 0 gives an empty string,
     * codes above 999 are looked up among the info texts, the rest among the
     * error texts. Unknown codes give null.
     */
    public static String getDiagnosticText(int _id)
    {
        // Code 0 means "no diagnostic" and yields a non-null empty string, unlike an unknown code,
        // which yields null. Callers can show the result for 0 directly but must check for null
        // otherwise. Each call creates a new String object, so compare the result with equals, not
        // ==.
        if(_id == 0) return new String("");
        // The 999 boundary decides the table. 1041 goes to the info table and returns "Panoramic
        // image taken.". 105 goes to the fault table and returns the emergency stop text. 999 and
        // any negative code also go to the fault table, find no entry and return null. The boxed
        // Integer key matches the stored one because Integer equality and hashing are by value.
        if(_id > 999) return m_InfoTexts.get(new Integer(_id));
        else return m_ErrorTexts.get(new Integer(_id));
    }

}
