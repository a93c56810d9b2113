// Stand-in for the app's web servers: hortmap.example and timetables.example (/mobile-app/ files
// from stubs/content, plus a generated placeholder map archive Hortica.gemf) and graphhopper.com
// (/api/1/route, straight-line routes). HTTPS on 127.0.0.1:443. Started by stubs/run.sh.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;
import javax.net.ssl.*;

public class StubServer {
    static final double N = 47.865983, S = 47.775574, W = 35.049391, E = 35.154362;

    public static void main(String[] a) throws Exception {
        Path content = Path.of(a[0], "content"), work = Path.of(a[0], "work"), gemf = work.resolve("Hortica.gemf");
        if (!Files.exists(gemf)) writeGemf(gemf);
        char[] pw = "hortmap".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(work.resolve("keystore.p12").toFile(), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/mobile-app/", x -> {
            String n = x.getRequestURI().getPath().substring(12);
            Path f = n.equals("Hortica.gemf") ? gemf : content.resolve(n);
            if (n.contains("/") || !Files.isRegularFile(f)) {
                send(x, 404, "text/plain", "not found");
                return;
            }
            long len = Files.size(f);
            x.getResponseHeaders().set("Content-Type", n.endsWith(".xml") ? "application/xml; charset=UTF-8" : "application/octet-stream");
            if (x.getRequestMethod().equals("HEAD")) {
                x.getResponseHeaders().set("Content-Length", "" + len);
                x.sendResponseHeaders(200, -1);
            } else {
                x.sendResponseHeaders(200, len);
                try (OutputStream o = x.getResponseBody()) { Files.copy(f, o); }
            }
            x.close();
        });
        s.createContext("/api/1/route", StubServer::route);
        s.start();
        System.out.println("listening on https://127.0.0.1:443");
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // GraphHopper-like answer: one path straight through the requested points in order.
    static void route(HttpExchange x) throws IOException {
        List<double[]> p = new ArrayList<>();
        String vehicle = "car", err = null, q = x.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] k = kv.split("=", 2);
            String v = URLDecoder.decode(k.length > 1 ? k[1] : "", StandardCharsets.UTF_8);
            if (k[0].equals("vehicle")) vehicle = v;
            if (!k[0].equals("point")) continue;
            String[] c = v.split(",");
            try {
                double lat = Double.parseDouble(c[0]), lon = Double.parseDouble(c[1]);
                if (c.length != 2 || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) throw new NumberFormatException();
                p.add(new double[] {lat, lon});
            } catch (RuntimeException e) {
                err = "Point " + (p.size() + 1) + " is malformed, expected point=lat,lon";
            }
        }
        // Fixed speeds stand in for real routing. Only car, bike and foot are accepted, although
        // GraphHopper offers more vehicle profiles. The time below is the distance divided by this
        // speed: for example, 1000 m by car gives 1000 / 40 * 3600 = 90000, which is in
        // milliseconds, the unit GraphHopper uses.
        Double kmh = Map.of("car", 40.0, "bike", 15.0, "foot", 5.0).get(vehicle);
        if (err == null && p.size() < 2) err = "At least 2 points have to be specified, but was: " + p.size();
        if (err == null && kmh == null) err = "Vehicle not supported: car, bike or foot";
        if (err != null) {
            send(x, 400, "application/json", "{\"message\":\"" + err + "\"}");
            return;
        }
        StringJoiner co = new StringJoiner(",");
        double dist = 0;
        // GraphHopper follows roads, but here each leg is a straight line split into quarters. For
        // two points A and B the loop emits A and three quarter points, then on the last pass,
        // where b is a, B itself: five coordinates in [lon, lat] order.
        for (int i = 0; i < p.size(); i++) {
            double[] a = p.get(i), b = p.get(Math.min(i + 1, p.size() - 1));
            for (int j = 0; j < (b == a ? 1 : 4); j++)
                co.add(String.format(Locale.ROOT, "[%.6f,%.6f]", a[1] + (b[1] - a[1]) * j / 4, a[0] + (b[0] - a[0]) * j / 4));
            dist += haversine(a, b);
        }
        // The answer is always plain GeoJSON coordinates, and every query parameter except point
        // and vehicle is ignored, including points_encoded and the API key. GraphHopper instead
        // returns an encoded polyline by default and rejects requests without a valid key.
        send(x, 200, "application/json", String.format(Locale.ROOT,
                "{\"paths\":[{\"distance\":%.1f,\"time\":%d,\"points\":{\"type\":\"LineString\",\"coordinates\":[%s]}}]}",
                dist, Math.round(dist / kmh * 3600), co));
    }

    static double haversine(double[] a, double[] b) {
        double dl = Math.toRadians(b[0] - a[0]), dn = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dn / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static int tx(double lon, int z) { return (int) Math.floor((lon + 180) / 360 * (1 << z)); }

    static int ty(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    // GEMF layout as read by org.osmdroid.util.GEMFFile: version 4, tile size 256, sources
    // (index, name length, name), ranges (zoom, xMin, xMax, yMin, yMax, source, index offset),
    // per tile (x outer, y inner) data offset + length, then the tile data.
    static void writeGemf(Path gemf) throws IOException {
        byte[] png = tile(), name = "Hortica".getBytes(StandardCharsets.US_ASCII);
        List<int[]> r = new ArrayList<>();
        long tiles = 0;
        for (int z = 12; z <= 16; z++) {
            int[] g = {z, tx(W, z), tx(E, z), ty(N, z), ty(S, z), 0};
            r.add(g);
            tiles += (g[2] - g[1] + 1L) * (g[4] - g[3] + 1);
        }
        long index = 24 + name.length + 32L * r.size(), data = index + 12 * tiles;
        Path tmp = gemf.resolveSibling("Hortica.gemf.tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 1 << 16))) {
            o.writeInt(4); o.writeInt(256); o.writeInt(1); o.writeInt(0); o.writeInt(name.length); o.write(name);
            o.writeInt(r.size());
            for (int[] g : r) {
                for (int v : g) o.writeInt(v);
                o.writeLong(index);
                index += 12L * (g[2] - g[1] + 1) * (g[4] - g[3] + 1);
            }
            for (long t = 0; t < tiles; t++, data += png.length) { o.writeLong(data); o.writeInt(png.length); }
            for (long t = 0; t < tiles; t++) o.write(png);
        }
        Files.move(tmp, gemf, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("wrote " + gemf + ": " + tiles + " tiles, " + Files.size(gemf) + " bytes");
    }

    // 256x256 8-bit palette PNG: light land colour, darker line on the top and left edge; stored
    // (uncompressed) deflate blocks so that the archive has a realistic size.
    static byte[] tile() throws IOException {
        byte[] raw = new byte[256 * 257];
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++) raw[y * 257 + 1 + x] = (byte) (x == 0 || y == 0 ? 1 : 0);
        Deflater d = new Deflater(Deflater.NO_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 8, 3, 0, 0, 0});
        chunk(o, "PLTE", new byte[] {(byte) 0xF2, (byte) 0xEF, (byte) 0xE0, (byte) 0xB8, (byte) 0xB0, (byte) 0x98});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 c = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        c.update(t);
        c.update(data);
        o.writeInt(data.length); o.write(t); o.write(data); o.writeInt((int) c.getValue());
    }
}
