package vallanix.monitoring;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import garrerex.DentalUnitEvent;
import garrerex.Unit;

import belsatec.uikit.PanelFactory;

import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.types.ErgoEvent;

/**
 * Ergo event graph that batches incoming events and pushes them to the graph once per second. A
 * toggle button freezes automatic scrolling.
 */
public class ErgoGraphPanel extends JPanel
{	
	
	private Timer m_UpdateTimer;
	/**
	 * Milliseconds between the timer ticks that flush the event cache into the graph.
	 */
	private final int UPDATE_INTERVAL = 1000; // 1 second
	
	private GraphPanel m_GraphPanel;
	private JPanel m_buttonPanel;
	private JToggleButton m_FreezeBtn;
	
	/** 
	 * Contains all the data in the graph
	 */
	private LinkedList<ErgoEvent> m_AllEvents = new LinkedList<ErgoEvent>();
	
	/**
	 * Events added since the last timer tick
	 */
	private LinkedList<ErgoEvent> m_EventCache = new LinkedList<ErgoEvent>();
	
	private long 	m_LastUpdate = 0;
	
			
	/**
	 * The timer is created but not started. Nothing appears on screen until startMonitoring starts
	 * it.
	 */
	public ErgoGraphPanel()
	{
		setLayout(new BorderLayout());
		m_GraphPanel = new GraphPanel();
		m_GraphPanel.setPos(
				RxTimeTools.getDateInt(), 
				RxTimeTools.getTimeInt());
		
		m_FreezeBtn = new JToggleButton("F");
		m_FreezeBtn.setToolTipText(DiagResource.TT_DISABLE_AUTOSCROLL);
		m_FreezeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(m_FreezeBtn.isSelected()) {
					m_GraphPanel.setFreeze(true);
					m_FreezeBtn.setToolTipText(DiagResource.TT_ENABLE_AUTOSCROLL);
				}
				else {
					m_GraphPanel.setFreeze(false);
					m_FreezeBtn.setToolTipText(DiagResource.TT_DISABLE_AUTOSCROLL);
				}
			} 
		});
		
		m_buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_buttonPanel.add(m_FreezeBtn);
		m_buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		
		add(m_GraphPanel, BorderLayout.CENTER);
		add(m_buttonPanel, BorderLayout.EAST);
		
		validate();
		initTimer();
	}
	
	public void setUnitType(Unit.UnitTypes unitType) {
		if(m_GraphPanel != null) {
			m_GraphPanel.setUnitType(unitType);
		}
	}
	
	private void initTimer()
	{
		Action ergoUpdate = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				updateTimerTick();
			}
		};
		m_UpdateTimer = new Timer(UPDATE_INTERVAL, ergoUpdate);		
	}
	
	/**
	 * Set the button panel visible.
	 * 
	 * @param visible if set to true, the button panel to the right is shown. default is true.
	 */
	public void setButtonPanelVisible(boolean visible)
	{
		m_buttonPanel.setVisible(visible);
		revalidate();
	}
	
	/**
	 * Scrolls the graph to show given time.
	 * 
	 * @param time time as long
	 */
	public void scrollToTime(long time) {
		m_GraphPanel.scrollToTime(time);
	}
	
	/**
	 * Scrolls the graph to show given time. 
	 * If freeze is true, the panel is set to freeze mode and does not scroll
	 * automatically.
	 * 
	 * @param time the time to scroll graph
	 * @param freeze freeze mode
	 */
	public void scrollToTime(long time, boolean freeze) {
		setFreeze(freeze);
		m_GraphPanel.scrollToTime(time);
	}
	
	/**
	 * Call this to freeze the ergo graph.
	 * Freezing panel will disable scrolling.
	 * 
	 * @param freeze
	 */
	public void setFreeze(boolean freeze) {
		// The button's selected state is kept in step, because the timer tick reads the freeze
		// state from the button rather than from the graph.
		m_GraphPanel.setFreeze(freeze);
		m_FreezeBtn.setSelected(freeze);
	}
	
	/**
	 * Sets data to be displayed on graph.
	 * 
	 * @param events
	 */
	public void setData(LinkedList<ErgoEvent> events)
	{
		try {
			if(events == null || events.size() == 0) {
				clearData(true);
				return;
			}
			
			// Loaded history is shown frozen, so the timer tick cannot scroll it to the current
			// time. These events are not copied into m_AllEvents, so a later tick or clear
			// replaces them.
			setFreeze(true);
			m_GraphPanel.resetZoom();
			m_GraphPanel.update(events);
		} 
		catch(Exception e) {
			RxLogWriter.writeLogMsg("ErgoGraphPanel: setData(): ", e);
		}		
	}
	
	/**
	 * Call this when you want to start monitoring the ergo data. Starts the
	 * update timer and turns freeze mode off, so the panel autoscrolls.
	 * 
	 * @param unitName not used
	 * @param clearData if true, deletes everything from events array
	 */
	public void startMonitoring(String unitName, boolean clearData)
	{
		if(clearData) {
			clearData(true);
		}	
		setFreeze(false);
		if(m_UpdateTimer == null) {
			initTimer();
		}
		m_UpdateTimer.start();		
	}
	
	/**
	 * Call this when you wanna stop monitoring graph data. If timer is running
	 * it is being stopped. If no timer running, no action taken.
	 */
	public void stopMonitoring()
	{		
		if(m_UpdateTimer != null) {
			m_UpdateTimer.stop();
		}		
	}
	
	/**
	 * @return true if the update timer is running
	 */
	public boolean isMonitoringOn()
	{
		boolean result = false;
		if(m_UpdateTimer != null && m_UpdateTimer.isRunning()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Add new event to graph. The event is added to event cache and newly added events
	 * are pushed on the graph every second.
	 * 
	 * @param event
	 */
	public void addEvent(ErgoEvent event) {
		try {			
			// Events only go into the cache here. They reach the graph on the next tick, and only
			// while the panel is showing.
			m_EventCache.addLast(event);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ErgoGraphPanel: addEvent(): ", e);
		}
		
	}
	
	/**
	 * Clears data from graph and events array.
	 */
	public void clearData() {
		clearData(true);
	}
	
	/**
	 * Clears all data from graph. If stopMonitoring is true then graph stops
	 * monitoring.
	 * 
	 * @param stopMonitoring if true, calls stopMonitoring method.
	 */
	public void clearData(boolean stopMonitoring)
	{
		if(isMonitoringOn() && stopMonitoring) {
			stopMonitoring();
		}
		
		try {
			m_AllEvents.clear();	
			m_EventCache.clear();
			m_GraphPanel.update(m_AllEvents);	
		} 
		catch (Exception e) {
			RxLogWriter.writeLogMsg("ErgoGraphPanel: clearData(): ", e);
		}
	}
	
	private void updateTimerTick() 
	{
		// While the panel is hidden, cached events stay queued and are flushed on the first tick
		// after it becomes visible again.
		if(!isShowing()) {
			return;
		}
		
		int date, time;						
		try {

			// The cache is appended in full before the connection check runs. This way the
			// CONNECTION_LOST event itself is still drawn.
			m_AllEvents.addAll(m_EventCache); 
			
			
			if(m_AllEvents.isEmpty()) {
				date = RxTimeTools.getDateInt();
				time = RxTimeTools.getTimeInt();
				m_LastUpdate = RxTimeTools.dateTimeToLong(date, time);
			}
			else {
				// Assumes events arrive in time order, so the last event holds the newest time.
				m_LastUpdate = m_AllEvents.getLast().m_DateTime;
			}
			
			
			/*
			 * If connection was lost, no need to draw graph anymore.
			 */
			for(ErgoEvent ev : m_EventCache) {
				if(ev.m_EventType == DentalUnitEvent.Types.CONNECTION_LOST) {
					// Stopping the timer does not stop this tick. The current batch is still drawn
					// and the cache cleared.
					stopMonitoring();
					break;
				}
			}
			if(!m_FreezeBtn.isSelected()) {
				m_GraphPanel.setPos(
						RxTimeTools.getDateInt(), 
						RxTimeTools.getTimeInt()
				);
			}
			m_GraphPanel.update(m_AllEvents);
			m_EventCache.clear();
			return;
			
			
		} 
		catch(Exception e) {
			RxLogWriter.writeLogMsg("ErgoGraphPanel: updateTimerTick(): ");
			RxLogWriter.writeAllStackTraces();
		}
	}
}
