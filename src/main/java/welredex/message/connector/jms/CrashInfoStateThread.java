/*
 * Thread body that disconnects the agent's native connection, then sets its crashBeforeInfoState
 * field to 2.
 */
package welredex.message.connector.jms;

final class CrashInfoStateThread extends Thread {
    private final ListeningAgentJMS agent;

    public final void run() {
        agent.nativeConn.disconnect();
        agent.crashBeforeInfoState = 2;
    }

    CrashInfoStateThread(ListeningAgentJMS lagent) {
        agent = lagent;
    }
}
