/*
 * Starts the transmission rules engine by constructing an ExecutionManager from the given context,
 * properties, logger, rules configuration reader and connector repository. The new manager is
 * neither kept nor returned, so any setup it performs happens inside its constructor. One overload
 * takes a ready DataSource. The other first builds a DataSource from the properties with
 * DataSourceHelper, which is why only that overload declares SQLException.
 */
package welredex.message.server;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.connector.ConnectorRepository;
import welredex.message.repository.DataSourceHelper;
import welredex.message.rules.ExecutionManager;
import welredex.message.rules.RuleProcessingException;
import welredex.objrepos.ObjectRepositoryException;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Helper class that sets up the transmission rules execution manager.
 *
 */
public class TransmissionRulesInitializer implements MessageResources.Keys {
    /**
     * For callers that already hold a DataSource; the manager is the only object created here.
     */
    public static void init(ExecutionEnvironment context,
                       Reader configReader,
                       DataSource dataSource,
                       Properties props,
                       Logger logger,
                       ConnectorRepository connRepos)
        throws IOException, ObjectRepositoryException, RuleProcessingException {
        new ExecutionManager(context,
                             props,
                             dataSource,
                             logger,
                             configReader,
                             connRepos);
    }

    public static void init(ExecutionEnvironment context,
                       Reader configReader,
                       Properties props,
                       Logger logger,
                       ConnectorRepository connRepos)
        throws IOException, ObjectRepositoryException, SQLException, RuleProcessingException {
        // A fresh helper on every call builds the DataSource from props, so repeated calls do not
        // share one.
        DataSourceHelper helper = new DataSourceHelper();
        DataSource dataSource = helper.createDataSource(props);
        new ExecutionManager(context,
                             props,
                             dataSource,
                             logger,
                             configReader,
                             connRepos);
    }
}
