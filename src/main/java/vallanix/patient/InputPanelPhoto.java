/*
 * Shows one patient's photo in a fixed 250×300 area, with the patient's name beneath and buttons
 * to import or remove the photo. setPatientPhoto loads the stored photo from the imaging proxy,
 * keeps the user and patient it is given, and shows the photo. The import button checks
 * permission, opens a multi-file chooser and passes each file through importImage, which runs the
 * parameter dialog and displays the result. The remove button resets the stored image's subtype
 * and then reloads through setPatientPhoto, so the panel shows whatever the server still returns.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

@SuppressWarnings({"serial"})
public class InputPanelPhoto extends JPanel
{
	// Only stores context and builds the widgets; no photo is loaded until setPatientPhoto is
	// called, and the button handlers read m_CUser and m_CPatient as set here or by the latest
	// setPatientPhoto.
	public InputPanelPhoto(IRxApplication app, CUser cuser, CPatient cpatient)
	{
		super();
		m_App = app;
		m_CUser = cuser;
		m_CPatient = cpatient;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		create_GUI();
	}
	
	private void create_GUI()
	{
		m_photoPanel = new RxSimpleImagePanel(false,false);
		
		Dimension d = new Dimension(250, 300);

		// All four sizes are pinned so the vertical BoxLayout neither stretches nor shrinks the
		// photo area.
		m_photoPanel.setPreferredSize(d);			
		m_photoPanel.setSize(d);
		m_photoPanel.setMaximumSize(d);
		m_photoPanel.setMinimumSize(d);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_photoPanel);		
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel panelTxt = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelTxt.add(PanelFactory.createFillerY());
		
		m_labelName = new JLabel(" Pyg\u00c4 ");
		// make label font a bit bigger:
		float fs = m_labelName.getFont().getSize();
		// Scales the current point size by 1.5, so a 12 pt default becomes 18 pt; this must come
		// before the height is measured below.
		m_labelName.setFont(m_labelName.getFont().deriveFont(fs*1.5f));

		m_labelName.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_labelName.setAlignmentY(Component.TOP_ALIGNMENT);
		m_labelName.setHorizontalAlignment(JLabel.CENTER);

		// The height comes from the preferred size with the enlarged font, and the width of 250
		// matches the photo column above.
		Dimension d2 = new Dimension(250, m_labelName.getPreferredSize().height);
			
		m_labelName.setPreferredSize(d2);			
		m_labelName.setSize(d2);
		m_labelName.setMaximumSize(d2);
		m_labelName.setMinimumSize(d2);
		
		// The placeholder text is only used to measure the height above; the label starts blank
		// and is filled when a photo is shown.
		m_labelName.setText(" ");
		panelTxt.add(m_labelName);
		panel.add(panelTxt);
		
		panel.setBorder(BorderFactory.createEmptyBorder(8,2,2,2));
		
		JPanel buttonpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		upload = new JButton(ResResource.L_IMPORT_PHOTO);
		upload.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onImportImage();
			}
		});
		
		remove = new JButton(ResResource.L_REMOVE_PHOTO);
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				onRemoveImage();	
			}
		});
		
		buttonpanel.add(Box.createHorizontalGlue());
		buttonpanel.add(upload);
		buttonpanel.add(Box.createHorizontalStrut(8));
		buttonpanel.add(remove);
		buttonpanel.add(Box.createHorizontalGlue());
		// Like the label, the button row is locked to the 250-pixel column width at its natural
		// height.
		Dimension d3 = new Dimension(250, buttonpanel.getPreferredSize().height);
		
		buttonpanel.setPreferredSize(d3);			
		buttonpanel.setSize(d3);
		buttonpanel.setMaximumSize(d3);
		buttonpanel.setMinimumSize(d3);
		
		panel.add(PanelFactory.createFillerY());
		panel.add(buttonpanel);
		panel.add(PanelFactory.createFillerY());
		add(panel);
	}
	
	private void onRemoveImage()
	{	
		 // The displayed image is the only source of the ImageInfo to change, so with nothing
		 // shown there is nothing to remove.
		 CDecodedImage im = m_photoPanel.getImage();
		 if (im == null)   // no photo found to remove
		 	return;
		 
		 int i = JOptionPane.showConfirmDialog(this,ResResource.MSG_REMOVE_PHOTO,ResResource.L_REMOVE_PHOTO,JOptionPane.YES_NO_OPTION);
		 if (i == JOptionPane.YES_OPTION) {
		 
		 try {
		
		// clear the photo sub type of the stored image
		ImageInfo ii = new ImageInfo(im.getImageInfo());
		// Setting subtype 0 takes the image out of the type 4, subtype 10 query that
		// setPatientPhoto runs. A new ImageInfo is built from the old one so that both the old and
		// the new info can be passed to updateImageInfo.
		ii.setImageSubType(0);
		ii.setUpdatedBy(m_CUser.getPersonID());			
			
		m_App.getImagingProxy().updateImageInfo(im.getImageInfo(),ii);

		} catch (RemoteException ex)
		{			
			
		} catch (Exception ex)
		{
		}
		} // YES
		
		// Runs for both answers: the panel is cleared and then reloaded from the server. After No,
		// or after a failed update, the same photo comes back.
		m_photoPanel.setImage(null);
		m_labelName.setText(" ");
		
		setPatientPhoto ( m_CUser, m_CPatient );
	}
	
	
	/**
	 * Checks if authorized for new patient import
	 * (either importing is allowed for the current user or 
	 * a user with import allowed login is asked).
	 * 
	 * @return true if import is allowed
	 */
	public boolean authorizedForImport()
	{
		// A user without permission 72 may still import if a second user with that permission
		// approves through the login dialog.
		if (!m_CUser.hasPermission(72)) 
		{
			// request approval
			boolean pwdRequired = true;
			// A password is required unless global setting 7 equals 1; the default of -1 keeps it
			// required.
			if (RxSettings.getGN(7, -1) == 1)
				pwdRequired = false;
			boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
			LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(), 
					m_App.getResourceProxy(), true, pwdRequired, 
					ResImg.L_APPROVAL_FOR_IMPORT,
					RxText.T_ERR_APPROVAL, true, swipeRequired);
			
			CUser cuser = approveDlg.getApproval(this);
			// A cancelled dialog (null) and an approver without permission 72 are both refused
			// with the same warning.
			if (cuser == null || !cuser.hasPermission(72)) 
			{
				JOptionPane.showMessageDialog( this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE );			
				return false;
			}
			
		}
	    return true;
	}
	
	
	private void onImportImage()
	{
		if (!authorizedForImport())
		  return;
			
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("bmp");
		
		filter.setDescription("JPG, GIF & BMP Images");
		
		Frame parentFrame = m_App.getMainFrame();		
		
		// The chooser is built under the system look and feel, which is then switched back once
		// the chooser returns.
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null) 
			chooser = new JFileChooser(m_ImportFolder);
		else 
			chooser = new JFileChooser();
		
		chooser.setFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		// Several files can be chosen; each goes through importImage in turn, and each success
		// replaces the displayed photo, so the last successful file is the one left showing.
		chooser.setMultiSelectionEnabled(true); 

		boolean isDicom=false;
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();
		
        boolean dirSaved = false;
        
		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			File[] files = chooser.getSelectedFiles();
			for (int n = 0; n < files.length; n++) 
			{
				if (!importImage(ResImg.L_IMPORT, files[n], false, new ImageInfo(), false)) 
				{
					// import failed
					if (n < files.length - 1) 
					{
                        
						// Asked only when more files remain after a failure; a failure on the last
						// file ends the loop without a prompt.
						int ret = JOptionPane.showConfirmDialog(
								m_App.getMainFrame(),
								ResResource.MSG_CONTINUE_IMPORTING,
								ResResource.L_IMPORT, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						// OK_OPTION and YES_OPTION share the same value, so this continues only on
						// Yes.
						if (ret != JOptionPane.OK_OPTION)
							break;
					}
				} 
                
                else 
				{
					if (!dirSaved) 
					{	// save import directory where success import occurred
						// Kept only at the first success in this run. The field is static, so
						// every panel instance starts its next chooser in this folder.
						m_ImportFolder = chooser.getCurrentDirectory();
						dirSaved = true;
					}
				}
			}
		}
	}
	
	
	public boolean importImage(String title, File file, boolean isDicom, ImageInfo imageInfo, boolean auto) 
	{
		// When auto is true and the dialog produced no image, the dialog is never shown. The
		// return value check below then decides the outcome without any user action.
		ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), title, file, isDicom, m_App.getImagingProxy(), m_CPatient, m_CUser, m_App.getClientWorkstation().getDeviceID(), auto, true);
		
		// jos ei importia = null, ei ole painettu oikeaa image nappia
		if (!auto || importDlg.getImage() != null) 
			importDlg.setVisible(true);
	
		
		// Succeeds only when the dialog returns 0 and also yields a decoded image; every other
		// path returns false, which tells onImportImage to offer to continue.
		if (importDlg.getReturnValue() == 0) 
		{
			CDecodedImage cdimage = importDlg.getImage();
			if (cdimage != null) 
			{	
				m_photoPanel.setImage(cdimage);

				if (m_labelName != null && m_CPatient != null) 
				{
				  // Global setting 51 is passed to getName, with 0 as the default when it is not
				  // set.
				  m_labelName.setText(m_CPatient.getName( RxSettings.getGN(51,0) ) );
				}
				
				// repaint changes
				revalidate();
				repaint();
							
				// The image is also handed to the imaging service when the application provides
				// one; when it returns null, only this panel shows the image.
				IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
				if (is != null) 
				{
					is.addImage(cdimage);
				}
				
				return true;
			} 
			else 
			{	
				// failed to create displayable image
				return false;
			}
		} 		
		return false;
	}
	
	
	public void setEditable ( boolean editable )
	{
		// Turns both buttons on or off together; the photo and label themselves do not change.
		if (editable) {
			upload.setEnabled(true);
			remove.setEnabled(true);			
		}	
		else
		{
			upload.setEnabled(false);
			remove.setEnabled(false);
		}
	}
	
	
	public void setPatientPhoto ( CUser user, CPatient person )
	{
		// The user and patient are stored before the lookup, so later import and remove actions
		// use this pair.
		m_CUser = user;
		m_CPatient = person;
		
		if (person == null) 
		{
			m_labelName.setText("");
			m_photoPanel.setImage(null);
			m_photoPanel.invalidate();
			repaint();
		} 
		else 
		{
			try {				
				CImage cimage = null;
				CDecodedImage cdimage = null;
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setPatientID(person.getPersonID());
				imageInfo.setImageType(4);
				imageInfo.setImageSubType(10);
				boolean getPixels = true;
				boolean getThumbnail = false;
				// Looks up the patient's type 4, subtype 10 image with pixel data and no
				// thumbnail; the pixels are decoded before display.
				cimage = m_App.getImagingProxy().getCImage(imageInfo,getPixels,getThumbnail);
				// If no image is stored, the photo and label are cleared; only an exception shows
				// the "not available" text.
				if (cimage != null) {
	  			 cdimage = new CDecodedImage(cimage);
				 cdimage.decode(true);
				 m_photoPanel.setImage(cdimage);
				 m_photoPanel.invalidate();
				 m_labelName.setText( person.getName(RxSettings.getGN(51,0) ) );
				} else {
				 m_photoPanel.setImage(null);
				 m_photoPanel.invalidate();
				 m_labelName.setText(" ");
				}
			} catch (Exception ex)
			{
				// Any failure in the lookup or the decoding lands here, and the label then shows
				// the "not available" text instead of the name.
				System.out.println("InputPanelPhoto:setPatientPhoto:no photo found for patient" + ex);
			    m_labelName.setText(ResResource.L_PHOTO_NOT_AVAILABLE);			    
			    m_photoPanel.setImage(null);
			    m_photoPanel.invalidate();
			    repaint();
			}
			
			invalidate();
			repaint();
		}
	}	
	
	
	// The widgets and context below are shared by the GUI builder, the button handlers and
	// setPatientPhoto.
	RxSimpleImagePanel m_photoPanel;
	JLabel m_labelName;	
	IRxApplication m_App;
	CUser m_CUser;
	CPatient m_CPatient;
	
	JButton upload;
	JButton remove;
	
	// Static, so it is shared by all instances and lasts for the life of the class; it stays null
	// until an import succeeds.
	private static File m_ImportFolder;
}
