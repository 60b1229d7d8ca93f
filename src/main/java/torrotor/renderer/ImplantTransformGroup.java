package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Scene-graph node that places a cylinder between two points: geometry is built along +z from the
 * origin, and the group transform moves and turns it into place.
 */
public class ImplantTransformGroup extends TransformGroup {

	/**
	 * Holds the direction the previous rotation mapped onto; setOrientation overwrites it with
	 * each new top-to-bottom vector, so each call rotates relative to the last direction, not the
	 * original (0,0,-1).
	 */
	Vector3f initOrientation = new Vector3f(0.0f, 0.0f, -1.0f);
	Transform3D transform = new Transform3D();
	Geometry implantGeom;
	PointArray pointArray;
	Shape3D implant = new Shape3D();
	Shape3D nerve;

	public ImplantTransformGroup(Point3f topCenter, Point3f bottomCenter,
			float radius) {

		implant.setAppearance(createAppearance());
		implant.setCapability(13);
		implant.setCapability(19);
		implant.setCapability(15);

		// Must run before setTransform, since the transform field is only filled in here.
		setOrientation(topCenter, bottomCenter);
		setTransform(transform);

		addChild(implant);
		// The geometry is centred on the z axis with its base at z = 0, so it relies on the
		// transform just set to land the base on bottomCenter.
		implantGeom = cylinderImplant(topCenter, bottomCenter, radius);
		addImplant();
	}

	public void addImplant() {
		implant.setGeometry(implantGeom);
	}

	/*
	 * Translates the implant to the bottom point and rotates the previous
	 * orientation (initially (0,0,-1)) onto the top-to-bottom direction.
	 */
	public void setOrientation(Point3f top, Point3f bottom) {
		// Only the translation part is set here; the rotation set below replaces the rotational
		// part and leaves this translation in place.
		transform.setTranslation(new Vector3f(bottom));

		Vector3f orientation = new Vector3f(bottom.x - top.x, bottom.y - top.y,
				bottom.z - top.z);
		// Angle is in radians, range 0 to pi; if top and bottom coincide the orientation is zero
		// length and the angle is not a number.
		float angle = orientation.angle(initOrientation);

		Vector3f axis = new Vector3f();
		// When the new direction is parallel or opposite to the old one, this cross product is
		// zero and the axis-angle has no usable axis.
		axis.cross(initOrientation, orientation);

		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		transform.setRotation(rotation);

		initOrientation = orientation;

	}

	/**
	 * Gives the existing implant shape fresh geometry and a new appearance, relying on the
	 * capabilities set on it in the constructor.
	 */
	public void resize(Point3f top, Point3f bottom, float radius) {
		implant.setGeometry(cylinderImplant(top, bottom, radius));
		implant.setAppearance(createAppearance());

	}

	private Appearance createAppearance() {
		Appearance appear = new Appearance();

		Material material = new Material();
		material.setAmbientColor(0.2f, 0.7f, 0.1f);
		material.setDiffuseColor(0.3f, 0.8f, 0.2f);
		material.setSpecularColor(1.0f, 1.0f, 1.0f);

		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appear.setMaterial(material);
		return appear;
	}

	/*
	 * This creates an $n$-sided cylinder, currently four-sided, along the z
	 * axis with the length between the given top and bottom points and the
	 * given radius
	 */
	public Geometry cylinderImplant(Point3f top, Point3f bottom, float radius) {
		int x;
		// Number of sides; the array size, edge arrays and angle step all follow from it, so
		// changing it alone keeps the geometry consistent.
		int n = 4;
		// The length becomes the height along +z, so the geometry only depends on the distance
		// between the points, not their positions.
		float len = top.distance(bottom);
		System.out.println("len " + len);
		Color3f color = new Color3f(0.5f, 0.0f, 1.0f);

		// need n+1 points for each circle,
		// 4n triangles total
		/*
		 * Creating a triangle array to hold a 4 sided cylinder with a centre
		 * coordinate specified for top and bottom
		 */
		Point3f topEdge[], botEdge[];
		topEdge = new Point3f[n + 1];
		botEdge = new Point3f[n + 1];
		// Each side contributes 4 triangles (top cap, bottom cap, two wall halves) of 3 vertices,
		// so 12 * n vertices; for n = 4 that is 48. The texture coordinates requested are never
		// set.
		TriangleArray triangleArray = new TriangleArray(12 * n,
				TriangleArray.COORDINATES | TriangleArray.NORMALS
						| TriangleArray.COLOR_3
						| TriangleArray.TEXTURE_COORDINATE_3);

		Point3f topCentre = new Point3f(0f, 0f, len);
		Point3f botCentre = new Point3f(0f, 0f, 0f);
		/*
		 * Calculates the points of the outside edges and plots them
		 */
		int n_ = 0;

		for (x = 0; x < n; x++) {
			// Vertex x sits at angle 2*pi*x/n; with n = 4 that gives (r,0), (0,r), (-r,0), (0,-r)
			// in the xy plane.
			topEdge[x] = new Point3f(radius * (float) Math.cos(2 * x * Math.PI
					/ n), radius * (float) Math.sin(2 * x * Math.PI / n),
					topCentre.z);
			botEdge[x] = new Point3f(radius * (float) Math.cos(2 * x * Math.PI
					/ n), radius * (float) Math.sin(2 * x * Math.PI / n),
					botCentre.z);
		}

		// Closing the ring by repeating the first point lets the loops below use x + 1 without a
		// wrap-around check.
		topEdge[n] = topEdge[0];
		botEdge[n] = botEdge[0];

		n_ = 0;
		Vector3f normal = null;
		/*
		 * Creates the Triangles in the back of the top or front of the bottom
		 * knowing the number of triangles n make up the circle this is general
		 * for any value of n.
		 */
		for (x = 0; x < n; x++) {

			// normVal returns an unnormalised cross product, so its length grows with radius and
			// side length.
			normal = normVal(topCentre, topEdge[x], topEdge[x + 1]);
			triangleArray.setCoordinate(n_, topCentre);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, topEdge[x + 1]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			/*
			 * Creates the Triangles in the front of the top or back of the
			 * bottom knowing the number of triangles n make up the circle this
			 * is general for any value of n.
			 */
			normal = normVal(botCentre, botEdge[x + 1], botEdge[x]);

			triangleArray.setCoordinate(n_, botCentre);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, botEdge[x]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_, normal);

			triangleArray.setColor(n_++, color);

			/*
			 * Creates the Triangles in the outside of the cylinder knowing the
			 * number of triangles n make up the circle this is general for any
			 * value of n, splitting each side rectangle into two triangles.
			 */
			normal = normVal(topEdge[x + 1], botEdge[x + 1], topEdge[x]);

			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, topEdge[x + 1]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			normal = normVal(botEdge[x + 1], botEdge[x], topEdge[x]);
			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

			triangleArray.setCoordinate(n_, botEdge[x]);
			triangleArray.setNormal(n_, normal);
			triangleArray.setColor(n_++, color);

		}

		return triangleArray;

	}

	/*
	 * This is a cylinder whose edge circles lie around the y axis at y = 0.7
	 * and y = -0.7
	 */
	private Geometry implantCylinder(Point3f topCenter, Point3f bottomCenter,
			float radius) {
		int x;
		// With n = 750 the array holds 12 * 750 = 9000 vertices.
		int n = 750;
		float r = radius;
		Color3f backColor = new Color3f(1.0f, 0.5f, 0.5f);
		Color3f frontColor = new Color3f(1.0f, 0.0f, 1.0f);
		// Both colour variables end up as the same magenta, so the front and back colour choice
		// below has no visible effect.
		backColor = frontColor;
		// need n+1 points for each circle, 4n triangles total
		/*
		 * Creating a triangle array to hold an n sided cylinder with a centre
		 * coordinate specified for top and bottom.
		 */
		Point3f topEdge[], botEdge[];
		topEdge = new Point3f[n + 1];
		botEdge = new Point3f[n + 1];
		TriangleArray triangleArray = new TriangleArray(12 * n,
				TriangleArray.COORDINATES | TriangleArray.NORMALS
						| TriangleArray.COLOR_3
						| TriangleArray.TEXTURE_COORDINATE_2);
		Point3f topCentre = topCenter;
		Point3f botCentre = bottomCenter;
		/*
		 * Calculates the points of the outside edges and plots them
		 */
		for (x = 0; x < n; x++) {
			// n / 2 is integer division; for even n the step is 2*pi/n, but for odd n it rounds
			// down and the ring overshoots a full turn.
			topEdge[x] = new Point3f(r * (float) Math.cos(x * Math.PI
					/ (n / 2)), 0.7f,
					r * (float) Math.sin(x * Math.PI / (n / 2)));
			botEdge[x] = new Point3f(r * (float) Math.cos(x * Math.PI
					/ (n / 2)), -0.7f,
					r * (float) Math.sin(x * Math.PI / (n / 2)));

		}
		topEdge[n] = topEdge[0];
		botEdge[n] = botEdge[0];

		int n_ = 0;
		for (x = 0; x < n; x++) {

			/*
			 * Creates the Triangles in the back of the top or front of the
			 * bottom knowing the number of triangles n make up the circle this
			 * is general for any value of n.
			 */
			triangleArray.setCoordinate(n_, topCentre);
			triangleArray.setNormal(n_,
					normVal(topCentre, topEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;

			triangleArray.setCoordinate(n_, topEdge[x + 1]);
			triangleArray.setNormal(n_,
					normVal(topCentre, topEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;

			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_,
					normVal(topCentre, topEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;

			/*
			 * Creates the Triangles in the front of the top or back of the
			 * bottom knowing the number of triangles n make up the circle this
			 * is general for any value of n.
			 */
			triangleArray.setCoordinate(n_, botCentre);
			triangleArray.setNormal(n_,
					normVal(botCentre, botEdge[x], botEdge[x + 1]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			triangleArray.setCoordinate(n_, botEdge[x]);
			triangleArray.setNormal(n_,
					normVal(botCentre, botEdge[x], botEdge[x + 1]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_,
					normVal(botCentre, botEdge[x], botEdge[x + 1]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			/*
			 * Creates the Triangles in the outside of the cylinder knowing the
			 * number of triangles n make up the circle this is general for any
			 * value of n, splitting each side rectangle into two triangles.
			 */
			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_,
					normVal(topEdge[x + 1], botEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			triangleArray.setCoordinate(n_, topEdge[x + 1]);
			triangleArray.setNormal(n_,
					normVal(topEdge[x + 1], botEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_,
					normVal(topEdge[x + 1], botEdge[x + 1], topEdge[x]));
			triangleArray.setColor(n_, frontColor);
			n_++;

			triangleArray.setCoordinate(n_, topEdge[x]);
			triangleArray.setNormal(n_,
					normVal(botEdge[x + 1], botEdge[x], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;

			triangleArray.setCoordinate(n_, botEdge[x + 1]);
			triangleArray.setNormal(n_,
					normVal(botEdge[x + 1], botEdge[x], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;

			triangleArray.setCoordinate(n_, botEdge[x]);
			triangleArray.setNormal(n_,
					normVal(botEdge[x + 1], botEdge[x], topEdge[x]));
			triangleArray.setColor(n_, backColor);
			n_++;
		}
		return triangleArray;

	}

	/**
	 * Returns (u - o) x (w - o), not normalised; swapping w and u flips the normal, which is why
	 * callers order the vertices to match the winding they emit.
	 */
	private Vector3f normVal(Point3f o, Point3f w, Point3f u) {
		float[] oV = new float[3];
		float[] wV = new float[3];
		float[] uV = new float[3];
		o.get(oV);
		w.get(wV);
		u.get(uV);
		Vector3f vw = new Vector3f(wV[0] - oV[0], wV[1] - oV[1], wV[2] - oV[2]);
		Vector3f vu = new Vector3f(uV[0] - oV[0], uV[1] - oV[1], uV[2] - oV[2]);
		vu.cross(vw, vu);
		return vu;

	}
}
