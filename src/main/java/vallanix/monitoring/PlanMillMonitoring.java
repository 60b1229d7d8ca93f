/*
 * Shows a mill device's ID, status, job name and estimated finish time, adding a percentage to the
 * status while milling. The constructor builds the labels and image, starts a one-second Swing
 * timer and fills the labels from the device. Each later updateMillPanel call, driven by device
 * polls, splits the operation text, resets the progress range from the time left and restarts or
 * stops the timer. Each tick advances progress by one second up to the maximum and rewrites the
 * status label, and the owner calls stop when it drops the panel so the timer ends.
 */
package vallanix.monitoring;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;

import cyrerex.ImageFactory;

import ralradex.tools.RxTimeTools;

import solmetra.types.CDevice;

/**
 * Class for displaying planmill 40 progress and status information.
 */
public class PlanMillMonitoring extends JPanel implements ActionListener
{

	private static final long serialVersionUID = -2760270462164551290L;

	private static Logger logger = Logger.getLogger( PlanMillMonitoring.class );
	
	private CDevice m_Unit = null;
	
	private Image m_backgroundImage = null;
	
	/**
	 * Progress in seconds: m_barMax is the time left when the last update arrived and m_barCurrent
	 * counts ticks since then, so the percentage restarts from 0 at each update while a job runs.
	 */
	private double m_barMax = 0.0;
	private double m_barCurrent = 0.0;

	private JLabel m_millId = null;
	private JLabel m_statusLabel = null;
	private JLabel m_jobLabel = null;
	private JLabel m_jobFinishTime = null;
	
	private Timer m_progressTimer = null;
	
	private String m_statusText = "";
	
		
	public PlanMillMonitoring(CDevice unit )
	{
	
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS) );
		setMinimumSize( new Dimension(500, 400));
		setPreferredSize( new Dimension(500, 400));
			
		m_Unit = unit;
		
		Border lineBorder = BorderFactory.createLineBorder(Constants.ROMEXIS_BLUE_MEDIUM);
		JPanel millPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		millPanel.setPreferredSize(new Dimension(500,40) );
		millPanel.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_MILL) );
		
		m_millId = new JLabel();
		millPanel.add(m_millId);
		
		JPanel jobPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		jobPanel.setBorder(BorderFactory.createTitledBorder( lineBorder, DiagResource.L_MILL_JOB));
		m_statusLabel = new JLabel();
		jobPanel.add(m_statusLabel);
		m_jobLabel = new JLabel();
		jobPanel.add(m_jobLabel);
		m_jobFinishTime = new JLabel();
		jobPanel.add(m_jobFinishTime);
	
		m_backgroundImage = ImageFactory.loadImage(ImageRes.class, "PM_PlanMill40_01K1cmyk.png");
		
		JPanel imagePanel = new JPanel(){
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The image is drawn at its natural size at the top left, not scaled to the
				// 500x300 panel.
				g.drawImage(m_backgroundImage,0,0,null);
			}
		};
		imagePanel.setPreferredSize( new Dimension(500, 300) );
		jobPanel.add(imagePanel);
		
		JComponent [] panels =
		{
			jobPanel, millPanel				
		};
		LayoutTools.makeSameSize(panels, (short) SwingConstants.VERTICAL );
		
		add(millPanel);
		add( PanelFactory.createFillerY() );
		add(jobPanel);
		
		// The timer starts before the first update; updateMillPanel then stops it if the job's end
		// time has already passed.
		start();
		updateMillPanel(m_Unit);
	}
	
	public int getDeviceID(){
		return m_Unit.getDeviceID();
	}
	
	public void updateMillPanel(CDevice dev){
		m_Unit = dev;
		m_millId.setText("   "+DiagResource.L_MILL_ID+": "+m_Unit.getDeviceStringId());
		m_statusText = m_Unit.getDeviceOperation();
		String jobName = "";
		// The operation text is split at its first ':' into status and job name; "Milling:crown"
		// gives status Milling and job crown, while text without a colon becomes the status with
		// an empty job name.
		if (m_Unit.getDeviceOperation() != null &&
			m_Unit.getDeviceOperation().contains(":")){
			m_statusText = m_Unit.getDeviceOperation().substring(0,m_Unit.getDeviceOperation().indexOf(":"));
			jobName = m_Unit.getDeviceOperation().substring(m_Unit.getDeviceOperation().indexOf(":")+1);
		}
		m_statusLabel.setText(DiagResource.L_MILL_STATUS+": "+m_statusText);
		m_jobLabel.setText(DiagResource.L_JOB_NAME+": "+jobName);
		String endTime = "";
		if(m_Unit.getDeviceOperationEndTime() > 0)
			endTime = RxTimeTools.formatTime(m_Unit.getDeviceOperationEndTime());
		m_jobFinishTime.setText(DiagResource.L_ESTIMATED_COMPLETION_TIME+": "+endTime);
	
		int jobEndTime = m_Unit.getDeviceOperationEndTime();
		// The difference is divided by 1000 to get seconds; for example, 90000 left gives a
		// 90-second range starting at 0.
		if (RxTimeTools.getTimeInt() < jobEndTime){
			int untilJobEndSeconds = (jobEndTime - RxTimeTools.getTimeInt())/1000;
			m_barMax =untilJobEndSeconds;
			m_barCurrent = 0.0;
			if (m_progressTimer == null || !m_progressTimer.isRunning())
				start();
		}
		else if (jobEndTime > 0){
			m_barCurrent = m_barMax;
			if (m_progressTimer != null)
				m_progressTimer.stop();
		}
		
		
		repaint();
	}
	
	private void start() 
	{
		
		if (m_progressTimer == null)
			m_progressTimer = new javax.swing.Timer(1000, this);
		
		// start may be called while the timer runs; it is stopped and started again, not
		// duplicated.
		if( m_progressTimer.isRunning() )
			stop();

		logger.debug(m_Unit.getDeviceName()+" : Starting progress timer");
		m_progressTimer.start();
	}

	
	public void stop()
	{
		logger.debug(m_Unit.getDeviceName()+" : Stopping progress timer");
		if( m_progressTimer != null && m_progressTimer.isRunning() )
		{
			m_progressTimer.stop();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Counting stops at the maximum, so the shown percentage never goes above 100.
		if (m_barCurrent < m_barMax){
			m_barCurrent += 1.0;
		}
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// The percentage shows only while the status contains "Milling" and a range is
				// known; for example, 45 of 90 seconds shows 50 %.
				if (m_statusText != null && m_statusText.contains("Milling") &&
					m_barMax > 0){
					double currentPercent = 100.0*(m_barCurrent/m_barMax);
					m_statusLabel.setText( DiagResource.L_MILL_STATUS+": "+m_statusText+" - "+(int)currentPercent+" % ");
				}
				else{
					m_statusLabel.setText(DiagResource.L_MILL_STATUS+": "+m_statusText );
				}
	
				
				if( PlanMillMonitoring.this.isVisible() )
					PlanMillMonitoring.this.repaint();

			}
		});

	}

	
	
}
