/*
 * Builds SQL text by appending to a caller-supplied StringBuffer; nothing here talks to a
 * database. Some methods write a whole statement, while the smaller ones write one clause each and
 * must be called in statement order on the same buffer, so insert(sb, t), cols(sb, c) and
 * values(sb, c) give the same text as insert(sb, t, c). Values are left as positional ? markers,
 * bound by the caller in the order the columns appear. Table and column names are copied verbatim;
 * only createColDefStr, createColDefsStr and createTableStr wrap names in double quotes.
 */
package welredex.common.sql;

public class SQLHelper {
	/**
	 * colDef needs at least five slots and null slots are skipped: slot 0 is written in double
	 * quotes plus a space, slot 1 adds its own leading space, slot 2 is prefixed with default,
	 * slots 3 and 4 get one space each. Example {"id", "int", null, "not null", null} gives "id"
	 * int not null, with two spaces before int.
	 */
	public static void createColDefStr(StringBuffer sqlbuf,
			String[] colDef) {
		if(colDef[0] != null) {
			sqlbuf.append('"');
			sqlbuf.append(colDef[0]);
			sqlbuf.append('"');
			sqlbuf.append(' ');
		}
		if(colDef[1] != null) {
			sqlbuf.append(' ');
			sqlbuf.append(colDef[1]);
		}
		if(colDef[2] != null) { // default value
			sqlbuf.append(" default ");
			sqlbuf.append(colDef[2]);
		}
		if(colDef[3] != null) {
			sqlbuf.append(' ');
			sqlbuf.append(colDef[3]);
		}
		if(colDef[4] != null) {
			sqlbuf.append(' ');
			sqlbuf.append(colDef[4]);
		}		
	
	}

	/**
	 * Each entry is formatted exactly as createColDefStr does, and entries are separated by a bare
	 * comma; an empty array appends nothing. Example {"a","int",null,null,null} and
	 * {"b","int",null,null,null} give "a"  int,"b"  int.
	 */
	public static void createColDefsStr(StringBuffer sqlbuf,
			String[][] colDefs) {
		if(colDefs.length > 0) {
			String[] colDef = colDefs[0];
			if(colDef[0] != null) {
				sqlbuf.append('"');
				sqlbuf.append(colDef[0]);
				sqlbuf.append('"');
				sqlbuf.append(' ');
			}
			if(colDef[1] != null) {
				sqlbuf.append(' ');
				sqlbuf.append(colDef[1]);
			}
			if(colDef[2] != null) {
				sqlbuf.append(" default ");
				sqlbuf.append(colDef[2]);
			}
			if(colDef[3] != null) {
				sqlbuf.append(' ');
				sqlbuf.append(colDef[3]);
			}
			if(colDef[4] != null) {
				sqlbuf.append(' ');
				sqlbuf.append(colDef[4]);
			}
			// The comma goes before each later entry, so no trailing separator is left.
			for(int i = 1; i < colDefs.length; i++) {
				sqlbuf.append(',');
				colDef = colDefs[i];
				if(colDef[0] != null) {
					sqlbuf.append('"');
					sqlbuf.append(colDef[0]);
					sqlbuf.append('"');
					sqlbuf.append(' ');
				}
				if(colDef[1] != null) {
					sqlbuf.append(' ');
					sqlbuf.append(colDef[1]);
				}
				if(colDef[2] != null) {
					sqlbuf.append(" default ");
					sqlbuf.append(colDef[2]);
				}
				if(colDef[3] != null) {
					sqlbuf.append(' ');
					sqlbuf.append(colDef[3]);
				}
				if(colDef[4] != null) {
					sqlbuf.append(' ');
					sqlbuf.append(colDef[4]);
				}		
			}
		}
	}

	/**
	 * Returns the column list as a new String instead of appending to a caller's buffer.
	 */
	public static String createColDefsStr(String[][] colDefs) {
		StringBuffer sqlbuf = new StringBuffer();
		createColDefsStr(sqlbuf, colDefs);
		return sqlbuf.toString();
	}
	
	/**
	 * Example table t with one entry {"a","int",null,null,null} yields create table "t" ("a"
	 * int).
	 */
	public static String createTableStr(String table, String[][] colDefs) {
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("create table \"");
		sqlbuf.append(table);
		sqlbuf.append("\" (");
		createColDefsStr(sqlbuf, colDefs);
		sqlbuf.append(')');
		return sqlbuf.toString();
	}

	/**
	 * The column list and the ? markers come from the same array, so markers match columns by
	 * position; table t with columns {a, b} gives insert into t(a,b) values ( ?, ?).
	 */
	public static void insert(StringBuffer sqlbuf, String table, String[] columns) {
		sqlbuf.append("insert into ");
		sqlbuf.append(table);
		sqlbuf.append('(');
		if(columns != null && columns.length != 0) {
			sqlbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sqlbuf.append(',');
				sqlbuf.append(columns[i]);
			}
		}
		sqlbuf.append(')');
		sqlbuf.append(" values ( ?");
		for(int i = 1; i < columns.length; i++) {
			sqlbuf.append(", ?");
		}				
		sqlbuf.append(')');
	}

	/**
	 * Stops after the column list so the caller can append its own source, such as the clause from
	 * values().
	 */
	public static void insertNoValues(StringBuffer sqlbuf, String table, String[] columns) {
		sqlbuf.append("insert into ");
		sqlbuf.append(table);
		sqlbuf.append('(');
		if(columns != null && columns.length != 0) {
			sqlbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sqlbuf.append(',');
				sqlbuf.append(columns[i]);
			}
		}
		sqlbuf.append(')');
	}

	/**
	 * where is raw text, omitted when null or empty; a null or empty columns array gives select  *
	 * from t. A literal null as the fifth argument is ambiguous with the String[] overload and
	 * needs a cast to compile.
	 */
	public static void select(StringBuffer sqlbuf, String table, String alias, String[] columns, String where, String[] orderBy) {
		sqlbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		if(alias != null) {
			sqlbuf.append(' ');
			sqlbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sqlbuf.append(" where ");
			sqlbuf.append(where);
		}
		if(orderBy != null && orderBy.length != 0) {
			sqlbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sqlbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(orderBy[i]);
				}
			}
		}
	}

	/**
	 * Same output as the matching select overload except that the text starts with select first.
	 */
	public static void selectFirst(StringBuffer sqlbuf, String table, String alias, String[] columns, String where, String[] orderBy) {
		sqlbuf.append("select first ");
		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		if(alias != null) {
			sqlbuf.append(' ');
			sqlbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sqlbuf.append(" where ");
			sqlbuf.append(where);
		}
		if(orderBy != null && orderBy.length != 0) {
			sqlbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sqlbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(orderBy[i]);
				}
			}
		}
	}
	
	public static void select(StringBuffer sqlbuf, String table, String alias, String[] columns, String[] whereColumns, String[] orderBy) {
		sqlbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		if(alias != null) {
			sqlbuf.append(' ');
			sqlbuf.append(alias);
		}
		sqlbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			// The loop writes = ? and before every entry after the first, and the = ? after the
			// loop closes the last one; {a, b} gives where a = ? and b = ?.
			if(whereColumns != null && whereColumns.length != 0) {
				sqlbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sqlbuf.append(" = ? and ");
					sqlbuf.append(whereColumns[i]);
				}
			}
		}
		sqlbuf.append(" = ?");
		if(orderBy != null && orderBy.length != 0) {
			sqlbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sqlbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(orderBy[i]);
				}
			}
		}
	}

	/**
	 * Columns become name = ? separated by a comma with no space, so {a, b} gives update t set a =
	 * ?,b = ?; null or empty columns drop the set clause.
	 */
	public static void update(StringBuffer sqlbuf, String table, String[] columns, String where) {
		sqlbuf.append("update ");
		sqlbuf.append(table);
		
		if(columns != null && columns.length != 0) {
			sqlbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(" = ?,");
					sqlbuf.append(columns[i]);
				}
			}
			sqlbuf.append(" = ?");
		}
		if(where != null && where.length() != 0) {
			sqlbuf.append(" where ");
			sqlbuf.append(where);
		}
	}

	/**
	 * The set markers come before the where markers, so parameters bind as all columns first, then
	 * all whereColumns.
	 */
	public static void update(StringBuffer sqlbuf, String table, String[] columns, String[] whereColumns) {
		sqlbuf.append("update ");
		sqlbuf.append(table);
		if(columns != null && columns.length != 0) {
			sqlbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(" = ?,");
					sqlbuf.append(columns[i]);
				}
			}
			sqlbuf.append(" = ?");
		}
		sqlbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sqlbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sqlbuf.append(" = ? and ");
					sqlbuf.append(whereColumns[i]);
				}
			}
		}
		sqlbuf.append(" = ?");
	}

	/**
	 * The fixed text leaves two spaces after delete, as in delete  from t x; where is raw text and
	 * is omitted when null or empty.
	 */
	public static void delete(StringBuffer sqlbuf, String table, String alias, String where) {
		sqlbuf.append("delete ");
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		if(alias != null) {
			sqlbuf.append(' ');
			sqlbuf.append(alias);
		}
		if(where != null && where.length() != 0) {
			sqlbuf.append(" where ");
			sqlbuf.append(where);
		}
	}

	/**
	 * Uses the same name = ? and pattern as where(sb, whereColumns), so each whereColumns entry
	 * needs a bound value.
	 */
	public static void delete(StringBuffer sqlbuf, String table, String[] whereColumns) {
		sqlbuf.append("delete ");
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		sqlbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sqlbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sqlbuf.append(" = ? and ");
					sqlbuf.append(whereColumns[i]);
				}
			}
		}
		sqlbuf.append(" = ?");
	}

	/**
	 * The clause builders from here on add no separator beyond their own leading text, so they
	 * must be called in the order the statement reads.
	 */
	public static void insert(StringBuffer sqlbuf, String table) {
		sqlbuf.append("insert into ");
		sqlbuf.append(table);
	}
	public static void cols(StringBuffer sqlbuf, String[] columns) {
		sqlbuf.append('(');
		if(columns != null && columns.length != 0) {
			sqlbuf.append(columns[0]);
			for(int i = 1; i < columns.length; i++) {
				sqlbuf.append(',');
				sqlbuf.append(columns[i]);
			}
		}
		sqlbuf.append(')');
	}
	/**
	 * Only the length of columns is used, giving one ? per entry to match the list cols writes for
	 * the same array.
	 */
	public static void values(StringBuffer sqlbuf, String[] columns) {
		sqlbuf.append(" values ( ?");
		for(int i = 1; i < columns.length; i++) {
			sqlbuf.append(", ?");
		}				
		sqlbuf.append(')');
	}
	public static void update(StringBuffer sqlbuf, String table) {
		sqlbuf.append("update ");
		sqlbuf.append(table);
	}
	/**
	 * Writes the same set clause as the full update methods, and nothing for null or empty
	 * columns.
	 */
	public static void set(StringBuffer sqlbuf, String[] columns) {
		if(columns != null && columns.length != 0) {
			sqlbuf.append(" set ");
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(" = ?,");
					sqlbuf.append(columns[i]);
				}
			}
			sqlbuf.append(" = ?");
		}
	}
	public static void selectFirst(StringBuffer sqlbuf, String[] columns) {
		sqlbuf.append("select first ");
		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
	}
	public static void select(StringBuffer sqlbuf, String[] columns) {
		sqlbuf.append("select ");
		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
	}
	/**
	 * A non-null qualifier goes between select and the columns; qualifier distinct with {a, b}
	 * gives select distinct a,b.
	 */
	public static void selectQualifier(StringBuffer sqlbuf, String qualifier, String[] columns) {
		sqlbuf.append("select ");

		if(qualifier != null) {
			sqlbuf.append(qualifier);
			sqlbuf.append(' ');
		}

		if(columns == null || columns.length == 0) {
			sqlbuf.append(" * ");
		}
		else {
			if(columns != null && columns.length != 0) {
				sqlbuf.append(columns[0]);
				for(int i = 1; i < columns.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(columns[i]);
				}
			}
		}
	}
	/**
	 * Unlike from(sb, table, alias), a null or empty array writes no from keyword at all; tables
	 * are joined with bare commas.
	 */
	public static void from(StringBuffer sqlbuf, String[] tables) {
		if(tables != null && tables.length != 0) {
			sqlbuf.append(" from ");
			if(tables != null && tables.length != 0) {
				sqlbuf.append(tables[0]);
				for(int i = 1; i < tables.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(tables[i]);
				}
			}
		}
	}
	public static void from(StringBuffer sqlbuf, String table, String alias) {
		sqlbuf.append(" from ");
		sqlbuf.append(table);
		if(alias != null) {
			sqlbuf.append(' ');
			sqlbuf.append(alias);
		}
	}
	/**
	 * Null or empty text writes nothing, so this can be called unconditionally.
	 */
	public static void where(StringBuffer sqlbuf, String where) {
		if(where != null && where.length() != 0) {
			sqlbuf.append(" where ");
			sqlbuf.append(where);
		}
	}
	/**
	 * where is always written; {a, b} gives where a = ? and b = ?.
	 */
	public static void where(StringBuffer sqlbuf, String[] whereColumns) {
		sqlbuf.append(" where ");
		if(whereColumns == null || whereColumns.length == 0) {
		}
		else {
			if(whereColumns != null && whereColumns.length != 0) {
				sqlbuf.append(whereColumns[0]);
				for(int i = 1; i < whereColumns.length; i++) {
					sqlbuf.append(" = ? and ");
					sqlbuf.append(whereColumns[i]);
				}
			}
		}
		sqlbuf.append(" = ?");
	}
	/**
	 * Entries are copied verbatim, so any sort direction must be part of the entry text.
	 */
	public static void orderBy(StringBuffer sqlbuf, String[] orderBy) {
		if(orderBy != null && orderBy.length != 0) {
			sqlbuf.append(" order by ");
			if(orderBy != null && orderBy.length != 0) {
				sqlbuf.append(orderBy[0]);
				for(int i = 1; i < orderBy.length; i++) {
					sqlbuf.append(',');
					sqlbuf.append(orderBy[i]);
				}
			}
		}
	}

	/**
	 * Joins without a trailing delimiter, and null or empty input appends nothing; {a, b, c} with
	 * ',' gives a,b,c.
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

	/**
	 * Same join with a string separator, so ", " turns {a, b, c} into a, b, c.
	 */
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
