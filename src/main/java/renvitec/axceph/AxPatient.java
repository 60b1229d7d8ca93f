package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Patient")
public class AxPatient extends CephXmlElement {

	public AxPatient() {
	};

	public AxPatient(String i_PIDOutside, String i_NameOfPatient, int i_DateOfBirth, String i_Sex,
			String i_Description) {
		PIDOutside = i_PIDOutside;
		NameOfPatient = i_NameOfPatient;
		DateOfBirth = Integer.toString(i_DateOfBirth);
		Sex = i_Sex;
		Description = i_Description;
	}

	@Element(name = "PIDOutside", required = false)
	private String PIDOutside = "";

	@Element(name = "NameOfPatient")
	private String NameOfPatient = "";

	@Element(name = "DateOfBirth", required = false)
	private String DateOfBirth = "";

	@Element(name = "Sex", required = false)
	private String Sex = "";

	@Element(name = "Description", required = false)
	private String Description = "";

	public String getPIDOutside() {
		return PIDOutside;
	}

	public void setPIDOutside(String pIDOutside) {
		PIDOutside = pIDOutside;
	}

	public String getNameOfPatient() {
		return NameOfPatient;
	}

	public void setNameOfPatient(String nameOfPatient) {
		NameOfPatient = nameOfPatient;
	}

	public String getDateOfBirth() {
		return DateOfBirth;
	}

	public void setDateOfBirth(int dateOfBirth) {
		DateOfBirth = Integer.toString(dateOfBirth);
	}

	public String getSex() {
		return Sex;
	}

	public void setSex(String sex) {
		Sex = sex;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getPatientString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<patient>\n");
		sb.append("<PIDOutside>" + validateElement(PIDOutside) + "</PIDOutside>\n");
		sb.append("<NameOfPatient>" + validateElement(NameOfPatient) + "</NameOfPatient>\n");
		sb.append("<DateOfBirth>" + validateElement(DateOfBirth) + "</DateOfBirth>\n");
		sb.append("<Sex>" + validateElement(Sex) + "</Sex>\n");
		sb.append("<Description>" + validateElement(Description) + "</Description>\n");
		sb.append("</patient>\n");

		return sb.toString();
	}
}
