/*
 * Stand-in for the web server the applets talk to, on this machine's loopback address. It saves the file parts of
 * each multipart/form-data POST into its folder and answers with a page computed from the
 * request: each form field, each file's name, size and MD5, and the Cookie and Authorization
 * headers it got; the reply sets a cookie "uploaded" to the number of files. A GET is answered
 * with the file of that name from the folder, or 404.
 *
 *   java -cp ... host.FileServer PORT FOLDER
 */
package host;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FileServer {
    private final File folder;
    private final ServerSocket server;

    public FileServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handle(s)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(false);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** One request a connection, answered in HTTP/1.0 form and closed. */
    private void handle(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h.length() > 0; h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            try {
                if (request[0].equals("POST")) {
                    byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                    new DataInputStream(in).readFully(body);
                    post(headers, body, out);
                } else {
                    File file = new File(folder, new File(request[1].split("\\?")[0]).getName());
                    if (!file.isFile()) {
                        reply(out, "404 Not Found", "text/html", "", "<html><body>Not found</body></html>".getBytes());
                    } else {
                        reply(out, "200 OK", "application/octet-stream", "", Files.readAllBytes(file.toPath()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(out, "500 Server Error", "text/html", "", ("<html><body>" + e + "</body></html>").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private void post(Map<String, String> headers, byte[] body, OutputStream out) throws Exception {
        String type = String.valueOf(headers.get("content-type"));
        StringBuilder page = new StringBuilder("<html><body>\n");
        page.append("Cookie: ").append(headers.get("cookie")).append("<br>\n");
        page.append("Authorization: ").append(headers.get("authorization")).append("<br>\n");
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
        reply(out, "200 OK", "text/html", "Set-Cookie: uploaded=" + files + "\r\n", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf("; " + name + "=\"");
        if (i < 0) i = head.indexOf(" " + name + "=\"");
        if (i < 0) return null;
        int from = head.indexOf('"', i) + 1;
        return head.substring(from, head.indexOf('"', from));
    }

    private static void reply(OutputStream out, String status, String type, String more, byte[] data) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                   + "\r\n" + more + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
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
