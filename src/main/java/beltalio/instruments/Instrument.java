/*
 * Swing panel for one instrument slot of a dental unit: a fixed-size header with type and name
 * labels and an expand button, above a vertical list of Setting rows. createSettings asks the
 * DentalUnit for the instrument's parameter map and turns each key into a Setting through
 * InstrumentDef, merging paired keys into one row. It runs again whenever parameterChanged sees a
 * new instrument code, and parameterChanged then writes the current values into every row.
 * setActive highlights the slot whose position matches and opens or closes its rows. The header
 * button toggles the rows and notifies the registered IExpandBtnListeners.
 */
package beltalio.instruments;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import garrerex.DentalUnit;
import garrerex.InstrumentDefinitions;
import garrerex.ParameterInfo;
import garrerex.Unit;

import beltalio.UIConstants;
import beltalio.UITools;
import beltalio.images.ImageRes;

public class Instrument extends JPanel {

    /**
     * Instrument code, used to look up the header texts and the parameter map; parameterChanged
     * replaces it when the instrument type changes.
     */
    protected int m_Code;
    protected Header m_Header;
    /**
     * Rows currently added to this panel, in display order; createSettings rebuilds the list.
     */
    protected LinkedList<Setting> m_Settings;
    protected Map<Integer, ParameterInfo> m_Parameters;
    /**
     * Shared by every header; filled from InstrumentTray the first time a header is built.
     */
    private static Icon m_ActiveIcon;
    /**
     * Compared with the argument of setActive to decide whether this slot is the active one.
     */
    private int m_Position; //slot position
    private boolean m_bSelected = false;
    /**
     * Whether the setting rows are shown; expand and collapse keep it in step, and the header
     * button flips it.
     */
    private boolean m_bIsExpanded = false;
    protected DentalUnit m_GarrerexUnit;
    private LinkedList<IExpandBtnListener> m_expandListeners= new LinkedList<>();

    /**
     * m_Settings must exist before createUI runs, because createSettings removes the old rows
     * listed in it.
     */
    public Instrument(DentalUnit garrerex, int code, int position) {
        m_Code = code;
        m_Position = position;
        m_GarrerexUnit = garrerex;
        m_Settings = new LinkedList<Setting>();
        createUI();

    }

    /**
     * Null is ignored; listeners are called in the order they were added, and only on header
     * button clicks.
     */
    public void addExpandBtnListener(IExpandBtnListener listener){
        if(listener != null) m_expandListeners.add(listener);
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentY(Component.TOP_ALIGNMENT);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBackground(UIConstants.INSTRUMENT_BACKGROUND);
        setBorder(BorderFactory.createEtchedBorder());

        // The header is added before the settings, so it stays the first row of the vertical box.
        m_Header = new Header(InstrumentDefinitions.getType(m_Code), InstrumentDefinitions.getName(m_Code));
        m_Header.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(m_Header);
        createSettings();
    }

    /**
     * Rebuilds the rows from the unit's parameter map; it is called on construction and again
     * after every code change.
     */
    protected void createSettings() {

        m_Parameters = m_GarrerexUnit.getInstrumentParameterList(m_Code);//this gets list of parameters ids for specific instrument code
        // Old rows leave the panel before the list is cleared, so a rebuild doesn't leave stale
        // components behind.
        for (Setting setting : m_Settings) {
            remove(setting);
        }
        m_Settings.clear();


        // With no map the panel keeps only its header, and collapse is skipped, so the expanded
        // flag keeps its old value.
        if(m_Parameters == null)
            return;

        Unit.UnitTypes unitType = m_GarrerexUnit.getUnitType();


        // Rows follow the map's iteration order; the loop steps through its size, one entry per
        // pass.
        int mapsize = m_Parameters.size();

        Iterator<Map.Entry<Integer,ParameterInfo>> keyValuePairs1 = m_Parameters.entrySet().iterator();
        for(int i = 0; i< mapsize; i++)
        {
            Map.Entry<Integer,ParameterInfo> entry = keyValuePairs1.next();

            Integer key = entry.getKey();
            // Same object as entry.getValue().
            ParameterInfo info = m_Parameters.get(key);
            //spray (17) combines 1 and 2, chip blow (12) combines 3 and 4 - shown combined only if both are present
            if(key.equals(17))
            {
                // Example: keys {17, 1, 2} give one row built with key 17 and its info; keys {17,
                // 1} give a row for key 1 using key 1's info; with neither 1 nor 2 present, key 17
                // adds no row.
                if(m_Parameters.containsKey(1) && m_Parameters.containsKey(2) ) {

                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(17), info, unitType));
                }
                else if(m_Parameters.containsKey(1))
                {
                    info = m_Parameters.get(1);
                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(1), info, unitType));
                }
                else if(m_Parameters.containsKey(2))
                {
                    info = m_Parameters.get(2);
                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(2), info, unitType));
                }


            }
            else if(key.equals(12))
            {

                // Same rule as for 17: both 3 and 4 give one combined row for key 12; with only
                // one of them, that key is used alone.
                if(m_Parameters.containsKey(3) && m_Parameters.containsKey(4))
                {

                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(12), info, unitType));
                }
                else  if(m_Parameters.containsKey(3) )
                {
                    info = m_Parameters.get(3);
                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(3), info, unitType));
                }
                else  if(m_Parameters.containsKey(4) )
                {
                    info = m_Parameters.get(4);
                    m_Settings.add(InstrumentDef.createSetting(Integer.valueOf(4), info, unitType));
                }

            }
            else if(key.equals(8) || key.equals(24) || key.equals(9) || key.equals(4) || key.equals(3) || key.equals(2) || key.equals(1) || key.equals(49) || key.equals(48)) //these are not shown on their own
            {

            }
            else{

                // InstrumentDef returns null for keys it has no case for, so those keys get no
                // row.
                Setting setting = InstrumentDef.createSetting(key, info, unitType);
                if(setting != null) m_Settings.add(setting);
            }


        }

        // Rows are left-aligned to line up with the header, which was set the same way.
        for (Setting setting : m_Settings) {
            setting.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(setting);
        }



        // Every rebuild leaves the new rows hidden and the expanded flag false.
        collapse();
    }


    /**
     * hist is passed on as the first argument of getInstrumentParameter. A code change relabels
     * the header and rebuilds the rows before the value loop, so the loop fills the new rows, not
     * the removed ones.
     */
    public void parameterChanged(int code, int hist) {
        if (code != m_Code) {
            //type (drill type) changed
            m_Code = code;
            m_Header.m_TypeLabel.setText(InstrumentDefinitions.getType(m_Code));
            m_Header.m_NameLabel.setText(InstrumentDefinitions.getName(m_Code));

            createSettings();

        }


        for (Setting setting : m_Settings) {
            Integer[] params = setting.getParameters();
            // The value read for params[i] is stored at index i of the same setting.
            for (int i = 0; i < params.length; i++) {
                int value = m_GarrerexUnit.getInstrumentParameter(hist, params[i]);
                setting.setParameter(i, value);
            }
        }
    }

    /**
     * The two branches exclude each other: hidden rows show a down arrow ("Show Settings"), shown
     * rows an up arrow ("Hide Settings").
     */
    public void setSettingsVisible(boolean toVisible) {

            if(!toVisible) {
                collapse();
                m_Header.setExpandBtnState(true);
            }
            if(toVisible) {
                expand();
                m_Header.setExpandBtnState(false);
            }


    }

    private void expand(){
        for (Setting setting : m_Settings) {
            setting.setVisible(true);
        }
        // revalidate makes the box layout recompute its size once row visibility changes.
        revalidate();

        m_bIsExpanded =true;
    }

    private void collapse(){
        for (Setting setting : m_Settings) {
            setting.setVisible(false);
        }
        revalidate();

        m_bIsExpanded =false;
    }

    public boolean isExpanded() {
        return m_bIsExpanded;
    }

    /**
     * pos is the active slot. A matching slot is highlighted and opened if it is closed. Any other
     * slot is unhighlighted and, unless pos is -1, closed. Example: with slots 1 to 4 and pos 3,
     * slot 3 opens and slots 1, 2 and 4 close; with pos -1 all are unhighlighted but stay open or
     * closed as they were.
     */
    public void setActive(int pos) {

        if(pos == m_Position)//if my position active
        {
            m_Header.setActive(true);
            m_Header.m_NameLabel.setForeground(Color.white);
            m_Header.m_TypeLabel.setForeground(Color.white);
            m_bSelected=true;
            if(!isExpanded())
            setSettingsVisible(true);
        }
        else
        {
            m_Header.setActive(false);
            m_Header.m_NameLabel.setForeground(Color.black);
            m_Header.m_TypeLabel.setForeground(Color.black);
            m_bSelected=false;
            if(pos != -1)//not all to be closed
            {
                setSettingsVisible(false);

            }

        }
        // Repaint so the opacity and label colour changes show at once.
        m_Header.repaint();
    }

    public int getPosition(){
        return m_Position;
    }

    public boolean isActive() {
        return m_bSelected;
    }

    public int getCode(){
        return m_Code;
    }

    /**
     * Read from the label, so it reflects the most recent code change.
     */
    public String getInstrumentName(){
        return m_Header.m_NameLabel.getText();
    }
    /**
     * Header row: three fillers, a column with the type and name labels, a hidden active icon,
     * glue that pushes the expand button to the right edge, and the button itself.
     */
    class Header extends JPanel {
        JLabel m_TypeLabel;
        JLabel m_NameLabel;
        JLabel m_IconLabel;

        private final ImageIcon m_ExpandDown = UITools.loadIcon(ImageRes.class, "i_expand_down.png");
        private final ImageIcon m_ExpandDownH = UITools.loadIcon(ImageRes.class, "i_expand_down_h.png");
        private final ImageIcon m_CollapseUp = UITools.loadIcon(ImageRes.class, "i_expand_up.png");
        private final ImageIcon m_CollapseUpH = UITools.loadIcon(ImageRes.class, "i_expand_up_h.png");

        private JButton m_ExpandButton = new JButton(m_ExpandDown);

        Color DEBUG1 = new Color(255,0,0);
        Color DEBUG2 = new Color(255,255,0);
        Color DEBUG3 = new Color(255,0,255);
        Header(String type, String name) {


            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setAlignmentY(Component.TOP_ALIGNMENT);
            setBackground(UIConstants.COLOR_SELECTED);

            m_TypeLabel = new JLabel(type);
            m_TypeLabel.setFont(UIConstants.FONT_BOLD);
            m_TypeLabel.setForeground(Color.BLACK);
            m_NameLabel = new JLabel(name);

            if(m_ActiveIcon == null) m_ActiveIcon = InstrumentTray.getActiveIcon();
            m_IconLabel = new JLabel(m_ActiveIcon);
            m_IconLabel.setVisible(false);
            m_IconLabel.setAlignmentY(Component.TOP_ALIGNMENT);
            m_IconLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            m_TypeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            m_TypeLabel.setAlignmentY(TOP_ALIGNMENT);




            // Reads the current flag, flips it through setSettingsVisible, then tells every
            // listener the new state.
            AbstractAction aa = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    boolean toExpanded = !isExpanded();

                    setSettingsVisible(toExpanded);
                    for(IExpandBtnListener listener : m_expandListeners)
                    {
                        listener.expandBtnPressed(getCode(),getPosition(),toExpanded);
                    }


                }};

            m_ExpandButton.addActionListener(aa);
            m_ExpandButton.setIcon(m_ExpandDown);
            m_ExpandButton.setRolloverIcon(m_ExpandDownH);
            // The button's preferred size is the pixel size of the hover image.
            m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null),m_ExpandDownH.getImage().getHeight(null)));
            m_ExpandButton.setAlignmentY(TOP_ALIGNMENT);

            m_ExpandButton.setBackground(UIConstants.COLOR_SELECTED);


            JPanel panel = UITools.createEmptyPanel(SwingConstants.VERTICAL);
            panel.setAlignmentY(Component.TOP_ALIGNMENT);

            panel.setOpaque(false);
            panel.add(m_TypeLabel);
            panel.add(m_NameLabel);

            add(UITools.createFillerX());
            add(UITools.createFillerX());
            add(UITools.createFillerX());
            add(panel);
            add(m_IconLabel);
            add(Box.createHorizontalGlue());
            add(m_ExpandButton);

            // Starts transparent, so the COLOR_SELECTED background shows only while the slot is
            // active.
            setActive(false);
        }

        protected void setExpandBtnState(boolean arrowDown){
                if(arrowDown)
                {

                    m_ExpandButton.setIcon(m_ExpandDown);
                    m_ExpandButton.setRolloverIcon(m_ExpandDownH);
                    m_ExpandButton.setToolTipText("Show Settings");
                }
                else
                {
                    m_ExpandButton.setIcon(m_CollapseUp);
                    m_ExpandButton.setRolloverIcon(m_CollapseUpH);
                    m_ExpandButton.setToolTipText("Hide Settings");
                }
        }


        public void setActive(boolean active) {
            // Opacity decides whether the header and button paint their background colour.
            setOpaque(active);
            m_ExpandButton.setOpaque(active);
        }

        /**
         * Minimum, preferred and maximum sizes are equal, so BoxLayout keeps the header at 212 by
         * 36 pixels.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(212, 36);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();

        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }



    }
}
