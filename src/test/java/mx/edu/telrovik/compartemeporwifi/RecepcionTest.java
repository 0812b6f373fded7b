/*
 * Tests the receiving side of a transfer. A UDP offer to MainActivity on port 4446 raises a
 * dialog, and pressing a button sends the answer line over TCP to the sender's port 4446; on yes
 * the bytes that follow are stored. Each test then reads the saved file, the toast and the history
 * screen built for the sender's MAC. These show where the file went and which estado was recorded:
 * A for accepted, C for cancelled, E for failed.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import mx.edu.telrovik.compartemeporwifi.controladores.DeviceController;
import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sending phone is played here with plain sockets on 127.0.0.1. */
public class RecepcionTest extends PruebaApp {

    private final byte[] datos = new byte[3000];
    /**
     * The line the app sent back, set by recibir.
     */
    private String respuesta;

    /** Asks MainActivity to take the file, as the sending phone Carla does, and presses the button. */
    private AlertDialog ofrecer(String archivo, int boton) throws Exception {
        try (DatagramSocket par = new DatagramSocket()) {
            // An offer is the prefix, a MAC, a name, the word enviar and the file path, joined by
            // <>.
            enviar(par, PREFIJO + "<>CC:03<>Carla<>enviar<>" + archivo, "127.0.0.1", 4446);
            // Idles the looper so that the offer, received off the main thread, can show its
            // dialog.
            esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's answer is acted on only once the main looper runs.
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo;
    }

    /**
     * Offers the file, sends the bytes if the answer holds "yes", and waits until the listener
     * runs again.
     */
    private AlertDialog recibir(String archivo, int boton) throws Exception {
        iniciar();
        // Seed 3 gives the same 3000 bytes on every run.
        new Random(3).nextBytes(datos);
        // Listens on loopback 4446 with a backlog of 1 before the offer goes out, so the app's
        // connect after the button press finds it.
        try (ServerSocket emisor = new ServerSocket(4446, 1, InetAddress.getByName("127.0.0.1"))) {
            AlertDialog dialogo = ofrecer(archivo, boton);
            // accept gives up after 20 s with SocketTimeoutException, which fails the test.
            emisor.setSoTimeout(20000);
            try (Socket receptor = emisor.accept()) {
                respuesta = new BufferedReader(new InputStreamReader(receptor.getInputStream())).readLine();
                // The bytes are written only after yes; closing the socket at the end of the try
                // marks the end of the file.
                if (respuesta.contains("yes")) {
                    receptor.getOutputStream().write(datos);
                }
            }
            // The receive counts as finished once the app's listener is running again.
            esperar(() -> !MulticastClient.termino);
            return dialogo;
        }
    }

    /** The history screen of the sending phone, as a tap on its row opens it. */
    private ListView historialDeCarla() {
        Intent intent = new Intent(main, HistorialActivity.class)
                .putExtra(DeviceController.NAME, "Carla").putExtra(DeviceController.MAC, "CC:03");
        return Robolectric.buildActivity(HistorialActivity.class, intent).setup().get()
                .findViewById(R.id.listHistorial);
    }

    @Test
    public void aceptarGuardaEnDescargas() throws Exception {
        AlertDialog dialogo = recibir("a/b/foto.jpg", DialogInterface.BUTTON_POSITIVE);

        // The dialog names only the last segment of the offered path.
        assertEquals("El dispositivo Carla esta intentando enviar el archivo \"foto.jpg\" aceptar?",
                shadowOf(dialogo).getMessage().toString());
        assertEquals("yes", respuesta);
        File guardado = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Hermoso-Wifi/foto.jpg");
        assertArrayEquals(datos, Files.readAllBytes(guardado.toPath()));
        assertEquals("Se guardardo el archivo en la carpeta descargas ", ShadowToast.getTextOfLatestToast());
        ListView lista = historialDeCarla();
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("foto.jpg", HistorialActivityTest.texto(fila, R.id.nameArchivo));
        assertEquals("A", HistorialActivityTest.texto(fila, R.id.estado));
        assertTrue(new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1)
                .leerDispositivos().contains(new Device("Carla", "127.0.0.1", "CC:03")));
        // The listener answers pings again after the transfer.
        assertEquals(PREFIJO + "<>02:00:00:00:00:01<>robolectric", preguntar(PREFIJO + " 1", "127.0.0.1"));
    }

    /** The sending phone has gone: nothing listens on its TCP 4446. */
    @Test
    public void sinEmisorAvisaDelErrorYLoRegistra() throws Exception {
        iniciar();
        // Nothing listens on TCP 4446 here, so the app's connect is refused after the yes.
        ofrecer("foto.jpg", DialogInterface.BUTTON_POSITIVE);
        esperar(() -> !MulticastClient.termino);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Error descargando archivo: "));
        ListView lista = historialDeCarla();
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("foto.jpg", HistorialActivityTest.texto(fila, R.id.nameArchivo));
        // A failed download is still recorded, with estado E.
        assertEquals("E", HistorialActivityTest.texto(fila, R.id.estado));
    }

    @Test
    public void cancelarDiceNoYQuedaEnElHistorial() throws Exception {
        recibir("foto.jpg", DialogInterface.BUTTON_NEGATIVE);

        // Cancel still connects and sends no, and no bytes follow.
        assertEquals("no", respuesta);
        ListView lista = historialDeCarla();
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("foto.jpg", HistorialActivityTest.texto(fila, R.id.nameArchivo));
        assertEquals("C", HistorialActivityTest.texto(fila, R.id.estado));
    }

    @Test
    public void sinCarpetaDeDescargasGuardaEnLaMemoriaInterna() throws Exception {
        File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        descargas.mkdirs();
        // A plain file named Hermoso-Wifi stands where the folder would be created, so the file
        // goes to getFilesDir instead.
        assertTrue(new File(descargas, "Hermoso-Wifi").createNewFile());
        recibir("foto.jpg", DialogInterface.BUTTON_POSITIVE);

        assertArrayEquals(datos, Files.readAllBytes(new File(main.getFilesDir(), "foto.jpg").toPath()));
        // The transfer is recorded even when the file lands in getFilesDir.
        assertEquals(2, historialDeCarla().getAdapter().getCount());
    }
}
