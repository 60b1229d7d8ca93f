package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.UITools;

/**
 * A module start page: a title with the module's animated logo, and one box a task (icon, title,
 * help text, the task's component and its buttons) drawn on a half transparent background. A box
 * that may be maximised shows its full component over the whole page when its title is clicked,
 * until the title is clicked again.
 */
public class FadeBoxPanel extends JPanel
{
	/** colour of the texts on the boxes */
	public static Color m_TextColor = Color.WHITE;

	/** margin around the boxes */
	public int innermargin = 20;
	/** larger fonts on larger pages */
	public boolean m_ScaleFonts = true;
	/** opacity of the box background */
	public float m_FadePercent = 0.7f;
	/** component counts of the caller's layout (kept for it) */
	public int[] comps;
	/**
	 * These arrays are indexed like the components and may be null or shorter. Missing entries
	 * read as null through get().
	 */
	public boolean[] can_maximize;
	public String[] titles;
	public String[] helps;
	public ImageIcon[] icons;

	private final String m_Title;
	private final JComponent[] m_Compos;
	private final JComponent[] m_FullCompos;
	private final AnimatedPanel m_Logo;
	private final JPanel[] m_ButtonPanels;
	private final CardLayout m_Cards = new CardLayout();
	private boolean m_Built;

	public FadeBoxPanel(String title, JComponent[] compos, JComponent[] fullCompos, AnimatedPanel logo, JPanel[] buttonPanels)
	{
		m_Title = title;
		m_Compos = compos;
		m_FullCompos = fullCompos;
		m_Logo = logo;
		m_ButtonPanels = buttonPanels;
		setOpaque(false);
		// The card layout holds the "page" card, and one "full<i>" card while a box is maximised.
		setLayout(m_Cards);
		// the page shrinks to its place: wide task components would otherwise push the other boxes out
		setMinimumSize(new Dimension(0, 0));
	}

	/** the boxes are built when the panel is shown, after the caller has set titles, icons... */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// addNotify runs again each time the panel is added to a shown parent, so the flag keeps
		// the boxes from being built twice.
		if (!m_Built)
		{
			m_Built = true;
			build();
		}
	}

	private void build()
	{
		JPanel page = new JPanel(new BorderLayout(innermargin, innermargin));
		page.setOpaque(false);
		page.setBorder(BorderFactory.createEmptyBorder(innermargin, innermargin, innermargin, innermargin));

		JPanel head = new JPanel(new BorderLayout());
		head.setOpaque(false);
		JLabel titleLabel = new JLabel(m_Title);
		titleLabel.setForeground(m_TextColor);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, m_ScaleFonts ? 28f : 20f));
		head.add(titleLabel, BorderLayout.WEST);
		if (m_Logo != null)
		{
			// The logo uses the same opacity as the boxes.
			m_Logo.m_FadePercent = m_FadePercent;
			head.add(m_Logo, BorderLayout.EAST);
		}
		page.add(head, BorderLayout.NORTH);

		// One row gives each box an equally wide column.
		JPanel boxes = new JPanel(new GridLayout(1, m_Compos.length, innermargin, innermargin));
		boxes.setOpaque(false);
		for (int i = 0; i < m_Compos.length; i++)
			boxes.add(createBox(i));
		page.add(boxes, BorderLayout.CENTER);
		add(page, "page");
	}

	private JPanel createBox(final int i)
	{
		JPanel box = new JPanel(new BorderLayout(4, 4))
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				Graphics2D g2 = (Graphics2D)g.create();
				// The composite is set only on a copy of the graphics, so the box's children still
				// paint opaque.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_FadePercent));
				g2.setColor(UITools.DEFAULT_BACKGROUND_COLOR.darker());
				// One pixel less on each side keeps the right and bottom edges inside the box.
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
				g2.dispose();
			}
		};
		box.setOpaque(false);
		box.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JLabel header = new JLabel(get(titles, i), get(icons, i), JLabel.LEFT);
		header.setForeground(m_TextColor);
		header.setFont(header.getFont().deriveFont(Font.BOLD, m_ScaleFonts ? 16f : 13f));
		String help = get(helps, i);
		if (help != null)
			header.setToolTipText(help);
		box.add(header, BorderLayout.NORTH);

		if (m_Compos[i] != null)
			box.add(m_Compos[i], BorderLayout.CENTER);
		JPanel buttons = get(m_ButtonPanels, i);
		if (buttons != null)
			box.add(buttons, BorderLayout.SOUTH);

		final JComponent full = get(m_FullCompos, i);
		// A box can be maximised only with a full component and its can_maximize flag set.
		if (full != null && can_maximize != null && i < can_maximize.length && can_maximize[i])
		{
			final String card = "full" + i;
			header.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent me)
				{
					// the full component moves to its own page and back
					JPanel page = new JPanel(new BorderLayout());
					page.setOpaque(false);
					JLabel back = new JLabel(get(titles, i), get(icons, i), JLabel.LEFT);
					back.setForeground(m_TextColor);
					back.addMouseListener(new MouseAdapter()
					{
						@Override
						public void mouseClicked(MouseEvent e)
						{
							// The page leaves the card layout here; a further click on the title
							// builds a fresh one.
							FadeBoxPanel.this.remove(page);
							// When the full component is the box's own, adding it to the page took
							// it from the box, because a component has one parent. It goes back
							// into the box, which is the header's parent.
							if (m_Compos[i] == full)
								((JPanel)header.getParent()).add(full, BorderLayout.CENTER);
							m_Cards.show(FadeBoxPanel.this, "page");
							revalidate();
						}
					});
					page.add(back, BorderLayout.NORTH);
					// This takes the full component from any container it is in.
					page.add(full, BorderLayout.CENTER);
					add(page, card);
					m_Cards.show(FadeBoxPanel.this, card);
					revalidate();
				}
			});
		}
		return box;
	}

	private static <T> T get(T[] array, int i)
	{
		// A null array or an index past its end gives null.
		return (array != null && i < array.length) ? array[i] : null;
	}
}
