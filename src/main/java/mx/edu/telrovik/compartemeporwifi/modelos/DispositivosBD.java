/*
 * SQLite helper for two tables: devices keyed by MAC, and historias recording file transfers whose
 * emisor and receptor refer to device MACs. onCreate builds both and inserts this phone under the
 * fixed key 'MIDISP' with the build model as its name; leerDispositivos skips that row and
 * nombreDelDispositivo reads it. insertarDispositivo inserts or updates by MAC, leerHistorias
 * joins transfers with device names for one MAC, and both agregaHistoria overloads append a
 * transfer stamped by SQLite's datetime().
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DispositivosBD extends SQLiteOpenHelper {
    /**
     * The mac primary key is what insertarDispositivo checks to choose between insert and update.
     */
    String sqlcrear = "CREATE TABLE devices(mac VARCHAR PRIMARY KEY, nombre VARCHAR, ip VARCHAR);";
    /**
     * idDevice is the autoincrement id of each history row, and estado holds a single status
     * character.
     */
    String sqlHistorias = "CREATE TABLE historias(idDevice INTEGER PRIMARY KEY AUTOINCREMENT," +
            " archivo VARCHAR, emisor VARCHAR, estado CHARACTER(1), fecha TEXT, receptor VARCHAR," +
            " FOREIGN KEY(emisor) REFERENCES devices(mac)," +
            " FOREIGN KEY(receptor) REFERENCES devices(mac));";



    public DispositivosBD(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlcrear);
        db.execSQL(sqlHistorias);
        String  miDisp = Build.MODEL;

        // The model name is passed as a bound argument, so quotes in it cannot break the
        // statement.
        db.execSQL("INSERT INTO devices(mac, nombre, ip) VALUES('MIDISP', ?,'0.0.0.0');",
                new Object[]{miDisp});
        Log.d("DATOS","En oncreate Database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored device and history and rebuilds both tables empty.
        db.execSQL("DROP TABLE IF EXISTS devices;");
        db.execSQL("DROP TABLE IF EXISTS historias;");
        db.execSQL(sqlcrear);
        db.execSQL(sqlHistorias);
        Log.d("DATOS","En upgrade database");
    }

    public void insertarDispositivo(Device disp){
        SQLiteDatabase rd = this.getReadableDatabase();
        // Looks up the MAC first: no row means insert all three values, an existing row means
        // overwrite its name and ip.
        Cursor c = rd.rawQuery("SELECT nombre, mac FROM devices WHERE mac=?",
                new String[]{String.valueOf(disp.getMAC())});

        c.moveToFirst();
        /**
         * si no existe  el MAC no hay en la BD
         */
        if( c.getCount() < 1)
        {
            c.close();
            SQLiteDatabase db = this.getWritableDatabase();
            if(db != null)
                db.execSQL("INSERT INTO devices(mac, nombre, ip) VALUES(?,?,?);",
                        new Object[]{disp.getMAC(), disp.getNombre(), disp.getDireccion()});
        }else{
            c.close();
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE devices SET nombre = ?, ip = ? WHERE " +
                    "mac = ?;", new Object[]{disp.getNombre(), disp.getDireccion(), disp.getMAC()});
        }

    }

    public List<Device> leerDispositivos(){

        ArrayList<Device> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] valores_recuperar = {"nombre", "ip", "mac"};
        Cursor c = db.query("devices", valores_recuperar, null,
                null, null, null, null, null);

        // Column indexes follow valores_recuperar, 0 nombre, 1 ip, 2 mac, matching the
        // Device(nombre, direccion, MAC) constructor.
        if (c.moveToFirst())
        do
        {   if(!c.getString(2).equals("MIDISP")) {

                Device disp = new Device(c.getString(0), c.getString(1), c.getString(2));

                lista.add(disp);
            }

        }while (c.moveToNext());

        c.close();
        return lista;
    }

    public String nombreDelDispositivo(){
        SQLiteDatabase db = this.getReadableDatabase();
        String nombre;
        Cursor c = db.rawQuery("SELECT nombre, mac FROM devices WHERE mac='MIDISP'",
                null);

        // When the 'MIDISP' row is absent, "Desconocido" is returned instead of reading the
        // cursor.
        c.moveToFirst();
        /**
         * si no existe  el MAC MIDISP en la BD
         */
        if( c.getCount() < 1)
        {
            nombre = "Desconocido";
        }else{
            nombre = c.getString(c.getColumnIndex("nombre"));
        }
        c.close();

        return nombre;
    }

    /**
     * Reads every history row only to log it; nothing is returned or kept.
     */
    public void leerTodasHistorias(){
        SQLiteDatabase db = this.getReadableDatabase();
        Historia hist;

        Cursor c = db.rawQuery("SELECT * FROM historias ", null);

        int arch = c.getColumnIndex("archivo");
        int esta = c.getColumnIndex("estado");
        int emis = c.getColumnIndex("emisor");
        int fech = c.getColumnIndex("fecha");
        int rece = c.getColumnIndex("receptor");

        Log.d("INFO", "Leyendo historias:" + c.getCount());
        // On an empty cursor isAfterLast is already true, so the loop body never runs.
        if (c.getCount() > 0)
            c.moveToFirst();
        while(!c.isAfterLast()){
            hist =  new Historia(c.getString(arch), c.getString(esta), c.getString(emis),
                    c.getString(fech), c.getString(rece));
            Log.d("INFO", "Leyendo " + hist.toString());
            c.moveToNext();
        }
        c.close();
    }

    public ArrayList<Historia> leerHistorias(String mac){
        ArrayList <Historia> lista = new ArrayList<>();
        Historia hist;

        SQLiteDatabase db = this.getReadableDatabase();

        // A history row matches when the given MAC is its sender or its receiver, and is joined to
        // that device's row so each result carries the device's name.
        Cursor c = db.rawQuery("SELECT * FROM historias h,devices d WHERE " +
                        "(h.emisor = d.mac AND h.emisor = ?) " +
                        " OR (h.receptor = ? AND h.receptor = d.mac) "
                ,new String[]{String.valueOf(mac), String.valueOf(mac)});

        int arch = c.getColumnIndex("archivo");
        int esta = c.getColumnIndex("estado");
        // emis reads the joined device's nombre, so the Historia gets a display name rather than a
        // MAC; when the match came through receptor, that name is the receiver's.
        int emis = c.getColumnIndex("nombre");
        int fech = c.getColumnIndex("fecha");
        int rece = c.getColumnIndex("receptor");
        Log.d("INFO", "Leyendo historias:" + c.getCount());

        c.moveToFirst();
        if (c.getCount() > 0) {
            while (!c.isAfterLast()) {
                hist = new Historia(c.getString(arch), c.getString(esta),
                        c.getString(emis), c.getString(fech), c.getString(rece));

                lista.add(hist);
                Log.d("INFO", "Leyendo " + hist.getNameArchivo());
                c.moveToNext();
            }
        }
        c.close();

        return lista;
    }

    public void agregaHistoria(Historia hist){
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            // fecha is filled by SQLite's datetime(), the current UTC time as "YYYY-MM-DD
            // HH:MM:SS", so any date already held by the Historia is not stored.
            db.execSQL("INSERT INTO historias(archivo, emisor, estado, fecha, receptor) " +
                            "VALUES(?, ?, ?, " +
                            "datetime(),  " +
                            "?);",
                    new Object[]{hist.getNameArchivo(), hist.getEmisor(), hist.getEstado(),
                            hist.getReceptor()});
            Log.d("INFO","Se guardo " + hist.toString());
        }else{
            Log.e("INFO","no se guardo " + hist.getNameArchivo());
        }
    }

    /**
     * Same insert as the other overload, but through a database handle the caller already holds
     * instead of calling getWritableDatabase.
     */
    public void agregaHistoria(Historia hist, SQLiteDatabase db){
        if (db != null) {
            db.execSQL("INSERT INTO historias(archivo, emisor, estado, fecha, receptor) " +
                    "VALUES(?, ?, ?, " +
                    "datetime(),  " +
                    "?);",
                    new Object[]{hist.getNameArchivo(), hist.getEmisor(), hist.getEstado(),
                            hist.getReceptor()});
            Log.d("INFO","Se guardo " + hist.getNameArchivo() +" de "+hist.getEmisor());

        }else{
            Log.e("INFO","no se guardo " + hist.getNameArchivo());
        }
    }

    public void closeDB(){
        // getReadableDatabase opens the database if needed, and that same handle is then closed.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null && db.isOpen())
            db.close();
    }
}
