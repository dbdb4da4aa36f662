/*
 * Fills a java.util.Properties object with repository settings chosen from the database product
 * name that the JDBC connection reports. For some products it also probes the live schema and can
 * upgrade it. setVendorSpecificProperties picks a branch, runs that branch's probe methods, then
 * writes fixed defaults through setIfNotSet, which keeps any value already present. A probe runs a
 * query that names the newer columns or table. Success records "true"; failure records "false"
 * unless welredex.qa.db.upgradeDeliveryColumns is "true", in which case DDL adds columns,
 * triggers, indexes and a view, then records "true".
 */
package welredex.message.server;

import welredex.message.repository.RepositoryConfigProperties;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class sets default properties based on the DBMS of the connection.
 */
public class DBMSProperties implements RepositoryConfigProperties {
    /**
     * Matches the product name by case-sensitive substring in a fixed order, and the first match
     * wins. A name containing both "Microsoft" and "SQL Server" takes the "Microsoft" branch. A
     * name matching none leaves props untouched. Any SQLException from the metadata or from an
     * upgrade step reaches the caller, possibly after some flags have already been written.
     */
    public static void setVendorSpecificProperties(Connection conn, Properties props) throws SQLException {
        DatabaseMetaData dbmeta = conn.getMetaData();
        String dbmsname = dbmeta.getDatabaseProductName();
        // Without a product name no branch can be chosen, so the method returns with props
        // unchanged.
        if (dbmsname == null) return;
        if (dbmsname.indexOf("Oracle") != -1) {
            // The delivery upgrade must run before the clients-table upgrade. That second upgrade
            // drops ml_qa_delivery_client and replaces ml_qa_delivery_before_trigger, and both are
            // created by the delivery upgrade.
            supportOracleNewDeliveryColumns(conn, props);
            supportOracleNewClientsTempTable(conn,props);
            setIfNotSet(props, "welredex.qa.db.blobThreshold", "1000");
            setIfNotSet(props, "welredex.qa.db.currentTimestampFunction", "sysdate");
            setIfNotSet(props, "welredex.qa.db.deleteCorrNameVariation", "std");
            setIfNotSet(props, "welredex.qa.db.procNameLengths", "short");
            setIfNotSet(props, "welredex.qa.db.procNameOwner", "");
            setIfNotSet(props, "welredex.qa.db.supportsSelectFirst", "ORA"); // Oracle
        } else if (dbmsname.indexOf("DB2") != -1) {
            // This probe has no upgrade path, so welredex.qa.db.upgradeDeliveryColumns has no
            // effect in this branch.
            supportDB2NewDeliveryColumns(conn, props);
            setIfNotSet(props, "welredex.qa.db.blobThreshold", "1000");
            setIfNotSet(props, "welredex.qa.db.pstmtCacheSize", "-1");
            setIfNotSet(props, "welredex.qa.db.deleteCorrNameVariation", "SS"); // Microsoft SQL Server
            setIfNotSet(props, "welredex.qa.db.columnCase", "2");
            setIfNotSet(props, "welredex.qa.db.procNameLengths", "tiny");
            setIfNotSet(props, "welredex.qa.db.procNameOwner", "");
            setIfNotSet(props, "welredex.qa.db.stringNumericComparisions", "false");
            setIfNotSet(props, "welredex.qa.db.supportsFunctions", "false");
            setIfNotSet(props, "welredex.qa.db.supportsSelectFirst", "IBM"); // DB2
        } else if (dbmsname.indexOf("Microsoft") != -1) {
            supportMicrosoftNewDeliveryColumns(conn, props);
            setIfNotSet(props, "welredex.qa.db.pstmtCacheSize", "-1");
            setIfNotSet(props, "welredex.qa.db.blobThreshold", "1000");
            setIfNotSet(props, "welredex.qa.db.concatenationOperator", "+");
            setIfNotSet(props, "welredex.qa.db.currentTimestampFunction", "getdate()");
            setIfNotSet(props, "welredex.qa.db.deleteCorrNameVariation", "SS"); // Microsoft SQL Server
            setIfNotSet(props, "welredex.qa.db.procNameLengths", "short");
            // The owner default is the connecting user's name from the metadata. The other
            // branches use a fixed owner value.
            String user = dbmeta.getUserName();
            setIfNotSet(props, "welredex.qa.db.procNameOwner", user);
            setIfNotSet(props, "welredex.qa.db.supportsSelectFirst", "TOP");
        } else if (dbmsname.indexOf("SQL Server") != -1) {
            setIfNotSet(props, "welredex.qa.db.blobThreshold", "1000");
            setIfNotSet(props, "welredex.qa.db.pstmtCacheSize", "-1");
            setIfNotSet(props, "welredex.qa.db.castOperator", "convert");
            setIfNotSet(props, "welredex.qa.db.currentTimestampFunction", "getdate()");
            setIfNotSet(props, "welredex.qa.db.deleteCorrNameVariation", "SS"); // Microsoft SQL Server
            setIfNotSet(props, "welredex.qa.db.procNameLengths", "short");
            setIfNotSet(props, "welredex.qa.db.procNameOwner", "");
            setIfNotSet(props, "welredex.qa.db.supportsFunctions", "false");
            setIfNotSet(props, "welredex.qa.db.supportsSelectFirst", "false");
        } else if (dbmsname.indexOf("Anywhere") != -1) {
            // This branch only probes or upgrades the schema and writes no other defaults.
            supportASANewDeliveryColumns(conn, props);
        }
    }
    /**
     * Properties.getProperty also consults the defaults table, so a key present only there counts
     * as set and is not overwritten. Values supplied by the caller always win over these vendor
     * defaults.
     */
    private static void setIfNotSet(Properties props, String key, String value) {
        if (props.getProperty(key) == null)
            props.setProperty(key, value);
    }
    /**
     * Probes through the dbo.ml_qa_messages view rather than the delivery table, so success means
     * the view already exposes maxstatus and clientaddress. The literals 123 and 'abc' only make
     * the query name both columns; the count is never read. Any SQLException, not only an unknown
     * column, leads into the catch branch.
     */
    private static void supportASANewDeliveryColumns(Connection conn, Properties props) throws SQLException {
        try {
            conn.createStatement().execute("select count(*) from dbo.ml_qa_messages where maxstatus = 123 and clientaddress = 'abc'");
            // The flag is written only when absent, so a value the caller set survives even if the
            // probe disagrees.
            if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
        } catch (SQLException e) {
            // The opt-in must be exactly "true". A missing key defaults to "false", so by default
            // a failed probe just records "false" and returns.
            if (!props.getProperty("welredex.qa.db.upgradeDeliveryColumns", "false").equals("true")) {
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
                return;
            }
            try {
                System.out.println("Upgrading schema");
                // The procedure's inserts name only msgid, address, client, status, statustime and
                // syncstatus, leaving the new columns to the triggers created below. Each staged
                // status string maps to a number: pending 1, received 60, expired 30, unreceivable
                // 50. Pending rows take client from mm.client, the others from mm.originator.
                conn.createStatement().execute("alter procedure dbo.ml_qa_stage_status_from_client("
                        + "\n\tcurrUser varchar(128), tableName varchar(128) )"
                        + "\nbegin"
                        + "\n\tupdate dbo.ml_qa_status_staging set mluser = currUser where"
                        + "\n\t\tmluser is null;"
                        + "\n\tinsert into dbo.ml_qa_delivery ( msgid, address, client, status,statustime,syncstatus )"
                        + "\n\t\tselect ss.msgid, mm.address, mm.client, 1, ss.statustime, 0"
                        + "\n\t\t\tfrom dbo.ml_qa_status_staging ss, dbo.ml_qa_messages mm"
                        + "\n\t\t\twhere ss.msgid = mm.msgid and ss.status = 'pending'"
                        + "\n\t\t\t\tand ss.mluser = currUser;"
                        + "\n\tinsert into dbo.ml_qa_delivery ( msgid, address, client, status, statustime,syncstatus )"
                        + "\n\t\tselect ss.msgid, mm.address, mm.originator, 60, ss.statustime, 0"
                        + "\n\t\t\tfrom dbo.ml_qa_status_staging ss, dbo.ml_qa_messages mm"
                        + "\n\t\t\twhere ss.msgid = mm.msgid and ss.status = 'received'"
                        + "\n\t\t\t\tand ss.mluser = currUser;"
                        + "\n\tinsert into dbo.ml_qa_delivery ( msgid, address, client, status, statustime,syncstatus )"
                        + "\n\t\tselect ss.msgid, mm.address, mm.originator, 30, ss.statustime, 0"
                        + "\n\t\t\tfrom dbo.ml_qa_status_staging ss, dbo.ml_qa_messages mm"
                        + "\n\t\t\twhere ss.msgid = mm.msgid and ss.status = 'expired'"
                        + "\n\t\t\t\tand ss.mluser = currUser;"
                        + "\n\tinsert into dbo.ml_qa_delivery ( msgid, address, client, status, statustime,syncstatus )"
                        + "\n\t\tselect ss.msgid, mm.address, mm.originator, 50, ss.statustime, 0"
                        + "\n\t\t\tfrom dbo.ml_qa_status_staging ss, dbo.ml_qa_messages mm"
                        + "\n\t\t\twhere ss.msgid = mm.msgid and ss.status = 'unreceivable'"
                        + "\n\t\t\t\tand ss.mluser = currUser;"
                        + "\n\tdelete dbo.ml_qa_status_staging where mluser = currUser;"
                        + "\nend\n");
                // New columns are added nullable and filled by the update below. Only after that
                // are maxstatus and clientaddress made NOT NULL, so existing rows already hold
                // values when the constraint applies.
                conn.createStatement().execute("alter table dbo.ml_qa_delivery add priority int");
                System.out.println("Added priority column to ml_qa_delivery");
                conn.createStatement().execute("alter table dbo.ml_qa_delivery add seqno bigint");
                System.out.println("Added seqno column to ml_qa_delivery");
                conn.createStatement().execute("create index ml_qa_delivery_client on dbo.ml_qa_delivery ( client )");
                System.out.println("Added index on ml_qa_delivery(client)");
                conn.createStatement().execute("alter table dbo.ml_qa_delivery add maxstatus int");
                System.out.println("Added maxstatus column to ml_qa_delivery");
                // clientaddress is a computed column holding the text from the second character up
                // to the first backslash. For address "xab\c", locate returns 4 and
                // substr(address,2,2) gives "ab". The Java "\\" becomes a single backslash in the
                // SQL.
                conn.createStatement()
                        .execute("alter table dbo.ml_qa_delivery\n"
                                + "add clientaddress varchar(255) \n"
                                + "compute(substr(address,2,locate(address,'\\')-2))");
                System.out.println("Added clientaddress column to ml_qa_delivery");
                // Backfills existing rows. maxstatus becomes the highest status among rows sharing
                // msgid and address, and priority and seqno are copied from the repository row
                // with the same msgid. For example, rows with status 1 and 60 for one msgid and
                // address both get maxstatus 60.
                conn.createStatement().execute("update dbo.ml_qa_delivery set\n"
                        + "maxstatus = (select max(status)\n"
                        + "from dbo.ml_qa_delivery md\n"
                        + "where md.msgid = ml_qa_delivery.msgid\n"
                        + "and md.address = ml_qa_delivery.address),\n"
                        + "priority = (select priority\n"
                        + "from dbo.ml_qa_repository mr\n"
                        + "where mr.msgid = ml_qa_delivery.msgid),\n"
                        + "seqno = (select seqno\n"
                        + "from dbo.ml_qa_repository mr\n"
                        + "where mr.msgid = ml_qa_delivery.msgid)\n");
                System.out.println("Setting ml_qa_delivery column values");
                conn.createStatement()
                        .execute("alter table dbo.ml_qa_delivery\n"
                                + "modify maxstatus not null");
                System.out.println("Setting ml_qa_delivery column maxstatus not null");
                conn.createStatement()
                        .execute("alter table dbo.ml_qa_delivery\n"
                                + "modify clientaddress not null");
                System.out.println("Setting ml_qa_delivery column clientaddress not null");
                // Starts each new row with maxstatus equal to its own status and copies priority
                // and seqno from ml_qa_repository, so inserts need not supply them.
                conn.createStatement()
                        .execute("create trigger ml_qa_delivery_before_trigger\n"
                                + "before insert on dbo.ml_qa_delivery\n"
                                + "referencing new as newrow\n"
                                + "for each row\n"
                                + "begin\n"
                                + "	set newrow.maxstatus = newrow.status;\n"
                                + "	set newrow.priority = (select priority from ml_qa_repository where msgid = newrow.msgid);\n"
                                + "	set newrow.seqno = (select seqno from ml_qa_repository where msgid = newrow.msgid);\n"
                                + "end");
                System.out.println("Adding before trigger to ml_qa_delivery to set maxstatus");
                // After each insert, recomputes maxstatus for every row with the same msgid and
                // address. Inserting a status 60 row beside an existing status 1 row sets
                // maxstatus 60 on both.
                conn.createStatement()
                        .execute("create trigger ml_qa_delivery_after_trigger\n"
                                + "after insert on dbo.ml_qa_delivery\n"
                                + "referencing new as newrow\n"
                                + "for each row\n"
                                + "begin\n"
                                + "	update ml_qa_delivery set maxstatus\n"
                                + "		= (select max(status) from ml_qa_delivery md where md.msgid = newrow.msgid and md.address = newrow.address)"
                                + " where ml_qa_delivery.msgid\n"
                                + "			= newrow.msgid and ml_qa_delivery.address\n"
                                + "			= newrow.address;\n"
                                + "end");
                System.out.println("Adding after trigger to ml_qa_delivery to update maxstatus");
                // This drop fails when the index does not exist. The failure is swallowed so that
                // the index is recreated with the new column list in either case.
                try {
                    conn.createStatement().execute("drop index ml_qa_delivery_order");
                    System.out.println("Dropping index ml_qa_delivery_order");
                } catch (SQLException ex) { /* OK */ }
                conn.createStatement().execute("create index ml_qa_delivery_order\n"
                                + "on dbo.ml_qa_delivery\n"
                                + "( maxstatus, clientaddress, priority desc, seqno )");
                System.out.println("Adding index ml_qa_delivery_order");
                // The view keeps only delivery rows whose status equals maxstatus, so each msgid
                // and address pair shows its highest-status row. In the example above only the
                // status 60 row appears.
                conn.createStatement()
                        .execute("alter view dbo.ml_qa_messages as\n"
                                + "select md.seqno, mr.msgid, md.address, md.client, mr.originator, md.status,\n"
                                + "md.statustime, md.verbiage, mr.expires, md.priority, mr.props, mr.kind,\n"
                                + "mr.content, mr.contentsize, md.syncstatus, md.receiverid, md.last_modified, "
                                + "md.clientaddress, md.maxstatus\n"
                                + "from dbo.ml_qa_repository mr, dbo.ml_qa_delivery md\n"
                                + "where mr.msgid = md.msgid and md.status = md.maxstatus");
                System.out.println("Re-creating view ml_qa_messages");
                System.out.println("Added performance columns and indices on ml_qa_delivery");
                // Reached only when every upgrade statement above succeeded.
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
            } finally {
                // If any upgrade statement threw, the flag is still unset here. It is recorded as
                // "false" while the SQLException continues to the caller.
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
            }
        }
    }
    /**
     * Probe only: success records "true", and any SQLException records "false" and is not
     * rethrown.
     */
    private static void supportDB2NewDeliveryColumns(Connection conn, Properties props) throws SQLException {
        try {
            conn.createStatement().execute("select count(*) from ml_qa_delivery where maxstatus = 123 and clientaddress = 'abc'");
            if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
        } catch (SQLException e) {
            if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
        }
    }
    /**
     * Public, unlike the other probes, so code outside this class may call it directly. Its probe
     * reads the ml_qa_delivery table rather than the view.
     */
    public static void supportOracleNewDeliveryColumns(Connection conn, Properties props) throws SQLException {
        try {
            conn.createStatement().execute("select count(*) from ml_qa_delivery where maxstatus = 123 and clientaddress = 'abc'");
            if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
        } catch (SQLException e) {
            if (!props.getProperty("welredex.qa.db.upgradeDeliveryColumns", "false").equals("true")) {
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
                return;
            }
            try {
                System.out.println("Upgrading schema");
                // Neither index creation is guarded. If either index already exists, the
                // SQLException ends the upgrade here and the finally block records "false".
                conn.createStatement().execute("create index ml_qa_repository_originator on ml_qa_repository ( originator ) compute statistics");
                conn.createStatement().execute("create index ml_qa_delivery_client on ml_qa_delivery ( client ) compute statistics");
                System.out.println("Added index on ml_qa_delivery(client)");
                // Adding maxstatus is guarded: on error the stack trace is printed and the upgrade
                // continues, so a schema that already has the column can proceed. The other column
                // additions are not guarded.
                try {
                	conn.createStatement().execute("alter table ml_qa_delivery add maxstatus int");
                    System.out.println("Added maxstatus column to ml_qa_delivery");
                } catch ( SQLException exc ) {
                	exc.printStackTrace();
                	System.out.println("Already added maxstatus column to ml_qa_delivery");
                }
                conn.createStatement()
                        .execute("alter table ml_qa_delivery add clientaddress varchar(255)");
                System.out.println("Added clientaddress column to ml_qa_delivery");
                conn.createStatement().execute("alter table ml_qa_delivery add seqno numeric(20)");
                System.out.println("Added seqno column to ml_qa_delivery");
                conn.createStatement().execute("alter table ml_qa_delivery add priority integer");
                System.out.println("Added priority column to ml_qa_delivery");
                // Backfills before the NOT NULL changes below. clientaddress uses instr for the
                // same derivation: for "xab\c", instr gives 4 and substr(address,2,2) gives "ab".
                conn.createStatement()
                        .execute("update ml_qa_delivery set\n" +
                    		"maxstatus = (select max(status)\n" +
                    		"from ml_qa_delivery md\n" +
                    		"where md.msgid = ml_qa_delivery.msgid\n" +
                    		"and md.address = ml_qa_delivery.address),\n" +
                    		"clientaddress = substr(address,2,instr(address,'\\')-2),\n" +
                    		"seqno = (select seqno from ml_qa_repository mr\n" +
                    		"where mr.msgid = ml_qa_delivery.msgid),\n" +
                    		"priority = (select priority from ml_qa_repository mr\n" +
                    		"where mr.msgid = ml_qa_delivery.msgid)");
                System.out.println("Set new ml_qa_delivery column values");
                // Guarded like the maxstatus addition, so a column that is already NOT NULL does
                // not stop the upgrade.
                try {
                	conn.createStatement().execute("alter table ml_qa_delivery modify maxstatus not null");
                	System.out.println("Set ml_qa_delivery column maxstatus not null");
                } catch ( SQLException exc ) {
                	exc.printStackTrace();
                	System.out.println("Already set ml_qa_delivery column maxstatus not null");
                }
                // These three changes are unguarded. They need the backfill above to have left no
                // null in clientaddress, seqno or priority.
                conn.createStatement().execute("alter table ml_qa_delivery modify clientaddress not null");
                	System.out.println("Set ml_qa_delivery column clientaddress not null");
                conn.createStatement().execute("alter table ml_qa_delivery modify seqno not null");
                	System.out.println("Set ml_qa_delivery column seqno not null");
                conn.createStatement().execute("alter table ml_qa_delivery modify priority not null");
                	System.out.println("Set ml_qa_delivery column priority not null");
                // Fills clientaddress, maxstatus, seqno and priority for each new row. When
                // ml_qa_repository has no row for the msgid, NO_DATA_FOUND is caught and seqno 0
                // and priority 4 are used instead.
                conn.createStatement().execute("create or replace trigger ml_qa_delivery_before_trigger before insert on ml_qa_delivery for each row begin select substr(:new.address,2,instr(:new.address,'\\')-2) into :new.clientaddress from dual; select :new.status into :new.maxstatus from dual; begin select seqno, priority into :new.seqno, :new.priority from ml_qa_repository where msgid = :new.msgid; exception when NO_DATA_FOUND then select 0, 4 into :new.seqno, :new.priority from dual; end; end;");
                System.out.println("Added before trigger to ml_qa_delivery to set maxstatus, clientaddress, priority and seqno");
                // Raises the maxstatus of the rows with the same msgid and address to the inserted
                // row's status, and never lowers it. The autonomous transaction commits that update
                // independently of the inserting transaction.
                conn.createStatement().execute("create or replace trigger ml_qa_delivery_after_trigger after insert on ml_qa_delivery for each row declare pragma autonomous_transaction; begin update ml_qa_delivery set maxstatus = greatest(maxstatus, :new.maxstatus) where ml_qa_delivery.msgid = :new.msgid and ml_qa_delivery.address = :new.address; commit; end;");
                System.out.println("Added after trigger to ml_qa_delivery to update maxstatus");
                conn.createStatement().execute("create index ml_qa_delivery_queued on ml_qa_delivery\n"
                                + "( maxstatus, status, clientaddress, priority desc, seqno )"
                                + "\ncompute statistics");
                System.out.println("Added index ml_qa_delivery_queued");
                // "create or replace" redefines the view in place. Like the other upgrade path, it
                // keeps only rows whose status equals maxstatus.
                conn.createStatement().execute("create or replace view ml_qa_messages as\n"
                                + "select md.seqno, md.msgid, md.address, md.client,"
                                + "\nmr.originator, md.status, md.statustime, md.verbiage, mr.expires,"
                                + "\nmd.priority, mr.props, mr.kind, mr.content, mr.contentsize, md.syncstatus,"
                                + "\nmd.receiverid, md.last_modified, md.maxstatus, md.clientaddress"
                                + "\nfrom ml_qa_delivery md, ml_qa_repository mr"
                                + "\nwhere md.msgid = mr.msgid and md.status = md.maxstatus");
                System.out.println("Re-creating view ml_qa_messages");
                System.out.println("Added performance columns, views and indices on ml_qa_delivery");
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
            } finally {
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
            }
        }
    }
    /**
     * Probes for ml_qa_clients by counting its rows. It uses the same opt-in key as the delivery
     * upgrade but records its own flag, welredex.qa.db.supportsNewClientsTempTable.
     */
    private static void supportOracleNewClientsTempTable(Connection conn, Properties props) throws SQLException {
        try {
        	conn.createStatement().execute("select count(*) from ml_qa_clients");
        	if ( props.getProperty("welredex.qa.db.supportsNewClientsTempTable") == null )
        		props.setProperty("welredex.qa.db.supportsNewClientsTempTable", "true");
        } catch ( SQLException e ) {
            if (!props.getProperty("welredex.qa.db.upgradeDeliveryColumns", "false").equals("true")) {
                if (props.getProperty("welredex.qa.db.supportsNewClientsTempTable") == null)
                    props.setProperty("welredex.qa.db.supportsNewClientsTempTable", "false");
                return;
            }
            try {
                System.out.println("Upgrading schema");
                // A global temporary table's rows are private to the session that inserted them,
                // and "on commit preserve rows" keeps them across commits within that session.
                conn.createStatement()
                .execute("create global temporary table ml_qa_clients ( client varchar(255) not null ) on commit preserve rows");
                System.out.println("Added global temporary table ml_qa_clients");
                conn.createStatement().execute("create index ml_qa_clients_index on ml_qa_clients( client )");
                System.out.println("Added index on ml_qa_clients(client)");
                // This drop is unguarded, so it needs ml_qa_delivery_client to exist as created by
                // supportOracleNewDeliveryColumns. The index is then rebuilt over client,
                // syncstatus, maxstatus and status.
                conn.createStatement().execute("drop index ml_qa_delivery_client");
                conn.createStatement().execute("create index ml_qa_delivery_client on ml_qa_delivery(client,syncstatus,maxstatus,status)");
                System.out.println("Added index on ml_qa_clients(client)");
                // Replaces the before trigger from supportOracleNewDeliveryColumns with the same
                // logic plus an insert of each new row's client into ml_qa_clients. A change to
                // one trigger body therefore has to be mirrored in the other.
                conn.createStatement().execute("create or replace trigger ml_qa_delivery_before_trigger before insert on ml_qa_delivery for each row begin insert into ml_qa_clients (client) values( :new.client ); select substr(:new.address,2,instr(:new.address,'\\')-2) into :new.clientaddress from dual; select :new.status into :new.maxstatus from dual; begin select seqno, priority into :new.seqno, :new.priority from ml_qa_repository where msgid = :new.msgid; exception when NO_DATA_FOUND then select 0, 4 into :new.seqno, :new.priority from dual; end; end;");
                System.out.println("Modified before trigger to ml_qa_delivery to track the target clients");
                System.out.println("Added performance temporary table ml_qa_delivery");
                if (props.getProperty("welredex.qa.db.supportsNewClientsTempTable") == null)
                    props.setProperty("welredex.qa.db.supportsNewClientsTempTable", "true");
            } finally {
                // As in the other upgrades, a failed statement leaves the flag unset here, so it
                // becomes "false" while the exception propagates.
                if (props.getProperty("welredex.qa.db.supportsNewClientsTempTable") == null)
                    props.setProperty("welredex.qa.db.supportsNewClientsTempTable", "false");
            }
        }
    }
    /**
     * Probes the ml_qa_delivery table directly. Any SQLException leads into the upgrade check
     * below.
     */
    private static void supportMicrosoftNewDeliveryColumns(Connection conn, Properties props) throws SQLException {
        try {
            conn.createStatement().execute("select count(*) from ml_qa_delivery where maxstatus = 123 and clientaddress = 'abc'");
            if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
        } catch (SQLException e) {
            if (!props.getProperty("welredex.qa.db.upgradeDeliveryColumns", "false").equals("true")) {
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
                return;
            }
            try {
                System.out.println("Upgrading schema");
                conn.createStatement().execute("create index ml_qa_repository_originator on ml_qa_repository ( originator )");
                conn.createStatement().execute("create index ml_qa_delivery_client on ml_qa_delivery ( client )");
                System.out.println("Added index on ml_qa_delivery(client)");
                // The new columns are NOT NULL with defaults 0, ' ', -1 and 4, so existing rows
                // get a value immediately. The update below then overwrites those values with
                // derived ones.
                conn.createStatement()
                        .execute("alter table ml_qa_delivery add maxstatus int not null default 0");
                System.out.println("Added maxstatus column to ml_qa_delivery");
                conn.createStatement()
                .execute("alter table ml_qa_delivery add clientaddress varchar(255) not null default ' '");
                System.out.println("Added clientaddress column to ml_qa_delivery");
                conn.createStatement().execute("alter table ml_qa_delivery add seqno numeric(20) not null default -1");
                System.out.println("Added seqno column to ml_qa_delivery");
                conn.createStatement().execute("alter table ml_qa_delivery add priority integer not null default 4");
                System.out.println("Added priority column to ml_qa_delivery");
                // charindex takes the search string first. For "xab\c", charindex gives 4 and
                // substring(address,2,2) gives "ab".
                conn.createStatement()
                        .execute("update ml_qa_delivery set\n" +
                    		"maxstatus = (select max(status)\n" +
                    		"from ml_qa_delivery md\n" +
                    		"where md.msgid = ml_qa_delivery.msgid\n" +
                    		"and md.address = ml_qa_delivery.address),\n" +
                    		"clientaddress = substring(address,2,charindex('\\',address)-2),\n" +
                    		"seqno = (select seqno from ml_qa_repository mr\n" +
                    		"where mr.msgid = ml_qa_delivery.msgid),\n" +
                    		"priority = (select priority from ml_qa_repository mr\n" +
                    		"where mr.msgid = ml_qa_delivery.msgid)");
                System.out.println("Set new ml_qa_delivery column values");
                // This instead-of-insert trigger replaces the original insert. It inserts the rows
                // from the inserted pseudo-table itself, setting maxstatus to status and deriving
                // clientaddress, seqno and priority, so inserting statements need not supply them.
                conn.createStatement().execute("create trigger ml_qa_delivery_before_trigger\n"+
                		"on ml_qa_delivery\n"+
                		"instead of insert\n"+
                		"as\n"+
                		"begin\n"+
                		"	insert into ml_qa_delivery (msgid,address,client,status,statustime,verbiage,syncstatus,receiverid,\n"+
                		"		last_modified,maxstatus,clientaddress,seqno,priority)\n"+
                		"	select msgid,address,client,status,statustime,verbiage,syncstatus,receiverid,\n"+
                		"		last_modified,status,\n"+
                		"		substring(address,2,charindex('\\',address)-2),\n"+
                		"		(select seqno from ml_qa_repository mr where mr.msgid = i.msgid),\n"+
                		"		(select priority from ml_qa_repository mr where mr.msgid = i.msgid)\n"+
                		"	from inserted i\n"+
                		"end");
                System.out.println("Added insert od trigger to ml_qa_delivery to set maxstatus, clientaddress, priority and seqno");
                // Joins on inserted, so only the msgid and address groups touched by the insert
                // get maxstatus recomputed as their highest status.
                conn.createStatement().execute("create trigger ml_qa_delivery_after_trigger\n"+
                		"on ml_qa_delivery\n"+
                		"after insert\n"+
                		"as\n"+
                		"begin\n"+
                		"	update ml_qa_delivery set maxstatus\n"+
                		"		= (select max(md.status) from ml_qa_delivery md\n"+
                		"			where md.msgid = ml_qa_delivery.msgid and md.address = ml_qa_delivery.address)\n"+
                		"		from inserted i\n"+
                		"		where ml_qa_delivery.msgid = i.msgid\n"+
                		"			and ml_qa_delivery.address = i.address;\n"+
                		"end");
                System.out.println("Added after trigger to ml_qa_delivery to update maxstatus");
                conn.createStatement().execute("create index ml_qa_delivery_queued on ml_qa_delivery\n"
                                + "( maxstatus, status, clientaddress, priority desc, seqno )");
                System.out.println("Added index ml_qa_delivery_queued");
                conn.createStatement().execute("alter view ml_qa_messages as\n"
                                + "select md.seqno, md.msgid, md.address, md.client,"
                                + "\nmr.originator, md.status, md.statustime, md.verbiage, mr.expires,"
                                + "\nmd.priority, mr.props, mr.kind, mr.content, mr.contentsize, md.syncstatus,"
                                + "\nmd.receiverid, md.last_modified, md.maxstatus, md.clientaddress"
                                + "\nfrom ml_qa_delivery md, ml_qa_repository mr"
                                + "\nwhere md.msgid = mr.msgid and md.status = md.maxstatus");
                System.out.println("Re-creating view ml_qa_messages");
                // Commits this connection's transaction after the schema statements. The other
                // upgrade methods call no commit on the connection.
                conn.commit();
                System.out.println("Added performance columns, views and indices on ml_qa_delivery");
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "true");
            } finally {
                // If any statement above threw, including the commit, the flag is still unset here
                // and is recorded as "false".
                if (props.getProperty("welredex.qa.db.supportsNewDeliveryColumns") == null)
                    props.setProperty("welredex.qa.db.supportsNewDeliveryColumns", "false");
            }
        }
    }
}
