/*
 * Non-modal dialog that lists the slice positions of outline planes as buttons, lets the user step
 * between them or delete one, and then grows a region from them or aborts. Annotation events feed
 * it: annotationChangePerformed reads the planes from the event source, sorts their keys and
 * rebuilds the button list through updatePlanePanel, which also records which entry matches the
 * current slice. m_Slices and m_ArrayPositionOfSlice are the shared state that the wheel listener
 * and the delete button read to pick a slice, and each slice change or deletion is handed to the
 * ActionController.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.res.ResImg3D;

public class FreeRegionGrowDlg extends RxDialog implements AnnotationChangeListener
{
	/**
	 * Module the planes belong to; it is taken from the annotation controller on each non-empty
	 * update and passed to every slice change request, and stays null until the first such update.
	 */
	private String					m_TargetModule	= null;
	protected ActionController		m_Controller;
	JPanel							m_PlanePanel;
	JButton							m_DeleteButton;
	/**
	 * Index into m_Slices of the entry equal to the current slice, or -1 when none matches or the
	 * list was cleared; the delete button and the wheel treat -1 as no selection.
	 */
	int								m_ArrayPositionOfSlice	= -1;
	/**
	 * Sorted slice numbers of the listed planes, in the same order as the buttons in m_PlanePanel;
	 * null until the first update, which the wheel listener checks for.
	 */
	int[]							m_Slices				= null;
	private Color					m_BackgroudColor		= Color.RED;

	public FreeRegionGrowDlg(final Frame frameParent, final ActionController controller)
	{
		super(frameParent, "Manual Segmentation", false, true, true);

		setHelpText(ResImg3D.TIP_MANUAL_SEGMENTATION);

		m_Controller = controller;

		// The widgets are built later on the event dispatch thread, so m_PlanePanel,
		// m_DeleteButton and the relabelled OK button do not exist yet when the constructor
		// returns.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				createGUI();
			}
		});
	}

	private void createGUI()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PlanePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JScrollPane scroll = new JScrollPane(m_PlanePanel);

		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);

		basePanel.add(scroll);

		PanelFactory.setTitleBorder(basePanel, "Outlines");
		PanelFactory.setDockedLookAndFeel(basePanel);
		basePanel.setOpaque(false);
		m_PlanePanel.setOpaque(false);
		scroll.setPreferredSize(new Dimension(280, 260));

		m_DeleteButton = new JButton(ResImg.L_DELETE);
		m_DeleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				// Nothing is deleted unless some listed plane matches the current slice.
				if (m_ArrayPositionOfSlice >= 0)
					m_Controller.deleteFreeRegionPlane(m_Slices[m_ArrayPositionOfSlice]);
			}
		});

		m_DeleteButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		PanelFactory.createRoundShadedBorder(m_DeleteButton);

		MouseWheelListener m_MouseWheelListener = new MouseWheelListener()
		{
			public void mouseWheelMoved(final MouseWheelEvent mwe)
			{
				if (m_Slices == null)
					return;

				int slice;

				// Forward rotation asks for the next higher listed slice, starting at the first
				// entry when none is selected; backward asks for the previous one, starting at the
				// last. At either end the wheel does nothing. For slices [5, 12, 30] with 12
				// selected, forward asks for 30 and backward for 5.
				if (mwe.getWheelRotation() > 0)
				{
					if (m_ArrayPositionOfSlice < 0)
					{
						slice = m_Slices[0];
						m_Controller.sliceChange(slice, m_TargetModule,false);
					}
					else if (m_ArrayPositionOfSlice < m_Slices.length - 1)
					{
						slice = m_Slices[m_ArrayPositionOfSlice + 1];
						m_Controller.sliceChange(slice, m_TargetModule,false);
					}
				}
				else
				{
					if (m_ArrayPositionOfSlice < 0)
					{
						slice = m_Slices[m_Slices.length - 1];
						m_Controller.sliceChange(slice, m_TargetModule,false);
					}
					else if (m_ArrayPositionOfSlice > 0)
					{
						slice = m_Slices[m_ArrayPositionOfSlice - 1];
						m_Controller.sliceChange(slice, m_TargetModule,false);
					}
				}
			}
		};
		addMouseWheelListener(m_MouseWheelListener);

		createOkCancelPanel();

		JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setOpaque(false);

		m_ButtonOK.setText("Create Region");
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_DeleteButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ButtonOK);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ButtonCancel);
		addPanel.add(Box.createHorizontalStrut(8));
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		m_OutermostPanel.add(basePanel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(addPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		Dimension d = m_ButtonOK.getPreferredSize();
		d.width = 100;
		m_ButtonOK.setPreferredSize(d);
		setSize(300, 450);
	}

	private void updatePlanePanel(Object[] arr)
	{
		m_PlanePanel.removeAll();

		m_Slices = new int[arr.length];
		m_ArrayPositionOfSlice = -1;

		// The controller's slice position is rounded to the nearest whole slice before matching,
		// e.g. 12.6 becomes 13 and 12.4 becomes 12.
		int currentSlice = (int) (m_Controller.getCurrentSlice(m_TargetModule) + 0.5);

		int ind = 0;
		for (Object i : arr)
		{
			Action action = new AbstractAction()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// Each button carries its own slice number as action command, so the same
					// listener body serves every button.
					int slice = Integer.valueOf(e.getActionCommand());
					m_Controller.sliceChange(slice, m_TargetModule, false);
				}
			};

			JPanel p = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			p.add(Box.createHorizontalGlue());

			JButton b = new JButton(action);
			b.setText(i.toString());
			b.setActionCommand(i.toString());

			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			PanelFactory.createRoundShadedBorder(b);

			p.add(b);
			p.add(Box.createHorizontalGlue());

			int slice = Integer.valueOf(i.toString());
			// Only the row matching the current slice is painted opaque in the module color; all
			// other rows stay transparent.
			if (slice == currentSlice)
			{
				m_ArrayPositionOfSlice = ind;
				p.setBackground(m_BackgroudColor);
				p.setOpaque(true);
			}
			else
				p.setOpaque(false);

			m_Slices[ind] = slice;
			m_PlanePanel.add(p);
			ind++;
		}
		// Revalidates the dialog after its children were replaced, so the new list is laid out and
		// shown.
		validate();
		repaint();
	}

	public void annotationChangePerformed(final AnnotationChangeEvent event)
	{
		String targetModule = event.getModuleKey();
		int id = event.getID();

		// Only event ids 8 and 5 touch the list; every other event is ignored.
		if (id == 8 || id == 5)
		{
			AnnotationController ac = (AnnotationController) event.getSource();
			HashMap<Integer, FreeROI2D> planes = ac.getFreeRegionPlanes();

			if (!planes.isEmpty())
			{
				m_TargetModule = ac.getCurrentFreeRegionModule();

				// Module X is highlighted red, Y green, and any other module blue.
				if (m_TargetModule.equals("X"))
					m_BackgroudColor = Color.RED;
				else if (m_TargetModule.equals("Y"))
					m_BackgroudColor = Color.GREEN;
				else
					m_BackgroudColor = Color.BLUE;

				Set<Integer> keys = planes.keySet();
				Object arr[] = keys.toArray();
				// The keys are Integers, so the sort uses their natural ascending order, e.g. {30,
				// 5, 12} becomes [5, 12, 30]; the wheel stepping relies on this order.
				Arrays.sort(arr);

				updatePlanePanel(arr);

				// Creating a region needs at least two planes, so OK stays disabled while only one
				// exists.
				if (planes.size() < 2)
					m_ButtonOK.setEnabled(false);
				else
					m_ButtonOK.setEnabled(true);
			}
			else
			{
				// With no planes the rows and the selection are cleared, but m_Slices keeps its
				// previous contents.
				m_PlanePanel.removeAll();
				m_ArrayPositionOfSlice = -1;
				m_ButtonOK.setEnabled(false);
				validate();
				repaint();
			}
			
		}
	}

	@Override
	protected void onOK()
	{
		// Clears the rows and selection first so no slice stays selected, then has the controller
		// grow the region.
		m_PlanePanel.removeAll();
		m_ArrayPositionOfSlice = -1;

		m_Controller.growCurrentFreeRegion();
		m_ButtonOK.setEnabled(true);
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	@Override
	public void onCancel()
	{
		m_PlanePanel.removeAll();
		m_ArrayPositionOfSlice = -1;
		// Same clean-up as onOK, but the controller aborts the grow instead of running it.
		m_Controller.abortFreeRegionGrow();
		m_ButtonOK.setEnabled(true);
		dispose();
	}

	public String getModuleKey()
	{
		return null;
	}
}
