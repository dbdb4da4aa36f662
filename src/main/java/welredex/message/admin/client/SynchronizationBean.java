package welredex.message.admin.client;

import java.util.Date;

/**
 * One row of the client's synchronization status table: the client's user, the status that
 * asks its agent to send and receive (1), and when it was set. The properties carry the column
 * names.
 */
public class SynchronizationBean
{
	private String ml_user;
	private int sync_status;
	private Date status_time;

	public String getMl_user()
	{
		return ml_user;
	}

	public void setMl_user(String ml_user)
	{
		this.ml_user = ml_user;
	}

	public int getSync_status()
	{
		return sync_status;
	}

	public void setSync_status(int sync_status)
	{
		this.sync_status = sync_status;
	}

	public Date getStatus_time()
	{
		return status_time;
	}

	public void setStatus_time(Date status_time)
	{
		this.status_time = status_time;
	}
}
