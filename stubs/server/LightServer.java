// Replacement of the remote traffic-light server, for runs and tests on this machine only.
// Start from the project: java stubs/server/LightServer.java PORT [DATA]
// (PORT 0 takes a free one, and the first line names it; DATA is stubs/server/junctions.txt.)
// It serves the app's GET endpoints on the loopback address from junctions.txt beside it and the
// clock: every light runs a fixed-time plan whose cycles start when this server starts. begin.php
// also passes on the data's T line as a toast.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LightServer {
    static final double NEAR_METRES = 150;

    static class Junction {
        String id, name;
        double lat, lon;
        List<String[]> lights = new ArrayList<>();
    }

    static final List<Junction> junctions = new ArrayList<>();
    static String toast = null;
    static final long started = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/junctions.txt");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("T")) toast = f[1];
            if (f[0].equals("J")) {
                Junction j = new Junction();
                j.id = f[1];
                j.name = f[2];
                j.lat = Double.parseDouble(f[3]);
                j.lon = Double.parseDouble(f[4]);
                junctions.add(j);
            }
            if (f[0].equals("L")) {
                for (Junction j : junctions) if (j.id.equals(f[2])) j.lights.add(f);
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", LightServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(path + (query == null ? "" : "?" + query));
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String p : query.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("{\"current_tst\":" + now);
        switch (path) {
            case "/begin.php":
                InetSocketAddress local = ex.getLocalAddress();
                out.append(",\"servers\":[{\"ip\":").append(str(local.getAddress().getHostAddress() + ":" + local.getPort())).append("}]");
                break;
            case "/stop.php":
                out.append(",\"lights\":[");
                Junction near = nearest(num(q, "lat"), num(q, "lon"));
                if (near != null) {
                    for (int i = 0; i < near.lights.size(); i++) {
                        out.append(i > 0 ? "," : "").append(light(near.lights.get(i), now));
                    }
                }
                out.append("]");
                break;
            case "/crossroads.php":
                out.append(",\"crossroads\":[");
                for (int i = 0; i < junctions.size(); i++) {
                    Junction j = junctions.get(i);
                    out.append(i > 0 ? "," : "").append("{\"crossroad_id\":").append(j.id)
                            .append(",\"name\":").append(str(j.name))
                            .append(",\"lat\":").append(j.lat).append(",\"lon\":").append(j.lon).append("}");
                }
                out.append("]");
                break;
            case "/start.php":
            case "/sessionend.php":
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        String reply = "{\"semafory\":" + out + "}"
                + (path.equals("/begin.php") && toast != null ? ",\"toast\":" + str(toast) : "") + "}";
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static double num(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static Junction nearest(double lat, double lon) {
        Junction best = null;
        double bestDist = NEAR_METRES;
        for (Junction j : junctions) {
            double d = distance(lat, lon, j.lat, j.lon);
            if (d < bestDist) {
                best = j;
                bestDist = d;
            }
        }
        return best;
    }

    /** haversine distance in metres */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** one light with the epoch ms when its current or next green starts */
    static String light(String[] f, long now) {
        long cycle = Long.parseLong(f[9]) * 1000, start = Long.parseLong(f[10]) * 1000, length = Long.parseLong(f[11]) * 1000;
        long t = (now - started) % cycle;
        long green;
        if (t < start) green = now + start - t;
        else if (t < start + length) green = now - (t - start);
        else green = now + cycle - t + start;
        return String.format(Locale.US, "{\"light_id\":%s,\"crossroad_id\":%s,\"light_name\":%s,\"turn_type\":%s,"
                        + "\"from_direction\":%s,\"from_angle\":%s,\"lat\":%s,\"lon\":%s,\"green\":%d,\"protect\":0}",
                f[1], f[2], str(f[3]), f[4], f[5], f[6], f[7], f[8], green);
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
