/*
 * Runs the library end to end once: it writes a trace entry, fills table ejemplo through a
 * prepared statement, shows a rolled-back delete and a committed update, copies the rows into
 * ejemplo_copia through batch calls, and reads both tables back. It then logs a deliberately
 * failing query through MngError and exports a Jasper report as PDF. Each step depends on the
 * tables left by the earlier ones. freeResources comes last because the report still uses the
 * connection from getConnectionExternal.
 */
package sep.dds.ejemplo;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import sep.dds.util.MngError;
import sep.dds.util.MngTraza;
import sep.dds.util.db.MngDB;
import sep.dds.util.rpt.Reporte;

/**
 * Ejemplo de uso de la librería: cada trabajo una vez, desde la raíz del proyecto con su
 * db.properties.
 */
public class Ejemplo
{
  public static void main(String[] args) throws Exception
  {
    MngTraza.imprime(Ejemplo.class.getName(), "inicio del ejemplo");
    System.out.println("traza escrita");

    MngDB db = new MngDB();
    db.doUpdate("create table ejemplo (id number(10), nombre varchar2(30))");
    PreparedStatement ps = db.prepareStatement("insert into ejemplo (id, nombre) values (?, ?)");
    String[] nombres = { "Ana", "Luis", "Marta" };
    for (int i = 0; i < nombres.length; i++)
    {
      // Ids come from i + 1, so Ana gets 1, Luis 2 and Marta 3, the order in which the queries
      // ordered by id print them.
      ps.setInt(1, i + 1);
      ps.setString(2, nombres[i]);
      ps.executeUpdate();
    }
    System.out.println("filas insertadas: " + nombres.length);

    // una transacción deshecha y otra confirmada
    db.setAutoCommit(false);
    // doUpdate returns the affected row count, here 3, and the rollback that follows puts the
    // three rows back.
    System.out.println("borradas y deshechas: " + db.doUpdate("delete from ejemplo"));
    db.rollback();
    System.out.println("pasadas a mayúsculas: " + db.doUpdate("update ejemplo set nombre = upper(nombre)"));
    db.commit();
    // Back in auto-commit, each later statement commits on its own.
    db.setAutoCommit(true);

    // actualizaciones en batch
    db.doUpdateBatch("create table ejemplo_copia (id number(10), nombre varchar2(30))");
    db.addBatch("insert into ejemplo_copia select id, nombre from ejemplo");
    db.addBatch("update ejemplo_copia set nombre = lower(nombre)");
    // executeBatch returns one count per queued statement: 3 rows copied and then 3 rows lowered
    // print [3, 3].
    System.out.println("batch: " + Arrays.toString(db.executeBatch()));

    ResultSet rs = db.doQuery("select id, nombre from ejemplo order by id");
    while (rs.next())
      System.out.println("doQuery: " + rs.getInt(1) + " " + rs.getString(2));
    ResultSet copia = db.doQueryBatch("select nombre from ejemplo_copia order by id");
    ResultSet total = db.doQueryBatch("select count(*) from ejemplo_copia");
    // The count query has a single row, and it must be positioned before getInt. Each line of the
    // loop then reads 3, as in "doQueryBatch: ana de 3".
    total.next();
    while (copia.next())
      System.out.println("doQueryBatch: " + copia.getString(1) + " de " + total.getInt(1));

    try
    {
      // The table is never created, so this always throws and exercises the error log without
      // ending the program.
      db.doQuery("select * from no_existe");
    }
    catch (SQLException e)
    {
      MngError.imprime(Ejemplo.class.getName(), "1", "consulta a una tabla que no existe", e);
      System.out.println("error registrado: " + e.getMessage());
    }

    String folder = "example/";
    JasperCompileManager.compileReportToFile(folder + "src_reportes/ejemplo.jrxml",
        folder + "src_reportes/ejemplo.jasper");
    // The PDF is written under tmp_reportes, and the path returned is relative to folder, so the
    // directory must exist first.
    new File(folder + "tmp_reportes").mkdirs();
    Map<String, Object> parametros = new HashMap<String, Object>();
    parametros.put("TITULO", "Ejemplo: filas insertadas");
    String pdf = Reporte.generarReportePDF(folder, "ejemplo.jasper", "ejemplo.pdf", parametros,
        db.getConnectionExternal());
    System.out.println("reporte: " + pdf + " en " + folder);

    // This closes the external connection that the report used.
    db.freeResources();
  }
}
