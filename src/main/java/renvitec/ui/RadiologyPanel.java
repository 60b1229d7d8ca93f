/*
 * Abstract base panel for a radiology view, used with a module id of 2D or 3D. The constructor
 * stores the dental record and the RadiologyController singleton, then calls the subclass's
 * createGUI and logs any exception instead of failing. Subclasses build their GUI from the helpers
 * here. createAndRegisterPanes registers the case-history and menu root panes with the controller.
 * createFindingsPanel stacks the subclass's toolbar buttons over the case-history pane.
 * wrapIntoBorderPanel adds a title strip and a rounded border around a panel. createToothGraphics
 * builds the tooth chart with its fading overlay, and enableUI switches the free-text button and
 * the fade together.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;

import sytavio.model.Mouth;
import sytavio.radiology.IRadiologyView;
import sytavio.radiology.RadiologyController;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.SelectionControlPanel;
import sytavio.view.View;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public abstract class RadiologyPanel extends GradientJPanel implements IRadiologyView {

	protected DentalRecord m_DR;
	protected JButton m_addFreeText;
	protected ConfigurableRootPane m_menuRootPane;
	protected ConfigurableRootPane m_caseHistoryPane;

	protected FadingToothGraphicsPanel m_fadePanel;
	protected RadiologyController m_controller;

	/**
	 * Module ids passed to the constructor and to createAndRegisterPanes; they decide which root
	 * pane ids are used.
	 */
	public final static int MODULE_2D = 1;
	public final static int MODULE_3D = 2;

	/**
	 * Fixed height of the title strip made by getLabelPanel.
	 */
	protected static final int LABEL_HEIGHT = 18;
	/**
	 * Doubled in getLabelPanel, giving 8 px margins on each side of the title text.
	 */
	protected static final int BTN_BORDER_WIDTH = 4;
	protected int m_moduleID;
	
	/**
	 * createGUI runs inside this constructor, before any subclass field initialisers have run, so
	 * createGUI must not rely on them. A failure is logged and the panel is kept, possibly only
	 * partly built.
	 */
	protected RadiologyPanel(DentalRecord dr, int module) {
		super(new Color(222, 228, 241), true, false);

		m_DR = dr;
		m_moduleID = module;
		m_controller = RadiologyController.getInstance();
		try {
			createGUI();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyPanel: createGUI: ", e);
			RxLogWriter.writeAllStackTraces();
		}
	}

	protected abstract void createGUI();

    /**
     * m_caseHistoryPane must already have been created by createAndRegisterPanes. Any exception is
     * logged, and the panel is returned as far as it was built.
     */
    protected JPanel createFindingsPanel() {
        final JPanel panelFindings = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        try {
            panelFindings.setBackground(LAFConstants.TAB_BLUE);
            panelFindings.setOpaque(false);
            final JPanel panelTopButtons = createToolbarButtonPanel();
            panelTopButtons.setOpaque(false);
            panelFindings.add(panelTopButtons);

            panelFindings.add(m_caseHistoryPane);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyPanel: createFindingsPanel: ", e);
            e.printStackTrace();
        }
        return panelFindings;
    }

    protected void createAndRegisterPanes(int module) {

        // Root pane ids of the radiology controller
        m_caseHistoryPane = new ConfigurableRootPane();
        // 2D uses case-history id 1 and menu id 0, and 3D uses 3 and 2. Any other module value
        // keeps the defaults, which are the 2D ids.
        int caseHistoryId = 1;
        if (module == MODULE_2D)
        {
            caseHistoryId = 1;
        }
        else if (module == MODULE_3D)
        {
            caseHistoryId = 3;
        }

        m_controller.registerRootPane(caseHistoryId, m_caseHistoryPane);

        m_menuRootPane = new ConfigurableRootPane();
        int menuId = 0;
        if (module == MODULE_2D)
        {
            menuId = 0;
        }
        else if (module == MODULE_3D)
        {
            menuId = 2;
        }

        m_controller.registerRootPane(menuId, m_menuRootPane);
    }
    
    /**
     * Places a title strip above the content, with a 1 px empty edge on the left, right and
     * bottom. The whole block sits inside a rounded border with a 1,2,2,1 empty margin around it.
     */
    protected JPanel wrapIntoBorderPanel(JPanel panel, String title) {
        final Color BG_COLOR = new Color(162, 178, 212);
        final JPanel innerPanel = new GradientJPanel(new Color(222, 228, 241), true, false);
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        innerPanel.setBackground(BG_COLOR);
        innerPanel.setOpaque(false);
        innerPanel.add(panel);

        final JPanel innerBorderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        innerBorderPanel.setOpaque(false);
        final int INNER_BORDER_WIDTH = 1;
        innerBorderPanel.setBorder(BorderFactory.createEmptyBorder(0, INNER_BORDER_WIDTH, INNER_BORDER_WIDTH, INNER_BORDER_WIDTH));

        final JPanel labelPanel = getLabelPanel(title, panel);
        innerBorderPanel.add(innerPanel);
        final JPanel outerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        outerPanel.setBackground(BG_COLOR);
        outerPanel.setOpaque(false);
        outerPanel.add(labelPanel);
        outerPanel.add(innerBorderPanel);

        final Border roundBorder = RoundedBorder.createRoundedBorder(10, 1.5f, new Color(90, 117, 188));
        final Border outerBorder = BorderFactory.createEmptyBorder(1, 2, 2, 1);
        outerPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, roundBorder));
        return outerPanel;
    }


    /**
     * The strip's width is read from the content panel on every layout, plus 2 to cover the inner
     * 1 px edge on both sides. For example, content 300 px wide gives a strip 302 by 18.
     */
    private JPanel getLabelPanel(String label, JPanel panelToMatchWidth) {
        JPanel panel = new GradientJPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(panelToMatchWidth.getPreferredSize().width + 2 * 1, LABEL_HEIGHT);
            }

            public Dimension getMaximumSize() {
                return new Dimension(panelToMatchWidth.getMaximumSize().width + 2 * 1, LABEL_HEIGHT);
            }
        };
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));
        final Color dbc = new Color(90, 117, 188);


        JLabel textLabel = new JLabel(label) {
            // Paints only the text, antialiased, with its baseline at the font size (11 px with
            // the font set below). This is why the strip is 18 px high.
            public void paintComponent(Graphics g) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(getForeground());
                final Font f = getFont();
                String t = getText();
                if (t != null && t.length() != 0) {
                    g.drawString(t, 0, f.getSize());
                }
            }
        };

        textLabel.setBackground(dbc);
        panel.setBackground(dbc);
        textLabel.setForeground(Color.WHITE);
        textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(),
                Font.BOLD, 11));
        // Equal 8 px struts on both ends; the glue between them keeps the text left-aligned as the
        // strip widens.
        panel.add(Box.createHorizontalStrut(2 * BTN_BORDER_WIDTH));
        panel.add(textLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(2 * BTN_BORDER_WIDTH));
        return panel;
    }

	protected JPanel createToothGraphics(DentalRecord dr) {
		final Mouth model = dr.getModel();
		final View view = new View(model);

		m_fadePanel = new FadingToothGraphicsPanel(dr, view, model);

		m_fadePanel.setBackground(LAFConstants.TAB_BLUE);
		m_fadePanel.setOpaque(false);
		// The drawing offset, the 3 px border and the fixed 606 by 293 size set how the tooth
		// chart sits inside the fading panel.
		int offsetY = -60;
		m_fadePanel.setDrawOffsetY(offsetY);
		m_fadePanel.showToolTipImages(false );
		int borderSize = 3;
		m_fadePanel.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
		int width = 606;
		int height = 293;
		LayoutTools.setComponentSize(m_fadePanel, width, height);

		//Make teeth graphics panel box layout
		JPanel panelTooth = new JPanel();
		panelTooth.setOpaque(false);
		panelTooth.setLayout(new BoxLayout(panelTooth, BoxLayout.Y_AXIS));
		panelTooth.setAlignmentY(Component.TOP_ALIGNMENT);
		panelTooth.setAlignmentX(0.5f);
		panelTooth.add(Box.createVerticalStrut(6));
		// The selection controls sit above the chart, with an empty label between them; every part
		// is centred horizontally and aligned to the top.
		JPanel selectionControlPanel = new SelectionControlPanel(dr, model, false);
		selectionControlPanel.setAlignmentX(0.5f);
		selectionControlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        selectionControlPanel.setOpaque(false);
		panelTooth.add(selectionControlPanel);
		JLabel selRestrictionLabel = new JLabel(" ");
		selRestrictionLabel.setAlignmentX(0.5f);
		selRestrictionLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		panelTooth.add(selRestrictionLabel);
		m_fadePanel.setAlignmentX(0.5f);
		m_fadePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panelTooth.add(m_fadePanel);
		int borderWidth = 2;
		int wholeHeight = 290;
		panelTooth.setBorder(BorderFactory.createEmptyBorder(0, borderWidth, 0, borderWidth));
		// The outer panel's width is the chart width plus both side borders: 606 + 2*2 = 610 wide
		// by 290 high.
		Dimension d = new Dimension(width + 2 * borderWidth, wholeHeight);
		panelTooth.setMaximumSize(d);
		panelTooth.setPreferredSize(d);
		return panelTooth;
	}

	private JPanel createToolbarButtonPanel() {
		final JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 1, 3));
		panel.setOpaque(false);
		AbstractButton[] buttons = createToolbarButtons();
		// The buttons are made the same size, and each one, including the last, is followed by a 6
		// px gap.
		LayoutTools.makeSameSize(buttons, (short) 2);
		for (AbstractButton btn : buttons) {
			panel.add(btn);
			panel.add(Box.createHorizontalStrut(6));
		}
		return panel;
	}
    protected abstract AbstractButton[] createToolbarButtons();

    /**
     * The button starts disabled until enableUI(true) is called; a click forwards to the
     * controller's addFreeText.
     */
    protected JButton createFreeTextButton() {

        m_addFreeText = new JButton(ResImg.L_ADD_FREE_TEXT);
        m_addFreeText.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        m_addFreeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAddFreeText();
            }
        });

        m_addFreeText.setEnabled(false);

        return m_addFreeText;
    }

    private void onAddFreeText() {
        if(m_controller != null)
            m_controller.addFreeText();
    }

    /**
     * createFreeTextButton must have run first, since m_addFreeText is used without a null check.
     * Enabling turns the button on and fades the tooth graphics out, and disabling does the
     * reverse.
     */
    protected void enableUI(boolean enable) {
        if( enable )
        {
            m_addFreeText.setEnabled(true );
            if (m_fadePanel != null)
                m_fadePanel.fadeOut();
        }
        else
        {
            m_addFreeText.setEnabled(false );
            if (m_fadePanel != null)
                m_fadePanel.fadeIn();
        }
    }

    /**
     * The tooltip is stored on the action, so it applies to every component using that action. The
     * selected icon also serves as the pressed icon.
     */
    private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
                                        ImageIcon rolloverIcon, String toolTip, boolean toggleButton) {
        if (toolTip != null) {
            action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        }
        AbstractButton button;
        if (toggleButton) {
            button = new JToggleButton(action);
        } else {
            button = new JButton(action);
        }
        if (icon != null) {
            button.setIcon(icon);
        }
        if (selectedIcon != null) {
            button.setSelectedIcon(selectedIcon);
            button.setPressedIcon(selectedIcon);
        }
        if (rolloverIcon != null) {
            button.setRolloverIcon(rolloverIcon);
        }
        button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setText(null);
        // icon must be non-null here, because its image size fixes the button's current, minimum,
        // preferred and maximum size.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        button.setSize(new Dimension(w, h));
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setOpaque(false);
        return button;
    }
    
}
