/*
 * Tests the history screen reached from a device's row. Each test seeds the devices database,
 * starts MainActivity through PruebaApp, taps a row and builds HistorialActivity from the intent
 * that tap started. One test checks how stored records are listed and opened. The others pick a
 * file through the send menu and play the receiving phone over TCP on loopback, then check the
 * bytes received and the record that was written.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.modelos.Historia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistorialActivityTest extends PruebaApp {

    static void agregarHistoria(String archivo, String estado, String emisor, String receptor) {
        // Opens the database with the same name and version the app uses, so rows written here are
        // the ones the activity reads; each call opens and closes its own helper.
        DispositivosBD bd = new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1);
        // The fecha passed here is never compared; the first test only checks that the screen
        // shows a date in yyyy-mm-dd form.
        bd.agregaHistoria(new Historia(archivo, estado, emisor, "fecha", receptor));
        bd.close();
    }

    /** Taps the device's row of the main list and opens the screen that the tap asks for. */
    HistorialActivity abrirHistorial(int fila) {
        // Needs MainActivity to have laid out row fila already; the click goes through that row's
        // DeviceController.
        fila(fila).performClick();
        // Robolectric records started activities instead of launching them, so the screen is built
        // by hand from the exact intent the tap produced.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HistorialActivity.class, intent).setup().get();
    }

    static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void historialDelDispositivoYAbrirArchivo() throws Exception {
        guardarDispositivo("Ana", "127.0.0.7", "AA:01");
        guardarDispositivo("Beto", "127.0.0.8", "BB:02");
        agregarHistoria("/sdcard/Download/Hermoso-Wifi/foto.png", "A", "AA:01", "MIDISP");
        agregarHistoria("notas.txt", "C", "MIDISP", "AA:01");
        agregarHistoria("otro.txt", "A", "BB:02", "MIDISP");
        iniciar();

        HistorialActivity historial = abrirHistorial(0);
        Intent pedido = historial.getIntent();
        assertEquals("AA:01", pedido.getStringExtra("MAC"));
        assertEquals("127.0.0.7", pedido.getStringExtra("ip"));
        ListView lista = historial.findViewById(R.id.listHistorial);
        // Three items: the header at position 0, then the record received from AA:01 and the one
        // sent to it; the BB:02 record is left out because only records with this MAC in either
        // direction are listed.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Ana", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());
        View recibido = lista.getAdapter().getView(1, null, lista);
        // Only the last path segment is shown, while the full path is still used when the row is
        // opened below.
        assertEquals("foto.png", texto(recibido, R.id.nameArchivo));
        assertEquals("Ana", texto(recibido, R.id.emisor));
        assertEquals("A", texto(recibido, R.id.estado));
        assertTrue(texto(recibido, R.id.fecha).matches("Fecha :\\d{4}-\\d\\d-\\d\\d .*"));
        View enviado = lista.getAdapter().getView(2, null, lista);
        assertEquals("notas.txt", texto(enviado, R.id.nameArchivo));
        assertEquals("C", texto(enviado, R.id.estado));

        // The header opens nothing; a file's row opens it with its MIME type.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        // Position 0 is the header, so clicking it starts no activity.
        assertNull(shadowOf(historial).getNextStartedActivity());
        lista.performItemClick(recibido, 1, 1);
        Intent ver = shadowOf(historial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/Hermoso-Wifi/foto.png"), ver.getData());
        // image/png is what MimeTypes.tipe gives for the png extension.
        assertEquals("image/png", ver.getType());
    }

    /** A few KB, not a multiple of the sender's 512-byte chunks. */
    private final byte[] datos = new byte[3000];

    /** Picks a file in the chooser of the device's history; the receiving peer answers. */
    private byte[] enviarA(String respuesta, boolean uriDeArchivo) throws Exception {
        // The device's address is loopback, the only interface here, so whatever the app sends to
        // it stays inside this process.
        guardarDispositivo("Ana", "127.0.0.1", "AA:01");
        iniciar();
        HistorialActivity historial = abrirHistorial(0);
        File archivo = new File(historial.getFilesDir(), "foto.png");
        // Seeded with 7, so the 3000 bytes are the same on every run; datos is filled before the
        // write and later compared with what the peer reads.
        new Random(7).nextBytes(datos);
        Files.write(archivo.toPath(), datos);
        // A content URI that the cursor set below resolves, through its DATA column, to the real
        // path of the file.
        Uri uri = Uri.parse("content://archivos/7");
        RoboCursor medios = new RoboCursor();
        medios.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        medios.setResults(new Object[][]{{archivo.getPath()}});
        shadowOf(historial.getContentResolver()).setCursor(uri, medios);

        shadowOf(historial).clickMenuItem(R.id.enviar);
        // The send item starts a chooser for a result; receiveResult then delivers the picked URI
        // as onActivityResult would.
        Intent selector = shadowOf(historial).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // uriDeArchivo chooses between the file's own file URI and the content URI, which only the
        // cursor above maps to a path.
        shadowOf(historial).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(uriDeArchivo ? Uri.fromFile(archivo) : uri));

        // The receiving phone: connects to TCP 4446 once the sender listens, answers, reads.
        Socket par = null;
        // Allows 20 s for the sender to start listening; each refused connect is retried after 50
        // ms.
        long fin = System.currentTimeMillis() + 20000;
        while (par == null) {
            try {
                // Only ConnectException means nobody listens yet; any other IOException fails the
                // test.
                par = new Socket("127.0.0.1", 4446);
            } catch (ConnectException todaviaNo) {
                assertTrue("nadie escucha en TCP 4446", System.currentTimeMillis() < fin);
                Thread.sleep(50);
            }
        }
        // A read blocked for more than 20 s throws SocketTimeoutException and fails the test
        // instead of hanging.
        par.setSoTimeout(20000);
        // The answer is a single line ending in a newline, which the app reads before it decides
        // whether to send the file.
        par.getOutputStream().write((respuesta + "\n").getBytes());
        // readAllBytes returns only when the app closes its side, so the result is either the
        // whole transfer or empty.
        byte[] recibidos = par.getInputStream().readAllBytes();
        par.close();
        // Idles the main looper until the activity has called finish, which the callers take as
        // the end of the send.
        esperar(historial::isFinishing);
        return recibidos;
    }

    @Test
    public void enviarArchivoAceptado() throws Exception {
        assertArrayEquals(datos, enviarA("yes", false));

        HistorialActivity historial = abrirHistorial(0);
        ListView lista = historial.findViewById(R.id.listHistorial);
        // Two items: the header and the single record of this send.
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("foto.png", texto(fila, R.id.nameArchivo));
        assertEquals("A", texto(fila, R.id.estado));
        // The sent file opens from the history as the picked file itself.
        lista.performItemClick(fila, 1, 1);
        // The row opens the picked file's own file URI, even in tests where it was picked through
        // the content URI.
        assertEquals(Uri.fromFile(new File(historial.getFilesDir(), "foto.png")),
                shadowOf(historial).getNextStartedActivity().getData());
    }

    /** A picker that gives the file's own URI, which the media store doesn't know. */
    @Test
    public void enviarDesdeUnaUriDeArchivo() throws Exception {
        assertArrayEquals(datos, enviarA("yes", true));
    }

    @Test
    public void enviarArchivoRechazado() throws Exception {
        // On no the peer reads zero bytes, yet the send is still recorded, with estado C.
        assertEquals(0, enviarA("no", false).length);

        ListView lista = abrirHistorial(0).findViewById(R.id.listHistorial);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("C", texto(lista.getAdapter().getView(1, null, lista), R.id.estado));
    }
}
