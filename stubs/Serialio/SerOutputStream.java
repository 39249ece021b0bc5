// Stand-in for the outside Serialio serial port output stream (a device), here over a given stream.
package Serialio;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class SerOutputStream extends FilterOutputStream {

	// milliseconds a write may take, 0 for no limit; a write to the given stream never waits
	protected int writeTimeout = 0;

	public SerOutputStream(OutputStream out) {
		super(out);
	}

	public void setWriteTimeout(int tmo) {
		writeTimeout = tmo;
	}
}
