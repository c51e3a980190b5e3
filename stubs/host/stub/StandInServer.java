// A stand-in for the app's config, music, video, TV and deep-link servers, which cannot be had
// here. Every answer is computed from the catalogue in stubs/data (tracks.tsv, albums.tsv,
// videos.tsv, channels.tsv, lyrics/ and the files under files/), read once at start.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class StandInServer {
    private static final int PAGE_SIZE = 3;
    private static final String[] SUBTITLE_LANGS = {"en", "fa", "ar"};
    private static final Map<String, String> TYPES = Map.of(
            "png", "image/png", "mp3", "audio/mpeg", "srt", "application/x-subrip",
            "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "mp4", "video/mp4");

    record Track(String id, String name, LocalDate released, String album, int albumOrder,
                 String audio, String image, String originalLang) {}
    record Album(String id, String name, String image) {}
    record Video(String id, String name, String imdb, String category, String image,
                 String qualities, String subtitles, String description) {}
    record Channel(String id, String name, String image, String playlist) {}

    private final Path dataDir;
    private final Path filesDir;
    private final List<Track> tracks = new ArrayList<>();
    private final List<Album> albums = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, String> links = new ConcurrentHashMap<>();   // short id -> payload
    private final Map<String, String> linkIds = new ConcurrentHashMap<>(); // payload -> short id
    private final AtomicInteger nextLink = new AtomicInteger(1000);
    private HttpServer server;

    private StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.filesDir = this.dataDir.resolve("files");
        for (String[] r : rows("tracks.tsv", 8)) {
            tracks.add(new Track(r[0], r[1], LocalDate.parse(r[2]), r[3], Integer.parseInt(r[4]), r[5], r[6], r[7]));
        }
        for (String[] r : rows("albums.tsv", 3)) albums.add(new Album(r[0], r[1], r[2]));
        for (String[] r : rows("videos.tsv", 8)) videos.add(new Video(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
        for (String[] r : rows("channels.tsv", 4)) channels.add(new Channel(r[0], r[1], r[2], r[3]));
    }

    public static StandInServer start(Path dataDir) throws IOException {
        StandInServer s = new StandInServer(dataDir);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String configUrl() { return serverUrl() + "app.json"; }
    public String serverUrl() { return "http://127.0.0.1:" + port() + "/server/"; }

    /** Reads a tab-separated catalogue file; blank lines and lines starting with # are skipped. */
    private List<String[]> rows(String file, int columns) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] r = line.split("\t", -1);
            if (r.length != columns) throw new IOException(file + ": expected " + columns + " columns: " + line);
            out.add(r);
        }
        return out;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.matches("/server/(music|video|tv)/files/.*")) {
                String raw = ex.getRequestURI().getRawPath();
                serveFile(ex, raw.substring(raw.indexOf("/files/") + "/files/".length()));
            } else if (path.equals("/server/app.json")) {
                json(ex, 200, obj("server_url", serverUrl(), "update_url", serverUrl() + "update/", "new_version", "1.0"));
            } else if (path.equals("/server/music/") && method.equals("POST")) {
                recognise(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/server/music/")) {
                music(ex, q);
            } else if (path.equals("/server/video/")) {
                video(ex, q);
            } else if (path.equals("/server/tv/")) {
                json(ex, 200, obj("photo", map(channels, c -> videoOrTvUrl("tv/", c.image())),
                        "link", map(channels, c -> videoOrTvUrl("tv/", c.playlist())),
                        "name", map(channels, Channel::name)));
            } else if (path.equals("/server/mx/")) {
                deepLink(ex, q, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                text(ex, 404, "Not found");
            }
        } catch (BadRequest e) {
            text(ex, 400, e.getMessage());
        } catch (RuntimeException e) {
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        BadRequest(String message) { super(message); }
    }

    // ---- music ----

    private void music(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("lyrics")) {
            lyrics(ex, q.get("lyrics"), q.getOrDefault("tr", "default"));
            return;
        }
        List<Track> list = new ArrayList<>(tracks);
        List<Album> shownAlbums = albums;
        if (q.containsKey("albom")) {
            String id = q.get("albom");
            if (albums.stream().noneMatch(a -> a.id().equals(id))) {
                json(ex, 404, obj("error", "unknown album " + id));
                return;
            }
            list.removeIf(t -> !t.album().equals(id));
            list.sort(Comparator.comparingInt(Track::albumOrder));
        } else {
            if (q.containsKey("date")) {
                LocalDate date;
                try {
                    date = LocalDate.parse(q.get("date"));
                } catch (DateTimeParseException e) {
                    throw new BadRequest("date must be yyyy-MM-dd");
                }
                list.removeIf(t -> t.released().isAfter(date));
            }
            if (q.containsKey("q")) {
                String needle = q.get("q").toLowerCase(Locale.ROOT);
                list.removeIf(t -> !t.name().toLowerCase(Locale.ROOT).contains(needle));
                shownAlbums = albums.stream().filter(a -> list.stream().anyMatch(t -> t.album().equals(a.id())))
                        .collect(Collectors.toList());
            }
            list.sort(Comparator.comparing(Track::released).reversed());
        }
        json(ex, 200, obj("photo", map(list, Track::image), "link", map(list, Track::audio),
                "name", map(list, Track::name), "photoAlbom", map(shownAlbums, Album::image),
                "nameAlbom", map(shownAlbums, Album::name), "linkAlbom", map(shownAlbums, a -> "?albom=" + a.id())));
    }

    private void lyrics(HttpExchange ex, String name, String lang) throws IOException {
        Track track = tracks.stream().filter(t -> t.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (track == null) {
            text(ex, 404, "No lyrics");
            return;
        }
        Path dir = dataDir.resolve("lyrics");
        Path file = dir.resolve(track.id() + "." + track.originalLang() + ".txt");
        if (lang.matches("[a-z]{2,3}") && Files.isRegularFile(dir.resolve(track.id() + "." + lang + ".txt"))) {
            file = dir.resolve(track.id() + "." + lang + ".txt");
        }
        text(ex, 200, Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Finds the track whose audio file contains the posted clip; " " when none does. */
    private void recognise(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!"yes".equals(f.get("find")) || !f.containsKey("token")) throw new BadRequest("expected token=...&find=yes");
        byte[] clip;
        try {
            clip = Base64.getMimeDecoder().decode(f.get("token"));
        } catch (IllegalArgumentException e) {
            clip = new byte[0];
        }
        String found = " ";
        for (Track t : tracks) {
            if (clip.length > 0 && indexOf(Files.readAllBytes(filesDir.resolve(t.audio().substring("files/".length()))), clip) >= 0) {
                found = t.name();
                break;
            }
        }
        json(ex, 200, obj("name", found));
    }

    private static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- video ----

    private void video(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("link")) {
            Video v = videos.stream().filter(x -> x.id().equals(q.get("link"))).findFirst().orElse(null);
            if (v == null) {
                json(ex, 404, obj("error", "unknown video " + q.get("link")));
                return;
            }
            List<String> labels = new ArrayList<>(), urls = new ArrayList<>();
            for (String quality : v.qualities().split(",")) {
                String[] kv = quality.split("=", 2);
                labels.add(kv[0]);
                urls.add(videoOrTvUrl("video/", kv[1]));
            }
            Map<String, Object> subs = new LinkedHashMap<>();
            for (String lang : SUBTITLE_LANGS) subs.put(lang, videoOrTvUrl("video/", v.subtitles() + "." + lang + ".srt"));
            json(ex, 200, obj("link", urls, "name", labels, "more_text", v.description(), "subtitle", new JSONObject(subs).toString()));
            return;
        }
        String pageText = q.getOrDefault("page", "");
        int page;
        try {
            page = pageText.isEmpty() ? 1 : Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            throw new BadRequest("page must be a number");
        }
        if (page < 1) throw new BadRequest("page starts at 1");
        Predicate<Video> keep = v -> true;
        String suffix = "";
        if (q.containsKey("list")) {
            String list = q.get("list");
            keep = v -> v.category().equals(list);
            suffix = "&list=" + enc(list);
        }
        if (q.containsKey("search")) {
            String needle = q.get("search").toLowerCase(Locale.ROOT);
            keep = keep.and(v -> v.name().toLowerCase(Locale.ROOT).contains(needle));
            suffix += "&search=" + enc(q.get("search"));
        }
        List<Video> all = videos.stream().filter(keep).collect(Collectors.toList());
        int from = (page - 1) * PAGE_SIZE;
        if (from >= all.size()) {
            json(ex, 200, obj("photo", null));
            return;
        }
        List<Video> shown = all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
        json(ex, 200, obj("photo", map(shown, v -> videoOrTvUrl("video/", v.image())),
                "link", map(shown, Video::id), "name", map(shown, Video::name), "imdb", map(shown, Video::imdb),
                "nextpage", List.of((page + 1) + suffix),
                "listvideoname", List.of("Movies", "Series"),
                "listvideolink", List.of("1&list=movies", "1&list=series")));
    }

    private String videoOrTvUrl(String section, String relativePath) {
        return serverUrl() + section + relativePath;
    }

    // ---- deep links ----

    private void deepLink(HttpExchange ex, Map<String, String> q, Map<String, String> body) throws IOException {
        String id = q.containsKey("mx") ? q.get("mx") : null;
        if (id != null) {
            text(ex, 200, links.getOrDefault(id, "Expired link!"));
        } else if (body.containsKey("long") && !body.get("long").isEmpty()) {
            String payload = body.get("long");
            String shortId = linkIds.computeIfAbsent(payload, p -> {
                String fresh = "s" + Integer.toString(nextLink.getAndIncrement(), 36);
                links.put(fresh, p);
                return fresh;
            });
            text(ex, 200, shortId);
        } else {
            throw new BadRequest("expected long=<payload> or ?mx=<id>");
        }
    }

    // ---- files ----

    private void serveFile(HttpExchange ex, String rawRelative) throws IOException {
        Path file = filesDir.resolve(URLDecoder.decode(rawRelative, StandardCharsets.UTF_8)).normalize();
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file) || type == null) {
            text(ex, 404, "Not found");
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- responses ----

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, status, "application/json; charset=utf-8", new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- small helpers: form decoding and JSON maps ----

    /** Decodes a query string or an x-www-form-urlencoded body; the first value of a key wins. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(key, value);
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static <T> List<String> map(List<T> items, java.util.function.Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }
}
