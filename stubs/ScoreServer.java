// A stand-in for the game's score server, not the real one. It listens on localhost:8765, where
// label 39 of s.pak points the game, takes the score line and its pad out of each posted
// "score=<line> <pad>&...", works the pad out of the line as the game does (the first two and last
// two of the hex digits of its UTF-8 bytes), keeps and prints each score it accepts, and answers 1
// when the pad matches, 0 when not. Run: java stubs/ScoreServer.java
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    static final List<String> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            String answer = "0";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                int space = field.lastIndexOf(' ');
                if (field.startsWith("score=") && space > 6 && field.substring(space + 1).equals(pad(field.substring(6, space)))) {
                    scores.add(field.substring(6, space));
                    System.out.println("score " + scores.size() + ": " + field.substring(6, space));
                    answer = "1";
                }
            }
            exchange.sendResponseHeaders(200, answer.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("score server on http://localhost:8765/");
    }

    static String pad(String line) {
        StringBuilder hex = new StringBuilder();
        for (byte b : line.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 2) + hex.substring(hex.length() - 2);
    }
}
