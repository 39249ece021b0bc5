// Stand-in for the outside Serialio class of this name, which is not to be had here.
package Serialio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An InputStream that watches every byte read through it for registered patterns, and calls a
 * pattern's listener when the pattern has arrived, even split over several reads.
 */
public class SnoopInputStream extends InputStream {

	private InputStream in;

	// a listener may remove snoops from inside its callback
	private List<Snoop> snoops = new CopyOnWriteArrayList<Snoop>();

	public SnoopInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Watch for a pattern; an inactive one is not registered.
	 */
	public void addSnoop(SnoopListener listener, String pattern, boolean active) {
		if (active)
			snoops.add(new Snoop(listener, pattern.getBytes()));
	}

	/**
	 * Drop all the patterns of a listener.
	 */
	public void removeSnoop(SnoopListener listener) {
		for (Snoop s : snoops)
			if (s.listener == listener)
				snoops.remove(s);
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			snoop((byte) b);
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		int cnt = in.read(buf, off, len);
		for (int i = 0; i < cnt; i++)
			snoop(buf[off + i]);
		return cnt;
	}

	public int available() throws IOException {
		return in.available();
	}

	private void snoop(byte b) {
		for (Snoop s : snoops) {
			// the last pattern.length bytes read since the snoop was added
			System.arraycopy(s.window, 1, s.window, 0, s.window.length - 1);
			s.window[s.window.length - 1] = b;
			if (++s.seen >= s.window.length && Arrays.equals(s.window, s.pattern)) {
				s.seen = 0;
				s.listener.snoopEvent(s.pattern.clone());
			}
		}
	}

	private static class Snoop {
		SnoopListener listener;
		byte[] pattern;
		byte[] window;
		int seen = 0;

		Snoop(SnoopListener listener, byte[] pattern) {
			this.listener = listener;
			this.pattern = pattern;
			window = new byte[pattern.length];
		}
	}
}
