import Serialio.modem.Modem;
import Serialio.modem.ModemEvent;
import Serialio.modem.ModemInterfaceProvider;
import sim.SimulatedModem;

/**
 * The caller's part: a ModemInterfaceProvider, a Modem on the simulated modem's streams, and
 * INITIALIZE, CONNECT and DISCONNECT requests.
 */
public class ModemExample implements ModemInterfaceProvider {

	/**
	 * Each caller owns one simulated modem; setDTR below passes the modem's DTR changes on to it.
	 */
	private SimulatedModem sim = new SimulatedModem();

	public void setDTR(boolean onOff) {
		sim.setDTR(onOff);
	}

	public String getDevName() {
		return "simulated modem";
	}

	public void modemEvent(ModemEvent event) {
		System.out.println(event);
	}

	/**
	 * The simulated modem has no DSR line, so this always reports "on".
	 */
	public String sigDSR() {
		return "on";
	}

	public static void main(String[] args) {
		ModemExample caller = new ModemExample();
		Modem modem = new Modem(caller, caller.sim.getOutputStream(), caller.sim.getInputStream());
		// release each request after its event is printed, so the output stays in order
		modem.setNotifyBeforeModemEvent(false);
		modem.setPhoneNumber("5551234");

		modem.request(Modem.INITIALIZE);
		modem.request(Modem.CONNECT);
		modem.request(Modem.WAIT_DONE);
		// trim drops the CR LF pairs that frame the simulated modem's reply.
		System.out.println("Connect message: " + new String(modem.getConnectMsg()).trim());
		modem.request(Modem.DISCONNECT);
		modem.request(Modem.WAIT_DONE);
		modem.stop();
	}
}
