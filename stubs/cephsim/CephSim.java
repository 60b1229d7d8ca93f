package cephsim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the external cephalometric analysis program (a Windows program) that the 2D
 * module's ceph integration (renvitec.axceph.IntegrationController) starts from the CephModule
 * folder under the client's working directory (the controller's CEPH_MODULE_LAUNCH_PATH), with the
 * path of the session's integration.xml as its one argument (in quotes, which are stripped here).
 * It works as that program does towards the client:
 * <ul>
 * <li>reads the patient and the images that the client exported (the program's section, the one
 * holding the action), and picks the image of the "open" action, else the first image;</li>
 * <li>traces the soft-tissue profile of that image: on each row, the last pixel from the left that is
 * brighter than the middle grey between the image's darkest and brightest pixel; the most anterior
 * (rightmost) profile point is the landmark;</li>
 * <li>measures what the analysis types in CephModule/AnalysisTypes/*.acxT (which the client
 * downloads from the server) name, one measurement a line: "height" (profile rows), "anterior"
 * (the landmark's x and y), "area" (pixels behind the profile); "height" and "area" in mm and mm2
 * too when the image has a calibration (mm a pixel);</li>
 * <li>writes the tracing (the image with the profile drawn on it) as EMF, the analysis (.acx, XML),
 * and a PDF report of the measurements beside integration.xml, lists them as a new analysis
 * document (id "ax1", its image referring to the client's image id) in the client's section of
 * integration.xml (the root's last element), and last sets the result in result.xml, which the
 * client wrote as busy (1): 0 when done, 100 when there is no image, 101 when the patient has no
 * name.</li>
 * </ul>
 * It runs as a source file, with freehep-graphicsio-emf on the class path: the program file in
 * CephModule is a shell script "exec java -cp CLASSPATH .../stubs/cephsim/CephSim.java "$@"".
 */
public class CephSim {

	public static void main(String[] args) throws Exception {
		File xmlFile = new File(args[0].replace("\"", ""));
		String dir = xmlFile.getParentFile().getPath() + File.separator;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile);
		Element root = doc.getDocumentElement();
		if (text(root, "NameOfPatient").trim().isEmpty()) {
			result(dir, 101, "No patient name");
			return;
		}
		Element program = (Element) root.getElementsByTagName("action").item(0).getParentNode();
		String target = text(program, "targetfilename");
		Element image = null;
		NodeList files = program.getElementsByTagName("file");
		for (int n = 0; n < files.getLength(); n++) {
			Element file = (Element) files.item(n);
			if (text(file, "filetype").equals("image") && (image == null || text(file, "filename").equals(target)))
				image = file;
		}
		if (image == null) {
			result(dir, 100, "No image to analyse");
			return;
		}
		String imageName = text(image, "filename");
		BufferedImage bi = ImageIO.read(new File(dir + imageName));
		String calibration = text(image, "calibration");
		double mmPerPixel = calibration.isEmpty() ? 0 : Double.parseDouble(calibration);

		// the profile
		int min = 255, max = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++) {
				int g = grey(bi, x, y);
				min = Math.min(min, g);
				max = Math.max(max, g);
			}
		int mid = (min + max) / 2, height = 0, area = 0, ax = -1, ay = -1;
		Path2D.Double profile = new Path2D.Double();
		for (int y = 0; y < bi.getHeight(); y++) {
			int edge = -1;
			for (int x = 0; x < bi.getWidth(); x++)
				if (grey(bi, x, y) > mid)
					edge = x;
			if (edge < 0)
				continue;
			if (height++ == 0)
				profile.moveTo(edge, y);
			else
				profile.lineTo(edge, y);
			area += edge + 1;
			if (edge > ax) {
				ax = edge;
				ay = y;
			}
		}

		// the analysis, as its types ask
		String base = imageName.replaceAll("\\.[^.]*$", "");
		StringBuilder acx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<analysis image=\"" + imageName + "\">\n");
		List<String> report = new ArrayList<String>();
		File[] types = new File("CephModule", "AnalysisTypes").listFiles((d, name) -> name.endsWith(".acxT"));
		for (File type : types == null ? new File[0] : types) {
			acx.append("<analysistype name=\"" + type.getName().replace(".acxT", "") + "\">\n");
			for (String line : Files.readAllLines(type.toPath(), StandardCharsets.UTF_8)) {
				String m = line.trim();
				String value = m.equals("height") ? "value=\"" + height + "\"" + mm("mm", height * mmPerPixel)
						: m.equals("anterior") ? "x=\"" + ax + "\" y=\"" + ay + "\""
						: m.equals("area") ? "value=\"" + area + "\"" + mm("mm2", area * mmPerPixel * mmPerPixel) : null;
				if (value == null)
					continue;
				acx.append("<measurement name=\"" + m + "\" " + value + "/>\n");
				report.add(type.getName().replace(".acxT", "") + " " + m + ": " + value.replace("\"", ""));
			}
			acx.append("</analysistype>\n");
		}
		acx.append("</analysis>\n");
		Files.write(new File(dir + base + ".acx").toPath(), acx.toString().getBytes(StandardCharsets.UTF_8));

		// the tracing
		try (FileOutputStream out = new FileOutputStream(dir + base + "_tracing.emf")) {
			EMFGraphics2D g = new EMFGraphics2D(out, new Dimension(bi.getWidth(), bi.getHeight()));
			g.startExport();
			g.drawImage(bi, 0, 0, null);
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(1f));
			g.draw(profile);
			g.fillOval(ax - 2, ay - 2, 5, 5);
			g.endExport();
		}
		pdf(dir + base + "_report.pdf", report);

		// the documents returned to the client, then the result
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		NodeList sections = root.getElementsByTagName("*");
		Element client = null;
		for (int n = 0; n < sections.getLength(); n++)
			if (sections.item(n).getParentNode() == root)
				client = (Element) sections.item(n);
		Element documents = doc.createElement("documents");
		Element document = doc.createElement("document");
		document.setAttribute("id", "ax1");
		document.setAttribute("docType", "analysis");
		Element fileList = doc.createElement("files");
		fileList.appendChild(file(doc, base + "_tracing.emf", "preview", date, ""));
		fileList.appendChild(file(doc, imageName, "image", date, text(image, "refID")));
		fileList.appendChild(file(doc, base + ".acx", "analysis", date, ""));
		fileList.appendChild(file(doc, base + "_report.pdf", "exportreport", date, ""));
		document.appendChild(fileList);
		documents.appendChild(document);
		client.appendChild(documents);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xmlFile));
		result(dir, 0, "Analysis ready");
	}

	static int grey(BufferedImage bi, int x, int y) {
		int rgb = bi.getRGB(x, y);
		return (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
	}

	static String mm(String unit, double value) {
		return value > 0 ? " " + unit + "=\"" + value + "\"" : "";
	}

	static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	static Element file(Document doc, String name, String type, String date, String refID) {
		Element file = doc.createElement("file");
		String[][] fields = { { "filename", name }, { "filetype", type }, { "datecreated", date }, { "refID", refID } };
		for (String[] field : fields) {
			Element e = doc.createElement(field[0]);
			e.setTextContent(field[1]);
			file.appendChild(e);
		}
		return file;
	}

	static void result(String dir, int status, String message) throws Exception {
		File file = new File(dir + "result.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		doc.getElementsByTagName("ResultStatus").item(0).setTextContent("" + status);
		doc.getElementsByTagName("ResultMessage").item(0).setTextContent(message);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	/** A one-page PDF with the lines in Helvetica. */
	static void pdf(String path, List<String> lines) throws IOException {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL (Cephalometric analysis) Tj");
		for (String line : lines)
			text.append(" T* (" + line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj");
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int n = 0; n < objects.length; n++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(n + 1).append(" 0 obj\n").append(objects[n]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		Files.write(new File(path).toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
