package garrerex;

/**
 * An object implementing this interface can register itself to a {@link Unit} as a listener and be informed of any firmware-update events.
 *
 */
public interface FirmwareUpdateListener {    
    
    /** 
     * Called when an event occurs. 
     * @param loopState Main Step counter, needed to calculate the progress in %. 
     * @param loopStateCount Main Limit for the Steps, needed to calculate the progress in %. 
     * @param status Status text provided by the BuildType etc.
     * @param error Error flag.
     * @param lastPortion Use this for the very last call of the FunctionPointer.
     * @return True if user wants to cancel (possible with Blocks only).
     */
    public boolean updateProgressed (int loopState, int loopStateCount, String status, boolean error, boolean lastPortion );
    
    /** 
     * @return The FirmwareUpdate-Progress in %.
     */
    public int getProgressValue();

}
