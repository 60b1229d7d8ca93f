/*
 * Shows image thumbnails in a JList backed by m_arrImages, whose entries are single CDecodedImage
 * objects or collections that form image stacks. setImages copies the given images, while
 * setStackedImages keeps the caller's list. Both can clear the selection, fire a removal event for
 * the old contents and an add event for the new, and reset the renderer's image. ImgListModel
 * reads straight from m_arrImages. ImageListCellRenderer draws each entry, choosing the middle
 * image of a stack and scaling a display image to the viewport width.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

import belsatec.uikit.RxSimpleImagePanel;

import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class ImageList extends JList {
	private final ImgListModel m_listModel = new ImgListModel();
	private final ImageListCellRenderer m_renderer = new ImageListCellRenderer();
	private ArrayList<Object> m_arrImages;
	private final Color m_BackgroundColor = new Color(RxSettings.getGN(200,0xFF37373C));

	public ImageList() {
		this.setBackground(m_BackgroundColor);
		this.setModel(m_listModel);
		this.setCellRenderer(m_renderer);
		setLayoutOrientation(JList.VERTICAL);
		this.setAlignmentX(0.0f);
		this.setAlignmentY(0.0f);
		// By JList's rules, -1 makes each row's height come from the renderer's preferred size, so
		// rows can differ in height.
		this.setFixedCellHeight(-1);
	}
	
	public void setImages(ArrayList<CDecodedImage> arrImages) { setImages(arrImages, true); }
	
	public void setImages(ArrayList<CDecodedImage> arrImages, boolean bClearSelection) {
	    int size = 0;

		// The overridden clearSelection also resets the selected flag on every image in the old
		// list before it is replaced.
		if (bClearSelection) 
		    this.clearSelection();
		
		// The removal event is sent after the list is cleared, so listeners see the new size.
		if (m_arrImages != null && m_listModel != null && m_arrImages.size() > 0) {
		    size = m_arrImages.size();
		    m_arrImages = null;
		    m_listModel.contentsRemoved(size-1);
		}

		// The images are copied into a new list, so arrImages must not be null or addAll throws.
		m_arrImages = new ArrayList<Object>();
		m_arrImages.addAll(arrImages);
	
		if (m_arrImages != null && m_arrImages.size() > 0) 
		    m_listModel.contentsAdded(m_arrImages.size()-1);
		
		m_renderer.setImage(null);
	}

	public void setStackedImages(ArrayList<Object> arrImages) { setStackedImages(arrImages, true); }

	public void setStackedImages(ArrayList<Object> arrImages, boolean bClearSelection) {
	    int size = 0;

		if (bClearSelection) 
		    this.clearSelection();
		
		if (m_arrImages != null && m_listModel != null && m_arrImages.size() > 0) {
		    size = m_arrImages.size();
		    m_arrImages = null;
		    m_listModel.contentsRemoved(size-1);
		}

		// The caller's list is kept as is, so later changes to it reach the model without events.
		// A null list leaves the list empty.
		m_arrImages = arrImages;
	
		if (m_arrImages != null && m_arrImages.size() > 0) 
		    m_listModel.contentsAdded(m_arrImages.size()-1);
		
		m_renderer.setImage(null);
	}

	/**
	 * Reports the renderer's most recent width and height, which change each time a cell is
	 * rendered.
	 */
	public Dimension getCellSize() {
		return new Dimension(m_renderer.m_Width, m_renderer.m_Height);
	}

	/**
	 * Sets the renderer width and the fixed cell width, then fires a change over every row so all
	 * cells re-render.
	 */
	public void setCellSize(int nWidth, int nHeight) {
		m_renderer.setWidth(nWidth);
		this.setFixedCellWidth(nWidth);
		m_listModel.contentsChanged();
		this.repaint();
	}

	public boolean isEmpty() {
		if (m_arrImages==null || m_arrImages.size()==0)
			return true;
		
		return false;
	}

	/**
	 * The returned entry is either a CDecodedImage or a stack collection.
	 */
	public Object getSelectedImage() {
		int nIndex = this.getSelectedIndex();

		if (nIndex < 0) 
		    return null;
		
		Object o = m_listModel.getElementAt(nIndex);
		return o;
	}

	@Override
	public void clearSelection() {
		super.clearSelection();
		if (m_arrImages != null) {
			Iterator it;
			for (Object o : m_arrImages) {
				if (o != null && o instanceof CDecodedImage) {
					((CDecodedImage)o).setSelected(false);
				} else if (o != null && o instanceof Collection) {
					Collection<Object> c = (Collection<Object>)o;
					for (it = c.iterator(); it.hasNext();) {
						Object item = it.next();
						if (item != null && item instanceof CDecodedImage) {
							((CDecodedImage)item).setSelected(false);
						}
					}
				}
			}			
		}
	}

	/**
	 * Shallow copy: the entries are shared. A list must have been set first, since m_arrImages
	 * starts null.
	 */
	public ArrayList<Object> getCDImages() {
		return (ArrayList<Object>) m_arrImages.clone();
	}

	private class ImgListModel extends AbstractListModel {
		public Object getElementAt(int index) { 
		    if (m_arrImages == null) 
		        return null;
		    else
		        return m_arrImages.get(index); 
		}
		
		public int getSize() {
			if (m_arrImages == null)
				return 0;
			else
				return m_arrImages.size();
		}
		
		public void elementAdded(int nIndex) {
			fireIntervalAdded(this, nIndex, nIndex);
		}

		public void elementChanged(int nIndex) {
			fireContentsChanged(this, nIndex, nIndex);
		}
		
		public void contentsChanged() {
	        if (m_arrImages!=null)
	            fireContentsChanged(this, 0, m_arrImages.size() - 1);
		}
		
		/**
		 * Callers pass the old size minus one, so the event covers every former row.
		 */
		public void contentsRemoved(int max) {
	        fireIntervalRemoved(this, 0, max);
		}
		
		/**
		 * The range runs from 0 to the current size minus one of m_arrImages.
		 */
		public void contentsAdded(int max) {
	        if (m_arrImages != null)
	            fireIntervalAdded(this, 0, m_arrImages.size() - 1);
		}
	};

	/**
	 * The same component is reused to paint every cell, so the fields and the cached display image
	 * carry over from one cell to the next.
	 */
	class ImageListCellRenderer extends RxSimpleImagePanel implements ListCellRenderer {
		int m_Width;
		int m_Height;
		
		public ImageListCellRenderer() {
			super(true,true);
			this.setBackground(null);
			this.setPaintSelection(true);
			this.setOpaque(true);			
		}
		
		public void setWidth(int width) { m_Width = width; }
		public Rectangle getBounds() {
			getImgInsets();
			Rectangle r = super.getBounds();
			r.width = m_Width;
			return r;
		}
		
		/**
		 * Height is the display image height plus 22, so a 150-pixel thumbnail gives 172; with no
		 * image it is m_Height plus 22.
		 */
		public Dimension getPreferredSize() {
			BufferedImage displayImage = null;
			
			if (m_bThumbnail && m_CDImage != null) 
				displayImage = m_CDImage.getImageThumbnail();
			else
				displayImage = m_DisplayImage;
				
			if (displayImage==null) {
				return new Dimension(m_Width, m_Height+22);
			} else {
				return new Dimension(m_Width, displayImage.getHeight() + 22);				
			}
		}		

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Values that are neither images nor collections get a null component.
			if (value instanceof CDecodedImage || value instanceof Collection) {
				CDecodedImage cdimage = null;
				if (value instanceof CDecodedImage)
					cdimage = (CDecodedImage) value;
				else if (value instanceof Collection) {
					ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)value;
					if (imageStack.size() < 1) {
						m_CDImage = null;
						return this;
					}
					
					// A stack is shown by its middle image: size 5 gives index 2, and size 4 also
					// gives index 2.
					cdimage = imageStack.get(imageStack.size() / 2);
					cdimage.setShowStackFigure(true);
				}
				
				int id1 = 0;
				int id2 = 0;

				// The image is reloaded only when its ID differs from the current one, or when
				// none is loaded.
				if (m_CDImage != null) {
					id1 = m_CDImage.getImageID();
					id2 = cdimage.getImageID();
				}

				if (m_CDImage == null || id1 != id2) {
				    super.setImage(cdimage);
				}

				BufferedImage displayImage = null;
				
				if (m_bThumbnail && m_CDImage != null)
				    displayImage = m_CDImage.getImageThumbnail();
				else
				    displayImage = m_DisplayImage;

				Rectangle r				= getBounds();
				// Width comes from the viewport's visible extent when the list is scrolled,
				// otherwise from the list, then loses the image insets.
				m_Width                 = list.getWidth();
				if (list.getParent() instanceof JViewport) {
				    JViewport jp        = (JViewport)list.getParent();
				    m_Width             = jp.getExtentSize().width;
				}
				
				Insets insets           = getImgInsets();
				m_Width                 = m_Width - insets.left - insets.right;
				// A cached image is discarded when the available width has changed since it was
				// built, or when it does not match that width.
				if (m_PreviousSize.width != m_Width || (displayImage != null && displayImage.getWidth() != m_Width))			
					displayImage = null;
				
				// If the image exceeds the maximum thumbnail size in either dimension, the target
				// is maxSize; the drawn width is the smaller of that and the available width. With
				// maxSize 256 and a 1024x512 image, scale is min(0.25, 0.5) = 0.25, so compwidth
				// is 256. At 300 available it draws 256, and at 200 it draws 200.
				if (displayImage==null && m_Width > 0 && m_CDImage != null) {
					m_PreviousSize.width = m_Width;
					int imagew			= m_Width;
					CImage cimage		= m_CDImage.getCImage();
					double maxSize		= cimage.getMaxThumbnailSize();

					double scaleX		= maxSize/m_CDImage.getWidth();
					double scaleY		= maxSize/m_CDImage.getHeight();
					double scale		= Math.min(scaleX, scaleY);
					int compwidth		= cdimage.getWidth();
					if (scale < 1.0)
						compwidth = (int)maxSize;
					
					if (m_Width > compwidth)
						imagew			= compwidth;
				    displayImage = makeDisplayImage(imagew, 9999);
		            if (displayImage != null)  {
	                    // In thumbnail mode the result is cached on the image itself, otherwise in
	                    // the renderer.
	                    if (m_bThumbnail && cdimage != null) {
	                        cdimage.setImageThumbnail(displayImage);
	                    } else {
						    m_DisplayImage = displayImage;					    
	                    }

		                int neww = displayImage.getWidth();
		                int newh = displayImage.getHeight();
		        	}
				} 
				
				// m_Height feeds getPreferredSize; without an image it is 10, giving a 32-pixel
				// row.
				if (displayImage!=null) {
				    m_Height=displayImage.getHeight();
				} else {
					m_Height=10;
				}
				return this;
			}
			else {
			    return null;
			}
		}
	}
}
