/*
 * Drives the app end to end under Robolectric. telefono sets the shadowed WifiManager and the
 * storage state. arrancar then builds MainActivity through its lifecycle, prints its device list
 * and status toast, and pumps the main looper by hand in a timed loop. telefono is static and
 * public so PruebaApp's setUp reuses it, which gives every app test the same network defaults.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. An Android app has no main: this launches MainActivity in Robolectric, the host here,
 * after doing the phone's part: its storage is mounted, and its Wi-Fi (-Dwifi.ip, -Dwifi.mascara,
 * -Dwifi.ssid, -Dwifi.mac, 127.0.0.1/255.255.255.0 unless given). It prints the main screen and the toast of the estado
 * menu item, keeps the main looper running for -Darranque.segundos seconds so that a peer can
 * search for it or send it a file, prints the screen again and destroys the activity.
 * Not a test: its name keeps it out of the normal run; README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** The phone's part: its storage is mounted, its Wi-Fi as the -D properties say. The tests call it too. */
    public static void telefono() throws Exception {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // WifiInfo has no public constructor, hence the shadow factory; setInetAddress makes
        // getIpAddress return the address packed the way WifiManager packs it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("wifi.ip", "127.0.0.1")));
        shadowOf(info).setSSID(System.getProperty("wifi.ssid", "RedLocal"));
        shadowOf(info).setMacAddress(System.getProperty("wifi.mac", "02:00:00:00:00:01"));
        shadowOf(manager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // Copied from info rather than parsed again, so the DHCP address always matches the
        // connection info bit for bit.
        dhcp.ipAddress = info.getIpAddress();
        // WifiManager gives addresses with the first octet in the low byte.
        dhcp.netmask = Integer.reverseBytes(ByteBuffer.wrap(InetAddress.getByName(
                System.getProperty("wifi.mascara", "255.255.255.0")).getAddress()).getInt());
        // With the default mask, ByteBuffer reads 0xFFFFFF00 in big-endian order and reverseBytes
        // turns it into 0x00FFFFFF before it is stored.
        shadowOf(manager).setDhcpInfo(dhcp);
        // Set explicitly so that any check of getExternalStorageState sees MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void arrancar() throws Exception {
        telefono();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        imprimirPantalla(main);
        shadowOf(main).clickMenuItem(R.id.estado);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // arranque.segundos defaults to 0, so fin equals the current time and the loop body never
        // runs; with -Darranque.segundos=30 it idles for 30000 ms in steps of about 100 ms.
        long fin = System.currentTimeMillis() + 1000L * Long.getLong("arranque.segundos", 0);
        while (System.currentTimeMillis() < fin) {
            // The paused main looper runs nothing by itself; each idle runs what background
            // threads have posted, so the screen keeps updating while peers talk to it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        imprimirPantalla(main);
        controller.destroy();
    }

    private static void imprimirPantalla(MainActivity main) {
        // Idled first so that pending binds reach the RecyclerView; getChildCount then counts rows
        // that have been laid out, not adapter items.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = main.findViewById(R.id.listDevices);
        System.out.println("Dispositivos: " + lista.getChildCount());
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView nombre = lista.getChildAt(i).findViewById(R.id.nombre);
            System.out.println("  " + nombre.getText());
        }
    }
}
