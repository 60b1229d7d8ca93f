/*
 * Holds one cloud case file's details as plain properties with getters and setters. Create and
 * download dates and times are each kept twice, as display text and as an int, and a single setter
 * writes both forms so they stay paired. The int forms are 0 until their setter is called. File
 * type and size are passed in as ints but stored and returned as decimal strings.
 */
package solmetra.types;

import java.io.Serializable;

/**
 * Simple java bean like class to hold the case info 
 * for displaying case files in the cloud
 */
public class CCloudCase implements Serializable {	

	private int userId;
	private String patientName;
	private String createDate;
	private String createTime;
	private String downloadDate;
	private String downloadTime;
	/**
	 * Int forms of the dates and times; they change only together with their matching text field.
	 */
	private int    createDateInt = 0;
	private int    createTimeInt = 0;
	private int    downloadDateInt = 0;
	private int    downloadTimeInt = 0;
	private String fileType;
	private String fileSize; 
	private String fileStatus;	
	private String URLpath;
	private String fileName;
	private String email;
	private String caseDescription;
	private String containerName;
	private String filePW;
	private int encMethod;

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getPatientName() {
		return patientName;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	/**
	 * Takes both forms in one call, so the text date and the int date cannot be set separately.
	 */
	public void setCreateDate(String createDate, int dateInt2) {
		this.createDate = createDate;
		this.createDateInt = dateInt2;
		
	}
	public String getCreateDate() {
		return createDate;
	}
	public int getCreateDateInt() {
		return createDateInt;
	}
	
	/**
	 * Same pairing as the create date: the time text and its int form are set together.
	 */
	public void setCreateTime(String createTime, int timeInt2) {
		this.createTime = createTime;
		this.createTimeInt = timeInt2;	
	}
	public String getCreateTime() {
		return createTime;
	}
	public int getCreateTimeInt() {
		return createTimeInt;
	}
	
	/**
	 * Pairs the download date text with its int form, as for the create date.
	 */
	public void setDownloadDate(String downloadDate, int dateInt2) {
		this.downloadDate = downloadDate;
		this.downloadDateInt = dateInt2;
	}

	public String getDownloadDate() {
		return downloadDate;
	}
	public int getDownloadDateInt() {
		return downloadDateInt;
	}
	
	public void setDownloadTime(String downloadTime, int timeInt2) {
		this.downloadTime = downloadTime;
		this.downloadTimeInt = timeInt2;
	}
	public String getDownloadTime() {
		return downloadTime;
	}
	/**
	 * Returns the int form stored by setDownloadTime.
	 */
	public int getDownLoadTimeInt() {
		return downloadTimeInt;
	}
	/**
	 * Stores the type as decimal text, e.g. 3 becomes "3"; getFileType returns that string, not an
	 * int.
	 */
	public void setFileType(int fileType) {
		this.fileType = Integer.toString(fileType);
	}
	public String getFileType() {
		return fileType;
	}
	
	/**
	 * The size is kept as decimal text, e.g. 2048 becomes "2048", so callers that need a number
	 * must parse getFileSize.
	 */
	public void setFileSize(int size) {
		this.fileSize = Integer.toString(size);
	}
	public String getFileSize() {
		return fileSize;
	}
	
	public void setFileStatus(String fileStatus) {
		this.fileStatus = fileStatus;
	}
	public String getFileStatus() {
		return fileStatus;
	}
	public String getURLpath() {
		return URLpath;
	}
	public void setURLpath(String URLpath) {
		this.URLpath = URLpath;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getEmail() 
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getCaseDescription() 
	{
		return caseDescription;
	}
	public void setCaseDescription(String description)
	{
		this.caseDescription = description;
	}
	public String getContainerName() {
		return containerName;
	}
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	public String getFilePW() {
		return filePW;
	}
	public void setFilePW(String filePW) {
		this.filePW = filePW;
	}
	
	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
	
}
