package welredex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The tests' database: a fresh PostgreSQL database for each test run, made next to the database
 * that the setting welredex.test.db.url names, loaded with the shipped schema files and dropped
 * when the run ends.
 */
public class FreshDatabase {

	public static final String BASE_URL = System.getProperty("welredex.test.db.url",
		"jdbc:postgresql://localhost:5432/test");
	public static final String USER = "postgres";
	public static final String[] SCHEMA_FILES = { "db/postgresql/server-schema.sql", "db/postgresql/client-schema.sql" };
	public static final String SERVER_PROPERTIES = "config/server.properties";

	private static String url;

	/** JDBC URL of this run's database, made and loaded on the first call. */
	public static synchronized String url() throws SQLException, IOException {
		if (url == null) {
			final String name = "welredex_t" + ProcessHandle.current().pid() + "_" + System.currentTimeMillis();
			try (Connection c = DriverManager.getConnection(BASE_URL, USER, "");
				 Statement s = c.createStatement()) {
				s.execute("create database " + name);
			}
			url = BASE_URL.substring(0, BASE_URL.lastIndexOf('/') + 1) + name;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try (Connection c = DriverManager.getConnection(BASE_URL, USER, "");
						 Statement s = c.createStatement()) {
						s.execute("drop database if exists " + name + " with (force)");
					} catch (SQLException e) {
						System.err.println("could not drop " + name + ": " + e);
					}
				}
			});
			try (Connection c = connect()) {
				for (int i = 0; i < SCHEMA_FILES.length; i++) {
					Path p = Paths.get(SCHEMA_FILES[i]);
					execute(c, new String(Files.readAllBytes(p), "UTF-8"));
				}
			}
		}
		return url;
	}

	public static Connection connect() throws SQLException, IOException {
		return DriverManager.getConnection(url(), USER, "");
	}

	public static void execute(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** The shipped server properties, pointed at this run's database (with the shipped URL's driver settings). */
	public static Properties serverProperties() throws SQLException, IOException {
		Properties p = new Properties();
		if (Files.exists(Paths.get(SERVER_PROPERTIES))) {
			try (InputStream in = new FileInputStream(SERVER_PROPERTIES)) {
				p.load(in);
			}
		}
		String shipped = p.getProperty("welredex.qa.db.url", "");
		p.setProperty("welredex.qa.db.url", url() + (shipped.indexOf('?') < 0 ? "" : shipped.substring(shipped.indexOf('?'))));
		p.setProperty("welredex.qa.db.uid", USER);
		return p;
	}
}
