package mx.edu.telrovik.compartemeporwifi.red;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mx.edu.telrovik.compartemeporwifi.MainActivity;
import mx.edu.telrovik.compartemeporwifi.modelos.Device;

/**
 * Clase asincrona para enviar los mensajes de broadcast a la red local.
 */
public class SendMulticast extends AsyncTask<Void, Void, Void> {

    protected DatagramSocket socket = null;
    String dString = "com.edu.telrovik.compartirPorWifi";
    String ipBroadcast = "230.0.0.1";
    int puerto = 4446;
    StringBuilder estado;
    List<Device> dispositivos;
    private MulticastClient cliente;
    private EscuchaConectados escuchador;
    MainActivity actividad;


    public SendMulticast(StringBuilder textoEstado, List<Device> items,
                         MulticastClient clienteEscuchador,
                         EscuchaConectados esc, MainActivity activity) {
        estado = textoEstado;
        dispositivos = items;
        cliente = clienteEscuchador;
        escuchador = esc;
        actividad = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // If binding fails, socket stays null. doInBackground then skips all sending but still
            // stops the listener.
            socket = new DatagramSocket(puerto);
        } catch (SocketException e) {
            Log.e("INFO", "Error abriendo el socket : " + e.getMessage());
        }
        estado.delete(0, estado.length());
        estado.append("Buscando dispositivos...");
        Log.d("INFO", estado.toString());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        estado.delete(0, estado.length());
        estado.append("Terminando busqueda...");
        Log.d("INFO", estado.toString());
        estado.delete(0, estado.length());
        estado.append("Busqueda terminada");
        Log.d("INFO", estado.toString());
        // Runs only after the listener has finished, so dispUnicos no longer changes while it is
        // iterated. A device equal to a list entry replaces it in place; any other is appended.
        // Every found device gets icon 1.
        HashSet<Device> unicos = escuchador.dispUnicos;
        Iterator<Device> it = unicos.iterator();
        while (it.hasNext()) {
            Device dispositivo = it.next();
            dispositivo.setIcono(1);
            int id = dispositivos.indexOf(dispositivo);
            if (id >= 0) {
                dispositivos.set(id, dispositivo);
            } else {
                dispositivos.add(dispositivo);
            }
        }
        actividad.notificarCambios();
        actividad.escucharMulticast();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (socket != null) {
            Log.d("INFO", "Iniciando envio");
            int i = 0;
            // Runs for i = 1 to 10, sending "dString 1" through "dString 10" with 50 ms pauses.
            while (i++ < 10) {
                Log.d("INFO", "Enviando " + i);
                try {
                    String msg = dString + " " + i;
                    byte[] buf = msg.getBytes();
                    InetAddress group = InetAddress.getByName(ipBroadcast);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, group, puerto);
                    socket.send(packet);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                } catch (IOException e) {
                    Log.e("INFO", "Error en broadcast: " + e.getMessage());
                }
            }
            // The subnet sweep runs before the socket closes because it reuses the same socket.
            enviarAPosiblesIps();
            socket.close();
            Log.d("INFO", "Termino de enviar");
        }
        // Only replies received before this point are kept. Waiting on termino makes sure the
        // receive loop has exited before onPostExecute reads its set.
        escuchador.cancel();
        while (!escuchador.termino) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Envia el mesaje a los posibles dispositivos de la subred.
     */

    public void enviarAPosiblesIps() {
        if (socket != null) {
            Log.d("INFO", "Iniciando envio a toda la red");
            // Starting one below minimaIp with the pre-check increment covers minimaIp through
            // maximaIp inclusive. With min 10, max 12 and miIp 11, probes go to 10 and 12. Each
            // probe is sent twice.
            int i = MainActivity.minimaIp - 1;
            String msg = dString + " 11";
            byte[] buf = msg.getBytes();
            while (i++ < MainActivity.maximaIp) {
                if (i == MainActivity.miIp) {
                    continue;
                }
                String ipAct = MainActivity.intToIp(i);
                Log.d("INFO", "Enviando a " + ipAct);
                try {
                    InetAddress addr = InetAddress.getByName(ipAct);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, puerto);
                    socket.send(packet);
                    socket.send(packet);
                } catch (IOException e) {
                    Log.e("INFO", "Error en broadcast: " + e.getMessage());
                }
            }
        }

    }
}
