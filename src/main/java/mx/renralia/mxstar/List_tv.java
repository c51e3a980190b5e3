/*
 * Holds one TV entry as a mutable bean with an image URL, stream URL and name; the empty
 * constructor leaves all three null.
 */
package mx.renralia.mxstar;

public class List_tv {

    private String imageurl;
    private String tvurl;
    private String tvname;

    /**
     * Arguments image, url and name fill imageurl, tvurl and tvname in that order.
     */
    public List_tv(String image, String url, String name) {
        this.imageurl = image;
        this.tvurl = url;
        this.tvname = name;

    }

    public List_tv() {
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getTvurl() {
        return tvurl;
    }

    public void setTvurl(String tvurl) {
        this.tvurl = tvurl;
    }

    public String getTvname() {
        return tvname;
    }

    public void setTvname(String tvname) {
        this.tvname = tvname;
    }
}
