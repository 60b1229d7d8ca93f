/*
 * Serializable holder for a named print document and its ordered list of pages, reachable through
 * public fields or through plain getters and setters.
 */
package renvitec.ui;

import java.io.Serializable;
import java.util.LinkedList;

public class ImgPrintEditorDocument implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String m_Name;
	public LinkedList<ImgPrintEditorPage> m_Pages;
	
	/**
	 * The name and page list start as null until the setters or the public fields assign them.
	 */
	public ImgPrintEditorDocument() {}
	
	public String getName() {return m_Name;}
	
	public void setName(String name) {m_Name = name;}
	
	public LinkedList<ImgPrintEditorPage> getPages() {return m_Pages;}
	
	public void setPages(LinkedList<ImgPrintEditorPage> pages) {m_Pages = pages;}
}
