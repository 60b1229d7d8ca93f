/*
 * Holds one colored text string anchored at a 3D point; all labels share one static Helvetica
 * font.
 */
package elterel;

import java.awt.Color;
import java.awt.Font;

import javax.vecmath.Point3d;

class Label {
	static Font m_Font = new java.awt.Font("Helvetica", Font.PLAIN, 16);
	Point3d m_Pos;
	String  m_Text;
	Color m_Color;

	public Label(Color c, Point3d pos, String text) {
		m_Color = c;
		m_Pos = pos;
		m_Text = text;
	}
}
