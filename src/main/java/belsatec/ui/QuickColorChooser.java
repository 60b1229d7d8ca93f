/*
 * Presents a modal color picker with two 2×5 grids of swatches: recently used colors shared by all
 * instances, and fixed default colors. Clicking a swatch stores its color and hides the dialog;
 * getColor shows the dialog and returns whatever the handlers left in m_Color. The OK button is
 * relabelled "None" and yields null, and the Cancel button is relabelled "Other..." and opens a
 * full ColorChooserDlg. A color chosen there is written into the recent list in round-robin order.
 * Depending on the options value, checkboxes are added whose states the caller reads afterwards
 * through applyToAll, applyToHorizontal and applyToVertical.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

public class QuickColorChooser extends RxDialog implements IColorReceiver {
	
	/**
	 * Static, so every instance shares and updates these ten entries; the count matches the 2×5
	 * grid and the slot wrap at 9.
	 */
	static Color[] m_RecentColors = new Color[] {
		new Color(255,128,128), new Color(128,255,128), new Color(128,128,255), new Color(64,64,64), new Color(223,223,223),
		new Color(128,255,255), new Color(255,128,255), new Color(255,255,128), Color.ORANGE, Color.PINK
	};
	// next slot in m_RecentColors to be overwritten by a color chosen in the full color chooser
	static int m_RecentColorSlot = 0;
	Color m_Initial;
	/**
	 * Result of the dialog: starts as the initial color, then becomes a swatch color, null from
	 * "None", or a custom color from "Other...".
	 */
	Color m_Color;
	Color[] m_Colors = new Color[] {
		Color.RED, Color.GREEN, Color.BLUE, Color.GRAY, Color.LIGHT_GRAY,
		Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.BLACK, Color.WHITE
	};
	
	/**
	 * ALL_OPTION adds only the apply-to-all checkbox; HORIZONTAL_OPTIONS and VERTICAL_OPTIONS add
	 * a second checkbox grouped with it.
	 */
	public static final int NO_OPTIONS = 0;
	public static final int ALL_OPTION = 1;
	public static final int HORIZONTAL_OPTIONS = 2;
	public static final int VERTICAL_OPTIONS = 3;
	private int m_Options = NO_OPTIONS;
	JCheckBox m_AllCheck;
	JCheckBox m_HorizontalCheck;
	JCheckBox m_VerticalCheck;
	ColorChooserDlg dlg;
	
	public QuickColorChooser(Dialog owner, Component parent, Color initial, boolean hasnone, int options) {
		
		super(owner, ResBase.L_CHOOSE_COLOR, true);
		removeWindowListener(m_CloseListener);
		m_Initial = initial;
		m_Color = initial;
		// Any value outside 0..3 falls back to NO_OPTIONS, so 5 shows no checkboxes.
		if (options>=NO_OPTIONS&&options<=VERTICAL_OPTIONS) m_Options=options;
		else m_Options=NO_OPTIONS;
		createGUI(parent, hasnone);
	}
	
	/**
	 * Leaves m_Options at NO_OPTIONS, so this form never shows checkboxes.
	 */
	public QuickColorChooser(Dialog owner, Component parent, Color initial, boolean hasnone) {
		super(owner, ResBase.L_CHOOSE_COLOR, true);
		removeWindowListener(m_CloseListener);
		m_Initial = initial;
		m_Color = initial;
		createGUI(parent, hasnone);
	}
	
	private void createGUI(Component parent, boolean hasnone) {
		
		JPanel recentColorsPanel = new JPanel();
		recentColorsPanel.setAlignmentX(0.5f);
		recentColorsPanel.setAlignmentY(0.0f);
		recentColorsPanel.setLayout(new GridLayout(2,5,4,4));
		recentColorsPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		recentColorsPanel.setSize(208,48);
		for(int i=0;i<m_RecentColors.length;i++) {
			JPanel colorSquarePanel = new JPanel();
			colorSquarePanel.setLayout(new BoxLayout(colorSquarePanel,BoxLayout.X_AXIS));
			Dimension size = new Dimension(20,20);
			colorSquarePanel.setSize(size);
			JLabel label = new JLabel(" ");
			label.setSize(size);
			label.setPreferredSize(size);
			label.setMinimumSize(size);
			label.setMaximumSize(size);
			colorSquarePanel.add(label);
			colorSquarePanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			colorSquarePanel.setBackground(m_RecentColors[i]);
			recentColorsPanel.add(colorSquarePanel);
			// Captured per iteration so each swatch's listener returns its own color; swatches
			// read the shared array only when the dialog is built.
			final Color cur = m_RecentColors[i];
			colorSquarePanel.addMouseListener(new MouseAdapter(){			
				@Override
				public void mouseClicked(MouseEvent me) {
					m_Color = cur;
					setVisible(false);
				}
			});			
		}
		
		JPanel defaultColorsPanel = new JPanel();
		defaultColorsPanel.setAlignmentX(0.5f);
		defaultColorsPanel.setAlignmentY(0.0f);
		defaultColorsPanel.setLayout(new GridLayout(2,5,4,4));
		defaultColorsPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		defaultColorsPanel.setSize(108,48);
		for(int i=0;i<m_Colors.length;i++) {
			JPanel colorSquarePanel = new JPanel();
			colorSquarePanel.setLayout(new BoxLayout(colorSquarePanel,BoxLayout.X_AXIS));
			Dimension size = new Dimension(20,20);
			colorSquarePanel.setSize(size);
			JLabel label = new JLabel(" ");
			label.setSize(size);
			label.setPreferredSize(size);
			label.setMinimumSize(size);
			label.setMaximumSize(size);
			colorSquarePanel.add(label);
			colorSquarePanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			colorSquarePanel.setBackground(m_Colors[i]);
			defaultColorsPanel.add(colorSquarePanel);
			final Color cur = m_Colors[i];
			colorSquarePanel.addMouseListener(new MouseAdapter(){			
				@Override
				public void mouseClicked(MouseEvent me) {
					m_Color = cur;
					setVisible(false);
				}
			});			
		}
		
		add(recentColorsPanel);
		add(Box.createVerticalStrut(4));
		add(defaultColorsPanel);
		
		// Checkboxes widen the dialog, so the grids get 20-pixel side insets to stay centred.
		if(m_Options != NO_OPTIONS) {
			recentColorsPanel.setBorder(BorderFactory.createEmptyBorder(4,20,4,20));
			defaultColorsPanel.setBorder(BorderFactory.createEmptyBorder(4,20,4,20));
			m_AllCheck = new JCheckBox(ResBase.L_APPLY_ALL_TYPES,false);
			// All three boxes exist whenever options are enabled; one that is not added to the
			// panel stays unselected, so its query returns false.
			m_HorizontalCheck = new JCheckBox(ResBase.L_APPLY_ALL_HORZ_LENGTHS,false);
			m_VerticalCheck = new JCheckBox(ResBase.L_APPLY_ALL_VERT_LENGTHS,false);
			// ALL_OPTION needs one row; the other modes place two boxes in two rows, with 0
			// columns meaning the column count follows the component count.
			JPanel checkBoxPanel = new JPanel(new GridLayout((m_Options==ALL_OPTION) ? 1 : 2,0));
			checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
			checkBoxPanel.add(m_AllCheck);
			if(m_Options==HORIZONTAL_OPTIONS) {
				// The button group makes the two choices mutually exclusive, so at most one is
				// selected.
				ButtonGroup checkBoxGroup = new ButtonGroup();
				checkBoxGroup.add(m_AllCheck);
				checkBoxGroup.add(m_HorizontalCheck);
				checkBoxPanel.add(m_HorizontalCheck);
			}
			else if(m_Options==VERTICAL_OPTIONS) {
				ButtonGroup checkBoxGroup = new ButtonGroup();
				checkBoxGroup.add(m_AllCheck);
				checkBoxGroup.add(m_VerticalCheck);
				checkBoxPanel.add(m_VerticalCheck);
			}
			add(Box.createVerticalStrut(8));
			add(checkBoxPanel);
			add(Box.createVerticalStrut(4));
		}
		
		addOkCancelPanel();
		// Both buttons get the OK button's preferred size shrunk by 25 pixels in width, keeping
		// them equal.
		Dimension size = m_ButtonOK.getPreferredSize();
		size.width -= 25;
		if(hasnone) {
			// With hasnone the OK button offers "None", which onOK turns into a null result;
			// otherwise it is hidden.
			m_ButtonOK.setText("None");
		}
		else {
			m_ButtonOK.setVisible(false);	
		}
		m_ButtonCancel.setText("Other...");
		m_ButtonOK.setSize(size);
		m_ButtonOK.setPreferredSize(size);
		m_ButtonOK.setMinimumSize(size);
		m_ButtonOK.setMaximumSize(size);
		m_ButtonCancel.setSize(size);
		m_ButtonCancel.setPreferredSize(size);
		m_ButtonCancel.setMinimumSize(size);
		m_ButtonCancel.setMaximumSize(size);
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Returns false when no options were requested, because the checkbox is then null.
	 */
	public boolean applyToAll() {
		if(m_AllCheck!=null && m_AllCheck.isSelected()) {
			return true;
		}
		return false;
	}

	public boolean applyToHorizontal() {
		if(m_HorizontalCheck!=null && m_HorizontalCheck.isSelected()) {
			return true;
		}
		return false;
	}
	
	public boolean applyToVertical() {
		if(m_VerticalCheck!=null && m_VerticalCheck.isSelected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the dialog, then returns m_Color as set by a swatch, "None" or "Other...".
	 */
	public Color getColor() {
		setVisible(true);
		return m_Color;
	}

	@Override
	public void onOK() {
		// "None" means no color, reported to getColor's caller as null.
		m_Color = null;
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 21;
	}


	public void setColor(Color c) {
	}
	
	@Override
	public void onCancel() {
		// user wants to choose a custom color.
		if(dlg==null){
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			dlg = new ColorChooserDlg(this,this,m_ButtonCancel,true);
			setCursor(Cursor.getDefaultCursor());
		}
		// Preselects the current result in the full chooser.
		dlg.setColor(m_Color);
		dlg.setVisible(true);
		// Only a return value of 0 with a non-null color is taken; otherwise this dialog stays
		// open with m_Color unchanged.
		if(dlg.getReturnValue()==0){
			Color c = dlg.getColor();
			if(c!=null){
				m_Color = c;
				// m_RecentColors is static, so the recent colors are shared by all instances in this JVM
				m_RecentColors[m_RecentColorSlot] = c;
				m_RecentColorSlot++;
				// Wraps the slot after the tenth entry: slot 9 becomes 10 and resets to 0, so the
				// eleventh custom color overwrites the first one written.
				if (m_RecentColorSlot>9) m_RecentColorSlot=0;
				
				setVisible(false);
			}
		}
	}
	
	
	/**
	 * Demo that places the chooser's content pane inside a frame with the horizontal options,
	 * rather than showing the dialog itself.
	 */
	private static void createAndShowGUI() {

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Serves only as the parent the dialog is positioned relative to.
		JPanel m_AnnotationColor;
		m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18,18));
		m_AnnotationColor.setBackground(Color.RED);
		Border outer = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR,1);
		Border inner = BorderFactory.createLineBorder(Color.WHITE,1);
		m_AnnotationColor.setBorder(BorderFactory.createCompoundBorder(outer,inner));
		JLabel colorLabel = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR+":");
		colorLabel.setFont(colorLabel.getFont().deriveFont(colorLabel.getFont().getSize2D()/1.2f));

		
		QuickColorChooser qcc = new QuickColorChooser(new Dialog(frame), m_AnnotationColor, Color.WHITE, false, QuickColorChooser.HORIZONTAL_OPTIONS);
		frame.getContentPane().add(qcc.getContentPane());
		frame.pack();
		frame.setVisible(true);

	}

	public static void main(String[] args) {
		// Builds the demo on the event dispatch thread, where Swing components are meant to be
		// created.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				createAndShowGUI();
			}
		});

	}

	
}
