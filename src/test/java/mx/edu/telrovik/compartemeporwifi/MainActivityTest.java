/*
 * Tests MainActivity's network side under the shared PruebaApp setup. It covers what the activity
 * lists and reports at start, and how answers to a search arriving on UDP 4445 update the list. It
 * also checks that a search ends even when that port is taken, and that the activity answers other
 * phones' pings on UDP 4446 with its own MAC and name. Fake peers are plain DatagramSockets in
 * this same process.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PruebaApp {

    private String nombre(int i) {
        return ((TextView) fila(i).findViewById(R.id.nombre)).getText().toString();
    }

    private int icono(int i) {
        ImageView icono = fila(i).findViewById(R.id.icono);
        // The drawable remembers the resource it was created from, which is how online and offline
        // icons are told apart.
        return shadowOf(icono.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void inicioMuestraDispositivosGuardadosYEscucha() throws Exception {
        guardarDispositivo("Telefono de Ana", "127.0.0.1", "AA:AA:AA:AA:AA:01");
        iniciar();

        RecyclerView lista = main.findViewById(R.id.listDevices);
        assertEquals(1, lista.getChildCount());
        assertEquals("Telefono de Ana", nombre(0));
        // A saved device is shown offline until a search hears from it.
        assertEquals(R.mipmap.ic_offline, icono(0));
        // miIp holds the first octet in the high byte, the order intToIp expects, as ReglasTest
        // shows.
        assertEquals("127.0.0.1", MainActivity.intToIp(MainActivity.miIp));
        assertEquals("robolectric", MainActivity.hostName);
        // termino is false while the listener started by iniciar is running.
        assertFalse(MulticastClient.termino);
        // Everything runs in a network namespace of its own: loopback is all there is.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertEquals("lo", ni.getName());
        }
    }

    @Test
    public void estadoMuestraLaRed() throws Exception {
        iniciar();
        shadowOf(main).clickMenuItem(R.id.estado);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Ip: 127.0.0.1\nMascara: 255.255.255.0\nSSID: \"RedLocal\""));
        assertTrue(toast, toast.contains("minip: 127.0.0.1\nmaxip: 127.0.0.254\nNombre: robolectric"));
    }

    @Test
    public void busquedaAgregaLosQueRespondenEnLinea() throws Exception {
        guardarDispositivo("Guardado", "127.0.0.9", "AA:01");
        iniciar();
        // The actualizar item starts the search, which pings the subnet and takes answers on UDP
        // 4445.
        shadowOf(main).clickMenuItem(R.id.actualizar);
        // The search ends on the main looper, which stays paused while the peers answer.
        try (DatagramSocket par = new DatagramSocket()) {
            // Sent 20 times over about a second because the answers' listener may open after the
            // first packets; repeats of the same MAC must not add rows.
            for (int i = 0; i < 20; i++) {
                // An answer is the prefix, a MAC and a name joined by <>; AA:01 matches the saved
                // device, so that row is renamed rather than added.
                enviar(par, PREFIJO + "<>AA:01<>Renombrado", "127.0.0.1", 4445);
                enviar(par, PREFIJO + "<>BB:02<>Nuevo", "127.0.0.1", 4445);
                // The bare prefix carries no MAC or name, yet it still becomes a row, named
                // Desconocido.
                enviar(par, PREFIJO, "127.0.0.1", 4445);
                Thread.sleep(50);
            }
        }
        // The search stops its answers' listener itself, off the main looper, still paused here.
        for (long fin = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            // Binding 4445 succeeds only after the search has closed its socket, which is how the
            // test sees that the search has ended.
            try (DatagramSocket libre = new DatagramSocket(4445)) {
                break;
            } catch (SocketException ocupado) {
                assertTrue("4445 sigue abierto", System.currentTimeMillis() < fin);
            }
        }
        // Then the test idles until the app's listener runs again, which also lets the list
        // refresh on the main looper.
        esperar(() -> !MulticastClient.termino);

        RecyclerView lista = main.findViewById(R.id.listDevices);
        // Three rows: the renamed saved device first, then the two new ones, whose order is not
        // checked.
        assertEquals(3, lista.getChildCount());
        assertEquals("Renombrado", nombre(0));
        List<String> nuevos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(R.mipmap.ic_online, icono(i));
            nuevos.add(nombre(i));
        }
        assertTrue(nuevos.toString(), nuevos.contains("Nuevo") && nuevos.contains("Desconocido"));
    }

    /** Its answers' listener can't open UDP 4445, held by a search before it or another app. */
    @Test
    public void busquedaTerminaSinElPuertoDeRespuestas() throws Exception {
        iniciar();
        // Holding 4445 keeps the search's listener from binding; the test passes only if the
        // search still ends and the app's listener runs again within 20 s.
        try (DatagramSocket otro = new DatagramSocket(4445)) {
            shadowOf(main).clickMenuItem(R.id.actualizar);
            esperar(() -> !MulticastClient.termino);
        }
    }

    @Test
    public void respondeALaBusquedaDeOtroTelefono() throws Exception {
        iniciar();
        String misDatos = PREFIJO + "<>02:00:00:00:00:01<>robolectric";
        // A ping is the prefix followed by anything; the answer reaches the asker's port 4445
        // whether the ping went to loopback or to the multicast group 230.0.0.1.
        assertEquals(misDatos, preguntar(PREFIJO + " 1", "127.0.0.1"));
        assertEquals(misDatos, preguntar(PREFIJO + " 1", "230.0.0.1"));
        // A message without the prefix gets no answer, so preguntar times out after 3 s and
        // returns null.
        assertNull(preguntar("otra aplicacion", "127.0.0.1"));
    }
}
