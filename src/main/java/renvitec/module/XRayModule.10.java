package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

import pelvanex.TwainSource;

public class XRayModule
   extends             RxPanel
   implements           IRxImagingModule
                         ,IImagingServices
                         ,IImgOverviewListener 
                         ,ICloudSteward
{

   private IResourceProxy m_ResourceProxy;
   protected          Frame                      m_MainFrame      ;
   public    CLocalSettings           m_CLocalSettings      ;
   protected          CPatient                     m_CPatient    ;

   // TWAIN variables
   Process m_TWAINProcess;
   Thread  m_scannerThread;

   
   @SuppressWarnings("deprecation")
   public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts)
   {

      CUser au = authorizedForTWAIN();
      if (au == null) return;

      m_bCalledByPmBridge = bCalledByPmBridge;
      m_TWAINProcess = null;

      boolean showLaunchDialog;
      boolean autoImport, waitForClose, preferMemxfer;
      if (ts != null) {
         int defaultVal = CLocalSettings.getIntVal(85,1);
         showLaunchDialog = (ts.getIntSetting(6, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(80,0);
         autoImport = (ts.getIntSetting(1, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(83,0);
         waitForClose = (ts.getIntSetting(4, defaultVal).intValue()!=0);
         defaultVal = CLocalSettings.getIntVal(84,0);
         preferMemxfer = (ts.getIntSetting(5, defaultVal).intValue()!=0);
       }
       else {
          showLaunchDialog = (CLocalSettings.getIntVal(85,1)!=0);
          autoImport = (CLocalSettings.getIntVal(80,0)!=0);
          waitForClose = (CLocalSettings.getIntVal(83,0)!=0);
          preferMemxfer = (CLocalSettings.getIntVal(84,0)!=0);
       }


      final String td = System.getProperty("java.io.tmpdir");
      String fileNames = null;

      if (!getTwaintempFiles(td, autoImport)) return;

      m_scannerThread = new Thread(new Runnable()
      {
        public void run()
        {
 
      try {
      String fileNames = null;
      String lpo = System.getProperty("java.library.path");
      String cp = System.getProperty("java.class.path");

      StringBuffer sb = new StringBuffer(lpo.length());
      for (int i = 0; i < lpo.length(); i++) {
          if ( lpo.charAt( i ) != '"' )
          {
              sb.append( lpo.charAt( i ) );
          }
      }  
      cp = sb.toString();

          File f = new File (td + "twainfiles.txt");
          f.delete ();

          String filename = "TwainLoader.jar";
          URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
          String urlstring = location.toString();

          boolean webstart = false;
          if (urlstring.toLowerCase().startsWith("http")) {
              System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
              // the loader and its dependencies are expected in the same directory on the server
              // and are downloaded to the temp folder
              urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");
              File local = new File(System.getProperty("java.io.tmpdir") + "TwainLoader.jar");
              File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
              File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
              filename = local.getAbsolutePath();
              if (!local.exists() || !local2.exists() || !local3.exists()) {
                  // download
                  System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + urlstring);
                  FileTransfer tf = new FileTransfer();
                  tf.download(new URL(urlstring), local);
                  local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
                  urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
                  tf.download(new URL(urlstring), local);
                  local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                  urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
                  tf.download(new URL(urlstring), local); 
                  local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
                  urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
                  tf.download(new URL(urlstring), local); 
              }
              webstart = true; 
          }
          String tempdir = System.getProperty("java.io.tmpdir");

          //  Start the scanner
          // force a 32 bit Java even if running on 64bit platform
          String jvmCmd = RxClientTools.get32bitJavaCmd();
          if (jvmCmd == null) jvmCmd = "java";
          String execs = "";
          int nPersonID = m_CPatient.getPersonID();
          LinkedList<String> args = new LinkedList<String>();
          if (webstart) {
              execs = "cmd /C cd " + tempdir + " & ";
              execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar waitforclose=" + waitForClose + " prefermemxfer=" + preferMemxfer  + " patid=" + nPersonID;
              args.add(execs);
          }
          else {
              args.add(jvmCmd);
              args.add("-Xss10m");
              args.add("-Xmx300m");
              args.add("-jar");
              args.add("TwainLoader.jar");
              args.add("waitforclose=" + waitForClose);
              args.add("prefermemxfer=" + preferMemxfer);
              args.add("patid=" + nPersonID);
              if (ts != null) {
                 args.add("\"setsource=" + ts.getManufacturer() + "," + ts.getProductFamily() + "," + ts.getProductName() + "\"");
              }
          }
          ProcessBuilder pb = new ProcessBuilder(args);

          if (webstart)
              m_TWAINProcess = Runtime.getRuntime().exec (execs);
          else
              m_TWAINProcess = pb.start();
          System.out.println("XRayModule:onTwainAcquire:starting scanner process");
          for (String arg : args) 
              System.out.println(arg);
          m_TWAINProcess.waitFor ();
          System.out.println("XRayModule:onTwainAcquire:scanner process ended");
          int blen = m_TWAINProcess.getInputStream().available();
          if (blen > 0) {
             byte[] buf = new byte[blen];
             m_TWAINProcess.getInputStream().read(buf);
             System.out.write(buf);
          }
          blen = m_TWAINProcess.getErrorStream().available();
          if (blen > 0) {
             byte[] buf = new byte[blen];
             m_TWAINProcess.getErrorStream().read(buf);
             System.out.write(buf);
          }

          f = new File (td + "twainfiles.txt");
          if (f.exists() && f.length() > 0) {
             FileReader fr = new FileReader(f);
             BufferedReader br = new BufferedReader(fr);
             fileNames = br.readLine();
             System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);
             try { br.close(); fr.close(); } catch (Exception ee) {}
             f.delete();
          }
          else {
             System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
          }
          if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
             m_ScannerDialog.dispose();
             m_ScannerDialog = null;
          }

          fetchTWAINFiles(fileNames, autoImport, ts);
      }

        catch(Throwable e) {
            RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
        }
      finally
      {
        if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
          m_ScannerDialog.dispose();
          m_ScannerDialog = null;
          m_TWAINScanning = false;
        }      
      }
    }
  });



   new Thread(new Runnable()
   {
     public void run()
     {
         System.out.println("Fetchprocess started...\r\n");
      File folder = new File(td);
      String strBegin = "twainfiles_";
      boolean bSecondCheck = true;
      Integer ret = null; 
      
      while (m_bTwainProcess && bSecondCheck)
      {
      try
      {
         LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
         if (tempFiles != null && tempFiles.size() > 0)
         {
            String fileNames = null;               
            for (int i=0; i < tempFiles.size(); i++)
            {
               File f = tempFiles.get(i);
                 
               if (f.exists() && f.length() > 0) {
                  FileReader fr = new FileReader(f);
                  BufferedReader br = new BufferedReader(fr);
                  fileNames = br.readLine();
                  System.out.println("XRayModule:onTwainAcquire(fetch):fileNames:" + fileNames);
                  try { br.close(); fr.close(); } catch (Exception ee) {}
                  f.delete();
                         	Thread.yield();
                  fetchTWAINFiles(fileNames, autoImport);
               }
            }
         }
      }
      catch (Exception ex)
      {
      }
         try{
        	 Thread.yield();
            Thread.sleep(1000);
         }catch (InterruptedException ex){
      }
        if (!m_bTwainProcess)
         bSecondCheck = false;
        
        if (m_TWAINProcess != null )
        {  
          //check for scannerprocess ended 
          ret = null;
          try
          {
             ret = m_TWAINProcess.exitValue();
          }
          catch (Exception xx)
          {
          }          
          if (ret != null)
            m_bTwainProcess = false;
        }
      }
      
      if (m_bCalledByPmBridge){
        try
        {
           m_scannerThread.join();
        }
        catch (InterruptedException ex)
        {
        }      
      }
      
    	System.out.println("Fetchprocess ended\r\n");   
     }
    });   
      
      
      m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED,
                                          JOptionPane.INFORMATION_MESSAGE);
      m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
      m_ScannerDialog.setModal(true);
      hideButtons(m_ScannerDialog.getContentPane());

      m_TWAINScanning = true;
      m_bTwainProcess = true;

      if (showLaunchDialog) {
         m_scannerThread.start();
         m_ScannerDialog.setVisible(true);
      }
      else {
         m_scannerThread.start();
      }

      if (!m_scannerThread.isAlive() && m_TWAINProcess == null) {
          m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          // Fehler beim Starten des Scanners.
          m_bTwainProcess = false;
          return;
      }

      if (!showLaunchDialog) {
         while (true) { 
            Integer ret = null;
            try
            {
               ret = m_TWAINProcess.exitValue ();
            }
            catch (Exception ex)
            {
            }
            if (ret != null) {
               if (m_bCalledByPmBridge) {
                  try {
                     m_scannerThread.join();
                  } catch (InterruptedException ex) {
                  }
               }           
               m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               break;
            }
            try {
               Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
         }
      }
      
      
      else {
         Integer ret = null;
         try {
            ret = m_TWAINProcess.exitValue ();
         }
         catch (Exception ex) {
         }
         m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         if (ret == null) {
            System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");
            int i = JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT,
                                 ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (i == JOptionPane.OK_OPTION) {
               System.out.println("XRayModule:onTwainAcquire:Killing scanner process");
               final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
               m_Monitor.setMillisToDecideToPopup(0);
               m_Monitor.setMillisToPopup(0);
               m_Monitor.setProgress(1);
              
               Thread destroyThread = new Thread(new Runnable() {
                 public void run() {
                   int i = 1;
                   Integer ret = null;
                   do {
                     m_TWAINProcess.destroy();
                     ret = null;
                      try {
                         ret = m_TWAINProcess.exitValue ();
                         System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
                      }
                      catch (Exception ex) {
                      }
                      i+=5;
                      m_Monitor.setProgress(i);
                      if (ret == null) {
                           try {
                              Thread.sleep(500);
                           } catch (InterruptedException ex) {
                           }
                      }
                   } while (i < 100 && ret == null);

                   m_Monitor.close();
                 }
               });


               destroyThread.run();
            }
         }
         if (m_bCalledByPmBridge) {
               try {
                  m_scannerThread.join();
               } catch (InterruptedException ex) {
               }
         }           
         m_bTwainProcess = false;
      }
      m_TWAINScanning = false;

   }


   public boolean getTwaintempFiles(String td, boolean autoImport) {
      String fileNames = null;
      File folder = new File(td);
      String strBegin = "_pm_twain_";
      LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();
       
      LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
      if (tempFiles != null && tempFiles.size() > 0)
      {
         boolean bCurPat = false, bCurPatFound = false;
         int nID = m_CPatient.getPersonID();
         strBegin += Integer.toString(nID);
          
         int nFilesOther = 0, nFilesCur = 0;
         for (int i = 0; i < tempFiles.size(); i++)
         {
            bCurPat = false;
             
            File file = tempFiles.get(i);
            String szFullName = file.getName();
            if (szFullName.endsWith(".txt")) {
               continue;
            }
             
            if (szFullName.contains(strBegin)) {
                bCurPatFound = true;
                nFilesCur++;
                bCurPat = true;
                 
            } else {  // not current patient
               nFilesOther++;
               String strTemp = "";
               int nFound = szFullName.indexOf("_", 10);
               if (nFound > 0) {
                  strTemp = szFullName.substring(10,nFound);
                  int nIDOther = 0;
                  try {
                      nIDOther = java.lang.Integer.decode(strTemp);
                      java.lang.Integer iE = new java.lang.Integer(nIDOther);
                      llOtherIDs.add(iE);
                  }
                  catch (NumberFormatException ex) { /* not a patient id */ }
               } 
            }

            if (bCurPat && nFilesCur == 1)
               fileNames = td + ";" + szFullName;
            else if (bCurPat)        
               fileNames += szFullName;
            if (bCurPat)
               fileNames += ";";
         }
          
        String strMessage = new String();
        int iOption = JOptionPane.OK_OPTION;

        if (bCurPatFound && nFilesCur > 0) {
          Object options[] = {RxText.L_OK};
          try {
             strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur );
          } catch (IllegalFormatException ex) {
             strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\n" +
                    "Images are imported now. After that please start TWAIN scanning again!";
          }
          iOption = JOptionPane.showOptionDialog(null, strMessage,
               ResImg.L_TB_H_TWAIN_CAPTURE,
               JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
               null, options, options[0]);

           System.out.println("XRayModule:getTwaintempFiles: Import unsaved TWAIN images");
            try {            
               fetchTWAINFiles(fileNames,autoImport);
            }

            catch(Throwable e) {
               RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
               e.printStackTrace(System.out);
               JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        } // if bCurPatFound
         

        if (nFilesOther > 0 ) {
          Object options[] = {RxText.L_OK,RxText.L_CANCEL};
          AbstractList<CPatient> m_PatientList = null;
          boolean caseSensitive = false;
          Person person = new Person();
          CPatient cpatient;
          int lenOtherIDs = llOtherIDs.size();
          String strOtherExtIDs = "";
          int nPrevIDO = -1;
     
          for (int i = 0; i < lenOtherIDs; i++) {
              java.lang.Integer intID = llOtherIDs.get(i); 
              int nIDO = intID.intValue();
              if (nIDO == nPrevIDO)
                 continue;
              nPrevIDO = nIDO;
              person.setPersonID(nIDO);
              try {
                 m_PatientList = m_ResourceProxy
                      .selectCPatient(person, caseSensitive, null);
              } catch (Exception exx) {
                 System.out.println("Could not initialize patientlist\r\n");
                 return true;
              }
              int nPat = m_PatientList.size();
              cpatient = null;
              String strID = "";
              int PidUsage = RxSettings.getGN(52,0);

              if (nPat >= 0 && m_PatientList != null) {
                  for (int j = 0; j < nPat; j++) {
                     cpatient = m_PatientList.get(j);
                     strID = cpatient.getDispID(PidUsage);
                     strOtherExtIDs += "\"" + strID + "\" ";
                  }
              }

          }                
          try {
             strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs );
          } catch (IllegalFormatException ex) {
             strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\n" + 
                          "You may continue with this patient!";
          }
          if (lenOtherIDs > 0) {
              JOptionPane m_ScannerOption = new JOptionPane();
              iOption = JOptionPane.showOptionDialog(null, strMessage,
                      ResImg.L_TB_H_TWAIN_CAPTURE,
                      JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                      null, options, options[0]);

              if (iOption == JOptionPane.NO_OPTION) {
                  return false;
              } else
                  return true;
          }
        } // if nFilesOther

      }
      return true;
   }

      JDialog          m_ScannerDialog     ;
      boolean          m_TWAINScanning     ;
      boolean          m_bTwainProcess     ;
      boolean          m_bCalledByPmBridge ;
}
