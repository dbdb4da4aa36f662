/*
 * Stores status requests as messages in a non-transactional message repository, under an address
 * built from the connector id, and reads them back one at a time. initialize wires up the
 * repository, the helpers and that address, so it must run before add or iterator. add turns a
 * request into a message: the body carries the last returned status, and properties carry the
 * frequency, priority, ttl, response address and persisted id. extractStatusRequest reverses this
 * and looks up the original message info by the in-reply-to id. The iterator pulls messages
 * without waiting, and each iterator returns a given persisted id at most once.
 */
package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.message.MessageInfoBean;
import welredex.message.MessageResources;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayHelper;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.StatusRequest;
import welredex.message.connector.StatusStore;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QAMessageHelper;
import welredex.message.qarepository.QANonTransactionalManagerRepository;

import java.util.HashSet;
import java.util.Properties;

public class StatusRequestStore implements StatusStore, MessageResources.Keys, GatewayParameterNames {

  private MessageInfoStore msgInfoStore;
  private Logger logger;
  private StatusReportHelper statusReportHelper;
  private GatewayHelper gwHelper;

  QANonTransactionalManagerRepository msgRepos;
  /**
   * Set in initialize to the connector id plus "_statreq"; for example, connector id "gw1" gives
   * "gw1_statreq".
   */
  private String statReqAddr;
  private QAMessageFactory msgFactory;

  private GatewayComponentFactory gwFactory;

  /**
   * A status request that remembers the id it was stored under, so that writing it again through
   * add keeps the same id.
   */
  static class PersistedStatusRequest extends StatusRequest {
    private String id;

    public PersistedStatusRequest(
        QAAddress sourceAddr, MessageInfo msgInfo, int frequency) {
      super(sourceAddr, msgInfo, frequency);
    }

    public String getPersistedID() {
      return id;
    }

    public void setPersistedID(String id) {
      this.id = id;
    }
  }

  public void initialize(GatewayComponentFactory factory, Properties params)
      throws GatewayInitializationException {

    gwFactory = factory;
    msgInfoStore = factory.createMessageInfoStore();
    gwHelper = factory.createGatewayHelper();
    msgFactory = factory.createMessageFactory();
    msgRepos =
        gwFactory.createMessageRepository();

    // A connector id is required; null fails with IllegalStateException rather than the declared
    // GatewayInitializationException.
    statReqAddr = gwHelper.getConnectorId();
    if (statReqAddr == null) {
      throw new IllegalStateException();
    }
    statReqAddr = statReqAddr + "_statreq";
    logger = factory.createLogger();
    // Built from the same factory and params; it converts between StatusResult and message in both
    // directions.
    statusReportHelper = new StatusReportHelper(factory, params);
  }

  public void close() {
  }

  public void add(StatusRequest statReq) throws GatewayException {
    try {
     
    	// Requests without message info are dropped without error, since the in-reply-to id below
    	// is read from it.
    	if (statReq.getMessageInfo()==null){ 
    		return ;}
      MessageInfoBean infoBean = statReq.getMessageInfo();
      // The message starts out as the last returned status converted by the helper; the request's
      // other fields are added as properties.
      QAMessage statInfoMsg =
          statusReportHelper.resultToMessage(
              statReq.getLastReturnedStatus());
      statInfoMsg.setIntProperty(
          "ias_StatusReportFrequency",
          statReq.getFrequency());
      statInfoMsg.setObjectProperty(
          "ias_StatusPriority",
          statReq.getResponsePriority());
      statInfoMsg.setObjectProperty(
          "ias_StatusTtl",
          statReq.getResponseTtl());
      // Links the stored message to the original message; extractStatusRequest needs this id and
      // fails without it.
      statInfoMsg.setInReplyToID(infoBean.getID());
      QAAddress respAddress = statReq.getResponseAddress();
      // With statusHeader fixed to "ias_StatusAddress", the address is stored as a string property
      // of that name, which is where extractStatusRequest reads it back.
      if (respAddress != null) {
        String statusHeader =
            "ias_StatusAddress";
        if (statusHeader.equals(
            "ias_ToAddress")) {
          statInfoMsg.setAddress(respAddress.toString());
        } else if (
            statusHeader.equals(
                "ias_ReplyToAddress")) {
          statInfoMsg.setReplyToAddress(
              respAddress.toString());
        } else {
          statInfoMsg.setStringProperty(
              statusHeader,
              respAddress.toString());
        }
      }
      // Only requests that were read back carry an id; for a new request extractStatusRequest
      // falls back to the repository's message id.
      if (statReq instanceof PersistedStatusRequest) {
        statInfoMsg.setStringProperty(
            "ias_MessageID",
            ((PersistedStatusRequest) statReq)
                .getPersistedID());
      }
      msgRepos.putMessage(statReqAddr, statInfoMsg);
    } catch (QAMessageException e) {
    	throw new GatewayException(e);
    }
  }

  /**
   * Each call gives a fresh iterator with its own record of ids it has already returned.
   */
  public StatusRequestIterator iterator() throws GatewayException
     {
    return new StatusRequestIterator() {
      HashSet iteratedRequests = new HashSet();

      public final StatusRequest next() throws GatewayException{
        try {
          // No message waiting means the end of iteration, signalled by null.
          QAMessage msg = msgRepos.getMessageNoWait();
          if (msg == null)
            return null;
          // Acknowledged before it is read back, so a request that can't be read is dropped and
          // does not hold up the requests behind it.
          msgRepos.acknowledge(msg);
          PersistedStatusRequest statReq =
              extractStatusRequest(msg);
          String id = statReq.getPersistedID();
          // Seeing an id a second time means this pass has come round to requests already handed
          // out; the request is written back for a later iterator and null ends this pass.
          if (iteratedRequests.contains(id)) {
            add(statReq); // add again to be iterated in the
                          // future
            return null;
          } else {
            iteratedRequests.add(id);
            return statReq;
          }
        } catch (QAMessageException e) {
        	throw new GatewayException(e);
        }
      }
    };
  }

  /**
   * Builds the same message as add and stores it under statReqAddr, but without the null check, so
   * the request's message info must be non-null.
   */
  private void save(StatusRequest statReq)
      throws QAMessageException, GatewayException {
    MessageInfoBean infoBean = statReq.getMessageInfo();
    QAMessage statInfoMsg =
        statusReportHelper.resultToMessage(
            statReq.getLastReturnedStatus());
    statInfoMsg.setIntProperty(
        "ias_StatusReportFrequency",
        statReq.getFrequency());
    statInfoMsg.setObjectProperty(
        "ias_StatusPriority",
        statReq.getResponsePriority());
    statInfoMsg.setObjectProperty(
        "ias_StatusTtl",
        statReq.getResponseTtl());
    statInfoMsg.setInReplyToID(infoBean.getID());
    QAAddress respAddress = statReq.getResponseAddress();
    if (respAddress != null) {
      String statusHeader =
          "ias_StatusAddress";
      if (statusHeader.equals(
          "ias_ToAddress")) {
        statInfoMsg.setAddress(respAddress.toString());
      } else if (
          statusHeader.equals(
              "ias_ReplyToAddress")) {
        statInfoMsg.setReplyToAddress(
            respAddress.toString());
      } else {
        statInfoMsg.setStringProperty(
            statusHeader,
            respAddress.toString());
      }
    }
    if (statReq instanceof PersistedStatusRequest) {
      statInfoMsg.setStringProperty(
          "ias_MessageID",
          ((PersistedStatusRequest) statReq)
              .getPersistedID());
    }
    msgRepos.putMessage(statReqAddr, statInfoMsg);
  }

  /**
   * Builds the same message as add without storing it; the request's message info must be
   * non-null.
   */
  private QAMessage createStatusRequestMessage(StatusRequest statReq)
      throws QAMessageException, GatewayException {
    MessageInfoBean infoBean = statReq.getMessageInfo();
    QAMessage statInfoMsg =
        statusReportHelper.resultToMessage(
            statReq.getLastReturnedStatus());
    statInfoMsg.setIntProperty(
        "ias_StatusReportFrequency",
        statReq.getFrequency());
    statInfoMsg.setObjectProperty(
        "ias_StatusPriority",
        statReq.getResponsePriority());
    statInfoMsg.setObjectProperty(
        "ias_StatusTtl",
        statReq.getResponseTtl());
    statInfoMsg.setInReplyToID(infoBean.getID());
    QAAddress respAddress = statReq.getResponseAddress();
    if (respAddress != null) {
      String statusHeader =
          "ias_StatusAddress";
      if (statusHeader.equals(
          "ias_ToAddress")) {
        statInfoMsg.setAddress(respAddress.toString());
      } else if (
          statusHeader.equals(
              "ias_ReplyToAddress")) {
        statInfoMsg.setReplyToAddress(
            respAddress.toString());
      } else {
        statInfoMsg.setStringProperty(
            statusHeader,
            respAddress.toString());
      }
    }
    if (statReq instanceof PersistedStatusRequest) {
      statInfoMsg.setStringProperty(
          "ias_MessageID",
          ((PersistedStatusRequest) statReq)
              .getPersistedID());
    }
    return statInfoMsg;
  }

  /*package*/
  final PersistedStatusRequest extractStatusRequest(
      QAMessage msg)
      throws QAMessageException, GatewayException {
    // The status is restored from the message body first, before any property checks.
    StatusResult statInfo = statusReportHelper.messageToResult(msg);
    Integer freq =
        (Integer) msg
            .getObjectProperty(
                "ias_StatusReportFrequency");
    // Frequency is required, because the request constructor takes it as an int.
    if (freq == null) {
      throw new GatewayException(MessageResources.Keys.UNLOCALIZED.toLocalizable(
          										"Internal status request message missing frequency"));
    }
    // Priority and ttl may be absent, giving null; when present, the casts require an Integer and
    // a Long.
    Integer statPrior =
        (Integer) msg
            .getObjectProperty(
                "ias_StatusPriority");
    Long statTtl =
        (Long) msg
            .getObjectProperty(
                "ias_StatusTtl");

    String origMsgId = msg.getInReplyToID();
    if (origMsgId == null) {
      throw new GatewayException(MessageResources.Keys.UNLOCALIZED.toLocalizable(
    		  "Internal status request message missing message id"));
    }
    // An original message that can no longer be found makes the stored request fail to read.
    MessageInfo origMsgInfo =
        msgInfoStore.retrieve(origMsgId, 1);
    if (origMsgInfo == null) {
      throw new GatewayException(MessageResources.Keys.UNLOCALIZED.toLocalizable(
    		  "Internal status request message unknown message id"));
    }
    // Read from the same property name that add writes the response address to.
    QAAddress respAddress =
        QAMessageHelper.getAddressing(
            msg,
            "ias_StatusAddress");
    PersistedStatusRequest statReq =
        new PersistedStatusRequest(
            respAddress,
            origMsgInfo, freq.intValue());
    statReq.setDeliveryInfo(statPrior, statTtl);
    statReq.setLastReturnedStatus(statInfo);
    String id = null;
    // Prefers the id written by add, so a request keeps its first id across rewrites.
    if (msg.propertyExists("ias_MessageID")) {
      id = msg.getStringProperty("ias_MessageID");
    } else {
      id = msg.getMessageID();
    }
    statReq.setPersistedID(id);
    return statReq;
  }

}
