/*
 * Appends error reports to a log file named by the "logfile" property of error.properties, looked
 * up on the classpath and then in the working directory, defaulting to ErroresSistema.log. If the
 * file cannot be opened, the reports go to stderr instead. A single lazily created instance owns
 * the writer. The static synchronized imprime methods fetch that instance and write a block with a
 * separator, a timestamp, the calling class, an id and a description, optionally followed by a
 * stack trace.
 */
package sep.dds.util;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class MngError
{
  private static MngError instance;

  public static final String SIN_CONEXION = "No hay conexión con el servidor intente más tarde";

  private PrintWriter log;

  private MngError()
  {
    String strLogfile = "";

    // The leading slash makes the lookup start at the classpath root rather than this class's
    // package.
    InputStream is = this.getClass().getResourceAsStream("/error.properties");
    
    System.out.println("Cargando error.properties IS = " + is);
    
    if(null == is)
    {
    	try 
    	{
    		System.out.println("is null error");
    		is = new FileInputStream("error.properties");
    	} 
    	catch (Exception e) 
    	{
    		System.out.println(e);
    	}
    }
    
    Properties properties = new Properties();

    try
    {
      // If both lookups failed, is is still null, so load throws; the catch only reports it, and
      // getProperty below falls back to its default.
      properties.load(is);
      is.close();
    }
    catch (Exception e)
    {
      System.err.println("No se encuentra el archivo error.properties. " +
          "Asegurese de que el archivo error.properties esté en el CLASSPATH");
    }

    strLogfile = properties.getProperty("logfile", "ErroresSistema.log");

    System.out.println("logfile: " + strLogfile);

    try
    {
      // Append mode keeps earlier reports across restarts, and autoflush writes each println to
      // disk immediately.
      log = new PrintWriter(new FileWriter(strLogfile, true), true);
    }
    catch (IOException e)
    {
      System.err.println("No se encuentra el archivo" + strLogfile);
      // Autoflush here too, so each println reaches stderr.
      log = new PrintWriter(System.err, true);
    }

  }

  /**
   * Lazy creation under the class lock, so concurrent first calls build only one writer.
   */
  private static synchronized MngError getInstance()
  {
    if (instance == null)
      instance = new MngError();

    return instance;
  }

  private PrintWriter getLog()
  {
    return log;
  }

  public static synchronized void imprime(String strClase, String strID,
      String strDesc)
  {
    PrintWriter log = getInstance().getLog();
    log.println("---------------");
    log.println(new Date() + ": clase " + strClase);
    log.println("idCatch : " + strID);
    log.println("Descripción : " + strDesc);
  }

  /**
   * The throwable must be non-null, since its stack trace is printed straight into the same log.
   */
  public static synchronized void imprime(String strClase, String strID,
      String strDesc, Throwable throwable)
  {
    PrintWriter log = getInstance().getLog();
    log.println("---------------");
    log.println(new Date() + ": clase " + strClase);
    log.println("idCatch : " + strID);
    log.println("Descripción : " + strDesc);
    log.println("StackTrace: ");
    throwable.printStackTrace(log);
  }
}
