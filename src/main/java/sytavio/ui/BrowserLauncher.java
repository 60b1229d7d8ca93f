package sytavio.ui;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL (a material's data sheet) in the system's web browser.
 */
public class BrowserLauncher
{
   public static void displayURL(String url) throws Exception
   {
      // Throws when the system browser cannot be used or the URL is not a valid URI.
      Desktop.getDesktop().browse(new URI(url));
   }
}
