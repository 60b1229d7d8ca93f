package fenririo;

import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;
import garrerex.ParameterName;

public class InstrConsoleState implements InstrumentConsole {

    private static final Logger logger = Logger.getLogger(InstrConsoleState.class);
    
    /**
     * Reserved index value to denote "no instrument selected"
     */
    public static final int INSTR_POS_NONE = -1;
    
    public static final int DEFAULT_MAX_INSTR_COUNT = 6;
    public static final int DEFAULT_MAX_INSTR_SLOT = 5; // Doctor console, max zero based slot id
    
    /** 
     * Keep this as zero, just to make sure nurse handpieces can be put after index 5, regardless of their count
     * (even though no extra (nurse's) handpieces are initialized in the code yet..) 
     */
    public static final int DEFAULT_MAX_NURSE_INSTR_COUNT = 0; 

    // Current configured max instrument count
    private int m_curMaxInstrCount = DEFAULT_MAX_INSTR_COUNT;

    // slot-state array, represents the currently installed instruments in each slot
    protected SlotState[] m_slots = null;

    // keeps track of minimum and maximum slot indexes for this console
    private int m_minSlotIndex = 1;
    private int m_maxSlotIndex = DEFAULT_MAX_INSTR_COUNT;

    // publically readable data section.
    // These can be read, but use the access methods (if available) when setting the values
    protected int m_activeInstrSlot = INSTR_POS_NONE;
    private boolean activeInstrumentRunning = false;

    // current instrument power
    protected int m_activeInstrPower = 0;
    protected int m_activeInstrPowerRPM = 0; // current speed of microrotor
    protected int m_activeInstrId = 0; // hdi code
    public int m_activeInstrWater = 0; // spray water level for active instrument
    public int m_activeInstrAir = 0; // spray air level for active instrument

    private boolean m_cameraActive = false;
    private boolean m_camFreezed = false;
    
    private boolean m_planscanActive = false;
    private boolean m_planscanScan = false;
    private boolean m_planscanCreateModel = false;
    private boolean m_planscanStatusUp = false;
    private boolean m_planscanStatusDown = false;

    private boolean m_camSaveRequested = false;

    // parameter values
    private Hashtable<Integer, Integer> m_UnitParamValues;
    protected Hashtable<Integer, Hashtable<Integer, Integer>> m_InstrParametersPerSlot = null;

    // contains a number describing the current console type
    protected int m_consoleType = 1;

    // Drive modes, only for drills
	
    // normal drill function
	private static final int DRIVE_MODE_NORMAL 	    	= 0x00;
	
	// Stop / pause activated
	protected static final int DRIVE_MODE_STOP 		    = 0x01;
	
	// Drill switched to reverse and switched to stop
    private static final int DRIVE_MODE_STOP_REVERSE 	= 0x02;
    
	// AutoForward
    protected static final int DRIVE_MODE_AUTO_FWD		= 0x03;
    
	// AutoReverse
    protected static final int DRIVE_MODE_AUTO_REVERSE	= 0x04;


    public InstrConsoleState(int type) {
        this(type, null, null);
    }
    /**
     * Initialize (set) all possible instrument slots to "studio handpieces" (nothing installed).
     *
     * @param type
     * @param unitParams
     * @param instrParams
     */
    public InstrConsoleState(int type, Hashtable<Integer, Integer> unitParams, Hashtable<Integer, Hashtable<Integer, Integer>> instrParams){
        m_UnitParamValues = unitParams;
        m_InstrParametersPerSlot = instrParams;
        m_consoleType = type;

        // Type 2 gets zero slots with range 0..0, type 3 gets one slot with id 0, and any other
        // type gets six slots with ids 0..5.
        if (m_consoleType == 2) // assistant console
            initialize(0,0,0);
        else if (m_consoleType == 3) // virtual console
            initialize(1,0,0);
        else
            initialize(DEFAULT_MAX_INSTR_COUNT, 0, DEFAULT_MAX_INSTR_SLOT);
    }

    /**
     * Initializes this object with default values and the specified slot ranges
     *
     * @param slotCount
     * @param minId
     * @param maxId
     */
    public void initialize(int slotCount, int minId, int maxId){
        // Only the id range is compared, so a call that changes only slotCount while keeping the
        // same range leaves the slot array as it is. The field defaults (1 and 6) differ from
        // every range the constructor passes, so the first call always builds the slots.
        if (minId == m_minSlotIndex && m_maxSlotIndex == maxId){ // no changes from earlier
            return;
        }
        logger.debug("Console " + m_consoleType + " (Re)initializing...");
        // The range must be set before setInstrCount, because slot ids are derived from
        // m_minSlotIndex while the array is filled.
        m_minSlotIndex = minId;
        m_maxSlotIndex = maxId;
        setInstrCount(slotCount);
    }

    /**
     * Turns a slot id into an array index, e.g. id 3 with minimum 0 gives index 3. A negative
     * result is only logged, so callers must check the bounds themselves.
     */
    private int getSlotIdWithoutOffset(int slotId){
        int normalized = slotId - m_minSlotIndex;
        if (normalized < 0) logger.warn("InstrConsoleState: internal error: getSlotIdWithoutOffset < 0");
        return normalized;
    }

    /**
     * Turns an array index into a slot id, e.g. index 2 with minimum 0 gives id 2. An id above the
     * maximum is only logged and still returned.
     */
    private int getSlotIdWithOffset(int index){
        int normalized = index + m_minSlotIndex;
        if (normalized > m_maxSlotIndex) logger.warn("InstrConsoleState: internal error: getSlotIdWithOffset > max");
        return normalized;
    }



    /**
     * Copy all values from given InstrConsoleState instance to this object
     *
     * @param state
     */
    public void copyValues(InstrConsoleState state){
        this.m_activeInstrSlot = state.m_activeInstrSlot;
        this.m_activeInstrId = state.m_activeInstrId;
        this.m_activeInstrPower = state.m_activeInstrPower;
        this.m_activeInstrPowerRPM = state.m_activeInstrPowerRPM;
        this.m_activeInstrWater = state.m_activeInstrWater;
        this.m_activeInstrAir = state.m_activeInstrAir;

        this.activeInstrumentRunning = state.activeInstrumentRunning;

        this.m_cameraActive = state.m_cameraActive;
        this.m_camFreezed = state.m_camFreezed;
        this.m_camSaveRequested = state.m_camSaveRequested;

        this.m_planscanActive = state.m_planscanActive;
        this.m_planscanScan = state.m_planscanScan;
        this.m_planscanCreateModel = state.m_planscanCreateModel;
        this.m_planscanStatusUp = state.m_planscanStatusUp;
        this.m_planscanStatusDown = state.m_planscanStatusDown;

        for (int i = 0; i < this.m_slots.length; i++){                  
            SlotState slot = this.m_slots[i];
            SlotState stateslot = state.m_slots[i];
            slot.copyValues(stateslot);
        }
    }


    /**
     * Compares old values to the new values, and returns new events
     * 
     * @param source The source object (the connection) creating the events. Used to get timestamp, type etc.
     * @param oldState A previous state from which to compare the new state to.
     * @param insertAllEvents Used to suggest forcing all events, even if the values are not supposedly different. Useful for 
     * initializing the GUI after a new connection has succeeded. Brute force for making sure everything is refreshed.
     * @return A list, possibly empty, containing all the differences in the state that we're interested only in.
     */
    public LinkedList<DentalUnitEvent> compareAndCreateEvents(Sovereign source, InstrConsoleState oldState, boolean insertAllEvents){

        // oldState must not be null. Calling this method consumes the one-shot freeze, save and
        // PlanScan requests of this object and clears the dirty flag of every slot, so a second
        // call with the same states gives fewer events.
        LinkedList<DentalUnitEvent> events = new LinkedList<DentalUnitEvent>();

        // A change in active instrument position
        if (insertAllEvents || this.getActiveInstrumentSlot() != oldState.getActiveInstrumentSlot()){
            logger.debug("Active instrument position changed to " + this.getActiveInstrumentSlot());
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.ACTIVE_INSTR_POS_CHANGED, this.getActiveInstrumentSlot(), insertAllEvents);
            events.add(e);
        }
        // Changes in spray levels or power. 
        // These are dependant on state of instrument running (driving) boolean and actually sending spray or not.
        
        boolean isPowerOn = this.activeInstrumentRunning;
        boolean wasPowerOn = oldState.activeInstrumentRunning;
        int oldAir = oldState.m_activeInstrAir;
        int oldWater = oldState.m_activeInstrWater;
        int oldPower = oldState.getInstrPower();
        int instrType = InstrumentDefinitions.getTypeId(this.m_activeInstrId);

        // Because && binds tighter than ||, a start of driving always emits the three events. When
        // the instrument was already driving, or is of type 9 or 8, the events are emitted only if
        // air, water or power differ from oldState. insertAllEvents does not force this branch.
        if (( isPowerOn && !wasPowerOn ) || // an instrument started driving
              ((wasPowerOn && isPowerOn) || // there's a possible change in water/air/power setting for a driving instrument
              instrType == 9 || instrType == 8)
              && (oldAir != this.m_activeInstrAir || oldWater != this.m_activeInstrWater || oldPower != getInstrPower())) // relevant spray or power changes
        {
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.SPRAY_AIR_CHANGED, this.m_activeInstrAir, insertAllEvents);
            events.add(e);
            e = source.newEvent(DentalUnitEvent.Types.SPRAY_WATER_CHANGED, this.m_activeInstrWater, insertAllEvents);
            events.add(e);
            e = source.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL, this.getInstrPower(), insertAllEvents);
            events.add(e);
        } else if (( wasPowerOn && !isPowerOn ) || // there was a possible instrument driving or sending spray
                   (m_activeInstrSlot == INSTR_POS_NONE && (oldAir != this.m_activeInstrAir || oldWater != this.m_activeInstrWater || oldPower != getInstrPower()))) // there are relevant spray changes and state currently has no instrument
        {

            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.SPRAY_AIR_CHANGED, 0, insertAllEvents);
            events.add(e);
            e = source.newEvent(DentalUnitEvent.Types.SPRAY_WATER_CHANGED, 0, insertAllEvents);
            events.add(e);
            e = source.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL, 0, insertAllEvents);
            events.add(e);
        }
        
        
        // ON/OFF STATE FOR SUCTION/SYRINGE
        boolean suctionOnNow = isSuctionOn(this);
        boolean suctionOnThen = isSuctionOn(oldState);
        // Suction and syringe are derived from slot flags, not stored fields, so both states are
        // scanned by isSuctionOn and isSyringeOn.
        if (insertAllEvents || (suctionOnNow != suctionOnThen)){
            int val = suctionOnNow ? 1 : 0;
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.SUCTION_CHANGED, val , insertAllEvents);
            events.add(e);
        }
        
        boolean syringeOnNow = isSyringeOn(this);
        boolean syringeOnThen = isSyringeOn(oldState);
        if (insertAllEvents || (syringeOnNow != syringeOnThen)){
            int val = syringeOnNow ? 1 : 0;
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.SYRINGE_ACTIVE_CHANGED, val , insertAllEvents);
            events.add(e);
        }

        // handpiece's parameter changes
        for (int index = 0; index < m_slots.length; index++){
        	SlotState state = m_slots[index];
            // Resetting the flag here means each parameter change is reported once, even if the
            // caller throws away the returned list.
            if (insertAllEvents || state.isDirty()){
                logger.debug("Creating dentalunitevent for position change of " + state.getSlotIndex() + " index");
                DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.INST_PARAM_CHANGED_FOR_POSITION, state.getSlotIndex(), insertAllEvents);
                events.add(e);
                state.setDirtyFlag(false); // reset it
            }
        }

        // Camera status
        if (this.isCameraActive() != oldState.isCameraActive()){
            if (this.isCameraActive()){
                logger.debug("Sovereign Intracam ACTIVATED");
                DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.CAMERA_ACTIVATED, 0, false);
                events.add(e);
            } else {
                logger.debug("Sovereign Intracam INACTIVATED");
                DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.CAMERA_DEACTIVATED,0, false);
                events.add(e);
            }
        }

        // The getXxxRequest methods clear their flag as they read it, so each request produces
        // exactly one event.
        if (this.getFreezeRequest()){
            logger.debug("Sovereign Intracam FREEZE requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, 0, false);
            events.add(e);
        }

        if (this.getSaveRequest()){
            logger.debug("Sovereign Intracam SAVE requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, 0, false);
            events.add(e);
        }

        // Planscan related
        if (this.isPlanScanActive() != oldState.isPlanScanActive()){
            if (this.isPlanScanActive()){
                logger.debug("PlanScan ACTIVATED");
                DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_ACTIVATED, 0, false);
                events.add(e);
            } else {
                logger.debug("PlanScan INACTIVATED");
                DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_DEACTIVATED,0, false);
                events.add(e);
            }
        }

        if (this.getScanRequest()){
            logger.debug("PlanScan Scan requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_TOGGLE_SCAN, 0, false);
            events.add(e);
        }

        if (this.getCreateModelRequest()){
            logger.debug("PlanScan Create Model requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_CREATE_MODEL, 0, false);
            events.add(e);
        }

        if (this.getStatusUpRequest()){
            logger.debug("PlanScan Status Up requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_STATUS_UP, 0, false);
            events.add(e);
        }

        if (this.getStatusDownRequest()){
            logger.debug("PlanScan Status Down requested");
            DentalUnitEvent e = source.newEvent(DentalUnitEvent.Types.PLANSCAN_STATUS_DOWN, 0, false);
            events.add(e);
        }

        return events;
    }

    /**
     * Program flow methods, keeps track were all instruments are and what they are (micromotor, intracam etc.)
     */

    public void activeInstrumentRunning(int slotIndex) {
        // first check that the slot is valid
        if (!containSlotId(slotIndex)) return;
        activeInstrumentRunning = true;
    }

    public void activeInstrumentNotRunning(int slotIndex) {
        // first check that the slot is valid
        if (!containSlotId(slotIndex)) return;

        activeInstrumentRunning = false;
    }


    public void instrumentActivated(int slotIndex, int instrCode){
        setActive(slotIndex, instrCode, true);
    }


    public void instrumentInactivated(int slotIndex, int instrCode){
        setActive(slotIndex, instrCode, false);
    }

    private void setActive(int slotIndex, int instrCode, boolean active){

            // A console with no slots ignores every activation. This is the case for type 2.
            if (m_slots.length == 0) {
                if (m_consoleType == 2) {
                    logger.debug("None instruments initialized in assistant console");
                } else if (m_consoleType == 3) {
                    logger.debug("None instruments initialized in virtual console");
                } else {
                    logger.debug("None instruments initialized in doctor console");
                }

                return;
            }

            // first check that the slot is valid
            if (!containSlotId(slotIndex)){
                logger.debug("Could not active instrument in slot " + slotIndex + ", slot was not valid!");
                return;
            }

            // get the corresponding slot reference
            SlotState state = getSlotState(slotIndex);
            
            if (state == null){
                logger.warn("InstrConsoleState: internal error: no SlotState object found for slot : " + slotIndex + ". Console Type = " + m_consoleType);
                return;
            }

            // Syringe and suction slots only toggle their own on flags and never change the active
            // instrument, power, camera or PlanScan state.
            if (state.hasSyringe()) {
                setSyringeOn(active, slotIndex);
            } else if (state.hasSuction()) {
                setSuctionOn(active, slotIndex);
            } else {

                // On activation the air and water levels are read from instrument parameters 2 and
                // 1. If those values were never received, they are -1.
                if (active) { // if activating
                    m_activeInstrSlot = slotIndex;
                    m_activeInstrId = state.getInstrument();
                    m_activeInstrAir = getInstrParamForSlot(slotIndex, 2);
                    m_activeInstrWater = getInstrParamForSlot(slotIndex, 1);
                } else { // if deactivating: set default zeroes for the air, water, not possible to determine active instrument
                    // On deactivation the selection is cleared even if slotIndex is not the slot
                    // that is currently active.
                    m_activeInstrSlot = INSTR_POS_NONE;
                    m_activeInstrId = 0;
                    m_activeInstrAir = 0;
                    m_activeInstrWater = 0;
                    this.activeInstrumentRunning = false; // turns the power and speed to zeroes
                    setInstrPower(slotIndex, 0); // inactivate the slot: tell state object the power value is zero
                }

                // setup correct power by default depending on the instrument type
                int instrType = InstrumentDefinitions.getTypeId(m_activeInstrId);
                if (instrType == 10) {
                    logger.debug("Setting intracam power to zero");
                    setInstrPower(slotIndex, 0);
                } else if (instrType == 9 || instrType == 8) {
                    // Types 9 and 8 always start at 100. The other types start at 0 until a power
                    // value arrives.
                    setInstrPower(slotIndex, 100); // 100% power
                } else {
                    setInstrPower(slotIndex, 0);
                }

                // Unit parameter 18 takes the active slot, or -1 when none is active, and unit
                // parameter 8 takes the active instrument code.
                updateUnitParamValue(18, m_activeInstrSlot);
                updateUnitParamValue(8, m_activeInstrId);

                if (state.hasCamera()) {
                    m_cameraActive = active;
                } else {
                    m_cameraActive = false;
                }

                if (state.hasPlanScan()) {
                    m_planscanActive = active;
                } else {
                    m_planscanActive = false;
                }
            }

    }

    private void setSuctionOn(boolean on, int slot) {
        SlotState state = getSlotState(slot);
        if (state != null && state.hasSuction()) {
            int nVal = on ? 1 : 0;
            // The suction slot power is stored as 1 or 0.
            state.setPower(nVal);
            state.setActive(on);

            // update also the suction parameter
            nVal = isSuctionOn(this) ? 1 : 0;
            updateUnitParamValue(43, nVal);
        }
    }

    private void setSyringeOn(boolean on, int slot) {
        SlotState state = getSlotState(slot);
        if (state != null && state.hasSyringe()) {
            state.setActive(on);

            // update also the syringe-on flag parameter
            int nVal = isSyringeOn(this) ? 1 : 0;
            // Unit parameter 23 is set from all syringe slots together, so one syringe turning off
            // still reports 1 while another one is active.
            updateUnitParamValue(23, nVal);
        }
    }


    protected static boolean isSuctionOn(InstrConsoleState stateToCheck){
        return isSyringeOrSuctionOn(stateToCheck, true);
    }

    protected static boolean isSyringeOn(InstrConsoleState stateToCheck){
        return isSyringeOrSuctionOn(stateToCheck, false);
    }

    /**
     * suction=true checks suction slots, and false checks syringe slots. A state whose slots were
     * never built counts as off.
     */
    private static boolean isSyringeOrSuctionOn(InstrConsoleState stateToCheck, boolean suction){
        SlotState[] slots = stateToCheck.m_slots;
        if (slots == null) return false; // no slots yet
        for (SlotState state : slots){
            if (suction){
                if (state.hasSuction() && state.isActive()) return true;
            } else {
                if (state.hasSyringe() && state.isActive()) return true;
            }
        }
        return false;
    }

    public boolean isPlanScanActive() {
        return m_planscanActive;
    }

    public boolean isCameraActive() {
        return m_cameraActive;
    }


    /**
     * Sets a one-shot flag that is consumed by getFreezeRequest during compareAndCreateEvents. The
     * slot only has to be inside the range.
     */
    public void requestFreeze(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_camFreezed = true;
    }

    public void requestSave(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_camSaveRequested = true;
    }


    /**
     * Scan requested for Cadent Pro Plan Scan
     * @param slot
     */
    public void requestScan(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_planscanScan = true;
    }

    /**
     * Create model requested for Cadent Pro Plan Scan
     * @param slot
     */
    public void requestCreateModel(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_planscanCreateModel = true;
    }


    /**
     * Status Up requested for Cadent Pro Plan Scan
     * @param slot
     */
    public void requestStatusUp(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_planscanStatusUp = true;
    }


    /**
     * Status Down requested for Cadent Pro Plan Scan
     * @param slot
     */
    public void requestStatusDown(int slot) {
        // first check that the slot is valid
        if (!containSlotId(slot)) return;

        m_planscanStatusDown = true;
    }



    /**
     * A simple query method for the requested state of freeze.
     * Always returns the current state of requested freeze request,
     * and sets the internal state to FALSE if requested to be true.
     *
     * @return true if there has been request for the freeze of camera,
     * false if no requests has been possibly made.
     */
    protected boolean getFreezeRequest(){
    	
        // Read and clear happen in one step, so a request made between two compareAndCreateEvents
        // calls is seen once. Two requests made before a call merge into one.
        boolean isOn = this.m_camFreezed;
        this.m_camFreezed = false;
        return isOn;
    }

    protected boolean getSaveRequest(){
        boolean isOn = this.m_camSaveRequested;
        this.m_camSaveRequested = false;
        return isOn;
    }

    /**
     * A simple query method for the requested state of 'scan' for planscan.
     * Always returns the current state of requested scan request,
     * and sets the internal state to FALSE if requested to be true.
     *
     * @return true if there has been request for the scan of planscan,
     * false if no requests has been possibly made.
     */
    protected boolean getScanRequest() {
        boolean isOn = this.m_planscanScan;
        this.m_planscanScan = false;
        return isOn;
    }


    /**
     * A simple query method for the requested state of 'create model' for planscan.
     * Always returns the current state of requested create model request,
     * and sets the internal state to FALSE if requested to be true.
     *
     * @return true if there has been request for the create model of planscan,
     * false if no requests has been possibly made.
     */
    protected boolean getCreateModelRequest(){
        boolean isOn = this.m_planscanCreateModel;
        this.m_planscanCreateModel = false;
        return isOn;
    }


    /**
     * A simple query method for the requested state of 'status up' for planscan.
     * Always returns the current state of requested status up request,
     * and sets the internal state to FALSE if requested to be true.
     *
     * @return true if there has been request for the status up of planscan,
     * false if no requests has been possibly made.
     */
    protected boolean getStatusUpRequest(){
        boolean isOn = this.m_planscanStatusUp;
        this.m_planscanStatusUp = false;
        return isOn;
    }


    /**
     * A simple query method for the requested state of 'status down' for planscan.
     * Always returns the current state of requested status down request,
     * and sets the internal state to FALSE if requested to be true.
     *
     * @return true if there has been request for the status down of planscan,
     * false if no requests has been possibly made.
     */
    protected boolean getStatusDownRequest(){
        boolean isOn = this.m_planscanStatusDown;
        this.m_planscanStatusDown = false;
        return isOn;
    }

    /**
     * Called when a patient unit updates a unit parameter value.
     *
     * @param paramName parameter number, where this state has changed
     * @param paramValue the new value for this unit parameter
     */
    protected void updateUnitParamValue(int paramName, int paramValue){
        // With no unit table given to the constructor, unit parameter updates are silently
        // dropped.
        if (m_UnitParamValues != null) {
            m_UnitParamValues.put(paramName , paramValue);
        }
    }

    /**
     * Method to be called when an instrument parameter value changes. The slot is marked dirty
     * only if the value differs from the stored one.
     *
     * @param slot the slot no. of the instrument which is getting the parameter value (must be between valid range)
     * @param paramName the parameter number
     * @param paramValue the corresponding new value
     */
    protected void updateInstrParamValue(int slot, int paramName, int paramValue) {

        // Slots outside the console range, or without a SlotState, are ignored before anything is
        // stored.
        SlotState state = getSlotState(slot);
        if (state == null) return; // invalid slot no.
        
        // The per-slot table is keyed by the slot id including the offset, not by the array index.
        // A missing inner table is created on first write.
        if (m_InstrParametersPerSlot != null){
            Hashtable<Integer, Integer> values = m_InstrParametersPerSlot.get(slot);

            if (values == null){ // if no instr params found for given slot, add them
                values = new Hashtable<Integer, Integer>();
                m_InstrParametersPerSlot.put(slot, values);
            }

            // for dirty state checking purposes
            Integer oldValue = values.get(paramName);
            // Writing the same value again keeps the slot clean, so compareAndCreateEvents sends
            // no repeated INST_PARAM_CHANGED_FOR_POSITION event.
            if (oldValue == null || oldValue.intValue() != paramValue){
                values.put(paramName, paramValue);
                state.setDirtyFlag(true);
            }
        }
    }

    /**
     * Gets a parameter value for a specific instrument.
     *
     * @param slotId
     * @param paramName
     * @return The parameter's value, or -1 for invalid (non-existing) values
     */
    private int getInstrParamForSlot(int slotId, int paramName){
    	
    	// first check that the slot is valid
        if (!containSlotId(slotId)) return -1;
        
        Integer retVal = null;
        if (m_InstrParametersPerSlot != null) { 
            Hashtable<Integer, Integer> values = m_InstrParametersPerSlot.get(slotId);
            if (values != null) {
                retVal = values.get(paramName);
            }
        }
        // The value is unboxed on return, and -1 stands for "not known".
        if (retVal == null) retVal = -1;
        
        return retVal;
    }

    /**
     * Instrument power functions. All handle the conversion when needed. "power" means in terms
     * of the doctor console, whereas "powerRPM" means always in terms of microrotor (if attached)
     */
    public void setInstrPower(int slot, int power){
        // Slots outside the range are ignored without a log entry.
        SlotState state = getSlotState(slot);
        if (state != null){
            setInstrPower(state, power);
        }
    }

    /**
     * NOTE: No need to be publically accessible, even though bit ugly in the code
     */
    protected void setInstrPower(SlotState state, int power){
        // The meaning of the incoming power depends on the instrument type.
        int slotIndex = state.getSlotIndex();
        int instrCode = state.getInstrument();
        int instrType = InstrumentDefinitions.getTypeId(instrCode);
        int newPower = 0;
        int newPowerRpm = 0;
        // For type 1 the input is taken as RPM out of 40000, e.g. 20000 gives 50 percent and 20000
        // RPM. Values are truncated toward zero.
        if (instrType == 1){ // micromotor
            double max = 40000.0;
            double perc = (power / max) * 100.0;
            newPower = (int) perc;
            newPowerRpm = power;
        } else if (instrType == 10){
            newPower = 0; // intracam has no power, just zero
            newPowerRpm = 0;
        } else if (instrType == 7 || instrType == 5) {
            // fairly dummy: just dividing to 1/10 to get back to bows..:
            newPower = power / 10;
            newPowerRpm = 0;
        }
        else { // what ever power, just set it to %
            newPower = power;
            newPowerRpm = 0;
        }
        // The slot keeps its own power even when it is not active.
        state.setPower(newPower);

        // if this is for the active instrument, update the state's power values
        if (m_activeInstrSlot != INSTR_POS_NONE && slotIndex == m_activeInstrSlot){
            m_activeInstrPower = newPower;
            m_activeInstrPowerRPM = newPowerRpm;
        } else { // deactivate power for current active instrument slot
            m_activeInstrPower = 0;
            m_activeInstrPowerRPM = 0;
        }

        // Both unit parameters are written on every call, including when the active values have
        // just been set to zero.
        updateUnitParamValue(42, m_activeInstrPowerRPM);
        updateUnitParamValue(20, m_activeInstrPower);
    }

    public int getInstrPower(){
        return m_activeInstrPower;
    }

    /**
     * Replaces all slots with fresh SlotState objects, which drops instrument codes, active flags
     * and dirty flags. The parameter tables are left untouched.
     */
    private void setInstrCount(int maxInstrCount){
        m_curMaxInstrCount = maxInstrCount;
        m_slots = new SlotState[maxInstrCount];
        for (int i = 0; i<m_slots.length; i++){
        	int slotId = getSlotIdWithOffset(i);
        	m_slots[i] = new SlotState(slotId);
        }
    }

    public int getInstrPositionCount(){
        return this.m_curMaxInstrCount;
    }

    public boolean containSlotId(int slotIndex){
        // Only the id range is checked, not the array size. For type 2 id 0 passes this check even
        // though there are no slots.
        return (slotIndex >= m_minSlotIndex && slotIndex <= m_maxSlotIndex);
    }

    /**
     * Instrument changed event
     * @param slotIndex
     * @param newInstrCode
     */
    public void instrChanged(int slotIndex, int newInstrCode) {
        SlotState state = getSlotState(slotIndex);

        if (state != null) {
            // Changing the instrument code marks the slot dirty, so the next
            // compareAndCreateEvents call reports it.
            if (state.getInstrument() != newInstrCode) {
                logger.debug("Console "+ getConsoleType() + " instrChanged, slot: " + slotIndex + " instr code: " + newInstrCode);
                state.setInstrument(newInstrCode);
            }
        }
    }


    /***
     * Called when an instrument setting is changed. Note that this is different from the already known instrument parameter values!
     * @param position
     * @param sovereignSettId
     * @param newValue
     * @param strValue
     * @param units
     */
    public void instrSettingChanged(int position, int sovereignSettId, int newValue, String strValue, String units){

        // update the internal knowledge of state, all possible supported instruments
        SlotState state = getSlotState(position);
        if (state == null) return;

        // Any positive value counts as on for the paired on/off parameters.
        int booleanVal = newValue > 0 ? 1 : 0;
        switch(sovereignSettId){
            case 2:
                parseReverse(position, strValue);
                break;
            // For these there are no corresponding parameters
            case 3:
            case 4:
            case 7:
            case 8:
            case 11:
            case 12:
                break;
            case 5: // water level
                updateInstrParamValue(position, 1, newValue);
                // The on/off parameter 17 is recomputed from both water (1) and air (2) after
                // either of them changes, so the new value has to be stored first.
                updateOnOffParameter(position, 1, 2, 17);
                // The active spray levels follow the setting only when it is for the active slot.
                if (position == getActiveInstrumentSlot()) m_activeInstrWater = newValue;
                break;
            case 6: // air level
                updateInstrParamValue(position, 2, newValue);
                updateOnOffParameter(position, 1, 2, 17);
                if (position == getActiveInstrumentSlot()) m_activeInstrAir = newValue;
                break;
            case 9:
                updateInstrParamValue(position, 3, newValue);
                // Parameter 12 is on when parameter 3 or 4 is positive.
                updateOnOffParameter(position, 3, 4, 12);
            	break;
            case 10:
                updateInstrParamValue(position, 4, newValue);
                updateOnOffParameter(position, 3, 4, 12);
            	break;
            case 13:
                updateInstrParamValue(position, 7, newValue);
                updateInstrParamValue(position, 13, booleanVal);
                break;
            case 14:
            	parseScalerPowerRange(position, newValue, strValue);
                break;
            case 15:
                updateInstrParamValue(position, 40, newValue);
                updateInstrParamValue(position, 41, booleanVal);
                break;
            case 16:
                parseTorqueLimit(position, newValue, units);
            	break;
            case 17:
                parseDriveMode(position, strValue);
                break;
            case 18:
                updateInstrParamValue(position, 5, newValue);
                updateInstrParamValue(position, 14, booleanVal);
                break;
            case 19:
                parseWatertype(position, strValue);
                break;
            case 20:
                parseHeater(position, strValue);
                break;
            default:
                logger.warn("InstrConsoleState: unknown setting parameter: " + sovereignSettId);
                break;
        }
    }

    /**
     * With a string, the range is stored in parameter 59 as 0..4. Without a string, the integer is
     * stored in parameter 58.
     */
    private void parseScalerPowerRange(int position, int nValue, String strValue) {
        if (strValue != null){
            if (strValue.equals("endodontics")){
                updateInstrParamValue(position, 59, 0);
            }
            else if (strValue.equals("scaling")){
                updateInstrParamValue(position, 59, 1);
            }
            else if (strValue.equals("restorative")){
                updateInstrParamValue(position, 59, 2);
            }
            else if (strValue.equals("periondontics")){
                updateInstrParamValue(position, 59, 3);
            }
            else if (strValue.equals("veryhighpower")){
                updateInstrParamValue(position, 59, 4);
            } else {
            	logger.error("InstrConsoleState: Bug in scaler power range setting message, invalid svalue: " + strValue);
            }
        } else {
        	// examine more closely which is the actual instrument, when integer value sent
        	// LM ProPower UltraLED sends powerlimit as integer values 1 = PROPHYLAXIS 2 = CROWN_ROOT 3 = LM_CAVITY
        	if (getInstrCodeForSlot(position) == 106) {
    			
        		int mappedValue = 0;
        		if(nValue == 1){
        			mappedValue = 40; // prophylaxis
        		}
        		else if(nValue == 2){
        			mappedValue = 70; // crown/root
        		}
        		else if(nValue == 3){
        			mappedValue = 100; // lm cavity
        		}
        		
        		if (mappedValue > 0) {
            		updateInstrParamValue(position, 58, mappedValue);
            	}
        		else {
        			logger.warn("InstrConsoleState: Bug in LM ProPower UltraLED power range setting message, invalid value: " + nValue);
        		}
        	} else {
    			// then other instruments, value stored as is
    			updateInstrParamValue(position, 58, nValue);
    		}
        }
    }

    /**
     * Helper method to set one on/off parameter: on when either of the parameters param1, param2 is above zero, otherwise off
     * @param position
     * @param param1
     * @param param2
     * @param onOffParam
     */
    protected void updateOnOffParameter(int position, int param1, int param2, int onOffParam){
        // A value that is missing gives -1 and so counts as off.
        int value1 = getInstrParamForSlot(position, param1);
        int value2 = getInstrParamForSlot(position, param2);
        int on = 0;
        if (value1 > 0 || value2 > 0) on = 1;
        updateInstrParamValue(position, onOffParam, on);
    }
    
    protected void parseDriveMode(int position, String strValue){
    	// drive mode on/off
    	if (strValue == null) {
    		logger.warn("InstrConsoleState: Bug in drive mode setting message, strvalue is null!?");
    		return;
    	}
    	
    	// -1 marks an unrecognised mode, and nothing is stored for it.
    	int nValue = -1;
    	if (strValue.endsWith("normal")) {
    		// normal drill mode
    		nValue = DRIVE_MODE_NORMAL;
    	} else if (strValue.endsWith("stop")){
    		// drive off 
    		// (STOP-mode) 

    		nValue = DRIVE_MODE_STOP;
    	} else if (strValue.endsWith("stop_reverse")){
    		nValue = DRIVE_MODE_STOP_REVERSE;
    	} else if (strValue.endsWith("auto_forward")){
    		nValue = DRIVE_MODE_AUTO_FWD;
    	} else if (strValue.endsWith("auto_reverse")){
    		nValue = DRIVE_MODE_AUTO_REVERSE;
    	}
    	
    	if (nValue > -1) {
	    	updateInstrParamValue(position, 47, nValue);
	    	
	    	// During drive mode parsing, also set "torque limit on" flag
	    	// Torque limit is perhaps changing it's value a lot, but the "on" flag won't, when stop/reverse etc is used
	    	// When normal mode is activated, set "torque off" regardless what the limit is
	    	
	    	int torqueOn = isTorqueLimitOn(position) ? 1 : 0;
	    	updateInstrParamValue(position, 27, torqueOn);

    	} else {
    		logger.warn("InstrConsoleState: Bug in drive mode setting message, invalid value: " + strValue);
    	}
    }
    
    protected void parseReverse(int position, String strValue){
    	if (strValue != null) {
        	if (strValue.equals("reverse")){
        		updateInstrParamValue(position, 15, 1);
        	} else if (strValue.equals("forward")){
        		updateInstrParamValue(position, 15, 0);
        	} else {
        		logger.warn("InstrConsoleState: Bug in reverse setting message, invalid value: " + strValue);
        	}
    	} else {
    		logger.warn("InstrConsoleState: Bug in reverse setting message, no string param?!");
    	}
    }
    
    /**
     * Torque limit has new value. 
     * @param position
     * @param newValue
     * @param units
     */
    protected void parseTorqueLimit(int position, int newValue, String units){
    	
    	if (units != null && units.equals("Ncm")){
    		// Ncm values arrive in tenths, e.g. 125 becomes 12 in parameter 60. Percent values go
    		// to parameter 28 unchanged.
    		int ncm = newValue / 10; // convert in 10th of units to ncm
    		updateInstrParamValue(position, 60, ncm);
    	} else {
    		// percentages given
    		int percentages = newValue;
    		updateInstrParamValue(position, 28, percentages);
    	}
    	
    	
    	// torque limit on/off flag calculation
    	int torqueOn = isTorqueLimitOn(position) ? 1 : 0;
    	updateInstrParamValue(position, 27, torqueOn);
    	
    }
    
    /**
     * Calculates "torque on" flag.
     * If mode is free(0) then torque off.
     * If torque limit is more than zero AND mode is NOT free, then torque is on.
     * @param slotId
     * @return
     */
    private boolean isTorqueLimitOn(int slotId){
    	// Parameters that are missing give -1 and log a warning. A missing drive mode (-1) is not
    	// normal, so a positive limit then counts as on.
    	int torqueLimit = getInstrParameterForSlot(slotId, 28);
    	int torqueLimitNcm = getInstrParameterForSlot(slotId, 60);
    	int driveMode = getInstrParameterForSlot(slotId, 47);
    	boolean on = false;
    	if (driveMode != DRIVE_MODE_NORMAL && (torqueLimit > 0 || torqueLimitNcm > 0)){
    		on = true;
    	} 
    	return on;
    }
    
    protected void parseHeater(int position, String strValue){
        if (strValue != null) {
            if (strValue.equals("disabled")) {
                updateInstrParamValue(position, 56, 0);
            } else if (strValue.equals("enabled")) {
                updateInstrParamValue(position, 56, 1);
            } else {
                logger.warn("InstrConsoleState: Bug in heater setting message, invalid value: " + strValue);
            }
        } else {
            logger.warn("InstrConsoleState: Bug in heater setting message, no string param?!");
        }
    }
    
    protected void parseWatertype(int position, String strValue){
        if (strValue != null) {
            // Both "regular" and "outer_source" map to 0.
            if (strValue.equals("regular")) {
                updateInstrParamValue(position, 11, 0);
            } else if (strValue.equals("sterile")) {
                updateInstrParamValue(position, 11, 1);
            } else if (strValue.equals("outer_source")) {
                updateInstrParamValue(position, 11, 0);
            } else {
                logger.warn("InstrConsoleState: Bug in watertype setting message, invalid value: " + strValue);
            }
        } else {
            logger.warn("InstrConsoleState: Bug in watertype setting message, no string param?!");
        }
    }
    

    /**
     * Keeps a connection state for a specific handpiece slot. Also other per-slot
     * related data such as power values belong here (but not the generic parameter values).
     */
    public class SlotState {
    	
        /**
         * m_slot is the slot id including the console offset, not the array index.
         */
        int m_slot = 0;
        int m_instr = 0;
        boolean m_active = false;
        boolean m_slotDirty = false;

        int m_power = 0; // current slot's handpiece power.
        int m_powerRPM = 0; // current slot's Micromotor speed, constant 0 for other than micromotor instruments


        public SlotState(int slotIndex){
            this.m_slot = slotIndex;
        }

        /**
         * The slot id is copied too, so the copy takes over the source's id.
         */
        public void copyValues(SlotState state){
            this.m_slot = state.m_slot;
            this.m_instr = state.m_instr;
            this.m_active = state.m_active;
            this.m_slotDirty = state.m_slotDirty;
            this.m_power = state.m_power;
            this.m_powerRPM = state.m_powerRPM;
        }


        /**
         * Returns the slot id, including the console's slot offset.
         */
        public int getSlotIndex(){
            return m_slot;
        }

        public int getInstrument(){
            return m_instr;
        }

        public void setInstrument(int code){
            if (code != m_instr) {
                m_instr = code;
                m_slotDirty = true;
            }
        }

        public boolean isDirty(){
            return m_slotDirty;
        }

        public void setDirtyFlag(boolean dirty){
            m_slotDirty = dirty;
        }

        /**
         * Sets the active state.
         *
         * WARNING! No console specific intelligence here, just sets the state!
         * @param isActive
         */
        public void setActive(boolean isActive){
            // This does not mark the slot dirty, so active changes alone produce no parameter
            // event.
            if (m_active != isActive) {
                m_active = isActive;
            }
        }
        public boolean isActive(){
            return m_active;
        }

        public int getPower(){
            return m_power;
        }

        public int getPowerRPM(){
            return m_powerRPM;
        }

        /**
         * Sets power in terms of the doctor console, whereas RPM is always in terms of microrotor
         * @param power
         */
        public void setPower(int power){
            // Setting the same power again changes nothing.
            if (power != m_power) {
                this.m_power = power;
                if (hasMicromotor()) {
                    this.m_powerRPM = power / 40000;
                } else {
                    this.m_powerRPM = 0; // power RPM has no meaning
                }
            }
        }

        /**
         * Used for syringes
         * @return
         */
        public boolean hasSyringe(){
            return InstrumentDefinitions.getTypeId(m_instr) == 11;
        }

        public boolean hasCamera(){
            return InstrumentDefinitions.getTypeId(m_instr) == 10;
        }

        public boolean hasPlanScan(){
            return InstrumentDefinitions.getTypeId(m_instr) == 12;
        }

        public boolean hasMicromotor(){
            return InstrumentDefinitions.getTypeId(m_instr) == 1;
        }

        /**
         * Used for suction (and drain).
         * @return
         */
        public boolean hasSuction() {
            // Suction is recognised by instrument code 98 directly, not by type id.
            return this.m_instr == 98;
        }
    } // end of class SlotState



    public int getConsoleType(){
        return m_consoleType;
    }
    
    public int getInstrCodeForSlot(int slot){
        
    	// 99 is returned for slots without a SlotState.
    	int code = 99;
        SlotState state = getSlotState(slot);
        if (state != null){
            code = state.getInstrument();
        }
        
        return code;
    }

    /**
     * Returned value may be null!
     * @param slotId
     * @return
     */
    protected SlotState getSlotState(int slotId) {
        // first check that the slot is valid
        if (!containSlotId(slotId) || m_slots == null) return null;
        int index = getSlotIdWithoutOffset(slotId);
        if (index < 0 || index >= m_slots.length) return null;
        return m_slots[index];
    }
    
    /**
     * Returns the instrument parameter value for the slot, or -1 if not found.
     */
    public int getInstrParameterForSlot(int slot, int param) {
    	// Unlike getInstrParamForSlot, this does not check the slot range, and it logs a warning
    	// whenever the value is missing.
    	int nValue = -1;
    	if (m_InstrParametersPerSlot != null) {
    		Hashtable<Integer, Integer> instrSlotParams = m_InstrParametersPerSlot.get(slot);
    		if (instrSlotParams != null) {
    			
    			Integer value = instrSlotParams.get(param);
    			if (value != null){
    				nValue = value;
    			}
    		}
    	}
    	
    	if (nValue == -1) logger.warn("Could not find Sovereign isntrument parameter " + param + " for position " + slot);
    	    	
    	return nValue;
    }

    
    public int getSlotCount(){
        return m_curMaxInstrCount;
    }
    
    /**
     * Gets an array of instrument slot ids, starting from the console's minimum slot index.
     * @return An array with size of currently allocated number of slots
     */
    public int[] getSlotIds(){
    	int[] ids = new int[m_curMaxInstrCount];
    	for (int i=0;i<ids.length;i++){
    		// The ids are consecutive from the minimum, matching the ids given to the slots in
    		// setInstrCount.
    		ids[i] = i + m_minSlotIndex;
    	}
    	return ids;
    }
    
    public int getActiveInstrumentSlot(){
    	return m_activeInstrSlot;
    }

    public void setInstrParameterForSlot(int position, ParameterName param, int value) {
        throw new UnsupportedOperationException(".setInstrParameterForSlot not supported for Sovereign, yet..");
    }

    public int getMinSlotIndex() {
        return m_minSlotIndex;
    }

    public int getMaxSlotIndex() {
        return m_maxSlotIndex;
    }
}
