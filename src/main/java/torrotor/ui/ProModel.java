/*
 * Presents a modal Swing order form for delivery, billing and dealer details, remembers typed
 * values in workstation-local settings, and on confirmation packages the current image volume with
 * a text order form for export, disc burning or FTP upload. The constructor builds the form and
 * keeps OK disabled until the terms box is ticked with every mandatory field filled, or until
 * troubleshoot mode is chosen, which needs only the two names. The contact fields are static, so
 * the billing and dealer sub-dialogs edit the same text that the main form and the upload later
 * read, and the values persist between openings within one run. onOK asks for a delivery option,
 * then a background thread writes OrderForm.txt and calls send, which saves the volume as a DICOM
 * file, zips it with the order text and hands the zip to the chosen route. storeTemplate writes
 * changed, non-empty fields back to the same local setting keys from which setSaved prefilled
 * them.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;


public class ProModel extends RxDialog
    {
    /**
     * Source of the application frame, patient, voxel cube, local settings, base proxy and
     * workstation device ID used throughout the dialog and by send.
     */
    Img3DModule m_Module;
    /**
     * Supplies the current voxel cube level and window, which send copies into the DICOM window
     * centre and width.
     */
    ImageController m_ImageController;
    String m_FileName;
    /**
     * Terms checkbox; its action is the main gate for enabling OK in order mode.
     */
    JCheckBox   m_Agreement;
    /**
     * Only added to the form when the module reports CBCT init done and the feature check passes;
     * otherwise it stays unchecked, so NERVES is written as No and send burns nothing in.
     */
    JCheckBox   m_Nerves;

    static boolean m_StoreTemplate=false;
    /**
     * Set by the two mode radios; checkMandatoryFields reads it to relax the required fields, and
     * onOK and send read it to change dialog titles, mark the order file, skip burning nerves and
     * prefix the upload name.
     */
    boolean m_TroubleShoot=false;
    
    /**
     * These fields are static, so one set of text fields is shared by every ProModel instance and
     * by the nested billing and dealer dialogs, and text typed in one opening is still there the
     * next time unless setSaved overwrites it.
     */
    static RxTextField m_Title = new RxTextField(9);
    static RxTextField m_Company = new RxTextField(30);
    static RxTextField m_FirstName = new RxTextField(9);
    static RxTextField m_LastName = new RxTextField(13);
    static RxTextField m_Address1 = new RxTextField(30);
    static RxTextField m_Address2 = new RxTextField(30);
    static RxTextField m_Postcode = new RxTextField(13);
    static RxTextField m_City = new RxTextField(13);
    static RxTextField m_State = new RxTextField(30);
    static RxTextField m_Country = new RxTextField(30);
    static RxTextField m_Email = new RxTextField(30);
    static RxTextField m_Tele = new RxTextField(13);
    static RxTextField m_Fax = new RxTextField(13);
    static RxTextField m_ProModelID = new RxTextField(30);
    static RxTextField m_Reference = new RxTextField(30);
    static RxTextField m_Notes1 = new RxTextField(30);
    static RxTextField m_Notes2 = new RxTextField(30);
    /**
     * Recreated in each constructor; it only feeds m_Country through its listener, and m_Country
     * holds the country text that is validated, saved and written to the order file.
     */
    static JComboBox   m_CountryCB;
    /**
     * Free-text area written to the order file as COMMENTS; its text is not stored by
     * storeTemplate.
     */
    static JTextArea   m_NotesArea;
    
    static JButton m_PricingInfo;

    /**
     * Billing fields are prefilled and edited only inside addBillingInfo's dialog, but the order
     * file writes them whether or not that dialog was ever opened, so they may be empty or still
     * hold text from an earlier opening.
     */
    static RxTextField m_BillingAddress1 = new RxTextField(30);
    static RxTextField m_BillingAddress2 = new RxTextField(30);
    static RxTextField m_BillingPostcode = new RxTextField(13);
    static RxTextField m_BillingCity = new RxTextField(13);
    static RxTextField m_BillingState = new RxTextField(30);
    static RxTextField m_BillingCountry = new RxTextField(30);
    static RxTextField m_BillingReference = new RxTextField(30);
    
    /**
     * Dealer fields follow the same pattern as the billing fields, edited only through
     * addDealerInfo.
     */
    static RxTextField m_DealerCompany = new RxTextField(30);
    static RxTextField m_DealerAddress1 = new RxTextField(30);
    static RxTextField m_DealerAddress2 = new RxTextField(30);
    static RxTextField m_DealerPostcode = new RxTextField(13);
    static RxTextField m_DealerCity = new RxTextField(13);
    static RxTextField m_DealerState = new RxTextField(30);
    static RxTextField m_DealerCountry = new RxTextField(30);
    static RxTextField m_DealerReference = new RxTextField(30);
    static RxTextField m_DealerContactPerson = new RxTextField(30);
    /**
     * The same/different address choice is persisted under local setting 106 as 1 for same and 0
     * for different, and it controls whether the billing button is enabled.
     */
    static JRadioButton m_SameAddress;
    static JRadioButton m_DifferentAddress;
    /**
     * Payment radios share a group; the order file writes one of two fixed texts depending on
     * whether m_PaymentUPS is selected.
     */
    static JRadioButton m_PaymentUPS;
    static JRadioButton m_PaymentDEA;    
    
    /**
     * Builds the whole form in top-to-bottom order: mode radios, the labelled delivery panel,
     * address and payment controls, the nerves and terms rows, then the button row; OK ends up
     * disabled until a mode radio or the terms checkbox enables it.
     */
    public ProModel(Img3DModule module, ImageController imageController)
	{
	super(module.getAppFrame(), "              "+ResImg3D.L_ORDER_FORM, true, true);
	
	m_Module=module;
	m_ImageController=imageController;
	JRadioButton trouble1 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_ORDER);
	final JRadioButton trouble2 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_TROUBLESHOOT);
	trouble1.setSelected(true);
	ButtonGroup bg = new ButtonGroup();
	bg.add(trouble1);
	bg.add(trouble2);
	// Shared by both mode radios. Troubleshoot enables OK outright; returning to order mode
	// recomputes OK from the terms box and the mandatory fields, so switching back with, say, an
	// empty company field disables OK again.
	AbstractAction troubleshootact = new AbstractAction()
	    {
	    public void actionPerformed(ActionEvent ae)
		{
		if(trouble2.isSelected())
		    {
		    m_TroubleShoot=true;
		    m_ButtonOK.setEnabled(true);
		    }
		else
		    {
		    m_TroubleShoot=false;
		    // m_TroubleShoot is cleared on the line above before this call, because
		    // checkMandatoryFields reads it to decide which fields are required.
		    boolean mand = checkMandatoryFields();
		    if(m_Agreement.isSelected())
			{
			if(mand)
			    {
			    m_ButtonOK.setEnabled(true);
			    }
			else
			    {
			    m_ButtonOK.setEnabled(false);
			    }  
			}
		    else
			{
			m_ButtonOK.setEnabled(false);
			}
		    }
		}
	    };
	trouble1.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_ORDER);
	trouble2.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_TROUBLESHOOT);
	trouble1.addActionListener(troubleshootact);
	trouble2.addActionListener(troubleshootact);
	add(trouble1);
	add(trouble2);
	add(Box.createVerticalStrut(2));
	
	// get the country list
	
	m_CountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
	// The string stored in global setting 61 is matched against ResCountry.COUNTRY_CODES to
	// preselect a combo entry, and that entry's display text is then copied into m_Country.
	String strCountry = RxSettings.getGS(61, "");
	UITools.setComboBoxSelection(m_CountryCB, ResCountry.COUNTRY_CODES, strCountry);
	Object sel = m_CountryCB.getSelectedItem();
	if(sel!=null)
	    {
	    m_Country.setText(sel.toString());
	    }
	boolean createState = RxSettings.getGN(101,1) == 1;
	String stateLabel = RxSettings.getGS(103, "");
	// Falls back to the built-in state label when global setting 103 is null or blank.
	if(stateLabel==null || stateLabel.trim().length()<1) stateLabel = ResImg3D.L_STATE;
	
	// Must stay in step with comps below, one label per component in the same order; the blank
	// label sits beside the second address line, and the postcode label also covers the city,
	// which shares its row.
	String[] labels = 
	    { 
	    ResourceLabels.L_Title,
	    ResImg3D.L_FIRSTNAME, 
	    ResImg3D.L_COMPANY, 
	    ResImg3D.L_ADDRESS, 
	    "        ",  
	    ResImg3D.L_POSTCODE, 
	    stateLabel, 
	    ResImg3D.L_COUNTRY,
	    ResImg3D.L_EMAIL, 
	    ResImg3D.L_TELE, 
	    ResImg3D.L_PROMODEL_ID, 
	    ResImg3D.L_NOTES,
	    ResImg3D.L_REFERENCE,
	    ResImg3D.L_PRICING_INFO
	    };
	
	// Only the entries for the ID row and the pricing row are set; the array is handed to
	// PanelFactory.createInputPanel, which decides what the flag does.
	boolean[] bools = new boolean[16];
	bools[10] = true;
	bools[13] = true;

	// Bold labels mark the mandatory rows, as the error message shown by the terms checkbox tells
	// the user; the true entries (name, company, address, postcode/city, country, email, ID,
	// reference) must match what checkMandatoryFields tests.
	boolean bolded[] = new boolean[16];
	bolded[0]=false;
	bolded[1]=true;
	bolded[2]=true;
	bolded[3]=true;
	bolded[4]=false;
	bolded[5]=true;
	bolded[6]=false;
	bolded[7]=true;
	bolded[8]=true;
	bolded[9]=false;
	bolded[10]=true;
	bolded[11]=false;
	bolded[12]=true;
	bolded[13]=false;

	// First and last name share one row; the last-name label is made bold separately because both
	// names are required in every mode.
	JPanel namepanel = PanelFactory.createEmptyPanel(0);
	JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
	// deriveFont with an int argument changes the style, and 1 is Font.BOLD.
	lastname.setFont(lastname.getFont().deriveFont(1));
	namepanel.add(m_FirstName);
	namepanel.add(Box.createHorizontalStrut(6));
	namepanel.add(lastname);
	namepanel.add(Box.createHorizontalStrut(2));
	namepanel.add(m_LastName);
	
	JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
	JLabel city = new JLabel(ResImg3D.L_CITY);
	city.setFont(city.getFont().deriveFont(1));
	postcodepanel.add(m_Postcode);
	postcodepanel.add(Box.createHorizontalStrut(2));
	postcodepanel.add(city);
	postcodepanel.add(Box.createHorizontalStrut(2));
	postcodepanel.add(m_City);
	
	// The fax label stays plain because neither phone nor fax is checked by checkMandatoryFields.
	JPanel telepanel = PanelFactory.createEmptyPanel(0);
	JLabel fax = new JLabel(ResImg3D.L_FAX);
	telepanel.add(m_Tele);
	telepanel.add(Box.createHorizontalStrut(2));
	telepanel.add(Box.createHorizontalGlue());
	telepanel.add(fax);
	telepanel.add(Box.createHorizontalStrut(2));
	telepanel.add(m_Fax);
	
	JPanel notespanel = PanelFactory.createEmptyPanel(0);
	m_NotesArea=new JTextArea(3,30);
	m_NotesArea.setWrapStyleWord(true);
	m_NotesArea.setLineWrap(true);
	JScrollPane pane = new JScrollPane(m_NotesArea);
	// 31 is HORIZONTAL_SCROLLBAR_NEVER and 22 is VERTICAL_SCROLLBAR_ALWAYS; with word wrap on,
	// long notes wrap and scroll vertically instead of sideways.
	pane.setHorizontalScrollBarPolicy(31);
	pane.setVerticalScrollBarPolicy(22);
	notespanel.add(pane);
	
        m_PaymentUPS = new JRadioButton(ResImg3D.L_PAYMENT_UPS);
        m_PaymentDEA = new JRadioButton(ResImg3D.L_PAYMENT_DEA);
        ButtonGroup bga1 = new ButtonGroup();
        bga1.add(m_PaymentUPS);
        bga1.add(m_PaymentDEA);
	
	// Opens the pricing page address held in global setting 106, with a built-in default, through
	// DesktopWrapper.
	m_PricingInfo = new JButton(ResImg3D.L_PRICING_INFO_GET);
	m_PricingInfo.addActionListener(new ActionListener() 
 	  {
	   public void actionPerformed(ActionEvent ae) 
	  	{
	  	String url = RxSettings.getGS(106, "http://www.vendor.example/model_pricing");
	  	boolean success = false;
	  	try
	  		{
	  		DesktopWrapper dw = new DesktopWrapper();
	  		dw.browse(url);
	  		success = true;
	  		}
	  	catch(Throwable t)
	  		{
	  		t.printStackTrace(System.out);
	  		RxLogWriter.writeLogMsg("ProModel:ProModel() - Failed to open browser: "+t.getMessage());
	      	success = false;
	  		}
	  	// When the browser could not be opened, the address is shown in a message so the user can
	  	// open it by hand.
	  	if(!success)
	  	    {
	  	    try
	  	    {
	  	    JOptionPane.showMessageDialog(m_Module.getAppFrame(), ResImg3D.L_PRICELIST_FOUND_AT+"\n"+url);
	  	    }
    	    catch(Exception e){e.printStackTrace();}
	  		}

	  	}
	  });
	
	// Horizontal row with two vertical columns: the pricing button, centred by glue above and
	// below it, and on the right the two payment radios.
	JPanel pricingpanel = PanelFactory.createEmptyPanel(0);
	JPanel pricingpanel1 = PanelFactory.createEmptyPanel(1);
	JPanel pricingpanel2 = PanelFactory.createEmptyPanel(1);
	pricingpanel.add(pricingpanel1);  
	pricingpanel.add(Box.createHorizontalGlue());
	pricingpanel.add(Box.createHorizontalStrut(8)); 
	pricingpanel.add(Box.createHorizontalGlue());
	pricingpanel.add(pricingpanel2);
	pricingpanel1.add(Box.createVerticalGlue());                
	pricingpanel1.add(m_PricingInfo);
	pricingpanel1.add(Box.createVerticalGlue());                
	
	m_PaymentUPS.setToolTipText(ResImg3D.TIP_PAYMENT);
	pricingpanel2.add(m_PaymentDEA);
        pricingpanel2.add(m_PaymentUPS);

	// Row order here is the layout order in createInputPanel and must match labels and bolded
	// index by index; the combo stands in the country row, not m_Country.
	JComponent[] comps = new JComponent[]{ m_Title, namepanel, m_Company, m_Address1, m_Address2, postcodepanel, m_State, m_CountryCB, m_Email, telepanel, m_ProModelID, notespanel, m_Reference, pricingpanel };

	// Only the direct RxTextField entries get the 100-character cap here; fields nested inside the
	// row panels, and m_Country, which is not in comps, are capped explicitly below.
	for(JComponent comp : comps)
	    {
	    if(comp instanceof RxTextField)
	    	{
	    	RxTextField tf = (RxTextField)comp;
	    	tf.setMaxLength(100);
	    	}
	    }
	m_Country.setMaxLength(100);
	m_FirstName.setMaxLength(100);
	m_LastName.setMaxLength(100);
	m_Postcode.setMaxLength(100);
	m_City.setMaxLength(100);
	m_Tele.setMaxLength(100);
	m_Fax.setMaxLength(100);
	// Each field is prefilled from its local setting key when a value is stored there;
	// storeTemplate writes the same key numbers, so a saved template comes back on the next
	// opening.
	setSaved(m_Title, 105);
	setSaved(m_FirstName, 91);
	setSaved(m_LastName, 92);
	setSaved(m_Company, 90);
	setSaved(m_Address1, 93);
	setSaved(m_Address2, 94);
	setSaved(m_Postcode, 95);
	setSaved(m_City, 96);
	setSaved(m_State, 98);
	setSaved(m_Country, 97);
	setSaved(m_Email, 99);
	setSaved(m_Tele, 100);
	setSaved(m_Email, 99);
	setSaved(m_Fax, 101);
	setSaved(m_Notes1, 103);
	setSaved(m_Notes2, 104);
	// The patient's display ID, chosen by global setting 52, prefills the ID field; a null ID
	// leaves whatever text the static field already held.
	String patid = m_Module.m_CPatient.getDispID(RxSettings.getGN(52, 0));
	if(patid!=null)
	    {
	    m_ProModelID.setText(patid);
	    }
	m_ProModelID.setToolTipText(ResImg3D.TIP_ID_FOR_PROMODEL);
	m_Reference.setToolTipText(ResImg3D.TIP_OWN_REF_FOR_ORDER_PROCESSING);
	m_NotesArea.setToolTipText(ResImg3D.TIP_SPECIAL_PROMODEL_REQUESTS);
	
	// listener to set the text when country is changed
	
	m_CountryCB.addActionListener(new ActionListener()
	{
	public void actionPerformed(ActionEvent ae) 
        	{
		Object o = m_CountryCB.getSelectedItem();
		if(o!=null)
		    {
		    m_Country.setText(o.toString());
		    }
		
		}
	});
	
	// setSaved may have restored a country name that differs from the code-based preselection, so
	// the combo is moved to the first entry whose text equals it ignoring case; with no match the
	// combo keeps its earlier selection while m_Country keeps the saved text.
	for(int i=0;i<m_CountryCB.getItemCount();i++)
	    {
	    Object o = m_CountryCB.getItemAt(i);
	    if(o!=null && m_Country.getText().toLowerCase().equals(o.toString().toLowerCase()))
		{
		m_CountryCB.setSelectedIndex(i);
		break;
		}
	    }
		
	
	// Assembles the labelled grid from the four parallel arrays built above.
	JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
	JLabel dd = new JLabel(ResImg3D.L_DELIVERY_DETAILS);
	dd.setFont(dd.getFont().deriveFont(dd.getFont().getSize()*1.5f));
	dd.setForeground(new Color(55,100,130));
	add(Box.createVerticalStrut(8));
	add(input);
	add(Box.createVerticalStrut(8));
	JLabel pd = new JLabel(ResImg3D.L_PAYMENT_AND_DELIVERY);
	pd.setFont(dd.getFont());
	pd.setForeground(new Color(55,100,130));
        // Local setting 107 picks the payment radio: 0 selects m_PaymentUPS, 1 selects
        // m_PaymentDEA, and with no stored value the default 1 selects DEA; any other value leaves
        // both unselected.
        m_PaymentUPS.setSelected(m_Module.m_CLocalSettings.getIntVal(107, 1)==0);
        m_PaymentDEA.setSelected(m_Module.m_CLocalSettings.getIntVal(107, 1)==1);
	JPanel additional = PanelFactory.createEmptyPanel(0);
	JPanel add1 = PanelFactory.createEmptyPanel(1);
	JPanel add2 = PanelFactory.createEmptyPanel(1);
        m_SameAddress = new JRadioButton(ResImg3D.L_SAME_ADDRESS);
        m_DifferentAddress = new JRadioButton(ResImg3D.L_DIFFERENT_ADDRESS);
        ButtonGroup bga = new ButtonGroup();
        bga.add(m_SameAddress);
        bga.add(m_DifferentAddress);
        add1.add(m_SameAddress);
        add1.add(m_DifferentAddress);
        // With no stored value, setting 106 defaults to 1, so same address is selected and the
        // billing button starts disabled.
        m_SameAddress.setSelected(m_Module.m_CLocalSettings.getIntVal(106, 1)==1);
        m_DifferentAddress.setSelected(m_Module.m_CLocalSettings.getIntVal(106, 1)==0);
	// A local, final variable despite the m_ prefix, so the radio listeners below can capture it.
	final JButton m_AddBillingAddress = new JButton(ResImg3D.L_ADD_BILLING_ADDRESS);
	m_AddBillingAddress.addActionListener(new ActionListener() 
	    {
	    public void actionPerformed(ActionEvent ae) 
		{
		addBillingInfo((Component)ae.getSource());
		}
	    });
	final JButton m_AddDealerInfo = new JButton(ResImg3D.L_ADD_DEALER_INFO);
	m_AddDealerInfo.addActionListener(new ActionListener() 
	    {
	    public void actionPerformed(ActionEvent ae) 
		{
		addDealerInfo((Component)ae.getSource());
		}
	    });
	
	// Both sub-dialog buttons are given the same size so the column lines up.
	LayoutTools.makeSameSize(new JComponent[]{m_AddBillingAddress, m_AddDealerInfo}, (short) 1);
	
	add2.add(m_AddBillingAddress);
	add2.add(m_AddDealerInfo);
	// Sets the starting enable state from the restored radio; the two listeners below keep it in
	// step afterwards.
	if(m_SameAddress.isSelected())
	    {
	    m_AddBillingAddress.setEnabled(false);
	    }
	else
	    {
	    m_AddBillingAddress.setEnabled(true);
	    }
	
	m_SameAddress.addActionListener(new ActionListener()
	    {

	    public void actionPerformed(ActionEvent ae)
		{
		if(m_SameAddress.isSelected())
		    {
		    m_AddBillingAddress.setEnabled(false);
		    }
		else
		    {
		    m_AddBillingAddress.setEnabled(true);
		    }
		}
	    });
	
	// Choosing a different billing address also forces dealer-invoice payment; going back to same
	// address enables nothing and leaves the payment choice as it is.
	m_DifferentAddress.addActionListener(new ActionListener()
	    {

	    public void actionPerformed(ActionEvent ae)
		{
		if(m_SameAddress.isSelected())
		    {
		    m_AddBillingAddress.setEnabled(false);
		    }
		else
		    {
                    m_PaymentDEA.setSelected(true);
		    m_AddBillingAddress.setEnabled(true);
		    }
		}
	    });
	
	additional.add(add1);
	additional.add(Box.createHorizontalGlue());
	additional.add(add2);
	add(additional);
	
	add(Box.createVerticalStrut(4));
	// Ticking the box with a mandatory field blank shows an error and unticks it again, so OK
	// stays disabled; unticking disables OK even in troubleshoot mode. OK is recomputed only when
	// this box or a mode radio fires, not when the fields are edited afterwards.
	AbstractAction checact = new AbstractAction(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS1) 
	    {
		public void actionPerformed(ActionEvent ae) 
		    {
		    boolean mand = checkMandatoryFields();
		    if(m_Agreement.isSelected())
			{
			if(mand)
			    {
			    m_ButtonOK.setEnabled(true);
			    }
			else
			    {
			    JOptionPane.showMessageDialog(m_Agreement, ResImg3D.MSG_MANDATORY_FIELDS_ARE_IN_BOLD, ResImg3D.MSG_FILL_MANDATORY_FIELDS, JOptionPane.ERROR_MESSAGE);
			    m_Agreement.setSelected(false);
			    }
			}
		    else
			{
			m_ButtonOK.setEnabled(false);
			}
		    }
	    };
	m_Agreement=new JCheckBox(checact);
	JPanel checkpanel = PanelFactory.createEmptyPanel(0);
	checkpanel.add(m_Agreement);
	// The terms text is shown as a link-styled HTML label next to the checkbox; clicking it opens
	// the full terms.
	final JLabel condlabel = new JLabel("<html><body>"+StrTools.getLinkString(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS2));
	condlabel.addMouseListener(new MouseAdapter()
	{
        @Override
	public void mouseReleased(MouseEvent me) 
            {
            // The release point is converted to screen coordinates and tested against the label's
            // screen bounds, so pressing on the label and releasing elsewhere does not open the
            // terms; for example a release at label-local (5,5) maps inside, while one dragged 200
            // pixels below falls outside.
            if(!SwingUtilities.isRightMouseButton(me))
                {
        	Point p = new Point(me.getPoint());
        	SwingUtilities.convertPointToScreen(p, condlabel);
        	Point lo = condlabel.getLocationOnScreen();
        	Rectangle re = new Rectangle(lo.x, lo.y, condlabel.getWidth(), condlabel.getHeight());
        	if(re.contains(p))
        	    {
        	    JEditorPane mbox = new JEditorPane("text/html", getTerms());
        	    mbox.setEditable(false);
        	    final JScrollPane scr = new JScrollPane(mbox);
        	    scr.setPreferredSize(new Dimension(600,300));
        	    // Queued on the event thread so it runs once the modal message dialog below is
        	    // showing and laid out, leaving the terms scrolled to their start.
        	    SwingUtilities.invokeLater(new Runnable() 
        		{
        	        public void run() 
                	    {
                	    scr.getViewport().setViewPosition(new Point(0,0));
                	    }
                    	});
        	    
        	    JOptionPane.showMessageDialog(condlabel, scr, ResImg3D.MSG_TERMS_AND_CONDITIONS, JOptionPane.INFORMATION_MESSAGE);
        	    }
                }
            }
	// Hand cursor while hovering, and the default cursor back on exit, make the label behave like
	// a link.
	@Override
	public void mouseEntered(MouseEvent me) 
            {
    	    condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    	}
        @Override
	public void mouseExited(MouseEvent me) 
            {
            condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
	});
	checkpanel.add(condlabel);
	
	JPanel nervespanel = PanelFactory.createEmptyPanel(0);
	m_Nerves = new JCheckBox(ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS);
	m_Nerves.setToolTipText(ResImg3D.TIP_NERVES);
	nervespanel.add(m_Nerves);
	// The feature check argument is passed on to the application as is; when either condition
	// fails the nerves row is simply not shown.
	if(m_Module.m_CBCTInitDone && m_Module.m_App.isModuleOrFeatureLicensed(3))
	    add(nervespanel);
	add(checkpanel);

	// Saves the current main-form fields as a template through storeTemplate(0), which ends with a
	// confirmation message.
	JButton template = new JButton();
	AbstractAction templateact = new AbstractAction(ResImg3D.L_PROMODEL_SAVE_TEMPLATE) 
	    {
	        public void actionPerformed(ActionEvent ae) 
		    {
		    storeTemplate(0);
		    }
	    };
	template.setAction(templateact);
	template.setToolTipText(ResImg3D.TIP_PROMODEL_SAVE_TEMPLATE);
	// addOkCancelPanel creates m_ButtonPanel and m_ButtonOK, so it must run before the lines below
	// use them. Inserting the strut and then the template button at index 0 leaves the order
	// template, strut, then the existing OK and Cancel buttons.
	super.addOkCancelPanel();
	m_ButtonPanel.add(Box.createHorizontalStrut(80),0);
	m_ButtonPanel.add(template, 0);
	m_ButtonOK.setText(ResImg3D.L_PROMODEL_CONTINUE);
	// OK starts disabled; only the troubleshoot radio or a valid terms tick enables it.
	m_ButtonOK.setEnabled(false);
	m_TitleLabel.setIcon(ResImg3D.loadIcon("PlanmecaProModel.png"));
	pack();
	setLocationRelativeTo(module.getAppFrame());
	}    

    /**
     * Opens a modal sub-dialog that edits the static billing fields, then persists them with
     * storeTemplate(1) unless the dialog returns 2; source is only used to position the
     * sub-dialog.
     */
    private void addBillingInfo(final Component source)
	{
	// Local class owned by ProModel.this, so it shares the outer static billing fields and can
	// reach the outer setSaved.
	class BillingInfo extends RxDialog
	    {
	    
	    public BillingInfo()
		{
	        super(ProModel.this, "              "+ResImg3D.L_BILLING_ADDRESS, true, true);
		
		// get the country list
		
		JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		String strCountry = RxSettings.getGS(61, "");
		UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);
		Object sel = m_BCountryCB.getSelectedItem();
		if(sel!=null)
		    {
		    m_BillingCountry.setText(sel.toString());
		    }
		boolean createState = RxSettings.getGN(101,1) == 1;
		String stateLabel = RxSettings.getGS(103, "");
		if(stateLabel==null || stateLabel.trim().length()<1) stateLabel = ResImg3D.L_STATE;
		
		String[] labels = 
		    { 
		    ResImg3D.L_ADDRESS, 
		    "        ",  
		    ResImg3D.L_POSTCODE, 
		    stateLabel, 
		    ResImg3D.L_COUNTRY,
		    ResImg3D.L_REFERENCE
		    };

		// All flags stay false here; the bold rows (address, postcode/city, country, reference)
		// match what this dialog's checkMandatoryFields tests.
		boolean[] bools = new boolean[6];
		boolean bolded[] = new boolean[6];
		bolded[0]=true;
		bolded[1]=false;
		bolded[2]=true;
		bolded[3]=false;
		bolded[4]=true;
		bolded[5]=true;
		
		JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
		JLabel city = new JLabel(ResImg3D.L_CITY);
		city.setFont(city.getFont().deriveFont(1));
		postcodepanel.add(m_BillingPostcode);
		postcodepanel.add(Box.createHorizontalStrut(2));
		postcodepanel.add(city);
		postcodepanel.add(Box.createHorizontalStrut(2));
		postcodepanel.add(m_BillingCity);


		JComponent[] comps = new JComponent[]{ m_BillingAddress1, m_BillingAddress2, postcodepanel, m_BillingState, m_BCountryCB, m_BillingReference };
		
		// Same 100-character cap as the main form, with the nested postcode/city fields and the
		// country text field capped explicitly below.
		for(JComponent comp : comps)
		    {
		    if(comp instanceof RxTextField)
			{
	    	        RxTextField tf = (RxTextField)comp;
			tf.setMaxLength(100);
			}
		    }
		m_BillingCountry.setMaxLength(100);
		m_BillingPostcode.setMaxLength(100);
		m_BillingCity.setMaxLength(100);
		// Keys 120 to 126 are the ones storeTemplate writes for billing data, so the last saved
		// billing template is restored here.
		setSaved(m_BillingAddress1, 120);
		setSaved(m_BillingAddress2, 121);
		setSaved(m_BillingPostcode, 122);
		setSaved(m_BillingCity, 123);
		setSaved(m_BillingState, 124);
		setSaved(m_BillingCountry, 125);
		setSaved(m_BillingReference, 126);
	
		// listener to set the text when country is changed
	
		m_BCountryCB.addActionListener(new ActionListener()
		    {
		    public void actionPerformed(ActionEvent ae) 
		        {
			Object o = m_BCountryCB.getSelectedItem();
			if(o!=null)
			    {
			    m_BillingCountry.setText(o.toString());
			    }
		
			}
		    });
	
		// Moves the combo to an entry matching the restored country text, ignoring case, as the
		// main form does.
		for(int i=0;i<m_BCountryCB.getItemCount();i++)
		    {
		    Object o = m_BCountryCB.getItemAt(i);
		    if(o!=null && m_BillingCountry.getText().toLowerCase().equals(o.toString().toLowerCase()))
			{
			m_BCountryCB.setSelectedIndex(i);
			break;
			}
		    }
	
		JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
		add(input);
		// addOkCancelPanel must come before the lines that touch m_ButtonOK; OK starts disabled,
		// and the check at the end of the constructor then sets its real state.
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
		m_ButtonOK.setEnabled(false);
		m_TitleLabel.setIcon(ResImg3D.loadIcon("PlanmecaProModel.png"));
		pack();
		setLocationRelativeTo(source);
		// Every edit to a mandatory field re-evaluates OK. m_BillingCountry is not itself in the
		// form, but the combo listener writes to it, so listening to its document also catches
		// combo changes; the optional second address line and state are not listened to.
		DocumentListener dl = new DocumentListener() 
		    {
        	    public void changedUpdate(DocumentEvent e) 
        		{
        		checkMandatoryFields();
        		}
        	    public void insertUpdate(DocumentEvent e) 
                	{
                	checkMandatoryFields();
        		}
        		
        	    public void removeUpdate(DocumentEvent e) 
                	{
                	checkMandatoryFields();
        		}
        	};
		m_BillingAddress1.getDocument().addDocumentListener(dl);
        	m_BillingPostcode.getDocument().addDocumentListener(dl);
        	m_BillingCity.getDocument().addDocumentListener(dl);
        	m_BillingCountry.getDocument().addDocumentListener(dl);
        	m_BillingReference.getDocument().addDocumentListener(dl);
        	// Runs once after the listeners are attached, so a complete prefilled template enables
        	// OK at once without any typing.
        	checkMandatoryFields();
		}
	    
	    /**
	     * Only closes the dialog; the caller reads getReturnValue afterwards to decide whether to
	     * store.
	     */
	    public void onOK()
		{
	        dispose();
		}
	    protected int getHelpCode()
		{
		return 522;
		}

	    /**
	     * Tests all five required fields rather than returning early, then enables OK only if none
	     * is blank; trim makes whitespace-only text count as blank.
	     */
	    private void checkMandatoryFields()
		{
        	boolean enable = true;
    	    
        	if(m_BillingAddress1.getText().trim().length()<1)
    		{
    		enable=false;
    		}
        	if(m_BillingPostcode.getText().trim().length()<1)
        	    {
        	    enable=false;
        	    }
        	if(m_BillingCity.getText().trim().length()<1)
		    {
    		    enable=false;
    		    }
        	if(m_BillingCountry.getText().trim().length()<1)
    		    {
    		    enable=false;
    		    }
        	if(m_BillingReference.getText().trim().length()<1)
                    {
        	    enable=false;
    	            }
        	m_ButtonOK.setEnabled(enable);
		}

	    }
        	
	// The return value is read straight after setVisible, so this relies on the dialog blocking
	// until it closes; any value other than 2 leads on to storing.
	BillingInfo bi = new BillingInfo();
	bi.setVisible(true);
	if(bi.getReturnValue()==2)
	    {
	    return;
	    }	

	storeTemplate(1);
	}

    private void addDealerInfo(final Component source)
	{
	// Same pattern as BillingInfo, with company and contact person rows added and the dealer
	// fields and keys 130 to 138 in place of the billing ones.
	class DealerInfo extends RxDialog
	    {
	    
	    public DealerInfo()
		{
	        super(ProModel.this, "              "+ResImg3D.L_DEALER_INFO, true, true);
		
		// get the country list
		
		JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		String strCountry = RxSettings.getGS(61, "");
		UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);
		Object sel = m_BCountryCB.getSelectedItem();
		if(sel!=null)
		    {
		    m_DealerCountry.setText(sel.toString());
		    }
		boolean createState = RxSettings.getGN(101,1) == 1;
		String stateLabel = RxSettings.getGS(103, "");
		if(stateLabel==null || stateLabel.trim().length()<1) stateLabel = ResImg3D.L_STATE;
		
		String[] labels = 
		    { 
		    ResImg3D.L_COMPANY, 
		    ResImg3D.L_DEALER_CONTACT_PERSON, 
		    ResImg3D.L_ADDRESS, 
		    "        ",  
		    ResImg3D.L_POSTCODE, 
		    stateLabel, 
		    ResImg3D.L_COUNTRY,
		    ResImg3D.L_REFERENCE
		    };

		// The bold rows (company, address, postcode/city, country, reference) match the dealer
		// checkMandatoryFields; the contact person and state are optional.
		boolean[] bools = new boolean[8];
		boolean bolded[] = new boolean[8];
		bolded[0]=true;
		bolded[1]=false;
		bolded[2]=true;
		bolded[3]=false;
		bolded[4]=true;
		bolded[5]=false;
		bolded[6]=true;
		bolded[7]=true;
		
		JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
		JLabel city = new JLabel(ResImg3D.L_CITY);
		city.setFont(city.getFont().deriveFont(1));
		postcodepanel.add(m_DealerPostcode);
		postcodepanel.add(Box.createHorizontalStrut(2));
		postcodepanel.add(city);
		postcodepanel.add(Box.createHorizontalStrut(2));
		postcodepanel.add(m_DealerCity);

		JComponent[] comps = new JComponent[]{ m_DealerCompany, m_DealerContactPerson, m_DealerAddress1, m_DealerAddress2, postcodepanel, m_DealerState, m_BCountryCB, m_DealerReference };
		
		for(JComponent comp : comps)
		    {
		    if(comp instanceof RxTextField)
			{
	    	        RxTextField tf = (RxTextField)comp;
			tf.setMaxLength(100);
			}
		    }
		m_DealerCountry.setMaxLength(100);
		m_DealerPostcode.setMaxLength(100);
		m_DealerCity.setMaxLength(100);
		// Prefill keys pair with the dealer block in storeTemplate, the contact person using 138
		// although it sits second in the form.
		setSaved(m_DealerCompany, 130);
		setSaved(m_DealerContactPerson, 138);
		setSaved(m_DealerAddress1, 131);
		setSaved(m_DealerAddress2, 132);
		setSaved(m_DealerPostcode, 133);
		setSaved(m_DealerCity, 134);
		setSaved(m_DealerState, 135);
		setSaved(m_DealerCountry, 136);
		setSaved(m_DealerReference, 137);
	
		// listener to set the text when country is changed
	
		m_BCountryCB.addActionListener(new ActionListener()
		    {
		    public void actionPerformed(ActionEvent ae) 
		        {
			Object o = m_BCountryCB.getSelectedItem();
			if(o!=null)
			    {
			    m_DealerCountry.setText(o.toString());
			    }
		
			}
		    });
	
		for(int i=0;i<m_BCountryCB.getItemCount();i++)
		    {
		    Object o = m_BCountryCB.getItemAt(i);
		    if(o!=null && m_DealerCountry.getText().toLowerCase().equals(o.toString().toLowerCase()))
			{
			m_BCountryCB.setSelectedIndex(i);
			break;
			}
		    }
	
		JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
		add(input);
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
		m_ButtonOK.setEnabled(false);
		m_TitleLabel.setIcon(ResImg3D.loadIcon("PlanmecaProModel.png"));
		pack();
		setLocationRelativeTo(source);
		// Same reasoning as the billing listener: m_DealerCountry is driven by the combo, so
		// listening to it catches combo changes, while the optional contact, second address and
		// state are not listened to.
		DocumentListener dl = new DocumentListener() 
		    {
        	    public void changedUpdate(DocumentEvent e) 
        		{
        		checkMandatoryFields();
        		}
        	    public void insertUpdate(DocumentEvent e) 
                	{
                	checkMandatoryFields();
        		}
        		
        	    public void removeUpdate(DocumentEvent e) 
                	{
                	checkMandatoryFields();
        		}
        	};
		m_DealerCompany.getDocument().addDocumentListener(dl);
		m_DealerAddress1.getDocument().addDocumentListener(dl);
        	m_DealerPostcode.getDocument().addDocumentListener(dl);
        	m_DealerCity.getDocument().addDocumentListener(dl);
        	m_DealerCountry.getDocument().addDocumentListener(dl);
        	m_DealerReference.getDocument().addDocumentListener(dl);
        	// Initial check so a complete prefilled dealer template enables OK straight away.
        	checkMandatoryFields();
		}
	    
	    public void onOK()
		{
	        dispose();
		}

	    /**
	     * Requires company, first address line, postcode, city, country and reference to be
	     * non-blank after trimming before OK is enabled.
	     */
	    private void checkMandatoryFields()
		{
        	boolean enable = true;
    	    
        	if(m_DealerCompany.getText().trim().length()<1)
		    {
    		    enable=false;
    		    }
        	
        	if(m_DealerAddress1.getText().trim().length()<1)
    		{
    		enable=false;
    		}
        	if(m_DealerPostcode.getText().trim().length()<1)
        	    {
        	    enable=false;
        	    }
        	if(m_DealerCity.getText().trim().length()<1)
		    {
    		    enable=false;
    		    }
        	if(m_DealerCountry.getText().trim().length()<1)
    		    {
    		    enable=false;
    		    }
        	if(m_DealerReference.getText().trim().length()<1)
                    {
        	    enable=false;
    	            }
        	m_ButtonOK.setEnabled(enable);
		}

	    @Override
	    protected int getHelpCode()
		{
		return 522;
		}

	    }
        	
	// Stores the dealer fields with storeTemplate(2) for any return value other than 2.
	DealerInfo bi = new DealerInfo();
	bi.setVisible(true);
	if(bi.getReturnValue()==2)
	    {
	    return;
	    }	

	storeTemplate(2);
	}

    
    /**
     * A null setting means nothing was stored under that key, and the field keeps its current
     * text, which may remain from an earlier opening because the fields are static; storeTemplate
     * never stores empty text, so a non-null value is normally non-empty.
     */
    private void setSaved(RxTextField field, int setting)
	{
	String savedSet = m_Module.m_CLocalSettings.getStringVal(setting);
	if(savedSet!=null)
	    {
	    field.setText(savedSet);
	    }
	}
    
    /**
     * Reads the HTML terms resource stored beside ResImg3D into a string using the platform
     * default charset, returning a fixed error text when the resource is missing or reading throws
     * an IOException.
     */
    String getTerms()
	{
	char[] buf = null;
	try
	    {
	    InputStream in = ResImg3D.class.getResourceAsStream("planmeca_promodel_standard_terms_and_conditions_clean_2008.htm");
	    if(in!=null)
		{
		int len=in.available();
		System.out.println("resource:"+len);
		InputStreamReader is = new InputStreamReader(in);
		StringBuilder sb = new StringBuilder();
		char[] chunk = new char[4096];
		// Reads 4096-character chunks until read returns -1, so the whole resource is collected
		// regardless of what available reported.
		int n;
		while((n = is.read(chunk)) != -1) sb.append(chunk, 0, n);
		buf = sb.toString().toCharArray();
		System.out.println("resource:"+buf[0]+":"+buf[1]);
		}
	    }
	catch(IOException ex)
	    {
	    ex.printStackTrace(System.out);
	    }
	if(buf!=null)
	    {
	    String s = new String(buf);
	    System.out.println("resource:"+s.length()+":"+s.substring(0, 20));
	    return s;
	    }
	return "error reading terms";
	}
    
    /**
     * Returns false at the first blank field. Both names are required in every mode; in order mode
     * the company, first address line, postcode, city, country, email, ID and reference are also
     * required. For example, troubleshoot mode with only first and last name filled returns true.
     */
    boolean checkMandatoryFields()
	{
	if(m_FirstName.getText().trim().length()<1)
	    {
	    return false;
	    }
	if(m_LastName.getText().trim().length()<1)
	    {
	    return false;
	    }
	if(!m_TroubleShoot)
	    {
	    if(m_Company.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_Address1.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_Postcode.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_City.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_Country.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_Email.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_ProModelID.getText().trim().length()<1)
		{
		return false;
		}
	    if(m_Reference.getText().trim().length()<1)
		{
		return false;
		}
	    }
	return true;
	}

    /**
     * Mode 0 saves the main form, 1 the billing fields and 2 the dealer fields. A field is written
     * only when it is non-empty and differs from its stored value, so blanking a field never
     * erases a saved value and an unchanged field causes no database write. For example, with key
     * 93 holding Main St 1, the text Main St 1 or an empty field writes nothing, while Main St 2
     * writes.
     */
    private void storeTemplate(int mode)
	{
	if(mode==0)
	    {
	    // The address choice is saved only in mode 0, as 1 for same and 0 for different, compared
	    // against the same default of 1 the constructor uses.
	    int iset = m_SameAddress.isSelected()?1:0;
	    int savediSet = m_Module.m_CLocalSettings.getIntVal(106, 1);
	    if(iset!=savediSet)
		{
		LocalSetting setting = new LocalSetting();
		setting.setIntValue(iset);
		updateSetting(106, setting);
		}
	
	
	String set = m_Company.getText();
	String savedSet = m_Module.m_CLocalSettings.getStringVal(90);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(90, setting);
	    }
	set = m_FirstName.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(91);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(91, setting);
	    }
	set = m_LastName.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(92);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(92, setting);
	    }
	set = m_Address1.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(93);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(93, setting);
	    }
	set = m_Address2.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(94);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(94, setting);
	    }
	set = m_Postcode.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(95);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(95, setting);
	    }
	set = m_City.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(96);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(96, setting);
	    }
	set = m_Country.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(97);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(97, setting);
	    }
	set = m_State.getText();
	savedSet = m_Module.m_CLocalSettings.getStringVal(98);
	if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
	    {
	    LocalSetting setting = new LocalSetting();
	    setting.setStringValue(set);
	    updateSetting(98, setting);
	    }
	}
	// Billing keys 120 to 125 are written here; the billing reference (126) is written only by the
	// second mode 0 block further down.
	if(mode==1)
	    {
	    String set = m_BillingAddress1.getText();
	    String savedSet = m_Module.m_CLocalSettings.getStringVal(120);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(120, setting);
		}
	    set = m_BillingAddress2.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(121);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(121, setting);
		}
	    set = m_BillingPostcode.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(122);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(122, setting);
		}
	    set = m_BillingCity.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(123);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(123, setting);
		}
	    set = m_BillingCountry.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(125);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(125, setting);
		}
	    set = m_BillingState.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(124);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(124, setting);
		}
	    }
	// Dealer keys 130 to 138 are written here, the dealer reference (137) included; mode 0 also
	// writes 137.
	if(mode==2)
	    {
	    String set = m_DealerCompany.getText();
	    String savedSet = m_Module.m_CLocalSettings.getStringVal(130);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(130, setting);
		}
	    set = m_DealerContactPerson.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(138);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(138, setting);
		}
	    set = m_DealerAddress1.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(131);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(131, setting);
		}
	    set = m_DealerAddress2.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(132);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(132, setting);
		}
	    set = m_DealerPostcode.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(133);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(133, setting);
		}
	    set = m_DealerCity.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(134);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(134, setting);
		}
	    set = m_DealerCountry.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(136);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(136, setting);
		}
	    set = m_DealerState.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(135);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(135, setting);
		}
	    set = m_DealerReference.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(137);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(137, setting);
		}
	    }
	// Second mode 0 block: contact numbers, the main reference (102), the billing and dealer
	// references and the notes keys, then the confirmation message, which billing and dealer saves
	// do not show.
	if(mode==0)
	    {
	    String set = m_Email.getText();
	    String savedSet = m_Module.m_CLocalSettings.getStringVal(99);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(99, setting);
		}
	
	    set = m_Tele.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(100);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(100, setting);
		}
	
	    set = m_Fax.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(101);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(101, setting);
		}
	
    	    set = m_Reference.getText();
    	    savedSet = m_Module.m_CLocalSettings.getStringVal(102);
    	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
    		{
    		LocalSetting setting = new LocalSetting();
    		setting.setStringValue(set);
    		updateSetting(102, setting);
    		}
	
		set = m_BillingReference.getText();
		savedSet = m_Module.m_CLocalSettings.getStringVal(126);
		if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		    {
		    LocalSetting setting = new LocalSetting();
		    setting.setStringValue(set);
		    updateSetting(126, setting);
		    }
		set = m_DealerReference.getText();
		savedSet = m_Module.m_CLocalSettings.getStringVal(137);
		if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		    {
		    LocalSetting setting = new LocalSetting();
		    setting.setStringValue(set);
		    updateSetting(137, setting);
		    }
	
	
	    set = m_Notes1.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(103);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(103, setting);
		}
	
	    set = m_Notes2.getText();
	    savedSet = m_Module.m_CLocalSettings.getStringVal(104);
	    if(set!=null && set.length()>0 && (savedSet==null || !set.equals(savedSet)))
		{
		LocalSetting setting = new LocalSetting();
		setting.setStringValue(set);
		updateSetting(104, setting);
		}
	    // Shows an information dialog carrying only the saved-template title, with a null message.
	    JOptionPane.showMessageDialog(this, null, ResImg3D.MSG_PROMODEL_TEMPLATE_SAVED, JOptionPane.INFORMATION_MESSAGE);
	    }
	}
    
    @Override
    protected int getHelpCode()
	{
	return 522;
	}

    /**
     * Asks for a delivery route, then writes the order text file and runs send on a new thread;
     * the form is disposed as soon as that thread starts.
     */
    public void onOK() 
	{
	    // Offers three routes whose indexes are the option values send understands: 0 upload
	    // online, 1 burn a disc, 2 export to the user's folder.
	    class OptionDialog extends RxDialog
		{
		String[] options = null;
		JRadioButton[] buttons;
	    	
		public OptionDialog()
		    {
	            super(ProModel.this, m_TroubleShoot?ResImg3D.L_PROMODEL_TROUBLE_OPTIONS:ResImg3D.L_PROMODEL_SEND_OPTIONS, true, true);
		    
	    	    options = new String[3];
	    	    options[0] = ResImg3D.L_SEND_ONLINE;
	    	    options[1] = ResImg3D.L_BURN_CD;
	    	    // On macOS the export option is labelled as the user home, elsewhere as the
	    	    // desktop, but both lead to the same export path in send.
	    	    options[2] = RxTools.isMacOS() ? ResImg3D.L_EXPORT_TO_USER_HOME : ResImg3D.L_EXPORT_TO_DESKTOP;

	    	    buttons = new JRadioButton[options.length];
	    	    JPanel cont = PanelFactory.createEmptyPanel(1);
	    	    ButtonGroup bo = new ButtonGroup();
		    for(int i=0; i<options.length; i++)
			{
			buttons[i] = new JRadioButton(options[i]);
			cont.add(buttons[i]);
			bo.add(buttons[i]);
			if(i==0) buttons[i].setSelected(true);
	    	    	// Upload is preselected, and the burn option is enabled only when a burner is
	    	    	// available.
	    	    	if(i==1) buttons[i].setEnabled(RxBurner.isBurnerAvailable());
			}
	    	    add(cont);
	    	    addOkCancelPanel();
	     	    m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
	    	    m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
	    	    // OK and Cancel are relabelled accept and back, then made the same size.
	    	    LayoutTools.makeSameSize(new JComponent[]{m_ButtonOK, m_ButtonCancel}, (short) 1);
		    pack();
	    	    }

		public void onOK()
		    {
	            dispose();
		    }

		protected int getHelpCode()
		    {
		    return 522;
		    }
		
		/**
		 * Returns the index of the selected radio, or -1 if none is selected; send treats any
		 * value other than 1 or 2, -1 included, as an upload.
		 */
		public int getSelectedOption()
		    {
		    for(int i=0;i<options.length;i++)
			{
			if(buttons[i].isSelected()) return i;
			}
		    return -1;
		    }

		}
	    
	    OptionDialog op = new OptionDialog();
	    op.setVisible(true);
	    // A return value of 2 leaves the order form open without writing or sending anything.
	    if(op.getReturnValue()==2)
		{
		return;
		}	

	// The file writing and send run on this new thread, so the caller's event thread is free to
	// dispose the form at once.
	Thread sendthread = new Thread(new Runnable() 
	    {
            public void run() 
        	{
        	try
        	    {
        	    // The order text goes to a promodel folder under java.io.tmpdir, where
        	    // OrderForm.txt is overwritten by each order; send deletes it on the upload path.
        	    String filepath=new File(System.getProperty("java.io.tmpdir"), "promodel").getPath()+File.separator;
        	    (new File(filepath)).mkdirs();
        	    filepath = filepath+"OrderForm.txt";
        	    File file = new File(filepath);
		    // FileWriter uses the platform default charset; every line ends in CR LF, matching
		    // writeValuePair.
		    FileWriter fw = new FileWriter(file);
		    if(m_TroubleShoot)
			{
			// The troubleshoot marker must be the first line, ahead of the form heading.
			fw.write("// FOR TROUBLESHOOTING ONLY!"+"\r\n");
			}
		    fw.write("Planmeca ProModel Order Form"+"\r\n");
		    writeValuePair("ORDER_TIME",RxTimeTools.getDateTimeString(),fw);
		    fw.write("// Delivery Info"+"\r\n");
		    writeValuePair("TITLE",m_Title.getText(),fw);
		    writeValuePair("FIRST_NAME",m_FirstName.getText(),fw);
		    writeValuePair("LAST_NAME",m_LastName.getText(),fw);
		    writeValuePair("COMPANY",m_Company.getText(),fw);
	            writeValuePair("ADDRESS1",m_Address1.getText(),fw);
		    writeValuePair("ADDRESS2",m_Address2.getText(),fw);
		    writeValuePair("POSTCODE",m_Postcode.getText(),fw);
		    writeValuePair("CITY",m_City.getText(),fw);
		    writeValuePair("COUNTRY",m_Country.getText(),fw);
		    writeValuePair("STATE",m_State.getText(),fw);
		    writeValuePair("EMAIL",m_Email.getText(),fw);
		    writeValuePair("TELE",m_Tele.getText(),fw);
		    writeValuePair("FAX",m_Fax.getText(),fw);
		    writeValuePair("PROMODELID",m_ProModelID.getText(),fw);
		    writeValuePair("COMMENTS",m_NotesArea.getText(),fw);
		    writeValuePair("REFERENCE",m_Reference.getText(),fw);
		    // When neither payment radio is selected, this still writes the dealer-invoice text.
		    writeValuePair("PAYMENT", m_PaymentUPS.isSelected()?"UPS COD":"Dealer Invoice", fw);
		    writeValuePair("NERVES",m_Nerves.isSelected()?"Yes":"No",fw);
		    fw.write("// Billing Info"+"\r\n");
		    writeValuePair("BILLING_ADDRESS1",m_BillingAddress1.getText(),fw);
		    writeValuePair("BILLING_ADDRESS2",m_BillingAddress2.getText(),fw);
		    writeValuePair("BILLING_POSTCODE",m_BillingPostcode.getText(),fw);
		    writeValuePair("BILLING_CITY",m_BillingCity.getText(),fw);
		    writeValuePair("BILLING_COUNTRY",m_BillingCountry.getText(),fw);
		    writeValuePair("BILLING_STATE",m_BillingState.getText(),fw);
		    writeValuePair("BILLING_REFERENCE",m_BillingReference.getText(),fw);
		    fw.write("// Dealer Info"+"\r\n");
		    writeValuePair("DEALER_COMPANY",m_DealerCompany.getText(),fw);
		    writeValuePair("DEALER_ADDRESS1",m_DealerAddress1.getText(),fw);
		    writeValuePair("DEALER_ADDRESS2",m_DealerAddress2.getText(),fw);
		    writeValuePair("DEALER_POSTCODE",m_DealerPostcode.getText(),fw);
		    writeValuePair("DEALER_CITY",m_DealerCity.getText(),fw);
		    writeValuePair("DEALER_COUNTRY",m_DealerCountry.getText(),fw);
		    writeValuePair("DEALER_STATE",m_DealerState.getText(),fw);
		    writeValuePair("DEALER_REFERENCE",m_DealerReference.getText(),fw);
		    // Closed here, before send, so the whole text is flushed to disk before send zips it.
		    fw.close();
		    
	    	    // op is still readable after its dialog was disposed; the selected index is passed
	    	    // to send with the order file path.
	    	    int option = op.getSelectedOption();
		    send(filepath,option);
		    	}
        	catch(Throwable t)
        	    {
        	    t.printStackTrace(System.out);
        	    }
        	}
		});
	sendthread.start();
        // The form closes straight away while the thread above keeps writing and sending, which
        // still works because the fields are static.
        dispose();
	
        }
    
    /**
     * Writes one key=value line ending in CR LF, a null value giving an empty value; for example
     * (CITY, null) writes CITY= followed by CR LF. Multi-line values, such as the notes area, keep
     * their own line breaks inside the value.
     */
    private void writeValuePair(String key, String val, FileWriter fw)
	throws Exception
	{
	String v = "";
	if(val!=null) v=val;
	fw.write(new String(key+"="+v+"\r\n"));
	}

    /**
     * Writes one setting for this workstation's device ID through DbTools; any Throwable shows an
     * error dialog and returns, so storeTemplate goes on with the next field and may show several
     * such dialogs.
     */
    private void updateSetting(int key, LocalSetting newSetting) 
	{
	try
	    {
	    DbTools.updateSetting(m_Module.m_BaseProxy, m_Module.m_CLocalSettings, key, m_Module.m_ClientWorkstation.getDeviceID(), newSetting);
	    }
	catch(Throwable e)
	    {
	    JOptionPane.showMessageDialog(m_Module, e.getMessage(), ResImg3D.MSG_ERROR_SAVING_TEMPLATE,
		JOptionPane.ERROR_MESSAGE);
	    }
	}
    
// %-escapes the UTF-8 bytes of the text; a space becomes %20, as the ftp: handler reads no +
private static String urlEncode(String text)
    {
    // For example a b+c becomes a+b%2Bc from URLEncoder and then a%20b%2Bc; a literal plus was
    // already escaped as %2B, so the replace only touches spaces.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

/**
 * Writes the volume as a DICOM file, zips it with the order file and then exports, burns or
 * uploads the zip according to option. The cleanup at the end runs after a finished upload or
 * after any exception, but the export, burn and cancel paths return before reaching it.
 */
public void send(String filename, int option)
    {
    // stage reached, used to pick the error message
    int step=0;
    String filepath=null;
    String zipfilepath=null;
    ProgressMonitor m_ProgressMonitor=null;
	try
	    {
    	    // The progress runs from 0 to 100 and pops up at once; the trailing spaces widen the
    	    // initial note so the longer notes set later have room in the fixed-size dialog.
    	    m_ProgressMonitor = new ProgressMonitor(m_Module, 
    	    	m_TroubleShoot?ResImg3D.MSG_SENDING_TROUBLESHOOT_DATA:ResImg3D.MSG_SENDING_PROMODEL_DATA, 
		ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND+"                  ",0,100);
    	    m_ProgressMonitor.setMillisToDecideToPopup(0);
    	    m_ProgressMonitor.setMillisToPopup(0);
    	    m_ProgressMonitor.setProgress(1);
    	    
    	    CImage cimage = m_Module.m_VoxelCube.getCImage();
	    short[][] original = null;
	    // Nerves and implants are burned in only for a real order with the checkbox ticked; the
	    // voxel data is copied first because the burn changes cimage in place.
	    if(!m_TroubleShoot && m_Nerves.isSelected())
		{
		System.out.println("ProModel:send:burning nerves");
		original = Img3DModule.copyData16(cimage);
		m_Module.burnNervesAndImplants(cimage, 12, true, true, 1, false);
		}
	    filepath=new File(System.getProperty("java.io.tmpdir"), "promodel").getPath()+File.separator;
    	    (new File(filepath)).mkdirs();
	    filepath +=  "Rx3D.DCM";
    	    
    	    String clientAeTitle = m_Module.m_CLocalSettings.getDefaultClientAeTitle(m_Module.m_ClientWorkstation.getDeviceID());
	    CDecodedImage cdi = new CDecodedImage(cimage);

            // The window centre is the cube level shifted by -1000; for example a level of 1400
            // gives a centre of 400.
            cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
            cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
            System.out.println("ProModel:send:Writing Temp File");
	    // The finally block puts the copied data back even if saving throws, so the burned-in
	    // overlay never stays in the displayed volume.
	    try {
    		    DcmImage.saveImage(
            	clientAeTitle, 
            	m_Module.m_CPatient, 
		cdi, true, 
		true,
		null, 
		filepath, 
		null,
		false, 
        	true,
        	1,
        	false,
        	null,
		null
		);
	    } finally {
		Img3DModule.restoreData16(cimage, original);
	    }
	    String burnfolder = null;
	    // Export writes the zip into the file chooser's default directory, named first name, last
	    // name, date and time joined by underscores.
	    if(option == 2) // export to user home
		{
		JFileChooser fc = new JFileChooser();
		File def = fc.getFileSystemView().getDefaultDirectory();
		zipfilepath = def.getAbsolutePath()+File.separator;
		zipfilepath += m_FirstName.getText()+"_"+m_LastName.getText()+"_"+RxTimeTools.getDateInt()+"_"+RxTimeTools.getTimeInt()+".zip";
		}
	    else
		{
		// Upload and burn both build the zip in a zip folder under the promodel temp folder, and
		// that folder is what gets burned to disc.
		burnfolder = new File(System.getProperty("java.io.tmpdir"), "promodel").getPath()+File.separator+"zip"+File.separator;
		(new File(burnfolder)).mkdirs();
		zipfilepath = burnfolder + "Rx3D.DCM"+".zip";
	        }
	    // The zip holds the DICOM file and the order text, each stored under its bare file name.
	    String[] filenames = new String[]{filepath, filename};
	    System.out.println("ProModel:send:Compressing Temp File");
	    createZIP(filenames, zipfilepath);
	    // Export stops here after showing where the zip was written; the zip stays as the user's
	    // copy.
	    if(option==2)
		{
		m_ProgressMonitor.close();
		JOptionPane.showMessageDialog(m_Module, zipfilepath, 
			ResImg3D.MSG_PROMODEL_DATA_SAVED_SUCCESS, JOptionPane.INFORMATION_MESSAGE);
		return;
		}
	    // Burning takes place only when checkDiskSpace returns 1, with progress from 25 to 100.
	    // After a successful init, the burn folder and the DICOM file are deleted whether or not
	    // the burn ran; a failed init only shows an error.
	    if(option==1 && burnfolder!=null)
	    {
    		RxBurner burner = RxBurner.getInstance(m_Module.m_BaseProxy);
    		boolean initok = false;
    		burner.setFolderToBurn(burnfolder);
    		initok = burner.init();
    		if(!initok)
    	    	    {
    		    JOptionPane.showMessageDialog(m_Module, ResImg.MSG_CDR_BURNING_CD_FAILED, ResImg.MSG_CDR_BURNING_CD_FAILED, JOptionPane.ERROR_MESSAGE);
    	    	    }
    		else
    	    	    {
    		    int status = ExportTools.checkDiskSpace(burnfolder, m_Module, burner);
    		    if(status==1) 
    	    	        {
    		        ExportTools.burnFiles(m_Module.m_BaseProxy, burnfolder, "PROMODEL "+RxTimeTools.getDateString(), m_ProgressMonitor, 25, 100, burner);
    		        }
    		    FileTools.deleteAllFiles(new File(burnfolder));
    	    	    if(filepath!=null) FileTools.deleteAllFiles(new File(filepath));
    	            }
    	    m_ProgressMonitor.close();
    	    return;
	    }    
	// Everything below is the upload path, reached for any option other than 1 or 2.
	m_ProgressMonitor.setNote(ResImg3D.L_PROMODEL_CONNECTING);
	
	// the upload server, its user and password are settings 960 (host[:port]), 961 and 962
	String server=RxSettings.getGS(960, "localhost");
	String user=RxSettings.getGS(961, "");
	String passwd=RxSettings.getGS(962, "");

	// From here until the loop, a failure reports the opening-stage message; inside the loop step
	// becomes 4, the sending stage.
	step=1;
	
	File tosend=new File(zipfilepath);
	BufferedInputStream bos = new BufferedInputStream(new FileInputStream(tosend));
	// For a local file, available normally reports the remaining length, which serves as the total
	// size for the progress bar and the speed report.
	int size =  bos.available();
	long starttime=System.currentTimeMillis();
	String sendname = "";
	if(m_TroubleShoot)
	    {
	    sendname += "TROUBLE_";
	    }
	// Troubleshoot uploads are prefixed TROUBLE_; the rest follows the export name pattern of
	// names, date and time.
	sendname += m_FirstName.getText()+"_"+m_LastName.getText()+"_"+RxTimeTools.getDateInt()+"_"+RxTimeTools.getTimeInt()+".zip";
	// the JDK's ftp: handler logs in, sets binary mode (type=i) and stores the file; it decodes the
	// %-escapes of user, password and file name, so an @, #, ? or % in them cannot break the URL
	OutputStream output = new URL("ftp://"+urlEncode(user)+":"+urlEncode(passwd)+"@"+server+"/"+urlEncode(sendname)+";type=i").openConnection().getOutputStream();
        // Copies in 1 MiB chunks; step1 is the percentage added per chunk, so that about 99 points
        // spread over the file. For example a 4 MiB file gives step1 = 99 / 4 = 24.75, and
        // progress runs 1, 25.75, 50.5, 75.25 and 100.
        byte[] buffer = new byte[1048576];
        int i;
        int sent=0;
        double progress=1;
        double step1 = (99/(((double)size)/1048576.0D));
        boolean canceled=false;
        while(true)
    	    {
    	    // Once the monitor reports a cancel it keeps reporting it, so answering No continues
    	    // the transfer but asks again before the next chunk.
    	    if(m_ProgressMonitor.isCanceled())
    		{
    		int io = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_PROMODEL_ABORT_TRANSFER, ResImg3D.L_PROMODEL_ABORT_TRANSFER,
			JOptionPane.YES_NO_OPTION);
    		if(io==JOptionPane.YES_OPTION)
    		    {
    		    canceled = true;
    		    break;
    		    }
    	        }
    	    step=4;
    	    i = bos.read(buffer);
    	    // The note shows the kilobytes sent before this chunk, using integer division, and the
    	    // percentage before this chunk is added.
    	    m_ProgressMonitor.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA+" ("+sent/1024+"/"+size/1024+" kB)"+" "+(int)progress+"%");
    	    m_ProgressMonitor.setProgress((int)progress);
    	    progress += step1;
    	    sent+=i;
            // read returns -1 at the end of the file, which ends the loop before anything more is
            // written.
            if(i <= 0) break;
            System.out.println("ProModel:send:sending "+i+" bytes");
    	    output.write(buffer, 0, i);
            }
        // Closing the FTP output stream ends the store on the server before the local input is
        // closed.
        output.close();
        bos.close();
	
	if(m_ProgressMonitor!=null)
	    {
	    m_ProgressMonitor.close();
	    }
	m_ProgressMonitor=null;
	// A confirmed cancel returns without the success message and before the temp-file cleanup
	// below.
	if(canceled)
	    {
	    return;
	    }
	
	// The transfer time is shown in seconds, and the rate is kilobytes per second; for example
	// 20480 kB in 8.0 s shows 2560.0 kB/s.
	double elapsed = System.currentTimeMillis()-starttime;
        elapsed=elapsed/1000;
	DecimalFormat df = new DecimalFormat("0.0");
	JOptionPane.showMessageDialog(m_Module, 
    	    ResImg3D.MSG_DATA_SENT_1+" "+
    	    size/1024+" "+
    	    ResImg3D.MSG_DATA_SENT_2+" "+
    	    df.format(elapsed)+" "+
    	    ResImg3D.MSG_DATA_SENT_3+" ("+
    	    df.format((size/1024)/elapsed)+" kB/s).",
    	    ResImg3D.MSG_PROMODEL_DATA_SENT_SUCCESS, JOptionPane.INFORMATION_MESSAGE);

	    }
	catch(Exception e)
	    {
    	    e.printStackTrace(System.out);
    	    String msg="";
    	    // The message names the last stage reached: 0 for anything before connecting, such as
    	    // the DICOM, the zip or burning, 1 for opening the file and connection, and 4 for the
    	    // sending loop.
    	    switch(step)
    		{
    		case(0): msg=ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT;
    		break;
    		case(1): msg=ResImg3D.MSG_PROMODEL_SEND_ERROR_OPEN;
    		break;
    		case(2): msg=ResImg3D.MSG_PROMODEL_SEND_ERROR_LOGIN;
    		break;
    		case(3): msg=ResImg3D.MSG_PROMODEL_SEND_ERROR_INPUT;
    		break;
    		case(4): msg=ResImg3D.MSG_PROMODEL_SEND_ERROR_SEND;
    		break;
    		}
	    JOptionPane.showMessageDialog(m_Module, 
    		    msg+":"+e, 
    	    ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
	    }
	// Closes the monitor when an exception left it open; the success path already closed it and
	// set it to null.
	if(m_ProgressMonitor!=null)
	    {
	    m_ProgressMonitor.close();
	    }
	// Deletes the DICOM file, the zip and the order text; File.delete returns false rather than
	// throwing when a file cannot be removed.
	try
    	{
	if(filepath!=null)
	    {
            System.out.println("ProModel:deleting temp file:"+filepath);
    	    File temp = new File(filepath);
    	    temp.delete();
	    }
    	if(zipfilepath!=null)
	    {
            System.out.println("ProModel:deleting temp file:"+zipfilepath);
	    File temp = new File(zipfilepath);
	    temp.delete();
	    }
	if(filename!=null)
	    {
            System.out.println("ProModel:deleting temp file:"+filename);
	    File temp = new File(filename);
	    temp.delete();
	    }
    	}
	catch(Exception e)
	    {
	    e.printStackTrace();
	    }
	}
    
/**
 * Writes every listed file into a new zip at outFilename through a 1 KiB copy buffer, naming each
 * entry by its bare file name; exceptions propagate to send's catch, and true is returned whenever
 * it completes.
 */
private boolean createZIP(String[] filenames, String outFilename) throws Exception
    {
    // Create a buffer for reading the files
    byte[] buf = new byte[1024];
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
    // Compress the files
    for (int i=0; i<filenames.length; i++) 
	{
	// Each input file is opened in turn and closed once its entry is complete.
	FileInputStream in = new FileInputStream(filenames[i]);
	// Add ZIP entry to output stream.
	String entry = new File(filenames[i]).getName();
	System.out.println("ProModel:createZIP:adding:"+entry);
	// Entry names must be unique within one zip; send passes two different base names, Rx3D.DCM
	// and OrderForm.txt.
	out.putNextEntry(new ZipEntry(entry));
	// Transfer bytes from the file to the ZIP file
	int len;
	while ((len = in.read(buf)) > 0) {
	    out.write(buf, 0, len);
	}
	// Complete the entry
	out.closeEntry();
	in.close();
	}
    // Complete the ZIP file
    out.close();
    return true;
    }        
    }
