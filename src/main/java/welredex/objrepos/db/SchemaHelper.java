/*
 * Defines the SQL text a database repository needs for one table. It covers calls to stored
 * procedures and functions, inserts, and selects, counts, updates and deletes filtered either by a
 * free-form condition or by key columns. Methods only build statement strings. Running them and
 * binding parameters is left to the caller.
 */
package welredex.objrepos.db;

public interface SchemaHelper {
    public String getCallProcedureStatement(String procName, int nArgs);

    public String getCallFunctionStatement(String functionName, int nArgs);

    public String getInsertStatement();

    /**
     * selectStm is appended as given after the insert column list, so its result columns must line
     * up with cols.
     */
    public String getInsertSelectStatement(String[] cols, String selectStm);

    public String getSelectByConditionStatement(String condition,
                                                String[] orderBy);

    /**
     * Whether a row limit is actually applied depends on the implementation; TableSchemaHelper may
     * return an unlimited select.
     */
    public String getSelectFirstByConditionStatement(String condition,
                                                     String[] orderBy);

    public String getSelectColumnsByConditionStatement(String[] cols,
                                                       String condition,
                                                       String[] orderBy);

    public String getSelectFirstColumnsByConditionStatement(String[] cols,
                                                            String condition,
                                                            String[] orderBy);

    public String getCountByConditionStatement(String condition);

    public String getUpdateByConditionStatement(String condition);

    public String getUpdateFieldsByConditionStatement(String condition,
                                                      String[] cols);

    public String getDeleteByConditionStatement(String condition);


    public String getSelectByKeysStatement(String[] keys, String[] orderBy);

    public String getCountByKeysStatement(String[] keys);

    public String getDeleteByKeysStatement(String[] keys);

    public String getUpdateByKeysStatement(String[] keys);

    public String getUpdateFieldsByKeysStatement(String[] keys, String[] cols);
}
