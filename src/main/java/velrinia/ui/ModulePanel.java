/*
 * Builds one row of a license form for a single module and its optional features, then reads and
 * writes that row's state. The module code's type picks the layout: type 0 gets a user-count
 * field, type -1 a checkbox, and type -2 a user-count field plus an expiry date. Features get
 * checkboxes underneath, except for modules 31 and 32. The owning LicenseDlg supplies a listener
 * for feature 4, hears of user-count edits for modules 1, 10, 29, 31 and 32, and is told when
 * implant features are pulled in as dependencies. set fills the row from a table of codes to
 * counts, getCModule reads it back, and reset clears it.
 */
package velrinia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import velrinia.res.LicResource;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.typesg.Feature;
import obrera.typesg.Module;

public class ModulePanel extends JPanel {
	private JTextField 			m_NumberField;
	private JLabel 				m_ModuleLabel;
	private FeatureCheckBox		m_ModuleCheck;
	private JComponent 			m_Component;
	/**
	 * One checkbox per module feature, in getModuleFeatures order; stays null for modules 31 and
	 * 32 and when the module has no features.
	 */
	private FeatureCheckBox[] 	m_FeatureChecks;
	private FeatureCode			m_ModuleCode;
	private DateComboBox 		m_ModuleDate;
	/**
	 * Feature list taken from the module code; for module 1 createUI appends feature 24 after the
	 * checkboxes are built, so that entry has no checkbox.
	 */
	private LinkedList<FeatureCode> m_Features;
	private LicenseDlg			m_LicenseDialog;

	public ModulePanel (FeatureCode code, LicenseDlg licDlg) {
		m_ModuleCode = code;
		m_LicenseDialog = licDlg;
		createUI();
	}
	
	private void createUI () {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		m_Component = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Module with a number of users
		if (m_ModuleCode.getModuleType() == 0) {
			
			// The maximum width is capped at 20 pixels so the horizontal BoxLayout does not
			// stretch the field across the row.
			m_NumberField = new RxTextField(6, 4) {
				public Dimension getMaximumSize() {
					return new Dimension(20, 22);
				}
			};

			// Only these module codes report user-count edits, through NumberFieldListener, so the
			// dialog's updateUserInfo runs on each insertion or removal.
			if (m_ModuleCode.intValue() == 1 || m_ModuleCode.intValue() == 10 || m_ModuleCode.intValue() == 29) {
				m_NumberField.getDocument().addDocumentListener(new NumberFieldListener());
			}

			m_ModuleLabel = new JLabel(createLabel(m_ModuleCode));
			m_Component.add(m_NumberField);
			m_Component.add(PanelFactory.createFillerX());
			m_Component.add(m_ModuleLabel);
		}
		// Module selected with a checkbox
		else if (m_ModuleCode.getModuleType() == -1) {
			m_ModuleCheck = new FeatureCheckBox(m_ModuleCode);
			m_ModuleCheck.setForeground(Color.black);
			
			m_Component.add(m_ModuleCheck);
			m_Component.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));

			// Module 20 is selected automatically in Finland
			Properties props = System.getProperties();
			// user.country.format decides whenever it is set, even if it is not FI; user.language
			// is consulted only when that property is absent.
			boolean finnishLocale = false;
			if((String) props.get("user.country.format") != null) {
				finnishLocale = ((String) props.get("user.country.format")).equalsIgnoreCase("FI");				
			} else if ((String) props.get("user.language") != null) {
				finnishLocale = ((String) props.get("user.language")).equalsIgnoreCase("FI");
			}
			if(finnishLocale && m_ModuleCode.intValue() == 20) {
				m_ModuleCheck.setSelected(true);
			}
		}
		//SUBSCRIPTIONS W/ DATE
		else if (m_ModuleCode.getModuleType() == -2) {
			m_ModuleLabel = new JLabel(createLabel(m_ModuleCode));
				
			m_NumberField = new RxTextField(6, 4) {
				public Dimension getMaximumSize() {
					return new Dimension(20, 22);
				}
			};

			if (   m_ModuleCode.intValue() == 31 
				|| m_ModuleCode.intValue() == 32) {
				m_NumberField.getDocument().addDocumentListener(new NumberFieldListener());
			}

			// Years offered run from 2006 to ten years past the current year; the picker is set
			// one year ahead and then emptied, so it starts blank and getExpiryDate returns 0
			// until a date is chosen or set.
			m_ModuleDate = new DateComboBox(2006, (Calendar.getInstance().get(Calendar.YEAR) + 10), true, false);
			Calendar oneYear = Calendar.getInstance();
			oneYear.set(Calendar.YEAR, oneYear.get(Calendar.YEAR) + 1);
			m_ModuleDate.setDate(oneYear);
			m_ModuleDate.emptyDateField();
			m_ModuleDate.setMaximumSize(new Dimension(90, 22));

			m_Component.add(m_NumberField);
			m_Component.add(PanelFactory.createFillerX());
			m_Component.add(m_ModuleLabel);
			
			m_Component.add(PanelFactory.createFillerX());
			m_Component.add(new JLabel("Exp.Date"));
			m_Component.add(PanelFactory.createFillerX());
			
			m_Component.add(m_ModuleDate);
		}
		m_Features = m_ModuleCode.getModuleFeatures();

		JPanel featurePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		featurePanel.setBorder(BorderFactory.createEmptyBorder(0, 60, 0, 0));

		// Modules 31 and 32 get no feature checkboxes; their features are read only by set, which
		// sums them into user counts and years.
		if (m_Features.size() > 0 && (m_ModuleCode.intValue() != 31 && m_ModuleCode.intValue() != 32) ) {
			m_FeatureChecks = new FeatureCheckBox[m_Features.size()];
			int i = 0;
			for (FeatureCode code : m_Features) {
				m_FeatureChecks[i] = new FeatureCheckBox(code); 
				// Feature 4's checkbox also notifies the license dialog through its
				// implantListener.
				if(code.intValue() == 4) {
					m_FeatureChecks[i].addActionListener(m_LicenseDialog.implantListener);
				}
				featurePanel.add(m_FeatureChecks[i]);
				i++;
			}
		}
		add(m_Component);
		add(featurePanel);

		// Because this runs after the checkboxes exist, feature 24 gets no checkbox, but
		// getFeatureCodes returns it and set visits it, where setFeatureDependencies ticks 4, 22,
		// 3 and 2.
		if (m_ModuleCode.intValue() == 1) {
			FeatureCode code =  new FeatureCode(24, 1, "TMJ + Implant");
			m_Features.add(code);
		}
	}

	/**
	 * The html prefix makes Swing render the text as markup; a code whose text is X with FE codes
	 * A and B gives <html>X,  A,  B, and with no FE codes just <html>X.
	 */
	private String createLabel (FeatureCode code) {
		LinkedList<String> feCodes = FeatureCode.getFECodes(code.intValue());

		StringBuffer buf = new StringBuffer("<html>" + code.toString());
		if (feCodes != null && feCodes.size() != 0) {
			for (String str : feCodes) {
				buf.append(",  " + str);
			}
		}
		return buf.toString();
	}

	/**
	 * An empty field is accepted; any other text that is not a whole number brings up a message,
	 * then the field is cleared and focused again. The parsed value itself is discarded.
	 */
	private void checkValue () {
		String str = m_NumberField.getText();
		if (!str.equals("")) {
			try {
				Integer.valueOf(Integer.parseInt(str));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(getParent(), 
						LicResource.MSG_NumberUsersRequired, 
						RxText.E_INVALID_INPUT, 
						JOptionPane.INFORMATION_MESSAGE);
				m_NumberField.setText("");
				m_NumberField.requestFocus();
			}
		}
	}

	/**
	 * codeTable maps FE code strings to counts. Counts are added to what the field already shows,
	 * so the same table applied twice doubles them; reset clears the field beforehand.
	 */
	public void set (Hashtable<String, Integer> codeTable) {
		// Subscription modules: collect subscription years and user counts from the code table.
		if(m_ModuleCode.intValue() == 31 || m_ModuleCode.intValue() == 32) {
			// Example for module 31: feature 47's code with count 2 plus feature 48's code give 2
			// scan users and 1 + 3 = 4 years, so the expiry becomes today plus four years and 2
			// users are added to the field.
			int subscriptionYears = 0;
			int numberOfScanUsers = 0;
			int numberOfDesignUsers = 0;

			FeatureCode sdModule = null;
			try {
				// Features 47 to 49 belong to module 46 and feed both scan and design users; an
				// IllegalArgumentException thrown here ends this block, keeping totals gathered so
				// far.
				sdModule = FeatureCode.valueOf(46);

				for (FeatureCode sdFeature : sdModule.getModuleFeatures()) {
					LinkedList<String> sdFECodes = FeatureCode.getFECodes(sdFeature.intValue());
					// Each listed FE code present in the table counts on its own, so a feature
					// with two matching codes adds twice.
					for (String feCode : sdFECodes) {
						if (codeTable.containsKey(feCode)) {
							switch(sdFeature.intValue()) {
							case 47: // Users included in the first subscription yr.
								numberOfScanUsers += codeTable.get(feCode).intValue();
								numberOfDesignUsers += codeTable.get(feCode).intValue();
								subscriptionYears++;
								break;
							case 48:
								subscriptionYears += 3;
								break;
							case 49:
								subscriptionYears += 5;
								break;
							default:
								break;
							}
						}
					}
				}
			} catch (IllegalArgumentException ignored) {
				//Invalid module code
				;
			}

			// Search the module's own features for subscriptions and users
			for (FeatureCode feature : m_Features) {
				LinkedList<String> fcFECodes = FeatureCode.getFECodes(feature.intValue());
				for (String fecode : fcFECodes) {
					if (codeTable.containsKey(fecode)) {
						switch (feature.intValue()) {
						case 39:
							numberOfScanUsers += codeTable.get(fecode).intValue();
							subscriptionYears++; //First 1 yr for scan module incl.
							break;
						case 40:
							subscriptionYears += 3;
							break;
						case 41:
							subscriptionYears += 5;
							break;
						case 42:
							numberOfDesignUsers += codeTable.get(fecode).intValue();
							break;
						case 43:
							numberOfDesignUsers += codeTable.get(fecode).intValue();
							break;
						case 44:
							// Features 44 and 45 count in packs: a count of 2 adds 10 design users
							// under 44 and 20 under 45.
							numberOfDesignUsers += 5*codeTable.get(fecode).intValue();
							break;
						case 45:
							numberOfDesignUsers += 10*codeTable.get(fecode).intValue();
							break;
						default:
							break;
						}
					}
				}
			}

			// Module 31 uses scan users and the summed years; module 32 uses design users only and
			// leaves its date alone. Zero totals leave the fields unchanged.
			if (m_ModuleCode.intValue() == 31) {
				if(subscriptionYears > 0) {
					Calendar expiryDate = Calendar.getInstance();
					expiryDate.add(Calendar.YEAR, subscriptionYears);
					int intExpiryDate = RxTimeTools.getDateInt(expiryDate);
					setExpiryDate(intExpiryDate); 
				}
				if(numberOfScanUsers > 0) setNumberUsers(numberOfScanUsers);
			} else if(m_ModuleCode.intValue() == 32) {
				if(numberOfDesignUsers > 0) setNumberUsers(numberOfDesignUsers);
			}
		}
				
		String fe;
		// Generic pass for every module: each own FE code found adds its count, then each feature
		// with a matching FE code is ticked along with its dependencies.
		LinkedList<String> FECodes = FeatureCode.getFECodes(getModuleCodeInt());
		for (Iterator i = FECodes.iterator(); i.hasNext();) {
			fe = (String)i.next();
			
			if (codeTable.containsKey(fe)) {
				setNumberUsers(codeTable.get(fe).intValue());

				// Set selected, if some feature is selected for this module.
				for(FeatureCode f : m_Features) {
					LinkedList<String> FECodes2 = FeatureCode.getFECodes(f.intValue());
					for(Iterator i2 = FECodes2.iterator(); i2.hasNext();) {
						// Reusing fe here does not disturb the outer loop, which takes its next
						// value from its own iterator.
						fe = (String)i2.next();

						if (codeTable.containsKey(fe)) {
							// Select the feature and its dependencies.
							setFeatureSelected(f.intValue(), true);
							setFeatureDependencies(f.intValue());
							// Leaves only this feature's code loop; the loop over the remaining
							// features goes on.
							break; // no need to loop more...
						}
					}
				}
			}
		}
	}

	// Cases fall through so that every dependency further down is selected too.
	private void setFeatureDependencies(int featureCodeInt) {
		// For 24 this ticks 4, 22, 3 and 2 and calls change2DImplant(true) twice; for 4 or 22 it
		// ticks 3 and 2; for 3 only 2. The code passed in is ticked by the caller, not here.
		switch(featureCodeInt) {
		case 24:
			setFeatureSelected(4, true);
			setFeatureSelected(22, true);
			m_LicenseDialog.change2DImplant(true);
		case 4: case 22:
			setFeatureSelected(3, true);
			m_LicenseDialog.change2DImplant(true);
		case 3:
			setFeatureSelected(2, true);
			break;
		default:
			//No dependencies to other nodes.
			break;
		}
	}

	/**
	 * Collects the module code, one Feature per ticked checkbox, the count from getNumberUsers and
	 * the date from getExpiryDate into a new CModule.
	 */
	public CModule getCModule () {
		Module module = new Module();
		
		module.setModuleCode(m_ModuleCode.intValue());

		LinkedList<Feature> features = new LinkedList<Feature>();
		if (m_FeatureChecks != null) {
			for (int i = 0; i < m_FeatureChecks.length; i++) {
				if (m_FeatureChecks[i].isSelected()) {
					int featureCode = m_FeatureChecks[i].getFeatureCode().intValue();
					Feature feature = new Feature();
					feature.setFeatureCode(featureCode);					
					features.add(feature);
				}
			}
		}

		module.setNumberUsers(getNumberUsers());
		module.setExpiryDate(getExpiryDate());
		
		return new CModule(module, features);
	}

	/**
	 * Empty or unparsable text yields 0; for a checkbox module the result is -1 when ticked and 0
	 * otherwise, not a user count.
	 */
	public int getNumberUsers () {
		if (m_ModuleCode.getModuleType() == 0) {
			String str = m_NumberField.getText();

			int no;
			if (!str.equals("")) {
				try {
					no = Integer.parseInt(str);
				} catch (Exception ex) {
					no = 0;
				}
			} else no = 0;
			return no;
		}
		else if (m_ModuleCode.getModuleType() == -2) {		
			String str = m_NumberField.getText();

			int no;
			if (!str.equals("")) {
				try {
					no = Integer.parseInt(str);
				} catch (Exception ex) {
					no = 0;
				}
			} else no = 0;
			return no;
		}
		return m_ModuleCheck.isSelected() ? -1 : 0 ;
	}

	/**
	 * Adds to the number already shown instead of replacing it: text 3 plus 2 gives 5, and
	 * unparsable text counts as 0. For a checkbox module any nonzero value ticks the box and 0
	 * clears it.
	 */
	public void setNumberUsers (int numberUsers) {
		if (m_ModuleCode.getModuleType() == 0) {
			String str = m_NumberField.getText();

			int no = 0;
			if (!str.equals("")) {
				try {
					no = Integer.valueOf(str);
				} catch (NumberFormatException ignored) {
					;
				}
			}
			m_NumberField.setText(String.valueOf(no + numberUsers));
		}
		else if (m_ModuleCode.getModuleType() == -2) {
			String str = m_NumberField.getText();

			int no = 0;
			if (!str.equals("")) {
				try {
					no = Integer.valueOf(str);
				} catch (NumberFormatException ignored) {
					;
				}
			}
			m_NumberField.setText(String.valueOf(no + numberUsers));
		}
		else if (m_ModuleCode.getModuleType() != -2) {
		m_ModuleCheck.setSelected(numberUsers != 0);
		}
	}

	/**
	 * A picker value of 0 or below is reported as 0, as is any module without a date picker.
	 */
	public int getExpiryDate () {
		if (m_ModuleCode.getModuleType() == -2) {
			int date = m_ModuleDate.getDateInt();
			if (date > 0)
				return date;
			else
				return 0;
		}
		return 0;
	}
	
	public void setExpiryDate (int expiryDate) {
		if (m_ModuleCode.getModuleType() == -2) {
			m_ModuleDate.setDateInt(expiryDate);
		}
	}

	/**
	 * Matches by reference against the instance fromInt returns, so a checkbox is found only if it
	 * holds that same instance; only the first match changes, and an unknown code changes nothing.
	 */
	public void setFeatureSelected (int featureCodeInt, boolean selected) {
		FeatureCode code = FeatureCode.fromInt(featureCodeInt);
		for(int i=0; i < m_FeatureChecks.length; i++) {
			FeatureCheckBox fcb = m_FeatureChecks[i];
			if(fcb.getFeatureCode() == code) {
				fcb.setSelected(selected);			
				break;
			}
		}
	}

	/**
	 * Returns false without doing anything for types 0 and -2, which have no module checkbox.
	 */
	public boolean setModuleCBSelected (boolean selected) {
		if (m_ModuleCheck == null)
			return false;
		m_ModuleCheck.setSelected(selected);
		return true;
	}

	public int getModuleCodeInt () {
		return m_ModuleCode.intValue();
	}

	/**
	 * A new list each call: the module code first, then its features.
	 */
	public LinkedList<FeatureCode> getFeatureCodes () {
		LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();

		codes.add(m_ModuleCode);
		codes.addAll(m_Features);
				
		return codes;
	}

	/**
	 * The date picker is not changed here, only the checkboxes, number field and row panel.
	 */
	public void setEnabled (boolean enabled) {
		if (m_ModuleCheck != null) m_ModuleCheck.setEnabled(enabled);
		if (m_NumberField != null) m_NumberField.setEnabled(enabled);
		if (m_Component != null) m_Component.setEnabled(enabled);
		if (m_FeatureChecks != null) {
			for(int i=0; i < m_FeatureChecks.length; i++) {
				m_FeatureChecks[i].setEnabled(enabled); }
		}
	}
	
	/**
	 * False if the module checkbox, number field or row panel is disabled; feature checkboxes and
	 * the date picker are not consulted.
	 */
	public boolean getEnabled () {
		if ((m_ModuleCheck != null && !m_ModuleCheck.isEnabled()) ||
				(m_NumberField != null && !m_NumberField.isEnabled()) ||
				(m_Component != null && !m_Component.isEnabled()))
			return false;
		return true;
	}

	public void reset () {
		if (m_ModuleCheck != null) m_ModuleCheck.setSelected(false);
		if (m_NumberField != null) m_NumberField.setText("");
		if (m_ModuleDate != null) m_ModuleDate.emptyDateField();
		
		if (m_FeatureChecks != null) {
			for(int i=0; i < m_FeatureChecks.length; i++) {
				m_FeatureChecks[i].setSelected(false); }
		}		
	}

	/**
	 * Keeps the FeatureCode it was built for, so getCModule and setFeatureSelected can map a tick
	 * back to its code.
	 */
	class FeatureCheckBox extends JCheckBox {
		
		FeatureCode m_Code;
		
		FeatureCheckBox(FeatureCode code) {
			super(createLabel(code));
			setForeground(Color.black);
			m_Code = code;
		}
		
		FeatureCode getFeatureCode() {return m_Code; }
		
	}

	/**
	 * changedUpdate reports only attribute changes and is ignored; every text insertion or removal
	 * goes to the dialog.
	 */
	private class NumberFieldListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) {
		}

		public void insertUpdate(DocumentEvent e) {
			m_LicenseDialog.updateUserInfo();
		}

		public void removeUpdate(DocumentEvent e) {
			m_LicenseDialog.updateUserInfo();
		}		
	}
}
