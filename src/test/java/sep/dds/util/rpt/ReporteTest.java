/*
 * Compiles the test report into target/reporte/src_reportes and fills it with the TITULO parameter
 * over MngDB's external connection, then exports it as PDF into tmp_reportes. It checks the
 * returned path and reads the first page's text back.
 */
package sep.dds.util.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;
import sep.dds.util.db.MngDB;
import sep.dds.util.db.MngDBTest;

public class ReporteTest
{
  @Test
  public void generaPdf() throws Exception
  {
    MngDBTest.crea("t_reporte", 10, 20);
    String folder = "target/reporte/";
    new File(folder + "src_reportes").mkdirs();
    // Both directories must exist: the compiled .jasper goes into src_reportes, and the PDF goes
    // into tmp_reportes.
    new File(folder + "tmp_reportes").mkdirs();
    JasperCompileManager.compileReportToFile("src/test/resources/lista.jrxml",
        folder + "src_reportes/lista.jasper");

    Map<String, Object> parametros = new HashMap<String, Object>();
    parametros.put("TITULO", "Lista de prueba");
    MngDB db = new MngDB();
    String ruta = Reporte.generarReportePDF(folder, "lista.jasper", "lista.pdf", parametros,
        db.getConnectionExternal());
    // The connection is freed only after the report has been generated with it.
    db.freeResources();

    assertEquals("./tmp_reportes/lista.pdf", ruta);
    // The returned path is relative to folder, giving target/reporte/./tmp_reportes/lista.pdf.
    String texto = new PdfTextExtractor(new PdfReader(folder + ruta)).getTextFromPage(1);
    // 10 and 20 are the rows that crea inserted above.
    assertTrue(texto, texto.contains("Lista de prueba") && texto.contains("10") && texto.contains("20"));
  }
}
