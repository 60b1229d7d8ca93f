package vallanix.monitoring;

import java.awt.Frame;
import java.util.LinkedList;

import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;

/**
 * Frame for displaying images in Diagnostic resource module. Forces pan mode
 * as default mode for the image controls. Additionally the title panel is
 * shown.
 */
class ReportImageFrame extends MultiImageFrame
{
	public ReportImageFrame( Frame parent, IImagingProxy proxy )
	{
		super( parent, proxy );

		// The title panel is shown for every frame of this type.
		m_ShowTitlePanel = true;
	}

	public LinkedList<ImageControl> getImageControls()
	{
		return m_ImageControls;
	}

	public LinkedList<CDecodedImage> getImages()
	{
		return m_Images;
	}

	/**
	 * Pan mode is reapplied to all controls after every add, since the parent may create new
	 * controls.
	 */
	@Override
	public void addImageToFrame( CDecodedImage cdimage )
	{
		super.addImageToFrame( cdimage );

		if( m_ImageControls != null )
		{
			for( ImageControl ctrl : m_ImageControls )
				ctrl.setPanMode( true );
		}
	}

	/**
	 * Replaces the parent default with pan mode. Unlike addImageToFrame, this does not guard
	 * against a null control list.
	 */
	@Override
	public void setDefaultMode()
	{
		for( ImageControl ctrl : m_ImageControls )
			ctrl.setPanMode( true );
	}
}
