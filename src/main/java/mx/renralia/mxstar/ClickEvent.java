package mx.renralia.mxstar;

/**
 * Callback from list items and download tasks back to the hosting screen.
 */
public interface ClickEvent {

    void clickEventItem(String video_url, String title,int online_offline);

    void optionmusicitem(String music_url, String title, String image_url, int position);

    void downloadmusicitem(String music_url,String name,String image_url,int id,int position);


    /**
     * Reports download progress for the item at the given list position.
     */
    void downloadProgress(int position,int length);

    void albomitem(String albom,String title,String image_url);

    void glidesetimage();
}
