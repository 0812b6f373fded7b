/*
 * Wraps a File and opens a new read stream on it each time getInputStream is called. A file that
 * can't be opened is logged under the ARCHIVOS tag and yields null, so callers must check for null
 * and close what they get.
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Un archivo a enviar.
 */
public class Archivo {

    private File archivo;

    public Archivo(File archivo) {
        this.archivo = archivo;
    }

    /**
     * @return Un flujo para leer el archivo, o null si no se puede leer.
     */
    public FileInputStream getInputStream() {
        try {
            return new FileInputStream(archivo);
        } catch (FileNotFoundException e) {
            Log.e("ARCHIVOS", "No se puede leer " + archivo + ": " + e.getMessage());
            return null;
        }
    }
}
