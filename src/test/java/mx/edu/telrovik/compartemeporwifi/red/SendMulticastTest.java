package mx.edu.telrovik.compartemeporwifi.red;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import mx.edu.telrovik.compartemeporwifi.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendMulticastTest {

    /** The sweep pings every address from minip to maxip but its own, and none past them. */
    @Test
    public void barridoDeLaSubred() throws Exception {
        // The sweep reads these static fields, so the test sets them directly rather than going
        // through the activity.
        MainActivity.minimaIp = 0x7F000002;
        MainActivity.miIp = 0x7F000003;
        MainActivity.maximaIp = 0x7F000004;
        SendMulticast busqueda = new SendMulticast(new StringBuilder(), null, null, null, null);
        // The socket is assigned by hand, so only enviarAPosiblesIps runs and no search is
        // started.
        busqueda.socket = new DatagramSocket();
        StringBuilder alcanzadas = new StringBuilder();
        // Expected result: .2 and .4 are pinged, .3 is skipped as the own address and .5 lies past
        // maximaIp, giving 24.
        for (int ultimo = 2; ultimo <= 5; ultimo++) {
            try (DatagramSocket par = new DatagramSocket(new InetSocketAddress("127.0.0." + ultimo, 4446))) {
                // 300 ms without a ping counts as not reached.
                par.setSoTimeout(300);
                busqueda.enviarAPosiblesIps();
                par.receive(new DatagramPacket(new byte[100], 100));
                alcanzadas.append(ultimo);
            } catch (SocketTimeoutException sinPing) {
            }
        }
        assertEquals("24", alcanzadas.toString());
    }
}
