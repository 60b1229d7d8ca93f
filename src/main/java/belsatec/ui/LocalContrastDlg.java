/*
 * Previews a local-contrast filter on the image view while two sliders set its radius and
 * strength, then either hands the chosen settings to the listener or restores the original. The
 * constructor picks defaults from the image type, pushes them into the sliders and renders one
 * preview before attaching the listener, so those setValue calls trigger no extra renders.
 * SliderChangeListener keeps fields and labels current during a drag and runs updateImage, which
 * previews on the whole image or only inside the ROI, once the slider is released.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.Filter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

public class LocalContrastDlg extends AdjustmentDlg {

    private static final boolean USE_LUT = false;
    /**
     * The amount slider works in hundredths: slider value 140 means amount 1.4, and its 101..300
     * range allows 1.01 to 3.00.
     */
    private static final double AMOUNT_SCALE = 100.0;
    private double m_Radius = 5;
    private double m_Amount = 2.0;
    private JSlider m_RadiusSlider;
    private JSlider m_AmountSlider;
    private JLabel m_RadiusLabel;
    private JLabel m_AmountLabel;
    private CAnnotation m_ROI;
    private ImageView m_ImageView;

    public LocalContrastDlg(Frame owner,
            Component source,
            IAdjustListener adjustListener,
            BufferedImage image,
            ImageView imageView,
            CAnnotation roi) {
        super(owner, "", source, adjustListener, image, false);

        m_ImageView = imageView;
        m_ROI = roi;

        int imagetype = m_ImageView.getCImage().getImageType();
        int subtype = m_ImageView.getCImage().getImageSubType();
        switch (imagetype) {
            case 1:
                m_Radius = 6;
                m_Amount = 1.4;
                break;
            case 2:
                m_Radius = 6;
                m_Amount = 1.4;
                break;
            case 3:
                m_Radius = 8;
                if (subtype == 50) {
                    m_Amount = 1.3;
                } else {
                    m_Amount = 1.5;
                }
                break;
            default:
                m_Radius = 5;
                m_Amount = 1.5;
        }

        m_RadiusSlider.setValue((int)m_Radius);
        m_AmountSlider.setValue((int)(m_Amount*AMOUNT_SCALE));

        updateImage();

        SliderChangeListener listener = new SliderChangeListener();
        m_RadiusSlider.addChangeListener(listener);
        m_AmountSlider.addChangeListener(listener);

    }

    @Override
    public void mouseDragged( int deltaX, int deltaY ) {
    }

    private void updateImage() {
        this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        // Slider values are reread here, so the fields always match the sliders; the amount label
        // shows the raw hundredths, e.g. 140, while m_Amount becomes 1.4 after the division.
        m_Radius = m_RadiusSlider.getValue();
        m_RadiusLabel.setText( Integer.toString( (int) m_Radius ) );
        m_Amount = m_AmountSlider.getValue();
        m_AmountLabel.setText( Integer.toString( (int) m_Amount ) );

        m_Amount /= AMOUNT_SCALE;

        double zoom = m_ImageView.getZoomFactor();

        // With an ROI the preview shows filtered pixels only inside it and original pixels
        // everywhere else.
        if (m_ROI != null && m_ImageView != null) {
            // ugly test: ROI is passed as Annotation
            zoom = 1;

            // Corners are rounded to the nearest pixel, e.g. X1 10.4 and X2 50.7 give x 10 and
            // width 40 (40.3 + 0.5 truncated).
            int x = (int)(m_ROI.getAnnotation().getX1()*zoom + 0.5);
            int y = (int)(m_ROI.getAnnotation().getY1()*zoom + 0.5);
            int w = (int)((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1())*zoom + 0.5);
            int h = (int)((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1())*zoom + 0.5);

            // The destination image is created once and reused by every later ROI preview.
            if (m_ProcessedImage  == null) {
                m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel() );
            }

            Rectangle roiRect = new Rectangle(x,y, w, h)
                .intersection(new Rectangle(m_OrigImage.getWidth(), m_OrigImage.getHeight())); // clipped to the image

            // The filter runs over the whole original, and only the ROI part of its result is
            // copied into the preview.
            BufferedImage roiImage = Filter.applyLocalContrast(255, m_OrigImage, null, m_BitDepth, m_Radius, m_Amount);
            Raster srcRaster = m_OrigImage.getData();
            // An ROI lying fully outside the image clips to an empty rectangle, and the preview is
            // then just the unfiltered original.
            Raster roiRaster = !roiRect.isEmpty() ? roiImage.getData(roiRect) : null;

            // copy the original, then overlay the filtered ROI at its own position
            WritableRaster dstRaster = m_ProcessedImage.getRaster();
            // Copying the whole original first wipes the previous preview, so pixels outside the
            // current ROI never keep an earlier filter result.
            dstRaster.setRect(0,0, srcRaster);
            if (roiRaster != null)
                dstRaster.setRect(0,0, roiRaster);


            // Only the display image is swapped in this branch; the view's processed image is left
            // as it was.
            m_ImageView.getViewImage().setDisplayImage(m_ProcessedImage);
            m_ImageView.makeScaledImage(true);
           
        } else {
            System.out.println("UPDATE:"  + m_BitDepth + ":" + m_OrigImage.getRaster().getDataBuffer().getDataType() + ":"  + m_OrigImage.getRaster().getDataBuffer().getClass().getName());

            // Whole-image case passes the previous result as the destination; the two prints log
            // the data buffer type before and after filtering.
            m_ProcessedImage = Filter.applyLocalContrast( 255, m_OrigImage, m_ProcessedImage, m_BitDepth, m_Radius, m_Amount  );

            System.out.println("UPDATE:"  + m_ProcessedImage.getRaster().getDataBuffer().getDataType() + ":"  + m_ProcessedImage.getRaster().getDataBuffer().getClass().getName());

            // The view's processed image is set only the first time, while the display image is
            // updated on every render.
            if ( m_ImageView.getViewImage().getProcessedImage() == null ){
                m_ImageView.getViewImage().setProcessedImage( m_ProcessedImage );
            }
            m_ImageView.getViewImage().setDisplayImage( m_ProcessedImage );
            m_ImageView.makeScaledImage(true);

        }
        // Lets the owning frame repaint with the new display image.
        if ( m_AdjustListener != null ) {
            m_AdjustListener.repaintFrame( );
        }
        this.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    }

    @Override
    protected final void create_GUI() {
        Container contentPane = getContentPane();

        // Radius slider covers 2..10 starting at 5, and amount slider 101..300 (1.01..3.00)
        // starting at 200; the labels' initial text is replaced by the constructor's first
        // updateImage.
        m_RadiusSlider = new JSlider( JSlider.HORIZONTAL, 2, 10, 5 );
        m_RadiusLabel = new JLabel( "05" );
        String radiusTitle = "Extent: ";

        m_AmountSlider = new JSlider( JSlider.HORIZONTAL, 101, 300, 200);
        m_AmountLabel = new JLabel( "200" );
        String amountTitle = "Strength: ";

        this.setComponentSize( m_RadiusSlider, 50, 20 );
        this.setComponentSize( m_AmountSlider, 80, 20 );

        JPanel rspanel = PanelFactory.createEmptyPanel( 0 );
        rspanel.add( m_RadiusSlider );
        rspanel.add(PanelFactory.createFillerX());
        rspanel.add( m_RadiusLabel );

        JPanel aspanel = PanelFactory.createEmptyPanel( 0 );
        aspanel.add( m_AmountSlider );
        aspanel.add(PanelFactory.createFillerX());
        aspanel.add( m_AmountLabel );

        String[] labels = {radiusTitle, amountTitle};
        JComponent[] fields = {rspanel, aspanel};

        JPanel adjPanel = PanelFactory.createInputPanel( labels, fields, null );
        adjPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );

        contentPane.add( adjPanel );

        JPanel okCancelPanel = createOkCancelPanel();
        okCancelPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
        contentPane.add( okCancelPanel );
        
        // Undecorated, so the black line border on the content pane is the dialog's only frame.
        this.setUndecorated( true );
        ((JComponent)contentPane).setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
        this.pack();
    }

    @Override
    public void onCancel() {
        // Puts the original back as both processed and display image, discarding the preview.
        m_ImageView.getViewImage().setProcessedImage( m_OrigImage );
        m_ImageView.getViewImage().setDisplayImage( m_OrigImage );
        if ( m_AdjustListener != null ) {
            m_AdjustListener.adjustmentRejected(  );
        }
        dispose();
    }

    @Override
    public final void onOK() {
        // The preview is discarded here too; the accepted result reaches the listener only as a
        // CImageOp built from 13 and m_ROI (null when the whole image was used), with the radius
        // truncated to an integer and the amount as a fraction such as 1.4.
        m_ImageView.getViewImage().setProcessedImage( m_OrigImage );
        m_ImageView.getViewImage().setDisplayImage( m_OrigImage );

        if ( m_AdjustListener != null ) {
            CImageOp cimageOp = new CImageOp( 13, m_ROI );
            cimageOp.setFilterRadius( (int)m_Radius );
            cimageOp.setFilterAmount(m_Amount );
            m_AdjustListener.adjustmentAccepted( cimageOp );
        }
        dispose();
    }

    private class SliderChangeListener implements ChangeListener {
        @Override
        public void stateChanged( ChangeEvent e ) {
            if (e.getSource() instanceof JSlider) {
                JSlider sl = (JSlider)e.getSource();
                // During a drag only fields and labels change, and the costly filter runs once
                // when the slider settles; a programmatic setValue also arrives as not adjusting
                // and so renders.
                if (!sl.getValueIsAdjusting()) {
                    updateImage();
                } else {
                    m_Radius = m_RadiusSlider.getValue();
                    m_RadiusLabel.setText( Integer.toString( (int) m_Radius ) );
                    m_Amount = m_AmountSlider.getValue();
                    m_AmountLabel.setText( Integer.toString( (int) m_Amount ) );

                    m_Amount /= AMOUNT_SCALE;
                }
            }
        }
    }

    /**
     * Equal minimum, maximum and preferred sizes keep the component at exactly w by h in layouts
     * that honour them, and left alignment lines it up within its row.
     */
    private void setComponentSize( JComponent component, int w, int h ) {
        component.setMinimumSize( new Dimension( w, h ) );
        component.setMaximumSize( new Dimension( w, h ) );
        component.setPreferredSize( new Dimension( w, h ) );
        component.setSize( new Dimension( w, h ) );
        component.setAlignmentX( Component.LEFT_ALIGNMENT );
    }
}
