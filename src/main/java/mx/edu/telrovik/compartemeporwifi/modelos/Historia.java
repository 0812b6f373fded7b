/*
 * Holds one transfer record; all five fields are set once in the constructor and read through
 * getters. toString puts every field on one line for logs, with receptor before fecha, unlike the
 * constructor's order.
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

/**
 * Un registro de transferencia: archivo, estado ("A", "C", "E"...), emisor, fecha y receptor.
 */
public class Historia {

    private String nameArchivo;
    private String estado;
    private String emisor;
    private String fecha;
    private String receptor;

    public Historia(String nameArchivo, String estado, String emisor, String fecha, String receptor) {
        this.nameArchivo = nameArchivo;
        this.estado = estado;
        this.emisor = emisor;
        this.fecha = fecha;
        this.receptor = receptor;
    }

    public String getNameArchivo() {
        return nameArchivo;
    }

    public String getEstado() {
        return estado;
    }

    public String getEmisor() {
        return emisor;
    }

    public String getFecha() {
        return fecha;
    }

    public String getReceptor() {
        return receptor;
    }

    @Override
    public String toString() {
        // A null field is appended as the text null, so toString never fails on a missing value.
        StringBuilder s = new StringBuilder("Archivo: ");
        s.append(this.nameArchivo);
        s.append(" estado: ").append(this.estado);
        s.append(" emisor: ").append(this.emisor);
        s.append(" receptor: ").append(this.receptor);
        s.append(" fecha: ").append(this.fecha);
        return s.toString();
    }
}
