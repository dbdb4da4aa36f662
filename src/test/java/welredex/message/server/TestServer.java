package welredex.message.server;

import welredex.FreshDatabase;
import welredex.message.msg.TextMessageMA;
import welredex.message.repository.MessageEnvironment;
import welredex.ml.script.ServerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * A server started as the host starts it: Launcher(ServerContext) with the welredex.* system
 * properties naming the server properties, the connector files and the rules file.
 */
public class TestServer {
	public final ServerContext context;
	public final MessageEnvironment env;

	public TestServer(Properties[] connectors, String rulesFile) throws Exception {
		Properties server = FreshDatabase.serverProperties();
		StringBuffer files = new StringBuffer();
		for (int i = 0; i < connectors.length; i++)
			files.append(i == 0 ? "" : ",").append(write(connectors[i]));
		System.setProperty("welredex.qa.server.propertiesFile", write(server));
		System.setProperty("welredex.qa.server.connectorPropertiesFiles", files.toString());
		System.setProperty("welredex.qa.server.transmissionRulesFile", rulesFile);
		context = new ServerContext(server);
		try {
			new Launcher(context);
		} finally {
			clearProperties();
		}
		env = new MessageEnvironment(new MLEnvironment(server, context));
	}

	public static void clearProperties() {
		System.clearProperty("welredex.qa.server.propertiesFile");
		System.clearProperty("welredex.qa.server.connectorPropertiesFiles");
		System.clearProperty("welredex.qa.server.transmissionRulesFile");
	}

	public static String write(Properties p) throws Exception {
		File f = File.createTempFile("welredex", ".properties");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		return f.getPath();
	}

	/** Connector settings: pairs of name and value. */
	public static Properties props(String[] pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		return p;
	}

	/** Stores a text message for address, as the admin tool does; returns its id. */
	public String send(String address, String text, Object[] props) throws Exception {
		TextMessageMA msg = new TextMessageMA();
		msg.setText(text);
		for (int i = 0; i < props.length; i += 2)
			msg.setObjectProperty((String) props[i], props[i + 1]);
		env.sendMessage(msg, address, "tester", 0);
		return msg.getMessageID();
	}

	/** The first column of the first row of sql, waiting up to 20 s for a row; null if none. */
	public static String waitFor(String sql, Object[] args) throws Exception {
		String value = query(sql, args);
		for (int i = 0; i < 100 && value == null; i++) {
			Thread.sleep(200);
			value = query(sql, args);
		}
		return value;
	}

	/** The first column of the first row of sql; null if none. */
	public static String query(String sql, Object[] args) throws Exception {
		Connection c = FreshDatabase.connect();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int j = 0; j < args.length; j++)
				ps.setObject(j + 1, args[j]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	/** The stored welredex.connector.state of client once it is state, else its last value. */
	public static String waitForState(String client, String state) throws Exception {
		String sql = "select value from ml_qa_global_props where client = ? and name = 'welredex.connector.state'";
		if (waitFor(sql + " and value = ?", new Object[] { client, state }) != null)
			return state;
		return waitFor(sql, new Object[] { client });
	}
}
