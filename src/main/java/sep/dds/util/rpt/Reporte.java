/*
 * Fills a JasperReports report against a database connection and saves the PDF bytes in a temp
 * folder beside the report sources.
 */
package sep.dds.util.rpt;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JasperRunManager;

public class Reporte {

    // Fills the report from src_reportes/, writes the PDF to tmp_reportes/ and returns its relative path.
    public static String generarReportePDF(String nombre_folder, 
                         String nombre_reporte, 
                         String nombre_archivo_pdf,
                         Map  parametros,
                         Connection con) throws Exception {

        FileOutputStream out = null;
        File outputFile = null;
        byte[] bytesPDF = null;


        // Paths are joined by plain concatenation, so nombre_folder must end with a separator,
        // e.g. "/app/" gives "/app/src_reportes/ventas.jasper".
        bytesPDF =
        JasperRunManager.runReportToPdf(nombre_folder + "src_reportes/" +
                                        nombre_reporte, 
                                        parametros, con);

        outputFile =  new File( nombre_folder + "tmp_reportes/" +
                               nombre_archivo_pdf);
  
        // An existing file with the same name is overwritten.
        out = new FileOutputStream(outputFile);
        out.write (bytesPDF, 0, bytesPDF.length);
        
        out.flush ();
        out.close ();

        // The returned path omits nombre_folder, so it only points to the written file when
        // resolved against that folder.
        return "./tmp_reportes/" + nombre_archivo_pdf;
    }

}
