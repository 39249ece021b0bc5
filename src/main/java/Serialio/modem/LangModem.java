/*
 * Supplies the default English texts for the modem package. Modem loads this bundle by the base
 * name Serialio.modem.LangModem through ResourceBundle.getBundle, then looks up status lines and
 * exception messages by key. A locale bundle lacking a key falls back to the text here.
 */
package Serialio.modem;

import java.util.ListResourceBundle;

public class LangModem extends ListResourceBundle {

	/**
	 * Returns the shared static key and text pairs. Modem joins some entries with other text, such
	 * as connectedTo, the device name and notResponding, so each key needs a text.
	 */
	public Object[][] getContents() {
	    return contents;
	}
	
	// Several of these messages are also used as exception messages.
	static final Object[][] contents = {		
		{"initialize",     "Initialize modem" },
		{"configure",      "Configure modem" },      
		{"taskExit",       "ModemTask exit" },
	    {"initDone",       "Initialize complete"},      
		{"connectedTo",    "Modem connected to"},	    
		{"notResponding",  "not responding"},
		{"noAckConfig",    "Modem not responding to configure command"},
	    {"sndAttnCmd",     "Send Attention command"},		
		{"dialNumber",     "Dial number"},
		{"dialBlindDone",  "Dial blind complete"},
	    {"tmoResponse",    "Timeout waiting for modem response"},		
	    {"tmoConnect",     "Timeout waiting for CONNECT"},
		{"noDialTone",     "No dialtone, check modem/phone connection"},
	    {"numberBusy",     "Number is busy"},
		{"noCarrier",      "No carrier detected, check phone number"},
		{"connected",      "Connected"},		
		{"connectDone",    "Connect complete"},		
	    {"disconnected",   "Modem disconnected"},		
		{"notConnected",   "Modem not Connected"},		
		{"configBad",      "Modem object not properly configured"},
		{"notInit",        "Modem not initialized"} ,	    
		{"responseAfter",  "Modem response after"},
	    {"sendingCmd",     "Sending command to modem"},	
		{"waiting",        "Waiting"},		
		{"forReplyOf",     "for modem reply of"},
	    {"setWordModeFailed","Set response mode=word failed"},		
		{"gotRing",        "Got RING"}
		
	};

}
