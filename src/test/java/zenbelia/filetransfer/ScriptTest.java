package zenbelia.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.List;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import host.AppletRunner;
import host.FileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page's script drives both applets through their public methods. */
public class ScriptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private File received;
    private File dir;
    private File a;

    @Before
    public void setUp() throws Exception {
        received = tmp.newFolder("server");
        server = new FileServer(0, received);
        dir = tmp.newFolder("docs");
        new File(dir, "deep").mkdir();
        a = new File(dir, "a.txt");
        Files.write(a.toPath(), "aaaa".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "bb".getBytes());
        Files.write(new File(dir, "deep/c.txt").toPath(), "c".getBytes());
        Files.write(new File(received, "error.html").toPath(), "<html><body>failed</body></html>".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Ui.closeAll();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    private AppletRunner open(String code, String... params) throws Exception {
        return AppletRunner.open(Ui.page(tmp.getRoot(), code, params));
    }

    private static String q(Object s) {
        return "\"" + s + "\"";
    }

    @Test
    public void listCallsChangeTheUploadWindowAndReportTheList() throws Exception {
        AppletRunner page = open("UploadClient");
        UploadDialog dialog = Ui.window(UploadDialog.class);
        assertEquals(true, page.call("addFile(" + q(a) + ")"));
        assertEquals(false, page.call("addFile(" + q(a) + ")"));
        assertEquals(false, page.call("addFile(\"/no/such/file\")"));
        assertEquals(true, page.call("addDirectory(" + q(dir) + ")"));
        assertEquals(true, page.call("addDirectoryRecursive(" + q(new File(dir, "deep")) + ")"));
        assertEquals(false, page.call("addDirectory(\"/no/such/dir\")"));
        assertEquals(3, Ui.rows(dialog).size());
        assertEquals(3, page.call("getNumberOfFiles()"));
        assertEquals(7L, page.call("totalFilesSize()"));
        assertTrue(Arrays.asList(page.call("getFileNumber(0)"), page.call("getFileNumber(1)"), page.call("getFileNumber(2)"))
                   .contains(new File(dir, "deep/c.txt").getPath()));
        assertNull(page.call("getFileNumber(3)"));
        assertEquals(true, page.call("removeFile(" + q(dir) + ")"));
        assertEquals(false, page.call("removeFile(" + q(dir) + ")"));
        assertEquals(Arrays.asList(new File(dir, "deep").getPath(), a.getPath()), Ui.rows(dialog));
        assertEquals(2, page.call("getNumberOfFiles()"));
    }

    @Test
    public void fileCallsActOnRealFiles() throws Exception {
        AppletRunner page = open("UploadClient", "HideFileList=1");
        assertEquals(true, page.call("fileExists(" + q(a) + ")"));
        assertEquals(false, page.call("fileExists(" + q(dir) + ")"));
        assertEquals(4L, page.call("fileSize(" + q(a) + ")"));
        assertEquals(new Date(a.lastModified()), page.call("fileLastModified(" + q(a) + ")"));
        File moved = new File(dir, "moved.txt");
        assertEquals(true, page.call("renameFile(" + q(a) + ", " + q(moved) + ")"));
        assertTrue(moved.isFile() && !a.exists());
        assertEquals(false, page.call("renameFile(" + q(a) + ", " + q(moved) + ")"));
        assertEquals(true, page.call("deleteFile(" + q(moved) + ")"));
        assertFalse(moved.exists());
        assertEquals(false, page.call("deleteFile(" + q(moved) + ")"));
    }

    @Test
    public void settersTakeEffectOnTheNextUploadAndTheGettersReportIt() throws Exception {
        AppletRunner page = open("UploadClient", "UseAppletInBrowser=1", "FormName=f", "Cookie1=c=1");
        page.call("addFile(" + q(a) + ")");
        page.call("setPostURL(" + q(url("up")) + ")");
        page.call("setTransferMethod(\"Bogus\")");
        page.call("setTransferMethod(\"sockets\")");
        page.call("setEncryptionType(\"twofish\")");
        page.call("setEncryptionKey(\"k\")");
        page.call("setEncoding(\"ISO-8859-1\")");
        page.call("setAuthenticationMethod(\"Basic\")");
        page.call("setAuthenticationUsername(\"bob\")");
        page.call("setAuthenticationPassword(\"pw\")");
        assertEquals(0L, page.call("currentFileNumber()"));
        page.call("startUpload()");
        Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
        String reply = page.document.getWritten();
        assertTrue(reply, reply.contains("Authorization: Basic Ym9iOnB3") && reply.contains("c=1"));
        assertTrue(reply, reply.contains("field title = Gr") && !reply.contains("Gr\u00fc\u00dfe"));
        assertArrayEquals(Files.readAllBytes(a.toPath()),
                          UploadTest.decrypt(Files.readAllBytes(new File(received, "a.txt").toPath()), TransferEngine.parseKey("k")));
        Ui.await("the end", () -> Boolean.FALSE.equals(call(page, "isFileTransferring()")));
        assertEquals(page.call("totalBytesToTransfer()"), page.call("bytesTransfered()"));
        assertEquals(1L, page.call("totalNumberOfFiles()"));
        assertEquals(1L, page.call("currentFileNumber()"));
        assertEquals("a.txt", page.call("currentFilename()"));
        assertEquals(4L, page.call("totalBytesThisFile()"));
        assertEquals(url("up"), page.call("currentUrl()"));
    }

    private static Object call(AppletRunner page, String line) {
        try {
            return page.call(line);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void autoSetTransferMethodSendsALargeUploadBySockets() throws Exception {
        File big = new File(tmp.getRoot(), "big.bin");
        Files.write(big.toPath(), new byte[17 << 20]);
        AppletRunner page = open("UploadClient", "UseAppletInBrowser=1", "Cookie1=c=1", "PostURL=" + url("up"), "Filename1=" + big);
        page.call("autoSetTransferMethod(true)");
        page.call("startUpload()");
        Ui.await("the reply", () -> page.document.getWritten().contains("</body></html>"));
        assertTrue(page.document.getWritten().contains("c=1"));
    }

    @Test
    public void dialogTextSettersChangeTheDialogs() throws Exception {
        AppletRunner inPage = open("UploadClient", "UseAppletInBrowser=1", "Filename1=" + a);
        inPage.call("setErrorDialogTitle(\"No address\")");
        inPage.call("startUpload()");
        assertEquals("No address", Ui.window(ListDialog.class).getTitle());
        Ui.closeAll();
        AppletRunner page = open("UploadClient", "Filename1=" + a);
        Ui.click(Ui.field(Ui.window(UploadDialog.class), "cancelButton"));
        page.call("setCancelDialogTitle(\"Stopped\")");
        page.call("startUpload()");
        assertEquals("Stopped", Ui.window(ListDialog.class).getTitle());
        Ui.closeAll();
        AppletRunner hidden = open("UploadClient", "HideFileList=1", "Filename1=" + a);
        hidden.call("setConfirmDialogTitle(\"Send these?\")");
        hidden.call("startUpload()");
        assertEquals("Send these?", Ui.window(ListDialog.class).getTitle());
    }

    @Test
    public void downloadCallsEditTheListAndStartAndCancelTheDownload() throws Exception {
        Files.write(new File(received, "x.txt").toPath(), "ex".getBytes());
        AppletRunner page = open("DownloadClient", "UseAppletInBrowser=1", "ErrorURL=" + url("error.html"));
        List rows = Ui.child(Ui.child(page.applet, DownloadPanel.class), List.class);
        assertEquals(true, page.call("addFile(" + q(url("x.txt")) + ", " + q(new File(dir, "x.txt")) + ")"));
        assertEquals(false, page.call("addFile(" + q(url("x.txt")) + ", " + q(new File(dir, "y.txt")) + ")"));
        assertEquals(true, page.call("addFile(" + q(url("gone")) + ", " + q(new File(dir, "gone")) + ")"));
        assertEquals(4, rows.getItemCount());
        assertEquals(true, page.call("removeFile(" + q(url("gone")) + ")"));
        assertEquals(false, page.call("renameFile(" + q(url("gone")) + ", \"/tmp/z\")"));
        assertEquals(true, page.call("renameFile(" + q(url("x.txt")) + ", " + q(new File(dir, "y.txt")) + ")"));
        assertEquals("  saved as " + new File(dir, "y.txt"), rows.getItem(1));
        assertEquals(url("x.txt"), page.call("getURLNumber(0)"));
        assertNull(page.call("getURLNumber(1)"));
        page.call("doneSelect(" + q(received) + ")");
        assertEquals(new File(received, "y.txt").getPath(), page.call("getFileNumber(0)"));
        Ui.closeAll();

        try (ServerSocket stalled = new ServerSocket(0)) {
            AppletRunner hidden = open("DownloadClient", "HideFileList=1", "UseNativeFolderSelection=0",
                                       "ErrorURL=" + url("error.html"));
            hidden.call("addFile(\"http://localhost:" + stalled.getLocalPort() + "/slow\", " + q(new File(dir, "slow")) + ")");
            hidden.call("setTotalDownloadSize(5000)");
            hidden.call("setDownloadStatusTitle(\"Getting it\")");
            hidden.call("startDownload()");
            Ui.click(Ui.button(Ui.window(ListDialog.class), "Ok"));
            try (Socket s = stalled.accept()) {
                assertEquals("Getting it", Ui.window(TransferStatusWindow.class).getTitle());
                assertEquals(5000L, Ui.<TransferEngine>field(hidden.applet, "transfer").getTotalSize());
                hidden.call("cancelTransfer()");
                Ui.await("the error page", () -> !hidden.shown.isEmpty());
                assertEquals(url("error.html") + "?jfile_errorcode=100", hidden.shown.get(0));
            }
        }
    }
}
