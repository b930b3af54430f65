/*
 * Writes trace messages to a log file named by the "logfile" property of traza.properties,
 * defaulting to TrazaSistema.log, and falls back to stderr if the file cannot be opened. A single
 * lazily created instance holds the writer. The static synchronized methods write either a block
 * with a timestamp and class name (imprime) or raw text (println, print).
 */
package sep.dds.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class MngTraza
{
  private static MngTraza instance;

  public static final String SIN_CONEXION = "No hay conexión con el servidor intente más tarde";

  private PrintWriter log;

  private MngTraza()
  {
    String strLogfile = "";
    // Unlike the error log, the trace log looks only on the classpath; a null stream makes load
    // throw, and the default file name is used.
    InputStream is = this.getClass().getResourceAsStream("/traza.properties");
    Properties properties = new Properties();

    try
    {
      properties.load(is);
      is.close();
    }
    catch (Exception e)
    {
      System.err.println("No se encuentra el archivo traza.properties. " +
          "Asegurese de que el archivo traza.properties esté en el CLASSPATH");
    }

    strLogfile = properties.getProperty("logfile", "TrazaSistema.log");

    try
    {
      log = new PrintWriter(new FileWriter(strLogfile, true), true);
    }
    catch (IOException e)
    {
      System.err.println("No se encuentra el archivo" + strLogfile);
      log = new PrintWriter(System.err, true);
    }
  }

  private static synchronized MngTraza getInstance()
  {
    if (instance == null)
      instance = new MngTraza();

    return instance;
  }

  private PrintWriter getLog()
  {
    return log;
  }

  public static synchronized void imprime(String strClase, String strDesc)
  {
    PrintWriter log = getInstance().getLog();
    log.println("---------------");
    log.println(new Date() + ": clase " + strClase);
    log.println("Descripción : " + strDesc);
  }

  /**
   * Because the writer is autoflushing, println reaches the file at once.
   */
  public static synchronized void println(String strDesc)
  {
    PrintWriter log = getInstance().getLog();
    log.println(strDesc);
  }

  /**
   * PrintWriter autoflush does not apply to print, so this text stays buffered until a later
   * println flushes it.
   */
  public static synchronized void print(String strDesc)
  {
    PrintWriter log = getInstance().getLog();
    log.print(strDesc);
  }
}
