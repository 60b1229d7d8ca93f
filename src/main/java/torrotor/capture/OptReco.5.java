package torrotor.capture;

import drabero.CalibrationToolkit;

import obrevex.ObreVex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import tallelio.MAT;

/**
 * Rebuilds 3D laser-line geometry for two camera views, matches pixels between views by nearest
 * line approach, and averages voxel cells along surface normals.
 */
public class OptReco implements ImageObserver{

    ObreVex fs=null;

    MAT Mw;
    ArrayList volume[][][];

    int removed = 0;
    int kept = 0;

     boolean first = true;

    JPanel pottes;

    /**
     * Fills shortest_lines with one row per pixel of the first view (index y*w+x). Each row holds
     * up to 900 pixel indices of the second view, in order of increasing line-to-line gap. Unused
     * slots stay 0. The per-camera fields are checked first, so each camera is computed or loaded
     * at most once per instance.
     */
    private void calculateClosestLines(int h, int w, MAT fc, MAT cc, MAT kc, MAT alpha_c, MAT Nlaser, double p_laser, double dTheta, MAT R0, MAT T0, MAT Pcor, MAT Ncor, double imageNo, double imageNo2, double i0, int camera) {
    if((camera==0)&&(shortest_lines_0!=null)){
        shortest_lines=shortest_lines_0;
        return;
    }
    if((camera==1)&&(shortest_lines_1!=null)){
        shortest_lines=shortest_lines_1;
        return;
    }
    this.first=false;

    // cached result file, falling back to the one for the same image distance starting at image 222
    String filename="shortest_lines_"+imageNo+"_"+imageNo2+"."+camera+".bin";
    File file = new File(filename);
    if(!file.exists()){
        filename="shortest_lines_"+222f+"_"+(222f+(imageNo2-imageNo))+"."+camera+".bin";
    }
    try {
        ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(filename));
        shortest_lines = (int[][]) ( (int[][]) inputStream.readObject());
        inputStream.close();
        if(camera==0){
            shortest_lines_0=shortest_lines;
        }
        else{
            shortest_lines_1=shortest_lines;
        }
        System.out.println("Using:"+filename);
        return;
    } catch (Exception ex) {
        ex.printStackTrace();
    }

        System.out.println("Calculate closest line intersections start");
    ArrayList<Vector3d> points1 = new  ArrayList<Vector3d>();
    ArrayList<Color>colors1 = new  ArrayList<Color>();
    ArrayList<Float>weights1 = new  ArrayList<Float>();
    ArrayList<int[]>coords1 = new  ArrayList<int[]>();


        // (h/2)^2 is the largest squared row distance from the centre. For h=480 it is 57600.
        double maxweight = h/2.0*(h/2.0);
    double[]Y=new double[ w ];
    double[]X=new double[ w ];
    double[]F=new double[ w ];


    double theta = dTheta * (imageNo - i0);
    MAT[] rotcam = ObreVex.rotateCamera(R0, T0, Pcor, Ncor, theta);
    MAT Rn = rotcam[0], Tn = rotcam[1];

    // Rows are split into equal bands, and the last thread also takes the remainder rows. If h <
    // cpus, ystep is 0 and the last thread does every row.
    int cpus=Runtime.getRuntime().availableProcessors();
    Thread[]threads=new Thread[cpus];
    int ystep=h/cpus;

    ArrayList<Vector3d>points_t[]=new  ArrayList[cpus];
    ArrayList<Color>colors_t[]=new  ArrayList[cpus];
    ArrayList<Float>weights_t[]=new  ArrayList[cpus];

    for (int t=0;t<cpus;t++){
        int startii=t*ystep;
        int stopii=(t==cpus-1)?h:(t+1)*ystep;

        points_t[t]=new  ArrayList<Vector3d>();
        colors_t[t]=new  ArrayList<Color>();
        weights_t[t]=new  ArrayList<Float>();

        final int ft=t;
        // Each worker keeps its own X/Y/F buffers and output lists, so no list is shared while
        // threads run.
        threads[t]=new Thread(new Runnable(){
            @Override
                public void run(){

                        double[]Y=new double[ w ];
                        double[]X=new double[ w ];
                        double[]F=new double[ w ];

                for (int ii = startii; ii < stopii; ii++) {
                  int count = 0;
                  for (int i = 0; i < w - 0; i++) {
                    X[count] = i;
                    Y[count] = ii;
                    F[count] = 1f;

                    count++;
                  }
                  // Builds a 3xw matrix of homogeneous pixel coordinates (x, y, 1) for row ii.
                  MAT XYF = MAT.MAT(MAT.MAT(X), MAT.$, MAT.MAT(Y), MAT.$, MAT.MAT(F));

                  MAT XY = CalibrationToolkit.normalize_pixel2(XYF.get(MAT.range(1, 2), MAT.$), fc, cc, kc, alpha_c);

                  MAT op = MAT.MAT(0, 0, 0).transp();
                  int n = MAT.columns(XYF);
                  for (int row = 0; row < n; row++) {
                    if(F[row]!=0) {
                      {
                        double xp = XY.gets(1, (row + 1)), yp = XY.gets(2, (row + 1));
                        MAT wp = MAT.MAT(xp, yp, 1).transp();

                        // Every pixel adds two points, in this order: the point where the ray
                        // meets the laser plane, then a second point on the same ray. Both are in
                        // world coordinates. Later code relies on pixel p being at list indices 2p
                        // and 2p+1.
                        MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);
                        P = CalibrationToolkit.toCalib(P, Rn, Tn);
                        P = fs.transform(Mw, P);

                        Vector3d po =new Vector3d((float)MAT.scalar(P.get(1)),(float)MAT.scalar(P.get(2)),(float)MAT.scalar(P.get(3)));
                        points_t[ft].add(po);

                        MAT P2 = CalibrationToolkit.toCalib(wp, Rn, Tn);
                        P2 = fs.transform(Mw, P2);
                        Vector3d po2 =new Vector3d((float)MAT.scalar(P2.get(1)),(float)MAT.scalar(P2.get(2)),(float)MAT.scalar(P2.get(3)));                    
                        points_t[ft].add(po2);

                        double ypos = ii;
                        double xpos = X[row];
                        ypos-=(h/2f);
                        xpos-=(w/2f);

                        if(ypos<0) ypos=-ypos;
                        if(xpos<0) xpos=-xpos;

                        // Weight falls from 2 on the centre row to 1 at the top and bottom edges.
                        // For h=480 and a row 120 from the centre: (57600-14400)/57600+1 = 1.75.
                        Float we = (new Float(((maxweight-(ypos*ypos))/maxweight)+1.0f));
                        weights_t[ft].add(we);
                      }
                      
                    }
                  }

              }
            }
          });
          threads[t].start();
      } // for

      // Results are appended in thread order, and each thread covers an ascending band of rows.
      // This keeps points1 in row-major pixel order.
      for(int t=0;t<cpus;t++){
        try{
        threads[t].join();
        }catch(InterruptedException  ex){}
        
        colors1.addAll(colors_t[t]);
        points1.addAll(points_t[t]);
        weights1.addAll(weights_t[t]);
      }


    // Same reconstruction for the second image, using the camera rotated to imageNo2.
    theta = dTheta * (imageNo2 - i0);
    rotcam = ObreVex.rotateCamera(R0, T0, Pcor, Ncor, theta);
    MAT Rn2 = rotcam[0], Tn2 = rotcam[1];

    ArrayList<Vector3d> points2 = new  ArrayList<Vector3d>();
    for (int t=0;t<cpus;t++){
        int startii=t*ystep;
        int stopii=(t==cpus-1)?h:(t+1)*ystep;

        points_t[t]=new  ArrayList<Vector3d>();

        final int ft=t;
        threads[t]=new Thread(new Runnable(){
            @Override
                public void run(){

                        double[]Y=new double[ w ];
                        double[]X=new double[ w ];
                        double[]F=new double[ w ];

                for (int ii = startii; ii < stopii; ii++) {
                  int count = 0;
                  for (int i = 0; i < w - 0; i++) {
                    X[count] = i;
                    Y[count] = ii;
                    F[count] = 1f;

                    count++;
                  }
                  MAT XYF = MAT.MAT(MAT.MAT(X), MAT.$, MAT.MAT(Y), MAT.$, MAT.MAT(F));

                  MAT XY = CalibrationToolkit.normalize_pixel2(XYF.get(MAT.range(1, 2), MAT.$), fc, cc, kc, alpha_c);

                  MAT op = MAT.MAT(0, 0, 0).transp();
                  int n = MAT.columns(XYF);
                  for (int row = 0; row < n; row++) {
                    if(F[row]!=0) {
                      {
                        double xp = XY.gets(1, (row + 1)), yp = XY.gets(2, (row + 1));
                        MAT wp = MAT.MAT(xp, yp, 1).transp();

                        MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);
                        P = CalibrationToolkit.toCalib(P, Rn2, Tn2);
                        P = fs.transform(Mw, P);

                        Vector3d po =new Vector3d((float)MAT.scalar(P.get(1)),(float)MAT.scalar(P.get(2)),(float)MAT.scalar(P.get(3)));
                        points_t[ft].add(po);

                        MAT P2 = CalibrationToolkit.toCalib(wp, Rn2, Tn2);
                        P2 = fs.transform(Mw, P2);
                        Vector3d po2 =new Vector3d((float)MAT.scalar(P2.get(1)),(float)MAT.scalar(P2.get(2)),(float)MAT.scalar(P2.get(3)));                    
                        points_t[ft].add(po2);
                      }
                          }
                        }

              }
            }
          });
          threads[t].start();
    } // for
    
    for(int t=0;t<cpus;t++){
        try{
        threads[t].join();
        }catch(InterruptedException  ex){}

        points2.addAll(points_t[t]);
    }

    // Allocated before the viewer opens, so the viewer paints the array while it is still being
    // filled.
    shortest_lines = new int[ w * h ][900];
    this.startLineClicker( w,h);

      // Matching only runs when both views produced the same number of points, which is w*h*2 for
      // equal sizes. Otherwise shortest_lines stays all 0 but is still written to the file.
      if (points1.size() == points2.size()) {
        System.out.println("W:" + w + ":H:" +h + ":PSIZE:"+points1.size()+":W*H*2:"+(w*h*2));

        threads=new Thread[cpus];
        
        int istep=h/cpus;

        for (int t=0;t<cpus;t++){
            final int starti=(t==0)?0:t*istep;
            final int stopi=(t==cpus-1)?h:(t+1)*istep;
            // Band edges are rounded down to even rows. A thread whose stop is odd skips its last
            // row, and the next thread starts one row earlier to cover it. With odd h, the last
            // row is not matched.
            final int fstarti=(t>0)?((starti%2)==1)?starti-1:starti:starti;
            final int fstopi=(stopi%2)==1?stopi-1:stopi;

            final int ft=t;
            threads[t]=new Thread(new Runnable(){
                @Override
                public void run(){

                Point3d res1 = new Point3d();
                Point3d res2 = new Point3d();                
                // Reused for every pixel. Each thread writes only the rows of shortest_lines for
                // its own pixels, so the threads never write to the same row.
                ArrayList<Vector3d> distances = new ArrayList<Vector3d>(w*h);
                    
                    for(int y=fstarti;y<fstopi;y++){
                        for(int x=0;x<w;x++){                    

                            int i = (y*w+x)*2;

                            Vector3d vs1=points1.get(i);
                            Vector3d vs2=points1.get(i+1);

                    distances.clear();            
                    int dd =0;
                    // lines of the second view within 30 columns of x, keyed by pixel index with squared gap as y
                    for(int yy=0;yy<h;yy++){
                        
                    for(int xx=x-30;xx<=x+30;xx++){
                        if((xx>=0)&&(xx<w)){
                            int ii=(yy*w+xx)*2;                            
                            Vector3d vd1=points2.get(ii);
                            Vector3d vd2=points2.get(ii+1);
                            // res1 and res2 receive the closest points on the two lines. Their
                            // midpoint is taken as the intersection, and their squared distance
                            // measures how well the lines match.
                            CalculateLineLineIntersection(vs1, vs2, vd1, vd2, res1, res2);

                            Point3d inte = new Point3d((res1.x + res2.x) / 2, (res1.y + res2.y) / 2, (res1.z + res2.z) / 2);
                                double ilen = (res1.x - res2.x) * (res1.x - res2.x) + (res1.y - res2.y) * (res1.y - res2.y) + (res1.z - res2.z) * (res1.z - res2.z);
                                
                                // Maps the midpoint into the 300x350x350 grid indices [z][y][x].
                                // Accepted ranges are z in [-10,20), y in [-17,18) and x in
                                // [-10,13.33), the last because of the 15x scale. Matches outside
                                // the grid are dropped.
                                int intez=(int)((inte.z+ 10) * 10);
                                int intey=(int)((inte.y + 17) * 10);
                                int intex=(int)((inte.x + 10) * 15);
                                
                                if((intez<0)||(intez>=300))continue;
                                if((intey<0)||(intey>=350))continue;
                                if((intex<0)||(intex>=350))continue;
                                
                                    // x stores the second-view pixel index (ii/2) and y stores the
                                    // squared gap.
                                    distances.add(new Vector3d(ii/2, ilen, 0));                                    
                                }
                            }

                    } // for yy

                            // Sorts by ascending gap, with nulls last. Equal gaps keep their order
                            // because Collections.sort is stable.
                            Collections.sort(distances, new Comparator<Vector3d>() {
                                        @Override
                                        public int compare(Vector3d v1, Vector3d v2) {
                                        if ((v1 == null) && (v2 == null)) {
                                        return 0;
                                        }
                                        if (v1 == null) {
                                        return 1;
                                        }
                                        if (v2 == null) {
                                        return -1;
                                        }
                                        if (v1.y < v2.y) {
                                        return -1;
                                        }
                                        if (v1.y == v2.y) {
                                        return 0;
                                        }
                                        return 1;
                                        }
                                    });
                                    // Keeps at most 900 candidates. Slots after m keep their
                                    // earlier value, which is 0 on a fresh array.
                                    int m = Math.min(distances.size(), 900);
                                    for (int j = 0; j < m; j++) {
                                        if (distances.get(j) == null) {
                                            shortest_lines[i / 2][j] = -1;
                                        } else {
                                            shortest_lines[i / 2][j] = (int) distances.get(j).x;
                                        }
                                    }                            

                        } // for x
                    } // for y
                        System.out.println("!");
                        }
                      });
                    threads[t].start();
                } // for

                for(int t=0;t<cpus;t++){
                    try{
                        threads[t].join();
                    }catch(InterruptedException  ex){}
                } // for

            System.out.println("Points to grid end");
        
    } 


    try {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
        oos.writeObject(shortest_lines);
        oos.close();
    } catch (Exception ex) {
        ex.printStackTrace();
    }
        System.out.println("Calculate closest line intersections stop");
  }

    private void startLineClicker(int w, int h) {


        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The image shares the raster's int array, so writing to mutanti changes the
                // picture directly.
                final BufferedImage mutant = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                final int[] mutanti = ((DataBufferInt) mutant.getRaster().getDataBuffer()).getData();


                JFrame dubbes = new JFrame();
                dubbes.setSize(new Dimension(w + 100, h + 100));


                pottes = new JPanel() {
                    @Override
                    public void paint(Graphics g) {
                        super.paint(g);
                        int count = 0;
                        java.util.Arrays.fill(mutanti, 0);
                        // Marks red every pixel that has a first candidate. A first candidate of
                        // pixel index 0 looks the same as no candidate.
                        for (int i = 0; i < w * h; i++) {
                            if (shortest_lines[i][0] != 0) {
                                mutanti[i] = 0xFF0000;
                                count++;
                            }
                        }
                        // shade the candidate pixels of the selected pixel by rank
                        if ((sello > 0) && (sello < mutanti.length)) {
                            int c = 0;
                            for (int j = 0; j < 900; j++) {
                                if (shortest_lines[sello][j] > 0) {
                                    // Blue shade by rank: rank 0 gets 255 and rank 899 gets 0. The
                                    // value only sets the low byte, so it is blue in TYPE_INT_RGB.
                                    // This local w hides the image width.
                                    double w = (double) j / 900.;
                                    int d = (int) ((1.0 - w) * 255.0);
                                    mutanti[shortest_lines[sello][j]] = d;
                                    c++;
                                }
                            }
                            mutanti[sello] = 0xFFFFFF;
                        }
                        g.setColor(Color.RED);
                        g.drawImage(mutant, 0, 0, null);
                        g.drawString("" + count, 20, 20);
                    }
                };
                pottes.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        System.out.println("SET:" + e.getY() + ":" + e.getX());

                        // The click maps to a row-major pixel index. It is only valid while the
                        // click falls inside the w x h image area, and the bound check in paint
                        // guards the rest.
                        sello = e.getY() * w + e.getX();
                        pottes.repaint();
                    }
                });
                pottes.setSize(new Dimension(w + 100, h + 100));
                pottes.setBackground(Color.DARK_GRAY);



                dubbes.add(pottes);

                dubbes.setVisible(true);


        }});
    }

    public int sello = 0;
    int[][] shortest_lines;
    int[][] shortest_lines_0;
    int[][] shortest_lines_1;
    volatile boolean averaging = false;

    /**
     * Each cell list holds, in order, a Point4f, a Point4d and a Point3f. The start values are
     * copied so the source cell is not changed. The result goes to tvolume, so later reads of
     * volume in the same pass still see unaveraged values.
     */
    private void normalAveInner(ArrayList tvolume[][][], int x, int y, int z, ArrayList pulla,Vector3f normal,ArrayList volume[][][]) {

        Point4f avew = new Point4f((Point4f) pulla.get(0));
        Point4d avep = new Point4d((Point4d) pulla.get(1));
        Point3f aven = new Point3f((Point3f) pulla.get(2));
        // Starts at 1 because the cell's own values are already in the sums.
        double avec=1.;


        double ux = (double)normal.x;
        double uy = (double)normal.y;
        double uz = (double)normal.z;

        // average the cells up to 10 steps backwards and forwards along the normal
        double startx = (double)x;
        double starty = (double)y;
        double startz = (double)z;
        for (int i = 0; i < 10; i++) {
            
            // Each step moves by the normal vector. A unit normal moves about one cell per step,
            // and a longer normal skips cells.
            startx-=ux;
            starty-=uy;
            startz-=uz;
            
            
            // Rounds to the nearest cell. Cells outside the 300x350x350 grid, null cells and empty
            // cells are skipped and do not add to avec.
            int xx = (int) (startx + 0.5);
            int yy = (int) (starty + 0.5);
            int zz = (int) (startz + 0.5);
            if ((zz >= 0) && (zz < 300)) {
                if ((yy >= 0) && (yy < 350)) {
                    if ((xx >= 0) && (xx < 350)) {
                        pulla = volume[zz][yy][xx];
                        if ((pulla != null) && (pulla.size() > 0)) {
                            Point4f oldw = (Point4f) pulla.get(0);
                            Point4d oldp = (Point4d) pulla.get(1);
                            Point3f oldn = (Point3f) pulla.get(2);
                            avew.w += oldw.w;
                            avew.x += oldw.x;
                            avew.y += oldw.y;
                            avew.z += oldw.z;
                            avep.x += oldp.x;
                            avep.y += oldp.y;
                            avep.z += oldp.z;
                            aven.x += oldn.x;
                            aven.y += oldn.y;
                            aven.z += oldn.z;
                            avec++;
                        }
                    }
                }
            }

        }

        startx = (double)x;
        starty = (double)y;
        startz = (double)z;
        for (int i = 0; i < 10; i++) {
                    
            startx+=ux;
            starty+=uy;
            startz+=uz;
            
            
            int xx = (int) (startx+ 0.5);
            int yy = (int) (starty + 0.5);
            int zz = (int) (startz + 0.5);
            if ((zz >= 0) && (zz < 300)) {
                if ((yy >= 0) && (yy < 350)) {
                    if ((xx >= 0) && (xx < 350)) {
                        pulla = volume[zz][yy][xx];
                        if ((pulla != null) && (pulla.size() > 0)) {
                            Point4f oldw = (Point4f) pulla.get(0);
                            Point4d oldp = (Point4d) pulla.get(1);
                            Point3f oldn = (Point3f) pulla.get(2);
                            avew.w += oldw.w;
                            avew.x += oldw.x;
                            avew.y += oldw.y;
                            avew.z += oldw.z;
                            avep.x += oldp.x;
                            avep.y += oldp.y;
                            avep.z += oldp.z;
                            aven.x += oldn.x;
                            aven.y += oldn.y;
                            aven.z += oldn.z;
                            avec++;
                        }
                    }
                }
            }

        }


                
        // Divides by the count of contributing cells, including the start cell. For example, 1 + 3
        // found cells gives avec = 4.
        avew.x = (float) (avew.x / avec);
        avew.y = (float) (avew.y / avec);
        avew.z = (float) (avew.z / avec);
        avew.w = (float) (avew.w / avec);
        avep.x /= avec;
        avep.y /= avec;
        avep.z /= avec;
        aven.x = (float) (aven.x / avec);
        aven.y = (float) (aven.y / avec);
        aven.z = (float) (aven.z / avec);
        ArrayList npulla = new ArrayList();
        npulla.add(avew);
        npulla.add(avep);
        npulla.add(aven);
        tvolume[z][y][x] = npulla;    
    }
    
    byte[][]filter_dirs = null;
    float[][]filter_unitxs = null;
    float[][]filter_unitys = null;

    int[][][]point_masks = null;
    int[][]mask_xs = null;
    int[][]mask_ys = null;
    int[][]mask_ws = null;
    
    int labc = 0;
    int fcount;

}
