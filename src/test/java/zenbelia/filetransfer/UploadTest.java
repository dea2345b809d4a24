package zenbelia.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.AppletRunner;
import host.FileServer;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upload applet adds, edits and sends files to the server stand-in. */
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private File received;
    private File small;
    private File large;

    @Before
    public void setUp() throws Exception {
        received = tmp.newFolder("server");
        server = new FileServer(0, received);
        small = write("small.txt", "37 bytes of text, not a block size.\n".getBytes());
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        large = write("large.bin", data);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Ui.closeAll();
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private String post() {
        return "PostURL=http://localhost:" + server.getPort() + "/upload";
    }

    private AppletRunner open(String... params) throws Exception {
        return AppletRunner.open(Ui.page(tmp.getRoot(), "UploadClient", params));
    }

    /** Presses Upload in the list window and waits until the reply is in the page. */
    private String upload(AppletRunner page) throws Exception {
        UploadDialog dialog = Ui.window(UploadDialog.class);
        Ui.click(Ui.field(dialog, "uploadButton"));
        Ui.await("the reply", () -> page.document.getWritten().contains("</BODY></HTML>")
                 || page.document.getWritten().contains("</body></html>"));
        return page.document.getWritten();
    }

    private byte[] got(String name) throws Exception {
        return Files.readAllBytes(new File(received, name).toPath());
    }

    @Test
    public void socketsSendTheFilesTheFormAndCookiesAndTheReplyReachesThePage() throws Exception {
        AppletRunner page = open(post(), "UseSockets=1", "FormName=f", "Cookie1=c1=v1",
                                 "Filename1=" + small, "Filename2=" + large);
        String reply = upload(page);
        assertArrayEquals(Files.readAllBytes(small.toPath()), got("small.txt"));
        assertArrayEquals(Files.readAllBytes(large.toPath()), got("large.bin"));
        assertTrue(reply, reply.contains("field notify = yes") && reply.contains("field album = b"));
        assertTrue(reply, !reply.contains("field off"));
        assertTrue(reply, reply.contains("c1=v1") && reply.contains("session=abc"));
        assertTrue(String.valueOf(page.document.getMember("cookie")).contains("uploaded=2"));
    }

    @Test
    public void urlConnectionSendsTheFilesWithTheirMd5AndDate() throws Exception {
        AppletRunner page = open(post(), "SendMD5=1", "SendLastModified=1", "UploadBufferSize=2048",
                                 "Filename1=" + small, "Filename2=" + large);
        String reply = upload(page);
        assertArrayEquals(Files.readAllBytes(large.toPath()), got("large.bin"));
        for (String line : reply.split("\n")) {
            if (line.startsWith("file ")) {
                String md5 = line.substring(line.indexOf(" md5 ") + 5, line.indexOf("<br>"));
                assertTrue(reply, reply.contains("X-MD5: " + md5.toUpperCase()));
            }
        }
        assertTrue(reply, reply.contains("X-Last-Modified: "));
    }

    @Test
    public void zipFilesSendOneArchiveHoldingEveryFileWithEitherMethod() throws Exception {
        for (String method : new String[] {"STORED", "DEFLATED"}) {
            AppletRunner page = open(post(), "UseSockets=1", "ZipFiles=1", "ZipMethod=" + method,
                                     "Filename1=" + small, "Filename2=" + large);
            upload(page);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(received, "SAJFilesTemp.zip")))) {
                int entries = 0;
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry(), entries++) {
                    File original = e.getName().equals("small.txt") ? small : large;
                    assertArrayEquals(method, Files.readAllBytes(original.toPath()), zip.readAllBytes());
                }
                assertEquals(2, entries);
            }
            Ui.closeAll();
        }
    }

    @Test
    public void twofishSendsCiphertextThatDecryptsToTheFile() throws Exception {
        for (String size : new String[] {"1024", "1030"}) {
            AppletRunner page = open(post(), "UseSockets=1", "EncryptionType=twofish", "EncryptionKey=k3y",
                                     "UploadBufferSize=" + size, "Filename1=" + small, "Filename2=" + large);
            upload(page);
            byte[] key = TransferEngine.parseKey("k3y");
            for (File f : new File[] {small, large}) {
                byte[] sent = got(f.getName());
                assertTrue(!Arrays.equals(Files.readAllBytes(f.toPath()), sent));
                assertArrayEquals(size, Files.readAllBytes(f.toPath()), decrypt(sent, key));
            }
            Ui.closeAll();
        }
    }

    @Test
    public void basicAuthenticationAsksForTheCredentialsWhenNoUserIsGiven() throws Exception {
        AppletRunner page = open(post(), "UseSockets=1", "AuthenticationMethod=Basic", "Filename1=" + small);
        UploadDialog dialog = Ui.window(UploadDialog.class);
        new Thread(() -> {
            try {
                java.awt.Dialog prompt = Ui.window(java.awt.Dialog.class);
                java.util.List<java.awt.TextField> fields = Ui.all(prompt, java.awt.TextField.class);
                fields.get(0).setText("bob");
                fields.get(1).setText("pw");
                Ui.click(Ui.button(prompt, "OK"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        Ui.click(Ui.field(dialog, "uploadButton"));
        Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
        assertTrue(page.document.getWritten().contains("Authorization: Basic Ym9iOnB3"));
    }

    @Test
    public void eachLimitEndsInTheErrorPageWithItsCodeAndSendsNothing() throws Exception {
        write("server/error.html", "<html><body>upload refused</body></html>".getBytes());
        String[][] limits = {{"MaximumFileSize=100", "313"}, {"MaximumFiles=1", "311"},
                             {"MaximumTransferSize=1000", "312"}, {"MinimumFiles=3", "310"}};
        for (String[] limit : limits) {
            AppletRunner page = open(post(), "UseSockets=1", limit[0], "Filename1=" + small, "Filename2=" + large,
                                     "ErrorURL=http://localhost:" + server.getPort() + "/error.html");
            assertTrue(upload(page).contains("upload refused"));
            assertTrue(page.call("currentUrl()").toString().endsWith("jfile_errorcode=" + limit[1]));
            assertEquals(limit[0], 1, received.list().length);
            Ui.closeAll();
        }
        open("Filename1=" + small);
        Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
        assertEquals("Upload Error", Ui.window(ListDialog.class).getTitle());
        assertEquals(1, received.list().length);
    }

    @Test
    public void theBrowserGoesToFinalUrlAfterTheUpload() throws Exception {
        AppletRunner page = open(post(), "UseSockets=1", "FinalURL=http://localhost/done.html", "Filename1=" + small);
        Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
        Ui.await("FinalURL", () -> page.document.getMember("location") != null);
        assertEquals("http://localhost/done.html", page.document.getMember("location"));
        assertArrayEquals(Files.readAllBytes(small.toPath()), got("small.txt"));
    }

    @Test
    public void theReplyGoesIntoTheTargetFrame() throws Exception {
        AppletRunner page = open(post(), "UseSockets=1", "Filename1=" + small);
        page.call("setTarget(\"results\")");
        Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
        netscape.javascript.JSObject frame = (netscape.javascript.JSObject) page.window.getMember("results");
        netscape.javascript.JSObject doc = (netscape.javascript.JSObject) frame.getMember("document");
        Ui.await("the reply in the frame", () -> doc.getWritten().contains("small.txt size 36"));
        assertEquals("", page.document.getWritten());
    }

    @Test
    public void theStatusWindowPausesResumesAndCancelsThenShowsTheErrorPage() throws Exception {
        write("server/error.html", "<html><body>upload stopped</body></html>".getBytes());
        java.net.ServerSocket stalled = new java.net.ServerSocket(0);
        try {
            File big = write("big.bin", new byte[20 << 20]);
            AppletRunner page = open("PostURL=http://localhost:" + stalled.getLocalPort() + "/upload", "UseSockets=1",
                                     "ErrorURL=http://localhost:" + server.getPort() + "/error.html", "Filename1=" + big);
            Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
            TransferStatusWindow2 status = Ui.window(TransferStatusWindow2.class);
            TransferEngine engine = Ui.field(page.applet, "engine");
            Ui.await("the file label", () -> Ui.<java.awt.Label>get(status, "fileNameLabel").getText().endsWith("big.bin"));
            Ui.click(Ui.button(status, "Pause"));
            assertEquals(5, engine.getState());
            Ui.click(Ui.button(status, "Resume"));
            assertEquals(4, engine.getState());
            Ui.click(Ui.button(status, "Cancel"));
            Ui.await("the error page", () -> page.document.getWritten().contains("upload stopped"));
            assertTrue(page.call("currentUrl()").toString().endsWith("jfile_errorcode=100"));
        } finally {
            stalled.close();
        }
    }

    @Test
    public void aFilePausedWhileTheServerReadsGoesOnWhereItStoppedOnResumeOnEitherPath() throws Exception {
        byte[] data = new byte[8 << 20];
        new Random(3).nextBytes(data);
        File big = write("paused.bin", data);
        for (String type : new String[] {"none", "twofish"}) {
            try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) {
                AppletRunner page = open("PostURL=http://localhost:" + slow.getLocalPort() + "/upload", "UseSockets=1",
                                         "EncryptionType=" + type, "EncryptionKey=k3y", "Filename1=" + big);
                Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
                TransferStatusWindow2 status = Ui.window(TransferStatusWindow2.class);
                Ui.await("the file label", () -> Ui.<java.awt.Label>get(status, "fileNameLabel").getText().endsWith("paused.bin"));
                Ui.click(Ui.button(status, "Pause"));
                // Only now is the request read, so the sender goes on writing while it is paused.
                java.net.Socket from = slow.accept(), to = new java.net.Socket("localhost", server.getPort());
                new Thread(() -> { try { from.getInputStream().transferTo(to.getOutputStream()); } catch (Exception e) { } }).start();
                new Thread(() -> { try { to.getInputStream().transferTo(from.getOutputStream()); from.close(); } catch (Exception e) { } }).start();
                Thread.sleep(1000);
                Ui.click(Ui.button(status, "Resume"));
                Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
                byte[] sent = got("paused.bin");
                assertArrayEquals(type, data, type.equals("none") ? sent : decrypt(sent, TransferEngine.parseKey("k3y")));
                Ui.closeAll();
            }
        }
    }

    @Test
    public void aHiddenListAsksFirstThenSendsOnOkAndTellsThePageOnCancel() throws Exception {
        AppletRunner page = open(post(), "HideFileList=1", "Filename1=" + small);
        page.call("startUpload()");
        ListDialog confirm = Ui.window(ListDialog.class);
        assertEquals(small.toString(), Ui.child(confirm, java.awt.List.class).getItem(0));
        Ui.click(Ui.button(confirm, "Ok"));
        Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
        assertArrayEquals(Files.readAllBytes(small.toPath()), got("small.txt"));

        AppletRunner other = open(post(), "HideFileList=1", "Filename1=" + large);
        boolean[] told = {false};
        other.window.put("SAJFileConfirm_OnCancel", (Runnable) () -> told[0] = true);
        other.call("startUpload()");
        Ui.click(Ui.button(Ui.window(ListDialog.class), "Cancel"));
        Ui.await("the page's cancel callback", () -> told[0]);
        assertTrue(!new File(received, "large.bin").exists());
    }

    /** Undoes FileUploader's Twofish: blocks one by one, a short tail folded into the last block. */
    static byte[] decrypt(byte[] c, byte[] key) {
        TwofishEngine engine = new TwofishEngine();
        engine.init(false, new KeyParameter(key));
        byte[] p = c.clone();
        int blocks = c.length / 16, tail = c.length % 16;
        if (tail > 0 && blocks > 0) {
            byte[] x = new byte[16];
            engine.processBlock(c, (blocks - 1) * 16, x, 0);
            byte[] last = new byte[16];
            for (int i = 0; i < 16; i++) {
                last[i] = i < tail ? c[blocks * 16 + i] : x[i];
                if (i < tail) p[blocks * 16 + i] = (byte) (x[i] ^ c[blocks * 16 + i]);
            }
            System.arraycopy(last, 0, c = c.clone(), (blocks - 1) * 16, 16);
        }
        for (int b = 0; b < blocks; b++) engine.processBlock(c, b * 16, p, b * 16);
        return p;
    }
}
