/*
 * Shows the currently selected images from a supplied image list in a grid frame built on
 * MultiImageFrame. updateSelection syncs m_ImageSelection with each image's own selected flag.
 * update_GUI rebuilds the frame by clearing its lists, choosing an ImageLayout from m_Config by
 * selection count, and adding each image. After every add, each image control is switched on the
 * Swing event thread into pan mode, and overview mode is turned on when its zoomed image exceeds
 * its panel. When no image remains, the overview listener is notified and, if it is a
 * DRImagingModule, its DR tab is shown.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;

import renvitec.module.DRImagingModule;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;

public class ImageGridPanel extends MultiImageFrame {
    /**
     * Holds the caller's list itself, not a copy, so selection flags changed on those images are
     * visible to updateSelection.
     */
    private ArrayList<CDecodedImage> m_ArrImages;
    /**
     * Selected images in the order they were found, with no two sharing an image ID.
     */
    private final LinkedList<CDecodedImage> m_ImageSelection = new LinkedList<CDecodedImage>();
    // Grid size indexed by the number of images in the layout
    private Dimension[] m_config = {  
        new Dimension(1,1),
        new Dimension(1,1),
        new Dimension(2,1),
        new Dimension(2,2),
        new Dimension(2,2),
        new Dimension(3,2),
        new Dimension(3,2),
        new Dimension(4,2),
        new Dimension(4,2),
        new Dimension(3,3), 
        new Dimension(4,3),
        new Dimension(4,3),
        new Dimension(4,3),
        new Dimension(5,3),
        new Dimension(5,3),
        new Dimension(5,3)};	
        
    /**
     * Indexed by selection count, and the numbers in each array add up to their index, except
     * entry 0. update_GUI never reads entry 0, and it caps counts at 12.
     */
    protected ImageLayout[] m_Config = {
        new ImageLayout(new int[]{1}, 1),     // 0
    	new ImageLayout(new int[]{1}, 1),     // 1
    	new ImageLayout(new int[]{1, 1}, 1),  // 2
    	new ImageLayout(new int[]{2, 1}, 1), // 3
    	new ImageLayout(new int[]{2, 2}, 1), // 4
    	new ImageLayout(new int[]{2, 2, 1}, 1), // 5
    	new ImageLayout(new int[]{2, 2, 2}, 1), // 6
    	new ImageLayout(new int[]{3, 2, 2}, 1), // 7
    	new ImageLayout(new int[]{3, 3, 2}, 1), // 8
    	new ImageLayout(new int[]{3, 3, 3}, 1), // 9
    	new ImageLayout(new int[]{4, 3, 3}, 1), // 10
    	new ImageLayout(new int[]{4, 4, 3}, 1), // 11
    	new ImageLayout(new int[]{4, 4, 4}, 1)  // 12
    };	
	
    public ImageGridPanel(Frame parent, IImagingProxy imagingproxy, IImgOverviewListener imgOverviewListener, IRxApplication app) {
		super(parent, imagingproxy, null, imgOverviewListener, app);
		m_PaintSelection = false;
		m_ImagePanel.setBackground(Color.BLUE);
		m_ShowTitlePanel = true;
    }
	
	public LinkedList<ImageControl> getImageControls() { return m_ImageControls; }
	public LinkedList<CDecodedImage> getImages() { return m_Images; }
	
	@Override
	public void addImageToFrame(CDecodedImage cdimage) {
		super.addImageToFrame(cdimage);
		if (m_ImageControls != null) {
			for (ImageControl ctrl : m_ImageControls) {
				if (ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null) {
			    	if (ctrl.getImageView().getViewImage().getImageType() == 2 ||
			    			ctrl.getImageView().getViewImage().getImageType() == 1) {
			    		ctrl.getImageView().zoomToFitWidth();
			    	}
				}
				setModes(ctrl);
			}
		}
	}
	
	@Override
	public void setDefaultMode() {
		for (ImageControl ctrl : m_ImageControls) {
			setModes(ctrl);
		}		
	}
	
	@Override
	public void removeImageCtrl(ImageControl ctrl, CDecodedImage image) {
		super.removeImageCtrl(ctrl, image);
		if (m_Images.isEmpty()) {
			image.setSelected(false);
			clearSelection();
			switchToBrowser();
		}
	}
	
	private void switchToBrowser() {
		 m_ImgOverviewListener.selectionChanged();
		 if (m_ImgOverviewListener instanceof DRImagingModule) {
			 ((DRImagingModule)m_ImgOverviewListener).setDRTab();
		 }
	}
	
	/**
	 * Runs later on the event thread and reads the panel bounds as they are then. For zoom 0.5 on
	 * a 2000x1000 image the zoomed size is 1000x500; in an 800x600 panel the width exceeds, so
	 * overview mode turns on. A panel with zero width or height always gets overview off.
	 * Exceptions are printed to standard output and swallowed.
	 */
	private void setModes(final ImageControl ctrl) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					ctrl.setPanMode(true);
					if (ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null) {
						double zoom					= ctrl.getImageView().getZoomFactor();
						int    origh				= ctrl.getImageView().getViewImage().getHeight();
						int	   origw				= ctrl.getImageView().getViewImage().getWidth();
						int    zoomh				= (int)(zoom*origh);
						int    zoomw				= (int)(zoom*origw);
						Rectangle r					= ctrl.getImagePanel().getBounds();
						if (r.height > 0 && r.width > 0 && (zoomh > r.height || zoomw > r.width)) {
							ctrl.setShowOverviewMode(true, null);
						} else {
							ctrl.setShowOverviewMode(false, null);
						}
					}
				} catch (Exception e) { e.printStackTrace(System.out); }
			}
		});
	}


    /**
     * The selection is emptied first, so updateSelection re-adds every selected image in list
     * order. update_GUI then runs even if updateSelection already rebuilt the frame.
     */
    public void setImages(ArrayList<CDecodedImage> arrImages) {
        m_ArrImages = arrImages;
        m_ImageSelection.clear();
        updateSelection(); 
        update_GUI();
    }

    public int getNumSelected() { return m_ImageSelection.size(); }
    
    public void clearSelection() {
    	m_ImageSelection.clear();
    	update_GUI();
    }

    /**
     * The first pass adds each selected image whose ID is not yet listed. size grows with each
     * add, so images added in this pass are also checked and a repeated ID is added once. The
     * second pass drops entries no longer flagged as selected.
     */
    public void updateSelection() {
        if (m_ArrImages == null) return;

        boolean bSelChange = false;

        int size = m_ImageSelection.size();
        int sizeImages = m_ArrImages.size();

        for (int i=0; i < sizeImages; i++) {
            if (m_ArrImages.get(i).isSelected()) {
                
                boolean bInList = false;
                int id = m_ArrImages.get(i).getImageID();

                for (int n=0; n < size && bInList == false; n++) {
                    CDecodedImage cdimage = m_ImageSelection.get(n);
                    if (cdimage.getImageID() == id)
                        bInList = true;
                }

                if (bInList == false) {
                    m_ImageSelection.add(m_ArrImages.get(i));
                    size++;
                    bSelChange = true;
                }
            }
        }

        // n advances only when nothing was removed, because remove(n) shifts the next entry into
        // slot n.
        for (int n=0; n < m_ImageSelection.size();) {
            CDecodedImage cdimage = m_ImageSelection.get(n);
            if (cdimage.isSelected() == false) {
                m_ImageSelection.remove(n);
                bSelChange = true;
            }
            else
                n++;
        }

        if (bSelChange)
            update_GUI();
    }

    private void update_GUI() {
    	super.clearLists();
        int size = m_ImageSelection.size();
        int index = 0;
        // An empty selection sets a one-image default layout and hands control back to the browser
        // instead of adding images.
        if(size < 1) {
        	setDefaultLayout(1);
        	switchToBrowser();
        	return;
        }
        // Extra images are not shown: 14 selected gives min(14, 12) = 12, layout {4,4,4}, and only
        // the first 12 images are added.
        size = Math.min(size, m_Config.length-1);
        ImageLayout layout = m_Config[size];
        setImageLayout(layout, true);
        for (int n=0; n < size; n++) {
            CDecodedImage cdimage = m_ImageSelection.get(n);
            addImageToFrame(cdimage);
        }
    }
}
