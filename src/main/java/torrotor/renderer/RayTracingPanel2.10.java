package torrotor.renderer;
import javax.swing.JPanel;

/**
 * Renders by sampling a volume stored as one short array per Z slice, each slice laid out row by
 * row with m_Sizex samples per row.
 */
public class RayTracingPanel2 extends JPanel
{
   protected short m_Data[][];
   private int m_VoxelSizeXm1, m_VoxelSizeYm1, m_VoxelSizeZm1;
   private int m_Sizex;
 
 
   
   private double interp(int xdi, int ydi, int zdi, int X, int Y, int Z)
   {
      int nozif = m_VoxelSizeZm1 - Z;
      // Input coordinates are divided by 2097152 to give voxel units; for example xdi =
      // 3.5*2097152 with X = 3 gives xd = 0.5.
      double xd = xdi/2097152. - X;
      double yd =  ydi/2097152. - Y;
      // This simplifies to zdi/2097152 - Z, the fraction within the cell measured in the flipped Z
      // axis where nozif = m_VoxelSizeZm1 - Z.
      double zd = (nozif) - (m_VoxelSizeZm1 - zdi/2097152.); 
      int offs1 = m_Sizex*Y + X;
      int offs3 = offs1 + m_Sizex + 1;
     
	  // After the decrement the two slices read are nozif and nozif+1, so the check below covers
	  // both before any access.
	  nozif--;
      // Out-of-range cells return 0 here, whereas the other interpolators return -1.
      if(nozif<0 || nozif+1>=m_Data.length || offs1<0 || offs3>=m_Data[nozif+1].length)
		  return 0d;
      
	  double omzd = 1. - zd;
      double omyd = 1. - yd;
      
      // The slice at nozif gets the zd weight and nozif+1 gets omzd, because Z runs in the
      // opposite direction to slice index.
      double v2=m_Data[nozif][offs1];
	  double v21=m_Data[nozif][offs1+1];
	  
	  double v4=m_Data[nozif][offs3 - 1];
      double v41=m_Data[nozif][offs3];
      double v1=m_Data[nozif+1][offs1];
      double v11=m_Data[nozif+1][offs1 + 1];
      double v3=m_Data[nozif+1][offs3 - 1];
      double v31=m_Data[nozif+1][offs3];
      return ((v1*omzd + v2*zd)*omyd +  (v3*omzd + v4*zd) *yd)*(1.-xd) +
             ((v11*omzd + v21*zd)*omyd +  (v31*omzd + v41*zd) *yd)*xd;
   }     

   // Cubic B-spline weight scaled by 6; over three axes this gives the divisor 216.
   private double BiCubicKernel(double x)
   {
      if (x < -1.0) { double t = 2+x; return t*t*t; }
      if (x <  0.0) return 4+x*x*(-6-3*x);
      if (x <  1.0) return 4+x*x*(-6+3*x);
      double t = 2-x;
      return t*t*t;
   }
      

   /**
    * The cubic kernel is zero outside [-2, 2], so four samples per axis are enough.
    */
   final double kernel_max =  2.;
   final double kernel_min = -2.;
   final double kernel_divisor = 216.;
   boolean cubic = false;
   
   // Per thread: the 64 neighbour samples of the last cell and that cell's position
   double bc_cache[][] = new double[2][64];
   int bc_cache_x[] = new int[]{-1,-1};
   int bc_cache_y[] = new int[]{-1,-1};
   int bc_cache_z[] = new int[]{-1,-1};
   int bc_offsets[] = new int[64];
  

   /**
    * Note that ix and delz come from rzz and iz and delx come from rxx; the names cross axes but
    * the indexing below is consistent with this.
    */
   private double interpB(int thread, double rxx, double ryy, double rzz, short [][]data)
   {
       // With cubic off this falls back to the cached trilinear interpolation.
       if(!cubic) return interp(thread, rxx, ryy, rzz, data);
       int ix = (int)rzz;
       double delz = rzz-ix;
       int iy = (int)ryy;
       double dely = ryy-iy;
       int iz = (int)rxx;
       double delx = rxx-iz;
       // The cell needs neighbours from -1 to +2 on each axis, so the base index must lie in [1,
       // size-2]. Outside that range the method returns -1.
       if (ix<1 || iy<1 || iz<1 || ix>=m_VoxelSizeZm1-1 || iy>=m_VoxelSizeYm1-1 || iz>=m_VoxelSizeXm1-1) return -1d;
       
       boolean usecache = false;
       int cachep = 0;
       // The 64 samples depend only on the integer cell, so a repeat cell reuses them and only the
       // weights are recomputed from the new fractions.
       if( bc_cache_x[thread]==iz && bc_cache_y[thread]==iy && bc_cache_z[thread]==ix ) {
           usecache = true;
       }else{
           bc_cache_x[thread] = iz;
           bc_cache_y[thread] = iy;
           bc_cache_z[thread] = ix;
       }
        
       double p_g = 0d;
       double x;
       double y;
       // Sample offsets -1, 0, 1, 2 correspond to kernel arguments del+1, del, del-1, del-2. With
       // del = 0 the weights are 1, 4, 1, 0, which sum to 6, so three axes divide by 216.
       double z = delz + 1;
       for (int l = -1; l < 3; l++, z -= 1)
       {
           int _z = ix + l;
           double kz;
           // This is BiCubicKernel inlined, with each y and x weight multiplied by the outer
           // weight.
           if (z < -1.0) { double t = 2+z; kz = t*t*t; }
           else
              if (z <  0.0) kz=(4+z*z*(-6-3*z));
              else
                 if (z <  1.0) kz=(4+z*z*(-6+3*z));
                 else { double t = 2-z; kz = t*t*t; }
        
           y = dely + 1;
           for (int n = -1; n < 3; n++, y -= 1)
           {
               double ky;
               if (y < -1.0) { double t = 2+y; ky = kz*t*t*t; }
               else
                  if (y <  0.0) ky = kz*(4+y*y*(-6-3*y));
                  else
                     if (y <  1.0) ky = kz*(4+y*y*(-6+3*y));
                     else { double t = 2-y; ky = kz*t*t*t; }

               x = delx + 1;
               // Both branches advance cachep in the same z, y, x order, so a cached value is read
               // back at the index where it was stored.
               if(usecache){
                   double kx;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;
                  
                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;    
                   cachep++;
              
                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                   if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                   else
                      if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                      else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;

                   x -= 1;
                   if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                   else
                      if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                      else
                         if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                         else { double t = 2-x; kx = ky*t*t*t; }
                   p_g += kx * bc_cache[thread][cachep] / kernel_divisor;
                   cachep++;
                  
               }else{
                  // m_InterpOffsets[y][x] gives the slice offset of row y at column x. Starting at
                  // iz-1 and incrementing reads the four consecutive columns iz-1 to iz+2.
                  int xyoffset = m_InterpOffsets[iy + n][iz-1];
                  double v0 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v0;
                  double kx;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v0 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v1 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v1;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v1 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v2 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v2;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v2 / kernel_divisor;
                  cachep++;
           
                  x -= 1;
                  xyoffset++;
                  double v3 = data[_z][xyoffset];
                  bc_cache[thread][cachep] = v3;
                  if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
                  else
                     if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                     else
                        if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                        else { double t = 2-x; kx = ky*t*t*t; }
                  p_g += kx * v3 / kernel_divisor;
                  cachep++;
              }
           }
       }
       return p_g;
   }
   /**
    * This is the same B-spline sum without the per-thread cache, so it can be called from any
    * thread.
    */
   private double interpB(double rxx, double ryy, double rzz, short [][]data)
   {
       // The non-cubic path uses interpx, which does no bounds check.
       if(!cubic) return interpx(rxx, ryy, rzz,data); 
       int ix = (int)rzz;
       double delz = rzz-ix;
       int iy = (int)ryy;
       double dely = ryy-iy;
       int iz = (int)rxx;
       double delx = rxx-iz;
       if (ix<1 || iy<1 || iz<1 || ix>=m_VoxelSizeZm1-1 || iy>=m_VoxelSizeYm1-1 || iz>=m_VoxelSizeXm1-1) return -1d;
       double p_g = 0d;
       double x;
       double y;
       double z = delz + 1;
       for (int l = -1; l < 3; l++, z -= 1)
       {
           int _z = ix + l;
           double kz;
           if (z < -1.0) { double t = 2+z; kz = t*t*t; }
           else
              if (z <  0.0) kz=(4+z*z*(-6-3*z));
              else
                 if (z <  1.0) kz=(4+z*z*(-6+3*z));
                 else { double t = 2-z; kz = t*t*t; }
        
           y = dely + 1;
           for (int n = -1; n < 3; n++, y -= 1)
           {
               double ky;
               if (y < -1.0) { double t = 2+y; ky = kz*t*t*t; }
               else
                  if (y <  0.0) ky = kz*(4+y*y*(-6-3*y));
                  else
                     if (y <  1.0) ky = kz*(4+y*y*(-6+3*y));
                     else { double t = 2-y; ky = kz*t*t*t; }

               x = delx + 1;
               int xyoffset = m_InterpOffsets[iy + n][iz-1];
               double kx;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
               if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
               else
                  if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                  else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
        
               x -= 1;
               xyoffset++;
               if (x < -1.0) { double t = 2+x; kx = ky*t*t*t; }
               else
                  if (x <  0.0) kx = ky*(4+x*x*(-6-3*x));
                  else
                     if (x <  1.0) kx = ky*(4+x*x*(-6+3*x));
                     else { double t = 2-x; kx = ky*t*t*t; }
               p_g += kx * data[_z][xyoffset] / kernel_divisor;
           }
       }
       return p_g;
   }


   double li_cache[][] = new double[2][8];
   int li_cache_x[] = new int[]{-1,-1};
   int li_cache_y[] = new int[]{-1,-1};
   int li_cache_z[] = new int[]{-1,-1};
   /**
    * Cache slots are indexed by bit 2 for x+1, bit 1 for y+1 and bit 0 for z+1, which matches the
    * pairing in the return formula.
    */
   private double interp(int thread, double xdd, double ydd, double zdd, short[][] data)
   {
       int noxif = (int) xdd;
       int noyif = (int) ydd;
       int nozif = (int) zdd;
       
       // An index must be strictly below size-1 because the +1 neighbour is read on each axis.
       // Outside the volume the method returns -1.
       if(!(noxif>=0 && noyif>=0 && nozif>=0) || !(noxif<m_VoxelSizeXm1 && noyif<m_VoxelSizeYm1 && nozif<m_VoxelSizeZm1))
           return -1;

       boolean usecache = false;
       // A hit keeps the eight corner samples from the previous call, and only the fractions
       // change.
       if(noxif==li_cache_x[thread] && noyif==li_cache_y[thread] && nozif==li_cache_z[thread]){
           usecache = true;
       }else{
           li_cache_x[thread]=noxif;
           li_cache_y[thread]=noyif;
           li_cache_z[thread]=nozif;
       }
       
       double xd = xdd - noxif;
       double yd = ydd - noyif;
       double zd = zdd - nozif;
    
       double omzd = 1. - zd;
       double omyd = 1. - yd;
       
       if(!usecache){
           int offs1 = m_InterpOffsets[noyif][noxif];
           int offs2 = m_InterpOffsets[noyif][noxif + 1];
           int offs3 = m_InterpOffsets[noyif + 1][noxif + 1];
           int offs4 = m_InterpOffsets[noyif + 1][noxif];
           li_cache[thread][0]=data[nozif][offs1];
           li_cache[thread][4]=data[nozif][offs2];
           li_cache[thread][6]=data[nozif][offs3];
           li_cache[thread][2]=data[nozif][offs4];
           // From here on, nozif refers to the upper slice holding the z+1 corners.
           nozif++;
           li_cache[thread][3]=data[nozif][offs4];
           li_cache[thread][7]=data[nozif][offs3];
           li_cache[thread][5]=data[nozif][offs2];
           li_cache[thread][1]=data[nozif][offs1];
       }
     
       return  ((li_cache[thread][0]*omzd + li_cache[thread][1]*zd)*omyd +  (li_cache[thread][2]*omzd + li_cache[thread][3]*zd) *yd)*(1.-xd) +
               ((li_cache[thread][4]*omzd + li_cache[thread][5]*zd)*omyd +  (li_cache[thread][6]*omzd + li_cache[thread][7]*zd) *yd)*xd;
               
   }     
     
      
   /**
    * There is no bounds check here, so callers must keep each integer part at or below size-2 on
    * its axis.
    */
   private double interpx(double rx, double ry, double rz, short data[][])
   {
      int xif = (int) rx;
      int yif = (int) ry;
      int zif = (int) rz;
      int zic = (int) zif + 1;
      double yd = ry - yif;
      double zd = rz - zif;
      // This offset is computed directly as row*m_Sizex + column, not through m_InterpOffsets.
      int dataOffset = m_Sizex*yif + xif;
      double omzd = 1. - zd;
      double omyd = 1. - yd;

      // w1 accumulates column xif and w2 accumulates column xif+1, each blended over z and y. The
      // final line blends them in x.
      double w1 = (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*omyd;
      dataOffset++;
      double w2 = (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*omyd;
      // Adding m_Sizex moves to the next row, at the same x+1 column.
      dataOffset += m_Sizex;
      w2 += (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*yd;
      // Stepping back one column gives (xif, yif+1) for the second term of w1.
      dataOffset--;
      w1 += (data[zif][dataOffset]*omzd + data[zic][dataOffset]*zd)*yd;
      return w1 + (rx-xif)*(w2-w1);
   }     
   
   /**
    * This uses m_Data rather than a passed array and does no bounds check.
    */
   private double interp(double xdd, double ydd, double zdd)
   {
      int noxif = (int) xdd;
      int noyif = (int) ydd;
      int nozif = (int) zdd;
      double xd = xdd - noxif;
      double yd =  ydd - noyif;
      double zd = zdd - nozif; 
      int offs1 = m_InterpOffsets[noyif][noxif];
      // This assumes the next row is exactly m_Sizex samples after offs1, matching the
      // m_InterpOffsets layout.
      int offs3 = offs1 + m_Sizex + 1;
      int nozifm1 = nozif + 1;

      double omzd = 1. - zd;
      double omyd = 1. - yd;
      return ((m_Data[nozif][offs1  ]*omzd + m_Data[nozifm1][offs1]*zd)*omyd +  (m_Data[nozif][offs3-1]*omzd + m_Data[nozifm1][offs3-1] *zd) *yd)*(1.-xd) +
             ((m_Data[nozif][offs1+1]*omzd + m_Data[nozifm1][offs1+1]*zd)*omyd +  (m_Data[nozif][offs3  ]*omzd + m_Data[nozifm1][offs3]    *zd) *yd)*xd;
   }     
      
   

   
   
   
   /**
    * This flag is volatile so a change made by one thread is seen by the rendering threads without
    * further locking.
    */
   volatile boolean m_MarkingThreshold = false; 
   

   int m_InterpOffsets[][];
   int vals[][];
   int voffs[][];
}
