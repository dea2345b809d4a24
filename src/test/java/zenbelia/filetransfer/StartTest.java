package zenbelia.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.List;
import java.io.File;

import host.AppletRunner;
import org.junit.After;
import org.junit.Test;

/** Each applet starts from its example page and shows its list. */
public class StartTest {
    @After
    public void close() {
        Ui.closeAll();
    }

    @Test
    public void uploadClientShowsTheExampleFilesAndTellsThePage() throws Exception {
        AppletRunner page = AppletRunner.open(new File("web/upload.html"));
        UploadDialog dialog = Ui.window(UploadDialog.class);
        assertTrue(Ui.rows(dialog).contains("web/sample/notes.txt"));
        assertTrue(Ui.rows(dialog).contains("web/sample/list.txt"));
        assertEquals(Boolean.TRUE, page.window.getMember("SAJFileAppletLoaded"));
    }

    @Test
    public void downloadClientShowsTheExampleUrlsAndTellsThePage() throws Exception {
        AppletRunner page = AppletRunner.open(new File("web/download.html"));
        DownloadDialog dialog = Ui.window(DownloadDialog.class);
        String shown = String.join("\n", Ui.child(dialog, List.class).getItems());
        assertTrue(shown, shown.contains("http://localhost:8080/notes.txt"));
        assertTrue(shown, shown.contains("saved as target/notes.txt"));
        assertEquals(Boolean.TRUE, page.window.getMember("SAJFileAppletLoaded"));
    }

    @Test
    public void inThePageTheListsStandInTheAppletAndFolderSelectionPopsUp() throws Exception {
        AppletRunner upload = AppletRunner.open(Ui.page(new File("target"), "UploadClient", "UseAppletInBrowser=1",
                                                        "Filename1=web/sample/notes.txt"));
        assertEquals(java.util.Arrays.asList("web/sample/notes.txt"), Ui.rows(Ui.child(upload.applet, UploadPanel.class)));
        AppletRunner download = AppletRunner.open(Ui.page(new File("target"), "DownloadClient", "UseAppletInBrowser=1",
                                                          "URL1=http://localhost/a", "Filename1=target/a",
                                                          "PopupFolderSelection=1", "UseNativeFolderSelection=0"));
        String shown = String.join("\n", Ui.child(Ui.child(download.applet, DownloadPanel.class), List.class).getItems());
        assertTrue(shown, shown.contains("http://localhost/a"));
        Ui.window(FolderSelectDialog.class);
    }
}
