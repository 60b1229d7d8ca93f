package it.sauronsoftware.ftp4j;

/**
 * Stands in for the listener interface of the ftp4j FTP client library (it.sauronsoftware.ftp4j,
 * 1.7.x), which no registry here serves: the callbacks an FTP transfer makes to report its
 * progress and its end.
 */
public interface FTPDataTransferListener {

	/** The transfer has begun. */
	void started();

	/** length more bytes have been moved. */
	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
