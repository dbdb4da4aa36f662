package welredex.message.connector.jms;

import welredex.common.Logger;
import welredex.message.connector.Agent;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayHelper;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.NativeConnection;

import java.util.Properties;

/**
 * Base of the JMS agents: holds the JMS native connection they work through and the gateway's
 * logger, helper and component factory.
 */
public abstract class AgentJMS implements Agent {

    NativeConnectionJMS nativeConn;
    Logger logger;
    GatewayHelper gwHelper;
    GatewayComponentFactory gwFactory;

    /**
     * The native connection must be the JMS one that creates this agent.
     */
    public void initialize(GatewayComponentFactory factory, Properties props, NativeConnection nConn) throws GatewayInitializationException {
        gwFactory = factory;
        logger = factory.createLogger();
        gwHelper = factory.createGatewayHelper();
        nativeConn = (NativeConnectionJMS) nConn;
    }
}
