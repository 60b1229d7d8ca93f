/*
 * Administers study templates in a panel that shows a list of template descriptions, a large
 * layout preview beside it, and New, Update and Inactivate buttons. Templates come from the
 * imaging proxy when loadTemplates is called. They are kept in one list that the list model reads
 * directly, so list rows and list entries share indices. Selecting a row shows that template in
 * the preview. Adding, editing and inactivating each go through the proxy first, change the local
 * list only after the call succeeds, and then notify the model or replace it so the rows match.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CTemplate;
import sellemex.typesg.Template;

import solmetra.types.CUser;

public class StudyTemplatePanel extends RxPanel
{
	private IImagingProxy				m_ImagingProxy;
	private IRxApplication			 	m_App;
	private Frame 						m_Owner;
	/**
	 * Index i here is row i of the template list. Every change to this list must be followed by a
	 * model notification or a new model.
	 */
	private ArrayList<CTemplate>		m_arrCTemplates;

	private JList						m_TemplateList;
	private TemplateListModel			m_ListModel;

	private TemplatePreviewPanel		m_TemplatePanel;



	public StudyTemplatePanel(Frame owner, IRxApplication app,
							  IImagingProxy imagingProxy)
	{
		super(BoxLayout.Y_AXIS, null);
		m_Owner 		 = owner;
		m_ImagingProxy 	 = imagingProxy;
		m_App 			 = app;

		create_GUI();
	}
	
	/**
	 * Must be called after construction to fill the list. If the fetch fails, the error is logged
	 * and shown, and the list keeps its earlier contents; before the first success that is null,
	 * which the model shows as empty.
	 */
	public void loadTemplates()
	{
		try
		{
			m_arrCTemplates = m_ImagingProxy.selectCTemplates();
		}
		catch ( Throwable e)
		{
			String	msg		= AdmText.E_MSG_TEMPLATE_SELECT_FAILED + "\n" + e.getMessage();
			RxLogWriter.writeLogMsg(msg,true);
			JOptionPane.showMessageDialog(m_Owner,msg, 	RxText.T_ERR_DB,
											JOptionPane.ERROR_MESSAGE);
		}


		m_ListModel = new TemplateListModel();
		m_TemplateList.setModel(m_ListModel);
		// The listener is attached to the JList itself, so it stays in place when onInactivate
		// swaps in a new model.
		m_TemplateList.addListSelectionListener(new TemplateListListener());

		if ( m_arrCTemplates != null && m_arrCTemplates.size() > 0 )
		{
			// Selecting the first row fires the listener, which puts that template into the
			// preview.
			m_TemplateList.setSelectedIndex(0);
		}
	}

	//###############################################################################
	//	 Private Methods
	//	   GUI Components
	//###############################################################################

	private void create_GUI()
	{
		JPanel panel;
		JScrollPane sp;

		this.add( PanelFactory.createFillerY());

		panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_TemplateList = new JList();
		sp = new JScrollPane();
		sp.getViewport().add(m_TemplateList);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add( sp );

		m_TemplatePanel = new TemplatePreviewPanel();
		// The preview is 1024 by 768 by default. Small X mode sets the width to 800 and small Y
		// mode sets the height to 600, so for example the preview is 800 by 768 when only X is
		// small.
		int sx = 1024;
		if ( m_App.isInSmallXMode() )
		{
			sx = 800;
		}

		int	sy = 768;
		if ( m_App.isInSmallYMode() )
		{
			sy = 600;
		}

		Dimension d	= new Dimension( sx, sy);
		JComponent tp = m_TemplatePanel.getMainPanel();
		tp.setPreferredSize(d);
		tp.setBorder(BorderFactory.createEtchedBorder());
		panel.add( tp);

		Dimension d1	 = sp.getMaximumSize();
		// The list column is 200 pixels wide and as tall as the preview.
		d1.height = d.height;
		d1.width  = 200;
		sp.setPreferredSize(d1);

		this.add(panel);
		this.add( PanelFactory.createFillerY());
		this.add( PanelFactory.createFillerY());
		addButtonPanel();
		this.add( PanelFactory.createFillerY());
	}

	private void addButtonPanel()
	{
		Action				actionAdd;
		Action				actionUpdate;
		Action				actionInactivate;
		JButton				buttonAdd;
		JButton				buttonUpdate;
		JButton				buttonInactivate;
		JPanel				buttonPanel;

		actionAdd = new AbstractAction(RxText.L_NEW)
		{
			public void actionPerformed(ActionEvent e)
			{
				onAdd();
			}
		};
		actionUpdate = new AbstractAction(RxText.L_UPDATE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onUpdate();
			}
		};
		actionInactivate = new AbstractAction(RxText.L_INACTIVATE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onInactivate();
			}
		};

		buttonAdd 		= new JButton(actionAdd);
		buttonUpdate	= new JButton(actionUpdate);
		buttonInactivate = new JButton(actionInactivate);

		JComponent[] components = { buttonAdd, buttonUpdate, null, buttonInactivate };
		LayoutTools.makeSameSize(components, (short) 4);
		buttonPanel = PanelFactory.createButtonPanel(components);

		this.add(buttonPanel);
	}



	//###############################################################################
	//	 Private Methods
	//	   Button Listener
	//###############################################################################

	private void onAdd()
	{
		String		strDescription 	= JOptionPane.showInputDialog( m_Owner,
													RxText.L_DESCRIPTION,
													AdmText.L_ADD_NEW_TEMPLATE,
													JOptionPane.PLAIN_MESSAGE );

		// A cancelled dialog gives null and an empty entry gives length 0; both end the add
		// without any change.
		if ( strDescription == null || strDescription.length() == 0 )
		{
			return;
		}

		if ( templateExists( strDescription, AdmText.L_ADD_NEW_TEMPLATE ) )
		{
			return;
		}

		//  create the new template
		Template template 		= new Template();
		template.setDescription( strDescription );

		CTemplate				ctemplate 		= new CTemplate( template);

		TemplateEditorDlg 		templateEditorDlg 	= new TemplateEditorDlg(m_App, m_Owner, ctemplate);
		templateEditorDlg.setVisible(true);
		// A return value of 0 is the only case in which the new template is saved; any other value
		// discards it.
		if ( templateEditorDlg.getReturnValue() == 0 )
		{
			try
			{
				// The template returned by the insert, not the local one, is the one that gets
				// listed.
				ctemplate 		= m_ImagingProxy.insertCTemplate( ctemplate );
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The size is read before the append, so it equals the new row's index, for example 3
			// when three templates were listed. Selecting that last row then shows the new
			// template in the preview.
			int 	index 	 = m_arrCTemplates.size();
			m_arrCTemplates.add(ctemplate);
			m_ListModel.elementAdded(index);
			m_TemplateList.setSelectedIndex( m_arrCTemplates.size() - 1);
		}
	}

	private void onUpdate()
	{
		//	test, if a element is selected
		int 					index = m_TemplateList.getSelectedIndex();
		if ( index < 0 )
		{
			return;
		}

		//  update the selected template
		CTemplate				ctemplate 		= m_arrCTemplates.get(index);
		// The editor works on a clone, so the listed template stays unchanged if the dialog is
		// cancelled or the update fails. Both the old state and the edited state are sent to the
		// proxy.
		CTemplate				new_ctemplate	= ctemplate.cloneTemplate();

		TemplateEditorDlg 			templateEditorDlg = new TemplateEditorDlg(m_App, m_Owner, new_ctemplate);
		templateEditorDlg.setVisible(true);
		if (templateEditorDlg.getReturnValue() == 0 )
		{
			try
			{
				new_ctemplate 		= m_ImagingProxy.updateCTemplate(ctemplate, new_ctemplate);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			m_arrCTemplates.set( index, new_ctemplate);
			// The selected row does not change here, so the listener would not fire. The preview
			// is therefore refreshed directly, and the row label is refreshed through
			// elementChanged.
			m_TemplatePanel.setTemplateLayout(new_ctemplate);
			m_ListModel.elementChanged(index);
		}
	}

	private void onInactivate()
	{
		//	test, if a element is selected
		int 					index = m_TemplateList.getSelectedIndex();
		if ( index < 0 )
		{
			return;
		}

		//	verification
		CTemplate				ctemplate 		= m_arrCTemplates.get(index);
		Template 				template 		= ctemplate.getTemplate();

		String					msg = RxText.L_INACTIVATE + "   " + template.getDescription() + "?";
		int 					opt = JOptionPane.showConfirmDialog(this, msg,
																	RxText.L_INACTIVATE,
																	JOptionPane.YES_NO_OPTION,
																	JOptionPane.QUESTION_MESSAGE );
		if (opt != JOptionPane.YES_OPTION)
		{
			return;
		}

		CUser 			cuser	 		= m_App.getCurrentUser();
		// The fields are modified on a copy, since the old state is passed with the new one and
		// the listed template must stay unchanged if the update fails.
		Template 		oldTemplate		= template;
		template						= new Template(oldTemplate);

		// status 5: inactive
		template.setStatus( 5 );
		// Both update timestamps are sent as 0, and the current user's person ID is sent as the
		// updater. Only the copy carries these values.
		template.setUpdatedDate( 0 );
		template.setUpdatedTime( 0 );
		template.setUpdatedBy( cuser.getPersonID() );

		try
		{
			m_ImagingProxy.updateTemplate(oldTemplate, template);
		}
		catch ( Throwable e )
		{
			msg	= AdmText.E_MSG_TEMPLATE_UPDATE_FAILED + "\n" + e.getMessage();
			RxLogWriter.writeLogMsg(msg,true);
			JOptionPane.showMessageDialog(m_Owner,msg, 	RxText.T_ERR_DB,
											JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The entry is removed by object. Replacing the model redraws the shortened list and also
		// clears the selection, because JList drops its selection when it gets a new model. The
		// listener ignores that cleared state, so the preview keeps showing its last template.
		m_arrCTemplates.remove(ctemplate);
		this.m_ListModel = new TemplateListModel();
		this.m_TemplateList.setModel(this.m_ListModel);
		this.revalidate();
	}

	private void onSelectionChanged()
	{
		repaint();
		super.repaint();
	}



	//###############################################################################
	//	 Private Methods
	//	   Util Methods
	//###############################################################################

	private boolean templateExists(String strName, String strTitle)
	{
		// Uses an exact, case-sensitive match on the description. The scan stops at the first hit,
		// so the message appears at most once, titled with the caller's dialog title.
		boolean 	exists 		= false;

		int 		size 		= m_arrCTemplates.size();
		for ( int n = 0; !exists && n < size; n++ )
		{
			if ( strName.equals(m_arrCTemplates.get(n).getDescription()))
			{
				exists		= true;

				JOptionPane.showMessageDialog(m_Owner, AdmText.M_TEMPLATE_EXISTS,
											strTitle, JOptionPane.INFORMATION_MESSAGE);
			}
		}

		return exists;
	}


	//###############################################################################
	//	 Class
	//	   Helper Listener for Template List
	//###############################################################################

	private class TemplateListListener implements ListSelectionListener
	{
		public void valueChanged( ListSelectionEvent e )
		{
			int 		nIndex	= m_TemplateList.getSelectedIndex();
			// A cleared selection gives -1 and is skipped, so the preview still shows the previous
			// template.
			if ( nIndex >= 0 )
			{
				CTemplate ctemplate =  m_arrCTemplates.get(nIndex);
				m_TemplatePanel.setTemplateLayout( ctemplate);
				m_TemplatePanel.repaintFrame();
				onSelectionChanged();
			}
		}
	}


	/**
	 * Shows each template's description, reading straight from the shared template list; a null
	 * list counts as empty.
	 */
	private class TemplateListModel extends AbstractListModel
	{
		public Object  getElementAt(int index)
		{
			if ( m_arrCTemplates == null  )
			{
				return null;
			}

			CTemplate template = m_arrCTemplates.get(index);
			return template.getDescription();
		}


		public int getSize()
		{
			if ( m_arrCTemplates == null )
			{
				return 0;
			}

		return m_arrCTemplates.size();
		}

		/**
		 * Called after an entry is appended at nIndex so the list adds that row; elementChanged
		 * likewise redraws a single changed row.
		 */
		public void elementAdded( int nIndex)
		{
		fireIntervalAdded( this, nIndex, nIndex );
		}

		public void elementChanged( int nIndex)
		{
		fireContentsChanged( this, nIndex, nIndex );
		}

	}


	private class TemplatePreviewPanel extends MultiImageFrame
	{
		public TemplatePreviewPanel()
		{
			super(m_Owner, null);
		}
	}


}
