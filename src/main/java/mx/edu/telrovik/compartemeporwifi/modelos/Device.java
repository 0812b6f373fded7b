/*
 * Serializable record of a peer device holding its name, IP address, MAC and an icon resource id.
 * Identity rests on the MAC alone: equals and hashCode compare only it, so two Device objects with
 * the same MAC but different names or IPs count as one in sets and maps.
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

import java.io.Serializable;

import mx.edu.telrovik.compartemeporwifi.R;

public class Device implements Serializable{

    private String nombre;
    private int icono;
    private String direccion;
    /**
     * The first constructor leaves this null; hashCode and equals dereference it, so it must be
     * set before a Device goes into a hashed collection.
     */
    private String MAC;

    public Device(String nombre, int icono, String direccion) {
        setNombre(nombre);
        setIcono(icono);
        setDireccion(direccion);
    }

    public Device(String nombre, String direccion, String MAC) {
        this.nombre = nombre;
        this.direccion = direccion;
        this.MAC = MAC;
        // Passing 0 stores the offline icon.
        setIcono(0);
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getIcono() {
        return icono;
    }

    /**
     * Takes a status flag, not a resource id: 1 stores ic_online and any other value ic_offline,
     * so getIcono always returns one of those two resource ids.
     */
    public void setIcono( int icono) {
        if (icono == 1)
            this.icono = R.mipmap.ic_online;
        else
            this.icono = R.mipmap.ic_offline;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    @Override
    public String toString(){
        StringBuilder s = new StringBuilder("Nombre: ");
        s.append(this.nombre);
        s.append(" mac: ").append(this.MAC);
        s.append(" ip: ").append(this.direccion);
        return s.toString();
    }

    @Override
    public int hashCode(){
        return this.MAC.hashCode();
    }

    @Override
    public boolean equals(Object o){
        boolean equal=false;
        if (o instanceof Device){
            Device d = (Device) o;
            equal = d.MAC.equals(this.MAC);
        }
        return equal;
    }
}
