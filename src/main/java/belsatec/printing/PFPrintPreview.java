/*
 * Shows a dialog that previews a PFDocument one page at a time and can send it to print. init
 * sizes an inner PagePanel from page 0's format and renders the first page. The two-argument
 * constructor then rebuilds the button row with a page counter, four navigation buttons, Print and
 * Close, and shows the dialog. Clicks arrive in actionPerformed, which moves the shared zero-based
 * pageIndex through the navigation methods, each handing the chosen page to PagePanel via
 * renderPage, then resyncs the button states and page number. PagePanel paints the stored page
 * into an offscreen image and scales it down into itself.
 */
package belsatec.printing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;

public class PFPrintPreview extends RxDialog implements ActionListener {
    
    private JPanel viewPanel                = new JPanel();
    /**
     * Draws the current page; when painting it reads the outer pagePanelPreferredSize rather than
     * its own bounds.
     */
    private PagePanel pagePanel             = new PagePanel();
    private BorderLayout mainLayout         = new BorderLayout();
    private BorderLayout pageLayout         = new BorderLayout();
    private JScrollBar verticalScrollBar    = new JScrollBar(JScrollBar.VERTICAL);
    private JScrollBar horizontalScrollBar  = new JScrollBar(JScrollBar.HORIZONTAL);
    
    /**
     * Defaults that init replaces with values derived from the first page's size.
     */
    private Dimension preferredSize         = new Dimension(520, 776);
    private Dimension pagePanelPreferredSize= new Dimension(520, 776);
    
    private PFPage currentPage              = null;
    private PFDocument document             = null;
    
    /**
     * Zero-based index of the shown page; navigation keeps it between 0 and page count minus one,
     * and the page field shows it plus one.
     */
    private int pageIndex                   = 0;
    private int zoom                        = 1;

    public void onOK(){
    }
    
    protected int getHelpCode()
    {
        return 0;
    }
    
    /**
     * Icons load from resources beside ResBase; each D variant becomes the matching button's
     * disabled icon.
     */
    private static final ImageIcon m_FirstPage = new ImageIcon (ResBase.class.getResource ("FirstPage.gif"));
    private static final ImageIcon m_FirstPageD = new ImageIcon (ResBase.class.getResource ("FirstPageD.gif"));
    private static final ImageIcon m_LastPage = new ImageIcon (ResBase.class.getResource ("LastPage.gif"));
    private static final ImageIcon m_LastPageD = new ImageIcon (ResBase.class.getResource ("LastPageD.gif"));
    private static final ImageIcon m_NextPage = new ImageIcon (ResBase.class.getResource ("NextPage.gif"));
    private static final ImageIcon m_NextPageD = new ImageIcon (ResBase.class.getResource ("NextPageD.gif"));
    private static final ImageIcon m_PreviousPage = new ImageIcon (ResBase.class.getResource ("PreviousPage.gif"));
    private static final ImageIcon m_PreviousPageD = new ImageIcon (ResBase.class.getResource ("PreviousPageD.gif"));
    
    private JButton firstPage = new JButton(m_FirstPage);
    private JButton lastPage = new JButton(m_LastPage);
    private JButton nextPage = new JButton(m_NextPage);
    private JButton previousPage = new JButton(m_PreviousPage);
    private JTextField m_PageNo = new JTextField(3);
    
    private Frame m_Parent;
    
    /**
     * Builds only the page panel and the first render, with no parent, title or button row, and
     * does not show the dialog.
     */
    public PFPrintPreview(PFDocument parDocument) {
        super((Frame) null, (String) null, false, true);
        document = parDocument;
        init();
    }
    
    /**
     * parDocument must be non-null with at least one page, since the title and init read from it
     * before anything else.
     */
    public PFPrintPreview(PFDocument parDocument, Frame parent) {
        super(parent, "Print preview: "+parDocument.getDocumentName(), true, true);
        m_Parent = parent;
        document = parDocument;     

        init();
        
        JPanel panel = addOkCancelPanel();
        m_ButtonOK.setText("Print...");
        m_ButtonCancel.setText("Close");        
        // The count is captured first because each remove(0) shrinks the panel; removing index 0
        // that many times empties it so the row can be rebuilt with OK and Cancel placed last.
        final int compCount = panel.getComponentCount();
        for(int i=0; i<compCount; i++)
            panel.remove(0);
        panel.add(new JLabel("Page"));
        panel.add(Box.createHorizontalStrut(2));
        m_PageNo.setText("1");
        // Display only; actionPerformed rewrites it from pageIndex after every click.
        m_PageNo.setEditable(false);
        panel.add(m_PageNo);
        panel.add(Box.createHorizontalStrut(2));
        // The page total is read once here, when the dialog is built.
        panel.add(new JLabel("of "+parDocument.getPageCount()));
        panel.add(Box.createHorizontalStrut(2));

        // Each action command must match a string tested in actionPerformed exactly, so renaming
        // one means changing both places.
        firstPage.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
        firstPage.setActionCommand("firstPage");
        firstPage.addActionListener(this);
        firstPage.setDisabledIcon(m_FirstPageD);
        firstPage.setOpaque(false);
        previousPage.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
        previousPage.setActionCommand("previousPage");
        previousPage.addActionListener(this);
        previousPage.setDisabledIcon(m_PreviousPageD);
        previousPage.setOpaque(false);
        nextPage.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
        nextPage.setActionCommand("nextPage");
        nextPage.addActionListener(this);
        nextPage.setDisabledIcon(m_NextPageD);
        nextPage.setOpaque(false);
        lastPage.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
        lastPage.setActionCommand("lastPage");
        lastPage.addActionListener(this);
        lastPage.setDisabledIcon(m_LastPageD);
        lastPage.setOpaque(false);
        // The OK button, relabelled Print..., reaches print() through this listener.
        m_ButtonOK.setActionCommand("print");
        m_ButtonOK.addActionListener(this);
        
        panel.add(firstPage);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(previousPage);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(nextPage);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(lastPage);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(50));
        panel.add(m_ButtonOK);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(m_ButtonCancel);
        
        // Reapplies the size computed in init, with minimum, preferred and maximum equal so the
        // panel keeps a page-shaped footprint in the center of the layout.
        pagePanel.setMinimumSize(pagePanelPreferredSize);
        pagePanel.setPreferredSize(pagePanelPreferredSize);
        pagePanel.setMaximumSize(pagePanelPreferredSize);
        pagePanel.setSize(pagePanelPreferredSize);

        setResizable(true);
        setPreferredSize(preferredSize);
        pack();
        if (m_Parent != null)
            setLocationRelativeTo( m_Parent );
        // The constructor shows the dialog itself.
        setVisible(true);
    }
    
    /**
     * Queues invalidate and repaint on the event thread, so the page is laid out and painted again
     * once pending events have run.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                invalidate();
                repaint();
            }
        });
    }
    
    /**
     * Runs the method for the command, then recomputes all four button states from pageIndex. The
     * checks come in complementary pairs, so every button is set on every event. With 3 pages at
     * index 2, next and last are disabled while previous and first are enabled; with 1 page all
     * four are disabled.
     */
    public void actionPerformed(ActionEvent parEvent) {
        String command = parEvent.getActionCommand();
        if (command.equals("nextPage")) {
            nextPage();
        }
        else if (command.equals("previousPage")) {
            previousPage();
        }
        else if (command.equals("firstPage")) {
            firstPage();
        }
        else if (command.equals("lastPage")) {
            lastPage();
        }
        else if (command.equals("print")) {
            print();
        }
        if(pageIndex<document.getPageCount()-1) {
            nextPage.setEnabled(true);
            lastPage.setEnabled(true);
        }
        if(pageIndex>0) {
            previousPage.setEnabled(true);
            firstPage.setEnabled(true);
        }
        if(pageIndex>=document.getPageCount()-1) {
            nextPage.setEnabled(false);
            lastPage.setEnabled(false);
        }
        if(pageIndex<=0) {
            previousPage.setEnabled(false);
            firstPage.setEnabled(false);
        }
        m_PageNo.setText(""+(pageIndex+1));
    }
    
    public void setDocument() {
    }
    
    public void setZoomIn(int parZoom) {
        zoom = parZoom;
    }
    
    public void setZoomOut(int parZoom) {
        zoom = parZoom;
    }
    
    public int getZoom() {
        return(zoom);
    }
    
    /**
     * Steps forward, then back again if that passed the last page, so on the last page the same
     * page is re-rendered.
     */
    public void nextPage() {
        pageIndex++;
        if(pageIndex>document.getPageCount()-1)
            pageIndex--;
        renderPage();
    }
    
    /**
     * Clamps at zero, so on the first page page 0 is re-rendered.
     */
    public void previousPage() {
        pageIndex--;
        if(pageIndex<0)
            pageIndex = 0;
        renderPage();
    }
    
    public void firstPage() {
        pageIndex = 0;
        renderPage();
    }
    
    public void lastPage() {
        pageIndex = document.getPageCount()-1;
        renderPage();
    }
    
    /**
     * Prints the whole document, then disposes the preview.
     */
    public void print() {
        document.print();
        dispose();
    }
    
    /**
     * Any Throwable from fetching the page is printed to standard output and swallowed; the panel
     * keeps the previous page even though pageIndex has already moved.
     */
    private void renderPage() {
        try
        {
            pagePanel.renderPage(document.getPage(pageIndex));
        }
        catch(Throwable e)
        {
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * document must be set first, because page 0's format is read here outside any try block.
     */
    private void init() {
        this.setLayout(mainLayout);
        this.add(pagePanel, BorderLayout.CENTER);
        
        this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE);
        pagePanel.setOpaque(false);
        
        
        // Sizes are in points; a 612 by 792 point page gives a 471 by 609 pixel panel after the
        // 0.77 scale and truncation.
        double w = document.getPage(0).getPageFormat().getPageSize().getWidth().getPoints();
        double h = document.getPage(0).getPageFormat().getPageSize().getHeight().getPoints();
        int panelw = (int) (w*0.77);
        int panelh = (int) (h*0.77);
        
        Dimension d = new Dimension(panelw, panelh);
        pagePanel.setMinimumSize(d);
        pagePanel.setPreferredSize(d);
        pagePanel.setMaximumSize(d);
        pagePanel.setSize(d);
        // A copy is stored, so the margin additions to d below leave the saved panel size
        // unchanged.
        pagePanelPreferredSize = new Dimension(d);
       
        // The dialog is the panel plus 48 by 162 pixels; the 471 by 609 panel above gives 519 by
        // 771.
        d.width += 48;
        d.height += 162;
        preferredSize = new Dimension(d);
        
        // Renders pageIndex 0 so a page is ready before the dialog appears.
        renderPage();
    }

    private class PagePanel extends JPanel {
        
        private PFPage page;
        private int zoom = 1;
        
        public PagePanel() {
        }
        
        public void setZoomIn(int parZoom) {
            zoom = parZoom;
            setSize(getSize().width*zoom, getSize().height*zoom);
            repaint();
        }
        
        /**
         * parZoom must be nonzero, because both dimensions are divided by it using integer
         * division; 471 by 609 at zoom 2 becomes 235 by 304.
         */
        public void setZoomOut(int parZoom) {
            zoom = parZoom;
            setSize(getSize().width/zoom, getSize().height/zoom);
            repaint();
        }
        
        /**
         * Only stores the page and schedules a repaint; drawing happens in paint.
         */
        public void renderPage(PFPage parPage) {
            page = parPage;
            repaint();
        }
	    
        public void paint(Graphics parG) {
            // Painting off the event thread is only reported on standard output, and painting
            // continues.
            if(!SwingUtilities.isEventDispatchThread())
                System.out.println("PAINT in not event thread!");
            super.paint(parG);
            Dimension size = pagePanelPreferredSize;
            // the page is rendered at full size and scaled down to the panel
            double scaleFactor = 0.77;
            // The panel size divided back by 0.77 gives the buffer size: 471 by 609 becomes 611 by
            // 790 after truncation, close to the page's size in points.
            int sw = (int) (size.width / scaleFactor);
            int sh = (int) (size.height / scaleFactor);
            Image doubleBuffer = createImage(sw, sh);
            Graphics2D g2d = (Graphics2D) doubleBuffer.getGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0,0,sw,sh);
            // A default PageFormat and page index 0 are passed; with a null page the sheet stays
            // blank white.
            if(page != null)
                page.print(g2d, new PageFormat(), 0);
            g2d.dispose();
            // Bicubic interpolation smooths the downscale as the buffer is drawn at the panel's
            // size.
            if(doubleBuffer != null) {
                ((Graphics2D) parG).
                    setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                     RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                parG.drawImage(doubleBuffer, 0, 0, size.width, size.height, null);
            }
        }
    }
    
}
