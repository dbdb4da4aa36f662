/*
 * Processes status requests by giving each one a current status, either reused from its last known
 * status or fetched from the status agent. That status is recorded in the message info store and,
 * once the request is satisfied, sent as a reply message to the request's response address.
 * Requests still incomplete after this first pass go to a separate status request store, which
 * iterator exposes. The agent also listens for status updates and records changed results against
 * the matching message info. initialize must run before any other method, because it creates every
 * collaborator from the component factory.
 */
package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.message.MessageInfoBean;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayHelper;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.IDInfo;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.StatusAgent;
import welredex.message.connector.StatusListener;
import welredex.message.connector.StatusRequest;
import welredex.message.connector.StatusStore;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAManager;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

import java.util.Properties;

public class StatusReportingAgent
    implements StatusStore, MessageResources.Keys, GatewayParameterNames,
	       StatusListener
{
    
    private StatusAgent		statusAgent;

    private QAManager           msgRepos;
    private StatusStore		statusRequestStore;
    private MessageInfoStore	msgInfoStore;

    private GatewayComponentFactory   gwFactory;
    private GatewayHelper   	gwHelper;
    private StatusReportHelper  statReportHelper;

    private Logger	    logger;

    /**
     * Leaves every collaborator null; initialize fills them.
     */
    public
    StatusReportingAgent()
    {
    }


    public void	initialize(GatewayComponentFactory componentFactory, Properties prop)
	throws GatewayInitializationException
    {
	gwFactory = componentFactory;
	statusAgent	= gwFactory.createStatusAgent();
	msgInfoStore	= gwFactory.createMessageInfoStore();
	statReportHelper= new StatusReportHelper( componentFactory, prop );
	logger          = gwFactory.createLogger();
	gwHelper	= gwFactory.createGatewayHelper();

	msgRepos	= gwFactory.createMessageRepository();

	statusRequestStore= gwFactory.createStatusRequestStore();
    }

    public void close() 
    {

    }

    /**
     * Handles the request at once; only requests still incomplete afterwards are stored for later
     * passes, and QAMessageException is wrapped as GatewayException.
     */
    public void add(StatusRequest statusRequest) throws GatewayException
    {
	try {
	    handleStatusRequest(statusRequest);

	    if(statusRequest.isComplete())
		return ;

	    statusRequestStore.add(statusRequest);
	}
	catch ( QAMessageException ex ) {
	    throw new GatewayException( ex );
	}
    }

    public StatusStore.StatusRequestIterator iterator() throws GatewayException
    {
	return statusRequestStore.iterator();
    }

    /**
     * Null arguments are ignored, and store failures are logged instead of thrown to the caller.
     * The stored info is updated only when the new status differs by equals from the last known
     * one.
     */
    public void onStatusUpdate(StatusResult statusResult, IDInfo idInfo) 
    {
	if(statusResult == null || idInfo == null)
	    return;

	try {
	    MessageInfo msgInfo = msgInfoStore.retrieve(idInfo, 1);

	    if(msgInfo == null)
		return ;

	    StatusResult oldStatus = msgInfo.getLastKnownStatus();

	    if ( oldStatus == null || !oldStatus.equals(statusResult) ) {
		msgInfo.setLastKnownStatus(statusResult);

		msgInfoStore.update(msgInfo, 1);
	    }
	}
	catch(GatewayException ex) {
	    logger.error(ex);
	}
    }

    /**
     * Returns null only when the request has no message info; a failing status agent becomes a
     * SERVICE_FAILURE result carrying the cause, so the caller still records it.
     */
    private 
    StatusResult getStatusResult( StatusRequest statusRequest ) 
    {
	StatusResult result = null;

	MessageInfoBean msgInfo = statusRequest.getMessageInfo();

	if ( msgInfo == null ) { return null; }

	try {
	    result = statusAgent.getResult( statusRequest );
	}
	catch ( GatewayException ex ) {
	    logger.error( PROBLEM_DETERMINING_STATUS_VERBOSE,
			  msgInfo.getID(),
			  statusRequest.getFrequency() + ""
		);

	    logger.error( ex );

	    result = new StatusResult( StatusCodes.SERVICE_FAILURE,
		0l,
		PROBLEM_DETERMINING_STATUS.toLocalizable(),
		ex
		);
	} 
	catch ( QAMessageException ex ) {
	    logger.error( PROBLEM_DETERMINING_STATUS_VERBOSE,
			  msgInfo.getID(),
			  statusRequest.getFrequency() + ""
		);

	    logger.error( ex );

	    result = new StatusResult( StatusCodes.SERVICE_FAILURE,
		0l,
		PROBLEM_DETERMINING_STATUS.toLocalizable(),
		ex
		);
	}

	return result;
    }

    private void handleStatusRequest(StatusRequest statusRequest) 
	throws QAMessageException, GatewayException
    {
	StatusResult result = statusRequest.getLastKnownStatus();

	// Because && binds tighter than ||, a fresh status is fetched when there is none yet or the
	// last one is neither final nor retry; a final or retry status is reused without querying the
	// agent.
	if ( 
	    result == null
		||
	    !result.isFinal() 
		&&
	    !result.isRetry()
	) {
	    result = getStatusResult( statusRequest );

	    if ( result == null )  return;
	}

	// Satisfaction is checked before the request's last known status is replaced.
	boolean isSatisfied = statusRequest.isSatisfied( result );

	// The store is written only when the status changed, so a stable status causes no update on
	// each pass.
	if ( !result.equals(statusRequest.getLastKnownStatus()) ) {
	    statusRequest.setLastKnownStatus(result);
       
	    msgInfoStore.update(statusRequest.getMessageInfo(), 1);
	}

	if(!isSatisfied)
	    return ;
       
	// Without a response address there is no one to reply to, so the result is only marked as
	// returned.
	if(statusRequest.getResponseAddress() == null) {
	    statusRequest.setLastReturnedStatus(result);
	    return;
	}

	QAMessage message = statReportHelper.getMessage(statusRequest,result);
	
	if(message == null)
	    return ;

	try {
	    sendResponse( statusRequest, message );
	}
	catch ( StatusResult errStatus ) {
	    // A send failure replaces the last known status and is stored before being rethrown, and
	    // the result is then not marked as returned.
	    statusRequest.setLastKnownStatus( errStatus );
       
	    msgInfoStore.update( statusRequest.getMessageInfo(), 1);

	    throw new GatewayException( errStatus );
	}

	// Marked as returned only after a successful send.
	statusRequest.setLastReturnedStatus(result);
    }

    /**
     * Queues the reply in the message repository. A missing reply-to defaults to this connector's
     * ID, and priority and TTL are applied only when the request sets them, with a TTL selecting
     * putMessageTimeout. Queue failures are thrown as a SERVICE_FAILURE StatusResult naming the
     * message ID.
     */
    private void sendResponse( StatusRequest statusRequest, QAMessage message )
	throws StatusResult
    {
	MessageInfoBean msgInfo = statusRequest.getMessageInfo();

	try {
	    if ( message.getReplyToAddress() == null ) {
		message.setReplyToAddress( gwHelper.getConnectorId() );
	    }

	    QAAddress address = statusRequest.getResponseAddress();
	    
	    if(address == null) { return; }

	    Integer priority = statusRequest.getResponsePriority();

	    if ( priority != null ) {
		message.setPriority(priority);
	    }
	    
	    Long ttl  = statusRequest.getResponseTtl();

	    if ( ttl != null ) {
		msgRepos.putMessageTimeout( address.toString(), message, ttl );
	    }
	    else {
		msgRepos.putMessage( address.toString(), message );
	    }
	}
	catch ( QAMessageException ex ) {
	    throw new StatusResult( 
		StatusCodes.SERVICE_FAILURE,
		0l,
		PROBLEM_SENDING_STATUS_RESULT.toLocalizable( msgInfo.getID() ),
		ex
		);
	}
    }
}
