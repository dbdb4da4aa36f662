package welredex.message;

/**
 * Status report frequencies, as the message property ias_StatusReportFrequency carries them:
 * 0 none, 1 every status, 2 progress (every change and the final status), 3 the final status
 * only. The code compares the numbers themselves.
 */
public interface StatusFrequency
{
}
