/*
 * Stand-in for the push server, run as `java stubs/push-server/PushServer.java PORT`.
 * One message per line over TCP: it takes "LOGIN appkey deviceId", records each device's
 * "ALIAS alias" and "TAGS a,b" (URL-encoded, as PushManager sends them), answers "PING" with
 * "PONG" and prints what it receives. Each line typed at its console is pushed as a JSON
 * notification: "alias:NAME text" to that alias, "tag:NAME text" to that tag, anything else to
 * every device. On the same port it also takes the HTTP POST of the installed-apps report.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    static class Device {
        PrintWriter out;
        String alias = "";
        List<String> tags = List.of();
    }

    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static int pushId = 0;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("listening on port " + server.getLocalPort());
        Thread console = new Thread(PushServer::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        String deviceId = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String line = in.readLine();
            if (line != null && (line.startsWith("POST ") || line.startsWith("GET "))) {
                http(line, in, socket.getOutputStream());
                return;
            }
            for (; line != null; line = in.readLine()) {
                String[] words = line.split(" ", 3);
                if (words[0].equals("LOGIN") && words.length == 3) {
                    deviceId = words[2];
                    devices.computeIfAbsent(deviceId, id -> new Device()).out = out;
                    System.out.println("LOGIN device=" + deviceId + " appkey=" + words[1]);
                } else if (deviceId == null) {
                    System.out.println("refused before login: " + line);
                } else if (words[0].equals("PING")) {
                    out.println("PONG");
                    System.out.println("PING device=" + deviceId);
                } else if (words[0].equals("ALIAS")) {
                    devices.get(deviceId).alias = decode(line.substring(5).trim());
                    System.out.println("ALIAS device=" + deviceId + " alias=" + devices.get(deviceId).alias);
                } else if (words[0].equals("TAGS")) {
                    devices.get(deviceId).tags = Arrays.asList(decode(line.substring(4).trim()).split(","));
                    System.out.println("TAGS device=" + deviceId + " tags=" + devices.get(deviceId).tags);
                } else {
                    System.out.println("unknown from device=" + deviceId + ": " + line);
                }
            }
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        }
        if (deviceId != null) {
            System.out.println("CLOSED device=" + deviceId);
        }
    }

    static void http(String request, BufferedReader in, OutputStream out) throws IOException {
        int length = 0;
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        System.out.println("UPLOAD " + request.split(" ")[1] + " " + decode(new String(body)));
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String type = "all", target = null, text = line;
                if ((line.startsWith("alias:") || line.startsWith("tag:")) && line.contains(" ")) {
                    type = line.substring(0, line.indexOf(':'));
                    target = line.substring(line.indexOf(':') + 1, line.indexOf(' '));
                    text = line.substring(line.indexOf(' ') + 1);
                }
                String push = "{\"pushId\":\"" + (++pushId) + "\",\"type\":\"" + type
                        + "\",\"title\":\"push-server\",\"content\":\"" + escape(text) + "\",\"pushType\":1}";
                int sent = 0;
                for (Device device : devices.values()) {
                    boolean wanted = type.equals("all") || (type.equals("alias") ? device.alias.equals(target) : device.tags.contains(target));
                    if (wanted && device.out != null) {
                        device.out.println(push);
                        sent++;
                    }
                }
                System.out.println("PUSHED " + pushId + " to " + sent + " device(s)");
            }
        } catch (IOException e) {
            System.out.println("console error: " + e.getMessage());
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.toString();
    }
}
