package exampleclient;

import javax.naming.InitialContext;

/**
 * The example application client: prints the greeting of its environment and its arguments.
 */
public class HelloClient
{
  public static void main(String[] args) throws Exception
  {
    String greeting = (String) new InitialContext().lookup("java:comp/env/greeting");
    System.out.println(greeting + (args.length > 0 ? ", " + String.join(" ", args) : ""));
  }
}
