/*
 * Drives disc burning on macOS by launching the drutil and hdiutil command-line tools as child
 * processes and reading their output. The expected sequence starts with init, which resets the
 * cancel flag and recreates the temporary cdrtools folder. makeIsoImage then builds a hybrid
 * ISO/Joliet/HFS image from the folder set on the base class, and burnImageToCD writes that image
 * to disc. checkDisk parses drutil status lines to classify the loaded disc. The running burn
 * process is kept in a static field, so a later init or the burn's own finally block can destroy
 * one still running.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class MacBurner extends RxBurner
{
	/**
	 * 4 * 1024^3 = 4,294,967,296 bytes; RxBurner.getMaxVolumeSizeInBytes returns this on macOS.
	 */
	public static final long MAC_VOLUME_MAX_SIZE = 1024L * 1024L * 1024L * 4L;
	/**
	 * Static, so it is shared by every MacBurner instance; it is set while hdiutil burn runs and
	 * reset to null when that process exits or is destroyed.
	 */
	private static Process m_burnProcess;
	
	protected MacBurner(IBaseProxy baseProxy)
	{
		super(baseProxy);
	}
	
	@Override
	public boolean init()
	{
		m_cancel = false;
		// Kills a burn process left over from an earlier run before starting again.
		tryDestroyProcess();
		// The ISO written by makeIsoImage() and the image read by burnImageToCD both live under
		// this folder as temp.iso; its contents are wiped here so a stale image is not reused.
		m_cdrFolder = System.getProperty("java.io.tmpdir") + "cdrtools" + File.separator;
		File fCDRFolder = new File(m_cdrFolder);
		FileTools.deleteAllFiles(fCDRFolder);
		// Returns what mkdirs reports, which is false if the folder already exists or could not be
		// created.
		return fCDRFolder.mkdirs();
	}
	
	private void tryDestroyProcess()
	{
		if ( m_burnProcess != null )
		{
			RxLogWriter.writeLogMsg("MacBurner: Burn process left hanging, destroying it");
			try
			{
				m_burnProcess.destroy();
			}
			catch (Exception e)
			{ //.destroy() may throw an exception, let's only log it if this happens
				RxLogWriter.writeLogMsg("MacBurner: failed to destroy process.");
				e.printStackTrace();
			}
		}
		// Cleared even when destroy threw, so the next call does not try the same process again.
		m_burnProcess = null;
	}
	
	@Override
	public int checkDisk()
	{
		int type = NO_DISK_OR_NOT_EMPTY;
		boolean empty = false, erasable = false;
		try
		{
			int n = 0;

			int cmdParamCount = 2; // drutil status
			// AUTOMATIC, the base-class default, means no specific drive was chosen.
			boolean deviceConfigured = (m_scsiBus != null && (!m_scsiBus.equals("AUTOMATIC"))); // has CDR/DVD specified
			if ( deviceConfigured )
				cmdParamCount++;
			
			String[] startCmdCDR = new String[cmdParamCount];

			startCmdCDR[n++] = "drutil";
			startCmdCDR[n++] = "status";

			ProcessBuilder launcher = new ProcessBuilder();
			// copyOf keeps only the n filled entries, so the extra slot reserved when a device is
			// configured is dropped rather than passing a null element to the command.
			launcher.command(java.util.Arrays.copyOf(startCmdCDR, n));

			Process pCDR = launcher.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(pCDR.getInputStream()));
			BufferedReader reader2 = new BufferedReader(new InputStreamReader(pCDR.getErrorStream()));
			String line = null;
			int exitValue = -1;
			boolean finished = false;
			do
			{
				line = null;
				// ready() avoids blocking in readLine while drutil is still running; when nothing
				// is ready, the else branch polls for exit.
				if(reader.ready())
					line = "CD-INFO  |  " + reader.readLine();
				if(line != null)
				{
					// Order matters: a Type line containing CD anywhere wins first. For example,
					// Type: DVD+RW fails the CD test and matches the DVD+RW pattern, giving 3,
					// while Type: DVD-R falls through to DRIVE_HAS_DVD.
					if(line.matches(".*Type:.*CD.*")){
						type = DRIVE_HAS_CD;
					} else if(line.matches(".*Type:.*DVD[+]RW.*")){
						type = 3; // rewritable DVD+RW
					} else if(line.matches(".*Type:.*DVD[+-]?.*")){
						type = DRIVE_HAS_DVD;
					} 
					if(line.matches(".*Writability:.*blank.*")){
						empty = true;
					}
					if(line.matches(".*Writability:.*erasable.*")){
						erasable = true;
					}
					System.out.println(line);
				}
				else
				{
					try
					{
						// exitValue throws while the process is still alive, which sends control
						// to the 100 ms sleep and another pass of the loop.
						exitValue = pCDR.exitValue();
						finished = true;
					}
					catch(Throwable e)
					{
						Thread.sleep(100);
					}
				}
			}
			while(!finished);

		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("RxBurner: checkDisk(): Error: ", e);
			e.printStackTrace();
		}
		
		// only a rewritable DVD+RW or a blank disc is usable
		if (type != 3 && !empty) {
			type = NO_DISK_OR_NOT_EMPTY;
		}
		return type;
	}

	@Override
	public int makeIsoImage(String targetIsoName)
	{
		int ok = ISO_FAILED;
		try
		{
			// Ten fixed arguments, plus one slot for -verbose when logging is enabled.
			int CMD_PARAMS = 10;
			int extraParams = 0;
			if(m_enableLog)
			{
				extraParams++;
			}
			String[] startCmdImg = new String[CMD_PARAMS + extraParams];
			int n = 0;
			startCmdImg[n++] = "hdiutil";
			startCmdImg[n++] = "makehybrid";
			startCmdImg[n++] = "-o";
			startCmdImg[n++] = targetIsoName;
			startCmdImg[n++] = m_folderToBurn;
			startCmdImg[n++] = "-iso";
			startCmdImg[n++] = "-joliet";
			startCmdImg[n++] = "-hfs";
			startCmdImg[n++] = "-default-volume-name";
			startCmdImg[n++] = m_volumeID;
			
			if(m_enableLog)
			{
				startCmdImg[n++] = "-verbose";
			}
			
			ProcessBuilder launcher = new ProcessBuilder();
			launcher.command(startCmdImg);
			// Merging stderr into stdout lets one reader drain all output, so the tool cannot
			// stall on a full error pipe.
			launcher.redirectErrorStream(true);
			
			Process pImg = launcher.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(pImg.getInputStream()));
			String line;
			// Output is read to end of stream before waitFor; the exit code alone then decides
			// between ISO_SUCCESSED and ISO_FAILED.
			while ((line = reader.readLine()) != null)
			{
				if(m_enableLog)
				{
					RxLogWriter.writeLogMsg(line);
				}
				else
				{
					System.out.println(line);
				}
			}
			reader.close();

			pImg.waitFor();
			int exitValue = pImg.exitValue();
			if(exitValue == 0)
				ok = ISO_SUCCESSED;
			else
				ok = ISO_FAILED;
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("RxBurner: makeIsoImage(): Error: ", e);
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
			int n = 0;

			// Three fixed arguments, with one more each for -verbose and -testburn.
			int cmdParamCount = 3; // hdiutil burn tempisofile
			if(m_enableLog)
				cmdParamCount++;
			if(simulate)
				cmdParamCount++;
			
			String[] startCmdCDR = new String[cmdParamCount];

			startCmdCDR[n++] = "hdiutil";
			startCmdCDR[n++] = "burn";
			// Burns the image that makeIsoImage() writes under m_cdrFolder.
			startCmdCDR[n++] = m_cdrFolder + TEMP_ISO_FILE;

			if(m_enableLog)
				startCmdCDR[n++] = "-verbose";

			if(simulate)
				startCmdCDR[n++] = "-testburn";

			ProcessBuilder launcher = new ProcessBuilder();
			launcher.command(startCmdCDR);
			launcher.redirectErrorStream(true);
			
			// Stored in the static field so the cancel path and the finally block can reach the
			// process.
			m_burnProcess = launcher.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(m_burnProcess.getInputStream()));
			String line = null;
			int exitValue = -1;
			boolean finished = false;
			// The loop ends when the process exits or cancel() has set m_cancel. On cancel,
			// exitValue stays -1, so the result is false, and the finally block destroys the
			// still-running process.
			do
			{
				line = null;
				if(reader.ready())
					line = "CD-BURN  |  " + reader.readLine();
				if(line != null)
				{
					if(m_enableLog)
						RxLogWriter.writeLogMsg(line);
					else
					{
						//Otherwise write to command line
						System.out.println(line);
					}
				}
				else
				{
					try
					{
						exitValue = m_burnProcess.exitValue();
						finished = true;
						// Cleared on normal exit, so the finally block's tryDestroyProcess finds
						// nothing to destroy and logs nothing.
						m_burnProcess = null;
					}
					catch(Throwable e)
					{
						Thread.sleep(100);
					}
				}
			}
			while(!finished && !m_cancel);
			
			if(exitValue == 0)
				ok = true;
			else
				ok = false;
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("RxBurner: burnImageToCD(): Error: ", e);
			e.printStackTrace();
		}
		finally
		{ //always try to destroy a left-over process - should be null otherwise already
			tryDestroyProcess();
		}
		return ok;
	}
	
	@Override
	public LinkedList<String> getCDRDevices()
	{
		// No device list is offered on macOS; callers receive null.
		return null;
	}

	public static void main(String[] args)
	{
		
	}

}
