/*
 * Checks plain rules without starting the activity. It covers the byte-order swap behind address
 * display and that the devices table keeps one row per MAC with the latest name and address. It
 * also checks the extension to MIME type lookup and its fallback.
 */
package mx.edu.telrovik.compartemeporwifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.modelos.MimeTypes;

import static org.junit.Assert.assertEquals;

/** The rules the jobs rest on: address arithmetic, the devices table and MIME types. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    @Test
    public void direccionesEnOrdenDeRed() {
        // 192.168.1.37 as WifiManager gives it, first octet in the low byte.
        int ip = MainActivity.swap(0x2501A8C0);
        // swap reverses the four bytes, so C0 A8 01 25 reads as 192, 168, 1, 37.
        assertEquals(0xC0A80125, ip);
        assertEquals("192.168.1.37", MainActivity.intToIp(ip));
    }

    @Test
    public void dispositivosSeGuardanPorMac() {
        DispositivosBD bd = new DispositivosBD(RuntimeEnvironment.getApplication(), "devices", null, 1);
        bd.insertarDispositivo(new Device("Viejo", "127.0.0.2", "AA:01"));
        // Inserting the same MAC a second time replaces the first row instead of adding one.
        bd.insertarDispositivo(new Device("Nuevo", "127.0.0.3", "AA:01"));

        List<Device> dispositivos = bd.leerDispositivos();
        assertEquals(1, dispositivos.size());
        assertEquals("Nuevo", dispositivos.get(0).getNombre());
        assertEquals("127.0.0.3", dispositivos.get(0).getDireccion());
        // The own device is the MIDISP row, named after the model and left out of the list.
        assertEquals("robolectric", bd.nombreDelDispositivo());
    }

    @Test
    public void tiposMime() {
        assertEquals("image/png", MimeTypes.tipe("png"));
        assertEquals("*/*", MimeTypes.tipe("xyz"));
    }
}
