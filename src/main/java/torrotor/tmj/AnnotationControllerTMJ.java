/*
 * Keeps 2D length, angle, text and region objects in step with the 3D annotations stored with the
 * image. It serves planar views, whose module keys end in "A", and section views, whose keys end
 * in "R" or "L". setAnnotations receives the stored annotations. Each saved view's base vectors,
 * center and section settings are compared with the current orientation, and the views that match
 * are turned into 2D objects by convertTo2D. The store and update methods run the reverse path
 * through convertTo3D and write CAnnotation records and named views back through the image
 * controller. Slice and action-mode events trigger rebuilds, which are deferred while
 * m_GenerationState is false and replayed when it turns true again.
 */
package torrotor.tmj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Label2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * The AnnotationController controls annotation creation and management
 */
public class AnnotationControllerTMJ extends AnnotationController
  implements SliceChangeListener, ActionModeChangeListener {
  
  /**
   * The same slice controller is handed to the superclass; it is held here with the
   * SliceControllerTMJ type for the section geometry calls used below (getSection,
   * getSectionWidth, getEndPoints, getCrossingKey, getSectionCnt).
   */
  private SliceControllerTMJ m_SliceController;

  /**
   * When false, rebuild requests from slice, view-point and action-mode events are not run but
   * recorded in m_GenerationNeeded. It starts true, so rebuilds run at once until an event
   * switches it off.
   */
  private boolean m_GenerationState = true;
  /**
   * Set whenever a rebuild was skipped because generation was off. Only the event 31 branch of
   * actionModeChangePerformed reads it; that branch replays the rebuild and then clears the flag.
   */
  private boolean m_GenerationNeeded = false;
  
  /**
   * Constructor
   * @param img ImageController
   * @param cube VoxelCube
   * @param orient CubeOrientation
   * @param sliceCtrl SliceController
   * @param mk String
   */
  public AnnotationControllerTMJ(ImageController img, VoxelCube cube, CubeOrientation orient, SliceControllerTMJ sliceCtrl, String mk) {
    super(img, cube, orient, sliceCtrl, mk);
    m_SliceController = sliceCtrl;
  }
  
  /**
   * Turns stored vertices into Point3d values. Stored coordinates are integers in thousandths
   * (storeText writes value*1000 rounded), so dividing by 1000.0 returns them to the scale used by
   * convertTo3D; for example 12346 becomes 12.346.
   */
  private Vector<Point3d> convertVertices(LinkedList<AnnotationVertex> verts) {
    Vector<Point3d> vertices = new Vector<Point3d>();
    for (AnnotationVertex vert : verts) {
      Point3d pnt = new Point3d();
      pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
      vertices.add(pnt);
    }
    return vertices;
  }
  
  /**
   * Recreates a 2D annotation from a CAnnotation read from the
   * database and the current module key
   * @param moduleKey String
   * @param slice double
   * @param anno CAnnotation
   * @param value String
   * @param mirrorPoints boolean
   * @return boolean
   */
  protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno, String value, boolean mirrorPoints) {
    // Rebuilds one stored annotation as a 2D object for view moduleKey and appends it to that
    // key's storage vector. The storage entry for moduleKey must already exist, or the final add
    // throws a NullPointerException. Each point is unrotated when the orientation has a rotation,
    // undoing the rotatePnt applied in convertTo3D. value carries the text for text annotations
    // and the statistics for regions.
    boolean depricatedData = false;
    int type = anno.getAnnotation().getAnnotationType();
    int number = anno.getAnnotationNumber();
    LinkedList<AnnotationVertex> verts = anno.getVertices();
    Point3d pnt = null;
    int width = 0;
    int height = 0;
    // Planar views take width and height from the orientation's axes for the Z direction. Section
    // views take only the height from there and use the rounded section width as their width.
    if (moduleKey.endsWith("A")) {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
    }
    // Section path: each 3D point is placed on the current section line, with its horizontal
    // coordinate measured along the line and its vertical coordinate taken from z. (int)(slice +
    // 0.5) rounds the slice to the nearest section index, so 2.6 selects section 3.
    if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
      Vec3[] section = m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
      double dWidth = m_SliceController.getSectionWidth(moduleKey);
      // The first section entry is the reference point; the other two are points along the width
      // and height directions. Subtracting the reference and dividing by the length turns them
      // into unit vectors.
      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0/unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0/unitH.len());
      // Moves the reference half the section width back along the width direction, so horizontal
      // coordinates run from 0 at the left edge to dWidth at the right. Example: reference
      // (50,50), unitW (1,0) and dWidth 40 give a corner of (30,50).
      corner = corner.add(unitW.scale(-0.5 * dWidth));
      // Type 20 becomes a Length2D. A label is created for each vertex index that has a matching
      // label point. The label variable is not reset between iterations, so vertices beyond the
      // last label point reuse the last label created.
      if (type == 20) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        len.setDataDimensions((int)(dWidth + 0.5), height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          if (labelPnts != null && labelPnts.size() > i) {
            Point3d lpnt = labelPnts.get(i);
            if (m_Orientation.rotationSet()) {
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            }
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0);
            vecPnt = vecPnt.sub(corner);
            int x = 0;
            // The horizontal coordinate is the length of the label point's xy offset from the left
            // edge. It is negated when the offset points more than 1.0 radian away from the width
            // direction. This equals the position along the section only for points lying on the
            // section line. With corner (30,50) and unitW (1,0), (35,50) gives 5 and (28,50) gives
            // -2.
            if (unitW.angle(vecPnt) > 1.0) {
              x = (int)(-1.0 * vecPnt.len() - 0.5);
            } else {
              x = (int)(vecPnt.len() + 0.5);
            }
            // Mirroring reflects the coordinate across the section width: with dWidth 40, x = 5
            // becomes 35. The vertical label coordinate is always the point's z.
            if (mirrorPoints) {
              label.set(dWidth - x, lpnt.z);
            } else {
              label.set(x, lpnt.z);
            }
          }
          // The vertex goes through the same edge-distance mapping as its label, so point and
          // label stay in the same 2D frame.
          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            len.addPoint(dWidth - x, pnt.z, label);
          } else {
            len.addPoint(x, pnt.z, label);
          }
        }
        // Runs only after every point has been added, so label positions are computed from the
        // complete point list. The slice, number and edit color are copied before the object is
        // stored.
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(m_EditColor);
        len.finish();
        m_LengthStorage.get(moduleKey).add(len);
      } else if (type == 21) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            label.set(dWidth - x, lpnt.z);
          } else {
            label.set(x, lpnt.z);
          }
        }

        Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        // The section width is rounded to whole pixels for the data dimensions, for example 40.4
        // becomes 40; -1 is passed as the third dimension.
        ang.setDataDimensions((int)(dWidth + 0.5), height, -1);
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            ang.addPoint(dWidth - x, pnt.z, label);
          } else {
            ang.addPoint(x, pnt.z, label);
          }
        }
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(m_EditColor);
        m_AngleStorage.get(moduleKey).add(ang);
      } else if (type == 2 || type == 11) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            label.set(dWidth - x, lpnt.z);
          } else {
            label.set(x, lpnt.z);
          }
        }
        Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
          type == 11 ? 5 : 6);
        text.setDataDimensions((int)(dWidth + 0.5), height, -1);
        pnt = new Point3d();
        // Point 1 is stored in thousandths like the vertices and is divided by 1000.0 to return it
        // to 2D scale.
        pnt.set(anno.getX1(1.0)/1000.0,  anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        }
        Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0);
        vecPnt = vecPnt.sub(corner);
        int x = 0;
        if (unitW.angle(vecPnt) > 1.0) {
          x = (int)(-1.0 * vecPnt.len() - 0.5);
        } else {
          x = (int)(vecPnt.len() + 0.5);
        }
        if (mirrorPoints) {
          text.addPoint(dWidth - x, pnt.z, label);
        } else {
          text.addPoint(x, pnt.z, label);
        }
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(m_EditColor);
        text.setValue(value);
        m_TextStorage.get(moduleKey).add(text);
      } else if (type == 16 || type == 15) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            label.set(dWidth - x, lpnt.z);
          } else {
            label.set(x, lpnt.z);
          }
        }

        ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
          type == 16 ? 7 : 8);
        roi.setDataDimensions((int)(dWidth + 0.5), height, -1);
        // Only even-indexed vertices (0, 2, 4, …) become ROI points. The label is attached to the
        // first point only; every later point gets null.
        for (int i = 0; i < verts.size(); i += 2) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          int x = 0;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int)(-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int)(vecPnt.len() + 0.5);
          }
          if (mirrorPoints) {
            roi.addPoint(dWidth - x, pnt.z, (i == 0) ? label : null);
          } else {
            roi.addPoint(x, pnt.z, (i == 0) ? label : null);
          }
        }
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);

        // value must hold at least four fields separated by a tab or space: two decimals, then two
        // integers. Otherwise indexing or parsing throws. The rebuild methods form it as "mean std
        // min max" from fields 3 to 6 of the view name that storeROI writes.
        String sp[] = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    } else if (moduleKey.endsWith("A")) {
      if (type == 20) {
        // Same length rebuild as the section path, but with the planar width and height and no
        // edge-distance mapping or mirroring.
        Vector<Point3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        len.setDataDimensions(width, height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          if (labelPnts != null && labelPnts.size() > i) {
            Point3d lpnt = labelPnts.get(i);
            if (m_Orientation.rotationSet()) {
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            }
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            if (moduleKey.endsWith("S")) {
              label.set(lpnt.y, lpnt.z);
            } else if (moduleKey.endsWith("A")) {
              label.set(lpnt.x, lpnt.y);
            }
          }
          if (moduleKey.endsWith("S")) {
            len.addPoint(pnt.y, pnt.z, label);
          } else if (moduleKey.endsWith("A")) {
            len.addPoint(pnt.x, pnt.y, label);
          }
        }
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(m_EditColor);
        len.finish();
        m_LengthStorage.get(moduleKey).add(len);
      } else if (type == 21) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          if (moduleKey.endsWith("S")) {
            label.set(lpnt.y, lpnt.z);
          } else if (moduleKey.endsWith("A")) {
            label.set(lpnt.x, lpnt.y);
          }
        }
        Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions(width, height, -1);
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          if (moduleKey.endsWith("S")) {
            ang.addPoint(pnt.y, pnt.z, label);
          } else if (moduleKey.endsWith("A")) {
            ang.addPoint(pnt.x, pnt.y, label);
          }
        }
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(m_EditColor);
        m_AngleStorage.get(moduleKey).add(ang);
      } else if (type == 2 || type == 11) {
        // Text on a planar view uses point 1 directly as (x, y) after unrotation; the label comes
        // from the first label point, as on the section path.
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          if (moduleKey.endsWith("S")) {
            label.set(lpnt.y, lpnt.z);
          } else if (moduleKey.endsWith("A")) {
            label.set(lpnt.x, lpnt.y);
          }
        }
        Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
          type == 11 ? 5 : 6);
        text.setDataDimensions(width, height, -1);
        pnt = new Point3d();
        pnt.set(anno.getX1(1.0)/1000.0,  anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        }
        if (moduleKey.endsWith("S")) {
          text.addPoint(pnt.y, pnt.z, label);
        } else if (moduleKey.endsWith("A")) {
          text.addPoint(pnt.x, pnt.y, label);
        }
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(m_EditColor);
        text.setValue(value);
        m_TextStorage.get(moduleKey).add(text);
      } else if (type == 16 || type == 15) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts != null && labelPnts.size() != 0) {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          if (moduleKey.endsWith("S")) {
            label.set(lpnt.y, lpnt.z);
          } else if (moduleKey.endsWith("A")) {
            label.set(lpnt.x, lpnt.y);
          }
        }
        ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
          type == 16 ? 7 : 8);
        roi.setDataDimensions(width, height, -1);
        // As on the section path, only even-indexed vertices are used and only the first carries
        // the label.
        for (int i = 0; i < verts.size(); i += 2) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d();
          pnt.set(vert.getX()/1000.0,  vert.getY()/1000.0, vert.getZ()/1000.0);
          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          if (moduleKey.endsWith("S")) {
            roi.addPoint(pnt.y, pnt.z, (i == 0) ? label : null);
          } else if (moduleKey.endsWith("A")) {
            roi.addPoint(pnt.x, pnt.y, (i == 0) ? label : null);
          }
        }
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);

        // The statistics string follows the same four-field rule as on the section path.
        String sp[] = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    }
    return depricatedData;
  }  

  /**
   * Maps a view's 2D control points back to 3D model coordinates, the reverse of convertTo2D. A
   * planar point (x, y) becomes (x, y, slice). On a section view, x is measured from the left edge
   * along the width direction and y becomes z; for example, corner (30,50), unitW (1,0) and point
   * (5,12) give (35,50,12). The rotation is applied last, and the result has one entry per input
   * point, so empty input gives an empty array.
   */
  @Override
  protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey, double slice) {
    Point3d[] points = new Point3d[ctrlPnts.size()];
    if (moduleKey.endsWith("A")) {
      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pp = ctrlPnts.get(i);
        Point3d pnt = new Point3d(pp.x, pp.y, slice);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
        }
        points[i] = pnt;
      }
    } else {
      // Rebuilds the same left-edge frame as convertTo2D for the rounded slice index. Only this
      // shared frame lets stored points reappear where they were drawn.
      Vec3[] section = m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      double width = m_SliceController.getSectionWidth(moduleKey);
      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0/unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0/unitH.len());
      corner = corner.add(unitW.scale(-0.5 * width));
      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pp = ctrlPnts.get(i);
        Vec3 vecPnt = corner.add(unitW.scale(pp.x));
        Point3d pnt = new Point3d(vecPnt.x, vecPnt.y, pp.y);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
        }
        points[i] = pnt;
      }
    }
    return points;
  }
  
  /**
   * Updates the annotations for all 2D views
   * called due to Viewpoint change
   */
  @Override
  public void viewPointChanged() {
    // Sends every registered module key through the per-key version, so each key either gets event
    // 8 now or marks a deferred rebuild.
    for (int i = 0; i < m_ModuleKeys.size(); i++) {
      viewPointChanged(m_ModuleKeys.get(i));
    }
  }
  
  /**
   * Updates the annotations for a specific 2D view
   * called due to Viewpoint change
   * @param moduleKey String
   */
  @Override
  public void viewPointChanged(String moduleKey) {
    // With generation on, listeners get event 8 for this key at once. Otherwise only the pending
    // flag is set, and the notification comes from the replay that follows event 31 in
    // actionModeChangePerformed.
    if (m_GenerationState) {
      fireAnnotationChangeEvent(8, moduleKey);
    } else {
      m_GenerationNeeded = true;
    }
  }
  
  /**
   * Sets the internally stored annotations to a complete new set
   * @param annotations Hashtable
   */
  @Override
  public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
    // The new table replaces the old one, and both model sets are rebuilt from it before listeners
    // hear event 5. Listeners therefore always find the new 2D objects already in storage.
    m_Annotations = annotations;
    updatePlanarModels();
    updateSectionModels();
    for (int i = 0; i < m_ModuleKeys.size(); i++) {
      fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
    }
  }

  /**
   * Updates all annotations related to planar modules
   */
  @Override
  protected void updatePlanarModels() {
    // Empties the planar storages first: each key ending in "A" gets a fresh vector. Without this,
    // each rebuild would append duplicates through convertTo2D. put on a key already present only
    // swaps its value, so the key enumeration stays valid.
    Enumeration e = m_AngleStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("A")) {
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      }
    }
    e = m_LengthStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("A")) {
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      }
    }
    e = m_TextStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("A")) {
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
      }
    }
    e = m_2DROIStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("A")) {
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }
    
    // The current orientation's base vectors and center serve as the reference. Each saved view's
    // vectors are compared with them, so only annotations drawn in an equivalent orientation are
    // rebuilt.
    Vector3d x = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
    Vector3d y = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
    Vector3d z = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
    Vector3d c = m_Orientation.getCenter();
    Vector3d ax = new Vector3d();
    Vector3d ay = new Vector3d();
    Vector3d az = new Vector3d();
    Vector3d cpx = new Vector3d();
    Vector3d cpy = new Vector3d();
    Vector3d cpz = new Vector3d();
    String value = null;
    e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      View3d view = cview.getView3d();
      Vector3d vc = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
      // View names are colon-separated, "number:moduleKey:text", followed for regions by
      // ":mean:std:min:max", as the store methods build them. Field 1 therefore selects the module
      // key, and a name with fewer than two fields makes this index throw.
      String sp[] = view.getViewName().split(":");
      String moduleKey = sp[1];
      if (moduleKey.endsWith("A")) {
        CAnnotation annotation = m_Annotations.get(cview);
        az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
        boolean carryOn = false;
        // Non-region annotations only need a parallel Z axis and the same level, and use field 2
        // as their value. Regions need all three base vectors parallel and take their statistics
        // from fields 3 to 6.
        if (annotation.getType() != 15 && annotation.getType() != 16) {
          // The cross product of two vectors vanishes when they are parallel. parallel() receives
          // that cross product, and sameLevel() compares the saved view's center with the current
          // one along z.
          cpz.cross(az, z);
          if (parallel(cpz) && sameLevel(z, vc, c)) {
            value = sp[2];
            carryOn = true;
          }
        } else {
          ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
          ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
          cpx.cross(ax, x);
          cpy.cross(ay, y);
          cpz.cross(az, z);
          if (parallel(cpx) && parallel(cpy) && parallel(cpz) && sameLevel(z, vc, c)) {
            value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
            carryOn = true;
          }
        }
        if (carryOn) {
          // The planar slice is the saved view's Z slice. Planar annotations are never mirrored.
          int slice = view.getSliceZ();
          convertTo2D(moduleKey, slice, annotation, value, false);
        }
      }
    }
  }

  /**
   * Section counterpart of updatePlanarModels. It empties the storages for keys ending in "R" or
   * "L", then admits a stored annotation only when five checks pass: its slice still exists, its
   * section offset fits the current spacing, its base vectors and center match, and its saved
   * section line has the same direction and middle. The line's direction and middle are compared
   * with the current ones.
   */
  private void updateSectionModels() {
    Enumeration e = m_AngleStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      }
    }
    e = m_LengthStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      }
    }
    e = m_TextStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
      }
    }
    e = m_2DROIStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String)e.nextElement();
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }
    Vector3d x = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
    Vector3d y = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
    Vector3d z = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
    Vector3d c = m_Orientation.getCenter();
    Vector3d ax = new Vector3d();
    Vector3d ay = new Vector3d();
    Vector3d az = new Vector3d();
    Vector3d ac = new Vector3d();
    Vector3d cpx = new Vector3d();
    Vector3d cpy = new Vector3d();
    Vector3d cpz = new Vector3d();
    Vector3d cpc = new Vector3d();
    ViewAttrib attrib;
    Vec3 end1 = new Vec3();
    Vec3 end2 = new Vec3();
    double pixelSize = m_SliceController.getPixelSize();
    String value = null;
    e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      // Views without attributes are skipped, because slice, distance and section-line data are
      // all read from attributes.
      if (cview.getViewAttributes().size() > 0) {
        View3d view = cview.getView3d();
        String sp[] = view.getViewName().split(":");
        String moduleKey = sp[1];
        if (moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
          int secSize = m_SliceController.getSectionCnt(moduleKey);
          attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
          // The saved slice attribute counts from the middle section. With 11 sections, a stored
          // -2 gives slice 5 - 2 = 3; createCrossSectionViewAttribs writes the reverse offset.
          int slice = (secSize/2) + attrib.getIntValue(); // slice 0 == middle section
          // Slices outside the current section count are dropped, for example when fewer sections
          // exist now than when the annotation was saved.
          if (slice >= 0 && slice < secSize) {
            // Distances become whole pixel counts through rint(d / pixelSize + 0.5): 1.0 mm at
            // 0.25 mm per pixel gives rint(4.5) = 4, and 1.1 mm gives rint(4.9) = 5. The current
            // distance must come out nonzero for the modulo below.
            int currentDist = (int)(Math.rint(m_SliceController.getSectionDistance(moduleKey)/pixelSize + 0.5));
            attrib = cview.getViewAttribute(CView3d.DISTANCE, moduleKey);
            int annoSecDist = (int)(Math.rint(attrib.getDoubleValue()/pixelSize + 0.5));
            // The annotation is kept only when its offset, slice times the saved spacing, is an
            // exact multiple of the current spacing. With slice 3 and saved spacing 4, a current
            // spacing of 4 gives 12 % 4 = 0 and the annotation is kept; a spacing of 5 leaves 2
            // and it is dropped.
            int remainder = ((slice * annoSecDist) % currentDist);
            if (remainder == 0) {
              CAnnotation annotation = m_Annotations.get(cview);
              ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
              ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
              az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
              ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
              cpx.cross(ax, x);
              cpy.cross(ay, y);
              cpz.cross(az, z);
              cpc.cross(ac, c);
              // Each saved base vector and the saved center must give parallel cross products with
              // the current ones before the section line is compared.
              if (parallel(cpx) && parallel(cpy) && parallel(cpz) && parallel(cpc)) {
                //Get current model view
                double[] currEndPnts = m_SliceController.getEndPoints(moduleKey);
                // Without current end points for this key, the annotation is not shown.
                if (currEndPnts != null) {
                  end1.set(currEndPnts[0], currEndPnts[1], 0);
                  end2.set(currEndPnts[2], currEndPnts[3], 0);
                  // The middle is end2 plus half of (end1 - end2), which is rounded and then
                  // integer-halved. End points (10,20) and (30,40) give a middle of (20,30) and a
                  // currMiddle of (10,15). Middles are thus compared on a two-unit grid.
                  Vec3 currentPA = end1.sub(end2);
                  end1 = end2.add(currentPA.scale(0.5));
                  Point2i currMiddle = new Point2i((int)(end1.x + 0.5)/2, (int)(end1.y + 0.5)/2);
                  // The direction is normalized so that only its orientation, not the line length,
                  // takes part in the comparison.
                  currentPA = currentPA.scale(1.0/currentPA.len());
                  //Get saved model view for PA and Section
                  attrib = cview.getViewAttribute(CView3d.TMJ_LINE, 
                    moduleKey.startsWith("P") ? moduleKey : m_SliceController.getCrossingKey(moduleKey));
                  // The saved line is "x1:y1:x2:y2" as written by createCrossSectionViewAttribs.
                  // It is read under the PA key, chosen as there: the key itself when it starts
                  // with "P", otherwise its crossing key.
                  String tmj[] = attrib.getStringValue().split(":");
                  end1.set(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 0);
                  end2.set(Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), 0);
                  Vec3 modelPA = end1.sub(end2);
                  // The saved middle is derived exactly like the current one, so both use the same
                  // rounding and halving.
                  end1 = end2.add(modelPA.scale(0.5));
                  Point2i modelMiddle = new Point2i((int)(end1.x + 0.5)/2, (int)(end1.y + 0.5)/2);
                  modelPA = modelPA.scale(1.0/modelPA.len());
                  //compare View3ds and MiddlePoints
                  Vector3d currPA = new Vector3d(currentPA.x, currentPA.y, currentPA.z);
                  Vector3d modPA = new Vector3d(modelPA.x, modelPA.y, modelPA.z);
                  Vector3d crossPA = new Vector3d();
                  crossPA.cross(currPA, modPA);
                  // The line directions must be parallel in either sense, because the cross
                  // product ignores sign. The halved middles must also be equal.
                  if (parallel(crossPA) && currMiddle.equals(modelMiddle)) {
                    if (annotation.getType() != 15 && annotation.getType() != 16) {
                      value = sp[2];
                    } else {
                      value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                    }
                    //Check data orientation
                    attrib = cview.getViewAttribute(9, moduleKey.endsWith("R") ? "PAR" : "PAL");
                    boolean mirrorPoints = false;
                    if (attrib == null) {
                      mirrorPoints = true;
                    }
                    convertTo2D(moduleKey, slice, annotation, value, mirrorPoints);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Stores the current active 2D length as CAnnotation and adds its annotation view
   */
  @Override
  public void storeLength() {
    // Nothing is stored when there is no current length, or when it is already stored.
    if (m_CurrentLength == null) {
      return;
    }
    if (!m_CurrentLength.stored()) {
      // When finish() returns true, the method returns without creating an annotation or a view.
      if (m_CurrentLength.finish()) {
        return;
      }
      Point3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
      Point3d[] labelPos =  convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
      // Control points and label positions go to 3D first. They are stored as a type 20
      // annotation, which convertTo2D turns back into a Length2D.
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
      canno.setColor(m_CurrentLength.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      // The annotation number is read after addAnnotation and copied into the 2D object.
      // updateLength later finds the matching view through this number.
      m_VoxelCube.getCImage().addAnnotation(canno);

      // set number
      m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
      
      String moduleKey = m_CurrentLength.getModuleKey();
      m_SliceController.getPanelGrid(moduleKey);
      
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (moduleKey.endsWith("A")) {
        // The name puts the module key in field 2, which the rebuild methods rely on. Planar views
        // get one attribute of id 4 with the axial thickness; passing it through m_DecimalFormat
        // and back trims it to the format's precision. Section views get the full list from
        // createCrossSectionViewAttribs.
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
        attributes.add(createViewAttrib(0, 4, moduleKey, 
          Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      } else {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
      }
      
      // The view is created from the current orientation. Slices X and Y are first zeroed and then
      // overwritten further down, so the crossing-section and section indexes are the values kept.
      // Slice Z holds the current axial index.
      CView3d view = m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      
      // The view is registered as view type 4, and listeners for this key then get event 2.
      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Updates an 2D length
   * @param len Length2D
   */
  @Override
  public void updateLength(Length2D len) {
    // Finds the first saved view whose annotation has this number. If none matches, oldName stays
    // null and viewId stays 0. The method then rebuilds the annotation under the same number,
    // replaces it in the image, and renames the view while replacing its attributes.
    int annoNum = len.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    // The key decides below whether a single thickness attribute or the cross-section list is
    // written.
    String moduleKey = len.getModuleKey();

    Point3d[] pnts = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
    Point3d[] labelPos =  convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
    canno.setColor(len.getColor());
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("A")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      attributes.add(createViewAttrib(viewId, 4, moduleKey, 
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    } else {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(len.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }
  
  /**
   * Updates an 2D angle
   * @param ang Angle2D
   */
  @Override
  public void updateAngle(Angle2D ang) {
    // Same flow as updateLength, for type 21 annotations. The name ends with the angle value and a
    // degree sign.
    int annoNum = ang.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    String moduleKey = ang.getModuleKey();
    
    Point3d[] pnts = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
    Point3d[] labelPos =  convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
    // The same type 21 and number are reused, so updateAnnotation replaces the existing record
    // rather than adding one.
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
    canno.setColor(ang.getColor());
    canno.setAnnotationNumber(annoNum);

    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("A")) {
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
      attributes.add(createViewAttrib(viewId, 4, moduleKey, 
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    } else {
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(ang.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }
  
  /**
   * Stores the current active 2D angle as CAnnotation and adds its annotation view
   */
  @Override
  public void storeAngle() {
    // Same flow as storeLength for the current angle, which is saved as type 21.
    if (m_CurrentAngle == null) {
      return;
    }
    if (!m_CurrentAngle.stored()) {
      if (m_CurrentAngle.finish()) {
        return;
      }
      Point3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
      Point3d[] labelPos =  convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
      canno.setColor(m_CurrentAngle.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);

      // The number assigned by the image is kept both in the 2D object and in the view name, so
      // later updates and rebuilds can match them.
      int annoNum = canno.getAnnotationNumber();
      m_CurrentAngle.setAnnotationNumber(annoNum);
      
      String moduleKey = m_CurrentAngle.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (moduleKey.endsWith("A")) {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
        attributes.add(createViewAttrib(0, 4, moduleKey, 
          Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      } else {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
      }
      
      
      CView3d view = m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      
      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Stores the text annotation as CAnnotation and adds its annotation view
   */
  @Override
  public void storeText() {
    // Text has no finish() check. Only the first control point is stored, as point 1, and Text2D
    // type 5 becomes annotation type 11 while any other type becomes 2.
    if (m_CurrentText == null) {
      return;
    }
    if (!m_CurrentText.stored()) {
      Point3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      Point3d[] labelPos =  convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      CAnnotation canno = null;
      canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
                              m_CurrentText.getType() == 5 ? 11 : 2);
      canno.setColor(m_CurrentText.getColor());
      Point3d pnt = pnts[0];
      // Coordinates are scaled to thousandths and rounded by adding 0.5 before truncation. For
      // example, 12.3456 becomes 12345.6 + 0.5 = 12346.1, stored as 12346.
      canno.setPoint1((int)(pnt.x * 1000 + 0.5), (int)(pnt.y * 1000 + 0.5), (int)(pnt.z * 1000 + 0.5));
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);

      // set number
      m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());

      String moduleKey = m_CurrentText.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name = null;
      if (moduleKey.endsWith("A")) {
        // The text value itself forms the third name field, which the rebuild passes back as the
        // text through setValue.
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes.add(createViewAttrib(0, 4, moduleKey, 
          Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      } else {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
      }
      
      CView3d view = m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      
      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Updates a text annotation
   * @param text Text2D
   */
  @Override
  public void updateText(Text2D text) {
    // Same lookup-and-replace flow as updateLength. It keeps the text type mapping and stores only
    // point 1 plus label positions.
    int annoNum = text.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    String moduleKey = text.getModuleKey();
    m_SliceController.getPanelGrid(moduleKey);
    
    Point3d[] pnts = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
    Point3d[] labelPos =  convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
    // The 5 → 11, otherwise 2 mapping must match storeText, so that convertTo2D restores the same
    // Text2D type.
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                        text.getType() == 5 ? 11 : 2);
    canno.setColor(text.getColor());
    canno.setAnnotationNumber(annoNum);

    Point3d pnt = pnts[0];
    canno.setPoint1((int)(pnt.x * 1000 + 0.5), (int)(pnt.y * 1000 + 0.5), (int)(pnt.z * 1000 + 0.5));
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("A")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes.add(createViewAttrib(viewId, 4, moduleKey, 
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    } else {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(text.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }
  
  /**
   * Stores the current active 2D ROI as CAnnotation and adds its annotation view
   */
  @Override
  public void storeROI() {
    // Stores the current region without a finish() check. Type 7 becomes annotation type 16 and
    // any other type becomes 15.
    if (m_Current2DROI == null) {
      return;
    }
    if (!m_Current2DROI.stored()) {
      String moduleKey = m_Current2DROI.getModuleKey();
      Point3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(), moduleKey, m_Current2DROI.getSlice());
      Point3d[] labelPos =  convertTo3D(m_Current2DROI.getLabelPositions(), moduleKey, m_Current2DROI.getSlice());
      CAnnotation canno = null;
      canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
                                m_Current2DROI.getType() == 7 ? 16 : 15);
      canno.setColor(m_Current2DROI.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);

      // set number
      m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());
      
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      String name;
      name = 
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() + ":" + 
           m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
      // The name carries the value and then mean, std, min and max as separate colon fields. The
      // rebuild methods read fields 3 to 6 back as the statistics, so min and max must print as
      // integers.
      if (moduleKey.endsWith("A")) {
        attributes.add(createViewAttrib(0, 4, moduleKey, 
          Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      } else {
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
      }
      
      CView3d view = m_Orientation.getView(null);
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));

      m_ImageController.addVoxelCubeView(view, 4);
      // Listeners get event 4 for regions, where the other store methods send event 2.
      fireAnnotationChangeEvent(4, moduleKey);
    }
  }

  /**
   * Updates a ROI annotation
   * @param roi
   */
  @Override
  public void updateROI(ROI2D roi) {
    // Same lookup-and-replace flow as updateLength. The name again carries the statistics fields
    // that the rebuild parses.
    int annoNum = roi.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d)e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    
    String moduleKey = roi.getModuleKey();
    
    Point3d[] pnts = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
    Point3d[] labelPos =  convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
                                        roi.getType() == 7 ? 16 : 15);
    canno.setColor(roi.getColor());
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + roi.getValue() + ":" + 
    roi.getMean() + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
    if (moduleKey.endsWith("A")) {
      attributes.add(createViewAttrib(viewId, 4, moduleKey, 
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    } else {
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(roi.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }

  /**
   * Reacts on ActionModeChanges and controls the annotation redraw after view changes
   * @param event ActionModeChangeEvent
   */
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    // Event 31 sets the generation flag. When it switches on while a rebuild is pending, both
    // model sets are rebuilt, every key is notified, and the pending flag is cleared.
    int id = event.getID();
    boolean on = event.on();
    if (id == 31) {
      m_GenerationState = on;
      if (m_GenerationState && m_GenerationNeeded) {
        updatePlanarModels();
        updateSectionModels();
        viewPointChanged();
        m_GenerationNeeded = false;
      }
    } else if (id == 58) {
      m_GenerationState = on;
    } else if (id == 50 || 
      id == 49 || 
        id == 27 || 
        id == 32) { 
      // The listed ids all hand over to conclude().
      conclude();
    }
  }
  
  /**
   * Called after the slice position is changed.
   * Prepares 3D information and draws annotations.
   * 
   * @param event 
   */
  @Override
  public void sliceChangePerformed(SliceChangeEvent event) {
    // Each branch rebuilds only the model set its event concerns. While generation is off, most
    // branches just mark the rebuild as pending.
    int id = event.getID();
    boolean changeOn = event.getChangeState();
    if (id == 33 ||
      id == 35) {
      // Events 33 and 35 act only when the change state is false. Section models are then rebuilt
      // once, rather than on every intermediate step.
      if (!changeOn) {
        if (m_GenerationState) {
          updateSectionModels();
          viewPointChanged();
        } else {
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 17) {
        // Event 17 rebuilds the planar models and notifies each planar key. updatePlanarModels
        // runs once per such key, and nothing is marked pending while generation is off.
        for (int i = 0; i < m_ModuleKeys.size(); i++) {
          String moduleKey = m_ModuleKeys.get(i);
          if (moduleKey.endsWith("A")) {
            if (m_GenerationState) {
              updatePlanarModels();
              viewPointChanged(moduleKey);
            }
          }
        }
    } else if (id == 19 || 
      id == 27) {
      // Events 19 and 27 rebuild both model sets and send event 8 to every key directly, without
      // going through viewPointChanged.
      if (m_GenerationState) {
        updatePlanarModels();
        updateSectionModels();
        for (int i = 0; i < m_ModuleKeys.size(); i++) {
          fireAnnotationChangeEvent(8, m_ModuleKeys.get(i));
        }
      } else {
        m_GenerationNeeded = true;
      }
    } else if (id == 31) {
      // Event 31 here rebuilds only the section models; event 30 below rebuilds only the planar
      // ones.
      if (m_GenerationState) {
        updateSectionModels();
        viewPointChanged();
      } else {
        m_GenerationNeeded = true;
      }
    } else if (id == 30) {
      if (m_GenerationState) {
        updatePlanarModels();
        viewPointChanged();
      } else {
        m_GenerationNeeded = true;
      }
    } else if (id == 20) {
      // Event 20 empties the annotation table. Objects already in the storages stay until the next
      // rebuild clears them.
      m_Annotations = new Hashtable<CView3d, CAnnotation>();
    }
  }
  
  /**
   * Sends an event of the given type for one module key. The listener array holds class/listener
   * pairs; it is walked from the last pair backwards, and only entries registered as
   * AnnotationChangeListener are called.
   */
  @Override
  protected void fireAnnotationChangeEvent(int type, String moduleKey) {
    AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
    Object listeners[] = m_EventListeners.getListenerList();
    for (int i = listeners.length-2; i >= 0; i -= 2) {
      if (listeners[i] == AnnotationChangeListener.class) {
        ((AnnotationChangeListener)listeners[i+1]).annotationChangePerformed(changeEvent);
      }
    }
  }
  
  /**
   * Collects the attributes that describe the section a view was drawn in. getEndPoints must
   * return four values here, because they are indexed without a null check. The section line goes
   * under the PA key (the key itself when it starts with "P", else its crossing key). Section
   * widths are recorded for both keys.
   */
  protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewId, String moduleKey, int slice) {
    SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

    double paEndPnts[] = m_SliceController.getEndPoints(moduleKey);
    // The line is written as "x1:y1:x2:y2" through m_DecimalFormat. updateSectionModels splits it
    // on colons and parses each field with Double.valueOf.
    String tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + m_DecimalFormat.format(paEndPnts[1]) + ":" + 
    m_DecimalFormat.format(paEndPnts[2]) + ":" + m_DecimalFormat.format(paEndPnts[3]);
    String paKey = moduleKey.startsWith("P") ? moduleKey : m_SliceController.getCrossingKey(moduleKey);
    String secKey = moduleKey.startsWith("P") ? m_SliceController.getCrossingKey(moduleKey) : moduleKey;
    attributes.add(createViewAttrib(viewId, 10, paKey, tmjLine));
    attributes.add(createViewAttrib(viewId, 9, secKey, 
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth(secKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 9, paKey, 
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth(paKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 5, moduleKey, 
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionDistance(moduleKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 4, moduleKey, 
      Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionThickness(moduleKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
    attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
    // The slice is stored relative to the middle section: with 11 sections, slice 3 is saved as 3
    // - 5 = -2. updateSectionModels adds the half count back.
    attributes.add(createViewAttrib(viewId, 8, moduleKey, slice - m_SliceController.getSectionCnt(moduleKey)/2));
    attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getPanelCnt()));
    attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));
    // The lock mode is stored as 1 or 0.
    attributes.add(createViewAttrib(viewId, 26, moduleKey, m_SliceController.getLockMode() ? 1 : 0));
    return attributes;
  }
}
