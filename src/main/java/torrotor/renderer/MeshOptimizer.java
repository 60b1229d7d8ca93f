/*
 * Reads a triangle mesh from an STL file, collapses triangles that lie flat within their local
 * surface to single points, and writes what remains as binary STL. main treats each consecutive
 * triple of vertices as one triangle, computes face normals with normal, bins whole triangles by
 * centroid into a gridsize³ grid and renumbers every vertex in grid order. Worker threads each
 * take a slab of z layers, link exactly coincident corners within a cube of cells, and fit a
 * least-squares plane to each vertex's nearest similarly-facing neighbours through FindLLSQPlane,
 * which gets the plane normal from FindEigenVectorAssociatedWithLargestEigenValue. After all
 * workers join, triangles whose three corners lie within 0.01 of their planes shrink to their
 * centroid, linked corners are averaged together, zero-area triangles are dropped, and writeSTL
 * writes the rest. The grid-order index kept in each Point4d's w is what ties together
 * connections, plane_distances and the output array.
 */
package torrotor.renderer;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Tuple4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import torrotor.res.ResImg3D;

public class MeshOptimizer  {

  /**
   * Per-vertex flags for checkConnections: a vertex already marked is skipped and a match sets the
   * flag, so while the array isn't reset each index is reported at most once.
   */
  static boolean connected[];
  /**
   * Triangle corners read from the STL file; main treats each consecutive triple as one triangle,
   * so its length must be a multiple of three.
   */
  static Point3d pods[];
  /**
   * Position that checkConnections compares every vertex against with exact equality; it must be
   * set before that method runs.
   */
  static double x_comp;
  static double y_comp;
  static double z_comp;

  /**
   * Per-worker bounds: checkConnections scans from istarts[thread] inclusive to istops[thread]
   * exclusive and appends matches to curis[thread], so each worker index needs an entry in all
   * three arrays.
   */
  static int istarts[];
  static int istops[];
  static LinkedList<Integer> curis[];

  /**
   * Unit face normal per triangle; main indexes it with the original vertex index divided by
   * three.
   */
  static Vector3d normals[];

  /**
   * Returns the largest absolute entry, or 0 for the zero matrix; entries -5 and 3, for example,
   * give 5.
   */
  static double FindLargestEntry (Matrix3d m) {



    double result=0;

    for (int i=0; i<3; i++) {

      for (int j=0; j<3; j++) {

        double entry=Math.abs(m.getElement(i,j));

        result=Math.max(entry,result);

      }

    }

    return result;

  }

  /**
   * Power-method style estimate of the dominant eigenvector; it works on a copy, so the argument
   * is left unchanged.
   */
  static Vector3d FindEigenVectorAssociatedWithLargestEigenValue (Matrix3d m) {

    // Dividing by the largest entry keeps every entry within [-1, 1] before the eighth power is
    // taken, so the repeated products neither overflow nor vanish; an all-zero matrix gives scale
    // 0 and non-finite entries.
    double scale=FindLargestEntry(m);

    Matrix3d mc=new Matrix3d(m);

    mc.mul(1./scale);

    // Three squarings turn the copy into M², M⁴ and then M⁸, which widens the ratio between the
    // dominant eigenvalue and the others before the matrix is applied to the start vector.
    mc.mul(mc);
    mc.mul(mc);
    mc.mul(mc);

    // Starting from (1,1,1), a matrix whose dominant eigenvector is orthogonal to that vector
    // gains no component of it.
    Vector3d v=new Vector3d(1,1,1);
    Vector3d lastV=v;
    for (int i=0; i<100; i++) {

      mc.transform(v);

      v.normalize();

      double dist=(v.x-lastV.x)*(v.x-lastV.x) + (v.y-lastV.y)*(v.y-lastV.y) +(v.z-lastV.z)*(v.z-lastV.z);

      if (dist<1e-16)
        break;

      lastV=v;
    }
    return v;

  }
  /**
   * Fits a least-squares plane through the first count points.
   * Returns false if no normal could be determined.
   */
  public static boolean FindLLSQPlane(Tuple4d points[], int count, Vector3d destCenter, Vector3d destNormal) {
    // Find the centroid, or average, of all the points.
    assert(count > 0);
    // Summing into a Vector4d also adds the w components, which the centroid ignores; in main
    // those are vertex indices. With assertions off, a count of 0 divides by zero and yields a NaN
    // center.
    Vector4d sum = new Vector4d(0,0,0,0);
    for(int i=0; i<count; i++)
      sum.add(points[i]);
    Vector3d center = new Vector3d(sum.x, sum.y, sum.z);
    center.scale(1.0 / count);
    // The centroid is written even when no normal is requested, so a null destNormal still fills
    // destCenter before returning false.
    if (destCenter != null) {
      destCenter.x=center.x;
      destCenter.y=center.y;
      destCenter.z=center.z;
    }
    if (destNormal == null)
      return false;
    // These six sums are the distinct entries of the symmetric 3x3 scatter matrix of the offsets
    // from the centroid.
    double xx = 0, xy = 0, xz = 0, yy = 0, yz = 0, zz = 0;
    for(int i=0; i<count; i++) {
      double diffX = points[i].x - center.x;
      double diffY = points[i].y - center.y;
      double diffZ = points[i].z - center.z;
      xx += diffX * diffX;
      xy += diffX * diffY;
      xz += diffX * diffZ;
      yy += diffY * diffY;
      yz += diffY * diffZ;
      zz += diffZ * diffZ;
    }
    Matrix3d m = new Matrix3d(xx, xy, xz, xy, yy, yz, xz, yz, zz);
    double det = m.determinant();
    // An exactly singular matrix means no spread along some direction; each all-zero row means
    // every point shares that coordinate, and that axis becomes the normal. Example:
    // (0,0,0),(2,0,0),(0,2,0),(2,2,0) give center (1,1,0), xx=yy=4, all else 0, so only the z row
    // is zero and the normal is (0,0,1). Two zero rows give their normalized sum, such as
    // (0.707,0.707,0). A singular matrix with no zero row returns false.
    if (det == 0f) {
      destNormal.x = 0f;
      destNormal.y = 0f;
      destNormal.z = 0f;
      if (m.m00 == 0f && m.m01 == 0f && m.m02 == 0f) {
        destNormal.x = 1f;
      }
      if (m.m10 == 0f && m.m11 == 0f && m.m12 == 0f) {
        destNormal.y = 1f;
      }
      if (m.m20 == 0f && m.m21 == 0f && m.m22 == 0f) {
        destNormal.z = 1f;
      }
      if (destNormal.x == 0f && destNormal.y == 0f && destNormal.z == 0f) {
        return false;
      }
      destNormal.normalize();
      return true;
    }
    // For a nonsingular scatter matrix the plane normal is the eigenvector of the smallest
    // eigenvalue, the direction of least spread; inverting makes it the largest eigenvalue of the
    // inverse, which the power step finds. vecmath's invert throws on a singular matrix, and any
    // exception here becomes false.
    Matrix3d mInverse = new Matrix3d(m);
    try {
      mInverse.invert();
      destNormal.set(FindEigenVectorAssociatedWithLargestEigenValue(mInverse));
    } catch (Exception ex) { return false; }
    return true;
  }
  /** Projects the given point onto the given plane.
   * @param planecenter Specifies the reference point that the given fit is based on.
   * @param planenormal Specifies the orientation in which plane the projection is done.
   * @param point The point to project.
   */
  public static Point4d projectPointToPlane(Vector3d planecenter, Vector3d planenormal, Tuple4d point, Point4d result) {
    // dist is the signed distance only when planenormal has unit length; otherwise the offset is
    // scaled by that length. Example: center at the origin, normal (0,0,1), point (2,3,5) gives
    // dist 5 and the result (2,3,0).
    double vx = point.x - planecenter.x;
    double vy = point.y - planecenter.y;
    double vz = point.z - planecenter.z;
    double dist = vx*planenormal.x + vy*planenormal.y + vz*planenormal.z;
    // With result null a new Point4d is returned; otherwise result is overwritten and returned, so
    // callers can reuse one object. w passes through unchanged either way.
    if (result==null)
      return new Point4d(point.x - dist*planenormal.x, point.y - dist*planenormal.y, point.z - dist*planenormal.z, point.w);
    else {
      result.x=point.x - dist*planenormal.x;
      result.y=point.y - dist*planenormal.y;
      result.z=point.z - dist*planenormal.z;
      result.w=point.w;
      return result;
    }
  }



  /**
   * Marks and collects every unmarked vertex in this worker's range that equals (x_comp, y_comp,
   * z_comp) exactly, so vertices differing only by rounding do not match. Each call appends to
   * curis[thread], so concurrent callers each need their own thread index.
   */
  public void checkConnections(int thread, Object[] params) {

    int istart=istarts[thread];
    int istop=istops[thread];
    LinkedList<Integer> tcuri=curis[thread];

    for (int i=istart; i<istop; i++) {
      if (!connected[i]) {
        if (pods[i].x==x_comp && pods[i].y==y_comp && pods[i].z==z_comp) {
          connected[i]=true;
          tcuri.add(i);
        }
      }
    }

  }
  
  /**
   * Cross product of (p1−p0) and (p2−p0), normalized and right-handed with corner order:
   * (0,0,0),(1,0,0),(0,1,0) give (0,0,1), and swapping p1 and p2 flips it. Collinear corners give
   * a zero vector, and normalizing that yields NaN components.
   */
  static Vector3d normal(Point3d p0, Point3d p1, Point3d p2) {
    Vector3d d1=new Vector3d(p1);
    Vector3d d2=new Vector3d(p2);
    Vector3d v=new Vector3d(p0);
    d1.sub(v);
    d2.sub(v);
    Vector3d n=new Vector3d();
    n.cross(d1, d2);
    n.normalize();
    return n;
  }
  
  /**
   * Statistics tallied by the worker threads and printed once they have joined.
   */
  static int projected=0;
  static int originals=0;
  static int notenoughneighs=0;
  static int emptyones=0;
  static int failedplanes=0;
  static int anglecutted=0;
  static int notenoughsorted=0;
  static int toobigmove=0;

  static double moved=0;
  
  /**
   * args[0] is the STL path, args[1] the grid cells per axis (default 300), args[2] the neighbour
   * count for plane fits (default 80), args[3] the search radius in cells (default 4). With no
   * arguments or a missing file nothing is done.
   */
  public static void main(String args[]) {
    new MeshOptimizer();
    if (args.length>0) {
      File f=new File(args[0]);
      if (f.exists()) {
        System.out.println("Read STL:" + args[0]);
        STLObjectJ3D stlo=new STLObjectJ3D(args[0], new Color3f(), true);
        pods=stlo.getVertices();
        int count=pods.length;
        System.out.println("STL Points:" + pods.length);
        
        System.out.println("Generate Normals");
        // One normal per triangle, so normals[k] belongs to corners 3k, 3k+1 and 3k+2.
        normals=new Vector3d[count/3];
        for (int i=0; i<count; i+=3) {
          normals[i/3]=MeshOptimizer.normal(pods[i], pods[i+1], pods[i+2]);
        }
        
        // Sentinel start values; any coordinate within ±999999999 replaces them on the first
        // point.
        double minx=999999999.0, maxx=-999999999.0, miny=999999999.0, maxy=-999999999.0, minz=999999999.0, maxz=-999999999.0;
        for (Point3d p : pods) {
          if (p.x<minx)
            minx=p.x;
          if (p.x>maxx)
            maxx=p.x;
          if (p.y<miny)
            miny=p.y;
          if (p.y>maxy)
            maxy=p.y;
          if (p.z<minz)
            minz=p.z;
          if (p.z>maxz)
            maxz=p.z;
        }
        System.out.println("Bounding Box X:[" + minx + "," + maxx + "] Y:[" + miny + "," + maxy + "] Z:[" + minz + "," + maxz + "]");
        
        int gridsize=(args.length>1?Integer.parseInt(args[1]):300);
        // Dividing the extent by gridsize−1 rather than gridsize lets the maximum coordinate land
        // on the last index: an extent of 299 with gridsize 300 gives division 1.0 and the maximum
        // maps to 299, not 300.
        double gridsized=gridsize-1;
        double division_x=Math.abs(Math.max(maxx, minx)-Math.min(maxx, minx))/gridsized;
        double division_y=Math.abs(Math.max(maxy, miny)-Math.min(maxy, miny))/gridsized;
        double division_z=Math.abs(Math.max(maxz, minz)-Math.min(maxz, minz))/gridsized;
        System.out.println("X:" + division_x + ":Y:" + division_y + ":Z:" + division_z);
        int neighs=(args.length>2?Integer.parseInt(args[2]):80);
        // One worker thread per available processor.
        int cpus=Runtime.getRuntime().availableProcessors();
        // connections[k] will hold, for grid-order index k, the grid-order indices of every vertex
        // at exactly the same position, k itself included.
        LinkedList<Integer> connections[]=new LinkedList[count];
        
        System.out.println("Allocate Point Grid:" + (gridsize*gridsize*gridsize));
        // Both arrays hold gridsize³ list references indexed [z][y][x], 27,000,000 each at the
        // default 300, before any list is created.
        final LinkedList<Point4d>[][][] grid=new LinkedList[gridsize][gridsize][gridsize];
        final LinkedList<Point4d>[][][] filtered_grid=new LinkedList[gridsize][gridsize][gridsize];
        System.out.println("Divide Point Cloud to Grid");
        int avexp=0;
        int avexpc=0;
        int aveyp=0;
        int aveypc=0;
        int avezp=0;
        int avezpc=0;
        int maxxp=0;
        // Whole triangles go into the cell of their centroid, with the three corners added
        // consecutively and w set to the original vertex index; keeping each triple together lets
        // later code treat every run of three as one triangle.
        for (int i=0; i<count; i+=3) {
          Point3d p=pods[i];
          double tx=(p.x+pods[i+1].x+pods[i+2].x)/3.0;
          double ty=(p.y+pods[i+1].y+pods[i+2].y)/3.0;
          double tz=(p.z+pods[i+1].z+pods[i+2].z)/3.0;
          // On a flat model an axis has zero extent, so the division is 0/0 = NaN and the int cast
          // yields 0, putting everything in the first cell along that axis.
          final int xp=(int)((tx-minx)/division_x);
          final int yp=(int)((ty-miny)/division_y);
          final int zp=(int)((tz-minz)/division_z);
          LinkedList<Point4d> curry=grid[zp][yp][xp];
          if (curry==null) {
            curry=new LinkedList<Point4d>();
            grid[zp][yp][xp]=curry;
          }
          curry.add(new Point4d(p.x, p.y, p.z, i));
          curry.add(new Point4d(pods[i+1].x, pods[i+1].y, pods[i+1].z, i+1));
          curry.add(new Point4d(pods[i+2].x, pods[i+2].y, pods[i+2].z, i+2));
          
          // These integer averages and maxxp only feed the progress message.
          avexp+=xp;
          avexpc++;
          aveyp+=yp;
          aveypc++;
          avezp+=zp;
          avezpc++;
          
          if (xp>maxxp)
            maxxp=xp;
        }
        System.out.println("Divide Point Cloud to Grid Done:" + maxxp + ":" + (avexp/avexpc) + ":" + (aveyp/aveypc) + ":" + (avezp/avezpc));
        
        int currentpoint=0;

        // zoffs[z] is the first grid-order index in layer z, so a worker can start counting where
        // its slab begins.
        final int zoffs[]=new int[gridsize];
        final Point4d[] gridpoints=new Point4d[count];
        final Vector3d[] gridnormals=new Vector3d[count/3];
        final double[] plane_distances=new double[count];
        // Renumber the points in grid order; w now holds the grid order index
        for (int z=0; z<gridsize; z++) {
          zoffs[z]=currentpoint;
          for (int y=0; y<gridsize; y++) {
            for (int x=0; x<gridsize; x++) {
              
              if (grid[z][y][x]!=null) {
                for (Point4d p : grid[z][y][x]) {
                  // 100000.0 marks a vertex without a plane fit; such a vertex always fails the
                  // later 0.01 test.
                  plane_distances[currentpoint]=100000.0;
                  gridpoints[currentpoint]=p;
                  // Because each cell holds whole triples, currentpoint is a multiple of three at
                  // every triangle's first corner, so currentpoint/3 is the triangle's new index
                  // and gridnormals lines up with gridpoints.
                  gridnormals[currentpoint/3]=normals[(int)p.w/3]; 
                  // From here on w is the grid-order index used by connections, plane_distances
                  // and filtered_points.
                  p.w=currentpoint;
                  currentpoint++;
                }
              }
            }
          }
        }
        
        currentpoint=0;
        // The search cube spans 2·surr+1 cells per axis, so 9×9×9 = 729 cells at the default 4.
        final int surr=(args.length>3?Integer.parseInt(args[3]):4);
        long starttime=System.nanoTime();
        Thread threads[]=new Thread[cpus];
        for (int t=0; t<cpus; t++) {
          // Each worker gets gridsize/cpus layers and the last one also takes the remainder: 300
          // layers on 8 processors give seven slabs of 37 and a final slab of 41. If processors
          // outnumber layers, step is 0 and the last worker does every layer.
          final int step=gridsize/cpus;
          final int startz=t*step;
          final int stopz=(t==(cpus-1)?gridsize:(t+1)*step);
          final int neighfunc=neighs;
          threads[t]=new Thread(new Runnable() {
            
            public void run() {
              // The local counter starts at zoffs[startz] and advances once per vertex in the same
              // z,y,x order as the renumbering, so it equals each vertex's w; slabs don't overlap,
              // so workers write separate entries of connections, plane_distances and
              // filtered_grid.
              int currentpoint=zoffs[startz];
              double distances[]=new double[neighfunc];
              Point4d closest[]=new Point4d[neighfunc];
              Vector3d normal=new Vector3d();
              Vector3d center=new Vector3d();
              Vector3d point_normal=new Vector3d();
              for (int z=startz; z<stopz; z++) {
                System.out.print(".");
                int oldmax=0;
                for (int y=0; y<gridsize; y++) {
                  for (int x=0; x<gridsize; x++) {

                    if (grid[z][y][x]!=null) {
                      // The first pass only counts so pos can be allocated at its exact size;
                      // cells outside the grid are clipped, so border cells see a smaller cube.
                      // The cell's own vertices are counted too, so the total is positive here.
                      int countpoints=0;
                      for (int zz=z-surr; zz<=z+surr; zz++) {
                        for (int yy=y-surr; yy<=y+surr; yy++) {
                          for (int xx=x-surr; xx<=x+surr; xx++) {
                            if (zz>=0 && zz<gridsize && yy>=0 && yy<gridsize && xx>=0 && xx<gridsize) {
                              if (grid[zz][yy][xx]!=null) {
                                countpoints+=grid[zz][yy][xx].size();
                              }
                            }
                          }
                        }
                      }
                      if (countpoints>0) {
                        // The second pass walks the cube in the same order and fills exactly
                        // countpoints slots.
                        Point4d pos[]=new Point4d[countpoints];
                        int counter=0;
                        for (int zz=z-surr; zz<=z+surr; zz++) {
                          for (int yy=y-surr; yy<=y+surr; yy++) {
                            for (int xx=x-surr; xx<=x+surr; xx++) {
                              if (zz>=0 && zz<gridsize && yy>=0 && yy<gridsize && xx>=0 && xx<gridsize) {
                                if (grid[zz][yy][xx]!=null) {
                                  for (Point4d p : grid[zz][yy][xx])

                                    pos[counter++]=p;
                                }
                              }
                            }
                          }
                        }
                        // Collect the points in the surroundings that share the exact position
                        LinkedList<Integer> cons=new LinkedList<Integer>();
                        // Exact equality links p with itself and with every identical corner in
                        // the cube; corners whose triangles' centroids lie more than surr cells
                        // apart on an axis are never linked, and a NaN coordinate matches nothing.
                        for (Point4d p : grid[z][y][x]) {
                          double xd=p.x;
                          double yd=p.y;
                          double zd=p.z;
                          for (Point4d xp : pos) {
                            if (xd==xp.x && yd==xp.y && zd==xp.z) {
                              cons.add((int)xp.w);

                            }
                          }
                          // A fresh list is started after each store, so no two vertices share one
                          // list object.
                          if (!cons.isEmpty()) {
                            connections[currentpoint]=cons;
                            cons=new LinkedList<Integer>();
                          }
                          currentpoint++;  
                        }
                        
                        
                        
                        
                        // Plane fitting runs only when the cube holds more than neighfunc
                        // vertices; with the default 80, a neighbourhood of 80 or fewer keeps its
                        // vertices with no plane distance.
                        if (countpoints>neighfunc) {
                          


                          for (Point4d p : grid[z][y][x]) {

                            // Reset for every point, so each point gathers only its own nearest
                            // neighbours.
                            for (int i=0; i<neighfunc; i++)
                              distances[i]=999999999.0;

                            // gridnormals is indexed by grid-order triangle, hence w/3.
                            point_normal=gridnormals[(int)p.w/3];

                            for (Point4d xp : pos) {
                              Vector3d c_normal=gridnormals[(int)xp.w/3];
                              // Vector3d.angle returns radians in [0, π], so candidates whose face
                              // normal turns more than 1.0 rad (about 57°) from p's are skipped; a
                              // NaN angle fails the test and the candidate is kept.
                              double angle=point_normal.angle(c_normal);
                              
                              if (angle>1.0) {
                                anglecutted++;
                                continue;
                              }
                              // Squared distance is enough for ranking and avoids a square root; p
                              // itself is among the candidates, at distance 0.
                              double distance=(p.x - xp.x) * (p.x - xp.x)
                                      + (p.y - xp.y) * (p.y - xp.y)
                                      + (p.z - xp.z) * (p.z - xp.z);
                              
                              // Insert into the sorted list of closest neighbours
                              for (int i=0; i<neighfunc; i++) {

                                if (distances[i]>distance) {

                                  for (int k=neighfunc-1; k>i; k--) {
                                    distances[k]=distances[k-1];
                                    closest[k]=closest[k-1];

                                  }
                                  distances[i]=distance;
                                  closest[i]=xp;
                                  break;
                                }
                                
                              }
                              

                            }
                            if (filtered_grid[z][y][x]==null)
                              filtered_grid[z][y][x]=new LinkedList<Point4d>();
                            // Slots fill from the front, so the first sentinel ends the real
                            // entries and nc is how many of closest are valid.
                            int nc=0;
                            for (int i=0; i<neighfunc; i++) {

                              if (distances[i]==999999999.0)
                                break;

                              nc++;
                            }
                            // Three points are the fewest that can define a plane.
                            if (nc>=3) {
                              
                              // center and normal are per-thread scratch, so they are read at
                              // once; the normal returned on success has unit length, making dist
                              // the signed distance from the fitted plane. p itself is not moved,
                              // only its distance is recorded under its grid-order index.
                              if (FindLLSQPlane(closest, nc, center, normal)) {
                                double vx = p.x - center.x;
                                double vy = p.y - center.y;
                                double vz = p.z - center.z;
                                double dist = vx*normal.x + vy*normal.y + vz*normal.z;
                                plane_distances[(int)p.w]=dist;
                                filtered_grid[z][y][x].add(p);
                                originals++;
                                toobigmove++;
                              }
                              else {
                                  // On a failed fit the vertex is kept and its plane distance
                                  // stays at 100000.0.
                                  filtered_grid[z][y][x].add(p);
                                  originals++;
                                  failedplanes++;
                              }
                            }
                            else {
                              filtered_grid[z][y][x].add(p);
                              originals++;
                              notenoughsorted++;

                            }
                          }
                          
                          

                        }
                        else {
                          // The cell's original list is reused as is, and its vertices keep the
                          // 100000.0 marker.
                          filtered_grid[z][y][x]=grid[z][y][x];
                          originals+=grid[z][y][x].size();
                          notenoughneighs++;
                        }
                      }
                      else {
                        filtered_grid[z][y][x]=grid[z][y][x];
                        originals+=grid[z][y][x].size();
                        emptyones++;

                      }
                      
                      
                      
                      
                    }

                  }
                }
              }
            }
          });
          threads[t].start();
        }
        // All workers must finish before their results are read; an interrupt is ignored and the
        // wait moves on to the next thread.
        for (int t=0; t<cpus; t++) {
          try {
            threads[t].join();
          }
          catch (InterruptedException ex) {
            
          }
        }
          System.out.println("");
          // The elapsed time is cut to whole milliseconds by integer division before the float
          // conversion.
          System.out.println("NanoTime:" + (float)((System.nanoTime()-starttime)/1000000L) + " ms");
        
          System.out.println("Projected:" + projected + ":Originals:" + originals + ":Moved:" + moved + ":Not Enough Neighbours:" + notenoughneighs + ":Empty Ones:" + emptyones + ":Failed Plane Fits:" + failedplanes + ":Too Big Move:" + toobigmove + ":Angle Cutted:" + anglecutted + ":Not Enough Sorted:" + notenoughsorted );
          
          
          // filtered_points is filled in the same z,y,x order as the renumbering, so while no
          // vertex is dropped its index equals the grid-order index used by connections and
          // plane_distances. A NaN vertex is skipped, shifting every later vertex down a slot, and
          // the unfilled tail is padded with the origin.
          Point3d filtered_points[]=new Point3d[count];
          int counter=0;
          int nans=0;
          for (int z=0; z<gridsize; z++) {
            System.out.print(".");
            for (int y=0; y<gridsize; y++) {
              for (int x=0; x<gridsize; x++) {
                if (filtered_grid[z][y][x]!=null)
                  for (Point4d p : filtered_grid[z][y][x]) {

                    if (Double.isNaN(p.x) || Double.isNaN(p.y) || Double.isNaN(p.z)) {
                      nans++;
                      continue;
                    }
                    filtered_points[counter++]=new Point3d(p.x, p.y, p.z);
                  }
              }
            }
          }
          System.out.println("nans:" + nans);
          int nulls=0;
          for (int i=0; i<count; i++) {
            if (filtered_points[i]==null) {
              filtered_points[i]=new Point3d(0.0,0.0,0.0);
              nulls++;
            }
          }
          System.out.println("nulls:" + nulls);
          
          if (moved>0) {
          for (int i=0; i<count; i++) {
            if (connections[i]!=null) {
              double avex=filtered_points[i].x;
              double avey=filtered_points[i].y;
              double avez=filtered_points[i].z;
              double avec=1.0;
              for (Integer ind : connections[i]) {
                avex+=filtered_points[ind].x;
                avey+=filtered_points[ind].y;
                avez+=filtered_points[ind].z;
                avec++;
              }
              avex=avex/avec;
              avey=avey/avec;
              avez=avez/avec;
              filtered_points[i].x = avex;
              filtered_points[i].y = avey;
              filtered_points[i].z = avez;
              
                for (Integer ind : connections[i]) {
                    filtered_points[ind].x = avex;
                    filtered_points[ind].y = avey;
                    filtered_points[ind].z = avez;
                  }
              
              
            }
          }
          }
         
          // skipped flags triangles for removal; skips counts removed vertices, three per
          // triangle.
          boolean skipped[] = new boolean[count/3];
          int skips = 0;
         
       int con12=0;
       int con13=0;
       int con23=0;
       int nonei=0;
       int maxc=0;
          // Collapse triangles whose corners all lie close to their fitted planes
          for (int i = 0; i < count; i += 3) {
              // i steps by three, so this prints a dot only when i is a multiple of 3000.
              if (i % 1000 == 0) {
                  System.out.print(".");
              }
              // Only triangles whose three corners each lie within 0.01 units of their own fitted
              // plane are collapsed; a corner without a fit still holds 100000.0 and blocks it.
              if (!(Math.abs(plane_distances[i]) < 0.01 && Math.abs(plane_distances[i + 1]) < 0.01 && Math.abs(plane_distances[i + 2]) < 0.01)) {
                  continue;
              }
              
              
              // The triangle shrinks to its centroid, such as (0,0,0),(3,0,0),(0,3,0) to (1,1,0),
              // leaving zero area so the later pass removes it.
              double nx = (filtered_points[i].x      + filtered_points[i + 1].x      + filtered_points[i + 2].x) / 3;
              double ny = (filtered_points[i].y      + filtered_points[i + 1].y      + filtered_points[i + 2].y) / 3;
              double nz = (filtered_points[i].z      + filtered_points[i + 1].z      + filtered_points[i + 2].z) / 3;
              
              filtered_points[i].x = nx;
              filtered_points[i + 1].x=nx;
              filtered_points[i + 2].x=nx;
              filtered_points[i].y = ny;
              filtered_points[i + 1].y=ny;
              filtered_points[i + 2].y=ny;
              filtered_points[i].z = nz;
              filtered_points[i + 1].z=nz;
              filtered_points[i + 2].z=nz;
              
             
              Integer n0=new Integer(i);
              Integer n1=new Integer(i+1);
              Integer n2=new Integer(i+2);
              
                // Coincident partners move to the same centroid so neighbouring triangles stay
                // attached, but only partners that still have a list; a partner whose list was
                // cleared by an earlier collapse keeps the position set then. Clearing this
                // corner's list afterwards marks it as collapsed for later triangles and for the
                // reconnecting pass.
                if (connections[i]!=null) {                  
                  for (Integer ind : connections[i]) {
                      if (ind!=i) 
                      {
                        if (connections[ind]!=null) {
                      filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;
                        }
                      }
                    }
                  connections[i]=null;
                }
                if (connections[i+1]!=null) {                  
                  for (Integer ind : connections[i+1]) {
                      if (ind!=i+1) {
                          if (connections[ind]!=null) {
                      filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;
                          }
                      }
                    }
                  connections[i+1]=null;
                }
                if (connections[i+2]!=null) {                  
                  for (Integer ind : connections[i+2]) {
                      if (ind!=i+2) {
                        if (connections[ind]!=null) {
                      filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;
                        }
                      }
                    }
                  connections[i+2]=null;
                }
                
              
          }
          
          
          
          
          
          
          
          for (int i = count; i < count; i += 3) {
              if (i % 100 == 0) {
                  System.out.print(".");
              }
              if (!(Math.abs(plane_distances[i]) < 0.005 && Math.abs(plane_distances[i + 1]) < 0.005 && Math.abs(plane_distances[i + 2]) < 0.005)) {
                  continue;
              }
              
              
              double nx = (filtered_points[i].x      + filtered_points[i + 1].x      + filtered_points[i + 2].x) / 3;
              double ny = (filtered_points[i].y      + filtered_points[i + 1].y      + filtered_points[i + 2].y) / 3;
              double nz = (filtered_points[i].z      + filtered_points[i + 1].z      + filtered_points[i + 2].z) / 3;
              
              filtered_points[i].x = nx;
              filtered_points[i + 1].x=nx;
              filtered_points[i + 2].x=nx;
              filtered_points[i].y = ny;
              filtered_points[i + 1].y=ny;
              filtered_points[i + 2].y=ny;
              filtered_points[i].z = nz;
              filtered_points[i + 1].z=nz;
              filtered_points[i + 2].z=nz;
              
              LinkedList<Integer> neighbours1=new LinkedList<Integer>();
              int mitri=i/3;
              if (connections[i]!=null) {
                  for (Integer ind : connections[i]) {
                      Integer tri=new Integer(ind/3);
                      if (tri!=mitri) {
                        
                        if (!neighbours1.contains(tri))
                          neighbours1.add(tri);
                      }
                      
                  }
              }
              LinkedList<Integer> neighbours2=new LinkedList<Integer>();
              if (connections[i+1]!=null) {
                  for (Integer ind : connections[i+1]) {
                      Integer tri=new Integer(ind/3);
                      if (tri!=mitri) {
                        
                        if (!neighbours2.contains(tri))
                          neighbours2.add(tri);
                      }
                      
                  }
              }
              LinkedList<Integer> neighbours3=new LinkedList<Integer>();
              if (connections[i+2]!=null) {
                  for (Integer ind : connections[i+2]) {
                      Integer tri=new Integer(ind/3);
                      if (tri!=mitri) {

                        if (!neighbours3.contains(tri))
                          neighbours3.add(tri);
                      }
                      
                  }
              }
              int t=0;
              LinkedList<Integer> others=new LinkedList<Integer>();

              for (Integer ind : neighbours1) {
                    if (neighbours2.contains(ind) && !others.contains(ind)) {
                       con12++;
                       t++;
                        others.add(ind);
                    }
                    if (neighbours3.contains(ind) && !others.contains(ind)) {
                      con13++;
                          t++;
                            others.add(ind);
                    }
              }
              for (Integer ind : neighbours2) {
                    if (neighbours3.contains(ind) && !others.contains(ind)) {
                      con23++;
                      t++;
                        others.add(ind);
                    }
              }
              
              
              
              
              
              if (t<1) {
                nonei++;
              }

              
              for (Integer ind : others) {
                int p1=ind*3;
                int p2=p1+1;
                int p3=p2+1;
                
                filtered_points[p1].x = nx;
                filtered_points[p1].y = ny;
                filtered_points[p1].z = nz;
                filtered_points[p2].x = nx;
                filtered_points[p2].y = ny;
                filtered_points[p2].z = nz;
                filtered_points[p3].x = nx;
                filtered_points[p3].y = ny;
                filtered_points[p3].z = nz;
                  for (Integer ind2 : connections[p1]) {
                      filtered_points[ind2].x = nx;
                      filtered_points[ind2].y = ny;
                      filtered_points[ind2].z = nz;
                      if (ind2!=p1) {
                        if (connections[ind2]!=null) {
                      
                        }
                      }
                    }
                  for (Integer ind2 : connections[p2]) {
                      filtered_points[ind2].x = nx;
                      filtered_points[ind2].y = ny;
                      filtered_points[ind2].z = nz;
                      if (ind2!=p2) {
                        if (connections[ind2]!=null) {
                      
                        }
                      }
                    }
                  for (Integer ind2 : connections[p3]) {
                      filtered_points[ind2].x = nx;
                      filtered_points[ind2].y = ny;
                      filtered_points[ind2].z = nz;
                      if (ind2!=p3) {
                        if (connections[ind2]!=null) {
                      
                        }
                      }
                    }
              }
             
              
              
              if (connections[i]!=null) {          
                  
                  for (Integer ind : connections[i]) {

                    filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;

                      if (ind!=i) {
                        if (connections[ind]!=null) {
                      
                        }
                      }
                    }
                  
                }
                if (connections[i+1]!=null) {          
                 
                  for (Integer ind : connections[i+1]) {
                    filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;

                      if (ind!=i+1) {
                        if (connections[ind]!=null) {
                      
                        }
                      }
                    }
                  
                }
                if (connections[i+2]!=null) {         
                 
                  for (Integer ind : connections[i+2]) {
                    filtered_points[ind].x = nx;
                      filtered_points[ind].y = ny;
                        filtered_points[ind].z = nz;

                      if (ind!=i+2) {
                        if (connections[ind]!=null) {
                      
                        }
                      }
                    }
                  
                }
          
           
          }
          
          
          
          System.out.println("");
          System.out.println("con12:" + con12 + ":con13:" + con13 + ":con23:" + con23 + ":nonei:" + nonei);
          System.out.println("Reconnecting points:");
          
          // Each vertex that still has a list is averaged with its listed partners and the mean is
          // written to all of them. The list includes the vertex's own index, so a vertex at
          // (0,0,0) linked to one partner at (3,0,0) sums 0+0+3 over a count of 3, and both end at
          // (1,0,0). Vertices are processed in ascending order, so a later list can overwrite a
          // position set earlier.
          for (int i=0; i<count; i++) {
            if (connections[i]!=null) {
              double avex=filtered_points[i].x;
              double avey=filtered_points[i].y;
              double avez=filtered_points[i].z;
              double avec=1.0;
              for (Integer ind : connections[i]) {
                avex+=filtered_points[ind].x;
                avey+=filtered_points[ind].y;
                avez+=filtered_points[ind].z;
                avec++;
              }
              avex=avex/avec;
              avey=avey/avec;
              avez=avez/avec;
              filtered_points[i].x = avex;
              filtered_points[i].y = avey;
              filtered_points[i].z = avez;
              for (Integer ind : connections[i]) {
                filtered_points[ind].x = avex;
                filtered_points[ind].y = avey;
                filtered_points[ind].z = avez;
              }
            }
          }
          
          
          
          
          // Mark degenerate triangles (two or more identical corners) for removal
          for (int i = 0; i < count; i += 3) {
              // Any pair of exactly equal corners gives zero area and flags the whole triangle;
              // nearly equal corners survive because the comparisons are exact.
              if (filtered_points[i].x == filtered_points[i + 1].x
                      && filtered_points[i].x == filtered_points[i + 2].x
                      && filtered_points[i].y == filtered_points[i + 1].y
                      && filtered_points[i].y == filtered_points[i + 2].y
                      && filtered_points[i].z == filtered_points[i + 1].z
                      && filtered_points[i].z == filtered_points[i + 2].z) {
                  skipped[i / 3] = true;
                  skips += 3;
                  continue;
              }
              if (filtered_points[i].x == filtered_points[i + 1].x
                      && filtered_points[i].y == filtered_points[i + 1].y
                      && filtered_points[i].z == filtered_points[i + 1].z) {
                  skipped[i / 3] = true;
                  skips += 3;
                  continue;
              }
              if (filtered_points[i].x == filtered_points[i + 2].x
                      && filtered_points[i].y == filtered_points[i + 2].y
                      && filtered_points[i].z == filtered_points[i + 2].z) {
                  skipped[i / 3] = true;
                  skips += 3;
                  continue;
              }
              if (filtered_points[i + 1].x == filtered_points[i + 2].x
                      && filtered_points[i + 1].y == filtered_points[i + 2].y
                      && filtered_points[i + 1].z == filtered_points[i + 2].z) {
                  skipped[i / 3] = true;
                  skips += 3;
                  continue;
              }
          }
          // The array is sized to the kept vertices, and since whole triangles are skipped the
          // triples stay aligned; the Point3d references are shared with filtered_points.
          Point3d cleaned_points[]=new Point3d[count-skips];
          System.out.println("Removing points:" + skips);
          int j = 0;
          for (int i = 0; i < count; i += 3) {
              if (skipped[i / 3] == false) {
                  cleaned_points[j] = filtered_points[i];
                  cleaned_points[j + 1] = filtered_points[i + 1];
                  cleaned_points[j + 2] = filtered_points[i + 2];
                  j += 3;
              }
          }
          
          // The name records neighbour count and grid size, giving output_test_80_300.stl with the
          // defaults, written in the working directory; only vertices_d is passed, so vertices are
          // written in order with no index array.
          String out_name="output_test_" + neighs + "_" + gridsize + ".stl";
          System.out.println("Writing Output File:" + out_name);
          File output=new File(out_name);
          writeSTL(null, null, cleaned_points, null, output);
      }
    }
  }
    /**
     * Writes binary STL: an 80-byte zero header, the triangle count, then per triangle a zeroed
     * 12-byte normal, three vertices as three floats each, and a zero 2-byte attribute. When
     * indices is given it chooses which vertices to write; vertices_f is preferred over
     * vertices_d.
     */
    public static void writeSTL(Component parent,
                Point3f vertices_f[],
                Point3d vertices_d[], 
                int indices[], 
                File output) {
        
        byte stlBytes[] = new byte[80];
        FileOutputStream bais = null;
        DataOutputStream dis = null;
        try {
            bais = new FileOutputStream(output);
            dis = new DataOutputStream(new BufferedOutputStream(bais, 1048576));
            dis.write(stlBytes);
            // maxcount is the number of vertices written, so it must be a positive multiple of
            // three: the do-while writes a full triangle before testing, so an empty array or one
            // to two leftover vertices index past the end and land in the catch. The header count
            // is maxcount/3.
            int maxcount=(indices!=null?indices.length:(vertices_f!=null?vertices_f.length:vertices_d.length));
            int triangles=maxcount / 3;
            // Binary STL values are little-endian
            dis.write(triangles & 0xFF);
            dis.write((triangles & 0xFF00) >> 8);
            dis.write((triangles & 0xFF0000) >> 16);
            // DataOutputStream.write(int) emits only the low 8 bits, so the sign extension that >>
            // applies to the top byte doesn't matter.
            dis.write((triangles & 0xFF000000) >> 24);
            int count=0;
            // tp is reused for every double vertex; its values are written out before the next
            // vertex overwrites it.
            Point3f tp=new Point3f();
            do {
                dis.write(stlBytes, 0, 12);
                for (int j = 0; j < 3; j++) {
                    Point3f p = null;
                    if (indices != null) {
                      if (vertices_f!=null)
                          p = vertices_f[indices[count]];
                        else
                        {
                          tp.x=(float)vertices_d[indices[count]].x;
                          tp.y=(float)vertices_d[indices[count]].y;
                          tp.z=(float)vertices_d[indices[count]].z;
                          p=tp;
                        }

                    } else {
                       if (vertices_f!=null)
                        p=vertices_f[count];
                       else
                       {
                          tp.x=(float)vertices_d[count].x;
                          tp.y=(float)vertices_d[count].y;
                          tp.z=(float)vertices_d[count].z;
                          p=tp;
                       }
                    }
                    // floatToRawIntBits keeps NaN bit patterns exactly as they are.
                    int bits = Float.floatToRawIntBits(p.x);
                    dis.write(bits & 0xFF);
                    dis.write((bits & 0xFF00) >> 8);
                    dis.write((bits & 0xFF0000) >> 16);
                    dis.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.y);
                    dis.write(bits & 0xFF);
                    dis.write((bits & 0xFF00) >> 8);
                    dis.write((bits & 0xFF0000) >> 16);
                    dis.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.z);
                    dis.write(bits & 0xFF);
                    dis.write((bits & 0xFF00) >> 8);
                    dis.write((bits & 0xFF0000) >> 16);
                    dis.write((bits & 0xFF000000) >> 24);
                    count++;
                }
                // Two zero bytes for the attribute field end each 50-byte triangle record.
                dis.write(stlBytes, 0, 2);
            } while (count < maxcount);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // A null parent is accepted; JOptionPane then centres the dialog on a default frame.
            JOptionPane.showMessageDialog(parent,
            ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
        } finally {
            // Closing the DataOutputStream flushes the 1 MiB buffer into the file before the
            // streams are released.
            try {
                if (dis!=null)
                    dis.close();
                if (bais!=null)
                    bais.close();
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
  
}
