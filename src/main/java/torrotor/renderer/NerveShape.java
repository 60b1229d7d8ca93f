/*
 * Builds a Java 3D tube mesh along a nerve path given by control points. The constructor keeps an
 * unscaled copy of the points for changed(). It turns them into a dense, scaled centerline with a
 * Catmull-Rom spline, sizes the coordinate buffer from that centerline, and then calls
 * createNerveShape. That method sweeps a ring of vertices along the centerline into triangle
 * strips and closes both ends with triangle fans. The finished Shape3D, with a material in the
 * given color, is read through getShape, and changed() compares new inputs against those kept at
 * construction.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import sellemex.spline.SplineFactory;

public class NerveShape {
  public static final double dPI         = Math.PI;
  public static final double dPI_2       = Math.PI / 2.0;
  public static final double dPI_4       = Math.PI / 12.0;
  public static final double dPI_2_POW2  = 2.4674011002723395;
  public static final double dSCALE_LIGHT= 0.009676082746166038;
  public static final double dDEG2RAD    = Math.PI/180.0;
  public static final double dRAD2DEG    = 180.0 / Math.PI;  
  
  /**
   * Tube radius in Java 3D units: half the diameter times m_Java3DScaling; changed() recomputes it
   * with the same formula so the exact comparison matches.
   */
  private double m_Radius;
  private int m_NumPoints;
  /**
   * Flat xyz buffer of the tube with one strip per gap between centerline points; each strip holds
   * m_NumPoints+1 vertex pairs of six doubles, the ring vertex at the strip's start point followed
   * by the one at its end point, e.g. 18 ring points give 19 pairs and 114 doubles per strip.
   */
  private double m_Triangles[];
  private Shape3D m_Shape;
  /**
   * Centerline from the spline, already scaled and with z flipped; the mesh and both cap centers
   * are taken from here.
   */
  private Vector<Point3d> m_NervePoints = new Vector<Point3d>();
  // nerve control points, copy of the original, unscaled nerve control points used for comparison
  LinkedList<Point3d> m_CtrlPnts;
  private Color3f m_Color;
  private double m_Java3DScaling;
  private int m_VoxelSize;
  private double m_PixelSize;
  
  public NerveShape(LinkedList<Point3d> ctrlPnts,
                    double pixelSize,
                    float diameter,
                    Color color,
                    double java3DScaling,
                    int voxelSize) {
    m_Radius = (double)diameter * java3DScaling / 2.0;
    m_Color = new Color3f(color);
    m_Java3DScaling = java3DScaling;
    m_VoxelSize = voxelSize;
    m_NumPoints = 18; // number of points around the tube cross section
    m_PixelSize = pixelSize;
    
    // store new control points in m_CtrlPnts for later comparison
    m_CtrlPnts = new LinkedList<Point3d>();
    for (Point3d p: ctrlPnts) {
      m_CtrlPnts.add(new Point3d(p.x, p.y, p.z));
    }
    
    // create the nerve centerline from the control points
    calculateNervePoints(ctrlPnts);
    // allocate buffer for the triangles representing the nerve
    m_Triangles = new double[(m_NervePoints.size()-1)*(m_NumPoints+1)*6];
    // now create the shape
    createNerveShape();
  }
  
  /**
   * Returns true at the first difference found, checked in this order: point count, each point by
   * exact Point3d equality against the stored unscaled copy, the radius derived from diameter, and
   * the color via java.awt.Color equality; once one check finds a change the later ones are
   * skipped.
   */
  public boolean changed(LinkedList<Point3d> ctrlPnts, float diameter, Color color) {
    boolean changed = false;
    // check if number of points has changed
    if (ctrlPnts.size() == m_CtrlPnts.size()) {
      for (int i=0; i < ctrlPnts.size(); i++) {
        if (!ctrlPnts.get(i).equals(m_CtrlPnts.get(i))) {
          changed = true;
          break;
        }
      }
    } else changed = true;
    // check diameter
    if (!changed && m_Radius != (double)diameter * m_Java3DScaling / 2.0) changed = true;
    // check color
    if (!changed && !m_Color.get().equals(color)) {
      changed = true;
    }
    
    return changed;
  }
  
  /**
   * Fills m_NervePoints from x, y, z triples; with scaling 0.5 and voxel size 200, a control point
   * (10, 20, 50) becomes (5, 10, 75) before interpolation, and the spline result is read back
   * three doubles per point.
   */
  private void calculateNervePoints(LinkedList<Point3d> ctrlPnts) {
    double[] doubleCtrlPnts = new double[3 * ctrlPnts.size()];
    // copy scaled ctrl points to a flat coordinate array (z is flipped)
    for (int i=0; i<ctrlPnts.size(); i++) {
      Point3d point = ctrlPnts.get(i);
      doubleCtrlPnts[i*3] = point.x * m_Java3DScaling;
      doubleCtrlPnts[i*3+1] = point.y * m_Java3DScaling;
      doubleCtrlPnts[i*3+2] = (m_VoxelSize - point.z) * m_Java3DScaling;
    }
    // interpolate nerve points with a Catmull-Rom spline
    double[] np = SplineFactory.createCatmullRom(doubleCtrlPnts, 50);
    // copy nerve points to vector 
    for (int i=0; i<np.length; i+=3) {
      m_NervePoints.add(new Point3d(np[i], np[i+1], np[i+2]));
    } 
  }  // calculateNervePoints()
  
  /**
   *  create the nerve shape as a tube of triangle strips closed by two triangle fans
   */
  public void createNerveShape() {
    // Needs at least three centerline points: the first two give the initial direction, and the
    // main loop must run to set p3 and advance index. Each call overwrites m_Triangles in place
    // and replaces m_Shape.
    Point3d p1, p2, p3 = new Point3d();
    Matrix4d rotK = new Matrix4d();
    Vector4d pos = new Vector4d(m_Radius, 0.0, 0.0, 1.0);
    Vector3d approachVec1 = new Vector3d();
    Vector3d approachVec2 = new Vector3d();
    Vector4d approachVec1_4 = new Vector4d();
    Vector3d helpVec = new Vector3d();
    Vector3d normalVec = new Vector3d();
    Vector3d tmpVec = new Vector3d();
    
    double alpha;
    float angleInc;
    int index, index0;
    
    int nPointCount = m_NervePoints.size()-1;
    angleInc = (float)(2 * Math.PI / m_NumPoints);
    alpha = 0;
    // Distance in doubles from a strip's start vertex back to the matching end vertex of the
    // previous strip: a strip is (m_NumPoints+1)*6 doubles and the end vertex sits 3 after the
    // start, so 18 ring points give 114 - 3 = 111.
    int jump = (m_NumPoints+1) * 6 - 3;

    // generate triangles
    index = jump+3;
    // index starts at jump+3, the first double of strip 1, while index0 fills strip 0 from 0
    // upward.
    index0 = 0;
    p1 = m_NervePoints.get(0);
    p2 = m_NervePoints.get(1);
    approachVec1.set(p2.x-p1.x, p2.y-p1.y, p2.z-p1.z);
    approachVec1.normalize();
    
    // search a normal vector to the approach vector 1(actually a fast cross product  helpVec x approachVec1)
    if (Math.abs(approachVec1.x) != 1) {
      helpVec.x = approachVec1.x + 0.5;
      helpVec.y = approachVec1.y;
      helpVec.z = approachVec1.z;
    } else {
      helpVec.x = approachVec1.x;
      helpVec.y = approachVec1.y + 0.5;
      helpVec.z = approachVec1.z;
    }
    normalVec.cross(helpVec, approachVec1);
    normalVec.normalize();
    normalVec.scale(m_Radius);
    // allocate vector for the transformed points
    Vector3d [] transArray = new Vector3d[m_NumPoints+1];
    for(int i=0; i<transArray.length; i++) {
      transArray[i] = new Vector3d();
    }
  
    // generate m_NumPoints+1 vertices for each point in m_NervePoints
    for (int i=0; i<m_NervePoints.size()-2; i++) {
      // Strip i runs from centerline point i to point i+1; its ring uses the normal carried in
      // from the previous step (saved in pos), and only afterwards is the normal adapted to the
      // next direction approachVec2.
      p1 = m_NervePoints.get(i);
      p2 = m_NervePoints.get(i+1);
      p3 = m_NervePoints.get(i+2);
      approachVec1.set(p2.x-p1.x, p2.y-p1.y, p2.z-p1.z);
      approachVec2.set(p3.x-p2.x, p3.y-p2.y, p3.z-p2.z);
      approachVec1.normalize();
      approachVec2.normalize();
  
      pos.x  = normalVec.x;
      pos.y  = normalVec.y;
      pos.z  = normalVec.z;

      // a2 x (n x a2) is the part of normalVec perpendicular to approachVec2, the nearest such
      // direction; rescaling to m_Radius lets the ring's reference direction follow the bending
      // path while changing as little as possible.
      tmpVec.cross(normalVec, approachVec2);
      normalVec.cross(approachVec2, tmpVec);
      normalVec.normalize();
      normalVec.scale(m_Radius);
     
      approachVec1_4.x = approachVec1.x;
      approachVec1_4.y = approachVec1.y;
      approachVec1_4.z = approachVec1.z;
      approachVec1_4.w = 1.0;
  
      // create m_NumPoints+1 vertices for the cross section of the tube each rotated
      // angleInc from the previous point
      for (int j=0; j<m_NumPoints+1; j++) {
        // j runs up to m_NumPoints inclusive, so the last angle is -2π and the final vertex
        // repeats the first, closing the strip around the tube; with 18 points the step is 20° and
        // j = 18 gives -360°.
        alpha = -j * angleInc;
        // Only the 3x3 part of rotK, built from the segment direction and alpha, is applied to
        // pos, giving a ring offset of length m_Radius.
        MatrixOp.rotateK(approachVec1_4, alpha, rotK);
        transArray[j].x = rotK.m00*pos.x + rotK.m01*pos.y + rotK.m02*pos.z;
        transArray[j].y = rotK.m10*pos.x + rotK.m11*pos.y + rotK.m12*pos.z;
        transArray[j].z = rotK.m20*pos.x + rotK.m21*pos.y + rotK.m22*pos.z;
        
        // first segment
        if (i == 0) {
          // The first strip has no predecessor, so its start ring at p1 and its end ring at p2
          // both use this step's offsets.
          m_Triangles[index0++] = transArray[j].x + p1.x;
          m_Triangles[index0++] = transArray[j].y + p1.y;
          m_Triangles[index0++] = transArray[j].z + p1.z;
          
          m_Triangles[index0++] = transArray[j].x + p2.x;
          m_Triangles[index0++] = transArray[j].y + p2.y;
          m_Triangles[index0++] = transArray[j].z + p2.z;
        } else {
          // reuse the end vertex of the previous segment as start vertex of the new segment
          m_Triangles[index] = m_Triangles[index - jump];
          index++;
          m_Triangles[index] = m_Triangles[index - jump];
          index++;
          m_Triangles[index] = m_Triangles[index - jump];
          index++;
          // For example, the first copy for strip 1 at index 114 reads m_Triangles[3], the p2
          // vertex of strip 0 at j = 0, so neighbouring strips share their rings exactly and the
          // tube has no gaps.
          m_Triangles[index++] = transArray[j].x + p2.x;
          m_Triangles[index++] = transArray[j].y + p2.y;
          m_Triangles[index++] = transArray[j].z + p2.z;          
        }
      } // for m_NumPoints
    } // for m_NervePoints.size()
    
    // last tube segment up to the end point
    p2 = new Point3d(p3);
    // The final strip places the ring offsets left in transArray by the last loop step at the last
    // centerline point p3, which brings the strip count to size()-1 and fills m_Triangles to its
    // end.
    for (int j=0; j<m_NumPoints+1; j++) {
      m_Triangles[index] = m_Triangles[index - jump];
      index++;
      m_Triangles[index] = m_Triangles[index - jump];
      index++;
      m_Triangles[index] = m_Triangles[index - jump];
      index++;
      m_Triangles[index++] = transArray[j].x + p2.x;
      m_Triangles[index++] = transArray[j].y + p2.y;
      m_Triangles[index++] = transArray[j].z + p2.z;
    }

    // Each strip is one triangle strip of 2*(m_NumPoints+1) vertices, e.g. 38, so the counts add
    // up to all vertices in m_Triangles.
    int[] stripCounts = new int[(m_NervePoints.size()-1)];
    for (int i=0; i<stripCounts.length; i++)
      stripCounts[i] = (m_NumPoints+1)*2;
    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_STRIP_ARRAY);
    gi.setStripCounts(stripCounts);
    gi.setCoordinates(m_Triangles);
    // NormalGenerator computes vertex normals so the material is lit; the same generator serves
    // the tube and both caps.
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    GeometryArray result = gi.getGeometryArray();
    m_Shape = new Shape3D(result, createAppearance());
    
    // draw the start cap
    index = 0;
    // A fan of the first centerline point plus m_NumPoints+1 ring vertices, e.g. 20 vertices and
    // 60 doubles; m_Triangles[6*i..6*i+2] are the start vertices of strip 0.
    int fanBeginSize = (m_NumPoints+2) * 3;
    int[] stripCounts2= { m_NumPoints+2 };
    double[] fan1 = new double[fanBeginSize];
    fan1[index++] = m_NervePoints.get(0).x;
    fan1[index++] = m_NervePoints.get(0).y;
    fan1[index++] = m_NervePoints.get(0).z;
    for (int i=0; i < m_NumPoints+1; i++) {
      fan1[index++] = m_Triangles[6*i];
      fan1[index++] = m_Triangles[6*i+1];
      fan1[index++] = m_Triangles[6*i+2];
    }
    
    GeometryInfo giBegin = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
    giBegin.setStripCounts(stripCounts2);
    giBegin.setCoordinates(fan1);
    ng.generateNormals(giBegin);
    GeometryArray resultBegin = giBegin.getGeometryArray();
    m_Shape.addGeometry(resultBegin);  
    
    // draw the end cap, vertices in reverse order
    index = 0;
    int fanEndSize = (m_NumPoints+2) * 3;
    int[] stripCounts3= { m_NumPoints+2 };
    double[] fan2 = new double[fanEndSize];
    fan2[index++] = m_NervePoints.get(nPointCount).x;
    fan2[index++] = m_NervePoints.get(nPointCount).y;
    fan2[index++] = m_NervePoints.get(nPointCount).z;
    // Offset of the last strip; adding 3..5 picks each pair's end vertex, the ring at the last
    // point. Reading them backwards gives this fan the opposite winding to the start cap, so its
    // generated normal points the other way.
    int startIndex = (nPointCount-1)*6*(m_NumPoints+1);
    for (int i=m_NumPoints; i >= 0; i--) {
      fan2[index++] = m_Triangles[startIndex+6*i+3];
      fan2[index++] = m_Triangles[startIndex+6*i+4];
      fan2[index++] = m_Triangles[startIndex+6*i+5];    
    }
    
    GeometryInfo giEnd = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
    giEnd.setStripCounts(stripCounts3);
    giEnd.setCoordinates(fan2);
    ng.generateNormals(giEnd);
    GeometryArray resultEnd = giEnd.getGeometryArray();
    m_Shape.addGeometry(resultEnd); 
  } // createNerveShape()
  
  public Shape3D getShape() {
    return m_Shape;
  }
  
  public void getSTL() throws Exception {
    
  }
  
  /**
   * Filled polygons, with ambient and diffuse set to the nerve color and a white specular
   * highlight; the two capabilities let the material's components be read and changed while the
   * shape is live in a scene graph.
   */
  private Appearance createAppearance() {
    Appearance  appear = new Appearance();
    PolygonAttributes myPA = new PolygonAttributes();
    myPA.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    appear.setPolygonAttributes(myPA);
    Material material = new Material();
    Color3f ambientColor = new Color3f(m_Color);
    Color3f diffuseColor = new Color3f(m_Color);
    Color3f specularColor = new Color3f(1.0f, 1.0f ,1.0f);
    material.setShininess(12.5f);
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);
    material.setCapability(Material.ALLOW_COMPONENT_READ);
    material.setCapability(Material.ALLOW_COMPONENT_WRITE);
    appear.setMaterial(material);
    return appear;
  }
  
}
