package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import cyrerex.RomexisLookAndFeel;

public class PanelFactory
{
	public final static short DEFAULT_SPACING = 2;
	public final static short DEFAULT_SEPARATOR = 14;

	private PanelFactory()
	{}

	public final static JPanel createEmptyPanel( int nAxis )
	{
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, nAxis ) );
		// BoxLayout aligns children by these values; left and top make nested panels line up with
		// their siblings.
		panel.setAlignmentX( Component.LEFT_ALIGNMENT ); //default is Middle for some reason
		panel.setAlignmentY( Component.TOP_ALIGNMENT ); //default is Middle?
		return panel;
	}
	
	public static Component createFillerX(int width )
	{
		return Box.createRigidArea( new Dimension( width, 0 ) );
	}
	
	public static Component createFillerX()
	{
		return Box.createRigidArea( new Dimension( 2, 0 ) );
	}
	
	public static Component createFillerY()
	{
		return Box.createRigidArea( new Dimension( 0, 2 ) );
	}
	
	public static Component createFillerY(int height)
	{
		return Box.createRigidArea( new Dimension( 0, height ) );
	}
		
	public static Border createFillerBorder()
	{
		return BorderFactory.createEmptyBorder(2,2,2,2);
	}
	
	public static Border createFillerBorder(int width)
	{
		return BorderFactory.createEmptyBorder(width,width,width,width);
	}
	
	public static Component createSeparatorY()
	{
		return Box.createRigidArea( new Dimension( 0, DEFAULT_SEPARATOR ) );
	}

	public final static JPanel createRadioButtonPanel(String strCaption, JRadioButton[] buttons)
	{
		JPanel panel = new JPanel();
		ButtonGroup group = new ButtonGroup();
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		if ((strCaption != null))
			panel.setBorder(BorderFactory.createTitledBorder(strCaption));
		
		// All buttons share one group, so only one can be selected at a time.
		for (int n= 0; n < buttons.length; n++)
		{
			group.add(buttons[n]);
			panel.add(buttons[n]);
			buttons[n].setMargin(new Insets(0,0,0,0)); //no margin around the radiobutton
		}
		
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );
		panel.setAlignmentY( Component.TOP_ALIGNMENT );
		return panel;
	}
	
		
	public final static JPanel createButtonPanel(JComponent[] buttons)
	{
		return createButtonPanel(buttons, true);		
	}
	
	
	/**
	 * Create a panel with buttons in horizontal layout, buttons 
	 * can be aligned left, or centered. The buttons are made the same size.
	 * A null entry in the array adds a separator.
	 * 
	 * @param buttons array of buttons to add to panel
	 * @param putToCenter if true center buttons as group, else align left
	 * @return JPanel with buttons
	 */
	public final static JPanel createButtonPanel(JComponent[] buttons, boolean putToCenter)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); 
		Dimension d = new Dimension( DEFAULT_SPACING, 0 ); //horizontal spacing		
		Dimension dSep = new Dimension( DEFAULT_SEPARATOR, 0 );		
		
		// Buttons are sized to match before layout; null entries in the array stand for
		// separators.
		LayoutTools.makeSameSize(buttons, (short) 4);
		
		// Glue on both sides centres the group; without it the buttons sit at the left edge.
		if (putToCenter) panel.add(Box.createHorizontalGlue());		
		for (int n = 0; n < buttons.length; n++)
		{
			if (buttons[n] != null)
			{
				panel.add(buttons[n]);
				buttons[n].setAlignmentX(Component.LEFT_ALIGNMENT);
				// No spacer after the last entry, so the row has no trailing gap; a null entry
				// adds a wider 14 px gap instead.
				if (n < buttons.length - 1)
					panel.add(Box.createRigidArea(d));
			}
			else //its a separator
				panel.add(Box.createRigidArea(dSep)); //add a separator between buttons
		} 
		
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );		
		panel.setAlignmentY( Component.TOP_ALIGNMENT );
		if (putToCenter) panel.add(Box.createHorizontalGlue());
		return panel;
	}
	

	/**
	 * Create a panel with label and combobox
	 * Label is optional
	 * 
	 * @param strTitle
	 * @param cbox
	 * @return panel with the label and the combobox
	 */
	public final static JPanel createComboBoxPanel(String strTitle, JComboBox cbox)
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		// Capping the maximum at the preferred size stops BoxLayout from stretching the combo box
		// across the panel.
		cbox.setMaximumSize(cbox.getPreferredSize());
		cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		// An index of -1 clears the selection, so nothing is picked until the user chooses.
		cbox.setSelectedIndex(-1); //default selection is no selection
		cbox.setEditable(false);
		
		if (strTitle != null)
		{
			JLabel label = new JLabel(strTitle);
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(Component.LEFT_ALIGNMENT);

			panel.add(label);
		}
		panel.add(cbox);
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		return panel;
	}
	
	/**
	 * Create a combo box with strings.
	 * If the preferred width of the combobox exceeds 2000, the combobox
	 * is rebuilt from a vector holding copies of the strings.
	 * 
	 * @param strings
	 * @return the combobox with no selection
	 */
	public final static JComboBox createComboBox(String[] strings)
	{
		JComboBox cbox = new JComboBox(strings);
		Dimension me = cbox.getPreferredSize();
		// Above 2000 px preferred width, the box is rebuilt from a Vector of new String copies;
		// its size is capped again below.
		if (me.width>2000) 
		{
			Vector labels = new Vector();
			for (String sss:strings) labels.add(new String(sss));
			cbox = new JComboBox(labels);			
		}
		
		
		cbox.setMaximumSize(cbox.getPreferredSize());
		cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		cbox.setSelectedIndex(-1); //default selection is no selection
		cbox.setEditable(false);
		return cbox;
	}
	
	/**
	 * Create an inner horizontal panel to the main panel. The panel consists of a label to denote
	 * information, 2 pix spacer and field
	 * 
	 * @param strLabel
	 * @param field
	 * @return the horizontal panel
	 */
	
	public final static JPanel createInputPanel(String strLabel, JComponent field)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout
		Dimension d = new Dimension( DEFAULT_SPACING, 0 ); //horizontal spacing
		
		panel.add( Box.createRigidArea( d ) ); //spacer
		panel.add( new JLabel( strLabel ) );
		panel.add( Box.createRigidArea( d ) );
		panel.add( field );
		
		return panel;
	}
	
	
	/**
	 * Create an inner horizontal panel to the main panel. 
	 *
	 * @param strLabels
	 * @param fields
	 * @param separatorIdx mark separation above the given label if true
	 * 
	 * @see #addInputPanel(JPanel, String[], JComponent[], boolean[], boolean, boolean[], boolean)
	 * 
	 * @return the horizontal panel
	 */
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout		
		return addInputPanel(panel, strLabels, fields, separatorIdx);
	}

	
	/**
	 * createInputPanel method with an extra argument for the vertical separation between components.
	 * @param strLabels
	 * @param fields
	 * @param verticalSeparationInPix
	 * @return the horizontal panel
	 */
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, int verticalSeparationInPix)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout
		boolean[] separatorIdx = null;
		// Labels aligned right, fields aligned left
		boolean alignToSides = false;
		// Labels and fields of same height
		boolean sameheight = true;
		// No bolding used
		boolean[] bolded = null;
		// No black background, no docked LAF
		boolean black = false;
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides, black, verticalSeparationInPix);
	}

	
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight, boolean[] bolded)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout		
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded);
	}
	
	
	
	/**
	 * Add an inner horizontal panel to the main panel. Labels are aligned right and
	 * fields left. Bolds none.
	 * 
	 * @param panel
	 * @param strLabels
	 * @param fields
	 * @param separatorIdx
	 * @return the given panel
	 * 
	 * @see #addInputPanel(JPanel, String[], JComponent[], boolean[], boolean, boolean[], boolean)
	 */
	
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields, boolean[] separatorIdx)
	{
		boolean alignToSides = false;
		boolean sameheight = true;
		boolean[] bolded = null;
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides);
	}
	
	
	
	/**
	 * Create an inner horizontal panel to the main panel. 
	 *
	 * @param strLabels
	 * @param fields
	 * @param separatorIdx mark separation above the given label if true
	 * @param sameheight sets the labels and fields to same height
	 *
	 * @see #addInputPanel(JPanel, String[], JComponent[], boolean[], boolean, boolean[], boolean)
	 * 
	 * @return the horizontal panel
	 */

	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout		
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight);
	}

	
	
	
	/**
	 * Create an inner horizontal panel to the main panel.
	 * 
	 * @param strLabels
	 * @param fields
	 * @param separatorIdx mark separation above the given label if true
	 * 
	 * @return the horizontal panel
	 */
	
	public final static JPanel createInputPanel(String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight, boolean[] bolded, boolean alignToSides, boolean black)
	{
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS); //horizontal layout
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides, black, 0);
	}

	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight)
	{
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, null);
	}

	
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight, boolean[] bolded)
	{
		boolean alignToSides = false;
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides);
	}

	
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields, boolean[] separatorIdx, boolean sameheight, boolean[] bolded, boolean alignToSides)
	{
		return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides, false, 0);
	}
	
	
	/**
	 * Add an inner horizontal panel to the main panel. 
	 * 
	 * @param panel
	 * @param strLabels
	 * @param fields
	 * @param separatorIdx
	 * @param alignToSides aligns labels to the left and fields to the right
	 * @param black uses the docked look and feel
	 * @param separatorYinPix sets the Y-spacing between input elements.
	 * 
	 * @return the given panel
	 */
	
	public final static JPanel addInputPanel(JPanel panel, String[] strLabels, JComponent[] fields, boolean[] separatorIdx, 
			boolean sameheight, boolean[] bolded, boolean alignToSides, boolean black, int separatorYinPix)
	{
		Dimension d = new Dimension( DEFAULT_SPACING, 0 ); //horizontal spacing
		JPanel panelLeft = createEmptyPanel(BoxLayout.Y_AXIS); //vertical layout
		JPanel panelRight = createEmptyPanel(BoxLayout.Y_AXIS);
		if (black)
		{			
			panelLeft.setOpaque(false);
			panelRight.setOpaque(false);
			panel.setOpaque(false);

		}
		int nComp = 0;
		// Sized for a label and a field per row, but only rows where both are non-null are stored,
		// so the tail may stay null when rows are skipped. fields must be at least as long as
		// strLabels, or indexing throws.
		JComponent[] components = new JComponent[2*strLabels.length];
		for (int i= 0; i < strLabels.length; i++ )
		{
			// separatorIdx may be null or shorter than strLabels; missing entries mean no
			// separator. Both columns get the separator so rows stay level.
			if ((separatorIdx != null) && (separatorIdx.length > i) && 
				(separatorIdx[i]))
			{
				panelLeft.add(createSeparatorY());
				panelRight.add(createSeparatorY());
			}
			if ((strLabels[i] != null) && (fields[i] != null))
			{
				
				JLabel label = new JLabel();
				label.setText(strLabels[i]); 
				
				if (black)
				{
					label.setForeground(Color.WHITE);
					label.setOpaque(false);
					int ns = label.getFont().getSize();
					// Bold and one point smaller than the current font, e.g. a 12 pt font becomes
					// 11 pt bold.
					label.setFont(label.getFont().deriveFont(Font.BOLD, ns -1));
					label.setBorder( BorderFactory.createEmptyBorder(0,0,0,4) );
				}
				
				if (alignToSides)
					label.setAlignmentX(Component.LEFT_ALIGNMENT);
				else
					label.setAlignmentX(Component.RIGHT_ALIGNMENT);
				// bolded is read at every index without a length check, so a non-null array must
				// be at least as long as strLabels.
				if ((bolded != null) && (bolded[i]))
					label.setFont(label.getFont().deriveFont(Font.BOLD));
					
				components[nComp++] = label;								
				panelLeft.add(label);
				
				// The last row always gets the default 2 px filler, so a custom gap never leaves
				// extra space under the final row.
				boolean isLast = i==strLabels.length-1;
				if (!isLast && separatorYinPix>0)
				{
					panelLeft.add(createFillerY(separatorYinPix));
				}
				else
				panelLeft.add( createFillerY() ); //spacer
				if (alignToSides)
					fields[i].setAlignmentX(Component.RIGHT_ALIGNMENT);
				else
					fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);

				if (black)
				{
					// set docked look and feel for single components
					
					if (fields[i] instanceof JTextField)
						createRoundShadedBorder((JTextField)fields[i]);				
					if (fields[i] instanceof JCheckBox)
						setDockedLookAndFeel(((JCheckBox)fields[i]));
								
					
					// Panels are styled as a whole, then their direct text fields and labels are
					// styled; deeper nesting is left alone here.
					if (fields[i] instanceof JPanel)
					{
						setDockedLookAndFeel(fields[i]);
						JPanel jp = (JPanel)fields[i];
						if (jp.getComponentCount()>0)
						{
							for (Component jc:jp.getComponents())
								if (jc instanceof JTextField)
									createRoundShadedBorder((JTextField)jc);
							for (Component jc:jp.getComponents())
								if (jc instanceof JLabel)
								{
									JLabel ilabel = ((JLabel)jc);
									ilabel.setForeground(Color.WHITE);
									ilabel.setOpaque(false);
									int ns = ilabel.getFont().getSize();
									ilabel.setFont(ilabel.getFont().deriveFont(Font.BOLD, ns -1));
									ilabel.setBorder( BorderFactory.createEmptyBorder(0,0,0,4) );								
								}
							
						}
					}
					// Set combobox font manually				
					if (fields[i] instanceof JComboBox)
					{
						JComboBox jcb = (JComboBox)fields[i];
						createRoundShadedBorder(jcb);
						jcb.setForeground(Color.WHITE);
						jcb.setFont(fields[i].getFont().deriveFont(Font.BOLD));
						jcb.setOpaque(false);
					}
									
				}
					
									
				panelRight.add( fields[i] );

				if (!isLast && separatorYinPix>0)
				{
					panelRight.add(createFillerY(separatorYinPix));
				}
				else
				panelRight.add( createFillerY() ); //spacer				
				components[nComp++] = fields[i];
				// Each label is matched in size to its own field, keeping both columns of the same
				// row at one height.
				JComponent[] c = new JComponent[2];
				c[0] = label;
				c[1] = fields[i];
				LayoutTools.makeSameSize(c, (short) 2);
				
			}
		}
			
		// Sizes all collected labels and fields together, so every row shares one height.
		if (sameheight)
			LayoutTools.makeSameSize(components, (short) 2);
		
		panel.add( panelLeft );
		// The left column of labels, a 2 px gap, then the right column of fields; each row is
		// aligned only by the equal heights set above.
		panel.add( Box.createRigidArea( d ) ); //spacer
		panel.add( panelRight );

		return panel;
	}
	
	/**
	 * Applies the docked look and feel to the components of the panel, recursing into nested panels
	 */
	public static void setDockedLookAndFeel(JPanel con) {
		int i = con.getComponentCount();
		for (int j=0; j<i; j++) {
			Component c = con.getComponent(j);
			if (c instanceof JTextField) ((JTextField)c).setCaretColor(Color.WHITE);
			if (c instanceof JComboBox)
			{
				JComboBox jcb = (JComboBox)c;
				jcb.setForeground(Color.BLACK);
				jcb.setFont(c.getFont().deriveFont(Font.BOLD));
				jcb.setBackground(new Color(213, 208, 198));
			}
				
			else
			{
				if (c instanceof JComponent) {
					// Overload resolution calls the JComponent version here, which styles the
					// child itself; the JPanel call below goes into its children.
					setDockedLookAndFeel((JComponent)c);		
					((JComponent)c).setOpaque(false);
				}
				// Look for Nested Panels
	
				if (c instanceof JPanel)
					setDockedLookAndFeel((JPanel)c);
				
				// Set combobox font manually
				
				if (c instanceof JComboBox)
				{
					System.out.println("-------------CALLED");
					createRoundShadedBorder((JComboBox)c);
				}
				
				if (c instanceof JRadioButton)
				{
					JRadioButton jrb = ((JRadioButton)c);
					jrb.setForeground(Color.WHITE);
					jrb.setOpaque(false);
					int ns = RomexisLookAndFeel.getFont().getSize();
					jrb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, ns -1));
					jrb.setBorder( BorderFactory.createEmptyBorder(0,4,0,0) );
				}
								
			}
		}
	}
	
	/**
	 * Sets the JComponent with DarkGray etc, for use on docked windows
	 */
	public static void setDockedLookAndFeel(JComponent c)
	{
		if (c.isEnabled())
			c.setBackground(Color.DARK_GRAY);
		else
			c.setBackground(Color.GRAY);
		c.setForeground(Color.WHITE);
		c.setOpaque(false);
		c.setFont(c.getFont().deriveFont(Font.BOLD));
	}

	
	/**
	 * Sets the JComponent with RoundedBorder, etc, for use on docked windows
	 */
	public static void createRoundShadedBorder(JComponent c)
	{
		setDockedLookAndFeel(c);
		
		Border inner = BorderFactory.createEmptyBorder(0,4,0,4);
		int borderarc = 8;
		// A wider corner arc is used on Mac, 16 instead of 8.
		if (UITools.isMac())
			borderarc = 16;
		Border outer = RoundedBorder.createRoundedBorder(borderarc, 1.0f, Color.LIGHT_GRAY, Color.DARK_GRAY);
		Border compo = BorderFactory.createCompoundBorder(outer, inner);
		Border outer2 = BorderFactory.createEmptyBorder(1,1,1,1);
		Border compo2 = BorderFactory.createCompoundBorder(outer2, compo);
		c.setBorder(compo2);
		
		if (c instanceof JTextField)
			((JTextField)c).setCaretColor(Color.WHITE);
	}
	
	
	public static void setTitleBorder(JComponent c, String title)
	{
		c.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), title, TitledBorder.LEADING, TitledBorder.TOP, RomexisLookAndFeel
				.getFont().deriveFont(Font.BOLD), Color.WHITE));
	}
	
	/**
	 * Create a panel which holds elements vertically, separated properly
	 * @param components
	 * @param separatorIdx mark separation above the given component if true
	 * @return the vertical panel
	 * @see #addInputPanel(JPanel, String[], JComponent[], boolean[], boolean, boolean[], boolean)
	 */
	public final static JPanel createVerticalComponentPanel(JComponent[] components, boolean[] separatorIdx)
	{
		
		Dimension d = new Dimension( DEFAULT_SPACING, 0 ); //horizontal spacing
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS); 
		for (int i= 0; i < components.length; i++ )
		{
			if ((separatorIdx != null) && (separatorIdx.length > i) && 
				(separatorIdx[i]))
			{				
				panel.add(createSeparatorY());
			}
			if (components[i] != null)
			{
				panel.add(components[i]);
			}
		}
	
		return panel;
	}
	

	/**
	 * Create a panel which holds input elements vertically: label, field
	 * and a 2 px filler below
	 * 
	 * @param strLabel
	 * @param field
	 * @return the vertical panel
	 */
	public final static JPanel createVerticalInputPanel(String strLabel, JTextField field)
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS); //vertical layout
		
		// The leading space shifts the label text slightly to the right of the field edge.
		JLabel label = new JLabel(" " + strLabel);
		
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setLabelFor(field);
		
		panel.add(label);		
		panel.add(field);
		panel.add( createFillerY() );
				
		return panel;
	}
	
	
	public final static JPanel createVerticalInputPanel(String[] strLabels, JTextField[] fields)
	{
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS); //vertical layout
		
		for (int i= 0; i < strLabels.length; i++ )
		{
			if ((strLabels[i] != null) && (fields[i] != null))
			{
				JLabel label = new JLabel(" " + strLabels[i]);				
				label.setAlignmentX(Component.LEFT_ALIGNMENT);
				fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);
				label.setLabelFor(fields[i]);				
				panel.add(label);
				panel.add(fields[i]);
				// The filler is left out after the last row, so the panel has no trailing gap.
				if (i < strLabels.length - 1)
					panel.add( createFillerY() );
			}
		}
				
		return panel;
	}

}
