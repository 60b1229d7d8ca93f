/*
 * Builds one fixed-size horizontal row that shows a usage figure for a single category: an icon
 * with a description, an optional total field, the main value with its unit, and an index bar. The
 * constructor stores the category, and createUI picks the icon, unit text, number format, divider
 * and display flags for it, then lays out the components. Afterwards the caller feeds raw values
 * through setValue and setTotalHoursValue, which divide by the chosen divider, format the result
 * and toggle the row's visibility. setIndexBarMax reveals the bar once a positive maximum is
 * known, unless the category forbids it.
 */
package vallanix.summaries;

import java.awt.Component;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;

import cyrerex.ImageFactory;

/**
 * Panel for showing ergonomic data. Order of contents: type icon, desc, total
 * used, total used unit, data (time or jobs), data unit (time or jobs),
 * % used index bar.
 */
class DataSummaryPanel extends JPanel {

    /**
     * Unit text for the time-based categories; every time branch in createUI puts it in the unit
     * label, and the lab categories use the jobs text instead.
     */
    final private String TYPE_TIME = DiagResource.L_TYPE_TIME;

    /**
     * Column count for both read-only value fields, so the values line up across rows.
     */
    final private int DATA_FIELD_WIDTH = 5;

    private int m_category;
    private IndexBar m_indexBar = new IndexBar();
    /**
     * Strut with the same width as the index bar, shown whenever the bar is hidden so that the
     * fields to its left keep their place.
     */
    private Component m_indexBarFiller;
    private RxTextField m_dataField;
    private RxTextField m_totalHoursField;
    ImageIcon m_icon = null;
    JLabel labelType = new JLabel();
    JLabel labelBaseUnit = new JLabel();

    NumberFormat m_formatter;
    /**
     * Raw values are divided by this before they are shown: 3600 for every time category and 1 for
     * the job counts.
     */
    private double m_valueDivider = 1;
    /**
     * Only the chair branches clear this; once it is false, setIndexBarVisible keeps the bar
     * hidden whatever it is asked.
     */
    private boolean m_indexBarAllowed = true;

    //
    // If not set, the panel is hidden while its value is zero
    //
    private boolean m_showIfZero = true;
    /**
     * When true, an extra total field and a second unit label go before the main value; only the
     * light category 300 and category 100 turn it on.
     */
    private boolean m_showTotalHours = false;

    /**
     * The category has to be stored before createUI runs, because every branch there is chosen by
     * reading m_category.
     */
    protected DataSummaryPanel(int ergoCategory) {
        m_category = ergoCategory;
        createUI();
    }

    protected boolean showIfZero() {
        return m_showIfZero;
    }

    private void createUI() {
        // Created before the category branches because the common settings below configure it
        // whatever category was chosen.
        m_dataField = new RxTextField(DATA_FIELD_WIDTH, 0);

        BoxLayout bl = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(bl);
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.setPreferredSize(ErgoDataPanel.DATAPANEL_DIM);
        this.setMaximumSize(ErgoDataPanel.DATAPANEL_DIM);
        this.setMinimumSize(ErgoDataPanel.DATAPANEL_DIM);

        // These local labels are the ones that get configured and added to the panel below.
        ImageIcon icon = null;
        JLabel labelType = new JLabel();
        JLabel labelBaseUnit = new JLabel();

        // This, of course would be possible to do by reading table, or
        // mapping this information from a Map where we have added this data
        // before.

        //
        // Chairs
        //
        if (m_category == 200) {
            // Each branch sets the same six things: unit text, icon, description, number pattern,
            // divider and display flags. A category that matches no branch keeps m_formatter null,
            // so setValue needs one of the listed categories.
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "chair_height.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_CHAIR_HEIGHT);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            // Chair rows never show the index bar and stay hidden while their value is zero.
            m_indexBarAllowed = false;
            m_showIfZero = false;
        } else if (m_category == 202) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "headrest_length.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_CHAIR_HEADREST);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_indexBarAllowed = false;
            m_showIfZero = false;
        } else if (m_category == 201) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "backrest_angle.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_CHAIR_BACKREST);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_indexBarAllowed = false;
            m_showIfZero = false;
        } else if (m_category == 203) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "legrest_angle.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_CHAIR_LEGREST);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_indexBarAllowed = false;
            m_showIfZero = false;
        }
        
        //
        // Operation lights
        //
        else if (m_category == 300) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class, "lamp.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_OP_LIGHT);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = false;
            // Together with category 100, this is one of the two categories that also show a total
            // field.
            m_showTotalHours = true;
        }
        
        //
        // Syringe
        // 
        else if (m_category == 400) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class, "syringe.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_SYRINGE);
            // Two decimals here, where the chair and light rows use one; a raw 5400 divided by
            // 3600 is shown as "1.50", and with "0.0" as "1.5".
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        }

        //
        // Suction
        //
        else if (m_category == 301) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class, "suction.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_SUCTION);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        }
        
        //
        // MICRO-MOTOR
        //
        else if (m_category == 401) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "micromotor.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_MICROMOTOR);
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        }
        
        //
        // TURBINE
        //
        else if (m_category == 402) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "micromotor.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_TURBINE);
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        } 
        
        //
        // Air motor
        //
        else if (m_category == 8) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "micromotor.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_AIR_MOTOR);
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        } 
        
        //
        // Scaler
        //
        else if (m_category == 403) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "scaler.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_SCALER);
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        } 
        //
        // LED-Light for polymerization
        //
        else if (m_category == 404) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "polymerization.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_POLYMERIZATION);
            m_formatter = new DecimalFormat("0.00");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
        } else if (m_category == 100) {
            labelBaseUnit.setText(TYPE_TIME);
            icon = ImageFactory.loadIcon(ImageRes.class, "unit.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_DENTAL_UNIT);
            m_formatter = new DecimalFormat("0.0");

            // It's used here in {hours}
            m_valueDivider = 60 * 60;
            m_showIfZero = true;
            m_showTotalHours = true;
        } 
        
        //
        // Labproduction data
        //

        else if (m_category == 701) {
            labelBaseUnit.setText(DiagResource.L_JOBS);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "crown_32x29.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_CROWN);
            // Job counts use divider 1 and pattern "0", so a raw 3 is shown as "3".
            m_formatter = new DecimalFormat("0");

            // It's used here in jobs
            m_valueDivider = 1;
            m_showIfZero = true;
            m_showTotalHours = false;
        } else if (m_category == 702) {
            labelBaseUnit.setText(DiagResource.L_JOBS);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "inlay_32x30.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_INLAY);
            m_formatter = new DecimalFormat("0");

            // It's used here in jobs
            m_valueDivider = 1;
            m_showIfZero = true;
            m_showTotalHours = false;
        } else if (m_category == 703) {
            labelBaseUnit.setText(DiagResource.L_JOBS);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "onlay_32x36.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_ONLAY);
            m_formatter = new DecimalFormat("0");

            // It's used here in jobs
            m_valueDivider = 1;
            m_showIfZero = true;
            m_showTotalHours = false;
        } else if (m_category == 704) {
            labelBaseUnit.setText(DiagResource.L_JOBS);
            icon = ImageFactory.loadIcon(ImageRes.class,
                    "veneer_32x32.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_VENEER);
            m_formatter = new DecimalFormat("0");

            // It's used here in jobs
            m_valueDivider = 1;
            m_showIfZero = true;
            m_showTotalHours = false;
        } else if (m_category == 705) {
            labelBaseUnit.setText(DiagResource.L_JOBS);
            icon = ImageFactory.loadIcon(ImageRes.class, "PonticRestoration_32x27.png");
            labelType.setIcon(icon);
            labelType.setText(DiagResource.L_BRIDGES);
            m_formatter = new DecimalFormat("0");

            // It's used here in jobs
            m_valueDivider = 1;
            m_showIfZero = true;
            m_showTotalHours = false;
        } 

        // Common settings for labels and fields

        labelBaseUnit.setPreferredSize(new Dimension(24, 18));

        // The value fields are display-only; giving them the panel background makes them blend
        // into the row.
        m_dataField.setEditable(false);
        m_dataField.setBackground(this.getBackground());
        m_dataField.setHorizontalAlignment(SwingConstants.RIGHT);
        m_dataField.setMaxLength(20);

        JLabel labelTotalBase = new JLabel();
        // The total field exists only when this flag is set, which is why setTotalHoursValue
        // returns early otherwise. Its unit label copies the text and size of the main unit label.
        if (m_showTotalHours) {
            m_totalHoursField = new RxTextField(DATA_FIELD_WIDTH, 0);
            m_totalHoursField.setEditable(false);
            m_totalHoursField.setBackground(this.getBackground());
            m_totalHoursField.setHorizontalAlignment(SwingConstants.RIGHT);
            m_totalHoursField.setMaxLength(20);

            labelTotalBase.setText(labelBaseUnit.getText());
            labelTotalBase.setPreferredSize(labelBaseUnit.getPreferredSize());
        }

        // The strut's width is the bar width rounded to whole pixels, so swapping the bar for the
        // strut does not shift anything.
        m_indexBarFiller = Box.createHorizontalStrut((int) Math
                .round(IndexBar.BAR_SIZE.getWidth()));

        // Initially the index bar is always hidden.
        setIndexBarVisible(false);

        // Adding panels and fillers to create empty space
        // between the things.

        this.add(PanelFactory.createFillerX());
        // Components are added left to right along the X axis: fillers, description, glue that
        // pushes the rest to the right edge, the optional total with its unit, the value, its
        // unit, and finally the bar with its strut.
        this.add(PanelFactory.createFillerX());
        this.add(labelType);
        this.add(PanelFactory.createFillerX());
        this.add(PanelFactory.createFillerX());
        this.add(Box.createHorizontalGlue());
        if (m_showTotalHours) {
            this.add(m_totalHoursField);
            this.add(PanelFactory.createFillerX());
            this.add(labelTotalBase);
            this.add(PanelFactory.createFillerX());
        }
        this.add(m_dataField);
        this.add(PanelFactory.createFillerX());
        this.add(labelBaseUnit);
        this.add(PanelFactory.createFillerX());
        this.add(PanelFactory.createFillerX());
        // Both the bar and its strut are always added, and setIndexBarVisible shows exactly one of
        // them at a time.
        this.add(m_indexBar);
        this.add(m_indexBarFiller);
        this.add(PanelFactory.createFillerX());
        this.add(PanelFactory.createFillerX());

    }

    /**
     * When the bar is allowed, the strut gets the opposite visibility of the bar; when it is not,
     * the bar stays hidden and the strut stays shown.
     */
    private void setIndexBarVisible(boolean b) {
        if (m_indexBarAllowed) {
            m_indexBar.setVisible(b);
            m_indexBarFiller.setVisible(!b);
        } else {
            m_indexBar.setVisible(false);
            m_indexBarFiller.setVisible(true);
        }
    }

    /**
     * Sets the value, scaled by the divider, into the data field
     */
    protected void setValue(double s) throws Exception {
        // Rows that hide on zero treat any value up to 0.0000001, including negatives, as zero and
        // hide the whole panel; all other rows are always made visible.
        if (!m_showIfZero) {
            if (s <= 0.0000001)
                setVisible(false);
            else
                setVisible(true);
        } else {
            setVisible(true);
        }

        // The same divided value goes to the text field and the bar. For example, 7200 with
        // divider 3600 becomes 2.0, which is formatted by the category pattern and passed to the
        // bar as 2.0.
        m_dataField.setText(m_formatter.format(s / m_valueDivider));

        // Set the same value in index bar
        m_indexBar.setValue(s / m_valueDivider);
    }
    
    protected void setTotalHoursValue(double s) throws Exception {
        // Rows without a total have no total field, so returning here avoids touching it.
        if (!m_showTotalHours)
            return;
        
        // This repeats the zero rule of setValue on its own argument, so whichever of the two
        // setters runs last decides whether the panel is visible.
        if (!m_showIfZero) {
            if (s <= 0.0000001)
                setVisible(false);
            else
                setVisible(true);
        } else {
            setVisible(true);
        }

        // The total uses the same divider and pattern as the main value, so both fields show the
        // same unit and precision.
        m_totalHoursField.setText(m_formatter.format(s / m_valueDivider));
    }

    /**
     * Returns the category passed to the constructor, which decided this row's setup.
     */
    protected int getCategory() {
        return m_category;
    }

    protected void setIndexBarMax(double maxVal) {
        // A maximum of zero or less is ignored, so the bar stays hidden until a positive maximum
        // arrives. For chair rows it stays hidden even then, because setIndexBarVisible refuses.
        if (maxVal > 0) {
            setIndexBarVisible(true);
            m_indexBar.setMaxValue(maxVal);
        }
    }
}
