package solmetra.iclient;

import solmetra.types.CDevice;

/**  Provides methods for accessing 'Clinic' panel components. */
@SuppressWarnings("ALL")
public interface IClinic {
    
    /* Event filter values */
    int ALL_EVENTS 	= 0;
    /**
     * Event filter codes run from 0 to 2, with ALL_EVENTS 0 applying no filtering.
     */
    int ERROR_EVENTS = 1;
    int WCS_EVENTS = 2;
    /* Constant values which can be provided to selectPanel() method. */
    String PANEL_CLINIC_VIEW = "clinic_view";
    /**
     * Each panel constant is one of the string keys that selectPanel accepts.
     */
    String PANEL_DEVICE_MONITORING = "device_monitoring";
    String PANEL_DIAGNOSTIC_LOG = "diagnostic_log";
    String PANEL_DEVICE_SUMMARY = "device_summary";
    String PANEL_HYGIENE_INSTRUCTIONS = "hygiene_instructions";
    
    
    /**
     * Takes one of the PANEL_* constants above.
     */
    void selectPanel(String pName);
    
    /**
     * Opens DeviceMonitoringScreen with provided device
     * @param device -> to be monitored
     */
    void monitorDevice(CDevice device);
    
    /**
     * Shows the diagnostic log for the given provider and device.
     * @param providerKey -> provider's key
     * @param deviceKey -> device's key
     */
    void viewDiagnosticLog(int providerKey, int deviceKey);
    
}
