/*
 * Holds one music track as a mutable bean with an id, image URL, track URL and name; the empty
 * constructor leaves every field null for later setters.
 */
package mx.renralia.mxstar;

public class List_music {

    private String idmusic;
    private String imageurl;
    private String musicurl;
    private String musicname;

    /**
     * Argument names differ from the fields: image fills imageurl, url fills musicurl and name
     * fills musicname, in that order after idmusic.
     */
    public List_music(String idmusic, String image, String url, String name) {
        this.idmusic = idmusic;
        this.imageurl = image;
        this.musicurl = url;
        this.musicname = name;

    }

    public List_music() {
    }

    public String getIdmusic() {
        return idmusic;
    }

    public void setIdmusic(String idmusic) {
        this.idmusic = idmusic;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getMusicurl() {
        return musicurl;
    }

    public void setMusicurl(String musicurl) {
        this.musicurl = musicurl;
    }

    public String getMusicname() {
        return musicname;
    }

    public void setMusicname(String musicname) {
        this.musicname = musicname;
    }
}
