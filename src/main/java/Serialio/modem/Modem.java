package Serialio.modem;

import Serialio.SnoopInputStream;
import Serialio.SnoopListener;
import Serialio.SnoopLoop;
import Serialio.SnoopLoopListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Serialio.Modem - this class drives an external modem on the host system
 * through a background ModemTask. <br>
 * 
 * Replies are detected with a SnoopInputStream and a SnoopLoop, which watch
 * the incoming data for modem responses such as "NO CARRIER" and "CONNECT".
 */
public class Modem implements SnoopLoopListener, SnoopListener {

	private static String banner1 = "Serialio.modem: version 1.96";
	private static String banner2 = "Copyright (c) 1999-2005 Vendor.example, All Rights Reserved.";

	protected String eMsg;
	/**
	 * Connect changes this to DIAL_BLIND while dialing and then back to CONNECT, so events report
	 * the current step.
	 */
	private int evRequest; // request code reported in the next event

	/**
	 * 0 means idle. Any other value means a request is posted or being processed. It stays set
	 * until the task calls request(0), and until then every other request() caller blocks.
	 */
	private int requestCode = 0; // one request at a time

	protected boolean abortRequest; // terminate the request

	protected boolean stopRequest; // shutdown permanently

	/**
	 * Set from the caller's thread by request(STOP_WAIT_RING) without taking the lock. The ring
	 * loop checks it on every 500 ms pass.
	 */
	protected boolean stopWaitRing; // stop wait for ring loop

	// false when connecting: dial without reporting a separate event
	private boolean dialBlindRequest = true;

	// notify the caller before the request is released
	private boolean notifyBeforeModemEvent = true;

	// temporary message strings for generic use
	protected String evMsg;

	/**
	 * Shared by all handlers: each one builds its event here and then passes it to doModemEvent.
	 */
	protected ModemEvent me; // forward this event back to the caller

	// the modem needs a stream to read and write
	protected OutputStream mos; // data output stream

	protected InputStream mis; // data input stream

	// and we need an interface that knows about modems
	protected ModemInterfaceProvider mip;

	// here is where we print info messages
	protected ModemStatusAcceptor statusMsgNotify = null;

	// language used for messages
	protected Locale curLocale;

	/**
	 * Loaded by setLocale, which the constructor calls, so getString works before start().
	 */
	protected ResourceBundle sMsgs; // and our messages

	private boolean isInitialized = false; // set after a successful initialize

	private boolean isConnected = false;

	/**
	 * Created by initialize and again by connectedDetect. cmdReply calls it, so no command can be
	 * sent before one of these has run.
	 */
	protected SnoopLoop spy; // intercepts stream for replies

	/**
	 * Connect and ringDetect register their snoops on this stream. They run only after a
	 * successful INITIALIZE, which is enforced by checkInitialized.
	 */
	private SnoopInputStream sis; // process modem inputstream

	// configuration stuff

	private int connectWaitTime = 70; // seconds

	// timeout in milliseconds for replies during initialization
	private int tmoInit = 3000;

	// show a minimum of modem status info

	private boolean showModemStatus = true;

	// show expert modem info as well

	private boolean showModemStatusExpert = false;

	// show all modem traffic

	private boolean showModemData = false;

	private long connectTimeWaitBeg;

	protected ModemTask mTask; // the heart of the matter

	/**
	 * Written by snoopEvent and cleared to null by the task before each wait. The task's polling
	 * loops treat non-null as "a pattern matched".
	 */
	private byte[] reply; // for get replies

	// byte-based strings we use again and again

	private byte[] cmdInit = "".getBytes(); // user init string (opt)

	/**
	 * Sent as given, then the number, then cmdEnter. With the defaults the modem receives
	 * "ATDT123\r".
	 */
	private byte[] dialCmd = "ATDT".getBytes(); // dial string
	
	/**
	 * ATV1 gives word replies framed by CR LF, so a good reply begins with "\r\nOK".
	 */
	private byte[] ansOK = "\r\nOK".getBytes();  // typical response from  modem

	/**
	 * No cmdEnter follows this: commandMode writes only these three bytes.
	 */
	private byte[] cmdAttn = "+++".getBytes(); // command mode attention

	private byte[] cmdEnter = "\r".getBytes(); // command termination

	protected byte[] phoneNumber = "123".getBytes(); // phone number

	/**
	 * Initialize some common locale info to prepare for text messages
	 */
	public Modem() {
		// our signon banner.

		System.out.println(banner1 + "\n" + banner2);

		// initialize for locale settings
		curLocale = Locale.getDefault();
		// getBundle throws MissingResourceException when no bundle is found for the locale;
		// English is then tried.
		try {
			setLocale(curLocale);
		} catch (Exception e) {
			setLocale(new Locale("en", ""));
		}

		mip = null; // no interface provider
		mos = null;
		mis = null;

		stopRequest = false;

		isInitialized = false;

	}

	/**
	 * Create a Modem object.
	 * 
	 * @param mip
	 *            the user's ModemInterfaceProvider implementation
	 * @param os
	 *            user's modem output stream
	 * @param is
	 *            user's modem input stream
	 */
	public Modem(ModemInterfaceProvider mip, OutputStream os, InputStream is) {
		// Runs the banner, locale and null setup before the streams below are stored.
		this();

		this.mip = mip;
		mos = os;
		mis = is;

		// The task starts at once. A request posted before streams and provider are set ends in a
		// configBad EXCEPTION event, dropped while there is no provider to take it.
		mTask = new ModemTask();
		mTask.start();
	}

	/**
	 * Start the associated ModemTask at runtime after other initialization
	 * takes place
	 */
	public void start() {

		sMsgs = ResourceBundle.getBundle("Serialio.modem.LangModem", curLocale);

		// A new task is made only after STOP or stop() has nulled mTask. stopRequest is cleared so
		// the new run loop does not exit on its first pass.
		if (mTask == null) {
			mTask = new ModemTask();
			stopRequest = false;
			mTask.start();
		}
	}

	/**
	 * Set a new locale property.
	 * 
	 * @param newLocale
	 *            new Locale object (language, country)
	 */
	public void setLocale(Locale newLocale) {
		curLocale = newLocale;
		sMsgs = ResourceBundle.getBundle("Serialio.modem.LangModem", curLocale);
	}

	/**
	 * Set a new ModemInterfaceProvider after the Modem is created
	 * 
	 * @param mip
	 *            the user's ModemInterfaceProvider implementation
	 */
	public void setInterfaceProvider(ModemInterfaceProvider mip) {
		this.mip = mip;
	}

	/**
	 * Set the modem streams, so the Modem can read/write directly. A null
	 * stream leaves the current one in place.
	 * 
	 * @param os
	 *            user's modem output stream
	 * @param is
	 *            user's modem input stream
	 */
	public void setStreams(OutputStream os, InputStream is) {

		if (is != null)
			mis = is;
		if (os != null)
			mos = os;

	}

	/**
	 * Set the modem configuration string, sent after the reset during
	 * initialization when it is longer than one byte.
	 * 
	 * @param cmd
	 *            modem init command
	 */
	public void setInitCommand(String cmd) {
		// initialize sends this only when it is longer than one byte. Nothing adds a carriage
		// return, so the string needs its own, e.g. "AT&F\r".
		cmdInit = cmd.getBytes();
	}

	/**
	 * Set the modem dial command, sent before the phone number, such as
	 * "ATDT".
	 * 
	 * @param cmd
	 *            modem dial command
	 */
	public void setDialCommand(String cmd) {
		// No "\r" is needed here: dialBlind writes cmdEnter after the number.
		dialCmd = cmd.getBytes();
	}

	/**
	 * Set the modem timeout, a modem specific amount.
	 * 
	 * @param tmo
	 *            modem timeout in milliseconds
	 */
	public void setInitTime(int tmo) {
		// Used for each of the two ATZ attempts and for ATV1. The configure string always gets
		// 10000 ms instead.
		tmoInit = tmo;
	}

	/**
	 * Return the first rdCnt bytes of the read buffer
	 * 
	 * @return connect reply message byte array
	 */
	public byte[] getConnectMsg() {
		byte[] m = new byte[rdCnt];
		System.arraycopy(rdBuf, 0, m, 0, rdCnt);
		return m;
	}

	/**
	 * Has a modem been successfully initialized. If a modem connection was lost
	 * or initial settings were bad, a successful modem initialization will not
	 * have occurred.
	 * 
	 * @return initialization state flag
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * The class makes notifications of important events using a
	 * ModemStatusAcceptor interface. When none is set the default display is
	 * System.out printing.
	 * 
	 * @param viewer
	 *            modem status acceptor (viewer)
	 */
	public void setModemStatusAcceptor(ModemStatusAcceptor viewer) {
		statusMsgNotify = viewer;
	}

	/**
	 * Fetch the current modem status acceptor.
	 * 
	 * @return the current modem status acceptor
	 */
	public ModemStatusAcceptor getModemStatusAcceptor() {
		return statusMsgNotify;
	}

	/**
	 * How many seconds to wait after dialing up to get "CONNECT" (or "BUSY", "NO
	 * CARRIER"). This is a time expressed in seconds. Highly dependent on
	 * local dialing parameters.
	 * 
	 * @param timeInSecs
	 *            time in seconds to wait for connection
	 */
	public void setConnectWaitTime(int timeInSecs) {
		connectWaitTime = timeInSecs;
	}

	/**
	 * How long in seconds the modem will wait for a "CONNECT" message.
	 * 
	 * @return connection wait time
	 */
	public int getConnectWaitTime() {
		return connectWaitTime;
	}

	/**
	 * Show interpreted modem status messages. These display on System.out, or
	 * the ModemStatusAcceptor if it is configured.
	 * 
	 * @param onOff
      *  	<ul><li> <b>true</b> turn on modem status info</li>
	 *      <li> <b>false</b> turn off modem status info</li>
	 *      </ul>
	 *
	 */
	public void setShowModemStatus(boolean onOff) {
		showModemStatus = onOff;
	}

	/**
	 * Return status of modem status display.
	 * 
	 * @return modem status info flag
	 */
	public boolean getShowModemStatus() {
		return showModemStatus;
	}

	/**
	 * Optionally show a few "expert" status messages
	 * 
	 * @param onOff
     * <ul><li> <b>true</b> turn on expert modem status info</li>
	 *      <li> <b>false</b> turn off expert modem status info</li>
	 *      </ul>
	 */
	public void setShowModemStatusExpert(boolean onOff) {
		showModemStatusExpert = onOff;
	}

	/**
	 * Return status of expert modem status display
	 * 
	 * @return expert status display flag
	 */
	public boolean getShowModemStatusExpert() {
		return showModemStatusExpert;
	}

	/**
	 * Optionally show all data read from the modem.
	 * 
	 * @param onOff
     * <ul><li> <b>true</b> turn on modem data display</li>
	 *      <li> <b>false</b> turn off modem data display</li>
	 *      </ul>
	 */
	public void setShowModemData(boolean onOff) {
		showModemData = onOff;
	}

	/**
	 * Return status of modem data display
	 * 
	 * @return modem data info display
	 */
	public boolean getShowModemData() {
		return showModemData;
	}

	/**
	 * Set the phone number in any format the modem accepts.
	 * 
	 * @param number
	 *            the phone number
	 */
	public void setPhoneNumber(String number) {
		phoneNumber = number.getBytes();
	}

	/**
	 * Get the string version of the phone number in use.
	 * 
	 * @return phone number
	 */
	public String getPhoneNumber() {
		return new String(phoneNumber);
	}

	/**
	 * Typically, set true.
	 * The <b>ModemTask</b> invokes the request method. Notification of this event
	 * is provided by calling the class provided
	 * <b>ModemInterfaceProvider.modemEvent</b> method.
	 * <ul><li> <b>true</b> (recommended) the waiting request is released before
	 * <b>modemEvent</b> is called, allowing the caller to send the next modem
	 * request.</li>
	 *      <li> <b>false</b> the waiting request is released after
	 * <b>modemEvent</b> returns.</li>
	 *      </ul>
	 * 
	 * @param s
	 *            ModemEvent notify flag
	 * 				
	 */
	public void setNotifyBeforeModemEvent(boolean s) {
		notifyBeforeModemEvent = s;
	}

	/**
	 * Return modem notification of event status
	 * 
	 * @return modem event notification status
	 */
	public boolean getNotifyBeforeModemEvent() {
		return notifyBeforeModemEvent;
	}

	/**
	 * Data read by the snoop loop.
	 * 
	 * @param streamData
	 *            stream bytes read in snoop loop
	 * @param cnt
	 *            stream byte count
	 */
	public void snoopLoopEvent(byte[] streamData, int cnt) {
		// Called for raw stream data, so it only echoes the bytes when data display is on.
		if (showModemData)
			statusMsg(new String(streamData, 0, cnt));
	}

	/**
	 * Called when a snooped match occurs in the read data stream.
	 * 
	 * @param snoopData
	 *            byte array matched by the snoop
	 */
	public void snoopEvent(byte[] snoopData) {
		reply = snoopData;
		// Removing the snoop keeps only the first match. ringDetect adds "RING" again after each
		// one so it keeps listening.
		sis.removeSnoop(this); // trigger once only
	}

	// =========================================================================================
	//
	// M O D E M T A S K
	//
	// =========================================================================================

	// monitor for passing requests to the ModemTask
	private Object lock = new Object();

	/**
	 * Initialize the modem. This starts the SnoopInputStream mechanism as
	 * well.
	 */
	public static final int INITIALIZE = 1;

	/**
	 * Implements the ATD phone number (blind) dialing
	 */
	public static final int DIAL_BLIND = 2;

	/**
	 * Implements the ATD phone number (watch for connect) dialing
	 */
	public static final int CONNECT = 3;

	/**
	 * Abort the current operation
	 */
	public static final int ABORT = 4;

	/**
	 * Terminate a connection
	 */
	public static final int DISCONNECT = 5;

	/**
	 * Release a waiting request
	 */
	public static final int WAIT_DONE = 6;

	/**
	 * Shutdown this thread forever
	 */
	public static final int STOP = 7;

	/**
	 * Wait for incoming RING events
	 */
	public static final int WAIT_RING = 8;

	/**
	 * Wait for a "CONNECT" reply
	 */
	public static final int GET_CONNECT = 9;

	/**
	 * Stop waiting for RING (handled at once, not queued)
	 */
	public static final int STOP_WAIT_RING = 10;

	/**
	 * Wait until a request code is set and return it.
	 */
	private int getRequest() {
		// Returns with requestCode still set. That value holds off other request() callers until
		// the handler calls request(0).
		synchronized (lock) {
			while (requestCode == 0) {
				try {
					lock.wait(); // request() calls notify() after setting
									// requestCode
				} catch (InterruptedException e) {
					// stop() sets stopRequest before it interrupts, so this interrupt ends the wait.
					// Any other interrupt goes back to waiting.
					if (stopRequest) { // may have aborted in wait
						return STOP;
					}
				}
			}

			return requestCode; // We are going to process this request unlocked
		}
	}

	/**
	 * Called by the user interface to notify the task of work to be performed
	 * as a modem request. A code of 0 clears the current request and releases
	 * a waiting caller.
	 */
	public void request(int code) {
		// Handled outside the lock because the ring loop keeps requestCode at WAIT_RING while it
		// runs. Queued, this would wait forever.
		if (code == STOP_WAIT_RING) {
			stopWaitRing = true; // stop the ring loop
			return;
		}

		synchronized (lock) {
			// Code 0 clears the slot and wakes a thread blocked below or in getRequest.
			if (code == 0) {
				requestCode = 0;
				lock.notify();
				return;
			}

			// prevent multiple requests queueing up
			while (requestCode != 0) {

				try {
					lock.wait(); // pause the request from "above"
				} catch (InterruptedException e) {
				}
			}

			// Reached only after the previous request was cleared, so at most one request is ever
			// pending.
			requestCode = code;
			lock.notify(); // someone is waiting to receive...

		}
	}

	/**
	 * The heart of this class maintains the state of modem dialup operations
	 * with a thread-based timing facility.
	 */
	class ModemTask extends Thread {

		public void run() {
			while (true) { // successive service requests from user

				// The run loop ends only here, on the pass after the STOP case or stop() sets
				// stopRequest.
				if (stopRequest) {
					return;
				}

				int rCode = getRequest(); // block until a request arrives

				// Records which request is being served; every event built in the handlers carries
				// it.
				evRequest = rCode;

				switch (rCode) {
				case INITIALIZE:
					initialize();
					break;

				case DIAL_BLIND:
					// A standalone dial reports its own event. A dial done inside connect stays
					// silent, and connect reports the result.
					dialBlindRequest = true;
					dialBlind(phoneNumber);
					break;

				case CONNECT:
					dialBlindRequest = false;
					connect(phoneNumber);
					break;

				case ABORT:
					abort();
					// abort() interrupted this thread itself. Cleared, so the next request is
					// not cut short.
					Thread.interrupted();
					request(0); // unblock user interface
					break;

				case DISCONNECT:
					disconnect();
					break;

				case WAIT_DONE:
					// WAIT_DONE does no modem work; it only frees a caller blocked in request().
					request(0); // unblock user interface

					break;

				case STOP:
					// Waiting callers are released first. The loop then exits on its next pass.
					request(0); 
					stopRequest = true; 
					mTask = null;
					break;

				case WAIT_RING:
					ringDetect();
					break;

				case GET_CONNECT:
					connectedDetect();
					break;

				}// switch

			}// while
		}
	}

	// ==========================================================================
	//
	// J A V A O V E R H E A D C O N T R O L P R O C E S S I N G
	//
	// performed by the ModemTask class
	//
	// ==========================================================================

	/**
	 * Check to see if we are ready to command a modem object.
	 * 
	 * @throws ModemException
	 *             if the interface provider, output stream or input stream is
	 *             null
	 */
	protected void checkOpen() throws ModemException {
		if (mip == null || (mos == null || mis == null))
			throw new ModemException(sMsgs.getString("configBad"));
	}

	/**
	 * Check that the modem has been successfully initialized.
	 * 
	 * @throws ModemException
	 *             if running methods before modem is inited
	 */
	protected void checkInitialized() throws ModemException {
		if (!isInitialized)
			throw new ModemException(sMsgs.getString("notInit"));
	}

	/**
	 * Pass the event to the caller's modemEvent and release the current
	 * request, before or after the notification depending on
	 * notifyBeforeModemEvent.
	 * 
	 * @param me
	 *            ModemTask event notification message
	 */
	private void doModemEvent(ModemEvent me) {

		// With notify-before, modemEvent can post the next request. Otherwise a request() made
		// inside modemEvent, which runs on this task thread, blocks forever, because only this
		// thread clears requestCode.
		if (notifyBeforeModemEvent) {
			request(0); // we are free BEFORE user's OK
		}

		if (mip != null) // with no provider, configBad has no one to go to
			mip.modemEvent(me);

		if (!notifyBeforeModemEvent) {
			request(0); // we are free AFTER user's OK
		}

	}

	/**
	 * The initialize operation serves 3 purposes
	 * <UL>
	 * <LI>establish DTR readyness</LI>
	 * <LI>send a modem reset</LI>
	 * <LI>optionally send a modem configuration to modem</LI>
	 * </UL>
	 */
	private void initialize() {

		try {
			checkOpen();

			// show some status of what we're doing

			statusMsg(sMsgs.getString("initialize") + "...");
			statusMsgExpert("Set DTR...");

			// DTR is raised and then held for one second before the streams are read or reset is
			// sent.
			mip.setDTR(true);

			statusMsgExpert("DSR: " + mip.sigDSR());

			Thread.sleep(1000);

			// Each INITIALIZE builds a fresh snoop stream and loop on the current input stream.
			sis = new SnoopInputStream(mis);

			spy = new SnoopLoop(this, sis, 100);

			// send reset, check reply

			byte[] cmdATZ = "ATZ\r".getBytes();
			// V1 selects word result codes such as "OK" and "CONNECT", which are the texts the
			// snoops and ansOK match.
			byte[] cmdWords = "ATV1\r".getBytes();

			// send the reset command
			if (!cmdReply(cmdATZ, ansOK, tmoInit)) {

				// reset the modem through DTR and try again

				toggleDTR();

				// Second try after pulsing DTR. On failure the message reads e.g. "Modem connected
				// to COM1 not responding".
				if (!cmdReply(cmdATZ, ansOK, tmoInit)) {
					eMsg = sMsgs.getString("connectedTo") 
							+ " " 
							+ mip.getDevName()
							+ " " 
							+ sMsgs.getString("notResponding");

					throw new ModemException(eMsg);
				}
			}

			// engage words mode

			if (!cmdReply(cmdWords, ansOK, tmoInit)) {
				throw new ModemException(sMsgs.getString("setWordModeFailed"));
			}

			pause(2000);

			// send optional configure string: enter and wait for ack

			if (cmdInit.length > 1) {
				statusMsg(sMsgs.getString("configure") + "...");

				// Fixed 10 s, not tmoInit.
				if (!cmdReply(cmdInit, ansOK, 10000)) {
					eMsg = sMsgs.getString("noAckConfig");
					throw new ModemException(eMsg);
				}

			}

			pause(100);

			evMsg = sMsgs.getString("initDone");

			me = new ModemEvent(this, // source
					evRequest, // request
					ModemEvent.DONE, // event
					evMsg); // message

			// Set only after every step succeeded. Any failure leaves the flag as it was.
			isInitialized = true;

		} catch (Exception e) {
			// A ModemException carries the localized bundle text, so that text becomes the event
			// message.
			evMsg = e.getMessage();
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, evMsg);
		}

		// report a good event, or an exception that occurred during processing
		doModemEvent(me);

	}// initialize

	/**
	 * Put the modem in command mode. At this point the caller can send modem
	 * strings or signaling prior to ending operations and taking down the call
	 * 
	 * @throws IOException
	 *             or InterruptedException Byte I/O modem errors
	 */
	public void commandMode() throws IOException, InterruptedException {
		// Runs on the caller's thread, not through the task, and ignores whether OK came back.
		checkOpen();
		checkInitialized();

		statusMsg(sMsgs.getString("sndAttnCmd"));
		cmdReply(cmdAttn, ansOK, 4000);

	}

	/**
	 * Blindly dial (blind) use CONNECT event to manage (by caller)
	 */
	private void dialBlind(byte[] number) {

		try {
			checkOpen();
			checkInitialized();

			String numStr = new String(phoneNumber);

			statusMsg(sMsgs.getString("dialNumber") + " " + numStr + "...");

			// send dial command + number

			mos.write(dialCmd);
			// With the defaults the bytes written are "ATDT", "123", "\r".
			mos.write(number);
			mos.write(cmdEnter);
			mos.flush();

			evMsg = sMsgs.getString("dialBlindDone");
			me = new ModemEvent(this, evRequest, ModemEvent.DONE, evMsg);

		} catch (Exception e) {
			evMsg = e.getMessage();
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, evMsg);
		}

		// notify caller of the event or this exception

		if (dialBlindRequest)
			doModemEvent(me); // don't do this if "connect" function...

	}// dialBlind

	/**
	 * Dial and watch for the CONNECT response string or error messages
	 * provided by the modem
	 * <UL>
	 * <LI>NO DIALTONE</LI>
	 * <LI>BUSY</LI>
	 * <LI>NO CARRIER</LI>
	 * </UL>
	 */
	private void connect(byte[] number) {

		try {
			checkOpen();
			checkInitialized();

			isConnected = false;

			// add snoops to read the stream of incoming data and pick
			// out interesting patterns

			sis.addSnoop(this, "\r\nNO DIALTONE", true);
			sis.addSnoop(this, "\r\nNO CARRIER", true);
			sis.addSnoop(this, "\r\nCONNECT", true);
			sis.addSnoop(this, "\r\nBUSY", true);

			reply = null;

			if (number != null) { // a number is provided
				// dialBlindRequest is false here, so the dial's own DONE or EXCEPTION is built but
				// not sent.
				evRequest = DIAL_BLIND;
				// dialBlind catches its own errors. A failed write shows up later as a response
				// timeout.
				dialBlind(number); // we don't care if services fail - just
									// carry on...
			}

			evRequest = CONNECT; // report the rest as the connect request

			// The wait limit is connectWaitTime * 1000, computed in int: 70 s gives 70000 ms.
			// Values above 2147483 s overflow.
			long connectWaitBeg = System.currentTimeMillis();

			// set max time to wait for connect string
			long connectWaitEnd = System.currentTimeMillis() + connectWaitTime
					* 1000;

			// read on, waiting for "CONNECT 9600" or
			// "NO DIALTONE"

			long curTime;

			do {

				if ((rdCnt = sis.available()) > 0)
					rdCnt = sis.read(rdBuf, 0, rdCnt);

				// only way out is if key found
				// (via snoop event) or
				// until timer expire

				if (reply != null)
					break;

				// Polling at 500 ms means a reply is seen up to 500 ms late, and the limit can be
				// overrun by that much.
				Thread.sleep(500);

				curTime = System.currentTimeMillis();

			} while (curTime < connectWaitEnd);

			connectWaitEnd = System.currentTimeMillis();
			long connectWait = connectWaitEnd - connectWaitBeg;

			if (reply == null) {
				eMsg = sMsgs.getString("tmoResponse");

				throw new ModemException(eMsg);
			}

			statusMsgExpert(sMsgs.getString("responseAfter") + " " + connectWait
					+ " ms");

			// reply contains one of the snooped strings we want
			// to see what it was

			if (contains("NO DIALTONE")) {
				eMsg = sMsgs.getString("noDialTone");

				throw new ModemException(eMsg);
			}

			else if (contains("BUSY")) {
				eMsg = sMsgs.getString("numberBusy");

				throw new ModemException(eMsg);
			}

			else if (contains("NO CARRIER")) {
				eMsg = sMsgs.getString("noCarrier");

				throw new ModemException(eMsg);
			}

			else if (contains("CONNECT")) {
				// Only a CONNECT reply sets this. Disconnect acts only when it is true.
				isConnected = true;

				statusMsg(sMsgs.getString("connected"));
			}

			eMsg = sMsgs.getString("connectDone");

			me = new ModemEvent(this, evRequest, ModemEvent.DONE, eMsg);

		} catch (Exception e) {

			evMsg = e.getMessage();
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, evMsg);
		}

		// notify caller of the event or this exception

		doModemEvent(me); // callback the connect event notification

	}// connect

	/**
	 * Disconnect a modem connection.
	 */
	private void disconnect() {

		try {
			if (isConnected) {
				// Hangs up only if the modem drops the call when DTR falls.
				mip.setDTR(false);
				isConnected = false;
				eMsg = sMsgs.getString("disconnected");
				me = new ModemEvent(this, evRequest, ModemEvent.DONE, eMsg);
				doModemEvent(me);
				// Returns so the event is delivered, and the request released, only once.
				return;
			}

			eMsg = sMsgs.getString("notConnected");
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, eMsg);

		} catch (Exception e) {
			eMsg = e.getMessage();

			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, eMsg);
		}

		doModemEvent(me);

	}// disconnect

	/**
	 * Send a command to a modem and wait for a response. IMPORTANT not valid
	 * while in connected state unless modem is first switched into command mode.
	 * 
	 * @param snd
	 *            a command string command to send to modem
	 * @param waitData
	 *            match string for a timed synchronized modem response
	 * @param tmo
	 *            timeout in milliseconds
	 * @return <ul> <li> <b>true</b> reply was received while still in timeout
	 *         period</li> <li> <b>false</b> timeout has occurred</li> </ul>
	 * @throws IOException
	 *             or InterruptedException Byte I/O modem errors
	 */
	public boolean cmdReply(String snd, String waitData, int tmo)
			throws IOException, InterruptedException {
		// String arguments become bytes in the platform default charset.
		return cmdReply(snd.getBytes(), waitData.getBytes(), tmo);
	}

	/**
	 * Send a command to a modem and wait for a response. IMPORTANT not valid
	 * while in connected state unless modem is first switched into command mode.
	 * 
	 * @param snd
	 *            a byte array command to send to modem
	 * @param waitData
	 *            match byte array for a timed synchronized modem response
	 * @param tmo
	 *            timeout in milliseconds
	 * @return <ul> <li> <b>true</b> reply was received while still in timeout
	 *         period</li> <li> <b>false</b> timeout has occurred</li> </ul>
	 * @throws IOException
	 *             or InterruptedException Byte I/O modem errors
	 */
	public boolean cmdReply(byte[] snd, byte[] waitData, int tmo)
			throws IOException, InterruptedException {

		eMsg = sMsgs.getString("sendingCmd") + ": " + new String(snd);

		statusMsgExpert(eMsg);

		mos.write(snd);

		// snoopLoop : post this string and wait for timeout

		eMsg = sMsgs.getString("waiting") + " " + tmo + " ms " 
				+ sMsgs.getString("forReplyOf") + ": " + new String(waitData);

		statusMsgExpert(eMsg);

		// Only -1 means timeout here: any value from 0 up counts as a reply.
		int snoopTime = spy.waitFor(waitData, tmo);

		if (snoopTime > -1)
			return true;

		return false;

	}

	/**
	 * "Listen" for incoming "RING" events until stopped
	 */
	private void ringDetect() {

		// Set by the first RING event, which releases requestCode. Later events must not clear a
		// request posted since then.
		boolean released = false;

		try {
			checkOpen();
			checkInitialized();

			isConnected = false;

			// add snoop to read the stream of incoming data and pick
			// out interesting patterns

			sis.addSnoop(this, "RING", true); // initial "RING"
			reply = null;

			long ringWaitBeg = System.currentTimeMillis();
			long ringWaitEnd = 0;
			long ringWait = 0;
			int rdCnt = 0;

			// Cleared on entry, so a STOP_WAIT_RING sent before WAIT_RING starts has no effect.
			stopWaitRing = false;

			do {

				// read on, waiting for "RING"

				if ((rdCnt = sis.available()) > 0) {
					rdCnt = sis.read(rdBuf, 0, rdCnt);
				}

				if (reply != null) {
					ringWaitEnd = System.currentTimeMillis();
					ringWait = ringWaitEnd - ringWaitBeg;

					evMsg = sMsgs.getString("gotRing");

					statusMsgExpert(evMsg + " : " + ringWait + " ms");

					me = new ModemEvent(this, evRequest, ModemEvent.RING, evMsg);

					// The first RING releases requestCode while this loop keeps running. A request
					// posted meanwhile is accepted but served only after the loop ends.
					if (released)
						mip.modemEvent(me);
					else
						doModemEvent(me);
					released = true;

					// re-up the snoop - keep watching

					reply = null;
					sis.addSnoop(this, "RING", true);
				}

				Thread.sleep(500);

			} while (!stopRequest && !stopWaitRing);

			// Stopped on request: each RING was reported as it came, so no event is left to send.
			// The request is released here only if no RING released it.
			if (!released)
				request(0);
			return;

		} catch (Exception e) {

			evMsg = e.getMessage();
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, evMsg);
		}

		if (released)
			mip.modemEvent(me);
		else
			doModemEvent(me);

	}

	// Wait for and process a CONNECT event
	private void connectedDetect() {

		// Replaces the stream and loop from initialize, so snoops registered there no longer
		// apply.
		sis = new SnoopInputStream(mis);

		spy = new SnoopLoop(this, sis, 100);

		// send nothing and wait for snooped data

		byte[] cMsg = "CONNECT".getBytes();

		try {

			// Sends nothing and only waits up to connectWaitTime seconds for "CONNECT".
			if (!cmdReply("".getBytes(), cMsg, connectWaitTime * 1000)) {
				throw new ModemException(sMsgs.getString("tmoConnect"));
			}
			
			evMsg = "got CONNECT";
			me = new ModemEvent(this, evRequest, ModemEvent.CONNECT, evMsg);

		} catch (Exception e) {
			evMsg = e.getMessage();
			me = new ModemEvent(this, evRequest, ModemEvent.EXCEPTION, evMsg);
		}

		doModemEvent(me);
	}

	
	// ======================================================
	//
	// D E V I C E -- L E V E L (TTY) U T I L I T I E S
	//
	// ======================================================

	/**
	 * Set RS232 handshake signaling using DTR on/off (true/false)
	 * 
	 * @param onOff
	 *            control the DTR handshake signal
	 * @throws IOException
	 *             Byte I/O modem errors
	 */
	public void setDTR(boolean onOff) throws IOException {
		mip.setDTR(onOff);
	}

	/**
	 * Write a string directly to the modem output stream.
	 * 
	 * @throws IOException
	 *             Byte I/O modem errors
	 */
	public void write(String data) throws IOException {
		mos.write(data.getBytes());
	}

	/**
	 * Write bytes directly to the modem output stream.
	 * 
	 * @throws IOException
	 *             Byte I/O modem errors
	 */
	public void write(byte[] data) throws IOException {
		mos.write(data);
	}

	// ============================================
	//
	// B U T T E R A N D B R E A D
	//
	// =============================================

	/**
	 * Reset the modem by dropping DTR for 100 ms
	 */
	private void toggleDTR() throws IOException, InterruptedException {

		mip.setDTR(false);
		// DTR stays low for 100 ms before it is raised again.
		pause(100);
		mip.setDTR(true);
	}

	// ============================================
	//
	// D I A G N O S T I C U T I L I T I E S
	//
	// =============================================

	/**
	 * Print an expert status message to System.out when expert status display
	 * is on.
	 * 
	 * @param msg
	 *            message to display
	 */
	public void statusMsgExpert(String msg) {

		if (!showModemStatusExpert)
			return;
		// Expert messages always go to System.out, never to the status acceptor.
		System.out.print(msg + "\n");
	}

	/**
	 * Pass a status message to the modem status acceptor set by
	 * <b>setModemStatusAcceptor</b>, or print it to System.out when none is
	 * set.
	 */
	public void statusMsg(String msg) {

		if (!showModemStatus)
			return;

		if (statusMsgNotify != null) {
			statusMsgNotify.statusMsgEvent(msg);

		} else {
			System.out.print(msg + "\n"); // default to System.out
		}

	}

	/**
	 * Status output line
	 * 
	 * @param msg
	 *            message to output
	 */
	public void statusMsgLn(String msg) {
		statusMsg(msg + "\n");
	}

	// ==============================================================
	//
	// L I T T L E U T I L I T I E S
	//
	// ==============================================================

	private void pause(int waitTime) throws InterruptedException {
		Thread.sleep(waitTime);
	}

	/***
	 * This is used by the ModemTask. The caller would then need to do a stop()
	 * to kill the task entirely
	 */
	public void abort() {
		abortRequest = true;
		// Interrupting makes a sleep or wait in the running handler throw. In getRequest this ends
		// the wait only when stopRequest is set.
		if (mTask != null) // null once stopped
			mTask.interrupt(); // interrupt the modem task
		// After an abort, INITIALIZE must run again before dial, connect or ring requests work.
		isInitialized = false;

		if (spy != null)
			spy.abort();

	}

	/**
	 * Application is shutting down: stop all threads for this modem instance.
	 */
	public void stop() {
		// Must be set before abort() interrupts, so getRequest returns STOP. A handler that is
		// running releases its request and the run loop then ends.
		stopRequest = true;
		abort();
		// Clearing mTask lets a later start() create a new task.
		mTask = null;
	}

	/**
	 * Find a string in the last snooped reply
	 * 
	 * @param toMatch
	 *            the string to match in the last reply
	 */
	public boolean contains(String toMatch) {

		// reply must be non-null. Callers check it before calling. Example: reply "\r\nNO CARRIER"
		// with "CARRIER" returns true.
		if (reply.length < toMatch.length())
			return false;

		byte[] s = toMatch.getBytes();

		int compareNdx = 0;

		for (int i = 0; i < reply.length; i++) {

			int b = reply[i];

			if (s[compareNdx] == b) {
				compareNdx++;
				if (compareNdx == s.length)
					return true;
			} else {
				compareNdx = 0; // reset compare index
				if (s[0] == b)
					compareNdx++;
			}
		}

		return false;
	}

	/**
	 * Generate a readable string of the read buffer for diagnostics, with
	 * control characters shown by name
	 */
	public String hexString() {

		StringBuffer sb = new StringBuffer();

		// Walks all 2048 bytes, not just the bytes last read.
		for (int i = 0; i < rdBuf.length; i++) {
			char ch = (char) (rdBuf[i]);

			// Bytes 128..255 cast to chars at 0xFF80 and above, so they are appended as they are
			// and never used as an index.
			if (ch < 33) {
				sb.append("<" + controlName[ch] + ">");
			} else {
				sb.append(ch);
			}

		}

		return new String(sb);

	}

	protected byte[] rdBuf = new byte[2048];

	protected byte[] match;

	protected int rdCnt;

	/**
	 * Indexed by character code 0..32. For example 13 gives "<CR>" and 32 gives "<SP>".
	 */
	protected String[] controlName = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ",
			"ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1",
			"DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC",
			"FS", "GS", "RS", "US", "SP" };
}
