/*
 * Click listener for a device row that opens HistorialActivity, passing the row's shown name, MAC
 * and IP from the view holder as Intent extras under NAME, MAC and "ip".
 */
package mx.edu.telrovik.compartemeporwifi.controladores;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import mx.edu.telrovik.compartemeporwifi.HistorialActivity;
import mx.edu.telrovik.compartemeporwifi.adapters.DeviceAdapter;

public class DeviceController implements View.OnClickListener {
    /**
     * Keys under which onClick stores the extras; the IP key is a bare literal instead.
     */
    public static final String NAME = "nombre";
    public static final String MAC = "MAC";
    private Context context;
    private DeviceAdapter.DeviceViewHolder deviceViewHolder;

    public DeviceController(Context context, DeviceAdapter.DeviceViewHolder deviceViewHolder) {
        this.context = context;
        this.deviceViewHolder = deviceViewHolder;
    }

    @Override
    public void onClick(View v) {

        // The name is read from the TextView text at click time, not from a model object.
        String nombre = deviceViewHolder.nombre.getText().toString();
        Intent intent = new Intent(context, HistorialActivity.class);
        intent.putExtra(NAME,nombre);
        intent.putExtra(MAC, deviceViewHolder.MAC);
        intent.putExtra("ip", deviceViewHolder.ip);
        context.startActivity(intent);
    }

}
