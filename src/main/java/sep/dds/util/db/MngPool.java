/*
 * Provides Oracle JDBC connections, configured from db.properties, which is looked up on the
 * classpath and then in the working directory. When MODO_POOL equals 1, it opens INI_CON
 * connections up front, hands idle ones out first-in first-out, and opens new ones while fewer
 * than MAX_CON are busy. When none are available, callers wait in SIS_TIEMPO_ESPERA slices for up
 * to USU_TIEMPO_ESPERA ms, and returned connections are appended and wake waiters. In any other
 * mode each request opens a new connection and each release closes it. The int codes select the
 * actions of admCon, which changes the idle Vector, and admCta, which changes the counters.
 */
package sep.dds.util.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import sep.dds.util.MngError;

public class MngPool
{
  /**
   * Pooling is on only when this equals POOL_HABILITADO (1).
   */
  private static int MODO_POOL;

  private static int INI_CON;

  private static int INC_CON;

  private static int MAX_CON;

  /**
   * Length in ms of each wait slice in takeConnection; USU_TIEMPO_ESPERA is the total ms a caller
   * may wait.
   */
  private static long SIS_TIEMPO_ESPERA;

  private static long USU_TIEMPO_ESPERA;

  /**
   * GET_CON, PUT_CON and LIB_CONEXIONES are action codes for admCon; the remaining codes select
   * admCta counter actions.
   */
  private static int GET_CON = 0;

  private static int PUT_CON = 1;

  private static int POOL_HABILITADO = 1;

  private static int CON_DESOCUPADA = 0;

  private static int CON_OCUPADA = 1;

  private static int OBT_CON_OCUPADAS = 2;

  private static int PET_RECHAZADA = 3;

  private static int OBT_PET_RECHAZADAS = 4;

  private static int CON_RED_PERDIDA = 5;

  private static int OBT_CON_RED_PERDIDAS = 6;

  private static int CON_ERR_ACTUALIZACION = 7;
  
  private static int OBT_CON_ERR_ACTUALIZACIONES = 8;

  private static int LIB_CONEXIONES = 9;

  private static boolean isDebug = false;

  private static MngPool instance;

  private Vector pool;

  private int num_errores_de_red;

  private int num_errores_en_actualizaciones;

  /**
   * Number of connections handed out and not yet returned; with idle ones it gives the open total
   * that MAX_CON limits.
   */
  private int con_ocupadas;

  private int pet_rechazadas;

  private String strDriver;

  private String strUrl;

  private String strUser;

  private String strPassword;

  private MngPool()
  {
    InputStream is = this.getClass().getResourceAsStream("/db.properties");
    System.out.println("Cargando db.properties IS = " + is);
    if(null == is)
    {
    	try {
    		System.out.println("is null db");
    		is = new FileInputStream("db.properties");
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    Properties properties = new Properties();
   
    try
    {
      properties.load(is);
      is.close();
    }
    catch (Exception e)
    {
      MngError.imprime(getClass().getName(), "-1",
          "Error, no se pudo leer el archivo db.properties", e);
    }

    // If the file could not be read, these defaults are used for every setting.
    String strUser = properties.getProperty("User", "app_user").trim();
    String strPassword = properties.getProperty("Password", "CHANGE_ME").trim();
    String strDatabaseName = properties.getProperty("DatabaseName", "orcl")
        .trim();
    String strPortNumber = properties.getProperty("PortNumber", "1521").trim();
    // A non-numeric value throws NumberFormatException out of the constructor, so getInstance
    // fails and instance stays null.
    int intPortNumber = new Integer(strPortNumber).intValue();
    String strServerName = properties.getProperty("ServerName", "db.example")
        .trim();

    MODO_POOL = new Integer(properties.getProperty("MODO_POOL", "0").trim())
    .intValue();

    INI_CON = new Integer(properties.getProperty("INI_CON", "10").trim())
        .intValue();

    INC_CON = new Integer(properties.getProperty("INC_CON", "1").trim())
        .intValue();

    MAX_CON = new Integer(properties.getProperty("MAX_CON", "100").trim())
        .intValue();

    USU_TIEMPO_ESPERA = (new Long(properties.getProperty("USU_TIEMPO_ESPERA",
        "1500")
        .trim()).longValue());
    SIS_TIEMPO_ESPERA = (new Long(properties.getProperty("SIS_TIEMPO_ESPERA",
        "500")
        .trim()).longValue());

    int depurar = new Integer(properties.getProperty("DEPURAR", "0").trim())
    .intValue();
    if (depurar != 0)
      isDebug = true;

    num_errores_de_red = 0;
    num_errores_en_actualizaciones = 0;
    con_ocupadas = 0;
    pet_rechazadas = 0;

    if (isDebug)
    {
      System.out
          .println("Se establecieron los siguientes valores para la conexion a la base de datos:");
      System.out.println("usuario: " + strUser);
      System.out.println("password: ****");
      System.out.println("DatabaseName: " + strDatabaseName);
      System.out.println("PortNumber: " + intPortNumber);
      System.out.println("ServerName: " + strServerName);
      System.out.println("INI_CON: " + INI_CON);
      System.out.println("INC_CON: " + INC_CON);
      System.out.println("MAX_CON: " + MAX_CON);
      System.out.println("USU_TIEMPO_ESPERA: " + USU_TIEMPO_ESPERA);
      System.out.println("SIS_TIEMPO_ESPERA: " + SIS_TIEMPO_ESPERA);
    }

    strDriver = "oracle.jdbc.driver.OracleDriver";
    // Thin-driver URL in host:port:SID form, for example db.example:1521:orcl with the defaults.
    strUrl = "jdbc:oracle:thin:@" + strServerName + ":" + intPortNumber + ":"
        + strDatabaseName;
    this.strUser = strUser;
    this.strPassword = strPassword;

    pool = new Vector(1);
    // On the first failure it logs and stops filling, so fewer than INI_CON may be idle;
    // takeConnection opens the rest on demand.
    if (MODO_POOL == POOL_HABILITADO)
    {
      for (int i = 0; i < INI_CON; i++)
      {
        try
        {
          Connection con = getNewConnection();
          pool.add(con);
        }
        catch (Exception e)
        {
          MngError.imprime(getClass().getName(), "-1",
              "Error, en la inicialización del pool ", e);
          return;
        }
      }
    }
  }

  /**
   * The driver class is loaded on every call before DriverManager opens the connection.
   */
  private synchronized Connection getNewConnection()
      throws ClassNotFoundException, SQLException
  {
    Class.forName(strDriver);
    return (DriverManager.getConnection(strUrl, strUser, strPassword));
  }

  public static synchronized MngPool getInstance()
  {
    if (instance == null)
      instance = new MngPool();
    return instance;
  }

  /**
   * Can return null, either after the wait timeout in pool mode or after a logged creation failure
   * in direct mode.
   */
  public Connection getConnection() throws SQLException
  {
    Connection con = null;
    if (MODO_POOL == POOL_HABILITADO)
    {
      con = takeConnection(USU_TIEMPO_ESPERA);
    }
    else
    {
      try
      {
        con = getNewConnection();
        admCta(CON_OCUPADA);
        muestraInfo();
      }
      catch (Exception e)
      {
        MngError
            .imprime(
                getClass().getName(),
                "-1",
                "no se pudo crear una nueva conexión para el pool en modo desabilitado",
                e);
      }
    }
    return con;
  }

  /**
   * In pool mode any connection passed in is appended to the idle list as is. In direct mode it is
   * closed, so it must be non-null.
   */
  public void freeConnection(Connection con)
  {
    if (MODO_POOL == POOL_HABILITADO)
    {
      admCon(PUT_CON, con);
    }
    else
    {
      try
      {
        con.close();
        admCta(CON_DESOCUPADA);
        muestraInfo();
      }
      catch (SQLException e)
      {
        MngError
            .imprime(
                getClass().getName(),
                "-1",
                "no se pudo cerrar una conexión en el pool en modo desabilidado",
                e);
      }
    }
  }

  /**
   * Called after a caller drops a lost connection. In pool mode a fresh connection goes in through
   * freeConnection, which also decrements the busy count for the lost one; for example, busy 3
   * becomes 2 with one more idle. If creation fails, the count is decremented directly. Direct
   * mode only adjusts the counters.
   */
  public void reponerConexion()
  {
    if (MODO_POOL == POOL_HABILITADO)
    {
      try
      {
        freeConnection(getNewConnection());
      }
      catch (Exception e)
      {
        admCta(CON_DESOCUPADA);
        MngError.imprime(getClass().getName(), "-1",
            "Error, no se pudo reporner la conexion", e);
      }
    }
    else
    {
      admCta(CON_DESOCUPADA);
      admCta(CON_RED_PERDIDA);
    }
  }

  /**
   * GET_CON removes the head and assumes the list is non-empty. PUT_CON appends, decrements the
   * busy count and calls notifyAll to wake waiters in takeConnection. LIB_CONEXIONES closes only
   * the idle connections.
   */
  private synchronized Connection admCon(int modo, Connection con)
  {

    Connection item = null;

    if (modo == GET_CON)
    {
      // 1.- se está pidiendo conexión
      item = (Connection) pool.remove(0);

    }
    else if (modo == PUT_CON)
    {
      // 2.- se está devolviendo una conexión
      pool.add(con);
      admCta(CON_DESOCUPADA);
      notifyAll();
    }
    else if (modo == LIB_CONEXIONES)
    {
      for (int i = 0, j = pool.size(); i < j; i++)
      {
        con = (Connection) pool.remove(0);
        try
        {
          con.close();
        }
        catch (SQLException e)
        {
          MngError.imprime(getClass().getName(), "-1",
              "no se pudo cerrar una conexión del pool", e);
        }
      }
    }
    muestraInfo();
    return item;
  }

  /**
   * Idle connections are used first. A new one is opened only when MAX_CON is 0, meaning no limit,
   * or the busy count is below it; for example, with MAX_CON 100 and 100 busy this returns null.
   */
  private synchronized Connection takeConnection()
  {
    Connection con = null;

    // 1.- se le pide una nueva conexión
    // 2.- Se puede crear nuevas conexiones
    if (pool.size() > 0)
    {
      con = admCon(GET_CON, null);

    }
    else if (MAX_CON == 0 || admCta(OBT_CON_OCUPADAS) < MAX_CON)
    {
      // Se puede crear una conexión nueva, porque no se ha llegado al
      // límite de conexiones
      try
      {
        con = getNewConnection();
      }
      catch (Exception e)
      {
        MngError.imprime(getClass().getName(), "-1",
            "no se pudo crear una nueva conexión para el pool", e);
      }
    }

    if (con != null)
    {
      admCta(CON_OCUPADA);
    }

    return (con);
  }

  /**
   * wait releases this monitor so freeConnection can return a connection and notify. The elapsed
   * time is checked after each slice; with the defaults 1500 and 500 that is about three slices
   * before null is returned and a rejection is counted. An interrupt is logged and the loop
   * continues.
   */
  private synchronized Connection takeConnection(long timeOut)
  {
    Connection con = null;
    Date inicio, actual;

    inicio = new Date();

    con = takeConnection();
    while (con == null)
    {

      try
      {
        wait(SIS_TIEMPO_ESPERA);
        if (isDebug)
          System.out.println("POOL: despues de " + SIS_TIEMPO_ESPERA
              + " mseg, intento de nuevo");
      }
      catch (InterruptedException ie)
      {
        MngError.imprime(getClass().getName(), "-1",
            "Error, al ponerse en estado de espera", ie);
      }

      actual = new Date();
      if ((actual.getTime() - inicio.getTime()) >= timeOut)
      {
        admCta(PET_RECHAZADA);
        return (null);
      }

      con = takeConnection();
    }

    return (con);
  }

  /**
   * Getter codes return their counter, update codes return 0, and unknown codes change nothing.
   */
  private synchronized int admCta(int modo)
  {

    if (modo == OBT_CON_OCUPADAS)
    {
      return this.con_ocupadas;
    }
    else if (modo == CON_OCUPADA)
    {
      con_ocupadas++;
    }
    else if (modo == CON_DESOCUPADA)
    {
      con_ocupadas--;
    }
    else if (modo == PET_RECHAZADA)
    {
      pet_rechazadas++;
    }
    else if (modo == OBT_PET_RECHAZADAS)
    {
      return this.pet_rechazadas;
    }
    else if (modo == CON_RED_PERDIDA)
    {
      num_errores_de_red++;
    }
    else if (modo == OBT_CON_RED_PERDIDAS)
    {
      return this.num_errores_de_red;
    }
    else if (modo == CON_ERR_ACTUALIZACION)
    {
      num_errores_en_actualizaciones++;
    }
    else if (modo == OBT_CON_ERR_ACTUALIZACIONES)
    {
      return this.num_errores_en_actualizaciones;
    }

    return 0;
  }

  public synchronized void muestraInfo()
  {
    if (isDebug)
    {
      System.out.println("tamaño pool: " + pool.size());
      System.out.println("conexiones ocupadas: " + con_ocupadas);
      System.out.println("número de errores de red: " + num_errores_de_red);
      System.out.println("número de errores en actualizaciones: "
          + num_errores_en_actualizaciones);
    }
  }

  /**
   * Closes only the idle connections; connections still handed out are left as they are.
   */
  public void finalize()
  {
    admCon(LIB_CONEXIONES, null);
  }
}
