package Serialio.modem;

/**
 * Receives the status messages of a Modem in place of System.out, once set with
 * Modem.setModemStatusAcceptor.
 */
public interface ModemStatusAcceptor {

	/**
	 * Called for every status line the Modem shows.
	 */
	public void statusMsgEvent(String msg);
}
