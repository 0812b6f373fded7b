/*
 * Maps a file extension without its dot to a MIME type string, giving exact types for common
 * images and text and wildcard families for audio and video.
 */
package mx.edu.telrovik.compartemeporwifi.modelos;

public class MimeTypes {

    public static String tipe(String extencion) {
        String tipo ;
        // Matching is case-sensitive, so "PNG" falls to the default; a null extension makes the
        // string switch throw NullPointerException.
        switch (extencion) {
            case "png":
                tipo = "image/png";
                break;
            case "gif":
                tipo ="image/gif";
                break;
            case "jpg":
                tipo ="image/jpg";
                break;
            case "jpeg":
                tipo ="image/jpeg";
                break;
            case "bmp":
                tipo ="image/bmp";
                break;
            case "mp3":
            case "wav":
            case "ogg":
            case "mid":
            case "midi":
            case "amr" :
                tipo ="audio/*";
                break;
            case "mp4":
            case "mpeg":
            case "3gp" :
                tipo ="video/*";
                break;
            case "txt":
                tipo ="text/plain";
                break;
            case "csv":
                tipo ="text/csv";
                break;
            case "xml" :
                tipo ="text/xml";
                break;
            default:
                tipo = "*/*";
                break;
        }
        return tipo;
    }

}
