/*
 * Reads the client's server host and the server and bridge ports once, in a static initializer,
 * from a properties file that is searched for in several places in turn. The first place that
 * yields a file wins, and later ones are not tried. Each of the three public constants is then
 * filled from the loaded bundle, with a built-in default passed for its key, so the values exist
 * as soon as the class is loaded.
 */
package belsatec.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

public class Config extends RxRes {
    
    /**
     * Host name and ports stay strings; nothing here parses or range-checks the port numbers.
     */
    public static final String SERVER_HOSTNAME;
    public static final String SERVER_RMI_PORT;
    public static final String BRIDGE_RMI_PORT;
    
    private static final String JAR_APP =  "Romexis.jar";
    private static final String JAR_BASE =  "RomexisClientBase.jar"; 
    private static final String JAR_ADMIN =  "RomexisAdmin.jar";
    
    static {
        
        final String configFile = "cconfig/romexis_client.properties";
        
        // Lookup order is the three jar names first, then three absolute directories, each tried
        // only while no file has been found yet.
        File file = RxTools.locateConfigFile(configFile, JAR_APP); 
        if (file==null) { 
            file = RxTools.locateConfigFile(configFile, JAR_ADMIN);
        }
        if (file==null) { 
            file = RxTools.locateConfigFile(configFile, JAR_BASE);
        }
        if (file==null) {
            file = new File("/projects/romexis/" + configFile);
            if(!file.exists())
                file = null;
        }
        if (file==null) {
            file = new File("/romexis/" + configFile);
            if(!file.exists())
                file = null;
        }
        if (file==null) {
           file = new File("/program files/planmeca/romexis/" + configFile);
            if(!file.exists())
                file = null;
        }
        
        // When no file was found or reading fails, the exception is only printed, and bundle is
        // still null when the constants are assigned below.
        ResourceBundle bundle = null;        
        try {
            if (file==null) {
                throw new Exception("File not found: " + configFile);
            }
            FileInputStream fis = new FileInputStream(file);
            bundle = new PropertyResourceBundle(fis);
        }
        catch (Exception ex) {
            System.out.println("Failed to get properties for Romexis client" + "\n" + ex);
        }     

        SERVER_HOSTNAME = getResString(bundle, "SERVER_HOSTNAME", "localhost");
        SERVER_RMI_PORT = getResString(bundle, "SERVER_RMI_PORT", "1099");
        BRIDGE_RMI_PORT = getResString(bundle, "BRIDGE_RMI_PORT", "1100");        
    }

}
