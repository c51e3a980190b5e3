/*
 * Holds one album entry as a mutable bean: its image URL, link URL and display name; the empty
 * constructor leaves all three null until the setters run.
 */
package mx.renralia.mxstar;

public class List_albom {

    private String albomimage;
    private String albomurl;
    private String albomname;

    /**
     * Arguments are stored in the order image, url, name into the image, url and name fields.
     */
    public List_albom(String image, String url, String name) {
        this.albomimage = image;
        this.albomurl = url;
        this.albomname = name;

    }

    public List_albom() {
    }

    public String getAlbomimage() {
        return albomimage;
    }

    public void setAlbomimage(String albomimage) {
        this.albomimage = albomimage;
    }

    public String getAlbomurl() {
        return albomurl;
    }

    public void setAlbomurl(String albomurl) {
        this.albomurl = albomurl;
    }

    public String getAlbomname() {
        return albomname;
    }

    public void setAlbomname(String albomname) {
        this.albomname = albomname;
    }
}
