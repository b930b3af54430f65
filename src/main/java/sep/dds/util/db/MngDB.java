/*
 * Gives one caller several connections from the MngPool singleton, each kept for a separate use.
 * There is an external connection handed out as is, an update connection shared by doUpdate and
 * prepareStatement, a batch update connection with one reusable Statement, a batch query
 * connection, and a fresh connection for each doQuery. Open ResultSets and Statements are recorded
 * in Vectors so that freeResources can close them and return every connection to the pool; callers
 * are expected to call it when finished. Failed statements go through chkErrorRed, which either
 * returns the connection to the pool or asks the pool to replace a connection lost to a network
 * error.
 */
package sep.dds.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import sep.dds.util.MngError;

public class MngDB
{
  private static MngDB instance;

  /**
   * Fetched once when the class initializes, so every MngDB shares the same pool.
   */
  private static MngPool pool = MngPool.getInstance();

  /**
   * Each element is a Vector of [ResultSet, Statement, Connection] recorded by doQuery, in that
   * order, which freeResources relies on when removing them.
   */
  private Vector conexiones;

  private Connection conexionExterna;

  private Connection conexionActualizaciones;

  private Connection conexionActualizacionesBatch;

  private Statement stActualizacionesBatch;

  private Connection conexionConsultasBatch;


  /**
   * Set once a PreparedStatement is handed out. While it is set, the update connection is kept
   * even in autocommit mode, because the statement still uses it. Only freeResources clears it.
   */
  private boolean isPsEntregado;

  /**
   * Each element is a Vector of [ResultSet, Statement] from doQueryBatch; it is created together
   * with conexionConsultasBatch.
   */
  private Vector recursosConsultasBatch;

  public MngDB()
  {
    conexionExterna = null;
    conexiones = new Vector(1);
    conexionConsultasBatch = null;
    conexionActualizacionesBatch = null;
    conexionActualizaciones = null;
    recursosConsultasBatch = null;
    isPsEntregado = false;
  }

  /**
   * The pool can return null after a wait timeout or a creation failure. Autocommit is forced on
   * so that a reused connection does not keep a previous caller's manual-commit mode.
   */
  private Connection getConnection() throws SQLException
  {
    Connection con = null;
    con = pool.getConnection();
    if (con != null)
      con.setAutoCommit(true);
    return con;
  }

  private void freeConnection(Connection con)
  {
    pool.freeConnection(con);
  }

  private void activaConsultasBatch() throws SQLException
  {
    // conecta el modo de consultas en batch
    if (conexionConsultasBatch == null)
    {
      conexionConsultasBatch = getConnection();
      recursosConsultasBatch = new Vector(1);
    }
  }

  private void activaConexionExterna() throws SQLException
  {
    // obtiene la conexión externa
    if (conexionExterna == null)
    {
      conexionExterna = getConnection();
    }
  }

  public Connection getConnectionExternal() throws SQLException
  {
    activaConexionExterna();
    return conexionExterna;
  }

  /**
   * The Statement is created once here and reused by addBatch and executeBatch until the batch
   * connection is released.
   */
  private void activaActualizacionesBatch() throws SQLException
  {
    // conecta el modo de actualizaciones en batch
    if (conexionActualizacionesBatch == null)
    {
      conexionActualizacionesBatch = getConnection();
      stActualizacionesBatch = conexionActualizacionesBatch.createStatement();
    }
  }

  private void activaActualizaciones() throws SQLException
  {
    // conecta el modo de actualizaciones
    if (conexionActualizaciones == null)
    {
      conexionActualizaciones = getConnection();
    }
  }

  /**
   * Called after autocommit updates and from freeResources, so the update connection goes back to
   * the pool unless a PreparedStatement handed out on it may still be in use.
   */
  private void chkDesactivarActualizaciones()
  {
    // libera la conexión de actualizaciones si no se entregó un PreparedStatement
    if (conexionActualizaciones != null && !isPsEntregado)
    {
      freeConnection(conexionActualizaciones);
      conexionActualizaciones = null;
    }
  }



  /**
   * Turning autocommit off keeps the update connection across doUpdate calls until commit or
   * rollback. Turning it back on makes JDBC commit any pending work, and the connection is then
   * returned to the pool. If autocommit was already on, the connection obtained here stays held
   * until a later doUpdate or freeResources releases it.
   */
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    activaActualizaciones();

    if (conexionActualizaciones.getAutoCommit())
    {
      if (!autoCommit)
        conexionActualizaciones.setAutoCommit(autoCommit);
    }
    else
    { // se cierra la conexión
      if (autoCommit)
      {
        conexionActualizaciones.setAutoCommit(autoCommit);
        freeConnection(conexionActualizaciones);
        conexionActualizaciones = null;
      }
    }
  }

  /**
   * Does nothing when no update connection is held or when it is in autocommit mode; the same
   * holds for rollback.
   */
  public void commit() throws SQLException
  {
    if (conexionActualizaciones != null)
      if (!conexionActualizaciones.getAutoCommit())
        conexionActualizaciones.commit();

  }

  public void rollback() throws SQLException
  {
    if (conexionActualizaciones != null)
      if (!conexionActualizaciones.getAutoCommit())
        conexionActualizaciones.rollback();

  }

  /**
   * The statement lives on the update connection, so the flag keeps that connection out of the
   * pool until freeResources.
   */
  public PreparedStatement prepareStatement(String strSQL) throws SQLException
  {
    PreparedStatement ps = null;
    activaActualizaciones();
    ps = conexionActualizaciones.prepareStatement(strSQL);
    isPsEntregado = true;
    return ps;
  }

  /**
   * All batch queries share one connection, and each ResultSet is returned still open; it is
   * closed later by freeResourcesQueryBatch or freeResources. On failure the connection is handed
   * to chkErrorRed and the field is cleared, so the next call obtains a new one.
   */
  public ResultSet doQueryBatch(String query) throws SQLException
  {
    ResultSet rs = null;
    Statement st = null;
    activaConsultasBatch();

    try
    {
      st = conexionConsultasBatch.createStatement();
      rs = st.executeQuery(query);
    }
    catch (SQLException sqe)
    {
      if (st != null)
      {
        st.close();
      }

      chkErrorRed(sqe, conexionConsultasBatch);
      conexionConsultasBatch = null;
      throw sqe;
    }

    Vector recursos = new Vector(1);
    recursos.add(rs);
    recursos.add(st);
    recursosConsultasBatch.add(recursos);
    return rs;
  }

  /**
   * cierra los ResultSet y Statement abiertos por las consultas en batch
   */
  public void freeResourcesQueryBatch()
  {
    if (conexionConsultasBatch != null)
    {
      Vector recursos;
      ResultSet rs;
      Statement st;

      // recorre todos los recursos para cerrarlos
      for (int i = 0, j = recursosConsultasBatch.size(); i < j; i++)
      {
        recursos = (Vector) recursosConsultasBatch.remove(0);
        rs = (ResultSet) recursos.remove(0);
        st = (Statement) recursos.remove(0);

        try
        {
          rs.close();
          st.close();
        }
        catch (SQLException sqe)
        {
          MngError.imprime(getClass().getName(), "-1",
              "Error al cerrar los recursos de consultas en Batch", sqe);
        }
      }
    }
  }

  /**
   * Each call takes its own pool connection, and a null from the pool becomes an SQLException. The
   * ResultSet, Statement and connection are recorded so freeResources can close them; until then
   * the connection stays out of the pool.
   */
  public ResultSet doQuery(String query) throws SQLException
  {
    ResultSet rs = null;
    Statement st = null;
    Connection con = null;

    con = getConnection();

    if (con != null)
    {
      try
      {
        st = con.createStatement();
        rs = st.executeQuery(query);
      }
      catch (SQLException sqe)
      {
        if (st != null)
        {
          st.close();
        }

        chkErrorRed(sqe, con);
        throw sqe;
      }

      Vector recursos = new Vector(1);
      recursos.add(rs);
      recursos.add(st);
      recursos.add(con);
      conexiones.add(recursos);
    }
    else
    {
      throw new SQLException("Error no hay conexiones disponibles");
    }

    return rs;
  }

  /**
   * Returns the executeUpdate row count. In autocommit mode the connection is released right away
   * unless a PreparedStatement holds it; in manual mode it is kept for commit or rollback. On
   * error the connection goes through chkErrorRed and the field is cleared.
   */
  public int doUpdate(String query) throws SQLException
  {
    Statement st = null;
    int r = 0;

    activaActualizaciones();

    try
    {
      st = conexionActualizaciones.createStatement();
      r = st.executeUpdate(query);
      st.close();
    }
    catch (SQLException sqe)
    {

      if (st != null)
      {
        st.close();
      }

      chkErrorRed(sqe, conexionActualizaciones);
      conexionActualizaciones = null;
      throw sqe;
    }

    if (conexionActualizaciones.getAutoCommit())
    {
      chkDesactivarActualizaciones();
    }

    return r;
  }

  /**
   * Queues the SQL on the shared batch Statement; nothing runs until executeBatch.
   */
  public void addBatch(String strQuery) throws SQLException
  {
    activaActualizacionesBatch();
    stActualizacionesBatch.addBatch(strQuery);
  }

  public void setAutoCommitBatch(boolean autoCommit) throws SQLException
  {
    activaActualizacionesBatch();

    if (conexionActualizacionesBatch.getAutoCommit())
    {
      if (!autoCommit)
        conexionActualizacionesBatch.setAutoCommit(autoCommit);
    }
    else
    { // se cierra la conexión
      if (autoCommit)
      {
        conexionActualizacionesBatch.setAutoCommit(autoCommit);
        stActualizacionesBatch.close();
        freeConnection(conexionActualizacionesBatch);
        conexionActualizacionesBatch = null;
      }
    }
  }

  public void commitBatch() throws SQLException
  {
    if (conexionActualizacionesBatch != null)
      if (!conexionActualizacionesBatch.getAutoCommit())
        conexionActualizacionesBatch.commit();

  }

  public void rollbackBatch() throws SQLException
  {
    if (conexionActualizacionesBatch != null)
      if (!conexionActualizacionesBatch.getAutoCommit())
        conexionActualizacionesBatch.rollback();

  }

  /**
   * Requires addBatch or setAutoCommitBatch to have created the batch Statement first, otherwise
   * stActualizacionesBatch is null.
   */
  public int[] executeBatch() throws SQLException
  {
    return stActualizacionesBatch.executeBatch();
  }

  /**
   * Runs on the batch connection, so with autocommit off it joins the same transaction that
   * commitBatch or rollbackBatch ends.
   */
  public void doUpdateBatch(String query) throws SQLException
  {
    Statement st = null;

    activaActualizacionesBatch();

    try
    {
      st = conexionActualizacionesBatch.createStatement();
      st.executeUpdate(query);
      st.close();
    }
    catch (SQLException sqe)
    {

      if (st != null)
      {
        st.close();
      }

      chkErrorRed(sqe, conexionActualizacionesBatch);
      conexionActualizacionesBatch = null;
      throw sqe;
    }
  }

  /**
   * Releases resources in a fixed order: the external connection, then batch queries (their
   * ResultSets and Statements are closed before the connection goes back), then batch updates.
   * After that it clears isPsEntregado so the update connection can be released, and finally
   * returns the connections of individual queries.
   */
  public void freeResources()
  {
    if (conexionExterna != null)
    {
      freeConnection(conexionExterna);
      conexionExterna = null;
    }

    // conexiones de consutas batch
    if (conexionConsultasBatch != null)
    {
      freeResourcesQueryBatch();
      freeConnection(conexionConsultasBatch);
      conexionConsultasBatch = null;
    }

    // conexiones de proceso batch
    if (conexionActualizacionesBatch != null)
    {
      try
      {
        stActualizacionesBatch.close();
      }
      catch (SQLException sqe)
      {
        MngError.imprime(getClass().getName(), "-1",
            "Error al cerrar el Statement de actualizaciones en Batch", sqe);
      }
      freeConnection(conexionActualizacionesBatch);
      conexionActualizacionesBatch = null;
    }

    isPsEntregado = false;

    chkDesactivarActualizaciones();


    Vector recursos;
    ResultSet rs;
    Statement st;
    Connection con;

    // conexiones de consultas esporadicas
    for (int i = 0, j = conexiones.size(); i < j; i++)
    {
      // Elements come out in the order doQuery stored them: ResultSet, Statement, Connection.
      recursos = (Vector) conexiones.remove(0);
      rs = (ResultSet) recursos.remove(0);
      st = (Statement) recursos.remove(0);
      con = (Connection) recursos.remove(0);

      try
      {
        rs.close();
        st.close();
      }
      catch (SQLException s)
      {
        /*
         * en caso de problemas al cerrar los recursos se debe invalidar la
         * conexión indicando que se perdió la conexión de red
         */
        pool.reponerConexion();
        return;
      }

      pool.freeConnection(con);
    }

  }

  /**
   * Decides by matching the exception text. A reset socket means the connection is dropped and the
   * pool is asked to replace it; any other error returns the connection to the pool. The lock is
   * on this MngDB instance only.
   */
  private synchronized void chkErrorRed(SQLException sqlE, Connection con)
  {
    if (sqlE.toString().indexOf("Connection reset by peer: socket write error") != -1)
    {
      pool.reponerConexion();
    }
    else
      pool.freeConnection(con);
  }

}
