/*
 * Computes an autofocus surface for the panoramic view. Each layer curve is sampled into a
 * panoramic image from the voxel cube, and PanoramicSmartPan combines all layers into one image
 * plus a fractional layer value per pixel. Those values become a grid of 3D points interpolated
 * between neighbouring layer curves. The grid, its rendered rotation and the input layers are
 * stored on the slice controller, and event 41 is fired. getPanoramicAutofocusImage sets the image
 * width and height fields that the plane builders and getPanoramicAutofocusImageSize read, so it
 * must run first.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageDesktop;

public class PanoramicAutofocus {
	private SliceControllerPan m_SliceController;
	private VoxelCube m_VoxelCube;
	private short[][] m_ImagesPan2D = null;
	private short[] m_SliceBuffer = null;

	int m_MinZ = 0, m_MaxZ = 0;
	double m_Thickness;
	/**
	 * Output image size, set by getPanoramicAutofocusImage. While both are zero the plane builders
	 * return an empty list.
	 */
	int m_SmartPanWidth = 0;
	int m_SmartPanHeigth = 0;
	int m_index = 0;

	private ImageDesktop m_DebugPictures = null;
	private final boolean m_PanoramicAutofocusDebug = false;

	PanoramicAutofocus (SliceControllerPan sliceController, VoxelCube cube) {
		m_SliceController = sliceController;
		m_VoxelCube = cube;
	}

	/**
	 * Returns null when points is null, empty or starts with null. splineVecRotated3D needs at
	 * least as many entries as points. Each layer buffer is curve length by maxZ - minZ: 300 curve
	 * points over z 40..240 give 300 × 200 = 60000 shorts. The thickness is truncated to an int.
	 */
	public short[] getPanoramicAutofocusImage (ArrayList<ArrayList<Vec3[]>> points, ArrayList<ArrayList<Vec3[]>> splineVecRotated3D, int minZ, int maxZ, double thickness, boolean imageOnly) {
		long startTime = System.currentTimeMillis();

		if (null == points || points.isEmpty() || null == points.get(0)) return null;
		boolean bInterpolate = true;
		int nlayers = points.size();
		short[][] imagesPan2D = new short[nlayers][];

		PanoramicSmartPan smartPan = new PanoramicSmartPan(nlayers);
		int PanBufferWidth;
		int PanBufferHeight;
		for (int i=0; i<nlayers; i++) {
			ArrayList<Vec3[]> splineVecRotated = splineVecRotated3D.get(i);
			PanBufferWidth = splineVecRotated.size();
			PanBufferHeight = (maxZ) - (minZ);
			imagesPan2D[i] = new short[PanBufferWidth * PanBufferHeight];
			// The array returned by getPanoramicPixels replaces the slot, so that result is what
			// setLayerData receives.
			imagesPan2D[i] = m_VoxelCube.getPanoramicPixels(splineVecRotated, true, minZ, (maxZ), (int)thickness, bInterpolate, imagesPan2D[i]);
			smartPan.setLayerData(imagesPan2D[i], i, PanBufferWidth, PanBufferHeight);
		}

		// The pixel size is set before findOptimalLayer, which runs after all layers are loaded.
		smartPan.setPixelSize(m_SliceController.getPixelSize());
		smartPan.findOptimalLayer();
		System.out.println ("optimalLater3D: end");
		m_SmartPanWidth = smartPan.getImgWidth();
		m_SmartPanHeigth = smartPan.getImgHeigth();
		// One value per output pixel in row-major order; its integer part and fraction select and
		// blend two layers in getPanoramicAutofocusPlane.
		double[] smartPanIndexes2 = smartPan.getLayerValues();
		short[] bufferSmartPanShort = smartPan.getImg();
		System.out.format("PanoramicAutofocus getSmartPan() ret image %d x %d \n", m_SmartPanWidth, m_SmartPanHeigth);

		ArrayList<ArrayList<Vec3[]>> autofocusPlane = getPanoramicAutofocusPlane (points, smartPanIndexes2);

		// All three controller values are set before event 41 is fired, so listeners see a
		// complete result.
		m_SliceController.setPanoramicAutofocusCurve(autofocusPlane);
		m_SliceController.setPanoramicAutofocusCurveRendRotated(m_SliceController.getRendRotatedVec3Spline3D(autofocusPlane));
		m_SliceController.setPanoramicAutofocusSlices(points);
		m_SliceController.fireSliceChangeEvent(41, false);

		smartPan=null;
		imagesPan2D = null;
		double elapsedTime = (System.currentTimeMillis() - startTime)/1000.0;
		System.out.format("PanoramicAutofocus::getPanoramicAutofocusImage complete in %f sec total\n", elapsedTime);
		return bufferSmartPanShort;
	}

	/**
	 * Gives every image row an unchanged copy of the first layer's points, ignoring the layer
	 * values. The first layer needs at least m_SmartPanWidth points.
	 */
	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusPlaneTest (ArrayList<ArrayList<Vec3[]>> points, double[] smartPanIndexes) {
		ArrayList<ArrayList<Vec3[]>> optimalLaterPoints = new ArrayList<ArrayList<Vec3[]>> ();

		ArrayList<Vec3[]> spline = points.get(0);

		int r;
		for(r=0; r<m_SmartPanHeigth; r++) {
			ArrayList<Vec3[]> splineNew = new ArrayList<Vec3[]>();

			int c;
			for(c=0; c<m_SmartPanWidth; c++) {
				Vec3[] v1o = spline.get(c).clone();
				Vec3[] v1 = new Vec3[]{new Vec3(v1o[0]), new Vec3(v1o[1]), new Vec3(v1o[2])};
				splineNew.add(v1);
			}
			optimalLaterPoints.add(splineNew);
		}
		return optimalLaterPoints;
	}

	/*
	 * Builds the autofocus surface: for every image pixel the fractional layer index
	 * selects a point interpolated between the two neighbouring layers.
	 */
	public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusPlane (ArrayList<ArrayList<Vec3[]>> points, double[] smartPanIndexes) {
		ArrayList<ArrayList<Vec3[]>> optimalLaterPoints = new ArrayList<ArrayList<Vec3[]>> ();

		int r;
		for(r=0; r<m_SmartPanHeigth; r++) {
			ArrayList<Vec3[]> splineNew = new ArrayList<Vec3[]>();

			int c;
			for(c=0; c<m_SmartPanWidth; c++) {
				int offset = r*m_SmartPanWidth + c;
				double alphaVal = smartPanIndexes[offset];
				// A value of 2.3 gives lower layer 2, higher layer 3 and alpha 0.3, so the point
				// is p2 + 0.3·(p3 − p2). With 5 layers, a value of 5.0 clamps both layers to 4
				// with alpha 0.
				double alpha = alphaVal - Math.floor(alphaVal);
				int lowerLayer = (int)Math.floor(smartPanIndexes[offset]);
				int higherLayer = lowerLayer + 1;

				int maxIndex = points.size() -1;
				lowerLayer = (lowerLayer > maxIndex)? maxIndex: lowerLayer;
				higherLayer = (higherLayer > maxIndex)? maxIndex: higherLayer;

				ArrayList<Vec3[]> splineInner = points.get(lowerLayer);
				ArrayList<Vec3[]> splineOuter = points.get(higherLayer);
				Vec3[] v1o = splineInner.get(c);
				Vec3[] v2o = splineOuter.get(c);

				Vec3[] v1 = new Vec3[]{ new Vec3(v1o[0]), new Vec3(v1o[1]), new Vec3(v1o[2])};
				Vec3[] v2 = new Vec3[]{ new Vec3(v2o[0]), new Vec3(v2o[1]), new Vec3(v2o[2])};
				Vec3[] v3 = new Vec3[]{ new Vec3(), new Vec3(), new Vec3()};
				// Only the first vector of each triple is interpolated; the other two stay default
				// Vec3 objects. Its z is then replaced by the row index.
				Vec3 v2s = v2[0].sub(v1[0]).scale(alpha);
				Vec3 v12s = v1[0].add(v2s);

				v3[0] = v12s;
				v3[0].z = r;
				splineNew.add(v3);
			}
			optimalLaterPoints.add(splineNew);
		}
		return optimalLaterPoints;
	}

	/**
	 * Returns {width, height}, which stays {0, 0} until an autofocus image has been computed.
	 */
	public int[] getPanoramicAutofocusImageSize () {
		return new int[]{m_SmartPanWidth, m_SmartPanHeigth};
	}

	/*
	 * Returns the panoramic image of every layer without computing the autofocus surface.
	 */
	public short[][] getPanoramicAutofocusLayers (ArrayList<ArrayList<Vec3[]>> points, ArrayList<ArrayList<Vec3[]>> splineVecRotated3D, int minZ, int maxZ, double thickness) {
		// Samples the layers exactly as getPanoramicAutofocusImage does, but runs no layer
		// selection and sets no controller state or size fields.
		if (null == points || points.isEmpty() || null == points.get(0)) return null;
		boolean bInterpolate = true;
		int nlayers = points.size();
		short[][] imagesPan2D = new short[nlayers][];

		int PanBufferWidth;
		int PanBufferHeight;

		for (int i=0; i<nlayers; i++) {
			ArrayList<Vec3[]> splineVecRotated = splineVecRotated3D.get(i);

			PanBufferWidth = splineVecRotated.size();
			PanBufferHeight = (maxZ) - (minZ);
			imagesPan2D[i] = new short[PanBufferWidth * PanBufferHeight];
			imagesPan2D[i] = m_VoxelCube.getPanoramicPixels(splineVecRotated, true, minZ, (maxZ), (int)thickness, bInterpolate, imagesPan2D[i]);
		}
		return imagesPan2D;
	}

}
