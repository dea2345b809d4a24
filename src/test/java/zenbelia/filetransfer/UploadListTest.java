package zenbelia.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.List;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.AppletRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Adding paths to the upload list and editing it. */
public class UploadListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("docs");
        new File(dir, "deep").mkdir();
        for (String name : new String[] {"a.txt", "b.txt", "c.gif", "deep/d.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
    }

    @After
    public void tearDown() {
        Ui.closeAll();
    }

    private UploadDialog open(String... params) throws Exception {
        AppletRunner.open(Ui.page(tmp.getRoot(), "UploadClient", params));
        return Ui.window(UploadDialog.class);
    }

    @Test
    public void typedPathsAddAFileAFolderOrAFolderWithItsSubfolders() throws Exception {
        UploadDialog dialog = open();
        Ui.type(Ui.field(dialog, "pathField"), new File(dir, "a.txt").getPath());
        Ui.type(Ui.field(dialog, "pathField"), "/no/such/file");
        Ui.<java.awt.Checkbox>field(dialog, "recursiveCheckbox").setState(true);
        Ui.type(Ui.field(dialog, "pathField"), dir.getPath());
        assertEquals(Arrays.asList(dir.getPath(), new File(dir, "a.txt").getPath()), Ui.rows(dialog));
        UploadClient client = dialog.getClient();
        assertEquals(4, client.getNumberOfFiles());
    }

    @Test
    public void theFileSelectorFiltersAndAddsInEachMode() throws Exception {
        UploadDialog dialog = open("UseNativeFileSelection=0", "FileFilter1=Text (*.txt)", "FileFilter2=Pictures (*.gif)");
        Ui.click(Ui.field(dialog, "addButton"));
        FileSelectionDialog selector = Ui.window(FileSelectionDialog.class);
        assertEquals("Enable upload for: ", Ui.<java.awt.Label>field(selector, "typeLabel").getText());
        assertEquals("Display files of type: ", Ui.<java.awt.Label>field(selector, "modeLabel").getText());
        Ui.type(Ui.field(selector, "pathField"), dir.getPath());
        List files = Ui.field(selector, "fileList");
        assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(files.getItems()));
        Ui.choose(Ui.field(selector, "filterChoice"), 1);
        assertEquals(Arrays.asList("c.gif"), Arrays.asList(files.getItems()));
        Ui.choose(Ui.field(selector, "filterChoice"), 0);
        Ui.type(Ui.field(selector, "filterField"), "b*");
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(files.getItems()));
        files.select(0);
        List dirs = Ui.field(selector, "dirList");
        Ui.choose(Ui.field(selector, "modeChoice"), 2);
        dirs.select(Arrays.asList(dirs.getItems()).indexOf("deep"));
        Ui.click(Ui.field(selector, "okButton"));
        assertEquals(Arrays.asList(new File(dir, "deep").getPath(), new File(dir, "b.txt").getPath()), Ui.rows(dialog));

        Ui.click(Ui.field(dialog, "addButton"));
        selector = Ui.window(FileSelectionDialog.class);
        Ui.type(Ui.field(selector, "pathField"), new File(dir, "deep").getPath());
        Ui.choose(Ui.field(selector, "modeChoice"), 1);
        dirs = Ui.field(selector, "dirList");
        dirs.select(0);
        Ui.type(Ui.field(selector, "pathField"), tmp.getRoot().getPath());
        dirs.select(Arrays.asList(dirs.getItems()).indexOf("docs"));
        Ui.click(Ui.field(selector, "okButton"));
        assertEquals(3, Ui.rows(dialog).size());
    }

    @Test
    public void theNativeDialogAddsTheChosenFile() throws Exception {
        UploadDialog dialog = open("UseNativeFileSelection=1", "DefaultDirectory=" + dir);
        new Thread(() -> {
            try {
                FileDialog chooser = Ui.window(FileDialog.class);
                assertEquals(dir.getPath(), new File(chooser.getDirectory()).getPath());
                Ui.choosePath(chooser, new File(dir, "c.gif").getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        Ui.click(Ui.field(dialog, "addButton"));
        Ui.await("the chosen file", () -> Ui.rows(dialog).size() == 1);
        assertEquals(new File(dir, "c.gif").getPath(), new File(Ui.rows(dialog).get(0)).getPath());
    }

    @Test
    public void removeReverseRemoveAllAndQuit() throws Exception {
        UploadDialog dialog = open("Filename1=" + new File(dir, "a.txt"), "Filename2=" + new File(dir, "b.txt"),
                                   "Filename3=" + new File(dir, "c.gif"));
        FileListPanel list = Ui.field(dialog, "fileList");
        list.selectItem(0);
        Ui.click(Ui.field(dialog, "toggleButton"));
        assertEquals(2, list.getSelectedItems().length);
        assertTrue(!list.isItemSelected(0));
        Ui.click(Ui.field(dialog, "removeButton"));
        assertEquals(1, Ui.rows(dialog).size());
        assertEquals(1, dialog.getClient().getNumberOfFiles());
        Ui.click(Ui.field(dialog, "removeAllButton"));
        assertEquals(0, Ui.rows(dialog).size());
        assertEquals(0, dialog.getClient().getNumberOfFiles());
        Ui.click(Ui.field(dialog, "cancelButton"));
        assertTrue(!dialog.isShowing());
        dialog.getClient().startUpload();
        assertEquals("Upload Canceled", Ui.window(ListDialog.class).getTitle());
    }

    @Test
    public void aClickAfterPagingDownAndBackUpSelectsTheRowUnderIt() throws Exception {
        String[] params = new String[20];
        for (int i = 0; i < params.length; i++) {
            File f = new File(dir, "f" + (i + 10) + ".txt");
            Files.write(f.toPath(), new byte[1]);
            params[i] = "Filename" + (i + 1) + "=" + f;
        }
        UploadDialog dialog = open(params);
        FileListPanel list = Ui.field(dialog, "fileList");
        java.awt.Scrollbar bar = Ui.field(list, "scrollBar");
        Ui.click(bar, bar.getWidth() / 2, bar.getHeight() - 30);
        Ui.click(bar, bar.getWidth() / 2, 30);
        Ui.click(Ui.field(list, "list"), 40, 30);
        assertEquals(Arrays.asList(Ui.rows(dialog).get(1)), Arrays.asList(list.getSelectedItems()));
    }
}
