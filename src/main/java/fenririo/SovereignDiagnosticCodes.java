/*
 * Keeps a fixed table from numeric diagnostic codes to message texts. A static initializer fills
 * the table once through defineError, and callers read it through getDiagnosticText. A second
 * table backs getHelpText. main configures log4j and opens a Swing window: its Browse button picks
 * an .xml file through showFileChooser, and readXml loads that file's lines into the left text
 * area. The two static tables are shared by every caller, while the nested window class keeps its
 * frame and text areas as instance state.
 */
package fenririo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import lanvalin.GarrerexTools;

/**
 Diagnostic codes for sovereign unit.
 Holds all diagnostic texts for the unit.
 main opens a small tool window for loading an xml file.

 */
public class SovereignDiagnosticCodes
{

    /**
     * Shared by the nested window class, which logs caught exceptions only at debug level, so they
     * stay invisible unless log4j enables debug output for this class.
     */
    private static final Logger logger = Logger.getLogger(SovereignDiagnosticCodes.class);

    /**
     * Hashtables for help and diagnostics texts
     */
    private static Hashtable<Integer, String> m_HelpTexts = new Hashtable<Integer, String>();
    /**
     * Maps code number to message text and is written only by defineError. Hashtable synchronizes
     * each call, so concurrent lookups from several threads are serialized. It also rejects null
     * keys and values, so a defineError call with a null message would throw NullPointerException
     * during class initialization.
     */
    private static Hashtable<Integer, String> m_ErrorTexts = new Hashtable<Integer, String>();


    // Error texts.
    static
    {
        // This block runs after the two field initializers above because static initializers
        // execute in textual order; if it were placed above them, defineError would write into a
        // null table. Codes are grouped by thousands: 1xxx safety switches and power supply, 2xxx
        // instruments, 3xxx operation timeouts, connections and initialization, 4xxx air, water
        // and separator, 5xxx chair and headrest movement, 6xxx interrupted cleaning and flushing.
        defineError(1001, "Emergency stop button is down  Emergency stop button is pressed down.  The unit can be returned to operating mode by releasing the emergency button with a turn.");
        defineError(1002, "Delivery arm safety switch is activated  All chair movements upwards are stopped by delivery arm safety switch.  Check that delivery arm can move freely and move arm downwards.");
        defineError(1003, "Delivery arm safety switch is activated  All chair movements downwards are stopped by delivery arm safety switch.  Check that delivery arm can move freely and move arm upwards.");
        defineError(1004, "Suction arm safety switch is activated  All chair movements upwards are stopped by suction arm safety switch.  Check that suction arm can move freely and move arm downwards.");
        defineError(1005, "Suction arm safety switch is activated  All chair movements downwards are stopped by suction arm safety switch.  Check that suction arm can move freely and move arm upwards.");
        defineError(1006, "Safety switch trigged: MAMCO-SEAT-UP");
        defineError(1007, "Chair safety switch is activated  All chair movements downwards are stopped by chair safety switch.  Check that there is nothing beneath the chair and move chair upwards.");
        defineError(1008, "Cuspidor front panel/door/ bowl safety switch is activated  All chair movements are stopped by cuspidor front panel/door/bowl safety switch.  Check that there is nothing between the chair, its support arm and the cuspidor/door/bowl.");
        defineError(1009, "Power supply temperature error  Power supply has been overheated.  Please wait for a few minutes.");
        defineError(2001, "Open fail: Wrong instrument opened.");
        defineError(2002, "Close fail: Wrong instrument closed.");
        defineError(2003, "Timeout: Open timeout when opening.");
        defineError(2004, "Timeout: Close timeout when closing.");
        defineError(2005, "Open failed when opening.");
        defineError(2006, "Open failed when closing.");
        defineError(2007, "Close failed when opened.");
        defineError(2008, "Close failed when opening.");
        defineError(2009, "Close failed when closing.");
        defineError(2010, "Close ok when instrument in use.");
        defineError(2011, "Wrong close ok when waiting to close instrument.");
        defineError(2012, "Scaler module failed.");
        // The text holds a %d placeholder and getDiagnosticText returns it unformatted, so the
        // caller must fill it itself: for example String.format(text, 3) ends with "Slot 3.".
        defineError(2013, "Instrument recognition failed.  Slot %d.");
        defineError(2014, "Spray water outage error.");
        defineError(2015, "Spray air outage error.");
        defineError(2016, "Instrument drive air outage error.");
        defineError(2017, "Instrument drive blocked.  Instrument drive blocked because water container is missing.  Use external water source, configure instrument not to use water or insert container.");
        defineError(2018, "Scaler error.  Scaler drive blocked because of fault current protection.  Scaler handpiece is loose or cable is broken.");
        defineError(3001, "Operation timeout: START REQ.");
        defineError(3002, "Operation timeout: START CMD");
        defineError(3003, "Operation timeout: RUN");
        defineError(3004, "Operation timeout: STOP REQ");
        defineError(3005, "Operation timeout: STOP CMD");
        defineError(3006, "Operation error: starting req failed");
        defineError(3007, "Operation error: starting cmd nak");
        defineError(3008, "Operation error: stopping req failed");
        defineError(3009, "Operation error: stopping cmd nak");
        defineError(3010, "Operation error: ackerr stopping cmd");
        defineError(3011, "Operations err: statusstoppederr stopping req");
        defineError(3012, "Operations err: statusstoppederr stoppingcmd");
        defineError(3013, "Operations err: statusrunning when idle");
        defineError(3014, "Operations err: statusstopped when running");
        defineError(3015, "Operations err: statusrunning when stoppingcmd");
        defineError(3016, "Internal err: uistateman");
        defineError(3017, "Gui err: release msg was lost");
        defineError(3018, "Operation stopped because of user input.");
        defineError(3019, "No connection to foot control.");
        defineError(3020, "No connection to headrest control.");
        defineError(3021, "No connection to water container.");
        defineError(3022, "No connection to GUI.");
        defineError(3023, "GUI and headrest joystick pushed at the same time.  Headrest joystick must be idle when using GUI.  Release headrest joystick.");
        defineError(3024, "Foot control and headrest joystick pushed at the same time.  Headrest joystick must be idle when using foot control.  Release headrest joystick.");
        defineError(3025, "System clock error.  System clock time is invalid.  Adjust system clock to current time.");
        defineError(3026, "Initialization failure: mamco seat  Mamco seat did not initialize correctly.");
        defineError(3027, "Initialization failure: mamco base  Mamco base did not initialize correctly.");
        defineError(3028, "Initialization failure: herco  Herco did not initialize correctly.");
        defineError(3029, "Initialization failure: wmc  WMC did not initialize correctly.");
        // No codes from 3030 to 3035 are defined, so getDiagnosticText returns null for them. This
        // text is built by concatenation and carries an embedded newline, unlike the single-line
        // entries around it.
        defineError(3036, "Headrest joystick is not idle.  At least one joystick is  pushed.\n" + "If this is not the case, joystick might be malfunctioning.  Release joystick or push and release it a few times.");
        defineError(3037, "Foot control battery low.  Battery charge is low.  Recharge foot control soon.");
        defineError(3038, "Foot control battery critically low.  Battery charge is very low. Device may shut down at any moment.  Recharge foot control immediately.");
        // The 4xxx codes cover the main water and air valves, leak detection, separator fill
        // level, pressure limits and the water container.
        defineError(4001, "Main water valve failure.");
        defineError(4002, "Main air valve failure.");
        defineError(4003, "Water leak.  Main water valve has been closed. Container can't be automatically filled. Treatment may be continued by manually filling container.  Call service. If this warning is a false alarm, turning unit off for a while may help.");
        defineError(4004, "Separator 95 % full.");
        defineError(4005, "Separator 100 % full.");
        defineError(4006, "Too low air pressure.  Too low air pressure detected.  Check air regulator.");
        defineError(4007, "Too high air pressure.  Too high air pressure detected.  Check air regulator.");
        defineError(4008, "Too low water pressure.  Too low water pressure detected.  Check water level in container.");
        defineError(4009, "Too high water pressure.  Too high water pressure detected.");
        defineError(4010, "Container missing.  Container is not in place.");
        defineError(4011, "Water container sensor faulty.  Sensor reading is invalid.  Reboot unit and if error occurs again, contact service");
        defineError(4012, "Suction system error. Check suction motor.");
        // The 5xxx texts come in parallel series per motor. 5018 to 5026 report automatic position
        // movement stops, and 5029 to 5037 report the same motors for manual movement, so a
        // motor's automatic and manual codes differ by 11.
        defineError(5001, "Movement stopped because of user input.");
        defineError(5002, "Please wait. After a few moments try again.");
        defineError(5003, "Movement limitation  Backrest cannot move downwards because it could collide with bowl.  Rotate chair backrest away from the bowl.");
        defineError(5004, "Moving prevented because of swivel position.");
        defineError(5005, "Swiveling prevented because backrest is too far down.");
        defineError(5006, "Movement limitation  Patient size can not be changed because backrest is too far down.  Lift backrest up, so the patient size can be changed.");
        defineError(5007, "Movement prevented because backrest is too far down.");
        defineError(5008, "Movement limitation  Chair movements are limited because the bowl is turned out.  Turn bowl back to its place if you want to move chair.");
        defineError(5009, "Movement limitation  Chair swivel movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5010, "Movement limitation  Chair lift movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5011, "Movement limitation  Chair swivel movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5012, "Movement limitation  Chair length movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5013, "Movement limitation  Headrest length movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5014, "Movement limitation  Headrest angle A movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5015, "Movement limitation  Headrest angle B movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5016, "Movement limitation  Base swivel movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5017, "Movement limitation  Bowl movements are stopped due to motor drive time-out.  Please wait. After a few moments the unit can be moved again.");
        defineError(5018, "Movement error  Automatic position movement was stopped. Chair swivel motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5019, "Movement error  Automatic position movement was stopped. Chair lift motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5020, "Movement error  Automatic position movement was stopped. Chair angle motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5021, "Movement error  Automatic position movement was stopped. Backrest length motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5022, "Movement error  Automatic position movement was stopped. Headrest length motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5023, "Movement error  Automatic position movement was stopped. Headrest angle A motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5024, "Movement error  Automatic position movement was stopped. Headrest angle B motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5025, "Movement error  Automatic position movement was stopped. Base swivel motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5026, "Movement error  Automatic position movement was stopped. Bowl motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5027, "Movement error  Automatic position movement was stopped. Legrest is too long.");
        defineError(5028, "Movement error  Automatic position movement was stopped. Side arm is in the way.");
        defineError(5029, "Movement error  Manual movement was stopped. Chair swivel motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5030, "Movement error  Manual movement  was stopped. Chair lift motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5031, "Movement error  Manual movement was stopped. Chair angle motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5032, "Movement error  Manual movement was stopped. Backrest length motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5033, "Movement error  Manual movement was stopped. Headrest length motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5034, "Movement error  Manual movement was stopped. Headrest angle A motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5035, "Movement error  Manual movement was stopped. Headrest angle B motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5036, "Movement error  Manual movement was stopped. Base swivel motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5037, "Movement error  Manual movement was stopped. Bowl motor error.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5038, "Movement error  Bowl swivel is disabled because armest is in the way.  Drive chair down.");
        defineError(5039, "Movement error  The movement is disabled because armrest is out.  Close armrest.");
        defineError(5040, "Movement error  Backrest angle over upper limit  Drive backrest down manually.");
        defineError(5041, "Movement error  Backrest angle over lower limit  Drive backrest up manually.");
        defineError(5042, "Movement error  Side arm angle sensor failure");
        defineError(5043, "Movement error  Backrest angle sensor failure");
        defineError(5044, "Movement error  Chair swivel angle sensor failure");
        defineError(5045, "Movement error  Chair lift sensor failure");
        defineError(5046, "Movement error  Patient size sensor failure");
        defineError(5047, "Movement error  Base angle sensor failure");
        defineError(5048, "Movement error  Backrest current limit failure");
        defineError(5049, "Movement error  Chair swivel current limit failure");
        defineError(5050, "Movement error  Chair lift current limit failure");
        defineError(5051, "Movement error  Patient size current limit failure");
        defineError(5052, "Movement error  Base current limit failure");
        defineError(5053, "Movement error  Backrest motor overload failure");
        defineError(5054, "Movement error  Chair swivel motor overload failure");
        defineError(5055, "Movement error  Chair lift motor overload failure");
        defineError(5056, "Movement error  Patient size motor overload failure");
        defineError(5057, "Movement error  Base motor overload failure");
        defineError(5058, "Movement error  Chair swivel movement is blocked by mouse tray");
        defineError(5059, "Movement error  Manual movement is blocked because of safety switch");
        defineError(5060, "Movement error  Automatic position movement is blocked because of safety switch");
        defineError(5061, "Movement error  Movement is blocked because of container is missing or container cover is open");
        defineError(5062, "Movement error  Automatic position movement was prevented. Side arm is in the way.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        defineError(5063, "Movement error  Manual movement was prevented. Side arm is in the way.  Check that chair can move freely and try again. If error occurs even after restart, please call service.");
        // Codes 6001 to 6004 share one message and differ only in the named stage of waterline
        // cleaning.
        defineError(6001, "Dental unit waterline cleaning has been interrupted.  Stage: Pour cleaning agent  Operation may be restarted on maintenance page");
        defineError(6002, "Dental unit waterline cleaning has been interrupted.  Stage: Flushing container  Operation may be restarted on maintenance page");
        defineError(6003, "Dental unit waterline cleaning has been interrupted.  Stage: Dental unit waterline cleaning  Operation may be restarted on maintenance page");
        defineError(6004, "Dental unit waterline cleaning has been interrupted.  Stage: Dental unit waterline flushing  Operation may be restarted on maintenance page");
        defineError(6005, "Suction tube cleaning has been interrupted.  Operation may be restarted on maintenance page");
        defineError(6006, "Instrument flushing has been interrupted.  Operation may be restarted on maintenance page");
        defineError(6007, "Instrument flushing has been interrupted.  Operation may be restarted on maintenance page");
        defineError(6008, "Dental unit waterline flushing not done.  Dental unit waterline cleaning or effect time has been stopped or error has occurred.  Operation may be restarted on maintenance page.");
    }

    /**
     * The private constructor prevents instantiation, so all access goes through the static
     * methods.
     */
    private SovereignDiagnosticCodes()
    {
    }

    /**
     * Register new diagnostic code in the system.
     * @param code code number
     * @param message text corresponding error code
     */
    private static void defineError(int code, String message)
    {
        // The int code is autoboxed to an Integer key. Defining the same code twice keeps only the
        // later text, because put replaces the earlier value.
        m_ErrorTexts.put(code, message);
    }

    /**
     * Return diagnostic text corresponding to error code
     * @param code  diagnostics code
     * @return  diagnostics text for code or null if not available
     */
    public static String getDiagnosticText(int code)
    {
        // The lookup autoboxes the code and returns null when no text was defined, for example for
        // 3030 or 7000.
        return m_ErrorTexts.get(code);
    }

    /**
     * Return help text for error code
     * @param code diagnostic code
     * @return help for code or null if not available
     */
    public static String getHelpText(int code)
    {
        // Reads the separate help table, which defineError never writes, so a code having a
        // diagnostic text does not imply it has a help text. The result is null whenever no entry
        // exists.
        return m_HelpTexts.get(code);
    }

    /**
     * Tool window that loads a chosen xml file into a text area.
     */
    private static class CodeGenerator
    {

        /**
         * Kept in a field so showFileChooser can use it as the parent of the modal open dialog.
         */
        private JFrame m_frame;
        /**
         * The left-hand area that readXml fills with the chosen file's contents.
         */
        private JTextArea m_sourceArea;
        /**
         * The right-hand area, placed in the layout by createAndShowGui and not written by any
         * method of this class.
         */
        private JTextArea m_outputArea;

        /**
         * Construction builds the window and makes it visible at once, so creating an instance is
         * all a caller needs to do.
         */
        protected CodeGenerator()
        {
            createAndShowGui();
        }

        private void createAndShowGui()
        {
            try
            {
                m_frame = new JFrame("Generate java-code");
                // Closing this window ends the whole JVM, not just the window.
                m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Components constructed after this call pick up the system look and feel. The
                // call can throw checked exceptions; if it does, the catch below skips the rest of
                // the setup and the window is never shown.
                UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
                // A JFrame's default content pane is a JPanel, which is what makes this cast hold.
                JPanel contentPane = (JPanel) m_frame.getContentPane();
                // A 10-pixel empty margin on every side of the content.
                contentPane.setBorder(BorderFactory.createEmptyBorder(
                        10, 10, 10, 10));
                contentPane.setLayout(new BorderLayout());
                JPanel leftPanel = new JPanel();
                BoxLayout leftLayout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
                leftPanel.setLayout(leftLayout);
                // Together with the right panel's matching size, pack later makes the window about
                // 1200 pixels wide plus the borders.
                leftPanel.setPreferredSize(new Dimension(600, 600));
                m_sourceArea = new JTextArea();
                // The scroll pane lets long files scroll inside the fixed 600x600 panel.
                leftPanel.add(new JScrollPane(m_sourceArea));
                // In BorderLayout, WEST keeps its preferred width, while CENTER below takes any
                // extra width when the window is resized.
                contentPane.add(leftPanel, BorderLayout.WEST);
                JPanel rightPanel = new JPanel();
                BoxLayout rightLayout = new BoxLayout(rightPanel,
                    BoxLayout.Y_AXIS);
                rightPanel.setLayout(rightLayout);
                rightPanel.setPreferredSize(new Dimension(600, 600));
                m_outputArea = new JTextArea();
                rightPanel.add(new JScrollPane(m_outputArea));
                contentPane.add(rightPanel, BorderLayout.CENTER);
                JPanel topPanel = new JPanel();
                BoxLayout topLayout = new BoxLayout(topPanel, BoxLayout.X_AXIS);
                topPanel.setLayout(topLayout);
                // Declared final so the anonymous listener below can capture it. It shows either
                // the loaded path or the placeholder text.
                final JLabel xmllabel = new JLabel("<select file>");
                topPanel.add(xmllabel);
                JButton browsebutton = new JButton("Browse...");
                browsebutton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Blocks in the modal dialog until the user approves or cancels; null
                            // means nothing was chosen.
                            String filename = showFileChooser();
                            if (filename != null)
                            {
                                // The file is loaded before the label is updated. If reading
                                // fails, readXml clears the area, but the label still shows the
                                // chosen path.
                                readXml(filename);
                                xmllabel.setText(filename);
                            }
                            else
                            {
                                // Cancelling the dialog resets the label even though the area
                                // keeps the previously loaded text.
                                xmllabel.setText("<select file>");
                            }
                        };
                    });
                // The horizontal glue takes all spare width, pushing the Browse button to the
                // right edge with the label at the left.
                topPanel.add(Box.createHorizontalGlue());
                topPanel.add(browsebutton);
                contentPane.add(topPanel, BorderLayout.NORTH);
                // pack sizes the frame from its children's preferred sizes and must run after all
                // components are added. setVisible comes last so the window first appears fully
                // laid out.
                m_frame.pack();
                m_frame.validate();
                m_frame.setVisible(true);
            }
            catch (Exception e)
            {
                // Any exception during setup, including the look-and-feel failures, is logged at
                // debug level and then dropped.
                logger.debug(e.toString(), e);
            }
        }

        /**
         * Replaces the left area's contents with the file at the given path. It is called only
         * from the Browse listener, with an absolute path from showFileChooser.
         */
        private void readXml(String filename)
        {
            try
            {
                // Reads the file through GarrerexTools; the meaning of the boolean flag is defined
                // there. Each line gets "\n" added back below, so a file ending without a newline
                // gains one.
                LinkedList<String> lines = GarrerexTools.readTextFile(new File(filename), true);
                // The lines are collected into one string so the text area is updated with a
                // single setText call.
                StringBuffer buf = new StringBuffer();
                for (String line : lines)
                {
                    buf.append(line + "\n");
                }
                // setText replaces, rather than appends to, whatever an earlier load left in the
                // area.
                m_sourceArea.setText(buf.toString());
            }
            catch (IOException e)
            {
                logger.debug(e.toString(), e);
                // Clearing the area keeps an earlier file's contents from being shown after a
                // failed load.
                m_sourceArea.setText("");
            }
        }

        private String showFileChooser()
        {
            // The dialog starts in the process's current working directory.
            JFileChooser chooser = new JFileChooser(".");
            // The filter only limits what the dialog lists; the user can still type any file name.
            chooser.setFileFilter(new FileFilter()
                {

                    @Override
                    public boolean accept(File f)
                    {
                        if (f != null)
                        {
                            // The match ignores case, so "A.XML" is accepted. Directories are
                            // always accepted so the dialog can navigate into folders.
                            String name = f.getName().toLowerCase();
                            return f.isDirectory() || name.endsWith(".xml");
                        }
                        else
                        {
                            // A null File is never accepted.
                            return false;
                        }
                    }

                    @Override
                    public String getDescription()
                    {
                        // The label shown for this filter in the dialog's file-type selector.
                        return "xml";
                    }
                });
            // Modal and centred on the main frame. It returns APPROVE_OPTION only when the user
            // confirms a file; cancel, close and error return other values.
            int option = chooser.showOpenDialog(m_frame);
            if (option == JFileChooser.APPROVE_OPTION)
            {
                File file = chooser.getSelectedFile();
                // An absolute path lets readXml resolve the file no matter what the working
                // directory is.
                return file.getAbsolutePath();
            }
            else
            {
                // Covers both cancelling and a dialog error, which the caller treats the same way.
                return null;
            }
        }
    }

    /**
     * Sets up logging and opens the tool window. After main returns, Swing's event thread keeps
     * the JVM running until the window is closed.
     */
    public static void main(String[] args)
    {
        // The relative path is resolved against the working directory. This must run before the
        // window is built so that logged setup failures follow this configuration.
        PropertyConfigurator.configure("log4j.properties");
        new CodeGenerator();
    }
}
