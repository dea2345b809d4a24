package zenbelia.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import host.AppletRunner;
import host.FileServer;
import netscape.javascript.JSObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both applets transfer by WinInet, here the stand-in library the runner loads. */
public class WinInetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private File served;
    private byte[] data = new byte[300000];
    private Properties saved = (Properties) System.getProperties().clone();

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        server = new FileServer(0, served);
        new Random(3).nextBytes(data);
    }

    @After
    public void tearDown() throws Exception {
        System.setProperties(saved);
        server.stop();
        Ui.closeAll();
    }

    @Test
    public void anUploadByWinInetArrivesByteEqualAndTheReplyReachesThePage() throws Exception {
        File big = new File(tmp.getRoot(), "big.bin"), small = new File(tmp.getRoot(), "small.txt");
        Files.write(big.toPath(), data);
        Files.write(small.toPath(), "small\n".getBytes());
        AppletRunner page = AppletRunner.open(Ui.page(tmp.getRoot(), "UploadClient", "FormName=f",
            "PostURL=http://localhost:" + server.getPort() + "/up", "Filename1=" + big, "Filename2=" + small));
        page.call("setTransferMethod(\"WinInet\")");
        String typed = new String(new char[20000]).replace("\0", "\u20ac");
        JSObject elements = (JSObject) ((JSObject) page.document.getMember("f")).getMember("elements");
        ((JSObject) elements.getMember("0")).put("value", typed);
        Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
        Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
        assertTrue(page.document.getWritten().contains("field title = " + typed + "<br>"));
        assertArrayEquals(data, Files.readAllBytes(new File(served, "big.bin").toPath()));
        assertArrayEquals("small\n".getBytes(), Files.readAllBytes(new File(served, "small.txt").toPath()));
        assertTrue(page.document.getWritten().contains("field album = b"));
    }

    @Test
    public void anUploadTheServerRefusesWithAWindowsLoginEndsInTheErrorPageAsASendError() throws Exception {
        File small = new File(tmp.getRoot(), "small.txt");
        Files.write(small.toPath(), "small\n".getBytes());
        Files.write(new File(served, "error.html").toPath(), "<html><body>upload failed</body></html>".getBytes());
        try (ServerSocket refusing = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = refusing.accept()) {
                    String request = "";
                    int c = 0;
                    while (c != -1 && !request.endsWith("--\r\n")) request += (char) (c = s.getInputStream().read());
                    s.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM\r\n"
                        + "Content-Length: 12\r\n\r\nlogin please").getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            AppletRunner page = AppletRunner.open(Ui.page(tmp.getRoot(), "UploadClient", "Filename1=" + small,
                "PostURL=http://localhost:" + refusing.getLocalPort() + "/up",
                "ErrorURL=http://localhost:" + server.getPort() + "/error.html"));
            page.call("setTransferMethod(\"WinInet\")");
            Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
            Ui.await("the error page", () -> page.document.getWritten().contains("upload failed"));
            assertTrue(page.call("currentUrl()").toString().endsWith("jfile_errorcode=300"));
        }
    }

    @Test
    public void aDownloadByWinInetArrivesByteEqualWithALengthOrInChunks() throws Exception {
        Files.write(new File(served, "a.bin").toPath(), data);
        File out = tmp.newFolder("out");
        try (ServerSocket chunked = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = chunked.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream o = s.getOutputStream();
                    o.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
                    for (int at = 0; at < data.length; at += 70000) {
                        int n = Math.min(70000, data.length - at);
                        o.write((Integer.toHexString(n) + "\r\n").getBytes());
                        o.write(data, at, n);
                        o.write("\r\n".getBytes());
                    }
                    o.write("0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            AppletRunner page = AppletRunner.open(Ui.page(tmp.getRoot(), "DownloadClient", "UseWinInet=1",
                "FinalURL=http://localhost/done.html",
                "URL1=http://localhost:" + server.getPort() + "/a.bin", "Filename1=" + new File(out, "a.bin"),
                "URL2=http://localhost:" + chunked.getLocalPort() + "/c.bin", "Filename2=" + new File(out, "c.bin")), true);
            Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
            Ui.await("the final page", () -> !page.shown.isEmpty());
        }
        assertArrayEquals(data, Files.readAllBytes(new File(out, "a.bin").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(out, "c.bin").toPath()));
    }
}
