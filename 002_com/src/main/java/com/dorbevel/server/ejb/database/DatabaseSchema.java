/*
 * Describes the SQL dialect of one database: a table from Java type names to SQL column types,
 * words that can't be used as field names, the null, not-null and primary-key keywords, SQL
 * function templates and feature flags. A schema is built from the JDBC metadata of a live
 * connection, from a database-schema XML element, or from defaults alone; every constructor first
 * seeds the type table with initTypes and then overrides entries. getSqlType(Class) maps a class
 * to a type-name key and getSqlType(String) resolves that key, throwing when the mapping is marked
 * [none]. writeXml writes the settings back in the element form the XML constructor reads.
 */
package com.dorbevel.server.ejb.database;

import com.dorbevel._na;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.sql.Types;

public class DatabaseSchema extends AbstractDescribable implements _na
{
  /**
   * When false, addDisallowedField and isAllowedField lowercase names before storing or looking
   * them up, so 'Select' and 'SELECT' match.
   */
  private boolean caseSensitive = true;

  /**
   * Keys are Java type names (primitive names or fully qualified class names); values are SQL
   * column type text or the sentinel [none] written by addTypeMapping.
   */
  private java.util.Properties types = new java.util.Properties();
  private boolean useBrackets;

  /**
   * Public, and also set from the supports-exists attribute; writeXml emits it only when false.
   */
  public boolean supportsExists = true;

  public boolean supportsSelectSources = false;

  /**
   * Function templates with numbered placeholders {1}, {2} and {3} for arguments; each can be
   * replaced by an XML attribute, and writeXml writes one out only when the field no longer holds
   * its default.
   */
  private String stringLengthFunction = "length({1})";
  private String absFunction = "abs({1})";
  private String substringFunction = "substr({1}, {2})";
  private String substringThreeArgFunction = "substr({1}, {2}, {3})";
  private String locateFunction = "locate({1}, {2})";
  private String locateThreeArgFunction = "locate({1}, {2}, {3})";

  private String squareRootFunction = "sqrt({1})";

  protected boolean supportsBooleanType = true;

  /**
   * Seeds the defaults; every constructor calls this first, so metadata or XML only overwrite
   * entries. No default exists for java.sql.Time or java.math.BigDecimal, so those keys resolve
   * only if metadata or a type-mapping adds them.
   */
  protected void initTypes()
  {
    types.put("java.lang.String", "varchar (255)");
    types.put("int", "integer");
    types.put("long", "integer");
    types.put("float", "float");
    types.put("double", "double precision");
    types.put("byte", "smallint");
    types.put("boolean", "bit");
    types.put("short", "integer");
    types.put("char", "char");
    types.put("java.util.Date", "datetime");
    types.put("java.util.Locale", "varchar (5)");
    types.put("java.sql.Date", "date");
    types.put("java.sql.Clob", "clob");
    types.put("java.sql.Blob", "blob");
    types.put("java.sql.Timestamp", "timestamp");
    types.put("javax.mail.internet.InterenetAddress", "varchar (127)");
    types.put("java.math.BigInteger", "varchar (100)");
    types.put("java.io.Serializable", "longvarbinary");
  }

  /**
   * Column constraint keywords handed out by the getters; the XML attributes null, not-null and
   * primary-key replace them.
   */
  private String nullName = "null";
  private String notNullName = "not null";

  private String primaryKeyName = "primary key";

  private java.util.Set disallowedFields;

  /**
   * Stays 0 when neither metadata nor XML sets it; writeXml emits it only when it is above 0.
   */
  private int maxTableNameLength;

  public DatabaseSchema( DataSourceConnectionContainer connectionContainer, String databaseName )
    throws java.rmi.RemoteException, java.sql.SQLException
  {
    this.setName( databaseName );
    initTypes();

    DataSourceConnection connection = connectionContainer.getConnection();
    java.sql.Connection conn = connection.getConnection();

    try
    {
      java.sql.DatabaseMetaData meta = conn.getMetaData();

      this.maxTableNameLength = meta.getMaxTableNameLength();

      // add the disalowed fiels
      String keywords = meta.getSQLKeywords();

      if ( keywords != null )
      {
        // Splits the driver's comma-separated keyword list, also breaking on spaces, periods,
        // colons and line breaks.
        java.util.StringTokenizer strtok = new java.util.StringTokenizer( keywords, " ,.:\n\r\t" );

        // caseSensitive still holds its default true here, so keywords are stored as the driver
        // spells them.
        while ( strtok.hasMoreElements() )
          this.addDisallowedField( strtok.nextToken() );
      }

      // add the database/java translations

      java.sql.ResultSet rs = meta.getTypeInfo();

      // Each row names one SQL type. When several rows share a DATA_TYPE, the last one wins
      // because each put overwrites; a VARCHAR row named varchar2 turns the String mapping into
      // varchar2(255).
      while ( rs.next() )
      {
        short sqlType = rs.getShort( "DATA_TYPE" );
        String name = rs.getString( "TYPE_NAME" );

        switch ( sqlType )
        {
          case Types.VARCHAR:
            types.put( "java.lang.String", name + "(255)" );
            types.put( "java.util.Locale", name + "(5)" );
            types.put( "java.math.BigInteger", name + "(100)" );
            types.put( "javax.mail.internet.InterenetAddress", name + "(127)" );
            break;

          // Java int and long both take the driver's BIGINT name, while INTEGER goes to short and
          // SMALLINT to byte, so each Java type gets a column at least as wide as its range.
          case Types.BIGINT:
            types.put( "int", name );
            types.put( "long", name );
            break;

          case Types.FLOAT:
            types.put( "float", name );
            break;

          case Types.DOUBLE:
            types.put( "double", name );
            break;

          case Types.LONGVARBINARY:
          case Types.JAVA_OBJECT:
            types.put( "java.io.Serializable", name );
            break;

          case Types.CHAR:
            types.put( "char", name );
            break;

          // All three date keys take the TIMESTAMP name, replacing the datetime, date and
          // timestamp defaults.
          case Types.TIMESTAMP:
            types.put( "java.util.Date", name );
            types.put( "java.sql.Date", name );
            types.put( "java.sql.Timestamp", name );
            break;

          case Types.CLOB:
            types.put( "java.sql.Clob", name );
            break;

          case Types.BLOB:
            types.put( "java.sql.Blob", name );
            break;

          case Types.DECIMAL:
            types.put( "java.math.BigDecimal", name );
            break;

          case Types.SMALLINT:
            types.put( "byte", name );
            break;

          case Types.INTEGER:
            types.put( "short", name );
            break;

          case Types.BIT:
            types.put( "boolean", name );
            break;
        }
      }

      rs.close();
      conn.commit();
    }
    catch( java.sql.SQLException e )
    {
    }

    // Also reached after an SQLException in the try block, which is caught and dropped, leaving
    // whichever mappings were loaded before it.
    connection.close( false );
  }

  /**
   * Defaults-only schema: maxTableNameLength stays 0 and no fields are disallowed.
   */
  public DatabaseSchema( String databaseName )
  {
    this.setName( databaseName );
    initTypes();
  }

  /**
   * Attributes are applied in document order, then child elements. Because all attributes are
   * handled before any child, the final case-sensitive setting governs how disallowed-field names
   * are stored. An unrecognized attribute aborts construction with InstantiationException, whereas
   * unknown child nodes, including text nodes, are skipped.
   */
  public DatabaseSchema( org.w3c.dom.Node datasource, String databaseName )
    throws InstantiationException
  {
    initTypes();
    this.setName( databaseName );
    org.w3c.dom.NamedNodeMap attributes = datasource.getAttributes();

    if ( attributes != null )
    {
      for ( int i = 0; i < attributes.getLength(); i++ )
      {
        org.w3c.dom.Node attr = attributes.item( i );
        String attributeName = attr.getNodeName();

        String attributeValue = attr.getNodeValue();

        // use-brackets and supports-select-sources turn on only for 'true' in any case;
        // case-sensitive, supports-exists and supports-boolean-type stay on for anything but
        // 'false'.
        if ( attributeName.equals( "name" ) )
          this.setName( attributeValue );
        else if ( attributeName.equals( "not-null" ) )
          this.notNullName = attributeValue;
        else if ( attributeName.equals( "null" ) )
          this.nullName = attributeValue;
        else if ( attributeName.equals( "use-brackets" ) )
          this.useBrackets = "true".equalsIgnoreCase( attributeValue );
        else if ( attributeName.equals( "case-sensitive" ) )
          this.caseSensitive = !"false".equalsIgnoreCase( attributeValue );
        else if ( attributeName.equals( "max-table-name-length" ) )
          this.maxTableNameLength = XMLUtils._job( "max-table-name-length", attributeValue );
        else if ( attributeName.equals( "primary-key" ) )
          this.primaryKeyName = attributeValue;
        else if ( attributeName.equals( "string-length-function" ) )
          this.stringLengthFunction = attributeValue;
        else if ( attributeName.equals( "abs-function" ) )
          this.absFunction = attributeValue;
        else if ( attributeName.equals( "substring-function" ) )
          this.substringFunction = attributeValue;
        else if ( attributeName.equals( "substring-threearg-function" ) )
          this.substringThreeArgFunction = attributeValue;
        else if ( attributeName.equals( "locate-function" ) )
          this.locateFunction = attributeValue;
        else if ( attributeName.equals( "locate-threearg-function" ) )
          this.locateThreeArgFunction = attributeValue;
        else if ( attributeName.equals( "supports-select-sources" ) )
          this.supportsSelectSources = "true".equalsIgnoreCase( attributeValue );
        else if ( attributeName.equals( "supports-exists" ) )
          this.supportsExists = !"false".equalsIgnoreCase( attributeValue );
        else if ( attributeName.equals( "square-root-function" ) )
          this.squareRootFunction = attributeValue;
        else if ( attributeName.equals( "supports-boolean-type" ) )
          this.supportsBooleanType = !"false".equalsIgnoreCase( attributeValue );
        else
          throw new InstantiationException( "Unknown database-schema attribute: '" + attributeName + "'" );
      }
    }

    org.w3c.dom.NodeList list = datasource.getChildNodes();

    if ( list != null )
    {
      for ( int i = 0; i < list.getLength(); i++ )
      {
        org.w3c.dom.Node node = list.item( i );

        String nodeName = node.getNodeName();

        if ( nodeName.equals( "type-mapping" ) )
        {
          // A type-mapping with no name, an empty name or a name of [none] marks the type as
          // unsupported through addTypeMapping.
          String type = XMLUtils._gc( node, "type" );

          if ( type == null )
            throw new InstantiationException( "<type-mapping> with missing 'type' attribute" );

          String name = XMLUtils._gc( node, "name" );

          this.addTypeMapping( type, name );
        }
        else if ( nodeName.equals( "disallowed-field" ) )
        {
          String name = XMLUtils._gc( node, "name" );

          if ( name == null )
            throw new InstantiationException( "disallowed-field with missing 'name' attribute found" );

          // addDisallowedField applies the same lowercasing again, so either way a single entry
          // results.
          this.addDisallowedField( caseSensitive ? name : name.toLowerCase() );
        }
        else if ( nodeName.equals( "description" ) )
        {
          this.setDescription( XMLUtils.getStringValue( node ) );
        }
      }
    }
  }

  /**
   * Normalizes every way of saying unsupported (null, empty, or [none] in any case) to the exact
   * literal [none], which getSqlType(String) tests for by identity.
   */
  public void addTypeMapping( String type, String sqlString )
  {
    if ( sqlString != null && !sqlString.equals( "" ) && !sqlString.equalsIgnoreCase( "[none]" ) )
      types.put( type, sqlString );
    else
      types.put( type, "[none]" );
  }

  /**
   * Returns null for a type name with no entry at all, and throws only when the entry is the
   * [none] literal stored by addTypeMapping. The == test matches because string literals are
   * interned: after addTypeMapping("java.sql.Blob", null), looking up java.sql.Blob throws.
   */
  public String getSqlType( String javaType )
    throws InstantiationException
  {
    String result = types.getProperty( javaType );

    if ( result == "[none]" )
      throw new InstantiationException( "The database named " + this.getName() + " does not handle persisting values of type " + javaType );

    return result;
  }

  /**
   * Checks run in a fixed order, each resolving its class once through classForName and caching it
   * in a static field. The first check loads javax.ejb.EntityContext, so every call needs that
   * class to be loadable or gets NoClassDefFoundError. EntityContext yields null; String and
   * char[] share the String mapping; each wrapper class shares its primitive's key.
   */
  public String getSqlType( Class c )
    throws InstantiationException
  {
    /**
     * EntityContext
     */
    if ( c == ( entityContextClass == null ? ( entityContextClass = classForName( "javax.ejb.EntityContext" ) ) : entityContextClass ) )
      return null;

    if ( c == ( stringClass == null ? ( stringClass = classForName( "java.lang.String" ) ) : stringClass ) ||

        c == ( charArrayClass == null ? ( charArrayClass = classForName( "[C" ) ) : charArrayClass ) )
      return getSqlType( "java.lang.String" );

    /**
     * Integers.
     */
    if ( c == int.class ||

        c == ( integerClass == null ? ( integerClass = classForName( "java.lang.Integer" ) ) : integerClass ) )
    {
      return getSqlType( "int" );
    }

    /**
     * Long
     */
    if ( c == long.class ||

        c == ( longClass == null ? ( longClass = classForName( "java.lang.Long" ) ) : longClass ) )
    {
      return getSqlType( "long" );
    }

    /**
     * Float
     */
    if ( c == float.class ||

        c == ( floatClass == null ? ( floatClass = classForName( "java.lang.Float" ) ) : floatClass ) )
    {
      return getSqlType( "float" );
    }

    /**
     * Double
     */
    if ( c == double.class ||

        c == ( doubleClass == null ? ( doubleClass = classForName( "java.lang.Double" ) ) : doubleClass ) )
    {
      return getSqlType( "double" );
    }

    /**
     * Byte
     */
    if ( c == byte.class ||

        c == ( byteClass == null ? ( byteClass = classForName( "java.lang.Byte" ) ) : byteClass ) )
    {
      return getSqlType( "byte" );
    }

    /**
     * Boolean
     */
    if ( c == boolean.class ||

        c == ( booleanClass == null ? ( booleanClass = classForName( "java.lang.Boolean" ) ) : booleanClass ) )
    {
      return getSqlType( "boolean" );
    }

    /**
     * Short
     */
    if ( c == short.class ||

        c == ( shortClass == null ? ( shortClass = classForName( "java.lang.Short" ) ) : shortClass ) )
    {
      return getSqlType( "short" );
    }

    /**
     * Character
     */
    if ( c == char.class ||

        c == ( characterClass == null ? ( characterClass = classForName( "java.lang.Character" ) ) : characterClass ) )
    {
      return getSqlType( "char" );
    }

    /**
     * Date
     */
    if ( c == ( dateClass == null ? ( dateClass = classForName( "java.util.Date" ) ) : dateClass ) )
    {
      return getSqlType( "java.util.Date" );
    }

    // Resolves to the key spelled exactly as in initTypes and the VARCHAR branch, so those three
    // spellings must stay in agreement.
    if ( c == ( internetAddressClass == null ? ( internetAddressClass = classForName( "javax.mail.internet.InternetAddress" ) ) : internetAddressClass ) )
    {
      return getSqlType( "javax.mail.internet.InterenetAddress" );
    }

    /**
     * sql date
     */
    if ( c == ( sqlDateClass == null ? ( sqlDateClass = classForName( "java.sql.Date" ) ) : sqlDateClass ) )
    {
      return getSqlType( "java.sql.Date" );
    }

    if ( c == ( timestampClass == null ? ( timestampClass = classForName( "java.sql.Timestamp" ) ) : timestampClass ) )
    {
      return getSqlType( "java.sql.Timestamp" );
    }

    if ( c == ( sqlTimeClass == null ? ( sqlTimeClass = classForName( "java.sql.Time" ) ) : sqlTimeClass ) )
    {
      // java.sql.Time has no default entry, so this yields null unless a type-mapping element
      // added one.
      return getSqlType( "java.sql.Time" );
    }

    /**
     * Locale
     */
    if ( c == ( localeClass == null ? ( localeClass = classForName( "java.util.Locale" ) ) : localeClass ) )
    {
      return getSqlType( "java.util.Locale" );
    }

    if ( c == ( bigIntegerClass == null ? ( bigIntegerClass = classForName( "java.math.BigInteger" ) ) : bigIntegerClass ) )
    {
      return getSqlType( "java.math.BigInteger" );
    }

    if ( c == ( bigDecimalClass == null ? ( bigDecimalClass = classForName( "java.math.BigDecimal" ) ) : bigDecimalClass ) )
    {
      return getSqlType( "java.math.BigDecimal" );
    }

    if ( c == ( blobClass == null ? ( blobClass = classForName( "java.sql.Blob" ) ) : blobClass ) )
    {
      return getSqlType( "java.sql.Blob" );
    }

    if ( c == ( clobClass == null ? ( clobClass = classForName( "java.sql.Clob" ) ) : clobClass ) )
    {
      return getSqlType( "java.sql.Clob" );
    }

    /**
     * Anything else is stored serialized.
     */
    return getSqlType( "java.io.Serializable" );
  }

  public String getNullName()
  {
    return nullName;
  }

  public String getNotNullName()
  {
    return notNullName;
  }

  public String getPrimaryKeyName()
  {
    return primaryKeyName;
  }

  /**
   * Creates the set lazily on the first add; duplicates collapse because it is a HashSet.
   * caseSensitive is read on each call, so names added before it changes keep their earlier form.
   */
  public void addDisallowedField( String fieldName )
  {
    if ( fieldName == null )
    {
      throw new NullPointerException( "name was null" );
    }

    if ( disallowedFields == null )
    {
      disallowedFields = new java.util.HashSet();
    }

    disallowedFields.add( caseSensitive ? fieldName : fieldName.toLowerCase() );
  }

  /**
   * With no set yet, or a null name, every name counts as allowed.
   */
  public boolean isAllowedField( String fieldName )
  {
    if ( disallowedFields == null || fieldName == null )
    {
      return true;
    }

    return !disallowedFields.contains( caseSensitive ? fieldName : fieldName.toLowerCase() );
  }


  /**
   * Emits attributes in the form the XML constructor reads, leaving out most of those still at
   * their defaults, then the description, type mappings and disallowed fields.
   */
  public void writeXml( java.io.PrintWriter out, String indent )
  {
    out.print( indent + "<database-schema" );

    if ( this.getName() != null )
    {
      out.print( " name=\"" + XMLUtils._fz( this.getName() ) + "\"" );
    }

    if ( this.primaryKeyName != null )
    {
      out.print( " primary-key=\"" + XMLUtils._fz( this.primaryKeyName ) + "\"" );
    }

    if ( this.nullName != null )
    {
      out.print( " null=\"" + XMLUtils._fz( this.nullName ) + "\"" );
    }

    if ( this.notNullName != null )
    {
      out.print( " not-null=\"" + XMLUtils._fz( this.notNullName ) + "\"" );
    }

    if ( this.maxTableNameLength > 0 )
      out.print( " max-table-name-length=\"" + maxTableNameLength + "\"" );

    // These != tests compare identity with the default literals, so a template is written whenever
    // the field holds a different String object than that literal, such as one read from XML.
    if ( this.stringLengthFunction != "length({1})" )
      out.print( " string-length-function=\"" + XMLUtils._fz( this.stringLengthFunction ) + "\"" );

    if ( this.absFunction != "abs({1})" )
      out.print( " abs-function=\"" + XMLUtils._fz( this.absFunction ) + "\"" );

    if ( this.substringFunction != "substr({1}, {2})" )
      out.print( " substring-function=\"" + XMLUtils._fz( this.substringFunction ) + "\"" );

    if ( this.substringThreeArgFunction != "substr({1}, {2}, {3})" )
      out.print( " substring-threearg-function=\"" + XMLUtils._fz( this.substringThreeArgFunction ) + "\"" );

    if ( this.locateFunction != "locate({1}, {2})" )
      out.print( " locate-function=\"" + XMLUtils._fz( this.locateFunction ) + "\"" );

    if ( this.locateThreeArgFunction != "locate({1}, {2}, {3})" )
      out.print( " locate-threearg-function=\"" + XMLUtils._fz( this.locateThreeArgFunction ) + "\"" );

    if ( this.squareRootFunction != "sqrt({1})" )
      out.print( " square-root-function=\"" + XMLUtils._fz( this.squareRootFunction ) + "\"" );

    // Written on every call, even when false.
    out.print( " use-brackets=\"" + useBrackets + "\"" );

    if ( !caseSensitive )
      out.print( " case-sensitive=\"false\"" );

    if ( !supportsExists )
      out.print( " supports-exists=\"false\"" );

    if ( supportsSelectSources )
      out.print( " supports-select-sources=\"true\"" );

    if ( !supportsBooleanType)
      out.print(" supports-boolean-type=\"false\"" );

    out.println( ">" );

    if ( this.getDescription() != null )
    {
      // Printed at the outer indent and with no line break after it.
      out.print( indent + "<description>" + XMLUtils._fz( this.getDescription() ) + "</description>" );
    }

    XMLUtils._jmb( types, "type-mapping", out, "type", "name", indent + "\t" );

    if ( disallowedFields != null )
    {
      java.util.Iterator iterator = disallowedFields.iterator();

      // Order follows HashSet iteration, not the order in which names were added.
      while ( iterator.hasNext() )
      {
        out.println( indent + "\t<disallowed-field name=\"" + XMLUtils._fz( iterator.next().toString() ) + "\" />" );
      }
    }

    out.print( indent + "</database-schema>" );
  }

  public int getMaxTableNameLength()
  {
    return maxTableNameLength;
  }

  public boolean isUseBrackets()
  {
    return useBrackets;
  }

  public String toString()
  {
    return "Database schema: " + this.getName();
  }

  public String getStringLengthFunction()
  {
    return stringLengthFunction;
  }

  public String getAbsFunction()
  {
    return absFunction;
  }

  public String getSubstringFunction()
  {
    return substringFunction;
  }

  public String getSubstringThreeArgFunction()
  {
    return substringThreeArgFunction;
  }

  public String getLocateFunction()
  {
    return locateFunction;
  }

  public String getLocateThreeArgFunction()
  {
    return locateThreeArgFunction;
  }

  /**
   * Returns the live set itself, or null before any field has been added.
   */
  public java.util.Set getDisallowedFields()
  {
    return disallowedFields;
  }

  public boolean isSupportsExists()
  {
    return supportsExists;
  }

  public boolean isSupportsSelectSources()
  {
    return supportsSelectSources;
  }

  public String getSquareRootFunction()
  {
    return squareRootFunction;
  }

  public boolean isSupportsBooleanType ()
  {
    return supportsBooleanType;
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so getSqlType(Class) needs no checked
   * handling beyond its InstantiationException.
   */
  private static Class classForName( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

//
// java.lang.Class caches
//

  static Class entityContextClass;
  /**
   * This and the neighbouring Class fields are filled lazily by getSqlType(Class) and shared by
   * all instances; null means the class has not been loaded yet.
   */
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
  static Class dateClass;
  static Class internetAddressClass;
  static Class sqlDateClass;
  static Class timestampClass;
  static Class sqlTimeClass;
  static Class localeClass;
  static Class bigIntegerClass;
  static Class bigDecimalClass;
  static Class blobClass;
  static Class clobClass;

}
