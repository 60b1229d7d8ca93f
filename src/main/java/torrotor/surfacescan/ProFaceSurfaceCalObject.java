/*
 * Passes STL bytes, XYZ bytes and a color straight to ProFaceCalibrationObject.
 */
package torrotor.surfacescan;

import java.awt.Color;

public class ProFaceSurfaceCalObject extends ProFaceCalibrationObject {
	public ProFaceSurfaceCalObject(byte[] stlBytes, byte[] xyzBytes, Color color)
	{
		super(stlBytes, xyzBytes, color);
	}
}
