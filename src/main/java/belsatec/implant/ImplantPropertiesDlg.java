/*
 * Modeless Swing dialog that shows the controller's current implant and, if present, its abutment,
 * and sends edited values back through the controller. The controller calls modelChangePerformed
 * on model changes, which reloads the implant and abutment and calls setValues to refill fields,
 * retitle the first tab and add or remove the abutment tab. Key presses and color choices set a
 * shared changed flag. setUserValues validates the fields and sends new objects to the controller
 * on OK, when the library opens and before slider rotations if that flag is set. setSource must be
 * called before OK or Cancel.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CImplant;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Modeless dialog for editing implant and abutment properties
 */
public final class ImplantPropertiesDlg extends RxDialog implements  ModelChangeListener, IColorReceiver  {
	
	// gui components for implant
	Frame m_DialogOwner;
	/**
	 * Implant shown in the dialog, replaced on each handled model change; when it is null,
	 * setValues and setUserValues change nothing.
	 */
	protected CImplant m_CurrentImplant;
	/**
	 * Abutment of m_CurrentImplant, or null when it has none; reset to null before each reload so
	 * that a newly attached abutment is picked up.
	 */
	protected Abutment m_CurrentAbutment;
	private JTextField m_ImpNameField = new JTextField();
	/**
	 * Read-only field whose background holds the implant color; setUserValues reads the color back
	 * from this background, so the field doubles as the color store.
	 */
	private JTextField m_ColorFieldImp = new JTextField();
	private JTextField m_ImpDiameterField = new JTextField();
	private JTextField m_ImpLengthField = new JTextField();
	private JLabel m_ImpManuLabel;
	private JLabel m_ImpProdLnLabel;
	private JLabel m_ImpModelLabel;
	/**
	 * Selected while a color chooser for the implant is in use; onOK and onCancel check it before
	 * closing that chooser.
	 */
	private JToggleButton m_ColorButtonImp;
	// gui components for abutment
	private JTextField m_AbutNameField = new JTextField();
	private JTextField m_ColorFieldAbut = new JTextField();
	private JTextField m_AbutDiameterField = new JTextField();
	private JTextField m_AbutLengthField = new JTextField();
	private JLabel m_AbutManuLabel;
	private JLabel m_AbutProdLnLabel;
	private JLabel m_AbutModelLabel;
	private JToggleButton m_ColorButtonAbut;
	// controller for gathering information
	private IImplantActionController m_Controller;
	/**
	 * A new chooser is created on each color button click, so this is only meaningful while one of
	 * the color toggles is selected.
	 */
	private ColorChooserDlg m_ColorDlg;
	// button from which this dialog was opened
	private JToggleButton m_Source;
	// buttons for matching implants and abutments
	private JToggleButton m_ButtonMatchImp;
	private JToggleButton m_ButtonMatchAbut;
	// implant library to look for entries
	private ImplantLibraryDlg m_ImplantLibDlg;
	// components for rotation slider
	private JLabel m_RotDegreeLabel;
	private JSlider m_RotationSlider;
	/**
	 * Kept in a field so setValues can detach it while moving the slider from code.
	 */
	private ChangeListener m_SliderListener;
	// determines, if the implants rotation slider should be visible
	private boolean m_ShowRotationSlider = true;
	// panel for abutment components
	private JPanel m_AbutmentPanel;
	// true if the color dialog was opened for the implant, false for the abutment
	private boolean m_ImpColorAction = false;
	// header label for implant
	private JLabel m_ImpHeaderLabel;
	private JButton m_ButtonDeleteAbut;
	// tabbed panel
	private JTabbedPane m_TabbedPanel;
	// flag for determining, if user changed something
	private boolean m_UserAlteratedValues = false;
	// panel for rotation slider
	private JPanel m_SliderPanel;
	/**
	 * Shows two decimals, e.g. 12.5 becomes 12.50 and 3.456 becomes 3.46; the separator follows
	 * the default locale, which is why setUserValues turns commas into dots before parsing.
	 */
	protected DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00");	// only displays values with two digits after comma

	/**
	 * Constructor
	 * @param dialogOwner frame that should own this object
	 * @param controller controller for implant actions
	 * @param implantLibDlg implant library dialog. For setting the source button to correctly identify,
	 * from where the dialog was called by the user
	 * @param showRotSlider flag to determine if a rotation slider should be displayed
	 */
	public ImplantPropertiesDlg(Frame dialogOwner, IImplantActionController controller, ImplantLibraryDlg implantLibDlg,
			boolean showRotSlider)  {
		
		// The dialog is built before it is positioned, so setLocationRelativeTo works with the
		// packed size.
		super(dialogOwner, ResImg.L_PROPERTIES, false, true);
		
		m_DialogOwner = dialogOwner; 	
		m_Controller = controller;
		m_ImplantLibDlg = implantLibDlg;
		m_ShowRotationSlider = showRotSlider;
		
		// Components must exist before the listener is registered, because a model change calls
		// setValues, which uses the tabs, fields and slider.
		createPanel();
		
		if(dialogOwner != null) {
			setLocationRelativeTo(dialogOwner);
		}
		// From here on, the controller's model changes refill the dialog through
		// modelChangePerformed.
		m_Controller.addModelChangeListener(this);
		
	}
	

	@Override
	protected int getHelpCode() {
		
		return 573;
	}
	
	/**
	 * Takes the users changes from the implant- and abutment properties fields and sets them
	 * on the implant- and abutment objects via the controller. Shows an error message, if length
	 * or diameter fields are missing or invalid
	 */
	private void setUserValues() {
		
		String impName = m_ImpNameField.getText().trim();
		String abutName = m_AbutNameField.getText().trim();
		// Only length and diameter are required; the names may be empty.
		String len = m_ImpLengthField.getText().trim();
		String diam = m_ImpDiameterField.getText().trim();
		
		// A blank length or diameter is reported and nothing reaches the controller, even when
		// those fields are read-only.
		if(len.equals("") || diam.equals("")) {
			
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_VALUES_MISSING,
					ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		else {
		
			// Holds the text being parsed so the error message can show which value failed; it
			// stays null if no parse has started.
			String current = null;
			
			try {
			
				if(m_CurrentImplant != null) {
				
					// A fresh Implant is built instead of changing the current one; every property
					// the dialog does not edit is copied from currentImp below.
					Implant currentImp = m_CurrentImplant.getImplant();
					Implant implant = new Implant();
					implant.setName(impName);
					implant.setCollarLength(currentImp.getCollarLength());
					System.out.println("int color " + m_ColorFieldImp.getBackground().getRGB());
					implant.setColor(m_ColorFieldImp.getBackground().getRGB());
					
					// Text such as 12,50 becomes 12.50 and parses as 12.5. Parsing runs even for a
					// read-only field, so unparsable text there also aborts the whole update.
					current = len.replace(",", ".");
					double length = Double.parseDouble(current);
					
					// Only an editable length (no library model) is checked and used; the accepted
					// range is above 0 and up to 30, so 30 passes while 0 or 30.01 jumps to the
					// catch.
					if(m_ImpLengthField.isEditable()) {
						if (length <= 0 || length > 30) {
							throw new NumberFormatException();
						}
						implant.setImplantLength(length);
					}
					else {
						implant.setImplantLength(currentImp.getImplantLength());
					}
		
					// The one displayed diameter is accepted in the range above 0 up to 15 and
					// becomes the occlusal, apical and display diameter alike, e.g. 4,1 sets all
					// three to 4.1.
					current = diam.replace(",", ".");
					double dispDiam = Double.parseDouble(current);
					
					if(m_ImpDiameterField.isEditable()) {
						if (dispDiam <= 0 || dispDiam > 15) {
							throw new NumberFormatException();
						}
						implant.setOcclusalDiam(dispDiam);
						implant.setApicalDiam(dispDiam);
						implant.setDisplayDiam(dispDiam);
					}
					else {
						// A library model keeps its own three diameters, which need not be equal.
						implant.setOcclusalDiam(currentImp.getOcclusalDiam());
						implant.setApicalDiam(currentImp.getApicalDiam());
						implant.setDisplayDiam(currentImp.getDisplayDiam());
					}
					
					// Model, product line, manufacturer and source file are copied only when a
					// manufacturer is set; otherwise they keep the new Implant's defaults.
					if(currentImp.getManufacturer() != null) {
						
						implant.setModel(currentImp.getModel());
						implant.setProductLine(currentImp.getProductLine());
						implant.setManufacturer(currentImp.getManufacturer());
						implant.setSourceFile(currentImp.getSourceFile());
					}
				
					// The library ID and both axis end points are always carried over, so editing
					// properties never moves the implant.
					implant.setImplantLibID(currentImp.getImplantLibID());
					implant.setOcclusalX(currentImp.getOcclusalX());
					implant.setOcclusalY(currentImp.getOcclusalY());
					implant.setOcclusalZ(currentImp.getOcclusalZ());
					implant.setApicalX(currentImp.getApicalX());
					implant.setApicalY(currentImp.getApicalY());
					implant.setApicalZ(currentImp.getApicalZ());
					
					// The abutment is copied and only its name and color change; its length and
					// diameter fields are not read. All parsing is already done here, so a failed
					// check means neither update is sent.
					if(m_CurrentAbutment != null) {
				
						Abutment abutment = new Abutment(m_CurrentAbutment);
						abutment.setName(abutName);
						abutment.setColor(m_ColorFieldAbut.getBackground().getRGB());
				
						m_Controller.updateCurrentAbutment(abutment);
					}
					
					// The implant update is sent after the abutment update.
					m_Controller.updateCurrentImplant(implant);
				}
				
			} 
			catch(NumberFormatException e) {
				
				// Parse failures and range violations both end here; current shows the failing
				// text after the comma replacement.
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT + ": " + 
						current + "!", ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * If "OK" was pressed by the user, it makes the color dialog disappear if visible, sets the 
	 * implant/ abutment properties and hides itself
	 */
	protected void onOK() {

		// An open chooser is assumed whenever either color toggle is selected; it is concluded and
		// disposed before the fields are read, and both toggles are cleared.
		if(m_ColorButtonImp.isSelected() || m_ColorButtonAbut.isSelected()) {
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButtonImp.setSelected(false);
			m_ColorButtonAbut.setSelected(false);
		}	
		// An input error is shown, but the dialog still closes afterwards.
		setUserValues();							
		// Requires setSource to have been called; deselects the button that opened the dialog.
		m_Source.setSelected(false);
		dispose();
	}
	
	/**
	 * Closes like onOK without applying edits; modelChangePerformed also calls it when the current
	 * implant disappears.
	 */
	protected void onCancel() {
		
		if(m_ColorButtonImp.isSelected() || m_ColorButtonAbut.isSelected()) {
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButtonImp.setSelected(false);
			m_ColorButtonAbut.setSelected(false);
		}	
		
		m_Source.setSelected(false);
		dispose();
	}
	
	/**
	 * Sets the background color of the color field adjacent to the button from which the 
	 * color selection was called
	 * @param color the selected color
	 */
	public void setColor(Color color) {
		
		// Set by whichever color button opened the chooser, this decides which field receives the
		// color.
		if(m_ImpColorAction) {
			 m_ColorFieldImp.setBackground(color);
		}
		else {
			m_ColorFieldAbut.setBackground(color);
		}
		// A color choice counts as an edit, so a later library open or slider move writes it out.
		m_UserAlteratedValues = true;
	}
	
	public void setSource(JToggleButton button) {
		
		// Must be set before the dialog closes, because onOK and onCancel deselect this button.
		m_Source = button;
	}
	
	/**
	 * Takes over the current implant and abutment from the event source and refreshes the
	 * dialog; closes the dialog if there is no current implant anymore
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
		
		int id = event.getID();
		
		// Only event IDs 1, 2 and 4 reload the dialog; any other ID is ignored.
		if (id == 2 || id == 4 || id == 1) {
			
			// The event source must be an IImplantStateNotifier, or the cast throws.
			IImplantStateNotifier isn = (IImplantStateNotifier) event.getSource();
			m_CurrentImplant = isn.getCurrentImplant(); 
			// resets the current abutment, because it otherwise wouldn't update, if an abutment
			// is added to the implant
			m_CurrentAbutment = null; 
			
			if(m_CurrentImplant != null && m_CurrentImplant.hasAbutment()) {
				m_CurrentAbutment = m_CurrentImplant.getAbutment();
			}
			// close dialog, if there is no current implant while the dialog is open,
			// e. g. when the implant is deleted
			if(m_CurrentImplant == null && isVisible()) {
				// With no implant, a visible dialog closes; a hidden one goes to setValues, which
				// does nothing for a null implant and leaves the old field contents.
				onCancel();
			}
			else {
				setValues();
				// Cleared after refilling so values just loaded from the model are not written
				// back as user edits.
				m_UserAlteratedValues = false;
			}
		}
	}
	
	
	/**
	 * Opens the implant library from the "Library" button of the implant or abutment tab
	 * and applies pending user changes
	 * @param implant tells if the method was called from the implant or abutment tab
	 */
	private void onMatch(boolean implant) {

		if(implant) {
			// The pressed library toggle is handed to the library dialog as its source.
			m_ImplantLibDlg.setSource(m_ButtonMatchImp);
			m_ImplantLibDlg.setVisible(true);
		}
		else {
			m_ImplantLibDlg.setSource(m_ButtonMatchAbut);
			m_ImplantLibDlg.setVisible(true);
			// The abutment tab is opened only after the library is shown.
			m_ImplantLibDlg.openAbutmentTab(); 
		}
		
		// Pending edits are written after the library opens; without edits nothing is sent.
		if(m_UserAlteratedValues) {
			setUserValues();
		}
	}
	
	/**
	 * Sets the values for implant- and abutment properties on the dialog
	 * @return flag, if values for the components were set
	 */
	public boolean setValues() {
		
		boolean open = false;
		
		if(m_CurrentImplant != null) {
		
			// True whenever a current implant exists; the abutment branch sets it again.
			open = true;
			Implant currentImp = m_CurrentImplant.getImplant();
		
			// Crown is checked before surface scan, so an implant that is both is titled as a
			// crown.
			if(m_CurrentImplant.isCrown()) {
				m_TabbedPanel.setTitleAt(0, ResImg.L_CROWN);
			}
			else if(m_CurrentImplant.isSurfaceScan()) {
				m_TabbedPanel.setTitleAt(0, ResImg.L_SURFACE_SCAN);
			}
			else {
				m_TabbedPanel.setTitleAt(0, ResImg.L_IMPLANT);
			}
		
			// A manufacturer marks a library model, whose length and diameter are fixed and shown
			// read-only; without one the user may type them, and setUserValues uses the editable
			// state to decide.
			if(currentImp.getManufacturer() != null) {
				m_ImpManuLabel.setText(currentImp.getManufacturer());
				m_ImpProdLnLabel.setText(currentImp.getProductLine());
				m_ImpModelLabel.setText(currentImp.getModel());
				m_ImpLengthField.setEditable(false);
				m_ImpDiameterField.setEditable(false);
			}
			else {
				m_ImpManuLabel.setText("\t" + ResImg.MSG_MODEL_UNDEFINED);
				m_ImpProdLnLabel.setText(" ");
				m_ImpModelLabel.setText(" ");
				m_ImpLengthField.setEditable(true);
				m_ImpDiameterField.setEditable(true);
			}
		
			m_ImpNameField.setText(currentImp.getName());
			// The stored int becomes an opaque Color, since the one-argument Color constructor
			// ignores the top 8 bits.
			m_ColorFieldImp.setBackground(new Color(currentImp.getColor()));
			m_ImpLengthField.setText(m_TwoDigitFormat.format(currentImp.getImplantLength()));
			m_ImpDiameterField.setText(m_TwoDigitFormat.format(currentImp.getDisplayDiam()));
			
			// implant rotation angle slider (sets the current implant's angle on the slider)
			if(m_ShowRotationSlider) {
			
				m_SliderPanel.setVisible(true);
				// Rotation is stored in radians and truncated to whole degrees, e.g. pi/2 gives 90
				// and 1.0 gives 57.
				double radVal = currentImp.getRotation();
				int angVal = (int)(180 * radVal/Math.PI); // convert from rad to degree
				
				// When the slider already shows this angle nothing is changed, so the listener
				// stays attached.
				if(angVal != m_RotationSlider.getValue()) {
					// necessary so listener is not notified during setting
					m_RotationSlider.removeChangeListener(m_SliderListener);
					m_RotationSlider.setValue(angVal);
					m_RotDegreeLabel.setText(String.valueOf(angVal)+ " °");
					// reinstall listener
					m_RotationSlider.addChangeListener(m_SliderListener);
				}
			}
		
			if(m_CurrentAbutment != null) { 
				
				m_ButtonDeleteAbut.setVisible(true);
				m_ButtonDeleteAbut.setEnabled(true);
				
				// A count of 1 means the abutment tab was removed earlier and must be added back;
				// pack resizes the dialog for it.
				if(m_TabbedPanel.getTabCount() == 1) {
					m_TabbedPanel.add(ResImg.L_ABUTMENT, m_AbutmentPanel);
					pack();
					validate();
				}
				else {
					// While the dialog is hidden, the first tab is preselected for the next
					// opening.
					if(!isVisible()) {
				 		m_TabbedPanel.setSelectedIndex(0);
				 	}
				}
				
				open = true;
			
				if(m_CurrentAbutment.getManufacturer() != null) {
					m_AbutManuLabel.setText(m_CurrentAbutment.getManufacturer());
					m_AbutProdLnLabel.setText(m_CurrentAbutment.getProductLine());
					m_AbutModelLabel.setText(m_CurrentAbutment.getModel());
					m_AbutLengthField.setEditable(false);
					m_AbutDiameterField.setEditable(false);
				}
				else {
					m_AbutManuLabel.setText("\t" + ResImg.MSG_MODEL_UNDEFINED);
					m_AbutProdLnLabel.setText(" ");
					m_AbutModelLabel.setText(" ");
					m_AbutLengthField.setEditable(true);
					m_AbutDiameterField.setEditable(true);
				}
			
				m_AbutNameField.setText(m_CurrentAbutment.getName());
				m_ColorFieldAbut.setBackground(new Color(m_CurrentAbutment.getColor()));
				m_AbutLengthField.setText(m_TwoDigitFormat.format(m_CurrentAbutment.getAbutmentLength()));
				m_AbutDiameterField.setText(m_TwoDigitFormat.format(m_CurrentAbutment.getPlatformDiam()));
			}
			else {
				
				// Without an abutment its delete button is hidden and its tab removed.
				m_ButtonDeleteAbut.setVisible(false);
				// removes the abutment tab, if there is no abutment
				if(m_TabbedPanel.getTabCount() == 2) {
					m_TabbedPanel.remove(1);
				}
				
				pack();
				validate();
			}
		}
		
		return open;
	}
	
	/**
	 * Creates the dialog layout
	 */
	private void createPanel() {

		Container contentPane = getContentPane();
		// The window's close control does not close the dialog by itself.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		m_TabbedPanel = new JTabbedPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// implant content component
		JPanel implantPanel = createImplantPanel();
		// Tab 0 is later retitled by setValues as crown, surface scan or implant.
		m_TabbedPanel.addTab(ResImg.L_IMPLANT, implantPanel);
		// abutment content component
		m_AbutmentPanel = createAbutmentPanel();
		// Both tabs start present; setValues removes the abutment tab when there is no abutment.
		m_TabbedPanel.add(ResImg.L_ABUTMENT, m_AbutmentPanel);
		
		basePanel.add(m_TabbedPanel);
		
		m_TabbedPanel.setAlignmentX(LEFT_ALIGNMENT);
		basePanel.add(PanelFactory.createSeparatorY());
		
		// implant rotation slider
		if(m_ShowRotationSlider) {
			
			// The slider and degree label exist only when showRotSlider was true, and setValues
			// touches them only in that case.
			m_RotDegreeLabel = new JLabel("0 °");
			m_RotDegreeLabel.setAlignmentX(LEFT_ALIGNMENT);
			// Whole degrees from 0 to 360, starting at 0.
			m_RotationSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 360, 0);
			m_RotationSlider.setAlignmentX(LEFT_ALIGNMENT); 
			// define slider ChangeListener, so we can disconnect, when it is updated
			// again
			m_SliderListener = new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					
					// Pending field edits are written before rotating, so they are not overwritten
					// by the rotation update.
					if(m_UserAlteratedValues) {
						setUserValues();
					}
					// The slider value goes to the controller in radians, e.g. 90 becomes pi/2 and
					// 360 becomes 2 pi.
					int val = m_RotationSlider.getValue();
					m_RotDegreeLabel.setText(String.valueOf(val)+ " °");
					// rotates the implant around its axis by the slider angle in rad
					m_Controller.axisRotateImplant((Math.PI*val)/180, false);
				}
			};
			
			m_RotationSlider.addChangeListener(m_SliderListener);
			m_SliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			JLabel rotationLabel = new JLabel(ResBase.L_ROTATION_ANGLE + ":");
			m_SliderPanel.add(rotationLabel);
			rotationLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_SliderPanel.add(PanelFactory.createFillerX(10));
			m_SliderPanel.add(m_RotationSlider);
			m_RotationSlider.setAlignmentX(LEFT_ALIGNMENT);
			m_SliderPanel.add(PanelFactory.createFillerX(10));
			m_SliderPanel.add(m_RotDegreeLabel);
			m_RotDegreeLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_SliderPanel.add(Box.createHorizontalGlue());
			
			basePanel.add(PanelFactory.createSeparatorY());
			basePanel.add(m_SliderPanel);
			m_SliderPanel.setAlignmentX(LEFT_ALIGNMENT);
			basePanel.add(PanelFactory.createSeparatorY());
		}
		
		contentPane.add(basePanel);
		
		// custom buttons
		Action action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
			
				// The button and abutment tab are updated by setValues on the next handled model
				// change.
				m_Controller.deleteAbutmentOfCurrentImplant();
			}
		};
		
		m_ButtonDeleteAbut = new JButton(action);
		m_ButtonDeleteAbut.setText(ResImg.L_DELETE_ABUTMENT);
		// Disabled until setValues finds an abutment.
		m_ButtonDeleteAbut.setEnabled(false);
		
		JButton[] customButtons = {m_ButtonDeleteAbut};
		addCustomButtonsPanel(customButtons);
		// m_ButtonCancel comes from the base dialog and is relabeled as a close button.
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();
		
		// fixed dialog size
		Dimension d;
		
		// The slider row adds 40 to the height, 440 instead of 400, with the width 400 either way.
		if(m_ShowRotationSlider) {
			d = new Dimension(400, 440); 
		}
		else {
			d = new Dimension(400, 400);
		}
	
		// Resizing is enabled while the content sizes are set and disabled afterwards, so the user
		// cannot resize the dialog.
		setResizable(true);
		contentPane.setMinimumSize(d);
		contentPane.setMaximumSize(d);
		contentPane.setPreferredSize(d);
		contentPane.setSize(d);
		setResizable(false);
	
		// This second pack sizes the dialog to the fixed content size.
		pack();
	}
	
	/**
	 * Creates the implant properties panel
	 * @return the panel containing implant properties
	 */
	private JPanel createImplantPanel() {
				
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		basePanel.add(PanelFactory.createSeparatorY());
		JPanel leftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel typePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Label widths are capped at 350 so long model names don't widen the box layout.
		m_ImpManuLabel = new JLabel("");
		m_ImpManuLabel.setMaximumSize(new Dimension(350,25));
		m_ImpProdLnLabel = new JLabel("");
		m_ImpProdLnLabel.setMaximumSize(new Dimension(350,25));
		m_ImpModelLabel = new JLabel("");
		m_ImpModelLabel.setMaximumSize(new Dimension(350,25));
		
		m_ImpHeaderLabel = new JLabel(ResImg.L_IMPLANT);
		Font f = m_ImpHeaderLabel.getFont();
		float fs = f.getSize();
		// The header font is 1.2 times the default size, e.g. 12 becomes 14.4.
		m_ImpHeaderLabel.setFont(f.deriveFont((float)(fs*1.2)));
		
		leftPanel.add(m_ImpManuLabel);
		leftPanel.add(m_ImpProdLnLabel);
		leftPanel.add(m_ImpModelLabel);
		leftPanel.add(PanelFactory.createSeparatorY());
		
		JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); // length
		JLabel lenLabel = new JLabel(ResImg.L_LENGTH+":");
		lenPanel.add(lenLabel);
		lenPanel.add(PanelFactory.createFillerX());
		// This new field replaces the one created at declaration, and this instance is the one
		// setValues and setUserValues use.
		m_ImpLengthField = new JTextField();
		// Any key press in this field marks the dialog as edited.
		m_ImpLengthField.addKeyListener(new TextFieldAction());
		lenPanel.add(m_ImpLengthField);
		
		lenPanel.add(PanelFactory.createFillerX());
		JLabel mmLenLabel = new JLabel("mm");
		lenPanel.add(mmLenLabel);
		leftPanel.add(lenPanel);
		m_ImpLengthField.setPreferredSize(new Dimension(50,25));

		JPanel diamPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); // diameter		
		JLabel diamLabel = new JLabel(ResImg.L_DIAMETER+":");
		diamPanel.add(diamLabel);
			
		diamPanel.add(PanelFactory.createFillerX());
		m_ImpDiameterField = new JTextField();
		m_ImpDiameterField.addKeyListener(new TextFieldAction());
		diamPanel.add(m_ImpDiameterField);
		m_ImpDiameterField.setPreferredSize(new Dimension(50,25));
		
		diamPanel.add(PanelFactory.createFillerX());
		JLabel mmDiamLabel = new JLabel("mm");
		diamPanel.add(mmDiamLabel);
		leftPanel.add(diamPanel);

		typePanel.add(leftPanel);
		typePanel.add(Box.createHorizontalGlue());
	
		Action action1 = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
			
				onMatch(true);
			}
		};
		
		action1.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB);
		
		// This toggle is what onMatch(true) hands to the library as source.
		m_ButtonMatchImp = new JToggleButton(action1);
		m_ButtonMatchImp.setText(ResImg.L_LIBRARY);
		
		rightPanel.add(m_ButtonMatchImp);
		typePanel.add(rightPanel);
		
		basePanel.add(typePanel);
		basePanel.add(PanelFactory.createSeparatorY());
		
		JPanel fieldPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// The implant name field carries the comment label, while the abutment tab labels its
		// field as name.
		JLabel nameLabel = new JLabel(ResBase.L_COMMENT + ": ");
		m_ImpNameField = new JTextField();
		m_ImpNameField.addKeyListener(new TextFieldAction());
		m_ImpNameField.setPreferredSize(new Dimension(100, 25));
		JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		namePanel.add(nameLabel);
		namePanel.add(PanelFactory.createFillerX());
		namePanel.add(m_ImpNameField);
		fieldPanel.add(namePanel);
		fieldPanel.add(PanelFactory.createSeparatorY());
		
		JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");
		m_ColorFieldImp = new JTextField();
		m_ColorFieldImp.addKeyListener(new TextFieldAction());
		// Read-only: the color changes only through the chooser, which paints this field's
		// background via setColor.
		m_ColorFieldImp.setEditable(false);	
		
		ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
		ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
		
		m_ColorButtonImp = new JToggleButton();
		m_ColorButtonImp.setIcon(icon);
		m_ColorButtonImp.setSelectedIcon(selectedIcon);
		m_ColorButtonImp.setPressedIcon(selectedIcon);
		m_ColorButtonImp.setRolloverIcon(selectedIcon);
		m_ColorButtonImp.setRolloverSelectedIcon(selectedIcon);
		
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		
		// Minimum, preferred and maximum size all equal the icon size, which fixes the button size
		// in the box layout.
		m_ColorButtonImp.setMinimumSize(new Dimension(w,h));
		m_ColorButtonImp.setPreferredSize(new Dimension(w,h));
		m_ColorButtonImp.setMaximumSize(new Dimension(w,h));
		m_ColorButtonImp.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButtonImp.setAlignmentX(RIGHT_ALIGNMENT);
		
		m_ColorButtonImp.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				JToggleButton button = (JToggleButton) e.getSource();
				// Each click creates a new chooser with this dialog as color receiver and this
				// toggle as its button.
				m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this,
						m_ColorButtonImp);
				// Set so that setColor paints the implant field.
				m_ImpColorAction = true;
				m_ColorDlg.setVisible(true);
			}
		});
		
		JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		colorPanel.add(colorLabel);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorFieldImp);
		m_ColorFieldImp.setPreferredSize(new Dimension(75, 25));
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorButtonImp);
		fieldPanel.add(colorPanel);
		basePanel.add(fieldPanel);
		basePanel.add(PanelFactory.createSeparatorY());
		
		return basePanel;
	}
	
	/**
	 * Creates the abutment properties panel
	 * @return the panel containing abutment properties
	 */
	private JPanel createAbutmentPanel() {
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		basePanel.add(PanelFactory.createSeparatorY());
		JPanel leftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel typePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_AbutManuLabel = new JLabel("");
		m_AbutManuLabel.setMaximumSize(new Dimension(350,25));
		m_AbutProdLnLabel = new JLabel("");
		m_AbutProdLnLabel.setMaximumSize(new Dimension(350,25));
		m_AbutModelLabel = new JLabel("");
		m_AbutModelLabel.setMaximumSize(new Dimension(350,25));
		
		JLabel headerLabel = new JLabel(ResImg.L_ABUTMENT);
		Font f = headerLabel.getFont();
		float fs = f.getSize();
		headerLabel.setFont(f.deriveFont((float)(fs*1.2)));
		
		leftPanel.add(m_AbutManuLabel);
		leftPanel.add(m_AbutProdLnLabel);
		leftPanel.add(m_AbutModelLabel);
		leftPanel.add(PanelFactory.createSeparatorY());
		
		// length
		JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel lenLabel = new JLabel(ResImg.L_LENGTH+":");
		lenPanel.add(lenLabel);
		lenPanel.add(PanelFactory.createFillerX());
		m_AbutLengthField = new JTextField();
		m_AbutLengthField.addKeyListener(new TextFieldAction());
		lenPanel.add(m_AbutLengthField);
		
		lenPanel.add(PanelFactory.createFillerX());
		JLabel mmLenLabel = new JLabel("mm");
		lenPanel.add(mmLenLabel);
		leftPanel.add(lenPanel);
		m_AbutLengthField.setPreferredSize(new Dimension(50,25));

		// diameter	
		JPanel diamPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		JLabel diamLabel = new JLabel(ResImg.L_DIAMETER+":");
		diamPanel.add(diamLabel);
		diamPanel.add(PanelFactory.createFillerX());
		m_AbutDiameterField = new JTextField();
		m_AbutDiameterField.addKeyListener(new TextFieldAction());
		diamPanel.add(m_AbutDiameterField);
		m_AbutDiameterField.setPreferredSize(new Dimension(50,25));
		
		diamPanel.add(PanelFactory.createFillerX());
		JLabel mmDiamLabel = new JLabel("mm");
		diamPanel.add(mmDiamLabel);
		leftPanel.add(diamPanel);

		typePanel.add(leftPanel);
		typePanel.add(Box.createHorizontalGlue());

		Action action1 = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onMatch(false);
			}
		};
		
		// Uses the same tooltip text as the implant tab's library button.
		action1.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB);
		
		m_ButtonMatchAbut = new JToggleButton(action1);
		m_ButtonMatchAbut.setText(ResImg.L_LIBRARY);
		
		rightPanel.add(m_ButtonMatchAbut);
		typePanel.add(rightPanel);	
		basePanel.add(typePanel);
		basePanel.add(PanelFactory.createSeparatorY());
		
		JPanel fieldPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
		m_AbutNameField = new JTextField();
		m_AbutNameField.addKeyListener(new TextFieldAction());
		m_AbutNameField.setPreferredSize(new Dimension(100, 25));
		JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		namePanel.add(nameLabel);
		namePanel.add(PanelFactory.createFillerX());
		namePanel.add(m_AbutNameField);
		fieldPanel.add(namePanel);
		fieldPanel.add(PanelFactory.createSeparatorY());
		
		JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");
		m_ColorFieldAbut = new JTextField();
		// Read-only, like the implant color field; only setColor changes its background.
		m_ColorFieldAbut.setEditable(false);
		
		ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
		ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
		
		m_ColorButtonAbut = new JToggleButton();
		m_ColorButtonAbut.setIcon(icon);
		m_ColorButtonAbut.setSelectedIcon(selectedIcon);
		m_ColorButtonAbut.setPressedIcon(selectedIcon);
		m_ColorButtonAbut.setRolloverIcon(selectedIcon);
		m_ColorButtonAbut.setRolloverSelectedIcon(selectedIcon);
		
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		
		m_ColorButtonAbut.setMinimumSize(new Dimension(w,h));
		m_ColorButtonAbut.setPreferredSize(new Dimension(w,h));
		m_ColorButtonAbut.setMaximumSize(new Dimension(w,h));
		m_ColorButtonAbut.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButtonAbut.setAlignmentX(RIGHT_ALIGNMENT);

		m_ColorButtonAbut.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				JToggleButton button = (JToggleButton) e.getSource();
				m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this,
						m_ColorButtonAbut);
				// Set false so that setColor paints the abutment field.
				m_ImpColorAction = false;
				m_ColorDlg.setVisible(true);
			}
		});
		
		JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		colorPanel.add(colorLabel);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorFieldAbut);
		m_ColorFieldAbut.setPreferredSize(new Dimension(75, 25));
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorButtonAbut);
		fieldPanel.add(colorPanel);
		basePanel.add(fieldPanel);
		basePanel.add(PanelFactory.createSeparatorY());
	
		return basePanel;
	}

	/**
	 * Key listener for the text fields. Doesn't react on specific keys, but sets the field
	 * "m_UserAlteratedValues" to true, so changes can be applied, even if focus stays within the text field
	 */
	private class TextFieldAction extends KeyAdapter {
		/**
		 * Every key, including arrows or Tab, counts as an edit; only modelChangePerformed clears
		 * the flag again.
		 */
		public void keyPressed(KeyEvent e) {
			m_UserAlteratedValues = true;
		}
	}
}
