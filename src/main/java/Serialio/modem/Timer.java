package Serialio.modem;

/**
 * An independent thread used for timing events.
 */

public class Timer extends Thread {

	private volatile long ticks; // read by getTicks() from other threads
	private TimerTick owner;
	private long interval;
	private boolean abortReq = false;
	private boolean repeats = true;
	
	/**
	 * Constructor.
	 *
	 * @param tickTime Time in milliseconds to invoke the
	 * listener's tick() procedure.
	 * @param tickHandler A TimerTick listener for a timer tick event.
	 */
	public Timer(long tickTime, TimerTick tickHandler) {
		owner = tickHandler;
		ticks = 0;
		interval = tickTime;
	}
	
	/**
	 * thread processing loop. Ticks and sleeps until
	 * abort() is called.
	 */
	public void run() {
		while (true) {
			if (abortReq == true) return;
			try {
				sleep(interval);
			} catch (InterruptedException e) {
				// An interrupt from abort() ends the thread without ticking; any other interrupt
				// ends the sleep early and ticks.
				if (abortReq == true) return;
			}
			// Ticks is incremented first, so tick() sees the current count.
			ticks++;
			owner.tick(this);
			// When not repeating, the timer ticks exactly once.
			if (repeats == false) break;
		}
	}
	
	/**
	 * Performs an orderly termination of the timer thread.
	 */
	public void abort() {
		abortReq = true;
		this.interrupt();
	}
	
	public void setRepeats(boolean repeat) {
		repeats = repeat;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public long getInterval() {
		return this.interval;
	}
	
	public long getTicks() {
		return ticks;
	}

}
