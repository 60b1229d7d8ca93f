/*
 * Snapshots a mouse event's position, left and right button state, Ctrl, Alt and Shift flags and
 * click count into plain fields. These can then be read or changed through setters independently
 * of the event. The no-argument constructor gives point (0,0), all flags false and click count 1.
 */
package torrotor.panoramic.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class UserActionAdapter {
	private boolean m_LeftDown, m_RightDown,
					m_CTRLDown, m_ALTDown, m_ShiftDown;
	/**
	 * The default of 1 applies only to objects made without an event; the MouseEvent constructor
	 * overwrites it.
	 */
	private int m_ClickCnt=1;
	private Point m_Point;	

	public UserActionAdapter() {
		m_Point = new Point();
	}

	public UserActionAdapter(MouseEvent e) {
		
		m_Point = e.getPoint();
		m_LeftDown = SwingUtilities.isLeftMouseButton(e);
		m_RightDown = SwingUtilities.isRightMouseButton(e);
		m_CTRLDown = e.isControlDown();
		m_ALTDown = e.isAltDown();
		m_ShiftDown = e.isShiftDown();
		m_ClickCnt = e.getClickCount();
	}
	
	/**
	 * Keeps the given Point itself, not a copy, so a later setPoint(x, y) also changes the
	 * caller's object.
	 */
	public void setPoint(Point pnt) {
		m_Point = pnt;
	}

	public void setPoint(int x, int y) {
		m_Point.x = x;
		m_Point.y = y;
	}

	public Point getPoint() {
		// Returns a copy, so callers can modify it without changing this adapter.
		return new Point(m_Point);
	}
	
	public int getX() {
		return m_Point.x;
	}
	
	public int getY() {
		return m_Point.y;
	}
	
	public void setLeftDown(boolean down) {
		m_LeftDown = down;
	}
	
	public boolean isLeftDown() {
		return m_LeftDown;
	}
	
	public void setRightDown(boolean down) {
		m_RightDown = down;
	}
	
	public boolean isRightDown() {
		return m_RightDown;
	}
	
	public void setControlDown(boolean down) {
		m_CTRLDown = down;
	}
	
	public boolean isControlDown() {
		return m_CTRLDown;
	}
	
	public void setAltDown(boolean down) {
		m_ALTDown = down;
	}
	
	public boolean isAltDown() {
		return m_ALTDown;
	}
	
	public void setShiftDown(boolean down) {
		m_ShiftDown = down;
	}
	
	public boolean isShiftDown() {
		return m_ShiftDown;
	}
	
	public void setClickCount(int cnt) {
		m_ClickCnt = cnt;
	}

	public int getClickCount() {
		return m_ClickCnt;
	}
}
