package welredex.objrepos.dbbean;

/**
 * Marks the classes that read the welredex.qa.db.* settings of bean repositories (column case,
 * stream and Blob/Clob thresholds, SQL dialect).
 */
public interface PropertiesDBBean {
}
