/*
 * Drives the external cdrecord and mkisofs programs as child processes to inspect the inserted
 * media, build an ISO image and burn it. init copies the tool files named by the base proxy into a
 * cdrtools folder under the system temp directory and sets m_cdrFolder. Every command path is
 * built from m_cdrFolder, so init needs to run before the other operations. checkDisk,
 * makeIsoImage and burnImageToCD read inherited settings such as m_scsiBus, m_enableLog,
 * m_volumeID and m_folderToBurn, and log or print the child's output line by line. getCDRDevices
 * runs its own init and a bus scan, then filters the listing down to device lines.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class WinBurner extends RxBurner
{
    /**
     * Evaluates to 20 × 1024 × 1024 = 20,971,520.
     */
    public static final long WIN_VOLUME_MAX_SIZE = 20*1024*1024;
    
    private Process m_pCDR=null;
    
    protected WinBurner(IBaseProxy baseProxy)
    {
        super(baseProxy);
    }
    
    @Override
    public boolean init()
    {
        // Clears the inherited cancel flag before fetching the tools, so init reports only whether
        // loadBurnerFiles succeeded.
        m_cancel = false;
        return loadBurnerFiles();
    }
    
    /**
     * Fetches each tool file's bytes from the base proxy and writes it under the temp cdrtools
     * folder, overwriting any copy from an earlier call; returns true only when every file was
     * written.
     */
    private boolean loadBurnerFiles()
    {
        boolean ok = false;
        try
        {
            LinkedList<String> filenames = m_BaseProxy.getBurnerFileNames();
            // A null or empty name list returns false before m_cdrFolder is set, so the folder
            // path keeps whatever value it had before.
            if(filenames==null||filenames.size()==0)
            {
            	RxLogWriter.writeLogMsg("RxBurner: loadBurnerFiles(): Could not find burner files");
                return false; 
            }
            
            // The folder name is appended directly to java.io.tmpdir with no separator inserted
            // between them, and the path ends in a separator so tool names can be concatenated
            // onto it.
            m_cdrFolder = System.getProperty("java.io.tmpdir")+"cdrtools"+File.separator;
            File fCDRFolder = new File(m_cdrFolder);
            // The result of mkdirs is not checked; an existing folder is simply reused.
            fCDRFolder.mkdirs();
            
            boolean readOnly = false;
            for(String name: filenames)
            {
                byte[] content = m_BaseProxy.getSysFile("tools/cdrtools/",name);
                FileTools.writeByteArr(m_cdrFolder+name,content,false);
            }
            
            // Reached only after the loop finishes; an exception partway through leaves earlier
            // files on disk and the method returns false.
            ok = true;
        }
        catch (Exception e)
        {
        	RxLogWriter.writeLogMsg("RxBurner: loadBurnerFiles(): Error: ",e);
        }
        return ok;
    }
    
    @Override
    public int checkDisk()
    {
        int type = 0; // no info
    	boolean empty = false;
        boolean erasable = false;
        
        try
        {
            int n=0;            
            // Starts with two slots, for the program and -minfo; e.g. with a configured bus and
            // logging on the array is {cdrecord, dev=X, -v, -minfo}, four entries.
            int cmdParamCount = 2;
            boolean deviceConfigured = false;
        	// A null bus or the value "AUTOMATIC" omits the dev= argument entirely, leaving device
        	// selection to cdrecord.
        	if(m_scsiBus!=null&&
        	   !m_scsiBus.equals("AUTOMATIC"))
        	    deviceConfigured=true;
            if(deviceConfigured)
                cmdParamCount++;
            if(m_enableLog)
                cmdParamCount++;
            
        	String[] startCmdCDR = new String[cmdParamCount];
        	startCmdCDR[n++] = m_cdrFolder+"cdrecord";
        	
        	if(deviceConfigured)
        	    startCmdCDR[n++] = "dev="+m_scsiBus;
        	
        	if(m_enableLog)
        	    startCmdCDR[n++] = "-v";
            startCmdCDR[n++] = "-minfo";
            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdCDR);
            // Merging stderr into stdout lets the single reader below see all output and keeps the
            // child from stalling on an unread error pipe.
            launcher.redirectErrorStream(true);
            
            Process pCDR = launcher.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));
            
            String line = null;
            int exitValue = -1;
            int timeCounter = 0;
            boolean finished = false;
            do
            {
                line = null;
                // ready() avoids blocking on readLine, so the loop can alternate between reading
                // output and checking whether the process has exited.
                if(reader.ready())
                    line = "CD-INFO  |  "+reader.readLine();
                if ( line != null )
                {
                    //Mounted media type: CD-R/DVD-ROM
                    if(line.matches(".*Mounted media type:.*CD.*"))
                        type = 1; // CD
                    else if(line.matches(".*Mounted media type:.*DVD[+]RW.*"))
                        type = 3; // DVD+RW
                    else if(line.matches(".*Mounted media type:.*DVD[+-]?.*"))
                        type = 2; // DVD
                    if(line.matches(".*disk status:.*empty.*"))
                        empty = true;
                    if(line.matches(".*Disk Is erasable.*"))
                        erasable = true;
                    
                    if(m_enableLog)
                    	RxLogWriter.writeLogMsg(line);
                    System.out.println(line);
                }
                else
                {
                    try
                    {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running; that is caught below and treated as "not finished yet".
                        exitValue = pCDR.exitValue();
                        finished = true;
                    }
                    catch (Throwable e)
                    {
                        Thread.sleep(100);
                        timeCounter++;
                        // timeCounter counts idle polls over the whole run and is never reset when
                        // output arrives, so 900 polls × 100 ms gives a limit of roughly 90 s in
                        // total.
                        if(timeCounter>=900)// about 90 s
                        {
                        	RxLogWriter.writeLogMsg("CD-INFO | Taking too long, stuck? Destroying process.");
                            pCDR.destroy();
                            // Because the final check keeps a type of 3 unchanged, a timed-out run
                            // returns 3.
                            type = 3;
                            break;
                        }
                    }
                }
            }while(!finished);
            
        }
        catch (Exception e)
        {
        	RxLogWriter.writeLogMsg("RxBurner: checkDisk(): Error: ",e);
        	e.printStackTrace();
        }
        // Example: a CD that is not empty ends with type 0, while 3 is returned whether or not an
        // empty status was seen.
        if(type!=3)
            if(!empty)
                type=0;
        RxLogWriter.writeLogMsg("CD-INFO  | Return type: "+type);
        return type;
    }
    
    @Override
    public int makeIsoImage(String targetIsoName)
    {
        // Result codes: 4 on success, 5 on failure or exception, 6 when mkisofs reports no space
        // left on the device.
        int ok = 5; // fail
        try
        {
            final int CMD_PARAMS = 10;
            String[] startCmdImg = new String[CMD_PARAMS];
            
            int n=0;
            startCmdImg[n++] = m_cdrFolder+"mkisofs.exe";
            startCmdImg[n++] = "-U";
            startCmdImg[n++] = "-V"+m_volumeID;
            startCmdImg[n++] = "-hfs";
            startCmdImg[n++] = "-input-hfs-charset";
            startCmdImg[n++] = "utf-8";
            startCmdImg[n++] = "-o";
            startCmdImg[n++] = targetIsoName;
            startCmdImg[n++] = "-RJ";
            // The folder to burn is the last argument; the image is written to targetIsoName.
            startCmdImg[n++] = changeFilenameSeparators(m_folderToBurn);
            
            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdImg);
            // mkisofs runs with the tools folder as its working directory.
            launcher.directory(new File(m_cdrFolder));
            launcher.redirectErrorStream(true);
            
            Process pImg = launcher.start();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(pImg.getInputStream()));
            String line;
            // All output is drained before waitFor, so the child cannot block on a full pipe while
            // this thread waits for it to exit.
            while((line=reader.readLine())!=null)
            {
                if(line.matches(".*mkisofs: No space left on device.*"))
                    ok=6; // no space left
                if(m_enableLog)
                	RxLogWriter.writeLogMsg("ISO-IMAGE  |  "+line);
                else
                    System.out.println(line);
            }
            reader.close();
            pImg.waitFor();
            int exitValue = pImg.exitValue();
            // A 6 set while reading wins over the exit code; otherwise only exit code 0 gives 4.
            if(ok!=6)
                if(exitValue==0)
                    ok=4; // success
                else
                    ok=5;
        }
        catch (Exception e)
        {
        	RxLogWriter.writeLogMsg("RxBurner: makeIsoImage(): Error: ",e);
        	e.printStackTrace();
        }
        return ok;
    }
    
    @Override
    public boolean burnImageToCD(boolean simulate)
    {
        boolean ok = false;
        try
        {
            
            int n=0;            
            // Seven fixed slots: program, fs=6m, gracetime=0, -sao, driveropts=burnfree, -dummy or
            // -eject, and the image path; dev= and -v each add one slot.
            int cmdParamCount = 7;
            boolean deviceConfigured = false;
        	if(m_scsiBus!=null&&
         	   !m_scsiBus.equals("AUTOMATIC"))
         	    deviceConfigured=true;
        	if(deviceConfigured)
        	    cmdParamCount++;
        	if(m_enableLog)
        	    cmdParamCount++;
        	
        	String[] startCmdCDR = new String[cmdParamCount];
            startCmdCDR[n++] = m_cdrFolder+"cdrecord";
            startCmdCDR[n++] = "fs=6m";
            if(deviceConfigured)
                startCmdCDR[n++] = "dev="+m_scsiBus;
            startCmdCDR[n++] = "gracetime=0";
            startCmdCDR[n++] = "-sao";
            startCmdCDR[n++] = "driveropts=burnfree";
            if(m_enableLog)
                startCmdCDR[n++] = "-v";
            // A simulated run passes -dummy and does not eject; a real run ejects the disc when
            // finished.
            if(simulate)
                startCmdCDR[n++] = "-dummy";
            else
                startCmdCDR[n++] = "-eject";

            // Always burns temp.iso from the tools folder, so it matches the output of
            // makeIsoImage only when that method was given this same path.
            startCmdCDR[n++] = changeFilenameSeparators(m_cdrFolder+"temp.iso");
            
            // The joined command carries a trailing space and exists only for the log line below.
            String startCmdString = "";
            for(String line:startCmdCDR)
                startCmdString+=line+" ";
        	RxLogWriter.writeLogMsg("RxBurner: CD-BURN | Burning with command "+startCmdString);
            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdCDR);
            launcher.redirectErrorStream(true);
            
            Process pCDR = launcher.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));
            
            String line = null;
            int exitValue = -1;
            boolean finished = false;
            // Same read-or-poll loop as in checkDisk, but with no idle limit: it polls every 100
            // ms until the process exits.
            do
            {
                line = null;
                if(reader.ready())
                    line = "CD-BURN  |  "+reader.readLine();
                if ( line != null )
                {
                    if(m_enableLog)
                    	RxLogWriter.writeLogMsg(line);
                    else
                        System.out.println(line);
                }
                else
                {
                    try
                    {
                        exitValue = pCDR.exitValue();
                        finished = true;
                    }
                    catch (Throwable e)
                    {
                        Thread.sleep(100);
                    }
                }
            }while(!finished);
            
            // Only exit code 0 counts as a successful burn.
            if(exitValue==0)
                ok = true;
            else
                ok = false;
            
        }
        catch (Exception e)
        {
        	RxLogWriter.writeLogMsg("RxBurner: burnImageToCD(): Error: ",e);
        	e.printStackTrace();
        }
        return ok;
    }
    
    
    @Override
    public LinkedList<String> getCDRDevices()
    {
        LinkedList<String> scsiDevices = new LinkedList<String>();
        try
        {
            // The tools are reloaded here and init's result is ignored; cleanUp in the finally
            // block runs whether or not the scan succeeds.
            init();
            
            final int CMD_PARAMS_CD = 2;
            String[] startCmdCDR = new String[CMD_PARAMS_CD];

            startCmdCDR[0] = m_cdrFolder+"cdrecord";
            startCmdCDR[1] = "-scanbus";
            
            ProcessBuilder launcher = new ProcessBuilder();
            launcher.command(startCmdCDR);
            // Unlike the other commands, stderr is not merged here, so only standard output lines
            // are parsed.
            Process pCDR = launcher.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));
            
            String line = null;
            LinkedList<String> output = new LinkedList<String>();
            while ( (line = reader.readLine()) != null)
            {
                System.out.println(line);
                output.add(line);
            }
            reader.close();
            
            // The output is fully read before waiting for the process, so the child can finish
            // writing its listing.
            pCDR.waitFor();
            
            scsiDevices = parseScanBusOutput(output);
            
        	RxLogWriter.writeLogMsg("RxBurner: Found following SCSI-devices: ");
        	for(String s:scsiDevices)
        	    RxLogWriter.writeLogMsg(s);
        }
        catch (Exception e)
        {
        	RxLogWriter.writeLogMsg("RxBurner: getCDRDevices(): Error: ",e);
        }
        finally
        {
        	cleanUp();
        }
        return scsiDevices;
    }
    
    /**
     * Keeps trimmed, non-blank lines that start with a digit and pass isValidScsiDevice,
     * preserving their order and trimmed text.
     */
    private LinkedList<String> parseScanBusOutput(LinkedList<String> output)
    {
        LinkedList<String> scsiDeviceStrings = new LinkedList<String>();
        for(String line:output)
        {
            String newLine = line.trim();
            if(newLine.length()>0)
            {
                Character c = newLine.charAt(0);
                if(Character.isDigit(c)&&isValidScsiDevice(newLine))
                    scsiDeviceStrings.add(newLine);
            }
        }
        return scsiDeviceStrings;
    }
    
    /**
     * Checks the text after the first ")": "0,0,0  0) 'ACME' 'DRIVE'" is accepted, while "0,1,0
     * 1) *" and lines whose remainder starts with HOST ADAPTOR are rejected; a line with no ")" is
     * also rejected.
     */
    private boolean isValidScsiDevice(String line)
    {
        boolean isValid = false;
        String[] notAccepted = {"*","HOST ADAPTOR"};
        int beginIndex = line.indexOf(")");
        if(beginIndex>=0)
        {
            String endLine = line.substring(beginIndex+1);
            endLine = endLine.trim();
            boolean tagFound = false;
            for(int i=0;i<notAccepted.length;i++)
            {
                if(endLine.startsWith(notAccepted[i]))
                {
                    tagFound = true;
                    break;
                }
            }
            if(tagFound)
                isValid=false;
            else
                isValid=true;
        }
        return isValid;
    }

}
