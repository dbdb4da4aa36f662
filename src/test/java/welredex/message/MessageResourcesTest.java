/*
 * Checks the message bundles in four ways. Each key formats its arguments into text. A message
 * stored as base name plus key resolves again through the bundle. A bundle lists the keys of its
 * whole parent chain. The reflection test walks every public field of both Keys classes, so a new
 * constant is checked without changing the test: its text must use exactly the placeholders its
 * argument count allows, and its key must be its own field name.
 */
package welredex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import welredex.common.DefaultResourceBundle;
import welredex.objrepos.ObjReposResources;

public class MessageResourcesTest {

	@Test
	public void messagesFormatWithTheirArguments() {
		assertEquals("Unknown state 20", MessageResources.Keys.UNKNOWN_STATE.toString("20"));
		assertEquals("Problem staging message m1: boom",
			MessageResources.Keys.PROBLEM_STAGING_MSG.toString("m1", "boom"));
		assertEquals("Invalid date \"x\" in \"on x\": the date format is yyyy/MM/dd",
			MessageResources.Keys.BAD_DATE.toString("x", "on x", "yyyy/MM/dd"));
	}

	@Test
	public void storedKeysResolveInTheBundle() {
		// As the status history does after a restart: base name and key find the message again.
		DefaultResourceBundle.LocalizableMessage stored =
			MessageResources.Keys.RECEIVED_MSG.toLocalizable("!c\\d", "id1");
		// Looks the message up by its key name alone, as a reader holding only the stored key
		// would, and expects the same two-argument message object back.
		Object msg = new MessageResources().getResource(stored.getMessage().getKey());
		assertTrue(msg instanceof MessageResources.TwoArg);
		assertEquals("Received a message from !c\\d with id id1",
			((MessageResources.TwoArg)msg).toLocalizable("!c\\d", "id1").toString());
		// The stored base name alone must let the standard ResourceBundle lookup load the bundle;
		// PENDING is fetched as another of its entries.
		ResourceBundle rb = ResourceBundle.getBundle(stored.getMessage().getBaseName());
		assertEquals("Pending", rb.getObject("PENDING").toString());
		// getObject must hand back the Keys constant itself, which assertEquals compares with the
		// field.
		assertEquals(ObjReposResources.Keys.SQLSTATE,
			ResourceBundle.getBundle("welredex.objrepos.ObjReposResources").getObject("SQLSTATE"));
	}

	@Test
	public void keysComeFromTheWholeParentChain() {
		// Builds three single-key bundles chained child to parent to grandparent; getKeys must
		// merge all three, so the set holds exactly three names.
		ResourceBundle child = bundle("child", bundle("parent", bundle("grandparent", null)));
		assertEquals(new HashSet(Arrays.asList(new String[] { "child", "parent", "grandparent" })),
			new HashSet(Collections.list(child.getKeys())));
	}

	/** A bundle of the one key, whose parent is under. */
	private static ResourceBundle bundle(final String key, final ResourceBundle under) {
		return new DefaultResourceBundle() {
			{
				// Runs in the instance initializer when the anonymous bundle is built; a null
				// parent ends the chain.
				setParent(under);
			}

			protected Resource[] getContents() {
				return new Resource[] { new Resource(key, key) };
			}
		};
	}

	/**
	 * Each text uses exactly the placeholders its message class takes, and each key is the
	 * constant's own name.
	 */
	@Test
	public void placeholdersMatchArgumentCounts() throws Exception {
		Class[] keys = { MessageResources.Keys.class, ObjReposResources.Keys.class };
		// Captures a single digit, so the check covers placeholders {0} to {9}.
		Pattern arg = Pattern.compile("\\{(\\d)\\}");
		for (int k = 0; k < keys.length; k++) {
			Field[] fields = keys[k].getFields();
			for (int i = 0; i < fields.length; i++) {
				DefaultResourceBundle.Message m = (DefaultResourceBundle.Message)fields[i].get(null);
				// Takes the argument count from the message class; any class other than the three
				// named ones counts as three arguments.
				int n = m instanceof DefaultResourceBundle.NoArgMessage ? 0
					: m instanceof DefaultResourceBundle.OneArgMessage ? 1
					: m instanceof DefaultResourceBundle.TwoArgMessage ? 2 : 3;
				HashSet used = new HashSet();
				Matcher matcher = arg.matcher(m.getString());
				while (matcher.find())
					used.add(new Integer(matcher.group(1)));
				// The distinct indices used must equal the count, and the loop below requires them
				// to be 0 to n-1. For example, a two-argument text using {0} and {2} passes the
				// size check but fails on the missing 1. Each failure message names the field.
				assertEquals(fields[i].getName(), n, used.size());
				for (int a = 0; a < n; a++)
					assertTrue(fields[i].getName(), used.contains(new Integer(a)));
				assertEquals(fields[i].getName(), m.getKey());
				assertTrue(fields[i].getName(), m.getString().indexOf('\'') < 0);
			}
		}
	}
}
