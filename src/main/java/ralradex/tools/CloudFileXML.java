/*
 * Carries the metadata of one stored file as an XML element mapped by the Simple XML framework,
 * which reads and writes the annotated fields directly and names each element after its field.
 * Members that are required by default must be present when reading, while optional ones may be
 * absent; an absent optional int keeps the Java default of 0.
 */
package ralradex.tools;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CloudFileXML
{

	/**
	 * An optional attribute on the root element rather than a child element.
	 */
	@Attribute(required = false)
	private String type;

	/**
	 * Integer rather than int, so an unset value is null; the element is required, so reading
	 * fails without it.
	 */
	@Element
	private Integer userId;

	@Element(required = false)
	private String patientName;

	@Element
	private int createDate;
	@Element
	private int createTime;

	@Element
	private int downloadDate;
	@Element
	private int downloadTime;

	@Element
	private int fileType;

	@Element
	private int fileSize;
	
	/**
	 * Optional primitive: when the element is absent the status reads as 0, which cannot be told
	 * apart from an explicit 0.
	 */
	@Element(required = false)
	private int fileStatus;

	/**
	 * Serialized under the field name, so the element is written as URLpath.
	 */
	@Element(required = false)
	private String URLpath;
	@Element
	private String fileName;
	@Element
	private String receiverEmail;
	@Element(required = false)
	private String senderEmail;
	@Element(required = false)
	private String filePW;
	@Element(required = false)
	private String caseDescription;
	@Element(required = false)
	private String containerName;
	/**
	 * Optional, so files read without this element report 0 here; the setter checks no range.
	 */
	@Element(required = false)
	private int encMethod;

	public String getType(){
		return type;
	}
	public void setType(String type){
		this.type = type;
	}

	public Integer getUserId(){
		return userId;
	}
	public void setUserId(Integer id){
		userId = id;
	}
	public String getPatientName(){
		return patientName;
	}
	public void setPatientName(String idStr){
		patientName = idStr;
	}
	public void setCreateDate(int date){
		createDate = date;
	}
	public int getCreateDate(){
		return createDate;
	}
	public void setCreateTime(int time){
		createTime = time;
	}
	public int getCreateTime(){
		return createTime;
	}

	public void setDownloadDate(int date){
		downloadDate = date;
	}
	public int getDownloadDate(){
		return downloadDate;
	}
	public void setDownloadTime(int time){
		downloadTime = time;
	}
	public int getDownloadTime(){
		return downloadTime;
	}

	public void setFileType(int type){ fileType = type; }
	public int getFileType(){ return fileType; }
	public void setFileSize(int size){ fileSize = size; }
	public int getFileSize(){ return fileSize; }
	public void setFileStatus(int status){ fileStatus = status; }
	public int getFileStatus(){ return fileStatus; }

	public String getURLpath(){
		return URLpath;
	}
	public void setURLpath(String url){
		URLpath = url;
	}

	public String getFileName(){
		return fileName;
	}
	public void setFileName(String filename){
		fileName = filename;
	}
	public String getReceiverEmail(){
		return receiverEmail;
	}
	public void setReceiverEmail(String mailAddr){
		receiverEmail = mailAddr;
	}
	public String getSenderEmail(){
		return senderEmail;
	}
	public void setSenderEmail(String mailAddr){
		senderEmail = mailAddr;
	}

	public String getCaseDescription(){
		return caseDescription;
	}
	public void setCaseDescription(String description){
		caseDescription = description;
	}
	public String getFilePW(){
		return filePW;
	}
	public void setFilePW(String pw){
		filePW = pw;
	}

	public String getContainerName(){
		return containerName;
	}
	public void setContainerName(String container){
		containerName = container;
	}
	
	public int getEncMethod() {
		return encMethod;
	}
	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
}
