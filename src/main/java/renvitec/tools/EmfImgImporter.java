package renvitec.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Properties;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFPanel;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;

import ralradex.tools.RxLogWriter;

/**
 * This class imports .emf image from cephalography tracing
 *
 */
class EmfImgImporter {

	/** Thumbnail image as byte array */
	private byte[] byteThumbnailImage = null;

	/**
	 * CONSTRUCTOR
	 */
	public EmfImgImporter() {

	}

	/**
	 * Imports EMF image file as byte array. 
	 * Returns the first byte array of the list, which is the preview image.
	 * @param uri EMF image file
	 * @return array of bytes containing converted EMF to PNG file
	 */
	public byte[] loadImageFile(File uri) {
		// Index 0 is always present in the returned list, but its element is null when the
		// conversion failed.
		return loadImageFile(uri, false).get(0);
	}
	
	/**
	 * Imports EMF image file as byte array. 
	 * @param uri EMF image file
	 * @param getThumbnailImage also create a thumbnail image
	 * @return list of bytes containing converted EMF to PNG file FIRST in list is preview, SECOND in list is thumbnail image
	 */
	public LinkedList<byte[]> loadImageFile(File uri, boolean getThumbnailImage){
		// Exceptions are caught and logged here, so the list is always returned; its first element
		// is null when conversion failed.
		System.out.println("Importing EMF image");
		
		// EMF image byte array (preview image)
		byte[] byteImage = null;
		byteThumbnailImage = null;
		
		// convert EMF image file to byte array
		FileInputStream finput = null;
		FileInputStream thumbnailInput = null;
		try{
			
			String srcFileName = uri.getAbsolutePath();
			finput = new FileInputStream(srcFileName);
			RxLogWriter.writeLogMsg("EMF image file stream imported.");
			
			// prep for loading
			EMFInputStream emfinput = new EMFInputStream(finput);
			RxLogWriter.writeLogMsg("File stream converted to EMF stream.");
			
			EMFRenderer emfRenderer = new EMFRenderer(emfinput);
			
			RxLogWriter.writeLogMsg("EMFRenderer initialized.");
			
			// create properties object
		    Properties properties = new Properties();
	
		    // create EMF panel
		    EMFPanel emfPanel = new EMFPanel();
		    emfPanel.setRenderer(emfRenderer);
		    emfPanel.setVisible(true);
		    
		    Thread thubmnailThread = null;
		    // A second renderer read from the same file, so that the thumbnail renders apart from
		    // the preview renderer.
		    thumbnailInput = new FileInputStream(srcFileName);
		    EMFRenderer thumbnailEmfRenderer = new EMFRenderer(new EMFInputStream(thumbnailInput)); // second renderer over the same file		    
		    if(getThumbnailImage){
		    	// prepare thumbnail image creation on another thread
		    	thubmnailThread = new ThumbnailImageCreator(byteThumbnailImage, thumbnailEmfRenderer);
			    thubmnailThread.start();
		    }

		    // target file type (PNG)
		    String targetType = "PNG";
		    ImageExportFileType exportFileType = new ImageExportFileType(javax.imageio.ImageIO.getImageWritersByFormatName( targetType ).next().getOriginatingProvider());
		    System.out.println("Chosen export type: " + exportFileType.getDescription());
		    		    
		    // converted image file stream
		    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
	   
		    // convert to target type
		    System.out.println("Starting conversion/export to bytearray stream...");
           	// The preview is exported on this thread while the thumbnail exports in parallel.
           	exportFileType.exportToFile(ostream, emfPanel, null, properties, "");
           	
           	// convert stream to byte array
           	byteImage = ostream.toByteArray();
           	           	
           	System.out.println("Conversion DONE, byteimage length: " + byteImage.length);
           	// Joining before byteThumbnailImage is read makes the worker's write to that field
           	// visible here.
           	if(thubmnailThread != null){
           		// wait for thumbnail image creation to finish
	           	thubmnailThread.join();
           	}
           	if(byteThumbnailImage != null){
           		System.out.println("Thumbnail byte image length: "+byteThumbnailImage.length);
           	}else{
           		System.out.println("Thumbnail byte image was null");
           	}
		}
		catch(Exception e){			
			// log error
			RxLogWriter.writeLogMsg("ERROR occurred while importing EMF file.");
			// log cause of exception if there is one
			Throwable cause = e.getCause();
			if(cause != null){
				RxLogWriter.writeLogMsg("Cause of error: " + cause.toString());
			}
			e.printStackTrace(System.out);
		}
		
		finally{
			// release the source file, opened once for each renderer; both read it whole when built
			for(FileInputStream input : new FileInputStream[]{finput, thumbnailInput}){
				if(input != null){
					try{
						input.close();
					}catch(Exception e){
						e.printStackTrace(System.out);
					}
				}
			}
		}
		
		// generate linkedlist of bytearrays, first preview image then thumbnail
		LinkedList<byte[]> byteImageList = new LinkedList<byte[]>();
		byteImageList.add(byteImage);
		// The thumbnail is added only when one was produced, so the list holds one or two entries.
		if(byteThumbnailImage!=null)
			byteImageList.add(byteThumbnailImage);
		
		// byteThumbnailImage is reset at the start of each call, so only a thumbnail produced by
		// this call is returned.
		RxLogWriter.writeLogMsg("Preview image conversion finished...");
		
		return byteImageList;		
	}
	
	/**
	 * This class creates a thubnail image byte-array
	 */
	public class ThumbnailImageCreator extends Thread{
		private byte[] byteThumbnail;
		private EMFPanel emfPanel;
		private EMFRenderer emfRenderer;
		
		public ThumbnailImageCreator(byte[] byteThumbnail, EMFPanel emfPanel){
			this.byteThumbnail = byteThumbnail;
			this.emfPanel = emfPanel;
		}
		
		/**
		 * The panel is left unset here, because run builds its own panel.
		 */
		public ThumbnailImageCreator(byte[] byteThumbnail, EMFRenderer emfRenderer){
			this.byteThumbnail = byteThumbnail;
			this.emfRenderer = emfRenderer;
		}
		
		/**
		 * Catches all exceptions; on failure byteThumbnailImage stays null.
		 */
		@Override
		public void run(){

			System.out.println("Importing EMF thumbnail image");
			try{
				// create properties object
			    Properties properties = new Properties();
			    
			    // create new EMF panel
			    emfPanel = new EMFPanel();
			    emfPanel.setRenderer(emfRenderer);
			    emfPanel.setVisible(true);
			    			    		    
			    // converted image file stream
			    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			    
			    // target file type (PNG)
			    String targetType = "PNG"; 
			    ImageExportFileType exportFileType = new ImageExportFileType(javax.imageio.ImageIO.getImageWritersByFormatName( targetType ).next().getOriginatingProvider());
			    System.out.println("Chosen export type for thumbnail: " + exportFileType.getDescription());
			    	           	
			    // convert to target type
	           	exportFileType.exportToFile(ostream, emfPanel, null, properties, "");
	           	
	           	// save as byte array
	           	byteThumbnailImage = ostream.toByteArray();
	           	
	           	RxLogWriter.writeLogMsg("Preview thumbnail for ceph tracing image generated.");
			}
			catch(Exception e){			
				// log error
				RxLogWriter.writeLogMsg("ERROR occurred while generating thumbnail for EMF file.");
				// log cause of exception if there is one
				Throwable cause = e.getCause();
				if(cause != null){
					RxLogWriter.writeLogMsg("Cause of error: " + cause.toString());
				}
				// print stack trace
				e.printStackTrace(System.out);
			}			
		}		
	}
}
