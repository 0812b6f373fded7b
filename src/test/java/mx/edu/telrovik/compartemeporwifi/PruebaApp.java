/*
 * Shared fixture for the app tests. setUp applies Arranque.telefono before each test. iniciar
 * starts MainActivity and waits until its listener is running; tearDown destroys the activity and
 * waits until MulticastClient reports the listener stopped. esperar is the one way the tests let
 * background work reach the paused main looper.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: the phone's Wi-Fi is the start's stand-in (127.0.0.1/24),
 * MainActivity is started as the launcher does and destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    /**
     * Every message between phones starts with this text; messages without it get no answer.
     */
    static final String PREFIJO = "com.edu.telrovik.compartirPorWifi";
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Arranque.telefono();
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call iniciar have no controller.
        if (controller != null) {
            controller.destroy();
        }
        // Each test ends only once termino is true, so the next test starts with the app's
        // listener stopped.
        esperar(() -> MulticastClient.termino);
    }

    void iniciar() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible, as a
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The listener starts off the main thread; waiting here means a ping sent right after
        // iniciar finds it running.
        esperar(() -> !MulticastClient.termino);
    }

    static void guardarDispositivo(String nombre, String ip, String mac) {
        // Same database name and version the app opens, so the app reads these rows when it
        // starts.
        DispositivosBD bd = new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1);
        bd.insertarDispositivo(new Device(nombre, ip, mac));
        bd.close();
    }

    /** Sends a datagram as another phone does. */
    static void enviar(DatagramSocket par, String mensaje, String ip, int puerto) throws Exception {
        byte[] datos = mensaje.getBytes();
        par.send(new DatagramPacket(datos, datos.length, InetAddress.getByName(ip), puerto));
    }

    /** Sends a search ping to UDP 4446 of the address; gives the answer on UDP 4445, or null. */
    static String preguntar(String mensaje, String destino) throws Exception {
        // Binds 4445, the port answers come back on; this throws if a search's listener still
        // holds the port.
        try (DatagramSocket par = new DatagramSocket(4445)) {
            par.setSoTimeout(3000);
            enviar(par, mensaje, destino, 4446);
            // At most 400 bytes of an answer are kept; a longer datagram is cut off.
            DatagramPacket respuesta = new DatagramPacket(new byte[400], 400);
            par.receive(respuesta);
            return new String(respuesta.getData(), 0, respuesta.getLength());
        } catch (SocketTimeoutException sinRespuesta) {
            return null;
        }
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    static void esperar(Condicion condicion) throws Exception {
        // 20000 ms deadline; the condition is checked before each idle, so a condition that
        // already holds costs no wait.
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.cumple()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condicion {
        boolean cumple() throws Exception;
    }

    View fila(int i) {
        RecyclerView lista = main.findViewById(R.id.listDevices);
        // getChildAt covers only rows that are laid out, so an index past them gives null.
        return lista.getChildAt(i);
    }
}
