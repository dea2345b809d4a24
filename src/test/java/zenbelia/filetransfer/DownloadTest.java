package zenbelia.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.List;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.AppletRunner;
import host.FileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The download applet's list, folder choice, download and hidden list. */
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private File served;
    private File out;
    private byte[] data = new byte[70000];

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        out = tmp.newFolder("out");
        server = new FileServer(0, served);
        new Random(2).nextBytes(data);
        Files.write(new File(served, "a.bin").toPath(), data);
        Files.write(new File(served, "b.txt").toPath(), "bee\n".getBytes());
        Files.write(new File(served, "error.html").toPath(), "<html><body>failed</body></html>".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Ui.closeAll();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    private AppletRunner open(String... params) throws Exception {
        String[] all = new String[params.length + 2];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = "FinalURL=http://localhost/done.html";
        all[params.length + 1] = "ErrorURL=" + url("error.html");
        return AppletRunner.open(Ui.page(tmp.getRoot(), "DownloadClient", all));
    }

    private String twoFiles(int i) {
        return i == 0 ? "URL1=" + url("a.bin") : i == 1 ? "Filename1=" + new File(out, "a.bin")
             : i == 2 ? "URL2=" + url("b.txt") : "Filename2=" + new File(out, "b.txt");
    }

    /** The file the page's script is told a URL is saved as. */
    private static Object target(AppletRunner page, String url) throws Exception {
        for (int i = 0; ; i++) {
            if (url.equals(page.call("getURLNumber(" + i + ")"))) return page.call("getFileNumber(" + i + ")");
        }
    }

    @Test
    public void eachUrlIsSavedByteEqualBySocketsAndByUrlConnection() throws Exception {
        for (String sockets : new String[] {"1", "0"}) {
            AppletRunner page = open("UseSockets=" + sockets, twoFiles(0), twoFiles(1), twoFiles(2), twoFiles(3));
            Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
            Ui.await("the final page", () -> !page.shown.isEmpty());
            assertEquals("http://localhost/done.html", page.shown.get(0));
            assertArrayEquals(data, Files.readAllBytes(new File(out, "a.bin").toPath()));
            assertEquals("bee\n", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
            new File(out, "a.bin").delete();
            Ui.closeAll();
        }
    }

    @Test
    public void unZipFilesUnpacksBesideTheTargetAndSkipsEntriesOutsideIt() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "pack.zip")))) {
            for (String name : new String[] {"x.txt", "sub/", "sub/y.txt", "deep/z.txt", "../evil.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes());
            }
        }
        AppletRunner page = open("UseSockets=1", "UnZipFiles=1", "URL1=" + url("pack.zip"), "Filename1=" + new File(out, "pack.zip"));
        Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
        Ui.await("the final page", () -> !page.shown.isEmpty());
        assertEquals("x.txt", new String(Files.readAllBytes(new File(out, "x.txt").toPath())));
        assertEquals("sub/y.txt", new String(Files.readAllBytes(new File(out, "sub/y.txt").toPath())));
        assertEquals("deep/z.txt", new String(Files.readAllBytes(new File(out, "deep/z.txt").toPath())));
        assertTrue(!new File(tmp.getRoot(), "evil.txt").exists() && !new File(out, "pack.zip").exists());
    }

    @Test
    public void aUrlTheServerDoesNotHaveSendsTheBrowserToErrorUrlWithItsCode() throws Exception {
        for (String[] way : new String[][] {{"0", "302"}, {"1", "200"}}) {
            AppletRunner page = open("UseSockets=" + way[0], "URL1=" + url("missing.bin"), "Filename1=" + new File(out, "missing.bin"));
            Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
            Ui.await("the error page", () -> !page.shown.isEmpty());
            assertEquals(url("error.html") + "?jfile_errorcode=" + way[1], page.shown.get(0));
            assertTrue(!new File(out, "missing.bin").exists());
            Ui.closeAll();
        }
    }

    @Test
    public void aConnectionResetMidFileEndsInTheErrorPage() throws Exception {
        try (ServerSocket reset = new ServerSocket(0)) {
            AppletRunner page = open("UseSockets=1", "URL1=http://localhost:" + reset.getLocalPort() + "/big", "Filename1=" + new File(out, "big"));
            Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
            Socket s = reset.accept();
            s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 3000000\r\n\r\n".getBytes());
            s.getOutputStream().write(new byte[1000]);
            TransferEngine engine = Ui.field(page.applet, "transfer");
            Ui.await("the first bytes", () -> engine.getBytesDone() == 1000);
            s.setSoLinger(true, 0);
            s.close();
            Ui.await("the error page", () -> !page.shown.isEmpty());
            assertEquals(url("error.html") + "?jfile_errorcode=200", page.shown.get(0));
        }
    }

    @Test
    public void theStatusWindowShowsTheTotalAndPausesResumesAndCancels() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            AppletRunner page = open("UseSockets=1", "TotalDownloadSize=3000000", "DownloadStatusTitle=Fetching",
                                     "URL1=http://localhost:" + slow.getLocalPort() + "/big", "Filename1=" + new File(out, "big"),
                                     "URL2=" + url("b.txt"), "Filename2=" + new File(out, "b.txt"));
            Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
            try (Socket s = slow.accept()) {
                OutputStream o = s.getOutputStream();
                o.write("HTTP/1.0 200 OK\r\nContent-Length: 3000000\r\n\r\n".getBytes());
                o.write(new byte[100000]);
                o.flush();
                TransferStatusWindow status = Ui.window(TransferStatusWindow.class);
                assertEquals("Fetching", status.getTitle());
                TransferEngine engine = Ui.field(page.applet, "transfer");
                Ui.await("the overall status", () -> Ui.<java.awt.Label>get(status, "totalStatus").getText().contains("of 2.86M"));
                Ui.click(Ui.button(status, "Pause"));
                assertEquals(5, engine.getState());
                Ui.click(Ui.button(status, "Resume"));
                assertEquals(4, engine.getState());
                Ui.click(Ui.button(status, "Cancel"));
                Ui.await("the error page", () -> !page.shown.isEmpty());
                assertEquals(url("error.html") + "?jfile_errorcode=100", page.shown.get(0));
            }
        }
    }

    @Test
    public void saveAsRenamesRemoveAndRemoveAllEmptyTheList() throws Exception {
        AppletRunner page = open("DefaultDirectory=" + out, "Accept=*.bin", twoFiles(0), twoFiles(1), twoFiles(2), twoFiles(3));
        DownloadDialog dialog = Ui.window(DownloadDialog.class);
        List rows = Ui.child(dialog, List.class);
        rows.select(1);
        new File(out, "x.bin").createNewFile();
        new File(out, "x.txt").createNewFile();
        new Thread(() -> {
            try {
                FileDialog saveAs = Ui.window(FileDialog.class);
                assertEquals(out.getPath(), new File(saveAs.getDirectory()).getPath());
                assertTrue(saveAs.getFilenameFilter().accept(out, "x.bin") && !saveAs.getFilenameFilter().accept(out, "x.txt"));
                Ui.choosePath(saveAs, new File(tmp.getRoot(), "renamed.bin").getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        Ui.click(Ui.button(dialog, "Rename File"));
        Ui.await("the new name", () -> rows.getItemCount() == 4 && rows.getItem(1).endsWith("renamed.bin"));
        assertEquals(new File(tmp.getRoot(), "renamed.bin").getPath(), target(page, url("a.bin")));
        rows.select(2);
        Ui.click(Ui.button(dialog, "Remove File"));
        assertEquals(2, rows.getItemCount());
        assertEquals(1, page.call("getNumberOfFiles()"));
        Ui.click(Ui.button(dialog, "Remove All"));
        assertEquals(0, rows.getItemCount());
        assertEquals(0, page.call("getNumberOfFiles()"));
    }

    @Test
    public void theFolderChoiceMovesEveryTargetIntoTheChosenFolder() throws Exception {
        File chosen = new File(tmp.getRoot(), "chosen");
        new File(chosen, "inner").mkdirs();
        AppletRunner page = open("PopupFolderSelection=1", "UseNativeFolderSelection=0", twoFiles(0), twoFiles(1), twoFiles(2), "Filename2=b.txt");
        FolderSelectDialog folders = Ui.window(FolderSelectDialog.class);
        Ui.type(Ui.field(folders, "pathField"), chosen.getPath());
        List dirs = Ui.field(folders, "fileList");
        assertEquals("inner", dirs.getItem(1));
        dirs.dispatchEvent(new java.awt.event.ActionEvent(dirs, java.awt.event.ActionEvent.ACTION_PERFORMED, "inner"));
        assertEquals(new File(chosen, "inner").getPath(), Ui.<java.awt.TextField>field(folders, "pathField").getText());
        dirs.dispatchEvent(new java.awt.event.ActionEvent(dirs, java.awt.event.ActionEvent.ACTION_PERFORMED, ".."));
        Ui.click(Ui.button(folders, "Done"));
        assertEquals(new File(chosen, "a.bin").getPath(), target(page, url("a.bin")));
        assertEquals(new File(chosen, "b.txt").getPath(), target(page, url("b.txt")));
        Ui.click(Ui.button(Ui.window(DownloadDialog.class), "Download"));
        Ui.await("the final page", () -> !page.shown.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(chosen, "a.bin").toPath()));
    }

    @Test
    public void theFolderChoiceMovesTheTargetsAlsoWhenRenamingIsOff() throws Exception {
        File chosen = tmp.newFolder("chosen");
        AppletRunner page = open("NoRename=1", "PopupFolderSelection=1", "UseNativeFolderSelection=0", twoFiles(0), twoFiles(1));
        FolderSelectDialog folders = Ui.window(FolderSelectDialog.class);
        Ui.type(Ui.field(folders, "pathField"), chosen.getPath());
        Ui.click(Ui.button(folders, "Done"));
        assertEquals(new File(chosen, "a.bin").getPath(), target(page, url("a.bin")));
    }

    @Test
    public void aHiddenListIsConfirmedInAListDialogAndCancelTellsThePage() throws Exception {
        AppletRunner page = open("HideFileList=1", "UseNativeFolderSelection=0", twoFiles(0), twoFiles(1));
        page.call("startDownload()");
        ListDialog confirm = Ui.window(ListDialog.class);
        assertEquals(url("a.bin"), Ui.child(confirm, List.class).getItem(0));
        Ui.click(Ui.button(confirm, "Ok"));
        Ui.await("the final page", () -> !page.shown.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(out, "a.bin").toPath()));

        AppletRunner other = open("HideFileList=1", "UseNativeFolderSelection=0", "URL1=" + url("b.txt"), "Filename1=" + new File(out, "b.txt"));
        boolean[] told = {false};
        other.window.put("SAJFileConfirm_OnCancel", (Runnable) () -> told[0] = true);
        other.call("startDownload()");
        Ui.click(Ui.button(Ui.window(ListDialog.class), "Cancel"));
        Ui.await("the page's cancel callback", () -> told[0]);
        assertTrue(!new File(out, "b.txt").exists());
    }

    @Test
    public void theHiddenFolderBrowserGoesUpAndDownMakesAFolderAndDownloadsThere() throws Exception {
        AppletRunner page = open("HideFileList=1", "HiddenFolderSelectionBox=1", "UseNativeFolderSelection=0", twoFiles(0), twoFiles(1));
        page.call("startDownload()");
        FileConfirmDialog confirm = Ui.window(FileConfirmDialog.class);
        FileBrowserPanel browser = Ui.child(confirm, FileBrowserPanel.class);
        java.awt.TextField path = Ui.field(browser, "pathField");
        Ui.type(path, tmp.getRoot().getPath());
        Ui.type(Ui.field(browser, "newdirName"), "made");
        Ui.click(Ui.button(browser, "Create"));
        List dirs = Ui.field(browser, "fileList");
        assertTrue(java.util.Arrays.asList(dirs.getItems()).contains("made"));
        dirs.dispatchEvent(new java.awt.event.ActionEvent(dirs, java.awt.event.ActionEvent.ACTION_PERFORMED, "out"));
        dirs.dispatchEvent(new java.awt.event.ActionEvent(dirs, java.awt.event.ActionEvent.ACTION_PERFORMED, ".."));
        dirs.dispatchEvent(new java.awt.event.ActionEvent(dirs, java.awt.event.ActionEvent.ACTION_PERFORMED, "made"));
        File made = new File(tmp.getRoot(), "made");
        assertEquals(made.getPath(), path.getText());
        Ui.click(Ui.button(confirm, "Ok"));
        Ui.await("the final page", () -> !page.shown.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(made, "a.bin").toPath()));
    }

    @Test
    public void theNativeFolderDialogChoosesTheFolderBeforeTheConfirmation() throws Exception {
        File chosen = tmp.newFolder("native");
        new Thread(() -> {
            try {
                FileDialog folder = Ui.window(FileDialog.class);
                Ui.choosePath(folder, new File(chosen, "default").getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        AppletRunner page = open("HideFileList=1", twoFiles(0), twoFiles(1));
        page.call("startDownload()");
        Ui.click(Ui.button(Ui.window(ListDialog.class), "Ok"));
        Ui.await("the final page", () -> !page.shown.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(chosen, "a.bin").toPath()));
    }
}
