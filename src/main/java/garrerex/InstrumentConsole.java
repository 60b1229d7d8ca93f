package garrerex;

import java.io.Serializable;

/**
 * This interface contains information retrieved from a BC_InstrumentConsole object. 
 * This is sent only in response to a Library request
 * 
 */
public interface InstrumentConsole extends Serializable {
	/**
	 * Possible values of getConsoleType().
	 */
	public static final int TYPE_DOCTOR = 1;
	public static final int TYPE_ASSISTANT = 2;
	public static final int TYPE_VIRTUAL = 3;
	
	/** 
	 * This method should be executed before using any get methods. 
	 * @return The number of slots available.
	 */
	int getSlotCount();
	
	/**
	 * Method for obtaining the ids of the Slots present in the InstrumentConsole.
	 * @return A list of the Slots available.
	 */
	int[] getSlotIds();
	
	/** 
	 * Method for determining if the slot id is active on the console.
	 * @param slotId The slot id.
	 * @return True if the slot id is active, otherwise false. 
	 */
	boolean containSlotId(int slotId);
	
	/**
	 * @return Get the console type, Doctor,Assistant or Virtual. 
	 */
	int getConsoleType();
	
	/** 
	 * @param slotId The slot id.
	 * @return The instrument code for the slot id given. 
	 */
	int getInstrCodeForSlot(int slotId);
	
	/** 
	 * @return Returns the active instrument slot id. 
	 */
	int getActiveInstrumentSlot();

	/**
	 * Returns the value for the parameter of the given instrument located in the console slot.
	 * @param slotId The slot id you wish to obtain the parameters for.
	 * @param parameter The parameter you wish to obtain.
	 * @return The value for the parameter
	 */
	int getInstrParameterForSlot(int slotId, int parameter);
	
	/**
	 * Set a value for the parameter of the given instrument located in the console slot.
	 * @param slotId The slot id.
	 * @param name The name of the parameter.
	 * @param value The value of the parameter.
	 */
	void setInstrParameterForSlot(int slotId, ParameterName name, int value);
}
