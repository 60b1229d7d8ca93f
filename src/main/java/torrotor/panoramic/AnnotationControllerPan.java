/*
 * Keeps the 2D drawings shown in slice modules in step with the 3D annotations of a voxel cube, in
 * both directions. Each saved annotation/view pair is checked against the current orientation
 * axes, centre, panoramic id and slice. convertTo2D then projects the pair's 3D points onto the
 * module chosen by the last letter of its key (P, C, A or S) and files the drawing in the shared
 * length, angle, text and ROI storages. Going the other way, the store and update methods pass a
 * drawing's control points through convertTo3D, write a CAnnotation to the cube image and register
 * or rename a view. The rebuild methods later split that view's colon-separated name to recover
 * the module key and value. Slice and action-mode events start the rebuilds, or, while generation
 * is off, only mark that one is needed.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2d;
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
 * Extends the base annotation controller with the panoramic and cross-section geometry of
 * SliceControllerPan, and listens for slice and action-mode events so the storages can be rebuilt
 * when slices or modes change.
 */
public class AnnotationControllerPan extends AnnotationController implements SliceChangeListener,
    ActionModeChangeListener {
  /**
   * Same object the constructor hands to the superclass, kept under its panoramic type so spline
   * points, sections and panoramic ids can be read; setAnnotations and some event paths check it
   * for null, but the panoramic and section rebuilds dereference it directly.
   */
  private SliceControllerPan m_SliceController;
  /**
   * When true, slice and mode events rebuild the storages at once; when false they only set
   * m_GenerationNeeded. Starts true, so rebuilding is immediate until an action-mode event turns
   * it off.
   */
  private boolean m_GenerationState = true;
  /**
   * Set when a rebuild was skipped because generation was off; cleared only in
   * actionModeChangePerformed, after event 31 turns generation on and the deferred rebuild has
   * run.
   */
  private boolean m_GenerationNeeded = false;
  /**
   * Written by action-mode event 57 and read only when building cross-section view attributes,
   * where it is saved as 1 or 0 under attribute 25.
   */
  private boolean m_FullArcMode = false; // 360 degree, only for panoramic model

  /**
   * Passes everything to the base controller and also keeps the slice controller typed as
   * SliceControllerPan for the panoramic-specific calls in this class.
   */
  public AnnotationControllerPan(ImageController imageController, VoxelCube voxelCube, CubeOrientation orient,
      SliceControllerPan sliceController, String uiKey) {
    super(imageController, voxelCube, orient, sliceController, uiKey);
    m_SliceController = sliceController;
  }

  /**
   * Turns stored integer vertices into Point3d by dividing each coordinate by 1000, so a vertex of
   * (12500, -300, 4000) becomes (12.5, -0.3, 4.0); order and count are kept, and an empty list
   * gives an empty vector. No rotation is undone here; convertPanoramicPoint does that per point.
   */
  private Vector<Point3d> convertVertices(LinkedList<AnnotationVertex> verts) {
    Vector<Point3d> vertices = new Vector<Point3d>();

    for (AnnotationVertex vert : verts) {
      Point3d pnt = new Point3d();
      pnt.set(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
      vertices.add(pnt);
    }
    return vertices;
  }

  /**
   * Maps a 3D point onto the panoramic image: the spline sample nearest to the unrotated point in
   * the x/y plane gives the column, and the point's z gives the row. Returns null when no sample
   * lies closer than 0.1, which callers treat as the annotation no longer matching the current
   * panoramic curve.
   */
  private Point2d convertPanoramicPoint(Point3d pnt, ArrayList<Point2d> panPoints) {
    if (m_Orientation.rotationSet()) {
      // convertTo3D rotates spline positions back with rotatePnt, so unrotating here is the
      // matching inverse step that brings the stored point into the same frame as the spline
      // samples.
      pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
    }
    double rx = pnt.x;
    double ry = pnt.y;
    Point2d splinePnt;
    double sx;
    double sy;
    double dist;

    // annotation is curved, so find nearest x
    int currX = -1;
    // Starting the minimum at 0.1 doubles as the match tolerance: a sample exactly 0.1 or farther
    // away is never chosen. Example: samples at (0,0), (0.05,0) and (0.1,0) with point (0.06,0,3)
    // give distances 0.06, 0.01 and 0.04, so index 1 wins and the result is (1, 3).
    double mindist = 0.1;
    for (int i = 0; i < panPoints.size(); i++) {
      splinePnt = panPoints.get(i);
      sx = splinePnt.x;
      sy = splinePnt.y;
      dist = distance(sx, sy, rx, ry);
      // An exact hit cannot be beaten, so the search stops there; for equal nonzero distances the
      // strict comparison keeps the lower index.
      if (dist == 0) {
        currX = i;
        break;
      }
      if (dist < mindist) {
        mindist = dist;
        currX = i;
      }
    }
    Point2d returnPnt = null;
    if (currX != -1) {
      // The spline index becomes the 2D x and the unrotated z is used unchanged as the 2D y,
      // matching how convertTo3D reads pp.x as an index and pp.y as z.
      returnPnt = new Point2d(currX, pnt.z);
    }

    return returnPnt;
  }

  /**
   * Euclidean distance in the x/y plane only; convertPanoramicPoint keeps z apart as the row, so
   * it must not affect which column is chosen.
   */
  private double distance(double sx, double sy, double rx, double ry) {
    double diff_X = sx - rx;
    double diff_Y = sy - ry;
    return Math.sqrt(diff_X * diff_X + diff_Y * diff_Y);
  }

  // convert annotation to 2d, returns true if deprecated (anno can not be converted to
  // 2d)
  // case if: panoramic annotation does not match position/curvature of panoramic slice
  @Override
  protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno, String value) {
    // Builds one 2D drawing from a stored annotation and appends it to the length, angle, text or
    // ROI storage of moduleKey; the key's last letter picks the projection and the annotation type
    // picks the drawing class. Returns true only in the panoramic length and angle cases when some
    // vertex falls off the spline, and those drawings are not stored; every other path returns
    // false, including paths that drop the drawing. The storage vector for moduleKey must already
    // exist, as get(moduleKey).add is called without a check.
    boolean depricatedData = false;
    int type = anno.getAnnotation().getAnnotationType();
    int number = anno.getAnnotationNumber();
    LinkedList<AnnotationVertex> verts = anno.getVertices();
    Point3d pnt = null;
    int width = 0;
    int height = 0;

    // Side keys take width and height from the X direction and axial keys from the Z direction;
    // panoramic and section keys overwrite or ignore these values, and a key with another suffix
    // leaves both at 0.
    if (moduleKey.endsWith("S")) {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
    } else if (moduleKey.endsWith("A")) {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
    }
    // Panoramic keys: (int)(slice + 0.5) rounds a non-negative slice to the nearest spline, e.g.
    // 3.5 becomes 4 and 3.4 becomes 3, and that spline's samples define the image columns.
    if (moduleKey.endsWith("P")) {
      // create 2d annotations from 3d

      ArrayList<Point2d> panPoints = m_SliceController.getSplinePoints((int) (slice + 0.5));
      // With an empty spline nothing is drawn and the method falls through to return false.
      // Otherwise the image is as wide as the spline has samples, e.g. 400 samples give columns 0
      // to 399, and as high as the cube's Z height direction.
      if (panPoints.size() > 0) {
        height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
        width = panPoints.size();

        // Type 20 becomes a Length2D. Each vertex is projected with convertPanoramicPoint; the
        // label point with the same index, if present, is projected too and attached to that
        // vertex, and a label that misses the spline is dropped without marking the data
        // deprecated.
        if (type == 20) {
          Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
          len.setDataDimensions(width, height, -1);
          len.setSlice(slice);
          len.setAnnotationNumber(number);
          len.setEditColor(m_EditColor);
          Vector<Point3d> labelPnts = convertLabels(anno);
          Vector<Point3d> vertices = convertVertices(verts);
          Label2D label = null;
          // A vertex that misses the spline sets the flag but the loop goes on, so later vertices
          // are still added; the partly built length is then discarded below instead of being
          // stored.
          for (int i = 0; i < vertices.size(); i++) {
            Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
            if (vert == null) {
              // annotation does not match current slice - deprecated data
              depricatedData = true;
            } else {
              // When labelPnts has fewer entries than vertices, label keeps its value from the
              // previous vertex, so such a vertex is added with the last label object again.
              if (labelPnts != null && labelPnts.size() > i) {
                Point2d labelPos =
                    convertPanoramicPoint(labelPnts.get(i), panPoints);
                if (labelPos != null) {
                  label = new Label2D(Label2D.LENGTH, i, moduleKey);
                  label.set(labelPos.x, labelPos.y);
                } else {
                  label = null;
                }
              }
              len.addPoint(vert.x, vert.y, label);
            }
          }
          // Only a length whose every vertex matched gets its label positions updated, is finished
          // and stored, so this path never puts a partial length into the storage.
          if (!depricatedData) {
            len.updateLabelPositions();
            len.finish();
            m_LengthStorage.get(moduleKey).add(len);
          }
        } else if (type == 21) {
          Vector<Point3d> labelPnts = convertLabels(anno);
          Label2D label = null;
          if (labelPnts == null || labelPnts.size() == 0) {
          } else {
            Point3d lpnt = labelPnts.get(0);
            Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);

            if (labelPos == null) {
              label = null;
            } else {
              label = new Label2D(Label2D.ANGLE, 1, moduleKey);
              label.set(labelPos.x, labelPos.y);
            }
          }
          Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
          ang.setDataDimensions(width, height, -1);
          ang.setSlice(slice);
          ang.setAnnotationNumber(number);
          ang.setEditColor(m_EditColor);
          Vector<Point3d> vertices = convertVertices(verts);
          for (int i = 0; i < vertices.size(); i++) {
            Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
            if (vert == null) {
              // annotation does not match current slice - deprecated data
              depricatedData = true;
            } else {
              ang.addPoint(vert.x, vert.y, label);
            }
          }
          if (!depricatedData) {
            ang.updateLabelPositions();
            m_AngleStorage.get(moduleKey).add(ang);
          }
        } else if (type == 16 || type == 15) {
          Vector<Point3d> labelPnts = convertLabels(anno);
          Label2D label = null;
          if (labelPnts != null && labelPnts.size() != 0) {
            Point3d lpnt = labelPnts.get(0);
            Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);
            if (labelPos != null) {
              label = new Label2D(Label2D.TEXT, 0, moduleKey);
              label.set(labelPos.x, labelPos.y);
            }
          }

          ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
              type == 16 ? 7 : 8);
          roi.setDataDimensions(width, height, -1);
          roi.setSlice(slice);
          roi.setAnnotationNumber(number);
          roi.setEditColor(m_EditColor);
          Vector<Point3d> vertices = convertVertices(verts);

          boolean allPntsFound = true;
          // Only even-indexed vertices are projected (0, 2, 4, ...), so six vertices contribute
          // three points, and the first carries the label. The first vertex that misses the spline
          // ends the loop and the ROI is not stored.
          for (int i = 0; i < verts.size(); i += 2) {
            Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
            if (vert == null) {
              allPntsFound = false;
              break;
            }
            roi.addPoint(vert.x, vert.y, (i == 0 ? label : null));
          }
          if (allPntsFound) {
            roi.updateLabelPositions();

            // value holds the statistics taken from the view name as four fields separated by a
            // space or tab; the first two are parsed as doubles and the last two as integers and
            // handed to setStatistics in that order. Fewer than four fields raise
            // ArrayIndexOutOfBoundsException, and a non-numeric field raises
            // NumberFormatException.
            String[] sp = value.split("[\t ]");
            roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
            m_2DROIStorage.get(moduleKey).add(roi);
          }
          // Returns here; the flag is still false because only the length and angle branches ever
          // set it.
          return depricatedData;
        } else if (type == 2 || type == 11) {
          Vector<Point3d> labelPnts = convertLabels(anno);
          Label2D label = null;
          if (labelPnts == null || labelPnts.size() == 0) {

          } else {
            Point3d lpnt = labelPnts.get(0);

            Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);

            // A label object is made whenever a label point exists; its position is only set when
            // that point lies on the spline, otherwise it keeps whatever Label2D starts with.
            label = new Label2D(Label2D.TEXT, 1, moduleKey);
            if (labelPos != null) {
              label.set(labelPos.x, labelPos.y);
            }

          }

          Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
              (type == 11) ? 5 : 6);
          text.setDataDimensions(width, height, -1);
          text.setSlice(slice);
          text.setAnnotationNumber(number);
          text.setEditColor(m_EditColor);
          text.setValue(value);
          // Point 1 is scaled by 1/1000 like the vertices, matching storeText, which multiplies by
          // 1000 and rounds when saving it.
          pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0, anno.getZ1(1.0) / 1000.0);
          Point2d vert = convertPanoramicPoint(pnt, panPoints);
          // A text whose anchor misses the spline is dropped without setting the flag, so
          // updatePanoramicModels does not remove its view.
          if (vert != null) {
            text.addPoint(vert.x, vert.y, label);
            text.updateLabelPositions();
            m_TextStorage.get(moduleKey).add(text);
          }
        }
      }

    } else if (moduleKey.endsWith("C")) {
      // Cross-section keys: getSection returns three points, a corner and two points whose offsets
      // from it give the width and height directions, for the section picked by the rounded slice.
      // The image height is the cube's Z height, and the width in pixels is the section width
      // divided by the pixel size.
      Vec3 section[] = m_SliceController.getSection((int) (slice + 0.5)); // uses
      // slice
      // start
      // coords
      // in
      // voxels,
      // rounds
      // to
      // nearest
      // int
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z)); // voxel
      // height
      // (should
      // be
      // eq.
      // to
      // section
      // height)
      double dWidth = m_SliceController.getSectionWidth() / m_SliceController.getPixelSize();
      // dWidth stays fractional for the corner shift, while iWidth is rounded for clamping: a
      // section width of 20 at pixel size 0.25 gives 80.0, and columns are capped at 79.
      int iWidth = (int) (dWidth + 0.5);

      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];

      // make unitW a unit vector
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0 / unitW.len());

      // make unitH a unit vector
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0 / unitH.len());

      // move left side of cross section backwards from panoramic slice by half the
      // section width
      // (makes middle of section correspond to x=0m)
      corner = corner.add(unitW.scale(-0.5 * dWidth));

      // Type 20 on a cross-section: each vertex and its same-index label are unrotated and placed
      // by their distance from the shifted corner; unlike the panoramic path no vertex can be
      // rejected, so the length is always stored.
      if (type == 20) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        len.setDataDimensions((int) (dWidth + 0.5), height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }

          if (labelPnts != null && labelPnts.size() > i) {
            Point3d lpnt = labelPnts.get(i);
            if (m_Orientation.rotationSet()) {
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            }
            label = new Label2D(Label2D.LENGTH, i, moduleKey);

            Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0); // cross section height is
            // not used - assume it is 0 for calculations
            vecPnt = vecPnt.sub(corner);
            // if point is on negative side of zero (almost perpendicular to unitW), make negative
            int x;
            // The column is the x/y distance from the shifted corner, rounded by adding or
            // subtracting 0.5 before truncation: 10.3 along unitW gives (int)10.8 = 10, and a
            // point 3.6 away with an angle to unitW above 1.0 gives (int)(-4.1) = -4. The point's
            // z plays no part here and becomes the row instead.
            if (unitW.angle(vecPnt) > 1.0) {
              x = (int) (-1.0 * vecPnt.len() - 0.5);
            } else {
              x = (int) (vecPnt.len() + 0.5);
            }
            // Only the upper end is clamped, to the last column iWidth - 1; negative columns pass
            // through unchanged.
            if (x >= iWidth - 1) {
              x = iWidth - 1;
            }
            // Labels follow the same column rule as vertices and take the unrotated z directly as
            // their row.
            label.set(x, lpnt.z);
          }
          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0);
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          // The vertex's z is passed unchanged as the 2D y, and convertTo3D reads it back as z, so
          // rows stay in cube z units.
          len.addPoint(x, pnt.z, label);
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
        if (labelPnts == null || labelPnts.size() == 0) {
        } else {
          Point3d lpnt = labelPnts.get(0);
          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0); // cross section height is not used -
          // assume it is 0 for calculations
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          label.set(x, lpnt.z);
        }
        Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions((int) (dWidth + 0.5), height, -1);
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }
          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0); // cross section height is not used -
          // assume it is 0 for calculations
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          ang.addPoint(x, pnt.z, label);
        }
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(m_EditColor);
        m_AngleStorage.get(moduleKey).add(ang);
      } else if (type == 2 || type == 11) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts == null || labelPnts.size() == 0) {

        } else {
          Point3d lpnt = labelPnts.get(0);

          if (m_Orientation.rotationSet()) {
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          }

          label = new Label2D(Label2D.TEXT, 1, moduleKey);

          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0); // cross section height is not used - assume
          // it is 0 for calculations
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          label.set(x, lpnt.z);
        }

        Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
            (type == 11) ? 5 : 6);
        text.setDataDimensions((int) (dWidth + 0.5), height, -1);

        pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0, anno.getZ1(1.0) / 1000.0);

        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        }

        Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0); // cross section height is not used - assume
        // it is 0 for calculations
        vecPnt = vecPnt.sub(corner);
        // if point is on negative side of zero (almost perpendicular to unitW), make negative
        int x;
        if (unitW.angle(vecPnt) > 1.0) {
          x = (int) (-1.0 * vecPnt.len() - 0.5);
        } else {
          x = (int) (vecPnt.len() + 0.5);
        }
        if (x >= iWidth - 1) {
          x = iWidth - 1;
        }
        text.addPoint(x, pnt.z, label);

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
          Vec3 vecPnt = new Vec3(lpnt.x, lpnt.y, 0); // cross section height is not used - assume
          // it is 0 for calculations
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          label.set(x, lpnt.z);

        }

        ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
            type == 16 ? 7 : 8);
        roi.setDataDimensions((int) (dWidth + 0.5), height, -1);

        for (int i = 0; i < verts.size(); i += 2) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }

          Vec3 vecPnt = new Vec3(pnt.x, pnt.y, 0); // cross section height is not used - assume
          // it is 0 for calculations
          vecPnt = vecPnt.sub(corner);
          // if point is on negative side of zero (almost perpendicular to unitW), make negative
          int x;
          if (unitW.angle(vecPnt) > 1.0) {
            x = (int) (-1.0 * vecPnt.len() - 0.5);
          } else {
            x = (int) (vecPnt.len() + 0.5);
          }
          if (x >= iWidth - 1) {
            x = iWidth - 1;
          }
          roi.addPoint(x, pnt.z, (i == 0 ? label : null));
        }
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);

        String[] sp = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    } else if (moduleKey.endsWith("A") || moduleKey.endsWith("S")) {
      if (type == 20) {
        Vector<Point3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        len.setDataDimensions(width, height, -1);
        Label2D label = null;
        for (int i = 0; i < verts.size(); i++) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }

          if (labelPnts != null && labelPnts.size() > i) {
            Point3d lpnt = labelPnts.get(i);
            if (m_Orientation.rotationSet()) {
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            }
            label = new Label2D(Label2D.LENGTH, i, moduleKey);

            // Label coordinates use the same axis pair as the vertices, so labels and vertices
            // share one 2D frame.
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
        if (labelPnts == null || labelPnts.size() == 0) {
        } else {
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
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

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
        Vector<Point3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        if (labelPnts == null || labelPnts.size() == 0) {

        } else {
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
            (type == 11) ? 5 : 6);
        text.setDataDimensions(width, height, -1);
        pnt = new Point3d(anno.getX1(1.0) / 1000.0, anno.getY1(1.0) / 1000.0, anno.getZ1(1.0) / 1000.0);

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

        for (int i = 0; i < verts.size(); i += 2) {
          AnnotationVertex vert = verts.get(i);
          pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);

          if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          }

          if (moduleKey.endsWith("S")) {
            roi.addPoint(pnt.y, pnt.z, (i == 0 ? label : null));
          } else if (moduleKey.endsWith("A")) {
            roi.addPoint(pnt.x, pnt.y, (i == 0 ? label : null));
          }
        }
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);
        String[] sp = value.split("[\t ]");

        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    }
    // Reached by every path except the panoramic ROI return; true only when a panoramic length or
    // angle had an unmatched vertex.
    return depricatedData;
  }

  // converts 2d control points back to 3d: panoramic and section slices select the
  // spline/section, axial uses the slice as z, side uses it as x
  @Override
  protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey, double slice) {
    // One output point per control point; for a key with no known suffix, or a panoramic slice
    // whose spline is empty, the array is returned full of nulls.
    Point3d[] points = new Point3d[ctrlPnts.size()];
    if (moduleKey.endsWith("P")) {
      ArrayList<Point2d> panPoints = m_SliceController.getSplinePoints((int) (slice + 0.5));
      if (panPoints.size() > 0) {
        for (int i = 0; i < ctrlPnts.size(); i++) {
          Point3d pp = ctrlPnts.get(i);
          // The 2D x is rounded to a spline index and clamped into range: 4.6 becomes 5, -0.7
          // becomes (int)(-0.2) = 0, and 520 on a 400-sample spline becomes 399. The sample's x/y
          // plus the 2D y as z form the point before rotation.
          int pos = (int) (pp.x + 0.5);
          if (pos < 0)
            pos = 0;
          if (pos > panPoints.size() - 1)
            pos = panPoints.size() - 1;
          Point2d splinePnt = panPoints.get(pos);
          Point3d pnt = new Point3d();
          pnt.set(splinePnt.x, splinePnt.y, pp.y);
          if (m_Orientation.rotationSet()) {
            // Rotating undoes the unrotatePnt applied in convertTo2D, returning the point to the
            // stored, rotated frame.
            pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
          }
          points[i] = pnt;
        }
      }
    } else if (moduleKey.endsWith("C")) {
      Vec3 section[] = m_SliceController.getSection((int) (slice + 0.5)); // uses
      // slice
      // start
      // coords
      // in
      // voxels,
      // rounds
      // to
      // nearest
      // int
      m_SliceController.getDataRangeMin();
      // Width, unit vector and corner shift are computed as in convertTo2D, so a column x found
      // there maps back to corner + x * unitW here.
      double width = m_SliceController.getSectionWidth() / m_SliceController.getPixelSize();

      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];

      // make unitW a unit vector
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1.0 / unitW.len());

      // make unitH a unit vector
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1.0 / unitH.len());

      // move left side of cross section backwards from panoramic slice by half the
      // section width
      // (makes middle of section correspond to x=0m)
      corner = corner.add(unitW.scale(-0.5 * width));

      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pp = ctrlPnts.get(i);
        // Example: with dWidth 80, pp.x = 40 lands back on the section's original corner and pp.x
        // = 0 on the shifted corner; pp.y becomes z unchanged.
        Vec3 vecPnt = corner.add(unitW.scale(pp.x));
        Point3d pnt = new Point3d(vecPnt.x, vecPnt.y, pp.y);

        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
        }

        points[i] = pnt;
      }
    } else if (moduleKey.endsWith("A")) {
      // must use slice position
      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pp = ctrlPnts.get(i);
        // Axial: the 2D point supplies x and y, and the slice position itself becomes z.
        Point3d pnt = new Point3d(pp.x, pp.y, slice);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
        }
        points[i] = pnt;
      }
    } else if (moduleKey.endsWith("S")) {
      // must use slice position
      for (int i = 0; i < ctrlPnts.size(); i++) {
        Point3d pp = ctrlPnts.get(i);
        // Side: the slice becomes x and the 2D point supplies y and z, the reverse of the (y, z)
        // projection in convertTo2D.
        Point3d pnt = new Point3d(slice, pp.x, pp.y);
        if (m_Orientation.rotationSet()) {
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
        }
        points[i] = pnt;
      }
    }
    return points;
  }

  /**
   * Refreshes each module by calling the per-module overload for every key in order; since that
   * overload rebuilds the planar models each time, they are rebuilt once per key.
   */
  @Override
  public void viewPointChanged() {
    for (int i = 0; i < m_ModuleKeys.size(); i++) {
      viewPointChanged(m_ModuleKeys.get(i));
    }
  }

  @Override
  public void viewPointChanged(String moduleKey) {
    // Planar models are rebuilt for any key; only panoramic keys also rebuild the panoramic and
    // cross-section models, and listeners get event type 8 either way.
    updatePlanarModels();

    if (moduleKey.endsWith("P")) {
      updatePanoramicModels();
      updateSectionModels();
    }

    fireAnnotationChangeEvent(8, moduleKey);
  }

  // set the cview3D : annotation pairs, change the annotation positions after rotation
  @Override
  public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
    // Replaces the whole annotation map, rebuilds the planar models and, when a slice controller
    // is present, the panoramic and section ones, then sends event type 5 once per module key.
    m_Annotations = annotations;

    updatePlanarModels();
    if (m_SliceController != null) { // allow for this to be null
      updatePanoramicModels();
      updateSectionModels();
    }
    for (int i = 0; i < m_ModuleKeys.size(); i++) {
      fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
    }
  }

  // regenerate the annotations for all planar models
  @Override
  protected void updatePlanarModels() {
    // Rebuilds the axial and side storages: each storage entry whose key ends in neither P nor C
    // gets a fresh vector, then every annotation whose saved view still fits the current
    // orientation is converted again. Putting a new value under an existing key leaves the key set
    // unchanged while it is enumerated.
    Enumeration e = m_AngleStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String) e.nextElement();
      if ((!moduleKey.endsWith("P") && (!moduleKey.endsWith("C")))) {
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      }
    }
    Enumeration e1 = m_LengthStorage.keys();
    while (e1.hasMoreElements()) {
      String moduleKey = (String) e1.nextElement();
      if ((!moduleKey.endsWith("P") && (!moduleKey.endsWith("C")))) {
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      }
    }
    Enumeration e2 = m_TextStorage.keys();
    while (e2.hasMoreElements()) {
      String moduleKey = (String) e2.nextElement();
      if ((!moduleKey.endsWith("P") && (!moduleKey.endsWith("C")))) {
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
      }
    }
    Enumeration e3 = m_2DROIStorage.keys();
    while (e3.hasMoreElements()) {
      String moduleKey = (String) e3.nextElement();
      if ((!moduleKey.endsWith("P") && (!moduleKey.endsWith("C")))) {
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }

    CAnnotation annotation;
    // Current base axes and centre of the cube orientation; each saved view's axes are compared
    // against these through cross products.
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
    Enumeration e4 = m_Annotations.keys();
    while (e4.hasMoreElements()) {
      CView3d cview = (CView3d) e4.nextElement();
      // Views without any view attributes are skipped here, as in the other two rebuilds.
      if (cview.getViewAttributes().size() > 0) {
        View3d view = cview.getView3d();
        Vector3d vc = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
        // View names are colon-separated as written by the store methods: field 1 is the module
        // key, field 2 the displayed value, and for ROIs fields 3 to 6 the mean, standard
        // deviation, minimum and maximum.
        String[] sp = (view.getViewName()).split(":");
        String moduleKey = sp[1];
        if (moduleKey.endsWith("A")) {
          annotation = m_Annotations.get(cview);
          az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
          boolean carryOn = false;
          // ROIs are redrawn only if all three saved axes pass the parallel test; other types on
          // an axial view need only the Z axis to pass and the saved centre to pass sameLevel with
          // the Z axis.
          if ((annotation.getType() == 15) || (annotation.getType() == 16)) {
            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
            ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
            // The cross product of two axes is the zero vector when they are parallel; each
            // product is then checked by parallel.
            cpx.cross(ax, x);
            cpy.cross(ay, y);
            cpz.cross(az, z);
            if (parallel(cpx) && parallel(cpy) && parallel(cpz)) {
              value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
              carryOn = true;
            }
          } else {
            cpz.cross(az, z);
            if (parallel(cpz) && sameLevel(z, vc, c)) {
              value = sp[2];
              carryOn = true;
            }
          }
          if (carryOn) {
            // The drawing is built on the slice saved in the view attributes, not on the slice
            // currently displayed.
            ViewAttrib attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
            int slice = attrib.getIntValue();
            convertTo2D(moduleKey, slice, annotation, value);
          }

        } else if (moduleKey.endsWith("S")) {
          // Side views mirror the axial case, using the X axis instead of Z for the non-ROI test.
          annotation = m_Annotations.get(cview);
          ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
          boolean carryOn = false;
          if ((annotation.getType() == 15) || (annotation.getType() == 16)) {
            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
            cpx.cross(ax, x);
            cpy.cross(ay, y);
            cpz.cross(az, z);
            if (parallel(cpx) && parallel(cpy) && parallel(cpz)) {
              value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
              carryOn = true;
            }
          } else {
            cpx.cross(ax, x);
            if (parallel(cpx) && sameLevel(x, vc, c)) {
              value = sp[2];
              carryOn = true;
            }
          }
          if (carryOn) {
            ViewAttrib attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
            int slice = attrib.getIntValue();
            convertTo2D(moduleKey, slice, annotation, value);
          }
        }
      }
    }
  }

  // regenerate annotations for all panoramic models
  private void updatePanoramicModels() {
    // Rebuilds the panoramic storages: keys ending in P get fresh vectors, then each annotation
    // saved on the current panoramic, with all three axes and the centre passing the parallel
    // test, is converted on its saved slice. An annotation that convertTo2D reports as deprecated
    // has its view removed through the image controller.
    boolean depricatedData = false;
    // first reset the annotation vectors
    Enumeration e = m_AngleStorage.keys();
    while (e.hasMoreElements()) {
      String moduleKey = (String) e.nextElement();
      if ((moduleKey.endsWith("P"))) {
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      }
    }
    Enumeration e1 = m_LengthStorage.keys();
    while (e1.hasMoreElements()) {
      String moduleKey = (String) e1.nextElement();
      if ((moduleKey.endsWith("P"))) {
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      }
    }
    Enumeration e2 = m_TextStorage.keys();
    while (e2.hasMoreElements()) {
      String moduleKey = (String) e2.nextElement();
      if ((moduleKey.endsWith("P"))) {
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
      }
    }
    Enumeration e3 = m_2DROIStorage.keys();
    while (e3.hasMoreElements()) {
      String moduleKey = (String) e3.nextElement();
      if ((moduleKey.endsWith("P"))) {
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }

    // loop through all annotations and re-add to all pan views:
    String currentPanId = m_SliceController.getCurrentPanoramicId();
    // currentPanId, read just above, must be non-null, since equals is called on it for every
    // panoramic annotation with an id attribute.
    String id;
    CAnnotation annotation;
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

    String module = null;
    String value = null;
    Enumeration e4 = m_Annotations.keys();
    while (e4.hasMoreElements()) {
      CView3d cview = (CView3d) e4.nextElement();
      if (cview.getViewAttributes().size() > 0) {
        View3d view = cview.getView3d();
        String[] sp = (view.getViewName()).split(":");
        String moduleKey = sp[1];
        if (moduleKey.endsWith("P")) {
          ViewAttrib attrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);
          if (attrib != null) {
            id = attrib.getStringValue();
            // Annotations made on a different panoramic curve are skipped instead of being
            // projected onto the current one.
            if (currentPanId.equals(id)) {
              annotation = m_Annotations.get(cview);
              ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
              ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
              az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
              ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
              cpx.cross(ax, x);
              cpy.cross(ay, y);
              cpz.cross(az, z);
              // The saved centre is compared with the current centre through a cross product, the
              // same test used for the axes.
              cpc.cross(ac, c);

              if ((annotation != null) && (parallel(cpx))
              && (parallel(cpy))
              && (parallel(cpz))
              && (parallel(cpc))) {

                attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
                int slice = attrib.getIntValue();
                // ROIs take the four statistics fields from the view name and other types take
                // field 2, the same split as in updatePlanarModels.
                if ((annotation.getType() == 15) || (annotation.getType() == 16)) {
                  value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                } else {
                  value = sp[2];
                }
                // A true result means some vertex no longer lies on the current spline; the view
                // with that full name is then removed from the voxel cube through the image
                // controller.
                if (convertTo2D(moduleKey, slice, annotation, value)) {
                  // annotation does not match the current panoramic slice anymore
                  depricatedData = true;
                  module = moduleKey;
                  m_ImageController.removeVoxelCubeView(m_VoxelCube, view.getViewName());
                }

              }
            }
          }
        }
      }
    }
  }

  // regenerate annotations for all cross-section models
  private void updateSectionModels() {
    // first reset the annotation vectors
    Enumeration e = m_AngleStorage.keys();
    // Rebuilds the cross-section storages: keys ending in C get fresh vectors, and an annotation
    // is redrawn only if it was made on the current panoramic curve and panoramic slice, its
    // section index is below the module's data range, its section lies on the current spacing, and
    // its axes and centre pass the parallel test.
    while (e.hasMoreElements()) {
      String moduleKey = (String) e.nextElement();
      if ((moduleKey.endsWith("C"))) {
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
      }
    }
    Enumeration e1 = m_LengthStorage.keys();
    while (e1.hasMoreElements()) {
      String moduleKey = (String) e1.nextElement();
      if ((moduleKey.endsWith("C"))) {
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
      }
    }
    Enumeration e2 = m_TextStorage.keys();
    while (e2.hasMoreElements()) {
      String moduleKey = (String) e2.nextElement();
      if ((moduleKey.endsWith("C"))) {
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
      }
    }
    Enumeration e3 = m_2DROIStorage.keys();
    while (e3.hasMoreElements()) {
      String moduleKey = (String) e3.nextElement();
      if ((moduleKey.endsWith("C"))) {
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
      }
    }

    // loop through all annotations and re-add to all relevant cross-section views:
    String currentPanId = m_SliceController.getCurrentPanoramicId();
    double pixelSize = m_SliceController.getPixelSize();
    int currentPanSlice = m_SliceController.getCurrentPanoramic();
    CAnnotation annotation;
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

    Enumeration e4 = m_Annotations.keys();
    while (e4.hasMoreElements()) {
      CView3d cview = (CView3d) e4.nextElement();
      if (cview.getViewAttributes().size() > 0) {
        View3d view = cview.getView3d();
        String[] sp = (view.getViewName()).split(":");
        String moduleKey = sp[1];

        if (moduleKey.endsWith("C")) {
          ViewAttrib attrib = cview.getViewAttribute(CView3d.PANORAMIC_ID);

          // The y slice saved with the view when it was stored must equal the current panoramic
          // index for the annotation to be shown.
          int panSlice = view.getSliceY();

          if (attrib != null && currentPanId.equals(attrib.getStringValue()) && (panSlice == currentPanSlice)) {
            // Math.rint rounds the spacing to the nearest whole number of pixels, with exact halves
            // going to even. For example, 1.0 / 0.25 = 4 stays 4 and 1.25 / 0.25 = 5 stays 5. A
            // spacing below half a pixel counts as 1, so the modulo below never divides by 0.
            int currentDist = Math.max(1, (int) Math.rint(m_SliceController.getSectionDistance() / pixelSize));
            // Attribute 23 is the unrounded section slice written by
            // createCrossSectionViewAttribs; views without it fall back to the integer SLICE
            // attribute, which must then exist.
            attrib = cview.getViewAttribute(23, moduleKey);
            double slice;

            if (attrib != null) {
              // annotation stores its cross-section slice
              slice = attrib.getDoubleValue();
            } else {
              attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
              slice = attrib.getIntValue();
            }
            // Math.rint rounds halves to even, so a saved slice of 2.5 becomes 2 and 3.5 becomes
            // 4.
            int islice = (int) Math.rint(slice);
            // Sections at or beyond the module's data range, truncated to an int, are not drawn.
            int maxSec = (int) m_SliceController.getDataRange(moduleKey);
            if (islice < maxSec) {
              attrib = cview.getViewAttribute(CView3d.DISTANCE, moduleKey);
              // The spacing saved with the annotation is turned into whole pixels with the same
              // rounding and floor of 1 as the current spacing; the DISTANCE attribute must be
              // present.
              int annoSecDist = Math.max(1, (int) Math.rint(attrib.getDoubleValue() / pixelSize));
              // islice * annoSecDist is the annotation's offset in pixels, and it is shown when
              // that offset is a multiple of the current spacing. Example: slice 3 at spacing 2
              // gives 6, so a current spacing of 3 shows it (6 % 3 = 0) and a spacing of 4 hides
              // it (6 % 4 = 2).
              int remainder = (islice * annoSecDist) % currentDist;

              // only show the annotation if its slice lies on the current section spacing
              if (remainder == 0) {

                annotation = m_Annotations.get(cview);
                ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
                az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
                cpx.cross(ax, x);
                cpy.cross(ay, y);
                cpz.cross(az, z);
                cpc.cross(ac, c);

                if (annotation != null && parallel(cpx) && parallel(cpy) && parallel(cpz) && parallel(cpc)) {
                  String value;
                  if ((annotation.getType() == 15) || (annotation.getType() == 16)) {
                    value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                  } else {
                    value = sp[2];
                  }
                  // The saved double slice is passed on unchanged and is also recorded on the
                  // drawing through setSlice.
                  convertTo2D(moduleKey, slice, annotation, value);
                }

              }
            }
          }
        }
      }
    }
  }

  // ---------------------------- storing & updating annotations
  // external call to store the currently edited length
  @Override
  public void storeLength() {
    // Turns the length currently being drawn into a stored annotation plus a voxel cube view. Does
    // nothing when there is no current length or it is already stored, and also returns without
    // storing when finish() returns true.
    if (m_CurrentLength == null) {
      return;
    }
    if (m_CurrentLength.stored()) {

    } else {
      if (m_CurrentLength.finish()) {
        return;
      }

      // Control points and label positions both go through convertTo3D with the drawing's own
      // module key and slice, so they land in the same rotated 3D frame as stored vertices.
      Point3d pnts[] = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(),
          m_CurrentLength.getSlice());
      Point3d labelPos[] = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(),
          m_CurrentLength.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
      canno.setColor(m_CurrentLength.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      // The annotation number is read back only after addAnnotation, and the drawing keeps it so
      // updateLength can later find this annotation's view by number.
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());

      String moduleKey = m_CurrentLength.getModuleKey();
      m_SliceController.getPanelGrid(moduleKey);
      String name = null;

      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      if (moduleKey.endsWith("P")) {
        // The rebuild methods split this name on colons, so field 1 must be the module key and
        // field 2 the shown text; panoramic names get an extra ': :' tail.
        name =
            canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue()
                + " mm: :";
        // Panoramic and planar attributes store the rounded slice; cross-section attributes
        // receive the unrounded slice, which updateSectionModels reads back from attribute 23.
        attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));

      } else if (moduleKey.endsWith("C")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
            + m_CurrentLength.getValue() + " mm";
        attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentLength.getSlice());
      } else if (moduleKey.endsWith("A")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
            + m_CurrentLength.getValue() + " mm";
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));
      } else if (moduleKey.endsWith("S")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
            + m_CurrentLength.getValue() + " mm";
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));
      }

      // A fresh view from the current orientation records the slice controller's x, y and z slices
      // for this module; the y slice is what updateSectionModels later compares with the current
      // panoramic.
      CView3d view = m_Orientation.getView(null);

      view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
      view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
      view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);

      // The view is handed to the image controller with view type 4, the same type used by
      // updateView, and listeners get event 2 for this module.
      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }

  // update this cube view's length
  @Override
  public void updateLength(Length2D len) {
    // Rewrites an existing length: finds the first saved view whose annotation has the same
    // number, replaces the annotation under that number with one rebuilt from the drawing, and
    // renames the view. When no view matches, oldName stays null and the attributes are built with
    // view id 0.
    int annoNum = len.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d) e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }

    String moduleKey = len.getModuleKey();
    m_SliceController.getPanelGrid(moduleKey);
    Point3d pnts[] = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
    Point3d labelPos[] = convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
    // The number is set explicitly and passed to updateAnnotation, so the rebuilt annotation keeps
    // the number the old one had.
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
    canno.setColor(len.getColor());
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("P")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm: :";
      attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
    } else if (moduleKey.endsWith("C")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, len.getSlice());
    } else if (moduleKey.endsWith("A")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
    } else if (moduleKey.endsWith("S")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
    }
    // The image controller gets both the old and the new name, because the value shown inside the
    // name changes with the length.
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }

  // update this cube view's angle
  @Override
  public void updateAngle(Angle2D ang) {
    // Same steps as updateLength for an Angle2D, saved as annotation type 21 with the value
    // followed by a degree sign.
    int annoNum = ang.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d) e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }

    String moduleKey = ang.getModuleKey();
    m_SliceController.getPanelGrid(moduleKey);

    Point3d pnts[] = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
    Point3d labelPos[] = convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
    canno.setColor(ang.getColor());
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("P")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0"
          + ": :";
      attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
    } else if (moduleKey.endsWith("C")) {
      name =
          canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, ang.getSlice());
    } else if (moduleKey.endsWith("A")) {
      // annoNum equals the number set on canno, so axial and side names have the same form as the
      // others.
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0";
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
    } else if (moduleKey.endsWith("S")) {
      name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0";
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }

  // external call to store the currently edited angle
  @Override
  public void storeAngle() {
    // Same flow as storeLength for the angle being drawn: nothing happens without a current,
    // unstored angle or when finish() returns true; otherwise a type 21 annotation and its view
    // are created and listeners get event 2.
    if (m_CurrentAngle == null) {
      return;
    }
    if (m_CurrentAngle.stored()) {

    } else {
      if (m_CurrentAngle.finish()) {
        return;
      }

      Point3d pnts[] = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(),
          m_CurrentAngle.getSlice());
      Point3d labelPos[] = convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(),
          m_CurrentAngle.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
      canno.setColor(m_CurrentAngle.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      int annoNum = canno.getAnnotationNumber();
      m_CurrentAngle.setAnnotationNumber(annoNum);

      String moduleKey = m_CurrentAngle.getModuleKey();
      m_SliceController.getPanelGrid(moduleKey);
      String name = null;

      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      if (moduleKey.endsWith("P")) {
        // Panoramic names again end in ': :', and the value is followed by a degree sign.
        name =
            annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0: :";
        attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));

      } else if (moduleKey.endsWith("C")) {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0";
        attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentAngle.getSlice());

      } else if (moduleKey.endsWith("A")) {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0";
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));

      } else if (moduleKey.endsWith("S")) {
        name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0";
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));

      }

      CView3d view = m_Orientation.getView(null);

      view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
      view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
      view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);

      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }

  // external call to store the currently edited text
  @Override
  public void storeText() {
    // Stores the text being edited. There is no finish() step here: an unstored text is always
    // written, with only its first control point saved as point 1.
    if (m_CurrentText == null) {
      return;
    }
    if (m_CurrentText.stored()) {

    } else {

      Point3d pnts[] = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      Point3d labelPos[] =
          convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      // Text type 5 is saved as annotation type 11 and anything else as 2, which convertTo2D maps
      // back to 5 and 6.
      CAnnotation canno =
          new CAnnotation(m_VoxelCube.getCImage().getImageID(),
              m_CurrentText.getType() == 5 ? 11 : 2);
      canno.setColor(m_CurrentText.getColor());

      Point3d pnt = pnts[0];
      // Coordinates are scaled by 1000 and rounded by adding 0.5 before truncation, e.g. 12.3456
      // becomes (int)12346.1 = 12346; convertTo2D divides by 1000 again. pnts must hold at least
      // one point.
      canno.setPoint1((int) (pnt.x * 1000.0 + 0.5), (int) (pnt.y * 1000.0 + 0.5), (int) (pnt.z * 1000.0 + 0.5));
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());

      String moduleKey = m_CurrentText.getModuleKey();

      String name = null;

      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      if (moduleKey.endsWith("P")) {

        // Text names carry the text itself as field 2, which the rebuilds pass to Text2D.setValue.
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
      } else if (moduleKey.endsWith("C")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentText.getSlice());
      } else if (moduleKey.endsWith("A")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
      } else if (moduleKey.endsWith("S")) {
        name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
      }

      CView3d view = m_Orientation.getView(null);

      view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
      view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
      view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);

      m_ImageController.addVoxelCubeView(view, 4);
      // Texts notify listeners with event 3, not the 2 used for lengths and angles.
      fireAnnotationChangeEvent(3, moduleKey);
    }
  }

  // update this cube view's text
  @Override
  public void updateText(Text2D text) {
    // Rewrites an existing text under its number in the same way as updateLength, but saving only
    // point 1 instead of a vertex list.
    int annoNum = text.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d) e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }

    String moduleKey = text.getModuleKey();

    Point3d pnts[] = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());

    Point3d labelPos[] = convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
    CAnnotation canno =
        new CAnnotation(m_VoxelCube.getCImage().getImageID(),
            text.getType() == 5 ? 11 : 2);
    canno.setColor(text.getColor());
    canno.setAnnotationNumber(annoNum);

    Point3d pnt = pnts[0];
    canno.setPoint1((int) (pnt.x * 1000.0 + 0.5), (int) (pnt.y * 1000.0 + 0.5), (int) (pnt.z * 1000.0 + 0.5));
    addLabels(canno, labelPos);

    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name = null;
    if (moduleKey.endsWith("P")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
    } else if (moduleKey.endsWith("C")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, text.getSlice());
    } else if (moduleKey.endsWith("A")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
    } else if (moduleKey.endsWith("S")) {
      name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
    }
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }

  // external call to store the currently edited roi
  @Override
  public void storeROI() {
    // Stores the ROI being edited as annotation type 16 (ROI type 7) or 15, with its vertices and
    // labels, then registers a view named with the statistics and sends event 4. As with text,
    // there is no finish() check.
    if (m_Current2DROI == null) {
      return;
    }
    if (m_Current2DROI.stored()) {

    } else {

      Point3d pnts[] =
          convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
      Point3d labelPos[] =
          convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
      CAnnotation canno =
          new CAnnotation(m_VoxelCube.getCImage().getImageID(), m_Current2DROI.getType() == 7
          ? 16 : 15);
      canno.setColor(m_Current2DROI.getColor());
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());

      String moduleKey = m_Current2DROI.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      // One name form for every module: field 2 holds the value and fields 3 to 6 the mean,
      // standard deviation, minimum and maximum, which the rebuilds join with spaces for
      // setStatistics; the last two are parsed back with Integer.valueOf.
      String name =
          canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() + ":"
              + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" + m_Current2DROI.getMin() + ":"
              + m_Current2DROI.getMax();

      if (moduleKey.endsWith("P")) {
        attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));

      } else if (moduleKey.endsWith("C")) {

        attributes = createCrossSectionViewAttribs(0, moduleKey, m_Current2DROI.getSlice());

      } else if (moduleKey.endsWith("A")) {
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));

      } else if (moduleKey.endsWith("S")) {
        attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));
      }

      CView3d view = m_Orientation.getView(null);

      view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
      view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
      view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
      view.setViewName(name);
      view.setViewType(4);
      view.setViewAttributes(attributes);

      m_ImageController.addVoxelCubeView(view, 4);
      fireAnnotationChangeEvent(4, moduleKey);
    }
  }

  // update this cube view's roi
  @Override
  public void updateROI(ROI2D roi) {
    // Rewrites an existing ROI under its number in the same way as updateLength, keeping
    // storeROI's type mapping and its statistics name form.
    int annoNum = roi.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    Enumeration e = m_Annotations.keys();
    while (e.hasMoreElements()) {
      CView3d cview = (CView3d) e.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      if (oldanno.getAnnotationNumber() == annoNum) {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }

    String moduleKey = roi.getModuleKey();

    Point3d pnts[] = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());

    Point3d labelPos[] = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
    CAnnotation canno =
        new CAnnotation(m_VoxelCube.getCImage().getImageID(), roi.getType() == 7 ? 16
            : 15);
    canno.setColor(roi.getColor());
    canno.setAnnotationNumber(annoNum);
    addLabels(canno, labelPos);
    addPoints(canno, pnts);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    String name =
        canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + roi.getValue() + ":" + roi.getMean()
            + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
    if (moduleKey.endsWith("P")) {
      attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
    } else if (moduleKey.endsWith("C")) {
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, roi.getSlice());
    } else if (moduleKey.endsWith("A")) {
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
    } else if (moduleKey.endsWith("S")) {
      attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
    }
    // Old and new names both go to the image controller, since the statistics inside the name can
    // differ after an edit.
    m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
  }

  // reacts to action mode changes
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    // Handles three mode events: 31 and 58 switch generation on or off, and 57 switches the
    // full-arc flag. Only 31 catches up on a deferred rebuild; after 58 turns generation on,
    // m_GenerationNeeded stays set until a later event.
    int id = event.getID();
    boolean on = event.on();
    if (id == 31) {
      m_GenerationState = on;
      // The deferred rebuild runs only when generation has just been turned on and something was
      // skipped while it was off; the flag is cleared after the refresh.
      if (m_GenerationState && m_GenerationNeeded) {
        updatePlanarModels();
        if (m_SliceController != null) { // allow for this to be null
          updatePanoramicModels();
          updateSectionModels();
        }
        // viewPointChanged then rebuilds the planar models again for each key and notifies
        // listeners for every module.
        viewPointChanged();
        m_GenerationNeeded = false;
      }
    } else if (id == 58) {
      m_GenerationState = on;
    } else if (id == 57) {
      m_FullArcMode = on;
    }
  }

  // events that change slicing
  @Override
  public void sliceChangePerformed(SliceChangeEvent event) {
    // Maps slice events to the storages they affect. For most ids a true change state means the
    // slices are still moving and nothing is done; on the final event the affected models are
    // rebuilt and viewPointChanged notifies listeners, or, while generation is off,
    // m_GenerationNeeded is set instead.
    int id = event.getID();
    boolean changeOn = event.getChangeState();
    // Ids 4 and 1 rebuild only the cross-section models before the refresh.
    if (id == 4) {
      if (changeOn) {
        // changing slices
      } else {
        if (m_GenerationState) {
          updateSectionModels();
          viewPointChanged();
        } else {
          // defer to a later call
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 5) {
      // Id 5 rebuilds the panoramic models without looking at the change state.
      if (m_GenerationState) {
        updatePanoramicModels();
        viewPointChanged();
      } else {
        // defer to a later call
        m_GenerationNeeded = true;
      }
    } else if (id == 2) {
      // Ids 2 and 3 rebuild only the planar storages, those whose keys end in neither P nor C,
      // before the refresh.
      if (changeOn) {
        // changing slices
      } else {
        if (m_GenerationState) {
          updatePlanarModels();
          viewPointChanged();
        } else {
          // defer to a later call
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 1) {
      if (changeOn) {
        // changing slices
      } else {
        if (m_GenerationState) {
          updateSectionModels();
          viewPointChanged();
        } else {
          // defer to a later call
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 3) {
      if (changeOn) {
        // changing slices
      } else {
        if (m_GenerationState) {
          updatePlanarModels();
          viewPointChanged();
        } else {
          // defer to a later call
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 0) {
      // Id 0 rebuilds both panoramic and cross-section models, since updateSectionModels filters
      // by the current panoramic slice.
      if (changeOn) {
        // changing slices
      } else {
        if (m_GenerationState) {
          updatePanoramicModels();
          updateSectionModels();
          viewPointChanged();
        } else {
          // defer to a later call
          m_GenerationNeeded = true;
        }
      }
    } else if (id == 17) {
      // Id 17 refreshes only modules whose key ends in A, each through the per-module
      // viewPointChanged, which still rebuilds all planar storages each time.
      for (int i = 0; i < m_ModuleKeys.size(); i++) {
        String moduleKey = m_ModuleKeys.get(i);
        if (moduleKey.endsWith("A")) {
          // only update axial modules
          viewPointChanged(moduleKey);
        }
      }
    } else if (id == 19 || id == 27) {
      // Ids 19 and 27 rebuild everything; without a slice controller only the planar models are
      // rebuilt and no refresh is sent.
      if (m_GenerationState) {
        updatePlanarModels();
        if (m_SliceController != null) { // allow for this to be null
          updatePanoramicModels();
          updateSectionModels();
          viewPointChanged();
        }
      } else {
        // defer to a later call
        m_GenerationNeeded = true;
      }
    } else if (id == 20) {
      // Id 20 only swaps in an empty annotation map; drawings already in the storages stay until
      // the next rebuild.
      m_Annotations = new Hashtable<CView3d, CAnnotation>();
    } else if (id == 40 || id == 16) {
      // Ids 40 and 16 refresh all modules, which rebuilds the planar models and, for panoramic
      // keys, the panoramic and section models.
      viewPointChanged();
    }
  }

  // external call to this class alerts listeners of changes
  @Override
  protected void fireAnnotationChangeEvent(int type, String moduleKey) {
    // Builds one event and hands that same object to each registered AnnotationChangeListener.
    AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
    // Guaranteed to return a non-null array
    Object[] listeners = m_EventListeners.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      // The list alternates class and listener entries, so a class match at i selects the listener
      // at i + 1 and skips other listener types sharing the list.
      if (listeners[i] == AnnotationChangeListener.class) {
        ((AnnotationChangeListener) listeners[i + 1]).annotationChangePerformed(changeEvent);
      }
    }
  }

  // ----------------------- View Update Methods ---------------------------
  protected LinkedList<ViewAttrib> createPanoramaViewAttribs(int viewId, String moduleKey, int slice) {

    // Collects the attributes saved with a panoramic view: panoramic id (1), thickness (4), data
    // range minimum and maximum (2, 3), slice (8), distance (5) and the module's grid panel and
    // row counts (6, 7).
    SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    attributes.add(createViewAttrib(viewId, 1, moduleKey,
        m_SliceController.getCurrentPanoramicId()));
    // Thickness and distance are formatted with m_DecimalFormat and parsed back, so the saved
    // values carry only the format's precision.
    attributes.add(createViewAttrib(viewId, 4, moduleKey,
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicThickness())).doubleValue()));
    attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
    attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
    // The slice arrives already rounded to an int by every caller.
    attributes.add(createViewAttrib(viewId, 8, moduleKey, slice));
    attributes.add(createViewAttrib(viewId, 5, moduleKey,
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicDistance())).doubleValue()));
    // The grid is fetched for this module key at the start, so the counts reflect that module's
    // layout when the view is saved.
    attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getPanelCnt()));
    attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));
    return attributes;
  }

  /**
   * Collects the attributes saved with a cross-section view. The slice goes in unrounded under 23,
   * which updateSectionModels reads first; thickness, distance and width are trimmed through
   * m_DecimalFormat, followed by the data range, grid counts, current section and the full-arc
   * flag.
   */
  protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewId, String moduleKey, double slice) {

    SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    attributes.add(createViewAttrib(viewId, 1, moduleKey,
        m_SliceController.getCurrentPanoramicId()));
    attributes.add(createViewAttrib(viewId, 23, moduleKey, slice));
    attributes.add(createViewAttrib(viewId, 4, moduleKey,
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionThickness())).doubleValue()));
    attributes.add(createViewAttrib(viewId, 5, moduleKey,
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionDistance())).doubleValue()));
    attributes.add(createViewAttrib(viewId, 9, moduleKey,
        Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth())).doubleValue()));
    attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
    attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
    attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getPanelCnt()));
    attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));
    attributes.add(createViewAttrib(viewId, 24, moduleKey, m_SliceController.getCurrentSection()));
    attributes.add(createViewAttrib(viewId, 25, moduleKey, m_FullArcMode ? 1 : 0)); // 0 = false, 1 = true
    return attributes;
  }
  // end ---------------------- View Update Methods ---------------------------
}
