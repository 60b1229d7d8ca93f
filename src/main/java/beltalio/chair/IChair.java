package beltalio.chair;

import javax.swing.JPanel;

/**
 * Interface to all chairs implementation.
 */
public interface IChair {
 		
	/**
	 *  Resets the chair movement values.
	 */
	public void clear();
	
	/**
	 *  Sets seat height.
	 *  
	 *  @param value seat height in mm.
	 */
    public void setSeatHeight(double value);
	
	/**
	 *  Rotates backrest and makes corresponding transformations for
	 *  armA, armB and cushion.
	 *  
	 * @param value rest angle in degrees.
	 */
    public void setBackrestAngle(double value);
	
	/**
	 * Rotates legrest.
	 * 
	 * @param value rest angle in degrees.
	 */
    public void setLegrestAngle(double value);
    
	/**
	 * Set JJL headrest position.
	 * 
	 * @param pos headrest position.
	 */
	public void setHeadrestPositionJJL(int[] pos);

	/**
	 * Set MD/SC headrest position.
	 * 
	 * @param values headrest position.
	 */
	public void setHeadrestPosition(int[] values);

	/**
	 * Lamp on/off.
	 * 
	 * @param value light level, 0 means off.
	 */
    public void setOperationLightLevel(int value);
    
	/**
	 * Suction on/off.
	 * 
	 * @param value suction status.
	 */
    public void setSuction(boolean value);    
    
    /**
     * Sets current flushing state.
     * @param value new flushing state.
     */
    public void setFlushStatus(int value);
     
    /**
     Return itself.
     @return the chair panel.
     */
	public JPanel getPanel();
	
}
