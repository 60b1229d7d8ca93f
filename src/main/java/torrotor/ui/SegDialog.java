/*
 * Previews and applies a noise-reducing filter to a voxel volume inside a Swing dialog. The
 * constructor builds a slice viewer. Its scrollbar listener runs filterSlice on the selected
 * plane, blends the result with the original by the strength slider, and times the run to estimate
 * how long the whole volume would take. onOK then runs filterSlice in a background thread over
 * every plane along three axes, using parallel worker threads, and adds a third of each pass into
 * newdata. It optionally sharpens in 3D, writes the result back into the voxel cube and may store
 * it as a new image, while strength, sharpen_mode, hq_mode, axis, orig_slice and the timing
 * counters are shared between the controls, the preview and the batch run.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;

import sellemex.tools.SimFilter;
import sellemex.types.CImage;

public class SegDialog extends RxDialog {
    
    /**
     * slice holds the unfiltered plane that paint rebuilds through the lookup table. fslice holds
     * the filtered, blended preview and is set to null while the scrollbar is dragged, so paint
     * falls back to slice.
     */
    BufferedImage slice, fslice;
    JLabel estimatedTime;
    /**
     * Percentage weight of the filtered data when blending with the original. The slider only
     * produces 1 to 100, and at 5 or below onOK runs no filtering pass.
     */
    int strength = 100;
    /**
     * Sum of nanoseconds spent in the internal filter call and the number of such calls. Every
     * control change resets both, so the estimate reflects the current settings; onOK does not
     * reset them.
     */
    long filterTime = 0, filterTimec = 0;
    /**
     * Copy of the unfiltered plane from the latest filterSlice call, read by the preview blend.
     * Worker threads in onOK also overwrite it.
     */
    short [] orig_slice;
    boolean hq_mode = false, sharpen_mode = false;
    /**
     * Accumulation buffer with one array of getSizeX()*getSizeY() values per plane of the cube.
     * onOK adds a third of each axis pass into it and then copies or blends it into the cube.
     */
    short newdata[][];
    /**
     * Slice direction passed to filterSlice: 0 for the planes as stored, 1 and 2 for the two cross
     * directions. The preview leaves it at 0, and onOK uses this field as its loop counter.
     */
    int axis = 0;
    boolean m_NeatImageMode = false;
    /**
     * Filter instance for the preview only. It is created lazily and set to null whenever a
     * control changes, so the next preview starts with a fresh one.
     */
    SimFilter m_SimFilter;
    VoxelCube m_VoxelCube;
    JFrame m_DialogOwner;
    ImageController m_ImageController;
    ActionController m_Controller;
    JRadioButton m_Store;
    Img3DModule m_Img3DModule;
    VoxelCubeUI m_VoxelCubeUI;
    
    /**
     * Builds the preview panel, the strength and sharpen controls, the estimate label and the
     * storage choice, and allocates newdata. xs and ys are read once here and captured by the
     * paint code.
     */
    public SegDialog(Frame frame, String title, boolean modal, boolean largetitle, VoxelCube voxel_cube, JFrame dialog_owner, ImageController ic, ActionController con, Img3DModule m, VoxelCubeUI vcubeui) {
        super(frame, title, modal, largetitle);
        m_VoxelCube = voxel_cube;
        m_DialogOwner = dialog_owner;
        m_ImageController = ic;
        m_Controller = con;
        m_Img3DModule = m;
        m_VoxelCubeUI = vcubeui;
        int xs = m_VoxelCube.getSizeX(), ys = m_VoxelCube.getSizeY();
        newdata = new short[m_VoxelCube.getData().length][];
        // newdata is a full second copy of the volume: for a 400×400×400 cube this is 64,000,000
        // shorts, about 128 MB, allocated as soon as the dialog is built.
        for (int i=0; i<m_VoxelCube.getData().length; i++) newdata[i] = new short[xs*ys];
        
        JPanel slicer = new JPanel();
        // Starts on the middle plane. With extent 10 and maximum zs-1, Swing lets the value go
        // only up to zs-11, e.g. 0 to 389 for 400 planes.
        final JScrollBar sc = new JScrollBar(JScrollBar.VERTICAL, m_VoxelCube.getSizeZ()/2, 10, 0, m_VoxelCube.getSizeZ()-1);
        final JCheckBox hq = new JCheckBox("HQ Mode");
        final JCheckBox sharpen = new JCheckBox("Sharpen");
        // Recomputes the preview only once the scrollbar stops moving. While it is dragged, the
        // listener clears fslice so paint shows the cheap unfiltered plane.
        final AdjustmentListener al = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    System.out.println("not adjusting:");
                    if (strength == 0) {
                        fslice = slice;
                        slicer.repaint();
                        return;
                    }
                    // Filtering runs synchronously on the event thread, so the wait cursor stays
                    // until the blend below is done.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if (m_SimFilter == null) m_SimFilter = new SimFilter();
                    // The preview always filters with hq_mode true, which selects the setting 6,
                    // and resets hq_mode to false afterwards.
                    hq_mode = true;
                    fslice = filterSlice(sc.getValue(), axis, true, m_SimFilter);
                    hq_mode = false;
                    // filterTimec is at least 1 here only if filterSlice reached the timing step.
                    // If the slice was all zero or filtering threw, the counter stays 0 after a
                    // reset, and the slice time is then taken as 0.
                    float slicetime = filterTimec > 0 ? (float)(filterTime/filterTimec/1000000d) : 0f;
                    // Worked example: 120 ms per slice on a 400×400×400 cube gives allframes 1200
                    // and secs 144. mins is then 144/4/60+0.5 = 1.1, and the label shows
                    // (int)(1.1+0.5) = 1 min.
                    int allframes = m_VoxelCube.getSizeX()+m_VoxelCube.getSizeY()+m_VoxelCube.getSizeZ();
                    float secs = slicetime*(float)allframes/1000f;
                    float mins = secs/4f/60f+0.5f;
                    estimatedTime.setText("Estimated Time to Filter on this Computer:"+(int)(mins+0.5)+" mins");
                    // fslice is null when filterSlice failed; then only the cursor is reset, and
                    // paint shows the unfiltered plane.
                    if (fslice != null) {
                        // blend filtered and original slice by strength, then map through the lookup table
                        short [] data = ((java.awt.image.DataBufferUShort)fslice.getRaster().getDataBuffer()).getData();
                        // o_w is the original's weight and n_w the filtered weight. At strength
                        // 70, o_w = 0.3 and n_w = 0.7, so filtered 1000 and original 2000 blend to
                        // 1300.
                        double o_w = (100-strength)/100d;
                        double n_w = 1d-o_w;
                        for (int i=0; i<data.length; i++) {
                            int v = (int)(n_w*data[i]+o_w*orig_slice[i]);
                            short [] lut = m_VoxelCube.getLookupTable();
                            // Blended values outside the lookup table, including negative ones,
                            // take the last entry. The mapped value is scaled by 256 into the
                            // 16-bit display range and clamped, so an entry of 300 gives 76800 and
                            // is cut to 65535.
                            if (v >= 0 && v < lut.length)
                                v = (int)lut[v];
                            else v = lut[lut.length-1];
                            v *= 256;
                            if (v>65535) v=65535;
                            data[i]=(short)v;
                        }
                    }
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } else {
                    // Reached while the scrollbar is still moving.
                    System.out.println("NULLING");
                    fslice = null;
                }
                slicer.repaint();
            }
        };
        // Both checkboxes drop the preview filter and the timing counters, then call the scroll
        // listener directly with a non-adjusting event, so the preview is refiltered with the new
        // mode.
        hq.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                hq_mode = hq.isSelected();
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }            
        });
        sharpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                sharpen_mode = sharpen.isSelected();
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }            
        });
        sc.addAdjustmentListener(al);
        slicer.setLayout(new BoxLayout(slicer, BoxLayout.X_AXIS));
        // Paints the current plane scaled to the panel: the filtered preview if one exists,
        // otherwise the stored plane mapped through the lookup table.
        JPanel sframe = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                int fr = sc.getValue();
                // The scrollbar value indexes the cube's planes directly; a value outside them
                // leaves only the background painted.
                if (fr < 0 || fr >= m_VoxelCube.getData().length) return;
                if (fslice != null) { //  showing compute-intense filtered frames
                    System.out.println("NOT NULLING");
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(fslice, 0,0, getWidth(), getHeight(), null);
                } else { // show original data
                    System.out.println("WAS NULLING");
                    // A new image is built on each paint of the unfiltered view and kept in slice,
                    // which the scroll listener reuses as fslice when strength is 0.
                    slice = new BufferedImage(xs, ys, BufferedImage.TYPE_USHORT_GRAY);
                    short [] data = ((java.awt.image.DataBufferUShort)slice.getRaster().getDataBuffer()).getData();
                    short [] lut = m_VoxelCube.getLookupTable();
                    if (fr < 0 || fr >= m_VoxelCube.getData().length) {
                        System.out.println("VoxelCubeUI:SegDialog:fr:" + fr + ":data:" + m_VoxelCube.getData().length);
                    } else {
                        for (int i=0; i<m_VoxelCube.getData()[fr].length; i++) {
                            // cheap tricks for reducing lut[] overflow
                            int ov = m_VoxelCube.getData()[fr][i];
                            // Out-of-range values, including negative ones, are mapped to the
                            // last lookup entry.
                            if (ov < 0 || ov >= lut.length) ov = lut.length-1;
                            // The mask reads the table entry as unsigned, 0 to 65535, before it is
                            // scaled by 256 and clamped as in the preview blend.
                            int v = ((int)lut[ov])&0xffff;
                            v *= 256;
                            if (v>65535) v=65535;
                            data[i]=(short)v;
                        }
                    }
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(slice, 0,0, getWidth(), getHeight(), null);
                }
            }
        };
        int mult = 1;
        if (xs<300) mult = 2;
        // The preview area is fixed at 501 by 501 pixels, and drawImage stretches the plane to
        // that size with bilinear interpolation.
        Dimension d = new Dimension(501, 501);
        sframe.setSize(d);
        sframe.setMinimumSize(d);
        sframe.setPreferredSize(d);
        sframe.setMaximumSize(d);
        d = new Dimension(15, 501);
        sc.setPreferredSize(d);
        slicer.add(sframe);
        slicer.add(sc);
        add(slicer);
        
        JPanel controls = new JPanel();
        controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
        JLabel tl = new JLabel("Strength: ");        
        // Range 1 to 100, starting at 100. strength is assigned only here and at its declaration.
        final JSlider str = new JSlider(JSlider.HORIZONTAL, 1, 100, 100);
        final JLabel strl = new JLabel("100%");
        // Every move updates the label and drops the preview filter and timing. Only the final,
        // non-adjusting value triggers refiltering, by passing the current plane to every listener
        // on the scrollbar.
        str.addChangeListener(new ChangeListener() { 
            public void stateChanged(ChangeEvent ce) {
                strength = str.getValue();
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;
                strl.setText(""+strength+"%");
                JSlider slider = (JSlider)ce.getSource();
                if (!slider.getValueIsAdjusting()) {
                    int fr = sc.getValue();
                    for (AdjustmentListener al : sc.getAdjustmentListeners()) al.adjustmentValueChanged(new AdjustmentEvent(sc, 1, 5, fr, false));                    
                }
            }
        });        
        controls.add(tl);
        controls.add(str);
        controls.add(Box.createHorizontalStrut(4));
        controls.add(strl);
        controls.add(sharpen);
        add(controls);
        
        JPanel e = new JPanel();
        e.setLayout(new BoxLayout(e, BoxLayout.X_AXIS));
        estimatedTime = new JLabel("Estimated Time to Filter on this Computer:");
        e.add(estimatedTime);
        e.add(Box.createHorizontalGlue());
        add(Box.createVerticalStrut(8));
        add(e);

        add(Box.createVerticalStrut(8));
        // The two buttons are exclusive, and the second setSelected call leaves m_Store selected.
        // onOK reads only m_Store to decide whether to insert the result as an image.
        JRadioButton nostore = new JRadioButton("Filter Current Volume without Storing Result to Database");
        nostore.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Store = new JRadioButton("Create a New Filtered Volume");
        nostore.setSelected(true);
        m_Store.setAlignmentX(Component.LEFT_ALIGNMENT);
        ButtonGroup bg = new ButtonGroup();
        bg.add(nostore);
        bg.add(m_Store);
        m_Store.setSelected(true);
        JPanel e2 = new JPanel();
        e2.setLayout(new BoxLayout(e2, BoxLayout.X_AXIS));
        JPanel e3 = new JPanel();
        e3.setLayout(new BoxLayout(e3, BoxLayout.X_AXIS));
        e2.add(nostore);
        e2.add(Box.createHorizontalGlue());
        e3.add(m_Store);
        e3.add(Box.createHorizontalGlue());
        add(e2);
        add(e3);
        addOkCancelPanel();
        m_ButtonOK.setText("Filter");
        pack();        
        setLocationRelativeTo(null);
        // Each setValue call fires a non-adjusting change, since the value differs from the one
        // before. Showing the dialog therefore filters the preview twice and leaves it at 100%.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // nudge the slider so the preview gets filtered and drawn
                str.setValue(99); str.setValue(100);
            }
        });
    }

    /**
     * Extracts plane fr along the given axis into a getSizeY() by getSizeZ() 16-bit image, filters
     * it and returns that image. Planes that are entirely zero are returned unfiltered. On any
     * exception it logs, shows an error dialog and returns rslice; only the external path assigns
     * rslice, so the internal path then yields null.
     */
    private BufferedImage filterSlice(final int fr, final int axis, boolean use_threading, SimFilter simFilter) {
        BufferedImage rslice = null;
        try {
            int xs = m_VoxelCube.getSizeX(), ys = m_VoxelCube.getSizeY(), zs = m_VoxelCube.getSizeZ();
            // When m_NeatImageMode is set, an external executable does the filtering, reading and
            // writing temporary TIFF files. The profile it is given depends on whether axis is 0.
            if (m_NeatImageMode) {
                int pixelsize = (int)(m_VoxelCube.getPixelSizeMM()*1000d);
                String iname = FileTools.getTempDir()+"slice"+fr+".tif";
                String oname = FileTools.getTempDir()+"slice"+fr+"_out.tif";
                String pname = "C:\\Program Files\\Neat Image\\PRESETS\\150_percent_sharpen.nfp";
                String fname;
                if (axis == 0)
                    fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_z_100.dnp";
                else
                    fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_x_100.dnp";
                String nname = "C:\\Program Files\\Neat Image\\NeatImage.exe";
                BufferedImage tslice = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);
                short [] data = ((java.awt.image.DataBufferUShort)tslice.getRaster().getDataBuffer()).getData();
                boolean allnull = true;
                if (axis == 0) {
                    for (int i=0; i<m_VoxelCube.getData()[fr].length; i++) {
                        data[i]=m_VoxelCube.getData()[fr][i];
                        if (data[i] != 0) allnull = false;
                    }
                } else {
                    // For any non-zero axis, this path takes row fr of each stored plane, so the
                    // image rows run along the stacking direction.
                    for (int y=0; y<zs; y++) 
                        for (int x=0; x<ys; x++) {
                            data[y*ys+x]=m_VoxelCube.getData()[y][fr*xs+x];
                            if (data[y*ys+x] != 0) allnull = false;
                        }
                }
                // An all-zero plane skips the external process and is returned as copied.
                if (allnull) return tslice;
                File slicef = new File(iname);
                try {
                    // A failed write is only logged. The process still runs, and the wait loop
                    // below then decides whether output appears.
                    ImageIO.write(tslice, "tiff", slicef);
                }  catch (IOException ex) {
                    ex.printStackTrace(System.out);
                }
                // Each path is quoted so that spaces in the directories survive the single command
                // string.
                String execs = "\""+nname+"\" \""+iname+"\" \""+oname+"\" \""+fname+"\" \""+pname+"\" /sl";
                Process NIProcess = Runtime.getRuntime().exec(execs);
                System.out.println("VoxelCubeUI:filter:starting filter process");
                System.out.println(execs);
                // Blocks until the process exits. Only bytes already buffered on its output and
                // error streams are echoed, not the full streams.
                NIProcess.waitFor();
                int blen = NIProcess.getInputStream().available();
                if (blen > 0) {
                    byte [] buf = new byte[blen];
                    NIProcess.getInputStream().read(buf);
                    System.out.write(buf);
                }
                blen = NIProcess.getErrorStream().available();
                if (blen > 0) {
                    byte [] buf = new byte[blen];
                    NIProcess.getErrorStream().read(buf);
                    System.out.write(buf);
                }
                File input = new File(oname);
                boolean exists = false;
                long size = 0;
                int c = 0;
                // wait until the output file has been written
                do {
                    // Polls up to 100 times, 100 ms apart, so for about 10 s, and stops as soon as
                    // the file exists with a non-zero length; a file that appears on the third
                    // poll ends the loop after three tries. If the file never appears,
                    // ImageIO.read fails and the catch below handles it.
                    exists = input.exists();
                    if (exists) size = input.length();
                    try { Thread.sleep(100); } catch (Exception e) {}
                } while (++c < 100 && (exists == false || size < 1));
                rslice = ImageIO.read(input);
                File output = new File(iname);
                return rslice;
            } else {
                BufferedImage tslice = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);
                // data is the image's own backing array, so writing filtered values into it
                // further down changes the returned image.
                short [] data = ((java.awt.image.DataBufferUShort)tslice.getRaster().getDataBuffer()).getData();
                boolean allnull = true;
                // Axis 0 copies the stored plane fr as is. Axis 1 takes row fr of every plane and
                // axis 2 takes column fr of every plane, each with one image row per plane.
                if (axis == 0) {
                    for (int i=0; i<m_VoxelCube.getData()[fr].length; i++) {
                        data[i]=m_VoxelCube.getData()[fr][i];
                        if (data[i] != 0) allnull = false;
                    }
                } else if (axis == 1) {
                    for (int y=0; y<zs; y++)
                        for (int x=0; x<ys; x++) {
                            data[y*ys+x]=m_VoxelCube.getData()[y][fr*xs+x];
                            if (data[y*ys+x] != 0) allnull = false;
                        }
                } else {
                    for (int y=0; y<zs; y++)
                        for (int x=0; x<xs; x++) {
                            data[y*xs+x]=m_VoxelCube.getData()[y][x*xs+fr];
                            if (data[y*xs+x] != 0) allnull = false;
                        }
                }
                // The unfiltered copy is taken before the all-zero check, so on this path the
                // preview blend always gets orig_slice from this call.
                orig_slice = new short[data.length];
                System.arraycopy(data, 0, orig_slice, 0, data.length);
                if (allnull) return tslice;
                short [] ddata = new short[data.length];
                long t1 = System.nanoTime();
                // The filter writes into ddata, and its only setting that varies here is 6 in HQ
                // mode and 3 otherwise. Only this call is timed, so all-zero planes add nothing to
                // the counters.
                simFilter.SimilarAveFilter(data, ddata, xs, ys, 0, 5, 0, (hq_mode ? 6 : 3), use_threading);            
                filterTime += System.nanoTime() - t1;
                filterTimec++;
                // Sharpens each filtered pixel against the mean of its counted neighbours: nv = ov
                // + (ov - mean), clamped to 0..20000. The checks admit only neighbours in another
                // row at distance 1, that is, the pixels directly above and below. For example,
                // 1000 between two 800s becomes 1200, and edge rows use their single neighbour.
                if (sharpen_mode) {
                    for (int y=0; y<ys; y++) {
                        for (int x=0; x<xs; x++) {
                            int areasum = 0, areac = 0;
                            for (int yy=y-1; yy<=y+1; yy++) {
                                for (int xx=x-1; xx<=x+1; xx++) {
                                    if (yy < 0 || yy >= ys) continue;
                                    if (yy == y) continue;
                                    if (xx < 0 || xx >= xs) continue;
                                    if (xs == x) continue;
                                    int diff1 = xx-x; 
                                    if (diff1 < 0) diff1 = -diff1;
                                    int diff2 = yy-y; 
                                    if (diff2 < 0) diff2 = -diff2;
                                    if (diff1+diff2 > 1) continue;
                                    areasum += ddata[yy*xs+xx];
                                    areac++;
                                }
                            }
                            if (areac > 0) {
                                areasum /= areac;
                                int ov = ddata[y*xs+x];
                                int nv = ov+(ov-areasum);
                                if (nv < 0) nv = 0;
                                if (nv > 20000) nv = 20000;
                                data[y*xs+x] = (short)nv;
                            } else data[y*xs+x] = ddata[y*xs+x];
                        }
                    }
                } else
                    System.arraycopy(ddata, 0, data, 0, ddata.length);
                return tslice;
            }
        } catch (Exception e) {
            // Any failure in either path, including a missing external executable or unreadable
            // output, lands here. When called from onOK, the message dialog is raised from a
            // worker thread.
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Romexis Noise Removal Component Not Found", JOptionPane.ERROR_MESSAGE);
        }
        return rslice;
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    @Override
    public void onOK() {        
        final Thread progressthread = new Thread("Filter3DThread "+RxTimeTools.getDateTimeString()) {
            @Override
            public void run() {
        // The flag stays true for the whole run and is cleared on cancel and before the result is
        // displayed.
        m_VoxelCubeUI.m_FilteringVolume = true;
                ProgressMonitor pm = new ProgressMonitor(SegDialog.this, "Filtering", "0%", 0, 100);
                pm.setMillisToDecideToPopup(0);
                pm.setMillisToPopup(0);
                pm.setProgress(1);
                // Uses at least two workers, or one per available processor if there are more.
                int CPUcount = 2;
                if (Runtime.getRuntime().availableProcessors()>CPUcount) CPUcount=Runtime.getRuntime().availableProcessors();
                final BufferedImage[] slices = new BufferedImage[CPUcount];
                final Thread[] threads = new Thread[CPUcount];
                int allframes = m_VoxelCube.getSizeX()+m_VoxelCube.getSizeY()+m_VoxelCube.getSizeZ();
                int curframes = 0;
                long starttime = System.nanoTime();
                // Per-slice 2D sharpening is turned off for the batch; if it was on, the 3D
                // sharpen after the passes takes its place. sharpen_mode is left false afterwards.
                boolean orig_sharpen = sharpen_mode;
                sharpen_mode = false; // sharpening is applied to the whole volume afterwards
                m_SimFilter = null;
                int zs = m_VoxelCube.getSizeZ(), ys = m_VoxelCube.getSizeY(), xs = m_VoxelCube.getSizeX();
                final SimFilter[] filters = new SimFilter[CPUcount];
                // At strength 5 or below no filtering pass runs, and newdata stays zero.
                if (strength > 5) {
                    // The axis field itself is the loop counter, and the worker Runnables read it
                    // when they run. Each batch is joined before axis advances, so all workers of
                    // a batch see the same value.
                    for (axis=0; axis<=2; axis++) {
                        // Every axis steps through getSizeZ() planes in batches of CPUcount, one
                        // plane per worker.
                        for (int f=0; f<zs; f+=CPUcount) {
                            // Cancelling clears newdata and returns before anything is written to
                            // the cube, so the volume is unchanged.
                            if (pm.isCanceled()) {
                                for (int i=0; i<newdata.length; i++) Arrays.fill(newdata[i], (short)0);
                                m_VoxelCubeUI.m_FilteringVolume = false;
                                return;
                            }
                            // Worked example: a 400×400×400 cube gives allframes 1200. After 400
                            // frames in 100 s, frametime is 100/401 ≈ 0.249 s, and the remaining
                            // 800 frames give 199 s, shown as 3:19. Early on, e.g. at curframes 8,
                            // progress is 900/1200 = 0 and is raised to 1.
                            curframes += CPUcount;
                            int progress = (curframes+1)*100/allframes;
                            if (progress < 1) progress = 1;
                            String note = ""+progress+"%";
                            long passedtime = System.nanoTime()-starttime;
                            double frametime = passedtime/1000000000d/(curframes+1);
                            int secs = (int)((allframes-curframes)*frametime);
                            if (secs < 0) secs = 0;
                            int mins = secs/60;
                            secs -= mins*60;
                            // don't show remaining time so early
                            if (curframes > 200) note += " ~ "+mins+":"+String.format("%02d", secs)+" remaining"; // mins:secs
                            System.out.println(note+":"+progress+":"+frametime+":"+passedtime);
                            pm.setProgress(progress);
                            pm.setNote(note);
                            int base = f;
                            // Each worker gets its own SimFilter, kept across batches, and its own
                            // slot in slices. Planes past the end get no thread.
                            for (int j=0; j<CPUcount; j++) {
                                final int fj = j;
                                slices[fj] = null;
                                if (filters[j] == null) filters[j] = new SimFilter();
                                if (base+fj < m_VoxelCube.getSizeZ())
                                    threads[j] = new Thread(
                                            new Runnable() {
                                                public void run() {
                                                    slices[fj]=filterSlice(base+fj,axis,false,filters[fj]);
                                                };
                                            }
                                    );
                                else
                                    threads[j] = null;
                            }
                            // All workers start before any join, and the batch waits for all of
                            // them; an interrupted join is ignored.
                            for (int j=0; j<CPUcount; j++) 
                                if (threads[j] != null)
                                    threads[j].start();
                            for (int j=0; j<CPUcount; j++)
                                try {
                                    if (threads[j] != null)
                                        threads[j].join();
                                } catch (InterruptedException ex) {}
                            // Each pass adds a third of its filtered plane, so after three axes
                            // each voxel holds about the mean of the three directions. Integer
                            // division loses up to 2: 1000 in all three passes sums to 999. A null
                            // slice, from a failed filterSlice, adds nothing.
                            for (int j=0; j<CPUcount; j++) {
                                if (slices[j] != null) {
                                    short [] data = ((java.awt.image.DataBufferUShort)slices[j].getRaster().getDataBuffer()).getData();
                                    if (axis == 0)
                                        for (int y=0; y<data.length; y++)
                                            newdata[f+j][y]+=data[y]/3;
                                    else if (axis == 1) {
                                        for (int y=0; y<zs; y++)
                                            for (int x=0; x<ys; x++)
                                                newdata[y][(f+j)*xs+x]+=data[y*ys+x]/3;
                                    } else {
                                        for (int y=0; y<zs; y++)
                                            for (int x=0; x<xs; x++)
                                                newdata[y][x*xs+(f+j)]+=data[y*xs+x]/3;
                                    }
                                }
                            }
                        }
                    }
                    long passedtime = System.nanoTime()-starttime;
                    System.out.println("Total Filter Time:"+(float)(passedtime/1000000d)+"ms");
                }
                // With sharpening, the filtered result is first merged into the cube and then
                // sharpened in 3D. The merge copies at strength 100, blends otherwise, and leaves
                // the cube untouched at 5 or below.
                if (orig_sharpen) {
                    System.out.println("Sharpening result volume");
                    if (strength > 5) {
                        if (strength == 100)
                            for (int i=0; i<m_VoxelCube.getData().length; i++)
                                System.arraycopy(newdata[i], 0, m_VoxelCube.getData()[i], 0, newdata[i].length);
                        else {
                            // At strength 80, o_w is 0.2 and n_w 0.8, so original 1000 and
                            // filtered 500 give 600.
                            double o_w = (100-strength)/100d;
                            double n_w = 1d-o_w;
                            for (int i=0; i<m_VoxelCube.getData().length; i++)
                                for (int j=0; j<m_VoxelCube.getData()[i].length; j++)
                                    m_VoxelCube.getData()[i][j] = (short)(o_w*m_VoxelCube.getData()[i][j]+n_w*newdata[i][j]);
                        }
                    } else
                        System.out.println("Using original volume data");
                    // Sharpens over the 3×3×3 neighbourhood, including the voxel itself: the
                    // formula simplifies to nv = (5·ov − 2·mean)/3, clamped to 0..20000, so ov
                    // 1000 with mean 700 gives 1200. Results go to newdata so that every
                    // neighbourhood reads unsharpened cube values. They are copied back only after
                    // the full sweep.
                    for (int z=0; z<zs; z++) {
                        for (int y=0; y<ys; y++) {
                            for (int x=0; x<xs; x++) {
                                int areasum = 0, areac = 0;
                                for (int zz=z-1; zz<=z+1; zz++) {
                                    for (int yy=y-1; yy<=y+1; yy++) {
                                        for (int xx=x-1; xx<=x+1; xx++) {
                                            if (zz < 0 || zz >= zs) continue;
                                            if (yy < 0 || yy >= ys) continue;
                                            if (xx < 0 || xx >= xs) continue;
                                            areasum += m_VoxelCube.getData()[zz][yy*xs+xx];
                                            areac++;
                                        }
                                    }
                                }
                                if (areac > 0) {
                                    int ov = m_VoxelCube.getData()[z][y*xs+x];
                                    int nv = (2*(ov+(ov-(areasum/areac)))+ov)/3;
                                    if (nv < 0) nv = 0;
                                    if (nv > 20000) nv = 20000;
                                    newdata[z][y*xs+x] = (short)nv;
                                } else newdata[z][y*xs+x] = m_VoxelCube.getData()[z][y*xs+x];
                            }
                        }
                    }
                    System.out.println("Sharpen done");
                    for (int i=0; i<m_VoxelCube.getData().length; i++) 
                        System.arraycopy(newdata[i], 0, m_VoxelCube.getData()[i], 0, newdata[i].length);
                } else { // no sharpen
                    // Without sharpening, the accumulated result, or its blend at strength below
                    // 100, is the final volume. At strength 5 or below the data is left as is.
                    if (strength == 100)
                        for (int i=0; i<m_VoxelCube.getData().length; i++)
                            System.arraycopy(newdata[i], 0, m_VoxelCube.getData()[i], 0, newdata[i].length);
                    else if (strength > 5) {
                        double o_w = (100-strength)/100d;
                        double n_w = 1d-o_w;
                        for (int i=0; i<m_VoxelCube.getData().length; i++)
                            for (int j=0; j<m_VoxelCube.getData()[i].length; j++)
                                m_VoxelCube.getData()[i][j] = (short)(o_w*m_VoxelCube.getData()[i][j]+n_w*newdata[i][j]);
                    }
                }
                // Releases the accumulation buffer once its data is in the cube.
                newdata = null;
                pm.close();
                SegDialog.this.setVisible(false);
        m_VoxelCubeUI.m_FilteringVolume = false;
                SegDialog.this.dispose();
                // Moves the thickness one step away and back, e.g. 1→2→1 or 5→4→5, so the
                // controller goes through a change while the final value stays the same. The
                // renderer panel is updated after.
                int t = m_ImageController.getThickness();
                int nt = t;
                if (t < 2) nt = t+1; else nt = t-1;
                m_ImageController.setThickness(nt);
                m_ImageController.setThickness(t);
                m_VoxelCubeUI.m_RendererPanel.update();
                // Storing passes the modified image to insertImage. The existing image is updated
                // first if dirty, and its ID is zeroed for the insert and restored only if the
                // insert fails.
                if (m_Store.isSelected()) {
                    if (m_VoxelCube.getCImage().isDirty()) {
                        System.out.println("VoxelCubeUI:onFilter:updating image");
                        m_ImageController.updateImage(m_Img3DModule, m_VoxelCube.getCImage());
                    }
                    int imageID = m_VoxelCube.getCImage().getImageInfo().getImageID();
                    m_VoxelCube.getCImage().getImageInfo().setImageID(0);
                    CImage res = null;
                    try {
                        m_VoxelCube.getCImage().replaceAttribute(613, 1);
                        res = m_Img3DModule.insertImage(m_VoxelCube.getCImage());
                        res.setRawImage(m_VoxelCube.getCImage().getRawImage());
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                        m_VoxelCube.getCImage().getImageInfo().setImageID(imageID);
                        // On failure the error is shown and the run ends without switching the
                        // displayed image, while the cube keeps the filtered data.
                        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + ex, "Storing Filtered Volume Failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The images are switched only when the insert succeeded.
                    m_VoxelCube.setCImage(null);
                    // set current->null first, then switch display and enable from Img3DModule.java
                    m_Img3DModule.setCImage(null, false);
                    m_Img3DModule.setCImage(res, true);
                }
            }                
        };
        // The worker starts only after pending events are processed, while dispose below runs
        // right away.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressthread.start();
            }
        });
        this.dispose();
    }

    /**
     * Enables or disables a component and, depth-first, every component inside it, with children
     * handled before the container.
     */
    private void enableComps(Component c, boolean enable) {
        if (c instanceof Container) {
            int comps = ((Container)c).getComponentCount();
            for (int i=0; i<comps; i++) enableComps(((Container)c).getComponent(i), enable);
        }
        c.setEnabled(enable);
    }
}
