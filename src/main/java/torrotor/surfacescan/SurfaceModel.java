/*
 * Abstract base for a 3D surface model: it holds display flags, a flat float mesh, offsets, group
 * and calibration settings, and a list of measurement annotations. Subclasses provide geometry,
 * rendering shapes, selection and cutting. The measurement methods use the list as their own lock
 * and treat its last element as the current measurement. startMeasurement appends a new annotation
 * only when m_SurfaceParams is set, so setSurfaceParams must come before any measurement can be
 * recorded. Vertex coordinates are stored as integers equal to the object-space value times 1000.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import sellemex.types.CAnnotation;
import sellemex.typesg.SurfaceParams;

/**
 * Abstract base class for storing the surface model information.
 */
public abstract class SurfaceModel {

	// 2D Image ID this surface is linked to.
	int m_ImageID = 0;
	boolean m_IsSelectionActive = false;
	Color m_SelectionColor = Color.BLUE;
	/**
	 * The last element is the current measurement, and the list object itself is the lock for the
	 * measurement methods.
	 */
	LinkedList<CAnnotation> m_Measurements = new LinkedList<CAnnotation>();
	boolean m_ShowMeasurements = true;
	boolean m_ShowMeasurementLabels = true;

	protected boolean m_UseTexture = true;
	protected boolean m_Fill = true;
	protected boolean m_Shiny = false;
	protected Color m_Color = new Color(244, 224, 205);
	protected boolean m_UseColorMap = false;
	int m_GroupNo = -1;

	String m_Name;
	SurfaceParams m_SurfaceParams;
	/**
	 * Set to identity by the constructor.
	 */
	Matrix4d m_ResetOffset = new Matrix4d();

	/**
	 * Flat x, y, z triples, one triple per point.
	 */
	protected float[] m_MeshF;
	protected String m_SerialNumber = "";
	protected int m_Date = 0;
	protected int m_Time = 0;
	/**
	 * Stays null unless a subclass assigns it.
	 */
	protected Matrix4d m_Offset = null;
	protected BufferedImage m_ThumbImage;

	public enum CalibrationModelType { NONE, PROFACE, CBVT };

	CalibrationModelType m_CalibrationModelType = CalibrationModelType.NONE;


	public SurfaceModel() {
		m_ResetOffset.setIdentity();
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	public String getSerialNumber() {
		return m_SerialNumber;
	}

	public int getDate() {
		return m_Date;
	}

	public int getTime() {
		return m_Time;
	}

	public BufferedImage getThumbnail() {
		return m_ThumbImage;
	}

	public abstract String getModelType();

	public boolean isCBVTSnapshot() {
		return false;
	}

	/**
	 * Returns the stored matrix itself, so changes made by the caller change this model's reset
	 * offset.
	 */
	public Matrix4d getResetOffset() {
		return m_ResetOffset;
	}

	public void setResetOffset(Matrix4d offset) {
		m_ResetOffset = offset;
	}

	public Matrix4d getOffset() {
		return m_Offset;
	}

	/** Returns double array surface mesh. */
	public abstract Point3d[] getMesh();

	/** Returns float array surface mesh. */
	public abstract Point3f[] getMeshF();

	/**
	 * Builds new points from m_MeshF three floats at a time. The count is length / 3 truncated, so
	 * with 7 floats two points are made and the last float is ignored. Returns null when no flat
	 * mesh is set.
	 */
	public Point3f[] getMeshFAsPoints() {
		if (m_MeshF == null) return null;

		int points = m_MeshF.length / 3;

		Point3f[] mesh = new Point3f[points];
		for (int i = 0; i < points; i++) {
			mesh[i] = new Point3f(m_MeshF[i*3 + 0], m_MeshF[i*3 + 1], m_MeshF[i*3 + 2]);
		}

		return mesh;
	}

	/**
	 * Same conversion as getMeshFAsPoints, widening each float to double.
	 */
	public Point3d[] getMeshFAsPointsD() {
		if (m_MeshF == null) return null;

		int points = m_MeshF.length / 3;

		Point3d[] mesh = new Point3d[points];
		for (int i = 0; i < points; i++) {
			mesh[i] = new Point3d(m_MeshF[i*3 + 0], m_MeshF[i*3 + 1], m_MeshF[i*3 + 2]);
		}

		return mesh;
	}

	public abstract int[] getIndices();

	public abstract Point3f[] getNodes();

	public abstract int getGridWidth();

	public abstract int getGridHeight();

	public abstract Vector3f[] getNormals();

	public abstract boolean getTextureSupport();

	public abstract boolean[] getDisabledTriangleArray();

	public abstract BufferedImage getTexture();

	public abstract Shape3D getShape3D();

	public abstract Shape3D getShape3D(Color3f colorArray[]);

	public abstract Appearance getAppearance();

	public abstract void setDisabledTriangleArray(boolean[] disabled);

	public void setShowColorMap(boolean showColorMap) {
		this.m_UseColorMap = showColorMap;
	}

	public boolean getShowColorMap() {
		return m_UseColorMap;
	}

	public void setShowTexture(boolean showTexture) {
		this.m_UseTexture = showTexture;
	}

	public void setFill(boolean fill) {
		this.m_Fill = fill;
	}

	public void setShiny(boolean shiny) {
		this.m_Shiny = shiny;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public void setIsSelectionActive(boolean active) {
		m_IsSelectionActive = active;
	}

	public boolean isSelectionActive() {
		return m_IsSelectionActive;
	}

	public void setSelectionColor(Color color) {
		m_SelectionColor = color;
	}

	public Color getSelectionColor() {
		return m_SelectionColor;
	}


	/** Returns object-space coordinates of the currently selected points. */
	public abstract Point3d[] getPointsInSelection();

	/** Provides list of points indices to set as selected or removed from selection. */
	public abstract void setPointsInSelection(int[] indices, boolean isAdded);

	public abstract void clearPointSelection();

	public abstract int[] getIndicesInSelection();

	public abstract boolean getShowSelectionAsAppearance();

	public abstract Shape3D getSelectionShape3D(Color color);

	public abstract boolean getSupportsROIOperations();

    public abstract void cutData(int[] currSelection);

    public abstract void resetCut();

    /**
     * Adds a new point (in object-space coordinates) to the current measurement.
     * If no current measurement exists, it will create one.
     * @param point
     */
    public void addMeasurementPoint(Point3d point) {
    	// Coordinates are scaled by 1000 and truncated toward zero, so x = 1.2345 is stored as
    	// 1234.
    	synchronized (m_Measurements) {
    		// startMeasurement adds nothing when m_SurfaceParams is null, so the list can still
    		// be empty afterwards.
    		if (m_Measurements.isEmpty())
    			startMeasurement();
    		if (m_Measurements.isEmpty())
    			return;
    		m_Measurements.getLast().addVertex((int)(point.x * 1000.0), (int)(point.y * 1000.0), (int)(point.z * 1000.0));
    	}
    }
    
    /**
     * True when the current measurement has exactly one vertex, or two vertices whose squared
     * distance is below 1 after the stored values are divided back by 1000. Example: vertices at 0
     * and 500 on x are 0.5 apart, dist2 is 0.25, so the result is true. Starts a measurement first
     * if the list is empty, and prints dist2 to standard error.
     */
    public boolean isCurrentMeasurementTorso() {
    	synchronized (m_Measurements) {
    		if (m_Measurements.isEmpty())
    			startMeasurement();
    		
	    	if (m_Measurements != null && m_Measurements.size() > 0 && m_Measurements.getLast().getVertices() != null && m_Measurements.getLast().getVertices().size() == 1) {
	    		return true;
		    }
	    	else if (m_Measurements != null && m_Measurements.size() > 0 && m_Measurements.getLast().getVertices() != null && m_Measurements.getLast().getVertices().size() == 2) {
	    		double x = (m_Measurements.getLast().getVertices().getFirst().getX() / 1000.0);
		    	double y = (m_Measurements.getLast().getVertices().getFirst().getY() / 1000.0);
		    	double z = (m_Measurements.getLast().getVertices().getFirst().getZ() / 1000.0);
		    	double x1 = (m_Measurements.getLast().getVertices().getLast().getX() / 1000.0);
		    	double y1 = (m_Measurements.getLast().getVertices().getLast().getY() / 1000.0);
		    	double z1 = (m_Measurements.getLast().getVertices().getLast().getZ() / 1000.0);
		    	
	    		double dist2 = (x-x1) * (x-x1) + (y-y1) * (y-y1) + (z-z1) * (z-z1);
		    	System.err.println("DIST = " + String.valueOf(dist2));
		    	if (dist2 < 1) {
		    		return true;
		    	}
		    	else {
		    		return false;
		    	}
	    	}
	    	else {
	    		return false;
	    	}
    	}
    }

    /**
     * Removes the last added measurement point (if any) from current measurement.
     */
    public void removeLastMeasurementPoint() {
    	synchronized (m_Measurements) {
    		// Only the current measurement is touched; earlier ones keep their vertices.
    		if (!m_Measurements.isEmpty()) {
    			m_Measurements.getLast().removeLastVertex();
    		}
    	}
    }

    public void startMeasurement() {
    	synchronized (m_Measurements) {
    		// With no surface params nothing is added, so callers must check the list for
    		// emptiness afterwards.
    		if (m_SurfaceParams != null)
    			m_Measurements.add(new CAnnotation(m_SurfaceParams.getImageID(), 20));
    	}
    }

    /**
     * Finishes current measurement and starts a new one.
     */
    public void finishMeasurement() {
    	
    	// The previous measurement stays in the list unchanged; the new empty annotation becomes
    	// the current one.
    	startMeasurement();
    }

    /** Adds single point measurement to the list of measurements **/

    public void addDistanceMeasurement(int imageId, Point3d pnt, String type) {

    	synchronized (m_Measurements) {
    		// Uses the caller's imageId but still requires m_SurfaceParams. The new single-vertex
    		// annotation goes to the end of the list, so it is the current measurement for the
    		// methods above until another is started.
    		if (m_SurfaceParams != null) {
    			CAnnotation distAnnotation = new CAnnotation(imageId, 19);
                m_Measurements.add(distAnnotation);
                m_Measurements.getLast().addVertex((int)(pnt.x * 1000.0), (int)(pnt.y * 1000.0), (int)(pnt.z * 1000.0));
                m_Measurements.getLast().setText(type);
    		}
    	}
    	
    }


    public boolean getShowMeasurements() {
    	return m_ShowMeasurements;
    }

    public void setShowMeasurements(boolean value) {
    	m_ShowMeasurements = value;
    }

    public boolean getShowMeasurementLabels() {
    	return m_ShowMeasurementLabels;
    }

    public void setShowMeasurementLabels(boolean value) {
    	m_ShowMeasurementLabels = value;
    }

	public LinkedList<CAnnotation> getMeasurements() {
		// The returned list is the live one, not a copy; the lock covers only reading the field.
		synchronized (m_Measurements) {
			return m_Measurements;
		}
	}

	/**
	 * Replaces the list and appends a fresh current measurement, so the list passed in is
	 * modified.
	 */
	public void setMeasurements(LinkedList<CAnnotation> measurements) {
    	this.m_Measurements = measurements;
    	startMeasurement();
    }

	public void clearMeasurements() {
		synchronized (m_Measurements) {
			// Measurements stay in the list and are only given status 3; a new current measurement
			// is then appended.
			for (CAnnotation measurement : m_Measurements) {
				measurement.getAnnotation().setStatus(3);
			}
			startMeasurement();
		}
	}

	public void setToGroup(int groupNo) {
		m_GroupNo = groupNo;
	}

	public int getGroup() {
		return m_GroupNo;
	}
	
	public void setSurfaceParams(SurfaceParams surfaceParams) {
		m_SurfaceParams = surfaceParams;
	}
	
	public SurfaceParams getSurfaceParams() {
		return m_SurfaceParams;
	}
	
	public void setCalibrationModelType(CalibrationModelType type) {
		m_CalibrationModelType = type;
	}
	
	public CalibrationModelType getCalibrationModelType() {
		return m_CalibrationModelType;
	}
}
