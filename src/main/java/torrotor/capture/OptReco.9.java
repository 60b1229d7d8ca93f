package torrotor.capture;
import java.awt.image.ImageObserver;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;

/**
 * Keeps a sparse voxel grid and writes the cells that pass the weight thresholds out as a binary
 * point file with unit normals.
 */
public class OptReco implements ImageObserver 
{
    /**
     * Indexed [z][y][x]. A filled cell holds a Point4f whose w is the weight, a Point4d of summed
     * positions whose w is the pair count, and a Point3f of summed normals, in that order.
     */
    ArrayList volume[][][];

    /**
     * A cell is written only if its weight (element 0's w) is at least this.
     */
    int gridthreshold = 5;
    /**
     * A cell is written only if its pair count (element 1's w) is at least this.
     */
    int pairthreshold = 1;

    // Grid search over y/x offsets and small rotations (in degrees) for the least summed
    // squared distance between the source and destination points; results go to slot th.
    private void matcherInner(int th, double mindists[], 
                                double minzs[], double minys[], double minxs[],
                                double minzas[], double minyas[], double minxas[],
                                double z, int mpoints, Point3d myspoints[], Point3d mydpoints[])
    {
        // Any finite sum replaces this start value, so the first candidate always sets the result.
        // With mpoints 0 every sum is 0 and the first candidate is kept.
        double mindist = 9.99999999E107;
        double minz = 0.0;
        double miny = 0.0;
        double minx = 0.0;
        double minza = 0.0;
        double minya = 0.0;
        double minxa = 0.0;
        double zstep = 0.0025;
        double ystep = 0.0025;
        double xstep = 0.0025;
        double zstart = -0.0500;
        double ystart = -0.0500;
        double xstart = -0.0500;
        double zstop = 0.0500;
        double ystop = 0.0500;
        double xstop = 0.0500;
        double zastep = 0.1000;
        double yastep = 0.1000;
        double xastep = 0.1000;
        double zastart = -0.3000;
        double yastart = -0.3000;
        double xastart = -0.3000;
        double zastop = 0.3000;
        double yastop = 0.3000;
        double xastop = 0.3000;
        // Offsets run from -0.05 to 0.05 in steps of 0.0025, about 41 values each. Floating-point
        // accumulation can drop or keep the last step.
        for (double y = ystart; y <= ystop; y += ystep)
        {
            for (double x = xstart; x <= xstop; x += xstep)
            {
                // Angles run from -0.3 to 0.3 degrees in steps of 0.1, about 7 values per axis.
                // With the offsets that is roughly 41*41*7*7*7 candidates, each summing over all
                // points.
                for (double az = zastart; az <= zastop; az += zastep)
                {
                    // Math.sin and Math.cos take radians.
                    double radz = (az * Math.PI / 180.0000);
                    double cz = Math.cos(radz);
                    double sz = Math.sin(radz);
                    for (double ay = yastart; ay <= yastop; ay += yastep)
                    {
                        double rady = (ay * Math.PI / 180.0000);
                        double cy = Math.cos(rady);
                        double sy = Math.sin(rady);
                        for (double ax = xastart; ax <= xastop; ax += xastep)
                        {
                            double radx = (ax * Math.PI / 180.0000);
                            double cx = Math.cos(radx);
                            double sx = Math.sin(radx);
                            
                            double dist = 0.0;
                            // Only the first mpoints entries of both arrays are used and paired by
                            // index, so both need at least mpoints elements.
                            for (int i = 0; i < mpoints; i++)
                            {
                                // The point is translated first, then rotated about the origin,
                                // not about the cloud's centre.
                                double nox = myspoints[i].x + x;
                                double noy = myspoints[i].y + y;
                                double noz = myspoints[i].z + z;
                                double nofftoy, nofftoz;
                                double nofftox;
                                
                                // Rotation order is about x, then y, then z. Changing the order
                                // changes which pose wins.
                                nofftoy = (noy * cx) - (noz * sx);
                                nofftoz = (noy * sx) + (noz * cx);
                                noy = nofftoy;
                                noz = nofftoz;
                                nofftoz = (noz * cy) - (nox * sy);
                                nofftox = (noz * sy) + (nox * cy);
                                noz = nofftoz;
                                nox = nofftox;
                                nofftox = (nox * cz) - (noy * sz);
                                nofftoy = (nox * sz) + (noy * cz);
                                noy = nofftoy;
                                nox = nofftox;
                                
                                double xd = (nox - mydpoints[i].x);
                                dist += (xd * xd);
                                double yd = (noy - mydpoints[i].y);                    
                                dist += (yd * yd);
                                double zd = (noz - mydpoints[i].z);                    
                                dist += (zd * zd);
                            }
                            
                            // The strict comparison keeps the earliest candidate on ties.
                            if (dist < mindist)
                            {
                                mindist = dist;
                                // z is passed in fixed and echoed back, so only y, x and the three
                                // angles are searched here.
                                minz = z;
                                miny = y;
                                minx = x;
                                minza = az;
                                minya = ay;
                                minxa = ax;
                            }
                        }
                    }
                }
            }
        }
        // Each call writes only slot th, so calls with distinct th do not overwrite each other's
        // results.
        mindists[th] = mindist;
        minzs[th] = minz;
        minys[th] = miny;
        minxs[th] = minx;
        minzas[th] = minza;
        minyas[th] = minya;
        minxas[th] = minxa;
    }

    private void writePoints()
    {
        int count = 0;
        // The first pass only counts cells, to size the arrays. Its filters must match the second
        // pass exactly, or the arrays get too few slots or unfilled ones.
        for (int z = 0; z < 300; z++)
        {
            for (int y = 0; y < 350; y ++)
            {
                for (int x = 0; x < 350; x ++)
                {
                                        
                    ArrayList pulla = volume[z][y][x];
                    if (pulla == null) continue;
                    if (pulla.size() <= 0) continue;
                    Point4f oldw = (Point4f)pulla.get(0);
                    Point4d oldp = (Point4d)pulla.get(1);
                    if (!(oldw.w >= gridthreshold)) continue;
                    if (!(oldp.w >= pairthreshold)) continue;
                    count++;
                }
            }
        }
        System.out.println("Writing points to file:" + count);    
        float minx = (float)999999.000;
        float miny = (float)999999.000;
        float minz = (float)999999.000;
        float maxx = (float)-999999.000;
        float maxy = (float)-999999.000;
        float maxz = (float)-999999.000;
        Point3f points[] = new Point3f[count];
        Point3f normals[] = new Point3f[count];
        int c = 0;
        Point3f center = new Point3f((float)0.0, (float)0.0, (float)0.0);
        for (int z = 0; z < 300; z++)
        {
            for (int y = 0; y < 350; y ++)
            {
                for (int x = 0; x < 350; x ++)
                {                                        
                    ArrayList pulla = volume[z][y][x];
                    if (pulla == null) continue;
                    if (pulla.size() <= 0) continue;
                    Point4f oldw = (Point4f)pulla.get(0);
                    Point4d oldp = (Point4d)pulla.get(1);
                    Point3f oldn = (Point3f)pulla.get(2);
                    if (!(oldw.w >= gridthreshold)) continue;
                    if (!(oldp.w >= pairthreshold)) continue;
                    // Sums divided by weight give the cell's mean position. For example, a summed
                    // x of 50 with weight 5 gives 10.
                    float fx = (float)(oldp.x / oldw.w);
                    float fy = (float)(oldp.y / oldw.w);
                    float fz = (float)(oldp.z / oldw.w);
                    float nx = (float)(oldn.x / oldw.w);
                    float ny = (float)(oldn.y / oldw.w);
                    float nz = (float)(oldn.z / oldw.w);
                    if (fx < minx) minx = fx;
                    if (fx > maxx) maxx = fx;
                    if (fy < miny) miny = fy;
                    if (fy > maxy) maxy = fy;
                    if (fz < minz) minz = fz;
                    if (fz > maxz) maxz = fz;
                    points[c] = new Point3f(fx, fy, fz);
                    normals[c] = new Point3f(nx, ny, nz);
                    // Distance to the origin is the normal's length. Scaling by its inverse makes
                    // it unit length, e.g. (0,3,4) becomes (0,0.6,0.8).
                    float dist = normals[c].distance(center);
                    normals[c].scale(1.0F / dist);
                    c++;
                }
            }
        }
                
        // The file is overwritten on each call.
        File output = new File("C:\\points.pts");
        
        FileOutputStream bais = null;
        DataOutputStream dis = null;
                
        // Little-endian: bounding box (min xyz, max xyz), point count, then normal and position per point
        try
        {
            bais = new FileOutputStream(output);
            dis = new DataOutputStream(new BufferedOutputStream(bais, 1024 * 1024));
            
            // Bytes go low first. DataOutputStream.writeFloat would write high first and break
            // readers of this layout.
            int bits = Float.floatToRawIntBits(minx);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            // The top byte's shift can go negative, but write keeps only the low 8 bits, so the
            // byte is still correct.
            dis.write((bits & 0xFF000000) >> 24);
          
            bits = Float.floatToRawIntBits(miny);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
             
            bits = Float.floatToRawIntBits(minz);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
            
            bits = Float.floatToRawIntBits(maxx);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(maxy);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(maxz);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            // For example, a count of 258 is written as 02 01 00 00.
            dis.write((count & 0xFF));
            dis.write((count & 0xFF00) >> 8);
            dis.write((count & 0xFF0000) >> 16);
            dis.write((count & 0xFF000000) >> 24);

            for (int i = 0; i < count; i++)
            {
                      // Per point, the normal is written before the position.
                      bits = Float.floatToRawIntBits(normals[i].x);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
          
            bits = Float.floatToRawIntBits(normals[i].y);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
             
            bits = Float.floatToRawIntBits(normals[i].z);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
            
            bits = Float.floatToRawIntBits(points[i].x);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(points[i].y);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(points[i].z);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);        
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed. The caller is not told, and a partial file may remain.
            ex.printStackTrace(System.out);            
        }
        finally
        {
            try
            {
                // Closing the data stream flushes the 1 MB buffer; without it the tail of the file
                // would be lost.
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);            
            }
        }        
        
    }

}
