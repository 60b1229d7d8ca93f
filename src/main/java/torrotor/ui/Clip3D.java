/*
 * Clips a 3D segment to an axis-aligned box. Each endpoint gets a six-bit outside code, and an
 * outside endpoint is moved onto a face it crosses until both codes are zero or share a bit.
 */
package torrotor.ui;

public class Clip3D {
	private double x0, y0, z0, x1, y1, z1;

	public Clip3D(double minx, double maxx, double miny, double maxy, double minz,
			double maxz) {
		x0 = minx;
		x1 = maxx;
		y0 = miny;
		y1 = maxy;
		z0 = minz;
		z1 = maxz;
	}

	@Override
	public String toString() {
		return "x0 " + x0 + " x1 " + x1 + " y0 " + y0 + " y1 " + y1 + " z0 " + z0 + " z1 "
				+ z1;
	}

	/**
	 * Bits 1/2 mark x below x0 or above x1, 4/8 do the same for y, and 16/32 for z. In a 0..10
	 * box, (-1,5,12) codes 1|32 = 33.
	 */
	private int code(Vec3 v) {
		int t = 0;
		if (v.x < x0)
			t |= 1;
		if (v.x > x1)
			t |= 2;
		if (v.y < y0)
			t |= 4;
		if (v.y > y1)
			t |= 8;
		if (v.z < z0)
			t |= 16;
		if (v.z > z1)
			t |= 32;
		return t;
	}
	/**
	 * Only the first set bit of c is handled: v0 is moved along the line onto that face, and its
	 * new code is returned.
	 */
	private int clip(int c, Vec3 v0, Vec3 v1) {
		double x = 0, y = 0, z = 0;
		if ((c & 1) != 0) {
			double t = (x0 - v0.x) / (v1.x - v0.x);
			x = x0;
			y = v0.y + t * (v1.y - v0.y);
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 2) != 0) {
			double t = (x1 - v0.x) / (v1.x - v0.x);
			x = x1;
			y = v0.y + t * (v1.y - v0.y);
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 4) != 0) {
			double t = (y0 - v0.y) / (v1.y - v0.y);
			x = v0.x + t * (v1.x - v0.x);
			y = y0;
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 8) != 0) {
			double t = (y1 - v0.y) / (v1.y - v0.y);
			x = v0.x + t * (v1.x - v0.x);
			y = y1;
			z = v0.z + t * (v1.z - v0.z);
		} else if ((c & 16) != 0) {
			double t = (z0 - v0.z) / (v1.z - v0.z);
			x = v0.x + t * (v1.x - v0.x);
			y = v0.y + t * (v1.y - v0.y);
			z = z0;
		} else if ((c & 32) != 0) {
			double t = (z1 - v0.z) / (v1.z - v0.z);
			x = v0.x + t * (v1.x - v0.x);
			y = v0.y + t * (v1.y - v0.y);
			z = z1;
		}

		v0.x = x;
		v0.y = y;
		v0.z = z;
		return code(v0);
	}

	/**
	 * Reused by every call, so the next clip overwrites a returned result; copy it to keep it.
	 */
	Vec3[] ret = new Vec3[2];
	Vec3 v0 = new Vec3();
	Vec3 v1 = new Vec3();

	public Vec3[] clip(Vec3 iv0, Vec3 iv1) {
		v0.x = iv0.x;
		v0.y = iv0.y;
		v0.z = iv0.z;
		v1.x = iv1.x;
		v1.y = iv1.y;
		v1.z = iv1.z;
		int c0 = code(v0), c1 = code(v1);
		while ((c0 | c1) != 0) {
			// A shared bit means both endpoints lie beyond the same face, so the segment misses
			// the box.
			if ((c0 & c1) != 0)
				return null;
			if (c0 != 0) {
				c0 = clip(c0, v0, v1);
				continue;
			}
			if (c1 != 0) {
				c1 = clip(c1, v1, v0);
				continue;
			}
		}
		ret[0] = v0;
		ret[1] = v1;
		return ret;
	}
}
