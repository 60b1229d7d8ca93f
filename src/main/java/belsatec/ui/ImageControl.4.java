package belsatec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import javax.swing.JScrollBar;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxDialog;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

/**
 * Panel that shows one image view and its toolbars. It opens the adjustment dialogs and applies
 * accepted image operations to the view image, and for some operations to every view in
 * m_ImageViewStack.
 */
public class ImageControl extends javax.swing.JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
{
	protected ImageView m_ImageView;
        /**
         * Views that image operations and display toggles are applied to together; m_ImageView is
         * the one shown.
         */
        private java.util.ArrayList<ImageView> m_ImageViewStack = new java.util.ArrayList<ImageView>(); 
	protected TitlePanel m_TitlePanel;
	private javax.swing.JPanel m_PrevNextPanel;
	private javax.swing.JPanel m_IpToolBarPanel;
	private javax.swing.JButton m_ButtonMaximize;

	/**
	 * Records whether the toolbar was visible before maximizing, so restoring hides it again only
	 * when it was hidden before.
	 */
	private boolean m_IpToolBarVisibleBeforeMax;
	private boolean m_Maximized;

	protected javax.swing.JButton m_UnsharpButton;
	protected javax.swing.JToggleButton m_ButtonPseudoColors;
	protected javax.swing.JToggleButton m_ButtonOptimizeContrast;
        
	private AdjustmentDlg m_AdjustmentDlg;
        protected ImageOpHistoryDlg m_ImageOpHistoryDlg;

	public MultiImageFrame m_Parent;
	protected java.awt.Frame m_ParentFrame;
	private CephFilterListener m_CephFilterListener;

	private UndoController m_UndoController;
	
	/**
	 * Used for operation code 9; replaced each time such an adjustment is accepted.
	 */
	private int m_nSharpenFilterRadius = 3;
	private double m_SharpenFilterAmount = 1.3;

	//cursors
	private static java.awt.Cursor m_HandCursor;
	
	static
	{
		m_HandCursor = belsatec.res.img.ResImg.getCursor("c_hand.gif");
	}

	protected boolean m_RefreshMainFrame = false;

	private JScrollBar m_StackScrollBar;
	
	/**
	 * Opens the levels dialog for the display image. Only 8, 16 and 24 bit depths are accepted;
	 * any other depth shows a warning and opens nothing.
	 */
	public void setAdjustLevelsMode(boolean bSet)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		// Any previous mode or dialog is ended first, even when bSet is false.
		setDefaultMode();
		
		if(!bSet)
		{	
			return;
		}
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null)
		{
			return;
		}		
			
		int depth = sellemex.tools.ImageTools.getBitDepth(image);
		
		if(depth != 8 && depth != 16 && depth != 24)
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.E_UNSUPPORTED_BIT_DEPTH + ": " + String.valueOf(depth), belsatec.res.img.ResImg.L_ADJUST_LEVELS, javax.swing.JOptionPane.WARNING_MESSAGE);
			
			return;
		}
                
                boolean bPseudoOn = m_ImageView.getViewImage().isPseudoColored();
		m_AdjustmentDlg = new LevelsDlg(m_ParentFrame, null, this, m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), bPseudoOn);
		
		setAdjustMode(1, false);
	}
        
        /**
         * Shows the operation history dialog next to the panel. Unlike the other modes, this does
         * not call setDefaultMode.
         */
        protected void setImageOpHistoryMode(boolean bSet)
	{	        
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{	
			return;
		}
                
                CDecodedImage cdimage = m_ImageView.getViewImage();
		m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, cdimage, m_UndoController);
                
                if( m_ImageOpHistoryDlg != null ) {
                        moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
                }
                   
                m_ImageOpHistoryDlg.setVisible( true );
	}
        
	public void setAdjustContrastBrightnessMode(boolean bSet, boolean showOkCancelPanel)
	{
		if(m_ImageView == null)
		{
			return;
		}

		setDefaultMode();
		
		if(!bSet)
		{
			return;
		}
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null)
		{
			return;
		}
                
                // For a dialog without OK/Cancel, the stack scrollbar is disabled so the stack
                // can't change during the adjustment. closeAdjustmentDlg or adjustmentDone enable
                // it again.
                if(!showOkCancelPanel && m_StackScrollBar != null) {
                    m_StackScrollBar.setEnabled(false);
                }
			
		m_AdjustmentDlg = new ContrastBrightnessDlg(m_ParentFrame, null, showOkCancelPanel, this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}

	/**
	 * Local contrast accepts only 8 or 16 bit images. It prefers the processed image, so it works
	 * on data that has already been processed.
	 */
	public void setAdjustLocalContrast(ActionEvent e)
	{
		if(m_ImageView == null)
		{
			return;
		}
				
		int depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getDisplayImage());
					
                if((depth != 8 && depth != 16))
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
                                        belsatec.res.img.ResImg.L_LOCAL_CONTRAST_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		System.out.println("ImageControl:setAdjustLocalContrast:depth:" + depth);

		setDefaultMode();
		
                java.awt.image.BufferedImage image = m_ImageView.getViewImage().getProcessedImage();
                
                if(image == null)
		{
                    // No processed image yet: use a copy of a 16-bit original, otherwise the display image.
                    depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());
                    
                    // A 16-bit original is copied and stored as the processed image. This keeps
                    // the full depth and leaves the original unchanged.
                    if( depth == 16) {
                        image = sellemex.tools.ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
                        sellemex.tools.ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), image, depth);
                        m_ImageView.getViewImage().setProcessedImage(image);
                    }
                    else {
                        image = m_ImageView.getViewImage().getDisplayImage(false);
                    }
                    
                    if(image == null){
			return;
                    }
                }
                
			
                m_AdjustmentDlg = new LocalContrastDlg(m_ParentFrame, (java.awt.Component)e.getSource(), this, image, m_ImageView, getActiveROI());
                setAdjustMode(1, true);
                
	}

	public void setAdjustPrintCrop(boolean bSet, boolean showOkCancelPanel)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			
			return;
		}
				
		setShowAnnotationsMode(true);
		m_ImageView.setShowPrintCrop(true);
		setDrawMode(51, bSet);
	}

	public void setAdjustROIs(boolean bSet)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{
			// Annotations are kept selected while the main frame is being refreshed.
			if(!m_RefreshMainFrame)
			m_ImageView.deselectAnnotations();
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			
			return;
		}
		
		if(!m_RefreshMainFrame)
		m_ImageView.deselectAnnotations();
		setShowAnnotationsMode(true);
		setROIMode(bSet);

	}


	public void setCephFilterMode()
	{
		if(m_ImageView == null)
		{
			return;
		}
				
		// Image type 2 is the only type this filter accepts; other types get a warning and no
		// listener is set.
		if(m_ImageView.getImageType() != 2)
		{
			javax.swing.JOptionPane.showMessageDialog(this, "Function is only for cephalometric images",
			belsatec.res.img.ResImg.L_CEPH_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
				
		int depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getDisplayImage());
					
		if(depth != 8 && depth != 16)
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
			belsatec.res.img.ResImg.L_CEPH_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_CephFilterListener == null)
		{
			m_CephFilterListener = new CephFilterListener();
		}
		
		setMode(m_CephFilterListener, m_HandCursor, true, true);
		
		m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, this, m_ImageView);
		setCephAdjustMode(1);
	}

	public void setAdjustUnsharpMaskMode(ActionEvent e)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		setDefaultMode();
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null)
		{
			return;
		}
		
		m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame, (java.awt.Component)e.getSource(), this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}

	/**
	 * Places the dialog at a corner of this panel on screen: 0 top-left below the title panel, 1
	 * top-right, 2 bottom-right, 3 bottom-left. Any other value moves it to 0,0.
	 */
	private void moveAdjustmentDialog(int corner, RxDialog dlg)
	{
		if(dlg != null)
		{
			Dimension dadj = dlg.getPreferredSize();
			Point ptScr = null;
			try
			{
				// getLocationOnScreen throws when the panel isn't showing; the dialog then stays
				// where it is.
				ptScr = this.getLocationOnScreen();
			}
			catch(Exception ex)
			{
				return;
			}
			Rectangle rc = this.getBounds();
			int rx1 = 0, ry1 = 0;
			int titleHeight = 0;
			
			if(m_TitlePanel != null)
			{
				titleHeight = m_TitlePanel.getHeight();
			}
						
			if(corner == 0)
			{
				rx1 = ptScr.x;
				ry1 = ptScr.y + titleHeight;            
			}
			else if(corner == 1)
			{
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y;            
			}
			else if(corner == 2)
			{
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y + rc.height - dadj.height;            
			}
			else if(corner == 3)
			{
				rx1 = ptScr.x;
				ry1 = ptScr.y + rc.height - dadj.height;            
			}
			
			dlg.setLocation(rx1, ry1);
		}
	}

	private void acceptAdjustment()
	{
		// An OverviewDlg is never accepted or closed through these paths.
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}

	public void adjustmentAccepted(sellemex.types.CImageOp cimageOp)
	{
		if( m_ImageView != null && m_ImageView.getViewImage() != null )
                {
                        CDecodedImage cdimage = m_ImageView.getViewImage();
                        boolean op8bit = true;
                        // The op goes into the visible image's history with the flag true; copies
                        // for the other stack images are added with false further down.
                        cdimage.addImageOp( cimageOp, true );
                        // For a smart-pan stack, every other smart-pan image in the stack gets its
                        // own clone of the accepted op, so all images in the stack stay processed
                        // the same way.
                        if (m_ImageViewStack != null && cdimage != null && cdimage.getCImage() != null && cdimage.getCImage().isSmartPanImage()){
                            for (ImageView imageView : m_ImageViewStack)
                            {
                                CDecodedImage hiddenCDImage = imageView.getViewImage();
                                if( hiddenCDImage != null && hiddenCDImage != cdimage && hiddenCDImage.getCImage().isSmartPanImage()){
                                    // Operation code 2 carries pseudo-color settings, so the
                                    // visible image's colors and points are copied to each hidden
                                    // image before the op is added. The copy is skipped if either
                                    // array is null.
                                    if (cimageOp.getOperationCode() == 2) {
					Color[] colors = cdimage.getCImage().getPseudoColors();
					Point2D[] points =cdimage.getCImage().getPseudoPoints();
					if (colors != null && points != null){
						hiddenCDImage.getCImage().setPseudoColors(colors);
						hiddenCDImage.getCImage().setPseudoPoints(points);
					}
                                    }
                                    // Each hidden image gets a separate clone, so no CImageOp
                                    // instance is shared between two histories.
                                    hiddenCDImage.addImageOp( cimageOp.cloneImageOp(), false );
                                }
                            }
                        }
                        // Operation code 9 stores the accepted radius and amount.
                        // applyUnsharpMaskFilter reuses them, and the button tooltip shows them,
                        // e.g. "(3,  1.3)" for the defaults.
                        if(cimageOp.getOperationCode() == 9)
			{
				m_nSharpenFilterRadius = (int)cimageOp.getFilterRadius();
				m_SharpenFilterAmount = cimageOp.getFilterAmount();                        
                        
                        String toolTip = belsatec.res.img.ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
                        toolTip += String.valueOf(m_nSharpenFilterRadius);
                        toolTip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
                        m_UnsharpButton.setToolTipText(toolTip);
			}
                        // Both branches finish through adjustmentDone, so the dialog is always
                        // disposed and the default mode restored, even when there is no view
                        // image.
                        adjustmentDone();
                }else{
                    adjustmentDone();
                }
			
	}

	public void adjustmentRejected()
	{
		adjustmentDone();
	}

	public void closeAdjustmentDlg()
	{
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			// On close, a global adjustment is kept and any other adjustment is cancelled.
			if(m_AdjustmentDlg.isGlobalAdjustment())
			{
				m_AdjustmentDlg.onOK();
			}
			else
			{
				m_AdjustmentDlg.onCancel();
			}

			m_AdjustmentDlg = null;
		}
		
                // The scrollbar is enabled again only when the toolbar panel is missing or hidden.
                if((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) ||  m_IpToolBarPanel == null) {
                    if(m_StackScrollBar != null){
                        m_StackScrollBar.setEnabled(true);
                    }
                }
	}

	/**
	 * Clears the cached display images of every stacked view so the new op shows. It then disposes
	 * the dialog, restores the default mode and refreshes the history and undo state.
	 */
	private void adjustmentDone()
	{
		if(m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
                {
                    for (ImageView imageView : m_ImageViewStack)
                    {
                        if (imageView.getViewImage() != null)
                                imageView.getViewImage().resetDisplayImage();
                        imageView.resetDisplayImage();
                    }
                }
		
		repaintFrame();
		
		if(m_AdjustmentDlg != null)
		{
			m_AdjustmentDlg.dispose();
		}
		
		m_AdjustmentDlg = null;
		
		setDefaultMode();
                if( m_ImageOpHistoryDlg != null ) {    
                    m_ImageOpHistoryDlg.update();
                }
		updateUndoRedoStatus();
                refreshMainFrameMode();
                
                if((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) ||  m_IpToolBarPanel == null) {
                    if(m_StackScrollBar != null){
                        m_StackScrollBar.setEnabled(true);
                    }
                }
	}
	
	/**
	 * Returns the first selected type-9 annotation with status 1. Returns null when none exists or
	 * when its corners fall outside the image.
	 */
	private CAnnotation getActiveROI()
	{
		if(m_ImageView != null)
		{
			CDecodedImage cdimage = m_ImageView.getViewImage();
			
			if(cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				
				java.util.LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
				
				if(cannotations != null)
				{
					for(CAnnotation cann : cannotations)
					{
						if(cann.getType() == 9)
						{
							if(cann.isSelected() && cann.getStatus() == 1)
							{		
                                                                if(cann != null && cann.getAnnotation() != null && !isROIInsideImage(cann.getAnnotation().getX1(), cann.getAnnotation().getY1(), cann.getAnnotation().getX2(), cann.getAnnotation().getY2())) {
                                                                    return null;
                                                                }
                                                                return cann;
							}
						}
					}
				}
			}
		}

		return null;
	}
        
         /**
          * All four coordinates must satisfy 0 <= x < width and 0 <= y < height. Without a view
          * image, width and height stay -1, so the result is false.
          */
         private boolean isROIInsideImage(int x1, int y1, int x2, int y2){
             int imgWidth = -1;
             int imgHeight = -1;
             
             if(m_ImageView != null && m_ImageView.getViewImage() != null) {

				imgWidth = m_ImageView.getViewImage().getWidth();
				imgHeight = m_ImageView.getViewImage().getHeight();
			}
             if(x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0)
             {
                 if(x1 < imgWidth && y1 < imgHeight && x2 < imgWidth && y2 < imgHeight) {
                    return true;
                }else
                 return false;
             }else
                 return false;
         }
	
	/**
	 * Adds the op to each view and calls adjustmentDone once per view, so the repaint and reset
	 * happen for every image.
	 */
	public void applyLowpassFilter()
	{	    
	    if(m_ImageViewStack != null)
	    {		
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = true;
                        // Each view gets its own CImageOp instance with the ROI from the visible
                        // image.
                        CImageOp cimageOp = new CImageOp(6, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			
			adjustmentDone();
                    }
	        }
            }
	}

	public void applyMedianFilter()
	{
	    if(m_ImageViewStack != null)
	    {        
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = false;
                        CImageOp cimageOp = new CImageOp(8, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			adjustmentDone();
                    }
	        }
            }
	}

	public void invert()
	{
	    if(m_ImageViewStack != null)
            {
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = false;
                        CImageOp cimageOp = new CImageOp(4, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			adjustmentDone();
                    }
                }
            }
                
	}

	public void applyUnsharpMaskFilter()
	{    
            if(m_ImageViewStack != null)
            {
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null)
                    {
                        CDecodedImage cdimage = imageView.getViewImage();
                        boolean op8bit = true;
                        CImageOp cimageOp = new CImageOp(9, getActiveROI());
                        cimageOp.setFilterRadius(m_nSharpenFilterRadius);
                        cimageOp.setFilterAmount(m_SharpenFilterAmount);
                        cdimage.addImageOp(cimageOp, op8bit);
                        adjustmentDone();
                    }
                }
            }
	}

	public void optimizeContrast(boolean bOptimizeContrast)
	{
		System.out.println("ImageControl::optimizeContrast() :" + bOptimizeContrast);
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			System.out.println("optimizeContrast: setting to " + bOptimizeContrast);
			if(m_ImageViewStack != null)
            {                
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView.getViewImage() != null) {
                        imageView.getViewImage().setOptimizeContrast(bOptimizeContrast);
                    }
                }
            }
			
			if(!bOptimizeContrast)
			{
				CDecodedImage img = m_ImageView.getViewImage();
				
				img.resetDisplayImage();
				m_ImageView.resetDisplayImage();				
			}
			
			setOptContrastMode(bOptimizeContrast, true);
			
			repaintFrame(true);
		}
	}
	
	public void optimizeContrastUpdateRefPoint(Point p)
	{
		if(m_ImageViewStack != null && p != null)
		{
			for (ImageView imageView : m_ImageViewStack)
                {
				if(imageView.getViewImage() != null) {
					imageView.setOptimizeContrastLastPoint(p);
				}
			}
		}
		repaintFrame(true);
	}

	public void showPseudocolors(boolean bSelected)
	{
		System.out.println("ImageControll::showPseudoColors() " + bSelected);
		if(bSelected && m_ImageView != null && m_ImageView.isRGBImage())
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
			belsatec.res.img.ResImg.TIP_PSEUDOCOLORS, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			// Unused; every stacked image gets bSelected whatever its current state is.
			boolean newState = bSelected != m_ImageView.getViewImage().isPseudoColored();
			
			if(m_ImageViewStack != null)
			{
				for (ImageView imageView : m_ImageViewStack)
                    {
					if(imageView.getViewImage() != null) {							imageView.getViewImage().setPseudoColored(bSelected);
					}
				}
			}
		}
		
		repaintFrame(true);
	}
	
    public void revertToOriginalDone()
	{
		// m_ImageView must be non-null here; this method does not check it.
		CDecodedImage cdimage = m_ImageView.getViewImage();
		
		if( cdimage != null )
		{
			m_ButtonOptimizeContrast.setSelected( false );
			m_ButtonPseudoColors.setSelected( false );
		
			cdimage.setModifiedFlag();
			repaintFrame();
			m_ImageView.resetDisplayImage();

			updateUndoRedoStatus();
			repaint();
		}
                
                refreshMainFrameMode();
        }

	public void revertToOriginal()
	{
		if(m_ImageView != null)
		{
			// The result is discarded; the undo controller is updated from the views before each
			// undo, redo or revert.
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.revertToOriginal();
		}
	}

	private void assignPhoto()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
		{
			m_Parent.assignPhoto(this);
		}
	}

	private void moveImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
		{
			m_Parent.moveImage(this);
		}
	}

	private void deleteImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_Parent.deleteImage(this);
		}
	}

	private void inactivateImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_Parent.inactivateImage(this);
		}
	}

	public void undoDone()
	{
		if(m_ImageView != null)
		{
                   m_ImageView.resetDisplayImage();
                    updateUndoRedoStatus();
                    
                    repaint();
    		}
                
                refreshMainFrameMode();
	}

	public void redoDone()
	{
		if(m_ImageView != null)
		{
                    
			m_ImageView.resetDisplayImage();
                    
                        updateUndoRedoStatus();
                    
			repaint();
		}
                
                refreshMainFrameMode();
	}
	
    public void editUndo()
	{
		if(m_ImageView != null)
		{
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.undo();
		}
	}

	public void editRedo()
	{
		if(m_ImageView != null)
		{
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.redo();
		}
	}
	
	private void closeImage()
	{
		CDecodedImage image = null;
		setIpToolBarVisible( false );
		setDefaultMode();
                closeOpHistoryDlg();
		
		if(m_ImageView != null)
		{
			image = m_ImageView.getViewImage();
		}
                
		// m_Parent must be set here; unlike the other parent calls, it isn't checked for null.
		m_Parent.removeImageCtrl(this, image);
		close();
	}
		
	public void toggleMaximize(boolean toggleParent)
	{
		if(m_Parent != null && toggleParent)
		{
			// When the parent refuses to maximize, the local state stays unchanged.
			if(!m_Parent.maximizeImageCtrl(this))
			{
				return;
			}
		}
		
		if(!m_Maximized)
		{
			m_IpToolBarVisibleBeforeMax = m_IpToolBarPanel.isVisible();
			m_Maximized = true;
			
			m_PrevNextPanel.setVisible(true);

			
			m_ButtonMaximize.setIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16.png"));
			
			m_ButtonMaximize.setRolloverIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16_h.png"));
		
			m_ButtonMaximize.setSelectedIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16_s.png"));
			
			setIpToolBarVisible(true);
			
			m_ImageView.zoomToFit();
			m_ImageView.resized(true);
		}
		else
		{
			m_Maximized = false;
			m_PrevNextPanel.setVisible(false);			
		
			m_ButtonMaximize.setIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16.png"));
			
			m_ButtonMaximize.setRolloverIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16_h.png"));
		
			m_ButtonMaximize.setSelectedIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16_s.png"));
			
			// The toolbar is hidden again only when it was hidden before maximizing; the flag is
			// then cleared.
			if(!m_IpToolBarVisibleBeforeMax)
			{
				setIpToolBarVisible(false);
			}
			
			m_IpToolBarVisibleBeforeMax = false;
		}		
	}

}
