/*
 * Keeps messages in a staging table as MessageStagingBean rows and converts between those rows and
 * MessageBean. The constructor gives DBBeanRepository the table name, bean class, excluded-field
 * sets and the msgid key, and the public methods call its query, add and delete methods. The table
 * stores status as a word and MessageBean stores it as a number, with one mapping throughout:
 * pending 1, receiving 10, expired 30, cancelled 40, unreceivable 50, received 60. Rows can also
 * be copied in bulk from a message repository under a user name and deleted by user or originator.
 */
package welredex.message.server;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.repository.MessageState;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.DBBeanRepository;

import java.util.Properties;

import javax.sql.DataSource;

public class MessageStagingRepositoryBean extends DBBeanRepository 
	implements MessageStagingRepository, MessageState, RepositoryConfigProperties
{
	/**
	 * Field names handed to DBBeanRepository as excluded from reading and writing; the light sets
	 * add props and content, the two byte-array fields.
	 */
	private static java.util.HashSet readExcept = new java.util.HashSet();
	private static java.util.HashSet writeExcept = new java.util.HashSet();
	private static java.util.HashSet lightReadExcept = new java.util.HashSet();
	private static java.util.HashSet lightWriteExcept = new java.util.HashSet();
	static {
		readExcept.add( "seqno" );
		readExcept.add( "mluser" );

		// The light sets copy the base sets after readExcept is filled. So lightReadExcept holds
		// seqno, mluser, props and content, and lightWriteExcept holds props and content, as
		// writeExcept stays empty.
		lightReadExcept.addAll( readExcept );
		lightWriteExcept.addAll( writeExcept );

		lightReadExcept.add( "props" );
		lightReadExcept.add( "content" );
		lightWriteExcept.add( "props" );
		lightWriteExcept.add( "content" );
	}

	private static Class messageStagingBeanClass;


	public MessageStagingRepositoryBean( DataSource ds, Properties props, 
			Logger logger, boolean light )
		throws ObjectRepositoryInitializationException
	{
		// The table name comes from a property, defaulting to ml_qa_repository_staging, and msgid
		// is the key column; light picks the smaller field sets.
		super( 
			props.getProperty( "welredex.qa.db.repository.msgStaging",
				"ml_qa_repository_staging" ), 
			"msr", messageStagingBeanClass(), 
			light? lightReadExcept : readExcept,
			light? lightWriteExcept : writeExcept,
			props,
			ds,
			logger,
			new String[]{ "msgid" }
		);
	}

	public MessageBean[] getMessagesByCondition( String condition, 
		Object[] params, String[] orderBy ) 
		throws ObjectRepositoryException
	{
		// A null query result is returned as null, not as an empty array.
		Object[] ret = getByCondition( condition, params, orderBy );
		if ( ret == null ) {
			return null;
		}

		// One new MessageBean per row; seqNo and mluser are not copied, and destination is copied
		// into address.
		MessageBean[] beans = new MessageBean[ ret.length ];
		for ( int i = 0; i < ret.length; i++ ) {
			MessageStagingBean sb = (MessageStagingBean)ret[ i ];
			MessageBean mb = new MessageBean();
			mb.setOriginator( sb.getOriginator() );
			String status = sb.getStatus();
			// Status words not listed fall through to 50, the same code as unreceivable; for
			// example, "sent" becomes 50. The status must be non-null, since equals is called on
			// it.
			mb.setStatus( 
				status.equals( "pending" )? 1 :
				status.equals( "receiving" )? 10 :
				status.equals( "received" )? 60 :
				status.equals( "unreceivable" )? 50 :
				status.equals( "expired" )? 30 :
				status.equals( "cancelled" )? 40 :
			50 );
			mb.setStatusTime( sb.getStatusTime() );
			mb.setMsgId( sb.getMsgId() );
			mb.setAddress( sb.getDestination() );
			mb.setPriority( sb.getPriority() );
			mb.setExpires( sb.getExpires() );
			mb.setProps( sb.getProps() );
			mb.setKind( sb.getKind() );
			mb.setContent( sb.getContent() );
			mb.setContentSize( sb.getContentSize() );
			beans[ i ] = mb;
		}
		return beans;
	}

	public MessageBean getMessage( String msgid ) 
		throws ObjectRepositoryException
	{
		// A null from get is returned as null.
		Object ret = get( msgid );
		if ( ret == null ) {
			return null;
		} else {
			MessageStagingBean sb = (MessageStagingBean)ret;
			MessageBean mb = new MessageBean();
			mb.setOriginator( sb.getOriginator() );
			String status = sb.getStatus();
			mb.setStatus( 
				status.equals( "pending" )? 1 :
				status.equals( "receiving" )? 10 :
				status.equals( "received" )? 60 :
				status.equals( "unreceivable" )? 50 :
				status.equals( "expired" )? 30 :
				status.equals( "cancelled" )? 40 :
			50 );
			mb.setStatusTime( sb.getStatusTime() );
			mb.setMsgId( sb.getMsgId() );
			mb.setAddress( sb.getDestination() );
			mb.setPriority( sb.getPriority() );
			mb.setExpires( sb.getExpires() );
			mb.setProps( sb.getProps() );
			mb.setKind( sb.getKind() );
			mb.setContent( sb.getContent() );
			mb.setContentSize( sb.getContentSize() );
			return mb;
		}
	}

	public void addMessage( MessageBean mob ) 
		throws ObjectRepositoryException
	{
		MessageStagingBean sb = new MessageStagingBean();
		sb.setSeqNo( mob.getSeqNo() );
		sb.setMluser( mob.getClient() );
		sb.setOriginator( mob.getOriginator() );
		int status = mob.getStatus();
		// Any code without a case, 50 included, is stored as unreceivable. For example, 20 is
		// written as unreceivable and reads back as 50, so only 1, 10, 30, 40, 50 and 60 survive a
		// round trip.
		String statusString = "unreceivable";
		switch( status ) {
		case 1:
			statusString = "pending";
			break;
		case 10:
			statusString = "receiving";
			break;
		case 30:
			statusString = "expired";
			break;
		case 40:
			statusString = "cancelled";
			break;
		case 60:
			statusString = "received";
			break;
		}
		sb.setStatus( statusString );
		sb.setStatusTime( mob.getStatusTime() );
		sb.setMsgId( mob.getMsgId() );
		sb.setDestination( mob.getAddress() );
		sb.setPriority( mob.getPriority() );
		sb.setExpires( mob.getExpires() );
		sb.setProps( mob.getProps() );
		sb.setKind( mob.getKind() );
		sb.setContent( mob.getContent() );
		sb.setContentSize( mob.getContentSize() );
		add( sb );
	}

	/**
	 * The two arrays pair by position: destination is filled from address, status is the literal
	 * 'pending' and mluser is the quoted user. mbr must be a MessageBeanRepositoryBean, or the
	 * cast throws. A null user becomes the text 'null', not SQL NULL; O'Neil becomes 'O''Neil'.
	 */
	public int addFromMessageRepositoryByCondition( String user,
			MessageBeanRepository mbr,
			String condition, 
			Object[] params )
		throws ObjectRepositoryException
	{
		// the user name is embedded as an SQL literal, so quotes are doubled
		return addFromRepositoryByCondition( 
			((MessageBeanRepositoryBean)mbr).getUnderlyingReadRepository(),
			new String[]{ "seqno", "msgid", "destination", "originator",
						"status", "statustime", "expires", "priority",
						"props", "kind", "content", "contentsize", "mluser" },
			new String[]{ "seqno", "msgid", "address", "originator", "'pending'",
						"statustime", "expires", "priority", "props",
						"kind", "content", "contentsize",
						"'" + String.valueOf( user ).replace( "'", "''" ) + "'" },
			condition, params );
	}

	public void clear( String user )
		throws ObjectRepositoryException
	{
		// Deletes the rows whose mluser equals user.
		deleteByCondition( "mluser = ?", new Object[]{ user } );
	}

	public void clearByOriginator( String originator )
		throws ObjectRepositoryException
	{
		// Removes only rows with no user tag, so rows copied for a user by
		// addFromMessageRepositoryByCondition stay.
		deleteByCondition( "originator = ? and mluser is null", new Object[]{ originator } );
	}

	/**
	 * Performs, for one bean, the same row-to-MessageBean conversion that getMessage does inline.
	 */
	private static MessageBean fromStagingBean( MessageStagingBean sb )
	{
		MessageBean mb = new MessageBean();
		mb.setOriginator( sb.getOriginator() );
		String status = sb.getStatus();
		mb.setStatus( 
			status.equals( "pending" )? 1 :
			status.equals( "receiving" )? 10 :
			status.equals( "received" )? 60 :
			status.equals( "unreceivable" )? 50 :
			status.equals( "expired" )? 30 :
			status.equals( "cancelled" )? 40 :
		50 );
		mb.setStatusTime( sb.getStatusTime() );
		mb.setMsgId( sb.getMsgId() );
		mb.setAddress( sb.getDestination() );
		mb.setPriority( sb.getPriority() );
		mb.setExpires( sb.getExpires() );
		mb.setProps( sb.getProps() );
		mb.setKind( sb.getKind() );
		mb.setContent( sb.getContent() );
		mb.setContentSize( sb.getContentSize() );
		return mb;
	}

	/**
	 * Performs the same MessageBean-to-row conversion that addMessage does inline, including the
	 * unreceivable default.
	 */
	private static MessageStagingBean toStagingBean( MessageBean mob) 
	{
		MessageStagingBean sb = new MessageStagingBean();
		sb.setSeqNo( mob.getSeqNo() );
		sb.setMluser( mob.getClient() );
		sb.setOriginator( mob.getOriginator() );
		int status = mob.getStatus();
		String statusString = "unreceivable";
		switch( status ) {
		case 1:
			statusString = "pending";
			break;
		case 10:
			statusString = "receiving";
			break;
		case 30:
			statusString = "expired";
			break;
		case 40:
			statusString = "cancelled";
			break;
		case 60:
			statusString = "received";
			break;
		}
		sb.setStatus( statusString );
		sb.setStatusTime( mob.getStatusTime() );
		sb.setMsgId( mob.getMsgId() );
		sb.setDestination( mob.getAddress() );
		sb.setPriority( mob.getPriority() );
		sb.setExpires( mob.getExpires() );
		sb.setProps( mob.getProps() );
		sb.setKind( mob.getKind() );
		sb.setContent( mob.getContent() );
		sb.setContentSize( mob.getContentSize() );
		return sb;
	}

	/**
	 * Word-to-code half of the status mapping; unknown words give 50, and the word must be
	 * non-null.
	 */
	static int stringStatusToStatus( String status )
	{
		return status.equals( "pending" )? 1 :
			status.equals( "receiving" )? 10 :
			status.equals( "received" )? 60 :
			status.equals( "unreceivable" )? 50 :
			status.equals( "expired" )? 30 :
			status.equals( "cancelled" )? 40 :
			50 ;
	}

	/**
	 * Code-to-word half; 50 and any unlisted code give unreceivable.
	 */
	static String statusToStringStatus( int status )
	{
		switch( status ) {
		case 1:
			return "pending" ;
		case 10:
			return "receiving" ;
		case 30:
			return "expired" ;
		case 40:
			return "cancelled" ;
		case 60:
			return "received" ;
		}
		return "unreceivable";
	}


	/**
	 * Loads the nested bean class by name on first use and keeps it in the static field.
	 */
	private static Class messageStagingBeanClass(){
		Class beanClass = messageStagingBeanClass;
		if ( beanClass == null ) {
			beanClass = classForName(
					"welredex.message.server" +
					".MessageStagingRepositoryBean" +
					"$MessageStagingBean" 
				);
			messageStagingBeanClass = beanClass;
		}
		return beanClass;
	}

	private static Class classForName( String cl ){
		try {
			return Class.forName( cl );
		} catch ( ClassNotFoundException ex ) {
			// Turned into an unchecked Error, so callers such as the constructor's super(...)
			// arguments need no handler.
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}


	/**
	 * Holds one staging row, with one getter and setter per field.
	 */
	public static class MessageStagingBean 
	{
		private int seqNo;
		private String status;
		private String orig;
		private java.util.Date statusTime;
		private String msgId;
		private String destination;
		private int priority;
		private java.util.Date expires;
		private byte[] props;
		private int kind;
		private int size;
		private byte[] content;
		private String mluser;

		public MessageStagingBean(){}

		public int getSeqNo(){
			return seqNo;
		}

		public void setSeqNo( int seqNo ){
			this.seqNo = seqNo;
		}

		public String getMluser(){
			return mluser;
		}

		public void setMluser( String mluser ){
			this.mluser = mluser;
		}

		public String getOriginator(){
			return orig;
		}

		public void setOriginator( String orig ){
			this.orig = orig;
		}

		public String getStatus(){
			return status;
		}

		public void setStatus( String status ){
			this.status = status;
		}

		public java.util.Date getStatusTime(){
			return statusTime;
		}

		public void setStatusTime( java.util.Date statusTime ){
			this.statusTime = statusTime;
		}

		public String getMsgId(){
			return msgId;
		}

		public void setMsgId( String msgId ){
			this.msgId = msgId;
		}

		public String getDestination(){
			return destination;
		}

		public void setDestination( String destination ){
			this.destination = destination;
		}

		public int getPriority(){
			return priority;
		}

		public void setPriority( int priority ){
			this.priority = priority;
		}

		public java.util.Date getExpires(){
			return expires;
		}

		public void setExpires( java.util.Date expires ){
			this.expires = expires;
		}

		public byte[] getProps(){
			return props;
		}

		public void setProps( byte[] props ){
			this.props = props;
		}

		public int getKind(){
			return kind;
		}

		public void setKind( int kind ){
			this.kind = kind;
		}

		public byte[] getContent(){
			// When content was never set and the size is 0, an empty array is created and kept, so
			// a zero-length message does not read as null. With a nonzero size and no content,
			// null is returned.
			if ( content == null && size == 0 ) {
				content = new byte[ 0 ];
			}
			return content;
		}

		public void setContent( byte[] content ){
			this.content = content;
		}

		public void setContentSize( int size ){
			this.size = size;
		}

		public int getContentSize(){
			return size;
		}

	}

}
