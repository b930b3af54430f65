/*
 * Tests that MngError and MngTraza append their entries to log files, which are read back as text.
 * The third test loads both classes again in a loader whose settings name a log file that can't be
 * created. It then captures stderr to check that the entries appear there instead.
 */
package sep.dds.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Error and trace logs, with the logfile that the test resources name under target/.
 */
public class LogTest
{
  /**
   * This reads the whole file with the platform's default charset. The path is resolved from the
   * working directory, so the tests must run from the project root.
   */
  private static String lee(String archivo) throws Exception
  {
    return new String(Files.readAllBytes(Paths.get(archivo)));
  }

  @Test
  public void errorConYSinThrowable() throws Exception
  {
    MngError.imprime("ClaseA", "11", "sin traza");
    MngError.imprime("ClaseB", "12", "con traza", new IllegalStateException("falla12"));

    // The logs accumulate across runs, and contains() checks only presence, so older entries never
    // fail the test.
    String log = lee("target/ErroresSistema.log");
    assertTrue(log.contains(": clase ClaseA") && log.contains("idCatch : 11"));
    assertTrue(log.contains("sin traza"));
    assertTrue(log.contains(": clase ClaseB") && log.contains("idCatch : 12"));
    // Only the overload taking a Throwable prints a stack trace. The trace includes this method's
    // frame because the exception is created here.
    assertTrue(log.contains("StackTrace: "));
    assertTrue(log.contains("java.lang.IllegalStateException: falla12"));
    assertTrue(log.contains("at sep.dds.util.LogTest.errorConYSinThrowable"));
  }

  @Test
  public void traza() throws Exception
  {
    MngTraza.imprime("ClaseT", "entrada de traza");
    MngTraza.print("parte uno, ");
    // print and println add no header, so the two parts land together as "parte uno, parte dos".
    MngTraza.println("parte dos");

    String log = lee("target/TrazaSistema.log");
    assertTrue(log.contains(": clase ClaseT") && log.contains("entrada de traza"));
    assertTrue(log.contains("parte uno, parte dos"));
  }

  /**
   * A logfile that can't be opened sends the entries to stderr. The classes are loaded anew beside
   * settings that name such a file.
   */
  @Test
  public void sinArchivoVaAStderr() throws Exception
  {
    File dir = new File("target/sin-archivo");
    dir.mkdirs();
    for (String nombre : new String[] { "error.properties", "traza.properties" })
    {
      FileWriter fw = new FileWriter(new File(dir, nombre));
      // Properties syntax reads a backslash as an escape, so Windows separators are turned into
      // slashes. The parent directory "no" doesn't exist, so the file can't be opened.
      fw.write("logfile=" + new File(dir, "no/existe.log").getPath().replace('\\', '/'));
      fw.close();
    }
    URL clases = MngError.class.getProtectionDomain().getCodeSource().getLocation();
    // The parent is the system loader's parent, so nothing is delegated to the application
    // classpath. dir is listed first, so its properties files are found before any on the classes
    // path.
    ClassLoader cl = new URLClassLoader(new URL[] { dir.toURI().toURL(), clases },
        ClassLoader.getSystemClassLoader().getParent());

    PrintStream err = System.err;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    // With autoflush on, each entry reaches the buffer at once. The finally block restores stderr
    // even if a call throws.
    System.setErr(new PrintStream(salida, true));
    try
    {
      // Reflection reaches the freshly loaded classes. A direct call would use the already
      // initialised MngError, which reads the normal settings.
      cl.loadClass(MngError.class.getName())
          .getMethod("imprime", String.class, String.class, String.class)
          .invoke(null, "ClaseE", "7", "prueba error");
      cl.loadClass(MngTraza.class.getName())
          .getMethod("imprime", String.class, String.class)
          .invoke(null, "ClaseT", "prueba traza");
    }
    finally
    {
      System.setErr(err);
    }
    String texto = salida.toString();
    // The captured text doubles as the failure message, which shows what was printed.
    assertTrue(texto, texto.contains("idCatch : 7") && texto.contains("prueba error"));
    assertTrue(texto, texto.contains(": clase ClaseT") && texto.contains("prueba traza"));
  }
}
