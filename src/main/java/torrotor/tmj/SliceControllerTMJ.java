/*
 * Keeps, for a right and a left side, two sets of slicing planes built from one line drawn in the
 * axial view, and serves them to the rest of the module by the keys PAR, PAL, CR and CL. The PA
 * set holds parallel slices stepped across the drawn line, and the crossing set holds sections
 * stepped along it. createNewPA builds a side's unrotated point lists and frame, then turns them
 * with rotateRight or rotateLeft, which store the rotated copies that most getters return. The
 * width setters grow or trim both ends of a list together and shift the current index so it stays
 * on the same slice, and lock mode copies one side's widths, distances, thicknesses and panel
 * grids to the other. rotateRight, translateRight and their left forms use the matrix and axes
 * that createNewPA creates, so each needs a prior createNewPA for its side, and nearly every
 * change ends in a fireSliceChangeEvent call on the inherited SliceController.
 */
package torrotor.tmj;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * Extends SliceController with per-side PA and crossing-section lists; pixel size, volume sizes,
 * crop box, grids and events come from the superclass.
 */
public class SliceControllerTMJ extends SliceController{

    private VoxelCube m_VoxelCube;
    
    /**
     * Module keys for the four sets; getEndPoints tells the sides apart only by the last letter,
     * so both right keys end in R and neither left key does.
     */
    public static String RIGHTPA="PAR";
    public static String LEFTPA="PAL";
    public static String RIGHTSEC="CR";
    public static String LEFTSEC="CL";    
    
    /**
     * Axial range and current axial slice as z indices; resetData and setDataRange keep
     * m_CurrentAxial inside the range when they set it.
     */
    protected int m_DataRangeMin=0;
    protected int m_DataRangeMax=0;
    protected int m_CurrentAxial=0;
    
    /**
     * Current index into each list; the PA index moves when the crossing width changes and the
     * crossing index moves when the PA width changes, because each of those widths sets how many
     * entries the other list holds.
     */
    private int m_CurrentRightPASection;
    private int m_CurrentLeftPASection;
    private int m_CurrentRightSection;
    private int m_CurrentLeftSection;
    /**
     * Spacing values stored and returned per key; only adjustSectionDistance and syncronize change
     * them.
     */
    private double m_PALSecDistance=1.5;
    private double m_PARSecDistance=1.5;
    private double m_RightSecDistance=1.5;
    private double m_LeftSecDistance=1.5;
    /**
     * PA widths are kept twice: the exact drawn length and that length rounded to a whole multiple
     * of 1/m_PixelSize, which sets how many crossing sections are built.
     */
    private double m_PALSectionWidth=0.0;
    private double m_PARSectionWidth=0.0;
    private double m_PALSectionWidthExact=0.0;
    private double m_PARSectionWidthExact=0.0;
    /**
     * Crossing widths, never rounded; half of each, rounded, is the number of PA slices on each
     * side of the middle one.
     */
    private double m_LeftSectionWidth=0.0;
    private double m_RightSectionWidth=0.0;
    private double m_PALSecThickness=1.0;
    private double m_PARSecThickness=1.0;
    private double m_LeftSecThickness=1.0;
    private double m_RightSecThickness=1.0;
    
    
    protected double m_DefaultPanThickness=6.4;
    protected double m_DefaultSecDistance=2.0;

    /**
     * Set by resetData to the diagonal of an xSize square.
     */
    protected double m_MaximumWidthVoxels;
    
    /**
     * Three unit axes followed by the volume centre, as resetData builds them.
     */
    private Vec3 m_AxialSlice[];
    
    /**
     * Unrotated lists in the drawing plane; each entry is {start point, start plus one unit step
     * along the slice, start lifted to z 1}, and the middle entry sits at index half with half
     * entries on each side.
     */
    private ArrayList<Vec3[]> m_RightSections=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftSections=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_RightPAs=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftPAs=new ArrayList<Vec3[]>();
    
    /**
     * Copies of the lists above after the side's RotationMatrix, reassigned after every rebuild,
     * rotation or translation; the getters return these.
     */
    private ArrayList<Vec3[]> m_RightSectionsRot=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftSectionsRot=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_RightPAsRot=new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftPAsRot=new ArrayList<Vec3[]>();
    
    /**
     * Middle entries of each list, kept so the width updates can recover the corner and both unit
     * directions; null until createNewPA runs for that side and again after setDefaultState.
     */
    private Vec3[] m_MiddleRightPA=null;
    private Vec3[] m_MiddleLeftPA=null;
    private Vec3[] m_MiddleRightSec=null;
    private Vec3[] m_MiddleLeftSec=null;
    
    /**
     * Per-side frame: X along the PA line, Y along the crossing direction, Z straight up, centre
     * at the drawn line's midpoint; rotateRight/rotateLeft turn the axes and pass them to the
     * matrix.
     */
    private  Vec3 m_RightX;
    private  Vec3 m_RightY;
    private  Vec3 m_RightZ;
    private  Vec3 m_RightCenter;    
    private  Vec3 m_LeftX;
    private  Vec3 m_LeftY;
    private  Vec3 m_LeftZ;
    private  Vec3 m_LeftCenter;
    private RotationMatrix m_RightMatrix;
    private RotationMatrix m_LeftMatrix;
    
    /**
     * While true, createNewPA and setLockMode make one side follow the other's widths.
     */
    private boolean m_Locked=true;

    /**
     * Key of the PA set drawn last; setLockMode(true) synchronises the other side from it.
     */
    private String m_LastEdited=null;
    
    /**
     * Highlighted index per set; -1 at start, which is below any list index.
     */
    private int m_HighlitedPAR=-1;
    private int m_HighlitedPAL=-1;
    private int m_HighlitedCR=-1;
    private int m_HighlitedCL=-1;
    
    private boolean m_Debug=false;

    static int m_lastXSize;
    static int m_lastYSize;
    
    /**
     * The crossing grids start as one row of five panels focused on panel 2, the PA grids as a
     * single panel.
     */
    public SliceControllerTMJ(ImageController imageController, CubeOrientation orient, VoxelCube cube){
        super(imageController,orient);
        m_VoxelCube=cube;
        m_GridInfo.put(RIGHTSEC, new Grid(RIGHTSEC,5,1,2)); //Crossing sections initialized by default to one row of 5 panels having the middle section in focus
        m_GridInfo.put(LEFTSEC, new Grid(LEFTSEC,5,1,2));
        m_GridInfo.put(RIGHTPA, new Grid(RIGHTPA,1,1,0));
        m_GridInfo.put(LEFTPA, new Grid(LEFTPA,1,1,0));
    }
    
    
    /**
     * Loads a new volume's sizes and pixel size, builds the unrotated axial axes, centres the
     * axial slice in the range, reads the slice thickness, then clears all section lists through
     * setDefaultState.
     */
    public void resetData(int xSize, int ySize, int zSize, double pixelSize){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:resetData");
        m_PixelSize=pixelSize;
        // Example: xSize 512 gives about 724.1 voxels.
        m_MaximumWidthVoxels=Math.sqrt(2)*xSize;

        m_DataRangeMin=0;
        m_DataRangeMax=zSize;
        
        
        m_XSize=xSize;
        m_YSize=ySize;
        m_ZSize=zSize;
        m_AxialSlice=new Vec3[4];
        m_AxialSlice[0]=new Vec3(1,0,0);
        m_AxialSlice[1]=new Vec3(0,1,0);
        m_AxialSlice[2]=new Vec3(0,0,1);
        // Integer division: xSize 511 puts the centre x at 255.
        m_AxialSlice[3]=new Vec3(xSize/2,ySize/2,zSize/2);
        
        // The image controller's range, when it gives one, replaces 0..zSize.
        int[] range=m_ImageController.getDataRange();
        if (range != null) {
            m_DataRangeMin = range[0];
            m_DataRangeMax = range[1];
        }
        // Middle of the range; 10..50 gives 30, and integer division drops a half, so 10..51 also
        // gives 30.
        m_CurrentAxial= m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin) / 2;
        m_Thickness = m_ImageController.getThickness();
        // A negative thickness from the controller falls back to 3 slices.
        if(m_Thickness<0)
            m_Thickness=3;
        // Slice count times pixel size; 3 slices at 0.2 give 0.6.
        m_AxialThickness=m_Thickness*m_PixelSize;
        fireSliceChangeEvent(18,false);
        // Runs last, and its setDataRange(0, m_ZSize) call leaves the range at 0..zSize, keeping
        // m_CurrentAxial only if it lies inside.
        setDefaultState();
    }


    /**
     * Resizes the right crossing-section list to a new exact PA width, adding or trimming entries
     * at both ends; returns early until createNewPA has built the right side.
     */
    public void updateRightPA(double newWidthExact){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:updateRightPA");
        
        if(m_MiddleRightPA==null)
            return;
        
        // From the stored rounded width, so oldhalf is the count of crossing sections now on each
        // side of the middle.
        int oldhalf=(int)(m_PARSectionWidth/2+0.5);
        // Example: exact 10.3 with pixel size 0.2 gives 10.3*0.2+0.5 = 2.56, truncated to 2,
        // divided by 0.2 = 10.0, so newhalf is 5.
        double newWidth=((int)(newWidthExact*m_PixelSize+0.5))/m_PixelSize;
        
        int newhalf=(int)(newWidth/2+0.5);
        
        // Stored before the branch, so an unchanged half count still records the new widths.
        m_PARSectionWidth=newWidth;
        m_PARSectionWidthExact=newWidthExact;
        
        if(oldhalf<newhalf){
            int diff=newhalf-oldhalf;
            
            // Every loop step puts one entry at the front, so the index moves by diff to stay on
            // the same slice.
            m_CurrentRightSection+=diff;
            
            // csuw is the unit crossing direction and pauw the unit PA direction, both taken from
            // the shared corner of the middle entries.
            Vec3 corner=m_MiddleRightSec[0];
            Vec3 csuw=m_MiddleRightSec[1].sub(corner);
            csuw=csuw.scale(1.0/csuw.len());
    
            Vec3 pauw=m_MiddleRightPA[1].sub(corner);
            pauw=pauw.scale(1.0/pauw.len());
                
            Vec3[] pnt=new Vec3[3];
                
            // Grow example: oldhalf 2, newhalf 4 adds +3 then +4 at the front and -3 then -4 at
            // the end, taking 5 entries to 9.
            for(int i=oldhalf+1;i<=newhalf;i++){
                Vec3 cn;
                                        
                cn=corner.add(pauw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                // The lifted point uses absolute z 1, as createNewPA does.
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_RightSections.add(0, pnt);
            
                cn=corner.add(pauw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_RightSections.add(pnt);
            }
            // Rotated copy rebuilt so the getters see the new entries.
            m_RightSectionsRot=m_RightMatrix.rotateVecPoints(m_RightSections);
            
                
        }
        else if(oldhalf>newhalf){
            int diff=oldhalf-newhalf;
            // One entry off each end per step; oldhalf 4 and newhalf 2 turn 9 entries into 5.
            for(int i=0;i<diff;i++){
                m_RightSections.remove(0);
                m_RightSections.remove(m_RightSections.size()-1);
            }
            // Index 6 becomes 4; index 1 would become -1 and is clamped to 0, and an index past
            // the end is clamped to the last entry.
            m_CurrentRightSection-=diff;
            
            if(m_CurrentRightSection<0)
                m_CurrentRightSection=0;
            else if(m_CurrentRightSection>=m_RightSections.size())
                m_CurrentRightSection=m_RightSections.size()-1;
                
            m_RightSectionsRot=m_RightMatrix.rotateVecPoints(m_RightSections);
        }
    }

    /**
     * Resizes the right PA list to a new crossing width, the same way updateRightPA resizes the
     * crossing list, but the width is not rounded to the pixel size and is stored in every branch;
     * returns early until createNewPA has built the right side.
     */
    public void updateRightSec(double newWidth){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:updateRightSec");        
        if(m_MiddleRightPA==null)
            return;
        
        // Example: width 6 gives half 3 (7 PA slices), width 5 gives (int)3.0 = 3 as well, width
        // 4.9 gives 2.
        int oldhalf=(int)(m_RightSectionWidth/2+0.5);
        int newhalf=(int)(newWidth/2+0.5);
        
        if(oldhalf<newhalf){
            int diff=newhalf-oldhalf;
            
            // Each loop step puts one entry at the front, so this keeps the current PA slice.
            m_CurrentRightPASection+=diff;
            m_RightSectionWidth=newWidth;
            
            Vec3 corner=m_MiddleRightSec[0];
            Vec3 csuw=m_MiddleRightSec[1].sub(corner);
            csuw=csuw.scale(1.0/csuw.len());
    
            Vec3 pauw=m_MiddleRightPA[1].sub(corner);
            pauw=pauw.scale(1.0/pauw.len());
                
            Vec3[] pnt=new Vec3[3];
                
            for(int i=oldhalf+1;i<=newhalf;i++){
                Vec3 cn;
                                        
                // PA slices step along the crossing direction; +i goes to the front and -i to the
                // end, the order createNewPA uses.
                cn=corner.add(csuw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_RightPAs.add(0, pnt);
            
                cn=corner.add(csuw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_RightPAs.add(pnt);
            }
            m_RightPAsRot=m_RightMatrix.rotateVecPoints(m_RightPAs);
            
                
        }
        else if(oldhalf>newhalf){
            int diff=oldhalf-newhalf;
            for(int i=0;i<diff;i++){
                m_RightPAs.remove(0);
                m_RightPAs.remove(m_RightPAs.size()-1);
            }
            // Clamped below to stay inside the shortened list.
            m_CurrentRightPASection-=diff;
            m_RightSectionWidth=newWidth;
                
                
            if(m_CurrentRightPASection<0)
                m_CurrentRightPASection=0;
            else if(m_CurrentRightPASection>=m_RightPAs.size())
                m_CurrentRightPASection=m_RightPAs.size()-1;
                
            m_RightPAsRot=m_RightMatrix.rotateVecPoints(m_RightPAs);
        }
        else
            m_RightSectionWidth=newWidth;
        
    }
    
    /**
     * Left twin of updateRightPA; it rounds the width and shifts the current index the same way,
     * but builds entries in the left side's order.
     */
    public void updateLeftPA(double newWidthExact){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:updateLeftPA");
        if(m_MiddleLeftPA==null)
            return;
        
        int oldhalf=(int)(m_PALSectionWidth/2+0.5);
        double newWidth=((int)(newWidthExact*m_PixelSize+0.5))/m_PixelSize;

        int newhalf=(int)(newWidth/2+0.5);
        
        
        m_PALSectionWidth=newWidth;
        m_PALSectionWidthExact=newWidthExact;
        
        if(oldhalf<newhalf){
            int diff=newhalf-oldhalf;
            
            // One entry goes to the front per step, which keeps the current crossing section.
            m_CurrentLeftSection+=diff;
            
            Vec3 corner=m_MiddleLeftSec[0];
            // Here csuw is taken from the corner to the middle section's end point, so adding it
            // gives the same end points as createNewPA, where the left sections are built with
            // cn.sub(csuw) from the reversed vector.
            Vec3 csuw=m_MiddleLeftSec[1].sub(corner);
            csuw=csuw.scale(1.0/csuw.len());
    
            Vec3 pauw=m_MiddleLeftPA[1].sub(corner);
            pauw=pauw.scale(1.0/pauw.len());
                
            Vec3[] pnt=new Vec3[3];
                
            for(int i=oldhalf+1;i<=newhalf;i++){
                Vec3 cn;
                                        
                // For the left side +i is appended and -i goes to the front, the reverse of the
                // right side, matching createNewPA's left branch.
                cn=corner.add(pauw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_LeftSections.add(pnt);
            
                cn=corner.add(pauw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_LeftSections.add(0,pnt);
            }
            m_LeftSectionsRot=m_LeftMatrix.rotateVecPoints(m_LeftSections);
            
                
        }
        else if(oldhalf>newhalf){
            int diff=oldhalf-newhalf;
            for(int i=0;i<diff;i++){
                m_LeftSections.remove(0);
                m_LeftSections.remove(m_LeftSections.size()-1);
            }
            // Clamped below as on the right side.
            m_CurrentLeftSection-=diff;
                
            if(m_CurrentLeftSection<0)
                m_CurrentLeftSection=0;
            else if(m_CurrentLeftSection>=m_LeftSections.size())
                m_CurrentLeftSection=m_LeftSections.size()-1;
                
            m_LeftSectionsRot=m_LeftMatrix.rotateVecPoints(m_LeftSections);
        }
        
    }

    /**
     * Left twin of updateRightSec; the crossing width is stored unrounded in every branch.
     */
    public void updateLeftSec(double newWidth){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:updateLeftSec");
        if(m_MiddleLeftPA==null)
            return;
        
        int oldhalf=(int)(m_LeftSectionWidth/2+0.5);
        int newhalf=(int)(newWidth/2+0.5);
        
        if(oldhalf<newhalf){
            int diff=newhalf-oldhalf;
        
            m_CurrentLeftPASection+=diff;
            m_LeftSectionWidth=newWidth;
            
            Vec3 corner=m_MiddleLeftSec[0];
            // csuw points from the crossing end back to the corner, the vector createNewPA used to
            // offset the left PA slices, so new slices line up with the old ones.
            Vec3 csuw=corner.sub(m_MiddleLeftSec[1]);
            csuw=csuw.scale(1.0/csuw.len());
    
            Vec3 pauw=m_MiddleLeftPA[1].sub(corner);
            pauw=pauw.scale(1.0/pauw.len());
                
            Vec3[] pnt=new Vec3[3];
                
            for(int i=oldhalf+1;i<=newhalf;i++){
                Vec3 cn;
            
                // -i is appended and +i goes to the front, as in createNewPA's left branch.
                cn=corner.add(csuw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_LeftPAs.add(pnt);
            
                cn=corner.add(csuw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_LeftPAs.add(0,pnt);
            }
        
            m_LeftPAsRot=m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        }
        else if(oldhalf>newhalf){
            int diff=oldhalf-newhalf;
            for(int i=0;i<diff;i++){
                m_LeftPAs.remove(0);
                m_LeftPAs.remove(m_LeftPAs.size()-1);
            }
            m_CurrentLeftPASection-=diff;
            m_LeftSectionWidth=newWidth;
               
            if(m_CurrentLeftPASection<0)
                m_CurrentLeftPASection=0;
            else if(m_CurrentLeftPASection>=m_LeftPAs.size())
                m_CurrentLeftPASection=m_LeftPAs.size()-1;
                
            m_LeftPAsRot=m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        }
        else
            m_LeftSectionWidth=newWidth;        
 
    }

    /**
     * Turns the right frame by da radians, resets the right matrix from the turned axes and the
     * unchanged centre, rebuilds both rotated lists and fires event 33 as adjusting for side R.
     */
    public void rotateRight(double da){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:rotateRight "+(Math.toDegrees(da)));        
        // Every axis goes through m_RightZ.transform, and Z is reassigned last so X and Y are
        // turned with the old Z.
        m_RightX=m_RightZ.transform(m_RightX,da);
        m_RightY=m_RightZ.transform(m_RightY,da);  
        m_RightZ=m_RightZ.transform(m_RightZ,da);
            
        m_RightMatrix.setRotation(new Vector3d(m_RightX.x,m_RightX.y,m_RightX.z),
                                  new Vector3d(m_RightY.x,m_RightY.y,m_RightY.z),
                                  new Vector3d(m_RightZ.x,m_RightZ.y,m_RightZ.z),
                                  new Vector3d(m_RightCenter.x,m_RightCenter.y,m_RightCenter.z));
        
        m_RightPAsRot=m_RightMatrix.rotateVecPoints(m_RightPAs);
        m_RightSectionsRot=m_RightMatrix.rotateVecPoints(m_RightSections);
        
        // Sent as adjusting; PAEditDone sends the closing event with adjusting false.
        fireSliceChangeEvent(33,true,"R");
    }
    
    /**
     * Shifts the right centre in x and y only; the axes and z stay, and both rotated lists are
     * rebuilt around the new centre.
     */
    public void translateRight(double dx, double dy){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:translateRight");        
        m_RightCenter=m_RightCenter.add(new Vec3(dx,dy,0));
        m_RightMatrix.setCenter(new Vector3d(m_RightCenter.x,m_RightCenter.y,m_RightCenter.z));
    
        m_RightPAsRot=m_RightMatrix.rotateVecPoints(m_RightPAs);
        m_RightSectionsRot=m_RightMatrix.rotateVecPoints(m_RightSections);
        
        fireSliceChangeEvent(33,true,"R");
            
    }

    /**
     * Left twin of rotateRight, firing event 33 for side L.
     */
    public void rotateLeft(double da){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:rotateLeft angle "+(Math.toDegrees(da)));
        // Z is reassigned last, so X and Y are turned with the old Z.
        m_LeftX=m_LeftZ.transform(m_LeftX,da);
        m_LeftY=m_LeftZ.transform(m_LeftY,da);
        m_LeftZ=m_LeftZ.transform(m_LeftZ,da);

        m_LeftMatrix.setRotation(new Vector3d(m_LeftX.x,m_LeftX.y,m_LeftX.z),
                                 new Vector3d(m_LeftY.x,m_LeftY.y,m_LeftY.z),
                                 new Vector3d(m_LeftZ.x,m_LeftZ.y,m_LeftZ.z),
                                 new Vector3d(m_LeftCenter.x,m_LeftCenter.y,m_LeftCenter.z));
        
        m_LeftPAsRot=m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        m_LeftSectionsRot=m_LeftMatrix.rotateVecPoints(m_LeftSections);
        
        fireSliceChangeEvent(33,true,"L");
    }
    
    /**
     * Left twin of translateRight.
     */
    public void translateLeft(double dx, double dy){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:translateLeft");
        m_LeftCenter=m_LeftCenter.add(new Vec3(dx,dy,0));
        m_LeftMatrix.setCenter(new Vector3d(m_LeftCenter.x,m_LeftCenter.y,m_LeftCenter.z));
        m_LeftPAsRot=m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        m_LeftSectionsRot=m_LeftMatrix.rotateVecPoints(m_LeftSections);
        
        fireSliceChangeEvent(33,true,"L");
    }
    
    /**
     * Closes an edit with event 33, adjusting false and no side key.
     */
    public void PAEditDone(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:PAEditDone");
        fireSliceChangeEvent(33,false,null);
    }
    
    /**
     * Builds one side's PA and crossing lists from a line drawn from (x1,y1) to (x2,y2): its
     * midpoint is the corner, the PA direction runs toward (x2,y2) and the crossing direction is a
     * quarter turn from it. side "R" picks the right side; any other string picks the left.
     */
    public void createNewPA(double x1, double y1, double x2, double y2, String side){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:createNewPA");
        double dx=x2-x1;
        double dy=y2-y1;
    
        // Example: (0,0) to (6,8) gives length 10 and midpoint (3,4).
        double distance= Math.sqrt(dx * dx + dy * dy);
        double xm=x1+((x2-x1)/2.0);
        double ym=y1+((y2-y1)/2.0);

        if(side.equals("R")){
            Vec3 corner=new Vec3(xm,ym,0);
            Vec3 pa=new Vec3(x2,y2,0);
            Vec3 pauw=pa.sub(corner);
            pauw=pauw.scale(1.0/pauw.len());
                
            // cs is the corner plus the half line turned a quarter turn: with (0,0) to (6,8),
            // corner (3,4) and half line (3,4) give cs = (3-4, 4+3) = (-1,7), at the same distance
            // 5 from the corner.
            Vec3 cs=new Vec3(xm-(y2-ym),ym+(x2-xm),0);
            Vec3 csuw=cs.sub(corner);
            csuw=csuw.scale(1.0/csuw.len());
            // hu sits one unit above the corner, so huw is (0,0,1).
            Vec3 hu=new Vec3(xm,ym,1);
            Vec3 huw=hu.sub(corner);
            huw=huw.scale(1.0/huw.len());
    
            m_PARSectionWidthExact=distance;
            // Rounded as in updateRightPA: exact 10.3 at pixel size 0.2 becomes 10.0.
            m_PARSectionWidth=((int)(m_PARSectionWidthExact*m_PixelSize+0.5))/m_PixelSize;
                
            // With lock on and a left set present, the right crossing width copies the left one,
            // and the left crossing list is resized to this exact PA width when the rounded PA
            // widths differ; otherwise the crossing width starts at the exact drawn length.
            if(m_Locked && m_LeftPAs.size()>0){
                m_RightSectionWidth=m_LeftSectionWidth;
                if(m_PALSectionWidth!=m_PARSectionWidth)
                    updateLeftPA(m_PARSectionWidthExact);
            }
            else
                m_RightSectionWidth=m_PARSectionWidthExact;
                
            m_LastEdited=RIGHTPA;
                
            // Example: PA width 10 and crossing width 6 give secHalf 5 (11 crossing sections) and
            // paHalf 3 (7 PA slices).
            int paHalf=(int)(m_RightSectionWidth/2+0.5);
            int secHalf=(int)(m_PARSectionWidth/2+0.5);
    
            // Indices start at half-1, one entry before the middle entry at index half; half 0
            // gives -1.
            m_CurrentRightPASection=paHalf-1;
            m_CurrentRightSection=secHalf-1;
    
            // Fresh lists; the rotated copies keep the old entries until rotateRight runs below.
            m_RightSections=new ArrayList<Vec3[]>();
            m_RightPAs=new ArrayList<Vec3[]>();
        
            m_RightX=new Vec3(pauw);
            m_RightY=new Vec3(csuw);
            m_RightZ=new Vec3(huw);
            m_RightCenter=new Vec3(corner);
    
            Vec3[] pnt;
            pnt=new Vec3[3];
            // The middle PA and middle crossing entries share the corner and hu objects.
            pnt[0]=corner;
            pnt[1]=pa;
            pnt[2]=hu;
            m_MiddleRightPA=pnt;
            m_RightPAs.add(pnt);
            // PA slices are spaced one unit apart along csuw, not by pixel size.
            for(int i=1;i<=paHalf;i++){
                Vec3 cn;
                                    
                cn=corner.add(csuw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_RightPAs.add(0,pnt);
            
                cn=corner.add(csuw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(pauw);
                pnt[1]=cn;
                m_RightPAs.add(pnt);
            }
    
            pnt=new Vec3[3];
            pnt[0]=corner;
            pnt[1]=cs;
            pnt[2]=hu;
            m_MiddleRightSec=pnt;
            m_RightSections.add(pnt);
            // Crossing sections are spaced one unit apart along pauw; +i goes to the front and -i
            // to the end.
            for(int i=1;i<=secHalf;i++){
                Vec3 cn;
                                    
                cn=corner.add(pauw.scale(i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_RightSections.add(0,pnt);
            
                cn=corner.add(pauw.scale(-1*i));
                pnt=new Vec3[3];
                pnt[0]=cn;
                pnt[2]=new Vec3(cn.x,cn.y,1);        
                cn=cn.add(csuw);
                pnt[1]=cn;
                m_RightSections.add(pnt);
            }
    
        // The sections are built along the drawn line already, so rotateRight turns the axes back
        // by the line's angle: the matrix keeps them in place (the right side half turned). atan
        // alone only covers plus or minus pi/2, so PI is added when dx>=0 to pick the half-turn.
        // m_RightX.x equal to zero gives an infinite ratio and an atan of plus or minus pi/2.
        m_RightMatrix=new RotationMatrix(new Vector3d(xm,ym,0));
        double da=Math.atan(m_RightX.y/m_RightX.x);
        if(dx>=0)
            da=Math.PI+da;
        
        // Example: a line from (0,0) to (10,0) gives X (1,0,0), atan 0, dx >= 0 so da = pi and
        // rotateRight(-pi); from (10,0) to (0,0), da stays at atan(-0) and rotateRight(0) is
        // called.
        rotateRight(-da);
        
        
        
        // Follows the adjusting event from rotateRight with the closing one.
        PAEditDone();
    }
    else{
        Vec3 corner=new Vec3(xm,ym,0);
        Vec3 pa=new Vec3(x2,y2,0);
        Vec3 pauw=pa.sub(corner);
        pauw=pauw.scale(1.0/pauw.len());
                
        // cs is the corner plus the half line turned the other way: for (0,0) to (6,8) it is
        // (7,1), and csuw = corner - cs = (-4,3)/5, the same unit vector the right branch gets.
        Vec3 cs=new Vec3(xm+(y2-ym),ym-(x2-xm),0);
        Vec3 csuw=corner.sub(cs);
        csuw=csuw.scale(1.0/csuw.len());
    
        Vec3 hu=new Vec3(xm,ym,1);
        Vec3 huw=hu.sub(corner);
        huw=huw.scale(1.0/huw.len());
        
        m_PALSectionWidthExact=distance;
        m_PALSectionWidth=((int)(m_PALSectionWidthExact*m_PixelSize+0.5))/m_PixelSize;
                
        // Mirrors the right branch's lock handling, resizing the right crossing list to this exact
        // PA width.
        if(m_Locked && m_RightPAs.size()>0){
            m_LeftSectionWidth=m_RightSectionWidth;
            if(m_PARSectionWidth!=m_PALSectionWidth)
                updateRightPA(m_PALSectionWidthExact);
        }
        else
            m_LeftSectionWidth=m_PALSectionWidthExact;
                
        m_LastEdited=LEFTPA;
    
        // Same half rules as the right branch.
        int paHalf=(int)(m_LeftSectionWidth/2+0.5);
        int secHalf=(int)(m_PALSectionWidth/2+0.5);
    
        m_CurrentLeftPASection=paHalf-1;
        m_CurrentLeftSection=secHalf-1;
    
        m_LeftSections=new ArrayList<Vec3[]>();
        m_LeftPAs=new ArrayList<Vec3[]>();
                
            m_LeftX=new Vec3(pauw);
            m_LeftY=new Vec3(csuw);
            m_LeftZ=new Vec3(huw);
            m_LeftCenter=new Vec3(corner);
    
        Vec3[] pnt;
        pnt=new Vec3[3];
        pnt[0]=corner;
        pnt[1]=pa;
        pnt[2]=new Vec3(xm,ym,1);
        m_MiddleLeftPA=pnt;
        m_LeftPAs.add(pnt);
        for(int i=1;i<=paHalf;i++){
            Vec3 cn;
                                    
            cn=corner.add(csuw.scale(i));
            pnt=new Vec3[3];
            pnt[0]=cn;
            pnt[2]=new Vec3(cn.x,cn.y,1);        
            cn=cn.add(pauw);
            pnt[1]=cn;
            m_LeftPAs.add(0,pnt);
            
            cn=corner.add(csuw.scale(-1*i));
            pnt=new Vec3[3];
            pnt[0]=cn;
            pnt[2]=new Vec3(cn.x,cn.y,1);        
            cn=cn.add(pauw);
            pnt[1]=cn;
            m_LeftPAs.add(pnt);
        }
    
        pnt=new Vec3[3];
        pnt[0]=corner;
        pnt[1]=cs;
        pnt[2]=new Vec3(xm,ym,1);
        m_MiddleLeftSec=pnt;
        m_LeftSections.add(pnt);
        // Crossing ends are start minus csuw, toward cs; +i is appended and -i goes to the front,
        // the reverse of the right branch.
        for(int i=1;i<=secHalf;i++){
            Vec3 cn;
                                    
            cn=corner.add(pauw.scale(i));
            pnt=new Vec3[3];
            pnt[0]=cn;
            pnt[2]=new Vec3(cn.x,cn.y,1);        
            cn=cn.sub(csuw);
            pnt[1]=cn;
            m_LeftSections.add(pnt);
            
            cn=corner.add(pauw.scale(-1*i));
            pnt=new Vec3[3];
            pnt[0]=cn;
            pnt[2]=new Vec3(cn.x,cn.y,1);        
            cn=cn.sub(csuw);
            pnt[1]=cn;
            m_LeftSections.add(0,pnt);
            }

        m_LeftMatrix=new RotationMatrix(new Vector3d(xm,ym,0));
        // Unlike the right branch, pi is added only when dx < 0: a line from (0,0) to (10,0) calls
        // rotateLeft(0), and one from (10,0) to (0,0) gets da = pi + atan(-0) = pi and calls
        // rotateLeft(-pi).
        double da=Math.atan(m_LeftX.y/m_LeftX.x);
        if(dx<0)
            da=Math.PI+da;
        
        rotateLeft(-da);
        
        
        // Closing event after rotateLeft's adjusting one.
        PAEditDone();
    }
        
        
        
    }
    
    
    /**
     * With an orientation rotation set, the axes and centre are passed through it; otherwise the
     * m_AxialSlice array itself is returned, so a caller's changes to it reach this field.
     */
    public Vec3[] getAxialAxes() {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getAxialAxes");
        if (m_Orientation.rotationSet())
            return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
        else
            return m_AxialSlice;
    }

    /**
     * Returns {x0,y0,x1,y1}, the ends of a segment the exact PA width long, centred on the middle
     * PA corner along the PA direction and passed through the side's matrix; null while that side
     * has no rotated crossing sections. Any key ending in R is read as the right side and any
     * other key as the left.
     */
    public double[] getEndPoints(String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getEndPoints");
        double[] ends=new double[4];
        if (moduleKey.endsWith("R")) { //Section of right PA, so point of right section
            if (m_RightSectionsRot.size() == 0)
                return null;

            Vec3[] pnts = new Vec3[2];
            Vec3 corner = m_MiddleRightPA[0];
            // csuw here is the unit PA direction, taken from the middle PA entry.
            Vec3 csuw = m_MiddleRightPA[1].sub(corner);
            csuw = csuw.scale(1.0 / csuw.len());

            // Exact width 10.3 puts the ends 5.15 either way from the corner, not at the rounded
            // 10.0 used to count sections.
            double halfWid = 0.5 * m_PARSectionWidthExact;

            // Right ends are listed +half first; the left branch lists -half first.
            pnts[0] = corner.add(csuw.scale(halfWid));
            pnts[1] = corner.add(csuw.scale(-halfWid));

            pnts = m_RightMatrix.rotateVecPoint(pnts);

            ends[0] = pnts[0].x;
            ends[1] = pnts[0].y;
            ends[2] = pnts[1].x;
            ends[3] = pnts[1].y;
        } 
        else { //Section of left PA, so point of left section
            if (m_LeftSectionsRot.size() == 0)
                return null;

            Vec3[] pnts = new Vec3[2];
            Vec3 corner = m_MiddleLeftPA[0];
            Vec3 csuw = m_MiddleLeftPA[1].sub(corner);
            csuw = csuw.scale(1.0 / csuw.len());

            double halfWid = 0.5 * m_PALSectionWidthExact;

            pnts[0] = corner.add(csuw.scale(-halfWid));
            pnts[1] = corner.add(csuw.scale(halfWid));

            pnts = m_LeftMatrix.rotateVecPoint(pnts);

            ends[0] = pnts[0].x;
            ends[1] = pnts[0].y;
            ends[2] = pnts[1].x;
            ends[3] = pnts[1].y;
        }
        return ends;
    }
    
    
    public int getCurrentAxial() {
        return m_CurrentAxial;
    }

    public int getMaxSagittal() {
        return m_XSize;
    }    
    
    public double getAxialThickness(){
        return m_AxialThickness;
    }
    
    /**
     * An unknown key returns 0.
     */
    public double getSectionThickness(String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getSectionThickness");
        double value=0;
        if(moduleKey.equals(RIGHTPA))
            value=m_PARSecThickness;
        else if(moduleKey.equals(LEFTPA))
            value=m_PALSecThickness;
        else if(moduleKey.equals(RIGHTSEC))
            value=m_RightSecThickness;
        else if(moduleKey.equals(LEFTSEC))
            value=m_LeftSecThickness;
        
        return value;
    }

    /**
     * Same set on the other side; null for an unknown key.
     */
    public String getPairKey(String moduleKey){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getPairKey");
    	String pairKey=null;
        if(moduleKey.equals(RIGHTPA))
            pairKey=LEFTPA;
        else if(moduleKey.equals(LEFTPA))
        	pairKey=RIGHTPA;
        else if(moduleKey.equals(RIGHTSEC))
        	pairKey=LEFTSEC;
        else if(moduleKey.equals(LEFTSEC))
        	pairKey=RIGHTSEC;
        
        return pairKey;
    }

    /**
     * Other set on the same side; null for an unknown key.
     */
    public String getCrossingKey(String moduleKey){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCrossingKey");
    	String pairKey=null;
        if(moduleKey.equals(RIGHTPA))
            pairKey=RIGHTSEC;
        else if(moduleKey.equals(LEFTPA))
        	pairKey=LEFTSEC;
        else if(moduleKey.equals(RIGHTSEC))
        	pairKey=RIGHTPA;
        else if(moduleKey.equals(LEFTSEC))
        	pairKey=LEFTPA;
        
        return pairKey;
    }
    
    /**
     * True once the unrotated list for that key holds entries; false for an unknown key.
     */
    public boolean exist(String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:exist");
        boolean exists=false;
        if(moduleKey.equals(RIGHTPA)){
            if(m_RightPAs.size()>0)
                exists=true;
        }
        else if(moduleKey.equals(LEFTPA)){
            if(m_LeftPAs.size()>0)
                exists=true;
        }
        else if(moduleKey.equals(RIGHTSEC)){
            if(m_RightSections.size()>0)
                exists=true;
        }
        else if(moduleKey.equals(LEFTSEC)){
            if(m_LeftSections.size()>0)
                exists=true;
        }
        
        return exists;
    }

    /**
     * Same test as exist, applied to the other side's set.
     */
    public boolean pairExist(String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:pairExist");
        boolean exists=false;
        if(moduleKey.equals(RIGHTPA)){
                if(m_LeftPAs.size()>0)
                    exists=true;
            }
        else if(moduleKey.equals(LEFTPA)){
                if(m_RightPAs.size()>0)
                    exists=true;
            }
        else if(moduleKey.equals(RIGHTSEC)){
                if(m_LeftSections.size()>0)
                    exists=true;
            }
        else if(moduleKey.equals(LEFTSEC)){
                if(m_RightSections.size()>0)
                    exists=true;
            }
        
        return exists;
    }
    
    /**
     * Only fires event 20; no field here changes.
     */
    public void clearData() {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:clearData");
        fireSliceChangeEvent(20,false);
    }
    
    /**
     * Drops all lists and middle entries, zeroes current indices and widths and resets the crop
     * box to the whole volume. Exact PA widths, thicknesses, distances, highlights, lock mode,
     * m_LastEdited and the per-side frames and matrices keep their values, and the width updates
     * return early until createNewPA runs again.
     */
    public void setDefaultState() {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setDefaultState");
        // Resets the range to 0..m_ZSize, which also fires event 17 before the two events below.
        setDataRange(0, m_ZSize);
        
        m_RightSections=new ArrayList<Vec3[]>();
        m_LeftSections=new ArrayList<Vec3[]>();
        m_RightPAs=new ArrayList<Vec3[]>();
        m_LeftPAs=new ArrayList<Vec3[]>();
        
        m_RightSectionsRot=new ArrayList<Vec3[]>();
        m_LeftSectionsRot=new ArrayList<Vec3[]>();
        m_RightPAsRot=new ArrayList<Vec3[]>();
        m_LeftPAsRot=new ArrayList<Vec3[]>();
        
        m_MiddleRightPA=null;
        m_MiddleLeftPA=null;
        m_MiddleRightSec=null;
        m_MiddleLeftSec=null;

        
        m_CurrentRightPASection=0;
        m_CurrentLeftPASection=0;
        m_CurrentRightSection=0;
        m_CurrentLeftSection=0;
        m_PALSectionWidth=0;
        m_PARSectionWidth=0;
        m_LeftSectionWidth=0;
        m_RightSectionWidth=0;
        
        m_CropOriginX=0;
        m_CropOriginY=0;
        m_CropOriginZ=0;
        m_CropX=m_XSize;
        m_CropY=m_YSize;
        m_CropZ=m_ZSize;
        
        fireSliceChangeEvent(27,false);
        
        fireSliceChangeEvent(33,false);
    }
        

    /**
     * Example: setting 0..100 while m_CurrentAxial is 120 moves it to 50; a value inside the new
     * range is kept. Event 17 fires in every case.
     */
    public void setDataRange(int dataRangeMin, int dataRangeMax){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setDataRange");
        m_DataRangeMin=dataRangeMin;
        m_DataRangeMax=dataRangeMax;
        if ((m_DataRangeMin > m_CurrentAxial) || (m_DataRangeMax < m_CurrentAxial))
            m_CurrentAxial = dataRangeMin + ((dataRangeMax - dataRangeMin) / 2);
        
        fireSliceChangeEvent(17,false);
    }
    
    public int getDataRangeMin(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getDataRangeMin");
        return m_DataRangeMin;
    }

    public int getDataRangeMax(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getDataRangeMax");
        return m_DataRangeMax;
    }
    
    /**
     * The store is skipped only when slice already equals m_CurrentAxial, so the field always ends
     * equal to slice; slice is not checked against the range, and event 30 fires in every case.
     */
    public void setAxialSlice(int slice,boolean isAdjusting){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setAxialSlice");
        if (((slice != m_CurrentAxial)) || !isAdjusting)
            m_CurrentAxial = slice;
        fireSliceChangeEvent(30,isAdjusting);
    }

    /**
     * Thickness is a slice count; the axial thickness is that count times the pixel size.
     */
    public void setThickness(int thickness) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setThickness");
        m_Thickness=thickness;
        m_AxialThickness=thickness*m_PixelSize;
    
        fireSliceChangeEvent(12,false);
    }

    /**
     * Stores the index and fires event 37 only when it differs from the stored one; an unknown key
     * does nothing.
     */
    public void setHighlitedSection(int index, String moduleKey){
        if(moduleKey.equals(RIGHTPA) && m_HighlitedPAR!=index){
            m_HighlitedPAR=index;
            fireSliceChangeEvent(37,false);
        }
        else if(moduleKey.equals(LEFTPA) && m_HighlitedPAL!=index){
            m_HighlitedPAL=index;
            fireSliceChangeEvent(37,false);
        }
        else if(moduleKey.equals(RIGHTSEC) && m_HighlitedCR!=index){
            m_HighlitedCR=index;
            fireSliceChangeEvent(37,false);
        }
        else if(moduleKey.equals(LEFTSEC) && m_HighlitedCL!=index){
            m_HighlitedCL=index;
            fireSliceChangeEvent(37,false);
        }
    }
    
    public int getHighlitedPARSection(){
        return m_HighlitedPAR;
    }
    
    public int getHighlitedPALSection(){
        return m_HighlitedPAL;
    }
    
    public int getHighlitedCRSection(){
        return m_HighlitedCR;
    }
    
    public int getHighlitedCLSection(){
        return m_HighlitedCL;
    }
    
    /**
     * Stores the thickness for the key; an unknown key stores nothing but event 34 still fires
     * with that key.
     */
    public void adjustSectionThickness(double value, boolean adjusting, String moduleKey){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:adjustSectionThickness");
        if(moduleKey.equals(RIGHTPA))
            m_PARSecThickness=value;
        else if(moduleKey.equals(LEFTPA))
            m_PALSecThickness=value;
        else if(moduleKey.equals(RIGHTSEC))
            m_RightSecThickness=value;
        else if(moduleKey.equals(LEFTSEC))
            m_LeftSecThickness=value;
        fireSliceChangeEvent(34,adjusting,moduleKey);
    }
    

    /**
     * Sets one set's width: with entries present the matching update method resizes the lists,
     * otherwise the value is just stored. An event 33 fires when lists changed or adjusting is
     * false, with a null side key while both PA sets exist.
     */
    public void adjustSectionWidth(double value, boolean adjusting, String moduleKey){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:adjustSectionWidth");
        boolean changed=false;
        String sideKey=null;
        // value is exact but is compared to the rounded stored width, so 10.3 against 10.0 still
        // goes through updateRightPA and counts as changed even when the half count stays the
        // same.
        if(moduleKey.equals(RIGHTPA) && m_PARSectionWidth!=value){
            if(m_RightPAs.size()>0){
                updateRightPA(value);
                changed=true;
            }  
            else
                m_PARSectionWidth=value;
            sideKey="R";
        }
        else if(moduleKey.equals(LEFTPA) && m_PALSectionWidth!=value){
            if(m_LeftPAs.size()>0){
                updateLeftPA(value);
                changed=true;
            }
            else
                m_PALSectionWidth=value;
            sideKey="L";
        }
        else if(moduleKey.equals(RIGHTSEC) && m_RightSectionWidth!=value){
            if(m_RightSections.size()>0){
                updateRightSec(value);
                changed=true;
            }
            else
                m_RightSectionWidth=value;
            sideKey="R";
        }
        else if(moduleKey.equals(LEFTSEC) && m_LeftSectionWidth!=value){
            if(m_LeftSections.size()>0){
                updateLeftSec(value);
                changed=true;
            }
            else
                m_LeftSectionWidth=value;
            sideKey="L";
        }
            
        // sideKey is null when no branch matched, so a call with an unchanged width and adjusting
        // false still fires event 33 with a null side key.
        if(changed || !adjusting){
            if(m_RightPAs.size()>0 && m_LeftPAs.size()>0)
                fireSliceChangeEvent(33,adjusting,null);
            else
                fireSliceChangeEvent(33,adjusting,sideKey);
        }
            
    }
    
    /**
     * Stores the spacing for the key; an unknown key stores nothing but event 35 still fires with
     * that key.
     */
    public void adjustSectionDistance(double value, boolean adjusting, String moduleKey){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:adjustSectionDistance");
        if(moduleKey.equals(RIGHTPA))
            m_PARSecDistance=value;
        else if(moduleKey.equals(LEFTPA))
            m_PALSecDistance=value;
        else if(moduleKey.equals(RIGHTSEC))
            m_RightSecDistance=value;
        else if(moduleKey.equals(LEFTSEC))
        	m_LeftSecDistance=value;
        fireSliceChangeEvent(35,adjusting,moduleKey);
    }
    
    public double getRightPASecDistance(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getRightPASecDistance"); 
        return m_PARSecDistance;
    }
    
    public double getLeftPASecDistance(){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getLeftPASecDistance"); 
        return m_PALSecDistance;
    }

    public double getRightSecDistance(){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getRightSecDistance"); 
        return m_RightSecDistance;
    }

    public double getLeftSecDistance(){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getLeftSecDistance");
        return m_LeftSecDistance;
    }
    
    /**
     * An unknown key returns 0.
     */
    public double getSectionDistance(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getSectionDistance"); 
    	double distance=0;
        if(moduleKey.equals(RIGHTPA))
            distance=m_PARSecDistance;
        else if(moduleKey.equals(LEFTPA))
            distance=m_PALSecDistance;
        else if(moduleKey.equals(RIGHTSEC))
            distance=m_RightSecDistance;
        else if(moduleKey.equals(LEFTSEC))
        	distance=m_LeftSecDistance;
            
        return distance;
    }

    /**
     * Spacing of the other set on the same side, as paired by getCrossingKey.
     */
    public double getCrossSectionDistance(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCrossSectionDistance"); 
    	double distance=0;
        if(moduleKey.equals(RIGHTPA))
            distance=m_RightSecDistance;
        else if(moduleKey.equals(LEFTPA))
            distance=m_LeftSecDistance;
        else if(moduleKey.equals(RIGHTSEC))
            distance=m_PARSecDistance;
        else if(moduleKey.equals(LEFTSEC))
        	distance=m_PALSecDistance;
            
        return distance;
    }
    
    /**
     * Stores the inherited axial spacing and fires event 13.
     */
    public void adjustAxialDistance(double value, boolean adjusting){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:adjsutAxialDistance");
        m_AxialDistance=value;
        fireSliceChangeEvent(13,adjusting);
    }
    
    /**
     * Rounded PA width, the value that counts crossing sections.
     */
    public double getRightPASectionWidth() {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getRightPASecWidth");        
        return m_PARSectionWidth;
    }
    
    public double getLeftPASectionWidth() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getLeftPASecWidth"); 
        return m_PALSectionWidth;
    }

    /**
     * Crossing widths are never rounded.
     */
    public double getRightSectionWidth() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getRightSectionWidth");
        return m_RightSectionWidth;
    }

    public double getLeftSectionWidth() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getLeftSectionWidth"); 
        return m_LeftSectionWidth;
    }
    
    /**
     * PA keys give the rounded width; an unknown key gives 0.
     */
    public double getSectionWidth(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getSectionWidth");
    	double width=0;
        if(moduleKey.equals(RIGHTPA))
            width=m_PARSectionWidth;
        else if(moduleKey.equals(LEFTPA))
            width=m_PALSectionWidth;
        else if(moduleKey.equals(RIGHTSEC))
            width=m_RightSectionWidth;
        else if(moduleKey.equals(LEFTSEC))
        	width=m_LeftSectionWidth;
            
        return width;
    }

    /**
     * PA keys give the exact drawn width; crossing widths are unrounded anyway, so they match
     * getSectionWidth.
     */
    public double getExactSectionWidth(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getSectionWidth");
    	double width=0;
        if(moduleKey.equals(RIGHTPA))
            width=m_PARSectionWidthExact;
        else if(moduleKey.equals(LEFTPA))
            width=m_PALSectionWidthExact;
        else if(moduleKey.equals(RIGHTSEC))
            width=m_RightSectionWidth;
        else if(moduleKey.equals(LEFTSEC))
        	width=m_LeftSectionWidth;
            
        return width;
    }    

    
    public double getMaximumPAVoxels(){
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getMaximumPAVoxels");
    	return m_MaximumWidthVoxels;
    }
    
    /**
     * Same value as isLocked, without the debug output.
     */
    public boolean getLockMode() {
        return m_Locked;
    }
    
    /**
     * Turning the lock on copies the last-drawn side onto the other; turning it off changes
     * nothing else, and before any createNewPA m_LastEdited is null, so nothing is copied.
     */
    public void setLockMode(boolean on) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setLockMode");
        m_Locked=on;
        if(on)
            syncronize(m_LastEdited);
    }
    
    /**
     * Copies the side named by accordingTo onto the other side: PA width, crossing width, both
     * spacings, both thicknesses and both panel grids. Nothing happens when the other side has no
     * PA slices or accordingTo is null or any other key.
     */
    private void  syncronize(String accordingTo){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:syncronize "+accordingTo);
        if(accordingTo!=null){
            if(accordingTo.equals(RIGHTPA) && m_LeftPAs.size()>0){
                // updateLeftPA fires no event itself; the adjustSectionWidth call below runs with
                // adjusting false, so it always fires event 33.
                updateLeftPA(m_PARSectionWidthExact);
                adjustSectionWidth(m_RightSectionWidth,false,LEFTSEC); 
                adjustSectionDistance(m_PARSecDistance,false,LEFTPA);
                adjustSectionDistance(m_RightSecDistance,false,LEFTSEC);
                adjustSectionThickness(m_PARSecThickness,false, LEFTPA);
                adjustSectionThickness(m_RightSecThickness,false, LEFTSEC);

                // Panel count, rows and focus are read from the source grid, and a new Grid with
                // them is put under the other side's key, followed by events 36 and 29 for that
                // key.
                Grid g=m_GridInfo.get(RIGHTPA);
                int panelCnt=g.getPanelCnt();
                int rowCnt=g.getRowCnt();
                int focus=g.getFocus();
                g=m_GridInfo.get(LEFTPA);
                m_GridInfo.remove(g);
                m_GridInfo.put(LEFTPA,new Grid(LEFTPA,panelCnt,rowCnt,focus));
                fireSliceChangeEvent(36, LEFTPA);
                fireSliceChangeEvent(29, LEFTPA);

                g=m_GridInfo.get(RIGHTSEC);
                panelCnt=g.getPanelCnt();
                rowCnt=g.getRowCnt();
                focus=g.getFocus();
                g=m_GridInfo.get(LEFTSEC);
                m_GridInfo.remove(g);
                m_GridInfo.put(LEFTSEC,new Grid(LEFTSEC,panelCnt,rowCnt,focus));
                fireSliceChangeEvent(36, LEFTSEC);
                fireSliceChangeEvent(29, LEFTSEC);
            }
            else if(accordingTo.equals(LEFTPA) && m_RightPAs.size()>0){
                // updateRightPA fires no event itself; the adjustSectionWidth call below always
                // fires event 33.
                updateRightPA(m_PALSectionWidthExact);
                adjustSectionWidth(m_LeftSectionWidth,false,RIGHTSEC);
                adjustSectionDistance(m_PALSecDistance,false,RIGHTPA);
                adjustSectionDistance(m_LeftSecDistance,false,RIGHTSEC);
                adjustSectionThickness(m_PALSecThickness,false,RIGHTPA);
                adjustSectionThickness(m_LeftSecThickness,false,RIGHTSEC);

                // Same grid copy as above, from left to right.
                Grid g=m_GridInfo.get(LEFTPA);
                int panelCnt=g.getPanelCnt();
                int rowCnt=g.getRowCnt();
                int focus=g.getFocus();
                g=m_GridInfo.get(RIGHTPA);
                m_GridInfo.remove(g);
                m_GridInfo.put(RIGHTPA,new Grid(RIGHTPA,panelCnt,rowCnt,focus));
                fireSliceChangeEvent(36, RIGHTPA);
                fireSliceChangeEvent(29, RIGHTPA);

                g=m_GridInfo.get(LEFTSEC);
                panelCnt=g.getPanelCnt();
                rowCnt=g.getRowCnt();
                focus=g.getFocus();
                g=m_GridInfo.get(RIGHTSEC);
                m_GridInfo.remove(g);
                m_GridInfo.put(RIGHTSEC,new Grid(RIGHTSEC,panelCnt,rowCnt,focus));
                fireSliceChangeEvent(36, RIGHTSEC);
                fireSliceChangeEvent(29, RIGHTSEC);
            }
        }
    }
    
    public boolean isLocked() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:isLocked");
        return m_Locked;
    }
    
    /**
     * The key "TA" gives the axial spacing; every other key goes to getSectionDistance.
     */
    public double getDistance(String moduleKey) {
    	if(moduleKey.equals("TA")) 
            return getAxialDistance();
        else
        	return getSectionDistance(moduleKey);
    }

    /**
     * The key "TA" gives the axial thickness; every other key goes to getSectionThickness.
     */
    public double getThickness(String moduleKey) {
    	if(moduleKey.equals("TA")) 
            return m_AxialThickness;
        else
        	return getSectionThickness(moduleKey);
    }
    
    /**
     * Returns the unrotated list size for a section key, or m_ZSize for "TA"; any other key throws
     * UnsupportedOperationException.
     */
    public double getDataRange(String moduleKey) {
    	if(moduleKey.equals(RIGHTPA))
    		return m_RightPAs.size();
    	else if(moduleKey.equals(LEFTPA))
    		return m_LeftPAs.size();
    	else if(moduleKey.equals(RIGHTSEC))
    		return m_RightSections.size();
    	else if(moduleKey.equals(LEFTSEC))
    		return m_LeftSections.size();
    	else if(moduleKey.equals("TA"))
    		return m_ZSize;
    	else
    		throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    	
    /**
     * Current index for a section key or the current axial slice for "TA"; any other key throws
     * UnsupportedOperationException.
     */
    public double getCurrentSlice(String moduleKey) {
    	if(moduleKey.equals(RIGHTPA))
    		return  getCurrentRightPASection();
    	else if(moduleKey.equals(LEFTPA))
    		return getCurrentLeftPASection();
    	else if(moduleKey.equals(RIGHTSEC))
    		return getCurrentRightSection();
    	else if(moduleKey.equals(LEFTSEC))
    		return getCurrentLeftSection();
    	else if(moduleKey.equals("TA"))
    		return getCurrentAxial();
    	else
    		throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    
    /**
     * Throws UnsupportedOperationException for every key.
     */
    public int getSliceWidth(int slice, String moduleKey) {
    	throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    
    public double getAxialDistance() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getAxialDistance");
        return m_AxialDistance;
    }
    
    /**
     * Takes the rotated list for the key, and when an orientation rotation is set, rotated true
     * passes it through rotateVecPoints and false through unrotateVecPoints; with no rotation set
     * the list itself is returned.
     */
    public ArrayList<Vec3[]> getRotatedSections(boolean rotated, String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getRotatedSections "+moduleKey);
    	ArrayList<Vec3[]> sections=null;
        if(moduleKey.equals(RIGHTPA))
            sections=m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
            sections=m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections=m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
        	sections=m_LeftSectionsRot;
        if (m_Orientation.rotationSet()) {
            if(rotated)
                return m_Orientation.getRotationMatrix().rotateVecPoints(sections);
            else
                return m_Orientation.getRotationMatrix().unrotateVecPoints(sections);
        }
        else
            return sections;
    }
    
    /**
     * Four shortcuts returning the rotated list for one key.
     */
    public ArrayList<Vec3[]> getRightPASections() {
    	return getSections(RIGHTPA);
    }
    
    public ArrayList<Vec3[]> getLeftPASections() {
    	return getSections(LEFTPA);
    }

    public ArrayList<Vec3[]> getRightSections() {
        return getSections(RIGHTSEC);
    }
    
    public ArrayList<Vec3[]> getLeftSections() {
        return getSections(LEFTSEC);
    }
    
    /**
     * Passes the rotated list through rendRotateVecPoints of the orientation matrix, without the
     * rotationSet test that getRotatedSections makes.
     */
    public ArrayList<Vec3[]> getRendRotatedRightPASections() {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(RIGHTPA));
    }   
    
    public ArrayList<Vec3[]> getRendRotatedLeftPASections() {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(LEFTPA));
    } 

    public ArrayList<Vec3[]> getRendRotatedRightSections() {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(RIGHTSEC));
    }                    
    
    public ArrayList<Vec3[]> getRendRotatedLeftSections() {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(LEFTSEC));
    }                    
    
    /**
     * Returns the rotated list itself, not a copy; null for an unknown key.
     */
    public ArrayList<Vec3[]> getSections(String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getSections "+moduleKey);
        ArrayList<Vec3[]> sections=null;
        if(moduleKey.equals(RIGHTPA))
        	sections=m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
        	sections=m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections=m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
            sections=m_LeftSectionsRot;
        return sections;
    }
    
    /**
     * Counts the unrotated list, which has as many entries as the rotated copy once that copy has
     * been rebuilt.
     */
    public int getSectionCnt(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getSectionCnt "+moduleKey);
        int cnt=0;
        if(moduleKey.equals(RIGHTPA))
        	cnt=m_RightPAs.size();
        else if(moduleKey.equals(LEFTPA))
        	cnt=m_LeftPAs.size();
        else if(moduleKey.equals(RIGHTSEC))
        	cnt=m_RightSections.size();
        else if(moduleKey.equals(LEFTSEC))
        	cnt=m_LeftSections.size();
        return cnt;
    }
    
    
    /**
     * Unlike getRendRotatedRightPASections and its siblings, this passes the unrotated list,
     * before the side's matrix, to rendRotateVecPoints.
     */
    public ArrayList<Vec3[]> getRendRotatedSections(String moduleKey){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:getRendRotatedSections "+moduleKey);
        ArrayList<Vec3[]> sections=null;
        if(moduleKey.equals(RIGHTPA))
        	sections=m_RightPAs;
        else if(moduleKey.equals(LEFTPA))
        	sections=m_LeftPAs;
        else if(moduleKey.equals(RIGHTSEC))
            sections=m_RightSections;
        else if(moduleKey.equals(LEFTSEC))
            sections=m_LeftSections;
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(sections);
    }
    
    /**
     * Entry from the rotated list; an out-of-range index makes ArrayList.get throw
     * IndexOutOfBoundsException, and an unknown key leaves sections null, so the call throws
     * NullPointerException.
     */
    public Vec3[] getSection(int index, String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getSection "+moduleKey);
        ArrayList<Vec3[]> sections=null;
        if(moduleKey.equals(RIGHTPA))
        	sections=m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
        	sections=m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections=m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
        	sections=m_LeftSectionsRot;
        return sections.get(index);
    }
    
    
    /**
     * Any key other than the first three returns the left crossing index.
     */
    public int getCurrentSection(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentSection "+moduleKey);
        if(moduleKey.equals(RIGHTPA))
        	return  m_CurrentRightPASection;
        else if(moduleKey.equals(LEFTPA))
            return m_CurrentLeftPASection;
        else if(moduleKey.equals(RIGHTSEC))
            return m_CurrentRightSection;
        else //LEFTSEC
        	return m_CurrentLeftSection;
    }

    /**
     * Current index of the other set on the same side; any key other than the first three returns
     * the left PA index.
     */
    public int getCurrentCrossingSection(String moduleKey) {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentCrossingSection "+moduleKey);
        if(moduleKey.equals(RIGHTPA))
        	return  m_CurrentRightSection;
        else if(moduleKey.equals(LEFTPA))
            return m_CurrentLeftSection;
        else if(moduleKey.equals(RIGHTSEC))
            return m_CurrentRightPASection;
        else //LEFTSEC
        	return m_CurrentLeftPASection;
    }
    
    public int getCurrentRightPASection() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentRightPASection");
        return m_CurrentRightPASection;
    }
    public int getCurrentLeftPASection() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentLeftPASection");
        return m_CurrentLeftPASection;
    }
    
    public int getCurrentRightSection() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentRightSection");
        return m_CurrentRightSection;
    }
    public int getCurrentLeftSection() {
    	if(m_Debug)
            System.out.println("SliceControllerTMJ:getCurrentLeftPASection");
        return m_CurrentLeftSection;
    }

    /**
     * Stores slice only when the set has entries; PA keys check the unrotated list and crossing
     * keys the rotated one. slice is not checked against the list size, and event 31 fires in
     * every case.
     */
    public void setSectionalSlice(int slice, boolean adjusting, String moduleKey) {
        if(m_Debug)
            System.out.println("SliceControllerTMJ:setSectionalSlice "+moduleKey);
        if(moduleKey.equals(RIGHTPA)){
            if(m_RightPAs.size()>0)
                m_CurrentRightPASection=slice;
        }
        else if(moduleKey.equals(LEFTPA)){
            if(m_LeftPAs.size()>0)
                m_CurrentLeftPASection=slice;
        }
        else if(moduleKey.equals(RIGHTSEC)){
            if(m_RightSectionsRot.size()>0)
                m_CurrentRightSection=slice;
        }
        else if(moduleKey.equals(LEFTSEC)){
            if(m_LeftSectionsRot.size()>0)
                m_CurrentLeftSection=slice;
        }   
        fireSliceChangeEvent(31,adjusting,moduleKey);
    }

    /**
     * A missing key gets a new grid and event 29; an existing grid is replaced only when the panel
     * or row count differs, so a focus-only change such as 5,1,2 to 5,1,3 stores nothing and fires
     * nothing.
     */
    public void setPanelGrid(int count, int rows, int focus, String moduleKey) {
    	if(!m_GridInfo.containsKey(moduleKey)){
    		m_GridInfo.put(moduleKey,new Grid(moduleKey,count,rows,focus));
    		fireSliceChangeEvent(29, moduleKey);
    	}
    	else{
    		Grid g=m_GridInfo.get(moduleKey);
    		int panelCnt=g.getPanelCnt();
    		int rowCnt=g.getRowCnt();
    		if(panelCnt!=count || rowCnt!=rows){
    			m_GridInfo.remove(g);
    			m_GridInfo.put(moduleKey,new Grid(moduleKey,count,rows,focus));
    			fireSliceChangeEvent(29, moduleKey);
    		}
    	}
    }
    
    /**
     * A missing key gets a fresh single-panel grid that is not stored.
     */
    public Grid getPanelGrid(String moduleKey){
    	if(m_GridInfo.containsKey(moduleKey))
    		return m_GridInfo.get(moduleKey);
    	else
    		return new Grid(moduleKey,1,1,0);
    }

    /**
     * Grid of the other set on the same side; null for an unknown key.
     */
    public Grid getCrossingPanelGrid(String moduleKey){
    	if(moduleKey.equals(RIGHTPA))
    		return getPanelGrid(RIGHTSEC);
    	else if(moduleKey.equals(LEFTPA))
    		return getPanelGrid(LEFTSEC);
    	else if(moduleKey.equals(RIGHTSEC))
    		return getPanelGrid(RIGHTPA);
    	else if(moduleKey.equals(LEFTSEC))
    		return getPanelGrid(LEFTPA);
    	else
    		return null;
    }
    
    /**
     * cubeExplored and cubeTurned only fire events 22 and 19; no field here changes.
     */
    public void cubeExplored(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:cubeExplored");
        fireSliceChangeEvent(22,false);
    }
    public void cubeTurned(){
        if(m_Debug)
            System.out.println("SliceControllerTMJ:cubeTurned");
        fireSliceChangeEvent(19,false);
    }
    
}
