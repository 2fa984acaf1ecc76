// Stand-in for the music service's account API (a sign-in service that can't be had here), on
// 127.0.0.1 with the JDK's own HTTP server. Run: java stubs/AccountApi.java stubs/accounts.txt
// It prints its base URL (for the m163.api setting) and serves /api/nuser/account/get: the MUSIC_U
// value of the Cookie header, looked up in the accounts file, gives {"profile":{"nickname":…}}, an
// unknown one {"profile":null}. It stops when its standard input closes.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApi {
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.trim().split("\\s+", 2);
            if (f.length == 2 && !f[0].startsWith("#")) accounts.put(f[0], f[1]);
        }
        Pattern musicU = Pattern.compile("(?:^|;)\\s*MUSIC_U=([^;]*)");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/nuser/account/get", ex -> {
            Matcher m = musicU.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            String name = m.find() ? accounts.get(m.group(1).trim()) : null;
            byte[] body = (name == null ? "{\"profile\":null}"
                    : "{\"profile\":{\"nickname\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() >= 0) { }
        System.exit(0);
    }
}
