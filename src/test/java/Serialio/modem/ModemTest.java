/*
 * Drives Modem and SerModem through their requests against a SimulatedModem and checks the events
 * that come back and the bytes the modem wrote. Requests are posted with request(code). The Caller
 * turns each modemEvent callback into a queue entry, so the test thread can wait for it. Tests
 * that use the shared modem measure received() before they act and look only at what they added.
 * They also put back any setting they change, because JUnit runs the tests in no fixed order.
 */
package Serialio.modem;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import sim.SimulatedModem;

/**
 * The jobs of Modem and SerModem against the simulated modem. Tests that need no fresh modem
 * share one that was initialized once, since INITIALIZE takes about three seconds.
 */
public class ModemTest {

	/** The caller's part: hands the events over through a queue. */
	static class Caller implements ModemInterfaceProvider {
		/**
		 * Each Caller owns its own simulated modem, so a new Caller starts with DTR off, the
		 * default dial result and nothing received.
		 */
		SimulatedModem sim = new SimulatedModem();
		/**
		 * The blocking queue hands events from whatever thread calls modemEvent to the test thread
		 * waiting in next().
		 */
		BlockingQueue<ModemEvent> events = new LinkedBlockingQueue<ModemEvent>();

		public void setDTR(boolean onOff) {
			sim.setDTR(onOff);
		}

		public String getDevName() {
			return "SIM";
		}

		public void modemEvent(ModemEvent event) {
			events.add(event);
		}

		public String sigDSR() {
			return "on";
		}

		/**
		 * A Modem built this way takes requests at once, with no start() call, unlike the
		 * no-argument constructor used in stopEndsTaskAndStartMakesNewOne.
		 */
		Modem modem() {
			return new Modem(this, sim.getOutputStream(), sim.getInputStream());
		}

		/**
		 * Fits only requests that yield exactly one event; an extra event would be read by the
		 * next call.
		 */
		ModemEvent serve(Modem modem, int code) throws InterruptedException {
			modem.request(code);
			return next();
		}

		ModemEvent next() throws InterruptedException {
			// Ten seconds leaves room for INITIALIZE; a null poll result fails the test instead of
			// hanging it.
			ModemEvent event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no event", event);
			return event;
		}
	}

	static void assertEvent(int request, int type, String msg, ModemEvent event) {
		assertEquals(msg, event.getEventMessage());
		assertEquals(request, event.getEventRequest());
		assertEquals(type, event.getEventType());
	}

	static Caller caller = new Caller();
	static Modem modem;
	static ModemEvent initEvent;
	/**
	 * A snapshot taken before any test appends, so it holds only what INITIALIZE wrote.
	 */
	static String initReceived;

	@BeforeClass
	public static void initializeSharedModem() throws InterruptedException {
		modem = caller.modem();
		// Expected in the written bytes after the reset ATZ and the word-mode ATV1.
		modem.setInitCommand("AT&F\r");
		initEvent = caller.serve(modem, Modem.INITIALIZE);
		initReceived = caller.sim.received();
	}

	@Test
	public void initializeResetsSetsWordModeAndSendsInitCommand() {
		assertEvent(Modem.INITIALIZE, ModemEvent.DONE, "Initialize complete", initEvent);
		assertEquals("ATZ\rATV1\rAT&F\r", initReceived);
		assertTrue(caller.sim.getDTR());
		assertTrue(modem.isInitialized());
	}

	@Test
	public void initializeWithSilentModemRetriesAfterDtrPulseAndFails() throws InterruptedException {
		Caller c = new Caller();
		// With no reply to ATZ and a short init time, the expected "ATZ\rATZ\r" shows exactly one
		// retry before the failure.
		c.sim.setSilent(true);
		Modem m = c.modem();
		m.setInitTime(100);
		assertEvent(Modem.INITIALIZE, ModemEvent.EXCEPTION, "Modem connected to SIM not responding",
				c.serve(m, Modem.INITIALIZE));
		assertEquals("ATZ\rATZ\r", c.sim.received());
		assertFalse(m.isInitialized());
	}

	@Test
	public void requestsNeedConfiguredInitializedConnectedModem() throws InterruptedException {
		Caller c = new Caller();
		// Null streams make INITIALIZE fail on configuration; after setStreams each request is
		// refused for its state instead.
		Modem m = new Modem(c, null, null);
		assertEvent(Modem.INITIALIZE, ModemEvent.EXCEPTION, "Modem object not properly configured",
				c.serve(m, Modem.INITIALIZE));
		m.setStreams(c.sim.getOutputStream(), c.sim.getInputStream());
		assertEvent(Modem.DIAL_BLIND, ModemEvent.EXCEPTION, "Modem not initialized",
				c.serve(m, Modem.DIAL_BLIND));
		assertEvent(Modem.CONNECT, ModemEvent.EXCEPTION, "Modem not initialized",
				c.serve(m, Modem.CONNECT));
		assertEvent(Modem.DISCONNECT, ModemEvent.EXCEPTION, "Modem not Connected",
				c.serve(m, Modem.DISCONNECT));
		// An empty string means none of the refused requests wrote a byte.
		assertEquals("", c.sim.received());
	}

	@Test
	public void dialBlindWritesDialCommandAndNumber() throws InterruptedException {
		// With no answer to ATD, DIAL_BLIND still ends DONE, so it does not wait for a reply.
		caller.sim.setDialResult(null);
		modem.setDialCommand("ATDP");
		modem.setPhoneNumber("5551234");
		int sent = caller.sim.received().length();
		assertEvent(Modem.DIAL_BLIND, ModemEvent.DONE, "Dial blind complete",
				caller.serve(modem, Modem.DIAL_BLIND));
		assertEquals("ATDP5551234\r", caller.sim.received().substring(sent));
		// Put back, because other tests on the shared modem expect "ATDT".
		modem.setDialCommand("ATDT");
	}

	@Test
	public void connectDialsAndKeepsTheReply() throws InterruptedException {
		caller.sim.setDialResult("CONNECT 9600");
		modem.setPhoneNumber("5551234");
		int sent = caller.sim.received().length();
		assertEvent(Modem.CONNECT, ModemEvent.DONE, "Connect complete", caller.serve(modem, Modem.CONNECT));
		assertEquals("ATDT5551234\r", caller.sim.received().substring(sent));
		assertTrue(new String(modem.getConnectMsg()).contains("CONNECT 9600"));
		// hexString names control bytes and spaces, so "\r\nCONNECT 9600\r\n" from the simulator
		// reads as <CR><LF>CONNECT<SP>9600<CR><LF>.
		assertTrue(modem.hexString().startsWith("<CR><LF>CONNECT<SP>9600<CR><LF>"));
	}

	@Test
	public void connectReportsBusyNoCarrierNoDialtoneAndTimeout() throws InterruptedException {
		// A short wait keeps the timeout case quick; it is set back to 70 at the end.
		modem.setConnectWaitTime(1);
		String[][] cases = { { "BUSY", "Number is busy" },
				{ "NO CARRIER", "No carrier detected, check phone number" },
				{ "NO DIALTONE", "No dialtone, check modem/phone connection" },
				{ null, "Timeout waiting for modem response" } };
		for (String[] c : cases) {
			// The simulator answers ATD with c[0]; null sends nothing, which gives the timeout
			// message.
			caller.sim.setDialResult(c[0]);
			assertEvent(Modem.CONNECT, ModemEvent.EXCEPTION, c[1], caller.serve(modem, Modem.CONNECT));
		}
		modem.setConnectWaitTime(70);
	}

	@Test
	public void disconnectDropsDtr() throws InterruptedException {
		caller.sim.setDialResult("CONNECT 9600");
		// DISCONNECT on an unconnected modem fails with "Modem not Connected", so a CONNECT comes
		// first.
		assertEquals(ModemEvent.DONE, caller.serve(modem, Modem.CONNECT).getEventType());
		assertEvent(Modem.DISCONNECT, ModemEvent.DONE, "Modem disconnected",
				caller.serve(modem, Modem.DISCONNECT));
		assertFalse(caller.sim.getDTR());
		// Raised again so later tests on the shared modem see DTR as INITIALIZE left it.
		caller.sim.setDTR(true);
	}

	@Test
	public void waitRingReportsEachRingUntilStopped() throws InterruptedException {
		// a modem of its own, which a failure here may leave waiting
		Caller c = new Caller();
		Modem m = c.modem();
		assertEquals(ModemEvent.DONE, c.serve(m, Modem.INITIALIZE).getEventType());
		// stopped before any ring: no event, and the request is released
		m.request(Modem.WAIT_RING);
		Thread.sleep(200);
		m.request(Modem.STOP_WAIT_RING);
		// If the stopped wait had produced an event, the first c.next() below would get it instead
		// of a RING event.
		m.request(Modem.WAIT_RING);
		for (int i = 0; i < 2; i++) {
			c.sim.send("RING");
			assertEvent(Modem.WAIT_RING, ModemEvent.RING, "Got RING", c.next());
		}
		// posted during the wait, kept through a later ring, served once the wait is stopped
		m.request(Modem.DISCONNECT);
		c.sim.send("RING");
		assertEvent(Modem.WAIT_RING, ModemEvent.RING, "Got RING", c.next());
		m.request(Modem.STOP_WAIT_RING);
		assertEvent(Modem.DISCONNECT, ModemEvent.EXCEPTION, "Modem not Connected", c.next());
	}

	@Test
	public void getConnectReportsIncomingConnectOrTimeout() throws InterruptedException {
		Caller c = new Caller();
		Modem m = c.modem();
		// No INITIALIZE first: GET_CONNECT only waits for an unsolicited CONNECT line.
		m.request(Modem.GET_CONNECT);
		c.sim.send("CONNECT 2400");
		assertEvent(Modem.GET_CONNECT, ModemEvent.CONNECT, "got CONNECT", c.next());
		// With nothing sent and a short wait, the second GET_CONNECT times out.
		m.setConnectWaitTime(1);
		assertEvent(Modem.GET_CONNECT, ModemEvent.EXCEPTION, "Timeout waiting for CONNECT",
				c.serve(m, Modem.GET_CONNECT));
	}

	@Test
	public void directCommandsFromCallersThread() throws Exception {
		int sent = caller.sim.received().length();
		// These calls run on the test thread, not through request(). cmdReply is true only when
		// "OK" arrives within the given time.
		modem.write("ATH0\r");
		assertTrue(modem.cmdReply("AT\r", "OK", 1000));
		modem.commandMode();
		// commandMode writes "+++" with no trailing carriage return.
		assertEquals("ATH0\rAT\r+++", caller.sim.received().substring(sent));
		modem.setDTR(false);
		assertFalse(caller.sim.getDTR());
		modem.setDTR(true);
		// Silent, so cmdReply runs out of time and returns false; cleared again for the shared
		// modem.
		caller.sim.setSilent(true);
		assertFalse(modem.cmdReply("AT\r", "OK", 200));
		caller.sim.setSilent(false);
	}

	/**
	 * The timeout makes a hung abort fail the test instead of blocking the run.
	 */
	@Test(timeout = 30000)
	public void abortEndsRequestAndClearsInitialized() throws InterruptedException {
		Caller c = new Caller();
		Modem m = c.modem();
		// a posted ABORT releases its request and leaves the next one uninterrupted
		m.request(Modem.ABORT);
		assertEquals(ModemEvent.DONE, c.serve(m, Modem.INITIALIZE).getEventType());
		m.request(Modem.WAIT_RING);
		Thread.sleep(200);
		// Called directly while WAIT_RING waits: the waiting request ends with EXCEPTION and the
		// initialized flag is cleared, so DIAL_BLIND is refused.
		m.abort();
		ModemEvent aborted = c.next();
		assertEquals(Modem.WAIT_RING, aborted.getEventRequest());
		assertEquals(ModemEvent.EXCEPTION, aborted.getEventType());
		assertFalse(m.isInitialized());
		assertEvent(Modem.DIAL_BLIND, ModemEvent.EXCEPTION, "Modem not initialized",
				c.serve(m, Modem.DIAL_BLIND));
	}

	@Test
	public void stopEndsTaskAndStartMakesNewOne() throws InterruptedException {
		Caller c = new Caller();
		// Without streams, provider and start() a Modem built this way cannot serve requests.
		Modem m = new Modem();
		m.setStreams(c.sim.getOutputStream(), c.sim.getInputStream());
		m.setInterfaceProvider(c);
		m.start();
		// released only after the event was handed over
		m.setNotifyBeforeModemEvent(false);
		m.request(Modem.DISCONNECT);
		m.request(Modem.WAIT_DONE);
		assertEquals(Modem.DISCONNECT, c.events.poll().getEventRequest());

		// Taken before stop(), since start() puts a new thread in mTask.
		Thread task = m.mTask;
		m.stop();
		task.join(2000);
		assertFalse(task.isAlive());
		// A second stop() with no task left must not throw.
		m.stop(); // no task left

		m.start();
		assertEquals(Modem.DISCONNECT, c.serve(m, Modem.DISCONNECT).getEventRequest());
		// stopped while a handler waits
		m.request(Modem.GET_CONNECT);
		Thread.sleep(200);
		task = m.mTask;
		m.stop();
		task.join(2000);
		assertFalse(task.isAlive());

		m.start();
		task = m.mTask;
		// A posted STOP ends the task just as stop() does.
		m.request(Modem.STOP);
		task.join(2000);
		assertFalse(task.isAlive());
		m.stop(); // after STOP
	}

	@Test
	public void statusLinesGoToAcceptorElseSystemOut() throws Exception {
		List<String> lines = new ArrayList<String>();
		modem.setModemStatusAcceptor(lines::add);
		modem.setShowModemData(true);
		modem.commandMode();
		// The first line is the status message; with data shown, the second carries the modem's
		// "\r\nOK".
		assertEquals("Send Attention command", lines.get(0));
		assertTrue(lines.get(1).contains("\r\nOK"));
		lines.clear();
		// Data display is still on, yet nothing arrives: turning status off silences the data
		// lines too.
		modem.setShowModemStatus(false);
		modem.commandMode();
		assertTrue(lines.isEmpty());

		modem.setShowModemStatus(true);
		modem.setShowModemData(false);
		// Expert status adds the "Sending command to modem" line; with no acceptor, lines go to
		// System.out, captured here.
		modem.setShowModemStatusExpert(true);
		modem.setModemStatusAcceptor(null);
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		try {
			modem.commandMode();
		} finally {
			System.setOut(out);
			modem.setShowModemStatusExpert(false);
		}
		assertTrue(shown.toString().startsWith("Send Attention command\nSending command to modem: +++\n"));
	}

	@Test
	public void spanishMessagesAfterSetLocale() throws InterruptedException {
		Caller c = new Caller();
		// Silent, so GET_CONNECT can only time out.
		c.sim.setSilent(true);
		Modem m = c.modem();
		m.setLocale(new Locale("es", "ES"));
		m.setConnectWaitTime(1);
		assertEquals("Interrupci\u00F3n que espera por CONNECT", c.serve(m, Modem.GET_CONNECT).getEventMessage());
		// For this locale the test expects the English message text.
		m.setLocale(Locale.GERMANY);
		assertEquals("Modem not Connected", c.serve(m, Modem.DISCONNECT).getEventMessage());
	}

	@Test
	public void serModemSetsCommandTimeoutWhileWriting() throws InterruptedException {
		Caller c = new Caller();
		List<Integer> timeouts = new ArrayList<Integer>();
		// Records each timeout value the modem sets.
		SerOutputStream os = new SerOutputStream(c.sim.getOutputStream()) {
			public void setWriteTimeout(int tmo) {
				timeouts.add(tmo);
				super.setWriteTimeout(tmo);
			}
		};
		Modem m = new SerModem(c, os, new SerInputStream(c.sim.getInputStream()));
		assertEvent(Modem.INITIALIZE, ModemEvent.DONE, "Initialize complete", c.serve(m, Modem.INITIALIZE));
		// One 3000/0 pair for each INITIALIZE command, ATZ and ATV1: the timeout is set before the
		// write and cleared after it.
		assertEquals(Arrays.asList(3000, 0, 3000, 0), timeouts);
		assertEvent(Modem.CONNECT, ModemEvent.DONE, "Connect complete", c.serve(m, Modem.CONNECT));
		// A new SerModem sends no init command, and with no phone number set it dials 123.
		assertEquals("ATZ\rATV1\rATDT123\r", c.sim.received());
	}
}
