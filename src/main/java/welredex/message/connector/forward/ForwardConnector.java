/*
 * Sends each message to the group's members, with one extra member built from the
 * welredex.qa.forwardClient and welredex.qa.forwardAddress properties. These two values become the
 * member's session and native address.
 */
package welredex.message.connector.forward;

import welredex.message.MessageResources;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.group.GroupConnector;
import welredex.message.qa.QAAddress;

import java.util.Properties;

public class ForwardConnector extends GroupConnector {

  private QAAddress fwdQaaddr;

  public ForwardConnector() {
    super();
  }

  public void initialize(GatewayComponentFactory gwFactory,
      Properties params) throws GatewayInitializationException
       {
    // Must run first: the parent creates the member list that addAddress appends to.
    super.initialize(gwFactory,params);

    String dest = params.getProperty("welredex.qa.forwardClient");
    String local = params.getProperty("welredex.qa.forwardAddress");
    // A missing or blank client fails initialization; the local address may be absent.
    if (dest == null || dest.trim().length() == 0 )
      throw new GatewayInitializationException(
        MessageResources.Keys.MISSING_DEST_NAME.toLocalizable());
     
    super.addAddress( new QAAddress(dest,local) );
  }

  private static QAAddress createFwdQaaddr(String client, String local)
     throws GatewayInitializationException {
    if (client == null || client.trim().length() == 0 ){
       throw new GatewayInitializationException(
        MessageResources.Keys.MISSING_DEST_NAME.toLocalizable());
    }
    return new QAAddress(client, local);
  }
}
