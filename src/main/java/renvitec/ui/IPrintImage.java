package renvitec.ui;

import sellemex.types.CDecodedImage;

/**
 * A source of rendered print pages (zero-based page numbers), read by the DICOM print dialog.
 */
public interface IPrintImage {

	/**
	 * pageno runs from 0 to getNumberOfPages() - 1; each page becomes one film.
	 */
	CDecodedImage getPrintImage(int pageno);

	int getNumberOfPages();
}
