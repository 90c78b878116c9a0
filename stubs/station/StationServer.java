package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the real internet radio stations, which can't be reached on this machine: a small
 * working SHOUTcast-like server on the loopback address, not the real thing. Every station name
 * gets an endless silent MP3 stream (/NAME/live*), a SHOUTcast v1 status page (/NAME/7.html) with
 * listener counts kept from the held streams and the song its schedule plays now, a PLS
 * playlist (/NAME/listen.pls); /audio/songN.mp3 serves the library's songs
 * (ID3v2.3 tag and about one second of silent MP3 frames) and /page.html a plain HTML page.
 */
public final class StationServer {

    /** Default port; the system property station.port overrides it. */
    public static final int DEFAULT_PORT = 18270;

    private static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final int MAX_LISTENERS = 32;

    private static final Pattern STATION_PATH = Pattern.compile("/(\\w+)/(live.*|7\\.html|listen\\.pls)");
    private static final Pattern AUDIO_PATH = Pattern.compile("/audio/(\\w+)\\.mp3");

    /** The audio library: file name, title, artist, album, year, length in seconds on the schedule. */
    private static final Song[] LIBRARY = {
        new Song("song1", "Morning Over Maple Street", "The Harbor Lights", "Coastal Roads", "2011", 180),
        new Song("song2", "Silver Line", "June Avenue", "Night Transit", "2014", 215),
        new Song("song3", "Prairie Wind", "Calloway Brothers", "Open Country", "2008", 240),
        new Song("song4", "Neon Diner", "Rosa Vance", "Late Shift", "2019", 200),
    };

    private static StationServer running;

    private final HttpServer server;
    private final int port;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Listeners> stations = new HashMap<>();

    private StationServer(int port, boolean listen) throws IOException {
        this.port = port;
        if (!listen) {
            server = null;
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Starts the server once (port from station.port, default 18270); later calls return it. When
     * the port is held by a station server already (another class loader's copy of this class, or
     * another process), that one is used.
     */
    public static synchronized StationServer start() {
        if (running == null) {
            int port = Integer.getInteger("station.port", DEFAULT_PORT);
            try {
                running = new StationServer(port, true);
            } catch (IOException e) {
                try {
                    running = new StationServer(port, false);
                    running.get("/page.html");
                } catch (IOException notServer) {
                    running = null;
                    throw new IllegalStateException("station server can't listen", e);
                }
            }
        }
        return running;
    }

    private String get(String path) throws IOException {
        try (InputStream in = new URL(url(path)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StationServer stationServer = start();
        System.out.println("Station server on " + stationServer.url("/"));
        Thread.currentThread().join();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** Number of clients holding a stream of the station now. */
    public int listeners(String station) {
        if (server == null) {
            try {
                return Integer.parseInt(get("/" + station + "/7.html").replaceAll("<[^>]*>", "").split(",")[0].trim());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (stations) {
            Listeners listeners = stations.get(station);
            return (listeners == null) ? 0 : listeners.current;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher station = STATION_PATH.matcher(path);
            Matcher audio = AUDIO_PATH.matcher(path);
            if (station.matches()) {
                String name = station.group(1);
                String page = station.group(2);
                if (page.startsWith("live")) {
                    stream(exchange, name);
                } else if (page.equals("7.html")) {
                    send(exchange, "text/html", text("<html><body>" + status(name) + "</body></html>"));
                } else {
                    send(exchange, "audio/x-scpls", text("[playlist]\nFile1=" + url("/" + name + "/live")
                            + "\nTitle1=" + name + " Live\nFile2=" + url("/" + name + "/live2")
                            + "\nTitle2=" + name + " Backup\nNumberOfEntries=2\nVersion=2\n"));
                }
            } else if (audio.matches() && (song(audio.group(1)) != null)) {
                send(exchange, "audio/mpeg", audioFile(song(audio.group(1))));
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", text("<html><head><title>Station</title></head>"
                        + "<body><p>This is a web page, not audio.</p></body></html>"));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE of the SHOUTcast v1 status page. */
    private String status(String name) {
        Song song = nowPlaying(name);
        synchronized (stations) {
            Listeners listeners = stations.computeIfAbsent(name, key -> new Listeners());
            return listeners.current + ",1," + listeners.peak + "," + MAX_LISTENERS + ","
                    + listeners.unique.size() + "," + BITRATE + "," + song.artist + " - " + song.title;
        }
    }

    /** The station's schedule: the library in a loop from an offset of its own, timed from the server's start. */
    private Song nowPlaying(String name) {
        int cycle = 0;
        for (Song song : LIBRARY) {
            cycle += song.seconds;
        }
        long elapsed = (System.currentTimeMillis() - startMillis) / 1000;
        long offset = (name.hashCode() * 0x9E3779B9) >>> 16;  // high bits of a multiplicative hash: near names far apart
        long position = Math.floorMod(offset + elapsed, (long) cycle);
        for (Song song : LIBRARY) {
            if (position < song.seconds) {
                return song;
            }
            position -= song.seconds;
        }
        return LIBRARY[0];
    }

    /** Silent MP3 frames at about real-time rate, until the client closes; the client counts as a listener. */
    private void stream(HttpExchange exchange, String name) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        Listeners listeners;
        synchronized (stations) {
            listeners = stations.computeIfAbsent(name, key -> new Listeners());
            listeners.current++;
            listeners.peak = Math.max(listeners.peak, listeners.current);
            listeners.unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream body = exchange.getResponseBody();
            long started = System.nanoTime();
            long rest = 0;
            for (long frames = 0; ; frames++) {
                rest += 144L * BITRATE * 1000 % SAMPLE_RATE;
                body.write(silentFrame(rest >= SAMPLE_RATE));
                rest %= SAMPLE_RATE;
                if (frames % 10 == 9) {
                    body.flush();
                    long due = started + (frames + 1) * SAMPLES_PER_FRAME * 1_000_000_000L / SAMPLE_RATE;
                    long wait = (due - System.nanoTime()) / 1_000_000;
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away (or the server stops): no longer a listener
        } finally {
            synchronized (stations) {
                listeners.current--;
            }
        }
    }

    /** An MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono, whose side info holds no audio data: silence. */
    private static byte[] silentFrame(boolean padded) {
        byte[] frame = new byte[144 * BITRATE * 1000 / SAMPLE_RATE + (padded ? 1 : 0)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x90 | (padded ? 0x02 : 0));
        frame[3] = (byte) 0xC4;
        return frame;
    }

    /** ID3v2.3 tag (TIT2, TPE1, TALB, TYER in ISO-8859-1) followed by about one second of silent frames. */
    private static byte[] audioFile(Song song) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", song.title);
        textFrame(frames, "TPE1", song.artist);
        textFrame(frames, "TALB", song.album);
        textFrame(frames, "TYER", song.year);
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        file.writeBytes(frames.toByteArray());
        long rest = 0;
        for (int i = 0; i < SAMPLE_RATE / SAMPLES_PER_FRAME + 1; i++) {
            rest += 144L * BITRATE * 1000 % SAMPLE_RATE;
            file.writeBytes(silentFrame(rest >= SAMPLE_RATE));
            rest %= SAMPLE_RATE;
        }
        return file.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = text.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(text);
    }

    private static Song song(String file) {
        for (Song song : LIBRARY) {
            if (song.file.equals(file)) {
                return song;
            }
        }
        return null;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Answers with a whole body (headers only for HEAD), Content-Length set. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static final class Song {
        final String file;
        final String title;
        final String artist;
        final String album;
        final String year;
        final int seconds;

        Song(String file, String title, String artist, String album, String year, int seconds) {
            this.file = file;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
            this.seconds = seconds;
        }
    }

    private static final class Listeners {
        int current;
        int peak;
        final Set<String> unique = new HashSet<>();
    }
}
