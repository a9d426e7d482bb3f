/*
 * A local HttpServer on a free port stands in for the update server, and its base URL is put in
 * the melvavo.update.url property before UpdateManager is used. Each test registers per-path
 * answers in the shared RESPONSES map and then calls UpdateManager.checkForUpdatesAsync. It drives
 * the dialogs that appear by polling the showing windows by title and setting option pane values
 * on the event thread. The handler sends half of each body, waits on that response's latch and
 * then sends the rest, so the cancel test can act while a download is under way. The server, the
 * parent window and the melvavo.version property are shared by all tests, so each test sets what
 * it needs first.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Prüft die Aufgaben des UpdateManagers so, wie die Anwendung ihn
 * aufruft. Der Update-Server wird im Test von einem lokalen
 * HttpServer gespielt.
 */
class UpdateManagerTest {

    /**
     * The update test expects 1.2.0 to be offered. So the win entry, and the linux entries whose
     * name holds a parent-directory part or is empty, must be passed over even though their
     * versions are higher.
     */
    private static final String VERSION_JSON =
            "{\"versionen\": ["
                    + "{\"version\": \"1.2.0\", \"name\": \"melvavo-1.2.0.deb\", \"os\": \"linux\"},"
                    + "{\"version\": \"1.1.0\", \"name\": \"melvavo-1.1.0.deb\", \"os\": \"linux\"},"
                    + "{\"version\": \"9.0.0\", \"name\": \"melvavo-9.0.0.exe\", \"os\": \"win\"},"
                    + "{\"version\": \"8.0.0\", \"name\": \"../melvavo-8.0.0.deb\", \"os\": \"linux\"},"
                    + "{\"version\": \"7.0.0\", \"name\": \"\", \"os\": \"linux\"}"
                    + "]}";

    /**
     * Bounds both the polling in waitFor and how long the server holds a response on its latch.
     */
    private static final long TIMEOUT_MILLIS = 10_000;

    /** Antworten des Servers je Pfad. */
    private static final Map<String, Response> RESPONSES =
            new ConcurrentHashMap<>();

    /**
     * Started once for the whole class and shared by every test.
     */
    private static HttpServer server;

    /**
     * Parent for every dialog that UpdateManager opens in these tests.
     */
    private static JFrame mainWindow;

    /**
     * Fresh for each test, so download targets from different tests don't collide.
     */
    @TempDir
    Path tempDir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL. A backlog
        // of 0 uses the system default.
        server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", 0),
                0);

        // One context covers all paths, and the answer is looked up by the exact request path.
        server.createContext("/", exchange -> {
            Response response =
                    RESPONSES.get(exchange.getRequestURI().getPath());

            byte[] body = response.body();

            // With HttpServer, -1 means no body and a positive value means fixed length. The 500
            // and 404 answers here have empty bodies, so they send -1.
            exchange.sendResponseHeaders(
                    response.status(),
                    body.length > 0 ? body.length : -1);

            // Example: a 400_000-byte body writes 200_000 bytes and flushes them, so the client
            // receives data before the hold.
            int half = body.length / 2;
            exchange.getResponseBody().write(body, 0, half);
            exchange.getResponseBody().flush();

            try {
                // A latch with count 0 returns at once, while a held latch blocks until countDown
                // or the timeout.
                response.hold().await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }

            exchange.getResponseBody().write(body, half, body.length - half);
            exchange.close();
        });

        server.start();

        // Wird beim Laden von UpdateManager einmal gelesen.
        System.setProperty(
                "melvavo.update.url",
                "http://127.0.0.1:"
                        + server.getAddress().getPort()
                        + "/");

        // invokeAndWait creates the frame on the event thread and returns only after it is
        // assigned, before any test runs.
        SwingUtilities.invokeAndWait(() ->
                mainWindow = new JFrame("MelvaVo"));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        mainWindow.dispose();
    }

    @Test
    void currentVersionComesFromPropertyElseDevelopment() {
        // The surrounding spaces check that the property value is trimmed.
        System.setProperty("melvavo.version", "  2.5.0 ");
        assertEquals("2.5.0", UpdateManager.getCurrentVersion());

        System.clearProperty("melvavo.version");
        assertEquals("development", UpdateManager.getCurrentVersion());
    }

    @Test
    void updateCheckOffersNewestValidEntryForThisOs() throws Exception {
        serve("/version.json", 200, VERSION_JSON.getBytes(StandardCharsets.UTF_8));
        System.setProperty("melvavo.version", "1.0.0");

        UpdateManager.checkForUpdatesAsync(mainWindow);

        JOptionPane question = waitForOptionPane("Neue Version verfügbar");
        String message = (String) question.getMessage();

        assertTrue(message.contains("Installierte Version: 1.0.0"), message);
        assertTrue(message.contains("Neue Version: 1.2.0"), message);

        // Declining ends the flow, so no save dialog stays open for later tests.
        answer(question, JOptionPane.NO_OPTION);
    }

    @Test
    void failedUpdateCheckGoesToStderrWithoutDialog() throws Exception {
        serve("/version.json", 500, new byte[0]);
        System.setProperty("melvavo.version", "1.0.0");

        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream originalErr = System.err;
        // Auto-flush makes printed text reach the buffer at once, so the polling below can see it.
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));

        try {
            UpdateManager.checkForUpdatesAsync(mainWindow);

            waitFor(() -> errors.toString(StandardCharsets.UTF_8).contains(
                    "Die Updateprüfung konnte nicht durchgeführt werden: "
                            + "Versionsprüfung fehlgeschlagen. HTTP-Status: 500"));
        } finally {
            // Restored in finally, so a timeout doesn't leave System.err redirected for later
            // tests.
            System.setErr(originalErr);
        }

        // An empty task on the event thread flushes events queued before it, so a dialog opened by
        // the check would be showing before the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(findDialog("Neue Version verfügbar"));
    }

    @Test
    void downloadSavesFileAndOpenFailureNamesIt() throws Exception {
        // A fixed seed gives the same 150_000 bytes on each run, and the byte-for-byte check below
        // compares against them.
        byte[] installer = new byte[150_000];
        new Random(7).nextBytes(installer);

        serve("/melvavo-1.2.0.deb", 200, installer);

        // Eine Dateiendung, die auf dem Rechner nichts öffnet.
        Path target = tempDir.resolve("melvavo-1.2.0.unbekannt");

        startDownload(target);

        JOptionPane finished = waitForOptionPane("Download abgeschlossen");
        assertArrayEquals(installer, Files.readAllBytes(target));
        // Yes asks for the file to be opened. The unknown extension makes opening fail, and the
        // error is expected to name the absolute path.
        answer(finished, JOptionPane.YES_OPTION);

        JOptionPane openError = waitForOptionPane("Installationsdatei öffnen");
        assertTrue(((String) openError.getMessage())
                .contains(target.toAbsolutePath().toString()));
        answer(openError, JOptionPane.OK_OPTION);
    }

    @Test
    void failedDownloadShowsErrorAndLeavesNoFile() throws Exception {
        serve("/melvavo-1.2.0.deb", 404, new byte[0]);

        Path target = tempDir.resolve("melvavo-1.2.0.deb");

        startDownload(target);

        JOptionPane error = waitForOptionPane("Download fehlgeschlagen");
        assertTrue(((String) error.getMessage()).contains("HTTP-Status: 404"));
        answer(error, JOptionPane.OK_OPTION);

        // A failed download must not leave a file at the chosen target.
        assertFalse(Files.exists(target));
    }

    @Test
    void cancelledDownloadLeavesNoPartialFile() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Count 1 holds the server after the first 200_000 bytes until the finally block releases
        // it.
        RESPONSES.put("/melvavo-1.2.0.deb", new Response(200, new byte[400_000], hold));

        Path target = tempDir.resolve("melvavo-1.2.0.deb");

        try {
            startDownload(target);

            Dialog progressDialog = waitForDialog("Update wird heruntergeladen");
            // Waits until bytes are on disk, so the cancel comes mid-download and a partial file
            // exists to be removed.
            waitFor(() -> target.toFile().length() > 0);

            JButton cancelButton = find(progressDialog, JButton.class);
            // The click is queued rather than run with invokeAndWait, because the confirmation it
            // opens is modal and would block this thread.
            SwingUtilities.invokeLater(cancelButton::doClick);
            answer(waitForOptionPane("Download abbrechen"), JOptionPane.YES_OPTION);

            waitFor(() -> !progressDialog.isShowing());
            assertFalse(Files.exists(target));
        } finally {
            // Releases the handler so its thread doesn't sit until the timeout, even if an
            // assertion failed.
            hold.countDown();
        }
    }

    @Test
    void versionRules() {
        // As tested: parts compare numerically, missing parts count as zero, a suffix after a
        // hyphen is ignored, a non-numeric part reads as zero, and "development" compares equal to
        // 99.0.
        assertTrue(UpdateManager.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, UpdateManager.compareVersions("1.2", "1.2.0"));
        assertEquals(0, UpdateManager.compareVersions("1.2.3-beta", "1.2.3"));
        assertEquals(0, UpdateManager.compareVersions("1.x.1", "1.0.1"));
        assertEquals(0, UpdateManager.compareVersions("99.0", "development"));
    }

    /** Beantwortet die Updatefrage mit Ja und speichert unter target. */
    private void startDownload(Path target) throws Exception {
        // Drives the flow up to the save dialog, checks the suggested name and filter, then picks
        // target.
        serve("/version.json", 200, VERSION_JSON.getBytes(StandardCharsets.UTF_8));
        System.setProperty("melvavo.version", "1.0.0");

        UpdateManager.checkForUpdatesAsync(mainWindow);

        answer(waitForOptionPane("Neue Version verfügbar"), JOptionPane.YES_OPTION);

        Dialog saveDialog = waitForDialog("Neue Version speichern");
        JFileChooser fileChooser = find(saveDialog, JFileChooser.class);

        assertEquals("melvavo-1.2.0.deb", fileChooser.getSelectedFile().getName());
        assertEquals("Debian-Paket (*.deb)", fileChooser.getFileFilter().getDescription());

        // The chooser belongs to the event thread, so the file is set and approved there.
        SwingUtilities.invokeLater(() -> {
            fileChooser.setSelectedFile(target.toFile());
            fileChooser.approveSelection();
        });
    }

    /**
     * A count-0 latch means no hold, and a new call replaces any earlier answer for the same path.
     */
    private static void serve(String path, int status, byte[] body) {
        RESPONSES.put(path, new Response(status, body, new CountDownLatch(0)));
    }

    private static void answer(JOptionPane optionPane, int option) {
        // Setting the value closes the dialog that shows the pane. It is queued on the event
        // thread because Swing state belongs there.
        SwingUtilities.invokeLater(() -> optionPane.setValue(option));
    }

    private static JOptionPane waitForOptionPane(String title) throws Exception {
        return find(waitForDialog(title), JOptionPane.class);
    }

    private static Dialog waitForDialog(String title) throws Exception {
        // Carries the dialog found inside the event-thread lambda back to this thread.
        AtomicReference<Dialog> dialog = new AtomicReference<>();

        waitFor(() -> {
            dialog.set(findDialog(title));
            return dialog.get() != null;
        });

        return dialog.get();
    }

    private static Dialog findDialog(String title) {
        // getWindows also returns hidden and disposed windows, hence the isShowing check. The
        // first showing dialog with that exact title wins.
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog dialog
                    && dialog.isShowing()
                    && title.equals(dialog.getTitle())) {
                return dialog;
            }
        }

        return null;
    }

    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        // Checks the condition on the event thread every 50 ms and fails the test once the
        // deadline passes.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;

        while (System.currentTimeMillis() < deadline) {
            AtomicReference<Boolean> result = new AtomicReference<>(false);
            SwingUtilities.invokeAndWait(() -> result.set(condition.get()));

            if (result.get()) {
                return;
            }

            Thread.sleep(50);
        }

        fail("Zeitüberschreitung beim Warten");
    }

    /** Antwort des Servers; hold hält sie nach der ersten Hälfte an. */
    private record Response(int status, byte[] body, CountDownLatch hold) {
    }

    /**
     * Searches depth-first and returns the first match in component order, or null if there is
     * none.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }

            if (component instanceof Container child) {
                T found = find(child, type);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }
}
