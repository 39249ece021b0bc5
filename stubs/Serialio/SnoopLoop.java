// Stand-in for the outside Serialio class of this name, which is not to be had here.
package Serialio;

import java.io.IOException;

/**
 * Reads a SnoopInputStream until a pattern has arrived or the time is up, handing each chunk read
 * to its SnoopLoopListener.
 */
public class SnoopLoop implements SnoopListener {

	private SnoopLoopListener listener;
	private SnoopInputStream sis;
	private int pollTime; // ms between looks at an empty stream
	private byte[] buf = new byte[2048];
	private volatile boolean found;
	private volatile boolean aborted;

	public SnoopLoop(SnoopLoopListener listener, SnoopInputStream sis, int pollTime) {
		this.listener = listener;
		this.sis = sis;
		this.pollTime = pollTime;
	}

	/**
	 * @return the milliseconds the pattern took to arrive, or -1 on timeout or abort
	 */
	public int waitFor(byte[] pattern, int tmo) throws IOException, InterruptedException {
		long beg = System.currentTimeMillis();
		found = false;
		aborted = false;
		sis.addSnoop(this, new String(pattern), true);
		try {
			while (!found) {
				if (aborted || System.currentTimeMillis() - beg >= tmo)
					return -1;
				int cnt = Math.min(sis.available(), buf.length);
				if (cnt > 0) {
					cnt = sis.read(buf, 0, cnt);
					listener.snoopLoopEvent(buf, cnt);
				} else {
					Thread.sleep(pollTime);
				}
			}
			return (int) (System.currentTimeMillis() - beg);
		} finally {
			sis.removeSnoop(this);
		}
	}

	/**
	 * End a wait under way with -1.
	 */
	public void abort() {
		aborted = true;
	}

	public void snoopEvent(byte[] snoopData) {
		found = true;
	}
}
