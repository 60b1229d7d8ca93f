/*
 * Renders a scrollable, zoomable timeline of ErgoEvent records as stacked tracks for instrument
 * power, spray water, spray air, seat height, backrest angle, light level, syringe and suction. It
 * also draws markers for diagnostic, image-save, help, cleaning and connection events and for note
 * links. The outer panel holds the inner Graph painter above a horizontal scroll bar whose model
 * counts seconds from the first event, while zoom is pixels per second. update stores the event
 * list and repaints. Graph.paintComponent replays every event to rebuild per-pixel state and then
 * draws each column through drawValues, which exchanges current and previous sample values with
 * the painter through fields of the outer class. Mouse handlers move the scroll value, change zoom
 * and record clicked times that the next paint marks.
 */
package vallanix.monitoring;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import garrerex.DentalUnitEvent;
import garrerex.InstrumentDefinitions;
import garrerex.GARREREX;
import garrerex.Unit;

import obmenix.PlanmecaCompactUnitFlushStates;

import vallanix.res.DiagResource;

import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisTreeUI;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.types.ErgoEvent;

/**
 * Receives its own wheel, click and motion events. The handlers convert pixel x to time with the
 * startpos and areawidth left by the last paint, so clicks before the first paint with data work
 * on zero values.
 */
public class GraphPanel extends javax.swing.JPanel implements MouseWheelListener,
												  MouseListener,
												  MouseMotionListener
{
	JPanel					m_Panel;

	/**
	 * Event list passed to update, read as time-ordered: the first element is the scroll origin,
	 * and calcScrollBarRange takes the span from the first and last elements.
	 */
	LinkedList<ErgoEvent>	m_Events;
	/**
	 * When false, every update and paint resets the scroll model so the view ends at m_TimePos.
	 * When true, the scroll value chosen by the user fixes the left edge of the view.
	 */
	boolean					m_Freeze	=false;
	/**
	 * Packed date-time of the right end of the view, set by setPos. paintComponent reads the date
	 * part of such values from the upper 32 bits (startpos>>32).
	 */
	long					m_TimePos	=0;
	int						m_HourPos	=0;

	/**
	 * Pixels per second of event time, kept between 0.1 and 20 by zoomInOut. For example, at 2.0 a
	 * 500-pixel chart shows 250 seconds.
	 */
	double					m_Zoom		=1.0D;

	/**
	 * Last pointer position from mouseMoved or mouseDragged. It stays null until the mouse first
	 * moves, and paint checks for that before using it.
	 */
	Point					m_MousePoint;
	Point					m_WheelPoint;
	/**
	 * Set by paint when the pointer lies inside the plotting rectangle; drawValues builds the
	 * per-column value tooltip only while this is true.
	 */
	boolean					m_MouseOnChart=false;
	/**
	 * System.nanoTime taken at the start of the last paint, compared by repaintIfNeeded.
	 */
	long					m_LastRepaint=0;

	/**
	 * Chooses the seat and backrest scales in setUnitType and is passed to the text lookups for
	 * bookmark tooltips.
	 */
	Unit.UnitTypes m_UnitType=Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;

	/**
	 * Replay state rebuilt by each paint. instr is -1 while no instrument is active; the other
	 * fields hold raw event values, or 0 and 100 for the on/off tracks.
	 */
	int						instr		=-1;
	int						instrlv		=0;

	int						seat		=0;
	int						backrest	=0;
	int						oplight		=0;
	int						syringe		=0;
	int						suction		=0;
	int						water		=0;
	int						air			=0;

	/**
	 * State of the previously drawn pixel column. drawValues reads these for line tracks and
	 * overwrites them at the end of each call.
	 */
	int						pinstr=-1;
	int						pinstrlv	=0;
	int						pseat		=0;
	int						pbackrest	=0;
	int						poplight	=0;
	int						psyringe	=0;
	int						psuction	=0;
	int						pwater		=0;
	int						pair		=0;

	/**
	 * 0=instrument
	 * 1=water
	 * 2=air
	 * 3=seat height
	 * 4=backrest angle
	 * 5=oplight level
	 * 6=syringe active
	 * 7=suction active
	 */
	int[]					m_Types		={1, 0, 0, 2, 2, 0, 3, 3};
	/**
	 * Per-track bounds, indexed like the list above. drawValues maps a value v to
	 * (v-min)/(max-min), so a seat height of 670 with bounds 440..900 lands half way up its band.
	 * setUnitType rewrites entries 3 and 4. m_Types selects the style: 0, 1 and 3 draw filled
	 * bars, and any other value (seat and backrest) draws a line from the previous column.
	 */
	int[]					m_Max		={100, 100, 100, 900, 650, 100, 100, 100};
	int[]					m_Min		={0, 0, 0, 440, -50, 0, 0, 0};
	/**
	 * Track colours by index. The instrument bar takes its colour from m_InstrColorMap instead.
	 */
	Color[]					m_Colors	={Color.BLACK, Color.BLUE, Color.YELLOW, Color.BLUE,
			Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE};
	Color[]					m_InstrColors={Color.PINK, Color.RED, Color.YELLOW, Color.WHITE};

	double					m_LastXSP	=-1.0D;
	/**
	 * Colour per instrument code, filled once by initializeGraphColors from each code's type id.
	 * Codes whose type id is not handled get no entry.
	 */
	private Hashtable<Integer, Color> m_InstrDefaultColors=new Hashtable<Integer, Color>();
	private JScrollBar		m_ScrollBar;
	/**
	 * Scroll model in seconds. Its value is the number of seconds from the first event to the left
	 * edge, its extent is the seconds that fit in areawidth at the current zoom, and its maximum
	 * is the span of the event list.
	 */
	private DefaultBoundedRangeModel m_ScrollModel;
	/**
	 * Mirror of the model value. It is updated by the scroll bar listener, by dragging, by zooming
	 * and by scrollToTime, and paint uses it only when frozen.
	 */
	private int				m_ScrollVal;
	/**
	 * Filled by paint as instrument changes are replayed. Only the first non-null name seen for a
	 * code is kept, and entries are never removed.
	 */
	private Hashtable<Integer, String> m_InstrNames=new Hashtable<Integer, String>();
	/**
	 * Instruments seen during replay that have a default colour. The legend lists exactly these.
	 */
	private Hashtable<Integer, Color> m_InstrColorMap=new Hashtable<Integer, Color>();
	/**
	 * Events of each bookmark kind that lie inside the visible window. These lists are rebuilt on
	 * every paint and drawn after the chart.
	 */
	private LinkedList<ErgoEvent> m_ErrorEvents;
	private LinkedList<ErgoEvent> m_ImageSaveEvents;
	private LinkedList<ErgoEvent> m_HelpEvents;
	private LinkedList<ErgoEvent> m_CleaningEvents;

	private LinkedList<ErgoEvent> m_ConnectionEvents;

	/**
	 * Notified by mouseClicked with the timestamp of the note marker that was hit.
	 */
	private LinkedList<IErgoGraphListener> m_listeners=
			new LinkedList<IErgoGraphListener>();

	/**
	 * Note texts keyed by packed timestamp, shown as markers in the top strip and as tooltips
	 * there.
	 */
	private Hashtable<Long, String> m_Links=new Hashtable<Long, String>();
	/**
	 * Time of the last click on the chart or on a note, or -1 for none. Paint draws it as a green
	 * marker.
	 */
	private long			m_MouseClickPoint;
	/**
	 * Timestamp of the note selected by the last click, or -1. Paint highlights that marker and
	 * suppresses the green marker when the click time equals it.
	 */
	private long			m_ClickSelection;
	private Graph	m_GraphPanel;
	/**
	 * One band per track, laid out again on each paint. Indices 6 and 7 are the upper and lower
	 * halves of the last row, and drawValues reads x, y and height from them.
	 */
	private Rectangle[]		m_Recs					={new Rectangle(), new Rectangle(), new Rectangle(),
			new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()};

	/**
	 * Packed timestamps of the left and right chart edges, recomputed on every paint that has
	 * data. The mouse handlers and bookmark helpers convert between pixels and times with them.
	 */
	private long			startpos;
	private long			endpos;
	private double			secdif;
	private double			pixdif;
	/**
	 * Plotting width in pixels: the panel width minus 60 on the left, 10 on the right and 2 for
	 * the frame. It is 0 until the first paint, so any extent computed before then is 0.
	 */
	private int				areawidth;
	/**
	 * Height of the strip above the chart that holds note markers and bookmark labels. A click
	 * with y above this line is treated as a note selection.
	 */
	private final int		TOPOFFSET				=20;
	private final int		botoffset				=48;

	/**
	 * Current and previous values per track index, reused by drawValues to avoid allocating on
	 * each column.
	 */
	int[]					vals					=new int[8];
	int[]					pvals					=new int[8];
	double[]				prepos					=new double[8];
	String m_LastTip;

	/**
	 * Builds the components, sets the view end to the current date and time, registers for its own
	 * mouse input and then fills the default instrument colours.
	 */
	public GraphPanel() {
		m_LastTip=null;
		createUI();
		setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
		addMouseWheelListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		initializeGraphColors();
	}

	/**
	 * Stacks the Graph in a row above a one-row scroll bar panel, both inside a bordered panel.
	 * The 9999 maximum sizes let BoxLayout stretch them, while the bottom row stays at most 13 to
	 * 15 pixels high.
	 */
	private void createUI() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		m_GraphPanel=new Graph();

		JPanel middle=new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));

		this.setMaximumSize(new Dimension(9999,9999));
		middle.add(m_GraphPanel);

		// Initial range; calcScrollBarRange or an unfrozen paint replaces it with second-based
		// values once events exist.
		m_ScrollModel=new DefaultBoundedRangeModel(45, 10, 0, 100);

		m_ScrollBar=new JScrollBar(JScrollBar.HORIZONTAL);
		// Goes through repaintIfNeeded, so an adjustment made less than 50 ms after a paint
		// started requests no repaint of its own.
		m_ScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				m_ScrollVal=e.getValue();
				repaintIfNeeded();
			}
		});
		m_ScrollBar.setModel(m_ScrollModel);
		// Units are seconds: an arrow click moves 10 seconds and a page click moves 60.
		m_ScrollBar.setUnitIncrement(10);
		m_ScrollBar.setBlockIncrement(60);
		// getWidth is still 0 while the constructor runs, so the real width comes from the maximum
		// size and the layout.
		m_ScrollBar.setPreferredSize(new Dimension(getWidth(), 15));
		m_ScrollBar.setMaximumSize(new Dimension(9999, 15));

		JPanel bottom=new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));

		bottom.add(m_ScrollBar);

		JPanel borderpanel=new JPanel();
		borderpanel.setLayout(new BoxLayout(borderpanel, BoxLayout.Y_AXIS));
		borderpanel.setBorder(BorderFactory.createLineBorder(new Color(133, 124,
				93), 1));
		middle.setMaximumSize(new Dimension(9999,9999));
		borderpanel.add(middle);
		bottom.setMaximumSize(new Dimension(9999,13));
		borderpanel.add(bottom);

		add(borderpanel);
	}

	/**
	 * Two unit types get seat bounds 0..400 mm and backrest bounds -60..800; every other type gets
	 * 440..900 and -50..650. Backrest values are tenths of a degree, as the labels and tooltip
	 * divide them by 10. Nothing is repainted here, so the new ranges appear at the next paint.
	 */
	public void setUnitType(Unit.UnitTypes type) {
		this.m_UnitType=type;
		if (type==Unit.UnitTypes.PLANMECA_SOVEREIGN || type==Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC) {
			m_Max[3]=400;
			m_Min[3]=0;
			m_Max[4]=800;
			m_Min[4]=-60;
		} else {
			m_Max[3]=900;
			m_Min[3]=440;
			m_Max[4]=650;
			m_Min[4]=-50;
		}
	}

	/**
	 * A null listener is ignored.
	 */
	public void addErgoGraphListener(IErgoGraphListener listener){
		try{
			if (listener!=null){
				m_listeners.add(listener);
			}
		}catch (Exception e) {
			RxLogWriter.writeLogMsg("GraphPanel: addErgoGraphListener(): ", e);
		}
	}

	/**
	 * Maps every known instrument code to a colour by its type id, using two ids for the same
	 * colour. Codes of other type ids get no default, and because paint adds only instruments with
	 * a default to m_InstrColorMap, such instruments are missing from the legend and their bars
	 * draw in black.
	 */
	private void initializeGraphColors () {
		Color micromotor=new Color(255,0,0);
		Color airmotor=new Color(255,128,128);
		Color turbine=new Color(255,0,128);
		Color lcuring=new Color(128,0,255);
		Color scaler=new Color(128,255,0);
		Color intracam=new Color(128,255,128);
		Color csyringe=new Color(128,255,128);
		Color polisher=new Color(0,255,128);

		// default legend color per instrument type id
		Set<Integer> allInstrCodes=InstrumentDefinitions.getAllInstrumentCodes();
		for (Integer code : allInstrCodes){
			int type=InstrumentDefinitions.getTypeId(code);
			if(type==1){
				m_InstrDefaultColors.put(code, micromotor);
			}else if(type==4){
				m_InstrDefaultColors.put(code, airmotor);
			}else if(type==5){
				m_InstrDefaultColors.put(code, turbine);
			}else if(type==6){
				m_InstrDefaultColors.put(code, polisher);
			}else if(type==7){
				m_InstrDefaultColors.put(code, scaler);
			}else if(type==8){
				m_InstrDefaultColors.put(code, lcuring);
			}else if(type==9){
				m_InstrDefaultColors.put(code, lcuring);
			}else if(type==11){
				m_InstrDefaultColors.put(code, csyringe);
			}else if(type==10){
				m_InstrDefaultColors.put(code, intracam);
			}
		}

	}

	/**
	 * Called from Graph's paint: the outer panel's size minus the scroll bar height, which gives
	 * the drawing area.
	 */
	protected Dimension getGraphSize () {
		Dimension d=getSize();
		int scrollHeight=m_ScrollBar.getHeight();
		return new Dimension(d.width,d.height-scrollHeight);
	}

	/**
	 * Sets the outer panel's tooltip on every call. Passing null removes the tooltip in Swing.
	 */
	private void setToolTipIfNecessery (String newTip) {
		setToolTipText(newTip);
		m_LastTip=newTip;
	}

	/**
	 * A click in the top strip selects the first note key, in Hashtable iteration order, that lies
	 * within 10 pixels either side and notifies the listeners. A click elsewhere in the chart
	 * width records that time. For example, at zoom 2 a strip click at x=160 tests startpos+45 s
	 * up to startpos+55 s.
	 */
	public void mouseClicked (MouseEvent me) {
		// Cleared first so that any click clears the highlighted note unless a new one is hit.
		m_ClickSelection=-1;
		int x=me.getX();
		if (x>60&&x<(60+areawidth+2)&&me.getY()<TOPOFFSET){//upper toolbar
			double secslow=((x-60)-10)/m_Zoom;
			double secshigh=((x-60)+10)/m_Zoom;
			long testpointlow=RxTimeTools.addSecsToLong(startpos, secslow);
			long testpointhigh=RxTimeTools.addSecsToLong(startpos, secshigh);
			m_MouseClickPoint=-1;
			for (Long p : m_Links.keySet()){
				if (p>=testpointlow&&p<testpointhigh){
					m_ClickSelection=p;
					m_MouseClickPoint=p;
					for (IErgoGraphListener listener : m_listeners){
						listener.dentalNoteClicked(p);
					}
					break;
				}
			}
			repaint();
		}else if (x>60&&x<(60+areawidth+2)){//graph
			// Pixel to time: at zoom 0.5 a click at x=110 gives startpos plus 100 seconds.
			double secs=(x-60)/m_Zoom;
			m_MouseClickPoint=RxTimeTools.addSecsToLong(startpos, secs);
			repaint();
		}
	}

	public void mouseEntered (MouseEvent me) {
	}

	public void mouseExited (MouseEvent me) {
	}

	public void mousePressed (MouseEvent me) {
	}

	public void mouseReleased (MouseEvent me) {
	}

	/**
	 * A negative rotation (wheel turned away from the user) passes true and zooms out; a positive
	 * rotation zooms in.
	 */
	public void mouseWheelMoved (MouseWheelEvent mwe) {
		m_WheelPoint=new Point(m_MousePoint);
		zoomInOut(mwe.getWheelRotation()<0);
	}

	/**
	 * Converts the time to seconds from the first event and sets the scroll value, which the model
	 * clamps to its range and the scroll bar listener copies back. It only moves the view when
	 * frozen, because an unfrozen paint resets the model to the end. A time 30 s before the first
	 * event also gives 30, since the difference is taken as absolute.
	 */
	public void scrollToTime (long time) {
		try {
			if (m_Events==null||m_Events.isEmpty()){
				return;
			}
			long first=m_Events.getFirst().m_DateTime;
			double diff=RxTimeTools.getSecDiff(time, first);
			if (diff<0)diff=-diff;

			m_ScrollVal=(int)diff;
			m_ScrollModel.setValue(m_ScrollVal);

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("GraphPanel: scrollToTime() ", e);
			e.printStackTrace();
		}

	}

	/**
	 * Sets the freeze state first so the scroll position set next is the one paint uses.
	 */
	public void scrollToTime(long time, boolean freeze) {
		setFreeze(freeze);
		scrollToTime(time);
	}


	/**
	 * Leaves the scroll model alone; the next unfrozen paint recomputes the extent for zoom 1.
	 */
	public void resetZoom () {
		m_Zoom=1.0D;
		repaint();
	}

	/**
	 * Zooms In/Out
	 * 
	 * @param out if true zooms out
	 */
	public void zoomInOut (boolean out) {
		// Each wheel step scales zoom by 0.95 or 1/0.95, then the result is clamped to 0.1..20.
		Double m_OldZoom=m_Zoom;
		if (out)
			m_Zoom=m_Zoom*0.95D;
		else
			m_Zoom=m_Zoom/0.95D;

		if (m_Zoom<0.1D)m_Zoom=0.1D;
		if (m_Zoom>20.0D)m_Zoom=20.0D;

		// When frozen, keeps the time at the centre of the view fixed. With areawidth 600 and zoom
		// going from 1 to 0.95, the centre was 300 s after the left edge and would now be 315.8 s,
		// so the scroll value drops by 15 (the int cast truncates). The value is then clamped to
		// 0..max-extent. When not frozen, paint recalculates the model instead.
		if (m_Freeze){

			double midpos=((areawidth/2)/m_OldZoom);
			double midposn=((areawidth/2)/m_Zoom);
			double tz=(midpos-midposn);

			m_ScrollModel.setExtent((int) (areawidth/m_Zoom));
			m_ScrollVal	= (int) (m_ScrollVal+tz);
			if (m_ScrollVal<0)m_ScrollVal=0;


			if ((m_ScrollModel.getMaximum()-m_ScrollModel.getExtent())<m_ScrollVal){
				m_ScrollVal=(m_ScrollModel.getMaximum()-m_ScrollModel.getExtent());
			}

			m_ScrollModel.setValue(m_ScrollVal);
		}

		repaint();
	}

	/**
	 * Repaints on every move so the cursor line and tooltips follow the pointer.
	 */
	public void mouseMoved (MouseEvent me) {
		m_MousePoint=me.getPoint();
		repaint();
	}

	/**
	 * Dragging right moves the view back in time: dx pixels is dx/zoom whole seconds taken off the
	 * scroll value, clamped to the model range. For example, a 40-pixel drag at zoom 2 moves 20 s
	 * earlier. Setting the model fires the scroll listener, which repaints; the drag only shifts
	 * the view while frozen.
	 */
	public void mouseDragged (MouseEvent me) {
		Point drag=me.getPoint();
		int dx=drag.x-m_MousePoint.x;
		int sx=(int) (dx/m_Zoom);
		m_ScrollVal-=sx;
		if (m_ScrollVal<0)m_ScrollVal=0;

		if ((m_ScrollVal+m_ScrollModel.getExtent())>m_ScrollModel.getMaximum()){
			m_ScrollVal=(m_ScrollModel.getMaximum()-m_ScrollModel.getExtent());
		}

		m_ScrollModel.setValue(m_ScrollVal);

		m_MousePoint=drag;
	}

	/**
	 * Returns -1 while no click time is recorded.
	 */
	public long getClickedTimestamp () {
		return m_MouseClickPoint;
	}

	public void resetClickedTimestamp () {
		m_MouseClickPoint=-1;
	}

	/**
	 * Updates the graphical data of the class based on given events
	 * @param events LinkedList of ErgoEvents on the time span that is to be drawn
	 */
	public void update(LinkedList<ErgoEvent> events) {
		try{
			// Keeps a reference to the caller's list itself, and the next paint iterates that
			// list.
			m_Events=events;
			if (!m_Freeze){
				calcScrollBarRange();
			}
			repaint();
		}catch (Exception e) {
			RxLogWriter.writeLogMsg("GraphPanel: update(): Exception");
			RxLogWriter.writeAllStackTraces();
		}
	}

	/**
	 * Sets the position for the end time of the time span to be drawn
	 * @param date	date as unsigned integer
	 * @param time	time as unsigned integer
	 */
	public void setPos (int date,int time) {
		// Packs date and time into the view end timestamp. There is no repaint here, so the change
		// shows at the next paint.
		m_TimePos=RxTimeTools.dateTimeToLong(date,time);
		m_HourPos=time;
	}

	/**
	 * Sets the frozen state for the GraphPanel
	 * @param freeze if panel frozen or not
	 */
	public void setFreeze(boolean freeze){
		m_Freeze=freeze;
	}

	/**
	 * 50 milliseconds expressed in nanoseconds.
	 */
	final long REPAINT_TIMEOUT=50*1000*1000;
	private void repaintIfNeeded () {
		long curTime=System.nanoTime();
		long elapsedTime=curTime-m_LastRepaint;
		if (elapsedTime>(REPAINT_TIMEOUT)){
			repaint();
		}
	}


	/**
	 * Sets value 0, extent to the seconds visible at the current zoom and maximum to the span
	 * between the first and last events. An empty or null list sets every property to 0.
	 */
	private void calcScrollBarRange () {
		if (m_Events!=null&&!m_Events.isEmpty()){
			ErgoEvent first=m_Events.getFirst();
			ErgoEvent last=m_Events.getLast();
			double secdif=RxTimeTools.getSecDiff(first.m_DateTime, last.m_DateTime);
			if (secdif<0)secdif=-secdif;
			m_ScrollModel.setRangeProperties(0,
					(int) (areawidth/m_Zoom),
					0,
					(int)secdif,
					false);
		}else{
			m_ScrollModel.setRangeProperties(0,0,0,0,false);
		}
	}

	/**
	 * A null argument becomes an empty table, so paint and click handling never iterate null. A
	 * non-null table is kept by reference, and no repaint is made.
	 */
	public void setDentalNoteLinks (Hashtable<Long, String> links) {
		if (links==null){
			m_Links=new Hashtable<Long, String>();
		}else
			m_Links=links;
	}

	/**
	 * (inner) class Graph
	 */
	private class Graph extends JPanel {

		public Graph() {}

		/**
		 * Paints in a fixed order: background and track grid with labels, the time axis, the
		 * per-pixel value table built by replaying events, the data columns through drawValues,
		 * the instrument legend, the status text, note markers, the click marker, event bookmarks
		 * and finally grey connection-lost areas. An exception prints its trace and skips the rest
		 * of the frame.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			// Taken before drawing so repaintIfNeeded measures from the start of this paint.
			m_LastRepaint=System.nanoTime();
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RomexisLookAndFeel.getTextAntialias());
			Dimension d=getGraphSize();
			int i=0, w=0, sw=0;
			int x, y;
			int mins=0, hours=0, secs=0;
			int minutestep=0;
			String s="";
			String sdates;
			try {
				// Seven rows, with syringe and suction sharing the last one. height is rebuilt
				// from whole half-steps so the grid lands on whole pixels: d.height 300 gives
				// ystep 33, ystep2 16 and height 16*14+68=292.
				int ystep=(d.height-TOPOFFSET-botoffset)/7;
				int ystep2=ystep/2;
				int height=(ystep2*14)+botoffset+TOPOFFSET;

				y=TOPOFFSET;
				x=60;
				w=d.width;
				sw=0;
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, d.width, d.height);
				g.setColor(new Color(246,247,251));
				// 60 pixels on the left hold the labels, and 10 on the right plus 2 for the frame
				// are left free.
				areawidth=d.width-x-10-2;

				g.fillRect(x, y, areawidth+2, height-botoffset-TOPOFFSET);
				g.setColor(Color.BLACK);

				g.drawLine(x-4, y, x, y);

				g.drawRect(x, y, areawidth+2, height-botoffset-TOPOFFSET);

				// Pointer handling runs before the data are drawn. drawValues may later replace
				// the tooltip for a chart column, and drawBookMark may replace it in the top
				// strip.
				m_MouseOnChart=false;
				if (m_MousePoint!=null){
					boolean mouseInsideWidth=false;
					if (m_MousePoint.x>x&&m_MousePoint.x<(x+areawidth+2))mouseInsideWidth=true;
					boolean mouseInsideHeight=false;
					if (m_MousePoint.y>y&&m_MousePoint.y<(y+height-botoffset-TOPOFFSET))mouseInsideHeight=true;

					if (mouseInsideWidth&&mouseInsideHeight){
						g.drawLine(m_MousePoint.x, y, m_MousePoint.x,
								y+height-botoffset-TOPOFFSET);
						m_MouseOnChart=true;
					}else if (m_MousePoint.y<TOPOFFSET){//upper toolbar
						// Uses the same plus or minus 10 pixel window as mouseClicked, so the
						// tooltip shows the note a click would select.
						double secslow=((m_MousePoint.x-60)-10)/m_Zoom;
						double secshigh=((m_MousePoint.x-60)+10)/m_Zoom;
						long testpointlow=RxTimeTools.addSecsToLong(startpos, secslow);
						long testpointhigh=RxTimeTools.addSecsToLong(startpos, secshigh);
						Long p=null;
						boolean tipset=false;
						for (Iterator iterator=m_Links.keySet().iterator(); iterator.hasNext();){
							Object keyObject=iterator.next();
							p=(Long)keyObject;
							if (p>=testpointlow&&p<testpointhigh){
								setToolTipIfNecessery(m_Links.get(p));
								tipset=true;
								break;
							}
						}
						if (!tipset){
							setToolTipIfNecessery(null);
						}
					}else{
						setToolTipIfNecessery(null);
					}


				}
				Font small=getFont().deriveFont(Font.BOLD, 10f);
				Font smaller=getFont().deriveFont(Font.PLAIN, 8f);

				// Each row draws two light quarter lines, a grey centre line, its labels and a
				// closing bottom line, advancing y by two half-steps. Row 6 is also split into
				// bands 6 and 7 for syringe and suction.
				for (i=0; i<7; i++){
					if (i==6){
						// The width w-10-x-2 equals areawidth.
						m_Recs[i].setBounds(x+2, y, w-10-x-2, (ystep/2)+1);
						m_Recs[i+1].setBounds(x+2,y+(ystep/2), w-10-x-2,(ystep/2)+1);
					}else{
						m_Recs[i].setBounds(x+2, y, w-10-x-2, ystep);
					}
					g.setColor(Color.LIGHT_GRAY);

					g.drawLine(x, y+ystep/4, w-1-10, y+ystep/4);
					g.drawLine(x, (y+ystep/2)+(ystep/4), w-1-10,
							(y+ystep/2)+(ystep/4));

					g.setColor(Color.GRAY);
					y+=ystep2;
					g.drawLine(x, y, w-1-10, y);
					g.setColor(Color.BLACK);
					s="";
					g.setFont(smaller);
					switch(i){
						case 0:{
							s=DiagResource.L_GRAPH_INSTR;
							sw=g.getFontMetrics().stringWidth("100%");
							g.drawString("100%", 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth("0%");
							g.drawString("0%", 58-sw, (y+ystep/2)-2);
							break;
						}
						case 1:{
							s="Water";
							sw=g.getFontMetrics().stringWidth("100%");
							g.drawString("100%", 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth("0%");
							g.drawString("0%", 58-sw, (y+ystep/2)-2);
							break;
						}
						case 2:{
							s="Air";
							sw=g.getFontMetrics().stringWidth("100%");
							g.drawString("100%", 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth("0%");
							g.drawString("0%", 58-sw, (y+ystep/2)-2);
							break;
						}
						case 3:{
							s=DiagResource.L_GRAPH_SEAT;
							String strMax=Integer.toString(m_Max[3])+"mm";
							String strMin=Integer.toString(m_Min[3])+"mm";
							sw=g.getFontMetrics().stringWidth(strMax);
							g.drawString(strMax, 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth(strMin);
							g.drawString(strMin, 58-sw, (y+ystep/2)-2);
							break;
						}
						case 4:{
							s=DiagResource.L_GRAPH_BACKREST;
							// Limits in tenths of a degree are shown as whole degrees, so 650
							// becomes 65.
							String strMaxBR=Integer.toString(m_Max[4]/10)+"'";
							String strMinBR=Integer.toString(m_Min[4]/10)+"'";
							sw=g.getFontMetrics().stringWidth(strMaxBR);
							g.drawString(strMaxBR, 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth(strMinBR);
							g.drawString(strMinBR, 58-sw, (y+ystep/2)-2);
							break;
						}
						case 5:{
							s=DiagResource.L_GRAPH_OPLIGHT;
							sw=g.getFontMetrics().stringWidth("100%");
							g.drawString("100%", 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth("0%");
							g.drawString("0%", 58-sw, (y+ystep/2)-2);
							break;
						}
						case 6:{
							s=DiagResource.L_GRAPH_SYRINGE;
							sw=g.getFontMetrics().stringWidth("ON");
							g.drawString("ON", 58-sw, (y-ystep/2)+9);
							sw=g.getFontMetrics().stringWidth("OFF");
							g.drawString("OFF", 58-sw, y-2);
							g.setFont(small);
							g.drawString(s, 4, (y-ystep/4)+3);
							g.setFont(smaller);

							s=DiagResource.L_GRAPH_SUCTION;
							sw=g.getFontMetrics().stringWidth("ON");
							g.drawString("ON", 58-sw, y+9);
							sw=g.getFontMetrics().stringWidth("OFF");
							g.drawString("OFF", 58-sw, (y+ystep/2)-2);
							g.setFont(small);
							g.drawString(s, 4, (y+ystep/4)+3);
							break;
						}
					}
					// Row 6 has already drawn both of its names.
					if (i!=6){
						g.setFont(small);
						g.drawString(s, 4, y+4);
					}
					y+=ystep2;
					g.drawLine(x-4, y, w-1-10, y);
				}// for (i)


				// With no events the message is drawn and painting stops, so startpos and endpos
				// keep their values from the last paint that had data.
				if (m_Events==null||m_Events.isEmpty()){
					g.drawString("<"+DiagResource.L_GRAPH_NO_DATA+">", 60, 32);
					return;
				}

				ErgoEvent ee=m_Events.getFirst();





				// The left edge starts at the first event. secdif is the span from the first event
				// to the view end and curtimepix is that span in pixels. When the span is wider
				// than the chart, the left edge moves to the end minus the visible seconds: at
				// zoom 1 with 600 pixels and a 1000-second span, startpos is the end minus 600 s.
				startpos=ee.m_DateTime;
				secdif=RxTimeTools.getSecDiff(m_TimePos, ee.m_DateTime);
				pixdif=(secdif*m_Zoom);
				double curtimepix=pixdif;

				// When everything fits, the view starts at the first event.
				if (pixdif<areawidth){

				}else{
					double sstep=areawidth/m_Zoom;
					startpos=RxTimeTools.addSecsToLong(m_TimePos, -sstep);
				}

				// Unfrozen: the maximum is the span, the extent is the visible seconds and the
				// value is maximum minus extent, putting the thumb at the right end.
				if (!m_Freeze){
					int newmin=0;
					int newmax=(int)secdif;
					if (newmax<0)newmax=-newmax;
					int newext=(int) (areawidth/m_Zoom);
					int newval=(newmax-newext);
					m_ScrollModel.setRangeProperties(newval,newext,newmin,newmax,false);
				}else{
					// Frozen: the left edge is the first event plus the user's scroll seconds,
					// replacing the edge computed above.
					startpos=RxTimeTools.addSecsToLong(ee.m_DateTime, m_ScrollVal);
				}

				int[] times=RxTimeTools.timeArrFromLong(startpos);
				hours=times[0];
				mins=times[1];
				secs=times[2];

				double secondstostep=0.0D;
				minutestep=(int) (secondstostep*m_Zoom);

				int sdate=(int) (startpos>>32);
				sdates=RxTimeTools.formatDate(sdate);
				g.drawString(sdates, 4, height-botoffset+18);
				// The first tick falls on the next whole minute, (60-secs)*zoom pixels in. A start
				// of 10:15:42 at zoom 2 puts it 36 pixels right, labelled 10:16.
				x+=((60-secs)*m_Zoom);

				int origx=x;
				int origmins=mins+1;
				int orighours=hours;
				sw=0;
				// Draws a tick and an HH:MM label, then advances one minute. When a minute is
				// narrower than the label plus 2 pixels it advances by the label width in seconds
				// instead: at zoom 0.2 with a 25-pixel label, 12 < 27, so each step is 135 s.
				// Minutes and hours are rebuilt from the origin each pass, truncated to whole
				// minutes and wrapped past 59 and 23.
				do{
					if (mins>59){
						int eh=mins/60;
						mins-=(eh*60);
						hours+=eh;
					}
					if (hours>23){
						int ed=hours/24;
						hours-=(ed*24);
					}
					s=String.format("%1$02d:%2$02d", hours, mins);
					g.drawLine(x, height-botoffset+4, x, height-botoffset+8);
					g.drawString(s, x-3, height-botoffset+18);
					sw=g.getFontMetrics().stringWidth(s);
					if (((int)(60.0D*m_Zoom))<(sw+2)){
						secondstostep+=(double)(sw+2)/(m_Zoom);
					}else{
						secondstostep+=60.0D;
					}
					minutestep=(int) (secondstostep*m_Zoom);
					x=origx+minutestep;
					mins=origmins+(int)(secondstostep/60.0D);
					hours=orighours;

				}while ((x+sw)<(w-10));

				if (x<w-10){
					g.drawLine(x, height-botoffset+4, x, height-botoffset+8);
				}

				// Data and markers are drawn 75% opaque with antialiasing. The original composite
				// comes back only around the selected note marker.
				Composite oldcomposite=((Graphics2D) g).getComposite();
				float alpha=0.75f;
				int type=AlphaComposite.SRC_OVER;
				AlphaComposite composite=AlphaComposite.getInstance(type,
						alpha);
				((Graphics2D) g).setComposite(composite);
				((Graphics2D) g).setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				// Reset so the replay below starts from no instrument and zero values.
				instr=-1;
				instrlv=0;
				seat=0;
				backrest=0;
				oplight=0;
				syringe=0;
				suction=0;
				water=0;
				air=0;

				double secondsshown=areawidth/m_Zoom;
				endpos=RxTimeTools.addSecsToLong(startpos,secondsshown);

				// Nine slots per pixel column (instrument, power, water, air, seat, backrest,
				// light, syringe, suction), and a count per slot for averaging. Both tables are
				// allocated on every paint.
				int[][] m_ValueTable=new int[areawidth][9];
				int[][] m_CountTable=new int[areawidth][9];

				int eventshown=0;
				int lasttpos=0;
				int pixeldif=0;
				boolean addvalues=false;
				ErgoEvent lastConnBefore=null;

				m_ErrorEvents=new LinkedList<ErgoEvent>();
				m_ImageSaveEvents=new LinkedList<ErgoEvent>();
				m_HelpEvents=new LinkedList<ErgoEvent>();
				m_CleaningEvents=new LinkedList<ErgoEvent>();
				m_ConnectionEvents=new LinkedList<ErgoEvent>();

				// Every event is replayed, including those before the window, so the state at the
				// left edge reflects earlier events. Events after endpos do not change state, but
				// the loop still visits them.
				for (ErgoEvent e : m_Events){

					if (e.m_DateTime>=startpos&&e.m_DateTime<=endpos){
						if (e.m_EventType==DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED){
							m_ErrorEvents.add(e);
						}else if (e.m_EventType==DentalUnitEvent.Types.IMAGE_SAVE_REQUEST){
							m_ImageSaveEvents.add(e);
						}else if (e.m_EventType==DentalUnitEvent.Types.HELP_CODE_CHANGED){
							if (e.m_EventValue>0) m_HelpEvents.add(e);
						}else if(e.m_EventType==DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED){
							int eValue=e.m_EventValue;
							if (eValue==PlanmecaCompactUnitFlushStates.FLUSH_WCS_PASSED_WAIT_ACK.getCode()
									|| eValue==PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode()
									|| eValue==PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_AUTO_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_DUWL_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_FINISHED.getCode()
									|| eValue==DentalUnitEvent.CleaningEventTypes.EXTENSIVE_FLUSH_FINISHED.getCode()){
								m_CleaningEvents.add(e);
							}
						}else if (e.m_EventType==DentalUnitEvent.Types.CONNECTION_LOST
									|| e.m_EventType==DentalUnitEvent.Types.CONNECTION_ESTABLISHED){
							m_ConnectionEvents.add(e);
						}
						eventshown++;
						secdif=RxTimeTools.getSecDiff(e.m_DateTime, startpos);
						if (secdif<0)
							secdif=-secdif;
						// Seconds to a rounded column, clamped to the last column: 12.3 s at zoom
						// 2 gives column 25.
						pixeldif=(int)((secdif*m_Zoom)+0.5D);
						if (pixeldif>areawidth-1)pixeldif=areawidth-1;
						// Columns between the previous event and this one get the state from
						// before this event.
						if ((pixeldif-lasttpos)>0){
							for (int gx=lasttpos; gx<pixeldif; gx++){
								m_ValueTable[gx][0]=instr;
								m_ValueTable[gx][1]=instrlv;
								m_ValueTable[gx][2]=water;
								m_ValueTable[gx][3]=air;
								m_ValueTable[gx][4]=seat;
								m_ValueTable[gx][5]=backrest;
								m_ValueTable[gx][6]=oplight;
								m_ValueTable[gx][7]=syringe;
								m_ValueTable[gx][8]=suction;
							}
							lasttpos=pixeldif;
						}
						addvalues=true;
					}else if (e.m_DateTime<startpos&&(e.m_EventType==DentalUnitEvent.Types.CONNECTION_LOST
								|| e.m_EventType==DentalUnitEvent.Types.CONNECTION_ESTABLISHED)){
						lastConnBefore=e;
					}
					if (e.m_DateTime<=endpos){
						int instrType;
						switch(e.m_EventType){
							case ACTIVE_INSTR_POS_CHANGED:
							case ACTIVE_INSTRUMENT_CHANGED:{
								instr=e.m_EventValue;
								// Caches the first name seen for the code and its default colour,
								// if one exists, for the legend and tooltips.
								if ((instr>=0)){
									if (m_InstrNames.get(instr)==null){
										String instrname=e.m_InstrumentName;
										if (instrname!=null){
											m_InstrNames.put(instr, instrname);
										}
									}
									if (m_InstrColorMap.get(instr)==null){
										Color c=m_InstrDefaultColors.get(instr);
										if (c!=null){
											m_InstrColorMap.put(instr, c);
										}
									}
								}

								instrType=InstrumentDefinitions.getTypeId(instr);

								// curing light types show only on/off
								if(instrType==9 || instrType==8){
									instrlv=0;
								}
								break;
							}
							case INSTRUMENT_POWER_LEVEL:{
								instrType=InstrumentDefinitions.getTypeId(instr);

								if(instrType==9 || instrType==8){
									if (e.m_EventValue>0){
										instrlv=100;
									}else{
										instrlv=0;
									}
								}else				
									instrlv=e.m_EventValue;
								break;
							}
							case CAMERA_ACTIVATED:{
								instrlv=100;
								break;
							}
							case CAMERA_DEACTIVATED:{
								instrlv=0;
								break;
							}
							case CHAIR_SEAT_HEIGHT:{
								seat=e.m_EventValue;
								break;
							}
							case CHAIR_BACKREST_ANGLE:{
								backrest=e.m_EventValue;
								break;
							}
							case OPLIGHT_LEVEL_CHANGED:{
								oplight=e.m_EventValue;
								break;
							}
							case SYRINGE_ACTIVE_CHANGED:{
								if (e.m_EventValue>0){
									syringe=100;
								}else{
									syringe=0;
								}
								break;
							}
							case SUCTION_CHANGED:{
								if (e.m_EventValue>0){
									suction=100;
								}else{
									suction=0;
								}
								break;
							}
							case SPRAY_WATER_CHANGED:{
								water=e.m_EventValue;
								break;
							}
							case SPRAY_AIR_CHANGED:{
								air=e.m_EventValue;
								break;
							}
						}
					}
					// Power, seat, backrest and light are summed and counted, so several events in
					// one column average out. Seat values 500 and 520 in one column become 1020/2
					// = 510. The other slots keep the last value, and lasttpos moves past the
					// column so the next gap fill leaves it alone.
					if (addvalues){
						addvalues=false;
						m_ValueTable[pixeldif][0]=instr;
						m_ValueTable[pixeldif][1]+=instrlv;
						m_CountTable[pixeldif][1]++;

						m_ValueTable[pixeldif][2]=water;
						m_ValueTable[pixeldif][3]=air;

						m_ValueTable[pixeldif][4]+=seat;
						m_CountTable[pixeldif][4]++;

						m_ValueTable[pixeldif][5]+=backrest;
						m_CountTable[pixeldif][5]++;

						m_ValueTable[pixeldif][6]+=oplight;
						m_CountTable[pixeldif][6]++;

						m_ValueTable[pixeldif][7]=syringe;
						m_ValueTable[pixeldif][8]=suction;

						lasttpos=pixeldif+1;
					}
				}//for (events)

				// When the view end falls inside the chart, drawing stops there. An end 200 s
				// after the left edge at zoom 1 leaves columns 200 and above blank.
				int drawmax=areawidth;
				if (curtimepix<areawidth&&curtimepix>0.0D){
					drawmax=(int)curtimepix;
				}

				// Columns after the last in-window event column carry the final replayed state up
				// to drawmax.
				if (pixeldif<areawidth){
					for (int ix=pixeldif+1; ix<drawmax; ix++){
						m_ValueTable[ix][0]=instr;
						m_CountTable[ix][0]=1;

						m_ValueTable[ix][1]=instrlv;
						m_CountTable[ix][1]=1;
						m_ValueTable[ix][2]=water;
						m_CountTable[ix][2]=1;
						m_ValueTable[ix][3]=air;
						m_CountTable[ix][3]=1;

						m_ValueTable[ix][4]=seat;
						m_CountTable[ix][4]=1;
						m_ValueTable[ix][5]=backrest;
						m_CountTable[ix][5]=1;
						m_ValueTable[ix][6]=oplight;
						m_CountTable[ix][6]=1;

						m_ValueTable[ix][7]=syringe;
						m_CountTable[ix][7]=1;

						m_ValueTable[ix][8]=suction;
						m_CountTable[ix][8]=1;

					}
				}

				Stroke orgstroke=((Graphics2D) g).getStroke();
				((Graphics2D) g).setStroke(new BasicStroke(1.5F));
				boolean firstloop=true;
				int k=0;
				// For each column, averages the counted slots with integer division, loads them
				// into the state fields and draws. The first column also seeds the previous values
				// so line tracks do not start with a jump.
				for (int a=0; a<drawmax; a++){

					for (int b=0; b<7; b++){
						k=m_CountTable[a][b];
						if (k>1){
							m_ValueTable[a][b]=m_ValueTable[a][b]/k;
						}
					}

					instr=m_ValueTable[a][0];
					instrlv=m_ValueTable[a][1];
					water=m_ValueTable[a][2];
					air=m_ValueTable[a][3];
					seat=m_ValueTable[a][4];
					backrest=m_ValueTable[a][5];
					oplight=m_ValueTable[a][6];
					syringe=m_ValueTable[a][7];
					suction=m_ValueTable[a][8];

					if (firstloop){
						firstloop=false;
						pinstr=instr;
						pinstrlv=instrlv;
						pseat=seat;
						pbackrest=backrest;
						poplight=oplight;
						psyringe=syringe;
						psuction=suction;
						pwater=water;
						pair=air;
					}
					drawValues(g, a, a, true);
				}

     			((Graphics2D) g).setStroke(orgstroke);


				// Lists each coloured instrument from left to right. An entry that would reach
				// within 180 pixels of the chart's right end starts the second row at height-3,
				// keeping room for the status text.
				Set<Integer> ks=m_InstrColorMap.keySet();
				if (ks!=null){
					y=height-15;
					x=60;
					for (Integer ind : m_InstrColorMap.keySet()) {
						String instrname=m_InstrNames.get(ind);
						if (instrname==null){
							instrname="<unknown instrument>";
						}

						Color legend=m_InstrColorMap.get(ind);
						if (legend==null){
							legend=Color.BLACK;
						}
						sw=g.getFontMetrics().stringWidth(instrname);
						if ((x+sw+10+12)>(areawidth+60-180)){
							x=60;
							y=height-3;
						}
						g.setColor(legend);
						g.fillRect(x, y-5, 10, 10);
						g.setColor(Color.BLACK);
						g.drawRect(x, y-5, 10, 10);
						x+=12;
						g.drawString(instrname, x, y+4);
						x+=(sw+10);
					}
				}

				// Right-aligned status showing the visible span rounded down to seconds, minutes
				// or hours, the zoom with two decimals, and the count of events in the window. For
				// example, 600 pixels at zoom 0.5 shows "20 mins(Z:0.50)".
				g.setColor(Color.BLACK);
				y=height-15;
				s=DiagResource.L_GRAPH_SHOWING+" ";
				if (secondsshown<60){
					s+=(int)secondsshown + " secs";
				}else if (secondsshown < 3600) {
					int ms=(int)(secondsshown/60);
					s+=ms + (ms==1 ? " min" : " mins");
				}else {
					int ms=(int)(secondsshown/3600);
					s+=ms + (ms==1 ? " hour" : " hours");
				}
				String zoomam=String.format("%1$02.02f", m_Zoom);
				s+="(Z:"+zoomam+")"+"["+"E:"+eventshown+"]";
				x=w-10-g.getFontMetrics().stringWidth(s);
				g.drawString(s, x, y+4);
				//draw link marker
				Long p=null;
				// Each note in [startpos, endpos) gets a blue line and the leaf image at the top.
				// The selected note is drawn fully opaque with a double line and a frame.
				Set<Long> set=m_Links.keySet();
				for (Iterator iterator=set.iterator(); iterator.hasNext();){
					Object keyObject=iterator.next();
					p=(Long)keyObject;
					if (p>=startpos&&p<endpos){
						g.setColor(Color.BLUE);
						double secdif=RxTimeTools.getSecDiff(startpos, p);
						if (secdif<0)secdif=-secdif;
						double pixdif=(secdif*m_Zoom);
						x=(int)((60.0D+pixdif)+0.5D);
						Image note=RomexisTreeUI.m_Leaf;
						int nw=note.getWidth(null);
						int nh=note.getHeight(null);
						if (p==m_ClickSelection){
							((Graphics2D) g).setComposite(oldcomposite);
							g.drawLine(x+1, TOPOFFSET-2, x+1, height-botoffset);
							g.drawRect(x-(nw/2)-1, 1, nw+1, nh-2);
							g.drawLine(x, TOPOFFSET-2, x, height-botoffset);
							g.drawImage(RomexisTreeUI.m_Leaf, x-(nw/2), 1, null);
							((Graphics2D) g).setComposite(composite);
						}else{
							g.drawLine(x, TOPOFFSET-2, x, height-botoffset);
							g.drawImage(RomexisTreeUI.m_Leaf, x-(nw/2), 1, null);
						}
					}
				}

				// The green click marker carries a time label box with a grey shadow. It is
				// skipped when the click time is the selected note.
				if (m_MouseClickPoint>=startpos&&m_MouseClickPoint<endpos&&m_MouseClickPoint!=m_ClickSelection){
					g.setColor(Color.GREEN);
					double secdif=RxTimeTools.getSecDiff(startpos, m_MouseClickPoint);
					if (secdif<0)secdif=-secdif;
					double pixdif=(secdif*m_Zoom);
					x=(int)((60.0D+pixdif)+0.5D);
					g.drawLine(x, TOPOFFSET-4, x, height-botoffset);
					int[] dt=RxTimeTools.timeArrFromLong(m_MouseClickPoint);
					s=String.format("%1$02d:%2$02d:%3$02d", dt[0], dt[1], dt[2]);
					sw=g.getFontMetrics().stringWidth(s)+4;
					g.setColor(Color.WHITE);
					g.fillRect(x-(sw/2), TOPOFFSET-4-12, sw, 12);
					g.setColor(Color.BLACK);
					g.drawRect(x-(sw/2), TOPOFFSET-4-12, sw, 12);
					g.drawString(s, x-(sw/2)+2, TOPOFFSET-4-2);
					g.setColor(Color.GRAY);
					g.fillRect(x+(sw/2), TOPOFFSET-4-12+2, 2, 12);
					g.fillRect((x-(sw/2))+2, TOPOFFSET-4, sw, 2);
				}

				
				//DRAW ERROR EVENTS					
				for (ErgoEvent e : m_ErrorEvents) {
					drawBookMark(g, e, height, s, sw);
				}
				
				//DRAW IMAGE SAVE EVENTS
				for (ErgoEvent e : m_ImageSaveEvents) {
					drawBookMark(g, e, height, s, sw);
				}
				
				//DRAW HELP CODE EVENTS
				for (ErgoEvent e : m_HelpEvents) {
					drawBookMark(g, e, height, s, sw);
				}
				
				//DRAW CLEANING CODE EVENTS
				for (ErgoEvent e : m_CleaningEvents) {
					drawBookMark(g, e, height, s, sw);
				}

				//DRAW CONNECTION CODE EVENTS
				for (ErgoEvent e : m_ConnectionEvents) {
					drawBookMark(g, e, height, s, sw);
				}
				
				//DRAW AREA ON CONNECTION LOST (GRAY AREA)
				LinkedList<ErgoEvent> areaEvents=new LinkedList<ErgoEvent>(m_ConnectionEvents);
				if (lastConnBefore!=null&&lastConnBefore.m_EventType==DentalUnitEvent.Types.CONNECTION_LOST){
					areaEvents.addFirst(lastConnBefore);
				}
				if (areaEvents.size()>0) {
					drawConnectionLostArea(g, areaEvents,height);
				}

			} catch (Exception ex) {
				System.out.println("toot:"+ex);
				StackTraceElement[] els=ex.getStackTrace();
				for (StackTraceElement ele : els){
					System.out.println("     "+ele.toString());
				}
				ex.printStackTrace();
			}
		}

		/**
		 * Draws pixel column sp for all eight tracks from the state fields, then copies them into
		 * the previous-state fields. Paint passes sp equal to ep, so a line track draws a vertical
		 * segment in one column from the previous height to the current one.
		 */
		private void drawValues(Graphics g, int sp, int ep, boolean lastpos) {
			vals[0]=instrlv;
			vals[1]=water;
			vals[2]=air;
			vals[3]=seat;
			vals[4]=backrest;
			vals[5]=oplight;
			vals[6]=syringe;
			vals[7]=suction;

			pvals[0]=pinstrlv;
			pvals[1]=pwater;
			pvals[2]=pair;
			pvals[3]=pseat;
			pvals[4]=pbackrest;
			pvals[5]=poplight;
			pvals[6]=psyringe;
			pvals[7]=psuction;

			// Builds an HTML table only for the column under the pointer. Band x is 62, so pointer
			// x 162 matches column 100.
			if (m_MouseOnChart&&m_MousePoint.x==(m_Recs[0].x+sp)){
				String tt="<html><table>";
				tt+="<tr><th><div style=\"text-align:left\">";
				
				// Water and air rows are added only while an instrument is active.
				if (instr>=0){
					String instrName=m_InstrNames.get(instr);
					if(instrName!=null){
						tt+=instrName+"<td>"+instrlv+" %<br>";
					}
					tt+="<tr><th><div style=\"text-align:left\">"+"Water"+"<td>"+water+" %<br>";
					tt+="<tr><th><div style=\"text-align:left\">"+"Air"+"<td>"+air+" %<br>";
				}else{
					tt+=DiagResource.TT_GRAPH_NO_INSTR_SELECTED+"<br>";
				}				
				tt+="<tr><th><div style=\"text-align:left\">";				
				tt+=DiagResource.TT_GRAPH_SEAT_HEIGHT+"<td>"+seat+" mm<br>";
				tt+="<tr><th><div style=\"text-align:left\">";			
				// Tenths of a degree shown with one decimal, so 235 becomes 23.5°.
				tt+=DiagResource.TT_GRAPH_BACKREST_ANGLE+"<td>"+String.format("%1$1.1f", backrest/10.0D)+'\u00b0'+"<br>";
				tt+="<tr><th><div style=\"text-align:left\">";
				tt+=DiagResource.TT_GRAPH_OPLIGHT_LEVEL+"<td>"+oplight+" %<br>";
				tt+="<tr><th><div style=\"text-align:left\">";
				tt+=DiagResource.TT_GRAPH_SYRINGE+"<td>"+((syringe==0) ? "OFF" : "ON")+"<br>";
				tt+="<tr><th><div style=\"text-align:left\">";
				tt+=DiagResource.TT_GRAPH_SUCTION+"<td>"+((suction==0) ? "OFF" : "ON")+"<br>";
				setToolTipIfNecessery(tt);
			}
			for (int i=0; i<8; i++){
				int x=m_Recs[i].x;
				int y=m_Recs[i].y+1;
				int h=m_Recs[i].height-2;
				int min=m_Min[i];
				int max=m_Max[i];

				Color linec;int bh;
				// Normalises, clamps to 0..1 and inverts because screen y grows downward. pos is
				// the offset from the band top and bh is the bar height. A light level of 75 in a
				// 14-pixel band gives pos 3.5 and bh 11.
				double val=(double)(vals[i]-min)/(max-min);
				if (val>1.0D)val=1.0D;
				if (val<0.0D)val=0.0D;
				val=1.0D-val;
				double pos=val*h;

				bh=(int) ((double)h-pos+0.5D);

				// Bar tracks. The instrument bar is drawn only for an active instrument with power
				// above 0, in its mapped colour or black. A bar track whose height rounds to 0
				// falls through to the line branch.
				if(((m_Types[i] == 1) || (m_Types[i] == 0) || (m_Types[i] == 3)) && bh>0){
					if(i==0 && instrlv>0 && instr>=0){
						Color c=m_InstrColorMap.get(instr);
						if(c!=null){
							linec=c;
						}else{
							linec=Color.BLACK;
						}
						g.setColor(linec);
						g.fillRect(x+sp,(int) (y+pos+0.5D), 1, bh);
					}else{
						if(i>0){
							linec=m_Colors[i];
							g.setColor(linec);
							g.fillRect(x+sp,(int) (y+pos+0.5D), 1, bh);
						}
					}
				}else{
					// Line tracks: the previous height is computed only for a non-negative
					// previous value, and the segment is drawn only when both values are above 0.
					// Zero and negative values therefore leave a gap.
					double ppos=-1.0D;
					if (pvals[i]>=0){
						double pval=(double) (pvals[i]-min)/(max-min);
						if (pval>1.0D)pval=1.0D;
						if (pval<0.0D)pval=0.0D;
						pval=1.0D-pval;
						ppos=((pval*h));
					}

					if (vals[i]>0&&pvals[i]>0){
						linec=m_Colors[i];
						g.setColor(linec);
	
						g.drawLine(x+sp, (int) (y+ppos), x+ep, (int) (y+pos));
					}
				}
			}

			pinstr=instr;
			pinstrlv=instrlv;
			pseat=seat;
			pbackrest=backrest;
			poplight=oplight;
			psyringe=syringe;
			psuction=suction;
			pwater=water;
			pair=air;
		}
		
		/**
		 * Chooses a colour and tooltip by event kind, then draws a vertical line and a time label
		 * with a grey shadow in the top strip. The tooltip is set when the pointer is in the strip
		 * within half the label width: with a 50-pixel label at zoom 1, pointer x 300 covers
		 * startpos+215 s to +265 s.
		 */
		private void drawBookMark(Graphics g, ErgoEvent e, int height, String s,
				int sw) {
			
			DentalUnitEvent.Types eventType=e.m_EventType;
			int eventValue=e.m_EventValue;
			Color eventColor=Color.BLACK;
			String tooltipText="";
			
			if (eventType==DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED) {
				eventColor=Color.RED;
				tooltipText=GARREREX.getDiagnosticText(m_UnitType,eventValue);
			}else if(eventType==DentalUnitEvent.Types.IMAGE_SAVE_REQUEST){
				eventColor=Color.MAGENTA;
				tooltipText="Image Taken";
			}else if (eventType==DentalUnitEvent.Types.HELP_CODE_CHANGED){
				eventColor=Color.GREEN;
				tooltipText=GARREREX.getHelpText(m_UnitType,eventValue);
			}else if (eventType==DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED) {
				eventColor=Color.BLUE;
				tooltipText=GARREREX.getFlushStatusText(m_UnitType, eventValue);
			}else if (eventType==DentalUnitEvent.Types.CONNECTION_ESTABLISHED) {
				eventColor=Color.GREEN;
				tooltipText="Connection Established";
			}else if (eventType==DentalUnitEvent.Types.CONNECTION_LOST) {
				eventColor=Color.BLACK;
				tooltipText="Connection Lost";
			}
			
			g.setColor(eventColor);
			double secdif=RxTimeTools.getSecDiff(startpos, e.m_DateTime);
			if (secdif<0) secdif=-secdif;
			double pixdif=(secdif*m_Zoom);
			int x=(int) ((60D+pixdif)+0.5D);
			g.drawLine(x, TOPOFFSET-4,x,height-botoffset);
			int[] dt=RxTimeTools.timeArrFromLong(e.m_DateTime);
			s=String.format("%1$02d:%2$02d:%3$02d", dt[0],dt[1],dt[2]);
			sw=g.getFontMetrics().stringWidth(s)+4;
			g.setColor(Color.WHITE);
			g.fillRect(x-(sw/2), TOPOFFSET-4-12, sw, 12);
			g.setColor(eventColor);
			g.drawRect(x-(sw/2), TOPOFFSET-4-12, sw, 12);
			g.drawString(s, x-(sw/2)+2, TOPOFFSET-4-2);
			g.setColor(Color.GRAY);
			g.fillRect(x+(sw/2)+2, TOPOFFSET-4-12+2, 2, 12);
			g.fillRect((x-(sw/2)+2)+1, TOPOFFSET-4+1,sw,2);
			if(m_MousePoint!=null && m_MousePoint.y<TOPOFFSET){
					double secslow=((m_MousePoint.x-60)-sw/2)/m_Zoom;
					double secshigh=((m_MousePoint.x-60)+sw/2)/m_Zoom;
					long testpointlow=RxTimeTools.addSecsToLong(startpos, secslow);
					long testpointhigh=RxTimeTools.addSecsToLong(startpos, secshigh);
					if (e.m_DateTime>=testpointlow&&e.m_DateTime<testpointhigh){
						setToolTipIfNecessery(tooltipText);
					}
			}
		}
		
		/**
		 * Pairs the first loss with the next established event and shades between them. Further
		 * losses before that establishment keep the first loss time, and an established event with
		 * no open loss is ignored. A loss still open at the end is shaded to endpos.
		 */
		private void drawConnectionLostArea(Graphics g,LinkedList<ErgoEvent> connEvents, int height) {
			
			long lostTimeStamp=0;
			long establishedTimeStamp=0;
			boolean connectionLost=false;
			
			for(ErgoEvent event: connEvents){
				DentalUnitEvent.Types eventType=event.m_EventType;
				if(eventType==DentalUnitEvent.Types.CONNECTION_LOST && !connectionLost){
					connectionLost=true;
					lostTimeStamp=event.m_DateTime;
				}
				if(connectionLost && eventType==DentalUnitEvent.Types.CONNECTION_ESTABLISHED){
					connectionLost=false;
					establishedTimeStamp=event.m_DateTime;
					drawGrayArea(g, height, lostTimeStamp, establishedTimeStamp);
				}
			}
			if(connectionLost){
				drawGrayArea(g, height, lostTimeStamp, endpos);
			}
		}
				
		private int eventTimeToPixelPos(long eventTime) {
			// Times are clamped to the window [startpos, endpos].
			if(eventTime>endpos)
				eventTime=endpos;
			if(eventTime<startpos)
				eventTime=startpos;
			// The pixel x is 60 plus seconds times zoom, rounded: 30 s at zoom 1.5 gives 105.
			double secdif=RxTimeTools.getSecDiff(startpos, eventTime);
			if (secdif<0) secdif=-secdif;
			double pixdif=(secdif*m_Zoom);
			return (int) ((60D+pixdif)+0.5D);
		}
		
		/**
		 * Fills light grey from one pixel right of the start across the chart height below the top
		 * line. It is drawn after the data and bookmarks at 75% opacity, so it lies over them.
		 */
		private void drawGrayArea(Graphics g,int height,long startTime,long endTime){
			
			int startPosX=eventTimeToPixelPos(startTime);
			int endPosX=eventTimeToPixelPos(endTime);
			int width=endPosX-startPosX;
			if(width<0)
				width=-width;
			g.setColor(Color.LIGHT_GRAY);
			int y=TOPOFFSET+1;
			g.fillRect(startPosX+1, y, width, height-botoffset-TOPOFFSET-1);			
		}
	}
}
