package welredex.ml.script;

import welredex.message.server.Launcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host synchronization server, as far as it runs this server: it makes the
 * host's context over the consolidated database, constructs the start class
 * welredex.message.server.Launcher with it, and calls the context's shutdown listeners when the
 * JVM stops (Ctrl-C, SIGTERM). The welredex.* system properties reach the start class as the
 * host's start-class options would; the database settings (welredex.qa.db.*) are read from the
 * server properties file named by welredex.qa.server.propertiesFile, under those properties.
 * Once the server runs, each line of the standard input, "user [upload file]", runs one
 * synchronization of that user in this process (see HostSynchronization), on a new connection
 * of the context; its download is printed, then the line "end|user". The end of the input
 * leaves the server running.
 *
 * java -Dwelredex.qa.server.propertiesFile=... [-Dwelredex...=...] welredex.ml.script.HostRunner
 */
public class HostRunner
{
    public static void main(String[] args) throws IOException
    {
        Properties settings = new Properties();
        String file = System.getProperty("welredex.qa.server.propertiesFile");
        if (file != null) {
            // A missing file is left to the start class, which reports it.
            try {
                FileInputStream in = new FileInputStream(file);
                settings.load(in);
                in.close();
            } catch (IOException e) {
            }
        }
        Iterator iter = System.getProperties().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getKey().toString().startsWith("welredex."))
                settings.setProperty(entry.getKey().toString(), entry.getValue().toString());
        }

        final ServerContext context = new ServerContext(settings);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                context.shutdown();
            }
        });
        try {
            new Launcher(context);
        } catch (Launcher.LauncherException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        System.out.println("Server started; Ctrl-C stops it.");

        BufferedReader requests = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = requests.readLine()) != null; ) {
            String[] request = line.trim().split("\\s+");
            if (request[0].length() == 0)
                continue;
            try {
                Connection conn = context.makeConnection();
                try {
                    HostSynchronization.synchronize(new DBConnectionContext(conn), request[0],
                        new BufferedReader(request.length > 1 ? new FileReader(request[1])
                            : new StringReader("")), System.out);
                } finally {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("end|" + request[0]);
        }
    }
}
