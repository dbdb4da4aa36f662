/*
 * Stages per-client message status rows in a database table, building on DBBeanRepository with
 * StatusStagingBean as the row type. Rows come in one at a time through addStatus, which turns a
 * message's numeric status into a word, or in bulk through addFromMessageRepositoryByCondition,
 * where the database itself copies and translates the matching message rows. clear removes every
 * row for one client. The table name comes from a property with a fallback, and the bean class is
 * loaded by name once and cached in a static field.
 */
package welredex.message.server;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.DBBeanRepository;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Repository of message status rows staged per client.
 */

public class StatusStagingRepositoryBean extends DBBeanRepository implements PropertiesDBBean,
                                                                            StatusStagingRepository,
                                                                            RepositoryConfigProperties {
    /**
     * Both sets are passed to the base constructor as the read and write exception sets. Nothing
     * in this class adds to them, and as static fields they are shared by all instances.
     */
    private final static HashSet readExcept = new HashSet();
    private final static HashSet writeExcept = new HashSet();
    private static Class statusStagingBeanClass;

    public StatusStagingRepositoryBean(DataSource ds, Properties props, Logger logger)
        throws ObjectRepositoryInitializationException {
        // statusStagingBeanClass() is static, so it can run here inside the super call's
        // arguments; it resolves the nested bean class by its binary name.
        super(props.getProperty("welredex.qa.db.repository.statusStaging", "ml_qa_status_staging"),
              "ssr",
              statusStagingBeanClass(),
              readExcept,
              writeExcept,
              props,
              ds,
              logger,
              new String[] { "msgid" } );
    }

    /**
     * Copies the client, status time and id from the message into a new bean and inserts it. Code
     * 1 gives "pending", 10 "receiving", 30 "expired", 40 "cancelled" and 60 "received"; any other
     * code, 50 included, gives "unreceivable".
     */
    public void addStatus(MessageBean msg) throws ObjectRepositoryException {
        StatusStagingBean bean = new StatusStagingBean();
        bean.setMluser(msg.getClient());
        String status;
        switch (msg.getStatus()) {
        case 1:
            status = "pending";
            break;
        case 30:
            status = "expired";
            break;
        case 40:
            status = "cancelled";
            break;
        case 10:
            status = "receiving";
            break;
        case 60:
            status = "received";
            break;
        default:
            status = "unreceivable";
            break;
        }
        bean.setStatus(status);
        bean.setStatusTime(msg.getStatusTime());
        bean.setMsgId(msg.getMsgId());

        add(bean);
    }

    /**
     * Has the database copy the rows that match condition from the message repository's underlying
     * read table. mrepos must be a MessageBeanRepositoryBean, or the cast throws
     * ClassCastException.
     */
    public int addFromMessageRepositoryByCondition(String userid,
                                                   MessageBeanRepository mrepos,
                                                   String condition,
                                                   Object[] args)
        throws ObjectRepositoryException {

        // Target columns pair with source expressions by position. msgid and statustime copy
        // straight over, and status goes through the CASE, where unlisted codes become 'pending'.
        // mluser is userid written as a literal, so o'neil becomes 'o''neil'; a null userid yields
        // the text 'null'.
        return addFromRepositoryByCondition(((MessageBeanRepositoryBean) mrepos).
                                            getUnderlyingReadRepository(),
         new String[] { "msgid", "status", "statustime", "mluser" },
         new String[] { "msgid", "case status when 1 then 'pending' " +
                        "when 10 then 'receiving' " +
                        "when 30 then 'expired' " +
                        "when 40 then 'cancelled' " +
                        "when 50 then 'unreceivable' " +
                        "when 60 then 'received' " +
                        "else 'pending' end", "statustime", "'" + escapeQuotes(userid) + "'" },
         condition,
         args);
    }

    /**
     * Deletes every staged row whose mluser equals client, passing client as a bound parameter.
     */
    public void clear(String client) throws ObjectRepositoryException {
        deleteByCondition("mluser = ?", new Object[] { client });
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Resolves the bean class on the first call and returns the cached value after that.
     */
    private static Class statusStagingBeanClass() {
        if (statusStagingBeanClass == null) {
            statusStagingBeanClass = loadClass("welredex.message.server.StatusStagingRepositoryBean$StatusStagingBean");
        }

        return statusStagingBeanClass;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the constructor need
     * not declare it.
     */
    private static Class loadClass(String name) {

        try {
            return Class.forName(name);
        } catch(ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    /**
     * Holds one staged row; addStatus fills all four fields before passing it to add.
     */
    public static class StatusStagingBean {
        private String status;
        private Date statusTime;
        private String msgId;
        private String mluser;

        public String getMluser() {
            return mluser;
        }

        public void setMluser(String mluser) {
            this.mluser = mluser;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Date getStatusTime() {
            return statusTime;
        }

        public void setStatusTime(Date statusTime) {
            this.statusTime = statusTime;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }
    }
}
