/*
 * Builds and places a Java 3D shape for one implant from an ImplantModel. The shape is either a
 * supplied one or a 16-segment cylinder built along local +y, and it comes with a fixed-length
 * axis line. Two control points from the model (index 0 bottom, 1 top) are copied with z flipped
 * against maxZ; they set the cylinder length and the placement transform. setOrientation fills
 * m_Transform by one of two paths chosen by the surface-scan flag: surface mode composes onto the
 * model's rendering matrix and writes it back, while volume mode rebuilds rotation, spin, scale
 * and translation. changed() reports whether inputs differ from what was built,
 * updateImplantOrientation re-aims the existing shape, and getSTL exports the cylinder's
 * triangles.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;

/**
 * Reproduces the implant used in planning.
 */
public class ImplantShape extends Shape3D {
  /**
   * Placement of the implant: in surface mode it mirrors the model's rendering matrix, and in
   * volume mode it holds the axis alignment plus a translation to the top point.
   */
  Transform3D m_Transform   = new Transform3D();

  /**
   * Base transform for the geometry: a quarter turn about x in volume mode, with a uniform scale
   * of m_DataDim / m_PixelSize set in the constructor.
   */
  Transform3D m_GeometryTfx = new Transform3D();
  GeometryArray implantGeom;

  Shape3D     m_Shape;
  /**
   * Line along the implant axis, always m_LineLength long and centred on the implant's midpoint.
   */
  Shape3D     m_Line;

  String      m_ShapeKey;

  Color3f     m_Color;

  /**
   * Exactly two points, index 0 bottom and 1 top, in pixel units with z stored as m_MaxZ - z - 1;
   * changed() flips incoming z the same way before comparing.
   */
  private LinkedList<Point3d> m_CtrlPnts;

  private double  m_PixelSize;

  /**
   * Radius at the top ring of the cylinder, in millimetres; the constructor shows how it is
   * derived.
   */
  private float   m_OcclusalRadius;

  private float   m_ApicalRadius;

  /**
   * Factor from control-point units to scene units in volume mode; it is also the numerator of the
   * geometry scale and the divisor in getSTL.
   */
  private double  m_DataDim;

  /**
   * Spin about the implant axis last applied, in radians as passed to rotZ and AxisAngle4f;
   * updateImplantOrientation rotates only by the difference from this value.
   */
  private double  m_AxisRotation;

  private double[] m_AxisScales;

  private int     m_MaxZ;

  private double  m_LineLength = 40.0;

  public static final double dPI_2 = Math.PI / 2.0;

  /**
   * Triangle list of the generated cylinder, three entries per facet; it stays null when a shape
   * is passed to the constructor, which makes getSTL throw.
   */
  Point3f[]   m_Coords;
  /**
   * Selects the branch of setOrientation and whether m_GeometryTfx gets the quarter turn.
   */
  private boolean m_SurfaceScan;

  private boolean m_HasAbutment = false;

  /**
   * @param model
   *          implant to display
   * @param pixelSize
   *          calibrated pixel size of current data set
   * @param dataDim
   * @param maxZ
   *          used to flip the z coordinates of the control points
   * @param implantShape
   *          shape to use, or null to create a cylinder
   */
  public ImplantShape(final ImplantModel model, final double pixelSize, final double dataDim, final int maxZ, Shape3D implantShape) {
    super();

    // Order matters here: control points and radii must exist before createCylinderImplantShape
    // reads them, and m_Shape must exist before setOrientation reads its bounds in surface mode.
    m_DataDim = dataDim;
    m_AxisRotation = model.getAxisRotation();
    m_AxisScales = model.getAxisScales();
    m_MaxZ = maxZ;
    m_ShapeKey = model.getSourceFile();
    m_SurfaceScan = model.isSurfaceScan();

    m_CtrlPnts = new LinkedList<>();
    LinkedList<Point3d> mCtrls = model.getCtrlPoints();
    Point3d p = mCtrls.get(0);
    // Flips z against maxZ, so with maxZ 100 a point at z 10 is stored at 100 - 10 - 1 = 89. Only
    // the first two model points are copied, so the model must have at least two.
    m_CtrlPnts.add(new Point3d(p.x, p.y, m_MaxZ - p.z - 1.0));
    p = mCtrls.get(1);
    m_CtrlPnts.add(new Point3d(p.x, p.y, m_MaxZ - p.z - 1.0));
    m_PixelSize = pixelSize;
    // The diameter goes to pixels and straight back, so each radius is half the display diameter
    // in millimetres, up to float rounding: 4.0 mm at 0.2 mm per pixel gives 20 pixels, then 10 *
    // 0.2 = 2.0.
    float dispDiam = (float) (model.getDisplayDiameter_mm() / pixelSize);
    m_OcclusalRadius = dispDiam / 2 * ((float) m_PixelSize);
    m_ApicalRadius = dispDiam / 2 * ((float) m_PixelSize);

    m_Color = new Color3f(model.getColor());

    LineArray line = new LineArray(2, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
    line.setColor(0, m_Color);
    line.setColor(1, m_Color);

    if (implantShape != null) {
      m_Shape = implantShape;
    } else {
      m_Shape = createCylinderImplantShape();
    }

    Point3d top = m_CtrlPnts.get(1);
    Point3d bottom = m_CtrlPnts.get(0);
    Point3d rotationAxis = new Point3d();

    setOrientation(top, bottom, model);

    // Centres the line on the implant: for length 10, diff is (40 - 10) / 2 = 15, so the line runs
    // from y 25 to y -15, 40 long with midpoint 5. A length over 40 gives a negative diff and a
    // line inside the implant span.
    double len = top.distance(bottom) * m_PixelSize;
    double diff = (m_LineLength - len) / 2.0;
    double[] coords = { 0, len + diff, 0, 0, -diff, 0 };
    line.setCoordinates(0, coords);
    m_Line = new Shape3D(line, createAppearance());

    m_Shape.setAppearance(createAppearance());

    // rotX maps local +y, the axis the cylinder is built along, onto +z, the starting direction
    // the volume branch of setOrientation turns from.
    if (!m_SurfaceScan) {
      //base is rotated for z - volume
      m_GeometryTfx.rotX(dPI_2);
    }

    m_GeometryTfx.setScale(m_DataDim / m_PixelSize);

    if (model.hasAbutment()) {
      m_HasAbutment = true;
    }
  }

  /**
   * Overwrites the stored points in place and leaves a null argument's point untouched;
   * coordinates are taken without the z flip, and neither transform nor geometry is recomputed.
   */
  public void updateControlPoints(Point3d bottom, Point3d top) {
    if (bottom != null) {
      m_CtrlPnts.get(0).set(bottom.x, bottom.y, bottom.z);
    }

    if (top != null) {
      m_CtrlPnts.get(1).set(top.x, top.y, top.z);
    }
  }

  public Shape3D getImplantShape3D() {
    return m_Shape;
  }

  public Shape3D getLineShape3D() {
    return m_Line;
  }

  /**
   * Returns the live field, so later setOrientation and updateImplantOrientation calls change the
   * transform the caller holds.
   */
  public Transform3D getImplantTfx() {
    return m_Transform;
  }

  public Transform3D getGeometryTfx() {
    return m_GeometryTfx;
  }

  /**
   * Returns true once any property differs, and later checks are then skipped. Points match within
   * 1e-6 per axis after the incoming z is flipped. Diameters are expected in pixels, since each
   * becomes a radius as in the constructor and is compared by exact float equality; colours
   * compare through java.awt.Color equality.
   */
  public boolean changed(final LinkedList<Point3d> ctrlPnts, final float occluDiam, final float apiDiam, final Color color, final String shapeKey, double axisRotation, boolean hasAbutment) {
    boolean changed = false;
    if (ctrlPnts.size() == m_CtrlPnts.size()) {
      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pnt = m_CtrlPnts.get(i);

        Point3d refPnt = ctrlPnts.get(i);

        if (Math.abs(pnt.x - refPnt.x) > 0.000001 || Math.abs(pnt.y - refPnt.y) > 0.000001 || Math.abs(pnt.z - (m_MaxZ - refPnt.z - 1.0)) > 0.000001) {
          changed = true;
          break;
        }
      }
    } else {
      changed = true;
    }
    // A null stored key matches only a null key; a non-null one is compared with equals.
    if (m_ShapeKey != null && !m_ShapeKey.equals(shapeKey)) {
      changed = true;
    } else if (m_ShapeKey == null && shapeKey != null) {
      changed = true;
    }
    if (!changed && m_OcclusalRadius != (occluDiam / 2 * (float) m_PixelSize)) {
      changed = true;
    }
    if (!changed && m_ApicalRadius != (apiDiam / 2 * (float) m_PixelSize)) {
      changed = true;
    }
    if (!changed && !m_Color.get().equals(color)) {
      changed = true;
    }
    if (!changed && m_AxisRotation != axisRotation) {
      changed = true;
    }
    if (!changed && hasAbutment != m_HasAbutment) {
      changed = true;
    }

    return changed;
  }

  /**
   * Re-aims in two stages: a full setOrientation if either control point moved, then a spin about
   * the implant axis by only the change in axis rotation since the last call.
   */
  public void updateImplantOrientation(ImplantModel model) {
    LinkedList<Point3d> ctrlPnts = new LinkedList<>();
    LinkedList<Point3d> mCtrls = model.getCtrlPoints();
    Point3d p = mCtrls.get(0);
    ctrlPnts.add(new Point3d(p.x, p.y, m_MaxZ - p.z - 1.0));
    p = mCtrls.get(1);
    ctrlPnts.add(new Point3d(p.x, p.y, m_MaxZ - p.z - 1.0));
    // Uses exact Point3d equality, unlike the tolerance in changed(); on a difference the whole
    // list is replaced rather than edited.
    if (!ctrlPnts.get(0).equals(m_CtrlPnts.get(0)) || !ctrlPnts.get(1).equals(m_CtrlPnts.get(1))) {
      m_CtrlPnts = ctrlPnts;
      Point3d top = m_CtrlPnts.get(1);
      Point3d bottom = m_CtrlPnts.get(0);
      Point3d rotationAxis = new Point3d();

      setOrientation(top, bottom, model);
    }

    // The stored rotation is updated before the test, so a repeated call with the same model value
    // finds diff 0 and applies nothing.
    double diff = model.getAxisRotation() - m_AxisRotation;
    // reset stored axisRotation to the current axisRotation
    m_AxisRotation = model.getAxisRotation();
    if (diff != 0) {
      Point3d top = m_CtrlPnts.get(1);
      Point3d bottom = m_CtrlPnts.get(0);
      Point3d top_mm = new Point3d(top);
      top_mm.scale(m_PixelSize);
      Point3d bottom_mm = new Point3d(bottom);
      bottom_mm.scale(m_PixelSize);

      // translate to origo
      Transform3D tf = new Transform3D();
      tf.setTranslation(new Vector3d(-top_mm.x, -top_mm.y, -top_mm.z));
      Matrix4d toOrigo = new Matrix4d();
      tf.get(toOrigo);

      // rotate by diff
      Vector3d axis = new Vector3d((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));
      axis.normalize();

      AxisAngle4f rotation = new AxisAngle4f((float) axis.x, (float) axis.y, (float) axis.z, (float) diff);
      tf = new Transform3D();
      tf.setRotation(rotation);
      Matrix4d rotMat = new Matrix4d();
      tf.get(rotMat);

      tf = new Transform3D();
      tf.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
      Matrix4d backToPos = new Matrix4d();
      tf.get(backToPos);

      Matrix4d currMat = new Matrix4d();
      m_Transform.get(currMat);

      // The steps compose to T(top_mm) * R * T(-top_mm), a rotation about the axis through top,
      // multiplied on the left so it acts after the existing placement.
      toOrigo.mul(rotMat, toOrigo);
      toOrigo.mul(backToPos, toOrigo);
      currMat.mul(toOrigo, currMat);

      m_Transform.set(currMat);

      model.setRenderingMatrix(currMat);
    }
  }

  /**
   * Both branches turn a known starting direction onto bottom - top. Surface mode composes the
   * delta onto the model's current rendering matrix, so calls build on earlier ones; volume mode
   * rebuilds m_Transform from the points, axis rotation and scales alone.
   */
  public void setOrientation(final Point3d top, final Point3d bottom, final ImplantModel model) {
    if (m_SurfaceScan) {
      // update matrix
      Matrix4d matrix = model.getRenderingMatrix();
      m_Transform.set(matrix);

      // initial Orientation
      BoundingBox bb = new BoundingBox(m_Shape.getBounds());
      Point3d lower = new Point3d();
      Point3d upper = new Point3d();
      bb.getLower(lower);
      bb.getUpper(upper);
      double xDim = upper.x - lower.x;
      double yDim = upper.y - lower.y;
      double zDim = upper.z - lower.z;

      //implant pointing downward, so top is defined by z = lower.z
      Point3d initTop = new Point3d((0.5 * xDim + lower.x), (0.5 * yDim + lower.y), lower.z);
      Point3d initBottom = new Point3d((0.5 * xDim + lower.x), (0.5 * yDim + lower.y), upper.z);
      m_Transform.transform(initTop);
      m_Transform.transform(initBottom);

      Point3d top_mm = new Point3d(top);
      top_mm.scale(m_PixelSize);
      Point3d bottom_mm = new Point3d(bottom);
      bottom_mm.scale(m_PixelSize);

      double d1 = initTop.distance(top_mm);
      double d2 = initBottom.distance(bottom_mm);

      // Both ends already lie within about 1e-4 of their targets, so the copied matrix is kept as
      // it is.
      if (Math.abs(d1 - d2) < 0.0001 && d1 < 0.0001) {
        //no rotation, no translation
        return;
      }

      Point3d orient = new Point3d();
      orient.sub(initBottom, initTop);
      Vector3d initOrientation = new Vector3d((float) orient.x, (float) orient.y, (float) orient.z);
      initOrientation.normalize();
      // The target direction is in pixel units and the start direction in transformed space, but
      // only the angle and the cross-product axis are used, and neither depends on length.
      Vector3d orientation = new Vector3d((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));
      double angle = orientation.angle(initOrientation);

      Vector3d axis = new Vector3d();
      axis.cross(initOrientation, orientation);

      AxisAngle4f rotation = new AxisAngle4f((float) axis.x, (float) axis.y, (float) axis.z, (float) angle);

      // translate to origo
      Transform3D tf = new Transform3D();
      // Pivots on the transformed start top and moves it onto the target top in millimetres,
      // giving T(top_mm) * R * T(-initTop), left-multiplied onto the rendering matrix.
      tf.setTranslation(new Vector3d(-initTop.x, -initTop.y, -initTop.z));
      Matrix4d toOrigo = new Matrix4d();
      tf.get(toOrigo);

      // rotate
      tf = new Transform3D();
      tf.setRotation(rotation);
      Matrix4d rotMat = new Matrix4d();
      tf.get(rotMat);

      // translate back
      tf = new Transform3D();
      tf.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
      Matrix4d backToPos = new Matrix4d();
      tf.get(backToPos);

      toOrigo.mul(rotMat, toOrigo);
      toOrigo.mul(backToPos, toOrigo);
      Transform3D transform = new Transform3D();
      transform.set(toOrigo);

      matrix.mul(toOrigo, matrix);
      m_Transform.set(matrix);

      // set matrix to model
      model.setRenderingMatrix(matrix);
    } else {
      // Continue with volume based calculation

      // initial Orientation pointing upwards
      Vector3f initOrientation = new Vector3f(0.0f, 0.0f, 1.0f);
      Vector3f orientation = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));
      float angle = orientation.angle(initOrientation);
      Vector3f axis = new Vector3f();
      axis.cross(initOrientation, orientation);
      // When bottom - top points straight down -z the cross product is zero, yet a half turn is
      // needed, so x is taken as the axis; any axis perpendicular to z would turn +z onto -z.
      if (axis.lengthSquared() == 0 && angle > Math.PI / 2)
        axis.set(1, 0, 0);

      AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);

      Transform3D transform = new Transform3D();
      transform.setRotation(rotation);

      Matrix3d implantTfx = new Matrix3d();
      transform.get(implantTfx);

      // create rotation matrix around z axis
      Matrix3d rotZ = new Matrix3d();
      rotZ.rotZ(m_AxisRotation);

      // apply rotation around z axis to implant matrix
      implantTfx.mul(implantTfx, rotZ);

      // apply scaling
      double xsca = m_AxisScales[0];
      double ysca = m_AxisScales[1];
      double zsca = m_AxisScales[2];

      Matrix3d scale = new Matrix3d();
      scale.m00 = xsca;
      scale.m11 = ysca;
      scale.m22 = zsca;

      implantTfx.mul(implantTfx, scale);
      m_Transform.setRotation(implantTfx);

      // translate
      m_Transform.setTranslation(new Vector3f((float) (top.x * m_DataDim), (float) (top.y * m_DataDim), (float) (top.z * m_DataDim)));
    }
  }

  /**
   * Colours come from java.awt.Color.darker, which scales each channel by 0.7. A red channel of
   * 200 gives 140 for diffuse and 98 for ambient, because ambient red is darkened twice while
   * green and blue are darkened once.
   */
  private Appearance createAppearance() {
    Appearance appear = new Appearance();
    Material material = new Material();

    if (m_Color == null) {
      material.setAmbientColor(1.0f, 0.0f, 0.0f);
      material.setDiffuseColor(0.3f, 0.8f, 0.2f);
      material.setSpecularColor(1.0f, 1.0f, 1.0f);
    } else {
      // java.awt.Color rejects float components outside 0 to 1, so m_Color must stay in that
      // range.
      Color color = new Color(m_Color.x, m_Color.y, m_Color.z);
      Color3f ambientColor = new Color3f(color.darker().darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);
      Color3f diffuseColor = new Color3f(color.darker().getRed() / 255f, color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);
      Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
      float shine = (float) 20.5;
      material.setShininess(shine);

      material.setAmbientColor(ambientColor);
      material.setDiffuseColor(diffuseColor);
      material.setSpecularColor(specularColor);

    }

    // These capabilities let the material's colours be read and changed after the shape is live.
    material.setCapability(Material.ALLOW_COMPONENT_READ);
    material.setCapability(Material.ALLOW_COMPONENT_WRITE);

    appear.setMaterial(material);

    PolygonAttributes po = new PolygonAttributes();
    // No culling plus flipped back-face normals keep both sides of each triangle visible and lit,
    // whatever the winding order.
    po.setCullFace(PolygonAttributes.CULL_NONE);
    po.setBackFaceNormalFlip(true);
    appear.setPolygonAttributes(po);

    return appear;
  }

  /**
   * Builds a closed cylinder along local +y, from the apical ring at y 0 to the occlusal ring at
   * the implant length in millimetres, as an unindexed triangle list that NormalGenerator then
   * gives normals.
   */
  private Shape3D createCylinderImplantShape() {
    final int segments = 16;
    double length = m_CtrlPnts.get(0).distance(m_CtrlPnts.get(1)) * m_PixelSize;
    Point3f[] topEdge = new Point3f[segments + 1];
    Point3f[] botEdge = new Point3f[segments + 1];

    // Each of the 16 segments adds four triangles (top cap, bottom cap, two sides), so 12 * 16 =
    // 192 vertices.
    m_Coords = new Point3f[12 * segments];

    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

    Point3f topCentre = new Point3f(0.0f, (float) length, 0.0f);
    Point3f botCentre = new Point3f(0.0f, 0.0f, 0.0f);

    int n = 0;

    // compute cylinder vertices
    for (int x = 0; x < segments; x++) {
      // Ring points sit every 2 * pi / 16, 22.5 degrees, around y with x = r sin and z = r cos, so
      // step 0 lies on +z.
      topEdge[x] = new Point3f((float) (m_OcclusalRadius * Math.sin(2 * x * Math.PI / segments)), topCentre.y, (float) (m_OcclusalRadius * Math.cos(2 * x * Math.PI / segments)));
      botEdge[x] = new Point3f((float) (m_ApicalRadius * Math.sin(2 * x * Math.PI / segments)), botCentre.y, (float) (m_ApicalRadius * Math.cos(2 * x * Math.PI / segments)));
    }
    // The extra entry repeats the first point so segment 15 can close the ring with index x + 1 =
    // 16.
    topEdge[segments] = topEdge[0];
    botEdge[segments] = botEdge[0];

    n = 0;
    for (int x = 0; x < segments; x++) {
      m_Coords[n++] = topEdge[x + 1];
      m_Coords[n++] = topCentre;
      m_Coords[n++] = topEdge[x];

      // Bottom cap vertices run in reverse of the top cap, so the two caps face opposite ways.
      m_Coords[n++] = botEdge[x];
      m_Coords[n++] = botCentre;
      m_Coords[n++] = botEdge[x + 1];

      m_Coords[n++] = topEdge[x + 1];
      m_Coords[n++] = topEdge[x];
      m_Coords[n++] = botEdge[x + 1];

      m_Coords[n++] = botEdge[x + 1];
      m_Coords[n++] = topEdge[x];
      m_Coords[n++] = botEdge[x];
    }

    gi.setCoordinates(m_Coords);

    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);

    GeometryArray result = gi.getGeometryArray();

    return new Shape3D(result);
  }

  /**
   * Writes the generated cylinder as ASCII STL to a fixed file path, converting each coordinate by
   * m_PixelSize / m_DataDim; a failure to open the file propagates to the caller.
   */
  public void getSTL() throws Exception {
    // GEOMETRY STL
    if (m_Coords == null) {
      throw new IllegalStateException("No triangle coordinates available for this implant shape");
    }
    PrintWriter stlFile = new PrintWriter(new FileOutputStream("C:/MIRA/implantStl"), true);
    stlFile.println("solid ascii");

    // The loop, stepping by 3 up to length - 2, visits each triangle once, giving 64 facets for
    // 192 vertices; this vector is reused for each facet's normal.
    Vector3f normal = new Vector3f();

    // m_Coords holds a triangle list, three vertices per facet
    for (int i = 0; i < m_Coords.length - 2; i += 3) {
      double x1 = (m_Coords[i].x / (m_DataDim)) * m_PixelSize;
      double y1 = (m_Coords[i].y / (m_DataDim)) * m_PixelSize;
      double z1 = (m_Coords[i].z / (m_DataDim)) * m_PixelSize;

      double x2 = (m_Coords[i + 1].x / (m_DataDim)) * m_PixelSize;
      double y2 = (m_Coords[i + 1].y / (m_DataDim)) * m_PixelSize;
      double z2 = (m_Coords[i + 1].z / (m_DataDim)) * m_PixelSize;

      double x3 = (m_Coords[i + 2].x / (m_DataDim)) * m_PixelSize;
      double y3 = (m_Coords[i + 2].y / (m_DataDim)) * m_PixelSize;
      double z3 = (m_Coords[i + 2].z / (m_DataDim)) * m_PixelSize;

      Vector3f v1 = new Vector3f((float) (x1 - x2), (float) (y1 - y2), (float) (z1 - z2));
      Vector3f v2 = new Vector3f((float) (x3 - x1), (float) (y3 - y1), (float) (z3 - z1));

      // The normal is (p1 - p2) x (p3 - p1) made unit length, computed from the written
      // coordinates rather than taken from NormalGenerator.
      normal.cross(v1, v2);
      normal.normalize();
      stlFile.println("facet normal " + normal.x + " " + normal.y + " " + normal.z);
      stlFile.println(" outer loop");

      stlFile.println("  vertex " + x1 + " " + y1 + " " + z1);

      stlFile.println("  vertex " + x2 + " " + y2 + " " + z2);

      stlFile.println("  vertex " + x3 + " " + y3 + " " + z3);
      stlFile.println(" endloop");
      stlFile.println("endfacet");
    }

    stlFile.println("endsolid");
    stlFile.close();

  }
}
