package drabero;

import javax.vecmath.Point2d;

class AuxPoint {


  /** Point. */
  Point2d point;

  /** Distance. */
  double dist;


  /** Constructs a new auxiliary point.
   * @param p point 
   * @param d distance */
  public AuxPoint(Point2d p, double d) {
    // Stores the given point reference as is; later changes to p show through here.
    point = p;
    dist = d;
  }
}
