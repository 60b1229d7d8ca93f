/*
 * Loads the localized imaging labels once, when the class is first initialized. The static block
 * opens the resource bundle with base name renvitec.res.ImagingLabels through the inherited
 * getResBundle. It then fills each public static final String field by calling getResString with a
 * key spelled exactly like the field name. Callers only read the fields, and the private
 * constructor leaves no instance to create or hold. No field is read back or changed in this class
 * after the static block ends.
 */
package renvitec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
  * Keys for Strings named 'ImagingLabels_xx.properties',
  * e.g. 'ImagingLabels_de.properties'
  *
  */
public class ImagingLabels extends RxRes
{
    ////////////////    
    // Keys
    ////////////////    
    public static final String L_AnnotationID;
    /**
     * These fields are blank finals: each must be assigned exactly once in the static block below.
     * A declared key with no assignment, or with an assignment repeated, fails compilation instead
     * of reaching run time.
     */
    public static final String L_HistoryID;
    public static final String L_ImageID;
    public static final String L_ViewID;
    /**
     * Adding a label takes three matching steps: declare the field here, assign it below with the
     * same key string, and add that key to every properties file. The field name and the key text
     * are kept identical throughout.
     */
    public static final String L_UpdatedBy;
    public static final String L_UpdatedDate;
    public static final String L_UpdatedTime;
    /**
     * The numbered coordinate keys, X1 through Z2, are separate from the plain L_X, L_Y and L_Z
     * keys further down, and each resolves its own bundle entry.
     */
    public static final String L_X1;
    public static final String L_Y1;
    public static final String L_Z1;
    public static final String L_X2;
    public static final String L_Y2;
    public static final String L_Z2;
    public static final String L_AnnotationType;
    public static final String L_AnnotationNumber;
    public static final String L_AnnotationColor;
    public static final String L_AnnotationSize;
    public static final String L_AnnotationText;
    public static final String L_VertexID;
    public static final String L_X;
    public static final String L_Y;
    public static final String L_Z;
    /**
     * Keys are looked up by their exact string, so case matters: L_AeID and L_AeTitle must appear
     * with exactly that spelling in every properties file.
     */
    public static final String L_AeID;
    public static final String L_AeTitle;
    public static final String L_HostName;
    public static final String L_PortNumber;
    public static final String L_AttribID;
    public static final String L_AttribType;
    public static final String L_IntValue;
    public static final String L_StringValue;
    public static final String L_DoubleValue;
    public static final String L_PatientID;
    public static final String L_DoctorID;
    public static final String L_ImageSize;
    public static final String L_ImageDate;
    public static final String L_ImageTime;
    public static final String L_ImageSource;
    public static final String L_ImageType;
    public static final String L_ImageSubType;
    public static final String L_ImageFormat;
    public static final String L_BitDepth;
    public static final String L_PixelSize;
    public static final String L_RotationAngle;
    /**
     * Keys whose names begin with Is still yield String labels, not booleans; like every field
     * here they hold display text only.
     */
    public static final String L_IsMirrored;
    public static final String L_ToothMask;
    public static final String L_ToothMaskChild;
    public static final String L_OperatorID;
    public static final String L_OperationID;
    public static final String L_OperationCode;
    public static final String L_ParamType;
    public static final String L_PlanID;
    public static final String L_ExpiryDate;
    public static final String L_ExpiryTime;
    public static final String L_TemplateID;
    public static final String L_StudyID;
    public static final String L_PlanTitle;
    public static final String L_ImplantID;
    public static final String L_ImplantLibID;
    public static final String L_Manufacturer;
    public static final String L_ProductLine;
    public static final String L_Model;
    public static final String L_Name;
    public static final String L_Color;
    public static final String L_Length;
    public static final String L_CollarLength;
    public static final String L_OcclusalDiam;
    public static final String L_ApicalDiam;
    public static final String L_OcclusalX;
    public static final String L_OcclusalY;
    public static final String L_OcclusalZ;
    public static final String L_ApicalX;
    public static final String L_ApicalY;
    public static final String L_ApicalZ;
    public static final String L_ImplantText;
    public static final String L_SourceFile;
    public static final String L_HttpLink;
    public static final String L_ExternalID;
    public static final String L_PlanImageID;
    public static final String L_TemplateImageID;
    public static final String L_ExposureDate;
    public static final String L_ExposureTime;
    public static final String L_RetakeOfImageID;
    public static final String L_StudyDate;
    public static final String L_StudyTime;
    public static final String L_StudyInstanceUID;
    public static final String L_AccessionNumber;
    public static final String L_StudyComment;
    public static final String L_StudyImageID;
    /**
     * Every field holds a String from the bundle and this class never parses or checks it, so an
     * empty or odd entry in a properties file reaches callers as it is.
     */
    public static final String L_LayoutType;
    public static final String L_Description;
    public static final String L_ExposureOrder;
    public static final String L_SendOrder;
    public static final String L_Orientation;
    public static final String L_AlignmentX;
    public static final String L_AlignmentY;
    public static final String L_SeriesNumber;
    public static final String L_IsVoid;
    public static final String L_ViewName;
    public static final String L_ViewType;
    public static final String L_ViewWindow;
    public static final String L_ViewLevel;
    public static final String L_CenterX;
    public static final String L_CenterY;
    public static final String L_CenterZ;
    /**
     * The nine Base keys cover every ordered pair of X, Y and Z, from XX to ZZ, and each pair has
     * its own field and bundle entry.
     */
    public static final String L_BaseXX;
    public static final String L_BaseXY;
    public static final String L_BaseXZ;
    public static final String L_BaseYX;
    public static final String L_BaseYY;
    public static final String L_BaseYZ;
    public static final String L_BaseZX;
    public static final String L_BaseZY;
    public static final String L_BaseZZ;
    public static final String L_SliceX;
    public static final String L_SliceY;
    public static final String L_SliceZ;
    /**
     * None of these fields is a compile-time constant, because each gets its value in a static
     * block rather than from a constant expression. Other classes therefore read them at run time
     * instead of inlining them, and the first such read triggers this class's initialization.
     */
    public static final String L_ViewGamma;
    
    ///////////////////////////////////////////
    //
    // Initialization
    //
    ///////////////////////////////////////////
    // static initialization
    static
    {
        // The base name of the bundle, ImagingLabels_xx.properties, resolved in the package
        // renvitec.res; it must match the location of the properties files.
        String MESSAGE_FILE = "renvitec.res.ImagingLabels";
        // One bundle instance serves every getResString call below. If any of these calls throws,
        // class initialization fails with ExceptionInInitializerError, and later uses of the class
        // get NoClassDefFoundError.
        ResourceBundle bundle = getResBundle(MESSAGE_FILE);

        ////////////////
        // Keys
        ////////////////
        L_AnnotationID = getResString(bundle, "L_AnnotationID");
        // The assignments follow the declaration order, but none depends on another, so their
        // order has no effect; keeping the two lists aligned only makes it easier to check that
        // each field is covered.
        L_HistoryID = getResString(bundle, "L_HistoryID");
        L_ImageID = getResString(bundle, "L_ImageID");
        L_ViewID = getResString(bundle, "L_ViewID");
        L_UpdatedBy = getResString(bundle, "L_UpdatedBy");
        L_UpdatedDate = getResString(bundle, "L_UpdatedDate");
        L_UpdatedTime = getResString(bundle, "L_UpdatedTime");
        L_X1 = getResString(bundle, "L_X1");
        L_Y1 = getResString(bundle, "L_Y1");
        L_Z1 = getResString(bundle, "L_Z1");
        L_X2 = getResString(bundle, "L_X2");
        L_Y2 = getResString(bundle, "L_Y2");
        L_Z2 = getResString(bundle, "L_Z2");
        L_AnnotationType = getResString(bundle, "L_AnnotationType");
        L_AnnotationNumber = getResString(bundle, "L_AnnotationNumber");
        L_AnnotationColor = getResString(bundle, "L_AnnotationColor");
        L_AnnotationSize = getResString(bundle, "L_AnnotationSize");
        L_AnnotationText = getResString(bundle, "L_AnnotationText");
        L_VertexID = getResString(bundle, "L_VertexID");
        // The plain axis keys are looked up apart from the numbered ones above, so the two sets
        // can carry different texts in the properties files.
        L_X = getResString(bundle, "L_X");
        L_Y = getResString(bundle, "L_Y");
        L_Z = getResString(bundle, "L_Z");
        L_AeID = getResString(bundle, "L_AeID");
        L_AeTitle = getResString(bundle, "L_AeTitle");
        L_HostName = getResString(bundle, "L_HostName");
        L_PortNumber = getResString(bundle, "L_PortNumber");
        L_AttribID = getResString(bundle, "L_AttribID");
        L_AttribType = getResString(bundle, "L_AttribType");
        L_IntValue = getResString(bundle, "L_IntValue");
        L_StringValue = getResString(bundle, "L_StringValue");
        L_DoubleValue = getResString(bundle, "L_DoubleValue");
        L_PatientID = getResString(bundle, "L_PatientID");
        L_DoctorID = getResString(bundle, "L_DoctorID");
        L_ImageSize = getResString(bundle, "L_ImageSize");
        L_ImageDate = getResString(bundle, "L_ImageDate");
        L_ImageTime = getResString(bundle, "L_ImageTime");
        L_ImageSource = getResString(bundle, "L_ImageSource");
        L_ImageType = getResString(bundle, "L_ImageType");
        L_ImageSubType = getResString(bundle, "L_ImageSubType");
        L_ImageFormat = getResString(bundle, "L_ImageFormat");
        L_BitDepth = getResString(bundle, "L_BitDepth");
        L_PixelSize = getResString(bundle, "L_PixelSize");
        L_RotationAngle = getResString(bundle, "L_RotationAngle");
        L_IsMirrored = getResString(bundle, "L_IsMirrored");
        L_ToothMask = getResString(bundle, "L_ToothMask");
        L_ToothMaskChild = getResString(bundle, "L_ToothMaskChild");
        L_OperatorID = getResString(bundle, "L_OperatorID");
        L_OperationID = getResString(bundle, "L_OperationID");
        L_OperationCode = getResString(bundle, "L_OperationCode");
        L_ParamType = getResString(bundle, "L_ParamType");
        L_PlanID = getResString(bundle, "L_PlanID");
        L_ExpiryDate = getResString(bundle, "L_ExpiryDate");
        L_ExpiryTime = getResString(bundle, "L_ExpiryTime");
        L_TemplateID = getResString(bundle, "L_TemplateID");
        L_StudyID = getResString(bundle, "L_StudyID");
        L_PlanTitle = getResString(bundle, "L_PlanTitle");
        L_ImplantID = getResString(bundle, "L_ImplantID");
        L_ImplantLibID = getResString(bundle, "L_ImplantLibID");
        L_Manufacturer = getResString(bundle, "L_Manufacturer");
        L_ProductLine = getResString(bundle, "L_ProductLine");
        L_Model = getResString(bundle, "L_Model");
        L_Name = getResString(bundle, "L_Name");
        L_Color = getResString(bundle, "L_Color");
        L_Length = getResString(bundle, "L_Length");
        L_CollarLength = getResString(bundle, "L_CollarLength");
        L_OcclusalDiam = getResString(bundle, "L_OcclusalDiam");
        L_ApicalDiam = getResString(bundle, "L_ApicalDiam");
        L_OcclusalX = getResString(bundle, "L_OcclusalX");
        L_OcclusalY = getResString(bundle, "L_OcclusalY");
        L_OcclusalZ = getResString(bundle, "L_OcclusalZ");
        L_ApicalX = getResString(bundle, "L_ApicalX");
        L_ApicalY = getResString(bundle, "L_ApicalY");
        L_ApicalZ = getResString(bundle, "L_ApicalZ");
        L_ImplantText = getResString(bundle, "L_ImplantText");
        L_SourceFile = getResString(bundle, "L_SourceFile");
        L_HttpLink = getResString(bundle, "L_HttpLink");
        L_ExternalID = getResString(bundle, "L_ExternalID");
        L_PlanImageID = getResString(bundle, "L_PlanImageID");
        L_TemplateImageID = getResString(bundle, "L_TemplateImageID");
        L_ExposureDate = getResString(bundle, "L_ExposureDate");
        L_ExposureTime = getResString(bundle, "L_ExposureTime");
        L_RetakeOfImageID = getResString(bundle, "L_RetakeOfImageID");
        L_StudyDate = getResString(bundle, "L_StudyDate");
        L_StudyTime = getResString(bundle, "L_StudyTime");
        L_StudyInstanceUID = getResString(bundle, "L_StudyInstanceUID");
        L_AccessionNumber = getResString(bundle, "L_AccessionNumber");
        L_StudyComment = getResString(bundle, "L_StudyComment");
        L_StudyImageID = getResString(bundle, "L_StudyImageID");
        L_LayoutType = getResString(bundle, "L_LayoutType");
        L_Description = getResString(bundle, "L_Description");
        L_ExposureOrder = getResString(bundle, "L_ExposureOrder");
        L_SendOrder = getResString(bundle, "L_SendOrder");
        L_Orientation = getResString(bundle, "L_Orientation");
        L_AlignmentX = getResString(bundle, "L_AlignmentX");
        L_AlignmentY = getResString(bundle, "L_AlignmentY");
        L_SeriesNumber = getResString(bundle, "L_SeriesNumber");
        L_IsVoid = getResString(bundle, "L_IsVoid");
        L_ViewName = getResString(bundle, "L_ViewName");
        L_ViewType = getResString(bundle, "L_ViewType");
        L_ViewWindow = getResString(bundle, "L_ViewWindow");
        L_ViewLevel = getResString(bundle, "L_ViewLevel");
        L_CenterX = getResString(bundle, "L_CenterX");
        L_CenterY = getResString(bundle, "L_CenterY");
        L_CenterZ = getResString(bundle, "L_CenterZ");
        // Each Base field takes the key of its own name. A copied line whose field name is edited
        // but whose key string is not still compiles, and it silently gives two fields the same
        // text.
        L_BaseXX = getResString(bundle, "L_BaseXX");
        L_BaseXY = getResString(bundle, "L_BaseXY");
        L_BaseXZ = getResString(bundle, "L_BaseXZ");
        L_BaseYX = getResString(bundle, "L_BaseYX");
        L_BaseYY = getResString(bundle, "L_BaseYY");
        L_BaseYZ = getResString(bundle, "L_BaseYZ");
        L_BaseZX = getResString(bundle, "L_BaseZX");
        L_BaseZY = getResString(bundle, "L_BaseZY");
        L_BaseZZ = getResString(bundle, "L_BaseZZ");
        L_SliceX = getResString(bundle, "L_SliceX");
        L_SliceY = getResString(bundle, "L_SliceY");
        L_SliceZ = getResString(bundle, "L_SliceZ");
        // After this last assignment the static block ends and every field holds its final value
        // for the life of the class.
        L_ViewGamma = getResString(bundle, "L_ViewGamma");
    }

    ///////////////////////////////////////////
    //
    // constructor
    //
    ///////////////////////////////////////////
    private ImagingLabels()
    {
    }

}
