package mx.edu.telrovik.compartemeporwifi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.modelos.Historia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistorialActivityTest extends PruebaApp {

    static void agregarHistoria(String archivo, String estado, String emisor, String receptor) {
        DispositivosBD bd = new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1);
        bd.agregaHistoria(new Historia(archivo, estado, emisor, "fecha", receptor));
        bd.close();
    }

    /** Taps the device's row of the main list and opens the screen that the tap asks for. */
    HistorialActivity abrirHistorial(int fila) {
        fila(fila).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HistorialActivity.class, intent).setup().get();
    }

    static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void j5_j6_historialDelDispositivoYAbrirArchivo() throws Exception {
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
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Ana", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());
        View recibido = lista.getAdapter().getView(1, null, lista);
        assertEquals("foto.png", texto(recibido, R.id.nameArchivo));
        assertEquals("Ana", texto(recibido, R.id.emisor));
        assertEquals("A", texto(recibido, R.id.estado));
        assertTrue(texto(recibido, R.id.fecha).matches("Fecha :\\d{4}-\\d\\d-\\d\\d .*"));
        View enviado = lista.getAdapter().getView(2, null, lista);
        assertEquals("notas.txt", texto(enviado, R.id.nameArchivo));
        assertEquals("C", texto(enviado, R.id.estado));

        // J6: the header opens nothing; a file's row opens it with its MIME type.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        assertNull(shadowOf(historial).getNextStartedActivity());
        lista.performItemClick(recibido, 1, 1);
        Intent ver = shadowOf(historial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/Hermoso-Wifi/foto.png"), ver.getData());
        assertEquals("image/png", ver.getType());
    }
}
