/*
 * Callback contract through which list items report taps, option and download requests, download
 * progress per position, album selection and an image refresh to the implementer.
 */
package mx.renralia.mxstar;

public interface ClickEvent {

    void clickEventItem(String music_url, String image_url,int position);

    void optionmusicitem(String music_url, String title, String image_url, int position);

    void downloadmusicitem(String music_url,String name,String image_url,int position,int id);


    void downloadProgress(int percent,int position);

    void albomitem(String albom_url,String image_url,String title);

    void glidesetimage();
}
