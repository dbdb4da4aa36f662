package welredex.objrepos.dbbean;

import welredex.objrepos.ObjReposResources;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.db.DBProperties;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Maps bean properties to JDBC. Result set columns are copied into properties by matching name,
 * and properties are bound as prepared-statement parameters in descriptor order. For String and
 * byte[] values the size thresholds choose between plain, stream and Clob/Blob binding.
 */
public class BeanSQLHelper implements ObjReposResources.Keys, PropertiesDBBean {
  private Class beanClass;
  private Vector readDescs = new Vector();
  private Vector writeDescs = new Vector();

  // Strings at least this long are written as character streams.
  // -1 to disable. 0 one character.
  private int characterStreamThreshold;
  
  // Strings at least this long are treated as Clob values (limited in length).
  // -1 to disable. 0 zero characters.
  private int clobThreshold;
  
  // The size of a byte array that will trigger a java.io.InputStream setBinaryStream()
  // -1 to disable. 0 zero bytes.
  private int binaryStreamThreshold;

  // The size of a byte array that will trigger a call setBlob() with a java.sql.Blob
  // -1 to disable. 0 to zero bytes.
  private int blobThreshold;

  // The upper/lower/mixed case of the column name. 1=lower (default)
  private int columnCase;
  
  // constants used for case conversion
  private static final int COLUMN_CASE_LOWER = Integer.parseInt(DBProperties.REPOS_COLUMN_CASE_LOWER);
  private static final int COLUMN_CASE_UPPER = Integer.parseInt(DBProperties.REPOS_COLUMN_CASE_UPPER);
  private static final int COLUMN_CASE_MIXED = Integer.parseInt(DBProperties.REPOS_COLUMN_CASE_MIXED);
  
  private static final byte [] EMPTY_BYTE_ARRAY = new byte[0];

  private static final Class SERIALIZABLE;
  static {
     // The cache fields declared at the end of the class have no initializer, so this assignment
     // is not reset when their declarations are reached later in textual order.
     Class c = BeanSQLHelper.serializableClass;
     if (c == null)
     {
        c = loadClass("java.io.Serializable");
        serializableClass = c;
     }

     SERIALIZABLE = c;
  }
  
    /**
     * Constructs a new BeanSQLHelper.
     * @param props
     * @throws ObjectRepositoryInitializationException if a numeric parameter cannot be parsed
     *         or the bean properties cannot be introspected
     */
    public BeanSQLHelper(Properties props, Class beanClass, Set readExclusions, Set writeExclusions)
            throws ObjectRepositoryInitializationException
    {
        this.beanClass = beanClass;

        // -1 to disable. 0 will always be creating one character streams.
        try
        {
            // The thresholds default to -1 (off), and only exactly -1 disables one. The values are
            // parsed one at a time, and the first unparsable value aborts construction, naming its
            // property key.
            characterStreamThreshold = Integer.parseInt(props.getProperty("welredex.qa.db.charStreamThreshold", "-1"));
        }
        catch(NumberFormatException nfe)
        {
            throw new ObjectRepositoryInitializationException(
                ObjReposResources.Keys.PARAM_PROB.toString("welredex.qa.db.charStreamThreshold", nfe.getMessage()), nfe);
        }

        try
        {
            clobThreshold = Integer.parseInt(props.getProperty("welredex.qa.db.clobThreshold", "-1"));
        }
        catch(NumberFormatException nfe)
        {
            throw new ObjectRepositoryInitializationException(
                ObjReposResources.Keys.PARAM_PROB.toString("welredex.qa.db.clobThreshold", nfe.getMessage()), nfe);
        }

        try
        {
            binaryStreamThreshold = Integer.parseInt(props.getProperty("welredex.qa.db.binStreamThreshold", "-1"));
        }
        catch(NumberFormatException nfe)
        {
            throw new ObjectRepositoryInitializationException(
                ObjReposResources.Keys.PARAM_PROB.toString("welredex.qa.db.binStreamThreshold", nfe.getMessage()), nfe);
        }

        try
        {
            blobThreshold = Integer.parseInt(props.getProperty("welredex.qa.db.blobThreshold", "-1"));
        }
        catch(NumberFormatException nfe)
        {
            throw new ObjectRepositoryInitializationException(
                ObjReposResources.Keys.PARAM_PROB.toString("welredex.qa.db.blobThreshold", nfe.getMessage()), nfe);
        }
        
	// lower, upper, or mixed case
        try
        {
            // Any value other than 1 or 2 leaves property names as they are.
            columnCase = Integer.parseInt(props.getProperty("welredex.qa.db.columnCase", "1"));
        }
        catch(NumberFormatException nfe)
        {
            throw new ObjectRepositoryInitializationException(
                ObjReposResources.Keys.PARAM_PROB.toString("welredex.qa.db.columnCase", nfe.getMessage()), nfe);
        }
        
        beanToColumns(beanClass,readExclusions,writeExclusions,readDescs,writeDescs);
    }

    /**
     *  Constructs a new BeanSQLHelper where the Bean class name is determined from the Properties.
     */
    public BeanSQLHelper(Properties props, Set readExclusions, Set writeExclusions)
        throws ObjectRepositoryInitializationException
    {
        // The bean class comes from welredex.qa.db.classname. A missing key or unknown class
        // fails before any other property is read.
        this(props, getVerifyBeanClass(props),readExclusions,writeExclusions);

    }

    /**
     * Instantiate the Bean class specified by this helper.
     */
    Object createBean() throws ObjectRepositoryException
    {
        try
        {
            // Needs an accessible no-argument constructor. Class.newInstance also passes on any
            // checked exception the constructor throws without wrapping it.
            return beanClass.newInstance();
        }
        catch(java.lang.InstantiationException ie)
        {
            throw new ObjectRepositoryException(
                ObjReposResources.Keys.PROBLEM_CREATING_BEAN.toString(ie.toString()), ie);
        }
        catch(java.lang.IllegalAccessException iae)
        {
            throw new ObjectRepositoryException(
                ObjReposResources.Keys.PROBLEM_CREATING_BEAN.toString(iae.toString()), iae);
        }       
    }

    /** Get the bean class used when building this BeanSQLHelper. */
    Class getBeanClass()
    {
        return beanClass;
    }

    /** Get the bean columns used for write operations. */
    Vector getWriteColumnDescriptors()
    {
        // The live Vector is returned; a caller that changes it changes what this helper reads and
        // writes.
        return writeDescs;
    }

    /** Get the bean columns used for write operations. The names have case conversion applied. */
    String[] getWriteColumnNames()
    {
        return makeCols(writeDescs);
    }

    /** Get the bean columns used for read operations. */
    Vector getReadColumnDescriptors()
    {
        return readDescs;
    }

    /** Get the bean columns used for read operations. The names have case conversion applied. */
    String[] getReadColumnNames()
    {
        return makeCols(readDescs);
    }

    /**  Instantiate a Bean Class.  */
    static Object createBean(Class beanClass) throws ObjectRepositoryException
    {
        try
        {
            // Needs an accessible no-argument constructor. Class.newInstance also passes on any
            // checked exception the constructor throws without wrapping it.
            return beanClass.newInstance();
        }
        catch(java.lang.InstantiationException ie)
        {
            throw new ObjectRepositoryException(
                ObjReposResources.Keys.PROBLEM_CREATING_BEAN.toString(ie.toString()), ie);
        }
        catch(java.lang.IllegalAccessException iae)
        {
            throw new ObjectRepositoryException(
                ObjReposResources.Keys.PROBLEM_CREATING_BEAN.toString(iae.toString()), iae);
        }
    }

    /**
     * From a result set column name and an associated property descriptor
     * get the result set value and set that value into the Bean in the associated property.
     */
    public void resultSetColumnToBeanProperty(ResultSet getSet,
        PropertyDescriptor pd, Object ret) throws ObjectRepositoryException
    {
        Class propClass = pd.getPropertyType();
        String name = convertCase(pd.getName());
        Object arg = null; // this is the "set to" value for the setXXX method
        // lazily load the classes compared against below
       Class jlStringClass = stringClass;
       if (jlStringClass == null)
       {
          jlStringClass = loadClass("java.lang.String");
          stringClass = jlStringClass;
       }
       Class sqlDateClass = BeanSQLHelper.sqlDateClass;
       if (sqlDateClass == null)
       {
          sqlDateClass = loadClass("java.sql.Date");
          BeanSQLHelper.sqlDateClass = sqlDateClass;
       }
       Class sqlTimestampClass = BeanSQLHelper.sqlTimestampClass;
       if (sqlTimestampClass == null)
       {
          sqlTimestampClass = loadClass("java.sql.Timestamp");
          BeanSQLHelper.sqlTimestampClass = sqlTimestampClass;
       }
       Class sqlTimeClass = BeanSQLHelper.sqlTimeClass;
       if (sqlTimeClass == null)
       {
          sqlTimeClass = loadClass("java.sql.Time");
          BeanSQLHelper.sqlTimeClass = sqlTimeClass;
       }
       Class utilDateClass = BeanSQLHelper.utilDateClass;
       if (utilDateClass == null)
       {
          utilDateClass = loadClass("java.util.Date");
          BeanSQLHelper.utilDateClass = utilDateClass;
       }
        
        if(propClass.isPrimitive())
        {   // object wrappers for the primitives
            try
            {
                // For SQL NULL the JDBC primitive getters return false or 0, and that value is
                // stored in the property.
                if(propClass.equals(Boolean.TYPE))
                    arg = new Boolean(getSet.getBoolean(name));
                else if(propClass.equals(Byte.TYPE))
                    arg = new Byte(getSet.getByte(name));
                else if(propClass.equals(Character.TYPE)) // call getString
                {
                    String s = getSet.getString(name);
                    // SQL NULL or an empty string becomes character 0 instead of failing.
                    if (s == null || s.length() <= 0)
                        arg = new Character((char)0);
                    else
                        arg = new Character(s.charAt(0));
                }
                else if(propClass.equals(Short.TYPE))
                    arg = new Short(getSet.getShort(name));
                else if(propClass.equals(Integer.TYPE))
                    arg = new Integer(getSet.getInt(name));
                else if(propClass.equals(Long.TYPE))
                    arg = new Long(getSet.getLong(name));
                else if(propClass.equals(Float.TYPE))
                    arg = new Float(getSet.getFloat(name));
                else if(propClass.equals(Double.TYPE))
                    arg = new Double(getSet.getDouble(name));
                else // no match found for primitive type
                {
                    throw new ObjectRepositoryException(
                        PROBLEM_READING_BEAN_PROP_DATA.toString(name, propClass.toString()));

                }

            } // try
            catch (SQLException e) {
                throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
            }
        } // set match for primitives
        else if (propClass.isArray() && propClass.getComponentType().equals(Byte.TYPE))
        // Read in a byte[] for LONG BINARY
        {
              // For now, whether or not the DBMS supports it, we try to get array of bytes
             try {
                 arg = readLargeBinary(getSet, name);
             }
             catch (SQLException e) {
              throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
             }
        } // is an array, yes, is primitve byte, no
        // try to match the basic types
        // try to get anything that has a string syntax by calling toString on the object
        else if (propClass.equals(jlStringClass))
        {
            try {
                
                // If value is not a String, tries to do a toString(), then leaves as a string.
                Object o = getSet.getObject(name);
                String s;
                if (o != null)
                {
                    if (o instanceof Clob)
                    {
                        Clob clob = (Clob)o;
                        long len = clob.length();
                        // The whole Clob is read into one String. An empty Clob gives "" while SQL
                        // NULL gives null.
                        if (len > 0)
                        {
                            // get portion that can be contiguous.
                            s = clob.getSubString(1, (int)len);
                        }
                        else
                        {
                            s = "";
                        }
                    }
                    else
                    {
                        // Other non-null values are converted with toString, so an integer column
                        // holding 42 gives "42".
                        s = o.toString();
                    }
                }
                else
                {
                    s = null;
                }
		arg = s; 
            }
            catch (SQLException e) {
              throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
            }
        }
        // Use the getObject() method for the Date-ish java.sql.* objects
        else if( propClass.equals(sqlDateClass)
            ||   propClass.equals(sqlTimestampClass)
            ||   propClass.equals(sqlTimeClass))
        {
            try {
                arg = getSet.getObject(name);
            }
            catch (SQLException e) {
              throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
            }
        }
        else if(propClass.equals(utilDateClass))
        {
            try
            {
                // Reading through Timestamp keeps the time of day to the millisecond. This mirrors
                // the write side, which stores java.util.Date as a Timestamp.
                java.sql.Timestamp t = getSet.getTimestamp(name);
				// SQL NULL leaves arg null, and the setter is then called with null.
				if (t != null)
                arg = new java.util.Date(t.getTime());
            }
            catch (SQLException e) {
              throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
            }
        }
        else // Class is not primitive, byte[], String or a date type ... treat as serialized object
        {
             try {
              Object ob = getSet.getObject(name);
              // SQL NULL, written for a null property, leaves arg null.
              if (ob != null)
              {
                  ByteArrayInputStream ba = new ByteArrayInputStream((byte[])ob);
                  // Reverses the serialization done in beanToStatement; the column value must be the
                  // byte[] written there.
                  ObjectInputStream oi = new ObjectInputStream(ba);
                  arg = oi.readObject(); // can throw IOException, ClassNotFound
              }
             }
             catch (IOException e) {
                 throw new ObjectRepositoryException(PROBLEM_SETTING_BEAN_PROP.toString(name, e.toString()), e);
             }
             catch (SQLException e) {
                 throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString(name, e.toString()), e);
             }
             catch (ClassNotFoundException e) {
                 throw new ObjectRepositoryException(PROBLEM_SETTING_BEAN_PROP.toString(name, e.toString()), e);
             }
        } // could not identify the classType of the bean property - try to read in an object

        // Call the bean property to set the arg
        try
        {
            // Descriptors built by beanToColumns always have a write method. A descriptor passed
            // in from elsewhere needs one too.
            Method meth = pd.getWriteMethod();
            // The setter is called even when arg is null, so a NULL column clears a reference
            // property.
            meth.invoke(ret, new Object[] { arg });
        } // try
        catch (IllegalAccessException e) {
            throw new ObjectRepositoryException(PROBLEM_SETTING_BEAN_PROP.toString(name, e.toString()), e);
        }
        catch (IllegalArgumentException e) {
            throw new ObjectRepositoryException(PROBLEM_SETTING_BEAN_PROP.toString(name, e.toString()), e);
        }
        catch (InvocationTargetException e) {
            throw new ObjectRepositoryException(PROBLEM_SETTING_BEAN_PROP.toString(name, e.toString()), e);
        }

    } // end resultSetColumnToBeanProperty()

    /**
     * Copies the columns of the current result set row into the bean properties
     * whose names match the column names.
     */
    public void resultSetRowToBean(ResultSet getSet, Object ret)
            throws ObjectRepositoryException
    {
        try {
            ResultSetMetaData columnsSet = getSet.getMetaData();
            // Go through the columns and the read descriptors
            // and call resultSetColumnToBeanProperty() if there is a match
            for(int i = 1; i <= columnsSet.getColumnCount(); i++)
            {
                String columnName = columnsSet.getColumnName(i);
                Iterator iter = readDescs.iterator();
                while(iter.hasNext())
                {
                    PropertyDescriptor pd = (PropertyDescriptor) iter.next();
                    // Matching ignores case, so a column matches whatever columnCase is set. The
                    // value is then fetched by the converted property name, not by columnName.
                    // Columns with no matching property are skipped, and properties with no column
                    // are left unchanged.
                    if(columnName.equalsIgnoreCase(convertCase(pd.getName())))
                    {
                       resultSetColumnToBeanProperty(getSet, pd, ret);
                    } // then read through getSet to call "setXXX()"
                } // looking over the property descriptors

            } // go through the list of columns from result set

        } // try
        catch (SQLException e) {
            // The failure comes from metadata or column access, not from one property, so no
            // property name is given.
            throw new ObjectRepositoryException(PROBLEM_READING_BEAN_PROP_DATA.toString("" , e.toString()), e);
        }      
    }

    /**
    *  Execute the bean property 'read()' and return the result.
    */
    private static Object readBeanProperty(Object bean,
        PropertyDescriptor pd) throws ObjectRepositoryException
    {
        Object arg = null;
        Method meth = pd.getReadMethod();
        try
        {
            // The getter takes no arguments. Primitive results come back boxed, so null here
            // always means a null reference property.
            arg = meth.invoke(bean, null);
        }
        catch (IllegalAccessException e) {
            throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(pd.getName(), e.toString()), e);
        }
        catch (IllegalArgumentException e) {
            throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(pd.getName(), e.toString()), e);
        }
        catch (InvocationTargetException e) {
            throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(pd.getName(), e.toString()), e);
        }
        return arg;
    }

    /**
     * From a bean and a vector of bean columns placed into a 'write' prepared statement.
     * The start index must be 1 or greater.
     */
    static int beanToStatement(Object ret, PreparedStatement ps, int index, Vector wrDescs)
            throws ObjectRepositoryException
    {
        int size = wrDescs.size();
        int innerIndex = 0;

        for (innerIndex = 0; innerIndex < size; innerIndex++)
        {
            PropertyDescriptor pd = (PropertyDescriptor)wrDescs.get(innerIndex);
            String name = pd.getName();
            Object propValue = readBeanProperty(ret, pd);

            if (propValue == null)
            {
                try
                {

                    // Every null is bound as a VARCHAR null, whatever the property type. Primitive
                    // properties never reach here because the getter's result comes back boxed.
                    ps.setNull(index + innerIndex, Types.VARCHAR);
                }
                catch (SQLException e) {
                    throw new ObjectRepositoryException(PROBLEM_WRITING_BEAN_PROP_DATA.toString(name, e.toString()), e);
                }
            } // set null on the null case
            else
            {
                Class propClass = pd.getPropertyType();
                Object objToInsert = propValue;
                // Set the value, translate from value bean representation to
                // value JDBC object
                if (propClass.isPrimitive()
                    || (propClass.isArray() && propClass.getComponentType().equals(Byte.TYPE)))
                {
                    // no conversion necc.
                }
                else if (propClass.equals(String.class))
                {
                    // no conversion necc.
                }
                else if (propClass.equals(java.util.Date.class))
                {
                    java.util.Date d = (java.util.Date)propValue;
                    // Converting to Timestamp keeps the full millisecond value; it is read back
                    // through getTimestamp.
                    objToInsert = new java.sql.Timestamp(d.getTime());
                }
                else if (propClass.equals(java.sql.Date.class)
                     ||  propClass.equals(java.sql.Timestamp.class)
                     ||  propClass.equals(java.sql.Time.class))
                {
                    // no conversion necc.
                }
                else // try to serialize object in the classType serializable
                {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oo = new ObjectOutputStream(baos);
                        oo.writeObject(objToInsert);
                        oo.flush();
                        // Any other type is stored as Java serialization bytes. A value that is
                        // not Serializable raises NotSerializableException, an IOException
                        // reported below.
                        objToInsert = baos.toByteArray();
                    } // try
                    catch (IOException e) {
                        throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(name, e.toString()), e);
                    }

                } // Could not determine class. attempt to write out serialized

                try {
                    ps.setObject(index + innerIndex, objToInsert);
                } // try
                catch (SQLException e)
                {
                    throw new ObjectRepositoryException(PROBLEM_WRITING_BEAN_PROP_DATA.toString(name, e.toString()), e);
                } // plug a value in
            } // write non-null object
        } // go through the descs
        // Returns the number of parameters bound, at positions index to index + size - 1, so a
        // caller can place further parameters after them.
        return size;
    }   // static beanToStatement with a start index

    /**
     * From a bean and this helper's write descriptors placed into a 'write' prepared statement.
     * The start index must be 1 or greater.
     */
    int beanToStatement(Object ret, PreparedStatement ps, int index)
            throws ObjectRepositoryException
    {
        int size = writeDescs.size();
        int innerIndex = 0;

        for (innerIndex = 0; innerIndex < size; innerIndex++)
        {
            PropertyDescriptor pd = (PropertyDescriptor)writeDescs.get(innerIndex);
            // The converted name is used only in error messages; binding is by position.
            String name = convertCase(pd.getName());
            Object propValue = readBeanProperty(ret, pd);

            if (propValue == null)
            {
                try
                {

                    ps.setNull(index + innerIndex, Types.VARCHAR);
                }
                catch (SQLException e) {
                    throw new ObjectRepositoryException(PROBLEM_WRITING_BEAN_PROP_DATA.toString(name, e.toString()), e);
                }
            } // set null on the null case
            else
            {
                Class propClass = pd.getPropertyType();
                Object objToInsert = propValue;
                // Set the value, translate from value bean representation to
                // value JDBC object
                if (propClass.isPrimitive())
                {
                    // no conversion necc.
                }
                else if (propClass.isArray() && propClass.getComponentType().equals(Byte.TYPE))
                // Stuff a byte[] for LONG BINARY
                {
                      // For now, whether or not the DBMS supports it, we try to get array of bytes
                     try {
                         byte [] byteArray = (byte[])objToInsert;
                         if (byteArray != null && (binaryStreamThreshold != -1 || blobThreshold != -1))
                         {
                             int len = byteArray.length;

                             if (binaryStreamThreshold != -1)
                             {
                                 // The checks run in this order, so binaryStreamThreshold is
                                 // tested before blobThreshold. With binStreamThreshold 1000 and
                                 // blobThreshold 10000, 500 bytes go through setBytes, 5000 bytes
                                 // through setBinaryStream and 20000 bytes as a SimpleBlob. If
                                 // blobThreshold is below binaryStreamThreshold, no array is ever
                                 // streamed: anything at or above binaryStreamThreshold becomes a
                                 // Blob.
                                 if (len < binaryStreamThreshold)
                                 {
                                     ps.setBytes(index + innerIndex, byteArray);
                                 }
                                 else if (blobThreshold != -1 && len >= blobThreshold)
                                 {
                                     ps.setBlob(index + innerIndex, new SimpleBlob(byteArray));
                                 }
                                 else
                                 {
                                     ps.setBinaryStream(index + innerIndex, new ByteArrayInputStream(byteArray), byteArray.length);
                                 }
                             }
                             else // only blobThreshold set
                             {
                                 if (len < blobThreshold)
                                 {
                                     ps.setBytes(index + innerIndex, byteArray);
                                 }
                                 else
                                 {
                                     ps.setBlob(index + innerIndex, new SimpleBlob(byteArray));
                                 }
                             }
                         }
                         else
                         {
                             ps.setBytes(index + innerIndex, byteArray);
                         }
                     }
                     catch (SQLException e) {
                      throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(name, e.toString()), e);
                     }
                     // already set on the statement
                     continue;
                } // turn objToInsert into a byte[] and setBytes()
                else if (propClass.equals(String.class))
                {
                    try
                    {
    	                  String s = (String)objToInsert;

                       if (s != null && (characterStreamThreshold != -1 || clobThreshold != -1))
                       {
                            int len = s.length();
                            if (characterStreamThreshold != -1)
                            {
                                // The order matches the byte[] branch. With charStreamThreshold
                                // 100 and clobThreshold 4000, 50 characters use setString and 1000
                                // characters a full-length character stream.
                                if (len < characterStreamThreshold)
                                {
                                     ps.setString(index + innerIndex, s);
                                }
            			         else if (clobThreshold != -1 && len >= clobThreshold)
            			         {
            				           // When both string thresholds are set and the length
            				           // reaches clobThreshold, the stream is declared as
            				           // clobThreshold - 1 characters, not the string length. With
            				           // characterStreamThreshold 100, clobThreshold 4000 and a
            				           // 5000-character string, the driver is told 3999
            				           // characters.
            				           ps.setCharacterStream(index + innerIndex, new StringReader(s), clobThreshold - 1);
           				         }
            			         else
            			         {
            			              ps.setCharacterStream(index + innerIndex, new StringReader(s), s.length());
                                }

                            }
                            else // only clobThreshold set
                            {
                                 if (len < clobThreshold)
                                 {
                                      ps.setString(index + innerIndex, s);
                                 }
            			         else
            			         {
                                      // With only clobThreshold set, strings of at least that
                                      // length are cut to exactly clobThreshold characters. With
                                      // 4000, a 5000-character string is written as its first
                                      // 4000.
                                      ps.setString(index + innerIndex, s.substring(0, clobThreshold));
            			         }
                            }
                        }
                        else
                        {
                             ps.setString(index + innerIndex, s);
                        }
                    }
                    catch (SQLException e) {
                        throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(name, e.toString()), e);
                    }
                    // already set on the statement
                    continue;
                } // attempt to store String
                else if (propClass.equals(java.util.Date.class))
                {
                    java.util.Date d = (java.util.Date)propValue;
                    // Converting to Timestamp keeps the full millisecond value; it is read back
                    // through getTimestamp.
                    objToInsert = new java.sql.Timestamp(d.getTime());
                }
                else if (propClass.equals(java.sql.Date.class)
                     ||  propClass.equals(java.sql.Timestamp.class)
                     ||  propClass.equals(java.sql.Time.class))
                {
                    // no conversion necc.
                }
                else // try to serialize object in the classType serializable
                {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oo = new ObjectOutputStream(baos);
                        oo.writeObject(objToInsert);
                        oo.flush();
                        // Any other type is stored as Java serialization bytes. A value that is
                        // not Serializable raises NotSerializableException, an IOException
                        // reported below.
                        objToInsert = baos.toByteArray();
                    } // try
                    catch (IOException e) {
                        throw new ObjectRepositoryException(PROBLEM_GETTING_BEAN_PROP.toString(name, e.toString()), e);
                    }

                } // Could not determine class. attempt to write out serialized

                try {
                    ps.setObject(index + innerIndex, objToInsert);
                } // try
                catch (SQLException e)
                {
                    throw new ObjectRepositoryException(PROBLEM_WRITING_BEAN_PROP_DATA.toString(name, e.toString()), e);
                } // plug a value in
            } // write non-null object
        } // go through the descs
        // Returns the number of parameters bound, at positions index to index + size - 1, so a
        // caller can place further parameters after them.
        return size;
    }   // nonstatic beanToStatement with a start index

    /**
     * Given a Bean class and an exclusion set produce a list
     * of containing the bean's properties that are NOT in the list.
     */
    static void beanToColumns(Class beanClass, Set readExclusions,
        Set writeExclusions, Collection readDescs,
        Collection writeDescs)
        throws ObjectRepositoryInitializationException
    {
        BeanInfo bi;
        try {
            bi = Introspector.getBeanInfo(beanClass);
        } // try
        catch (IntrospectionException e) {
            throw new ObjectRepositoryInitializationException(
                    BEAN_INFO_PROBLEM.toString(beanClass.getName(), e.toString()), e);
        }

        // put the "elementary type" columns in a list
        PropertyDescriptor pdList[] = bi.getPropertyDescriptors();
        // Only properties with both a getter and a setter are used. Exclusions are matched against
        // the raw property name, before case conversion. Neither exclusion set may be null.
        for(int i = 0; i < pdList.length; i++)
        {
            PropertyDescriptor pd = pdList[i];
            // Use settable properties that were not in the exclude list
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null)
            {
                if (!readExclusions.contains(pd.getName()))
                {
                    // byte[] properties are added to readDescs in the second pass
                    Class propClass = pd.getPropertyType();
                    // Two passes make readDescs list every non-byte[] property first, in
                    // Introspector order, and the byte[] properties after them. getReadColumnNames
                    // follows this order. writeDescs keeps the single Introspector order, with
                    // byte[] properties in place.
                    if (!(propClass.isArray() && propClass.getComponentType().equals(Byte.TYPE)))
                        readDescs.add(pd);
                }
                if (!writeExclusions.contains(pd.getName()))
                    writeDescs.add(pd);
            }
        } // make a pass through columns and only put the elementary types

        // Now append the byte[] to the END of the Bean Descriptors list.
        for(int i = 0; i < pdList.length; i++)
        {
            PropertyDescriptor pd = pdList[i];
            // Use settable properties that were not in the exclude list
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null)
            {
                if (!readExclusions.contains(pd.getName()))
                {
                    // Only byte[] properties in this pass
                    Class propClass = pd.getPropertyType();
                    if(propClass.isArray() && propClass.getComponentType().equals(Byte.TYPE))
                         readDescs.add(pd);
                }

            } // is an exposed read property, ignore write in this loop
        } // byte arrays go last for reads
    } // end beanToColumns(Class, Set, Set, Collection, Collection)

    /* This method returns the column names from the PropertyDescriptors, converted
        to the configured column case. */
    String[] makeCols(Vector descs)
    {
        String[] strings = new String[descs.size()];
        int index = 0;
        // Names come out in Vector order, so name i of getWriteColumnNames matches parameter index
        // + i bound by beanToStatement.
        for (Iterator itr = descs.iterator(); itr.hasNext(); index++)
            strings[index] = convertCase(((PropertyDescriptor)itr.next()).getName());
        return strings;
    }

    // Used by the constructors for three or more arguments to verify
    // that the bean class can be found.
    static Class getVerifyBeanClass(Properties props)
        throws ObjectRepositoryInitializationException
    {
        String cName = props.getProperty("welredex.qa.db.classname", null);
        if(cName == null)
            throw new ObjectRepositoryInitializationException(
                    BEAN_CLASS_NOT_SPECIFIED.toString("welredex.qa.db.classname"));

        try
        {
            // Class.forName here loads through the class loader of this class.
            return Class.forName(cName);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new ObjectRepositoryInitializationException(
                BEAN_CLASS_NOT_FOUND.toString(cName, cnfe.toString()), cnfe);
        }
    }

    /**
     * Like resultSetColumnToBeanProperty, this method reads a string from the ResultSet.
     * Unlike the other method, this method will attempt to get the value as a Clob when the value's
     * INTERNAL type is a Clob. Hence, this is for use with StringTypes that must be supported as
     * Java Strings, but for which the JDBC driver may or may not convert to a String upon
     * notification.
     */
    private String readLargeString(ResultSet rset, String colName)
            throws SQLException
    {
        Object o = rset.getObject(colName);
        String s;
        if (o != null)
        {
            if (o instanceof Clob)
            {
                Clob clob = (Clob)o;
                long len = clob.length();
                if (len > 0)
                {
                    // get portion that can be contiguous.
                    s = clob.getSubString(1, (int)len);
                }
                else
                {
                    s = "";
                }
            }
            else
            {
                s = o.toString();
            }
        }
        else
        {
            s = null;
        }
        return s;
    }

    // Reads a binary column. When a Blob reports a negative length,
    // it is read in chunks of 1024 bytes until a short or empty chunk is returned.
    protected byte[] readLargeBinary(ResultSet rset, String colName)
            throws SQLException
    {
        Object o = rset.getObject(colName);
        byte[] s;
        if (o != null)
        {
            if (o instanceof Blob)
            {
                Blob blob = (Blob)o;
                long len = blob.length();
                if (len > 0)
                {
                    // get portion that can be contiguous.
                    s = blob.getBytes(1, (int)len);
                }
                else if (len < 0)
                {
                    // A negative length means the size is not reported, so the value is read in
                    // 1024-byte chunks from position 1 until a chunk is null, empty or short. A
                    // 2500-byte value takes chunks of 1024, 1024 and 452. A 2048-byte value needs
                    // a third call that returns nothing.
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    long index = 1;
                    for(;;)
                    {
                        byte[] b = blob.getBytes(index, 1024);
                        if (b == null || b.length == 0)
                            break;
                        baos.write(b, 0, b.length);
                        if (b.length < 1024)
                           break;
                        index += b.length;
                    }

                    s = baos.toByteArray();
                }
                else
                {
                    // A zero-length Blob yields the shared empty array, so null is returned only
                    // for SQL NULL.
                    s = EMPTY_BYTE_ARRAY;
                }
            }
            else
            {
                // Any non-Blob value must be a byte[]; anything else raises ClassCastException.
                s = (byte[])o;
            }
        }
        else
        {
            s = null;
        }
        return s;
    }
    
    private String getSizeLimitedString(String str, int strLen)
    {
        // strLen 0 means no limit. "abcdef" with 3 gives "abc"; with 0 it is returned unchanged.
        if(strLen != 0 && str != null && str.length() > strLen)
        {
             return str.substring(0,strLen);
        }
        else
            return str;
    }

    private boolean requiresClob(String str)
        throws SQLException
    {
        // True at or above clobThreshold and never when it is -1. With 4000, a 4000-character
        // string qualifies and a 3999-character one does not.
        return (str != null && clobThreshold != -1 && str.length() >= clobThreshold);
    }

    private boolean requiresBlob(byte[] b)
        throws SQLException
    {
        // True at or above blobThreshold and never when it is -1. With 10000, a 10000-byte array
        // qualifies and a 9999-byte one does not.
        return (b != null && blobThreshold != -1 && b.length >= blobThreshold);
    }

    /**
     * Follows the same threshold rules as the String branch of beanToStatement, including the
     * clobThreshold - 1 stream length.
     */
    private void setLargeString(PreparedStatement stmt, int colNum, String s)
            throws SQLException
    {
        if (s == null || (characterStreamThreshold == -1 && clobThreshold == -1))
        {
            stmt.setString(colNum, s);
        }
        else
        {
            int len = s.length();

            if (characterStreamThreshold != -1)
            {
                if (len < characterStreamThreshold)
                {
                    stmt.setString(colNum, s);
                }
                else if (clobThreshold != -1 && len >= clobThreshold)
                {
                    stmt.setCharacterStream(colNum, new StringReader(s), clobThreshold - 1);
                }
                else
                {
                    stmt.setCharacterStream(colNum, new StringReader(s), s.length());
                }
            }
            else
            {
                // only clobThreshold set
                if (len < clobThreshold)
                    stmt.setString(colNum, s);
                else
                    stmt.setString(colNum, s.substring(0, clobThreshold));
            }
        }
    }

    /**
     * Follows the same threshold rules as the byte[] branch of beanToStatement.
     */
    private void setLargeBinary(PreparedStatement stmt, int colNum, byte [] array)
            throws SQLException
    {
        if (array != null && (binaryStreamThreshold != -1 || blobThreshold != -1))
        {
            int len = array.length;
            if (binaryStreamThreshold != -1)
            {
                if (len < binaryStreamThreshold)
                {
                    stmt.setBytes(colNum, array);
                }
                else if (blobThreshold != -1 && len >= blobThreshold)
                {
                    stmt.setBlob(colNum, new SimpleBlob(array));
                }
                else
                {
                    stmt.setBinaryStream(colNum, new ByteArrayInputStream(array), array.length);
                }
            }
            else // only blobThreshold set
            {
                if (len < blobThreshold)
                {
                    stmt.setBytes(colNum, array);
                }
                else
                {
                    stmt.setBlob(colNum, new SimpleBlob(array));
                }
            }
        }
        else
        {
            stmt.setBytes(colNum, array);
        }
    }
    
    // convert the case of the column name depending upon the user's parameter
    public String convertCase ( String colname )
    {
    	// Conversion uses the JVM default locale. Any columnCase other than 1 or 2 returns the
    	// name unchanged, so 3 is only one of the values that keep mixed case.
    	if (this.columnCase == this.COLUMN_CASE_LOWER)
    	{
    		colname = colname.toLowerCase();
    	}
    	else if (this.columnCase == this.COLUMN_CASE_UPPER)
    	{
    		colname = colname.toUpperCase();
    	}
    	else
    	{
    		// Currently this implies a mixed case from the Property Descriptor
    		; // leave it alone!
    	}
 	return colname; 	
    }
    /**
     * Implementation of java.sql.Blob that is backed by a byte[] instead of by a database.
     */
    static class SimpleBlob implements Blob {
       private byte[] bytes;

       SimpleBlob(byte[] bytes) { this.bytes = bytes; }

       public InputStream getBinaryStream() throws SQLException
       {
           return new ByteArrayInputStream(bytes);
       }

       /**
        * This and the other mutators throw the unchecked UnsupportedOperationException, not
        * SQLException; only reading is supported.
        */
       public OutputStream setBinaryStream(long pos) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public byte[] getBytes(final long pos, final int length) throws SQLException
       {
           // pos is 1-based, as in JDBC. For 2500 bytes, pos 2049 with length 1024 gives 452 bytes
           // and pos 2501 gives null, which is what ends the chunked loop in readLargeBinary.
           int index = (int)(pos - 1);
           int len;
           if ((index + length) > bytes.length)
           {
               len = bytes.length - index;
           }
           else
           {
               len = length;
           }
           // null when reading past the end
           if (len <= 0)
               return null;
           byte[] bAry = new byte[len];
           System.arraycopy(bytes, index, bAry, 0, len);
           return bAry;
       }

       public int setBytes(long pos, byte[] bytes) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public void truncate(long len) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public long length() throws SQLException
       {
           return bytes.length;
       }

       public long position(Blob blob, long pos) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public long position(byte[] pattern, long pos) throws SQLException
       {
           throw new UnsupportedOperationException();
       }

       public void free() throws SQLException
       {
       }

       public InputStream getBinaryStream(long pos, long length) throws SQLException
       {
           return new ByteArrayInputStream(bytes, (int)(pos - 1), (int)length);
       }

   } //class SimpleBlob

    //our own "lazy initialization"
   private static Class serializableClass;
   private static Class stringClass;
   private static Class sqlDateClass;
   private static Class sqlTimestampClass;
   private static Class sqlTimeClass;
   private static Class utilDateClass;

   private static Class loadClass(String name)
   {
      try
      {
         return Class.forName(name);
      }
      catch (ClassNotFoundException cnfe)
      {
           // A missing core class surfaces as NoClassDefFoundError, an Error that handlers for
           // ObjectRepositoryException do not catch.
           throw new NoClassDefFoundError(cnfe.getMessage());
      }
   }
}
