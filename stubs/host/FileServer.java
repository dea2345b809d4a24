/*
 * Stand-in for the web server the applets talk to, on this machine. It saves the file parts of
 * each multipart/form-data POST into its folder and answers with a page computed from the
 * request: each form field, each file's name, size and MD5, and the Cookie and Authorization
 * headers it got; the reply sets a cookie "uploaded" to the number of files. A GET is answered
 * with the file of that name from the folder, or 404.
 *
 *   java -cp ... host.FileServer PORT FOLDER
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileServer {
    private final File folder;
    private final HttpServer server;

    public FileServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("POST")) {
                post(ex);
            } else {
                File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    reply(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes());
                } else {
                    reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/html", ("<html><body>" + e + "</body></html>").getBytes());
        } finally {
            ex.close();
        }
    }

    private void post(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        StringBuilder page = new StringBuilder("<html><body>\n");
        page.append("Cookie: ").append(ex.getRequestHeaders().getFirst("Cookie")).append("<br>\n");
        page.append("Authorization: ").append(ex.getRequestHeaders().getFirst("Authorization")).append("<br>\n");
        int files = 0;
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2;
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename == null) {
                    page.append("field ").append(name).append(" = ").append(new String(data, StandardCharsets.UTF_8)).append("<br>\n");
                } else {
                    String base = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                    Files.write(new File(folder, base).toPath(), data);
                    files++;
                    page.append("file ").append(name).append(" ").append(base).append(" size ").append(data.length)
                        .append(" md5 ").append(md5(data)).append("<br>\n");
                    for (String line : head.split("\r\n")) {
                        if (line.startsWith("X-")) page.append("  ").append(line).append("<br>\n");
                    }
                }
                at = next;
            }
        }
        page.append("</body></html>\n");
        ex.getResponseHeaders().add("Set-Cookie", "uploaded=" + files);
        reply(ex, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf("; " + name + "=\"");
        if (i < 0) i = head.indexOf(" " + name + "=\"");
        if (i < 0) return null;
        int from = head.indexOf('"', i) + 1;
        return head.substring(from, head.indexOf('"', from));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        FileServer s = new FileServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + s.folder.getAbsolutePath() + " on http://localhost:" + s.getPort() + "/");
    }
}
