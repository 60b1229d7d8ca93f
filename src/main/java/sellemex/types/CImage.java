/*
 * Holds everything known about one stored image: its info record, numbered parameters, typed
 * attributes, annotations, image operations, 3D views, implants and surface parameters, plus pixel
 * data in several forms. Attributes act as a sparse key-value store keyed by the AT_* numbers:
 * typed getters all go through getAttrib, and the typed setters all go through replaceAttribute,
 * which updates a matching entry in place or appends a new one. Removal is mostly a status change
 * (3 for deleted, 5 for inactive operations) rather than taking an entry out of its list, and
 * isDirty reports whether any part has changed. The image and last-update date strings are built
 * on first request and cached in fields. Tooth-mask helpers turn the 32-bit mask of the info
 * record into placement, laterality and leftmost-tooth answers, which isIncluded uses for
 * filtering.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfaceParams;

//===> Class Declaration
/**
 *  CImage class contains all information of one stored image.
 */


public class CImage implements Serializable
{

    /**
     * Per-type thumbnail size limits, chosen by getMaxThumbnailSize from the image type; any type
     * not listed there falls back to THUMB_MAX_PAN.
     */
    public static final int     THUMB_MAX_INTRA   = 200;
    public static final int     THUMB_MAX_PAN     = 400;
    public static final int     THUMB_MAX_CEPH    = 300;
    public static final int     THUMB_MAX_CBCT    = 300;
    
    public static final int     DIAGNOSE_MAX_LENGTH                  = 5000;

    //--- image types
    public static final int     TYPE_PAN             = 1;
    public static final int     TYPE_CEPH            = 2;
    public static final int     TYPE_INTRA           = 3;
    public static final int     TYPE_PHOTO           = 4;
    public static final int     TYPE_CBCT            = 5;
    public static final int     TYPE_CR              = 6;
    public static final int     TYPE_OTHER           = 7;
    public static final int     TYPE_SURFACE_SCAN    = 8;
    public static final int     TYPE_BINARY          = 9;
    public static final int     TYPE_CALIBRATION     = 10;

    //--- image sub types
    public static final int     IST_3D_IMAGE         = 1;
    public static final int     IST_2D_SNAPHSOT      = 2;
    public static final int     IST_FACE_PHOTO       = 10;
    public static final int     IST_PAN_BITEWING     = 20;
    public static final int     IST_BEAM_CHECK       = 30;
    public static final int     IST_FLAT_FIELD       = 31;
    public static final int     IST_BAD_PIXEL_MAP    = 32;
    public static final int     IST_GEOMETRY         = 33;
    public static final int     IST_QA               = 34;
    public static final int     IST_PROSCANNER       = 50;
    public static final int     IST_TWAIN            = 51;
    public static final int     IST_PROFACE          = 100;
    public static final int     IST_RENDERING_SNAPSHOT = 110;
    public static final int     IST_IMPORT_MODEL     = 111;
    public static final int     IST_CEPH_TRACING     = 120;
    public static final int     IST_CADCAM_CASE      = 130;


    //--- source programs
    public static final int     SOURCE_PM_SENSOR    = 1;
    public static final int     SOURCE_PM_CAMERA    = 2;
    public static final int     SOURCE_IMPORTED     = 3;
    public static final int     SOURCE_CR_SCANNER   = 4;
    public static final int     SOURCE_TWAIN        = 5;
    public static final int     SOURCE_DICOM        = 6;
    public static final int     SOURCE_PM_PROFACE   = 7;
    public static final int     SOURCE_PM_AXCEPH   = 8;

    //--- placement
    public static final int     IMAGE_UPPER         = 1;
    public static final int     IMAGE_LOWER         = 2;
    public static final int     IMAGE_BITEWING      = 3;
    public static final int     IMAGE_PERIAPICAL    = 4;
    public static final int     IMAGE_LEFT          = 5;
    public static final int     IMAGE_RIGHT         = 6;


    /**
     * SUFFIXES and FORMATS are parallel arrays indexed by the FORMAT_* constants below, so one
     * index gives both the file suffix and the format label for the same format.
     */
    public static final String[]    SUFFIXES    = { "tif",
                                                    "jpg",
                                                    "bmp",
                                                    "png",
                                                    "dcm", 
                                                    "pro",
                                                    "bin" };
    public static final String[]    FORMATS     = { "TIFF",
                                                    "JPEG",
                                                    "BMP",
                                                    "PNG",
                                                    "DICOM",
                                                    "PROFACE",
                                                    "BINARY" };


    /**
     * These single suffix constants repeat the array entries one by one; SUFFIX_EMF is the only
     * suffix here that has no slot in SUFFIXES or FORMATS.
     */
    public static final String  SUFFIX_TIFF   = "tif";
    public static final String  SUFFIX_JPEG   = "jpg";
    public static final String  SUFFIX_BMP    = "bmp";
    public static final String  SUFFIX_PNG    = "png";
    public static final String  SUFFIX_DICOM  = "dcm";
    public static final String  SUFFIX_PROFACE  = "pro";
    public static final String  SUFFIX_BINARY = "bin";

    public static final String  SUFFIX_EMF    = "emf";

    /**
     * Index into SUFFIXES and FORMATS: for example FORMAT_DICOM is 4, which picks "dcm" from
     * SUFFIXES and "DICOM" from FORMATS.
     */
    public static final int     FORMAT_TIFF   = 0;
    public static final int     FORMAT_JPEG   = 1;
    public static final int     FORMAT_BMP    = 2;
    public static final int     FORMAT_PNG    = 3;
    public static final int     FORMAT_DICOM  = 4;
    public static final int     FORMAT_PROFACE  = 5;
    public static final int     FORMAT_BINARY = 6;

    /**
     * STORAGE_FAILED is 99 rather than the next number in the sequence, so code that compares
     * these values must not assume they are consecutive.
     */
    public static final int     STORAGE_SCHEDULED   = 1;
    public static final int     STORAGE_SUCCESSFUL  = 2;
    public static final int     STORAGE_NOT_SCHEDULED   = 3;
    public static final int     STORAGE_FAILED          = 99;

    public static final int     STORAGE_CMT_SUCCESSFUL  = 1;
    public static final int     STORAGE_CMT_FAILED      = 2;

    //-- Overlay types
    public static final int THRESHOLD_OVERLAY   = 0;
    public static final int SURFACE_SCAN_OVERLAY   = 1;


    //--- Image attributes
    public static final int     AT_IMAGE_PATH          = 1;
    public static final int     AT_IMAGE_COMMENTS      = 2;
    public static final int     AT_IMAGE_INSTANCE_UID  = 3;
    public static final int     AT_STUDY_INSTANCE_UID  = 4;
    public static final int     AT_ACCESSION_NUMBER    = 5;
    public static final int     AT_MODALITY            = 6;
    public static final int     AT_EXTERNAL_ID         = 7;
    public static final int     AT_SOURCE_IMAGE_ID     = 8;
    public static final int     AT_RETAKE_FROM_ID      = 9;
    public static final int     AT_LEFT_OFFSET         = 10;
    public static final int     AT_VOLTAGE             = 11;
    public static final int     AT_CURRENT             = 12;
    public static final int     AT_EXP_TIME            = 13;
    public static final int     AT_DAP                 = 14;
    public static final int     AT_SLICE_THICKNESS     = 15;
    public static final int     AT_SERIES_INSTANCE_UID = 16;
    public static final int     AT_SERIES_NUMBER       = 17;
    public static final int     AT_STUDY_ID            = 18;
    public static final int     AT_DETECTOR_ID         = 19;
    public static final int     AT_CALIBRATED_SCALE    = 20;
    public static final int     AT_OPERATORS_NAME      = 21;
    public static final int     AT_CLIENT_WS_ID        = 22;
    public static final int     AT_OPERATOR_ID         = 23;
    public static final int     AT_PHYSICIAN           = 24;
    public static final int     AT_SLICE_LOCATION      = 25;

    /**
     * The diagnose text is split over attribute types 30 through 49, which is 20 slots;
     * setDiagnose puts at most 260 characters in each, so up to 5200 characters fit and any text
     * beyond that is dropped.
     */
    private static final int    AT_DIAGNOSE_FIRST       = 30;   //--- spans n attributes
    private static final int    AT_DIAGNOSE_LAST        = 49;


    public static final int     AT_IS_PATIENT_PREGNANT = 50;
    public static final int     AT_THUMBNAIL_PATH      = 101;

//--  DICOM archive
    public static final int     AT_DICOM_STORAGE       = 102;
    public static final int     AT_DICOM_STORAGE_CMT   = 103;
    public static final int     AT_DICOM_QR            = 104;
    public static final int     AT_CLOUD_ID            = 105;

    /**
     * setPseudoPoints stores only the x coordinate of each point in these four slots, and
     * getPseudoPoints gives every point a y of 0.
     */
    public static final int     AT_PSEUDO_POINT_0      = 110; //RawImage pseudo colors mapping points - double values - 4 playpoints
    public static final int     AT_PSEUDO_POINT_1      = 111;
    public static final int     AT_PSEUDO_POINT_2      = 112;
    public static final int     AT_PSEUDO_POINT_3      = 113;

    /**
     * The value stored here is the int from Color.getRGB, and getPseudoColors rebuilds each colour
     * from it.
     */
    public static final int     AT_PSEUDO_COLOR_0      = 114; //RawImage pseudo colors -- integer RGB values -- 4 playpoints
    public static final int     AT_PSEUDO_COLOR_1      = 115;
    public static final int     AT_PSEUDO_COLOR_2      = 116;
    public static final int     AT_PSEUDO_COLOR_3      = 117;

    public static final int     AT_LTA_STATUS          = 130; //Long-time archive status - integer
    public static final int     AT_LTA_ID              = 131;
    public static final int     AT_LTA_PATH            = 132;


    /**
     * isArchived counts an image as archived only when AT_LTA_STATUS holds exactly this value; a
     * missing attribute reads as -1.
     */
    public static final int     LTA_CURRENTLY_ARCHIVED        = 1;
    public static final int     LTA_RETURNED_FROM_ARCHIVE     = 2;

    public static final int     AT_VOLUME_WIDTH               = 140;
    public static final int     AT_VOLUME_HEIGHT              = 141;
    public static final int     AT_VOLUME_FRAMES              = 142;
    public static final int     AT_VOLUME_OFFSET_TO_DATA      = 143;

    
    public static final int     AT_PROVIDER_ID                = 150;
    public static final int     AT_SCANNER_ID                 = 151;
    public static final int     AT_CLINIC_ID                  = 152;
    public static final int     AT_STUDY_ORDER                = 153;
    public static final int     AT_STUDY_DESCRIPTION          = 154;
    public static final int     AT_TEMPLATE_DESCRIPTION       = 155;    
    public static final int     AT_MANUFACTURER               = 160;
    public static final int     AT_MANUFACTURER_MODEL         = 161;
    public static final int     AT_DICOM_STATION_NAME         = 162;
    public static final int     AT_DICOM_INSTITUTION_NAME     = 163;
    public static final int     AT_DICOM_DEPARTMENT_NAME      = 164;

    public static final int     AT_SMARTPAN_LAYER             = 170;
    public static final int     AT_SMARTPAN_INSTANCE_UID      = 171;
    public static final int     AT_SMARTPAN_STACK_POSITION    = 172;
    public static final int     AT_SMARTPAN_WIDEST_SLOT       = 173;
    public static final int     AT_SMARTPAN_SLICE             = 174;
    
    public static final int     AT_DICOM_WINDOW               = 180;
    public static final int     AT_DICOM_LEVEL                = 181;
    public static final int     AT_REFERRING_PHYSICIAN        = 182;
    public static final int     AT_PERFORMING_PHYSICIAN       = 183;
    public static final int     AT_REQUESTING_PHYSICIAN       = 184;
    public static final int     AT_REQUESTED_PROCEDURE_DESCRIPTION    = 185;
    public static final int     AT_SERIES_DESCRIPTION         = 186;
    public static final int     AT_FRAME_OF_REFERENCE_UID     = 187;
    public static final int     AT_SNAPSHOT_TYPE              = 190;     //coronal, sagittal, axial, panoramic ...    
    public static final int     AT_SNAPSHOT_THICKNESS         = 191;     
    public static final int     AT_SNAPSHOT_DISTANCE          = 192;    
    public static final int     AT_RESLICER_SLICE             = 193;
    public static final int     AT_RESLICER_INSTANCE_UID      = 194;
    public static final int     AT_SNAPSHOT_ORIENTATION_ROW_AXIS = 195;
    public static final int     AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS = 196;
    public static final int     AT_SNAPSHOT_ORIENTATION_ROW_VECTOR  = 197;
    public static final int     AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR = 198;

    public static final int     AT_3D_RANGE_MINZ              = 200;
    public static final int     AT_3D_RANGE_MAXZ              = 201;
    public static final int     AT_3D_SIZE_RATIO              = 202;
    public static final int     AT_3D_CURRENT_PANORAMIC       = 203;   //-> AT_3D_PANORAMIC_CURVES
    public static final int     AT_3D_VOXEL_CUBE_THICKNESS    = 206;
    public static final int     AT_3D_VOXEL_CUBE_BOOLEANS     = 210;
    public static final int     AT_3D_VOXEL_CUBE_BUILTIN_VIEW1= 211;
    public static final int     AT_3D_VOXEL_CUBE_BUILTIN_VIEW2= 212;
    public static final int     AT_3D_VOXEL_CUBE_THRESHOLD2   = 213;
    public static final int     AT_3D_VOXEL_CUBE_GAMMA        = 214;
    public static final int     AT_3D_VOXEL_CUBE_REND_GAMMA   = 216;

    public static final int     AT_OVERLAY_TYPE               = 250;//=0: threshold overlay, =1: surface scan overlay

    public static final int     AT_3D_PANORAMIC_CURVES        = 300;
    
    public static final int     AT_3D_VOXEL_CUBE_USER_VIEWS   = 400;
    public static final int     AT_3D_VOXEL_CUBE_ANNO_VIEWS   = 500;


    public static final int     AT_PF_TRIANGLE_ARRAY_FILE = 300;
    public static final int     AT_PF_OFFSET_X         = 301;
    public static final int     AT_PF_OFFSET_Y         = 302;
    public static final int     AT_PF_OFFSET_Z         = 303;
    public static final int     AT_PF_OFFSET_ROT_X     = 304; //--- rotation angles in degrees
    public static final int     AT_PF_OFFSET_ROT_Y     = 305;
    public static final int     AT_PF_OFFSET_ROT_Z     = 306;
    
    public static final int     AT_PF_CAM_PAN          = 310;
    public static final int     AT_PF_CAM_TILT         = 311;
    public static final int     AT_PF_CAM_DIST         = 312;
    public static final int     AT_PF_CAM_FOV          = 313;
    public static final int     AT_PF_CAM_ZOOM         = 314;
    public static final int     AT_PF_COI_X            = 315; //center of interest
    public static final int     AT_PF_COI_Y            = 316;
    public static final int     AT_PF_COI_Z            = 317;

    /**
     * Each STL import slot spans 20 numbers from its file attribute: +1 to +3 are the x, y and z
     * offsets, +4 to +12 a 3x3 rotation matrix ordered M00 to M22, +13 to +15 the auto flags, +16
     * the file name and +17 the colour. For example, slot 2 starts at 1420, so its colour is at
     * 1437.
     */
    public static final int     AT_STL_IMPORT_FILE_1          = 1400;
    public static final int     AT_STIF1_OFFSET_X             = 1401;
    public static final int     AT_STIF1_OFFSET_Y             = 1402;
    public static final int     AT_STIF1_OFFSET_Z             = 1403;
    public static final int     AT_STIF1_OFFSET_ROT_M00       = 1404;
    public static final int     AT_STIF1_OFFSET_ROT_M01       = 1405;
    public static final int     AT_STIF1_OFFSET_ROT_M02       = 1406;
    public static final int     AT_STIF1_OFFSET_ROT_M10       = 1407;
    public static final int     AT_STIF1_OFFSET_ROT_M11       = 1408;
    public static final int     AT_STIF1_OFFSET_ROT_M12       = 1409;
    public static final int     AT_STIF1_OFFSET_ROT_M20       = 1410;
    public static final int     AT_STIF1_OFFSET_ROT_M21       = 1411;
    public static final int     AT_STIF1_OFFSET_ROT_M22       = 1412;
    public static final int     AT_STIF1_OFFSET_AUTO_XYZ      = 1413;
    public static final int     AT_STIF1_OFFSET_AUTO_ROT_XYZ  = 1414;
    public static final int     AT_STIF1_OFFSET_AUTO_ROT_CENTER_XYZ = 1415;
    public static final int     AT_STL_IMPORT_FILE_NAME_1     = 1416;
    public static final int     AT_STL_IMPORT_COLOR_1         = 1417;
    public static final int     AT_STL_IMPORT_FILE_2          = 1420;
    public static final int     AT_STIF2_OFFSET_X             = 1421;
    public static final int     AT_STIF2_OFFSET_Y             = 1422;
    public static final int     AT_STIF2_OFFSET_Z             = 1423;
    public static final int     AT_STIF2_OFFSET_ROT_M00       = 1424;
    public static final int     AT_STIF2_OFFSET_ROT_M01       = 1425;
    public static final int     AT_STIF2_OFFSET_ROT_M02       = 1426;
    public static final int     AT_STIF2_OFFSET_ROT_M10       = 1427;
    public static final int     AT_STIF2_OFFSET_ROT_M11       = 1428;
    public static final int     AT_STIF2_OFFSET_ROT_M12       = 1429;
    public static final int     AT_STIF2_OFFSET_ROT_M20       = 1430;
    public static final int     AT_STIF2_OFFSET_ROT_M21       = 1431;
    public static final int     AT_STIF2_OFFSET_ROT_M22       = 1432;
    public static final int     AT_STIF2_OFFSET_AUTO_XYZ      = 1433;
    public static final int     AT_STIF2_OFFSET_AUTO_ROT_XYZ  = 1434;
    public static final int     AT_STIF2_OFFSET_AUTO_ROT_CENTER_XYZ = 1435;
    public static final int     AT_STL_IMPORT_FILE_NAME_2     = 1436;
    public static final int     AT_STL_IMPORT_COLOR_2         = 1437;
    public static final int     AT_STL_IMPORT_FILE_3          = 1440;
    public static final int     AT_STIF3_OFFSET_X             = 1441;
    public static final int     AT_STIF3_OFFSET_Y             = 1442;
    public static final int     AT_STIF3_OFFSET_Z             = 1443;
    public static final int     AT_STIF3_OFFSET_ROT_M00       = 1444;
    public static final int     AT_STIF3_OFFSET_ROT_M01       = 1445;
    public static final int     AT_STIF3_OFFSET_ROT_M02       = 1446;
    public static final int     AT_STIF3_OFFSET_ROT_M10       = 1447;
    public static final int     AT_STIF3_OFFSET_ROT_M11       = 1448;
    public static final int     AT_STIF3_OFFSET_ROT_M12       = 1449;
    public static final int     AT_STIF3_OFFSET_ROT_M20       = 1450;
    public static final int     AT_STIF3_OFFSET_ROT_M21       = 1451;
    public static final int     AT_STIF3_OFFSET_ROT_M22       = 1452;
    public static final int     AT_STIF3_OFFSET_AUTO_XYZ      = 1453;
    public static final int     AT_STIF3_OFFSET_AUTO_ROT_XYZ  = 1454;
    public static final int     AT_STIF3_OFFSET_AUTO_ROT_CENTER_XYZ = 1455;
    public static final int     AT_STL_IMPORT_FILE_NAME_3     = 1456;
    public static final int     AT_STL_IMPORT_COLOR_3         = 1457;

    public static final int     AT_STL_IMPORT_FILE_4          = 1460;
    public static final int     AT_STIF4_OFFSET_X             = 1461;
    public static final int     AT_STIF4_OFFSET_Y             = 1462;
    public static final int     AT_STIF4_OFFSET_Z             = 1463;
    public static final int     AT_STIF4_OFFSET_ROT_M00       = 1464;
    public static final int     AT_STIF4_OFFSET_ROT_M01       = 1465;
    public static final int     AT_STIF4_OFFSET_ROT_M02       = 1466;
    public static final int     AT_STIF4_OFFSET_ROT_M10       = 1467;
    public static final int     AT_STIF4_OFFSET_ROT_M11       = 1468;
    public static final int     AT_STIF4_OFFSET_ROT_M12       = 1469;
    public static final int     AT_STIF4_OFFSET_ROT_M20       = 1470;
    public static final int     AT_STIF4_OFFSET_ROT_M21       = 1471;
    public static final int     AT_STIF4_OFFSET_ROT_M22       = 1472;
    public static final int     AT_STIF4_OFFSET_AUTO_XYZ      = 1473;
    public static final int     AT_STIF4_OFFSET_AUTO_ROT_XYZ  = 1474;
    public static final int     AT_STIF4_OFFSET_AUTO_ROT_CENTER_XYZ = 1475;
    public static final int     AT_STL_IMPORT_FILE_NAME_4     = 1476;
    public static final int     AT_STL_IMPORT_COLOR_4         = 1477;

    public static final int     AT_STL_IMPORT_FILE_5          = 1480;
    public static final int     AT_STIF5_OFFSET_X             = 1481;
    public static final int     AT_STIF5_OFFSET_Y             = 1482;
    public static final int     AT_STIF5_OFFSET_Z             = 1483;
    public static final int     AT_STIF5_OFFSET_ROT_M00       = 1484;
    public static final int     AT_STIF5_OFFSET_ROT_M01       = 1485;
    public static final int     AT_STIF5_OFFSET_ROT_M02       = 1486;
    public static final int     AT_STIF5_OFFSET_ROT_M10       = 1487;
    public static final int     AT_STIF5_OFFSET_ROT_M11       = 1488;
    public static final int     AT_STIF5_OFFSET_ROT_M12       = 1489;
    public static final int     AT_STIF5_OFFSET_ROT_M20       = 1490;
    public static final int     AT_STIF5_OFFSET_ROT_M21       = 1491;
    public static final int     AT_STIF5_OFFSET_ROT_M22       = 1492;
    public static final int     AT_STIF5_OFFSET_AUTO_XYZ      = 1493;
    public static final int     AT_STIF5_OFFSET_AUTO_ROT_XYZ  = 1494;
    public static final int     AT_STIF5_OFFSET_AUTO_ROT_CENTER_XYZ = 1495;
    public static final int     AT_STL_IMPORT_FILE_NAME_5     = 1496;
    public static final int     AT_STL_IMPORT_COLOR_5         = 1497;


    public static final int     AT_SF_STACKED_IN_VIEWER       = 500;
    public static final int     AT_WIDTH                      = 600;
    public static final int     AT_HEIGHT                     = 601;
    public static final int     AT_ROI_RECO                   = 610; //optional ROI reconstruction
    public static final int     AT_SOURCE_IMAGE_ID2           = 611; //source image id of used 2D rendering images in snapshots -- AT_SOURCE_IMAGE_ID == first 2D rendering image
    public static final int     AT_SOURCE_IMAGE_ID3           = 612;
    public static final int     AT_AINO_RECO                  = 613; //optional AINO reconstruction

    public static final int     AT_ATTACHMENT_TYPE            = 620;
    public static final int     AT_ATTACHMENT_APPROVAL        = 621;
    public static final int     AT_EVALUATION_APPROVAL        = 622;
    
    public static final int     AT_ATTACHMENT_ORIG_NAME       = 623; // original attachment file name
    public static final int     AT_ATTACHMENT_ORIG_TYPE       = 624; // original attachment type                       
    public static final int     AT_ATTACHMENT_PARENT_IMAGE_ID = 625; // attachment parent image id

    public static final int     AT_CALIB_SESSION_ID           = 700;
    public static final int     AT_CALIB_GRAB_UID             = 701;
    public static final int     AT_CALIB_FILE_PATH            = 702;

    public static final int     AT_CALIB_SENSOR_TYPE          = 710;
    public static final int     AT_CALIB_BINNING_TYPE         = 711;
    public static final int     AT_CALIB_IMAGING_MODE         = 712;
    public static final int     AT_CALIB_PROGRAM              = 713;

    public static final int     AT_IS_CALIB_RAW                 = 720;
    public static final int     AT_FLATFIELD_EXPOSURE_INDEX     = 721;
    public static final int     AT_BAD_PIXEL_COUNT              = 722; //number of bad pixels in the map
    public static final int     AT_PROFACE_EXP_VALUE            = 723;

    public static final int     AT_CONTRAST                   = 730;
    public static final int     AT_BRIGHTNESS                 = 731;
    public static final int     AT_SHARPNESS                  = 732;
    public static final int     AT_ACTIVE_PROFACE_OVERLAY     = 733;

   public static final int      AT_PLANSCAN_SCAN_ID           = 740; // PlanScan Scan UID
   
   public static final int      AT_AXCEPH_ANALYSIS            = 800;
   public static final int      AT_AXCEPH_SUPERIMPOSITION     = 801;
   public static final int      AT_AXCEPH_ANALYSIS_FILENAME   = 802; // name of AI tracing file
   public static final int      AT_AXCEPH_IMG_REFERENCE       = 803; // referenced image, name
   public static final int      AT_AXCEPH_ANALYSIS_REFERENCE  = 804; // reference file, name, if present. Name only
   public static final int      AT_AXCEPH_REPORT_FILENAME     = 805; // AI report filename
   public static final int      AT_AXCEPH_VTO                 = 806;
   public static final int      AT_AXCEPH_VTO_PREDICTION      = 807; 
   
   /**
    * The PDF and EMF report ranges each have 49 slots, 901 to 949 and 951 to 999, and each is
    * preceded by its count attribute.
    */
   public static final int      AT_AXCEPH_REPORT_PDF_COUNT    = 900; // REPORT transfer attribs for data import
   public static final int      AT_AXCEPH_REPORT_PDF_FIRST    = 901; // REPORT transfer attribs for data import
   public static final int      AT_AXCEPH_REPORT_PDF_LAST     = 949;
   public static final int      AT_AXCEPH_REPORT_EMF_COUNT    = 950; // REPORT transfer attribs for data import
   public static final int      AT_AXCEPH_REPORT_EMF_FIRST    = 951; // REPORT transfer attribs for data import
   public static final int      AT_AXCEPH_REPORT_EMF_LAST     = 999;

   public static final int      AT_IMPORTED_FILE_ORIG_NAME     = 1000; 
   
   /**
    * Eleven attribute slots, 1001 through 1011 inclusive.
    */
   public static final int      AT_FIRST_ATTACHMENT_FOR_STL    = 1001; // STL or mesh data first attached with images
   public static final int      AT_LAST_ATTACHMENT_FOR_STL     = 1011;
      
   public static final int      AT_CADCAM_STL_TYPE             = 1100; 
   public static final int      AT_CADCAM_CASENAME             = 1101; 
   public static final int      AT_CADCAM_SUMMARY_FILE         = 1102; 
   public static final int      AT_CADCAM_SCAN_ID              = 1103; 
   public static final int      AT_CADCAM_CASE_TIMESTAMP       = 1104;
   public static final int      AT_AXCEPH_STAGE_ID             = 1110; //  - AXEPH stage info for SMP   
   public static final int      AT_AXCEPH_STAGEDATE            = 1111; //  - AXEPH stage date for SMP   
   public static final int 	   AT_CADCAM_PLY_BINARY 		  = 1121; //  - Binary data for PlanScan case opposite stl-files
   
   /**
    * The point range slots run from 1201 to 1250 and the point name slots from 1251 to 1300, so
    * each block has 50 entries.
    */
   public static final int      AT_CADCAM_PTS_RANGE_INDEX      = 1200; //  - marks ranges for p-t-s export
   public static final int      AT_CADCAM_PTS_RANGE_FIRST      = 1201;
   public static final int      AT_CADCAM_PTS_RANGE_LAST       = 1250; // reserve 50
   public static final int      AT_CADCAM_PTS_NAME_FIRST       = 1251; //  - point names, 1,2,3,4,5... order acronyme 
   public static final int      AT_CADCAM_PTS_NAME_LAST        = 1300; // reserve 50
   
    public static final int SNAPSHOT_EXPLORER_CORONAL        = 1;
    public static final int SNAPSHOT_EXPLORER_SAGITTAL       = 2;
    public static final int SNAPSHOT_EXPLORER_AXIAL          = 3;
    public static final int SNAPSHOT_PANORAMIC_SAGITTAL      = 4;
    public static final int SNAPSHOT_PANORAMIC_AXIAL         = 5;
    public static final int SNAPSHOT_PANORAMIC_PANORAMIC     = 6;
    public static final int SNAPSHOT_IMPLANT_AXIAL           = 7;
    public static final int SNAPSHOT_IMPLANT_PANORAMIC       = 8;
    public static final int SNAPSHOT_IMPLANT_SECTIONAL       = 9;
    public static final int SNAPSHOT_TMJ_AXIAL               = 10;
    public static final int SNAPSHOT_TMJ_RIGHT_SECTIONAL     = 11;
    public static final int SNAPSHOT_TMJ_LEFT_SECTIONAL      = 12;
    public static final int SNAPSHOT_RENDERING               = 13;
    
    public static final String SYSID_ROMEXIS                = "planmeca.romexis";
    public static final String SYSID_DIMAXIS                = "planmeca.dimaxis";



    /**
     * The central record holding type, source, dates, pixel size and tooth mask; getImageID,
     * getImageType and getImageSubType guard against it being null, but most other methods use it
     * directly.
     */
    private ImageInfo                   m_ImageInfo;
    /**
     * Cache filled by getImageDateTime; setImageDate clears it so the next call rebuilds the
     * string.
     */
    private String                      m_ImageDateTime;
    /**
     * Cache filled by getUpdatedDateTime together with the three fields below; while it is null,
     * getUpdatedBy, getUpdatedDate and getUpdatedTime run the computation first.
     */
    private String                      m_UpdatedDateTime;
    private int                         m_UpdatedBy;
    private int                         m_UpdatedDate;
    private int                         m_UpdatedTime;
    /**
     * These five lists may be null when the image was built without them, which is why most
     * methods that walk them check for null first.
     */
    private LinkedList<ImageParam>      m_ImageParams;
    private LinkedList<ImageAttrib>     m_ImageAttribs;
    private LinkedList<CAnnotation>     m_CAnnotations;
    private LinkedList<CImageOp>        m_CImageOps;
    private LinkedList<CView3d>         m_3DViews;
    /**
     * Implants and surface parameters start as empty lists, so addImplant and addSurfaceParams can
     * append without creating the list.
     */
    private LinkedList<CImplant>        m_Implants = new LinkedList<>();
    private LinkedList<SurfaceParams>   m_SurfaceParams = new LinkedList<>();

    /**
     * The pixel data may be held as a plain byte array, a TransferImage, a RawImage or surface
     * scan bytes; resetImageData clears all four, while resetImageArr clears only the byte array.
     */
    private byte[]              m_arrImage;
    private TransferImage       m_TransferImage;
    private RawImage            m_RawImage;
    private byte[]              m_SurfaceScanImage;
    private Object              m_SurfaceModel;
    
    private boolean             m_IsThumbnail;
    private boolean             m_IsReadOnly;
    
    private String              m_radiologicalFindings;

    /**
     * Built once when the class is initialised: 4 individual types plus every number from 901 to
     * 999, which gives 103 entries.
     */
    public static final int[] IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS = listBinaryFileAttribs();
 
    //---------------- single and plural image files --------------
    private CImage()
    {
    }
    /**
     * Stores every argument by reference without copying it, so the caller and this image share
     * the same lists and array. Lists other than implants may be null.
     */
    public CImage(ImageInfo imageInfo,
            LinkedList<ImageParam> imageParams,
            LinkedList<ImageAttrib> imageAttributes,
            TransferImage transImage, byte[] arrImage,
            LinkedList<CAnnotation> cannotations,
            LinkedList<CImageOp> cimageOps,
            LinkedList<CImplant> implants)
    {

        m_ImageInfo = imageInfo;
        m_ImageParams = imageParams;
        m_ImageAttribs = imageAttributes;
        m_TransferImage = transImage;
        m_arrImage = arrImage;
        m_CAnnotations = cannotations;
        m_CImageOps = cimageOps;
        // A null implants argument leaves the empty list from the field initializer in place, so
        // the implant methods never see a null list through this constructor.
        if (implants != null)
            m_Implants = implants;
    }
    /**
     * Reports whether a type falls in the STL import block, 1400 through 1497 inclusive; numbers
     * in the gaps between slots, such as 1418, also count.
     */
    public static boolean isSTLImportAttrib(int attribType)
    {
        if ((attribType > AT_STL_IMPORT_FILE_1-1) && (attribType < AT_STL_IMPORT_COLOR_5+1)) return true;
        return false;
    }
    /**
     * Builds the type list for IMAGE_SPECIFIC_BINARY_FILE_ATTRIBS by collecting the values in an
     * ArrayList and then copying them into an int array of exactly that size.
     */
    private static int[] listBinaryFileAttribs()
    {
        int INDIVIDUAL_BINARY_FILE_ATTRIBS[]= {AT_PF_TRIANGLE_ARRAY_FILE, AT_AXCEPH_ANALYSIS, AT_AXCEPH_SUPERIMPOSITION, AT_AXCEPH_VTO };

        int ALL_BINARY_FILE_ATTRIBS[] = {};

        ArrayList<Integer> allBinaryFileAttribs = new ArrayList<Integer>();
        
        for (int i=0; i<INDIVIDUAL_BINARY_FILE_ATTRIBS.length; i++) allBinaryFileAttribs.add(INDIVIDUAL_BINARY_FILE_ATTRIBS[i]);
        // Walks the whole span from 901 to 999 without skipping anything, so
        // AT_AXCEPH_REPORT_EMF_COUNT (950) is included along with both the PDF and the EMF slots.
        for (int i=CImage.AT_AXCEPH_REPORT_PDF_FIRST; i<(CImage.AT_AXCEPH_REPORT_EMF_LAST+1); i++) allBinaryFileAttribs.add(i);
        
        ALL_BINARY_FILE_ATTRIBS = new int[allBinaryFileAttribs.size()];
        
        for (int n=0; n<allBinaryFileAttribs.size(); n++) ALL_BINARY_FILE_ATTRIBS[n] = allBinaryFileAttribs.get(n);
        
        return ALL_BINARY_FILE_ATTRIBS;
    }

    //--- clone image
    public CImage(CImage image)
    {
        // A shallow copy: the new image shares the same info object, lists and byte array as the
        // source. 3D views, raw image, surface model and scan, surface parameters, flags and
        // caches are not carried over, and the copy gets its own empty surface parameter list.
        this(image.m_ImageInfo,
                image.m_ImageParams,
                image.m_ImageAttribs,
                image.m_TransferImage, image.m_arrImage, image.m_CAnnotations, image.m_CImageOps, image.m_Implants);
    }

    public CImage(ImageInfo imageInfo,byte[] arrImage)
    {
        // Only the info record and the byte array are set; all lists except implants and surface
        // parameters stay null.
        this(imageInfo, null,null, null, arrImage, null, null, null);
    }
    public CImage(ImageInfo imageInfo,
                        LinkedList<ImageParam> imageParams,
                        LinkedList<ImageAttrib> imageAttributes)
    {
        // Metadata only, with no pixel data, annotations or operations.
        this(imageInfo, imageParams,imageAttributes, null, null, null, null, null);
    }

    /**
     * Checks the info record first and then each list in turn, stopping at the first dirty entry;
     * a null list counts as clean. m_ImageInfo must not be null here.
     */
    public boolean isDirty(){
        boolean dirty = m_ImageInfo.isDirty();
        if(!dirty && m_CImageOps != null){
            for (CImageOp cimageOp : m_CImageOps) {
                if(cimageOp.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        if(!dirty && m_CAnnotations != null){
            for(CAnnotation cann : m_CAnnotations){
                if(cann.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }

        if(!dirty && m_ImageParams != null){
            for(ImageParam param : m_ImageParams){
                if(param.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        if(!dirty && m_ImageAttribs != null){
            for(ImageAttrib attrib : m_ImageAttribs){
                if(attrib.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        if(!dirty && m_3DViews != null){
            for(CView3d cView : m_3DViews){
                if(cView.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        // Unlike the lists above, implants and surface parameters are read without a null check;
        // both start as empty lists.
        if(!dirty){
            for(CImplant cImp : m_Implants){
                if(cImp.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        if(!dirty){
            for(SurfaceParams sp : m_SurfaceParams){
                if(sp.isDirty()){
                    dirty = true;
                    break;
                }
            }
        }
        return dirty;
    }

    /**
     * Only the presence of AT_SMARTPAN_LAYER matters here; its value and its status are not
     * checked, so an entry marked deleted still counts.
     */
    public boolean isSmartPanImage()
    {    
        ImageAttrib attr = getAttrib(AT_SMARTPAN_LAYER);
        if (attr == null) return false;
        else return true;
    }    
    
    /**
     * Needs both an entry of this type and a non-null string value in it.
     */
    public boolean isResliceStackImage()
    {    
        ImageAttrib attr = getAttrib(AT_RESLICER_INSTANCE_UID);
        if ((attr != null)&&(attr.getStringValue()!=null)) return true;
        else return false;
    }   
    
    public boolean isArchived()
    {
        // A missing attribute reads as -1, which never equals LTA_CURRENTLY_ARCHIVED, so images
        // without the attribute are treated as not archived.
        int ltaStatus = getIntAttrib(AT_LTA_STATUS);
        if (ltaStatus == LTA_CURRENTLY_ARCHIVED) return true;
        return false;
    }
    
    public boolean isPmImage()
    {
        int source = m_ImageInfo.getImageSource();
        // True for both sensor and camera sources, whereas isPmXRay below accepts only
        // SOURCE_PM_SENSOR.
        return ((source == SOURCE_PM_SENSOR) || (source == SOURCE_PM_CAMERA));
    }
              
    
    public boolean is3dVolume()
    {
        // Both checks are needed: only a CBCT image whose subtype is IST_3D_IMAGE counts, so CBCT
        // snapshots and other subtypes return false.
        if ((getImageType() == TYPE_CBCT)&&(getImageSubType() == IST_3D_IMAGE)) return true;
        return false;
    }
    
    public boolean isPmXRay()
    {
        int source = m_ImageInfo.getImageSource();
        return (source == SOURCE_PM_SENSOR);
    }
    
    public boolean isMirrored()
    {
        // The info record stores mirroring as an int; any non-zero value counts as mirrored.
        return m_ImageInfo.getIsMirrored() != 0;
    }
            
    public boolean isRawImage()
    {
        return (m_RawImage != null);
    }
    
    /**
     * Storing a raw image also forces its value range to 0 through 4095.
     */
    public void setRawImage(RawImage rawImage)
    {
        m_RawImage = rawImage;
        // A null argument only clears the field, so the range setters below are never called on
        // null.
        if (rawImage == null) return;
        
        //===> HACK4SCALE -- FORCE 0-4095/2^12 SCALE
        m_RawImage.setMinValue(0);
        m_RawImage.setMaxValue(4095); //--- 12 bits
    }

    public RawImage getRawImage()
    {
        return m_RawImage;
    }

    public void setSurfaceModel(Object surfaceModel){
        m_SurfaceModel = surfaceModel;
    }
    public Object getSurfaceModel(){
        return m_SurfaceModel;
    }
    public void setSurfaceScanImage(byte[] surfaceScan){
        m_SurfaceScanImage = surfaceScan;
    }
    public byte[] getSurfaceScanImage(){
        return m_SurfaceScanImage;
    }
    /**
     * Only the presence of scan bytes decides this, not the image type or the surface model.
     */
    public boolean isSurfaceScanImage(){
        return m_SurfaceScanImage != null;
    }

    public boolean isThumbnail()
    {
        return m_IsThumbnail;
    }
    
    public void setIsThumbnail(boolean b)
    {
        m_IsThumbnail = b;
    }
    
    public boolean hasThumbnail()
    {
        // Decided only by whether a thumbnail path attribute exists with a non-null string.
        return getStringAttrib(AT_THUMBNAIL_PATH) != null;
    }
    
    /**
     * Returns the longest thumbnail side for this image type. For example, TYPE_PHOTO gives 200
     * and TYPE_CEPH gives 300, while TYPE_PAN and any unlisted type such as TYPE_CR give 400.
     */
    public int getMaxThumbnailSize()
    {
        int size;
        
        int type = m_ImageInfo.getImageType();
        
        if ((type == TYPE_INTRA)||(type == TYPE_PHOTO)||(type == TYPE_OTHER)) size = THUMB_MAX_INTRA;
        else if (type == TYPE_CEPH) size = THUMB_MAX_CEPH;
        else if (type == TYPE_CBCT) size = THUMB_MAX_CBCT;
        else size = THUMB_MAX_PAN;
        
        return size;
    }
    
    public boolean isReadOnly()
    {
        return m_IsReadOnly;
    }
    
    public void setReadOnly(boolean b)
    {
        m_IsReadOnly = b;
    }

    public void setImageArr(byte[] arrImage)
    {
        m_arrImage = arrImage;
    }

    public void resetImageData()
    {
        m_arrImage = null;
        m_TransferImage = null;
        m_RawImage = null;
        m_SurfaceScanImage = null;
    }
    
    public void resetImageArr()
    {
        m_arrImage = null;
    }
    
    /**
     * Asks every annotation to reset its shapes; with no annotation list it does nothing.
     */
    public void resetShapes()
    {
        if (m_CAnnotations != null)
        {
            for (CAnnotation cann : m_CAnnotations)
            {
                cann.resetShapes();
            }
        }
    }

	/**
	 * Takes over the info record and every metadata list of the other image by reference. Pixel
	 * data, surface parameters, flags and the cached date strings of this image are left as they
	 * are.
	 */
	public void updateContents(CImage image)
	{
		m_ImageInfo = image.m_ImageInfo;
		m_ImageParams = image.m_ImageParams;
		m_ImageAttribs = image.m_ImageAttribs;
		m_CAnnotations = image.m_CAnnotations;
		m_CImageOps = image.m_CImageOps;
		m_3DViews = image.m_3DViews;
		m_Implants = image.m_Implants;
	}

    public int getImageID()
    {
		// -1 marks an image without an info record; add3DView and the replaceAttribute overloads
		// pass this value on or test it.
		int nID = -1;
		if (m_ImageInfo != null)
		{
			nID = m_ImageInfo.getImageID();
		}
        return nID;
    }

    public int getUpdatedBy()
    {
        // Runs getUpdatedDateTime only for its side effect of filling the fields. When no entry
        // carries a date the cache stays null, and this returns the field default of 0.
        if (m_UpdatedDateTime == null) getUpdatedDateTime();
        return m_UpdatedBy;
    }

    public int getUpdatedDate()
    {
        if (m_UpdatedDateTime == null) getUpdatedDateTime();
        return m_UpdatedDate;
    }

    public int getUpdatedTime()
    {
        if (m_UpdatedDateTime == null) getUpdatedDateTime();
        return m_UpdatedTime;
    }

    /**
     * Finds the latest (date, time) pair among image operations, attributes, annotations and the
     * info record, then caches it as a formatted "date time" string together with its date, time
     * and updater. Nothing in this class clears the cache once it is set.
     */
    public String getUpdatedDateTime()
    {
        if (m_UpdatedDateTime == null)
        {
            int highdate = 0;
            int hightime = 0;
            int upper = 0;

            if (getImageOps() != null)
            {
                Iterator itr = getImageOps().iterator();
                while (itr.hasNext())
                {
                    CImageOp op = (CImageOp) itr.next();
                    // The comparison goes first by date and then by time within the same date; a
                    // tie on both keeps the entry found earlier, because the time must be strictly
                    // greater.
                    if ((op.getUpdatedDate() > highdate) || ((op.getUpdatedDate() == highdate) && (op.getUpdatedTime() > hightime)))
                    {
                        highdate = op.getUpdatedDate();
                        hightime = op.getUpdatedTime();
                        // The updater is taken only when it is non-zero, so a later entry with
                        // updater 0 moves the timestamp but keeps the updater of an earlier entry.
                        if (op.getUpdatedBy() != 0)
                        {
                            upper = op.getUpdatedBy();
                        }
                    }
                }
            }
            if (getAttributes() != null)
            {
                Iterator itr = getAttributes().iterator();
                while (itr.hasNext())
                {
                    ImageAttrib ia = (ImageAttrib) itr.next();
                    if ((ia.getUpdatedDate() > highdate) || ((ia.getUpdatedDate() == highdate) && (ia.getUpdatedTime() > hightime)))
                    {
                        highdate = ia.getUpdatedDate();
                        hightime = ia.getUpdatedTime();
                        if (ia.getUpdatedBy() != 0)
                        {
                            upper = ia.getUpdatedBy();
                        }
                    }
                }
            }
            if (getCAnnotations() != null)
            {
                Iterator itr = getCAnnotations().iterator();
                while (itr.hasNext())
                {
                    CAnnotation cann = (CAnnotation) itr.next();
                    if ((cann.getAnnotation().getUpdatedDate() > highdate)
                            || ((cann.getAnnotation().getUpdatedDate() == highdate) && (cann.getAnnotation().getUpdatedTime() > hightime)))
                    {
                        highdate = cann.getAnnotation().getUpdatedDate();
                        hightime = cann.getAnnotation().getUpdatedTime();
                        if (cann.getAnnotation().getUpdatedBy() != 0)
                        {
                            upper = cann.getAnnotation().getUpdatedBy();
                        }
                    }
                }
            }
            // The info record is checked last, so it wins only when it is strictly newer than
            // every operation, attribute and annotation.
            if ((getImageInfo().getUpdatedDate() > highdate)
                    || ((getImageInfo().getUpdatedDate() == highdate) && (getImageInfo().getUpdatedTime() > hightime)))
            {
                highdate = getImageInfo().getUpdatedDate();
                hightime = getImageInfo().getUpdatedTime();
                if (getImageInfo().getUpdatedBy() != 0)
                {
                    upper = getImageInfo().getUpdatedBy();
                }
            }
            if (highdate == 0)
            {
                // With no dated entry the method returns an empty string and caches nothing, so
                // every later call scans the lists again.
                return "";
            }

            String date = RxTimeTools.formatDate(highdate);
            String time = RxTimeTools.formatTime(hightime);
            m_UpdatedDateTime = date + " " + time;
            m_UpdatedBy = upper;
            m_UpdatedDate = highdate;
            m_UpdatedTime = hightime;
        }

        return m_UpdatedDateTime;
    }

    public String getImageDateTime()
    {
        if (m_ImageDateTime == null)
        {
            // An image date of 0 gives an empty string, which is not cached.
            if (m_ImageInfo.getImageDate() == 0)
            {
                return "";
            }

            String date = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
            String time = RxTimeTools.formatTime(m_ImageInfo.getImageTime());
            m_ImageDateTime = date + " " + time;
        }

        return m_ImageDateTime;
    }

    public long getImageRxDateTime()
    {
        // Combines the raw date and time ints through RxTimeTools, independent of the string cache
        // above.
        return RxTimeTools.dateTimeToLong(m_ImageInfo.getImageDate(), m_ImageInfo.getImageTime());
    }

    public void setImageDate(int date){
        // Clears the cached string first so that getImageDateTime rebuilds it from the new date.
        m_ImageDateTime = null;
        m_ImageInfo.setImageDate(date);
    }
    public int getImageType()
    {
        int type = -1;
                
        if (m_ImageInfo != null)
        {
            type = m_ImageInfo.getImageType();
        }
        
        return type;
    }

    public int getImageSubType()
    {
        int type = -1;
                
        if (m_ImageInfo != null)
        {
            type = m_ImageInfo.getImageSubType();
        }
        
        return type;
    }
    
    public ImageInfo getImageInfo()
    {
        return m_ImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo)
    {
        m_ImageInfo = imageInfo;
    }

    public LinkedList<ImageParam> getImageParams()
    {
        return m_ImageParams;
    }

    public void setImageParams(LinkedList<ImageParam> params)
    {
        m_ImageParams = params;
    }

    /**
     * Linear search returning the first parameter with this number, or null when there is no match
     * or no list.
     */
    public ImageParam getImageParam(int paramNumber)
    {

        if (m_ImageParams != null)
        {
            Iterator itr = m_ImageParams.iterator();
            while (itr.hasNext())
            {
                ImageParam imageParam = (ImageParam) itr.next();
                if (imageParam.getParamNumber() == paramNumber)
                {
                    return imageParam;
                }
            }
        }

        return null;
    }

    public double getDoubleParam(int paramNumber)
    {
        ImageParam imageParam = getImageParam(paramNumber);
        if (imageParam != null)
        {
            return imageParam.getDoubleValue();
        }
        // -1.0 is the missing-value marker; getExpParam and getCalibScale rely on it being
        // negative.
        return -1.0;
    }

    public String getStringParam(int paramNumber)
    {
        ImageParam imageParam = getImageParam(paramNumber);
        if (imageParam != null)
        {
            return imageParam.getStringValue();
        }

        return null;
    }

    public boolean isCalibrated()
    {
        // A missing attribute reads as -1.0, so only a stored positive scale counts as calibrated.
        double scale = getDoubleAttrib(AT_CALIBRATED_SCALE);
        return scale > 0.0;
    }
    
    //--- calibrated scale --> scaling back by magnification
    public double getCalibScale()
    {
        // Uses the stored scale unless it is below 0.001, which includes a missing value of -1. In
        // that case the scale is derived as pixel size / magnification / 1000. Example: a pan
        // image with pixel size 0 and parameter 106 = 130 gives magn 1.3 and the default size 99,
        // so the scale is 99 / 1.3 / 1000, about 0.0762.
        double scale = getDoubleAttrib(AT_CALIBRATED_SCALE);
        if (scale < 0.001)
        {
            // A missing parameter 106 yields -1.0 / 100 = -0.01, which the next check turns into a
            // magnification of 1.0.
            double magn = getDoubleParam(106) / 100.0; //--- magnification in percent
            if (magn < 0.0)
            {
                magn = 1.0;
            }
            double pixelSize = m_ImageInfo.getPixelSize();
            if (pixelSize < 0.001)
            {
                // getDefaultPixelSize_mm returns thousandths, so the product with 1000 brings it
                // back to the unit of m_ImageInfo.getPixelSize.
                pixelSize = getDefaultPixelSize_mm()*1000.0; // assume not equal zero
            }

            // For a type with no default size, such as TYPE_CR, the pixel size stays 0; this test
            // then fails and the original attribute value, often -1, is returned.
            if (magn > 0.0 && pixelSize > 0.0)
            {
                scale = pixelSize / magn / 1000.0;
            }
        }

        return scale;
    }

    public double getPixelSize_mm()
    {
        // Divides the stored size by 1000 and does not substitute a default, so an unset pixel
        // size gives 0.0 here.
        double pixelSize = m_ImageInfo.getPixelSize();
        return pixelSize / 1000.0;
    }

    /**
     * Returns the stored size divided by 1000, or, when the stored size is 0, a per-type default;
     * for example, TYPE_CEPH gives 132 / 1000 = 0.132. Types without a default give 0.0.
     */
    public double getDefaultPixelSize_mm()
    {
        int pixelSize = m_ImageInfo.getPixelSize();
        if (pixelSize == 0)
        {
            int type = m_ImageInfo.getImageType();
            if (type == CImage.TYPE_PAN)
            {
                pixelSize = 99;
            }
            else if (type == CImage.TYPE_CEPH)
            {
                pixelSize = 132;
            }
            else if ((type == CImage.TYPE_OTHER) || (type == CImage.TYPE_INTRA))
            {
                pixelSize = 38;
            }
            else if (type == CImage.TYPE_PHOTO)
            {
                pixelSize = 108;
            }
            else if (type == CImage.TYPE_CBCT)
            {
                pixelSize = 200;
            }
        }

        return pixelSize / 1000.0;
    }

    //--- exposure values are looked up from two parameter numbers, then from the attribute
    public String getVoltage(boolean addUnit){
        // The two numbers are parameter numbers tried in order, and the third argument is the
        // attribute used when neither gives a positive value.
        return getExpParam(100, 1100, AT_VOLTAGE, addUnit, "kV");
    }
    public String getCurrent(boolean addUnit){
        return getExpParam(101, 1101, AT_CURRENT, addUnit, "mA");
    }
    public String getExpTime(boolean addUnit){
        return getExpParam(102, 1102, AT_EXP_TIME,addUnit, "s");
    }
    public String getDAP(boolean addUnit){
        return getExpParam(107, 107, AT_DAP, addUnit, "mGy*cm2");
    }
    /**
     * Looks up tag1, then tag2 if tag1 is negative (missing), and formats a positive value with
     * one decimal. Otherwise it falls back to the string attribute. Example: parameter 100 = 66
     * gives "66.0", and with addUnit "66.0kV".
     */
    private String getExpParam(int tag1, int tag2, int attribType, boolean addUnit, String unit){
        double p = getDoubleParam(tag1);
        // Only a negative value moves on to tag2; a stored 0 skips tag2 and, not being positive,
        // falls through to the attribute.
        if(p < 0) p = getDoubleParam(tag2);
        String s;
        // Locale.US makes the decimal separator a point whatever the default locale is.
        if(p > 0)  s = String.format(Locale.US, "%.1f",p);
        else s = getStringAttrib(attribType);

        // The unit is appended without a space, and nothing is appended when there is no value.
        if(s != null && addUnit && unit != null) s += unit;
        return s;
    }

    /**
     * Builds the image date followed by each exposure value that exists, separated by single
     * spaces. For example, "<date> 66.0kV 8.0mA 12.0s" when no DAP is known.
     */
    public String getImageParamString()
    {
        StringBuffer sb = new StringBuffer(200);
        
        String date = RxTimeTools.formatDate(m_ImageInfo.getImageDate());
        sb.append(date);
        
        String p;
        p = getVoltage(true);
        if (p != null)
        {
            sb.append(" ");
            sb.append(p);
        }

        p = getCurrent(true);
        if (p != null)
        {
            sb.append(" ");
            sb.append(p);
        }

        p = getExpTime(true);
        if (p != null)
        {
            sb.append(" ");
            sb.append(p);
        }

        p = getDAP(true);
        if (p != null)
        {
            sb.append(" ");
            sb.append(p);
        }

        return sb.toString();
    }

    public LinkedList<CImplant> getImplants()
    {
        return m_Implants;
    }

    public void setImplants(LinkedList<CImplant> implants)
    {
        m_Implants = implants;
    }
    
    public void addImplant(CImplant implant)
    {
        // Appends the implant without any id check, so duplicates are possible; m_Implants must
        // not be null.
        m_Implants.add(implant);
    }
    
    public CImplant getImplant(int id)
    {
        Iterator itr = m_Implants.iterator();
        while (itr.hasNext())
        {
            CImplant imp = (CImplant)itr.next();
            if (imp.getImplantId() == id)
            {
                return imp;
            }
        }
        return null;
    }
    
 
    /**
     * Acts on the first implant with this id that is not already deleted. An implant stored in the
     * database is marked through its own delete call and stays in the list, while an unsaved one
     * is removed from the list.
     */
    public void deleteImplant(int implantId)
    {
        Iterator itr = m_Implants.iterator();
        while (itr.hasNext())
        {
            CImplant imp = (CImplant) itr.next();
            int id = imp.getImplantId();
            if ((id == implantId) && !imp.isDeleted())
            {
                if (imp.implantStoredToDB()) //-- if stored in database -- set status
                {
                    imp.delete();
                }
                else //--- remove from list
                {
                    // Removing from the list while its iterator is open is followed at once by
                    // break, so the iterator is never used again after the change.
                    m_Implants.remove(imp);
                }
                break;
            }

        }
    }
    
    
    /**
     * Replaces the first implant with the same id by the given object, which moves it to the end
     * of the list; returns false and adds nothing when no id matches. Deleted implants are matched
     * too.
     */
    public boolean updateImplant(CImplant implant)
    {
        boolean found = false;
        int upId = implant.getImplantId();
        Iterator itr = m_Implants.iterator();
        while (itr.hasNext())
        {
            CImplant imp = (CImplant) itr.next();
            int id = imp.getImplantId();
            if (upId == id)
            {
                found = true;
                m_Implants.remove(imp);
                m_Implants.add(implant);
                break;
            }
        }

        return found;
    }
    
    /**
     * Deep-copies each implant through its copy constructor; a null list gives null.
     */
    public LinkedList<CImplant> cloneImplants()
    {
        LinkedList<CImplant> implants = null;
        if (m_Implants != null)
        {
            implants = new LinkedList<>();
            Iterator itr = m_Implants.iterator();
            while (itr.hasNext())
            {
                CImplant imp = (CImplant) itr.next();
                CImplant a = new CImplant(imp);
                implants.add(a);
            }
        }
        return implants;
    }
    
    public LinkedList<SurfaceParams> getSurfaceParamsList()
    {
        return m_SurfaceParams;
    }

    public void addSurfaceParams(SurfaceParams surfaceParams)
    {
        m_SurfaceParams.add(surfaceParams);
    }

    public void setSurfaceParamsList(LinkedList<SurfaceParams> surfaceParamsList)
    {
        m_SurfaceParams = surfaceParamsList;
    }
    
    /**
     * Returns the entry whose image id and reference image id both equal the argument, that is,
     * the entry that refers to this image itself.
     */
    public SurfaceParams getSurfaceParamsWithImageID(int imageID)
    {
        Iterator itr = m_SurfaceParams.iterator();
        while (itr.hasNext())
        {
            SurfaceParams sp = (SurfaceParams)itr.next();
            if (sp.getImageID() == imageID && sp.getRefImageID() == imageID)
            {
                return sp;
            }
        }
        return null;
    }
    /**
     * First surface parameter entry with this surface id, or null.
     */
    public SurfaceParams getSurfaceParamsWithSurfaceID(int surfaceID)
    {
        Iterator itr = m_SurfaceParams.iterator();
        while (itr.hasNext())
        {
            SurfaceParams sp = (SurfaceParams)itr.next();
            if (sp.getSurfaceID() == surfaceID)
            {
                return sp;
            }
        }
        return null;
    }

    public LinkedList<CAnnotation> getCAnnotations()
    {
        return m_CAnnotations;
    }

    public void setCAnnotations(LinkedList<CAnnotation> cannotations)
    {
        m_CAnnotations = cannotations;
    }

    /**
     * Copies each annotation with cloneAnnotation and then rebuilds the parent-child links among
     * the copies. Returns null when there is no annotation list.
     */
    public LinkedList<CAnnotation> cloneCAnnotations()
    {
        LinkedList<CAnnotation> cannotations = null;
        if (m_CAnnotations != null)
        {
            cannotations = new LinkedList<>();
            Iterator itr = m_CAnnotations.iterator();
            while (itr.hasNext())
            {
                CAnnotation cann = (CAnnotation) itr.next();
                cannotations.add(cann.cloneAnnotation());
            }

            //--- tie children
            itr = cannotations.iterator();
            Iterator itr2;
            int parentId = 0;
            // Second pass, run only after every copy exists, so a child can find its parent even
            // when the parent comes later in the list. Each pair costs a scan of the whole list,
            // which is quadratic in the number of annotations.
            while (itr.hasNext())
            {
                CAnnotation cann = (CAnnotation) itr.next();
                parentId = cann.getAnnotation().getParentID();
                // A parent id of 0 means no parent; otherwise every copy whose annotation id
                // equals that parent id receives the child.
                if (parentId != 0)
                {
                    itr2 = cannotations.iterator();
                    while (itr2.hasNext())
                    {
                        CAnnotation c2 = (CAnnotation) itr2.next();
                        if (c2.getAnnotation().getAnnotationID() == parentId)
                        {
                            c2.addChild(cann);
                        }
                    }
                }
            }
        }
        return cannotations;
    }

    public CAnnotation getCAnnotation(int id)
    {
        if (m_CAnnotations != null)
        {
            Iterator itr = m_CAnnotations.iterator();
            while (itr.hasNext())
            {
                CAnnotation cann = (CAnnotation) itr.next();
                if (cann.getAnnotation().getAnnotationID() == id)
                    return cann;
            }
        }

        return null;
    }
    
    /**
     * Deactivates the image operations by setting status 5. The exception is the earliest
     * qualifying operation, which keeps its status when the image comes from SOURCE_PM_SENSOR or
     * has subtype 2. Example: ops [id 7 code 2 status 1, id 3 code 2 status 1, id 9 code 5] pick
     * the op with id 3 at position 1.
     */
    public void revertoToOriginal(){
        if(m_CImageOps == null) return;
        int firstLevels = -1;
        int ncmd = -1;
        int firstLevelsId = -1;
        for(CImageOp cimageOp : m_CImageOps){
            ++ncmd;
            // Qualifying means a saved operation (id above 0) with code 2 and status 1; among
            // these the one with the smallest id wins, and ncmd remembers its position in the
            // list.
            if(cimageOp.getOperationID() > 0 &&
              (cimageOp.getOperationCode() == 2) &&
              (cimageOp.getStatus() == 1)){
                if(firstLevelsId < 0){ firstLevels = ncmd; firstLevelsId = cimageOp.getOperationID(); }
                else if(cimageOp.getOperationID() < firstLevelsId){
                    firstLevelsId = cimageOp.getOperationID();
                    firstLevels = ncmd;
                }
            }
        }
        // The position found above is matched by counting through the list again, so the list must
        // not change between the two passes.
        ncmd = -1;
        for(CImageOp cimageOp : m_CImageOps){
            // Deactivate all ops except 'firstLevels' (SetLevels) that has been made by HW
            if(!(++ncmd == firstLevels && (getImageInfo().getImageSource() == SOURCE_PM_SENSOR || getImageInfo().getImageSubType() == 2)))
                cimageOp.setStatus(5);
        }
    }

    public CImageOp getCImageOp(int id)
    {
        if (m_CImageOps != null)
        {
            Iterator itr = m_CImageOps.iterator();
            while (itr.hasNext())
            {
                CImageOp cimageOp = (CImageOp) itr.next();
                if (cimageOp.getOperationID() == id)
                    return cimageOp;
            }
        }

        return null;
    }

    /**
     * Unlike the other clone methods this one returns an empty list, not null, when there are no
     * operations.
     */
    public LinkedList<CImageOp> cloneImageOps()
    {
        LinkedList<CImageOp> cimageOps = new LinkedList<>();

        if (m_CImageOps != null)
        {
            Iterator itr = m_CImageOps.iterator();
            while (itr.hasNext())
            {
                CImageOp cimageOp = (CImageOp) itr.next();
                cimageOps.add(cimageOp.cloneImageOp());
            }
        }

        return cimageOps;
    }

    public void setImageOps(LinkedList<CImageOp> cimageOps)
    {
        m_CImageOps = cimageOps;
    }

    public LinkedList<CImageOp> getImageOps()
    {
        return m_CImageOps;
    }
    
    public LinkedList<CView3d> get3DViews()
    {
        return m_3DViews;
    }
    
    public void set3DViews(LinkedList<CView3d> views)
    {
        m_3DViews = views;
    }
    
    /**
     * Creates the list if needed and stamps the view with this image's id, which is -1 when there
     * is no info record, before appending it.
     */
    public void add3DView(CView3d view)
    {
        if (m_3DViews == null)
        {
            m_3DViews = new LinkedList<CView3d>();
        }
        view.setImageID(getImageID());
        m_3DViews.add(view);
    }
    
    /**
     * First view with this id, or null when there is no match or no list.
     */
    public CView3d getView3d(int viewID)
    {
        if (m_3DViews != null)
        {
            Iterator<CView3d> i = m_3DViews.iterator();
            while(i.hasNext())
            {
                CView3d view = i.next();
                if (view.getViewID() == viewID)
                {
                    return view;
                }
            }
        }
        return null;
    }
    

    public byte[] getArrImage()
    {
        return m_arrImage;
    }

    public TransferImage getTransferImage()
    {
        return m_TransferImage;
    }

    /**
     * Numbers the new annotation one higher than the highest number in the list, counting deleted
     * entries too, so a deleted number is not reused while its entry stays in the list. Example:
     * existing numbers 1, 4 and 2 give 5; an empty list gives 1.
     */
    public void addAnnotation(CAnnotation cannotation)
    {
        if (m_CAnnotations == null)
            m_CAnnotations = new LinkedList<>();

        int maxNumber = 0;
        Iterator itr = m_CAnnotations.iterator();
        while (itr.hasNext())
        {

            CAnnotation cann = (CAnnotation) itr.next();
            int number = cann.getAnnotationNumber();
            if (number > maxNumber)
            {
                maxNumber = number;
            }
        }
        maxNumber++;

        cannotation.setAnnotationNumber(maxNumber);
        m_CAnnotations.add(cannotation);
    }

    /**
     * Replaces the first annotation with this number that is not deleted (status 3), appending the
     * new annotation at the end either way. The new annotation keeps whatever number it already
     * carries, because this method does not renumber it. Does nothing when no annotation matches.
     */
    public void updateAnnotation(CAnnotation newCannotation, int annoNumber)
    {
        Iterator itr = m_CAnnotations.iterator();
        while (itr.hasNext())
        {
            CAnnotation cann = (CAnnotation) itr.next();
            int number = cann.getAnnotationNumber();
            int status = cann.getAnnotation().getStatus();
            if ((number == annoNumber) && (status != 3))
            {

                int id = cann.getAnnotation().getAnnotationID();
                if (id == 0) //-- anno is not in Data base -- can be removed from list and add new one
                {
                    m_CAnnotations.remove(cann);
                    m_CAnnotations.add(newCannotation);
                }
                else //--- anno is in database --- status = Deleted and add new annotation
                {
                    cann.getAnnotation().setStatus(3);
                    m_CAnnotations.add(newCannotation);
                }
                break;
            }
        }
    }

    /**
     * Unlike updateAnnotation, this does not skip entries already marked deleted; the first
     * annotation with the number is acted on, and break follows any list change.
     */
    public void deleteAnnotation(int annoNumber)
    {

        Iterator itr = m_CAnnotations.iterator();
        while (itr.hasNext())
        {

            CAnnotation cann = (CAnnotation) itr.next();
            int number = cann.getAnnotationNumber();
            if (number == annoNumber)
            {

                int id = cann.getAnnotation().getAnnotationID();
                if (id == 0) //-- anno is not in Data base -- can be removed from list
                {
                    m_CAnnotations.remove(cann);
                }
                else //--- anno is in database --- status = Deleted
                {
                    cann.getAnnotation().setStatus(3);
                }
                break;
            }
        }
    }

    /**
     * Creates the list if needed and appends; no id or duplicate check is made.
     */
    public void addImageOp(CImageOp cimageOp)
    {
        if (m_CImageOps == null)
            m_CImageOps = new LinkedList<>();

        m_CImageOps.add(cimageOp);
    }

    /**
     * Turns every operation with status 5 into status 3; nothing is removed from the list. A null
     * list is replaced by an empty one first.
     */
    public void removeInactiveImageOps()
    {
        if (m_CImageOps == null)
            m_CImageOps = new LinkedList<>();
        
        Iterator<CImageOp> itr = m_CImageOps.iterator();
        while (itr.hasNext())
        {
            CImageOp op = itr.next();
            if (op.getStatus() == 5) //--- inactive -> deleted
            {
                op.setStatus(3);
            }
        }
    }

    public LinkedList<ImageAttrib> getAttributes()
    {
        return m_ImageAttribs;
    }

    public void setAttributes(LinkedList<ImageAttrib> attributes)
    {
        m_ImageAttribs = attributes;
    }

    /**
     * Deep-copies each attribute through the ImageAttrib copy constructor; a null list gives null.
     */
    public LinkedList<ImageAttrib> cloneAttributes()
    {
        LinkedList<ImageAttrib> attribs = null;
        if (m_ImageAttribs != null)
        {
            attribs = new LinkedList<>();

            Iterator itr = m_ImageAttribs.iterator();
            while (itr.hasNext())
            {
                ImageAttrib attr = (ImageAttrib) itr.next();

                ImageAttrib a = new ImageAttrib(attr);
                attribs.add(a);
            }
        }
        return attribs;
    }

    /**
     * Returns the first attribute of this type whatever its status, so entries marked deleted are
     * still found by every typed getter. If another thread changes the list during the scan, the
     * scan starts over after 100 ms, up to 10 tries (about one second), and then returns null.
     */
    public ImageAttrib getAttrib(int attribType)
    {
        if (m_ImageAttribs != null)
        {
            ImageAttrib attr;
            int retries = 10;
            while (true)
            {
                try
                {
                    Iterator itr = m_ImageAttribs.iterator();
                    while (itr.hasNext())
                    {
                        attr = (ImageAttrib) itr.next();
                        if (attr.getAttribType() == attribType)
                        {
                            return attr;
                        }
                    }
                    break;
                }
                catch (ConcurrentModificationException e)
                {
                    System.out.println("CImage:getAttrib:concurrent modification:retry:" + retries);
                    // The counter is lowered after each failed pass, so the tenth failure brings
                    // it to 0 and stops the loop.
                    retries--;
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception ee)
                    {
                    }
                    if (retries <= 0)
                    {
                        break;
                    }
                }
            }
        }

        return null;
    }

    public int getIntAttrib(int attribType)
    {
        ImageAttrib attr = getAttrib(attribType);
        if (attr != null)
        {
            return attr.getIntValue();
        }

        // -1 marks a missing attribute and cannot be told apart from a stored value of -1.
        return -1;
    }

    public double getDoubleAttrib(int attribType)
    {
        ImageAttrib attr = getAttrib(attribType);
        if (attr != null)
        {
            return attr.getDoubleValue();
        }

        return -1.0;
    }

    public String getStringAttrib(int attribType)
    {
        ImageAttrib attr = getAttrib(attribType);
        if (attr != null)
        {
            return attr.getStringValue();
        }

        // Null means the attribute is missing or holds a null string.
        return null;
    }
    
    /**
     * Only null is replaced by the default; an empty string is returned as it is.
     */
    public String getStringAttrib(int attribType, String defaultValue)
    {
        String value = getStringAttrib(attribType);
        if (value != null) return value;
        return defaultValue;
    }
    
    /**
     * Marks the attribute deleted (status 3) but keeps it in the list, so getAttrib still finds it
     * and replaceAttribute can reactivate it.
     */
    public void deleteAttribute(int attribType)
    {
        ImageAttrib a = getAttrib(attribType);
        if (a != null)
        {
            a.setStatus(3);
        }
    }
    
    /**
     * An existing attribute of the same type is updated in place, keeping its id and other fields;
     * the int, string and double values are copied and a deleted status (3) is set back to active
     * (1). Otherwise the passed object
     * itself is appended, and the list is created if needed.
     */
    public void replaceAttribute(ImageAttrib attrib)
    {
        ImageAttrib a = getAttrib(attrib.getAttribType());
        if (a != null)
        {
            if (a.getStatus() == 3) a.setStatus(1);
            a.setIntValue(attrib.getIntValue());
            a.setStringValue(attrib.getStringValue());
            a.setDoubleValue(attrib.getDoubleValue());
        }
        else
        {
            if (m_ImageAttribs == null)
            {
                m_ImageAttribs = new LinkedList<ImageAttrib>();
            }
            
            m_ImageAttribs.add(attrib);
        }
    }

    /**
     * Wraps a string value in a new attribute and passes it to replaceAttribute; the image id is
     * set only when this image has a positive id.
     */
    public void replaceAttribute(int attribType, String value)
    {
        
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(attribType);
        int id = getImageID();
        if (id > 0)
        {
            attrib.setImageID(id);
        }
        // Strings longer than 260 characters are cut to their first 259; for example, 300
        // characters become 259. Strings of exactly 260 characters, as setDiagnose writes, pass
        // unchanged.
        if ((value != null) && (value.length() > 260))
        {
            value = value.substring(0, 260 - 1);
        }
        attrib.setStringValue(value);

        replaceAttribute(attrib);
    }
    
    /**
     * Same path as the string overload, without any length limit; the value goes only into the
     * double field.
     */
    public void replaceAttribute(int attribType, double value)
    {
        
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(attribType);
        int id = getImageID();
        if (id > 0)
        {
            attrib.setImageID(id);
        }
        attrib.setDoubleValue(value);

        replaceAttribute(attrib);
    }

    /**
     * Same path as the string overload, with the value going only into the int field.
     */
    public void replaceAttribute(int attribType, int value)
    {
        
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(attribType);
        int id = getImageID();
        if (id > 0)
        {
            attrib.setImageID(id);
        }
        attrib.setIntValue(value);
        
        replaceAttribute(attrib);
    }

    /**
     * Splits the text into chunks of up to 260 characters stored in types 30, 31 and so on, then
     * marks any higher diagnose slots left from earlier text as deleted. An empty string writes
     * one empty chunk into type 30.
     */
    public void setDiagnose(String diagnose)
    {
        int beg = 0;
        final int maxStringLen = 260;
        
        int len = diagnose.length();
        int n = AT_DIAGNOSE_FIRST;

        while (n <= AT_DIAGNOSE_LAST)
        {
            // Example: 600 characters give chunks 0-260 in 30, 260-520 in 31 and 520-600 in 32;
            // slots 33 to 49 are then marked deleted if they exist.
            int end = Math.min(beg + maxStringLen, len);
            String s = diagnose.substring(beg, end);
            
            replaceAttribute(n++, s);
            beg = end;

            // The loop also stops after type 49, so text beyond 20 chunks is not stored.
            if (beg >= len) break;
        }

        //--- delete earlier attribute if any
        while (n <= AT_DIAGNOSE_LAST)
        {
            // Stale chunks are marked deleted rather than removed, which getDiagnose depends on to
            // leave them out.
            ImageAttrib attrib = getAttrib(n);
            if (attrib != null)
            {
                attrib.setStatus(3);
            }
            n++;
        }
    }
    
    /**
     * Joins the chunks of types 30 through 49 in order, using only entries with status 1, and
     * returns null when none qualify.
     */
    public String getDiagnose()
    {
        StringBuffer diagnose = null;
        
        int n = AT_DIAGNOSE_FIRST;
        while (n <= AT_DIAGNOSE_LAST)
        {
            ImageAttrib attr = getAttrib(n);
            //--- missing or inactive parts are skipped
            if ((attr != null) && (attr.getStatus() == 1))
            {
                String s = attr.getStringValue();
                // A null string ends the join even if later slots hold text.
                if (s == null) break;
                if (diagnose == null) diagnose = new StringBuffer(520);
                diagnose.append(s);
            }
            
            n++;
        }

        if (diagnose != null)
        {
            return diagnose.toString();
        }
        return null;
    }
    
    public String getRadiologicalFindings()
    {
        return m_radiologicalFindings;
    }
    
    public void setRadiologicalFindings(String findings)
    {
        m_radiologicalFindings = findings;
    }

    public void setTransferImage(TransferImage transferImage)
    {
        m_TransferImage = transferImage;
    }

    /**
     * Replaces both lists by reference without touching other state.
     */
    public void updateOp(LinkedList<CAnnotation> cannotations, LinkedList<CImageOp> cimageOps)
    {
        m_CAnnotations = cannotations;
        m_CImageOps = cimageOps;
    }
    
    /**
     * Reads the tooth mask as four bytes, from the low byte q1 up to the high byte q4. Any bit in
     * q1 or q2 adds 1 and any bit in q3 or q4 adds 2, so the result is 1 (IMAGE_UPPER), 2
     * (IMAGE_LOWER), 3 (IMAGE_BITEWING) or 0 for an empty mask. Example: 0x01000001 gives 3.
     */
    public int getImagePlacement()
    {
        
        int nPlacement = 0;
                
        int toothMask = m_ImageInfo.getToothMask();
        if (toothMask != 0)
        {
            int q1 = 0x000000FF;
            int q2 = 0x0000FF00;
            int q3 = 0x00FF0000;
            int q4 = 0xFF000000;
            
            if (((toothMask & q1) != 0) || ((toothMask & q2) != 0))
            {
                nPlacement = 1;
            }
            if (((toothMask & q3) != 0) || ((toothMask & q4) != 0))
            {
                nPlacement = nPlacement +2;
            }
        }
        
        return nPlacement;
    }
    
    //---- returns IMAGE_BITEWING, IMAGE_LEFT or IMAGE_RIGHT
    public int getImageLaterality()
    {
        
        // Starts from IMAGE_BITEWING. Marks only in q2 or q4 give IMAGE_LEFT, marks only in q1 or
        // q3 give IMAGE_RIGHT, and mixed marks or an empty mask leave IMAGE_BITEWING. Example:
        // 0x00010000 (q3 only) gives IMAGE_RIGHT.
        int nPlacement = IMAGE_BITEWING;
                
        int toothMask = m_ImageInfo.getToothMask();
                
        if (toothMask != 0)
        {
            int q1 = 0x000000FF;
            int q2 = 0x0000FF00;
            int q3 = 0x00FF0000;
            int q4 = 0xFF000000;
            
            if (((toothMask & q1) == 0) && ((toothMask & q3) == 0))
            {
                if (((toothMask & q2) != 0) || ((toothMask & q4) != 0)) //--- only q2/q4 marks
                {
                    nPlacement = IMAGE_LEFT;
                }
            }
            else if (((toothMask & q2) == 0) && ((toothMask & q4) == 0)) //--- only q1/q3 marks
            {
                nPlacement = IMAGE_RIGHT;
            }
        }
        
        return nPlacement;
    }

    
    /**
     * For upper or bitewing placement, returns one more than the lowest set bit among bits 0-15.
     * For lower placement, returns one more than the highest set bit among bits 16-31. Otherwise,
     * or with no such bit, it returns 0.
     */
    public int getLeftmostTooth(int nPlacement)
    {
        
        int nLeft = 0;
                
        int toothMask = m_ImageInfo.getToothMask();
        if (nPlacement == IMAGE_UPPER || nPlacement == IMAGE_BITEWING)
        {
            int bit1 = 1;
            
            for (int n=0; n<16; n++)
            {
                if (nLeft != 0) break;
                
                // Example: mask 0x00000C00 has bits 10 and 11 set, so the scan stops at bit 10 and
                // returns 11.
                if (((bit1 << n) & toothMask) != 0)
                {
                    nLeft = n + 1;
                    break;
                }
            }
        }
        else if (nPlacement == IMAGE_LOWER)
        {
            for (int n=31; n>15; n--)
            {
                if (nLeft != 0) break;
                
                // Bit 31 is included, so a mask with only the top bit set gives 32.
                if (((1 << n) & toothMask) != 0)
                {
                    nLeft = n + 1;
                    break;
                }
            }
        }
        
        return nLeft;
    }

    /**
     * Applies up to three filters, each skipped when its argument is 0 or negative: the tooth must
     * be set in the mask, the image date must equal the given date, and the placement must pass
     * the placement filter.
     */
    public boolean isIncluded(int nTooth, int date, int placementFilter)
    {
        
        boolean bIncluded = true;
                
        if (nTooth > 0)
        {
            int toothMask = m_ImageInfo.getToothMask();
            if (!ToothMask.isBitSet(toothMask, nTooth))
            {
                bIncluded = false;
            }
        }
        
        if (bIncluded && (date > 0))
        {
            int imageDate = m_ImageInfo.getImageDate();
            bIncluded = (date == imageDate);
        }
        
        if (bIncluded && (placementFilter > 0))
        {
            int nPlacement = getImagePlacement();
                
            // Filter value 4, the value of IMAGE_PERIAPICAL, drops bitewings; value 3, the value
            // of IMAGE_BITEWING, keeps only bitewings. Other positive values let every placement
            // through.
            if ((placementFilter == 4) && (nPlacement == IMAGE_BITEWING))
            {
                bIncluded = false;
            }
            
            if ((placementFilter == 3) && (nPlacement != IMAGE_BITEWING))
            {
                bIncluded = false;
            }
        }
    
        return bIncluded;
    }

    /**
     * Needs at least four colours, and every entry in the array, not just the first four, must be
     * non-null; only the first four are stored. On rejection no attribute is written.
     */
    public boolean setPseudoColors(Color[] colors)
    {
        if (colors == null || colors.length < 4) return false;
        
        for (int i=0; i < colors.length; i++) if (colors[i] == null) return false;
        
        ImageAttrib ia0 = new ImageAttrib();
        ia0.setAttribType(AT_PSEUDO_COLOR_0);
        ia0.setIntValue(colors[0].getRGB());

        ImageAttrib ia1 = new ImageAttrib();
        ia1.setAttribType(AT_PSEUDO_COLOR_1);
        ia1.setIntValue(colors[1].getRGB());

        ImageAttrib ia2 = new ImageAttrib();
        ia2.setAttribType(AT_PSEUDO_COLOR_2);
        ia2.setIntValue(colors[2].getRGB());

        ImageAttrib ia3 = new ImageAttrib();
        ia3.setAttribType(AT_PSEUDO_COLOR_3);
        ia3.setIntValue(colors[3].getRGB());

        // The four attributes are written only after all checks have passed, so the colours are
        // replaced as a set or not at all.
        replaceAttribute(ia0);
        replaceAttribute(ia1);
        replaceAttribute(ia2);
        replaceAttribute(ia3);
        
        return true;
    }
    
    /**
     * Same checks as setPseudoColors; only the x coordinate of each of the first four points is
     * stored.
     */
    public boolean setPseudoPoints(Point2D[] points)
    {
        if (points == null || points.length < 4) return false;
        
        for (int i=0; i < points.length; i++) if (points[i] == null) return false;

        ImageAttrib ia0 = new ImageAttrib();
        ia0.setAttribType(AT_PSEUDO_POINT_0);
        ia0.setDoubleValue(points[0].getX());

        ImageAttrib ia1 = new ImageAttrib();
        ia1.setAttribType(AT_PSEUDO_POINT_1);
        ia1.setDoubleValue(points[1].getX());
        
        ImageAttrib ia2 = new ImageAttrib();
        ia2.setAttribType(AT_PSEUDO_POINT_2);
        ia2.setDoubleValue(points[2].getX());
        
        ImageAttrib ia3 = new ImageAttrib();
        ia3.setAttribType(AT_PSEUDO_POINT_3);
        ia3.setDoubleValue(points[3].getX());
        
        replaceAttribute(ia0);
        replaceAttribute(ia1);
        replaceAttribute(ia2);
        replaceAttribute(ia3);
        
        return true;
        
    }
    
    public Color[] getPseudoColors()
    {
        // All four colour attributes must exist, otherwise null is returned instead of a partial
        // array.
        if (getAttrib(AT_PSEUDO_COLOR_0) == null || getAttrib(AT_PSEUDO_COLOR_1)== null || 
            getAttrib(AT_PSEUDO_COLOR_2) == null || getAttrib(AT_PSEUDO_COLOR_3)== null) return null;
        
        Color[] colors = new Color[4];
        // Color(int) ignores the alpha byte of the stored getRGB value, so every returned colour
        // is opaque.
        colors[0] = new Color(getAttrib(AT_PSEUDO_COLOR_0).getIntValue());
        colors[1] = new Color(getAttrib(AT_PSEUDO_COLOR_1).getIntValue());
        colors[2] = new Color(getAttrib(AT_PSEUDO_COLOR_2).getIntValue());
        colors[3] = new Color(getAttrib(AT_PSEUDO_COLOR_3).getIntValue());
        
        return colors;
        
    }

    public Point2D[] getPseudoPoints()
    {
        if (getAttrib(AT_PSEUDO_POINT_0) == null || getAttrib(AT_PSEUDO_POINT_1)== null ||
            getAttrib(AT_PSEUDO_POINT_2) == null || getAttrib(AT_PSEUDO_POINT_3)== null) return null;
        
        Point2D[] points = new Point2D[4];
        // The y coordinate is always 0, because only x was stored.
        points[0] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_0).getDoubleValue(),0);
        points[1] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_1).getDoubleValue(),0);
        points[2] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_2).getDoubleValue(),0);
        points[3] = new Point2D.Double(getAttrib(AT_PSEUDO_POINT_3).getDoubleValue(),0);
        
        return points;
        
    }
    /**
     * Clips the raw image to 12 bits, returns false on failure
     */
    public static boolean cropRawImageMSBTo12bit(CImage cimage){
        // Any Throwable gives false and a log entry, including a NullPointerException when the
        // image has no raw image.
        try{
            cimage.getRawImage().clipTo12();
            // After clipping, the maximum is set back to 4095 to match the 12-bit range that
            // setRawImage also uses.
            cimage.getRawImage().setMaxValue(4095);
            return true;
        }catch(Throwable e){
            RxLogWriter.writeLogMsg("CImage:cropRawImageMSBTo12bit - "+e.getMessage());
            return false;
        }
    }

    /**
     * Round-trip check of setDiagnose and getDiagnose, printing "not equal" when the text read
     * back differs from the text written.
     */
    public static void main(String[] args)
    {
        ImageInfo imageInfo = new ImageInfo();

        CImage cimage = new CImage(imageInfo, null, null, null, null, null, null, null); 
        
        StringBuffer sb = new StringBuffer(1000);
        
        // The numbers 0 to 399, each followed by a space, make 20 + 270 + 1200 = 1490 characters.
        for (int n=0; n<400; n++)
        {
            sb.append(Integer.toString(n) + " ");
        }
        String diag_1 = sb.toString();
        
        // 1490 characters fill types 30 to 34 with 260 each and type 35 with the last 190.
        cimage.setDiagnose(diag_1);
        
        String diag_2 = cimage.getDiagnose();
        
        if (!diag_1.equals(diag_2)) System.out.println("not equal");
        
    } //--- main    
}
