package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import sellemex.spline.SplineFactory;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * AnnotationController keeps the planar (2D) and 3D annotations and the grown regions of a voxel cube
 * and converts them to and from the annotations of the image.
 */
public class AnnotationController implements SliceChangeListener {
	/**
	 * AnnotationController keeps listener list of the AnnotationChange
	 * events.
	 */
	protected EventListenerList m_EventListeners;
	/**
	 * Reference to the enclosed Slice Controller instance.
	 */
	protected SliceController m_SliceController;
	/**
	 * Reference to the image controller whose annotation controller is this.
	 */
	protected ImageController m_ImageController;
	/**
	 * Reference to the registered voxel cube of the image.
	 */
	protected VoxelCube m_VoxelCube;
	/**
	 * Reference to the cube orientation.
	 */
	protected CubeOrientation m_Orientation;
	/**
	 * String key of the UI that belongs to the annotation controller. 
	 */
	protected String m_UIKey;
	/**
	 * Edit color.
	 */
	protected Color m_EditColor = Color.GREEN;
	protected Color m_HorzLenColor = Color.RED;
	protected Color m_VertLenColor = Color.RED;
	/**
	 * Color of the length graphics.
	 */
	protected Color m_LenColor = Color.RED;
	/**
	 * Color of the angle graphics.
	 */
	protected Color m_AngleColor = Color.RED;
	/**
	 * Color of the simple text.
	 */
	protected Color m_TextColor = Color.RED;
	/**
	 * Color of the arrow text.
	 */
	protected Color m_ArrowColor = Color.RED;
	/**
	 * Color of the ellipse ROI graphics.
	 */
	protected Color m_EllipseColor = Color.RED;
	/**
	 * Color of the square ROI graphics.
	 */
	protected Color m_SquareColor = Color.RED;
	/**
	 * Color of the 3D cube ROI graphics.
	 */
	protected Color m_CubeColor = Color.RED;
	/**
	 * Color of the ellipsoid ROI graphics.
	 */
	protected Color m_EllipsoidColor = Color.RED;
	/**
	 * Stroke of all the graphic elements.
	 */
	protected Stroke m_Stroke;
	/**
	 * Reference to the current length created, set, stored.
	 */
	protected Length2D m_CurrentLength;
	/**
	 * Reference to the current angle created, set, stored.
	 */
	protected Angle2D m_CurrentAngle;
	/**
	 * Reference to the current text created, set, stored.
	 */
	protected Text2D m_CurrentText;
	/**
	 * Reference to the current 2D ROI created, set, stored.
	 */
	protected ROI2D m_Current2DROI;
	/**
	 * Reference to the current 3D ROI being created or just created.
	 */
	protected ROI3D m_Current3DROI;
	/**
	 * Reference to the Free Region plane created, set, stored.
	 */
	protected FreeROI2D m_CurrentFreeROI;
	/**
	 * Annotation of the attached dataset.
	 */
	protected Hashtable<CView3d,  CAnnotation>  m_Annotations = new Hashtable<CView3d, CAnnotation>();
	/**
	 * Lengths.
	 */
	protected Hashtable<String,  Vector<Length2D>>  m_LengthStorage = new Hashtable<String,  Vector<Length2D>>();
	/**
	 * Angles.
	 */
	protected Hashtable<String,  Vector<Angle2D>>  m_AngleStorage = new Hashtable<String,  Vector<Angle2D>>();
	/**
	 * Texts.
	 */
	protected Hashtable<String,  Vector<Text2D>>  m_TextStorage = new Hashtable<String,  Vector<Text2D>>();
	/**
	 * 2D ROIs from the three cross-sectional planes are stored here.
	 */
	protected Hashtable<String,  Vector<ROI2D>>  m_2DROIStorage = new Hashtable<String,  Vector<ROI2D>>();
	/**
	 * The Free Region planes of the active plane bundle, keyed by slice. Only one bundle at a time is allowed.
	 */
	protected HashMap<Integer, FreeROI2D> m_FreeRegionPlanes = new HashMap<Integer, FreeROI2D>();
	/**
	 * Module key of the active Free Region plane bundle.
	 */
	protected String m_CurrentFreeRegionModule;
	/**
	 * 3D ROIs are stored here.
	 */
	protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
	/**
	 * List of all the controlled planar module keys.
	 */
	protected Vector<String> m_ModuleKeys = new Vector<String>();
	/**
	 * Key of the module which has not concluded in storing the current ROI graphic.
	 */
	protected String m_CurrentKey;
	protected DecimalFormat m_DecimalFormat;
	/**
	 * Default region color.
	 */
	protected Color m_DefaultRegionColor = Color.CYAN;
	/**
	 * The annotation number of the most recently chosen region.
	 */
	protected int m_CurrentRegionId = -1;
	/**
	 * Creates the AnnotationController of a voxel cube.
	 *
	 * @param imageController
	 * @param voxelCube
	 * @param orient
	 * @param sliceController
	 * @param uiKey
	 */
	public AnnotationController(ImageController imageController, VoxelCube voxelCube, CubeOrientation orient, SliceController sliceController, String uiKey) {
		m_EventListeners = new EventListenerList();
		m_ImageController = imageController;
		m_VoxelCube = voxelCube;
		m_Orientation = orient;
		m_UIKey = uiKey;
		m_SliceController = sliceController;
		m_Stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_DecimalFormat = new DecimalFormat("0.00000", dfs);
		setDefaultColorValues();
	}
	public void addAnnotationChangeListener(AnnotationChangeListener acl) {
		String moduleKey = acl.getModuleKey();
		if(moduleKey != null) {
			if(!m_ModuleKeys.contains(moduleKey)) {
				m_ModuleKeys.add(moduleKey);
				m_LengthStorage.put(moduleKey, new Vector<Length2D>());
				m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
				m_TextStorage.put(moduleKey, new Vector<Text2D>());
				m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
			}
		}
		// Check if this listener was already added.
		Object[] listeners = m_EventListeners.getListenerList();
		for(Object o : listeners) {
			if(o.equals(acl)) {
				System.out.println("AnnotationController:addAnnotationChangeListener:already a listener:" + acl.getClass().getName());
				return;
			}
		}
		// Add listener
		m_EventListeners.add(AnnotationChangeListener.class, acl);
	}
	public void removeAnnotationChangeListener(AnnotationChangeListener acl) {
		m_EventListeners.remove(AnnotationChangeListener.class, acl);
	}
	/**
	 *
	 * @return Return UIKey.
	 */
	public String getUIKey() {
		return m_UIKey;
	}
	/**
	 * addPoints(CAnnotation canno, Point3d[] pnts) adds an array of 3D points to the annotation in thousandth
	 * @param canno
	 * @param pnts
	 */
	protected void addPoints(CAnnotation canno, Point3d[] pnts) {
		for(int i=0; i<pnts.length; i++) {
			Point3d pnt = pnts[i];
			canno.addVertex(
					(int)(pnt.x * 1000 + 0.5),
					(int)(pnt.y * 1000 + 0.5),
					(int)(pnt.z * 1000 + 0.5));
		}
	}
	/**
	 * addPoints(CAnnotation canno, Vector<Point3d> pnts) adds vector of 3D points to the annotation in thousandth.
	 * @param pnts
	 */
	protected void addPoints(CAnnotation canno, Vector<Point3d> pnts) {
		for(Point3d pnt : pnts) {
			canno.addVertex(
					(int)(pnt.x * 1000 + 0.5),
					(int)(pnt.y * 1000 + 0.5),
					(int)(pnt.z * 1000 + 0.5));
		}
	}
	/**
	 * addPoint(CAnnotation canno, Point3d pnt) adds one 3D point to the annotation in thousandth.
	 * @param pnt
	 */
	protected void addPoint(CAnnotation canno, Point3d pnt) {
		canno.addVertex(
				(int)(pnt.x * 1000 + 0.5),
				(int)(pnt.y * 1000 + 0.5),
				(int)(pnt.z * 1000 + 0.5));
	}
	/**
	 * addLabels(CAnnotation canno, Point3d[] labelPos) adds an array of Point3d-s to the
	 * annotation as child annotations.
	 * @param labelPos
	 */
	protected void addLabels(CAnnotation canno, Point3d[] labelPos){
		int imageId = m_VoxelCube.getCImage().getImageID();
		for(int i=0; i<labelPos.length; i++) {
			Point3d l = labelPos[i];
			CAnnotation lanno = new CAnnotation(imageId, 12);
			lanno.setPoint1(
					(int)(l.x * 1000 + 0.5),
					(int)(l.y * 1000 + 0.5),
					(int)(l.z * 1000 + 0.5));
			canno.addChild(lanno);
		}
	}
	/**
	 * Returns the label children of the CAnnotation as Point3d vector.
	 * @param canno
	 * @return
	 */
	protected Vector<Point3d> convertLabels(CAnnotation canno) {
		LinkedList<CAnnotation> cannos = canno.getChildren();
		if(cannos == null)
			return null;
		Vector<Point3d> labelPnts = new Vector<Point3d>();
		for(CAnnotation cann : cannos) {
			if(cann.getType() == 12) {
				Point3d pnt = new Point3d();
				pnt.set(cann.getX1(1.0)/1000.0, cann.getY1(1.0)/1000.0, cann.getZ1(1.0)/1000.0);
				labelPnts.add(pnt);
			}
		}
		return labelPnts;
	}
	/**
	 * Gets the plane children of a free region annotation and returns their points as an array of
	 * Point3d vectors.
	 * @param canno
	 * @return a vector filled with Point3d vectors as coordinates of plane points
	 */
	protected Vector<Vector<Point3d>> getFreeRegionPlanes(CAnnotation canno) {
		Vector<Vector<Point3d>> pointArray = null;
		LinkedList<CAnnotation> children = canno.getChildren();
		if(children == null)
			return null;
		pointArray = new Vector<Vector<Point3d>>();
		for(CAnnotation child : children) {
			if(child.getType() == 26) {
				LinkedList<AnnotationVertex> verts = child.getVertices();
				Vector<Point3d> points = new Vector<Point3d>();
				for(AnnotationVertex vert : verts) {
					Point3d pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
					points.add(pnt);
				}
				pointArray.add(points);
			}
		}
		return pointArray;
	}
	public void setDefaultHorizontalLengthColor(Color color) {
		m_HorzLenColor = new Color(color.getRGB(), /*alpha*/false);
		m_ImageController.setLocalSettingValue(522, color.getRGB());
	}
	public void setDefaultVerticalLengthColor(Color color) {
		m_VertLenColor = new Color(color.getRGB(), /*alpha*/false);
		m_ImageController.setLocalSettingValue(521, color.getRGB());
	}
	public void setDefaultColor(Color color, int type) {
		if(type == 3) {
			m_LenColor = color;
			m_ImageController.setLocalSettingValue(520, color.getRGB());
		} else if(type == 4) {
			m_AngleColor = color;
			m_ImageController.setLocalSettingValue(523, color.getRGB());
		} else if(type == 5) {
			m_TextColor = color;
			m_ImageController.setLocalSettingValue(524, color.getRGB());
		} else if(type == 6) {
			m_ArrowColor = color;
			m_ImageController.setLocalSettingValue(525, color.getRGB());
		} else if(type == 7) {
			m_SquareColor = color;
			m_ImageController.setLocalSettingValue(527, color.getRGB());
		} else if(type == 8) {
			m_EllipseColor = color;
			m_ImageController.setLocalSettingValue(526, color.getRGB());
		} else if(type == 9) {
			m_CubeColor = color;
			m_ImageController.setLocalSettingValue(529, color.getRGB());
		} else if(type == 10) {
			m_EllipsoidColor = color;
			m_ImageController.setLocalSettingValue(528, color.getRGB());
		}
	}
	/**
     * Sets graphic element colors from the local settings.
	 */
	public void setDefaultColorValues() {
		int red = Color.RED.getRGB();
		Color color = new Color(m_ImageController.getLocalSettingsValue(520, red));
		m_LenColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(523, red));
		m_AngleColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(524, red));
		m_TextColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(525, red));
		m_ArrowColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(527, red));
		m_SquareColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(526, red));
		m_EllipseColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(529, red));
		m_CubeColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(528, red));
		m_EllipsoidColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(522, red));
		m_HorzLenColor = color;
		color = new Color(m_ImageController.getLocalSettingsValue(521, red));
		m_VertLenColor = new Color(color.getRGB(), false);
	}
	/** 
	 * Conclude current object preparing it for translation of cube coordinates into 3D volume
	 */
	public void conclude() {
		conclude(m_CurrentKey);
	}
	/** 
	 * Conclude object in the panel with the String key preparing it for translation 
	 * of cube coordinates into 3D volume
	 */
	protected void conclude(String moduleKey) {
		if(moduleKey == null)
			return;
		if(m_CurrentAngle != null) {
			if(!m_CurrentAngle.done()) {				// If ordered to finish but not finished, then delete it.
				Vector<Angle2D> angles = m_AngleStorage.get(moduleKey);
				angles.remove(m_CurrentAngle);
				fireAnnotationChangeEvent(7, moduleKey); 
			}
		}
		if(m_CurrentLength != null) {
			if(!m_CurrentLength.done()) {				// Store it if it has at least two points, else delete it.
				if(m_CurrentLength.getCtrlPnts().size() > 1) {
					storeLength();
				} else {
					Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
					lengths.remove(m_CurrentLength);
				}
				fireAnnotationChangeEvent(6, moduleKey);
			}
		}
		if(m_CurrentText != null) {
			if(!m_CurrentText.done()) {				// If ordered to finish but not finished, then delete it.
				Vector<Text2D> texts = m_TextStorage.get(moduleKey);
				texts.remove(m_CurrentText);
			}
		}
		m_CurrentKey = null;						// An annotation concluded.
	}
	/**
	 * Converts a 3D measure into a 2D measure on slice plane onto the 2
	 * adequate resolution dimensions.
	 * @param moduleKey
	 * @param slice
	 * @param anno
	 * @param value
	 * @return
	 */
	protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno, String value) {
		int type = anno.getAnnotation().getAnnotationType();
		int number = anno.getAnnotationNumber();
		LinkedList<AnnotationVertex> verts = anno.getVertices();
		String[] sp = value.split("[\t ]");
		Point3d pnt = null;
		int width = 0;
		int height = 0;
        if(moduleKey.equals("X") || moduleKey.equals("PS")) {
            CubeOrientation orientation = m_Orientation;
			width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_X));
			height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_X));
        } else if(moduleKey.equals("Y")) {
            CubeOrientation orientation = m_Orientation;
			width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_Y));
			height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_Y));
        } else if(moduleKey.equals("Z") || moduleKey.endsWith("A")) {
            CubeOrientation orientation = m_Orientation;
			width = orientation.getSize(orientation.getWidthDir(CubeOrientation.DIR_Z));
			height = orientation.getSize(orientation.getHeightDir(CubeOrientation.DIR_Z));
		}
		if(moduleKey.equals("X") || moduleKey.equals("Y") || moduleKey.equals("Z")) {
			RotationMatrix rotationMatrix = m_Orientation.getRotationMatrix(moduleKey);
			if(type == 20) {
				Vector<Point3d> labelPnts = convertLabels(anno);
				Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
				len.setDataDimensions(width, height, /*pixelUnit*/-1);
				Label2D label = null;
				for(int i=0; i<verts.size(); i++) {
					AnnotationVertex vert = verts.get(i);
					pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
					if(rotationMatrix.rotationSet()) {
						pnt = rotationMatrix.unrotatePnt(pnt);
					}
					if(labelPnts != null) {
						if(labelPnts.size() > i) {
							Point3d lpnt = labelPnts.get(i);
							if(rotationMatrix.rotationSet()) {
								lpnt = rotationMatrix.unrotatePnt(lpnt);
							}
							label = new Label2D(Label2D.LENGTH, i, moduleKey);
							if(moduleKey.equals("X")) {
								label.set(lpnt.y, lpnt.z);
							} else if(moduleKey.equals("Y")) {
								label.set(lpnt.x, lpnt.z);
							} else if(moduleKey.equals("Z")) {
								label.set(lpnt.x, lpnt.y);
							}
						}
					}
					if(moduleKey.equals("X")) {
						len.addPoint(pnt.y, pnt.z, label);
					} else if(moduleKey.equals("Y")) {
						len.addPoint(pnt.x, pnt.z, label);
					} else if(moduleKey.equals("Z")) {
						len.addPoint(pnt.x, pnt.y, label);
					}
				}
				len.updateLabelPositions();
				len.setSlice(slice);
				len.setAnnotationNumber(number);
				len.setEditColor(m_EditColor);
				len.setValue(sp[1]);		// Value in mm without unit as string.
				len.finish();
				m_LengthStorage.get(moduleKey).add(len);
			} else if(type == 21) {
				Vector<Point3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if(labelPnts != null) {
					if(labelPnts.size() != 0) {
						Point3d lpnt = labelPnts.get(0);
						if(rotationMatrix.rotationSet()) {
							lpnt = rotationMatrix.unrotatePnt(lpnt);
						}
						label = new Label2D(Label2D.ANGLE, 1, moduleKey);
						if(moduleKey.equals("X")) {
							label.set(lpnt.y, lpnt.z);
						} else if(moduleKey.equals("Y")) {
							label.set(lpnt.x, lpnt.z);
						} else if(moduleKey.equals("Z")) {
							label.set(lpnt.x, lpnt.y);
						}
					}
				}
				Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey);
				ang.setDataDimensions(width, height, /*pixelUnit*/-1);
				for(int i=0; i<verts.size(); i++) {
					AnnotationVertex vert = verts.get(i);
					pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
					if(rotationMatrix.rotationSet()) {
						pnt = rotationMatrix.unrotatePnt(pnt);
					}
					if(moduleKey.equals("X")) {
						ang.addPoint(pnt.y, pnt.z, label);
					} else if(moduleKey.equals("Y")) {
						ang.addPoint(pnt.x, pnt.z, label);
					} else if(moduleKey.equals("Z")) {
						ang.addPoint(pnt.x, pnt.y, label);
					}
				}
				ang.updateLabelPositions();
				ang.setSlice(slice);
				ang.setAnnotationNumber(number);
				ang.setEditColor(m_EditColor);
				ang.setValue(sp[1]);		// Value without unit as string.
				m_AngleStorage.get(moduleKey).add(ang);
			} else if(type == 16 || type == 15) {
				Vector<Point3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if(labelPnts != null) {
					if(labelPnts.size() != 0) {
						Point3d lpnt = labelPnts.get(0);
						if(rotationMatrix.rotationSet()) {
							lpnt = rotationMatrix.unrotatePnt(lpnt);
						}
						label = new Label2D(Label2D.TEXT, 0, moduleKey);
						if(moduleKey.equals("X")) {
							label.set(lpnt.y, lpnt.z);
						} else if(moduleKey.equals("Y")) {
							label.set(lpnt.x, lpnt.z);
						} else if(moduleKey.equals("Z")) {
							label.set(lpnt.x, lpnt.y);
						}
					}
				}
				ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey, 
						type == 16 ? 7 : 8);
				roi.setDataDimensions(width, height, /*pixelUnit*/-1);
				for(int i=0; i<verts.size(); i+=2) {
					AnnotationVertex vert = verts.get(i);
					pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
					if(rotationMatrix.rotationSet()) {
						pnt = rotationMatrix.unrotatePnt(pnt);
					}
					if(moduleKey.equals("X")) {
						roi.addPoint(pnt.y, pnt.z, i == 0 ? label : null);
					} else if(moduleKey.equals("Y")) {
						roi.addPoint(pnt.x, pnt.z, i == 0 ? label : null);
					} else if(moduleKey.equals("Z")) {
						roi.addPoint(pnt.x, pnt.y, i == 0 ? label : null);
					}
				}
				roi.updateLabelPositions();
				roi.setSlice(slice);
				roi.setAnnotationNumber(number);
				roi.setEditColor(m_EditColor);
				roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
				m_2DROIStorage.get(moduleKey).add(roi);
			} else if(type == 11 || type == 2) {
				Vector<Point3d> labelPnts = convertLabels(anno);
				Label2D label = null;
				if(labelPnts != null) {
					if(labelPnts.size() != 0) {
						Point3d lpnt = labelPnts.get(0);
						if(rotationMatrix.rotationSet()) {
							lpnt = rotationMatrix.unrotatePnt(lpnt);
						}
						label = new Label2D(Label2D.TEXT, 1, moduleKey);
						if(moduleKey.equals("X")) {
							label.set(lpnt.y, lpnt.z);
						} else if(moduleKey.equals("Y")) {
							label.set(lpnt.x, lpnt.z);
						} else if(moduleKey.equals("Z")) {
							label.set(lpnt.x, lpnt.y);
						}
					}
				}
				Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_VoxelCube.getPixelSizeMM(), moduleKey,
						type == 11 ? 5 : 6);
				text.setDataDimensions(width, height, /*pixelUnit*/-1);
				pnt = new Point3d(anno.getX1(1.0)/1000.0, anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.unrotatePnt(pnt);
				}
				if(moduleKey.equals("X")) {
					text.addPoint(pnt.y, pnt.z, label);
				} else if(moduleKey.equals("Y")) {
					text.addPoint(pnt.x, pnt.z, label);
				} else if(moduleKey.equals("Z")) {
					text.addPoint(pnt.x, pnt.y, label);
				}
				text.updateLabelPositions();
				text.setSlice(slice);
				text.setAnnotationNumber(number);
				text.setEditColor(m_EditColor);
				text.setValue(value);
				m_TextStorage.get(moduleKey).add(text);
			}
		}
		return false;
	}
	/**
	 * Converts a 2D measure on a slice plane into a 3D measure.
	 * @param ctrlPnts Points on the plane with 2 coordinates.
	 * @param moduleKey The key which signs which plane is used.
	 * @param slice The number of the actual (signed by slice) plane.
	 * @return Points in 3D volume system with 3 coordinates.
	 */
	protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey, double slice) {
		Point3d[] points = new Point3d[ctrlPnts.size()];
		RotationMatrix rotationMatrix = m_Orientation.getRotationMatrix(moduleKey);
		if(moduleKey.equals("X")) {
			for(int i=0; i<ctrlPnts.size(); i++) {
				Point3d pp = ctrlPnts.get(i);
				Point3d pnt = new Point3d(slice, pp.x, pp.y);
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		} else if(moduleKey.equals("Y")) {
			for(int i=0; i<ctrlPnts.size(); i++) {
				Point3d pp = ctrlPnts.get(i);
				Point3d pnt = new Point3d(pp.x, slice, pp.y);
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		} else if(moduleKey.equals("Z")) {
			for(int i=0; i<ctrlPnts.size(); i++) {
				Point3d pp = ctrlPnts.get(i);
				Point3d pnt = new Point3d(pp.x, pp.y, slice);
				if(rotationMatrix.rotationSet()) {
					pnt = rotationMatrix.rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		}
		return points;
	}
	/**
	 * Creates a 2D length class object for a panel.
	 * @param moduleKey
	 * @param slice
	 * @param poly
	 * @return
	 */
	public Length2D createNewLength(String moduleKey, int slice, boolean poly) {
		conclude(m_CurrentKey);
		Length2D length = new Length2D(m_Stroke, m_LenColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
		length.setEditColor(m_EditColor);
		length.setSlice(slice);
		if(!poly) {
			length.setHorizontalColor(m_HorzLenColor);
			length.setVerticalColor(m_VertLenColor);
			length.setOrientationColorOn(true);
		}
		m_CurrentLength = length;
		Vector<Length2D> lengths = m_LengthStorage.get(moduleKey); 
		lengths.add(m_CurrentLength);		// To show the unfinished line of the displayed length.
		m_CurrentKey = moduleKey;
		return m_CurrentLength;
	}
	/**
	 * Creating a 2D angle builder class object for a panel.
	 * @param moduleKey
	 * @param slice
	 * @return
	 */
	public Angle2D createNewAngle(String moduleKey, int slice) {
		conclude(m_CurrentKey);
		Angle2D angle = new Angle2D(m_Stroke, m_AngleColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
		angle.setEditColor(m_EditColor);
		angle.setSlice(slice);
		m_CurrentAngle = angle;
		Vector<Angle2D> angles = m_AngleStorage.get(moduleKey); 
		angles.add(m_CurrentAngle);			// To show the unfinished angle.
		m_CurrentKey = moduleKey;
		return m_CurrentAngle;
	}
	/**
	 * Creating a 2D text or arrow editor class object for a panel.
	 * @param moduleKey
	 * @param slice
	 * @param type
	 * @return
	 */
	public Text2D createNewText(String moduleKey, int slice, int type) {
		conclude(m_CurrentKey);
		Text2D text = new Text2D(m_Stroke, type == 6 ? m_ArrowColor : m_TextColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, type);
		text.setEditColor(m_EditColor);
		text.setSlice(slice);
		m_CurrentText = text;
		Vector<Text2D> texts = m_TextStorage.get(moduleKey); 
		texts.add(m_CurrentText);			// To show the unfinished text.
		m_CurrentKey = moduleKey;
		return m_CurrentText;
	}
	/**
	 * Creating a 2D square or ellipse builder class object for a panel.
	 * @param moduleKey
	 * @param slice Slice number of the view.
	 * @param type
	 * @return
	 */
	public ROI2D createNew2DROI(String moduleKey, int slice, int type) {
		conclude(m_CurrentKey);
		ROI2D roi = new ROI2D(m_Stroke, type == 7 ? m_SquareColor : m_EllipseColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, type);
		roi.setEditColor(m_EditColor);
		roi.setSlice(slice);
		m_Current2DROI = roi;
		Vector<ROI2D> roi2Ds = m_2DROIStorage.get(moduleKey); 
		roi2Ds.add(m_Current2DROI);			// To show the unfinished ROI.
		m_CurrentKey = moduleKey;
		return m_Current2DROI;
	}
	/**
	 * Creating a 3D cube or ellipsoid builder class object.
	 * @param type
	 */
	public void createNew3DROI(int type) {
		conclude(m_CurrentKey);
		ROI3D roi = new ROI3D(m_Stroke, type == 9 ? m_CubeColor : m_EllipsoidColor, true, m_VoxelCube.getPixelSizeMM(), m_UIKey, type, m_Orientation);
		roi.setEditColor(m_EditColor);
		roi.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		m_Current3DROI = roi;
		m_CurrentKey = m_UIKey;
		fireAnnotationChangeEvent(10, m_UIKey); 
	}
	/**
	 * Creates a Free Region plane for the given module (axis) and slice. Only one plane series is allowed at a time,
	 * so planes on a module other than the current one are not created.
	 * @param moduleKey
	 * @param slice Slice number of the view.
	 * @return the new plane, or null if the module differs from the current Free Region module.
	 */
	public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice) {
		if(m_FreeRegionPlanes.isEmpty()) {
			m_CurrentFreeRegionModule = moduleKey;
		}
		if(m_CurrentFreeRegionModule.equals(moduleKey)) {	// Only planes of the current region plane series' module.
			Integer key = new Integer(slice);
			Color color = Color.BLUE;							// Color of the Z module.
			if(moduleKey.equals("X")) {
				color = Color.RED;
			} else if(moduleKey.equals("Y")) {
				color = Color.GREEN;
			}
			m_CurrentFreeROI = new FreeROI2D(m_Stroke, color, true, m_VoxelCube.getPixelSizeMM(), moduleKey, key);
			if(moduleKey.equals("X")) {
				m_CurrentFreeROI.setDataDimensions(m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ(), /*pixelUnit*/-1);
			} else if(moduleKey.equals("Y")) {
				m_CurrentFreeROI.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeZ(), /*pixelUnit*/-1);
			} else if(moduleKey.equals("Z")) {
				m_CurrentFreeROI.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), /*pixelUnit*/-1);
			}
			m_CurrentFreeROI.setEditColor(m_EditColor);
			return m_CurrentFreeROI;
		}
		return null;
	}
	/**
	 * Stores the current Free Region plane (polygon), if it was concluded.
	 */
	public void storeFreeRegionPlane() {
		if(m_CurrentFreeROI != null && m_CurrentFreeROI.done()) {
			m_FreeRegionPlanes.put(m_CurrentFreeROI.getKey(), m_CurrentFreeROI);
			fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule); 
		}
	}
	/**
	 * Deletes the Free Region plane belonging to the specified key.
	 * @param key
	 */
	public void deleteFreeRegionPlane(Integer key) {
		if(m_FreeRegionPlanes.isEmpty() || key == null || m_CurrentFreeRegionModule == null)
				return;
		if(m_FreeRegionPlanes.containsKey(key)) {
			m_FreeRegionPlanes.remove(key);
			fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule); 
		}
	}
	/**
	 * Getter for the Free Region plane of a slice. Returns the polygon only if it 
	 * is on the same axis as the current Free Region module and the slice has a stored plane.
	 * @param moduleKey
	 * @param slice Slice number of the plane whose possible polygon to be returned.
	 * @return Returns null when the plane is not stored for any reason.
	 */
	public FreeROI2D getFreeRegionPlane(String moduleKey, int slice) {
		FreeROI2D roi = null;
		if(!m_FreeRegionPlanes.isEmpty() && m_CurrentFreeRegionModule != null) {
			if(m_CurrentFreeRegionModule.equals(moduleKey)) {		// Check if the polygon is on the same axes.
				Integer key = new Integer(slice);
				if(m_FreeRegionPlanes.containsKey(key)) {
					roi = m_FreeRegionPlanes.get(key);
				}
			}
		}
		return roi;
	}
	/**
	 * Getter for the axes of the current active region series of Free Planes.
	 * @return
	 */
	public String getCurrentFreeRegionModule () {
		return m_CurrentFreeRegionModule;
	}
	/**
	 * Getter for the Free Region planes.
	 */
	public HashMap<Integer, FreeROI2D> getFreeRegionPlanes() {
		return m_FreeRegionPlanes;
	}
	/**
	 * Cleans up all data of the active Free Region plane series.
	 * Cleans up the FreeRegionModule.
	 */
	public void abortFreeRegionGrow() {
		m_FreeRegionPlanes.clear();
		if(m_CurrentFreeRegionModule != null) {
			fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule); 
		}
		m_CurrentFreeRegionModule = null;
	}
	/**
	 * Gets the 3D ROI being created or just created.
	 * @return
	 */
	public ROI3D getCurrent3DROI() {
		return m_Current3DROI;
	}
	/**
	 * Getter for the vector filled with ROI3D objects.
	 * @return
	 */
	public Vector<ROI3D> get3DROIs() {
		return m_3DROIs;
	}
	/**
	 * Tells if there are any 3D ROI objects.
	 * @return
	 */
	public boolean contains3DROIs() {
		return !m_3DROIs.isEmpty();
	}
	public void viewPointChanged() {
		for(int i=0; i<m_ModuleKeys.size(); i++) {
			viewPointChanged(m_ModuleKeys.get(i));
		}
	}
	public void viewPointChanged(String moduleKey) {
		fireAnnotationChangeEvent(8, moduleKey); 
	}
	/**
	 * Sets the annotations and rebuilds the planar and 3D models from them.
	 * 
	 * @param annotations
	 */
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
		m_CurrentLength = null;
		m_CurrentAngle = null;
		m_CurrentText = null;
		m_Current2DROI = null;
		m_Current3DROI = null;
		m_Annotations = annotations;
		updatePlanarModels();
		update3DROIs();
		for(int i=0; i<m_ModuleKeys.size(); i++) {
			fireAnnotationChangeEvent(5, m_ModuleKeys.get(i)); 
		}
	}
	/**
	 * Removes any loaded region data.
	 */
	public void resetData() {
		m_AllRegions.clear();
		m_VisibleRegions.clear();
	}
	public Hashtable<CView3d, CAnnotation> getAnnotations() {
		return m_Annotations;
	}
	/**
	 * Updates cutting planes (modules) with all the planar annotations.
	 */
	protected void updatePlanarModels() {
		String moduleKey = null;
		Enumeration angleKeys = m_AngleStorage.keys();
		while(angleKeys.hasMoreElements()) {
			moduleKey = (String)angleKeys.nextElement();
			m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
		}
		Enumeration lengthKeys = m_LengthStorage.keys();
		while(lengthKeys.hasMoreElements()) {
			moduleKey = (String)lengthKeys.nextElement();
			m_LengthStorage.put(moduleKey, new Vector<Length2D>());
		}
		Enumeration textKeys = m_TextStorage.keys();
		while(textKeys.hasMoreElements()) {
			moduleKey = (String)textKeys.nextElement();
			m_TextStorage.put(moduleKey, new Vector<Text2D>());
		}
		Enumeration roiKeys = m_2DROIStorage.keys();
		while(roiKeys.hasMoreElements()) {
			moduleKey = (String)roiKeys.nextElement();
			m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
		}
		Vector3d ax = new Vector3d();
		Vector3d ay = new Vector3d();
		Vector3d az = new Vector3d();
		Vector3d cpx = new Vector3d();
		Vector3d cpy = new Vector3d();
		Vector3d cpz = new Vector3d();
		String value = null;
		Enumeration viewKeys = m_Annotations.keys();
		while(viewKeys.hasMoreElements()) {
			CView3d cview = (CView3d)viewKeys.nextElement();
			View3d view = cview.getView3d();
			Vector3d vc = new Vector3d(view.getCenterX(), view.getCenterY(), view.getCenterZ());
			String[] sp = view.getViewName().split(":");		// "annotationNumber:modulekey:data..."
			moduleKey = sp[1];
			if(moduleKey.equals("Z")) {
				CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
				Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
				Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
				Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);
				CAnnotation annotation = m_Annotations.get(cview);			// This view
				az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());	// This cview's base
				boolean carryOn = false;
				if(annotation.getType() == 16 || annotation.getType() == 15) {
					ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
					ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
					cpx.cross(ax, x);
					cpy.cross(ay, y);
					cpz.cross(az, z);
					if(parallel(cpx) && parallel(cpy) && parallel(cpz)) {
						value = sp[3] + " " + sp[4] + " " +  sp[5] + " " +  sp[6];
						carryOn = true;
					}
				} else {
					Vector3d c = orientation.getCenter();
					cpz.cross(az, z);
					if(parallel(cpz) && sameLevel(z, vc, c)) {
						value = sp[2];
						carryOn = true;
					}
				}
				if(carryOn) {
					ViewAttrib attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
					int slice = attrib != null ? attrib.getIntValue() : view.getSliceZ();
					convertTo2D(moduleKey, slice, annotation, value);
				}
			} else if(moduleKey.equals("Y")) {
				CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
				Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
				Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
				Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);
				CAnnotation annotation = m_Annotations.get(cview);
				ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
				boolean carryOn = false;
				if(annotation.getType() == 16 || annotation.getType() == 15) {
					az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
					ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
					cpx.cross(ax, x);
					cpy.cross(ay, y);
					cpz.cross(az, z);
					if(parallel(cpx) && parallel(cpy) && parallel(cpz)) {
						value = sp[3] + " " + sp[4] + " " +  sp[5] + " " +  sp[6];
						carryOn = true;
					}
				} else {
					Vector3d c = orientation.getCenter();
					cpy.cross(ay, y);
					if(parallel(cpy) && sameLevel(y, vc, c)) {
						value = sp[2];
						carryOn = true;
					}
				}
				if(carryOn) {
					ViewAttrib attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
					int slice = attrib != null ? attrib.getIntValue() : view.getSliceY();
					convertTo2D(moduleKey, slice, annotation, value);
				}
			} else if(moduleKey.equals("X")) {
				CubeOrientation.Orientation orientation = m_Orientation.getOrientation(moduleKey);
				Vector3d x = orientation.getBaseVec(CubeOrientation.DIR_X);
				Vector3d y = orientation.getBaseVec(CubeOrientation.DIR_Y);
				Vector3d z = orientation.getBaseVec(CubeOrientation.DIR_Z);
				CAnnotation annotation = m_Annotations.get(cview);
				ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
				boolean carryOn = false;
				if(annotation.getType() == 16 || annotation.getType() == 15) {
					ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
					az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
					cpx.cross(ax, x);
					cpy.cross(ay, y);
					cpz.cross(az, z);
					if(parallel(cpx) && parallel(cpy) && parallel(cpz)) {
						value = sp[3] + " " + sp[4] + " " +  sp[5] + " " +  sp[6];
						carryOn = true;
					}
				} else {
					Vector3d c = orientation.getCenter();
					cpx.cross(ax, x);
					if(parallel(cpx) && sameLevel(x, vc, c)) {
						value = sp[2];
						carryOn = true;
					}
				}
				if(carryOn) {
					ViewAttrib attrib = cview.getViewAttribute(CView3d.SLICE, moduleKey);
					int slice = attrib != null ? attrib.getIntValue() : view.getSliceX();
					convertTo2D(moduleKey, slice, annotation, value);
				}
			}
		}
	}
	/**
	 * Calls viewPointChanged() of all the ROI3D-s.
	 */
	protected void refresh3DROIs() {
		for(ROI3D roi : m_3DROIs) {
			roi.viewPointChanged();
		}
	}
	/**
	 * Updates 3D ROIs and regions with all the annotations belonging to this UI.
	 */
	protected void update3DROIs() {
		// The visible region map is rebuilt on every update, while m_AllRegions survives as a
		// cache. A region is grown only when it is in neither map, or when its ROI has changed.
		m_3DROIs = new Vector<ROI3D>();
		m_VisibleRegions = new HashMap<Integer, RegionModel>();
		Vector<Integer> allRegions = new Vector<Integer>();
		String moduleKey = null;
		Enumeration<CView3d> e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = e.nextElement();
			View3d view = cview.getView3d();
			String[] sp = view.getViewName().split(":");		// "annotationNumber:modulekey:data..."
			moduleKey = sp[1];
			boolean freeRegion = false;
			// Free region views use the key m_UIKey + "O" + axis. These belong to this UI as well
			// as views keyed exactly m_UIKey.
			if(moduleKey.startsWith(m_UIKey + "O")) {
				freeRegion = true;
			}
			if(moduleKey.equals(m_UIKey) || freeRegion) {			// View belonging to the UI of interest.
				CAnnotation annotation = m_Annotations.get(cview);
				int annotype = annotation.getType();
				int annoNum = annotation.getAnnotationNumber();
				int roitype;
				// Only region types (24, 23, 25) add their number to allRegions. That list later
				// decides which cached regions are kept.
				if(annotype == 18) {
					roitype = 9;
				} else if(annotype == 17) {
					roitype = 10;
				} else if(annotype == 24) {
					roitype = 11;
					allRegions.add(new Integer(annoNum));		// Only regions can be deleted.
				} else if(annotype == 23) {
					roitype = 12;
					allRegions.add(new Integer(annoNum));		// Only regions can be deleted.
				} else if(annotype == 25) {
					roitype = 14;
					allRegions.add(new Integer(annoNum));		// Only regions can be deleted.
				} else {
					return;
				}
				Vector<Point3d> labelPnts = convertLabels(annotation);
				LinkedList<AnnotationVertex> verts = annotation.getVertices();
				ROI3D roi = new ROI3D(m_Stroke, annotation.getColor(), true, m_VoxelCube.getPixelSizeMM(), 
						moduleKey, roitype, m_Orientation);
				roi.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
				// Exactly three labels are expected, one per plane in S, C, A order. Each keeps
				// the two coordinates of its own plane.
				if(labelPnts != null && labelPnts.size() == 3) {
					Point3d lpnt = labelPnts.get(0);
					Label2D labelS = new Label2D(Label2D.TEXT, 0, moduleKey);
					labelS.set(lpnt.y, lpnt.z);
					lpnt = labelPnts.get(1);
					Label2D labelC = new Label2D(Label2D.TEXT, 1, moduleKey);
					labelC.set(lpnt.x, lpnt.z);
					lpnt = labelPnts.get(2);
					Label2D labelA = new Label2D(Label2D.TEXT, 2, moduleKey);
					labelA.set(lpnt.x, lpnt.y);
					roi.setLabels(labelS, labelC, labelA);
				}
				// The first 8 vertices are corner points, and any further vertex is passed to
				// setSeedPoint. If there are fewer than 8 vertices, the missing corners stay null.
				Point3d[] roiPnts = new Point3d[8];
				for(int i=0; i<verts.size(); i++) {			// The first 8 are corners, the rest are seed points.
					AnnotationVertex vert = verts.get(i);
					Point3d pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
					if(i < 8) {
						roiPnts[i] = pnt;
					} else {
						roi.setSeedPoint(pnt);
					}
				}
				roi.setCtrlPoints(roiPnts);
				roi.updateLabelPositions();
				roi.setAnnotationNumber(annoNum);
				roi.setEditColor(m_EditColor);
				// The name layout is: fields 3 to 6 are statistics, 7 is the region volume, 8 is
				// the region color as an RGB int, and 9 to 11 are thresholds and filter options.
				// Fields 9 to 11 exist only for non-free regions, matching the names written by
				// update3DROI.
				roi.setStatistics(Double.valueOf(sp[3]), Double.valueOf(sp[4]), Integer.valueOf(sp[5]), Integer.valueOf(sp[6]));
				if(roi.regionROI()) {
					roi.setRegionVolume(Integer.valueOf(sp[7]));
					roi.setRegionColor(new Color(Integer.valueOf(sp[8]).intValue()));
					if(!freeRegion) {
						roi.setGlobalThreshold(Integer.valueOf(sp[9]));
						roi.setLocalThreshold(Integer.valueOf(sp[10]));
						roi.setFilterOptions(Integer.valueOf(sp[11]));
					}
						// Each loaded region gets an orientation taken from its own view, so a
						// region stored under a rotated view is grown in that rotation.
						CubeOrientation orientation = new CubeOrientation(m_VoxelCube);								// Loaded object can be rotated.
						orientation.setView(cview);
						if(freeRegion) {
							// The axis of the free region planes is the part after the first "O"
							// in the module key.
							String[] msp = moduleKey.split("O");
							String freePlanesModule = msp[1];
							Vector<Vector<Point3d>> freeRegPlanes = getFreeRegionPlanes(annotation);
							loadFreeRegion(roi, orientation, freeRegPlanes, freePlanesModule);
						} else {
							loadRegion(roi, orientation);
						}
						// The region chosen last, by storeFreeRegion, growRegion or
						// setCurrentRegionROI, is shown activated after a reload.
						if(annoNum == m_CurrentRegionId) {
							roi.setActivated(true);
						}
						orientation = null;
				}
				m_3DROIs.add(roi);
			}
		}
		// Cached regions whose annotation is gone are dropped. This pruning happens only when
		// fewer region annotations exist than cached models.
		if(allRegions.size() < m_AllRegions.size()) {
			HashMap<Integer, RegionModel> temp = new HashMap<Integer, RegionModel>();
			Set<Integer> set = m_AllRegions.keySet();
			Iterator<Integer> i = set.iterator();
			while(i.hasNext()) {
				Integer regionId = i.next();
				if(allRegions.contains(regionId))
					temp.put(regionId, m_AllRegions.get(regionId));
			}
			m_AllRegions = temp;
			fireAnnotationChangeEvent(13, m_UIKey);
		}
	}
	/**
	 * Looks if the absolute value of coordinates is below 0.005 for all the three coordinates of a vector
	 * product. Gives TRUE only if all the coordinates are "parallel".
	 * @param cross Vector created from the cross product of two original vectors to test their parallelism.
	 * @return TRUE, if the three coordinates of the vector are not above 0.005.
	 */
	protected boolean parallel(Vector3d cross) {
		boolean parallel = true;
		double abs = Math.abs(cross.x);
		if(abs > 0.005) parallel = false;
		abs = Math.abs(cross.y);
		if(parallel && abs > 0.005) parallel = false;
		abs = Math.abs(cross.z);
		if(parallel && abs > 0.005) parallel = false;
		return parallel;
	}
	/**
	 * Compares the integer parts of the dot products of two centers with the normal.
	 * @param normal Normal of a plane.
	 * @param center1 Center of a cview.
	 * @param center2 Center of the same panel (module).
	 * @return
	 */
	protected boolean sameLevel(Vector3d normal, Vector3d center1, Vector3d center2) {
		boolean sameLevel = true;
		// The int casts truncate toward zero. For example, 12.9 and 12.1 both become 12 and count
		// as the same level. Any value from -0.99 to 0.99 becomes 0, so the band around zero is
		// twice as wide as the others.
		int dotProd1 = (int)(normal.x * center1.x + normal.y * center1.y + normal.z * center1.z);		// Getting rid of decimals
		int dotProd2 = (int)(normal.x * center2.x + normal.y * center2.y + normal.z * center2.z);
		if(dotProd1 != dotProd2) sameLevel = false;
		return sameLevel;
	}
	/**
	 * Gets all the lengths of the particular panel (module) set by this controller. 
	 * @param moduleKey
	 * @param slice
	 * @return A vector of only those lengths on the required slice of the panel (module).
	 */
	public Vector<Length2D> getLengths(String moduleKey, int slice) {
		Vector<Length2D> lengths = m_LengthStorage.get(moduleKey); 
		// The storage vectors for a module key are created only when its first listener registers.
		// The create, store and get methods call get(moduleKey) without a null check, so the key
		// must be registered first.
		Vector<Length2D> lv = new Vector<Length2D>();
		for(int i=0; i<lengths.size(); i++) {
			Length2D l = lengths.get(i);
			if(l.getSlice() == slice) {
				lv.add(l);
			}
		}
		return lv;
	}
	/**
	 * Gets all the angles of the particular panel (module) set by this controller. 
	 * @param moduleKey
	 * @param slice
	 * @return A vector of only those angles on the required slice of the panel (module).
	 */
	public Vector<Angle2D> getAngles(String moduleKey, int slice) {
		Vector<Angle2D> angles = m_AngleStorage.get(moduleKey); 
		Vector<Angle2D> av = new Vector<Angle2D>();
		for(int i=0; i<angles.size(); i++) {
			Angle2D a = angles.get(i);
			if(a.getSlice() == slice) {
				av.add(a);
			}
		}
		return av;
	}
	/**
	 * Gets all the texts of the particular panel (module) set by this controller. 
	 * @param moduleKey
	 * @param slice
	 * @return A vector of only those texts on the required slice of the panel (module).
	 */
	public Vector<Text2D> getTexts(String moduleKey, int slice) {
		Vector<Text2D> texts = m_TextStorage.get(moduleKey);
		Vector<Text2D> tv = new Vector<Text2D>();
		for(int i=0; i<texts.size(); i++) {
			Text2D t = texts.get(i);
			if(t.getSlice() == slice) {
				// Stores each coordinate as an integer in thousandths, rounded by adding 0.5
				// before the int cast. For example, 12.3456 becomes 12345.6 + 0.5 = 12346.1,
				// stored as 12346. The cast truncates toward zero, so a negative value is not
				// rounded the same way: -0.0004 gives -0.4 + 0.5 = 0.1, stored as 0.
				tv.add(t);
			}
		}
		return tv;
	}
	/**
	 * Gets all the ROIs of the particular panel (module) set by this controller. 
	 * @param moduleKey
	 * @param slice
	 * @return A vector of only those ROIs on the required slice of the panel (module).
	 */
	public Vector<ROI2D> getROIs(String moduleKey, int slice) {
		Vector<ROI2D> roi2Ds = m_2DROIStorage.get(moduleKey); 
		Vector<ROI2D> tv = new Vector<ROI2D>();
		for(int i=0; i<roi2Ds.size(); i++) {
			ROI2D t = roi2Ds.get(i);
			if(t.getSlice() == slice) {
				tv.add(t);
			}
		}
		return tv;
	}
	/**
	 * Stores the current length as a new view of the image. A length with less than two points is removed.
	 */
	public void storeLength() {
		if(m_CurrentLength == null)
			return;
		String moduleKey = m_CurrentLength.getModuleKey();
		// A length needs at least two control points. A shorter one is only removed from storage
		// and is never written to the image.
		if(m_CurrentLength.getCtrlPnts().size() < 2) {
			Vector<Length2D> lengths = m_LengthStorage.get(moduleKey); 
			lengths.remove(m_CurrentLength);
		} else if(!m_CurrentLength.stored()) {
			// When finish() returns true, nothing is stored in this call.
			if(m_CurrentLength.finish()) {
				return;
			}
			Point3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			Point3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
			canno.setColor(m_CurrentLength.getColor());
			addPoints(canno, pnts);
			addLabels(canno, labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			// The annotation number is taken only after addAnnotation, and it is then used as the
			// first field of the view name.
			m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
			// The slice is rounded half up before being saved as view attribute 8. For example,
			// 14.5 is saved as 15.
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice()+0.5));
			// m_Orientation must be a CrossCubeOrientation for storing to work.
			CView3d view = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if(crossAttribs != null)
				attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
			view.setViewName(name);
			view.setViewType(4);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(view, 4);
			fireAnnotationChangeEvent(2, moduleKey); 
		}
	}
	public void updateLength(Length2D len) {
		int annoNum = len.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation oldanno = m_Annotations.get(cview);
			if(oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = len.getModuleKey();
		Point3d[] pnts = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
		Point3d[] labelPos = convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
		// Only children of type 26 are plane polygons, the type written by storeFreeRegion and
		// update3DROI. Each one becomes its own point vector, in child order.
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
		canno.setColor(len.getColor());
		// The existing annotation number is kept so that updateAnnotation replaces the stored
		// annotation instead of adding a new one. If no view matches, oldName stays null and
		// viewId stays 0.
		canno.setAnnotationNumber(annoNum);
		addPoints(canno, pnts);
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, (int)(len.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
	}
	/**
	 * Updates the annotation and the view of an already stored angle.
	 */
	public void updateAngle(Angle2D ang) {
		int annoNum = ang.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation oldanno = m_Annotations.get(cview);
			// Only types 3 to 10 are handled; any other type changes nothing.
			if(oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = ang.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);
		Point3d[] pnts = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
		Point3d[] labelPos = convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
		canno.setColor(ang.getColor());
		canno.setAnnotationNumber(annoNum);
		addPoints(canno, pnts);
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
		String name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, (int)(ang.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
	}
	/**
	 * Stores the current angle as a new view of the image.
	 */
	public void storeAngle() {
		if(m_CurrentAngle == null)
			return;
		if(!m_CurrentAngle.stored()) {
			if(m_CurrentAngle.finish()) {
				return;
			}
			String moduleKey = m_CurrentAngle.getModuleKey();
			// Each color falls back to red when its setting is missing. Settings 520 to 529 pair
			// with the fields exactly as in setDefaultColor.
			Point3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), moduleKey, m_CurrentAngle.getSlice());
			Point3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(), moduleKey, m_CurrentAngle.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
			canno.setColor(m_CurrentAngle.getColor());
			addPoints(canno, pnts);
			addLabels(canno, labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			int annoNum = canno.getAnnotationNumber();
			m_CurrentAngle.setAnnotationNumber(annoNum);
			String name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice()+0.5));
			CView3d view = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if(crossAttribs != null)
				attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
			view.setViewName(name);
			view.setViewType(4);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(view, 4);
			fireAnnotationChangeEvent(2, moduleKey); 
		}
	}
	/**
	 * Stores the current text or arrow as a new view of the image.
	 */
	public void storeText() {
		if(m_CurrentText == null)
			return;
		if(!m_CurrentText.stored()) {
			Point3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			Point3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
					(m_CurrentText.getType() == 5 ? 11 : 2));
			canno.setColor(m_CurrentText.getColor());
			// Only the first converted point is used, so the text needs at least one control
			// point.
			Point3d pnt = pnts[0];
			canno.setPoint1(
					(int)(pnt.x * 1000 + 0.5),
					(int)(pnt.y * 1000 + 0.5),
					(int)(pnt.z * 1000 + 0.5));
			addLabels(canno, labelPos);
			// If the length is not finished, it is stored when it has at least two points and
			// removed otherwise. In both cases listeners get event 6.
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());
			String moduleKey = m_CurrentText.getModuleKey();
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice()+0.5));
			CView3d view = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if(crossAttribs != null)
				attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
			view.setViewName(name);
			view.setViewType(4);
			view.setViewAttributes(attributes);
			// Once m_CurrentKey is null, a later conclude() does nothing until a new object is
			// created.
			m_ImageController.addVoxelCubeView(view, 4);
			fireAnnotationChangeEvent(3, moduleKey); 
		}
	}
	/**
	 * Updates the annotation and the view of an already stored text.
	 * @param text
	 */
	public void updateText(Text2D text) {
		int annoNum = text.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			// The value is split on a single tab or space. Lengths and angles read sp[1], so their
			// value must have at least two tokens. ROIs read sp[0] to sp[3], so their value must
			// have four.
			CAnnotation oldanno = m_Annotations.get(cview);
			if(oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				// "PS" takes the X plane dimensions, and any key ending in "A" takes the Z plane
				// dimensions. The conversion below runs only for "X", "Y" and "Z"; other keys only
				// get their sizes set.
				break;
			}
		}
		String moduleKey = text.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);
		Point3d[] pnts = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
		Point3d[] labelPos = convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
				(text.getType() == 5 ? 11 : 2));
		canno.setColor(text.getColor());
		canno.setAnnotationNumber(annoNum);
		Point3d pnt = pnts[0];
		canno.setPoint1(
				(int)(pnt.x * 1000 + 0.5),
				(int)(pnt.y * 1000 + 0.5),
				(int)(pnt.z * 1000 + 0.5));
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, (int)(text.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
	}
	/**
	 * Stores the current ROI if there is one and if it is not stored.
	 */
	public void storeROI() {
		if(m_Current2DROI == null)
			return;
		if(!m_Current2DROI.stored()) {
			Point3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			Point3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
					(m_Current2DROI.getType() == 7 ? 16 : 15));
			canno.setColor(m_Current2DROI.getColor());
			addPoints(canno, pnts);
			addLabels(canno, labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());
			String moduleKey = m_Current2DROI.getModuleKey();
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " +
					m_Current2DROI.getValue() + ":" + 
					m_Current2DROI.getMean() + ":" + 
					m_Current2DROI.getStd() + ":" + 
					m_Current2DROI.getMin() + ":" + 
					m_Current2DROI.getMax();
			LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice()+0.5));
			CView3d view = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if(crossAttribs != null)
				attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
			view.setViewName(name);
			view.setViewType(4);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(view, 4);
			fireAnnotationChangeEvent(4, moduleKey); 
		}
	}
	/**
	 * Stores the current ROI3D if there is one and if it is not stored.
	 */
	public void store3DROI(String moduleKey) {
		if(m_Current3DROI == null)
			return;
		// A 3D ROI is stored only once it is done and has not been stored before.
		if(!m_Current3DROI.stored() && m_Current3DROI.done()) {
			Point3d[] pnts = m_Current3DROI.getCtrlPoints();
			Point3d[] labelPos = m_Current3DROI.getLabelPosArray();
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
					(m_Current3DROI.getType() == 9 ? 18 : 17));
			canno.setColor(m_Current3DROI.getColor());
			addPoints(canno, pnts);
			addLabels(canno, labelPos);
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_Current3DROI.setAnnotationNumber(canno.getAnnotationNumber());
			String uiKey = m_Current3DROI.getModuleKey();
			String name = canno.getAnnotationNumber() + ":" + uiKey + ":" + ResImg.L_3DROI + " " +
					m_Current3DROI.getValue() + ":" + 
					m_Current3DROI.getMean() + ":" + 
					m_Current3DROI.getStd() + ":" + 
					m_Current3DROI.getMin() + ":" + 
					m_Current3DROI.getMax();
			LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(0);
			CView3d cview = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
			cview.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
			cview.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
			cview.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
			LinkedList<ViewAttrib> crossAttribs = cview.getViewAttributes();
			if(crossAttribs != null)
				attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
			cview.setViewName(name);
			cview.setViewType(4);
			cview.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(cview, 4);
			fireAnnotationChangeEvent(11, uiKey); 
		}
	}
	/**
	 * Stores a grown free region as an annotation with its planes as children and registers its RegionModel.
	 * @param roi
	 * @param pointArray
	 * @param moduleKey
	 * @param regioModel
	 */
	public void storeFreeRegion(ROI3D roi, Vector<Vector<Point3d>> pointArray, String moduleKey, RegionModel regioModel) {
		Point3d[] pnts = roi.getCtrlPoints();
		Point3d[] labelPos = roi.getLabelPosArray();
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 25);
		canno.setColor(roi.getColor());	 
		addPoints(canno, pnts);
		addLabels(canno, labelPos);
		for(Vector<Point3d> points : pointArray) {					// Adding child annotations (plane lines)
			CAnnotation planeAnno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 26);
			addPoints(planeAnno, points);
			canno.addChild(planeAnno);
		}
		m_VoxelCube.getCImage().addAnnotation(canno);
		roi.setAnnotationNumber(canno.getAnnotationNumber());
		int annoNumber = roi.getAnnotationNumber();
		// Only every second vertex (index 0, 2, 4, ...) becomes a control point. Only the first
		// one gets the label.
		m_CurrentRegionId = annoNumber;
		Integer ID = new Integer(annoNumber);
		regioModel.setId(annoNumber);
		// The model goes into both maps, so update3DROIs reuses it instead of growing it again.
		m_AllRegions.put(ID, regioModel);
		m_VisibleRegions.put(ID, regioModel);
		String uiKey = roi.getModuleKey();
		String name = canno.getAnnotationNumber() + ":" + uiKey + ":" + ResImg.L_REGION + " " +
				roi.getValue() + ":" + 
				roi.getMean() + ":" + 
				roi.getStd() + ":" + 
				roi.getMin() + ":" + 
				roi.getMax() + ":" + 
				roi.getRegionVolume() + ":" + 
				roi.getRegionColor().getRGB();
		LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(0);
		CView3d cview = ((CrossCubeOrientation)m_Orientation).getOrganizedView(moduleKey);
		cview.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X));
		cview.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y));
		// The four tokens come from updatePlanarModels, which joins name fields 3 to 6 into the
		// value. They are passed in that order as two doubles followed by two integers.
		cview.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z));
		LinkedList<ViewAttrib> crossAttribs = cview.getViewAttributes();
		if(crossAttribs != null)
			attributes.addAll(crossAttribs);	// Append ViewAttribs with the planar slice controls too.
		cview.setViewName(name);
		cview.setViewType(4);
		cview.setViewAttributes(attributes);
		m_ImageController.addVoxelCubeView(cview, 4);
	}
	/**
	 * Fires repaint ROI 3D.
	 */
	public void repaintROI3D() {
		fireAnnotationChangeEvent(12, m_UIKey); 
	}
	/**
	 * Sets current region ROI.
	 * @param annoNum
	 */
	public void setCurrentRegionROI(int annoNum) {
		m_CurrentRegionId = annoNum;
	}
	/**
	 * Updates annotation replacing old annotated ROI by a new one.
	 */
	public void updateROI(ROI2D roi) {
		int annoNum = roi.getAnnotationNumber();
		String oldName = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation oldanno = m_Annotations.get(cview);
			if(oldanno.getAnnotationNumber() == annoNum) {
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = roi.getModuleKey();
		Point3d[] pnts = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
		Point3d[] labelPos = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(),
				(roi.getType() == 7 ? 16 : 15));
		canno.setColor(roi.getColor());
		canno.setAnnotationNumber(annoNum);
		addLabels(canno, labelPos);
		addPoints(canno, pnts);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " +
				roi.getValue() + ":" + 
				roi.getMean() + ":" + 
				roi.getStd() + ":" + 
				roi.getMin() + ":" + 
				roi.getMax();
		LinkedList<ViewAttrib> attributes = createPlanarViewAttribs(viewId, moduleKey, (int)(roi.getSlice()+0.5));
		m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
	}
	/**
	 * Updates annotation replacing old annotated ROI3D by a new one. If it is a free region, then its planar
	 * polygons are added as children too.
	 */
	public void update3DROI(ROI3D roi) {
		int annoNum = roi.getAnnotationNumber();
		String oldName = null;
		CAnnotation oldanno = null;
		int viewId = 0;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation anno = m_Annotations.get(cview);
			if(anno.getAnnotationNumber() == annoNum) {
				oldanno = anno;
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		int annotype;
		boolean freeRegion = false;
		if(roi.getType() == 9) {
			annotype = 18;
		} else if(roi.getType() == 10) {
			annotype = 17;
		} else if(roi.getType() == 11) {
			annotype = 24;
		} else if(roi.getType() == 12) {
			annotype = 23;
		} else if(roi.getType() == 14) {
			annotype = 25;
			freeRegion = true;
		} else {
			return;
		}
		// Any unfinished object is concluded before a new one starts, because only one current
		// object is tracked.
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), annotype);
		canno.setColor(roi.getColor());
		canno.setAnnotationNumber(annoNum);
		if(freeRegion && oldanno != null) {
			// The plane children are copied from the annotation found above, because the ROI
			// itself does not carry its planes.
			Vector<Vector<Point3d>> freeRegPlanes = getFreeRegionPlanes(oldanno);
			for(Vector<Point3d> points : freeRegPlanes) {					// Adding child annotations (plane lines)
				CAnnotation planeAnno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 26);
				addPoints(planeAnno, points);
				canno.addChild(planeAnno);
			}
		}
		// The unfinished length is added to storage straight away so it can be drawn. conclude or
		// storeLength removes it if it ends up with too few points.
		String moduleKey = roi.getModuleKey();
		Point3d[] pnts = roi.getCtrlPoints();
		addPoints(canno, pnts);
		// For a non-free region the seed point is appended after the 8 corners. update3DROIs reads
		// every vertex past the eighth as a seed point.
		if(!freeRegion && roi.regionROI()) {			// Region (no free region) must contain seed point.
			Point3d seed = roi.getSeedPoint();
			addPoint(canno, seed);
		}
		Point3d[] labelPos = roi.getLabelPosArray();
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + (roi.regionROI() ? ResImg.L_REGION : ResImg.L_3DROI) + " " +
				roi.getValue() + ":" + 
				roi.getMean() + ":" + 
				roi.getStd() + ":" + 
				roi.getMin() + ":" + 
				roi.getMax();
		if(roi.regionROI()) {
			if(freeRegion) {
				// Free region names have no threshold fields, so on reload the thresholds are read
				// only for non-free regions.
				name +=
				":" + roi.getRegionVolume() +
				":" + roi.getRegionColor().getRGB();
			} else {
				name +=
				":" + roi.getRegionVolume() + 
				":" + roi.getRegionColor().getRGB() + 
				":" + roi.getGlobalThreshold() + 
				":" + roi.getLocalThreshold() + 
				":" + roi.getFilterOptions();
			}
		}
		LinkedList<ViewAttrib> attributes = createROI3DViewAttribs(viewId);
		m_ImageController.updateView(m_VoxelCube, 4, oldName, name, attributes);
	}
    public void sliceChangePerformed(SliceChangeEvent event) {
    	int id = event.getID();
    	// Events 19 and 27 rebuild the planar models and refresh the ROIs. Events 23, 24, 25 and
    	// 11 only repaint.
    	if(id == 19 || id == 27) {
    		SliceController sc = (SliceController)event.getSource();
    		updatePlanarModels();
    		refresh3DROIs();
    		viewPointChanged();
    	} else if(id == 23 || id == 24 || id == 25 || id == 11) {
    		viewPointChanged();
    	} else if(id == 20) {
    		// Event 20 only replaces the annotation table. The planar storage and the 3D ROIs keep
    		// their content until the next rebuild.
    		m_Annotations = new Hashtable<CView3d, CAnnotation>();
    	}
	}
	protected void fireAnnotationChangeEvent(int type, String moduleKey) {
		AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
		Object[] listeners = m_EventListeners.getListenerList();
		// EventListenerList stores class and listener alternately. Walking backwards over the
		// pairs notifies the most recently added listener first.
		for(int i = listeners.length-2; i>=0; i-=2) {
			if(listeners[i] == AnnotationChangeListener.class) {
				((AnnotationChangeListener)listeners[i+1]).
					annotationChangePerformed(changeEvent);
			}
		}
	}
	/**
	 * Creates the view attributes of a planar annotation.
	 * @param viewId
	 * @param moduleKey
	 * @param slice
	 * @return
	 */
	protected LinkedList<ViewAttrib> createPlanarViewAttribs(int viewId, String moduleKey, int slice) {
		SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		attributes.add(createViewAttrib(viewId, 8, moduleKey, slice));
		attributes.add(createViewAttrib(viewId, 4, moduleKey,  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness(moduleKey)
						)).doubleValue()));
		attributes.add(createViewAttrib(viewId, 5, moduleKey,  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getDistance(moduleKey)
						)).doubleValue()));
		attributes.add(createViewAttrib(viewId, 6, moduleKey,  grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));
		return attributes;
	}
	/**
	 * Creates the view attributes of a 3D ROI for all three modules.
	 * @param viewId
	 * @return
	 */
	protected LinkedList<ViewAttrib> createROI3DViewAttribs(int viewId) {
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		// X
		attributes.add(createViewAttrib(viewId, 4, "X",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("X")
						)).doubleValue()));
		attributes.add(createViewAttrib(viewId, 5, "X",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getDistance("X")
						)).doubleValue()));
		SliceController.Grid grid = m_SliceController.getPanelGrid("X");
		attributes.add(createViewAttrib(viewId, 6, "X",  grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, "X", grid.getRowCnt()));
		// Y
		attributes.add(createViewAttrib(viewId, 4, "Y",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("Y")
						)).doubleValue()));
		attributes.add(createViewAttrib(viewId, 5, "Y",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getDistance("Y")
						)).doubleValue()));
		// A plane is keyed by its slice, so a new plane on the same slice replaces the earlier
		// one.
		grid = m_SliceController.getPanelGrid("Y");
		attributes.add(createViewAttrib(viewId, 6, "Y",  grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, "Y", grid.getRowCnt()));
		// Z
		attributes.add(createViewAttrib(viewId, 4, "Z",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getThickness("Z")
						)).doubleValue()));
		attributes.add(createViewAttrib(viewId, 5, "Z",  
				Double.valueOf(m_DecimalFormat.format(
							m_SliceController.getDistance("Z")
						)).doubleValue()));
		grid = m_SliceController.getPanelGrid("Z");
		attributes.add(createViewAttrib(viewId, 6, "Z",  grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, "Z", grid.getRowCnt()));
		return attributes;
	}
	/**
	 * Creates one view attribute.
	 * @param attribType
	 * @param moduleKey
	 * @param value
	 * @return
	 */
	protected ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, int value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setIntValue(value);
		return viewAttr;
	}
	protected ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, double value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setDoubleValue(value);
		return viewAttr;
	}
	protected ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, String value) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID(viewId);
		viewAttr.setModuleKey(moduleKey);
		viewAttr.setAttribType(attribType);
		viewAttr.setStringValue(value);
		return viewAttr;
	}
	public CView3d getView(int annotationNumber) {
		CView3d targetCView = null;
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			// The event is fired only when a series existed, and the module is cleared after it so
			// the next plane can start a new series.
			CAnnotation anno = m_Annotations.get(cview);
			if(anno.getAnnotationNumber() == annotationNumber) {
				targetCView = cview;
				break;
			}
		}
		return targetCView;
	}
	/**
	 * Fires a regenerate request to the listeners.
	 */
	public void regenerate() {
		fireAnnotationChangeEvent(9, null);
	}
	private HashMap<Integer, RegionModel> m_AllRegions = new HashMap<Integer, RegionModel>();
	private HashMap<Integer, RegionModel> m_VisibleRegions = new HashMap<Integer, RegionModel>();
	/**
	 * Turns the ROI into a region and grows it from its seed point.
	 * @param roi
	 */
	public void growRegion(ROI3D roi) {
		long t1 = System.nanoTime();
		int annoNumber = roi.getAnnotationNumber();
		// The orientation comes from the view whose annotation number matches. If none matches,
		// the default orientation of the cube is used.
		CubeOrientation orientation = new CubeOrientation(m_VoxelCube);			// Loaded object can be rotated.
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation anno = m_Annotations.get(cview);
			if(anno.getAnnotationNumber() == annoNumber) {		// Rotate according to the view belonging to the ROI.
				orientation.setView(cview);
				break;
			}
		}
		RegionModel model = new RegionModel(roi);
		// toRegion runs before growing, so the model is built from the ROI in its region form.
		roi.toRegion();
		RegionGrow rg = new RegionGrow(m_VoxelCube);
		rg.growFromSeedPoint(model, roi, orientation);
		System.out.println("Alloc + Grow time:" + (float)(((System.nanoTime() - t1)/1e6)) + " us");
		m_CurrentRegionId = annoNumber;
		Integer ID = new Integer(annoNumber);
		model.setId(annoNumber);
		// The in-progress objects are dropped before the models are rebuilt from the new
		// annotations.
		m_AllRegions.put(ID, model);
		m_VisibleRegions.put(ID, model);
		// update3DROI rewrites the stored annotation with the seed point and region fields, so the
		// region can be rebuilt on reload.
		update3DROI(roi);
		fireAnnotationChangeEvent(13, m_UIKey);
	}
	/**
	 * Grows the current Free Region plane series into a region and clears the series.
	 */
	public void growCurrentFreeRegion() {
		if(m_CurrentFreeRegionModule == null)
			return;
		// The current series is grown, then the planes are cleared and the module is reset. The
		// next plane will start a new series.
		growFreeRegion(m_FreeRegionPlanes, m_CurrentFreeRegionModule, m_Orientation);
		m_FreeRegionPlanes.clear();
		fireAnnotationChangeEvent(5, m_CurrentFreeRegionModule); 		// Update the panel.
		m_CurrentFreeRegionModule = null;
	}
	/**
	 * Grows a region bounded by the given Free Region planes and stores it. At least two planes are needed.
	 * @param planes
	 * @param moduleKey
	 * @param orientation
	 * @see #growCurrentFreeRegion()
	 */
	public void growFreeRegion(HashMap<Integer, FreeROI2D> planes, String moduleKey, CubeOrientation orientation) {
		// At least two planes are needed to bound a region.
		if(planes.size() < 2 || moduleKey == null)
			return;
		// All storage vectors are replaced with empty ones before rebuilding, so no earlier
		// entries survive.
		long t1 = System.nanoTime();
		boolean first = true;
		double m_MinX = 0, m_MaxX = 0, m_MinY = 0, m_MaxY = 0, m_MinZ = 0, m_MaxZ = 0;// Search mask margin
		Vector<Vector<Point3d>> pointArray = new Vector<Vector<Point3d>>();
		Vector<Vector<Point3d>> ctrlPointArray = new Vector<Vector<Point3d>>();
		List<Integer> keys = new ArrayList<Integer>(planes.keySet());
		// The slices are sorted in ascending order, so the planes reach the region grower in slice
		// order.
		Collections.sort(keys);									// Sort the list of selected slices
		for(Integer key : keys) {
			FreeROI2D fr2d = planes.get(key);
			Vector<Point3d> points = fr2d.getPoints();
			Vector<Point3d> ctrlPnts = fr2d.getCtrlPnts();
			pointArray.add(points);
			ctrlPointArray.add(ctrlPnts);
			// Each polygon's bounds are widened by one voxel on every side, giving the search mask
			// a margin.
			int minx = fr2d.getMinX() - 1, maxx = fr2d.getMaxX() + 1, miny = fr2d.getMinY() - 1, maxy = fr2d.getMaxY() + 1, minz = fr2d.getMinZ() - 1, maxz = fr2d.getMaxZ() + 1;
			if(first) {
				m_MinX = minx;
				m_MinY = miny;
				m_MinZ = minz;
				m_MaxX = maxx;
				m_MaxY = maxy;
				m_MaxZ = maxz;
				first = false;
			}
			if(minx < m_MinX) {
				m_MinX = minx;
			}
			if(maxx > m_MaxX) {
				m_MaxX = maxx;
			}
			if(miny < m_MinY) {
				m_MinY = miny;
			}
			if(maxy > m_MaxY) {
				// The view name has the form "annotationNumber:moduleKey:data...". At least two
				// fields are needed, and sp[1] selects the plane.
				m_MaxY = maxy;
			}
			if(minz < m_MinZ) {
				m_MinZ = minz;
			}
			if(maxz > m_MaxZ) {
				m_MaxZ = maxz;
			}
		}
		// We have to subtract the corner of the box search mask from the points.
		Point3d min = new Point3d(m_MinX+1, m_MinY+1, m_MinZ+1);
		for(Vector<Point3d> points : pointArray) {
			for(Point3d pnt : points) {
				pnt.sub(min);
			}
		}
		// A cross product whose components are all at most 0.005 counts as parallel. For unit
		// vectors this means an angle within about 0.29 degrees, since sin(0.29 degrees) is about
		// 0.005. ROIs need all three base axes to match; other planar annotations only need the
		// plane normal.
		Color regionColor = null;
		// ROI view names hold the statistics in fields 3 to 6, so the ROI value is rebuilt from
		// them with spaces between.
		Point3d[] roiCtrls = new Point3d[8];
		Point3d[] regRoiCtrls = new Point3d[8];
		Point3d regionDimensions = new Point3d(m_MaxX - m_MinX, m_MaxY - m_MinY, m_MaxZ - m_MinZ);
		// The plane bounds are mapped back to volume axes per plane. Corners 0 to 3 form the lower
		// face and 4 to 7 the upper face, in the order expected by the ROI.
		if(moduleKey.equals("Z")) {					// 0123 lower and 4567 upper corners
			roiCtrls[0] = new Point3d(m_MinX, m_MinY, m_MinZ);
			roiCtrls[1] = new Point3d(m_MaxX, m_MinY, m_MinZ);
			// A non-ROI annotation must also lie on the current slice level of the panel. The
			// check compares the truncated distances of the two centers along the normal.
			roiCtrls[2] = new Point3d(m_MaxX, m_MaxY, m_MinZ);
			roiCtrls[3] = new Point3d(m_MinX, m_MaxY, m_MinZ);
			roiCtrls[4] = new Point3d(m_MaxX, m_MinY, m_MaxZ);
			roiCtrls[5] = new Point3d(m_MinX, m_MinY, m_MaxZ);
			roiCtrls[6] = new Point3d(m_MinX, m_MaxY, m_MaxZ);
			roiCtrls[7] = new Point3d(m_MaxX, m_MaxY, m_MaxZ);
			regionColor = Color.BLUE;
		} else if(moduleKey.equals("Y")) {
			roiCtrls[0] = new Point3d(m_MinX, m_MinZ, m_MinY);
			roiCtrls[1] = new Point3d(m_MaxX, m_MinZ, m_MinY);
			roiCtrls[2] = new Point3d(m_MaxX, m_MaxZ, m_MinY);
			roiCtrls[3] = new Point3d(m_MinX, m_MaxZ, m_MinY);
			roiCtrls[4] = new Point3d(m_MaxX, m_MinZ, m_MaxY);
			roiCtrls[5] = new Point3d(m_MinX, m_MinZ, m_MaxY);
			roiCtrls[6] = new Point3d(m_MinX, m_MaxZ, m_MaxY);
			roiCtrls[7] = new Point3d(m_MaxX, m_MaxZ, m_MaxY);
			regionColor = Color.GREEN;
		} else if(moduleKey.equals("X")) {
			roiCtrls[0] = new Point3d(m_MinZ, m_MinX, m_MinY);
			roiCtrls[1] = new Point3d(m_MaxZ, m_MinX, m_MinY);
			roiCtrls[2] = new Point3d(m_MaxZ, m_MaxX, m_MinY);
			roiCtrls[3] = new Point3d(m_MinZ, m_MaxX, m_MinY);
			roiCtrls[4] = new Point3d(m_MaxZ, m_MinX, m_MaxY);
			roiCtrls[5] = new Point3d(m_MinZ, m_MinX, m_MaxY);
			roiCtrls[6] = new Point3d(m_MinZ, m_MaxX, m_MaxY);
			roiCtrls[7] = new Point3d(m_MaxZ, m_MaxX, m_MaxY);
			regionColor = Color.RED;
		} else {
			System.out.println("Veird module. Throw not supported exception...");
			return;
		}

	    regRoiCtrls[0]=new Point3d(m_MinX, m_MinY, m_MinZ);
	    regRoiCtrls[1]=new Point3d(m_MaxX, m_MinY, m_MinZ);
	    regRoiCtrls[2]=new Point3d(m_MaxX, m_MaxY, m_MinZ);
	    regRoiCtrls[3]=new Point3d(m_MinX, m_MaxY, m_MinZ);

	    regRoiCtrls[4]=new Point3d(m_MaxX, m_MinY, m_MaxZ);
	    regRoiCtrls[5]=new Point3d(m_MinX, m_MinY, m_MaxZ);
	    regRoiCtrls[6]=new Point3d(m_MinX, m_MaxY, m_MaxZ);
	    regRoiCtrls[7]=new Point3d(m_MaxX, m_MaxY, m_MaxZ);
	   
		ROI3D roi = new ROI3D(m_Stroke, m_CubeColor, true, m_VoxelCube.getPixelSizeMM(), 
				m_UIKey + "O" + moduleKey, 14, orientation);
		roi.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		// Corners are rotated into the volume only when the orientation carries a rotation.
		if(orientation.rotationSet()) {
			Point3d[] rotatedRoiCtrls = new Point3d[8];
			RotationMatrix matrix = orientation.getRotationMatrix(moduleKey);
			for (int i = 0; i < roiCtrls.length; i++) {
				rotatedRoiCtrls[i] = matrix.rotatePnt(roiCtrls[i]);
			}
			roi.setCtrlPoints(rotatedRoiCtrls);
		} else {
		    roi.setCtrlPoints(roiCtrls);
		}
		roi.updateLabelPositions();
		roi.setEditColor(m_EditColor);
		double[] res = m_VoxelCube.getCubicalHU(roi.getCornerPoint(), roi.getXVec(), roi.getYVec(), roi.getZVec(),
				roi.getXDim(), roi.getYDim(), roi.getZDim(), /*round*/false);
		// getCubicalHU returns its results in the order 0, 3, 1, 2 relative to setStatistics: two
		// doubles, then two values cast to int.
		roi.setStatistics(res[0], res[3], (int)res[1], (int)res[2]);
		roi.setRegionColor(regionColor);
		RegionModel model = new RegionModel(roi);
		RegionGrow rg = new RegionGrow(m_VoxelCube);
		rg.growFromPlanesRegion(model, roi, regionDimensions, orientation, pointArray, moduleKey);
		System.out.println("Alloc + Grow time:" + (float)(((System.nanoTime() - t1)/1e6)) + " us");
		// The sorted control points, not the shifted outline points, are saved as plane children.
		// loadFreeRegion rebuilds outlines from them.
		storeFreeRegion(roi, ctrlPointArray, moduleKey, model);
		fireAnnotationChangeEvent(13, m_UIKey);
	}
	/**
	 * Grows the region of the ROI again from its seed point, replacing the previous region.
	 * @param roi
	 */
	public void redoRegion(ROI3D roi) {
		long t1 = System.nanoTime();
		int annoNumber = roi.getAnnotationNumber();
		Integer ID = new Integer(annoNumber);
		CubeOrientation orientation = new CubeOrientation(m_VoxelCube);			// Loaded object can be rotated.
		Enumeration e = m_Annotations.keys();
		while(e.hasMoreElements()) {
			CView3d cview = (CView3d)e.nextElement();
			CAnnotation anno = m_Annotations.get(cview);
			if(anno.getAnnotationNumber() == annoNumber) {		// Rotate according to the view belonging to the ROI.
				orientation.setView(cview);
				break;
			}
		}
		if(m_AllRegions.containsKey(ID)) {					// All regions exist, but not always "visible"
			RegionModel model = m_AllRegions.get(ID);
			m_AllRegions.remove(model);
			m_VisibleRegions.remove(model);
		}
		RegionModel model = new RegionModel(roi);
		roi.toRegion();
		RegionGrow rg = new RegionGrow(m_VoxelCube);
		rg.growFromSeedPoint(model, roi, orientation);
		System.out.println("Alloc + Grow time:" + (float)(((System.nanoTime() - t1)/1e6)) + " us");
		m_CurrentRegionId = annoNumber;
		model.setId(annoNumber);
		m_AllRegions.put(ID, model);
		m_VisibleRegions.put(ID, model);
		update3DROI(roi);
		fireAnnotationChangeEvent(13, m_UIKey);
	}
	/**
	 * Makes the region of a loaded ROI visible, reusing a known region if the ROI has not changed
	 * and growing it from the seed point otherwise.
	 * @param orientation is the orientation of the particular loaded annotation.
	 */
	private void loadRegion(ROI3D roi, CubeOrientation orientation) {
		int annoNumber = roi.getAnnotationNumber();
		Integer ID = new Integer(annoNumber);
		boolean grow = false;
		// A region that is already visible is left alone. A cached model is reused unless
		// model.changed(roi) reports a change.
		if(!m_VisibleRegions.containsKey(ID)) {					// All regions exist, but not always "visible"
			if(m_AllRegions.containsKey(ID)) {
				RegionModel model = m_AllRegions.get(ID);
				if(model.changed(roi)) {
					grow = true;									// roi has been changed: don't reuse region from AllRegions.
					m_AllRegions.remove(model);
				} else {
					model.setColor(roi.getRegionColor());
					m_VisibleRegions.put(ID, model);
				}
			} else {
				grow = true;
			}
			if(grow) {
				RegionModel model = new RegionModel(roi);
				long t1 = System.nanoTime();
				RegionGrow rg = new RegionGrow(m_VoxelCube);
				rg.growFromSeedPoint(model, roi, orientation);
				System.out.println("Alloc + Grow time:" + (float)(((System.nanoTime() - t1)/1e6)) + " us");
				model.setId(annoNumber);
				m_AllRegions.put(ID, model);
				m_VisibleRegions.put(ID, model);
				fireAnnotationChangeEvent(13, m_UIKey);
			}
		}
	}
	/**
	 * Makes the region of a loaded free region ROI visible, reusing a known region or growing it
	 * from the stored plane control points.
	 * @param orientation is the orientation of the particular loaded annotation.
	 * @param planeCtrlArray
	 * @param freeRegModule
	 */
	private void loadFreeRegion(ROI3D roi, CubeOrientation orientation, Vector<Vector<Point3d>> planeCtrlArray, String freeRegModule) {
		int annoNumber = roi.getAnnotationNumber();
		Integer ID = new Integer(annoNumber);
		boolean grow = false;
		// A cached free region is reused without checking whether its ROI has changed.
		if(!m_VisibleRegions.containsKey(ID)) {					// All regions exist, but not always "visible"
			if(m_AllRegions.containsKey(ID)) {
				RegionModel model = m_AllRegions.get(ID);
				model.setColor(roi.getRegionColor());
				m_VisibleRegions.put(ID, model);
			} else {
				grow = true;
			}
			if(grow) {
				RegionModel model = new RegionModel(roi);
				double xSize = roi.getXDim();
				double ySize = roi.getYDim();
				double zSize = roi.getZDim();
				Point3d regionDimensions = new Point3d();	// Region mask size
				Point3d min = new Point3d();
				RotationMatrix matrix = orientation.getRotationMatrix(freeRegModule);
				// The minimum corner is unrotated into the plane frame, and + 1 matches the shift
				// used in growFreeRegion.
				Point3d corner = matrix.unrotatePnt(roi.getCtrlPoints()[0]);	// minimum corner
				if(freeRegModule.equals("X")) {
					regionDimensions.set(ySize, zSize, xSize);
					min.set(corner.y + 1, corner.z + 1, corner.x + 1);
				} else if(freeRegModule.equals("Y")) {
					regionDimensions.set(xSize, zSize, ySize);
					min.set(corner.x + 1, corner.z + 1, corner.y + 1);
				} else if(freeRegModule.equals("Z")) {
					regionDimensions.set(xSize, ySize, zSize);
					min.set(corner.x + 1, corner.y + 1, corner.z + 1);
				}
				Vector<Vector<Point3d>> planeGeneralPaths = new Vector<Vector<Point3d>>();
				for(Vector<Point3d> planeCtrls : planeCtrlArray) {
					// Each stored control polygon is resampled as a Catmull-Rom spline with 30 as
					// the sampling argument, then shifted to mask coordinates.
					Vector<Point3d> generalPath = SplineFactory.createCatmullRom(planeCtrls, 30);
					for(Point3d pnt : generalPath) {
						pnt.sub(min);
					}
					planeGeneralPaths.add(generalPath);
				}
				long t1 = System.nanoTime();
				RegionGrow rg = new RegionGrow(m_VoxelCube);
				rg.growFromPlanesRegion(model, roi, regionDimensions, orientation, planeGeneralPaths, freeRegModule);
				System.out.println("Alloc + Grow time:" + (float)(((System.nanoTime() - t1)/1e6)) + " us");
				model.setId(annoNumber);
				m_AllRegions.put(ID, model);
				m_VisibleRegions.put(ID, model);
				fireAnnotationChangeEvent(13, m_UIKey);
			}
		}
	}
	/**
	 * Fills the model with a test blob: a rectangular block with a 5 voxel margin and a cut-out corner.
	 * Bit position is x + y*xSize + z*xSize*ySize.
	 * @param model
	 * @param xSize
	 * @param ySize
	 * @param zSize
	 */
	private void createRectangularSpeudoBlob(RegionModel model, int xSize, int ySize, int zSize) {
		int arrayLen = xSize * ySize * zSize;
		// The bit count is rounded up to whole bytes. For example, 10×10×10 = 1000 bits gives 125
		// bytes, and 3×3×3 = 27 bits gives 4 bytes.
		int byteArrLen = arrayLen/8;
		if(arrayLen % 8 != 0) byteArrLen++;
		short[][] rendArr = new short[zSize][ySize * xSize];
		byte[] blob = new byte[byteArrLen];
		int index = 0;
		int byteIndex = 0;
		int bytePos = 0;
	    for(int z=0; z<zSize; z++) {
	    	for(int y=0; y<ySize; y++) {
	    		for(int x=0; x<xSize; x++) {
					// Bit index x + y*xSize + z*xSize*ySize is stored in byte index/8 at bit
					// index%8. For example, index 13 is byte 1, bit 5.
					index = x + y*xSize + z*ySize*xSize;
					byteIndex = index/8;
					bytePos = index%8;
					if((x < 20 && y < 20 && z < 20)
							|| (x > xSize - 5) || (y > ySize - 5) || (z > zSize - 5)
							|| (x < 5) || (y < 5) || (z < 5)) {
						// XOR with 0xff gives a mask that has every bit set except this one.
						blob[byteIndex] &= 0xff ^ (1 << bytePos);			// AND: reset bitplace to 0.
						rendArr[z][x+y*xSize] = 0;
					} else {
						blob[byteIndex] |= 1 << bytePos;					// OR: set this bitplace to 1.
						rendArr[z][x+y*xSize] = 1;
					}
				}
	    	}
		}
	    model.setRegionBlob(blob);
	    model.setRendRegionBlob(rendArr);
	}
	/**
	 * Fills the model with a test blob: an ellipsoid centered in the block with a 5 voxel margin.
	 * @param model
	 * @param xSize
	 * @param ySize
	 * @param zSize
	 */
	private void createEllipsoidalSpeudoBlob(RegionModel model, int xSize, int ySize, int zSize) {
		int arrayLen = xSize * ySize * zSize;
		int byteArrLen = arrayLen/8;
		if(arrayLen % 8 != 0) byteArrLen++;
		short[][] rendArr = new short[zSize][ySize * xSize];
		byte[] blob = new byte[byteArrLen];
		// The integer division happens before subtracting 5. For example, xSize 25 gives a = 12 -
		// 5 = 7. A size of 10 or less makes a semi-axis 0 or negative.
		double a = (xSize/2)-5;			// Semi-axes of the ellipsoid.
		double b = (ySize/2)-5;
		double c = (zSize/2)-5;
		double cx = xSize/2;			// Center of the ellipsoid.
		double cy = ySize/2;
		double cz = zSize/2;
		double xDiv = a*a;
		double yDiv = b*b;
		double zDiv = c*c;
		int index = 0;
		int byteIndex = 0;
		int bytePos = 0;
	    for(int z=0; z<zSize; z++) {
	    	for(int y=0; y<ySize; y++) {
	    		for(int x=0; x<xSize; x++) {
					index = x + y*xSize + z*ySize*xSize;
					byteIndex = index/8;
					bytePos = index%8;
					a = x - cx;
					b = y - cy;
					c = z - cz;
					if((a*a/xDiv + b*b/yDiv + c*c/zDiv) > 1) {
						blob[byteIndex] &= 0xff ^ (1 << bytePos);			// AND: reset bitplace to 0.
						// The render array is filled with z reversed, while the bit blob keeps z
						// in order.
						rendArr[zSize-z-1][x+y*xSize] = 0;
					} else {
						blob[byteIndex] |= 1 << bytePos;					// OR: set this bitplace to 1.
						rendArr[zSize-z-1][x+y*xSize] = 1;
					}
				}
	    	}
		}
	    model.setRegionBlob(blob);
	    model.setRendRegionBlob(rendArr);
	}
	/**
	 * Returns a vector of 2D projections of the visible regions on the given slice.
	 * @param orientation
	 * @param dir
	 * @param slice
	 * @return
	 */
	public Vector<Region2D> get2DProjection(CubeOrientation orientation, Object dir, int slice) {
		Vector<Region2D> regions = new Vector<Region2D>(); 
		Set<Integer> set = m_VisibleRegions.keySet();
		Iterator<Integer> i = set.iterator();
		while(i.hasNext()) {
			Integer regionId = i.next();
			RegionModel regionModel = m_VisibleRegions.get(regionId);
			if(regionModel != null) {
				Region2D region = regionModel.get2DProjection(orientation, dir, slice);
				if(region != null) {
					regions.add(region);
				}
			}
		}
		return regions;
	}
	/**
	 * Returns the hashmap of all the calculated regions.
	 * @return
	 */
	public HashMap<Integer, RegionModel> getAllRegions() {
		return m_AllRegions;
	}
}
