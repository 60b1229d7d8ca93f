/*
 * Static helpers for 4x4 homogeneous transforms: rotations about X, Y, Z, an arbitrary axis and a
 * Z-Y-X Euler sequence, matrix-vector products, rigid-transform inversion and Euler-angle
 * extraction. Most methods overwrite and return the objects passed in, so callers can reuse
 * scratch matrices and vectors. A null matrix argument is replaced by a new one. getEulerAngles
 * returns (x, y, z) in the order rotateXYZ takes its angles.
 */
package torrotor.renderer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import javax.vecmath.Vector4f;

public class MatrixOp {

	static public Vector3d getEulerAngles(Matrix4d rotation) {

		return MatrixOp.getEulerAngles(rotation, null);
	}

	/**
	 * Reads angles for R = Rz(z)·Ry(y)·Rx(x), the product rotateEulerZYX builds, from the 3x3
	 * block only. y lies in [-pi/2, pi/2] because its cosine term is a non-negative square root. A
	 * null result is replaced by a new vector.
	 */
	static public Vector3d getEulerAngles(Matrix4d rotation, Vector3d result) {
		if (result == null)
			result = new Vector3d();

		// m20 is -sin(y), so ±1 means cos(y) is 0 and x and z turn about the same axis. z is
		// pinned to 0 and the combined angle goes into x. The checks are exact, so values merely
		// near ±1 take the general branch.
		if (rotation.m20 == 1) {
			result.x = Math.atan2(-rotation.m01, -rotation.m02);
			result.y = -Math.PI / 2;
			result.z = 0.0;
		} else if (rotation.m20 == -1) {
			result.x = Math.atan2(rotation.m01, rotation.m02);
			result.y = Math.PI / 2;
			result.z = 0.0;
		} else {
			// Example: for rotateZ(pi/2), m00=0, m10=1, m20=0, m21=0 and m22=1 give x=0,
			// y=atan2(0,1)=0 and z=atan2(1,0)=pi/2.
			result.x = Math.atan2(rotation.m21, rotation.m22);
			result.y = Math.atan2(-rotation.m20, Math.sqrt(rotation.m00 * rotation.m00 + rotation.m10
					* rotation.m10));
			result.z = Math.atan2(rotation.m10, rotation.m00);
		}

		return result;

	}

	// Inverts a rigid transform in place: transposes the rotation part and
	// rotates the negated translation accordingly.
	static public Matrix4d invert(Matrix4d oMat) {

		// These lower-left entries are saved first because the transpose overwrites them before
		// they are copied up.
		double f10 = oMat.m10;
		double f20 = oMat.m20;
		double f21 = oMat.m21;

		oMat.m00 = oMat.m00;
		oMat.m10 = oMat.m01;
		oMat.m20 = oMat.m02;
		oMat.m30 = 0;
		oMat.m01 = f10;
		oMat.m11 = oMat.m11;
		oMat.m21 = oMat.m12;
		oMat.m31 = 0;
		oMat.m02 = f20;
		oMat.m12 = f21;
		oMat.m22 = oMat.m22;
		oMat.m32 = 0;

		// This runs after the transpose, so it computes -(R^T·t) from the new rows. Example:
		// identity rotation with translation (1,2,3) yields (-1,-2,-3). The result is the true
		// inverse only if the rotation part is orthonormal.
		double fPx = -1.0f * (oMat.m00 * oMat.m03 + oMat.m01 * oMat.m13 + oMat.m02 * oMat.m23);
		double fPy = -1.0f * (oMat.m10 * oMat.m03 + oMat.m11 * oMat.m13 + oMat.m12 * oMat.m23);
		double fPz = -1.0f * (oMat.m20 * oMat.m03 + oMat.m21 * oMat.m13 + oMat.m22 * oMat.m23);

		oMat.m03 = fPx;
		oMat.m13 = fPy;
		oMat.m23 = fPz;
		oMat.m33 = 1.0;

		return oMat;
	}

	/**
	 * Uses only the top three rows and forces w to 1, overwriting the input vector. Example: m03=5
	 * and v=(1,0,0,1) give (6,0,0,1). With w=0 the translation drops out, but w still becomes 1.
	 */
	static public Vector4d matVecMul(Matrix4d oMS, Vector4d oVS) {

		double dX = oMS.m00 * oVS.x + oMS.m01 * oVS.y + oMS.m02 * oVS.z + oMS.m03 * oVS.w;
		double dY = oMS.m10 * oVS.x + oMS.m11 * oVS.y + oMS.m12 * oVS.z + oMS.m13 * oVS.w;
		double dZ = oMS.m20 * oVS.x + oMS.m21 * oVS.y + oMS.m22 * oVS.z + oMS.m23 * oVS.w;

		oVS.x = dX;
		oVS.y = dY;
		oVS.z = dZ;
		oVS.w = 1.0f;

		return oVS;
	}

	static public Vector4f matVecMulf(Matrix4f oMS, Vector4f oVS) {

		float dX = oMS.m00 * oVS.x + oMS.m01 * oVS.y + oMS.m02 * oVS.z + oMS.m03 * oVS.w;
		float dY = oMS.m10 * oVS.x + oMS.m11 * oVS.y + oMS.m12 * oVS.z + oMS.m13 * oVS.w;
		float dZ = oMS.m20 * oVS.x + oMS.m21 * oVS.y + oMS.m22 * oVS.z + oMS.m23 * oVS.w;

		oVS.x = dX;
		oVS.y = dY;
		oVS.z = dZ;
		oVS.w = 1.0f;

		return oVS;
	}

	/**
	 * Full 4x4 product that keeps the computed w, for non-affine bottom rows; no division by w is
	 * done.
	 */
	static public Vector4d matVecMul2(Matrix4d oMS, Vector4d oVS) {

		double dX = oMS.m00 * oVS.x + oMS.m01 * oVS.y + oMS.m02 * oVS.z + oMS.m03 * oVS.w;
		double dY = oMS.m10 * oVS.x + oMS.m11 * oVS.y + oMS.m12 * oVS.z + oMS.m13 * oVS.w;
		double dZ = oMS.m20 * oVS.x + oMS.m21 * oVS.y + oMS.m22 * oVS.z + oMS.m23 * oVS.w;

		// w must be computed here, from the unchanged x, y and z, after dX to dZ have already read
		// the old w. Moving this assignment would mix old and new components.
		oVS.w = oMS.m30 * oVS.x + oMS.m31 * oVS.y + oMS.m32 * oVS.z + oMS.m33 * oVS.w;
		oVS.x = dX;
		oVS.y = dY;
		oVS.z = dZ;

		return oVS;
	}

	/**
	 * Rodrigues form of a rotation by dTheta about (k.x, k.y, k.z), ignoring k.w. The result is a
	 * pure rotation only for a unit axis. Example: k=(0,0,1), dTheta=pi/2 gives c=0, s=1, v=1,
	 * matching rotateZ(pi/2).
	 */
	static public Matrix4d rotateK(Vector4d k, double dTheta, Matrix4d rotK) {

		if (rotK == null) {
			rotK = new Matrix4d();
		}

		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);
		double v = (1.0f - Math.cos(dTheta));

		rotK.m00 = k.x * k.x * v + c;
		rotK.m10 = k.x * k.y * v + k.z * s;
		rotK.m20 = k.x * k.z * v - k.y * s;
		rotK.m30 = 0.0f;
		rotK.m01 = k.x * k.y * v - k.z * s;
		rotK.m11 = k.y * k.y * v + c;
		rotK.m21 = k.y * k.z * v + k.x * s;
		rotK.m31 = 0.0f;
		rotK.m02 = k.x * k.z * v + k.y * s;
		rotK.m12 = k.y * k.z * v - k.x * s;
		rotK.m22 = k.z * k.z * v + c;
		rotK.m32 = 0.0f;
		rotK.m03 = 0.0f;
		rotK.m13 = 0.0f;
		rotK.m23 = 0.0f;
		rotK.m33 = 1.0f;

		return rotK;

	}

	/**
	 * Returns R·m, so applied to a vector, m acts first and the axis rotation second. rotK's prior
	 * contents are discarded.
	 */
	static public Matrix4d rotateK(Vector4d k, double dTheta, Matrix4d rotK, Matrix4d m) {

		rotK = MatrixOp.rotateK(k, dTheta, rotK);

		rotK.mul(m);

		return rotK;
	}

	/**
	 * Writes only the 3x3 block of rotX, leaving its translation and bottom row as they were. v is
	 * rotated in place by that block alone, and w is set to 1.
	 */
	static public Vector4d rotateX(double dTheta, Matrix4d rotX, Vector4d v) {
		if (rotX == null) {
			rotX = new Matrix4d();
		}
		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);

		rotX.m00 = 1.0f;
		rotX.m10 = 0.0f;
		rotX.m20 = 0.0f;
		rotX.m01 = 0.0f;
		rotX.m11 = c;
		rotX.m21 = s;
		rotX.m02 = 0.0f;
		rotX.m12 = -s;
		rotX.m22 = c;

		double dX = rotX.m00 * v.x + rotX.m01 * v.y + rotX.m02 * v.z;
		double dY = rotX.m10 * v.x + rotX.m11 * v.y + rotX.m12 * v.z;
		double dZ = rotX.m20 * v.x + rotX.m21 * v.y + rotX.m22 * v.z;

		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1.0f;

		return v;
	}

	/**
	 * Same pattern as rotateX; here the minus sign sits on m20 rather than the upper triangle.
	 */
	static public Vector4d rotateY(double dTheta, Matrix4d rotY, Vector4d v) {
		if (rotY == null) {
			rotY = new Matrix4d();
		}

		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);

		rotY.m00 = c;
		rotY.m10 = 0.0f;
		rotY.m20 = -s;
		rotY.m01 = 0.0f;
		rotY.m11 = 1.0f;
		rotY.m21 = 0.0f;
		rotY.m02 = s;
		rotY.m12 = 0.0f;
		rotY.m22 = c;

		double dX = rotY.m00 * v.x + rotY.m01 * v.y + rotY.m02 * v.z;
		double dY = rotY.m10 * v.x + rotY.m11 * v.y + rotY.m12 * v.z;
		double dZ = rotY.m20 * v.x + rotY.m21 * v.y + rotY.m22 * v.z;

		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1.0f;

		return v;
	}

	/**
	 * Fills all sixteen entries, giving a pure Y rotation with zero translation.
	 */
	static public Matrix4d rotateY(double dTheta, Matrix4d rotY) {
		if (rotY == null) {
			rotY = new Matrix4d();
		}

		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);

		rotY.m00 = c;
		rotY.m10 = 0.0f;
		rotY.m20 = -s;
		rotY.m30 = 0.0f;
		rotY.m01 = 0.0f;
		rotY.m11 = 1.0f;
		rotY.m21 = 0.0f;
		rotY.m31 = 0.0f;
		rotY.m02 = s;
		rotY.m12 = 0.0f;
		rotY.m22 = c;
		rotY.m32 = 0.0f;
		rotY.m03 = 0.0f;
		rotY.m13 = 0.0f;
		rotY.m23 = 0.0f;
		rotY.m33 = 1.0f;

		return rotY;
	}

	/**
	 * Fills all sixteen entries; a positive dTheta turns +X toward +Y.
	 */
	static public Matrix4d rotateZ(double dTheta, Matrix4d rotZ) {
		if (rotZ == null) {
			rotZ = new Matrix4d();
		}
		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);

		rotZ.m00 = c;
		rotZ.m10 = s;
		rotZ.m20 = 0.0f;
		rotZ.m30 = 0.0f;
		rotZ.m01 = -s;
		rotZ.m11 = c;
		rotZ.m21 = 0.0f;
		rotZ.m31 = 0.0f;
		rotZ.m02 = 0.0f;
		rotZ.m12 = 0.0f;
		rotZ.m22 = 1.0f;
		rotZ.m32 = 0.0f;
		rotZ.m03 = 0.0f;
		rotZ.m13 = 0.0f;
		rotZ.m23 = 0.0f;
		rotZ.m33 = 1.0f;

		return rotZ;
	}

	static public Vector4d rotateZ(double dTheta, Matrix4d rotZ, Vector4d v) {
		if (rotZ == null) {
			rotZ = new Matrix4d();
		}
		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);

		rotZ.m00 = c;
		rotZ.m10 = s;
		rotZ.m20 = 0.0f;
		rotZ.m01 = -s;
		rotZ.m11 = c;
		rotZ.m21 = 0.0f;
		rotZ.m02 = 0.0f;
		rotZ.m12 = 0.0f;
		rotZ.m22 = 1.0f;

		double dX = rotZ.m00 * v.x + rotZ.m01 * v.y + rotZ.m02 * v.z;
		double dY = rotZ.m10 * v.x + rotZ.m11 * v.y + rotZ.m12 * v.z;
		double dZ = rotZ.m20 * v.x + rotZ.m21 * v.y + rotZ.m22 * v.z;

		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1.0f;

		return v;
	}

	/**
	 * Same Rodrigues entries as the matrix form, but only rotK's 3x3 block is written and v is
	 * rotated in place.
	 */
	static public Vector4d rotateK(Vector4d k, double dTheta, Matrix4d rotK, Vector4d v) {

		if (rotK == null) {
			rotK = new Matrix4d();
		}

		double c = Math.cos(dTheta);
		double s = Math.sin(dTheta);
		double v1 = (1.0f - Math.cos(dTheta));

		rotK.m00 = k.x * k.x * v1 + c;
		rotK.m10 = k.x * k.y * v1 + k.z * s;
		rotK.m20 = k.x * k.z * v1 - k.y * s;
		rotK.m01 = k.x * k.y * v1 - k.z * s;
		rotK.m11 = k.y * k.y * v1 + c;
		rotK.m21 = k.y * k.z * v1 + k.x * s;
		rotK.m02 = k.x * k.z * v1 + k.y * s;
		rotK.m12 = k.y * k.z * v1 - k.x * s;
		rotK.m22 = k.z * k.z * v1 + c;

		double dX = rotK.m00 * v.x + rotK.m01 * v.y + rotK.m02 * v.z;
		double dY = rotK.m10 * v.x + rotK.m11 * v.y + rotK.m12 * v.z;
		double dZ = rotK.m20 * v.x + rotK.m21 * v.y + rotK.m22 * v.z;

		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1.0f;

		return v;
	}

	/**
	 * Swaps the first and third angles, so dAlpha turns about X first and dGamma about Z last,
	 * matching getEulerAngles' x, y, z.
	 */
	static public Vector4d rotateXYZ(double dAlpha, double dBeta, double dGamma, Matrix4d rotZYX,
			Vector4d v) {
		return MatrixOp.rotateEulerZYX(dGamma, dBeta, dAlpha, rotZYX, v);
	}

	/**
	 * Fills the 3x3 block with Rz(dAlpha)·Ry(dBeta)·Rx(dGamma), so a vector turns about X by
	 * dGamma first and about Z by dAlpha last; v is rotated in place.
	 */
	static public Vector4d rotateEulerZYX(double dAlpha, double dBeta, double dGamma, Matrix4d rotZYX,
			Vector4d v) {
		if (rotZYX == null) {
			rotZYX = new Matrix4d();
		}

		double ca = Math.cos(dAlpha);
		double sa = Math.sin(dAlpha);
		double cb = Math.cos(dBeta);
		double sb = Math.sin(dBeta);
		double cg = Math.cos(dGamma);
		double sg = Math.sin(dGamma);

		rotZYX.m00 = ca * cb;
		rotZYX.m10 = sa * cb;
		rotZYX.m20 = -sb;
		rotZYX.m01 = ca * sb * sg - sa * cg;
		rotZYX.m11 = sa * sb * sg + ca * cg;
		rotZYX.m21 = cb * sg;
		rotZYX.m02 = ca * sb * cg + sa * sg;
		rotZYX.m12 = sa * sb * cg - ca * sg;
		rotZYX.m22 = cb * cg;

		double dX = rotZYX.m00 * v.x + rotZYX.m01 * v.y + rotZYX.m02 * v.z;
		double dY = rotZYX.m10 * v.x + rotZYX.m11 * v.y + rotZYX.m12 * v.z;
		double dZ = rotZYX.m20 * v.x + rotZYX.m21 * v.y + rotZYX.m22 * v.z;

		v.x = dX;
		v.y = dY;
		v.z = dZ;
		v.w = 1.0f;

		return v;
	}
}
