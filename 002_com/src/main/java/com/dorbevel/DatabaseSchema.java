/*
 * Describes one database's SQL dialect for the persistence layer: which SQL column type stores
 * each Java type, which words may not be used as field names, the null, not-null and primary-key
 * clauses, and templates for string and math functions. An instance is filled in one of three
 * ways: from the built-in defaults only, from a live connection's JDBC metadata layered over the
 * defaults, or from a DOM element whose attributes and children override the defaults.
 * getSqlType(Class) reduces a Java class to a mapping key and looks that key up. writeXml emits
 * the settings under the attribute names the DOM constructor reads.
 */
package com.dorbevel;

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
   * By default names are case sensitive, so 'foo' and 'FOO' are different
   * names. When false, names are lower-cased before they are stored or
   * compared.
   */
  private boolean caseSensitive = true;
  
  /**
   * Keys are Java type names (primitive names such as int, or fully qualified class names). Values
   * are SQL type text, or the marker "[none]" for a type this database cannot persist.
   */
  private Properties typeMappings = new Properties();
  private boolean useBrackets;
  public boolean supportsExists = true;     
  public boolean supportsSelectSources = false;
  /**
   * Function templates in which {1}, {2} and {3} mark argument positions; each can be replaced by
   * its own attribute in the DOM constructor.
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
   * Clause texts; the DOM constructor's null, not-null and primary-key attributes replace them.
   */
  private String nullClause = "null";
  private String notNullClause = "not null";
  private String primaryKey = "primary key";
  /**
   * Stays null until the first addDisallowedField call, so getDisallowedFields can return null;
   * entries are already lower-cased when caseSensitive is false.
   */
  private Set disallowedFields;
  /**
   * Zero means no limit was set, and writeXml then omits the attribute; JDBC getMaxTableNameLength
   * also reports 0 when the limit is unknown or absent.
   */
  private int maxTableNameLength;

  public boolean getSupportsExists()
  {
    return supportsExists;
  }
  
  public String getSubstringFunction()
  {
    return substringFunction;
  }

  public String getLocateFunction()
  {
    return locateFunction;
  }

  /**
   * A null name, or no disallowed set at all, counts as allowed. The lookup key is folded the same
   * way addDisallowedField folded the stored names, so with caseSensitive false, 'Select' is
   * rejected once 'select' has been added.
   */
  public boolean isAllowedField(String s)
  {
    if (disallowedFields == null || s == null) return true;
    return !disallowedFields.contains(caseSensitive ? s : s.toLowerCase());
  }

  public String toString()
  {
    String s = "Database schema: " + getName3();
    return s;
  }

  /**
   * Loads the defaults first and then overwrites entries with the type names the driver reports,
   * so any mapping the driver has no matching JDBC type for keeps its default. Driver keywords
   * become disallowed field names; caseSensitive is still true here, so they keep their case. A
   * SQLException stops the scan where it is, keeping whatever was already read, and the connection
   * is closed afterwards either way.
   */
  public DatabaseSchema(DataSourceConnectionContainer datasourcecontainer, String s)
    throws RemoteException, SQLException
  {
    setClassName(s);
    initDefaultTypeMappings();
    DataSourceConnection datasourceconnection = datasourcecontainer.getConnection();
    Connection connection = datasourceconnection.getConnection();
    try {
      final DatabaseMetaData md = connection.getMetaData();
      maxTableNameLength = md.getMaxTableNameLength();
      String sqlKeyWords = md.getSQLKeywords();
      if (sqlKeyWords != null) {
        // Keywords arrive as one comma-separated string; splitting also on spaces, periods, colons
        // and line breaks turns "LIMIT, OFFSET" into the two names LIMIT and OFFSET.
        StringTokenizer st = new StringTokenizer(sqlKeyWords, " ,.:\n\r\t");
        while (st.hasMoreElements()) {
          addDisallowedField(st.nextToken());
        }
      }
      // Rows come in driver order, and a later row for the same key overwrites an earlier one.
      // Both LONGVARBINARY and JAVA_OBJECT rows set java.io.Serializable, so whichever the driver
      // lists last wins.
      ResultSet resultset = md.getTypeInfo();
      try {
      do {
        if (!resultset.next())
          break;
        short dataType = resultset.getShort("DATA_TYPE");
        String s1 = resultset.getString("TYPE_NAME");
        // dataType holds a java.sql.Types code
        switch (dataType) {
          case -7: // BIT
            typeMappings.put("boolean", s1);
            break;

          // int and long both take the BIGINT type name, replacing the default integer.
          case -5: // BIGINT
            typeMappings.put("int", s1);
            typeMappings.put("long", s1);
            break;

          case -4: // LONGVARBINARY
            typeMappings.put("java.io.Serializable", s1);
            break;

          case 1: // CHAR
            typeMappings.put("char", s1);
            break;

          case 3: // DECIMAL
            typeMappings.put("java.math.BigDecimal", s1);
            break;

          // Java short takes the INTEGER type name and byte takes SMALLINT.
          case 4: // INTEGER
            typeMappings.put("short", s1);
            break;

          case 5: // SMALLINT
            typeMappings.put("byte", s1);
            break;

          case 6: // FLOAT
            typeMappings.put("float", s1);
            break;

          case 8: // DOUBLE
            typeMappings.put("double", s1);
            break;

          // VARCHAR needs a length, so one is appended to the driver's name for each Java type. A
          // TYPE_NAME of VARCHAR gives VARCHAR(255) for strings, VARCHAR(5) for locales,
          // VARCHAR(100) for BigInteger and VARCHAR(127) for the InterenetAddress key.
          case 12: // VARCHAR
            typeMappings.put("java.lang.String", s1 + "(255)");
            typeMappings.put("java.util.Locale", s1 + "(5)");
            typeMappings.put("java.math.BigInteger", s1 + "(100)");
            typeMappings.put("javax.mail.internet.InterenetAddress", s1 + "(127)");
            break;

          case 93: // TIMESTAMP
            typeMappings.put("java.util.Date", s1);
            typeMappings.put("java.sql.Date", s1);
            typeMappings.put("java.sql.Timestamp", s1);
            break;

          case 2000: // JAVA_OBJECT
            typeMappings.put("java.io.Serializable", s1);
            break;

          case 2004: // BLOB
            typeMappings.put("java.sql.Blob", s1);
            break;

          case 2005: // CLOB
            typeMappings.put("java.sql.Clob", s1);
            break;
        }
      } while (true);
      } finally {
        resultset.close();
      }
      connection.commit();
    } catch (SQLException ignored) { }
    datasourceconnection.close(false);
  }

  public DatabaseSchema(String s)
  {
    setClassName(s);
    initDefaultTypeMappings();
  }

  /**
   * All attributes are applied before any child element, so case-sensitive is already known when
   * disallowed-field children are stored, whatever order the DOM returns attributes in. The s
   * argument sets the class name first, and a name attribute, if present, replaces it. Any
   * attribute not handled below makes construction fail with InstantiationException.
   */
  public DatabaseSchema(Node node, String s)
    throws InstantiationException
  {
    initDefaultTypeMappings();
    setClassName(s);
    NamedNodeMap namednodemap = node.getAttributes();
    String s4;
    String s5;
    if (namednodemap != null) 
      for (int l = 0; l < namednodemap.getLength(); l++) {
        Node node1 = namednodemap.item(l);
        s4 = node1.getNodeName();
        s5 = node1.getNodeValue();
        if (s4.equals("name")) {
          setClassName(s5);
          continue;
        }
        if (s4.equals("not-null")) {
          notNullClause = s5;
          continue;
        }
        if (s4.equals("null")) {
          nullClause = s5;
          continue;
        }
        // Flags that default to false become true only for "true" in any case; flags that default
        // to true become false only for "false". So use-brackets="yes" leaves brackets off, while
        // supports-exists="no" leaves exists support on.
        if (s4.equals("use-brackets")) {
          useBrackets = "true".equalsIgnoreCase(s5);
        } else if (s4.equals("case-sensitive")) {
          caseSensitive = !"false".equalsIgnoreCase(s5);
        } else if (s4.equals("max-table-name-length")) {
          maxTableNameLength = XMLUtils.parseInt(s4, s5);
        } else if (s4.equals("primary-key")) {
          primaryKey = s5;
        } else if (s4.equals("string-length-function")) {
          stringLengthFunction = s5;
        } else if (s4.equals("abs-function")) {
          absFunction = s5;
        } else if (s4.equals("substring-function")) {
          substringFunction = s5;
        } else if (s4.equals("substring-threearg-function")) {
          substringThreeArgFunction = s5;
        } else if (s4.equals("locate-function")) {
          locateFunction = s5;
        } else if (s4.equals("locate-threearg-function")) {
          locateThreeArgFunction = s5;
        } else if (s4.equals("supports-select-sources")) {
          supportsSelectSources = "true".equalsIgnoreCase(s5);
        } else if (s4.equals("supports-exists")) {
          supportsExists = !"false".equalsIgnoreCase(s5);
        } else if (s4.equals("square-root-function")) {
          squareRootFunction = s5;
        } else if (s4.equals("supports-boolean-type")) {
          supportsBooleanType = !"false".equalsIgnoreCase(s5);
        } else {
          throw new InstantiationException("Unknown database-schema attribute: '" + s4 + "'");
        }
      }
    NodeList nodelist = node.getChildNodes();
    if (nodelist != null) 
      for (int i = 0; i < nodelist.getLength(); i++) {
        Node node2 = nodelist.item(i);
        String s3 = node2.getNodeName();
        // A type-mapping with no name attribute is stored as "[none]" by addTypeMapping, so
        // getSqlType for that type then throws instead of returning SQL text.
        if (s3.equals("type-mapping")) {
          s4 = XMLUtils.getAttribute(node2, "type");
          if (s4 == null) throw new InstantiationException("<type-mapping> with missing 'type' attribute");
          s5 = XMLUtils.getAttribute(node2, "name");
          addTypeMapping(s4, s5);
          continue;
        }
        if (s3.equals("disallowed-field")) {
          String s6 = XMLUtils.getAttribute(node2, "name");
          if (s6 == null) throw new InstantiationException("disallowed-field with missing 'name' attribute found");
          addDisallowedField(caseSensitive ? s6 : s6.toLowerCase());
          continue;
        }
        // Other child nodes, including whitespace text between elements, fall through and are
        // ignored.
        if (s3.equals("description"))
          setDescription(XMLUtils.getStringValue(node2));
      }
  }

  public boolean getSupportsBooleanType()
  {
    return supportsBooleanType;
  }

  public String getNullClause()
  {
    return nullClause;
  }

  /**
   * Every constructor calls this before applying metadata or XML, so the later puts override these
   * values.
   */
  protected void initDefaultTypeMappings()
  {
    typeMappings.put("java.lang.String", "varchar (255)");
    typeMappings.put("int", "integer");
    typeMappings.put("long", "integer");
    typeMappings.put("float", "float");
    typeMappings.put("double", "double precision");
    typeMappings.put("byte", "smallint");
    typeMappings.put("boolean", "bit");
    typeMappings.put("short", "integer");
    typeMappings.put("char", "char");
    typeMappings.put("java.util.Date", "datetime");
    typeMappings.put("java.util.Locale", "varchar (5)");
    typeMappings.put("java.sql.Date", "date");
    typeMappings.put("java.sql.Clob", "clob");
    typeMappings.put("java.sql.Blob", "blob");
    typeMappings.put("java.sql.Timestamp", "timestamp");
    typeMappings.put("javax.mail.internet.InterenetAddress", "varchar (127)");
    typeMappings.put("java.math.BigInteger", "varchar (100)");
    typeMappings.put("java.io.Serializable", "longvarbinary");
  }

  /**
   * Null, empty and any casing of "[none]" are all stored as the single "[none]" literal, which
   * getSqlType(String) treats as unsupported. Any other value replaces whatever the key held,
   * defaults included.
   */
  public void addTypeMapping(String s, String s1)
  {
    if (s1 == null || s1.equals("") || s1.equalsIgnoreCase("[none]")) typeMappings.put(s, "[none]"); else typeMappings.put(s, s1);
  }

  /**
   * Returns the raw mapping for a key, or null when the key has no entry. java.math.BigDecimal,
   * for example, has no default and gets one only from a DECIMAL metadata row or a type-mapping
   * element. A "[none]" entry throws instead of returning.
   */
  public String getSqlType(String s)
    throws InstantiationException
  {
    String s1 = typeMappings.getProperty(s);
    if (s1 == "[none]") throw new InstantiationException("The database named " + getName3() + " does not handle persisting values of type " + s);
    return s1;
  }

  /**
   * Reduces a class to a mapping key by identity against Class objects that are resolved once and
   * cached in the static fields below. Primitives share a key with their wrappers, char[] shares
   * String's key, and any unmatched class falls to java.io.Serializable. Example: Integer.class
   * matches the int branch and returns "integer" with defaults only, or "BIGINT" if the driver
   * listed a BIGINT type under that name.
   */
  public String getSqlType(Class class1)
    throws InstantiationException
  {
    // EntityContext is resolved on every call before any other test, so it must be loadable or
    // every call ends in NoClassDefFoundError.
    if (class1 == (entityContextClass != null ? entityContextClass : (entityContextClass = classForName("javax.ejb.EntityContext")))) return null;
    if (class1 == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))
      || class1 == (charArrayClass != null ? charArrayClass : (charArrayClass = classForName("[C")))) {
        return getSqlType("java.lang.String");
    }else if (class1 == Integer.TYPE   || class1 == (integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")))) {
        return getSqlType("int");
    }else if (class1 == Long.TYPE      || class1 == (longClass != null ? longClass : (longClass = classForName("java.lang.Long")))){
      return getSqlType("long");
    }else if (class1 == Float.TYPE     || class1 == (floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float")))){
        return getSqlType("float");
    }else if (class1 == Double.TYPE    || class1 == (doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double")))) {
        return getSqlType("double");
    }else if (class1 == Byte.TYPE      || class1 == (byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")))) {
        return getSqlType("byte");
    }else if (class1 == Boolean.TYPE   || class1 == (booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")))) {
        return getSqlType("boolean");
    }else if (class1 == Short.TYPE     || class1 == (shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")))) {
        return getSqlType("short");
    }else if (class1 == Character.TYPE || class1 == (characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character")))) {
      return getSqlType("char");
    }else if (class1 == (utilDateClass != null ? utilDateClass : (utilDateClass = classForName("java.util.Date")))) {
      return getSqlType("java.util.Date");
    }else if (class1 == (internetAddressClass != null ? internetAddressClass : (internetAddressClass = classForName("javax.mail.internet.InternetAddress")))){
      return getSqlType("javax.mail.internet.InterenetAddress");
    }else if (class1 == (sqlDateClass != null ? sqlDateClass : (sqlDateClass = classForName("java.sql.Date")))){
      return getSqlType("java.sql.Date");
    }else if (class1 == (timestampClass != null ? timestampClass : (timestampClass = classForName("java.sql.Timestamp")))) {
      return getSqlType("java.sql.Timestamp");
    }else if (class1 == (timeClass != null ? timeClass : (timeClass = classForName("java.sql.Time")))) {
      return getSqlType("java.sql.Time");
    }else if (class1 == (localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale")))) {
      return getSqlType("java.util.Locale");
    }else if (class1 == (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName("java.math.BigInteger")))) {
      return getSqlType("java.math.BigInteger");
    }else if (class1 == (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal")))) {
      return getSqlType("java.math.BigDecimal");
    }else if (class1 == (blobClass != null ? blobClass : (blobClass = classForName("java.sql.Blob")))) {
      return getSqlType("java.sql.Blob");
    }else if (class1 == (clobClass != null ? clobClass : (clobClass = classForName("java.sql.Clob")))) {
      return getSqlType("java.sql.Clob");
    }else  return getSqlType("java.io.Serializable");
  }

  public String getPrimaryKey()
  {
    return primaryKey;
  }

  public boolean getUseBrackets()
  {
    return useBrackets;
  }

  public String getAbsFunction()
  {
    return absFunction;
  }

  public String getSubstringThreeArgFunction()
  {
    return substringThreeArgFunction;
  }

  public String getLocateThreeArgFunction()
  {
    return locateThreeArgFunction;
  }

  public boolean getSupportsSelectSources()
  {
    return supportsSelectSources;
  }

  /**
   * Rejects null before touching the set, creates the set on first use, and folds to lower case
   * when caseSensitive is false; duplicates collapse in the HashSet.
   */
  public void addDisallowedField(String s)
  {
    if (s == null) throw new NullPointerException("name was null");
    if (disallowedFields == null) disallowedFields = new HashSet();
    disallowedFields.add(caseSensitive ? s : s.toLowerCase());
  }

  public String getNotNullClause()
  {
    return notNullClause;
  }

  /**
   * Converts the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
   * so getSqlType(Class) can resolve classes without declaring a checked exception.
   */
  private static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException classnotfoundexception)
    {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  public String getStringLengthFunction()
  {
    return stringLengthFunction;
  }

  public String getSquareRootFunction()
  {
    return squareRootFunction;
  }

  /**
   * Returns the field itself, or null if no name was ever added; changes made through it affect
   * isAllowedField.
   */
  public Set getDisallowedFields()
  {
    return disallowedFields;
  }

  /**
   * Writes the schema as one database-schema element. use-brackets is always written, the other
   * flags only when they differ from their defaults, and max-table-name-length only when positive.
   * Type mappings go out through XMLUtils.writeProperties as type-mapping children indented one
   * tab deeper.
   */
  public void writeXml(PrintWriter printwriter, String indent)
  {
    printwriter.print(indent + "<database-schema");
    if (getName3() != null) printwriter.print(" name=\"" + XMLUtils.escape(getName3()) + "\"");
    if (primaryKey != null) printwriter.print(" primary-key=\"" + XMLUtils.escape(primaryKey) + "\"");
    if (nullClause != null)printwriter.print(" null=\"" + XMLUtils.escape(nullClause) + "\"");
    if (notNullClause != null) printwriter.print(" not-null=\"" + XMLUtils.escape(notNullClause) + "\"");
    if (maxTableNameLength > 0) printwriter.print(" max-table-name-length=\"" + maxTableNameLength + "\"");
    if (stringLengthFunction != "length({1})") printwriter.print(" string-length-function=\"" + XMLUtils.escape(stringLengthFunction) + "\"");
    if (absFunction != "abs({1})")printwriter.print(" abs-function=\"" + XMLUtils.escape(absFunction) + "\"");
    if (substringFunction != "substring({1}, {2})") printwriter.print(" substring-function=\"" + XMLUtils.escape(substringFunction) + "\"");
    if (substringThreeArgFunction != "substring({1}, {2}, {3})") printwriter.print(" substring-threearg-function=\"" + XMLUtils.escape(substringThreeArgFunction) + "\"");
    if (locateFunction != "locate({1}, {2})") printwriter.print(" locate-function=\"" + XMLUtils.escape(locateFunction) + "\"");
    if (locateThreeArgFunction != "locate({1}, {2}, {3})")  printwriter.print(" locate-threearg-function=\"" + XMLUtils.escape(locateThreeArgFunction) + "\"");
    if (squareRootFunction != "sqrt({1})")printwriter.print(" square-root-function=\"" + XMLUtils.escape(squareRootFunction) + "\"");
    printwriter.print(" use-brackets=\"" + useBrackets + "\"");
    if (!caseSensitive)printwriter.print(" case-sensitive=\"false\"");
    if (!supportsExists)printwriter.print(" supports-exists=\"false\"");
    if (supportsSelectSources)printwriter.print(" supports-select-sources=\"true\"");
    if (!supportsBooleanType)printwriter.print(" supports-boolean-type=\"false\"");
    printwriter.println(">");
    if (getDescription() != null)printwriter.print(indent + "<description>" + XMLUtils.escape(getDescription()) + "</description>");
    XMLUtils.writeProperties(typeMappings, "type-mapping", printwriter, "type", "name", indent + "\t");
    // The for loop's update clause does the printing: each pass writes the element returned by
    // iterator.next(), one disallowed-field per line.
    if (disallowedFields != null) for (Iterator iterator = disallowedFields.iterator(); iterator.hasNext(); printwriter.println(indent + "\t<disallowed-field name=\"" + XMLUtils.escape(iterator.next().toString()) + "\" />"));
    printwriter.print(indent + "</database-schema>");
  }   
  
  public int getMaxTableNameLength()
  {
    return maxTableNameLength;
  }

  /**
   * Cache for getSqlType(Class): each field stays null until its branch is first evaluated, and is
   * reused after that.
   */
  private static Class entityContextClass;
  private static Class stringClass;
  private static Class integerClass;
  private static Class longClass;
  private static Class floatClass;
  private static Class doubleClass;
  private static Class byteClass;
  private static Class booleanClass;
  private static Class shortClass;
  private static Class characterClass;
  private static Class utilDateClass;
  private static Class internetAddressClass;
  private static Class sqlDateClass;
  private static Class timestampClass;
  private static Class timeClass;
  private static Class localeClass;
  private static Class bigIntegerClass;
  private static Class bigDecimalClass;
  private static Class blobClass;
  private static Class clobClass;
  private static Class charArrayClass;
}
