package valvirex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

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

import garrerex.DentalUnitEvent;

/**
 * Diagnostic code interpretation class
 * 
 *
 */
public class PlanMill40DiagnosticCodes {

    private static final Logger logger = Logger.getLogger(PlanMill40DiagnosticCodes.class);
    
    /**
     * Helper class for event units.
     * 
     */
    @SuppressWarnings("unused")
    static public class EventDefine {

        private DentalUnitEvent.Types m_type;
        private String m_sourceText;
        private String m_sourceType;
        private String m_valueId;
        private int m_valueIndex;
        private String m_valueText;
        private int m_valMin;
        private int m_valMax;

        /**
         * Constructor for String params
         * 
         * @param type
         * @param sourceText
         * @param sourceType
         * @param valueId
         * @param valueIndex
         * @param valueText
         */
        private EventDefine(DentalUnitEvent.Types type, String sourceText, String sourceType, String valueId, int valueIndex, String valueText) {
            m_type = type;
            m_sourceText = sourceText;
            m_sourceType = sourceType;
            m_valueId = valueId;
            m_valueIndex = valueIndex;
            m_valueText = valueText;
            
        }

        /**
         * Constructor for int params
         * 
         * @param type
         * @param sourceText
         * @param sourceType
         * @param valueMin
         * @param valueMax
         */
        private EventDefine(DentalUnitEvent.Types type, String sourceText, String sourceType, int valueMin, int valueMax) {
            m_type = type;
            m_sourceText = sourceText;
            m_sourceType = sourceType;
            m_valMin = valueMin;
            m_valMax = valueMax;
        }

        public DentalUnitEvent.Types getType() {
            return m_type;
        }


        public int getValueIndex() {
            return m_valueIndex;
        }

        public String getValueText() {
            return m_valueText;
        }

        public String getSourceText() {
            return m_sourceText;
        }
    }
    //DCU Help texts
    private static Hashtable<Integer, String[]> m_HelpTexts = new Hashtable<Integer, String[]>();
    //DCU error texts
    private static Hashtable<Integer, String[]> m_ErrorTexts = new Hashtable<Integer, String[]>();
    /**
     * The event data defined from the messages xml file (source sections).<br/>
     * The file is parsed at class load and help, errors and event definitions are read 
     */
    private static Vector<EventDefine> m_eventDefines = new Vector<EventDefine>();

    static
    {
        try 
        {
        	//DOMParser - read XML 
            PlanMill40XMLReader reader = new PlanMill40XMLReader();
            // getResourceAsStream returns null when the file is not on the classpath.
            // DocumentBuilder.parse then throws IllegalArgumentException, which the last catch
            // reports as a missing file.
            InputStream exampleFile = PlanMill40DiagnosticCodes.class.getResourceAsStream("/valvirex/messages_english_planmill_40.xml");
            Document doc = reader.getDocument(exampleFile);
            // Parse and IO failures are only logged, so the tables stay empty and every lookup
            // returns its default text. A NumberFormatException or NullPointerException from a
            // malformed entry is not caught here and fails class initialization.
            reader.defineTexts(doc.getDocumentElement().getChildNodes());
        }
        catch (SAXException e) 
        {
            logger.warn(e.getMessage(),e);
        }
        catch (IOException e) 
        {
            logger.warn(e.getMessage(),e);
        }
        catch (ParserConfigurationException e) 
        {
            logger.warn(e.getMessage(),e);
        }
        catch (IllegalArgumentException e)
        {
        	logger.warn("Diagnostic text file missing", e);
        }
    }

    /**
     * Private constructor
     */
    private PlanMill40DiagnosticCodes() {
    }
    

    /**
     * Defines an error Id and value text from XML file
     * 
     * @param code
     * @param errorId
     * @param problem
     */
    private static void defineError(int code, String errorId, String problem) {
        // Entries are stored as {errorId, problem}; getDiagnosticErrorText returns index 1. A
        // repeated code replaces the earlier entry.
        String[] array = {errorId,problem};
        m_ErrorTexts.put(code, array);
    }


    /**
     * Get the diagnostic error text by the code
     * 
     * @param code
     * @return String describing the code
     */
    public static String getDiagnosticErrorText(int code) {
        // Unknown codes yield the fixed "Unknown Error" text, never null.
        if (m_ErrorTexts.containsKey(code)) {
            return m_ErrorTexts.get(code)[1];
        } else {
            return "Unknown Error";
        }
    }

    

    /**
     * Get the diagnostic text by the event type and the proper value of the param code 
     * 
     * @param type the event type
     * @param code the value code (from EventData)
     * @return String describing the event
     */
    public static String getDiagnosticText(DentalUnitEvent.Types type, int code){
        if (type != null){
            // Entries are scanned in XML order and the first match wins. Types are compared by
            // getCode() rather than by identity.
            for (EventDefine event : m_eventDefines) {
                // Integer-range entries keep valueIndex 0 and a null valueText. A code of 0 can
                // therefore match one of them and return "sourceText: null".
                if (event.m_type.getCode() == type.getCode() && event.getValueIndex() == code) {
                    return (event.m_sourceText + ": " + event.m_valueText);
                }
            }
        }
        // A null type or a code with no match gives an empty string, not null.
        return "";
    }

    /**
     * Defines help id and text from XML file
     * 
     * @param code
     * @param helpId
     * @param helpText
     */
    static void defineHelp(int code, String helpId, String helpText) {
        // Entries are stored as {helpId, helpText}; getHelpText returns index 1. A repeated code
        // replaces the earlier entry.
        String[] array = {helpId,helpText};
        m_HelpTexts.put(code, array);
    }


    /**
     * Get help text based on code from the map
     * @param code
     * @return help text of the code
     */
    public static String getHelpText(int code) {
        String[] array = m_HelpTexts.get(code);
        if (array == null) {
            return "";
        }
        return array[1];
    }

    /**
     * Get EventDefine from event Id value (test push button, duster00, etc..).
     *  
     * @param eventId
     * @return new EventDefine settings
     */
    public static EventDefine getEventDefine(String eventId){
        // With no valueId, the first definition of the event type is returned, whatever its value.
        return getEventDefine(eventId, null);
    }
    
    /**
     * Get EventDefine from event Id value  (test push button, duster00, etc..).
     * The other string is the value id of the event (for example button pressed)
     * 
     * @param eventId
     * @param valueId
     * @return new EventDefine settings
     */
    public static EventDefine getEventDefine(String eventId, String valueId){
        
        // An eventId that maps to no DentalUnitEvent type also ends in null.
        if (eventId == null) return null;
        DentalUnitEvent.Types eventType = DentalUnitEvent.Types.getDentalUnitEventTypeByCodeString(eventId);   
        if(eventType != null){
            for (EventDefine event : m_eventDefines) {
                // Entries without a type or source type are never returned.
                if (event.m_type != null && event.m_sourceType != null) {
                    // The valueId must match exactly and is case-sensitive. Integer-range entries
                    // have no valueId, so they match only the valueId == null branch.
                    if (valueId != null && event.m_valueId != null && event.m_type.getCode() == eventType.getCode()  && event.m_valueId.equals(valueId)) {
                        return event;
                    } else if (valueId == null && event.m_type.getCode() == eventType.getCode()){
                        return event;
                    }
                }
            }
        }
        return null; 
    }
    
    
    /**
     * Defines an event with a string value from XML file
     * 
     * @param sourceId
     * @param sourceText
     * @param sourceType
     * @param valueId
     * @param valueIndex
     * @param valueText
     */
    static void defineSource(String sourceId, String sourceText, String sourceType, String valueId, int valueIndex, String valueText) {
        // A sourceId that maps to no event type is dropped without a log entry. defineTexts still
        // counts it.
        DentalUnitEvent.Types type = DentalUnitEvent.Types.getDentalUnitEventTypeByCodeString(sourceId);
        if(type!= null){
            m_eventDefines.add(new EventDefine(type, sourceText, sourceType, valueId, valueIndex, valueText));
        }
    }

    /**
     * Define own events with int values. 
     * 
     * @param sourceId
     * @param sourceText
     * @param sourceType
     * @param valueMin
     * @param valueMax
     */
    static void defineSource(String sourceId, String sourceText, String sourceType, int valueMin, int valueMax) {
        DentalUnitEvent.Types type = DentalUnitEvent.Types.getDentalUnitEventTypeByCodeString(sourceId);
        if(type!= null){
            // The arguments are passed on in swapped order. Because defineTexts also calls this
            // method with max first, the constructor's valueMin ends up with the XML valueMin, and
            // likewise for max. Changing only one of the two calls breaks the pairing.
            m_eventDefines.add(new EventDefine(type, sourceText, sourceType, valueMax, valueMin));
        }
    }

    /**
     * Following class reads the messages xml file and creates the error, help and source structures.
     */
    private static class PlanMill40XMLReader {

             /**
             * Constructor
             */
            public PlanMill40XMLReader(){

            }
            
            /**
             * @param filename
             * @return Document object
             * @throws SAXException
             * @throws IOException
             * @throws ParserConfigurationException
             */
            public Document getDocument(String filename) throws SAXException, 
                    IOException, ParserConfigurationException 
            { 
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The file is resolved against the working directory.
                return db.parse(new File(filename));
            } 

            /**
            * @param inputStream
            * @return Document object
            * @throws SAXException
            * @throws IOException
            * @throws ParserConfigurationException
            */
           public Document getDocument(InputStream inputStream) throws SAXException, 
                   IOException, ParserConfigurationException 
           { 
               DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
               DocumentBuilder db = dbf.newDocumentBuilder();
               return db.parse(inputStream);
           } 
           
            /**
             * Define Texts function from xml file, with the three main sections: error, help and source.
             * The file also can contain comments and text data.
             * @param  nodeList
             */
            public void defineTexts(NodeList nodeList) 
            {
                int errorCounter = 0;
                int helpCounter = 0;
                int sourceCounter = 0;
                for (int i = 0; i < nodeList.getLength(); i++) 
                {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) 
                    {
                        Element elem = (Element) node;
                        
                        if (elem.getNodeName().equals("help")) 
                        {
                            // Define a help
                            String helpIndex = elem.getElementsByTagName("code"). //Get the first node with the select tag name
                                    item(0).getChildNodes().item(0).getNodeValue();//Get text value in the node
                            String helpText = elem.getElementsByTagName("helpText"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String helpId = elem.getElementsByTagName("helpId"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            // The first two characters of the help code are skipped and the rest
                            // must be a decimal integer. A six-character code is parsed from its
                            // last four characters.
                            defineHelp(Integer.parseInt(helpIndex.substring(2)), helpId, helpText);
                            
                            helpCounter++;
                        }
                        
                        
                        else if (elem.getNodeName().equals("error")) 
                        {
                            // Define an error
                            String errorIndex = elem.getElementsByTagName("code"). //Get the first node with the select tag name
                                    item(0).getChildNodes().item(0).getNodeValue();//Get text value in the node. Get in the item
                            String errorId = elem.getElementsByTagName("errorId"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String problem = elem.getElementsByTagName("problem"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            // Error codes drop only their first character. A five-character code
                            // is parsed from its last four characters.
                            defineError(Integer.parseInt(errorIndex.substring(1)), errorId, problem);
                            
                            errorCounter++;
                        } 
                        
                       
                        //Defines the events from the xml file.
                        //The source tells which event type the event belongs to.
                        //Each "value" tag holds either valueMax/valueMin (integer sources)
                        //or valueId, valueText and code (string sources).
                        else if (elem.getNodeName().equals("source")) 
                        {
                            // Define the source
                            String sourceId = elem.getElementsByTagName("sourceId").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String sourceText = elem.getElementsByTagName("sourceText").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String sourceType = elem.getElementsByTagName("sourceType").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            
                            // Only direct children of the source are scanned for value elements.
                            // The fields inside each value are then searched at any depth.
                            NodeList subNodeList = node.getChildNodes();
                            
                            for (int j = 0; j < subNodeList.getLength(); j++) 
                            {
                                Node subnode = subNodeList.item(j);
                                // Whitespace text between child elements is also a non-element
                                // node, so it reaches the warning below as well.
                                if (subnode.getNodeType() == Node.ELEMENT_NODE) 
                                {
                                    Element subelem = (Element) subnode;
                                    // A value describing the source
                                    if (subelem.getNodeName().equals("value")) 
                                    {
                                        
                                        // An integer source type
                                        if (sourceType.equalsIgnoreCase("integer")) 
                                        {
                                            String valueMax = subelem.getElementsByTagName("valueMax").
                                                    item(0).getChildNodes().item(0).getNodeValue();
                                            String valueMin = subelem.getElementsByTagName("valueMin").
                                                    item(0).getChildNodes().item(0).getNodeValue();
                                            // valueMax is passed before valueMin, in the reverse
                                            // of the parameter names; see defineSource.
                                            defineSource(sourceId, sourceText, sourceType,
                                            Integer.parseInt(valueMax), Integer.parseInt(valueMin));
                                        } 
                                        
                                        // A string source type
                                        else if (sourceType.equalsIgnoreCase("string")) 
                                        {
                                            String valueId = subelem.getElementsByTagName("valueId").
                                                    item(0).getChildNodes().item(0).getNodeValue();
                                            String valueText = subelem.getElementsByTagName("valueText").
                                                    item(0).getChildNodes().item(0).getNodeValue();
                                           
                                            String valueIndex = subelem.getElementsByTagName("code").
                                                    item(0).getChildNodes().item(0).getNodeValue();
                                            // The code element becomes the value index that
                                            // getDiagnosticText matches against an event's code.
                                            defineSource(sourceId, sourceText, sourceType,valueId, Integer.parseInt(valueIndex), valueText);
                                        }
                                        // This counts value elements, including ones that
                                        // defineSource later drops.
                                        sourceCounter++;
                                    }
                                } 
                                else 
                                {
                                    logger.warn("Unknown XML node in " + elem.getNodeName() + ": " + subnode.getNodeName());
                                }
                            }
                        } 
                        
                        else 
                        {
                            logger.warn("Unknown XML node: " + elem.getNodeName());
                        }
                    }
                }      
                // The counts come from the XML, so they can exceed the number of entries actually
                // stored.
                logger.info("Defined error count: "+errorCounter+ " Defined help count: "+helpCounter+" Defined source count: "+sourceCounter);
            }
            

            /**
             * This only logs at trace level and defines nothing. It also requires extended and
             * solution in every error entry.
             */
            public void printChilds(NodeList nodeList) {

                for (int i = 0; i < nodeList.getLength(); i++) 
                {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) 
                    {
                        Element elem = (Element) node;
                        
                        if (elem.getNodeName().equals("help")) 
                        {
                            // Get a help
                            String helpId = elem.getElementsByTagName("helpId").//Get the first node with the helped tag name
                                    item(0).getChildNodes().item(0).getNodeValue();//Get text value in the node
                            String helpText = elem.getElementsByTagName("helpText"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String helpIndex = elem.getElementsByTagName("code").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            
                            logger.trace("Code: " + helpId);
                            logger.trace("Text: " + helpText);
                            logger.trace("Index: " + helpIndex);
                        }
                        
                        
                        else if (elem.getNodeName().equals("error")) 
                        {
                            // Get an error
                            String errorid = elem.getElementsByTagName("errorId").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String problem = elem.getElementsByTagName("problem"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String extended = elem.getElementsByTagName("extended"). 
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String solution = elem.getElementsByTagName("solution"). 
                                    item(0).getChildNodes().item(0).getNodeValue();

                            logger.trace("ID: " + errorid);
                            logger.trace("Problem: " + problem);
                            logger.trace("Extended: " + extended);
                            logger.trace("Solution: " + solution);
                        } 
                        
                       
                        else if (elem.getNodeName().equals("source")) 
                        {
                            // Get the source
                            String sourceId = elem.getElementsByTagName("sourceId").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String sourceText = elem.getElementsByTagName("sourceText").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            String sourceType = elem.getElementsByTagName("sourceType").
                                    item(0).getChildNodes().item(0).getNodeValue();
                            
                            logger.trace("ID: " + sourceId);
                            logger.trace("SourceText: " + sourceText);
                            logger.trace("SourceType: " + sourceType);
                        }
                    }
                }
            }
    }

    /** For test use only */
    public static void main(String[] args) {

        //Set up a logging configuration from the properties file.
        PropertyConfigurator.configure("log4j.properties");
        
        try 
        {
            //DOMParser - read XML 
            PlanMill40XMLReader reader = new PlanMill40XMLReader();
            
            InputStream exampleFile = PlanMill40DiagnosticCodes.class.getResourceAsStream("/valvirex/messages_english_planmill_40.xml");
            
            Document doc = reader.getDocument(exampleFile);
            //Start parsing
            
            reader.printChilds(doc.getDocumentElement().getChildNodes());
            
            
        }
        catch (SAXException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) 
        {
            e.printStackTrace();
        }
    }
}
