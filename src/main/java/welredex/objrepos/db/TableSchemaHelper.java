/*
 * Builds SQL strings for one table, its optional correlation name and fixed column lists, handing
 * most clause assembly to SQLHelper. The constructor reads two dialect settings once and turns
 * each into boolean flags, at most one true per setting. The delete and select-first builders
 * branch on these flags. The column arrays are kept as given and used by the builders that take no
 * column argument.
 */
package welredex.objrepos.db;

import welredex.common.sql.SQLHelper;

import java.util.Properties;

public class TableSchemaHelper implements SchemaHelper, DBProperties {

    protected String tabName;
    protected String corrName;
    protected String[] selectCols;
    protected String[] insertCols;
    protected String[] updateCols;
    /**
     * At most one of the two delete flags is true, because both compare the same property value
     * against different constants; neither is true for an unrecognised value.
     */
    protected boolean deleteCorrNameASA;
    protected boolean deleteCorrNameSS;

    /**
     * The same rule holds for the four select-first flags. The first true flag checked in
     * getSelectFirstByConditionStatement decides the form, and with all four false no row limit is
     * added.
     */
    protected boolean selectFirstASA;
    protected boolean selectFirstIBM;
    protected boolean selectFirstORA;
    protected boolean selectFirstTop;

    /**
     * A single aggregate used as the column list, so the count builders can reuse the select
     * builders.
     */
    private static final String[] CNT_AGG = {"count(*)"};

    public TableSchemaHelper(Properties props, String tabName,
                             String corrName, String[] selectCols,
                             String[] insertCols, String[] updateCols) {

        this.tabName = tabName;

        // props must not be null. A missing property falls back to the default, which switches on
        // both ASA variants.
        deleteCorrNameASA = props.getProperty(DELETE_CORRNAME_VARIATION,
                                              DELETE_CORRNAME_VARIATION_DEFAULT)
            .equals(DELETE_CORRNAME_VARIATION_ASA);
        deleteCorrNameSS = props.getProperty(DELETE_CORRNAME_VARIATION,
                                             DELETE_CORRNAME_VARIATION_DEFAULT)
            .equals(DELETE_CORRNAME_VARIATION_SS);

        selectFirstASA = props.getProperty(SUPPORTS_SELECT_FIRST,
                                           SUPPORTS_SELECT_FIRST_DEFAULT)
            .equals(SUPPORTS_SELECT_FIRST_ASA);
        selectFirstORA = props.getProperty(SUPPORTS_SELECT_FIRST,
                                           SUPPORTS_SELECT_FIRST_DEFAULT)
            .equals(SUPPORTS_SELECT_FIRST_ORA);
        selectFirstTop = props.getProperty(SUPPORTS_SELECT_FIRST,
                                           SUPPORTS_SELECT_FIRST_DEFAULT)
            .equals(SUPPORTS_SELECT_FIRST_TOP);
        selectFirstIBM = props.getProperty(SUPPORTS_SELECT_FIRST,
                                           SUPPORTS_SELECT_FIRST_DEFAULT)
            .equals(SUPPORTS_SELECT_FIRST_IBM);
        this.corrName = corrName;
        this.selectCols = selectCols;
        this.insertCols = insertCols;
        this.updateCols = updateCols;
    }


    /**
     * Emits one placeholder per argument, e.g. nArgs = 3 gives "call p(?, ?, ?)"; nArgs of zero or
     * less gives "call p()".
     */
    public String getCallProcedureStatement(String procName, int nArgs) {
        StringBuffer b = new StringBuffer();
        b.append("call ");
        b.append(procName);
        b.append('(');

        if (nArgs > 0) {
            b.append('?');

            for (int i = 1; i < nArgs; i++) {
                b.append(", ?");
            }
        }
        b.append(')');

        return b.toString();
    }


    /**
     * Uses the same placeholder pattern wrapped in a select, e.g. nArgs = 2 gives "select f(?,
     * ?)", so the function value comes back as a one-column result.
     */
    public String getCallFunctionStatement(String functionName, int nArgs) {
        StringBuffer b = new StringBuffer();
        b.append("select ");
        b.append(functionName);
        b.append('(');

        if (nArgs > 0) {
            b.append('?');

            for (int i = 1; i < nArgs; i++) {
                b.append(", ?");
            }
        }
        b.append(')');

        return b.toString();
    }


    public String getInsertStatement() {
        StringBuffer b = new StringBuffer();
        SQLHelper.insert(b, tabName, insertCols);
        return b.toString();
    }


    public String getInsertSelectStatement(String[] cols, String selectStm) {
        StringBuffer b = new StringBuffer();
        SQLHelper.insertNoValues(b, tabName, cols);

        // The space separates the insert column list from the appended select.
        b.append(' ');
        b.append(selectStm);

        return b.toString();
    }


    public String getSelectByConditionStatement(String condition, String[] orderBy) {
        StringBuffer b = new StringBuffer();
        SQLHelper.select(b, tabName, corrName, selectCols, condition, orderBy);
        return b.toString();
    }


    public String getSelectFirstByConditionStatement(String condition, String[] orderBy) {
        StringBuffer b = new StringBuffer();
        if (selectFirstASA) {
            SQLHelper.selectFirst(b, tabName, corrName, selectCols, condition, orderBy);
        } else if (selectFirstIBM) {
            SQLHelper.select(b, tabName, corrName, selectCols, condition, orderBy);
            // The fetch-first clause is appended to the end of the complete select text.
            b.append(" fetch first 1 rows only");
        } else if (selectFirstORA) {
            // wrap the ordered select in a subquery with a FIRST_ROWS hint and
            // keep only its first row
            StringBuffer b2 = new StringBuffer();
            SQLHelper.select(b2, tabName, corrName, selectCols, condition, orderBy);
            // Filtering on rownum outside the subquery means the single row is taken after the
            // inner select has applied its ordering.
            SQLHelper.selectQualifier(b, "/*+ FIRST_ROWS */", selectCols);
            String subquery = new StringBuffer("(").append(b2.toString()).append(")").toString();
            SQLHelper.from(b, subquery, null);
            SQLHelper.where(b, "rownum <= 1");
        } else if (selectFirstTop) {
            // TOP 1 sits between select and the column list, so the statement is assembled clause
            // by clause instead of with the one-call select builder.
            SQLHelper.selectQualifier(b, "TOP 1", selectCols);
            SQLHelper.from(b, tabName, corrName);
            SQLHelper.where(b, condition);
            SQLHelper.orderBy(b, orderBy);
        } else {
            // No row-limit syntax is configured, so the caller receives every matching row.
            SQLHelper.select(b, tabName, corrName, selectCols, condition, orderBy);
        }
        return b.toString();
    }


    public String getSelectColumnsByConditionStatement(String[] cols, String condition, String[] orderBy) {
        StringBuffer b = new StringBuffer();
        SQLHelper.select(b, tabName, corrName, cols, condition, orderBy);
        return b.toString();
    }


    public String getSelectFirstColumnsByConditionStatement(String[] cols, String condition, String[] orderBy) {
        StringBuffer b = new StringBuffer();
        // Only the ASA setting limits rows here; every other setting, the fetch-first and TOP ones
        // included, yields an unlimited select.
        if (selectFirstASA) {
            SQLHelper.selectFirst(b, tabName, corrName, cols, condition, orderBy);
        } else {
            SQLHelper.select(b, tabName, corrName, cols, condition, orderBy);
        }
        return b.toString();
    }


    public String getCountByConditionStatement(String condition) {
        StringBuffer b = new StringBuffer();
        // No ordering is needed, since the result is a single count row.
        SQLHelper.select(b, tabName, corrName, CNT_AGG, condition, null);
        return b.toString();
    }


    public String getUpdateByConditionStatement(String condition) {
        StringBuffer b = new StringBuffer();
        // Uses the constructor's updateCols, whereas the Fields variant takes its columns on each
        // call.
        SQLHelper.update(b, tabName, updateCols, condition);
        return b.toString();
    }


    public String getUpdateFieldsByConditionStatement(String condition, String[] cols) {
        StringBuffer b = new StringBuffer();
        SQLHelper.update(b, tabName, cols, condition);
        return b.toString();
    }


    public String getDeleteByConditionStatement(String condition) {
        StringBuffer b = new StringBuffer();
        // The correlation-name variants only matter when corrName is set; with a null corrName
        // every setting falls through to the plain delete.
        if (deleteCorrNameASA && corrName != null) {
            // "delete <tab> from <tab> <corr> where ..."
            b.append("delete ");
            SQLHelper.from(b, tabName, null);
            SQLHelper.from(b, tabName, corrName);
            SQLHelper.where(b, condition);
        } else if (deleteCorrNameSS && corrName != null) {
            // delete without a correlation name
            SQLHelper.delete(b, tabName, null, condition);
        } else {
            SQLHelper.delete(b, tabName, corrName, condition);
        }
        return b.toString();
    }


    public String getSelectByKeysStatement(String[] keys, String[] orderBy) {
        StringBuffer b = new StringBuffer();
        SQLHelper.select(b, tabName, corrName, selectCols, keys, orderBy);
        return b.toString();
    }


    public String getCountByKeysStatement(String[] keys) {
        StringBuffer b = new StringBuffer();
        SQLHelper.select(b, tabName, corrName, CNT_AGG, keys, null);
        return b.toString();
    }


    public String getDeleteByKeysStatement(String[] keys) {
        StringBuffer b = new StringBuffer();
        // Unlike the select and count by keys, the delete by keys passes no correlation name.
        SQLHelper.delete(b, tabName, keys);
        return b.toString();
    }


    public String getUpdateByKeysStatement(String[] keys) {
        StringBuffer b = new StringBuffer();
        SQLHelper.update(b, tabName, updateCols, keys);
        return b.toString();
    }


    public String getUpdateFieldsByKeysStatement(String[] keys, String[] cols) {
        StringBuffer b = new StringBuffer();
        SQLHelper.update(b, tabName, cols, keys);
        return b.toString();
    }
}
