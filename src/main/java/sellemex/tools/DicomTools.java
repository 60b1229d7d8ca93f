/*
 * Saves and restores the views, annotations, image attributes and implants of a CImage in an XML
 * file beside its DICOM file, and builds DICOM-style UID strings. Export gathers the data into a
 * CImageContent and writes it with XMLEncoder. Import reads the same file and checks it with a SAX
 * pass against fixed lists. It then rewrites int properties, decodes the file with XMLDecoder and
 * hands each part back to the image. Both directions pass views through ContentConverter, and the
 * UID builders share the static counter m_Cnt.
 */
package sellemex.tools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class DicomTools 
{	
	public static final int TS_ImplicitVRLittleEndianID = 0;
	public static final int TS_ExplicitVRLittleEndianID = 1;
	public static final int TS_ExplicitVRBigEndianID = 2;
	public static final int TS_DeflatedExplicitVRLittleEndianID = 3;
	public static final int TS_PixelMedBzip2ExplicitVRLittleEndian = 4;
	
	/**
	 * Indexed by the TS_ constants above, so each constant's value is its position in this array.
	 */
	public static final String[] TRANSFER_SYNTAXES = new String[5];
	static{
		TRANSFER_SYNTAXES[TS_ImplicitVRLittleEndianID] = "1.2.840.10008.1.2";
		TRANSFER_SYNTAXES[TS_ExplicitVRLittleEndianID] = "1.2.840.10008.1.2.1";
		TRANSFER_SYNTAXES[TS_ExplicitVRBigEndianID] = "1.2.840.10008.1.2.2";
		TRANSFER_SYNTAXES[TS_DeflatedExplicitVRLittleEndianID] = "1.2.840.10008.1.2.1.99";
		TRANSFER_SYNTAXES[TS_PixelMedBzip2ExplicitVRLittleEndian] = "1.3.6.1.4.1.5962.300.1";
	}
	/**
	 * Used only as the initial capacity of the UID buffers; nothing cuts a UID down to this
	 * length.
	 */
	private static final int LEN_DICOM_UID = 64;
	private static final String PM_DICOM_UID_ROOT = "2.16.840.1.113669.632.10.";
	private static final String UID_SEPARATOR = ".";
	/**
	 * Shared by generateUID and generateStudySeriesUID; it runs 1, 2, up to 9999, then 0, 1 and
	 * onward.
	 */
	private static short m_Cnt = 1;
	
	// Elements, attributes and classes that XMLEncoder writes for CImageContent
	private static final Set<String> CONTENT_ELEMENTS = new HashSet<String>(Arrays.asList(
		"java", "object", "void", "array", "null", "string", "boolean", "byte", "char",
		"short", "int", "long", "float", "double"));
	private static final Set<String> CONTENT_ATTRIBUTES = new HashSet<String>(Arrays.asList(
		"id", "idref", "index", "length", "version", "code"));
	/**
	 * XMLDecoder is listed because XMLEncoder names it in the class attribute of its root java
	 * element. The primitive names cover class attributes on arrays of those types.
	 */
	private static final Set<String> CONTENT_CLASSES = new HashSet<String>(Arrays.asList(
		XMLDecoder.class.getName(), CImageContent.class.getName(),
		View3d.class.getName(), ViewAttrib.class.getName(),
		Annotation.class.getName(), AnnotationVertex.class.getName(),
		ImageAttrib.class.getName(), Implant.class.getName(),
		Abutment.class.getName(), ImplantAttrib.class.getName(),
		Hashtable.class.getName(), HashMap.class.getName(), LinkedList.class.getName(),
		String.class.getName(), Boolean.class.getName(), Byte.class.getName(),
		Character.class.getName(), Short.class.getName(), Integer.class.getName(),
		Long.class.getName(), Float.class.getName(), Double.class.getName(),
		"boolean", "byte", "char", "short", "int", "long", "float", "double"));
	/**
	 * Only add and put calls are accepted, the calls XMLEncoder uses to fill lists and tables.
	 */
	public static final Set<String> CONTENT_METHODS = new HashSet<String>(Arrays.asList("add", "put"));
		
	/**
	 * No instances are made; every member is static.
	 */
	private DicomTools() {}
	
	/**
	 * Parses the content xml with a SAX pass before XMLDecoder runs and rejects any element,
	 * attribute or property outside the lists above and any class or method call outside the given
	 * ones; external entities and DTDs are not loaded.
	 */
	public static void checkContentXml(byte[] xml, Set<String> classes, Set<String> methods) throws Exception
	{
		// The features must be set before newSAXParser, since the parser takes its settings from
		// the factory when it is created. A document carrying a DOCTYPE fails at once.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse(new ByteArrayInputStream(xml), new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
			{
				// The factory is not namespace-aware by default, so qName holds the plain element
				// name. The property element is not in this list, so the check has to run on the
				// bytes before toIntPropertyElements rewrites them.
				if (!CONTENT_ELEMENTS.contains(qName))
					throw new SAXException("Unexpected element " + qName);
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String attr = attrs.getQName(i);
					String value = attrs.getValue(i);
					// class, method and property are tested first, so each is allowed only with an
					// acceptable value. Every other attribute must be one of CONTENT_ATTRIBUTES.
					if (attr.equals("class"))
					{
						if (!classes.contains(value))
							throw new SAXException("Unexpected class " + value);
					}
					else if (attr.equals("method"))
					{
						if (!methods.contains(value))
							throw new SAXException("Unexpected method " + value);
					}
					else if (attr.equals("property"))
					{
						// Property names are left free because they name setters of the data
						// classes. Only class, in any letter case, is refused, since it would
						// reach getClass.
						if (value.equalsIgnoreCase("class"))
							throw new SAXException("Unexpected property " + value);
					}
					else if (!CONTENT_ATTRIBUTES.contains(attr))
						throw new SAXException("Unexpected attribute " + attr);
				}
			}
		});
	}
	
	/**
	 * Writes each int property of XMLEncoder output as a property element, which XMLDecoder sets
	 * through the bean's introspected setter. The data classes have setX(int) beside setX(Integer);
	 * for a void property element the decoder finds the two equally fitting and skips the value.
	 */
	public static byte[] toIntPropertyElements(byte[] xml)
	{
		// Example: a void element with property width holding one int element 512 becomes a
		// property element named width holding the same int, and the whitespace kept in group 2
		// stays as it was. Only a property with a single int literal, possibly negative, is
		// rewritten; every other value passes unchanged.
		return new String(xml, StandardCharsets.UTF_8).replaceAll("<void property=\"(\\w+)\">(\\s*<int>-?\\d+</int>\\s*)</void>",
			"<property name=\"$1\">$2</property>").getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Joins the root, the current date, the current time, the given id and the counter with dots.
	 * It then pads with a trailing 0 when the length is odd, so the result has even length.
	 */
	public static String generateUID( int id )
    {        
        RxDateTime dateTime = RxTimeTools.getRxDateTime();
        StringBuffer uid = new StringBuffer(LEN_DICOM_UID);
        uid.append(PM_DICOM_UID_ROOT);                    
        uid.append(dateTime.m_Date);        
        uid.append(UID_SEPARATOR);
        uid.append(dateTime.m_Time);
        uid.append(UID_SEPARATOR);
        uid.append(id);
        uid.append(UID_SEPARATOR);
        uid.append(m_Cnt);
        if (uid.length() % 2 != 0)
        	uid.append("0");
        
        // The counter advances after it is used, so the first UID of a run carries 1.
        m_Cnt++;
        if (m_Cnt > 9999)
        	m_Cnt = 0;
        
        return uid.toString();
    }
	
	/**
	 * Built only from the study's date, time and study id, so the same study gives the same UID
	 * unless the odd-length branch below inserts the counter.
	 */
	public static String generateStudySeriesUID( CStudy study )
    {       
        StringBuffer uid = new StringBuffer(DicomTools.LEN_DICOM_UID);
        uid.append(PM_DICOM_UID_ROOT);  
        uid.append(study.getStudy().getStudyDate());        
        uid.append(UID_SEPARATOR);
        uid.append(study.getStudy().getStudyTime());
        uid.append(UID_SEPARATOR);
        uid.append(study.getStudy().getStudyID());
        if (uid.length() % 2 != 0)
        {
        	// odd length ending in '0': insert the counter before that last digit
        	if (uid.charAt(uid.length()-1) == '0')
        	{
        		// Example: with m_Cnt at 7, a UID ending in .40 becomes .470, and the counter then
        		// advances as it does in generateUID.
        		uid.insert(uid.length()-1, m_Cnt);
        		m_Cnt++;
                if (m_Cnt > 9999)
                	m_Cnt = 0;
        	}
        	else
        		uid.append("0");   
        }        
        return uid.toString();
    }
	
	
	/**
	 * Depends only on the ImageInfo's date, time and image id and uses no counter, so repeated
	 * calls with the same values return the same UID.
	 */
	public static String generateImageInfoUID( ImageInfo ii )
    {     
        StringBuffer uid = new StringBuffer(DicomTools.LEN_DICOM_UID);
        uid.append(PM_DICOM_UID_ROOT);    
        
        uid.append(Integer.toString(ii.getImageDate()));
        uid.append(UID_SEPARATOR);
        uid.append(Integer.toString(ii.getImageTime()));
        uid.append(UID_SEPARATOR);
        uid.append(Integer.toString(ii.getImageID()));

        if (uid.length() % 2 != 0)
        	uid.append("0");

        return uid.toString();
    }
	
	
	/**
	 * Takes the digits of string parameter 500 as the id for generateUID and falls back to the
	 * image id. It stores the new UID on the image as its instance UID before returning it.
	 */
	public static String generateImageInstanceUID ( CImage cimage )
    {                        
        int num = 0;        
        String sNum = cimage.getStringParam(500);
        if (sNum != null)
        {
        	// strip every non-digit character from the serial number
        	StringBuffer serialNum = new StringBuffer(sNum);
        	boolean numOnly = false;
            // Each pass deletes the first non-digit it finds and starts again; the loop ends on a
            // pass that finds none. Example: SN-12A3 becomes 123.
            while (!numOnly)
            {
            	numOnly = true;
            	int idx = -1;
            	int len = serialNum.length();
            	for (int n = 0; n < len; n++)
        		{
        			char c = serialNum.charAt(n);
        			if (!Character.isDigit(c))
        			{
        				idx = n;
        				break;
        			}
        		}
        		if (idx >= 0)
        		{
        			serialNum.deleteCharAt(idx);
        			numOnly = false;
        		}
            }
            if (serialNum.length() > 0)
            {
            	try
                {
                    // Digits beyond the int range, such as eleven nines, throw
                    // NumberFormatException; it is printed and num stays 0.
                    num = Integer.parseInt(serialNum.toString());                    
                }
                catch (Exception e)
                {
                	System.out.println("getOrGenerateImageInstanceUID()\n" + e);
                }        	
            }
        }
        
        // An empty, unparsable or all-zero serial number leads here, so the image id is used
        // instead.
        if (num==0)
        	num = cimage.getImageID();
        
        String sopInstanceUID = generateUID(num);        
        cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, sopInstanceUID);
        
        return sopInstanceUID;
    }
	
	/**
	 * Appends a dot and c, and pads with 0 when the given uid has odd length. Example: 1.2 with c
	 * equal to 5 gives 1.2.5, then 1.2.50.
	 */
	public static String addConstantToUID ( String uid, int c )
	{
		StringBuffer sb = new StringBuffer(uid);    
	    sb.append(UID_SEPARATOR);
	    sb.append(c);
	    
	    if (uid.length() % 2 != 0)
	    	sb.append("0");
	    
	    return sb.toString();
	}
		
	/**
	 * Reads the XML file beside pathName and replaces the image's views and annotations with its
	 * content; image attributes and implants are applied where present. Nothing happens when that
	 * file is absent, and errors are printed rather than thrown.
	 */
	public static void importCImageValues ( CImage image, String pathName )
	{
		try 
		{	File file = new File(pathName);
			String name = file.getName();

			// Example: IMG.DCM becomes IMG.xml because the .dcm test ignores case, and IMG becomes
			// IMG.xml. A name already ending in .xml, tested with exact case, is kept.
			if (name.toLowerCase().endsWith(".dcm"))
			{
				name = name.substring(0, name.lastIndexOf(".")) + ".xml";
			}
			else if (!name.endsWith(".xml"))
			{
				name = name + ".xml";
			}
			File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);

			if (!xmlFile.exists())
				return;
			
			
			byte[] stream = FileTools.readAsBytes(xmlFile);
			// The check runs on the raw bytes and must come before the rewrite and the decoder.
			// Unexpected content throws, the catch below prints it, and the image is left
			// unchanged.
			checkContentXml(stream, CONTENT_CLASSES, CONTENT_METHODS);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(toIntPropertyElements(stream));
			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
			CImageContent content = (CImageContent)decoder.readObject();
			decoder.close();					
			
			Hashtable<View3d,LinkedList<ViewAttrib>> viewHash = content.getCViews();
			Hashtable<Annotation,LinkedList<AnnotationVertex>> annoHash = content.getCAnnotations();
			LinkedList<ImageAttrib> imgAttribs = content.getImageAttribs();
			HashMap<Implant, Abutment> implantHash = content.getImplants();
			HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = content.getImplantAttribs();
			
			// From here on the image is changed step by step, so an exception in a later step
			// leaves the earlier replacements in place.
			LinkedList<CView3d> cviews = ContentConverter.convertImportSetCView3d(viewHash);
			image.set3DViews(cviews);
			
			LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
			Enumeration e = annoHash.keys();
			while (e.hasMoreElements())
			{
				Annotation anno = (Annotation)e.nextElement();
				LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
				// Empty vertex lists become null again, because export writes an empty list for an
				// annotation that has no vertices.
				if (vertices.isEmpty())
					vertices = null;
				anno.setAnnotationID(0);
				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
			image.setCAnnotations(cannos);			
			
			RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
			if (imgAttribs != null)
			{
				ListIterator itr = imgAttribs.listIterator();
				while(itr.hasNext())
				{
					ImageAttrib attrib = (ImageAttrib)itr.next();
					int attribType = attrib.getAttribType();
					// Attributes of type 1 from the file are never applied. Other types are
					// applied only when checkAndUpdatePathOfIOScanImageAttrib returns true, and
					// then with their id cleared.
					if(attribType != 1)
					{
						if(checkAndUpdatePathOfIOScanImageAttrib(xmlFile.getAbsolutePath(), attrib, attribType))
						{
							attrib.setAttribID(0);
							image.replaceAttribute(attrib);
						}
					}
				}
			}
			// Implants are replaced only when the file holds at least one; otherwise the image
			// keeps its current implants.
			if (implantHash != null && !implantHash.isEmpty())
			{
				LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
				for (Implant imp : implantHash.keySet())
				{
					if (imp != null)
					{
						imp.setUpdatedDate(0);
						CImplant cimp = new CImplant(imp);
						
						Abutment abut = implantHash.get(imp);
						if (abut != null)
						{
							abut.setUpdatedDate(0);
							cimp.setAbutment(abut);
						}
						if (impAttribHash != null && !impAttribHash.isEmpty())
						{
							LinkedList<ImplantAttrib> impAttribs = impAttribHash.get(imp);
							if (impAttribs != null)
							{
								cimp.setImplantAttribs(impAttribs);
							}
						}
						// Export stores a surface scan's source as given by getExportName, so here
						// it is prefixed with the directory of pathName.
						if (cimp.isSurfaceScan())
						{
							String source = cimp.getImplant().getSourceFile();
							if (source != null)
								cimp.getImplant().setSourceFile(file.getParent() + FileTools.getFileSeparator() + source);
						}
						cimplants.add(cimp);
					}
				}
				image.setImplants(cimplants);
			}
			
		} catch (Exception ex)
		{	ex.printStackTrace(System.out);
			System.out.println(" ** DicomTools:importCImageValues:Exception " + ex.getStackTrace());
		}
	}
	
	// Points surface attributes to the STL file stored next to the xml; returns false if that file is missing
	public static boolean checkAndUpdatePathOfIOScanImageAttrib ( String xmlFilePath, ImageAttrib attrib, int attribType)
	{
		// Example: /data/scan.xml with type 1420 looks for /data/scan_2.stl and stores that path
		// in the attribute. Types 1400 to 1480, in steps of 20, map to suffixes _1 to _5, and any
		// other type returns true with no change.
		if(attribType == 1400)
		{
			String stlPath = xmlFilePath.replace(".xml", "_1.stl");
			File stlFile = new File(stlPath);
			if(stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			return false;
		}
		
		if(attribType == 1420)
		{
			String stlPath = xmlFilePath.replace(".xml", "_2.stl");
			File stlFile = new File(stlPath);
			if(stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			return false;
		}
		
		if(attribType == 1440)
		{
			String stlPath = xmlFilePath.replace(".xml", "_3.stl");
			File stlFile = new File(stlPath);
			if(stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			return false;
		}
		
		if(attribType == 1460)
		{
			String stlPath = xmlFilePath.replace(".xml", "_4.stl");
			File stlFile = new File(stlPath);
			if(stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			return false;
		}
		
		if(attribType == 1480)
		{
			String stlPath = xmlFilePath.replace(".xml", "_5.stl");
			File stlFile = new File(stlPath);
			if(stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Exports everything, annotations, nerves, implants and surface scans, with the licence flag
	 * set.
	 */
	public static void exportCImageValues(CImage image, String pathName)
	{
		exportCImageValues(image, pathName, true, true, true, true);
	}
	
	/**
	 * Writes the image's views, the chosen annotations, its image attributes and, when licensed,
	 * the chosen implants to the XML file tied to pathName, replacing any earlier content. Errors
	 * are printed, not thrown.
	 */
	public static void exportCImageValues(CImage image, String pathName,
										  boolean includeAnnotations,
										  boolean includeImplantsAndNerves,
										  boolean includeIOScan,
										  boolean nervesAndImplantsLicensed)
	{
		File xmlFile = null;
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		File file = new File(pathName);
		String name = file.getName();
        // A directory gets view.xml inside it, and x.dcm in any case gets x.xml beside it. An .xml
        // name is used as it is. A name ending in _ gets view.xml appended, so case_ becomes
        // case_view.xml, and any other name gets .xml appended.
        try 
        {	if (file.isDirectory())
        	{
        		xmlFile = new File(file.getAbsolutePath() + FileTools.getFileSeparator() + "view.xml");
        	}
        	else if (name.toLowerCase().endsWith(".dcm"))
			{
				name = name.substring(0, name.lastIndexOf(".")) + ".xml";
				xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
			}
			else if (name.toLowerCase().endsWith(".xml"))
			{
				xmlFile = new File(file.getAbsolutePath());
			}
			else
			{
				if (name.toLowerCase().endsWith("_"))
					xmlFile = new File(file.getAbsolutePath() + "view.xml");
				else
					xmlFile = new File(file.getAbsolutePath() + ".xml");
			}
            xmlStream = new FileOutputStream(xmlFile);
            encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
            CImageContent content = new CImageContent();
            
            LinkedList<CView3d> cviews = image.get3DViews();
            // Passing true writes annotation views as type 444; convertImportSetCView3d maps them
            // back to 4 when reading.
            Hashtable<View3d,LinkedList<ViewAttrib>> viewHash = ContentConverter.convertExportSetCView3d(cviews, true);
            content.setCViews(viewHash);
			
			LinkedList<CAnnotation> cannos = image.getCAnnotations();
			if (cannos != null) 
			{				
				ListIterator itr = cannos.listIterator();
				Hashtable<Annotation,LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation,LinkedList<AnnotationVertex>>();
				while (itr.hasNext()) 
				{					
					CAnnotation canno = (CAnnotation)itr.next();
					if (canno != null && canno.getAnnotation() != null)
					{
						Annotation anno = new Annotation(canno.getAnnotation());
						// Because && binds tighter than ||, a nerve (type 13) is kept only when
						// licensed and includeImplantsAndNerves is set, and any other annotation
						// only when includeAnnotations is set.
						int annotype = anno.getAnnotationType();
						anno.setImageID(0);
						// type 13 annotations are nerves
						if (nervesAndImplantsLicensed && includeImplantsAndNerves && annotype == 13 ||
				    		includeAnnotations && annotype != 13)
						{
							LinkedList<AnnotationVertex> vertices = canno.getVertices();
							// Hashtable refuses null values, so a missing vertex list is stored as
							// an empty one.
							if (vertices == null)
								vertices = new LinkedList<AnnotationVertex>();
							annoHash.put(anno, vertices);
						}
					}
				}
				if (!annoHash.isEmpty())
					content.setCAnnotations(annoHash);	
			}

			LinkedList<ImageAttrib> imgAttribs = image.getAttributes();
			
			// Image attributes are written regardless of the include flags.
			content.setImageAttribs(imgAttribs);	
			
			if (nervesAndImplantsLicensed)
			{
				LinkedList<CImplant> implants = image.getImplants();
				HashMap<Implant, Abutment> implantHash = new HashMap<Implant, Abutment>();
				for (CImplant cimp : implants)
				{
					Implant imp = new Implant(cimp.getImplant());
					// A surface scan is written only with includeIOScan, always with a null
					// abutment and the model name Surface scan. When an upper control point
					// exists, the occlusal and apical points, all three diameters and the length
					// come from the export values, and rotation is reset to 0.
					if (cimp.isSurfaceScan())
					{	
						if (includeIOScan)
						{
							Point3d upperCtrl = cimp.getExportUpperCtrl();
							if (upperCtrl != null)
							{
								Point3d lowerCtrl = cimp.getExportLowerCtrl();
								double length = cimp.getExportLength();
								double diam = cimp.getExportDiam();
								imp.setOcclusalX(upperCtrl.x);
								imp.setOcclusalY(upperCtrl.y);
								imp.setOcclusalZ(upperCtrl.z);
								imp.setApicalX(lowerCtrl.x);
								imp.setApicalY(lowerCtrl.y);
								imp.setApicalZ(lowerCtrl.z);
								imp.setApicalDiam(diam);
								imp.setOcclusalDiam(diam);
								imp.setDisplayDiam(diam);
								imp.setImplantLength(length);
								imp.setRotation(0.0);
							}
							String exportName = cimp.getExportName();
							if (exportName != null)
								imp.setSourceFile(exportName);
							imp.setModel("Surface scan");
							implantHash.put(imp, null);
						}
					}
					else if (includeImplantsAndNerves)
					{
						// Other implants need includeImplantsAndNerves; HashMap accepts null,
						// which records an implant that has no abutment.
						if (cimp.hasAbutment())
							implantHash.put(imp, cimp.getAbutment());
						else
							implantHash.put(imp, null);
					}
				}
				if (!implantHash.isEmpty())
					content.setImplants(implantHash);	
			}
			
			// encoder.close flushes and closes the buffered stream and the file under it. The
			// finally block closes the file again so that it is released when an earlier step
			// throws.
			encoder.writeObject(content);
			encoder.close();
		} 
        catch (Exception ioe) 
        {	ioe.printStackTrace(System.out);
        } 
        finally
        {
			try
			{	if (xmlStream != null)
					xmlStream.close();
			} catch (IOException ioe)
			{	ioe.printStackTrace(System.out);
			}
        }
	}
	
	/**
	 * Prints two UIDs and their lengths; the second carries a counter one higher than the first.
	 */
	public static void main(String[] args) 
    {
		String s1 = generateUID(1234567891);
    	System.out.println ( s1 + " len " + s1.length());
    	s1= generateUID(11);
    	System.out.println ( s1 + " len " + s1.length());
	}
}
