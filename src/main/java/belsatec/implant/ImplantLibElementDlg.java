package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CImplantLib;

public final class ImplantLibElementDlg extends RxDialog implements IColorReceiver  {

	
	// indicates, whether 
	// Element is added as new element (ADD or COPY) or
	// used for showing and editing the properties of an existing element (PROPERTIES) 
	final static public int ADD = 1;
	final static public int PROPERTIES = 2;
	final static public int COPY = 3;
	
	// the usage type (add, properties or copy)
	private int m_UsageType = ADD;
	
	Frame m_DialogOwner;
	private CImplantLib m_CurrentImplant;			// the implant object which is used for the dialog
	
	
  /* private variables for the dialog elements */
	private JTextField 		m_ModelField;			// model name of the implant 	
	private JTextField      m_LenField;				// length of the implant
	private JTextField      m_DisplayDiamField;		// display diameter of the implant
  	private JTextField		m_ColorField;			// color 									
  	private JToggleButton	m_ColorButton;			// button for color-selction
  
  	// these are combo-boxes, which contain the manufacturer names
	private JComboBox m_ManuCombo;
  
	// these are combobox, which contain the product-lines for one particular manufacturer
	private JComboBox m_ProdLnCombo;

	private ActionListener m_ManuActionListener ;
  
    
    // table, which is used for being able to choose a particular manufacturer which 
    // product-line should be shown 
    private Hashtable<String,Vector<String>>	m_ProdLnByManufac;
    private Hashtable<String,Vector<CImplantLib>> m_Implants;
    
    private double m_PixelSize = 0.16;
  
    private java.awt.Color m_DefaultColor;     
  
    
    ColorChooserDlg m_ColorDlg ;
  
  JToggleButton m_Source;
  
  ImplantLibraryDlg		m_ImpLibDlg;
  

	// decimal format 
	protected DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00"); 

	
  /** Class constructor
   *
   * @param  ild the implant library dialog receiving the result
   * @param  dialogOwner the owner frame of the dialog
   * @param  source the toggle button which opened the dialog
   * @param  usageType ADD, PROPERTIES or COPY
   * */	
	public  ImplantLibElementDlg(ImplantLibraryDlg ild, Frame dialogOwner, Component source, int usageType){
		super(dialogOwner, "", false, true);
		m_DialogOwner = dialogOwner;
		m_ImpLibDlg=ild;
		
		// set the dialog title depending on the type of use
		if(usageType == PROPERTIES){
			super.setTitle(ResImg.L_IMPLANT + " " + ResImg.L_PROPERTIES);			
		}
		else if((usageType == ADD)||(usageType == COPY)){
			super.setTitle(ResImg.L_CREATE_NEW_IMPLANT);			
		}
		
		// set the type of usage
		m_UsageType = usageType;			
			
		m_Source  = (JToggleButton)source;
    
    // create the dialog content
    createPanel();
    
    // set the position of the dialog relative to the owner's position
    if(dialogOwner != null){
		setLocationRelativeTo(dialogOwner);
    }
    else if(source != null){
		// place the dialog at the source component, 
		// shifted down by half of the dialog height
	    Point pt = new Point(source.getLocationOnScreen());
	    // Without an owner the dialog is placed at the source button, shifted down by half the
	    // dialog height, e.g. 100 pixels for a 200-pixel-high dialog.
	    pt.y += getHeight() / 2;
	    setLocation(pt);
    }
	
  }
  
  
  /** 
   * Get the dialog help code 
   */
  protected int getHelpCode() {
    return 0;
  }


  /**
   * Event handler when OK button is pressed.
   */
  protected void onOK() {
    // An open color chooser is concluded first so its choice reaches setColor before the values
    // are read below.
    if (m_ColorButton.isSelected()){
    	m_ColorDlg.conclude();
      	m_ColorDlg.dispose();
      	m_ColorButton.setSelected(false);
    }
    
    String model = m_ModelField.getText().trim();
		
	String manu;
	manu = (String)m_ManuCombo.getSelectedItem();
	if(manu == null){
		// A missing selection is treated as empty so the check below rejects it with the
		// missing-values message.
		manu = ""; // don't trim, it will create an exception!
	}
	else{
		manu = manu.trim();
	}
					
	String prod;	        
	prod =(String)m_ProdLnCombo.getSelectedItem();
	if(prod == null){
		prod = ""; // don't trim, it will create an exception!
	}
	else{
		prod=prod.trim();
	}
		
    String len = m_LenField.getText().trim();  
    String odiam = m_DisplayDiamField.getText().trim();
    
    /* everything filled properly? */
    if( !model.equals("") && 
        !manu.equals("") &&     
        !prod.equals("") &&     
        !len.equals("") && 
        !odiam.equals("")) {
      
        /* Ok, so far so good, but let's check the length value further... */
        String current = null;
        
        try {

        	// The replaced text is kept in current so the error dialog names the offending value;
        	// a comma decimal separator is accepted, e.g. "12,5" is parsed as 12.5.
        	current = len.replace(",", ".");
          
          NumberFormat nf = new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
		  
          double length = 0;

		  length = Double.parseDouble(current);
          // Zero and negative lengths go through the same NumberFormatException path as unparsable
          // text, so one error message covers both cases.
          if(length <= 0.0) {
        	  throw new NumberFormatException();
          }
          
          // current is overwritten here, so if the diameter fails the message shows the diameter
          // text rather than the length.
          current = odiam.replace(",", ".");
          
          double displayDiam = Double.parseDouble(current);
          if(displayDiam <= 0.0) {
        	  throw new NumberFormatException();
          }
          
          /* OK, all values are good, so get them along with the color choosed */
          
          m_CurrentImplant.setModel(model);
          m_CurrentImplant.setManufacturer(manu);
          m_CurrentImplant.setProductLine(prod);
          m_CurrentImplant.setLength(length);
          // Collar length is always reset to zero, also when editing an existing implant.
          m_CurrentImplant.setCollarLength(0.0);				// no collar length
          
          // The single display diameter is stored for all three diameter values.
          m_CurrentImplant.setDiameters(displayDiam,displayDiam,displayDiam);

          // The color is taken from the field background, which the color chooser or setValues
          // last set, not from the implant object.
          m_CurrentImplant.setColor(m_ColorField.getBackground());
          
          
          // Only PROPERTIES updates the existing entry; ADD and COPY both hand the implant over as
          // a new one.
          if(m_UsageType == PROPERTIES){
        	  m_ImpLibDlg.updateImplant(m_CurrentImplant);
          }
          else{
        	  m_ImpLibDlg.createNewImplant(m_CurrentImplant);
          }

          // The toggle button that opened this dialog is released so it can open it again; dispose
          // runs before clearValues so the reset fields are not seen.
          m_Source.setSelected(false);
          dispose();
          clearValues();
        }
        catch (NumberFormatException e) {
          // Reached only when all fields are filled but a number is unparsable or not positive;
          // the dialog stays open for correction.
          JOptionPane.showMessageDialog(
                     m_DialogOwner, 
                     ResImg.MSG_INVALID_INPUT + ": " + current + "!", 
                     ResImg.MSG_INPUT_ERROR,
                     JOptionPane.ERROR_MESSAGE);
        } 
    
	}
	else{
        // Any empty field keeps the dialog open; nothing is written to the implant.
        JOptionPane.showMessageDialog(
                   m_DialogOwner, 
                   ResImg.MSG_VALUES_MISSING, 
                   ResImg.MSG_INPUT_ERROR,
                   JOptionPane.ERROR_MESSAGE);
	}
  }
  
  
  /**
   * Event handler when Cancel button is pressed.
   */
  protected void onCancel() {
    // Same order as onOK: close a pending color chooser before releasing the source button and
    // disposing.
    if (m_ColorButton.isSelected()){
    	m_ColorDlg.conclude();
      	m_ColorDlg.dispose();
      	m_ColorButton.setSelected(false);
    }
    m_Source.setSelected(false);
    dispose();
    clearValues();
  }

  
  /**
   * Resets the fields for the next use; combo boxes keep their items and only go back to the first
   * entry.
   */
  private void clearValues(){
	  if(m_ManuCombo.getItemCount() > 0){
		  m_ManuCombo.setSelectedIndex(0);
	  }
	  if(m_ProdLnCombo.getItemCount() > 0){
		  m_ProdLnCombo.setSelectedIndex(0);
	  }
	  m_ModelField.setText("");
	  m_ColorField.setBackground(null);
      m_LenField.setText("");
      m_DisplayDiamField.setText("");
  }
  
  /**
   * Called by the color chooser; updates both the preview field and the current implant
   * immediately, even if the dialog is later cancelled.
   */
  public void setColor(java.awt.Color color){
	  m_ColorField.setBackground(color);
	  m_CurrentImplant.setColor(color);
  }

  
  /**
   * Set the values
   */
  public void setValues(Hashtable<String,Vector<String>> prodLnManu, Hashtable<String,Vector<CImplantLib>> implants, CImplantLib currentImplant) {
    // The listener is removed first so that refilling the combo boxes does not trigger
    // onManuAction and clear the product list midway.
    m_Implants = implants;

    // stop listening to manufacturer changes while the lists are refilled
    m_ManuCombo.removeActionListener(m_ManuActionListener);
    
    
    m_ManuCombo.removeAllItems();
    m_ProdLnCombo.removeAllItems();

    // In PROPERTIES mode the given implant is edited in place, so currentImplant must not be null
    // here; the combos hold only its manufacturer and product line.
    if(m_UsageType == PROPERTIES){
        // use the given implant
        m_CurrentImplant = currentImplant;

    	// current manufacturer-name is the (only) one from the selected implant
    	// same for productline 
    	m_ManuCombo.addItem(currentImplant.getManufacturer());
    	m_ProdLnCombo.addItem(currentImplant.getProductLine());
    	
    	// external implants are read-only
    	if(currentImplant.external()){
			m_ModelField.setEditable(false);
			m_LenField.setEditable(false);
			m_DisplayDiamField.setEditable(false);		
    	}
    	else{
			m_ModelField.setEditable(true);
			m_LenField.setEditable(true);
			m_DisplayDiamField.setEditable(true);
			
    	}
	} 
	else{
	    // create a fresh new implant object
		m_CurrentImplant= new CImplantLib(0.0,0.0,0.0,0.0, Color.BLUE);

	    m_ProdLnByManufac=prodLnManu;
		
	    // manufacer, product-fields and length-fields
		m_ManuCombo.setEditable(true);
		m_ProdLnCombo.setEditable(true);
	

		m_LenField.setEditable(true);
		m_DisplayDiamField.setEditable(true);
	
  	
	    if(m_ProdLnByManufac != null){
	        // currManu stays 0 when no key matches, so the first manufacturer is selected;
	        // Hashtable key order is not sorted.
	        int currManu = 0;
	        int i = 0;
	        Enumeration e = m_ProdLnByManufac.keys();
	        while(e.hasMoreElements()){
	            String key = (String)e.nextElement();
	            m_ManuCombo.addItem(key);
	            if((currentImplant!=null) && (key.equals(currentImplant.getManufacturer()))){
	                currManu = i;
	            	}
	            i++;
	        	}


	            	if(m_ManuCombo.getItemCount() > 0){
	            		
	            		System.out.println("manu cnt " + m_ManuCombo.getItemCount());

	            		// The listener is added back only after the selection is set, so this
	            		// selection does not fire onManuAction; the product list is filled
	            		// directly below instead.
	            		m_ManuCombo.setSelectedIndex(currManu);
	            		m_ManuCombo.addActionListener(m_ManuActionListener);
	            		int currProd = 0;

	        		 // Assumes every manufacturer key maps to a non-null vector; an empty vector
	        		 // leaves the product combo empty.
	        		 Vector<String> v = m_ProdLnByManufac.get(m_ManuCombo.getSelectedItem());
	        		 for(i =0; i < v.size(); i++){
	        			 String key = v.get(i);
	        			 m_ProdLnCombo.addItem(key);
	        			 if((currentImplant!=null) && (key.equals(currentImplant.getProductLine()))){
	        				 currProd = i;
	        					}
	        			}
	        		 
	        		 if(m_ProdLnCombo.getItemCount() > 0){
				        m_ProdLnCombo.setSelectedIndex(currProd);				        
	        		 }
        	 	}
	    	} 
		}

		
		/* Init fields with current implant values */
		if (currentImplant != null) {
			m_ModelField.setText(currentImplant.getModel());
			m_ColorField.setBackground(currentImplant.getColor());
			m_LenField.setText(m_TwoDigitFormat.format(currentImplant.getLength()));
			m_DisplayDiamField.setText(m_TwoDigitFormat.format(currentImplant.getDisplayDiameter()));
		} 
		else {
			m_ColorField.setBackground(Color.BLUE);
			m_LenField.setText("");
			m_DisplayDiamField.setText("");
		}	      
	}



  
  
  /**
   * Event handler when the Manufactuer-list is changed. 
   * The product-list needs to be updated accordingly
   */
  private void onManuAction() {
	  // Selecting a manufacturer rebuilds the product list and leaves the first product selected
	  // by the combo's default.
	  m_ProdLnCombo.removeAllItems();
	  // get the product line for the currently selected manufacturer
	  Vector<String> v = m_ProdLnByManufac.get(m_ManuCombo.getSelectedItem());
	  // if nothing selected, there are no items
	  if(v != null){
		  for(int i =0; i < v.size(); i++){
			  String key = v.get(i);
			  m_ProdLnCombo.addItem(key);
		  }
	  }
  }

  
  
  /**
   * Creating the dialog
   */
  private void createPanel() {
    Container contentPane = getContentPane();
    // Closing by the window decoration does nothing; the dialog is closed only through OK or
    // Cancel, which also release the source button.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);


    // base panel, containing all other panels
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    

    // panel for manufacturer and product combo-boxes    
    JPanel upperPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel lowerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	// separator between panel!
	upperPanel.add(PanelFactory.createSeparatorY());
	
	
    
    // create combobox for manufacturer and add panel 
    m_ManuCombo = new JComboBox();
	// this action listener is called, when the manufacturer-combobox is 
    // changed. In this case, the product-line combo-box needs to be changed
    // according to the selected manufacer
    m_ManuActionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			onManuAction();
		}
	};
    
    JPanel manuPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
	JLabel mlabel = new JLabel(ResImg.L_MANUFACTURER+":");
	mlabel.getFont().deriveFont(Font.PLAIN,14);
	upperPanel.add(mlabel);

	upperPanel.add(PanelFactory.createFillerY());

	manuPanel.add(m_ManuCombo);
	upperPanel.add(manuPanel);
    upperPanel.add(PanelFactory.createSeparatorY());



	// add panel for product line and combobox
    JPanel prodLnPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    
    // create combobox for the producline
    m_ProdLnCombo = new JComboBox();


    JLabel plabel = new JLabel(ResImg.L_PRODUCT+":");
    upperPanel.add(plabel);

    upperPanel.add(PanelFactory.createFillerY());
	prodLnPanel.add(m_ProdLnCombo);
	upperPanel.add(prodLnPanel);
    upperPanel.add(PanelFactory.createSeparatorY());


	JPanel modelPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    // model and model name-field
    JLabel modelLabel = new JLabel(ResImg.L_MODEL+":");
    upperPanel.add(modelLabel);
    
  
    upperPanel.add(PanelFactory.createFillerY());
    
    m_ModelField = new JTextField();
    modelPanel.add(m_ModelField);
    upperPanel.add(modelPanel);
	upperPanel.add(PanelFactory.createSeparatorY());

	/* color panel 
	 */
    JLabel colorLabel = new JLabel(ResImg.L_COLOR+": ");

    // colorfield is a normal textfield that can not be edited!
    m_ColorField = new JTextField(); 
    // The field is used only as a color swatch via its background, so typing is blocked.
    m_ColorField.setEditable(false);
    
    ImageIcon icon = ResImg.loadIcon("i_choose_color.png");		
    ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");	
    m_ColorButton = new JToggleButton();
    m_ColorButton.setIcon(icon);
    m_ColorButton.setSelectedIcon(selectedIcon);
    m_ColorButton.setPressedIcon(selectedIcon);
    m_ColorButton.setRolloverIcon(selectedIcon);
    m_ColorButton.setRolloverSelectedIcon(selectedIcon);
    // The button is fixed to the icon size so the layout cannot stretch it.
    Image image = icon.getImage();
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    m_ColorButton.setMinimumSize(new Dimension(w, h));
    m_ColorButton.setPreferredSize(new Dimension(w, h));
    m_ColorButton.setMaximumSize(new Dimension(w, h));
    m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
    m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    m_ColorButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        JToggleButton button = (JToggleButton)e.getSource();
        // The chooser is created once and reused on later clicks.
        if (m_ColorDlg == null) {
          m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantLibElementDlg.this, m_ColorButton);
        }
        m_ColorDlg.setVisible(true);
      }
    });

    JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
   colorPanel.add(colorLabel);
   colorPanel.add(PanelFactory.createFillerX()); 
   colorPanel.add(m_ColorField);
   colorPanel.add(PanelFactory.createFillerX()); 
   colorPanel.add(m_ColorButton);
   upperPanel.add(colorPanel);
    upperPanel.add(PanelFactory.createSeparatorY());


/* DIMENSIONS */

	/* length panel
	 */    
	JPanel lengthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JLabel lengthLabel = new JLabel(ResImg.L_LENGTH+": ");
    lowerPanel.add(lengthLabel);
	
  lowerPanel.add(PanelFactory.createFillerY());
    
    m_LenField = new JTextField();
	m_LenField.setPreferredSize(new Dimension(100,20));
    lengthPanel.add(m_LenField);
	lowerPanel.add(lengthPanel);
	lowerPanel.add(PanelFactory.createSeparatorY());

	

	/* diameter panel
	 */    
	JPanel occlusalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    JLabel occlusalLabel = new JLabel(ResImg.L_DIAMETER+": ");
    lowerPanel.add(occlusalLabel);
	
  lowerPanel.add(PanelFactory.createFillerY());
    
    m_DisplayDiamField = new JTextField();
    occlusalPanel.add(m_DisplayDiamField);
	lowerPanel.add(occlusalPanel);
	lowerPanel.add(PanelFactory.createSeparatorY());
	

	// put all together: the upper and lower panels and the separator between them
	basePanel.add(upperPanel);
	basePanel.add(PanelFactory.createSeparatorY());
	
    basePanel.add(lowerPanel);



    contentPane.add(basePanel);

    /* set Ok and Cancel button */
    addOkCancelPanel();
    m_ButtonCancel.setText(ResImg.L_CLOSE);

    /* pack dialog */
    pack();
    
    String title = this.getTitle();
    Graphics g = contentPane.getGraphics();
    FontMetrics fm = g.getFontMetrics();
	fm.getStringBounds(title,g);

    // minimum width of the content
    w = 300;
	int width = contentPane.getWidth();
	if(w > width){
		setResizable(true);
		Dimension d = contentPane.getMinimumSize();
		contentPane.setMinimumSize(new Dimension(w,d.height));
		contentPane.setMaximumSize(new Dimension(w,d.height));
		contentPane.setPreferredSize(new Dimension(w,d.height));
		contentPane.setSize(new Dimension(w,d.height));
		setResizable(false);
	}
    // Packed a second time so the dialog picks up the widened content size.
    pack();
    
  }

  
}
