package torrotor.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class RayTracingPanel2 extends JPanel {

  protected short m_Data[][];
  short m_InterpData[][];
  int m_SSmallData[];

  public static int m_VoxelTraceCount=6;

  // The initial eye position.
  private Vector4d m_EYEinit;
  // The eye, which may be rotated from the initial position.
  private Vector4d m_EYE;
  // The center of interest.
  private Vector4d m_COI;

  public int m_Threshold = 1250;

  private int m_VoxelSizeXm1, m_VoxelSizeYm1, m_VoxelSizeZm1;
  private int m_VoxelSizeXMin,m_VoxelSizeYMin,m_VoxelSizeZMin;
  private int m_VoxelSizeXMax,m_VoxelSizeYMax,m_VoxelSizeZMax;
  private double m_VoxelSizeXMind,m_VoxelSizeYMind,m_VoxelSizeZMind;
  private double m_VoxelSizeXMaxd,m_VoxelSizeYMaxd,m_VoxelSizeZMaxd;

  private double m_Cutter=0.0;
  public int m_RendMode=2;

  // parallel light
  Vector3d m_LightH = new Vector3d(-1, 0.1, 0.2);

   private int m_BufImgWidth;
  protected volatile double m_HitBuffer[];
  protected volatile double m_DepthBuffer[];

  private volatile double m_Tilt = 0;
  private volatile double m_Pan = -Math.PI / 2;

  private double m_VolumeRay_2;

   private int m_Sizex,
      m_SizexSS,
      m_SizexySS;

   private double m_XLimit, m_YLimit, m_ZLimit, m_XLimitMin, m_YLimitMin, m_ZLimitMin, m_XLimitMax, m_YLimitMax, m_ZLimitMax;

   private double m_CenterX, m_CenterY, m_CenterZ, m_ScaleX, m_ScaleY, m_ScaleZ;


  private Vector3d m_T0[];
  private double[][] m_MinB, m_MaxB;

  private boolean m_Quickshot = false;

  Vector3d m_NormalBuf[];

  Matrix4d m_COItoWorld;


  public void onQuickshot(boolean quickshot) {
    m_Quickshot = quickshot;

  }
  /**
   * Adds the colour channels of a 4 byte per pixel image onto the int pixels of the buffer,
   * saturating each channel at 255. Pure black buffer pixels are replaced instead; black image
   * pixels leave the buffer unchanged. Only the byte and int raster pairing is handled.
   */
  private void paintTransparency(BufferedImage image, BufferedImage buffer) {
    DataBuffer bufBuf = image.getRaster().getDataBuffer();
    DataBuffer slcBuf = buffer.getRaster().getDataBuffer();
    if ((bufBuf instanceof DataBufferByte) && (slcBuf instanceof DataBufferInt)) {
      byte bufData[] = ((DataBufferByte) bufBuf).getData();
      int slcData[] = ((DataBufferInt) slcBuf).getData();
      for (int i = 0; i < slcData.length; i++) {
        int slcPix = slcData[i];
        // Bytes 3, 2 and 1 of each 4 byte pixel are taken as red, green and blue; byte 0 is
        // ignored.
        int bufPix = (bufData[i * 4 + 3] & 0xFF);
        bufPix <<= 8;
        bufPix |= (bufData[i * 4 + 2] & 0xFF);
        bufPix <<= 8;
        bufPix |= (bufData[i * 4 + 1] & 0xFF);
        bufPix |= 0xFF000000;
        if (slcPix == 0xFF000000) {
          slcData[i] = bufPix;
        } else if (bufPix != 0xFF000000) {
          int sr = ((slcPix & 0xFF0000) >> 16) + ((bufPix & 0xFF0000) >> 16);
          int sg = ((slcPix & 0xFF00) >> 8) + ((bufPix & 0xFF00) >> 8);
          int sb = ((slcPix & 0xFF) >> 0) + ((bufPix & 0xFF) >> 0);
          if (sr > 0xFF) {
            sr = 0xFF;
          }
          if (sg > 0xFF) {
            sg = 0xFF;
          }
          if (sb > 0xFF) {
            sb = 0xFF;
          }
          slcData[i] = 0xFF000000 | (sr << 16) | (sg << 8) | sb;
        }

      }
    }
  }

  // Calculates and returns a matrix to transform the axis in the eye reference
  // frame into the same axis values in the world reference frame.
  private Matrix4d calculateEyeToWorldFrame(Matrix4d eyeToWorld) {
    if (eyeToWorld == null)
      eyeToWorld = new Matrix4d();
    Matrix4d worldToCenter = new Matrix4d();
    Matrix4d worldToEye = new Matrix4d();
    Matrix4d centerToEye = new Matrix4d();

    worldToCenter.setIdentity();
    worldToCenter.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);

    centerToEye.setIdentity();
    centerToEye.setColumn(3, m_EYEinit.x, m_EYEinit.y, m_EYEinit.z, 1);

    Matrix4d rotZ = MatrixOp.rotateZ(m_Pan, null);
    Matrix4d rotY = MatrixOp.rotateY(m_Tilt, null);
    Matrix4d rotOp = new Matrix4d();
    rotOp.mul(rotZ, rotY);

    centerToEye.mul(rotOp, centerToEye);

    worldToEye.setIdentity();
    worldToEye.mul(worldToCenter, centerToEye);

    eyeToWorld.set(worldToEye);
    MatrixOp.invert(eyeToWorld);
    return eyeToWorld;
  }

  // For a line represented by: P(t) = o + td
  // and a plane represented by: n dot P + D = 0
  // the intersection of the line and the plane is:
  // t = -(o dot n + D)/(d dot n)
  // Returns true if the line is not parallel to the plane.
  //   Else returns false.
  private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray, Vector3d normal, double d, double[] t) {
    // Exactly zero means the ray is parallel to the plane; nearly parallel rays still return a
    // very large t.
    double nominator = ray.dot(normal);
    if (nominator == 0)
      return false;

    t[0] = -(posOrig.dot(normal) + d) / nominator;
    return true;
  }

  // Returns true if the point is inside the volume
  private boolean isPointInsideVolume(double x, double y, double z) {
    if (x > m_XLimitMin && x < m_XLimitMax && y > m_YLimitMin && y < m_YLimitMax && z > m_ZLimitMin && z < m_ZLimitMax)
      return true;
    return false;
  }


  int maxer(double x, double y, double z){
	int	 ix,iy,iz;
	int xoff,yoff,zoff;
        
	iz=(int)(z+0.5);
	iy=(int)(y+0.5);
	ix=(int)(x+0.5);
	xoff=ix;
	yoff=iy;
	// Z is stored reversed in m_Data, so slice index counts down from m_VoxelSizeZm1. The six
	// neighbour reads need 1 <= ix, iy, zoff and index+1 within the array, or they go out of
	// bounds.
	zoff=m_VoxelSizeZm1-iz;

	int v1,v2,v3,v4,v5,v6,v7;
                    v1=m_Data[zoff][yoff*m_Sizex+xoff];
                    v2=m_Data[zoff-1][yoff*m_Sizex+xoff];
                    v3=m_Data[zoff+1][yoff*m_Sizex+xoff];
                    v4=m_Data[zoff][yoff*m_Sizex+xoff+1];
                    v5=m_Data[zoff][yoff*m_Sizex+xoff-1];
                    v6=m_Data[zoff][(yoff-1)*m_Sizex+xoff];
                    v7=m_Data[zoff][(yoff+1)*m_Sizex+xoff];

	// Returns the centre or a neighbour only when it is strictly greater than all others; on any
	// tie no earlier test passes and v7 is returned.
	if ((v1>v2) &&
                        (v1>v3) &&
                        (v1>v4) &&
                        (v1>v5) &&
                        (v1>v6) &&
                        (v1>v7)) return(v1);
	if ((v2>v1) &&
                        (v2>v3) &&
                        (v2>v4) &&                    
                        (v2>v5) &&
                        (v2>v6) &&
                        (v2>v7)) return(v2);
	if ((v3>v1) &&
                        (v3>v2) &&
                        (v3>v4) &&
                        (v3>v5) &&
                        (v3>v6) &&
                        (v3>v7)) return(v3);
	if ((v4>v1) &&
                        (v4>v2) &&
                        (v4>v3) &&
                        (v4>v5) &&
                        (v4>v6) &&
                        (v4>v7)) return(v4);
	if ((v5>v1) &&
                        (v5>v2) &&
                        (v5>v3) &&
                        (v5>v4) &&
                        (v5>v6) &&
                        (v5>v7)) return(v5);
	if ((v6>v1) &&
                        (v6>v2) &&
                        (v6>v3) &&
                        (v6>v4) &&
                        (v6>v5) &&
                        (v6>v7)) return(v6);
	return(v7);


}

  // Searches the ray segment for the parameter t where the interpolated
  // value crosses the threshold (false position iteration).
  double lini(int th, double curthres, double lowValue, double highValue, double Xd, double Yd, double Zd, double rayx,
			double rayy, double rayz)
    {
        double opx = Xd, opy = Yd, opz = Zd, t = 0.0;
        int iteration;
        double x1, x2;

        // initial estimates of parameters
        x1 = 0;
        x2 = 1;

        double tmpValue = lowValue;
        double diff1,diff2=0;
        // At most four refinements keep the per pixel cost bounded; the result is an estimate, not
        // an exact root.
        for (iteration = 0; iteration < 4; iteration++)
        {
            // stop once the bracketing values have collapsed
            if (highValue - lowValue < 0.01)
                break;
             diff1 =  curthres - lowValue;

            t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));

            Xd = opx + t * rayx;
            Yd = opy + t * rayy;
            Zd = opz + t * rayz;

            tmpValue = interpB(th,Xd, Yd, Zd,m_Data);
            diff2 = tmpValue - curthres;

            if ((diff2 > -0.01) && (diff2 < 0.01))
                break;
             // Replace whichever bracket end has the same sign as the new sample, keeping the
             // crossing between x1 and x2.
             if (((diff2<=0.0) && (diff1 > 0.0)) ||
                 ((diff2>0.0) && (diff1<=0.0)))
             {
                 x1 = t;
                 lowValue = tmpValue;
             }
                else
               {
               x2 = t;
               highValue = tmpValue;
               }
        }
         // When the loop ends without a sample within 0.01 of the threshold, a final linear
         // interpolation between the last brackets is returned.
         if ((diff2 < -0.01) || (diff2 > 0.01))
         {
             t = x1 + (x2 - x1) *
                     ((curthres - lowValue) / (highValue - lowValue));
         }
        return ((t));
    }


  int histo[]=new int[512];
   int grads[][]=new int[512][512];

// Coarse search for the first voxel above the threshold; positions are
// fixed point values with 21 fractional bits.
private int quicktrace(int thread,Vector3d posOrig,Vector3d ray) {
          Vector3d t0=m_T0[thread];
            double posox = posOrig.x;
            double posoy = posOrig.y;
            double posoz = posOrig.z;

             int steppers;
             int X,Y,Z;
           if (!hitBoundingBox(thread,m_MinB[thread], m_MaxB[thread], posOrig, ray, t0))
                         return (-1);
                        // Starting step count is the distance from the ray origin to the bounding
                        // box entry point, scaled by m_ScaleX only; the same count is added to the
                        // fixed point start so stepping begins at the box entry.
                        steppers=(int)(Math.sqrt( (posox-t0.x) * (posox-t0.x) +
                                      (posoy-t0.y) * (posoy-t0.y) + (posoz-t0.z) * (posoz-t0.z))*m_ScaleX ) ;

			double rayx = ray.x;
                        double rayy = ray.y;
                        double rayz = ray.z;
                        
                        boolean negxi = (rayx < 0.0);
                        boolean negyi = (rayy < 0.0);
                        boolean negzi = (rayz < 0.0);
                        double Xd = posox * m_ScaleX + m_CenterX;
                        double Yd = posoy * m_ScaleY + m_CenterY;
                        double Zd = posoz * m_ScaleZ + m_CenterZ;
                        // Coarse stride of 5 voxel steps in fixed point: 1024*2048 = 2^21, so a
                        // ray component of 0.5 becomes 0.5*5*2^21 = 5242880, and X = xdi>>21
                        // recovers the integer voxel index.
                        int rayx5i = (int) ((rayx*5.0 ) * (1024.0 * 2048.0));
                        int rayy5i = (int) ((rayy*5.0 ) * (1024.0 * 2048.0));
                        int rayz5i = (int) ((rayz*5.0 ) * (1024.0 * 2048.0));               
                        int rayxi =			(int)(rayx*(1024.0*2048.0));
                        int rayyi =			(int)(rayy*(1024.0*2048.0));
                        int rayzi =			(int)(rayz*(1024.0*2048.0));
                        int xdi =				(int)(Xd*(1024.0*2048.0));
                        int ydi =				(int)(Yd*(1024.0*2048.0));
                        int zdi =				(int)(Zd*(1024.0*2048.0));
                        xdi+=steppers*rayxi;
                        ydi+=steppers*rayyi;
                        zdi+=steppers*rayzi;
                        // The arithmetic shift floors toward negative infinity, so a slightly
                        // negative position maps to -1 and fails the minimum bound test instead of
                        // rounding to voxel 0.
                        X=(xdi>>21);
                        Y=(ydi>>21);
                        Z=(zdi>>21);
                        int steps=0;

			while(1==1)
			{
				if (		(X>=m_VoxelSizeXMin) && (X<=m_VoxelSizeXMax) &&
						(Y>=m_VoxelSizeYMin) && (Y<=m_VoxelSizeYMax) &&
						(Z>=m_VoxelSizeZMin) && (Z<=m_VoxelSizeZMax) &&
						(m_SSmallData[(Z/3)*m_SizexySS+(Y/3)*m_SizexSS+(X/3)] > m_Threshold) )
				{
					// Back up one coarse stride (5 steps), so the fine search restarts just before
					// the coarse cell that first exceeded the threshold and cannot skip the real
					// surface entry; steppers is kept in step so the returned count stays
					// consistent.
					if (steps>=5)
					{
						xdi-=rayx5i;
						ydi-=rayy5i;
						zdi-=rayz5i;
						steps-=5;
						steppers-=5;
					}

					X=(xdi>>21);
					Y=(ydi>>21);
					Z=(zdi>>21);

					// Fine search in single steps
					while ((X<m_VoxelSizeXMin) || (X>=m_VoxelSizeXMax) ||
						(Y<m_VoxelSizeYMin) || (Y>=m_VoxelSizeYMax) ||
						(Z<m_VoxelSizeZMin) || (Z>=m_VoxelSizeZMax) ||
						(m_InterpData[Z][Y*m_Sizex+X] <= m_Threshold))
					{
						xdi+=rayxi;
						X=(xdi>>21);
						if (negxi)
						{
							if (X<m_VoxelSizeXMin)
								return(-3);
						}
						else if (X>=m_VoxelSizeXMax)
							return(-3);

						ydi+=rayyi;
						Y=(ydi>>21);
						if (negyi)
						{
							if (Y<m_VoxelSizeYMin)
								return(-3);
						}
						else if (Y>=m_VoxelSizeYMax)
							return(-3);


						zdi+=rayzi;
						Z=(zdi>>21);
						if (negzi)
						{
							if (Z<m_VoxelSizeZMin)
								return(-3);
						}
						else if (Z>=m_VoxelSizeZMax)
							return(-3);
						steppers++;
					}
					return(steppers);
				}

				xdi+=rayx5i;
                                X=(xdi>>21);
				if (negxi)
				{
					if (X<m_VoxelSizeXMin)
						return(-2);
				}
				else if (X>m_VoxelSizeXMax)
					return(-2);

				ydi+=rayy5i;
                                 Y=(ydi>>21);
				if (negyi)
				{
					if (Y<m_VoxelSizeYMin)
						return(-2);
				}
				else if (Y>m_VoxelSizeYMax)
					return(-2);


				zdi+=rayz5i;
                                Z=(zdi>>21);
				if (negzi)
				{
					if (Z<m_VoxelSizeZMin)
					return(-2);
				}
				else
					if (Z>m_VoxelSizeZMax)
					return(-2);
				steppers+=5;
				steps+=5;

			}

}                        
  private short simpletrace(int thread, Vector4d posOrig, Vector3d ray, int i, int j, int minsteps) {
    double posox = posOrig.x;
    double posoy = posOrig.y;
    double posoz = posOrig.z;

    int offset = (i * m_BufImgWidth + j) * 3;

    double rayx = ray.x;
    double rayy = ray.y;
    double rayz = ray.z;
    boolean negxi = (rayx < 0.0);
    boolean negyi = (rayy < 0.0);
    boolean negzi = (rayz < 0.0);
    Vector3d t0x = new Vector3d();
    t0x.x = posOrig.x;
    t0x.y = posOrig.y;
    t0x.z = posOrig.z;
    Vector3d t0=m_T0[thread];
    if (!hitBoundingBox(thread,m_MinB[thread], m_MaxB[thread], t0x, ray, t0))
      return (0);
    // Skip the part of the ray in front of the cutting depth
    if (m_Cutter < -530.0) {
      t0.x += (-m_Cutter - 530.0) * rayx;
      t0.y += (-m_Cutter - 530.0) * rayy;
      t0.z += (-m_Cutter - 530.0) * rayz;
    }  
    double Xd = t0.x * m_ScaleX + m_CenterX;
    double Yd = t0.y * m_ScaleY + m_CenterY;
    double Zd = t0.z * m_ScaleZ + m_CenterZ;

      int c=0;

      do {

      if ((Xd >= m_VoxelSizeXMind) && (Xd < m_VoxelSizeXMaxd) &&
          (Yd >= m_VoxelSizeYMind) && (Yd < m_VoxelSizeYMaxd) &&
          (Zd >= m_VoxelSizeZMind) && (Zd < m_VoxelSizeZMaxd))
      {
      // Positions are stepped as fixed point values with 21 fractional bits
      int rayxi =			(int)(rayx*(1024.0*2048.0));
                        int rayyi =			(int)(rayy*(1024.0*2048.0));
                        int rayzi =			(int)(rayz*(1024.0*2048.0));
         int	xdi =				(int)(Xd*(1024.0*2048.0));
           int	ydi =				(int)(Yd*(1024.0*2048.0));
            int	zdi =				(int)(Zd*(1024.0*2048.0));
                        int X=(xdi>>21);
                        int Y=(ydi>>21);
                        int Z=(zdi>>21);
      double tmpValue = 0;
          double curthres=m_Threshold;
     double  summer=0,valler=0,alpher=0;

      double fader=1000.0;
      int counter=0;
      // Marches voxel by voxel; each surface crossing adds one shaded sample, and up to maxcounter
      // extra crossings are followed before averaging.
      while(1==1)
      {
          if (m_InterpData[Z][Y*m_Sizex+X] > m_Threshold)
        {
          Xd = xdi / (1024.0 * 2048.0);
          Yd = ydi / (1024.0 * 2048.0);
          Zd = zdi / (1024.0 * 2048.0);

          double entry = interpB(Xd, Yd, Zd, m_Data);
          if (entry > curthres) {
            double Xdm = Xd - rayx;
            double Ydm = Yd - rayy;
            double Zdm = Zd - rayz;

            double t;
                // tmpValue is negative when the previous voxel was below the threshold in the
                // coarse test, so the value one step back is sampled again to bracket the
                // crossing.
                if (tmpValue < 0)
                    tmpValue = interpB(thread, Xdm, Ydm, Zdm, m_Data);

            t = lini(thread, curthres, tmpValue,
                        entry, Xdm, Ydm, Zdm, rayx, rayy, rayz);

            Xd=Xdm+t*ray.x;
            Yd=Ydm+t*ray.y;
            Zd=Zdm+t*ray.z;

                // The refined hit must lie at least one voxel inside every face, because the
                // central difference gradient below samples at plus and minus one voxel.
                if (!(Xd >0.0) || !(Xd <m_VoxelSizeXm1-1) || !(Yd > 0.0) || !(Yd < m_VoxelSizeYm1-1) || !(Zd > 0.0) ||
                        !(Zd < m_VoxelSizeZm1-1))
                    return(0);
			// Hit buffer stores three values per pixel in the order Y, Z, X, matching offset =
			// (i*width + j)*3.
			m_HitBuffer[offset+2] = Xd/m_ScaleX;
			m_HitBuffer[offset+0] = Yd/m_ScaleY;
			m_HitBuffer[offset+1] = Zd/m_ScaleZ;
                // Depth is m_VolumeRay_2 minus the hit point projected onto the first row of
                // m_COItoWorld, relative to the volume limits.
                m_DepthBuffer[offset/3]=m_VolumeRay_2-
                        (m_COItoWorld.m00*(m_HitBuffer[offset+2] -(m_XLimit))+
                        m_COItoWorld.m01*(m_HitBuffer[offset+0] - (m_YLimit))+
                        m_COItoWorld.m02*(m_HitBuffer[offset+1] - (m_ZLimit)));

            double gx = 0;
            double gy = 0;
            double gz = 0;
             {
             double v1=interpB(Xd-1.0,Yd,Zd,m_Data);
            double v2=interpB(Xd+1.0,Yd,Zd,m_Data);
            gx=v1-v2;

            v1=interpB(Xd,Yd-1.0,Zd,m_Data);
            v2=interpB(Xd,Yd+1.0,Zd,m_Data);
            gy=v1-v2;

            v1=interpB(Xd,Yd,Zd-1.0,m_Data);
            v2=interpB(Xd,Yd,Zd+1.0,m_Data);

            gz=v1-v2;}


            Vector3d nb = m_NormalBuf[offset/3];

            nb.x =gx;
            nb.y = gy;
            nb.z = gz;
            nb.normalize();


            // Render mode 5 returns full intensity once the hit and normal have been stored,
            // skipping shading.
            if (m_RendMode == 5)
              return ((short)4095);

            if (gx < 0)
              gx = -gx;
            if (gy < 0)
              gy = -gy;
            if (gx < 0)
              gz = -gz;
            double gradmag = (gx + gy + gz) / 3.0;

              Vector3d L=new Vector3d();
            L.x = (m_EYE.x - (m_HitBuffer[offset + 2] - m_XLimit));
            L.y = (m_EYE.y - (m_HitBuffer[offset + 0] - m_YLimit));
            L.z = (m_EYE.z - (m_HitBuffer[offset + 1] - m_ZLimit));

            L.normalize();

            double diffusePart = nb.dot(L);
            double specularPart = 0.3 * Math.pow(nb.dot(m_LightH), 40.0);
            double difPlusSpec = diffusePart + specularPart;

            if (difPlusSpec > 0.0)
            {
                if (diffusePart > 0.999)
                    catcher++;
                // Shading maps to 2048*(diffuse+specular+0.5), clamped to 4095; a value of 1.0
                // gives 3072.
                double vv=2048.0*(difPlusSpec+0.5);
                if (vv>4095)
                    vv=4095;
              interpB(thread,Xd, Yd, Zd,m_Data);
              summer+=vv;
              valler++;
              alpher+=10.0;
            }
// Allowed values of m_VoxelTraceCount are 0 and multiples of 3 up to 27, plus 28; each maps to
// maxcounter = value/3, or 10 for 28. Any other value keeps maxcounter at 1.
int maxcounter=1;
if  (m_VoxelTraceCount==0) maxcounter=0;
else
  if  (m_VoxelTraceCount==3) maxcounter=1;
  else
    if  (m_VoxelTraceCount==6) maxcounter=2;
    else
      if  (m_VoxelTraceCount==9) maxcounter=3;
      else
        if  (m_VoxelTraceCount==12) maxcounter=4;
        else
          if  (m_VoxelTraceCount==15) maxcounter=5;
          else
            if  (m_VoxelTraceCount==18) maxcounter=6;
            else
              if  (m_VoxelTraceCount==21) maxcounter=7;
              else
                if  (m_VoxelTraceCount==24) maxcounter=8;
                else
                    if  (m_VoxelTraceCount==27) maxcounter=9;
                else
                        if  (m_VoxelTraceCount==28) maxcounter=10;
            if  (counter<maxcounter)
            {
                counter++;
                // Step on until the ray leaves the current surface
                do
                {
                    xdi+=rayxi;
                    X=(xdi>>21);
                    if (negxi)
                        {if (X <= m_VoxelSizeXMin)
                                  return ((short) (int)(summer / valler));}
                            else
                            if (X >= m_VoxelSizeXMax)
                                    return ((short) (int)(summer / valler));
                    ydi+=rayyi;
                     Y=(ydi>>21);
                    if (negyi)
                        {if (Y <= m_VoxelSizeYMin)
                                     return ((short) (int)(summer / valler));}
                            else
                            if (Y >= m_VoxelSizeYMax)
                                       return ((short) (int)(summer / valler));
                    zdi+=rayzi;
                    Z=(zdi>>21);
                    if (negzi) {
                        if (Z <= m_VoxelSizeZMin)
                            return ((short) (int)(summer / valler));
                    } else if (Z >= m_VoxelSizeZMax)
                        return ((short) (int)(summer / valler));
                    
                    fader-=5.0;

                    Xd = xdi / (1024.0 * 2048.0);
                    Yd = ydi / (1024.0 * 2048.0);
                    Zd = zdi / (1024.0 * 2048.0);
                    entry = interpB(Xd, Yd, Zd, m_Data);
                }
                while(!(entry<m_Threshold));
                tmpValue=entry;
            }
            else
            {

              double tmpval=summer/valler;
              return ((short) tmpval);
            }
          }
            else
              { tmpValue=entry;
            }
        }
        else tmpValue=-1.0;
        xdi+=rayxi;
                    X=(xdi>>21);
                    if (negxi)
                        {if (X <= m_VoxelSizeXMin)
                                  return ((short) (int)(summer / valler));}
                            else
                            if (X >= m_VoxelSizeXMax)
                                    return ((short) (int)(summer / valler));
                    ydi+=rayyi;
                     Y=(ydi>>21);
                    if (negyi)
                        {if (Y <= m_VoxelSizeYMin)
                                     return ((short) (int)(summer / valler));}
                            else
                            if (Y >= m_VoxelSizeYMax)
                                       return ((short) (int)(summer / valler));
                    zdi+=rayzi;
                    Z=(zdi>>21);
                    if (negzi) {
                        if (Z <= m_VoxelSizeZMin)
                            return ((short) (int)(summer / valler));
                    } else if (Z >= m_VoxelSizeZMax)
                        return ((short) (int)(summer / valler));
                    
                    fader-=5.0;
      }
      }
      Xd += rayx;
      Yd += rayy;
      Zd += rayz;

    } while (++c != 2000);
     catcher++;
    return (0);
  }

    double    execTimes[]=new double[100];
    int execTimesCount=0;
    int catcher=0;
}
