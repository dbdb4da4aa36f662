package welredex.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Helper class containing assertions and trace methods.
 */
public final class Debug {
    private Debug() { }

    /**
     * This is a compile-time constant, so branches guarded by it can be dropped by the compiler.
     * Callers must be recompiled to see a change.
     */
    public static final boolean on = false;

    /** Assertion hook; does nothing */
    public static final void assert_(boolean condition) {
    }

    /** Assertion hook with message; does nothing */
    public static final void assert_(boolean condition, String message) {
    }

    /** Return trace for given exception */
    public static final String [] trace(Throwable e) {
        // A StringReader does not fail on read, so the IOException catch only satisfies the
        // compiler.
        Vector v = new Vector();
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
            String line;
            while ((line = br.readLine()) != null)
                v.addElement(line);
        } catch (IOException ioe) { }
        String [] trace = new String[v.size()];
        v.copyInto(trace);
        return trace;
    }

    /** Return the classes named in the trace for given exception */
    public static final Class [] traceClasses(Throwable e) {
        // Get the trace for the given exception.
        Vector v = new Vector();
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
            String line;
            while ((line = br.readLine()) != null)
                v.addElement(line);
        } catch (IOException ioe) { }
        String [] trace = new String[v.size()];
        v.copyInto(trace);

        // Extract the classes from the trace.
        int ndx1 = 0;
        // Line 0 is the exception's own message, so the array is one shorter than the trace. For
        // example, "\tat pkg.Cls.run(Cls.java:10)" gives "pkg.Cls.run", then "pkg.Cls".
        Class [] classes = new Class[trace.length - 1];
        for (int i = 1; i < trace.length; i++) {
            try {
                ndx1 = trace[i].indexOf("at ");
                int ndx2 = trace[i].indexOf('(');
                String name = trace[i].substring(ndx1 + "at ".length(), ndx2);
                // A module prefix such as "java.base/" comes before the class name.
                name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
                classes[i - 1] = Class.forName(name);
            }
            catch (Exception ex) {
                classes[i - 1] = null;
            }
        }
        return classes;
    }

    /**
     * Unlike the assert_ hooks, this check always runs, whatever the value of on.
     */
    public static final void verify(boolean condition) {
        if (!condition)
            throw new AssertionFailure();
    }

    public static final void verify(boolean condition, String message) {
        if (!condition)
            throw new AssertionFailure(message);
    }


    public static class AssertionFailure extends RuntimeException {
        public AssertionFailure() { }
        public AssertionFailure(String msg) { super(msg); }
    }
}
