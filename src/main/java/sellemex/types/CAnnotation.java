package sellemex.types;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import sellemex.spline.SplineFactory;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

public class CAnnotation implements Serializable {
	
	
	public static final int TYPE_LINE 				= 1;
	public static final int TYPE_ARROW 				= 2;
	public static final int	TYPE_POLYLINE 			= 3;
	public static final int	TYPE_POLYGON 			= 4;
	public static final int	TYPE_SPLINE				= 5;
	public static final int	TYPE_ELLIPSE 			= 6;
	public static final int	TYPE_CIRCLE  			= 7;
	public static final int TYPE_RECTANGLE 			= 8;
	public static final int TYPE_ROI 				= 9;
	public static final int TYPE_CONTROL_POINT 		= 10;
	public static final int TYPE_TEXT				= 11;
	public static final int TYPE_MEASUREMENT_TEXT	= 12;
	public static final int	TYPE_NERVE				= 13;
	public static final int	TYPE_IMPLANT			= 14;
	public static final int	TYPE_ELLIPSE_3D 		= 15;
	public static final int	TYPE_RECTANGLE_3D 		= 16;
	public static final int	TYPE_SPHERE 			= 17;
	public static final int	TYPE_CUBE  			 	  = 18;
	public static final int	TYPE_DISTANCE 			= 19;
	public static final int	TYPE_MEASURE_LENGTH 	= 20;
	public static final int	TYPE_MEASURE_ANGLE 		= 21;
	public static final int	TYPE_MEASURE_AREA		= 22;
	public static final int	TYPE_SPHERE_REGION		= 23;
	public static final int	TYPE_CUBE_REGION		= 24;
	public static final int	TYPE_FREE_REGION		= 25;
	public static final int	TYPE_ROI_3D 			= 26;
	
	
	public static final int	TYPE_HORIZ_LINE		    = 31;
	public static final int	TYPE_VERT_LINE		    = 41;
	public static final int TYPE_CALIB_LENGTH		= 50;
	public static final int TYPE_CROP_REGION		= 51;
	public static final int TYPE_PROFILE			= 52;
	public static final int TYPE_FREE_DRAWING		= 53;
	
	
	private final static double PIX2 = 2.0*Math.PI;
	private final static double PI_4 = Math.PI/4.0;
	private final static double PI_8 = Math.PI/8.0;
	private final static double HEAD_LENGTH = 10.0;
	
	private Annotation                    m_Annotation;
	private LinkedList<AnnotationVertex>  m_Vertices;
	private boolean                       m_IsSelected;
	private double                        m_Scale;
	private Shape[]                       m_Shapes;
	private LinkedList<Shape>             m_VertexRects; // rectangles around vertices when selected	
	private double[]                      m_Lengths;
	private Rectangle2D					  m_TextRect; // similar to shape, used for text hit test.
	private LinkedList<CAnnotation>		  m_MeasurementTextList; // used for measurements length etc text
	private Color						  m_Color;
	private double						  m_X1;
	private double						  m_Y1;
	private double                        m_X2;
	private double                        m_Y2;
	

	
	/******************************************************************/
	/** Construct from an existing annotation entity and its vertices.
	  * @param annotation - the annotation entity.
	  * @param vertices   - the list of vertices (may be null)
	  */
	public CAnnotation (Annotation annotation, LinkedList<AnnotationVertex>  vertices)
	{
		m_Annotation = annotation;
		m_Vertices   = vertices;
	}
		
	
	
	/******************************************************************/
	/** Make a new empty annotation of type "type" for imageID = "imageID" 
	  */
	public CAnnotation (int imageID, int type) {
		m_Annotation = new Annotation();
		m_Annotation.setImageID (imageID);
		m_Annotation.setAnnotationType (type);
	}
	
	
	
	/*************************************************************************/
	/** Is equal to another annotation.										  */
	
	public boolean isEqual (CAnnotation o)
	{
	    if (!m_Annotation.isEqual (o.getAnnotation())) return (false);
		
		// Check the vertices, if any.
	    if (m_Vertices != null && o.m_Vertices == null) return false;
	    if (m_Vertices == null && o.m_Vertices != null) return false;
	    // Vertices are compared pairwise in list order, so the same points in another order are
	    // unequal.
	    if (m_Vertices != null && o.m_Vertices != null) {
	    	int sv = m_Vertices.size();
	    	int so = o.m_Vertices.size();
	    	if (sv != so) return false;
	    	Iterator<AnnotationVertex> nvs = m_Vertices.iterator();
	    	Iterator<AnnotationVertex> ovs = o.m_Vertices.iterator();
	    	for (int i=0; i<sv; i++) {
	    		AnnotationVertex nv = nvs.next();
	    		AnnotationVertex ov = ovs.next();
	    		if (!nv.isEqual(ov)) return false;
	    	}
	    }
	    
	    // Check the measurent text list, if any.
	    if (m_MeasurementTextList != null && o.m_MeasurementTextList == null) return false;
	    if (m_MeasurementTextList == null && o.m_MeasurementTextList != null) return false;
	    if (m_MeasurementTextList != null && o.m_MeasurementTextList != null) {
	    	int sv = m_MeasurementTextList.size();
	    	int so = o.m_MeasurementTextList.size();
	    	if (sv != so) return false;
	    	Iterator<CAnnotation> nvs = m_MeasurementTextList.iterator();
	    	Iterator<CAnnotation> ovs = o.m_MeasurementTextList.iterator();
	    	for (int i=0; i<sv; i++) {
	    		CAnnotation nv = nvs.next();
	    		CAnnotation ov = ovs.next();
	    		if (!nv.isEqual(ov)) return false;
	    	}
	    }
	    
	    // Check the children list, if any.
	    if (m_Children != null && o.m_Children == null) return false;
	    if (m_Children == null && o.m_Children != null) return false;
	    if (m_Children != null && o.m_Children != null) {
	    	int sv = m_Children.size();
	    	int so = o.m_Children.size();
	    	if (sv != so) return false;
	    	Iterator<CAnnotation> nvs = m_Children.iterator();
	    	Iterator<CAnnotation> ovs = o.m_Children.iterator();
	    	for (int i=0; i<sv; i++) {
	    		CAnnotation nv = nvs.next();
	    		CAnnotation ov = ovs.next();
	    		if (!nv.isEqual(ov)) return false;
	    	}
	    }

	    return true;
	}
	
	
	/*************************************************************************/
	/** Set or reset x and y coordinates for point 1.						  */
	
	public void setPoint1 (int x, int y) {
		setPoint1 (x, y, 0);
	}
	

	/*************************************************************************/
	/** Set or reset x, y and z coordinates for point 1.					  */
	
	public void setPoint1 (int x, int y, int z) {
		m_Annotation.setX1 (x);
		m_Annotation.setY1 (y);
		m_Annotation.setZ1 (z);
		m_Shapes          = null; // force complete redraw		
		m_VertexRects 	  = null;
		m_Lengths         = null;
		m_MeasurementTextList = null; // rebuild text list.
		// For vertex types, point 1 also becomes the first vertex. Calling this again appends
		// another vertex rather than replacing one.
		if (canHaveVertices()) addVertex (x, y, z);
	}
	
	
	/*************************************************************************/
	/** Set or reset x and y coordinates of point 2.						  */
	
	public void setPoint2 (int x, int y) {
		setPoint2 (x, y, 0);
	}
	
	
	
	
	/*************************************************************************/
	/** Set or reset x, y and z coordinates of point 2.					 	  */
	
	public void setPoint2 (int x, int y, int z) {
		m_Annotation.setX2 (x);
		m_Annotation.setY2 (y);
		m_Annotation.setZ2 (z);
		m_Shapes           = null;
		m_Lengths          = null;
		m_VertexRects 	   = null;
		m_MeasurementTextList = null; // rebuild text list.
	}
	
	
	/*************************************************************************/
	/** Remove last vertex - to remove temporary coordinate.				  */
	
	public void removeLastVertex()
	{
		// LinkedList.removeLast throws on an empty list.
		if (m_Vertices != null) m_Vertices.removeLast();
		m_Shapes          = null; // force complete redraw
		m_VertexRects 	  = null;
		m_Lengths         = null;
		m_MeasurementTextList = null; // rebuild text list.
	}
	
	
	/*************************************************************************/
	/** Add another vertex for polygon, spline or polyline (z = 0). 		  */
	
	public void addVertex (int x, int y) {
		addVertex (x, y, 0);
	}
	
	
	/*************************************************************************/
	/** Add another vertex for polygon, spline or polyline.					  */
	
	public void addVertex (int x, int y, int z) {
		AnnotationVertex vertex = new AnnotationVertex();
		vertex.setX (x);
		vertex.setY (y);
		vertex.setZ (z);
		if (m_Vertices == null) m_Vertices = new LinkedList<AnnotationVertex>();
		m_Vertices.add (vertex);
		m_Shapes          = null; // force complete redraw
		m_VertexRects 	  = null;
		m_Lengths         = null;
		m_MeasurementTextList = null; // rebuild text list.
	}
	
	
	/*************************************************************************/
	/** Finish a polyline (reset points 1 and 2 to 0, drop segment lengths).  */
	
	public void finishPolyline() {
		m_Annotation.setX1 (0);
		m_Annotation.setY1 (0);
		m_Annotation.setZ1 (0);
		m_Annotation.setX2 (0);
		m_Annotation.setY2 (0);
		m_Annotation.setZ2 (0);
		m_Lengths = null; // rebuild length list.
	}
	
	
	
	/************************************************************************/
	/** Get the Annotation structure for this annotation.		   			*/
	
	public Annotation getAnnotation() {
		return (m_Annotation);
	}
	
	
	
	/************************************************************************/
	/** Get the vertex list for this annotation, if any.           			*/
	
	public LinkedList<AnnotationVertex> getVertices() {
		return (m_Vertices);
	}
	
	
	
	/************************************************************************/
	/** Reset all cachable graphic data for this annotation.  				*/
	
	public void resetShapes() {
		m_Shapes     = null;
		m_VertexRects = null;
		m_Lengths    = null;
		m_TextRect   = null;
		m_X1         = 0.0d;
		m_Y1         = 0.0d;
		m_X2 	     = 0.0d;
		m_Y2         = 0.0d;
		
		if (m_MeasurementTextList != null) {
			for (CAnnotation cann : m_MeasurementTextList) {
				cann.resetShapes();
			}
		}
	}
	
	/************************************************************************/
	/** Reset all existing Measurement Text Annotations.              		*/
	
	public void resetMeasurementAnnotations() {
		m_MeasurementTextList = null;
	}
	

	
	/************************************************************************/
	/** Get the AWT Shapes for this annotation; build them if they are		*/
	/** not cached.													 		*/
	/************************************************************************/
	/** newScale   - the new scale factor for the image						*/
	/** calibScale - the calibration scale (CalibSize/CalibPixels) or -1	*/
	
	public Shape[] getShapes (double newScale, double calibScale) {
		if (m_Shapes == null) { // build (new) shapes
			makeShapes (newScale, calibScale);
		}
		return (m_Shapes);
	}
	
	/************************************************************************/
	/** Get the additional Shapes for selected vertices.                    */
	/** Return NULL if no vertices were selected.                           */
	
	public LinkedList<Shape> getVertexRects() {
		if (m_VertexRects == null) addVertexRects();
		return (m_VertexRects);
	}		
	
	
	/************************************************************************/
	/** Get the annotation type ( TYPE_LINE.. TYPE_POLYGON ...)				*/
	
	public int getType() {
		return (m_Annotation.getAnnotationType());
	}
	
	
	public boolean typeROI() {
		int type = m_Annotation.getAnnotationType();
		if (type == TYPE_ELLIPSE_3D ||
			type == TYPE_RECTANGLE_3D ||
			type == TYPE_CUBE ||
			type == TYPE_SPHERE)
			return true;
		else
			return false;
	}
	
	
	/**************************************************************************/
	/** Set the text part (might be zero-length).							  */
	
	public void setText (String textStr) {
	    m_Annotation.setAnnotationText (textStr);
	}
	    
	
	/**************************************************************************/
	/** get the text part (might be zero-length). 							  */
	
	public String getText() {
		return (m_Annotation.getAnnotationText()); 
	}
	
	
	/**************************************************************************/
	/** Set the text rectangle. (Used for text hit test).				      */
	
	public void setTextRect (Rectangle2D textbounds) {
		m_TextRect = textbounds;
	}
	
	/**************************************************************************/
	/** get the running number of an annotation				  				  */
	
	
	public int getAnnotationNumber ()
	{
	    return (m_Annotation.getAnnotationNumber());
	}

	public void setAnnotationNumber (int number) {
	    m_Annotation.setAnnotationNumber (number);
	}
	
	
	/**************************************************************************/
	/** Retrieve the actual Annotation ID.									  */
	
	public int getAnnotationID() {
		return (m_Annotation.getAnnotationID());
	}
	
	
	/**************************************************************************/
	/** Set the Parent ID (for linked text annotations)                       */
	
	public void setParentID (int parentID) {
		m_Annotation.setParentID (parentID);
	}
	
	
	/**************************************************************************/
	/** Retrieve the generic status of an annotation						  */
	
	public int getStatus() {
		return (m_Annotation.getStatus());
	}
		
	
	/**************************************************************************/
	/**  Get coordinates of first point after scaling 		   		    	  */
	
	public void getPoint1 (Point pt, double scale )
	{
		pt.x = (int)((m_Annotation.getX1()) * scale );
		pt.y = (int)((m_Annotation.getY1()) * scale );
	}
	
	
	/****************************************************************************/
	/**  Get coordinates of last point after scaling (usually = end of a line) */
	
	public void getPoint2 (Point pt, double scale ) {
		pt.x = (int)((m_Annotation.getX2()) * scale );
		pt.y = (int)((m_Annotation.getY2()) * scale );
	}
	
	
	/**************************************************************************/
	/** Get x coordinate of point 1.									  	  */
	
	public int getX1 (double scale) {
		return ( (int)(scale * m_Annotation.getX1()) );
	}
		
		
	/**************************************************************************/
	/** Get y coordinate of point 1.									  	  */
	
	public int getY1 (double scale) {
		return ( (int)(scale * m_Annotation.getY1()) );
	}
	
		
	/**************************************************************************/
	/** Get z coordinate of point 1.									  	  */
	
	public int getZ1 (double scale) {
		return ( (int)(scale * m_Annotation.getZ1()) );
	}
	
		
	/**************************************************************************/
	/** Get min x coordinate of both points.								  */
	
	public int getMinX (double scale) {
		int x1 = (int)(scale * m_Annotation.getX1());
		int x2 = (int)(scale * m_Annotation.getX2());
		return( Math.min(x1, x2) );
	}
	

	/**************************************************************************/
	/** Get min y coordinate of both points.								  */
	
	public int getMinY (double scale) {
		int y1 = (int)(scale * m_Annotation.getY1());
		int y2 = (int)(scale * m_Annotation.getY2());
		return( Math.min(y1, y2) );
	}
	

	/**************************************************************************/
	/** Get the lengths array for polyline or spline (without unit)			  */
	/** Length of line with n vertices = sum (m_Lengths[i]), i=0..n-1		  */
	/** length of last part from last vertex to Point2 = length[n] if.		  */
	/** the latter is > 0 (while i=0..n)								      */
	/** getLengths() is only valid after calling getShapes. 				  */
	
	public double[] getLengths() {
		
		return (m_Lengths);
	}
	
	
	/****************************************************************************/
	/** Get the total length of a polyline or spline (without unit) 			 */
	/** return -1 if no measurement done        								 */
	
	public double getLength() {
		
		double length = -1.0;
		if (m_Lengths != null) {
			length = 0.0;
			for (int n=0; n < m_Lengths.length; n++) {
				if (m_Lengths[n] > 0.0) {
	    			length += m_Lengths[n];
	    		}
			}
		}
		return (length);
	}
	
	
	
	/**************************************************************/
	/**  Get the angle at vertex 2 for an angle annotation.		   */
	/**  This can be P1-P2 or P1-P2 + P2-P3.  					   */
	/**  Return -1 if not at least two points.					   */
	
	private double getAngle()  {
		if (m_Vertices == null) return (-1.0d);
		
		int size = m_Vertices.size();
		if (size < 2) return (-1.0d); // no angle
		
		Iterator<AnnotationVertex> iav = m_Vertices.iterator();
		AnnotationVertex  vertex1,vertex2,vertex3;
	
		vertex1 = iav.next();
		vertex2 = iav.next();
		Point p1 = new Point (vertex1.getX(), vertex1.getY());
		Point p2 = new Point (vertex2.getX(), vertex2.getY());
		Point p3 = null;
		
		if (iav.hasNext()) { // more than 2 points --> third vertex is end of segment
			vertex3 = iav.next();
			p3 = new Point (vertex3.getX(), vertex3.getY());
		}
		else { // just 2 --> p3 = last point.
	 		// With only two vertices, the pending point P2 serves as the third arm, so the angle
	 		// can be shown while drawing.
	 		p3 = new Point (m_Annotation.getX2(), m_Annotation.getY2());
		}
		
		return (angle3p (p1, p2, p3));
	}
	
	
	/**************************************************************************/
	/** Calculate total polyline/spline length from the vertices, without	  */
	/** calibration. Return -1 if there are no vertices.					  */
	
	public double calcUncalibratedLength() {
		
		if (m_Vertices == null) return (-1.0d);
		
		double length = 0.0d;
		
		Iterator<AnnotationVertex> it = m_Vertices.iterator();
		// An empty but non-null list makes next() throw. A single vertex gives 0.
		AnnotationVertex vertex = it.next();
		double x1 = vertex.getX();
		double y1 = vertex.getY();
		
		while (it.hasNext())
		{
			vertex = it.next();
			double x2 = vertex.getX();
			double y2 = vertex.getY();
			length += distance (x1, y1, x2, y2);
			x1 = x2;
			y1 = y2;
		}
		
		return (length);
	}
	
	
	public LinkedList<CAnnotation> getMeasurementTextAnnotations () {
		return( m_MeasurementTextList);
	}

	LinkedList<CAnnotation> m_Children = null;
	
	public void addChild(CAnnotation child) {
		if (m_Children == null) {
			m_Children = new LinkedList<CAnnotation>();
		}

		if (m_Children.contains(child) == false) {
			m_Children.add(child);
		}
	}
	

	public void addMeasurementText(CAnnotation child) {
		if (m_MeasurementTextList == null) {
			m_MeasurementTextList = new LinkedList<CAnnotation>();
		}

		if (m_MeasurementTextList.contains(child) == false) {
			m_MeasurementTextList.add(child);
		}
	}

	
	public boolean hasMeasurementText()
	{
		if (m_MeasurementTextList == null) {
			return false;
		}
		
		if (m_MeasurementTextList.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	
	public LinkedList<CAnnotation> getChildren () {
		return (m_Children);
	}
		
	
	
	
	
	public LinkedList<CAnnotation> getMeasurementTextAnnotations (double scale, double calibFactor)
	{
		// no measurement texts for annotations bound to an image
		if (m_Annotation.getImageID() > 0) return(null);
		
		// With no calibration (calibFactor 0 or below) the list is not built here and may be null.
		if (m_MeasurementTextList == null
		    &&
			calibFactor > 0.0d ) { 
			makeShapes (scale, calibFactor); // get and build lengths, create text List
		}
		
		
		return( m_MeasurementTextList);
	}

	

	
	/*************************************************************************/
	/** Select - resp. deselct - an annotation; if it has any child ann's	  */
	/** they will also be selected resp. deselected.						  */
	/** Also update m_VertexRects.											  */
	
	public void setSelected (boolean selected) {
		m_IsSelected = selected;
		if (m_Children != null) {
			for (CAnnotation child : m_Children) {
				// Children take the parent's state recursively, so a cycle in the children lists
				// would not terminate.
				child.setSelected(m_IsSelected);		
			}
		}
		addVertexRects();
	}
	
	
	private void addVertexRects()
	{
		int type = m_Annotation.getAnnotationType();
		boolean makeRects = (type == CAnnotation.TYPE_POLYLINE ||
							 type == CAnnotation.TYPE_SPLINE ||
							 type == CAnnotation.TYPE_MEASURE_LENGTH);
		
		if (m_IsSelected && makeRects &&
			m_Vertices != null)
		{
	    	m_VertexRects = new LinkedList<Shape>();

	    	for (AnnotationVertex vertex : m_Vertices) {
	        	// m_Scale is the scale from the last makeShapes, so the rectangles are wrong until
	        	// shapes have been built at the current scale. Each one is 10x10 centred on the
	        	// vertex.
	        	double x = (vertex.getX()) * m_Scale - 5.0;   // top left x
	        	double y = (vertex.getY()) * m_Scale - 5.0;   // top left y

	            m_VertexRects.add(new Rectangle2D.Double (x,y,10,10));   
		    }
		}
		else
		{
	        m_VertexRects = null;
		}
	}
	
	
	
	/**************************************************************************/
	/** Check if an annotation is selected or deselected.						  */
	
	public boolean isSelected() {
		return (m_IsSelected);
	}
	
	
	/**************************************************************************/
	/** Pass the selection state of this annotation on to its child			  */
	/** annotations if the list of all annotations is given and not empty.	  */
	/** With annotation ID 0 the own measurement texts get it, otherwise all  */
	/** annotations of the list whose parent ID is this annotation's ID.	  */
	/**************************************************************************/

	
	public void selectChildAnnotations (LinkedList<CAnnotation> cannotations) {
		if (cannotations == null || cannotations.isEmpty()) return;
		
		int annotationID =  m_Annotation.getAnnotationID();
        // ID 0 means the annotation is not yet saved, so linked children can only be found through
        // its own measurement texts, not by parent ID.
        if (annotationID == 0) {
        	if (m_MeasurementTextList != null) {
        		for (CAnnotation cann : m_MeasurementTextList) {
        			if (cann != null && cann != this) {
        				cann.setSelected(m_IsSelected);
        			}
        		}
        	}
        	return;
		}


        for (CAnnotation cann : cannotations) {
        	if (cann != this && cann.m_Annotation.getParentID() == annotationID) {
        		cann.setSelected(m_IsSelected);
        	}
        }
	}

	
	
	
	/****************************************************************************/
	/** Check if annotation or any of it's vertices  are dirty (--> to be saved */
	
	public boolean isDirty() {
		boolean dirty = m_Annotation.isDirty();
		
		if (!dirty && (m_Vertices != null)) {
			Iterator<AnnotationVertex> iterator = m_Vertices.iterator();
			AnnotationVertex vertex;
			while (iterator.hasNext()) {
				vertex = iterator.next();
				if (vertex.isDirty()) {
					dirty = true;
					break;
				}
			}
		}
		return (dirty);
	}
	
	
	/*************************************************************************/
	/** shift all points of the anns by (deltax, deltay)					  */

	public void move (int deltax, int deltay, AnnotationVertex selectedVertex)
	{
		int x1, y1, x2, y2;
		
		x1 = m_Annotation.getX1() + deltax;
		y1 = m_Annotation.getY1() + deltay;
		x2 = m_Annotation.getX2() + deltax;
		y2 = m_Annotation.getY2() + deltay;

		// Translate one or all vertices.
		if (!canHaveVertices()) {
			m_Annotation.setX1 (x1);
			m_Annotation.setY1 (y1);
			m_Annotation.setX2 (x2);
			m_Annotation.setY2 (y2);
		}
		
		if (m_Vertices != null) {
			// The ID is set to itself, presumably to flag the entity dirty for saving.
			m_Annotation.setAnnotationID(m_Annotation.getAnnotationID());

			if (selectedVertex != null) { // one selected vertex
				x1 = selectedVertex.getX() + deltax;
				y1 = selectedVertex.getY() + deltay;
				selectedVertex.setX(x1);
				selectedVertex.setY(y1);
			}
			else { // all vertices - the whole annotation
				for (AnnotationVertex vertex : m_Vertices) {
					x1 = vertex.getX() + deltax;
					y1 = vertex.getY() + deltay;
					vertex.setX(x1);
					vertex.setY(y1);
				}
			}
		}

		resetShapes();
		// resetShapes cleared m_Shapes. setSelected rebuilds the vertex rectangles using the old
		// m_Scale.
		setSelected (true);
	}	
	
	
	
	
	/***********************************************************************************/
	/** Make a clone annotation of this one (annotation entity and vertices copied).   */
	/***********************************************************************************/
	/** return -  the clone annotation.                                         	   */
	/***********************************************************************************/
	
	public CAnnotation  cloneAnnotation() {
		// Only the entity and vertices are copied. Children, measurement texts, colour cache and
		// selection are not carried over to the clone.
		Annotation         annotation = new Annotation (m_Annotation);
		LinkedList<AnnotationVertex> vertices = null; 
	    if (m_Vertices != null) {
	    	vertices = new LinkedList<AnnotationVertex>();
	    	for (AnnotationVertex vertex : m_Vertices) {
	    		vertices.add(new AnnotationVertex (vertex));
	    	}
	    }
	    
	    CAnnotation        cann       = new CAnnotation (annotation, vertices);
	    return (cann);
	}







	/*************************************************************************/
	/** Is a text annotation or measurement text?							  */
	
	public boolean isText () {
		int type = m_Annotation.getAnnotationType();
		return (type == TYPE_TEXT || type == TYPE_MEASUREMENT_TEXT);
	}
	
	
	/*************************************************************************/
	/** Is a measurement text?												  */
	
	public boolean isMeasurementText () {
		int type = m_Annotation.getAnnotationType();
		return (type == TYPE_MEASUREMENT_TEXT);
	}
	
	
	/*************************************************************************/
	/** Has this annotation multiple vertices?								  */
	
	public boolean canHaveVertices()
	{
		return (canHaveVertices(m_Annotation.getAnnotationType()));
	}
	
	
	
	/*************************************************************************/
	/** Has this annotation type multiple vertices?							  */
	
	public static boolean canHaveVertices (int type)
	{
		return ((type == CAnnotation.TYPE_POLYLINE 	||
				 type == CAnnotation.TYPE_POLYGON 	||
				 type == CAnnotation.TYPE_SPLINE 	||
				 type == CAnnotation.TYPE_MEASURE_LENGTH ||
				 type == CAnnotation.TYPE_DISTANCE 		||
				 type == CAnnotation.TYPE_MEASURE_ANGLE  ||
				 type == CAnnotation.TYPE_MEASURE_AREA  ||
				 type == CAnnotation.TYPE_CALIB_LENGTH 	||
				 type == CAnnotation.TYPE_NERVE 		||
				 type == CAnnotation.TYPE_ELLIPSE_3D 	||
				 type == CAnnotation.TYPE_RECTANGLE_3D 	||
				 type == CAnnotation.TYPE_CUBE 			||
				 type == CAnnotation.TYPE_SPHERE 		||
				 type == CAnnotation.TYPE_CUBE_REGION 		||
				 type == CAnnotation.TYPE_SPHERE_REGION 	||
				 type == CAnnotation.TYPE_FREE_REGION		||
				 type == CAnnotation.TYPE_ROI_3D));
	}
	
	
	
	/*************************************************************************/
	/** Is this annotation a measurement annotation.						  */
	
	public static boolean isMeasurement (int type)
	{
		return (type == CAnnotation.TYPE_CALIB_LENGTH 	||
				type == CAnnotation.TYPE_MEASURE_LENGTH ||
				type == CAnnotation.TYPE_MEASURE_ANGLE  ||
				type == CAnnotation.TYPE_MEASURE_AREA );	
	}
	
	
	
	/****************************************************************************/
	/** Get color of annotation, if none set, return NULL - Caller sets default.*/
	
	public Color  getColor () {
		if (m_Color != null) return (m_Color);
		
		int color = m_Annotation.getAnnotationColor();
		// A stored 0 means unset, so pure black with zero alpha cannot be kept as a colour.
		if (color == 0) { // not set
			return (null);
		}
		
		m_Color = new Color (color);
		
		return (m_Color);
	}
	
	/****************************************************************************/
	/** Set or reset the color of the annotation.								*/
	
	public void setColor (Color color) {
		// getRGB includes alpha, so the translucency survives the round trip through the int
		// field.
		m_Annotation.setAnnotationColor (color.getRGB());
		m_Color = new Color (color.getRGB(), true);
	}
	
	/*********************************************************************************/
	/** Get the angle in degrees (0..360) at P2 from three points P1-P2-P3.           */
	/*********************************************************************************/
	
	public static double angle3p (Point p1, Point p2, Point p3)
	{
		// Screen y grows downwards, so y is negated to get counter-clockwise math angles.
		double deltaX = p1.x - p2.x; 
		double deltaY = p1.y - p2.y; 
		double dAngle1;                  // start Angle at p1 acute to origin
		dAngle1 = Math.atan2(-deltaY, deltaX);

		// Get angle p3 - origin
		deltaX = p3.x - p2.x; 
		deltaY = p3.y - p2.y; 
		double dAngle2;                  // end Angle at p2 acute to origin
		dAngle2 = Math.atan2(-deltaY, deltaX);

		// Make all Angles in positive range 
		if (dAngle1 < 0.0) dAngle1 = (PIX2 + dAngle1);

		if (dAngle2 < 0.0) dAngle2 = (PIX2 + dAngle2);
		// Example: ray 1 at 350°, ray 2 at 10° gives 10+360-350 = 20°. The result is always in [0,
		// 360), measured counter-clockwise from P1 to P3.
		if (dAngle2 < dAngle1) dAngle2 = (PIX2 + dAngle2);
		dAngle2 = (dAngle2 - dAngle1);   // Calculate the difference alpha2 - alpha1
		dAngle1 = (180.0 / Math.PI * dAngle2);
		return (dAngle1);
	}

	
	/**************************************************************************/
	/** Euclidean distance between two given points							  */
	
	private double distance (double x1, double y1, double x2, double y2)
	{
	   return (Math.sqrt ((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1)));
	}

	
	/***********************************************************************/
	/** Calculate distance to center of given rectangle, return 			*/
	/** the distance 														*/
		
	private double getDistanceToCenter (int x, int y, Rectangle rect)
	{
		// Integer division truncates the half width. Example: width 5 gives center offset 2.
		double centerx = rect.x + rect.width/2;
		double centery = rect.y + rect.height/2;
		return( Math.sqrt( (x-centerx)*(x-centerx) + (y-centery)*(y-centery) ) );
	}
	
		
	
	
	/**************************************************************************/
	/** get distance from the middle of given shape(s) or text rect  			*/	
	/* - to the the given point (shape is a line or rect or rect array)			*/
	/* returns the smallest distance of a hit shape, or -1 if none is hit */ 
	/**************************************************************************/

	public double getDistIfHit (int x, int y) {

		double dist = -1.0;
		double minDist = -1.0;
		// The hit box is 10x10 centred on (x,y), so shapes within about 5 pixels count as hit.
		int rx = x-5;
		int ry = y-5;
		int w = 10;
		int h = 10;

		if (isText()) {
			// Text is hit-tested only against the rectangle last set through setTextRect. It
			// returns -1 when that rectangle is unset.
			if (m_TextRect != null && m_TextRect.contains(x, y)) {
				Rectangle rect = m_TextRect.getBounds();
				dist = getDistanceToCenter (x, y, rect);
			}
			return (dist);
		}

		// Uses the cached shapes as they stand. Nothing is hit before getShapes has built them.
		for (int n=0; m_Shapes != null && n < m_Shapes.length; n++) {
			if (m_Shapes[n].intersects(rx, ry, w, h)) {
				Rectangle rect = m_Shapes[n].getBounds();
				dist = getDistanceToCenter (x, y, rect);
				if (minDist < 0.0 || dist < minDist) {
					minDist = dist;
				}
			}
		}
		return (minDist);
	}
	
	
	/**************************************************************************/
	/** get the vertex for an annotation hit at (x,y) ., return NULL if none hit */
	
	public AnnotationVertex getVertexAt (int x, int y) {
	    if (m_VertexRects == null) return (null);
	    AnnotationVertex vertex = null;
	    int n = 0;
	    for (Shape shape : m_VertexRects) {
	    	if (shape.contains(x,y)) {
	    		// The rectangles were built in vertex order by addVertexRects, so index n maps to
	    		// vertex n. This holds only if the vertices have not changed since.
	    		vertex = m_Vertices.get(n);
	    		break;
	    	}
	    	n++;
	    }
	    return (vertex);
	}
	
	/**************************************************************************/
	/**  build the desired shapes and store them as arrays of AWT shapes      */
	/**  m_Shapes    new array of shapes for drawing        				  */
	/**  newScale		new or changed scale    (or equal) 					  */
	/**************************************************************************/

	private void makeShapes (double newScale, double calibFactor) {

		int type = m_Annotation.getAnnotationType();
		// The scaled points must be set before the builders, which all read m_X1..m_Y2. m_Scale is
		// saved for vertex rectangles.
		getScaledCoordinates (newScale);
		m_Scale = newScale;

		switch (type) {
		case TYPE_LINE:
			makeLineShape();
			break;
		case TYPE_ARROW:
			makeArrowShapes(newScale, calibFactor);
			break;
		case TYPE_FREE_DRAWING:
		case TYPE_POLYLINE:
		case TYPE_MEASURE_LENGTH: // same shape as polyline
		case TYPE_MEASURE_ANGLE: 
		case TYPE_CALIB_LENGTH:
			makePolylineShapes(newScale, calibFactor);
			break;
		case TYPE_SPLINE:
			makeSplineShapes(newScale);
			break;
		case TYPE_PROFILE: // same shape as line
			makeLineShape();
			break;
		case TYPE_RECTANGLE:
		case TYPE_ROI:
		case TYPE_CROP_REGION:
			makeRectangularShape();
			break;
		case TYPE_ELLIPSE:
			makeEllipseShape();
			break;
		default:
			break;
		}
	}
	
	
	
	
	
	/*************************************************************************************/
	/**  build the desired shape for a line and store it as array of AWT shapes 		    */
	/*************************************************************************************/

	
	private void makeLineShape() {
		
        Shape shape = new Line2D.Double (m_X1, m_Y1, m_X2, m_Y2);

		Shape[] shapes = {shape};
		m_Shapes = shapes;
	}
	

	
	/**************************************************************************/
	/**  build the desired shapes for an Arrow and store them as arrays of AWT shapes */
	/**  - newScale		new or changed scale    (or equal) 							  */
	/** calibFactor 	the scale / point-size ( sizemm * veweScale / pixels )   */
	/**************************************************************************/

	private void makeArrowShapes(double newScale, double calibFactor) {
		// Arrow outline: the head as a polygon and the body as a line ending
		// at the base of the head.

	        double deltax = m_X1 - m_X2;
	        double deltay = m_Y1 - m_Y2;
	        double angle = Math.atan2 (deltay, deltax);
	        double vectorLength = Math.sqrt (deltax * deltax + deltay * deltay);
	        // Annotation size is in hundredths. Above 1.0 it is damped by a square root, so size
	        // 400 gives a head factor of 2, not 4.
	        double as = ((double)m_Annotation.getAnnotationSize()) / 100.0;
	        double tmp = as;
			if( as >= 1.0) tmp = Math.pow( as, 0.5);
			
			//  Divide by calibFactor, because this is the conversion factor from user unit (mm) to pixels
			//  next, multiply by scale factor, for zooming actions.  
			if (calibFactor <= 0.0) calibFactor = 1.0; // no calibration: size in pixels
			double headl = 10.0 * tmp  /calibFactor * newScale * 0.75 ;

			// The angle points from P2 back toward P1, so the two barbs open behind the tip at
			// ±22.5 degrees.
			double headX_1 = m_X2 + Math.cos (angle + PI_8) * headl;
			double headY_1 = m_Y2 + Math.sin (angle + PI_8) * headl;
			Shape  head1   = new Line2D.Double (m_X2, m_Y2, headX_1, headY_1);
		
			double headX_2 = m_X2 + Math.cos (angle - PI_8) * headl;
			double headY_2 = m_Y2 + Math.sin (angle - PI_8) * headl;
			Shape  head2   = new Line2D.Double (m_X2, m_Y2, headX_2, headY_2);

            int[] xpoints = {(int)m_X2, (int)(headX_1+0.5), (int)(headX_2+0.5)};
            int[] ypoints = {(int)m_Y2, (int)(headY_1+0.5), (int)(headY_2+0.5)};
            Shape shape4 = new Polygon (xpoints, ypoints, xpoints.length);
            
            double headxa = (headX_1 + headX_2) / 2.0;
            double headya = (headY_1 + headY_2) / 2.0;

            Shape body = null;
            // At zoom 1 or more the body is pulled back from the head base by newScale*as pixels
            // along the arrow direction, so the line does not poke through the tip. A zero-length
            // arrow (P1 == P2) divides by zero here.
            if (newScale >= 1.0) {
                 body = new Line2D.Double (m_X1, m_Y1,
                                          (headxa - newScale * deltax / vectorLength* as ),
                                          (headya - newScale * deltay / vectorLength* as ) );
            }
            else {
            	body = new Line2D.Double (m_X1, m_Y1, headxa, headya);
            }

            Shape[] shapes = {body, shape4};

            m_Shapes = shapes;
	}
	

	
	
	/*************************************************************************************/
	/** build an Annotation (type TEXT) for measument (length, angle) along an annotation */
	/** - m_X1, m_Y1, m_X2, m_X2 - expected to exist in aspect scale						   */
	/** - x1, y1 - point 1 actual position (on current plane)							   */
	/** - x2, y2 - point 2 actual position (on current plane)							   */
	/** - length - the distance from P1 to P2 (in the given unit)							   */
	/** - totalLength - true if length is the total length of the polyline				   */
	/** - index   -  0... counter of measurements (1st text = length [P1-P2], ang	)			*/
	/*************************************************************************************/
	private CAnnotation getMeasurementAnnotation (double x1, double y1,
												  double x2, double y2,
												  double length,
												  boolean totalLength,
												  int    index)
	{
		CAnnotation cann = null;
		boolean waschild = false; // whether it came from the children list
		if (m_Children != null && m_Children.size() > index) {
			cann = m_Children.get (index);
			waschild = true;
		}
		
		if (cann == null) {
			cann = new CAnnotation (m_Annotation.getImageID(), TYPE_MEASUREMENT_TEXT);
			cann.getAnnotation().setViewID (index+1);
			if (m_Children == null) {
				m_Children = new LinkedList<CAnnotation>();
			}
			m_Children.add(cann);
		}
		// A zero P2 means a finished polyline. The text keeps its earlier position then, so it is
		// not moved to the origin.
		if (m_X2 > 0.0 || m_Y2 > 0.0) {
				int xa = (int) ((x1 + x2)/2.0);
				int ya = (int) ((y1 + y2)/2.0);
				cann.setPoint1 (xa, ya);
				cann.setPoint2 (xa, ya);
		}
		String slen = null;
		if (totalLength) {
			int xa = (int) ((x1 + x2)/2.0);
			int ya = (int) ((y1 + y2)/2.0);
			if (m_X2 > 0.0 || m_Y2 > 0.0) {
					cann.setPoint1 (xa, ya);
					cann.setPoint2 (xa, ya);
			}
			// Totals use two decimals and an "=" prefix, and segments use one decimal. Locale.US
			// forces a '.' decimal separator whatever the default locale.
			slen = String.format (Locale.US, "=%.2f", length);
		}
		else {
			slen = String.format (Locale.US, "%.1f", length);
		}
		// The text is only set when it has changed, so an unchanged value does not rewrite the
		// entity.
		if (!slen.equals(cann.getText())) {
			cann.setText (slen);
		}
		return (cann);
	}
	
	
	/*************************************************************************************/
	/** build an Annotation (type TEXT) for the angle measument (angle along an annotation) 
	/*************************************************************************************/
	/** - angle - the angle for the current plane (in degrees)	(angle > -1.0)  
	/*************************************************************************************/
	private CAnnotation getAngleAnnotation (double angle)
	{
		// The caller ensures at least two vertices. The text sits at vertex 2, the apex of the
		// angle.
		Iterator<AnnotationVertex> iav = m_Vertices.iterator();
		AnnotationVertex  vertex1,vertex2;
		vertex1 = iav.next();
		vertex2 = iav.next();

		Point p = new Point (vertex2.getX(), vertex2.getY());
		
		CAnnotation cann = null;
		// The angle text always uses the first child slot. It is positioned only when it is newly
		// created, so later moves keep the existing placement.
		if (m_Children != null && m_Children.size() > 0) {
			cann = m_Children.getFirst();
		}
		
		if (cann == null) {
			cann = new CAnnotation (m_Annotation.getImageID(), TYPE_MEASUREMENT_TEXT);
			if (m_Children == null) {
				m_Children = new LinkedList<CAnnotation>();
			}
			m_Children.clear();
			m_Children.add(cann);
			cann.setPoint1 (p.x, p.y);
			cann.setPoint2 (p.x, p.y);
		}
		String sangle = String.format(Locale.US, "%.2f°", angle);
		cann.setText (sangle);
		return (cann);
	}
	
	
	
	
	/*************************************************************************************/
	/**  build the desired shapes and store them as arrays of AWT shapes 		   		   */
	/*************************************************************************************/
	/** - newScale		new or changed scale    (or equal) 							   */
	/*************************************************************************************/

	private void  makePolylineShapes (double newScale, double calibFactor)
	{
		int    n = 0;
		double x1, y1, x2 = 0.0d, y2 = 0.0d, totalLength = 0.0d;
		
		boolean finished = true;

        if (calibFactor < 0.0) calibFactor = 1.0; // no calibration: lengths in pixels
        
		if (m_Vertices == null) {
			makeLineShape();
			return;
		}

		int size = m_Vertices.size();

		// An empty vertex list returns before assigning m_Shapes, so a previously cached array (or
		// null) stays in place.
		if (size < 1) return;
		
		// A nonzero point 2 marks an unfinished polyline whose rubber-band end is at P2, so all
		// vertex segments plus one trailing segment are drawn. Once finishPolyline has zeroed P2,
		// size drops by one because n vertices give n-1 segments. Example: 4 vertices give 3
		// shapes when finished, or 4 while drawing.
		if (m_X2 > 0.0 || m_Y2 > 0.0) {
			finished = false;
		}
		else {
			size--;
		}
		
		Shape[]           shapes = new Shape[size];
		// Only measure-length annotations get a lengths array. For the other polyline types
		// m_Lengths stays null, which skips all length and segment-text work below.
		if ( (getType() == CAnnotation.TYPE_MEASURE_LENGTH)
			  &&
			  (m_Lengths == null || m_Lengths.length < size ) ) {
			
			// The array is reused when it is already large enough, so stale entries beyond size
			// may remain. getLength only adds entries above zero.
			m_Lengths  = new double[size];
		}
		
		// The text list is cleared rather than replaced, so callers holding the list see it
		// refilled with the same child objects reused by index.
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH || getType() == CAnnotation.TYPE_MEASURE_ANGLE) {
			if (m_Annotation.getAnnotationID() != 0) {
			}
			if (m_MeasurementTextList == null) {
				m_MeasurementTextList = new LinkedList<CAnnotation>();
			}
			else if (m_MeasurementTextList != null) {
				m_MeasurementTextList.clear();
			}
		}
		
		Iterator<AnnotationVertex> it = m_Vertices.iterator();
		AnnotationVertex  vertex = it.next();
		x1 = vertex.getX();
		y1 = vertex.getY();
			
		while (it.hasNext()) {
			vertex = it.next();
			x2 = vertex.getX();
			y2 = vertex.getY();

			if (m_Lengths != null) {
	    		m_Lengths[n] = distance (x1, y1, x2, y2) * calibFactor;
	    		totalLength += m_Lengths[n];
	    		// one length text per segment
	    		if (m_MeasurementTextList != null) {
	    			// Segment index n selects the reused child text, so the n-th segment always
	    			// maps to the n-th child across rebuilds.
	    			CAnnotation cann = getMeasurementAnnotation (x1, y1, x2, y2, m_Lengths[n], false, n);
	    			m_MeasurementTextList.add(cann);
	    		}
			}


			Shape shape = new Line2D.Double(newScale*x1, newScale*y1, newScale*x2, newScale*y2);
			
			shapes[n++] = shape;
			
			x1 = x2; // next segment starts at last point
			y1 = y2;
		}
		if (!finished)
		{
			if (m_Lengths != null) {
				x2 = m_Annotation.getX2();
				y2 = m_Annotation.getY2();
				m_Lengths[n] = distance (x1, y1, x2, y2) * calibFactor;
	    		totalLength += m_Lengths[n];
	    		if (m_MeasurementTextList != null) {
	    			CAnnotation cann = getMeasurementAnnotation (x1, y1, x2, y2, m_Lengths[n], false, n);
	    			m_MeasurementTextList.add(cann);
	    		}
			}
			// The open end is already scaled (m_X2/m_Y2 come from getScaledCoordinates), so only
			// the start point is multiplied by newScale here.
			shapes[n++] = new Line2D.Double(newScale*x1, newScale*y1, m_X2, m_Y2);
		}
		// The total-length text is added only when there are at least two segments: more than two
		// vertices, or two vertices plus the open end. A single segment would repeat its own
		// length.
		if (getType() == CAnnotation.TYPE_MEASURE_LENGTH
			&& m_MeasurementTextList != null
			&& totalLength > 0.0
			&& (m_Vertices.size() > 2
                || (m_Vertices.size() >1 && !finished))) // add annotation for Total length:
		{
			// Index n is one past the last segment, so the total text takes the child slot after
			// all segment texts. It is placed at the last endpoint (x2, y2 given twice gives a
			// zero-length midpoint).
			CAnnotation cann = getMeasurementAnnotation (x2, y2, x2, y2, totalLength, true, n);
			m_MeasurementTextList.add(cann);
		}

		if (getType() == CAnnotation.TYPE_MEASURE_ANGLE
			&& m_MeasurementTextList != null
			&& m_Vertices.size() > 1) {
			double angle = getAngle();
			
			// getAngle returns -1 when there are fewer than two vertices. angle3p itself never
			// returns a negative value.
			if (angle > -1.0) {			
				CAnnotation cann = getAngleAnnotation (angle);
				m_MeasurementTextList.add(cann);
			}
		}
		
        m_Shapes = shapes;
	}
	

	
	
	
	/*************************************************************************************/
	/**  build the desired shape for a splines trajectory .  							   */
	/**  and store them as arrays of AWT shapes 		   		   					   */
	/*************************************************************************************/
	/** - newScale		new or changed scale   										   */
	/*************************************************************************************/

	private void makeSplineShapes (double newScale) {
		int    n = 0;
		double x1, y1;
		boolean finished = true;
		
		
		if (m_Vertices == null) {
			makeLineShape();
			return;
		}

		int size = m_Vertices.size();

		if (size < 1) return;
		
		if (m_X2 > 0.0 || m_Y2 > 0.0) {
			// While drawing, the pending end point P2 adds one extra control point, so there is
			// room for one more x,y,z triple.
			finished = false;
			size++;
		}
		
		// Each control point takes three doubles (x, y, z), with z always 0. Example: 4 vertices
		// plus an open end give 15 entries.
		double[] ctrlPoints = new double[3 * size];
			
		Iterator<AnnotationVertex>  it = m_Vertices.iterator();
		AnnotationVertex            v2, v1  = null;
		double dist;
		double cumulDist = 0.0d;
	
		v1 = it.next();
		x1 = newScale*v1.getX();
		y1 = newScale*v1.getY();
		ctrlPoints[n++] = x1;
		ctrlPoints[n++] = y1;
		ctrlPoints[n++] = 0.0;

		while (it.hasNext())
			{
			v2      = it.next();

			double x2 = newScale*v2.getX();
			double y2 = newScale*v2.getY();
			ctrlPoints[n++] = x2;
			ctrlPoints[n++] = y2;
			ctrlPoints[n++] = 0.0;
			// x1/y1 are never advanced in this loop, so cumulDist sums the distances from the
			// first vertex rather than the path length. It only sets the element count.
			dist = distance (x1, y1, x2, y2);
			cumulDist += dist;
			}
		if (!finished) { // add last point, also a complete control point
			// m_X2/m_Y2 are already scaled, unlike the vertices above, which are multiplied by
			// newScale here.
			ctrlPoints[n++] = m_X2;
			ctrlPoints[n++] = m_Y2;
			ctrlPoints[n++] = 0.0;
		}
		
		//--------------------------------------------------------------------------------------
		int nElems = (int)(cumulDist/10.0);
		if (nElems < 5) nElems = 5;
		else if (nElems > 30) nElems = 30;
		double[] spline = SplineFactory.createCatmullRom (ctrlPoints, nElems);
		// The spline output is x,y,z triples, and k points give k-1 line segments.
		int elems = spline.length/3 - 1;
		double segLength = 0.0;
		
	    Shape[] shapes = new Shape[elems];
		int is = 0;
		x1 = spline[0];
		y1 = spline[1];
		n = 3;		
		while (n < spline.length) {
			double x2 = spline[n++];
			double y2 = spline[n++];
			n++; // z is zero
			segLength = Math.sqrt ( (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) );
			Shape shape = new Line2D.Double(x1, y1, x2, y2);
			shapes[is++] = shape;
			x1 = x2;
			y1 = y2;
		}

        m_Shapes = shapes;
	}
	
	
	
	
	/*************************************************************************************/
	/**  build the desired shape for a rectangle 							   		   		  */
	/*************************************************************************************/

	private void  makeRectangularShape( ) {
		// Corners are normalised to top-left/bottom-right so the width and height are never
		// negative. This overwrites the cached scaled points, which later hit-tests and text
		// placement may read.
		double x = Math.min (m_X1, m_X2);
		m_X2 = Math.max (m_X1, m_X2);
		m_X1 = x;
		x = Math.min (m_Y1, m_Y2);
		m_Y2 = Math.max (m_Y1, m_Y2);
		m_Y1 = x;
		
		double width = m_X2 - m_X1;
		double height = m_Y2 - m_Y1;
		
        Shape shape = new Rectangle2D.Double (m_X1, m_Y1, width, height);

		Shape[] shapes = {shape};
		m_Shapes = shapes;
	}
	
	
	
	
	/*************************************************************************************/
	/**  build the desired shape for a ellipse 							   		   		  */
	/*************************************************************************************/
	
	
	private void makeEllipseShape () {
		// Same normalisation as the rectangle, so Ellipse2D gets non-negative extents.
		double x = Math.min (m_X1, m_X2);
		m_X2 = Math.max (m_X1, m_X2);
		m_X1 = x;
		x = Math.min (m_Y1, m_Y2);
		m_Y2 = Math.max (m_Y1, m_Y2);
		m_Y1 = x;
		
		double width = m_X2 - m_X1;
		double height = m_Y2 - m_Y1;
		
        Shape shape = new Ellipse2D.Double (m_X1, m_Y1, width, height);

        Shape[] shapes = {shape};
		m_Shapes = shapes;
	}
	
	
	/****************************************************************************************/
	/** Set our own array of m_shapes, used when the graphical shape(s) differ from the     */
	/** standard, preconstructed shapes.													*/
	/****************************************************************************************/
	public void setShapes( Shape[]  shapes)
	{
		m_Shapes = shapes;
	}
	

	/****************************************************************************************/
	/** Get the shapes array, used when the caller has to change the shapes.				*/
	/****************************************************************************************/

	public Shape[] getShapes()
	{
		return (m_Shapes);
	}
	
	
	
	/****************************************************************************************/
	/** Set scaled coordinates p1, p2.	 (The same scale as drawing).					    */
	/****************************************************************************************/
	
	private void getScaledCoordinates (double scale) {
		m_X1 = m_Annotation.getX1()*scale;
		m_Y1 = m_Annotation.getY1()*scale;
		m_X2 = m_Annotation.getX2()*scale;
		m_Y2 = m_Annotation.getY2()*scale;
	}
	
	
}
