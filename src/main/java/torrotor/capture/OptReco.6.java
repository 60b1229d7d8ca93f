package torrotor.capture;

import java.awt.image.ImageObserver;
import java.util.ArrayList;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;

public class OptReco implements ImageObserver
{
  ArrayList[][][] volume;
  volatile boolean averaging=false;

  byte[][] filter_dirs=null;
  float[][] filter_unitxs=null;
  float[][] filter_unitys=null;
  int [][][] point_masks=null;
  int [][] mask_xs=null;
  int [][] mask_ys=null;
  int [][] mask_ws=null;

  int fcount;

  // Averages the volume points along the selected directions (or along the normal) into a
  // temporary volume using one thread per processor, then copies or regrids the result back.
  private int averageVolumePoints(boolean fxdir,boolean fydir,boolean fxy1dir,boolean fxy2dir,boolean calcdir,boolean blur3x3x3,Vector3f normal,ArrayList [][] [] volume,ArrayList<Point3i> points,boolean regrid)
  {
    // averaging is volatile so that other threads can see that a pass is running. It is cleared
    // only on normal completion; an exception leaves it true.
    averaging=true;
    if(normal!=null)
    {
      // normalize() modifies the caller's vector in place. A zero-length normal gives NaN
      // components.
      normal.normalize();
      System.out.println("Normal:"+normal);
    }
    System.out.println("temp alloc");
    ArrayList[][][] tvolume;
    int z;
    int y;
    int x;
    // The volume is fixed at 300 z by 350 y by 350 x. Every bound check below hard-codes these
    // sizes, so callers must pass a volume of the same shape.
    tvolume=new ArrayList[300][350][350];

    System.out.println("filter start");
    int zcent=150;
    int ycent=95;
    int xcent=175;
    // The direction tables depend only on (y,x) and the fixed centre. They are built on the first
    // call and reused by later calls.
    if(filter_dirs==null)
    {
      filter_dirs=new byte[350][350];
      filter_unitxs=new float[350][350];
      filter_unitys=new float[350][350];
      Point2f cent=new Point2f(0,0);
      for(y=0;y<350;y++)
      {
        for(x=0;x<350;x++)
        {
          int xdi=x-xcent;
          int ydi=y-ycent;
          float angle=calcAngle(xdi,ydi);
          // Angle buckets of 11.25 degrees give 32 sectors for 0..360. filter_dirs is written here
          // but not read in this method.
          filter_dirs[y][x]=(byte) (angle/11.25f);
          Point2f p=new Point2f(xdi,ydi);
          // At the centre pixel (175,95) the distance is 0, so the unit vector becomes NaN. A
          // direction filter there with no normal gets NaN positions, which cast to voxel 0.
          float l=p.distance(cent);
          p.scale(1.0f/l); //length
          filter_unitxs[y][x]=p.x;
          filter_unitys[y][x]=p.y;
        }
      }
    }

    // The 16 nine-by-nine line masks step through directions. Each holds nine taps with weights
    // 1,1,2,3,4,3,2,1,1 (sum 18), centred on (4,4).
    if(point_masks==null)
    {
      point_masks=new int[16][][];
      point_masks[0]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{1,1,2,3,4,3,2,1,1},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[1]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,1,1},
        new int[]{0,0,2,3,4,3,2,0,0},
        new int[]{1,1,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[2]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,1},
        new int[]{0,0,0,0,0,0,2,1,0},
        new int[]{0,0,0,3,4,3,0,0,0},
        new int[]{0,1,2,0,0,0,0,0,0},
        new int[]{1,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[3]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,1},
        new int[]{0,0,0,0,0,0,0,1,0},
        new int[]{0,0,0,0,0,3,2,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,2,3,0,0,0,0,0},
        new int[]{0,1,0,0,0,0,0,0,0},
        new int[]{1,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[4]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,1},
        new int[]{0,0,0,0,0,0,0,1,0},
        new int[]{0,0,0,0,0,0,2,0,0},
        new int[]{0,0,0,0,0,3,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,3,0,0,0,0,0},
        new int[]{0,0,2,0,0,0,0,0,0},
        new int[]{0,1,0,0,0,0,0,0,0},
        new int[]{1,0,0,0,0,0,0,0,0}
      };
      point_masks[5]=new int[][] {
        new int[]{0,0,0,0,0,0,0,1,0},
        new int[]{0,0,0,0,0,0,1,0,0},
        new int[]{0,0,0,0,0,2,0,0,0},
        new int[]{0,0,0,0,0,3,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,3,0,0,0,0,0},
        new int[]{0,0,0,2,0,0,0,0,0},
        new int[]{0,0,1,0,0,0,0,0,0},
        new int[]{0,1,0,0,0,0,0,0,0}
      };
      point_masks[6]=new int[][] {
        new int[]{0,0,0,0,0,0,1,0,0},
        new int[]{0,0,0,0,0,1,0,0,0},
        new int[]{0,0,0,0,0,2,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,2,0,0,0,0,0},
        new int[]{0,0,0,1,0,0,0,0,0},
        new int[]{0,0,1,0,0,0,0,0,0}
      };
      point_masks[7]=new int[][] {
        new int[]{0,0,0,0,0,1,0,0,0},
        new int[]{0,0,0,0,0,1,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,1,0,0,0,0,0},
        new int[]{0,0,0,1,0,0,0,0,0}
      };
      point_masks[8]=new int[][] {
        new int[]{0,0,0,0,1,0,0,0,0},
        new int[]{0,0,0,0,1,0,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,0,1,0,0,0,0},
        new int[]{0,0,0,0,1,0,0,0,0}
      };
      point_masks[9]=new int[][] {
        new int[]{0,0,0,1,0,0,0,0,0},
        new int[]{0,0,0,1,0,0,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,2,0,0,0,0},
        new int[]{0,0,0,0,0,1,0,0,0},
        new int[]{0,0,0,0,0,1,0,0,0}
      };
      point_masks[10]=new int[][] {
        new int[]{0,0,1,0,0,0,0,0,0},
        new int[]{0,0,0,1,0,0,0,0,0},
        new int[]{0,0,0,2,0,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,3,0,0,0,0},
        new int[]{0,0,0,0,0,2,0,0,0},
        new int[]{0,0,0,0,0,1,0,0,0},
        new int[]{0,0,0,0,0,0,1,0,0}
      };
      point_masks[11]=new int[][] {
        new int[]{0,1,0,0,0,0,0,0,0},
        new int[]{0,0,1,0,0,0,0,0,0},
        new int[]{0,0,0,2,0,0,0,0,0},
        new int[]{0,0,0,3,0,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,0,3,0,0,0},
        new int[]{0,0,0,0,0,2,0,0,0},
        new int[]{0,0,0,0,0,0,1,0,0},
        new int[]{0,0,0,0,0,0,0,1,0}
      };
      point_masks[12]=new int[][] {
        new int[]{1,0,0,0,0,0,0,0,0},
        new int[]{0,1,0,0,0,0,0,0,0},
        new int[]{0,0,2,0,0,0,0,0,0},
        new int[]{0,0,0,3,0,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,0,3,0,0,0},
        new int[]{0,0,0,0,0,0,2,0,0},
        new int[]{0,0,0,0,0,0,0,1,0},
        new int[]{0,0,0,0,0,0,0,0,1}
      };
      point_masks[13]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{1,0,0,0,0,0,0,0,0},
        new int[]{0,1,0,0,0,0,0,0,0},
        new int[]{0,0,2,3,0,0,0,0,0},
        new int[]{0,0,0,0,4,0,0,0,0},
        new int[]{0,0,0,0,0,3,2,0,0},
        new int[]{0,0,0,0,0,0,0,1,0},
        new int[]{0,0,0,0,0,0,0,0,1},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[14]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{1,0,0,0,0,0,0,0,0},
        new int[]{0,1,2,0,0,0,0,0,0},
        new int[]{0,0,0,3,4,3,0,0,0},
        new int[]{0,0,0,0,0,0,2,1,0},
        new int[]{0,0,0,0,0,0,0,0,1},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      point_masks[15]=new int[][] {
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{1,1,0,0,0,0,0,0,0},
        new int[]{0,0,2,3,4,3,2,0,0},
        new int[]{0,0,0,0,0,0,0,1,1},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0},
        new int[]{0,0,0,0,0,0,0,0,0}
      };
      mask_xs=new int[16][9];
      mask_ys=new int[16][9];
      mask_ws=new int[16][9];
      // Each mask is flattened into parallel tap lists of x, y and weight. This relies on every
      // mask having exactly nine nonzero cells to fit the nine slots; a tenth would overflow the
      // array.
      for(int i=0;i<point_masks.length;i++)
      {
        int j=0;
        for(y=0;y<9;y++)
        {
          for(x=0;x<9;x++)
          {
            if(point_masks[i][y][x]>0)
            {
              mask_xs[i][j]=x;
              mask_ys[i][j]=y;
              mask_ws[i][j]=point_masks[i][y][x];
              j++;
            }
          }
        }
      }
    }


    System.out.println("inner loop start");
    int cpus=Runtime.getRuntime().availableProcessors();
    Thread[] threads=new Thread[cpus];
    // Integer division. If there are more than 300 processors, zstep is 0 and every slab except
    // the last is empty.
    int zstep=300/cpus;
    
    // In point mode only the listed voxels are rewritten, so tvolume is first filled with the
    // current lists. Every untouched voxel then survives the copy-back or regrid unchanged.
    if(points!=null)
    {
      for(z=0;z<300;z++)
      {
        for(y=0;y<350;y++)
        {
          for(x=0;x<350;x++)
          {
            tvolume[z][y][x]=volume[z][y][x];
          }
        }
      }
    }

    // Each thread owns a z slab [startz, stopz), so the threads write disjoint parts of tvolume,
    // while the reads from volume may cross slab edges. This is sound only because no thread
    // writes to volume during the parallel phase.
    for(int t=0;t<cpus;t++)
    {
      // Slab 0 starts at z=1, so plane z=0 is never filtered. With points==null that plane keeps a
      // null entry in tvolume, and the copy-back then clears volume[0].
      final int startz=(t==0 ? 1 : t*zstep);
      // The last slab runs to 300 to absorb the remainder of 300/cpus. For example, with 7 cpus
      // zstep=42, slabs 0..5 end at 252 and slab 6 covers 252..299.
      final int stopz=(t==cpus-1 ? 300 : (t+1)*zstep);
    
      threads[t]=new Thread(new Runnable()
      {
        public void run()
        {
          int z;
          int y;
          int x;
          int xx;
          int yy;
          int zz;
          // Every thread walks the same points list and ignores its slab, so each listed voxel is
          // processed once per cpu. Voxels are only updated when calcdir is set and a normal is
          // given; otherwise point mode changes nothing.
          if(points!=null)
          {
            for(Point3i p : points)
            {
              x=p.x;
              y=p.y;
              z=p.z;
              final ArrayList pulla=volume[z][y][x];
              
              if(pulla!=null && pulla.size()>0 && calcdir&&normal!=null)
              {
                normalAveInner(tvolume,x,y,z,pulla,normal,volume);
              }
            }
          }
          else
          {
          boolean xdir=fxdir;
          boolean ydir=fydir;
          boolean xy1dir=fxy1dir;
          boolean xy2dir=fxy2dir;
          for(z=startz;z<stopz;z++)
          {
            for(y=0;y<350;y++)
            {
              for(x=0;x<350;x++)
              {
                ArrayList pulla=volume[z][y][x];
                
                  // Each non-empty voxel list holds, in this order, a Point4f (index 0), a Point4d
                  // (index 1) and a Point3f (index 2). The casts below throw if that layout or
                  // order changes.
                  if(pulla!=null && pulla.size()>0)
                  {

                    if(calcdir&&normal!=null)
                    {
                      normalAveInner(tvolume,x,y,z,pulla,normal,volume);
                    }
                    else
                    {
                    // Copies are made so that accumulating into them never alters the source
                    // voxel, which other threads may still be reading as a neighbour.
                    Point4f avew=new Point4f((Point4f) pulla.get(0));
                    Point4d avep=new Point4d((Point4d) pulla.get(1));
                    Point3f aven=new Point3f((Point3f) pulla.get(2));
                    // The centre voxel always weighs 4. avec is the running total of weights, so
                    // after the divisions below each field is a weighted mean.
                    double avec=4;
                    final float origw=avew.w;
                    avew.scale(4);
                    avep.x*=4;
                    avep.y*=4;
                    avep.z*=4;
                    aven.x*=4;
                    aven.y*=4;
                    aven.z*=4;

                    // Direction mode turns off the four axis flags for the rest of this thread's
                    // run, because they are locals shared across loop iterations. The
                    // fxdir..fxy2dir arguments therefore have no effect when calcdir is set.
                    if(calcdir)
                    {
                      xdir=false;
                      ydir=false;
                      xy1dir=false;
                      xy2dir=false;
                      // With no normal, the step direction is the per-(y,x) unit vector pointing
                      // away from the filter centre (xcent, ycent), and it stays in-plane (uz=0).
                      float ux=filter_unitxs[y][x];
                      float uy=filter_unitys[y][x];
                      float uz=0;
                      if(normal!=null)
                      {
                        ux=normal.x;
                        uy=normal.y;
                        uz=normal.z;
                      }
                      float startx=x;
                      float starty=y;
                      float startz=z;
                      float w=4;
                      // The filter takes 20 unit steps backward and then 20 forward along the
                      // direction, rounding each to the nearest voxel. Every sample weighs 4, so
                      // with all 40 samples present avec = 4 + 40*4 = 164. Samples that round to
                      // the same voxel are counted more than once.
                      for(int i=0;i<20;i++)
                      {
                        startx-=ux;
                        starty-=uy;
                        startz-=uz;
                        int xx_1=(int)(startx+0.5f);
                        int yy_1=(int)(starty+0.5f);
                        int zz_1=(int)(startz+0.5f);
                        if(zz_1>=0&&zz_1<300&&yy_1>=0&&yy_1<350&&xx_1>=0&&xx_1<350)
                        {
                        pulla=volume[zz_1][yy_1][xx_1];
                        if(pulla!=null&&pulla.size()>0)
                        {
                          Point4f oldw=(Point4f) pulla.get(0);
                          Point4d oldp=(Point4d) pulla.get(1);
                          Point3f oldn=(Point3f) pulla.get(2);
                          avew.w+=oldw.w*w;
                          avew.x+=oldw.x*w;
                          avew.y+=oldw.y*w;
                          avew.z+=oldw.z*w;
                          avep.x+=oldp.x*w;
                          avep.y+=oldp.y*w;
                          avep.z+=oldp.z*w;
                          aven.x+=oldn.x*w;
                          aven.y+=oldn.y*w;
                          aven.z+=oldn.z*w;
                          avec+=w;
                        }
                        }
                      }
                      startx=x;
                      starty=y;
                      startz=z;
                      w=4;
                      for(int i=0;i<20;i++)
                      {
                        startx+=ux;
                        starty+=uy;
                        startz+=uz;
                        int xx_1=(int)(startx+0.5f);
                        int yy_1=(int)(starty+0.5f);
                        int zz_1=(int)(startz+0.5f);
                        if(zz_1>=0&&zz_1<300&&yy_1>=0&&yy_1<350&&xx_1>=0&&xx_1<350)
                        {
                        pulla=volume[zz_1][yy_1][xx_1];
                        if(pulla!=null&&pulla.size()>0)
                        {
                          Point4f oldw=(Point4f) pulla.get(0);
                          Point4d oldp=(Point4d) pulla.get(1);
                          Point3f oldn=(Point3f) pulla.get(2);
                          avew.w+=oldw.w*w;
                          avew.x+=oldw.x*w;
                          avew.y+=oldw.y*w;
                          avew.z+=oldw.z*w;
                          avep.x+=oldp.x*w;
                          avep.y+=oldp.y*w;
                          avep.z+=oldp.z*w;
                          aven.x+=oldn.x*w;
                          aven.y+=oldn.y*w;
                          aven.z+=oldn.z*w;
                          avec+=w;
                        }
                        }
                      }
                    }
                    // The 3x3x3 block includes the centre voxel itself, so with blur the centre
                    // counts 4+4=8. Each in-range, non-empty neighbour adds 4.
                    if(blur3x3x3)
                    {
                      int zzstart=z-1;
                      int zzstop=z+1;
                      int yystart=y-1;
                      int yystop=y+1;
                      int xxstart=x-1;
                      int xxstop=x+1;
                      // This local w shadows nothing outside the block; it is a double here but a
                      // float in the direction loop above.
                      double w=4;
                      for(zz=zzstart;zz<=zzstop;zz++)
                      {
                        for(yy=yystart;yy<=yystop;yy++)
                        {
                          for(xx=xxstart;xx<=xxstop;xx++)
                          {
                            if(zz>=0&&zz<300&&yy>=0&&yy<350&&xx>=0&&xx<350)
                            {
                            pulla=volume[zz][yy][xx];
                            if(pulla!=null&&pulla.size()>0)
                            {
                              Point4f oldw=(Point4f) pulla.get(0);
                              Point4d oldp=(Point4d) pulla.get(1);
                              Point3f oldn=(Point3f) pulla.get(2);
                              avew.w+=oldw.w*w;
                              avew.x+=oldw.x*w;
                              avew.y+=oldw.y*w;
                              avew.z+=oldw.z*w;
                              avep.x+=oldp.x*w;
                              avep.y+=oldp.y*w;
                              avep.z+=oldp.z*w;
                              aven.x+=oldn.x*w;
                              aven.y+=oldn.y*w;
                              aven.z+=oldn.z*w;
                              avec+=w;
                            }
                            }
                          }
                        }
                      }
                    }

                    // The diagonal and axis taps use weights 3, 2, 1, 1 for distances 1 to 4 on
                    // both sides, for a full sum of 14 per direction. Each bound check keeps the
                    // index inside 0..349. The normal field (index 2) is not accumulated here, yet
                    // it is still divided by avec below.
                    if(xy1dir&&x<349&&y<349)
                    {
                      pulla=volume[z][y+1][x+1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xy1dir&&x<348&&y<348)
                    {
                      pulla=volume[z][y+2][x+2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xy1dir&&x<347&&y<347)
                    {
                      pulla=volume[z][y+3][x+3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xy1dir&&x<346&&y<346)
                    {
                      pulla=volume[z][y+4][x+4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }

                    if(xy1dir&&x>0&&y>0)
                    {
                      pulla=volume[z][y-1][x-1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xy1dir&&x>1&&y>1)
                    {
                      pulla=volume[z][y-2][x-2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xy1dir&&x>2&&y>2)
                    {
                      pulla=volume[z][y-3][x-3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xy1dir&&x>3&&y>3)
                    {
                      pulla=volume[z][y-4][x-4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }

                    if(xy2dir&&x>0&&y<349)
                    {
                      pulla=volume[z][y+1][x-1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xy2dir&&x>1&&y<348)
                    {
                      pulla=volume[z][y+2][x-2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xy2dir&&x>2&&y<347)
                    {
                      pulla=volume[z][y+3][x-3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xy2dir&&x>3&&y<346)
                    {
                      pulla=volume[z][y+4][x-4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }

                    if(xy2dir&&x<349&&y>0)
                    {
                      pulla=volume[z][y-1][x+1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xy2dir&&x<348&&y>1)
                    {
                      pulla=volume[z][y-2][x+2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xy2dir&&x<347&&y>2)
                    {
                      pulla=volume[z][y-3][x+3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xy2dir&&x<346&&y>3)
                    {
                      pulla=volume[z][y-4][x+4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }


                    if(ydir&&y>0)
                    {
                      pulla=volume[z][y-1][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(ydir&&y<349)
                    {
                      pulla=volume[z][y+1][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xdir&&x>0)
                    {
                      pulla=volume[z][y][x-1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(xdir&&x<349)
                    {
                      pulla=volume[z][y][x+1];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*3.0;
                        avew.x+=oldw.x*3.0;
                        avew.y+=oldw.y*3.0;
                        avew.z+=oldw.z*3.0;
                        avep.x+=oldp.x*3;
                        avep.y+=oldp.y*3;
                        avep.z+=oldp.z*3;
                        avec+=3;
                      }
                    }
                    if(ydir&&y>1)
                    {
                      pulla=volume[z][y-2][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(ydir&&y>2)
                    {
                      pulla=volume[z][y-3][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(ydir&&y>3)
                    {
                      pulla=volume[z][y-4][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }


                    if(ydir&&y<348)
                    {
                      pulla=volume[z][y+2][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(ydir&&y<347)
                    {
                      pulla=volume[z][y+3][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(ydir&&y<346)
                    {
                      pulla=volume[z][y+4][x];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }

                    if(xdir&&x>1)
                    {
                      pulla=volume[z][y][x-2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xdir&&x>2)
                    {
                      pulla=volume[z][y][x-3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xdir&&x>3)
                    {
                      pulla=volume[z][y][x-4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }

                    if(xdir&&x<348)
                    {
                      pulla=volume[z][y][x+2];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w*2.0;
                        avew.x+=oldw.x*2.0;
                        avew.y+=oldw.y*2.0;
                        avew.z+=oldw.z*2.0;
                        avep.x+=oldp.x*2;
                        avep.y+=oldp.y*2;
                        avep.z+=oldp.z*2;
                        avec+=2;
                      }
                    }
                    if(xdir&&x<347)
                    {
                      pulla=volume[z][y][x+3];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    if(xdir&&x<346)
                    {
                      pulla=volume[z][y][x+4];
                      if(pulla!=null&&pulla.size()>0)
                      {
                        Point4f oldw=(Point4f) pulla.get(0);
                        Point4d oldp=(Point4d) pulla.get(1);
                        avew.w+=oldw.w;
                        avew.x+=oldw.x;
                        avew.y+=oldw.y;
                        avew.z+=oldw.z;
                        avep.x+=oldp.x;
                        avep.y+=oldp.y;
                        avep.z+=oldp.z;
                        avec+=1;
                      }
                    }
                    // The colour channels are normalised by the weight total. The direction flags
                    // below then overwrite x, y and z with a fixed colour scaled by the averaged
                    // w, and when several flags are set the last one wins.
                    avew.x/=avec;
                    avew.y/=avec;
                    avew.z/=avec;
                    avew.w/=avec;

                    if(ydir)
                    {
                      avew.x=255*avew.w;
                      avew.y=0*avew.w;
                      avew.z=0*avew.w;
                    }
                    if(xdir)
                    {
                      avew.x=0*avew.w;
                      avew.y=255*avew.w;
                      avew.z=0*avew.w;
                    }
                    if(xy1dir)
                    {
                      avew.x=0*avew.w;
                      avew.y=0*avew.w;
                      avew.z=255*avew.w;
                    }
                    if(xy2dir)
                    {
                      avew.x=255*avew.w;
                      avew.y=0*avew.w;
                      avew.z=255*avew.w;
                    }
                    avep.x/=avec;
                    avep.y/=avec;
                    avep.z/=avec;
                    aven.x/=avec;
                    aven.y/=avec;
                    aven.z/=avec;
                    // The result is stored as a new list in the same three-element layout, so
                    // tvolume entries can be read back like volume entries.
                    ArrayList npulla=new ArrayList();
                    npulla.add(avew);
                    npulla.add(avep);
                    npulla.add(aven);
                    tvolume[z][y][x]=npulla;
                    } // not calcdir
                  } // pulla!=null
              } // x
            } // y
          } // z
          }
        } // run
      } );
      threads[t].start();
    }
    // An interrupted join is swallowed, and the method goes on without waiting for that thread. In
    // that case the copy-back can read a partly written tvolume.
    for(int t=0;t<cpus;t++)
    {
      try
      {
        threads[t].join();
      }
      catch(InterruptedException ex)
      {
      }
    }
    // With regrid, tvolume is handed to regridPoints instead of being copied element by element.
    // Without it, every voxel of volume is replaced, and voxels left null in tvolume become null.
    if(regrid==true)
    {
      regridPoints(volume,tvolume);
    }
    else
    {
    for(z=0;z<300;z++)
    {
      for(y=0;y<350;y++)
      {
        for(x=0;x<350;x++)
        {
          volume[z][y][x]=tvolume[z][y][x];
        }
      }
    }
    }

    averaging=false;
    System.out.println("filter stop:"+fcount);
    // fcount is a field that is only returned here and is never changed in this method.
    return fcount;
  }

}
