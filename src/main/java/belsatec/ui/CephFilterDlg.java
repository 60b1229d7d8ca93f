/*
 * Undecorated adjustment dialog for a wedge filter, with a gain slider and a Left checkbox. On
 * opening it copies the view's image into m_ProcImg and swaps the image's annotations for an empty
 * list. It then finds the wedge columns, or falls back to fixed fractions of the width, and marks
 * them with two green vertical lines. Dragging a line, moving the slider or toggling Left
 * re-filters m_ProcImg into a new image shown as the processed image. OK and Cancel both restore
 * the unfiltered image and the original annotations; OK also passes the listener an operation
 * holding the gain, the columns and the side.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sellemex.tools.CephFilter;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

public final class CephFilterDlg extends AdjustmentDlg
{
	/**
	 * The slider runs from 2 to 10 and updateImage halves it, so the gain runs from 1.0 to 5.0 in
	 * steps of 0.5 and starts at 2.5.
	 */
	private static final int MAX_VALUE = 10;
	private static final int MIN_VALUE = 2;
	private static final int INIT_GAMMA = 5;
	/**
	 * The filter does its own per-pixel work, so the base class builds no lookup table.
	 */
	private static final boolean USE_LUT = false;
	
	private int m_nBitsPerPixel;
		
    private JPanel	  m_OkCancelPanel;
    
	private JLabel m_GammaLabel;
	private JSlider m_GammaSlider;	
	private JCheckBox m_LeftCB;
	
	private JButton m_Ok;
    private JButton m_Cancel;
    
    private BufferedImage m_ProcImg;
    private CImageOp      m_CimageOp;
    private ImageView     m_ImageView;
    private LinkedList<CAnnotation> m_Anns;    
    private CAnnotation m_LeftAnn;
    private CAnnotation m_RightAnn;

    private int         m_nWedgeLeft;
    private int         m_nWedgeRight;
    private boolean m_bAnnotationsOn;
    
    private double m_Gamma;
    private boolean m_Left;
   	
	
	public CephFilterDlg(Frame        owner, 
			             Component source, 
			             IAdjustListener  adjustListener,
			             ImageView    image)
	{
		// The base constructor runs create_GUI here, before m_ImageView and m_ProcImg are set
		// below.
		super(owner, "", source, adjustListener, image.getDisplayImage(), USE_LUT);
		
		m_ImageView      = image;
		
		m_nBitsPerPixel = image.getViewImage().getBitsPerPixel(); 
		BufferedImage bi = m_ImageView.getViewImage().getImage();
		// m_ProcImg is a separate copy of the unfiltered image. Every update filters from it, so
		// settings never compound, and onOK and onCancel put it back.
		m_ProcImg = ImageTools.createCompatibleImage(bi);
		ImageTools.copyImageData(bi, m_ProcImg, m_nBitsPerPixel);
		
		// This value is replaced at once by updateImage, which reads the slider and gives 2.5.
		m_Gamma = 5.0;
		
		// hide the image's own annotations while the wedge lines are shown
		m_Anns = m_ImageView.getCImage().getCAnnotations();
		m_ImageView.getCImage().setCAnnotations(new LinkedList<CAnnotation>());
		
		m_bAnnotationsOn = m_ImageView.getShowAnnotationsMode();
		m_ImageView.setShowAnnotationsMode(true);	
		// Must run after m_ProcImg is set. Passing true also creates m_LeftAnn and m_RightAnn,
		// which mouseDragged and the checkbox listener read.
		updateImage(true);
	}	
	
	public void mouseDragged(int deltaX, int deltaY)
	{
		m_ImageView.getImageScale();		
				
		// The drag deltas are ignored; the columns come from the lines' current x positions. They
		// are sorted so m_nWedgeLeft never exceeds m_nWedgeRight, even after one line is dragged
		// past the other.
		int nLim1 = m_LeftAnn.getX1(1.0);	
		int nLim2 = m_RightAnn.getX1(1.0);
		
	    if (nLim1 < nLim2)
	    {
	    	m_nWedgeLeft  = nLim1;
	    	m_nWedgeRight = nLim2; 
	    }
	    else
	    {
	    	m_nWedgeLeft  = nLim2;
	    	m_nWedgeRight = nLim1; 	    	
	    }
	    
	    updateImage(false);
	}
	
	private void updateImage(boolean bCalcAutoValues)
	{
		if (m_ProcImg == null)
			return;
			
		BufferedImage image = m_ProcImg;	
		
		// A slider value of 7 gives a gain of 3.5, which the label then shows.
		m_Gamma = (double)m_GammaSlider.getValue() / 2.0;
		m_GammaLabel.setText(String.valueOf(m_Gamma));	    
				
		m_Left = m_LeftCB.isSelected();		
		
		if (bCalcAutoValues)
		{
			int[] wedges = new int[2];
			boolean bFound;
					
			// Images at 8 bits per pixel use the 8-bit search; any other depth uses the 16-bit
			// one.
			if (m_nBitsPerPixel == 8)
				bFound = CephFilter.findCephWedge8(image, 3, wedges);
			else
				bFound = CephFilter.findCephWedge16(image, 55, wedges);
			
			// The wedges array is read only when a wedge was found.
			if (bFound)
			{
				m_nWedgeLeft     = wedges[0];
				m_nWedgeRight    = wedges[1];
			}
			else
			{
				// The fallback for an image 2000 wide puts the columns at 1400 and 1950.
				m_nWedgeLeft     = (int)(0.7 * image.getWidth()); 
				m_nWedgeRight    = (int)(0.975 * image.getWidth());
			}
			
			Point offset = m_ImageView.getOffset();
			double dZoom = m_ImageView.getZoomFactor();		
			// Image columns become view x positions through the zoom factor and the horizontal
			// offset.
			m_LeftAnn = m_ImageView.addVertLineAnnotation((int)(dZoom * m_nWedgeLeft) + offset.x, 
				                                          Color.GREEN);
			m_RightAnn = m_ImageView.addVertLineAnnotation((int)(dZoom * m_nWedgeRight) + offset.x,
					                                       Color.GREEN);
		}
		// Each update writes to a fresh buffer, so the source stays untouched.
		BufferedImage bi = ImageTools.createCompatibleImage(image);
		if (m_nBitsPerPixel == 8)
			CephFilter.cephWedgeApplyWithLevels8(image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left);
		else
			CephFilter.cephWedgeApplyWithLevels16(image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left);
		
		m_ImageView.getViewImage().setProcessedImage(bi);
			    
		// The display caches are reset and the frame repainted only when a listener is present.
		if (m_AdjustListener != null)
		{
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.resetDisplayImage();
			m_AdjustListener.repaintFrame();
		}	   	
	}
		
	protected final void create_GUI()
	{
		Container c = getContentPane();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		setUndecorated(true);
								
		m_GammaSlider = new JSlider(JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, INIT_GAMMA);									
		// This text is replaced twice: createSliderPanel sets "0", then the first updateImage
		// shows the gain.
		m_GammaLabel = new JLabel("2");
	    	    
		SliderChangeListener listener = new CephFilterDlg.SliderChangeListener();
		m_GammaSlider.addChangeListener(listener);
				
		JPanel gpanel = createSliderPanel("Gain",
				                               m_GammaSlider, 
				                               m_GammaLabel);
	    
	    m_OkCancelPanel = createVerticalOkCancelPanel();
	    m_LeftCB = new JCheckBox("Left");
	    // A button's change events also fire on hover and press with no change in selection. In
	    // those cases this listener just reruns updateImage.
	    m_LeftCB.addChangeListener(new ChangeListener()
	    {
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// side changed: mirror the wedge lines horizontally
			    if (m_Left != m_LeftCB.isSelected())
			    {
			    	int nLim1 = m_LeftAnn.getX1(1.0);	
			    	int nLim2 = m_RightAnn.getX1(1.0);
			    	
			    	// Each line is mirrored to width minus x: in an image 2000 wide, a line at
			    	// 1400 moves to 600. mouseDragged then re-sorts the columns and re-filters,
			    	// which also updates m_Left.
			    	m_LeftAnn.setPoint1(m_ProcImg.getWidth() - nLim1, m_LeftAnn.getAnnotation().getY1());
			    	m_LeftAnn.setPoint2(m_ProcImg.getWidth() - nLim1, m_LeftAnn.getAnnotation().getY2());
			    	m_RightAnn.setPoint1(m_ProcImg.getWidth() - nLim2, m_RightAnn.getAnnotation().getY1());
			    	m_RightAnn.setPoint2(m_ProcImg.getWidth() - nLim2, m_RightAnn.getAnnotation().getY2());
			    	
			    	mouseDragged(0,0);	    		
			    }
			    else
			    {
			        updateImage(false);
			    }
			}	    	
	    });
	    	
		panel.add(gpanel);
		panel.add(m_LeftCB);
		panel.add( m_OkCancelPanel );
			
		c.add(panel);
		((JComponent)c).setBorder(BorderFactory.createLineBorder(Color.BLACK));
	    
	    pack();
	}
	
	/**
	 * Restores the annotation mode, the unfiltered copy and the original annotation list, which
	 * drops the wedge lines, and then reports the rejection.
	 */
	public void onCancel()
	{
		if (m_ImageView != null)
		{
	    	m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);	    		
    		if (m_ImageView.getViewImage() != null)
	    		m_ImageView.getViewImage().setProcessedImage(m_ProcImg); 
    		if (m_ImageView.getCImage() != null)
    			m_ImageView.getCImage().setCAnnotations(m_Anns);
		}
		
		if (m_AdjustListener != null)
		{					
			m_AdjustListener.adjustmentRejected();
		}
		
		dispose();				
	}
	
	public final void onOK()
	{		
		
	    	// This is the same restore as onCancel, so the view shows the unfiltered image until
	    	// the listener applies the operation it receives.
	    	if (m_ImageView != null)
	    	{
		    	m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);	    		
		    	if (m_ImageView.getViewImage() != null)
		    		m_ImageView.getViewImage().setProcessedImage(m_ProcImg); 
		    	if (m_ImageView.getCImage() != null)
		    		m_ImageView.getCImage().setCAnnotations(m_Anns);	    		
	    	}
	    	
	    	if (m_AdjustListener != null)
			{
				m_CimageOp = new CImageOp(12);
				m_CimageOp.setCephGamma(m_Gamma);
				m_CimageOp.setCephWedgeLeft(m_nWedgeLeft);
				m_CimageOp.setCephWedgeRight(m_nWedgeRight);
				// The operation carries the last gain, the sorted wedge columns and the side used
				// to filter.
				m_CimageOp.setCephLeft(m_Left);
									
				m_AdjustListener.adjustmentAccepted(m_CimageOp);
				m_AdjustListener.repaintFrame();
			}
	    	
	    	dispose();
	}
	
	private JPanel createSliderPanel(String    sliderName,
            							  JSlider slider,
            							  JLabel  label)
    {	
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
					
		JLabel ilabel = new JLabel(sliderName);
		ilabel.setAlignmentX(0.5f);
		panel.add(ilabel);
		
		// Minimum, maximum and preferred sizes are all 20 by 100, so the box layout neither
		// stretches nor shrinks the slider.
		slider.setMinimumSize(new Dimension(20, 100));		
		slider.setMaximumSize(new Dimension(20, 100));
		slider.setPreferredSize(new Dimension(20, 100));
		slider.setSize(new Dimension(20, 100));
	    
		slider.setAlignmentX(0.5f);
		
		panel.add(slider);
		
		label.setAlignmentX(0.5f);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setText("0");
		panel.add(label);		
							
		return panel;
    }	
	    
    /**
     * Every slider change, including each step while dragging, re-filters the full image.
     */
    private class SliderChangeListener implements ChangeListener
    {
    	public void stateChanged(ChangeEvent e)
    	{
    		updateImage(false);
    	}
    }
}
