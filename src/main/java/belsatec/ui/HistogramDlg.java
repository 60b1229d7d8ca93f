/*
 * Builds an undecorated histogram dialog on top of the levels dialog it extends, for a whole image
 * or for the rectangle of a region annotation. init() settles the bit depth, computes statistics,
 * counts each pixel into m_Histo and fills identity plot tables, then calls calculatePlotHisto
 * before handing m_LogHisto to a HistoPanel. Buttons rescale that panel. A toggle reveals a
 * linear-scale check box and labels for min, max, average and standard deviation. Dragging over
 * the value-range row moves the dialog, and OK and Cancel both report a rejected adjustment to the
 * listener and dispose.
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
import java.awt.image.LookupOp;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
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
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;

public class HistogramDlg extends LevelsDlg {

    public HistogramDlg(   Frame owner, 
                        Component source,
                        IAdjustListener adjustlistener,
                        BufferedImage origImage,
                        ImageView imgView,
                        CAnnotation roi,
                        boolean showColors)
    {
        super(owner, source, adjustlistener, origImage, imgView, roi, showColors);
    }


    /**
     * The steps depend on each other: the bit depth must be final before m_MaxGray sizes the
     * arrays, and the counts and tables must be filled before calculatePlotHisto and the
     * HistoPanel use them.
     */
    @Override
    protected void init()
    {
        m_Is2D = true;
        m_Width = 256;
        m_Height = 90;

        // The depth comes from the view image, and the copy into m_ProcessedImage uses it before
        // any 12-bit reduction below.
        m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();

        m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
        ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
            
        // Example: a 16-bit image whose brightest pixel is 4000 gets 12 bits, so m_MaxGray becomes
        // 4096 instead of 65536. The maximum is taken over the whole image, so the pixels of any
        // region also fit in those bins.
        if (m_nBitsPerPixel == 16) {
            int [] MinMax = ImageStatistics.getMinMax16(ImageTools.getContiguousArray16(m_OrigImage));
            // 16 bit images whose maximum fits in 12 bits are treated as 12 bit
            if (MinMax[1] <= 4095)
                m_nBitsPerPixel = 12;
        }

        if (m_ROI != null) {
            // The lookup table is built only when a region is given and none exists yet, sized for
            // the bit depth settled above.
            if (m_LookupTable == null || m_LookupOp == null) {
                m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
                m_LookupOp = new LookupOp(m_LookupTable, null);
            }

            // Statistics use the same pixels the histogram counts: the cropped rectangle when a
            // region is given, otherwise the whole image.
            calculateStatistics(
                ImageTools.cropImage(m_OrigImage, 
                        m_ROI.getAnnotation().getX1(),
                        m_ROI.getAnnotation().getY1(),
                        m_ROI.getAnnotation().getX2(),
                        m_ROI.getAnnotation().getY2(),
                        true));
        } 
        else
            calculateStatistics(m_OrigImage);

        // 8 bits give 256 bins, 12 give 4096, 16 give 65536; AllocateArrays must receive this size
        // because pixel values are used directly as indices.
        m_MaxGray = (int)Math.pow(2, m_nBitsPerPixel);
        AllocateArrays(m_MaxGray);

        setUndecorated(true);

        int width = m_OrigImage.getWidth();
        int height = m_OrigImage.getHeight();

        // The starting threshold and gamma are kept, and the input range starts full, e.g. 0 to
        // 4095 for a 12-bit image.
        m_OldThreshold = (int)m_Threshold;
        m_OldGamma = m_Gamma;

        m_Low = 0;
        m_High = m_MaxGray - 1;
        m_OldLow = (int)m_Low;
        m_OldHigh = (int)m_High;

        JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Two extra pixels of width leave room for the one-pixel border on each side of the plot
        // area.
        hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
        hg.setBackground(Color.WHITE);
        hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        // datasize is how many entries of the contiguous pixel array are counted: the whole image
        // unless a region replaces it below.
        int datasize = width * height;

        m_BufImgHisto = m_OrigImage;

        // check if a ROI was specified => get the area to be
        // processed and update the histogram values
        for (int i = 0; i < m_MaxGray; i++)
            m_Histo[i] = 0;

        if (m_ROI != null) {

            int x1 = m_ROI.getAnnotation().getX1();
            int y1 = m_ROI.getAnnotation().getY1();
            int x2 = m_ROI.getAnnotation().getX2();
            int y2 = m_ROI.getAnnotation().getY2();

            // Width and height are x2 - x1 and y2 - y1, so the crop ends at x2 and y2; e.g.
            // (10,20) to (110,70) counts 100 × 50 = 5000 pixels.
            int w = x2 - x1;
            int h = y2 - y1;

            int d = w * h;

            datasize = d;

            m_BufImgHisto = ImageTools.cropImage(m_OrigImage, x1, y1, x1 + w, y1 + h, true);
        }

        // Masking with 0xFF turns signed bytes into 0 to 255 indices, e.g. byte -1 becomes 255;
        // the 16-bit branch masks with 0xFFFF the same way, e.g. short -1 becomes 65535.
        if (m_nBitsPerPixel == 8) {

            byte [] data = ImageTools.getContiguousArray8(m_BufImgHisto);

            for (int i = 0; i < datasize; i++) {
                int d = data[i] & 0xFF;
                m_Histo[d]++;
            }
        }
        else {
            short [] data = ImageTools.getContiguousArray16(m_BufImgHisto);

            for (int i = 0; i < datasize; i++) {
                int d = data[i] & 0xFFFF;
                m_Histo[d]++;
            }
        }

        // Both tables start as identity maps, entry i holding i for every gray level.
        m_PlotLUTable[0] = 0;
        m_LinearLUTable[0] = 0;

        for (int i = 1; i < m_MaxGray; i++) {
            m_PlotLUTable[i] = i;
            m_LinearLUTable[i] = i;
        }

        // Runs only after all counts are in place and before m_LogHisto is passed to the panel.
        calculatePlotHisto();

        m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        final HistoPanel histoPanel = new HistoPanel(m_LogHisto, false);
        hg.add(histoPanel);

        JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        inner.add(hg);

        JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The label shows the panel's current scale; each of the three buttons changes the scale
        // and then rewrites the label.
        final JLabel scalelabel = new JLabel(""+histoPanel.getScale());
        
        AbstractAction upact = new AbstractAction("\u2191"){
            public void actionPerformed(ActionEvent ae){
                histoPanel.scaleUp();
                scalelabel.setText(""+histoPanel.getScale());
            }};

        AbstractAction onetooneact = new AbstractAction("1:1"){
            public void actionPerformed(ActionEvent ae){
                histoPanel.setScale(1);
                scalelabel.setText(""+histoPanel.getScale());
            }};

        AbstractAction downact  = new AbstractAction("\u2193"){
            public void actionPerformed(ActionEvent ae){
                histoPanel.scaleDown();
                scalelabel.setText(""+histoPanel.getScale());
            }};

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

        // This row shows the ends of the input range and also serves as the drag handle of the
        // undecorated dialog.
        final JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        minmaxpanel.add(new JLabel("0"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel("Input Values"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel(String.valueOf(m_MaxGray - 1)));

        add(minmaxpanel);

        m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        add(inner);

        JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_ExpandButton.setAlignmentY(Component.TOP_ALIGNMENT);
        updown.setAlignmentY(Component.TOP_ALIGNMENT);

        pctpanel.add(m_ExpandButton, 0);
        pctpanel.add(Box.createHorizontalGlue());
        pctpanel.add(updown);
        pctpanel.add(Box.createHorizontalGlue());
        // A rigid area as wide as the expand icon balances the expand button on the left, so the
        // scale buttons sit centred.
        pctpanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null), 0)));

        add(pctpanel);

        JPanel chkboxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_LinearChkBox = new JCheckBox("Linear scale");

        // Toggling the check box recomputes the plot and repaints; updateValues is empty in this
        // class.
        AbstractAction chkBoxAct = new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {

                calculatePlotHisto();
                updateValues();
                histoPanel.updateGraphics();
            }
        };
        m_LinearChkBox.addActionListener(chkBoxAct);

        JLabel minLabelStr = new JLabel(ResBase.L_MIN);
        JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
        JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
        JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);

        JLabel minLabel = new JLabel(String.valueOf(m_Min));
        JLabel maxLabel = new JLabel(String.valueOf(m_Max));
        // ROUND_UP rounds away from zero at two decimals, e.g. 12.341 becomes 12.35; new
        // BigDecimal(double) takes the exact binary value of the double.
        JLabel avgLabel = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
        JLabel stddevLabel = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));

        // Cells fill row by row across 2 rows of 4: min and average on the first row, max and
        // standard deviation on the second.
        GridLayout gl = new GridLayout(2, 4, 10, 5);
        JPanel statPanel = new JPanel(gl);

        statPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        statPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        statPanel.add(minLabelStr);
        statPanel.add(minLabel);
        statPanel.add(avgLabelStr);
        statPanel.add(avgLabel);
        statPanel.add(maxLabelStr);
        statPanel.add(maxLabel);
        statPanel.add(stddevLabelStr);
        statPanel.add(stddevLabel);

        minLabel.setHorizontalAlignment(JLabel.RIGHT);
        maxLabel.setHorizontalAlignment(JLabel.RIGHT);
        avgLabel.setHorizontalAlignment(JLabel.RIGHT);
        stddevLabel.setHorizontalAlignment(JLabel.RIGHT);

        chkboxpanel.add(m_LinearChkBox);
        m_ExtraPanel.add(chkboxpanel);
        m_ExtraPanel.add(statPanel);
        // The extra panel starts hidden; the expand action below shows or hides it.
        m_ExtraPanel.setVisible(false);

        add(m_ExtraPanel);

        // Each toggle swaps the expand and collapse icons and calls pack so the dialog grows or
        // shrinks to fit.
        AbstractAction aa = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_ExtraPanel.isVisible()) {
                    m_ExtraPanel.setVisible(false);
                    m_ExpandButton.setIcon(m_ExpandDown);
                    m_ExpandButton.setRolloverIcon(m_ExpandDownH);
                    m_ExpandButton.setToolTipText("");
                    pack();
                } else {
                    m_ExtraPanel.setVisible(true);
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
        m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));

        // drag the undecorated dialog by the min/max label row
        addMouseMotionListener(new MouseMotionAdapter(){
                // orig is the screen point where a drag may start and loca is the dialog location
                // at that moment; nLocX and nLocY hold the computed new location.
                private int nLocX = 0;
                private int nLocY = 0;
                private Point orig = null;
                private Point loca = null;

                // A drag is armed only while the pointer is inside the bounds of the min/max row;
                // anywhere else orig becomes null and dragging does nothing.
                public void mouseMoved(MouseEvent me) {
                    if(minmaxpanel.getBounds().contains(me.getPoint())) {
                        Point conv = new Point(me.getPoint());
                        SwingUtilities.convertPointToScreen(conv, me.getComponent());
                        orig = conv;
                        loca = HistogramDlg.this.getLocation();
                    } else {
                        orig = null;
                    }
                }

                // The new location is the start location shifted by the pointer's movement in
                // screen coordinates, e.g. loca (100,50), orig (300,200), pointer now (310,195)
                // gives (110,45).
                public void mouseDragged(MouseEvent me) {
                    Point conv = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(conv, me.getComponent());
                    final Point curp = conv;

                    if(orig != null) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                nLocX = loca.x - (orig.x - curp.x);
                                nLocY = loca.y - (orig.y - curp.y);

                                HistogramDlg.this.setLocation(nLocX, nLocY);
                            }
                        });
                    }
                }
            });

        // pack runs first so the size is known for centring; a negative m_LocationX means no
        // stored position.
        pack();
        if (m_LocationX < 0) {
            UITools.centerOnComponent(m_Owner, this);
        } else {
            setLocation(m_LocationX, m_LocationY);
        }
    }


    /**
     * Intentionally does nothing here, although the linear-scale action still calls it.
     */
    @Override
    public void updateValues() { }

    /**
     * OK behaves exactly like Cancel: the listener is told the adjustment was rejected, then the
     * dialog is disposed.
     */
    @Override
    public void onOK() {

        if (m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();
        dispose();
    }

    @Override
    public void onCancel() {

        if (m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();
        dispose();
    }



}
