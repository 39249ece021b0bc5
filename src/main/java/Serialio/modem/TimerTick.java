package Serialio.modem;

/**
 * Listener for the ticks of a Timer.
 */
public interface TimerTick {

	/**
	 * Called by the timer thread on each tick.
	 */
	public void tick(Timer timer);
}
