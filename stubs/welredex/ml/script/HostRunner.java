package welredex.ml.script;

import welredex.message.server.Launcher;

import java.io.FileInputStream;
import java.io.IOException;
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
 *
 * java -Dwelredex.qa.server.propertiesFile=... [-Dwelredex...=...] welredex.ml.script.HostRunner
 */
public class HostRunner
{
    /** The host's context once main has run. */
    static ServerContext context;

    public static void main(String[] args)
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

        context = new ServerContext(settings);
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
    }
}
