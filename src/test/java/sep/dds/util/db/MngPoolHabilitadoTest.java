/*
 * Tests the pool with pooling on, where at most two connections are lent out at a time. The helper
 * ocupadas reads the busy count from the text that muestraInfo prints, so every check goes through
 * that report. The tests cover waiting and timeout, reuse of a freed connection, reponerConexion,
 * refusal through MngDB, failing queries, and batches cut off by freeResources.
 */
package sep.dds.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The pool with MODO_POOL=1, in a JVM of its own with src/test/pool/db.properties on the classpath:
 * INI_CON=1, MAX_CON=2, USU_TIEMPO_ESPERA=300, SIS_TIEMPO_ESPERA=100, DEPURAR=1. Each test gives
 * back all that it takes.
 */
public class MngPoolHabilitadoTest
{
  /**
   * getInstance gives one shared pool, so every test in the JVM sees the same busy count.
   */
  private final MngPool pool = MngPool.getInstance();

  /** Conexiones ocupadas, como las muestra muestraInfo con DEPURAR=1. */
  private int ocupadas()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    System.setOut(new PrintStream(salida, true));
    try
    {
      pool.muestraInfo();
    }
    finally
    {
      System.setOut(out);
    }
    String texto = salida.toString();
    int i = texto.indexOf("conexiones ocupadas: ");
    assertTrue(texto, i >= 0);
    // 21 is the length of "conexiones ocupadas: ", and the split keeps the number up to the next
    // whitespace; "conexiones ocupadas: 2\n" gives 2.
    return Integer.parseInt(texto.substring(i + 21).split("\\s")[0]);
  }

  @Test
  public void reusaEsperaYRechaza() throws Exception
  {
    final Connection a = pool.getConnection();
    Connection b = pool.getConnection();
    assertNotNull(a);
    assertNotNull(b);
    assertNotSame(a, b);
    assertEquals(2, ocupadas());

    long inicio = System.currentTimeMillis();
    // Both connections are busy, so the call waits USU_TIEMPO_ESPERA, 300 ms, and gives null.
    assertNull(pool.getConnection());
    assertTrue(System.currentTimeMillis() - inicio >= 300);

    // This thread frees a after 100 ms while the main thread is still waiting. The main thread
    // then receives that very object, so a freed connection is lent again rather than replaced.
    new Thread(() -> {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
      }
      pool.freeConnection(a);
    }).start();
    assertSame(a, pool.getConnection());

    pool.freeConnection(a);
    pool.freeConnection(b);
    assertEquals(0, ocupadas());
  }

  @Test
  public void reponerConexion() throws SQLException
  {
    Connection perdida = pool.getConnection();
    assertEquals(1, ocupadas());
    // reponerConexion brings the busy count from 1 to 0 without the connection being freed, so the
    // test closes that connection itself.
    pool.reponerConexion();
    assertEquals(0, ocupadas());
    perdida.close();
  }

  @Test
  public void sinConexionesDisponibles() throws SQLException
  {
    MngDB db = new MngDB();
    db.doQuery("select 1 from dual");
    db.doQuery("select 1 from dual");
    try
    {
      // The two earlier results each still hold a connection. This third query goes past MAX_CON =
      // 2 and fails with the pool's message.
      db.doQuery("select 1 from dual");
      fail();
    }
    catch (SQLException e)
    {
      assertEquals("Error no hay conexiones disponibles", e.getMessage());
    }
    db.freeResources();
    assertEquals(0, ocupadas());
  }

  /** Más consultas erróneas que MAX_CON: cada una devuelve su conexión. */
  @Test
  public void sqlErroneo() throws SQLException
  {
    MngDB db = new MngDB();
    // A failing query throws either way, so the loop alone can't tell whether a connection was
    // kept. Three failures, one more than MAX_CON, together with the final zero count show that
    // none was kept.
    for (int i = 0; i < 3; i++)
    {
      try
      {
        db.doQuery("select * from no_existe");
        fail();
      }
      catch (SQLException e)
      {
      }
    }
    assertEquals(0, ocupadas());
    assertTrue(db.doQuery("select 1 from dual").next());
    db.freeResources();
  }

  /** freeResources cierra el Statement de addBatch: no sigue activo sobre la conexión devuelta. */
  @Test
  public void batchLiberado() throws SQLException
  {
    MngDBTest.crea("t_liberado");
    MngDB db = new MngDB();
    db.addBatch("insert into t_liberado values (1)");
    db.freeResources();
    try
    {
      db.executeBatch();
      fail();
    }
    catch (SQLException e)
    {
    }
    // The queued insert never ran, so the empty table stays empty and the connection is back in
    // the pool.
    assertEquals(0, MngDBTest.cuenta("t_liberado"));
    assertEquals(0, ocupadas());
  }
}
