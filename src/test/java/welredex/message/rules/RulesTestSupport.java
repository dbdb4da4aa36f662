/*
 * Shared helpers for the rules tests. start builds an ExecutionManager over rules text and extra
 * settings the way the server does. addMessage writes a message's repository and delivery rows,
 * and update, select and waitFor run SQL on fresh connections. Tests store messages, start a
 * manager, check the tables or the manager's groups, then shut the manager down in finally.
 */
package welredex.message.rules;

import welredex.FreshDatabase;
import welredex.message.connector.ConnectorRepositoryImpl;
import welredex.message.repository.FlattenPrimitiveHelper;
import welredex.message.server.MLEnvironment;
import welredex.ml.script.ServerContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Starts ExecutionManagers on the test database as Launcher does, and stores and queries the
 * messages that the rules look at.
 */
class RulesTestSupport {

	/**
	 * The nanoTime suffix keeps names stored by earlier runs on the same database from matching.
	 */
	static String unique(String name) {
		return name + System.nanoTime();
	}

	/** A manager over the rules text, with the server settings plus name/value pairs. */
	static ExecutionManager start(String rules, String[] settings) throws Exception {
		Properties props = FreshDatabase.serverProperties();
		// settings holds name, value pairs at even and odd indexes, and each pair overrides a
		// server property, for example autoRulesEvaluationPeriod set to 100.
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		MLEnvironment env = new MLEnvironment(props, new ServerContext(props));
		return new ExecutionManager(env, props, env.getDataSource(), env.getLogger(),
			new StringReader(rules), new ConnectorRepositoryImpl(env));
	}

	static RuleExecutionGroupImpl group(ExecutionManager mgr, String client) {
		// Returns null when the manager holds no group for the client yet.
		return (RuleExecutionGroupImpl)mgr.ruleExecutionGroups.get(new UserRuleGroupId(client));
	}

	/** Stores a message at client's address; props holds name, value pairs. */
	static String addMessage(String client, String originator, int priority, int status, int syncstatus,
			Timestamp expires, String[] props) throws Exception {
		String msgid = unique("m");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A TreeMap writes the properties sorted by name, so the same pairs always give the same
		// bytes.
		Map map = new TreeMap();
		for (int i = 0; i < props.length; i += 2)
			map.put(props[i], props[i + 1]);
		for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
			FlattenPrimitiveHelper.flattenMapping((Map.Entry)it.next(), out);
		// The repository row gets a fixed contentsize of 10. The delivery row carries the address,
		// client, status and sync status the rules select on.
		update("insert into ml_qa_repository (msgid, originator, priority, props, contentsize, expires)"
			+ " values (?, ?, ?, ?, 10, ?)", new Object[] { msgid, originator, Integer.valueOf(priority),
			bytes.toByteArray(), expires });
		update("insert into ml_qa_delivery (msgid, address, client, status, syncstatus) values (?, ?, ?, ?, ?)",
			new Object[] { msgid, "Q" + client + "\\q", client, Integer.valueOf(status), Integer.valueOf(syncstatus) });
		return msgid;
	}

	static int update(String sql, Object[] params) throws Exception {
		// Each call opens its own connection and closes it together with the statement.
		try (Connection c = FreshDatabase.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of the rows that the query selects. */
	static Set select(String sql, Object[] params) throws Exception {
		// Values are read as strings into a set, so numbers compare as text (syncstatus 1 as "1")
		// and duplicate rows collapse into one.
		Set result = new HashSet();
		try (Connection c = FreshDatabase.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(rs.getString(1));
			}
		}
		return result;
	}

	static Set set(Object[] values) {
		Set s = new HashSet();
		for (int i = 0; i < values.length; i++)
			s.add(values[i]);
		return s;
	}

	/** Waits up to 10 s for the query to select value. */
	static boolean waitFor(String sql, Object[] params, String value) throws Exception {
		// Polls up to 100 times, 100 ms apart, and returns true as soon as the value shows up.
		for (int i = 0; i < 100; i++) {
			if (select(sql, params).contains(value))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
