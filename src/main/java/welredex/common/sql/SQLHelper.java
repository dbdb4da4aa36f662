package welredex.common.sql;

public class SQLHelper {
	/**
	 * colDef needs at least five entries: name, type, default value and two more that are appended
	 * as given. Null entries are skipped. {"id","integer",null,"not null",null} gives the quoted
	 * name "id", two spaces, then integer not null.
	 */
	public static void createColDefStr(StringBuffer sindbuf,
			String[] colDef) {
		if(colDef[0] != null) {
			sindbuf.append('"');
			sindbuf.append(colDef[0]);
			sindbuf.append('"');
			sindbuf.append(' ');
		}
		if(colDef[1] != null) {
			sindbuf.append(' ');
			sindbuf.append(colDef[1]);
		}
		if(colDef[2] != null) { // default value
			sindbuf.append(" default ");
			sindbuf.append(colDef[2]);
		}
		if(colDef[3] != null) {
			sindbuf.append(' ');
			sindbuf.append(colDef[3]);
		}
		if(colDef[4] != null) {
			sindbuf.append(' ');
			sindbuf.append(colDef[4]);
		}		
	
	}

	/**
	 * Each entry gets the same layout as in createColDefStr, and entries are joined by commas with
	 * no space. An empty array appends nothing.
	 */
	public static void createColDefsStr(StringBuffer sindbuf,
			String[][] colDefs) {
		if(colDefs.length > 0) {
			String[] colDef = colDefs[0];
			if(colDef[0] != null) {
				sindbuf.append('"');
				sindbuf.append(colDef[0]);
				sindbuf.append('"');
				sindbuf.append(' ');
			}
			if(colDef[1] != null) {
				sindbuf.append(' ');
				sindbuf.append(colDef[1]);
			}
			if(colDef[2] != null) {
				sindbuf.append(" default ");
				sindbuf.append(colDef[2]);
			}
			if(colDef[3] != null) {
				sindbuf.append(' ');
				sindbuf.append(colDef[3]);
			}
			if(colDef[4] != null) {
				sindbuf.append(' ');
				sindbuf.append(colDef[4]);
			}
			for(int i = 1; i < colDefs.length; i++) {
				sindbuf.append(',');
				colDef = colDefs[i];
				if(colDef[0] != null) {
					sindbuf.append('"');
					sindbuf.append(colDef[0]);
					sindbuf.append('"');
					sindbuf.append(' ');
				}
				if(colDef[1] != null) {
					sindbuf.append(' ');
					sindbuf.append(colDef[1]);
				}
				if(colDef[2] != null) {
					sindbuf.append(" default ");
					sindbuf.append(colDef[2]);
				}
				if(colDef[3] != null) {
					sindbuf.append(' ');
					sindbuf.append(colDef[3]);
				}
				if(colDef[4] != null) {
					sindbuf.append(' ');
					sindbuf.append(colDef[4]);
				}		
			}
		}
	}

	public static String createColDefsStr(String[][] colDefs) {
		StringBuffer sindbuf = new StringBuffer();
		createColDefsStr(sindbuf, colDefs);
		return sindbuf.toString();
	}
	
	public static String createTableStr(String table, String[][] colDefs) {
		StringBuffer sindbuf = new StringBuffer();
		// Only the table name is quoted here. Table t with colDefs
		// {{"id","integer",null,null,null}} gives create table "t" ("id"  integer).
		sindbuf.append("create table \"");
		sindbuf.append(table);
		sindbuf.append("\" (");
		createColDefsStr(sindbuf, colDefs);
		sindbuf.append(')');
		return sindbuf.toString();
	}

	public static void insert(StringBuffer sindbuf, String table, String[] columns) {
		sindbuf.append("insert into ");
		sindbuf.append(table);
		sindbuf.append('(');
		if(columns != null && columns.length != 0) {
			sindbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sindbuf.append(',');
				sindbuf.append(columns[i]);
			}
		}
		sindbuf.append(')');
		sindbuf.append(" values ( ?");
		// columns must be non-null, because the placeholder count is columns.length, with at least
		// one. Columns {"a","b"} give insert into t(a,b) values ( ?, ?).
		for(int i = 1; i < columns.length; i++) {
			sindbuf.append(", ?");
		}				
		sindbuf.append(')');
	}

	public static void insertNoValues(StringBuffer sindbuf, String table, String[] columns) {
		sindbuf.append("insert into ");
		sindbuf.append(table);
		sindbuf.append('(');
		if(columns != null && columns.length != 0) {
			sindbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sindbuf.append(',');
				sindbuf.append(columns[i]);
			}
		}
		sindbuf.append(')');
	}

	/**
	 * Table, alias, column, where and order-by text are inserted as given with no quoting, so each
	 * must already be valid SQL. Null or empty columns select *, and a null or empty where or
	 * orderBy is left out.
	 */
	public static void select(StringBuffer sindbuf, String table, String alias, String[] columns, String where, String[] orderBy) {
		sindbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
		sindbuf.append(" from ");
		sindbuf.append(table);
		if(alias != null) {
			sindbuf.append(' ');
			sindbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sindbuf.append(" where ");
			sindbuf.append(where);
		}
		if(orderBy != null && orderBy.length != 0) {
			sindbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sindbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sindbuf.append(',');
					sindbuf.append(orderBy[i]);
				}
			}
		}
	}

	public static void selectFirst(StringBuffer sindbuf, String table, String alias, String[] columns, String where, String[] orderBy) {
		// This matches select() but writes first after select.
		sindbuf.append("select first ");
		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
		sindbuf.append(" from ");
		sindbuf.append(table);
		if(alias != null) {
			sindbuf.append(' ');
			sindbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sindbuf.append(" where ");
			sindbuf.append(where);
		}
		if(orderBy != null && orderBy.length != 0) {
			sindbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sindbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sindbuf.append(',');
					sindbuf.append(orderBy[i]);
				}
			}
		}
	}
	
	public static void select(StringBuffer sindbuf, String table, String alias, String[] columns, String[] whereColumns, String[] orderBy) {
		sindbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
		sindbuf.append(" from ");
		sindbuf.append(table);
		if(alias != null) {
			sindbuf.append(' ');
			sindbuf.append(alias);
		}
		// At least one where column is expected. Each column becomes col = ? and they are joined
		// by and, so {"a","b"} gives where a = ? and b = ?, with the last = ? added after the
		// loop.
		sindbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sindbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sindbuf.append(" = ? and ");
					sindbuf.append(whereColumns[i]);
				}
			}
		}
		sindbuf.append(" = ?");
		if(orderBy != null && orderBy.length != 0) {
			sindbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sindbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sindbuf.append(',');
					sindbuf.append(orderBy[i]);
				}
			}
		}
	}

	public static void update(StringBuffer sindbuf, String table, String[] columns, String where) {
		sindbuf.append("update ");
		sindbuf.append(table);
		
		if(columns != null && columns.length != 0) {
			sindbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(" = ?,");
					sindbuf.append(columns[i]);
				}
			}
			// Columns {"a","b"} give set a = ?,b = ?. No set clause is written when columns is
			// null or empty.
			sindbuf.append(" = ?");
		}
		if(where != null && where.length() != 0) {
			sindbuf.append(" where ");
			sindbuf.append(where);
		}
	}

	public static void update(StringBuffer sindbuf, String table, String[] columns, String[] whereColumns) {
		sindbuf.append("update ");
		sindbuf.append(table);
		if(columns != null && columns.length != 0) {
			sindbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(" = ?,");
					sindbuf.append(columns[i]);
				}
			}
			sindbuf.append(" = ?");
		}
		// Placeholders run through the set columns first and then the where columns, which is the
		// order parameters must be bound in.
		sindbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sindbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sindbuf.append(" = ? and ");
					sindbuf.append(whereColumns[i]);
				}
			}
		}
		sindbuf.append(" = ?");
	}

	public static void delete(StringBuffer sindbuf, String table, String alias, String where) {
		sindbuf.append("delete ");
		sindbuf.append(" from ");
		sindbuf.append(table);
		if(alias != null) {
			sindbuf.append(' ');
			sindbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sindbuf.append(" where ");
			sindbuf.append(where);
		}
	}

	public static void delete(StringBuffer sindbuf, String table, String[] whereColumns) {
		sindbuf.append("delete ");
		sindbuf.append(" from ");
		sindbuf.append(table);
		sindbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sindbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sindbuf.append(" = ? and ");
					sindbuf.append(whereColumns[i]);
				}
			}
		}
		sindbuf.append(" = ?");
	}

	/**
	 * The methods from here on each append one clause and are meant to be chained in SQL order,
	 * for example insert, cols, values.
	 */
	public static void insert(StringBuffer sindbuf, String table) {
		sindbuf.append("insert into ");
		sindbuf.append(table);
	}
	public static void cols(StringBuffer sindbuf, String[] columns) {
		sindbuf.append('(');
		if(columns != null && columns.length != 0) {
			sindbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sindbuf.append(',');
				sindbuf.append(columns[i]);
			}
		}
		sindbuf.append(')');
	}
	/**
	 * columns must be non-null. One placeholder is written per column, and at least one even for
	 * an empty array.
	 */
	public static void values(StringBuffer sindbuf, String[] columns) {
		sindbuf.append(" values ( ?");
		for(int i = 1; i < columns.length; i++) {
			sindbuf.append(", ?");
		}				
		sindbuf.append(')');
	}
	public static void update(StringBuffer sindbuf, String table) {
		sindbuf.append("update ");
		sindbuf.append(table);
	}
	public static void set(StringBuffer sindbuf, String[] columns) {
		if(columns != null && columns.length != 0) {
			sindbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(" = ?,");
					sindbuf.append(columns[i]);
				}
			}
			sindbuf.append(" = ?");
		}
	}
	public static void selectFirst(StringBuffer sindbuf, String[] columns) {
		sindbuf.append("select first ");
		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
	}
	public static void select(StringBuffer sindbuf, String[] columns) {
		sindbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
	}
	/**
	 * The qualifier text, when given, goes between select and the column list.
	 */
	public static void selectQualifier(StringBuffer sindbuf, String qualifier, String[] columns) {
		sindbuf.append("select ");

		if(qualifier != null) {
			sindbuf.append(qualifier);
			sindbuf.append(' ');
		}

		if(columns == null || columns.length == 0) {
			sindbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sindbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sindbuf.append(',');
					sindbuf.append(columns[i]);
				}
			}
		}
	}
	public static void from(StringBuffer sindbuf, String[] tables) {
		// Nothing is appended for null or empty tables.
		if(tables != null && tables.length != 0) {
			sindbuf.append(" from ");
			if(tables != null && tables.length != 0) {
				sindbuf.append(tables[0]);
				for(int i = 1; i < tables.length; i++) {
					sindbuf.append(',');
					sindbuf.append(tables[i]);
				}
			}
		}
	}
	public static void from(StringBuffer sindbuf, String table, String alias) {
		sindbuf.append(" from ");
		sindbuf.append(table);
		if(alias != null) {
			sindbuf.append(' ');
			sindbuf.append(alias);
		}
	}
	public static void where(StringBuffer sindbuf, String where) {
		if(where != null && where.length() != 0) {
			sindbuf.append(" where ");
			sindbuf.append(where);
		}
	}
	/**
	 * This follows the same rule as the where clause in select() and needs at least one column.
	 */
	public static void where(StringBuffer sindbuf, String[] whereColumns) {
		sindbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sindbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sindbuf.append(" = ? and ");
					sindbuf.append(whereColumns[i]);
				}
			}
		}
		sindbuf.append(" = ?");
	}
	public static void orderBy(StringBuffer sindbuf, String[] orderBy) {
		if(orderBy != null && orderBy.length != 0) {
			sindbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sindbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sindbuf.append(',');
					sindbuf.append(orderBy[i]);
				}
			}
		}
	}

	/**
	 * A null or empty array appends nothing. A null element appears as the text null, as
	 * StringBuffer.append writes it.
	 */
	public static void flattenStrings (StringBuffer sbuf, String[] sarray, char delim) 
	{
		if (sarray != null && sarray.length != 0) {
			sbuf.append(sarray[0]);
			for (int i=1; i < sarray.length; i++) {
				sbuf.append(delim);
				sbuf.append(sarray[i]);
			}
		}
	}

	public static void flattenStrings (StringBuffer sbuf, String[] sarray, String delim) 
	{
		if (sarray != null && sarray.length != 0) {
			sbuf.append(sarray[0]);
			for (int i=1; i < sarray.length; i++) {
				sbuf.append(delim);
				sbuf.append(sarray[i]);
			}
		}
	}
}
