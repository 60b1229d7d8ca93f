/*
 * Modal dialog for editing an image template: it shows the template's images as a grid of controls
 * in a TemplateFrame, lets the user pick a new grid layout, and opens TemplateParamDlg for a
 * double-clicked image. All parts share the template's list of CTemplateImage objects. Layout
 * changes add images for empty cells and give status 3 to images left without a cell. Exposure and
 * send orders are renumbered after a layout change or a change of an image's void flag, and
 * swapped between two images when one is edited by hand.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.LayoutChooserDlg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.StrTools;

import sellemex.tools.ImageView;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.TemplateImage;

public class TemplateEditorDlg extends RxDialog
{	
	/** linke obere Ecke (Bildschirmäquivalent) */
	private final static Point PT_MIN = new Point(5, 5);
	/** rechte untere Ecke (Bildschirmäquivalent) */
	private final static Point PT_MAX = new Point(1019, 763);
	/**
	 * The template's image list as returned by getCTemplateImages(); layout changes append to this
	 * same list object and the parameter dialog edits its elements in place.
	 */
	private LinkedList<CTemplateImage> m_CTemplateImages;
	private CTemplate m_CTemplate;
	private TemplateFrame m_TemplateFrame;
	private Frame m_Owner;
	private int m_nCurrentExpOrderPos = 0;
	private int m_nMaxExpOrder;
	private int m_nDeltaNewImage = PT_MIN.x;
	private int m_x0 = 0;
	private int m_y0 = 0;
	private int m_prevX;
	private int m_prevY;
	private CTemplateImage m_selectedImage = null;
	private boolean m_bSelectedOnDown = false;
	private IRxApplication m_App;
	
	/**
	 * Konstruktor 
	 * @param app
	 * @param owner
	 * @param ctemplate
	 */
	public TemplateEditorDlg(IRxApplication app, Frame owner, CTemplate ctemplate)
	{
		super(owner, AdmText.L_TEMPLATE_EDITOR, true, true);
		m_Owner = owner;
		m_App = app;
		m_CTemplate = ctemplate;
		m_CTemplateImages = m_CTemplate.getCTemplateImages();
		
		// create_GUI() must run first because it creates m_TemplateFrame, which the next line uses
		// to show the template's layout.
		create_GUI();
		m_TemplateFrame.setTemplateLayout(m_CTemplate);
		
		setLocationRelativeTo(owner);
	}

	/**
	 * die Komponenten zusammenbauen
	 * 
	 */
	private void create_GUI()
	{
		m_TemplateFrame = new TemplateFrame();
		JComponent tpanel = m_TemplateFrame.getMainPanel();
		// The editing area is 1024 x 768, reduced to 800 wide or 600 high in the application's
		// small X or small Y mode; each axis is checked separately, so 800 x 768 is possible.
		int sx = 1024;
		if (m_App.isInSmallXMode())
			sx = 800;
		int sy = 768;				
		if (m_App.isInSmallYMode())
			sy = 600;		
		Dimension size = new Dimension(sx, sy);
		LayoutTools.setComponentSize(tpanel, sx, sy);
		tpanel.setBorder(BorderFactory.createEtchedBorder());
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel tmp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tmp.add(tpanel);
		panel.add(tmp);
		
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(panel);
		addButtonPanel();
		this.pack();
		// Called after pack(), so weights are computed on components that already have their
		// laid-out size.
		m_TemplateFrame.setWeights();
	}
	
	private final void addButtonPanel()
	{
		Action actionLayout = new AbstractAction(ResImg.L_LAYOUT)
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectLayout();
			}			
		};
		JButton buttonLayout = new JButton(actionLayout);
		
		createOkCancelButtons();
		
		JComponent[] buttons = { buttonLayout, null, null, m_ButtonOK, m_ButtonCancel};
		JPanel buttonPanel = PanelFactory.createButtonPanel(buttons);
		add(buttonPanel);
	}
	
	private final JPanel createImageButtonPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 
		Action actionLayout = new AbstractAction(StrTools.getSmallString(ResImg.L_LAYOUT))
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelectLayout();
			}			
		};
		JButton button = new JButton(actionLayout);
		button.setAlignmentX(0.0f);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		
		panel.add(button);
		
		panel.add(Box.createRigidArea(new Dimension(0, 20)));
		
		return panel;
	}
	
	/**
	 * Prüft, ob für alle Bilder ein Aufnahmetyp gesetzt ist
	 * 
	 */
	protected final void onOK()
	{
		// Every image in the list is checked, including those given status 3 by a layout change;
		// the first with image type 0 shows a message and keeps the dialog open.
		for (CTemplateImage ctimage : m_CTemplateImages)
		{
			if (ctimage.getImageType() == 0)
			{
				JOptionPane.showMessageDialog(m_Owner, AdmText.M_SET_IMAGE_TYPES, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		dispose();
	}
	
	protected int getHelpCode()
	{
		return 410;
	}
	
	protected final void onCancel()
	{
		dispose();
	}
		
	/**
	 * Layout für das Bild wählen
	 * 
	 */
	private void onSelectLayout()
	{
		ImageLayout layout = m_TemplateFrame.getCurrentLayout();
		LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_Owner, layout);
		layoutDlg.setVisible(true);
		// Only a return value of 0 applies the choice; any other value leaves template and grid
		// unchanged.
		if (layoutDlg.getReturnValue() == 0)
		{
			try
			{
				layout = layoutDlg.getSelectedLayout();
				if (layout != null)
				{
					// The layout type is stored on the template before the grid is rebuilt, and
					// passing true renumbers exposure and send orders for the new grid.
					m_CTemplate.getTemplate().setLayoutType(layout.getLayoutType());
					boolean setExpOrder = true;
					m_TemplateFrame.changeImageLayout(layout, true);
					m_TemplateFrame.setWeights();
					repaint();
				}
			}
			catch (Throwable ex)
			{
				System.out.println(ex);
			}
		}
	}

	/**
	 * Template Eigenschaften bearbeiten
	 * @param source
	 * @param ctimage
	 */
	private void editTemplateImage(Component source, CTemplateImage ctimage)
	{
		// The image count is passed as the upper limit for the order fields, so with 7 images in
		// the list the fields allow at most 7.
		TemplateParamDlg paramDlg = new TemplateParamDlg(this, source, ctimage, m_CTemplateImages.size());
		
		// Order and void flag are read before the modal dialog opens, because setVisible(true)
		// blocks until it closes and its OK writes the new values into this same image.
		int expOrder = ctimage.getExposureOrder();
		boolean isVoid = ctimage.isVoid();
		paramDlg.setVisible(true);
		int newOrder = ctimage.getExposureOrder();
		// Orders stay unique by swapping: if the edited image moved from 2 to 4, the first other
		// image that still has a control and holds 4 gets 2. Images without a control are skipped,
		// and at most one image is changed.
		if (expOrder != newOrder)
		{
			for (CTemplateImage cti : m_CTemplateImages)
			{
				if (cti == ctimage || !m_TemplateFrame.hasControl(cti))
					continue;
				if (cti.getExposureOrder() == newOrder)
				{
					cti.setExposureOrder(expOrder);
					break;
				}
			}
		}
		
		ImageLayout layout = m_TemplateFrame.getCurrentLayout();
		boolean setExpOrder = false;
		// Full renumbering happens only when the void flag changed, since void images take no
		// number in setExpOrders; otherwise the hand-set orders are kept.
		if (isVoid != ctimage.isVoid())
			setExpOrder = true;
		m_TemplateFrame.changeImageLayout(layout, setExpOrder);
		m_TemplateFrame.zoomOneToOne();
		repaint();
		m_TemplateFrame.setWeights();
		repaint();
	}

	/**
	 * die maximale Belichtungsreihenfolge ermitteln
	 * 
	 */
	private void getMaxExpOrder()
	{
		// Scans all images in the list; an empty list leaves the maximum at 0.
		m_nMaxExpOrder = 0;
		Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
		while(it.hasNext())
		{
			CTemplateImage ctimage = it.next();
			m_nMaxExpOrder = Math.max(m_nMaxExpOrder, ctimage.getExposureOrder());		
		}
	}
	
	
	/**
	 * einen Rahmen für das anzuzeigende Template
	 *
	 */
	private class TemplateFrame extends MultiImageFrame
	{
		public TemplateFrame()
		{
			super(m_Owner, null);
			m_SetBorders = true;
			// One listener receives both button and motion events of the image panel and works on
			// the dialog's shared mouse fields.
			EditListener listener = new EditListener();
            m_ImagePanel.addMouseListener(listener);
            m_ImagePanel.addMouseMotionListener(listener);
			}			
		
		
		/**
		 * Ändert das Bildlayout
		 * @param layout das neue Bildlayout
		 * @param setExpOrder true, falls die Belichtungsreihenfolge neu gesetzt werden soll
		 */
		public void changeImageLayout(ImageLayout layout, boolean setExpOrder)
		{
			boolean resetTemplate = false;
			boolean ignoreEmpty = false;
			boolean showAnnotations = false;
			// resetTemplate is false, so the current template images are kept and the next call
			// assigns them to the controls of the new grid.
			super.setImageLayout(layout, resetTemplate);
			super.setTemplateImagesToControls();
			for (ImageControl ctrl : m_ImageControls)
			{
				int col = ctrl.getCol();
				int row = ctrl.getRow();
				// Each control left without an image gets a new one at its column and row with
				// image type 3, appended to the shared list.
				if (!ctrl.hasTemplateImage(ignoreEmpty))
				{
					TemplateImage timage = new TemplateImage();
					timage.setX(col);
					timage.setY(row);
					timage.setImageType(3);
					CTemplateImage ctimage = new CTemplateImage(timage);
					m_CTemplateImages.add(ctimage);
					ctrl.setCTemplateImage(ctimage, showAnnotations);
				}
			}
			// Bilder ohne Steuerelement im neuen Layout als gelöscht markieren
			for (CTemplateImage ctimage : m_CTemplateImages)
			{
				// Images are never removed from the list; those that lost their cell stay in it
				// with status 3, so the list only grows across layout changes.
				ImageControl ctrl = findControlByTemplateImage(ctimage);
				if (ctrl == null)
					ctimage.getTemplateImage().setStatus(3);
			}
			
			if (setExpOrder)
				setExpOrders();
			
			setWeights();
		}
		
		public void repaint()
		{
			repaintFrame();
		}

		public ImageControl getControlAt(int x, int y)
		{
			return super.findControlAt(x, y);
		}
		
		/** false for images without a control, i.e. those marked deleted by a layout change */
		private boolean hasControl(CTemplateImage ctimage)
		{
			return findControlByTemplateImage(ctimage) != null;
		}
		
		public void setWeights()
		{
			super.setWeights();
		}
		
		/**
		 * Belichtungsreihenfolge und Versendereihenfolge neu setzen
		 * 
		 */
		public void setExpOrders()
		{
			// For layout type 1 numbering follows the order of m_ImageControls; for all other
			// types it goes row by row, left to right.
			if (m_ViewLayout.getLayoutType() == 1)
			{
				int expOrder = 1;
				for (ImageControl ctrl : m_ImageControls)
				{
					CTemplateImage timage = ctrl.getImageView().getCTemplateImage();
					if (timage == null)
						continue;
					if (!timage.isVoid())
					{
						timage.setSendOrder(expOrder);
						timage.setExposureOrder(expOrder++);				
					}
				}
			}
			else
			{
				int maxRow = 0;
				// Each entry of getLayout() is read as the row count of one column, so the tallest
				// column sets maxRow. For {2, 3} the order is row 1 col 1, row 1 col 2, row 2 col
				// 1, row 2 col 2, row 3 col 2.
				int[] layout = m_ViewLayout.getLayout();
				for (int n = 0; n < layout.length; n++)
					maxRow = Math.max(maxRow, layout[n]);
				int expOrder = 1;
				for (int row = 1; row <= maxRow; row++)
				{
					for (int col = 1; col <= layout.length; col++)
					{
						ImageControl ctrl = findControlByRowAndCol(row, col);
						if (ctrl == null)
							continue;
						ImageView view = ctrl.getImageView();
						if (view == null)
							continue;
						CTemplateImage timage = view.getCTemplateImage();
						if (timage == null)
							continue;
						// Void images are skipped and keep their old values; the counter advances
						// only for non-void images, so numbers run from 1 without gaps and send
						// order equals exposure order.
						if (!timage.isVoid())
						{
							timage.setSendOrder(expOrder);
							timage.setExposureOrder(expOrder++);				
						}
					}
				}
			}
		}		
	}
	
	private class EditListener implements MouseListener, MouseMotionListener
	{
        /**
         * Shift, Ctrl or the right mouse button count as a multi-selection gesture.
         */
        private boolean multiSelect(MouseEvent e)
        {
            return e.isShiftDown() || e.isControlDown() || SwingUtilities.isRightMouseButton(e);
            }
        
        public void mousePressed(MouseEvent e)
        {
        	// The press point becomes both the start point and the previous point.
        	m_bSelectedOnDown = false;
        	m_prevX = m_x0 = e.getX();
        	m_prevY = m_y0 = e.getY();

            if (m_nCurrentExpOrderPos == 0) 
                return;
        }           

        public void mouseReleased(MouseEvent e)
        {
        	}

        public void mouseClicked(MouseEvent e)
        {
        	// A double click opens the parameter dialog for the image under the cursor; clicks
        	// outside any control, or on a control without an image, do nothing.
        	if (e.getClickCount() == 2)
        	{
        		ImageControl ctrl = m_TemplateFrame.getControlAt(e.getX(), e.getY());
	            if (ctrl != null)
	            {
	            	CTemplateImage ctimage = ctrl.getImageView().getCTemplateImage();
	    	   		if (ctimage != null)
	    	   		{
	    	   			editTemplateImage(ctrl, ctimage);
	                }
	            }
        	}
            
            if (m_nCurrentExpOrderPos > 0)
            {
                }
            else 
            if (m_bSelectedOnDown)
            {
                }
            }
            
        	public void mouseEntered(MouseEvent e) {}

	        public void mouseExited(MouseEvent e) {}

	        // Mouse Motion Listener

	        public void mouseDragged(MouseEvent e)
	        {
	            }

	        public void mouseMoved(MouseEvent e)
	        {
	            }
	        }
}
