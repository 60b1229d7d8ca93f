package branovo;

import ralradex.tools.RxTools;

public class DidapiWrapper 
{
	/* Return values and error codes */
	public static final short DIDAPI_OK							=1;
	public static final short DIDAPI_DEV_NOT_PRESENT			=2;	//Target device not present
	public static final short DIDAPI_NOT_INITIALIZED			=3;	//Cannot execute function, DLL not initialized

	public static final short DIDAPI_OS_ERROR					=4;	//Windows reported error
	public static final short DIDAPI_GRAB_TIMEOUT				=5;	//Communication to hardware failed on the level of image grabber
	public static final short DIDAPI_TRANSFER_ERROR				=6;	//Image transferred from DVB is erroneous 

	public static final short DIDAPI_GRAB_NOT_READY				=7;	//Grabbing is not started
	public static final short DIDAPI_GRAB_BUSY					=8;	//Grabbing process is still active
	public static final short DIDAPI_GRAB_DONE					=9;	//Cannot execute function, grabbing process already done

	public static final short DIDAPI_BAD_PARAM_INDEX			=10;//Requested parameter index in not in the list of defined parameter numerical identifiers
	public static final short DIDAPI_BAD_PARAM_VALUE			=100;	//Given parameter value is bad
	public static final short DIDAPI_BAD_PARAM_OPERATION		=12;//Cannot perform operation with the parameter

	public static final short DIDAPI_ROI_OUT_OF_BOUNDS			=13;	//Region of interest out of bounds.
	public static final short DIDAPI_DEV_NOT_CALIBRATED			=14;	//Selected x-ray device is not calibrated.
	public static final short DIDAPI_CALIB_FAILURE				=15;	//Automatic image calibration failed.
	public static final short DIDAPI_FILE_NOT_OPENED			=16;	//File open failed.
	public static final short DIDAPI_FILE_WRITE_FAILURE			=17;	//Writing file failed.
	public static final short DIDAPI_HW_NOT_PRESENT				=18;	//H/W not present.
	public static final short DIDAPI_BAD_MODE					=19;	//ROI selection mode has not been set.
	public static final short DIDAPI_BAD_PROG					=20;	//Parameter mismatch.
	public static final short DIDAPI_IMAGE_UNFINISHED			=21;	//Image is probably not fully ready.
	public static final short DIDAPI_OUT_OF_MEMORY				=22;	//Invalid handle value or out of memory.
	public static final short DIDAPI_MISSING_TEMP_DIR			=23;	//Temp directory does not exist.
	public static final short DIDAPI_NO_IMAGE_DATA				=24;	//No valid imaging data found.
	public static final short DIDAPI_WARNING_OLD_CAL_FILE		=25;	//Using old local calibration file.
	public static final short DIDAPI_INCORRECT_PASSWORD			=26;	//Incorrect password.
	public static final short DIDAPI_PAN_SENSOR_NOT_CONNECTED	=27;	//Pano sensor not connected
	public static final short DIDAPI_CEPH_SENSOR_NOT_CONNECTED	=28;	//Ceph sensor not connected
	public static final short DIDAPI_XRAY_BUSY					=29;	//XRay is working in other application
	public static final short DIDAPI_PC_COMM_DISABLED_IN_XRAY	=30;	//PC communication is disabled in XRay
	public static final short DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME=31;  	//Host name could not be resolved. Function call failed due to 
                                                						//Winsock definition.
	public static final short DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION=32;	//Connection try using TCP/IP failed
	public static final short DIDAPI_CONNECTION_TO_SENSOR_IS_BAD=33;	//Camera connection is bad or impossible to find from network
	public static final short DIDAPI_BUFFER_TOO_SMALL_PARAMS 	=34;	//Buffer for SParam is too small
	public static final short DIDAPI_BUFFER_TOO_SMALL_STRINGDATA= 35;	//FetchStringData() allocated too small data buffer 
	public static final short DIDAPI_VALUE_NOT_AVAILABLE 		=36;	//Value for parameter (Dparam or SParam) is not (yet) obtained
	public static final short DIDAPI_CANNOT_SET_PARAMETER 		=37;	//Setting parameter to CaliMemX device failed
	public static final short DIDAPI_DEVICE_NOT_SELECTED 		=38;	//No device selected. Use SelectDevice() to do it. 
	public static final short DIDAPI_INVALID_PARAMETER_VALUE 	=39;	//Parameter value is invalid. 
	public static final short DIDAPI_X_RAY_NOT_WORKING_PROPERLY =40;	//X-Ray not working properly
	public static final short DIDAPI_REMOVE_3D_SENSOR 			=41;	//3D sensor is not allowed, but detected in transport position.
	public static final short DIDAPI_TOO_OLD_DEVICE_SW 			=42;	//Old X-Ray system software. Software upgrade is required to continue. 


	/* Parameter values */
	public static final short DIDAPI_PAN_JAW_WIDTH_NORMAL			=0;	//Normal jaw width for X-ray device.
	public static final short DIDAPI_PAN_JAW_WIDTH_LARGE			=1;	//Wide jaw width for X-ray device.
	public static final short DIDAPI_PAN_JAW_WIDTH_NARROW			=2;	//Narrow jaw width for X-ray device.

	public static final short DIDAPI_PAN_JAW_FORM_NORMAL		=0;	//Normal jaw form for X-ray device.
	public static final short DIDAPI_PAN_JAW_FORM_SQUARE		=1;	//Square jaw form for X-ray device.
	public static final short DIDAPI_PAN_JAW_FORM_PROTRUSIVE	=2;	//Protrusive jaw form for X-ray device.

	public static final short DIDAPI_DEPTH_BYTE					=8;	//Output image depth 8 bits.
	public static final short DIDAPI_DEPTH_WORD					=16;//Output image depth 16 bits.

	/*  Image formats (formats identifiers of GetImage and SaveImage functions) */
	public static final short DIDAPI_TIFF_8						=3;	//8-bit gray scale TIFF.
	public static final short DIDAPI_TIFF_16					=4;	//16-bit gray scale TIFF.
	public static final short DIDAPI_JPEG_8						=7;	//8-bit gray scale JPEG.
	public static final short DIDAPI_JPEG_12					=8;	//12-bit gray scale JPEG. 

	/* X-Ray Types */
	public static final short DIDAPI_XRAY_PAN		=1;	//X-Ray Pano (2D or 3D)
	public static final short DIDAPI_XRAY_CEPH		=2;	//X-Ray Ceph (2D)
	public static final short DIDAPI_XRAY_INTRA		=3;	//X-Ray Intra
	public static final short DIDAPI_XRAY_NONE		=100;	//X-Ray None 

	/* Types of parameter */
	public static final short DIDAPI_VALUE_TYPE_DOUBLE= 0;	//Parameter value type is Double. Use GetDParam() for getting. 
	public static final short DIDAPI_VALUE_TYPE_UNICODE_STRING=1;//Parameter value type is unicode string. 
	public static final short DIDAPI_VALUE_TYPE_NOT_DEFINED=2;//Parameter value type is undefined. 

	//Types of "string" information IDs for GetString function
	public static final int STRID_PATH_IMAGEDIR						=1;
	public static final int STRID_PATH_LATEST_GRABBED_IMG			=2;
	public static final int STRID_PATH_LATEST_GRABBED_IMG_PAN		=3;
	public static final int STRID_PATH_LATEST_GRABBED_IMG_CEPH		=4;
	public static final int STRID_PATH_LATEST_GRABBED_IMG_INTRA		=5;
	public static final int STRID_PATH_DIDAPI_INI					=6;
	public static final int STRID_PATH_DIDAPIUI_INI					=7;
	public static final int STRID_PATH_DIDAPI_LOG					=8;
	public static final int STRID_PATH_CALIBRATION_FILES			=9;
	public static final int STRID_MODULE_NAME						=10;
	public static final int STRID_PATH_CONFIG_FILES					=11;
	public static final int STRID_PATH_DIDAPI_DATA_ROOT				=12;
	public static final int STRID_PATH_PLANMECA_DATA_ROOT			=13;
	public static final int STRID_DEF_PATH_DIDAPI_LOG				=14;
	public static final int STRID_DEF_PATH_CALIBRATION_FILES		=15;
	public static final int STRID_DEF_PATH_CONFIG_FILES				=16;
	
	private static final short ENABLE_CALIBRATION=1;

	/**
	 * Holds DIDAPI_XRAY_NONE while no device is selected. Because it is static,
	 * every DidapiWrapper instance in the process shares one selection, one resolution mode and
	 * one grabbing flag.
	 */
	private static short m_nSelectedDevType=DIDAPI_XRAY_NONE;
	private static short m_nResolutionMode=0;
	private static boolean m_bIsGrabbing=false;

	/**
	 * Runs once when the class is first used, before any native method can be called. The 64-bit
	 * library must be loaded into a 64-bit Windows process, because a native library only loads
	 * into a process of the same bitness. If the library is not found, class initialization fails
	 * with an UnsatisfiedLinkError.
	 */
	static
	{
		String libName="didapiJ";
		if(RxTools.is64bitWindowsProcess()==true)
			libName="didapiJ_64";
		System.loadLibrary(libName);
	}
	
	public boolean isGrabbing(){return m_bIsGrabbing;}
	
	
	
	public short findAndSelectDevice (short nDevType)
	{
		// A repeat request for the type that is already selected returns DIDAPI_OK at once. It
		// does not stop grabbing and does not query the hardware again.
		if (nDevType==m_nSelectedDevType)
		{
			return DIDAPI_OK;
		}
		short i=0;
		short device_index=-1;
		short [] devType={0};
		short [] HWrevision={0};
		short [] SWrevision={0};
		short ret=DIDAPI_OK;
		// An active grabbing session is ended before the device list is walked. The flag is
		// cleared even when FinishGrabbing reports an error, so the wrapper never keeps a session
		// open across a device switch.
		if (m_bIsGrabbing)
		{
			FinishGrabbing();
			m_bIsGrabbing=false;
		}
		i=0;
		// Indices are probed from 0 upward until InquireDevices returns anything but DIDAPI_OK,
		// which the native call does once the index passes the end of the list. The first device
		// whose type matches is taken, so if two devices share a type, the lower index wins.
		while(ret==DIDAPI_OK)
		{
			ret=InquireDevices(i,devType,HWrevision,SWrevision);
			if ((ret==DIDAPI_OK) && (devType[0]==nDevType))
			{
				device_index=i;
				break;
			}
			i++;
		}
		// Any failure while walking the list, or reaching its end without a match, ends here as
		// DIDAPI_DEV_NOT_PRESENT. The native error code is not passed on.
		if (device_index==-1)
		{
			return DIDAPI_DEV_NOT_PRESENT;
		}
		ret=SelectDevice(device_index);
		if (ret!=DIDAPI_OK)
			return ret;
		// The selected type is recorded only after SelectDevice succeeds. If selection fails, the
		// earlier type stays recorded, so a retry with the same type is not short-circuited.
		m_nSelectedDevType=nDevType;
		// This cached mode is set to a default and is not sent to the device through
		// SetDevResolution. Intra starts with mode 2, and Pan and Ceph start with DIDAPI_TIFF_16
		// (4). Any other type leaves the previous value in place.
		if (m_nSelectedDevType==DIDAPI_XRAY_INTRA)
		{
			m_nResolutionMode=2;	// Initialize resolution
		}
		else
		{
			if (m_nSelectedDevType==DIDAPI_XRAY_PAN)
			{
				m_nResolutionMode=DIDAPI_TIFF_16;
			}
			else
			{
				if (m_nSelectedDevType==DIDAPI_XRAY_CEPH)
				{
					m_nResolutionMode=DIDAPI_TIFF_16;
				}
			}
		}
		return DIDAPI_OK;
	}

	/**
	 * Passes DIDAPI_XRAY_NONE to SelectDevice and ignores the native
	 * result. The cached type is reset regardless, so the next findAndSelectDevice always searches
	 * the hardware again.
	 */
	public void unselectDevice ()
	{	
		SelectDevice(DIDAPI_XRAY_NONE);
		m_nSelectedDevType=DIDAPI_XRAY_NONE;
	}

	public short getSelectedDevType ()
	{
		return m_nSelectedDevType;
	}

	/**
	 * Maps a caller resolution level to a native mode. Intra maps 0 to 2 and any other value to 1.
	 * Other devices map 0 to DIDAPI_TIFF_16 (4), 1 to DIDAPI_TIFF_8 (3), and any other value to 2.
	 * The choice depends on the cached type, so this should be called after findAndSelectDevice.
	 */
	public short setResolution(short nResolution)
	{
		short mode=0;
		if (m_nSelectedDevType==DIDAPI_XRAY_INTRA)
		{
			if (nResolution==0)
			{
				mode=2;
			}
			else
			{
				mode=1;
			}
		}
		else
		{
			// nResolution == 0 means high resolution
			if (nResolution==0)
			{
				mode=DIDAPI_TIFF_16;
			}
			else 
			{
				if (nResolution==1)
				{
					mode=DIDAPI_TIFF_8;
				}
				else
				{
					mode=2;
				}
			}
		}
		short ret=SetDevResolution(mode);
		// The cached mode changes only when the device accepts the new mode. On failure the
		// previous mode stays recorded.
		if (ret==DIDAPI_OK)
		{
			m_nResolutionMode=mode;
		}
		return ret;
	}

	/**
	 * Calling this again while a session is active returns DIDAPI_OK without re-initializing. The
	 * flag is set only when InitGrabbing succeeds.
	 */
	public short initExposure()
	{
		short ret=DIDAPI_OK;
		if (!m_bIsGrabbing)
		{
			ret=InitGrabbing();
			if (ret==DIDAPI_OK)
			{
				m_bIsGrabbing=true;
			}
		}
		return ret;
	}

	/**
	 * If no session is active, this returns DIDAPI_OK without calling native code. Otherwise the
	 * flag is cleared even if FinishGrabbing fails.
	 */
	public short finishExposure()
	{
		short ret=DIDAPI_OK;
		if (m_bIsGrabbing)
		{
			ret=FinishGrabbing();
			m_bIsGrabbing=false;
		}
		return ret;
	}

	/**
	 * Each output array must hold at least one element; the result is written to index 0.
	 */
	public short inquireImage	(short [] imageWidth     /* out: image width, in pixels */,
			short [] imageHeight    /* out: image height, in pixels */,
			short [] pixelSizeH     /* out: horizontal pixel size */,
			short [] pixelSizeV     /* out: vertical pixel size */,
			short [] pixelDepth     /* out: number of bits in pixel */)
	{
		// Mode -1 and prog -1 are passed unchanged. DIDAPI_OK is passed as the flag, as the
		// InquireImage contract asks.
		short prog=-1;
		short mode=-1;
		return InquireImage(mode,prog,DIDAPI_OK,imageWidth,imageHeight,pixelSizeH,pixelSizeV,pixelDepth);
	}

	/***********   DLL adapting functions	*********/

	/** Initialize the DLL to be able to receive commands from SW.
	 * @param versnr  version number for checking application compatibility
	 */
    public native short Initialize(short [] versnr);

    /** Give information of an attachable device.
	 * @param element device index in the available device list
	 * @param deviceType Device type (1: Pan 2: Ceph)
	 * @param HWrevision HW revision (10 => revision 1.0)
	 * @param SWrevision DVB software revision (10 => revision 1.0)
	 * @return 1 (DIDAPI_OK) on OK, 0 when element is too big
	 */
    private native short InquireDevices (short element,short [] deviceType, short [] HWrevision, short [] SWrevision);

    /** Requests device id. GCD must tell e.g. if target device is connected.
	 @param devId - device index in the available device list
	 @return DIDAPI_OK (1) on OK, 2 when element is too big
	 */
    private native short SelectDevice (short devId);

	/** Select resolution of imaging.
	 @param mode Image resolution mode, e.g.:
		DIDAPI_TIFF_8			- 8-bit gray scale TIFF (only 2D)
		DIDAPI_TIFF_16			- 16-bit gray scale TIFF (only 2D)
	*/
    private native short SetDevResolution(short mode);

    /** Gives image related information.
	 *@param mode	- image resolution mode.
	 *@param prog	-parameter program version.
	 *@param flag	-Use DIDAPI_OK (1) here
	 *@param imageWidth			- image width, in pixels 
	 *@param imageHeight		- image height, in pixels 
	 *@param pixelSizeH			- pixel size, in 1/1000 millimeters.
	 *@param pixelSizeV			- pixel size, , in 1/1000 millimeters.
	 *@param pixelDepth			- number of bits in pixel.
	 *@return a DIDAPIs standard return	 */
	private native short InquireImage(short mode,short prog,short flag,short [] imageWidth,short [] imageHeight,
            short [] pixelSizeH,short [] pixelSizeV,short [] pixelDepth);
	
    /** Initializes enabling of X-rays and setting of camera for following exposure.
	 *@return a DIDAPIs standard return
	 Use ExposureDone function to find out end of exposure.
	 */
	private native short InitGrabbing();

    /** Ends grabbing session. Breaks exposure if not done yet.
	 *@return a DIDAPIs standard return
	 */
	private native short FinishGrabbing();

    /**
     * Get device status, can be one of DIDAPI_GRAB_BUSY (8), DIDAPI_GRAB_DONE (9) etc
     * @param scanlen receives the scan length
     * @return 1 (DIDAPI_OK) No errors on scanlen parameter, 0 when there are errors on param 'scanlen'
     */
    public native short GetDeviceStatus(short [] scanlen);

    /** Tells device that new smartPan exposure is done. (Only X-ray device CaliMemX based supported.)
	 *@return a DIDAPIs standard return
	 */
    public short smartPan_done (){return SmartPan_done();
	}
    /**
     * Each smartPan_ method is a public wrapper that forwards to a private native method of a
     * similar name, passing its arguments and result through unchanged.
     */
    private native short SmartPan_done ();

    /** Tells device which layer of images will be saved: It is "layers_min" + i (i=0...) from SetDParam().
     * @param layer	- layer index from which multiple layer slices are got when get image. If -1 then one sharp image is returned.
     * @return a DIDAPIs standard return
     */
    public short smartPan_layer (int layer){return SmartPan_layer(layer);
	}
    private native short SmartPan_layer (int layer);

    /** Gives minimum and maximum layer slice indices
     *@param layer_min minimum layer slice index
     *@param layer_max	- maximum layer slice index
     *@return a DIDAPIs standard return
     * This gives minimum and maximum layer slice indices
     * SetDParam(200,layer_min) and SetDParam(201,layer_max) should be called before as suggested minimum
     * and maximum values.
  	 * The returned "*layer_min" and "*layer_max" are the true minimum and maximum values.
     */
    public short smartPan_min_max_layers (int [] layer_min, int [] layer_max){return SmartPan_min_max_layers(layer_min,layer_max);
	}
    private native short SmartPan_min_max_layers (int [] layer_min, int [] layer_max);
	
    /** Reprocess grabbed image using the current image processing parameterset
     *(param ID=100) . Result is saved to localOut file with given format. Check
     *the smartPan_save_image_slice() comment on how to set SW image pipe parameters
     *for smartPan image. (Only X-ray device CaliMemX based supported.)
	 * @param localIn is input image file
	 * @param localOut is output image file
	 * @param format is output format, normally DIDAPI_TIFF_16 (16bit tiff file) (or DIDAPI_TIFF_8 (lower quality tiff image file)
     */
    public native short ReprocessImage (String localIn, String localOut,short format);

    /** Transfers image of latest grabbed sequence to the file using given
	 * image processing settings and format.
	 *@param	name name of an image file to save. Name will be modified according to image type.
	 *@param	format output format. Can be: TIFF 8-bit (DIDAPI_TIFF_8)
	 *                                   TIFF 16-bit (DIDAPI_TIFF_16) or JPEG 8/12 bit.
	 *@return 1 (DIDAPI_OK) on OK
	 */
    public native short SaveImage (String name, short format);

    /** Gets the image buffer of the lastly grabbed image.
	 * @param image Pointer to image buffer
	 * @param x_min,x_max,y_min,y_max	pixel indices of left edge pixel and right edge of pixel
	 * @param bitdepth bits per pixel, should be 16.
	 * @param format image format
	 @return  DIDAPI_OK (1) when OK, DIDAPI_NOT_INITIALIZED (other)
	 Note: pixel index values are inclusive, i.e. origin x_min=0, width is then 1 pixel as long as x_min = x_max.
	 */
	public native short GetImage (byte [] image, short x_min, short x_max, short y_min, short y_max, short bitdepth,
								   short format);

    /** Returns the number of defined parameters. Returned value is next free
	 *  index. No real parameters are defined below the value.
	 * @return Index number of last parameter + 1
	*/
	public native int GetMaxParam ();

    /** Gets the actual double parameter value of parameter with index i.
	 @param index	parameter index
	 @param dval		double value, of parameter.
	 @return  DIDAPI_OK (1) when OK, 2 when bad parameter index (wanted parameter is not existing)	 */
	public native short GetDParam (int index, double [] dval);

	/** Gets the actual String parameter value of parameter with index i.
	 @param index	parameter index
	 @param retval = 1 OK, 0 no param found (and [0]=0)
	 @return Unicode string	 */
	public native String GetSParam (int index, short [] retval);

	/** Gets the actual parameter type (double / string).
	 @param index	parameter index
	 @return DIDAPI_VALUE_TYPE_DOUBLE: Parameter value type is Double. Use GetDParam() for getting.
	  DIDAPI_VALUE_TYPE_UNICODE_STRING: Parameter value type is unicode string.
	  DIDAPI_VALUE_TYPE_NOT_DEFINED:	Parameter value type is undefined.
	 */
	public native short GetParamType (int index);

	/** Sets the actual parameter value of parameter with index i.
	 @param index	parameter index
	 @param value		changed parameter value
	 @return  DIDAPI_OK (1) when OK, 2 when bad parameter index (wanted parameter is not existing),
		5 when bad enumeration value,	 */
	public native short SetDParam (int index, double value);

	/** Sets the actual parameter value of parameter with index i.
	 * @param index	parameter index
	 * @param value	changed parameter value
	 * @return  DIDAPI_OK (1), DIDAPI_BAD_PARAM_INDEX (10)	 */
	public native short SetSParam (int index, String value);

	/** Enables exposure command for a short time. This option must be taken with utmost
	 *   caution and only when a valid X-ray timing can be guaranteed after it (link is
	 *   releases in about 1 second unless used again), for example in motor calibration.
	 *   Warning: Use only during motor calibration!
	 @return  DIDAPI_OK (1) when OK	 */
	public native short ExposureEnabled (short enable);

	/** Inquires exposure status.
	 @param realTime [0] = 0: exposure neither started nor ready, = 1: ready, [0] = 3: real time exp started
	 */
	public native short ExposureDone (short [] realTime);

	/** Closes the library and terminates the DVB communications for frame grabber.		*/
	public native void Exit ();

    /** Our WIDE image is saved as slice of cpu memory to file, if all of image is in cpu memory yet.
     * or saved segment by segment if not.
     * @param fileName	LongName of image file
     * @param OsError	OS error code
     * @param format	short format
     * @param sliceIdx slice index of the image. 0 is equal proc GetImage.
     * @param nSliceCount int for getting count of different slices in the final WIDE image, if set as input < 0 the input is ignored
     * @return DIDAPI_OK (1), DIDAPI_INCORRECT_PASSWORD, or 100
     */
    public short smartPan_save_image_slice (String fileName, short OsError[], short format, int sliceIdx, int []nSliceCount){ 	return Save_Image_Slice(fileName, OsError, format,sliceIdx,nSliceCount);
	}

    /**
     * The public name smartPan_save_image_slice calls this native method. Its parameter names
     * nSlice and oserror correspond to sliceIdx and OsError in the wrapper.
     */
    private native short Save_Image_Slice (String fileName, short oserror[], short format, int nSlice, int[] nSliceCount);

    /** Gets the auto focus result
     * @param result = if 1 autofocus calibration success
     * @return DIDAPI_OK (1), or 100
     */
    public short smartPan_getAFStatus (int result[]){ 	return GetAFStatus(result);
	}

    private native short GetAFStatus (int result[]);

    public short smartPan_getAFImage (){ 	return GetAFImage();
	}
    /**
     * Returns a DIDAPIs status code only; no image data comes back through this call.
     */
    private native short GetAFImage();

    /** Gets the image info.
     * @param width	= Topography map width in pixels
     * @param height	= Topography map height in pixels
     * @return DIDAPI_OK (1) on OK, DIDAPI_DEV_NOT_CALIBRATED (other)
     * If real calibration was not used, i.e. the result of calibration == 2,
     * the map of local focus differences is got from disk.
     */
    public short smartPan_getTopographyInfo (int []width, int []height){ 	return GetTopographyInfo(width,height);
	}
    /**
     * The width and height written here set the size of the buffer for smartPan_getTopography. The
     * map needs width * height doubles; for example, 20 x 50 needs 1000.
     */
    private native short GetTopographyInfo (int []width, int []height);

    /** Gets the image map
     * @param map		= array containing Topography
     * @return DIDAPI_OK (1), or DIDAPI_BUFFER_TOO_SMALL_PARAMS (34)
     * The map must be pre-reserved, i.e. the caller should call the function
     * smartPan_getTopographyInfo(width, height) before this method to get map's size
     * for buffer reservation.
     * To get the local focus height difference in millimeters at (k, j), use
     * (double)map[j * width + k] where j=0..height-1, k=0..width-1.
     * If real calibration was not used, i.e. the result of calibration == 2,
     * the map of local focus differences is got from disk.
     */
    public short smartPan_getTopography (double []map, int width, int height){ 	return GetTopography(map,width,height);
	}
    /**
     * If the map is smaller than width * height, the documented result is
     * DIDAPI_BUFFER_TOO_SMALL_PARAMS (34).
     */
    private native short GetTopography (double []map, int width, int height);

    /** Fetches the string corresponding to the error code.
     * @param errcode	error code, such as DIDAPI_OK
     * @param retval is return value, used here for success or not True = 1, False = 0
     * @return the error string
     */
    public String getErrorString(short errcode, short [] retval)
    {
    	// Whether a string was found is reported through retval[0], 1 for success, and not through
    	// the returned string.
    	return GetErrorString(errcode,retval);
    }

    private native String GetErrorString (short errcode, short [] retval);

    /**
	* Fetches a wanted string selected by jID module
	* @param jID	module ID, such as STRID_PATH_DIDAPI_DATA_ROOT=12
	* @param I is starting point of wanted string saving of buffer as long as buffer size (I + Length(S)) is reached.
	* Return = final saved char
	* @param retval is return value, used here for success or not True = 1, False = 0
	* @return called string such as "XRay.log"
	 * The function can only be used afterwards when Initialize is called.
     */
    public String getString(int jID,int[] I,short [] retval)
    {
    	return GetString(jID,I,retval);
    }

    private native String GetString(int jID,int[] I, short [] retval);

    /**
     * Fetches version number of the internal DLLs depending on arguments.
     * Error return codes:
     * DIDAPI_OS_ERROR, DIDAPI_TRANSFER_ERROR.
     * @param sw	version of planned run ( = 1 GetVersionOfDidapiDll, = 0 XRay version)
     * @param major		returns major version number in format xx.yy.zz
     * @param minor	return minor version number in format xx.yy.zz
     * @param fix	return fix number xx.yy.zz
     * @param build	returns minor build number
     * @param buildType version type such as 0 = release i.e. tested version
     * @return  DIDAPI_OK (1), DIDAPI_IMAGE_UNFINISHED(21), or old error tables might be active.
	 */
	public short getVersion(int sw, int[] major, int[] minor, int[] fix, int[] build, int[] buildType)
	{
		return GetVersion(sw,major,minor,fix,build,buildType);
	}
	private native short GetVersion(int sw, int[] major, int[] minor, int[] fix, int[] build, int[] buildType);

	
	/**
	 * Manual driver that runs the native API in sequence: Initialize, version, strings, device
	 * listing, selection, image saving and parameter dump, then Exit. Most return codes are
	 * overwritten without being checked.
	 */
	public static void main(String[] args) 
	{
		DidapiWrapper didapiWrapper=new DidapiWrapper();
		
		short [] versnr = new short[1];
		short [] scanLen= new short[1]; //used in e.g. GetDeviceStatus
		short [] retval = new short[1]; //success flag of the string getters
		
		short ret = didapiWrapper.Initialize(versnr);
		System.out.println("ret "+ret+" vers " + versnr[0]);
		
		int major[] = new int[1];
		int minor[] = new int[1];
		int fix[] = new int[1];
		int build[]= new int[1];
		int buildType[] = new int[1];
		int sw=0; //= 1 GetVersionOfDidapiDll, = 0 XRayVersion
		ret=didapiWrapper.getVersion(sw, major,minor,fix,build,buildType);
		System.out.println("getVersion ="+major[0]+"   "+minor[0]+"   "+fix[0]+"    "+build[0]+"   "+buildType[0]);
		short code=101;
		String errStr = didapiWrapper.getErrorString(code, retval);
		if(retval[0]==1)
			System.out.println("Err str code string (101) ="+errStr);
		else
			System.out.println("Error getting errorString!!!");

		code=10;
		String codeStr="";
		int [] arg=new int[1];
		// This calls the private native GetString directly, which is possible only because main is
		// inside the class. code, a short, widens to the int module ID 10, STRID_MODULE_NAME.
		codeStr= didapiWrapper.GetString(code,arg,retval);
		if(retval[0]==1)
			System.out.println("Err str code string (10) ="+codeStr);
		else
			System.out.println("Error getting getString!!!");

		short devIndex=0;
		short [] devType={0};
		short [] HWrevision={0};
		short [] SWrevision={0};
		// The loop stops at the first index where InquireDevices returns anything other than
		// DIDAPI_OK.
		while(didapiWrapper.InquireDevices(devIndex, devType, HWrevision, SWrevision)==DIDAPI_OK)
		{
			System.out.println("Idx "+devIndex+" type "+devType[0] +" hwrev "+ HWrevision[0]+" swrev "+SWrevision[0]);
			devIndex++;
		}

		devIndex=0;
		// Selects index 0 directly, bypassing findAndSelectDevice. The cached device type stays
		// 100, so setResolution follows its non-Intra branch and passes mode DIDAPI_TIFF_8.
		if(didapiWrapper.SelectDevice(devIndex)==DIDAPI_OK)
		{
			didapiWrapper.setResolution((short)1);
			// Wait until the device status is OK; the scan length goes to scanLen
			while(didapiWrapper.GetDeviceStatus(scanLen)!= DIDAPI_OK)
			{
			}
			String filename ="c:\\temp\\jdidapi.tif";
			ret=didapiWrapper.SaveImage(filename, DIDAPI_TIFF_8);
			
			filename ="c:\\temp\\jdidapi_smartpan.tif";
			short [] OsErr = new short[1];
			short format=DIDAPI_TIFF_8;
			int sliceID=1;
			// This array has room for ten counts, but the contract describes a single slice count.
			int [] nSliceCount = new int[10];
			ret = didapiWrapper.smartPan_save_image_slice(filename,OsErr,format,sliceID,nSliceCount);
			
			int [] nResult=new int[1];
			ret = didapiWrapper.smartPan_getAFStatus(nResult);
			int [] width= new int[1];
			int [] height=new int[1];
			ret = didapiWrapper.smartPan_getTopographyInfo(width, height);
			ret = didapiWrapper.smartPan_getAFImage();
					
			// This buffer holds 5 doubles while 20 x 50 = 1000 are declared, so the topography
			// call is expected to report DIDAPI_BUFFER_TOO_SMALL_PARAMS (34).
			double [] map= new double[5];
			int nWid=20;
			int nHei=50;
			ret = didapiWrapper.smartPan_getTopography(map, nWid, nHei);
			
			filename ="c:\\temp\\jdidapi_16.tif";
			ret=didapiWrapper.SaveImage(filename, DIDAPI_TIFF_16);

			// GetMaxParam returns the next free index, so valid parameter indices run from 0 to
			// max - 1.
			int max=didapiWrapper.GetMaxParam();
			double [] dval={0.0};
			for(int n=0;n<max;n++)
			{
				int type=didapiWrapper.GetParamType(n);
				System.out.println("Param: "+n+" Type: "+type);
				// Each index is read with the getter for its type. Indices of type
				// DIDAPI_VALUE_TYPE_NOT_DEFINED print only their type.
				if(type==DIDAPI_VALUE_TYPE_DOUBLE) 
				{
					// 1 is DIDAPI_OK.
					if(didapiWrapper.GetDParam(n, dval)==1) 
					{
						System.out.println("\tDParam "+n+" Value: "+dval[0]);
					}
					else System.out.println("\tParam "+n+" not available");
				}
				else if(type==DIDAPI_VALUE_TYPE_UNICODE_STRING)
				{
					String sval=didapiWrapper.GetSParam(n, retval);
					if(retval[0]==1)
					{
						System.out.println("\tSParam "+n+" Value: "+sval);
					}
					else System.out.println("\tNo param for index "+n);
				}
			}
		}
		// Runs whether or not device selection succeeded. It closes the library and its frame
		// grabber communication.
		didapiWrapper.Exit();
		
	}

}
