// Stand-in for the outside Serialio serial port input stream (a device), here over a given stream.
package Serialio;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SerInputStream extends FilterInputStream {

	public SerInputStream(InputStream in) {
		super(in);
	}
}
