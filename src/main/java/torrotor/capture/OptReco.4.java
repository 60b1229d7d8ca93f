package torrotor.capture;

import drabero.CalibrationToolkit;

import obrevex.ObreVex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import tallelio.MAT;

public class OptReco implements ImageObserver {
    
    ObreVex fs = null;
    
    Map<String,MAT> cals[];
    MAT Mw;
    ArrayList local_volume[][][];
    int volcount = 0;
    float avexshift = 0f;
    float aveyshift = 0f;
    float avexcount = 0f;
    float aveycount = 0f;
    float avenxshift = 0f;
    float avenyshift = 0f;
    float avenxcount = 0f;
    float avenycount = 0f;
    Vector3f frame_normal = new Vector3f();
    int shiftmax_y = 70;
    int patchmax = 7;
    int spatchmax = 4;
    boolean patch_holes = false;
    float previous_holes[] = null;

    int removed = 0;
    int kept = 0;
    int shortest_lines[][] = null;
    volatile boolean averaging = false;
    
    public void comparePair(BufferedImage i1,BufferedImage i2,int imageNo,int imageNo2,int cam) {
        
        Map<String,MAT> cal = cals[cam];
        MAT R0 = cal.get("Rc_1");
        MAT T0 = cal.get("Tc_1");
        MAT Pcor = cal.get("Pcor");
        MAT Ncor = cal.get("Ncor");
        double dTheta = MAT.scalar(cal.get("dtheta"));
        MAT fc = cal.get("fc");
        MAT cc = cal.get("cc");
        MAT kc = cal.get("kc");
        MAT alpha_c = cal.get("alpha_c");
        MAT lplane = cal.get("lplane");
        MAT Nlaser = lplane.get(MAT.range(1, 3));
        double p_laser = lplane.gets(4);
        double i0 = cal.get("Ino").gets(1);
        int w = i1.getWidth();
        int h = i1.getHeight();

        long t00 = System.nanoTime();
        calculateClosestLines(h, w, fc, cc, kc, alpha_c, Nlaser, p_laser, dTheta, R0, T0, Pcor, Ncor, imageNo, imageNo2, i0,cam);
        System.out.println("CALC_CLOSEST:"+(float)((System.nanoTime()-t00)/1000000d));

        // The rotation angle is the angle step times the distance of the image index from
        // reference index i0. For example, dTheta=0.5 with imageNo=10 and i0=4 gives 3.
        double theta = dTheta * (imageNo - i0);
        MAT Rn;
        MAT Tn;
        {
            ObreVex fs = this.fs;
            MAT[] rotcam = ObreVex.rotateCamera(R0,T0,Pcor,Ncor, theta);
            Rn = rotcam[0];
            Tn = rotcam[1];
        }
        
        int w2 = i2.getWidth();
        int h2 = i2.getHeight();
        
        // The closest lines are computed before this size check, so they are updated even when the
        // pair is rejected.
        if (w!=w2 || h!=h2) {
            return;
        }

        System.out.print("Compare:"+imageNo+":"+imageNo2+":"+i1.getType()+":"+w+":"+h+"->"+i2.getType()+":"+w2+":"+h2);

        BufferedImage argb1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ag2 = argb1.createGraphics();
        ag2.drawImage(i1, 0, 0, null);
        ag2.dispose();
        int argb1_data[] = ((DataBufferInt)argb1.getRaster().getDataBuffer()).getData();
        int a;
        for(int i=0;i<argb1_data.length;i++) {
            a = argb1_data[i];
            // Alpha is forced to opaque so that later Color and channel reads do not depend on the
            // transparency of the source.
            argb1_data[i] = a | 0xff000000;
        }

        blur(argb1_data,h,w);
        
        BufferedImage argb2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ag22 = argb2.createGraphics();
        ag22.drawImage(i2, 0, 0, null);
        ag22.dispose();
        int argb2_data[] = ((DataBufferInt)argb2.getRaster().getDataBuffer()).getData();
        for(int i=0;i<argb2_data.length;i++) {
            a = argb2_data[i];
            argb2_data[i] = a | 0xff000000;
        }

        blur(argb2_data,h,w);

        BufferedImage bw1 = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2 = bw1.createGraphics();
        g2.drawImage(i1, 0, 0, null);
        g2.dispose();

        BufferedImage bw2 = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g22 = bw2.createGraphics();
        g22.drawImage(i2, 0, 0, null);
        g22.dispose();

        int multip = 1;
        double multipd = 1d;
        // Halving rounds down, so an odd width or height loses its last column or row in the
        // coarse search.
        int sw = w / 2;
        int sh = h / 2;
        int swm1 = sw - 1;
        int shm1 = sh - 1;

        // half-size copies for the coarse search
        BufferedImage sbw1 = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg2 = sbw1.createGraphics();
        sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg2.drawImage(i1, 0, 0, sw, sh, null);
        sg2.dispose();  
        BufferedImage sbw2 = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg22 = sbw2.createGraphics();
        sg22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg22.drawImage(i2, 0, 0, sw, sh, null);
        sg22.dispose();

        System.out.println("Start Canny");
        CannyEdgeDetector detector = new CannyEdgeDetector();
        detector.setLowThreshold(0.4f);
        detector.setHighThreshold(4f);
        detector.setGaussianKernelWidth(4);
        detector.setSourceImage(sbw1);
        detector.process();
        BufferedImage edges = detector.getEdgesImage();
        int edge_array[] = ((DataBufferInt)edges.getRaster().getDataBuffer()).getData();
        float xgradc[] = detector.getXGradient();
        float ygradc[] = detector.getYGradient();
        float minxg = 9999999f;
        float maxxg = -9999999f;
        float avexg = 0f;
        float avexgc = 0f;
        for(int i=0;i<xgradc.length;i++) {
            if (xgradc[i]<minxg) { minxg = xgradc[i]; }
            if (xgradc[i]>maxxg) { maxxg = xgradc[i]; }
            avexg += xgradc[i];
            avexgc += 1;
        }
        try {
            File outputfile = new File("edges_small.png");
            ImageIO.write(edges, "png", outputfile);
        } catch (IOException e) {
        }
        System.out.println("Stop Canny:min:"+minxg+":max:"+maxxg+":ave:"+(avexg/avexgc));

        System.out.println("Start Canny");
        detector = new CannyEdgeDetector();
        detector.setLowThreshold(0.4f);
        detector.setHighThreshold(4f);
        detector.setGaussianKernelWidth(4);
        detector.setSourceImage(sbw2);
        detector.process();
        float xgradc2[] = detector.getXGradient();
        float ygradc2[] = detector.getYGradient();
        float minxg2 = 9999999f;
        float maxxg2 = -9999999f;
        float avexg2 = 0f;
        float avexgc2 = 0f;
        for(int i=0;i<xgradc2.length;i++) {
            if (xgradc2[i]<minxg2) { minxg2 = xgradc2[i]; }
            if (xgradc2[i]>maxxg2) { maxxg2 = xgradc2[i]; }
            avexg2 += xgradc2[i];
            avexgc2 += 1;
        }
        try {
            File outputfile = new File("edges_small2.png");
            ImageIO.write(edges, "png", outputfile);
        } catch (IOException e) {
        }
        System.out.println("Stop Canny:min:"+minxg2+":max:"+maxxg2+":ave:"+(avexg2/avexgc2));

        int d1[] = ((DataBufferInt)sbw1.getRaster().getDataBuffer()).getData();
        int d2[] = ((DataBufferInt)sbw2.getRaster().getDataBuffer()).getData();
        
        int sgidy1[] = new int[d1.length];
        int sgidx1[] = new int[d1.length];
        int sgidy2[] = new int[d1.length];
        int sgidx2[] = new int[d1.length];

        int sgidr1[] = new int[d1.length];
        int sgidg1[] = new int[d1.length];
        int sgidb1[] = new int[d1.length];
        int sgidr2[] = new int[d1.length];
        int sgidg2[] = new int[d1.length];
        int sgidb2[] = new int[d1.length];
        int aved1[] = new int[d1.length];
        int aved2[] = new int[d1.length];
        int saved1[] = new int[d1.length];
        int saved2[] = new int[d1.length];
        
        int sshiftmax_y = shiftmax_y / 2;
        int sshiftmax_x = 4;
        
        int sxshiftimagei[][] = new int[sh][sw];
        int syshiftimagei[][] = new int[sh][sw];
        int sxshiftimagei2[][] = new int[sh][sw];
        int syshiftimagei2[][] = new int[sh][sw];
        int sxshiftimagei3[][] = new int[sh][sw];
        int syshiftimagei3[][] = new int[sh][sw];

        int sxshiftimagei_inter[] = new int[argb1_data.length];
        int syshiftimagei_inter[] = new int[argb1_data.length];

        int cpus = Runtime.getRuntime().availableProcessors();  
        Thread threads[] = new Thread[cpus];
        // If there are more processors than rows, ystep is 0 and the last band covers the whole
        // height.
        int ystep = sh / cpus;
        for(int t=0;t<cpus;t++) {
            // The first band starts at row 1 and the last stops at sh-1, because the gradients
            // below read rows y-1 and y+1.
            final int starty = (t==0)?1:t * ystep;
            final int stopy = (t==cpus-1)?sh-1:(t+1) * ystep;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    
                    // Channel sums are also computed 2 rows beyond each band, since the gradient
                    // of a band's edge rows reads neighbouring rows.
                    int starty1 = starty-2;
                    if (starty1<0) { starty1 = 0; }
                    int stopy1 = stopy+2;
                    if (stopy1>sh) { stopy1 = sh; }
                    
                    for(int y=starty1;y<stopy1;y++) {
                        int yoff = y * sw;
                        for(int x=0;x<sw;x++) {
                            int c1 = d1[yoff+x];
                            int r = (c1 & 0x00ff0000) >> 16;
                            int g = (c1 & 0x0000ff00) >> 8;
                            int b = (c1 & 0x000000ff) >> 0;
                            sgidr1[yoff+x] = r;
                            sgidg1[yoff+x] = g;
                            sgidb1[yoff+x] = b;
                            aved1[yoff+x] = r+g+b;
                            
                            c1 = d2[yoff+x];
                            r = (c1 & 0x00ff0000) >> 16;
                            g = (c1 & 0x0000ff00) >> 8;
                            b = (c1 & 0x000000ff) >> 0;
                            sgidr2[yoff+x] = r;
                            sgidg2[yoff+x] = g;
                            sgidb2[yoff+x] = b;
                            aved2[yoff+x] = r+g+b;
                        }
                    }

                    // gradients with half-weighted diagonal terms
                    for(int y=starty;y<stopy;y++) {
                        int yoff = y * sw;
                        for(int x=1;x<sw-1;x++) {
                            
                            int yxoff = yoff + x;
                            int ixm1 = yxoff-1;
                            int ixp1 = yxoff+1;
                            int ixm1ym1x = yxoff-sw-1;
                            int ixm1yp1x = yxoff-sw+1;
                            int ixp1ym1x = yxoff+sw-1;
                            int ixp1yp1x = yxoff+sw+1;

                            int rgb1 = aved1[ixm1];
                            int rgb2 = aved1[ixp1];
                            int gxb = rgb1 - rgb2;
                            int gdiagx1 = aved1[ixm1ym1x] - aved1[ixp1yp1x];
                            int gdiagx2 = aved1[ixp1ym1x] - aved1[ixm1yp1x];
                            sgidx1[yxoff] = gxb + ((gdiagx1+gdiagx2)/2);

                            int iym1 = (y-1) * sw + x;
                            int iyp1 = (y+1) * sw + x;

                            rgb1 = aved1[iym1];
                            rgb2 = aved1[iyp1];
                            int gyb = rgb1 - rgb2;
                            int gdiagy1 = aved1[ixm1yp1x] - aved1[ixp1ym1x];
                            int gdiagy2 = aved1[ixm1ym1x] - aved1[ixp1yp1x];
                            sgidy1[yxoff] = gyb + ((gdiagy1+gdiagy2)/2);

                            rgb1 = aved2[ixm1];
                            rgb2 = aved2[ixp1];
                            gxb = rgb1 - rgb2;
                            gdiagx1 = aved2[ixm1ym1x] - aved2[ixp1yp1x];
                            gdiagx2 = aved2[ixp1ym1x] - aved2[ixm1yp1x];
                            sgidx2[yxoff] = gxb + ((gdiagx1+gdiagx2)/2);

                            rgb1 = aved2[iym1];
                            rgb2 = aved2[iyp1];
                            gyb = rgb1 - rgb2;
                            gdiagy1 = aved2[ixm1yp1x] - aved2[ixp1ym1x];
                            gdiagy2 = aved2[ixm1ym1x] - aved2[ixp1yp1x];
                            sgidy2[yxoff] = gyb + ((gdiagy1+gdiagy2)/2);
                        }
                    }
                }
            });
        
            threads[t].start();
        }
        
        for(int t=0;t<cpus;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ex) {
            }
        }

        // quantize each color channel to -1/0/1 around its average
        int ints[][] = new int[][] {sgidr1,sgidg1,sgidb1,sgidr2,sgidg2,sgidb2};
        for(int sgidr[] :ints) {
            int aver = 0;
            int d,v;
            int averc = 0;
            for(int i=0;i<sgidr.length;i++) {
                aver += sgidr[i];
                averc ++;
            }
        
            // averc equals the array length, so an empty image would throw on this integer
            // division.
            aver /= averc;

            System.out.println("aver:"+aver);
            for(int i=0;i<sgidr.length;i++) {
                v = sgidr[i];
                d = aver - v;
                // Each channel value becomes -1, 0 or 1 depending on whether it is at least 10
                // above, within 10 of, or at least 10 below the channel average.
                if (d>-10 && d<10) {
                    sgidr[i] = 0;
                }
                if (d<=-10) {
                    sgidr[i] = -1;
                }
                if (d>=10) {
                    sgidr[i] = 1;
                }
            }
        
        }

        int sshuy = sh - sshiftmax_y;
        int sswux = sw - 4;
        ArrayList<Point2i> dxxss = new ArrayList<Point2i>();
        int diamond_levels[] = new int[8];

        // offsets ordered by growing distance, counted per level
        for(int d=1;d<8;d++) {
            Point2i cur;
            int pairs = 0;
            for(int y=-10;y<=10;y++) {                    
                for(int x=-10;x<=10;x++) {
                    double dist = Math.sqrt(y*y+x*x);
                    if (dist<=d) {
                        cur = new Point2i(x,y);
                        if (!dxxss.contains(cur)) {
                            dxxss.add(cur);
                            pairs++;
                        }
                    }
                }
            }
            System.out.println("Diamond level:"+d+":"+pairs);
            diamond_levels[d-1] = pairs;
        }

        // The small neighbourhood uses rings 1-2, the medium one rings 1-4 and the large one rings
        // 1-6. Ring 7 is computed but not used.
        int quadd = diamond_levels[0] + diamond_levels[1];
        int normd = quadd + diamond_levels[2] + diamond_levels[3];
        int doubd = normd + diamond_levels[4] + diamond_levels[5];
        int diamox[] = new int[doubd];
        int diamoy[] = new int[doubd];
        for(int i=0;i<doubd;i++) { diamox[i] = dxxss.get(i).x; diamoy[i] = dxxss.get(i).y; }
        
        int minsum_image[][] = new int[sh][sw];
        
        if (shortest_lines!=null) {
            
            for(int t=0;t<cpus;t++) {
                int starty = (t==0)?0:t * ystep;
                int stopy = (t==cpus-1)?sh:(t+1) * ystep;
                final int dspatchmax = spatchmax*2;
                final int qspatchmax = spatchmax/2;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        for(int y=starty;y<stopy;y++) {
                            System.out.print(".");
                            for(int x=0;x<sw;x++) {
                                int nminsum = 999999999;
                                int nminshiftx = 0;
                                int nminshifty = 0;
                                int dminsum = 999999999;
                                int dminshiftx = 0;
                                int dminshifty = 0;
                                int qminsum = 999999999;
                                int qminshiftx = 0;
                                int qminshifty = 0;
                                int shifty,shiftx,addsum;
                                int gx,gy,gx2,gy2;
                                int bpos_y,bpos_x;

                                gx = sgidx1[y * sw + x];
                                gy = sgidy1[y * sw + x];
                                if (gx<0) { gx = -gx; }
                                if (gy<0) { gy = -gy; }
                                if (x>0) {
                                    gx2 = sgidx1[y * sw + x - 1];
                                    gy2 = sgidy1[y * sw + x - 1];
                                    if (gx2<0) { gx2 = -gx2; }
                                    if (gy2<0) { gy2 = -gy2; }
                                    gx += gx2;
                                    gy += gy2;
                                }
                                if (y>0) {
                                    gx2 = sgidx1[y * sw + x - sw];
                                    gy2 = sgidy1[y * sw + x - sw];
                                    if (gx2<0) { gx2 = -gx2; }
                                    if (gy2<0) { gy2 = -gy2; }
                                    gx += gx2;
                                    gy += gy2;
                                }
                                
                                // With little texture in the summed gradient magnitudes of this
                                // pixel and its left and upper neighbours, no match is tried and
                                // the shift is set to 0.
                                if ((gx+gy)<6) {
                                    minsum_image[y][x] = 0;
                                    sxshiftimagei[y][x] = 0;
                                    syshiftimagei[y][x] = 0;
                                    continue;
                                }                                    
                                                                    
                                // Candidate lines are stored by full-resolution index, so
                                // half-resolution (x,y) maps to (2y)*w + 2x. For example, x=3,y=5
                                // gives 10w+6.
                                int lpos = y * 2 * w + x * 2;
                                if (shortest_lines[lpos]==null) {
                                    continue;
                                }
                                
                                int lines[] = shortest_lines[lpos];
                                
                                for(int bpos : lines) {
                                    // Each candidate is a full-resolution index. It is split into
                                    // row and column and then halved to compare with
                                    // half-resolution pixels.
                                    bpos_y = bpos / w;
                                    bpos_x = bpos - bpos_y * w;
                                    bpos_y /= 2;
                                    bpos_x /= 2;

                                    shifty = bpos_y - y;
                                    shiftx = bpos_x - x;

                                    int nsumsum,dsumsum,qsumsum;

                                    int goodones = 0;

                                    qsumsum = 0;
                                    nsumsum = 0;
                                    dsumsum = 0;
                                    for(int dd=0;dd<doubd;dd++) {

                                        int cx = x + diamox[dd];
                                        int cy = y + diamoy[dd];

                                        int scx = cx + shiftx;
                                        int scy = cy + shifty;

                                        if (cx>=1 && scx>=1) {
                                            if (cx<swm1 && scx<swm1) {
                                                if (cy>=1 && scy>=1) {
                                                    if (cy<shm1 && scy<shm1) {
                                                        goodones++;
                                                        int dx = (sgidx1[cy * sw + cx] - sgidx2[scy * sw + scx]);
                                                        if (dx<0) { dx = -dx; }
                                                        int dy = (sgidy1[cy * sw + cx] - sgidy2[scy * sw + scx]);
                                                        if (dy<0) { dy = -dy; }
                                                        addsum = dx + dy;
                                                        // The offset list is ordered by distance, so one
                                                        // pass builds the small, medium and large
                                                        // neighbourhood sums together.
                                                        if (dd<quadd) {
                                                            qsumsum += addsum;
                                                            nsumsum += addsum;
                                                            dsumsum += addsum;
                                                        } else if (dd<normd) {
                                                            nsumsum += addsum;
                                                            dsumsum += addsum;
                                                        } else {
                                                            dsumsum += addsum;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                           
                                    // A candidate counts only if every offset of the largest
                                    // neighbourhood stayed inside the image on both sides. This
                                    // keeps the three sums comparable between candidates.
                                    if (goodones==doubd) {

                                        if (qsumsum<qminsum) {
                                            qminsum = qsumsum;
                                            qminshiftx = shiftx;
                                            qminshifty = shifty;
                                        }

                                        if (nsumsum<nminsum) {
                                            nminsum = nsumsum;
                                            nminshiftx = shiftx;
                                            nminshifty = shifty;
                                        }

                                        if (dsumsum<dminsum) {
                                            dminsum = dsumsum;
                                            dminshiftx = shiftx;
                                            dminshifty = shifty;
                                        }
                                        
                                    }
                                }
                                // Shifts were found on the half-size images, so they are doubled
                                // to be in full-resolution pixels.
                                sxshiftimagei2[y][x] = nminshiftx * 2;
                                syshiftimagei2[y][x] = nminshifty * 2;
                                sxshiftimagei3[y][x] = qminshiftx * 2;
                                syshiftimagei3[y][x] = qminshifty * 2;
                    
                                minsum_image[y][x] = dminsum;
                                sxshiftimagei[y][x] = dminshiftx * 2;
                                syshiftimagei[y][x] = dminshifty * 2;
                            }
                        }
                        
                        System.out.println("!");
                    }
                });
        
                threads[t].start();
            }
            
            for(int t=0;t<cpus;t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex) {
                }    
            }            

            int vy,vy2,d;
            for(int y=1;y<sh-1;y++) {
                for(int x=1;x<sw-1;x++) {
                    vy = syshiftimagei[y][x];
                    vy2 = syshiftimagei2[y][x];
                    d = vy - vy2;
                    if (d<0) { d = -d; }
                    // The result of the largest neighbourhood is replaced by the medium one
                    // wherever their y shifts agree within 1, or where the medium result matches
                    // any value within 2 pixels. The next pass does the same with the smallest
                    // neighbourhood.
                    if (d<2) {
                        syshiftimagei[y][x] = syshiftimagei2[y][x];
                        sxshiftimagei[y][x] = sxshiftimagei2[y][x];
                        continue;
                    }
                    
                    loop1 : for(int yy=y-2;yy<=y+2;yy++) {
                        for (int xx=x-2;xx<=x+2;xx++) {
                            if (yy<0 || yy>=sh) { continue; }
                            if (xx<0 || xx>=sw) { continue; }

                            vy = syshiftimagei[yy][xx];
                            d = vy - vy2;
                            if (d<0) { d = -d; }
                            if (d<2) {
                                syshiftimagei[y][x] = syshiftimagei2[y][x];
                                sxshiftimagei[y][x] = sxshiftimagei2[y][x];
                                break loop1;
                            }
                        }
                    }

                }

            }

            for(int y=1;y<sh-1;y++) {
                for(int x=1;x<sw-1;x++) {
                    vy = syshiftimagei[y][x];
                    vy2 = syshiftimagei3[y][x];
                    d = vy - vy2;
                    if (d<0) { d = -d; }
                    if (d<2) {
                        syshiftimagei[y][x] = syshiftimagei3[y][x];
                        sxshiftimagei[y][x] = sxshiftimagei3[y][x];
                        continue;
                    }
                    
                    loop2 : for(int yy=y-2;yy<=y+2;yy++) {
                        for (int xx=x-2;xx<=x+2;xx++) {
                            if (yy<0 || yy>=sh) { continue; }
                            if (xx<0 || xx>=sw) { continue; }

                            vy = syshiftimagei[yy][xx];
                            d = vy - vy2;
                            if (d<0) { d = -d; }
                            if (d<2) {
                                syshiftimagei[y][x] = syshiftimagei3[y][x];
                                sxshiftimagei[y][x] = sxshiftimagei3[y][x];
                                break loop2;
                            }
                        }
                    }

                }

            }

            System.out.println("level fix done!");
        }
        else
        {
            
            for(int t=0;t<cpus;t++) {
                // The coarse search keeps sshiftmax_y rows at the top and bottom, and 4 columns at
                // the sides, so every shifted read stays inside the arrays.
                int starty = (t==0)?sshiftmax_y:t * ystep;
                int stopy = (t==cpus-1)?sh-sshiftmax_y:(t+1) * ystep;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        for(int y=starty;y<stopy;y++) {
                            for(int x=4;x<sw-4;x++) {
                                int mywx = y * sw + x;
                                int minsum = 999999999;
                                int minshiftx = 0;
                                int minshifty = 0;
                                int minsum2 = 999999999;
                                int minshiftx2 = 0;
                                int minshifty2 = 0;
                                int shifty,shiftx,sumsum,yystart,yystop,xxstart,xxstop,yy,yyof,yysof,xx,d;

                                int shiftystart = -sshiftmax_y;
                                int shiftystop = sshiftmax_y;
                                int shiftxstart = -4;
                                int shiftxstop = 4;

                                for(shifty=shiftystart;shifty<=shiftystop;shifty++) {
                                    for(shiftx=-4;shiftx<=4;shiftx++) {
                                        sumsum = 0;
                                        yystart = y-spatchmax;
                                        yystop = y+spatchmax;
                                        xxstart = x-spatchmax;
                                        xxstop = x+spatchmax;
                                        for(yy=yystart;yy<=yystop;yy++) {
                                            // Patch rows and columns outside that margin are left
                                            // out, so patches near the border add up fewer terms.
                                            if (yy>=sshiftmax_y && yy<sh-sshiftmax_y) {
                                                yyof = yy * sw;
                                                yysof = (yy + shifty) * sw;

                                                for(xx=xxstart;xx<=xxstop;xx++) {
                                                    if (xx>=4 && xx<sw-4) {
                                                        d = (sgidx1[yyof + xx] - sgidx2[yysof + xx + shiftx]);
                                                        if (d<0) { d = -d; }
                                                        sumsum += d;

                                                        d = (sgidy1[yyof + xx] - sgidy2[yysof + xx + shiftx]);
                                                        if (d<0) { d = -d; }
                                                        sumsum += d;
                                                    }
                                                }
                                            }
                                        }

                                        // The second-best result is updated only when a new best
                                        // is found. A sum that beats the second best but not the
                                        // best does not replace it.
                                        if (sumsum<minsum) {
                                            minsum2 = minsum;
                                            minshiftx2 = minshiftx;
                                            minshifty2 = minshifty;

                                            minsum = sumsum;
                                            minshiftx = shiftx;
                                            minshifty = shifty;
                                        }
                                    }
                                }

                                minsum_image[y][x] = minsum;
                                sxshiftimagei[y][x] = minshiftx * 2;
                                syshiftimagei[y][x] = minshifty * 2;
                                sxshiftimagei2[y][x] = minshiftx2 * 2;
                                syshiftimagei2[y][x] = minshifty2 * 2;
                            }
                            if (y % 10==0) {
                                System.out.print("."+y);
                            }
                        }
                        
                    }
                });
        
                threads[t].start();
            }

            for(int t=0;t<cpus;t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex) {
                }    
            }
        
        }
        
        System.out.println("!");
        
        int sbw1_data[] = ((DataBufferInt)sbw1.getRaster().getDataBuffer()).getData();
        for(int i=0;i<sbw1_data.length;i++) {
            int y = i / sw;
            int x = i - y * sw;
            // Shifts are offset by shiftmax_y so that negative values show up as grey levels, and
            // are clamped to 0..255.
            int v = syshiftimagei[y][x] + shiftmax_y;
            if (v<0) { v = 0; }
            if (v>255) { v = 255; }
            sbw1_data[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }

        try {
            File outputfile = new File("shift_y_small.png");
            ImageIO.write(sbw1, "png", outputfile);
        } catch (IOException e) {
        }        
        

        int sxshiftimagei_filtered[][] = new int[sxshiftimagei.length][sxshiftimagei[0].length];
        int syshiftimagei_filtered[][] = new int[syshiftimagei.length][syshiftimagei[0].length];

        int outlier_thres = 5;
        int filtered = 0;
        int nonfiltered = 0;
        float areaavex,areaavey,areaavecx,areaavecy;

        for(int iter=0;iter<0;iter++) {
            System.out.println("Noise filtering start:"+iter);
            for(int y=0;y<sh;y++) {
                for(int x=0;x<sw;x++) {
                    
                    int vx = sxshiftimagei[y][x];
                    int vy = syshiftimagei[y][x];

                    if (vx==0 && vy==0) { continue; }
                                            
                    areaavex = 0;
                    areaavey = 0;
                    areaavecx = 0;
                    areaavecy = 0;
                    
                    for(int yy=y-2;yy<=y+2;yy++) {
                        if (yy<0 || yy>=h) { continue; }
                        for (int xx=x-2;xx<=x+2;xx++) {
                            if (xx<0) { continue; }
                            if (xx==x && yy==y) { continue; }
                            if (xx>=w) { continue; }

                            if (sxshiftimagei[yy][xx]!=0) {
                                areaavex += sxshiftimagei[yy][xx];
                                areaavecx++;
                            }

                            if (syshiftimagei[yy][xx]!=0) {
                                areaavey += syshiftimagei[yy][xx];
                                areaavecy++;
                            }
                        }
                    }
                    
                    areaavex /= areaavecx;
                    areaavey /= areaavecy;
                    
                    float dy = vy - areaavey;
                    if (dy<0) { dy = -dy; }
                    if (dy>5) {
                        dy = syshiftimagei2[y][x] - areaavey;
                        if (dy<0) { dy = -dy; }
                        if (dy<2) {
                            syshiftimagei_filtered[y][x] = syshiftimagei2[y][x];
                        }
                        else
                        {
                            syshiftimagei_filtered[y][x] = (int)areaavey;
                            sxshiftimagei_filtered[y][x] = (int)areaavex;
                        }
                        filtered++;
                    }
                    else
                    {
                        syshiftimagei_filtered[y][x] = vy;
                        nonfiltered++;
                    }
                                            
                }
            }
            System.out.println("Noise filtering stop, filtered:"+filtered+":non:"+nonfiltered);
            filtered = 0; nonfiltered = 0;

            for(int y=0;y<sh;y++) {
                System.arraycopy(syshiftimagei_filtered[y], 0, syshiftimagei[y], 0, syshiftimagei[y].length);
                System.arraycopy(sxshiftimagei_filtered[y], 0, sxshiftimagei[y], 0, sxshiftimagei[y].length);
            }
        }

        // After this call the shift fields are written again under the same debug name, which
        // overwrites the earlier file.
        start2DLabeling(sh, sw, syshiftimagei, sxshiftimagei, 3, 100, false, 4);

        sbw1_data = ((DataBufferInt)sbw1.getRaster().getDataBuffer()).getData();
        for(int i=0;i<sbw1_data.length;i++) {
            int y = i / sw;
            int x = i - y * sw;
            int v = syshiftimagei[y][x] + shiftmax_y;
            if (v<0) { v = 0; }
            if (v>255) { v = 255; }
            sbw1_data[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }

        try {
            File outputfile = new File("shift_y_small_globber.png");
            ImageIO.write(sbw1, "png", outputfile);
        } catch (IOException e) {
        }        

        int search_stack[] = new int[(1000000)];
        boolean searched[] = new boolean[sw*sh];

        boolean region[][] = new boolean[sh][sw];
        
        for(int y=0;y<sh;y++) {
            System.arraycopy(syshiftimagei[y], 0, syshiftimagei_filtered[y], 0, syshiftimagei[y].length);
            System.arraycopy(sxshiftimagei[y], 0, sxshiftimagei_filtered[y], 0, sxshiftimagei[y].length);
        }

        // drop shifts on edge pixels
        for(int y=0;y<sh;y++) {
            for(int x=0;x<sw;x++) {
                int xyoff=y*sw+x;
                // Pixels marked in the edge image of the first image lose their coarse shift.
                if  (((edge_array[xyoff] & 0x000000ff)>0)) {
                    syshiftimagei[y][x] = 0; sxshiftimagei[y][x] = 0;
                }
            }
        }            
        
        int gbu[] = new int[sbw1_data.length];
        int gbumax = 0;
        for(int i=0;i<sbw1_data.length;i++) {
            int v1 = sgidx1[i];
            if (v1<0) { v1 = -v1; }
            int v2 = sgidy1[i];
            if (v2<0) { v2 = -v2; }
            gbu[i] = v1 + v2;
            if ((v1+v2)>gbumax) { gbumax = (v1+v2); }
        }
        
        System.out.println("GBUMAX:"+gbumax);

        int grad_thres = 50;
        int globber = 0;

        int patchdiag = (int)(spatchmax*Math.sqrt(2)+0.5)+1;

        // along the gradient of each edge pixel, clear the shift where it jumps by more than 5
        for(int y=10;y<sh-10;y++) {
            for(int x=10;x<sw-10;x++) {
                int xyoff=y*sw+x;

                if  (((edge_array[xyoff] & 0x000000ff)>0)) {
                
                    int xgrad = sgidx1[xyoff];
                    int ygrad = sgidy1[xyoff];
                    Vector2d grad = new Vector2d(xgrad,ygrad);
                    grad.normalize();
                
                    double sx = x;
                    double sy = y;
                    int avepos = 0;
                    int startv = syshiftimagei[y][x];
                    int maxst = 0;
                    for(int i=0;i<9;i++) {
                        sx += grad.x;
                        sy += grad.y;
                        // Adding 0.5 before casting rounds positive coordinates to the nearest
                        // pixel.
                        int ix = (int)(sx + 0.5d);
                        int iy = (int)(sy + 0.5d);
                        avepos += syshiftimagei[iy][ix];
                        int step = startv - syshiftimagei[iy][ix];
                        if (step<0) { step = -step; }
                    
                        if (step>maxst) { maxst = step; }
                    }
                    avepos /= 9;                       
            
                    sx = x;
                    sy = y;
                    int aveneg = 0;
                    for(int i=0;i<9;i++) {
                        sx -= grad.x;
                        sy -= grad.y;
                        int ix = (int)(sx + 0.5d);
                        int iy = (int)(sy + 0.5d);
                        aveneg += syshiftimagei[iy][ix];
                        int step = startv - syshiftimagei[iy][ix];
                        if (step<0) { step = -step; }
                    
                        if (step>maxst) { maxst = step; }
                    }
                    aveneg /= 9;
                
                    int diff = avepos - aveneg;
                    if (diff<0) { diff = -diff; }
                    // If the shift along the gradient differs from this edge pixel's shift by more
                    // than 5, the pixel and two samples on each side are cleared. Shifts that jump
                    // across an edge are treated as unreliable.
                    if (maxst>5) { globber++; sx = x; sy = y; syshiftimagei[y][x] = 0; sxshiftimagei[y][x] = 0;
                
                        for(int i=0;i<=1;i++) {
                            sx -= grad.x;
                            sy -= grad.y;
                            int ix = (int)(sx + 0.5d);
                            int iy = (int)(sy + 0.5d);
                            syshiftimagei[iy][ix] = 0; sxshiftimagei[iy][ix] = 0;
                        }
                        sx = x; sy = y;
                        for(int i=0;i<=1;i++) {
                            sx += grad.x;
                            sy += grad.y;
                            int ix = (int)(sx + 0.5d);
                            int iy = (int)(sy + 0.5d);
                            syshiftimagei[iy][ix] = 0; sxshiftimagei[iy][ix] = 0;
                        }
                    }
                }
            }
        }
        System.out.println("gbumax:"+gbumax+":grad_thres:"+grad_thres+":globber:"+globber+":diag:"+patchdiag);

        sbw1_data = ((DataBufferInt)sbw1.getRaster().getDataBuffer()).getData();
        for(int i=0;i<sbw1_data.length;i++) {
            int y = i / sw;
            int x = i - y * sw;
            int v = syshiftimagei[y][x] + shiftmax_y;
            if (v<0) { v = 0; }
            if (v>255) { v = 255; }
            sbw1_data[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }

        try {
            File outputfile = new File("shift_y_small_globber.png");
            ImageIO.write(sbw1, "png", outputfile);
        } catch (IOException e) {
        }        

        // average each shift with its close neighbours
        for(int y=0;y<sh;y++) {
            for(int x=0;x<sw;x++) {
                
                int avec=0;
                int avex=0;
                int avey = 0;
                int cur;
                int d;
                int center = syshiftimagei[y][x];
                // A zero shift is kept as zero so that holes are not filled by averaging.
                if (center==0) {
                    sxshiftimagei_filtered[y][x] = sxshiftimagei[y][x];
                    syshiftimagei_filtered[y][x] = syshiftimagei[y][x];
                    continue;
                }
                
                for(int yy=y-1;yy<=y+1;yy++) {
                    if (yy<0 || yy>=sh) { continue; }
                    for(int xx=x-1;xx<=x+1;xx++) {
                        if (xx<0 || xx>=sw) { continue; }

                        cur = syshiftimagei[yy][xx];
                        d = cur-center;
                        if (d<0) { d = -d; }
                        // Only neighbours whose y shift is within 8 of the centre are averaged. At
                        // least 3 such values, counting the centre itself, are needed before the
                        // average replaces the pixel.
                        if (d<8) {
                            avex += sxshiftimagei[yy][xx];
                            avey += syshiftimagei[yy][xx];
                            avec++;
                        }
                    }
                }
                if (avec>2) {
                    avex /= avec;
                    avey /= avec;
                    sxshiftimagei_filtered[y][x] = avex;
                    syshiftimagei_filtered[y][x] = avey;
                }
                else
                {
                    sxshiftimagei_filtered[y][x] = sxshiftimagei[y][x];
                    syshiftimagei_filtered[y][x] = syshiftimagei[y][x];
                }
                
            }
        }

        for(int y=0;y<sh;y++) {
            System.arraycopy(syshiftimagei_filtered[y], 0, syshiftimagei[y], 0, syshiftimagei[y].length);
            System.arraycopy(sxshiftimagei_filtered[y], 0, sxshiftimagei[y], 0, sxshiftimagei[y].length);
        }

        System.out.println("Median start");
        int mediany[] = new int[9];
        int medianx[] = new int[9];
        int medianc;
        for(int y=0;y<sh;y++) {
            for(int x=0;x<sw;x++) {
                medianc = 0;                    
                for(int yy=y-1;yy<=y+1;yy++) {
                    if (yy<0 || yy>=sh) { continue; }
                    for(int xx=x-1;xx<=x+1;xx++) {
                        if (xx<0 || xx>=sw) { continue; }
                        medianx[medianc] = sxshiftimagei[yy][xx];
                        mediany[medianc++] = syshiftimagei[yy][xx];
                    }
                }
                Arrays.sort(medianx, 0, medianc);
                Arrays.sort(mediany, 0, medianc);
                // The median is taken per component. Border pixels have fewer than 9 samples, and
                // the middle of those is used.
                sxshiftimagei_filtered[y][x] = medianx[medianc/2];    
                syshiftimagei_filtered[y][x] = mediany[medianc/2];                        
            }                
        }                

        for(int y=0;y<sh;y++) {
            System.arraycopy(syshiftimagei_filtered[y], 0, syshiftimagei[y], 0, syshiftimagei[y].length);
            System.arraycopy(sxshiftimagei_filtered[y], 0, sxshiftimagei[y], 0, sxshiftimagei[y].length);
        }
        
        System.out.println("Median stop");

        // scale the half-size shifts back up to full size
        for(int y=0;y<h-1;y++) {
            // The last row and column are not filled, so with even sizes sy+1 and sx+1 stay inside
            // the half-resolution arrays.
            for(int x=0;x<w-1;x++) {
                int sx = (int)(x/2);
                int sy = (int)(y/2);
                // The half-resolution field is upsampled by averaging only where all four coarse
                // neighbours are nonzero. Otherwise the nearest coarse value is copied, so zero
                // holes do not spread into averages. For example, x=5,y=4 reads coarse (2,2) and
                // (2,3).
                if (syshiftimagei[sy][sx]!=0 && syshiftimagei[sy+1][sx]!=0 && syshiftimagei[sy][sx+1]!=0 && syshiftimagei[sy+1][sx+1]!=0) {
                    if (x % 2==0 && y % 2==0) {
                        sxshiftimagei_inter[y*w+x] = sxshiftimagei[sy][sx];
                        syshiftimagei_inter[y*w+x] = syshiftimagei[sy][sx];
                    }
                    else if (x % 2==0) {
                        sxshiftimagei_inter[y*w+x] = (sxshiftimagei[sy][sx] + sxshiftimagei[sy+1][sx]) / 2;
                        syshiftimagei_inter[y*w+x] = (syshiftimagei[sy][sx] + syshiftimagei[sy+1][sx]) / 2;
                    }
                    else if (y % 2==0) {
                        sxshiftimagei_inter[y*w+x] = (sxshiftimagei[sy][sx] + sxshiftimagei[sy][sx+1]) / 2;
                        syshiftimagei_inter[y*w+x] = (syshiftimagei[sy][sx] + syshiftimagei[sy][sx+1]) / 2;
                    }
                    else
                    {
                        sxshiftimagei_inter[y*w+x] = (sxshiftimagei[sy][sx] + sxshiftimagei[sy+1][sx+1]) / 2;
                        syshiftimagei_inter[y*w+x] = (syshiftimagei[sy][sx] + syshiftimagei[sy+1][sx+1]) / 2;
                    }
                }
                else
                {
                    sxshiftimagei_inter[y*w+x] = sxshiftimagei[sy][sx];
                    syshiftimagei_inter[y*w+x] = syshiftimagei[sy][sx];
                }
            }
        }

        byte bw1_data[] = ((DataBufferByte)bw1.getRaster().getDataBuffer()).getData();
        
        for(int i=0;i<bw1_data.length;i++) {
            int v = syshiftimagei_inter[i] + shiftmax_y;
            if (v<0) { v = 0; }
            if (v>255) { v = 255; }
            bw1_data[i] = (byte)v;
        }
        
        try {
            File outputfile = new File("shift_y.png");
            ImageIO.write(bw1, "png", outputfile);
        } catch (IOException e) {
        }

        // half-pixel shifted copies of the first image
        int argb1_data_y05x05[] = new int[argb1_data.length];
        int argb1_data_x05[] = new int[argb1_data.length];
        int argb1_data_y05[] = new int[argb1_data.length];

        // Drawing at double size offset by one pixel and then shrinking gives a copy shifted by
        // half a pixel: (1,1) shifts both axes, (0,1) only y and (1,0) only x.
        BufferedImage doubler = new BufferedImage(w*2, h*2, BufferedImage.TYPE_INT_ARGB);
        BufferedImage smaller = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        BufferedImage smaller2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        int src[] = ((DataBufferInt)smaller.getRaster().getDataBuffer()).getData();
        
        Graphics2D dg2d = doubler.createGraphics();
        dg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        dg2d.drawImage(argb1,1,1,w*2,h*2,null);
        dg2d.dispose();

        Graphics2D sg2d = smaller.createGraphics();
        sg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg2d.drawImage(doubler,0,0,w,h,null);
        sg2d.dispose();

        System.arraycopy(src, 0, argb1_data_y05x05, 0, src.length);
        
        dg2d = doubler.createGraphics();
        dg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        dg2d.drawImage(argb1,0,1,w*2,h*2,null);
        dg2d.dispose();

        sg2d = smaller.createGraphics();
        sg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg2d.drawImage(doubler,0,0,w,h,null);
        sg2d.dispose();

        System.arraycopy(src, 0, argb1_data_y05, 0, src.length);

        dg2d = doubler.createGraphics();
        dg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        dg2d.drawImage(argb1,1,0,w*2,h*2,null);
        dg2d.dispose();

        sg2d = smaller.createGraphics();
        sg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg2d.drawImage(doubler,0,0,w,h,null);
        sg2d.dispose();

        System.arraycopy(src, 0, argb1_data_x05, 0, src.length);
        
        float hsbvals1[] = new float[3];
        float hsbvals2[] = new float[3];
        
        int gidy1_x05[] = new int[argb1_data.length];
        int gidx1_x05[] = new int[argb1_data.length];

        int gidy1_y05[] = new int[argb1_data.length];
        int gidx1_y05[] = new int[argb1_data.length];

        int gidy1_y05x05[] = new int[argb1_data.length];
        int gidx1_y05x05[] = new int[argb1_data.length];

        for(int y=1;y<h-1;y++) {
            for(int x=1;x<w-1;x++) {

                // x 0.5 pixel
                int ixm1 = y * w + x - 1;
                int ixp1 = y * w + x + 1;
                int iym1 = (y-1) * w + x;
                int iyp1 = (y+1) * w + x;
                int c1 = argb1_data_x05[ixm1];
                int r = (c1 & 0x00ff0000) >> 16;
                int g = (c1 & 0x0000ff00) >> 8;
                int b = (c1 & 0x000000ff) >> 0;

                int rgb1 = r+g+b;
                int c2 = argb1_data_x05[ixp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                int rgb2 = r+g+b;
                int gxb = rgb1 - rgb2;
                gidx1_x05[y * w + x] = gxb;

                c1 = argb1_data_x05[iym1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data_x05[iyp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                int gyb = rgb1 - rgb2;
                gidy1_x05[y * w + x] = gyb;
                
                // y 0.5 pixel
                c1 = argb1_data_y05[ixm1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data_y05[ixp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gxb = rgb1 - rgb2;
                gidx1_y05[y * w + x] = gxb;

                c1 = argb1_data_y05[iym1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data_y05[iyp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gyb = rgb1 - rgb2;
                gidy1_y05[y * w + x] = gyb;

                // y05x05
                c1 = argb1_data_y05x05[ixm1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data_y05x05[ixp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gxb = rgb1 - rgb2;
                gidx1_y05x05[y * w + x] = gxb;

                c1 = argb1_data_y05x05[iym1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data_y05x05[iyp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gyb = rgb1 - rgb2;
                gidy1_y05x05[y * w + x] = gyb;
                
            }
        }

        byte sd1[] = ((DataBufferByte)bw1.getRaster().getDataBuffer()).getData();
        byte sd2[] = ((DataBufferByte)bw2.getRaster().getDataBuffer()).getData();

        int sid1[] = new int[sd1.length];
        int sid2[] = new int[sd2.length];

        int gidy1[] = new int[sd2.length];
        int gidx1[] = new int[sd2.length];

        int gidy2[] = new int[sd2.length];
        int gidx2[] = new int[sd2.length];

        int gdir1[] = new int[sd2.length];
        int gdir2[] = new int[sd2.length];

        int hug = 0;
        int grg = 0;
        for(int y=1;y<h-1;y++) {
            for(int x=1;x<w-1;x++) {
                
                int ixm1 = y * w + x - 1;
                int ixp1 = y * w + x + 1;

                int c1 = argb1_data[ixm1];
                int r = (c1 & 0x00ff0000) >> 16;
                int g = (c1 & 0x0000ff00) >> 8;
                int b = (c1 & 0x000000ff) >> 0;

                int rgb1 = r+g+b;
                int c2 = argb1_data[ixp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                int rgb2 = r+g+b;
                int gxb = rgb1 - rgb2;
                gidx1[y * w + x] = gxb;

                int iym1 = (y-1) * w + x;
                int iyp1 = (y+1) * w + x;

                c1 = argb1_data[iym1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb1_data[iyp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                int gyb = rgb1 - rgb2;
                gidy1[y * w + x] = gyb;

                gdir1[y * w + x] = calcAngle(gxb,gyb);

                c1 = argb2_data[ixm1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;

                c2 = argb2_data[ixp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gxb = rgb1 - rgb2;
                gidx2[y * w + x] = gxb;

                c1 = argb2_data[iym1];
                r = (c1 & 0x00ff0000) >> 16;
                g = (c1 & 0x0000ff00) >> 8;
                b = (c1 & 0x000000ff) >> 0;

                rgb1 = r+g+b;
                c2 = argb2_data[iyp1];
                r = (c2 & 0x00ff0000) >> 16;
                g = (c2 & 0x0000ff00) >> 8;
                b = (c2 & 0x000000ff) >> 0;
                rgb2 = r+g+b;
                gyb = rgb1 - rgb2;
                gidy2[y * w + x] = gyb;

                gdir2[y * w + x] = calcAngle(gxb,gyb);

                sid1[y * w + x] = gidx1[y * w + x] + gidy1[y * w + x];
                sid2[y * w + x] = gidx2[y * w + x] + gidy2[y * w + x];
                
            }
        }
        
        byte xshiftimage[] = new byte[sd1.length];
        byte yshiftimage[] = new byte[sd1.length];
        
        float xshiftimagei[] = new float[sd1.length];
        float yshiftimagei[] = new float[sd1.length];
        
        int minsumsimagei[] = new int[sd1.length];
        Arrays.fill(minsumsimagei, 999999999);

        avexshift = 0f;
        aveyshift = 0f;
        avexcount = 0f;
        aveycount = 0f;
        avenxshift = 0f;
        avenyshift = 0f;
        avenxcount = 0f;
        avenycount = 0f;
        
        threads = new Thread[cpus];
        ystep = h / cpus;
        for(int t=0;t<cpus;t++) {
            final int starty = (t==0)?0:t * ystep;
            final int stopy = (t==cpus-1)?h:(t+1) * ystep;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    int sumsum;
                    int shiftx,shifty;
                    int mywx;
                    // full-pixel sums at even indices, half-pixel sums at odd indices
                    int[][] sum_matrix = new int[16][16];
                    int minshiftx,minshifty,smallshiftx,smallshifty,shiftystart,shiftystop,shiftxstop,shiftxstart,yystart,yystop,
                            xxstart,xxstop,minsum,old_matrix_x,old_matrix_y,matrix_x,matrix_y,shifty1;
                    for(int y=starty;y<stopy;y++) {
                    for(int x=0;x<w;x++) {
                        /* search for best guess first*/
                        mywx = y * w + x;

                        minsum = 999999999;
                        minshiftx = 0;
                        minshifty = 0;

                        smallshiftx = sxshiftimagei_inter[mywx];
                        smallshifty = syshiftimagei_inter[mywx];

                        // A coarse shift of 0 in y means there is no estimate. The pixel is
                        // skipped and keeps fine shift 0, which later stages read as "no point".
                        if (smallshifty==0) { continue; }

                        shiftystart = smallshifty-2;
                        shiftystop = smallshifty+2;
                        shiftxstart = smallshiftx-1;
                        shiftxstop = smallshiftx+1;

                        yystart = y-patchmax;
                        yystop = y+patchmax;
                        xxstart = x-patchmax;
                        xxstop = x+patchmax;
                        // The patch, the widest shift tried and a further margin of 4 must all lie
                        // inside the image. This keeps the whole-pixel and half-pixel reads that
                        // follow within the arrays, so pixels near the border are skipped.
                        if ((yystart+shiftystart-4)>0 && (yystop+shiftystop+4)<h-1 && (xxstart+shiftxstart-4)>0 && (xxstop+shiftxstop+4)<w-1) {
                            
                            // The matrix is reused for every pixel, so it is cleared first. Zero
                            // marks a cell that has not been computed yet.
                            for(int i=0;i<sum_matrix.length;i++) { for(int j=0;j<sum_matrix[i].length;j++) { sum_matrix[i][j] = 0; } }

                            // The whole-pixel shifts fill only the even cells, starting at 2.
                            for(shifty=shiftystart,matrix_y=2;shifty<=shiftystop;shifty+=1, matrix_y+=2) {
                                for(shiftx=shiftxstart,matrix_x=2;shiftx<=shiftxstop;shiftx+=1, matrix_x+=2) {
                                    sumsum = 0;

                                    for(int yy=yystart;yy<=yystop;yy++) {
                                        int yyof = yy * w;
                                        int yysof = (yy + shifty) * w;
                                        for(int xx=xxstart;xx<=xxstop;xx++) {
                                            int d = (gidx1[yyof + xx] - gidx2[yysof + xx + shiftx]);
                                            if (d<0) { d = -d; }
                                            sumsum += d;
                                            d = (gidy1[yyof + xx] - gidy2[yysof + xx + shiftx]);
                                            if (d<0) { d = -d; }
                                            sumsum += d;
                                        }
                                    }
                                    
                                    sum_matrix[matrix_y][matrix_x] = sumsum;

                                    if (sumsum<minsum) {
                                        minsum = sumsum;
                                        minshiftx = shiftx;
                                        minshifty = shifty;
                                    }
                                }
                            }
                        
                            int matrix_y1 = minshifty - smallshifty;
                            matrix_x = minshiftx - smallshiftx;
                            // The offset from the coarse guess, o in -2..2, maps to index (o+4)*2,
                            // so even cells are whole-pixel steps and odd cells between them are
                            // half-pixel steps. For example, o=1 gives index 10, and its
                            // neighbours 9 and 11 stand for +0.5 and +1.5.
                            matrix_y1 += 4; matrix_y1 *= 2;
                            matrix_x += 4; matrix_x *= 2;
                            old_matrix_y = matrix_y1;
                            old_matrix_x = matrix_x;
                            
                            /* pixel interpolated! matching start */

                            shifty1 = minshifty;
                            shiftx = minshiftx;
                            
                            int matystart = matrix_y1 - 1;
                            int matystop = matrix_y1 + 1;
                            int matxstart = matrix_x - 1;
                            int matxstop = matrix_x + 1;

                            for(int mmat_y=matystart;mmat_y<=matystop;mmat_y++) {
                                for(int mmat_x=matxstart;mmat_x<=matxstop;mmat_x++) {
                                    // Only cells still at 0 are evaluated here, so a cell whose
                                    // true sum happens to be 0 is computed again.
                                    if (sum_matrix[mmat_y][mmat_x]==0) {
                                
                                        int old = sum_matrix[mmat_y][mmat_x];
                                        int cursumsum = 0;
                                        int xoffset;
                                        int yoffset;
                                        int[] x_grads = null;
                                        int[] y_grads = null;
                                        // Odd indices select the gradients of the first image
                                        // resampled by half a pixel. An odd index in both x and y
                                        // uses the diagonally shifted copy.
                                        if (mmat_x % 2==1 && mmat_y % 2==1) {
                                            x_grads = gidx1_y05x05;
                                            y_grads = gidy1_y05x05;
                                        }
                                        else if (mmat_x % 2==1) {
                                            x_grads = gidx1_x05;
                                            y_grads = gidy1_x05;
                                        }
                                        else if (mmat_y % 2==1) {
                                            x_grads = gidx1_y05;
                                            y_grads = gidy1_y05;
                                        }
                                        else
                                        {
                                            x_grads = gidx1;
                                            y_grads = gidy1;
                                        }
                                        
                                        yoffset = 0;
                                        xoffset = 0;

                                        // Below the centre, one is subtracted before halving, so a
                                        // half step down becomes a whole step down on the
                                        // half-shifted image. For example, with the centre at 10,
                                        // index 9 gives (9-10-1)/2 = -1, and index 8 gives
                                        // (8-10-1)/2 = -1, because integer division truncates
                                        // toward zero.
                                        if (mmat_x < old_matrix_x) {
                                          xoffset = mmat_x - old_matrix_x;
                                          xoffset -= 1;
                                          xoffset /= 2;
                                        }
                                        else
                                        {
                                          // At or above the centre, plain halving is used. For
                                          // example, with the centre at 10, index 11 gives 0,
                                          // which is the half-pixel image with no whole step, and
                                          // index 12 gives +1.
                                          xoffset = mmat_x - old_matrix_x;
                                          xoffset /= 2;
                                        }

                                        if (mmat_y < old_matrix_y) {
                                          yoffset = mmat_y - old_matrix_y;
                                          yoffset -= 1;
                                          yoffset /= 2;
                                        }
                                        else
                                        {
                                          yoffset = mmat_y - old_matrix_y;
                                          yoffset /= 2;
                                        }
                                        
                                        cursumsum = 0;
                                        
                                        for(int yy=yystart;yy<=yystop;yy++) {
                                            int yyof = yy * w;
                                            int yysof = (yy + shifty1) * w + w * yoffset;
                                            for(int xx=xxstart;xx<=xxstop;xx++) {
                                                int d = (x_grads[yyof + xx] - gidx2[yysof + xx + shiftx + xoffset]);
                                                if (d<0) { d = -d; }
                                                cursumsum += d;
                                                d = (y_grads[yyof + xx] - gidy2[yysof + xx + shiftx + xoffset]);
                                                if (d<0) { d = -d; }
                                                cursumsum += d;
                                            }
                                        }
                                        sum_matrix[mmat_y][mmat_x] = cursumsum;
                                        if (cursumsum<minsum) {
                                            minsum = cursumsum;
                                            matrix_x = mmat_x;
                                            matrix_y1 = mmat_y;
                                        }
                                    }
                                }
                            }

                            // This turns the matrix index back into a shift: small + index/2 - 4.
                            // For example, index 9 with a coarse shift of 6 gives 6 + 4.5 - 4 =
                            // 6.5.
                            xshiftimagei[mywx] = (float)(smallshiftx + ((matrix_x/2.0d) - 4d));
                            yshiftimagei[mywx] = (float)(smallshifty + ((matrix_y1/2.0d) - 4d));

                            if (xshiftimagei[mywx]>0) {
                                avexshift += xshiftimagei[mywx]; avexcount++;
                            }
                            else
                            {
                                avenxshift += xshiftimagei[mywx]; avenxcount++;
                            }

                            if (yshiftimagei[mywx]>0) {
                                aveyshift += yshiftimagei[mywx]; aveycount++;
                            }
                            else
                            {
                                avenyshift += yshiftimagei[mywx]; avenycount++;
                            }
                            
                        }

                    }
                    if (y % 10==0) {
                        System.out.print("."+y);
                    }
                    if (y % 200==0) {
                        System.out.print(".X:"+(avexshift/avexcount)+":Y:"+(aveyshift/aveycount)+":NX:"+(avenxshift/avenxcount)+":NY:"+(avenyshift/avenycount));
                    }
                    }
                    
                }
            });
        
            threads[t].start();
        }
        
        for(int t=0;t<cpus;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ex) {
            }    
        }            

        double xoff;
        double yoff;

        System.out.println("!");

        for(int i=0;i<bw1_data.length;i++) {
            yoff = i / w;
            xoff = i - yoff * w;
            // The fine y shift is doubled so that half-pixel steps show as separate grey levels.
            int v = (int)(yshiftimagei[i] * 2 + shiftmax_y * 2);
            if (v<0) { v = 0; }
            if (v>255) { v = 255; }
            bw1_data[i] = (byte)v;
        }
        
        try {
            File outputfile = new File("shift_y2.png");
            ImageIO.write(bw1, "png", outputfile);
        } catch (IOException e) {
        }        

        for(int i=0;i<bw1_data.length;i++) {
            yoff = i / w;
            xoff = i - yoff * w;
            if (yoff>1 && xoff>2 && yoff<h-2 && xoff<w-2) {
                int v = (int)(xshiftimagei[i] + shiftmax_y);
                if (v<0) { v = 0; }
                if (v>255) { v = 255; }
                bw1_data[i] = (byte)v;
            }
        }
        
        try {
            File outputfile = new File("shift_x2.png");
            ImageIO.write(bw1, "png", outputfile);
        } catch (IOException e) {
        }        

        float xshiftimagei_filtered[] = new float[xshiftimagei.length];
        float yshiftimagei_filtered[] = new float[yshiftimagei.length];

        filtered = 0;
        
        System.arraycopy(yshiftimagei, 0, yshiftimagei_filtered, 0, yshiftimagei.length);
        System.arraycopy(xshiftimagei, 0, xshiftimagei_filtered, 0, xshiftimagei.length);

        // the top 100 rows are not used
        for(int y=0;y<100;y++) {
            for(int x=0;x<w;x++) {
                xshiftimagei[y*w+x] = 0;
                yshiftimagei[y*w+x] = 0;
            }
        }

        // When patch_holes is set, pixels that had a shift in the previous call are cleared, so
        // each pixel contributes to only one of two consecutive calls.
        if (this.patch_holes) {
            System.out.println("Patch holes start");
            int used = 0;
            int notused = 0;
            for(int i=0;i<previous_holes.length;i++) {
                if (previous_holes[i]!=0) {
                    yshiftimagei[i] = 0f;
                    xshiftimagei[i] = 0f;
                    notused++;
                }
                else
                {
                    used++;
                }
            }
            System.out.println("Patch holes stop:"+used+"/"+notused);
        }
        // The array is created on first use and then holds this call's y shifts, which the next
        // call checks.
        if (previous_holes==null) {
            previous_holes = new float[yshiftimagei.length];
        }
        System.arraycopy(yshiftimagei,0,previous_holes,0,previous_holes.length);

        System.out.println("Point conversion through calibration start");
        
        ArrayList<Vector3d> points1 = new ArrayList<Vector3d>();
        ArrayList<Color> colors1 = new ArrayList<Color>();
        ArrayList<Float> weights1 = new ArrayList<Float>();
        ArrayList<Vector3d> index_points1 = new ArrayList<Vector3d>();

        double maxweight = (h/2d) * (h/2d);
        
        double Y[] = new double[w];
        double X[] = new double[w];
        double F[] = new double[w];

        ystep = h / cpus;

        ArrayList<Vector3d>[] points_t = new ArrayList[cpus];
        ArrayList<Color>[] colors_t = new ArrayList[cpus];
        ArrayList<Float>[] weights_t = new ArrayList[cpus];
        for(int t=0;t<cpus;t++) {
            final int startii = t * ystep;
            final int stopii = (t==cpus-1)?h:(t+1) * ystep;
            points_t[t] = new ArrayList<Vector3d>();
            colors_t[t] = new ArrayList<Color>();
            weights_t[t] = new ArrayList<Float>();
            final int ft = t;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    
                    double Y[] = new double[w];
                    double X[] = new double[w];
                    double F[] = new double[w];
                    
                    for(int ii=startii;ii<stopii;ii++) {
                        int count = 0;
                        for(int i=0;i<w-0;i++) {
                            X[count] = i;
                            Y[count] = ii;
                            // Only pixels with a nonzero y shift produce points. Colours are added
                            // in the same order, so there is one colour per point pair.
                            if (yshiftimagei[ii*w + i]!=0) {
                                int color = argb1_data[ii*w + i];

                                Color c = new Color(color);
                                
                                colors_t[ft].add(c);

                                F[count] = 1;
                            }
                            else
                            {
                                F[count] = 0;
                            }
                            
                            count++;

                        }
                    
                        MAT XYF = MAT.MAT(MAT.MAT(X), MAT.$, MAT.MAT(Y), MAT.$, MAT.MAT(F));
                        MAT XY = CalibrationToolkit.normalize_pixel2(XYF.get(MAT.range(1,2),MAT.$), fc, cc, kc, alpha_c);

                        {
                            MAT op = MAT.MAT(0,0,0).transp();

                            int n = MAT.columns(XYF);
                            for(int row=0;row<n;row++) {
                                if (F[row]!=0) {
                                    double xp = XY.gets(1,row + 1);
                                    double yp = XY.gets(2,row + 1);
                                    MAT wp = MAT.MAT(xp, yp, 1).transp();

                                    MAT wp2 = wp;

                                    // The laser-plane point is where the ray through the
                                    // normalised pixel, starting at the camera origin, meets the
                                    // laser plane.
                                    MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);

                                    P = CalibrationToolkit.toCalib(P, Rn, Tn);

                                    P = fs.transform(Mw, P);

                                    Vector3d po = new Vector3d((float)MAT.scalar(P.get(1)),(float)MAT.scalar(P.get(2)),(float)MAT.scalar(P.get(3)));

                                    points_t[ft].add(po);

                                    // The normalised pixel itself, at depth 1, is a second point
                                    // on the same ray. The two points together define the ray in
                                    // world coordinates.
                                    MAT P2 = CalibrationToolkit.toCalib(wp2, Rn, Tn);

                                    P2 = fs.transform(Mw, P2);

                                    Vector3d po2 = new Vector3d((float)MAT.scalar(P2.get(1)),(float)MAT.scalar(P2.get(2)),(float)MAT.scalar(P2.get(3)));

                                    points_t[ft].add(po2);
                                    
                                    double ypos = ii;
                                    double xpos = X[row];
                                    
                                    ypos -= ((h/2d));
                                    xpos -= ((w/2d));
                                    
                                    if (ypos<0) { ypos = -ypos; }
                                    if (xpos<0) { xpos = -xpos; }
                                    
                                    // The weight is 2 on the centre row and falls to 1 at the top
                                    // and bottom rows, based only on the distance from the centre
                                    // row. For example, with h=480, maxweight is 57600, so row 0
                                    // (ypos 240) gives 1 and row 240 gives 2.
                                    Float we = new Float(((maxweight-ypos*ypos)/maxweight+1));
                                    
                                    weights_t[ft].add(we);
                                }
                            }
                        }
                    }
                }
            });
            
            threads[t].start();
        }
        for(int t=0;t<cpus;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ex) {
            }
            colors1.addAll(colors_t[t]);
            points1.addAll(points_t[t]);
            weights1.addAll(weights_t[t]);
            
        }

        // This is the turntable angle of the second image, measured from the reference image index
        // i0.
        theta = dTheta * (imageNo2 - i0);

        MAT Rn2;
        MAT Tn2;
        
        {
            ObreVex fs = this.fs;
            MAT[] rotcam = ObreVex.rotateCamera(R0,T0,Pcor,Ncor, theta);
            Rn2 = rotcam[0];
            Tn2 = rotcam[1];
        }
        
        ArrayList<Vector3d> points2 = new ArrayList<Vector3d>();
        
        Point3d res1 = new Point3d();
        Point3d res2 = new Point3d();
        
        for(int t=0;t<cpus;t++) {
            final int startii = t * ystep;
            final int stopii = (t==cpus-1)?h:(t+1) * ystep;
            points_t[t] = new ArrayList<Vector3d>();
            final int ft = t;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    
                    double Y[] = new double[w];
                    double X[] = new double[w];
                    double F[] = new double[w];
                    MAT Rc_2;
                    MAT Tc_2;

                    Rc_2 = Rn2;
                    Tc_2 = Tn2;

                    for(int ii=startii;ii<stopii;ii++) {
                        int count = 0;
                        for(int i=0;i<w-0;i++) {

                            X[count] = i;
                            Y[count] = ii;
                            if (yshiftimagei[ii*w + i]!=0) {
                                
                                // In the second frame the same surface point is looked up at the
                                // pixel moved by the sub-pixel shift, so its ray passes through
                                // that shifted position.
                                X[count] = i+(xshiftimagei[ii*w + i]/1d);
                                Y[count] = ii+(yshiftimagei[ii*w + i]/1d);
                                
                                F[count] = 1;
                            }
                            else
                            {
                                F[count] = 0;
                            }
                            
                            count++;

                        }
                    
                        MAT XYF = MAT.MAT(MAT.MAT(X), MAT.$, MAT.MAT(Y), MAT.$, MAT.MAT(F));
                        MAT XY = CalibrationToolkit.normalize_pixel2(XYF.get(MAT.range(1,2),MAT.$), fc, cc, kc, alpha_c);

                        {
                            MAT op = MAT.MAT(0,0,0).transp();

                            int n = MAT.columns(XYF);
                            for(int row=0;row<n;row++) {
                                if (F[row]!=0) {
                                    double xp = XY.gets(1,row + 1);
                                    double yp = XY.gets(2,row + 1);
                                    MAT wp = MAT.MAT(xp, yp, 1).transp();
                                    MAT wp2 = wp;

                                    // This second frame's rays are built with the rotation for
                                    // imageNo2 (Rn2, Tn2) instead of imageNo.
                                    MAT P = CalibrationToolkit.linePlaneIntersection(wp, op, Nlaser, p_laser);

                                    P = CalibrationToolkit.toCalib(P, Rc_2, Tc_2);

                                    P = fs.transform(Mw, P);

                                    Vector3d po = new Vector3d((float)MAT.scalar(P.get(1)),(float)MAT.scalar(P.get(2)),(float)MAT.scalar(P.get(3)));

                                    points_t[ft].add(po);

                                    P = CalibrationToolkit.toCalib(wp2, Rc_2, Tc_2);

                                    P = fs.transform(Mw, P);

                                    po = new Vector3d((float)MAT.scalar(P.get(1)),(float)MAT.scalar(P.get(2)),(float)MAT.scalar(P.get(3)));

                                    points_t[ft].add(po);
                                    
                                }
                            }

                        }
                    }
                }
            });
        
            threads[t].start();
        }

        for(int t=0;t<cpus;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ex) {
            }    
            points2.addAll(points_t[t]);
        }            
        
        System.out.println("Point conversion through calibration stop");

        // A merge must not run while the averaging flag is set. The flag is volatile, so a change
        // made by another thread is seen in this polling loop.
        if (averaging) {
            System.out.println("wait for averaging to end");
            while (true) {
                try {Thread.sleep(50); } catch (InterruptedException ex) {}
                if (!averaging) { break; }
            }
        }

        System.out.println("Vol Alloc start");
        
        // The volume is allocated once and keeps adding up across calls. tvolume is new for every
        // pair and holds only this pair's points.
        if (local_volume==null) {
            local_volume = new ArrayList[300][350][350];
        }

        ArrayList tvolume[][][] = new ArrayList[300][350][350];
        
        System.out.println("Vol Alloc stop");

        volcount++;
        
        Object lock = new Object();
        
        System.out.println("Points to grid start");

        // Both lists get two points for each pixel with a nonzero y shift, scanned over the same
        // pixels. Equal sizes are required so that the pairs at the same index belong to the same
        // pixel.
        if (points1.size()==points2.size()) {
        
            int size = points1.size();
        
            threads = new Thread[cpus];

            int istep = size / cpus;

            Point3d megaposses[] = new Point3d[4000];
            ArrayList<Point3f>[] normals = new ArrayList[cpus];

            for(int t=0;t<cpus;t++) {

                int starti = (t==0)?0:t * istep;
                int stopi = (t==cpus-1)?size:(t+1) * istep;

                // make sure to start from even numbers!
                if (t>0 && starti % 2==1) {
                    starti--;
                }

                if (stopi % 2==1) {
                    stopi--;
                }

                final int fstarti = starti;
                final int fstopi = stopi;
                final int ft = t;
                threads[t] = new Thread(new Runnable() {
                    public void run() {

                        double maxz = 0;
                        double maxx = 0;
                        double maxy = 0;

                        double amaxz = 0;
                        double amaxx = 0;
                        double amaxy = 0;
                        
                        double acount = 0;

                        Vector3d vs1;
                        Vector3d vs2;
                        Vector3d vd1;
                        Vector3d vd2;

                        ArrayList pulla;
                        int intez,intey,intex;
                        Color c;
                        double we;

                        Point3f center = new Point3f(0,0,0);
                        normals[ft] = new ArrayList<Point3f>();
                        // Points come in pairs: index i is the point on the laser plane and i+1 is
                        // a second point on the same viewing ray. Both lists hold pairs in the
                        // same pixel order, which is why each band starts on an even index.
                        for(int i=fstarti;i<fstopi;i+=2) {
                        
                            vs1 = points1.get(i);
                            vs2 = points1.get(i+1);
                            vd1 = points2.get(i);
                            vd2 = points2.get(i+1);

                            // Weights and colours hold one entry per pixel, so the pair at i reads
                            // entry i/2. They line up because the bands were joined in thread
                            // order, just like the points.
                            we = weights1.get(i/2).doubleValue();

                            // The two rays, from this frame and from the second frame, seldom meet
                            // exactly. The midpoint of their closest points is used as the surface
                            // point.
                            CalculateLineLineIntersection(vs1, vs2, vd1, vd2, res1, res2);

                            Point3d inte = new Point3d((res1.x+res2.x)/2, (res1.y+res2.y)/2, (res1.z+res2.z)/2);

                            // Only the first 4000 midpoints are kept in this array; the rest are
                            // ignored.
                            if (i/2<4000) {
                                megaposses[i/2] = inte;
                            }
                            
                            Point3f nv1 = new Point3f((float)(vs2.x-vs1.x), (float)(vs2.y-vs1.y), (float)(vs2.z-vs1.z));
                            Point3f nv2 = new Point3f((float)(vd2.x-vd1.x), (float)(vd2.y-vd1.y), (float)(vd2.z-vd1.z));

                            nv1.add(nv2);
                            
                            float ndist = nv1.distance(center);
                            
                            // This normalises the sum of the two ray directions. If the sum has
                            // zero length the result is NaN, and such normals are skipped when
                            // they are averaged.
                            nv1.scale(1f/ndist);
                            
                            normals[ft].add(nv1);
                            
                            if (inte.z>maxz) { maxz = inte.z; }
                            if (inte.y>maxy) { maxy = inte.y; }
                            if (inte.x>maxx) { maxx = inte.x; }

                            amaxz += inte.z;
                            amaxy += inte.y;
                            amaxx += inte.x;

                            acount++;
                            
                            // These lines map world coordinates to voxel indices. z covers -10 to
                            // 20 in steps of 0.1, y covers -17 to 18 in steps of 0.1, and x covers
                            // -10 to about 13.3 in steps of 1/15. For example, z=0 gives 100 and
                            // x=2 gives 180.
                            intez = (int)((inte.z + 10) * 10);
                            intey = (int)((inte.y + 17) * 10);
                            intex = (int)((inte.x + 10) * 15);

                            /* give up if not in the accepted zone*/
                            if (intez<0 || intez>=300) { continue; }
                            if (intey<0 || intey>=350) { continue; }
                            if (intex<0 || intex>=350) { continue; }

                            // Several threads can hit the same voxel, so one lock serialises all
                            // voxel updates.
                            synchronized(lock) {
                                
                                pulla = tvolume[intez][intey][intex];
                                if (pulla==null) {
                                    // Each voxel list holds three entries: weight and weighted RGB
                                    // in a Point4f, the weighted position sum, and the weighted
                                    // normal sum. The order matters because the merge step below
                                    // reads them by index.
                                    pulla = new ArrayList(3);
                                    pulla.add(new Point4f());
                                    pulla.add(new Point3d());
                                    pulla.add(new Point3f());
                                    tvolume[intez][intey][intex] = pulla;
                                }
                                Point4f oldw = (Point4f)pulla.get(0);
                                Point3d oldp = (Point3d)pulla.get(1);
                                Point3f oldn = (Point3f)pulla.get(2);
                                
                                // All sums are weighted, so dividing them by w later gives
                                // weighted means of position, normal and colour.
                                oldw.w += (float)we;
                                oldp.x += inte.x * we;
                                oldp.y += inte.y * we;
                                oldp.z += inte.z * we;
                                
                                oldn.x += nv1.x * we;
                                oldn.y += nv1.y * we;
                                oldn.z += nv1.z * we;

                                c = colors1.get(i/2);
                                
                                oldw.x += c.getRed()*we;
                                oldw.y += c.getGreen()*we;
                                oldw.z += c.getBlue()*we;
                                
                            }

                        }

                        System.out.println("MAXZ:"+maxz+":MAXY:"+maxy+":MAXX:"+maxx+":AZ:"+(amaxz/acount)+":AY:"+(amaxy/acount)+":AX:"+(amaxx/acount));
                        
                    }
                });
        
                threads[t].start();
            }
        
            for(int t=0;t<cpus;t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex) {
                }    
            }            

        System.out.println("Points to grid end");

        Vector3f avenorm = new Vector3f();
        
        for(int t=0;t<cpus;t++) {
            for(Point3f p : normals[t]) {
                // NaN normals come from pairs whose summed direction had zero length.
                if (Float.isNaN(p.x) || Float.isNaN(p.y) || Float.isNaN(p.z)) {
                    continue;
                }
                avenorm.x += p.x;
                avenorm.y += p.y;
                avenorm.z += p.z;
            }
        }
        
        avenorm.normalize();
                    
        // The frame normal adds up one unit normal per call and is not normalised again.
        frame_normal.x += avenorm.x;
        frame_normal.y += avenorm.y;
        frame_normal.z += avenorm.z;

        // Z slices are split between threads; the last thread takes the remainder of the 300
        // slices.
        int iistep = 300 / cpus;

        removed = 0;
        kept = 0;
        
        System.out.println("Add to global start");
        
        threads = new Thread[cpus];
        for(int t=0;t<cpus;t++) {
            final int starti = (t==0)?0:t * iistep;
            final int stopi = (t==cpus-1)?300:(t+1) * iistep;
            threads[t] = new Thread(new Runnable() {
                public void run() {

                    int zsta,zsto,ysta,ysto;
                    ArrayList pulla;

                    // Threads split the z range, so each voxel is written by only one thread. The
                    // kept counter, though, is shared across threads.
                    for(int z=starti;z<stopi;z++) {
                        
                        zsta = z-1;
                        zsto = z+1;
                        
                        for(int y=0;y<350;y++) {

                            ysta = y-1;
                            ysto = y+1;

                            for(int x=0;x<350;x++) {
                                
                                pulla = tvolume[z][y][x];
                                if (pulla==null) { continue; }

                                kept++;

                                // The persistent volume keeps its position sum in a Point4d. Its w
                                // counts the frames that hit the voxel, which is separate from the
                                // weight total kept in the Point4f.
                                ArrayList tpulla = local_volume[z][y][x];
                                if (tpulla==null) {
                                    tpulla = new ArrayList(3);
                                    tpulla.add(new Point4f());
                                    tpulla.add(new Point4d());
                                    tpulla.add(new Point3f());
                                    local_volume[z][y][x] = tpulla;
                                }

                                Point4f oldw = (Point4f)tpulla.get(0);
                                Point4d oldp = (Point4d)tpulla.get(1);
                                Point3f oldn = (Point3f)tpulla.get(2);

                                Point4f neww = (Point4f)pulla.get(0);
                                Point3d newp = (Point3d)pulla.get(1);
                                Point3f newn = (Point3f)pulla.get(2);

                                oldn.x += newn.x;
                                oldn.y += newn.y;
                                oldn.z += newn.z;
                                
                                oldw.w += neww.w;

                                oldp.x += newp.x;
                                oldp.y += newp.y;
                                oldp.z += newp.z;
                                // The count goes up by one per frame, not per point.
                                oldp.w += 1;

                                oldw.x += neww.x;
                                oldw.y += neww.y;
                                oldw.z += neww.z;
                                
                            }
                            
                        }
                        
                    }
                }
            });
        
            threads[t].start();
        }

        for(int t=0;t<cpus;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ex) {
            }    
        }            
        
        System.out.println("Removed:"+removed+":Kept:"+kept);

        addPointsToRend(local_volume);

        }
        else
        {
            System.out.println("SYNTAX TERROR : POINTS NO MATSI:"+points1.size()+":"+points2.size());
        }
        System.out.println("Add to global stop");
        
        long t000 = System.nanoTime();
        
        final int sfir = 1;
        int sfiltersize = 9;
        int gridsize = 20;

        final int fir = 2;
        int filtersize = 25;
    
        int CPUCount = Runtime.getRuntime().availableProcessors();
        int systep = sh / CPUCount;
    
        BufferedImage vecs = new BufferedImage(w * 1, h * 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g222 = vecs.createGraphics();
        g222.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g222.drawImage(i2, 0, 0, w * 1, h * 1, null);
        g222.setColor(Color.RED);
        int ysh,xsh,xgm,ygm,xgm2,ygm2;
        for(int y=0;y<h*1;y++) {
            for(int x=0;x<w*1;x++) {
                xgm = gidx1[y*sw+x];
                if  (xgm<0) {xgm = -xgm; }
                ygm = gidy1[y*sw+x];
                if  (ygm<0) {ygm = -ygm; }
                if (xgm<=3 || ygm<=3) { continue; }

                xsh = (int)(xshiftimagei[(y / 1)*w + (x / 1)]);
                ysh = (int)(yshiftimagei[(y / 1)*w + (x / 1)]);
                if (y+ysh<0 || y+ysh>=h*1) { continue; }

                xgm2 = gidx2[y*sw+x+xsh];
                if  (xgm2<0) {xgm2 = -xgm2; }
                ygm2 = gidy2[(y+ysh)*sw+x];
                if  (ygm2<0) {ygm2 = -ygm2; }
                if (xgm>3 && ygm>3)
                {
                    g222.drawLine(x, y, x+xsh, y+ysh);
                }

            }
        }
        g222.dispose();
        
        try {
            File outputfile = new File("C:\\vecshift.png");
            ImageIO.write(vecs, "png", outputfile);
        } catch (IOException e) {
        }
                    
    }

}
