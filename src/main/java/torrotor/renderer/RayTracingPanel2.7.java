package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import sellemex.tools.ImageTools;
import sellemex.typesg.Overlay;

public class RayTracingPanel2 extends JPanel {
    // Set from outside:
    public static int m_RendQual = 1;
    public static int m_Divisor = 2;
    
    // Input data
    protected short[][] m_Data;
    
    int[] m_SSmallData;
  
    // Eye location
    private Vector4d m_EYEinit;
    private Vector4d m_EYE = null;
    private Vector4d m_COI;
    
    // Other parameters
    protected int m_Threshold2 = 600;
    
    // Rendering state
    public boolean m_NeedToDrawSurface = true;
    public boolean m_NeedToTrace = true;
    boolean m_NeedToUpdateGeometry = true;
    boolean m_NeedToUpdateJava3D = true;

    int m_LightMode = 0;
    Vector3f m_Light = new Vector3f(-1,0,0);

    private double m_RealSizeX;
        
    // Buffers
    protected BufferedImage m_BufSTL;
    
    protected BufferedImage m_BufImg;
    protected BufferedImage m_BufImg2;
    protected BufferedImage m_BufImgLight;
    
    protected BufferedImage m_BufImgDbl;
    
    protected BufferedImage m_LastBufImg;
    protected BufferedImage m_LastBufImg2;
    protected BufferedImage m_LastBufImgLight;
    
    protected boolean[] m_AlphaImg;
    protected boolean[] m_CutImg;

    protected boolean[] m_LastAlphaImg;
    protected boolean[] m_LastCutImg;
    
   
    private int m_BufImgWidth;
    private int m_BufImgHeight;
    
    public int[] image;
    public int[] image2;
    public int[] imageLight;

    protected volatile double[] m_HitBuffer;
    protected volatile double[] m_HitBuffer2;
    protected volatile double[] m_DepthBuffer;
    protected volatile double[] m_DepthBuffer2;
    
    protected volatile double[] m_LastHitBuffer;
    protected volatile double[] m_LastHitBuffer2;
    protected volatile double[] m_LastDepthBuffer;
    protected volatile double[] m_LastDepthBuffer2;
    
    public volatile short[] m_GrayBuffer;
    public volatile short[] m_GrayBuffer2;
    private volatile short[] m_LastGrayBuffer;
    private volatile short[] m_LastGrayBuffer2;
    private volatile double m_Tilt = 0;
    private volatile double m_Pan=-Math.PI/2;
    private double m_CurPan;
    private double m_CurTilt;
    
    private double m_LightPan;
    private double m_LightTilt;
    private double m_CurLightPan;
    private double m_CurLightTilt;
    
    private double  m_XLimit;
    private double  m_YLimit;
    private double  m_ZLimit;
    
    public boolean m_FastRendering=false;
    
    // Worker threads
    private int m_CPUcount = 1;
    
    private int            trueWidth; 
    private int            trueHeight;

    private static long startTime = 0;
    
    // Java3D related
    private J3DPanelRT m_J3DPanel;
    private double m_FOV;
    private Vector3d m_Up=new Vector3d(0,1,0);
    private boolean m_NeedToUpdateVOIShape=true;
    
    private Point3d m_J3D_COI = new Point3d();
    private Point3d m_J3D_EYE = new Point3d();
    private Vector3d  m_J3D_UP = new Vector3d();
    
    private CubeRenderer m_CubeRenderer;
    public boolean m_UseJ3DRendering = true;
    // Java3D rendering of OpenGL 
    private boolean         m_OpenGLRendering = true;
    private boolean         m_InitDone        = false;
    private double          m_PixelSize       = 1.0;
    private double          m_MinCut;
    private double          m_MaxCut;
    private boolean         m_Quickshot = false;
    Vector3d [] m_NormalBuf;
    Vector3d [] m_NormalBuf2;
    public Thread [] workerThreads;
    public Worker [] workers;
    
    Thread[] workerThreads2;
    Worker[] workers2;
    
    public int m_ForcedWidth;
    public int m_ForcedHeight;
    
    double[] execTimes = new double[100];
    int execTimesCount = 0;
    
    volatile boolean m_MarkingThreshold = false;
      
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        
        if (!m_InitDone) {
            return;
        }
        
        /*
         * If no real lighting is needed we dont need to always redraw
         */
        if (m_NeedToTrace) {
            m_NeedToDrawSurface = true;
        }
        if (m_NeedToDrawSurface) {
            m_NeedToUpdateJava3D = true;
        }
      

        if (m_BufImgDbl!=null) {
        // If surface vis Java3D and we dont have VOI and or implant or measurements and where done painting
        // then no need to check Java3d
        if (m_NeedToUpdateJava3D && m_CubeRenderer!=null) {
            boolean nochildren = true;
            // The labeled block lets the nested loops below stop checking at the first visible
            // item. Reaching the end with nochildren still true means the scene has nothing extra
            // to draw.
            checkChildren: {
                if (m_CubeRenderer.voiBoxSwitch.getWhichChild() != -1) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_ExplorerPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_PanoramicPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else if (!m_CubeRenderer.m_TMJPlaneSwitch.getChildMask().isEmpty()) {
                    nochildren = false;
                } else {
                
                    if (m_CubeRenderer.m_MeasurementSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_MeasurementSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_MeasurementSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.m_NerveSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_NerveSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_NerveSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.m_ImplantSwitch.numChildren() > 0) {
                        int cc = m_CubeRenderer.m_ImplantSwitch.numChildren();
                        for (int j = 0; j < cc; j++) {
                            Node n = m_CubeRenderer.m_ImplantSwitch.getChild(j);
                            if (n instanceof BranchGroup) {
                                BranchGroup bg = (BranchGroup) n;
                                if (bg.numChildren() > 0) {
                                    nochildren = false;
                                    break checkChildren;
                                }
                            }
                        }
                    }
                    if (m_CubeRenderer.showOverlaysAttr.getValue()) {
                        nochildren = false;
                    }
                }
            }
                
            // With no VOI box, plane, measurement, nerve, implant or overlay showing, the Java3D
            // pass adds nothing, so it is skipped for this paint.
            if (nochildren) {
                m_NeedToUpdateJava3D = false;
            }
        }
        if (!m_OpenGLRendering) {
            m_NeedToUpdateGeometry = false;
        }
        // When nothing is dirty, the composite from the last paint is shown again as is. It is
        // inverted in quickshot mode so both paths look the same.
        if (!m_NeedToTrace && !m_NeedToUpdateVOIShape && !m_NeedToUpdateGeometry && !m_NeedToUpdateJava3D &&
                !m_NeedToDrawSurface) {
            g.drawImage(m_Quickshot?ImageTools.invertImage(m_BufImgDbl):m_BufImgDbl, 0, 0, null);
            return;
        }
        }
        // A forced size is used only when both sides exceed 10 pixels. Otherwise the panel size
        // plus 2 on each side is used.
        if (m_ForcedWidth>10 && m_ForcedHeight>10) {
            trueWidth = m_ForcedWidth;
            trueHeight = m_ForcedHeight;
          
        } else {
            trueWidth = getWidth() + 2;
            trueHeight = getHeight() + 2;
        }
        // Until volume data and an eye position exist, the panel is only filled black.
        if (m_Data == null || m_SSmallData == null || m_EYE == null) {
            g.setColor(Color.BLACK);
            g.fillRect(-1, -1, trueWidth, trueHeight);
            return;
        }
        if (m_MarkingThreshold) {
            return;
        }
                
        // Quality picks the longest allowed side of the trace buffer: 0 gives 256, 1 gives 512, 2
        // gives 1024, 3 gives 9999, which in practice means no limit.
        int maxd = 256;
        if (m_RendQual==1) maxd = 512;
        if (m_RendQual==2) maxd = 1024;
        if (m_RendQual==3) maxd = 9999;
       
        
        m_BufImgWidth = trueWidth;
        m_BufImgHeight = trueHeight;
       
        // The width is clamped first, then the height, keeping the aspect ratio. With maxd 512 and
        // a 1202x802 target, scale = 512/1202 ≈ 0.426, so the buffer becomes 512x341. A tall
        // target is clamped by the second test instead.
        if (m_BufImgWidth > maxd) {
            double scale = (double) maxd / (double) trueWidth;
            m_BufImgWidth = maxd;
            m_BufImgHeight = (int) (scale * trueHeight);
        }
        if (m_BufImgHeight > maxd) {
            double scale = (double) maxd / (double) trueHeight;
            m_BufImgHeight = maxd;
            m_BufImgWidth = (int) (scale * trueWidth);
        }
        
        // Fast rendering stays on only while the divisor is above 1.
        if (!m_FastRendering || m_Divisor<=1) {
            m_FastRendering = false;
        }
        
        boolean uselast=false;
        
        // If we need to allocate buffers for rendering
        if (m_BufImg == null || (m_BufImg.getWidth() != m_BufImgWidth || m_BufImg.getHeight() != m_BufImgHeight)) {
            if (m_LastBufImg!=null && m_LastBufImg.getWidth() == m_BufImgWidth &&
                    m_LastBufImg.getHeight() == m_BufImgHeight){
                BufferedImage t = m_BufImg;
                m_BufImg = m_LastBufImg;
                m_LastBufImg = t;
                 
                t = m_BufImg2;
                m_BufImg2 = m_LastBufImg2;
                m_LastBufImg2 = t;
                
                t = m_BufImgLight;
                m_BufImgLight = m_LastBufImgLight;
                m_LastBufImgLight = t;
                
                
                boolean [] tb = m_CutImg;
                m_CutImg = m_LastCutImg;
                m_LastCutImg = tb;
                
                tb = m_AlphaImg;
                m_AlphaImg = m_LastAlphaImg;
                m_LastAlphaImg = tb;
         
                
                double [] td =  m_HitBuffer;
                m_HitBuffer = m_LastHitBuffer;
                m_LastHitBuffer = td;
                
                td =  m_DepthBuffer;
                m_DepthBuffer = m_LastDepthBuffer;
                m_LastDepthBuffer = td;
                
                short[] ts =  m_GrayBuffer;
                m_GrayBuffer = m_LastGrayBuffer;
                m_LastGrayBuffer = ts;
                
                ts =  m_GrayBuffer2;
                m_GrayBuffer2 = m_LastGrayBuffer2;
                m_LastGrayBuffer2 = ts;
            
                if (m_Threshold2 > 0) {
                    // The second hit buffer holds three entries per pixel. It is swapped only when
                    // it is present and large enough; otherwise it is allocated fresh and the
                    // threshold is marked again.
                    if (m_HitBuffer2!=null && m_DepthBuffer2!=null &&  m_HitBuffer2.length >= m_BufImgWidth * m_BufImgHeight *3) {
                    td =  m_HitBuffer2;
                    m_HitBuffer2 = m_LastHitBuffer2;
                    m_LastHitBuffer2 = td;
                    
                    td =  m_DepthBuffer2;
                    m_DepthBuffer2 = m_LastDepthBuffer2;
                    m_LastDepthBuffer2 = td;
                       
                    } else {
                        System.out.println("RayTracingPanel:allocating m_HitBuffer2");
                        m_HitBuffer2 = new double[m_BufImgWidth * m_BufImgHeight * 3];
                        m_DepthBuffer2 = new double[m_BufImgWidth * m_BufImgHeight];
                        markThreshold();
                        
                    }
                }
                
                // The swapped set is used only if the second-threshold buffers exist whenever a
                // second threshold is active.
                if (m_Threshold2 > 0 && m_HitBuffer2 == null) {
                    uselast = false;
                } else {
                    uselast = true;
                
                }
            }
            
            if (!uselast) {
                // The current set is kept as the "last" set before new buffers replace it, so a
                // later resize back to this size can swap it in.
                if (m_BufImg!=null) {
                    m_LastBufImg =  m_BufImg;
                    m_LastBufImg2 =  m_BufImg2;
                    m_LastBufImgLight = m_BufImgLight;
                    
                
                    m_LastCutImg  = m_CutImg;
                    m_LastAlphaImg = m_AlphaImg;
                
                    m_LastHitBuffer = m_HitBuffer;
                    m_LastHitBuffer2 = m_HitBuffer2;
                
                    m_LastDepthBuffer = m_DepthBuffer;
                    m_LastDepthBuffer2 = m_DepthBuffer2;
                
                    m_LastGrayBuffer = m_GrayBuffer;
                    m_LastGrayBuffer2 = m_GrayBuffer2;
                }
            
                m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
                m_BufImg2 = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
                m_BufImgLight = new BufferedImage(m_BufImgWidth, m_BufImgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
            
                m_CutImg = new boolean[m_BufImgWidth * m_BufImgHeight];
                m_AlphaImg = new boolean[m_BufImgWidth * m_BufImgHeight];
            
                // Three entries per pixel in the hit buffer, one per pixel in the depth buffer.
                // The same layout is used for the second threshold.
                m_HitBuffer = new double[m_BufImgWidth * m_BufImgHeight*3];
                m_DepthBuffer = new double[m_BufImgWidth * m_BufImgHeight];
            
                // A threshold of zero or less disables the second surface. Its buffers and saved
                // copies are dropped, and the null second hit buffer signals that to the code
                // below.
                if (m_Threshold2 > 0) {
                    System.out.println("RayTracingPanel:allocating m_HitBuffer2");
                    m_HitBuffer2 = new double[m_BufImgWidth * m_BufImgHeight*3];
                    m_DepthBuffer2 = new double[m_BufImgWidth * m_BufImgHeight];
                    markThreshold();
                } else {
                    m_HitBuffer2 = null;
                    m_DepthBuffer2 = null;
                    m_LastHitBuffer2 = null;
                    m_LastDepthBuffer2 = null;
                }
                m_GrayBuffer = new short[m_BufImgWidth * m_BufImgHeight];
                m_GrayBuffer2 = new short[m_BufImgWidth * m_BufImgHeight];
            }

            
            // The pixel arrays are refetched after every reallocation or swap, because the traced
            // output is written through them. A resize always forces a new trace.
            image = ImageTools.getArray24(m_BufImg);
            image2 = ImageTools.getArray24(m_BufImg2);
            imageLight = ImageTools.getArray24(m_BufImgLight);
            if (m_UseJ3DRendering) {
            	refreshJava3DBuffers();
            }
            m_NeedToTrace = true;
        }
        /*
         * User may resize panel and then we simply scale with AWT.
         */
        if (m_BufImgDbl == null || m_BufImgDbl.getWidth() != trueWidth||
        m_BufImgDbl.getHeight() != trueHeight) {
            m_BufImgDbl = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_ARGB);
            if (m_OpenGLRendering) {
                m_BufSTL = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_ARGB);
            } else {
                m_BufSTL = new BufferedImage(trueWidth, trueHeight, BufferedImage.TYPE_INT_RGB);
            }
        }
        if (m_NeedToUpdateVOIShape) {
            if (m_J3DPanel!=null) {
                Shape3D shape = m_J3DPanel.getVOIShape();
                shape.removeAllGeometries();
                shape.addGeometry(getVOIShapeGeometry());
            }
            m_NeedToUpdateVOIShape = false;
        }
        // Before a new trace, every hit entry is reset to NaN so that no values from the previous
        // trace remain. Both buffers are reset when the second one exists.
        if (m_NeedToTrace) {
            if (m_HitBuffer2!=null) {
                for (int i=0;i<m_HitBuffer.length;i++) {
                m_HitBuffer[i]=Double.NaN;
                }
                for (int i=0;i<m_HitBuffer2.length;i++) {
                m_HitBuffer2[i]=Double.NaN;
                }
            } else {
                for (int i=0;i<m_HitBuffer.length;i++) {
                    m_HitBuffer[i]=Double.NaN;
                }
            }
        }
        
        if (m_NeedToDrawSurface) {
             int fnbl = m_BufImgHeight * m_BufImgWidth;
            // Normal vectors are preallocated once per pixel and reused while the buffer is large
            // enough. The second array is created only when a second depth buffer exists.
            if (m_NormalBuf == null || m_NormalBuf.length < fnbl || 
                    (m_DepthBuffer2!=null && m_NormalBuf2==null)) {
            
                System.out.println("RayTracingPanel:drawSurface:allocating normal bufs:" + (m_BufImgHeight * m_BufImgWidth));
                m_NormalBuf= new Vector3d[fnbl];
                if (m_DepthBuffer2!=null) {
                    m_NormalBuf2= new Vector3d[fnbl];
                }
                for (int i=0;i<fnbl;i++){
                    m_NormalBuf[i] = new Vector3d();
                    if (m_DepthBuffer2!=null) {
                        m_NormalBuf2[i] = new Vector3d();
                    }
                }
            }
        }
        Matrix4d rotK = new Matrix4d();
        rotK.setIdentity();
        Matrix4d rotZ = new Matrix4d();
        rotZ.setIdentity();
      
        // The eye is rebuilt from m_EYEinit on every paint, so rotations never accumulate. Adding
        // and then subtracting the COI leaves m_EYEinit as the offset. It is tilted about Y, then
        // panned about Z, and moved back around the COI.
        m_EYE.x = m_EYEinit.x + m_COI.x;
        m_EYE.y = m_EYEinit.y + m_COI.y;
        m_EYE.z = m_EYEinit.z + m_COI.z;
        m_EYE.x -= m_COI.x;
        m_EYE.y -= m_COI.y;
        m_EYE.z -= m_COI.z;
        MatrixOp.rotateY(m_Tilt, rotK, m_EYE);
        MatrixOp.rotateZ(m_Pan, rotZ, m_EYE);
        m_EYE.x += m_COI.x;
        m_EYE.y += m_COI.y;
        m_EYE.z += m_COI.z;
        startTime = System.nanoTime();
        // Two worker pools are created once, one thread per CPU. The first runs traceLines and the
        // second runs drawSurface, each with its worker index. If the method lookup fails, the
        // worker gets a null method.
        if (workers == null) {
            workers = new Worker[m_CPUcount];
            workerThreads = new Thread[m_CPUcount];
            
            workers2 = new Worker[m_CPUcount];
            workerThreads2 = new Thread[m_CPUcount];

            for (int i = 0; i < workers.length; i++) {
            	Method work = null;
            	try {
					work = this.getClass().getMethod("traceLines", int.class);
				} catch (SecurityException ex1) {
				} catch (NoSuchMethodException ex1) {
				}
                Worker worker = new Worker(i, work);
                Thread thread = new Thread(worker);
                thread.start();
                workers[i] = worker;
                workerThreads[i] = thread;
                
                work = null;
            	try {
					work = this.getClass().getMethod("drawSurface", int.class);
				} catch (SecurityException ex1) {
				} catch (NoSuchMethodException ex1) {
				}
            	
				worker = new Worker(i, work);
				 thread = new Thread(worker);
                thread.start();
                workers2[i] = worker;
                workerThreads2[i] = thread;
            }
        }              
        // The first pool must finish completely before the second starts. An interrupted wait ends
        // the paint without drawing.
        if (m_NeedToDrawSurface) {
        	long startt = System.nanoTime();
            for (int i = 0; i < workers.length; i++) {
                Worker worker = workers[i];
                worker.startWork();
            }
            for (int i = 0; i < workers.length; i++) {
                Worker worker = workers[i];
                try {
                    worker.waitUntilFinished();
                } catch (Throwable ex) {
                    System.out.println("ret");
                    return;
                }
            }
        }
       
        // This records the angles the current image was made with.
        m_CurPan = m_Pan;
        m_CurTilt = m_Tilt;
        
        m_CurLightPan = m_LightPan;
        m_CurLightTilt = m_LightTilt;
        
        // Once the surface pass succeeds, the surface is clean. Outside light mode 2 the trace is
        // also marked done and the OpenGL geometry marked for an update; in mode 2 the trace stays
        // pending.
        if (m_NeedToDrawSurface) {
        	long startt = System.nanoTime();
            try {
                for (int i = 0; i < workers.length; i++) {
                	Worker worker = workers2[i];
                	worker.startWork();
              }
              for (int i = 0; i < workers.length; i++) {
                  Worker worker = workers2[i];
                  try {
                      worker.waitUntilFinished();
                  } catch (Throwable ex) {
                        System.out.println("ret");
                        return;
                   }
              }
         	             
                m_NeedToDrawSurface=false;
                if (m_LightMode!=2) {
                    // Continue from Trace
                    m_NeedToTrace = false;
                     m_NeedToUpdateGeometry = true;
                } else {
                    m_NeedToUpdateGeometry = false;
                }
               } catch (Exception e) {
            	    e.printStackTrace(System.out);
               }
        }
       
        if (m_BufImgDbl==null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) m_BufImgDbl.getGraphics();
        
         // Bilinear filtering is used only when the trace buffer was scaled down from the panel
         // size.
         if (trueWidth != m_BufImgWidth || trueHeight != m_BufImgHeight) {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (!m_FastRendering) {
            // Flipping Y and drawing at -trueHeight paints the light image upside down, so buffer
            // row 0 ends up at the bottom of the panel.
            g2d.scale(1, -1);
            g2d.drawImage(m_BufImgLight, 0, -trueHeight, trueWidth, trueHeight, null);
            g2d.scale(1, -1);
        } else {
           g2d.scale(1, -1);
            g2d.drawImage(m_BufImgLight, 0, -trueHeight, trueWidth, trueHeight, null);
            g2d.scale(1, -1);
           
        }
       
       
        if (m_NeedToUpdateJava3D && m_UseJ3DRendering && m_J3DPanel!=null) {
            m_NeedToUpdateJava3D=false;
            // The Java3D view is refreshed only when measurements, nerves or implants are enabled.
            if (m_CubeRenderer.measurementAttr.getValue() ||
                    m_CubeRenderer.nerveAttr.getValue() ||
                    m_CubeRenderer.implantAttr.getValue()) {
                if (m_LightMode!=2) {
                    m_J3D_UP.set(m_Up);
                    // Volume axes map to Java3D axes as x<-y, y<-z, z<-x, each shifted by its
                    // limit. The light direction below is remapped the same way.
                    m_J3D_EYE.set(m_EYE.y + m_YLimit, m_EYE.z +m_ZLimit, m_EYE.x + m_XLimit);
                    m_J3D_COI.set(m_COI.y + m_YLimit, m_COI.z + m_ZLimit, m_COI.x + m_XLimit);

                    m_J3DPanel.setEye(m_J3D_EYE);
                    m_J3DPanel.setCOI(m_J3D_COI);
                    m_J3DPanel.setUp(m_J3D_UP);
                    m_J3DPanel.setFOV(m_FOV);

                    m_J3DPanel.setLightDirection(m_Light.y, m_Light.z, m_Light.x);
                } else {
                    // In light mode 2 only the light is updated, with its direction reversed. The
                    // camera is left as it was.
                    m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
                }
                m_J3DPanel.updateView();
                
            

                refreshControlledShapes();

                BitSet coordState = null;

                BitSet explorerStateBS = null;
                BitSet panoramicStateBS = null;
                BitSet overlayStateBS = null;

                int explorerStateN = 0;
                int panoramicStateN = 0;
                int overlayStateN = 0;

                boolean showVoiBox = false;
                // If Surface is rendered with OpenGL
                if (m_OpenGLRendering) {
                    if (m_NeedToUpdateGeometry) {
                        updateGeometry();
                    }

                    // The switch states are saved here and hidden for a first render at 0.35
                    // opacity, which gives a faint see-through copy. They are then restored,
                    // except the overlay, for a second full-opacity render with the mask on.
                    coordState = m_CubeRenderer.getCoordSwitch().getChildMask();
                    m_CubeRenderer.getCoordSwitch().setWhichChild(Switch.CHILD_NONE);
                    showVoiBox = m_J3DPanel.getShowVBox();
                    m_J3DPanel.setShowVBox(false);

                    explorerStateN = m_CubeRenderer.getExplorerSwitch().getWhichChild();
                    explorerStateBS = m_CubeRenderer.getExplorerSwitch().getChildMask();

                    // A switch in mask mode is hidden with an empty mask so its mask can be
                    // restored. Otherwise its selected child index is saved and restored.
                    if (explorerStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getExplorerSwitch().setChildMask(new BitSet());
                    } else {
                        m_CubeRenderer.getExplorerSwitch().setWhichChild(Switch.CHILD_NONE);
                    }

                    panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
                    panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();

                    if (panoramicStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
                    } else {
                        m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);
                    }

                    if (m_CubeRenderer.getOverlaySwitch() != null) {
                        overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
                        overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();
                        if (overlayStateN == Switch.CHILD_MASK) {
                            m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
                        } else {
                            m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
                        }
                    }

                    m_J3DPanel.setDrawMask(false);
                    long startt = System.nanoTime();
                    BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                    startt = System.nanoTime();
                    Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.35f);
                    g2d.setComposite(c);
                    setTransparency(stlBuf);
                    g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);
                    m_CubeRenderer.getCoordSwitch().setChildMask(coordState);

                    if (explorerStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getExplorerSwitch().setChildMask(explorerStateBS);
                    } else {
                        m_CubeRenderer.getExplorerSwitch().setWhichChild(explorerStateN);
                    }

                    if (panoramicStateN == Switch.CHILD_MASK) {
                        m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
                    } else {
                        m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);
                    }

                    
                    m_J3DPanel.setShowVBox(showVoiBox);
                    m_J3DPanel.setDrawMask(true);
                      startt = System.nanoTime();
                    stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                    c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (float)(1.0));
                    g2d.setComposite(c);
                    startt = System.nanoTime();
                    setTransparency(stlBuf);
                    g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

                    // The overlay switch is restored only after the second render, so the overlay
                    // appears only in the optional third pass.
                    if (m_CubeRenderer.getOverlaySwitch() != null) {
                        if (overlayStateN == Switch.CHILD_MASK) {
                            m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
                        } else {
                            m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);
                        }
                    }
                    
                        Overlay overlay = 
                            m_CubeRenderer.getSurfaceScanOverlay();
                        // diac is half the space diagonal of a cube with side m_RealSizeX, √3·s/2;
                        // a side of 100 gives about 86.6. An enabled surface-scan overlay replaces
                        // it with 175.
                        double diac = Math.sqrt(3*m_RealSizeX*m_RealSizeX)/2;
                        if (overlay != null && overlay.getEnabled() > 0) {
                        
                            diac = 175;
                            stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                            // The overlay pass opacity is 1 minus the overlay transparency.
                            c = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f - (float) overlay.getTransparency());
                            g2d.setComposite(c);
                            setTransparency(stlBuf);
                            g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);
                        }
                        m_MinCut = diac -600;
                        m_MaxCut = -diac -600;
                  
                } // End Surface render with OPenGL
                else {
                        // Without OpenGL surface rendering, the Java3D image is blended onto the
                        // composite in one pass.
                        m_NeedToUpdateGeometry = false;
                        // Just render J3D to memory
                        BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);
                        paintTransparency(stlBuf, m_BufImgDbl);
                }
            }
        }  
        g.drawImage(m_Quickshot ? ImageTools.invertImage(m_BufImgDbl) : m_BufImgDbl, 0, 0, null);
        double execTime =((System.nanoTime() - startTime) / 1000000.0); 
        double ave =0;
        double avec = 0;
        if (m_FastRendering){
            // Timings are kept only in fast mode, in a 100-entry ring. The average below counts
            // only the positive slots.
            execTimes[execTimesCount++] = execTime;
            if (execTimesCount>=execTimes.length) {
                execTimesCount=0;
            }
        }
        for (int i = 0;i<execTimes.length;i++) {
            if (execTimes[i]>0) {
                ave += execTimes[i];
                avec ++;
            }
        }
        
          Color oldColor = g.getColor();
          g.setColor(Color.WHITE);
          String execTimeStr = String.valueOf(execTime);
          // Both timing labels are cut to 5 characters.
          if (execTimeStr.length() > 5) {
              execTimeStr = execTimeStr.substring(0,5);
          }
          g.drawString(execTimeStr + " us", 5, trueHeight - 7);
          String execTimeStr2 = String.valueOf(ave/avec);
          if (execTimeStr2.length() > 5) {
              execTimeStr2 = execTimeStr2.substring(0,5);
          }
          g.drawString(execTimeStr + " us " + execTimeStr2 , 5, trueHeight - 7);
          g.setColor(oldColor); 
    }
}
