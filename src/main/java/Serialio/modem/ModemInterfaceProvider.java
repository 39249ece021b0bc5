package Serialio.modem;

import java.io.IOException;

/**
 * This interface specifies the user-defined status and I/O callbacks
 * used by the Modem class     
 */
public interface ModemInterfaceProvider {
	
    /**
     * RS-232 DTR signal setting.
     **/
    public void setDTR (boolean onOff) throws IOException;    
                
    /**
     * Return a name or ID string identifying the modem device, used in
     * status and error messages.
     */
    public String getDevName();
    
    
    /**
     * Receives the events produced by the ModemTask.
     */
    public void modemEvent (ModemEvent event);
    
    
    /**
     * RS-232 DSR signal reading, shown in status messages.
     *
     * @return text describing the DSR state
     */
    public String sigDSR ();
    
    
                                    
}
