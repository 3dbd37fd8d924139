/*
 * StandInServer: a stand-in for the podcast host and the SHOUTcast server that the app's playlist data names
 * (http://localhost:8765/...), which can't be reached from here. Plain JDK, no dependencies.
 *
 * Serves:
 *   /podcast.xml         an RSS 2.0 feed with two episodes (enclosures point at this server's port)
 *   /audio/episode1.mp3  placeholder audio: a few silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz)
 *   /audio/episode2.mp3  the same
 *   /audio/remote1.mp3   the same
 *   /live                a live stream: silent frames sent until the client goes; counts as a listener meanwhile
 *   /7.html              SHOUTcast status: CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG from the server's own state
 *
 * Start: java stubs/StandInServer.java [port]   (default port 8765, bound to localhost; 0 picks a free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Length of one 128 kbps, 44.1 kHz MPEG-1 Layer III frame without padding. */
    static final int FRAME_LENGTH = 417;
    /** Frames in each placeholder file (about one second). */
    static final int FILE_FRAMES = 40;
    /** Play time of one frame: 1152 samples at 44.1 kHz. */
    static final long FRAME_MILLIS = 26;

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String SONG = "Stand-in Song";

    static final byte[] FRAME = silentFrame();
    static final byte[] FILE = silentFile(FILE_FRAMES);

    static int listeners;
    static int peakListeners;
    static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int actualPort = server.getAddress().getPort();
        String feed = podcastFeed("http://localhost:" + actualPort);

        server.createContext("/podcast.xml", ex -> send(ex, "application/rss+xml; charset=utf-8",
                feed.getBytes(StandardCharsets.UTF_8)));
        for (String name : new String[] {"episode1", "episode2", "remote1"}) {
            server.createContext("/audio/" + name + ".mp3", ex -> send(ex, "audio/mpeg", FILE));
        }
        server.createContext("/live", StandInServer::live);
        server.createContext("/7.html", ex -> send(ex, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer listening on http://localhost:" + actualPort + "/");
    }

    /** A frame header (sync, MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo) followed by zeros. */
    static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    static byte[] silentFile(int frames) {
        byte[] file = new byte[frames * FRAME_LENGTH];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(FRAME, 0, file, i * FRAME_LENGTH, FRAME_LENGTH);
        }
        return file;
    }

    static String podcastFeed(String base) {
        StringBuilder items = new StringBuilder();
        for (int n = 1; n <= 2; n++) {
            items.append("    <item>\n")
                    .append("      <title>Episode ").append(n).append("</title>\n")
                    .append("      <description>Placeholder episode ").append(n).append(" of the stand-in podcast.</description>\n")
                    .append("      <enclosure url=\"").append(base).append("/audio/episode").append(n)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"").append(FILE.length).append("\"/>\n")
                    .append("    </item>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\">\n"
                + "  <channel>\n"
                + "    <title>Stand-in Podcast</title>\n"
                + "    <link>" + base + "/</link>\n"
                + "    <description>Placeholder feed served by StandInServer.</description>\n"
                + items
                + "  </channel>\n"
                + "</rss>\n";
    }

    static synchronized String status() {
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + SONG + "</body></html>";
    }

    static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends silent frames at about real time until the client disconnects, counting it as a listener. */
    static void live(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        synchronized (StandInServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away
        } finally {
            synchronized (StandInServer.class) {
                listeners--;
            }
            ex.close();
        }
    }
}
