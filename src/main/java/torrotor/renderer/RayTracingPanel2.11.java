package torrotor.renderer;
import javax.swing.JPanel;

/**
 * Swing panel holding a short-valued volume (one array per z slice, rows m_Sizex apart) and the
 * max-reduced copies that markThreshold builds from it.
 */
public class RayTracingPanel2 extends JPanel {

  protected short[][]  m_Data;
  short[][]   	       m_InterpData;
  int[]		       m_SmallData;
  int[]		       m_SmallData2;
  int[]		       m_SSmallData;
  int[]		       m_SSmallData2;
  public int	       m_Threshold = 1250;
  protected int	       m_Threshold2 = 600;
  private int          m_VoxelSizeX;
  private int          m_VoxelSizeY;
  private int          m_VoxelSizeZ;
  private int          m_VoxelSizeXm1;
  private int          m_VoxelSizeYm1;
  private int          m_VoxelSizeZm1;
  private int	       m_VoxelSizeXS;
  private int	       m_VoxelSizeYS;
  private int	       m_VoxelSizeZS;
  private int	       m_VoxelSizeXSS;
  private int	       m_VoxelSizeYSS;
  private int	       m_VoxelSizeZSS;
  private int	       m_VoxelSizeXMin;
  private int	       m_VoxelSizeYMin;
  private int	       m_VoxelSizeZMin;
  private int	       m_VoxelSizeXMax;
  private int	       m_VoxelSizeYMax;
  private int	       m_VoxelSizeZMax;
  private int	       m_VoxelSizeXMinS;
  private int	       m_VoxelSizeYMinS;
  private int	       m_VoxelSizeZMinS;
  private int	       m_VoxelSizeXMaxS;
  private int	       m_VoxelSizeYMaxS;
  private int	       m_VoxelSizeZMaxS;
  private int	       m_VoxelSizeXMinSS;
  private int	       m_VoxelSizeYMinSS;
  private int	       m_VoxelSizeZMinSS;
  private int	       m_VoxelSizeXMaxSS;
  private int	       m_VoxelSizeYMaxSS;
  private int	       m_VoxelSizeZMaxSS;
  private double       m_VoxelSizeXMind;
  private double       m_VoxelSizeYMind;
  private double       m_VoxelSizeZMind;
  private double       m_VoxelSizeXMaxd;
  private double       m_VoxelSizeYMaxd;
  private double       m_VoxelSizeZMaxd;
  private int          m_Sizex;
  private int          m_SizexS;
  private int          m_SizexyS;
  private int          m_SizexSS;
  private int          m_SizexySS;
  private double       m_XLimit;
  private double       m_YLimit;
  private double       m_ZLimit;
  private double       m_XLimitMin;
  private double       m_YLimitMin;
  private double       m_ZLimitMin;
  private double       m_XLimitMax;
  private double       m_YLimitMax;
  private double       m_ZLimitMax;
  private double       m_CenterX;
  private double       m_CenterY;
  private double       m_CenterZ;
  private double       m_VoxelSize;
  double[]    v = new double[2];
  private int m_CPUcount = 1;
  private double[][] m_MinB;
  private double[][] m_MaxB;
  private boolean    m_ThresholdMarked = false;
  private int m_CropMinX;
  private int m_CropMaxX;
  private int m_CropMinY;
  private int m_CropMaxY;
  private int m_CropMinZ;
  private int m_CropMaxZ;
  
  short[][] min_steps = new short[360][360];
  
  volatile boolean    m_MarkingThreshold = false;
  int[][] m_InterpOffsets;
  int[][] vals;
  int[][] voffs;
  /**
   * Builds the max-filtered buffers and the crop bounds. It returns at once when there is no
   * volume. The heavy part runs only while m_ThresholdMarked is false; the bounds are recomputed
   * on every call.
   */
  protected void markThreshold() {
    if(m_Data == null) return;

    if(m_InterpData == null) {
      System.out.println("markThreshold:alloc1:bytes:" + (m_VoxelSizeZ * m_VoxelSizeY * m_VoxelSizeX * 2));
      // Buffers are allocated once and then reused. Changing the dimensions later does not resize
      // them.
      m_InterpData = new short[m_VoxelSizeZ][m_VoxelSizeY * m_VoxelSizeX];
    }

    if(m_SmallData == null) {
      System.out.println("markThreshold:alloc3:bytes:" + (m_VoxelSizeZS * m_VoxelSizeYS * m_VoxelSizeXS * 4));
      m_SmallData = new int[m_VoxelSizeXS * m_VoxelSizeYS * m_VoxelSizeZS];
    }
    // Allocating the second-threshold buffers clears m_ThresholdMarked, so they get filled on this
    // same call and are not left as zeros.
    if(m_SmallData2 == null && m_Threshold2 > 0) {
      m_ThresholdMarked = false;
      m_SmallData2 = new int[m_VoxelSizeXS * m_VoxelSizeYS * m_VoxelSizeZS];
      m_SSmallData2 = new int[m_VoxelSizeXSS * m_VoxelSizeYSS * m_VoxelSizeZSS];
    }
    // Volatile, so other threads can see that marking is in progress until it is cleared at the
    // end of this method.
    m_MarkingThreshold = true;
    // The step table is reset to -1 on every call, even when nothing else is rebuilt.
    for(int i = 0; i < 360; i++) {
      for(int j = 0; j < 360; j++) min_steps[i][j] = -1;
    }
    // The table is rebuilt only when the y/x dimensions change. The row stride is m_Sizex, not
    // m_VoxelSizeX, so rows may be padded.
    if(m_InterpOffsets == null || m_InterpOffsets.length != m_VoxelSizeY || m_InterpOffsets[0].length != m_VoxelSizeX) {
      m_InterpOffsets = new int[m_VoxelSizeY][m_VoxelSizeX];
      for(int y = 0; y < m_VoxelSizeY; y++) {
	int  yoff=y*m_Sizex;
	for(int x = 0; x < m_VoxelSizeX; x++) {
	  m_InterpOffsets[y][x]=yoff+x;
	}
      }
    }
    long timer = System.currentTimeMillis();
    int  marks = 0;
    int  offset = 0;
    int  zstart = Math.max(m_CropMinZ, 0);
    int  ystart = Math.max(m_CropMinY, 0);
    int  xstart = Math.max(m_CropMinX, 0);
    // The crop maxima are clamped to the size here and again to size-1 below. For example, a crop
    // of 600 on a 512 axis ends at 511.
    int  zsize = Math.min(m_CropMaxZ, m_VoxelSizeZ);
    int  ysize = Math.min(m_CropMaxY, m_VoxelSizeY);
    int  xsize = Math.min(m_CropMaxX, m_VoxelSizeX);
    int  minx = xsize;
    int  maxx = xstart;
    int  miny = ysize;
    int  maxy = ystart;
    int  minz = zsize;
    int  maxz = zstart;

    minx = xstart;
    miny = ystart;
    minz = zstart;
    maxx = xsize;
    maxy = ysize;
    maxz = zsize;
    
    m_VoxelSizeXMin = Math.max(minx, 0);
    m_VoxelSizeXMax = Math.min(maxx, m_VoxelSizeX - 1);
    m_VoxelSizeYMin = Math.max(miny, 0);
    m_VoxelSizeYMax = Math.min(maxy, m_VoxelSizeY - 1);
    m_VoxelSizeZMin = Math.max(minz, 0);
    m_VoxelSizeZMax = Math.min(maxz, m_VoxelSizeZ - 1);
    System.out.println("minx:" + m_VoxelSizeXMin + ":maxx:" + m_VoxelSizeXMax + 
		       "miny:" + m_VoxelSizeYMin + ":maxy:" + m_VoxelSizeYMax + 
		       "minz:" + m_VoxelSizeZMin + ":maxz:" + m_VoxelSizeZMax);
    // The full-resolution passes below are the expensive part and are skipped until something
    // clears m_ThresholdMarked.
    if(m_ThresholdMarked == false) {
      System.out.println("markThreshold:deltas");

      //copy the original volume into the interpolation buffer
      for(int z = 0; z<m_VoxelSizeZ; z++) {
	for(int y = 0; y < m_VoxelSizeY; y++) {
	  int  yoff = y * m_Sizex;
	  for(int x = 0; x < m_VoxelSizeX; x++) m_InterpData[z][yoff+x] = m_Data[z][yoff+x];
	}
      }

      //interpolate maximum to neighbours
      System.out.println("markThreshold:marking lin int maximums");
      int  v0,v1,v2,v3,v4,v5,v6,v7;
      for(int z = 0; z<m_VoxelSizeZ; z++) {
	for(int y = 0; y < m_VoxelSizeY; y++) {
	  
	  for(int x = 0; x < m_VoxelSizeX; x++) {
	    
	    v0 = m_Data[z][y * m_Sizex + x];

	    // Neighbours past the last index count as 0. A voxel on the far edge therefore competes
	    // only with real samples and zeros.
	    v1 = 0;
	    if(x < m_VoxelSizeXm1) {
	      v1 = m_Data[z][y * m_Sizex + x + 1];
	    }
	    
	    v2 = 0; v3 = 0;
	    if(y < m_VoxelSizeYm1) {
	      v2 = m_Data[z][y * m_Sizex + x + m_Sizex];
	      if(x < m_VoxelSizeXm1) {
		v3 = m_Data[z][y * m_Sizex + x + m_Sizex + 1];
	      }
	    }

	    v4 = 0; v5 = 0; v6 = 0; v7 = 0;
	    if(z < m_VoxelSizeZm1) {
	      v4 = m_Data[z + 1][y * m_Sizex + x];
	      if(x < m_VoxelSizeXm1) {
		v5 = m_Data[z + 1][y * m_Sizex + x + 1];
	      }
	      if(y < m_VoxelSizeYm1) {
		v6 = m_Data[z + 1][y * m_Sizex + x + m_Sizex];
		if(x < m_VoxelSizeXm1) {
		  v7 = m_Data[z + 1][y * m_Sizex + x + m_Sizex + 1];
		}
	      }
	    }
	    // This takes the first value that is strictly greater than every later one, so ties go to
	    // the later corner. For example, v0=5,v1=5 with the rest 0 gives v1; with all eight at 0
	    // it gives v7. The result equals the maximum of the 2x2x2 cell.
	    if(v0>v1 && v0>v2 && v0>v3 && v0>v4 &&v0>v5 && v0>v6 &&v0>v7) m_InterpData[z][y * m_Sizex + x] =(short)v0;
	    else if(v1>v2 && v1>v3 && v1>v4 && v1>v5 && v1>v6 && v1>v7) m_InterpData[z][y * m_Sizex + x] =(short)v1;
	    else if(v2>v3 && v2>v4 && v2>v5 && v2>v6 && v2>v7) m_InterpData[z][y * m_Sizex + x] =(short)v2;
	    else if(v3>v4 && v3>v5 && v3>v6 && v3>v7) m_InterpData[z][y * m_Sizex + x] =(short)v3;
	    else if(v4>v5 && v4>v6 && v4>v7) m_InterpData[z][y * m_Sizex + x] =(short)v4;
	    else if(v5>v6 && v5>v7) m_InterpData[z][y * m_Sizex + x] =(short)v5;
	    else if(v6>v7) m_InterpData[z][y * m_Sizex + x] =(short)v6;
	    else m_InterpData[z][y * m_Sizex + x] =(short)v7;
	  }
	}
      }
      int	smallz = m_VoxelSizeZS;
      int	smally = m_VoxelSizeYS;
      int	smallx = m_VoxelSizeXS;
      // The divisor 1 makes the second-level grid the same size as the small grid.
      int	ssmallz = smallz / 1;
      int	ssmally = smally / 1;
      int	ssmallx = smallx / 1;

      Thread[] threads = new Thread[m_CPUcount];
      vals = new int[m_CPUcount][];
      voffs = new int[m_CPUcount][];
      for(int thread = 0; thread < m_CPUcount; thread++) {
	// Each thread gets its own 27-entry scratch arrays, so the sorters do not share offsets
	// between threads.
	vals[thread] = new int[27];
	voffs[thread] = new int[27];
	// The small z range is split into slabs from the top. With smallz=10 and 3 CPUs the slabs are
	// [7,10), [4,7) and [0,4); the last thread takes the remainder.
	final int  highz1 = smallz - (smallz /  m_CPUcount) * thread;
	final int  lowz1  = (thread == m_CPUcount - 1) ? 0 : highz1 - smallz /  m_CPUcount;
	final int  t = thread;
	threads[thread] = new Thread(new Runnable() {public void run() {
	  try{
	    int z0p;
	    int Z,y0p,Y,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex;
	    int x0p,X,offsetX0;
	    int offsetZ0,offsetY0;
	    for(z0p = highz1; --z0p >= lowz1; ) {
	      offsetZ0 =  m_SizexyS *z0p;
	      Z=z0p*2;
	      for(y0p = smally; --y0p >= 0; ) {
		offsetY0 = offsetZ0 + m_SizexS * y0p;
		Y=y0p*2;
		Ym1m_Sizex=(Y-1)*m_Sizex;
		Ym_Sizex=Y*m_Sizex;
		Yp1m_Sizex=(Y+1)*m_Sizex;
		for(x0p = smallx; --x0p >= 0; ) {
		  offsetX0 = offsetY0 + x0p;
		  X=x0p*2;
		  m_SmallData[offsetX0] = sorter(Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex,X,Z,t);
		  if(m_Threshold2 > 0) m_SmallData2[offsetX0] = sorter2(Z,t);
		}
	      }
	    }
	  }
	  catch(Exception e) {
	    e.printStackTrace(System.out);
	  }
	}});
      }
      for(int z0p = 0; z0p < smallz; z0p++) {
	for(int y0p = 0; y0p < smally; y0p++) {
	  for(int x0p = 0; x0p < smallx; x0p++) {
	    // Small cell (x,y,z) samples the full volume at stride 3. It takes the maximum over the
	    // 3x3x3 window around (3x,3y,3z), clipped at the volume edges.
	    int zc = 3 * z0p;
	    int yc = 3 * y0p;
	    int xc = 3 * x0p;
	    int yxoff = yc * m_Sizex + xc;
	    // A cell whose centre falls outside the volume is not written and keeps its previous
	    // value.
	    if(zc < m_Data.length && yxoff < m_Data[zc].length) {
	      int max = m_Data[zc][yc * m_Sizex + xc];
	      for(int z = zc - 1; z <= zc + 1; z++) {
		if(z < 0 || z >= m_Data.length) continue;
		for(int y = yc - 1; y <= yc + 1; y++) {
		  if(y < 0 || y >= m_VoxelSizeY) continue;
		  for(int x = xc - 1; x <= xc + 1; x++) {
		    if(x < 0 || x >= m_VoxelSizeX) continue;
		    int v = m_Data[z][y * m_Sizex + x];
		    if(v > max) max = v;
		  }
		}
	      }
	      m_SmallData[z0p* smally * smallx + y0p* smallx + x0p] = max;
	    }
	  }
	}
      }
      // This is a 3x3x3 maximum filter over the small grid, clipped at its bounds. Each entry
      // becomes the largest of up to 27 neighbours.
      for(int z0p = 0; z0p < ssmallz; z0p++) {
	for(int y0p = 0; y0p < ssmally; y0p++) {
	  for(int x0p = 0; x0p < ssmallx; x0p++) {
	    int zc = 1 * z0p;
	    int yc = 1 * y0p;
	    int xc = 1 * x0p;
	    int max = m_SmallData[zc * smally * smallx + yc* smallx + xc];
	    for(int z = zc - 1; z <= zc + 1; z++) {
	      if(z < 0 || z >= m_VoxelSizeZS) continue;
	      for(int y = yc - 1; y <= yc + 1; y++) {
		if(y < 0 || y >= m_VoxelSizeYS) continue;
		for(int x = xc - 1; x <= xc + 1; x++) {
		  if(x < 0 || x >= m_VoxelSizeXS) continue;
		  int v = m_SmallData[z * smally * smallx + y * smallx + x];
		  if(v > max) max = v;
		}
	      }
	    }
	    m_SSmallData[z0p* ssmally * ssmallx + y0p* ssmallx + x0p] = max;
	  }
	}
      }
      for(int thread = 0; thread < m_CPUcount; thread++) {
	vals[thread] = new int[27];
	voffs[thread] = new int[27];
	final int  shighz1 = ssmallz - (ssmallz /  m_CPUcount) * thread;
	final int  slowz1  = (thread == m_CPUcount - 1) ? 0 : shighz1 - ssmallz /  m_CPUcount;
	final int  t = thread;
	threads[thread] = new Thread(new Runnable() {public void run() {
	  try{
	    int z0p;
	    int Z,Zm1m_Sizexy,Zm_Sizexy,Zp1m_Sizexy,y0p,Y,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex;
	    int x0p,X,offsetX0;
	    int offsetZ0,offsetY0;

	    for(z0p = shighz1; --z0p >= slowz1; ) {
	      offsetZ0 =  m_SizexySS *z0p;
	      Z=z0p*2;
	      Zm1m_Sizexy=(Z-1)* m_SizexyS;
	      Zm_Sizexy=Z* m_SizexyS;
	      Zp1m_Sizexy=(Z+1)* m_SizexyS;
	      for(y0p = ssmally; --y0p >= 0; ) {
		offsetY0 = offsetZ0 + m_SizexSS * y0p;
		Y=y0p*2;
		Ym1m_Sizex=(Y-1)*m_SizexS;
		Ym_Sizex=Y*m_SizexS;
		Yp1m_Sizex=(Y+1)*m_SizexS;
		for(x0p = ssmallx; --x0p >= 0; ) {
		  offsetX0 = offsetY0 + x0p;
		  X=x0p*2;
		  m_SSmallData[offsetX0] = ssorter(Zm1m_Sizexy,Zm_Sizexy,Zp1m_Sizexy,Ym1m_Sizex,Ym_Sizex,Yp1m_Sizex,X,Z,t);
		  if(m_Threshold2 > 0) m_SSmallData2[offsetX0] = ssorter2(t);
		}
	      }
	    }
	  }
	  catch(Exception e) {
	    e.printStackTrace(System.out);
	  }
	}});
      }
      m_ThresholdMarked = true;
      System.out.println("markThreshold:" + m_Threshold + ":time:" + (double)(System.currentTimeMillis()-timer)/1000 + ":marked:" + marks);
    }
    // These are integer halves and quarters of the full-resolution bounds. For example, 301 gives
    // 150 and 75.
    m_VoxelSizeXMinS = m_VoxelSizeXMin / 2;
    m_VoxelSizeXMaxS = m_VoxelSizeXMax / 2;
    m_VoxelSizeYMinS = m_VoxelSizeYMin / 2;
    m_VoxelSizeYMaxS = m_VoxelSizeYMax / 2;
    m_VoxelSizeZMinS = m_VoxelSizeZMin / 2;
    m_VoxelSizeZMaxS = m_VoxelSizeZMax / 2;
    m_VoxelSizeXMinSS = m_VoxelSizeXMin / 4;
    m_VoxelSizeXMaxSS = m_VoxelSizeXMax / 4;
    m_VoxelSizeYMinSS = m_VoxelSizeYMin / 4;
    m_VoxelSizeYMaxSS = m_VoxelSizeYMax / 4;
    m_VoxelSizeZMinSS = m_VoxelSizeZMin / 4;
    m_VoxelSizeZMaxSS = m_VoxelSizeZMax / 4;
    // Physical limits are the voxel offset from the centre times the voxel size, clamped to
    // ±limit. For example, min z 10, centre 128 and size 0.2 give -23.6, unless m_ZLimit is
    // smaller.
    m_ZLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeZMin - m_CenterZ), -m_ZLimit);
    m_ZLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeZMax - m_CenterZ), m_ZLimit);
    m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeXMin - m_CenterX), -m_XLimit);
    m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeXMax - m_CenterX), m_XLimit);
    m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelSizeYMin - m_CenterY), -m_YLimit);
    m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelSizeYMax - m_CenterY), m_YLimit);
    // Each of the first m_CPUcount rows of m_MinB and m_MaxB needs at least 3 entries, in the
    // order x, y, z.
    for(int i = 0; i < m_CPUcount; i++) {
      double[] minB = m_MinB[i];
      double[] maxB = m_MaxB[i];
      minB[0] = m_XLimitMin;
      maxB[0] = m_XLimitMax;
      minB[1] = m_YLimitMin;
      maxB[1] = m_YLimitMax;
      minB[2] = m_ZLimitMin;
      maxB[2] = m_ZLimitMax;
    }
    m_VoxelSizeXMaxd = m_VoxelSizeXMax;
    m_VoxelSizeXMind = m_VoxelSizeXMin;
    m_VoxelSizeYMaxd = m_VoxelSizeYMax;
    m_VoxelSizeYMind = m_VoxelSizeYMin;
    m_VoxelSizeZMaxd = m_VoxelSizeZMax;
    m_VoxelSizeZMind = m_VoxelSizeZMin;
    m_MarkingThreshold = false;
  }
  // maximum of the 27 neighbouring small-volume samples; the offsets are kept for ssorter2
  private int ssorter(int Zm1m_Sizexy,int Zm_Sizexy,int Zp1m_Sizexy,
		      int Ym1m_Sizex,int Ym_Sizex,int Yp1m_Sizex,
		      int X, int Z, int t) {
    this.voffs[t][0]  = Zm1m_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][1]  = this.voffs[t][0] + 1;
    this.voffs[t][2]  = this.voffs[t][1] + 1;
    this.voffs[t][3]  = Zm1m_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][4]  = this.voffs[t][3] + 1;
    this.voffs[t][5]  = this.voffs[t][4] + 1;
    this.voffs[t][6]  = Zm1m_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][7]  = this.voffs[t][6] + 1;
    this.voffs[t][8]  = this.voffs[t][7] + 1;

    this.voffs[t][9]  = Zm_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][10] = this.voffs[t][9] + 1;
    this.voffs[t][11] = this.voffs[t][10] + 1;
    this.voffs[t][12] = Zm_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][13] = this.voffs[t][12] + 1;
    this.voffs[t][14] = this.voffs[t][13] + 1;
    this.voffs[t][15] = Zm_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][16] = this.voffs[t][15] + 1;
    this.voffs[t][17] = this.voffs[t][16] + 1;

    this.voffs[t][18] = Zp1m_Sizexy + Ym1m_Sizex + (X - 1);
    this.voffs[t][19] = this.voffs[t][18] + 1;
    this.voffs[t][20] = this.voffs[t][19] + 1;
    this.voffs[t][21] = Zp1m_Sizexy + Ym_Sizex + (X - 1);
    this.voffs[t][22] = this.voffs[t][21] + 1;
    this.voffs[t][23] = this.voffs[t][22] + 1;
    this.voffs[t][24] = Zp1m_Sizexy + Yp1m_Sizex + (X - 1);
    this.voffs[t][25] = this.voffs[t][24] + 1;
    this.voffs[t][26] = this.voffs[t][25] + 1;
    int v = -1;
    int v0;
    for(int i = 0; i < 27; i++) {
      // Offsets outside the array are skipped. The result starts at -1, so -1 is returned only
      // when every offset is out of range.
      if(this.voffs[t][i] < 0 || this.voffs[t][i] >= m_SmallData.length) continue;
      v0 = m_SmallData[this.voffs[t][i]];
      if(v < 0 || v0 > v) v = v0;
    }
    return v;
  }
  // minimum of m_SmallData2 at the offsets last computed by ssorter for this thread
  private int ssorter2( int t) {
    int v = -1;
    int v0;
    for(int i = 0; i < 27; i++) {
      if(this.voffs[t][i] < 0 || this.voffs[t][i] >= m_SmallData.length) continue;
      v0 = m_SmallData2[this.voffs[t][i]];
      // This keeps the smallest value where ssorter keeps the largest.
      if(v < 0 || v0 < v) v = v0;
    }
    return v;
  }
  
}
