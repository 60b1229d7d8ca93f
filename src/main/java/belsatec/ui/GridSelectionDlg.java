/*
 * An undecorated dialog with a grid of cells, from which the user picks a column and row count by
 * hovering and pressing. Hovering a cell turns the rectangle from the top-left cell to it orange
 * and shows the size as rows x columns on the button. Pressing a cell commits that size, paints it
 * light gray and reports it to the IGridSizeReceiver. m_CurrentX and m_CurrentY hold the committed
 * size, shared by the cell listeners, paintSelection and handleMousePress. The Done button or
 * Enter removes the receiver's glass panel and closes the dialog, and losing window focus also
 * closes it.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import belsatec.uikit.UITools;

import ralradex.res.RxText;

// GUI for selecting grid size

public class GridSelectionDlg extends JDialog
{

	JPanel m_SelectionPanel = new JPanel();
	JPanel m_GridPanel = new JPanel();
	/**
	 * A button that acts both as the Done action and as the size readout; its text follows the
	 * hover.
	 */
	JButton m_TextField = new JButton(RxText.L_DONE);
	Border m_EtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED,
			Color.white, new Color(0xb2,0xb2,0xb2));
	Border m_EtchedBorder2 = BorderFactory.createEtchedBorder(EtchedBorder.RAISED,
			UITools.DEFAULT_BACKGROUND_COLOR, new Color(0xb2,0xb2,0xb2));

	// Data
	LinkedList <GridPart> m_Grid = new LinkedList <GridPart>();

	// GridBagLayout
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();

	// inner dimensions
	private int m_XDim = 1;
	/**
	 * The constructor only ever raises the two dimensions, so each is at least 1.
	 */
	private int m_YDim = 1;

	// size
	private int m_SqrSize;

	// Remember last selection
	private int m_CurrentX = -1;
	/**
	 * Committed selection, 1-based; -1 means no cell has been pressed yet.
	 */
	private int m_CurrentY = -1;

	// Callback
	private IGridSizeReceiver m_Receiver;

	// Slider panel shown above the grid
	JPanel m_SliderPanel;

	/**
	 * Constructor
	 */
	public GridSelectionDlg(final Frame dialogOwner, final IGridSizeReceiver receiver,
			final JPanel sliderPanel, final int xDim, final int yDim, final int sqrSize)
	{
		// Non-modal, so the constructor and setVisible return at once.
		super(dialogOwner, null, false);

		// Store parameters
		if(m_XDim<xDim)
			m_XDim = xDim;
		if(m_YDim<yDim)
			m_YDim = yDim;
		m_Receiver = receiver;
		// Example: 4 columns of 15 px give 60, so each cell becomes 80/4 = 20 px.
		if(m_XDim*sqrSize<80) // make sure showing message
			m_SqrSize = 80/m_XDim;
		else
			m_SqrSize = sqrSize;
		m_SliderPanel = sliderPanel;

		// Create main panel
		createPanel();

		// Presses on this panel's margins, outside any cell, resend the committed size; presses on
		// a cell go to that cell's own listener instead.
		m_SelectionPanel.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mousePressed(final MouseEvent me)
			{
				handleMousePress(me);
			}

			@Override
			public void mouseExited(final MouseEvent me)
			{
				handleMouseExit(me);
			}
		});

		m_TextField.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				// The default button, so Enter triggers it as well.
				m_Receiver.removeGlassPanel();
				dispose();
			}
		});

		addMouseListener(new MouseAdapter()
		{

			@Override
			public void mousePressed(final MouseEvent me)
			{
				handleMousePress(me);
			}

			@Override
			public void mouseExited(final MouseEvent me)
			{
				handleMouseExit(me);
			}
		});

		setUndecorated(true);
		final Border inner = BorderFactory.createLineBorder(Color.BLACK, 1);
		final Border outer = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
		getRootPane().setBorder(BorderFactory.createCompoundBorder(outer, inner));

		getRootPane().setDefaultButton(m_TextField);
		// Focus is requested on a later event-queue turn, so it takes effect after construction.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_TextField.requestFocus(true);
			}
		});

		// Losing the window focus closes the dialog, so clicking elsewhere dismisses it.
		addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(final WindowEvent fe) {
				System.out.println("GridSelectionDlg:focusLost:disposing");
				dispose();
			}
			public void windowGainedFocus(final WindowEvent fe) {
				System.out.println("GridSelectionDlg:focusGained");
			}
		});
	}

	/**
	 * Before showing, moves the dialog left or up by however much it would overflow the screen's
	 * right or bottom edge. Example: x 900, width 200 and screen width 1024 give xoff -76, so x
	 * becomes 824.
	 */
	public void setVisible(final boolean set) {
		if(set) {
			final Point p = getLocation();
			final Dimension scrd = UITools.getScreenSize(this);
			int xoff = 0;
			int yoff = 0;
			if(p.x+getWidth() > scrd.width)
				xoff = scrd.width-(p.x+getWidth());
			if(p.y+getHeight() > scrd.height)
				yoff = scrd.height-(p.y+getHeight());
			if(yoff != 0 || xoff != 0)
				setLocation(p.x+xoff, p.y+yoff);
		}

		super.setVisible(set);
	}

	public void handleMousePress(final MouseEvent me)
	{
		// Reports the committed size, which is -1, -1 until a cell has been pressed.
		m_Receiver.setGridSize(m_CurrentX, m_CurrentY);
	}

	public void handleMouseExit(final MouseEvent me)
	{
		// When the pointer leaves, restores only the committed highlight and the default label.
		paintSelection(-1,-1,true); // undo
		m_TextField.setText(RxText.L_DONE);
	}

	/**
	 * Clears all highlights and forgets the committed size.
	 */
	private void undoSelection()
	{
		for(int i=0; i<m_Grid.size(); ++i) {
			final GridPart gp = m_Grid.get(i);
			gp.setBackground(Color.WHITE);
		}
		m_CurrentX = -1;
		m_CurrentY = -1;
	}

	/**
	 * While done is false, cells inside the rectangle from (1,1) to (x,y) turn orange. Every other
	 * cell, and every cell when done is true, is light gray inside the committed rectangle and
	 * white outside.
	 */
	private void paintSelection(final int x, final int y, final boolean done)
	{
		for(int i=0; i<m_Grid.size(); ++i) {
			final GridPart gp = m_Grid.get(i);
			if(gp.m_x<=x && gp.m_y<=y && !done)
				gp.setBackground(Color.ORANGE);
			else {
				if(gp.m_x<=m_CurrentX && gp.m_y<=m_CurrentY)
					gp.setBackground(Color.LIGHT_GRAY);
				else
					gp.setBackground(Color.WHITE);
			}
		}
	}

	/**
	 * Fixes the dialog size at the grid plus 20 px of width and 230 px of height.
	 */
	private void createPanel()
	{
		m_GridPanel.setLayout(gridBagLayout1);
		m_GridPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_TextField.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Set the size of the dialog
		final int sizeX = m_XDim*m_SqrSize+20;
		final int sizeY = m_YDim*m_SqrSize+230;
		final Dimension d = new Dimension(sizeX, sizeY);
		setMinimumSize(d);
		setMaximumSize(d);
		setPreferredSize(d);
		setSize(d);

		m_SelectionPanel.setLayout(gridBagLayout2);
		m_SelectionPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_TextField.setHorizontalAlignment(JTextField.CENTER);

		// Make a grid with m_XDim 1st dim and m_YDim 2nd dim
		for(int y=0; y<m_YDim; ++y) {
			// Cells are numbered from 1, row by row. Only the outer edges get a 5 px inset, and an
			// ipadx and ipady of m_SqrSize set each cell's minimum size.
			for(int x=0; x<m_XDim; ++x) {
				final GridPart gp = new GridPart(x+1, y+1);
				gp.setBorder(m_EtchedBorder);
				m_SelectionPanel.add(gp,
						new GridBagConstraints(x, y, 1, 1, 1.0, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets((y == 0) ? 5 : 0, (x == 0) ? 5 : 0,
										(y == m_YDim-1) ? 5 : 0, (x == m_XDim-1) ? 5 : 0),
										m_SqrSize, m_SqrSize));
				m_Grid.add(gp);
			}
		}

		// Add components panel
		m_GridPanel.add(m_TextField,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5),
						m_XDim*m_SqrSize, 5));

		m_GridPanel.add(m_SelectionPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5),
						m_XDim*m_SqrSize, m_YDim*m_SqrSize));

		// With a slider panel, both go into a bordered BorderLayout panel with the slider on top.
		if(m_SliderPanel != null) { // add below slider
			final JPanel basePanel = new JPanel(new java.awt.BorderLayout());
			basePanel.add(m_SliderPanel, java.awt.BorderLayout.NORTH);
			basePanel.add(m_GridPanel, java.awt.BorderLayout.CENTER);
			basePanel.setBorder(m_EtchedBorder2);
			getContentPane().add(basePanel);
		}
		else
			getContentPane().add(m_GridPanel);
	}

	private class GridPart extends JPanel
	{

		private int m_x;
		private int m_y;

		GridPart(final int x, final int y)
		{
			m_x = x;
			m_y = y;

			setBackground(Color.WHITE);
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseEntered(final MouseEvent me) {
					paintSelection(m_x,m_y,false);
					// The label reads rows x columns, the reverse of the order passed to
					// setGridSize.
					m_TextField.setText(""+m_y+" x "+m_x);
				}

				@Override
				public void mousePressed(final MouseEvent me) {
					// Commits and reports the size at once, then paints the committed state.
					m_CurrentX = m_x;
					m_CurrentY = m_y;
					m_Receiver.setGridSize(m_CurrentX, m_CurrentY);
					paintSelection(m_x,m_y,true);
					m_TextField.setText("Done");
				}
			});
		}
	}
}
