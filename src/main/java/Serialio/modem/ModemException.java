package Serialio.modem;

import java.io.IOException;

/**
 * Thrown by the ModemTask handlers with a message from the LangModem bundle; that message becomes
 * the text of the EXCEPTION event.
 */
public class ModemException extends IOException {

	/**
	 * The message goes to IOException unchanged, so getMessage returns it.
	 */
	public ModemException(String msg) {
		super(msg);
	}
}
