package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import sytavio.auxs.AuxStuff;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * Panel of toggle buttons that simulates an image selection.
 * 
 */
public class ImageSelectionMockup extends JPanel{

	private LinkedList<CImage> m_Selection;

	private Hashtable<JToggleButton, CImage> m_Buttons;

	private DentalRecord m_DR;

	private CImage m_PanImage;
	
	private CImage m_CephImage;
	
	private CImage m_PhotoImage;
	
	private CImage m_CBCTImage;
	
	
	private CImage m_IntraImage1;
	
	private CImage m_IntraImage2;

	/**
	 * Constructor.
	 * 
	 * @param DR the dr
	 */
	public ImageSelectionMockup(DentalRecord DR)
	{
		super();

		// Holds the selected images in the order they were toggled; the list is passed to the
		// record on every change.
		m_Selection = new LinkedList<CImage>();
		m_Buttons = new Hashtable<JToggleButton, CImage>();

		m_DR = DR;

		m_PanImage = createImage(1,1, 0);
		m_CephImage = createImage(2,2, 0);
		m_PhotoImage = createImage(3,4, 0);
		m_CBCTImage = createImage(3,5, 0);
		// Only the intraoral images carry a non-zero tooth mask, so only they can be matched to
		// teeth.
		m_IntraImage1 = createImage(3,3, 0x5000);
		m_IntraImage2 = createImage(4,3, 0xc7);

		setAlignmentX(Component.LEFT_ALIGNMENT);

		setAlignmentY(Component.TOP_ALIGNMENT);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		final Dimension max = new Dimension(10000,10000);

		setMaximumSize(max);

		JPanel buttons = AuxStuff.createVerticalBox();

		buttons.setBorder(BorderFactory.createTitledBorder("Selection Simulation"));

		buttons.add(createSelectionButton("Panoramic", m_PanImage));

		buttons.add(createSelectionButton("Cephalometric", m_CephImage));

		buttons.add(createSelectionButton("Computed Tomo", m_CBCTImage));

		buttons.add(createSelectionButton("Photo", m_PhotoImage));

		buttons.add(createSelectionButton("IntraOral 1", m_IntraImage1));

		buttons.add(createSelectionButton("IntraOral 2", m_IntraImage2));

		add(buttons);

	}

	/**
	 * Selection changed. Handler method called when the selected image list is changed.
	 */
	private void selectionChanged()
	{
		Iterator buttonIt;

		JToggleButton button;

		buttonIt = m_Buttons.keySet().iterator();

		while (buttonIt.hasNext())
		{
			button = (JToggleButton) buttonIt.next();

			// Each button state is reset from the list, so the buttons stay in step even after
			// clearSelection.
			button.setSelected(m_Selection.contains(m_Buttons.get(button)));
		}
		m_DR.setImageSelection(m_Selection);
	}

	/**
	 * Clears the selected image list.
	 */
	public void clearSelection()
	{
		
		m_Selection.clear();

		selectionChanged();
	}

	/** 
	 * Creates the selection button for a particular image. Creates one of the image selection
	 * toggle buttons.
	 *
	 * @param title Button title.
	 * @param image Image to toggle in selection list.
	 *
	 * @return Created toggle button.
	 */
	private JToggleButton createSelectionButton(String title, final CImage image)
	{
		JToggleButton button;

		button = new JToggleButton(title);

		Dimension d = new Dimension(200,40);

		button.setMinimumSize(d);

		button.setPreferredSize(d);

		button.setMaximumSize(d);

		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button toggles membership; contains and remove use the image's equals, so
				// one image appears at most once.
				if (!m_Selection.contains(image)){
					
					m_Selection.add(image);
					
				} else{
					
					m_Selection.remove(image);
				}
				selectionChanged();
			}
		});

		m_Buttons.put(button, image);

		return button;
	}
	
	
	/**
	 * Creates a single image. Creates a virtual image to simulate a single image from the case
	 * history.
	 *
	 * @param id Sequential id.
	 * @param type Image type.
	 * @param toothMask Tooth mask.
	 *
	 * @return Created image.
	 */
	private CImage createImage(int id, int type, int toothMask)
	{
		ImageInfo imageInfo = new ImageInfo();

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();

		LinkedList<ImageAttrib> imageAttributes = new LinkedList<ImageAttrib>();

		TransferImage transferImage = null;

		byte arrImage[] = null;

		LinkedList<CAnnotation> cannotations = new LinkedList<CAnnotation>();

		LinkedList<CImageOp> cimageOps = new LinkedList<CImageOp>();

		imageInfo.setImageID(id);

		imageInfo.setImageType(type);

		imageInfo.setToothMask(toothMask);

		// These images carry no pixel data and only their ids, types and tooth masks are set, so
		// they can be selected but not displayed.
		return(new CImage(imageInfo, imageParams, imageAttributes, transferImage, arrImage,
						  cannotations, cimageOps, null));
	}
	}
