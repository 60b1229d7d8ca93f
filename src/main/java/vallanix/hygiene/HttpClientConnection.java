package vallanix.hygiene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

/**
 *
 * Socket client kommunikoi web serverin kanssa ja noutaa palvelimelta halutut
 * tiedostot paikalliselle kovalevylle.
 *
 */
public class HttpClientConnection
{

    /**
     * These defaults apply only with the no-argument constructor.
     */
    private String m_serverIp = "127.0.0.1";
    private int m_serverPort = 8081;
    public static final String SERVER_HTML_FOLDER = "share";
    private String m_tempFolder = FileTools.getTempDir();
    /**
     * Static, so the cache is shared by every connection. It holds local paths already written in
     * this process, and it only grows.
     */
    private static LinkedList<String> m_fileNameCache = new LinkedList<String>();
    /**
     * A single permit acts as a lock around the shared cache list.
     */
    private static final Semaphore m_cacheSemaphore = new Semaphore(1);

    public HttpClientConnection() {
    }

    public HttpClientConnection(String serverIp, int port) {
        m_serverIp = serverIp;
        m_serverPort = port;
    }

    public void setTempFolder(String path) {
        if (path != null) {
            m_tempFolder = path;
        }
    }

    /**
     * Noutaa layouttitiedoston ja paikallisessa tempfoldessa ja allokoi files
     * datatyyppiin.
     *
     * @param pageName
     * @return URL, jonka HtmlViewerPanel pystyy näyttämään.
     */
    public URL getHtmlFiles(String pageName) {
        // Returns null only when the page itself fails. Failed image downloads are only logged,
        // and the page URL is still returned.
        URL url = null;
        if (pageName == null) {
            return null;
        }

        try {
            // Images are never force-updated either, so a cached image is reused while its file
            // exists.
            File htmlFile = downloadFile(pageName, false); //blocking
            if (htmlFile == null) {
                return null; //HTML file download failed
            }
            url = htmlFile.toURI().toURL();

            //read image paths from file
            LinkedList<String> imageFiles = getImagePathsFromFile(htmlFile);
            if (imageFiles == null) {
                return url;
            }

            //download all images defined in parsed file
            for (String image : imageFiles) {
                downloadFile(image, false);
            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("HtmlClientConnection: getHtmlFiles(): ", e);
        }

        return url;
    }

    /**
     * Downloads file from server and saves it into local disk.
     *
     * @param filename
     * @param forceUpdate: if true, file will not be downloaded from cache.
     * @return null, if file download failed.
     */
    private File downloadFile(String filename, boolean forceUpdate) {
        // Sends a raw request line and saves everything read until end of stream, without an HTTP
        // status line and response headers. Returns null on empty name, rejected path or any error.
        File file = null;

        if (filename == null || filename.length() == 0) {
            return null;
        }

        Socket socket = null;
        try {
            socket = new Socket(m_serverIp, m_serverPort);

            boolean autoflush = true;

            PrintWriter out = new PrintWriter(socket.getOutputStream(), autoflush);

            //input stream reads from socket to buffer
            InputStream in = socket.getInputStream();

            // A leading slash is ensured so that "a.png" and "/a.png" both map to "share/a.png".
            if (!filename.startsWith("/")) {
                filename = "/" + filename;
            }

            filename = SERVER_HTML_FOLDER + filename;

            String outputPath = m_tempFolder + filename;
            // The canonical-path check rejects names such as "../x" that would resolve outside the
            // share folder under the temp folder.
            if (!isInsideFolder(outputPath, m_tempFolder + SERVER_HTML_FOLDER)) {
                RxLogWriter.writeLogMsg("HttpClientConnection: DonwloadFile(): path outside download folder: " + filename);
                return null;
            }
            // Cache hits are trusted only if the file still exists on disk. A deleted file is
            // downloaded again.
            if (cacheContains(outputPath) && !forceUpdate) {

                //check that file exists
                File cachedFile = new File(outputPath);
                if (cachedFile.exists()) {
                    //no need to download file
                    return cachedFile;
                }
            }

            //client -> server
            String request = "GET /" + filename + " HTTP/1.1";
            out.println(request);
            out.println(); // the empty line that ends the request

            //start time reading from server
            long startTime = System.nanoTime();

            // Data grows by copying the whole array on every read, so the cost is quadratic in
            // response size.
            byte[] data = new byte[0];
            byte[] buffer = new byte[128 * 1024];
            int count = 0;
            while ((count = in.read(buffer)) > 0) {
                byte[] temp = new byte[data.length + count];
                System.arraycopy(data, 0, temp, 0, data.length);
                System.arraycopy(buffer, 0, temp, data.length, count);
                data = temp;
            }

            // An HTTP status line and the response headers end at the first empty line; keep only
            // the body. A server that sends the file's bytes alone is left as it is.
            boolean hasHeaders = new String(data, 0, Math.min(data.length, 5), "US-ASCII").equals("HTTP/");
            for (int i = 0; hasHeaders && i < data.length; i++) {
                if (data[i] != '\n') {
                    continue;
                }
                if (i + 1 < data.length && data[i + 1] == '\n') {
                    data = Arrays.copyOfRange(data, i + 2, data.length);
                    break;
                }
                if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                    data = Arrays.copyOfRange(data, i + 3, data.length);
                    break;
                }
            }

            // Only successful writes are cached, so a failed write is retried on the next request.
            file = writeToFile(outputPath, data);
            if (file != null) {
                //Amount of time to read.
                long elapsedTime = Math.round((System.nanoTime() - startTime) / 1000000);
                addToCache(outputPath);
            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("HttpClientConnection: DonwloadFile(): Exception: ", e);
            RxLogWriter.writeAllStackTraces();

        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Writes the data to a file.
     *
     * @param outputPath
     * @param data
     * @return File where data was written, or null in case of errors.
     */
    private File writeToFile(String outputPath, byte[] data) {
        // Overwrites any existing file and creates parent directories as needed. Any exception
        // gives null.
        File file = null;
        FileOutputStream fos = null;
        boolean success = false;
        try {
            file = createOutputFile(outputPath);

            fos = new FileOutputStream(file, false);
            fos.write(data);

            success = true;

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("HttpClientConnection: Error writing data to file: " + outputPath, e);
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            file = null;
        }
        return file;
    }

    /**
     * A separator is appended to the base so that a sibling such as "share2" is not accepted as
     * inside "share".
     */
    private static boolean isInsideFolder(String path, String folder) throws IOException {
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * If acquire is interrupted, the finally block still releases, which adds a permit that was
     * never taken.
     */
    private static boolean cacheContains(String cacheEntry) {
        boolean contains = false;
        try {
            m_cacheSemaphore.acquire();
            contains = m_fileNameCache.contains(cacheEntry);

        } catch (Exception e) {
            e.printStackTrace();
            return contains;

        } finally {
            m_cacheSemaphore.release();
        }
        return contains;
    }

    private static void addToCache(String cacheEntry) {
        try {
            m_cacheSemaphore.acquire();
            m_fileNameCache.add(cacheEntry);

        } catch (Exception e) {
            e.printStackTrace();
            return;

        } finally {
            m_cacheSemaphore.release();
        }
    }

    /**
     * Creates file output stream. If necessary, directories are created
     * recursively.
     *
     * @param outputPath: Output filename including full path.
     * @return Output file stream.
     * @throws Exception
     */
    private File createOutputFile(String outputPath) throws Exception {
        File file = new File(outputPath);
        String path = file.getAbsolutePath();

        //create directory for path
        int index = path.lastIndexOf(FileTools.getFileSeparator());
        // With no separator, or one only at index 0, the full path is used as the directory.
        if (index > 0) {
            path = path.substring(0, index);
        }
        File directory = new File(path);

        if (!directory.exists()) {
            directory.mkdirs(); //make subdirectories
        }
        return file;
    }

    /**
     * Returns an empty list, never null, if reading fails partway. Each line is scanned on its
     * own, so a tag split across lines is missed.
     */
    private LinkedList<String> getImagePathsFromFile(File file) {
        BufferedReader reader = null;

        LinkedList<String> imagePaths = new LinkedList<String>();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            int row = 0;
            while ((line = reader.readLine()) != null) {
                LinkedList<String> listOfTags = new LinkedList<String>();

                separateTagsFromLine(line, listOfTags);

                row++;

                for (String tag : listOfTags) {

                    //search only img tags, they have the image link in their src.
                    //i.e. <img src="dose_badge.png" />
                    String path = readImgPathFromTag(tag);
                    if (path != null) {
                        imagePaths.add(path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imagePaths;
    }

    /**
     * Recursively cut html tags from the line.
     *
     * @param line
     * @param listToAdd
     */
    private void separateTagsFromLine(String line, LinkedList<String> listToAdd) {
        // Each call takes the text between the first "<" and the first ">". If ">" comes first,
        // the rest of the line is dropped. For "<b><img src=\"a.png\">" this adds "b" and then
        // "img src=\"a.png\"".
        try {
            int beginIndex = line.indexOf("<");
            int endIndex = line.indexOf(">");

            if (beginIndex < 0 || endIndex < 0) {
                return;
            }

            if (endIndex <= beginIndex) {
                return;
            }

            String tag = line.substring(beginIndex + 1, endIndex);
            listToAdd.add(tag);

            line = line.substring(endIndex + 1); //read rest of the line

            separateTagsFromLine(line, listToAdd); //recursion

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From input tag of type <img ... src = "myImg.jpg" ... alt="..." > get
     * the string: myImg.jpg
     *
     * @param tag
     * @return path of the image file.
     */
    private String readImgPathFromTag(String tag) {
        // Matches any tag starting with "img", case-sensitive. Single-quoted or unquoted src
        // values are not found.
        if (!tag.trim().startsWith("img")) {
            return null; //not image: <img ...
        }

        String key = "src";
        int index = tag.indexOf(key);
        if (index < 0) {
            return null; //tag does not have src xx = ...
        }

        String subStr = tag.substring(index + key.length());
        index = subStr.indexOf("\"");
        String imagePath = null;
        if (index < 0) {
            return null;
        } else {
            subStr = subStr.substring(index + 1); //skip "myImg.jpg\" ...
            int endIndex = subStr.indexOf("\"");
            // With no closing quote, endIndex is -1 and substring throws. The exception reaches
            // getHtmlFiles and skips all remaining images.
            imagePath = subStr.substring(0, endIndex);
            imagePath = imagePath.trim();
        }
        return imagePath;
    }
} //~ end of class
