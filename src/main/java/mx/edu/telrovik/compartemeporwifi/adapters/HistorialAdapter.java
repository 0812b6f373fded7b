/*
 * Binds a list of Historia records to rows built from historia_layout, showing each transfer's
 * file name, sender, status letter with a colored circle, and date. The list given to the
 * constructor is kept in modelo, and getCount and getItem read it directly, so the rows always
 * come from that same list object.
 */
package mx.edu.telrovik.compartemeporwifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mx.edu.telrovik.compartemeporwifi.R;
import mx.edu.telrovik.compartemeporwifi.modelos.Historia;

public class HistorialAdapter extends ArrayAdapter<Historia> {

    public List<Historia> modelo;

    public HistorialAdapter(Context context, List<Historia> objects) {
        super(context, 0, objects);
        modelo = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItemView = convertView;
        // A recycled row from the ListView is reused as is; a new row is inflated only when none
        // is passed, with attachToRoot false so the parent attaches it itself.
        if(listItemView == null)
        {
            listItemView = inflater.
                    inflate(R.layout.historia_layout, parent, false);
        }
        TextView nameArchivo = listItemView.findViewById(R.id.nameArchivo);
        TextView emisor = listItemView.findViewById(R.id.emisor);
        TextView estado = listItemView.findViewById(R.id.estado);
        TextView fecha = listItemView.findViewById(R.id.fecha);

        Historia item = getItem(position);

        // Only the text after the last slash is shown, e.g. "/sdcard/Download/foto.png" gives
        // "foto.png"; a name with no slash is shown whole.
        String[] tokens = item.getNameArchivo().split("/");
        nameArchivo.setText(tokens[tokens.length -1]);
        emisor.setText(item.getEmisor());
        // Only "R", "C" and "E" pick a background; any other status leaves the background as it
        // was, which for a recycled row is whatever the earlier row set.
        if (item.getEstado().compareTo("R") == 0) {
            estado.setBackgroundResource(R.drawable.shape_circular);
        } else if (item.getEstado().compareTo("C") == 0) {
            estado.setBackgroundResource(R.drawable.shape_circle_cancel);
        } else if (item.getEstado().compareTo("E") == 0) {
            estado.setBackgroundResource(R.drawable.shape_circle_error);
        }
        estado.setText(item.getEstado());
        fecha.setText("Fecha :" + item.getFecha());
        return listItemView;
    }

    @Override
    public int getCount() {
        return modelo.size();
    }

    @Override
    public Historia getItem(int position) {
        return modelo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return  position;
    }
}
