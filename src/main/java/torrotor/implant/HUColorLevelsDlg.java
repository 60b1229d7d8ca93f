/*
 * Builds an undecorated levels-and-colors dialog for a voxel cube. The constructor reads the
 * cube's gamma, level and window, derives a low/high input range, counts the cube data into a
 * 4096-bin histogram with a square-root plot version and a cumulative fraction, and lays out the
 * histogram, scale buttons, color gradient strip with fit and reset actions, and OK/Cancel.
 * Starting color points and colors come from the HU dialog or PseudoColors defaults, and
 * updateColorsToRenderer sends any change back to it. updateValues runs on the first setVisible
 * call and fills the range, gamma and percentage fields and the lookup tables.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.ui.EMFit;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCube;

import vallanix.tools.LoginDialog;

import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

/**
 * HUColorLevelsDlg implements the dialog layer to the color dialog
 */
public class HUColorLevelsDlg extends LevelsDlg
{
    /**
     * Stays null when the constructor returns early, and setVisible then never shows the dialog.
     */
    private VoxelCube m_Cube;
    /**
     * Supplies the starting pseudo-color points and colors and receives every update through
     * updateColorsToRenderer.
     */
    private HUDlg m_HUDlg;
    /**
     * Button that owns this dialog; OK and Cancel both deselect it, so it must be non-null.
     */
    private AbstractButton m_Source;

    //Default color points
    private Point2D [] m_DefaultPoints = {new Point2D.Double(0.25, 10.0),
        new Point2D.Double(0.56, 10.0), new Point2D.Double(0.69, 10.0),
        new Point2D.Double(0.9, 10.0)};
    /**
     * Paired by index with m_DefaultPoints; the reset action assigns these array references
     * directly to m_Points and m_Colors.
     */
    private Color [] m_DefaultColors = {Color.BLACK, Color.RED, Color.ORANGE, Color.YELLOW};

    /**
     * Needs a cube with data: if either is null the constructor returns right after the base
     * setup. When the cube has an image, dlg must be non-null because its pseudo points and colors
     * are read.
     */
    public HUColorLevelsDlg(Frame parent, VoxelCube cube, HUDlg dlg, AbstractButton source)
    {
        super(parent, ResImg3D.L_ADJUST_LEVELS, null);
        setUndecorated(true);
        // Set before anything reads it, so the color strip, EM fit and pseudo-color loading below
        // are all built.
        docolors = true;

        if (cube == null) return;
        if (cube.getData() == null) return;

        m_Cube = cube;
        m_HUDlg = dlg;
        m_Source = source;

        m_Gamma = m_Cube.getGammaValue();
        int level = m_Cube.getLevelValue();
        int window = m_Cube.getWindowValue();
        
        // The m_Old* fields snapshot the starting threshold, gamma, level and window before any
        // editing.
        m_OldThreshold = (int) m_Threshold;
        m_OldGamma = m_Gamma;
        m_OldLevel = level;
        m_OldWindow = window;
        m_Low = level - window / 2; //calculate values to original item
        m_High = level + window / 2;
        // Clamp so low lies in 0..4094, high is raised to low+1 only when below low, then capped
        // at 4095. Example: level 100, window 400 gives low -100, clamped to 0, and high 300.
        if (m_Low < 0) m_Low = 0;
        if (m_Low > 4094) m_Low = 4094;
        if (m_High < m_Low) m_High = m_Low + 1;
        if (m_High > 4095) m_High = 4095;

        m_OldLow = (int) m_Low;
        m_OldHigh = (int) m_High;

        if (!docolors)
        {
            cube.getLookupTable();
        }

        // The extra 2 pixels of width match the 1-pixel line border on each side.
        JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
        hg.setBackground(Color.WHITE);
        Border outline = BorderFactory.createLineBorder(Color.BLACK, 1);
        hg.setBorder(outline);

        // The undecorated dialog gets a 1-pixel black outline on its root pane in place of a
        // window frame.
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        short[][] cdata = m_Cube.getData();

        //First: clear old histogram array, then create new histogram
        int sliceCount = cdata.length;
        // Counts the voxels visited, later used to turn bin counts into fractions.
        int datasize = 0;
        // m_Histo is inherited and may hold earlier counts, so all 4096 bins are zeroed first; it
        // must have at least 4096 entries.
        for (int i = 0; i < 4096; i++)
        {
            m_Histo[i] = 0;
        }

        int curid = m_Cube.getCImage().getImageID();
        for (int i = sliceCount; --i > 0;)
        {
            datasize += cdata[i].length;
            for (int j = cdata[i].length; --j > 0;)
            {
                // Out-of-range values are clamped into the histogram: negatives land in bin 0,
                // values past the last bin in the last bin.
                int d = (int) cdata[i][j];
                if (d < 0) d = 0;
                if (d > m_Histo.length - 1)
                {
                    d = m_Histo.length - 1;
                }
                m_Histo[d] += 1;
            }
        }
        // The image ID is kept only when it is non-zero; a zero ID leaves m_LastImageID unchanged.
        if (curid != 0)
        {
            m_LastImageID = curid;
        }

        //Create values for log histogram
        m_PlotLUTable[0] = 0;
        // m_PlotLUTable starts as the identity mapping, and m_LogHisto holds the square root of
        // each count, with empty bins at 0; e.g. 400 voxels in a bin plot as 20.
        for (int bin = 1; bin < 4096; bin++)
        {
            m_PlotLUTable[bin] = bin;
            double histoval = m_Histo[bin];
            if (histoval > 0)
            {
                m_LogHisto[bin] = Math.sqrt(m_Histo[bin]);
            } else
            {
                m_LogHisto[bin] = 0;
            }
        }

        // The min and max search starts at bin 1 so the zero bin never sets the range.
        maxhisto = 1;
        minhisto = 1;
        maxhistoval = m_Histo[1];
        minhistoval = m_Histo[1];
        // Fractions are taken over the voxels outside bin 0, so m_Cumulative[bin] is the share at
        // or below bin. Example: 1000 counted, 200 in bin 0 and 80 in bins 1..100 gives 80/800 =
        // 0.1 at bin 100. If every counted voxel is in bin 0, datasized is zero and the fractions
        // become NaN.
        double datasized = datasize - m_Histo[0],  cur = 0, ave = 0;
        for (int bin = 1; bin < 4096; bin++) //skip 0 value from the calc
        {
            double histoval = m_Histo[bin];
            ave += histoval;
            cur += histoval / datasized;
            m_Cumulative[bin] = cur;
            // Because of else-if, a bin that sets a new minimum is not also tested as a maximum;
            // strict comparisons keep the earliest bin on ties.
            if (histoval < minhistoval)
            {
                minhistoval = histoval;
                minhisto = bin;
            } else if (histoval > maxhistoval)
            {
                maxhistoval = histoval;
                maxhisto = bin;
            }
        }
        ave = ave / datasized;
        // Square root of the largest count, on the same scale as the m_LogHisto values.
        maxlogval = Math.sqrt(maxhistoval);

        ArrayList<Integer> nos = new ArrayList<Integer>();
        for (int bin = 1; bin < 4096; bin++)
        {
            nos.add(new Integer(bin));
        }
        Collections.sort(nos, new Comparator()
                {

                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        Integer id1 = (Integer) o1;
                        Integer id2 = (Integer) o2;
                        return (int) (m_Histo[id2.intValue()] - m_Histo[id1.intValue()]);
                    }
                });

        // Final so the three scale actions below can reach it.
        final HistoPanel histoPanel = new HistoPanel(m_LogHisto, false);
        hg.add(histoPanel);

        JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        inner.add(hg);

        JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Shows the current scale; each scale action rewrites it right after changing the scale.
        final JLabel scalelabel = new JLabel("" + histoPanel.getScale());
        AbstractAction upact = new AbstractAction("\u2191")
        {

            public void actionPerformed(ActionEvent arg0)
            {
                histoPanel.scaleUp();
                scalelabel.setText("" + histoPanel.getScale());
            }
        };
        AbstractAction onetooneact = new AbstractAction("1:1")
        {

            public void actionPerformed(ActionEvent evt)
            {
                histoPanel.setScale(1.0);
                scalelabel.setText("" + histoPanel.getScale());
            }
        };
        AbstractAction downact = new AbstractAction("\u2193")
        {

            public void actionPerformed(ActionEvent arg0)
            {
                histoPanel.scaleDown();
                scalelabel.setText("" + histoPanel.getScale());
            }
        };

        JButton upbutton = new JButton(upact);
        upbutton.setAlignmentY(Component.TOP_ALIGNMENT);
        updown.add(upbutton);
        updown.add(Box.createHorizontalStrut(4));
        JButton onebutton = new JButton(onetooneact);
        onebutton.setAlignmentY(Component.TOP_ALIGNMENT);
        updown.add(onebutton);
        updown.add(Box.createHorizontalStrut(4));
        JButton downbutton = new JButton(downact);
        downbutton.setAlignmentY(Component.TOP_ALIGNMENT);
        updown.add(downbutton);


        //Rows for input values  -----------------------------------------
        JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        minmaxpanel.add(new JLabel("-1000"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel(ResImg3D.L_INPUT_VALUES));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel("3095"));
        add(minmaxpanel);

        // Always created, but added to the dialog only when docolors is set.
        m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        if (docolors)
        {
            add(m_ColorPanel);
        }

        // Added after the range labels and color strip, before the percent row and OK/Cancel.
        add(inner); //HISTOGRAM

        //Row for low,gamma,high values ----------------------------------
        JPanel valpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Initial texts are placeholders; updateValues overwrites them from m_Low, m_High and
        // m_Gamma on first show.
        low = new RxTextField(4, 4);
        low.setText("0");
        low.setHorizontalAlignment(SwingConstants.CENTER);
        gamma = new RxTextField(4, 5);
        gamma.setText("1.0");
        gamma.setHorizontalAlignment(SwingConstants.CENTER);
        high = new RxTextField(4, 4);
        high.setText("4095");
        high.setHorizontalAlignment(SwingConstants.CENTER);
        valpanel.add(low);
        valpanel.add(Box.createHorizontalGlue());
        valpanel.add(m_GammaLabel);
        valpanel.add(gamma);
        // Spacer as wide as the gamma icon image.
        valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
        valpanel.add(Box.createHorizontalGlue());
        valpanel.add(high);

        final EMFit pvem; //used in action method, must be final
        if (docolors) //Color gradient panel
        {
            // The bin-0 count is saved here and put back after the EMFit constructor, so m_Histo
            // holds its zero-bin count again once construction returns.
            double zero = m_Histo[0];

            m_Histo[0] = 0; //Disable zero -value from the EM fit
            pvem = new EMFit(m_Histo, histoPanel, m_Width, m_Height, 4095);

            m_Histo[0] = zero;

            AbstractAction fitaction = new AbstractAction("F")
            {

                public void actionPerformed(ActionEvent actionEvent)
                {
                    // The F button starts the fit on the EMFit built from the histogram.
                    pvem.StartEM();
                }
            };

            gp = new GradientPanel(parent);
            gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));

            fitbutton = new JButton(fitaction);
            fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
            fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
            fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
            Dimension bd = fitbutton.getPreferredSize();
            // Equal min, preferred and max sizes keep BoxLayout from stretching the strip; with a
            // 24-pixel button height it is m_Width - 12 wide.
            gp.setMinimumSize(new Dimension(m_Width - bd.height / 2, bd.height));
            gp.setPreferredSize(new Dimension(m_Width - bd.height / 2, bd.height));
            gp.setMaximumSize(new Dimension(m_Width - bd.height / 2, bd.height));

            // m_GradientButton is used on the following lines, so this call comes first.
            createGradientMenu(bd.height / 2, bd.height);
            gp.setAlignmentY(Component.TOP_ALIGNMENT);
            m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);
            m_GradientButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            m_ColorPanel.add(gp);
            m_ColorPanel.add(m_GradientButton);
            m_ColorPanel.setMinimumSize(new Dimension(m_Width, bd.height));
            m_ColorPanel.setPreferredSize(new Dimension(m_Width, bd.height));
            m_ColorPanel.setMaximumSize(new Dimension(m_Width, bd.height));

            //Reset -button
            AbstractAction resetAction = new AbstractAction("R")
            {

                public void actionPerformed(ActionEvent ae)
                {
                    // Restores the default gradient, sends it to the HU dialog and repaints the
                    // strip.
                    m_Points = m_DefaultPoints;
                    m_Colors = m_DefaultColors;
                    updateColorsToRenderer();
                    gp.repaint();
                }
            };
            resetbutton = new JButton(resetAction);
            resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
            resetbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
            resetbutton.setAlignmentY(Component.TOP_ALIGNMENT);

            fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
            fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
        }

        //Pct % values under the histogram
        JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Start at 0.01 percent; updateValues replaces both with values from m_Cumulative.
        lowpct = new RxTextField(5, 5);
        lowpct.setAlignmentY(Component.TOP_ALIGNMENT);
        highpct = new RxTextField(5, 5);
        highpct.setAlignmentY(Component.TOP_ALIGNMENT);
        lowpct.setText("0.01");
        lowpct.setHorizontalAlignment(SwingConstants.CENTER);
        highpct.setText("0.01");
        highpct.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel pct1 = new JLabel("%");
        pct1.setAlignmentY(Component.TOP_ALIGNMENT);
        pct1.setVerticalAlignment(SwingConstants.CENTER);

        // With colors on, each side of the scale buttons gets two glue pieces; equal glue on both
        // sides keeps the buttons centred.
        if (docolors)
        {
            pctpanel.add(Box.createHorizontalGlue());
        }
        pctpanel.add(Box.createHorizontalGlue());

        pctpanel.add(updown);

        if (docolors)
        {
            pctpanel.add(Box.createHorizontalGlue());
        }
        pctpanel.add(Box.createHorizontalGlue());

        JLabel pct2 = new JLabel("%");
        pct2.setAlignmentY(Component.TOP_ALIGNMENT);
        pct2.setVerticalAlignment(SwingConstants.CENTER);

        add(pctpanel);
        // Added before pack so the dialog size includes the OK/Cancel row.
        addOkCancelPanel();

        pack();

        if (docolors)
        {
            if (m_Cube != null)
            {
                if (m_Cube.getCImage() != null)
                {
                    m_Points = new Point2D[4];
                    m_Colors = new Color[4];

                    // Each array falls back to its PseudoColors default separately when the HU
                    // dialog returns null for it.
                    Point2D[] pointArray = m_HUDlg.getPseudoPoints();
                    Color[] colorArray = m_HUDlg.getPseudoColors();

                    if (pointArray == null)
                    {
                        m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
                    } else
                    {
                        m_Points = pointArray;
                    }
                    if (colorArray == null)
                    {
                        m_Colors = PseudoColors.getDefaultPseudoColors();
                    } else
                    {
                        m_Colors = colorArray;
                    }

                    // Saved after the arrays are chosen and before they go to the renderer; Cancel
                    // restores them through setOldGradientValuesBack.
                    saveOldGradientValues();

                    updateColorsToRenderer();
                }
            }
        }

        // A negative stored X means no saved position, so the dialog is centred on the parent;
        // otherwise the saved location is reused.
        if (m_LocationX < 0)
        {
            LoginDialog.centerOnComponent(parent, this);
        } else
        {
            this.setLocation(m_LocationX, m_LocationY);
        }
    }

    @Override
    public void updateColorsToRenderer()
    {
        // Passes the current points and colors to the HU dialog with the flag true.
        m_HUDlg.updatePseudoParameters(m_Points, m_Colors, true);
    }

    @Override
    public void updateValues()
    {
        // Locale.US below forces a dot as decimal separator whatever the default locale is.
        low.setText(Integer.toString((int) m_Low));
        high.setText(Integer.toString((int) m_High));
        String str = String.format(Locale.US, "%.2f", m_Gamma);
        gamma.setText(str);

        // Low percent is the share at or below low, high percent the share above high; e.g.
        // m_Cumulative[300] = 0.95 gives highpct 5.00.
        str = String.format(Locale.US, "%.2f", m_Cumulative[(int) m_Low] * 100.0);
        lowpct.setText(str);
        str = String.format(Locale.US, "%.2f", (1.0 - m_Cumulative[(int) m_High]) * 100.0);
        highpct.setText(str);
        try
        {
            LookupTable slt = new ShortLookupTable(0, m_NewLUTable16);
            // calcLut16 fills the table for low, high and gamma over 0..4095. Each entry is then
            // read unsigned into m_PlotLUTable and divided by 16 in place, e.g. 4080 plots as 4080
            // and is stored as 255.
            Lut.calcLut16(slt, true, (int) m_Low, (int) m_High, m_Gamma, 4095);
            for (int i = 0; i < m_NewLUTable16.length; i++)
            {
                m_PlotLUTable[i] = (m_NewLUTable16[i] & 0xffff);
                m_NewLUTable16[i] /= 16;
            }
            int window = (int) m_High - (int) m_Low;
            int level = (int) m_Low + window / 2;
            double[] histo = new double[256];
        } catch (Exception e)
        {
            // The exception goes to standard output, and the field texts already set stay in
            // place.
            e.printStackTrace(System.out);
        }
    }

    protected void updateGradient()
    {
    }

    public static void updateResultHistogram()
    {
    }
 
    private static void updateResultHistogram(double[] histo)
    {
        // With m_Scale set, counts are square-rooted before normalizing.
        if (m_Scale)
        {
            for (int i = 0; i < 256; i++)
            {
                histo[i] = Math.sqrt(histo[i]);
            }
        }
        // The maximum comes from bins 1..255 only, so bin 0 can exceed it and is then capped at 1;
        // e.g. max 50 and bin 0 at 200 gives 4, stored as 1.
        double maxval = histo[1]; //skip zero value
        double minval = histo[1];
        for (int i = 2; i < 256; i++)
        {
            if (histo[i] > maxval)
            {
                maxval = histo[i];
            }
        }
        for (int i = 0; i < 256; i++)
        {
            float v = (float) histo[i] / (float) maxval;
            if (v > 1) v = 1;
            m_ResHisto3d[i] = v;
        }
    }

    /**
     * Makes updateValues run once, on the first setVisible call, whether it shows or hides the
     * dialog.
     */
    boolean first = true;
    @Override
    public void setVisible(boolean f)
    {
        // Without a cube the dialog never appears.
        if (m_Cube == null)
        {
            return;
        }
        if (first)
        {
            first = false;
            updateValues();
        }
        super.setVisible(f);
    }

    @Override
    public void onOK()
    {
        // Keeps the current settings, deselects the source button, disposes and clears the
        // inherited instance reference.
        m_Source.setSelected(false);
        this.dispose();
        this.instance = null; //release

    }

    @Override
    public void onCancel()
    {
        // Restores the saved gradient; the strip is repainted and the restored colors sent to the
        // HU dialog only when gp exists and has a Graphics.
        if (docolors)
        {
            setOldGradientValuesBack();
            updateGradient();
            if (gp != null)
            {
                if (gp.getGraphics() != null)
                {
                    gp.paint(gp.getGraphics());
                    updateColorsToRenderer();
                }
            }
        }
        this.dispose();
        m_Source.setSelected(false);
        instance = null;
    }

}
