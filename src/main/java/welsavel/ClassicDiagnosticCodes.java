package welsavel;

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

/**
 * Contains classic power stage diagnostic codes and helps.
 * Read classic power stage diagnostic codes from .xml files.
 *
 * Contains static variables which hold error and help values.
 *
 */

public class ClassicDiagnosticCodes
{
	private static final Logger logger = Logger.getLogger(ClassicDiagnosticCodes.class);

	/**
	 * Filled only by the static block below; if loading fails they stay empty and every lookup
	 * returns null.
	 */
	private static Hashtable<Integer, String> m_HelpTexts = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> m_ErrorTexts = new Hashtable<Integer, String>();

	/*
	 * Static constructor: Reading errors and helps from .xml files
	 * to static hashtables
	 */
	static
	{
		// Loading errors are only logged, so the class still initialises. getResourceAsStream
		// returns null for a missing file, and parsing a null stream throws the
		// IllegalArgumentException caught below.
		try
		{
			ClassicXMLReader reader = new ClassicXMLReader();
			InputStream errorPath = ClassicDiagnosticCodes.class.getResourceAsStream("/welsavel/errors_english_sovereignclassic.xml");
			InputStream helpPath = ClassicDiagnosticCodes.class.getResourceAsStream("/welsavel/helps_english_sovereignclassic.xml");
			Document errorDocument = reader.getDocument(errorPath);
			Document helpDocument = reader.getDocument(helpPath);

			// Both files go through the same method; each element's name, not the file, picks the
			// table it lands in.
			reader.defineTexts(helpDocument.getDocumentElement().getChildNodes());
			reader.defineTexts(errorDocument.getDocumentElement().getChildNodes());
		}
		catch (SAXException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch (IOException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch (ParserConfigurationException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch (IllegalArgumentException e)
		{
			logger.warn("Diagnostic text file missing", e);
		}
	}

	// Private constructor since we need only static methods
	private ClassicDiagnosticCodes()
	{

	}

	/**
	 * @param code
	 *            integer variable which tells the
	 *            error code
	 */
	private static void defineError(int code, String text)
	{
		// A duplicate code overwrites the earlier text, so the last entry in the file wins.
		m_ErrorTexts.put(code, text);
	}

	/**
	 * @param code
	 *            integer variable which
	 *            locates the specific diagnostic text
	 * @return
	 * 		the diagnostic text
	 */
	public static String getDiagnosticText(int code)
	{
		// Returns null for a code that was never defined.
		return m_ErrorTexts.get(code);
	}

	/**
	 * @param code
	 *            integer variable which refers to
	 *            the corresponding help text
	 */
	static void defineHelp(int code, String text)
	{
		m_HelpTexts.put(code, text);
	}

	/**
	 * @param code
	 *            integer variable which refers
	 *            to the corresponding help text
	 * @return
	 * 		help text
	 */
	public static String getHelpText(int code)
	{
		return m_HelpTexts.get(code);
	}

	private static class ClassicXMLReader
	{
		/**
		 * @param filePath
		 *            filePath tells which
		 *            XML file is being processed
		 * @return
		 * 		document
		 * @throws SAXException
		 * @throws
		 * 			IOException
		 * @throws ParserConfigurationException
		 */
		public Document getDocument(String filePath) throws SAXException, IOException, ParserConfigurationException
		{
			// The path is resolved as a File, relative to the working directory, not the
			// classpath.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new File(filePath));
		}
		
		/**
		 * Variation which reads the data from inputstream
		 */
		public Document getDocument(InputStream stream) throws SAXException, IOException, ParserConfigurationException
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(stream);
		}

		/**
		 * @params nodeList
		 * The child nodes of an XML document
		 */
		public void defineTexts(NodeList nodeList)
		{
			// The counters only feed the summary log line below.
			int errorCounter = 0;
			int helpCounter = 0;

			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);

				// Store the texts of all the child elements
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element) node;

					if (elem.getNodeName().equals("help"))
					{
						// Each help element needs helpid and helpText with a text child; otherwise
						// item(0) is null and a NullPointerException escapes class initialisation.
						String helpId = elem.getElementsByTagName("helpid").item(0).getChildNodes().item(0).getNodeValue();
						String helpText = elem.getElementsByTagName("helpText").item(0).getChildNodes().item(0).getNodeValue();
						// The first two characters of the id are skipped, and the rest must parse
						// as an int.
						ClassicDiagnosticCodes.defineHelp(Integer.parseInt(helpId.substring(2)), helpText);

						helpCounter++;
					}
					else if (elem.getNodeName().equals("error"))
					{
						String errorid = elem.getElementsByTagName("errorid").item(0).getChildNodes().item(0).getNodeValue();
						String problem = elem.getElementsByTagName("problem").item(0).getChildNodes().item(0).getNodeValue();
						// Error ids skip only their first character before parsing, unlike help
						// ids.
						ClassicDiagnosticCodes.defineError(Integer.parseInt(errorid.substring(1)), problem);

						errorCounter++;
					}
					else
					{
						logger.warn("Unknown XML node: " + elem.getNodeName());
					}

				} // end of if clause

			}

			ClassicDiagnosticCodes.logger.info("Defined error count: " + errorCounter + " " + "Defined help count: " + helpCounter);

		}

		/**
		 * @params nodeList
		 * The child nodes of an XML document
		 */
		public void printChilds(NodeList nodeList)
		{
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);

				// Print all the child elements
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element) node;

					if (elem.getNodeName().equals("help"))
					{
						String helpId = elem.getElementsByTagName("helpid").item(0).getChildNodes().item(0).getNodeValue();
						String helpText = elem.getElementsByTagName("helpText").item(0).getChildNodes().item(0).getNodeValue();
						ClassicDiagnosticCodes.logger.trace("ID: " + helpId);
						ClassicDiagnosticCodes.logger.trace("Text: " + helpText);
					}
					else if (elem.getNodeName().equals("error"))
					{
						String errorid = elem.getElementsByTagName("errorid").item(0).getChildNodes().item(0).getNodeValue();
						String problem = elem.getElementsByTagName("problem").item(0).getChildNodes().item(0).getNodeValue();
						String extended = elem.getElementsByTagName("extended").item(0).getChildNodes().item(0).getNodeValue();
						String solution = elem.getElementsByTagName("solution").item(0).getChildNodes().item(0).getNodeValue();
						ClassicDiagnosticCodes.logger.trace("ID: " + errorid);
						ClassicDiagnosticCodes.logger.trace("Problem: " + problem);
						ClassicDiagnosticCodes.logger.trace("Extended: " + extended);
						ClassicDiagnosticCodes.logger.trace("Solution: " + solution);
					}

				} // end of if clause

			}

		}
	}

	public static void main(String[] args)
	{
		// Loads the log4j configuration from a file relative to the working directory.
		PropertyConfigurator.configure("log4j.properties");

		try
		{
			ClassicXMLReader reader = new ClassicXMLReader();
			Document error = reader.getDocument("");

			// Print child elements of root element
			Node child = error.getDocumentElement();
			reader.printChilds(child.getChildNodes());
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
