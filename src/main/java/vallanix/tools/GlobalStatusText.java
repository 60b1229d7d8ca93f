package vallanix.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;

import cyrerex.LAFConstants;

/**
 *
 * 
 * Provides global facility for providing a single window for feedback to the
 * user on current state of the application and warnings to the user about
 * problems with the system etc.
 * 
 */
public class GlobalStatusText extends JPanel implements DentalUnitEventListener {

    // Text of the last status set with a zero timeout; it is removed when the next status is set.
    private String m_Previous = null;

    // This is the label within the status display
    private JLabel m_StatusLabel;
    private JLabel m_OffsetLabel;

    // The active running object.
    private static GlobalStatusText m_This = null;

    // Hands the newest scroll timer to its own listener so that it can stop itself.
    private static Timer m_ScrollTimerPass;

    // The outline for the border surrounding the text.
    private Border m_Separators;

    // Panel holding the status label inside the scroll pane.
    private JPanel m_StatusTextPanel;

    // The scroll pane to handle scrolling of longer text.
    private JScrollPane m_ScrollPane;

    /**
     * A single status message and its display state. Also used as a lookup key
     * when removing a message by its text.
     */
    class Message {

        // The text to display
        String m_Text;
        // How long to display the message before timing out
        int m_Timeout;
        // Time timeout started
        long m_Time = 0;
        // How many times the status has been displayed
        int m_Shown = 0;
        // The position where currently displaying the text
        int m_ScrollPos = 0;
        // The width of the text
        int m_TextWidth = 0;
        // Has the timeout happened yet
        boolean m_Timedout = false;
        // Is this message currently being shown
        boolean m_Showing = false;
        // Are we currently scrolling
        boolean m_Scrolling = false;
        // Priority (error) messages are shown in a dark red colour
        boolean m_Priority;

        public Message(String text, int timeout, boolean priority) {
            if (text == null) {
                this.m_Text = new String("");
            } else {
                this.m_Text = text;
            }
            this.m_Timeout = timeout;
            this.m_Priority = priority;
        }

        @Override
        public boolean equals(Object o) {
            if ((o == null) || (!(o instanceof Message))) {
                return false;
            }
            Message m = (Message) o;
            if (m.m_Text.equals(this.m_Text)) {
                return true;
            }
            return false;
        }

    } // Message

    // A list of messages to be displayed.
    private LinkedList<Message> m_Messages = new LinkedList<Message>();

    /**
     * The height stays fixed at 18 pixels to match the scroll pane and inner panel.
     */
    public void setStatusSize(int width) {
        this.m_StatusLabel.setPreferredSize(new Dimension(width, 18));
        this.m_StatusLabel.setMinimumSize(new Dimension(width, 18));
        this.m_StatusLabel.setMaximumSize(new Dimension(width, 18));

    }

    /**
     * Creates a new instance of GlobalStatusText.
     */
    public GlobalStatusText() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.m_StatusTextPanel = new JPanel();
        this.m_StatusTextPanel.setOpaque(false);
        this.m_StatusTextPanel.setLayout(new BoxLayout(this.m_StatusTextPanel, BoxLayout.X_AXIS));
        // The inner panel is given a very large fixed width so the label can extend past the
        // visible area and be scrolled through the viewport.
        this.m_StatusTextPanel.setPreferredSize(new Dimension(9999, 18));
        this.m_StatusTextPanel.setMinimumSize(new Dimension(9999, 18));
        this.m_StatusTextPanel.setMaximumSize(new Dimension(9999, 18));
        this.m_StatusTextPanel.setOpaque(false);

        m_ScrollPane = new JScrollPane(this.m_StatusTextPanel);
        m_ScrollPane.setOpaque(false);
        m_ScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_ScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        m_ScrollPane.setPreferredSize(new Dimension(400, 18));
        m_ScrollPane.setMinimumSize(new Dimension(400, 18));
        m_ScrollPane.setMaximumSize(new Dimension(9999, 18));

        m_ScrollPane.getViewport().scrollRectToVisible(new Rectangle(0, 0, 500, 18));

        // Initialize the status label to have no text initially and be right aligned.
        m_StatusLabel = new JLabel(" ", SwingConstants.RIGHT);
        m_StatusLabel.setOpaque(false);

        // Setup label to be this color
        m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);

        m_StatusLabel.setToolTipText("Current Status");

        // Create a simple border that will display lines at the 
        // left and right of the border and will provide padding on either side of the label text and the lines.
        Border b1 = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.WHITE);
        Border b2 = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY);
        Border b3 = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE);
        Border b4 = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY);

        // Compound the lines to get a effect of a 3D edge for left and right
        Border cb1 = BorderFactory.createCompoundBorder(b2, b1);
        Border cb2 = BorderFactory.createCompoundBorder(b3, b4);

        // Combine the border together
        Border cb3 = BorderFactory.createCompoundBorder(cb1, cb2);

        // Add the padding around the border
        Border cb4 = BorderFactory.createEmptyBorder(0, 4, 0, 4);

        // Combine the padding and the border
        m_Separators = BorderFactory.createCompoundBorder(cb3, cb4);

        m_ScrollPane.setBorder(null);
        m_ScrollPane.setOpaque(false);

        this.m_StatusTextPanel.add(m_StatusLabel);

        m_ScrollPane.getViewport().setOpaque(false);

        this.setBackground(new Color(170, 170, 170));
        this.add(m_ScrollPane);

        this.setOpaque(false);

        // Ticks once a second to age messages, rotate between them and hide the bar when none are
        // left.
        javax.swing.Timer timer = new javax.swing.Timer(1000, new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateMessages();
            }
        });
        timer.start();

        this.m_This = this;
    }

    /**
     * This will run and set the messages to timeout.
     */
    private void updateMessages() {
        // Count number of messages that have not timed out yet.
        int msgs = 0;
        // Go through all the messages and get current timestamp,
        for (Message m : this.m_Messages) {
            // if the message is new began timeout
            if (m.m_Time == 0) {
                m.m_Time = System.currentTimeMillis();
            }
            // Current time
            long t = System.currentTimeMillis();

            // If the message has outlived its timeout, mark it and remove it later
            if ((m.m_Timeout > 0) && (((t - m.m_Time) / 1000) > m.m_Timeout)) {
                m.m_Timedout = true;
                final Message rmv = m;
                // Removal is deferred because removeMessage changes m_Messages and calls
                // updateMessages again; doing it inside this loop would modify the list while it
                // is being iterated.
                SwingUtilities.invokeLater(
                        new Runnable() {

                            public void run() {
                                removeMessage(rmv.m_Text);
                            }
                        }
                );
            } else {
                msgs++;
            }
            // Every message is cleared here and only the one picked below is set to showing, which
            // tells a running scroll timer for any other message to stop.
            m.m_Showing = false;
        }
        // If any items still not timed out then show the one shown least often
        if (msgs != 0) {
            setVisible(true);
            m_ScrollPane.setBorder(this.m_Separators);

            // The message with the smallest number of views.
            Message min = null;

            // Picks the first message still alive as the starting point; msgs being non-zero
            // guarantees one exists, so min is never null below.
            for (Message m : this.m_Messages) {
                if (m.m_Timedout) {
                    continue;
                }
                min = m;
                break;
            }

            // Least-shown wins and ties go to the earliest in the list, so live messages take
            // turns one tick each in rotation.
            for (Message m : this.m_Messages) {
                if (m.m_Timedout) {
                    continue;
                }
                if (m.m_Shown < min.m_Shown) {
                    min = m;
                }
            }

            min.m_Shown++;
            min.m_Showing = true;
            String text = min.m_Text;

            // If is an error message then set the color of the label
            if (min.m_Priority) {
                m_StatusLabel.setForeground(new Color(64, 0, 0));
            } else {
                m_StatusLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
            }

            JLabel label = new JLabel(text);
            int textWidth = label.getPreferredSize().width;
            min.m_TextWidth = textWidth;
            // Eight pixels leave room for the left and right separator lines and padding of
            // m_Separators.
            int availableWidth = this.m_ScrollPane.getSize().width - 8;

            if (textWidth > availableWidth) {
                // A message already scrolling keeps its own timer; starting another would make two
                // timers advance the same position.
                if (min.m_Scrolling == false) {
                    min.m_Scrolling = true;
                    // This message is larger than the area of the scrolling area, so
                    // scroll it
                    final Message scroller = min;
                    // Leading spaces give blank space ahead of the text so each scroll cycle
                    // starts with the text coming in from the right.
                    text = "          " + scroller.m_Text;
                    m_StatusLabel.setText(text);
                    m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
                    Timer m_ScrollTimer = new Timer(25, new ActionListener() {

                        Timer scrolltimer = null;

                        public void actionPerformed(ActionEvent evt) {
                            // The timer cannot refer to itself from its own listener while being
                            // constructed, so it takes the static hand-off on its first tick; this
                            // relies on m_ScrollTimerPass being set before start and not replaced
                            // before that first tick.
                            if (scrolltimer == null) {
                                scrolltimer = m_ScrollTimerPass;
                            }
                            // Allow for scrolling to only occur if this message is still displayed (not timed out or others active).
                            if ((scroller.m_Timedout == false) && (scroller.m_Showing == true) && (m_Messages.contains(scroller))) {
                                scroller.m_ScrollPos++;
                                // The position wraps at the measured width of the text without the
                                // padding, so the scroll restarts from the left once that width is
                                // passed.
                                if (scroller.m_ScrollPos >= scroller.m_TextWidth) {
                                    scroller.m_ScrollPos = 0;
                                }
                                m_ScrollPane.getViewport().setViewPosition(new Point(scroller.m_ScrollPos, 0));
                            } else {
                                // Once stopped, m_Scrolling is cleared so the message can get a
                                // fresh timer if it is chosen again.
                                scrolltimer.stop();
                                scroller.m_Scrolling = false;
                            }
                        }
                    }
                    );
                    m_ScrollTimerPass = m_ScrollTimer;
                    m_ScrollTimer.start();
                }
            } else {
                m_StatusLabel.setText(text);
                m_ScrollPane.getViewport().setViewPosition(new Point(0, 0));
            }
        } else { // If no messages then hide the status bar
            setVisible(false);
            m_StatusLabel.setText("");
            m_ScrollPane.setBorder(null);
        }
    }

    /**
     * Removes all messages
     */
    private void clearMessages() {
        // The list is replaced rather than cleared, so a scroll timer holding an old message stops
        // because contains no longer finds it.
        m_Messages = new LinkedList<Message>();
        updateMessages();
    }

    /**
     * Creates a new message into the GlobalStatusText bar
     *
     * @param text
     *            text to be shown on the GlobalStatusText bar
     * @param timeout
     *            timeout in seconds; zero or less means no timeout
     */
    private void createMessage(String text, int timeout, boolean priority) {
        m_Messages.add(new Message(text, timeout, priority));
    }

    /**
     * Removes a message from the list.
     *
     * @param text
     *            The message to be removed from the list
     */
    private synchronized void removeMessage(String text) {
        // A throw-away Message acts as a lookup key; equals compares only the text, so the first
        // message with that text is removed whatever its timeout or priority.
        Message m = new Message(text, 0, false);
        if (m_Messages.contains(m)) {
            m_Messages.remove(m);
            updateMessages();
        } else {
            System.out.println("GlobalStatusText:removeMessage:message not found:" + text);
        }
    }

    /**
     * Removes the previous message sent.
     */
    private void removePrevious() {
        if (m_Previous == null) {
            return;
        }
        removeMessage(m_Previous);
        m_Previous = null;
    }

    /**
     * Sets the status into the status area for up to 10 seconds
     *
     * @param status_text
     *            Status tecxt to be shown
     */
    public static void setStatus(String status_text) {
        setStatus(status_text, 10, false);
    }

    /**
     * Sets the text into the Global status with a timeout.
     *
     * @param status_text
     *            The text to be set in the status area
     * @param timeout_seconds
     *            The timeout in seconds to set the text to be seen before
     *            timing out. A timeout of 0 means the message is replaced by
     *            the next status; a negative timeout means no timeout.
     */
    public static void setStatus(String status_text, int timeout_seconds) {
        setStatus(status_text, timeout_seconds, false);
    }

    /**
     * Sets the text into the Global status with a timeout.
     *
     * @param status_text
     *            The text to be set in the status area
     * @param timeout_seconds
     *            The timeout in seconds to set the text to be seen before
     *            timing out. A timeout of 0 means the message is replaced by
     *            the next status; a negative timeout means no timeout.
     */
    public static void setStatus(String status_text, int timeout_seconds, boolean priority) {
        // Does nothing until an instance has been constructed; the newest instance is the one all
        // static calls act on.
        if (m_This == null) {
            return;
        }
        // Any status set earlier with a zero timeout is dropped first, so at most one such status
        // is held at a time.
        m_This.removePrevious();
        // Zero means "until the next status"; it never expires by itself because updateMessages
        // only times out positive values.
        if (timeout_seconds == 0) {
            m_This.m_Previous = status_text;
        }
        m_This.createMessage(status_text, timeout_seconds, priority);
        // If is priority then update and show as quick as possible for now.
        if (priority) {
            m_This.updateMessages();
        }
    }

    /**
     * Removes the given status text from the status area.
     *
     * @param text
     */
    public static void removeStatus(String text) {
        if (m_This == null) {
            return;
        }
        m_This.removeMessage(text);
    }

    /**
     * Will remove all statuses from the statuses array. Useful when changing
     * modes of the application for example.
     */
    public static void clearStatus() {
        if (m_This == null) {
            return;
        }
        m_This.clearMessages();
    }

    // The last help message shown, so that it can be removed when the help code is cleared.
    private String m_LastHelp = null;

    /**
     * Received a request to action / show latest event received
     *
     * @param e
     *            The latest event
     */
    public void eventReceived(DentalUnitEvent e) {
        boolean negated = false;
        boolean priority = false;
        boolean clearhelp = false;
        String message = "";
        // A lost connection drops every status, not only the ones from the dental unit.
        if (e.getType() == DentalUnitEvent.Types.CONNECTION_LOST) {
            clearMessages();
            return;
        }
        if (e.getType() == DentalUnitEvent.Types.HELP_CODE_CHANGED) {
            // A help code of zero or less means the help was cleared; the text built below then
            // has only the prefix, and clearhelp is used instead.
            if (e.getValue() > 0) {
                message = GARREREX.getHelpText(e.getSource().getUnitType(), e.getValue());
            } else {
                clearhelp = true;
            }
        }
        if (e.getType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED) {
            if (e.getValue() > 0) {
                message = GARREREX.getDiagnosticText(e.getSource().getUnitType(), e.getValue());
                priority = true;
            }
        }
        if (e.getType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED) {
            if (e.getValue() > 0) {
                message = GARREREX.getDiagnosticText(e.getSource().getUnitType(), e.getValue());
                priority = true;
                negated = true;
            }
        }
        // An asserted and a negated diagnostic with the same code build the same text, so the
        // negation removes exactly the message the assertion added.
        if ((message.trim().length() > 0) || (clearhelp) ){
            if (priority == true) {
                message = "Dental Unit " + e.getSource().getUnitName() + " Error:" + message;
            } else {
                message = "Dental Unit " + e.getSource().getUnitName() + " Message:" + message;
            }
            if (negated == true) {
                // removeStatus prints a not-found line if the assertion was never shown.
                removeStatus(message);
            } else {
                if (priority == false) {
                    // Help cleared: keep the last help message visible for at least 30 seconds in total.
                    if (clearhelp) {
                        boolean shownenough = false;
                        for (Message m : m_This.m_Messages) {
                            if (m.m_Text.equals(m_LastHelp)) {
                                // m_Time is 0 until the one-second timer first stamps the message,
                                // so a help message not yet stamped gives a huge elapsed count
                                // here and counts as shown long enough.
                                int secsshown = (int) ((System.currentTimeMillis() - m.m_Time) / 1000);
                                if (secsshown > 30) {
                                    shownenough = true;
                                } else {
                                    // Sets the timeout to 30 so the message lives about 30 seconds
                                    // from when it was first stamped, since updateMessages
                                    // measures the timeout from that same start time.
                                    m.m_Timeout = 30;
                                }
                                break;
                            }
                        }
                        if (shownenough) {
                            removeStatus(m_LastHelp);
                        }
                        return;
                    }
                    boolean alreadyshown = false;
                    // The same help text is not added twice while it is still listed.
                    for (Message m : m_This.m_Messages) {
                        if (m.m_Text.equals(message)) {
                            alreadyshown = true;
                            break;
                        }
                    }
                    if (alreadyshown == false) {
                        // Help messages stay for 60 seconds unless the help is cleared sooner, and
                        // are remembered so that clearing can find them.
                        setStatus(message, 60, false);
                        m_LastHelp = message;
                        return;
                    } else {
                        System.out.println("already showing:" + message);
                    }
                    return;
                }
                // Errors get a negative timeout, so they stay until the matching negation or a
                // lost connection removes them. An error already listed is not added again.
                if (!m_This.m_Messages.contains(new Message(message, -1, true))) {
                    setStatus(message, -1, true);
                }
            }
        }
    }
}
