/*
 * Lists decoded image attachments in a table and lets the user either open one in the system
 * viewer or pass the selected rows to a parent CloudSenderDlg. Callers build the dialog, fill it
 * with setAttachments, and call setParentDialog so that "Add to list" has somewhere to send rows.
 * The table selection decides whether View is enabled. View and "Add to list" both check the
 * current user's permission 73 before acting. View fetches the original bytes through the
 * application's imaging proxy, writes them to a temporary file and opens that file; "Add to list"
 * hands the selection over on a background thread and then closes the dialog.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import cyrerex.ImageFactory;

import ralradex.tools.FileTools;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CUser;

/**
 * Attachment picker dialog; it takes its size, column headers and log area from its creator and
 * writes permission messages to that log area.
 */
public class CloudAttachmentDlg extends RxDialog {
	private IRxApplication m_App;
	JTextArea m_log;
	
	private CloudSenderDlg m_parentDialog;
	
	private String[] m_AttachmentsTableHeaders;
	private DefaultTableModel m_AttachmentsTableModel;
	
	private JPanel m_BasePanel;
	
	private RxTable m_AttachmentsTable;
	private JPanel m_AttachmentsPanel;
	private JButton m_ViewAttachment;
	private JButton m_AddAttachments;
	private JButton m_Cancel;
	private ListSelectionListener m_AttachmentTableSelectionListener;
	
	private String m_cloudCasePath;
	
	private int m_dlgWidth = 600;
	private int m_dlgHeigth = 300;
	
	private Dimension m_TableSize = new Dimension(100, 80);
	private Dimension m_DialogSize = new Dimension(m_dlgWidth, m_dlgHeigth);
	
	
	public CloudAttachmentDlg(Frame i_owner, String i_title, boolean i_modal,
			IRxApplication i_App, JTextArea i_log, String[] i_attachmentsTableHeaders, int i_dlgWidth) {
		super(i_owner, i_title, i_modal);
		m_App = i_App;
		m_log = i_log;
		m_dlgWidth = i_dlgWidth;
		// The field initializer ran before i_dlgWidth was known and built a 600 by 300 size, so
		// the size is rebuilt here with the given width.
		m_DialogSize = new Dimension(m_dlgWidth, m_dlgHeigth);

		m_AttachmentsTableHeaders = i_attachmentsTableHeaders;
		
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		// Must run after the headers are stored, because the table model is built from
		// m_AttachmentsTableHeaders.
		createGUI();
		setLocationRelativeTo(null);
	}
	
	public void setCasePath(String i_cloudCasePath) {
		m_cloudCasePath = i_cloudCasePath;
	}
	
	private void createGUI() {
		createBasePanel();
		getContentPane().add(m_BasePanel);

		pack();
		
		validate();
	}
	
	/**
	 * Base Panel
	 */
	private void createBasePanel() {
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
		// Min, max and preferred size are all pinned, so pack() in createGUI sizes the dialog from
		// the given width and 300 rather than from the table's contents.
		m_BasePanel.setMinimumSize(m_DialogSize);
		m_BasePanel.setMaximumSize(m_DialogSize);
		m_BasePanel.setPreferredSize(m_DialogSize);
		m_BasePanel.setSize(m_DialogSize);
		
		/**
		 * attachments group
		 */
		m_AttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_AttachmentsPanel.setCursor(null);
		
		String[][] data = new String[0][6];
		// Starts with no row list; rows arrive later through setAttachments.
		TableModelImages tableModel = new TableModelImages(m_AttachmentsTableHeaders, null);
		m_AttachmentsTable = new RxTable(tableModel);
		m_AttachmentsTable.setCursor(null);
		m_AttachmentsTable.setPreferredScrollableViewportSize(m_TableSize);
		m_AttachmentsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Column 0 shows each CDecodedImage as an icon plus a short name built from its
		// original-name attribute, not the value's own string form.
		m_AttachmentsTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if(c instanceof JLabel && value instanceof CDecodedImage) {
					ImageIcon ii = null;
					if(((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0) {
						ii = ImageFactory.loadIcon("tree_leaf.png");
					}
					else {
						ii = ImageFactory.loadIcon("tree_leaf.png");
					}
					((JLabel)c).setIcon(ii);
					
					// The name is cut to its last path segment and then its extension is dropped.
					// Example with separator "\": "C:\docs\scan.pdf" gives "scan.pdf" and then
					// "scan". Because both tests need an index above 1, a separator or dot at
					// index 0 or 1 is kept.
					String type = ((CDecodedImage)value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
			        if(type == null) {
			            type = "<unknown>";
			        }
			        else {
			            String sep = FileTools.getFileSeparator();
			            int ind = type.lastIndexOf(sep);
			            if(ind > 1) {
			                type = type.substring(ind+1, type.length());
			            }
			            ind = type.lastIndexOf(".");
			            if(ind > 1) {
			                type = type.substring(0, ind);
			            }
			        }
			        
			        ((JLabel)c).setText(" "+ type);
			        
			        // Styling is applied after the icon and text are set, so selection and focus
			        // colours match the other RxTable cells.
			        RxTable.setLabelStyle(table, (JLabel)c, isSelected, hasFocus, row, column, false);
				}
				
				return c;
			}
			
		});
		
		// View is enabled only when exactly one row is selected, because the View action opens
		// only the first selected image.
		m_AttachmentTableSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {
				if(m_AttachmentsTable.getSelectedRowCount() == 1) {
					m_ViewAttachment.setEnabled(true);
				}
				else {
					m_ViewAttachment.setEnabled(false);
				}
			}
		};
		m_AttachmentsTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_AttachmentsTable.getBackground());
		sp.getViewport().add(m_AttachmentsTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_AttachmentsPanel.add(sp);
		
		// buttons contol
		m_ViewAttachment = new JButton("View");
		m_ViewAttachment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				CUser au = null;
				// Without permission 73 the click only writes a message to the console and the log
				// area, and nothing is fetched.
				if(!m_App.getCurrentUser().hasPermission(73)) {
					System.out.println("User had no rights to export image objects.");
					m_log.append("User had no rights to export image objects.\n");
					return;
				}
				
				au = m_App.getCurrentUser();
				
				if(m_AttachmentsTable.getSelectedRowCount() < 1) {
					return;
				}
				
				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
				// Gathers the CDecodedImage behind each selected row, in the order the selection
				// returns them.
				for(Integer row : m_AttachmentsTable.getSelectedRows()) {
					CDecodedImage cdi = ((TableModelImages)m_AttachmentsTable.getModel()).getData().get(row.intValue());
					cdimageStack.add(cdi);
				}
				if(cdimageStack.size() > 0) {
					byte[] data = null;
					try {
						// Any exception is printed and leaves data null, which leads to the "no
						// transferimage data" branch below.
						data = m_App.getImagingProxy().getOrigImageData(cdimageStack.get(0).getCImage());
					}
					catch(Exception ex) {
						ex.printStackTrace(System.out);
					}
					if(data != null) {
						String type = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
						if(type == null) {
							type = "<unknown>";
						}
						String sep = FileTools.getFileSeparator();
	                        // As in the cell renderer, an image without attribute 623 falls back
	                        // to "<unknown>" as its name.
	                        int ind = type.lastIndexOf(sep);
	                        if(ind > 1) {
	                            type = type.substring(ind+1, type.length());
	                        }
	                    
	                    // The name is built as temp dir + "rx_temp_" + current millis + "_" + the
	                    // cleaned original name, for example "rx_temp_1700_scan.pdf". Unlike the
	                    // cell renderer, this path keeps the extension, so the desktop can pick an
	                    // application by file type.
	                    String filename = new File(System.getProperty("java.io.tmpdir"), "rx_temp_" + System.currentTimeMillis() + "_" + toFileNameComponent(type)).getPath();
	                    try {
	                        FileTools.writeByteArr(filename, data, false);
	                        System.out.println("ImgOverviewPanel:attachment:calling desktop:"+filename);
	                        // The file is opened only if the write really produced it.
	                        if(new File(filename).exists()) {
	                            
	                            Desktop.getDesktop().open(new File(filename));
	                        }
	                        System.out.println("ImgOverviewPanel:attachment:return from desktop");
	                    }
	                    catch(Exception ex) {
	                        ex.printStackTrace(System.out);
	                        try {
	                            String cmd = "cmd /c start " + "\"" + "view" + "\"" + " "  + "\"" + filename + "\"";
	                            System.out.println(cmd);
	                            Runtime.getRuntime().exec(cmd);
	                        }
	                        catch(Exception exx) {
	                            exx.printStackTrace(System.out);
	                        }
	                    }
					}
					else {
						System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
					}
				}
			}
		});
		// Disabled until the selection listener sees exactly one selected row.
		m_ViewAttachment.setEnabled(false);
		
		m_AddAttachments = new JButton("Add to list");
		m_AddAttachments.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				CUser au = null;
				if(!m_App.getCurrentUser().hasPermission(73)) {
					System.out.println("User had no permission to export attachment (image) objects.");
					m_log.append("User had no permission to export attachment (image) objects.\n");
					return;
				}
				
				au = m_App.getCurrentUser();
				
				// The thread reads the table's selection itself. The click handler does not wait
				// for it, and onCancel disposes the dialog straight after start().
				Thread addAttachmentsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if(m_AttachmentsTable.getSelectedRowCount() < 1) {
							return;
						}

						ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
						for(Integer row : m_AttachmentsTable.getSelectedRows()) {
							CDecodedImage cdi = ((TableModelImages)m_AttachmentsTable.getModel()).getData().get(row.intValue());
							cdimageStack.add(cdi);
						}

						if(cdimageStack.size() > 0) {
							// Without a parent dialog set, the collected rows are dropped with no
							// message.
							if(m_parentDialog != null) {
								m_parentDialog.addSelectedAttachments(cdimageStack);
							}
						}

					}
				});
				addAttachmentsThread.start();
				
				onCancel();
			}
		});
		
		// cancel button
		m_Cancel = new JButton("Cancel");
		m_Cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		// The glue pushes the three buttons to the right edge, with 10-pixel gaps between them.
		JPanel handleAttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		handleAttachmentsPanel.add(Box.createHorizontalGlue());
		handleAttachmentsPanel.add(m_ViewAttachment);
		handleAttachmentsPanel.add(PanelFactory.createFillerX(10));
		handleAttachmentsPanel.add(m_AddAttachments);
		handleAttachmentsPanel.add(PanelFactory.createFillerX(10));
		handleAttachmentsPanel.add(m_Cancel);
		
		m_AttachmentsPanel.add(PanelFactory.createFillerY(10));
		m_AttachmentsPanel.add(handleAttachmentsPanel);
		m_AttachmentsPanel.add(PanelFactory.createSeparatorY());

		m_BasePanel.add(m_AttachmentsPanel);
	}
	
	public void setAttachments(ArrayList<CDecodedImage> list) {
		// Ignored if the table has not been built yet. fireTableDataChanged makes the view redraw
		// every row from the new list.
		if(m_AttachmentsTable != null) {
			((TableModelImages)m_AttachmentsTable.getModel()).setData(list);
			((TableModelImages)m_AttachmentsTable.getModel()).fireTableDataChanged();
		}
	}
	
	@Override
	protected void onOK() {
		
	}

	@Override
	protected void onCancel() {
		// dispose() closes the dialog. The next use needs a new instance, filled again with
		// setAttachments and setParentDialog.
		this.dispose();
	}

	@Override
	protected int getHelpCode() {
		// Returns help code 0 to RxDialog.
		return 0;
	}

	public void setParentDialog(CloudSenderDlg cloudSenderDlg) {
		m_parentDialog = cloudSenderDlg;
	}

	/**
	 * Keeps letters, digits, '.', '-', '_' and space, and replaces every other character with '_',
	 * so the length stays the same. For example, "a/b:c.txt" becomes "a_b_c.txt", which stops a
	 * path separator in the name from leaving the temp directory.
	 */
	private static String toFileNameComponent(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for(int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if(Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_' || ch == ' ') {
				sb.append(ch);
			}
			else {
				sb.append('_');
			}
		}
		return sb.toString();
	}

}
