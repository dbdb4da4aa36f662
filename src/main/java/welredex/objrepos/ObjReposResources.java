package welredex.objrepos;

import welredex.common.DefaultResourceBundle;

/**
 * The object repository's texts, loaded by ResourceBundle.getBundle under this class name. Every
 * key is fixed; a localized bundle ObjReposResources_xx returns messages with the same keys.
 */
public class ObjReposResources extends DefaultResourceBundle {

    /**
     * The bundle holds the constants of Keys. (The bundle cannot implement its own nested
     * interface: that inheritance would be cyclic.)
     */
    protected Resource [] getContents() {
        return getContents(Keys.class);
    }

    public static class OneArg extends DefaultResourceBundle.OneArgMessage {
        public OneArg(String value, String key) {
            super(value, key);
        }
    }

    public static class TwoArg extends DefaultResourceBundle.TwoArgMessage {
        public TwoArg(String value, String key) {
            super(value, key);
        }
    }

    /**
     * The texts are MessageFormat patterns: a single quote must be written twice.
     */
    public interface Keys {
        public static final TwoArg BEAN_CLASS_NOT_FOUND =
            new TwoArg("Bean class {0} not found: {1}", "BEAN_CLASS_NOT_FOUND");
        public static final OneArg BEAN_CLASS_NOT_SPECIFIED =
            new OneArg("No bean class is set in property {0}", "BEAN_CLASS_NOT_SPECIFIED");
        public static final TwoArg BEAN_INFO_PROBLEM =
            new TwoArg("Cannot read the properties of bean class {0}: {1}", "BEAN_INFO_PROBLEM");
        public static final OneArg DB_CONN_PROB =
            new OneArg("Cannot connect to the database: {0}", "DB_CONN_PROB");
        public static final OneArg OBJ_ADD_PROB =
            new OneArg("Problem adding to the repository: {0}", "OBJ_ADD_PROB");
        public static final TwoArg OBJ_GET_BY_COND_PROB =
            new TwoArg("Problem reading the repository with {0}: {1}", "OBJ_GET_BY_COND_PROB");
        public static final TwoArg OBJ_UPD_PROB =
            new TwoArg("Problem changing the repository with {0}: {1}", "OBJ_UPD_PROB");
        public static final TwoArg PARAM_PROB =
            new TwoArg("Invalid value for property {0}: {1}", "PARAM_PROB");
        public static final OneArg PROBLEM_CREATING_BEAN =
            new OneArg("Cannot create a bean: {0}", "PROBLEM_CREATING_BEAN");
        public static final TwoArg PROBLEM_GETTING_BEAN_PROP =
            new TwoArg("Cannot get bean property {0}: {1}", "PROBLEM_GETTING_BEAN_PROP");
        public static final TwoArg PROBLEM_READING_BEAN_PROP_DATA =
            new TwoArg("Cannot read the data of bean property {0}: {1}", "PROBLEM_READING_BEAN_PROP_DATA");
        public static final TwoArg PROBLEM_SETTING_BEAN_PROP =
            new TwoArg("Cannot set bean property {0}: {1}", "PROBLEM_SETTING_BEAN_PROP");
        public static final TwoArg PROBLEM_WRITING_BEAN_PROP_DATA =
            new TwoArg("Cannot write the data of bean property {0}: {1}", "PROBLEM_WRITING_BEAN_PROP_DATA");
        public static final OneArg SQLSTATE =
            new OneArg("SQL state: {0}", "SQLSTATE");
    }
}
