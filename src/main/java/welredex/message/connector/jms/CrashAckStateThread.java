/*
 * Thread body that disconnects the agent's native connection, then sets its crashBeforeAckState
 * field to 2.
 */
package welredex.message.connector.jms;

final class CrashAckStateThread extends Thread {
    private final ListeningAgentJMS agent;

    public final void run() {
        agent.nativeConn.disconnect();
        agent.crashBeforeAckState = 2;
    }

    CrashAckStateThread(ListeningAgentJMS lagent) {
        agent = lagent;
    }
}
