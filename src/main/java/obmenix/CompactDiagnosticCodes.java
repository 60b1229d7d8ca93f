/*
 * Builds two static code-to-text tables, one for error texts and one for help texts, once when the
 * class loads. The texts come from two XML resources on the classpath. The nested reader parses
 * each resource into a DOM, walks the root's direct children and registers each entry through
 * defineHelp or defineError. Callers then read the tables with getDiagnosticText and getHelpText.
 * If a resource fails to load, the loader logs a warning and the tables stay empty or partly
 * filled, so lookups return null.
 */
package obmenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompactDiagnosticCodes {
    private static final Logger logger = Logger.getLogger(CompactDiagnosticCodes.class);
    /**
     * Static blocks run in text order, so both tables exist before the loading block below fills
     * them.
     */
    private static Hashtable<Integer, String> m_HelpTexts;
    static {
    	m_HelpTexts = new Hashtable<Integer, String>();
    }
    private static Hashtable<Integer, String> m_ErrorTexts;
    static {
    	m_ErrorTexts = new Hashtable<Integer, String>();
    }
    static {
    	// Both documents are parsed before any text is defined, so an exception while parsing
    	// either file leaves both tables empty. A missing resource gives a null stream, which
    	// DocumentBuilder.parse rejects with IllegalArgumentException, caught below.
    	try {
    		CompactXMLReader reader = new CompactXMLReader();
			
    		InputStream errorPath = CompactDiagnosticCodes.class.getResourceAsStream("/obmenix/errors_english_compact.xml");
    		InputStream helpPath = CompactDiagnosticCodes.class.getResourceAsStream("/obmenix/helps_english_compact.xml");
    		Document errorDocument = reader.getDocument(errorPath);
    		Document helpDocument = reader.getDocument(helpPath);

    		
    		// Help texts are registered before error texts. An exception while defining the help
    		// texts stops the error texts from loading.
    		reader.defineTexts(helpDocument.getDocumentElement().getChildNodes());
    		reader.defineTexts(errorDocument.getDocumentElement().getChildNodes());
    		
    	} catch (SAXException e) {
    		logger.warn(e.getMessage(), e);
    	} catch (IOException e) {
    		logger.warn(e.getMessage(), e);
    	} catch (ParserConfigurationException e) {
			logger.warn(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.warn("Diagnostic text file missing", e);
		}
    }

    /**
     * The private constructor blocks instances; all state and access is static.
     */
    private CompactDiagnosticCodes() { /* do not init */}

     
    private static void defineError(int code, String text) {
    	// Hashtable.put replaces any earlier text for the same code, so the last entry for a code
    	// wins.
    	m_ErrorTexts.put(code, text);
    }

    public static String getDiagnosticText(int code) {
    	// Returns null for any code that was never defined, including every code when loading
    	// failed.
    	return m_ErrorTexts.get(code);
    }
     
    static void defineHelp(int code, String text) {
    	m_HelpTexts.put(code, text);
    }

    public static String getHelpText(int code) {
    	return m_HelpTexts.get(code);
    }

    
    /**
     * Parses XML with a DOM builder and turns help and error elements into entries in the
     * enclosing class's static tables.
     */
    private static class CompactXMLReader {


    	/**
    	 * Constructor
    	 */
    	public CompactXMLReader() {
    		
    	}

    	/**
    	 * Creates a document builder factory that does not resolve external entities.
    	 */
    	private static DocumentBuilderFactory createFactory() throws ParserConfigurationException {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// Also turns off loading of external DTDs. A parser that does not support one of these
    		// features throws ParserConfigurationException.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		return factory;
    	}

    	/**
    	 * Returns XML document
    	 * 
    	 * @param filePath XML document file path 
    	 * @return XML document
    	 * @throws SAXException 
    	 * @throws IOException 
    	 * @throws ParserConfigurationException 
    	 */
    	public Document getDocument(String filePath) throws SAXException, IOException, ParserConfigurationException {
    		// Each call creates a new factory and builder, so no parser state is shared between
    		// calls.
    		DocumentBuilderFactory factory = createFactory();
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		return builder.parse(new File(filePath));
    	}

    	/**
    	 * Returns XML document
    	 * 
    	 * @param stream XML document source 
    	 * @return XML document
    	 * @throws SAXException 
    	 * @throws IOException 
    	 * @throws ParserConfigurationException 
    	 */
    	public Document getDocument(InputStream stream) throws SAXException, IOException, ParserConfigurationException {
    		DocumentBuilderFactory factory = createFactory();
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		return builder.parse(stream);
    	}
    
    	/**
    	 * Registers the help and error texts found in the XML document node list.
    	 * 
    	 * @param nodeList
    	 */
    	public void defineTexts(NodeList nodeList) {
    		int errorCounter = 0;
    		int helpCounter = 0;
    		// Only direct children of the given list are visited. Whitespace text nodes and
    		// comments fail the element check and are skipped.
    		for (int i = 0;i < nodeList.getLength(); i++ ) {
    		   Node node = nodeList.item(i);
    		   if (node.getNodeType() == Node.ELEMENT_NODE) {
    			   Element elem = (Element) node;
    			   if (elem.getNodeName().equals("help")) {
    				   // Expects each help element to contain a helpid and a helpText element,
    				   // each with text as its first child.
    				   String helpId = elem.getElementsByTagName("helpid").item(0).getChildNodes().item(0).getNodeValue();
    				   String helpText = elem.getElementsByTagName("helpText").item(0).getChildNodes().item(0).getNodeValue();
    				   try {
    				   	// The first two characters of the id are dropped before parsing. For
    				   	// example, any two characters followed by 42 store the text under code 42.
    				   	// Ids that do not parse are logged at trace level and skipped.
    				   	CompactDiagnosticCodes.defineHelp(Integer.parseInt(helpId.substring(2)), helpText);
    					helpCounter++;
    				   } catch(NumberFormatException e) {
    					   logger.trace(e.getMessage(), e);
    				   }
    			   }
    			   else if(elem.getNodeName().equals("error")) {
                       String errorid = elem.getElementsByTagName("errorid").item(0).getChildNodes().item(0).getNodeValue();
                       String problem = elem.getElementsByTagName("problem").item(0).getChildNodes().item(0).getNodeValue();
                       // Drops only the first character of the id.
                       errorid = errorid.substring(1);
                       try {
                           // Ids with a multi-digit extension are offset by 0x1000, ids without one are scaled by 10
                           if (errorid.contains(".")) {
                               // The extension includes the dot, so its length is the number of
                               // digits plus one.
                               String extendedNumber = errorid.substring(errorid.indexOf("."));
                               if (extendedNumber.length() > 2) {
                                   errorid = errorid.replace(".","");
                                   // Worked example: 12.345 has extension .345 of length 4,
                                   // becomes 12345 and is stored under 12345 + 4096 = 16441.
                                   int errorValue = Integer.parseInt(errorid) + 0x1000;
                                   CompactDiagnosticCodes.defineError(errorValue, problem);
                               }
                               else {
                                   errorid = errorid.replace(".","");
                                   // Worked example: 12.3 becomes 123, and 12.0 becomes 120. 12.0
                                   // therefore lands on the same code as a plain 12 below, and the
                                   // later entry replaces the earlier one.
                                   CompactDiagnosticCodes.defineError(Integer.parseInt(errorid), problem);
                               }
                           }
                           else {
                               // Worked example: 12 is stored under 120.
                               CompactDiagnosticCodes.defineError(Integer.parseInt(errorid) * 10, problem);
                           }
                           // Counts only entries that were stored. Skipped ids are not counted in
                           // the totals logged at the end.
                           errorCounter++;
                       } catch(NumberFormatException e) {
                           logger.debug("Cannot format " + errorid + " to integer");
                           logger.trace(e.getMessage(), e);
                       }
               	   } else {
    			   	// Elements other than help and error are logged and ignored.
    			   	logger.warn("Unknown XML node: " + elem.getNodeName());
    			   }    			   
    		   }
    		}
    		logger.info("Defined error count: " + errorCounter + " Defined help count: " + helpCounter);
    	}

    	
    	/**
    	 * Logs the help and error entries of the XML document node list at trace level.
    	 * 
    	 * @param nodeList
    	 */
    	public void printChilds(NodeList nodeList) {
    		// Walks the same structure as defineTexts but only logs at trace level and changes no
    		// table. Error elements must also contain extended and solution elements here.
    		for (int i = 0;i < nodeList.getLength(); i++ ) {
    		   Node node = nodeList.item(i);
    		   if (node.getNodeType() == Node.ELEMENT_NODE) {
    			   Element elem = (Element) node;
    			   if (elem.getNodeName().equals("help")) {
    				   String helpId = elem.getElementsByTagName("helpid").item(0).getChildNodes().item(0).getNodeValue();
    				   String helpText = elem.getElementsByTagName("helpText").item(0).getChildNodes().item(0).getNodeValue();
    				   logger.trace("ID: " + helpId);
    				   logger.trace("Text: " + helpText);
    			   }
    			   else if (elem.getNodeName().equals("error")) {
                           String errorid = elem.getElementsByTagName("errorid").item(0).getChildNodes().item(0).getNodeValue();
                           String problem = elem.getElementsByTagName("problem").item(0).getChildNodes().item(0).getNodeValue();
                           String extended = elem.getElementsByTagName("extended").item(0).getChildNodes().item(0).getNodeValue();
                           String solution = elem.getElementsByTagName("solution").item(0).getChildNodes().item(0).getNodeValue();

                           logger.trace("ID: " + errorid);
                           logger.trace("Problem: " + problem);
                           logger.trace("Extended: " + extended);
                           logger.trace("Solution: " + solution);
                          
                       }
    		   }
    		}
    	}
	}
    
    public static void main(String[] args) {
    	// Loads log4j settings from a properties file in the working directory, then parses one
    	// document and logs its entries through printChilds without filling any table.
    	PropertyConfigurator.configure("log4j.properties");
		try {
			CompactXMLReader reader = new CompactXMLReader();
			Document document = reader.getDocument("");
			reader.printChilds(document.getDocumentElement().getChildNodes());
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
    }
}
