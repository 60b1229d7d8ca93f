/*
 * Lays translucent gradients over half of a component, taking the colours from RomexisLookAndFeel.
 * The highlight covers the top or left half, and the shadow covers the bottom or right half. fill
 * sets the paint, fills, then puts the previous paint back, so the caller's paint is unchanged.
 */
package cyrerex;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;

/**
 * Translucent highlight and shadow gradients laid over a component, giving it a rounded look. The
 * horizontal pair runs top to bottom (for horizontal bars), the vertical pair left to right.
 */
public class RomexisGradients {

	public static void drawHorizontalHighlight(Graphics g, JComponent c) {
		int h = c.getHeight() / 2;
		fill(g, new GradientPaint(0, 0, RomexisLookAndFeel.getGradientTranslucentReflection(), 0, h,
				RomexisLookAndFeel.getGradientReflection()), 0, 0, c.getWidth(), h);
	}

	public static void drawHorizontalShadow(Graphics g, JComponent c) {
		// With an odd size the extra pixel goes to the shadow. Height 21 gives h = 10, so the
		// highlight covers rows 0–9 and the shadow rows 10–20.
		int h = c.getHeight() / 2;
		fill(g, new GradientPaint(0, h, RomexisLookAndFeel.getGradientShadow(), 0, c.getHeight(),
				RomexisLookAndFeel.getGradientTranslucentShadow()), 0, h, c.getWidth(), c.getHeight() - h);
	}

	public static void drawVerticalHighlight(Graphics g, JComponent c) {
		int w = c.getWidth() / 2;
		fill(g, new GradientPaint(0, 0, RomexisLookAndFeel.getGradientTranslucentReflection(), w, 0,
				RomexisLookAndFeel.getGradientReflection()), 0, 0, w, c.getHeight());
	}

	public static void drawVerticalShadow(Graphics g, JComponent c) {
		int w = c.getWidth() / 2;
		fill(g, new GradientPaint(w, 0, RomexisLookAndFeel.getGradientShadow(), c.getWidth(), 0,
				RomexisLookAndFeel.getGradientTranslucentShadow()), w, 0, c.getWidth() - w, c.getHeight());
	}

	private static void fill(Graphics g, GradientPaint p, int x, int y, int w, int h) {
		// Needs a Graphics2D; any other Graphics fails the cast.
		Graphics2D g2 = (Graphics2D) g;
		Paint old = g2.getPaint();
		g2.setPaint(p);
		g2.fillRect(x, y, w, h);
		g2.setPaint(old);
	}
}
