// Stand-in for OpenWeather's current-weather API (GET /data/2.5/weather), which can't be reached here.
// Run: java stubs/OpenWeatherServer.java <port> <data file>; it binds 127.0.0.1 and answers from the data
// file's stations (name,lat,lon,temperature in Kelvin,condition id,description), nearest one first.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherServer {
    record Station(String name, double lat, double lon, double kelvin, int id, String description) {}

    public static void main(String[] args) throws IOException {
        List<Station> stations = Files.readAllLines(Path.of(args[1])).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(","))
                .map(f -> new Station(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4]), f[5]))
                .toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, stations));
        server.start();
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + args[0] + "/data/2.5/weather");
    }

    static void answer(HttpExchange exchange, List<Station> stations) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        // Unlike the real API, which answers 401 for a missing or invalid appid, this ignores
        // appid and returns the nearest listed station.
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            Station nearest = stations.get(0);
            for (Station s : stations)
                if (distance(s, lat, lon) < distance(nearest, lat, lon))
                    nearest = s;
            double temp = switch (query.getOrDefault("units", "")) {
                case "imperial" -> (nearest.kelvin - 273.15) * 9 / 5 + 32;
                case "metric" -> nearest.kelvin - 273.15;
                default -> nearest.kelvin;
            };
            send(exchange, 200, String.format(Locale.ROOT,
                    "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                    lon, lat, nearest.id, main(nearest.id), nearest.description, temp, nearest.name));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
        }
    }

    static double distance(Station s, double lat, double lon) {
        return Math.hypot(s.lat - lat, (s.lon - lon) * Math.cos(Math.toRadians(lat)));
    }

    static String main(int id) {
        if (id < 300) return "Thunderstorm";
        if (id < 500) return "Drizzle";
        if (id < 600) return "Rain";
        if (id < 700) return "Snow";
        // The real API names each 7xx condition in main (Mist, Fog and others), where this always
        // answers Atmosphere.
        if (id < 800) return "Atmosphere";
        return id == 800 ? "Clear" : "Clouds";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
