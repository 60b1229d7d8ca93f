/*
 * Paints a rounded outline around Swing components, optionally over a vertical gradient fill, and
 * shares instances through a static Hashtable keyed by a value object that holds the same five
 * settings. createRoundedBorder builds a CacheObject, looks it up, and only constructs a new
 * border on a miss. It counts hits and prints every thousandth one. When a fill colour is set,
 * paintBorder fills the rounded rectangle, repaints the component on top of it with a flag raised
 * so the nested paint call returns at once, and then strokes the outline.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class RoundedBorder implements Border
{
	private int radius;
	private Color color;
	private float stroke;
	private Color fill;
	private Color fill_darker;

	/**
	 * Cache key whose equals compares radius, stroke and outline colour, and compares fill and
	 * fill_darker with null treated as a value; color is dereferenced with no null check in both
	 * equals and hashCode, so it must be non-null.
	 */
	static class CacheObject
	{
	    private int radius;
		private Color color;
		private float stroke;
		private Color fill;
		private Color fill_darker;

		public CacheObject(int radius, float stroke, Color color, Color fill)
		{
		    this(radius, stroke, color, fill, null);
		}

        public CacheObject(int radius, float stroke, Color color, Color fill, Color fill_darker)
        {
            this.radius = radius;
            this.stroke = stroke;
            this.color = color;
            this.fill = fill;
            this.fill_darker = fill_darker;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CacheObject))
            {
                return false;
            }

            CacheObject other = (CacheObject) obj;

            if (other.radius != this.radius)
            {
                return false;
            }
            if (other.stroke != this.stroke)
            {
                return false;
            }
            if (!other.color.equals(this.color))
            {
                return false;
            }
            if (other.fill == null ? this.fill != null : !other.fill.equals(this.fill))
            {
                return false;
            }
            if (other.fill_darker == null ? this.fill_darker != null : !other.fill_darker.equals(this.fill_darker))
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            // Multiplies radius, stroke and the three colour channels, truncates to int, then sets
            // bit 1 for a null fill and bit 0 for a null fill_darker; e.g. radius 10, stroke 1.5,
            // colour (2,3,4), both fills null gives 15*24 = 360, then 360|2|1 = 363; any black
            // outline gives a product of 0.
            return ((int)(radius * stroke * color.getRed() * color.getBlue() * color.getGreen())) | (fill == null ? 2 : 0) | (fill_darker == null ? 1 : 0);
        }
	}

	/**
	 * Nothing removes entries, so each distinct setting combination keeps its one border for the
	 * life of the class.
	 */
	static Hashtable<CacheObject, RoundedBorder> cache = new Hashtable<CacheObject, RoundedBorder>();

	static int hits = 0;

	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color)
	{
	    return createRoundedBorder(radius, stroke, color, null);
	}

    public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, Color fill)
    {
        return createRoundedBorder(radius, stroke, color, fill, null);
    }

	/**
	 * All factory overloads end here and return a shared instance, so every component given equal
	 * settings paints through the same object and the same loop flag.
	 */
	public static RoundedBorder createRoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker)
	{
		CacheObject co = new CacheObject(radius, stroke, color, fill, fill_darker);

		RoundedBorder cached = cache.get(co);

		if (cached == null)
		{
			RoundedBorder nb = new RoundedBorder(radius, stroke, color, fill, fill_darker);

			cache.put(co, nb);

			return nb;
		}
		else
		{
			hits++;

			// Logs only when the running hit count is a multiple of 1000.
			if ((hits % 1000) == 0)
			{
				System.out.println("RoundedBorder.createRoundedBorder:cache hits:" + hits);
			}

			return cached;
		}

	}

    /**
     * Direct construction bypasses the cache and always yields a new instance.
     */
    public RoundedBorder(int radius, float stroke, Color color)
    {
        this(radius, stroke, color, null);
    }

    public RoundedBorder(int radius, float stroke, Color color, Color fill)
    {
        this(radius, stroke, color, fill, null);
    }

	public RoundedBorder(int radius, float stroke, Color color, Color fill, Color fill_darker)
	{
		this.radius = radius;
		this.stroke = stroke;
		this.color = color;
		this.fill = fill;
		this.fill_darker = fill_darker;
	}

	/**
	 * Insets are a fixed one pixel on each side whatever the radius or stroke.
	 */
	public Insets getBorderInsets(Component c)
	{
		return new Insets(1, 1, 1, 1);
	}

	public boolean isBorderOpaque()
	{
		return true;
	}

	/**
	 * Raised only around the nested c.paint call; because instances are shared, it is shared by
	 * every component using this border.
	 */
	volatile boolean loop = false;

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// Guards against re-entry while the component is repainted below
		if (loop)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

    	Stroke old = g2.getStroke();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (fill != null)
		{
			g2.setColor(Color.BLACK);
			// If the component counts as disabled, no gradient is installed, so the fill below
			// uses this dark grey as the current paint.
			g2.setColor(new Color(30,30,30));

			Paint oldp = g2.getPaint();

			boolean enabled = true;
			Color fillc = fill;
			// Text fields count as enabled only when editable; other components use isEnabled, and
			// a pressed JButton swaps its fill for light grey.
			if (c instanceof JTextField)
			{
			    enabled = ((JTextField)c).isEditable();
			}
			else
			{
			    if (c instanceof JButton)
			    {
			        JButton b = (JButton)c;
			        if (b.getModel().isPressed())
			        {
			            fillc = Color.LIGHT_GRAY;
			        }
			    }
			    enabled = c.isEnabled();
			}

			if (enabled)
			{
    			// The gradient runs from fillc at y 0 down to the darker colour at height-1; with
    			// no fill_darker, three darker() calls scale each channel by 0.7 three times, e.g.
    			// 200 to 140 to 98 to 68.
    			GradientPaint gp = new GradientPaint(0, 0, fillc, 0, height - 1
    				,fill_darker == null ? fillc.darker().darker().darker() : fill_darker
    			);

    			g2.setPaint(gp);
			}

			// Width and height are reduced by one so the shape stays inside the component's
			// bounds.
			g2.fillRoundRect(x, y, width - 1, height - 1, radius, radius);

			// Paint is restored first so the component's own drawing does not inherit the
			// gradient.
			g2.setPaint(oldp);

			// The fill covers the component's content, so the component is painted again on top;
			// the flag makes the paintBorder call that this triggers return immediately.
			loop = true;
			c.paint(g);
			loop = false;
		}

		// The outline is drawn last with the configured stroke width, and the caller's stroke is
		// restored afterwards.
		g2.setStroke(new BasicStroke(stroke));

		g2.setColor(color);
		g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius);

		g2.setStroke(old);
	}

}
