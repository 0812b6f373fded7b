/*
 * Manages one named subfolder of the public Downloads directory: the constructor resolves and
 * tries to create it, guardarArchivo copies an input stream into a new file there, and
 * crearArchivo makes an empty file. Both writers first call estaDentroDeCarpeta, which compares
 * canonical paths so a name such as "../otro/x" that resolves outside the folder is refused. The
 * folder stays null when external storage is not mounted read-write at construction.
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mx.edu.telrovik.compartemeporwifi.R;

/**
 * Se crea una clase para controlar la carpeta de descarga
 */
public class CarpetaDescarga {
    private Context context;
    /**
     * Null when storage was not mounted read-write when the constructor ran.
     */
    private File carpeta;
    private File[] archivos ;
    /**
     * Absolute path of the last file guardarArchivo started writing; it is set after the name
     * check but before the copy, so it is set even if the copy then fails.
     */
    public String path;

    public CarpetaDescarga(Context context, String nombre) {
        this.context = context;
        this.carpeta = getDescargasDir(nombre);
    }

    public File getDescargasDir(String carpeta) {

        File file = null;

        if (isExternalStorageReadable() && isExternalStorageWritable()) {

            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), carpeta);
            // mkdirs also returns false when the folder already exists, so this error is logged on
            // every construction after the first while the existing folder is still returned.
            if (!file.mkdirs()){
                String msj = context.getString(R.string.mkdir_error);
                Log.e("ARCHIVOS", msj );
            }
        }

        return file;
    }

    public boolean guardarArchivo(String archivo, InputStream in){
        File archivoSalida = null;
        boolean success =false;
        try {
            archivoSalida = new File(getCarpeta(), archivo);
            // A name that resolves outside the folder returns false before anything is written or
            // path is changed.
            if (!estaDentroDeCarpeta(archivoSalida)) {
                Log.e("ARCHIVOS", "Nombre de archivo no valido: " + archivo);
                return false;
            }
            path = archivoSalida.getAbsolutePath();
            OutputStream output = new FileOutputStream(archivoSalida);

            // Copies in 512-byte chunks until read returns -1; the input stream is not closed
            // here, so closing it stays with the caller.
            byte[] buffer = new byte[512]; //usare un buffer
            int leidos;
            while ( (leidos = in.read(buffer)) != -1)
            {
                output.write(buffer,0,leidos);
            }
            output.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public  boolean crearArchivo(String name){
        boolean existe;
        try {
            File archivo = new File(getCarpeta(), name);
            if (estaDentroDeCarpeta(archivo)) {
                // createNewFile returns false when the file already exists, so a false result can
                // mean it existed, the name was refused, or an IOException occurred.
                existe = archivo.createNewFile();
            } else {
                Log.e("ARCHIVOS", "Nombre de archivo no valido: " + name);
                existe = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            existe = false;
        }

        return existe;
    }


    /**
     * Example: with folder /storage/emulated/0/Download/F the base becomes ".../F/"; "a.txt"
     * resolves to ".../F/a.txt" and passes, while "../G/a.txt" resolves to ".../G/a.txt" and
     * fails. The trailing separator keeps a sibling like ".../F2/a.txt" from passing by prefix
     * alone.
     */
    private boolean estaDentroDeCarpeta(File archivo) throws IOException {
        // With no folder, the empty path makes the base the process's current directory.
        File base = getCarpeta() != null ? getCarpeta() : new File("");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return archivo.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Writable requires MEDIA_MOUNTED; isExternalStorageReadable also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public File getCarpeta() {
        return carpeta;
    }

    public void setCarpeta(File carpeta) {
        this.carpeta = carpeta;
    }

    /**
     * Lists the folder's contents from disk on each call.
     */
    public File[] getArchivos() {
        return getCarpeta().listFiles();
    }

    public void setArchivos(File[] archivos) {
        this.archivos = archivos;
    }
}
