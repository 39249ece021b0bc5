// Stand-in for the outside Serialio class of this name, which is not to be had here.
package Serialio;

/**
 * Handed each chunk that a SnoopLoop reads while it waits.
 */
public interface SnoopLoopListener {

	public void snoopLoopEvent(byte[] streamData, int cnt);
}
