/*
 * Builds header and footer frames for a PFPage from three images held in static fields and loaded
 * on first use as system files through m_BaseProxy. m_BaseProxy must be assigned before any load;
 * otherwise the call throws inside getSysImage and the image stays null. A failed load is not
 * cached, so each later getter or builder call tries again. The header combines up to two logos
 * and a bold text paragraph, each gated by a setting, and the footer holds one image gated by
 * another setting.
 */
package belsatec.printing;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

public class RomexisHeader {
   
    /**
     * Shared by all callers; setting one to null forces a reload on next use.
     */
    public static Image m_ClientLogo = null;
    public static Image m_RomexisLogo = null;
    public static Image m_Footer = null;
    
    public static IBaseProxy m_BaseProxy;
    
    public static void setClientLogo(Image image) {
        m_ClientLogo=image;
    }
    
    public static void setRomexisLogo(Image image) {
        m_RomexisLogo=image;
    }
    
    public static void setFooter(Image image) {
        m_Footer=image;
    }
    
    public static Image getClientLogo() {
        
        if(m_ClientLogo==null)
            setClientLogo(getSysImage("logo.png"));
        return(m_ClientLogo);
    }
    
    public static Image getRomexisLogo() {
        
        if(m_RomexisLogo == null)
            setRomexisLogo(getSysImage("pm.png"));
        return (m_RomexisLogo);

    }
    
    public static Image getFooter() {
        
        if(m_Footer == null)
            setFooter(getSysImage("footer.png"));
        return (m_Footer);

    }
    
    /**
     * Returns a fully loaded image or null: missing bytes and undecodable data are logged, and any
     * exception is dropped silently.
     */
    private static Image getSysImage(String filename) {
        

            try
            {
                byte[] ba = m_BaseProxy.getSysFile(filename);
                if (ba != null)
                {
                    Image im = Toolkit.getDefaultToolkit().createImage(ba);
                    if (im != null)
                    {
                        Canvas cnv = new Canvas();
                        // Waiting on the MediaTracker lets the image finish loading, so getWidth
                        // and getHeight return real sizes instead of -1 for the scaling math; if
                        // the wait is interrupted, the image is returned anyway.
                        MediaTracker pmt = new MediaTracker(cnv);
                        pmt.addImage(im, 0);
                        try
                        {
                            pmt.waitForID(0);
                            return(im);
                        }
                        catch (InterruptedException e)
                        {
                            return(im);
                        }
                    }
                    else
                        RxLogWriter.writeLogMsg("RomexisApp:createAndShowGUI:get Print Header:"+filename+" invalid file");
                }
                else
                    RxLogWriter.writeLogMsg("RomexisApp:createAndShowGUI:get Print Header:"+filename+" missing from sconfig");
            }
            catch (Exception e) { }
        return(null);
    }
    
    
    /**
     * Sets Romexis Header to the parameter page of the document
     * @param page
     * @param text
     * @param addromexislogo 
     */
    public static void setRomexisHeader(PFPage page, String text, boolean addromexislogo) {
        
        // Loads the logos if needed; no header is set when neither logo exists and the text is
        // null or blank.
        if(m_ClientLogo==null)
            setClientLogo(getSysImage("logo.png"));
        if(m_RomexisLogo == null)
            setRomexisLogo(getSysImage("pm.png"));
        
        
        if(m_ClientLogo==null && m_RomexisLogo==null && (text ==null || text.trim().length()<1)) {
            return;
        }
        int value;
        boolean m_ShowClientLogo, m_ShowRomexisLogo;

        // Each logo is shown only when its setting, which defaults to 1, is above zero; with both
        // off and blank text, no header is set.
        value = RxSettings.getGN(500, 1);
        m_ShowClientLogo = (value>0);
        
        value = RxSettings.getGN(501, 1);
        m_ShowRomexisLogo = (value>0);

        if(!m_ShowClientLogo && !m_ShowRomexisLogo && (text==null || text.trim().length()<1)) {
            return;
        }
 
        PFFrame rectangle = new PFFrame();
        // The frame gets white lines, and below it is set one inch high and filling the width.
        rectangle.setLineColor(Color.WHITE);

        boolean hasclientlogo = false, hasromexislogo = false;
        
        if(m_ClientLogo != null && m_ShowClientLogo) {
            PFImage clientlogo = new PFImage();
            clientlogo.setImage(m_ClientLogo);

            // The client logo is fitted to 1.715 inches wide keeping its aspect ratio, capped at 1
            // inch high. A 400 by 200 image gives 1.715 by 0.8575; a 200 by 400 image would be
            // 3.43 high, so it becomes 0.5 by 1.0.
            double width = 1.715;
            double height = width / m_ClientLogo.getWidth(null) * m_ClientLogo.getHeight(null);
            if(height>1) {
                height = 1.0;
                width = height / m_ClientLogo.getHeight(null) * m_ClientLogo.getWidth(null);
            }
            PFSize size = new PFSize(new PFInchUnit(width), new PFInchUnit(height));
            clientlogo.setSize(size);
            clientlogo.setVerticalSticky(2);
            clientlogo.setHorizontalSticky(0);
            rectangle.add(clientlogo);
            hasclientlogo = true;
        }
        // The second logo appears only when the caller asks for it, it loaded, and its setting
        // allows it.
        if(addromexislogo) {
            if(m_RomexisLogo != null && m_ShowRomexisLogo) {
                PFImage pmlogo = new PFImage();
                pmlogo.setImage(m_RomexisLogo);
                // Uses a fixed 1.2 inch width with proportional height: 300 by 100 pixels gives
                // 0.4 inches.
                double height = (1.2 / m_RomexisLogo.getWidth(null)) * m_RomexisLogo.getHeight(null);

                PFSize size = new PFSize(new PFInchUnit(1.2), new PFInchUnit(height));
                pmlogo.setSize(size);
                pmlogo.setVerticalSticky(2);
                pmlogo.setHorizontalSticky(1);
                rectangle.add(pmlogo);
                hasromexislogo = true;
            }
        }
        
        // The paragraph is added even without text, so the frame always holds at least one child.
        PFParagraph paragraph = new PFParagraph();
        rectangle.add(paragraph);
        
        rectangle.setHeight(new PFInchUnit(1));
        rectangle.setHorizontalFill(true);  
        
        if(text != null && text.trim().length()>0) {
            AttributedString attributed = new AttributedString(text);
            // The bold 16 point font spans the whole text before macros are expanded; the
            // paragraph is the printable width wide and a third of an inch high.
            attributed.addAttribute(TextAttribute.FONT, new Font("sans serif", Font.BOLD, 16), 0, text.length());
            new PFMacro();
            paragraph.setText(PFMacro.expandMacro(attributed));
            paragraph.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), new PFInchUnit(0.333)));

            // Alignment and sticky values follow which logos were placed: both or neither use 2,
            // only the client logo uses 1, and only the second logo uses 0.
            if(hasclientlogo && hasromexislogo) {
                paragraph.setHorizontalAlignment(2);
                paragraph.setHorizontalSticky(2);
            } 
            else if(hasclientlogo) {
                paragraph.setHorizontalAlignment(1);
                paragraph.setHorizontalSticky(1);                
            }
            else if(hasromexislogo) {
                paragraph.setHorizontalAlignment(0);
                paragraph.setHorizontalSticky(0);                
            }
            else {
                paragraph.setHorizontalAlignment(2);
                paragraph.setHorizontalSticky(2);                
            }
            paragraph.setVerticalSticky(2);
        }
        page.setHeader(rectangle);
    }
    
    /**
     * Sets Romexis Footer to the parameter page of the document
     * @param page
     */
    public static void setRomexisFooter(PFPage page) {

        if(m_Footer == null)
            setFooter(getSysImage("footer.png"));	

        if(m_Footer == null)
            return;



        // The footer stays off unless this setting, which defaults to 0, is above zero.
        int value = RxSettings.getGN(502, 0);
        if(value<=0)
            return;
        
        PFParagraph paragraph = new PFParagraph();
        
        PFFrame rectangle = new PFFrame();
        rectangle.setLineColor(Color.WHITE);

        if(m_Footer != null) {
            PFImage pmlogo = new PFImage();
            pmlogo.setImage(m_Footer);
            
            // The footer image is one inch high and proportionally wide: 800 by 100 pixels gives 8
            // inches.
            double width = (1.0/m_Footer.getHeight(null)) * m_Footer.getWidth(null);
            pmlogo.setSize(new PFSize(new PFInchUnit(width), new PFInchUnit(1.0)));
            pmlogo.setVerticalSticky(2);
            pmlogo.setHorizontalSticky(0);
            rectangle.add(pmlogo);
        }
        rectangle.add(paragraph);
        rectangle.setHeight(new PFInchUnit(1.0));
        rectangle.setHorizontalFill(true);
        page.setFooter(rectangle);
        
    }
    
}
