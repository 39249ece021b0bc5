package Serialio.modem;

import Serialio.ExTimeout;
import Serialio.SerInputStream;
import Serialio.SerOutputStream;

import java.io.IOException;

/**
 * A Modem implementation that communicates over serial I/O classes.
 *
 */

public class SerModem extends Modem {
	
	private static String banner1	= "Serialio.SerModem: version 1.0";
	private static String banner2	= "Copyright (c) 1999-2003 Acme Example Works, All Rights Reserved.";

	protected SerOutputStream mos;
	
	/**
	 * Constructor. initializes object and starts message thread.
	 * @param mip The ModemInterfaceProvider that this object should
	 *		deliver events to.
	 * @param os The serial I/O output stream that feeds this object.
	 * @param is The serial I/O input stream that feeds this object.
	 */
	public SerModem(ModemInterfaceProvider mip, SerOutputStream os, SerInputStream is) {
		this.mip = mip;
		mos = os;
		// The subclass field mos hides the inherited one, so both are set to the same stream;
		// otherwise Modem code using its own field would see a different stream.
		super.mos = os;
		this.mis = is;
		
		// The streams and provider are assigned before the task starts, so they are already set
		// when it runs.
		mTask = new ModemTask();
		mTask.start();
	}
	
	/**
	 * Sends a command and waits for reply.
	 * @param snd What to send to the modem.
	 * @param waitData What to wait for.
	 * @param tmo How long to sit and wait for the reply in milliseconds.
	 * @return boolean True if the data was found, false if the timeout was reached.
	 */
	public boolean cmdReply(byte[] snd, byte[] waitData, int tmo) throws IOException, InterruptedException, ExTimeout {
		eMsg = sMsgs.getString("sendingCmd") + ": " + new String(snd);
		statusMsgExpert(eMsg);
		mos.setWriteTimeout(tmo);
		try {
			mos.write(snd);
		} finally {
			// The write timeout goes back to 0 so later write() calls don't keep this command's
			// limit, also when this write fails.
			mos.setWriteTimeout(0);
		}
		eMsg = sMsgs.getString("waiting") + " " + tmo + " ms " +
			sMsgs.getString("forReplyOf") + ": " + new String(waitData);
		statusMsgExpert(eMsg);
		int snoopTime = spy.waitFor(waitData, tmo);
		
		// Any result above -1 counts as found, including 0.
		if (snoopTime > -1) return true;
		else return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(String data) throws IOException, ExTimeout {
		mos.write(data.getBytes());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] data) throws IOException, ExTimeout {
		mos.write(data);
	}
}
