/*
 * Describes how one database dialect persists entity fields: a table from Java type names to SQL
 * column types, SQL function templates, keywords for null, not-null and primary-key, reserved
 * words that may not serve as field names, and capability flags. An instance is built in one of
 * three ways: from built-in defaults, from JDBC metadata read over a container connection, or by
 * parsing a database-schema XML element. Every route calls resetDefaults and then initDefaultTypes
 * before anything else. getSqlTypeName(Class) maps a field class onto a type-name key and looks
 * that key up in the table. writeXml emits the element that the Node constructor reads back.
 */
package com.dorbevel.server.ejb.database;

import com.dorbevel.XmlWritable;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseSchema
  extends AbstractDescribable
  implements XmlWritable
{
  /**
   * When false, disallowed field names are stored and looked up in lower case; the Node
   * constructor settles this flag before it processes disallowed-field children.
   */
  private boolean caseSensitive;
  /**
   * Maps Java type names to SQL column type text; the value '[none]' marks a type the database
   * cannot persist, which getSqlTypeName then rejects.
   */
  private Properties types;
  /**
   * False unless an XML use-brackets attribute says 'true'; the JDBC constructor never sets it.
   */
  private boolean useBrackets;
  public boolean supportsExists;
  public boolean supportsSelectSources;
  /**
   * This and the following function fields are SQL templates with numbered placeholders such as
   * {1}; writeXml emits each one only when it is not the very default constant object.
   */
  private String stringLengthFunction;
  private String absFunction;
  private String substringFunction;
  private String substringThreeArgFunction;
  private String modulusFunction;
  private String locateFunction;
  private String locateThreeArgFunction;
  private String squareRootFunction;

  protected boolean supportsBooleanType;

  /**
   * Keyword texts for null, not-null and primary-key, defaulting to 'null', 'not null' and
   * 'primary key' and replaceable by XML attributes.
   */
  private String nullName;
  private String notNullName;
  private String primaryKeyName;
  /**
   * Null until the first addDisallowedField call, so getDisallowedFields may return null.
   */
  private Set    disallowedFields;
  /**
   * Zero unless set from JDBC metadata or XML; writeXml omits it at zero.
   */
  private int    maxTableNameLength;

  // Lazily loaded classes used by getSqlTypeName(Class)
  static Class entityContextClass;
  static Class stringClass;
  static Class charArrayClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  static Class byteClass;
  static Class booleanClass;
  static Class shortClass;
  static Class characterClass;
  static Class utilDateClass;
  static Class internetAddressClass;
  static Class sqlDateClass;
  static Class timestampClass;
  static Class sqlTimeClass;
  static Class localeClass;
  static Class bigIntegerClass;
  static Class bigDecimalClass;
  static Class blobClass;
  static Class clobClass;
  
  /**
   * Fills the table with fallback mappings; it needs the Properties object that resetDefaults
   * creates, so every constructor calls resetDefaults first, and the JDBC constructor then
   * overwrites entries for types the driver reports.
   */
  protected void initDefaultTypes()
  {
    this.types.put("java.lang.String", "varchar (255)");
    this.types.put("int", "integer");
    this.types.put("long", "integer");
    this.types.put("float", "float");
    this.types.put("double", "double precision");
    this.types.put("byte", "smallint");
    this.types.put("boolean", "bit");
    this.types.put("short", "integer");
    this.types.put("char", "char");
    this.types.put("java.util.Date", "datetime");
    this.types.put("java.util.Locale","varchar (5)");
    this.types.put("java.sql.Date", "date");
    this.types.put("java.sql.Clob", "clob");
    this.types.put("java.sql.Blob", "blob");
    this.types.put("java.sql.Timestamp", "timestamp");
    this.types.put("javax.mail.internet.InterenetAddress", "varchar (127)");
    this.types.put("java.math.BigInteger", "varchar (100)");
    this.types.put("java.io.Serializable", "longvarbinary");
  }
  
  public void setTypeMapping(String javaName, String sqlName)
  {
    // Null, empty or any-case '[none]' all store the same '[none]' literal, the object
    // getSqlTypeName compares against by reference; for example setTypeMapping("java.sql.Blob",
    // "") makes later Blob lookups throw InstantiationException.
    if (sqlName==null || sqlName.equals("") || sqlName.equalsIgnoreCase("[none]"))
      this.types.put(javaName, "[none]");
    else
      this.types.put(javaName, sqlName);
  }
  
  public String getSqlTypeName(String javaName)
    throws InstantiationException
  {
    // Returns null when the name has no entry, which the Class overload uses to fall back to the
    // Serializable mapping.
    Object type = this.types.getProperty(javaName);
    // Compared by reference, so only the marker stored by setTypeMapping triggers the exception.
    if (type == "[none]")
      throw new InstantiationException("The database named " + this.getName() + " does not handle persisting values of type " + javaName);
    
    return (String) type;
  }
  
  public String getSqlTypeName(Class t)
    throws InstantiationException
  {
    // Checks run in a fixed order: each wrapper or library class is resolved on first need through
    // loadClass, and each primitive shares a key with its wrapper, so both int.class and Integer
    // resolve through 'int'. Resolving EntityContext or InternetAddress needs those classes on the
    // class path, otherwise loadClass throws NoClassDefFoundError.
    if (entityContextClass==null)
      entityContextClass = loadClass("[Ljavax.ejb.EntityContext;", false);

    // The EntityContext type yields null rather than a column type.
    if (t == entityContextClass)
      return null;
    
    if (stringClass==null)
      stringClass = loadClass("[Ljava.lang.String;", false);
    if (t == stringClass)
      return getSqlTypeName("java.lang.String");
    
    if (charArrayClass==null)
      charArrayClass = loadClass("[C", true);
    if (t == charArrayClass)
      return getSqlTypeName("java.lang.String");
      
    if (t == int.class)
      return getSqlTypeName("int");
    
    if (integerClass==null)
      integerClass = loadClass("[Ljava.lang.Integer;", false);
    if (t == integerClass)
      return getSqlTypeName("int");
    
    if (t == long.class)
      return getSqlTypeName("long");
    
    if (longClass==null)
      longClass = loadClass("[Ljava.lang.Long;", false);
    if (t == longClass)
      return getSqlTypeName("long");
    
    if (t == float.class)
      return getSqlTypeName("float");
    
    if (floatClass==null)
      floatClass = loadClass("[Ljava.lang.Float;", false);
    if (t == floatClass)
      return getSqlTypeName("float");

    if (t == double.class)
      return getSqlTypeName("double");

    if (doubleClass==null)
      doubleClass = loadClass("[Ljava.lang.Double;", false);
    if (t == doubleClass)
      return getSqlTypeName("double");

    if (t == byte.class)
      return getSqlTypeName("byte");
    
    if (byteClass==null)
      byteClass = loadClass("[Ljava.lang.Byte;", false);
    if (t == byteClass)
      return getSqlTypeName("byte");

    if (t == boolean.class)
      return getSqlTypeName("boolean");
    
    if (booleanClass==null)
      booleanClass = loadClass("[Ljava.lang.Boolean;", false);
    if (t == booleanClass)
      return getSqlTypeName("boolean");

    if (t == short.class)
      return getSqlTypeName("short");

    if (shortClass==null)
      shortClass = loadClass("[Ljava.lang.Short;", false);
    if (t == shortClass)
      return getSqlTypeName("short");

    if (t == char.class)
      return getSqlTypeName("char");

    if (characterClass==null)
      characterClass = loadClass("[Ljava.lang.Character;", false);
    if (t == characterClass)
      return getSqlTypeName("char");

    if (utilDateClass==null)
      utilDateClass = loadClass("[Ljava.util.Date;", false);
    if (t == utilDateClass)
      return getSqlTypeName("java.util.Date");

    if (internetAddressClass==null)
      internetAddressClass = loadClass("[Ljavax.mail.internet.InternetAddress;", false);
    // The key matches the spelling used by initDefaultTypes and the JDBC constructor.
    if (t == internetAddressClass)
      return getSqlTypeName("javax.mail.internet.InterenetAddress");

    if (sqlDateClass==null)
      sqlDateClass = loadClass("[Ljava.sql.Date;", false);
    if (t == sqlDateClass)
      return getSqlTypeName("java.sql.Date");

    if (timestampClass==null)
      timestampClass = loadClass("[Ljava.sql.Timestamp;", false);
    if (t == timestampClass)
      return getSqlTypeName("java.sql.Timestamp");

    if (sqlTimeClass==null)
      sqlTimeClass = loadClass("[Ljava.sql.Time;", false);
    if (t == sqlTimeClass)
      return getSqlTypeName("java.sql.Time");

    if (localeClass==null)
      localeClass = loadClass("[Ljava.util.Locale;", false);
    if (t == localeClass)
      return getSqlTypeName("java.util.Locale");

    if (bigIntegerClass==null)
      bigIntegerClass = loadClass("[Ljava.math.BigInteger;", false);
    if (t == bigIntegerClass)
      return getSqlTypeName("java.math.BigInteger");
    
    if (bigDecimalClass==null)
      bigDecimalClass = loadClass("[Ljava.math.BigDecimal;", false);
    if (t == bigDecimalClass)
      return getSqlTypeName("java.math.BigDecimal");
    
    if (blobClass==null)
      blobClass = loadClass("[Ljava.sql.Blob;", false);
    if (t == blobClass)
      return getSqlTypeName("java.sql.Blob");
    
    if (clobClass==null)
      clobClass = loadClass("[Ljava.sql.Clob;", false);
    if (t == clobClass)
      return getSqlTypeName("java.sql.Clob");
    
    // Any other class is looked up by its full name, so a setTypeMapping entry for a custom class
    // is found here; with no entry the class falls back to the serializable mapping, either
    // 'longvarbinary' or whatever the driver reported for LONGVARBINARY or JAVA_OBJECT.
    String result = getSqlTypeName(t.getName());
    if (result != null)
      return result;
    
    return getSqlTypeName("java.io.Serializable");
  }
  
  public String getNullName()
  {
    return this.nullName;
  }
  
  public String getNotNullName()
  {
    return this.notNullName;
  }
  
  public String getPrimaryKeyName()
  {
    return this.primaryKeyName;
  }
  
  public void addDisallowedField(String field)
  {
    // Null names are rejected here, while isFieldAllowed treats a null name as allowed.
    if (field == null)
      throw new NullPointerException("name was null");

    if (this.disallowedFields == null)
      this.disallowedFields = new HashSet();
    
    // Case folding happens at insertion: with caseSensitive false, 'SELECT' is stored as 'select',
    // and isFieldAllowed("Select") then returns false.
    this.disallowedFields.add(this.caseSensitive ? field : field.toLowerCase());
  }
  
  public boolean isFieldAllowed(String field)
  {
    // With no disallowed set yet, every name is allowed.
    if (this.disallowedFields == null)
      return true;
      
    if (field == null)
      return true;
    
    return !this.disallowedFields.contains(caseSensitive ? field : field.toLowerCase());
  }
  
  /**
   * Writes a database-schema element whose attribute and child names are the ones the Node
   * constructor parses, so the output can be read back.
   */
  public void writeXml(PrintWriter pw, String indent)
  {
    pw.print(indent + "<database-schema");

    if (getName() != null)
      pw.print(" name=\"" + XMLUtils.escapeXml(getName()) + '"');
    
    if (this.primaryKeyName != null)
      pw.print(" primary-key=\"" + XMLUtils.escapeXml(this.primaryKeyName) + '"');
    
    if (this.nullName != null)
      pw.print(" null=\"" + XMLUtils.escapeXml(this.nullName) + '"');

    if (this.notNullName != null)
      pw.print(" not-null=\"" + XMLUtils.escapeXml(this.notNullName) + '"');

    // JDBC reports zero when there is no limit or the limit is unknown, and zero is also the unset
    // value, so the attribute is omitted then.
    if (this.maxTableNameLength > 0)
      pw.print(" max-table-name-length=\"" + this.maxTableNameLength + '"');
    
    // These checks compare references, not text: a template read from XML is a distinct object and
    // is written even if it equals the default, and the substring fields start as 'substr' forms
    // from resetDefaults rather than these constants, so they are written as well.
    if (this.stringLengthFunction != DEFAULT_STRING_LENGTH_FUNCTION)
      pw.print(" string-length-function=\"" + XMLUtils.escapeXml(this.stringLengthFunction) + '"');

    if (this.absFunction != DEFAULT_ABS_FUNCTION)
      pw.print(" abs-function=\"" + XMLUtils.escapeXml(this.absFunction) + '"');

    if (this.substringFunction != DEFAULT_SUBSTRING_FUNCTION)
      pw.print(" substring-function=\"" + XMLUtils.escapeXml(this.substringFunction) + '"');

    if (this.substringThreeArgFunction != DEFAULT_SUBSTRING_THREEARG_FUNCTION)
      pw.print(" substring-threearg-function=\"" + XMLUtils.escapeXml(this.substringThreeArgFunction) + '"');

    if (this.modulusFunction != DEFAULT_MODULUS_FUNCTION)
      pw.print(" modulus-function=\"" + XMLUtils.escapeXml(this.modulusFunction) + '"');

    if (this.locateFunction != DEFAULT_LOCATE_FUNCTION)
      pw.print(" locate-function=\"" + XMLUtils.escapeXml(this.locateFunction) + '"');

    if (this.locateThreeArgFunction != DEFAULT_LOCATE_THREEARG_FUNCTION)
      pw.print(" locate-threearg-function=\"" + XMLUtils.escapeXml(this.locateThreeArgFunction) + '"');

    if (this.squareRootFunction != DEFAULT_SQUARE_ROOT_FUNCTION)
      pw.print(" square-root-function=\"" + XMLUtils.escapeXml(this.squareRootFunction) + '"');

    // Flags written in only one state rely on the reader's default for the other: case-sensitive,
    // supports-exists and supports-boolean-type default to true, supports-select-sources to false.
    pw.print(" use-brackets=\"" + this.useBrackets + '"');

    if (!this.caseSensitive)
      pw.print(" case-sensitive=\"false\"");
    
    if (!this.supportsExists)
      pw.print(" supports-exists=\"false\"");
    
    if (this.supportsSelectSources)
      pw.print(" supports-select-sources=\"true\"");
    
    if (!this.supportsBooleanType)
      pw.print(" supports-boolean-type=\"false\"");
    
    pw.println(">");
    
    if (getDescription() != null)
      pw.print(indent + "<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
    
    // The mappings go out as type-mapping children via XMLUtils, using the same 'type' and 'name'
    // attribute names the Node constructor reads.
    XMLUtils.writeAttributeMap(this.types,
                  "type-mapping",
                  pw,
                  "type",
                  "name",
                  indent + '\t');
    
    if (this.disallowedFields != null)
    {
      // Names are written as stored, already lower-cased when caseSensitive is false.
      for (Iterator i = this.disallowedFields.iterator(); i.hasNext();)
        pw.println(indent + "\t<disallowed-field name=\"" +
                   XMLUtils.escapeXml(i.next().toString()) + "\" />");
    }
    
    pw.print(indent + "</database-schema>");
  }

  public int getMaxTableNameLength()
  {
    return this.maxTableNameLength;
  }

  public boolean isUseBrackets()
  {
    return this.useBrackets;
  }

  public String toString()
  {
    return "Database schema: " + this.getName();
  }

  public String getStringLengthFunction()
  {
    return this.stringLengthFunction;
  }

  public String getAbsFunction()
  {
    return this.absFunction;
  }

  public String getSubstringFunction()
  {
    return this.substringFunction;
  }

  public String getSubstringThreeArgFunction()
  {
    return this.substringThreeArgFunction;
  }

  public String getLocateFunction()
  {
    return this.locateFunction;
  }

  public String getLocateThreeArgFunction()
  {
    return this.locateThreeArgFunction;
  }

  /**
   * Returns the set held by this object, or null if nothing was ever disallowed.
   */
  public Set getDisallowedFields()
  {
    return this.disallowedFields;
  }

  public boolean isSupportsExists()
  {
    return this.supportsExists;
  }

  public boolean isSupportsSelectSources()
  {
    return this.supportsSelectSources;
  }

  public String getSquareRootFunction()
  {
    return this.squareRootFunction;
  }

  public boolean isSupportsBooleanType()
  {
    return this.supportsBooleanType;
  }

  /**
   * Default templates; writeXml identifies a default by reference to these constants.
   */
  private static final String DEFAULT_STRING_LENGTH_FUNCTION
    = "length({1})";

  private static final String DEFAULT_ABS_FUNCTION
    = "abs({1})";

  private static final String DEFAULT_SUBSTRING_FUNCTION
    = "substring({1}, {2})";

  private static final String DEFAULT_SUBSTRING_THREEARG_FUNCTION
    = "substring({1}, {2}, {3})";

  private static final String DEFAULT_MODULUS_FUNCTION
    = "mod({1}, {2})";
  
  private static final String DEFAULT_LOCATE_FUNCTION
    = "locate({1}, {2})";

  private static final String DEFAULT_LOCATE_THREEARG_FUNCTION
    = "locate({1}, {2}, {3})";

  private static final String DEFAULT_SQUARE_ROOT_FUNCTION
    = "sqrt({1})";
  
  /**
   * Sets the baseline flags, templates and keywords and creates the empty types table that
   * initDefaultTypes fills; useBrackets, maxTableNameLength and disallowedFields keep their Java
   * defaults of false, zero and null.
   */
  private final void resetDefaults()
  {
    this.caseSensitive = true;
    this.types = new Properties();
    this.supportsExists = true;
    this.supportsSelectSources = false;
    this.stringLengthFunction = DEFAULT_STRING_LENGTH_FUNCTION;
    this.absFunction = DEFAULT_ABS_FUNCTION;
    this.substringFunction = "substr({1}, {2})";
    this.substringThreeArgFunction = "substr({1}, {2}, {3})";
    this.modulusFunction = DEFAULT_MODULUS_FUNCTION;
    this.locateFunction = DEFAULT_LOCATE_FUNCTION;
    this.locateThreeArgFunction = DEFAULT_LOCATE_THREEARG_FUNCTION;
    this.squareRootFunction = DEFAULT_SQUARE_ROOT_FUNCTION;
    this.supportsBooleanType = true;
    this.nullName = "null";
    this.notNullName = "not null";
    this.primaryKeyName = "primary key";
  }
  
  /**
   * Resolves a class from a JVM array descriptor: with forComponentType false it returns the
   * element class, e.g. '[Ljava.lang.Integer;' gives Integer, and with true it returns the array
   * class itself, e.g. '[C' gives char[]. A missing class becomes NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean forComponentType)
  {    
    try
    {
      Class result = Class.forName(name);  
      return forComponentType ? result : result.getComponentType();
    }
    catch (ClassNotFoundException cn)
    {
      throw new NoClassDefFoundError(cn.getMessage());
    }
  }


  /**
   * Starts from the built-in defaults and refines them from the driver's metadata; a SQLException
   * during that phase is swallowed, so the object still builds with whatever was read before the
   * failure.
   */
  public DatabaseSchema(DataSourceConnectionContainer dscc, String name)
    throws RemoteException, SQLException
  {
    resetDefaults();
    setName(name);
    this.initDefaultTypes();
    
    DataSourceConnection dsc = dscc.getConnection();
    Connection c = dsc.getConnection();
    try
    {
      DatabaseMetaData dmd = c.getMetaData();
      
      this.maxTableNameLength = dmd.getMaxTableNameLength();
      
      String kw = dmd.getSQLKeywords();
      if (kw != null)
      {
        // Driver keywords become disallowed field names; they are added while caseSensitive still
        // holds its default true, so they keep the driver's spelling, e.g. 'ABORT,ACCEPT' adds
        // 'ABORT' and 'ACCEPT'.
        StringTokenizer st = new StringTokenizer(kw, " ,.:\n\r\t");
        while (st.hasMoreElements())
          addDisallowedField(st.nextToken());
      }
      
      ResultSet types = dmd.getTypeInfo();
      try
      {
      // Each reported type overwrites the mapping for its Java keys, so when several rows share a
      // DATA_TYPE the last one wins.
      while (types.next())
      {
        short typeNo = types.getShort("DATA_TYPE");
        String typeName = types.getString("TYPE_NAME");
        
        switch (typeNo)
        {
          case java.sql.Types.BIT:
            this.types.put("boolean", typeName);
            break;
          
          case java.sql.Types.SMALLINT:
            this.types.put("byte", typeName);
            break;
          
          // INTEGER is applied to short only, while BIGINT below covers both int and long.
          case java.sql.Types.INTEGER:
            this.types.put("short", typeName);
            break;
          
          case java.sql.Types.BIGINT:
            this.types.put("int", typeName);
            this.types.put("long", typeName);
            break;
          
          case java.sql.Types.FLOAT:
            this.types.put("float", typeName);
            break;
          
          case java.sql.Types.DOUBLE:
            this.types.put("double", typeName);
            break;
          
          case java.sql.Types.DECIMAL:
            this.types.put("java.math.BigDecimal", typeName);
            break;
          
          case java.sql.Types.CHAR:
            this.types.put("char", typeName);
            break;
          
          case java.sql.Types.VARCHAR:
            // VARCHAR rows get a length appended per Java type, e.g. a 'VARCHAR' row yields
            // 'VARCHAR(255)' for strings and 'VARCHAR(5)' for locales.
            this.types.put("java.lang.String", typeName+"(255)");
            this.types.put("java.util.Locale", typeName+"(5)");
            this.types.put("java.math.BigInteger", typeName+"(100)");
            this.types.put("javax.mail.internet.InterenetAddress", typeName+"(127)");
            break;
          
          // One TIMESTAMP type serves all three date types.
          case java.sql.Types.TIMESTAMP:
            this.types.put("java.util.Date", typeName);
            this.types.put("java.sql.Date", typeName);
            this.types.put("java.sql.Timestamp", typeName);
            break;
          
          case java.sql.Types.LONGVARBINARY:
            this.types.put("java.io.Serializable", typeName);
            break;
            
          case java.sql.Types.JAVA_OBJECT:
            this.types.put("java.io.Serializable", typeName);
            break;
          
          case java.sql.Types.BLOB:
            this.types.put("java.sql.Blob", typeName);
            break;
          
          case java.sql.Types.CLOB:
            this.types.put("java.sql.Clob", typeName);
            break;
        }
      }
      }
      finally
      {
        // Closes the type result set even if reading a row fails.
        types.close();
      }
      
      c.commit();
    }
    catch (SQLException se)
    {
      // Types not detected keep their default mappings
    }
    // Reached after success or a swallowed SQLException, so the connection obtained above is
    // closed in both cases.
    dsc.close(false);
  }
  
  /**
   * Builds a schema with only the built-in defaults and no database access.
   */
  public DatabaseSchema(String name)
  {
    resetDefaults();
    setName(name);
    this.initDefaultTypes();
  }

  /**
   * Parses a database-schema element: attributes first, then children, so case-sensitive is
   * settled before disallowed fields are stored; defaultName applies unless a name attribute
   * overrides it, and any unrecognised attribute throws InstantiationException.
   */
  public DatabaseSchema(Node n, String defaultName)
    throws InstantiationException
  {
    resetDefaults();
    this.initDefaultTypes();
    
    setName(defaultName);
    
    NamedNodeMap a = n.getAttributes();
    if (a != null)
      for (int i=0; i<a.getLength(); i++)
      {
        Node nn = a.item(i);
        String name = nn.getNodeName();
        String value = nn.getNodeValue();

        // use-brackets and supports-select-sources become true only for 'true'; case-sensitive,
        // supports-exists and supports-boolean-type stay true unless the value is 'false', so 'no'
        // leaves them true.
        if (name.equals("name"))
          setName(value);
        else if (name.equals("not-null"))
          this.notNullName = value;
        else if (name.equals("null"))
          this.nullName = value;
        else if (name.equals("use-brackets"))
          useBrackets = "true".equalsIgnoreCase(value);
        else if (name.equals("case-sensitive"))
          caseSensitive = !"false".equalsIgnoreCase(value);
        else if (name.equals("max-table-name-length"))
          this.maxTableNameLength = XMLUtils.parseIntValue("max-table-name-length", value);
        else if (name.equals("primary-key"))
          this.primaryKeyName = value;
        else if (name.equals("string-length-function"))
          this.stringLengthFunction = value;
        else if (name.equals("abs-function"))
          this.absFunction = value;
        else if (name.equals("substring-function"))
          this.substringFunction = value;
        else if (name.equals("modulus-function"))
          this.modulusFunction = value;
        else if (name.equals("substring-threearg-function"))
          this.substringThreeArgFunction = value;
        else if (name.equals("locate-function"))
          this.locateFunction = value;
        else if (name.equals("locate-threearg-function"))
          this.locateThreeArgFunction = value;
        else if (name.equals("supports-select-sources"))
          supportsSelectSources = "true".equalsIgnoreCase(value);
        else if (name.equals("supports-exists"))
          this.supportsExists = !"false".equalsIgnoreCase(value);
        else if (name.equals("square-root-function"))
          this.squareRootFunction = value;
        else if (name.equals("supports-boolean-type"))
          this.supportsBooleanType = !"false".equalsIgnoreCase(value);
        else
          throw new InstantiationException("Unknown database-schema attribute: '" + name + '\'');
      }
    
    NodeList nodes = n.getChildNodes();
    if (nodes == null)
      return;
    
    for (int i=0; i<nodes.getLength(); i++)
    {
      Node ni = nodes.item(i);
      String name = ni.getNodeName();

      // Child elements with other names, including text and comment nodes, are skipped.
      if (name.equals("type-mapping"))
      {
        String javaName = XMLUtils.getAttribute(ni, "type");
        if (javaName == null)
          throw new InstantiationException("<type-mapping> with missing 'type' attribute");
        
        // A type-mapping without a name attribute passes null, which marks the type as
        // unsupported; e.g. <type-mapping type="java.sql.Clob"/> makes getSqlTypeName for Clob
        // throw.
        setTypeMapping(javaName, XMLUtils.getAttribute(ni,"name"));
      }
      else if (name.equals("disallowed-field"))
      {
        String fname = XMLUtils.getAttribute(ni, "name");
        if (fname == null)
          throw new InstantiationException("disallowed-field with missing 'name' attribute found");
        
        addDisallowedField(this.caseSensitive ? fname : fname.toLowerCase());
      }
      else if (name.equals("description"))
      {
        this.setDescription(XMLUtils.getStringValue(ni));
      }
    }
  }
}
