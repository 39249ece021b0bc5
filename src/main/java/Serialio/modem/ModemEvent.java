package Serialio.modem;

import java.util.EventObject;

/**
 * This class and its associated types represent modem command completion and
 * notification events occurring in the ModemTask 
 */
public class ModemEvent extends EventObject {
	
	/**  An exception has occurred in modem operations */ 
    public final static int EXCEPTION = 1;
    
    /**   Connection was made */ 
    public final static int CONNECT   = 2;
    
    /**   A ring has been heard */ 
    public final static int RING      = 3;
    
    /**   Modem operation completed successfully */ 
    public final static int OK        = 4;
    
    /**   Modem operation completed normally */ 
    public final static int DONE      = 5;    
    
    /**
     * evType is one of the constants above. evRequest is a Modem request code such as INITIALIZE
     * or CONNECT. Neither value is checked.
     */
    private int    evType;        // see class constants
	private int    evRequest;     // a request code
    private String evMsg;         // event message

    /**
     * Create event having description message 
     * @param srcModem   object producing the event
     * @param request    identifying request code
     * @param type       reply message type
     * @param msg        reply message (for displaying to user)
     */
    public ModemEvent (Modem srcModem, int request, int type, String msg) {
        
        // EventObject keeps the source, so getSource() returns the Modem that raised the event.
        super (srcModem);                      
                
        evRequest = request;        
        evType    = type;
        evMsg     = msg;        
        
    }
    
    /**
     * Return the request number invoking the event
     */
    public int getEventRequest() { return evRequest; }    
    
    /**
     * Return the type of event that occurred; getEventMessage() tells
     * what was said 
     */
    public int getEventType() { return evType; }
    
    /**
     * Returns text information about what this event was (such as an
     * exception message)
     */
    public String getEventMessage() { return evMsg; }

    /**
     * Request, type and message of this event
     */
    public String toString () {    
    
        // For a finished connect this gives "ModemEvent: request=3 type=5 msg=Connect complete".
        return new String
        
            ( "ModemEvent: request=" + evRequest 
              + " type=" + evType 
              + " msg=" + evMsg);          
    
    }

}
