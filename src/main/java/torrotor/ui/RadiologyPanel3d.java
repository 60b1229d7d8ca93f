/*
 * Radiology findings panel for the 3D module, with an odontogram on top, the findings panel on the
 * left and the inherited menu root pane in the center. It registers itself with the inherited
 * controller under view id 101. It turns its controls on or off from
 * RadiologyTools.containSingleImageOrStack applied to the image list it is given. Its table is set
 * to show views and 3D images.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;

import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import cyrerex.LAFConstants;

import sellemex.types.CImage;

@SuppressWarnings("serial")
public class RadiologyPanel3d extends RadiologyPanel {
	Img3DModule m_module3d;

	/** Used for setting up panel dimensions in X direction */
	private final static int PANEL_TOTAL_WIDTH = 650;

	public RadiologyPanel3d(DentalRecord dr, Img3DModule module) {
		super(dr, 2);
		m_module3d = module;
		m_controller.registerRadiologyView(101, this);
		
        // Fixed size of 650 by 700; the tooth graphics below reuse the same width.
        LayoutTools.setComponentSize(this, PANEL_TOTAL_WIDTH, 700);
		
	}
	
	@Override
	protected void createGUI() {
		setLayout(new BorderLayout());
		setBackground(LAFConstants.TAB_BLUE);
		createAndRegisterPanes(m_moduleID);
		
		// Left side ==> contains findings panel
        JPanel panelFindings = createFindingsPanel();

        // Upper side ==> contains teeth graphics
        JPanel teethPanel = createToothGraphics(m_DR);
        // createToothGraphics may return null, and then the sizing is skipped, although the result
        // is still passed to wrapIntoBorderPanel.
        if (teethPanel != null) {
            teethPanel.setAlignmentY(Component.TOP_ALIGNMENT);
            teethPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
            LayoutTools.setComponentSize(teethPanel, PANEL_TOTAL_WIDTH, teethPanel.getPreferredSize().height);
        }
        JPanel labeledTeeth = wrapIntoBorderPanel(teethPanel, ResImg.L_ODONTOGRAM);
        add(labeledTeeth, BorderLayout.NORTH);
        
        JPanel labeledFindings = wrapIntoBorderPanel(panelFindings, ResImg.L_RADIOLOGICAL_FINDINGS);
        add(labeledFindings, BorderLayout.WEST);
        
        add(m_menuRootPane, BorderLayout.CENTER);
        
		revalidate();
	}

	/**
	 * Passes the result of the single-image-or-stack test for the given list straight to enableUI.
	 */
	public void imgListChanged(LinkedList<CImage> imageList) {
		boolean enableUI = RadiologyTools.containSingleImageOrStack(imageList);
		enableUI(enableUI);
	}
	
	/**
	 * Table shows views and 3D images and hides the full image list and studies.
	 */
	public RadiologyTableModel.ModelProperties getTableProperties() {
		RadiologyTableModel.ModelProperties props = new RadiologyTableModel.ModelProperties();
		props.showAllImages = false;
		props.showViews = true;
		props.show3dImages = true;
		props.showStudies = false;
		
		return props;
	}

	/**
	 * Returns one toolbar button, the free-text button from the base class.
	 */
	@Override
	protected AbstractButton[] createToolbarButtons(){
		JButton createGroupBtn = new JButton(ResImg.L_CREATE_GROUP);
		createGroupBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

			}
		});
		
		JButton btnFreeText = createFreeTextButton();
		AbstractButton[] btns = { btnFreeText };
		return btns;
	}
}
