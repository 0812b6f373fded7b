/*
 * Asks the user whether to accept a file that another device is offering, using the device name,
 * file name, address and MAC passed in as fragment arguments. Before the question is shown, the
 * sender is saved as a device in the local database. Either button stops the multicast listener
 * through the host activity and then starts a RecibirAsyncTask. Accepting passes the stripped file
 * name. Rejecting passes null and sets the task's path to that name. The fragment must be attached
 * to a MainActivity.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.red.RecibirAsyncTask;

public class EnvioEntranteDialog extends DialogFragment {
    String archivo,direccion,disp,mac;
    InetAddress direccionEmisor;
    DispositivosBD dispositivosBD;
    Context context;
    MainActivity main;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
            // This cast throws ClassCastException if the host is not a MainActivity. Both button
            // handlers use main, so the dialog cannot work in any other activity.
            main = (MainActivity)context;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.envio_entrante);

        Bundle arguments = getArguments();
        disp = arguments.getString("dispositivo");
        // Only the last path component of the offered name is kept, so an offer of "a/b/x.txt" is
        // shown and received as "x.txt".
        archivo = nombreSinRuta(arguments.getString("archivo"));
        direccion= arguments.getString("direccion");
        mac = arguments.getString("mac");

        // Uses the same database name and version that the activities open.
        dispositivosBD = new DispositivosBD(context,"devices",null,1);

        Device dispositivo = new Device(disp,direccion,mac);
        // The sender is stored before the user answers, so it is recorded even when the offer is
        // rejected.
        dispositivosBD.insertarDispositivo(dispositivo);
        try
        {
            // If the address cannot be resolved, direccionEmisor stays null and the dialog is
            // still built.
            direccionEmisor = InetAddress.getByName(arguments.getString("direccion"));
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Add action buttons
        builder.setMessage("El dispositivo " + disp + " esta intentando enviar el archivo \"" + archivo + "\" aceptar?").
                setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RecibirAsyncTask recibir = new RecibirAsyncTask(main,archivo,direccion,mac,dispositivosBD);
                        // This waits, polling once per second, until the listener reports that it
                        // has finished. Only then does the receive task start.
                        main.terminarEscuchar();
                        recibir.execute();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null file name tells the receiver task the transfer was rejected; the
                        // offered name is what its record keeps.
                        RecibirAsyncTask recibir = new RecibirAsyncTask(main,null,direccion,mac,dispositivosBD);
                        recibir.path = archivo;
                        main.terminarEscuchar();
                        recibir.execute();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Returns null for null input. Otherwise it returns File.getName(), which is the text after
     * the last separator. The names "", "." and ".." are rewritten so that no directory reference
     * is left: "" becomes "_", "." becomes "__" and ".." becomes "___".
     */
    private static String nombreSinRuta(String nombre) {
        if (nombre == null) {
            return null;
        }
        String base = new File(nombre).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            base = base.replace('.', '_') + "_";
        }
        return base;
    }

}
