/*
 * Builds a horizontal bar that shows the mouth model's current selection and lets the user clear
 * it, revert it, or toggle root surface and soft tissue display for the selected teeth. The
 * constructor wires buttons and actions to the Mouth, then registers one SelectionListener that
 * keeps the indicator text, the clear button's state and tooltip, and the overlay actions in step
 * with the selection. Which buttons are added depends on whether the model is the record's own
 * model and on overlayButtonsEnabled. SelectionModeButton ties a toggle button to one
 * SelectionMode of the model.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import sytavio.enums.SelectionMode;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

public class SelectionControlPanel extends JPanel
{

	public SelectionControlPanel(DentalRecord DR, Mouth mouthmodel, boolean overlayButtonsEnabled)
	{
		final Mouth model = mouthmodel;
		// Captured once here, so revert returns to the selection as it was when the panel was
		// built, not to any later one.
		m_OriginalSelection = mouthmodel.getCurrentSelection();
		m_OverlayButtonsEnabled = overlayButtonsEnabled;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(0);
		setAlignmentY(0);

		JButton revert = new JButton(ResDR.L_REVERT_SELECTION);
		revert.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				model.setSelection(m_OriginalSelection);
			}
		});
		revert.setToolTipText(ResDR.TIP_REVERT_SELECTION);

		JButton clear = new JButton(ResDR.L_CLEAR_SELECTION);

		clear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// When the record has its menu panel, an open menu or addition selection mode
				// makes clear restore the model's initial selection instead of emptying it.
				if (DR.isMenuPanelInDR())
				{
					if (DR.getMenuPanel().isMenuOpen() || model.isInAdditionSelectionMode())
					{
						model.restoreInitialSelection();
					}
					else
					{
						model.clearSelection();
						// Clearing the record's own model also drops the restriction item; for any
						// other model the loop walks every site from FIRST up to END and hides
						// soft tissue and root surfaces.
						if (model == DR.getModel())
						{
							DR.setSelectionRestrictionItem(null);
						}
						else
						{
							for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next())
							{
								model.setShowSoftTissue(i, false);
								model.setShowRootSurfaces(i, false);
							}
						}
					}
				}
				else
				{
					model.clearSelection();
					if (model == DR.getModel())
					{
						DR.setSelectionRestrictionItem(null);
					}
					else
					{
						for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next())
						{
							model.setShowSoftTissue(i, false);
							model.setShowRootSurfaces(i, false);
						}
					}
				}
			}
		});
		clear.setToolTipText(ResDR.TIP_CLEAR_SELECTION);

		Action rootSorfacesAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				Mouth m = model;
				Selection s = m.getSelection();
				Iterator i = s.iterator();
				while (i.hasNext())
				{
					SelectionEntry se = (SelectionEntry) i.next();
					ToothSiteType t = se.getToothSite();
					// Flips root surface display for the site of each selected entry, then clears
					// the selection, which also broadcasts the change.
					m.setShowRootSurfaces(t, !m.showRootSurfaces(t));
				}
				s.clear();
			}
		};

		JButton b = (JButton) ButtonFactory.createButton(ResDR.L_SHOW_ROOT_SURFACES, "324.gif", DR, 0, 0,
			rootSorfacesAction, false, false, false, false);
		b.setToolTipText(ResDR.TIP_SHOW_ROOT_SURFACES);

		Action softTissueAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				Mouth m = model;
				Selection s = m.getSelection();
				Iterator i = s.iterator();
				while (i.hasNext())
				{
					SelectionEntry se = (SelectionEntry) i.next();
					ToothSiteType t = se.getToothSite();
					m.setShowSoftTissue(t, !m.showSoftTissue(t));
				}
				s.clear();
			}
		};

		JButton b2 = (JButton) ButtonFactory.createButton(ResDR.L_SHOW_SOFT_TISSUE, "320.gif", DR, 0, 0,
			softTissueAction, false, false, false, false);
		b2.setToolTipText(ResDR.TIP_SHOW_SOFT_TISSUE);

		final JTextField indicator = new JTextField("X");
		indicator.setEditable(false);
		// A very large maximum size lets the indicator take the spare width in the X_AXIS box
		// layout.
		indicator.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		indicator.setToolTipText(ResDR.TIP_SHOWS_CURRENT_SELECTION);
		indicator.setFont(indicator.getFont().deriveFont(Font.BOLD));

		// Registered only after clear, indicator and both actions exist, because addListener calls
		// selectionChanged at once and that sets their initial state.
		model.getSelection().addListener(new SelectionListener()
		{
			public void selectionChanged(Selection s)
			{
				if (!model.isInAdditionSelectionMode())
				{
					clear.setEnabled(!s.isEmpty());
				}
				else
				{
					clear.setEnabled(!s.isEmpty());
				}
				indicator.setText(s.asString(model));
				if (model.isInitialSelectionFrozen())
				{
					clear.setToolTipText(ResDR.TIP_RESTORE_INITIAL_SELECTION);
				}
				else
				{
					clear.setToolTipText(ResDR.TIP_CLEAR_SELECTION);
				}
				// Overlay actions stay disabled when overlay buttons were turned off; otherwise
				// they follow whether the selection is empty.
				if (m_OverlayButtonsEnabled)
				{
					rootSorfacesAction.setEnabled(!s.isEmpty());
					softTissueAction.setEnabled(!s.isEmpty());
				}
				else
				{
					rootSorfacesAction.setEnabled(false);
					softTissueAction.setEnabled(false);
				}
			}
		});

		JToggleButton surface = new SelectionModeButton(ResDR.L_SELECTION_MODE_SURFACE,
			SelectionMode.SURFACE, model);
		surface.setToolTipText(ResDR.TIP_SELECTION_MODE_SURFACE);
		JToggleButton abutment = new SelectionModeButton(ResDR.L_SELECTION_MODE_ABUTMENT,
			SelectionMode.ABUTMENT, model);
		abutment.setToolTipText(ResDR.TIP_SELECTION_MODE_ABUTMENT);
		JToggleButton pontic = new SelectionModeButton(ResDR.L_SELECTION_MODE_PONTIC, SelectionMode.PONTIC,
			model);
		pontic.setToolTipText(ResDR.TIP_SELECTION_MODE_PONTIC);

		add(new JLabel(ResDR.L_CURRENT_SELECTION));
		add(indicator);
		// The root surface button is added only for the record's own model with overlays on, and
		// revert only for other models.
		if (mouthmodel == DR.getModel() && m_OverlayButtonsEnabled)
		{
			add(b);
		}
		add(clear);
		if (mouthmodel != DR.getModel()) add(revert);
		// Caps the height at the preferred height so a vertical parent layout does not stretch the
		// bar.
		setMaximumSize(new Dimension(getMaximumSize().width, getPreferredSize().height));
	}

	/**
	 * Clicking sets this button's mode on the model, and each mode notification selects the button
	 * only when the model's mode equals its own, so buttons for different modes act as one
	 * exclusive group.
	 */
	private static class SelectionModeButton extends JToggleButton implements SelectionModeListener,
		ActionListener
	{

		public void selectionModeChanged()
		{
			setSelected(m_Model.getSelectionMode() == m_Mode);
		}

		public SelectionModeButton(String text, SelectionMode mode, Mouth model)
		{
			super(text);
			m_Mode = mode;
			m_Model = model;
			// The model keeps a reference to each button from construction on, to call
			// selectionModeChanged.
			m_Model.addListener(this);
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent ae)
		{
			m_Model.setSelectionMode(m_Mode);
		}

		private SelectionMode m_Mode;
		private Mouth m_Model;

	}

	private DentalRecord m_DR;
	private PlainSelection m_OriginalSelection;
	private boolean m_OverlayButtonsEnabled;

}
