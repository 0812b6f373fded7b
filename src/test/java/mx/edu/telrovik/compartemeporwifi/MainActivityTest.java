package mx.edu.telrovik.compartemeporwifi;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.NetworkInterface;
import java.util.Collections;

import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Arranque.wifi();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        esperar(() -> MulticastClient.termino);
    }

    private void iniciar() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        esperar(() -> !MulticastClient.termino);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void guardarDispositivo(String nombre, String ip, String mac) {
        new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1)
                .insertarDispositivo(new Device(nombre, ip, mac));
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    static void esperar(Condicion condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.cumple()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface Condicion {
        boolean cumple() throws Exception;
    }

    private View fila(int i) {
        RecyclerView lista = main.findViewById(R.id.listDevices);
        return lista.getChildAt(i);
    }

    @Test
    public void j1_inicioMuestraDispositivosGuardadosYEscucha() throws Exception {
        guardarDispositivo("Telefono de Ana", "127.0.0.1", "AA:AA:AA:AA:AA:01");
        iniciar();

        RecyclerView lista = main.findViewById(R.id.listDevices);
        assertEquals(1, lista.getChildCount());
        assertEquals("Telefono de Ana", ((TextView) fila(0).findViewById(R.id.nombre)).getText().toString());
        ImageView icono = fila(0).findViewById(R.id.icono);
        assertEquals(R.mipmap.ic_offline, shadowOf(icono.getDrawable()).getCreatedFromResId());
        assertEquals("127.0.0.1", MainActivity.intToIp(MainActivity.miIp));
        assertEquals("robolectric", MainActivity.hostName);
        assertFalse(MulticastClient.termino);
        // Everything runs in a network namespace of its own: loopback is all there is.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertEquals("lo", ni.getName());
        }
    }

    @Test
    public void j2_estadoMuestraLaRed() throws Exception {
        iniciar();
        shadowOf(main).clickMenuItem(R.id.estado);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Ip: 127.0.0.1\nMascara: 255.255.255.0\nSSID: \"RedLocal\""));
        assertTrue(toast, toast.contains("minip: 127.0.0.1\nmaxip: 127.0.0.254\nNombre: robolectric"));
    }
}
