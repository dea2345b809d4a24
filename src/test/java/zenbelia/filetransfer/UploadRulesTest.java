package zenbelia.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AppletRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the upload rests on: the announced length, the names sent and the limit checks. */
public class UploadRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Ui.closeAll();
    }

    /** Uploads by sockets to a server that keeps the raw request; returns its head and body. */
    private String[] capture(File file, String... params) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            String[] all = new String[params.length + 3];
            System.arraycopy(params, 0, all, 0, params.length);
            all[params.length] = "PostURL=http://localhost:" + server.getLocalPort() + "/up";
            all[params.length + 1] = "UseSockets=1";
            all[params.length + 2] = "Filename1=" + file;
            AppletRunner page = AppletRunner.open(Ui.page(tmp.getRoot(), "UploadClient", all));
            Ui.click(Ui.field(Ui.window(UploadDialog.class), "uploadButton"));
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                s.setSoTimeout(20000);
                String raw = "";
                while (!raw.contains("\r\n\r\n")) {
                    got.write(in.read());
                    raw = new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
                }
                long length = Long.parseLong(raw.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                for (long i = 0; i < length; i++) got.write(in.read());
                s.setSoTimeout(300);
                try {
                    for (int b = in.read(); b >= 0; b = in.read()) got.write(b);
                } catch (SocketTimeoutException idle) {
                    // nothing more than the announced length was sent
                }
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>ok</body></html>\r\n".getBytes());
                raw = new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
                int split = raw.indexOf("\r\n\r\n");
                return new String[] {raw.substring(0, split), raw.substring(split + 4)};
            } finally {
                Ui.await("the reply", () -> page.document.getWritten().contains("ok"));
                Ui.closeAll();
            }
        }
    }

    @Test
    public void theAnnouncedLengthIsWhatIsSentWithEveryOption() throws Exception {
        File file = new File(tmp.getRoot(), "gr\u00f6\u00dfe?.txt");
        Files.write(file.toPath(), new byte[1000]);
        String[][] options = {{}, {"SendMD5=1"}, {"SendLastModified=1"}, {"ZipFiles=1"}, {"EncryptionType=twofish"},
                              {"Encoding=ISO-8859-1"}, {"RemoveWinForbiddenChars=0"}, {"UploadBufferSize=4096"},
                              {"FormName=f", "Header1=X-A=1", "Cookie1=c=1"}};
        for (String[] option : options) {
            String[] request = capture(file, option);
            String length = request[0].replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
            assertEquals(String.join(",", option), Integer.parseInt(length), request[1].length());
            assertTrue(request[1].endsWith("--\r\n"));
            if (option.length == 3) assertTrue(request[0].contains("X-A: 1\r\n") && request[0].contains("c=1"));
        }
    }

    @Test
    public void namesAndFieldsGoOutInTheEncodingAndWithoutWindowsForbiddenCharacters() throws Exception {
        File file = new File(tmp.getRoot(), "gr\u00f6\u00dfe?.txt");
        Files.write(file.toPath(), new byte[10]);
        String latin = capture(file, "Encoding=ISO-8859-1", "FormName=f")[1];
        assertTrue(latin.contains("Gr\u00fc\u00dfe") && latin.contains("gr\u00f6\u00dfe_.txt\""));
        String utf8 = new String(capture(file, "FormName=f")[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertTrue(utf8.contains("Gr\u00fc\u00dfe") && utf8.contains("gr\u00f6\u00dfe_.txt\""));
        assertTrue(capture(file, "RemoveWinForbiddenChars=0")[1].contains("?.txt\""));
    }

    @Test
    public void theLimitsLetTheExactBoundPass() throws Exception {
        File a = new File(tmp.getRoot(), "a"), b = new File(tmp.getRoot(), "b");
        Files.write(a.toPath(), new byte[100]);
        Files.write(b.toPath(), new byte[300]);
        FileUploader up = new FileUploader(new UploadClient());
        up.addFile(a);
        up.addFile(b);
        assertTrue(up.canStartUpload());
        up.addFormElement("x", "12345", false);
        assertTrue(up.canStartUpload());
        String[][] cases = {{"file", "300", "299", "313"}, {"files", "2", "1", "311"}, {"min", "2", "3", "310"},
                            {"total", String.valueOf(up.getTotalSize()), String.valueOf(up.getTotalSize() - 1), "312"}};
        for (String[] c : cases) {
            for (int i = 1; i <= 2; i++) {
                long v = Long.parseLong(c[i]);
                if (c[0].equals("file")) up.setMaxFileSize(v);
                if (c[0].equals("files")) up.setMaxFiles((int) v);
                if (c[0].equals("min")) up.setMinFiles((int) v);
                if (c[0].equals("total")) up.setMaxTransferSize(v);
                assertEquals(c[0] + " " + v, i == 1, up.canStartUpload());
            }
            assertEquals(Integer.parseInt(c[3]), up.errorCode);
            up.setMaxFileSize(-1);
            up.setMaxFiles(-1);
            up.setMinFiles(0);
            up.setMaxTransferSize(-1);
        }
    }
}
