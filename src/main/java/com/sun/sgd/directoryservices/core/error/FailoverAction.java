package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.ServerState;
import com.sun.sgd.directoryservices.core.service.ServiceMap;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * This class acts as the preconfigured base class for any type of action that
 * should induce failover of the directory server. The failing server is marked
 * with the target state and the caller is asked to reconnect.
 *
 */
public class FailoverAction  implements ErrorAction {

    private ServerState targetState;

    /**
     * Constructor which accepts the server state so its distinct subclasses can set
     * this with their proper server states
     * @param state
     */
    protected FailoverAction(ServerState state) {
        // Subclasses fix the state they mark. ErrorHandler creates this class by its public no-arg
        // constructor when it is named in the error map.
        this.targetState = state;
    }

    /**
     * By default, non-specific failover error conditions will mark
     * a server UNAVAILABLE
     */
    public FailoverAction() {
        this.targetState = ServerState.UNAVAILABLE;
    }

    /**
     * Method that performs the proper failover measures
     * @param ex
     * @param controls
     */
    public ErrorHandler.RequiredAction invoke(Exception ex, DirectoryControls controls) throws DirectoryServiceException {

        String serverName = null;

        try {
            // Only the first value of each control is used.
            serverName = controls.getStringValue(ErrorHandler.SERVER_NAME,0);
            String serviceName = controls.getStringValue(ErrorHandler.SERVICE_ID,0);
            ServiceMap map = ServiceMap.getInstance();
            // The server state is changed before RECONNECT is returned. Any exception here, such
            // as a missing control, is rethrown as an API exception instead.
            map.get(serviceName).setServerState(serverName, this.targetState);

            Logger.FINE.log(this, "Failover complete, Server {0} marked as {1}", new Object[]{serverName, this.targetState});
            return ErrorHandler.RequiredAction.RECONNECT;
        }
        catch (Exception ex2) {
            Logger.throwing(this, "Error during failover : {0}", new Object[]{ex2});
            throw DirectoryServiceUtils.getAPIException(ex2);
         }
    }

    /**
     * Convenience method for the log
     * @return String for log
     */
    public String toString() {
        return "failover action";
    }
}
