package welredex.objrepos.db;

import welredex.common.Logger;
import welredex.common.sql.MADataSource;
import welredex.objrepos.ObjReposResources;
import welredex.objrepos.ObjectLockedException;
import welredex.objrepos.ObjectRepository;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.RepositoryConnectionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * A repository over JDBC. Statement text comes from the SchemaHelper, and conversion between
 * objects and statement columns comes from the ObjectSQLHelper. Every SQL failure in an operation
 * resets the data source where possible and is reported as an ObjectRepositoryException.
 */
public class ObjectRepositoryDB implements ObjectRepository, ObjReposResources.Keys, DBProperties
{
	/** Logger
	 */
	protected Logger          logger     = null;

	/** Datasource
	 */
	protected DataSource      dataSource = null;

	/** Schema helper for text statements
	 */
	protected SchemaHelper    schemaHelper;

	/** Helper to serialize and deserialize objects
	 */
	protected ObjectSQLHelper helper;

	/** Transaction Context 
	 */
	protected Connection      connContext = null;
	
	/**
	 * Called upon creation by the Repository Manager. This method should
	 * perform any initialization required by the implementation.
	 * @param props the properties for the repository instance
	 */
	public void initialize(Properties props, DataSource dataSource, SchemaHelper schemaHelper, ObjectSQLHelper h, Logger logger)
		throws ObjectRepositoryInitializationException
	{
		this.dataSource  = dataSource;
		this.schemaHelper = schemaHelper;
		this.helper = h;
		this.logger = logger;
		// Initializing again drops any transaction context set earlier.
		connContext = null;
	}

	public SchemaHelper getSchemaHelper()
	{
		return schemaHelper;
	}
	
	/**
	 * Insert the specified object.
	 * @param obj the object to insert
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public void add(Object obj)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, getInsertStatement());
			prepStmt.clearParameters();
			objectToInsertStatement(obj, prepStmt);
			prepStmt.executeUpdate();
			// Cleanup runs here only on success. On an SQL failure the catch below closes the
			// connection through resetDataSource instead.
			operationCleanup(null, prepStmt, conn);
		}
		catch (ObjectRepositoryException x) {
			operationCleanup(null, prepStmt, conn);
			throw x;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_ADD_PROB.toString(x.toString()), x);
		}
	}

	/**
	 * Calls a stored procedure.
	 * @param procedureName name of the procedure
	 * @param params the parameter value array
	 */
	public void callProcedure(String procedureName, Object [] params)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			// A null params array builds a call with zero parameters. The placeholder count must
			// equal the number of values bound below.
			String sql = getCallProcedureStatement(procedureName, params == null ? 0 : params.length);
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			for (int i = 0 ; params != null && i < params.length ; i++)
				prepStmt.setObject(i + 1, params[i]);
			prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_ADD_PROB.toString(x.toString()), x);
		}
	}

	/**
	 * Calls a stored function.
	 * @param functionName name of the procedure
	 * @param params the parameter value array
	 */
	public Object callFunction(String functionName, Object [] params)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		Object retval = null;
		try {
			// The placeholder count follows params.length, with null counting as zero.
			String sql = getCallFunctionStatement(functionName, params == null ? 0 : params.length);
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			for (int i = 0 ; params != null && i < params.length ; i++)
				prepStmt.setObject(i + 1, params[i]);
			rs = prepStmt.executeQuery();
			// Returns the first column of the first row, or null when the call yields no row.
			if (rs.next()) 
				retval = rs.getObject(1);
			operationCleanup(rs, prepStmt, conn);
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_ADD_PROB.toString(x.toString()), x);
		}

		return retval;
	}

	/**
	 * Add all instances of the specified type from the repository
	 * designated by the <code>source</code> argument. In addition,
	 * this method supports the simple qualification of the objects
	 * being added.
	 * @param source the repository from where to copy the objects
	 * @param objType the attribute names used to constrain the object selection
	 * @param values the attribute values used to constrain the object selection
	 */
	public void addFromRepository(ObjectRepository source, String[] objType, Object[] values)
		throws ObjectRepositoryException
	{
		// The select text and the read column names come from the source repository's helpers,
		// while the insert text comes from this one. Only another ObjectRepositoryDB can supply
		// them, so any other repository type is rejected.
		if( ! (source instanceof ObjectRepositoryDB) ) throw new IllegalArgumentException();
		ObjectRepositoryDB sourceRepo = (ObjectRepositoryDB) source;
		String tgtCols[] = sourceRepo.helper.getReadColumnNames();
		objType = convertCase(objType);
		String selectStmt = sourceRepo.getSelectByKeysStatement(objType, null);
		// The select and the insert run as one statement on the target connection, so the source
		// table must be reachable from that connection.
		String sql = getInsertSelectStatement(tgtCols, selectStmt);
		Connection tgtConn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt  = this.getPreparedStatement(tgtConn, sql);
			prepStmt.clearParameters();
			// The values bind to the select's key placeholders, in objType order.
			for (int i = 0 ; values != null && i < values.length ; i++)
				prepStmt.setObject(i + 1, values[i]);
			prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, tgtConn);
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(tgtConn);
			throw new ObjectRepositoryException(OBJ_ADD_PROB.toString(x.toString()), x);
		}
	}

	/**
	 * Add columns based on free-form condition everything from the repository
	 * designated by the <code>source</code> argument. In addition,
	 * this method supports the simple qualification of the objects
	 * being added.
	 * @param source the repository from where to copy the objects
	 * @param targetColumns the columns of the target table for insertion
	 * @param selectColumns columns for the "select" part of query
	 * @param condition the condition for the "where" clause
	 * @param values the values of the "where" parameters in the condition
	 */
	public int addFromRepositoryByCondition(ObjectRepository source, String[] targetColumns,
		String[] selectColumns, String condition, Object values[])
		throws ObjectRepositoryException
	{
		if( ! (source instanceof ObjectRepositoryDB) ) throw new IllegalArgumentException();
		ObjectRepositoryDB sourceRepo = (ObjectRepositoryDB) source;

		Connection tgtConn = getConnection();

		PreparedStatement prepStmt = null;
		int rowsAffected = 0;
		try {
			String selectStmt = sourceRepo.getSelectColumnsByConditionStatement(selectColumns, condition, null);
			String sql = getInsertSelectStatement(targetColumns, selectStmt);
			prepStmt = this.getPreparedStatement(tgtConn, sql);
			prepStmt.clearParameters();
			for (int i = 0 ; values != null && i < values.length ; i++)
				prepStmt.setObject(i + 1, values[i]);
			// Returns the number of rows the insert-select added.
			rowsAffected = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, tgtConn);
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(tgtConn);
			throw new ObjectRepositoryException(OBJ_ADD_PROB.toString(x.toString()), x);
		}
		return rowsAffected;
	}

	/**
	 * Updates the value of a specified object in the repository.
	 * @param objType the object key attribute(s)
	 * @param val the object key value(s)
	 * @param obj the object whose value is to be updated
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public int update(String[] objType, Object[] val, Object obj)
		throws ObjectRepositoryException
	{
		objType = convertCase(objType);
		String updateStmt = getUpdateByKeysStatement(objType);
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, updateStmt);
			prepStmt.clearParameters();
			// The helper binds the object's columns first and returns an index. Key values go in
			// the positions after it, so if the helper returns 4, the first key is bound at 5. The
			// key order must match objType.
			int idx = objectToUpdateStatement(obj, prepStmt);
			for (int i = 0 ; val != null && i < val.length ; i++)
				prepStmt.setObject(idx + i + 1, val[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (ObjectRepositoryException x) {
			operationCleanup(null, prepStmt, conn);
			throw x;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(updateStmt,x.toString()), x);
		}
	}

	/**
	 * Updates the columns that are provided for the specified object.
	 */
	public int update(String[] objType, Object[] objVal, String[] fields, Object[] newvalues)
		throws ObjectRepositoryException
	{
		objType = convertCase(objType);
		String updateStmt = getUpdateFieldsByKeysStatement(objType, fields);
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, updateStmt);
			prepStmt.clearParameters();
			for (int i = 0 ; newvalues != null && i < newvalues.length ; i++)
				prepStmt.setObject(i + 1, newvalues[i]);
			for (int i = 0 ; objVal != null && i < objVal.length ; i++)
				prepStmt.setObject(newvalues.length + i + 1, objVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(updateStmt,x.toString()), x);
		}
	}
	
	public int updateByCondition(String condition, Object[] condVal, Object obj)
		throws ObjectRepositoryException
	{
		// A null condition is passed on as an empty string, so the schema helper never receives
		// null.
		if( condition == null ) condition = "";
		String updateStmt = getUpdateByConditionStatement(condition);

		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, updateStmt);
			prepStmt.clearParameters();
			int idx = objectToUpdateStatement(obj, prepStmt);
			for (int i = 0 ; condVal != null && i < condVal.length ; i++)
				prepStmt.setObject(idx + i + 1, condVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (ObjectRepositoryException x) {
			operationCleanup(null, prepStmt, conn);
			throw x;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(updateStmt,x.toString()), x);
		}
	}
	
	public int updateByCondition(String condition, Object[] condVal, String[] fields, Object[] newvalues)
		throws ObjectRepositoryException
	{
		if( condition == null ) condition = "";
		String updateStmt = getUpdateFieldsByConditionStatement(condition, fields);
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, updateStmt);
			prepStmt.clearParameters();
			for (int i = 0 ; newvalues != null && i < newvalues.length ; i++)
				prepStmt.setObject(i + 1, newvalues[i]);
			for (int i = 0 ; condVal != null && i < condVal.length ; i++)
				prepStmt.setObject(newvalues.length + i + 1, condVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(updateStmt,x.toString()), x);
		}
	}
	
	/**
	 * Deletes the specified object(s) from the repository. 
	 * @param objType the name of the attribute acting as the object key
	 * @param keyValList the attribute value to delete
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public int delete(String[] objType, Object[] keyValList)
		throws ObjectRepositoryException
	{
		objType = convertCase(objType);
		String sql = getDeleteByKeysStatement(objType);
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			// Key values bind in objType order, one per placeholder.
			for (int i = 0 ; keyValList != null && i < keyValList.length ; i++)
				prepStmt.setObject(i + 1, keyValList[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(sql,x.toString()), x);
		}
	}
	
	/**
	 * Deletes the specified object(s) from the repository. 
	 * @param condition the condition for the "where" clause
	 * @param objVal the values of the "where" parameters in the condition
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public int deleteByCondition(String condition, Object[] objVal)
		throws ObjectRepositoryException
	{
		if( condition == null ) condition = "";
		String sql = getDeleteByConditionStatement(condition);
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			// Values bind in the order their placeholders appear in the condition.
			for (int i = 0 ; objVal != null && i < objVal.length ; i++)
				prepStmt.setObject(i + 1, objVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(sql,x.toString()), x);
		}
	}
	
	public Object[] get(String[] objType, Object[] keyValList, String orderBy[], int limit)
		throws ObjectRepositoryException
	{
		objType = convertCase(objType);
		String sql = getSelectByKeysStatement(objType, orderBy);
		return getByParams(sql, keyValList, limit);
	}
	
	public int count(String[] objType, Object[] keyValList)
		throws ObjectRepositoryException
	{
		objType = convertCase(objType);
		String sql = getCountByKeysStatement(objType);
		return countByParams(sql, keyValList);
	}
	
	public Object[] get(String[] objType, Object[] keyValList, String orderBy[])
		throws ObjectRepositoryException
	{
		// A limit of -1 returns every matching row.
		return get(convertCase(objType), keyValList, orderBy, -1);
	}

	public Object[] getByCondition(String condition, Object[] condVal, String orderBy[])
		throws ObjectRepositoryException
	{
		// A limit of -1 returns every matching row.
		return getByCondition(condition, condVal, orderBy, -1);
	}

	public Object[] getByCondition(String condition, Object[] condVal, String orderBy[], int limit)
		throws ObjectRepositoryException
	{
		if( condition == null ) condition = "";
		String sql = getSelectByConditionStatement(condition, orderBy, limit);
		return getByParams(sql, condVal, limit);
	}

	public int countByCondition(String condition, Object[] condVal)
		throws ObjectRepositoryException
	{
		if( condition == null ) condition = "";
		String sql = getCountByConditionStatement(condition);
		return countByParams(sql, condVal);
	}

	public Object[] getFieldsByCondition(String field, String condition, Object[] condVal, String[] orderCols, int limit)
		throws ObjectRepositoryException
	{
		if( condition == null ) condition = "";
		String sql = null;
		
		// A limit of exactly 1 selects the helper's first-row statement. Any other limit uses the
		// general select and relies on getFieldsByParams to stop at the limit.
		if( limit != 1 )
			sql = schemaHelper.getSelectColumnsByConditionStatement(new String[] { field }, condition, orderCols);
		else
			sql = schemaHelper.getSelectFirstColumnsByConditionStatement(new String[] { field }, condition, orderCols);
		return getFieldsByParams(sql, condVal, limit);
	}

	/**
	 * Called by the secure repository manager when it is being shut down.
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public void close() throws ObjectRepositoryException
	{
	}
	
	/**
	 * Set the transaction context. This indicates that the connection supplied
	 * is involved in the on-going transaction.
	 * @param txContext the connection object managed by the datasource.
	 * @exception ObjectRepositoryException occurs when it is detected by the implementation
	 * that an failure occurred associated with the repository service.
	 */
	public void setTransactionContext(Object txContext) 
		throws ObjectRepositoryException
	{
		// Null clears the context so that later operations draw connections from the data source
		// again. Anything other than a Connection is rejected.
		if( txContext != null && !(txContext instanceof Connection) )
			throw new IllegalArgumentException();

		connContext = (Connection) txContext;
	}
		
	/**
	 * Only an MADataSource can be reset. The return value says whether a reset happened.
	 */
	protected boolean resetDataSource()
	{
		if( dataSource instanceof MADataSource )
		{
			((MADataSource) dataSource).reset();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Closing the failed connection comes first, and a failure to close is only logged. That way
	 * the SQLException that led here is still the one reported to the caller. The transaction
	 * context's connection stays open, for its owner to roll back.
	 */
	protected boolean resetDataSource(Connection conn)
	{
		try {
			if (conn != connContext)
				conn.close();
		} catch (SQLException ex) {
			logSQLException(ex);
		}
		
		return resetDataSource();
	}
	
	/**
	 * Logs the SQL state and the exception.
	 * @param sqle SQLException object
	 */
	protected void logSQLException(SQLException sqle)
	{
		logger.error(SQLSTATE.toString(sqle.getSQLState()));
		logger.error(sqle);
	}
	
	/**
	 * Each close is tried on its own, so a failure closing the result set does not stop the
	 * statement or connection from being closed. Each failure is logged and resets the data
	 * source, but nothing is thrown. The transaction context's connection stays open.
	 */
	protected void operationCleanup(ResultSet rs, Statement stmt, Connection conn)
	{
		try {if (rs != null) rs.close();  }
		catch (SQLException sqlx)
		{
			logSQLException(sqlx);
			resetDataSource();
		}
		try {if (stmt != null) stmt.close(); }
		catch (SQLException sqlx)
		{
			logSQLException(sqlx);
			resetDataSource();
		}

		try {if (conn != null && conn != connContext) conn.close(); }
		catch (SQLException sqlx)
		{
			logSQLException(sqlx);
			resetDataSource();
		}
	}
		
	/**
	 * objValues must hold at least as many entries as objTypes. For {"a","b"} and {1,2} the result
	 * is "a=1;b=2".
	 */
	protected String keysToString(String[] objTypes, Object[] objValues)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0;i < objTypes.length;i++)
		{
			if( i > 0 ) buf.append(';');
			buf.append(objTypes[i]).append('=').append(objValues[i]);
		}
		return buf.toString();
	}

	/**
	 * When a transaction context is set, every operation uses that one connection instead of
	 * drawing a new one from the data source. A failure to obtain a connection keeps only the
	 * message text of the SQLException.
	 */
	public Connection getConnection()
		throws RepositoryConnectionException
	{
		if( connContext != null )
			return connContext;
		else
		{
			try {
				return dataSource.getConnection();
			} catch (SQLException x) {
				throw new RepositoryConnectionException(DB_CONN_PROB.toString(x.toString()));
			}
		}
	}
	
	protected void objectToInsertStatement(Object obj, PreparedStatement stmt)
		throws ObjectRepositoryException, SQLException
	{
		helper.objectToInsertStatement(obj, stmt);
	}
	
	protected int objectToUpdateStatement(Object obj, PreparedStatement stmt)
		throws ObjectRepositoryException, SQLException
	{
		return helper.objectToUpdateStatement(obj, stmt);
	}

	protected Object resultSetToObject(ResultSet rset, Object obj)
		throws ObjectRepositoryException, SQLException
	{
		return helper.resultSetToObject(rset, obj);
	}

	protected String getCallProcedureStatement(String procedureName, int paramCount)
	{
		return schemaHelper.getCallProcedureStatement(procedureName, paramCount);
	}

	protected String getCallFunctionStatement(String functionName, int paramCount)
	{
		return schemaHelper.getCallFunctionStatement(functionName, paramCount);
	}

	protected String getInsertStatement()
	{
		return schemaHelper.getInsertStatement();
	}

	protected String getInsertSelectStatement(String[] cols, String selectStmt)
	{
		return schemaHelper.getInsertSelectStatement(cols, selectStmt);
	}

	protected String getCountByConditionStatement(String condition)
	{
		return schemaHelper.getCountByConditionStatement(condition);
	}

	protected String getSelectColumnsByConditionStatement(String[] cols, String condition, String[] orderCols)
	{
		return schemaHelper.getSelectColumnsByConditionStatement(cols, condition, orderCols);
	}

	protected String getSelectByConditionStatement(String condition, String[] orderBy, int limit)
	{
		// As in getFieldsByCondition, a limit of 1 picks the first-row form of the statement.
		// Other limits are applied while reading rows.
		if( limit != 1 )
			return schemaHelper.getSelectByConditionStatement(condition, orderBy);
		else
			return schemaHelper.getSelectFirstByConditionStatement(condition, orderBy);
	}

	protected String getUpdateByConditionStatement(String condition)
	{
		return schemaHelper.getUpdateByConditionStatement(condition);
	}

	protected String getUpdateFieldsByConditionStatement(String condition, String[] fields)
	{
		return schemaHelper.getUpdateFieldsByConditionStatement(condition, fields);
	}

	protected String getDeleteByConditionStatement(String condition)
	{
		return schemaHelper.getDeleteByConditionStatement(condition);
	}

	protected String getSelectByKeysStatement(String[] objType, String[] orderBy)
	{
		return schemaHelper.getSelectByKeysStatement(objType, orderBy);
	}

	protected String getCountByKeysStatement(String[] objType)
	{
		return schemaHelper.getCountByKeysStatement(objType);
	}

	protected String getDeleteByKeysStatement(String[] objType)
	{
		return schemaHelper.getDeleteByKeysStatement(objType);
	}

	protected String getUpdateByKeysStatement(String[] objType)
	{
		return schemaHelper.getUpdateByKeysStatement(objType);
	}

	protected String getUpdateFieldsByKeysStatement(String[] objType, String[] fields)
	{
		return schemaHelper.getUpdateFieldsByKeysStatement(objType, fields);
	}

	protected PreparedStatement getPreparedStatement(Connection conn, String sql)
		throws SQLException
	{
		return conn.prepareStatement(sql);
	}
	
	protected PreparedStatement getPreparedStatement(Connection conn, String sql, int r, int c)
		throws SQLException
	{
		return conn.prepareStatement(sql, r, c);
	}
	
	private int updateByParams(String sql, Object[] condVal, Object obj)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			int idx = objectToUpdateStatement(obj, prepStmt);
			for (int i = 0 ; condVal != null && i < condVal.length ; i++)
				prepStmt.setObject(idx + i + 1, condVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (ObjectRepositoryException x) {
			operationCleanup(null, prepStmt, conn);
			throw x;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(sql,x.toString()), x);
		}
	}


	private int updateFieldsByParams(String sql, Object[] condVal, Object[] newvalues)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			for (int i = 0 ; newvalues != null && i < newvalues.length ; i++)
				prepStmt.setObject(i + 1, newvalues[i]);
			for (int i = 0 ; condVal != null && i < condVal.length ; i++)
				prepStmt.setObject(newvalues.length + i + 1, condVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(sql,x.toString()), x);
		}
	}
	
	private int deleteByParams(String sql, Object[] condVal)
		throws ObjectRepositoryException
	{
		Connection conn = getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = this.getPreparedStatement(conn, sql);
			prepStmt.clearParameters();
			for (int i = 0 ; condVal != null && i < condVal.length ; i++)
				prepStmt.setObject(i + 1, condVal[i]);
			int retval = prepStmt.executeUpdate();
			operationCleanup(null, prepStmt, conn);
			return retval;
		}
		catch (SQLException x) {
			// internal repository error
			resetDataSource(conn);
			throw new ObjectRepositoryException(OBJ_UPD_PROB.toString(sql,x.toString()), x);
		}
	}

	// getByParams
	private Object[] getByParams(String sql, Object[] keyValList, int limit)
		throws ObjectRepositoryException
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			prepStmt = this.getPreparedStatement(conn, sql, -100, -100);
			for (int i = 0 ; keyValList != null && i < keyValList.length ; i++)
				prepStmt.setObject(i + 1, keyValList[i]);

			rs = prepStmt.executeQuery();
			Vector v = new Vector();
			Object elem = null;

			// A limit of -1 means no limit. Any other value counts down once per row fetched, and
			// the loop stops when it reaches zero. For a limit of 2, rows one and two pass (2
			// becomes 1, then 1 becomes 0), and the third check fails. A limit of 0, or any
			// negative value other than -1, returns nothing. rs.next() runs before the limit test,
			// so the cursor moves one row further than what is kept.
			while (rs.next() && (limit == -1 || limit-- > 0))
			{
				// Rows that the helper maps to null are dropped but still use up the limit, so
				// fewer than limit objects may come back.
				elem = resultSetToObject(rs, null);
				if( elem != null ) v.add(elem);
			}

			Object[] objs = v.toArray();
			operationCleanup(rs, prepStmt, conn);
			return objs;
		}
		catch (ObjectRepositoryException x) {
			operationCleanup(rs, prepStmt, conn);
			throw x;
		}
		catch (SQLException x) {
			// internal repository error--if the lock timeout error is encountered, 
			// indicate an ObjectLockedException, otherwise handle as a plain ObjectRepositoryException
			// 42W18 is "lock timeout encountered" major status code
			if( "42W18".equals(x.getSQLState()) ) {
				operationCleanup(rs, prepStmt, conn);
				throw new ObjectLockedException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()));
			} else {
				resetDataSource(conn);
				throw new ObjectRepositoryException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()), x);
			}
		}
	}
	
	// getFieldsByParams: returns the first column of each row
	private Object[] getFieldsByParams(String sql, Object[] keyValList, int limit)
		throws ObjectRepositoryException
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			prepStmt = this.getPreparedStatement(conn, sql, -100, -100);
			for (int i = 0 ; keyValList != null && i < keyValList.length ; i++)
				prepStmt.setObject(i + 1, keyValList[i]);

			rs = prepStmt.executeQuery();
			Vector v = new Vector();
			Object elem = null;

			while (rs.next() && (limit == -1 || limit-- > 0))
			{
				// get the object
				elem = rs.getObject(1);
				// Null column values are skipped but still count toward the limit.
				if( elem != null ) v.add(elem);
			}

			Object[] objs = v.toArray();
			operationCleanup(rs, prepStmt, conn);
			return objs;
		}
		catch (SQLException x) {
			// internal repository error--if the lock timeout error is encountered, 
			// indicate an ObjectLockedException, otherwise handle as a plain ObjectRepositoryException
			// 42W18 is "lock timeout encountered" major status code
			if( "42W18".equals(x.getSQLState()) ) {
				operationCleanup(rs, prepStmt, conn);
				throw new ObjectLockedException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()));
			} else {
				resetDataSource(conn);
				throw new ObjectRepositoryException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()), x);
			}
		}
	}

	private int countByParams(String sql, Object[] keyValList)
		throws ObjectRepositoryException
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			prepStmt = this.getPreparedStatement(conn, sql, -100, -100);
			for (int i = 0 ; keyValList != null && i < keyValList.length ; i++)
				prepStmt.setObject(i + 1, keyValList[i]);

			rs = prepStmt.executeQuery();
			int ival = 0;
			// Returns the first column of the first row as an int, or 0 when the query yields no
			// row.
			if( rs.next() )
				ival = rs.getInt(1);
			operationCleanup(rs, prepStmt, conn);
			return ival;
		}
		catch (SQLException x) {
			// internal repository error--if the lock timeout error is encountered, 
			// indicate an ObjectLockedException, otherwise handle as a plain ObjectRepositoryException
			// 42W18 is "lock timeout encountered" major status code
			if( "42W18".equals(x.getSQLState()) ) {
				operationCleanup(rs, prepStmt, conn);
				throw new ObjectLockedException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()));
			} else {
				resetDataSource(conn);
				throw new ObjectRepositoryException(OBJ_GET_BY_COND_PROB.toString(sql, x.toString()), x);
			}
		}
	}

	private void bindParameters(PreparedStatement prepStmt, Object[] condVal)
		throws SQLException
	{
		for (int i = 0 ; condVal != null && i < condVal.length ; i++)
			prepStmt.setObject(i + 1, condVal[i]);
	}
	
	/**
	 * Returns a new array with each name passed through the helper's case conversion, and the
	 * caller's array is left unchanged. objTypes must not be null.
	 */
	protected String[] convertCase(String[] objTypes)
	{
		String[] retval = new String[objTypes.length];
		for(int i = 0;i < objTypes.length;i++)
		{
			retval[i] = helper.convertCase(objTypes[i]);
		}
		return retval;
	}
}
