/*
 * Abstract base for non-modal image adjustment dialogs. The constructor stores the listener and
 * source, keeps a copy of the given image beside the image itself, and can build a lookup table
 * and LookupOp for the image's bit depth. It then calls the subclass's create_GUI. Cancelling
 * tells the listener the adjustment was rejected and closes the dialog.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public abstract class AdjustmentDlg extends RxDialog
{
	protected BufferedImage        m_OrigImage;
	protected BufferedImage        m_ProcessedImage;
	protected int                  m_BitDepth;
	protected LookupTable          m_LookupTable;
	protected LookupOp             m_LookupOp;
	protected IAdjustListener      m_AdjustListener;
	protected Component         m_Source;
	
	private static final boolean IS_MODAL = false; 
	
	public AdjustmentDlg(Frame        owner,
				         String       title,
				         Component source,
				         IAdjustListener  adjustListener,				         
				         BufferedImage  image, boolean bLut)
	{
		super(owner, title, IS_MODAL);		
		
		m_AdjustListener = adjustListener;
		m_Source         = source;
		// With a null image, m_BitDepth stays 0 and both image fields stay null, so a lookup table
		// requested then is built for depth 0.
		if (image != null)
		{
			m_BitDepth       = ImageTools.getBitDepth(image);
			m_OrigImage      = ImageTools.copyImageData(image, null, m_BitDepth);
			m_ProcessedImage = image;
		}
						
		if (bLut)
		{
			m_LookupTable = Lut.createLookupTable(m_BitDepth);
			m_LookupOp = new LookupOp(m_LookupTable, null);	
		}
		
		// This runs inside the superclass constructor, before the subclass constructor body, so
		// create_GUI cannot rely on state the subclass sets there.
		create_GUI();
	}
	
	public void onCancel()
	{		
		if (m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();
		
		dispose();
	}
	
	public abstract void onOK();
	
	protected int getHelpCode()
	{
		return 0;
	}
	
	
	public abstract void mouseDragged(int deltaX, int deltaY);
	
	protected abstract void create_GUI();
	
	protected boolean isGlobalAdjustment()
	{
		return false;
	}
	
	protected double getFieldValue(RxTextField field)
	{		
		String s = field.getText();	
		// Empty or unparseable text gives -1, which callers cannot tell apart from a typed -1.
		double val = -1;
		
		try
		{						
			val = Double.parseDouble(s);					
		}
		catch(Throwable e){}
		
		return val;
	}
	
	protected int getFieldIntValue(RxTextField field)
	{		
		double d = getFieldValue(field);
		// The cast truncates toward zero: "3.9" gives 3 and "-2.5" gives -2.
		int val  = (int)d;
		
		return val;
	}
}
