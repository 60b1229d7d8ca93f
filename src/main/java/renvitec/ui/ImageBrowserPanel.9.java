package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import javax.swing.JPanel;

import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;

// Draws the small marker icons (stack, archived, in study, diagnosis, and sub-type) on an image thumbnail.
public class ImageBrowserPanel extends JPanel {

        boolean showPatches = true;

   /**
    * Stacks one 20x20 badge per set flag, top to bottom from 2 px inside the top-left of rec. Each
    * shown badge moves the next one down by 24 px, so five badges reach y + 2 + 4*24 = y + 98 for
    * the last and need about 120 px of height.
    */
   private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi) {

        if(!showPatches)
            return;

        // Advanced only by the badges actually drawn, so the badges always sit packed with no gaps
        // for flags that are off.
        int patchoffsety = rec.y + 2;
        int patchoffsetx = rec.x + 2;

        // The stroke is never restored, so later drawing on this g2 keeps the 2 px width.
        g2.setStroke(new BasicStroke(2.0f));

        // StackFigure?
        if(cdi.getShowStackFigure()) {
            // Alpha 148 of 255 keeps the badge partly see-through over the thumbnail.
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6, patchoffsetx + 5 + 10, patchoffsety + 6);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 4, patchoffsetx + 5 + 10, patchoffsety + 6 + 4);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 8, patchoffsetx + 5 + 10, patchoffsety + 6 + 8);
            patchoffsety+=24;
        }

        // Archiv?
        if(cdi.isArchived()) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 8, patchoffsetx + 5, patchoffsety + 5 + 7);
            g2.drawLine(patchoffsetx + 5 + 10, patchoffsety + 8, patchoffsetx + 5 + 10, patchoffsety + 5 + 7);
            g2.drawOval(patchoffsetx + 5, patchoffsety+4, 10, 4);
            g2.drawOval(patchoffsetx + 5, patchoffsety + 2 + 10, 10, 4);
            patchoffsety+=24;
        }

        // In Studie?
        if(cdi.getIsInStudy()) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawRect(patchoffsetx + 5, patchoffsety + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5, patchoffsety + 6 + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 6 + 5, 4, 4);
            patchoffsety+=24;

        }

        // Diagnose vorhanden
        if(cdi.getCImage().getDiagnose() != null &&
                cdi.getCImage().getDiagnose().trim().length() > 0)
        {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);

            Font oldf = g2.getFont();
            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
            g2.setColor(new Color(0, 0, 0, 80));
            // Drawing the text twice, 1 px apart, gives a bolder look at alpha 80.
            g2.drawString("AB", patchoffsetx + 3, patchoffsety+14);
            g2.drawString("AB", patchoffsetx + 4, patchoffsety+14);

            // The font is restored so text drawn after this keeps the caller's font; the color is
            // not restored.
            g2.setFont(oldf);
            patchoffsety+=24;
        }

        // Bildsubtyp 120
        if(cdi.getCImage().getImageSubType() == 120) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);

            Font oldf = g2.getFont();
            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
            g2.setColor(new Color(0, 0, 0, 80));
            g2.drawString("T", patchoffsetx + 7, patchoffsety+14);
            g2.drawString("T", patchoffsetx + 8, patchoffsety+14);

            g2.setFont(oldf);
            patchoffsety+=24;
        }



    }
}
