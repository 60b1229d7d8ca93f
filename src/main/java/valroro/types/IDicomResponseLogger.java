package valroro.types;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A callback through which the server reports the progress and the result of a DICOM operation.
 */
public interface IDicomResponseLogger extends Remote {
	
	/** Reports a text message. */
	void setLogText(String text) throws RemoteException;
	
	/** Reports the status of the operation, 0 on success. */
	void reportStatus(int status) throws RemoteException;
	
}
