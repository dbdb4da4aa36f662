/*
 * Static helpers for path strings. They test for an absolute path by the current platform's
 * separator, join a relative path onto a base directory, add or strip a trailing separator, and
 * split a slash-separated path into segments. makeAbsolute relies on isAbsolute to decide whether
 * the base directory is prepended.
 */
package welredex.common;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

public final class PathHelper
{
	private PathHelper() { }

	/**
	 * On '/' platforms only a leading '/' counts as absolute. On '\\' platforms a leading slash or
	 * backslash counts, and so does a drive form such as "C:\\x" or "C:/x"; "C:" and "C:x" are
	 * relative. On any other platform the check is left to File.isAbsolute.
	 */
	public static final boolean isAbsolute(final String pathname) {
		if ( pathname == null )
			return false;

		final int    length = pathname.length();
		if ( length == 0 )
			return false;

		final char         first = pathname.charAt(0);
		final boolean  isAbsolute;
		if ( File.separatorChar == '/' )
			isAbsolute = (first == '/');
		else if ( File.separatorChar == '\\' ) {
			if ( first == '/' || first == '\\' )
				isAbsolute = true;
			else if ( length >= 3 ) {
				final char  second = pathname.charAt(1);
				final char   third = pathname.charAt(2);
				isAbsolute = (second == ':') &&
				             (third  == '/' || third == '\\');
			} else
				isAbsolute = false;
		} else
			isAbsolute = (new File(pathname)).isAbsolute();

		return isAbsolute;
	}

	/**
	 * An absolute pathname is returned unchanged. Otherwise baseDir is prepended, with
	 * File.separatorChar between them unless baseDir already ends in '/' or '\\'. For example,
	 * "/tmp" and "a.txt" give "/tmp/a.txt" on Unix. An empty baseDir leaves the pathname alone,
	 * and baseDir must be non-null whenever pathname is relative.
	 */
	public static final StringBuffer makeAbsolute( final String baseDir,
	                                               final String pathname )
	{
		final StringBuffer  path = new StringBuffer();
		final boolean       isAbsolute = isAbsolute(pathname);
		if ( !isAbsolute ) {
		    final int  baseDirLength = baseDir.length();
		    path.append(baseDir);
		    if ( baseDirLength > 0 ) {
		        final char last = path.charAt(baseDirLength - 1);
		        if ( last != '/' && last != '\\' )
			        path.append(File.separatorChar);
		    }
	    }
		path.append(pathname);

		return path;
	}

	/**
	 * Compares only against File.separatorChar, and removes at most one trailing separator. For
	 * example, ("/a/b", true) gives "/a/b/" and ("/a/b//", false) gives "/a/b/". Null and empty
	 * input are returned as they are.
	 */
	public static final String normalizeDirectory( final String  pathname,
	                                               final boolean includeTrailer )
	{
		if ( pathname == null )
			return pathname;
		final int     length = pathname.length();
		if ( length == 0 )
			return pathname;
		final char  trailer = pathname.charAt(length - 1);
		final String  result;
		if ( includeTrailer ) {
			if ( trailer != File.separatorChar )
				result = pathname + File.separator;
			else
				result = pathname;
		} else if ( trailer == File.separatorChar )
			result = pathname.substring(0, length - 1);
		else
			result = pathname;
		return result;
	}

	/**
	 * Splits on '/' whatever the platform, and StringTokenizer drops empty segments, so "a//b/"
	 * yields "a" and "b". A null path yields an empty array.
	 */
	public static final String[] split( final String  pathname,
	                                    final boolean cumulative,
	                                    final String  prefix,
	                                    final String  suffix )
	{
		final String  path = (pathname == null) ? "" : pathname;

		final StringTokenizer  tokens = new StringTokenizer(path, "/");
		final Vector           segments = new Vector();
		final StringBuffer     buffer = new StringBuffer();

		while ( tokens.hasMoreTokens() )
			segments.addElement(tokens.nextToken());

		final String[]  results = new String[segments.size()];

		for ( int i = 0 ; i < results.length ; ++i ) {
			buffer.setLength(0);

			if ( prefix != null )
				buffer.append(prefix);

			// In cumulative mode each entry is the path up to and including segment i, with a '/'
			// before each segment. For "a/b/c" with prefix "p" and suffix "s" this gives "p/as",
			// "p/a/bs" and "p/a/b/cs"; non-cumulative mode gives "pas", "pbs" and "pcs".
			if ( cumulative ) {
				for ( int j = 0 ; j <= i ; ++j ) {
					buffer.append('/');
					buffer.append((String)segments.elementAt(j));
				}
			} else
				buffer.append((String)segments.elementAt(i));

			if ( suffix != null )
				buffer.append(suffix);

			results[i] = buffer.toString();
		}

		return results;
	}
}
