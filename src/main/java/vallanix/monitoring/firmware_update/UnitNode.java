/*
 * Models one unit in a firmware update tree, with a progress bar whose state picks the icon and a
 * static table that turns device codes and status keywords into localized text. Firmware progress
 * callbacks arrive in updateProgressed. It parses the message on the calling thread into display
 * text and the old and new version strings. It then posts the bar's colour, value, maximum and
 * caption to the Swing event thread. Renderers read the icons, label and bar through the getters,
 * so they see whatever the last posted update left in the bar.
 */
package vallanix.monitoring.firmware_update;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import garrerex.FirmwareUpdateListener;

import vallanix.monitoring.Constants;
import vallanix.res.DiagResource;

public class UnitNode extends DefaultMutableTreeNode  implements FirmwareUpdateListener{
	
	private static final long serialVersionUID = -8027790633314085804L;
	
	/**
	 * getIcon and getSelectedIcon choose the success pair only when the bar is full.
	 */
	private ImageIcon m_SelectedIcon,m_DefaultIcon,m_SuccessSelectedIcon,m_SuccessDefaultIcon;
	
	private int m_alignment=0;
	private String m_name="";
	private String m_time="";
		
	/**
	 * Created with range 0 to 100 and the caller's initial caption; setBar replaces it, and getBar
	 * and getStatus return the same object.
	 */
	private JProgressBar m_bar = null;
	
	/**
	 * Caption kept for bars whose maximum is 0; it is written only on the event thread.
	 */
	private String m_lastMessage = "";
	/**
	 * Stays "N/A" until a progress message carries an oldversion= or newversion= token.
	 */
	private String m_oldSWVersion = "N/A";
	private String m_newSWVersion = "N/A";
	/**
	 * Only stored and returned here; callers set and test it.
	 */
	private boolean m_listenerAdded= false;

	public boolean isListenerAdded() {
		return m_listenerAdded;
	}

	public void setListenerAdded(boolean m_listenerAdded) {
		this.m_listenerAdded = m_listenerAdded;
	}

	public UnitNode(String text,ImageIcon defaultIcon,ImageIcon selectedIcon,ImageIcon defaultSuccessIcon, ImageIcon selectedSuccessIcon ,int alignment,String barInitialText) {
		super(text);
		this.m_name = text;
        this.m_DefaultIcon=defaultIcon;
        this.m_SelectedIcon=selectedIcon;
        this.m_SuccessDefaultIcon=defaultSuccessIcon;
        this.m_SuccessSelectedIcon=selectedSuccessIcon;
        this.m_alignment=alignment;
        m_bar = new JProgressBar(0,100);
        m_bar.setStringPainted(true);
        m_bar.setForeground(Constants.ROMEXIS_BLUE_DARK);
        m_bar.setBackground(Constants.COLOR_BACKGROUND);
        m_bar.setString(barInitialText);        
    }
	
	public void setBar(JProgressBar bar){
		this.m_bar = bar;
	}
	
	public JProgressBar getBar(){
		return m_bar;
	}
	
	/**
	 * Full means value at or above maximum and above zero, so value 100 of 100 gives the success
	 * icon, while an empty bar with maximum 0 keeps the normal one.
	 */
	public Icon getSelectedIcon(){
		if(m_bar.getValue()>=m_bar.getMaximum() && m_bar.getValue()>0)
			return this.m_SuccessSelectedIcon;
		else
			return this.m_SelectedIcon;
	}
	
	public Icon getIcon(){
		if(m_bar.getValue()>=m_bar.getMaximum()&& m_bar.getValue()>0)
			return this.m_SuccessDefaultIcon;
		else
			return this.m_DefaultIcon;
	}
	
	/**
	 * Shared by every node and filled once in the static block below; lookups are exact and
	 * case-sensitive, and several codes share one text, such as cp3 and cp4.
	 */
	static HashMap<String,String> m_deviceTexts = new HashMap<String,String>();
	
	static{
		m_deviceTexts.put("cp3", DiagResource.L_CONTROL_PANEL);
		m_deviceTexts.put("cp4", DiagResource.L_CONTROL_PANEL);
		m_deviceTexts.put("sled", DiagResource.L_SINGLED);
		m_deviceTexts.put("refcoal", DiagResource.L_WIRELESS_FOOT_CONTROL);
		m_deviceTexts.put("refcoah", DiagResource.L_WIRELESS_FOOT_CONTROL_BOOTLOADER);
		m_deviceTexts.put("refcob", DiagResource.L_FOOT_CONTROL);
		m_deviceTexts.put("retu", DiagResource.L_FOOT_CONTROL_RECEIVER);
		m_deviceTexts.put("mau", DiagResource.L_CONSOLE);
		m_deviceTexts.put("miu", DiagResource.L_MAINBOARD);
		m_deviceTexts.put("miubl", DiagResource.L_MAINBOARD_BOOTLOADER);
		m_deviceTexts.put("herco", DiagResource.L_MOTORIZED_HEADREST_CONTROL);
		m_deviceTexts.put("dusp", DiagResource.L_MAINBOARD);
		m_deviceTexts.put("icon", DiagResource.L_CONSOLE);
		m_deviceTexts.put("wmc2", DiagResource.L_WATER_MANAGEMENT_CONTROLLER);
		m_deviceTexts.put("mamcob", DiagResource.L_MAMCO_BASE);
		m_deviceTexts.put("mamcos", DiagResource.L_MAMCO_SEAT);
		
		m_deviceTexts.put("not_connected",DiagResource.L_DEVICE_NOT_CONNECTED);
		
		m_deviceTexts.put("alreadyupdated",DiagResource.L_ALREADY_UPDATED);
		m_deviceTexts.put("update_in_progress",DiagResource.L_UPDATE_IN_PROGRESS);
		m_deviceTexts.put("update_failed",DiagResource.L_UPDATE_FAILED);
		m_deviceTexts.put("update_file_not_found",DiagResource.L_UPDATE_FILE_NOT_FOUND);
		m_deviceTexts.put("update_running",DiagResource.L_UPDATE_RUNNING);
		m_deviceTexts.put("updating",DiagResource.L_UPDATING);
		m_deviceTexts.put("suitable_update_image_not_found",DiagResource.L_SUITABLE_IMAGE_NOT_FOUND);
		m_deviceTexts.put("update_starting",DiagResource.L_UPDATE_STARTING);
		m_deviceTexts.put("update_finished_successfully",DiagResource.L_UPDATE_FINISHED_SUCCESSFULLY);
		m_deviceTexts.put("success",DiagResource.L_UPDATE_FINISHED_SUCCESSFULLY);
		m_deviceTexts.put("unidentified_error",DiagResource.L_UNIDENTIFIED_ERROR);
		m_deviceTexts.put("uploading",DiagResource.L_UPLOADING);
		m_deviceTexts.put("waiting",DiagResource.L_WAITING);
		m_deviceTexts.put("paused",DiagResource.L_PAUSED);
		m_deviceTexts.put("skipped",DiagResource.L_SKIPPED);
		m_deviceTexts.put("error",DiagResource.L_ERROR);
		m_deviceTexts.put("cancelled",DiagResource.L_CANCELLED);
		m_deviceTexts.put("server_connection_failed",DiagResource.L_SERVER_CONNECTION_FAILED);
		m_deviceTexts.put("File",DiagResource.L_FILE);
		
		
	}
	
	/**
	 * Builds a new label on each call, falling back to the raw name when the map has no entry for
	 * it.
	 */
	public JLabel getLabel(){
		JLabel label =new JLabel();
		if(m_deviceTexts.containsKey(m_name))
			label.setText(m_deviceTexts.get(m_name));
    	else
    		label.setText(m_name);
		return label;
	}
	
	
	public int getAlignment(){
		return m_alignment;
	}
	
	public JProgressBar getStatus(){
		return m_bar;
	}
	
	public String getName(){
		return m_name;
	}

	public String getTime() {
		return m_time;
	}
	
	public void setTime(String time) {
		this.m_time = time;
	}

	public String getOldSWVersion() {
		return m_oldSWVersion;
	}

	public void setOldSWVersion(String oldSWVersion) {
		this.m_oldSWVersion = oldSWVersion;
	}

	public String getNewSWVersion() {
		return m_newSWVersion;
	}

	public void setNewSWVersion(String newSWVersion) {
		this.m_newSWVersion = newSWVersion;
	}

	@Override
	public boolean updateProgressed(final int at, final int max,
			String message, final boolean busy, final boolean ok) {
		
    	// The message must not be null; an empty message splits into one empty token and yields
    	// the caption "{}".
    	String[] splitted = message.split(" ");
    	String updatedMessage = "";
    	if(splitted.length>0){
    		// Fallback caption when no token matches: the first token in braces.
    		updatedMessage = "{"+splitted[0]+"}";
    	}
    	
    	// Each matching token overwrites the caption, so the last match wins. Tokens with a colon
    	// are tested before the version prefixes, so "oldversion=1:2" becomes caption text. For
    	// "miu: updating oldversion=1.2", the caption goes from the mainboard text plus ":" to the
    	// updating text, and the old version becomes "1.2".
    	for(String part:splitted){
    		if(m_deviceTexts.containsKey(part)){
    			updatedMessage = m_deviceTexts.get(part);
    			
    		}else if(part.contains(":")){
    			String withOutColon = part.substring(0,part.indexOf(":"));
    			if(m_deviceTexts.containsKey(withOutColon))
    				part = m_deviceTexts.get(withOutColon)+part.substring(part.indexOf(":"));
    			updatedMessage = part;
    		}else if(part.startsWith("oldversion=")){
    			// Prefix length is 11, so the rest of the token is the version.
    			int length = "oldversion".length()+"=".length();
    			m_oldSWVersion = part.substring(length);
    		}else if(part.startsWith("newversion=")){
    			int length = "newversion".length()+"=".length();
    			m_newSWVersion = part.substring(length);
    		}
    	}   
    	
    	// Final copy so the event-thread task can read it.
    	final String updatedText = updatedMessage; 
    
		// Parsing and the version fields run on the caller's thread; only the bar and
		// m_lastMessage change on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				// Busy restores the default background; otherwise ok paints green and failure red.
				if(busy ){
					 if(m_bar.getBackground()!=Constants.COLOR_BACKGROUND)
						 m_bar.setBackground(Constants.COLOR_BACKGROUND);
				}
				 else if(ok){
					 m_bar.setBackground(Color.green);
				}else{
					m_bar.setBackground(Color.red);
				} 			
				
			    m_bar.setIndeterminate(false);
				// Negative arguments leave value or maximum unchanged. The value is set first and
				// is clamped to the old range, so at=150 with old maximum 100 and max=200 leaves
				// the value at 100.
				if(at>-1)
					m_bar.setValue(at);
				if(max>-1)
					m_bar.setMaximum(max);
				
				// A zero maximum shows text only and avoids dividing by zero.
				if(m_bar.getMaximum()==0){ 					    	
			    	if(updatedText != null)
			    		m_lastMessage = updatedText;
			    	m_bar.setString(m_lastMessage);
				}
				else{
					int currentValue = m_bar.getValue();
	            	// The value is printed with a percent sign as its share of the bar maximum.
	            	int percent = (int)((long)currentValue*100/m_bar.getMaximum());
	            	m_bar.setString(updatedText+" : "+Integer.toString(percent)+"%");
	            	m_lastMessage = updatedText;
				}
			}
		});
    	
    	// Returns true for every message.
    	return true;
	}
	
	/**
	 * Reads the bar directly, so it can lag updates still queued on the event thread.
	 */
	public int getProgressValue(){
		return m_bar.getValue();
	}
}
