/*
 * Previews an unsharp mask on an image and, on OK, reports the chosen settings to the adjust
 * listener as an image operation. Two sliders hold the state: radius from 1 to 9, and amount
 * stored as an integer from 101 to 300, which is the factor times 100. The constructor, the slider
 * listener and mouse drags all end in updateImage. updateImage reads both values back from the
 * sliders, filters the zoomed preview image and asks the listener to repaint. With a region of
 * interest, only that rectangle of the filtered result is pasted over a copy of the original.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.Filter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

public class UnsharpMaskDlg extends AdjustmentDlg {
    private static final boolean USE_LUT = true;
    private static final double AMOUNT_SCALE = 100.0;

    private double m_Radius = 1.0;
    private double m_Amount = 1.1;
    private JSlider m_RadiusSlider;
    private JSlider m_AmountSlider;
    private JLabel m_RadiusLabel;
    private JLabel m_AmountLabel;
    private CAnnotation m_ROI;
    private ImageView m_ImageView;

	/** 
	 * Creates a new instance of UnsharpMaskDlg 
	 */
	public UnsharpMaskDlg(Frame owner, Component source,
                        IAdjustListener adjustListener,BufferedImage image, 
                        ImageView imageview, CAnnotation roi) {
		// The sliders are dereferenced right after this call, so they must already have been
		// created by the time the superclass constructor returns.
		super(owner, "", source, adjustListener, image, true);

        m_ImageView = imageview;
        m_ROI = roi;

		// set initial slider values
		m_RadiusSlider.setValue((int)m_Radius);
		// A factor of 1.1 becomes slider value 110 after the int cast.
		m_AmountSlider.setValue((int)(m_Amount * AMOUNT_SCALE));

		updateImage();

		// add state change event listeners
		SliderChangeListener listener = new SliderChangeListener();
		m_RadiusSlider.addChangeListener(listener);
		m_AmountSlider.addChangeListener(listener);
	}

    /**
     * Handle mouse drags.
     *
     * @param x Distance dragged in x-direction.
     * @param y Distance dragged in y-direction.
     */
    public void mouseDragged(int x, int y)
    {
        // Drag distances are added unscaled, so a one-pixel vertical drag changes the factor by a
        // whole 1.0 before clamping.
        double newRadius = m_Radius + x;
        double newAmount = m_Amount + y;

        // adjust new values if necessary
        if (newRadius < 1.0) newRadius = 1.0;
        else if (newRadius > 9.0) newRadius = 9.0;

        // The clamps match the slider ranges set in create_GUI: 1–9 and 101–300 divided by 100.
        if (newAmount < 1.01) newAmount = 1.01;
        else if (newAmount > 3.0) newAmount = 3.0;

        if (newRadius != m_Radius || newAmount != m_Amount)
        {
            m_Radius = newRadius;
            m_Amount = newAmount;

            // Each setValue that really changes a slider also fires SliderChangeListener, which
            // calls updateImage. updateImage then truncates the fractional values, so a drag
            // result of 1.015 ends up as slider 101 and a factor of 1.01.
            m_RadiusSlider.setValue((int)m_Radius);
            m_AmountSlider.setValue((int)(m_Amount * AMOUNT_SCALE));

            updateImage();
        }
    }

    /** 
     * Update image
     *
     * This method gets called when either the radius or the amount value has changed.
     * The unsharp mask filter is applied to the image, or only to the ROI if one is set.
     */
	private void updateImage() {
		// get new values of radius and amount
		m_Radius = m_RadiusSlider.getValue();
		// The label shows the raw slider integer, so the amount label reads for example 110, not
		// 1.1.
		m_RadiusLabel.setText(Integer.toString((int)m_Radius));

		m_Amount = m_AmountSlider.getValue();;
		m_AmountLabel.setText(Integer.toString((int)m_Amount));

        // Converts slider units back to the factor, so 110 becomes 1.1.
        m_Amount = m_Amount / AMOUNT_SCALE;

        // Apply filter to only ROI if available

        double zoom = m_ImageView.getZoomFactor();

        // m_OrigImage is the preview at view zoom, so the annotation's image coordinates are
        // scaled by zoom and rounded by adding 0.5 before truncation. For example, X1 = 15 at zoom
        // 0.5 gives 7.5 + 0.5, which becomes 8.
        if( m_ROI != null && m_ImageView != null ) {
            int x = (int) ((double)m_ROI.getAnnotation().getX1() * zoom + 0.5);
            int y = (int) ((double)m_ROI.getAnnotation().getY1() * zoom + 0.5);

            int w = (int) ((double) (m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom + 0.5);
            int h = (int) ((double) (m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom + 0.5);

            // The output buffer is created once, compatible with the original, and reused on later
            // calls.
            if (m_ProcessedImage == null) {
                m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
            }

            // Clipping keeps getData(roi) inside the image. A region lying wholly outside the
            // image gives an empty rectangle, and the preview then equals the original.
            Rectangle roi = new Rectangle(x, y, w, h)
                .intersection(new Rectangle(m_OrigImage.getWidth(), m_OrigImage.getHeight())); // clipped to the image

            /* Create buffer with full image size */
            System.out.println("UnsharpMaskDlg:updateImage:adjusting preview radius:" + m_Radius + ":" +
                               zoom + ":" + m_Radius * zoom);

            // The radius is scaled to the preview too, with a floor of 0.5. For example, radius 1
            // at zoom 0.25 gives 0.25, which is raised to 0.5.
            double zoomed_radius = m_Radius * zoom;
            if ( zoomed_radius < 0.5)
                zoomed_radius = 0.5;

            // The whole image is filtered into a separate result (null destination), and only the
            // ROI part of it is used below.
            BufferedImage bufImage = Filter.applyUnsharpMask(255, m_OrigImage, null,
                                                     m_BitDepth, zoomed_radius, m_Amount);

            /* Copy original image to output image */

            Raster src = m_OrigImage.getData();
            Raster roiRaster = !roi.isEmpty() ? bufImage.getData(roi) : null;
            WritableRaster dst = m_ProcessedImage.getRaster();

            // The original is copied in first. Because the region raster keeps its own
            // coordinates, setRect with offset 0,0 then pastes the sharpened pixels at the
            // region's position.
            dst.setRect(0, 0, src); /* Source Input Image This is our output image with adjusted ROI*/
            if (roiRaster != null)
                dst.setRect(0, 0, roiRaster);

        } else {

            System.out.println("UnsharpMaskDlg:updateImage:adjusting preview radius:" + m_Radius + ":" +
                               zoom + ":" + m_Radius * zoom);
            // Without a region, the whole image is filtered into m_ProcessedImage, which is
            // replaced by whatever image the filter returns.
            double zoomed_radius = m_Radius * zoom;
            if ( zoomed_radius < 0.5)
                zoomed_radius = 0.5;
            // apply unsharp mask filter
            m_ProcessedImage = Filter.applyUnsharpMask(255,
                    m_OrigImage, m_ProcessedImage,
                    m_BitDepth,  (zoomed_radius), m_Amount);

        }
			// refresh output image
		if( m_AdjustListener != null )
			m_AdjustListener.repaintFrame();
	}

	/** 
	 * Create GUI
	 */
    protected final void create_GUI() {
		Container contentPane = getContentPane();

		String radiusTitle, amountTitle;

		// Slider bounds here define the valid ranges that mouseDragged clamps to.
		m_RadiusSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 9, 1);
		m_RadiusLabel = new JLabel("1");
		radiusTitle = "Extent: ";

		// 101–300 stands for factors 1.01–3.00 in hundredths.
		m_AmountSlider = new JSlider(SwingConstants.HORIZONTAL, 101, 300, 101);
		m_AmountLabel = new JLabel("100");
		amountTitle = "Strength: ";

		// Fixed sizes keep the two slider rows from stretching in the box layouts.
		setComponentSize(m_RadiusSlider, 50, 20);
		setComponentSize(m_AmountSlider, 80, 20);

        JPanel rspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        rspanel.add(m_RadiusSlider);
        rspanel.add(PanelFactory.createFillerX());
        rspanel.add(m_RadiusLabel);

        JPanel aspanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        aspanel.add(m_AmountSlider);
        aspanel.add(PanelFactory.createFillerX());
        aspanel.add(m_AmountLabel);

        String[] labels = {radiusTitle, amountTitle};
        JComponent[] fields = {rspanel,aspanel};

        JPanel adjPanel = PanelFactory.createInputPanel(labels, fields, null);
        adjPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        contentPane.add(adjPanel);

	// buttons
		JPanel okCancelPanel = createOkCancelPanel();

		okCancelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		contentPane.add(okCancelPanel);

		// With no window decorations, the black line border is the dialog's only visible frame.
		setUndecorated(true);
		((JComponent)contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));

        pack();
	}

    /**
     * Called when the OK button has been clicked
     */
    public final void onOK()
    {
        if (m_AdjustListener != null)
        {
            // The operation carries the ROI as given, or null for the whole image. The radius is
            // the unzoomed slider value, unlike the zoomed preview radius.
            CImageOp imageOp = new CImageOp(9, m_ROI);

            imageOp.setFilterRadius((int)m_Radius);
            imageOp.setFilterAmount(m_Amount);

            m_AdjustListener.adjustmentAccepted(imageOp);
        }

        // The dialog is disposed whether or not a listener received the operation.
        this.dispose();
    }


	//Sets the preferred, maximum and minimum sizes of a component to specified values.
	private void setComponentSize(JComponent component, int w, int h) {
		// Setting minimum, maximum and preferred sizes all to one value pins the component's size
		// under BoxLayout.
		component.setMinimumSize(new Dimension(w, h));
		component.setMaximumSize(new Dimension(w, h));
		component.setPreferredSize(new Dimension(w, h));
		component.setSize(new Dimension(w, h));
		component.setAlignmentX(Component.LEFT_ALIGNMENT);                
	}

	// Event listener for JSlider component
	private class SliderChangeListener implements ChangeListener
	{
		/**
		 * Every change event, including intermediate ones while a slider is being dragged, reruns
		 * the full filter.
		 */
		public void stateChanged(ChangeEvent e)
		{
			updateImage();
		}
	}


}
