package welredex.message.repository;

/**
 * A named destination: a queue or a topic, temporary or not.
 */
public class DestinationBean
{
	private String name;
	private boolean queue;
	private boolean temp;

	public DestinationBean() {}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public boolean isQueue() { return queue; }
	public void setQueue(boolean queue) { this.queue = queue; }

	public boolean isTemp() { return temp; }
	public void setTemp(boolean temp) { this.temp = temp; }
}
