/*
 * Shows a modal dialog for editing TWAIN scan settings on this workstation, either the common
 * defaults (keys 80–88) or one source's settings stored at fixed offsets from that source's key.
 * The constructor fills the source combo from two places: a separate Java process running
 * TwainLoader, which leaves a list in a temp file, and the database. It then builds three panels
 * and calls createGUI, which lays them out. Choosing a combo entry refills the fields from the
 * stored values. OK writes only changed values through DbTools.updateSetting, and the remove
 * button sends status 3 for up to 20 keys of the selected source.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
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
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.RxClientTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

import pelvanex.TwainSource;

/**
 * Dialog for the setting TWAIN source parameters in a local environment.
 *
 */
@SuppressWarnings("serial")
public class TwainSettingsDlg extends RxDialog {
	
	/**
	 * m_MainFrame is the parent for the folder chooser and the source-scan error box; m_Owner is
	 * the parent for errors raised while saving.
	 */
	private Frame m_MainFrame;
	private Frame m_Owner;	
	private JPanel m_DirectoryPanel;
	private JPanel m_QuickLaunchPanel;
	private JPanel m_SourceSettingPanel;
	
	/**
	 * Both buttons start disabled and are enabled by the source listener only while a TwainSource,
	 * not the default entry, is selected.
	 */
	private JButton m_ShowToolBarIconDialog;
	private JButton m_RemoveSetting;
	
	private JCheckBox m_AutoImport;
	private JCheckBox m_WaitForClose;
	private JCheckBox m_PreferMemoryXfer;
	private JCheckBox m_ShowLaunchDialog;
	private JCheckBox m_ShowImportDialog;
	private JCheckBox m_ShowInToolBar;

	private JComboBox m_DefaultOrientation;
	private JComboBox m_DefaultType;
	private JComboBox m_TwainSource;
	/**
	 * The starting icon is replaced by setDefaultValues during createGUI, before the dialog is
	 * shown.
	 */
	private JLabel m_ToolbarIcon = new JLabel(ResImg.loadIcon("icon_twain_source.png")); //Initialize with default icon
	private JTextField m_ErrorDir;
	private JTextField m_InputDir;
	
	private JTextField m_ToolBarToolTip;
	private RxTextField m_ToolBarText;
	/**
	 * Width 300, with the height taken from a 256-column text field's preferred height, so every
	 * field and browse button shares one row height.
	 */
	private Dimension m_DefaultSize = new Dimension(300, new JTextField(256).getPreferredSize().height);

	/**
	 * Only updateSettings(TwainSource) sets this; onOK reads it after saving to decide on the
	 * restart notice.
	 */
	private boolean m_UpdateNeedsRestart;
	/**
	 * Holds the last result of the icon chooser; index 0 is previewed, and only a result of
	 * exactly three entries is saved to offsets 16–18.
	 */
	private String[] m_RxIcon;
	
	
	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;
	
	/**
	 * Constructs the dialog.
	 */
	public TwainSettingsDlg(Frame mainFrame, Frame owner, Component source, IBaseProxy baseProxy, CLocalSettings settings, Device clientWs)
	{
		// Every field used by the panel builders and createGUI is assigned below, so the builder
		// calls must stay after these assignments.
		super(owner, ResImg.L_TWAIN_SETTINGS, true, true);
		
		// A combo's selected index is what gets stored, so this order fixes the meaning of keys 87
		// and offset 8; the fallback 2 selects the third label, L_INTRAORAL, and orientation
		// fallback 3 selects the fourth arrow.
		String itlabels[] = { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		String rotlabels[] = { "\u21E7", "\u21E6", "\u21E9", "\u21E8" }; // north, west, south, east

		// Building the action this early is harmless because its body reads the fields only when
		// the button is pressed.
		AbstractAction iconBrowserAction = iconBrowserAction();
		
		m_CLocalSettings = settings;
		m_ClientWS = clientWs;
		m_BaseProxy = baseProxy;
		m_Owner = owner;
		// getSources on the next line uses m_MainFrame as the parent of its error box, so this
		// assignment must come first.
		m_MainFrame = mainFrame;
		m_TwainSource = new JComboBox<TwainSource>(getSources());
		m_TwainSource.setMaximumSize(m_DefaultSize);
		// The default entry is a String, so the combo holds a String and TwainSource objects side
		// by side; code that reads the selection checks the type with instanceof.
		m_TwainSource.insertItemAt(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME, 0);
		m_TwainSource.setSelectedIndex(0);
		
		// The listener is added after index 0 is selected, so the initial selection fires no
		// refresh; createGUI applies the defaults directly instead.
		m_TwainSource.addItemListener(sourceListener());
		
		// The quick-launch controls start disabled because the default entry is selected and quick
		// launch is stored only per source.
		m_ShowInToolBar = new JCheckBox(ResImg.L_TWAIN_SHOW_QUICKLAUNCH);
		m_ShowInToolBar.setEnabled(false);
		m_ToolBarText = new RxTextField(15);
		setTextFieldSize(m_ToolBarText);
		m_ToolBarText.setEnabled(false);
		m_ToolBarToolTip = new JTextField(256);
		setTextFieldSize(m_ToolBarToolTip);
		m_ToolBarToolTip.setEnabled(false);
		m_ShowToolBarIconDialog = new JButton(iconBrowserAction);
		m_ShowToolBarIconDialog.setEnabled(false);
		  
		m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
		m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
		m_PreferMemoryXfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
		m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
		m_ShowImportDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_IMPORT_DIALOG);
		m_DefaultType = new JComboBox<String>(itlabels);
		m_DefaultOrientation = new JComboBox<String>(rotlabels);
		
		m_InputDir = new JTextField(256);
		setTextFieldSize(m_InputDir);
		m_ErrorDir = new JTextField(256);
		setTextFieldSize(m_ErrorDir);

		// The three panels must exist before createGUI, which adds them, sizes them together and
		// sets their border titles.
		sourceQuickLaunchPanel();
		sourceSettingPanel();
		sourceDirectoryPanel();
		createGUI(owner, source);
	}
	
	/**
	 * Pinning all four sizes stops BoxLayout from stretching or shrinking the field.
	 */
	private void setTextFieldSize(JTextField textField){
		textField.setSize(m_DefaultSize);
		textField.setMinimumSize(m_DefaultSize);
		textField.setPreferredSize(m_DefaultSize);
		textField.setMaximumSize(m_DefaultSize);
	}
	
	
	private static LinkedList<String> getSourcenamesCommand(boolean list)
	{
		// With list true the loader gets getsourcenames=true, otherwise selectSource=true; if no
		// 32-bit Java command is found, plain "java" is run from the PATH.
		LinkedList<String> args = new LinkedList<String>();
		String classpath = System.getProperty("java.class.path");

		String jvmCmd = RxClientTools.get32bitJavaCmd();
		if (jvmCmd == null) {
			jvmCmd = "java";
		}
		args.add(jvmCmd);
		args.add("-Xss10m");
		args.add("-Xmx300m");
		// The loader finds the scanner's native library on the client's own library path.
		args.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		args.add("-classpath");
		// TwainLoader.jar is a relative name, so it resolves against the working directory the
		// child inherits.
		args.add(classpath + File.pathSeparator + "TwainLoader.jar");
		args.add("renvitec.ui.twainloader.TwainLoader");
		if(list){
			args.add("getsourcenames=true");
		} else {
			args.add("selectSource=true");
		}

		return args;
	}

	/**
	 * Reads the TWAIN sources from the given file and deletes the file.
	 * 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	
	private static HashSet<TwainSource> readTwainSourcesFromFile(File file) throws FileNotFoundException, IOException{
		
		// Only the first line is parsed: entries separated by ';', fields by ','; an entry with
		// fewer than three fields is skipped and extra fields are ignored, so "a,b,c;d,e" gives
		// one source. readLine returns null for an empty file, so the caller checks the length
		// first.
		HashSet<TwainSource> sources = new HashSet<TwainSource>();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		String names = br.readLine();
		for (String source : names.split(";")) {
			String sourceInfo[] = source.split(",");
			if(sourceInfo.length >=3 ){
				TwainSource ts = new TwainSource(sourceInfo[0],sourceInfo[1],sourceInfo[2]);
				sources.add(ts);
			}
		}

		// Close failures are ignored, and the file is deleted whatever the outcome so a later scan
		// cannot read stale names.
		try {
			br.close();
			fr.close();
		} catch (Exception ignored) {
		}
		
		file.delete();
		
		return sources;
	}

	private static AbstractAction selectSourceAction()
	{
		// Starts the loader in source-selection mode and waits for it to exit on the event thread,
		// so the dialog stays unresponsive until then; nothing it produces is read back here.
		AbstractAction selectSource = new AbstractAction(ResImg.L_TWAIN_SELECT_SOURCE) {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try {
					Process twainProcess = new ProcessBuilder(getSourcenamesCommand(false)).start();
					twainProcess.waitFor();
					System.out.println("XRayModule:setSettings: TwainSettings process ended");
				} catch (Exception ex) {
					RxLogWriter.writeLogMsg("Failed to select Twain source", ex);
				}
			}
		};
		return selectSource;
	}

	private AbstractAction chooseErrorAction()
	{
		AbstractAction chooseError = new AbstractAction("...") {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// selectFolder returns the current text when the chooser is cancelled, so
				// cancelling leaves the field unchanged.
				String out = TwainSettingsDlg.this.selectFolder(m_ErrorDir.getText(), ResImg.L_TWAIN_SELECT_ERROR_DIR);
				m_ErrorDir.setText(out);
			}
		};
		return chooseError;
	}

	private AbstractAction chooseInputAction()
	{
		AbstractAction chooseInput = new AbstractAction("...") {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				String out = TwainSettingsDlg.this.selectFolder(m_InputDir.getText(), ResImg.L_TWAIN_SELECT_INPUT_DIR);
				m_InputDir.setText(out);
			}
		};
		return chooseInput;
	}
	
	private AbstractAction removeSettingAction()
	{
		AbstractAction removeSource = new AbstractAction(ResImg.L_TWAIN_REMOVE_SETTINGS) {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// Does nothing for the default entry or for a source without a key.
				if(m_TwainSource.getSelectedItem() instanceof TwainSource){
					TwainSource ts = (TwainSource) m_TwainSource.getSelectedItem();
					Integer sourceIdKey = ts.getSourceIdKey();
					if (sourceIdKey == null) {
						return;
					}
					// Offsets 0–19 cover every key updateSettings writes (0–18); for key 1000,
					// keys 1000 to 1019 are checked, and only those with a stored setting are sent
					// status 3.
					for(int i=0;i<20;i++){
						LocalSetting s = new LocalSetting();
						LocalSetting old = CLocalSettings.getSetting(sourceIdKey+i);
						if(old != null){
							s.setStatus(3);
							// The new setting keeps the old SKey so the proxy and DbTools update
							// the existing record rather than create one.
							s.setSKey(old.getSKey());
							try {
								m_BaseProxy.updateLocalSetting(old, s);
							} catch (Exception e) {
								RxLogWriter.writeLogMsg("Failed to set source settings deleted. Skey "+ old.getSKey(), e);
							}
							updateSetting(sourceIdKey+i, s);
						}
					}
					// The dialog closes without saving any other edits made in it.
					dispose();
				}
			}
		};
		return removeSource;
	}

	private void createGUI(Frame owner, Component source)
	{
		Container contentPane = getContentPane();
		JPanel sourceBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.LINE_AXIS);
		
		// These four are sized together by makeSameSize before they are added to the content pane.
		JComponent panels[] = { sourceBoxPanel, m_QuickLaunchPanel, m_SourceSettingPanel, m_DirectoryPanel };
		
		// This call also creates m_RemoveSetting, which the source listener enables, so it must
		// run before any selection change.
		JButton buttons[] = getRemoveSettingButton();

		sourceBoxPanel.add(m_TwainSource);
		sourceBoxPanel.setBorder(BorderFactory.createEmptyBorder());
		
		LayoutTools.makeSameSize(panels, (short) 1);

		contentPane.add(sourceBoxPanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_QuickLaunchPanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_SourceSettingPanel);
		contentPane.add(Box.createVerticalStrut(8));
		contentPane.add(m_DirectoryPanel);
		addCustomButtonsPanel(buttons);

		// Titles and values are set before pack so the packed size fits the final border titles.
		updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
		setDefaultValues();
		pack();
		// The unconditional call after this if/else runs last, so the dialog ends up positioned
		// relative to owner either way.
		if (source != null) {
			setLocationRelativeTo(source);
		} else {
			setLocationRelativeTo(owner);
		}
		setLocationRelativeTo(owner);
	}
	
	private JButton[] getRemoveSettingButton()
	{
		JButton buttons[] = new JButton[1];
		AbstractAction removeAction = removeSettingAction();
		m_RemoveSetting = new JButton(removeAction);
		m_RemoveSetting.setToolTipText(ResImg.L_TWAIN_REMOVE_SETTINGS_TOOLTIP);
		m_RemoveSetting.setEnabled(false);
		buttons[0] = m_RemoveSetting;
		return buttons;
	}

	@Override
	protected int getHelpCode()
	{
		return 412;
	}

	/**
	 * Gets the TWAIN sources.
	 * 
	 * @return  array of TWAIN sources
	 */
	private TwainSource[] getSources()
	{
		// Any Throwable is logged and shown in an error box, and whatever was collected before the
		// failure is still returned; with nothing found the combo holds only the default entry.
		Process twainProcess = null;
		HashSet<TwainSource> sources = new HashSet<TwainSource>();
		try {
			String td = System.getProperty("java.io.tmpdir");
			File f = new File(td, "twainsources.txt");
			// The source list is read back from this file after the loader exits, not from its
			// output, so a leftover file is removed first.
			f.delete(); //remove output left from an earlier run
			
			ProcessBuilder pb = new ProcessBuilder(getSourcenamesCommand(true));
			// Merging stderr into stdout leaves one stream to drain.
			pb.redirectErrorStream(true);
			twainProcess = pb.start();
			// The loader's output is read until it ends, so the loader cannot block on a full pipe.
			InputStream in = twainProcess.getInputStream();
			byte[] drain = new byte[4096];
			while (in.read(drain) != -1) {
			}
			// Waiting comes after the drain, so the loader has exited before the file is checked.
			twainProcess.waitFor();
			
			// These reads discard any remaining bytes; with the error stream redirected,
			// getErrorStream returns an empty stream and available is 0.
			int blen = twainProcess.getInputStream().available();
			if (blen > 0) {
				byte[] buf = new byte[blen];
				twainProcess.getInputStream().read(buf);
			}
			blen = twainProcess.getErrorStream().available();
			if (blen > 0) {
				byte[] buf = new byte[blen];
				twainProcess.getErrorStream().read(buf);
			}
			
			if(f.exists() && f.length() > 0l){
				sources.addAll(readTwainSourcesFromFile(f));
			} else {
				System.out.println("TwainSettingsDlg: No TWAIN sources found");
			}
			
			// Database sources are merged into the same HashSet, so duplicates collapse and the
			// combo order depends on hashing, not on the source of each entry.
			sources.addAll(TwainSource.getTwainSourcesFromDb());
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("TWAIN/Failed to get source info", e);
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED+"\n"+e.getMessage(), ResImg.T_TWAIN_ERROR,  JOptionPane.ERROR_MESSAGE);
		}
		
		return sources.toArray(new TwainSource[0]);
	}

	/**
	 * Handles OK button.
	 */
	@Override
	public void onOK()
	{
		// A TwainSource selection saves at its offset keys; the String entry saves the common keys
		// 80–88.
		if (m_TwainSource.getSelectedItem() instanceof TwainSource) {
			TwainSource ts = (TwainSource) m_TwainSource.getSelectedItem();
			updateSettings(ts);
		} else {
			updateSettings();
		}
		dispose();
		
		// The notice is shown after dispose, still with this dialog as its parent.
		if(m_UpdateNeedsRestart){
			JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED+"\n"+AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
		}
	}

	/**
	 * Refreshes values.
	 * 
	 * @param name
	 */
	private void refreshValues(String name)
	{
		// Only the default label is ever added as a String, so this resets the fields to the
		// common values.
		updateBorderTitles(name);
		setDefaultValues();
	}

	/**
	 * Refreshes values for certain source.
	 * 
	 * @param ts  TWAIN source
	 */
	private void refreshValues(TwainSource ts)
	{
		// Offsets 1–9 fall back to common keys 79 plus the offset, e.g. offset 4 falls back to key
		// 83; offsets 13–16 fall back to fixed values.
		if (ts == null) {
			setDefaultValues();
			updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
		} else {
			int defaultInt;
			updateBorderTitles(ts.getProductName());
			String defaultValue = CLocalSettings.getStringVal(81, "");
			m_InputDir.setText(ts.getStringSetting(2, defaultValue));
			defaultValue = CLocalSettings.getStringVal(82, "");
			m_ErrorDir.setText(ts.getStringSetting(3, defaultValue));
			m_ToolBarText.setText(ts.getStringSetting(14, ""));
			m_ToolBarToolTip.setText(ts.getStringSetting(15, ""));
			defaultInt = CLocalSettings.getIntVal(80, 0);
			m_AutoImport.setSelected(ts.getIntSetting(1, defaultInt).intValue() == 1);
			defaultInt = CLocalSettings.getIntVal(83, 0);
			m_WaitForClose.setSelected(ts.getIntSetting(4, defaultInt).intValue() == 1);
			defaultInt = CLocalSettings.getIntVal(84, 0);
			m_PreferMemoryXfer.setSelected(ts.getIntSetting(5, defaultInt).intValue() == 1);
			defaultInt = CLocalSettings.getIntVal(85, 1);
			m_ShowLaunchDialog.setSelected(ts.getIntSetting(6, defaultInt).intValue() == 1);
			defaultInt = CLocalSettings.getIntVal(86, 1);
			m_ShowImportDialog.setSelected(ts.getIntSetting(7, defaultInt).intValue() == 1);
			defaultInt = CLocalSettings.getIntVal(87, 2);
			// The stored index must lie inside the combo's range (0–4 here, 0–3 for orientation),
			// or setSelectedIndex throws IllegalArgumentException.
			m_DefaultType.setSelectedIndex(ts.getIntSetting(8, defaultInt));
			defaultInt = CLocalSettings.getIntVal(88, 3);
			m_DefaultOrientation.setSelectedIndex(ts.getIntSetting(9, defaultInt));
			m_ShowInToolBar.setSelected(ts.getIntSetting(13, 0).intValue() == 1);
			m_ToolbarIcon.setIcon(ResImg.loadIcon(ts.getStringSetting(16,"icon_twain.png")));
		}
	}

	/**
	 * Updates border titles.
	 * 
	 * @param name
	 */
	private void updateBorderTitles(String name)
	{
		StringBuilder title = new StringBuilder();

		title.append(name).append(" ").append(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS);
		m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));

		title = new StringBuilder();
		title.append(name).append(" ").append(ResImg.L_TWAIN_SOURCE_SETTINGS);
		m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));

		title = new StringBuilder();
		// The quick-launch title drops the name for the default entry, while the other two titles
		// are always prefixed with it.
		if (!name.equals(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME)) {
			title.append(name).append(" ");
		}
		title.append(ResImg.L_TWAIN_SOURCE_QUICK_LAUNCH);
		m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));
	}

	/**
	 * Sets default values.
	 */
	private void setDefaultValues()
	{
		int valInt;
		// Fallbacks here match those used by updateSettings(), so a blank install shows what
		// saving unchanged would keep.
		String valString = CLocalSettings.getStringVal(81, "");
		m_InputDir.setText(valString);
		valString = CLocalSettings.getStringVal(82, "");
		m_ErrorDir.setText(valString);
		valInt = CLocalSettings.getIntVal(80, 0);
		m_AutoImport.setSelected(valInt == 1);
		valInt = CLocalSettings.getIntVal(83, 0);
		m_WaitForClose.setSelected(valInt == 1);
		valInt = CLocalSettings.getIntVal(84, 0);
		m_PreferMemoryXfer.setSelected(valInt == 1);
		valInt = CLocalSettings.getIntVal(85, 1);
		m_ShowLaunchDialog.setSelected(valInt == 1);
		valInt = CLocalSettings.getIntVal(86, 1);
		m_ShowImportDialog.setSelected(valInt == 1);
		valInt = CLocalSettings.getIntVal(87, 2);
		m_DefaultType.setSelectedIndex(valInt);
		valInt = CLocalSettings.getIntVal(88, 3);
		m_DefaultOrientation.setSelectedIndex(valInt);
		// The common defaults have no quick-launch values, so these fields are cleared rather than
		// loaded.
		m_ShowInToolBar.setSelected(false);
		m_ToolBarText.setText("");
		m_ToolBarToolTip.setText("");
		m_ToolbarIcon.setIcon(ResImg.loadIcon("icon_twain.png"));//default
	}

	/**
	 * Selects folder.
	 * 
	 * @param initfolder
	 * @param title
	 * 
	 * @return  initial or selected folder
	 */
	private String selectFolder(String initfolder, String title)
	{
		File file, files[];

		// A null or empty initfolder opens the chooser with no starting directory.
		files = UITools.openFileChooser(m_MainFrame, null, initfolder != null && initfolder.length() > 0 ? new File(initfolder) : null, title, RxText.L_OK, false, false, false, true, true);
		if (files != null) {
			file = files[0];
			// A selection that is not an existing directory is replaced by its parent folder.
			if (!file.exists() || !file.isDirectory()) {
				file = file.getParentFile();
			}
			initfolder = file.getAbsolutePath();
		}
		return initfolder;
	}

	/**
	 * Initializes the source directory panel.
	 */
	private void sourceDirectoryPanel()
	{
		// Each row pairs a path field with a "..." browse button, and each button is given the
		// shared row height.
		JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel errorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JComponent[] fields = { inputPanel, errorPanel};
		String[] labels = { ResImg.L_TWAIN_INPUT_DIR, ResImg.L_TWAIN_ERROR_DIR};
		AbstractAction chooseInput = chooseInputAction();
		AbstractAction chooseError = chooseErrorAction();
		JButton chooseInputButton = new JButton(chooseInput);
		JButton chooseErrorButton = new JButton(chooseError);

		inputPanel.add(m_InputDir);
		inputPanel.add(chooseInputButton);
		chooseInputButton.setPreferredSize(new Dimension(chooseInputButton.getPreferredSize().width, m_DefaultSize.height));

		errorPanel.add(m_ErrorDir);
		errorPanel.add(chooseErrorButton);
		chooseErrorButton.setPreferredSize(new Dimension(chooseErrorButton.getPreferredSize().width, m_DefaultSize.height));

		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		m_DirectoryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS));
		// Width 380 matches the quick-launch panel so the panels line up.
		LayoutTools.setComponentSize(panel, 380, panel.getPreferredSize().height);
		m_DirectoryPanel.add(panel);
		m_DirectoryPanel.add(m_AutoImport);
	}

	private ItemListener sourceListener()
	{
		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// JComboBox fires DESELECTED for the old item too; only SELECTED events are
				// handled, so each change refreshes once.
				if(e != null && e.getStateChange() == ItemEvent.SELECTED && e.getItem() != null){
					TwainSource ts = null;
					if(e.getItem() instanceof TwainSource){
						ts = (TwainSource)e.getItem();
						refreshValues(ts);
					} else if(e.getItem() instanceof String) {
						refreshValues((String)e.getItem());
					}
					// ts stays null for the String entry, so quick-launch editing and removal are
					// enabled only for real sources.
					m_ToolBarText.setEnabled(ts != null);
					m_ToolBarToolTip.setEnabled(ts != null);
					m_ShowInToolBar.setEnabled(ts != null);
					m_ShowToolBarIconDialog.setEnabled(ts != null);
					m_RemoveSetting.setEnabled(ts != null);
				}
			}
		};
		return itemListener;
	}

	/**
	 * Initializes the source settings panel.
	 */
	private void sourceSettingPanel()
	{
		JPanel typepanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + RxText.L_IMAGE_TYPE, m_DefaultType);
		JPanel orientpanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + ResBase.L_ORIENTATION, m_DefaultOrientation);
		// This button runs the loader's source selection; nothing it returns reaches this dialog's
		// fields.
		AbstractAction selectSource = selectSourceAction();
		JButton selectSourceButton = new JButton(selectSource);
		m_SourceSettingPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SOURCE_SETTINGS));
		m_SourceSettingPanel.add(m_WaitForClose);
		m_SourceSettingPanel.add(m_PreferMemoryXfer);
		m_SourceSettingPanel.add(m_ShowLaunchDialog);
		m_SourceSettingPanel.add(m_ShowImportDialog);
		m_SourceSettingPanel.add(typepanel);
		m_SourceSettingPanel.add(orientpanel);
		m_SourceSettingPanel.add(selectSourceButton);
		selectSourceButton.setPreferredSize(new Dimension(selectSourceButton.getPreferredSize().width, m_DefaultSize.height));
		
	}

	/**
	 * Initializes the source quick launch panel.
	 */
	private void sourceQuickLaunchPanel()
	{
		JPanel textPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel tooltipPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Despite its prefix this is a local panel holding the icon preview and its chooser
		// button.
		JPanel m_IconPanel = PanelFactory.createEmptyPanel(BoxLayout.LINE_AXIS);
		m_IconPanel.add(m_ToolbarIcon);
		m_IconPanel.add(Box.createHorizontalStrut(20));
		m_IconPanel.add(m_ShowToolBarIconDialog);
		JComponent[] fields = { textPanel, tooltipPanel, m_IconPanel };
		String[] labels = { ResImg.L_TWAIN_QUICKLAUNCH_TEXT, ResImg.L_TWAIN_QUICKLAUNCH_TOOLTIP, ResImg.L_TWAIN_QUICKLAUNCH_ICON };
		
		textPanel.add(m_ToolBarText);
		tooltipPanel.add(m_ToolBarToolTip);
		
		JPanel inputPanel = PanelFactory.createInputPanel(labels, fields, null);
		m_QuickLaunchPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// updateBorderTitles replaces this title during createGUI.
		m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON));
		LayoutTools.setComponentSize(inputPanel, 380, inputPanel.getPreferredSize().height);
		m_QuickLaunchPanel.add(Box.createVerticalStrut(4));
		m_QuickLaunchPanel.add(m_ShowInToolBar);
		m_QuickLaunchPanel.add(inputPanel);
	}

	private AbstractAction iconBrowserAction()
	{
		AbstractAction chooseInput = new AbstractAction(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON) {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// m_RxIcon is overwritten by every result, including null, while the preview
				// changes only for a non-empty result.
				m_RxIcon = selectIcon();
				if(m_RxIcon != null && m_RxIcon.length > 0){
					m_ToolbarIcon.setIcon(ResImg.loadIcon(m_RxIcon[0]));
				}
			}
		};
		return chooseInput;
	}

	protected String[] selectIcon() 
	{
		// For a real source the chooser gets its name and object; otherwise it gets the current
		// quick-launch text.
		Object source = m_TwainSource.getSelectedItem();
		RxIconChooserDlg iconChooserDialog;
		if (source instanceof TwainSource) {
			iconChooserDialog = new RxIconChooserDlg(this, source.toString(), (TwainSource)source);
		} else {
			iconChooserDialog = new RxIconChooserDlg(this, m_ToolBarText.getText());
		}
		String[] rxIcons = iconChooserDialog.getValue();
		return rxIcons;
	}

	private boolean updateSetting(int key, int newVal, int defaultVal)
	{
		// defaultVal stands in for a missing setting. For the common key 85 missing and the box
		// ticked, 1 equals fallback 1, so nothing is written and false returned; per-source calls
		// pass -1, so the first save writes every value.
		int oldVal = CLocalSettings.getIntVal(key, defaultVal);
		if (newVal != oldVal) {
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(newVal);
			updateSetting(key, setting);
			return true;
		}
		return false;
	}

	/**
	 * Update setting to database.
	 * 
	 * @param key
	 * @param setting
	 */
	private void updateSetting(int key, LocalSetting setting)
	{
		// Every write goes through DbTools with this workstation's device ID; a failure is only
		// shown, so callers go on with their remaining keys and still report a change.
		try {
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key, m_ClientWS.getDeviceID(), setting);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Updates setting.
	 * 
	 * @param key
	 * @param newVal
	 * @return  true if the value changed
	 */
	private boolean updateSetting(int key, String newVal)
	{
		// With null as the fallback, any first save of a string, even an empty one, is written;
		// newVal must not be null because equals is called on it.
		String oldVal = CLocalSettings.getStringVal(key, null);

		if (!newVal.equals(oldVal)) {
			LocalSetting setting = new LocalSetting();
			setting.setStringValue(newVal);
			updateSetting(key, setting);
			return true;
		}
		return false;
	}

	/**
	 * Update common settings
	 */
	private void updateSettings()
	{
		// The fallbacks passed here equal the values setDefaultValues shows, so untouched defaults
		// are never written.
		updateSetting(80, m_AutoImport.isSelected() ? 1 : 0, 0);
		updateSetting(81, m_InputDir.getText());
		updateSetting(82, m_ErrorDir.getText());
		updateSetting(83, m_WaitForClose.isSelected() ? 1 : 0, 0);
		updateSetting(84, m_PreferMemoryXfer.isSelected() ? 1 : 0, 0);
		updateSetting(85, m_ShowLaunchDialog.isSelected() ? 1 : 0, 1);
		updateSetting(86, m_ShowImportDialog.isSelected() ? 1 : 0, 1);
		updateSetting(87, m_DefaultType.getSelectedIndex(), 2);
		updateSetting(88, m_DefaultOrientation.getSelectedIndex(), 3);
	}

	/**
	 * Updates the settings to database for certain source.
	 * 
	 * @param ts  TWAIN source
	 */
	private void updateSettings(TwainSource ts)
	{
		// Offsets: 0 the source string, 1–9 the values mirroring keys 80–88, 10–12 product name,
		// family and manufacturer, 13–15 toolbar flag, text and tooltip, 16–18 the icon entries.
		Integer sourceIdKey = ts.getSourceIdKey();
		boolean updated = false;
		boolean quickLaunchVisibilityChanged = false;
		
		// Without a key nothing is saved and m_UpdateNeedsRestart stays false.
		if (sourceIdKey == null){
			return;
		}
		updateSetting(sourceIdKey, ts.toString());
		updateSetting(sourceIdKey+1, m_AutoImport.isSelected() ? 1 : 0, -1);
		updateSetting(sourceIdKey+2, m_InputDir.getText());
		updateSetting(sourceIdKey+3, m_ErrorDir.getText());
		updateSetting(sourceIdKey+4, m_WaitForClose.isSelected() ? 1 : 0, -1);
		updateSetting(sourceIdKey+5, m_PreferMemoryXfer.isSelected() ? 1 : 0, -1);
		updateSetting(sourceIdKey+6, m_ShowLaunchDialog.isSelected() ? 1 : 0, -1);
		updateSetting(sourceIdKey+7, m_ShowImportDialog.isSelected() ? 1 : 0, -1);
		updateSetting(sourceIdKey+8, m_DefaultType.getSelectedIndex(), -1);
		updateSetting(sourceIdKey+9, m_DefaultOrientation.getSelectedIndex(), -1);
		updateSetting(sourceIdKey+10, ts.getProductName());
		updateSetting(sourceIdKey+11, ts.getProductFamily());
		updateSetting(sourceIdKey+12, ts.getManufacturer());
		// Each updateSetting call sits left of ||, so short-circuiting never skips a write.
		updated = updateSetting(sourceIdKey+13, m_ShowInToolBar.isSelected() ? 1 : 0, 0);
		quickLaunchVisibilityChanged = updateSetting(sourceIdKey+14, m_ToolBarText.getText()) || updated;
		updated = updateSetting(sourceIdKey+15, m_ToolBarToolTip.getText()) || updated;
		// Icons are written only after a three-entry chooser result in this session.
		if(m_RxIcon != null && m_RxIcon.length == 3){
			updated = updateSetting(sourceIdKey+16, m_RxIcon[0]) || updated;
			updated = updateSetting(sourceIdKey+17, m_RxIcon[1]) || updated;
			updated = updateSetting(sourceIdKey+18, m_RxIcon[2]) || updated;
		}
		// A change to the toolbar flag or text always needs a restart; a tooltip or icon change
		// needs one only while the flag is ticked, e.g. a new tooltip with the box unticked gives
		// false.
		m_UpdateNeedsRestart = (quickLaunchVisibilityChanged) || (m_ShowInToolBar.isSelected() && updated);
	}
}
