/*
 * Shows a compact, undecorated dialog that presents one line of pixel values from the original
 * image as a profile graph instead of a gray-level histogram. init reads the bit depth, fills
 * m_PlotLUTable with the first image-width samples of the raw data, and builds the graph, a
 * collapsible statistics grid and a relative-values check box. It then calls updateValues, which
 * scales the samples into 0..1 values in m_ResultHisto and repaints the graph panel. The dialog
 * can be dragged by its caption row, and OK and Cancel both only report a rejected adjustment
 * before closing.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;

public class LineProfileDlg extends LevelsDlg {
   
    /**
     * Graph panel placed inside hg; updateValues repaints it and every check box action redraws
     * it.
     */
    HistoPanel m_HistoPanel;

    /**
     * When selected, updateValues stretches the profile between its own lowest and highest sample
     * instead of using the full gray range.
     */
    protected JCheckBox m_RelativeChkBox;
    protected JPanel m_StatPanel;
    
    public LineProfileDlg(Frame owner,
            Component source,
            IAdjustListener adjustListener,
            BufferedImage image,
            ImageView imageView,
            CAnnotation roi,
            boolean showColors) {
        super(owner, source, adjustListener, image, imageView, roi, showColors);
    }
        
    @Override
    protected void init() {
        
        // Fixed graph size; the hg panel is given m_Width + 2 so its 1-pixel black border on each
        // side does not eat into the drawing width.
        m_Is2D = true;
        m_Width = 256;
        m_Height = 90;

        // Bit depth comes from the view image, not from m_OrigImage; 8 selects the byte path below
        // and any other value the 16-bit path.
        m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
        
        m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
        ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
        if (m_nBitsPerPixel == 16) {
            // treat as 12-bit data when no value exceeds 4095
            int[] MinMax = ImageStatistics.getMinMax16(ImageTools.getContiguousArray16(m_OrigImage));
            // For example, a 16-bit image whose brightest sample is 4000 gets m_nBitsPerPixel 12,
            // so m_MaxGray becomes 4096 rather than 65536.
            if (MinMax[1] <= 4095) {
                m_nBitsPerPixel = 12;
            }
        }

        // The statistics labels below read m_Min, m_Max, m_Average and m_StdDev once at creation
        // and are never updated, so they show whatever these fields hold after this call.
        calculateStatistics(m_OrigImage);

        // Gray-level count: 8 bits give 256, 12 give 4096 and 16 give 65536; this sizes the arrays
        // and is the divisor for absolute profile heights.
        m_MaxGray = (int) Math.pow(2, m_nBitsPerPixel);

        AllocateArrays(m_MaxGray);

        setUndecorated(true);

        int width = m_OrigImage.getWidth();
        int height = m_OrigImage.getHeight();

        // One profile entry per image column, so the graph's x-axis runs from 0 to width - 1,
        // matching the caption row.
        m_PlotLUTable = new int[width];
        m_ResultHisto = new float[width];

        m_OldThreshold = (int)m_Threshold;
        m_OldGamma = m_Gamma;
        
        m_Low = 0.0;
        // Full input range, for example 0..4095 for data treated as 12-bit.
        m_High = m_MaxGray - 1;

        m_OldLow = (int)m_Low;
        m_OldHigh = (int)m_High;

        JPanel hg = PanelFactory.createEmptyPanel(0);
        hg.setPreferredSize(new Dimension(m_Width + 2 , m_Height));
        hg.setBackground(Color.WHITE);
        hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        // intialize Histogram
        m_BufImgHisto = m_OrigImage;
        
        // Clears the gray-level histogram; this dialog fills m_PlotLUTable from raw samples
        // instead of counting pixels.
        for (int i = 0; i < m_MaxGray; i++) {
            m_Histo[i] = 0.0;
        }
        
        m_PlotLUTable[0] = 0;
        m_LinearLUTable[0] = 0;
        
        // Reads the first width samples of the contiguous pixel array. Masking with 0xFF or 0xFFFF
        // turns Java's signed byte and short into unsigned values, e.g. byte -1 becomes 255 and
        // short -1 becomes 65535. The 12-bit case takes the 16-bit branch.
        if (m_nBitsPerPixel == 8) {
            byte[] data = ImageTools.getContiguousArray8(m_BufImgHisto);
            for (int i = 0; i < width; i++) {
                m_PlotLUTable[i] = (data[i] & 0xFF);
            }    
        } else {
            short[] data = ImageTools.getContiguousArray16(m_BufImgHisto);
            for (int i = 0; i < width; i++) {
                m_PlotLUTable[i] = (data[i] & 0xFFFF);
            }    
        }

        m_ExtraPanel = PanelFactory.createEmptyPanel(1);

        m_HistoPanel = new HistoPanel(m_LogHisto, false);
        hg.add(m_HistoPanel);

        JPanel inner = PanelFactory.createEmptyPanel(0);
        inner.add(hg);

        // Add min/max
        
        JPanel minmaxpanel = PanelFactory.createEmptyPanel(0);
        // Axis captions show the profile's end positions, with glue keeping the centre caption
        // centred; the mouse listener below also uses this row's bounds as the drag handle.
        minmaxpanel.add(new JLabel("0"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel("Input Values"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel(String.valueOf(width - 1)));
        add(minmaxpanel);

        m_ColorPanel = PanelFactory.createEmptyPanel(0);

        add(inner);
        
        JPanel chkboxpanel = PanelFactory.createEmptyPanel(0);
        m_LinearChkBox = new JCheckBox("Linear scale");
        m_LinearChkBox.setSelected(true);
        m_OverlayChkBox = new JCheckBox("Overlay profile");
        m_RelativeChkBox = new JCheckBox("Relative values");

        // Shared by all three check boxes: recompute the scaled values, then redraw the graph.
        AbstractAction chkBoxAct = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                updateValues();
                m_HistoPanel.updateGraphics();
            }
        };

        m_LinearChkBox.addActionListener(chkBoxAct);
        m_OverlayChkBox.addActionListener(chkBoxAct);
        m_RelativeChkBox.addActionListener(chkBoxAct);

        
        JLabel minLabelStr = new JLabel(ResBase.L_MIN);
        JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
        JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
        JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);

        JLabel minLabel = new JLabel(String.valueOf(m_Min));
        JLabel maxLabel = new JLabel(String.valueOf(m_Max));
        // Average and standard deviation are rounded away from zero to two decimals, e.g. 12.341
        // becomes 12.35.
        JLabel avgLabel = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2,BigDecimal.ROUND_UP).doubleValue()));
        JLabel stddevLabel = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2,BigDecimal.ROUND_UP).doubleValue()));

        // Two rows of four cells filled left to right: min caption and value, average caption and
        // value, then max caption and value, standard deviation caption and value.
        GridLayout gl = new GridLayout(2, 4, 10, 5);
        m_StatPanel = new JPanel(gl);
        m_StatPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        m_StatPanel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        m_StatPanel.setAlignmentY(JLabel.TOP_ALIGNMENT);
        m_StatPanel.add(minLabelStr);
        m_StatPanel.add(minLabel);
        m_StatPanel.add(avgLabelStr);
        m_StatPanel.add(avgLabel);
        m_StatPanel.add(maxLabelStr);
        m_StatPanel.add(maxLabel);
        m_StatPanel.add(stddevLabelStr);
        m_StatPanel.add(stddevLabel);

        minLabel.setHorizontalAlignment(JLabel.RIGHT);
        maxLabel.setHorizontalAlignment(JLabel.RIGHT);
        avgLabel.setHorizontalAlignment(JLabel.RIGHT);
        stddevLabel.setHorizontalAlignment(JLabel.RIGHT);

        chkboxpanel.add(m_ExpandButton);
        chkboxpanel.add(Box.createRigidArea(new Dimension(4, 0)));
        chkboxpanel.add(m_RelativeChkBox);
        chkboxpanel.add(Box.createHorizontalGlue());

        m_ExtraPanel.add(chkboxpanel);
        m_ExtraPanel.add(m_StatPanel);
        
        // Starts collapsed; the expand button's action toggles it.
        m_StatPanel.setVisible(false);

        add(m_ExtraPanel);

        AbstractAction aa = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggles the statistics grid, swaps the button icons between the expand and
                // collapse pair, and repacks so the dialog grows or shrinks to fit.
                if (m_StatPanel.isVisible()) {
                    m_StatPanel.setVisible(false);

                    m_ExpandButton.setIcon(m_ExpandDown);
                    m_ExpandButton.setRolloverIcon(m_ExpandDownH);
                    m_ExpandButton.setToolTipText("");

                    pack();
                } else {
                    m_StatPanel.setVisible(true);

                    m_ExpandButton.setIcon(m_CollapseUp);
                    m_ExpandButton.setRolloverIcon(m_CollapseUpH);
                    m_ExpandButton.setToolTipText("");

                    pack();
                }
            }
        };
        m_ExpandButton.addActionListener(aa);
        m_ExpandButton.setIcon(m_ExpandDown);
        m_ExpandButton.setRolloverIcon(m_ExpandDownH);
        // Button sized to the width and height of its highlighted expand icon image.
        m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));

        // drag the undecorated dialog by its min/max label row
        this.addMouseMotionListener(new MouseMotionAdapter() {
            // Drag state: orig is the screen point where the pointer last moved over the caption
            // row and loca the dialog location at that moment; orig is null while the pointer is
            // elsewhere, which disables dragging.
            int nLocX = 0, nLocY = 0;
            Point orig = null;
            Point loca = null;

            @Override
            public void mouseMoved(MouseEvent me) {
                if (minmaxpanel.getBounds().contains(me.getPoint())) {
                    Point conv = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(conv, me.getComponent());
                    orig = conv;

                    loca = getLocation();
                } else {
                    orig = null;
                }
            }

            @Override
            public void mouseDragged(final MouseEvent me) {
                
                Point conv = new Point(me.getPoint());
                SwingUtilities.convertPointToScreen(conv, me.getComponent());
                final Point curp = conv;

                // New location is the recorded location shifted by the pointer's screen movement,
                // e.g. loca (100, 100), orig (150, 120) and the pointer now at (170, 125) give
                // (120, 105). Every drag event measures from the last position recorded before the
                // drag began, because orig and loca change only in mouseMoved.
                if (orig != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            nLocX = loca.x - (orig.x - curp.x);
                            nLocY = loca.y - (orig.y - curp.y);
                            setLocation(nLocX, nLocY);
    }                   });
                }
            }
        });

        // Computes the first profile values before pack so the graph has data when shown.
        updateValues();
        pack();
        
        // A negative m_LocationX centres the dialog on its owner; otherwise the stored position is
        // reused.
        if (m_LocationX < 0) {
            UITools.centerOnComponent(m_Owner, this);
        } else {
            setLocation(m_LocationX, m_LocationY);
        }
    }

    @Override
    public void updateValues() {

        // Relative mode finds the lowest and highest sample and divides by their difference;
        // absolute mode uses 0 and m_MaxGray. Relative example: samples 100..300 give min 100 and
        // max 200, so a sample of 200 maps to 0.5; absolute 8-bit example: 128 / 256 = 0.5.
        int max = 1;
        int min = m_MaxGray;
        if (m_RelativeChkBox.isSelected()) {
            for (int i = 0; i < m_PlotLUTable.length; i++) {
                if (m_PlotLUTable[i] < min) {
                    min = m_PlotLUTable[i];
                }
                if (m_PlotLUTable[i] > max) {
                    max = m_PlotLUTable[i];
                }
            }
            max -= min;
        } else {
            min = 0;
            max = m_MaxGray;
        }

        for (int i = 0; i < m_PlotLUTable.length; i++) {
            // Results are capped at 1.0; in absolute mode the largest possible sample, m_MaxGray -
            // 1, maps just below 1, e.g. 255 / 256.
            m_ResultHisto[i] = Math.min(1.0f, (float)(m_PlotLUTable[i] - min) / (float)max);
        }
        m_HistoPanel.repaint();
    }

    @Override
    public void setVisible(boolean f) {
        // Clears the inherited first flag before showing or hiding the dialog.
        first = false;
        super.setVisible(f);
    }

    @Override
    public void onOK() {
        // Like onCancel, OK only reports a rejection to the listener, if there is one, and then
        // disposes the dialog.
        if (m_AdjustListener != null) {
            m_AdjustListener.adjustmentRejected();
        }
        dispose();
    }

    @Override
    public void onCancel() {
        if (m_AdjustListener != null) {
            m_AdjustListener.adjustmentRejected();
        }
        dispose();
    }
}
