package torrotor.surfacescan;

import java.awt.Color;

public class ProFaceXRayCalObject extends ProFaceCalibrationObject {
	public ProFaceXRayCalObject(byte[] stlBytes, byte[] xyzBytes, Color color)
	{
		super(stlBytes, xyzBytes, color);
	}
}
