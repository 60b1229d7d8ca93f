package renvitec.axceph;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import ralradex.tools.TxtEncrypter;

@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
@Root(name = "AxCephRomexisData")
public class AxCephRomexisXML extends CephXmlElement implements IIntegrationXML{

	public static final String INTEGRATION_XML = "integration.xml";
	
	@Attribute(name = "xsi:noNamespaceSchemaLocation", required = false)
	String schemaLocation = "AxCephRomexisData.xsd";
	
	@Attribute(required = false)
	String noNamespaceSchemaLocation;
	
	@Element(name = "comID", required = false)
	private String comID = "";
	
	@Element(name = "language", required = false)
	private String language = "";
	
	@Element(name = "patient")
	private AxPatient patient = new AxPatient();
	
	@Element(name = "AxCeph")
	private AxCeph axCeph = new AxCeph();

	@Element(name = "Romexis")
	private Romexis romexis = new Romexis();
	
	public AxCephRomexisXML() {
	}

	public String getComID() {
		return comID;
	}

	public void setComID(String comID) {
		this.comID = comID;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public AxPatient getPatient() {
		return patient;
	}

	public void setPatient(AxPatient patient) {
		this.patient = patient;
	}

	public AxCeph getAxCeph() {
		return axCeph;
	}

	public void setAxCeph(AxCeph axCeph) {
		this.axCeph = axCeph;
	}

	public Romexis getRomexis() {
		return romexis;
	}

	public void setRomexis(Romexis romexis) {
		this.romexis = romexis;
	}
	
	@Override
	public String generateXML() {
		StringBuffer xmlBuffer = new StringBuffer();
		
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		xmlBuffer.append("<AxCephRomexisData xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"AxCephRomexisData.xsd\">\n");
		
		xmlBuffer.append("<comID>" + validateElement(comID) + "</comID>\n");
		
		xmlBuffer.append("<language>" + validateElement(language) + "</language>\n");
		
		
		xmlBuffer.append(patient.getPatientString());
		
		xmlBuffer.append(axCeph.getAxCephString());
		
		xmlBuffer.append(romexis.getRomexisString());
		
		xmlBuffer.append("</AxCephRomexisData>\n");
		
		return xmlBuffer.toString();
	}
	
	/**
	 * Generates a textual passphrase from static text and today's date,
	 * encrypted with the AES algorithm.
	 * @return encrypted passphrase, or an empty string if encryption fails
	 */
	public static String GeneratePassPhrase(){
		
		
		final String PASS_PHRASE = "YOUR_AES_KEY_16B";
		final Calendar today = Calendar.getInstance();
		
		// get current date from days, months and years
        String currentDayOfMonth = "" + today.get(Calendar.DAY_OF_MONTH);
        String currentMonth = "" + (today.get(Calendar.MONTH) + 1);    // January = 0, so add one
        String currentYear = "" + today.get(Calendar.YEAR);

        // Ending string
        String endingString = "VENDORCO";

        String currDateDateString = "";
        currDateDateString += ((currentDayOfMonth.length() < 2) ? "0" + currentDayOfMonth : currentDayOfMonth);
        currDateDateString += ((currentMonth.length() < 2) ? "0" + currentMonth : currentMonth);
        currDateDateString += currentYear;
        
        currDateDateString += endingString;
        
        // encrypt
        String encryptedPw = "";
		try {
			encryptedPw = TxtEncrypter.encryptUsingAES(PASS_PHRASE.getBytes("UTF-8"), currDateDateString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}


	    return encryptedPw;
	}
}
