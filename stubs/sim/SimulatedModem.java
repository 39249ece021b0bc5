// Stand-in for the modem device on the serial line: a plain simulated Hayes-style modem.
package sim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Answers "AT...\r" with OK, a dial command "ATD...\r" with the dial result, and "+++" with OK.
 * The host writes to getOutputStream() and reads the replies from getInputStream().
 */
public class SimulatedModem {

	private ArrayDeque<Byte> toHost = new ArrayDeque<Byte>();
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private StringBuilder line = new StringBuilder();
	private String dialResult = "CONNECT 9600";
	private boolean silent = false;
	private boolean dtr = false;

	/**
	 * What a dial command answers, such as "BUSY"; null for no answer.
	 */
	public void setDialResult(String result) {
		dialResult = result;
	}

	/**
	 * A silent modem answers nothing.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setDTR(boolean onOff) {
		dtr = onOff;
	}

	public boolean getDTR() {
		return dtr;
	}

	/**
	 * Everything the host has written.
	 */
	public synchronized String received() {
		return received.toString();
	}

	/**
	 * Send a result line such as "RING" or "CONNECT 2400" to the host.
	 */
	public synchronized void send(String result) {
		for (byte b : ("\r\n" + result + "\r\n").getBytes())
			toHost.add(b);
		notifyAll();
	}

	private synchronized void take(int b) {
		received.write(b);
		line.append((char) b);
		String cmd = line.toString();
		if (cmd.endsWith("+++")) {
			line.setLength(0);
			answer("OK");
		} else if (b == '\r') {
			line.setLength(0);
			if (cmd.startsWith("ATD"))
				answer(dialResult);
			else if (cmd.startsWith("AT"))
				answer("OK");
		}
	}

	private void answer(String result) {
		if (!silent && result != null)
			send(result);
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				take(b);
			}
		};
	}

	public InputStream getInputStream() {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				read(b, 0, 1);
				return b[0] & 0xff;
			}

			public int read(byte[] buf, int off, int len) throws IOException {
				synchronized (SimulatedModem.this) {
					try {
						while (toHost.isEmpty())
							SimulatedModem.this.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					int cnt = 0;
					while (cnt < len && !toHost.isEmpty())
						buf[off + cnt++] = toHost.poll();
					return cnt;
				}
			}

			public int available() {
				synchronized (SimulatedModem.this) {
					return toHost.size();
				}
			}
		};
	}
}
