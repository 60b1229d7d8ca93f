/*
 * Static Swing helpers: BoxLayout panels and fixed-size spacers, cached icon loading from class
 * resources, equalizing component sizes, and looking up a file next to a base directory or in its
 * parent.
 */
package beltalio;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class UITools
{
    public final static short DEFAULT_SPACING = 2;
    public final static short DEFAULT_SEPARATOR = 14;
    public final static short LWIDTH = 1;
    public final static short LHEIGHT = 2;
    public final static short LBOTH = 4;


    private UITools()
    {
        //no construction
    }


    public final static JPanel createEmptyPanel(int nAxis)
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, nAxis));
        // Zero alignment means left and top edges, so nested box panels line up at their starts.
        panel.setAlignmentX(0);
        panel.setAlignmentY(0);

        return panel;
    }

    public static Component createFillerX()
    {
        return Box.createRigidArea(new Dimension(DEFAULT_SPACING, 0));
    }

    public static Component createFillerY()
    {
        return Box.createRigidArea(new Dimension(0, DEFAULT_SPACING));
    }

    //load hashtable for already loaded images.
    private static Hashtable<String,ImageIcon> m_IconHash = new Hashtable<String,ImageIcon>();

    /**
     * Loads the icon image and returns an ImageIcon object. There is a
     * hashtable of already loaded icons for quicker retrieval.
     *
     * @param clss
     * @param name
     * @return the icon, or null if the resource is not found
     */
    public static ImageIcon loadIcon(Class clss, String name)
    {
        // The cache key joins the class name and the resource name, so the same name under
        // different classes gives different entries.
        String hashname = clss.getName() + "." + name;
        ImageIcon ii = m_IconHash.get(hashname);
        if(ii != null)
            return ii;

        URL url = clss.getResource(name);
        // Misses are not cached, so a missing resource is looked up again on each call.
        if(url == null)
            return null;

        Image i = Toolkit.getDefaultToolkit().getImage(url);
        ii = new ImageIcon(i);
        m_IconHash.put(hashname, ii);
        return ii;
    }

    /**
     * Sets same size for all components in a container.<br>
     * @param components
     * @param adjust - LHEIGHT, LWIDTH, LBOTH
     *
     */
    public static void makeSameSize(JComponent[] components, short adjust)
    {
        // Only the selected axis is copied from the maximum. For example, preferred sizes 40x20
        // and 60x10 with LWIDTH become 60x20 and 60x10.
        Dimension dmax = getMaxDimension(components);
        Dimension dim = new Dimension();

        for(int n=0; n<components.length; n++)
        {
            if(components[n] == null)
                continue;

            dim = components[n].getPreferredSize();

            if(adjust == LWIDTH || adjust == LBOTH)
                dim.width = dmax.width;

            if(adjust == LHEIGHT || adjust == LBOTH)
                dim.height = dmax.height;

            // Setting the preferred, minimum and maximum sizes together pins the size under
            // BoxLayout.
            components[n].setPreferredSize(dim);
            components[n].setMinimumSize(dim);
            components[n].setMaximumSize(dim);
            components[n].setSize(dim);
        }
    }

    private static Dimension getMaxDimension(JComponent[] components)
    {
        Dimension dim = new Dimension();
        // Starts at 0x0, so an empty or all-null array yields 0x0.
        Dimension dmax = new Dimension(0,0);

        for(int n=0; n<components.length; n++)
        {
            if(components[n] == null)
                continue;

            dim = components[n].getPreferredSize();

            dmax.width = Math.max(dim.width, dmax.width);
            dmax.height = Math.max(dim.height, dmax.height);
        }

        return dmax;
    }

    //metodit paikallisia resursseja varten
    public static File findResourceFile(String fileToLookFor, String basePath)
    {

        File file;
        String newBasePath = basePath;
        // Adds a separator only when none ends the path, so "res" becomes "res" plus
        // File.separator.
        if (!(newBasePath.endsWith("/") || newBasePath.endsWith("\\")))
            newBasePath = newBasePath + File.separator;

        //laitetaan polku paikoilleen
        String temppath;

        // 1 basepath + file
        temppath = newBasePath + fileToLookFor;
        file = new File(temppath);
        if (!file.exists()) { file = null; };

        if (file == null)
        {
            // 2 parent of basepath + file
            temppath = newBasePath + ".." + File.separator + fileToLookFor;
            file = new File(temppath);
            if (!file.exists()) { file = null; };
        }

        return file;
    }

}
