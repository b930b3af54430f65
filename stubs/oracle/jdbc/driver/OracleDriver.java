/*
 * Stand-in for Oracle's JDBC driver, for tests and the example only: no Oracle server can be had
 * here. It takes jdbc:oracle:thin:@host:port:sid URLs and hands each on to H2's in-memory database
 * named by sid, in Oracle mode, kept while the JVM lives. A real deployment puts Oracle's JDBC
 * driver on the classpath in its place.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends org.h2.Driver
{
  private static final String PREFIJO = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIJO);
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String sid = url.substring(url.lastIndexOf(':') + 1);
    return super.connect("jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
  }
}
