/*
 * Swing look and feel built on Metal. It swaps in its own UI delegates, borders, icons and colors,
 * and keeps the process-wide font, option-pane title and text antialias choice in static fields.
 * When Swing asks for defaults, Metal's getDefaults runs createDefaultTheme first, so RomexisTheme
 * gets assigned. Then initClassDefaults maps component UI keys to the Romexis delegate classes and
 * stores the table, and initSystemColorDefaults and initComponentDefaults override Metal values.
 * The stored table lets setFontName push a new font into the defaults later. The gradient getters
 * and initComponentDefaults both read RomexisTheme, so they depend on that earlier assignment.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import cyrerex.borders.RomexisBorderUtilities;
import cyrerex.borders.RomexisInternalFrameBorder;
import cyrerex.borders.RomexisMenuBarBorder;
import cyrerex.borders.RomexisMenuItemBorder;
import cyrerex.borders.RomexisOptionDialogBorder;
import cyrerex.borders.RomexisPaletteBorder;
import cyrerex.borders.RomexisPopupMenuBorder;
import cyrerex.borders.RomexisScrollPaneBorder;
import cyrerex.borders.RomexisTableHeaderBorder;
import cyrerex.borders.RomexisToolTipBorder;

public class RomexisLookAndFeel extends MetalLookAndFeel {

	/**
	 * Shared theme read by initComponentDefaults and the static gradient getters; null until
	 * createDefaultTheme has run.
	 */
	protected static RomexisDefaultTheme RomexisTheme;
	/**
	 * Static, so the UIManager registration in the constructor happens at most once per class
	 * loader, however many instances are created.
	 */
	private static boolean isInstalled = false;
	/**
	 * Set only by this class's setCurrentTheme; createDefaultTheme checks it to keep a theme
	 * chosen earlier.
	 */
	private static boolean themeHasBeenSet = false;
	private  static String m_DefaultFontName = "SansSerif";
	/**
	 * Name and size of the shared font; the setters clear m_DefaultFont so the next getFont picks
	 * up a change.
	 */
	private  static int m_DefaultFontSize = 12;
	/**
	 * The first construction adds a "Romexis" entry to UIManager's installed look and feels; every
	 * later instance skips it because isInstalled is already true.
	 */
	public RomexisLookAndFeel() {
		if (isInstalled) {
			return;
		} else {
			isInstalled = true;
			UIManager.installLookAndFeel(new UIManager.LookAndFeelInfo("Romexis", "romexis.lookfeel.RomexisLookAndFeel"));
		}

	}

	@Override
	public String getID() {
		return "Romexis";
	}

	@Override
	public String getName() {
		return "Romexis";
	}

	@Override
	public String getDescription() {
		return "Romexis Look and Feel";
	}

	@Override
	public boolean isNativeLookAndFeel() {
		return false;
	}

	@Override
	public boolean isSupportedLookAndFeel() {
		return true;
	}

	public static void setFontAndColor(Component c) {
		setFont(c);
		// The foreground is fixed to black whatever the theme says.
		c.setForeground(new Color(0, 0, 0));
	}

	public static void setDefaultFont(Component c) {
		setFont(c);
	}

	/**
	 * Built lazily by getFont and reused, so every component set through setFont shares one Font
	 * instance until a setter clears it.
	 */
	private static Font m_DefaultFont = null;

	public static Font getFont() {

		if (m_DefaultFont == null) {
			m_DefaultFont = new Font(getFontName(), Font.PLAIN, getFontSize());
		}

		return m_DefaultFont;

	}

	public static void setFont(Component c) {

		c.setFont(getFont());
	}

	public static int getFontSize() {
		return m_DefaultFontSize;
	}

	/**
	 * Only drops the cached font; unlike setFontName it does not rewrite the stored defaults
	 * entries, which keep the font they were given.
	 */
	public static void setFontSize(int size) {
		m_DefaultFontSize = size;
		m_DefaultFont = null;
	}

	public static String getFontName() {
		return m_DefaultFontName;
	}

	/**
	 * Rebuilds the font at once and, after initClassDefaults has stored the defaults table, writes
	 * it under six font keys; before that it returns after recording the name, and the new font is
	 * used from then on.
	 */
	public static void setFontName(String name) {
		m_DefaultFontName = name;
		m_DefaultFont = null;
		Font f = getFont();
		if (m_Defaults == null) {
			return;
		}


		m_Defaults.put("TitledBorder.font", f);

		m_Defaults.put("Table.font", f);
		m_Defaults.put("FormattedTextField.font", f);
		m_Defaults.put("TextField.font", f);
		m_Defaults.put("TextArea.font", f);
		m_Defaults.put("List.font", f);
	}

	private static String m_OptionPaneTitle = "Planmeca";

	/**
	 * Null falls back to the built-in default title rather than being stored.
	 */
	public static void setOptionPaneTitle(String title) {
		if (title == null) {
			title = "Planmeca";
		}
		m_OptionPaneTitle = title;
	}

	public static String getOptionPaneTitle() {
		return m_OptionPaneTitle;
	}

	/**
	 * os.name is read only once; the result stays in m_IsMac for later calls.
	 */
	static boolean m_OsCheckDone = false;
	public static boolean m_IsMac = false;

	/**
	 * Returns ON for Mac systems and LCD_HRGB elsewhere; if anything is thrown, for example a
	 * SecurityException while reading the property, it falls back to ON.
	 */
	public static Object getTextAntialias() {
		Object r = null;
		try {
			if (!m_OsCheckDone) {
				String os = System.getProperty("os.name"); // Mac OS X
				// Case-insensitive substring test: "Mac OS X" becomes "mac os x" and matches.
				if (os != null && os.toLowerCase().indexOf("mac") >= 0) {
					m_IsMac = true;
				}
				m_OsCheckDone = true;
			}

			if (m_IsMac) {
				return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
			}
			r = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
		} catch (Throwable t) {
			return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
		}
		return r;
	}

	/**
	 * Gives the component the shared font, then lets installColors apply the colors stored under
	 * the given background and foreground keys.
	 */
	public static void installColorsAndFont(JComponent c, String defaultBgName, String defaultFgName,
			String defaultFontName) {
		c.setFont(getFont());
		installColors(c, defaultBgName, defaultFgName);
	}

	/**
	 * Null until initClassDefaults runs; afterwards it holds the last table passed in, so font
	 * changes reach it.
	 */
	private static UIDefaults m_Defaults;

	@Override
	protected void initClassDefaults(UIDefaults table) {

		super.initClassDefaults(table);

		// Store defs -> used e.g. while setting default font
		m_Defaults = table;

		// Each pair maps a Swing UI class ID to a delegate class name, and UIManager loads that
		// class and calls its static createUI for every component. These are put after super, so
		// they replace Metal's entries.
		table.putDefaults(new Object[] { "ComboBoxUI", RomexisComboBoxUI.class.getName(), "ButtonUI",
				RomexisButtonUI.class.getName(), "CheckBoxUI", RomexisCheckBoxUI.class.getName(), "TextFieldUI",
				RomexisTextFieldUI.class.getName(), "ListUI", RomexisListUI.class.getName(), "LabelUI",
				RomexisLabelUI.class.getName(), "TreeUI", RomexisTreeUI.class.getName(), "ToolBarUI",
				RomexisToolBarUI.class.getName(), "MenuBarUI", RomexisMenuBarUI.class.getName(), "MenuUI",
				RomexisMenuUI.class.getName(), "MenuItemUI", RomexisMenuItemUI.class.getName(), "CheckBoxMenuItemUI",
				RomexisCheckBoxMenuItemUI.class.getName(), "RadioButtonMenuItemUI",
				RomexisRadioButtonMenuItemUI.class.getName(), "SeparatorUI", RomexisSeparatorUI.class.getName(),
				"PopupMenuSeparatorUI", RomexisPopupMenuSeparatorUI.class.getName(), "ScrollBarUI",
				RomexisScrollBarUI.class.getName(), "TabbedPaneUI", RomexisTabbedPaneUI.class.getName(),
				"ToggleButtonUI", RomexisToggleButtonUI.class.getName(), "PasswordFieldUI",
				RomexisPasswordFieldUI.class.getName(), "ScrollPaneUI", RomexisScrollPaneUI.class.getName(), "SliderUI",
				RomexisSliderUI.class.getName(), "ProgressBarUI", RomexisProgressBarUI.class.getName(), "TableHeaderUI",
				RomexisTableHeaderUI.class.getName(), "TableUI", RomexisTableUI.class.getName(), "ToolTipUI",
				RomexisToolTipUI.class.getName(), "RadioButtonUI", RomexisRadioButtonUI.class.getName(),
				"InternalFrameUI", RomexisInternalFrameUI.class.getName(), "OptionPaneUI",
				RomexisOptionPaneUI.class.getName(), "PopupMenuUI", RomexisPopupMenuUI.class.getName() });
	}

	@Override
	protected void createDefaultTheme() {
		// A theme set earlier through setCurrentTheme takes precedence, and the default theme is
		// built only if none was set. RomexisTheme is still filled in that case, because
		// initComponentDefaults and the gradient getters read it.
		if (!themeHasBeenSet) {
			// Installing through setCurrentTheme also sets themeHasBeenSet, so later calls keep
			// this theme instead of building another.
			RomexisTheme = new RomexisDefaultTheme();
			setCurrentTheme(RomexisTheme);
		} else if (RomexisTheme == null) {
			MetalTheme current = getCurrentTheme();
			// A non-Romexis theme stays current for Metal; the fresh RomexisDefaultTheme here only
			// supplies the colors this class reads.
			RomexisTheme = current instanceof RomexisDefaultTheme ? (RomexisDefaultTheme) current
					: new RomexisDefaultTheme();
		}
	}

	/**
	 * Hides MetalLookAndFeel.setCurrentTheme. Only calls through this class set the flag, so a
	 * theme set directly on MetalLookAndFeel is replaced the next time createDefaultTheme runs.
	 */
	public static void setCurrentTheme(MetalTheme theme) {

		MetalLookAndFeel.setCurrentTheme(theme);
		themeHasBeenSet = true;

	}

	@Override
	protected void initSystemColorDefaults(UIDefaults table)

	{

		super.initSystemColorDefaults(table);

		// Text selection color comes from the current Metal theme; "info", which Swing uses as the
		// tooltip background, gets a fixed RGB value.
		table.put("textHighlight", getTextHighlightColor());
		table.put("info", new Color(0xffffd8));
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {

		// Super runs first so the puts below override Metal's values; RomexisTheme must already be
		// assigned, which createDefaultTheme has done by this point.
		super.initComponentDefaults(table);

		// The three text field kinds share the border from getTextFieldBorder.
		table.put("Button.border", RomexisBorderUtilities.getButtonBorder());
		table.put("ToggleButton.border", RomexisBorderUtilities.getToggleButtonBorder());
		table.put("TextField.border", RomexisBorderUtilities.getTextFieldBorder());
		table.put("FormattedTextField.border", RomexisBorderUtilities.getTextFieldBorder());
		table.put("PasswordField.border", RomexisBorderUtilities.getTextFieldBorder());

		table.put("MenuBar.border", new RomexisMenuBarBorder());
		table.put("ScrollPane.border", new RomexisScrollPaneBorder());
		table.put("InternalFrame.border", new RomexisInternalFrameBorder());

		table.put("InternalFrame.paletteBorder", new RomexisPaletteBorder());
		table.put("InternalFrame.optionDialogBorder", new RomexisOptionDialogBorder());

		RomexisMenuItemBorder mi = new RomexisMenuItemBorder();

		// Menu items get no border and no border painting; their highlight and side column are
		// painted by RomexisMenuItemUI instead.
		table.put("Menu.border", null);
		table.put("MenuItem.border", null);
		table.put("CheckBoxMenuItem.border", null);
		table.put("RadioButtonMenuItem.border", null);

		table.put("PopupMenu.border", new RomexisPopupMenuBorder());

		table.put("TableHeader.cellBorder", new RomexisTableHeaderBorder());
		table.put("ToolTip.border", new RomexisToolTipBorder());
		table.put("ToolTip.borderInactive", new RomexisToolTipBorder());

		table.put("MenuItem.borderPainted", new Boolean(false));
		table.put("Menu.borderPainted", new Boolean(false));
		table.put("RadioButtonMenuItem.borderPainted", new Boolean(false));
		table.put("CheckBoxMenuItem.borderPainted", new Boolean(false));

		// --- Icons for menuitem radio- and check-box

		ImageIcon menuCheck = ImageFactory.loadIcon("menu_check_enabled.png");
		ImageIcon menuRadio = ImageFactory.loadIcon("menu_radio_enabled.png");

		table.put("RadioButtonMenuItem.checkIcon", menuRadio);
		table.put("CheckBoxMenuItem.checkIcon", menuCheck);

		// Scroll bar thumbs get a minimum size of 60 by 60 pixels.
		table.put("ScrollBar.minimumThumbSize", new Dimension(60, 60));

		table.put("SplitPane.dividerSize", new Integer(6));

		table.put("InternalFrame.paletteTitleHeight", new Integer(13));
		table.put("InternalFrame.frameTitleHeight", new Integer(21));

		table.put("TabbedPane.contentBorderInsets", new Insets(4, 4, 3, 3));

		// Background when selected
		table.put("Button.select", RomexisTheme.getPressedBackground());
		// The theme's pressed color is used for every selected-state key, and also for unselected
		// tabs.
		table.put("RadioButton.select", RomexisTheme.getPressedBackground());
		table.put("ToggleButton.select", RomexisTheme.getPressedBackground());
		table.put("Checkbox.select", RomexisTheme.getPressedBackground());
		table.put("TabbedPane.unselected", RomexisTheme.getPressedBackground());

		table.put("ComboBox.disabledForeground", Color.GRAY);

		table.put("CheckBox.disabledText", Color.GRAY);
		table.put("RadioButton.disabledText", Color.GRAY);

		// --- Toggle button selected, but disabled
		table.put("ToggleButton.disabledText", Color.RED);

		// Internal frame images are loaded with ImageFactory.loadImage, while the tree and menu
		// check icons go through loadIcon.
		table.put("InternalFrame.icon", ImageFactory.loadImage("default.gif"));

		table.put("InternalFrame.paletteCloseIcon", ImageFactory.loadImage("pclose.gif"));

		table.put("InternalFrame.closeIcon", ImageFactory.loadImage("close.gif"));
		table.put("InternalFrame.maximizeIcon", ImageFactory.loadImage("maximize.gif"));
		table.put("InternalFrame.iconifyIcon", ImageFactory.loadImage("minimize.gif"));
		table.put("InternalFrame.minimizeIcon", ImageFactory.loadImage("restore.gif"));

		table.put("Tree.collapsedIcon", ImageFactory.loadIcon("treecol.gif"));
		table.put("Tree.expandedIcon", ImageFactory.loadIcon("treeex.gif"));
		table.put("Tree.closedIcon", ImageFactory.loadIcon("tree_collapsed.png"));
		table.put("Tree.openIcon", ImageFactory.loadIcon("tree_expanded.png"));
		table.put("Tree.leafIcon", ImageFactory.loadIcon("tree_leaf.png"));
		table.put("Tree.selectionBackground", LAFConstants.TAB_BLUE);
		table.put("Separator.background", Color.WHITE);


		
	}
	/**
	 * These four delegate to RomexisTheme, so they only work after createDefaultTheme has assigned
	 * it.
	 */
	public static Color getGradientReflection() {
		return RomexisTheme.getGradientReflection();
	}
	public static Color getGradientShadow() {
		return RomexisTheme.getGradientShadow();
	}
	public static Color getGradientTranslucentReflection() {
		return RomexisTheme.getGradientTranslucentReflection();
	}
	public static Color getGradientTranslucentShadow() {
		return RomexisTheme.getGradientTranslucentShadow();
	}
}
