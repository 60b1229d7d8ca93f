/*
 * Modal dialog that edits one template image's type, void flag, orientation, alignment, tooth
 * mask, exposure order and send order. All controls work on m_Temp, a separate TemplateImage built
 * from the image's data, and only onOK writes the chosen values back into the real image; Cancel
 * closes without writing. Each radio button carries its stored value as its action command, which
 * its action parses and writes into m_Temp.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;

import sellemex.types.CTemplateImage;
import sellemex.typesg.TemplateImage;

public class TemplateParamDlg extends RxDialog
{
	private CTemplateImage m_CTemplateImage;
	private final ToothRangePanel m_ToothRangePanel;
	/**
	 * Working object edited by all panels; the real image is only changed in onOK.
	 */
	private final TemplateImage m_Temp;
	private final RxTextField m_ExpOrderField;
	private final RxTextField m_SendOrderField;
	private JCheckBox m_CheckVoid;
	/**
	 * Konstruktor
	 * 
	 */
	public TemplateParamDlg(JDialog owner, Component source, CTemplateImage ctemplateImage, int maxExpOrder)
	{
		super(owner, AdmText.L_TEMPLATE_PARAM_DLG_TITLE, true, true);
		m_CTemplateImage = ctemplateImage;
		m_Temp = new TemplateImage(m_CTemplateImage.getTemplateImage());
		m_ToothRangePanel = new ToothRangePanel(m_Temp.getToothMask());
		// Order fields are one character wide, two when the highest order has two digits.
		int txtLength  = 1;
		if (maxExpOrder >= 10)
			txtLength = 2;
		m_ExpOrderField = new RxTextField(txtLength, 4);
		// The caller's maxExpOrder is the highest value both order fields allow; the template
		// editor passes its image count.
		m_ExpOrderField.setMaxValue(maxExpOrder);
		m_ExpOrderField.addMinMaxFocusListener(this);
		m_ExpOrderField.setText(Integer.toString(m_Temp.getExposureOrder()));
		
		m_SendOrderField = new RxTextField(txtLength, 4);
		m_SendOrderField.setMaxValue(maxExpOrder);
		m_SendOrderField.addMinMaxFocusListener(this);
		m_SendOrderField.setText(Integer.toString(m_Temp.getSendOrder()));
		
		create_GUI();
		// source may be null, in which case no relative placement is made.
		if (source != null)
			setLocationRelativeTo(source);
	}

	/**
	 * die Komponenten zusammenbauen
	 *
	 */
	protected void create_GUI()
	{
		Container contentPane = getContentPane();
		JPanel paramPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		paramPanel.add(Box.createHorizontalGlue());
		
		JPanel typePanel = createImageTypePanel();
		paramPanel.add(typePanel);
		int imgSize = 100;
		// The orientation panel gets m_Temp, so orientation choices land in the working object,
		// not the real image.
		JPanel orPanel = new OrientationPanel(m_Temp, imgSize, null);
		paramPanel.add(orPanel);
		JPanel alPanelX = createAlignmentPanelX();
		paramPanel.add(alPanelX);
		JPanel alPanelY = createAlignmentPanelY();
		paramPanel.add(alPanelY);
		
		
		JPanel orderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel expOrderPanel = createExposureOrderPanel();
		orderPanel.add(expOrderPanel);
		JPanel sendOrderPanel = createSendOrderPanel();
		orderPanel.add(sendOrderPanel);
		paramPanel.add(orderPanel);
		
		JComponent[] comp = { typePanel, orPanel, alPanelX, alPanelY, orderPanel};
		LayoutTools.makeSameSize(comp, (short) 2);

		JComponent[] comp2 = { typePanel, orderPanel };
		LayoutTools.makeSameSize(comp2, (short) 4);

		paramPanel.add(Box.createHorizontalGlue());
		paramPanel.setAlignmentX(0.5f);
		m_ToothRangePanel.setAlignmentX(0.5f);
		contentPane.add(paramPanel);
		contentPane.add(PanelFactory.createFillerY());
		contentPane.add(m_ToothRangePanel);
		contentPane.add(PanelFactory.createFillerY());
		JPanel okCancelPanel = createOkCancelPanel();
		okCancelPanel.setAlignmentX(0.5f);
		contentPane.add(okCancelPanel);
		this.pack();
	}
	
	
	/**
	 * OK
	 * 
	 */
	protected void onOK()
	{
		// Values are copied from m_Temp to the real TemplateImage only here, one field at a time.
		TemplateImage tmp = m_CTemplateImage.getTemplateImage();
		tmp.setAlignmentX(m_Temp.getAlignmentX());
		tmp.setAlignmentY(m_Temp.getAlignmentY());
		// Orientation is kept only for image type 3, the value paired with the intraoral label in
		// createImageTypePanel; every other type stores 0.
		if (m_Temp.getImageType() == 3)
			tmp.setOrientation(m_Temp.getOrientation());
		else
			tmp.setOrientation(0);		
		// The image type is set through the CTemplateImage itself, while the other values go to
		// its TemplateImage.
		m_CTemplateImage.setImageType(m_Temp.getImageType());
		tmp.setToothMask(m_ToothRangePanel.getToothMask());
		// An order field whose text does not parse as an integer, for example an empty one, leaves
		// that stored order unchanged.
		try
		{
			tmp.setExposureOrder(Integer.parseInt(m_ExpOrderField.getText()));			
		} catch (NumberFormatException ex) {}
		try
		{
			tmp.setSendOrder(Integer.parseInt(m_SendOrderField.getText()));			
		} catch (NumberFormatException ex) {}
		// Void is applied after the orders, so a void image always ends with exposure order 0
		// whatever was typed, while its send order keeps the typed value.
		if (m_CheckVoid.isSelected())
		{
			tmp.setIsVoid(1);
			tmp.setExposureOrder(0);
		}
		else
			tmp.setIsVoid(0);
		dispose();
	}
	
	protected void onCancel()
	{
		dispose();
	}
	
	protected int getHelpCode()
	{
		return 0;
	}

	/**
	 * das Panel mit den verschiedenen Optionen für den Bildtyp erzeugen
	 * @return
	 */
	private JPanel createImageTypePanel()
	{
        String[] labels = {RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		// types[n] is the stored value for labels[n], panoramic 1 through CBCT 5. If the current
		// type matches none of them, for example 0, no button starts selected.
		int[] types = {1, 2, 3, 4, 5};
		JRadioButton[] rbImageTypes = new JRadioButton[types.length];
		for (int n = 0; n < types.length; n++)
		{
			Action action = new AbstractAction(labels[n])
			{
				public void actionPerformed(ActionEvent e)
				{
					// The action command is the type number put under the command key below, so
					// parsing it yields types[n].
					String strCmd = e.getActionCommand();
					m_Temp.setImageType(Integer.parseInt(strCmd));
					getContentPane().repaint();
				}
			};
			// "ActionCommandKey" is the value of Action.ACTION_COMMAND_KEY, which makes the button
			// report this string as its action command.
			action.putValue("ActionCommandKey", Integer.toString(types[n]));
			rbImageTypes[n] = new JRadioButton(action);
			if (m_Temp.getImageType() == types[n])
				rbImageTypes[n].setSelected(true);
		}
		JPanel panel = PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, rbImageTypes);
		panel.add(Box.createVerticalGlue());
		// The void box starts checked for any nonzero void flag and is read only in onOK.
		m_CheckVoid = new JCheckBox(AdmText.L_VOID, m_Temp.getIsVoid() != 0);
		panel.add(m_CheckVoid);
		return panel;		
	}

	
	/**
	 * das Panel für die Belichtungsreihenfolge
	 * @return
	 */
	private JPanel createExposureOrderPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_EXPOSURE_ORDER));
		panel.add(Box.createHorizontalGlue());
		panel.add(m_ExpOrderField);
		m_ExpOrderField.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	/**
	 * das Panel für die Versendereihenfolge
	 * @return
	 */
	private JPanel createSendOrderPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SEND_ORDER));
		panel.add(Box.createHorizontalGlue());
		panel.add(m_SendOrderField);
		m_SendOrderField.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}
	
	/**
	 * das Panel mit den Optionen für die horizontale Ausrichtung erzeugen
	 * @return
	 */
	private JPanel createAlignmentPanelX()
	{   
        String[] labels = {AdmText.L_ALIGN_LEFT, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_RIGHT};
        // Stored values differ from button order: left is 1, center 0, right 2.
        int[] types = {1, 0, 2};
        JRadioButton[] rbAlignments =  new JRadioButton[types.length];
        for (int n = 0; n < types.length; n++)
        {
            Action action = new AbstractAction(labels[n]) {
                public void actionPerformed(ActionEvent e) {
                    String strCmd = e.getActionCommand();
                    m_Temp.setAlignmentX(Integer.parseInt(strCmd));
                    getContentPane().repaint();
                    }
                };
            action.putValue("ActionCommandKey", Integer.toString(types[n]));
            rbAlignments[n] = new JRadioButton(action);
            if (m_Temp.getAlignmentX() == types[n])
                rbAlignments[n].setSelected(true);
            }
        return PanelFactory.createRadioButtonPanel(ImagingLabels.L_AlignmentX, rbAlignments);
		}


	/**
	 * das Panel mit den Optionen für die vertikale Ausrichtung erzeugen
	 * @return
	 */
	private JPanel createAlignmentPanelY()
	{   
        String[] labels = {AdmText.L_ALIGN_TOP, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_BOTTOM};
        // Same mapping as the horizontal panel: top is 1, center 0, bottom 2.
        int[] types = {1, 0, 2};
        JRadioButton[] rbAlignments =  new JRadioButton[types.length];
        for (int n = 0; n < types.length; n++)
        {
            Action action = new AbstractAction(labels[n]) {
                public void actionPerformed(ActionEvent e) {
                    String strCmd = e.getActionCommand();
                    m_Temp.setAlignmentY(Integer.parseInt(strCmd));
                    getContentPane().repaint();
                    }
                };
            action.putValue("ActionCommandKey", Integer.toString(types[n]));
            rbAlignments[n] = new JRadioButton(action);
            if (m_Temp.getAlignmentY() == types[n])
                rbAlignments[n].setSelected(true);
            }
        return PanelFactory.createRadioButtonPanel(ImagingLabels.L_AlignmentY, rbAlignments);
        }
}
