/*
 * Main screen of the app. It loads the saved devices and this device's name from the database and
 * lists the devices in a RecyclerView. It reads the Wi-Fi address and netmask to work out the
 * usable address range, and starts a MulticastClient that listens for offers. A refresh stops that
 * listener and starts EscuchaConectados together with a SendMulticast task; both share the device
 * list, the estado text and the listener. The static address, host name and MAC fields are read
 * from other classes, such as HistorialActivity when it builds an offer.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import mx.edu.telrovik.compartemeporwifi.adapters.DeviceAdapter;
import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.red.EscuchaConectados;
import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;
import mx.edu.telrovik.compartemeporwifi.red.SendMulticast;

public class MainActivity extends AppCompatActivity {
    /**
     * These addresses are held with the first octet in the highest byte, after swap, which is the
     * form intToIp expects.
     */
    public static int minimaIp,maximaIp,miIp;
    public static String hostName;
    public static String MACadress = null;
    private DispositivosBD dispositivosBD;
    private List<Device> items;
    private RecyclerView recycler;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager lManager;
    public WifiManager manager;
    private MulticastClient clienteEscuchador;
    /**
     * Status text that builds up as the app works. The estado menu item shows it and then resets
     * it.
     */
    private StringBuilder estado;
    private EscuchaConectados escuchador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        estado = new StringBuilder();
        setContentView(R.layout.activity_main);
        // cargar must run before the adapter is built, because it fills items.
        cargar();

        recycler = findViewById(R.id.listDevices);
        recycler.setHasFixedSize(true);
        lManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(lManager);
        // The adapter holds the same list instance that SendMulticast receives. notificarCambios
        // redraws it after that list changes in place.
        adapter = new DeviceAdapter(items);
        recycler.setAdapter(adapter);

        iniciarWifi();
        escucharMulticast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado = true;
        Log.d("INFO", "item selected: "+item.getItemId() + " R.id.enviar: "+R.id.enviar);
        switch (item.getItemId()){
            case R.id.actualizar:
                Log.d("INFO","Se oprimio");
                Toast.makeText(this,"Iniciando busqueda",Toast.LENGTH_SHORT).show();
               iniciarBusqueda();
                break;
            case R.id.estado:
                Toast.makeText(this,estado,Toast.LENGTH_SHORT).show();
                // After showing the text, the buffer is cleared and iniciarWifi appends fresh
                // address details. The next press shows those details plus any messages added
                // since.
                estado.delete(0,estado.length());
                iniciarWifi();
                break;
            default:
                resultado = super.onOptionsItemSelected(item);
        }
        return resultado;
    }


    public void cargar(){
        dispositivosBD = new DispositivosBD(this, "devices", null, 1);
        items = dispositivosBD.leerDispositivos();
        hostName = dispositivosBD.nombreDelDispositivo();
        dispositivosBD.leerTodasHistorias();
        dispositivosBD.closeDB();
    }

    public void notificarCambios(){
        adapter.notifyDataSetChanged();
    }

    public void iniciarBusqueda(){

            // Blocks the main thread, checking once a second, until the listener has finished. The
            // new responder thread is started before the search task runs.
            terminarEscuchar();

            escuchador = new EscuchaConectados();
            SendMulticast thread = new SendMulticast(estado,items,clienteEscuchador,escuchador,this);
            escuchador.start();
            thread.execute();
    }


    public void escucharMulticast(){
        clienteEscuchador = new MulticastClient(this);
        clienteEscuchador.start();
    }

    public void terminarEscuchar()
    {
        // termino is the same static flag that HistorialActivity checks through
        // MulticastClient.termino.
        if(!clienteEscuchador.termino)
        {
            estado.delete(0,estado.length());
            estado.append("Cancelando recepcion de datagramas...");
            Log.d("INFO", estado.toString());
            clienteEscuchador.cancel();

            while(!clienteEscuchador.termino)
            {
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inicia o actualiza los datos de la conexion (mis ip en la red).
     */
    public void iniciarWifi()
    {
        WifiManager wifi;
        wifi =(WifiManager) getSystemService(WIFI_SERVICE);
        manager = wifi;
        if(wifi != null)
        {
            WifiInfo info = wifi.getConnectionInfo();

            DhcpInfo dhcp = wifi.getDhcpInfo();
            // Android's Wi-Fi API returns addresses with the first octet in the lowest byte. swap
            // reverses them so that the masks below and intToIp work on the usual order.
            int netMask = dhcp.netmask;
            miIp = info.getIpAddress();
            miIp = swap(miIp);
            netMask = swap(netMask);

            minimaIp = (miIp & netMask)+1;
            maximaIp = (miIp | ~netMask)-1;

            MACadress = info.getMacAddress();
            estado.append("\nIp: " + intToIp(miIp) + "\nMascara: " + intToIp(netMask) + "\nSSID: " + info.getSSID());
            estado.append("\nminip: " + intToIp(minimaIp) + "\nmaxip: " + intToIp(maximaIp));
            estado.append("\nNombre: " + hostName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both background listeners. escuchador exists only after a search has been started,
        // so it may still be null here.
        if(clienteEscuchador != null)
            clienteEscuchador.cancel();
        if (escuchador != null)
            escuchador.cancel();
    }

    public static String intToIp(int i) {
        StringBuilder s = new StringBuilder();
        s.append((i >>> 24) & 0xFF).append('.');
        s.append((i >>> 16) & 0xFF).append('.');
        s.append((i >>> 8) & 0xFF).append('.');
        s.append(i & 0xFF);
        return s.toString();
    }

    // Reverses the byte order of an IPv4 address
    public static int swap(int value) {
        int b1 = value & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        // For example, 0x2501A8C0 becomes 0xC0A80125.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }


    /**
     * Packs the offer details under the keys that EnvioEntranteDialog reads in onCreateDialog,
     * then shows the dialog.
     */
    public void envioEntrante(String mac, String disp, String archivo, String dir)
    {
        EnvioEntranteDialog dialog;
        Bundle bund = new Bundle();
        bund.putString("dispositivo",disp);
        bund.putString("archivo", archivo);
        bund.putString("direccion", dir);
        bund.putString("mac", mac);

        dialog = new EnvioEntranteDialog();
        try
        {
            dialog.setArguments(bund);
            // show() throws IllegalStateException once the activity has saved its state. In that
            // case only a toast appears, and no accept or reject answer is given through this
            // dialog.
            dialog.show(getSupportFragmentManager(),"envioEntrante");
        }
        catch (IllegalStateException e) {
            Log.e("INFO","No se que pedo con esto");
            Toast.makeText(this,"Recibiendo archivo, no salga de la aplicacion...", Toast.LENGTH_LONG).show();
        }
    }
}
