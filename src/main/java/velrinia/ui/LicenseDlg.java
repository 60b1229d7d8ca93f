/*
 * Modal dialog that creates a new license record or upgrades an existing one. It gathers license
 * details, equipment serial numbers, per-module user counts and a prepaid cloud subscription, then
 * stores them through the license proxy. The left input panel is indexed by the IDUX constants.
 * The right tabbed pane holds one tab of module panels per software entry, and the tab index is
 * always tied to the software combo index, so most readers and writers touch only the selected
 * software's tab. Order data can be pulled through the order lookup proxy, which fills dealer, end
 * user, country, module features and a computed user total. Apply and OK both run createCLicense,
 * which validates the form, builds m_CLicenseNew and inserts or updates it; after a successful
 * Apply the cloud controls unlock so an activation code can be requested for the stored license
 * ID.
 */
package velrinia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;
import velrinia.tools.CloudConnector;

import ralradex.res.ResCountry;
import ralradex.res.RxText;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.tools.TimeTools;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;

public
class LicenseDlg extends RxDialog
{
	/**
	 * Server interface used for duplicate order number checks and for inserting or updating the
	 * license.
	 */
	private ILicenseProxy		m_LicenseProxy;
	/**
	 * Order lookup proxy; only the new-license constructor sets it, so in upgrade mode onLean
	 * stops at its warning.
	 */
	private ILeanProxy			m_LeanProxy;
	private CLicUser			m_CLicUser;
	/**
	 * License being upgraded; while null, a save inserts instead of updating.
	 * onGenerateActivationCode also sets it to the freshly inserted license.
	 */
	private CLicense			m_CLicenseOld;
	/**
	 * Result of the last readCLicenseFromUI, exposed to the caller through getCLicenseNew.
	 */
	private CLicense			m_CLicenseNew;

	// UI fields
	private String[]	m_Labels;
	/**
	 * Input components indexed by the IDUX constants, parallel to m_Labels. Some entries are
	 * composite panels, so each cast depends on the index; for example IDUX_ORDER_NUMBER is a
	 * panel, and its text lives in m_OrderNumberField.
	 */
	private JComponent[] m_Comps;
	private JPanel		m_ModulesPanel;
	/**
	 * One tab per entry of LicenseConstants.SOFTWARE_ARRAY, in the same order as the software
	 * combo items.
	 */
	private JTabbedPane	m_TabbedPane;

	private JTextField	m_OrderNumberField;
	private JButton		m_LeanButton;
	private JButton		m_serialAddButton;
	/**
	 * Vertical list of serial rows; each row panel holds a JCheckBox at child 0 and a text field
	 * at child 1, and both the read and write code rely on that layout.
	 */
	private JPanel		m_serialInputPanel;

	/**
	 * Suffix texts for the users summary, indexed by the USERS constants; the count is prepended
	 * whenever a label is drawn.
	 */
	private String[]				m_userInfoStrings;

	// 2D implants module, selected together with the implant checkbox
	private ModulePanel				m_2DImplantsModule;

	// Currently selected license version
	private int m_licenseVersion;
	/**
	 * Items of the license version combo; onVersionChange compares the selected item with "3".
	 */
	private String[] m_licenseVersions = {"2", "3"};
	//
	// Romexis Icloud -part
	//
	private CloudConnector	m_licenseCloud;
	/**
	 * Features of module type 33, kept in FeatureCode order; the cloud combo lists their FE codes
	 * in this same order.
	 */
	private LinkedList<FeatureCode>	m_cloudFeatures;
	/**
	 * FE codes in the exact order of the cloud combo entries, offset by one because combo entry 0
	 * is blank.
	 */
	private LinkedList<String>		m_cloudFECodes;
	private JComboBox	m_cloudSubscriptionField;
	private RxTextField	m_cloudYearsField;
	private RxTextField m_couponCodeField;
	private JButton		m_applyButton;
	private JButton		m_generateActivationCodeButton;
	private JButton		copyToClipboardButton;

	/**
	 * Order number loaded for an upgrade; createCLicense skips the duplicate check while the field
	 * still matches it.
	 */
	private String		m_orderBeforeUpdating = "";

	//
	// CONSTANTS
	//
	// Field indexes
	private static final int	IDUX_SOFTWARE_ID			= 0;
	private static final int	IDUX_LICENSE_VERSION		= 1;
	private static final int	IDUX_ORDER_NUMBER			= 2;
	private static final int	IDUX_NAME					= 3;
	private static final int	IDUX_EMAIL					= 4;
	private static final int	IDUX_DEALER					= 5;
	private static final int	IDUX_COUNTRY				= 6;
	private static final int	IDUX_COMMENTS				= 7;
	private static final int	IDUX_EXPIRY_DATE			= 8;
	private static final int	IDUX_NUMBER_USERS			= 9;
	private static final int	IDUX_USERS_INSTRUCTONS		= 10;
	private static final int	IDUX_LAST_UPDATE			= 11;
	private static final int	IDUX_SERIAL_NUMS			= 12;
	private static final int	IDUX_ROMEXIS_CLOUD			= 13;
	/**
	 * Count of IDUX slots; it sizes m_Labels and m_Comps, so a new input needs an index below it
	 * and this value raised by one.
	 */
	private static final int	NUMBER_FIELDS				= 14;

	/**
	 * Column width and limit for each serial text field.
	 */
	private static final int	MAX_SERIAL_LENGTH			= 12;
	/**
	 * Start of a countdown loop that runs down to zero inclusive, so six blank serial rows are
	 * built (5, 4, 3, 2, 1, 0).
	 */
	private static final int	INITIAL_SERIAL_COUNT		= 5;

	// User field fetch constants
	private static final int	USERS_ALL				= 0;
	private static final int	USERS_3D				= 1;
	private static final int	USERS_CLINIC			= 2;
	private static final int	USERS_CEPH				= 3;
	private static final int	USERS_2D				= 4;
	private static final int	USERS_PLANCAD_EASY_SCAN = 5;
	private static final int	USERS_PLANCAD_EASY_DESIGN = 6;
	/**
	 * Number of USERS slots; it sizes the array from getUserFields and m_userInfoStrings, and the
	 * summary panel has one label per slot at the same child index.
	 */
	private static final int	USERS_FIELDS			= 7;

	/**
	 * True in upgrade mode, and also set once an activation code request adopts the inserted
	 * license; it keeps the fetch button off and feeds the duplicate order check.
	 */
	boolean bUpgrade = false;

	/**
	 * New-license mode: the order lookup proxy is kept so fetching works, and the cloud controls
	 * stay disabled until Apply stores the license.
	 */
	public LicenseDlg(Frame ownerFrame, ILicenseProxy proxy,
		ILeanProxy leanProxy, CloudConnector licenseCloud, CLicUser licuser)
	{
		super(ownerFrame, "New License", true, true);
		m_LicenseProxy = proxy;
		m_LeanProxy = leanProxy;
		m_licenseCloud = licenseCloud;
		m_CLicUser = licuser;
		createUI();
		setLocationRelativeTo(ownerFrame);
	}

	/**
	 * Upgrade mode: no order lookup proxy is stored, Apply is disabled at once and the cloud
	 * controls are enabled, because the license already exists.
	 */
	public LicenseDlg(Frame ownerFrame, ILicenseProxy proxy, CloudConnector licenseCloud, CLicense clicense, CLicUser licuser)
	{
		super(ownerFrame, "Upgrade License", true, true);
		m_LicenseProxy = proxy;
		m_licenseCloud = licenseCloud;
		m_CLicenseOld = clicense;
		m_CLicUser = licuser;
		bUpgrade = true;
		createUI();
		m_applyButton.setEnabled( false );
		setCloudDlgEnabled(true);
		// Filling has to follow createUI because it writes into the components built there;
		// selecting the software and version items fires their listeners.
		setUserFields();
		updateUserInfo();
		setLocationRelativeTo(ownerFrame);
	}

	private void createUI()
	{
		JComponent license = createLicensePanel();
		// The module side is built second, but both sides exist before the selections below fire,
		// so onSoftwareChange and onVersionChange find m_TabbedPane and do not return early.
		JComponent modules = createModulePanel();
		// Up align
		license.setAlignmentY(Component.TOP_ALIGNMENT);
		modules.setAlignmentY(Component.TOP_ALIGNMENT);
		// Same width
		JComponent[] comps = {license, modules};
		LayoutTools.makeSameSize(comps, (short) 1);

		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).actionPerformed(null);
		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex(0);

		((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).actionPerformed(null);
		((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).setSelectedItem("3");
		// Set explicitly because onVersionChange assigns the version only when the selected tab
		// contains module 28 or 29.
		m_licenseVersion = 3;

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(PanelFactory.createFillerX());
		panel.add(license);
		panel.add(PanelFactory.createFillerX());
		panel.add(PanelFactory.createFillerX());
		panel.add(PanelFactory.createFillerX());
		panel.add(modules);
		panel.add(PanelFactory.createFillerX());
		getContentPane().add(panel);

		// Apply stores the license without closing, so an activation code can be generated
		// afterwards.
		m_applyButton = new JButton("Apply");
		m_applyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onApply();
			}
		});
		// Custom buttons for this dialog
		JButton[] custom_buttons = {m_applyButton};
		this.addCustomButtonsPanel(custom_buttons);

		pack();
	}

	private JPanel createLicensePanel()
	{
		// Labels
		m_Labels = new String[NUMBER_FIELDS];
		m_Labels[IDUX_SOFTWARE_ID] = LicLabels.L_SoftwareID;
		m_Labels[IDUX_LICENSE_VERSION] = LicLabels.L_LicenseVersion;
		m_Labels[IDUX_ORDER_NUMBER] = LicLabels.L_OrderNumber;
		m_Labels[IDUX_NAME] = LicResource.L_EndUser + " " + LicLabels.L_Name;
		m_Labels[IDUX_EMAIL] = LicResource.L_EndUser + " " + LicLabels.L_Email;
		m_Labels[IDUX_DEALER] = LicLabels.L_Dealer;
		m_Labels[IDUX_COUNTRY] = LicLabels.L_Country;
		m_Labels[IDUX_COMMENTS] = LicLabels.L_Comments;
		m_Labels[IDUX_EXPIRY_DATE] = LicLabels.L_ExpiryDate;
		m_Labels[IDUX_NUMBER_USERS] = LicLabels.L_NumberUsers;
		m_Labels[IDUX_USERS_INSTRUCTONS] = "";
		m_Labels[IDUX_LAST_UPDATE] = LicResource.L_LastUpdate;
		m_Labels[IDUX_SERIAL_NUMS] = "";
		m_Labels[IDUX_ROMEXIS_CLOUD] = "";

		m_userInfoStrings = new String[USERS_FIELDS];
		// The summary reads as a sentence: total logins first, then per-kind maxima, each line
		// being a count followed by one of these suffixes.
		m_userInfoStrings[USERS_ALL] = " simultaneous Romexis logins consisting of maximum:";
		m_userInfoStrings[USERS_3D] = " 3D + 2D users,";
		m_userInfoStrings[USERS_CLINIC] = " Clinic Management + 2D users,";
		m_userInfoStrings[USERS_CEPH] = " Cephalometric + 2D users,";
		m_userInfoStrings[USERS_2D] = " 2D users,";
		m_userInfoStrings[USERS_PLANCAD_EASY_SCAN] = " PlanCAD Easy - Scan users,";
		m_userInfoStrings[USERS_PLANCAD_EASY_DESIGN] = " PlanCAD Easy - Design users.";

		// Actions
		// Lean button action
		AbstractAction leanAction = new AbstractAction("Fetch from LEAN")
		{
			// The button disables itself until the order number text changes again (see
			// TextFieldListener). It warns when a license with that order number exists and then
			// fetches in either case.
			public void actionPerformed(ActionEvent event)
			{
				if (m_LeanButton != null) {
					m_LeanButton.setEnabled(false);
				}
				if (!checkLicense(m_OrderNumberField.getText())) {
					JOptionPane.showMessageDialog(LicenseDlg.this,
						"License with same order number already exists.",
						RxText.T_ERR_DB,
						JOptionPane.INFORMATION_MESSAGE);
				}
				onLean();
			}
		};

		// Software change action
		AbstractAction swAction = new AbstractAction("Software change")
		{
			public void actionPerformed(ActionEvent event)
			{
				onSoftwareChange();
			}
		};

		// Version change action
		AbstractAction versAction = new AbstractAction("Version change")
		{
			public void actionPerformed(ActionEvent event)
			{
				onVersionChange();
			}
		};

		// Country change action
		AbstractAction countryAction = new AbstractAction("Country change")
		{
			public void actionPerformed(ActionEvent event)
			{
				onCountryChange();
			}
		};

		// Cloud level change does nothing
		AbstractAction cloudAction = new AbstractAction("Cloud level change")
		{
			public void actionPerformed(ActionEvent event)
			{
			}
		};

		// Coupon fetching action
		AbstractAction generateActivationCodeAction = new AbstractAction("Generate Activation Code")
		{
			public void actionPerformed(ActionEvent event)
			{
				onGenerateActivationCode();
			}
		};

		// Serial add action
		AbstractAction serialAddAction = new AbstractAction("New Serial")
		{
			// Appends a blank serial row with an unchecked box; rows are never removed, and empty
			// rows are still written as blanks in the serial string.
			public void actionPerformed(ActionEvent event)
			{
				JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				serialInputPanelRow.add(new JCheckBox());
				serialInputPanelRow.add(new RxTextField(MAX_SERIAL_LENGTH));
				m_serialInputPanel.add(serialInputPanelRow);
				// Revalidate so the container lays out the newly added row.
				m_Comps[IDUX_SERIAL_NUMS].revalidate();
				// Deferred so it runs after the layout pass that revalidate triggers.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JScrollPane SPane = (JScrollPane)m_Comps[IDUX_SERIAL_NUMS].getComponent(0);
						SPane.getVerticalScrollBar().setValue(m_serialInputPanel.getHeight());
					}
				});
			}
		};

		m_Comps = new JComponent[NUMBER_FIELDS];
		// The software ID is stored as this combo's index, and the same index selects the module
		// tab.
		m_Comps[IDUX_SOFTWARE_ID] = PanelFactory.createComboBox(LicenseConstants.SOFTWARE_ARRAY);
		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).addActionListener(swAction);
		m_Comps[IDUX_LICENSE_VERSION] = PanelFactory.createComboBox(m_licenseVersions);
		((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).addActionListener(versAction);

		// Create layout for LEAN button and serial input panel
		m_OrderNumberField = new JTextField(21);
		// Any edit to the order number re-enables the fetch button.
		m_OrderNumberField.getDocument().addDocumentListener(new TextFieldListener());
		// Lean button
		m_LeanButton = new JButton(leanAction);
		// bUpgrade is already true here in upgrade mode, because the upgrade constructor sets it
		// before calling createUI.
		m_LeanButton.setEnabled(bUpgrade ? false : true);
		JPanel leanPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		leanPanel.add(m_OrderNumberField);
		leanPanel.add(PanelFactory.createFillerX());
		leanPanel.add(m_LeanButton);

		m_Comps[IDUX_ORDER_NUMBER] = leanPanel;
		// Free-text fields are capped at 99 characters through setMaxLength.
		m_Comps[IDUX_NAME] = new RxTextField(30);
		((RxTextField)m_Comps[IDUX_NAME]).setMaxLength(99);
		m_Comps[IDUX_EMAIL] = new RxTextField(30);
		((RxTextField)m_Comps[IDUX_EMAIL]).setMaxLength(99);
		m_Comps[IDUX_DEALER] = new RxTextField(30);
		((RxTextField)m_Comps[IDUX_DEALER]).setMaxLength(99);
		m_Comps[IDUX_COUNTRY] = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		((JComboBox)m_Comps[IDUX_COUNTRY]).addActionListener(countryAction);

		// Expiration date
		m_Comps[IDUX_EXPIRY_DATE] = new DateComboBox(2006, Calendar.getInstance().get(
			Calendar.YEAR) + 10, true, false) {

				// Width is fixed at 100 and the height is copied from the name field's current
				// size, so the date picker lines up with the text rows.
				@Override
				public Dimension getPreferredSize()
				{
				return  new Dimension(100, m_Comps[IDUX_NAME].getSize().height);
			}
		};

		// Total simultaneous logins; each insertion or removal in this field reruns updateUserInfo
		// to redraw the summary.
		m_Comps[IDUX_NUMBER_USERS] = new RxTextField(6, 4);
		m_Comps[IDUX_NUMBER_USERS].setToolTipText(LicResource.L_Tooltip_Users);

		((RxTextField)m_Comps[IDUX_NUMBER_USERS]).getDocument().
			addDocumentListener(new NumberFieldListener()  {

			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				updateUserInfo();
			}

		});

		m_Comps[IDUX_COMMENTS] = new RxTextField(30);
		((RxTextField)m_Comps[IDUX_COMMENTS]).setMaxLength(99);
		// Shows " -" until setUserFields finds a parseable update date.
		m_Comps[IDUX_LAST_UPDATE] = new JLabel();
		((JLabel)m_Comps[IDUX_LAST_UPDATE]).setPreferredSize(new Dimension(200, 15));
		((JLabel)m_Comps[IDUX_LAST_UPDATE]).setText(" -");
		((JLabel)m_Comps[IDUX_LAST_UPDATE]).setBackground(new Color(0, 0, 0, 0));

		// Labels are added in slot order, so updateUserInfo reaches slot i as child i; the filler
		// comes last, at child 7.
		JPanel userInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		int i = USERS_ALL;
		for (i = USERS_ALL; i < m_userInfoStrings.length; i++) {
			// Every label starts with a count of 0.
			JLabel userInfoLabel = new JLabel(0 + m_userInfoStrings[i]);
			userInfoLabel.setPreferredSize(new Dimension(350, 15));
			userInfoPanel.add(userInfoLabel);
		}
		userInfoPanel.add(PanelFactory.createFillerY(10));

		m_Comps[IDUX_USERS_INSTRUCTONS] = userInfoPanel;

		// Serial input GUI
		m_serialInputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Counts down from INITIAL_SERIAL_COUNT to 0 inclusive, which gives six rows.
		for (i = INITIAL_SERIAL_COUNT; i >= 0; i --) {
			JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			JCheckBox dimensionBox = new JCheckBox();
			dimensionBox.setToolTipText(LicResource.L_Tooltip_3DBox);
			serialInputPanelRow.add(dimensionBox);
			RxTextField serialInput = new RxTextField(MAX_SERIAL_LENGTH);
			serialInput.setToolTipText(LicResource.L_Tooltip_SerialInput);
			serialInputPanelRow.add(serialInput);
			m_serialInputPanel.add(serialInputPanelRow);
		}

		JScrollPane serialScrollPane =
			new JScrollPane(m_serialInputPanel,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel inputHeader = new JPanel();
		inputHeader.setLayout(new BorderLayout());
		inputHeader.add(new JLabel(" 3D"), BorderLayout.WEST);
		inputHeader.add(PanelFactory.createFillerX());
		inputHeader.add(new JLabel(LicLabels.L_SerialNumber, SwingConstants.CENTER), BorderLayout.CENTER);

		// The header labels the checkbox column " 3D" and the text column as the serial number.
		serialScrollPane.setColumnHeaderView( inputHeader );

		m_serialAddButton = new JButton(serialAddAction);
		m_serialAddButton.setToolTipText(LicResource.L_Tooltip_SerialAddButton);

		JPanel serialPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		serialPanel.add(Box.createRigidArea( new Dimension(0, 20) )); // Margin
		serialPanel.add(new JLabel("With following additional equipment:"));
		JPanel serialScrollAddPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		serialScrollAddPanel.add(serialScrollPane);
		serialScrollAddPanel.add(PanelFactory.createFillerX());
		serialScrollAddPanel.add(m_serialAddButton);

		serialPanel.add(serialScrollAddPanel);
		serialPanel.add(PanelFactory.createFillerY(10));
		// This slot holds the whole serial section: a margin, a caption, then the scroll pane
		// beside the add button.
		m_Comps[IDUX_SERIAL_NUMS] = serialPanel;

		((JTextField)m_Comps[IDUX_NAME]).setScrollOffset(75);
		((JTextField)m_Comps[IDUX_EMAIL]).setScrollOffset(75);
		((JTextField)m_Comps[IDUX_DEALER]).setScrollOffset(75);
		((JTextField)m_Comps[IDUX_COMMENTS]).setScrollOffset(75);

		//
		// Romexis Icloud -system
		// Selection for additional events with parameters
		//
		m_cloudFeatures = new LinkedList<FeatureCode>();
		m_cloudFECodes = new LinkedList<String>();
		// Cloud features are those of module type 33
		for ( FeatureCode feature : FeatureCode.values(0)) {
			// Only module type 33 features are cloud subscriptions; the same number is used as the
			// cloud module code in getCModulesFromUI and setUserFields.
			if (feature.getModuleType() == 33) {
				m_cloudFeatures.add(feature);
			}
		}
		// The first pass counts FE codes to size the array, plus one slot for the blank entry 0.
		// For example, two cloud features with two and three FE codes give six entries.
		int nFECodes = 0;
		for (FeatureCode fc: m_cloudFeatures) {
			nFECodes += FeatureCode.getFECodes(fc.intValue()).size();
		}
		String[] cloudFeaturesArray = new String[nFECodes+1];
		cloudFeaturesArray[0] = "";
		i = 1;
		for (FeatureCode fc: m_cloudFeatures) {
			LinkedList<String> feCodes = FeatureCode.getFECodes(fc.intValue());
			for (String feCode : feCodes) {
				// Each entry shows the FE code followed by the feature text; m_cloudFECodes grows
				// in step, so combo entry i maps to m_cloudFECodes index i - 1.
				cloudFeaturesArray[i] = feCode + " " + fc;
				m_cloudFECodes.add(feCode);
				i++;
			}
		}
		m_cloudSubscriptionField = PanelFactory.createComboBox(cloudFeaturesArray);
		m_cloudSubscriptionField.addActionListener(cloudAction);
		m_cloudSubscriptionField.setSelectedIndex(0);
		// One character, matching the "1-5" years hint beside it.
		m_cloudYearsField = new RxTextField(1);
		m_cloudYearsField.setMaxLength(1);

		JPanel cloudIDPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cloudIDPanel.add(m_cloudSubscriptionField);
		cloudIDPanel.add(PanelFactory.createFillerX());
		cloudIDPanel.add(m_cloudYearsField);
		cloudIDPanel.add(new JLabel(" years (1-5)"));

		JPanel activationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		activationPanel.add(
				new JLabel(
				"<html>Use apply to save new license before<br>generating activation code</html>"));
		// Starts disabled; setCloudDlgEnabled turns it on after a successful Apply, or right away
		// in upgrade mode.
		m_generateActivationCodeButton = new JButton("Generate pre-paid activation code");
		m_generateActivationCodeButton.setEnabled(false);
		m_generateActivationCodeButton.addActionListener(generateActivationCodeAction);
		activationPanel.add(m_generateActivationCodeButton);

		// Coupon code panel
		JPanel cloudPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel couponPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_couponCodeField = new RxTextField(7);
		m_couponCodeField.setMaxLength(99);
		// Not user-editable; it is filled by onGenerateActivationCode or from an existing cloud
		// feature.
		m_couponCodeField.setEnabled(false);
		couponPanel.add(new JLabel("Activation code"));
		couponPanel.add(PanelFactory.createFillerX());
		couponPanel.add(m_couponCodeField);
		couponPanel.add(PanelFactory.createFillerX());
		copyToClipboardButton = new JButton( "Copy to clipboard" );
		// Copies the activation code text to the system clipboard, with the selection object also
		// acting as clipboard owner.
		copyToClipboardButton.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent event )
			{
				String selection = m_couponCodeField.getText();
				StringSelection data = new StringSelection( selection );
				Clipboard clipboard =
					Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents( data, data );

			}
		});
		couponPanel.add(copyToClipboardButton);

		cloudPanel.add(cloudIDPanel);
		cloudPanel.add(activationPanel);
		cloudPanel.add(couponPanel);
		cloudPanel.setBorder(BorderFactory.createTitledBorder("Pre-paid Romexis Cloud Subscription"));
		m_Comps[IDUX_ROMEXIS_CLOUD] = cloudPanel;

		// The generate and copy buttons stay off until a stored license exists to attach the code
		// to.
		setCloudDlgEnabled(false);
		return PanelFactory.createInputPanel(m_Labels, m_Comps, new boolean[NUMBER_FIELDS], false);
	}

	/**
	 * Toggles only the generate and copy buttons; the subscription combo and years field stay
	 * editable.
	 */
	private void setCloudDlgEnabled(boolean val)
	{
		m_generateActivationCodeButton.setEnabled(val);
		copyToClipboardButton.setEnabled(val);
	}

	/**
	 * Public listener for an implant selection control; it passes the source button's selected
	 * state on to change2DImplant.
	 */
	ActionListener implantListener = new ActionListener()
	{
	  public void actionPerformed(ActionEvent actionEvent) {
		AbstractButton abstractButton = (AbstractButton)actionEvent.getSource();
		boolean selected = abstractButton.getModel().isSelected();
		LicenseDlg.this.change2DImplant(selected);
	  }
	};

	/**
	 * Mirrors the given state onto the remembered module 26 panel; does nothing if no such module
	 * was built.
	 */
	public void change2DImplant(boolean selected) {
		if (m_2DImplantsModule != null) {
			// Check 2D implant module if 3D implant is selected
			if (selected) {
				m_2DImplantsModule.setModuleCBSelected(true);
			} else {
				m_2DImplantsModule.setModuleCBSelected(false);
			}
		}
	}

	/**
	 * Builds one tab per software entry, each holding a ModulePanel for every module-type
	 * FeatureCode of that software, and remembers the first module 26 panel for change2DImplant.
	 */
	private JComponent createModulePanel()
	{
		m_ModulesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_TabbedPane = new JTabbedPane();
		// For each software
		for (int i = 0 ; i < LicenseConstants.SOFTWARE_ARRAY.length ; i++)
		{
			JPanel swPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			swPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

			// For each module
			for (FeatureCode code : FeatureCode.values(i))
			{
				if (code.isModule()) {
					ModulePanel modPanel = new ModulePanel(code, this);
					// Only the first module 26 found across all tabs is kept.
					if (modPanel.getModuleCodeInt() == 26 && m_2DImplantsModule == null) {
						m_2DImplantsModule = modPanel;
					}
					swPanel.add(modPanel);
				}
			}

			JLabel label = new JLabel(LicenseConstants.SOFTWARE_ARRAY[i]);
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			// Tabs are added in software index order, which every lookup through
			// getComponentAt(selectedIndex) depends on.
			m_TabbedPane.addTab(LicenseConstants.SOFTWARE_ARRAY[i], null, swPanel, LicenseConstants.SOFTWARE_ARRAY[i]);
		}

		return m_TabbedPane;
	}

	/**
	 * Set each time createCLicense gets past validation, so it can also hold a license that the
	 * user then declined or the server failed to store.
	 */
	public CLicense getCLicenseNew()
	{
		return m_CLicenseNew;
	}

	/**
	 * Combines the license row and the module list read from the form into m_CLicenseNew.
	 */
	private void readCLicenseFromUI()
	{
		// Read license
		License license = getLicenseFromUI();

		// Read modules
		LinkedList<CModule> cmodules = getCModulesFromUI();

		m_CLicenseNew = new CLicense(license, cmodules);
	}

	/**
	 * Copies the form into a new License: country as a code via UITools, expiry only when the date
	 * combo gives a positive value, user total only when it parses, and version from
	 * m_licenseVersion.
	 */
	private License getLicenseFromUI()
	{
		License license = new License();
		license.setSoftwareID(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex());
		license.setOrderNumber(m_OrderNumberField.getText());
		license.setName(((JTextField)m_Comps[IDUX_NAME]).getText());
		license.setEmail(((JTextField)m_Comps[IDUX_EMAIL]).getText());
		license.setDealer(((JTextField)m_Comps[IDUX_DEALER]).getText());
		license.setCountry(UITools.getSelectedComboBoxCode( (JComboBox)m_Comps[IDUX_COUNTRY], ResCountry.COUNTRY_CODES) );
		int date = ((DateComboBox)m_Comps[IDUX_EXPIRY_DATE]).getDateInt();
		if (date > 0) {
			license.setExpiryDate(date);
		}
		String strNumberUsers = ((JTextField)m_Comps[IDUX_NUMBER_USERS]).getText();
		// An empty or non-numeric total leaves the License's own default in place.
		if (!strNumberUsers.equals("")) {
			try {
				int numberUsers = Integer.parseInt(strNumberUsers);
				license.setNumberUsers(numberUsers);
			} catch (Exception ignored) {

			}
		}

		// Serial rows are packed into one space-separated string: a non-blank entry gets a 3D_ or
		// 2D_ prefix from its checkbox, and every row, blank or not, adds a trailing space. Rows
		// A1 (checked), blank, B2 give "3D_A1  2D_B2 ", which setUserFields splits back into three
		// positions.
		String serialNumber = "";

		int fieldCount = m_serialInputPanel.getComponentCount();

		for (int i = 0; i < fieldCount; i++) {
			// Process i:th row
			JPanel tempPanel = ((JPanel)m_serialInputPanel.getComponent(i));
			String temp = ((JTextField)tempPanel.getComponent(1)).getText();
			// A single space also counts as blank, so it gets no prefix.
			if ( (temp != null) && !temp.equals("") && !temp.equals(" ")) {
				if (((JCheckBox)tempPanel.getComponent(0)).isSelected()) {
					serialNumber += "3D_";
				} else {
					serialNumber += "2D_";
				}
			}
			serialNumber += temp + " ";
		}

		license.setSerialNumber(serialNumber);

		license.setComments(((JTextField)m_Comps[IDUX_COMMENTS]).getText());

		// Version read
		license.setVersion(m_licenseVersion);

		return license;
	}

	////////////////////////////////////////////////////////////////////////////////

	private LinkedList<CModule> getCModulesFromUI()
	{
		// Only the selected software's tab is read, and modules with zero users are left out;
		// children that are not ModulePanel are skipped through the caught ClassCastException.
		LinkedList<CModule> cmodules = new LinkedList<CModule>();
		Component[] modules =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();
		for (int i = 0; i < modules.length; i++) {
			try {
				ModulePanel modulePanel = (ModulePanel) modules[i];
				if (modulePanel.getNumberUsers() != 0) {
					cmodules.add(modulePanel.getCModule());
				}
			} catch (ClassCastException ignored) {}
		}

		// Add cloud feature
		if (m_cloudSubscriptionField.getSelectedIndex() > 0) {
			// A blank selection (index 0) adds no cloud module. Otherwise a module 33 with one
			// user and expiry 0 carries a single feature holding the coupon text and the years as
			// its parameter.
			Module cloudModule = new Module();
			cloudModule.setModuleCode(33); //Romexis Cloud module
			// For cloudTypeField, subtract 1 for index in m_cloudFeatures, as index 0 indicates empty field
			int featureCode = m_cloudFeatures.get(m_cloudSubscriptionField.getSelectedIndex() - 1).intValue();
			Feature feature = new Feature();
			feature.setFeatureCode(featureCode);
			feature.setCloudCouponCode(m_couponCodeField.getText());
			try {
				feature.setFeatureParam(Integer.parseInt(m_cloudYearsField.getText()));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Invalid value in year field",
										  RxText.E_REQ_FIELD_MISSING, JOptionPane.ERROR_MESSAGE);
			}
			LinkedList<Feature> features = new LinkedList<Feature>();
			features.add(feature);
			cloudModule.setNumberUsers(1);
			cloudModule.setExpiryDate( 0 );
			// Add to list
			cmodules.add(new CModule(cloudModule, features));
		}
		return cmodules;
	}
	////////////////////////////////////////////////////////////////////////////////

	private void setUserFields()
	{
		// Fills the form from m_CLicenseOld; does nothing for a new license.
		if (m_CLicenseOld == null)
			return;

		License license = m_CLicenseOld.getLicense();
			// Remembered so createCLicense can tell whether the order number was edited.
			m_orderBeforeUpdating = license.getOrderNumber();
		m_OrderNumberField.setText(m_orderBeforeUpdating);
		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex(license.getSoftwareID());
		((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).setSelectedItem(Integer.toString(license.getVersion()));
		((JTextField)m_Comps[IDUX_NAME]).setText(license.getName());
		((JTextField)m_Comps[IDUX_EMAIL]).setText(license.getEmail());
		((JTextField)m_Comps[IDUX_DEALER]).setText(license.getDealer());
		// Maps the stored country code back to its combo entry.
		UITools.setComboBoxSelection((JComboBox)m_Comps[IDUX_COUNTRY], ResCountry.COUNTRY_CODES, license.getCountry() );
		// A stored total of 0 or less leaves the field empty.
		int no = license.getNumberUsers();
		if (no > 0) {
			((JTextField)m_Comps[IDUX_NUMBER_USERS]).setText(String.valueOf(no));
		}
		((DateComboBox)m_Comps[IDUX_EXPIRY_DATE]).setDateInt(license.getExpiryDate());
		((JTextField)m_Comps[IDUX_COMMENTS]).setText(license.getComments());

		// Updated date
		int updateDateInt = license.getUpdatedDate();
		// The updated date is stored as an integer in yyyyMMdd form; if parsing fails, updateDate
		// stays null and the label keeps " -".
		DateFormat format = new SimpleDateFormat( "yyyyMMdd" );
		Date updateDate= null;
		try {
			updateDate = format.parse( Integer.toString(updateDateInt));
		} catch (Exception e) {
			int i = 0;
		}

		format = new SimpleDateFormat( "dd.MM.yyyy" );

		Date today = new Date();
		if (updateDate != null) {
			String updateDateString = format.format( updateDate );
			// Whole days elapsed: the millisecond difference is divided down to days with integer
			// division, so partial days are dropped.
			long timeSince = (today.getTime() - updateDate.getTime()) / 1000 / 3600 / 24;
			((JLabel)m_Comps[IDUX_LAST_UPDATE]).setText(updateDateString + ". Time since " + timeSince + " days.");
		}
		//
		// Set serialnumbers
		//
		String serialNumber = license.getSerialNumber();
		// Splitting on single spaces keeps empty positions for blank rows (String.split drops only
		// trailing ones), so each stored entry returns to its original row.
		String[] serialArray = serialNumber.split(" ");

		int fieldCount = m_serialInputPanel.getComponentCount();
		int arrayLength = serialArray.length;

		String tempString;

		JPanel tempPanel;
		int i = 0;
		for (i = 0; i < arrayLength; i++) {
			// Rows beyond the existing ones are added on demand, so a license with more serials
			// than rows still loads fully.
			if (i >= fieldCount) {
				JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				serialInputPanelRow.add(new JCheckBox());
				serialInputPanelRow.add(new RxTextField(MAX_SERIAL_LENGTH));
				m_serialInputPanel.add(serialInputPanelRow);
			}
			tempPanel = ((JPanel)m_serialInputPanel.getComponent(i));

			// A 3D_ prefix checks the box, a 2D_ prefix leaves it as it is, and an unprefixed
			// value is shown unchanged.
			if (serialArray[i].startsWith("3D_")) {
				((JCheckBox)tempPanel.getComponent(0)).setSelected(true);
				tempString = serialArray[i].substring(3);
			} else if (serialArray[i].startsWith("2D_")) {
				tempString = serialArray[i].substring(3);
			} else {
				tempString = serialArray[i];
			}

			((JTextField)tempPanel.getComponent(1)).setText(tempString);
		}

		// Module values are restored only into the tab of the software just selected; modules
		// absent from the old license keep their built state.
		Component[] modulePanels =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();
		for (i = 0; i < modulePanels.length; i++) {
			try {
				ModulePanel modulePanel = (ModulePanel) modulePanels[i];
				CModule cmodule = m_CLicenseOld.getCModule(modulePanel.getModuleCodeInt());

				if (cmodule != null) {
					modulePanel.setNumberUsers(cmodule.getNumberUsers());
					modulePanel.setExpiryDate(cmodule.getExpiryDate());
					LinkedList<Feature> features = cmodule.getFeatures();
					for (Feature feature : features) {
						modulePanel.setFeatureSelected(feature.getFeatureCode(), true);
					}
				}
			} catch (ClassCastException ignored) {}
		}

		// Cloud service
		CModule cloudModule = m_CLicenseOld.getCModule( 33 );
		// The first feature of the stored module 33 drives the cloud controls: its code picks a
		// combo entry, and its coupon text and parameter fill the coupon and years fields.
		if (cloudModule != null) {
			LinkedList<Feature> features =  cloudModule.getFeatures();
			if (features != null ) {
				Feature f = features.getFirst();
				int featureCode = f.getFeatureCode();

				i = 1; // comboBox element index, 0 will be empty
				for (FeatureCode fc: m_cloudFeatures) {
					if (featureCode == fc.intValue()) {
						m_cloudSubscriptionField.setSelectedIndex(i);
					}
					i++;
				}
				m_couponCodeField.setText(f.getCloudCouponCode());
				m_cloudYearsField.setText(Integer.toString(f.getFeatureParam()));
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////

	private void clearModuleForm()
	{
		// Resets every ModulePanel in the selected software's tab; other children and other tabs
		// are left untouched.
		Component[] modulePanels =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();
		int i;
		for (i = 0; i < modulePanels.length; i++) {
			if (modulePanels[i] != null) {
				if (modulePanels[i] instanceof ModulePanel) {
					((ModulePanel)modulePanels[i]).reset();
				}
			}
		}
	}

	//
	// UI event
	//
	private void onLean()
	{
		// Without an order lookup proxy, as in upgrade mode, only a warning is shown.
		if (m_LeanProxy == null) {
			JOptionPane.showMessageDialog(this,
										  "Cannot fetch from LEAN",
										  LicResource.E_LeanConnection,
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The order number is upper-cased and trimmed, written back into the field and read again;
		// an empty result asks the user for one and returns focus to the field.
		String tmpStr =  m_OrderNumberField.getText();
		tmpStr = tmpStr.toUpperCase();
		tmpStr = tmpStr.trim();
		m_OrderNumberField.setText(tmpStr);
		String orderNo = m_OrderNumberField.getText();
		if (orderNo.equals("")) {
			JOptionPane.showMessageDialog(this,
										  LicResource.MSG_InsertOrderNumber,
										  RxText.E_REQ_FIELD_MISSING,
										  JOptionPane.INFORMATION_MESSAGE);
			m_OrderNumberField.requestFocus();
			return;
		}

		// Clear form
		clearModuleForm();

		// The lookup returns a table from FE code to quantity, and a name list used as dealer (0),
		// end user (1) and country code (2).
		try {
			Hashtable<String, Integer> codeTable = m_LeanProxy.getFECodes(orderNo);
			ArrayList<String> names = m_LeanProxy.getDealer(orderNo);
			// Set dealer
			((JTextField)m_Comps[IDUX_DEALER]).setText(names.get(0));
			// Set End user name
			((JTextField)m_Comps[IDUX_NAME]).setText(names.get(1));
			// Set fe codes
			setFECodes(codeTable);
			((JTextField)m_Comps[IDUX_NUMBER_USERS]).setText(countNumberUsers(codeTable));
			// setFECodes runs first because it may switch the software, and countNumberUsers
			// counts by the selected software; writing the total already fires the number
			// listener, and this call refreshes the summary once more.
			updateUserInfo();
			// Set country
			if (names.get(2) != null) {
				UITools.setComboBoxSelection((JComboBox)m_Comps[IDUX_COUNTRY], ResCountry.COUNTRY_CODES, names.get(2));
			}
		}
		catch (Exception ex) {
			// Any failure, including a name list shorter than three entries, is shown as the
			// exception in a message box.
			JOptionPane.showMessageDialog(this, ex);
		}
	}

	// Set the features required based on fe codes
	private void setFECodes(Hashtable<String, Integer> codeTable)
	{
		// Software selection (if needed)
		boolean bClinic = false;
		// Any FE code of feature 19 in the table marks the order as the clinic software; otherwise
		// software 0 is selected. onSoftwareChange is called directly so the tab switch and the
		// enabling follow at once.
		LinkedList<String> clinicFEs = FeatureCode.getFECodes(19);
		if (clinicFEs != null && clinicFEs.size() > 0) {
			for (String s : clinicFEs) {
				if (codeTable.containsKey(s)) {
					bClinic = true;
				}
			}
		}

		if (bClinic) {
			((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).setSelectedItem(1);
			onSoftwareChange();
		} else {
			((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex(0);
			onSoftwareChange();
		}

		// Read after the software choice, so these panels belong to the newly selected tab.
		Component[] modulePanels =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();

		boolean dicomFull = false;
		boolean auto3DImplants = false;
		// Flags are set when the table contains any FE code of feature 8 (full DICOM) or feature 4
		// respectively.
		LinkedList<String> dicomFullFEs = FeatureCode.getFECodes(8);
		LinkedList<String> implantFEs = FeatureCode.getFECodes(4);
		if (dicomFullFEs != null && dicomFullFEs.size() > 0) {
			for (String s : dicomFullFEs) {
				if (codeTable.containsKey(s)) {
					dicomFull = true;
				}
			}
		}
		if (implantFEs != null && implantFEs.size() > 0) {
			for (String s : implantFEs) {
				if (codeTable.containsKey(s)) {
					auto3DImplants = true;
				}
			}
		}

		int i;
		// A failure on one panel, including the cast of a child that is not a ModulePanel, is
		// swallowed so the remaining panels are still processed.
		for (i = 0; i < modulePanels.length; i++) {
			try {
				ModulePanel modulePanel = (ModulePanel) modulePanels[i];
				// Each panel applies the order's FE codes itself; the checks below then adjust
				// specific modules.
				modulePanel.set(codeTable);

				// Modules 28 and 29 are disabled for version 2
				if ((modulePanel.getModuleCodeInt() == 28 || modulePanel.getModuleCodeInt() == 29) && m_licenseVersion == 2)
				{
					modulePanel.setEnabled(false);
				}

				// Module 7 is selected when a DICOM full code is present
				if (modulePanel.getModuleCodeInt() == 7 && dicomFull) {
					modulePanel.setModuleCBSelected(true);
				}

				// Module 20 is selected for a Finnish locale
				Properties props = System.getProperties();
				// The locale comes from the user.country.format property when present, else from
				// user.language; either one equal to FI, ignoring case, selects module 20.
				boolean finnishLocale = false;
				if ((String)props.get("user.country.format") != null) {
					finnishLocale = ((String)props.get("user.country.format")).equalsIgnoreCase("FI");
				} else {
					if ( ((String)props.get("user.language")).equalsIgnoreCase("FI")) {
						finnishLocale = ((String)props.get("user.language")).equalsIgnoreCase("FI");
					}
				}

				if (finnishLocale) {
					if ( modulePanel.getModuleCodeInt() == 20 ) {
						modulePanel.setModuleCBSelected(true);
					}
				}

				// Romexis User module
				if(modulePanel.getModuleCodeInt() == 11) {
					// Module 11 gets the same computed total that onLean writes into the number
					// users field.
					try {
						int numberUsers = Integer.parseInt(countNumberUsers(codeTable));
						modulePanel.setNumberUsers(numberUsers);
					} catch (Exception ex) {}
				}

			} catch (Exception ignored) {}
		}

		// Romexis Cloud selection
		int comboBoxIndex = 1;
		// comboBoxIndex advances once per FE code, in the order used to build the cloud combo, so
		// it always names the matching entry; the table value is taken as the years. When several
		// cloud codes are present, the last one wins.
		for (FeatureCode fc : m_cloudFeatures) {
			LinkedList<String> feCodes = FeatureCode.getFECodes(fc.intValue());
			for (String feCode : feCodes) {
				Integer nYears;
				if (( nYears = codeTable.get(feCode)) != null) {
					m_cloudSubscriptionField.setSelectedIndex(comboBoxIndex);
					m_cloudYearsField.setText(nYears.toString());
				}
				comboBoxIndex++;
			}
		}
	}

	// Helper function for setFECodes -method
	private String countNumberUsers(Hashtable<String, Integer> codeTable) {
		// Sums FE code quantities for the selected software. Software 0 adds features 0, 1, 10,
		// 29, 39, 42 and 43 once each, feature 44 five times, 45 ten times and 47 twice; software
		// 1 adds feature 19; any other software yields "0". For example, 3 of a feature 0 code
		// plus 2 of a feature 44 code gives 3 + 10 = 13.
		int nNumberUsers = 0;
		int softwareId = ((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex();
		LinkedList<String> codes2DImaging;
		LinkedList<String> codes3DExplorer;
		LinkedList<String> codesClinic;
		LinkedList<String> codesCephModule;
		if (softwareId == 0) {
			//
			//  IMAGING
			//
			codes2DImaging = FeatureCode.getFECodes(0);
			codes3DExplorer = FeatureCode.getFECodes(1);
			codesClinic = FeatureCode.getFECodes(10);
			codesCephModule = FeatureCode.getFECodes(29);
			for (String s : codes2DImaging) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}
			for (String s : codes3DExplorer) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}
			for (String s : codesClinic) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}
			for (String s : codesCephModule) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}
			LinkedList<String> cASICodes = FeatureCode.getFECodes(39);

			for (String s : cASICodes) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}

			LinkedList<String> cOldEasyDesign = FeatureCode.getFECodes(42);
			for (String s : cOldEasyDesign) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}

			LinkedList<String> cOldEasyScan = FeatureCode.getFECodes(43);
			for (String s : cOldEasyScan) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}

			// Each of these counts as five users
			LinkedList<String> cV1Plancad3D = FeatureCode.getFECodes(44);
			for (String s : cV1Plancad3D) {
				if (codeTable.get(s) != null) {
					nNumberUsers += 5* codeTable.get(s);
				}
			}

			// Each of these counts as ten users
			LinkedList<String> cReadOnlyPlancad3D = FeatureCode.getFECodes(45);
			for (String s : cReadOnlyPlancad3D) {
				if (codeTable.get(s) != null) {
					nNumberUsers += 10 * codeTable.get(s);
				}
			}

			// Each of these counts as two users
			LinkedList<String> cImagingExt = FeatureCode.getFECodes(47);
			for (String s : cImagingExt) {
				if (codeTable.get(s) != null) {
					nNumberUsers += 2* codeTable.get(s);
				}
			}
		} else if (softwareId == 1) {
			//
			//  CLINIC
			//
			codesClinic = FeatureCode.getFECodes(19);
			for (String s : codesClinic) {
				if (codeTable.get(s) != null) {
					nNumberUsers += codeTable.get(s);
				}
			}
		}
		return String.valueOf(nNumberUsers);
	}

	// would be nice to add events via ActionListener...
	private void onSoftwareChange()
	{
		// The null guards cover calls made while the dialog is still being built.
		if (m_Comps[IDUX_SOFTWARE_ID] == null)
			return;

		if (m_TabbedPane == null)
			return;

		// Modules for the software selected
		// Enable those modules, other software only disable
		int i;
		int selectedIndex = ((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex();
		// Shows the selected software's tab, then enables its modules and disables every module in
		// the other tabs, so only one software's modules are editable at a time.
		m_TabbedPane.setSelectedIndex(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex());

		for (i = 0 ; i < LicenseConstants.SOFTWARE_ARRAY.length ; i++) {
			Component[] modules = ((JPanel) m_TabbedPane.getComponentAt(i)).getComponents();
			if (modules != null) {
				for (int j = 0; j < modules.length; j++) {
					if (i == selectedIndex) {
						modules[j].setEnabled(true);
					} else {
						modules[j].setEnabled(false);
					}
				}
			}
		}
	}

	// would be nice to add events via ActionListener...
	private void onVersionChange()
	{
		// Returns early while components are still being created or when nothing is selected.
		if (m_Comps[IDUX_LICENSE_VERSION] == null)
			return;

		if (m_TabbedPane == null)
			return;

		if (((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).getSelectedItem() == null) {
			return;
		}
		// Modules 28 and 29 are enabled only for version 3
		String selectedVersion = ((JComboBox)m_Comps[IDUX_LICENSE_VERSION]).getSelectedItem().toString();
		// Only modules 28 and 29 of the selected tab depend on the version: they are enabled with
		// version 3 when "3" is chosen, and disabled with version 2 otherwise. If the tab has
		// neither module, m_licenseVersion keeps its value.
		Component[] modules =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();

		for (int i = 0; i < modules.length; i++) {
			ModulePanel modulePanel = (ModulePanel) modules[i];
			modulePanel.getFeatureCodes();
			if (modulePanel.getModuleCodeInt() == 29 || modulePanel.getModuleCodeInt() == 28) {
				if (selectedVersion.compareTo("3") == 0) {
					modulePanel.setEnabled(true);
					m_licenseVersion = 3;
				} else {
					modulePanel.setEnabled(false);
					m_licenseVersion = 2;
				}
			}
		}
		// Refresh, because the summary shows the ceph count only for version 3.
		updateUserInfo();
	}

	// would be nice to add events via ActionListener...
	private void onCountryChange()
	{
		if (m_Comps[IDUX_COUNTRY] == null)
			return;

		if (m_TabbedPane == null)
			return;

		if (((JComboBox)m_Comps[IDUX_COUNTRY]).getSelectedItem() == null) {
			return;
		}

		// Compares the displayed country text with "JAPAN"; the first module 23 in the selected
		// tab is checked for that country and unchecked otherwise, then the method returns.
		String selectedCountry = ((JComboBox)m_Comps[IDUX_COUNTRY]).getSelectedItem().toString();
		Component[] modules =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();

		for (int i = 0; i < modules.length; i++) {
			ModulePanel modulePanel = (ModulePanel) modules[i];
			modulePanel.getFeatureCodes();
			// Module 23 is selected only for Japan
			if (modulePanel.getModuleCodeInt() == 23) {
				if (selectedCountry.compareTo("JAPAN") == 0) {
					modulePanel.setModuleCBSelected(true);
					return;
				} else {
					modulePanel.setModuleCBSelected(false);
					return;
				}
			}
		}
	}

	// Handling for activation code generation
	private void onGenerateActivationCode()
	{
		// Read from License panel
		String orderNumber = m_OrderNumberField.getText();
		// Validates the order number, years (1 to 5), country and cloud type before contacting the
		// cloud service; each failure shows a message and returns.
		if ( orderNumber == null ) {
			JOptionPane.showMessageDialog(this, "Invalid value in orderNumber field!",
										  RxText.E_INVALID_INPUT, JOptionPane.ERROR_MESSAGE);
			return;
		}
		String orderYears = m_cloudYearsField.getText();
		try {
			Integer tmp = Integer.parseInt(orderYears);
			// parseInt returns a primitive, so tmp is never null here; values such as 0 or 6 fail
			// the range check.
			if ( tmp == null || tmp <= 0 || tmp > 5 ) {
				JOptionPane.showMessageDialog(this, "Invalid value in cloud subscription years!",
											  RxText.E_INVALID_INPUT, JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, "Invalid value in cloud subscription years!",
										  RxText.E_INVALID_INPUT, JOptionPane.ERROR_MESSAGE);
			return;
		}

		String country = UITools.getSelectedComboBoxCode((JComboBox)m_Comps[IDUX_COUNTRY],
																 ResCountry.COUNTRY_CODES);
		if ( country == null ) {
			JOptionPane.showMessageDialog(this, "Country not selected!",
										  RxText.E_INVALID_INPUT, JOptionPane.ERROR_MESSAGE);
			return;
		}
		String feCode = "";
		try {
			// Combo index 0 is the blank entry, so get(-1) throws and is reported as no type
			// selected; entry i maps to FE code i - 1.
			feCode = m_cloudFECodes.get( m_cloudSubscriptionField.getSelectedIndex() - 1);
		} catch ( IndexOutOfBoundsException ex) {
			JOptionPane.showMessageDialog(this, "Cloud license type not selected!",
										  RxText.E_INVALID_INPUT, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Call server
		if ( !bUpgrade ) {
			// For a new license, the stored result becomes the old license and upgrade mode is
			// switched on, so later saves update this record instead of inserting another; the
			// license ID set after insert is what the cloud call receives.
			m_CLicenseOld = m_CLicenseNew;
			m_orderBeforeUpdating = m_CLicenseNew.getLicense().getOrderNumber();
			bUpgrade = true;
		}
		String licenseID = Integer.toString(m_CLicenseOld.getLicenseID());
		String couponCode = "";
		try {
			// The cloud service receives the license ID, order number, years, country code and FE
			// code as strings; on error its message is shown and the coupon field keeps its text.
			couponCode = m_licenseCloud.getCouponCode(licenseID, orderNumber, orderYears, country, feCode);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_couponCodeField.setText(couponCode);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	/**
	 * Saves without closing; on success Apply is disabled and the activation code controls are
	 * enabled.
	 */
	private void onApply()
	{
		if (createCLicense()) {
			m_applyButton.setEnabled(false);
			setCloudDlgEnabled(true);
		}
	}

	/**
	 * Closes only when the save succeeded; otherwise the dialog stays open with its data.
	 */
	@Override
	protected void onOK()
	{
		if (createCLicense()) {
			dispose();
		}
	}

	/**
	 * Validates the form, reads it into m_CLicenseNew, asks about module expiry, then inserts or
	 * updates through the proxy; returns true only when the proxy call completed without an
	 * exception.
	 */
	private boolean createCLicense()
	{
		// Order number check
		// Ignore check for demo and development versions
		int softwareId = ((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex();
		// The duplicate order check is skipped for software 2 and 3, and for an upgrade whose
		// order field still matches the loaded number; String.matches treats m_orderBeforeUpdating
		// as a pattern over the whole field text.
		boolean checkOrderNumber = false;
		// Skip license check for specific purposes:
		// -Software ID is 2(development) or 3(demo)
		// -Order number is unchanged in an upgrade
		if (softwareId == 2
			|| ((m_orderBeforeUpdating.matches(m_OrderNumberField.getText())
				&& bUpgrade)))
		{

		} else if (softwareId == 3) {

		} else {
			checkOrderNumber = true;
		}

		if (checkOrderNumber && !checkLicense(m_OrderNumberField.getText())) {
			JOptionPane.showMessageDialog(this,
										  "License with same order number already exists.",
										  RxText.T_ERR_DB,
										  JOptionPane.OK_OPTION);
			return false;
		}

		// User number validation check
		int usersArray[] = getUserFields();

		// No negative values
		for (int nUsers : usersArray) {
			// Any negative slot rejects the save, for example a 2D remainder of 5 - 3 - 4 = -2
			// from a total of 5 with 3 3D users and 4 clinic users.
			if ( nUsers < 0 ) {
				JOptionPane.showMessageDialog(this,
										  "Negative User number, check user fields.",
										  RxText.T_ERR_DB,
										  JOptionPane.OK_OPTION);
				return false;

			}
		}

		// With a cloud type chosen, the years must parse to a value from 1 to 5.
		if ( m_cloudSubscriptionField.getSelectedIndex() != 0 && m_cloudYearsField.getText() != "" ) {
			try {
				int years = Integer.parseInt(m_cloudYearsField.getText());
				if (years <= 0 || years > 5) {
					JOptionPane.showMessageDialog(this, "Invalid value in cloud subscription years field.",
												  RxText.T_ERR_DB,
												  JOptionPane.OK_OPTION);
					return false;
				}
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Invalid value in cloud subscription years field.",
											  RxText.T_ERR_DB,
											  JOptionPane.OK_OPTION);
				return false;
			}
		}
		// The form is read only after validation has passed.
		readCLicenseFromUI();

		// A nonzero result means a module outlives the license; the user may still confirm, and
		// answering No keeps the dialog open.
		int expiryDateError = isModuleExpiryLaterThanLicense();

		String errorMessage = "";
		if (expiryDateError != 0) {

			if (expiryDateError == 1) {
				errorMessage = "PlanScan expiring later than License.\nDo you want to continue?";
			} else if (expiryDateError == 2) {
				errorMessage = "PlanCad expiring later than License.\nDo you want to continue?";
			}
			int cancelOK = JOptionPane.showConfirmDialog(this,
					errorMessage, "License expiring before module",
					JOptionPane.YES_NO_OPTION);

			if (cancelOK == JOptionPane.NO_OPTION) {
				return false; // panel is not closed
			}
		}


		String str = "";
		// The saving user's ID is recorded on the license before it is sent.
		m_CLicenseNew.getLicense().setUpdatedBy(m_CLicUser.getUserID());

		try {
			if (m_CLicenseOld == null) {
				str = "Failed to insert CLicense";
				// The ID returned by insert is stored on the new license, where
				// onGenerateActivationCode later reads it.
				int id = m_LicenseProxy.insertCLicense(m_CLicenseNew);
				m_CLicenseNew.getLicense().setLicenseID(id);
			} else {
				str = "Failed to update CLicense";
				// Update receives both the old and the new license.
				m_LicenseProxy.updateCLicense(m_CLicenseOld, m_CLicenseNew);
			}

			return true;
		} catch (Exception ex) {
			// On failure the stack trace is printed, the owner window shows which operation
			// failed, and the dialog stays open.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(getOwner(), str, RxText.T_ERR_DB,
										  JOptionPane.ERROR_MESSAGE);

			System.out.println(str);
			return false;
		}
	}

	/**
	 * Returns 1 when TimeTools.getDateDiff of module 31's expiry against the license expiry is
	 * positive, 2 when the same holds for module 32, and otherwise 0. Module 31 is checked first,
	 * and a license expiry of 0 skips the check entirely.
	 */
	private int isModuleExpiryLaterThanLicense() {
		int planScanExpiry = m_CLicenseNew.getModuleOrFeatureExpiryDate(31);
		int planCadExpiry = m_CLicenseNew.getModuleOrFeatureExpiryDate(32);
		int licExpiry = m_CLicenseNew.getLicense().getExpiryDate();

		if (licExpiry != 0) {
			if (TimeTools.getDateDiff(planScanExpiry, licExpiry, true) > 0) {
				return 1;
			} else if (TimeTools.getDateDiff(planCadExpiry, licExpiry, true) > 0) {
				return 2;
			}
		}
		return 0;
	}

	// User number validation helpers

	private int[] getUserFields() {

		// Fills the USERS slots from modules 1, 10, 29, 31 and 32 of the selected tab (29 only for
		// version 3), takes the total from the number users field, and derives 2D users as the
		// remainder. For example, a total of 10 with 3D 3, clinic 2 and ceph 1 gives 2D 10 - 3 - 2
		// - 1 = 4.
		int usersArray[] = new int[USERS_FIELDS];
		String strAllUsers = "0";

		LinkedList<CModule> cmodules = new LinkedList<CModule>();
		Component[] modules =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();
		for (int i = 0; i < modules.length; i++) {
				ModulePanel modulePanel = (ModulePanel) modules[i];
				modulePanel.getFeatureCodes();
				if (modulePanel.getModuleCodeInt() == 1) {
					usersArray[USERS_3D] = modulePanel.getNumberUsers();
				} else if (modulePanel.getModuleCodeInt() == 10) {
					usersArray[USERS_CLINIC] = modulePanel.getNumberUsers();
				} else if (modulePanel.getModuleCodeInt() == 29) {
					if (m_licenseVersion == 3) {
						usersArray[USERS_CEPH] = modulePanel.getNumberUsers();
					} else {
						usersArray[USERS_CEPH] = 0;
					}
				} else if (modulePanel.getModuleCodeInt() == 31) {
					usersArray[USERS_PLANCAD_EASY_SCAN] = modulePanel.getNumberUsers();
				} else if (modulePanel.getModuleCodeInt() == 32) {
					usersArray[USERS_PLANCAD_EASY_DESIGN] = modulePanel.getNumberUsers();
				}
		}

		strAllUsers = ((JTextField)m_Comps[IDUX_NUMBER_USERS]).getText();
		// An empty total counts as 0.
		if (strAllUsers.equals("")) {
			strAllUsers = "0";
		}

		usersArray[USERS_ALL] = Integer.parseInt(strAllUsers);
		// 2D users are the remainder of all users
		usersArray[USERS_2D] = usersArray[USERS_ALL]
			- usersArray[USERS_3D]
			- usersArray[USERS_CLINIC]
			- usersArray[USERS_CEPH]
			- usersArray[USERS_PLANCAD_EASY_SCAN]
			- usersArray[USERS_PLANCAD_EASY_DESIGN];

		return usersArray;
	}

	/**
	 * Redraws each summary label as count plus suffix, showing 0 ceph users unless the version is
	 * 3, then reloads module 11 of the selected tab from the total field.
	 */
	public void updateUserInfo() {

		int usersArray[] = getUserFields();

		for (int i = USERS_ALL; i < USERS_FIELDS; i++) {
			if (i == USERS_CEPH) {
				int nCephUsers = 0;
				if (m_licenseVersion == 3) {
					nCephUsers = usersArray[i];
				}
				((JLabel)m_Comps[IDUX_USERS_INSTRUCTONS].getComponent(i)).setText
					(nCephUsers + m_userInfoStrings[i]);
			} else {
				((JLabel)m_Comps[IDUX_USERS_INSTRUCTONS].getComponent(i)).setText
					(usersArray[i] + m_userInfoStrings[i]);
			}
		}

		LinkedList<CModule> cmodules = new LinkedList<CModule>();
		Component[] modules =
			((JPanel) m_TabbedPane.getComponentAt(((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex()))
			.getComponents();
		for (int i = 0; i < modules.length; i++) {
				ModulePanel modulePanel = (ModulePanel) modules[i];
				modulePanel.getFeatureCodes();

				if (modulePanel.getModuleCodeInt() == 11) {
					String strAllUsers = ((JTextField)m_Comps[IDUX_NUMBER_USERS]).getText();
					if (!strAllUsers.equals("")) {
						// Whenever the total field is non-empty, module 11 is reset and loaded
						// with the total, so manual edits to that module are overwritten on each
						// refresh.
						modulePanel.reset();
						modulePanel.setNumberUsers(Integer.parseInt(strAllUsers));
					}
				}
		}
	}

	/**
	 * Looks up licenses with status 0 and the given order number; returns false if any match and
	 * true otherwise, including when the lookup throws.
	 */
	private boolean checkLicense(String orderNumber)
	{
		try {
			License lic = new License();
			lic.setStatus(0);
			lic.setOrderNumber(orderNumber);
			LinkedList<License> licenses = m_LicenseProxy.selectLicense(lic);

			if (licenses != null && licenses.size() > 0) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}

		return true;
	}

	/**
	 * Every document change re-enables the fetch button outside upgrade mode, undoing the disable
	 * done when a fetch starts.
	 */
	private class TextFieldListener implements DocumentListener {
		 public void changedUpdate(DocumentEvent e) {
			enableLeanButton();
		}
		 public void insertUpdate(DocumentEvent e) {
			enableLeanButton();
		}
		 public void removeUpdate(DocumentEvent e) {
			enableLeanButton();
		}
		 private void enableLeanButton() {
			 if (!bUpgrade && m_LeanButton != null) {
				 m_LeanButton.setEnabled(true);
			 }
		 }
   }

	/**
	 * Recomputes the summary on every insert and removal in the total users field; attribute-only
	 * changes are ignored.
	 */
	public class NumberFieldListener implements DocumentListener
	{
		 public void changedUpdate(DocumentEvent e) {
		}

		 public void insertUpdate(DocumentEvent e) {
			 updateUserInfo();
		}

		 public void removeUpdate(DocumentEvent e) {
			 updateUserInfo();
		}
   }

  }
