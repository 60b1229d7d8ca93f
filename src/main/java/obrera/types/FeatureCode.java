/*
 * Registry of licensable features and modules keyed by small int values. When the class loads, its
 * static block builds one shared instance per registered value, a table from FE-code strings to
 * those values, and per-software lists of values. Each instance holds its value, a display text
 * and a module field: for a top-level module this is one of the kind constants 0 to -3, and for a
 * feature it is the int value of its parent module. fromInt and valueOf read the instance table,
 * getFECodes scans the FE table in reverse, values(softwareID) turns a software list into
 * instances, and getModuleFeatures finds the children of one module. Every table is static and
 * filled only once, so the static block has to stay after the field declarations, because static
 * initializers run in textual order.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * Class for indicating licensed features
 */
public class FeatureCode implements Comparable<FeatureCode>, Serializable {

      
    // Romexis-X feature types:         
    public static final int RX_ROMEXIS = 0 ;
    /**
     * Constants run in one sequence from RX_ROMEXIS = 0 to 51, PM_ entries included. They serve as
     * keys of m_Instances, as values of m_FECodeMap and as parent references in m_Module, so each
     * value must stay distinct.
     */
    public static final int RX_3D_EXPLORER = 1 ;
    public static final int RX_3D_PANORAMIC_MODULE = 2 ;
    public static final int  RX_3D_CROSS_SECTIONS_MODULE = 3 ;
    public static final int  RX_3D_IMPLANT_MODULE = 4 ;
    public static final int  RX_SIMPLANT_LAUNCH = 5 ;
    public static final int  RX_PROCETA_LAUNCH = 6 ;
    public static final int  RX_DICOM_PRINT = 7 ;
    public static final int  RX_DICOM_FULL = 8 ;
    public static final int  RX_DENTAL_RECORD_MODULE = 9 ;
    public static final int  RX_CLINIC_MODULE = 10 ;
    public static final int  RX_EDUCATION_MODULE = 11 ;
    public static final int  RX_SCHEDULER_MODULE = 12 ;
    public static final int  RX_MEDICAL_HISTORY = 13 ;
    public static final int  RX_TREATMENT_PLANNING = 14 ;
    public static final int  RX_MUCOSAL_CHARTING = 15 ;
    public static final int  RX_EXTRAORAL_CHARTING = 16 ;
    public static final int  RX_CUSTOM_REPORTS = 17 ;
    public static final int  PM_PLANLINK_FOR_COMPACT_I = 18 ;
    public static final int  PM_CLINIC_CARE_SOFTWARE = 19 ;
    public static final int  RX_STUDIES = 20 ;
    public static final int  RX_VIEWER_FULL = 21 ;
    public static final int  RX_3D_TMJ_MODULE = 22 ;
    public static final int  RX_JAPANESE = 23 ;
    public static final int  RX_3D_TMJ_PLUS_IMPLANT_MODULE = 24 ;
    public static final int  RX_RADIOLOGY_INTERPRETATION_MODULE = 25 ;
    public static final int  RX_2D_IMPLANTS = 26 ;
    public static final int  RX_3D_SURFACE_SCAN_MODULE = 27 ;
    public static final int  RX_CLOUD_ACCESS = 28 ;
    public static final int  RX_CEPH_MODULE = 29 ;
    public static final int  RX_MEDICAL = 30 ;
    public static final int  RX_PLANSCAN_LAUNCH = 31 ;
    public static final int  RX_PLANCAD_LAUNCH = 32 ;
    public static final int  RX_CLOUD_SUBSCRIPTION_MODULE = 33 ;
    public static final int  RX_CLOUD_BRONZE = 34 ;
    public static final int  RX_CLOUD_SILVER = 35 ;
    public static final int  RX_CLOUD_GOLD = 36 ;
    public static final int  RX_CLOUD_PLATINUM = 37 ;
    public static final int  RX_CLOUD_DIAMOND = 38 ;
    public static final int  RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR = 39 ;
    public static final int  RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION = 40 ;
    public static final int  RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION = 41 ;
    public static final int  RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER = 42 ;
    public static final int  RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER = 43 ;
    public static final int  RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS = 44 ;
    public static final int  RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS = 45 ;
    public static final int  RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE = 46 ;
    public static final int  RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR = 47 ;
    public static final int  RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION = 48 ;
    public static final int  RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION = 49 ;
    public static final int  RX_HIDE_2D_IMAGING_MODULE = 50 ;
    public static final int  RX_PLANCAD_STL_EXPORT_LIMITED = 51 ;
    
    // Cache hashtable for FECode to int conversions:
    //    <FE-code, FeatureCode enum int value>
    private static Hashtable<String, Integer>m_FECodeMap = new Hashtable<>() ;
       
          
    
    /**
     * Static storage for instances:
     */
    private static Hashtable<Integer, FeatureCode> m_Instances = new  Hashtable<Integer, FeatureCode>();

    /**
     * Map that associates software with lists of modules and features:
     */
    private static Vector<Vector<Integer>> m_SW_ModsAndFeats = new Vector<>() ;
    /**
     * Each list is filled in the static block and then stored in m_SW_ModsAndFeats, where its
     * position is the software id. The order inside a list is the order in which values() returns
     * it.
     */
    private static Vector<Integer> m_RX_ModsAndFeats = new Vector<>() ;
    private static Vector<Integer> m_CC_ModsAndFeats = new Vector<>() ;
    private static Vector<Integer> m_Viewer_ModsAndFeats = new Vector<>() ;
      
     /** Module types */    
    public static final int NUMBER_MODULE = 0;
    /**
     * Kinds are 0 or negative, while child entries store parent values of 1 or more. NUMBER_MODULE
     * equals RX_ROMEXIS (0), so an m_Module of 0 always reads as a top-level number module and
     * never as a child of RX_ROMEXIS.
     */
    public static final int SITE_MODULE = -1;
    public static final int DATE_MODULE = -2;    
    public static final int CLOUD_MODULE = -3;

    private final int m_Value;
    /**
     * Example: RX_3D_PANORAMIC_MODULE stores 1 here (its parent RX_3D_EXPLORER), while
     * RX_3D_EXPLORER itself stores NUMBER_MODULE.
     */
    private final int m_Module;
    private final String m_Text;
    
    
    /**
     * Static init:
     */
    static {

        // Features:
        init(FeatureCode.RX_3D_EXPLORER, FeatureCode.NUMBER_MODULE, "3D Explorer");
        // Only values passed to init get an instance. RX_ROMEXIS and RX_3D_TMJ_PLUS_IMPLANT_MODULE
        // are never passed, so fromInt returns null for them. Parents are stored as plain ints, so
        // the order of these calls does not matter.
        init(FeatureCode.RX_3D_PANORAMIC_MODULE, FeatureCode.RX_3D_EXPLORER, "3D Panoramic Module");
        init(FeatureCode.RX_3D_CROSS_SECTIONS_MODULE, FeatureCode.RX_3D_EXPLORER, "3D Cross Sections Module");
        init(FeatureCode.RX_3D_IMPLANT_MODULE, FeatureCode.RX_3D_EXPLORER, "3D Implant Planning Module");
        init(FeatureCode.RX_3D_TMJ_MODULE, FeatureCode.RX_3D_EXPLORER, "3D TMJ Module");
        init(FeatureCode.RX_3D_SURFACE_SCAN_MODULE, FeatureCode.RX_3D_EXPLORER, "3D ProFace Module");
        init(FeatureCode.RX_SIMPLANT_LAUNCH, FeatureCode.RX_3D_EXPLORER, "Quick Launch for Simplant");
        init(FeatureCode.RX_PROCETA_LAUNCH, FeatureCode.RX_3D_EXPLORER, "Quick Launch for Procera");
        init(FeatureCode.RX_DICOM_PRINT,        FeatureCode.SITE_MODULE, "DICOM Print");
        init(FeatureCode.RX_DICOM_FULL,     FeatureCode.SITE_MODULE, "DICOM Full");
        init(FeatureCode.RX_STUDIES,     FeatureCode.SITE_MODULE, "Studies");
        init(FeatureCode.RX_2D_IMPLANTS, FeatureCode.SITE_MODULE, "2D Implants");
        init(FeatureCode.RX_RADIOLOGY_INTERPRETATION_MODULE, FeatureCode.SITE_MODULE, "Radiology Interpretation Module");
        init(FeatureCode.RX_JAPANESE, FeatureCode.SITE_MODULE, "Japanese Language Support");        
        init(FeatureCode.RX_DENTAL_RECORD_MODULE, FeatureCode.NUMBER_MODULE, "Digital Dental Record Module"); 
        init(FeatureCode.RX_MEDICAL_HISTORY, FeatureCode.RX_DENTAL_RECORD_MODULE, "Medical/Dental History");
        init(FeatureCode.RX_TREATMENT_PLANNING, FeatureCode.RX_DENTAL_RECORD_MODULE, "Treatment Planning");
        init(FeatureCode.RX_MUCOSAL_CHARTING, FeatureCode.RX_DENTAL_RECORD_MODULE, "Mucosal Charting");
        init(FeatureCode.RX_EXTRAORAL_CHARTING, FeatureCode.RX_DENTAL_RECORD_MODULE, "Extraoral Charting");
        init(FeatureCode.RX_CLINIC_MODULE, FeatureCode.NUMBER_MODULE, "Clinic Management Module");
        init(FeatureCode.RX_EDUCATION_MODULE, FeatureCode.NUMBER_MODULE, "Report Module");
        init(FeatureCode.RX_CUSTOM_REPORTS, FeatureCode.RX_EDUCATION_MODULE, "Custom Reports");
        init(FeatureCode.RX_SCHEDULER_MODULE, FeatureCode.NUMBER_MODULE, "Scheduler Module");
        init(FeatureCode.RX_CLOUD_ACCESS, FeatureCode.SITE_MODULE, "Planmeca Online");
        init(FeatureCode.RX_CEPH_MODULE, FeatureCode.NUMBER_MODULE, "Ceph Module");
        init(FeatureCode.RX_MEDICAL, FeatureCode.SITE_MODULE, "Medical Version");
        // The three PlanCAD entries are DATE_MODULE top-level modules. The subscription-term
        // entries below name them as parents, so getModuleFeatures on RX_PLANSCAN_LAUNCH returns
        // values 39, 40 and 41.
        init(FeatureCode.RX_PLANSCAN_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Scan");
        init(FeatureCode.RX_PLANCAD_LAUNCH, FeatureCode.DATE_MODULE, "PlanCAD Easy - Design");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, FeatureCode.DATE_MODULE, "PlanCAD Easy - Scan+Design");
        init(FeatureCode.RX_PLANCAD_STL_EXPORT_LIMITED, FeatureCode.SITE_MODULE, "Deny CAD/CAM STL Export");
        init(FeatureCode.PM_PLANLINK_FOR_COMPACT_I, FeatureCode.NUMBER_MODULE, "PlanLink interface for Compact i unit");
        init(FeatureCode.PM_CLINIC_CARE_SOFTWARE, FeatureCode.NUMBER_MODULE, "Planmeca Romexis Clinic Edition software");
        init(FeatureCode.RX_VIEWER_FULL,        FeatureCode.SITE_MODULE, "Romexis Viewer Full");
        
        // End User License special features
        init(FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, FeatureCode.CLOUD_MODULE, "Romexis Cloud Subscription");
        init(FeatureCode.RX_CLOUD_BRONZE, FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, "Bronze level");
        init(FeatureCode.RX_CLOUD_SILVER, FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, "Silver level");
        init(FeatureCode.RX_CLOUD_GOLD, FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, "Gold level");
        init(FeatureCode.RX_CLOUD_PLATINUM, FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, "Platinum level");
        init(FeatureCode.RX_CLOUD_DIAMOND, FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE, "Diamond level");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR, FeatureCode.RX_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 1st year subscription");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION, FeatureCode.RX_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 3 year subscription extension");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION, FeatureCode.RX_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 5 year subscription extension");
        init(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER, FeatureCode.RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Single user");
        init(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER, FeatureCode.RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Additional user");
        init(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS, FeatureCode.RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 5 users");
        init(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS, FeatureCode.RX_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 10 users");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR, FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 1st year subscription");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION, FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 3 year subscription extension");
        init(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION, FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 5 year subscription extension");
        init(FeatureCode.RX_HIDE_2D_IMAGING_MODULE, FeatureCode.SITE_MODULE, "Hide 2D Imaging module from CAD/CAM only license");
        
        
        // FE-code to feature map:
        initFE("FE001383", FeatureCode.RX_ROMEXIS);
        // Several FE codes may map to one value, as here, where two codes both give
        // RX_3D_EXPLORER. Keys must be distinct, because Hashtable.put replaces the earlier
        // mapping of a repeated key.
        initFE("FE001386", FeatureCode.RX_3D_EXPLORER);
        initFE("FE001390", FeatureCode.RX_3D_EXPLORER);
        initFE("FE001388", FeatureCode.RX_3D_PANORAMIC_MODULE);
        initFE("FE001387", FeatureCode.RX_3D_CROSS_SECTIONS_MODULE);
        initFE("FE001389", FeatureCode.RX_3D_IMPLANT_MODULE);
        initFE("FE002190", FeatureCode.RX_3D_TMJ_MODULE);
        initFE("FE003028", FeatureCode.RX_3D_SURFACE_SCAN_MODULE);
        // Value 24 has no instance, so this FE code resolves to an int that fromInt cannot turn
        // into an object.
        initFE("FE002215", FeatureCode.RX_3D_TMJ_PLUS_IMPLANT_MODULE);
        initFE("FE001393", FeatureCode.RX_DICOM_FULL);
        initFE("FE002018", FeatureCode.RX_DICOM_FULL);
        initFE("FE001392", FeatureCode.RX_SIMPLANT_LAUNCH);
        initFE("FE001394", FeatureCode.RX_PROCETA_LAUNCH);
        initFE("FE001450", FeatureCode.RX_DICOM_PRINT);
        initFE("FE002017", FeatureCode.RX_DICOM_PRINT);
        initFE("FE001803", FeatureCode.PM_CLINIC_CARE_SOFTWARE);
        initFE("FE001804", FeatureCode.PM_PLANLINK_FOR_COMPACT_I);
        initFE("FE001833", FeatureCode.RX_CLINIC_MODULE);
        initFE("FE002727", FeatureCode.RX_2D_IMPLANTS);
        initFE("FE002728", FeatureCode.RX_RADIOLOGY_INTERPRETATION_MODULE);
        initFE("FE003127", FeatureCode.RX_CEPH_MODULE);
        
        // End user license FE codes:
        initFE("FE003430", FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE);
        initFE("FE003684", FeatureCode.RX_CLOUD_BRONZE);
        initFE("FE003431", FeatureCode.RX_CLOUD_SILVER);
        initFE("FE003432", FeatureCode.RX_CLOUD_GOLD);
        initFE("FE003433", FeatureCode.RX_CLOUD_PLATINUM);
        initFE("FE003434", FeatureCode.RX_CLOUD_DIAMOND);
        initFE("FE003557", FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
        initFE("FE003559", FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
        initFE("FE003560", FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);
        initFE("FE003678", FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
        initFE("FE003603", FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
        initFE("FE003598", FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
        initFE("FE003599", FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS);
        initFE("FE003561", FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
        initFE("FE003563", FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
        initFE("FE003564", FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);
        
        
        // RX features and modules:
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_EXPLORER);
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_PANORAMIC_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_CROSS_SECTIONS_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_IMPLANT_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_TMJ_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_SIMPLANT_LAUNCH);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PROCETA_LAUNCH);
        m_RX_ModsAndFeats.add(FeatureCode.RX_DICOM_PRINT);
        m_RX_ModsAndFeats.add(FeatureCode.RX_DICOM_FULL);
        m_RX_ModsAndFeats.add(FeatureCode.RX_DENTAL_RECORD_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLINIC_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_EDUCATION_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_SCHEDULER_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_MEDICAL_HISTORY);
        m_RX_ModsAndFeats.add(FeatureCode.RX_TREATMENT_PLANNING);
        m_RX_ModsAndFeats.add(FeatureCode.RX_MUCOSAL_CHARTING);
        m_RX_ModsAndFeats.add(FeatureCode.RX_EXTRAORAL_CHARTING);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CUSTOM_REPORTS);
        m_RX_ModsAndFeats.add(FeatureCode.RX_STUDIES);
        m_RX_ModsAndFeats.add(FeatureCode.RX_JAPANESE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_RADIOLOGY_INTERPRETATION_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_2D_IMPLANTS);
        m_RX_ModsAndFeats.add(FeatureCode.RX_3D_SURFACE_SCAN_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_ACCESS);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CEPH_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_MEDICAL);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_SUBSCRIPTION_MODULE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_BRONZE);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_SILVER);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_GOLD);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_PLATINUM);
        m_RX_ModsAndFeats.add(FeatureCode.RX_CLOUD_DIAMOND);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANSCAN_LAUNCH);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_LAUNCH);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_STL_EXPORT_LIMITED);
        
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_DESIGN_ONLY_10_USERS);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
        m_RX_ModsAndFeats.add(FeatureCode.RX_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);    
        m_RX_ModsAndFeats.add(FeatureCode.RX_HIDE_2D_IMAGING_MODULE);    
        
        // CC features and modules:
        m_CC_ModsAndFeats.add(FeatureCode.PM_CLINIC_CARE_SOFTWARE);
        
        // Viewer features and modules:
        m_Viewer_ModsAndFeats.add(FeatureCode.RX_VIEWER_FULL);
        
        
        // Add the vectors to the map:
        m_SW_ModsAndFeats.add(m_RX_ModsAndFeats) ;
        // The list index is the softwareID given to values(): 0 is RX, 1 is CC and 2 is the
        // viewer, which matches ViewerLicense.getLicensedSoftwareId returning 2.
        m_SW_ModsAndFeats.add(m_CC_ModsAndFeats) ;
        m_SW_ModsAndFeats.add(m_Viewer_ModsAndFeats) ;
        // Slot 3 holds the same Vector object as slot 0, so values(3) equals values(0), and an add
        // to either slot shows in both.
        m_SW_ModsAndFeats.add(m_RX_ModsAndFeats);
   }
    
    
    /**
     * Hashtable.put replaces silently, so a second init call with the same value would overwrite
     * the first instance.
     */
    private static void init(int value, int module, String text) {
        FeatureCode e = new FeatureCode(value, module, text);

        m_Instances.put(value, e);
    }

    
    private static void initFE(String fecode,  int module) {
        m_FECodeMap.put(fecode, module);
    }
    

    /**
     * Returns module name corresponding the given
     * @param module E.g. FeatureCode.RX_3D_EXPLORER
     * @return E.g. "3D Explorer"
     */
    public static String getText(int module) {
        // Uses fromInt, so the value must be one that init registered in the static block.
        return fromInt(module).m_Text;
    }
    
    
    /**
     * Returns all FE-codes that correspond to given module
     * @param module Module int value
     * @return List of FE-codes
     */
    public static LinkedList<String> getFECodes(int module) {

        LinkedList<String> list = new  LinkedList<String>() ; 
        
        // containsValue already scans every entry. When it finds nothing the result is an empty
        // list, as for RX_STUDIES, which has no FE code.
        if (m_FECodeMap.containsValue(module)) {

            for (Map.Entry<String, Integer> entry : m_FECodeMap.entrySet()) {

                // The Integer from getValue() is unboxed to int here, so the comparison is numeric
                // and not by object identity.
                if (entry.getValue() == module) {

                    // Keys come out in Hashtable iteration order, not in the order of the initFE
                    // calls, so getFECodes(RX_DICOM_PRINT) yields FE001450 and FE002017 in either
                    // order.
                    list.add(entry.getKey()) ; 

                }
            }
        }
        
        return list ; 
    }
    

    public static FeatureCode valueOf(int i) {
        // Unlike fromInt, a value with no instance raises IllegalArgumentException instead of
        // returning null.
        if (!m_Instances.containsKey(i)) {
            throw new IllegalArgumentException(
                    "FeatureCode: no instance for int value, " + i);
        }

        return m_Instances.get(i);
    }

    public static FeatureCode fromInt(int n) {
        // Returns null for any value that init never registered.
        return m_Instances.get(n);
    }
 
    
    /**
     * Returns a list of all feature enums that belong to given software project
     * @param softwareID Index of the software project
     * @return List of features and modules of the software
     */
    public static LinkedList<FeatureCode> values(int softwareID) {
        
        Vector<Integer> modsAndFeats = m_SW_ModsAndFeats.get(softwareID) ; 
        if (modsAndFeats == null) {
            System.out.println("FeatureCode:values - softwareID is not valid.") ; 
        }              
        LinkedList<FeatureCode> list = new LinkedList<FeatureCode>() ; 
       
        for (int i=0; i<modsAndFeats.size(); i++) {
            // Each stored int is mapped through m_Instances, and ints without an instance are left
            // out rather than added as null. values(1) returns one element, the Clinic Edition
            // entry.
            FeatureCode fc = m_Instances.get(modsAndFeats.get(i)) ;
            if (fc != null) {
                list.add(fc) ;
            }
        }        
        return list;
    }

    
    

    /**
     * The constructor does not register in m_Instances; only init does. ViewerLicense.readFromFile
     * builds unregistered instances with empty text and NUMBER_MODULE this way.
     */
    public FeatureCode(int value, int module, String text) {
        m_Value = value;
        m_Module = module;
        m_Text = text;
    }

    public int intValue() {
        return m_Value;
    }

    
    public boolean isModule() {
        // Tests only three kinds. A feature whose m_Module is a parent value of 1 or more gives
        // false, and so does the CLOUD_MODULE (-3) cloud subscription entry.
        return m_Module == FeatureCode.NUMBER_MODULE  ||  m_Module == FeatureCode.SITE_MODULE  ||  m_Module == FeatureCode.DATE_MODULE ;
    }

    
    /**
     * Return the module that the feature relates to.
     * @return  Integer indicating the module type [NUMBER_MODULE, SITE_MODULE, DATE_MODULE or CLOUD_MODULE] or the parent module
     */
    public int getModuleType() {
        // Returns the same field as getModuleInt: a kind when it is 0 or negative, a parent value
        // when it is positive.
        return m_Module;
    }
    
     /**
     * Return the module that the feature relates to.
     * @return  Integer indicating the module enum int value
     */
    public int getModuleInt() {
        return m_Module;
    }

    
    @Override
    public String toString() {
        // For instances read by ViewerLicense this text is empty.
        return m_Text;
    }
    
    
    /** Returns a list of features that depend on module */
    public LinkedList<FeatureCode> getModuleFeatures() {
        // Scans every registered instance and keeps those whose m_Module equals this m_Value. On
        // RX_3D_EXPLORER (1) it returns values 2, 3, 4, 5, 6, 22 and 27.
        LinkedList<FeatureCode> list = new LinkedList<FeatureCode>() ; 
        
        Iterator it = m_Instances.entrySet().iterator();        
        while (it.hasNext()) {
            
            Map.Entry pairs = (Map.Entry)it.next();
            FeatureCode code = (FeatureCode)pairs.getValue() ; 
            if (code.m_Module == m_Value) {
                list.add(code) ; 
            }
        }        
        // Sorting is needed because Hashtable iteration order is unspecified; compareTo puts the
        // list in ascending value order.
        Collections.sort(list) ; 
        return list ; 
    }
    
    

    
    @Override
    public int compareTo(FeatureCode fc) {
        // Ascending by m_Value: 3D Explorer (1) compared with 3D Panoramic (2) gives -1.
        return this.m_Value - fc.m_Value;
    }
}
