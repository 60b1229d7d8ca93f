/*
 * Prints one decoded image on a remote DICOM print server over a single association, running the
 * grayscale print management exchange in a fixed order. printImage stores the image, orientation,
 * magnification and target AE in fields and opens the association. It then runs printer N-GET,
 * film session N-CREATE, film box N-CREATE, image box N-SET, film session N-ACTION and N-DELETE,
 * and releases the association. Each step resets one shared response handler, sends a command on
 * the negotiated presentation context and blocks for the reply; the handler's status check decides
 * whether the step throws. Values returned by earlier steps, the film session UID and the image
 * box UIDs, are kept in fields for the later steps.
 */
package valroro.service;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.PMPresentationContextListFactory;
import com.pixelmed.utils.CopyStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMFilmBoxRequestCommandMessage;
import valroro.pmdicom.PMFilmSessionRequestCommandMessage;
import valroro.pmdicom.PMImageBoxNSetCommandMessage;
import valroro.pmdicom.PMNActionRequestCommandMessage;
import valroro.pmdicom.PMNDeleteRequestCommandMessage;
import valroro.pmdicom.PMPrinterRequestCommandMessage;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;

/**
 * Holds the state of one print job in fields, so an instance runs one print at a time;
 * m_ImageBoxUIDs is only ever added to, so on a second print its first entry is still the one
 * used.
 */
public class DcmPrint
{

	
	private CDecodedImage m_CDImage;
	private double m_Magnification;
	private String m_FilmOrientation;
	private CDicomAe m_CDicomAe;
	private boolean m_PrintJobNegotiated = false;
	private Association m_Association;
	/**
	 * Affected SOP Instance UID from the film session N-CREATE response; the film box, action and
	 * delete steps all reference it, so it stays null if that response lacks it.
	 */
	private String m_SessionInstanceUID;
	private int m_DebugLevel = 0;
	/**
	 * Presentation context and transfer syntax accepted for the print meta SOP class in
	 * initAssociation; every message of the job is sent on this context and its data sets are
	 * encoded in this syntax.
	 */
	private byte m_PresentationContextID;
	private String m_TransferSyntaxUID;
	private final LinkedList<String> m_ImageBoxUIDs  = new LinkedList<String>();
	/**
	 * One handler shared by every step; each step resets it before sending so it reflects only
	 * that step's response.
	 */
	private PrintMsgResponseHandler m_ReceivedDataHandler;
		
	
	// Orientation: PORTRAIT, LANDSCAPE
	public void printImage(CDecodedImage cimage,String orientatin,double magnification,CDicomAe cDicomAe,String callingAeTitle) throws Throwable
	{
		// Inputs go into fields because the step methods read them there instead of taking
		// parameters.
		m_CDImage = cimage;
		m_FilmOrientation = orientatin;
		m_Magnification = magnification;
		m_CDicomAe = cDicomAe;
		// Film size and magnification type are used only for the log line, with "Default"
		// substituted when the AE has no value.
		String filmsize = cDicomAe.getStringAttrib(CDicomAe.ATP_FILM_SIZE_ID);
		if ( filmsize == null )
			filmsize = "Default";
		String magntype = cDicomAe.getStringAttrib(CDicomAe.ATP_MAGNIFICATION_TYPE);
		if ( magntype == null )
			magntype = "Default";
		
		String aes = "Remote AE Title: " + cDicomAe.getAe().getAeTitle() + "  Calling AE Title " + callingAeTitle;
		RxLogWriter.writeLogMsg(aes,false);
		String params = "Orientation: " + m_FilmOrientation + "  Magnification Type: " + magntype + "   Magnification: " + m_Magnification + "   FilmSize: " + filmsize;
		RxLogWriter.writeLogMsg(params,false);

		try 
		{  	
			
			DicomAe ae = m_CDicomAe.getAe();
			String[] allowedTSforAE = m_CDicomAe.getTransferSyntaxes();
			RxLogWriter.writeLogMsg("Init Association",true);
			// Must run first: it creates m_Association, picks the presentation context and
			// installs the response handler that every later step uses.
			initAssociation(callingAeTitle,ae.getAeTitle(),  ae.getHostName(), ae.getPortNumber(),allowedTSforAE);
			RxLogWriter.writeLogMsg("Printer NGET",true);
			printer_N_GET();
			
			RxLogWriter.writeLogMsg("Film Session NCREATE",true);
			// Sets m_SessionInstanceUID, which the film box, action and delete steps need.
			filmSession_N_CREATE();
			
			RxLogWriter.writeLogMsg("Film Box NCREATE",true);
			// Collects the image box UIDs that imageBox_N_SET addresses.
			filmBox_N_CREATE();
			
			RxLogWriter.writeLogMsg("Image Box NSET",true);
			imageBox_N_SET();
			
			RxLogWriter.writeLogMsg("Film Session NACTION",true);
			filmSession_N_ACTION();

			RxLogWriter.writeLogMsg("Film Session NDELETE",true);
			filmSession_N_DELETE();
						
			RxLogWriter.writeLogMsg("Release Association",true);
			// Release is reached only when every step succeeded; any exception skips it and goes
			// to the abort below.
			m_Association.release();

		}
		catch (Throwable e) 
		{
			RxLogWriter.writeLogMsg("DICOM print failed",true);
			RxLogWriter.writeLogMsg(e.toString(),false);
			e.printStackTrace(System.out);
			// The association is aborted rather than released because the exchange may have
			// stopped part way; the same Throwable is then rethrown so the caller still sees the
			// failure.
			if ( m_Association != null )
				m_Association.abort();
			throw e;
		}
		

		
	}

	private void initAssociation(String callingAETitle,String calledAETitle, String hostName, int port,String[] allowedTSforAE) throws Exception
	{
		
		PMPresentationContextListFactory factory = new PMPresentationContextListFactory();
		int compressionLevel = 0;
		// Basic Grayscale Print Management Meta SOP Class
		Set setOfSOPClassUIDs = new HashSet();
		setOfSOPClassUIDs.add("1.2.840.10008.5.1.1.9");
		
		// The proposed contexts cover only the meta SOP class and are limited to the transfer
		// syntaxes configured for this AE.
		LinkedList<?> presentationContexts = factory.createNewPresentationContextList(setOfSOPClassUIDs, compressionLevel,false, true, false,allowedTSforAE);

		System.out.println("debug level:" + m_DebugLevel);
		m_Association = AssociationFactory.createNewAssociation(hostName, port,calledAETitle, callingAETitle, presentationContexts,null, false,m_DebugLevel);
		m_PrintJobNegotiated = false;

		// Print Job support is optional: if the server did not accept that SOP class the lookup
		// throws, and the failure is only logged, leaving m_PrintJobNegotiated false.
		try
		{
			// Print Job SOP Class
			m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.1.14");
			m_PrintJobNegotiated = true;
		}
		catch (Exception e)
		{

			System.out.println("PrintJob not negotiated\n" + e);
			RxLogWriter.writeLogMsg("PrintJob not negotiated\n" + e);
			
		}

		// get the presentation context and transfer syntax used for printing
		m_PresentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.1.9");
		// The context lookup just above is not guarded, so a server that did not accept the meta
		// SOP class fails the whole print before any message is sent.
		m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);
		RxLogWriter.writeLogMsg("PrintJob Negotiated:TransferSyntaxUID:" + m_TransferSyntaxUID);
		// and set the response handler
		m_ReceivedDataHandler = new PrintMsgResponseHandler(m_DebugLevel);
		// Installed before the first command so that every response of the job is routed to this
		// handler.
		m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
	
	}

	/**
	 * Queries the printer; unlike the later steps it waits for the command response and then for a
	 * data set without consulting hasDataSet, checking the status after each wait.
	 */
	private void printer_N_GET() throws Exception 
	{
		// Format: PresentationContextID | CommandDataSet |
		// DataSetDataSet (optional)
		m_ReceivedDataHandler.reset(); 

		PMPrinterRequestCommandMessage cmdMsg = new PMPrinterRequestCommandMessage();

		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), null);
		m_Association.waitForCommandPDataPDUs();
		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for Printer N_GET");
		}
		// Encode the response attribute list if present
		AttributeList list = m_ReceivedDataHandler.getAttributeList();
		if (list != null) 
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DicomOutputStream dout = new DicomOutputStream(bout, null, TransferSyntax.ImplicitVRLittleEndian);
			list.write(dout);
		}

		// makeUseOfDataSet replaces the command list held by the handler, so after this wait the
		// list holds the printer attributes.
		m_Association.waitForDataPDataPDUs();
		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for Printer N_GET");
		}
		list = m_ReceivedDataHandler.getAttributeList();
		if (list != null) 
		{
			// Attribute (2110,0030) is printed as the printer name; the call yields null when it
			// is absent.
			String str =Attribute.getSingleStringValueOrNull(list,new AttributeTag(0x2110,0x0030));
			System.out.println("Printer name: "+str);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DicomOutputStream dout = new DicomOutputStream(bout, null, TransferSyntax.ImplicitVRLittleEndian);
			list.write(dout);
		}
	}
	

	private void filmSession_N_CREATE() throws Exception 
	{
		// Format: PresentationContextID | CommandDataSet |
		// DataSetDataSet (optional)
		PMFilmSessionRequestCommandMessage cmdMsg = new PMFilmSessionRequestCommandMessage();
		// A single copy is requested.
		short nCopies =  1;
		byte[] filmSessionData = cmdMsg.getAttributeListBytes(nCopies,m_TransferSyntaxUID);
		// Reset comes after the data set is built but before sending, so the wait below sees only
		// this response.
		m_ReceivedDataHandler.reset();
		
		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(), filmSessionData);
		m_Association.waitForCommandPDataPDUs();

		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for FilmSession N_CREATE");
		}
		AttributeList list = m_ReceivedDataHandler.getAttributeList();
		if (list != null) 
		{
			// The session UID comes from the command response, not the data set; if absent the
			// field keeps its previous value.
			m_SessionInstanceUID = Attribute.getSingleStringValueOrNull(list,TagFromName.AffectedSOPInstanceUID);	
		}			
		// The data set is awaited only when the response's CommandDataSetType announced one.
		if (m_ReceivedDataHandler.hasDataSet()) 
		{
			m_Association.waitForDataPDataPDUs();
			list = m_ReceivedDataHandler.getAttributeList();
			if (list != null) 
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DicomOutputStream dout = new DicomOutputStream(bout, null,	TransferSyntax.ImplicitVRLittleEndian);
				list.write(dout);
			}
		}	
		
	}
		
	
	private void filmBox_N_CREATE() throws Exception 
	{

		PMFilmBoxRequestCommandMessage cmdMsg = new PMFilmBoxRequestCommandMessage();
		byte[] msgDataSet = cmdMsg.getAttributeListBytes(
				"1.2.840.10008.5.1.1.1",
				this.m_SessionInstanceUID,
				this.m_TransferSyntaxUID,
				this.m_CDicomAe,
				this.m_FilmOrientation);

		m_ReceivedDataHandler.reset();
		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(),	msgDataSet);
		m_Association.waitForCommandPDataPDUs();
		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for FilmBox N_CREATE");
		}

		// The data set is awaited without checking hasDataSet, since the image box references are
		// expected in it.
		m_Association.waitForDataPDataPDUs();

		AttributeList list = m_ReceivedDataHandler.getAttributeList();
		if (list != null) 
		{
		
			// Each item of sequence (2010,0510) carries a Referenced SOP Instance UID collected as
			// an image box UID; an item without one adds null to the list.
			SequenceAttribute sa = (SequenceAttribute)list.get(new AttributeTag(0x2010,0x0510));
			if ( sa != null )
			{
				SequenceItem item = null;
				Iterator it = sa.iterator();
				while (it.hasNext())
				{
					item = (SequenceItem) it.next();
					AttributeList sqalist = item.getAttributeList();
					String imageBoxUID = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.ReferencedSOPInstanceUID);			
					System.out.println("ImageBoxUID " + imageBoxUID );
					this.m_ImageBoxUIDs.add(imageBoxUID);
				}
			}
			
		}
		
	}	
	
	
	private void imageBox_N_SET() throws Exception 
	{
				
		if ( this.m_ReceivedDataHandler != null  )
			this.m_ReceivedDataHandler.reset();
		
		// fallback image box UID when none was returned
		if ( this.m_ImageBoxUIDs.isEmpty())
			this.m_ImageBoxUIDs.add("1.2.392.200036.9107.404.229.20081209.85927.200400000035");

		// Falls back to Implicit VR Little Endian when no transfer syntax is known, so the data
		// set can still be encoded.
		if ( this.m_TransferSyntaxUID == null )
			this.m_TransferSyntaxUID = TransferSyntax.ImplicitVRLittleEndian;
		
		PMImageBoxNSetCommandMessage cmdMsg = new PMImageBoxNSetCommandMessage(this.m_ImageBoxUIDs.getFirst());
		int imagePosition = 1;  // only one image is printed
		
		// Stays 0 when the image has no pixel size; otherwise width times pixel size over 1000,
		// times the magnification, e.g. width 2000 and pixel size 50 give 100, and magnification
		// 1.5 makes it 150, while a magnification of 0.5 or less gives -1.
		double requestedImageSize = 0;
		int pixelSize = m_CDImage.getCImage().getImageInfo().getPixelSize();
		if ( pixelSize > 0 )
		{
			requestedImageSize = ((double)m_CDImage.getWidth()) * pixelSize / 1000;
			if ( this.m_Magnification > 0.5 )
				requestedImageSize = requestedImageSize * m_Magnification;
			else
				requestedImageSize = -1;
		}
		
		System.out.println("DcmPrint:imageBox_N_SET:origina image width:" + m_CDImage.getWidth() + ":height:" + m_CDImage.getHeight() + ":reqsize:" + requestedImageSize );
		System.out.println("DcmPrint:imageBox_N_SET:display image width:" + m_CDImage.getImage().getWidth() + ":height:" + m_CDImage.getImage().getHeight() );
		byte[] msgDataSet = null;
		// The data set is built from the decoded image for position 1 of the first image box UID,
		// encoded in the negotiated transfer syntax.
		msgDataSet = cmdMsg.getAttributeListBytes(imagePosition,requestedImageSize,m_CDImage,this.m_TransferSyntaxUID);

		if ( m_Association == null )
			return;
		
		// The command goes out with no data; its data set follows separately on the association
		// output stream.
		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(),null);
		// the data set is streamed directly to the association
		InputStream ins = new ByteArrayInputStream(msgDataSet);
		boolean tryMeta = false;
		// The bytes are read back as a DICOM stream in the negotiated transfer syntax with no meta
		// header before being copied out.
		DicomInputStream din = new DicomInputStream(ins,this.m_TransferSyntaxUID,tryMeta);
		OutputStream out = m_Association.getAssociationOutputStream(m_PresentationContextID);
		
		CopyStream.copy(din,out);
			
		// Closing the stream ends the data set, which has to happen before the response is
		// awaited.
		out.close();
		m_Association.waitForCommandPDataPDUs();
		

		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for ImageBox N_SET");
		}
		
		if (m_ReceivedDataHandler.hasDataSet()) 
		{
			m_Association.waitForDataPDataPDUs();
		}


	}
	//FilmSession_N_ACTION
	private void filmSession_N_ACTION() throws Exception 
	{

		// Asks the printer to print the film session given by m_SessionInstanceUID; data set type
		// 257 is 0x101, the value the handler reads as no data set, matching the null data passed
		// to send.
		m_ReceivedDataHandler.reset();
		String requestedSOPClassUID = "1.2.840.10008.5.1.1.1";
		int dataSetType = 257;
		short actionTypeID = 1; 
		PMNActionRequestCommandMessage cmdMsg = new PMNActionRequestCommandMessage(
				requestedSOPClassUID,dataSetType, 
				m_SessionInstanceUID,
				actionTypeID);

		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(),null);
		m_Association.waitForCommandPDataPDUs();
		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for FilmSession N_ACTION");
		}
		if (m_ReceivedDataHandler.hasDataSet()) 
		{
			m_Association.waitForDataPDataPDUs();
		}
	}
	
	
	//FilmSession_N_DELETE
	private void filmSession_N_DELETE() throws Exception 
	{

		// Deletes the film session created earlier, the last step before release; status and data
		// set handling match N-ACTION.
		m_ReceivedDataHandler.reset();
		String requestedSOPClassUID = "1.2.840.10008.5.1.1.1";
		
		
		PMNDeleteRequestCommandMessage cmdMsg = new PMNDeleteRequestCommandMessage(
				requestedSOPClassUID, m_SessionInstanceUID);

		m_Association.send(m_PresentationContextID, cmdMsg.getBytes(),null);
		m_Association.waitForCommandPDataPDUs();
		
		if (m_ReceivedDataHandler.wasSuccessful() == false) 
		{
			throw new Exception("Failed to get response message for FilmSession N_DELETE");
		}
		if (m_ReceivedDataHandler.hasDataSet()) 
		{
			m_Association.waitForDataPDataPDUs();
		}
	}

	/**
	 * Records the outcome of one request and response; callers reset it before each send so a
	 * stale success flag or attribute list from the previous step is not read.
	 */
	private class PrintMsgResponseHandler extends CompositeResponseHandler
	{
			private boolean m_Done = false;
			private AttributeList m_AttributeList;
			private boolean m_HasDataSet;
			private int m_Status = 0;
			
			PrintMsgResponseHandler(int debugLevel) 
			{
				super(debugLevel);
				allowData = true;
			}

			@Override
			protected void evaluateStatusAndSetSuccess(AttributeList list) 
			{
				m_AttributeList = list;
				// A missing CommandDataSetType defaults to -1 and counts as a data set present;
				// only 0x101 means none follows.
				int dataSetType = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.CommandDataSetType, -1);
				if (dataSetType == 0x101) 
				{
					m_HasDataSet = false;
				} else 
				{
					m_HasDataSet = true;
				}
				// A missing Status defaults to 0xffff and fails; 0, 0x0107 and 0x0116 are all
				// accepted as success.
				m_Status = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Status, 0xffff);
				success = (m_Status == 0 || m_Status == 0x0107 || m_Status == 0x0116);

			}

			@Override
			protected void makeUseOfDataSet(AttributeList list) 
			{
				// Replaces the command list, so after a data set wait getAttributeList returns the
				// data set.
				m_AttributeList = list;
			}

			@Override
			public void setDone(boolean done) 
			{
				super.setDone(done);
				// m_Done is set true whatever value is passed in.
				m_Done = true;
			}

			public boolean hasDataSet() 
			{
				return (m_HasDataSet);
			}

			public AttributeList getAttributeList() 
			{
				return (m_AttributeList);
			}

			/**
			 * success is the inherited flag; m_Status is not cleared and keeps its last value.
			 */
			public void reset() 
			{
				m_Done = false;
				m_AttributeList = null;
				m_HasDataSet = false;
				success = false;

			}
	}
	

	/**
	 * Manual run: reads a TIFF file, wraps it as a decoded image, prints it portrait at
	 * magnification 1.0 to a fixed AE and writes the image back out as TIFF.
	 */
	public static void main(String []args)
	{
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(1);
		imageInfo.setImageSource(1);
		File file = new File("c:/temp/frames/100_8.tif");
		
		BufferedImage bimage  = null;
		
		try
		{
			bimage = ImageIO.read(file);
		}catch ( Exception e )
		{
			System.out.println("Failed to read " + file.getAbsoluteFile() + "\n" + e );
			return;
		}
		
		CImage cimage = new CImage(imageInfo,null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.setImage(bimage);
		String callingAETitle = "ROMEXIS";
		String calledAETitle = "MERGE_PRINT_SCP";
		String hostName = "localhost";
		int port = 104;
		// These assignments replace the called AE title, host and port set just above, so only
		// these values are used.
		calledAETitle = "KODAK1860";
		hostName =  "192.168.0.232";
		port = 5040;
		
		DicomAe ae = new DicomAe();
		ae.setAeTitle(calledAETitle);
		ae.setHostName(hostName);
		ae.setPortNumber(port);
		CDicomAe cae = new CDicomAe(ae,null);
		
		DcmPrint prnt = new DcmPrint();
		try
		{
			prnt.printImage(cdimage,"PORTRAIT",1.0,cae,callingAETitle);
		}catch(Throwable e)
		{
			System.out.println("print failed\n" + e);
			return;
		}
		
		
		try
		{
			// Runs only after a successful print, since a print failure returns before this point.
			bimage = cdimage.getOrigImage();
			ImageIO.write(bimage,"tif",new File("c:/temp/100_8_out.tif"));
		}catch ( Exception e )
		{
			System.out.println("Failed to read " + file.getAbsoluteFile() + "\n" + e );
			return;
		}
		
	}
}
