package torrotor.capture;

import elterel.Debug3D;

import obrevex.ObreVex;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Map;
import javax.vecmath.Vector3f;

import tallelio.MAT;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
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
import java.awt.Image;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import drabero.CalibrationToolkit;
import java.awt.Color;
import java.awt.RenderingHints;
import java.util.Arrays;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3i;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;
import javax.media.j3d.GeometryArray;
import com.sun.j3d.utils.geometry.NormalGenerator;
import java.util.LinkedList;
import java.util.HashMap;
import javax.media.j3d.Geometry;
import torrotor.renderer.MarchingCubes;

public class OptReco implements ImageObserver {

	String version = "0.2";
	ObreVex fs = null;
	String calDir = "C:\\Laseriton\\";
	Map<String, MAT>[] cals;
	MAT Mw;
	Debug3D Debug3D;

	ArrayList[][][] local_volume;
	ArrayList[][][] volume;
	boolean use_local = true;
	Object volumelock = new Object();
	int volcount = 0;

	float avexshift = 0.0f;
	float aveyshift = 0.0f;
	float avexcount = 0.0f;
	float aveycount = 0.0f;
	float avenxshift = 0.0f;
	float avenyshift = 0.0f;
	float avenxcount = 0.0f;
	float avenycount = 0.0f;

	int x05 = 0;
	int x00 = 0;
	int y05 = 0;
	int my05 = 0;
	int y05x05 = 0;

	int gridthreshold = 5;
	int pairthreshold = 1;
	int marchingthreshold = 5;

	final int vzmax = 300;
	final int vymax = 350;
	final int vxmax = 350;

	final double zvolo = 10d;
	final double zvolm = 10d;
	final double yvolo = 17d;
	final double yvolm = 10d;
	final double xvolo = 10d;
	final double xvolm = 15d;

	Vector3f prev_frame_normal = new Vector3f();
	Vector3f frame_normal = new Vector3f();

	int shiftmax_y = 70;
	final int shiftmax_x = 8;
	int patchmax = 7;
	int spatchmax = 4;
	int shiftsmooth = 15;

	int jump = 5;

	final boolean dohalfpel = true;
	boolean antialias = false;
	boolean use_normals = true;
	boolean reverse_direction = false;
	boolean patch_holes = false;

	float[] previous_holes = null;

	// Direction of the vector (gx, gy) in whole degrees, by quadrant.
	public int calcAngle(int gx, int gy) {
		double angle = 0;
		if (gx >= 0 && gy >= 0) {
			// Angle is measured from the +y axis toward +x, so (1,1) gives 45 and (-1,1) gives
			// 135. With gy = 0 the double division gives infinity, so (5,0) gives 90; (0,0) gives
			// NaN, which casts to 0.
			angle = Math.atan((double) gx / gy);
			angle = Math.toDegrees(angle);
		} else if (gx < 0 && gy >= 0) {
			angle = Math.atan((double) -gx / gy);
			angle = 180 - Math.toDegrees(angle);
		} else if (gx < 0 && gy < 0) {
			angle = Math.atan((double) -gx / -gy);
			angle = 180 + Math.toDegrees(angle);
		} else {
			// Here gx >= 0 and gy < 0, so (0,-1) returns 360 rather than 0. The result range is 0
			// to 360 inclusive.
			angle = Math.atan((double) gx / -gy);
			angle = 360 - Math.toDegrees(angle);
		}
		// Adding 0.5 before the cast rounds to the nearest degree, which is safe because the angle
		// is never negative.
		return (int) (angle + 0.5);
	}

	public int angleDifference(int a, int b) {
		// Wraps across 0/360, for example a=350 and b=10 gives 340, which becomes 20. Inputs
		// within 0 to 360 give 0 to 180.
		int t = a - b;
		if (t < 0) {
			t = -t;
		}
		if (t >= 180) {
			t = 360 - t;
		}
		// A gap over 540 makes 360 - t negative, and this returns its absolute value.
		return t < 0 ? -t : t;
	}





    /**
     * Holds one calibration map per camera, index 0 and 1, loaded from calDir; stays null if
     * loading throws, so later use of cals or Mw must expect that.
     */

    /**
     * Grid of cells indexed [z][y][x]; each filled cell is a list of a Point4f colour sum, a
     * Point4d position sum with count in w, and a Point3f normal sum.
     */
    /**
     * Same cell layout as local_volume; use_local chooses which of the two grids the buttons act
     * on.
     */


    /**
     * Read again from the Grid Threshold field before every re-render, so this value only holds
     * until the first button press.
     */





    boolean first = true;


    /**
     * args[0] is the first image directory and args[1] the second; args[2] to args[11] optionally
     * set the calibration directory and the pair-matching loop parameters read by the reader
     * thread.
     */
    public OptReco(String[] arguments)
    {
        System.out.println("Optical 3D Reconstruction Engine V " + version);
        // args[0] is read before any length check, so an empty args array throws here.
        System.out.println("Source Directory:" + arguments[0]);
        final String[] args = arguments.length < 2
                ? new String[] { "C:\\laseriton2\\NonLinear\\undistortedCam1", "C:\\laseriton2\\NonLinear\\undistortedCam0" }
                : arguments;
        if (args.length > 2)
            calDir = args[2];
        else
        {
            calDir = "C:\\Laseriton2\\";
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


    // Finds, for each column block of width xpala and then for the middle of the
    // image, the vertical offset (-12..0) that best aligns pic2 to pic1 within the
    // rows hofo..hofo+strip. Results go to ixy[block] and ixy[palasii].
    private void match(int[]pic1,int[]pic2,int w,int h,int strip,int[][] ixy,int xpala,int hofo)
    {
        
        int xx,yy;
        int sum;
        long minsum=9999999999999L;
        int searchx=5;
        int y;
        int minx=0, miny=0;
        int i=0, startx=0;
        int dd;

        
        // Only whole blocks are scored, and ixy needs palasii+1 rows because the middle result
        // goes in the last one. For example, w=1000 and xpala=300 give 3 blocks, leave columns
        // 900..999 unscored, and store the middle result in ixy[3]. An xpala of 0 throws
        // ArithmeticException.
        int palasii=w/xpala;
        i=0;

        {
            {
                for(i=0,startx=0;i<palasii;i++)
                {
                    for(y=-12;y<=0;y++)
                    {
                        sum=0;
                        for(yy=hofo;yy<hofo+strip;yy++)
                        {
                            for(xx=startx;xx<startx+xpala;xx++)
                            {
                                {
                                    // The pic2 row is yy+y with y down to -12, so hofo must be at
                                    // least 12, and hofo+strip must not exceed h.
                                    dd=pic1[yy*w+xx]-pic2[(yy+y)*w+xx];
                                    if (dd<0) dd=-dd;
                                    sum+=dd;
                                }
                            }
                        }
                        // The strict comparison keeps the earliest, most negative offset on ties.
                        if (sum<minsum)
                        {
                            minsum=sum;
                            // Only vertical offsets are searched, so the x result is always 0.
                            minx=0;
                            miny=y;
                        }
                    }
                    ixy[i][0]=minx;
                    ixy[i][1]=miny;
                    System.out.print(":miny:"+ixy[i][1]);
                    startx+=xpala;
                }
            }
        }

        // The middle search skips 200 columns on each side, so w must exceed 400. Otherwise no
        // column is summed, every sum is 0, and the result is -12.
        minsum=9999999999999L;
        for(y=-12;y<=0;y++)
        {
            sum=0;
            for(yy=hofo;yy<hofo+strip;yy++)
            {
                for(xx=200;xx<w-200;xx++)
                {
                    {
                        dd=pic1[yy*w+xx]-pic2[(yy+y)*w+xx];
                        if (dd<0) dd=-dd;
                        sum+=dd;
                    }
                }
            }
            if (sum<minsum)
            {
                minsum=sum;
                minx=0;
                miny=y;
            }
        }
        ixy[palasii][0]=minx;
        ixy[palasii][1]=miny;
        System.out.println(":MINY:"+ixy[palasii][1]);

    }
    /**
     * This is written by the image-producing thread and read by whichever thread waits for the
     * load, so it is volatile.
     */
    volatile boolean imagedone=false;

    
    // This method is called when information about an image
    // which was previously requested using an asynchronous
    // interface becomes available.  Asynchronous interfaces
    // are method calls such as getWidth(ImageObserver) and
    // drawImage(img, x, y, ImageObserver) which take an
    // ImageObserver object as an argument.
    // The flags argument is an integer bitmask that indicates what
    // information is available.

    // If the ImageObserver returns true from this method, this method will be called again when
    // more information about the image becomes available. A return value of false indicates that all of the image
    // information has been obtained and no further notification is needed.

    // Params:
    // img - the image being observed
    // infoflags  - the bitwise inclusive OR of the ImageObserver flags representing the current state of the image
    // x  - the x coordinate
    // y - the y coordinate
    // width - the width
    // height - the height
    // Returns:
    // false if the infoflags indicate that the image is completely loaded; true otherwise.

    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height)
    {
        System.out.println("imageUpdate:"+infoflags);
        // Once ALLBITS is reported the image is complete, so returning false stops further
        // notifications.
        if ((infoflags&ALLBITS)!=0)
        {
            imagedone=true;
            return false;
        }
        return true;		// continue updating
    }
    
    
    
    /**
     * This finds the closest points between two infinite 3D lines, each given by two points. Both
     * result points are left untouched when it returns false. For example, the lines
     * (0,0,0)-(1,0,0) and (0,1,1)-(0,1,2) give (0,0,0) and (0,1,0).
     */
    public static boolean CalculateLineLineIntersection(
      Vector3d line1Point1, Vector3d line1Point2,
      Vector3d line2Point1, Vector3d line2Point2,
      Point3d resultSegmentPoint1, Point3d resultSegmentPoint2) 
    {
        double p13x = line1Point1.x - line2Point1.x;
        double p13y = line1Point1.y - line2Point1.y;
        double p13z = line1Point1.z - line2Point1.z;

        double p43x = line2Point2.x - line2Point1.x;
        double p43y = line2Point2.y - line2Point1.y;
        double p43z = line2Point2.z - line2Point1.z;

        double p21x = line1Point2.x - line1Point1.x;
        double p21y = line1Point2.y - line1Point1.y;
        double p21z = line1Point2.z - line1Point1.z;

        double d1343 = (p13x * p43x + p13y * p43y) + p13z * p43z;
        double d4321 = (p43x * p21x + p43y * p21y) + p43z * p21z;
        double d1321 = (p13x * p21x + p13y * p21y) + p13z * p21z;
        double d4343 = (p43x * p43x + p43y * p43y) + p43z * p43z;
        double d2121 = (p21x * p21x + p21y * p21y) + p21z * p21z;

        double denom = d2121 * d4343 - d4321 * d4321;

        // A near-zero denominator means the lines are parallel or one pair of points coincides, so
        // there is no single closest pair.
        if (Math.abs(denom) < 0.0001) 
        {
            return false;
        }
        double numer = d1343 * d4321 - d1321 * d4343;

        // mua and mub are the fractions along line1 and line2, measured from their first points.
        // They are not clamped, so the results may lie outside the given segments.
        double mua = numer / denom;
        double mub = (d1343 + d4321 * mua) / d4343;

        resultSegmentPoint1.x = line1Point1.x + mua * p21x;
        resultSegmentPoint1.y = line1Point1.y + mua * p21y;
        resultSegmentPoint1.z = line1Point1.z + mua * p21z;
        resultSegmentPoint2.x = line2Point1.x + mub * p43x;
        resultSegmentPoint2.y = line2Point1.y + mub * p43y;
        resultSegmentPoint2.z = line2Point1.z + mub * p43z;

        return true;
    }


    
    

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
                int sx = x/2;
                int sy = y/2;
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
        shortest_lines = (int[][]) inputStream.readObject();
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
    int[][] shortest_lines_0;
    int[][] shortest_lines_1;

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







	/**
	 * Re-bins every voxel by its mean position so each point lands in the cell its coordinates map
	 * to. A voxel list holds three accumulators: index 0 is a Point4f of colour sums plus a count
	 * in w, index 1 is a Point4d of summed positions, and index 2 is a Point3f of summed normals.
	 */
	private void regridPoints(ArrayList[][][] volume, ArrayList[][][] ivolume) {
		System.out.println("Regrid start");
		// When no source grid is passed, the cell references are copied first, so the threads can
		// clear the volume and still read the old cells.
		final ArrayList[][][] tvolume = (ivolume == null ? new ArrayList[300][350][350] : ivolume);
		if (ivolume == null) {
			for (int z = 0; z < 300; z++) {
				for (int y = 0; y < 350; y++) {
					for (int x = 0; x < 350; x++) {
						tvolume[z][y][x] = volume[z][y][x];
					}
				}
			}
		}

		int cpus = Runtime.getRuntime().availableProcessors();
		Thread[] threads = new Thread[cpus];

		// Each thread handles one z slab, and the last thread runs up to 300 to take the
		// remainder. For example, with 7 CPUs zstep is 42 and the last slab is 252 to 300.
		int zstep = 300 / cpus;

		fcount = 0;

		for (int t = 0; t < cpus; t++) {
			final int startz = (t == 0) ? 1 : t * zstep;
			final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstep;

			threads[t] = new Thread(new Runnable() {

				public void run() {
					// A thread clears its own slab before it re-bins into it. Old contents are
					// read from tvolume, not from volume.
					for (int z = startz; z < stopz; z++) {
						for (int y = 0; y < 350; y++) {
							for (int x = 0; x < 350; x++) {
								volume[z][y][x] = null;
							}
						}
					}
					for (int z = startz; z < stopz; z++) {
						for (int y = 0; y < 350; y++) {
							for (int x = 0; x < 350; x++) {
								ArrayList pulla = tvolume[z][y][x];
								if (pulla != null && pulla.size() > 0) {
									fcount++;
									// Voxel
									Point4f oldw = (Point4f) pulla.get(0);
									Point4d oldp = (Point4d) pulla.get(1);
									Point3f oldn = (Point3f) pulla.get(2);

									// The mean position is the summed position divided by the
									// accumulated weight w.
									double ox = oldp.x / (double) oldw.w;
									double oy = oldp.y / (double) oldw.w;
									double oz = oldp.z / (double) oldw.w;
									// World to cell mapping is (z+10)*10, (y+17)*10 and (x+10)*15.
									// The origin maps to cell (100, 170, 150), and the grid covers
									// z from -10 to 20, y from -17 to 18 and x from -10 to about
									// 13.3.
									int intez = (int) ((oz + 10) * 10.0);
									int intey = (int) ((oy + 17) * 10.0);
									int intex = (int) ((ox + 10) * 15.0);
									// Points that map outside the grid are dropped.
									if (intez < 0 || intez >= 300 || intey < 0 || intey >= 350 || intex < 0 || intex >= 350) {
										continue;
									}

									ArrayList tpulla = volume[intez][intey][intex];
									if (tpulla == null) {
										tpulla = new ArrayList();
										tpulla.add(new Point4f());
										tpulla.add(new Point4d());
										tpulla.add(new Point3f());
										volume[intez][intey][intex] = tpulla;
									}
									// Voxel
									Point4f ew = (Point4f) tpulla.get(0);
									Point4d ep = (Point4d) tpulla.get(1);
									Point3f en = (Point3f) tpulla.get(2);
									// Sums are added, not averaged, so a later division by w again
									// gives the mean over all merged points.
									ew.x += oldw.x;
									ew.y += oldw.y;
									ew.z += oldw.z;
									ew.w += oldw.w;
									ep.x += oldp.x;
									ep.y += oldp.y;
									ep.z += oldp.z;
									ep.w += oldp.w;
									en.x += oldn.x;
									en.y += oldn.y;
									en.z += oldn.z;

								}
							}
						}
					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
			}
		}
		System.out.println("Regrid stop");
	}

	/**
	 * Projects each occupied voxel onto a kernel-weighted average of the nearby voxel means, then
	 * rebuilds the volume from the projected points.
	 */
	private void doLOP(ArrayList[][][] vol, boolean decimate) {
		System.out.println("Point volume start");

		Point3f pointvol[][][] = new Point3f[300][350][350];

		int posos = 0;

		/* Iterate each unit area */
		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = vol[z][y][x];
					if (pulla != null && pulla.size() > 0) {
						// Voxel
						Point4f oldw = (Point4f) pulla.get(0);
						Point4d oldp = (Point4d) pulla.get(1);
						Point3f p = new Point3f(
								(float) (oldp.x / (double) oldw.w),
								(float) (oldp.y / (double) oldw.w),
								(float) (oldp.z / (double) oldw.w));

						// pointvol keeps the mean position per occupied cell, and posos counts
						// these cells. That count bounds how many projected points can be written
						// to newpoints.
						pointvol[z][y][x] = p;
						posos++;

					}
				}
			}
		}

		// The neighbourhood is a cube of side 2*nesize+1 cells. With the default of 5 that is 11
		// cells per side, or 1331 cells.
		int nesize = marchingthreshold;

		float maxdist = (float) (
				((((double) nesize / (double) 10) * ((double) nesize / (double) 10)) +
				((((double) nesize / (double) 10) * ((double) nesize / (double) 10)) +
				((((double) nesize / (double) 15) * ((double) nesize / (double) 15))))));
		maxdist = maxdist * maxdist * maxdist * maxdist;
		maxdist = 3.2f;


		Point3f projectionvol1[][][] = new Point3f[300][350][350];
		Point3f projectionvol2[][][] = null;

		float maxmedist = 0.0f;

		/* Iterate each unit area */
		for (int z = 0; z < 300; z++) {
			int zstart = (z - nesize);
			int zstop = (z + nesize);

			int ystep = 1;
			if (decimate) {
				// With decimate set, even z layers step y by 2 and odd layers step x by 2, so
				// about half of the cells are visited.
				ystep = ((z % 2) == 1) ? 1 : 2;
			}

			for (int y = 0; y < 350; y += ystep) {
				int ystart = (y - nesize);
				int ystop = (y + nesize);

				int xstep = 1;
				if (decimate) {
					xstep = ((z % 2) == 0) ? 1 : 2;
				}

				for (int x = 0; x < 350; x += xstep) {
					int xstart = (x - nesize);
					int xstop = (x + nesize);

					Point3f po = pointvol[z][y][x];
					if (po == null) {
						continue;
					}
					Point3f sum = new Point3f();
					float div = 0.0f;
					for (int zz = zstart; zz <= zstop; zz++) {
						for (int yy = ystart; yy <= ystop; yy++) {
							for (int xx = xstart; xx <= xstop; xx++) {
								// Neighbour cells that lie past the grid edge are skipped instead
								// of wrapped.
								if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
									continue;
								}
								Point3f ne = pointvol[zz][yy][xx];
								if (ne == null) {
									continue;
								}
								// Weighting kernel
								double wei = rbf_kernel(ne, po);
								// Weights below 0.0001 are ignored, so far neighbours do not enter
								// the sum.
								if (wei >= 0.0001) {
									sum.x += wei * ne.x;
									sum.y += wei * ne.y;
									sum.z += wei * ne.z;
									div += wei;
								}
							}
						}
					}
					sum.x /= div;
					sum.y /= div;
					sum.z /= div;

					projectionvol1[z][y][x] = sum;
				}
			}
		}

		Point3f newpoints[] = new Point3f[posos];

		System.out.println("Point volume done:" + posos + ":D:" + maxmedist + ":MD:" + maxdist + ":MSQD:" + (maxmedist * maxmedist));


		// Each buffer holds one slot per cell of the neighbourhood cube, which is the most weights
		// one point can collect.
		float weis[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffxs[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffys[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];
		float diffzs[] = new float[((nesize * 2) + 1) * ((nesize * 2) + 1) * ((nesize * 2) + 1)];

		int c = 0;

		Point3f projectionvol_act[][][] = projectionvol1;
		Point3f projectionvol_store[][][] = projectionvol2;

		float betaweight = 1.0f;

		Vector3f normal = new Vector3f(1, 0, 0);

		/* ITERATIVE LOP */
		for (int iter = 0; iter < 1; iter++) {
			betaweight *= 0.9f;
			System.out.println("LOP Iter:" + iter);
			/* Iterate each unit area */
			c = 0;
			ArrayList<Point3d> rendpoints = new ArrayList<>();
			ArrayList<Vector3f> rendnormals = new ArrayList<>();
			ArrayList<Color> colors2 = new ArrayList<>();
			for (int z = 0; z < 300; z++) {
				int zstart = (z - nesize);
				int zstop = (z + nesize);
				int ystep = 1;
				if (decimate) {
					ystep = ((z % 2) == 1) ? 1 : 2;
				}
				for (int y = 0; y < 350; y += ystep) {
					int ystart = (y - nesize);
					int ystop = (y + nesize);
					int xstep = 1;
					if (decimate) {
						xstep = ((z % 2) == 0) ? 1 : 2;
					}
					for (int x = 0; x < 350; x += xstep) {
						int xstart = (x - nesize);
						int xstop = (x + nesize);

						Point3f po = projectionvol_act[z][y][x];
						if (po == null) {
							continue;
						}
						Point3f sum = new Point3f();
						float div = 0.0f;
						int weicount = 0;
						for (int zz = zstart; zz <= zstop; zz++) {
							for (int yy = ystart; yy <= ystop; yy++) {
								for (int xx = xstart; xx <= xstop; xx++) {
									if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
										continue;
									}
									// Neighbours always come from the original means in pointvol,
									// while the point being moved comes from the current
									// projection.
									Point3f ne = pointvol[zz][yy][xx];
									if (ne == null) {
										continue;
									}

									// Weighting kernel
									double wei = rbf_kernel(ne, po);
									if (wei >= 0.0001) {
										weis[weicount++] = (float) wei;
										sum.x += wei * ne.x;
										sum.y += wei * ne.y;
										sum.z += wei * ne.z;
										div += wei;
									}
								}
							}
						}
						sum.x /= div;
						sum.y /= div;
						sum.z /= div;

						newpoints[c++] = sum;

						if (projectionvol_store != null) {
							projectionvol_store[z][y][x] = sum;
						}

						rendpoints.add(new Point3d(sum));
						rendnormals.add(normal);
						colors2.add(Color.WHITE);
					}
				}
			}

			// Swaps the read and write grids between iterations. The loop runs only once.
			if (projectionvol_act == projectionvol1) {
				projectionvol_act = projectionvol2;
				projectionvol_store = projectionvol1;
			} else {
				projectionvol_act = projectionvol1;
				projectionvol_store = projectionvol2;
			}


			System.out.println("ADDING POINTS:" + rendpoints.size());
			// Hands this pass's projected points to the viewer. Every point gets the same +x
			// normal and is coloured white.
			Debug3D.replacePointArray(rendpoints, rendnormals, colors2, antialias, use_normals);
		}
		System.out.println("Point weighting done:" + c);

		// Rebuilds the volume from the projected points using the same cell mapping as
		// regridPoints.
		volume = new ArrayList[300][350][350];

		for (int i = 0; i < c; i++) {
			int intez = (int) ((newpoints[i].z + 10) * 10.0);
			int intey = (int) ((newpoints[i].y + 17) * 10.0);
			int intex = (int) ((newpoints[i].x + 10) * 15.0);
			if (intez < 0 || intez >= 300 || intey < 0 || intey >= 350 || intex < 0 || intex >= 350) {
				continue;
			}

			ArrayList tpulla = volume[intez][intey][intex];
			if (tpulla == null) {
				tpulla = new ArrayList();
				tpulla.add(new Point4f());
				tpulla.add(new Point4d());
				tpulla.add(new Point3f());
				volume[intez][intey][intex] = tpulla;
			}
			// Voxel
			Point4f ew = (Point4f) tpulla.get(0);
			Point4d ep = (Point4d) tpulla.get(1);
			Point3f en = (Point3f) tpulla.get(2);
			// Each point adds weight 1 with colour 255 and normal +z, so dividing a cell's sums by
			// w gives white, the mean position and a +z normal.
			ew.x += 255;
			ew.y += 255;
			ew.z += 255;
			ew.w += 1.0f;
			ep.x += newpoints[i].x;
			ep.y += newpoints[i].y;
			ep.z += newpoints[i].z;
			ep.w += 1.0;
			en.x += 0.0f;
			en.y += 0.0f;
			en.z += 1.0f;

		}



		System.out.println("New grid done.");
	}


    static final double pp = 9.869604401089358;


    /**
     * Merges local_volume into volume, and clears every local_volume cell as it goes. The first
     * call only allocates volume and copies, because there is nothing yet to register against.
     * Later calls with match set first search for a small translation and rotation that brings the
     * new cells onto the existing ones. They then move the new cells by that transform and collect
     * empty neighbour cells for averaging.
     */
    private void copyToGlobal(int pairThreshold, boolean match) {
        double minz = 0.0;
        double miny = 0.0;
        double minx = 0.0;

        ArrayList<Point3i> ave_points = new ArrayList<>();
        if (volume == null) {
            volume = new ArrayList[300][350][350];
        } else if (match) {

            ArrayList<Point3d> source_set = new ArrayList<>(1000);
            ArrayList<Point3d> dest_set = new ArrayList<>(1000);

            int cpus = Runtime.getRuntime().availableProcessors();
            Thread threads[] = new Thread[cpus];
            // Each thread gets a slab of z planes. For example, with 8 CPUs zstp is 37, so thread
            // 0 covers z 1..36 and the last thread covers 259..299 and takes the remainder.
            int zstp = 300 / cpus;

            ArrayList<Point3d> source_set_la[] = new ArrayList[cpus];
            ArrayList<Point3d> dest_set_la[] = new ArrayList[cpus];

            for (int t = 0; t < cpus; t++) {
                // Thread 0 starts at plane 1, so plane 0 never contributes pairs.
                final int startz = (t == 0) ? 1 : t * zstp;
                final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstp;
                final int th = t;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<Point3d> source_set_l = new ArrayList<>(100);
                        ArrayList<Point3d> dest_set_l = new ArrayList<>(100);
                        // Each thread owns its own lists, so no locking is needed. They are merged
                        // only after join.
                        source_set_la[th] = source_set_l;
                        dest_set_la[th] = dest_set_l;
                        int vzmaxm1 = 299;
                        int vymaxm1 = 349;
                        int vxmaxm1 = 349;
                        int vymaxm2 = 348;
                        int vxmaxm2 = 348;

                        // Pair each new cell with the existing cell at or next to the same position
                        for (int z = startz; z < stopz; z++) {
                            for (int y = 0; y < 350; y++) {
                                for (int x = 0; x < 350; x++) {
                                    ArrayList cell = local_volume[z][y][x];
                                    if (cell != null && cell.size() > 1) {
                                        ArrayList other = volume[z][y][x];
                                        if (other == null && z > 0) {
                                            other = volume[z - 1][y][x];
                                        }
                                        if (other == null && z < vzmaxm1) {
                                            other = volume[z + 1][y][x];
                                        }
                                        if (other == null && y > 0) {
                                            other = volume[z][y - 1][x];
                                        }
                                        if (other == null && y < vymaxm1) {
                                            other = volume[z][y + 1][x];
                                        }
                                        if (other == null && x > 0) {
                                            other = volume[z][y][x - 1];
                                        }
                                        if (other == null && x < vxmaxm1) {
                                            other = volume[z][y][x + 1];
                                        }
                                        if (other == null && y > 1) {
                                            other = volume[z][y - 2][x];
                                        }
                                        if (other == null && y < vymaxm2) {
                                            other = volume[z][y + 2][x];
                                        }
                                        if (other == null && x > 1) {
                                            other = volume[z][y][x - 2];
                                        }
                                        if (other == null && x < vxmaxm2) {
                                            other = volume[z][y][x + 2];
                                        }
                                        if (other != null && other.size() > 1) {

                                            Point4f neww = (Point4f) cell.get(0);
                                            Point4d newp = (Point4d) cell.get(1);
                                            Point4f oldw = (Point4f) other.get(0);
                                            Point4d oldp = (Point4d) other.get(1);
                                            // Dividing the weighted sums by the weight gives the
                                            // mean position of the cell. Source and destination
                                            // are added together, so index i in one list always
                                            // matches index i in the other.
                                            source_set_l.add(new Point3d(newp.x / neww.w, newp.y / neww.w, newp.z / neww.w));
                                            dest_set_l.add(new Point3d(oldp.x / oldw.w, oldp.y / oldw.w, oldp.z / oldw.w));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                threads[t].start();
            }
            // Lists are appended in thread order after each join, which keeps source_set and
            // dest_set aligned pair for pair.
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }
                source_set.addAll(source_set_la[t]);
                dest_set.addAll(dest_set_la[t]);
            }
            System.out.println("Point set size:" + source_set.size());

            long t1 = System.nanoTime();

            double zstep = 0.005;
            double ystep = 0.005;
            double xstep = 0.005;

            double zstart = -0.2;
            double ystart = -0.2;
            double xstart = -0.2;
            double zstop = 0.2;
            double ystop = 0.2;
            double xstop = 0.2;

            double zastep = 0.01;
            double yastep = 0.01;
            double xastep = 0.01;

            double zastart = -0.3;
            double yastart = -0.3;
            double xastart = -0.3;
            double zastop = 0.3;
            double yastop = 0.3;
            double xastop = 0.3;

            double mindists[] = new double[cpus];
            double minzs[] = new double[cpus];
            double minys[] = new double[cpus];
            double minxs[] = new double[cpus];

            double minzas[] = new double[cpus];
            double minyas[] = new double[cpus];
            double minxas[] = new double[cpus];

            final int points = source_set.size();
            // The search is subsampled to about 1000 pairs. For example, 25,000 pairs give a pstep
            // of 25 and use every 25th pair. Below 1000 pairs, every pair is used. With no pairs
            // at all, every candidate scores 0 and the first one tried is kept.
            int pp = points / 1000;
            if (pp < 1) {
                pp = 1;
            }
            final int pstep = pp;
            threads = new Thread[cpus];

            // The z translation range of -0.2..0.2 is split across threads. The x and y ranges are
            // searched in full by each thread. Each end of a slice is also the start of the next,
            // so boundary values can be scored twice.
            double zstpd = 0.4 / cpus; // From zstart to zstop

            double gmindist = 9.99999999e107;
            double gminz = 0.0;
            double gminy = 0.0;
            double gminx = 0.0;

            double gminza = 0.0;
            double gminya = 0.0;
            double gminxa = 0.0;

            for (int t = 0; t < cpus; t++) {
                final double startz = (t == 0) ? zstart : zstart + t * zstpd;
                final double stopz = (t == cpus - 1) ? zstop : zstart + (t + 1) * zstpd;
                System.out.println("Startz:" + startz + ":" + stopz + ":zstpd:" + zstpd);
                final int th = t;

                threads[t] = new Thread(new Runnable() {
                    public void run() {

                        long mms = 0;
                        // The integer division drops any trailing pairs beyond a multiple of
                        // pstep.
                        int mpoints = points / pstep;
                        Point3d[] myspoints;
                        Point3d[] mydpoints;
                        myspoints = new Point3d[mpoints];
                        mydpoints = new Point3d[mpoints];
                        int i = 0;
                        for (int j = 0; j < mpoints; j++) {
                            myspoints[j] = source_set.get(i);
                            mydpoints[j] = dest_set.get(i);
                            i += pstep;
                        }

                        double minz = 0.0;
                        double miny = 0.0;
                        double minx = 0.0;
                        double minza = 0.0;
                        double minya = 0.0;
                        double minxa = 0.0;

                        // Cos/sin lookup for angles from -0.3 to 0.3 degrees in 0.01 steps
                        int lookupw = (int) Math.round(60.0) + 1;
                        double cosses[] = new double[lookupw];
                        double sisses[] = new double[lookupw];

                        double startc = -0.3;
                        for (int i1 = 0; i1 < lookupw; i1++) {
                            // Table values are turned into radians before taking cos and sin,
                            // matching the conversion applied to the final angles.
                            double rad = (startc * Math.PI) / 180.0;
                            cosses[i1] = Math.cos(rad);
                            sisses[i1] = Math.sin(rad);
                            startc += 0.01;
                        }

                        double mindist = 0.0;
                        double mcx = 0.0;
                        double msx = 0.0;
                        double mcy = 0.0;
                        double msy = 0.0;
                        double mcz = 0.0;
                        double msz = 0.0;

                        // Three passes of translation search followed by rotation search
                        for (int its = 0; its < 3; its++) {
                            mindist = 9.99999999e107;
                            // A step of 0.005 over a span of 0.4 gives about 81 values per axis.
                            // The repeated floating-point addition may stop one step short of the
                            // upper bound.
                            for (double z = startz; z <= stopz; z += 0.005) {
                                for (double y = -0.2; y <= 0.2; y += 0.005) {
                                    for (double x = -0.2; x <= 0.2; x += 0.005) {
                                        double dist = 0.0;
                                        for (int i1 = 0; i1 < mpoints; i1++) {
                                            // Translate
                                            double nox = myspoints[i1].x + x;
                                            double noy = myspoints[i1].y + y;
                                            double noz = myspoints[i1].z + z;

                                            // The rotation is skipped only when all three best
                                            // angles are exactly zero, which is always the case in
                                            // pass 0.
                                            if (minza != 0.0 || minya != 0.0 || minxa != 0.0) {
                                                // Rotate
                                                // First:X
                                                double nofftoy = noy * mcx - noz * msx;
                                                double nofftoz = noy * msx + noz * mcx;

                                                noy = nofftoy;
                                                noz = nofftoz;
                                                // Second:Y

                                                nofftoz = noz * mcy - nox * msy;
                                                double nofftox = noz * msy + nox * mcy;
                                                noz = nofftoz;
                                                nox = nofftox;
                                                // Third:Z
                                                nofftox = nox * mcz - noy * msz;
                                                nofftoy = nox * msz + noy * mcz;
                                                noy = nofftoy;
                                                nox = nofftox;
                                            }

                                            // Squared distance to the matched point
                                            double xd = nox - mydpoints[i1].x;
                                            dist += xd * xd;
                                            double yd = noy - mydpoints[i1].y;
                                            dist += yd * yd;
                                            double zd = noz - mydpoints[i1].z;
                                            dist += zd * zd;
                                            mms++;
                                        }
                                        // A strict less-than keeps the first translation found
                                        // among equal scores.
                                        if (dist < mindist) {
                                            mindist = dist;
                                            minz = z;
                                            miny = y;
                                            minx = x;
                                        }
                                    }
                                }
                            }

                            // Try every angle combination on the best translation
                            mindist = 9.99999999e107;
                            // All 61^3, about 227,000, angle triples are scored against every
                            // sampled pair.
                            for (int lz = 0; lz < lookupw; lz++) {
                                double cz = cosses[lz];
                                double sz = sisses[lz];
                                for (int ly = 0; ly < lookupw; ly++) {
                                    double cy = cosses[ly];
                                    double sy = sisses[ly];
                                    for (int lx = 0; lx < lookupw; lx++) {
                                        double cx = cosses[lx];
                                        double sx = sisses[lx];
                                        double dist = 0.0;
                                        for (int i1 = 0; i1 < mpoints; i1++) {
                                            // Translate
                                            double nox = myspoints[i1].x + minx;
                                            double noy = myspoints[i1].y + miny;
                                            double noz = myspoints[i1].z + minz;

                                            // Rotate
                                            // First:X
                                            double nofftoy = noy * cx - noz * sx;
                                            double nofftoz = noy * sx + noz * cx;

                                            noy = nofftoy;
                                            noz = nofftoz;
                                            // Second:Y

                                            nofftoz = noz * cy - nox * sy;
                                            double nofftox = noz * sy + nox * cy;
                                            noz = nofftoz;
                                            nox = nofftox;
                                            // Third:Z
                                            nofftox = nox * cz - noy * sz;
                                            nofftoy = nox * sz + noy * cz;
                                            noy = nofftoy;
                                            nox = nofftox;

                                            // Squared distance to the matched point
                                            double xd = nox - mydpoints[i1].x;
                                            dist += xd * xd;
                                            double yd = noy - mydpoints[i1].y;
                                            dist += yd * yd;
                                            double zd = noz - mydpoints[i1].z;
                                            dist += zd * zd;
                                            mms++;
                                        }
                                        if (dist < mindist) {
                                            mindist = dist;
                                            // The index is mapped back to an angle with the same
                                            // formula that built the table.
                                            minza = -0.3 + (0.01 * lz);
                                            minya = -0.3 + (0.01 * ly);
                                            minxa = -0.3 + (0.01 * lx);
                                            // The cos and sin values are kept, so the next
                                            // translation pass can rotate without recomputing
                                            // them.
                                            msx = sx;
                                            mcx = cx;
                                            msy = sy;
                                            mcy = cy;
                                            msz = sz;
                                            mcz = cz;
                                        }
                                    }
                                }
                            }
                            System.out.println(th + ":" + its + ":MINZ:" + (float) minz + ":MINY:" + (float) miny + ":MINX:" + (float) minx);
                            System.out.println(th + ":" + its + ":MINZA:" + (float) minza + ":MINYA:" + (float) minya + ":MINXA:" + (float) minxa);
                        }
                        // Each thread writes only its own slot, and the slots are read only after
                        // join.
                        mindists[th] = mindist;
                        minzs[th] = minz;
                        minys[th] = miny;
                        minxs[th] = minx;

                        minzas[th] = minza;
                        minyas[th] = minya;
                        minxas[th] = minxa;

                        System.out.println("!");
                    }
                });

                threads[t].start();

            }
            // Keep the best result over all threads
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }

                // The thread with the lowest score wins. On equal scores, the lower thread index
                // is kept.
                if (mindists[t] < gmindist) {
                    gmindist = mindists[t];
                    gminz = minzs[t];
                    gminy = minys[t];
                    gminx = minxs[t];

                    gminza = minzas[t];
                    gminya = minyas[t];
                    gminxa = minxas[t];
                }
            }

            System.out.println("MINZ:" + (float) gminz + ":MINY:" + (float) gminy + ":MINX:" + (float) gminx);

            System.out.println("MINZA:" + (float) gminza + ":MINYA:" + (float) gminya + ":MINXA:" + (float) gminxa);
            System.out.println("MATCH TIME:" + (float) ((System.nanoTime() - t1) / 1e6));

            // Degrees into radians
            double radz = (gminza * Math.PI) / 180.0;
            double rady = (gminya * Math.PI) / 180.0;
            double radx = (gminxa * Math.PI) / 180.0;

            // Euler
            double cx = Math.cos(radx);
            double sx = Math.sin(radx);
            double cy = Math.cos(rady);
            double sy = Math.sin(rady);
            double cz = Math.cos(radz);
            double sz = Math.sin(radz);

            // Convert all points...
            for (int z = 0; z < 300; z++) {
                for (int y = 0; y < 350; y++) {
                    for (int x = 0; x < 350; x++) {

                        ArrayList cell = local_volume[z][y][x];
                        if (cell != null && cell.size() > 1) {
                            Point4f neww = (Point4f) cell.get(0);
                            Point4d newp = (Point4d) cell.get(1);
                            // The cell is converted from weighted sums to a mean position,
                            // translated, then rotated.
                            double nox = (newp.x / neww.w) + gminx;
                            double noy = (newp.y / neww.w) + gminy;
                            double noz = (newp.z / neww.w) + gminz;

                            // Rotate
                            // First:X
                            double nofftoy = noy * cx - noz * sx;
                            double nofftoz = noy * sx + noz * cx;

                            noy = nofftoy;
                            noz = nofftoz;
                            // Second:Y

                            nofftoz = noz * cy - nox * sy;
                            double nofftox = noz * sy + nox * cy;
                            noz = nofftoz;
                            nox = nofftox;
                            // Third:Z
                            nofftox = nox * cz - noy * sz;
                            nofftoy = nox * sz + noy * cz;
                            noy = nofftoy;
                            nox = nofftox;

                            // Store back as weighted sums
                            newp.x = nox * neww.w;
                            newp.y = noy * neww.w;
                            newp.z = noz * neww.w;

                        }
                    }
                }
            }

            // The moved positions no longer match their cell indices, so the grid is rebuilt from
            // them.
            regridPoints(local_volume, null);

            // Find the nearest empty cells of the global volume along the average normal
            ArrayList<Point3i> ave_points_la[] = new ArrayList[cpus];

            // The mean of the previous and current frame normals is normalized here, so each step
            // below moves about one cell.
            final Vector3d ave_normal = new Vector3d((prev_frame_normal.x + frame_normal.x) / 2.0, (prev_frame_normal.y + frame_normal.y) / 2.0, (prev_frame_normal.z + frame_normal.z) / 2.0);
            ave_normal.normalize();

            for (int t = 0; t < cpus; t++) {
                final int startz = (t == 0) ? 1 : t * zstp;
                final int stopz = (t == cpus - 1) ? 300 : (t + 1) * zstp;
                final int th = t;
                threads[t] = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<Point3i> ave_points_l = new ArrayList<>(100);
                        ave_points_la[th] = ave_points_l;
                        for (int z = startz; z < stopz; z++) {
                            for (int y = 0; y < 350; y++) {
                                for (int x = 0; x < 350; x++) {
                                    ArrayList cell = local_volume[z][y][x];
                                    if (cell != null && cell.size() > 1) {
                                        double startx = x;
                                        double starty = y;
                                        double startz = z;
                                        int neghit = -100;
                                        int poshit = -100;
                                        Point3i negpoint = null;
                                        Point3i pospoint = null;
                                        // The walk against the normal starts at the cell itself (i
                                        // = 0) and takes up to 10 positions. It stops at the first
                                        // in-grid cell that is empty in the global volume.
                                        // Positions outside the grid are skipped, not stopped at.
                                        for (int i = 0; i < 10; i++) {
                                            // The cast truncates toward zero, so a coordinate of
                                            // -0.5 maps to index 0 and passes the bounds check.
                                            int iz = (int) startz;
                                            int iy = (int) starty;
                                            int ix = (int) startx;
                                            if (iz >= 0 && iy >= 0 && ix >= 0 && iz < 300 && iy < 350 && ix < 350) {
                                                ArrayList other = volume[iz][iy][ix];
                                                if (other == null) {
                                                    negpoint = new Point3i(ix, iy, iz);
                                                    neghit = i;
                                                    break;
                                                }
                                            }
                                            startz -= ave_normal.z;
                                            starty -= ave_normal.y;
                                            startx -= ave_normal.x;
                                        }
                                        // The walk along the normal starts one step out and takes
                                        // up to 9 positions, so the cell itself is never picked
                                        // here.
                                        startx = x + ave_normal.x;
                                        starty = y + ave_normal.y;
                                        startz = z + ave_normal.z;
                                        for (int i = 1; i < 10; i++) {
                                            int iz = (int) startz;
                                            int iy = (int) starty;
                                            int ix = (int) startx;
                                            if (iz >= 0 && iy >= 0 && ix >= 0 && iz < 300 && iy < 350 && ix < 350) {
                                                ArrayList other = volume[iz][iy][ix];
                                                if (other == null) {
                                                    pospoint = new Point3i(ix, iy, iz);
                                                    poshit = i;
                                                    break;
                                                }
                                            }
                                            startz += ave_normal.z;
                                            starty += ave_normal.y;
                                            startx += ave_normal.x;
                                        }
                                        if (negpoint != null) {
                                            ave_points_l.add(negpoint);
                                            // A neghit of 0 means the source cell is itself empty
                                            // in the global volume. In that case, only the found
                                            // point is recorded, not the cell again.
                                            if (neghit != 0) {
                                                ave_points_l.add(new Point3i(x, y, z));
                                            }
                                        }
                                        if (pospoint != null) {
                                            ave_points_l.add(pospoint);
                                            if (neghit != 0) {
                                                ave_points_l.add(new Point3i(x, y, z));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        System.out.println(th + ":" + ":aves:" + ave_points_l.size());
                    }
                });
                threads[t].start();
            }
            for (int t = 0; t < cpus; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex2) {
                }
                // The per-thread lists are concatenated in thread order after each join.
                ave_points.addAll(ave_points_la[t]);
                System.out.println(t + ":" + ":aves:" + ave_points.size());
            }

        }

        // This runs on every call, including the first. Every local cell is nulled at the end of
        // its iteration, so local_volume is empty on return.
        for (int z = 0; z < 300; z++) {
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    ArrayList cell = local_volume[z][y][x];
                    if (cell != null && cell.size() > 0) {
                        Point4f neww = (Point4f) cell.get(0);
                        // The cell is assumed to hold at least three entries once it is non-empty.
                        Point4d newp = (Point4d) cell.get(1);
                        Point3f newn = (Point3f) cell.get(2);
                        // Cells with fewer pairs than pairThreshold are dropped, not merged. A
                        // threshold of 0 or less disables this check.
                        if (pairThreshold > 0 && newp.w < pairThreshold) {
                            local_volume[z][y][x] = null;
                            continue;
                        }

                        ArrayList other = volume[z][y][x];
                        if (other != null && other.size() > 0) {
                            Point4f oldw = (Point4f) other.get(0);
                            Point4d oldp = (Point4d) other.get(1);
                            Point3f oldn = (Point3f) other.get(2);
                            // The existing global objects are changed in place, so the sums keep
                            // growing over frames.
                            oldw.add(neww);
                            oldp.add(newp);
                            oldn.add(newn);
                        } else {
                            // The new cell gets copies, so the global grid keeps no reference to
                            // local objects.
                            volume[z][y][x] = new ArrayList();
                            volume[z][y][x].add(new Point4f(neww));
                            volume[z][y][x].add(new Point4d(newp));
                            volume[z][y][x].add(new Point3f(newn));
                        }
                    }
                    local_volume[z][y][x] = null;
                }
            }
        }
        // This runs only when the match pass found empty cells to fill, which never happens on the
        // first call.
        if (match && ave_points.size() > 0) {

            // This average normal is not normalized, unlike the one used in the empty-cell search.
            final Vector3f ave_normal = new Vector3f((prev_frame_normal.x + frame_normal.x) / 2.0f, (prev_frame_normal.y + frame_normal.y) / 2.0f, (prev_frame_normal.z + frame_normal.z) / 2.0f);

            int c = 0;
            for (int z = 0; z < 300; z++) {
                for (int y = 0; y < 350; y++) {
                    for (int x = 0; x < 350; x++) {
                        ArrayList other = volume[z][y][x];
                        if (other != null && other.size() > 0) {
                            c++;
                        }
                    }
                }
            }
            System.out.println("Ave Point set size:" + ave_points.size() + ":ave normal:" + ave_normal + ":Orig points:" + c);
            int ret;
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, false);

            // Five passes run with the final flag false, and a sixth runs with it true.
            ret = averageVolumePoints(true, true, true, true, true, false,
                    ave_normal, volume, ave_points, true);
        }

    }

    // Drops cells whose pair count or weight sum is below the given thresholds
    private void removeUnlikelyPoints(int pairThreshold, int sumThreshold, ArrayList[][][] lvolume) {
        for (int z = 0; z < 300; z++) {
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    ArrayList cell = lvolume[z][y][x];
                    if (cell != null && cell.size() > 0) {
                        Point4f neww = (Point4f) cell.get(0);
                        Point4d newp = (Point4d) cell.get(1);
                        if (pairThreshold > 0 && newp.w < pairThreshold) {
                            lvolume[z][y][x] = null;
                        }
                        if (sumThreshold > 0 && neww.w < sumThreshold) {
                            lvolume[z][y][x] = null;
                        }
                    }
                }
            }
        }
    }


    /**
     * Indexed [z][y][x]. A filled cell holds a Point4f whose w is the weight, a Point4d of summed
     * positions whose w is the pair count, and a Point3f of summed normals, in that order.
     */

    /**
     * A cell is written only if its weight (element 0's w) is at least this.
     */
    /**
     * A cell is written only if its pair count (element 1's w) is at least this.
     */

    // Grid search over y/x offsets and small rotations (in degrees) for the least summed
    // squared distance between the source and destination points; results go to slot th.
    private void matcherInner(int th, double mindists[], 
                                double minzs[], double minys[], double minxs[],
                                double minzas[], double minyas[], double minxas[],
                                double z, int mpoints, Point3d myspoints[], Point3d mydpoints[])
    {
        // Any finite sum replaces this start value, so the first candidate always sets the result.
        // With mpoints 0 every sum is 0 and the first candidate is kept.
        double mindist = 9.99999999E107;
        double minz = 0.0;
        double miny = 0.0;
        double minx = 0.0;
        double minza = 0.0;
        double minya = 0.0;
        double minxa = 0.0;
        double zstep = 0.0025;
        double ystep = 0.0025;
        double xstep = 0.0025;
        double zstart = -0.0500;
        double ystart = -0.0500;
        double xstart = -0.0500;
        double zstop = 0.0500;
        double ystop = 0.0500;
        double xstop = 0.0500;
        double zastep = 0.1000;
        double yastep = 0.1000;
        double xastep = 0.1000;
        double zastart = -0.3000;
        double yastart = -0.3000;
        double xastart = -0.3000;
        double zastop = 0.3000;
        double yastop = 0.3000;
        double xastop = 0.3000;
        // Offsets run from -0.05 to 0.05 in steps of 0.0025, about 41 values each. Floating-point
        // accumulation can drop or keep the last step.
        for (double y = ystart; y <= ystop; y += ystep)
        {
            for (double x = xstart; x <= xstop; x += xstep)
            {
                // Angles run from -0.3 to 0.3 degrees in steps of 0.1, about 7 values per axis.
                // With the offsets that is roughly 41*41*7*7*7 candidates, each summing over all
                // points.
                for (double az = zastart; az <= zastop; az += zastep)
                {
                    // Math.sin and Math.cos take radians.
                    double radz = (az * Math.PI / 180.0000);
                    double cz = Math.cos(radz);
                    double sz = Math.sin(radz);
                    for (double ay = yastart; ay <= yastop; ay += yastep)
                    {
                        double rady = (ay * Math.PI / 180.0000);
                        double cy = Math.cos(rady);
                        double sy = Math.sin(rady);
                        for (double ax = xastart; ax <= xastop; ax += xastep)
                        {
                            double radx = (ax * Math.PI / 180.0000);
                            double cx = Math.cos(radx);
                            double sx = Math.sin(radx);
                            
                            double dist = 0.0;
                            // Only the first mpoints entries of both arrays are used and paired by
                            // index, so both need at least mpoints elements.
                            for (int i = 0; i < mpoints; i++)
                            {
                                // The point is translated first, then rotated about the origin,
                                // not about the cloud's centre.
                                double nox = myspoints[i].x + x;
                                double noy = myspoints[i].y + y;
                                double noz = myspoints[i].z + z;
                                double nofftoy, nofftoz;
                                double nofftox;
                                
                                // Rotation order is about x, then y, then z. Changing the order
                                // changes which pose wins.
                                nofftoy = (noy * cx) - (noz * sx);
                                nofftoz = (noy * sx) + (noz * cx);
                                noy = nofftoy;
                                noz = nofftoz;
                                nofftoz = (noz * cy) - (nox * sy);
                                nofftox = (noz * sy) + (nox * cy);
                                noz = nofftoz;
                                nox = nofftox;
                                nofftox = (nox * cz) - (noy * sz);
                                nofftoy = (nox * sz) + (noy * cz);
                                noy = nofftoy;
                                nox = nofftox;
                                
                                double xd = (nox - mydpoints[i].x);
                                dist += (xd * xd);
                                double yd = (noy - mydpoints[i].y);                    
                                dist += (yd * yd);
                                double zd = (noz - mydpoints[i].z);                    
                                dist += (zd * zd);
                            }
                            
                            // The strict comparison keeps the earliest candidate on ties.
                            if (dist < mindist)
                            {
                                mindist = dist;
                                // z is passed in fixed and echoed back, so only y, x and the three
                                // angles are searched here.
                                minz = z;
                                miny = y;
                                minx = x;
                                minza = az;
                                minya = ay;
                                minxa = ax;
                            }
                        }
                    }
                }
            }
        }
        // Each call writes only slot th, so calls with distinct th do not overwrite each other's
        // results.
        mindists[th] = mindist;
        minzs[th] = minz;
        minys[th] = miny;
        minxs[th] = minx;
        minzas[th] = minza;
        minyas[th] = minya;
        minxas[th] = minxa;
    }

    private void writePoints()
    {
        int count = 0;
        // The first pass only counts cells, to size the arrays. Its filters must match the second
        // pass exactly, or the arrays get too few slots or unfilled ones.
        for (int z = 0; z < 300; z++)
        {
            for (int y = 0; y < 350; y ++)
            {
                for (int x = 0; x < 350; x ++)
                {
                                        
                    ArrayList pulla = volume[z][y][x];
                    if (pulla == null) continue;
                    if (pulla.size() <= 0) continue;
                    Point4f oldw = (Point4f)pulla.get(0);
                    Point4d oldp = (Point4d)pulla.get(1);
                    if (!(oldw.w >= gridthreshold)) continue;
                    if (!(oldp.w >= pairthreshold)) continue;
                    count++;
                }
            }
        }
        System.out.println("Writing points to file:" + count);    
        float minx = (float)999999.000;
        float miny = (float)999999.000;
        float minz = (float)999999.000;
        float maxx = (float)-999999.000;
        float maxy = (float)-999999.000;
        float maxz = (float)-999999.000;
        Point3f points[] = new Point3f[count];
        Point3f normals[] = new Point3f[count];
        int c = 0;
        Point3f center = new Point3f((float)0.0, (float)0.0, (float)0.0);
        for (int z = 0; z < 300; z++)
        {
            for (int y = 0; y < 350; y ++)
            {
                for (int x = 0; x < 350; x ++)
                {                                        
                    ArrayList pulla = volume[z][y][x];
                    if (pulla == null) continue;
                    if (pulla.size() <= 0) continue;
                    Point4f oldw = (Point4f)pulla.get(0);
                    Point4d oldp = (Point4d)pulla.get(1);
                    Point3f oldn = (Point3f)pulla.get(2);
                    if (!(oldw.w >= gridthreshold)) continue;
                    if (!(oldp.w >= pairthreshold)) continue;
                    // Sums divided by weight give the cell's mean position. For example, a summed
                    // x of 50 with weight 5 gives 10.
                    float fx = (float)(oldp.x / oldw.w);
                    float fy = (float)(oldp.y / oldw.w);
                    float fz = (float)(oldp.z / oldw.w);
                    float nx = oldn.x / oldw.w;
                    float ny = oldn.y / oldw.w;
                    float nz = oldn.z / oldw.w;
                    if (fx < minx) minx = fx;
                    if (fx > maxx) maxx = fx;
                    if (fy < miny) miny = fy;
                    if (fy > maxy) maxy = fy;
                    if (fz < minz) minz = fz;
                    if (fz > maxz) maxz = fz;
                    points[c] = new Point3f(fx, fy, fz);
                    normals[c] = new Point3f(nx, ny, nz);
                    // Distance to the origin is the normal's length. Scaling by its inverse makes
                    // it unit length, e.g. (0,3,4) becomes (0,0.6,0.8).
                    float dist = normals[c].distance(center);
                    normals[c].scale(1.0F / dist);
                    c++;
                }
            }
        }
                
        // The file is overwritten on each call.
        File output = new File("C:\\points.pts");
        
        FileOutputStream bais = null;
        DataOutputStream dis = null;
                
        // Little-endian: bounding box (min xyz, max xyz), point count, then normal and position per point
        try
        {
            bais = new FileOutputStream(output);
            dis = new DataOutputStream(new BufferedOutputStream(bais, 1024 * 1024));
            
            // Bytes go low first. DataOutputStream.writeFloat would write high first and break
            // readers of this layout.
            int bits = Float.floatToRawIntBits(minx);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            // The top byte's shift can go negative, but write keeps only the low 8 bits, so the
            // byte is still correct.
            dis.write((bits & 0xFF000000) >> 24);
          
            bits = Float.floatToRawIntBits(miny);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
             
            bits = Float.floatToRawIntBits(minz);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
            
            bits = Float.floatToRawIntBits(maxx);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(maxy);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(maxz);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            // For example, a count of 258 is written as 02 01 00 00.
            dis.write((count & 0xFF));
            dis.write((count & 0xFF00) >> 8);
            dis.write((count & 0xFF0000) >> 16);
            dis.write((count & 0xFF000000) >> 24);

            for (int i = 0; i < count; i++)
            {
                      // Per point, the normal is written before the position.
                      bits = Float.floatToRawIntBits(normals[i].x);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
          
            bits = Float.floatToRawIntBits(normals[i].y);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
             
            bits = Float.floatToRawIntBits(normals[i].z);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
            
            bits = Float.floatToRawIntBits(points[i].x);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(points[i].y);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);
        
            bits = Float.floatToRawIntBits(points[i].z);
            dis.write((bits & 0xFF));
            dis.write((bits & 0xFF00) >> 8);
            dis.write((bits & 0xFF0000) >> 16);
            dis.write((bits & 0xFF000000) >> 24);        
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed. The caller is not told, and a partial file may remain.
            ex.printStackTrace(System.out);            
        }
        finally
        {
            try
            {
                // Closing the data stream flushes the 1 MB buffer; without it the tail of the file
                // would be lost.
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);            
            }
        }        
        
    }



	//minimum grid value to be thought of as a point
	//minimum pair value to be thought of as a point

	/**
	 * True only while traceTrianglesToRend runs; volatile so other threads see the change without
	 * locking.
	 */

	/**
	 * Traces rays from a circle around the volume into strips of surface points,
	 * cleans and fills the strips, triangulates them and shows the result in the debug view.
	 */
	private void traceTrianglesToRend(boolean use_median,ArrayList ai[][][]) {
		// The method relies on ai being at least 300x350x350, indexed [z][y][x]; smaller arrays
		// throw out of bounds.
		averaging = true;
		System.out.println("trace triangles start");
		float tvol[][][];
		// Only cells passing both thresholds get a non-zero value here, so the ray test below
		// ignores weak cells.
		tvol = new float[300][350][350];
		for(int z = 0;z < 300;z++) {
			for(int y = 0;y < 350;y++) {
				for(int x = 0;x < 350;x++) {
					ArrayList pulla = ai[z][y][x];
					if(pulla != null) {
						if(pulla.size() > 0) {
							Point4f oldw = (Point4f)pulla.get(0);
							Point4d oldp = (Point4d)pulla.get(1);
							if(oldw.w >= gridthreshold && oldp.w >= pairthreshold) {
								tvol[z][y][x] = oldw.w;
							}		
						}
					}
				}
			}
		}
		// The rays start on a circle around this centre. Only x is the middle of the 350 grid; y
		// sits off-centre at 95.
		float xcent = 175f,ycent = 95f;
		int strips = 1000;
		int striplen = 320;
		// Each strip holds 4 floats per row (x, y, z, ray step). A zero x marks an empty slot
		// everywhere below, so a real point with x exactly 0 counts as missing.
		float strip[][] = new float[strips][striplen * 4];
		// 1000 strips times 0.36 degrees is exactly 360, so the strips close the full circle.
		float anglestep = 0.36f;
		// sqrt(245000) is about 495, the diagonal of the 350x350 slice, so the start circle
		// encloses the whole grid.
		float circdiam = (float)Math.sqrt(245000);
		int maxsteps = (int)circdiam;
		float startangle = 0.0f;
		int lastx = -1,lasty = -1;
		int stripc = 0;
		int vertexCount = 0;
		int maxhits = 0;
		// Each angle gives one strip; stripc doubles as the strip index.
		for(float angle=startangle;angle < 360.0 && stripc < strips;angle += anglestep,stripc++) {
			int striphits = 0;
			float sunity = (float)Math.sin(Math.toRadians(angle));
			float sunitx = (float)Math.cos(Math.toRadians(angle));
			float sfx = sunitx * circdiam / 2f + xcent;
			float sfy = sunity * circdiam / 2f + ycent;
			// The rays are tilted in z. The slope starts at 0.1 for row -10 and falls by 0.000625
			// per row, reaching about -0.1 after 320 rows.
			float startz = 0.1f,zstepper = 0.000625f;
			// Rows -10..309 map to slots 0..319, matching striplen 320.
			for(int z = -10;z < 310;z++,startz -= zstepper) {
				double fx = sfx;
				double fy = sfy;
				double fz = z;
				double unitx = -sunitx / 2.0;
				double unity = -sunity / 2.0;
				double pre=0,cur=0;
				// Steps are half a voxel long (unit vector / 2). maxsteps of about 494 steps
				// covers only about 247 voxels, roughly the radius, so a ray stops near the
				// centre.
				for(int i = 0;i < maxsteps;i++) {
					fx += unitx;
					fy += unity;
					fz += startz;
					int x = (int)(fx + 0.5);
					int y = (int)(fy + 0.5);
					int zz = (int)(fz + 0.5);
					if(y >= 0 && y < 350 && x >= 0 && x < 350 && zz >= 0 && zz < 300 && tvol[zz][y][x] > 0) {
						ArrayList pulla = ai[zz][y][x];
						Point4f oldw = (Point4f)pulla.get(0);
						Point4d oldp = (Point4d)pulla.get(1);
						strip[stripc][(z+10)*4+0] = (float) (oldp.x / oldw.w);
						strip[stripc][(z+10)*4+1] = (float) (oldp.y / oldw.w);
						strip[stripc][(z+10)*4+2] = (float) (oldp.z / oldw.w);
						// The step count at the first hit is kept as a depth value for the median
						// filter.
						strip[stripc][(z+10)*4+3] = i;
						vertexCount++;
						striphits++;
						// Only the first occupied voxel along the ray is used: the outer surface
						// seen from this angle.
						break;
					} 
				}
			}
			if(striphits > maxhits) maxhits = striphits;
			System.out.print(".");
		}
		System.out.println(":Trace Done:"+vertexCount+":max:"+maxhits);
		
		int skipstrips = 0;
		int necl = 0,cocl=0;

		
		if(use_median) {
			// Median filter along each strip: points whose distance is far from the median get replaced
			int median[][] = new int[7][2];
			int switched=0,nonswitched=0;
			for(int i=0;i < strips - 1;i++) {
				int hiz = 0;
				int loz = 300;
				// Only slots 0..298 are scanned, so hits in the last slots are ignored by this
				// filter.
				for(int z = 0;z < 299;z++) {
					if(strip[i][z*4] != 0) {
						if(z > hiz) hiz = z;
						if(z < loz) loz = z;
					}
				}
				// A strip with its only hit in slot 0 is also skipped, because hiz stays 0.
				if(hiz == 0 || loz == 300) continue;//empty strip skip
				float newstrip[] = new float[strip[i].length];
	
				for(int z = loz;z < hiz;z++) {
					int startz = z - 3;
					int stopz = z + 3;
					if(startz < loz) startz = loz;
					// The window is clamped to [loz, hiz-1]; near the ends it shrinks to as few as
					// 1 entry. Slot hiz itself is never written, so it becomes empty in newstrip.
					if(stopz >= hiz) stopz = hiz - 1;
					int c = 0;
					for(int zz = startz;zz <= stopz;zz++) {
						median[c][0] = (int)strip[i][zz*4+3];
						median[c][1] = zz;
						c++;
					}
					Arrays.sort(median,0,c,new Comparator() {
						public int compare(Object o1, Object o2) {
							int v1[] = (int[])o1;
							int v2[] = (int[])o2;
							return v1[0] - v2[0];
						}});
					// c/2 picks the upper middle for an even count.
					int mid[] = median[c/2];
					int mydist  = (int)strip[i][z*4+3];
					int median_dist = mid[0];
					int diff = mydist - median_dist;
					if(diff < 0) diff = -diff;
					
					// A depth more than 5 half-steps (about 2.5 voxels) from the window median
					// replaces the whole point with the median's point. For example, depth 40
					// against a median of 30 is replaced.
					if(diff > 5) {
						if(mid[1] != z) {
							switched++;
						}
						else {
							nonswitched++;
						}
						newstrip[z*4+0] = strip[i][mid[1]*4+0];
						newstrip[z*4+1] = strip[i][mid[1]*4+1];
						newstrip[z*4+2] = strip[i][mid[1]*4+2];
						newstrip[z*4+3] = strip[i][mid[1]*4+3];
					}
					else {
						nonswitched++;
						newstrip[z*4+0] = strip[i][z*4+0];
						newstrip[z*4+1] = strip[i][z*4+1];
						newstrip[z*4+2] = strip[i][z*4+2];
						newstrip[z*4+3] = strip[i][z*4+3];
					}
				}
				// Slots outside loz..hiz-1 are zero in newstrip, so they are dropped.
				strip[i] = newstrip;
			}
			System.out.println("Median switched:"+switched+":non:"+nonswitched);
		}

			// drop strips with too few points
			necl = 0;
			cocl=0;
			for(int i=0;i < strips - 1;i++) {
				int hiz = 0;
				int loz = striplen;
				int nonzeros = 0;
				for(int z = 0;z < 319;z++) {
					if(strip[i][z*4] != 0) {
						if(z > hiz) hiz = z;
						if(z < loz) loz = z;
						nonzeros++;
					}
				}
				// Strips with fewer than 50 hits are cleared so sparse noise produces no
				// triangles.
				if(nonzeros < 50) {
					for(int j = 0;j < strip[i].length;j++) {
						strip[i][j] = 0;
					}
					skipstrips++;
				}
			}
			System.out.println("Cleaned:with neighbours:"+necl+":with copying:"+cocl+":skips:"+skipstrips);

			
			//fill holes from the neighbouring strips or from the points before and after
			for(int looper=0;looper < 50;looper++) {
				necl = 0;
				cocl=0;
				for(int i=0;i < strips - 1;i++) {
					int hiz = 0;
					int loz = striplen;
					for(int z = 0;z < 319;z++) {
						if(strip[i][z*4] != 0) {
							if(z > hiz) hiz = z;
							if(z < loz) loz = z;
						}
					}
					// The last strip (strips-1) is never filled, so i+1 below is always in range.
					if(hiz == 0 || loz == striplen) continue;//empty strip skip
					float curx=0,cury=0,curz=0,curd=0;
					for(int z = loz;z < hiz;z++) {
						if(strip[i][z*4] != 0) {
							curx = strip[i][z*4+0];
							cury = strip[i][z*4+1];
							curz = strip[i][z*4+2];
							curd = strip[i][z*4+3];
							continue;
						}
						else if(i > 0 && strip[i-1][z*4] != 0 && strip[i+1][z*4] != 0) {

							necl++;
							strip[i][z*4+0] = (strip[i-1][(z)*4+0] + strip[i+1][(z)*4+0]) / 2.0f; 
							strip[i][z*4+1] = (strip[i-1][(z)*4+1] + strip[i+1][(z)*4+1]) / 2.0f; 
							strip[i][z*4+2] = (strip[i-1][(z)*4+2] + strip[i+1][(z)*4+2]) / 2.0f; 
							strip[i][z*4+3] = (strip[i-1][(z)*4+3] + strip[i+1][(z)*4+3]) / 2.0f; 
						}
						else if(curx != 0 && z < 299 && strip[i][(z+1)*4] != 0) {
							necl++;
							strip[i][z*4+0] = (curx + strip[i][(z+1)*4+0]) / 2.0f; 
							strip[i][z*4+1] = (cury + strip[i][(z+1)*4+1]) / 2.0f; 
							strip[i][z*4+2] = (curz + strip[i][(z+1)*4+2]) / 2.0f; 
							strip[i][z*4+3] = (curd + strip[i][(z+1)*4+3]) / 2.0f; 
						}
					}
				}
				System.out.println("Cleaned:with neighbours:"+necl+":with copying:"+cocl+":skips:"+skipstrips);
			}
		
		// This counting pass must test exactly the same conditions as the fill pass below; the
		// arrays are sized from these counts.
		int vc = 0,ic=0;
		
		for(int i=0;i < strips - 1;i++) {
			for(int z = 0;z < 319;z++) {
				//count the triangles between this strip and the next (or the one after)
				if(strip[i][z*4]   != 0 && strip[i+1][z*4]   != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					ic += 3;
					// Vertices are not shared between quads. A triangle adds 3 vertices (9
					// floats); the second triangle of a quad adds one new vertex and reuses two.
					vc += 9;
					if(strip[i+1][(z+1)*4]   != 0) {
						//second triangle of the quad

						ic += 3;
						vc += 3;
					}
				}
				else if(i < strips - 2 && strip[i][z*4]   != 0 && strip[i+2][z*4] != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					ic += 3;
					vc += 9;
					if(strip[i+2][(z+1)*4]   != 0) {
						//second triangle of the quad
						ic += 3;
						vc += 3;
					}
				}
			}
		}
		
		System.out.println("Vertices:"+vc/3+":indices:"+ic);
		
		float vertices[] = new float[vc];
		int indices[] = new int[ic];
		vc=0;ic=0;
		
		for(int i=0;i < strips - 1;i++) {
			for(int z = 0;z < 319;z++) {
				if(strip[i][z*4]   != 0 && strip[i+1][z*4]   != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][z*4+0]; vertices[vc++] = strip[i][z*4+1]; vertices[vc++] = strip[i][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i+1][z*4+0]; vertices[vc++] = strip[i+1][z*4+1]; vertices[vc++] = strip[i+1][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][(z+1)*4+0]; vertices[vc++] = strip[i][(z+1)*4+1]; vertices[vc++] = strip[i][(z+1)*4+2];
					if(strip[i+1][(z+1)*4]   != 0) {
						//second triangle of the quad
						indices[ic++] = vc / 3 - 1;
						indices[ic++] = vc / 3 - 2;
						indices[ic++] = vc / 3;
						vertices[vc++] = strip[i+1][(z+1)*4+0]; vertices[vc++] = strip[i+1][(z+1)*4+1]; vertices[vc++] = strip[i+1][(z+1)*4+2];
					}
				}
				else if(i < strips - 2 && strip[i][z*4]   != 0 && strip[i+2][z*4] != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][z*4+0]; vertices[vc++] = strip[i][z*4+1]; vertices[vc++] = strip[i][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i+2][z*4+0]; vertices[vc++] = strip[i+2][z*4+1]; vertices[vc++] = strip[i+2][z*4+2];
					indices[ic++] = vc / 3 ;
					vertices[vc++] = strip[i][(z+1)*4+0]; vertices[vc++] = strip[i][(z+1)*4+1]; vertices[vc++] = strip[i][(z+1)*4+2];
					if(strip[i+2][(z+1)*4]   != 0) {
						//second triangle of the quad
						indices[ic++] = vc / 3 - 1;
						indices[ic++] = vc / 3 - 2;
						indices[ic++] = vc / 3; 
						vertices[vc++] = strip[i+2][(z+1)*4+0]; vertices[vc++] = strip[i+2][(z+1)*4+1]; vertices[vc++] = strip[i+2][(z+1)*4+2];
					}
				}
			}
		}
		System.out.println("generate java3d geometry");
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		// The coordinate array already holds each triangle's vertices in order, so the indices are
		// a running sequence.
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();
		
		// show the geometry in the debug view
		Debug3D.replaceGeometry(ga,Color.CYAN);
		System.out.println("trace triangles stop");
		averaging = false;
	}

	/**
	 * Interpolates the density at given coordinates.
	 * <br><br>
	 * Trilinear interpolation over the eight surrounding voxels.
	 *
	 * @param xdd x coordinate
	 * @param ydd y coordinate
	 * @param zdd z coordinate
	 * @param sizex volume size in x
	 * @param sizey volume size in y
	 * @param sizez volume size in z
	 * @param tvol volume indexed [z][y][x]
	 * @return interpolated value, 0 outside the volume
	 */
	public static double interpBIL(double xdd, double ydd, double zdd,
			int sizex,int sizey,int sizez,
			float tvol[][][]) {

		// A cast truncates toward zero, so coordinates in (-1, 0) pass the bounds check as cell 0.
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		int nozic = nozif + 1;
		int noyic = noyif + 1;
		int noxic = noxif + 1;
		// The upper neighbour must also lie inside, so the last index on each axis always returns
		// 0.
		if(noxif < 0 || noyif < 0 || nozif < 0 
				|| noxic >= sizex || noyic >= sizey || nozic >= sizez)
			return 0f;
		double dhull;
		double xd = xdd-noxif;
		double yd = ydd-noyif;
		double zd = zdd-nozif;

		double omzd = (1.0 - zd);
		double omyd = (1.0 - yd);

		// The weights are products of fractions. For example, at x=y=z fractions 0.5, each of the
		// 8 corners contributes 1/8.
		dhull =
				((tvol[nozif][noyif][noxif]*omzd + tvol[nozic][noyif][noxif]*zd)*omyd
				+ (tvol[nozif][noyic][noxif]*omzd + tvol[nozic][noyic][noxif]*zd)*yd)*(1-xd)
				+ 					
				((tvol[nozif][noyif][noxic]*omzd + tvol[nozic][noyif][noxic]*zd)*omyd 
				+ (tvol[nozif][noyic][noxic]*omzd + tvol[nozic][noyic][noxic]*zd)*yd)*xd;


		return dhull;
	}


	/**
	 * Interpolates the averaged point position at given coordinates.
	 * <br><br>
	 * Trilinear interpolation over the eight surrounding cells; empty cells take the first non-empty one.
	 *
	 * @param xdd x coordinate
	 * @param ydd y coordinate
	 * @param zdd z coordinate
	 * @param sizex volume size in x
	 * @param sizey volume size in y
	 * @param sizez volume size in z
	 * @param tvol volume of point lists indexed [z][y][x]
	 * @return interpolated point, or null outside the volume or when all cells are empty
	 */
	public static Point3d interpBIL(double xdd, double ydd, double zdd,
			int sizex,int sizey,int sizez,
			ArrayList tvol[][][]) {

		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		int nozic = nozif + 1;
		int noyic = noyif + 1;
		int noxic = noxif + 1;
		if(noxif < 0 || noyif < 0 || nozif < 0 
				|| noxic >= sizex || noyic >= sizey || nozic >= sizez)
			return null;
		double xd = xdd-noxif;
		double yd = ydd-noyif;
		double zd = zdd-nozif;

		double omzd = (1.0 - zd);
		double omyd = (1.0 - yd);

		ArrayList pulla = tvol[nozif][noyif][noxif];
		Point3d oldp1 = null;
		boolean nullcheck = false;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp1 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyif][noxif];
		Point3d oldp2 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp2 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyic][noxif];
		Point3d oldp3 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp3 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyic][noxif];
		Point3d oldp4 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp4 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyif][noxic];
		Point3d oldp5 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp5 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyif][noxic];
		Point3d oldp6 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp6 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyic][noxic];
		Point3d oldp7 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp7 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyic][noxic];
		Point3d oldp8 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp8 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;

		// An empty corner takes the first non-empty corner in order 1..8, so a missing cell adds
		// no pull toward the origin.
		if(nullcheck) {
			Point3d nonnull = null;
			if(oldp1 != null) nonnull = oldp1;
			else if(oldp2 != null) nonnull = oldp2;
			else if(oldp3 != null) nonnull = oldp3;
			else if(oldp4 != null) nonnull = oldp4;
			else if(oldp5 != null) nonnull = oldp5;
			else if(oldp6 != null) nonnull = oldp6;
			else if(oldp7 != null) nonnull = oldp7;
			else if(oldp8 != null) nonnull = oldp8;
			// All eight corners are empty: there is no position to interpolate.
			if(nonnull == null)
				return null;
			if(oldp1 == null) oldp1 = nonnull;
			if(oldp2 == null) oldp2 = nonnull;
			if(oldp3 == null) oldp3 = nonnull;
			if(oldp4 == null) oldp4 = nonnull;
			if(oldp5 == null) oldp5 = nonnull;
			if(oldp6 == null) oldp6 = nonnull;
			if(oldp7 == null) oldp7 = nonnull;
			if(oldp8 == null) oldp8 = nonnull;
		}

		double px = 
				((oldp1.x*omzd + oldp2.x*zd)*omyd
				+ (oldp3.x*omzd + oldp4.x*zd)*yd)*(1-xd)
				+ 					
				((oldp5.x*omzd + oldp6.x*zd)*omyd 
				+ (oldp7.x*omzd + oldp8.x*zd)*yd)*xd;
		double py = 
				((oldp1.y*omzd + oldp2.y*zd)*omyd
				+ (oldp3.y*omzd + oldp4.y*zd)*yd)*(1-xd)
				+ 					
				((oldp5.y*omzd + oldp6.y*zd)*omyd 
				+ (oldp7.y*omzd + oldp8.y*zd)*yd)*xd;
		double pz = 
				((oldp1.z*omzd + oldp2.z*zd)*omyd
				+ (oldp3.z*omzd + oldp4.z*zd)*yd)*(1-xd)
				+ 					
				((oldp5.z*omzd + oldp6.z*zd)*omyd 
				+ (oldp7.z*omzd + oldp8.z*zd)*yd)*xd;


		return new Point3d(px,py,pz);
	}
	




	private void addMurchingTetsToRend() 
	{
		// averaging stays true while the mesh is built so other threads can see work is running;
		// an exception before the end leaves it true.
		averaging = true;
		System.out.println("marching tetrahedrons start");
		int vertexCount = 0;
		float []vertices = null;
		int []indices = null;
		
		MarchingTetrahedrons mt = new MarchingTetrahedrons();
		// The grid is fixed at 300 × 350 × 350 in z, y, x order and volume must have at least
		// these dimensions.
		MarchingTetrahedrons.Voxel[][][] tvol = new MarchingTetrahedrons.Voxel[300][350][350];

		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
								// Each non-empty cell holds a Point4f whose w is the sample weight
								// at index 0 and an accumulated Point4d at index 1.
								Point4f oldw = (Point4f)pulla.get(0);
								Point4d oldp = (Point4d)pulla.get(1);
								tvol[z][y][x] = mt.getVoxel(oldp, oldw.w, marchingthreshold);
							}
						}
					}
				}
		}
		
		int[] size = new int[1];
		System.out.println("marching tetrahedrons generate start");
		float [][]verts = mt.generateVertices(tvol, size);
		System.out.println("marching tetrahedrons generate stop:" + size[0]);

		// generateVertices reports the element count in size[0]; dividing by 4 gives vertices, and
		// truncating to a multiple of 3 keeps only whole triangles, e.g. 4000 elements give 1000
		// vertices, then 999.
		vertexCount = size[0] / 4; //you must divide by how much elements there is in one vertex
		int t = vertexCount / 3;
		vertexCount = t * 3;
		
		//kopiere vertizes
		vertices = new float[3 * vertexCount];
		indices = new int[vertexCount];
		for(int i = 0; i < vertexCount; i++) //kopiere alles ausser normale
		{
			// Coordinates are read from columns 3 to 5 of the second block of rows (offset by
			// vertexCount); the normals are skipped because NormalGenerator recomputes them.
			vertices[i*3+0] = verts [i+vertexCount][3];
			vertices[i*3+1] = verts [i+vertexCount][4];
			vertices[i*3+2] = verts [i+vertexCount][5];
			indices[i] = i;
		}
	
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();


		Debug3D.replaceGeometry(ga, Color.CYAN);
		
		System.out.println("marching tetrahedrons stop");
		averaging = false;
	}
	
	/**
	 * Builds triangles directly between neighbouring occupied cells instead of a true marching
	 * cubes surface.
	 */
	private void addMurchingToRend() 
	{
		averaging = true;
		System.out.println("murching cubes start");
		int vertexCount = 0;
		int indexCount = 0;
		float []vertices = null;
		int []indices = null;
		
		int[][][] tvol = new int[300][350][350];
		
		//berechne alle interfaceumfangenden vertizes
		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
	 							Point4f oldw = (Point4f)pulla.get(0);
								if(oldw.w >= marchingthreshold)
								{
									// Stores the running vertex number, so the first cell gets 0,
									// which the index pass later treats as empty; that cell's
									// vertex is never used in a triangle.
									tvol[z][y][x] = vertexCount;
									vertexCount++;
								}
							}
						}
					}
				}
		}

		// Rounds the vertex count down to a multiple of 3; the copy below stops once the array is
		// full, so the last occupied cells may get no coordinates.
		int t = vertexCount / 3;
		vertexCount = t * 3;
		
		//kopiere vertizes
		vertices = new float[3 * vertexCount];
		// Allows five indices per vertex; when the buffer fills, the labelled break ends all three
		// loops, so the mesh may be cut off partway through.
		indices = new int[vertexCount*5];
		int i = 0;

		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
								Point4f oldw = (Point4f)pulla.get(0);
								if(oldw.w >= marchingthreshold)
								{
									Point4d oldp = (Point4d)pulla.get(1);
									if(i < vertices.length)
									{
										// Dividing the accumulated position by the weight yields
										// the mean position of the samples in this cell.
										vertices[i++] = (float)(oldp.x / (double)oldw.w);
										vertices[i++] = (float)(oldp.y / (double)oldw.w);
										vertices[i++] = (float)(oldp.z / (double)oldw.w);
									}
								}
							}
						}
					}
				}
		}

		//kopiere indices
		i = 0;

		l1:
		for(int z = 2; z < 298; z++)
		{
			for(int y = 2; y < 348; y++)
				{
					for(int x = 2; x < 348; x++)
					{
						if(tvol[z][y][x] > 0)
						{
							int ul = tvol[z][y][x];
							int ur = tvol[z][y + 1][x];
							int ll = tvol[z + 1][y][x];
							int lr = tvol[z + 1][y + 1][x];
							int ul1 = tvol[z][y][x + 1];
							int ur1 = tvol[z][y + 1][x + 1];
							int ll1 = tvol[z + 1][y][x + 1];
							int lr1 = tvol[z + 1][y + 1][x + 1];
							int oldi = i;

							// Each block emits one triangle of the 2×2×2 cell block when all three
							// corners are occupied; the trailing numbers name the corners, with
							// ul=0, ur=1, ll=2, lr=3 and their x+1 twins 4 to 7.
							if((ul > 0) && (ur > 0) && (ll > 0)) //0,1,2
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = ll;
								// The check follows each triangle so all three indices are written
								// before the buffer can end, leaving only whole triangles.
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur > 0) && (lr > 0)) //2,1,3
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = lr;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ul1 > 0) && (ll > 0)) //0,4,2
							{
								indices[i++] = ul;
								indices[i++] = ul1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ul1 > 0) && (ll1 > 0)) //2,4,6
							{
								indices[i++] = ll;
								indices[i++] = ul1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}

							if((ul > 0) && (ul1 > 0) && (ur1 > 0)) //0,4,5
							{
								indices[i++] = ul;
								indices[i++] = ul1;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ul > 0) && (ur1 > 0) && (ur > 0)) //0,5,1
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ur;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (ll > 0)) //0,5,2
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur1 > 0) && (lr1 > 0)) //2,5,7
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur > 0) && (ll1 > 0)) //0,1,6
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll1 > 0) && (ur > 0) && (lr1 > 0)) //6,1,7
							{
								indices[i++] = ll1;
								indices[i++] = ur;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							
							if((ul > 0) && (lr > 0) && (ur1 > 0)) //0,3,5
							{
								indices[i++] = ul;
								indices[i++] = lr;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (ll1 > 0)) //0,5,6
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur1 > 0) && (ul1 > 0)) //2,5,4
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = ul1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (lr > 0) && (ur1 > 0)) //2,3,5
							{
								indices[i++] = ll;
								indices[i++] = lr;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (ur > 0) && (ur1 > 0)) //2,1,5
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (ur1 > 0) && (ll1 > 0)) //2,5,6
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (lr1 > 0) && (ll1 > 0)) //0,7,6
							{
								indices[i++] = ul;
								indices[i++] = lr1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur > 0) && (lr1 > 0)) //0,1,7
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (lr1 > 0)) //0,5,7
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (lr1 > 0) && (ll > 0)) //0,7,2
							{
								indices[i++] = ul;
								indices[i++] = lr1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							
							if((ur > 0) && (ul1 > 0) && (ll1 > 0)) //1,4,6
							{
								indices[i++] = ur;
								indices[i++] = ul1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ur > 0) && (ll1 > 0) && (lr > 0)) //1,6,3
							{
								indices[i++] = ur;
								indices[i++] = ll1;
								indices[i++] = lr;								
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ur > 0) && (ul1 > 0) && (lr1 > 0)) //1,4,7
							{
								indices[i++] = ur;
								indices[i++] = ul1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ul > 0) && (lr > 0) && (ll1 > 0)) //0,3,6
							{
								indices[i++] = ul;
								indices[i++] = lr;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur > 0) && (lr1 > 0)) //2,1,7
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = lr1;								
								if(i >= indices.length)
								{
									break l1;
								}
							}
						}

					}
				}
		}

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();

		Debug3D.replaceGeometry(ga, Color.CYAN);
		System.out.println("murching cubes stop");
		averaging = false;
	}

	/**
	 * Cells whose weight is below gridthreshold or whose pair count is below pairthreshold are
	 * dropped; the rest are dropped when fewer than marchingthreshold cells in the 3×3×3 box
	 * around them, including themselves, also pass.
	 */
	private void removeOutliers(ArrayList[][][] tvolume) 
	{
		System.out.println("Remove outliers");
		int removed = 0;
		int kept = 0;
		LinkedList<Point3i> remove_these = new LinkedList<>();
		for(int z = 0; z < 300; z++)
		{
			int zsta = z - 1;
			int zsto = z + 1;
			for(int y = 0; y < 350; y++)
			{
				int ysta = y - 1;
				int ysto = y + 1;
				for(int x = 0; x < 350; x++)
				{
					ArrayList pulla = tvolume[z][y][x];

					if(pulla != null)
					{
						// Assumes every non-null cell has both entries; an empty list here throws,
						// unlike the size checks in the mesh builders.
						Point4f oldw = (Point4f)pulla.get(0);
						Point4d oldp = (Point4d)pulla.get(1);

						//outlier remover
						if((oldw.w >= gridthreshold) && (oldp.w >= pairthreshold))
						{
							int neigbc = 0;
							int xsta = x-1;
							int xsto = x + 1;
							for(int zz = zsta; zz <= zsto; zz++)
							{
								if((zz < 0) || (zz >= 300)) 
								{
									continue;
								}
	
								for(int yy = ysta; yy <= ysto; yy++)
								{
									if((yy < 0) || (yy >= 350)) 
									{
										continue;
									}

									for(int xx = xsta; xx <= xsto; xx++)
									{
										if((xx < 0) || (xx >= 350)) 
										{
											continue;
										}

										if(tvolume[zz][yy][xx] != null)
										{
											//wenn einer der nachbarn genug interfaces hat SEHR wahrscheinlich ist er auch ein interface
											ArrayList pulla2 = tvolume[zz][yy][xx];
											if(pulla2 != null)
											{
												Point4f oldw2 = (Point4f)pulla2.get(0);
												Point4d oldp2 = (Point4d)pulla2.get(1);
												if((oldw2.w >= gridthreshold) && (oldp2.w >= pairthreshold))
												{
													neigbc++;
												}
											}
										}
									}
								}
								
							}

							if(neigbc < marchingthreshold)
							{
								removed++;
								// Removals are collected first and applied after the scan, so
								// neighbour counts always see the unmodified volume.
								remove_these.add(new Point3i(x, y, z));
							}
							
						}
						else
						{
							removed++;
							remove_these.add(new Point3i(x, y, z));
						}
						// kept counts every non-null cell, removed ones too, so the printed Kept
						// value is the number examined, not the number left.
						kept++;
					}
				}
			}
		
		}
		
		for(Point3i p : remove_these)
			tvolume[p.z][p.y][p.x] = null;
		

		System.out.println("Removed:" + removed + ":Kept:" + kept);
		addPointsToRend(tvolume);
	}

	double mininput = 9999999.0;
	double maxinput = 0.0;
	double aveinput = 0.0;
	double aveinputc = 0.0;

	double minoutput = 9999999.0;
	double maxoutput = 0.0;
	double aveoutput = 0.0;
	double aveoutputc = 0.0;

	static final double[] rbf_kernel_lut = new double[100000];
	static final double rbf_div = 0.00003;
	static final double kernel_div = 4.0;
	// initialise RBF LUT
	static {
		double step = rbf_div;
		double val = 0.0;
		for(int i = 0; i < 100000; i++)
		{
			rbf_kernel_lut[i] = Math.exp(-Math.sqrt(val) * 9.0);
			val += step;
		}
	}

	/**
	 * Returns a weight that falls from 1 at zero distance toward 0, looked up from rbf_kernel_lut
	 * rather than computed; unlike old_rbf_kernel, z is not weighted by 3 and no statistics are
	 * collected.
	 */
	double rbf_kernel(Point3f a, Point3f b)
	{
		double xd = (a.x - b.x);
		double yd = (a.y - b.y);
		double zd = (a.z - b.z);
		double r_squared = (xd*xd + yd*yd + zd*zd);
		{
			// Dividing by rbf_div turns r² into a table index, so this constant must stay equal to
			// the step used when the table was filled, or every weight is shifted.
			r_squared /= rbf_div;
			// The table covers r² from 0 up to 100000 × 0.00003 = 3.0 in squared units; larger
			// distances clamp to the last entry, giving a weight of about exp(-sqrt(3) × 9), near
			// zero, instead of an out-of-range index.
			int index = (int)r_squared;
			if(index >= rbf_kernel_lut.length)
				index = rbf_kernel_lut.length - 1;

			return rbf_kernel_lut[index];
		}
	}

	/**
	 * Computes the weight exactly and records min, max and running sums of input and output in the
	 * instance fields; this makes it slower and not thread-safe.
	 */
	double old_rbf_kernel(Point3f a, Point3f b)
	{
		double xd = (a.x - b.x);
		double yd = (a.y - b.y);
		double zd = (a.z - b.z);
		double r_squared = (xd*xd + yd*yd + 3.0*zd*zd);

		if(r_squared < mininput) mininput = r_squared;
		if(r_squared > maxinput) maxinput = r_squared;
		aveinput += r_squared;
		aveinputc++;

		double o = Math.exp(-Math.sqrt(r_squared) * 9.0);
		if(o < minoutput) minoutput = o;
		if(o > maxoutput) maxoutput = o;
		aveoutput += o;
		aveoutputc++;

		return o;
	}

	/**
	 * Replaces each pixel with the mean of itself and its up to 8 neighbours, 4 at corners and 6
	 * on edges; alpha is forced to 255.
	 */
	private void blur(int[] argb1_data, int h, int w) 
	{
		// A separate buffer is needed so averages are computed from the unblurred input, not from
		// already blurred neighbours.
		int[] blurb = new int[argb1_data.length];
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				//summiere alle pixel farben auf
				int aver = (argb1_data[y*w+x]&0xff0000) >> 16;
				int aveg = (argb1_data[y*w+x]&0x00ff00) >> 8;
				int aveb = (argb1_data[y*w+x]&0x0000ff) >> 0;
				int c = 1;
				if(x > 0)
				{ 
					aver += (argb1_data[y*w+(x-1)]&0xff0000) >> 16;
					aveg += (argb1_data[y*w+(x-1)]&0x00ff00) >> 8;
					aveb += (argb1_data[y*w+(x-1)]&0x0000ff) >> 0;
					c++;

					if(y > 0) 
					{
						aver += (argb1_data[(y-1)*w+(x-1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y-1)*w+(x-1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y-1)*w+(x-1)]&0x0000ff) >> 0;
						c++;
					}
					if(y < h-1) 
					{
						aver += (argb1_data[(y+1)*w+(x-1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y+1)*w+(x-1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y+1)*w+(x-1)]&0x0000ff) >> 0;
						c++;
					}
				}
				if(x < w-1)
				{ 
					aver += (argb1_data[y*w+(x+1)]&0xff0000) >> 16;
					aveg += (argb1_data[y*w+(x+1)]&0x00ff00) >> 8;
					aveb += (argb1_data[y*w+(x+1)]&0x0000ff) >> 0;
					c++;

					if(y > 0) 
					{
						aver += (argb1_data[(y-1)*w+(x+1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y-1)*w+(x+1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y-1)*w+(x+1)]&0x0000ff) >> 0;
						c++;
					}
					if(y < h-1) 
					{
						aver += (argb1_data[(y+1)*w+(x+1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y+1)*w+(x+1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y+1)*w+(x+1)]&0x0000ff) >> 0;
						c++;
					}
				}
				if(y > 0) 
				{
					aver += (argb1_data[(y-1)*w+x]&0xff0000) >> 16;
					aveg += (argb1_data[(y-1)*w+x]&0x00ff00) >> 8;
					aveb += (argb1_data[(y-1)*w+x]&0x0000ff) >> 0;
					c++;
				}
				if(y < h-1) 
				{
					aver += (argb1_data[(y+1)*w+x]&0xff0000) >> 16;
					aveg += (argb1_data[(y+1)*w+x]&0x00ff00) >> 8;
					aveb += (argb1_data[(y+1)*w+x]&0x0000ff) >> 0;
					c++;
				}

				//berechne den durchschnitt
				aver /= c;
				aveg /= c;
				aveb /= c;

				blurb[y*w+x] = 0xff000000 | (aver << 16) | (aveg << 8) | aveb;
			}
		}

		System.arraycopy(blurb, 0, argb1_data, 0, argb1_data.length);
	}
	



	// SETTINGS //






	private void start2DLabeling(int sh, int sw, int[][] syshiftimagei, int[][] sxshiftimagei, int thres,
			int holesize, boolean holefill, int keep_max) {
		// Labels in labvol are 1 for unvisited, 2 for queued on the stack and 3 or more for a
		// finished area id. Pixels whose value is zero keep label 1, so they never match an area
		// id.
		System.out.println("2D Labeling start");

		// DATA BUFFER //

		short labvol[][] = new short[sh][sw];

		// MARKER SET //

		int labc = 0;
		// Every pixel starts unvisited. labc therefore always ends as sh*sw.
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				labvol[y][x] = 1;
				labc++;
			}
		}

		System.out.println("2D Labeling:non nulls:" + labc);

		// CALCULATION //

		int areac = 3;

		int maxarea = 0;
		int maxareac = 0;

		int smaxarea = 0;
		int smaxareac = 0;

		int tmaxarea = 0;
		int tmaxareac = 0;

		int qmaxarea = 0;
		int qmaxareac = 0;

		// MAP OF PIXELS IN AREAS //

		LinkedList<Integer> good_areas = new LinkedList<Integer>();
		LinkedList<Integer> bad_areas = new LinkedList<Integer>();
		HashMap<Integer, LinkedList<Integer>> bad_area_pixels = new HashMap<Integer, LinkedList<Integer>>();

		// DEPTH SEARCH //

		short search_stacks[] = new short[2097152];
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				if (labvol[y][x] != 1) {
					continue;
				}

				int cv = syshiftimagei[y][x];

				// ZEROS ARE NOT VALUE //

				if (cv == 0) {
					// A zero in the y image means no value, so the matching x entry is cleared
					// too.
					sxshiftimagei[y][x] = 0; // set coord IMAGE X to 0
					continue;
				}

				// SEARCH LOOP //

				int stack_ptr = 2;
				search_stacks[0] = (short) y;
				search_stacks[1] = (short) x;

				labvol[y][x] = 2; // mark as ungrown

				int marked = 0;
				LinkedList<Integer> pixels = new LinkedList<Integer>();

				while (true) {
					// POP COORD OFF STACK //

					int cx = search_stacks[--stack_ptr];
					int cy = search_stacks[--stack_ptr];

					// PIXEL IS UNGROWN //

					if (labvol[cy][cx] != 2) {
						if (stack_ptr <= 0) {
							break;
						} else {
							continue;
						}
					}

					// MARK AREA //

					pixels.add(new Integer((cx << 16) | cy));

					marked++;
					labvol[cy][cx] = (short) areac;

					// GROW THE AREA //

					if (keep_max > 0) {
						cv = syshiftimagei[cy][cx];
					}

					// DOWN //

					if (cy < sh - 1) {
						int v = syshiftimagei[cy + 1][cx];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy + 1][cx] != 2 && labvol[cy + 1][cx] != areac && d < thres) {
							labvol[cy + 1][cx] = 2;
							search_stacks[stack_ptr++] = (short) (cy + 1);
							search_stacks[stack_ptr++] = (short) (cx);
						}
					}

					// UP //

					if (cy > 0) {
						int v = syshiftimagei[cy - 1][cx];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy - 1][cx] != 2 && labvol[cy - 1][cx] != areac && d < thres) {
							labvol[cy - 1][cx] = 2;
							search_stacks[stack_ptr++] = (short) (cy - 1);
							search_stacks[stack_ptr++] = (short) (cx);
						}
					}

					// RIGHT //

					if (cx < sw - 1) {
						int v = syshiftimagei[cy][cx + 1];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy][cx + 1] != 2 && labvol[cy][cx + 1] != areac && d < thres) {
							labvol[cy][cx + 1] = 2;
							search_stacks[stack_ptr++] = (short) (cy);
							search_stacks[stack_ptr++] = (short) (cx + 1);
						}
					}

					// LEFT //

					if (cx > 0) {
						int v = syshiftimagei[cy][cx - 1];
						int d = (v - cv);
						if (d < 0) {
							d = -d;
						}

						if (v != 0 && labvol[cy][cx - 1] != 2 && labvol[cy][cx - 1] != areac && d < thres) {
							labvol[cy][cx - 1] = 2;
							search_stacks[stack_ptr++] = (short) (cy);
							search_stacks[stack_ptr++] = (short) (cx - 1);
						}
					}

					if (stack_ptr <= 0) {
						break;
					}
				}

				// TRACK THE LARGEST AREAS //

				if (marked > maxareac) {
					qmaxareac = tmaxareac;
					qmaxarea = tmaxarea;

					tmaxareac = smaxareac;
					tmaxarea = smaxarea;

					smaxareac = maxareac;
					smaxarea = maxarea;

					maxareac = marked;
					maxarea = areac;
				}

				// An area of exactly holesize pixels counts as bad.
				if (marked > holesize) {
					good_areas.add(new Integer(areac));
				} else {
					bad_areas.add(new Integer(areac));
					bad_area_pixels.put(areac, pixels);
				}

				areac++;
			}
		}

		System.out.println("search end");

		// All bad pixels are cleared first, so the fill below copies only from pixels that still
		// hold a value.
		if (holefill) {
			for (Integer area : bad_areas) {
				LinkedList<Integer> pixels = bad_area_pixels.get(area);
				for (Integer pix : pixels) {
					int x = pix >> 16;
					int y = pix & 65535;

					syshiftimagei[y][x] = 0;
					sxshiftimagei[y][x] = 0;
				}
			}

			// FILL BAD AREAS //

			for (Integer area : bad_areas) {
				System.out.print(".");

				LinkedList<Integer> pixels = bad_area_pixels.get(area);

				// Pixels are filled in list order. A pixel filled earlier can supply its value to
				// a later one. A pixel with no valued 3x3 neighbour stays zero.
				for (Integer pix : pixels) {
					int x = pix >> 16;
					int y = pix & 65535;

					int repx = -9999;
					int repy = -9999;

					// SEARCH ADJACENT PIXELS //

					yy: for (int yy = y - 1; yy <= y + 1; yy++) {
						for (int xx = x - 1; xx <= x + 1; xx++) {
							if (yy < 0 || yy >= sh || xx < 0 || xx >= sw) {
								continue;
							}

							if (syshiftimagei[yy][xx] != 0) {
								repx = sxshiftimagei[yy][xx];
								repy = syshiftimagei[yy][xx];
								break yy;
							}
						}
					}

					if (repy != -9999) {
						syshiftimagei[y][x] = repy;
						sxshiftimagei[y][x] = repx;
					}
				}
			}

			System.out.println("search end2");
		}

		if (keep_max > 0) {
			// A rank smaller than holesize gets -1, which never equals a label, so its pixels are
			// cleared. An unused rank keeps area id 0, which also matches no label.
			if (smaxareac < holesize) {
				smaxarea = -1;
			}
			if (tmaxareac < holesize) {
				tmaxarea = -1;
			}
			if (qmaxareac < holesize) {
				qmaxarea = -1;
			}

			for (int y = 0; y < sh; y++) {
				for (int x = 0; x < sw; x++) {
					int c = labvol[y][x];

					// keep_max values above 4 clear nothing in this pass.
					if (keep_max == 1) {
						if (c != maxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 2) {
						if (c != maxarea && c != smaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 3) {
						if (c != maxarea && c != smaxarea && c != tmaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					} else if (keep_max == 4) {
						if (c != maxarea && c != smaxarea && c != tmaxarea && c != qmaxarea) {
							syshiftimagei[y][x] = 0;
							sxshiftimagei[y][x] = 0;
						}
					}
				}
			}

			System.out.println("search end3");
		}

		System.out.println("Labeling stop:" + areac + ":max:" + maxarea + ":maxarec:" + maxareac + ":smax:" + smaxarea
				+ ":smaxareac:" + smaxareac + ":tmax:" + tmaxarea + ":tmaxareac:" + tmaxareac);
	}

	private void addFitRadialToRend() {
		averaging = true;

		// START MARCHING CUBES //

		System.out.println("radial basis fit+cubes start");

		MarchingCubes mc = new MarchingCubes(false, null);

		// COUNT POINTS //

		int nPoints = 0;

		// The volume is indexed [z][y][x] over 300 x 350 x 350 cells.
		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla != null) {
						if (pulla.size() > 0) {
							nPoints++;
						}
					}
				}
			}
		}

		// The points array is flat with index z*350*350 + y*350 + x. Empty cells stay null.
		Point3f[] points = new Point3f[350 * 350 * 300];

		// DEBUG TOOLS //

		Point3f maxPos = new Point3f();
		Point3f minPos = new Point3f(999999, 999999, 999999);
		int c = 0;

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla != null) {
						if (pulla.size() > 0) {
							// Element 0 holds the weights, with the count in w. Element 1 holds
							// the summed position, so dividing by w gives the mean position.
							Point4f oldw = (Point4f) pulla.get(0);
							Point4d oldp = (Point4d) pulla.get(1);

							float px = (float) (oldp.x / oldw.w);
							float py = (float) (oldp.y / oldw.w);
							float pz = (float) (oldp.z / oldw.w);

							// DEBUG TOOLS //

							if (px > maxPos.x) {
								maxPos.x = px;
							}
							if (py > maxPos.y) {
								maxPos.y = py;
							}
							if (pz > maxPos.z) {
								maxPos.z = pz;
							}

							if (px < minPos.x) {
								minPos.x = px;
							}
							if (py < minPos.y) {
								minPos.y = py;
							}
							if (pz < minPos.z) {
								minPos.z = pz;
							}

							// THE POINT //

							points[z * (350 * 350) + y * 350 + x] = new Point3f(px, py, pz);
						}
					}
				}
			}
		}

		// REMOVE CONFETTI //

		for (int iteration = 0; iteration < 2; iteration++) {
			// This local value hides the field of the same name.
			int removed = 0;

			for (int z = 0; z < 300; z++) {
				int zzstart = z - 1;
				int zzstop = z + 1;
				for (int y = 0; y < 350; y++) {
					int yystart = y - 1;
					int yystop = y + 1;
					for (int x = 0; x < 350; x++) {
						if (points[z * (350 * 350) + y * 350 + x] == null) {
							continue;
						}

						int xxstart = x - 1;
						int xxstop = x + 1;

						// count occupied cells in the 3x3x3 block, the point itself included //

						int neighbours = 0;
						for (int zz = zzstart; zz <= zzstop; zz++) {
							for (int yy = yystart; yy <= yystop; yy++) {
								for (int xx = xxstart; xx <= xxstop; xx++) {
									if (zz < 0 || zz >= 300 || yy < 0 || yy >= 350 || xx < 0 || xx >= 350) {
										continue;
									}

									if (points[zz * (350 * 350) + yy * 350 + xx] != null) {
										neighbours += 1;
									}
								}
							}
						}

						// The count includes the point itself, so a value below 2 means no
						// occupied neighbour. Cells removed earlier in a pass already count as
						// empty for later cells in the same pass.
						if ((neighbours) < 2) {
							points[z * (350 * 350) + y * 350 + x] = null;
							removed++;
						}
					}
				}
			}

			System.out.println("Removed:" + removed);
		}

		// COLLECT NODES AND VALUES //

		float xlow = -10f;
		float ylow = -17f;
		float zlow = -10f;

		// n is the kernel half-width. Only cells at least n from every border are evaluated, so
		// the (2n+1)^3 window never indexes outside points.
		int n = 6;

		// These resolutions, together with xlow, ylow and zlow, map a cell index to a position.
		// For example, x=150 gives -10 + 150/15 = 0.
		float xres = 0.066666666f;
		float yres = 0.1f;
		float zres = 0.1f;

		int cpus = Runtime.getRuntime().availableProcessors();
		Thread threads[] = new Thread[cpus];

		// With 8 CPUs, zstep is (300-12)/8 = 36, so thread 0 covers z 6..41. The last thread runs
		// to 294 and picks up any remainder.
		int zstep = (300 - n * 2) / cpus;
		float[] fvolume = new float[350 * 350 * 300];
		// Each thread writes only its own three slots: max, sum and count. Because of this, no
		// locking is needed. They are merged after join.
		double maxes[] = new double[cpus * 3];

		for (int t = 0; t < cpus; t++) {
			final int startz = (t == 0) ? n : n + (t * zstep);
			final int stopz = t == (cpus - 1) ? (300 - n) : n + (t + 1) * zstep;
			final int ft = t;

			threads[t] = new Thread(new Runnable() {
				public void run() {
					int progress = 0;

					double maxsum = 0;

					for (int z = startz; z < stopz; z++) {
						Point3f pos = new Point3f();
						pos.z = zlow + (z * zres);

						int fzoff = 350 * 350 * z;

						for (int y = n; y < 350 - n; y++) {
							pos.y = ylow + y * yres;
							int fzyoff = fzoff + 350 * y;

							for (int x = n; x < 350 - n; x++) {
								pos.x = xlow + x * xres;

								// kernel //

								double sum = 0.0;

								for (int k = -n; k <= n; k++) {
									int zzoff = 350 * 350 * (z + k);

									for (int j = -n; j <= n; j++) {
										int zyoff = zzoff + 350 * (y + j);

										for (int i = -n; i <= n; i++) {
											Point3f p = points[zyoff + x + i];
											if (p == null) {
												continue;
											}

											sum += rbf_kernel(p, pos);
										}
									}
								}

								// Each thread writes only its own z slices of fvolume.
								fvolume[fzyoff + x] = (float) (sum);

								// MAX LIMITS //

								if (sum > maxes[ft * 3 + 0]) {
									maxes[ft * 3 + 0] = sum;
								}

								// AVERAGE LIMITS //

								maxes[ft * 3 + 1] += sum;
								maxes[ft * 3 + 2] += 1.0;
							}
						}

						progress++;

						// UI //

						System.out.println(100.0 * progress / (double) (300 - n * 2) + "% done...");
					}
				}
			});

			threads[t].start();
		}

		double maxsum = 0;
		double avesum = 0;
		double avesumc = 0;

		for (int t = 0; t < cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
			}

			if (maxes[t * 3 + 0] > maxsum) {
				maxsum = maxes[t * 3 + 0];
			}
			avesum += maxes[t * 3 + 1];
			avesumc += maxes[t * 3 + 2];
		}
		// If no cell was evaluated, avesumc is 0 and the average becomes NaN.
		avesum /= avesumc;

		System.out.println("Maxsum:" + maxsum + ":avesum:" + avesum);

		System.out.println("Min Input:" + mininput + ":Max Input:" + maxinput + ":Ave Input:" + aveinput / aveinputc);
		System.out.println(
				"Min Output:" + minoutput + ":Max Output:" + maxoutput + ":Ave Output:" + aveoutput / aveoutputc);

		// NEW SHORT SETTINGS //

		short shortvol[][] = new short[300][350 * 350];

		// NEW SHORT LEVELS //

		float thresmult = Short.MAX_VALUE / (float) avesum;

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					float pulla = fvolume[(350 * 350 * z) + (y * 350 + x)];

					int powa = (int) (pulla * thresmult);
					if (powa > Short.MAX_VALUE) {
						powa = Short.MAX_VALUE;
					}

					// The z axis is flipped when the short volume is written.
					shortvol[299 - z][y * 350 + x] = (short) (powa);
				}
			}
		}

		// SET SHORT THRESHOLD //

		short threes = 0x03FFF;

		// GENERATE ISOSURFACE //

		mc.GenerateSurface(shortvol, threes, 350, 350, 300, 0, 350, 0, 350, 0, 300, 0.06666666666f, 0.1f, 0.1f);

		// SCALE TO NEW XYZ LIMITS //

		Point3f verts[] = mc.getVertices();
		System.out.println("Marching Vertices:" + verts.length);

		for (int i = 0; i < verts.length; i++) {
			// These offsets match xlow, ylow and zlow, so the vertices return to the same frame as
			// the input points.
			verts[i].x -= 10.0;
			verts[i].y -= 17.0;
			verts[i].z -= 10.0;
		}

		System.out.println("marching generate end");

		Geometry g = mc.getShape3D(1.0F);

		Debug3D.replaceGeometry(g, Color.CYAN);

		System.out.println("marching cubes stop");

		averaging = false;
	}

	private void addMarchingToRend() {
		averaging = true;

		// START MARCHING CUBES //

		System.out.println("marching cubes start");

		MarchingCubes mc = new MarchingCubes(false, null);

		// These are the cell sizes: 1/15, 1/10 and 1/10, the same as xres, yres and zres.
		float xlen = 10.0F / 150.0F;
		float ylen = 17.0F / 170.0F;
		float zlen = 10.0F / 100.0F;
		mc.GenerateSurface3(volume, marchingthreshold, 350, 350, 300, xlen, ylen, zlen, 15.0, 10.0, 10.0, 17.0, 10.0,
				10.0);

		System.out.println("marching generate end");

		Geometry g = mc.getShape3D(1.0F);

		Debug3D.replaceGeometry(g, Color.CYAN);

		System.out.println("marching cubes stop");

		averaging = false;
	}

	private void addPointsToRend(ArrayList volume[][][]) {
		// A null volume draws nothing. Individual null cells are skipped below.
		if (volume == null) {
			return;
		}

		// POINT LISTS //

		ArrayList<Point3d> rendpoints = new ArrayList<Point3d>();
		ArrayList<Vector3f> rendnormals = new ArrayList<Vector3f>();
		ArrayList<Color> colors2 = new ArrayList<Color>();

		float maxpulla = 0;
		int pulla_threshold = this.gridthreshold;
		int pulla_threshold2 = this.pairthreshold;

		int pulla_len_thres = pulla_threshold * 2;
		int pulla_len_trunc = 20;

		Vector3f light = new Vector3f(0.5F, 0.5F, 0.5F);
		light.normalize();

		for (int z = 0; z < 300; z++) {
			for (int y = 0; y < 350; y++) {
				for (int x = 0; x < 350; x++) {
					ArrayList pulla = volume[z][y][x];
					if (pulla == null) {
						continue;
					}

					Point4f oldw = (Point4f) pulla.get(0);
					Point4d oldp = (Point4d) pulla.get(1);
					Point3f oldn = (Point3f) pulla.get(2);

					float oldwe = oldw.w;

					if (oldwe > maxpulla) {
						maxpulla = oldwe;
					}

					// AVERAGE //

					Point3d avep = new Point3d();
					avep.x = (oldp.x);
					avep.y = (oldp.y);
					avep.z = (oldp.z);
					avep.scale(1.0 / oldwe);

					Vector3f aven = new Vector3f(oldn);
					aven.normalize();

					// The colour sums divided by the weight give the mean colour, clamped to
					// 0..255.
					int r = (int) (oldw.x / oldwe);
					int g = (int) (oldw.y / oldwe);
					int b = (int) (oldw.z / oldwe);

					if (r < 0) {
						r = 0;
					}
					if (r > 255) {
						r = 255;
					}
					if (g < 0) {
						g = 0;
					}
					if (g > 255) {
						g = 255;
					}
					if (b < 0) {
						b = 0;
					}
					if (b > 255) {
						b = 255;
					}

					// grid threshold //

					if (oldwe < gridthreshold || oldp.w < pairthreshold) {
						continue;
					}

					// add to lists //

					rendpoints.add(avep);
					rendnormals.add(aven);

					// ALT COLORING //

					if (use_normals) {
						float dotster;
						// Both vectors are unit length, so dotster is the cosine. A surface facing
						// away from the light gives a negative value, which clamps to black.
						dotster = light.dot(aven);

						int red = (int) (r * dotster);
						if (red < 0) {
							red = 0;
						}
						if (red > 255) {
							red = 255;
						}

						int green = (int) (g * dotster);
						if (green < 0) {
							green = 0;
						}
						if (green > 255) {
							green = 255;
						}

						int blue = (int) (b * dotster);
						if (blue < 0) {
							blue = 0;
						}
						if (blue > 255) {
							blue = 255;
						}

						// All drawn points are half transparent, with alpha 128.
						Color aveco = new Color(red, green, blue, 128);

						colors2.add(aveco);
					} else {
						Color aveco = new Color(r, g, b, 128);
						colors2.add(aveco);
					}
				}
			}
		}

		System.out.println("MAXPULLA:" + maxpulla);

		// POINT LISTS //

		if (rendpoints.size() > 0) {
			System.out.println("ADDING POINTS:" + rendpoints.size());

			Debug3D.replacePointArray(rendpoints, rendnormals, colors2, antialias, use_normals);
		} else {
			System.out.println("NO POINTS");
		}
	}

	// KERNEL FUNCTION //
	static double cs_kernel(double x) {
		if (x < -2.0) {
			return 0.0;
		} else if (x < -1.0) {
			return 4.0 + x * (8.0 + x * (5.0 + x));
		} else if (x < 0.0) {
			return 2.0 + x * x * (-5.0 + x * -3.0);
		} else if (x < 1.0) {
			return 2.0 + x * x * (-5.0 + x * 3.0);
		}

		if (x < 2.0) {
			return 4.0 + x * (-8.0 + x * (5.0 - x));
		}
		return 0.0;
	}

	public static double interp(double xdd, int[] data) {

		// 1D Interpolate using Catmull-Rom kernel
		// No bounds checking on the lower sample

		int ox1 = (int) xdd;
		double dx = xdd - ox1;

		// The result runs from data[ox1+1] at dx=0 to data[ox1+2] at dx=1, so xdd=2.5 gives a
		// value midway between data[3] and data[4]. Past the end of data, the last sample is
		// repeated. A negative xdd truncates toward zero.
		double sample0 = data[ox1];
		ox1++;
		double sample1 = (ox1) < data.length ? data[ox1] : sample0;
		double sample2 = (++ox1) < data.length ? data[ox1] : sample1;
		double sample3 = (++ox1) < data.length ? data[ox1] : sample2;

		double d1 = 0.5 * (sample2 - sample0);
		double d2 = 0.5 * (sample3 - sample1);

		double a0 = sample1;
		double a1 = d1;
		double a2 = 3.0 * (sample2 - sample1) - 2.0 * d1 - d2;
		double a3 = d1 + d2 + 2.0 * (-sample2 + sample1);

		return a0 + (a1 * dx) + (a2 * dx * dx) + (a3 * dx * dx * dx);
	}


  /**
   * Bicubic sample at fractional (xdd, ydd) from a 4x4 neighbourhood starting one pixel up-left of
   * the integer part. Callers must keep xdd and ydd at least 1 from the low edge and 3 from the
   * high edge, or the row/column index leaves the array.
   */
  public static double interp(double xdd,double ydd,int [][] data) {
    int oy1=(int)ydd;
    double dy=ydd-oy1;
    int ox1=(int)xdd;
    double dx=xdd-ox1;
    double k1,k2;
    double p_g=0;
    double dyy=dy+1;
    for(int n=-1;n<3;n++) {
      // dyy runs dy+1, dy, dy-1, dy-2 over the four rows, which is the distance of each row from
      // the sample point; dxx does the same for the columns.
      k1=cs_kernel(dyy); 
      double dxx=dx+1;
      int yoff=oy1+n;
      int xoff=ox1-1;
      // Every tap is divided by 4, so the result is the kernel-weighted sum scaled down by a
      // factor of 4, not a plain interpolated value.
      k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dyy;
      }
    return p_g;
    }

  /**
   * Same as the 2D version, but data is a flat row-major array of row width w. Index (row r,
   * column c) is r*w + c.
   */
  public static double interp(double xdd,double ydd,int [] data,int w) {
    int oy1=(int)ydd;
    double dy=ydd-oy1;
    int ox1=(int)xdd;
    double dx=xdd-ox1;
    double k1,k2;
    double p_g=0;
    double dyy=dy+1;
    for(int n=-1;n<3;n++) {
      k1=cs_kernel(dyy); 
      double dxx=dx+1;
      int yoff=(oy1+n)*w;
      int xoff=yoff+ox1-1;
      k2=k1*cs_kernel(dxx); p_g+=k2*data[xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dyy;
      }
    return p_g;
    }

  /**
   * Bilinear sample on a flat row-major array. offs1 is the top-left pixel and offs3 the
   * bottom-right, so xdd must stay below sizex-1 and ydd below the last row.
   */
  public static double interpBIL(double xdd,double ydd,int [] data,int sizex) {
    int noxif=(int)xdd;
    int noyif=(int)ydd;
    double xd=xdd-noxif;
    double yd=ydd-noyif;
    int offs1=sizex*noyif+noxif;
    int offs3=offs1+sizex+1;
    double omyd=1-yd;
    return ((data[offs1  ]*omyd + data[offs3-1]*  yd )*(1-xd) +
            (data[offs1+1]*omyd + data[offs3  ]*  yd )*(xd  ) );
    }
    
  /**
   * Lanczos kernel with a = 3: PIOVER3 is pi/3, and the support is |x| <= 3 because xx <= 9 is
   * tested. At x = 0 it returns 1, avoiding 0/0.
   */
  static double Lanczos(double x) {
    double PIOVER3=1.0471975511965976;
    double Z=0.91189065278104;
    double xx=x*x;
    if(xx==0) {
      return 1;
      }
    else if(xx<=9) {
      double s=Math.sin(PIOVER3*x);
      double ss=s*s;
      // sin^2(pi x/3)*(Z - 1.2158...*sin^2) stands in for the product of the two sine terms of the
      // kernel, with Z and the multiplier as fixed constants.
      double binomial=Z-1.2158542037080533*ss;
      return (ss*binomial)/xx;
      }
    else {
      return 0;
      }
    }

public void interInner2() {
  }

  // Expands one source row of id1 into a 4x4 block row of biggerA using fixed-point interpolation weights
public void interInner(int wi, int he, int y, int bw, int[] id1, 
int[] biggerA) {
  int A=0,B=0,C=0,D=0,E=0,F=0,G=0,H=0,I=0,J=0,K=0,L=0,M=0,N=0,O=0,P=0,Q=0,R=0,S=0,T=0,U=0,V=0,W=0,X=0;
  int wm1=wi-1,wm2=wi-2,wm3=wi-3;
  int hm1=he-1,hm2=he-2,hm3=he-3;
  int yA=(y/4);
  int yoffA=yA*wi;
  int yoffmA1=yoffA-wi;
  int yoffmA2=yoffmA1-wi;
  int yoffpA1=yoffA+wi;
  int yoffpA2=yoffpA1+wi;
  int yoffpA3=yoffpA2+wi;
  int a,b,c,d,e,f,g,h,i,j,k,n,p,q,r;
  int xA,xyoffA;
  int yoffB=y*bw;
  int xyoffB;
  for(int x=0;x<bw;x+=4) {
    xA=(x>>2);
    xyoffA=yoffA+xA;
    J=id1[xyoffA];
    // Neighbours past the image border fall back to the centre pixel J, which repeats the centre
    // rather than clamping to the edge pixel.
    if(yA>1&&xA>1) A=id1[yoffmA2+xA-2]; else A=J;
    if(yA>1) B=id1[yoffmA2+xA]; else B=J;
    if(yA>1&&xA<wm3) C=id1[yoffmA2+xA+3]; else C=J;
    if(yA>0&&xA>0) D=id1[yoffmA1+xA-1]; else D=J;
    if(yA>0) E=id1[yoffmA1+xA]; else E=J;
    if(yA>0&&xA<wm1) F=id1[yoffmA1+xA+1]; else F=J;
    if(yA>0&&xA<wm2) G=id1[yoffmA1+xA+2]; else G=J;
    if(xA>1) H=id1[yoffA+xA-2]; else H=J;
    if(xA>0) I=id1[yoffA+xA-1]; else I=J;
    if(xA<wm1) K=id1[yoffA+xA+1]; else K=J;
    if(xA<wm2) L=id1[yoffA+xA+2]; else L=J;
    if(xA<wm3) M=id1[yoffA+xA+3]; else M=J;
    if(yA<hm1&&xA>0) N=id1[yoffpA1+xA-1]; else N=J;
    if(yA<hm1) O=id1[yoffpA1+xA]; else O=J;
    if(yA<hm1&&xA<wm1) P=id1[yoffpA1+xA+1]; else P=J;
    if(yA<hm1&&xA<wm2) Q=id1[yoffpA1+xA+2]; else Q=J;
    if(yA<hm2&&xA>0) R=id1[yoffpA2+xA-1]; else R=J;
    if(yA<hm2) S=id1[yoffpA2+xA]; else S=J;
    if(yA<hm2&&xA<wm1) T=id1[yoffpA2+xA+1]; else T=J;
    if(yA<hm2&&xA<wm2) U=id1[yoffpA2+xA+2]; else U=J;
    if(yA<hm3&&xA>1) V=id1[yoffpA3+xA-2]; else V=J;
    if(yA<hm3) W=id1[yoffpA3+xA]; else W=J;
    if(yA<hm3&&xA<wm3) X=id1[yoffpA3+xA+3]; else X=J;
    // Weights sum to 128 in every formula (e.g. 111+37+3-15-10+2 = 128), so >>7 divides by 128 and
    // +64 rounds. Results can go below 0 or above the input range, since no clamping is done.
    a=(111*J+37*K +3*H-15*I-10*L+2*M+64)>>7;
    b=(78*J+78*K+3*H-17*I-17*L+3*M+64)>>7;
    c=(37*J+111*K+2*H-10*I-15*L+3*M+64)>>7;
    d=(111*J+37*O +3*B-15*E-10*S+2*W+64)>>7;
    h=(78*J+78*O+3*B-17*E-17*S+3*W+64)>>7;
    n=(37*J+111*O+2*B-10*E-15*S+3*W+64)>>7;
    e=(111*J+37*P +3*A-15*D-10*U+2*X+64)>>7;
    g=(111*K+37*O +3*C-15*G-10*R+2*V+64)>>7;
    p=(111*O+37*K +2*C-10*G-15*R+3*V+64)>>7;
    r=(111*P+37*J +2*A-10*D-15*U+3*X+64)>>7;
    // Diagonal-offset cells are averaged from already-interpolated values with rounding:
    // (e+g+1)>>1.
    f=((e+g+1)>>1);
    i=(e+p+1)>>1;
    k=(g+r+1)>>1;
    q=(r+p+1)>>1;
    // Centre of the block: 4*22 + 8*5 = 128, again normalised by >>7.
    j=(22*J+22*K+22*O+22*P + 5*(I+L+N+Q+E+S+F+T)+64)>>7;
    xyoffB=yoffB+x;
	biggerA[xyoffB++]=J;
    biggerA[xyoffB++]=a;
    biggerA[xyoffB++]=b;
    biggerA[xyoffB]=c;
	// After the fourth write the index sits at column x+3; adding bw-3 moves to column x of the
	// next output row.
	xyoffB+=bw-3;
	
	biggerA[xyoffB++]=d;
	biggerA[xyoffB++]=e;
	biggerA[xyoffB++]=f;
	biggerA[xyoffB]=g;
	xyoffB+=bw-3;
	
    biggerA[xyoffB++]=h;
	biggerA[xyoffB++]=i;
	biggerA[xyoffB++]=j;
	biggerA[xyoffB]=k;
	xyoffB+=bw-3;
	
	biggerA[xyoffB++]=n;
	biggerA[xyoffB++]=p;
	biggerA[xyoffB++]=q;
	biggerA[xyoffB]=r;
    }
  }

/**
 * Exhaustive SAD block match. For each x it looks for the best match of the (2*sfir+1)^2 patch of
 * sid1 inside sid2 within +-gridsize. Shifts are doubled and written to a 2x2 block, because the
 * output grid has twice the resolution.
 */
private void fullSearch(int y,int sw,int w,int xmax,int ymax,int sfir,int gridsize,
	int []spatchA,int []spatchB,int []sid1,int []sid2,
	int []xshiftimage,int []yshiftimage) {
  int ystart=y-sfir;
  int ystop=y+sfir;
  int ystart2=y-gridsize<sfir?sfir:y-gridsize;
  int ystop2=y+gridsize>=ymax?ymax-1:y+gridsize;
  int kernelrow=sfir+sfir+1;
  int yoff=y*2*w;
  int pcA;
  for(int x=sfir;x<xmax;x++) {
    int xstart=x-sfir;
	int xstart2=x-gridsize<sfir?sfir:x-gridsize; 
    int xstop2=x+gridsize>=xmax?xmax-1:x+gridsize; 
    pcA=0;
    for(int yy=ystart;yy<=ystop;yy++) {
      int yyoff=yy*sw+xstart;
	  int i=kernelrow;
      while(--i>=0) {
        spatchA[pcA++]=sid1[yyoff++];
        }
      }
    int minx=x;
	int miny=y;
     // A sentinel larger than any expected SAD, so the first candidate always wins.
     int mind=999999999;
	int yyoffss=(ystart2-sfir)*sw;
	for(int y2=ystart2;y2<=ystop2;y2++) {
    for(int x2=xstart2;x2<=xstop2;x2++) {
      int ssum=0;
      int x2start=x2-sfir;
      pcA=0;
	  int yyoff=yyoffss;
	  int i=kernelrow;
	  while(--i>=0) {
	    int yyoffsss=yyoff+x2start;
		int j=kernelrow;
        while(--j>=0) {
          int v=sid2[yyoffsss++]-spatchA[pcA++];
          if(v<0) v=-v;
          ssum+=v;
          }
		yyoff+=sw;
        }
      if(ssum<mind) {
        mind=ssum;
        minx=x2;
        miny=y2;
		}
	  }
    yyoffss+=sw;
	}
    
    // Shift is reference minus match, scaled by 2 to full-resolution pixels; for example minx =
    // x-3 gives xshift = 6.
    int xshift=(x-minx)*2;
    int yshift=(y-miny)*2;
	int xyoff=yoff+x*2;
	xshiftimage[xyoff]=xshift;
	xshiftimage[xyoff+1]=xshift;
	// w here is the full-resolution row width, so xyoff+w is the next full-resolution row.
	xshiftimage[xyoff+w]=xshift;
	xshiftimage[xyoff+w+1]=xshift;
	yshiftimage[xyoff]=yshift;
	yshiftimage[xyoff+1]=yshift;
	yshiftimage[xyoff+w]=yshift;
	yshiftimage[xyoff+w+1]=yshift;
    }
  }

private void diamondSearchBigger(int x,int y,int w,int h,int fir,int []patchA,int []id1,int []id2,
                          int []xshiftimage,int []yshiftimage) {
  int big_ystart,big_ystop;
  int xyoff=y*w+x;
  int pcA=0;
  int kernelrow=fir+fir+1;
  big_ystart=y-fir;
  big_ystop=y+fir;
  int big_xstart=x-fir;
  for(int yy=big_ystart;yy<=big_ystop;yy++) {
    int yyoff=yy*w+big_xstart;
	int i=kernelrow;
    while(--i>=0) {
      patchA[pcA++]=id1[yyoff++];
      }
    }
  // Cross of four neighbours plus centre (index 2) around the current stored match.
  int xoffsets[]={0,-1,0,1,0};
  int yoffsets[]={-1,0,0,0,1};
  int i,ssum,v;
  int minx=xshiftimage[xyoff];
  int miny=yshiftimage[xyoff];
  int mind=999999999;
  /* select minimum cum dif around center */
  int centery=miny;
  int centerx=minx;
  for(i=0;i<5;i++) {
    ssum=0;
    int ystart3=centery+yoffsets[i]-fir;
    int ystop3=ystart3+kernelrow;
    int xstart3=centerx+xoffsets[i]-fir;
    int xstop3=xstart3+kernelrow;
    pcA=0;
    for(int y2=ystart3;y2<ystop3;y2++) {
      // Out-of-image taps are skipped, and pcA is not advanced for them, so near borders the
      // remaining id2 taps pair with shifted patch entries and the sums cover fewer pixels.
      if(y2<0||y2>=h) continue;
      for(int x2=xstart3;x2<xstop3;x2++) {
        if(x2<0||x2>=w) continue;
        int v2=id2[y2*w+x2];
        v=v2-patchA[pcA++];
        if(v<0) v=-v;
        ssum+=v;
        }
      }
    if(ssum<mind) {
      mind=ssum;
      minx=centerx+xoffsets[i];
      miny=centery+yoffsets[i];
      }
    }
  xshiftimage[xyoff]=minx;
  yshiftimage[xyoff]=miny;
    
  }

/**
 * Diamond search: steps of 2 in a large diamond for at most maxc rounds, then one small
 * single-pixel cross refinement around the best point, with the results stored like fullSearch.
 */
private void diamondSearch(int y,int sw,int sh,int w,int h,int xmax,int ymax,int sfir,int fir,
                          int gridsize,
	                      int []spatchA,int []patchA,int []sid1,int []sid2,int []id1,int []id2,
                          int []xshiftimage,int []yshiftimage) {
  int ystart=y-sfir;
  int ystop=y+sfir;
  int ystart2=y-gridsize<sfir?sfir:y-gridsize;
  int ystop2=y+gridsize>=ymax?ymax-1:y+gridsize;
  int skernelrow=sfir+sfir+1;
  int kernelrow=fir+fir+1;
  int yoff=y*2*w;
  int i;
  int pcA;
  for(int x=sfir;x<xmax;x++) {
    int xstart=x-sfir;
	int xstart2=x-gridsize<sfir?sfir:x-gridsize; 
    int xstop2=x+gridsize>=xmax?xmax-1:x+gridsize; 
    pcA=0;
    for(int yy=ystart;yy<=ystop;yy++) {
      int yyoff=yy*sw+xstart;
	  i=skernelrow;
      while(--i>=0) {
        spatchA[pcA++]=sid1[yyoff++];
        }
      }
      
    int minx=x;
    int miny=y;
    int mind=999999999;
    int xoffsets2[]={0,-2,0,2,0};
    int yoffsets2[]={-2,0,0,0,2};
    int maxc=10;
    int c=0;      
    int centerx=x;
    int centery=y;
    int mindi=0;
    while(true) {
      boolean foundmin=false;
      int ssum,v;
      for(i=0;i<5;i++) {
        ssum=0;
        int ystart3=centery+yoffsets2[i]-sfir;
        int ystop3=ystart3+skernelrow;
        int xstart3=centerx+xoffsets2[i]-sfir;
        int xstop3=xstart3+skernelrow;
        pcA=0;
        // After the first round the centre was already scored, so it is not evaluated again.
        if(c>0&&i==2) continue; // skip center in big diamond
        for(int y2=ystart3;y2<ystop3;y2++) {
          if(y2<0||y2>=sh) continue;
          for(int x2=xstart3;x2<xstop3;x2++) {
            if(x2<0||x2>=sw) continue;
            v=sid2[y2*sw+x2]-spatchA[pcA++];
            if(v<0) v=-v;
            ssum+=v;
            }
          }
        if(ssum<mind) {
          mind=ssum;
          minx=centerx+xoffsets2[i];
          miny=centery+yoffsets2[i];
          mindi=i;
          foundmin=true;
          }
        }
      // Stops when nothing improved, when the centre stayed best, or after maxc moves.
      if(!foundmin||mindi==2||++c>=maxc) break;
      centerx+=xoffsets2[mindi];
      centery+=yoffsets2[mindi];
      }
    centery=miny;
    centerx=minx;
    int xoffsets[]={0,-1,1,0};
    int yoffsets[]={-1,0,0,1};
    for(i=0;i<4;i++) {
      int ssum=0;
      int ystart3=centery+yoffsets[i]-sfir;
      int ystop3=ystart3+skernelrow;
      int xstart3=centerx+xoffsets[i]-sfir;
      int xstop3=xstart3+skernelrow;
      pcA=0;
      for(int y2=ystart3;y2<ystop3;y2++) {
        if(y2<0||y2>=sh) continue;
        for(int x2=xstart3;x2<xstop3;x2++) {
          if(x2<0||x2>=sw) continue;
          int v=sid2[y2*sw+x2]-spatchA[pcA++];
          if(v<0) v=-v;
          ssum+=v;
          }
        }
      if(ssum<mind) {
        mind=ssum;
        minx=centerx+xoffsets[i];
        miny=centery+yoffsets[i];
        mindi=i;
        }
      }
    int xshift=(x-minx)*2;
    int yshift=(y-miny)*2;
	int xyoff=yoff+x*2;
	xshiftimage[xyoff]=xshift;
	xshiftimage[xyoff+1]=xshift;
	xshiftimage[xyoff+w]=xshift;
	xshiftimage[xyoff+w+1]=xshift;
	yshiftimage[xyoff]=yshift;
	yshiftimage[xyoff+1]=yshift;
	yshiftimage[xyoff+w]=yshift;
	yshiftimage[xyoff+w+1]=yshift;
    }
  }

public static void main(String []args) {
  if(args.length<1) return;
  new OptReco(args);
  } 
  
}
