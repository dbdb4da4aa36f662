/*
 * Supplies loggers, by default or by name, a data source and properties.
 */
package welredex.common;

import java.util.Properties;

import javax.sql.DataSource;

public interface ExecutionEnvironment {
    Logger getLogger();
    Logger getLogger(String name);

    DataSource getDataSource();

    Properties getProperties();
}
