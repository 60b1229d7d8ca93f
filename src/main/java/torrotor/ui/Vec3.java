package torrotor.ui;

/**
 * A 3-vector of doubles used for points and directions in voxel and mm space. The operations
 * return new vectors and leave the operands unchanged, so calls can be chained.
 */
public class Vec3 {

	public double x, y, z;

	public Vec3() {
	}

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(Vec3 v) {
		this(v.x, v.y, v.z);
	}

	public Vec3(javax.vecmath.Tuple3d t) {
		this(t.x, t.y, t.z);
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** v turned by angle radians about this vector taken as the axis (Rodrigues' formula). */
	public Vec3 transform(Vec3 v, double angle) {
		// The axis need not be unit length, since it is normalized here; a zero-length axis gives
		// NaN components.
		Vec3 k = normalize();
		double c = Math.cos(angle), s = Math.sin(angle);
		return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1.0 - c)));
	}

	public Vec3 scale(double d) {
		return new Vec3(x * d, y * d, z * d);
	}

	public Vec3 add(Vec3 v) {
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	public Vec3 sub(Vec3 v) {
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	public double dot(Vec3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public Vec3 cross(Vec3 v) {
		return crossProduct(this, v);
	}

	public static Vec3 crossProduct(Vec3 a, Vec3 b) {
		return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public double len() {
		return Math.sqrt(dot(this));
	}

	public double distance(Vec3 v) {
		return sub(v).len();
	}

	/** Angle to v in radians. */
	public double angle(Vec3 v) {
		double d = dot(v) / (len() * v.len());
		// Rounding can push the cosine just past ±1, e.g. 1.0000000002 for parallel vectors, where
		// acos would return NaN; clamping gives 0 or π.
		return Math.acos(Math.max(-1.0, Math.min(1.0, d)));
	}

	/** The unit vector of this direction. */
	public Vec3 normalize() {
		// A zero-length vector divides by zero and gives infinite or NaN components.
		return scale(1.0 / len());
	}

	@Override
	public Vec3 clone() {
		return new Vec3(this);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
