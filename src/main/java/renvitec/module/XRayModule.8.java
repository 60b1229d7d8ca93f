package renvitec.module;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.CloudTools;
import belsatec.cloud.ICloudServices;
import belsatec.cloud.ICloudSteward;
import belsatec.cloud.TaskProg;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.cam.IRMIEventListener;
import renvitec.tools.ImgExporter;
import renvitec.ui.MainImageFrame;

import vallanix.cloud.CloudConnector;
import ralradex.res.RxText;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import zendania.rmissl.RMISSLClientSocketFactory;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,IImgOverviewListener, ICloudSteward
{
	protected IRxApplication m_App;
    protected IImagingProxy  m_ImagingProxy;
    
	public CLocalSettings  m_CLocalSettings;
	
	protected MainImageFrame m_ImageFrame;

	private ICloudServices m_CloudServices;
	
	IRMIEventListener m_RMIEventListener = null;

	/** References to the current worklist entry */
    public CWorklistEntry  m_WorklistEntry;

	/** Reference to the user */
	protected CUser   m_CUser;
	
	/** Reference to the selected patient */
	protected CPatient    m_CPatient;
	
	/** Client workstation */
	private Device    m_ClientWorkstation;

	public void writeCloudImageInfoFile(CDecodedImage cdimage,String format,CPatient cpatient,String infoFileWithoutSuffix,boolean anonymize,String caseDescription)
    {
      
        CPerson operator=m_CUser.getCPerson();
        String infofilePath=infoFileWithoutSuffix+".txt";
        RxLogWriter.writeLogMsg("Cloud: Writing info file "+infofilePath);
    	ImgExporter.writeInfoFile(cdimage,format,cpatient,operator,infofilePath,anonymize,caseDescription);
    }
	   
	public void exportDicomImageForCloudViewer(CDecodedImage cdImage,File targetImgFolder,String fileName) {
		ImgExporter.exportDicomImageForViewer(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings,m_CUser,m_App,cdImage,targetImgFolder.getPath(),fileName);
	}

	public void processCloudUpload(final String zipFilePath, 
			                       final int fileType,
			                       final String caseId,
			                       final boolean includeViewer,
			                       final boolean sendAsViewerImage,
			                       final boolean anonymize,
			                       final String encrypterKey,
			                       final String receiverEmail, 
			                       final CloudCaseParams encParams)
	{
		Thread sendThread = new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					m_CloudServices.subscribeConnection();
					
					File  zipFile = new File(zipFilePath);
					
					TaskProg m_taskProg=new TaskProg();
					m_taskProg.setFileName(zipFile.getName());
					m_taskProg.setCloudProcessLimits(5,99);
					m_taskProg.execute();
					m_CloudServices.addTask(m_taskProg);

					String logFile = zipFilePath+".log";
					RxLogWriter.openLogFile(logFile,false);
					
					if(includeViewer)
					{//First create the image zip, then add the viewer and the image zip to the package zip
						boolean includeViewerBool=false;
						boolean sendAsViewerImageBool=true;
					 
						String folder=CloudTools.getZipAssemblyFolder()+caseId;
						String viewerZipFilePath=folder+FileTools.getFileSeparator()+zipFile.getName(); 
						m_taskProg.setNonCloudProgress(2);						 
						CloudTools.createZipFile(caseId,viewerZipFilePath,includeViewerBool, sendAsViewerImageBool, encrypterKey,true,encParams);
					 
					 //Check and Get the viewer
						File prv= new File(folder+FileTools.getFileSeparator()+"Romexis_Viewer.exe");
						if(!prv.exists())
						{//Export the viewer into the case folder
	                       RxLogWriter.writeLogMsg("Cloud: Exporting viewer");
                           ExportTools.exportWithViewer(XRayModule.this,folder,m_App,null, 0, 1,true,"en", false);
						}
						//Add the image zip file to the viewer folder
						File sourceImageszip=new File(viewerZipFilePath);
						File targetImagesFolder=new File(folder+FileTools.getFileSeparator()+"images");
						File targetImagesFolderZip=new File(folder+FileTools.getFileSeparator()+"images"+FileTools.getFileSeparator()+zipFile.getName());
						
						if(!targetImagesFolder.exists())
							targetImagesFolder.mkdirs();
						
						if(sourceImageszip!=null&&sourceImageszip.exists())
						{
							FileTools.copyFile(sourceImageszip,targetImagesFolderZip);
							if(!sourceImageszip.delete())
							{
								RxLogWriter.writeLogMsg("Cloud: Viewer images temp zip file delete failed.");
							}
							//Delete the folder required for viewer images zipping
							File caseFolderTemp=new File(folder+FileTools.getFileSeparator()+caseId);
							if(!FileTools.deleteAllFiles(caseFolderTemp))
							{
								RxLogWriter.writeLogMsg("Cloud: Viewer case images temp folder content delete failed.");
							}
						}
					    m_taskProg.setNonCloudProgress(3);	
						RxLogWriter.writeLogMsg("Cloud: Creating zip file "+zipFilePath);
						File inFolder=new File(CloudTools.getZipAssemblyFolder()+caseId);
						CloudTools.createUncryptedZip(zipFilePath,inFolder);
					}
					else
					{
						m_taskProg.setNonCloudProgress(4);	
						RxLogWriter.writeLogMsg("Cloud: Creating zip file "+zipFilePath);
						CloudTools.createZipFile(caseId,zipFilePath,includeViewer, sendAsViewerImage, encrypterKey,true,encParams);
					}
					
					
   			        String container = m_CloudServices.getContainerName();
					
					String sendFileName=null;
					
					//Find the last '.'
					int numSuff=zipFilePath.lastIndexOf(".");
					String fileNamebase=zipFilePath.substring(0,numSuff);
					
					int fileNums=fileType-(fileType/100)*100;
					for(int i=0;i<=fileNums;i++) {
						if(i==0) {
						    sendFileName=fileNamebase+".zip";
						} else {
							if(i>0 && i<10) {
							   sendFileName=fileNamebase+".z0"+Integer.toString(i);
							} else {
							   sendFileName=fileNamebase+".z"+Integer.toString(i);
							}
						}
						
						File sendFile = new File(sendFileName);
						
						m_taskProg.setFileSize((int)sendFile.length());
						
					    m_taskProg.setNonCloudProgress(5);	
						RxLogWriter.writeLogMsg("Cloud: Exporting file "+sendFileName);
						int nRes = m_CloudServices.exportFileWS(sendFileName, fileType,i,container,m_taskProg,includeViewer|| sendAsViewerImage);
	   
						if(nRes == 200)
						{
							m_taskProg.setNonCloudProgress(100);	
						}
						else
						{
							m_taskProg.cancel(true);
							showCloudError(nRes);
						}
						
						if(includeViewer|| sendAsViewerImage)
						{
							String sender = m_CloudServices.getUserName();
							String subject = "Viewer_Key";
							String message = "Key string of viewer package: "+encrypterKey; // Here we add additional password info for encrypted sendings
						
							//Send the key to the receiver
							nRes = m_CloudServices.sendEmail(receiverEmail,subject,message,sender,sendFileName);
						}
						
						if(sendFile != null)
						{
							RxLogWriter.writeLogMsg("Cloud: Deleting file: "+sendFileName);
							boolean bSucc = sendFile.delete();
							if(!bSucc)
								RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
						}
					
					}
					
					File zipfolder=new File(CloudTools.getZipAssemblyFolder()+caseId);
				    RxLogWriter.writeLogMsg("Cloud: Deleting folder: "+zipfolder.getAbsolutePath());
				    if(!FileTools.deleteAllFiles(zipfolder))
				    	RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
				    
				    boolean extractFolder=false;
				    File xmlfile=new File(CloudTools.createXMLPathName(zipFile.getName(),extractFolder));
				    RxLogWriter.writeLogMsg("Cloud: Deleting file: "+xmlfile.getAbsolutePath());
				    if(!xmlfile.delete())
				    	RxLogWriter.writeLogMsg("Cloud: Deleting FAILED");
				} 
				catch (Exception e) 
				{
					e.printStackTrace(System.out);
				} finally {
					m_CloudServices.unSubscribeConnection(false);
				}
			}
		};
		sendThread.start();		   
	}

	private static void showCloudError(int nRes)
	{
		final String HTML_BEGIN="<html>";
		final String HTML_END="</html>";
		final String HTML_BR = "<br />";
		
		if(nRes == 500)
		{
			JOptionPane.showMessageDialog(null, HTML_BEGIN+ ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" +Integer.toString(nRes)+"). " + 
            		ResBase.L_TRY_AGAIN_LATER + HTML_END, ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Upload failed. Internal server error "+nRes);
		}
		else if(nRes == 503)
		{
			JOptionPane.showMessageDialog(null, HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" +RxText.E_ERROR+" "+Integer.toString(nRes)+")." + HTML_BR +
            		ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END, ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Upload failed. Service unavailable "+nRes);
		}
		else
			CloudConnector.cloudAuthentFailed(nRes);
	}
	
	
	public volatile boolean m_IntraCamActive = false;

	/** IntraCam process */
	Process m_IntraCamProcess;
	
	volatile boolean m_IntraCamLaunching = false;
	
	/**
	 * Runs the intra cam launcher and stores the captured images. Sends optional MPPS messages
	 * when MPPS is enabled and a worklist entry is selected.
	 */
	public void onCaptureCamThread()
	{
		
	    CDicomAe cAe = null;
	    boolean m_MppsEnabled=false;
	    CStudy cStudy=null;//Stays null here
	    MppsSenderThread m_MppsSenderThread=null;
	    CSeries cSeries = null;
		
		// PerformedProcedureStep for the MPPS messages
		PerformedProcedureStep m_PerformedProcedureStep=null;
		
		try
		{
			m_IntraCamLaunching = true;
			int port = 6910;
			port = CLocalSettings.getIntVal(44, port);
			String filename = "IntraCamExe.jar";
			if(UITools.isMac() )filename = "IntraCamQTExe.jar";
			URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
			String urlstring = location.toString();
			boolean webstart = false;
			if(urlstring.toLowerCase().startsWith("http"))
			{
				System.out.println("XRayModule:onCaptureCam:WebStart detected, check for "+filename);
				urlstring = urlstring.replaceFirst("Romexis.jar", filename); //bring the related jar to same dir
				File local = new File(System.getProperty("java.io.tmpdir")+filename);
				new File(System.getProperty("java.io.tmpdir")+"intracam.ini");
				filename = local.getAbsolutePath();
				System.out.println("XRayModule:onCaptureCam:downloading "+filename + " to temp from:"+urlstring);
				FileTransfer tf = new FileTransfer();
				tf.download(new URL(urlstring), local);
				if(!UITools.isMac() )
				{
					local = new File(System.getProperty("java.io.tmpdir")+"intracamJ.dll");
					urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
					tf.download(new URL(urlstring), local);
					local = new File(System.getProperty("java.io.tmpdir")+"intracam.dll");
					urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
					tf.download(new URL(urlstring), local);
					local = new File(System.getProperty("java.io.tmpdir")+"intracam.ini");
					urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
					tf.download(new URL(urlstring), local);
				}
				webstart = true;
			}
			String tempdir = System.getProperty("java.io.tmpdir");
			String execs = "";
			LinkedList<String> args = new LinkedList<String>();
			if(!UITools.isMac())
			{
                String jvmCmd = RxClientTools.get32bitJavaCmd();
                if(jvmCmd == null)jvmCmd = "java";
				if(webstart)
				{
					execs = "cmd /C cd "+tempdir+" & ";
					execs += jvmCmd +" -Xmx300m -jar "+filename+ " "+port +" "+RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
				}
				else
				{
				    args.add(jvmCmd);
				    args.add("-Xmx300m");
				    args.add("-jar");
				    args.add(filename);
				    args.add(""+port);
				    args.add(""+RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
				}
			}
			else
			{
				String jvmCmd = "java";
				if(webstart)
				{
					execs = "cmd /C cd "+tempdir+" & ";
					execs += jvmCmd +" -Xmx300m -jar "+filename+ " "+port;
				    
				}
				else
				{
				    args.add(jvmCmd);
				    args.add("-d32");
				    args.add("-Xmx300m");
				    args.add("-jar");
				    args.add(filename);
				    args.add(""+port);
				}
			}
			int value = RxSettings.getGN(192, 0);
			m_MppsEnabled = (value == 1);
			if(m_WorklistEntry==null) m_MppsEnabled=false;
			if (m_MppsEnabled)
			{
				System.out.println("Sending DICOM MPPS messages");
				cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
				if(cAe == null)
				{
					RxLogWriter.writeLogMsg("MPPS enabled but AE not defined!");
					return;
				}
				Series series = new Series();				
				series.setSeriesNumber(10);
				if(cStudy != null) series.setStudyID(cStudy.getStudy().getStudyID());
				String sopInstanceUIDSeries = DicomTools.generateUID(m_CPatient.getPersonID());
				series.setSeriesInstanceUID(sopInstanceUIDSeries);
				int date = RxTimeTools.getDateInt();
				int time = RxTimeTools.getTimeInt();
				series.setSeriesDate(date);
				series.setSeriesTime(time);
				series.setModality("XC");
				cSeries = new CSeries(series);
				
				RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
				m_PerformedProcedureStep = new PerformedProcedureStep();
				
				if(m_MppsSenderThread != null) m_MppsSenderThread.interruptThread();
				int clientWsID = this.m_ClientWorkstation.getDeviceID();
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, 
						m_WorklistEntry,cStudy, cSeries, clientWsID, cAe,m_CLocalSettings);
				m_MppsSenderThread.startThread();				
			}
			m_IntraCamActive = true;
			m_IntraCamLaunching = false;
			if(webstart)
			{
				m_IntraCamProcess = Runtime.getRuntime().exec(execs);
			}
			else
			{
			  m_IntraCamProcess = new ProcessBuilder(args).start();
			}
			System.out.println("XRayModule:onCaptureCam:starting intracam process:");
			System.out.println(execs);
			try
			{
				Thread.sleep(1000); //wait a bit
				Registry registry = LocateRegistry.getRegistry("127.0.0.1",port,new RMISSLClientSocketFactory());
				Remote remote = registry.lookup("ROMEXIS_INTRACAM");
				System.out.println("XRayModule:onCaptureCam:remote:"+remote.getClass().getName());
				m_RMIEventListener = (IRMIEventListener) remote;
				m_RMIEventListener.eventReceived(8); //show
			}
			catch(Exception exx)
			{
				System.out.println("XRayModule:onCaptureCam:error looking up remote in registry1:"+exx);
				try
				{
					Thread.sleep(10000); //wait a bit
					Registry registry = LocateRegistry.getRegistry("127.0.0.1",port,new RMISSLClientSocketFactory());
					Remote remote = registry.lookup("ROMEXIS_INTRACAM");
					System.out.println("XRayModule:onCaptureCam:remote:"+remote.getClass().getName());
					m_RMIEventListener = (IRMIEventListener) remote;
				}
				catch(Exception exxz)
				{
					System.out.println("XRayModule:onCaptureCam:error looking up remote in registry:"+exxz);
					exxz.printStackTrace(System.out);
				}
			}
			m_IntraCamProcess.waitFor(); //wait until ends
			System.out.println("XRayModule:onCaptureCam:intracam process ended");
			m_IntraCamActive = false;
			m_RMIEventListener = null;
			byte[] buf;
			int blen;
			blen =  m_IntraCamProcess.getInputStream().available();
			if(blen > 0)
			{
				buf = new byte[blen];
				m_IntraCamProcess.getInputStream().read(buf);
				System.out.write(buf);
			}
			blen =  m_IntraCamProcess.getErrorStream().available();
			if(blen > 0)
			{
				buf = new byte[blen];
				m_IntraCamProcess.getErrorStream().read(buf);
				System.out.write(buf);
			}
			
			//read images
			int imageno = 0;
			AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
			String szUSBserialNumber=null;
			while(true)
			{
				BufferedImage image = null;
				try
				{
					String path = FileTools.getTempDir()+"PmIntraCam"+imageno+".png";
					image = ImageIO.read(new File(path));
					new File(path).delete();
					
					File folder = new File(FileTools.getTempDir());
					String strBegin = "PmIntraCam_";
					LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
					if( tempFiles != null && tempFiles.size() > 0){
					    for(int i=0; i<tempFiles.size(); i++){
					    	File file = tempFiles.get(i);
					    	String strName = file.getName();
					    	//Parse the serial number
					    	String strBegin1 = "_";	//The begin is "_", the end is ".", e.g., "PmIntraCam_12345678.png"
					    	String strEnd = "\\.";
					    	szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, strBegin1, strEnd);
					    	if(szUSBserialNumber == null)	System.out.println("Could not find/parse USB serial number");
					    	else	System.out.println("Serial number: "+szUSBserialNumber);
					    	file.delete();
					    }
				    }
				}
				catch(Exception e)
				{
					System.out.println("XRayModule:onCaptureCam:no image from intracam:"+e); //no more images
					break;
				}
				if(image != null)
				{
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setBitDepth(ImageTools.getBitDepth(image));
					imageInfo.setImageFormat("jpg");
					if(m_CPatient != null)
					    imageInfo.setPatientID(m_CPatient.getPersonID());
					if(m_CUser != null)
                        imageInfo.setUpdatedBy(m_CUser.getPersonID());
					imageInfo.setImageType(4);
					imageInfo.setImageSource(2);
					LinkedList imageParams = null;
					new LinkedList<Integer>();
					try 
					{
							byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
                            //create new CImage:
                            CImage capturedImage = new CImage(imageInfo, arrImage);
                            if(m_CUser != null)
                            {
                                capturedImage.replaceAttribute(23, m_CUser.getPersonID());                                
                                imageInfo.setOperatorID(m_CUser.getPersonID());
                            }
                            if(szUSBserialNumber != null)
                            	capturedImage.replaceAttribute(19, szUSBserialNumber);							
							boolean returnData = false;
							CStudy cstudy = null;
							 capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy,
							                                          capturedImage,
							                                          arrImage,
							                                          m_ClientWorkstation.getDeviceID(), 
							                                          false);
							CDecodedImage cdimage = new CDecodedImage(capturedImage);
							cdimage.setImage(image);
							capturedImages.add(cdimage);	
							if (m_MppsEnabled)
								cSeries.addImage(cdimage);
					} 
					catch (Throwable e) 
					{
						e.printStackTrace(System.out);
						JOptionPane.showMessageDialog(this,
								"Failed to save image\n" + e.getMessage(),
								ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);						
					}
				} //end if image != null;
				imageno++;
			}
			if(!capturedImages.isEmpty())
			{
				boolean studyView = false;
				setCapturedImages(capturedImages, null, studyView, 2);
			}
			
		}
		catch(Exception cx)
		{
			cx.printStackTrace(System.out);
			m_IntraCamLaunching = false;
		}
		
		if (m_MppsEnabled)
		{
			if(m_MppsSenderThread != null) m_MppsSenderThread.interruptThread();
			String discontinuationCode = null;
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, 
					m_CPatient, m_WorklistEntry,cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe,m_CLocalSettings);			
			m_MppsSenderThread.startThread();
		}		
		
		
	}

	
}
