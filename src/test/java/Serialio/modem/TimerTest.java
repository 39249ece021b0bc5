/*
 * Checks that a Timer, given a period and a TimerTick, keeps ticking on its own thread until
 * abort() ends it. With setRepeats(false), it ticks once and its thread ends by itself.
 */
package Serialio.modem;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerTest {

	@Test
	public void timerTicksUntilAbortedOrOnceWithoutRepeats() throws InterruptedException {
		CountDownLatch threeTicks = new CountDownLatch(3);
		Timer timer = new Timer(10, t -> threeTicks.countDown());
		timer.start();
		assertTrue(threeTicks.await(2, TimeUnit.SECONDS));
		timer.abort();
		timer.join(1000);
		assertFalse(timer.isAlive());
		// getTicks counts every tick delivered, at least the three awaited.
		assertTrue(timer.getTicks() >= 3);

		AtomicInteger seen = new AtomicInteger();
		Timer once = new Timer(10, t -> seen.set((int) t.getTicks()));
		once.setRepeats(false);
		once.start();
		once.join(1000);
		assertFalse(once.isAlive());
		assertEquals(1, once.getTicks());
		assertEquals(1, seen.get());
	}
}
