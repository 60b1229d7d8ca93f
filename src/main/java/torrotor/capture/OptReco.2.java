package torrotor.capture;

import elterel.Debug3D;

import obrevex.ObreVex;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;

import tallelio.MAT;

/**
 * Builds a 3D point volume from two sequences of camera images and offers a Swing control panel
 * that runs filtering, ray tracing, fitting and export steps on that volume; as an ImageObserver
 * it is passed to drawImage calls while strips are composited.
 */
public class OptReco implements ImageObserver
{

    String version = "0.2";
    ObreVex fs = null;

    String calDir = "C:\\Laseriton\\";

    /**
     * Holds one calibration map per camera, index 0 and 1, loaded from calDir; stays null if
     * loading throws, so later use of cals or Mw must expect that.
     */
    Map<String, MAT>[] cals;
    MAT Mw;

    Debug3D Debug3D;
    /**
     * Grid of cells indexed [z][y][x]; each filled cell is a list of a Point4f colour sum, a
     * Point4d position sum with count in w, and a Point3f normal sum.
     */
    ArrayList[][][] local_volume;
    /**
     * Same cell layout as local_volume; use_local chooses which of the two grids the buttons act
     * on.
     */
    ArrayList[][][] volume;
    boolean use_local = true;


    /**
     * Read again from the Grid Threshold field before every re-render, so this value only holds
     * until the first button press.
     */
    int gridthreshold = 5;
    int pairthreshold = 1;

    int marchingthreshold = 5;

    Vector3f prev_frame_normal = new Vector3f();
    Vector3f frame_normal = new Vector3f();

    int shiftmax_y = 70;
    int patchmax = 7;
    int spatchmax = 4;
    int shiftsmooth = 15;
    int jump = 5;

    boolean antialias = false, use_normals = true;

    boolean first = true;


    /**
     * args[0] is the first image directory and args[1] the second; args[2] to args[11] optionally
     * set the calibration directory and the pair-matching loop parameters read by the reader
     * thread.
     */
    public OptReco(String[] args)
    {
        System.out.println("Optical 3D Reconstruction Engine V " + version);
        // args[0] is read before any length check, so an empty args array throws here.
        System.out.println("Source Directory:" + args[0]);
        // Assigning args[1] writes into the caller's array, so it needs at least two slots even on
        // this path.
        if (args.length < 2)
        {
            args[0] = "C:\\laseriton2\\NonLinear\\undistortedCam1";
            args[1] = "C:\\laseriton2\\NonLinear\\undistortedCam0";
        }
        if (args.length > 2)
            calDir = args[2];
        else
        {
            // This declares a new local that hides the field, so calDir keeps its initial value
            // when no third argument is given.
            String calDir = "C:\\Laseriton2\\";
        }
        fs = new ObreVex();

        try
        {
            // Both maps must load for Mw to be derived; on IOException the stack trace is printed
            // and construction continues with cals and Mw unset.
            cals = new Map[]
                    {
                            MAT.load(fs.calFileName(calDir, 0)),
                            MAT.load(fs.calFileName(calDir, 1))
                    };
            Mw = fs.toWorldMAT(cals);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The debug view is created and shown before the controls, so both windows are up before
        // any image processing starts.
        Debug3D D = new Debug3D();
        D.setVisible(true);
        Debug3D = D;


        JFrame controls = new JFrame();
        controls.setSize(new Dimension(300, 300));

        JPanel neppa = new JPanel();

        neppa.setLayout(new BoxLayout(neppa, BoxLayout.Y_AXIS));

        JButton remove_outliers = new JButton("Remove Outliers");
        neppa.add(remove_outliers);


        JButton radial = new JButton("Radial Fit");
        neppa.add(radial);

        JButton marching = new JButton("Trace Rays");
        neppa.add(marching);

        JButton marching_median = new JButton("Trace Rays w/median");
        neppa.add(marching_median);

        JLabel marching_label = new JLabel("Marching Threshold");
        JTextField marching_thres = new JTextField("" + marchingthreshold);
        neppa.add(marching_label);

        neppa.add(marching_thres);

        JLabel sum_label = new JLabel("Grid Threshold");
        JTextField sum_thres = new JTextField("" + gridthreshold);

        JLabel pair_label = new JLabel("Pair Threshold");
        JTextField pair_thres = new JTextField("" + pairthreshold);
        JButton recalc_sum = new JButton("Recalc Sum Grid");

        neppa.add(Box.createVerticalGlue());


        neppa.add(recalc_sum);

        neppa.add(sum_label);
        neppa.add(sum_thres);

        neppa.add(pair_label);
        neppa.add(pair_thres);


        JButton ave_filter = new JButton("Ave Filter X");

        neppa.add(ave_filter);

        JButton ave_filter_y = new JButton("Ave Filter Y");

        neppa.add(ave_filter_y);

        JButton ave_filter_xy = new JButton("Ave Filter XY");

        neppa.add(ave_filter_xy);

        JButton ave_filter_normal = new JButton("Ave Filter Normal");

        neppa.add(ave_filter_normal);

        JButton ave_filter_3x3x3 = new JButton("Ave Filter 3x3x3");

        neppa.add(ave_filter_3x3x3);

        JCheckBox anti_alias = new JCheckBox("Anti Alias");


        neppa.add(anti_alias);


        JCheckBox uses_normals = new JCheckBox("Use Normals");
        neppa.add(uses_normals);


        JCheckBox use_localv = new JCheckBox("Use Local Volume");
        use_localv.setSelected(true);
        neppa.add(use_localv);


        JButton write_points = new JButton("Write Points");
        neppa.add(write_points);

        JButton copy_to_global = new JButton("Copy to Global Volme");
        neppa.add(copy_to_global);

        JButton do_lopd = new JButton("Locally Optimal Projection");
        neppa.add(do_lopd);

        JButton do_lop = new JButton("LOP w/decimate");
        neppa.add(do_lop);


        controls.add(neppa);
        controls.pack();
        controls.setVisible(true);


        do_lop.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Integer.parseInt throws NumberFormatException on a non-numeric field, and the
                // LOP run is then never started.
                marchingthreshold = Integer.parseInt(marching_thres.getText());

                // LOP runs on its own thread so the event thread stays free while it works on the
                // grid.
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {

                        // The grid is chosen when the thread runs, not when the button is pressed.
                        doLOP(use_local ? local_volume : volume, true);
                    }
                });
                t.start();
            }
        });
        do_lopd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                marchingthreshold = Integer.parseInt(marching_thres.getText());

                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {

                        doLOP(use_local ? local_volume : volume, false);
                    }
                });
                t.start();
            }
        });


        copy_to_global.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {

                copyToGlobal(0, false);


            }
        });


        write_points.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {

                writePoints();
            }
        });


        marching.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                marchingthreshold = Integer.parseInt(marching_thres.getText());
                // Ray tracing runs directly on the event thread, so the controls stop responding
                // until it returns.
                traceTrianglesToRend(false, use_local ? local_volume : volume);
            }
        });

        marching_median.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                marchingthreshold = Integer.parseInt(marching_thres.getText());
                traceTrianglesToRend(true, use_local ? local_volume : volume);
            }
        });

        radial.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                marchingthreshold = Integer.parseInt(marching_thres.getText());
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        addFitRadialToRend();
                    }
                });
                t.start();
            }
        });

        remove_outliers.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                marchingthreshold = Integer.parseInt(marching_thres.getText());
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        removeOutliers(use_local ? local_volume : volume);
                    }
                });
                t.start();
            }
        });


        // Both checkboxes read all four settings, so toggling one also applies whatever is typed
        // in the threshold fields at that moment.
        anti_alias.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                antialias = anti_alias.isSelected();
                use_normals = uses_normals.isSelected();
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });

        use_localv.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                use_local = use_localv.isSelected();
            }
        });

        uses_normals.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                antialias = anti_alias.isSelected();
                use_normals = uses_normals.isSelected();
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });

        recalc_sum.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });

        ave_filter.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // The filter changes the chosen grid first, and the thresholds are re-read only
                // after that, just before the re-render.
                averageVolumePoints(true, false, false, false, false, false, null, (use_local ? local_volume : volume), null, true);
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });

        ave_filter_y.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                averageVolumePoints(false, true, false, false, false, false, null, (use_local ? local_volume : volume), null, true);
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });
        ave_filter_xy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                averageVolumePoints(true, true, true, true, true, false, null, (use_local ? local_volume : volume), null, true);
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });
        ave_filter_normal.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                averageVolumePoints(true, true, true, true, true, false, frame_normal, (use_local ? local_volume : volume), null, true);
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });
        ave_filter_3x3x3.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                averageVolumePoints(false, false, false, false, false, true, null, (use_local ? local_volume : volume), null, true);
                gridthreshold = Integer.parseInt(sum_thres.getText());
                pairthreshold = Integer.parseInt(pair_thres.getText());
                addPointsToRend(use_local ? local_volume : volume);
            }
        });


        // The readpoints mode needs args[0] equal to "readpoints", ignoring case, and args[1]
        // naming the binary point file.
        if (args.length > 1 && args[0].toLowerCase().equals("readpoints"))
        {// read a raw binary file of points and drop them into the volume grid
            try
            {
                File file = new File(args[1]);
                // The whole file is read into one array, so a file longer than Integer.MAX_VALUE
                // bytes gets a wrong length from the int cast.
                int size = (int) file.length();
                System.out.println("Size:" + size);
                FileChannel fc = null;
                fc = new FileInputStream(file).getChannel();
                byte[] data = new byte[size];
                ByteBuffer buf = ByteBuffer.wrap(data);
                // The header and records are little-endian; the int and float views made below
                // keep this byte order.
                buf.order(ByteOrder.LITTLE_ENDIAN);

                fc.read(buf);
                fc.close();
                buf.rewind();
                IntBuffer ib = buf.asIntBuffer();
                ib.order();
                System.out.println("rem:" + ib.remaining());
                ib.rewind();
                System.out.println("rm:" + ib.remaining());
                // Header layout as read here: floats 0 and 3 are logged as min and max X, and int
                // 6 is the point count, so records start at float 7.
                int pts = ib.get(6);
                System.out.println("Points:" + pts);
                buf.rewind();
                FloatBuffer fb = buf.asFloatBuffer();
                System.out.println("MinX:" + fb.get(0) + ":MaxX:" + fb.get(3));

                // Each record is six floats, normal then position, so 1000 points need 6007
                // floats, or 24028 bytes.
                float[] flotilla = new float[pts * 6 + 7];

                fb.get(flotilla, 0, flotilla.length);
                System.out.println("Alloc");

                // Both grids are created together, so volume and local_volume always have the same
                // shape.
                if (volume == null)
                {
                    volume = new ArrayList[300][350][350];
                    local_volume = new ArrayList[300][350][350];
                }

                System.out.println("Put to grid");
                int offs = 7;
                for (int i = 0; i < pts; i++)
                {
                    float nx = flotilla[offs++];
                    float ny = flotilla[offs++];
                    float nz = flotilla[offs++];
                    float px = flotilla[offs++];
                    float py = flotilla[offs++];
                    float pz = flotilla[offs++];
                    // Maps world coordinates to cells: z and y use 10 cells per unit with offsets
                    // 10 and 17, x uses 15 cells per unit with offset 10; for example px = 0 gives
                    // intex 150.
                    int intez = (int) ((pz + 10) * 10);
                    int intey = (int) ((py + 17) * 10);
                    int intex = (int) ((px + 10) * 15);
                    // Points that fall outside the 300x350x350 grid are dropped without any
                    // message.
                    if (intez >= 0 && intez < 300 && intey >= 0 && intey < 350 && intex >= 0 && intex < 350)
                    {

                        ArrayList tpulla = (volume)[intez][intey][intex];
                        // A cell is created on first hit with its three accumulators in the fixed
                        // order that the casts below depend on.
                        if (tpulla == null)
                        {
                            tpulla = new ArrayList();
                            tpulla.add(new Point4f());
                            tpulla.add(new Point4d());
                            tpulla.add(new Point3f());
                            (volume)[intez][intey][intex] = tpulla;
                        }
                        Point4f ew = (Point4f) tpulla.get(0);
                        Point4d ep = (Point4d) tpulla.get(1);
                        Point3f en = (Point3f) tpulla.get(2);


                        // Loaded points carry no colour, so each adds white to the colour sum and
                        // ew.w counts the hits.
                        ew.x += 255;
                        ew.y += 255;
                        ew.z += 255;

                        ew.w++;

                        (ep.x) += px;
                        (ep.y) += py;
                        (ep.z) += pz;


                        (ep.w) += 1.0;

                        en.x += nx;
                        en.y += ny;
                        en.z += nz;

                    }
                }
                System.out.println("done");
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }


        // args[1] is read here for every mode; in readpoints mode it is the point file, so dir2 is
        // not a directory there and listFiles returns null.
        File dir = new File(args[0]);
        File dir2 = new File(args[1]);
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            File[] files2 = dir2.listFiles();
            System.out.println("FILES:" + files.length);
            // Needs more than two entries in the first directory; with fewer, only the count is
            // printed.
            if (files.length > 2)
            {
                Thread reader = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {

                            BufferedImage t1 = null;

                            // The first file of the second directory sets the width and height of
                            // every strip; later images must have the same size and 3-byte pixels.
                            t1 = ImageIO.read(files2[0]);
                            int w = t1.getWidth();
                            int h = t1.getHeight();
                            int strip = 40;
                            // Takes a 40-row band centred on the image height and moved up 40
                            // rows; for h = 480 it starts at row 180.
                            int hoffo = h / 2 - (strip / 2) - 40;
                            BufferedImage combo = new BufferedImage(w, strip * files.length, t1.getType());
                            int offo = 0;
                            Graphics2D g2 = combo.createGraphics();

                            File lastpng = null;
                            int moffo = hoffo;
                            double moffostep = 0.0;
                            double moffoc = 0.0;
                            System.out.println("type:" + combo.getRaster().getDataBuffer().getClass().getName());
                            // Indexing assumes three interleaved bytes per pixel, as in
                            // TYPE_3BYTE_BGR, whose first byte is blue, so the names r and b are
                            // swapped there; the grey average is unaffected.
                            byte[] buffer = ((DataBufferByte) t1.getRaster().getDataBuffer()).getData();


                            BufferedImage stripib = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                            int[] stripi = ((DataBufferInt) stripib.getRaster().getDataBuffer()).getData();
                            int ss = 0;
                            for (int y = 0; y < h; y++)
                                for (int x = 0; x < w; x++)
                                {
                                    int r = buffer[(y * w + x) * 3] & 0xff;
                                    int g = buffer[(y * w + x) * 3 + 1] & 0xff;
                                    int b = buffer[(y * w + x) * 3 + 2] & 0xff;

                                    // Reduces each pixel to grey for matching; stripi always holds
                                    // the previous frame's grey image.
                                    int v = (r + g + b) / 3;
                                    stripi[ss++] = v;
                                }


                            ImageIO.write(stripib, "png", new File("C:\\strip.png"));

                            int[] biggestr = new int[w * strip * files.length];
                            int[] biggestg = new int[w * strip * files.length];
                            int[] biggestb = new int[w * strip * files.length];
                            int[] biggc = new int[biggestr.length];

                            int[] stripic = new int[stripi.length];
                            double aveshift = 0.0;
                            double aveshiftc = 0.0;
                            boolean first = true;
                            for (File file : files2)
                            {
                                if (file.getCanonicalPath().toLowerCase().endsWith("png"))
                                {
                                    // The first png was already loaded as the reference above, so
                                    // it is skipped here.
                                    if (first == true)
                                    {
                                        first = false;
                                        continue;
                                    }


                                    lastpng = file;
                                    System.out.println("Reading:" + file.getCanonicalPath() + ":to:" + offo);

                                    t1 = ImageIO.read(file);
                                    buffer = ((DataBufferByte) t1.getRaster().getDataBuffer()).getData();

                                    int ss1 = 0;
                                    for (int y = 0; y < h; y++)
                                        for (int x = 0; x < w; x++)
                                        {
                                            int r = buffer[(y * w + x) * 3] & 0xff;
                                            int g = buffer[(y * w + x) * 3 + 1] & 0xff;
                                            int b = buffer[(y * w + x) * 3 + 2] & 0xff;

                                            int v = (r + g + b) / 3;
                                            stripic[ss1++] = v;
                                        }

                                    int xpala = 40;
                                    // Splits the width into 40-pixel columns; xy gets one extra
                                    // slot, palasii, read below as the overall shift.
                                    int palasii = w / xpala;
                                    int[][] xy = new int[palasii + 1][2];
                                    match(stripi, stripic, w, h, strip, xy, xpala, hoffo);

                                    aveshift += xy[palasii][1];
                                    aveshiftc++;

                                    int xshift = 0;
                                    for (int i = 0; i < palasii; i++)
                                    {
                                        int yshift = xy[i][1];
                                        int tiri = 15;
                                        // Each column is drawn with its own vertical shift, and 15
                                        // rows are trimmed from the top and bottom of the strip.
                                        g2.drawImage(t1, 0 + xshift, offo + yshift + tiri, xpala + xshift, offo + strip + yshift - tiri, xshift, moffo + tiri, xshift + xpala, moffo + strip - tiri, OptReco.this);

                                        xshift += xpala;
                                    }

                                    int[] shift_data = new int[palasii];
                                    for (int i = 0; i < palasii; i++)
                                        shift_data[i] = xy[i][1];
                                    int[] shift_data_interp = new int[w];
                                    double xc = 0;
                                    // Spreads palasii column shifts over w pixels; for w = 640 and
                                    // 16 columns the step is 0.025 per pixel.
                                    double xstep = (double) palasii / (double) w;
                                    for (int i = 0; i < w; i++)
                                    {
                                        xc += xstep;
                                        double v = interp(xc, shift_data);
                                        shift_data_interp[i] = (int) v;
                                    }


                                    // blend the strip into the accumulators with a triangular weight across its height
                                    int gshift = xy[palasii][1];
                                    int yy = moffo;
                                    int yyy = 0;
                                    int ss2 = 0;
                                    while (yy < moffo + strip)
                                    {
                                        int ww = yyy;
                                        // Weight rises from 0 at the strip edges to strip/2 in the
                                        // middle, so overlapping strips blend without visible
                                        // seams.
                                        if (yyy > strip / 2) ww = strip - yyy;
                                        for (int x = 0; x < w; x++)
                                        {
                                            int y = offo + yyy - gshift;
                                            // Rows that would land above the top of the combo
                                            // image are skipped; nothing here checks rows past the
                                            // bottom.
                                            if (y >= 0)
                                            {
                                                int offu = (yy * w + x);
                                                int r = buffer[offu * 3] & 0xff;
                                                int g = buffer[offu * 3 + 1] & 0xff;
                                                int b = buffer[offu * 3 + 2] & 0xff;
                                                biggestr[y * w + x] += r * ww;
                                                biggestg[y * w + x] += g * ww;
                                                biggestb[y * w + x] += b * ww;
                                                biggc[y * w + x] += ww;
                                            }
                                            ss2++;
                                        }
                                        yy++;
                                        yyy++;
                                    }


                                    // Each frame moves the output offset by the negative of its
                                    // overall shift, so the strips stack by the measured motion.
                                    offo += -gshift;

                                    moffoc++;
                                    // The current frame becomes the reference for matching the
                                    // next frame.
                                    System.arraycopy(stripic, 0, stripi, 0, stripi.length);

                                }
                            }
                            System.out.println("AVE SHIFT:" + (aveshift / aveshiftc));


                            g2.dispose();


                            byte[] bufferc = ((DataBufferByte) combo.getRaster().getDataBuffer()).getData();
                            for (int i = 0; i < biggestr.length; i++)
                            {
                                // Pixels with no weight stay black, which avoids dividing by zero.
                                int r = biggc[i] > 0 ? biggestr[i] / biggc[i] : 0;
                                int g = biggc[i] > 0 ? biggestg[i] / biggc[i] : 0;
                                int b = biggc[i] > 0 ? biggestb[i] / biggc[i] : 0;
                                bufferc[i * 3] = (byte) r;
                                bufferc[i * 3 + 1] = (byte) g;
                                bufferc[i * 3 + 2] = (byte) b;
                            }
                            System.out.println("Writing combo");

                            ImageIO.write(combo, "png", new File("C:\\combo.png"));
                            // The process exits once the combo is written, so the code after this
                            // try block only runs if something in it threw.
                            System.exit(0);


                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace(System.out);
                        }


                        int bigjumpc = 0;

                        shiftmax_y = 70;

                        int starti = 0;
                        if (args.length > 3)
                            starti = Integer.parseInt(args[3]);
                        int stopi = files.length;
                        if (args.length > 4)
                            stopi = Integer.parseInt(args[4]);

                        int jumpi = 4;
                        if (args.length > 5)
                            jumpi = Integer.parseInt(args[5]);

                        int patchmaxi = 8;
                        if (args.length > 6)
                            patchmaxi = Integer.parseInt(args[6]);

                        int spatchmaxi = 4;
                        if (args.length > 7)
                            spatchmaxi = Integer.parseInt(args[7]);

                        int shiftsmoothi = 12;
                        if (args.length > 8)
                            shiftsmoothi = Integer.parseInt(args[8]);

                        int bigjumpci = 10;
                        if (args.length > 9)
                            bigjumpci = Integer.parseInt(args[9]);

                        int bigjumpcii = 10;
                        if (args.length > 10)
                            bigjumpcii = Integer.parseInt(args[10]);


                        int aveloops = 3;
                        if (args.length > 11)
                            aveloops = Integer.parseInt(args[11]);


                        jump = jumpi;
                        patchmax = patchmaxi;
                        spatchmax = spatchmaxi;
                        shiftsmooth = shiftsmoothi;


                        // Works backwards from stopi - jump; each file i is paired with file i +
                        // jump, so i + jump must stay below files.length.
                        for (int i = stopi - jump; ; )
                        {
                            for (int j = 0; j < bigjumpci; j++)
                            {

                                try
                                {
                                    BufferedImage t1 = null;
                                    BufferedImage t2 = null;
                                    System.out.println("=");
                                    System.out.println("----------------------------------------------------");
                                    System.out.println(starti + "/" + i + "/" + stopi + ";" + files[i].getName() + " --> " + files[i + jump].getName() + "; " + (j + 1) + "/" + bigjumpci);
                                    System.out.println("----------------------------------------------------");
                                    t1 = ImageIO.read(files[i]);
                                    t2 = ImageIO.read(files[i + jump]);

                                    // The frame numbers passed are twice the file indices, for
                                    // example files 10 and 14 with jump 4 give 20 and 28.
                                    comparePair(t1, t2, i * 2, i * 2 + jump * 2, 1);

                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace(System.out);
                                }


                                // The index drops by one for each pair, and by bigjumpcii more
                                // after each batch.
                                i--;
                            }

                            // repeat averaging until it stops removing many points
                            int preret = -1;
                            for (int k = 0; k < aveloops; k++)
                            {
                                // The return value is taken as a count; once it drops by fewer
                                // than 100 between passes, averaging stops early.
                                int ret = averageVolumePoints(true, true, true, true, true, false, frame_normal, local_volume, null, true);

                                if (preret == -1)
                                {
                                    preret = ret;
                                    continue;
                                }
                                int d = preret - ret;


                                if (d < 100) break;

                                preret = ret;

                            }

                            // Only the local grid is averaged; copyToGlobal then merges it into
                            // volume, which is rendered afterwards.
                            copyToGlobal(bigjumpci / 2, true);
                            addPointsToRend(volume);
                            // The normal built up for this batch becomes the previous one, and a
                            // new zero vector starts the next batch.
                            prev_frame_normal = frame_normal;
                            frame_normal = new Vector3f();
                            i = i - bigjumpcii;
                            // Stops once i reaches 0 or lower; it does not stop at starti, which
                            // is only printed.
                            if (i >= stopi || i <= 0) break;
                        }

                    }
                });
                reader.start();

            }
            else
            {
                System.out.println("FILES:" + files.length);
            }
        }
        else
        {
            System.out.println("NOT A DIRECTORY" + dir.getAbsolutePath());
        }
    }

}
