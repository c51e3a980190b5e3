/*
 * Callback receiving a chosen entry's video URL and image URL.
 */
package mx.renralia.mxstar;

public interface VideoClickEvent {
    void VideoClickEventItem(String Videourl, String Imageurl);
}
