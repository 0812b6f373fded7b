package mx.edu.telrovik.compartemeporwifi.red;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;

import mx.edu.telrovik.compartemeporwifi.MainActivity;

/**
 * Clase para escuchar mensajes multicast en la red local, y envíar los datos del
 * dispositivo.
 */
public class MulticastClient extends Thread {

    public static String ip = "230.0.0.1";
    public static boolean cancelado = true;
    public static boolean termino = true;
    String dString = "com.edu.telrovik.compartirPorWifi";
    int puertoRecepcion = 4446;
    int puertoEnvio = 4445;
    static MulticastSocket socket;
    static SocketAddress socketAddress;
    static NetworkInterface interfaz;
    MainActivity activity;

    public MulticastClient(MainActivity actividad) {
        super();
        this.activity = actividad;
        this.interfaz = null;
    }

    @Override
    public void run() {
        byte[] buf = new byte[400];
        long ultima = System.currentTimeMillis();
        String mensajeUltimo = "";
        cancelado = false;
        termino = false;
        // Picks the network interface that owns the Wi-Fi IP so the group is joined on Wi-Fi.
        // Without it, the socket's default interface is used.
        this.interfaz = getWifiNetworkInterface(activity.manager);
        try {
            socket = new MulticastSocket(puertoRecepcion);
            InetAddress address = InetAddress.getByName(ip);
            if (this.interfaz != null) {
                this.socketAddress = new InetSocketAddress(ip, puertoRecepcion);
                this.socket.joinGroup(socketAddress, this.interfaz);
            } else {
                this.socket.joinGroup(address);
            }
            Log.d("INFO", "Escuchando a posibles dispositivos");
            while (!cancelado) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // The timeout lets the loop recheck cancelado every 5 seconds when the group
                    // is silent.
                    socket.setSoTimeout(5000);
                    socket.receive(packet);
                    String received = new String(packet.getData(), 0, packet.getLength());

                    if (received.contains(dString)) {
                        if (received.contains("enviar")) {
                            Log.d("INFO", "Un dispositivo quiere enviar un archivo: " + received);
                            // Drops a repeated request with identical text that arrives within 2
                            // seconds. With a request at t=0, a copy at t=1500 ms is skipped,
                            // while one at t=2100 ms is handled again.
                            if (received.equals(mensajeUltimo) &&
                                    (System.currentTimeMillis() - ultima) < 2000) {
                                continue;
                            }
                            peticionDeEnvio(received,packet);
                            mensajeUltimo = received;
                            ultima = System.currentTimeMillis();
                        } else {
                            Log.d("INFO", "Respondiendo a " + received);
                            responde(packet);
                        }
                    }
                } catch (IOException ex) {
                    if (ex != null && ex.getMessage() != null) {
                        Log.d("INFO", ex.getMessage());
                    }

                }
            }

            // Leaves the group the same way it was joined, matching the interface-specific or the
            // default join.
            if (this.interfaz != null) {
                this.socket.leaveGroup(this.socketAddress, this.interfaz);
            } else {
                this.socket.leaveGroup(address);
            }

            this.socket.close();
        } catch (IOException ex) {
            Log.e("INFO", "Error escuchando broadcast " + ex.getMessage());
        }
        cancelado = true;
        termino = true;
    }

    /**
     * Envia al MainActivity la peticione de envío de un archivo.
     *
     * @param received Mensaje recibido.
     * @param packet Paquete UDP.
     */

    private void peticionDeEnvio(String received,DatagramPacket packet) {
        // Expects fields split by "<>" at indexes 1 (MAC), 2 (device name) and 4 (file name);
        // index 3 is not read. For example, "d<>AA<>Tel<>x<>a.txt" gives mac "AA", disp "Tel" and
        // archivo "a.txt".
        String[] items = received.split("<>");
        String mac = items[1];
        String disp = items[2];
        String archivo = items[4];
        this.activity.envioEntrante(mac, disp, archivo, packet.getAddress().getHostAddress());
    }


    public void responde(DatagramPacket packet) throws IOException {
        byte[] buf = misDatos().getBytes();
        InetAddress dir = packet.getAddress();
        // The reply goes to the sender's address but always to port 4445, not the port the probe
        // came from.
        packet = new DatagramPacket(buf, buf.length, dir, puertoEnvio);
        this.socket.send(packet);
    }

    /**
     * @return Regresa los datos de este dispositivo para el envío.
     */
    public String misDatos() {
        // Uses the same "<>" layout that EscuchaConectados.guardar splits. When MACadress is null,
        // only dString is sent and the listener records default name and MAC.
        return MainActivity.MACadress != null ? dString + "<>" + MainActivity.MACadress + "<>" + MainActivity.hostName : dString;
    }

    public static void cancel() {
        // Acts only on an open socket. Leaving the group and closing the socket makes the blocked
        // receive() throw, and the loop then exits because cancelado is true.
        if (MulticastClient.socket != null && !MulticastClient.socket.isClosed()) {
            MulticastClient.cancelado = true;
            try {
                if (MulticastClient.interfaz != null) {
                    MulticastClient.socket.leaveGroup(MulticastClient.socketAddress, MulticastClient.interfaz);
                } else {
                    MulticastClient.socket.leaveGroup(InetAddress.getByName(MulticastClient.ip));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            MulticastClient.socket.close();
        }
    }


    /**
     * Obtiene la interfaz de red que tiene la ip del wifi.
     * @param manager Wifi manager.
     * @return La interfaz encontrada o null.
     */
    public static NetworkInterface getWifiNetworkInterface(WifiManager manager) {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.e("INFO","Bale queso "+e.getMessage());
        }
        int wifiIP = manager.getConnectionInfo().getIpAddress();
        int reverseWifiIP = Integer.reverseBytes(wifiIP);
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
            while (inetAddresses.hasMoreElements()){
                InetAddress nextElement = inetAddresses.nextElement();
                int byteArrayToInt = byteArrayToInt(nextElement.getAddress(), 0);
                if (byteArrayToInt == wifiIP || byteArrayToInt == reverseWifiIP){
                    return ni;
                }
            }
        }

        return null;
    }

    /**
     * Regresa un entero desde un byte array.
     * @param arr A array of bytes.
     * @param offset Start offset.
     * @return An int.
     */
    public static final int byteArrayToInt(byte[] arr, int offset) {
        // Returns -1 when fewer than four bytes remain after offset.
        if (arr == null || arr.length - offset < 4)
            return -1;

        // Builds a big-endian int. Masking with 0xFF stops sign extension, since byte 192 is -64
        // in Java. For {192,168,1,5}, the shifts give 0xC0000000 + 0xA80000 + 0x100 + 0x05 =
        // 0xC0A80105. The fields don't overlap, so addition works like OR.
        int b0 = (arr[offset] & 0xFF) << 24;
        int b1 = (arr[offset + 1] & 0xFF) << 16;
        int b2 = (arr[offset + 2] & 0xFF) << 8;
        int b3 = (arr[offset + 3] & 0xFF);
        return b0 + b1 + b2 + b3;
    }


}
