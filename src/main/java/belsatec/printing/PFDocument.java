package belsatec.printing;

import java.awt.Frame;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one print job, printed through the printer job of the system, optionally after the
 * page setup and print dialogs, or shown first in a preview.
 */
public class PFDocument {

	private final List<PFPage> pages = new ArrayList<PFPage>();
	private String documentName = "";
	private boolean showPageDialog = false;
	private boolean showPrintDialog = true;

	public PFDocument() {
	}

	/** A new page in the default printer's page format; it is not added to the document. */
	public PFPage getPrinterPage() {
		PFPage page = new PFPage();
		PageFormat pf;
		try {
			// Without a usable printer, the page falls back to the default PageFormat.
			pf = PrinterJob.getPrinterJob().defaultPage();
		} catch (Exception ex) {
			pf = new PageFormat();
		}
		page.setPageFormat(new PFPageFormat(pf));
		return page;
	}

	public void addPage(PFPage page) {
		pages.add(page);
	}

	public PFPage getPage(int index) {
		return pages.get(index);
	}

	public int getPageCount() {
		return pages.size();
	}

	public void setDocumentName(String name) {
		documentName = name;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void showPageDialog(boolean show) {
		showPageDialog = show;
	}

	public void showPrintDialog(boolean show) {
		showPrintDialog = show;
	}

	/**
	 * Shows the pages in a modal preview, from which they can be printed. Returns IDOK (0) when
	 * printed and IDCANCEL (2) when the preview was closed.
	 */
	public int printPreview(Frame parent) {
		PFPrintPreview preview = new PFPrintPreview(this, parent);
		return preview.getReturnValue();
	}

	/** Sends the pages to the printer; a cancelled dialog prints nothing. */
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(documentName);
		Book book = new Book();
		for (PFPage page : pages) {
			PageFormat pf = page.getPageFormat().getPageFormat();
			// The page dialog comes up once for each page.
			if (showPageDialog) {
				PageFormat chosen = job.pageDialog(pf);
				// pageDialog returns the very same object when cancelled, so a cancel on any page
				// prints none of them.
				if (chosen == pf) {
					return;
				}
				pf = chosen;
			}
			book.append(page, pf);
		}
		job.setPageable(book);
		try {
			// printDialog returns false when cancelled.
			if (showPrintDialog && !job.printDialog()) {
				return;
			}
			job.print();
		} catch (PrinterException ex) {
			ex.printStackTrace(System.out);
		}
	}
}
