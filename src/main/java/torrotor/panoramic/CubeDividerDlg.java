/*
 * Lets the user choose a band of rows, from a first to a last row, over one or two preview images,
 * and passes that band to a controller. setImage scales the images to fit a 450×300 panel, stores
 * the row limit and the starting band, and moves two vertical sliders without firing their
 * listeners. The upper slider sets the first row directly. The lower slider counts from the
 * bottom, so its value v gives the last row as m_CubeMax - v. The panel's paint maps both rows to
 * preview pixels and shades the rows left out in translucent gray. OK hands the band to the
 * controller, and OK and Cancel both reset to the full range before closing.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class CubeDividerDlg extends RxDialog {

	JPanel 		m_ImagePanel 		= new JPanel();
	JSlider 	m_UpperSlider		= new JSlider();
	JSlider 	m_LowerSlider		= new JSlider();
	private JLabel m_UpperValueLb;
	private JLabel m_LowerValueLb;
	private BufferedImage m_Image1;
	private BufferedImage m_Image2;

	protected ActionController m_Controller;

	/**
	 * First kept row, in full-image row units from 0 to m_CubeMax; the upper slider's listener
	 * writes it.
	 */
	private int m_MinY; 
	/**
	 * Last kept row; a lower slider value v gives m_CubeMax - v.
	 */
	private int m_MaxY; 
	/**
	 * Pixel height of the scaled preview; paint uses it to map row numbers onto the panel.
	 */
	private int m_RelativeCubeMax; 
	/**
	 * Highest row index (imageMax - 1); paint divides by it, so setImage must have set it to a
	 * nonzero value before the panel paints.
	 */
	private int m_CubeMax; 

	private ChangeListener m_UpperSliderListener;
	private ChangeListener m_LowerSliderListener;

	public CubeDividerDlg( Frame frameParent, ActionController controller) {
		super(frameParent, ResImg3D.L_DATA_RANGE, true, true);
		m_Controller = controller;
		createGUI();
	}

	private void createGUI() {

		Container contentPane = getContentPane();

		contentPane.add( PanelFactory.createFillerY() );

		JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);


		JPanel imageContainer = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);


		m_ImagePanel = new JPanel() {

			@Override
			public void paint(Graphics g) {
				super.paint(g);

				int w1 = 0;
				int w2 = 0;

				// Rows are scaled with integer division, which truncates. For example, with
				// m_CubeMax 499 and a 300 px preview, row 100 maps to 30000/499 = 60 and row 400
				// maps to 120000/499 = 240.
				int min = m_MinY * m_RelativeCubeMax / m_CubeMax;
				int max = m_MaxY * m_RelativeCubeMax / m_CubeMax;

				Graphics2D g2 = (Graphics2D)g;

				if( m_Image1 != null) {
					w1 = m_Image1.getWidth();

					g.drawImage( m_Image1, 0, 0, null);
					if( m_Image2 != null) {
						w2 = m_Image2.getWidth();
						// The second image sits 10 px to the right of the first, matching the 10
						// px gap that setImage adds when it fits the width.
						g.drawImage( m_Image2, w1 + 10, 0, null);
					}
					Composite composite = g2.getComposite();

					float alpha = 0.5f;
					int type = AlphaComposite.SRC_OVER;

					// Half alpha with SRC_OVER lets the image stay visible under the gray shading
					// of the rows left out.
					AlphaComposite composite1 = AlphaComposite.getInstance( type, alpha);

					g2.setComposite( composite1);

					g2.setColor( Color.GRAY);

					// anteriore	
					g2.fillRect( 0, 0, w1, min);
					// posteriore
					g2.fillRect( 0, max, w1, m_Image1.getHeight());

					if( m_Image2 != null) {
						// anteriore	
						g2.fillRect( w1 + 10, 0, w2, min);
						// posteriore
						g2.fillRect( w1 + 10, max, w2, m_Image2.getHeight());
					}

				}
			}

		};
		m_ImagePanel.setAlignmentX( Component.LEFT_ALIGNMENT);
		m_ImagePanel.setAlignmentY( Component.TOP_ALIGNMENT);
		m_ImagePanel.setMinimumSize( new Dimension( 450, 300));
		m_ImagePanel.setPreferredSize( new Dimension( 450, 300));
		m_ImagePanel.setMaximumSize( new Dimension( 450, 300));
		m_ImagePanel.setSize( new Dimension( 450, 300));
		m_ImagePanel.setBackground( Color.BLACK);


		m_ImagePanel.setBorder( BorderFactory.createEtchedBorder());

		imageContainer.add( m_ImagePanel);

		basePanel.add( imageContainer);

		JPanel upperSliderPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);

		m_UpperValueLb = new JLabel( "0");
		m_UpperValueLb.setAlignmentX( JLabel.CENTER_ALIGNMENT);
		ImageIcon icon = ResImg.loadIcon( "d_threshold_down.png");
		JLabel iconlabel = new JLabel( icon);
		iconlabel.setAlignmentX( JLabel.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize( m_UpperSlider, 60, 100);
		// The 0..500 range holds only until setImage sets the real maximum. Inverting the slider
		// puts 0 at the top, so the thumb moves the same way as the image rows.
		m_UpperSlider = new JSlider( JSlider.VERTICAL, 0, 500, 0);
		m_UpperSlider.setInverted( true);
		m_UpperSlider.setMaximumSize( new Dimension( 20, 300));
		m_UpperSlider.setAlignmentX( JSlider.CENTER_ALIGNMENT);
		m_UpperSlider.setAlignmentY( JSlider.TOP_ALIGNMENT);


		m_UpperSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = m_UpperSlider.getValue();
				m_MinY = value;
				m_UpperValueLb.setText( ""+m_MinY+"");
				// If the first row passes the last, the lower slider is set to m_CubeMax - value.
				// Its listener then gives m_MaxY = value, so the two rows meet instead of
				// crossing.
				if( m_MaxY < m_MinY)
				{
					m_LowerSlider.setValue( m_CubeMax - value);	
				}

				// OK is enabled only when the band is wider than 3 rows. With a first row of 10, a
				// last row of 13 disables OK and a last row of 14 enables it.
				if( (m_MaxY - m_MinY) > 3)
				{
					m_ButtonOK.setEnabled( true);
				}
				else
				{
					m_ButtonOK.setEnabled( false);
				}

				repaint();
			}
		};

		m_UpperSlider.addChangeListener( m_UpperSliderListener);


		upperSliderPanel.add( m_UpperValueLb);
		upperSliderPanel.add( m_UpperSlider);
		upperSliderPanel.add( iconlabel);	

		basePanel.add( upperSliderPanel);

		JPanel lowerSliderPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);

		m_LowerValueLb = new JLabel( "0");
		m_LowerValueLb.setAlignmentX( JLabel.CENTER_ALIGNMENT);
		icon = ResImg.loadIcon( "d_threshold_up.png");
		iconlabel = new JLabel( icon);
		iconlabel.setAlignmentX( JLabel.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize( m_LowerSlider, 60, 100);
		// This slider is not inverted, so a value of 0 sits at the bottom and means the last row
		// is m_CubeMax.
		m_LowerSlider = new JSlider( JSlider.VERTICAL, 0, 500, 0);
		m_LowerSlider.setMaximumSize( new Dimension( 20, 300));
		m_LowerSlider.setAlignmentX( JSlider.CENTER_ALIGNMENT);
		m_LowerSlider.setAlignmentY( JSlider.TOP_ALIGNMENT);

		m_LowerSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = m_LowerSlider.getValue();
				m_MaxY = m_CubeMax - value;
				m_LowerValueLb.setText( ""+m_MaxY+"");

				// Moving the upper slider to m_MaxY lets its listener set m_MinY equal to m_MaxY,
				// so the band collapses instead of inverting.
				if( m_MaxY < m_MinY)
				{
					m_UpperSlider.setValue( m_MaxY);	
				}

				if( (m_MaxY - m_MinY) > 3)
				{
					m_ButtonOK.setEnabled( true);
				}
				else
				{
					m_ButtonOK.setEnabled( false);
				}

				repaint();
			}
		};

		m_LowerSlider.addChangeListener( m_LowerSliderListener);


		lowerSliderPanel.add( m_LowerValueLb);
		lowerSliderPanel.add( m_LowerSlider);
		lowerSliderPanel.add( iconlabel);	

		basePanel.add( lowerSliderPanel);

		add( basePanel);

		addOkCancelPanel();

		pack();

	}

	/**
	 * Both images are scaled by one factor, the smaller of 450/(total width + 10) and 300/height
	 * of the first image. For example, two 400×200 images give min(450/810, 300/200) ≈ 0.556, so
	 * each becomes about 222×111 px.
	 */
	public void setImage( BufferedImage image1, BufferedImage image2,
			int imageMax, int rangeMin, int rangeMax) {

		int height = 0;
		int width = 0;
		if( image1 != null)
		{
			width = image1.getWidth();		
			if( image2 != null)
			{
				width += image2.getWidth();				
			}
			// The 10 px gap is counted here even when only one image is given, so a single image
			// fits slightly narrower than 450 px.
			double wscale = 450D/(width + 10);
			double hscale = 300D/image1.getHeight();

			double scale = Math.min( wscale, hscale);

			AffineTransform transform = new AffineTransform();
			transform.scale( scale, scale);

			AffineTransformOp op = new AffineTransformOp( transform, AffineTransformOp.TYPE_BILINEAR);

			m_Image1 = op.filter( image1, null);

			if( image2 != null)
			{
				m_Image2 = op.filter( image2, null);
				width = m_Image1.getWidth() + m_Image2.getWidth() + 10;
			}
			else
			{
				width = m_Image1.getWidth();
			}
			



			height = m_Image1.getHeight();

			m_ImagePanel.setMinimumSize( new Dimension( width, height));
			m_ImagePanel.setPreferredSize( new Dimension( width, height));
			m_ImagePanel.setMaximumSize( new Dimension( width, height));
			m_ImagePanel.setSize( new Dimension( width, height));

		}
		else if( image2 != null)
		{
			width = image2.getWidth();

			double wscale = 450D/(width + 10);
			double hscale = 300D/image2.getHeight();

			double scale = Math.min( wscale, hscale);

			AffineTransform transform = new AffineTransform();
			transform.scale( scale, scale);

			AffineTransformOp op = new AffineTransformOp( transform, AffineTransformOp.TYPE_BILINEAR);

			// When only the second image is given, it goes into the first slot, and paint draws it
			// at x = 0.
			m_Image1 = op.filter( image2, null);

			width = m_Image1.getWidth();

			height = m_Image1.getHeight();

			m_ImagePanel.setMinimumSize( new Dimension( width, height));
			m_ImagePanel.setPreferredSize( new Dimension( width, height));
			m_ImagePanel.setMaximumSize( new Dimension( width, height));
			m_ImagePanel.setSize( new Dimension( width, height));
		}

		// If both images are null, the height stays 0, and paint then maps every row to pixel 0.
		m_RelativeCubeMax = height; 
		// -1 perch√® l'immagine parte da 0
		m_CubeMax = imageMax - 1; 

		m_MinY = rangeMin; 
		m_MaxY = rangeMax; 

		// The listeners are detached so that the setValue calls below do not overwrite m_MinY or
		// m_MaxY or toggle OK. They are attached again once the sliders are in place.
		m_UpperSlider.removeChangeListener( m_UpperSliderListener);
		m_LowerSlider.removeChangeListener( m_LowerSliderListener);

		// Both maxima equal m_CubeMax, so the lower slider value m_CubeMax - m_MaxY stays within
		// range whenever rangeMax is between 0 and m_CubeMax.
		m_UpperSlider.setMaximum( imageMax - 1);
		m_LowerSlider.setMaximum( imageMax - 1);

		m_UpperSlider.setValue( m_MinY);
		m_LowerSlider.setValue( m_CubeMax - m_MaxY);

		m_UpperSlider.addChangeListener( m_UpperSliderListener);
		m_LowerSlider.addChangeListener( m_LowerSliderListener);

		m_UpperValueLb.setText( ""+m_MinY+"");
		m_LowerValueLb.setText( ""+m_MaxY+"");

		// OK is enabled here whatever the band width; the width check runs only once a slider
		// moves.
		m_ButtonOK.setEnabled( true);
	}

	@Override
	protected void onOK() {

		// The controller receives full-image row numbers, not preview pixels.
		m_Controller.setDataRange( m_MinY, m_MaxY);

		// These resets run with the listeners attached: the upper slider at 0 sets m_MinY to 0,
		// and the lower slider at 0 sets m_MaxY to m_CubeMax. The assignments below give the same
		// full range.
		m_UpperSlider.setValue( 0);
		m_LowerSlider.setValue( 0);

		m_MinY = 0;
		m_MaxY = m_CubeMax;

		m_ButtonOK.setEnabled( true);
		
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onCancel() {

		// Cancel resets the same way as OK but never calls the controller, so the chosen band is
		// dropped.
		m_UpperSlider.setValue( 0);
		m_LowerSlider.setValue( 0);

		m_MinY = 0;
		m_MaxY = m_CubeMax;

		m_ButtonOK.setEnabled( true);

		dispose();
	}

}
