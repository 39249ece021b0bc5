// Stand-in for the outside Serialio class of this name, which is not to be had here.
package Serialio;

/**
 * Told by a SnoopInputStream when a pattern it registered has been read.
 */
public interface SnoopListener {

	public void snoopEvent(byte[] snoopData);
}
