package renvitec.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.TableModelImages;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import sytavio.enums.AttributeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.InputDialog;
import sytavio.ui.MenuViewItem;

import vallanix.tools.LoginDialog;

import cyrerex.ImageFactory;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CUser;

import sun.awt.shell.ShellFolder;

/**
 * Panel listing the current patient's attachments with Add, View, Save and Inactivate buttons. Row
 * order follows the list held by the table model, and the button handlers index that list with raw
 * selected row numbers.
 */
public class AttachmentPanel extends JPanel {
	private RxTable					m_AttachmentTable;						
	private ListSelectionListener	m_AttachmentTableSelectionListener;		
	private JScrollPane				m_AttachmentTableScroll;				
	private IRxApplication			m_App;
	private IImgOverviewListener	m_ImgOverviewListener;
	
	public AttachmentPanel(IRxApplication app, IImgOverviewListener imgOverviewListener) {
		m_App = app;
		m_ImgOverviewListener = imgOverviewListener;
		String[] columnHeaders = { "File Name", "Format", "File Date", "Attachment Date", "By",  ResImg.L_BROWSER_COL_COMMENT };
		TableModelImages tableModel = new TableModelImages(columnHeaders, null);
		m_AttachmentTable = new RxTable(tableModel);
		m_AttachmentTableScroll = new JScrollPane(m_AttachmentTable, 
			javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		m_AttachmentTableScroll.setVisible(true);
		m_AttachmentTableScroll.setBorder(null);

		// Show the attachment file name without path and extension in the File Name-column
		TableColumn col0 = m_AttachmentTable.getColumnModel().getColumn(0);
		// Column 0 receives the whole CDecodedImage, so the renderer builds its own text and icon
		// instead of showing the value's toString.
		DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
				if ((c instanceof JLabel) && (value instanceof CDecodedImage)) {
					ImageIcon icon = null;
					// Attachments with attribute 621 set get the problem icon
					if (((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0) 
						icon = ResDR.loadIcon("i_plan_selected_problem.png");
					else
						icon = ImageFactory.loadIcon("tree_leaf.png");
					((JLabel)c).setIcon(icon);

					String type = ((CDecodedImage)value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
					if (type == null)
						type = "<unknown>";
					else {
						String sep = FileTools.getFileSeparator();
						int ind = type.lastIndexOf(sep);
						// The cut is only made when the separator sits past index 1, so a
						// separator at index 0 or 1 leaves the leading part in place. Example:
						// "C:\a\scan.pdf" becomes "scan", and ".pdf" stays as it is.
						if (ind > 1)
							type = type.substring((ind + 1), type.length());
						ind = type.lastIndexOf(".");
						if (ind > 1)
							type = type.substring(0, ind);
					}
					((JLabel)c).setText(" " + type);
					// Runs after setText and setIcon so that the table's shared style is applied
					// on top of both.
					RxTable.setLabelStyle(table, (JLabel)c, isSelected, hasFocus, row, column, false);
				}
				return c;
			}
		};
		col0.setCellRenderer(dtcr);

		m_AttachmentTableSelectionListener = new ListSelectionListener() {
			// Only the first selected row that matches is forwarded to the dental record service,
			// and then the method returns. With rows 2 and 5 selected, only row 2 is passed on.
			public void valueChanged(ListSelectionEvent lse) {
				int count = 0;
				AbstractList<CDecodedImage> images = 
					((TableModelImages)m_AttachmentTable.getModel()).getData();
				// Sends every selection event to stdout, including intermediate events while a
				// selection is being adjusted.
				System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + images.size());
				for (CDecodedImage cdi : images) {
					for (int row : m_AttachmentTable.getSelectedRows()) {
						if (row == count) {
							System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + cdi.getCImage().getImageID());
							if ((IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class) != null)
								((IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class)).setSelectedWith(cdi.getCImage());
							return;
						}
					}
					count++;
				}
			}
		};
		m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		
		JPanel att = new JPanel();
		att.setLayout(new BoxLayout(att, BoxLayout.Y_AXIS));
		att.setOpaque(false);

		JPanel butt = new JPanel();
		butt.setLayout(new BoxLayout(butt, BoxLayout.X_AXIS));

		// Add
		// ===
		JButton add = new JButton("Add");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addAttachment();
			}
		});
		
		JButton view = new JButton("View");
        view.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	// If nothing is selected in the Attachments table then
            	// do nothing
            	if (m_AttachmentTable.getSelectedRowCount() < 1)
            		return;

                // The images for all selected rows are gathered, but only element 0 is fetched and
                // opened.
                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                
                int[] selectedRows = m_AttachmentTable.getSelectedRows();
                
                // Use the selected row index to pick the image(s) from the Attachment stack
                // and add the picked images to the temporary cimageStack structure
                for (Integer row : selectedRows) {
                	CDecodedImage cdi = ((TableModelImages)m_AttachmentTable.getModel()).getData().get(row);
                	cdimageStack.add(cdi);
                }
                
				if (cdimageStack.size() > 0) {
					// Request orig image data for the first selected image
					byte[] data = null;
					try {
						data = m_App.getImagingProxy().getOrigImageData(cdimageStack.get(0).getCImage());
					}
					catch (Exception ex){
						ex.printStackTrace(System.out);
					}
					if (data != null) {
						String type = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
						// Without a stored file name, the type attribute and image format name the file
						if (type == null)
							type = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE) + "." +
								cdimageStack.get(0).getCImage().getImageInfo().getImageFormat();
						String sep = FileTools.getFileSeparator();
						int ind = type.lastIndexOf(sep);
						if (ind > 1)
							type = type.substring((ind + 1), type.length());
						// Characters other than letters, digits, '.', '-', '_' and space become
						// '_', so the stored name can only add one plain file name to the temp
						// path.
						type = toTempFileName(type);

						// The millisecond stamp keeps repeated views of the same attachment from
						// writing to the same temp file. This relies on java.io.tmpdir already
						// ending in a separator.
						String filename = System.getProperty("java.io.tmpdir") + 
							"rx_temp_" + System.currentTimeMillis() + "_" + type;
						try {
							FileTools.writeByteArr(filename, data, false);
							
							System.out.println("ImgOverviewPanel:attachment:calling desktop:" + filename);
							if (new File(filename).exists())
								Desktop.getDesktop().open(new File(filename));
							System.out.println("ImgOverviewPanel:attachment:return from desktop");
						} catch (Exception ex) {
							ex.printStackTrace(System.out);
							try {
								// Fallback for when Desktop.open fails. It launches through the
								// Windows shell with the path in quotes.
								String cmd = "cmd /c start \"view\" \"" + filename + "\"";
								System.out.println(cmd);

								// WILL NOT WORK ON LINUX / MAC
								Runtime.getRuntime().exec(cmd);

							} catch (Exception exx) {
								exx.printStackTrace(System.out);
							}
						}
					}
					else 
						System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
               }
            }
        });
        
		JButton save = new JButton("Save");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	// If no image is selected
            	if (m_AttachmentTable.getSelectedRowCount() < 1)
            		return;

                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                
                int[] selectedRows = m_AttachmentTable.getSelectedRows();
                
                // Use the selected row indices to pick the images from the
                // image table
                for (Integer row : selectedRows) {
                	CDecodedImage cdi = ((TableModelImages)m_AttachmentTable.getModel()).getData().get(row);
                	cdimageStack.add(cdi);
                }
                
				if (cdimageStack.size() > 0) {
					CUser au = null;
					
					// If the current user does not have the right to export images
					// then ask manager approval
					if (!m_App.getCurrentUser().hasPermission(73)) {
					
						// Use LoginDialog.getApproval to test the user
						// against those in the DB
						boolean pwdRequired = true;
						// Global setting 7 equal to 1 turns off the password requirement for the
						// approval dialog, and any other value, including the -1 default, keeps it
						// on.
						if (RxSettings.getGN(7, -1) == 1)
							pwdRequired = false;
						
						// If SwipePinApproval is in use then we require swipecard
						boolean swipeRequired = (RxSettings.getGN(12, 0) > 0);

						LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), 
							true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);
					
						CUser cuser = approveDlg.getApproval(AttachmentPanel.this);
		
						if ((cuser == null) || (!cuser.hasPermission(73))) {
							JOptionPane.showMessageDialog(AttachmentPanel.this,
								ResImg.M_NO_APPROVAL_FOR_EXPORT, 
								ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
							return;
						}
						// The approving user is stored in au, and nothing after this point reads
						// it.
						au = cuser;
					}
					else 
						au = m_App.getCurrentUser();

					byte[] data = null;
					// Only the first selected attachment is saved
					try {
						data = m_App.getImagingProxy().getOrigImageData(cdimageStack.get(0).getCImage());
					}
					catch (Exception ex){
						ex.printStackTrace(System.out);
					}
					if (data != null) {
						// We are not using the Romexis look-and-feel in the file chooser, so switch l&f
						UITools.setSystemLookAndFeel();

						// Get the Attachment file name for initial name
						String last = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
						// Get the Attachment type for initial name if file name not available
						String type = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);

						JFileChooser chooser = null;
						File lastf = null;
						if (last != null) { // If the previous Attachment has a name then use that
							lastf = new File(last);
							String path = lastf.getPath();
							chooser = new JFileChooser(path);
						} else { // If no name, then use the type
							// Image new name
							lastf = new File(type + "." + 
							 cdimageStack.get(0).getCImage().getImageInfo().getImageFormat());
						
							chooser = new JFileChooser();
						}
						
						// Set mode of the file chooser
						chooser.setDialogType(JFileChooser.SAVE_DIALOG);
						chooser.setMultiSelectionEnabled(false);
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						if(lastf != null)
							chooser.setSelectedFile(lastf);
						
						int returnVal = chooser.showSaveDialog(AttachmentPanel.this);

						// Set Romexis look-and-feel back on
						UITools.setRomexisLookAndFeel();
						
						String filename = null;
						if(returnVal == JFileChooser.APPROVE_OPTION) {
							File file = chooser.getSelectedFile();
							filename = file.getAbsolutePath();							
						}
						
						if (filename != null) {
							try {
								FileTools.writeByteArr(filename, data, false);
							} catch (Exception ex) {
								ex.printStackTrace(System.out);
								JOptionPane.showMessageDialog(AttachmentPanel.this,
									"Unable to save file " + filename,
									ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
							}
						}
					}
					else 
						System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
               }
            }
        });

		butt.setOpaque(false);
		butt.add(add);
		butt.add(view);
		butt.add(Box.createHorizontalStrut(4));
		butt.add(save);
		butt.add(Box.createHorizontalGlue());

		// inactivate							
		// ==========
		JButton delete = new JButton("Inactivate");
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// If nothing is selected in the Attachments table then
				// do nothing
				if (m_AttachmentTable.getSelectedRowCount() < 1)
					return;		

				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
				
				boolean includesApproved = false;
				
				int[] selectedRows = m_AttachmentTable.getSelectedRows();
				
				// Use the selected row index to pick the image(s) from the Attachment stack
				// and add the picked images to the temporary cimageStack structure
				for (Integer row : selectedRows) {
					CDecodedImage cdi = ((TableModelImages)m_AttachmentTable.getModel()).getData().get(row);
					cdimageStack.add(cdi);
					if (cdi.getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0)
						includesApproved = true;
				}
				
				// Attachments with attribute 621 set count as approved here. Inactivating one of
				// them requires permission 1, and a single such row blocks the whole selection.
				if (includesApproved && !m_App.getCurrentUser().hasPermission(1)) {
					
					JOptionPane.showMessageDialog(AttachmentPanel.this,
							"User has no permission to inactivate Approved Attachments",
							"Unable to Inactivate",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				m_ImgOverviewListener.inactivateImage(AttachmentPanel.this, cdimageStack);
			}
		});
		butt.add(delete);

		att.add(butt);	// Attachment buttons go here
		att.add(Box.createVerticalStrut(2));

		// Limit the height of the button panel to its preferred height
		Dimension bp = butt.getPreferredSize();
		// A wide max width together with the preferred height lets BoxLayout stretch the buttons
		// across the panel while keeping the row from growing taller, so the table below gets the
		// extra height.
		bp.width = 9999;
		butt.setMaximumSize(bp);
		att.add(m_AttachmentTableScroll);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		add(att);
	}
	
	/**
	 * Ask the user for a file and a comment and add the new attachment to image server
	 *  
	 */
	public void addAttachment() {

		DentalMenuItem dmi = new DentalMenuItem(MenuRoot.ATTACHMENT_MENU_ID, 
			"Attachment:[sub][t][i]", true, false);
		dmi.setInputPrompt("Enter Attachment Comment");
		dmi.m_InputType = NumericInputType.FILE;
		MenuViewItem mvi = new MenuViewItem(null, "", dmi);
		// Nothing is shown when the dialog is cancelled. The error is shown only when the dialog
		// was confirmed but the file is missing.
		if (InputDialog.getInput(m_App.getMainFrame(), this, mvi, -1, -1, false))
			if ((mvi.m_Attach != null) && mvi.m_Attach.exists()) {
				// Attribute string starts from the CUSTOM tag, and the values collected by the
				// dialog are merged into it.
				String attrs = AttributeType.getTag(AttributeType.CUSTOM);
				attrs = ADentalNote.plugInAttributes(attrs, mvi.getAttributeValues());
				insertAttachment(m_App, mvi.m_Attach, mvi.getInputText(), attrs);
			} else 
				JOptionPane.showMessageDialog(this, 
					null, "No File to Attach", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Create a CImage from the attachment file and insert it through the
	 * imaging proxy.
	 * 
	 * @param IRxApplication	the service call goes through
	 * @param File				attachment 
	 * @param String			comment for the attachment
	 * @param String			type attribute of the attachment
	 * @return boolean			true when the attachment was stored
	 */
	public static boolean insertAttachment(IRxApplication app, File attach, String comment, String type) {
		String fullPath = attach.getAbsolutePath();
		byte[] bytes = null;
		try {
			// A read failure is swallowed, which leaves bytes null, and setImageSize below then
			// throws.
			bytes = FileTools.readAsBytes(attach);		// Read attachment as byte[]
		} catch (IOException ex) {
		}

		// Create an ImageInfo from the attachment file attributes
		ImageInfo info = new ImageInfo();
		
		// Get the file last modified date
		long filedate = attach.lastModified();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(filedate);
		int dateint = RxTimeTools.getDateInt(cal);
		int timeint = RxTimeTools.getTimeInt(cal);
		info.setImageDate(dateint);
		info.setImageTime(timeint);
		
		// get the file extension
		int dot = fullPath.lastIndexOf('.');
		// The extension is cut at the last dot anywhere in the path, so a dot in a folder name
		// with none in the file name gives a wrong extension. With no dot at all, "-" is used.
		String extension = (dot >= 0) ? fullPath.substring(dot + 1) : "-";
		info.setImageFormat(extension);
		info.setImageSize(bytes.length);
		// Source 3 and type 9 mark the stored image as an attachment. setAttachments later leaves
		// out subtype 130.
		info.setImageSource(3);
		info.setImageType(9);
		info.setPatientID(app.getCurrentPatient().getPerson().getPersonID());

		// Create a new CImage from the ImageInfo and attachment bytes[]
		CImage cimage = new CImage(info, bytes);

		// Set the operator and lastUpdatedBy to currentUser
		if (app.getCurrentUser() != null) {
			info.setUpdatedBy(app.getCurrentUser().getPersonID());
			info.setOperatorID(app.getCurrentUser().getPersonID());
			// Attribute 23 repeats the current user's person id, next to the updatedBy and
			// operator fields in ImageInfo.
			cimage.replaceAttribute(CImage.AT_OPERATOR_ID, 
				app.getCurrentUser().getPersonID());
		}
		
		// Insert the comment as an attribute
		cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comment);	
		// Insert the type as an attribute
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_TYPE, type);	
		// Insert the filename as an attribute
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, fullPath);	

		// Insert the filetype string (can differ from the extension) as an attribute
		try {
			// ShellFolder is a JDK-internal API. Any failure only drops attribute 624, and the
			// insert continues.
			ShellFolder sf = ShellFolder.getShellFolder(new File(fullPath));
			cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, sf.getFolderType());	
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		System.out.println("AttachmentPanel:insertAttachment:storing comment attr:" + 
		comment + ":type attr:" + type + ":name attr:" + fullPath);

		// If the insert fails, nothing is added to the imaging services and false is returned.
		try {
			// Ask the ImagingProxy to save the new attachment
			cimage = app.getImagingProxy().insertImage(
					app.getCurrentPatient(), null, cimage, bytes,
					app.getClientWorkstation().getDeviceID(), false);

		} catch (RemoteException ex) {
			ex.printStackTrace(System.out);
			return false;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return false;
		}
		
		CDecodedImage cdi = new CDecodedImage(cimage);
		// Pass the new attachment to the imaging services
		((IImagingServices)app.getServiceProvider(IImagingServices.class)).addImage(cdi);

		return true;
	}
	
	/**
	 * Keep letters, digits, '.', '-', '_' and spaces of a file name for use in a
	 * local temporary file name; other characters are replaced with '_'.
	 */
	private static String toTempFileName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_' || ch == ' ')
				sb.append(ch);
			else
				sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Reload the table model with new array list.
	 * 
	 * @param ArrayList<CDecodedImage>		list of attachments
	 */
	public void setAttachments(ArrayList<CDecodedImage> list) {
		
		// This removes subtype-130 entries from the caller's list itself, and the model keeps that
		// same list.
		if (m_AttachmentTable != null) {
			// Do not show attachments of subtype 130
			Iterator<CDecodedImage> attIterator = list.iterator();
			while (attIterator.hasNext()) {
				CDecodedImage cdimage = attIterator.next();
				if (cdimage.getImageInfo().getImageSubType() == 130)
					attIterator.remove();
			}
			((TableModelImages)m_AttachmentTable.getModel()).setData(list);
			((TableModelImages)m_AttachmentTable.getModel()).fireTableDataChanged();
		}
	}
	
	/**
	 * Select the specific attachment from the table without notifying the selection listener.
	 * 
	 * @param CDecodedImage		attachment to be selected
	 */
	public void selectAttachment(CDecodedImage image) {
		
		if (m_AttachmentTable != null) {
			
			int count = 0;
			AbstractList<CDecodedImage> attachments = 
				((TableModelImages)m_AttachmentTable.getModel()).getData();

			// If no ID matches, count ends up equal to the row count, and that index is selected.
			for (CDecodedImage att : attachments) {
				// Is this it? Break out of for loop, count carries the index
				if (att.getImageID() == image.getImageID())
					break;
				count++;
			}

			System.out.println("ImgOverviewPanel:selectAttachment:selecting row:" + count);

			// The listener is detached for the duration of the programmatic selection so that it
			// is not echoed back to the dental record service.
			m_AttachmentTable.getSelectionModel().removeListSelectionListener(m_AttachmentTableSelectionListener);
			m_AttachmentTable.getSelectionModel().setSelectionInterval(count, count);
			m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		}
	}
}
