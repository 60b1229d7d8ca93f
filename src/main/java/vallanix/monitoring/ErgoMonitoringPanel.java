/*
 * Builds a panel of up to four graph panels, each headed by a title row with a room selector,
 * read-only user and patient fields and a freeze toggle. Choosing a room looks up the type-2
 * device mapped to that room and the first session whose client PC is in the same room. It then
 * fills the fields and starts monitoring that device on the graph. enteredRoom hands incoming
 * rooms to the visible graphs in rotation, using m_CurErgoPanel and the m_MaxErgoPanel count that
 * the Set Layout button changes. All title rows share m_Devices, and each graph's combo and
 * listener are kept in two tables so every row can be refreshed at once.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import belsatec.imodule.IRxApplication;
import belsatec.ui.LayoutChooserDlg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;

import vallanix.module.DiagnosticsModule;
import vallanix.res.DiagResource;

import sellemex.types.ImageLayout;

import solmetra.types.CSessionData;
import solmetra.typesg.Device;
import solmetra.typesg.Room;

public class ErgoMonitoringPanel extends JPanel implements EnterRoomListener
{
  /**
   * The constructor builds all four graphs and their title rows, but the chosen layout decides how
   * many of them are placed on screen.
   */
  private ErgoGraphPanel m_ErgoPanel1;
  private ErgoGraphPanel m_ErgoPanel2;
  private ErgoGraphPanel m_ErgoPanel3;
  private ErgoGraphPanel m_ErgoPanel4;
  private JPanel m_ErgoTitlePanel1;
  private JPanel m_ErgoTitlePanel2;
  private JPanel m_ErgoTitlePanel3;
  private JPanel m_ErgoTitlePanel4;
  
  private IRxApplication m_App;
  
  
  private boolean m_inClinicCareMode;
  /**
   * Maps a room name to its device and is filled by each createTitlePanel call; a later device
   * with the same room name replaces the earlier entry.
   */
  private Hashtable<String, Device> m_Devices;
  
  /**
   * Index, from 0 to 3, of the graph that the next enteredRoom call fills; it wraps to 0 on
   * reaching m_MaxErgoPanel.
   */
  private int m_CurErgoPanel = 0;
  /**
   * Number of graphs the current layout shows; the constructor resets it to 1 and each layout
   * choice sets it again.
   */
  private int m_MaxErgoPanel = 4;
  
  /**
   * For each graph, holds the listener that reloads its title row; sendCBActionEvents replays
   * these listeners.
   */
  private Hashtable<ErgoGraphPanel, ActionListener> m_ActionListeners = new Hashtable<ErgoGraphPanel, ActionListener>();
  /**
   * For each graph, holds its room combo, which enteredRoom uses to select a room by name.
   */
  private Hashtable<ErgoGraphPanel, JComboBox> m_RoomCombos = new Hashtable<ErgoGraphPanel, JComboBox>();

  
  
  /**
   * Constructor
   */
  public ErgoMonitoringPanel( IRxApplication app )
  {
    m_App = app;
    // Must be set before the createTitlePanel calls below, which read it to hide the patient
    // fields.
    m_inClinicCareMode = DiagnosticsModule.isInClinicCareMode();
    
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    JPanel ppv = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel pv = new JPanel();
    pv.setAlignmentX(0f);
    pv.setAlignmentY(0f);
    
    // pv is the container that each layout choice empties and refills; it starts with the
    // one-graph arrangement.
    pv.setLayout(new GridLayout(1,1));
    
    JPanel epp1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Matte border widths run top, left, bottom, right: epp1 gets a right line, epp3 top and
    // right, epp4 top, which together divide the cells of the 2x2 grid.
    epp1.setBorder(BorderFactory.createMatteBorder(0,0,0,1, Color.BLACK));
    
    m_ErgoPanel1 = new ErgoGraphPanel();
    m_ErgoTitlePanel1 = createTitlePanel(m_ErgoPanel1);
    epp1.add(m_ErgoTitlePanel1);
    epp1.add(m_ErgoPanel1);
    
    JPanel epp2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ErgoPanel2 = new ErgoGraphPanel();
    m_ErgoTitlePanel2 = createTitlePanel(m_ErgoPanel2);
    epp2.add(m_ErgoTitlePanel2);
    epp2.add(m_ErgoPanel2);
    
    JPanel epp3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    epp3.setBorder(BorderFactory.createMatteBorder(1,0,0,1, Color.BLACK));
    m_ErgoPanel3 = new ErgoGraphPanel();
    m_ErgoTitlePanel3 = createTitlePanel(m_ErgoPanel3);
    epp3.add(m_ErgoTitlePanel3);
    epp3.add(m_ErgoPanel3);
    
    JPanel epp4 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    epp4.setBorder(BorderFactory.createMatteBorder(1,0,0,0, Color.BLACK));
    m_ErgoPanel4 = new ErgoGraphPanel();
    m_ErgoTitlePanel4 = createTitlePanel(m_ErgoPanel4);
    epp4.add(m_ErgoTitlePanel4);
    epp4.add(m_ErgoPanel4);
      
    // Only the first graph is placed at start, matching m_MaxErgoPanel 1; the other three exist
    // but have no parent until a layout adds them.
    pv.add(epp1);

    m_MaxErgoPanel = 1;
      
    ppv.add(pv);
    add(ppv);
    
    //
    // Session Button Panel
    //
    final JButton m_SetSessionLayout = new JButton("Set Layout");
    JComponent[] sesbuttons = { m_SetSessionLayout };
    
    JPanel m_SessionButtonPanel = PanelFactory.createButtonPanel( sesbuttons );
    m_SessionButtonPanel.add(Box.createHorizontalStrut( 4 ),0);
    
    // Width is left practically unbounded but height is capped at the preferred height, so the
    // vertical BoxLayout gives spare space to the graphs rather than to the button row.
    m_SessionButtonPanel.setMaximumSize( 
            new Dimension( 9999, m_SessionButtonPanel.getPreferredSize().height ) );
    ppv.add(m_SessionButtonPanel);
    
    // Created once here and used only to read its current layout as the dialog's starting
    // selection.
    final MultiImageFrame m_MIF = new ReportImageFrame(m_App.getMainFrame(), m_App.getImagingProxy());
    
    m_SetSessionLayout.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e)
      {
       
        ImageLayout layout = m_MIF.getCurrentLayout();
        
        LayoutChooserDlg layoutDlg = new LayoutChooserDlg(m_App.getMainFrame(), layout);
        layoutDlg.hideCustomPanel(true);
        layoutDlg.setVisible(true);
        
        // Layout changes apply only when the dialog's return value is 0; any other result leaves
        // the graphs as they are.
        if (layoutDlg.getReturnValue() == 0)
        {
          try
          {
            int index = layoutDlg.getSelectedIndex();
            System.out.println("selected index:"+index);
            
            // Each case empties pv first because a Swing component has one parent, and re-adding
            // the same epp panels moves them into the new arrangement. Index 0 shows one graph, 1
            // two stacked, 2 two side by side, 3 two on top with one full-width below, and 4 a 2x2
            // grid.
            switch(index)
            {
              case 0:
                pv.removeAll();
                pv.setLayout(new GridLayout(1,1));
                pv.add(epp1); 
                m_MaxErgoPanel = 1;
              break;
              case 1:
                pv.removeAll();
                pv.setLayout(new GridLayout(2,1));
                pv.add(epp1);  
                pv.add(epp2);
                m_MaxErgoPanel = 2;
              break;
              case 2:
                pv.removeAll();
                pv.setLayout(new GridLayout(1,2));
                pv.add(epp1);
                pv.add(epp2);
                m_MaxErgoPanel = 2;
              break;
              // t2 holds the top row of two graphs, and t4 inside t3 holds epp3 alone, so the
              // third graph spans the full width beneath them; epp4 is not placed.
              case 3:
              {
                pv.removeAll();
                pv.setLayout(new GridLayout(1,1));
                
                JPanel t1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                JPanel t2 = new JPanel();
                t2.setAlignmentX(0f);
                t2.setAlignmentY(0f);
                
                JPanel t3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                JPanel t4 = new JPanel();
                t4.setAlignmentX(0f);
                t4.setAlignmentY(0f);
                
                t3.add(t4);
                
                t4.setLayout(new GridLayout(1,1));
                
                t1.add(t2);
                t1.add(t3);
                
                t2.setLayout(new GridLayout(1,2));
                
                t2.add(epp1);
                t2.add(epp2);
                t4.add(epp3);
                
                pv.add(t1);
                m_MaxErgoPanel = 3;
                
              }
              break;
              case 4:
                pv.removeAll();
                pv.setLayout(new GridLayout(2,2));
                pv.add(epp1);
                pv.add(epp2);
                pv.add(epp3);
                pv.add(epp4);
                m_MaxErgoPanel = 4;
              break;
            }
            
            // Lays out the swapped children again so the new arrangement takes effect.
            ppv.revalidate();
            
          }
          catch(Throwable ex)
          {
            System.out.println(ex);
          }
        }
      }
    });
    
  }
  
  /**
   * Ignored; only enteredRoom acts on room events.
   */
  public void roomEntryComing( EnterRoomEvent e )
  {
    
  }
  
  /**
   * Fills the next graph in rotation. With m_MaxErgoPanel 2, the first call selects the room on
   * graph 1 and sets the index to 1, and the second uses graph 2 and wraps the index to 0.
   * Afterwards sendCBActionEvents runs every title row's listener, so all rows reload user,
   * patient and monitoring state, not just the chosen one.
   */
  public void enteredRoom( EnterRoomEvent e )
  {
    
    ErgoGraphPanel ergopanel = null;
    
    if( m_CurErgoPanel == 0 )
    {
      ergopanel = m_ErgoPanel1;
    }
    if( m_CurErgoPanel == 1 )
    {
      ergopanel = m_ErgoPanel2;
    }
    if( m_CurErgoPanel == 2 )
    {
      ergopanel = m_ErgoPanel3;
    }
    if( m_CurErgoPanel == 3 )
    {
      ergopanel = m_ErgoPanel4;
    } 
    
    JComboBox box = m_RoomCombos.get( ergopanel );
    if( box != null )
    {
      // The room name must match an entry loaded in createTitlePanel; on a non-editable combo an
      // unknown item leaves the selection unchanged.
      box.setSelectedItem(e.getRoom().getRoomName());
      
      m_CurErgoPanel++;
      if( m_CurErgoPanel >= m_MaxErgoPanel )
        m_CurErgoPanel = 0;
    }
    
    sendCBActionEvents();
    
  }
  
  
  
  /**
   * Builds one title row and wires it to the given graph. The room list and the room-to-device map
   * are reloaded from the resource proxy on every call, so the constructor runs these queries four
   * times. The row's listener and combo are registered under ergopanel, which enteredRoom and
   * sendCBActionEvents depend on.
   */
  JPanel createTitlePanel( final ErgoGraphPanel ergopanel )
  {
  
    JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    t.add(new JLabel(DiagResource.L_ROOM));
    t.add(Box.createHorizontalStrut(2));
    
    final JComboBox rooms = new JComboBox();
    rooms.setMaximumRowCount(50);
    rooms.setPreferredSize(new Dimension(200,rooms.getPreferredSize().height));
   
    // Empty Device and Room objects are passed as the query arguments to getDevices and getRooms.
    Device d = new Device();
    Room r = new Room();
    
    // Created on first use; later calls add to the same shared map.
    if( m_Devices == null )
      m_Devices = new Hashtable<String, Device>();
    
    try
    {
      // If either proxy call throws, the exception is discarded and the combo keeps whatever rooms
      // were added before the failure, possibly none.
      LinkedList<Device> devices = m_App.getResourceProxy().getDevices(d);
      
      for( Room room : m_App.getResourceProxy().getRooms(r) )
      {
        rooms.addItem(room.getRoomName());
        
        // map each room to its ergo unit (device type 2)
        for( Device cd : devices )
          if( cd.getRoomID() == room.getRoomID() )
            if( cd.getDeviceType() == 2 )
              m_Devices.put(room.getRoomName(), cd);
      }
    }
    catch( Exception e ){}
    
    t.add(rooms);
    t.add(Box.createHorizontalStrut(4));
    
    t.add(new JLabel(DiagResource.L_USER));
    final JTextField user = new JTextField();
    user.setEditable(false);
    t.add(Box.createHorizontalStrut(2));
    t.add(user);
    
    t.add(Box.createHorizontalStrut(4));
    final JLabel labelPatient = new JLabel(DiagResource.L_PATIENT);
    t.add(labelPatient);
    
    final JTextField patient = new JTextField();
    patient.setEditable(false);
    t.add(Box.createHorizontalStrut(2));
    t.add(patient);
    
    // Only visibility changes here; the room listener still writes the patient name into the
    // hidden field.
    if( m_inClinicCareMode )
    {
      // Do not show patient name in clinic mode
      patient.setVisible(false);
      labelPatient.setVisible(false);
    }
    
    t.add(Box.createHorizontalStrut(4));
    // The toggle state passes straight to the graph's setFreeze, so selected means frozen.
    final JToggleButton freeze = new JToggleButton("F");
    freeze.setToolTipText("Disable/Enable AutoScroll");
    t.add(freeze);
    
    freeze.addActionListener(new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          ergopanel.setFreeze(freeze.isSelected());
        }

    });
    
    t.setBorder( BorderFactory.createEmptyBorder(1,1,1,1) );
    
    // Capped to its preferred height for the same reason as the button row.
    t.setMaximumSize(new Dimension(9999,t.getPreferredSize().height));
    
    final JPanel fPanel = t;
    
    // Reloads this row from the currently selected room, both on user selection and whenever
    // sendCBActionEvents replays it. The first session whose client PC has the mapped device's
    // room ID wins: its user and patient fill the fields and monitoring starts under the device
    // name. With no mapped device, no session list or no matching session, the graph is cleared,
    // and every field left unset is blanked so stale names do not remain.
    ActionListener al = new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent ae )
      {
        boolean bUnitFound = false;
        boolean bUserFound = false;
        boolean bPatientFound = false;
        
        String sel =(String)rooms.getSelectedItem();
        
        Device d = null;
        if( m_Devices != null )
          d = m_Devices.get(sel);
        
        if( d != null )
        {

          LinkedList<CSessionData> csd = null;
          
          try
          {
            csd = m_App.getResourceProxy().getSessions();
          } 
          catch (Exception ex)
          {
            // A failed session query is printed and treated like an empty list, which ends in
            // clearing the graph.
            ex.printStackTrace();
          }
          
          if( csd != null )
          {
            for( CSessionData session : csd )
            {
              // A session without a client PC cannot be tied to a room, so it is skipped.
              if( session.m_ClientPC == null )
                continue;
              
              if( session.m_ClientPC.getRoomID() == d.getRoomID() )
              {
                if( session.m_CUser != null )
                {
                  user.setText(session.m_CUser.getName());
                  bUserFound = true;
                }
                
                if( session.m_CPatient != null )
                {
                  
                  patient.setText(session.m_CPatient.getName(0));
                  bPatientFound = true;
                }
                
                
                // Runs on every refresh of a matching room, not only when the selection changes.
                ergopanel.startMonitoring(d.getDeviceName(),true);
                fPanel.revalidate();
                
                bUnitFound = true;
                
                // Stops at the first matching session, so later sessions in the same room are
                // ignored.
                break;
              }
            }
          }
        }
        
        if(!bUnitFound)
          ergopanel.clearData();
        
        if(!bUserFound)
          user.setText("");
       
        if(!bPatientFound)
          patient.setText("");
      }

    };
    
    rooms.addActionListener( al );
    
    m_ActionListeners.put(ergopanel, al);
    m_RoomCombos.put(ergopanel, rooms);
    
    return t;
  }

  /**
   * Performs the same full refresh of all title rows that follows enteredRoom.
   */
  public void updatePatient()
  {
    sendCBActionEvents();
  }
  
  /**
   * Replays each stored listener with a new event that the listeners do not read, so only their
   * registration matters. Hashtable key order is unspecified, so rows refresh in no fixed order;
   * the method is synchronized, so two calls through it do not interleave.
   */
  private synchronized void sendCBActionEvents()
  {
    ErgoGraphPanel ergopanel = null;
    
    for (Iterator it = m_ActionListeners.keySet().iterator(); it.hasNext();)
    {
      ergopanel = (ErgoGraphPanel) it.next();
      ActionListener al = m_ActionListeners.get(ergopanel);
      if( al != null )
        al.actionPerformed(new ActionEvent(this,0,null));
    }
  }
  
  
}
