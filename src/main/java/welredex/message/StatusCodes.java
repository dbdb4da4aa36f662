package welredex.message;

/**
 * Status codes of a message handled by a connector. Each code is a number in the low bits plus
 * the flag bits of nested interface f in the high bits, so a code can be tested with
 * (code & f.ERROR) != 0. StatusResult's default code, 2001, carries no flag.
 */
public interface StatusCodes
{
  public interface f
  {
    public static final int SUCCESS     = 0x010000;
    public static final int ERROR       = 0x020000;
    public static final int WARNING     = 0x040000;
    public static final int INFORMATIVE = 0x080000;
    // the send can be tried again later
    public static final int RETRY       = 0x100000;
    // no later status will follow
    public static final int FINAL       = 0x200000;
  }

  // success
  public static final int MESSAGE_SENT           = 1 | f.SUCCESS | f.FINAL;
  public static final int MESSAGE_RECEIVED       = 2 | f.SUCCESS | f.FINAL;
  public static final int MESSAGE_FORWARDED      = 3 | f.SUCCESS | f.FINAL;
  public static final int MESSAGE_DELIVERED      = 4 | f.SUCCESS | f.FINAL;

  // failures that end the message
  public static final int ADDRESS_ERROR          = 101 | f.ERROR | f.FINAL;
  public static final int MALFORMED_MESSAGE      = 102 | f.ERROR | f.FINAL;
  public static final int INTERNAL_SERVER_ERROR  = 103 | f.ERROR | f.FINAL;
  public static final int UNABLE_TO_SEND_MESSAGE = 104 | f.ERROR | f.FINAL;

  // the status could not be found out; it is asked for again
  public static final int SERVICE_FAILURE        = 201 | f.ERROR;

  // the service is down for now; the send is tried again
  public static final int SERVICE_UNAVAILABLE    = 301 | f.WARNING | f.RETRY;
}
