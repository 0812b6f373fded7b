/*
 * Shows the transfer history of one device, chosen by the MAC extra. The user can open an entry in
 * a viewer or pick a file to send to that device. Sending runs in EnviarAsynTask, which first
 * stops the multicast listener and saves the device. It then sends ten UDP offer datagrams to the
 * target IP on port 4446. Next it waits on TCP port 4446 for the receiver to connect, and streams
 * the file only if the receiver's reply line contains "yes". The outcome is saved as a history
 * entry with state "E", "A" or "C", and the activity then finishes.
 */
package mx.edu.telrovik.compartemeporwifi;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import mx.edu.telrovik.compartemeporwifi.adapters.HistorialAdapter;
import mx.edu.telrovik.compartemeporwifi.modelos.Archivo;
import mx.edu.telrovik.compartemeporwifi.modelos.CarpetaDescarga;
import mx.edu.telrovik.compartemeporwifi.modelos.Device;
import mx.edu.telrovik.compartemeporwifi.modelos.DispositivosBD;
import mx.edu.telrovik.compartemeporwifi.modelos.Historia;
import mx.edu.telrovik.compartemeporwifi.modelos.MimeTypes;
import mx.edu.telrovik.compartemeporwifi.red.MulticastClient;

public class HistorialActivity extends AppCompatActivity 
{
    private static final int FILE_SELECT_CODE = 1;
    private Context context;
    private ListView listView;
    private String nombre,MAC,ip;
    /**
     * Fixed first field of every offer datagram. The fields are joined with "<>" in getDatos.
     */
    String dString = "com.edu.telrovik.compartirPorWifi";
    /**
     * This list is static, so all instances share it. onCreate reloads it from the database on
     * every creation.
     */
    private static List<Historia> historial;
    private DispositivosBD dispositivosBD;
    public static final String FOLDER_NAME = "Hermoso-Wifi";
    private ProgressDialog barra;
    private TextView header;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);
        
        dispositivosBD = new DispositivosBD(this,"devices",null,1);
        
        setTitle(getResources().getString(R.string.etiq_historial));
        listView = findViewById(R.id.listHistorial);

        Intent intent = getIntent();
        nombre = intent.getStringExtra("nombre");
        MAC = intent.getStringExtra("MAC");
        // The history for the MAC extra is loaded before the adapter that displays it is built.
        historial = dispositivosBD.leerHistorias(MAC);
        ip = intent.getStringExtra("ip");

        header = (TextView) getLayoutInflater().inflate(R.layout.header_listview,null);
        header.setText(nombre);

        context = this;

        // The header is added before setAdapter, so it takes list position 0 and every history row
        // sits one position higher than its index in historial.
        listView.addHeaderView(header);

        HistorialAdapter historialAdapter = new HistorialAdapter(getBaseContext(),historial);
        listView.setAdapter(historialAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HistorialActivity.this.onListItemClick((ListView)parent,view,position,id);
            }
        });
        historialAdapter.notifyDataSetChanged();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Position 0 is the header view
        if(position >= 1)
        {
            String nombre = historial.get(position - 1).getNameArchivo();
            // The extension is the text after the last dot: "foto.jpg" gives tokens ["foto",
            // "jpg"] and so "jpg". A name with no dot yields the whole name.
            String[] tokens = nombre.split("\\.");
            String extencion = tokens[tokens.length - 1];
            
            File file = new File(nombre);
            
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType (Uri.fromFile(file), MimeTypes.tipe(extencion));
            startActivity(i);
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_historial,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean resultado = true;
        switch(item.getItemId())
        {
            case R.id.enviar:
                seleccionarArchivo();
            break;
            default:
                resultado = super.onOptionsItemSelected(item);
            break;
        }
        return resultado;
    }
    
    private void seleccionarArchivo()
    {
        // Lets the user pick content of any type through a chooser. The result comes back to
        // onActivityResult under FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        
        try {
            String msj = getResources().getString(R.string.msj_file_chooser);
            startActivityForResult(Intent.createChooser(intent, msj), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            String msg = getResources().getString(R.string.msj_error_file_chooser);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case FILE_SELECT_CODE:
                // A cancelled pick is ignored and nothing is sent.
                if (resultCode == RESULT_OK) 
                {
                    new EnviarAsynTask(data).execute();
                } 

            break;
        }
    }
    class EnviarAsynTask extends AsyncTask<Void, Void, Void>
    {
        Intent data;
        String estado,nombreArchivo;

        public EnviarAsynTask(Intent data) 
        {
            this.data = data;
            // "E" stays as the state unless the receiver answers. It is kept when the file cannot
            // be read or a socket error occurs. "A" means the file was sent, and "C" means the
            // receiver did not answer "yes".
            estado = "E";

        }


        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // onPreExecute runs on the main thread. The listener is asked to stop, and the screen
            // then pauses for about five seconds before the progress dialog appears.
            MulticastClient.cancel();
            try
            {
                Thread.sleep(5050);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            barra = ProgressDialog.show(context, "Enviando...", "Enviando archivo...", true, false);
            
            // This replaces the database helper created in onCreate. It is the instance that
            // onPostExecute writes the history to and then closes.
            dispositivosBD = new DispositivosBD(context, "devices", null, 1);
            
            Device dispositivo = new Device(nombre, ip,MAC);
            Log.d("INFO","Guardando : " + dispositivo.toString());
            dispositivosBD.insertarDispositivo(dispositivo);

        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d("INFO", "Enviando...");

            // Resolves the picked URI to a file path. nombreArchivo keeps the full path for the
            // history entry, while the offer carries only the bare name.
            String ruta = getRealPathFromUri(getBaseContext(),data.getData());
            File archivo = new File(ruta);

            nombreArchivo = archivo.getPath();

            // The offer goes out first, and enviarArchivo then blocks until the receiver connects
            // back. The UDP socket is closed before the TCP server socket opens, so the receiver
            // must connect after it gets a datagram.
            enviarPeticionesDeEnvio(archivo.getName());
            Archivo archivoEnvio = new Archivo(archivo);


            enviarArchivo(archivoEnvio);
            Log.d("INFO", "Se creara la carpeta");
            // The download folder is created after the transfer, whatever its outcome.
            new CarpetaDescarga(context, FOLDER_NAME);


            return null;
        }

        private void enviarArchivo(Archivo archivoEnvio) {
            FileInputStream datos = archivoEnvio.getInputStream();
            int b;
            byte[] buffer = new byte[512];

            // A null stream means the file could not be opened. No socket is opened in that case,
            // and the state stays "E".
            if(datos == null)
            {
                Log.e("INFO","Ocurrion un error leyendo el archivo: ");
            }
            else
            {
                try
                {
                    // accept() has no timeout, so this background thread waits until some device
                    // connects on port 4446.
                    ServerSocket serverSocket = new ServerSocket(4446);
                    Socket clientSocket = serverSocket.accept();
                    OutputStream out = clientSocket.getOutputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                    // The receiver answers "yes" to accept the transfer
                    String msg = in.readLine();
                    // Only one line is read. A closed connection gives null, and any line without
                    // "yes" is treated as a rejection.
                    if(msg != null && msg.contains("yes"))
                    {
                        // The file is copied in chunks of up to 512 bytes. For example, a
                        // 1300-byte file is written as 512, 512 and 276 bytes, and read() then
                        // returns -1.
                        while ((b= datos.read(buffer)) != -1)
                        {
                            out.write(buffer,0,b);
                        }
                        estado = "A";
                    }
                    else
                    {
                        estado = "C";
                    }

                    out.close();
                    clientSocket.close();
                    serverSocket.close();
                    datos.close();
                }
                catch (IOException ex)
                {
                    Log.e("INFO","Error enviando el archivo: "+ex.getMessage());
                }
            }
        }

        private void enviarPeticionesDeEnvio(String archivo) {
            // This calls this activity's own terminarEscuchar, which works on MulticastClient's
            // static state. It runs on the worker thread, so only this task waits.
            terminarEscuchar();
            try
            {
                // The socket is bound to local port 4446 and sends to port 4446 on the ip extra.
                // UDP gives no delivery guarantee, so the same packet is sent ten times, 50 ms
                // apart.
                DatagramSocket socket = new DatagramSocket(4446);
                InetAddress group = InetAddress.getByName(ip);
                // getBytes() uses the platform default charset, so the receiver must decode with a
                // matching one.
                byte[] buf = getDatos(archivo).getBytes();

                DatagramPacket packet = new DatagramPacket(buf, buf.length, group, 4446);
                for (int i = 0; i < 10; i++)
                {
                    socket.send(packet);
                    Thread.sleep(50);
                }
                socket.close();
            } catch (SocketException e)
            {
                Log.e("INFO", "Error abriendo el socket : " + e.getMessage());

            } catch (UnknownHostException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        public String getDatos(String archivo)
        {
            // Builds the offer as five "<>"-separated fields: the app tag, this device's MAC, its
            // host name, the word "enviar" and the file name. For "foto.jpg" the message ends with
            // "<>enviar<>foto.jpg".
            return dString + "<>" + MainActivity.MACadress + "<>" + MainActivity.hostName + "<>enviar<>"+archivo;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // This runs on the main thread after the transfer. It records the attempt under the
            // target MAC, closes the database and leaves the screen.
            barra.dismiss();
            dispositivosBD.agregaHistoria(new Historia(nombreArchivo,estado,"MIDISP","fecha",MAC));
            dispositivosBD.closeDB();

            finish();
        }
    }
    
    /**
     * Reads the DATA column of the first row. Without a cursor, that column or a value in it, the
     * URI's own path is given. The cursor is closed in finally.
     */
    public static String getRealPathFromUri(Context context,Uri contentUri) 
    {
      Cursor cursor = null;
      try 
      { 
        String[] proj = { MediaStore.Images.Media.DATA };
        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String ruta = column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
        return ruta != null ? ruta : contentUri.getPath();
      } finally 
      {
        if (cursor != null) 
        {
          cursor.close();
        }
      }
    }

    /**
     * Returns at once if the static termino flag already shows the listener has finished.
     * Otherwise it cancels the listener and checks the flag once a second, with no time limit, so
     * the calling thread can wait indefinitely.
     */
    public void terminarEscuchar()
    {
        if(!MulticastClient.termino)
        {
            MulticastClient.cancel();

            while(!MulticastClient.termino)
            {
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
