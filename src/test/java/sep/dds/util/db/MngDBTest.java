/*
 * Tests MngDB and MngPool with pooling off, checking how many connections stay open by counting
 * rows of information_schema.sessions before and after each call. The helpers crea and cuenta each
 * use their own MngDB and free it before returning, so they leave the count unchanged. Tables are
 * created but never dropped, so each test uses its own table name.
 */
package sep.dds.util.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * MngDB and MngPool without pooling (MODO_POOL=0 in the root db.properties), over the Oracle
 * stand-in. Open connections are counted as H2's sessions.
 */
public class MngDBTest
{
  /** Crea la tabla (n number(10)) y la llena con los valores por parámetros. */
  public static void crea(String tabla, int... valores) throws SQLException
  {
    // With no values, the table stays empty, as t_copia needs.
    MngDB db = new MngDB();
    db.doUpdate("create table " + tabla + " (n number(10))");
    PreparedStatement ps = db.prepareStatement("insert into " + tabla + " (n) values (?)");
    for (int v : valores)
    {
      ps.setInt(1, v);
      ps.executeUpdate();
    }
    db.freeResources();
  }

  static int cuenta(String tabla) throws SQLException
  {
    // While counting, this MngDB holds one session of its own. That adds the same one to every
    // reading taken through sesiones, so it cancels out in the before/after comparisons.
    MngDB db = new MngDB();
    ResultSet rs = db.doQuery("select count(*) from " + tabla);
    rs.next();
    int n = rs.getInt(1);
    db.freeResources();
    return n;
  }

  private static int sesiones() throws SQLException
  {
    return cuenta("information_schema.sessions");
  }

  @Test
  public void conexionesSinPool() throws SQLException
  {
    // Without pooling, each getConnection opens a distinct new connection, and freeConnection
    // closes it: two more sessions, then back to the start.
    MngPool pool = MngPool.getInstance();
    int antes = sesiones();
    Connection a = pool.getConnection();
    Connection b = pool.getConnection();
    assertNotSame(a, b);
    assertEquals(antes + 2, sesiones());
    pool.freeConnection(a);
    pool.freeConnection(b);
    assertTrue(a.isClosed() && b.isClosed());
    assertEquals(antes, sesiones());
  }

  @Test
  public void consultas() throws SQLException
  {
    crea("t_consultas", 1, 2, 3);
    int antes = sesiones();
    MngDB db = new MngDB();
    ResultSet uno = db.doQuery("select n from t_consultas order by n");
    ResultSet dos = db.doQuery("select count(*) from t_consultas");
    // Each doQuery keeps its own connection open while its ResultSet lives, so two open results
    // mean two extra sessions until freeResources closes both.
    assertNotSame(uno.getStatement().getConnection(), dos.getStatement().getConnection());
    assertEquals(antes + 2, sesiones());
    assertTrue(uno.next() && dos.next());
    assertEquals(1, uno.getInt(1));
    assertEquals(3, dos.getInt(1));
    db.freeResources();
    assertTrue(uno.isClosed() && dos.isClosed());
    assertEquals(antes, sesiones());
  }

  @Test
  public void consultasBatch() throws SQLException
  {
    crea("t_consultas_batch", 4, 5);
    MngDB db = new MngDB();
    ResultSet uno = db.doQueryBatch("select n from t_consultas_batch order by n");
    ResultSet dos = db.doQueryBatch("select count(*) from t_consultas_batch");
    // doQueryBatch results instead share a single connection, and freeResourcesQueryBatch closes
    // them apart from the other resources.
    assertSame(uno.getStatement().getConnection(), dos.getStatement().getConnection());
    assertTrue(uno.next() && dos.next());
    assertEquals(4, uno.getInt(1));
    assertEquals(2, dos.getInt(1));
    db.freeResourcesQueryBatch();
    assertTrue(uno.isClosed() && dos.isClosed());
    db.freeResources();
  }

  @Test
  public void actualizacionesYTransacciones() throws SQLException
  {
    crea("t_trans", 2, 3);
    MngDB db = new MngDB();
    int antes = sesiones();
    // Rows 2 and 3 become 4 and 9. In auto-commit, the connection is given back at once, so the
    // session count doesn't change.
    assertEquals(2, db.doUpdate("update t_trans set n = n * n"));
    assertEquals(antes, sesiones());

    // With auto-commit off, one connection stays held (antes + 1) until setAutoCommit(true)
    // returns it. cuenta reads through another connection, so it sees 2 rows after the uncommitted
    // delete and 0 only after commit.
    db.setAutoCommit(false);
    db.doUpdate("delete from t_trans");
    db.rollback();
    assertEquals(2, cuenta("t_trans"));
    db.doUpdate("delete from t_trans");
    assertEquals(2, cuenta("t_trans"));
    db.commit();
    assertEquals(0, cuenta("t_trans"));
    assertEquals(antes + 1, sesiones());
    db.setAutoCommit(true);
    assertEquals(antes, sesiones());
  }

  @Test
  public void prepareStatement() throws SQLException
  {
    MngDB db = new MngDB();
    db.doUpdate("create table t_ps (n number, s varchar2(10))");
    PreparedStatement ps = db.prepareStatement("insert into t_ps (n, s) values (?, ?)");
    ps.setInt(1, 7);
    ps.setString(2, "siete");
    assertEquals(1, ps.executeUpdate());
    // The prepared statement's connection survives the later doUpdate and doQuery, which read back
    // 7 * 7 = 49. Only freeResources closes it.
    Connection con = ps.getConnection();
    db.doUpdate("update t_ps set n = n * n");
    assertFalse(con.isClosed());

    ResultSet rs = db.doQuery("select n, s from t_ps");
    assertTrue(rs.next());
    assertEquals(49, rs.getInt(1));
    assertEquals("siete", rs.getString(2));
    db.freeResources();
    assertTrue(con.isClosed());
  }

  @Test
  public void actualizacionesBatch() throws SQLException
  {
    crea("t_lote", 1, 2, 3);
    crea("t_copia");
    MngDB db = new MngDB();
    db.addBatch("insert into t_copia select n from t_lote");
    db.addBatch("delete from t_lote");
    // The insert copies 3 rows and the delete removes 3, one count per statement.
    assertArrayEquals(new int[] { 3, 3 }, db.executeBatch());

    db.setAutoCommitBatch(false);
    db.doUpdateBatch("insert into t_lote select n from t_copia");
    // rollbackBatch undoes the uncommitted insert, leaving t_lote empty. The same insert after
    // commitBatch leaves 3 rows.
    db.rollbackBatch();
    assertEquals(0, cuenta("t_lote"));
    db.doUpdateBatch("insert into t_lote select n from t_copia");
    db.commitBatch();
    db.setAutoCommitBatch(true);
    assertEquals(3, cuenta("t_lote"));
    db.freeResources();
  }

  @Test
  public void conexionExterna() throws SQLException
  {
    MngDB db = new MngDB();
    Connection con = db.getConnectionExternal();
    // Repeated calls return the same connection, which stays open until freeResources.
    assertSame(con, db.getConnectionExternal());
    assertFalse(con.isClosed());
    db.freeResources();
    assertTrue(con.isClosed());
  }

  /** SQL erróneo lanza SQLException y devuelve la conexión; la de consultas batch no se reusa. */
  @Test
  public void sqlErroneo() throws SQLException
  {
    int antes = sesiones();
    MngDB db = new MngDB();
    try
    {
      db.doQuery("select * from no_existe");
      fail();
    }
    catch (SQLException e)
    {
    }
    try
    {
      db.doUpdate("delete from no_existe");
      fail();
    }
    catch (SQLException e)
    {
    }
    try
    {
      db.doQueryBatch("select * from no_existe");
      fail();
    }
    catch (SQLException e)
    {
    }
    // Each failing call, including doQueryBatch, has given its connection back, so no session is
    // left open. The later doQueryBatch on dual still returns a row.
    assertEquals(antes, sesiones());
    assertTrue(db.doQueryBatch("select count(*) from dual").next());
    db.freeResources();
    assertEquals(antes, sesiones());
  }
}
