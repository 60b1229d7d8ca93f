package torrotor.capture;

import elterel.Debug3D;

import obrevex.ObreVex;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Map;
import javax.vecmath.Vector3f;

import tallelio.MAT;

public class OptReco implements ImageObserver {

	String version = "0.2";
	ObreVex fs = null;
	String calDir = "C:\\Laseriton\\";
	Map<String, MAT>[] cals;
	MAT Mw;
	Debug3D Debug3D;

	ArrayList[][][] local_volume;
	ArrayList[][][] volume;
	boolean use_local = true;
	Object volumelock = new Object();
	int volcount = 0;

	float avexshift = 0.0f;
	float aveyshift = 0.0f;
	float avexcount = 0.0f;
	float aveycount = 0.0f;
	float avenxshift = 0.0f;
	float avenyshift = 0.0f;
	float avenxcount = 0.0f;
	float avenycount = 0.0f;

	int x05 = 0;
	int x00 = 0;
	int y05 = 0;
	int my05 = 0;
	int y05x05 = 0;

	int gridthreshold = 5;
	int pairthreshold = 1;
	int marchingthreshold = 5;

	final int vzmax = 300;
	final int vymax = 350;
	final int vxmax = 350;

	final double zvolo = 10d;
	final double zvolm = 10d;
	final double yvolo = 17d;
	final double yvolm = 10d;
	final double xvolo = 10d;
	final double xvolm = 15d;

	Vector3f prev_frame_normal = new Vector3f();
	Vector3f frame_normal = new Vector3f();

	int shiftmax_y = 70;
	final int shiftmax_x = 8;
	int patchmax = 7;
	int spatchmax = 4;
	int shiftsmooth = 15;

	int jump = 5;

	final boolean dohalfpel = true;
	boolean antialias = false;
	boolean use_normals = true;
	boolean reverse_direction = false;
	boolean patch_holes = false;

	float[] previous_holes = null;

	// Direction of the vector (gx, gy) in whole degrees, by quadrant.
	public int calcAngle(int gx, int gy) {
		double angle = 0;
		if (gx >= 0 && gy >= 0) {
			// Angle is measured from the +y axis toward +x, so (1,1) gives 45 and (-1,1) gives
			// 135. With gy = 0 the double division gives infinity, so (5,0) gives 90; (0,0) gives
			// NaN, which casts to 0.
			angle = Math.atan((double) gx / gy);
			angle = Math.toDegrees(angle);
		} else if (gx < 0 && gy >= 0) {
			angle = Math.atan((double) -gx / gy);
			angle = 180 - Math.toDegrees(angle);
		} else if (gx < 0 && gy < 0) {
			angle = Math.atan((double) -gx / -gy);
			angle = 180 + Math.toDegrees(angle);
		} else {
			// Here gx >= 0 and gy < 0, so (0,-1) returns 360 rather than 0. The result range is 0
			// to 360 inclusive.
			angle = Math.atan((double) gx / -gy);
			angle = 360 - Math.toDegrees(angle);
		}
		// Adding 0.5 before the cast rounds to the nearest degree, which is safe because the angle
		// is never negative.
		return (int) (angle + 0.5);
	}

	public int angleDifference(int a, int b) {
		// Wraps across 0/360, for example a=350 and b=10 gives 340, which becomes 20. Inputs
		// within 0 to 360 give 0 to 180.
		int t = a - b;
		if (t < 0) {
			t = -t;
		}
		if (t >= 180) {
			t = 360 - t;
		}
		// A gap over 540 makes 360 - t negative, and this returns its absolute value.
		return t < 0 ? -t : t;
	}

}
