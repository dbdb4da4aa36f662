package welredex.message.msg;

/**
 * The base of the destinations: a name.
 */
public abstract class DestinationMA implements Destination {

  /** the destination name */
  protected String name;

  DestinationMA(String name) {
    this.name = name;
  }
}
