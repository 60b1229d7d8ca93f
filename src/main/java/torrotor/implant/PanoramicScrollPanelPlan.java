package torrotor.implant;

import java.awt.Color;

import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * Panoramic scroll panel for implant planning. Its 16 frames are instances of
 * <code>PanoramicPlanPanel</code>.
 */
public class PanoramicScrollPanelPlan extends PanoramicScrollPanel {

	/**
	 * Creates the panoramic scroll panel for implant planning.
	 * @param cube cube containing the panoramic slices to draw
	 * @param orient orientation of the cube
	 * @param container the container for this visual
	 * @param controller the controller for this visual
	 * @param moduleKey key of the module
	 */
	public PanoramicScrollPanelPlan(VoxelCube cube,
								    CubeOrientation orient,
								    AbstractUI container,
								    PlanActionController controller,
								    String moduleKey) 
	{
		super(cube, orient, container, controller, moduleKey);
	}
	
	/**
	 * Creates the 16 panels of the panoramic view around the focused slice.
	 */
	protected void createPanels() { 
        // The panels cover offsets from -m_Focus up to 15 - m_Focus, which is always 16 panels.
        // For example, with a focus of 5 the range is -5..10.
        int max = 16 - m_Focus;
        for( int i = -1 * m_Focus; i < max; ++i )
		{
			// give the current slice panel its own color
			Color color;
			// Offset 0 is the focused slice and gets the main panorama color. The other panels use
			// the secondary color.
			if( i == 0 )
				color = CubeOrientation.PANORAMA;
			else
				color = CubeOrientation.SECONDARY_PANORAMA;
            
            // Every panel prints in the main panorama color, whatever its screen color.
            Color printcolor = CubeOrientation.PANORAMA;

			// instantiate the individual main panels
			// also connect listener
			PanoramicPlanPanel panel = new PanoramicPlanPanel( m_Cube, 
                                                 m_Orientation, 
                                                 m_CubeContainer, 
                                                 (PlanActionController)m_Controller,
                                                 color,
                                                 printcolor,
                                                 i,
                                                 m_ModuleKey);
            // Each panel is registered with the controller as it is created, in the same order as
            // m_Panels.
            m_Controller.addListeningPanel(panel);
			m_Panels.add( panel );
            
		}
    }

    /**
     * This registers every created panel for slice changes, so it must run after createPanels.
     */
    public void linkSliceChanges(PlanActionController controller){
        for(int i = 0; i < m_Panels.size(); ++i){
            controller.addSliceChangeListener(m_Panels.get(i));
        }
    }
	
}
