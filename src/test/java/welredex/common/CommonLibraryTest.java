/*
 * Exercises small common helpers directly, and each test builds its own objects so none depends on
 * another's state. The helpers covered are the null authenticator, the timer driven by hand
 * through pulse, the memory log, the path and token helpers, and Debug.
 */
package welredex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

import welredex.common.jaguar.Timer;
import welredex.common.jaguar.TimerTask;

/**
 * The public helpers of welredex.common that nothing in the tree calls yet.
 */
public class CommonLibraryTest {

	@Test
	public void authenticatorAndUser() throws Exception {
		// getInstance(true) logs the user in and keeps the given password, and validate accepts
		// arbitrary arguments. The same login through getInstance(false) gives null, as the last
		// line checks.
		Authenticator all = Authenticator.NullAuthenticator.getInstance(true);
		AbstractAuthenticatedUser user = (AbstractAuthenticatedUser)all.login("ann", "pw", null);
		assertEquals("pw", user.getPassword());
		assertTrue(all.validate(user, "x", "y", null));
		user.setAttribute("color", "red");
		// The login name attribute is fixed, so setting it must throw AuthenticatorException.
		try {
			user.setAttribute(Authenticator.LOGIN_NAME, "bob");
			fail();
		}
		catch (AuthenticatorException e) {
		}
		// Logout invalidates the user and drops its attributes but keeps its name.
		all.logout(user);
		assertFalse(user.isValid());
		assertEquals("ann", user.getName());
		assertNull(user.getAttribute("color"));
		assertNull(Authenticator.NullAuthenticator.getInstance(false).login("ann", "pw", null));
	}

	@Test
	public void timerRunsDueTasksOnPulse() throws Exception {
		Timer timer = new Timer(true);
		final int[] runs = new int[2];
		timer.schedule(new TimerTask() {
			public void run() { runs[0]++; }
		}, new Date(0));
		timer.schedule(new TimerTask() {
			public void run() { if (++runs[1] == 2) cancel(); }
		}, new Date(0), 1);
		timer.schedule(new TimerTask() {
			public void run() { fail(); }
		}, 100000);
		// Three pulses run 5 ms apart. The one-shot task runs once, and the 1 ms repeating task
		// runs on two pulses and then cancels itself. The task due in 100000 ms never becomes due.
		for (int i = 0; i < 3; i++) {
			timer.pulse();
			Thread.sleep(5);
		}
		assertEquals(1, runs[0]);
		assertEquals(2, runs[1]);
	}

	@Test
	public void timerRunsTheOtherDueTasksWhenOneThrows() throws Exception {
		Timer timer = new Timer(true);
		final int[] runs = new int[2];
		timer.schedule(new TimerTask() {
			public void run() { throw new IllegalStateException("boom"); }
		}, new Date(0));
		timer.schedule(new TimerTask() {
			public void run() { runs[0]++; }
		}, new Date(0));
		timer.schedule(new TimerTask() {
			public void run() { runs[1]++; }
		}, new Date(0), 1);
		// The throwing task's exception leaves pulse, yet the one-shot task scheduled after it has
		// already run, as runs[0] shows.
		try {
			timer.pulse();
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		assertEquals(1, runs[0]);
		Thread.sleep(5);
		// This pulse does not throw again, so the failed one-shot task was removed. Only the
		// repeating task runs, for its second time.
		timer.pulse();
		assertEquals(1, runs[0]);
		assertEquals(2, runs[1]);
	}

	@Test
	public void timerCancelStopsItsThread() throws Exception {
		// Threads alive before and after the constructor are diffed, so threads holds the ones the
		// timer started.
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		Timer timer = new Timer();
		Set threads = new HashSet(Thread.getAllStackTraces().keySet());
		threads.removeAll(before);
		timer.cancel();
		assertFalse(threads.isEmpty());
		for (Iterator it = threads.iterator(); it.hasNext();) {
			Thread thread = (Thread)it.next();
			thread.join(1000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}

	@Test
	public void memoryLogCopiesAndEmpties() {
		MemoryLog log = new MemoryLog();
		log.log("a");
		log.log(new Exception("x"), "b");
		MemoryLog other = new MemoryLog();
		// copyTo moves the entries and empties the source; a logged exception adds its toString
		// after its message.
		log.copyTo(other);
		assertEquals(0, log.getCount());
		assertArrayEquals(new String[] { "a", "b", "java.lang.Exception: x" }, other.getStrings());
	}

	@Test
	public void pathHelper() {
		// The empty piece between the two slashes yields no path, and each result is the prefix
		// joined with one more piece.
		assertArrayEquals(new String[] { "x/a", "x/a/b" }, PathHelper.split("a//b", true, "x", null));
		assertEquals("/b", PathHelper.makeAbsolute("/tmp", "/b").toString());
		assertEquals("/tmp" + java.io.File.separator + "a", PathHelper.makeAbsolute("/tmp", "a").toString());
		assertEquals("/tmp", PathHelper.normalizeDirectory("/tmp" + java.io.File.separator, false));
	}

	@Test
	public void tokensSurviveEscaping() throws Exception {
		String[] tokens = { "a,b", "!client\\dest", "c" };
		StringWriter out = new StringWriter();
		for (int i = 0; i < tokens.length; i++)
			StringUtils.appendToken(tokens[i], out, ',', i + 1 < tokens.length);
		StringReader in = new StringReader(out.toString());
		for (int i = 0; i < tokens.length; i++)
			assertEquals(tokens[i], StringUtils.nextToken(in, ','));
		assertNull(StringUtils.nextToken(in, ','));
		// Only the lowest two hex digits of 0x1F3 remain.
		assertEquals("F3", StringUtils.hex(0x1F3, 2));
		assertEquals("a,b", StringUtils.left("a,b;c", ";,"));
	}

	@Test
	public void escapeCharacterSurvivesAppendToken() throws Exception {
		StringWriter out = new StringWriter();
		// With an explicit escape character, a token containing both that character and the
		// separator still round-trips.
		StringUtils.appendToken("a\\b,c", out, ',', true, '\\');
		StringReader in = new StringReader(out.toString());
		assertEquals("a\\b,c", StringUtils.nextToken(in, ',', '\\'));
		assertNull(StringUtils.nextToken(in, ',', '\\'));
	}

	@Test
	public void debugTraceAndVerify() {
		// Index 0 of the traced classes is the class whose code created the exception.
		assertEquals(CommonLibraryTest.class, Debug.traceClasses(new Exception())[0]);
		try {
			Debug.verify(false, "m");
			fail();
		}
		catch (Debug.AssertionFailure e) {
			assertEquals("m", e.getMessage());
		}
	}
}
