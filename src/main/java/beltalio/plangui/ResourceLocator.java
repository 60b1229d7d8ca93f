/*
 * Locates a unit's GUI executable under the working directory or the system temp folder, and can
 * fill the temp folder from a class server when the executable is missing. The lookup and the
 * download both build the path resources/unitsw/<ui folder>/<unit version>/<os>/ from the
 * LaunchData, so downloaded files land where findExecutable searches second. A download asks the
 * server for a file list over one socket, fetches each listed file over its own socket, unpacks
 * zip files into the output folder and reports the outcome to a DownloadListener. The m_onProgress
 * flag makes an instance ignore download requests while its own download runs.
 */
package beltalio.plangui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import lanvalin.GarrerexTools;

import beltalio.UIConfiguration;
import beltalio.UITools;

// ResourceLocator is responsible for finding resources (executables, libraries and images) required by Gui app.
//
public class ResourceLocator {

    private static final Logger logger = Logger.getLogger(ResourceLocator.class);

    /**
     * Applied to the file-list socket and to each file socket, so a server that stops sending
     * makes read throw after 60 seconds and that step fails.
     */
    public static final int READ_TIMEOUT_MS = 60000;

    /**
     * Ends with a file separator so relative resource paths can be appended to it directly.
     */
    private static final String TEMP_DIR = GarrerexTools.addFileSeparatorIfNeeded(System.getProperty("java.io.tmpdir"));

    /**
     * Set under the lock before the worker thread starts and cleared by that thread once
     * doDownload returns.
     */
    private boolean m_onProgress = false;

    /**
     * Called once per accepted request: on the worker thread after a download, or on the caller's
     * thread when no class server is configured.
     */
    public static interface DownloadListener {
        public void downLoadFinished(boolean success);
    }

    // Look for exe that matches launchData from resources folder or temp folder(downloaded files).
    public static File findExecutable(LaunchData data) {
        String relative = getResourceRelativePath(data);

        String curDir = System.getProperty("user.dir");
        // A null or non-existent result here falls through to the search in the temp folder.
        File exe = UITools.findResourceFile(relative, curDir);

        if (exe == null || !exe.exists()) {
            // search from temp dir:
            String tempDir = TEMP_DIR;
            exe = UITools.findResourceFile(relative, tempDir);
            // A temp-folder result that does not exist is turned into null, so callers get either
            // an existing file or null.
            if (exe != null && !exe.exists()) {
                exe = null;
            }
        }
        return exe;
    }

    public static String getResourceRelativeFolder(LaunchData data) {
        // Any ui type other than the three handled below keeps this folder name. Example: type
        // 101, unit version "3.2" on a Mac gives "resources/unitsw/GUI2/3.2/mac/".
        String uiFolder = "unknown_ui";
        int uiType = data.getUiType();
        if (uiType == 9) {
            uiFolder = "CP3";
        } else if (uiType == 101) {
            uiFolder = "GUI2";
        } else if (uiType == 200) {
            uiFolder = "PROMAX";
        }
        return "resources/unitsw/"+uiFolder+"/"+data.getUnitVersion()+"/"+getOSString()+"/";
    }

    public static String getResourceRelativePath(LaunchData data) {
        return getResourceRelativeFolder(data)+data.getExecutableName();
    }

    // downloads the resource files listed by the class server into the temp folder.
    // ignored while a download is already in progress.
    public synchronized void downLoadResources(UIConfiguration conf, final LaunchData launchData, final DownloadListener listener) {
        if (m_onProgress) {
            logger.info("ResourceLocator: download already in progress, ignoring..");
            return;
        }

        final String ip = conf.getClassServerIP();
        final int port = conf.getClassServerPort();

        // The folder is created even when no class server is configured.
        final String outputFolder = TEMP_DIR + getResourceRelativeFolder(launchData);
        File dir = new File(outputFolder);
        dir.mkdirs();

        if (ip != null) {
            logger.info("Trying to get resource files from class server.");
            // Set before the thread starts, so a second call that arrives before the thread runs
            // is still ignored.
            m_onProgress = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    doDownload(ip, port, outputFolder, launchData, listener);
                    m_onProgress = false;
                }
            });
            t.start();
        } else {
            logger.warn("Class server not configured, cannot request resource files");
            if (listener != null) {
                // With no server the listener hears false at once, on the caller's thread.
                listener.downLoadFinished(false);
            }
        }
    }

    private static void doDownload(String ip, int port, String outputFolder, LaunchData launchData, DownloadListener listener) {
        // Becomes true only when the list is non-empty and every listed file was downloaded; an
        // empty or null list reports false.
        boolean success = false;
        try {
            LinkedList<String> filesToGet = sendFileQuery(ip, port, launchData);
            if (filesToGet != null && filesToGet.size() > 0) {
                int count = 0;
                for (String filename : filesToGet) {
                    String outputFile = outputFolder+filename;
                    // A listed name such as "../x" resolves outside the output folder and stops
                    // the whole download; count then falls short, so the listener gets false.
                    if (!isInsideFolder(outputFolder, outputFile)) {
                        logger.warn("ResourceLocator: file '" + filename + "' is outside the output folder, aborting download");
                        break;
                    }
                    File f = downloadFile(ip, port, filename, outputFile);
                    if (f != null && f.exists()) {
                        String nameLC = f.getName().toLowerCase();
                        if (nameLC.endsWith("zip")) {
                            // Any name ending in "zip", in any case, is unpacked into the output
                            // folder itself and the archive is removed; it still counts as
                            // downloaded.
                            GarrerexTools.unZipFile(f.getAbsolutePath(), outputFolder);
                            f.delete(); // remove zip
                        }
                        count++;
                    }
                    else {
                        // The first failed file stops the loop, so the remaining files are not
                        // fetched and success stays false.
                        break;
                    }
                }
                if (count == filesToGet.size()) {
                    success = true;
                }
            }
        } catch (IOException e) {
            logger.warn("ResourceLocator: doDownload: exception: ", e);
        }
        finally {
            if (listener != null) {
                // In the finally block so the listener hears the result even when isInsideFolder
                // throws.
                listener.downLoadFinished(success);
            }
        }
    }

    // true if path resolves to a location below folder
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The added separator stops a sibling prefix from matching: with base /tmp/a, the target
        // /tmp/ab/x is rejected, and so is the base folder itself.
        return target.startsWith(base + File.separator);
    }

    // returns a list of files that should be downloaded
    private static LinkedList<String> sendFileQuery(String ip, int port, LaunchData data) {
        // Returned empty when the server sends only "eof" or closes at once, and null after an
        // IOException.
        LinkedList<String> files = new LinkedList<String>();
        Socket socket = null;
        try {
            socket = new Socket(ip, port);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            boolean autoflush = true;
            PrintWriter out = new PrintWriter(socket.getOutputStream(), autoflush);

            int type = data.getUiType();
            String version = data.getUnitVersion();
            
            String request = createRequest(type, version);
            out.println(request);

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Reads one file name per line until an "eof" line or the end of the stream; the
                // "eof" line is not added.
                if (!line.equals("eof")) {
                    files.add(line);
                }
                else {
                    break;
                }
            } 

        } catch (IOException e) {
            logger.warn("ResourceLocator: downloadFiles: Exception ", e);
            files = null;
        }
        finally {
            try {
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
            } catch (IOException e) {
                logger.debug(e);
            }
            socket = null;
        }
        return files;
    }

    private static String createRequest(int unitType, String version) {
        // Example: type 101, version "3.2" on Windows gives "GET /garrerex.filelist type=101
        // version=3.2 os=win".
        final String REQUEST_PREFIX = "GET /garrerex.filelist";
        StringBuffer buf = new StringBuffer(REQUEST_PREFIX);
        buf.append(" type=");
        buf.append(Integer.toString(unitType));
        buf.append(" version=");
        buf.append(version);

        String os = getOSString();
        buf.append(" os=");
        buf.append(os);

        return buf.toString();
    }

    private static String getOSString() {
        // Any OS that is not a Mac reports "win".
        String os = "win";
        if (GarrerexTools.isMacOS()) {
           os="mac";
        } else if (GarrerexTools.isWindowsOS()) {
            os="win";
        }
        return os;
    }

    private static File downloadFile(String ip, int port, String fileToGet, String outputPath) {
        File file = null;

        if (fileToGet != null && fileToGet.length() > 0) {
            Socket socket = null;
            FileOutputStream fileOut = null;
            try {
                socket = new Socket(ip, port);
                socket.setSoTimeout(READ_TIMEOUT_MS);
                boolean autoflush = true;
                PrintWriter out = new PrintWriter(socket.getOutputStream(), autoflush);
                InputStream in = socket.getInputStream();

                if (!fileToGet.startsWith("/")) {
                    fileToGet = "/"+fileToGet;
                }
                // Sends only this request line; every byte read afterwards, until the server
                // closes the stream, is written to the file unchanged.
                String REQUEST_PREFIX = "GET "+fileToGet+" HTTP/1.1";

                out.println(REQUEST_PREFIX);
                int count = 0;
                long startTime = System.nanoTime();

                File outputFile = createOutputFile(outputPath);

                fileOut = new FileOutputStream(outputFile);

                final int BUFF_SIZE = 128 * 1024;
                byte[] buffer = new byte[BUFF_SIZE];

                logger.info("Starting download file " + fileToGet+" to path "+outputPath);
                // Stops on end of stream (-1) and also on a zero-length read.
                while (((count = in.read(buffer)) > 0)) {
                    fileOut.write(buffer, 0, count);
                }

                // Nanoseconds are divided down to whole milliseconds before rounding.
                long elapsedTime = Math.round((System.nanoTime()-startTime)/1000000);
                logger.info("Downloaded file '" + outputPath + "' successfully in " + elapsedTime+ " ms.");

                // Reached only when the copy loop ends without an exception; otherwise the method
                // returns null.
                file = outputFile;

            } catch (IOException e) {
                logger.warn("ResourceLocator: DonwloadFile(): Exception: ", e);
            }
            finally {
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e) {
                    logger.debug(e);
                }
                try {
                    if (fileOut != null) {
                        fileOut.close();
                        fileOut = null;
                    }
                } catch (IOException e) {
                    logger.debug(e);
                }
            }
        }
        return file;
    }

    // Create output file, also all necessery directories are created
    private static File createOutputFile(String outputPath) {
        // Parent folders are created here because listed names may contain subfolders.
        File file = new File(outputPath);
        File directory = file.getParentFile();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return file;
    }

}
