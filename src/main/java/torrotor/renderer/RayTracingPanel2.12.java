package torrotor.renderer;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RenderInit;
import torrotor.surfacescan.ProFaceImage;

import ralradex.tools.RxTimeTools;

public class RayTracingPanel2 extends JPanel{

    private Timer m_Timer;

    // the main image buffer 
    // contains the image of slices
    protected short[][] m_Data; 

    // the main threshold
    public int m_Threshold = 1250;

    // the second threshold
    protected int m_Threshold2 = 600;

    // the scene must be traced again
    public boolean m_NeedToTrace = true;

    protected BufferedImage m_BufImgLight;
    protected BufferedImage m_BufImgDbl;

    private int m_BufImgWidth;
    private int m_BufImgHeight;


    protected volatile double[] m_HitBuffer;
    public boolean m_FastRendering = false;
      
    // true width of panel
    private int trueWidth; 
    // true height of panel
    private int trueHeight;

    // threshold currently marked
    private int m_MarkedThreshold = m_Threshold;

    
    // parallel projection, otherwise perspective projection
    private boolean m_ParallelProjection = true;

    // allow moving with the mouse etc.
    private boolean m_AllowControlling = true;
    
    /**
     * per-thread offsets of the 3x3 neighbourhood used by the sorters
     */
    int[][] voffs = null;

    /**
     * sorter for the multithread - 3x3x3
     * MAX
     */
    private int sorter(int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex, int X, int Z, int t){
      int 
          v=-1;
      int of1 = (Ym1m_Sizex+X); 
      // The three row bases are the flattened offsets of rows Y-1, Y and Y+1. Adding X-1, X and
      // X+1 gives the 9 in-plane offsets, stored per thread t so that parallel callers never share
      // a slot.
      voffs[t][0]=of1-1;voffs[t][1]=of1;voffs[t][2]=of1+1;


      int of2 = (Ym_Sizex +X);
      voffs[t][3]=of2-1;voffs[t][4]=of2;voffs[t][5]=of2+1;

      int of3 = (Yp1m_Sizex+X); 
      voffs[t][6]=of3-1;voffs[t][7]=of3;voffs[t][8]=of3+1;
          int zof1 = Z-1;
          for (int i=0; i<9; i++){
              // Each of the 27 neighbours is read only when its slice index and in-slice offset
              // both fall inside m_Data, so voxels at the volume border are simply left out of the
              // maximum.
              if ((zof1>=0) && (zof1<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof1].length)){
                  int v0 = (int)(m_Data[zof1][voffs[t][i]]);
                  // v starts at -1 and means "nothing found yet", so the first value in range is
                  // always taken; if no neighbour is in range the method returns -1.
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          for (int i=0; i<9; i++){
              if ((Z>=0) && (Z<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[Z].length)){
                  int v0 = (int)m_Data[Z][voffs[t][i]];
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          int zof2 = Z+1;
          for (int i=0; i<9; i++){
              if ((zof2>=0) && (zof2<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof2].length)){
                  int v0 = (int)m_Data[zof2][voffs[t][i]];
                  if ((v<0) || (v0>v)) v=v0;
              }
        
          }
          return v;
    }
    
    /**
     * sorter for the multithread - 3x3x3
     * MIN, reuses the offsets last stored in voffs[t]
     */
    private int sorter2(int Z, int t){
      // Unlike sorter, this method does not rebuild voffs[t]; sorter must already have run for the
      // same t and the same X/Y, or the minimum is taken over stale offsets.
      int 
          v=-1;
          int zof1 = Z-1;
          for (int i=0; i<9; i++){
              if ((zof1>=0) && (zof1<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof1].length)){
                  int v0 = (int)(m_Data[zof1][voffs[t][i]]);
                  // The same -1 sentinel as in sorter is used, but the comparison keeps the
                  // smallest value in range.
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          for (int i=0; i<9; i++){
              if ((Z>=0) && (Z<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[Z].length)){
                  int v0 = (int)m_Data[Z][voffs[t][i]];
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          int zof2 = Z+1;
          for (int i=0; i<9; i++){
              if ((zof2>=0) && (zof2<m_Data.length) && (voffs[t][i]>=0) && (voffs[t][i]<m_Data[zof2].length)){
                  int v0 = (int)m_Data[zof2][voffs[t][i]];
                  if ((v<0) || (v0<v)) v=v0;
              }
        
          }
          return v;
    }
    
    /**
     * get the byte data of a data buffer
     * @param buffer
     * @return the bytes, or null if the buffer does not hold bytes
     */
    public static byte[] getArray8(DataBuffer buffer) {
    		byte[] data = null;
        // Any buffer type other than TYPE_BYTE returns null, so callers must check the result
        // before using it.
        if (buffer.getDataType() == DataBuffer.TYPE_BYTE) {
            data = ((DataBufferByte) buffer).getData();
        }
        return data;
    }

    public static byte[] getArray8(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBuffer buffer = raster.getDataBuffer();
        return getArray8(buffer);
    }
    
    
    /**
     * Setting m_MarkedThreshold to 0 before calling markThreshold clears the old marking before
     * the new value is stored. Fast rendering is switched on only while the timer exists and the
     * user is still adjusting.
     */
    public void updateThreshold(int threshold, boolean isAdjusting) {
    		// wait for the raytracer threads
        waitThreadsToFinish();
        // the previous threshold must stop marking
        if (m_MarkedThreshold > 0) {
            m_MarkedThreshold = 0;
            markThreshold();
        }
        if(m_Timer!=null)
        {
        		m_Timer.stop();
        };
        if(isAdjusting && m_Timer!=null){
            m_FastRendering = true;
        }
        m_NeedToTrace = true;
        m_Threshold = threshold;
        repaint();
        if(isAdjusting && m_Timer!=null){
            m_Timer.restart();
        }
    }
    
    public void updateThreshold2(int threshold)
    {
        // wait for the raytracer threads
        waitThreadsToFinish();
        // Unlike updateThreshold, this method needs m_Timer to be non-null.
        m_Timer.stop();
        m_FastRendering = true;
        m_NeedToTrace = true;
        m_Threshold2 = threshold;
        repaint();
        m_Timer.restart();
    }
    
     private PickRay createPickRay(Canvas3D canvas, int x, int y)
     {
         Point3d eyePos=new Point3d(); 
         Point3d mousePos=new Point3d(); 
         
         Vector3d direction=null;
         canvas.getCenterEyeInImagePlate(eyePos);
         canvas.getPixelLocationInImagePlate(x, y, mousePos);
         
         // For parallel projection, the ray starts at the cursor point on the front plane and
         // follows the view's negative z axis. For perspective projection, it runs from the eye
         // through the cursor.
         if (m_ParallelProjection)
         {
             double width=canvas.getScreen3D().getPhysicalScreenWidth();
             // The physical size of one pixel, used to turn pixel offsets from the canvas centre
             // into image-plate units.
             double pixelSize=width/canvas.getSize().getWidth();
             
             // first the transform of the view platform has to be
             // determined. This is a Transform3D determining all
             // transformations of the ViewPlatform.
             Transform3D viewTransform=new Transform3D();
               RenderInit.u.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
             
             // the pick vector can be read out directly.
             // it is the inverse Z axis of the rotation part
             Matrix4d matrix=new Matrix4d();
             viewTransform.get(matrix);    
             //we set up the pick point on the front plane
             double xpos=x-canvas.getSize().getWidth()/2.0;
             // Screen y grows downwards, so it is flipped to make up positive.
             double ypos=canvas.getSize().getHeight()/2.0-y;
             eyePos.x=xpos*pixelSize;
             eyePos.y=ypos*pixelSize;
             eyePos.z=0.0;
             
             // the view transformatioin will turn this point to its
             // correct view position
             viewTransform.transform(eyePos);
             
             // the direction vector is the negative z-axis 
             // of the viewTransform
             direction=new Vector3d(-matrix.m02,-matrix.m12,-matrix.m22);
         
         }
         // in case of persective projection, a vector from the eye
         // through the cursor position is made.
         else
         {
             // now only one matrix transformation is needed
             // to transform eye and mouse position.
             Transform3D motion=new Transform3D();
             canvas.getImagePlateToVworld(motion);
             motion.transform(eyePos);
             motion.transform(mousePos);
             direction=new Vector3d(mousePos);
             direction.sub(eyePos);
         
         }
         
         PickRay pr=new PickRay(eyePos,direction);
         return pr ;
     }

     public void setAllowControlling(boolean val)
     {
         m_AllowControlling=val;
     }
     
     public boolean getAllowControlling()
     {
         return m_AllowControlling;
     }
  
     /** returns the current rendering as a ProFaceImage, or null if there is none */
     public ProFaceImage getRenderingSnapshot(){
         
         // both buffers must exist
         if(m_BufImgLight==null || m_BufImgDbl==null){
             return null;
         }
        
         Image pretex = m_BufImgLight;

         BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
         Graphics2D g2dTex = (Graphics2D)biPreTex.getGraphics();
         // The light image is drawn at trueWidth x trueHeight into a canvas the size of
         // m_BufImgDbl; any part outside that canvas is clipped.
         g2dTex.drawImage(pretex,0,0, trueWidth,trueHeight,null);
         g2dTex.dispose();
         
         // one vertex per hit buffer pixel, null where no valid hit exists
         Point3d[] vertices = new Point3d[m_BufImgWidth*m_BufImgHeight];
         for (int i=0; i<m_BufImgHeight; i++) {
             for (int j=0; j<m_BufImgWidth; j++) {
                 int ioffset = ((i*m_BufImgWidth)+j);
                 int offset3=3*ioffset;
                 // A pixel counts as a vertex only when all three hit coordinates are numbers. The
                 // buffer stores them in the order x,y,z at offset3, but the point is built as
                 // (z,x,y).
                 if ((isNotANumber(m_HitBuffer[offset3+2]) || (isNotANumber(m_HitBuffer[offset3+0])) || (isNotANumber(m_HitBuffer[offset3+1]))))
                     vertices[i*m_BufImgWidth + j] = null;
                 else
                     vertices[i*m_BufImgWidth + j] = new Point3d(m_HitBuffer[offset3+2], m_HitBuffer[offset3+0], m_HitBuffer[offset3+1]);
             }
         }
         
         // This array is sized for two triangles per grid cell. A grid of width or height 1 gives
         // size 0, and a grid of 0 gives a positive size from the two negative factors multiplied
         // together.
         boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth-1)*(m_BufImgHeight-1)*2]; // two triangles per grid cell
         
         // disable triangles with overly long edges
         for (int i=0; i<m_BufImgHeight-1; i++) {
             for (int j=0; j<m_BufImgWidth-1; j++) {
                 // only triangles whose vertices are all valid are considered
                 if ((vertices[i*m_BufImgWidth + j]!=null) && (vertices[i*m_BufImgWidth + j+1]!=null) && (vertices[(i+1)*m_BufImgWidth + j]!=null)) {
                     // Squared distances are compared against 400.0, so an edge longer than 20
                     // units disables the triangle. Each cell (i,j) holds two triangles at indices
                     // 2k and 2k+1, where k = i*(m_BufImgWidth-1)+j.
                     if ((vertices[i*m_BufImgWidth + j].distanceSquared(vertices[i*m_BufImgWidth + j+1])>400.0) || // edge longer than 20
                         (vertices[i*m_BufImgWidth + j].distanceSquared(vertices[(i+1)*m_BufImgWidth + j])>400.0)) {
                         disabledTriangleArray[2*(i*(m_BufImgWidth-1) + j)] = true;
                     }
                 }
                 if ((vertices[(i+1)*m_BufImgWidth + j+1]!=null) && (vertices[i*m_BufImgWidth + j+1]!=null) && (vertices[(i+1)*m_BufImgWidth + j]!=null)) {
                     if ((vertices[(i+1)*m_BufImgWidth + j+1].distanceSquared(vertices[i*m_BufImgWidth + j+1])>400.0) || // edge longer than 20
                         (vertices[(i+1)*m_BufImgWidth + j+1].distanceSquared(vertices[(i+1)*m_BufImgWidth + j])>400.0)) {
                         disabledTriangleArray[2*(i*(m_BufImgWidth-1) + j) + 1] = true;
                     }
                 }
             }
         }
         
         // identity offset
         Matrix4d offset = new Matrix4d();
         offset.setIdentity();
         
         // calculate bounding box of the hits in the image
         int minX=m_BufImgWidth-1, maxX=0, minY=m_BufImgHeight-1, maxY=0;
         for (int i=0; i<m_BufImgHeight; i++) {	// y coordinate (comes first)
             for (int j=0; j<m_BufImgWidth; j++) {	// x coordinate
                 int ioffset = ((i*m_BufImgWidth)+j);
                 int offset3=3*ioffset;
                 // The pixel with offset3 == 0 is always skipped, so the top-left pixel never
                 // widens the box. Only the z component is checked here, while the vertex loop
                 // checks all three.
                 if ((offset3!=0) && (!isNotANumber(m_HitBuffer[offset3+2]))) { // Z coordinate is a number
                     if (j<minX)
                         minX=j;
                     if (i<minY)
                         minY=i;
                     if (j>maxX)
                         maxX=j;
                     if (i>maxY)
                         maxY=i;
                 }
             }
         }
         int xl=maxX-minX, yl=maxY-minY;
         int side=Math.max(xl,yl);
         // The square side gets 10% padding on each side. For example, with xl=200 and yl=100,
         // side=200, padding=20, side becomes 240 and scale=1.25.
         int padding=(int)(0.10*side);
         side=side+(2*padding);
         // the thumb image is 300x300
         double scale = 300.0/side;
         BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
         
         // if the texture size differs from the hit buffer grid, the texture is rescaled to match it
         BufferedImage biTexture = biPreTex;
         if ((biPreTex.getWidth()!=m_BufImgWidth) || (biPreTex.getHeight()!=m_BufImgHeight)) {
             biTexture = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
             Graphics2D g2d = (Graphics2D)biTexture.getGraphics();
             g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
             // The destination and source corners are both given inclusively as size-1, so the
             // last row and column are mapped exactly onto each other.
             g2d.drawImage(biPreTex,0,0,biTexture.getWidth()-1,biTexture.getHeight()-1,0,0,biPreTex.getWidth()-1,biPreTex.getHeight()-1,null);
             g2d.dispose();
         }
         
         Graphics2D g2d = (Graphics2D)biThumb.getGraphics();
         g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         // The shorter axis is centred by shifting it by half the difference. In the example
         // above, y starts at scale*(20+50)=87.5, which rounds to 87.
         if (xl>yl) {
             g2d.drawImage(biTexture, (int)(0.5+(scale*padding)),(int)(0.5+scale*(padding+((xl-yl)/2))),(int)(0.5+scale*(padding+xl)),(int)(0.5+scale*(padding+((xl-yl)/2)+yl)),minX,minY,maxX,maxY,null);
         }
         else {
             g2d.drawImage(biTexture, (int)(0.5+(scale*(padding+((yl-xl)/2)))),(int)(0.5+scale*padding),(int)(0.5+scale*(padding+((yl-xl)/2)+xl)),(int)(0.5+scale*(padding+yl)),minX,minY,maxX,maxY,null);
         }
         g2d.dispose();

         
         // The offset matrix is always the identity, and the thumbnail is always 300x300.
         ProFaceImage pfi = new ProFaceImage(3, 
                                             RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), 
                                             "ROMEXIS", m_BufImgWidth, m_BufImgHeight, vertices, null, null, disabledTriangleArray, biTexture, biThumb, offset, false);
    	 
    	 return pfi;
     }

}
