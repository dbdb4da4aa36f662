package welredex.message.rules;

import welredex.message.MessageResources;
import welredex.message.repository.RepositoryConfigProperties;

import java.util.HashSet;
import java.util.Properties;

/**
 * Converting expression nodes into SQL equivalent.
 *<P>
 * Message property refs are converted into a function call or, when the
 * database does not support functions, into a sub-select that gets the
 * value of that property for the current message.  Agent property refs
 * are converted into a function call to pull the property value
 * from the proper table that has the correct value for the current message.
 */
public class SQLExpressionNodeUnparser extends ExpressionNodeUnparser
	implements RepositoryConfigProperties, MessageResources.Keys {

	// Table names
	private String paramTableName;
	/**
	 * Correlation name of the outer query's table. The sub-selects join its msgid to t100.msgid,
	 * so the outer query must expose this alias.
	 */
	private String outerCorrName;
	private String globalTableName;

	// Indicates if a last expression references properties.
	private boolean referencesProps;
	/**
	 * Upper-cased names of the property identifiers seen since the last unparse or
	 * clearPropertyReferences call.
	 */
	private HashSet propRefs;

	// Agent name
	private String agent;

	// Options
	private int nameLengths;		// indicates the length of names used
	/**
	 * Appended verbatim for both ias_CurrentTimestamp and ias_CurrentDate.
	 */
	private String currTSFunc;		// note that this is the actual SQL string and not a call to a proc.
	private String castOp;
	// The SQL of ias_CurrentDayOfWeek, ias_CurrentDayOfMonth, ias_CurrentMonth and ias_CurrentYear.
	private String currDayOfWeekFunc, currDayOfMonthFunc, currMonthFunc, currYearFunc;
	private String concatOp;
	private String procNameOwner;
	private boolean allowStringNumericComparisons;
	/**
	 * Set by any RefNode. RefNodes have no sub-select form, so checkDBMSSupport rejects them when
	 * supportsFunctions is false.
	 */
	private boolean requiresFunctions;
	private boolean supportsFunctions;

	// Values that indicate how long are the generated proc names used.
	private static final int LONG_NAME_LENGTHS = 0;
	private static final int SHORT_NAME_LENGTHS = 1;
	private static final int TINY_NAME_LENGTHS = 2;

	/**
	 * Create unparser converting operators into their SQL equivalents.
	 *
	 * @param paramTableName name of the table storing message parameters.
	 * @param outerCorrName correlation name for the paramterTableName.
	 * @param globalTableName name of the table storing global properties.
	 * @param properties configuration properties for supported operations lengths and "dialect"
	 */
	public SQLExpressionNodeUnparser( String paramTableName,
									  String outerCorrName,
									  String globalTableName,
									  String agent,
									  Properties properties ) {
		this.paramTableName = paramTableName;
		this.outerCorrName = outerCorrName;
		this.globalTableName = globalTableName;
		this.agent = agent;

		// The match is case-sensitive. Any value other than exactly "short" or "tiny" falls back
		// to long names.
		String value = properties.getProperty( "welredex.qa.db.procNameLengths", "long" );
		if( value.equals( "short" ) ) nameLengths = SHORT_NAME_LENGTHS;
		else if( value.equals( "tiny" ) ) nameLengths = TINY_NAME_LENGTHS;
		else nameLengths = LONG_NAME_LENGTHS;
		currTSFunc = properties.getProperty( "welredex.qa.db.currentTimestampFunction", "current timestamp" );
		currDayOfWeekFunc = properties.getProperty( "welredex.qa.db.currentDayOfWeekFunction", "dayname( current date )" );
		currDayOfMonthFunc = properties.getProperty( "welredex.qa.db.currentDayOfMonthFunction", "datepart( day, current date )" );
		currMonthFunc = properties.getProperty( "welredex.qa.db.currentMonthFunction", "datepart( month, current date )" );
		currYearFunc = properties.getProperty( "welredex.qa.db.currentYearFunction", "datepart( year, current date )" );
		concatOp = properties.getProperty( "welredex.qa.db.concatenationOperator", "||" );
		castOp = properties.getProperty( "welredex.qa.db.castOperator", "cast" );
		procNameOwner = properties.getProperty( "welredex.qa.db.procNameOwner", "dbo" );
		// Only the exact string "true" enables these flags, so "TRUE" or "yes" disables them. The
		// key is read exactly as spelled here.
		allowStringNumericComparisons = properties.getProperty( "welredex.qa.db.stringNumericComparisions", "true" ).equals( "true" );
		supportsFunctions = properties.getProperty( "welredex.qa.db.supportsFunctions", "true" ).equals( "true" );
	}

	/**
	 * Unparse the given expression into SQL required to get its equivalent value.
	 */
	public String unparse( ExpressionNode node )
	{
		// reset property problems
		referencesProps = false;
		// Reset on every call, so containsPropertyReferences and checkDBMSSupport describe only
		// this expression.
		requiresFunctions = false;
		propRefs = new HashSet();

		return super.unparse( node );
	}

	/**
	 * Over-ride to handle references to message parameters.
	 */
	public void unparse( ExpressionNode.IdentifierNode node, StringBuffer buffer )
	{
        // Built-in names are matched case-insensitively and map to message columns, the timestamp
        // expression or fixed state codes. Any other identifier is treated as a message property.
        if ( node.value.equalsIgnoreCase( "ias_Address" ) )
            buffer.append( "address" );
        else if ( node.value.equalsIgnoreCase( "ias_Client" ) )
            buffer.append( "client" );
        else if ( node.value.equalsIgnoreCase( "ias_Originator" ) )
            buffer.append( "originator" );
        else if ( node.value.equalsIgnoreCase( "ias_Status" ) )
            buffer.append( "status" );
        else if ( node.value.equalsIgnoreCase( "ias_Uploaded" ) )
            buffer.append( "syncstatus" );
        else if ( node.value.equalsIgnoreCase( "ias_StatusTime" ) )
			buffer.append( "statustime" );
        else if ( node.value.equalsIgnoreCase( "ias_Expires" ) )
			buffer.append( "expires" );
        else if ( node.value.equalsIgnoreCase( "ias_Priority" ) )
            buffer.append( "priority" );
        else if ( node.value.equalsIgnoreCase( "ias_Kind" ) )
			buffer.append( "kind" );
        else if ( node.value.equalsIgnoreCase( "ias_Content" ) )
			buffer.append( "content" );
        else if ( node.value.equalsIgnoreCase( "ias_ContentSize" ) )
			buffer.append( "contentsize" );
        else if ( node.value.equalsIgnoreCase( "ias_CurrentTimestamp" ) )
			buffer.append( currTSFunc );
        else if ( node.value.equalsIgnoreCase( "ias_CurrentDate" ) )
            buffer.append( currTSFunc );
		else if ( node.value.equalsIgnoreCase( "ias_CurrentDayOfWeek" ) )
			buffer.append( currDayOfWeekFunc );
		else if ( node.value.equalsIgnoreCase( "ias_CurrentDayOfMonth" ) )
			buffer.append( currDayOfMonthFunc );
		else if ( node.value.equalsIgnoreCase( "ias_CurrentMonth" ) )
			buffer.append( currMonthFunc );
		else if ( node.value.equalsIgnoreCase( "ias_CurrentYear" ) )
			buffer.append( currYearFunc );
        else if ( node.value.equalsIgnoreCase( "ias_PendingState" ) )
			buffer.append( "1" );
        else if ( node.value.equalsIgnoreCase( "ias_ReceivingState" ) )
			buffer.append( "10" );
        else if ( node.value.equalsIgnoreCase( "ias_FinalState" ) )
			buffer.append( "20" );
        else if ( node.value.equalsIgnoreCase( "ias_ExpiredState" ) )
			buffer.append( "30" );
        else if ( node.value.equalsIgnoreCase( "ias_CancelledState" ) )
			buffer.append( "40" );
        else if ( node.value.equalsIgnoreCase( "ias_UnreceivableState" ) )
			buffer.append( "50" );
        else if ( node.value.equalsIgnoreCase( "ias_ReceivedState" ) )
			buffer.append( "60" );
		else {
			referencesProps = true;
			// Stored upper-cased, so names that differ only in case count once. The generated SQL
			// keeps the original casing.
			propRefs.add( node.value.toUpperCase() );

  			if( supportsFunctions )
  			{
				// wrap up a call to the message prop function
  				appendProcOwner( buffer );
				// The chosen proc name must exist in the database under procNameOwner.
				switch( nameLengths )
				{
					case SHORT_NAME_LENGTHS :
						buffer.append("ml_qa_get_message_prop");
						break;
					case TINY_NAME_LENGTHS :
						buffer.append("ml_qa_message_prop");
						break;
					default :
						buffer.append("ml_qa_get_message_property");
				}
				// With owner "dbo", agent "a1" and name "color" this yields
				// dbo.ml_qa_get_message_property( 'a1', msgid, 'color').
				buffer.append("( '");
				buffer.append(agent);
				buffer.append("', msgid, '");
				buffer.append(node.value);
				buffer.append("')");
  			}
  			else
  			{
  				// case when
  				buffer.append( "case when exists(select * from ");
  				buffer.append( paramTableName );
  				buffer.append( " t100 where " );
  				buffer.append( outerCorrName );
  				buffer.append( ".msgid = t100.msgid and t100.name = '" );
  				buffer.append( node.value );
                buffer.append( "') then " );
                // first subselect: message parameter value
                // (select
                buffer.append( "(select " );
                // t100.value
                buffer.append( "t100.value" );
                // from
                buffer.append( " from " );
                buffer.append( paramTableName );
                buffer.append( " t100 where " );
                buffer.append( outerCorrName );
                // .msgid = t100.msgid and t100.name = 'propname'
                buffer.append( ".msgid = t100.msgid and t100.name = '" );
                buffer.append( node.value );
                buffer.append( "') " );

                // 2nd test
                buffer.append( "when exists(select * from " );
				buffer.append( globalTableName );
				buffer.append(" t100 where client = '" + agent );
				buffer.append( "' and t100.name = '" );
				buffer.append( node.value );
                buffer.append( "') " );

                // 2nd subselect
				buffer.append( "then " );
				// select
				buffer.append( "(select " );
				// t100.value from
	 			buffer.append( "t100.value" );
	 			buffer.append( " from " );
				buffer.append( globalTableName );
                buffer.append(" t100 where client = '" + agent );
			    buffer.append( "' and t100.name = '" );
			    // property name
			    buffer.append( node.value );
			    buffer.append( "') " );

			    // else
			    buffer.append( "else " );
			    // (select
			    buffer.append( "(select ");

				// t100.value from
	 			buffer.append( "t100.value" );
	 			buffer.append( " from " );
				buffer.append( globalTableName );
                buffer.append(" t100 where client = '' and t100.name = '" );
			    // property name
			    buffer.append( node.value );
			    buffer.append( "'" );
			    buffer.append( ")" );
			    buffer.append( " end" );
  			}
		}
	}

	/**
	 * Handle references to properties.
	 */
	public void unparse( ExpressionNode.RefNode node, StringBuffer buffer )
	{
		// Flagged so that checkDBMSSupport can refuse this expression when the database lacks
		// functions.
		requiresFunctions = true;

		// get subparts of range
		ExpressionNode.IdentifierNode rnode = (ExpressionNode.IdentifierNode) node.rnode;
		ExpressionNode.IdentifierNode lnode;

		// Network properties or object properties
		if( node.lnode instanceof ExpressionNode.IdentifierNode )
		{
			lnode = (ExpressionNode.IdentifierNode) node.lnode;
	
			// ias_Network picks the network-property proc, which takes only the agent before the
			// property name. Any other identifier is passed as a quoted object name.
			if( lnode.value.equalsIgnoreCase( "ias_Network" ) )
			{
				// NETWORK PROPERTY in here so ...
				// call proc
				appendProcOwner( buffer );
  				switch( nameLengths )
  				{
  				case SHORT_NAME_LENGTHS :
  					buffer.append("ml_qa_get_agent_network_prop");
  					break;
  				case TINY_NAME_LENGTHS :
  					buffer.append("ml_qa_agent_nprop");
  					break;
  				default :
  					buffer.append("ml_qa_get_agent_network_property");
  				}
				buffer.append("( '");
				buffer.append(agent);
				buffer.append("',");
			}
			else
			{
				// OBJECT PROPERTY so call proc
				appendProcOwner( buffer );
  				switch( nameLengths )
  				{
  				case SHORT_NAME_LENGTHS :
  					buffer.append("ml_qa_get_agent_object_prop");
  					break;
  				case TINY_NAME_LENGTHS :
  					buffer.append("ml_qa_agent_propa");
  					break;
  				default :
  					buffer.append("ml_qa_get_agent_object_property");
  				}
  				buffer.append("( '");
  				buffer.append(agent);
  				buffer.append("','");
				buffer.append(lnode.value);
				buffer.append("',");
			}
		}
		else
		{
			// OBJECT PROPERTY so call proc
			appendProcOwner( buffer );
			switch( nameLengths )
			{
			case SHORT_NAME_LENGTHS :
				buffer.append("ml_qa_get_agent_object_prop");
				break;
			case TINY_NAME_LENGTHS :
				buffer.append("ml_qa_agent_propa");
				break;
			default :
				buffer.append("ml_qa_get_agent_object_property");
			}
			buffer.append("( '");
			buffer.append(agent);
			buffer.append("',");
			// A non-identifier left side is unparsed as a nested expression, and its SQL becomes
			// the object-name argument.
			unparse( node.lnode, buffer );
			buffer.append(',');
		}
		// Every branch leaves the buffer ending in a comma, and the property name closes the call.
		// Example: dbo.ml_qa_get_agent_object_property( 'a1','obj','color').
		buffer.append('\'');
		buffer.append( rnode.value );
		buffer.append("')");
	}

	/**
	 * Over-ride to handle SQL casting.
	 */
	public void unparse( ExpressionNode.CastNode node, StringBuffer buffer )
	{
		// Only the exact value "convert" selects convert(type,value); anything else emits
		// cast(value as type). The right node must be an IdentifierNode holding the type text.
		if( castOp.equals("convert") )
		{
			// convert targetdatatype(length), value
			buffer.append("convert(");
			buffer.append(((ExpressionNode.IdentifierNode) node.rnode).value);
			buffer.append(',');
			unparse( node.lnode, buffer );
			buffer.append(")");
		}
		else
		{
			// cast value as targetdatatype(length)
			buffer.append("cast(");
			unparse( node.lnode, buffer );
			buffer.append(" as ");
			buffer.append(((ExpressionNode.IdentifierNode) node.rnode).value);
			buffer.append(")");
		}
	}

	/**
	 * Over-ride to handle strings/numerics and boolean values correctly.
	 */
	public void unparse( ExpressionNode.TokenNode node, StringBuffer buffer )
	{
		// Boolean values become 1 when they equal "true" in any case, and 0 otherwise. They are
		// quoted when string/numeric comparisons are disallowed. All other types are appended
		// verbatim.
		switch( node.type )
		{
			case DataTypes.TYPE_STRING :
				buffer.append( node.value );
				break;
			case DataTypes.TYPE_BOOLEAN :
				if( allowStringNumericComparisons )
				{
					// no additional quotes should be needed.
					if( node.value.equalsIgnoreCase("true"))
					{
						buffer.append( "1" );
					}
					else
					{
						buffer.append( "0" );
					}
				}
				else
				{
					// need to add quotes around string output
					if( node.value.equalsIgnoreCase("true"))
					{
						buffer.append( "'1'" );
					}
					else
					{
						buffer.append( "'0'" );
					}
				}
				break;
			default :
				buffer.append( node.value );
		}
	}

	/**
	 * Returns true is the last parsed expression references
	 * any property values.
	 */
	public boolean containsPropertyReferences()
	{
		return referencesProps;
	}

	/**
	 * Returns the list of all known-to-be-used property references.
	 */
	public HashSet getPropertyReferences()
	{
		// Returns the live set. A later unparse replaces it rather than clearing it, so a set
		// already returned keeps its names.
		return propRefs;
	}

	public void clearPropertyReferences()
	{
		// Replaces the set rather than clearing it; referencesProps is left unchanged.
		this.propRefs = new HashSet();
	}

	public void checkDBMSSupport() throws RuleProcessingException
	{
		// Call this after unparse. Plain property identifiers fall back to sub-selects, so only
		// RefNodes make functions mandatory.
		if( !supportsFunctions
		&&	requiresFunctions )
		{
			throw new RuleProcessingException( MessageResources.Keys.PROP_REF_UNSUPPORTED.toString() );
		}
	}

	private void appendProcOwner( StringBuffer buffer )
	{
		// prefix the proc name with its owner, if one is configured
		if( procNameOwner != null && procNameOwner.length() > 0 )
  		{
  			buffer.append( procNameOwner );
  			buffer.append('.');
  		}
	}

	private void appendNonStringValue( StringBuffer buffer, Object value )
	{
		buffer.append( value );
	}

	private void appendNonStringColumn( StringBuffer buffer, String column, int position )
	{
		buffer.append( column );
	}
}
