package mx.renralia.mxstar;

/**
 * Data holder for one video entry: image URL, link, name and IMDb rating.
 */
public class List_video {

    private String imageurl;
    private String videourl;
    private String videoname;
    private String imdb;

    /**
     * Arguments go in the order image, link, name, rating; getVideourl returns the second.
     */
    public List_video(String image, String url, String name, String imdb) {
        this.imageurl = image;
        this.videourl = url;
        this.videoname = name;
        this.imdb = imdb;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getVideourl() {
        return videourl;
    }

    public String getVideoname() {
        return videoname;
    }

    public String getImdb() {
        return imdb;
    }
}
