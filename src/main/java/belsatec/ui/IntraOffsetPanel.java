/*
 * Shows an image and, for images of type 3, draws a green vertical marker whose position is a
 * percentage attribute stored on the image, and lets the user drag that marker. getOffsetX maps
 * the percentage onto the width between the left and right margins given by m_Offset.x. The inner
 * listener maps a mouse x back to a percentage, writes it into the image and repaints. A drag
 * starts only when the press happens while the crosshair cursor is showing. mouseMoved shows that
 * cursor within 7 px of the marker, in the left half of the panel.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import belsatec.uikit.RxSimpleImagePanel;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class IntraOffsetPanel extends RxSimpleImagePanel
{
	private static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR);
	
	public IntraOffsetPanel()
	{
		super( false, false);
		
		// A single instance serves both listener roles, so drag and cursor state are shared.
		OffsetListener listener = new OffsetListener();
		
		addMouseListener( listener);
		addMouseMotionListener( listener);
	}
	
	@Override
	public void paintComponent( Graphics g)
	{
		super.paintComponent( g);
		
		if ( m_CDImage == null)
		{
			return;
		}
		
		ImageInfo imageInfo = m_CDImage.getImageInfo();
		
		if ( imageInfo.getImageType() != 3)
		{
			return;
		}
		
		g.setColor( Color.GREEN);
		
		int x = getOffsetX();
		int y1 = m_Offset.y;
		// The marker spans from the top margin down to the bottom margin.
		int y2 = getHeight() - m_Offset.y;
				
		g.drawLine( x, y1, x, y2);
	}
	
	private int getOffsetX()
	{
		// attribute 10 holds the tooth offset in percent of the image width
		int toothOffset = m_CDImage.getCImage().getIntAttrib( CImage.AT_LEFT_OFFSET);
		
		// Negative stored values are treated as 0, which puts the marker at the left margin.
		if ( toothOffset < 0)
		{
			toothOffset = 0;
		}
		
		// With width 220, m_Offset.x 10 and 25 percent, x = 10 + 200 × 25 / 100 = 60.
		int x = m_Offset.x + ( int)( ( getWidth() - ( 2 * m_Offset.x)) * toothOffset / 100.0);
		
		return x;
	}
	
	private class OffsetListener implements MouseListener, MouseMotionListener
	{
		private boolean m_Dragging = false;
		private Cursor m_CurrentCursor = DEFAULT_CURSOR;
		
		/**
		 * Inverse of getOffsetX, truncated to an int: x = 60 on a 220 px panel with 10 px margins
		 * gives (50 × 100) / 200 = 25.
		 */
		private int getPosFromPt( int x)
		{
			int width = getWidth() - 2 * m_Offset.x;
			int pos = ( int)( ( ( x - m_Offset.x) * 100.0) / width);
			
			return pos;
		}
		
		public void mousePressed( MouseEvent e)
		{
			// A drag is armed only if the cursor was already the crosshair, meaning the press
			// landed on the marker.
			m_Dragging = m_CurrentCursor == CROSSHAIR_CURSOR;
		}

		public void mouseReleased( MouseEvent e)
		{
			setCursor( DEFAULT_CURSOR);
			m_Dragging = false;
		}

		public void mouseClicked( MouseEvent e)
		{
			setCursor( DEFAULT_CURSOR);
			m_Dragging = false;
		}

		public void mouseEntered( MouseEvent e)
		{
		}

		public void mouseExited( MouseEvent e)
		{
		}

		public void mouseDragged( MouseEvent e)
		{
			int x = e.getX();
			int width = getWidth();
			
			// Drags left of the margin or into the right half are ignored, which keeps the stored
			// percentage under 50.
			if ( m_CDImage == null || !m_Dragging || x <= m_Offset.x || x >= width / 2)
			{
				return;
			}
			
			int pos = getPosFromPt( x);
			
			if ( pos <= 0 && pos >= 50)
			{
				return;
			}
			
			m_CDImage.getCImage().replaceAttribute( CImage.AT_LEFT_OFFSET, pos);
			repaint();
		}

		public void mouseMoved( MouseEvent e)
		{
			int x = e.getX();
			int width = getWidth();
			
			if ( m_CDImage == null || m_CDImage.getImageInfo().getImageType() != 3 || x <= m_Offset.x || x >= width / 2)
			{
				if ( m_CurrentCursor != DEFAULT_CURSOR)
				{
					m_CurrentCursor = DEFAULT_CURSOR;
					setCursor( m_CurrentCursor);
				}
				
				return;
			}
			
			int xoff = getOffsetX();
			
			// The crosshair appears within 7 px on either side of the marker.
			if ( Math.abs( x - xoff) < 7)
			{
				if ( m_CurrentCursor != CROSSHAIR_CURSOR)
				{
					m_CurrentCursor = CROSSHAIR_CURSOR;
					setCursor( m_CurrentCursor);
				}
			}
			else
			{
				if ( m_CurrentCursor != DEFAULT_CURSOR)
				{
					m_CurrentCursor = DEFAULT_CURSOR;
					setCursor( m_CurrentCursor);
				}
			}
		}
	}
}
