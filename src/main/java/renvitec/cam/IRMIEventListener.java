/*
 * Remote RMI callback interface that holds the registry name, port 6910 and shutdown command type
 * used by both sides. Implementers receive unit events or a shutdown command, and return an int
 * through getReturnPID.
 */
package renvitec.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.Unit;

public interface IRMIEventListener extends Remote
{
    static final String INTRACAM_RMI_SERVER = "ROMEXIS_INTRACAM";
    static final int INTRACAM_RMI_PORT = 6910;
    static final int INTRACAM_SHUTDOWN_CMD_TYPE = 1;

    void eventReceived(
            Unit i_unitType,
            int i_eventCode,
            int i_cmdType,
            boolean i_release) throws RemoteException;

    void eventReceived(int shutdownCMD) throws RemoteException;

    int getReturnPID() throws RemoteException;
}
