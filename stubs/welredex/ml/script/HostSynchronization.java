package welredex.ml.script;

import welredex.message.rules.StagingTask;
import welredex.message.sync.SynchronizationTask;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Stand-in for the host synchronization server's synchronization of one client, as far as it
 * calls this server's scripts: it runs one synchronization of the user on one connection, in
 * the host's order (begin, upload, end of upload, download, end of synchronization), in the
 * process of the running server (HostRunner reads the requests), and prints the rows staged for
 * the download.
 *
 * The upload file holds the client's uploaded rows, one a line, fields separated by | (the last
 * field may hold |; empty lines and lines starting with # are skipped):
 *   message|msgid|destination|priority|text       a text message the client sends
 *   status|msgid|status                           a status it reports (pending, received, ...)
 *   property|insert|name|modifiers|value          its properties (also update, and delete|name)
 *   delivery|msgid|address|client|status|verbiage a delivery row
 * The download is printed as message|msgid|destination|originator|status|text and
 * status|msgid|status lines.
 */
public class HostSynchronization
{
    /**
     * One synchronization of user on the connection of ctx; each phase is committed as the host
     * commits it, and a failure rolls the phase back.
     */
    public static void synchronize(DBConnectionContext ctx, String user, BufferedReader upload,
                                   PrintStream out) throws Exception
    {
        Connection conn = ctx.getConnection();
        conn.setAutoCommit(false);
        Timestamp syncTime = new Timestamp(System.currentTimeMillis());
        try {
            SynchronizationTask sync = new SynchronizationTask(ctx);
            StagingTask staging = new StagingTask(ctx);

            // begin
            staging.doNothing(syncTime, user);

            // upload: the client's rows into the staging tables and through the upload scripts
            int seqno = 0;
            for (String line; (line = upload.readLine()) != null; ) {
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", 6);
                if (f[0].equals("message")) {
                    f = line.split("\\|", 5);
                    byte[] content = f[4].getBytes("UTF-8");
                    update(conn, "insert into ml_qa_repository_staging (seqno, msgid, destination,"
                        + " originator, status, statustime, priority, kind, content, contentsize)"
                        + " values (?, ?, ?, ?, 'pending', ?, ?, 2, ?, ?)", new Object[] {
                        new Integer(++seqno), f[1], f[2], user, syncTime, Integer.valueOf(f[3]),
                        content, new Integer(content.length) });
                } else if (f[0].equals("status")) {
                    update(conn, "insert into ml_qa_status_staging (msgid, status, statustime)"
                        + " values (?, ?, ?)", new Object[] { f[1], f[2], syncTime });
                } else if (f[0].equals("property") && f[1].equals("insert")) {
                    f = line.split("\\|", 5);
                    update(conn, sync.uploadInsertGlobalProps(user),
                        new Object[] { f[2], Integer.valueOf(f[3]), f[4] });
                } else if (f[0].equals("property") && f[1].equals("update")) {
                    f = line.split("\\|", 5);
                    update(conn, sync.uploadUpdateGlobalProps(user),
                        new Object[] { Integer.valueOf(f[3]), f[4], f[2] });
                } else if (f[0].equals("property") && f[1].equals("delete")) {
                    update(conn, sync.uploadDeleteGlobalProps(user), new Object[] { f[2] });
                } else if (f[0].equals("delivery")) {
                    update(conn, sync.uploadInsertDelivery(), new Object[] { f[1], f[2], f[3],
                        Integer.valueOf(f[4]), syncTime, f[5] });
                } else {
                    throw new IllegalArgumentException("unknown upload row: " + line);
                }
            }

            // end of upload
            staging.stageMessagesFromClient(user, null);
            CallableStatement call = conn.prepareCall("call ml_qa_stage_status_from_client(?, ?)");
            call.setString(1, user);
            call.setString(2, "ml_qa_status_staging");
            call.execute();
            call.close();
            sync.uploadedMessages(syncTime, user);
            staging.clearUploadStaging(syncTime, user);
            conn.commit();

            // download
            sync.filterMessages(syncTime, user);
            staging.stageMessages(syncTime, user, null);
            staging.stageStatus(syncTime, user, null);
            int count = 0;
            PreparedStatement ps = conn.prepareStatement("select msgid, destination, originator,"
                + " status, content from ml_qa_repository_staging where mluser = ? order by seqno");
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            for (; rs.next(); count++) {
                byte[] content = rs.getBytes(5);
                out.println("message|" + rs.getString(1) + "|" + rs.getString(2) + "|"
                    + rs.getString(3) + "|" + rs.getString(4) + "|"
                    + (content == null ? "" : new String(content, "UTF-8")));
            }
            ps.close();
            ps = conn.prepareStatement("select msgid, status from ml_qa_status_staging"
                + " where mluser = ?");
            ps.setString(1, user);
            rs = ps.executeQuery();
            for (; rs.next(); count++)
                out.println("status|" + rs.getString(1) + "|" + rs.getString(2));
            ps.close();
            conn.commit();

            // end of synchronization
            sync.confirmMessages(new InOutInteger(count), user, user, syncTime,
                new Timestamp(System.currentTimeMillis()));
            staging.stagedMessages(syncTime, user, null);
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        }
    }

    private static void update(Connection conn, String sql, Object[] values) throws Exception
    {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
        ps.close();
    }
}
