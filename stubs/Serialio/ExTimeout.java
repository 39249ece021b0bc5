// Stand-in for the outside Serialio class of this name, which is not to be had here.
package Serialio;

import java.io.IOException;

/**
 * A serial I/O operation ran out of time.
 */
public class ExTimeout extends IOException {
}
