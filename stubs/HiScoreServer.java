/*
 * Stand-in for the game's web server, not part of the game: it serves the code base's files over
 * HTTP on 127.0.0.1 and does the work of the server script /cgi-bin/jeghitable.pl, which the
 * project does not hold. Run: java stubs/HiScoreServer.java [port] [folder ...]
 * (default: 8080, web and target). Port 0 takes a free port; the port is printed on standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class HiScoreServer {

    private static File[] folders;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String[] names = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "web", "target" };
        folders = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            folders[i] = new File(names[i]);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/jeghitable.pl", HiScoreServer::saveScore);
        server.createContext("/", HiScoreServer::serveFile);
        server.start();
        System.out.println("HiScoreServer listening on " + server.getAddress().getPort());
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (File folder : folders) {
            File file = new File(folder, path).getCanonicalFile();
            if (file.getPath().startsWith(folder.getCanonicalPath()) && file.isFile()) {
                String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/octet-stream";
                reply(ex, 200, type, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        reply(ex, 404, "text/plain", ("Not found : " + path + "\n").getBytes());
    }

    /**
     * Query "file,score,desc|asc,hexName": inserts "score,hexName" into the table named by the
     * last part of file, in order (desc: higher first, after equal scores), keeping its length.
     */
    private static void saveScore(HttpExchange ex) throws IOException {
        String query = URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), "UTF-8");
        StringTokenizer tk = new StringTokenizer(query, ",");
        if (tk.countTokens() != 4) {
            reply(ex, 400, "text/plain", ("Bad query : " + query + "\n").getBytes());
            return;
        }
        String fileName = tk.nextToken();
        long score = Long.parseLong(tk.nextToken());
        boolean descending = tk.nextToken().equals("desc");
        String name = tk.nextToken();
        File table = new File(folders[0], fileName.substring(fileName.lastIndexOf('/') + 1));

        int position = 0;
        synchronized (HiScoreServer.class) {
            List<String> lines = new ArrayList<String>(Files.readAllLines(table.toPath()));
            while (position < lines.size()) {
                long entry = Long.parseLong(lines.get(position).substring(0, lines.get(position).indexOf(',')));
                if (descending ? score > entry : score < entry) {
                    break;
                }
                position++;
            }
            if (position < lines.size()) {
                lines.add(position, score + "," + name);
                lines.remove(lines.size() - 1);
                Files.write(table.toPath(), lines);
            }
        }
        reply(ex, 200, "text/plain", ("OK " + position + "\n").getBytes());
    }
}
