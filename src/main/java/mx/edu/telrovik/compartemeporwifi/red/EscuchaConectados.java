/*
 * Collects the replies that other devices send after a discovery probe. The thread binds UDP port
 * 4445 and turns each datagram into a Device in dispUnicos until cancel() is called. cancel() sets
 * the flag and closes the socket, which unblocks a waiting receive. termino turns true once the
 * loop has ended, and SendMulticast polls it before reading the collected set.
 */
package mx.edu.telrovik.compartemeporwifi.red;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashSet;

import mx.edu.telrovik.compartemeporwifi.modelos.Device;

/**
 * Escuchador de los dispositivos que respondieron despuéz del broadcast.
 */
public class EscuchaConectados extends Thread {

    protected DatagramSocket socket = null;
    int puerto = 4445;
    Boolean canceled = false;
    /**
     * Starts true, so a caller polling for the end sees the thread as finished before run() has
     * begun.
     */
    boolean termino = true;
    public HashSet<Device> dispUnicos = new HashSet<>();

    @Override
    public void run() {
        termino = false;
        try {
            socket = new DatagramSocket(puerto);
        } catch (SocketException e) {
            e.printStackTrace();
            termino = true;
            return;
        }

        while (!isCancelled()) {
            try {
                byte[] buf = new byte[400];
                DatagramPacket packet
                        = new DatagramPacket(buf, buf.length);
                // The 5-second timeout wakes receive() regularly so the loop can recheck the
                // cancel flag even when no reply arrives.
                socket.setSoTimeout(5000);
                socket.receive(packet);
                guardar(packet);
            } catch (IOException e) {
                Log.d("INFO", "Error recibiendo mensajes: " + e.getMessage());
            }
        }


        socket.close();
        termino = true;
    }


    public boolean isCancelled() {
        synchronized (this) {
            return canceled;
        }
    }

    /**
     * Cancela la escucha de broadcasts.
     */
    public void cancel() {
        synchronized (this) {
            canceled = true;
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Guarda los hosts que respondieron despuéz del broadcast
     *
     * @param packet Paquete UDP.
     */
    public void guardar(DatagramPacket packet) {
        String received
                = new String(packet.getData(), 0, packet.getLength());
        Log.d("INFO", "Recibi: " + received);
        if (received != null) {
            // Replies use the format dString<>MAC<>name, as built by MulticastClient.misDatos().
            // For example, "x<>AA:BB<>Phone" gives mac "AA:BB" and nombre "Phone". A bare "x"
            // keeps both defaults.
            String[] items = received.split("<>");
            String nombre = "Desconocido";
            String mac = "Desconocida";
            if (items.length > 1) {
                mac = items[1];
            }
            if (items.length > 2) {
                nombre = items[2];
            }
            String dir = packet.getAddress().getHostAddress();
            dispUnicos.add(new Device(nombre, dir, mac));
        }
    }

}
