package com.dorbevel.client.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * A simple interactive SQL console.  Call the constructor with a JDBC URL, then call readInput()
 * to go.
 */
public class QueryClient 
{
  /**
   * Construct the application.  Pass it a JDBC URL, user name, and password.
   * @param url  the JDBC URL to connect to.
   * @param user the user name to use to login.
   * @param password  the current password of the above user.
   */
  public QueryClient(String url, String user, String password)
  {
    // Defaults are set before connecting so that pendingSql and maxColumnWidth are ready even when
    // the connection attempt fails.
    initDefaults();
    connect(url, user, password);
  } // End QueryClient constructor

  /**
   * Starting method - loads the driver class given as the first argument, creates a
   * QueryClient instance for the "URL user password" arguments and calls readInput().
   */
  public static void main(String[] args)
  {
    // The driver is loaded only when a URL follows it. A missing driver is reported but startup
    // continues, because DriverManager may still have a driver registered by the static block.
    if (args.length > 1)
      try { Class.forName(args[0]); } catch (ClassNotFoundException e) { System.err.println("Driver not found"); }

    // User name and password are optional; any that are missing are passed on as null.
    if (args.length < 2)
      System.err.print("Usage: com.dorbevel.client.sql.QueryClient DriverClass url <username> <password>");
    else
      new QueryClient(args[1],
                    args.length > 2 ? args[2] : null,
                    args.length > 3 ? args[3] : null).readInput();
  }

  /**
   * Reads input lines, handling "." commands and executing statements
   * terminated by a semicolon.
   */
  public void readInput()
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String s;
    
    while(true)
    {
      // A read error ends the console, just as end of input does.
      try { s = in.readLine(); }
      catch (IOException e) { System.out.println("Error reading input: " + e); return; }

      // End of input
      if (s == null)
        return;
      
      // Handle commands 
      if (s.length() > 0 && s.charAt(0) == '.')
        handleCommand(s);
      else
      {
        // Statement should be ok - parse out and save present string
        // NOTE: THIS ASSUMES ONLY ONE SEMI-COLON PER LINE
        if (s.indexOf(';') >= 0) {
          // Text up to the first semicolon completes the buffered statement, which is then run.
          // With pending " select a" and the line "from t; select", the statement " select a from
          // t" is executed.
          pendingSql.append(' ').append(s.substring(0, s.indexOf(';')));
          executeSql(pendingSql.toString());
          // Text after the semicolon starts the next statement; " select" is kept in the example
          // above. Lines without a semicolon are appended with a leading space, so words on
          // separate lines never fuse.
          pendingSql = new StringBuffer(s.substring(s.indexOf(';') + 1,
                                                    s.length()));
        } else
          pendingSql.append(new StringBuffer(" ").append(s).toString());
      }
    }
  }

  /**
   * Handles "." commands, like ".connect" and ".tables".
   */
  public void handleCommand(String s)
  {
    StringTokenizer t  = new StringTokenizer(s);
    
    // A line that holds only whitespace after the dot check yields no tokens and is ignored.
    if(!t.hasMoreTokens()) return;
    String command = t.nextToken();
    
    // Commands other than .connect and .tables are ignored without any message.
    if (command.equals(".connect"))
    {
      if (!t.hasMoreElements())
        System.err.println("Usage: .connect url <username> <password>");
      else
      {
        String url = t.nextToken();
        String u = t.hasMoreElements() ? t.nextToken() : null;
        String p = t.hasMoreElements() ? t.nextToken() : null;
        
        connect(url,u,p);
      }
    }
    else if (command.equals(".tables"))
    {
      // The pattern "%" matches every table name. The null catalog, schema and type arguments do
      // not restrict the list.
      if (connection == null) { System.out.println("Error: not connected"); return; }
      try {
        ResultSet tables = connection.getMetaData().getTables(null, null, "%", null);
        try { printResultSet(tables); } finally { tables.close(); }
      }
      catch (SQLException e) { System.out.println("Error: " + e.getMessage()); }
    }
  }

  /**
   * Connects to the database, closing any previous connection.
   */
  private final void connect(String url, String user, String password)
  {
    try
    {
      // The previous connection is closed before the new one is opened. currentUrl is set only
      // after a successful connect and is reset to "" on any failure.
      if (connection != null)
        connection.close();
    
      connection = DriverManager.getConnection(url, user, password);
      currentUrl = url;
    }
    catch (SQLException e)
    {
      currentUrl = "";
      System.out.println("Unable to connect: " + e.getMessage());
    }
  }

  /**
   * Creates a statement, executes it and prints out the results.
   */
  public void executeSql(String sql)
  {
    // Errors are printed and the console keeps reading, so one bad statement does not end the
    // session.
    try
    {
      // Get connection, statement, resultset.
      if (connection == null) { System.out.println("Error: not connected"); return; }
      Statement statement = connection.createStatement();
      try { printResultSet(statement.executeQuery(sql)); }
      finally { statement.close(); }
    } catch (SQLException e)
    {
      System.out.println("Error: " + e.getMessage());
    }
    catch (UnsupportedOperationException uoe)
    {
      System.out.println("Unsupported Operation");
    }
  }

  /**
   * Prints out the resultset, by iterating through all the columns and printing them
   * out with a padding.  Uses padColumn().
   */
  private final void printResultSet(ResultSet rs)
  {
    try {

      // Get metadata
      ResultSetMetaData metadata = null;
      
      try {
        // If the result set gives no metadata, nothing is printed at all.
        metadata = rs.getMetaData();
      } catch (SQLException e) {
	// Fails if resultset doesn't have meta data?
	return;
      }
      
      int numcolumns = metadata.getColumnCount();
      int sizes[]    = new int[numcolumns];

      // For each column, calculate length
      int totalsize = 0;
      
      for (int i = 0; i < numcolumns; i++)
      {
        // Each column's width is its display size capped at maxColumnWidth. With the default of
        // 14, a size of 255 becomes 14 and a size of 10 stays 10.
        sizes[i] = metadata.getColumnDisplaySize(i + 1);
        // Print headers - column names up to max width
        if (sizes[i] > maxColumnWidth)
          sizes[i] = maxColumnWidth;

        // totalsize leaves out the one-space separators. Columns of 14 and 10 give a 26-character
        // header and a 24-dash rule.
        totalsize += sizes[i];
	System.out.print(padColumn(metadata.getColumnLabel(i + 1),
                                   sizes[i], ' ') + ' ');
      }
      System.out.println();
      System.out.println(padColumn("", totalsize, '-'));

      // Now we have sizes, loop through records.
      while (rs.next())
      {
        // For each column in the result set
        for (int i = 0; i < numcolumns; i++)
	  System.out.print(padColumn(rs.getString(i + 1), sizes[i], ' ') + ' ');
        System.out.println();
      }
    } catch (SQLException e) {
      System.out.println("Error: " + e.getMessage());
    } catch (UnsupportedOperationException uoe) {
      System.out.println("Unsupported Operation");
    }
  }

  /**
   * Pads a column out to a given length.  Truncates column if too long.
   * @param columnText The text to pad
   * @param size the *exact* size.  Will pad and will truncate.
   * @param pad The character to use to pad.
   */
  private final String padColumn(String columnText, int size, char pad)
  {
    // A null value, such as an SQL NULL from getString, prints as blanks of the full column width.
    if (columnText == null) columnText = "";
    
    // The result is always exactly size characters long. With size 5, "description" becomes
    // "descr" and "id" becomes "id" plus three pad characters.
    if (columnText.length() == size) return columnText;
    else if (columnText.length() > size) return columnText.substring(0,size);
    
    // OK, so we have to pad it.
    int i = 0;

    char ca[] = columnText.toCharArray();

    ca = new char[size];
    System.arraycopy(columnText.toCharArray(), 0, ca, 0, columnText.toCharArray().length);
    for (i = columnText.toCharArray().length; i < size; i++)
      ca[i] = pad;

    // Change it back to a string.
    return new String(ca);
  }

  /**
   * Sets the default values of the fields.
   */
  private final void initDefaults()
  {
    // 14 is the widest any column is printed; longer values are truncated.
    maxColumnWidth = 14;
    pendingSql = new StringBuffer();
  }

  // register the jdbc-odbc bridge driver.
  static
  {
    try {
      // The bridge driver is registered only if its class exists. Its absence is ignored, so a
      // driver named on the command line still works.
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    } catch(ClassNotFoundException cnfe) { }
  }

  private Connection connection;
  private int maxColumnWidth;
  private String currentUrl;
  private StringBuffer pendingSql;
}
