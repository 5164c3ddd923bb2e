// Stand-in for the operator's SMS gateway that PridaRel.NetworkSender posts commands to; the real
// gateway can't be had here. Run: java stubs/SmsGateway.java [port] (8090 by default). It listens
// on the loopback address only, prints one line per message, "<number> <text>", and answers 200;
// a request with no number in its query gets 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SmsGateway {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SmsGateway::receive);
        server.start();
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/sms");
    }

    static void receive(HttpExchange exchange) throws IOException {
        String number = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("number=") && pair.length() > 7) number = pair.substring(7);
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (number != null) System.out.println(number + " " + text);
        exchange.sendResponseHeaders(number == null ? 400 : 200, -1);
        exchange.close();
    }
}
