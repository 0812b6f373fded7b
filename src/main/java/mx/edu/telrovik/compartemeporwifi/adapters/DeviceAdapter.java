/*
 * Binds a list of Device records to RecyclerView rows. onCreateViewHolder inflates
 * dispositivo_layout and gives each row a DeviceController as its click listener, built with the
 * holder. onBindViewHolder fills the row's icon and name and copies the device's MAC and address
 * into that holder. Because holders are recycled, the MAC and ip a holder carries are always those
 * of the last device bound to it.
 */
package mx.edu.telrovik.compartemeporwifi.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mx.edu.telrovik.compartemeporwifi.R;
import mx.edu.telrovik.compartemeporwifi.controladores.DeviceController;
import mx.edu.telrovik.compartemeporwifi.modelos.Device;

/**
 * Shows each Device as a row with its icon and name; a tap on a row goes through DeviceController.
 * The list passed in is kept, not copied.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private List<Device> items;

    public DeviceAdapter(List<Device> items) {
        this.items = items;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView icono;
        public TextView nombre;
        /**
         * Filled only in onBindViewHolder, never from the view, so it stays null until the
         * holder's first bind.
         */
        public String MAC;
        public String ip;

        public DeviceViewHolder(View v) {
            super(v);
            icono = v.findViewById(R.id.icono);
            nombre = v.findViewById(R.id.nombre);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.dispositivo_layout, viewGroup, false);
        DeviceViewHolder holder = new DeviceViewHolder(v);
        // One controller per holder, created once here and not on each bind; at tap time it holds
        // whichever holder state the last bind left.
        v.setOnClickListener(new DeviceController(viewGroup.getContext(), holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder viewHolder, int i) {
        Device device = items.get(i);
        viewHolder.icono.setImageResource(device.getIcono());
        viewHolder.nombre.setText(device.getNombre());
        viewHolder.MAC = device.getMAC();
        viewHolder.ip = device.getDireccion();
    }

    @Override
    public int getItemCount() {
        // Read on every call, so the size follows the list the caller passed in, which is kept and
        // not copied.
        return items.size();
    }
}
