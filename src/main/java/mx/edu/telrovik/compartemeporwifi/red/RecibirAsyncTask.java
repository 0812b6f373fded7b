/*
 * Carries out the receiving side of a transfer a peer has offered, over TCP to the peer's port
 * 4446. A null file means decline: it sends "no" and records the history entry with state "C".
 * Otherwise it sends "yes" and saves the incoming stream to the download folder, falling back to
 * app-private storage. A progress dialog covers the work. onPostExecute dismisses it, restarts
 * multicast listening in the activity and shows mensaje as a toast.
 */
package mx.edu.telrovik.compartemeporwifi.red;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

import mx.edu.telrovik.compartemeporwifi.HistorialActivity;
import mx.edu.telrovik.compartemeporwifi.MainActivity;
import mx.edu.telrovik.compartemeporwifi.modelos.CarpetaDescarga;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.modelos.Historia;

/**
 * Clase para la recepción asyncrona de un archivo en la red local.
 */
public class RecibirAsyncTask extends AsyncTask<Void, Void, Void> {

    String file;
    public String path;
    String ip;
    String mensaje;
    String estado;
    String macDisp;
    MainActivity context;
    private ProgressDialog barra;
    DispositivosBD dispositivosBD;


    public RecibirAsyncTask(MainActivity act, String archivo, String dire, String mac, DispositivosBD bd) {
        context = act;
        // Keeps only the last path segment of the offered name, so "/x/y/b.txt" becomes "b.txt".
        // path starts as this name and is replaced with a full location once a save succeeds.
        file = archivo == null ? null : new File(archivo).getName();
        path = file;
        ip = dire;
        this.dispositivosBD = bd;
        // The state stays "E" on every path that does not reach a successful save or the decline.
        this.estado = "E";
        this.macDisp = mac;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (file == null) {
            barra = ProgressDialog.show(context, "Cancelando...",
                    "Cancelando recepcion archivo...", true, false);
        } else {
            barra = ProgressDialog.show(context, "Recibiendo...",
                    "Recibiendo archivo...", true, false);
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("INFO", "Recibiendo...");
        if (file == null) {
            cancelar();
            this.estado = "C";
            guardar();
        } else {
            CarpetaDescarga carpeta = new CarpetaDescarga(context, HistorialActivity.FOLDER_NAME);
            try {
                Socket socket = new Socket(ip, 4446);
                PrintWriter out =
                        new PrintWriter(socket.getOutputStream(), true);
                InputStream in = socket.getInputStream();
                // The "yes" line tells the peer to start sending. The file data is then read from
                // in.
                out.println("yes");
                if (carpeta.isExternalStorageWritable()) {
                    boolean guardado = carpeta.guardarArchivo(file, in);
                    if (guardado) {
                        mensaje = "Se guardardo el archivo en la carpeta descargas ";
                        this.estado = "A";
                        // Takes the location reported by CarpetaDescarga after a successful save.
                        path = carpeta.path;
                    } else {
                        Log.d("INFO", "No se pudo guardar en la carpeta de descargas");
                        FileOutputStream outputStream;
                        try {
                            byte[] buffer = new byte[512];
                            int leidos = -1;
                            // Fallback path. It reads from the same socket stream until the peer
                            // closes it, writing into a private file named after file.
                            outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
                            path = context.getFilesDir().getAbsolutePath();
                            // Adds a separator only when missing, so ".../files" becomes
                            // ".../files/b.txt".
                            if (path.charAt(path.length() - 1) != '/') {
                                path = path + "/";
                            }
                            path = path + file;
                            while ((leidos = in.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, leidos);
                            }
                            outputStream.close();
                            this.estado = "A";
                        } catch (Exception e) {
                            e.printStackTrace();
                            mensaje = "Error descargando archivo: " + e.getMessage();
                            Log.e("INFO", mensaje);
                            socket.close();
                            // This branch returns before guardar(), so no history entry is written
                            // for a failed internal save.
                            return null;
                        }
                        mensaje = "Guardado en la memoria interna";
                        Log.d("INFO", mensaje);
                    }
                    out.close();
                    socket.close();
                    Log.d("INFO", mensaje + guardado);
                    guardar();
                    return null;
                }
                // Reached only when external storage is not writable. The socket is closed without
                // reading, and the entry is recorded with state "E".
                out.close();
                socket.close();
                mensaje = "No se puede escribir en la memoria externa";
            } catch (IOException ex) {
                mensaje = "Error descargando archivo: " + ex.getMessage();
                Log.e("INFO", mensaje);
            }
            Log.d("INFO", mensaje);
            guardar();
        }
        return null;
    }

    /**
     * Se conecta al socket del host y envia mensaje de
     * cacelación de recepción del archivo.
     */
    private void cancelar() {
        try {
            Socket socket = new Socket(ip, 4446);
            PrintWriter out =
                    new PrintWriter(socket.getOutputStream(), true);
            socket.getInputStream();
            // "no" declines the offer; nothing is read from the peer.
            out.println("no");
            out.close();
            socket.close();
            mensaje = "Se cancelo la recepcion del archivo";
            Log.e("INFO", mensaje);
        } catch (IOException ex) {
            mensaje = "Error conectando: " + ex.getMessage();
            Log.e("INFO", mensaje);
        }
    }


    /**
     * Guarda el registro de transferencia en la lista de archivos del dispositivo.
     */
    public void guardar() {
        Log.d("INFO", "MAC " + this.macDisp);
        // Records path, state and the peer's MAC. The database handed in is closed right after, so
        // each task uses it once.
        Historia historia = new Historia(path, estado, this.macDisp,
                "fecha", "MIDISP");
        Log.d("INFO", "Agrega historia " + historia.getNameArchivo());
        dispositivosBD.agregaHistoria(historia);
        dispositivosBD.closeDB();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground, so the activity can safely be touched here.
        barra.dismiss();
        context.escucharMulticast();
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
    }
}
