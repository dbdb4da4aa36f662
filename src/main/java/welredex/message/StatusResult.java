/*
 * Holds a status outcome as a throwable exception: an integer status code whose bits are tested as
 * flags, a timestamp in milliseconds, and optional localizable text. getMessage builds the text
 * from that localizable message, in the locale held in the locale field when set, and appends the
 * cause's message after a colon. The Locale-taking getMessage and printStackTrace overloads set
 * that field for one call and then restore it. Because Throwable's toString and stack printing go
 * through getMessage, the temporary locale reaches the printed output. Equality uses the code and
 * the rendered text only.
 */
package welredex.message;

import welredex.common.DefaultResourceBundle;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

public class StatusResult extends Exception implements StatusCodes
{
  /**
   * Optional localizable text; when set, getMessage renders it ahead of the cause's message.
   */
  private DefaultResourceBundle.LocalizableMessage lmsg;
  /**
   * Locale used by getMessage; it is null except while a Locale-taking overload runs, which sets
   * it and afterwards puts back the previous value.
   */
  private Locale locale;

  // string constants
  public final static String STATUS_CODE = "statusCode";
  public final static String STATUS_DESC = "statusDescription";
  public final static String STATUS_TIMESTAMP = "timestamp";
  public final static String STATUS_RBUNDLE = "resourceBundle";
  public final static String STATUS_RKEY = "resourceKey";
  public final static String STATUS_RARGS = "resourceArgs";

  // status result data
  protected int statusCode;
  protected long timestamp;


  /**
   * Default status code 2001 with the current time, and neither a message nor a cause.
   */
  public StatusResult()
  {
    this( 2001, 0L, (DefaultResourceBundle.LocalizableMessage)null, (Throwable)null );
  }


  public StatusResult( int statusCode, long timestamp )
  {
    this( statusCode, timestamp, (DefaultResourceBundle.LocalizableMessage)null, (Throwable)null );
  }


  public StatusResult( int statusCode, long timestamp, DefaultResourceBundle.LocalizableMessage lmsg )
  {
    this( statusCode, timestamp, lmsg, (Throwable)null );
  }


  public StatusResult( int statusCode, long timestamp, Throwable cause )
  {
    this( statusCode, timestamp, (DefaultResourceBundle.LocalizableMessage)null, cause );
  }


  public StatusResult( int statusCode, long timestamp, DefaultResourceBundle.LocalizableMessage lmsg, Throwable cause )
  {
    // The exception's own detail is the cause's message, or null without a cause; getMessage
    // appends it after the localized text.
    super( (cause == null) ? null : cause.getMessage() );
    this.statusCode = statusCode;

    // a zero timestamp means "now"
    if( timestamp == 0L )
      timestamp = System.currentTimeMillis();

    // A zero argument was replaced by the clock reading above, so a stored zero can only come from
    // setTimestampAsLong.
    this.timestamp = timestamp;

    this.lmsg = lmsg;
  }

  public String toString()
  {
    // The code is printed in hex, so code 2001 shows as 7d1; super.toString() goes through
    // getMessage, so the localized text appears as well.
    return new StringBuffer("\"").append( super.toString() ).append( "\" ( STATUS_CODE = ").append( Integer.toHexString( statusCode ) ).append( " )" ).toString();
  }

  /**
   * True when any bit of flag is set in statusCode, so a flag of several bits matches on a partial
   * overlap.
   */
  private static boolean isFlagSet( int statusCode, int flag )
  {
    return (statusCode & flag) != 0;
  }

  /**
   * The instance checks test this result's current code; the static forms below apply the same bit
   * tests to a bare code.
   */
  public boolean isError()        { return isFlagSet(statusCode, f.ERROR); }
  public boolean isSuccess()      { return isFlagSet(statusCode, f.SUCCESS); }
  public boolean isWarning()      { return isFlagSet(statusCode, f.WARNING); }
  public boolean isInformative()  { return isFlagSet(statusCode, f.INFORMATIVE); }
  public boolean isRetry()        { return isFlagSet(statusCode, f.RETRY); }
  public boolean isFinal()        { return isFlagSet(statusCode, f.FINAL); }

  public static boolean isError( int statusCode )       { return isFlagSet(statusCode, f.ERROR); }
  public static boolean isSuccess( int statusCode )     { return isFlagSet(statusCode, f.SUCCESS); }
  public static boolean isWarning( int statusCode )     { return isFlagSet(statusCode, f.WARNING); }
  public static boolean isInformative( int statusCode ) { return isFlagSet(statusCode, f.INFORMATIVE); }
  public static boolean isRetry( int statusCode )       { return isFlagSet(statusCode, f.RETRY); }
  public static boolean isFinal( int statusCode )       { return isFlagSet(statusCode, f.FINAL); }

  public int getStatusCode()
  {
    return statusCode;
  }


  public void setStatusCode( int statusCode )
  {
    this.statusCode = statusCode;
  }


  /**
   * Turns a retryable or warning result into a final error: the RETRY and WARNING bits are
   * cleared, FINAL and ERROR are set, and every other bit is kept.
   */
  public void failRetryStatus()
  {
    statusCode &= (~f.RETRY);
    statusCode &= (~f.WARNING);
    statusCode |= (f.FINAL|f.ERROR);
  }

  //Derived method to promote String getMessage()
  public String getStatusDescription()
  {
    return getMessage();
  }


  /**
   * A new Date is built on each call, so changing the returned object does not alter the stored
   * milliseconds.
   */
  public Date getTimestamp()
  {
    return new Date( timestamp );
  }


  public long getTimestampAsLong()
  {
    return timestamp;
  }


  /**
   * Unlike in the constructors, zero is stored as given and is not replaced with the current time.
   */
  public void setTimestampAsLong( long timestamp )
  {
    this.timestamp = timestamp;
  }

  public void setLocalizableMessage(DefaultResourceBundle.LocalizableMessage lmsg)
  {
    this.lmsg = lmsg;
  }

  /**
   * Two results are equal when their codes match and their rendered texts match, with two nulls
   * counting as equal; timestamps are ignored, and the text is rendered with the current locale
   * field.
   */
  public boolean equals( Object o )
  {
    if ( o instanceof StatusResult ) {
      StatusResult status = (StatusResult)o;
      String myMsg = this.getMessage();
      String theirMsg = status.getMessage();

      if ((this.statusCode == status.statusCode) &&
          (((myMsg != null) &&
            (myMsg.equals(theirMsg))) ||
           ((myMsg == null) && (theirMsg == null)))) {
        return true;
      }
    }

    return false;
  }

  public String getMessage() {
    String msg;

    // Without localizable text the result is just the cause's message, which may be null.
    if (lmsg == null) {
      msg = super.getMessage();
    }
    else {
      if (locale != null) {
        msg = lmsg.toString(locale);
      }
      else {
        msg = lmsg.toString();
      }

      String nestedMessage = super.getMessage();
      if (nestedMessage != null) {
        // Example: localized text "Queue full" and cause message "timeout" give "Queue full:
        // timeout"; a null localized text shows as "null".
        msg = new StringBuffer(String.valueOf(msg)).append(": ").append(nestedMessage).toString();
      }
    }

    return msg;
  }

  /**
   * Sets the shared locale field for this one call and then restores it, so later plain getMessage
   * calls keep using the earlier locale.
   */
  public String getMessage(Locale locale) {
    Locale previousLocale = this.locale;
    this.locale = locale;

    String msg = getMessage();

    this.locale = previousLocale;

    return msg;
  }

  public DefaultResourceBundle.LocalizableMessage getLocalizableMessage() {
    return lmsg;
  }

  /**
   * Throwable prints its first line through toString and therefore getMessage, so the temporary
   * locale decides that line's language; the stream and writer overloads below do the same.
   */
  public void printStackTrace(Locale locale) {
    Locale previousLocale = this.locale;
    this.locale = locale;

    super.printStackTrace();

    this.locale = previousLocale;
  }

  public void printStackTrace(PrintStream ps, Locale locale) {
    Locale previousLocale = this.locale;
    this.locale = locale;

    super.printStackTrace(ps);

    this.locale = previousLocale;
  }

  public void printStackTrace(PrintWriter pw, Locale locale) {
    Locale previousLocale = this.locale;
    this.locale = locale;

    super.printStackTrace(pw);

    this.locale = previousLocale;
  }
}
