package obrevex;
import drabero.ChessBoardDetector;
import java.io.File;
import javax.vecmath.Vector3d;

/**
 * Holds the scan settings, with defaults that readParams replaces from proface.txt and from the
 * overlay calibration file under the sensor calibration folder.
 */
public class ObreVex {
	// this should be used before parameters are read from
	// proface.txt
	// will be changed later based on parameters set in proface.txt
	private int[] LASER_MIN_YPOS = { 0, 0 };
	/**
	 * Upper bound defaults to the last image row. The ini entries below fall back to "479" for
	 * each camera.
	 */
	private int[] LASER_MAX_YPOS = { LASER_IMAGE_HEIGHT - 1,
			LASER_IMAGE_HEIGHT - 1 };

	// DEFAULT VALUES
	private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0, 415 };
	private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0, 415 };

	private static int[] CAM_0_CALIB_LASER_RANGE = { 184, 304 };
	private static int[] CAM_1_CALIB_LASER_RANGE = { 113, 233 };

	/**
	 * Default samples sit inside the laser range at a spacing of 24. For camera 0, 208..280 lies
	 * within 184..304. For camera 1, 137..209 lies within 113..233.
	 */
	private static int[] CAM_0_CALIB_LASER_SAMPLES = { 208, 232, 256, 280 };
	private static int[] CAM_1_CALIB_LASER_SAMPLES = { 137, 161, 185, 209 };

	// Size of final mesh in vertices
	private int FINAL_MESH_WIDTH = 100;
	private int FINAL_MESH_HEIGHT = 100;
	// These are the defaults....proface.txt can override
	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	private int NUMBER_OF_FACE_IMAGES = 400;

	private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
	private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;
	public int CALIB_LASER_COLOR_THRESHOLD = 235;
	private int CALIB_LASER_INTENSITY_THRESHOLD = 0;

	// This stuff is measured in pixels currently.
	private int LASER_MAX_WIDTH = 20; // Max thickness of laser line
	
	/**
	 * The default used textures are a subset of ALL_TEXTURE_IMAGE_NUMBERS: 271, 298, 117 and 144
	 * all appear in that list.
	 */
	private int[] TEXTURE_IMAGES_NUMEBRS = { 271, 298, 117, 144 };
	private static int[] ALL_TEXTURE_IMAGE_NUMBERS = { 116, 117, 144, 145, 270,
			271, 298, 299 };
	// parameters for brightness control
	private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
	private double TEXTURE_GAMMA = 1.0;
	private double TEXTURE_TEMP = 1.0;
	private int TEXTURE_LEVEL_MIN = 0;
	private int TEXTURE_LEVEL_MAX = 255;
	private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
	private double TEXTURE_LEVEL_MIN_PCT = 0.5;
	private double TEXTURE_LEVEL_MAX_PCT = 99.85;

	// CBVT offsets, read from the overlay calibration file
	private double m_CBVTOffsetTx = 0.0;
	private double m_CBVTOffsetTy = 0.0;
	private double m_CBVTOffsetTz = 0.0;
	private double m_CBVTOffsetRx = 0.0;
	private double m_CBVTOffsetRy = 0.0;
	private double m_CBVTOffsetRz = 0.0;

	// Whether center line filtering is used
	private boolean m_CenterLineFilter = false;

	// These are the CBVT coordinates in the ProMax Console
	private Vector3d m_ProMaxXVec = new Vector3d(1, 0, 0);
	private Vector3d m_ProMaxYVec = new Vector3d(0, 1, 0);
	private Vector3d m_ProMaxZVec = new Vector3d(0, 0, 1);

	/**
	 * When this is 1, a missing overlay file produces no message.
	 */
	private int m_Action = 0;

	/**
	 * reads the parameters from a text file
	 * 
	 */
	private void readParams(String rootdir, String sensorCalibPath) {
		try {
			RxIniReader iniReader = new RxIniReader(rootdir + "proface.txt");

			// for now the calibration and Face images are the same number

			String numOfFrames = iniReader.getParameter(null, "frames",
					String.valueOf(NUMBER_OF_CALIBRATION_IMAGES));

			// This parse has no local catch. A non-numeric "frames" value ends readParams here,
			// and all later settings keep their defaults.
			NUMBER_OF_CALIBRATION_IMAGES = Integer.parseInt(numOfFrames.trim());

			// Face image count always follows the calibration image count. A separate face count
			// is never read.
			NUMBER_OF_FACE_IMAGES = NUMBER_OF_CALIBRATION_IMAGES;

			String all_textures = iniReader.getParameter(null, "all_textures",
					"");
			// A non-empty list replaces the whole array, sized by its comma-separated entries. A
			// non-numeric entry throws out of readParams, so entries after it stay 0 and the later
			// settings keep their defaults.
			if (all_textures != null && !all_textures.equals("")) {
				String[] all_texturesArray = all_textures.split(",");
				ALL_TEXTURE_IMAGE_NUMBERS = new int[all_texturesArray.length];
				for (int i = 0; i < all_texturesArray.length; i++)
					ALL_TEXTURE_IMAGE_NUMBERS[i] = Integer
							.parseInt(all_texturesArray[i].trim());
			}

			String used_textures = iniReader.getParameter(null,
					"used_textures", "");
			// Same replacement rule as all_textures. The new list is not checked against
			// ALL_TEXTURE_IMAGE_NUMBERS.
			if (used_textures != null && !used_textures.equals("")) {
				String[] used_texturesArray = used_textures.split(",");
				TEXTURE_IMAGES_NUMEBRS = new int[used_texturesArray.length];
				for (int i = 0; i < used_texturesArray.length; i++)
					TEXTURE_IMAGES_NUMEBRS[i] = Integer
							.parseInt(used_texturesArray[i].trim());
			}

			String useTextureLevels = iniReader.getParameter(null,
					"use_texture_levels", "0");
			if (useTextureLevels != null && !useTextureLevels.equals("")) {
				try {
					int useTextureLevelsInt = Integer.parseInt(useTextureLevels
							.trim());
					// Any positive number turns the adjustment on, and zero or a negative number
					// turns it off. A non-numeric value is ignored silently and the previous
					// setting stays.
					if (useTextureLevelsInt > 0)
						USE_TEXTURE_LEVELS_ADJUSTMENT = true;
					else
						USE_TEXTURE_LEVELS_ADJUSTMENT = false;
				} catch (Exception e) {
				}
			}

			String textureCTemp = iniReader.getParameter(null,
					"texture_color_temp", "1.0");
			if (textureCTemp != null && !textureCTemp.equals("")) {
				try {
					TEXTURE_TEMP = Double.parseDouble(textureCTemp.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureGamma = iniReader.getParameter(null,
					"texture_gamma", "1.0");
			if (textureGamma != null && !textureGamma.equals("")) {
				try {
					TEXTURE_GAMMA = Double.parseDouble(textureGamma.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureLevelMin = iniReader.getParameter(null,
					"texture_levels_min", "0");
			if (textureLevelMin != null && !textureLevelMin.equals("")) {
				try {
					TEXTURE_LEVEL_MIN = Integer.parseInt(textureLevelMin.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureLevelMax = iniReader.getParameter(null,
					"texture_levels_max", "255");
			if (textureLevelMax != null && !textureLevelMax.equals("")) {
				try {
					TEXTURE_LEVEL_MAX = Integer.parseInt(textureLevelMax.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String useTextureAutoLevels = iniReader.getParameter(null,
					"use_texture_autolevels", "0");
			if (useTextureAutoLevels != null && !useTextureAutoLevels.equals("")) {
				try {
					int useTextureAutoLevelsInt = Integer
							.parseInt(useTextureAutoLevels.trim());
					// Same switch rule as use_texture_levels: positive means on, and an unparsable
					// value leaves it unchanged.
					if (useTextureAutoLevelsInt > 0)
						USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = true;
					else
						USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
				} catch (Exception e) {
				}
			}

			String textureAutoLevelMinPct = iniReader.getParameter(null,
					"texture_autolevels_min_pct", "0");
			if (textureAutoLevelMinPct != null && !textureAutoLevelMinPct.equals("")) {
				try {
					TEXTURE_LEVEL_MIN_PCT = Double.parseDouble(textureAutoLevelMinPct.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String textureAutoLevelMaxPct = iniReader.getParameter(null,
					"texture_autolevels_max_pct", "1.0");
			if (textureAutoLevelMaxPct != null && !textureAutoLevelMaxPct.equals("")) {
				try {
					TEXTURE_LEVEL_MAX_PCT = Double.parseDouble(textureAutoLevelMaxPct.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_min_ypos_cam0 = iniReader.getParameter(null,
					"laser_min_ypos_cam0", "0");
			if (laser_min_ypos_cam0 != null && !laser_min_ypos_cam0.equals("")) {
				try {
					// Per-camera row limits use index 0 for camera 0 and index 1 for camera 1. A
					// bad number is printed and the earlier value stays.
					LASER_MIN_YPOS[0] = Integer.parseInt(laser_min_ypos_cam0.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_min_ypos_cam1 = iniReader.getParameter(null,
					"laser_min_ypos_cam1", "0");
			if (laser_min_ypos_cam1 != null && !laser_min_ypos_cam1.equals("")) {
				try {
					LASER_MIN_YPOS[1] = Integer.parseInt(laser_min_ypos_cam1.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_max_ypos_cam0 = iniReader.getParameter(null,
					"laser_max_ypos_cam0", "479");
			if (laser_max_ypos_cam0 != null && !laser_max_ypos_cam0.equals("")) {
				try {
					LASER_MAX_YPOS[0] = Integer.parseInt(laser_max_ypos_cam0.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laser_max_ypos_cam1 = iniReader.getParameter(null,
					"laser_max_ypos_cam1", "479");
			if (laser_max_ypos_cam1 != null && !laser_max_ypos_cam1.equals("")) {
				try {
					LASER_MAX_YPOS[1] = Integer.parseInt(laser_max_ypos_cam1.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String chessboard_range_cam0 = iniReader.getParameter(null,
					"chessboard_range_cam0", "");
			// Replaces the range with however many numbers are listed. The count is not checked,
			// and a bad number ends readParams like the lists above.
			if (chessboard_range_cam0 != null && !chessboard_range_cam0.equals("")) {
				String[] chessboardRangeArrayCam0 = chessboard_range_cam0.split(",");
				CAM_0_CALIB_CHESSBOARD_RANGE = new int[chessboardRangeArrayCam0.length];
				for (int i = 0; i < chessboardRangeArrayCam0.length; i++)
					CAM_0_CALIB_CHESSBOARD_RANGE[i] = Integer.parseInt(chessboardRangeArrayCam0[i].trim());
			}

			String chessboard_range_cam1 = iniReader.getParameter(null,
					"chessboard_range_cam1", "");
			if (chessboard_range_cam1 != null && !chessboard_range_cam1.equals("")) {
				String[] chessboardRangeArrayCam1 = chessboard_range_cam1.split(",");
				CAM_1_CALIB_CHESSBOARD_RANGE = new int[chessboardRangeArrayCam1.length];
				for (int i = 0; i < chessboardRangeArrayCam1.length; i++)
					CAM_1_CALIB_CHESSBOARD_RANGE[i] = Integer.parseInt(chessboardRangeArrayCam1[i].trim());
			}

			String laserRangeCam0 = iniReader.getParameter(null,
					"laser_range_cam0", "");
			if (laserRangeCam0 != null && !laserRangeCam0.equals("")) {
				String[] laserRangeArrayCam0 = laserRangeCam0.split(",");
				CAM_0_CALIB_LASER_RANGE = new int[laserRangeArrayCam0.length];
				for (int i = 0; i < laserRangeArrayCam0.length; i++)
					CAM_0_CALIB_LASER_RANGE[i] = Integer.parseInt(laserRangeArrayCam0[i].trim());
			}

			String laserRangeCam1 = iniReader.getParameter(null,
					"laser_range_cam1", "");
			if (laserRangeCam1 != null && !laserRangeCam1.equals("")) {
				String[] laserRangeArrayCam1 = laserRangeCam1.split(",");
				CAM_1_CALIB_LASER_RANGE = new int[laserRangeArrayCam1.length];
				for (int i = 0; i < laserRangeArrayCam1.length; i++)
					CAM_1_CALIB_LASER_RANGE[i] = Integer.parseInt(laserRangeArrayCam1[i].trim());
			}

			String laserSamplesCam0 = iniReader.getParameter(null,
					"laser_samples_cam0", "");
			if (laserSamplesCam0 != null && !laserSamplesCam0.equals("")) {
				String[] laserSamplesArrayCam0 = laserSamplesCam0.split(",");
				CAM_0_CALIB_LASER_SAMPLES = new int[laserSamplesArrayCam0.length];
				for (int i = 0; i < laserSamplesArrayCam0.length; i++)
					CAM_0_CALIB_LASER_SAMPLES[i] = Integer.parseInt(laserSamplesArrayCam0[i].trim());
			}

			String laserSamplesCam1 = iniReader.getParameter(null,
					"laser_samples_cam1", "");
			if (laserSamplesCam1 != null && !laserSamplesCam1.equals("")) {
				String[] laserSamplesArrayCam1 = laserSamplesCam1.split(",");
				CAM_1_CALIB_LASER_SAMPLES = new int[laserSamplesArrayCam1.length];
				for (int i = 0; i < laserSamplesArrayCam1.length; i++)
					CAM_1_CALIB_LASER_SAMPLES[i] = Integer.parseInt(laserSamplesArrayCam1[i].trim());
			}

			String chessBoardX = iniReader.getParameter(null,
					"chessboard_x", "8");
			if (chessBoardX != null && !chessBoardX.equals("")) {
				try {
					// The chessboard corner counts are set through static calls on
					// ChessBoardDetector, so they apply to every detector, not only to this
					// scanner.
					ChessBoardDetector.setXPointCount(Integer.parseInt(chessBoardX.trim()));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String chessBoardY = iniReader.getParameter(null,
					"chessboard_y", "17");
			if (chessBoardY != null && !chessBoardY.equals("")) {
				try {
					ChessBoardDetector.setYPointCount(Integer.parseInt(chessBoardY.trim()));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String measLaserColorThr = iniReader.getParameter(null,
					"meas_laser_color_thr", "");
			if (measLaserColorThr != null && !measLaserColorThr.equals("")) {
				try {
					MEASUREMENT_LASER_COLOR_THRESHOLD = Integer.parseInt(measLaserColorThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String measLaserIntensityThr = iniReader.getParameter(null,
					"meas_laser_intensity_thr", "");
			if (measLaserIntensityThr != null && !measLaserIntensityThr.equals("")) {
				try {
					MEASUREMENT_LASER_INTENSITY_THRESHOLD = Integer.parseInt(measLaserIntensityThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String calibLaserColorThr = iniReader.getParameter(null,
					"calib_laser_color_thr", "");
			if (calibLaserColorThr != null && !calibLaserColorThr.equals("")) {
				try {
					CALIB_LASER_COLOR_THRESHOLD = Integer.parseInt(calibLaserColorThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String calibLaserIntensityThr = iniReader.getParameter(null,
					"calib_laser_intensity_thr", "");
			if (calibLaserIntensityThr != null && !calibLaserIntensityThr.equals("")) {
				try {
					CALIB_LASER_INTENSITY_THRESHOLD = Integer.parseInt(calibLaserIntensityThr.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String laserMaxWidth = iniReader.getParameter(null,
					"laser_max_width", "20");
			if (laserMaxWidth != null && !laserMaxWidth.equals("")) {
				try {
					LASER_MAX_WIDTH = Integer.parseInt(laserMaxWidth.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String finalMeshWidth = iniReader.getParameter(null,
					"final_mesh_width", "");
			if (finalMeshWidth != null && !finalMeshWidth.equals("")) {
				try {
					FINAL_MESH_WIDTH = Integer.parseInt(finalMeshWidth.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			String finalMeshHeight = iniReader.getParameter(null,
					"final_mesh_height", "");
			if (finalMeshHeight != null && !finalMeshHeight.equals("")) {
				try {
					FINAL_MESH_HEIGHT = Integer.parseInt(finalMeshHeight.trim());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			// Uses the same switch rule as the texture flags: positive means on, and an unparsable
			// value is ignored.
			String useCenterLineFiltering = iniReader.getParameter(null,
					"use_center_line_filtering", "0");
			if (useCenterLineFiltering != null && !useCenterLineFiltering.equals("")) {
				try {
					int useCenterLineFilteringInt = Integer
							.parseInt(useCenterLineFiltering.trim());
					if (useCenterLineFilteringInt > 0)
						m_CenterLineFilter = true;
					else
						m_CenterLineFilter = false;
				} catch (Exception e) {
				}
			}

			//
			// Overlay parameters
			//

			RxIniReader iniReaderOverlay = null;
			String modeStr = "";
			String filename = "overlayCalib" + modeStr + ".txt";
			// A missing or unreadable overlay file is not an error here. The CBVT offsets and axes
			// then keep their current values.
			try {
				iniReaderOverlay = new RxIniReader(rootdir + sensorCalibPath + File.separator + filename);
			}
			catch (Exception e) { // overlay file may not exist, and that's
							// okay
				if ( m_Action != 1 ) {
					System.err.println("Could not find " + rootdir +
							sensorCalibPath + File.separator + filename);
				}
			}
			// Every overlay entry is optional. An empty or absent value keeps the field or the
			// local default.
			if ( iniReaderOverlay != null ) {
				String cbvtOffsetTx = iniReaderOverlay.getParameter(null,
						"cbvt_offset_tx", "");
				// Offsets stay 0.0 unless the overlay file gives a number. A bad number is printed
				// and skipped, and the remaining entries are still read.
				if (cbvtOffsetTx != null && !cbvtOffsetTx.equals("")) {
					try {
						m_CBVTOffsetTx = Double.parseDouble(cbvtOffsetTx.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetTy = iniReaderOverlay.getParameter(null,
						"cbvt_offset_ty", "");
				if (cbvtOffsetTy != null && !cbvtOffsetTy.equals("")) {
					try {
						m_CBVTOffsetTy = Double.parseDouble(cbvtOffsetTy.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetTz = iniReaderOverlay.getParameter(null,
						"cbvt_offset_tz", "");
				if (cbvtOffsetTz != null && !cbvtOffsetTz.equals("")) {
					try {
						m_CBVTOffsetTz = Double.parseDouble(cbvtOffsetTz.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRx = iniReaderOverlay.getParameter(null,
						"cbvt_offset_rx", "");
				if (cbvtOffsetRx != null && !cbvtOffsetRx.equals("")) {
					try {
						m_CBVTOffsetRx = Double.parseDouble(cbvtOffsetRx.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRy = iniReaderOverlay.getParameter(null,
						"cbvt_offset_ry", "");
				if (cbvtOffsetRy != null && !cbvtOffsetRy.equals("")) {
					try {
						m_CBVTOffsetRy = Double.parseDouble(cbvtOffsetRy.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				String cbvtOffsetRz = iniReaderOverlay.getParameter(null,
						"cbvt_offset_rz", "");
				if (cbvtOffsetRz != null && !cbvtOffsetRz.equals("")) {
					try {
						m_CBVTOffsetRz = Double.parseDouble(cbvtOffsetRz.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				// defaults are used if not defined
				double cbvtCalibXVecX = 1.0;
				String cbvtCalibXVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_x", "");
				if (cbvtCalibXVecXStr != null && !cbvtCalibXVecXStr.equals("")) {
					try {
						cbvtCalibXVecX = Double.parseDouble(cbvtCalibXVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibXVecY = 0.0;
				String cbvtCalibXVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_y", "");
				if (cbvtCalibXVecYStr != null && !cbvtCalibXVecYStr.equals("")) {
					try {
						cbvtCalibXVecY = Double.parseDouble(cbvtCalibXVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibXVecZ = 0.0;
				String cbvtCalibXVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_xvec_z", "");
				if (cbvtCalibXVecZStr != null && !cbvtCalibXVecZStr.equals("")) {
					try {
						cbvtCalibXVecZ = Double.parseDouble(cbvtCalibXVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibYVecX = 0.0;
				String cbvtCalibYVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_x", "");
				if (cbvtCalibYVecXStr != null && !cbvtCalibYVecXStr.equals("")) {
					try {
						cbvtCalibYVecX = Double.parseDouble(cbvtCalibYVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				double cbvtCalibYVecY = 1.0;
				String cbvtCalibYVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_y", "");
				if (cbvtCalibYVecYStr != null && !cbvtCalibYVecYStr.equals("")) {
					try {
						cbvtCalibYVecY = Double.parseDouble(cbvtCalibYVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibYVecZ = 0.0;
				String cbvtCalibYVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_yvec_z", "");
				if (cbvtCalibYVecZStr != null && !cbvtCalibYVecZStr.equals("")) {
					try {
						cbvtCalibYVecZ = Double.parseDouble(cbvtCalibYVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecX = 0.0;
				String cbvtCalibZVecXStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_x", "");
				if (cbvtCalibZVecXStr != null && !cbvtCalibZVecXStr.equals("")) {
					try {
						cbvtCalibZVecX = Double.parseDouble(cbvtCalibZVecXStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecY = 0.0;
				String cbvtCalibZVecYStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_y", "");
				if (cbvtCalibZVecYStr != null && !cbvtCalibZVecYStr.equals("")) {
					try {
						cbvtCalibZVecY = Double.parseDouble(cbvtCalibZVecYStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}

				double cbvtCalibZVecZ = 1.0;
				String cbvtCalibZVecZStr = iniReaderOverlay.getParameter(null,
						"cbvt_calib_zvec_z", "");
				if (cbvtCalibZVecZStr != null && !cbvtCalibZVecZStr.equals("")) {
					try {
						cbvtCalibZVecZ = Double.parseDouble(cbvtCalibZVecZStr.trim());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
	
				// The axes are stored only after all nine components are read, so a bad component
				// never leaves an axis half updated.
				m_ProMaxXVec.set(cbvtCalibXVecX, cbvtCalibXVecY, cbvtCalibXVecZ);
				m_ProMaxYVec.set(cbvtCalibYVecX, cbvtCalibYVecY, cbvtCalibYVecZ);
				m_ProMaxZVec.set(cbvtCalibZVecX, cbvtCalibZVecY, cbvtCalibZVecZ);
			}
			// Normalizing runs even when no overlay file was read. A zero-length axis cannot be
			// normalized, so it falls back to its unit vector. For example, (3,0,4) becomes
			// (0.6,0,0.8), and (0,0,0) becomes (1,0,0).
			if (m_ProMaxXVec.length() > 0.0) {
				m_ProMaxXVec.normalize();
			}
			else {
				m_ProMaxXVec.set(1.0, 0.0, 0.0);
			}
			if (m_ProMaxYVec.length() > 0.0) {
				m_ProMaxYVec.normalize();
			}
			else {
				m_ProMaxYVec.set(0.0, 1.0, 0.0);
			}
			if (m_ProMaxZVec.length() > 0.0) {
				m_ProMaxZVec.normalize();
			}
			else {
				m_ProMaxZVec.set(0.0, 0.0, 1.0);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
