/*
 * Stores a segment's two endpoints as float coordinates, a marked flag and the plan controller
 * that owns it.
 */
package torrotor.implant;

/**
 * Segment containing two Points
 */
class LineSegment {
	float s1x, s1y, s2x, s2y;
	boolean marked;
	final PlanController planController;


	public LineSegment(PlanController controller, float x1, float y1, float x2, float y2) {
		planController = controller;
		s1x = x1;
		s1y = y1;
		s2x = x2;
		s2y = y2;
	}
}
