package vallanix.diagnostics;

import java.awt.Component;
import java.awt.Frame;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import garrerex.DentalUnitEvent;

import belsatec.ui.NotificationDlg;

import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;

import cyrerex.ImageFactory;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;

/**
 * Notifies the user when the dental unit in the client PC's room
 * has not been flushed within the configured number of hours.
 */
public class UnitCleaningNotification extends NotificationDlg {
	
    /**
     * Latest counted flush across all checks; it only grows, so it never goes back to -1 once set.
     */
    private IResourceProxy m_resProxy;
    // Timestamp of the latest counted flush of the dental unit
    private long m_latestWash = -1;
    
    public UnitCleaningNotification( Frame  parent, IResourceProxy a_resProxy ) {
        super( parent, DiagResource.T_CLEANING_STATUS );
        m_resProxy = a_resProxy;
    }
    
    /**
     * Checks the latest cleaning events of the dental unit in this room.
     * Returns true if cleaning events exist but none of the configured
     * check type happened within the alert period.
     */
    public boolean checkNotification() {
    	
    	// 421 is the alert period in hours, default 168 (7 days); 422 is the check type, default
    	// 3.
    	int nHoursForAlert = RxSettings.getGN( 421, 168 );
    	int nCheckType = RxSettings.getGN( 422, 3 );
    	boolean notify = false;
    	
		try {
			// Check the current client PC's room id
			Device anRxDevice;
			Device curPC = m_resProxy.getClientPC();
        	int nRoomID = curPC.getRoomID(); 
        	// Without a room no unit can be matched, so no alert is raised.
        	if( nRoomID<=0 ) return false;
        	
        	// Get dental units assigned to this room
        	anRxDevice = new Device();
			anRxDevice.setRoomID( nRoomID );
			// Only the first device returned for the room is checked.
			anRxDevice.setDeviceType( 2 );
			LinkedList rxDeviceList = m_resProxy.getDevices( anRxDevice );
			
			if( rxDeviceList.size()<=0 ) return false;
			
			final Device unit = (Device)rxDeviceList.getFirst();
        	DiagnosticEvent query = new DiagnosticEvent();
        	query.setDeviceID( unit.getDeviceID() );
        	
        	// Get cleaning events of the unit
        	LinkedList rxCleaningEvents = m_resProxy.getLatestCleaningEvents( query );
        	
        	final long curDateTime = RxTimeTools.getDateTime();
        	// Alert window starts nHoursForAlert hours before now; with 168 it starts a week ago.
        	final long alertTime = RxTimeTools.addToDateTime( curDateTime, -nHoursForAlert, 0, 0 );
        	boolean bWashFound = false;
        	
        	DiagnosticEvent evt;
        	
        	
        	for( Iterator i1=rxCleaningEvents.iterator(); i1.hasNext(); ) {
        		evt = (DiagnosticEvent)i1.next();
        		
        		int code = evt.getDiagnosticCode();
        		boolean check = false;
        		// Suction disinfection never counts, whatever the check type.
        		if( code == DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode() ) {
//        			Condition 0: Ignore
        		} else if( (nCheckType==2 || nCheckType==3) &&
    				(code == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode() ||
    				code == DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode() ||
    				code == DentalUnitEvent.CleaningEventTypes.FLUSH_AUTO_FINISHED.getCode()) ) {
//        			Condition 1: Instrument or automatic flush.
        			check = true;
        		} else if( (nCheckType==1 || nCheckType==3) && 
    				(code == DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode() ||
    				code == DentalUnitEvent.CleaningEventTypes.FLUSH_DUWL_FINISHED.getCode()) ) {
//    			Condition 2: WCS or DUWL flush.
        			check = true;
        		}
        		
        		if( check ) {
        			final long dateTime = RxTimeTools.dateTimeToLong( evt.getEventDate(), evt.getEventTime() );
        			// A flush exactly at the window start still counts as recent.
        			if( dateTime >= alertTime ) {
        				// Within the valid range -> no notify
        				bWashFound = true;
        			}
        			
        			// Older flushes update m_latestWash too, so getMessage can show the last flush
        			// even when it is outside the window.
        			if( dateTime > m_latestWash ) {
        				// Take latest wash time into account!
        				m_latestWash = dateTime;
        			}
        		}
        	}
        	
//        	Cleaning events exist, but no counted flush within the alert period -> notify.
        	if( rxCleaningEvents.size() > 0 && !bWashFound ) {
        		// Need to show notify dialog
        		notify = true;
        	}
        	
		} catch( Exception e ) {
			RxLogWriter.writeLogMsg( "UnitCleaningNotification: checkNotification(): ", e );
		}
    	return notify;
    }
    
    public JPanel getMessagePanel() {
        JPanel panel;
        JTextPane message;
        ImageIcon icon;
        JPanel retPanel = null;

        try {
            panel = new JPanel();
            panel.setLayout( new BoxLayout(panel, BoxLayout.X_AXIS) );
            panel.setAlignmentX(Component.CENTER_ALIGNMENT);
            
            icon = ImageFactory.loadIcon(ImageRes.class, "waterline_cleaning.png");
            panel.add( new JLabel(icon) );
            panel.add( Box.createHorizontalStrut(10) );
            panel.add( message = new JTextPane() );

            String msg = getMessage();
            
            message.setText( msg );
            message.setEditable(false);
            message.setBackground(getBackground());

            retPanel = panel;

        } catch (Exception e) {
           RxLogWriter.writeLogMsg("UnitCleaningNotification: getMessagePanel(): " + e);
        }

        // null when building the panel failed.
        return retPanel;
    }

    @Override
    public String getMessage() {
    	String sText = DiagResource.MSG_UNIT_NOT_FLUSHED + "\n"; 
    	// The time line is added only after checkNotification found a counted flush.
    	if( m_latestWash > 0 ) {
    		// Format latest dental unit flush time
    		String sTimeFlushed = RxTimeTools.formatDateTime( m_latestWash, " " );
    		sText += DiagResource.MSG_LATEST_FLUSH_AT + sTimeFlushed;
    	}
		return sText;
    }

    @Override
	protected int getHelpCode() {
    	return 0;	// No specific help code available
	}
}
