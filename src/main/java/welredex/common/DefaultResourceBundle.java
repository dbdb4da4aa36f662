/*
 * Serves a bundle's entries as Resource objects stored in a map under each Resource's key. The map
 * is filled at construction from getContents or, when that returns null, from the subclass's
 * public Resource fields. Key enumeration merges this map with the parent chain. Each Resource
 * carries a default value and finds its localized value by loading the bundle named after its
 * master's class and reading its own key there, falling back to the default. Message and its
 * argument-count subclasses turn the localized pattern into text through MessageFormat, and
 * LocalizableMessage holds a message with its arguments until it is printed.
 */
package welredex.common;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public abstract class DefaultResourceBundle extends ResourceBundle {
    private Map _map = new HashMap();

    /**
     * getContents runs here, before any field initializers of the subclass, so an override must
     * not rely on instance state; a null return switches to scanning public fields. A later
     * Resource with the same key replaces an earlier one.
     */
    protected DefaultResourceBundle() {
        // Load all contents into internal map.
        Resource [] contents = getContents();
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                Resource resource = contents[i];
                _map.put(resource.getKey(), resource);
            }
        }
        else {
            loadContents(_map);
        }
    }

    /**
     * Adds duplicates if the collection allows them; getKeys passes a set. Parent keys come from
     * the parent's getKeys, so a chain of these bundles is walked recursively.
     */
    public void addKeys(Collection keyList) {
        // Add keys from internal map, then those of the parent chain.
        Iterator it = _map.keySet().iterator();
        while (it.hasNext())
            keyList.add(it.next());
        if (parent != null)
            keyList.addAll(Collections.list(parent.getKeys()));
    }

    /**
     * The result is the union of this bundle's keys and every ancestor's, each key once, since
     * they are gathered in a HashSet.
     */
    public Enumeration getKeys() {
        // Keys from current bundle.
        Set keys = new HashSet(_map.keySet());

        // Keys from parent bundle.
        if (parent != null) {
            if (parent instanceof DefaultResourceBundle) {
                ((DefaultResourceBundle)parent).addKeys(keys);
            }
            else {
                // A foreign parent's keys are cast to String, as ResourceBundle keys are.
                Enumeration en = parent.getKeys();
                while (en.hasMoreElements())
                    keys.add((String)en.nextElement());
            }
        }

        return Collections.enumeration(keys);
    }

    /**
     * Returns the Resource object itself rather than its value. When the key is absent,
     * ResourceBundle.getObject goes on to the parent bundle.
     */
    protected Object handleGetObject(String key) {
        return _map.get(key);
    }

    public Object getResource(String key) {
        return handleGetObject(key);
    }

    /**
     * The default null makes the constructor fall back to loadContents.
     */
    protected Resource [] getContents() {
        return null;
    }

    /**
     * The Resources held by the public static fields of an interface of constants, for a bundle
     * whose messages are declared there.
     */
    protected static Resource [] getContents(Class constants) {
        // getFields also returns inherited public fields. Each is read with a null receiver and
        // cast to Resource, so every public field must be a static Resource; an access failure
        // surfaces as IllegalStateException.
        Field [] fields = constants.getFields();
        Resource [] contents = new Resource[fields.length];
        for (int i = 0; i < fields.length; i++) {
            try {
                contents[i] = (Resource)fields[i].get(null);
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return contents;
    }

    /**
     * Reads the public fields of the runtime class and keeps only values that are Resources.
     * Fields that cannot be read are skipped, and any other failure ends loading silently with
     * what was put so far.
     */
    protected void loadContents(Map map) {
        try {
            Class clazz = getClass();
            Field [] fields = clazz.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                try {
                    Object obj = field.get(null);
                    if (obj instanceof Resource) {
                        Resource r = (Resource)obj;
                        map.put(r.getKey(), r);
                    }
                }
                catch (IllegalArgumentException e) {
                }
                catch (IllegalAccessException e) {
                }
                catch (NullPointerException e) {
                    // An instance field cannot be read with a null receiver; it is skipped.
                }
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Holds a default value and a key that is either a String or another Resource, its master,
     * whose key it then shares.
     */
    public static class Resource {
        private Object _object;
        private Object _key;

        public Resource(Object value) {
            this(value, (String)null);
        }

        public Resource(Object value, String key) {
            _object = value;
            _key = key;
            // Without a key, one is made from the class name and identity hash: a plain Message
            // with identity hash 0x1f gets "welredex.common.DefaultResourceBundle$Message@1f".
            if (_key == null)
                _key = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        }

        /**
         * A null master is treated like a null key.
         */
        public Resource(Object value, Resource otherResource) {
            _object = value;
            _key = otherResource;
            if (_key == null)
                _key = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        }

        private void assignUniqueKey() {
            _key = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        }

        public String getBaseName() {
            // The base name is the runtime class name of the master, cut at the first '$'. A
            // Resource created as an anonymous class inside a bundle class com.x.Msgs (class
            // com.x.Msgs$1) looks up bundle com.x.Msgs, while a plain Message looks up
            // welredex.common.DefaultResourceBundle.
            Object master = _key instanceof Resource ? _key : this;
            String base = master.getClass().getName();
            int i = base.indexOf('$');
            if (i != -1)
                base = base.substring(0, i);
            return base;
        }

        public final String getKey() {
            // Follows master links until one holds a String key.
            return _key instanceof Resource ? ((Resource)_key).getKey() : (String)_key;
        }

        public final Resource getMaster() {
            return _key instanceof Resource ? (Resource)_key : this;
        }

        public final Object getObject() {
            return _object;
        }

        public final Object getLocalizedObject() {
            return getLocalizedObject(Locale.getDefault());
        }

        /**
         * Looks up the key in the bundle for the base name and locale, and unwraps a Resource
         * found there to its default value. A missing bundle or key yields this resource's own
         * default instead.
         */
        public Object getLocalizedObject(Locale locale) {
            try {
                ResourceBundle rb = ResourceBundle.getBundle(getBaseName(), locale);
                String key = _key instanceof Resource ? ((Resource)_key).getKey() : (String)_key;
                Object result = rb.getObject(key);
                if (result instanceof Resource)
                    result = ((Resource)result).getObject();
                return result;
            }
            catch (MissingResourceException e) {
                return _object;
            }
        }

        public final String toString() {
            return toString(Locale.getDefault());
        }

        public String toString(Locale locale) {
            Object result = getLocalizedObject(locale);
            // A null value prints as the text null rather than failing.
            return result != null ? result.toString() : "null";
        }
    }

    /**
     * A Resource whose value is a MessageFormat pattern.
     */
    public static class Message extends Resource {

        public Message(String value) {
            super(value);
        }

        public Message(String value, String key) {
            super(value, key);
        }

        public Message(String value, Message otherMessage) {
            super(value, otherMessage);
        }

        public final String format(Object[] params) {
            return format(Locale.getDefault(), params);
        }

        /**
         * The localized pattern goes through MessageFormat with the locale set, so a plain {0}
         * bound to 1234 prints as 1,234 in Locale.US and 1.234 in Locale.GERMANY. With null
         * params, each placeholder is written back as {n}.
         */
        public String format(Locale locale, Object[] params) {
            String value = getLocalizedString(locale);
            MessageFormat mf = new MessageFormat(value);
            mf.setLocale(locale);
            return mf.format(params);
        }

        public final String getString() {
            return (String)getObject();
        }

        public final String getLocalizedString() {
            return (String)getLocalizedObject(Locale.getDefault());
        }

        public String getLocalizedString(Locale locale) {
            return (String)getLocalizedObject(locale);
        }

        /**
         * Passes the pattern through MessageFormat even without arguments, so doubled apostrophes
         * come out single: "it''s" prints as "it's".
         */
        public final String toString(Locale locale) {
            return format(locale, null);
        }
    }


    public static class NoArgMessage extends Message {
        public NoArgMessage(String value) {
            super(value);
        }

        public NoArgMessage(String value, String key) {
            super(value, key);
        }

        public NoArgMessage(String value, NoArgMessage otherResource) {
            super(value, otherResource);
        }

        /**
         * Carries null arguments, so formatting later leaves any placeholder in the pattern as
         * written.
         */
        public final LocalizableMessage toLocalizable() {
            return new LocalizableMessage(this, null);
        }
    }


    public static class OneArgMessage extends Message {
        public OneArgMessage(String value) {
            super(value);
        }

        public OneArgMessage(String value, String key) {
            super(value, key);
        }

        public OneArgMessage(String value, OneArgMessage otherResource) {
            super(value, otherResource);
        }

        /**
         * int and long arguments are boxed before formatting, so MessageFormat applies locale
         * number grouping to them.
         */
        public final String toString(int arg) {
            return format(Locale.getDefault(), new Object[] { new Integer(arg) });
        }

        public final String toString(Locale locale, int arg) {
            return format(locale, new Object[] { new Integer(arg) });
        }

        public final String toString(long arg) {
            return format(Locale.getDefault(), new Object[] { new Long(arg) });
        }

        public final String toString(Locale locale, long arg) {
            return format(locale, new Object[] { new Long(arg) });
        }

        public final String toString(Object arg) {
            return format(Locale.getDefault(), new Object[] { arg });
        }

        public final String toString(Locale locale, Object arg) {
            return format(locale, new Object[] { arg });
        }

        public final LocalizableMessage toLocalizable(Object arg) {
            return new LocalizableMessage(this, new Object[] { arg });
        }
    }

    public static class TwoArgMessage extends Message {

        public TwoArgMessage(String value) {
            super(value);
        }

        public TwoArgMessage(String value, String key) {
            super(value, key);
        }

        public TwoArgMessage(String value, TwoArgMessage otherResource) {
            super(value, otherResource);
        }

        /**
         * Each overload boxes int and long arguments in order, and uses the default locale unless
         * one is passed.
         */
        public final String toString(int arg1, int arg2) {
            return format(Locale.getDefault(), new Object[] { new Integer(arg1), new Integer(arg2) });
        }

        public final String toString(int arg1, long arg2) {
            return format(Locale.getDefault(), new Object[] { new Integer(arg1), new Long(arg2) });
        }

        public final String toString(int arg1, Object arg2) {
            return format(Locale.getDefault(), new Object[] { new Integer(arg1), arg2 });
        }

        public final String toString(Locale locale, int arg1, int arg2) {
            return format(locale, new Object[] { new Integer(arg1), new Integer(arg2) });
        }

        public final String toString(Locale locale, int arg1, long arg2) {
            return format(locale, new Object[] { new Integer(arg1), new Long(arg2) });
        }

        public final String toString(Locale locale, int arg1, Object arg2) {
            return format(locale, new Object[] { new Integer(arg1), arg2 });
        }

        public final String toString(long arg1, long arg2) {
            return format(Locale.getDefault(), new Object[] { new Long(arg1), new Long(arg2) });
        }

        public final String toString(long arg1, int arg2) {
            return format(Locale.getDefault(), new Object[] { new Long(arg1), new Integer(arg2) });
        }

        public final String toString(long arg1, Object arg2) {
            return format(Locale.getDefault(), new Object[] { new Long(arg1), arg2 });
        }

        public final String toString(Locale locale, long arg1, long arg2) {
            return format(locale, new Object[] { new Long(arg1), new Long(arg2) });
        }

        public final String toString(Locale locale, long arg1, int arg2) {
            return format(locale, new Object[] { new Long(arg1), new Integer(arg2) });
        }

        public final String toString(Locale locale, long arg1, Object arg2) {
            return format(locale, new Object[] { new Long(arg1), arg2 });
        }

        public final String toString(Object arg1, Object arg2) {
            return format(Locale.getDefault(), new Object[] { arg1, arg2 });
        }

        public final String toString(Object arg1, int arg2) {
            return format(Locale.getDefault(), new Object[] { arg1, new Integer(arg2) });
        }

        public final String toString(Object arg1, long arg2) {
            return format(Locale.getDefault(), new Object[] { arg1, new Long(arg2) });
        }

        public final String toString(Locale locale, Object arg1, Object arg2) {
            return format(locale, new Object[] { arg1, arg2 });
        }

        public final String toString(Locale locale, Object arg1, int arg2) {
            return format(locale, new Object[] { arg1, new Integer(arg2) });
        }

        public final String toString(Locale locale, Object arg1, long arg2) {
            return format(locale, new Object[] { arg1, new Long(arg2) });
        }

        public final LocalizableMessage toLocalizable(Object arg1, Object arg2) {
            return new LocalizableMessage(this, new Object[] { arg1, arg2 });
        }
    }

    public static class ThreeArgMessage extends Message {

        public ThreeArgMessage(String value) {
            super(value);
        }

        public ThreeArgMessage(String value, String key) {
            super(value, key);
        }

        public ThreeArgMessage(String value, ThreeArgMessage otherResource) {
            super(value, otherResource);
        }

        public final String toString(Object arg1, Object arg2, Object arg3) {
            return format(Locale.getDefault(), new Object[] { arg1, arg2, arg3 });
        }

        public final String toString(Locale locale, Object arg1, Object arg2, Object arg3) {
            return format(locale, new Object[] { arg1, arg2, arg3 });
        }

        public final LocalizableMessage toLocalizable(Object arg1, Object arg2, Object arg3) {
            return new LocalizableMessage(this, new Object[] { arg1, arg2, arg3 });
        }
    }


    /**
     * Keeps a message and the given argument array, the same array rather than a copy. Formatting
     * happens only when toString is called, in the locale chosen then.
     */
    public static class LocalizableMessage {
        private Message   msg;
        private Object [] args;

        public LocalizableMessage(Message msg, Object [] args) {
            this.msg = msg;
            this.args = args;
        }

        public String toString() {
            return msg.format(Locale.getDefault(), args);
        }

        public String toString(Locale locale) {
            return msg.format(locale, args);
        }

        public final Object []getArgs() { return args; }

        public final Message getMessage() { return msg; }
    }
}
