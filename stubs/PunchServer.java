// Stand-in for the punch server (www.pointage.example:5051): ReqTraitementPointage records each
// punch and answers success; ReqGetData, the licence check, always refuses (no ClientId).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PunchServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5051), 0);
        server.createContext("/SoftyPlanning/ReqTraitementPointage", exchange -> {
            System.out.println("punch: " + exchange.getRequestURI().getQuery());
            answer(exchange, "OK");
        });
        server.createContext("/SoftyPlanning/ReqGetData", exchange -> {
            System.out.println("licence refused: " + exchange.getRequestURI().getQuery());
            answer(exchange, "{}");
        });
        server.start();
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
